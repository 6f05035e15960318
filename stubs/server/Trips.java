/*
 * Part of the API server's stand-in (see ApiServer): the trips of each user for the trip sync
 * (SyncTripsRequest). The device sends the rows it changed (lists, list data, items, item data,
 * list-to-item mappings; deleted ones stay as rows with is_deleted="1") and the time of its last
 * sync; the answer carries the stored version of every row the device sent, every row stored
 * since that time (from the user's other devices) and the new sync time.
 */
package server;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Trips {

    private static final int TRIP_SYNC_FAILED = 1018;
    private static final Set<String> LANGUAGES = new HashSet<>(java.util.Arrays.asList("en", "de", "fr", "it", "es"));

    /** One kind of row: its list and row element names, key, attributes, and which are ids and numbers. */
    private static final class Kind {
        final String list;
        final String element;
        final String[] key;
        final String[] attributes;
        final Set<String> ids;
        final Set<String> numbers;

        Kind(String list, String element, String key, String attributes, String ids, String numbers) {
            this.list = list;
            this.element = element;
            this.key = key.split(" ");
            this.attributes = attributes.split(" ");
            this.ids = new HashSet<>(java.util.Arrays.asList(ids.split(" ")));
            this.numbers = new HashSet<>(java.util.Arrays.asList(numbers.split(" ")));
        }
    }

    /** In the order the app saves them. */
    private static final Kind[] KINDS = {
        new Kind("pls", "pl", "pl_id", "pl_id name color created guide_id is_deleted language sequence type_id user_id",
                "pl_id", "created guide_id is_deleted sequence type_id user_id"),
        new Kind("pl_datas", "pl_data", "pl_id type_id", "pl_id type_id value", "pl_id", "type_id"),
        new Kind("plis", "pli", "pli_id", "pli_id is_deleted type_id", "pli_id", "is_deleted type_id"),
        new Kind("pli_datas", "pli_data", "pli_data_id", "pli_data_id pli_id type_id value", "pli_data_id pli_id", "type_id"),
        new Kind("pl_to_plis", "pl_to_pli", "pl_to_pli_id", "pl_to_pli_id pl_id pli_id is_deleted sequence",
                "pl_to_pli_id pl_id pli_id", "is_deleted sequence"),
    };

    /** A stored row: its attributes, its modified time (server clock) and when the server stored it. */
    private static final class Row {
        final Map<String, String> attributes;
        final long modified;
        final long stored;

        Row(Map<String, String> attributes, long modified, long stored) {
            this.attributes = attributes;
            this.modified = modified;
            this.stored = stored;
        }
    }

    private final ApiServer mServer;
    /** User id -> row element name -> key -> row. */
    private final Map<Integer, Map<String, Map<String, Row>>> mUsers = new HashMap<>();

    Trips(ApiServer server) {
        mServer = server;
    }

    Reply sync(Call call) {
        Integer userId = mServer.sessions.userId(call);
        if (userId == null) {
            return Xml.sessionExpired();
        }
        Element root = PlaceApi.parseXml(call.body);
        if (root == null || !"sync".equals(root.getTagName())) {
            return Xml.error(TRIP_SYNC_FAILED, "The trips could not be read.");
        }
        long now = System.currentTimeMillis() / 1000;
        long lastSynced = number(root.getAttribute("last_synced"), 0);
        long deviceTime = number(root.getAttribute("current_time"), 0);
        // The device's times are moved onto the server's clock.
        long skew = deviceTime > 0 ? now - deviceTime : 0;

        // Read and check everything before anything is stored.
        Map<Kind, Map<String, Row>> incoming = new LinkedHashMap<>();
        for (Kind kind : KINDS) {
            Map<String, Row> rows = new LinkedHashMap<>();
            NodeList elements = root.getElementsByTagName(kind.element);
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                Map<String, String> attributes = read(kind, element);
                if (attributes == null) {
                    return Xml.error(TRIP_SYNC_FAILED, "A " + kind.element + " row is incomplete or malformed.");
                }
                if (kind.element.equals("pl") && Long.parseLong(attributes.get("user_id")) != userId) {
                    return Xml.error(TRIP_SYNC_FAILED, "A trip of another user was sent.");
                }
                long modified = number(element.getAttribute("modified"), deviceTime > 0 ? deviceTime : now) + skew;
                rows.put(key(kind, attributes), new Row(attributes, modified, now));
            }
            incoming.put(kind, rows);
        }

        StringBuilder received = new StringBuilder();
        StringBuilder sent = new StringBuilder();
        Xml xml = Xml.ok("last_synced", now);
        synchronized (mUsers) {
            Map<String, Map<String, Row>> tables = mUsers.computeIfAbsent(userId, id -> new HashMap<>());
            for (Kind kind : KINDS) {
                Map<String, Row> table = tables.computeIfAbsent(kind.element, name -> new LinkedHashMap<>());
                Map<String, Row> rows = incoming.get(kind);
                for (Map.Entry<String, Row> entry : rows.entrySet()) {
                    Row known = table.get(entry.getKey());
                    // The later change wins; the device's row on a tie.
                    if (known == null || entry.getValue().modified >= known.modified) {
                        if (kind.element.equals("pl_to_pli")) {
                            dropOtherMappings(table, entry.getKey(), entry.getValue());
                        }
                        table.put(entry.getKey(), entry.getValue());
                    }
                }
                int count = 0;
                for (Map.Entry<String, Row> entry : table.entrySet()) {
                    if (lastSynced <= 0 || entry.getValue().stored >= lastSynced || rows.containsKey(entry.getKey())) {
                        if (count++ == 0) {
                            xml.open(kind.list);
                        }
                        xml.empty(kind.element, pairs(kind, entry.getValue().attributes));
                    }
                }
                if (count > 0) {
                    xml.close();
                }
                received.append(' ').append(kind.element).append(' ').append(rows.size());
                sent.append(' ').append(kind.element).append(' ').append(count);
            }
        }
        mServer.log("trip sync: user " + userId + ", last synced " + lastSynced + "; received" + received + "; sent" + sent);
        return xml.reply();
    }

    /** The app keeps one mapping per list and item: a new mapping id for the pair replaces the old one. */
    private static void dropOtherMappings(Map<String, Row> table, String key, Row row) {
        for (Iterator<Map.Entry<String, Row>> it = table.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Row> other = it.next();
            if (!other.getKey().equals(key)
                    && other.getValue().attributes.get("pl_id").equals(row.attributes.get("pl_id"))
                    && other.getValue().attributes.get("pli_id").equals(row.attributes.get("pli_id"))) {
                it.remove();
            }
        }
    }

    /** The row's attributes, checked and normalised, or null when one is missing or malformed. */
    private static Map<String, String> read(Kind kind, Element element) {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (String name : kind.attributes) {
            if (!element.hasAttribute(name)) {
                return null;
            }
            String value = element.getAttribute(name).trim();
            try {
                if (kind.ids.contains(name)) {
                    value = UUID.fromString(value).toString();
                } else if (kind.numbers.contains(name)) {
                    value = String.valueOf(Long.parseLong(value));
                }
            } catch (RuntimeException e) {
                return null;
            }
            attributes.put(name, value);
        }
        if (attributes.containsKey("is_deleted")) {
            attributes.put("is_deleted", "1".equals(attributes.get("is_deleted")) ? "1" : "0");
        }
        if (kind.element.equals("pl")) {
            // The app parses "#aarrggbb" (Color.parseColor); it sends the hex of the int without
            // leading zeros.
            String color = attributes.get("color");
            if (!color.matches("#[0-9a-fA-F]{1,8}") || !LANGUAGES.contains(attributes.get("language"))
                    || attributes.get("name").isEmpty()) {
                return null;
            }
            attributes.put("color", String.format("#%08x", Long.parseLong(color.substring(1), 16)));
        }
        return attributes;
    }

    private static String key(Kind kind, Map<String, String> attributes) {
        StringBuilder key = new StringBuilder();
        for (String name : kind.key) {
            key.append(key.length() == 0 ? "" : "/").append(attributes.get(name));
        }
        return key.toString();
    }

    private static Object[] pairs(Kind kind, Map<String, String> attributes) {
        Object[] pairs = new Object[kind.attributes.length * 2];
        for (int i = 0; i < kind.attributes.length; i++) {
            pairs[2 * i] = kind.attributes[i];
            pairs[2 * i + 1] = attributes.get(kind.attributes[i]);
        }
        return pairs;
    }

    private static long number(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
