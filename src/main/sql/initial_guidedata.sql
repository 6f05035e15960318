-- Schema of the guide database asset initial_guidedata.sqlite (no content).
-- DatabaseHelper copies the asset on first start and creates no tables itself.
-- Regenerate the asset after a change:
--   rm -f src/main/assets/initial_guidedata.sqlite
--   sqlite3 src/main/assets/initial_guidedata.sqlite < src/main/sql/initial_guidedata.sql
-- Downloaded guide, node index and facility databases are imported table by table into the
-- tables of the same name (R.array.db_*_tables_to_import), over the columns both sides have.
-- No CREATE INDEX here: the index migration (LocationLazyLoadingIndexesMigrationHandler) adds them.

PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Guide content, imported from a downloaded guide database

CREATE TABLE Location (
    locationId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    guideId INTEGER NOT NULL,
    parentId INTEGER NOT NULL DEFAULT 0,
    categoryId INTEGER,
    votes INTEGER,
    added_to_trip_count INTEGER,
    hasImage INTEGER,
    latitude REAL,
    longitude REAL,
    elevation INTEGER,
    mediaSourceType TEXT,
    mediaSourceAuthor TEXT,
    ltpLevel INTEGER,
    categorySubId INTEGER,
    isPreviewRestrictable INTEGER,
    UNIQUE (locationId, tripId, guideId, parentId) ON CONFLICT REPLACE
);

CREATE TABLE LocationLanguage (
    locationId INTEGER NOT NULL,
    guideId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    language TEXT NOT NULL,
    name TEXT,
    categorySubName TEXT,
    parentsName TEXT,
    teaser TEXT,
    description TEXT,
    authorId INTEGER,
    UNIQUE (locationId, guideId, tripId, language) ON CONFLICT REPLACE
);

CREATE TABLE LocationChapters (
    locationId INTEGER NOT NULL,
    guideId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    language TEXT NOT NULL,
    typeId INTEGER NOT NULL,
    chapterText TEXT,
    authorId INTEGER,
    url TEXT,
    UNIQUE (locationId, guideId, tripId, language, typeId) ON CONFLICT REPLACE
);

-- A location may have several facts of one type, so no unique key.
CREATE TABLE LocationFacts (
    locationId INTEGER NOT NULL,
    guideId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    language TEXT,
    typeId INTEGER,
    type TEXT,
    value TEXT,
    seqOrder INTEGER,
    authorId INTEGER
);

CREATE TABLE LocationReviews (
    locationId INTEGER NOT NULL,
    guideId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    reviewId INTEGER,
    authorId INTEGER,
    authorName TEXT,
    reviewText TEXT,
    creationTime TEXT,
    UNIQUE (locationId, authorId, guideId, tripId) ON CONFLICT REPLACE
);

CREATE TABLE LocationMedia (
    guideId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    locationId INTEGER NOT NULL,
    mediaTypeId INTEGER,
    mediaUrl TEXT,
    mediaAuthor TEXT,
    mediaSource TEXT,
    prefetchLevel INTEGER,
    seqOrder INTEGER,
    UNIQUE (guideId, tripId, locationId, mediaUrl) ON CONFLICT REPLACE
);

CREATE TABLE CategoryLocationMapping (
    guideId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    language TEXT NOT NULL,
    ancestorViewId INTEGER,
    parentViewId INTEGER,
    currentViewId INTEGER,
    childViewId INTEGER,
    listTypeId INTEGER,
    seqOrder INTEGER,
    iconId INTEGER,
    commonName TEXT,
    count INTEGER,
    path TEXT,
    UNIQUE (guideId, tripId, language, ancestorViewId, parentViewId, currentViewId, childViewId, listTypeId) ON CONFLICT REPLACE
);

-- One row per place of a location in a guide; a location under two parents has two rows.
CREATE TABLE GuideLocationMapping (
    locationId INTEGER NOT NULL,
    guideId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    parentId INTEGER
);

CREATE TABLE GuideMetaData (
    guideId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    language TEXT NOT NULL,
    key TEXT NOT NULL,
    value TEXT,
    UNIQUE (guideId, tripId, language, key) ON CONFLICT REPLACE
);

