-- The next version of guide 7035, applied by GuideData.publishUpdate(7035) while the server runs
-- (POST /admin/publish_update/7035): a renamed guide, a rewritten place text and a new place,
-- Lindmark Funicular (703511, media id 70372), in Sights and on the walk. Safe to apply twice.

INSERT OR REPLACE INTO GuideMetaData (guideId, language, key, value) VALUES
    (7035, 'en', 'guide_name', 'Lindmark City Guide 2027'),
    (7035, 'en', 'guide_location_count_communicated', '27');

UPDATE LocationLanguage SET
    teaser = 'The castle above the old town, newly reopened with a tower museum.',
    description = '<p>The castle was begun in the 12th century and rebuilt after the earthquake of 1511. Since its restoration the watchtower holds a small museum of the city''s history. The funicular from the market square takes two minutes; the path through the woods twenty.</p>'
    WHERE locationId = 703501 AND guideId = 7035 AND language = 'en';

INSERT OR REPLACE INTO Location (locationId, guideId, parentId, categoryId, categorySubId, votes, added_to_trip_count, hasImage,
                                 latitude, longitude, elevation, mediaSourceType, mediaSourceAuthor, ltpLevel, isPreviewRestrictable) VALUES
    (703511, 7035, 1000000004, 1000000004, 13, 65, 0, 1, 46.0500, 14.5079, 296, 'image', 'Lindmark Tourist Board', 1, 0);

INSERT INTO GuideLocationMapping (locationId, guideId, parentId)
    SELECT 703511, 7035, 1000000004 WHERE NOT EXISTS (SELECT 1 FROM GuideLocationMapping WHERE locationId = 703511 AND parentId = 1000000004);
INSERT INTO GuideLocationMapping (locationId, guideId, parentId)
    SELECT 703511, 7035, 1200703501 WHERE NOT EXISTS (SELECT 1 FROM GuideLocationMapping WHERE locationId = 703511 AND parentId = 1200703501);

INSERT OR REPLACE INTO LocationLanguage (locationId, guideId, language, name, categorySubName, parentsName, teaser, description, authorId) VALUES
    (703511, 7035, 'en', 'Lindmark Funicular', 'Transport', 'Lindmark',
     'The glass cabin from the market square up to the castle.',
     '<p>Runs every ten minutes; a return ticket is included in the castle ticket.</p>', 0);

DELETE FROM LocationFacts WHERE locationId = 703511 AND guideId = 7035;
INSERT INTO LocationFacts (locationId, guideId, language, typeId, type, value, seqOrder, authorId) VALUES
    (703511, 7035, 'en', 21, 'Opening hours', 'Daily 9:00-21:00', 1, 0),
    (703511, 7035, 'en', 23, 'Address', 'Krekov trg 1, Lindmark', 2, 0),
    (703511, 7035, 'en', 29, 'Rates', 'Return EUR 4', 3, 0);

INSERT OR REPLACE INTO LocationMedia (guideId, locationId, mediaTypeId, mediaUrl, mediaAuthor, mediaSource, prefetchLevel, seqOrder) VALUES
    (7035, 703511, 1, 'https://photos.example.org/lindmark/70372.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1);

UPDATE CategoryLocationMapping SET count = 7 WHERE guideId = 7035 AND currentViewId = 7035 AND childViewId = 1000000004;
UPDATE CategoryLocationMapping SET count = 6 WHERE guideId = 7035 AND currentViewId = 1000000119 AND childViewId = 1200703501;
INSERT OR REPLACE INTO CategoryLocationMapping (guideId, language, ancestorViewId, parentViewId, currentViewId, childViewId,
                                                listTypeId, seqOrder, iconId, commonName, count, path) VALUES
    (7035, 'en', 0, 7035, 1000000004, 703511, 1, 7, 0, 'Lindmark Funicular', 0, '7035/1000000004/703511'),
    (7035, 'en', 7035, 1000000119, 1200703501, 703511, 1, 6, 0, 'Lindmark Funicular', 0, '7035/1000000119/1200703501/703511');

INSERT OR REPLACE INTO FlatLocationHierarchy (locationId, cityId, regionId, countryId) VALUES (703511, 7035, 0, 0);
