package de.vallenix.purelog.internal.puresync.command;

import java.util.function.Consumer;

/**
 * Lifecycle bridge for command registration. Mods register listeners via
 * {@link #onRegisterClientCommands} / {@link #onRegisterServerCommands};
 * the loader side fires them via {@link #fireRegisterClientCommands} /
 * {@link #fireRegisterServerCommands}, passing a {@link PSCommandRegistrar}.
 */
public interface PSCommandLifecycle {

    /**
     * Client and server listeners are registered separately; a listener added here is meant for
     * the client-command registrar only.
     */
    void onRegisterClientCommands(Consumer<PSCommandRegistrar> listener);

    void onRegisterServerCommands(Consumer<PSCommandRegistrar> listener);

    void fireRegisterClientCommands(PSCommandRegistrar registrar);

    void fireRegisterServerCommands(PSCommandRegistrar registrar);
}
