/*
 * Client request for the sender's access role; it carries no payload, so encode writes nothing and
 * decode only creates a new instance. On the server, handleOnServer queues work that resolves the
 * sender's role and replies to that sender alone with an AccessCheckResponsePacket. Permission
 * level 2 gives ADMIN before any whitelist lookup. Otherwise the whitelist role's enum name is
 * sent, and "NONE" is sent when the mod instance, the whitelist or the player's entry is missing.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogApi;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.server.ServerWhitelist;

/**
 * Client -> Server: fragt die Rolle des Spielers ab. Der Server antwortet
 * (nur an den Sender) mit einem AccessCheckResponsePacket.
 */
public final class AccessCheckRequestPacket implements PSPacket {

    public AccessCheckRequestPacket() {
    }

    @Override
    public void encode(PSByteBuf buf) {
        // Kein Payload noetig. Der Server bestimmt die Rolle aus UUID+OP-Level.
    }

    /**
     * Reads no bytes, matching the empty encode; adding a field means changing both methods in the
     * same order.
     */
    public static AccessCheckRequestPacket decode(PSByteBuf buf) {
        return new AccessCheckRequestPacket();
    }

    public static void handleOnServer(AccessCheckRequestPacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            // Without a sender there is no one to reply to, so only a warning is logged and
            // nothing is sent.
            if (sender == null) {
                PureLog.LOGGER.warn("[PureLog] AccessCheckRequestPacket ohne Sender");
                return;
            }
            String role = determineRole(sender);
            PureLogApi.debug("[PureLog] AccessCheck: " + sender.name() + " -> " + role);
            PureSync.network().sendToPlayer(new AccessCheckResponsePacket(role), sender);
        });
        // Marked handled right away, independent of what the queued work later does.
        ctx.setHandled(true);
    }

    private static String determineRole(PSPlayer player) {
        // OP-Level 2+ gilt ohne Whitelist-Eintrag als ADMIN
        if (player.hasPermission(2)) return "ADMIN";
        PureLog mod = PureLog.getInstance();
        if (mod == null) return "NONE";
        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return "NONE";
        WhitelistRole role = wl.roleOf(player.uuid());
        if (role == null) return "NONE";
        return role.name();
    }
}
