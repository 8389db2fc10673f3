package de.vallenix.purelog.internal.puresync.input;

/**
 * When a {@link PSKeyBinding} is allowed to fire.
 */
public enum PSKeyContext {
    /**
     * The binding fires regardless of whether a GUI screen is open.
     * Use for "open my GUI" style keys.
     */
    UNIVERSAL,

    /** The binding fires only when no GUI is open. Use for movement-only bindings. */
    IN_GAME
}
