/*
 * Creates Minecraft KeyBinding objects for keyboard keys and polls them for clicks, handing them
 * around as plain Objects. A failure in either step yields null or false instead of an exception.
 */
package de.vallenix.purelog.internal.puresync.impl.input;

import de.vallenix.purelog.internal.puresync.input.PSKeyContext;

import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;

/**
 * Backend for the PSKeyBinding system, based on Minecraft's {@code KeyBinding}.
 */
public final class PSIKeyBindingBackendImpl implements PSIKeyBindingBackend
{
    @Override
    public Object register(String translationKey, int glfwKey, String category, PSKeyContext context)
    {
        try
        {
            // Missing names fall back to the same defaults PSIKeyBindingAdapter uses.
            String tk = translationKey == null ? "puresync.key.unknown" : translationKey;
            String cat = category == null ? "puresync.key.category" : category;
            return new KeyBinding(tk, InputMappings.Type.KEYSYM, glfwKey, cat);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    @Override
    public boolean consumeClick(Object nativeKeyBinding)
    {
        // Null or any object that is not a KeyBinding reports no click.
        if (!(nativeKeyBinding instanceof KeyBinding))
        {
            return false;
        }
        try
        {
            return ((KeyBinding) nativeKeyBinding).func_151468_f();
        }
        catch (Throwable t)
        {
            return false;
        }
    }
}
