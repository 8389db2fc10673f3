package de.vallenix.purelog.client;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.ServerFilterSerializer;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.ServerLogSettingsOp;

/**
 * Client-seitiger Spiegel des serverseitigen Filter-/Settings-Zustands.
 *
 * <p>Haelt den zuletzt ueber den Netz-Kanal empfangenen Zustand (Filter +
 * Settings) sowie Lade-Status und Zeitpunkt des letzten Syncs.
 */
public final class ClientServerMirror {

    /**
     * These are final instances mutated in place. References obtained from filter() or settings()
     * therefore stay current across syncs and resets. None of these methods synchronize.
     */
    private static final LogFilter filter = new LogFilter();
    private static final ServerLogSettings settings = new ServerLogSettings();

    private static volatile boolean loaded = false;
    /** True, solange auf einen Sync gewartet wird. */
    private static volatile boolean loading = false;
    /** Zeitstempel des letzten Sync (System.currentTimeMillis). */
    private static volatile long lastSyncMs = 0L;

    private ClientServerMirror() {}

    public static LogFilter filter() { return filter; }
    public static ServerLogSettings settings() { return settings; }
    public static boolean isLoaded() { return loaded; }
    public static boolean isLoading() { return loading; }
    public static long lastSyncMs() { return lastSyncMs; }

    /** Markiert den Spiegel als ladend; {@link #applySync(String)} beendet das. */
    public static void markLoading() { loading = true; }

    /** Uebernimmt einen frischen serverseitigen Stand (JSON-Payload) in den Spiegel. */
    public static void applySync(String json) {
        // loaded and loading change only after deserializeInto returns. If it throws, loading
        // stays true.
        ServerFilterSerializer.deserializeInto(json, filter, settings);
        loaded = true;
        loading = false;
        lastSyncMs = System.currentTimeMillis();
    }

    /** Passt nur die Settings-Kopie an; ungueltiges JSON wird ignoriert. */
    public static void applySettingsSync(String json) {
        // loaded and loading are left untouched; only settings and lastSyncMs change.
        ServerLogSettingsOp op =
            ServerLogSettingsOp.fromJson(json);
        if (op == null) return;
        op.applyTo(settings);
        // The settings screen and the server overlay read the server's settings from the mod.
        if (PureLog.getInstance() != null) op.applyTo(PureLog.getInstance().getServerLogSettingsNew());
        lastSyncMs = System.currentTimeMillis();
    }

    /** Setzt den Spiegel zurueck (z.B. beim Verbindungsabbau); nur die lokale
     *  Kopie wird vergessen. */
    public static void reset() {
        // Everything is reset on the shared instances rather than replaced, so existing holders of
        // filter() and settings() see the reset state.
        filter.clear();
        filter.setMode(LogFilter.Mode.BLACKLIST);
        filter.setPurelogMinimumLevel(null);
        filter.setAllLogsOff(false);
        settings.resetToDefaults();
        loaded = false;
        loading = false;
        lastSyncMs = 0L;
    }
}
