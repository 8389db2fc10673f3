/*
 * Turns a typed level name into a LogLevel. It tries an exact enum name in any letter case, then
 * an alias from the en_us language table, then one from the current locale's table. Alias tables
 * are built lazily per locale from comma-separated language values and stay cached until
 * clearCache.
 */
package de.vallenix.purelog.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LevelAliasResolver {

    private static final Map<String, Map<String, LogLevel>> CACHE = new HashMap<>();

    private LevelAliasResolver() {
    }

    /**
     * Returns null for null, empty, whitespace-only or unknown input. valueOf gets the untrimmed
     * value, so with surrounding spaces only the alias lookup, which trims, can succeed.
     */
    public static LogLevel resolve(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return LogLevel.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
        }
        String needle = value.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return null;

        LogLevel en = lookupIn("en_us", needle);
        if (en != null) return en;

        String locale = LangResolver.getLocaleKey();
        // English is checked first, so an alias found in both tables resolves by its en_us entry.
        // The locale table is skipped when the locale is en_us itself.
        if (locale != null && !locale.equalsIgnoreCase("en_us")) {
            LogLevel loc = lookupIn(locale.toLowerCase(Locale.ROOT), needle);
            if (loc != null) return loc;
        }
        return null;
    }

    private static LogLevel lookupIn(String locale, String needle) {
        Map<String, LogLevel> table = tableFor(locale);
        return table.get(needle);
    }

    /**
     * Synchronized so the shared HashMap is never built or filled by two threads at once. A locale
     * with no entries still caches an empty table. Because of putIfAbsent, an alias listed under
     * several levels maps to the earliest level in LogLevel.values() order.
     */
    private static synchronized Map<String, LogLevel> tableFor(String locale) {
        Map<String, LogLevel> cached = CACHE.get(locale);
        if (cached != null) return cached;

        Map<String, LogLevel> table = new HashMap<>();
        for (LogLevel level : LogLevel.values()) {
            String key = "purelog.search.level." + level.name().toLowerCase(Locale.ROOT);
            String raw = LangTable.lookup(key, locale);
            if (raw == null || raw.isEmpty()) continue;
            for (String part : raw.split(",")) {
                String alias = part.trim().toLowerCase(Locale.ROOT);
                if (alias.isEmpty()) continue;
                table.putIfAbsent(alias, level);
            }
        }
        CACHE.put(locale, table);
        return table;
    }

    public static synchronized void clearCache() {
        CACHE.clear();
    }
}
