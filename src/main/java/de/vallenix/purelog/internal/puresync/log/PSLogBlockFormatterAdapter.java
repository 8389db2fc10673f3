package de.vallenix.purelog.internal.puresync.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;

/**
 * Converts log4j events into {@link PSLogEvent}s.
 */
public final class PSLogBlockFormatterAdapter {

    private PSLogBlockFormatterAdapter() {
    }

    /**
     * Copies the values, since log4j may reuse the event. Returns null when the event cannot be
     * converted.
     */
    public static PSLogEvent toEvent(LogEvent event) {
        try {
            // A null message becomes an empty string, as in ControlAppender.toEntry.
            String msg = event.getMessage() == null ? "" : event.getMessage().getFormattedMessage();
            String thrown = event.getThrown() == null ? null : event.getThrown().getClass().getName();
            return new PSLogEvent(event.getTimeMillis(), mapLevel(event.getLevel()), event.getLoggerName(),
                    msg, event.getThreadName(), thrown);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Same table as ControlAppender.mapLevel: null is INFO, ALL and OFF are TRACE, FATAL is ERROR. */
    public static PSLogEvent.Level mapLevel(Level level) {
        if (level == null) return PSLogEvent.Level.INFO;
        return switch (level.getStandardLevel()) {
            case TRACE, ALL, OFF -> PSLogEvent.Level.TRACE;
            case DEBUG -> PSLogEvent.Level.DEBUG;
            case INFO -> PSLogEvent.Level.INFO;
            case WARN -> PSLogEvent.Level.WARN;
            case ERROR, FATAL -> PSLogEvent.Level.ERROR;
        };
    }
}
