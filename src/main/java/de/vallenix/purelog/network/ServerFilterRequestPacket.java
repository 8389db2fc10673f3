/*
 * Bodiless client request for the server's current filter and log settings. The handler queues the
 * work and routes it through the REQUEST rate limit. It then needs ADMIN, EDITOR or VIEWER and
 * answers with a ServerFilterSyncPacket, followed by a ServerLogSettingsSyncPacket. A player
 * without any of these roles gets an AccessCheckResponsePacket with its determined role instead.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.ServerFilterSerializer;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.ServerLogSettingsOp;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.server.ServerRateLimit;
import de.vallenix.purelog.server.ServerWhitelist;

/**
 * C2S-Request für die Server-Sichten.
 *
 * <p>Der Server antwortet mit
 * {@link ServerFilterSyncPacket} (Filter+Settings) und {@link ServerLogSettingsSyncPacket}.</p>
 */
public final class ServerFilterRequestPacket implements PSPacket {
    public ServerFilterRequestPacket() { }

    @Override
    public void encode(PSByteBuf buf) {
        // Kein Body fuer Request-Pakete. Sender-Identitaet kommt aus PSPacketContext.
    }

    /**
     * Reads no bytes, matching the empty encode, so every decoded request is identical.
     */
    public static ServerFilterRequestPacket decode(PSByteBuf buf) {
        return new ServerFilterRequestPacket();
    }

    public static void handleOnServer(ServerFilterRequestPacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            if (sender == null) return;
            // Uses the REQUEST kind, not the CHANGE kind that the filter and settings change
            // packets submit under.
            ServerRateLimit.submit(sender, ServerRateLimit.Kind.REQUEST, () -> process(sender));
        });
        ctx.setHandled(true);
    }

    private static void process(PSPlayer sender) {
        // Reading is enough here, so VIEWER passes as well as ADMIN and EDITOR.
        if (!ServerWhitelist.hasAnyRole(sender,
                WhitelistRole.ADMIN, WhitelistRole.EDITOR, WhitelistRole.VIEWER)) {
            PureLog.LOGGER.warn(
                    "[PureLog] ServerFilterRequest von {} abgelehnt: keine Rolle", sender.name());
            sendRoleTo(sender);
            return;
        }
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        LogFilter filter = mod.getServerFilter();
        ServerLogSettings settings = mod.getServerLogSettingsNew();
        String json = ServerFilterSerializer.serialize(filter, settings);
        // Logs the JSON length in characters, once per player name key.
        PureLogDebugDedup.devOnce("filter.request." + sender.name(),
                "ServerFilterRequest von " + sender.name()
                        + " -> Sync (" + json.length() + " Zeichen)");
        // The filter sync goes out first, so a failure in the settings step below cannot hold it
        // back.
        PureSync.network().sendToPlayer(new ServerFilterSyncPacket(json), sender);
        try {
            ServerLogSettingsOp settingsOp = ServerLogSettingsOp.from(settings);
            // When ServerLogSettingsOp.from returns null, only the filter sync is sent.
            if (settingsOp != null) {
                PureSync.network().sendToPlayer(
                        new ServerLogSettingsSyncPacket(settingsOp.toJson()), sender);
            }
        } catch (Throwable ignored) {
            // Fehler beim Settings-Sync werden ignoriert; der Filter-Sync ist bereits gesendet.
        }
    }

    /**
     * Replies with ServerWhitelist.determineRole's value in an AccessCheckResponsePacket. A null
     * player gets nothing.
     */
    private static void sendRoleTo(PSPlayer player) {
        if (player == null) return;
        String role = ServerWhitelist.determineRole(player);
        PureSync.network().sendToPlayer(new AccessCheckResponsePacket(role), player);
    }
}
