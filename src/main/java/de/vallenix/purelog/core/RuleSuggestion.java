/*
 * An immutable suggestion for a new rule, pairing translation keys for its title and description
 * with the rule's value, regex flag, level and mod. The constructor turns a null value into "" and
 * an empty mod into null, so later checks only need to handle one form of each. asExpression()
 * renders the rule in the editor's text syntax through RuleExpressionParser.format.
 */
package de.vallenix.purelog.core;

import java.util.Objects;

public final class RuleSuggestion {
    private final int id;
    private final String titleKey;
    private final String descriptionKey;
    private final String value;
    private final boolean regex;
    private final LogLevel level;
    private final String mod;

    public RuleSuggestion(int id, String titleKey, String descriptionKey,
                          String value, boolean regex, LogLevel level, String mod) {
        this.id = id;
        this.titleKey = Objects.requireNonNull(titleKey, "titleKey");
        this.descriptionKey = Objects.requireNonNull(descriptionKey, "descriptionKey");
        this.value = value == null ? "" : value;
        this.regex = regex;
        this.level = level;
        this.mod   = (mod == null || mod.isEmpty()) ? null : mod;
    }

    public int     id()              { return id; }
    public String  titleKey()        { return titleKey; }
    public String  descriptionKey()  { return descriptionKey; }
    public String  value()           { return value; }
    public boolean isRegex()         { return regex; }
    public LogLevel level()          { return level; }
    public String  mod()             { return mod; }

    public boolean hasValue() { return value != null && !value.isEmpty(); }
    /**
     * Usable when any one of value, level or mod is set; addIfNew in the engine applies the same
     * test before creating a suggestion.
     */
    public boolean isUsable() {
        return hasValue()
            || level != null
            || (mod != null && !mod.isEmpty());
    }

    /** Canonical expression form mirroring the editor's parser syntax. */
    public String asExpression() {
        return RuleExpressionParser.format(value, level, mod);
    }

    @Override public String toString() {
        return "RuleSuggestion{" + id + ", regex=" + regex + ", level=" + level
            + ", mod=" + mod + ", value=" + value + "}";
    }
}
