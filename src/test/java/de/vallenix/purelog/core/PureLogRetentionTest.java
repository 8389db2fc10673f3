/*
 * Runs PureLogRetention.pruneAll with seven kept days over a game directory holding purelog.log
 * and three dated session files, then checks what is left. In purelog.log, stamped lines older
 * than the cutoff are removed in both stamp formats, while a line without a time and a current
 * line stay. A dated file goes only when its name holds a valid old date; a name with month 13 is
 * left in place.
 */
package de.vallenix.purelog.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Retention drops lines and dated session files older than the kept days. */
class PureLogRetentionTest {

    @Test
    void prunesOldLinesAndDatedFiles(@TempDir Path gameDir) throws Exception {
        Path logs = Files.createDirectories(gameDir.resolve("logs"));
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // A file dated exactly seven days back sits on the edge of the window and must be kept.
        String keptDay = LocalDate.now().minusDays(7).toString();
        Files.write(logs.resolve("purelog.log"), List.of(
                "[2000-01-01 10:00:00.123] [level:INFO] old",
                "\tcontinuation without time",
                "[01Jan2000 10:00:00.000] [main/INFO] [a.B/]: old debug format",
                "[" + now + "] [level:INFO] new"));
        for (String day : List.of("2000-01-01", keptDay, "2000-13-01")) {
            Files.writeString(logs.resolve("purelog-" + day + ".log"), "x\n");
        }

        PureLogRetention.pruneAll(gameDir, 7);

        assertEquals(List.of("\tcontinuation without time", "[" + now + "] [level:INFO] new"),
                Files.readAllLines(logs.resolve("purelog.log")));
        assertFalse(Files.exists(logs.resolve("purelog-2000-01-01.log")));
        assertTrue(Files.exists(logs.resolve("purelog-" + keptDay + ".log")));
        assertTrue(Files.exists(logs.resolve("purelog-2000-13-01.log")));
    }
}
