/*
 * Part of the API server's stand-in (see ApiServer): the signed-in sessions, a token in the
 * "session" cookie for each user that signed in.
 */
package server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Sessions {

    static final String COOKIE = "session";

    private final Map<String, Integer> mUsers = new ConcurrentHashMap<>();

    /** Opens a session for a user: the Set-Cookie value that the answer carries. */
    String open(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mUsers.put(token, userId);
        return COOKIE + "=" + token + "; Path=/";
    }

    /** The signed-in user of this call, or null. */
    Integer userId(Call call) {
        String token = call.cookie(COOKIE);
        return token == null ? null : mUsers.get(token);
    }

    void close(Call call) {
        String token = call.cookie(COOKIE);
        if (token != null) {
            mUsers.remove(token);
        }
    }

    /** Ends every session of a user (password reset, deactivated device). */
    void closeAll(int userId) {
        mUsers.values().removeIf(id -> id == userId);
    }
}
