-- The API server stand-in's own lists (see GuideData and GuideApi): the listed guides and their
-- texts, the package deals and what each holds, the server config, the blog posts, the push
-- notification templates and the flight offers. Texts are kept per language; an answer in a
-- language the data has no row for falls back to English ('en').

-- The guides the server lists. product_type_id: 1 premium (acquired free as a preview, the full
-- guide is a paid upgrade), 2 basic (acquired free). iapp_id is the store product of the paid
-- unlock; inapp_id_miniapp that of the single-guide app for its own guide. major_update_date in
-- seconds (the guide's data may hold a newer one: GuideMetaData key guide_major_update_date).
CREATE TABLE guides (
    id INTEGER PRIMARY KEY,
    type_id INTEGER NOT NULL,
    typegroup_id INTEGER NOT NULL DEFAULT 2,
    product_type_id INTEGER NOT NULL,
    iapp_id TEXT NOT NULL,
    inapp_id_miniapp TEXT,
    market_product_code TEXT,
    price REAL,
    currency TEXT,
    latitude REAL NOT NULL,
    longitude REAL NOT NULL,
    votes INTEGER NOT NULL DEFAULT 0,
    added_to_trip_count INTEGER NOT NULL DEFAULT 0,
    location_count INTEGER NOT NULL DEFAULT 0,
    main_publisher_id INTEGER NOT NULL DEFAULT 0,
    content_partner_product_id INTEGER NOT NULL DEFAULT 0,
    trip_id INTEGER NOT NULL DEFAULT 0,
    major_update_date INTEGER NOT NULL,
    timezone_id TEXT NOT NULL,
    cover_media_id INTEGER NOT NULL DEFAULT 0,
    cover_media_author TEXT,
    listed INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE guide_texts (
    guide_id INTEGER NOT NULL,
    language TEXT NOT NULL,
    name TEXT NOT NULL,
    common_name TEXT NOT NULL,
    type_name TEXT,
    parents_name TEXT,
    keywords TEXT,
    discount TEXT,
    PRIMARY KEY (guide_id, language)
);

INSERT INTO guides (id, type_id, typegroup_id, product_type_id, iapp_id, inapp_id_miniapp, market_product_code, price, currency,
                    latitude, longitude, votes, added_to_trip_count, location_count, main_publisher_id, major_update_date,
                    timezone_id, cover_media_id, cover_media_author) VALUES
    (7035, 7, 2, 1, 'com.garsavex.guide_7035_premium', 'miniapp_7035_full', 'GUIDE-7035', 4.99, 'EUR',
     46.0510, 14.5060, 1843, 412, 86, 0, 1780272000, 'Europe/Ljubljana', 703501, 'Mira Kovach'),
    (7036, 6, 2, 1, 'com.garsavex.guide_7036_premium', NULL, 'GUIDE-7036', 3.99, 'EUR',
     46.2480, 14.3550, 622, 97, 54, 0, 1777593600, 'Europe/Ljubljana', 703601, 'Tomas Brenner'),
    (7037, 7, 2, 2, 'com.garsavex.guide_7037_basic', NULL, 'GUIDE-7037', NULL, NULL,
     45.8120, 15.1690, 240, 31, 38, 0, 1772323200, 'Europe/Ljubljana', 703701, 'Ana Veld'),
    (7038, 4, 2, 1, 'com.garsavex.guide_7038_premium', NULL, 'GUIDE-7038', 6.99, 'EUR',
     46.1200, 14.8200, 905, 150, 210, 0, 1775001600, 'Europe/Ljubljana', 703801, 'Lea Ostrow');

INSERT INTO guide_texts (guide_id, language, name, common_name, type_name, parents_name, keywords, discount) VALUES
    (7035, 'en', 'Lindmark', 'Lindmark', 'City', 'Ostvale, Veldoria', 'old town, castle hill, river Lind, bridges, market', NULL),
    (7035, 'de', 'Lindmark', 'Lindmark', 'Stadt', 'Ostvale, Veldorien', 'Altstadt, Burgberg, Lind, Brücken, Markt', NULL),
    (7036, 'en', 'Ostvale', 'Ostvale', 'Region', 'Veldoria', 'lakes, alps, hiking, wine', NULL),
    (7036, 'de', 'Ostvale', 'Ostvale', 'Region', 'Veldorien', 'Seen, Alpen, Wandern, Wein', NULL),
    (7037, 'en', 'Brennick', 'Brennick', 'City', 'Veldoria', 'spa, thermal baths, vineyards', NULL),
    (7038, 'en', 'Veldoria', 'Veldoria', 'Country', NULL, 'country, coast, mountains, caves', NULL),
    (7038, 'de', 'Veldorien', 'Veldoria', 'Land', NULL, 'Land, Küste, Berge, Höhlen', NULL);

-- Package deals. type_id 3 standard (the app keeps standard deals only for its decoy and
-- unlimited coupon ids, 101 and 102), 6 gift (the app opens its gift screen for coupon id 103, the
-- unlimited package given to someone else). uses_per_client is the count of guides it holds.
CREATE TABLE packages (
    coupon_id INTEGER PRIMARY KEY,
    type_id INTEGER NOT NULL,
    iapp_id TEXT NOT NULL,
    price REAL NOT NULL,
    currency TEXT NOT NULL,
    content_partner_product_id INTEGER NOT NULL DEFAULT 0,
    cover_media_id INTEGER NOT NULL DEFAULT 0,
    cover_media_author TEXT,
    listed INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE package_texts (
    coupon_id INTEGER NOT NULL,
    language TEXT NOT NULL,
    common_name TEXT NOT NULL,
    product_title TEXT NOT NULL,
    product_subtitle TEXT,
    product_button_title TEXT,
    product_description TEXT NOT NULL,
    discount TEXT,
    PRIMARY KEY (coupon_id, language)
);

CREATE TABLE package_guides (
    coupon_id INTEGER NOT NULL,
    guide_id INTEGER NOT NULL,
    PRIMARY KEY (coupon_id, guide_id)
);

INSERT INTO packages (coupon_id, type_id, iapp_id, price, currency, cover_media_id, cover_media_author) VALUES
    (101, 3, 'com.garsavex.package_101', 6.99, 'EUR', 703601, 'Tomas Brenner'),
    (102, 3, 'com.garsavex.package_102', 12.99, 'EUR', 703801, 'Lea Ostrow'),
    (103, 6, 'com.garsavex.package_103', 12.99, 'EUR', 70351, 'Lindmark Tourist Board');

INSERT INTO package_texts (coupon_id, language, common_name, product_title, product_subtitle, product_button_title, product_description, discount) VALUES
    (101, 'en', 'Lindmark and Ostvale', 'Lindmark and Ostvale', 'The city and its region', 'Get both guides',
     'Two full guides:\nLindmark, the city on the river Lind\nOstvale, its lakes and mountains', '-30%'),
    (101, 'de', 'Lindmark und Ostvale', 'Lindmark und Ostvale', 'Die Stadt und ihre Region', 'Beide Reiseführer',
     'Zwei vollständige Reiseführer:\nLindmark, die Stadt an der Lind\nOstvale, Seen und Berge', '-30%'),
    (102, 'en', 'All of Veldoria', 'All of Veldoria', 'Every guide of the country', 'Get all guides',
     'Every full guide we list:\nLindmark, Ostvale, Brennick and Veldoria', '-45%'),
    (102, 'de', 'Ganz Veldorien', 'Ganz Veldorien', 'Alle Reiseführer des Landes', 'Alle Reiseführer',
     'Alle vollständigen Reiseführer:\nLindmark, Ostvale, Brennick und Veldorien', '-45%'),
    (103, 'en', 'All of Veldoria as a gift', 'Give All of Veldoria', 'Every guide of the country, for someone else', 'Give all guides',
     'A voucher for every full guide we list:\nLindmark, Ostvale, Brennick and Veldoria', NULL),
    (103, 'de', 'Ganz Veldorien als Geschenk', 'Ganz Veldorien verschenken', 'Alle Reiseführer des Landes, für jemand anderen', 'Alle verschenken',
     'Ein Gutschein für alle vollständigen Reiseführer:\nLindmark, Ostvale, Brennick und Veldorien', NULL);

INSERT INTO package_guides (coupon_id, guide_id) VALUES
    (101, 7035), (101, 7036),
    (102, 7035), (102, 7036), (102, 7037), (102, 7038),
    (103, 7035), (103, 7036), (103, 7037), (103, 7038);

-- Server config attributes of the config element (ServerConfigResponse), by language ('' for
-- all languages; a row of the request's language wins). blog_url is computed from the request.
CREATE TABLE server_config (
    language TEXT NOT NULL DEFAULT '',
    key TEXT NOT NULL,
    value TEXT NOT NULL,
    PRIMARY KEY (language, key)
);

INSERT INTO server_config (language, key, value) VALUES
    ('', 'guide_version', '1'),
    ('', 'zentatec_available_versions', '1'),
    -- Ads of the free app through the G+J SDK's stand-in (stubs/de/guj): asked, it answers that it
    -- has no ad, without contacting any host.
    ('', 'ad_networks_free', 'GUJ'),
    ('', 'ad_networks_paid', 'NONE'),
    ('', 'exchange_rates_EUR', 'USD:1.08;GBP:0.85;CHF:0.94'),
    ('', 'session_check_holdoff_time', '3600'),
    ('', 'get_mobile_sales_holdoff_time', '600'),
    ('', 'flight_booking_enabled', '1'),
    ('', 'open_help_as_email', '1'),
    ('', 'enhanced_rating_enabled', '1'),
    ('', 'mobile_crm_preview_notification_hours_step_1', '24'),
    ('', 'mobile_crm_preview_notification_hours_step_2', '72'),
    ('', 'mobile_crm_preview_notification_hours_step_3', '168'),
    ('', 'mobile_crm_no_guide_notification_timeout_step_1', '24'),
    ('', 'mobile_crm_no_guide_notification_timeout_step_2', '72'),
    ('', 'mobile_crm_no_guide_notification_timeout_step_3', '168'),
    ('', 'mobile_crm_no_guide_notification_final_repeat_interval', '336'),
    -- The event based discount (EventBasedDiscountHandler, its banner on the welcome page): the
    -- offered product, its coupon (not valid here, as no coupon is) and the hours of its steps.
    ('', 'mobile_crm_upsell_product_id', 'com.garsavex.package_102'),
    ('', 'mobile_crm_upsell_product_coupon_code', 'VELDORIA30'),
    ('', 'mobile_crm_upsell_notification_hours_step_1', '1'),
    ('', 'mobile_crm_upsell_notification_hours_step_2', '24'),
    ('', 'mobile_crm_upsell_notification_hours_step_3', '48'),
    ('en', 'mobile_crm_upsell_promotion_text', 'All of Veldoria: every guide in one package'),
    ('en', 'mobile_crm_upsell_notification_text_step_1', 'All of Veldoria at a special price for two days: every guide of the country in one package.'),
    ('en', 'mobile_crm_upsell_notification_text_step_2', 'One day left: every Veldoria guide in one package at its special price.'),
    ('en', 'mobile_crm_preview_notification_text_step_1', 'Your Lindmark preview is waiting: see the castle hill and the old town.'),
    ('en', 'mobile_crm_preview_notification_text_step_2', 'The full Lindmark guide has every place, map and walk.'),
    ('en', 'mobile_crm_preview_notification_text_step_3', 'Still planning Lindmark? The full guide works offline.'),
    ('en', 'mobile_crm_no_guide_title', 'Lindmark'),
    ('en', 'mobile_crm_no_guide_notification_text_step_1', 'Download the Lindmark guide to plan your trip.'),
    ('en', 'mobile_crm_no_guide_notification_text_step_2', 'Lindmark''s old town, river and markets in one guide.'),
    ('en', 'mobile_crm_no_guide_notification_text_step_3', 'Take Lindmark with you, offline.'),
    ('de', 'mobile_crm_preview_notification_text_step_1', 'Ihre Lindmark-Vorschau wartet: Burgberg und Altstadt.'),
    ('de', 'mobile_crm_preview_notification_text_step_2', 'Der vollständige Lindmark-Reiseführer hat jeden Ort, jede Karte.'),
    ('de', 'mobile_crm_preview_notification_text_step_3', 'Noch in Planung? Der Reiseführer funktioniert offline.'),
    ('de', 'mobile_crm_no_guide_title', 'Lindmark'),
    ('de', 'mobile_crm_no_guide_notification_text_step_1', 'Laden Sie den Lindmark-Reiseführer für Ihre Reise.'),
    ('de', 'mobile_crm_no_guide_notification_text_step_2', 'Altstadt, Fluss und Märkte von Lindmark in einem Reiseführer.'),
    ('de', 'mobile_crm_no_guide_notification_text_step_3', 'Nehmen Sie Lindmark offline mit.');

-- A/B test variants sent in the config's ab_tests element.
CREATE TABLE ab_tests (
    name TEXT PRIMARY KEY,
    variant TEXT NOT NULL
);

INSERT INTO ab_tests (name, variant) VALUES
    ('bannerVsNativeAds', 'A');

-- Blog posts: the RSS feed at /blog/rss.xml (in the language of ?lang=, else English) and a page
-- for each post at /blog/posts/<id>.
CREATE TABLE blog_posts (
    id INTEGER NOT NULL,
    language TEXT NOT NULL,
    published INTEGER NOT NULL,
    guide_id INTEGER,
    title TEXT NOT NULL,
    description TEXT NOT NULL,
    PRIMARY KEY (id, language)
);

INSERT INTO blog_posts (id, language, published, guide_id, title, description) VALUES
    (1, 'en', 1778400000, 7035, 'A morning on Lindmark''s castle hill', 'The funicular, the ramparts and the view over the river Lind before the crowds arrive.'),
    (2, 'en', 1779609600, 7035, 'Five bridges of Lindmark', 'From the Triple Bridge to the Dragon Bridge: a walk across the river in an afternoon.'),
    (3, 'en', 1780272000, 7036, 'Lakes of Ostvale', 'Swimming, rowing and a hut lunch at the two lakes an hour from Lindmark.'),
    (4, 'en', 1781481600, 7037, 'Brennick''s thermal baths', 'The old spa town''s baths, its vineyards and where to stay.'),
    (1, 'de', 1778400000, 7035, 'Ein Morgen auf dem Burgberg von Lindmark', 'Standseilbahn, Wehrmauern und der Blick über die Lind, bevor die Menge kommt.'),
    (2, 'de', 1779609600, 7035, 'Fünf Brücken von Lindmark', 'Von der Dreifachbrücke zur Drachenbrücke: ein Nachmittag über den Fluss.');

-- Push notifications: the templates (developer options' send_push_notification) and those sent.
-- type_id: 1 open a web page, 2 package deal (url carries the package's product_id), 3 text only.
-- In url, {base} stands for the server's base URL.
CREATE TABLE push_templates (
    id TEXT PRIMARY KEY,
    type_id INTEGER NOT NULL,
    message TEXT NOT NULL,
    url TEXT
);

INSERT INTO push_templates (id, type_id, message, url) VALUES
    ('open_web_page', 1, 'New on the blog: five bridges of Lindmark', '{base}/blog/posts/2'),
    ('package_deal', 2, 'All of Veldoria: every guide in one package', 'garsavex://packages?product_id=com.garsavex.package_102'),
    ('text_only', 3, 'The Lindmark guide has been updated', NULL);

CREATE TABLE push_notifications (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    ua_hash TEXT,
    user_id INTEGER,
    type_id INTEGER NOT NULL,
    message TEXT NOT NULL,
    url TEXT,
    created INTEGER NOT NULL
);

-- Developer options' set_last_visited_ssc_id, per user.
CREATE TABLE last_visited_ssc (
    user_id INTEGER PRIMARY KEY,
    ssc_id INTEGER NOT NULL,
    ua_hash TEXT
);

-- Flight offers to a guide's city: airports, and a base fare from each to each guide's airport.
CREATE TABLE airports (
    code TEXT PRIMARY KEY,
    name TEXT NOT NULL,
    latitude REAL NOT NULL,
    longitude REAL NOT NULL
);

INSERT INTO airports (code, name, latitude, longitude) VALUES
    ('LDK', 'Lindmark', 46.2237, 14.4576),
    ('VIE', 'Vienna', 48.1103, 16.5697),
    ('MUC', 'Munich', 48.3538, 11.7861),
    ('FRA', 'Frankfurt', 50.0379, 8.5622),
    ('LHR', 'London Heathrow', 51.4700, -0.4543);

CREATE TABLE flight_destinations (
    guide_id INTEGER PRIMARY KEY,
    airport TEXT NOT NULL,
    provider TEXT NOT NULL,
    base_fare_eur REAL NOT NULL,
    fare_per_km_eur REAL NOT NULL
);

-- Guides without a row here are on the config's flight_booking_location_blacklist.
INSERT INTO flight_destinations (guide_id, airport, provider, base_fare_eur, fare_per_km_eur) VALUES
    (7035, 'LDK', 'skyscanner', 39.0, 0.11),
    (7036, 'LDK', 'skyscanner', 39.0, 0.11);
