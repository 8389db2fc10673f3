/*
 * Checks PSLogAppender inside a live Log4j context through two hooks. In the capture hook, a
 * PureLogPSLogHandler acts as both filter and entry handler and fills a queue. In the file hook, a
 * callback attached to an existing "File" appender decides for each event whether its line reaches
 * disk. Both tests log through the static LOG. Both also check that the hook is gone once stop()
 * returns, so lines logged after that pass through untouched.
 */
package de.vallenix.purelog.internal.puresync.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vallenix.purelog.appender.PureLogPSLogHandler;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PSLogTest {

    /**
     * Its name is what the captured entry's logger() must equal.
     */
    private static final Logger LOG = LogManager.getLogger("test.PSLog");

    /** Live capture as PureLog wires it: root appender -> PureLogPSLogHandler (filter, then entry). */
    @Test
    void capturedEventsPassTheFilterHandlerAndStopAfterStop() {
        LogFilter filter = new LogFilter();
        // The second logged line contains this plain pattern, so that line must be dropped and
        // only one entry may reach the queue.
        filter.addPattern("secret", false);
        ConcurrentLinkedQueue<LogEntry> queue = new ConcurrentLinkedQueue<>();
        // The supplier hands back the same filter on every call, the two nulls are passed as they
        // stand, and entries that pass end up in the queue.
        PureLogPSLogHandler handler = new PureLogPSLogHandler(() -> filter, null, null, queue);

        PSLogAppender appender = PSLog.createAppender(PSLogAppenderConfig.builder().appenderName("PureLog_Test").build());
        appender.setFilterHandler(handler);
        appender.setEntryHandler(handler);
        try {
            assertTrue(appender.start());
            assertTrue(appender.isStarted());
            // This is logged at FATAL but asserted below as LogLevel.ERROR, so the handler records
            // FATAL events as ERROR.
            LOG.fatal("hello capture");
            LOG.error("a secret line");
            assertEquals(1, queue.size());
            LogEntry e = queue.poll();
            assertEquals("hello capture", e.message());
            assertEquals(LogLevel.ERROR, e.level());
            assertEquals("test.PSLog", e.logger());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the appender attached to
            // the shared root logger for later tests.
            appender.stop();
        }
        assertFalse(appender.isStarted());
        LOG.error("after stop");
        assertTrue(queue.isEmpty());
    }

    /** The filter on the original "File" appender sees "latest.log" and drops DENY lines until stop. */
    @Test
    void originalFileFilterDeniesLinesInLatestLog(@TempDir Path dir) throws Exception {
        // This is the context the static LOG writes to, so the appender added here must be removed
        // again in the finally block.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Path latest = dir.resolve("latest.log");
        // Stands in for the game's own "File" appender and writes only the message and a newline,
        // so the file's lines compare one to one with the logged messages.
        FileAppender file = FileAppender.newBuilder().setName("File").withFileName(latest.toString())
                .setLayout(PatternLayout.newBuilder().withPattern("%msg%n").build())
                .setConfiguration(ctx.getConfiguration()).build();
        file.start();
        ctx.getConfiguration().addAppender(file);
        ctx.getRootLogger().addAppender(file);
        ctx.updateLoggers();

        List<String> sources = new CopyOnWriteArrayList<>();
        PSLogAppender appender = PSLog.createAppender(PSLogAppenderConfig.builder()
                .appenderName("PureLog_TestFileFilter")
                .applyToOriginalFileAppenders(true)
                .originalFileAppenderPatterns("File", "DebugFile")
                .build());
        try {
            // Records the source each call names and denies any message containing "drop". The
            // expected sources show that the source is the file name latest.log, not the appender
            // name.
            appender.setOriginalFileFilterHandler((source, event) -> {
                sources.add(source);
                return event.message().contains("drop")
                        ? PSLogAppenderFilterHandler.Decision.DENY
                        : PSLogAppenderFilterHandler.Decision.ACCEPT;
            });
            assertTrue(appender.start());
            // The refresh runs after start so the appender picks up the "File" appender attached
            // above; the "DebugFile" pattern matches no appender in this context.
            appender.refreshOriginalFileFilters();
            LOG.error("keep me");
            LOG.error("drop me");
            appender.stop();
            LOG.error("drop after stop");
        } finally {
            ctx.getRootLogger().removeAppender(file);
            ctx.getConfiguration().getAppenders().remove("File");
            ctx.updateLoggers();
            file.stop();
        }
        // "keep me" is accepted and "drop me" is denied. "drop after stop" is written because the
        // filter is gone by then. Only the two lines logged before stop reached the callback,
        // which is why there are two sources.
        assertEquals(List.of("keep me", "drop after stop"), Files.readAllLines(latest));
        assertEquals(List.of("latest.log", "latest.log"), sources);
    }
}
