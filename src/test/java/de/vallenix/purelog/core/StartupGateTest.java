/*
 * Drives the static StartupGate through its phases: begin, enqueue while closed, finishBackfill,
 * poll to drain, then cleanupOverflowIfDone. Each test calls begin first, since the state is
 * static and shared across tests. Entries beyond the in-memory limit spill to
 * logs/purelog-startup.queue and still come out in enqueue order. A queue file left from an
 * earlier run is drained first when begin is told to append, and deleted when it is not.
 */
package de.vallenix.purelog.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The startup gate parks entries until the backfill is done, then drains them in order. */
class StartupGateTest {

    /**
     * The message carries the index, so drain order can be checked entry by entry.
     */
    private static LogEntry entry(int i) {
        return new LogEntry(Instant.now(), LogLevel.INFO, "L", "m" + i, "t", null,
                "[2024-05-01 12:00:00] [level:INFO] m" + i, "cache");
    }

    @Test
    void parksUntilBackfillIsDoneThenDrainsInOrder(@TempDir Path gameDir) {
        StartupGate.begin(gameDir, false);
        // Past the memory limit the entries go to the overflow file, still in order.
        int n = 50_002;
        for (int i = 0; i < n; i++) StartupGate.enqueue(entry(i));
        assertFalse(StartupGate.isOpen());
        assertEquals(n, StartupGate.pendingCount());
        Path overflow = gameDir.resolve("logs").resolve("purelog-startup.queue");
        assertTrue(Files.exists(overflow));

        StartupGate.finishBackfill();
        assertTrue(StartupGate.isOpen());
        for (int i = 0; i < n; i++) {
            assertEquals("m" + i, StartupGate.poll().message());
        }
        assertNull(StartupGate.poll());
        // After the last entry, poll returns null but the phase stays DRAINING until cleanup runs,
        // which switches to OPEN and deletes the file.
        assertEquals(StartupGate.Phase.DRAINING, StartupGate.phase());
        StartupGate.cleanupOverflowIfDone();
        assertEquals(StartupGate.Phase.OPEN, StartupGate.phase());
        assertFalse(Files.exists(overflow));
    }

    @Test
    void leftoverOverflowIsDrainedOnlyWhenAppending(@TempDir Path gameDir) throws Exception {
        Path overflow = Files.createDirectories(gameDir.resolve("logs")).resolve("purelog-startup.queue");
        Files.writeString(overflow, "[2024-05-01 12:00:00] [level:WARN] left over\n");

        StartupGate.begin(gameDir, true);
        StartupGate.enqueue(entry(1));
        StartupGate.finishBackfill();
        // A second finishBackfill must not drain or repeat the leftover entry again.
        StartupGate.finishBackfill();
        // The leftover line comes out before the entry enqueued in this run.
        assertEquals("left over", StartupGate.poll().message());
        assertEquals("m1", StartupGate.poll().message());

        Files.writeString(overflow, "[2024-05-01 12:00:00] [level:WARN] left over\n");
        // Without append, begin deletes the leftover file and leaves nothing pending.
        StartupGate.begin(gameDir, false);
        assertFalse(Files.exists(overflow));
        assertEquals(0, StartupGate.pendingCount());
    }
}
