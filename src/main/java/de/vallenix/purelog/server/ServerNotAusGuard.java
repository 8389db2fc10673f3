package de.vallenix.purelog.server;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LangResolver;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.ServerLogSettingsOp;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.network.ServerLogSettingsSyncPacket;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Watcher fuer den serverseitigen Not-Aus. Verfolgt die Wachstumsrate von
 * {@code logs/purelog.log}; sobald bei aktiviertem {@code serverNotAusEnabled}
 * ein hohes Log-Volumen festgestellt wird, wird {@code serverNotAusActive}
 * aktiviert, die Settings gespeichert und alle eingeloggten Spieler mit
 * Whitelist-Rolle informiert.
 *
 * <p>Logik:
 * <ul>
 *   <li>Nach dem Server-Start wird waehrend einer Grace-Zeit (60 s) kein Tick
 *       verarbeitet, damit der Boot-Spam nicht mitgezaehlt wird. Der erste
 *       verarbeitete Tick merkt sich die aktuelle Groesse der
 *       {@code purelog.log} als Baseline.</li>
 *   <li>Jeden Tick laeuft der Watcher (max. 1x pro Sekunde):
 *       Zaehle die neuen Zeilen seit der letzten beobachteten Groesse,
 *       packe sie in ein Zeitfenster mit Breite {@code serverNotAusWindowMinutes}.</li>
 *   <li>Erreicht die Zeilenzahl im Fenster {@code serverNotAusThreshold}:
 *       <ol>
 *         <li>{@code serverLogSettings.setServerNotAusActive(true)}</li>
 *         <li>Aktualisierte Settings - via Sync - an alle eingeloggten
 *             Spieler mit Whitelist-Rolle.</li>
 *       </ol>
 *   </li>
 *   <li>Ein Zuruecksetzen des Not-Aus findet hier nicht statt.</li>
 * </ul>
 */
public final class ServerNotAusGuard {

    /**
     * At most one evaluation per second, however often tick() is called.
     */
    private static final long TICK_INTERVAL_MS = 1_000L;
    /**
     * The first 60 s after onServerStarted are ignored entirely, so no baseline is taken during
     * boot.
     */
    private static final long STARTUP_GRACE_MS = 60_000L;
    /** Datei, deren Wachstum beobachtet wird. */
    private static final String WATCHED_FILE = "purelog.log";

    private static long lastTickMs = 0L;
    private static long serverStartedMs = 0L;
    /**
     * -1 means no baseline yet; the next countNewLines call only records the size.
     */
    private static long lastSize = -1L;
    /**
     * Entries are {timestampMs, newLines}, one per evaluated tick.
     */
    private static final List<long[]> window = new ArrayList<>();

    private ServerNotAusGuard() {}

    /** Setzt beim Server-Start alle internen Zaehler zurueck. */
    public static synchronized void onServerStarted() {
        serverStartedMs = System.currentTimeMillis();
        lastSize = -1L;
        window.clear();
    }

    /** Setzt beim Server-Stopp alle internen Zaehler zurueck. Idempotent. */
    public static synchronized void onServerStopped() {
        serverStartedMs = 0L;
        lastSize = -1L;
        window.clear();
        lastTickMs = 0L;
    }

    /**
     * Wird periodisch vom Server-Tick-Loop aufgerufen. Filtert intern Ticks
     * unter 1 Sek heraus.
     */
    public static void tick() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        if (!PureSync.isDedicatedServer()) return;

        long now = System.currentTimeMillis();
        // 0 means not started or already stopped; nothing is counted then.
        if (serverStartedMs <= 0L) return;
        if (now - serverStartedMs < STARTUP_GRACE_MS) return;
        if (now - lastTickMs < TICK_INTERVAL_MS) return;
        lastTickMs = now;

        ServerLogSettings settings = mod.getServerLogSettingsNew();
        if (settings == null) {
            return;
        }
        if (settings.isServerNotAusActive()) {
            // Bereits aktiv - Filter weiterhin blocken, aber keine neuen Zaehlungen.
            if (mod.getServerFilter() != null) {
                // Reapplied every second, so a filter instance swapped in later, for example by a
                // config reload, is blocked too.
                mod.getServerFilter().setNotAusBlocked(true);
            }
            return;
        }
        if (!settings.isServerNotAusEnabled()) {
            return;
        }

