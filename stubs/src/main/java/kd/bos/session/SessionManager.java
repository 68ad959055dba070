/*
 * Stand-in for the platform's session manager: each session gets one CSRF token, made on first
 * request and kept for the life of the process.
 */
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static String getCSRFTokenValue(Object sessionId) {
        return CSRF_TOKENS.computeIfAbsent(String.valueOf(sessionId), id -> UUID.randomUUID().toString().replace("-", ""));
    }
}
