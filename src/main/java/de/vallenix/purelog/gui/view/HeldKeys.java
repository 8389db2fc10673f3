package de.vallenix.purelog.gui.view;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the keys currently held down so that cursor / container-navigation
 * inputs can react even when the held key wasn't the most recent key event.
 *
 * Single-threaded use on the render / event thread.
 */
public final class HeldKeys {
    /**
     * Codes match GuiInput.lastKey() only if the backend reports GLFW codes.
     */
    public static final int KEY_LEFT = 263;       // GLFW_KEY_LEFT
    public static final int KEY_RIGHT = 262;      // GLFW_KEY_RIGHT
    public static final int KEY_UP = 265;         // GLFW_KEY_UP
    public static final int KEY_DOWN = 264;       // GLFW_KEY_DOWN
    public static final int KEY_BACKSPACE = 259;  // GLFW_KEY_BACKSPACE
    public static final int KEY_DELETE = 261;     // GLFW_KEY_DELETE
    public static final int KEY_HOME = 268;       // GLFW_KEY_HOME
    public static final int KEY_END = 269;        // GLFW_KEY_END

    /**
     * Static, so every screen shares one set; callers must stay on the one thread.
     */
    private static final Set<Integer> current = new HashSet<Integer>();

    private HeldKeys() {
    }

    /**
     * Replaces rather than merges. The argument is copied, so later changes to it have no effect
     * here. Null clears the set.
     */
    public static void set(Set<Integer> keys) {
        current.clear();
        if (keys != null) {
            current.addAll(keys);
        }
    }

    public static void clear() {
        current.clear();
    }

    public static boolean isDown(int key) {
        return current.contains(key);
    }

    /** Returns an immutable snapshot of the currently held keys. */
    public static Set<Integer> snapshot() {
        // A copy, so it does not change when set() or clear() runs later.
        return Collections.unmodifiableSet(new HashSet<Integer>(current));
    }

    /** Stable list of keys that auto-repeat for cursor / container navigation. */
    public static boolean isRepeatable(int key) {
        return key == KEY_LEFT
                || key == KEY_RIGHT
                || key == KEY_UP
                || key == KEY_DOWN
                || key == KEY_BACKSPACE
                || key == KEY_DELETE
                || key == KEY_HOME
                || key == KEY_END;
    }
}
