package de.vallenix.purelog.core.options;

import java.util.Locale;

/** Settings view an option appears in: SIMPLE rows always, ADVANCED rows only in the advanced view. */
public enum OptionMode {
    SIMPLE,
    ADVANCED;

    /** Trimmed, case-insensitive, '-' read as '_'; null or unknown text gives null. */
    public static OptionMode parse(String s) {
        if (s == null) return null;
        String t = s.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (OptionMode v : values()) {
            if (v.name().equals(t)) return v;
        }
        return null;
    }
}
