/*
 * Identifies the two server log files and maps free text onto one of them.
 */
package de.vallenix.purelog.core;

public enum ServerLogFile {
    LATEST("latest.log"),
    DEBUG("debug.log");

    private final String fileName;

    ServerLogFile(String fileName) {
        this.fileName = fileName;
    }

    public String fileName() {
        return fileName;
    }

    /**
     * Input is trimmed and lowercased; only debug, debug.log or debuglog select DEBUG, while null
     * or anything else falls back to LATEST.
     */
    public static ServerLogFile fromString(String s) {
        if (s == null) return LATEST;
        String v = s.trim().toLowerCase();
        switch (v) {
            case "debug":
            case "debug.log":
            case "debuglog":
                return DEBUG;
            default:
                return LATEST;
        }
    }
}
