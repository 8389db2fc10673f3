// Stand-in for the host: registers key bindings with the client's key settings.
package net.minecraftforge.fml.client.registry;

import net.minecraft.client.settings.KeyBinding;

public class ClientRegistry {
    public static void registerKeyBinding(KeyBinding key) {
        KeyBinding.standinRegister(key);
    }
}
