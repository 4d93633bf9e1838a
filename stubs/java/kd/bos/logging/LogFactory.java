/*
 * Stand-in for the business platform: loggers that write to standard error from the level set in
 * the system property log.level (DEBUG, INFO, WARN or ERROR; WARN when unset).
 */
package kd.bos.logging;

import java.util.Arrays;
import java.util.List;

public final class LogFactory {
    private static final List<String> LEVELS = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR");

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void debug(String message, Object... args) {
                write("DEBUG", message, args);
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            private void write(String level, String message, Object... args) {
                if (LEVELS.indexOf(level) < LEVELS.indexOf(System.getProperty("log.level", "WARN").toUpperCase())) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = message.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    text.append(message, from, at).append(arg);
                    from = at + 2;
                }
                System.err.println(level + " " + type.getSimpleName() + " - " + text.append(message.substring(from)));
            }
        };
    }
}
