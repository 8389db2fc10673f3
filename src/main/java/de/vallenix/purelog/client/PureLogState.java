/*
 * Keeps the client-side view state for two log sources, the game's latest.log and purelog.log, in
 * one lazily created instance. Live lines go into a bounded queue for each source. A daemon
 * consumer thread started by startConsumer drains those queues into the mod's LogBuffers and marks
 * the source dirty. The UI polls getDisplayData, which rebuilds a cached snapshot only when the
 * source is dirty and at least 250 ms have passed, or when a refresh is forced. Reload clicks go
 * through onActionClicked, which returns a popup decision first and reads the file into the buffer
 * only on RELOAD_CONFIRMED. Applying settings re-reads the options, trims both buffers to the new
 * caps and forces both sources to refresh.
 */
package de.vallenix.purelog.client;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebug;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFileReader;
import de.vallenix.purelog.core.LogSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public final class PureLogState {

    /**
     * The ordinal of each constant indexes runtimes, so CLIENT_LATEST uses slot 0 and
     * CLIENT_PURELOG uses slot 1; adding a constant needs a matching runtimes slot.
     */
    public enum PureLogSource { CLIENT_LATEST, CLIENT_PURELOG }

    /**
     * RELOAD goes through the enabled and confirm checks, while RELOAD_CONFIRMED reloads directly.
     */
    public enum Action {
        RELOAD,
        RELOAD_CONFIRMED
    }

    /**
     * Result of onActionClicked when no reload ran yet; a null return from that method instead
     * means the reload was already executed.
     */
    public static final class ReloadDecision {
        public enum Kind { NEED_POPUP, PROCEED, BLOCKED }
        public final Kind kind;
        /**
         * Counts raw text lines via Files.lines, not parsed entries, so it can differ from what a
         * reload would load.
         */
        public final long fileLines;
        public final int ramLines;
        public final String blockedReason;

        private ReloadDecision(Kind kind, long fileLines, int ramLines, String blockedReason) {
            this.kind = kind;
            this.fileLines = fileLines;
            this.ramLines = ramLines;
            this.blockedReason = blockedReason;
        }
        public static ReloadDecision needPopup(long fileLines, int ramLines) {
            return new ReloadDecision(Kind.NEED_POPUP, fileLines, ramLines, null);
        }
        /**
         * Blocked decisions carry zero counts, so only kind and reason are meaningful.
         */
        public static ReloadDecision blocked(String reason) {
            return new ReloadDecision(Kind.BLOCKED, 0, 0, reason);
        }
    }

    /**
     * Per-source UI flags, built fresh by each getReiterConfig call from the current settings,
     * file state and buffer size.
     */
    public static final class ReiterConfig {
        public final boolean visible;
        public final boolean showDate;
        public final boolean openButtonVisible;
        public final boolean reloadButtonEnabled;
        public final boolean reloadNeedsConfirm;
        public final boolean limitIconVisible;
        public final int cap;
        public final boolean atLimit;
        /**
         * getReiterConfig always passes null here.
         */
        public final String warningKey;

        ReiterConfig(boolean visible, boolean showDate, boolean openButtonVisible,
                     boolean reloadButtonEnabled, boolean reloadNeedsConfirm,
                     boolean limitIconVisible, int cap, boolean atLimit, String warningKey) {
            this.visible = visible;
            this.showDate = showDate;
            this.openButtonVisible = openButtonVisible;
            this.reloadButtonEnabled = reloadButtonEnabled;
            this.reloadNeedsConfirm = reloadNeedsConfirm;
            this.limitIconVisible = limitIconVisible;
            this.cap = cap;
            this.atLimit = atLimit;
            this.warningKey = warningKey;
        }
    }

    /**
     * The entries list is the cached snapshot itself, so repeated calls without a rebuild hand out
     * the same list and the same generation.
     */
    public static final class DisplayData {
        public final List<LogEntry> entries;
        public final int totalCount;
        public final int filteredCount;
        public final long generation;

        DisplayData(List<LogEntry> entries, int totalCount, int filteredCount, long generation) {
            this.entries = entries;
            this.totalCount = totalCount;
            this.filteredCount = filteredCount;
            this.generation = generation;
        }
    }

    /**
     * Cap while reduction is enabled for a source; CAP_OFF applies when it is disabled.
     */
    private static final int CAP_ON = 4000;
    private static final int CAP_OFF = 500_000;
    /**
     * Maximum entries moved per source in one consumer pass; with the 100 ms sleep that is at most
     * about 5000 entries per second per source.
     */
    public  static final int QUEUE_BATCH_SIZE = 500;
    /**
     * Once a source's queue holds this many entries, offer fails for further live lines.
     */
    public  static final int QUEUE_CAPACITY = 50_000;
    public  static final int DISPLAY_BATCH_MS = 250;
    private static final long CONSUMER_SLEEP_MS = 100L;

    /**
     * These defaults stay in effect when the mod or its settings are unavailable, because
     * reloadOptions then returns before assigning anything.
     */
    private boolean purelogFileEnabled = true;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private boolean purelogAppendEnabled = false;
    private boolean purelogReductionEnabled = true;

    private boolean latestFileEnabled = true;
    private boolean latestMemoryEnabled = true;
    private boolean latestReductionEnabled = true;

    /**
     * Created on first get(); get is synchronized so concurrent first calls create only one
     * instance.
     */
    private static PureLogState INSTANCE;

    public static synchronized PureLogState get() {
        if (INSTANCE == null) {
            INSTANCE = new PureLogState();
        }
        return INSTANCE;
    }

    private PureLogState() {
        reloadOptions();
    }

    private void reloadOptions() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        LogSettings s = mod.getClientLogSettings();
        if (s == null) return;

        this.purelogFileEnabled = s.isPurelogLogEnabled();
        this.purelogAppendEnabled = s.isPurelogLogAppend();
        this.purelogReductionEnabled = s.isPurelogLogReductionEnabled();

        this.latestFileEnabled = s.isLatestLogFileEnabled();
        this.latestMemoryEnabled = s.isLatestLogMemoryEnabled();
        this.latestReductionEnabled = s.isLatestLogReductionEnabled();
    }

    /**
     * With reduction on the cap is 4000, otherwise 500000, chosen separately for each source.
     */
    private int capFor(PureLogSource src) {
        if (src == PureLogSource.CLIENT_PURELOG) {
            return purelogReductionEnabled ? CAP_ON : CAP_OFF;
        } else {
            return latestReductionEnabled ? CAP_ON : CAP_OFF;
        }
    }

    /**
     * Without a game directory the file counts as inactive, even if its setting is enabled.
     */
    private boolean fileActiveFor(PureLogSource src) {
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) return false;
        return src == PureLogSource.CLIENT_PURELOG ? purelogFileEnabled : latestFileEnabled;
    }

    private boolean memoryActiveFor(PureLogSource src) {
        // The purelog source always reports memory as active, so its tab is always visible.
        return src == PureLogSource.CLIENT_PURELOG ? true : latestMemoryEnabled;
    }

    /**
     * Resolves to gameDir/logs/purelog.log or gameDir/logs/latest.log, or null when no game
     * directory is known.
     */
    private Path fileFor(PureLogSource src) {
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) return null;
        String name = (src == PureLogSource.CLIENT_PURELOG) ? "purelog.log" : "latest.log";
        return mod.getGameDir().resolve("logs").resolve(name);
    }

    private LogBuffer bufferFor(PureLogSource src) {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return null;
        return (src == PureLogSource.CLIENT_PURELOG) ? mod.getPurelogBuffer() : mod.getLatestBuffer();
    }

    /**
     * Per-source flags shared between the consumer thread, the logging callers and the UI; the
     * volatile fields make values written by one thread visible to the others.
     */
    private static final class SourceRuntime {
        final LinkedBlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
        final AtomicBoolean dirty = new AtomicBoolean(false);
        final AtomicBoolean forceRefresh = new AtomicBoolean(false);
        volatile long lastRenderMs = 0L;
        volatile long generation = 0L;
        volatile List<LogEntry> lastSnapshot = Collections.emptyList();
    }
    private final SourceRuntime[] runtimes = new SourceRuntime[] { new SourceRuntime(), new SourceRuntime() };

    private Thread consumerThread;
    private final AtomicBoolean consumerRunning = new AtomicBoolean(false);

    private SourceRuntime rt(PureLogSource src) { return runtimes[src.ordinal()]; }

    /**
     * getAndSet ensures only the false-to-true transition is logged, so repeated calls between
     * renders log once.
     */
    public void markDirty(PureLogSource src) {
        if (src == null) return;
        boolean wasDirty = rt(src).dirty.getAndSet(true);
        if (!wasDirty) {
            PureLogDebug.dev(PureLogDebug.Target.NEW_FILE, "[PureLogState] markDirty " + src);
        }
    }

    /**
     * Non-blocking so any logging thread can call it; entries stay in the queue until the consumer
     * runs.
     */
    public void onLiveLineAdded(PureLogSource src, LogEntry entry) {
        if (src == null || entry == null) return;
        SourceRuntime r = rt(src);
        // When the queue is full the entry is dropped.
        if (!r.queue.offer(entry)) {
        }
    }

    /**
     * Calling it again while running does nothing; the daemon flag keeps this thread from holding
     * the JVM open on exit.
     */
    public synchronized void startConsumer() {
        if (consumerRunning.get()) return;
        consumerRunning.set(true);
        consumerThread = new Thread(this::runConsumerLoop, "PureLogState-Consumer");
        consumerThread.setDaemon(true);
        consumerThread.start();
    }

    /**
     * The interrupt wakes the consumer from its sleep so it exits promptly; entries still queued
     * are left in the queue.
     */
    public synchronized void stopConsumer() {
        consumerRunning.set(false);
        if (consumerThread != null) {
            consumerThread.interrupt();
            consumerThread = null;
        }
    }

    private void runConsumerLoop() {
        List<LogEntry> batch = new ArrayList<>(QUEUE_BATCH_SIZE);
        while (consumerRunning.get()) {
            try {
                for (int i = 0; i < runtimes.length; i++) {
                    SourceRuntime r = runtimes[i];
                    batch.clear();
                    // Takes at most 500 entries; any remainder waits for the next pass, about 100
                    // ms later.
                    r.queue.drainTo(batch, QUEUE_BATCH_SIZE);

                    if (!batch.isEmpty()) {
                        // Maps the loop index back to a source through values(), which matches
                        // runtimes because both follow ordinal order.
                        LogBuffer buf = bufferFor(PureLogSource.values()[i]);
                        if (buf != null) {
                            for (int k = 0; k < batch.size(); k++) buf.add(batch.get(k));
                        }
                        // Marks the source dirty even when no buffer exists, so the next
                        // getDisplayData still rebuilds its snapshot.
                        r.dirty.set(true);
                    }
                }
                Thread.sleep(CONSUMER_SLEEP_MS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                PureLogDebug.dev(PureLogDebug.Target.NEW_FILE, "[PureLogState] Consumer-Fehler: " + t);
            }
        }
    }

    public ReiterConfig getReiterConfig(PureLogSource src) {
        // A tab is shown if either memory or the file is active for the source.
        boolean visible = memoryActiveFor(src) || fileActiveFor(src);

        boolean fileActive = fileActiveFor(src);
        Path file = fileFor(src);
        boolean fileExists = (file != null && Files.exists(file));

        LogBuffer buf = bufferFor(src);
        int cap = capFor(src);
        int size = (buf == null) ? 0 : buf.size();
        // With a cap of 4000 and 4000 buffered entries, atLimit is true.
        boolean atLimit = size >= cap;

        // Opening, reloading and confirming all depend on an active file that exists on disk.
        boolean openButtonVisible = fileActive && fileExists;
        boolean reloadButtonEnabled = fileActive && fileExists;
        boolean reloadNeedsConfirm = fileActive && fileExists;

        String warningKey = null;

        return new ReiterConfig(
                visible,
                false,
                openButtonVisible,
                reloadButtonEnabled,
                reloadNeedsConfirm,
                atLimit,
                cap,
                atLimit,
                warningKey
        );
    }

    /**
     * For example, if the source is dirty and the last rebuild was 300 ms ago, a new snapshot is
     * built; if it was 100 ms ago, the old snapshot is returned and dirty stays set for a later
     * call.
     */
    public DisplayData getDisplayData(PureLogSource src) {
        SourceRuntime r = rt(src);
        long now = System.currentTimeMillis();
        boolean due = (now - r.lastRenderMs) >= DISPLAY_BATCH_MS;
        // The force flag is consumed on every call, even when a rebuild would happen anyway.
        boolean force = r.forceRefresh.getAndSet(false);

        if ((r.dirty.get() && due) || force) {
            // Dirty is cleared before the snapshot is taken, so entries the consumer adds
            // meanwhile set it again and are picked up next time.
            r.dirty.set(false);
            r.lastRenderMs = now;

            LogBuffer buf = bufferFor(src);
            List<LogEntry> snap = (buf == null) ? Collections.emptyList() : buf.snapshot();
            r.lastSnapshot = snap;
            r.generation++;

            PureLogDebug.dev(PureLogDebug.Target.NEW_FILE, "[PureLogState] getDisplayData " + src + " gen=" + r.generation + " size=" + snap.size());
        }

        return new DisplayData(r.lastSnapshot, r.lastSnapshot.size(), r.lastSnapshot.size(), r.generation);
    }

    public ReloadDecision onActionClicked(PureLogSource src, Action action) {
        if (src == null || action == null) return ReloadDecision.blocked("null");

        if (action == Action.RELOAD) {
            ReiterConfig cfg = getReiterConfig(src);
            if (!cfg.reloadButtonEnabled) {
                return ReloadDecision.blocked("reload_disabled");
            }
            if (cfg.reloadNeedsConfirm) {
                // Reads the whole file on the calling thread to count lines for the popup.
                long fileLines = countFileLines(fileFor(src));
                LogBuffer buf = bufferFor(src);
                int ramLines = (buf == null) ? 0 : buf.size();
                return ReloadDecision.needPopup(fileLines, ramLines);
            } else {
                executeReload(src);
                return null;
            }
        } else if (action == Action.RELOAD_CONFIRMED) {
            executeReload(src);
            return null;
        }
        return ReloadDecision.blocked("unknown_action");
    }

    /**
     * Replaces the buffer contents with the newest entries from the log file, up to the source's
     * cap.
     */
    private void executeReload(PureLogSource src) {
        Path file = fileFor(src);
        LogBuffer buf = bufferFor(src);
        if (file == null || buf == null || !Files.exists(file)) {
            PureLogDebug.dev(PureLogDebug.Target.NEW_FILE, "[PureLogState] executeReload: Datei fehlt oder Buffer null");
            return;
        }
        try {
            buf.clear();

            int cap = capFor(src);
            buf.trimTo(cap);

            LogFileReader reader = new LogFileReader(file);
            List<LogEntry> entries = reader.readAll();

            // If the file yields 10000 entries with a cap of 4000, copying starts at index 6000 so
            // the newest 4000 are kept; shorter files start at 0.
            int from = Math.max(0, entries.size() - cap);
            for (int i = from; i < entries.size(); i++) {
                buf.add(entries.get(i));
            }

            buf.trimTo(cap);
            // Setting both flags makes the next getDisplayData rebuild at once, ignoring the 250
            // ms interval.
            rt(src).forceRefresh.set(true);
            rt(src).dirty.set(true);
            PureLogDebug.log(PureLogDebug.Target.NEW_FILE, "[PureLogState] executeReload " + src + ": datei=" + entries.size() + " cap=" + cap + " ramNachher=" + buf.size());
        } catch (Throwable t) {
            PureLogDebug.log(PureLogDebug.Target.NEW_FILE, "[PureLogState] executeReload Fehler: " + t);
        }
    }

    /**
     * Returns 0 when the file is missing or reading fails, for example on undecodable bytes, so
     * the popup can show 0 file lines.
     */
    private static long countFileLines(Path file) {
        if (file == null || !Files.exists(file)) return 0L;
        try (Stream<String> lines = Files.lines(file)) {
            return lines.count();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Caps are recomputed from the reloaded options, so switching reduction on trims each buffer
     * to 4000 entries.
     */
    public void onSettingsApplied() {
        reloadOptions();

        PureLog mod = PureLog.getInstance();
        if (mod == null) return;

        LogBuffer purelogBuf = mod.getPurelogBuffer();
        if (purelogBuf != null) {
            int cap = purelogReductionEnabled ? CAP_ON : CAP_OFF;
            if (purelogBuf.capacity() > cap) {
                purelogBuf.trimTo(cap);
            } else if (purelogBuf.capacity() < cap) {
                purelogBuf.trimTo(cap);
            }
        }

        LogBuffer latestBuf = mod.getLatestBuffer();
        if (latestBuf != null) {
            int cap = latestReductionEnabled ? CAP_ON : CAP_OFF;
            latestBuf.trimTo(cap);
        }

        // Forces both sources to rebuild on their next getDisplayData call so the new caps show
        // immediately.
        for (int i = 0; i < runtimes.length; i++) {
            runtimes[i].forceRefresh.set(true);
            runtimes[i].dirty.set(true);
        }

        PureLogDebug.dev(PureLogDebug.Target.NEW_FILE, "[PureLogState] onSettingsApplied: purelogReduction=" + purelogReductionEnabled + " latestReduction=" + latestReductionEnabled);
    }
}
