-- The map packages the server offers (MediaApi: /api/maps/available, /api/maps/blueprint and the
-- components it names). One row per map, map provider and version; the package files are made
-- from the row when first asked for (no stored binary).
--   location_id  the map's id: the location it covers (a guide's own map has the guide's id)
--   guide_id     the guide whose map list shows it
--   provider_id  2 the vector map (blueprint + components); the app asks for no other provider's maps
--   version      map data version (the vector-map requests ask for map_version <= theirs)
--   lat_*/long_* bounds in degrees
--   generated    when the map was made, unix seconds (map_last_generated)
CREATE TABLE map_package (
    location_id INTEGER NOT NULL,
    guide_id INTEGER NOT NULL,
    provider_id INTEGER NOT NULL,
    version INTEGER NOT NULL,
    name TEXT NOT NULL,
    lat_min REAL NOT NULL,
    lat_max REAL NOT NULL,
    long_min REAL NOT NULL,
    long_max REAL NOT NULL,
    generated INTEGER NOT NULL,
    PRIMARY KEY (location_id, provider_id, version)
);

-- Lindmark (guide 7035), centre 46.0510 N, 14.5060 E
INSERT INTO map_package VALUES (7035, 7035, 2, 1, 'Lindmark', 46.0330, 46.0690, 14.4760, 14.5360, 1717200000);
INSERT INTO map_package VALUES (703501, 7035, 2, 1, 'Lindmark Castle Hill', 46.0470, 46.0510, 14.5060, 14.5110, 1717200000);
