package de.vallenix.purelog.internal.puresync.lifecycle;

/**
 * Loader-agnostic lifecycle events.
 */
public interface PSLifecycle {

    /**
     * Runs during common setup.
     *
     * @param listener callback taking no arguments
     */
    void onCommonSetup(Runnable listener);

    /**
     * Runs when a server is about to start.
     *
     * @param listener callback taking no arguments
     */
    void onServerStarting(Runnable listener);

    /**
     * Runs when a server is shutting down. Flush state here.
     *
     * @param listener callback taking no arguments
     */
    void onServerStopping(Runnable listener);

    /**
     * Runs on each server tick.
     *
     * @param listener callback taking no arguments
     */
    void onServerTick(Runnable listener);

    /**
     * Fires the common-setup phase.
     */
    void fireCommonSetup();

    /**
     * Fires the server-starting phase.
     */
    void fireServerStarting();

    /**
     * Fires the server-stopping phase.
     */
    void fireServerStopping();

    /**
     * Fires a server tick.
     */
    void fireServerTick();
}
