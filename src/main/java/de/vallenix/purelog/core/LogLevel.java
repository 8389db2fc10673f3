package de.vallenix.purelog.core;

/**
 * Level of a log entry, in ascending severity. The order matters: the ordinal serves as an array
 * index and sort key, and isAtLeast compares by it. The names are persisted in JSON and written
 * as [level:NAME] into purelog.log. log4j FATAL maps to ERROR, ALL and OFF to TRACE.
 */
public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    /** Label shown in the level columns; the constant name. */
    public String displayName() {
        return name();
    }

    /** True when this level is min or more severe, e.g. WARN.isAtLeast(INFO). */
    public boolean isAtLeast(LogLevel min) {
        return ordinal() >= min.ordinal();
    }
}
