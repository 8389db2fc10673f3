// Stand-in for the host: the world the client is in (only its presence matters).
package net.minecraft.client.world;

public class ClientWorld {
}
