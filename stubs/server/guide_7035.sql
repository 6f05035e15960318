-- The made-up guide 7035: the city of Lindmark (centre 46.0510 N, 14.5060 E), in English.
-- Run by GuideData over the app's guide schema (src/main/sql/initial_guidedata.sql); the result
-- is the SQLite file the guide download sends. b64deflate(text) is GuideData's SQL function for
-- chapter texts the app reads base64 encoded and deflated (LocationChapters typeId 1).
--
-- Ids: guide and its location 7035; places 703501..703510; the walk 1200703501; chapters are the
-- app's core chapter ids (ServerSideChapter.CORE_CHAPTER_*); essentials texts 1100703501..3;
-- gallery images 1600000000 + media id (1600070351..6); guided tours chapter 1000000607 with
-- tours 1000703501..3 of the made-up provider Ljuta Valley Tours (TourProviders 1). Media ids 70351..70370 (the image server
-- makes a PNG per id). Chapter tree in CategoryLocationMapping: a row per child; a chapter's
-- children have currentViewId = its childViewId, parentViewId = its currentViewId and
-- ancestorViewId = its parentViewId.

-- The guide's metadata (GuideDao reads guide_name; the server reads the update date and version)
INSERT INTO GuideMetaData (guideId, language, key, value) VALUES
    (7035, 'en', 'guide_name', 'Lindmark City Guide'),
    (7035, 'en', 'guide_content_version', '1'),
    (7035, 'en', 'guide_major_update_date', '1793577600'),
    (7035, 'en', 'guide_location_count_communicated', '10'),
    (7035, 'en', 'guide_publisher', 'Lindmark Tourist Board'),
    (7035, 'en', 'pgr_restriction_mode', 'by_position_in_poi_list'),
    (7035, 'en', 'pgr_restricted_poi_list_display_mode', 'LOCKED');

