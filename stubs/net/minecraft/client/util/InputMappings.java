// Stand-in for the host: which keys are held down now.
package net.minecraft.client.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputMappings {
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    public static boolean func_216506_a(long window, int key) {
        return DOWN.contains(key);
    }

    /** Host: a key went down or up. */
    public static void standinSetDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }

    public enum Type {
        KEYSYM
    }
}
