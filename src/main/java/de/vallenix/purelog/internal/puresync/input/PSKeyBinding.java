package de.vallenix.purelog.internal.puresync.input;

import de.vallenix.purelog.internal.puresync.PSMod;
import de.vallenix.purelog.internal.puresync.impl.input.PSIKeyBindingAdapter;

/**
 * A keybinding registered with the client's input system.
 *
 * <p>A key binding maps a key to an action and reports whether it was
 * pressed since the last query. Callers obtain one through
 * {@link #register} and poll {@link #consumeClick()} from the registered
 * {@link de.vallenix.purelog.internal.puresync.lifecycle.PSClientLifecycle#onClientTick
 * tick callback} to react to single-frame presses.
 */
public interface PSKeyBinding {

    /**
     * Lang-file key used to render the binding's display name in the
     * Controls screen.
     *
     * @return the translation key (never {@code null})
     */
    String translationKey();

    /**
     * The default GLFW key code (see {@code org.lwjgl.glfw.GLFW}).
     *
     * @return the GLFW key code
     */
    int glfwKey();

    /**
     * Lang-file key used to render the binding's category header in the
     * Controls screen.
     *
     * @return the category translation key (never {@code null})
     */
    String category();

    /**
     * Returns when the binding should fire, see {@link PSKeyContext}.
     */
    PSKeyContext context();

    /**
     * Returns whether the binding is currently in the "just pressed" state since the last call, then clears the flag.
     */
    boolean consumeClick();

    /**
     * Creates and enqueues a new key binding.
     *
     * <p>The binding is handed to {@code PSMod.enqueueKeyBinding} and returned whether or not the queue accepts it.
     * This call never returns {@code null}; if creating the binding fails, a local fallback instance is returned
     * that reports {@link #consumeClick()} as {@code false}.
     *
     * @param translationKey lang-file key for the binding's display name (e.g.
     *                       {@code "mymod.key.open_gui"})
     * @param glfwKey        default GLFW key code (see {@code org.lwjgl.glfw.GLFW})
     * @param category       lang-file key for the category header in Controls
     *                       (e.g. {@code "key.categories.mymod"})
     * @param context        when the binding should fire — see {@link PSKeyContext}
     * @return the new binding, or a fallback binding on failure (never {@code null})
     */
    static PSKeyBinding register(String translationKey, int glfwKey, String category, PSKeyContext context) {
        try {
            // Defaults are applied here so the adapter always gets a non-null key, category and
            // context.
            String tk  = translationKey == null ? "puresync.key.unknown"   : translationKey;
            String cat = category       == null ? "puresync.key.category"  : category;
            PSKeyContext ctx = context == null ? PSKeyContext.UNIVERSAL : context;
            PSIKeyBindingAdapter pending =
                    new PSIKeyBindingAdapter(null, null, tk, glfwKey, cat, ctx);
            // The enqueue result does not change the return value; the caller holds the same
            // pending adapter either way.
            boolean accepted = PSMod.enqueueKeyBinding(pending);
            if (accepted) return pending;
            return pending;
        } catch (Throwable t) {
            // The fallback gets the raw arguments, not the defaults above, so on this path a null
            // key or category becomes "" instead of "puresync.key.unknown" or
            // "puresync.key.category".
            return fallback(translationKey, glfwKey, category, context);
        }
    }

    /**
     * consumeClick() is always false here, so tick code polling this binding never reacts. Null
     * strings become "" and a null context becomes UNIVERSAL.
     */
    static PSKeyBinding fallback(String translationKey, int glfwKey, String category, PSKeyContext context) {
        String tk  = translationKey == null ? "" : translationKey;
        String cat = category       == null ? "" : category;
        PSKeyContext ctx = context == null ? PSKeyContext.UNIVERSAL : context;
        return new PSKeyBinding() {
            @Override public String translationKey() { return tk; }
            @Override public int glfwKey() { return glfwKey; }
            @Override public String category() { return cat; }
            @Override public PSKeyContext context() { return ctx; }
            @Override public boolean consumeClick() { return false; }
        };
    }
}
