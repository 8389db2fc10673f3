package de.vallenix.purelog.internal.puresync.command;

/**
 * Mod-facing command-tree registrar, handed to mod listeners registered via
 * {@link PSCommandLifecycle}.
 *
 * <p>Start a tree with {@link #literal(String)} and commit it via
 * {@link #register(PSCommandBuilder)}.
 */
public interface PSCommandRegistrar {

    /** Build a literal-rooted builder. */
    PSCommandBuilder literal(String name);

    /** Commit a built command tree to the registrar. */
    void register(PSCommandBuilder root);
}
