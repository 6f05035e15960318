/*
 * Part of the API server's stand-in (see ApiServer): the guide download and the street index
 * download, from the guide data in this folder.
 *
 * The app writes each answer's body to a file as it comes (GuideDao.addGuide, addGuideNodeIndexDb,
 * addFacilitiesDb), opens it as an SQLite database and imports it table by table. So the answers
 * are the plain SQLite files (application/x-sqlite, no compression: the app only unwraps a
 * "Content-Encoding: gzip" answer and asks for none). A download that cannot be served gets an
 * HTTP error status, which the app reports as a failed download; the street index and the
 * facilities answer 404 when there is none and 304 when the app's copy (If-Modified-Since) is
 * current, which the app takes as "nothing to do".
 */
package server;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

final class GuideDownloadApi {

    private static final String SQLITE = "application/x-sqlite";
    /** The download modes of the app (services.download.Mode) that fetch a guide database. */
    private static final List<String> MODES = Arrays.asList("download", "update", "upgrade");

    private GuideDownloadApi() {
    }

    static void register(ApiServer server) {
        server.route("/api/guides/download", call -> download(server, call));
        server.route("/api/guides/node_index", call -> sideFile(server, call, server.guides.nodeIndexFile(call.objectIdInt()), "street index"));
        server.route("/api/guides/nearmenow", call -> sideFile(server, call, server.guides.facilitiesFile(call.objectIdInt()), "facilities"));
        server.route("/admin/publish_update", call -> publishUpdate(server, call));
    }

    /** /api/guides/download/{locationId}?mode=&iapp_id=&user=&max_guide_version_supported=[&trip_id=] */
    private static Reply download(ApiServer server, Call call) throws Exception {
        int id = call.objectIdInt();
        java.sql.Connection db = server.guides.guide(id);
        if (db == null) {
            return Reply.status(404, "no guide " + call.objectId);
        }
        String mode = call.param("mode", "download");
        if (!MODES.contains(mode)) {
            return Reply.status(400, "unknown mode " + mode);
        }
        if (call.intParam("trip_id", 0) != 0) {
            return Reply.status(404, "no trip " + call.param("trip_id") + " in guide " + id);
        }
        int version = ((Number) GuideData.query(db, "PRAGMA user_version").get(0).get("user_version")).intValue();
        int supported = call.intParam("max_guide_version_supported", version);
        if (version > supported) {
            return Reply.status(409, "guide " + id + " has format version " + version + ", the app reads up to " + supported);
        }
        byte[] body;
        synchronized (db) {
            // Nothing is written to the file while the lock is held (publishUpdate holds it too).
            body = Files.readAllBytes(server.guides.guideFile(id).toPath());
        }
        server.log("guide " + id + " sent (" + mode + ", user " + call.param("user", "anonymous")
                + ", major update " + server.guides.majorUpdateDate(id) + ")");
        return Reply.bytes(body, SQLITE).header("Last-Modified", Reply.httpDate(server.guides.modified(server.guides.guideFile(id))));
    }

    /** The street index or facilities database of a guide: 404 without one, 304 when unchanged. */
    private static Reply sideFile(ApiServer server, Call call, File file, String what) throws Exception {
        if (file == null || call.intParam("trip_id", 0) != 0) {
            return Reply.status(404, "no " + what + " for " + call.objectId);
        }
        long modified = server.guides.modified(file) / 1000 * 1000;
        Long since = Reply.httpDate(call.header("If-Modified-Since"));
        if (since != null && modified <= since) {
            return Reply.status(304, what + " not modified");
        }
        return Reply.bytes(Files.readAllBytes(file.toPath()), SQLITE).header("Last-Modified", Reply.httpDate(modified));
    }

    /** POST /admin/publish_update/{guideId}: for a person testing, publishes the guide's newer version. */
    private static Reply publishUpdate(ApiServer server, Call call) throws Exception {
        if (!"POST".equals(call.method)) {
            return Reply.status(405, "POST only");
        }
        int id = call.objectIdInt();
        File update = new File(server.guides.dataDir(), "guide_" + id + "_update.sql");
        if (server.guides.guide(id) == null || !update.isFile()) {
            return Reply.status(404, "no update for guide " + call.objectId);
        }
        long date = server.guides.publishUpdate(id);
        server.log("guide " + id + " update published: " + update.getName() + ", guide_major_update_date " + date);
        return Reply.text("guide " + id + " updated, guide_major_update_date=" + date + "\n", "text/plain; charset=utf-8");
    }
}
