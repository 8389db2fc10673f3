/*
 * Draws PureSync HUD overlays by handing Forge's post-render overlay event to SyncImplClient, only
 * after the hotbar element is drawn. Failures are logged so they do not break the frame's
 * rendering.
 */
package de.vallenix.purelog.internal.puresync.impl;

import de.vallenix.purelog.internal.puresync.impl.client.SyncImplClient;
import de.vallenix.purelog.internal.puresync.log.PSLog;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Zeichnet HUD-Overlays nach dem Rendern der Hotbar. */
@OnlyIn(Dist.CLIENT)
public final class PureSyncHudOverlayEvents {

    private PureSyncHudOverlayEvents() {
    }

    @SubscribeEvent
    public static void onRenderOverlayPost(RenderGameOverlayEvent.Post event) {
        if (event == null) {
            return;
        }
        // The Post event fires once for every overlay element; filtering on HOTBAR makes the
        // overlays draw once per hotbar pass, not once per element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.HOTBAR) {
            return;
        }
        // A Throwable from overlay code is logged and swallowed, so the rest of the HUD still
        // renders.
        try {
            SyncImplClient.renderHudOverlays(event);
        } catch (Throwable t) {
            PSLog.error("[PureSync] renderHudOverlays warf Exception", t);
        }
    }
}
