// Stand-in for the host (Forge): server lifecycle.
package net.minecraftforge.fml.event.server;

import net.minecraftforge.eventbus.api.Event;

public class FMLServerStartedEvent extends Event {
}
