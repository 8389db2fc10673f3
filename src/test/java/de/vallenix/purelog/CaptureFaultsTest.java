/*
 * Tests two capture faults. A server in append mode must keep the existing content of purelog.log
 * and purelog-debug.log. A retention prune during a session must not stop a live writer from
 * writing to purelog.log. The first test runs a server through the launcher script; the second
 * drives PureLogLogWriter directly through its queue.
 */
package de.vallenix.purelog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.LauncherScript.read;
import static standin.LauncherScript.run;
import static standin.LauncherScript.write;

import de.vallenix.purelog.appender.PureLogLogWriter;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.PureLogRetention;

import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureFaultsTest {

    @Test
    void serverInAppendModeKeepsBothPurelogFiles(@TempDir Path dir) throws Exception {
        // Written before the run, so the server sees append mode from its first start.
        write(dir.resolve("config/purelog/server_settings.json"), "{\"serverPurelogLogAppend\": true}");
        write(dir.resolve("logs/purelog.log"), "old line\n");
        write(dir.resolve("logs/purelog-debug.log"), "old debug line\n");
        run(dir, "server", "wait 500");
        // startsWith checks that the old line is still first, so the file was appended to and not
        // replaced.
        assertTrue(read(dir.resolve("logs/purelog.log")).startsWith("old line"));
        assertTrue(read(dir.resolve("logs/purelog-debug.log")).startsWith("old debug line"));
    }

    @Test
    void pruneDuringASessionKeepsTheLiveWriterWritingToPurelogLog(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("logs/purelog.log");
        // Dated 2000-01-01, far outside the 7-day window given to pruneAll, so the prune must drop
        // this line.
        write(file, "[2000-01-01 10:00:00.000] [level:INFO] old\n");
        ConcurrentLinkedQueue<LogEntry> queue = new ConcurrentLinkedQueue<>();
        PureLogLogWriter writer = new PureLogLogWriter(queue, file, true);
        writer.start();
        queue.add(new LogEntry(Instant.now(), LogLevel.INFO, "a.B", "before prune", "main", null));
        while (writer.writtenCount() < 1) Thread.sleep(10);

        // Runs between the two writes while the writer still has the file in use.
        PureLogRetention.pruneAll(dir, 7);
        queue.add(new LogEntry(Instant.now(), LogLevel.INFO, "a.B", "after prune", "main", null));
        while (writer.writtenCount() < 2) Thread.sleep(10);
        writer.shutdown();

        String text = read(file);
        // "] old" only matches the dated line's "[level:INFO] old", not the word inside "before".
        assertFalse(text.contains("] old"), text);
        assertTrue(text.contains("before prune") && text.contains("after prune"), text);
    }
}
