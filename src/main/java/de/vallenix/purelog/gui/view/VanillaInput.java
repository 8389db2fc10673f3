/*
 * Holds one snapshot of mouse position, click, held button, scroll and key signals, handed to
 * widgets through GuiInput. Those values are fixed when the object is built. Ctrl state and the
 * clipboard are read live from the Minecraft client on every call instead. Each of those falls
 * back to false or an empty string when the client or its window is absent or any Throwable is
 * raised.
 */
package de.vallenix.purelog.gui.view;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public final class VanillaInput implements GuiInput {
    private final int mouseX, mouseY;
    /**
     * Button of the click being reported; -1 means no click, and wasLeftClick accepts only 0.
     */
    private final int clickedButton;
    private final int clickedX, clickedY;
    private final boolean leftDown;
    private final double scrollDelta;
    private final int lastKey;
    private final char lastChar;

    /** Mouse and click only. */
    public VanillaInput(int mouseX, int mouseY, int clickedButton, int clickedX, int clickedY) {
        // Defaults mean no button held, zero scroll, key -1 and char NUL.
        this(mouseX, mouseY, clickedButton, clickedX, clickedY, false, 0.0, -1, '\0');
    }

    /** Mouse only, no click, no scroll. */
    public VanillaInput(int mouseX, int mouseY) {
        // The -1 button already makes wasLeftClick false, and the Integer.MIN_VALUE click point
        // also lies outside any ordinary rectangle.
        this(mouseX, mouseY, -1, Integer.MIN_VALUE, Integer.MIN_VALUE, false, 0.0, -1, '\0');
    }

    /** Full constructor reading every interaction signal. */
    public VanillaInput(int mouseX, int mouseY,
                        int clickedButton, int clickedX, int clickedY,
                        boolean leftDown,
                        double scrollDelta,
                        int lastKey, char lastChar) {
        this.mouseX         = mouseX;
        this.mouseY         = mouseY;
        this.clickedButton  = clickedButton;
        this.clickedX       = clickedX;
        this.clickedY       = clickedY;
        this.leftDown       = leftDown;
        this.scrollDelta    = scrollDelta;
        this.lastKey        = lastKey;
        this.lastChar       = lastChar;
    }

    @Override
    public int mouseX() {
        return mouseX;
    }

    @Override
    public int mouseY() {
        return mouseY;
    }

    @Override
    public boolean isMouseOver(int x, int y, int w, int h) {
        // Both edges are inclusive, so a box at x=10 with w=5 matches mouseX 10 through 15, one
        // pixel more than w.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    @Override
    public boolean wasLeftClick(int x, int y, int w, int h) {
        // Hit-tests the recorded click point, not the current mouse position.
        if (clickedButton != 0) return false;
        return clickedX >= x && clickedX <= x + w && clickedY >= y && clickedY <= y + h;
    }

    @Override
    public boolean isLeftMouseDown()   { return leftDown; }
    @Override
    public int     leftMouseButton()  { return 0; }
    @Override
    public double  scrollDelta()      { return scrollDelta; }
    @Override
    public int     lastKey()          { return lastKey; }
    @Override
    public char    lastChar()         { return lastChar; }

    /** Right-side Ctrl. */
    private static final int GLFW_KEY_RIGHT_CONTROL = 345;

    @Override
    public boolean isCtrlDown() {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // Checks for a missing client or a null value from the window accessor before it asks
            // GLFW anything.
            if (mc == null || mc.func_228018_at_() == null) return false;
            long hwnd = mc.func_228018_at_().func_198092_i();
            // The long from the client is passed to glfwGetKey as the window handle, and either
            // the left or the right Ctrl key counts.
            return GLFW.glfwGetKey(hwnd, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                    || GLFW.glfwGetKey(hwnd, GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String clipboard() {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc == null) return "";
            String s = mc.field_195559_v.func_197965_a();
            return s == null ? "" : s;
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public void setClipboard(String text) {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc == null) return;
            // A null argument is written as an empty string, and any error is swallowed.
            mc.field_195559_v.func_197960_a(text == null ? "" : text);
        } catch (Throwable ignored) { }
    }
}
