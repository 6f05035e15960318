-- The street index of guide 7035 (Lindmark), run over the app's guide schema: the file the
-- node index download sends. OsmData holds the streets (locationId = the guide's location),
-- normalizedName is the lower-case name after StringTransliterations, OsmStreetNumber the house
-- numbers of a street, OsmBoundary the quarters.

INSERT INTO OsmData (osmDataId, locationId, typeId, name, normalizedName, latitude, longitude) VALUES
    (7035001, 7035, 1, 'Grajska pot', 'grajska pot', 46.0492, 14.5079),
    (7035002, 7035, 1, 'Mestni trg', 'mestni trg', 46.0502, 14.5058),
    (7035003, 7035, 1, 'Aurelov trg', 'aurelov trg', 46.0515, 14.5072),
    (7035004, 7035, 1, 'Kovaška ulica', 'kovaska ulica', 46.0527, 14.5093),
    (7035005, 7035, 1, 'Mlinska ulica', 'mlinska ulica', 46.0479, 14.5035),
    (7035006, 7035, 1, 'Muzejska ulica', 'muzejska ulica', 46.0534, 14.5015),
    (7035007, 7035, 1, 'Tivarska cesta', 'tivarska cesta', 46.0557, 14.4981),
    (7035008, 7035, 1, 'Pogačarjev trg', 'pogacarjev trg', 46.0511, 14.5083),
    (7035009, 7035, 1, 'Breg', 'breg', 46.0496, 14.5050),
    (7035010, 7035, 1, 'Trg treh mostov', 'trg treh mostov', 46.0508, 14.5063),
    (7035011, 7035, 1, 'Krekov trg', 'krekov trg', 46.0500, 14.5079),
    (7035012, 7035, 1, 'Železniška cesta', 'zelezniska cesta', 46.0580, 14.5100);

INSERT INTO OsmStreetNumber (osmDataId, locationId, number, latitude, longitude) VALUES
    (7035001, 7035, '1', 46.0489, 14.5085),
    (7035002, 7035, '1', 46.0502, 14.5058),
    (7035002, 7035, '3', 46.0503, 14.5056),
    (7035002, 7035, '5', 46.0504, 14.5054),
    (7035003, 7035, '2', 46.0515, 14.5074),
    (7035004, 7035, '5', 46.0527, 14.5094),
    (7035004, 7035, '7', 46.0528, 14.5095),
    (7035005, 7035, '12', 46.0478, 14.5032),
    (7035006, 7035, '4', 46.0535, 14.5012),
    (7035008, 7035, '3', 46.0512, 14.5081),
    (7035009, 7035, '9', 46.0497, 14.5049),
    (7035011, 7035, '1', 46.0500, 14.5079);

INSERT INTO OsmBoundary (boundaryId, locationId, name, adminLevel) VALUES
    (7035101, 7035, 'Old Town', 10),
    (7035102, 7035, 'New Town', 10);

INSERT INTO OsmDataBoundaryMapping (osmDataId, locationId, boundaryId) VALUES
    (7035001, 7035, 7035101), (7035002, 7035, 7035101), (7035003, 7035, 7035101),
    (7035004, 7035, 7035101), (7035005, 7035, 7035101), (7035008, 7035, 7035101),
    (7035009, 7035, 7035101), (7035010, 7035, 7035101), (7035011, 7035, 7035101),
    (7035006, 7035, 7035102), (7035007, 7035, 7035102), (7035012, 7035, 7035102);

-- Regular expressions applied to lower-case search text (StringTransliterator)
INSERT INTO StringTransliterations (original, transliterated) VALUES
    ('č', 'c'), ('š', 's'), ('ž', 'z'), ('ć', 'c'), ('đ', 'd');
