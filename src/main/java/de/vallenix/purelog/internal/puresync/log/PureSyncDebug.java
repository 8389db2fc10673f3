package de.vallenix.purelog.internal.puresync.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PureSync's own log lines, written to the "PureSync" log4j logger (and so into PureLog).
 */
public final class PureSyncDebug {

    private static final Logger LOGGER = LogManager.getLogger("PureSync");

    private PureSyncDebug() {
    }

    public static void trace(String message) {
        LOGGER.trace(message);
    }

    public static void debug(String message) {
        LOGGER.debug(message);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warn(message);
    }

    /** cause may be null. */
    public static void error(String message, Throwable cause) {
        LOGGER.error(message, cause);
    }
}
