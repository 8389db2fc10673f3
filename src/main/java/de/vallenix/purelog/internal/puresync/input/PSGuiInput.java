package de.vallenix.purelog.internal.puresync.input;

/**
 * Provides access to the client's mouse, keyboard, and clipboard state for GUI rendering, independent of Minecraft's
 * version-specific input classes.
 */
public interface PSGuiInput {

    /** Mouse X in GUI-scaled coordinates (window origin). */
    int mouseX();

    /** Mouse Y in GUI-scaled coordinates (window origin). */
    int mouseY();

    /** True when the current mouse position is inside the given rect (GUI coords). */
    boolean isMouseOver(int x, int y, int w, int h);

    /** True when a left-button click was just released inside the given rect. */
    boolean wasLeftClick(int x, int y, int w, int h);

    /** True while the left button is currently held. */
    boolean isLeftMouseDown();

    /** Mouse button index of the left button. */
    int leftMouseButton();

    /** Scroll delta for the frame. */
    double scrollDelta();

    /** GLFW key code of the most recent key press, or -1 if none. */
    int lastKey();

    /** Most recent printable character, or 0 if none. */
    char lastChar();

    /** True when Ctrl is currently held. */
    boolean isCtrlDown();

    /** Current system clipboard contents, or empty string. */
    String clipboard();

    /** Writes text to the system clipboard. */
    void setClipboard(String text);

    /** Returns a no-op fallback implementation. */
    static PSGuiInput fallback() {
        // Each call builds a new instance. Every query reports no input: hit tests and clicks are
        // always false, so a GUI driven by it never reacts. lastKey returns -1 and lastChar
        // returns 0, the "none" values of the interface, and clipboard returns "" rather than
        // null.
        return new PSGuiInput() {
            @Override public int mouseX() { return 0; }
            @Override public int mouseY() { return 0; }
            @Override public boolean isMouseOver(int x, int y, int w, int h) { return false; }
            @Override public boolean wasLeftClick(int x, int y, int w, int h) { return false; }
            @Override public boolean isLeftMouseDown() { return false; }
            @Override public int leftMouseButton() { return 0; }
            @Override public double scrollDelta() { return 0d; }
            @Override public int lastKey() { return -1; }
            @Override public char lastChar() { return 0; }
            @Override public boolean isCtrlDown() { return false; }
            @Override public String clipboard() { return ""; }
            @Override public void setClipboard(String text) { /* no-op */ }
        };
    }
}
