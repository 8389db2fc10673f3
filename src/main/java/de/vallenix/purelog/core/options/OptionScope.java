package de.vallenix.purelog.core.options;

import java.util.Locale;

/** Which settings an option is bound to: the client's LogSettings or the server's ServerLogSettings. */
public enum OptionScope {
    CLIENT,
    SERVER;

    /** Trimmed and case-insensitive; unknown text gives null. */
    public static OptionScope parse(String s) {
        String t = s.trim().toUpperCase(Locale.ROOT);
        for (OptionScope v : values()) {
            if (v.name().equals(t)) return v;
        }
        return null;
    }
}
