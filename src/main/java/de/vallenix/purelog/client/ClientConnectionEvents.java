package de.vallenix.purelog.client;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.StartupGate;
import de.vallenix.purelog.gui.view.GuiScreenBase;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.network.AccessCheckRequestPacket;
import de.vallenix.purelog.network.ServerFilterRequestPacket;
import de.vallenix.purelog.network.ServerLogUpdatePacket;

import java.util.concurrent.atomic.AtomicInteger;

public final class ClientConnectionEvents {

    private ClientConnectionEvents() {}

    /**
     * Each setup step has its own try block, so a failing mod-list retry or flag reset cannot stop
     * the requests below from being sent.
     */
    public static void onLogin() {
        try {
            StartupGate.retryModListOnce();
        } catch (Throwable ignore) {}
        try { GuiScreenBase.resetServerSyncFlag(); } catch (Throwable ignored) {}
        // Requests nur senden, wenn der Kanal bereit ist; sonst verwerfen.
        if (PureSync.network() != null && PureSync.network().isReady()) {
            // The server is assumed to have the mod as soon as the channel is ready. The watchdog
            // takes this back after 15s if no role has arrived by then.
            PureSync.network().setServerHasMod(true);
            watchdogCancelledLocal = false;
            // Spiegel-Loading anmelden und Access fragen, bevor der
            // Filter-Request rausgeht.
            ClientServerMirror.markLoading();
            // markLoading must run before these sends. Otherwise a fast applySync reply could
            // clear the loading flag, and a later markLoading would leave the mirror stuck in
            // loading.
            PureSync.network().sendToServer(new AccessCheckRequestPacket());
            PureSync.network().sendToServer(new ServerFilterRequestPacket());
            scheduleServerModWatchdog();
            scheduleInitialSyncOnce();
        } else {
            PureLog.LOGGER.warn("[PureLog] Login: Kanal noch nicht bereit, Requests verworfen.");
        }
    }

    /**
     * Setzt beim Verbindungsabbau Rolle, Filter-Spiegel und Server-Log-Spiegel
     * zurueck und markiert den Server als ohne PureLog.
     */
    public static void onLogout() {
        // Listeners are not notified of this role reset, because ClientServerAccess.reset()
        // bypasses setRole.
        ClientServerAccess.reset();
        // Spiegel-Flags zuruecksetzen, damit beim naechsten Join
        // nicht versehentlich ein veralteter Filter-Stand angezeigt wird.
        ClientServerMirror.reset();
        ClientServerLogMirror.reset();
        // Bereits "geantwortete" Dateien zuruecksetzen.
        ServerLogUpdatePacket.clearReadySent();
        if (PureSync.network() != null) {
            PureSync.network().setServerHasMod(false);
        }
        // This sits outside the null check, so the global flag is cleared even when no network
        // exists.
        PureSync.setServerModPresent(false);
    }

    /**
     * Watchdog: Ist nach 15s weder die Server-Mod gemeldet noch eine Rolle
     * bekannt, gehen wir davon aus, dass der Server kein PureLog hat, und
     * deaktivieren das Senden.
     */
    private static volatile boolean watchdogCancelledLocal = false;

    private static final AtomicInteger watchdogGeneration = new AtomicInteger();

    /**
     * Only the check after the sleep is skipped. The watchdog thread still runs out its full 15s.
     */
    public static void cancelServerModWatchdogLocal() {
        watchdogCancelledLocal = true;
    }

    /**
     * Each call starts a new thread, and they all share one cancel flag. An earlier watchdog that
     * is still sleeping is superseded by the newer generation and does nothing when it wakes.
     */
    private static void scheduleServerModWatchdog() {
        watchdogCancelledLocal = false;
        final int generation = watchdogGeneration.incrementAndGet();
        Thread t = new Thread(() -> {
            try { Thread.sleep(15_000L); } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            try {
                if (watchdogCancelledLocal || generation != watchdogGeneration.get()) return;
                // If ANY response (Access or Sync) arrived, we are fine.
                if (PureSync.isServerModPresent()) return;
                // Sending is disabled only while the role is still UNKNOWN. Any known role keeps
                // the server marked as having the mod.
                if (!ClientServerAccess.isKnown()) {
                    PureSync.network().setServerHasMod(false);
                    PureSync.setServerModPresent(false);
                    PureLog.LOGGER.info("[PureLog] Server hat nicht auf AccessCheck geantwortet -- "
                            + "PureLog ist dort nicht installiert. Senden deaktiviert.");
                }
            } catch (Throwable ignore) {}
        }, "PureLog-ServerModWatchdog");
        // Daemon threads, so a pending timer never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Wartet einmalig 2s in einem eigenen Daemon-Thread und stoesst dann den
     * initialen Server-Sync an.
     */
    private static void scheduleInitialSyncOnce() {
        // This method does not deduplicate: every login starts one more 2s thread.
        Thread t = new Thread(() -> {
            try { Thread.sleep(2_000L); } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            try {
                GuiScreenBase.triggerInitialServerSyncOnce();
            } catch (Throwable ignore) {}
        }, "PureLog-InitialSync");
        t.setDaemon(true);
        t.start();
    }
}
