/*
 * Part of the API server's stand-in (see ApiServer): its data, built at the server's start from the
 * SQL text in this folder. catalog.sql and catalog_*.sql give the server's own lists (guides,
 * packages, maps, ...);
 * each guide_<id>.sql, run over the app's guide schema (src/main/sql/initial_guidedata.sql), gives
 * the SQLite file that the guide download sends.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class GuideData {

    private final File mDataDir;
    private final File mWorkDir;
    private final Connection mCatalog;
    private final Map<Integer, Connection> mGuides = new TreeMap<>();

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
                mGuides.put(id, build(guideFile(id), schema + "\n" + read(file)));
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
        if (!sql.trim().isEmpty()) {
            try (Statement statement = db.createStatement()) {
                statement.executeUpdate(sql);
            }
        }
        return db;
    }

    static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
