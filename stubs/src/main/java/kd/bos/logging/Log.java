/*
 * Stand-in for the platform's logger, handing on to java.util.logging. Messages take "{}"
 * placeholders; a trailing Throwable argument is logged with its stack trace.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        }
    }

    private final Logger logger;
    private final String name;

    Log(String name) {
        this.logger = Logger.getLogger(name);
        this.name = name;
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public void debug(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public void error(Object message) {
        if (message instanceof Throwable) {
            logger.logp(Level.SEVERE, name, null, String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
        } else {
            logger.logp(Level.SEVERE, name, null, String.valueOf(message));
        }
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    private void log(Level level, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        StringBuilder text = new StringBuilder();
        String pattern = String.valueOf(message);
        int from = 0;
        int used = 0;
        int at;
        while ((at = pattern.indexOf("{}", from)) >= 0 && used < args.length - (thrown == null ? 0 : 1)) {
            text.append(pattern, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        logger.logp(level, name, null, text.toString(), thrown);
    }
}
