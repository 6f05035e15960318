/*
 * Part of the API server's stand-in (see ApiServer): what users do on a place (details, likes, reviews, content feedback, photo upload) and trip sync.
 * Places are the Location rows of the guide's database; likes, reviews, feedback and photos are
 * kept in memory. Likes count per signed-in user, else per device (install_id); reviews and
 * photos need a signed-in user, as the app only sends them then.
 */
package server;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

final class PlaceApi {

    /** The guide of this single-guide app. */
    static final int GUIDE_ID = 7035;
    private static final int SERVER_ERROR = 1;

    private static final class Review {
        final int id;
        final int locationId;
        final int userId;
        final String text;
        final Date created;

        Review(int id, int locationId, int userId, String text) {
            this.id = id;
            this.locationId = locationId;
            this.userId = userId;
            this.text = text;
            created = new Date();
        }
    }

    private static final class Photo {
        final int id;
        final int locationId;
        final int userId;
        final byte[] bytes;
        final Date created;

        Photo(int id, int locationId, int userId, byte[] bytes) {
            this.id = id;
            this.locationId = locationId;
            this.userId = userId;
            this.bytes = bytes;
            created = new Date();
        }
    }

    private final ApiServer mServer;
    /** Location id -> "user:<id>" or "device:<install_id>" of those who like it. */
    private final Map<Integer, Set<String>> mLikes = new HashMap<>();
    private final List<Review> mReviews = new ArrayList<>();
    private final List<Photo> mPhotos = new ArrayList<>();
    private int mFeedbackCount;

    private PlaceApi(ApiServer server) {
        mServer = server;
    }

    static void register(ApiServer server) {
        PlaceApi api = new PlaceApi(server);
        Trips trips = new Trips(server);
        server.route("/api/locations/details", api::details);
        server.route("/api/locations/like", call -> api.like(call, true));
        server.route("/api/locations/unlike", call -> api.like(call, false));
        server.route("/api/locations/review", api::review);
        server.route("/api/feedback/content", api::feedback);
        server.route("/api/photos/upload", api::upload);
        server.route("/api/photos", api::photo);
        server.route("/api/tripcloud/sync_trips", trips::sync);
    }

    /** LocationDetailsRequest: tours from the guide data, likes, reviews and uploaded photos. */
    private Reply details(Call call) throws SQLException {
        int locationId = call.objectIdInt();
        Map<String, Object> place = place(locationId, GUIDE_ID);
        if (place == null) {
            return unknownPlace(locationId);
        }
        Connection guide = mServer.guides.guide(GUIDE_ID);
        String language = call.language != null ? call.language : "en";
        Xml xml = Xml.ok();
        xml.open("tours");
        for (Map<String, Object> tour : GuideData.query(guide, "SELECT * FROM Tours WHERE location_id = ? AND language = ? ORDER BY position",
                locationId, language)) {
            xml.empty("tour", "tour_provider_id", tour.get("tour_provider_id"), "external_id", tour.get("external_id"),
                    "position", tour.get("position"), "tags", tour.get("tags"), "title", tour.get("title"),
                    "description", tour.get("description"), "duration", tour.get("duration"), "currency", tour.get("currency"),
                    "price", tour.get("price"), "category", tour.get("category"), "price_formatted", tour.get("price_formatted"),
                    "url", tour.get("url"), "image_url", tour.get("image_url"), "rating", tour.get("rating"));
        }
        xml.close();
        String who = liker(call);
        synchronized (this) {
            Set<String> likes = mLikes.getOrDefault(locationId, new LinkedHashSet<>());
            long votes = place.get("votes") instanceof Number ? ((Number) place.get("votes")).longValue() : 0;
            xml.empty("likes", "location_id", locationId, "count", votes + likes.size(), "liked", who != null && likes.contains(who) ? 1 : 0);
            List<Object[]> reviews = new ArrayList<>();
            Set<Integer> authors = new LinkedHashSet<>();
            for (int i = mReviews.size() - 1; i >= 0; i--) {
                Review review = mReviews.get(i);
                if (review.locationId == locationId) {
                    authors.add(review.userId);
                    reviews.add(new Object[] {"id", review.id, "author_id", review.userId, "creation_time", time(review.created), "text", review.text});
                }
            }
            for (Map<String, Object> row : GuideData.query(guide, "SELECT reviewId, authorId, authorName, reviewText, creationTime FROM LocationReviews"
                    + " WHERE locationId = ? AND guideId = ? ORDER BY creationTime DESC", locationId, GUIDE_ID)) {
                // A user's review here replaces the one in the guide data (one review per user).
                if (!(row.get("authorId") instanceof Number) || !authors.contains(((Number) row.get("authorId")).intValue())) {
                    reviews.add(new Object[] {"id", row.get("reviewId"), "author_id", row.get("authorId"), "author_name", row.get("authorName"),
                        "creation_time", row.get("creationTime"), "text", row.get("reviewText")});
                }
            }
            xml.open("reviews", "count", reviews.size());
            for (Object[] review : reviews) {
                xml.empty("review", review);
            }
            xml.close();
            List<Photo> photos = new ArrayList<>();
            for (Photo photo : mPhotos) {
                if (photo.locationId == locationId) {
                    photos.add(photo);
                }
            }
            xml.open("photos", "count", photos.size());
            for (Photo photo : photos) {
                xml.empty("photo", "id", photo.id, "user_id", photo.userId, "size", photo.bytes.length,
                        "created", time(photo.created), "url", "/api/photos/" + photo.id);
            }
            xml.close();
        }
        return xml.reply();
    }

