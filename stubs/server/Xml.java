/*
 * Part of the API server's stand-in (see ApiServer): writes the API's XML answers, a <response>
 * element with status, err_code and message attributes around the handler's elements.
 */
package server;

public final class Xml {

    private final StringBuilder mText = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    private final java.util.ArrayDeque<String> mOpen = new java.util.ArrayDeque<>();
    private int mCode;
    private String mMessage;

    private Xml(int code, String message, Object... attributes) {
        mCode = code;
        mMessage = message;
        Object[] all = new Object[attributes.length + 6];
        all[0] = "status";
        all[1] = code == 0 ? "OK" : "ERROR";
        all[2] = "err_code";
        all[3] = code;
        all[4] = "message";
        all[5] = message;
        System.arraycopy(attributes, 0, all, 6, attributes.length);
        open("response", all);
    }

    /** An answer with status OK and err_code 0; attributes go on the response element. */
    static Xml ok(Object... attributes) {
        return new Xml(0, "OK", attributes);
    }

    /** An error answer with an ApiResponseCode value, its message also the user message. */
    static Reply error(int code, String message) {
        return new Xml(code, message, "user_message", message, "err_string", message).reply();
    }

    /** An error answer for an ended or missing session (err_code SESSION_EXPIRED, expired="1"). */
    static Reply sessionExpired() {
        return new Xml(1001, "no session", "user_message", "Please sign in again.", "err_string", "no session", "expired", 1).reply();
    }

    /** Opens an element with attributes given as name, value pairs (null values are left out). */
    Xml open(String name, Object... attributes) {
        start(name, attributes);
        mText.append('>');
        mOpen.push(name);
        return this;
    }

    /** An element without content. */
    Xml empty(String name, Object... attributes) {
        start(name, attributes);
        mText.append("/>");
        return this;
    }

    /** An element holding text. */
    Xml text(String name, Object value, Object... attributes) {
        start(name, attributes);
        mText.append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
        return this;
    }

    Xml close() {
        mText.append("</").append(mOpen.pop()).append('>');
        return this;
    }

    Reply reply() {
        while (!mOpen.isEmpty()) {
            close();
        }
        return Reply.xml(mText.toString(), mCode == 0 ? "OK" : "err_code " + mCode + " " + mMessage);
    }

    private void start(String name, Object... attributes) {
        mText.append('<').append(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                mText.append(' ').append(attributes[i]).append("=\"").append(escape(String.valueOf(attributes[i + 1]))).append('"');
            }
        }
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
