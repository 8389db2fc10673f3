/*
 * Client request, with no payload, asking the server to restart log streaming for the sender. The
 * handler runs on the server work queue. A sender holding the ADMIN, EDITOR or VIEWER whitelist
 * role is passed on to ServerLogStreamer.onReloadRequest. Any other sender gets an
 * AccessCheckResponsePacket carrying its role.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.server.ServerLogStreamer;
import de.vallenix.purelog.server.ServerWhitelist;

public final class ServerReloadRequestPacket implements PSPacket {

    @Override
    public void encode(PSByteBuf buf) {
        // kein Inhalt
    }

    public static ServerReloadRequestPacket decode(PSByteBuf buf) {
        return new ServerReloadRequestPacket();
    }

    public static void handleOnServer(ServerReloadRequestPacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            // A packet with no player in its context is only logged, and no reply is sent.
            if (sender == null) {
                PureLog.LOGGER.warn("[PureLog] ServerReloadRequestPacket ohne Sender");
                return;
            }
            boolean allowed = ServerWhitelist.hasAnyRole(
                    sender,
                    WhitelistRole.ADMIN,
                    WhitelistRole.EDITOR,
                    WhitelistRole.VIEWER
            );
            if (!allowed) {
                // A rejected sender is sent its current role, so the client learns why no reload
                // follows.
                String role = ServerWhitelist.determineRole(sender);
                PureSync.network().sendToPlayer(new AccessCheckResponsePacket(role), sender);
                return;
            }
            ServerLogStreamer.onReloadRequest(sender);
        });

        ctx.setHandled(true);
    }
}
