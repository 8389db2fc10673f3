/*
 * Client message naming the area it is ready to receive content for, sent as one UTF string. A
 * null area becomes "" both at construction and in encode. The server handler queues work that
 * passes the sender and the area to ServerLogStreamer.onClientReady.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.server.ServerLogStreamer;

/**
 * Client -> Server: "Ich bin bereit fuer Dateiinhalte im Bereich X".
 */
public final class ClientReadyPacket implements PSPacket {

    private String area = "";

    public ClientReadyPacket() {
    }

    public ClientReadyPacket(String area) {
        this.area = area == null ? "" : area;
    }

    public String area() { return area; }

    @Override
    public void encode(PSByteBuf buf) {
        buf.writeUtf(area == null ? "" : area);
    }

    public static ClientReadyPacket decode(PSByteBuf buf) {
        return new ClientReadyPacket(buf.readUtf());
    }

    public static void handleOnServer(ClientReadyPacket p, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            // Packets without a sender are ignored silently, so onClientReady always receives a
            // non-null player.
            if (sender == null) return;
            ServerLogStreamer.onClientReady(sender, p.area());
        });
        ctx.setHandled(true);
    }
}
