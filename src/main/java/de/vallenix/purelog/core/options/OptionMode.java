package de.vallenix.purelog.core.options;

import java.util.Locale;

/** Settings view an option appears in: SIMPLE rows always, ADVANCED rows only in the advanced view. */
public enum OptionMode {
    SIMPLE,
    ADVANCED;

    /** Trimmed and case-insensitive; unknown text gives null. */
    public static OptionMode parse(String s) {
        String t = s.trim().toUpperCase(Locale.ROOT);
        for (OptionMode v : values()) {
            if (v.name().equals(t)) return v;
        }
        return null;
    }
}