-- Shared by all guides; names come from LocationLanguage.
CREATE TABLE FlatLocationHierarchy (
    locationId INTEGER NOT NULL,
    cityId INTEGER,
    regionId INTEGER,
    countryId INTEGER,
    UNIQUE (locationId) ON CONFLICT REPLACE
);

CREATE TABLE MapBoundaries (
    GuideId INTEGER NOT NULL,
    UpperLeftLatitude REAL,
    UpperLeftLongitude REAL,
    BottomRightLatitude REAL,
    BottomRightLongitude REAL,
    MaxZoomLevel REAL,
    MapFileSize REAL,
    UNIQUE (GuideId) ON CONFLICT REPLACE
);

CREATE VIEW ViewGuideLocation AS
    SELECT l.locationId AS locationId, l.tripId AS tripId, l.guideId AS guideId,
           l.parentId AS parentId, l.categoryId AS categoryId, l.votes AS votes,
           l.added_to_trip_count AS added_to_trip_count, l.hasImage AS hasImage,
           l.latitude AS latitude, l.longitude AS longitude, l.elevation AS elevation,
           l.mediaSourceType AS mediaSourceType, l.mediaSourceAuthor AS mediaSourceAuthor,
           l.ltpLevel AS ltpLevel, l.categorySubId AS categorySubId,
           l.isPreviewRestrictable AS isPreviewRestrictable,
           ll.name AS name, ll.categorySubName AS categorySubName, ll.language AS language
    FROM Location l
    JOIN LocationLanguage ll ON ll.locationId = l.locationId AND ll.guideId = l.guideId
                            AND ll.tripId = l.tripId;

-- Street index, imported from a downloaded node index database

CREATE TABLE OsmData (
    osmDataId INTEGER NOT NULL,
    locationId INTEGER NOT NULL,
    typeId INTEGER,
    name TEXT,
    normalizedName TEXT,
    latitude REAL,
    longitude REAL,
    UNIQUE (osmDataId, locationId) ON CONFLICT REPLACE
);

CREATE TABLE OsmStreetNumber (
    osmDataId INTEGER NOT NULL,
    locationId INTEGER NOT NULL,
    number TEXT,
    latitude REAL,
    longitude REAL
);

CREATE TABLE OsmBoundary (
    boundaryId INTEGER NOT NULL,
    locationId INTEGER NOT NULL,
    name TEXT,
    adminLevel INTEGER,
    UNIQUE (boundaryId, locationId) ON CONFLICT REPLACE
);

CREATE TABLE OsmDataBoundaryMapping (
    osmDataId INTEGER NOT NULL,
    locationId INTEGER NOT NULL,
    boundaryId INTEGER NOT NULL
);

CREATE TABLE StringTransliterations (
    original TEXT,
    transliterated TEXT
);

-- Facilities, imported from a downloaded facility database

CREATE TABLE Facility (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    guideId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    facilityTypeId INTEGER,
    latitude REAL,
    longitude REAL,
    facilityName TEXT,
    facilityDescription TEXT
);

CREATE TABLE FacilityType (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    facilityTypeId INTEGER,
    language TEXT,
    facilityGroupId INTEGER,
    facilityTypeName TEXT,
    seqOrder INTEGER
);

CREATE TABLE FacilityGroup (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    facilityGroupId INTEGER,
    language TEXT,
    facilityGroupName TEXT,
    seqOrder INTEGER
);

-- Data of the app and its user

CREATE TABLE Guide (
    guideId INTEGER NOT NULL,
    linkedUserId INTEGER NOT NULL,
    locationType INTEGER NOT NULL,
    linkedUserEmail TEXT,
    isValue INTEGER,
    isDeleted INTEGER,
    key TEXT,
    created INTEGER,
    lastDownloadedPhotos INTEGER,
    lastDownloadedStreetIndex INTEGER,
    lastDownloadedFacilities INTEGER,
    mobileSaleId INTEGER,
    fallbackName TEXT,
    UNIQUE (guideId, linkedUserId) ON CONFLICT REPLACE
);

CREATE TABLE GuideLanguage (
    guideId INTEGER NOT NULL,
    language TEXT NOT NULL,
    name TEXT NOT NULL,
    productType INTEGER NOT NULL,
    lastDownloadedGuide INTEGER NOT NULL,
    UNIQUE (guideId, language) ON CONFLICT REPLACE
);

