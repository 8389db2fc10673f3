package de.vallenix.purelog.internal.puresync.impl;

import de.vallenix.purelog.internal.puresync.command.PSCommandRegistrar;
import de.vallenix.purelog.internal.puresync.log.PSLog;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Leitet Forge-Command-Registrierung an PSCommandRegistrar weiter. */
public final class PureSyncCommands {

    private PureSyncCommands() {
    }

    @SubscribeEvent
    public static void onRegisterServerCommands(RegisterCommandsEvent event) {
        PSLog.info("[PureSync] onRegisterServerCommandsEvent BETRETEN");
        try {
            // If building the registrar throws, no command listener is fired for this event; the
            // failure is only logged.
            PSCommandRegistrar registrar = SyncImpl.createCommandRegistrar(event.getDispatcher());
            SyncImpl.fireRegisterServerCommands(registrar);
            PSLog.info("[PureSync] onRegisterServerCommandsEvent ABGESCHLOSSEN");
        } catch (Throwable t) {
            PSLog.error("[PureSync] onRegisterServerCommandsEvent warf Exception", t);
        }
    }
}
