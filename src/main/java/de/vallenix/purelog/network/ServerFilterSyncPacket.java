/*
 * Server-to-client carrier for the complete filter and settings JSON as one UTF string. On the
 * client the handler queues the work that applies the string to ClientServerMirror and then writes
 * a debug line with the payload length.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.client.ClientServerMirror;
import de.vallenix.purelog.core.LogSyncDebugFile;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;

/**
 * S2C mit kompletten Filter+Settings als JSON.
 *
 * <p>Sendet der Server nach jedem Filter-Change und als Antwort auf {@link ServerFilterRequestPacket}.
 * Der Client wendet das JSON im {@link ClientServerMirror} an.</p>
 */
public final class ServerFilterSyncPacket implements PSPacket {

    private String payload = "";

    public ServerFilterSyncPacket() { }

    public ServerFilterSyncPacket(String payload) {
        // Null becomes "", so the mirror and the length check never meet a null from this
        // constructor.
        this.payload = payload == null ? "" : payload;
    }

    public String payload() { return payload; }

    @Override
    public void encode(PSByteBuf buf) {
        // One string on the wire, read back by the single readUtf in decode.
        buf.writeUtf(payload == null ? "" : payload);
    }

    public static ServerFilterSyncPacket decode(PSByteBuf buf) {
        return new ServerFilterSyncPacket(buf.readUtf());
    }

    public static void handleOnClient(ServerFilterSyncPacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The mirror is updated before the debug line is written, so a logged length belongs
            // to an already applied payload.
            ClientServerMirror.applySync(packet.payload);
            LogSyncDebugFile.write(
                    "ServerFilterSyncPacket.handleOnClient",
                    "empfangen, length=" + (packet.payload == null ? 0 : packet.payload.length()));
        });
        ctx.setHandled(true);
    }
}
