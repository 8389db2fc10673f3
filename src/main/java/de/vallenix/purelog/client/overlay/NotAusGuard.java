/*
 * Samples, once per second, how far latest.log under the game directory's logs folder has grown.
 * It stores each sample's newline count in a time-stamped sliding window, and when the window
 * total reaches the configured threshold it switches client NotAus on, blocks the client filter
 * and saves client settings. tick must be called repeatedly. The file-size baseline, the window
 * and the startup-grace flag live in static fields between calls, and no sampling happens until
 * the player has first been in a world.
 */
package de.vallenix.purelog.client.overlay;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LangResolver;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * NotAus (Notabschaltung) guard: watches how many new lines the client log gains
 * within the configured window and activates NotAus once the threshold is reached
 * (via {@link LogSettings#setNotAusActive} and the client filter).
 */
public final class NotAusGuard {

    /**
     * Calls to tick closer together than this return before doing any work.
     */
    private static final long TICK_INTERVAL_MS = 1000L;

    private static long lastTickMs = 0L;
    // Sliding window per direction: each entry = [epochMs, newLineCount]
    private static final List<long[]> clientWindow = new ArrayList<>();
    private static final List<long[]> serverWindow = new ArrayList<>();

    /** True during client startup; cleared once the player first enters a world. */
    private static boolean clientStartupGraceActive = true;

    private NotAusGuard() {}

    /**
     * Order matters: throttle, lift the startup grace, check prerequisites, sample the file,
     * update the window, then compare the total against the threshold.
     */
    public static void tick() {
        long now = System.currentTimeMillis();
        if (now - lastTickMs < TICK_INTERVAL_MS) return;
        lastTickMs = now;

        PureLog mod = PureLog.getInstance();
        if (mod == null) return;

        if (clientStartupGraceActive) {
            // Any failure from the world check is swallowed, and the grace stays on.
            try { if (PureSync.isInWorld()) clientStartupGraceActive = false; }
            catch (Throwable ignored) {}
        }

        LogSettings cs = mod.getClientLogSettings();
        Path gameDir = mod.getGameDir();

        if (cs == null || gameDir == null) return;
        // While grace is on, countNewLines is never called, so the first sample after grace only
        // sets the baseline; lines logged during startup are not counted.
        if (clientStartupGraceActive) return;

        Path latest = gameDir.resolve("logs").resolve("latest.log");
        long newLines = countNewLines(latest, true);
        // A negative result means the file is missing or unreadable; the window is left untouched
        // for this tick.
        if (newLines < 0) return;

        // Example: a 2-minute setting gives 120000 ms.
        long windowMs = (long) cs.getNotAusWindowMinutes() * 60_000L;
        pushWindow(clientWindow, now, newLines, windowMs);

        long sum = sumWindow(clientWindow);
        // Fires only on the transition from inactive; nothing in this class sets NotAus back to
        // inactive.
        if (!cs.isNotAusActive() && sum >= cs.getNotAusThreshold()) {
            // %s is replaced with the window total, %m with the window minutes and %t with the
            // threshold.
            PureSync.logWarn(LangResolver.translate("purelog.log.notaus.client.triggered")
                    .replace("%s", String.valueOf(sum))
                    .replace("%m", String.valueOf(cs.getNotAusWindowMinutes()))
                    .replace("%t", String.valueOf(cs.getNotAusThreshold())));
            cs.setNotAusActive(true);
            if (mod.getClientFilter() != null) {
                mod.getClientFilter().setNotAusBlocked(true);
            }
            persist(mod, false);
        }
    }

    /**
     * -1 means no baseline has been recorded yet.
     */
    private static long lastClientSize = -1L;
    private static long lastServerSize = -1L;

    /**
     * Counts '\n' bytes appended since the stored size. Example: previous 1000 and size 1300 reads
     * 300 bytes from offset 1000. It returns -1 on a missing file or an IOException, leaving the
     * baseline unchanged, and 0 on first sight, shrinkage, no growth or an oversized delta, in
     * which cases the baseline moves to the current size.
     */
    private static long countNewLines(Path file, boolean client) {
        if (file == null || !Files.exists(file)) return -1;
        try {
            long size = Files.size(file);
            long previous = client ? lastClientSize : lastServerSize;
            if (previous < 0) {
                // First tick: record current size as baseline (0 new lines)
                if (client) lastClientSize = size; else lastServerSize = size;
                return 0;
            }
            if (size < previous) {
                // File rotated/truncated — reset baseline
                if (client) lastClientSize = size; else lastServerSize = size;
                return 0;
            }
            if (size == previous) return 0;
            // Read only the delta since last tick
            long toRead = size - previous;
            // The limit is 16777216 bytes; it also keeps the int cast of toRead below in range.
            if (toRead > 16 * 1024 * 1024) {
                // Deltas above 16 MB are skipped without counting
                if (client) lastClientSize = size; else lastServerSize = size;
                return 0;
            }
            long newLines = 0;
            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                raf.seek(previous);
                byte[] buf = new byte[(int) toRead];
                raf.readFully(buf);
                for (byte b : buf) {
                    // A trailing partial line is counted only when its newline arrives in a later
                    // tick.
                    if (b == '\n') newLines++;
                }
            }
            if (client) lastClientSize = size; else lastServerSize = size;
            return newLines;
        } catch (IOException ignored) {
            return -1;
        }
    }

    /**
     * Appends first, then evicts samples older than now minus windowMs. Example: with a 60000 ms
     * window at now = 100000, samples before 40000 are dropped.
     */
    private static void pushWindow(List<long[]> window, long now, long newLines, long windowMs) {
        window.add(new long[]{now, newLines});
        // Remove entries outside the window
        long cutoff = now - windowMs;
        window.removeIf(e -> e[0] < cutoff);
    }

    private static long sumWindow(List<long[]> window) {
        long sum = 0;
        for (long[] e : window) sum += e[1];
        return sum;
    }

    /**
     * Writes immediately, not debounced; the flag chooses between the server settings file and the
     * client settings file.
     */
    private static void persist(PureLog mod, boolean serverSide) {
        if (mod == null || mod.getGameDir() == null) return;
        if (serverSide) {
            PureLogConfig.saveServerLogSettings(mod.getGameDir(), mod.getServerLogSettingsNew());
        } else {
            PureLogConfig.saveClientSettings(mod.getGameDir(), mod.getClientLogSettings());
        }
    }
}
