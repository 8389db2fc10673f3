package de.vallenix.purelog.core;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Debug trace for the client/server log-sync protocol. Writing is disabled: the writer methods are
 * no-ops and {@link #isEnabled()} always returns false.
 */
public final class LogSyncDebugFile {

    public static final String FILE_NAME = "purelog-sync-debug.log";

    private LogSyncDebugFile() {}

    /**
     * Deletes any stale debug file left in the {@code logs} directory.
     */
    public static synchronized void init(Path gameDir, boolean enabled) {
        if (gameDir == null) return;
        try {
            Path file = gameDir.resolve("logs").resolve(FILE_NAME);
            Files.deleteIfExists(file);
        } catch (Throwable ignored) { /* disk I/O is best-effort */ }
    }

    public static boolean isEnabled() {
        return false;
    }

    public static void write(String category, String message) {
    }

    public static void writeHexDump(String category, byte[] bytes, int maxBytes) {
    }

    public static void writeHexDumpString(String category, String s, int maxBytes) {
    }

    /**
     * Scan a string for control characters (codepoint < 0x20 except tab, OR 0x7F) and return
     * a summary line, or null if there are none.
     */
    public static String findControlChars(String s) {
        if (s == null) return null;
        int n = s.length();
        int count = 0;
        int firstPos = -1;
        int firstCode = -1;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '\t') continue;
            if (c < 0x20 || c == 0x7F) {
                count++;
                if (firstPos < 0) { firstPos = i; firstCode = c; }
            }
        }
        if (count == 0) return null;
        return "controlChars=" + count
            + " firstAt=" + firstPos
            + " code=0x" + Integer.toHexString(firstCode);
    }
}
