package de.vallenix.purelog.core;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebug;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Snapshot of PureLog's state at shutdown (debugReportEnabled), written through PureLogDebug to the
 * configured debug target: version and side, buffer fill, filter counts, startup gate and the
 * sizes of the PureLog files under logs/.
 */
public final class DebugReport {

    private DebugReport() {
    }

    public static void snapshotOnShutdown(Path gameDir) {
        PureLog mod = PureLog.getInstance();
        List<String> lines = new ArrayList<>();
        lines.add("Debug-Report beim Beenden: PureLog " + PureLog.VERSION
                + (PureLog.isDedicatedServer() ? " (Server)" : " (Client)") + ", gameDir=" + gameDir);
        lines.add(describe("purelog-Puffer", mod.getPurelogBuffer()));
        lines.add(describe("latest-Puffer", mod.getLatestBuffer()));
        FilterStats cs = mod.getClientStats();
        FilterStats ss = mod.getServerStats();
        lines.add("Client-Filter: Regel-Treffer=" + cs.ruleTotal() + ", Mindest-Level=" + cs.minLevelTotal());
        lines.add("Server-Filter: Regel-Treffer=" + ss.ruleTotal() + ", Mindest-Level=" + ss.minLevelTotal());
        lines.add("StartupGate: " + StartupGate.phase() + ", wartend=" + StartupGate.pendingCount());
        // Collected before writing, since the report itself may go into one of these files.
        try (Stream<Path> files = Files.list(gameDir.resolve("logs"))) {
            files.filter(p -> p.getFileName().toString().startsWith("purelog")).sorted().forEach(p -> {
                try {
                    lines.add("Datei " + p.getFileName() + ": " + Files.size(p) + " Bytes");
                } catch (IOException ignored) {
                }
            });
        } catch (IOException | UncheckedIOException ignored) {
        }
        // A null target with level DEBUG follows the configured debug target; always=true because
        // the caller already checked debugReportEnabled.
        for (String line : lines) {
            PureLogDebug.log(null, "DEBUG", "purelog", null, "PureLog/DebugReport", line, true);
        }
    }

    private static String describe(String name, LogBuffer b) {
        return name + ": " + b.size() + "/" + b.capacity() + ", empfangen=" + b.totalReceived()
                + ", verworfen=" + b.totalDropped();
    }
}
