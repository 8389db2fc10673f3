/*
 * Empty trigger packet that asks the server for the full whitelist. The server handler queues work
 * and hands a callback to ServerRateLimit under the REQUEST kind; the callback re-checks ADMIN and
 * sends the serialized snapshot back to the sender alone in a ServerWhitelistSyncPacket with no
 * error key. A non-admin gets its role resent instead.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.core.ServerWhitelistSerializer;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.server.ServerRateLimit;
import de.vallenix.purelog.server.ServerWhitelist;

/**
 * Client → Server (nur ADMIN): Anfrage nach einem vollen Whitelist-Sync.
 * Der Server schickt danach eine {@link ServerWhitelistSyncPacket}-Antwort.
 */
public final class ServerWhitelistRequestPacket implements PSPacket {

    /**
     * Nothing is written, so decode reads nothing and builds a fresh instance.
     */
    @Override
    public void encode(PSByteBuf buf) {
        // keine Daten - nur als Trigger
    }

    public static ServerWhitelistRequestPacket decode(PSByteBuf buf) {
        return new ServerWhitelistRequestPacket();
    }

    public static void handleOnServer(ServerWhitelistRequestPacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            // Without a player there is nobody to answer, so the request is dropped.
            if (sender == null) return;
            // Serverweite Packet-Rate-Grenze fuer Anfragen.
            ServerRateLimit.submit(sender, ServerRateLimit.Kind.REQUEST, () -> {
                // The ADMIN check sits inside the callback, after rate limiting.
                if (!ServerWhitelist.hasAnyRole(sender, WhitelistRole.ADMIN)) {
                    PureLog.LOGGER.warn("[PureLog] WhitelistRequest von {} abgelehnt: kein ADMIN", sender.name());
                    ServerWhitelist.sendRoleTo(sender);
                    return;
                }
                // A missing mod instance or whitelist ends the request without a reply.
                ServerWhitelist wl = PureLog.getInstance() == null ? null : PureLog.getInstance().getServerWhitelist();
                if (wl == null) return;
                String json = ServerWhitelistSerializer.serialize(wl.snapshot());
                PureSync.network().sendToPlayer(new ServerWhitelistSyncPacket(json), sender);
                // The dedup key includes the sender's name, so each admin gets a separate log
                // entry.
                PureLogDebugDedup.devOnce(
                    "whitelist.request." + sender.name(),
                    "WhitelistRequest von " + sender.name()
                        + " -> Sync (" + wl.size() + " Eintraege, " + json.length() + " Zeichen)");
            });
        });
        ctx.setHandled(true);
    }
}
