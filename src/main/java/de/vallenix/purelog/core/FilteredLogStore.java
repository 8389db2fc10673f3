package de.vallenix.purelog.core;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Bounded ring buffer of the most recent filtered log entries across all rules, plus a mutation revision.
 *
 * <p>Per-rule views are built on demand by scanning the global ring, so each per-rule snapshot or count is O(N).</p>
 *
 * <p>Default 500 000 entries, range 4 000 to 500 000 (clamped on set).</p>
 *
 * <p>Counters for stats live on {@link FilterStats}, not here. This store only holds raw payloads for viewing / export.</p>
 */
public final class FilteredLogStore {

    /** Largest cap. */
    public static final int CAPACITY_LARGE = 500_000;
    /** Smallest cap. */
    public static final int CAPACITY_SMALL = 4_000;
    /**
     * The default is the largest cap, so a store built with the no-arg constructor can hold up to
     * 500 000 entries.
     */
    public static final int CAPACITY_DEFAULT = CAPACITY_LARGE;

    /** @deprecated no longer used as a per-rule limit. Use {@link #capacity()} for the global cap. */
    @Deprecated
    public static final int MAX_PER_RULE = CAPACITY_SMALL;

    public static final class Entry {
        private final RuleKey ruleKey;
        private final LogEntry logEntry;

        Entry(RuleKey ruleKey, LogEntry logEntry) {
            this.ruleKey = ruleKey;
            this.logEntry = logEntry;
        }

        /**
         * Returns the lowercased rule value, not the casing the caller passed to add.
         */
        public String value() {
            return ruleKey.value;
        }

        public boolean regex() {
            return ruleKey.regex;
        }

        public LogLevel level() {
            return ruleKey.level;
        }

        public String mod() {
            return ruleKey.mod;
        }

        public LogEntry logEntry() {
            return logEntry;
        }

        public String source() {
            return logEntry == null ? null : logEntry.source();
        }
    }

    static final class RuleKey {
        final String value;
        final boolean regex;
        final LogLevel level;
        final String mod;

