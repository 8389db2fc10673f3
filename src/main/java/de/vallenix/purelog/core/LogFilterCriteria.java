package de.vallenix.purelog.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parsed search query plus an optional time range. All clauses share one join mode, with no
 * grouping: a single OR anywhere turns the whole query into OR.
 */
public final class LogFilterCriteria {
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE_ONLY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private enum Join {
        AND, OR
    }

    /**
     * Immutable; the value is stored lower-cased, so matching compares it against lower-cased
     * entry fields.
     */
    private static final class Clause {
        final String key; // null = free text
        final String value;
        final boolean negated;
        final boolean exact; // triggered by "key:\"value\"" - non prefix
        Clause(String key, String value, boolean negated, boolean exact) {
            this.key = key;
            this.value = value;
            this.negated = negated;
            this.exact = exact;
        }
        @Override public String toString() {
            if (this.key == null) return (this.negated ? "!" : "") + "\"" + this.value + "\"";
            return (this.negated ? "!" : "") + this.key + ":" + (this.exact ? "\"" + this.value + "\"" : this.value);
        }
    }

    private final List<Clause> clauses = new ArrayList<>();
    private Join join = Join.AND;
    /** True while {@code level:} has been typed without a value. accept() then hides every row until the
     *  next setSearchText call resolves the typed value. */
    private boolean pendingOpenSearch = false;
    /** When false the search text is matched as a single substring (no key: / !negation / AND / OR / quotes
     *  parsing). Defaults to true, the structured-query behaviour. */
    private boolean syntaxEnabled = true;

    private Instant from;
    private Instant to;

    public void setSearchSyntaxEnabled(boolean enabled) {
        this.syntaxEnabled = enabled;
        if (!enabled) {
            // Drop any structured state.
            this.clauses.clear();
            this.join = Join.AND;
            this.pendingOpenSearch = false;
        }
    }

    public boolean isSearchSyntaxEnabled() { return this.syntaxEnabled; }

    /**
     * Every call rebuilds all state from scratch; null is treated as empty. Blank text leaves no
     * clauses, so accept() then filters by time range only.
     */
    public void setSearchText(String text) {
        String raw = text == null ? "" : text;
        this.clauses.clear();
        this.join = Join.AND;
        this.pendingOpenSearch = false;

        if (!this.syntaxEnabled) {
            // Plain-substring mode: trim and store the whole haystack as a single free-text clause.
            // Negation, AND, OR, key:value, and quoting are all off - characters like ! : & | " are matched
            // literally.
            String trimmed = raw.trim();
            if (!trimmed.isEmpty()) clauses.add(new Clause(null, trimmed.toLowerCase(Locale.ROOT), false, false));
            return;
        }

        if (raw.trim().isEmpty()) return;
        // Split input into clauses; quoted runs (key:"with spaces") are kept together.
        // The boolean tracks whether THIS clause was preceded by an OR operator.
        List<Object[]> tokens = splitIntoClauses(raw);

        // OR mode applies to the whole query as soon as any clause follows an OR operator.
        for (Object[] t : tokens) { if ((Boolean) t[1]) { this.join = Join.OR; break; } }

        for (Object[] t : tokens) {
            String body = (String) t[0];
            // Bodies that parse to nothing (a bare "!", or "level:") are dropped here.
            if (body == null || body.isEmpty()) continue;
            Clause c = parseClause(body);
            if (c != null) this.clauses.add(c);
        }
    }