CREATE TABLE GuidePurchaseStates (
    guideId INTEGER NOT NULL,
    tripId INTEGER NOT NULL DEFAULT 0,
    language TEXT NOT NULL,
    state INTEGER,
    timestampGuide INTEGER,
    timestampPhotos INTEGER,
    timestampMap INTEGER,
    timestampNodeIndex INTEGER,
    UNIQUE (guideId, tripId, language) ON CONFLICT REPLACE
);

CREATE TABLE PlaceList (
    placeListId TEXT NOT NULL PRIMARY KEY,
    name TEXT NOT NULL,
    userId INTEGER,
    sequence INTEGER,
    guideId INTEGER,
    color TEXT,
    language TEXT,
    typeId INTEGER NOT NULL,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER,
    created INTEGER NOT NULL
);

CREATE TABLE PlaceListData (
    placeListId TEXT,
    value TEXT NOT NULL,
    placeListDataTypeId INTEGER,
    modified INTEGER,
    UNIQUE (placeListId, placeListDataTypeId) ON CONFLICT REPLACE
);

CREATE TABLE PlaceListItem (
    placeListItemId TEXT NOT NULL PRIMARY KEY,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    typeId INTEGER NOT NULL,
    modified INTEGER
);

CREATE TABLE PlaceListItemData (
    placeListItemDataId TEXT NOT NULL PRIMARY KEY,
    placeListItemId TEXT,
    value TEXT NOT NULL,
    placeListItemDataTypeId INTEGER,
    modified INTEGER
);

CREATE TABLE PlaceListToPlaceListItem (
    placeListToPlaceListItemId TEXT NOT NULL PRIMARY KEY,
    placeListId TEXT NOT NULL,
    placeListItemId TEXT NOT NULL,
    sequence INTEGER,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER,
    UNIQUE (placeListId, placeListItemId) ON CONFLICT REPLACE
);

-- Trip planner lists of older app versions, read once by TripPlannerToPlaceListMigrationHandler
CREATE TABLE poiList (
    poiListId INTEGER PRIMARY KEY AUTOINCREMENT,
    poiListName TEXT,
    userId INTEGER,
    sequence INTEGER,
    guideId INTEGER,
    language TEXT
);

CREATE TABLE poiListItem (
    poiListItemId INTEGER PRIMARY KEY AUTOINCREMENT,
    locationId INTEGER,
    poiListId INTEGER,
    sequence INTEGER
);

CREATE TABLE FollowedUsers (
    followedUserId INTEGER NOT NULL,
    userId INTEGER NOT NULL,
    UNIQUE (followedUserId, userId) ON CONFLICT REPLACE
);

CREATE TABLE ExchangeRates (
    currency_from TEXT NOT NULL,
    currency_to TEXT NOT NULL,
    exchange_rate REAL,
    UNIQUE (currency_from, currency_to) ON CONFLICT REPLACE
);

CREATE TABLE MapNodeItems (
    mapNodeItemId INTEGER PRIMARY KEY,
    guideId INTEGER,
    typeId INTEGER,
    name TEXT,
    boundaryName TEXT,
    latitude REAL,
    longitude REAL
);

CREATE TABLE LocationMapEntry (
    locationId INTEGER NOT NULL PRIMARY KEY,
    name TEXT,
    version TEXT,
    fileSize INTEGER,
    lastGenerated INTEGER,
    lastUpdated INTEGER,
    maxLongitude REAL,
    minLongitude REAL,
    maxLatitude REAL,
    minLatitude REAL
);

CREATE TABLE LocationMapGuideMapping (
    locationId INTEGER NOT NULL,
    guideId INTEGER NOT NULL,
    UNIQUE (locationId, guideId) ON CONFLICT REPLACE
);

CREATE TABLE TourProviders (
    tour_provider_id INTEGER NOT NULL PRIMARY KEY,
    name TEXT
);

CREATE TABLE Tours (
    tour_provider_id INTEGER,
    location_id INTEGER,
    language TEXT,
    external_id TEXT,
    position INTEGER,
    tags TEXT,
    title TEXT,
    description TEXT,
    duration TEXT,
    currency TEXT,
    price REAL,
    category TEXT,
    price_formatted TEXT,
    url TEXT,
    image_url TEXT,
    rating REAL,
    created INTEGER,
    UNIQUE (tour_provider_id, location_id, language, external_id) ON CONFLICT REPLACE
);
