/*
 * Part of the API server's stand-in (see ApiServer): one answer, with its status, type, headers
 * and body.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Reply {

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();
    private final String mSummary;

    private Reply(int status, String contentType, byte[] body, String summary) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
        mSummary = summary;
    }

    static Reply xml(String xml, String summary) {
        return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), summary);
    }

    static Reply bytes(byte[] body, String contentType) {
        return new Reply(200, contentType, body, body.length + " bytes " + contentType);
    }

    static Reply text(String text, String contentType) {
        return new Reply(200, contentType, text.getBytes(StandardCharsets.UTF_8), contentType);
    }

    static Reply status(int status, String why) {
        return new Reply(status, "text/plain; charset=utf-8", why.getBytes(StandardCharsets.UTF_8), why);
    }

    /** Adds a response header (Set-Cookie, Last-Modified, ...). */
    Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    String summary() {
        return mSummary;
    }

    /** A time as an HTTP date (Last-Modified). */
    static String httpDate(long millis) {
        return httpDateFormat().format(new Date(millis));
    }

    /** An HTTP date (If-Modified-Since, any zone name the app's format writes), or null. */
    static Long httpDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return httpDateFormat().parse(text.trim()).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
