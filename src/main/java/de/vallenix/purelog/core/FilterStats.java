package de.vallenix.purelog.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Thread-safe holder for the per-rule, per-level and min-level hit counters plus the since-reset timestamp.
 * Rule counters are keyed by (value, regex, level, mod), with value and mod compared case-insensitively.
 */
public final class FilterStats {

    /** Composite rule key. */
    private static final class Key {
        final String value;
        final boolean regex;
        final LogLevel level;
        final String mod;

        Key(String value, boolean regex, LogLevel level, String mod) {
            // Lowercasing with Locale.ROOT makes "Error" and "ERROR" share one counter whatever
            // the default locale is. Null becomes "" so equals never dereferences null.
            this.value = value == null ? "" : value.toLowerCase(java.util.Locale.ROOT);
            this.regex = regex;
            this.level = level;
            // Null and empty mods both become null, so they count as the same key.
            this.mod = (mod == null || mod.isEmpty()) ? null : mod.toLowerCase(java.util.Locale.ROOT);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Key other = (Key) o;
            return regex == other.regex
                    && level == other.level
                    && value.equals(other.value)
                    && Objects.equals(mod, other.mod);
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, which keeps HashMap lookups consistent.
            return Objects.hash(value, regex, level, mod);
        }
    }

    private final Map<Key, Long> ruleCounters = new HashMap<>();
    private final Map<Key, String> ruleDisplayValue = new HashMap<>(); // preserve the original-case value for display
    private final Map<Key, String> ruleDisplayMod = new HashMap<>();   // preserve the original-case optional mod for display
    private final Map<LogLevel, Long> byLevel = new EnumMap<>(LogLevel.class);
    private long byMinLevel = 0;
    private long lastResetMillis = System.currentTimeMillis();

    public synchronized void incrementRule(String value, boolean regex) {
        incrementRule(value, regex, null, null);
    }

    public synchronized void incrementRule(String value, boolean regex, LogLevel level, String mod) {
        // Null or empty values are never counted. getRule on them therefore always returns 0.
        if (value == null || value.isEmpty()) return;
        Key k = new Key(value, regex, level, mod);
        ruleCounters.merge(k, 1L, Long::sum);
        // First time we see this key, remember the original-case value (and mod) for the snapshot.
        ruleDisplayValue.putIfAbsent(k, value);
        if (mod != null && !mod.isEmpty()) {
            ruleDisplayMod.putIfAbsent(k, mod);
        }
    }

    /**
     * Only matches keys counted without a level and without a mod. Counts recorded with a level or
     * mod are not included.
     */
    public synchronized long getRule(String value, boolean regex) {
        Key key = new Key(value, regex, null, null);
        return ruleCounters.getOrDefault(key, 0L);
    }

    public synchronized long getRule(String value, boolean regex, LogLevel level, String mod) {
        Key key = new Key(value, regex, level, mod);
        return ruleCounters.getOrDefault(key, 0L);
    }

    /** Sum across all rule keys. */
    public synchronized long ruleTotal() {
        long total = 0L;
        for (long c : ruleCounters.values()) {
            total += c;
        }
        return total;
    }

    public synchronized void incrementLevel(LogLevel level) {
        if (level == null) return;
        byLevel.merge(level, 1L, Long::sum);
    }

    public synchronized long getByLevel(LogLevel level) {
        if (level == null) return 0L;
        return byLevel.getOrDefault(level, 0L);
    }

    public synchronized long levelTotal() {
        long total = 0L;
        for (long c : byLevel.values()) {
            total += c;
        }
        return total;
    }

    public synchronized void incrementMinLevel() {
        byMinLevel++;
    }

    public synchronized long minLevelTotal() {
        return byMinLevel;
    }

    public synchronized void reset() {
        ruleCounters.clear();
        // The display maps are cleared along with the counters, so the first hit after a reset
        // sets the casing again.
        ruleDisplayValue.clear();
        ruleDisplayMod.clear();
        byLevel.clear();
        byMinLevel = 0;
        lastResetMillis = System.currentTimeMillis();
    }

    public synchronized long lastResetMillis() {
        return lastResetMillis;
    }

    /**
     * Snapshot of the per-rule counter map. Each entry carries the original-case value and mod, the regex flag
     * and the level of its rule key.
     */
    public synchronized List<RuleEntry> ruleSnapshot() {
        List<RuleEntry> out = new ArrayList<>(ruleCounters.size());
        for (Map.Entry<Key, Long> e : ruleCounters.entrySet()) {
            Key k = e.getKey();
            // Every counted key also gets a display value, so the lowercased fallback is only a
            // guard.
            String display = ruleDisplayValue.getOrDefault(k, k.value);
            String displayMod = ruleDisplayMod.get(k);
            out.add(new RuleEntry(display, k.regex, k.level, displayMod, e.getValue()));
        }
        // Row order follows HashMap iteration, not the order rules were first hit.
        return Collections.unmodifiableList(out);
    }

    /** Snapshot of the per-level counter map, in enum order. */
    public synchronized Map<LogLevel, Long> levelSnapshot() {
        // Copying into a new EnumMap keeps later increments out of the snapshot and gives enum
        // declaration order.
        return Collections.unmodifiableMap(new EnumMap<>(byLevel));
    }

    /** Stats row: original-case rule value plus its regex flag, level, mod and the counter. */
    public static final class RuleEntry {
        public final String value;
        public final boolean regex;
        public final LogLevel level;
        public final String mod;
        public final long count;

        public RuleEntry(String value, boolean regex, LogLevel level, String mod, long count) {
            this.value = value;
            this.regex = regex;
            this.level = level;
            this.mod = mod;
            this.count = count;
        }

        public RuleEntry(String value, boolean regex, long count) {
            this(value, regex, null, null, count);
        }
    }
}
