package de.vallenix.purelog.core.options;

import java.util.Locale;

/** Kind of an options.json entry; a missing kind means OPTION. */
public enum OptionEntryKind {
    OPTION,
    SECTION,
    DIVIDER,
    SPACER;

    /** Trimmed and case-insensitive; unknown text gives null. */
    public static OptionEntryKind parse(String s) {
        String t = s.trim().toUpperCase(Locale.ROOT);
        for (OptionEntryKind v : values()) {
            if (v.name().equals(t)) return v;
        }
        return null;
    }
}
