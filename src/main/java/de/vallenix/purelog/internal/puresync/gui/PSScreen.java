/*
 * Declares a screen contract in plain Java types, so that a loader-specific screen can forward its
 * setup, drawing and input callbacks to shared code. Shared code can also use it to read the
 * screen's size and title, its pause behaviour, or to ask it to close.
 */
package de.vallenix.purelog.internal.puresync.gui;

/**
 * Loader-agnostische Screen-API für Input- und Lifecycle-Erfassung.
 */
public interface PSScreen {
    void initScreen(int width, int height);

    /**
     * The pose stack is typed as Object so this interface references no loader or game class.
     */
    void renderScreen(Object poseStackNative, int mouseX, int mouseY, float partialTick);

    boolean mouseClickedScreen(double mouseX, double mouseY, int button);

    boolean mouseDraggedScreen(double mouseX, double mouseY, int button, double deltaX, double deltaY);

    boolean mouseReleasedScreen(double mouseX, double mouseY, int button);

    boolean mouseScrolledScreen(double mouseX, double mouseY, double scrollY);

    boolean keyPressedScreen(int keyCode, int scanCode, int modifiers);

    boolean charTypedScreen(char codePoint, int modifiers);

    boolean isPauseScreen();

    String screenTitle();

    void requestCloseScreen();

    int screenWidth();

    int screenHeight();
}
