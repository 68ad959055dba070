/*
 * Stand-in for the platform's session URL helper: adds the current request's session to a URL as
 * the parameter kd_session, its global session id Base64 (URL-safe) encoded.
 */
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {
    private EncreptSessionUtils() {
    }

    public static String encryptHttpUrlSession(String url) {
        String session = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(RequestContext.get().getGlobalSessionId().getBytes(StandardCharsets.UTF_8));
        return url + (url.contains("?") ? "&" : "?") + "kd_session=" + session;
    }
}
