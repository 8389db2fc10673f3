/*
 * Passes Forge's command registration to SyncImpl. It wraps the event's Brigadier dispatcher in
 * one PSCommandRegistrar and fires server command registration with it. On a client it then also
 * fires client command registration into that same registrar.
 */
package de.vallenix.purelog.internal.puresync.impl;

import de.vallenix.purelog.internal.puresync.command.PSCommandRegistrar;
import de.vallenix.purelog.internal.puresync.log.PSLog;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;

/** Leitet Forge-Command-Registrierung an PSCommandRegistrar weiter. */
public final class PureSyncCommands {

    private PureSyncCommands() {
    }

    @SubscribeEvent
    public static void onRegisterServerCommands(RegisterCommandsEvent event) {
        PSLog.info("[PureSync] onRegisterServerCommandsEvent BETRETEN");
        try {
            // Server and client commands share this one registrar, so both end up in the
            // dispatcher of this event.
            PSCommandRegistrar registrar = SyncImpl.createCommandRegistrar(event.getDispatcher());
            SyncImpl.fireRegisterServerCommands(registrar);
            // Forge 1.16.5 has no client-command event: on the client the dispatcher of its own world serves them.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SyncImpl.fireRegisterClientCommands(registrar));
            PSLog.info("[PureSync] onRegisterServerCommandsEvent ABGESCHLOSSEN");
        } catch (Throwable t) {
            PSLog.error("[PureSync] onRegisterServerCommandsEvent warf Exception", t);
        }
    }
}
