/*
 * Picks between a single-column and a table log display. fromString matches names after trimming
 * and upper-casing and falls back to TABLE for null or unknown text.
 */
package de.vallenix.purelog.core;

import java.util.Locale;

public enum LogDisplayLayout {


    SINGLE_COLUMN,

    TABLE;

    public static LogDisplayLayout fromString(String s) {
        if (s == null) return TABLE;
        String t = s.trim().toUpperCase(Locale.ROOT);
        for (LogDisplayLayout v : values()) {
            if (v.name().equals(t)) return v;
        }
        return TABLE;
    }
}
