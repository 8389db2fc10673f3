package de.vallenix.purelog.core.options;

import java.util.Locale;

/** Value type of an option, used to coerce profile values. */
public enum OptionType {
    BOOLEAN,
    INT,
    STRING;

    /** Trimmed, case-insensitive, '-' read as '_'; null or unknown text gives null. */
    public static OptionType parse(String s) {
        if (s == null) return null;
        String t = s.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (OptionType v : values()) {
            if (v.name().equals(t)) return v;
        }
        return null;
    }
}
