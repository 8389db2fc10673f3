package de.vallenix.purelog.core;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.appender.PureLogBlockFormatter;
import de.vallenix.purelog.version.VersionSupport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.stream.Stream;

/**
 * Holds live log entries back at startup until the backfill of purelog.log is done, so the
 * backfilled lines come first and the parked live lines follow in their order. The backfill task
 * runs once the loaded mod list is readable (or after a timeout), because mod detection needs it.
 * Parked entries stay in memory up to {@link #MEMORY_LIMIT}; beyond that they go as block lines to
 * logs/purelog-startup.queue. That file is removed once drained; a leftover from an earlier run is
 * drained first when purelog.log is appended to, and deleted otherwise.
 * enqueue runs on logging threads, everything else on the tick thread; all state is guarded by the
 * class lock.
 */
public final class StartupGate {

    /** COLLECTING and BACKFILL park entries; DRAINING and OPEN let them through. */
    public enum Phase { COLLECTING, BACKFILL, DRAINING, OPEN }

    private static final int MEMORY_LIMIT = 50_000;
    private static final long MODLIST_TIMEOUT_MS = 10_000L;
    private static final String OVERFLOW_FILE_NAME = "purelog-startup.queue";

    private static final ArrayDeque<LogEntry> memory = new ArrayDeque<>();
    private static volatile Phase phase = Phase.COLLECTING;
    private static volatile boolean modListPending = false;
    private static Runnable deferred;
    private static long beginMs;
    private static boolean retried;
    private static Path overflowFile;
    private static BufferedWriter overflowOut;
    private static BufferedReader overflowIn;
    /** Lines in the overflow file not yet polled. While above 0, new entries queue behind them there. */
    private static long overflowPending;

    private StartupGate() {
    }

    /** Closes the gate and starts collecting (client common setup). */
    public static synchronized void begin(Path gameDir, boolean keepPrevOverflow) {
        closeOverflow(false);
        memory.clear();
        overflowPending = 0;
        deferred = null;
        retried = false;
        phase = Phase.COLLECTING;
        modListPending = true;
        beginMs = System.currentTimeMillis();
        overflowFile = gameDir == null ? null : gameDir.resolve("logs").resolve(OVERFLOW_FILE_NAME);
        if (overflowFile == null) return;
        try {
            if (keepPrevOverflow && Files.exists(overflowFile)) {
                try (Stream<String> lines = Files.lines(overflowFile, StandardCharsets.UTF_8)) {
                    overflowPending = lines.count();
                }
            }
            if (overflowPending == 0) Files.deleteIfExists(overflowFile);
        } catch (IOException | UncheckedIOException ex) {
            System.err.println("[PureLog] StartupGate: Overflow nicht lesbar: " + ex);
            overflowPending = 0;
            try {
                Files.deleteIfExists(overflowFile);
            } catch (IOException ignored) {
                overflowFile = null;
            }
        }
    }

    /** The backfill task, run once when the mod list is ready; it calls finishBackfill itself. */
    public static synchronized void setDeferredOnReady(Runnable task) {
        deferred = task;
    }

    /**
     * Called every client tick. Once the loaded mod list has entries, mod detection may use it;
     * after {@link #MODLIST_TIMEOUT_MS} without one, startup goes on without it. Either way the
     * deferred task then runs, once.
     */
    public static void checkModListReady() {
        if (!modListPending) return;
        boolean ready = !VersionSupport.getLoadedModIds().isEmpty();
        boolean timedOut;
        Runnable task;
        synchronized (StartupGate.class) {
            timedOut = System.currentTimeMillis() - beginMs >= MODLIST_TIMEOUT_MS;
            if (!modListPending || (!ready && !timedOut)) return;
            modListPending = false;
            task = deferred;
            deferred = null;
            if (task != null && phase == Phase.COLLECTING) phase = Phase.BACKFILL;
        }
        if (ready) {
            ModDetection.setModListEnabled(true);
        } else {
            PureLog.LOGGER.warn("[PureLog] {} Startup: Timeout beim Lesen der ModList, Mod-Erkennung ohne ModList.",
                    PureLogErrorIds.STARTUP_MODLIST_TIMEOUT);
        }
        if (task != null) task.run();
    }

    /** On client login: one more attempt to enable the mod list if startup went on without it. */
    public static void retryModListOnce() {
        synchronized (StartupGate.class) {
            if (retried || modListPending || ModDetection.isModListEnabled()) return;
            retried = true;
        }
        if (!VersionSupport.getLoadedModIds().isEmpty()) ModDetection.setModListEnabled(true);
    }

    /** Backfill done (or none): opens the gate for draining. Safe to call repeatedly or without begin. */
    public static synchronized void finishBackfill() {
        if (phase == Phase.COLLECTING || phase == Phase.BACKFILL) phase = Phase.DRAINING;
    }

    public static boolean isOpen() {
        Phase p = phase;
        return p == Phase.DRAINING || p == Phase.OPEN;
    }

    public static Phase phase() {
        return phase;
    }

    /** Parked entries, in memory and in the overflow file. */
    public static synchronized int pendingCount() {
        return (int) (memory.size() + overflowPending);
    }

    public static synchronized void enqueue(LogEntry entry) {
        if (entry == null) return;
        if ((overflowPending > 0 || memory.size() >= MEMORY_LIMIT) && spill(entry)) return;
        memory.addLast(entry);
    }

    /** The next parked entry, or null when none is left. */
    public static synchronized LogEntry poll() {
        LogEntry e = memory.pollFirst();
        if (e != null || overflowPending == 0) return e;
        try {
            if (overflowOut != null) overflowOut.flush();
            if (overflowIn == null) overflowIn = Files.newBufferedReader(overflowFile, StandardCharsets.UTF_8);
            String line = overflowIn.readLine();
            if (line == null) {
                overflowPending = 0;
                return null;
            }
            overflowPending--;
            return LogFileReader.parseRawLine(line, "cache");
        } catch (IOException ex) {
            System.err.println("[PureLog] StartupGate: Overflow nicht lesbar: " + ex);
            overflowPending = 0;
            return null;
        }
    }

    /** After a drain batch: once nothing is parked, the overflow file is removed and the gate is fully open. */
    public static synchronized void cleanupOverflowIfDone() {
        if (!memory.isEmpty() || overflowPending > 0) return;
        if (overflowIn != null || overflowOut != null) closeOverflow(true);
        if (phase == Phase.DRAINING) phase = Phase.OPEN;
    }

    /** Appends the entry to the overflow file; false when there is none or it cannot be written. */
    private static boolean spill(LogEntry entry) {
        if (overflowFile == null) return false;
        try {
            if (overflowOut == null) {
                Files.createDirectories(overflowFile.getParent());
                overflowOut = Files.newBufferedWriter(overflowFile, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            // formatBlockLine ends with the line separator.
            overflowOut.write(PureLogBlockFormatter.formatBlockLine(entry));
            overflowPending++;
            return true;
        } catch (IOException ex) {
            System.err.println("[PureLog] StartupGate: Overflow nicht schreibbar: " + ex);
            return false;
        }
    }

    private static void closeOverflow(boolean delete) {
        try { if (overflowOut != null) overflowOut.close(); } catch (IOException ignored) { }
        try { if (overflowIn != null) overflowIn.close(); } catch (IOException ignored) { }
        overflowOut = null;
        overflowIn = null;
        try {
            if (delete && overflowFile != null) Files.deleteIfExists(overflowFile);
        } catch (IOException ignored) {
        }
    }
}
