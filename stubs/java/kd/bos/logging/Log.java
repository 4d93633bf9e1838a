/*
 * Stand-in for the business platform: a logger; "{}" in a message takes the next argument.
 */
package kd.bos.logging;

public interface Log {
    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);
}
