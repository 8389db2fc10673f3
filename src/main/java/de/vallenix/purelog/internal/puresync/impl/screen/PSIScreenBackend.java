package de.vallenix.purelog.internal.puresync.impl.screen;

import de.vallenix.purelog.internal.puresync.gui.PSScreen;

/**
 * Impl-Backend, der echte GUI-Screens erstellt und das lifecycle verwaltet.
 */
public interface PSIScreenBackend {
    /** Oeffnet einen Screen. */
    void openScreen(PSScreen screen);

    /** Schließt den aktuell geöffneten Screen. */
    void closeScreen();

    /** Prueft, ob ein Screen geoeffnet ist. */
    boolean isScreenOpen();

    /** Aktiviert Scissor-Region. */
    void enableScissor(int x, int y, int w, int h);

    /** Deaktiviert Scissor-Region. */
    void disableScissor();
}
