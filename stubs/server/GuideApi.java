/*
 * Part of the API server's stand-in (see ApiServer): the guide and package lists, guide info, server config, near-me-now, push details, flight booking info, developer options, the about page and the blog feed.
 *
 * The lists come from the catalog (catalog.sql); what a guide's own data holds (its places, their
 * names, its location count and major update date) is read from the guide's database where the
 * server has one. Texts are answered in the request's language where the data has them, else in
 * English.
 */
package server;

import java.io.File;
import java.sql.Connection;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

final class GuideApi {

    /** ApiResponseCode.SERVER_ERROR and INVALID_PRODUCT_PARAMETERS. */
    private static final int SERVER_ERROR = 1;
    private static final int INVALID_PRODUCT_PARAMETERS = 1014;

    /** Place types the guide info offers as top places (LocationType: sights, museums, parks...). */
    private static final String TOP_PLACE_TYPES = "13, 14, 16, 17, 18, 19, 33, 35";

    private final ApiServer mServer;
    private final long mStarted = System.currentTimeMillis();
    private final AtomicInteger mRequests = new AtomicInteger();

    private GuideApi(ApiServer server) {
        mServer = server;
    }

    static void register(ApiServer server) {
        GuideApi api = new GuideApi(server);
        server.route("/api/config", api.counted(api::config));
        server.route("/api/guides/list", api.counted(api::guideList));
        server.route("/api/packages/list", api.counted(api::packageList));
        server.route("/api/guides/info", api.counted(api::guideInfo));
        server.route("/api/push_notifications/details", api.counted(api::pushDetails));
        server.route("/api/flights/booking_info", api.counted(api::flightBookingInfo));
        server.route("/api/developer", api.counted(api::developerAction));
        server.route("/api/developer/server_info", api.counted(api::serverInfo));
        server.route("/blog", api.counted(api::blog));
        server.route("/api/about", api.counted(api::about));
        server.route("/flights/widget", api.counted(api::flightWidget));
    }

    private ApiServer.Handler counted(ApiServer.Handler handler) {
        return call -> {
            mRequests.incrementAndGet();
            return handler.handle(call);
        };
    }

    // ---------------------------------------------------------------------------------------------
    // Server config

