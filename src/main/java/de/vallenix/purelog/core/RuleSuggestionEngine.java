/*
 * Builds candidate rules from one clicked log entry for the user to choose from. suggest() tries
 * them in a fixed order: the trimmed and raw message, regexes that generalise digits or
 * 36-character hex runs, a regex on the first word-like token, combinations of that token with the
 * entry's mod and level, and a prefix shared by the wider pool of entries. Every candidate goes
 * through addIfNew, which drops empty and duplicate ones and numbers the rest from 1 in insertion
 * order. The mod comes from the entry itself or, failing that, from the loaded mod IDs reported by
 * PureSync.
 */
package de.vallenix.purelog.core;

import de.vallenix.purelog.internal.puresync.PureSync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuleSuggestionEngine {

    private static final Pattern DIGITS    = Pattern.compile("\\d+");
    /**
     * Any 36 consecutive hex digits or hyphens, with no check on where the hyphens sit.
     */
    private static final Pattern UUID_LIKE = Pattern.compile(
        "[0-9a-fA-F-]{36}");
    /**
     * A letter followed by at least two letters, digits, underscores, dots or hyphens, so the
     * shortest match is three characters.
     */
    private static final Pattern WORD      = Pattern.compile(
        "[A-Za-z][A-Za-z0-9_.\\-]{2,}");

    private RuleSuggestionEngine() { }

    public static List<RuleSuggestion> suggest(LogEntry clicked, List<LogEntry> allEntries) {
        List<RuleSuggestion> out = new ArrayList<>();
        // A null entry gives an empty list; a null pool is treated as empty.
        if (clicked == null) return out;

        List<LogEntry> pool = allEntries == null ? Collections.emptyList() : allEntries;
        String message = clicked.message() == null ? "" : clicked.message();
        String logger  = clicked.logger();
        LogLevel level = clicked.level();

        String bare = message.trim();
        addIfNew(out, "purelog.rulesuggest.1.title", "purelog.rulesuggest.1.desc",
            bare, false, null, null);

        // When the message has no surrounding whitespace, this equals the trimmed form and
        // addIfNew drops it as a duplicate.
        addIfNew(out, "purelog.rulesuggest.2.title", "purelog.rulesuggest.2.desc",
            message, false, null, null);

        // The text around the numbers is quoted. Example: "took 15ms in 3 tries" becomes
        // "\Qtook \E\d+\Qms in \E\d+\Q tries\E".
        String noDigits = replaceQuoted(DIGITS, message, "\\d+");
        if (noDigits != null) {
            addIfNew(out, "purelog.rulesuggest.3.title", "purelog.rulesuggest.3.desc",
                noDigits, true, null, null);
        }

        String noUuids = replaceQuoted(UUID_LIKE, message, "[0-9a-fA-F-]{36}");
        if (noUuids != null) {
            addIfNew(out, "purelog.rulesuggest.4.title", "purelog.rulesuggest.4.desc",
                noUuids, true, null, null);
        }

        // Quoted so dots and hyphens in the word match literally; \b anchors its start and (?!\w)
        // its end at word boundaries.
        String firstWord = firstMeaningfulWord(message);
        String wordRegex = firstWord == null
            ? null
            : "\\b" + java.util.regex.Pattern.quote(firstWord) + "(?!\\w)";

        String       mod         = null;
        // Any Throwable from clicked.mod() is ignored and leaves mod null, which falls back to
        // matching the logger name.
        try {
            String blockMod = clicked.mod();
            if (blockMod != null && !blockMod.isEmpty()) mod = blockMod;
        } catch (Throwable ignored) { }
        if (mod == null) {
            mod = deriveMod(logger);
        }

        // A mod such as "a/b" gives the variants "a", "b" and then "a/b"; a slash at index 0 does
        // not split.
        List<String> modVariants = new ArrayList<>();
        if (mod != null && mod.indexOf('/') > 0) {
            for (String part : mod.split("/")) {
                String p = part.trim();
                if (!p.isEmpty()) modVariants.add(p);
            }
            modVariants.add(mod);
        } else if (mod != null) {
            modVariants.add(mod);
        }

        // Suggestion 5 carries the clicked level but no mod.
        if (wordRegex != null) {
            addIfNew(out, "purelog.rulesuggest.5.title", "purelog.rulesuggest.5.desc",
                wordRegex, true, level, null);
        }

        // The regex requires the mod name as a whole word somewhere before the first word;
        // suggestion 7 builds the same regex with the level added, so when the level is null each
        // 7 duplicates its 6 and is dropped.
        if (wordRegex != null) {
            for (String m : modVariants) {
                String combo = "\\b" + java.util.regex.Pattern.quote(m)
                             + "\\b.*" + wordRegex;
                addIfNew(out, "purelog.rulesuggest.6.title", "purelog.rulesuggest.6.desc",
                    combo, true, null, m);
            }
        }

        if (wordRegex != null) {
            for (String m : modVariants) {
                String combo = "\\b" + java.util.regex.Pattern.quote(m)
                             + "\\b.*" + wordRegex;
                addIfNew(out, "purelog.rulesuggest.7.title", "purelog.rulesuggest.7.desc",
                    combo, true, level, m);
            }
        }

        // Text-free rules by level and mod alone; each variant has a mod, so none is skipped as
        // empty.
        for (String m : modVariants) {
            addIfNew(out, "purelog.rulesuggest.8.title", "purelog.rulesuggest.8.desc",
                "", false, level, m);
        }

        // The shared prefix is offered only if the clicked message itself starts with it.
        String commonPrefix = commonPrefix(pool);
        if (commonPrefix != null && !commonPrefix.isEmpty()
            && message.startsWith(commonPrefix)) {
            addIfNew(out, "purelog.rulesuggest.9.title", "purelog.rulesuggest.9.desc",
                commonPrefix, false, null, null);
        }

        return out;
    }

    /** Quotes the text around each match of {@code p} and puts {@code regex} in place of each match, or {@code null} if none. */
    private static String replaceQuoted(Pattern p, String s, String regex) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        boolean found = false;
        while (m.find()) {
            found = true;
            // Each literal segment, even an empty one, goes through Pattern.quote, so regex
            // characters in the message match literally.
            sb.append(Pattern.quote(s.substring(last, m.start()))).append(regex);
            last = m.end();
        }
        if (!found) return null;
        sb.append(Pattern.quote(s.substring(last)));
        return sb.toString();
    }

    /** First match of {@link #WORD} that contains a letter, or {@code null}. */
    private static String firstMeaningfulWord(String message) {
        if (message == null || message.isEmpty()) return null;
        Matcher m = WORD.matcher(message);
        if (!m.find()) return null;
        String w = m.group();
        if (w == null || w.isEmpty()) return null;
        boolean hasLetter = false;
        for (int i = 0; i < w.length(); i++) {
            if (Character.isLetter(w.charAt(i))) { hasLetter = true; break; }
        }
        return hasLetter ? w : null;
    }

    /**
     * Case-insensitive substring test of the logger name against loaded mod IDs, longest first,
     * returning the lower-cased ID; "minecraft" and "forge" are skipped, and a failure reading the
     * IDs gives null; example: with "create" and "createaddition" loaded, logger
     * "com.createaddition.Foo" gives "createaddition".
     */
    private static String deriveMod(String logger) {
        if (logger == null || logger.isEmpty()) return null;
        List<String> mods;
        try {
            mods = new ArrayList<>(PureSync.getLoadedModIds());
        } catch (Throwable t) {
            return null;
        }
        if (mods.isEmpty()) return null;
        // Negated length sorts longer IDs first; a null ID gets key 0 and sorts after all others.
        mods.sort(Comparator.comparingInt((String id) -> id == null ? 0 : -id.length()));
        String lowerLogger = logger.toLowerCase(Locale.ROOT);
        for (String id : mods) {
            if (id == null || id.isEmpty()) continue;
            if ("minecraft".equals(id) || "forge".equals(id)) continue;
            String lowerId = id.toLowerCase(Locale.ROOT);
            if (lowerLogger.contains(lowerId)) return lowerId;
        }
        return null;
    }

    /**
     * Cuts every message of at least 20 characters at its first whitespace at or after index 20
     * and counts identical cuts; example: "Loading chunk data for region 1" and "...region 2" both
     * cut at index 22, giving "Loading chunk data for" with count 2.
     */
    private static String commonPrefix(List<LogEntry> pool) {
        if (pool.size() < 2) return null;
        Map<String, Integer> prefixCount = new HashMap<>();
        for (LogEntry e : pool) {
            String msg = e.message();
            if (msg == null || msg.length() < PREFIX_MIN_LENGTH) continue;
            int cut = firstBoundaryAtOrAfter(msg, PREFIX_MIN_LENGTH);
            if (cut <= 0) continue;
            String candidate = msg.substring(0, cut);
            prefixCount.merge(candidate, 1, Integer::sum);
        }
        String best    = null;
        int    bestCount = 0;
        // A candidate replaces the current best only if it is both more frequent and longer, so
        // the result depends on the HashMap's iteration order.
        for (Map.Entry<String, Integer> e : prefixCount.entrySet()) {
            if (e.getValue() >= PREFIX_MIN_COUNT
                && e.getValue() > bestCount
                && (best == null || e.getKey().length() > best.length())) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    /**
     * Index of the first space, tab, CR or LF at or after min, or -1; the break itself is left out
     * of the prefix.
     */
    private static int firstBoundaryAtOrAfter(String s, int min) {
        if (s.length() < min) return -1;
        for (int i = min; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') return i;
        }
        return -1;
    }

    /**
     * Skips a suggestion that sets none of value, level and mod, or one whose value, regex flag
     * and level match an existing entry and whose mod matches ignoring case, two null mods
     * counting as equal. The id is the list size plus one, so ids run 1, 2, 3 in insertion order
     * rather than following the number in the title key.
     */
    private static void addIfNew(List<RuleSuggestion> out,
                                 String titleKey, String descriptionKey,
                                 String value, boolean regex, LogLevel level, String mod) {
        boolean hasValue = value != null && !value.isEmpty();
        boolean hasLevel = level != null;
        boolean hasMod   = mod   != null && !mod.isEmpty();
        if (!hasValue && !hasLevel && !hasMod) return;
        for (RuleSuggestion existing : out) {
            if (!existing.value().equals(value == null ? "" : value)) continue;
            if (existing.isRegex() != regex) continue;
            if (existing.level() != level) continue;
            String em = existing.mod();
            String nm = hasMod ? mod : null;
            if (em == null && nm == null) return;
            if (em != null && nm != null && em.equalsIgnoreCase(nm)) return;
        }
        out.add(new RuleSuggestion(out.size() + 1, titleKey, descriptionKey,
            value == null ? "" : value, regex, level, mod));
    }

    /**
     * Minimum prefix length in characters and the minimum number of pool messages that must share
     * it.
     */
    private static final int PREFIX_MIN_LENGTH = 20;
    private static final int PREFIX_MIN_COUNT  = 2;
}
