package de.vallenix.purelog.internal.puresync.impl.input;

import de.vallenix.purelog.internal.puresync.input.PSKeyContext;

/**
 * Creates native key bindings and polls their clicks.
 */
public interface PSIKeyBindingBackend
{
    /**
     * May return null when the native binding cannot be created.
     */
    Object register(String translationKey, int glfwKey, String category, PSKeyContext context);
    boolean consumeClick(Object nativeKeyBinding);
}
