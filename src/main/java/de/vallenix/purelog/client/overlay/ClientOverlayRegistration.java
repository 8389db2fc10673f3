/*
 * Registers two HUD overlay layers on the client, both placed above the vanilla hotbar, and hands
 * their drawing to LogOverlay and LogOverlayServer. Registration runs only on the client, through
 * the mod event bus.
 */
package de.vallenix.purelog.client.overlay;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "purelog", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientOverlayRegistration {

    private ClientOverlayRegistration() {}

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Both lambdas ignore gui, partial tick and screen size, so each renderer gets only the
        // pose stack.
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "purelog_client_overlay",
                (gui, pose, partialTick, screenWidth, screenHeight) ->
                        LogOverlay.render(pose));

        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "purelog_server_overlay",
                (gui, pose, partialTick, screenWidth, screenHeight) ->
                        LogOverlayServer.render(pose));
    }
}
