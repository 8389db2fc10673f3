package de.vallenix.purelog.gui.view;

/**
 * Backend-agnostic input state. Read-only snapshot of mouse / keyboard.
 */
public interface GuiInput {
    int mouseX();

    int mouseY();

    /**
     * Rectangles are given as top-left x/y plus width and height.
     */
    boolean isMouseOver(int x, int y, int width, int height);

    /** True when a left click happened over the given rect. */
    boolean wasLeftClick(int x, int y, int width, int height);

    boolean isLeftMouseDown();

    int leftMouseButton();

    /** Wheel delta since the last frame. */
    double scrollDelta();

    /** Code of the most recently typed key. */
    int lastKey();

    /** Char of the most recently typed key. */
    char lastChar();

    /** True iff the Ctrl modifier is held. */
    boolean isCtrlDown();

    /** Reads the clipboard as text. */
    String clipboard();

    /** Writes the clipboard. */
    void setClipboard(String text);
}
