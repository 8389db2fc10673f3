/*
 * Forwards player login and logout on the server to SyncImpl, passing the native player object.
 * Events whose player is not a ServerPlayerEntity are dropped, so only server-side player
 * instances reach SyncImpl. Any failure is logged instead of thrown.
 */
package de.vallenix.purelog.internal.puresync.impl;

import de.vallenix.purelog.internal.puresync.log.PSLog;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Forge-Events zum Weiterreichen von Login/Logout an den SyncImpl. */
public final class PureSyncPlayerEvents {

    private static final Logger LOGGER = LogManager.getLogger("PureSync");

    private PureSyncPlayerEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event == null) {
            return;
        }

        // instanceof also rejects a null player, so firePlayerLoginFromNative only ever receives a
        // ServerPlayerEntity.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }

        try {
            // Wrapped so that an exception from the login hook is logged and does not escape into
            // Forge's event dispatch.
            SyncImpl.firePlayerLoginFromNative(event.getPlayer());
        } catch (Throwable t) {
            PSLog.error("[PureSync] firePlayerLoginFromEvent warf Exception", t);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event == null) {
            return;
        }

        // Uses the same filter as login, so logout is forwarded only for the kind of player whose
        // login could have been forwarded.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }

        try {
            SyncImpl.firePlayerLogoutFromNative(event.getPlayer());
        } catch (Throwable t) {
            PSLog.error("[PureSync] firePlayerLogoutFromEvent warf Exception", t);
        }
    }

}
