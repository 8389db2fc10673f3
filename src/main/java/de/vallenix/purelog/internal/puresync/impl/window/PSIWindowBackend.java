package de.vallenix.purelog.internal.puresync.impl.window;

import de.vallenix.purelog.internal.puresync.state.PSWorldState;

import java.util.List;

/**
 * Internally used by the implementation.
 *
 * <p>Bundled client-window state for the runtime (GUI scale, window metrics).</p>
 */
public interface PSIWindowBackend {

    /** GUI scale factor (integer scale). Default: 1. */
    int guiScale();

    /** GUI-scaled width. Default: 320. */
    int guiWidth();

    /** GUI-scaled height. Default: 240. */
    int guiHeight();

    /** Window pixel width. Default: 320. */
    int screenWidth();

    /** Window pixel height. Default: 240. */
    int screenHeight();

    /** The backend's window handle. Default: 0L. */
    long windowHandle();

    /** Mouse X in GUI coords. Default: 0. */
    double mouseGuiX();

    /** Mouse Y in GUI coords. Default: 0. */
    double mouseGuiY();

    /** True when the given GLFW key code is currently held. Default: false. */
    boolean isGlfwKeyDown(int glfwKey);

    /** Writes text to the system clipboard. Default: no-op. */
    void setClipboard(String text);

    /**
     * True when the player is on a single-player (local) server.
     */
    boolean isLocalServer();

    /**
     * True when the player has joined any world (singleplayer or multiplayer).
     */
    boolean isInWorld();

    /**
     * Returns the player's client locale, built from the language code and region.
     * Returns {@code "en_us"} as the default when locale info is unavailable.
     */
    String clientLocale();

    /**
     * Returns the keyboard locale identifier.
     * Returns {@code "en_us"} as the default fallback when it is unavailable.
     */
    String keyboardLocale();

    /**
     * Returns {@code [username, uuid]} pairs for every player on the current server.
     * An empty list is returned when not on a server.
     */
    List<String[]> clientOnlinePlayers();

    /** Schedules {@code task} to run on the game's client thread. */
    void runOnClientThread(Runnable task);

    /**
     * Returns the current relationship between the local player and a game world,
     * as a version-specific implementation answer. Returns {@link PSWorldState#NO_WORLD}
     * when no world is joined or no connection is available.
     */
    PSWorldState clientWorldState();
}
