package de.vallenix.purelog.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** latest.log is backfilled into purelog.log as block lines, followed by the marker line. */
class LatestLogBackfillTest {

    @Test
    void latestLogIsBlockifiedIntoPurelogLog(@TempDir Path gameDir) throws Exception {
        Path logs = Files.createDirectories(gameDir.resolve("logs"));
        Files.writeString(logs.resolve("latest.log"), "[10:00:00] [main/INFO] [ne.mi.cl.Minecraft/]: Setting user: Dev\n"
                + "[10:00:01] [Render thread/ERROR]: Crash\n"
                + "java.lang.RuntimeException: x\n"
                + "\tat a.B.c(B.java:3)\n");
        Files.writeString(logs.resolve("purelog.log"), "old content\n");
        LogBuffer buffer = new LogBuffer();

        LatestLogBackfill.runOnceBlockify(gameDir, new LogSettings(), buffer);

        // Not appending (the default), so the old content is replaced.
        List<String> lines = Files.readAllLines(logs.resolve("purelog.log"));
        assertEquals(5, lines.size());
        assertTrue(lines.get(0).matches("\\[\\d{4}-\\d{2}-\\d{2} 10:00:00\\.000\\] \\[level:INFO\\] .*\\[source:main\\] \\[origin:ne\\.mi\\.cl\\.Minecraft\\] Setting user: Dev"), lines.get(0));
        assertTrue(lines.get(1).endsWith("[level:ERROR] [source:Render thread] Crash"), lines.get(1));
        assertTrue(lines.get(3).endsWith("] \tat a.B.c(B.java:3)"), lines.get(3));
        assertTrue(lines.get(4).contains("[source:backfill] [origin:LatestLogBackfill]"), lines.get(4));

        // The buffer holds the same entries, the stack trace joined to its line, and the marker;
        // the file reads back the same way.
        assertEquals(3, buffer.size());
        assertTrue(buffer.snapshot().get(1).message().endsWith("\tat a.B.c(B.java:3)"));
        List<LogEntry> back = new LogFileReader(logs.resolve("purelog.log")).readAll();
        assertEquals(LogLevel.ERROR, back.get(1).level());
        assertEquals("Render thread", back.get(1).blockSource());
        assertEquals(buffer.snapshot().get(0).time(), back.get(0).time());
    }
}
