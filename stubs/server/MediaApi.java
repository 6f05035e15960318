/*
 * Part of the API server's stand-in (see ApiServer): images, map tiles and map packages.
 *
 * Images are PNGs of one colour per id (Png), at the size the format part of the path names
 * ("52x52", "400-300", "240"; none or ".tmp": 600x400): photo media of the guide by media id,
 * location images by a location id of a guide's data, guide covers by guide id, external images by
 * their URL. They carry Last-Modified (the server's start) and answer 304 to an If-Modified-Since
 * at or after it. Map tiles are 256x256 PNGs, a colour per z/x/y with a thin border, under /tiles.
 * The map packages are the vector map's rows of map_package (catalog_maps.sql); their files are
 * made from the row when first asked for: a blueprint naming a meta tar and the package's
 * components.
 */
package server;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaApi {

    /** The photo media ids of the guide (ImageRequest, package covers). */
    static final int FIRST_MEDIA_ID = 70351;
    static final int LAST_MEDIA_ID = 70399;

    static final int PROVIDER_VECTOR = 2;

    private static final int DEFAULT_WIDTH = 600;
    private static final int DEFAULT_HEIGHT = 400;
    private static final int MAX_SIDE = 2048;
    private static final int TILE_SIZE = 256;
    private static final int MAX_ZOOM = 20;

    /** An image path's id and format part: "70351", "70351/52x52", "70351.tmp". */
    private static final Pattern IMAGE_ID = Pattern.compile("(\\d{1,9})(?:/(.*)|(\\.tmp))?");
    private static final Pattern SIZE = Pattern.compile("(\\d{1,4})(?:[x-](\\d{1,4}))?");
    private static final Pattern TILE = Pattern.compile("(\\d{1,2})/(\\d{1,7})/(\\d{1,7})\\.png");
    /** A vector map component: location id, version, file name. */
    private static final Pattern COMPONENT = Pattern.compile("(\\d{1,9})/(\\d{1,9})/([A-Za-z0-9_.-]+)");
    private static final String[] COMPONENT_SUFFIXES = {".skm", ".ngi", ".ngi.dat", ".txg"};
    private static final String[] AUTHORS = {"Ana Kovač", "Marko Horvat", "Eva Novak", "Luka Zupan", "Nina Krajnc", "Tomaž Potočnik"};
    private static final String LICENSE = "CC BY-SA 4.0";

    private final ApiServer mServer;
    /** When the images last changed: the server's start, to the second (HTTP dates have no more). */
    private final long mModified = System.currentTimeMillis() / 1000 * 1000;
    /** Package files made so far, by location/provider/version/file. */
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    private MediaApi(ApiServer server) {
        mServer = server;
    }

    static void register(ApiServer server) {
        MediaApi api = new MediaApi(server);
        server.route("/api/images/media", api::media);
        server.route("/api/images/location", api::locationImage);
        server.route("/api/images/guide_cover", api::guideCover);
        server.route("/api/images/external", api::external);
        server.route("/api/images/info", api::imageInfo);
        server.route("/api/maps/tile_server", api::tileServer);
        server.route("/tiles", api::tile);
        server.route("/api/maps/available", api::availableMaps);
        server.route("/api/maps/blueprint", api::blueprint);
        server.route("/api/maps/component", api::component);
    }

    // ---- images

    private Reply media(Call call) throws IOException {
        Matcher m = IMAGE_ID.matcher(call.objectId == null ? "" : call.objectId);
        int[] size = m.matches() ? size(m) : null;
        if (size == null) {
            return Reply.status(404, "no image " + call.objectId);
        }
        long id = Long.parseLong(m.group(1));
        if (id < FIRST_MEDIA_ID || id > LAST_MEDIA_ID) {
            return Reply.status(404, "no media " + id);
        }
        return image(call, "media:" + id, size);
    }

    private Reply locationImage(Call call) throws Exception {
        Matcher m = IMAGE_ID.matcher(call.objectId == null ? "" : call.objectId);
        int[] size = m.matches() ? size(m) : null;
        if (size == null) {
            return Reply.status(404, "no image " + call.objectId);
        }
        int id = Integer.parseInt(m.group(1));
        Map<String, Object> location = location(id);
        if (location == null ? !isListedGuide(id) : !hasImage(location)) {
            return Reply.status(404, "no image of location " + id);
        }
        return image(call, "location:" + id, size);
    }

    private Reply guideCover(Call call) throws IOException {
        Matcher m = IMAGE_ID.matcher(call.objectId == null ? "" : call.objectId);
        int[] size = m.matches() ? size(m) : null;
        if (size == null) {
            return Reply.status(404, "no image " + call.objectId);
        }
        int id = Integer.parseInt(m.group(1));
        if (mServer.guides.guide(id) == null) {
            return Reply.status(404, "no guide " + id);
        }
        return image(call, "cover:" + id, size);
    }

    /** /api/images/external[/format]?url=...: the server fetches nothing; the colour is the URL's. */
    private Reply external(Call call) throws IOException {
        String format = call.objectId == null ? "" : call.objectId;
        int[] size = size(format.isEmpty() || format.equals(".tmp") ? null : format);
        String url = call.param("url");
        if (size == null || url == null || !isWebUrl(url)) {
            return Reply.status(404, "no external image " + url + " " + format);
        }
        return image(call, "external:" + url, size);
    }

    /** /api/images/info?location_id=N: who made the location's photo, under what licence, its size. */
    private Reply imageInfo(Call call) throws Exception {
        int id = call.intParam("location_id", -1);
        Map<String, Object> location = id < 0 ? null : location(id);
        if (location == null || !hasImage(location)) {
            return Xml.error(1, "no image of location " + call.param("location_id"));
        }
        String author = location.get("mediaSourceAuthor") instanceof String && !((String) location.get("mediaSourceAuthor")).trim().isEmpty()
                ? ((String) location.get("mediaSourceAuthor")).trim()
                : AUTHORS[Math.floorMod(Integer.hashCode(id * 31 + 7), AUTHORS.length)];
        String source = location.get("mediaSourceType") instanceof String ? (String) location.get("mediaSourceType") : "image";
        int bytes = Png.solid(DEFAULT_WIDTH, DEFAULT_HEIGHT, Png.colour("location:" + id), 0, 0).length;
        return Xml.ok()
                .empty("location_image", "location_id", id, "guide_id", location.get("guideId"), "author", author,
                        "copyright", "© " + year(mModified) + " " + author, "license", LICENSE, "source", source,
                        "width", DEFAULT_WIDTH, "height", DEFAULT_HEIGHT, "size", bytes,
                        "url", base(call) + "/api/images/location/" + id)
                .reply();
    }

    /** The PNG for a key at a size, or 304 when the app has it since the images last changed. */
    private Reply image(Call call, String key, int[] size) throws IOException {
        Long since = Reply.httpDate(call.header("If-Modified-Since"));
        if (since != null && since >= mModified) {
            return Reply.status(304, "");
        }
        byte[] png = Png.solid(size[0], size[1], Png.colour(key), 0, 0);
        return Reply.bytes(png, "image/png").header("Last-Modified", Reply.httpDate(mModified));
    }

    /** Width and height from the image path's format part, or null when it names no valid size. */
    private static int[] size(Matcher imageId) {
        return imageId.group(3) != null ? size((String) null) : size(imageId.group(2));
    }

    private static int[] size(String format) {
        if (format == null) {
            return new int[]{DEFAULT_WIDTH, DEFAULT_HEIGHT};
        }
        Matcher m = SIZE.matcher(format);
        if (!m.matches()) {
            return null;
        }
        int width = Integer.parseInt(m.group(1));
        int height = m.group(2) == null ? width : Integer.parseInt(m.group(2));
        return width < 1 || height < 1 || width > MAX_SIDE || height > MAX_SIDE ? null : new int[]{width, height};
    }

    /** A location of any guide the server has data for, or null. */
    private Map<String, Object> location(int id) throws SQLException {
        for (int guideId : mServer.guides.guideIds()) {
            List<Map<String, Object>> rows = GuideData.query(mServer.guides.guide(guideId),
                    "SELECT locationId, guideId, hasImage, mediaSourceAuthor, mediaSourceType FROM Location WHERE locationId = ? LIMIT 1", id);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
        }
        return null;
    }

    /** A listed guide's location has an image (its card's) even where the server has no data of the guide. */
    private boolean isListedGuide(int id) throws SQLException {
        return !GuideData.query(mServer.guides.catalog(), "SELECT id FROM guides WHERE id = ? AND listed = 1", id).isEmpty();
    }

    /** Only a location marked as having no image (hasImage 0) has none. */
    private static boolean hasImage(Map<String, Object> location) {
        Object has = location.get("hasImage");
        return !(has instanceof Number) || ((Number) has).intValue() != 0;
    }

    private static boolean isWebUrl(String url) {
        try {
            String protocol = new URL(url).getProtocol();
            return protocol.equals("http") || protocol.equals("https");
        } catch (IOException e) {
            return false;
        }
    }

    // ---- map tiles

    /** The tile server the online map uses: this server's /tiles/ (osmdroid adds z/x/y.png). */
    private Reply tileServer(Call call) {
        return Xml.ok().empty("tile_server", "url", base(call) + "/tiles/").reply();
    }

    /** /tiles/{z}/{x}/{y}.png */
    private Reply tile(Call call) throws IOException {
        Matcher m = TILE.matcher(call.objectId == null ? "" : call.objectId);
        if (!m.matches()) {
            return Reply.status(404, "no tile " + call.objectId);
        }
        int z = Integer.parseInt(m.group(1));
        long x = Long.parseLong(m.group(2));
        long y = Long.parseLong(m.group(3));
        if (z > MAX_ZOOM || x >= 1L << z || y >= 1L << z) {
            return Reply.status(404, "no tile " + call.objectId);
        }
        return Reply.bytes(tilePng(z, (int) x, (int) y), "image/png");
    }

    private static byte[] tilePng(int z, int x, int y) throws IOException {
        int rgb = Png.colour("tile:" + z + "/" + x + "/" + y);
        return Png.solid(TILE_SIZE, TILE_SIZE, rgb, Png.darker(rgb, 0.6f), 1);
    }

    // ---- map packages

    /** /api/maps/available/{guideId}[?map_provider_id=P&map_version=V]: the guide's maps, newest version up to V. */
    private Reply availableMaps(Call call) throws Exception {
        int guideId = call.objectIdInt();
        if (guideId < 0) {
            return Xml.error(1, "invalid guide id " + call.objectId);
        }
        int provider = call.intParam("map_provider_id", PROVIDER_VECTOR);
        int version = call.intParam("map_version", Integer.MAX_VALUE);
        List<Map<String, Object>> rows = GuideData.query(mServer.guides.catalog(),
                "SELECT * FROM map_package m WHERE guide_id = ? AND provider_id = ? AND version = (SELECT MAX(version) FROM map_package v"
                        + " WHERE v.location_id = m.location_id AND v.provider_id = m.provider_id AND v.version <= ?) ORDER BY location_id",
                guideId, provider, version);
        Xml xml = Xml.ok("guide_id", guideId);
        for (Map<String, Object> row : rows) {
            long bytes = packageSize(row);
            xml.empty("list", "location_id", row.get("location_id"), "name", row.get("name"),
                    "map_file_size", (bytes + 1023) / 1024, "map_last_generated", row.get("generated"),
                    "version", row.get("version"), "map_provider_id", row.get("provider_id"),
                    "lat_min", row.get("lat_min"), "lat_max", row.get("lat_max"),
                    "long_min", row.get("long_min"), "long_max", row.get("long_max"));
        }
        return xml.reply();
    }

    /** /api/maps/blueprint/{locationId}?map_provider_id=2&map_version=V: the vector map's meta and component URLs. */
    private Reply blueprint(Call call) throws Exception {
        int provider = call.intParam("map_provider_id", PROVIDER_VECTOR);
        Map<String, Object> row = provider == PROVIDER_VECTOR
                ? mapPackage(call.objectIdInt(), PROVIDER_VECTOR, call.intParam("map_version", Integer.MAX_VALUE)) : null;
        if (row == null) {
            return Xml.error(1, "no vector map for " + call.objectId + " (provider " + provider + ", version " + call.param("map_version") + ")");
        }
        String dir = base(call) + "/api/maps/component/" + row.get("location_id") + "/" + row.get("version") + "/";
        Xml xml = Xml.ok().empty("meta", "url", dir + metaName(row));
        for (String file : componentNames(row)) {
            xml.empty("map", "url", dir + file);
        }
        return xml.reply();
    }

    /** /api/maps/component/{locationId}/{version}/{file}: a file the blueprint names. */
    private Reply component(Call call) throws Exception {
        Matcher m = COMPONENT.matcher(call.objectId == null ? "" : call.objectId);
        if (!m.matches()) {
            return Reply.status(404, "no map component " + call.objectId);
        }
        int version = Integer.parseInt(m.group(2));
        Map<String, Object> row = mapPackage(Integer.parseInt(m.group(1)), PROVIDER_VECTOR, version);
        String file = m.group(3);
        if (row == null || ((Number) row.get("version")).intValue() != version
                || !(file.equals(metaName(row)) || Arrays.asList(componentNames(row)).contains(file))) {
            return Reply.status(404, "no map component " + call.objectId);
        }
        return Reply.bytes(file(row, file), file.endsWith(".tar") ? "application/x-tar" : "application/octet-stream");
    }

    /** The newest row of a map and provider up to a version, or null. */
    private Map<String, Object> mapPackage(int locationId, int provider, int maxVersion) throws SQLException {
        List<Map<String, Object>> rows = GuideData.query(mServer.guides.catalog(),
                "SELECT * FROM map_package WHERE location_id = ? AND provider_id = ? AND version <= ? ORDER BY version DESC LIMIT 1",
                locationId, provider, maxVersion);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String metaName(Map<String, Object> row) {
        return "meta-" + row.get("version") + ".tar";
    }

    private static String[] componentNames(Map<String, Object> row) {
        String[] names = new String[COMPONENT_SUFFIXES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = row.get("location_id") + COMPONENT_SUFFIXES[i];
        }
        return names;
    }

    /** What the app downloads for a map: the vector map's meta and components. */
    private long packageSize(Map<String, Object> row) throws IOException {
        long size = file(row, metaName(row)).length;
        for (String name : componentNames(row)) {
            size += file(row, name).length;
        }
        return size;
    }

    /** A package file, made from its row the first time it is asked for. */
    private byte[] file(Map<String, Object> row, String name) throws IOException {
        String key = row.get("location_id") + "/" + row.get("provider_id") + "/" + row.get("version") + "/" + name;
        try {
            return mFiles.computeIfAbsent(key, k -> {
                try {
                    if (name.equals(metaName(row))) {
                        return metaTar(row);
                    }
                    return componentData(row, name);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /** The vector map's meta archive (extracted by the app into Maps/v1/{version}/meta). */
    private static byte[] metaTar(Map<String, Object> row) throws IOException {
        long time = (long) num(row, "generated") * 1000L;
        String text = "version=" + row.get("version") + "\ngenerated=" + row.get("generated") + "\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarOutputStream tar = new TarOutputStream(bytes)) {
            tarFile(tar, "meta.txt", text.getBytes(StandardCharsets.UTF_8), time);
        }
        return bytes.toByteArray();
    }

    /** A vector map component; the map stand-in only records its package name, so it holds a description of the map. */
    private static byte[] componentData(Map<String, Object> row, String name) {
        return ("garsavex vector map stand-in component " + name + "\nlocation_id=" + row.get("location_id")
                + "\nname=" + row.get("name") + "\nversion=" + row.get("version") + "\ngenerated=" + row.get("generated")
                + "\nbounds=" + row.get("lat_min") + "," + row.get("long_min") + "," + row.get("lat_max") + "," + row.get("long_max") + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void tarFile(TarOutputStream tar, String name, byte[] data, long time) throws IOException {
        TarEntry entry = new TarEntry(name);
        entry.setSize(data.length);
        entry.setModTime(time);
        tar.putNextEntry(entry);
        tar.write(data);
        tar.closeEntry();
    }

    private static double num(Map<String, Object> row, String column) {
        return ((Number) row.get(column)).doubleValue();
    }

    // ---- helpers

    /** This server as the app reached it (the Host header), else its own address. */
    private String base(Call call) {
        String host = call.header("Host");
        return host != null && !host.isEmpty() ? "http://" + host : mServer.baseUrl();
    }

    private static int year(long time) {
        java.util.Calendar calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(time);
        return calendar.get(java.util.Calendar.YEAR);
    }
}