        /**
         * Normalizes exactly like FilterStats.Key (ROOT lowercase, null for an empty mod). If the
         * two differ, buffered entries and counters for one rule stop lining up.
         */
        RuleKey(String value, boolean regex, LogLevel level, String mod) {
            this.value = value == null ? "" : value.toLowerCase(java.util.Locale.ROOT);
            this.regex = regex;
            this.level = level;
            this.mod = (mod == null || mod.isEmpty()) ? null : mod.toLowerCase(java.util.Locale.ROOT);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RuleKey)) return false;
            RuleKey other = (RuleKey) o;
            return regex == other.regex
                    && level == other.level
                    && value.equals(other.value)
                    && Objects.equals(mod, other.mod);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, regex, level, mod);
        }
    }

    private int capacity;
    private final Deque<Entry> entries;
    /** Monotonic counter bumped on every mutation, so screens can detect changes without snapshotting the full list. */
    private long revision = 0;

    public FilteredLogStore() {
        this(CAPACITY_DEFAULT);
    }

    public FilteredLogStore(int initialCapacity) {
        // For example, 100 becomes 4 000 and 1 000 000 becomes 500 000.
        this.capacity = clamp(initialCapacity);
        // Initial deque size is bounded so a default 500 K cap doesn't allocate 500 K slots upfront.
        this.entries = new ArrayDeque<>(Math.min(this.capacity, 8192));
    }

    private static int clamp(int c) {
        if (c < CAPACITY_SMALL) return CAPACITY_SMALL;
        if (c > CAPACITY_LARGE) return CAPACITY_LARGE;
        return c;
    }

    public synchronized void add(String value, boolean regex, LogLevel level, String mod, LogEntry entry) {
        add(value, regex, level, mod, null, entry);
    }

    /**
     * Adds a captured entry against the given rule key. The optional {@code sourceName} is attached to the stored
     * entry only when the entry carries no {@link LogEntry#source()} of its own.
     */
    public synchronized void add(String value, boolean regex, LogLevel level, String mod, String sourceName, LogEntry entry) {
        if (entry == null) return;
        if (value == null) return;
        LogEntry stored = entry;
        // The entry is copied only to fill in a missing source. An existing non-empty source is
        // never replaced.
        if (sourceName != null && !sourceName.isEmpty()
                && (entry.source() == null || entry.source().isEmpty())) {
            stored = new LogEntry(
                    entry.time(),
                    entry.level(),
                    entry.logger(),
                    entry.message(),
                    entry.thread(),
                    entry.throwableClass(),
                    entry.rawLine(),
                    sourceName);
        }
        // Evicting before the append keeps size at most capacity. With 4 000 entries and a cap of
        // 4 000, the oldest is dropped and then the new one is added.
        while (entries.size() >= capacity) {
            entries.pollFirst();
        }
        entries.addLast(new Entry(new RuleKey(value, regex, level, mod), stored));
        // One increment per add, whether or not an eviction happened.
        revision++;
    }

    /** Per-rule snapshot, scanned from the global ring. Caller should not mutate. O(N) on every call. */
    public synchronized List<LogEntry> snapshotForKey(String value, boolean regex, LogLevel level, String mod) {
        if (value == null || value.isEmpty()) {
            return Collections.emptyList();
        }
        // The lookup is normalized the same way, so "ERROR" matches entries added as "Error".
        RuleKey key = new RuleKey(value, regex, level, mod);
        List<LogEntry> out = new ArrayList<>();
        // Results come back oldest first in a fresh list.
        for (Entry e : entries) {
            if (key.equals(e.ruleKey)) {
                out.add(e.logEntry);
            }
        }
        return out;
    }

    public synchronized int sizeForKey(String value, boolean regex, LogLevel level, String mod) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        RuleKey key = new RuleKey(value, regex, level, mod);
        int n = 0;
        for (Entry e : entries) {
            if (key.equals(e.ruleKey)) n++;
        }
        return n;
    }

    /** Snapshot of every buffered entry with its rule key, in capture order. */
    public synchronized List<Entry> snapshotAllEntries() {
        return new ArrayList<>(entries);
    }

    /** Snapshot of every buffered entry across all rules, in capture order. */
    public synchronized List<LogEntry> snapshotAll() {
        List<LogEntry> out = new ArrayList<>(entries.size());
        for (Entry e : entries) {
            out.add(e.logEntry);
        }
        return out;
    }

    /** Total number of buffered entries across all rules. */
    public synchronized int sizeAll() {
        return entries.size();
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Number of buffered entries whose timestamp is at or after {@code cutoffMs}. Entries without a timestamp are
     * skipped so they never count toward a rate window.
     */
    public synchronized long countInWindow(long cutoffMs) {
        long n = 0;
        for (Entry e : entries) {
            Instant t = e.logEntry.time();
            if (t == null) continue;
            // The cutoff is inclusive: an entry stamped exactly at cutoffMs counts. A cutoff of
            // now minus 60 000 covers the last minute.
            if (t.toEpochMilli() < cutoffMs) continue;
            n++;
        }
        return n;
    }

    /** Per rule windowed count. O(N) over the global ring. */
    public synchronized long countForKeyInWindow(String value, boolean regex, LogLevel level, String mod, long cutoffMs) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        RuleKey key = new RuleKey(value, regex, level, mod);
        long n = 0;
        for (Entry e : entries) {
            if (!key.equals(e.ruleKey)) continue;
            Instant t = e.logEntry.time();
            if (t == null) continue;
            if (t.toEpochMilli() < cutoffMs) continue;
            n++;
        }
        return n;
    }

    /**
     * Adjusts the cap. Trims oldest entries when shrinking. The new cap is clamped to [CAPACITY_SMALL, CAPACITY_LARGE].
     * Bumps the revision when entries were trimmed.
     */
    public synchronized void setCapacity(int newCapacity) {
        int clamped = clamp(newCapacity);
        // An unchanged cap returns early. Growing the cap never bumps the revision because nothing
        // is trimmed.
        if (clamped == capacity) return;
        this.capacity = clamped;
        boolean changed = false;
        // Shrinking drops the oldest entries. For example, 10 000 entries under a new cap of 4 000
        // loses the first 6 000.
        while (entries.size() > capacity) {
            entries.pollFirst();
            changed = true;
        }
        if (changed) {
            revision++;
        }
    }

    /** Same as {@link #setCapacity(int)}. */
    public synchronized void trimToCurrentLimit(int newCapacity) {
        setCapacity(newCapacity);
    }

    public synchronized int capacity() {
        return capacity;
    }

    public synchronized long revision() {
        return revision;
    }

    /** Timestamp of the oldest buffered entry, or {@code null} if the ring is empty. */
    public synchronized Instant oldestTimestamp() {
        if (entries.isEmpty()) {
            return null;
        }
        Entry first = entries.peekFirst();
        // Can still return null for a non-empty ring when the oldest entry has no timestamp.
        if (first == null || first.logEntry == null) {
            return null;
        }
        return first.logEntry.time();
    }

    public synchronized void removeRule(String value, boolean regex, LogLevel level, String mod) {
        if (value == null || value.isEmpty()) return;
        RuleKey key = new RuleKey(value, regex, level, mod);
        boolean changed = entries.removeIf(e -> key.equals(((Entry) e).ruleKey));
        // The revision only moves when at least one entry matched the rule.
        if (changed) {
            revision++;
        }
    }

    public synchronized void clear() {
        // Clearing an already empty store leaves the revision unchanged, so watchers see no
        // change.
        if (entries.isEmpty()) return;
        entries.clear();
        revision++;
    }
}
