/*
 * Part of the API server's stand-in (see ApiServer): its data, built at the server's start from the
 * SQL text in this folder. catalog.sql and catalog_*.sql give the server's own lists (guides,
 * packages, maps, ...);
 * each guide_<id>.sql, run over the app's guide schema (src/main/sql/initial_guidedata.sql), gives
 * the SQLite file that the guide download sends; node_index_<id>.sql and facilities_<id>.sql, over
 * the same schema, give the street index and near-me-now files. guide_<id>_update.sql is a newer
 * version of a guide, applied by publishUpdate while the server runs. The SQL may call
 * b64deflate(text): the text deflated and base64 encoded, as the app stores chapter texts.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

import org.sqlite.Function;

final class GuideData {

    private final File mDataDir;
    private final File mWorkDir;
    private final Connection mCatalog;
    private final Map<Integer, Connection> mGuides = new TreeMap<>();
    /** Per guide: its major update date in seconds, and when its files last changed (ms). */
    private final Map<Integer, Long> mMajorUpdates = new TreeMap<>();
    private final Map<String, Long> mModified = new TreeMap<>();

    GuideData(File dataDir, File workDir) throws Exception {
        mDataDir = dataDir;
        mWorkDir = workDir;
        workDir.mkdirs();
        StringBuilder catalog = new StringBuilder(read(new File(dataDir, "catalog.sql")));
        File[] parts = dataDir.listFiles((dir, name) -> name.matches("catalog_\\w+\\.sql"));
        if (parts != null) {
            java.util.Arrays.sort(parts);
            for (File part : parts) {
                catalog.append('\n').append(read(part));
            }
        }
        mCatalog = build(new File(workDir, "catalog.sqlite"), catalog.toString());
        File[] files = dataDir.listFiles((dir, name) -> name.matches("guide_\\d+\\.sql"));
        if (files != null) {
            String schema = read(new File(System.getProperty("server.schema", "src/main/sql/initial_guidedata.sql")));
            for (File file : files) {
                int id = Integer.parseInt(file.getName().replaceAll("\\D", ""));
                Connection guide = build(guideFile(id), schema + "\n" + read(file));
                mGuides.put(id, guide);
                mModified.put(guideFile(id).getName(), System.currentTimeMillis());
                List<Map<String, Object>> date = query(guide,
                        "SELECT value FROM GuideMetaData WHERE guideId = ? AND key = 'guide_major_update_date' LIMIT 1", id);
                mMajorUpdates.put(id, date.isEmpty() ? 0L : Long.parseLong(String.valueOf(date.get(0).get("value")).trim()));
            }
            File[] extras = dataDir.listFiles((dir, name) -> name.matches("(node_index|facilities)_\\d+\\.sql"));
            if (extras != null) {
                for (File file : extras) {
                    File out = new File(workDir, file.getName().replace(".sql", ".sqlite"));
                    build(out, schema + "\n" + read(file)).close();
                    mModified.put(out.getName(), System.currentTimeMillis());
                }
            }
        }
    }

    /** The server's own lists. */
    Connection catalog() {
        return mCatalog;
    }

    /** A guide's database, or null for a guide the server has no data for. */
    Connection guide(int id) {
        return mGuides.get(id);
    }

    java.util.Set<Integer> guideIds() {
        return mGuides.keySet();
    }

    /** The SQLite file of a guide, as the download sends it. */
    File guideFile(int id) {
        return new File(mWorkDir, "guide_" + id + ".sqlite");
    }

    /** The street index database of a guide (OsmData ...), or null when there is none. */
    File nodeIndexFile(int id) {
        File file = new File(mWorkDir, "node_index_" + id + ".sqlite");
        return file.isFile() ? file : null;
    }

    /** The near-me-now database of a guide (Facility ...), or null when there is none. */
    File facilitiesFile(int id) {
        File file = new File(mWorkDir, "facilities_" + id + ".sqlite");
        return file.isFile() ? file : null;
    }

    /** When a file of guideFile, nodeIndexFile or facilitiesFile last changed, in ms (0 unknown). */
    long modified(File file) {
        synchronized (mModified) {
            Long time = mModified.get(file.getName());
            return time == null ? 0 : time;
        }
    }

    /**
     * The guide's last major update, in seconds since 1970, as the guide list announces it
     * (guide_major_update_date): at the start the date of the guide's metadata, after
     * publishUpdate the time it ran. 0 for a guide the server has no data for.
     */
    long majorUpdateDate(int guideId) {
        synchronized (mMajorUpdates) {
            Long date = mMajorUpdates.get(guideId);
            return date == null ? 0 : date;
        }
    }

    /**
     * Publishes the newer version of a guide: runs stubs/server/guide_<id>_update.sql on the guide
     * database in one transaction, raises its guide_content_version and sets its major update date
     * to now (also in its metadata). Downloads after this send the new file. Returns the new major
     * update date in seconds.
     */
    long publishUpdate(int guideId) throws IOException, SQLException {
        Connection db = guide(guideId);
        File file = new File(mDataDir, "guide_" + guideId + "_update.sql");
        if (db == null || !file.isFile()) {
            throw new IllegalArgumentException("no guide data or no update for guide " + guideId);
        }
        String sql = read(file);
        long now = System.currentTimeMillis() / 1000;
        synchronized (db) {
            boolean autoCommit = db.getAutoCommit();
            db.setAutoCommit(false);
            try (Statement statement = db.createStatement()) {
                statement.executeUpdate(sql);
                update(db, "UPDATE GuideMetaData SET value = CAST(CAST(value AS INTEGER) + 1 AS TEXT)"
                        + " WHERE guideId = ? AND key = 'guide_content_version'", guideId);
                update(db, "INSERT OR REPLACE INTO GuideMetaData (guideId, tripId, language, key, value)"
                        + " SELECT DISTINCT guideId, tripId, language, 'guide_major_update_date', ? FROM GuideMetaData WHERE guideId = ?",
                        String.valueOf(now), guideId);
                db.commit();
            } catch (SQLException | RuntimeException e) {
                db.rollback();
                throw e;
            } finally {
                db.setAutoCommit(autoCommit);
            }
        }
        synchronized (mMajorUpdates) {
            mMajorUpdates.put(guideId, now);
        }
        synchronized (mModified) {
            mModified.put(guideFile(guideId).getName(), System.currentTimeMillis());
        }
        return now;
    }

    File workDir() {
        return mWorkDir;
    }

    File dataDir() {
        return mDataDir;
    }

    /** Rows of a query with parameters, each a column name to value map. */
    static List<Map<String, Object>> query(Connection db, String sql, Object... args) throws SQLException {
        synchronized (db) {
            try (PreparedStatement statement = db.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    statement.setObject(i + 1, args[i]);
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                try (ResultSet result = statement.executeQuery()) {
                    ResultSetMetaData meta = result.getMetaData();
                    while (result.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= meta.getColumnCount(); c++) {
                            row.put(meta.getColumnLabel(c), result.getObject(c));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            }
        }
    }

    /** Runs a statement with parameters; the count of rows it changed. */
    static int update(Connection db, String sql, Object... args) throws SQLException {
        synchronized (db) {
            try (PreparedStatement statement = db.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    statement.setObject(i + 1, args[i]);
                }
                return statement.executeUpdate();
            }
        }
    }

    void close() {
        try {
            mCatalog.close();
            for (Connection c : mGuides.values()) {
                c.close();
            }
        } catch (SQLException e) {
            // closing only
        }
    }

    private static Connection build(File file, String sql) throws SQLException {
        file.delete();
        Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
        Function.create(db, "b64deflate", new Function() {
            @Override
            protected void xFunc() throws SQLException {
                String text = value_text(0);
                result(text == null ? null : b64deflate(text));
            }
        });
        if (!sql.trim().isEmpty()) {
            try (Statement statement = db.createStatement()) {
                statement.executeUpdate(sql);
            }
        }
        return db;
    }

    /** The text as UTF-8, deflated (zlib) and base64 encoded: how the app stores chapter texts. */
    static String b64deflate(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
