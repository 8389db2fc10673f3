package de.vallenix.purelog.core;

import java.util.Locale;

/**
 * Role of a whitelisted player, from least to most rights: VIEWER &lt; EDITOR &lt; ADMIN. The names
 * are file and wire strings. The whitelist dropdowns index values(), and index 1 (EDITOR) is the
 * add-dropdown's default, so the order must stay.
 */
public enum WhitelistRole {
    VIEWER,
    EDITOR,
    ADMIN;

    /** Trimmed and case-insensitive, so " editor " gives EDITOR; null or unknown text gives null. */
    public static WhitelistRole fromString(String s) {
        if (s == null) return null;
        String t = s.trim().toUpperCase(Locale.ROOT);
        for (WhitelistRole r : values()) {
            if (r.name().equals(t)) return r;
        }
        return null;
    }
}
