/*
 * Bounded in-memory store of log entries in arrival order, oldest first. add folds continuation
 * lines such as stack-trace frames into the previous entry instead of storing them separately, and
 * drops the oldest entries once capacity is reached. Counters track entries received and dropped.
 * Every public method synchronizes on the buffer, and the snapshot methods return new lists.
 */
package de.vallenix.purelog.core;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public final class LogBuffer {

    public static final int MIN_CAPACITY = 500;

    public static final int MAX_CAPACITY = 500_000;

    public static final int REDUCED_CAPACITY = 4_000;

    public static final int DEFAULT_CAPACITY = 500_000;

    private int capacity;
    private final Deque<LogEntry> entries;
    private long totalReceived;
    private long totalDropped;

    /**
     * Capacity is clamped into MIN_CAPACITY..MAX_CAPACITY, so 100 becomes 500 and 1,000,000
     * becomes 500,000. The deque starts with at most 8,192 slots and grows as needed.
     */
    public LogBuffer(int requestedCapacity) {
        this.capacity = clamp(requestedCapacity);
        this.entries = new ArrayDeque<>(Math.min(this.capacity, 8_192));
    }

    public LogBuffer() {
        this(DEFAULT_CAPACITY);
    }

    private static int clamp(int c) {
        return Math.max(MIN_CAPACITY, Math.min(MAX_CAPACITY, c));
    }

    public synchronized void add(LogEntry entry) {
        if (entry == null) return;
        // An entry counts as a continuation when its message looks like part of a stack trace or
        // its raw line lacks a leading "[...:...]" timestamp. It then replaces the last entry with
        // a merged one. A merge leaves the size unchanged, so no eviction is needed, but
        // totalReceived still grows. The first entry in an empty buffer is never merged.
        if (!entries.isEmpty()
                && (isContinuationMessage(entry.message()) || rawLineHasNoLeadingTimestamp(entry.rawLine()))) {
            LogEntry prev = entries.pollLast();
            if (prev != null) {
                LogEntry merged = mergeWithPrev(prev, entry);
                entries.addLast(merged);
                totalReceived++;
                return;
            }
        }
        // Evicts from the head until there is room, so after an add the size never exceeds
        // capacity. Each eviction counts as dropped.
        while (entries.size() >= capacity) {
            entries.pollFirst();
            totalDropped++;
        }
        entries.addLast(entry);
        totalReceived++;
    }

    /**
     * True for messages starting with a tab or two spaces. Also true when the text after leading
     * blanks begins with "at ", "Caused by:", "Suppressed:", "... " or a throwable class name, and
     * for multi-line messages containing a tab-indented "at ".
     */
    private static boolean isContinuationMessage(String msg) {
        if (msg == null || msg.isEmpty()) return false;
        char first = msg.charAt(0);
        if (first == '\t') return true;
        if (first == ' ' && msg.length() > 1 && msg.charAt(1) == ' ') return true;
        int i = 0, n = msg.length();
        while (i < n && (msg.charAt(i) == ' ' || msg.charAt(i) == '\t')) i++;
        if (i < n) {
            String rest = msg.substring(i);
            if (rest.startsWith("at ")) return true;                     // Stack trace
            if (rest.startsWith("Caused by:")) return true;            // Chained
            if (rest.startsWith("Suppressed:")) return true;
            if (rest.startsWith("... ")) return true;
            if (looksLikeThrowableHead(rest)) return true;
        }
        if (msg.indexOf('\n') >= 0 && msg.indexOf("\tat ") >= 0) return true;  // Multi-line mit Stack
        return false;
    }

    /**
     * Accepts text that contains Exception, Error or Throwable and runs only letters, digits or
     * underscores up to a dot. "java.lang.IllegalStateException: boom" reaches '.' at index 4 and
     * passes. "Error while loading" hits a space before any dot, and "NullPointerException" has no
     * dot, so both fail.
     */
    private static boolean looksLikeThrowableHead(String s) {
        if (s == null || s.isEmpty()) return false;
        char first = s.charAt(0);
        if (first == '[') return false;      // Timestamp / Markup
        if (!(s.contains("Exception") || s.contains("Error") || s.contains("Throwable"))) return false;
        int dot = -1, space = -1;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '.') { dot = k; break; }
            if (c == ' ' || c == '\t') { space = k; break; }
            if (!(Character.isLetterOrDigit(c) || c == '_')) return false;
        }
        if (dot < 0) return false;
        if (space >= 0 && space < dot) return false;
        return true;
    }

    /**
     * A line counts as timestamped only if it starts with '[' and the text up to the first ']'
     * contains ':'. "[12:00:01] [main/INFO]: x" is timestamped; "[main/INFO]: x" is not, because
     * its first bracket holds no colon. A null raw line counts as timestamped and an empty one as
     * not.
     */
    private static boolean rawLineHasNoLeadingTimestamp(String rawLine) {
        if (rawLine == null) return false;
        if (rawLine.isEmpty()) return true;
        if (rawLine.charAt(0) != '[') return true;
        int close = rawLine.indexOf(']');
        if (close < 0) return true;
        String inner = rawLine.substring(1, close);
        return inner.indexOf(':') < 0;
    }

    /**
     * Keeps every field of the earlier entry, including its time and raw line. The two messages
     * are joined with the platform line separator, with "" standing in for a null message.
     */
    private static LogEntry mergeWithPrev(LogEntry prev, LogEntry cont) {
        String merged = (prev.message() == null ? "" : prev.message())
                + System.lineSeparator()
                + (cont.message() == null ? "" : cont.message());
        return new LogEntry(
                prev.time(),
                prev.level(),
                prev.logger(),
                merged,
                prev.thread(),
                prev.throwableClass(),
                prev.rawLine(),
                prev.source(),
                prev.mod(),
                prev.blockSource(),
                prev.origin(),
                prev.severity(),
                prev.customBlocks());
    }

    public synchronized List<LogEntry> snapshot() {
        return new ArrayList<>(entries);
    }

    public synchronized List<LogEntry> snapshotFiltered(LogFilter filter) {
        List<LogEntry> out = new ArrayList<>(entries.size());
        for (LogEntry e : entries) {
            if (filter == null || filter.accept(e)) out.add(e);
        }
        return out;
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized int capacity() {
        return capacity;
    }

    /**
     * Shrinking drops the oldest entries at once and counts them as dropped; growing only raises
     * the limit.
     */
    public synchronized void trimTo(int newCapacity) {
        this.capacity = clamp(newCapacity);
        while (entries.size() > capacity) {
            entries.pollFirst();
            totalDropped++;
        }
    }

    public synchronized long totalReceived() {
        return totalReceived;
    }

    public synchronized long totalDropped() {
        return totalDropped;
    }

    public synchronized void clear() {
        entries.clear();
        totalReceived = 0;
        totalDropped = 0;
    }

    /**
     * Entries without a time are always kept. Removals add to totalDropped but leave totalReceived
     * unchanged.
     */
    public synchronized int removeOlderThan(Instant cutoff) {
        if (cutoff == null) return 0;
        int removed = 0;
        Iterator<LogEntry> it = entries.iterator();
        while (it.hasNext()) {
            LogEntry e = it.next();
            if (e == null || e.time() == null) continue;
            if (e.time().isBefore(cutoff)) {
                it.remove();
                removed++;
            }
        }
        if (removed > 0) totalDropped += removed;
        return removed;
    }

    /**
     * Returns one count per level, indexed by LogLevel ordinal.
     */
    public synchronized int[] countByLevel() {
        int[] counts = new int[LogLevel.values().length];
        for (LogEntry e : entries) counts[e.level().ordinal()]++;
        return counts;
    }

    public synchronized Instant oldestTimestamp() {
        if (entries.isEmpty()) return null;
        LogEntry first = entries.peekFirst();
        return first == null ? null : first.time();
    }

    public synchronized long receivedSince(Instant since) {
        long n = 0;
        // Entries without a time are counted as recent.
        for (LogEntry e : entries) if (e.time() == null || !e.time().isBefore(since)) n++;
        return n;
    }
}
