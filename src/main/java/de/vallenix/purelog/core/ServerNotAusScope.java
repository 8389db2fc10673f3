package de.vallenix.purelog.core;

/**
 * Scope of the PureLog NOT-AUS for server-generated log entries.
 */
public enum ServerNotAusScope {
    NONE,
    PURELOG,
    PURELOG_DEBUG,
    BOTH;

    /** @return Safe parse (case-insensitive) with default NONE. */
    public static ServerNotAusScope fromString(String s) {
        if (s == null) return NONE;
        // Trimmed and upper-cased first, so " both " and "Both" both parse as BOTH.
        String v = s.trim().toUpperCase();
        switch (v) {
            case "PURELOG": return PURELOG;
            case "PURELOG_DEBUG":
            // DEBUG is accepted as a short alias for PURELOG_DEBUG.
            case "DEBUG": return PURELOG_DEBUG;
            case "BOTH": return BOTH;
            // Unknown or misspelled values fall back to NONE instead of throwing.
            default: return NONE;
        }
    }

    /** @return Lang key for the label of this scope. */
    public String displayKey() {
        switch (this) {
            case NONE: return "purelog.settings.notaus.scope.none";
            case PURELOG: return "purelog.settings.notaus.scope.purelog";
            case PURELOG_DEBUG: return "purelog.settings.notaus.scope.purelog_debug";
            case BOTH: return "purelog.settings.notaus.scope.both";
            default: throw new IllegalStateException("Unexpected value");
        }
    }
}