-- Locations: the guide, its chapters, places, the walk, essentials texts and gallery images
INSERT INTO Location (locationId, guideId, parentId, categoryId, categorySubId, votes, added_to_trip_count, hasImage,
                      latitude, longitude, elevation, mediaSourceType, mediaSourceAuthor, ltpLevel, isPreviewRestrictable) VALUES
    (7035, 7035, 0, NULL, 7, 500, 0, 1, 46.0510, 14.5060, 295, 'image', 'Lindmark Tourist Board', 1, 0),
    (1000000101, 7035, 7035, NULL, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1000000113, 7035, 7035, NULL, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1000000004, 7035, 7035, NULL, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1000000008, 7035, 7035, NULL, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1000000119, 7035, 7035, NULL, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1000000104, 7035, 7035, NULL, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1000000103, 7035, 7035, NULL, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1000000127, 7035, 7035, NULL, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (703501, 7035, 1000000004, 1000000004, 13, 120, 0, 1, 46.0489, 14.5085, 318, 'image', 'Lindmark Tourist Board', 1, 0),
    (703502, 7035, 1000000004, 1000000004, 13, 95, 0, 1, 46.0515, 14.5074, 296, 'image', 'Lindmark Tourist Board', 1, 0),
    (703503, 7035, 1000000004, 1000000004, 13, 80, 0, 1, 46.0502, 14.5058, 295, 'image', 'Lindmark Tourist Board', 1, 0),
    (703504, 7035, 1000000004, 1000000004, 14, 60, 0, 1, 46.0535, 14.5012, 297, 'image', 'Lindmark Tourist Board', 2, 1),
    (703505, 7035, 1000000004, 1000000004, 16, 70, 0, 1, 46.0560, 14.4975, 300, 'image', 'Lindmark Tourist Board', 2, 1),
    (703506, 7035, 1000000004, 1000000004, 13, 110, 0, 1, 46.0508, 14.5063, 294, 'image', 'Lindmark Tourist Board', 1, 0),
    (703507, 7035, 1000000008, 1000000008, 26, 40, 0, 1, 46.0512, 14.5081, 295, 'image', 'Lindmark Tourist Board', 1, 0),
    (703508, 7035, 1000000008, 1000000008, 25, 55, 0, 1, 46.0478, 14.5032, 296, 'image', 'Lindmark Tourist Board', 1, 0),
    (703509, 7035, 1000000008, 1000000008, 22, 30, 0, 1, 46.0497, 14.5049, 294, 'image', 'Lindmark Tourist Board', 2, 1),
    (703510, 7035, 1000000008, 1000000008, 26, 25, 0, 1, 46.0528, 14.5095, 297, 'image', 'Lindmark Tourist Board', 2, 1),
    (1200703501, 7035, 1000000119, 1000000119, NULL, 45, 0, 1, 46.0502, 14.5058, NULL, 'image', 'Lindmark Tourist Board', 1, 0),
    (1100703501, 7035, 1000000104, 1000000104, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1100703502, 7035, 1000000104, 1000000104, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1100703503, 7035, 1000000104, 1000000104, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1600070351, 7035, 1000000103, 1000000103, NULL, 0, 0, 1, NULL, NULL, NULL, 'image', 'Lindmark Tourist Board', 1, 0),
    (1600070352, 7035, 1000000103, 1000000103, NULL, 0, 0, 1, NULL, NULL, NULL, 'image', 'Lindmark Tourist Board', 1, 0),
    (1600070353, 7035, 1000000103, 1000000103, NULL, 0, 0, 1, NULL, NULL, NULL, 'image', 'Lindmark Tourist Board', 1, 0),
    (1600070354, 7035, 1000000103, 1000000103, NULL, 0, 0, 1, NULL, NULL, NULL, 'image', 'Lindmark Tourist Board', 1, 0),
    (1600070355, 7035, 1000000103, 1000000103, NULL, 0, 0, 1, NULL, NULL, NULL, 'image', 'Lindmark Tourist Board', 1, 0),
    (1600070356, 7035, 1000000103, 1000000103, NULL, 0, 0, 1, NULL, NULL, NULL, 'image', 'Lindmark Tourist Board', 1, 0),
    (1000000607, 7035, 7035, NULL, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1, 0),
    (1000703501, 7035, 1000000607, 1000000607, NULL, 0, 0, 0, 46.0489, 14.5085, NULL, NULL, NULL, 1, 0),
    (1000703502, 7035, 1000000607, 1000000607, NULL, 0, 0, 0, 46.0508, 14.5063, NULL, NULL, NULL, 1, 0),
    (1000703503, 7035, 1000000607, 1000000607, NULL, 0, 0, 0, 46.0478, 14.5032, NULL, NULL, NULL, 1, 0);

-- Where each location sits; a place on the walk is in two places
INSERT INTO GuideLocationMapping (locationId, guideId, parentId)
    SELECT locationId, guideId, parentId FROM Location WHERE guideId = 7035;
INSERT INTO GuideLocationMapping (locationId, guideId, parentId) VALUES
    (703501, 7035, 1200703501), (703502, 7035, 1200703501), (703503, 7035, 1200703501),
    (703506, 7035, 1200703501), (703507, 7035, 1200703501);

INSERT INTO LocationLanguage (locationId, guideId, language, name, categorySubName, parentsName, teaser, description, authorId) VALUES
    (7035, 7035, 'en', 'Lindmark', 'City', NULL,
     'A small river city of bridges, markets and a castle on the hill.',
     '<p>Lindmark lies on both banks of the Ljuta, under a wooded castle hill. Its old town is small enough to cross on foot in twenty minutes, and most of what there is to see lies within two kilometres of the Three Bridges.</p>', 0),
    (1000000101, 7035, 'en', 'Welcome to Lindmark', NULL, 'Lindmark',
     'Bridges, markets and a castle on the hill',
     '<p>An introduction to the city: its history, its quarters and how to spend a first day.</p>', 0),
    (1000000113, 7035, 'en', 'Quick facts', NULL, 'Lindmark', 'Lindmark at a glance',
     '<h2>Lindmark at a glance</h2><ul><li><b>Population:</b> 64,300</li><li><b>Language:</b> Lindish; English is widely spoken</li><li><b>Currency:</b> Euro (EUR)</li><li><b>Time zone:</b> Central European Time (UTC+1, summer UTC+2)</li><li><b>Calling code:</b> +386 71</li><li><b>Plugs:</b> type C and F, 230 V</li><li><b>Best time to go:</b> May to September</li></ul>', 0),
    (1000000004, 7035, 'en', 'Sights', NULL, 'Lindmark', 'Castle, cathedral, bridges and museums', NULL, 0),
    (1000000008, 7035, 'en', 'Food & drink', NULL, 'Lindmark', 'Cafés, inns and bars of the old town', NULL, 0),
    (1000000119, 7035, 'en', 'Walks', NULL, 'Lindmark', 'Explore the old town on foot', NULL, 0),
    (1000000104, 7035, 'en', 'Essentials', NULL, 'Lindmark', 'What to know before you go', NULL, 0),
    (1000000103, 7035, 'en', 'Gallery', NULL, 'Lindmark', 'Lindmark in pictures', NULL, 0),
    (1000000127, 7035, 'en', 'Near me now', NULL, 'Lindmark', 'Cash machines, pharmacies, toilets and taxis nearby', NULL, 0),
    (703501, 7035, 'en', 'Lindmark Castle', 'Castles', 'Lindmark',
     'The castle above the old town, with the best view over the city.',
     '<p>The castle was begun in the 12th century and rebuilt after the earthquake of 1511. A funicular climbs from the market square in two minutes; the path through the woods takes twenty. The watchtower is open to visitors.</p>', 0),
    (703502, 7035, 'en', 'Cathedral of St. Aurel', 'Churches', 'Lindmark',
     'A baroque cathedral with painted ceilings and bronze doors.',
     '<p>The cathedral stands on the site of a Romanesque church. Its bronze doors, cast in 1996, tell the history of the city.</p>', 0),
    (703503, 7035, 'en', 'Old Town Hall', 'Historic buildings', 'Lindmark',
     'The Gothic town hall on the main square, still the seat of the city council.',
     '<p>The arcaded courtyard hosts concerts in summer. Guided visits start at noon on Saturdays.</p>', 0),
    (703504, 7035, 'en', 'Museum of the Ljuta Valley', 'Museums', 'Lindmark',
     'Finds from the river, from Roman coins to a pile-dwelling canoe.',
     '<p>Three floors of regional history and a hands-on room for children.</p>', 0),
    (703505, 7035, 'en', 'Tivara Park', 'Parks', 'Lindmark',
     'The city''s large park, with a lake, a greenhouse and long avenues.',
     '<p>Open-air photo exhibitions line the main avenue from spring to autumn.</p>', 0),
    (703506, 7035, 'en', 'Three Bridges', 'Bridges', 'Lindmark',
     'Three stone bridges fanning out across the Ljuta, the heart of the city.',
     '<p>The middle bridge is the oldest; the two side bridges were added for pedestrians in 1932.</p>', 0),
    (703507, 7035, 'en', 'Market Hall Café', 'Cafés', 'Lindmark',
     'Coffee and strudel under the arches of the market hall.',
     '<p>A café inside the colonnade of the riverside market, busiest on Saturday mornings.</p>', 0),
    (703508, 7035, 'en', 'Gostilna Pri Mlinu', 'Restaurants', 'Lindmark',
     'A traditional inn by the old mill serving local dishes.',
     '<p>Dumplings, river trout and buckwheat dishes, with a garden by the mill race.</p>', 0),
    (703509, 7035, 'en', 'River Terrace Bar', 'Bars', 'Lindmark',
     'Drinks on a terrace right above the water.',
     '<p>Local wines and craft beer; live music on Thursday evenings.</p>', 0),
    (703510, 7035, 'en', 'Sweet Corner Bakery', 'Cafés', 'Lindmark',
     'A family bakery known for its walnut rolls.',
     '<p>Opens early; the walnut roll is usually gone by noon.</p>', 0),
    (1200703501, 7035, 'en', 'Old Town Walk', NULL, 'Lindmark',
     'A two-hour walk from the Three Bridges to the castle.',
     '<p>About 2.5 km, starting at the Three Bridges and ending at the castle.</p>', 0),
    (1100703501, 7035, 'en', 'Getting there', NULL, 'Lindmark', NULL,
     '<h2>Getting there</h2><p>Lindmark airport is 22 km north of the city; buses leave every hour and take 45 minutes. The railway station is a ten-minute walk from the old town.</p>', 0),
    (1100703502, 7035, 'en', 'Getting around', NULL, 'Lindmark', NULL,
     '<h2>Getting around</h2><p>The old town is closed to cars. City buses take a contactless card sold at kiosks; bikes can be rented at 40 stations.</p>', 0),
    (1100703503, 7035, 'en', 'Money and tipping', NULL, 'Lindmark', NULL,
     '<h2>Money and tipping</h2><p>Cards are accepted almost everywhere. In restaurants a tip of about ten percent is usual.</p>', 0),
    (1600070351, 7035, 'en', 'The Three Bridges at dusk', NULL, 'Lindmark', NULL, NULL, 0),
    (1600070352, 7035, 'en', 'View from the castle tower', NULL, 'Lindmark', NULL, NULL, 0),
    (1600070353, 7035, 'en', 'Market morning', NULL, 'Lindmark', NULL, NULL, 0),
    (1600070354, 7035, 'en', 'The cathedral doors', NULL, 'Lindmark', NULL, NULL, 0),
    (1600070355, 7035, 'en', 'Autumn in Tivara Park', NULL, 'Lindmark', NULL, NULL, 0),
    (1600070356, 7035, 'en', 'The Ljuta embankment', NULL, 'Lindmark', NULL, NULL, 0),
    (1000000607, 7035, 'en', 'Guided tours', NULL, 'Lindmark', 'Walks, boat trips and tastings with local guides', NULL, 0),
    (1000703501, 7035, 'en', 'Castle by Night', NULL, 'Lindmark', 'A lantern walk up to the castle with a local guide.', NULL, 0),
    (1000703502, 7035, 'en', 'Three Bridges Boat Trip', NULL, 'Lindmark', 'An hour on the Ljuta under the Three Bridges.', NULL, 0),
    (1000703503, 7035, 'en', 'Old Mill Food Tasting', NULL, 'Lindmark', 'Local dishes at the old mill inn, with the cook.', NULL, 0);

-- The text chapter of the introduction: LocationChapterActivity shows typeId 1 inflated
INSERT INTO LocationChapters (locationId, guideId, language, typeId, chapterText, authorId, url) VALUES
    (1000000101, 7035, 'en', 1, b64deflate('<h1>Welcome to Lindmark</h1><p>Lindmark grew up where the old salt road crossed the Ljuta. Merchants built their houses along the river, the bishops their cathedral on the square, and the counts their castle on the hill above.</p><h2>Quarters</h2><p>The <b>Old Town</b> lies on the right bank between the castle hill and the river. Across the Three Bridges, the <b>New Town</b> has the museums, Tivara Park and most hotels.</p><h2>A first day</h2><p>Start with coffee at the market, cross the Three Bridges, visit the cathedral and the town hall, and take the funicular to the castle for the sunset.</p>'), 0, NULL),
    (1000703501, 7035, 'en', 1, b64deflate('<h1>Castle by Night</h1><p>Meet the guide at the funicular on the market square at 20:00; the walk up by lantern takes 90 minutes.</p>'), 0, 'https://tours.example.org/lindmark/castle-by-night?source=TWTOURSOURCE'),
    (1000703502, 7035, 'en', 1, b64deflate('<h1>Three Bridges Boat Trip</h1><p>Boats leave the embankment below the Three Bridges every hour from 10:00 to 18:00.</p>'), 0, 'https://tours.example.org/lindmark/three-bridges-boat?source=TWTOURSOURCE'),
    (1000703503, 7035, 'en', 1, b64deflate('<h1>Old Mill Food Tasting</h1><p>Five small dishes and local wine at Gostilna Pri Mlinu, Fridays at 18:00.</p>'), 0, 'https://tours.example.org/lindmark/old-mill-tasting?source=TWTOURSOURCE');

-- Facts: quick facts of the city; opening hours, addresses, phones and prices of the places; the
-- walk's track and way points (JSON, as MapTrackDataFactory reads them)
INSERT INTO LocationFacts (locationId, guideId, language, typeId, type, value, seqOrder, authorId) VALUES
    (7035, 7035, 'en', 5, 'Population', '64,300', 1, 0),
    (7035, 7035, 'en', 8, 'Languages', 'Lindish, English', 2, 0),
    (7035, 7035, 'en', 15, 'Currency', 'EUR', 3, 0),
    (7035, 7035, 'en', 7, 'Time zone', 'Europe/Ljubljana', 4, 0),
    (7035, 7035, 'en', 17, 'Calling code', '+386 71', 5, 0),
    (7035, 7035, 'en', 14, 'Electric plug type', 'C, F', 6, 0),
    (7035, 7035, 'en', 2, 'Best time to go', 'May to September', 7, 0),
    (703501, 7035, 'en', 21, 'Opening hours', 'Daily 9:00-21:00 (Oct-Mar 10:00-18:00)', 1, 0),
    (703501, 7035, 'en', 23, 'Address', 'Grajska pot 1, Lindmark', 2, 0),
    (703501, 7035, 'en', 24, 'Telephone', '+386 71 240 11 00', 3, 0),
    (703501, 7035, 'en', 22, 'Website', 'https://castle.lindmark.example', 4, 0),
    (703501, 7035, 'en', 29, 'Rates', 'Adults EUR 10, children EUR 6', 5, 0),
    (703502, 7035, 'en', 21, 'Opening hours', 'Mon-Sat 10:00-12:00, 15:00-18:00', 1, 0),
    (703502, 7035, 'en', 23, 'Address', 'Aurelov trg 2, Lindmark', 2, 0),
    (703503, 7035, 'en', 21, 'Opening hours', 'Mon-Fri 8:00-16:00; Sat guided visits at 12:00', 1, 0),
    (703503, 7035, 'en', 23, 'Address', 'Mestni trg 1, Lindmark', 2, 0),
    (703503, 7035, 'en', 24, 'Telephone', '+386 71 306 10 00', 3, 0),
    (703504, 7035, 'en', 21, 'Opening hours', 'Tue-Sun 10:00-18:00, closed Mondays', 1, 0),
    (703504, 7035, 'en', 23, 'Address', 'Muzejska ulica 4, Lindmark', 2, 0),
    (703504, 7035, 'en', 29, 'Rates', 'Adults EUR 8, free on the first Sunday of the month', 3, 0),
    (703505, 7035, 'en', 21, 'Opening hours', 'Open all day', 1, 0),
    (703505, 7035, 'en', 23, 'Address', 'Tivarska cesta, Lindmark', 2, 0),
    (703506, 7035, 'en', 21, 'Opening hours', 'Open all day', 1, 0),
    (703506, 7035, 'en', 23, 'Address', 'Trg treh mostov, Lindmark', 2, 0),
    (703507, 7035, 'en', 21, 'Opening hours', 'Mon-Sat 7:00-19:00', 1, 0),
    (703507, 7035, 'en', 23, 'Address', 'Pogačarjev trg 3, Lindmark', 2, 0),
    (703507, 7035, 'en', 20, 'Price level', '1', 3, 0),
    (703508, 7035, 'en', 21, 'Opening hours', 'Tue-Sun 11:00-23:00', 1, 0),
    (703508, 7035, 'en', 23, 'Address', 'Mlinska ulica 12, Lindmark', 2, 0),
    (703508, 7035, 'en', 24, 'Telephone', '+386 71 425 33 10', 3, 0),
    (703508, 7035, 'en', 20, 'Price level', '2', 4, 0),
    (703508, 7035, 'en', 32, 'Cuisine', 'Local', 5, 0),
    (703509, 7035, 'en', 21, 'Opening hours', 'Daily 16:00-01:00', 1, 0),
    (703509, 7035, 'en', 23, 'Address', 'Breg 9, Lindmark', 2, 0),
    (703509, 7035, 'en', 20, 'Price level', '2', 3, 0),
    (703510, 7035, 'en', 21, 'Opening hours', 'Mon-Sat 6:30-14:00', 1, 0),
    (703510, 7035, 'en', 23, 'Address', 'Kovaška ulica 7, Lindmark', 2, 0),
    (703510, 7035, 'en', 20, 'Price level', '1', 3, 0),
    (1200703501, 7035, 'en', 107, 'Duration', '2', 1, 0),
    (1200703501, 7035, 'en', 130, 'Track',
     '{"track_color":"#E65100","track":[{"lat":46.0508,"lon":14.5063},{"lat":46.0512,"lon":14.5081},{"lat":46.0515,"lon":14.5074},{"lat":46.0502,"lon":14.5058},{"lat":46.0495,"lon":14.5070},{"lat":46.0489,"lon":14.5085}],"waypoints":[]}', 2, 0),
    (1200703501, 7035, 'en', 131, 'Way points',
     '{"track_color":"#E65100","track":[],"waypoints":[{"lat":46.0508,"lon":14.5063,"title":"Start","description":"The Three Bridges","icon":"start"},{"lat":46.0489,"lon":14.5085,"title":"Finish","description":"Lindmark Castle","icon":"finish"}]}', 3, 0),
    (1000703501, 7035, 'en', 29, 'Rates', 'EUR 25', 1, 0),
    (1000703501, 7035, 'en', 109, 'Type', 'Walking tour', 2, 0),
    (1000703501, 7035, 'en', 138, 'Duration', '2', 3, 0),
    (1000703501, 7035, 'en', 139, 'Price', '2', 4, 0),
    (1000703501, 7035, 'en', 113, 'Image', 'https://photos.example.org/lindmark/70357.jpg', 5, 0),
    (1000703502, 7035, 'en', 29, 'Rates', 'EUR 15', 1, 0),
    (1000703502, 7035, 'en', 109, 'Type', 'Boat trip', 2, 0),
    (1000703502, 7035, 'en', 138, 'Duration', '1', 3, 0),
    (1000703502, 7035, 'en', 139, 'Price', '1', 4, 0),
    (1000703502, 7035, 'en', 113, 'Image', 'https://photos.example.org/lindmark/70362.jpg', 5, 0),
    (1000703503, 7035, 'en', 29, 'Rates', 'EUR 40', 1, 0),
    (1000703503, 7035, 'en', 109, 'Type', 'Food tour', 2, 0),
    (1000703503, 7035, 'en', 138, 'Duration', '2', 3, 0),
    (1000703503, 7035, 'en', 139, 'Price', '3', 4, 0),
    (1000703503, 7035, 'en', 113, 'Image', 'https://photos.example.org/lindmark/70364.jpg', 5, 0);

INSERT INTO LocationReviews (locationId, guideId, reviewId, authorId, authorName, reviewText, creationTime) VALUES
    (703501, 7035, 7035001, 903501, 'Mara K.', 'Take the funicular up and walk down through the woods. The view from the tower is worth it.', '2026-10-12 14:30'),
    (703501, 7035, 7035002, 903502, 'Tom B.', 'Go just before sunset. The café in the courtyard is pricey but nice.', '2026-09-03 18:05'),
    (703508, 7035, 7035003, 903503, 'Ana R.', 'Best trout in town and a lovely garden by the mill. Book on weekends.', '2026-08-21 20:40'),
    (703504, 7035, 7035004, 903502, 'Tom B.', 'The canoe is older than the pyramids. Good for a rainy afternoon.', '2026-07-30 11:15');

-- Photos: media ids 70357.. for the places, 70370 for the walk, 70351..70356 for the gallery
INSERT INTO LocationMedia (guideId, locationId, mediaTypeId, mediaUrl, mediaAuthor, mediaSource, prefetchLevel, seqOrder) VALUES
    (7035, 7035, 1, 'https://photos.example.org/lindmark/70371.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 703501, 1, 'https://photos.example.org/lindmark/70357.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 703501, 1, 'https://photos.example.org/lindmark/70367.jpg', 'Mara K.', 'CC BY 4.0', 2, 2),
    (7035, 703502, 1, 'https://photos.example.org/lindmark/70358.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 703502, 1, 'https://photos.example.org/lindmark/70368.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 2, 2),
    (7035, 703503, 1, 'https://photos.example.org/lindmark/70359.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 703504, 1, 'https://photos.example.org/lindmark/70360.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 703505, 1, 'https://photos.example.org/lindmark/70361.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 703506, 1, 'https://photos.example.org/lindmark/70362.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 703506, 1, 'https://photos.example.org/lindmark/70369.jpg', 'Tom B.', 'CC BY 4.0', 2, 2),
    (7035, 703507, 1, 'https://photos.example.org/lindmark/70363.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 703508, 1, 'https://photos.example.org/lindmark/70364.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 703509, 1, 'https://photos.example.org/lindmark/70365.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 703510, 1, 'https://photos.example.org/lindmark/70366.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 1200703501, 1, 'https://photos.example.org/lindmark/70370.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 1600070351, 1, 'https://photos.example.org/lindmark/70351.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 1600070352, 1, 'https://photos.example.org/lindmark/70352.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 1600070353, 1, 'https://photos.example.org/lindmark/70353.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 1600070354, 1, 'https://photos.example.org/lindmark/70354.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 1600070355, 1, 'https://photos.example.org/lindmark/70355.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1),
    (7035, 1600070356, 1, 'https://photos.example.org/lindmark/70356.jpg', 'Lindmark Tourist Board', 'CC BY 4.0', 1, 1);

-- The chapter tree. listTypeId (ListItemType): 0 category, 1 location list, 2 essentials
-- questions, 3 essentials text, 7 gallery parent, 8 gallery image, 10 web view (text chapter).
-- count is the number of children.
INSERT INTO CategoryLocationMapping (guideId, language, ancestorViewId, parentViewId, currentViewId, childViewId,
                                     listTypeId, seqOrder, iconId, commonName, count, path) VALUES
    (7035, 'en', 0, 0, 7035, 1000000101, 10, 1, 0, 'Introduction', 0, '7035/1000000101'),
    (7035, 'en', 0, 0, 7035, 1000000113, 3, 2, 0, 'Quick facts', 0, '7035/1000000113'),
    (7035, 'en', 0, 0, 7035, 1000000004, 0, 3, 0, 'Sights', 6, '7035/1000000004'),
    (7035, 'en', 0, 0, 7035, 1000000008, 0, 4, 0, 'Food & drink', 4, '7035/1000000008'),
    (7035, 'en', 0, 0, 7035, 1000000119, 0, 5, 0, 'Walks', 1, '7035/1000000119'),
    (7035, 'en', 0, 0, 7035, 1000000104, 2, 6, 0, 'Essentials', 3, '7035/1000000104'),
    (7035, 'en', 0, 0, 7035, 1000000103, 7, 7, 0, 'Gallery', 6, '7035/1000000103'),
    (7035, 'en', 0, 0, 7035, 1000000127, 0, 8, 0, 'Near me now', 0, '7035/1000000127'),
    (7035, 'en', 0, 0, 7035, 1000000607, 0, 9, 0, 'Guided tours', 3, '7035/1000000607'),
    (7035, 'en', 0, 7035, 1000000004, 703501, 1, 1, 0, 'Lindmark Castle', 0, '7035/1000000004/703501'),
    (7035, 'en', 0, 7035, 1000000004, 703506, 1, 2, 0, 'Three Bridges', 0, '7035/1000000004/703506'),
    (7035, 'en', 0, 7035, 1000000004, 703502, 1, 3, 0, 'Cathedral of St. Aurel', 0, '7035/1000000004/703502'),
    (7035, 'en', 0, 7035, 1000000004, 703503, 1, 4, 0, 'Old Town Hall', 0, '7035/1000000004/703503'),
    (7035, 'en', 0, 7035, 1000000004, 703504, 1, 5, 0, 'Museum of the Ljuta Valley', 0, '7035/1000000004/703504'),
    (7035, 'en', 0, 7035, 1000000004, 703505, 1, 6, 0, 'Tivara Park', 0, '7035/1000000004/703505'),
    (7035, 'en', 0, 7035, 1000000008, 703507, 1, 1, 0, 'Market Hall Café', 0, '7035/1000000008/703507'),
    (7035, 'en', 0, 7035, 1000000008, 703508, 1, 2, 0, 'Gostilna Pri Mlinu', 0, '7035/1000000008/703508'),
    (7035, 'en', 0, 7035, 1000000008, 703509, 1, 3, 0, 'River Terrace Bar', 0, '7035/1000000008/703509'),
    (7035, 'en', 0, 7035, 1000000008, 703510, 1, 4, 0, 'Sweet Corner Bakery', 0, '7035/1000000008/703510'),
    (7035, 'en', 0, 7035, 1000000119, 1200703501, 1, 1, 0, 'Old Town Walk', 5, '7035/1000000119/1200703501'),
    (7035, 'en', 7035, 1000000119, 1200703501, 703506, 1, 1, 0, 'Three Bridges', 0, '7035/1000000119/1200703501/703506'),
    (7035, 'en', 7035, 1000000119, 1200703501, 703507, 1, 2, 0, 'Market Hall Café', 0, '7035/1000000119/1200703501/703507'),
    (7035, 'en', 7035, 1000000119, 1200703501, 703502, 1, 3, 0, 'Cathedral of St. Aurel', 0, '7035/1000000119/1200703501/703502'),
    (7035, 'en', 7035, 1000000119, 1200703501, 703503, 1, 4, 0, 'Old Town Hall', 0, '7035/1000000119/1200703501/703503'),
    (7035, 'en', 7035, 1000000119, 1200703501, 703501, 1, 5, 0, 'Lindmark Castle', 0, '7035/1000000119/1200703501/703501'),
    (7035, 'en', 0, 7035, 1000000104, 1100703501, 3, 1, 0, 'Getting there', 0, '7035/1000000104/1100703501'),
    (7035, 'en', 0, 7035, 1000000104, 1100703502, 3, 2, 0, 'Getting around', 0, '7035/1000000104/1100703502'),
    (7035, 'en', 0, 7035, 1000000104, 1100703503, 3, 3, 0, 'Money and tipping', 0, '7035/1000000104/1100703503'),
    (7035, 'en', 0, 7035, 1000000103, 1600070351, 8, 1, 0, 'The Three Bridges at dusk', 0, '7035/1000000103/1600070351'),
    (7035, 'en', 0, 7035, 1000000103, 1600070352, 8, 2, 0, 'View from the castle tower', 0, '7035/1000000103/1600070352'),
    (7035, 'en', 0, 7035, 1000000103, 1600070353, 8, 3, 0, 'Market morning', 0, '7035/1000000103/1600070353'),
    (7035, 'en', 0, 7035, 1000000103, 1600070354, 8, 4, 0, 'The cathedral doors', 0, '7035/1000000103/1600070354'),
    (7035, 'en', 0, 7035, 1000000103, 1600070355, 8, 5, 0, 'Autumn in Tivara Park', 0, '7035/1000000103/1600070355'),
    (7035, 'en', 0, 7035, 1000000103, 1600070356, 8, 6, 0, 'The Ljuta embankment', 0, '7035/1000000103/1600070356'),
    (7035, 'en', 0, 7035, 1000000607, 1000703501, 10, 1, 0, 'Castle by Night', 0, '7035/1000000607/1000703501'),
    (7035, 'en', 0, 7035, 1000000607, 1000703502, 10, 2, 0, 'Three Bridges Boat Trip', 0, '7035/1000000607/1000703502'),
    (7035, 'en', 0, 7035, 1000000607, 1000703503, 10, 3, 0, 'Old Mill Food Tasting', 0, '7035/1000000607/1000703503');

-- Every place of the guide lies in the city
INSERT INTO FlatLocationHierarchy (locationId, cityId, regionId, countryId)
    SELECT locationId, 7035, 0, 0 FROM Location WHERE guideId = 7035 AND (locationId = 7035 OR locationId < 1000000000);

INSERT INTO MapBoundaries (GuideId, UpperLeftLatitude, UpperLeftLongitude, BottomRightLatitude, BottomRightLongitude, MaxZoomLevel, MapFileSize) VALUES
    (7035, 46.0690, 14.4800, 46.0330, 14.5320, 17, 0);

-- The tours a place's detail lists (its related tours, sent by /api/locations/details/{id} too):
-- the guided tours above, from one provider, linked to the places they visit
INSERT INTO TourProviders (tour_provider_id, name) VALUES (1, 'Ljuta Valley Tours');
INSERT INTO Tours (tour_provider_id, location_id, language, external_id, position, tags, title, description, duration, currency,
                   price, category, price_formatted, url, image_url, rating, created) VALUES
    (1, 703501, 'en', 'LVT-101', 1, 'night', 'Castle by Night', 'A lantern walk up to the castle with a local guide.', '2 hours', 'EUR',
     25, 'Walking tour', 'EUR 25', 'https://tours.example.org/lindmark/castle-by-night?source=TWTOURSOURCE', 'https://photos.example.org/lindmark/70357.jpg', 4.8, 1793577600),
    (1, 703506, 'en', 'LVT-102', 1, 'boat', 'Three Bridges Boat Trip', 'An hour on the Ljuta under the Three Bridges.', '1 hour', 'EUR',
     15, 'Boat trip', 'EUR 15', 'https://tours.example.org/lindmark/three-bridges-boat?source=TWTOURSOURCE', 'https://photos.example.org/lindmark/70362.jpg', 4.5, 1793577600),
    (1, 703501, 'en', 'LVT-102', 2, 'boat', 'Three Bridges Boat Trip', 'An hour on the Ljuta under the Three Bridges.', '1 hour', 'EUR',
     15, 'Boat trip', 'EUR 15', 'https://tours.example.org/lindmark/three-bridges-boat?source=TWTOURSOURCE', 'https://photos.example.org/lindmark/70362.jpg', 4.5, 1793577600),
    (1, 703508, 'en', 'LVT-103', 1, 'food', 'Old Mill Food Tasting', 'Local dishes at the old mill inn, with the cook.', '2 hours', 'EUR',
     40, 'Food tour', 'EUR 40', 'https://tours.example.org/lindmark/old-mill-tasting?source=TWTOURSOURCE', 'https://photos.example.org/lindmark/70364.jpg', 4.9, 1793577600);
