/*
 * Log4j appender that turns each accepted event into a LogEntry through PureLogBlockFormatter and
 * adds it to a queue supplied by the caller.
 */
package de.vallenix.purelog.appender;

import de.vallenix.purelog.core.LogEntry;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Schreibt Log-Events in die PureLog-Queue.
 */
public final class PureLogQueueAppender extends AbstractAppender {

    public static final String NAME = "PureLog_Queue";

    private final ConcurrentLinkedQueue<LogEntry> queue;

    public PureLogQueueAppender(final ConcurrentLinkedQueue<LogEntry> queue,
                                final Filter filter,
                                final Layout<? extends Serializable> layout,
                                final boolean ignoreExceptions) {
        // No properties are passed, and the name is fixed, so every instance carries NAME.
        super(NAME, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);
        this.queue = queue;
    }

    /** Bequemer Factory-Aufruf ohne Layout/Filter. */
    public static PureLogQueueAppender create(final ConcurrentLinkedQueue<LogEntry> queue) {
        // No filter and no layout; exceptions are ignored.
        return new PureLogQueueAppender(queue, null, null, true);
    }

    @Override
    public void append(final LogEvent event) {
        // A null queue means every event is dropped without any message.
        if (event == null || queue == null) {
            return;
        }
        try {
            final LogEntry entry = PureLogBlockFormatter.toEntry(event);
            // A null entry from the formatter is skipped.
            if (entry != null) {
                queue.add(entry);
            }
        } catch (Throwable t) {
            // Conversion errors are printed and not rethrown, so they never reach the code that
            // logged the event.
            System.err.println("[PureLog] PureLogQueueAppender-Fehler: " + t);
        }
    }
}
