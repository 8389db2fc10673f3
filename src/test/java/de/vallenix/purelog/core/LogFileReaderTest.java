/*
 * Checks that LogFileReader turns a mixed file into LogEntry values, one per line. The file holds
 * block lines, bare time-of-day lines, untimed stack-trace lines and date-stamped lines. The same
 * reader is then used to follow the file as it grows, returning only complete lines added since
 * its last call. The later asserts depend on the earlier appends and on readAll having run first.
 * The static parseRawLine path is checked on its own, for a line with no known prefix and for how
 * a block entry is shown with and without milliseconds.
 */
package de.vallenix.purelog.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LogFileReader reads the three line formats of a written log file and follows appends. */
class LogFileReaderTest {

    /**
     * Builds the expected Instant from a local date-time in the JVM default zone; the reader's
     * stamps must land in that same zone, or every time assertion would be off by the offset.
     */
    private static java.time.Instant at(String localDateTime) {
        return LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant();
    }

    @Test
    void readsBlockLatestAndDebugLinesAndFollowsAppends(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("mixed.log");
        // The trailing empty string ends the file with a newline, so the last line counts as
        // finished; the exception and its frame stand on separate lines, giving six non-empty
        // lines for the six entries expected.
        Files.writeString(file, String.join("\n",
                "[2024-05-01 12:00:00.250] [level:DEBUG-DEV] [mod:minecraft/jei] [source:Render thread] [origin:net.Foo] [sequence:7] Hello [x] block",
                "[12:00:01] [main/WARN] [cp.mo.mo.Launcher/MODLAUNCHER]: vanilla line",
                "java.lang.IllegalStateException: boom",
                "\tat a.b.C(C.java:1)",
                "[23:59:00] [Server thread/INFO]: late yesterday",
                "[01May2024 12:00:02.500] [Server thread/FATAL] [net.minecraft.server.Main/]: debug line",
                ""), StandardCharsets.UTF_8);
        // Bare times of day are dated by the file's last write.
        Files.setLastModifiedTime(file, FileTime.from(at("2024-05-01T12:30:00")));

        // The reader is kept for the readNew calls below, so where readAll leaves it decides what
        // counts as new.
        LogFileReader reader = new LogFileReader(file);
        List<LogEntry> all = reader.readAll();
        // Six lines give six entries: the exception and its frame are not folded into the WARN
        // line above them.
        assertEquals(6, all.size());

        LogEntry block = all.get(0);
        assertEquals(at("2024-05-01T12:00:00.250"), block.time());
        // The block level DEBUG-DEV still resolves to DEBUG.
        assertEquals(LogLevel.DEBUG, block.level());
        assertEquals("minecraft/jei", block.mod());
        assertEquals("Render thread", block.blockSource());
        assertEquals("net.Foo", block.origin());
        // A bracketed key:value block with an unknown key, like sequence, ends up in customBlocks
        // rather than being dropped.
        assertEquals(Map.of("sequence", "7"), block.customBlocks());
        // The bracketed x after the message text stays part of the message.
        assertEquals("Hello [x] block", block.message());
        // The source is the bare file name, not the full path.
        assertEquals("mixed.log", block.source());

        LogEntry vanilla = all.get(1);
        // The bare 12:00:01 takes its date from the last-modified time set above, 2024-05-01
        // 12:30.
        assertEquals(at("2024-05-01T12:00:01"), vanilla.time());
        assertEquals(LogLevel.WARN, vanilla.level());
        assertEquals("main", vanilla.thread());
        // The part after the slash inside the thread/logger bracket is dropped from the logger.
        assertEquals("cp.mo.mo.Launcher", vanilla.logger());
        assertEquals("vanilla line", vanilla.message());
        // A stack trace line is an entry of its own, without time, as it stands in the file.
        assertNull(all.get(3).time());
        assertEquals("\tat a.b.C(C.java:1)", all.get(3).message());

        // Later than the file's last write: the session ran past midnight.
        assertEquals(at("2024-04-30T23:59:00"), all.get(4).time());

        LogEntry debug = all.get(5);
        // The 01May2024 stamp carries its own date and milliseconds, so no date from the file time
        // is used.
        assertEquals(at("2024-05-01T12:00:02.500"), debug.time());
        // FATAL in this format is reported as ERROR.
        assertEquals(LogLevel.ERROR, debug.level());
        assertEquals("net.minecraft.server.Main", debug.logger());

        // Only what is appended afterwards; an unfinished last line waits.
        Files.writeString(file, "[12:00:03] [main/INFO]: next\n[12:00:04] [ma", StandardOpenOption.APPEND);
        // The append adds one complete line and one cut off inside its bracket; only the complete
        // one comes back.
        List<LogEntry> fresh = reader.readNew();
        assertEquals(1, fresh.size());
        assertEquals("next", fresh.get(0).message());
        Files.writeString(file, "in/INFO]: done\n", StandardOpenOption.APPEND);
        // Completing the cut-off line yields one entry for the whole joined line, so the
        // unfinished text was not consumed by the earlier call.
        assertEquals("done", reader.readNew().get(0).message());
        // With nothing appended since the last call the result is empty, not a repeat.
        assertTrue(reader.readNew().isEmpty());

        // A truncated (rotated) file is read from its start again.
        Files.writeString(file, "[12:00:05] [main/INFO]: rotated\n");
        // The rewritten file is one short line, far shorter than what was read before; the reader
        // returns it instead of waiting for the file to grow back.
        assertEquals("rotated", reader.readNew().get(0).message());
    }

    @Test
    void unparsableStreamedLineStaysWholeAndDisplayDropsMillis() {
        LogEntry e = LogFileReader.parseRawLine("\tat a.b.C(C.java:1)", "latest.log");
        assertNull(e.time());
        // A line with no known prefix gets no time and INFO as its level, and keeps its leading
        // tab.
        assertEquals(LogLevel.INFO, e.level());
        assertEquals("\tat a.b.C(C.java:1)", e.message());
        assertEquals("latest.log", e.source());

        LogEntry block = LogFileReader.parseRawLine("[2024-05-01 12:00:00.250] [level:INFO] hi", "purelog.log");
        // With false the .250 milliseconds are cut from the shown stamp; with true the raw line is
        // returned exactly as written.
        assertEquals("[2024-05-01 12:00:00] [level:INFO] hi", block.toDisplayLineWithFallbackTime(false));
        assertEquals(block.rawLine(), block.toDisplayLineWithFallbackTime(true));
        // With neither a time nor a raw line, only the message is shown, even when the fallback is
        // allowed.
        assertEquals("no time", new LogEntry(null, LogLevel.INFO, null, "no time", null, null).toDisplayLineWithFallbackTime(true));
    }
}
