package de.vallenix.purelog.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Deduplication helper for DEBUG/DEBUG-DEV messages.
 * <p>
 * Shows a given key only once and accumulates repetitions silently.
 * The caller can later {@link #emitSummary()} to write a collapsed summary line
 * per key, e.g. "1x gemeldet, 78x aufgetreten".
 */
public final class PureLogDebugDedup {

    private PureLogDebugDedup() {}

    /**
     * Upper bound on summary lines per emitSummary call; further keys are collapsed into one
     * notice.
     */
    private static final int MAX_SUMMARY_LINES = 200;

    private static final class Entry {
        long firstSeenMs;
        long count;
        boolean emitted;
        boolean dev; // whether this entry is DEBUG-DEV
    }

    /**
     * Shared across threads; keys stay until reset() is called, and emitSummary does not remove
     * them.
     */
    private static final Map<String, Entry> seen = new ConcurrentHashMap<>();

    /** Register a DEBUG message key; emits once and counts repetitions. */
    public static void debugOnce(String key, String msg) {
        if (key == null || key.isEmpty()) return;
        // Calls made while debug is off are neither logged nor counted.
        if (!PureLogDebug.isEnabled()) return;
        record(key, msg, false);
    }

    /** Register a DEBUG-DEV message key; emits once and counts repetitions. */
    public static void devOnce(String key, String msg) {
        if (key == null || key.isEmpty()) return;
        if (!PureLogDebug.isDevEnabled()) return;
        record(key, msg, true);
    }

    private static synchronized void record(String key, String msg, boolean isDev) {
        Entry e = seen.computeIfAbsent(key, k -> new Entry());
        // The latest call decides whether the key is summarised as DEBUG or DEBUG-DEV.
        e.dev = isDev;
        e.count++;
        // Only the first occurrence is written, as "[dedup:key] msg"; later ones only raise the
        // count.
        if (!e.emitted) {
            e.emitted = true;
            e.firstSeenMs = System.currentTimeMillis();
            // Emit exactly once per key
            if (isDev) {
                // Always addressed to PURELOG_LOG, although writeToPurelog may still redirect it
                // to purelog-debug.log.
                PureLogDebug.log(
                        PureLogDebug.Target.PURELOG_LOG,
                        "DEBUG-DEV", "purelog", null, "PureLog/Dev-Dedup",
                        "[dedup:" + key + "] " + msg
                );
            } else {
                PureLogDebug.log(
                        PureLogDebug.Target.PURELOG_LOG,
                        "DEBUG", "purelog", null, "PureLog/Dedup",
                        "[dedup:" + key + "] " + msg
                );
            }
        }
    }

    /**
     * Emit a single summary line per registered key that occurred more than once.
     */
    public static void emitSummary() {
        // Needs the plain debug switch, even for DEBUG-DEV entries.
        if (!PureLogDebug.isEnabled()) return;
        if (seen.isEmpty()) return;
        int written = 0;
        for (Map.Entry<String, Entry> mapEntry : seen.entrySet()) {
            Entry e = mapEntry.getValue();
            // Keys seen only once already have their single line and get no summary.
            if (e.count <= 1) continue;
            // The 201st repeated key writes the notice instead and stops, so at most 200 summaries
            // plus one notice.
            if (written++ >= MAX_SUMMARY_LINES) {
                PureLogDebug.log(
                        PureLogDebug.Target.PURELOG_LOG,
                        "DEBUG", "purelog", null, "PureLog/Dedup-Summary",
                        "[dedup] Weitere Eintraege unterdrueckt (mehr als " + MAX_SUMMARY_LINES + " verschiedene Schluessel)."
                );
                return;
            }
            // Whole seconds since the first occurrence, e.g. first seen 2500 ms ago gives "in 2s".
            long seconds = (System.currentTimeMillis() - e.firstSeenMs) / 1000L;
            if (e.dev) {
                PureLogDebug.log(
                        PureLogDebug.Target.PURELOG_LOG,
                        "DEBUG-DEV", "purelog", null, "PureLog/Dev-Dedup-Summary",
                        "[dedup:" + mapEntry.getKey() + "] 1x gemeldet, " + e.count + "x aufgetreten in " + seconds + "s."
                );
            } else {
                PureLogDebug.log(
                        PureLogDebug.Target.PURELOG_LOG,
                        "DEBUG", "purelog", null, "PureLog/Dedup-Summary",
                        "[dedup:" + mapEntry.getKey() + "] 1x gemeldet, " + e.count + "x aufgetreten in " + seconds + "s."
                );
            }
        }
    }

    /** Clears all recorded keys. */
    public static void reset() {
        seen.clear();
    }
}