    /** Splits {@code raw} into clause bodies. Whitespace separates clauses only when it is followed by an
     *  operator ({@code |}, {@code &}, {@code OR}, {@code AND}) or lies between two key:value terms; otherwise
     *  it stays inside the body. Quoted runs ({@code "..."}) are kept inside one body. Returns a flat list of
     *  {@code Object[]{body, wasOrBefore}} entries. */
    private static List<Object[]> splitIntoClauses(String raw) {
        List<Object[]> out = new ArrayList<>();
        int n = raw.length();
        int i = 0;
        boolean lastWasOr = false;
        StringBuilder body = new StringBuilder();

        while (i < n) {
            char c = raw.charAt(i);
            // Quoted run: consume until the next `"`; an unmatched quote runs to the end of the input.
            if (c == '"') {
                body.append('"');
                i++;
                while (i < n && raw.charAt(i) != '"') {
                    body.append(raw.charAt(i));
                    i++;
                }
                if (i < n) {
                    body.append('"');
                    i++;
                }
                continue;
            }
            // Whitespace: try to extract an operator after the run; if that fails, peek ahead to decide
            // whether this whitespace separates two key:value clauses or is ordinary whitespace that
            // belongs to the current body (space-containing free-text).
            if (Character.isWhitespace(c)) {
                int wsStart = i;
                while (i < n && Character.isWhitespace(raw.charAt(i))) i++;
                if (i >= n) break;
                int opStart = i;
                boolean isOrNext = matchOperator(raw, i);
                boolean isAndNext = !isOrNext && matchAnd(raw, i);
                // Word operators are only recognised after whitespace, so "OR x" at the very start
                // of the input is free text.
                if (isOrNext || isAndNext) {
                    // Move cursor past the operator (2 chars for OR, 3 for AND), then require trailing
                    // whitespace, a symbol operator or end-of-input. Otherwise the "operator" is really the
                    // start of a word and we rewind, treating the whitespace as below.
                    if (isOrNext) i += 2; else i += 3;
                    // Example: in "disk ORDER", "OR" is followed by 'D', so the cursor rewinds and
                    // "disk ORDER" stays one free-text body. An operator right at the end of the
                    // input ("a AND") is accepted.
                    if (i < n && !Character.isWhitespace(raw.charAt(i)) && raw.charAt(i) != '&' && raw.charAt(i) != '|') {
                        i = opStart;
                    } else {
                        if (body.length() > 0) {
                            out.add(new Object[]{body.toString().trim(), lastWasOr});
                            body.setLength(0);
                        }
                        lastWasOr = isOrNext;
                        continue;
                    }
                }
                // Symbol operator after whitespace.
                if (raw.charAt(i) == '&' || raw.charAt(i) == '|') {
                    if (body.length() > 0) {
                        out.add(new Object[]{body.toString().trim(), lastWasOr});
                        body.setLength(0);
                    }
                    lastWasOr = raw.charAt(i) == '|';
                    i++;
                    continue;
                }
                // Not at an operator - if this whitespace separates two key:value expressions, it is a
                // clause break (implicit AND).
                String leftBody = body.toString().trim();
                String restRaw = raw.substring(i).trim();
                boolean leftIsKeyValue = looksLikeKeyValue(leftBody);
                boolean rightIsKeyValue = looksLikeKeyValue(restRaw);
                if (leftIsKeyValue && rightIsKeyValue) {
                    // lastWasOr is not reset here. The flag only decides whether the whole query
                    // switches to OR.
                    out.add(new Object[]{leftBody, lastWasOr});
                    body.setLength(0);
                    continue;
                }
                // Plain whitespace inside the body - keep exactly what the user typed so a phrase like
                // "error 404" survives intact.
                for (int k = wsStart; k < i; k++) body.append(raw.charAt(k));
                continue;
            }
            body.append(c);
            i++;
        }
        if (body.length() > 0) out.add(new Object[]{body.toString().trim(), lastWasOr});
        return out;
    }

    /**
     * A leading "!" is allowed; the colon must not be the first char and the key before it must
     * contain no whitespace. The value is not checked, so "key:" counts.
     */
    private static boolean looksLikeKeyValue(String s) {
        if (s == null) return false;
        String work = s;
        if (work.startsWith("!")) work = work.substring(1);
        int colon = work.indexOf(':');
        if (colon <= 0) return false;
        String key = work.substring(0, colon);
        // The key must not contain whitespace.
        for (int i = 0; i < key.length(); i++) if (Character.isWhitespace(key.charAt(i))) return false;
        return true;
    }

    private static boolean matchOperator(String raw, int pos) {
        // Case-insensitive 2-char OR operator.
        if (pos + 1 >= raw.length()) return false;
        char first = raw.charAt(pos);
        char second = raw.charAt(pos + 1);
        return (first == 'O' || first == 'o') && (second == 'R' || second == 'r');
    }

    private static boolean matchAnd(String raw, int pos) {
        if (pos + 2 >= raw.length()) return false;
        char first = raw.charAt(pos);
        char second = raw.charAt(pos + 1);
        char third = raw.charAt(pos + 2);
        return (first == 'A' || first == 'a') && (second == 'N' || second == 'n') && (third == 'D' || third == 'd');
    }

