package de.vallenix.purelog.internal.puresync.lifecycle;

import de.vallenix.purelog.internal.puresync.render.PSHudDraw;

import java.util.function.Consumer;

/**
 * Client-only lifecycle events: client setup, per-tick
 * callbacks, HUD overlays, and login/logout signals.
 */
public interface PSClientLifecycle {

    /**
     * Runs during client setup.
     *
     * @param listener callback taking no arguments
     */
    void onClientSetup(Runnable listener);

    /**
     * Runs once per client tick.
     *
     * <p>This is the convenient place to call {@code PSKeyBinding.consumeClick()}
     * for registered bindings.
     *
     * @param listener callback taking no arguments
     */
    void onClientTick(Runnable listener);

    /**
     * Runs during the client's key mappings phase.
     *
     * <p>Use this hook to register key bindings through
     * {@code PSKeyBinding.register(String, int, String, PSKeyContext)}.
     *
     * @param listener callback taking no arguments
     */
    void registerKeyMappings(Runnable listener);

    /**
     * Registers a cross-platform HUD overlay drawer.
     *
     * @param id     stable unique identifier (e.g. {@code "mymod:indicator"})
     * @param drawer consumer that issues draw calls on the supplied {@link PSHudDraw}
     */
    void registerHudOverlay(String id, Consumer<PSHudDraw> drawer);

    /**
     * Runs when the local player joins a world.
     *
     * @param listener callback taking no arguments
     */
    void onLogin(Runnable listener);

    /**
     * Runs when the local player disconnects from a server.
     *
     * @param listener callback taking no arguments
     */
    void onLogout(Runnable listener);

    /**
     * Fires the client-setup phase.
     */
    void fireClientSetup();

    /**
     * Fires a client tick.
     */
    void fireClientTick();

    /**
     * Fires the key-mappings phase.
     */
    void fireKeyMappings();

    /**
     * Fires a client login.
     */
    void fireLogin();

    /**
     * Fires a client logout.
     */
    void fireLogout();
}