    /** LikeLocationRequest and NotLikeLocationRequest: per signed-in user, else per device. */
    private Reply like(Call call, boolean like) {
        int locationId = call.objectIdInt();
        Map<String, Object> place = place(locationId, GUIDE_ID);
        if (place == null) {
            return unknownPlace(locationId);
        }
        String who = liker(call);
        if (who == null) {
            return Xml.error(SERVER_ERROR, "Neither a signed-in user nor a device was given.");
        }
        int count;
        synchronized (this) {
            Set<String> likes = mLikes.computeIfAbsent(locationId, id -> new LinkedHashSet<>());
            if (like ? !likes.add(who) : !likes.remove(who)) {
                return Xml.error(SERVER_ERROR, like ? "You already like this place." : "You do not like this place.");
            }
            count = likes.size();
        }
        mServer.log((like ? "like" : "unlike") + ": place " + locationId + " (" + place.get("name") + ") by " + who + ", likes now " + count);
        return Xml.ok().empty("likes", "location_id", locationId, "count", count, "liked", like ? 1 : 0).reply();
    }

    /** AddReviewRequest: the review text is the "review" query parameter; one review per user and place. */
    private Reply review(Call call) throws SQLException {
        Integer userId = mServer.sessions.userId(call);
        if (userId == null) {
            return Xml.sessionExpired();
        }
        int locationId = call.objectIdInt();
        Map<String, Object> place = place(locationId, GUIDE_ID);
        if (place == null) {
            return unknownPlace(locationId);
        }
        String text = call.param("review", "").trim();
        if (text.isEmpty()) {
            return Xml.error(SERVER_ERROR, "Please write a review first.");
        }
        Review review;
        synchronized (this) {
            int id = 0;
            for (Map<String, Object> row : GuideData.query(mServer.guides.guide(GUIDE_ID), "SELECT MAX(reviewId) AS id FROM LocationReviews")) {
                id = row.get("id") instanceof Number ? ((Number) row.get("id")).intValue() : 0;
            }
            for (Review old : mReviews) {
                id = Math.max(id, old.id);
            }
            mReviews.removeIf(old -> old.locationId == locationId && old.userId == userId);
            review = new Review(id + 1, locationId, userId, text);
            mReviews.add(review);
        }
        mServer.log("review " + review.id + ": place " + locationId + " (" + place.get("name") + ") by user " + userId + ", "
                + text.length() + " characters");
        return Xml.ok().empty("comment", "id", review.id, "location_id", locationId, "author_id", userId,
                "creation_time", time(review.created)).reply();
    }

