/*
 * Part of the API server's stand-in (see ApiServer): one request as the handlers read it. The
 * language prefix is taken off the path; query and form parameters are decoded into one map
 * (form values win); a multipart body is split into its parts.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Call {

    private static final Pattern LANGUAGE = Pattern.compile("^/([a-z]{2})(/.*)$");

    final String method;
    /** The language prefix ("en", "de", ...), or null. */
    final String language;
    /** The path without the language prefix. */
    final String path;
    /** What follows the route's path, without the leading "/", or null. */
    String objectId;
    final Map<String, String> query = new LinkedHashMap<>();
    final Map<String, String> form = new LinkedHashMap<>();
    /** Multipart parts by name: their bytes. */
    final Map<String, byte[]> parts = new LinkedHashMap<>();
    final byte[] body;
    private final HttpExchange mExchange;

    Call(HttpExchange exchange) throws IOException {
        mExchange = exchange;
        method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        Matcher m = LANGUAGE.matcher(rawPath);
        if (m.matches()) {
            language = m.group(1);
            path = decode(m.group(2));
        } else {
            language = null;
            path = decode(rawPath);
        }
        parseForm(exchange.getRequestURI().getRawQuery(), query);
        body = readAll(exchange.getRequestBody());
        String type = header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(type);
        } else if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8), form);
        }
    }

    /** A form value, else a query value, else null. */
    String param(String name) {
        String value = form.get(name);
        if (value == null && parts.containsKey(name)) {
            value = new String(parts.get(name), StandardCharsets.UTF_8);
        }
        return value != null ? value : query.get(name);
    }

    String param(String name, String fallback) {
        String value = param(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The object id as a number, or -1. */
    int objectIdInt() {
        try {
            return Integer.parseInt(objectId.split("/")[0]);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    String header(String name) {
        return mExchange.getRequestHeaders().getFirst(name);
    }

    /** The value of a cookie the app sent, or null. */
    String cookie(String name) {
        for (String line : mExchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String pair : line.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                    return pair.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(formDecode(key), formDecode(value));
        }
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void parseMultipart(String type) {
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, marker, 0);
        while (pos >= 0) {
            int start = pos + marker.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, marker, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                int from = headersEnd + 4;
                int to = Math.max(from, next - 2);
                byte[] value = new byte[to - from];
                System.arraycopy(body, from, value, 0, value.length);
                parts.put(name.group(1), value);
                if (headers.contains("filename=") || value.length > 256) {
                    form.put(name.group(1), "<" + value.length + " bytes>");
                } else {
                    form.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
