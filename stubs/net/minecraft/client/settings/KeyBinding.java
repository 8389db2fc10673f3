// Stand-in for the host: a key binding counts the presses of its key while no screen is open, until they are consumed.
package net.minecraft.client.settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.util.InputMappings;

public class KeyBinding {
    private static final List<KeyBinding> REGISTERED = new CopyOnWriteArrayList<>();
    private final int key;
    private int pressTime;

    public KeyBinding(String description, InputMappings.Type type, int key, String category) {
        this.key = key;
    }

    public boolean func_151468_f() {
        if (pressTime == 0) return false;
        pressTime--;
        return true;
    }

    /** Host: the game's key settings take the binding (ClientRegistry). */
    public static void standinRegister(KeyBinding binding) {
        REGISTERED.add(binding);
    }

    /** Host: a press of the key counts on each registered binding of that key. */
    public static void standinPress(int key) {
        for (KeyBinding binding : REGISTERED) {
            if (binding.key == key) binding.pressTime++;
        }
    }
}
