package de.vallenix.purelog.server;

import de.vallenix.purelog.internal.puresync.network.PSPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 1-Sekunde-Rate-Limit fuer Client-Operationen, die Server-Aktionen ausloesen
 * (GUI-Save, Log-Request). Pro Spieler und Aktionstyp wird nur alle Sekunde
 * eine echte Operation durchgefuehrt; eingehende Anfragen innerhalb des
 * Zeitfensters ersetzen die ausstehende Aktion, und 1s nach der ersten Anfrage
 * wird nur die zuletzt eingereichte ausgefuehrt.
 */
public final class ServerRateLimit {

    public static enum Kind { CHANGE, REQUEST, LOG_REQUEST }

    private static final long WINDOW_MS = 1000L;

    // Map<playerUuid, Map<kind, Pending>>
    private static final Map<UUID, Map<Kind, Pending>> pending = new ConcurrentHashMap<>();

    /**
     * Immutable; a newer submit replaces the whole object rather than changing it.
     */
    private static final class Pending {
        final Runnable action;
        final long dueAtMs;

        Pending(Runnable action, long dueAtMs) {
            this.action = action;
            this.dueAtMs = dueAtMs;
        }
    }

    private ServerRateLimit() {
    }

    /**
     * Reiht den Aufruf-Task in den Rate-Limiter ein. Wenn fuer (Spieler, Art)
     * bereits ein Task aussteht, wird die existierende {@code dueAtMs} nicht
     * verlaengert, sondern nur die Action durch die neueste ersetzt (sodass
     * der FINALE State aller Anfragen gespeichert wird). Wenn nichts pending,
     * wird ein Timer eingeplant, der nach 1s feuert.
     */
    public static void submit(PSPlayer player, Kind kind, Runnable action) {
        if (player == null || kind == null || action == null) return;
        UUID id = player.uuid();
        Map<Kind, Pending> byKind = pending.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        Pending[] prev = new Pending[1];
        // Later submits keep the first deadline. Example: submits at 0, 300 and 900 ms run only
        // the 900 ms action, at about 1000 ms.
        Pending neu = byKind.compute(kind, (k, old) -> {
            prev[0] = old;
            return new Pending(action, old == null ? now + WINDOW_MS : old.dueAtMs);
        });
        Pending existing = prev[0];
        long dueAt = neu.dueAtMs;
        if (existing != null) {
            // Es laeuft schon ein Timer; nur die Action wurde ersetzt.
            return;
        }
        // Erster Submit fuer diesen Spieler fuer diese Art -> starte 1s-Timer.
        Thread t = new Thread(() -> {
            // Never negative, even if the thread starts after the deadline.
            long delay = Math.max(0L, dueAt - System.currentTimeMillis());
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                // An interrupt drops the pending action without running it.
                byKind.remove(kind);
                return;
            }
            // Removing before running means a submit during the action starts a new 1 s window and
            // a new thread.
            Pending current = byKind.remove(kind);
            if (current == null) return;
            try {
                // Exceptions are swallowed so the cleanup below still runs.
                current.action.run();
            } catch (Throwable ignored) {}
            // Aufraeumen - wenn keine weiteren Pending-Eintraege mehr da sind,
            // Map wieder freigeben, damit sie nicht unbegrenzt waechst.
            if (byKind.isEmpty()) {
                pending.remove(id);
            }
        }, "PureLog-RateLimit-" + kind.name());
        t.setDaemon(true);
        t.start();
    }
}
