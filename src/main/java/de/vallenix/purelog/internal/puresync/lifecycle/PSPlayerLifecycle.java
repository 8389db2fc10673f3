package de.vallenix.purelog.internal.puresync.lifecycle;

import de.vallenix.purelog.internal.puresync.network.PSPlayer;

import java.util.function.Consumer;

/**
 * Player session lifecycle on the server side.
 *
 * <p>Callbacks receive a loader-agnostic {@link PSPlayer} wrapper
 * around the server player. For client-side
 * join/leave, see {@link PSClientLifecycle#onLogin} and
 * {@link PSClientLifecycle#onLogout}.</p>
 */
public interface PSPlayerLifecycle {

    /**
     * Runs when a player joins a server.
     *
     * @param listener receives the joining player
     */
    void onPlayerLogin(Consumer<PSPlayer> listener);

    /**
     * Runs when a player leaves a server.
     *
     * @param listener receives the departing player
     */
    void onPlayerLogout(Consumer<PSPlayer> listener);

    /**
     * Fires a player-login event.
     *
     * @param player the joining player
     */
    void firePlayerLogin(PSPlayer player);

    /**
     * Fires a player-logout event.
     *
     * @param player the departing player
     */
    void firePlayerLogout(PSPlayer player);
}
