package de.vallenix.purelog.internal.puresync.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PureSync's own log lines, written to the "PureSync" log4j logger (and so into PureLog).
 * Also called from inside the appender dispatch, so no method throws.
 */
public final class PureSyncDebug {

    private static final Logger LOGGER = LogManager.getLogger("PureSync");

    private PureSyncDebug() {
    }

    public static void trace(String message) {
        try { LOGGER.trace(message); } catch (Throwable ignored) { }
    }

    public static void debug(String message) {
        try { LOGGER.debug(message); } catch (Throwable ignored) { }
    }

    public static void info(String message) {
        try { LOGGER.info(message); } catch (Throwable ignored) { }
    }

    public static void warn(String message) {
        try { LOGGER.warn(message); } catch (Throwable ignored) { }
    }

    /** cause may be null. */
    public static void error(String message, Throwable cause) {
        try { LOGGER.error(message, cause); } catch (Throwable ignored) { }
    }
}
