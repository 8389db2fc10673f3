package de.vallenix.purelog.core;

/**
 * The log source shown in the log overlay.
 */
public enum LogOverlaySource {
    LATEST,
    PURELOG,
    SERVER_PURELOG,
    SERVER_DEBUG;

    /** Parses a stored name; null or unknown values give {@link #LATEST}. */
    public static LogOverlaySource fromString(String s) {
        if (s == null) return LATEST;
        // Case-insensitive and ignores surrounding whitespace, so "latest" parses.
        try { return LogOverlaySource.valueOf(s.trim().toUpperCase()); }
        catch (IllegalArgumentException ignored) { return LATEST; }
    }

    /**
     * Resolves the client-side source to show: if the preferred source is not enabled, fall back to
     * the other client source.
     *
     * <ul>
     *   <li>null: LATEST if enabled, else PURELOG</li>
     *   <li>LATEST: prefer LATEST, else PURELOG, else LATEST</li>
     *   <li>PURELOG: prefer PURELOG, else LATEST, else PURELOG</li>
     *   <li>server sources: LATEST</li>
     * </ul>
     *
     * @param preferred      the user-chosen source
     * @param latestEnabled  whether {@code latest.log} is available
     * @param purelogEnabled whether {@code purelog.log} is available
     */
    public static LogOverlaySource resolveClient(LogOverlaySource preferred, boolean latestEnabled, boolean purelogEnabled) {
        // purelogEnabled is not checked here, so PURELOG is returned even when both sources are
        // disabled.
        if (preferred == null) return latestEnabled ? LATEST : PURELOG;
        switch (preferred) {
            case LATEST:
                if (latestEnabled) return LATEST;
                if (purelogEnabled) return PURELOG;
                // With neither source enabled, the preferred source is returned unchanged, so
                // callers always get a value.
                return LATEST;
            case PURELOG:
                if (purelogEnabled) return PURELOG;
                if (latestEnabled) return LATEST;
                return PURELOG;
            // Server sources are never returned from here.
            default:
                return LATEST;
        }
    }

    public boolean isServerSource() {
        return this == SERVER_PURELOG || this == SERVER_DEBUG;
    }

    /** File name of the source. */
    public String fileName() {
        switch (this) {
            case LATEST: return "latest.log";
            case PURELOG: return "purelog.log";
            // Same file name as PURELOG; isServerSource() tells them apart.
            case SERVER_PURELOG: return "purelog.log";
            case SERVER_DEBUG: return "purelog-debug.log";
            default: throw new IllegalStateException("Unexpected value");
        }
    }

    /** Human label for the switching UI */
    public String displayName() {
        switch (this) {
            case LATEST: return "latest.log";
            case PURELOG: return "purelog.log";
            case SERVER_PURELOG: return "(S) purelog.log";
            case SERVER_DEBUG: return "(S) purelog-debug.log";
            default: throw new IllegalStateException("Unexpected value");
        }
    }
}
