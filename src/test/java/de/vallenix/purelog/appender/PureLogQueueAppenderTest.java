package de.vallenix.purelog.appender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogLevel;

import java.time.Instant;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

/** A captured log4j event becomes a cache entry (PureLogBlockFormatter.toEntry). */
class PureLogQueueAppenderTest {

    @Test
    void capturedEventBecomesCacheEntry() {
        ConcurrentLinkedQueue<LogEntry> queue = new ConcurrentLinkedQueue<>();
        PureLogQueueAppender.create(queue).append(Log4jLogEvent.newBuilder()
                .setLoggerName("net.Foo").setLevel(Level.FATAL).setMessage(new SimpleMessage("hi"))
                .setThreadName("Render thread").setTimeMillis(1000L)
                .setThrown(new IllegalStateException()).build());

        LogEntry e = queue.poll();
        assertEquals(Instant.ofEpochMilli(1000L), e.time());
        assertEquals(LogLevel.ERROR, e.level());
        assertEquals("hi", e.message());
        assertEquals("java.lang.IllegalStateException", e.throwableClass());
        assertEquals("Render thread", e.blockSource());
        assertEquals("net.Foo", e.origin());
        assertEquals("cache", e.source());
        assertNull(e.rawLine());
    }
}