    private Clause parseClause(String body) {
        boolean negated = false;
        String work = body;
        // The remainder is trimmed, so "! level:warn" works. A body starting with ':' has colon 0
        // and is free text, colon included.
        if (work.startsWith("!")) { negated = true; work = work.substring(1).trim(); }
        int colon = work.indexOf(':');
        if (colon <= 0) {
            // No key prefix - free text. Empty -> ignore.
            if (work.isEmpty()) return null;
            return new Clause(null, work.toLowerCase(Locale.ROOT), negated, false);
        }
        String key = work.substring(0, colon).toLowerCase(Locale.ROOT);
        String value = colon + 1 < work.length() ? work.substring(colon + 1) : "";
        boolean exact = false;
        // Only a value wrapped in quotes on both sides is exact; a lone '"' stays literal. Free
        // text is never unquoted.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            exact = true;
            value = value.substring(1, value.length() - 1);
        }
        // "level:" without a value and without negation: while the user is still typing the level name we
        // hide all rows until the next setSearchText reparses the new value.
        if (key.equals("level") && value.isEmpty() && !negated) {
            this.pendingOpenSearch = true;
            return null;
        }
        // Lowercase the value for case-insensitive matching.
        String lowerValue = value.toLowerCase(Locale.ROOT);
        return new Clause(key, lowerValue, negated, exact);
    }

    /** Space-joined values of all free-text clauses (no key; negated ones included). */
    public String searchText() {
        StringBuilder sb = new StringBuilder();
        for (Clause c : clauses) {
            if (c.key != null) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(c.value);
        }
        return sb.toString();
    }

    public boolean hasClauses() { return !this.clauses.isEmpty(); }

    /**
     * Unparseable or blank text gives null, which leaves that side of the range open.
     */
    public void setRangeFromText(String fromText, String toText) {
        this.from = parseBoundary(fromText, true);
        this.to = parseBoundary(toText, false);
    }
    public Instant from() { return this.from; }
    public Instant to() { return this.to; }
    public boolean hasFrom() { return this.from != null; }
    public boolean hasTo() { return this.to != null; }
    /**
     * An inverted range is not rejected; accept() then hides every entry that has a time.
     */
    public boolean isRangeInverted() { return this.from != null && this.to != null && this.from.isAfter(this.to); }

    /** Shallow copy of the current state (pendingOpenSearch, clauses, join, syntax mode and range); later
     *  changes to this instance do not affect the copy. */
    public LogFilterCriteria snapshot() {
        LogFilterCriteria c = new LogFilterCriteria();
        c.pendingOpenSearch = this.pendingOpenSearch;
        c.from = this.from;
        c.to = this.to;
        c.join = this.join;
        c.syntaxEnabled = this.syntaxEnabled;
        c.clauses.addAll(this.clauses);
        return c;
    }

    public boolean accept(LogEntry entry) {
        if (entry == null) return false;
        // Open-search mode: "level:" was typed but its value isn't there yet. Hide every row until the next
        // setSearchText() pass resolves the value.
        if (this.pendingOpenSearch) return false;
        // Entries without a time always pass the range check.
        if (this.from != null && entry.time() != null && entry.time().isBefore(this.from)) return false;
        if (this.to != null && entry.time() != null && entry.time().isAfter(this.to)) return false;
        if (this.clauses.isEmpty()) return true;
        if (this.join == Join.OR) {
            for (Clause c : this.clauses) if (matchesClause(c, entry)) return true;
            return false;
        }
        // Otherwise AND across all clauses.
        for (Clause c : this.clauses) if (!matchesClause(c, entry)) return false;
        return true;
    }

    private static boolean matchesClause(Clause c, LogEntry entry) {
        boolean m;
        if (c.key == null) {
            String msg = entry.message();
            m = msg != null && msg.toLowerCase(Locale.ROOT).contains(c.value);
        } else {
            m = matchesKey(c.key, c.value, entry, c.exact);
        }
        return c.negated ? !m : m;
    }

    /**
     * Only level and mod honour the exact flag; the other keys are always prefix matches. Each key
     * also tries a related field (logger and origin, thread and source), but its empty-value check
     * looks at the primary field only.
     */
    private static boolean matchesKey(String key, String value, LogEntry entry, boolean exact) {
        switch (key) {
            case "level": {
                // Only reached via "!level:", since a non-negated empty level is turned into
                // pendingOpenSearch.
                if (value.isEmpty()) return entry.level() != null;
                if (entry.level() == null) return false;
                String lvlName = entry.level().name().toLowerCase(Locale.ROOT);
                return exact ? lvlName.equals(value) : lvlName.startsWith(value);
            }
            case "mod": {
                // "-" counts as no mod here, but a non-empty value is still matched against a "-"
                // field.
                if (value.isEmpty()) return entryHasMod(entry);
                String shownMod = entry.mod();
                if (shownMod == null || shownMod.isEmpty()) return false;
                // A quoted value compares the whole mod field; otherwise match per '/'-separated token
                // with wildcard support.
                if (exact) return equalsIgnoreCase(shownMod, value);
                return matchesModToken(shownMod, value);
            }
            case "logger":
                if (value.isEmpty()) return entry.logger() != null && !entry.logger().isEmpty();
                return containsPrefix(entry.logger(), value) || containsPrefix(entry.origin(), value);
            case "thread":
                if (value.isEmpty()) return entry.thread() != null && !entry.thread().isEmpty();
                return containsPrefix(entry.thread(), value) || containsPrefix(entry.blockSource(), value);
            case "source":
                if (value.isEmpty()) return entry.blockSource() != null && !entry.blockSource().isEmpty();
                return containsPrefix(entry.blockSource(), value) || containsPrefix(entry.thread(), value);
            case "origin":
                if (value.isEmpty()) return entry.origin() != null && !entry.origin().isEmpty();
                return containsPrefix(entry.origin(), value) || containsPrefix(entry.logger(), value);
            default: {
                // Unknown key: fall back to the custom-block map. The value is a prefix match, so
                // sequence:1 matches 1024, 1280, 10000...
                String v = entry.customBlocks().get(key);
                if (v == null) return false;
                if (value.isEmpty()) return true;
                return v.toLowerCase(Locale.ROOT).startsWith(value);
            }
        }
    }

    /**
     * A startsWith test; the prefix is already lower-case, and an empty prefix never matches.
     */
    private static boolean containsPrefix(String value, String prefix) {
        if (value == null || prefix == null || prefix.isEmpty()) return false;
        return value.toLowerCase(Locale.ROOT).startsWith(prefix);
    }

    private static boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack == null || needle == null || needle.isEmpty()) return false;
        return haystack.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        if (a == null || b == null) return false;
        return a.toLowerCase(Locale.ROOT).equals(b.toLowerCase(Locale.ROOT));
    }

    /**
     * Token-wise wildcard match for the {@code mod:} filter. The mod field is split at {@code /} and
     * each token is matched on its own:
     * <ul>
     *   <li>no wildcard        {@code mod:wiza}    -&gt; token contains "wiza"</li>
     *   <li>suffix wildcard    {@code mod:wiza*}   -&gt; token starts with "wiza"</li>
     *   <li>prefix wildcard    {@code mod:*plied}  -&gt; token ends with "plied"</li>
     *   <li>both               {@code mod:*plie*}  -&gt; token contains "plie"</li>
     *   <li>any-star           {@code mod:*}       -&gt; always matches</li>
     * </ul>
     */
    private static boolean matchesModToken(String modValue, String search) {
        if (modValue == null || modValue.isEmpty()) return false;
        if (search == null || search.isEmpty()) return false;
        if ("*".equals(search)) return true;

        boolean hasPrefixStar = search.startsWith("*");
        boolean hasSuffixStar = search.length() > 1 && search.endsWith("*"); // avoid "*" alone - already handled above
        boolean noStars = !hasPrefixStar && !hasSuffixStar;

        String needle = search;
        if (hasPrefixStar) needle = needle.substring(1);
        if (hasSuffixStar && needle.length() > 0) needle = needle.substring(0, needle.length() - 1);
        if (needle.isEmpty()) return true; // pure-star search
        String needleLower = needle.toLowerCase(Locale.ROOT);

        // Tokenize by '/'. If the value contains no '/' the array has 1 element.
        String[] tokens = modValue.indexOf('/') >= 0 ? modValue.split("/") : new String[]{modValue};
        for (String token : tokens) {
            if (token == null || token.isEmpty()) continue;
            String t = token.toLowerCase(Locale.ROOT);
            if (noStars)            { if (t.contains(needleLower)) return true; }
            else if (hasPrefixStar && hasSuffixStar) { if (t.contains(needleLower)) return true; }
            else if (hasSuffixStar) { if (t.startsWith(needleLower)) return true; }
            else                    { if (t.endsWith(needleLower)) return true; }
        }
        return false;
    }
    private static boolean entryHasMod(LogEntry entry) {
        if (entry == null) return false;
        String direct = entry.mod();
        return direct != null && !direct.isEmpty() && !"-".equals(direct);
    }

    /**
     * Full timestamp first, then date only. A date-only "from" starts at midnight and a date-only
     * "to" uses LocalTime.MAX, so the whole day is included. Times use the system zone, and any
     * failure gives null.
     */
    public static Instant parseBoundary(String text, boolean isFrom) {
        if (text == null) return null;
        String s = text.trim();
        if (s.isEmpty()) return null;
        try {
            LocalDateTime dt = LocalDateTime.parse(s, FULL);
            return dt.atZone(ZoneId.systemDefault()).toInstant();
        } catch (Throwable ignored) { /* try date only */ }
        try {
            LocalDate d = LocalDate.parse(s, DATE_ONLY);
            LocalTime t = isFrom ? LocalTime.MIN : LocalTime.MAX;
            return d.atTime(t).atZone(ZoneId.systemDefault()).toInstant();
        } catch (Throwable ignored) { /* parse failed */ }
        return null;
    }

    /**
     * Second precision in the system zone, so a round trip through parseBoundary drops fractional
     * seconds.
     */
    public static String format(Instant instant) {
        if (instant == null) return "";
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).format(FULL);
    }
}
