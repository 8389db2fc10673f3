/*
 * Pauses the PureLog log writer between begin() and end() and brings it back afterwards. begin()
 * shuts the writer down if it is running and records that in writerWasRunning; end() restarts it
 * on the mod's log file path only if begin() stopped it. The active flag makes repeated calls do
 * nothing, both methods are synchronized, and failures are printed to stderr rather than thrown.
 */
package de.vallenix.purelog.core;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.appender.PureLogLogWriter;

import java.nio.file.Path;

public final class PureLogStoragePhase {

    private static volatile boolean active = false;
    private static volatile boolean writerWasRunning = false;

    private PureLogStoragePhase() {}

    public static synchronized void begin() {
        if (active) return;
        active = true;
        // Cleared before any lookup, so if begin() returns early or fails, end() has nothing to
        // restart.
        writerWasRunning = false;
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return;
            PureLogLogWriter w = mod.getLogWriter();
            if (w != null && w.isRunning()) {
                w.shutdown();
                writerWasRunning = true;
            }
        } catch (Throwable t) {
            System.err.println("[PureLog] StoragePhase.begin fehlgeschlagen: " + t);
        }
    }

    public static synchronized void end() {
        if (!active) return;
        active = false;
        if (!writerWasRunning) return;
        writerWasRunning = false;
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return;
            Path target = mod.getPurelogLogFilePath();
            if (target == null) return;
            mod.restartLogWriter(target, true);
        } catch (Throwable t) {
            System.err.println("[PureLog] StoragePhase.end fehlgeschlagen: " + t);
        }
    }

    public static boolean isActive() {
        return active;
    }
}