    /** ContentFeedbackRequest: a content_feedback XML body on a place; feedback that changes nothing is refused. */
    private Reply feedback(Call call) {
        Element root = parseXml(call.body);
        if (root == null || !"content_feedback".equals(root.getTagName())) {
            return Xml.error(SERVER_ERROR, "The feedback could not be read.");
        }
        int locationId = (int) number(root.getAttribute("location_id"));
        int guideId = (int) number(root.getAttribute("guide_id"));
        Map<String, Object> place = place(locationId, guideId);
        if (place == null) {
            return unknownPlace(locationId);
        }
        List<String> changes = new ArrayList<>();
        if (root.getElementsByTagName("title").getLength() > 0) {
            changes.add("title");
        }
        NodeList facts = root.getElementsByTagName("fact");
        for (int i = 0; i < facts.getLength(); i++) {
            changes.add("fact " + ((Element) facts.item(i)).getAttribute("type_id"));
        }
        if ("1".equals(root.getAttribute("closed"))) {
            changes.add("closed");
        }
        if ("1".equals(root.getAttribute("cover_photo_incorrect"))) {
            changes.add("cover photo incorrect");
        }
        if (!root.getAttribute("latitude").trim().isEmpty() || !root.getAttribute("longitude").trim().isEmpty()) {
            changes.add("coordinates " + root.getAttribute("latitude") + "," + root.getAttribute("longitude"));
        }
        if (!root.getAttribute("comment").trim().isEmpty()) {
            changes.add("comment");
        }
        if (changes.isEmpty()) {
            return Xml.error(SERVER_ERROR, "The feedback holds no change.");
        }
        int id;
        synchronized (this) {
            id = ++mFeedbackCount;
        }
        Integer userId = mServer.sessions.userId(call);
        mServer.log("content feedback " + id + ": place " + locationId + " (" + place.get("name") + "), guide " + guideId
                + ", user " + userId + ", email " + call.param("user_email") + ": " + String.join(", ", changes));
        return Xml.ok().empty("feedback", "id", id, "location_id", locationId).reply();
    }

    /** ImageUploadRequest: the JPEG in the multipart part FileData, for the place in "location". */
    private Reply upload(Call call) {
        Integer userId = mServer.sessions.userId(call);
        if (userId == null) {
            return Xml.sessionExpired();
        }
        int locationId = call.intParam("location", -1);
        Map<String, Object> place = place(locationId, GUIDE_ID);
        if (place == null) {
            return unknownPlace(locationId);
        }
        byte[] bytes = call.parts.get("FileData");
        if (bytes == null || bytes.length < 3 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8) {
            return Xml.error(SERVER_ERROR, "The photo is missing or not a JPEG.");
        }
        Photo photo;
        synchronized (this) {
            photo = new Photo(mPhotos.size() + 1, locationId, userId, bytes);
            mPhotos.add(photo);
        }
        mServer.log("photo upload " + photo.id + ": place " + locationId + " (" + place.get("name") + ") by user " + userId + ", "
                + bytes.length + " bytes");
        return Xml.ok().empty("photo", "id", photo.id, "location_id", locationId, "size", bytes.length).reply();
    }

    /** An uploaded photo's bytes, /api/photos/{id} as listed in the details. */
    private Reply photo(Call call) {
        int id = call.objectIdInt();
        synchronized (this) {
            if (id < 1 || id > mPhotos.size()) {
                return Reply.status(404, "no such photo");
            }
            return Reply.bytes(mPhotos.get(id - 1).bytes, "image/jpeg");
        }
    }

    /** The place's Location row (locationId, votes, name), or null when the guide data has no such place. */
    private Map<String, Object> place(int locationId, int guideId) {
        Connection guide = mServer.guides.guide(guideId);
        if (guide == null || locationId <= 0) {
            return null;
        }
        try {
            List<Map<String, Object>> rows = GuideData.query(guide, "SELECT l.locationId, l.votes,"
                    + " (SELECT name FROM LocationLanguage n WHERE n.locationId = l.locationId AND n.guideId = l.guideId LIMIT 1) AS name"
                    + " FROM Location l WHERE l.locationId = ? AND l.guideId = ? LIMIT 1", locationId, guideId);
            return rows.isEmpty() ? null : rows.get(0);
        } catch (SQLException e) {
            mServer.log("place " + locationId + ": " + e);
            return null;
        }
    }

    private static Reply unknownPlace(int locationId) {
        return Xml.error(SERVER_ERROR, "There is no place " + locationId + ".");
    }

    /** Who likes: the signed-in user, else the device. */
    private String liker(Call call) {
        Integer userId = mServer.sessions.userId(call);
        if (userId != null) {
            return "user:" + userId;
        }
        String device = call.param("install_id", "");
        return device.isEmpty() ? null : "device:" + device;
    }

    private static String time(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The root element of an XML body (no DTDs, no external entities), or null. */
    static Element parseXml(byte[] body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }
}
