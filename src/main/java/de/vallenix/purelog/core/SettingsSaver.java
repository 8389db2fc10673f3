package de.vallenix.purelog.core;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.client.PureLogState;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.network.ServerLogRequestPacket;
import de.vallenix.purelog.network.ServerLogSettingsChangePacket;

import java.nio.file.Path;

/**
 * Zentrale Logik zum Speichern der Einstellungen: wendet Client- und Server-Settings
 * auf die echten Objekte an, persistiert sie und synchronisiert optional.
 */
public final class SettingsSaver {
    /** Zuletzt persistierter Retention-Zustand, um Prune-Aufrufe bei Nicht-Aenderung zu sparen. */
    private static int lastSavedKeepDays = -1;
    private static boolean lastSavedRotate = false;
    /**
     * This stays false until the first persist in this process. Until then no change can be
     * detected, so the first save never prunes through persistClientAndMaybePrune.
     */
    private static boolean retentionInitialized = false;

    private SettingsSaver() {
    }

    /**
     * Speichert Client- und Server-Einstellungen. Erzwingt Top-5-Quellen auf {@link LogSettings.Top5ClientSource#PURELOG}
     * bzw. {@link LogSettings.Top5ServerSource#SERVER_PURELOG}, wenn die Persistenz deaktiviert ist.
     *
     * @param editClient Client-Settings aus dem Einstellungen-Bildschirm (kann null sein)
     * @param editServer Server-Settings aus dem Einstellungen-Bildschirm (kann null sein)
     * @param mod        PureLog-Instanz
     */
    public static void save(LogSettings editClient, ServerLogSettings editServer, PureLog mod) {
        if (mod == null) {
            return;
        }
        // The NOT-AUS and reduction states are captured before copyFrom so that transitions can be
        // detected once the new values are applied.
        boolean wasClientNotAus = mod.getClientLogSettings() != null && mod.getClientLogSettings().isNotAusActive();
        boolean wasServerNotAus = mod.getServerLogSettingsNew() != null && mod.getServerLogSettingsNew().isServerNotAusActive();
        boolean wasReduced = mod.getClientLogSettings() != null && mod.getClientLogSettings().isServerLogsReduced();
        LogSettings cs = mod.getClientLogSettings();
        if (cs != null && editClient != null) {
            cs.copyFrom(editClient);
            // Without persisted dropdown selections, both the live copy and the edit copy are
            // reset, so the screen shows what was actually saved.
            if (!cs.isPersistDropdownSelections()) {
                cs.setTop5ClientSource(LogSettings.Top5ClientSource.PURELOG);
                cs.setTop5ServerSource(LogSettings.Top5ServerSource.SERVER_PURELOG);
                editClient.setTop5ClientSource(LogSettings.Top5ClientSource.PURELOG);
                editClient.setTop5ServerSource(LogSettings.Top5ServerSource.SERVER_PURELOG);
            }
            // Persisting happens before the server push and before appenders are reinstalled, so
            // the config on disk already matches what they use.
            persistClientAndMaybePrune(mod);
        }
        ServerLogSettings srv = mod.getServerLogSettingsNew();
        if (srv != null && editServer != null) {
            srv.copyFrom(editServer);
            persistServer(mod);
        }
        // Mit Bearbeitungsrecht gehen Settings-Aenderungen auch an den Server.
        if (!PureLog.isDedicatedServer() && hasServerEditAccess()) {
            // Failures while building or sending the packet are swallowed. The local save has
            // already happened by then.
            try {
                ServerLogSettings srvPush = mod.getServerLogSettingsNew();
                if (srvPush != null) {
                    // A null op means nothing is sent.
                    ServerLogSettingsOp op = ServerLogSettingsOp.from(srvPush);
                    if (op != null) {
                        PureSync.network().sendToServer(new ServerLogSettingsChangePacket(op.toJson()));
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        applyAppender(mod);
        ClientServerLogMirror.trimToCurrentLimit();
        de.vallenix.purelog.api.PureLogDebug.dev(de.vallenix.purelog.api.PureLogDebug.Target.NEW_FILE,
                "[SettingsSaver] save ruft PureLogState.onSettingsApplied");
        PureLogState.get().onSettingsApplied();
        if (cs != null) {
            boolean isReduced = cs.isServerLogsReduced();
            // A full resync of both server logs is requested only when the reduction flag flipped.
            // Other setting changes do not refetch.
            if (wasReduced != isReduced) {
                requestServerLogSync(isReduced);
            }
        }
        // The edit copies are copied back after saving so they reflect the stored state, including
        // the forced Top-5 sources.
        if (cs != null && editClient != null) {
            editClient.copyFrom(cs);
        }
        if (srv != null && editServer != null) {
            editServer.copyFrom(srv);
        }
        // Filter-Blockade an den aktuellen NOT-AUS-Zustand angleichen.
        if (mod.getClientLogSettings() != null) {
            boolean isClientNotAus = mod.getClientLogSettings().isNotAusActive();
            if (mod.getClientFilter() != null) {
                // Blocking follows the current state both ways: it is set while active and cleared
                // while inactive.
                mod.getClientFilter().setNotAusBlocked(isClientNotAus);
            }
            // Uebergang aktiv -> inaktiv wird gemeldet, damit sichtbar ist, dass die
            // Blockade aufgehoben ist.
            if (wasClientNotAus && !isClientNotAus) {
                PureSync.logInfo(LangResolver.translate("purelog.log.notaus.client.disabled"));
            }
        }
        if (mod.getServerLogSettingsNew() != null) {
            boolean isServerNotAus = mod.getServerLogSettingsNew().isServerNotAusActive();
            if (mod.getServerFilter() != null) {
                mod.getServerFilter().setNotAusBlocked(isServerNotAus);
            }
            if (wasServerNotAus && !isServerNotAus) {
                PureSync.logInfo(LangResolver.translate("purelog.log.notaus.server.disabled"));
            }
        }
        // Direkt nach dem Save greift die Aufraeum-Logik, ohne bis zum
        // naechsten Mod-Start zu warten.
        if (mod.getClientLogSettings() != null && mod.getGameDir() != null) {
            try {
                // This runs on every save with the current keep days, whether or not retention or
                // logging changed. Errors are ignored.
                PureLogRetention.pruneAll(mod.getGameDir(), mod.getClientLogSettings().getPurelogLogKeepDays());
            } catch (Throwable ignored) {
            }
        }
    }

    private static void persistClientAndMaybePrune(PureLog mod) {
        if (mod == null || mod.getGameDir() == null) {
            return;
        }
        LogSettings real = mod.getClientLogSettings();
        if (real == null) {
            return;
        }
        int newKeepDays = real.getPurelogLogKeepDays();
        boolean newRotate = real.isPurelogLogRotateDaily();
        // The first call only records the baseline. A retention change is detected only from the
        // second call on.
        boolean retentionChanged = retentionInitialized &&
                (newKeepDays != lastSavedKeepDays || newRotate != lastSavedRotate);
        PureLogConfig.saveClientSettings(mod.getGameDir(), real);
        // Eine Aenderung der Aufbewahrung raeumt sofort in derselben Sitzung auf.
        if (retentionChanged && real.isPurelogLogEnabled()) {
            try {
                PureLogRetention.pruneAll(mod.getGameDir(), newKeepDays);
            } catch (Throwable t) {
                System.err.println("[PureLog] Retention nach Setting-Aenderung fehlgeschlagen: " + t);
            }
        }
        // The baseline is updated even when pruning failed, so a failed prune is not retried on
        // the next save.
        lastSavedKeepDays = newKeepDays;
        lastSavedRotate = newRotate;
        retentionInitialized = true;
    }

    private static void persistServer(PureLog mod) {
        if (mod == null || mod.getGameDir() == null) {
            return;
        }
        PureLogConfig.saveServerLogSettings(mod.getGameDir(), mod.getServerLogSettingsNew());
    }

    private static void applyAppender(PureLog mod) {
        if (mod == null) {
            return;
        }
        mod.reinstallAppenders();
    }

    private static void requestServerLogSync(boolean reduced) {
        String[] sources = new String[]{"purelog.log", "purelog-debug.log"};
        for (String src : sources) {
            // Each source is marked for a full sync before its request goes out.
            ClientServerLogMirror.beginFullSync(src);
            PureSync.network().sendToServer(new ServerLogRequestPacket(src, -1L, -1L, reduced));
        }
        ClientServerLogMirror.trimToCurrentLimit();
    }

    private static boolean hasServerEditAccess() {
        return ServerVisibility.canEditServerFilters();
    }

    // -----------------------------------------------------------------
    // Debounced Speichern: statt jede Aenderung einzeln synchron auf Disk
    // zu schreiben, wird nach 5 s Ruhe hoechstens EIN aggregiertes
    // Schreiben abgesetzt.
    // -----------------------------------------------------------------
    private static final java.util.concurrent.ScheduledExecutorService SAVE_SCHEDULER =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread t = new Thread(runnable, "PureLog-SettingsSaver");
                t.setDaemon(true);
                return t;
            });
    private static final java.util.concurrent.atomic.AtomicReference<Path> PENDING_PATH =
            new java.util.concurrent.atomic.AtomicReference<>();
    private static final java.util.concurrent.atomic.AtomicReference<LogSettings> PENDING_SETTINGS =
            new java.util.concurrent.atomic.AtomicReference<>();
    private static final java.util.concurrent.atomic.AtomicReference<java.util.concurrent.ScheduledFuture<?>> PENDING_TASK =
            new java.util.concurrent.atomic.AtomicReference<>();

    /**
     * Verschiebt das Speichern der Settings um 5 Sekunden. Folge-Aufrufe
     * innerhalb des Fensters ersetzen den geplanten Task statt ihn zu
     * vervielfachen. So landen mehrere Aenderungen am Ende in EINEM Config-Write.
     */
    public static void saveDebounced(Path path, LogSettings settings) {
        if (path == null || settings == null) return;
        // Only the latest path and settings are kept. Earlier ones within the window are
        // overwritten, not merged.
        PENDING_PATH.set(path);
        PENDING_SETTINGS.set(settings);
        // vorherigen geplanten Task abbrechen und neu planen
        java.util.concurrent.ScheduledFuture<?> alteTask = PENDING_TASK.getAndSet(null);
        if (alteTask != null && !alteTask.isDone()) {
            // A write already running is not interrupted. Whichever task reads the pending values
            // first writes them; the other finds null and returns.
            alteTask.cancel(false);
        }
        java.util.concurrent.ScheduledFuture<?> neueTask = SAVE_SCHEDULER.schedule(() -> {
            // getAndSet(null) lets exactly one task consume a pending pair.
            Path p = PENDING_PATH.getAndSet(null);
            LogSettings s = PENDING_SETTINGS.getAndSet(null);
            if (p == null || s == null) return;
            try {
                // The pending values are already cleared, so a failed write is not retried.
                PureLogConfig.saveLogSettings(p, s);
            } catch (Throwable ignored) {
                // ignore — ein Fehler darf nicht brechen
            }
        }, 5, java.util.concurrent.TimeUnit.SECONDS);
        PENDING_TASK.set(neueTask);
    }
}
