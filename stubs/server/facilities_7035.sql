-- The near-me-now facilities of guide 7035 (Lindmark), run over the app's guide schema: the file
-- the nearmenow download sends. Facility.facilityTypeId refers to FacilityType.facilityTypeId,
-- FacilityType.facilityGroupId to FacilityGroup.facilityGroupId (per language). The id columns
-- are kept distinct from other guides' rows, as the import copies them; Facility ids stay below
-- 500000, the range the vector map provider numbers facility markers in.

INSERT INTO FacilityGroup (id, facilityGroupId, language, facilityGroupName, seqOrder) VALUES
    (703501, 1, 'en', 'Services', 1),
    (703502, 2, 'en', 'Transport', 2);

INSERT INTO FacilityType (id, facilityTypeId, language, facilityGroupId, facilityTypeName, seqOrder) VALUES
    (703501, 1, 'en', 1, 'Cash machines', 1),
    (703502, 2, 'en', 1, 'Pharmacies', 2),
    (703503, 3, 'en', 1, 'Public toilets', 3),
    (703504, 4, 'en', 2, 'Taxi stands', 1);

INSERT INTO Facility (id, guideId, tripId, facilityTypeId, latitude, longitude, facilityName, facilityDescription) VALUES
    (35001, 7035, 0, 1, 46.0504, 14.5055, 'Lindmark Savings Bank', 'Mestni trg 3, open 24 hours'),
    (35002, 7035, 0, 1, 46.0513, 14.5084, 'Market Hall ATM', 'Pogačarjev trg, inside the colonnade'),
    (35003, 7035, 0, 1, 46.0578, 14.5098, 'Station ATM', 'Železniška cesta, main hall'),
    (35004, 7035, 0, 2, 46.0520, 14.5069, 'Pharmacy at the Cathedral', 'Aurelov trg 5, Mon-Sat 7:30-20:00'),
    (35005, 7035, 0, 2, 46.0541, 14.5010, 'Tivara Pharmacy', 'Muzejska ulica 10, open 24 hours'),
    (35006, 7035, 0, 3, 46.0507, 14.5066, 'Three Bridges toilets', 'Under the middle bridge, free'),
    (35007, 7035, 0, 3, 46.0491, 14.5082, 'Castle courtyard toilets', 'Free with a castle ticket'),
    (35008, 7035, 0, 3, 46.0559, 14.4978, 'Tivara Park toilets', 'Next to the greenhouse'),
    (35009, 7035, 0, 4, 46.0509, 14.5060, 'Taxi rank Three Bridges', 'Trg treh mostov'),
    (35010, 7035, 0, 4, 46.0579, 14.5102, 'Taxi rank Railway Station', 'Železniška cesta');
