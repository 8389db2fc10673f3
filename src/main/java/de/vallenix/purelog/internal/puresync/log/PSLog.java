package de.vallenix.purelog.internal.puresync.log;

import de.vallenix.purelog.internal.puresync.impl.log.PSLogAppenderImpl;

/**
 * Static log facade of PureSync: creates root appenders and writes through {@link PureSyncDebug}.
 */
public final class PSLog {

    /** Diagnostics are the debug lines; info, warn and error are always written. */
    private static volatile boolean diagnosticsEnabled = true;

    private PSLog() {
    }

    /** The appender is not started yet; see {@link PSLogAppender#start()}. */
    public static PSLogAppender createAppender(PSLogAppenderConfig config) {
        return new PSLogAppenderImpl(config, null);
    }

    public static void setDiagnosticsEnabled(boolean enabled) {
        diagnosticsEnabled = enabled;
    }

    public static void debug(String message) {
        if (diagnosticsEnabled) PureSyncDebug.debug(message);
    }

    public static void info(String message) {
        PureSyncDebug.info(message);
    }

    public static void warn(String message) {
        PureSyncDebug.warn(message);
    }

    /** cause may be null. */
    public static void error(String message, Throwable cause) {
        PureSyncDebug.error(message, cause);
    }
}
