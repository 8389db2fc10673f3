/*
 * Forwards the client player's network login and logout events to SyncImplClient, wrapping each
 * call so that a failure is logged instead of thrown. PureSyncInit registers this class on the
 * Forge event bus inside its client-only block.
 */
package de.vallenix.purelog.internal.puresync.impl;

import de.vallenix.purelog.internal.puresync.impl.client.SyncImplClient;
import de.vallenix.purelog.internal.puresync.log.PSLog;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Leitet Client-Login/Logout-Events an den SyncImplClient weiter. */
@OnlyIn(Dist.CLIENT)
public final class PureSyncClientConnectionEvents {

    private PureSyncClientConnectionEvents() {
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggedInEvent event) {
        // Catching Throwable keeps a failing login hook from propagating into Forge's event
        // dispatch; the error is only logged.
        try {
            SyncImplClient.fireClientLoginFromEvent();
        } catch (Throwable t) {
            PSLog.error("[PureSync] fireClientLoginFromEvent warf Exception", t);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        try {
            // Handled like login: any failure in the logout hook is logged and not rethrown.
            SyncImplClient.fireClientLogoutFromEvent();
        } catch (Throwable t) {
            PSLog.error("[PureSync] fireClientLogoutFromEvent warf Exception", t);
        }
    }
}
