package de.vallenix.purelog.client;

import de.vallenix.purelog.client.gui.ClientGuiOpener;
import de.vallenix.purelog.client.overlay.LogOverlay;
import de.vallenix.purelog.client.overlay.LogOverlayServer;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.input.PSKeyBinding;
import de.vallenix.purelog.internal.puresync.input.PSKeyContext;

/**
 * Key-Bindings ueber {@link PSKeyBinding}.
 */
public final class KeyBindings {

    public static final String CATEGORY = "purelog.key.category";

    /** GLFW_KEY_PERIOD (46). */
    private static final int KEY_PERIOD = 46;
    /** GLFW_KEY_COMMA (44), Tastenbelegung fuer das lokale Overlay. */
    private static final int KEY_COMMA = 44;
    /** GLFW_KEY_MINUS (45), Tastenbelegung fuer das Server-Overlay. */
    private static final int KEY_MINUS = 45;

    /**
     * Registration happens in these static initializers, in field order, the first time
     * KeyBindings is loaded.
     */
    public static final PSKeyBinding OPEN_GUI = PSKeyBinding.register(
            "purelog.key.open_gui",
            KEY_PERIOD,
            CATEGORY,
            PSKeyContext.UNIVERSAL);

    /** Schnelles Umschalten des lokalen Ingame-Log-Overlays (nur IN_GAME). */
    public static final PSKeyBinding TOGGLE_OVERLAY = PSKeyBinding.register(
            "purelog.key.toggle_overlay",
            KEY_COMMA,
            CATEGORY,
            PSKeyContext.IN_GAME);

    /** Serverseitiges Overlay einzeln ein-/ausschalten (nur IN_GAME). */
    public static final PSKeyBinding TOGGLE_OVERLAY_SERVER = PSKeyBinding.register(
            "purelog.key.toggle_overlay_server",
            KEY_MINUS,
            CATEGORY,
            PSKeyContext.IN_GAME);

    private KeyBindings() {}

    /** Loest die statische Initialisierung (und damit die Registrierung) aus. */
    public static void bootstrap() {
        // Statische Initialisierung erledigt die Registrierung.
    }

    /** Im Client-Tick aufrufen -- verarbeitet ausgeloeste Tasten. */
    public static void checkAndFire() {
        // Three independent checks, so several keys pressed in the same tick all fire. The open
        // key also closes any open screen.
        if (OPEN_GUI.consumeClick()) {
            if (PureSync.isScreenOpen()) PureSync.closeScreen();
            else ClientGuiOpener.open();
        }
        if (TOGGLE_OVERLAY.consumeClick()) {
            LogOverlay.toggleVisibility();
        }
        if (TOGGLE_OVERLAY_SERVER.consumeClick()) {
            LogOverlayServer.toggleVisibility();
        }
    }
}
