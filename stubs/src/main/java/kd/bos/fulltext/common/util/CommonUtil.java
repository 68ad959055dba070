/* Stand-in for the platform's full-text search helper: the stack trace of an exception as text. */
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtil {
    private CommonUtil() {
    }

    public static String getStackTrace(Exception exception) {
        StringWriter text = new StringWriter();
        try (PrintWriter writer = new PrintWriter(text)) {
            exception.printStackTrace(writer);
        }
        return text.toString();
    }
}
