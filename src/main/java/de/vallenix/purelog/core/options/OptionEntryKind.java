package de.vallenix.purelog.core.options;

import java.util.Locale;

/** Kind of an options.json entry; a missing kind means OPTION. */
public enum OptionEntryKind {
    OPTION,
    SECTION,
    DIVIDER,
    SPACER;

    /** Trimmed, case-insensitive, '-' read as '_'; null or unknown text gives null. */
    public static OptionEntryKind parse(String s) {
        if (s == null) return null;
        String t = s.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (OptionEntryKind v : values()) {
            if (v.name().equals(t)) return v;
        }
        return null;
    }
}
