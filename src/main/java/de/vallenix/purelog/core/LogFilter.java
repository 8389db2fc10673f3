package de.vallenix.purelog.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Hat <ul>
 *   <li>die Filterregeln (BLACKLIST/WHITELIST + Mustertabelle + Ausnahmen + optionales Mindest-Loglevel der PureLog-Klasse)
 *   <li>die Annahmelogik {@link #accept(LogEntry)}.
 * </ul>
 *
 * <p>Ein Filtereintrag (Muster) ist genau ein Eintrag der Mustertabelle. Er besteht aus bis zu drei Komponenten,
 * von denen mindestens eine gesetzt sein muss: <ul>
 *   <li>[optional] das zu suchende Muster (Text oder Regex)
 *   <li>[optional] das Loglevel (exakter Vergleich)
 *   <li>[optional] ein Modname (Teilstring des Logger-Namens).
 * </ul>
 * <p>
 * Mögliche Gründe einer Annahme-Entscheidung ({@link Classify}):
 * <ul>
 *     <li>{@code ACCEPTED}
 *     <li>{@code BY_RULE} - Blacklist-Muster traf zu
 *     <li>{@code BY_WHITELIST_MISS} - Whitelist aktiv, kein Muster traf zu
 *     <li>{@code BY_MIN_LEVEL} - unter dem PureLog-Mindest-Loglevel
 *     <li>{@code BY_ALLOFF} - Alles AUS
 * </ul>
 */
public final class LogFilter {

    public enum Mode { BLACKLIST, WHITELIST }

    /** Ergebnis einer Add-Operation. */
    public enum AddResult {
        ADDED,
        /** Exakt gleicher Eintrag existiert bereits. */
        DUPLICATE,
        /** Ein bestehender Eintrag deckt diesen komplett ab — wird NICHT gespeichert. */
        COVERED_BY,
        /** Dieser Eintrag deckt mindestens einen existierenden ab — es wird NICHT automatisch ersetzt. */
        COVERS_EXISTING,
        /** Weder Muster noch Level noch Mod gesetzt, oder Regex-Syntaxfehler. */
        INVALID
    }

    /** Grund einer Annahme-Entscheidung. */
    public enum Classify {
        /** Eintrag wird durchgereicht. */
        ACCEPTED,
        /** Blacklist traf zu — Eintrag abgelehnt. */
        BY_RULE,
        /** Whitelist aktiv, aber kein Pattern passte — Eintrag abgelehnt. */
        BY_WHITELIST_MISS,
        /** Loglevel unter Mindeststufe der PureLog-Klasse — abgelehnt. */
        BY_MIN_LEVEL,
        /** "Alles AUS" gesetzt — globaler Sammelgrund. */
        BY_ALLOFF
    }

    /**
     * Ergebnis einer Annahme-Entscheidung des Filters ({@link MutationResult} siehe unten).
     */
    public enum MutationResult {
        OK, NOT_FOUND, HASH_MISMATCH, VALUE_MISMATCH, INVALID_VALUE, DUPLICATE,
        /** Der neue Zustand ist identisch mit dem bestehenden — nichts geändert. */
        NO_CHANGE,
        /** Der geeditete Eintrag wird von einem anderen Eintrag abgedeckt → nicht gespeichert. */
        COVERED_BY,
        /** Der geeditete Eintrag wäre breiter als bestehende Einträge — Blockade (kein Auto-Ersatz). */
        COVERS_EXISTING
    }

    /**
     * Detaillierte Annahme-Entscheidung — liefert ZUSÄTZLICH zum {@link Classify}-Grund
     * den Eintrag, der geblockt hat.
     *
     * <p>Nur bei {@code kind == BY_RULE} ist {@code matched} gesetzt (der auslösende
     * Blacklist-Eintrag); in allen anderen Fällen ist {@code matched == null}.
     */
    public static final class Decision {
        /**
         * matched is non-null only for BY_RULE produced by a pattern-table hit.
         */
        public final Classify kind;
        public final FilterPattern matched;
        public Decision(Classify kind, FilterPattern matched) {
            this.kind = kind;
            this.matched = matched;
        }
    }

    /**
     * Ein Filtereintrag (Mustertabelle + Ausnahmen). Hält den ORIGINAL-Text plus das kompilierte {@link Pattern}
     * zum Match.
     *
     * <ul>
     *   <li>{@code value} ist <b>optional</b>: darf leer sein, wenn mindestens {@code level} oder {@code mod} gesetzt ist.
     *       Leerer Value matcht dann <i>jede</i> Log-Meldung, wenn die anderen Kriterien treffen.
     *   <li>{@code level} ist <b>optional</b>: {@code null} ⇒ <i>jedes</i> Loglevel passt.
     *   <li>{@code mod} ist <b>optional</b>: {@code null} ⇒ jeder Logger passt. Ansonsten Prüfung via
     *       case-insensitive Substring-Match auf den Logger-Namen.
     * </ul>
     */
    public static final class FilterPattern {
        private final String original; // Eingabe-String (kann leer sein!)
        private final boolean regex; // ist das Muster (value) eine Regex (/.../)
        private final Pattern compiled; // null, wenn value leer ist
        private final LogLevel level; // null = jedes Loglevel
        private final String mod; // null = jede Instanz
        /** Profil-Zuordnung (IDs). Leere Liste bedeutet: kein Profil / User-Eintrag. */
        private final List<Integer> profileIds;
        /** Schalter — true = aktiv. {@code false} = Eintrag wird ignoriert (bleibt aber in der Liste). */
        private final boolean active;
        /** true = Eintrag überschreibt ein Profil-Template. */
        private final boolean profileOverridesDefault;

        private FilterPattern(String original,
                              boolean regex,
                              Pattern compiled,
                              LogLevel level,
                              String mod,
                              List<Integer> profileIds,
                              boolean active,
                              boolean profileOverridesDefault) {
            // A null original is stored as "", which makes hasValue false.
            this.original = (original == null) ? "" : original;
            this.regex = regex;
            this.compiled = compiled;
            this.level = level;
            // An empty mod is stored as null, so "" and null behave the same in equals, hashCode,
            // coverage and matching.
            this.mod = (mod == null || mod.isEmpty()) ? null : mod;
            // The IDs are copied into an unmodifiable list, so later changes to the caller's list
            // do not reach this entry.
            this.profileIds = (profileIds == null)
                    ? Collections.<Integer>emptyList()
                    : Collections.unmodifiableList(new ArrayList<Integer>(profileIds));
            this.active = active;
            this.profileOverridesDefault = profileOverridesDefault;
        }

        public String original() { return original; }
        public boolean isRegex() { return regex; }
        public Pattern compiled() { return compiled; }
        /** {@code true}, wenn das Value-Feld nicht leer ist. */
        public boolean hasValue() { return !original.isEmpty(); }
        /** Loglevel-Kriterium; {@code null} bedeutet: jedes Level erfüllt die Bedingung. */
        public LogLevel level() { return level; }
        /** Modul-Filter; {@code null} bedeutet: jede Instanz/Klasse erfüllt die Bedingung. */
        public String mod() { return mod; }
        /** Profil-Zuordnung als Liste (0..n Profil-IDs). Leere Liste = kein Profil / User-Eintrag. */
        public List<Integer> profileIds() { return profileIds; }
        /** Schalter-Zustand — {@code false} bedeutet: Eintrag wird im Match ignoriert. */
        public boolean active() { return active; }
        /** {@code true}, wenn der Eintrag ein Profil-Template überschreibt. */
        public boolean isProfileOverridesDefault() { return profileOverridesDefault; }
        /** Liefert die ERSTE Profil-ID oder {@code null}. */
        public Integer profileId() {
            // With several profile IDs only the first is returned.
            return profileIds.isEmpty() ? null : profileIds.get(0);
        }
        /** "Profil-Template" = mindestens eine Profil-ID assoziiert. */
        public boolean isProfileTemplate() {
            return !profileIds.isEmpty();
        }

        /**
         * Gleichheit über Value (case-insensitiv), Regex-Flag, Loglevel und Modul-Feld (case-insensitiv).
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FilterPattern)) return false;
            FilterPattern other = (FilterPattern) o;
            if (this.regex != other.regex) return false;
            // Only value, regex flag, level and mod take part. The active flag, profile IDs and
            // override flag are ignored.
            if (!this.original.equalsIgnoreCase(other.original)) return false;
            if (this.level != other.level) return false;
            if (this.mod == null) return other.mod == null;
            return this.mod.equalsIgnoreCase(other.mod);
        }

        @Override public int hashCode() {
            // Uses the same four fields as equals, with value and mod lowercased under Locale.ROOT
            // to follow the case-insensitive comparison.
            return Objects.hash(original.toLowerCase(Locale.ROOT),
                                regex, level, (mod == null ? null : mod.toLowerCase(Locale.ROOT)));
        }

        @Override public String toString() {
            // Nur das Value-Feld; Regex-Einträge in Schrägstrichen.
            return (regex ? "/" : "") + original + (regex ? "/" : "");
        }
    }

    /** Coverage-Auskunft — beschreibt einen bestehenden Eintrag, der mit einem neuen in Abdeckungs-Konflikt steht. */
    public static final class Coverage {
        public final boolean covered;     // true: neuer wird abgedeckt (COVERED_BY). false: COVERS_EXISTING.
        /**
         * This is the entry's position at the time of the check. It shifts after removals.
         */
        public final int id;              // 1-basierte ID des bestehenden Eintrags.
        public final String value;
        public final boolean regex;
        public final LogLevel level;
        public final String mod;
        public Coverage(boolean covered, int id, String value, boolean regex, LogLevel level, String mod) {
            this.covered = covered;
            this.id = id;
            this.value = (value == null) ? "" : value;
            this.regex = regex;
            this.level = level;
            this.mod = mod;
        }
    }

    /** Anzeige-Modell für eine Tabellen-Zeile im Filterdialog. */
    public static final class DisplayEntry {
        /**
         * The ID equals position plus one in the list at the time this was built.
         */
        public final int id; // 1-basiert (für User sichtbar)
        public final String value;
        public final boolean regex;
        public final LogLevel level;
        public final String mod;
        public final long hitCount; // 0 für Ausnahmen-Liste
        /** Profil-Zuordnung (eine oder mehrere) — leere Liste = echter User-Eintrag. */
        public final List<Integer> profileIds;
        /** Schalter-Zustand. */
        public final boolean active;
        /** true = Eintrag überschreibt ein Profil-Template. */
        public final boolean profileOverridesDefault;
        public DisplayEntry(int id, String value, boolean regex, LogLevel level,
                            String mod, long hitCount, List<Integer> profileIds, boolean active,
                            boolean profileOverridesDefault) {
            this.id = id;
            this.value = (value == null) ? "" : value;
            this.regex = regex;
            this.level = level;
            this.mod = mod;
            this.hitCount = hitCount;
            this.profileIds = (profileIds == null)
                    ? Collections.<Integer>emptyList()
                    : Collections.unmodifiableList(new ArrayList<Integer>(profileIds));
            this.active = active;
            this.profileOverridesDefault = profileOverridesDefault;
        }
        /** Bequemer Zugriff auf die ERSTE Profil-ID. {@code null}, wenn leer. */
        public Integer profileId() {
            return profileIds.isEmpty() ? null : profileIds.get(0);
        }
    }

    /**
     * Baut einen {@link FilterPattern} aus den Eingabefeldern. Der Baustein besteht aus bis zu 3 Komponenten:
     * <ol>
     * <li>Muster (String ODER Regex) - optional</li>
     * <li>Loglevel - optional</li>
     * <li>Modname - optional</li>
     * </ol>
     * Leeres {@code value} + {@code level==null} + {@code mod==null} ⇒ null (= Eintrag macht nichts).
     *
     * @return null, wenn keine der drei Komponenten gesetzt oder die Regex-Syntax ungültig ist.
     */
    private static FilterPattern compileEntry(String input, boolean regex, LogLevel level, String mod) {
        // Builds a user entry: no profile IDs, active, no override flag. findCoverageOfNew,
        // findAllCoveragesOfNew and replaceCovered use this form.
        return compileEntry(input, regex, level, mod, Collections.<Integer>emptyList(), true, false);
    }

    /**
     * Variante mit Profil-Attribut (Single-Form). Interne Hilfsmethode — delegiert auf die List-Form.
     */
    private static FilterPattern compileEntry(String input, boolean regex, LogLevel level, String mod,
                                              Integer profileId, boolean active) {
        java.util.List<Integer> ids = (profileId == null)
                ? Collections.<Integer>emptyList()
                : Collections.singletonList(profileId);
        return compileEntry(input, regex, level, mod, ids, active, false);
    }

    /**
     * Variante mit Profil-LISTE sowie den Feldern {@code active} und {@code profileOverridesDefault}.
     */
    private static FilterPattern compileEntry(String input, boolean regex, LogLevel level, String mod,
                                              List<Integer> profileIds, boolean active, boolean profileOverridesDefault) {
        String val = (input == null) ? "" : input;
        boolean hasLevel = level != null;
        boolean hasMod = (mod != null && !mod.isEmpty());
        // With all three components empty the result is null. Callers map this to INVALID or
        // INVALID_VALUE, or to no coverage result.
        if (val.isEmpty() && !hasLevel && !hasMod) return null;
        Pattern p = null;
        if (!val.isEmpty()) {
            try {
                // Text entries are quoted, so they match as a literal substring. Both kinds match
                // case-insensitively. A regex syntax error also yields null.
                p = regex ? Pattern.compile(val, Pattern.CASE_INSENSITIVE)
                          : Pattern.compile(Pattern.quote(val), Pattern.CASE_INSENSITIVE); // Substring
            } catch (PatternSyntaxException ex) { return null; }
        }
        return new FilterPattern(val, regex, p, level, mod, profileIds, active, profileOverridesDefault);
    }

    // ========================== Zustand ==========================

    private Mode mode = Mode.BLACKLIST;
    private final List<FilterPattern> patterns = new ArrayList<FilterPattern>();
    private final List<FilterPattern> exceptions = new ArrayList<FilterPattern>();

    /** Optionales Mindest-Loglevel der PureLog-Klasse selbst. {@code null} = keines. */
    private LogLevel purelogMinimumLevel;

    /**
     * Globales "Alles AUS". Überstimmt Blacklist / Whitelist / Ausnahmen / Mindest-Level.
     */
    private boolean allLogsOff = false;

    /** Not-Aus-Sperre; blockiert wie "Alles AUS" jede Meldung. */
    private transient boolean notAusBlocked = false;

    /**
     * Stored and returned as given. The hash checks in removeById and updateById compare only
     * their own parameters.
     */
    private String loadedHash;

    public synchronized Mode mode() { return mode; }
    /**
     * mode starts as BLACKLIST, and null is rejected here, so the switch in classifyDetailed
     * always finds a case.
     */
    public synchronized void setMode(Mode m) { this.mode = Objects.requireNonNull(m, "mode"); }

    public synchronized LogLevel purelogMinimumLevel() { return purelogMinimumLevel; }
    public synchronized void setPurelogMinimumLevel(LogLevel lvl) { this.purelogMinimumLevel = lvl; }

    public synchronized boolean isAllLogsOff() { return allLogsOff; }
    public synchronized void setAllLogsOff(boolean off) { this.allLogsOff = off; }

    public synchronized boolean isNotAusBlocked() { return notAusBlocked; }
    public synchronized void setNotAusBlocked(boolean blocked) { this.notAusBlocked = blocked; }

    /**
     * Only the two lists are emptied. Mode, minimum level, both switches and the loaded hash keep
     * their values.
     */
    public synchronized void clear() {
        patterns.clear();
        exceptions.clear();
    }

    public synchronized String loadedHash() { return loadedHash; }
    public synchronized void setLoadedHash(String h) { loadedHash = h; }

    // ========================== Pattern-Einträge ==========================

    public synchronized AddResult addPattern(String pattern, boolean regex) {
        return addPattern(pattern, regex, null, null);
    }

    public synchronized AddResult addPattern(String pattern, boolean regex,
                                             LogLevel lvl, String mod) {
        return addPattern(pattern, regex, lvl, mod, null, true);
    }

    /** Variante mit Profil-Zuordnung + Schalter-Zustand. */
    public synchronized AddResult addPattern(String pattern, boolean regex,
                                             LogLevel lvl, String mod,
                                             Integer profileId, boolean active) {
        FilterPattern entry = compileEntry(pattern, regex, lvl, mod, profileId, active);
        if (entry == null) return AddResult.INVALID;
        // equals ignores the active flag, profile IDs and override flag. An existing template or
        // inactive entry with the same value, regex flag, level and mod therefore makes this
        // DUPLICATE.
        if (patterns.contains(entry)) return AddResult.DUPLICATE;
        Coverage cov = findCoverage(entry, patterns);
        if (cov != null) return cov.covered ? AddResult.COVERED_BY : AddResult.COVERS_EXISTING;
        // New entries go to the end, so the new ID equals the new list size.
        patterns.add(entry);
        return AddResult.ADDED;
    }

    /** Variante mit Profil-Liste, Schalter-Zustand und Override-Kennzeichen. */
    public synchronized AddResult addPattern(String pattern, boolean regex,
                                             LogLevel lvl, String mod,
                                             List<Integer> profileIds, boolean active, boolean profileOverridesDefault) {
        FilterPattern entry = compileEntry(pattern, regex, lvl, mod, profileIds, active, profileOverridesDefault);
        if (entry == null) return AddResult.INVALID;
        if (patterns.contains(entry)) return AddResult.DUPLICATE;
        Coverage cov = findCoverage(entry, patterns);
        if (cov != null) return cov.covered ? AddResult.COVERED_BY : AddResult.COVERS_EXISTING;
        patterns.add(entry);
        return AddResult.ADDED;
    }

    public synchronized AddResult addException(String pattern, boolean regex) {
        return addException(pattern, regex, null, null);
    }

    public synchronized AddResult addException(String pattern, boolean regex,
                                               LogLevel lvl, String mod) {
        return addException(pattern, regex, lvl, mod, null, true);
    }

    public synchronized AddResult addException(String pattern, boolean regex,
                                               LogLevel lvl, String mod,
                                               Integer profileId, boolean active) {
        FilterPattern entry = compileEntry(pattern, regex, lvl, mod, profileId, active);
        if (entry == null) return AddResult.INVALID;
        if (exceptions.contains(entry)) return AddResult.DUPLICATE;
        Coverage cov = findCoverage(entry, exceptions);
        if (cov != null) return cov.covered ? AddResult.COVERED_BY : AddResult.COVERS_EXISTING;
        exceptions.add(entry);
        return AddResult.ADDED;
    }

    /** Variante mit Profil-Liste, Schalter-Zustand und Override-Kennzeichen. */
    public synchronized AddResult addException(String pattern, boolean regex,
                                               LogLevel lvl, String mod,
                                               List<Integer> profileIds, boolean active, boolean profileOverridesDefault) {
        FilterPattern entry = compileEntry(pattern, regex, lvl, mod, profileIds, active, profileOverridesDefault);
        if (entry == null) return AddResult.INVALID;
        if (exceptions.contains(entry)) return AddResult.DUPLICATE;
        Coverage cov = findCoverage(entry, exceptions);
        if (cov != null) return cov.covered ? AddResult.COVERED_BY : AddResult.COVERS_EXISTING;
        exceptions.add(entry);
        return AddResult.ADDED;
    }

    /**
     * Sucht den ersten aktiven Eintrag der Liste, der mit dem bereits kompilierten {@code neu}-Eintrag in einem
     * Abdeckungs-Konflikt steht.
     *
     * <p>Level und Mod des bestehenden Eintrags müssen die des neuen abdecken; danach überlappen zwei Einträge,
     * wenn das Muster des einen den Text des anderen findet. Es wird nichts verschmolzen.
     *
     * @return Coverage wenn ein Konflikt existiert, sonst null.
     */
    private static Coverage findCoverage(FilterPattern neu, List<FilterPattern> existing) {
        // Inactive entries are skipped here, but the callers' duplicate check uses equals over all
        // entries, active or not. When both directions match, covered wins and the caller reports
        // COVERED_BY. Example with text entries: an existing "error" and a new "disk error" give
        // covered true, because the quoted "error" pattern finds "disk error". An existing "error"
        // and a new "err" give only the reverse direction, so the result is COVERS_EXISTING.
        for (int i = 0; i < existing.size(); i++) {
            FilterPattern alt = existing.get(i);
            if (!alt.active()) continue;
            if (!levelCovers(alt.level(), neu.level())) continue;
            // Mod coverage needs equal names, although matching uses substrings. A mod "net" does
            // not cover a mod "network" here, even though every logger containing "network" also
            // contains "net".
            if (!modCovers(alt.mod(), neu.mod())) continue;
            // value-Abdeckung: ganz oder gar nicht — kein Verschmelzen.
            boolean altCoversNeu;
            boolean neuCoversAlt;
            boolean neuEmpty = !neu.hasValue();
            boolean altEmpty = !alt.hasValue();
            if (neuEmpty && altEmpty) {
                altCoversNeu = true;      // beide leer → alt deckt neu ab
                neuCoversAlt = false;
            }
            else if (neuEmpty) {          // neu leer matcht alles → neu deckt alt ab
                altCoversNeu = false;
                neuCoversAlt = true;
            }
            else if (altEmpty) {          // alt leer matcht alles → alt deckt neu ab
                altCoversNeu = true;
                neuCoversAlt = false;
            }
            else {
                // Each side's compiled pattern runs against the other side's original text. For a
                // regex entry that text is the pattern source, not any log message.
                altCoversNeu = alt.compiled().matcher(neu.original()).find();
                neuCoversAlt = neu.compiled().matcher(alt.original()).find();
            }
            if (altCoversNeu || neuCoversAlt) {
                // covered=true → alt deckt neu ab; sonst deckt neu alt ab.
                return new Coverage(altCoversNeu, i + 1, alt.original(),
                                    alt.isRegex(), alt.level(), alt.mod());
            }
        }
        return null;
    }

    /**
     * Ein Loglevel-{@code container} deckt {@code target} ab, wenn er {@code null} (= "Alle") ist oder beide
     * Level gleich sind.
     */
    private static boolean levelCovers(LogLevel container, LogLevel target) {
        if (container == null) return true; // container mit fehlendem Level matcht alles
        return container == target;
    }

    /**
     * Modul-Covering: {@code null} als container = keine Modul-Einschränkung ⇒ deckt alles ab. Sonst muss
     * target gesetzt und (case-insensitiv) gleich sein.
     */
    private static boolean modCovers(String container, String target) {
        if (container == null) return true;
        if (target == null) return false; // Engere Bedingung kann keine weitere abdecken
        return container.equalsIgnoreCase(target);
    }

    /**
     * Prüft ein neues Wertepaar gegen alle bestehenden Einträge und liefert die ERSTE Coverage-Meldung.
     * Ändert selbst nichts am Zustand.
     */
    public synchronized Coverage findCoverageOfNew(String value, boolean regex, LogLevel lvl, String mod,
                                                   boolean isException) {
        // null means either invalid input or no conflict; the two cases cannot be told apart here.
        FilterPattern entry = compileEntry(value, regex, lvl, mod);
        if (entry == null) return null;
        return findCoverage(entry, isException ? exceptions : patterns);
    }

    /**
     * Liefert ALLE Einträge, mit denen der neue (value, regex, lvl, mod)-Eintrag in einem Coverage-Konflikt steht.
     * Liste darf leer sein (kein Konflikt).
     */
    public synchronized List<Coverage> findAllCoveragesOfNew(String value, boolean regex, LogLevel lvl, String mod,
                                                             boolean isException) {
        List<Coverage> out = new ArrayList<Coverage>();
        FilterPattern entry = compileEntry(value, regex, lvl, mod);
        if (entry == null) return out;
        List<FilterPattern> list = isException ? exceptions : patterns;
        // Unlike findCoverage, inactive user entries count here; only inactive profile templates
        // are skipped. Every conflicting entry is listed with its 1-based ID, in list order.
        for (int i = 0; i < list.size(); i++) {
            FilterPattern alt = list.get(i);
            // Inaktive Profil-Templates zählen nicht als Coverage.
            if (alt.isProfileTemplate() && !alt.active()) continue;
            if (!levelCovers(alt.level(), entry.level())) continue;
            if (!modCovers(alt.mod(), entry.mod())) continue;
            boolean altCoversNeu;
            boolean neuCoversAlt;
            boolean neuEmpty = !entry.hasValue();
            boolean altEmpty = !alt.hasValue();
            if (neuEmpty && altEmpty) { altCoversNeu = true; neuCoversAlt = false; }
            else if (neuEmpty) { altCoversNeu = false; neuCoversAlt = true; }
            else if (altEmpty) { altCoversNeu = true; neuCoversAlt = false; }
            else {
                altCoversNeu = alt.compiled().matcher(entry.original()).find();
                neuCoversAlt = entry.compiled().matcher(alt.original()).find();
            }
            if (altCoversNeu || neuCoversAlt) {
                out.add(new Coverage(altCoversNeu, i + 1,
                        alt.original(),
                        alt.isRegex(),
                        alt.level(),
                        alt.mod()));
            }
        }
        return out;
    }

    /**
     * Findet den 1-basierten Index des ersten User-Eintrags (kein Profil-Template, kein Override), der IDENTISCH
     * zu den übergebenen Werten ist: case-insensitiv auf {@code original} und {@code mod}, exakt auf
     * {@code regex + level}.
     *
     * @return 1-basierter Index oder {@code -1}, wenn kein identischer Eintrag existiert.
     */
    public synchronized int findUserFilterIndex(String value, boolean regex, LogLevel level, String mod,
                                                boolean isException) {
        List<FilterPattern> list = isException ? exceptions : patterns;
        String vNorm = (value == null) ? "" : value;
        String mNorm = (mod == null || mod.isEmpty()) ? null : mod;
        for (int i = 0; i < list.size(); i++) {
            FilterPattern p = list.get(i);
            // Templates und Overrides sind KEINE User-Filter.
            if (p.isProfileTemplate()) continue;
            // Templates and overrides are both skipped, so -1 can come back even when a template
            // or override with the same key exists.
            if (p.isProfileOverridesDefault()) continue;
            if (p.isRegex() != regex) continue;
            if (p.level() != level) continue;
            if (!p.original().equalsIgnoreCase(vNorm)) continue;
            String pm = p.mod();
            if (pm == null && mNorm == null) return i + 1;
            if (pm != null && mNorm != null && pm.equalsIgnoreCase(mNorm)) return i + 1;
        }
        return -1;
    }

    public synchronized boolean removePattern(FilterPattern pattern) {
        return patterns.remove(pattern);
    }

    public synchronized boolean removeException(FilterPattern pattern) {
        return exceptions.remove(pattern);
    }

    public synchronized List<FilterPattern> patterns() {
        return Collections.unmodifiableList(new ArrayList<FilterPattern>(patterns));
    }

    public synchronized List<FilterPattern> exceptions() {
        return Collections.unmodifiableList(new ArrayList<FilterPattern>(exceptions));
    }

    public synchronized int patternCount() { return patterns.size(); }
    public synchronized int exceptionCount() { return exceptions.size(); }

    // ========================== Anzeige ==========================

    public synchronized List<DisplayEntry> patternsForDisplay(long[] counts, boolean[] regexFlags) {
        List<DisplayEntry> out = new ArrayList<DisplayEntry>(patterns.size());
        for (int i = 0; i < patterns.size(); i++) {
            FilterPattern p = patterns.get(i);
            // Counts are aligned with entries by position. A null array or a missing position
            // gives 0.
            long c = (counts != null && i < counts.length) ? counts[i] : 0L;
            out.add(new DisplayEntry(i + 1, p.original(), p.isRegex(),
                                     p.level(), p.mod(), c,
                                     p.profileIds(), p.active(), p.isProfileOverridesDefault()));
        }
        return out;
    }

    public synchronized List<DisplayEntry> exceptionsForDisplay() {
        List<DisplayEntry> out = new ArrayList<DisplayEntry>(exceptions.size());
        for (int i = 0; i < exceptions.size(); i++) {
            FilterPattern p = exceptions.get(i);
            out.add(new DisplayEntry(i + 1, p.original(), p.isRegex(),
                                     p.level(), p.mod(), 0L,
                                     p.profileIds(), p.active(), p.isProfileOverridesDefault()));
        }
        return out;
    }

    public synchronized MutationResult removePatternById(int id,
                                                         String expectedHash,
                                                         String currentFileHash) {
        return removeById(id, patterns, expectedHash, currentFileHash);
    }

    public synchronized MutationResult removeExceptionById(int id,
                                                           String expectedHash,
                                                           String currentFileHash) {
        return removeById(id, exceptions, expectedHash, currentFileHash);
    }

    private MutationResult removeById(int id, List<FilterPattern> list,
                                      String expectedHash, String currentFileHash) {
        // The ID range is checked before the hash, so an out-of-range ID gives NOT_FOUND even when
        // the hashes differ.
        if (id < 1 || id > list.size()) return MutationResult.NOT_FOUND;
        if (!hashMatches(expectedHash, currentFileHash)) return MutationResult.HASH_MISMATCH;
        list.remove(id - 1);
        return MutationResult.OK;
    }

    /**
     * Editiert den Eintrag mit der 1-basierten ID:
     * <ol>
     *   <li>Optionale Hash-Prüfung.</li>
     *   <li>NO_CHANGE, wenn alle Werte gleich bleiben.</li>
     *   <li>Dubletten- und Coverage-Test gegen die übrigen Einträge.</li>
     *   <li>Bei Erfolg ersetzen.</li>
     * </ol>
     */
    public synchronized MutationResult updatePatternById(int id,
                                                         String expectedHash,
                                                         String currentFileHash,
                                                         boolean newRegex,
                                                         String newValue,
                                                         LogLevel newLevel,
                                                         String newMod) {
        return updateById(id, patterns, expectedHash, currentFileHash,
                          newRegex, newValue, newLevel, newMod);
    }

    public synchronized MutationResult updateExceptionById(int id,
                                                           String expectedHash,
                                                           String currentFileHash,
                                                           boolean newRegex,
                                                           String newValue,
                                                           LogLevel newLevel, String newMod) {
        return updateById(id, exceptions, expectedHash, currentFileHash,
                          newRegex, newValue, newLevel, newMod);
    }

    /**
     * Alle {@code deleteIds} werden gelöscht und der NEUE Eintrag stattdessen hinzugefügt — in EINER Transaktion.
     * Ist eine ID ungültig oder der neue Eintrag nicht baubar, bleibt die Liste unverändert.
     */
    public synchronized MutationResult replaceCoveredPatterns(List<Integer> deleteIds,
                                                              boolean newRegex,
                                                              String newValue,
                                                              LogLevel newLevel,
                                                              String newMod) {
        return replaceCovered(patterns, deleteIds, newRegex, newValue, newLevel, newMod);
    }

    public synchronized MutationResult replaceCoveredExceptions(List<Integer> deleteIds,
                                                                boolean newRegex,
                                                                String newValue,
                                                                LogLevel newLevel,
                                                                String newMod) {
        return replaceCovered(exceptions, deleteIds, newRegex, newValue, newLevel, newMod);
    }

    private MutationResult replaceCovered(List<FilterPattern> list,
                                          List<Integer> deleteIds,
                                          boolean newRegex,
                                          String newValue,
                                          LogLevel newLevel,
                                          String newMod) {
        // The replacement is validated before the IDs, so invalid input gives INVALID_VALUE even
        // when the ID list is empty. A null or empty ID list gives NOT_FOUND.
        FilterPattern replacement = compileEntry(newValue, newRegex, newLevel, newMod);
        if (replacement == null) return MutationResult.INVALID_VALUE;
        if (deleteIds == null || deleteIds.isEmpty()) return MutationResult.NOT_FOUND;

        // BEVOR gelöscht wird: sicherstellen, dass ALLE IDs gültig sind.
        List<Integer> sorted = new ArrayList<Integer>(deleteIds);
        // Absteigend sortieren → Löschen von hinten nach vorn (IDs verschieben sich sonst).
        sorted.sort(Collections.reverseOrder());
        // All IDs are checked against the current size before anything is removed, so one bad ID
        // leaves the list untouched. Null IDs are skipped in both loops.
        for (Integer rawId : sorted) {
            if (rawId == null) continue;
            int id = rawId.intValue();
            if (id < 1 || id > list.size()) return MutationResult.NOT_FOUND;
        }

        // Alte Eintraege endgueltig loeschen (absteigend).
        for (Integer rawId : sorted) {
            if (rawId == null) continue;
            int id = rawId.intValue();
            // Descending order keeps the lower IDs valid. Deleting IDs 2 and 5 from seven entries
            // removes index 4 first, then index 1.
            list.remove(id - 1);
        }
        // The replacement goes to the end, with no duplicate or coverage test against the
        // remaining entries. Example: seven entries minus two deleted gives the replacement ID 6.
        // It has no profile IDs and is active.
        list.add(replacement);
        return MutationResult.OK;
    }

    private MutationResult updateById(int id, List<FilterPattern> list,
                                      String expectedHash, String currentFileHash,
                                      boolean newRegex, String newValue,
                                      LogLevel newLevel, String newMod) {
        if (id < 1 || id > list.size()) return MutationResult.NOT_FOUND;
        if (!hashMatches(expectedHash, currentFileHash)) return MutationResult.HASH_MISMATCH;
        // Keine Veränderung, wenn value+regex+level+mod alle identisch sind.
        FilterPattern oldEntry = list.get(id - 1);
        String oldMod = oldEntry.mod();
        String normalizedNewMod = (newMod == null || newMod.isEmpty()) ? null : newMod;
        // The value is compared case-sensitively and the mod case-insensitively. A value that
        // differs only in case counts as a change and is written back. A null newValue never
        // counts as unchanged; it is compiled as an empty value.
        boolean unchanged = oldEntry.isRegex() == newRegex
                && oldEntry.original().equals(newValue)
                && oldEntry.level() == newLevel
                && ((oldMod == null && normalizedNewMod == null)
                    || (oldMod != null && oldMod.equalsIgnoreCase(normalizedNewMod)));
        if (unchanged) return MutationResult.NO_CHANGE;
        // Neuen Entry bauen.
        FilterPattern replacement = compileEntry(newValue, newRegex, newLevel, normalizedNewMod,
                oldEntry.profileIds(), oldEntry.active(), oldEntry.isProfileOverridesDefault());
        if (replacement == null) return MutationResult.INVALID_VALUE;
        // Coverage-Prüfung wie beim Anlegen.
        boolean coveredBy = false;
        boolean coversExisting = false;
        // Unlike findCoverage, inactive entries take part in both the duplicate and the coverage
        // test. Only the edited entry itself is skipped.
        for (int i = 0; i < list.size(); i++) {
            if (i == id - 1) continue; // eigenen Eintrag nicht gegen sich selbst prüfen
            FilterPattern alt = list.get(i);
            if (alt.equals(replacement)) return MutationResult.DUPLICATE;
            // einfüge-analog abdeckende Prüfung (value + level + mod).
            if (!levelCovers(alt.level(), replacement.level())) continue;
            if (!modCovers(alt.mod(), replacement.mod())) continue;
            boolean covers;
            boolean coveredByCand;
            boolean neuEmpty = !replacement.hasValue();
            boolean altEmpty = !alt.hasValue();
            if (neuEmpty && altEmpty) { covers = true; coveredByCand = false; }
            else if (neuEmpty) { covers = false; coveredByCand = true; }
            else if (altEmpty) { covers = true; coveredByCand = false; }
            else {
                covers = alt.compiled().matcher(replacement.original()).find();
                coveredByCand = replacement.compiled().matcher(alt.original()).find();
            }
            if (covers) coveredBy = true;
            if (coveredByCand) coversExisting = true;
        }
        // A conflict in both directions is reported as COVERS_EXISTING. For every result other
        // than OK the list stays unchanged.
        if (coveredBy && coversExisting) return MutationResult.COVERS_EXISTING; // Konflikt in beiden Richtungen
        if (coveredBy) return MutationResult.COVERED_BY;
        if (coversExisting) return MutationResult.COVERS_EXISTING;
        list.set(id - 1, replacement);
        return MutationResult.OK;
    }

    private static boolean hashMatches(String expected, String current) {
        // A null expected hash skips the check. Otherwise a null current hash never matches.
        if (expected == null) return true;
        return expected.equals(current);
    }

    // ========================== Annahme-Entscheidung ==========================

    public synchronized Classify classify(LogEntry entry) {
        return classifyDetailed(entry).kind;
    }

    /**
     * Wie {@link #classify(LogEntry)}, liefert aber ZUSÄTZLICH bei einem Blacklist-Treffer den
     * auslösenden {@link FilterPattern}.
     */
    public synchronized Decision classifyDetailed(LogEntry entry) {
        // The checks run in a fixed order: emergency stop, "all off", PureLog minimum level,
        // exceptions, then the pattern table. Exceptions can therefore only override the mode
        // decision, never the three global blocks. A null entry is rejected as BY_RULE with no
        // matched pattern.
        if (entry == null) return new Decision(Classify.BY_RULE, null);
        // Both the emergency stop and "all off" yield BY_ALLOFF, so the kind does not tell them
        // apart.
        if (notAusBlocked) return new Decision(Classify.BY_ALLOFF, null);
        if (allLogsOff) return new Decision(Classify.BY_ALLOFF, null);
        // Mindest-Loglevel der PureLog-Klasse; greift unabhängig vom Filter-Modus.
        if (purelogMinimumLevel != null && !entry.level().isAtLeast(purelogMinimumLevel)) {
            return new Decision(Classify.BY_MIN_LEVEL, null);
        }
        // Ausnahmen kommen immer durch.
        if (matchesAny(entry, exceptions)) return new Decision(Classify.ACCEPTED, null);
        // Only the first matching active entry is reported. In WHITELIST mode with an empty table,
        // every entry that no exception accepts ends as BY_WHITELIST_MISS.
        FilterPattern hit = firstMatch(entry, patterns);
        switch (mode) {
            case BLACKLIST:
                // Treffer ⇒ abgelehnt mit Treffer-Eintrag; kein Treffer ⇒ durchgelassen.
                return (hit != null)
                        ? new Decision(Classify.BY_RULE, hit)
                        : new Decision(Classify.ACCEPTED, null);
            case WHITELIST:
                // Durchgelassen nur bei Treffer.
                return (hit != null)
                        ? new Decision(Classify.ACCEPTED, null)
                        : new Decision(Classify.BY_WHITELIST_MISS, null);
            default:
                throw new IllegalStateException("Unexpected value");
        }
    }

    public synchronized boolean accept(LogEntry entry) {
        // true only for ACCEPTED. Every other reason, including a null entry, rejects.
        return classify(entry) == Classify.ACCEPTED;
    }

    private static boolean matchesAny(LogEntry entry, List<FilterPattern> list) {
        return firstMatch(entry, list) != null;
    }

    /**
     * Erster aktiver Mustereintrag, der auf die Meldung passt (Value-Treffer UND Level/Mod-Nebenbedingungen)
     * oder {@code null}.
     */
    private static FilterPattern firstMatch(LogEntry entry, List<FilterPattern> list) {
        if (entry == null || list.isEmpty()) return null;
        String msg = entry.message();
        String logger = entry.logger();
        LogLevel lvl = entry.level();
        for (FilterPattern p : list) {
            // Vom User auf "aus" gesetzte Einträge ignorieren.
            if (!p.active()) continue;
            // LEVEL gesetzt? ⇒ exakter Match (kein Mindest-Level!).
            if (p.level() != null && p.level() != lvl) continue;
            // MOD gesetzt? ⇒ Substring-Match im Logger.
            String pMod = p.mod();
            // A set mod needs a non-null logger name that contains the mod, ignoring case.
            // Example: mod "Net" matches logger "a.b.NetworkClient".
            if (pMod != null && (logger == null || !loggerMatchesMod(logger, pMod))) continue;
            // VALUE leer? ⇒ alle übrigen Kriterien treffen ⇒ TREFFER (auch bei leerem Txt!).
            if (!p.hasValue()) return p;
            if (msg == null || msg.isEmpty()) continue;
            if (p.compiled().matcher(msg).find()) return p;
        }
        return null;
    }

    /**
     * Case-insensitiver Test, ob der Logger-Name das Muster-Modul enthält. null-sicher.
     */
    private static boolean loggerMatchesMod(String logger, String mod) {
        if (logger == null || mod == null || mod.isEmpty()) return false;
        return logger.toLowerCase(Locale.ROOT).contains(mod.toLowerCase(Locale.ROOT));
    }

    // ========================== Aktiv-Schalter ==========================

    /**
     * Setzt den Schalter-Zustand eines Eintrags. Liefert OK wenn der Eintrag existiert und der neue Wert
     * vom alten abweicht; sonst {@code NO_CHANGE} bzw. {@code NOT_FOUND}, und nichts wird angepasst.
     * Ein inaktiver Eintrag bleibt in der Liste, wird aber beim Match ignoriert.
     */
    public synchronized MutationResult setPatternActive(int id, boolean newActive) {
        return setActive(id, patterns, newActive);
    }

    public synchronized MutationResult setExceptionActive(int id, boolean newActive) {
        return setActive(id, exceptions, newActive);
    }

    private MutationResult setActive(int id, List<FilterPattern> list, boolean newActive) {
        // The ID range is the only precondition. No hash check is done for this toggle.
        if (id < 1 || id > list.size()) return MutationResult.NOT_FOUND;
        FilterPattern old = list.get(id - 1);
        if (old.active() == newActive) return MutationResult.NO_CHANGE;
        // FilterPattern is immutable, so a new instance replaces the old one at the same position.
        // The compiled pattern is reused rather than rebuilt.
        FilterPattern n = new FilterPattern(old.original(), old.isRegex(), old.compiled(),
                                            old.level(), old.mod(), old.profileIds(), newActive,
                                            old.isProfileOverridesDefault());
        list.set(id - 1, n);
        return MutationResult.OK;
    }

    // ========================== Profil-Anwendung/Bereinigung ==========================

    /**
     * Setzt das {@code active}-Flag aller PROFIL-TEMPLATES (ohne Overrides) darauf, ob ihre Profil-Liste das
     * übergebene {@code profileId} enthält. Schreibt NICHTS auf Disk.
     */
    public synchronized void applyTemplateActivationForProfile(int profileId, boolean isException) {
        List<FilterPattern> list = isException ? exceptions : patterns;
        for (int i = 0; i < list.size(); i++) {
            FilterPattern p = list.get(i);
            if (!p.isProfileTemplate() || p.isProfileOverridesDefault()) continue;
            // Templates whose profile list contains the ID are activated, all others deactivated.
            // Overrides and user entries are left alone. Passing false for the override flag holds
            // because overrides were skipped above.
            boolean shouldBeActive = p.profileIds().contains(profileId);
            if (p.active() == shouldBeActive) continue;
            // Replaced in place, so the positions and therefore the IDs of all entries stay the
            // same.
            list.set(i, new FilterPattern(p.original(), p.isRegex(), p.compiled(),
                    p.level(), p.mod(), p.profileIds(), shouldBeActive, false));
        }
    }

    /**
     * Löscht ALLE Override-Einträge aus beiden Listen.
     *
     * @return Anzahl gelöschter Overrides.
     */
    public synchronized int clearProfileOverrides() {
        int removed = 0;
        // Reverse iteration so that a removal does not shift indexes still to be visited.
        for (int i = patterns.size() - 1; i >= 0; i--) {
            if (patterns.get(i).isProfileOverridesDefault()) {
                patterns.remove(i); removed++;
            }
        }
        for (int i = exceptions.size() - 1; i >= 0; i--) {
            if (exceptions.get(i).isProfileOverridesDefault()) {
                exceptions.remove(i); removed++;
            }
        }
        return removed;
    }

    /**
     * Gleicht Override-Einträge mit den übergebenen Templates ab:
     * <ul>
     *   <li>Gibt es zum Override noch ein Template mit gleichem Schlüssel, bleibt er unverändert.</li>
     *   <li>Gibt es kein Template mehr, aber einen gleichen User-Eintrag → Override wird gelöscht; war der
     *       Override aktiv, wird der User-Eintrag aktiviert.</li>
     *   <li>Gibt es weder Template noch User-Eintrag → Override wird zum User-Eintrag (ohne Profil-IDs).</li>
     * </ul>
     *
     * @return Anzahl Änderungen.
     */
    public synchronized int cleanupOrphanOverrides(List<ProfileFilterLoader.ProfileTemplate> templates) {
        int changed = 0;
        changed += cleanupOrphanOverridesInList(templates, patterns, false);
        changed += cleanupOrphanOverridesInList(templates, exceptions, true);
        return changed;
    }

    private static int cleanupOrphanOverridesInList(List<ProfileFilterLoader.ProfileTemplate> templates,
                                                    List<FilterPattern> list,
                                                    boolean forException) {
        // Null templates or an empty list give zero changes.
        if (templates == null || list.isEmpty()) return 0;
        int changed = 0;
        // Rückwärts iterieren damit das remove() die Indizes nicht verschiebt.
        for (int i = list.size() - 1; i >= 0; i--) {
            FilterPattern override = list.get(i);
            if (!override.isProfileOverridesDefault()) continue;
            boolean templateHit = false;
            for (ProfileFilterLoader.ProfileTemplate t : templates) {
                // Only templates of the same list kind, exception or pattern, are compared.
                if (t.isException() != forException) continue;
                if (sameKey(override, t.value(), t.isRegex(), t.level(), t.mod())) {
                    templateHit = true; break;
                }
            }
            if (templateHit) continue; // Template existiert noch → Override bleibt.
            // Template ist weg → schau ob es einen User-Eintrag mit selbem Key gibt.
            boolean userEntryAvailable = false;
            int existingUserIdx = -1;
            for (int j = 0; j < list.size(); j++) {
                if (j == i) continue;
                FilterPattern other = list.get(j);
                if (other.isProfileOverridesDefault()) continue;
                // A user entry here means no profile IDs and no override flag.
                if (!other.profileIds().isEmpty()) continue; // Template, kein User-Eintrag
                if (sameKey(other, override.original(), override.isRegex(), override.level(), override.mod())) {
                    userEntryAvailable = true; existingUserIdx = j; break;
                }
            }
            if (userEntryAvailable) {
                // Aktiven Zustand des Overrides auf den User-Eintrag übertragen.
                if (override.active()) {
                    FilterPattern userEntry = list.get(existingUserIdx);
                    if (!userEntry.active()) {
                        list.set(existingUserIdx, new FilterPattern(userEntry.original(),
                                userEntry.isRegex(), userEntry.compiled(),
                                userEntry.level(), userEntry.mod(),
                                userEntry.profileIds(), true, userEntry.isProfileOverridesDefault()));
                    }
                }
                // Override loeschen, der reguläre Eintrag bleibt.
                list.remove(i);
                changed++;
                continue;
            }
            // Kein User-Eintrag → Override ohne PID als USER-Eintrag fortsetzen.
            FilterPattern preserved = new FilterPattern(override.original(),
                    override.isRegex(), override.compiled(),
                    override.level(), override.mod(),
                    Collections.<Integer>emptyList(), override.active(),
                    false); // ProfileOverridesDefault zurück auf false.
            list.set(i, preserved);
            changed++;
        }
        return changed;
    }

    /** Gleicher Schlüssel zwischen FilterPattern und (value, regex, level, mod) — case-insensitiv. */
    private static boolean sameKey(FilterPattern p, String value, boolean regex, LogLevel level, String mod) {
        if (p == null) return false;
        if (p.isRegex() != regex) return false;
        if (p.level() != level) return false;
        String pv = p.original();
        String vv = (value == null) ? "" : value;
        if (!pv.equalsIgnoreCase(vv)) return false;
        String pm = p.mod();
        // An empty mod counts as null, matching the constructor's normalization.
        String vm = (mod == null || mod.isEmpty()) ? null : mod;
        if (pm == null && vm == null) return true;
        if (pm == null || vm == null) return false;
        return pm.equalsIgnoreCase(vm);
    }

    /**
     * Sucht unter den Profil-Templates der gewählten Liste nach einem Eintrag mit dem gleichen Schlüssel —
     * unabhängig davon, welchen Profilen er zugeordnet ist.
     *
     * @param isException true = Exceptions-Liste, false = Patterns-Liste
     * @return 1-basierter Index in der jeweiligen Liste, oder {@code -1} wenn keiner existiert.
     */
    public synchronized int findTemplateIndex(String value, boolean regex, LogLevel level, String mod, boolean isException) {
        List<FilterPattern> list = isException ? exceptions : patterns;
        String vNorm = (value == null) ? "" : value;
        String mNorm = (mod == null || mod.isEmpty()) ? null : mod;
        for (int i = 0; i < list.size(); i++) {
            FilterPattern p = list.get(i);
            // Templates are matched regardless of their active state or which profiles they belong
            // to.
            if (!p.isProfileTemplate()) continue;
            if (p.isRegex() != regex) continue;
            if (p.level() != level) continue;
            if (!p.original().equalsIgnoreCase(vNorm)) continue;
            String pm = p.mod();
            if (pm == null && mNorm == null) return i + 1;
            if (pm != null && mNorm != null && pm.equalsIgnoreCase(mNorm)) return i + 1;
        }
        return -1;
    }

    /**
     * Sucht in der gewählten Liste nach einem Eintrag mit {@code ProfileOverridesDefault=true} UND gleichem
     * Schlüssel.
     *
     * @return 1-basierter Index oder {@code -1}.
     */
    public synchronized int findOverrideIndex(String value, boolean regex, LogLevel level, String mod, boolean isException) {
        List<FilterPattern> list = isException ? exceptions : patterns;
        String vNorm = (value == null) ? "" : value;
        String mNorm = (mod == null || mod.isEmpty()) ? null : mod;
        for (int i = 0; i < list.size(); i++) {
            FilterPattern p = list.get(i);
            // Overrides are matched regardless of their profile IDs or active state.
            if (!p.isProfileOverridesDefault()) continue;
            if (p.isRegex() != regex) continue;
            if (p.level() != level) continue;
            if (!p.original().equalsIgnoreCase(vNorm)) continue;
            String pm = p.mod();
            if (pm == null && mNorm == null) return i + 1;
            if (pm != null && mNorm != null && pm.equalsIgnoreCase(mNorm)) return i + 1;
        }
        return -1;
    }
}
