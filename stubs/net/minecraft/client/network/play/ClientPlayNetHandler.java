// Stand-in for the host: the client's play connection and its tab list.
package net.minecraft.client.network.play;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientPlayNetHandler {
    /** Host: the tab list, kept by whoever holds the connection. */
    public final List<NetworkPlayerInfo> standinPlayers = new CopyOnWriteArrayList<>();

    public Collection<NetworkPlayerInfo> func_175106_d() {
        return standinPlayers;
    }
}
