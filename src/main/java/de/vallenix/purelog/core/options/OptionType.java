package de.vallenix.purelog.core.options;

import java.util.Locale;

/** Value type of an option, used to coerce profile values. */
public enum OptionType {
    BOOLEAN,
    INT,
    STRING;

    /** Trimmed and case-insensitive; unknown text gives null. */
    public static OptionType parse(String s) {
        String t = s.trim().toUpperCase(Locale.ROOT);
        for (OptionType v : values()) {
            if (v.name().equals(t)) return v;
        }
        return null;
    }
}
