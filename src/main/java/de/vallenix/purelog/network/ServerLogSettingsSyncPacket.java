/*
 * Server-to-client carrier for the complete settings state as one UTF string. On the client the
 * handler queues applySettingsSync on ClientServerMirror and then writes a debug line with the
 * payload length. A settings change broadcasts only this packet, while a filter request sends it
 * after ServerFilterSyncPacket.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.client.ClientServerMirror;
import de.vallenix.purelog.core.LogSyncDebugFile;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;

/**
 * S2C — kompletter Settings-Stand als JSON.
 *
 * <p>Sendet der Server nach einem Change auf alle VIEWER+-Clients sowie als Antwort auf
 * {@link ServerFilterRequestPacket}. Der Client wendet das JSON im {@link ClientServerMirror}
 * an.</p>
 */
public final class ServerLogSettingsSyncPacket implements PSPacket {

    private String payload = "";

    public ServerLogSettingsSyncPacket() { }

    public ServerLogSettingsSyncPacket(String payload) {
        // Null becomes "", so the mirror and the length check never meet a null from this
        // constructor.
        this.payload = payload == null ? "" : payload;
    }

    public String payload() { return payload; }

    @Override
    public void encode(PSByteBuf buf) {
        // One string on the wire, matching the single readUtf in decode.
        buf.writeUtf(payload == null ? "" : payload);
    }

    public static ServerLogSettingsSyncPacket decode(PSByteBuf buf) {
        return new ServerLogSettingsSyncPacket(buf.readUtf());
    }

    public static void handleOnClient(ServerLogSettingsSyncPacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Settings are applied before the debug line, so a logged length belongs to an already
            // applied payload.
            ClientServerMirror.applySettingsSync(packet.payload);
            LogSyncDebugFile.write(
                    "ServerLogSettingsSyncPacket.handleOnClient",
                    "empfangen, length="
                            + (packet.payload == null ? 0 : packet.payload.length()));
        });
        ctx.setHandled(true);
    }
}