        Path gameDir = mod.getGameDir();
        if (gameDir == null) {
            return;
        }
        Path logFile = gameDir.resolve("logs").resolve(WATCHED_FILE);
        // -1 (missing or unreadable) adds no window entry, so that second is simply not counted.
        long newLines = countNewLines(logFile);
        if (newLines < 0) {
            return;
        }
        // Example: 5 minutes gives 300,000 ms; at one tick per second the window holds about 300
        // entries.
        long windowMs = settings.getServerNotAusWindowMinutes() * 60_000L;
        pushWindow(now, newLines, windowMs);
        long sum = sumWindow();
        // Reaching the threshold exactly already triggers.
        if (sum >= settings.getServerNotAusThreshold()) {
            triggerNotAus(mod, settings, sum);
        }
    }

    private static void triggerNotAus(PureLog mod, ServerLogSettings settings, long sum) {
        // Set before saving, so the persisted file holds the active state and later ticks take the
        // early return above.
        settings.setServerNotAusActive(true);
        Path gameDir = mod.getGameDir();
        if (gameDir != null) {
            PureLogConfig.saveServerLogSettings(gameDir, settings);
        }
        // The translated text carries placeholders %s (sum), %m (minutes) and %t (threshold).
        PureSync.logWarn(
                LangResolver.translate("purelog.log.notaus.server.triggered.watcher")
                        .replace("%s", String.valueOf(sum))
                        .replace("%m", String.valueOf(settings.getServerNotAusWindowMinutes()))
                        .replace("%t", String.valueOf(settings.getServerNotAusThreshold())));
        if (mod.getServerFilter() != null) {
            mod.getServerFilter().setNotAusBlocked(true);
        }
        pushSettingsToAll();
    }

    private static void pushSettingsToAll() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        ServerLogSettings settings = mod.getServerLogSettingsNew();
        if (settings == null) return;
        ServerLogSettingsOp op = ServerLogSettingsOp.from(settings);
        if (op == null) return;
        String json = op.toJson();
        for (PSPlayer p : PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            // Any of the three roles gets the not-aus state here, including VIEWER.
            if (!ServerWhitelist.hasAnyRole(p,
                    WhitelistRole.ADMIN,
                    WhitelistRole.EDITOR,
                    WhitelistRole.VIEWER)) continue;
            PureSync.network().sendToPlayer(new ServerLogSettingsSyncPacket(json), p);
        }
    }

    /**
     * Liefert die Anzahl der neu hinzugekommenen Zeilen seit dem letzten Tick.
     * -1 wenn die Datei nicht existiert oder nicht lesbar ist. Beim ersten Aufruf
     * gibt 0 zurueck und merkt sich die aktuelle Groesse als Baseline.
     */
    private static long countNewLines(Path file) {
        if (file == null || !Files.exists(file)) {
            return -1;
        }
        try {
            long size = Files.size(file);
            if (lastSize < 0) {
                lastSize = size;
                return 0;
            }
            // Lines written to the new file before this tick are not counted.
            if (size < lastSize) {
                // Datei wurde rotiert / truncated - neue Groesse als Baseline uebernehmen.
                lastSize = size;
                return 0;
            }
            if (size == lastSize) {
                return 0;
            }
            // Lese nur die neuen Bytes vom Ende.
            long toRead = size - lastSize;
            // Read in chunks of at most 16 MB, which also keeps the int casts below within array size.
            long newLines = 0;
            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                raf.seek(lastSize);
                byte[] buf = new byte[(int) Math.min(toRead, 16L * 1024L * 1024L)];
                long remaining = toRead;
                while (remaining > 0) {
                    int n = (int) Math.min(remaining, buf.length);
                    raf.readFully(buf, 0, n);
                    for (int i = 0; i < n; i++) {
                        // Counts '\n' bytes, so a line counts only once its newline is written; a
                        // partial last line counts on a later tick.
                        if (buf[i] == '\n') {
                            newLines++;
                        }
                    }
                    remaining -= n;
                }
            }
            lastSize = size;
            return newLines;
        } catch (IOException ex) {
            return -1;
        }
    }

    // ---- Zaehlfenster ----

    private static void pushWindow(long now, long newLines, long windowMs) {
        window.add(new long[] { now, newLines });
        long cutoff = now - windowMs;
        // Drops entries older than windowMs. With 0 minutes only entries stamped now remain.
        window.removeIf(e -> e[0] < cutoff);
    }

    private static long sumWindow() {
        long sum = 0L;
        for (long[] e : window) {
            sum += e[1];
        }
        return sum;
    }
}
