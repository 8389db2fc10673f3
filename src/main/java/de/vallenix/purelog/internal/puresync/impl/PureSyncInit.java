/*
 * Performs PureSync's one-time wiring in a fixed order. It picks the implementation for the
 * running side, initialises networking, then registers the Forge event-bus listener classes,
 * adding the client-only ones only on a client. Each registration has its own try block, so one
 * failing class is logged and the rest still register. PureSyncMod.startInit calls install, and
 * later calls return at once.
 */
package de.vallenix.purelog.internal.puresync.impl;

import com.mojang.brigadier.CommandDispatcher;

import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.command.PSCommandRegistrar;
import de.vallenix.purelog.internal.puresync.impl.client.SyncImplClient;
import de.vallenix.purelog.internal.puresync.impl.server.SyncImplServer;
import de.vallenix.purelog.internal.puresync.log.PSLog;

import net.minecraft.command.CommandSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.DistExecutor;

/** Zentrale Initialisierung von PureSync. */
public final class PureSyncInit {

    /**
     * Set before any work runs, so a failure partway through install is not retried by a later
     * call.
     */
    private static volatile boolean installed = false;

    private PureSyncInit() {
    }

    /**
     * Being synchronized and returning early on the flag makes concurrent or repeated calls run
     * the body at most once.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;

        // 1) Implementierung setzen (je Side)
        DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> PureSync.setImpl(new SyncImplClient())
        );
        // Only one of the two setImpl calls runs: a client gets SyncImplClient and a dedicated
        // server gets SyncImplServer. The nested suppliers keep the other side's class from being
        // loaded.
        DistExecutor.unsafeRunWhenOn(
            Dist.DEDICATED_SERVER,
            () -> () -> PureSync.setImpl(new SyncImplServer())
        );

        // 2) Netzwerk initialisieren
        PureSync.network();

        // 3) Forge-Eventbus: Server-Commands + Player-Events registrieren
        try {
            // PureSyncCommands and PureSyncPlayerEvents are registered on both sides, because
            // command registration and player login/logout events also occur in a client's own
            // world.
            MinecraftForge.EVENT_BUS.register(PureSyncCommands.class);
        } catch (Throwable t) {
            PSLog.error("[PureSync] Konnte PureSyncCommands nicht registrieren", t);
        }
        try {
            MinecraftForge.EVENT_BUS.register(PureSyncPlayerEvents.class);
        } catch (Throwable t) {
            PSLog.error("[PureSync] Konnte PureSyncPlayerEvents nicht registrieren", t);
        }

        // 4) Client-Only-Events registrieren (nur Client)
        DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> {
                // The connection and HUD listeners are client-only classes, so they are registered
                // only inside this client-side block.
                try {
                    MinecraftForge.EVENT_BUS.register(
                        PureSyncClientConnectionEvents.class
                    );
                } catch (Throwable t) {
                    PSLog.error("[PureSync] Konnte PureSyncClientConnectionEvents nicht registrieren", t);
                }

                try {
                    MinecraftForge.EVENT_BUS.register(
                        PureSyncHudOverlayEvents.class
                    );
                } catch (Throwable t) {
                    PSLog.error("[PureSync] Konnte PureSyncHudOverlayEvents nicht registrieren", t);
                }
            }
        );
    }

    /** Brücke: Mod-Loader-spezifischen Dispatcher in PSCommandRegistrar kapseln. */
    public static PSCommandRegistrar createCommandRegistrar(CommandDispatcher<CommandSource> dispatcher) {
        // Delegates unchanged to SyncImpl.createCommandRegistrar, so the registrar built here
        // matches the one PureSyncCommands builds.
        return SyncImpl.createCommandRegistrar(dispatcher);
    }
}