    /** The config element: its attributes from server_config rows, the blog URL, the flight blacklist. */
    private Reply config(Call call) throws Exception {
        Connection db = mServer.guides.catalog();
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (Map<String, Object> row : GuideData.query(db,
                "SELECT key, value FROM server_config WHERE language = '' OR language = ? ORDER BY language = '' DESC, key",
                language(call))) {
            attributes.put((String) row.get("key"), row.get("value"));
        }
        // Languages without their own CRM texts get the English ones.
        for (Map<String, Object> row : GuideData.query(db,
                "SELECT key, value FROM server_config WHERE language = 'en' ORDER BY key")) {
            attributes.putIfAbsent((String) row.get("key"), row.get("value"));
        }
        attributes.put("blog_url", baseUrl(call) + "/" + language(call) + "/blog/rss.xml");
        StringBuilder blacklist = new StringBuilder();
        for (Map<String, Object> row : GuideData.query(db,
                "SELECT id FROM guides WHERE listed = 1 AND id NOT IN (SELECT guide_id FROM flight_destinations) ORDER BY id")) {
            blacklist.append(blacklist.length() == 0 ? "" : ",").append(row.get("id"));
        }
        attributes.put("flight_booking_location_blacklist", blacklist.toString());

        List<Object> pairs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            pairs.add(entry.getKey());
            pairs.add(entry.getValue());
        }
        Xml xml = Xml.ok().empty("config", pairs.toArray()).open("ab_tests");
        for (Map<String, Object> row : GuideData.query(db, "SELECT name, variant FROM ab_tests ORDER BY name")) {
            xml.empty("test", "name", row.get("name"), "variant", row.get("variant"));
        }
        return xml.close().reply();
    }

    // ---------------------------------------------------------------------------------------------
    // Guide and package lists

    /** The listed guides, one list element each; a query (or q) parameter keeps those whose name or keywords hold it. */
    private Reply guideList(Call call) throws Exception {
        String query = call.param("query", call.param("q", "")).trim().toLowerCase(Locale.ROOT);
        Xml xml = Xml.ok();
        for (Map<String, Object> guide : guides(call, null)) {
            String haystack = (guide.get("name") + " " + guide.get("common_name") + " " + guide.get("keywords")).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !haystack.contains(query)) {
                continue;
            }
            int id = ((Number) guide.get("id")).intValue();
            int locations = locationCount(id, ((Number) guide.get("location_count")).intValue());
            xml.empty("list",
                    "id", id,
                    "name", guide.get("name"),
                    "common_name", guide.get("common_name"),
                    "type_id", guide.get("type_id"),
                    "typegroup_id", guide.get("typegroup_id"),
                    "type_name", guide.get("type_name"),
                    "parents_name", guide.get("parents_name"),
                    "product_type_id", guide.get("product_type_id"),
                    "iapp_id", guide.get("iapp_id"),
                    "inapp_id_miniapp", guide.get("inapp_id_miniapp"),
                    "market_product_code", guide.get("market_product_code"),
                    "price", formatPrice(call, (Number) guide.get("price"), (String) guide.get("currency")),
                    "discount", guide.get("discount"),
                    "votes", guide.get("votes"),
                    "added_to_trip_count", guide.get("added_to_trip_count"),
                    "latitude", guide.get("latitude"),
                    "longitude", guide.get("longitude"),
                    "guide_location_count", locations,
                    "guide_location_count_communicated", communicatedCount(id, locations),
                    "main_publisher_id", guide.get("main_publisher_id"),
                    "content_partner_product_id", guide.get("content_partner_product_id"),
                    "trip_id", guide.get("trip_id"),
                    "guide_major_update_date", majorUpdateDate(id, ((Number) guide.get("major_update_date")).longValue()),
                    "keywords", guide.get("keywords"));
        }
        return xml.reply();
    }

    /** The package deals of the asked types (type_ids), their prices in the asked currency where the server has its rate. */
    private Reply packageList(Call call) throws Exception {
        String typeIds = call.param("type_ids", "");
        List<String> types = typeIds.isEmpty() ? null : java.util.Arrays.asList(typeIds.replace(" ", "").split(","));
        String currency = call.param("currency", "EUR").toUpperCase(Locale.ROOT);
        Double rate = rate(currency);
        if (rate == null) {
            currency = "EUR";
            rate = 1.0;
        }
        Xml xml = Xml.ok();
        for (Map<String, Object> deal : GuideData.query(mServer.guides.catalog(),
                "SELECT p.*, COALESCE(t.common_name, e.common_name) AS common_name, COALESCE(t.product_title, e.product_title) AS product_title,"
                        + " COALESCE(t.product_subtitle, e.product_subtitle) AS product_subtitle,"
                        + " COALESCE(t.product_button_title, e.product_button_title) AS product_button_title,"
                        + " COALESCE(t.product_description, e.product_description) AS product_description, COALESCE(t.discount, e.discount) AS discount,"
                        + " (SELECT COUNT(*) FROM package_guides g JOIN guides l ON l.id = g.guide_id AND l.listed = 1 WHERE g.coupon_id = p.coupon_id) AS guide_count"
                        + " FROM packages p JOIN package_texts e ON e.coupon_id = p.coupon_id AND e.language = 'en'"
                        + " LEFT JOIN package_texts t ON t.coupon_id = p.coupon_id AND t.language = ?"
                        + " WHERE p.listed = 1 ORDER BY p.coupon_id", language(call))) {
            if (types != null && !types.contains(String.valueOf(deal.get("type_id")))) {
                continue;
            }
            double price = Math.round(((Number) deal.get("price")).doubleValue() * rate * 100) / 100.0;
            xml.empty("list",
                    "coupon_id", deal.get("coupon_id"),
                    "type_id", deal.get("type_id"),
                    "uses_per_client", deal.get("guide_count"),
                    "content_partner_product_id", deal.get("content_partner_product_id"),
                    "iapp_id", deal.get("iapp_id"),
                    "common_name", deal.get("common_name"),
                    "product_title", deal.get("product_title"),
                    "product_subtitle", deal.get("product_subtitle"),
                    "product_button_title", deal.get("product_button_title"),
                    // The app turns the two characters \n into line breaks.
                    "product_description", String.valueOf(deal.get("product_description")).replace("\n", "\\n"),
                    "discount", deal.get("discount"),
                    "price", String.format(Locale.ROOT, "%.2f", price),
                    "currency", currency,
                    "cover_media_id", deal.get("cover_media_id"),
                    "cover_media_author", deal.get("cover_media_author"));
        }
        return xml.reply();
    }

    // ---------------------------------------------------------------------------------------------
    // Guide info and near-me-now

    /** Cover, sun times and time zone of a listed guide, and its top places from the guide's data. */
    private Reply guideInfo(Call call) throws Exception {
        int id = call.objectIdInt();
        List<Map<String, Object>> found = guides(call, id);
        if (found.isEmpty()) {
            return Xml.error(INVALID_PRODUCT_PARAMETERS, "There is no guide " + call.objectId + ".");
        }
        Map<String, Object> guide = found.get(0);
        String zone = (String) guide.get("timezone_id");
        double latitude = ((Number) guide.get("latitude")).doubleValue();
        double longitude = ((Number) guide.get("longitude")).doubleValue();
        Xml xml = Xml.ok("cover_media_id", guide.get("cover_media_id"),
                "cover_media_author", guide.get("cover_media_author"),
                "sunrise", sunTime(latitude, longitude, zone, true),
                "sunset", sunTime(latitude, longitude, zone, false),
                "timezone_id", zone);
        Connection data = mServer.guides.guide(id);
        if (data != null) {
            for (Map<String, Object> place : GuideData.query(data,
                    "SELECT l.locationId AS id, COALESCE(t.name, e.name) AS name, COALESCE(t.categorySubName, e.categorySubName) AS type"
                            + " FROM Location l LEFT JOIN LocationLanguage t ON t.locationId = l.locationId AND t.guideId = l.guideId AND t.language = ?"
                            + " LEFT JOIN LocationLanguage e ON e.locationId = l.locationId AND e.guideId = l.guideId AND e.language = 'en'"
                            + " WHERE l.guideId = ? AND l.tripId = 0 AND l.locationId <> l.guideId AND l.categorySubId IN (" + TOP_PLACE_TYPES + ")"
                            + " AND COALESCE(t.name, e.name) IS NOT NULL"
                            + " GROUP BY l.locationId ORDER BY MAX(COALESCE(l.votes, 0)) DESC, l.locationId LIMIT 6",
                    language(call), id)) {
                xml.empty("location", "location_id", place.get("id"), "location_name", place.get("name"), "location_type", place.get("type"));
            }
        }
        return xml.reply();
    }

    // ---------------------------------------------------------------------------------------------
    // Push notifications, flights, developer options

    /** A push notification the server sent (developer options), by push_notification_id. */
    private Reply pushDetails(Call call) throws Exception {
        int id = call.intParam("push_notification_id", -1);
        List<Map<String, Object>> rows = GuideData.query(mServer.guides.catalog(), "SELECT * FROM push_notifications WHERE id = ?", id);
        if (rows.isEmpty()) {
            return Xml.error(SERVER_ERROR, "There is no push notification " + call.param("push_notification_id") + ".");
        }
        Map<String, Object> push = rows.get(0);
        return Xml.ok().empty("push_notification", "message", push.get("message"), "url", push.get("url"), "type_id", push.get("type_id")).reply();
    }

    /**
     * A flight offer to a guide's airport from the airport nearest to the user (or, without a
     * position, nearest to the destination), priced by distance in the asked currency. A guide
     * without a destination airport gets an answer without a provider (no offer).
     */
    private Reply flightBookingInfo(Call call) throws Exception {
        int id = call.intParam("location_id", -1);
        if (guides(call, id).isEmpty()) {
            return Xml.error(INVALID_PRODUCT_PARAMETERS, "There is no guide " + call.param("location_id") + ".");
        }
        Connection db = mServer.guides.catalog();
        List<Map<String, Object>> destinations = GuideData.query(db,
                "SELECT d.*, a.name, a.latitude, a.longitude FROM flight_destinations d JOIN airports a ON a.code = d.airport WHERE d.guide_id = ?", id);
        if (destinations.isEmpty()) {
            return Xml.ok().reply();
        }
        Map<String, Object> to = destinations.get(0);
        double toLat = ((Number) to.get("latitude")).doubleValue();
        double toLon = ((Number) to.get("longitude")).doubleValue();
        double fromLat = parseDouble(call.param("latitude"), toLat);
        double fromLon = parseDouble(call.param("longitude"), toLon);
        Map<String, Object> from = null;
        double best = Double.MAX_VALUE;
        for (Map<String, Object> airport : GuideData.query(db, "SELECT * FROM airports WHERE code <> ? ORDER BY code", to.get("airport"))) {
            double km = distanceKm(fromLat, fromLon, ((Number) airport.get("latitude")).doubleValue(), ((Number) airport.get("longitude")).doubleValue());
            if (km < best) {
                best = km;
                from = airport;
            }
        }
        if (from == null) {
            return Xml.ok().reply();
        }
        double km = distanceKm(((Number) from.get("latitude")).doubleValue(), ((Number) from.get("longitude")).doubleValue(), toLat, toLon);
        String currency = call.param("currency_id", "EUR").toUpperCase(Locale.ROOT);
        Double rate = rate(currency);
        if (rate == null) {
            currency = "EUR";
            rate = 1.0;
        }
        double price = Math.round((((Number) to.get("base_fare_eur")).doubleValue() + km * ((Number) to.get("fare_per_km_eur")).doubleValue()) * rate);
        String route = from.get("name") + " (" + from.get("code") + ") - " + to.get("name") + " (" + to.get("airport") + ")";
        String widget = baseUrl(call) + "/flights/widget?from=" + from.get("code") + "&to=" + to.get("airport") + "&currency=" + currency;
        return Xml.ok("provider", to.get("provider"), "route", route, "price", String.format(Locale.ROOT, "%.2f", price),
                "currency_id", currency, "widget_url", widget).reply();
    }

    /** The booking page a flight offer links to: the fare from one airport to another. */
    private Reply flightWidget(Call call) throws Exception {
        Connection db = mServer.guides.catalog();
        List<Map<String, Object>> from = GuideData.query(db, "SELECT * FROM airports WHERE code = ?", call.param("from", ""));
        List<Map<String, Object>> to = GuideData.query(db,
                "SELECT a.*, d.base_fare_eur, d.fare_per_km_eur FROM airports a JOIN flight_destinations d ON d.airport = a.code WHERE a.code = ? LIMIT 1",
                call.param("to", ""));
        if (from.isEmpty() || to.isEmpty()) {
            return Reply.status(404, "no such route");
        }
        String currency = call.param("currency", "EUR").toUpperCase(Locale.ROOT);
        Double rate = rate(currency);
        if (rate == null) {
            currency = "EUR";
            rate = 1.0;
        }
        double km = distanceKm(((Number) from.get(0).get("latitude")).doubleValue(), ((Number) from.get(0).get("longitude")).doubleValue(),
                ((Number) to.get(0).get("latitude")).doubleValue(), ((Number) to.get(0).get("longitude")).doubleValue());
        double price = Math.round((((Number) to.get(0).get("base_fare_eur")).doubleValue() + km * ((Number) to.get(0).get("fare_per_km_eur")).doubleValue()) * rate);
        String title = Xml.escape(from.get(0).get("name") + " - " + to.get(0).get("name"));
        return Reply.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + Math.round(km) + " km, from " + String.format(Locale.ROOT, "%.2f", price) + " " + currency
                + "</p></body></html>", "text/html; charset=utf-8");
    }

    /**
     * /api/developer/{action}/: send_push_notification (push_notification_template: a template
     * id; the notification is kept for the details request and its id printed),
     * set_last_visited_ssc_id (ssc_id, user_id of the signed-in user), unlink_mobile_sales
     * (signed-in user), reset_device (forgets this device's notifications).
     */
    private Reply developerAction(Call call) throws Exception {
        String action = call.objectId == null ? "" : call.objectId.replaceAll("/+$", "");
        Connection db = mServer.guides.catalog();
        String uaHash = call.param("ua_hash", "");
        switch (action) {
            case "send_push_notification": {
                String template = call.param("push_notification_template", "");
                List<Map<String, Object>> rows = GuideData.query(db, "SELECT * FROM push_templates WHERE id = ?", template);
                if (rows.isEmpty()) {
                    return Xml.error(INVALID_PRODUCT_PARAMETERS, "There is no push notification template \"" + template + "\".");
                }
                Map<String, Object> t = rows.get(0);
                String url = t.get("url") == null ? null : ((String) t.get("url")).replace("{base}", baseUrl(call));
                GuideData.update(db, "INSERT INTO push_notifications (ua_hash, user_id, type_id, message, url, created) VALUES (?, ?, ?, ?, ?, ?)",
                        uaHash, mServer.sessions.userId(call), t.get("type_id"), t.get("message"), url, System.currentTimeMillis() / 1000);
                Object id = GuideData.query(db, "SELECT MAX(id) AS id FROM push_notifications").get(0).get("id");
                mServer.log("push notification " + id + " (" + template + ") to device " + uaHash + ": " + t.get("message"));
                return Xml.ok("push_notification_id", id).reply();
            }
            case "set_last_visited_ssc_id": {
                Integer userId = mServer.sessions.userId(call);
                if (userId == null || userId != call.intParam("user_id", -1)) {
                    return Xml.sessionExpired();
                }
                int ssc = call.intParam("ssc_id", -1);
                if (ssc <= 0) {
                    return Xml.error(INVALID_PRODUCT_PARAMETERS, "No chapter given.");
                }
                GuideData.update(db, "INSERT OR REPLACE INTO last_visited_ssc (user_id, ssc_id, ua_hash) VALUES (?, ?, ?)", userId, ssc, uaHash);
                return Xml.ok().reply();
            }
            case "unlink_mobile_sales": {
                Integer userId = mServer.sessions.userId(call);
                if (userId == null) {
                    return Xml.sessionExpired();
                }
                mServer.log("developer options: unlink mobile sales of user " + userId);
                return Xml.ok().reply();
            }
            case "reset_device": {
                int count = GuideData.update(db, "DELETE FROM push_notifications WHERE ua_hash = ?", uaHash);
                GuideData.update(db, "DELETE FROM last_visited_ssc WHERE ua_hash = ?", uaHash);
                mServer.log("developer options: reset device " + uaHash + " (" + count + " push notifications forgotten)");
                return Xml.ok().reply();
            }
            default:
                return Reply.status(404, "no developer action " + action);
        }
    }

    /** The stand-in's name, start time, what it holds and the requests it answered; the push templates. */
    private Reply serverInfo(Call call) throws Exception {
        Connection db = mServer.guides.catalog();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Xml xml = Xml.ok("branch_name", "API server stand-in (stubs/server)", "startup_time", format.format(new Date(mStarted)));
        xml.text("commit", "Listening on " + baseUrl(call) + " for " + (System.currentTimeMillis() - mStarted) / 1000 + " s");
        xml.text("commit", mRequests.get() + " catalog requests answered (lists, info, config, developer options, blog)");
        xml.text("commit", count(db, "SELECT COUNT(*) AS n FROM guides WHERE listed = 1") + " guides and "
                + count(db, "SELECT COUNT(*) AS n FROM packages WHERE listed = 1") + " packages listed; guide data for " + mServer.guides.guideIds());
        xml.text("commit", count(db, "SELECT COUNT(*) AS n FROM push_notifications") + " push notifications sent");
        for (Map<String, Object> row : GuideData.query(db, "SELECT id FROM push_templates ORDER BY type_id")) {
            xml.empty("push_notification_template", "id", row.get("id"));
        }
        return xml.reply();
    }

    // ---------------------------------------------------------------------------------------------
    // Blog

    /** /blog/rss.xml: an RSS 2.0 feed of the blog posts, newest first; /blog/posts/{id}: one post. */
    private Reply blog(Call call) throws Exception {
        String what = call.objectId == null ? "" : call.objectId;
        String language = call.language != null ? language(call) : normalLanguage(call.param("lang"));
        String base = baseUrl(call);
        Connection db = mServer.guides.catalog();
        String sql = "SELECT p.id, p.published, p.guide_id, COALESCE(t.title, p.title) AS title, COALESCE(t.description, p.description) AS description"
                + " FROM blog_posts p LEFT JOIN blog_posts t ON t.id = p.id AND t.language = ? WHERE p.language = 'en'";
        if (what.equals("rss.xml")) {
            SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                    .append("<title>Garsavex blog</title><link>").append(Xml.escape(base + "/" + language + "/blog/rss.xml")).append("</link>")
                    .append("<description>Travel stories from Lindmark and around</description><language>").append(language).append("</language>");
            for (Map<String, Object> post : GuideData.query(db, sql + " ORDER BY p.published DESC LIMIT 10", language)) {
                String link = base + "/" + language + "/blog/posts/" + post.get("id");
                rss.append("<item><title>").append(Xml.escape((String) post.get("title"))).append("</title>")
                        .append("<link>").append(Xml.escape(link)).append("</link>")
                        .append("<guid>").append(Xml.escape(link)).append("</guid>")
                        .append("<description>").append(Xml.escape((String) post.get("description"))).append("</description>")
                        .append("<pubDate>").append(rfc822.format(new Date(((Number) post.get("published")).longValue() * 1000))).append("</pubDate>")
                        .append("</item>");
            }
            return Reply.text(rss.append("</channel></rss>").toString(), "application/rss+xml; charset=utf-8");
        }
        if (what.startsWith("posts/")) {
            List<Map<String, Object>> posts = GuideData.query(db, sql + " AND p.id = ?", language, what.substring(6));
            if (!posts.isEmpty()) {
                String title = Xml.escape((String) posts.get(0).get("title"));
                return Reply.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                        + "</h1><p>" + Xml.escape((String) posts.get(0).get("description")) + "</p></body></html>", "text/html; charset=utf-8");
            }
        }
        return Reply.status(404, "no blog page " + what);
    }

    /** /api/about: the about page (HTML, its style and title blocks stripped by the app) naming the listed guides. */
    private Reply about(Call call) throws Exception {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>About Garsavex</title>"
                + "<style>body { font-family: sans-serif; }</style></head><body><h1>About Garsavex</h1>"
                + "<p>Garsavex makes travel guides that work offline: places, maps, walks and trip planning.</p><ul>");
        for (Map<String, Object> guide : guides(call, null)) {
            int places = locationCount(((Number) guide.get("id")).intValue(), ((Number) guide.get("location_count")).intValue());
            String parents = (String) guide.get("parents_name");
            html.append("<li>").append(Xml.escape((String) guide.get("name"))).append(parents != null ? " (" + Xml.escape(parents) + ")" : "")
                    .append(": ").append(places).append(" places</li>");
        }
        return Reply.text(html.append("</ul></body></html>").toString(), "text/html; charset=utf-8");
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /** Listed guides (or the one with the given id) with their texts in the call's language, else English. */
    private List<Map<String, Object>> guides(Call call, Integer id) throws Exception {
        return GuideData.query(mServer.guides.catalog(),
                "SELECT g.*, COALESCE(t.name, e.name) AS name, COALESCE(t.common_name, e.common_name) AS common_name,"
                        + " COALESCE(t.type_name, e.type_name) AS type_name, COALESCE(t.parents_name, e.parents_name) AS parents_name,"
                        + " COALESCE(t.keywords, e.keywords) AS keywords, COALESCE(t.discount, e.discount) AS discount"
                        + " FROM guides g JOIN guide_texts e ON e.guide_id = g.id AND e.language = 'en'"
                        + " LEFT JOIN guide_texts t ON t.guide_id = g.id AND t.language = ?"
                        + " WHERE g.listed = 1 AND (? IS NULL OR g.id = ?) ORDER BY g.id",
                language(call), id, id);
    }

    /** The count of places in the guide's data, or the catalog's count without it. */
    private int locationCount(int guideId, int fallback) throws Exception {
        Connection data = mServer.guides.guide(guideId);
        if (data != null) {
            int n = ((Number) GuideData.query(data,
                    "SELECT COUNT(DISTINCT locationId) AS n FROM Location WHERE guideId = ? AND tripId = 0 AND locationId <> guideId", guideId)
                    .get(0).get("n")).intValue();
            if (n > 0) {
                return n;
            }
        }
        return fallback;
    }

    /** The guide data's guide_location_count_communicated, else the count rounded down to tens. */
    private String communicatedCount(int guideId, int count) throws Exception {
        String value = metaData(guideId, "guide_location_count_communicated");
        return value != null ? value : String.valueOf(count >= 10 ? count / 10 * 10 : count);
    }

    /**
     * The guide's major update date in seconds: the guide data's GuideMetaData
     * guide_major_update_date where it has one, else the catalog's.
     */
    private long majorUpdateDate(int guideId, long fallback) throws Exception {
        try {
            return Long.parseLong(metaData(guideId, "guide_major_update_date").trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private String metaData(int guideId, String key) throws Exception {
        Connection data = mServer.guides.guide(guideId);
        if (data == null) {
            return null;
        }
        List<Map<String, Object>> rows = GuideData.query(data,
                "SELECT value FROM GuideMetaData WHERE guideId = ? AND tripId = 0 AND key = ? ORDER BY language = 'en' DESC LIMIT 1", guideId, key);
        return rows.isEmpty() || rows.get(0).get("value") == null ? null : String.valueOf(rows.get(0).get("value"));
    }

    /** The rate from EUR to a currency from the config's exchange_rates_EUR, 1 for EUR, null if unknown. */
    private Double rate(String currency) throws Exception {
        if ("EUR".equals(currency)) {
            return 1.0;
        }
        for (Map<String, Object> row : GuideData.query(mServer.guides.catalog(), "SELECT value FROM server_config WHERE key = 'exchange_rates_EUR'")) {
            for (String pair : String.valueOf(row.get("value")).split(";")) {
                String[] parts = pair.split(":");
                if (parts.length == 2 && parts[0].trim().equals(currency)) {
                    return Double.parseDouble(parts[1].trim());
                }
            }
        }
        return null;
    }

    private static String formatPrice(Call call, Number price, String currency) {
        if (price == null || currency == null) {
            return null;
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale(language(call)));
        format.setCurrency(Currency.getInstance(currency));
        return format.format(price.doubleValue());
    }

    private static int count(Connection db, String sql) throws Exception {
        return ((Number) GuideData.query(db, sql).get(0).get("n")).intValue();
    }

    /** The call's language where the app has it, else English. */
    static String language(Call call) {
        return normalLanguage(call.language);
    }

    private static String normalLanguage(String language) {
        return language != null && language.matches("en|de|fr|it|es") ? language : "en";
    }

    /** http://host:port as the app reached this server (the Host header). */
    static String baseUrl(Call call) {
        String host = call.header("Host");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1" : host);
    }

    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Today's sunrise or sunset at a place, "HH:mm" in its time zone (the NOAA approximation). */
    static String sunTime(double latitude, double longitude, String zone, boolean rise) {
        TimeZone timeZone = TimeZone.getTimeZone(zone);
        Calendar day = Calendar.getInstance(timeZone);
        int dayOfYear = day.get(Calendar.DAY_OF_YEAR);
        double gamma = 2 * Math.PI / 365 * (dayOfYear - 1);
        double equationOfTime = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
                - 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
        double declination = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma) - 0.006758 * Math.cos(2 * gamma)
                + 0.000907 * Math.sin(2 * gamma) - 0.002697 * Math.cos(3 * gamma) + 0.00148 * Math.sin(3 * gamma);
        double lat = Math.toRadians(latitude);
        double cosHourAngle = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(declination)) - Math.tan(lat) * Math.tan(declination);
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHourAngle))));
        double utcMinutes = 720 - 4 * (longitude + (rise ? hourAngle : -hourAngle)) - equationOfTime;
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        utc.set(Calendar.MILLISECOND, 0);
        utc.add(Calendar.SECOND, (int) Math.round(utcMinutes * 60));
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT);
        format.setTimeZone(timeZone);
        return format.format(utc.getTime());
    }
}
