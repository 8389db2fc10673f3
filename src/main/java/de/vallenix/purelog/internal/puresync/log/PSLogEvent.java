package de.vallenix.purelog.internal.puresync.log;

/**
 * Loader-neutral copy of one log event, as handed to the PureSync log handlers.
 * Every string may be null.
 */
public final class PSLogEvent {

    /** Log levels known to PureSync, in ascending severity. */
    public enum Level { TRACE, DEBUG, INFO, WARN, ERROR }

    private final long timeMillis;
    private final Level level;
    private final String loggerName;
    private final String message;
    private final String threadName;
    private final String throwableClass;

    public PSLogEvent(long timeMillis, Level level, String loggerName, String message,
            String threadName, String throwableClass) {
        this.timeMillis = timeMillis;
        this.level = level;
        this.loggerName = loggerName;
        this.message = message;
        this.threadName = threadName;
        this.throwableClass = throwableClass;
    }

    /** Epoch milliseconds. */
    public long timeMillis() {
        return timeMillis;
    }

    public Level level() {
        return level;
    }

    public String loggerName() {
        return loggerName;
    }

    public String message() {
        return message;
    }

    public String threadName() {
        return threadName;
    }

    /** Class name of the attached throwable, or null. */
    public String throwableClass() {
        return throwableClass;
    }
}
