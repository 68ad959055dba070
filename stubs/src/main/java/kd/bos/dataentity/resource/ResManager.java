/*
 * Stand-in for the platform's resource manager. It returns the given (Chinese) default text, its
 * {0}-style placeholders filled from the arguments; there are no other language packs here.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
