/*
 * Carries one settings edit as a JSON string from client to server. It follows the same path as a
 * filter change: queued work, CHANGE rate limit, ADMIN or EDITOR only, parse into a
 * ServerLogSettingsOp, apply to the live ServerLogSettings, save, then broadcast to every ADMIN,
 * EDITOR or VIEWER online. In addition it compares the server Not-Aus state before and after
 * applying. When that state flips, it logs a translated message naming the player and sets the
 * server filter's Not-Aus block to match. Only a ServerLogSettingsSyncPacket is broadcast, not the
 * filter sync.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.core.LangResolver;
import de.vallenix.purelog.core.PureLogConfig;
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

import java.nio.file.Path;

/**
 * C2S mit {@link ServerLogSettingsOp}.
 *
 * <p>Wird ausgegeben, wenn ein Editor die Server-Settings aendert.
 * Nach dem Save sendet der Server ein {@link ServerLogSettingsSyncPacket} an alle VIEWER+.</p>
 */
public final class ServerLogSettingsChangePacket implements PSPacket {

    private String payload = "";

    public ServerLogSettingsChangePacket() { }

    public ServerLogSettingsChangePacket(String payload) {
        // Null becomes "" so encode and ServerLogSettingsOp.fromJson always receive a string.
        this.payload = payload == null ? "" : payload;
    }

    public String payload() { return payload; }

    @Override
    public void encode(PSByteBuf buf) {
        buf.writeUtf(payload == null ? "" : payload);
    }

    public static ServerLogSettingsChangePacket decode(PSByteBuf buf) {
        return new ServerLogSettingsChangePacket(buf.readUtf());
    }

    public static void handleOnServer(ServerLogSettingsChangePacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            if (sender == null) return;
            ServerLogSettingsChangePacket self = packet;
            // Submitted under the same CHANGE kind that ServerFilterChangePacket uses.
            ServerRateLimit.submit(sender, ServerRateLimit.Kind.CHANGE, () -> process(sender, self));
        });
        ctx.setHandled(true);
    }

    private static void process(PSPlayer sender, ServerLogSettingsChangePacket packet) {
        String name = sender.name();
        // VIEWER may not change settings. A rejected sender only gets its role sent back.
        if (!ServerWhitelist.hasAnyRole(sender,
                WhitelistRole.ADMIN, WhitelistRole.EDITOR)) {
            PureLog.LOGGER.warn(
                    "[PureLog] ServerLogSettingsChange von {} abgelehnt: keine Rolle", name);
            ServerWhitelist.sendRoleTo(sender);
            return;
        }
        ServerLogSettingsOp op = ServerLogSettingsOp.fromJson(packet.payload);
        // Null means the payload did not parse, so the sender gets the current settings and
        // nothing is applied.
        if (op == null) {
            PureLog.LOGGER.warn(
                    "[PureLog] ServerLogSettingsChange von {}: ungueltiger Payload", name);
            pushSyncTo(sender);
            return;
        }
        PureLog mod = PureLog.getInstance();
        // With no mod instance nothing can be changed or synced, so no reply is sent.
        if (mod == null) return;
        ServerLogSettings settings = mod.getServerLogSettingsNew();
        if (settings == null) {
            // pushSyncTo reads the settings again and sends nothing if they are still null.
            pushSyncTo(sender);
            return;
        }

        // Wechsel des Server-Not-Aus protokollieren und an den Server-Filter weitergeben.
        boolean notAusBefore = settings.isServerNotAusActive();
        op.applyTo(settings);
        boolean notAusAfter = settings.isServerNotAusActive();
        // Only a flip acts. For example, false before and true after takes the triggered branch,
        // while an op that leaves the state unchanged neither logs nor touches the filter.
        if (notAusBefore != notAusAfter) {
            if (notAusAfter) {
                String key = "purelog.log.notaus.server.triggered.by_player";
                // String.replace swaps every "%s" in the translated text for the player name.
                PureSync.logInfo(LangResolver.translate(key).replace("%s", name));
                if (mod.getServerFilter() != null) {
                    // When the Not-Aus turns on, the filter is blocked after the message is
                    // logged. When it turns off below, the block is cleared before the message is
                    // logged.
                    mod.getServerFilter().setNotAusBlocked(true);
                }
            } else {
                if (mod.getServerFilter() != null) {
                    mod.getServerFilter().setNotAusBlocked(false);
                }
                String key = "purelog.log.notaus.server.disabled.by_player";
                PureSync.logInfo(LangResolver.translate(key).replace("%s", name));
            }
        }

        // Saving happens after the op and the filter flag are applied, so the saved file holds the
        // final state.
        Path gameDir = mod.getGameDir();
        if (gameDir != null) {
            PureLogConfig.saveServerLogSettings(gameDir, settings);
        }

        PureLogDebugDedup.devOnce("srvsettings.change.ok." + name,
                "ServerLogSettingsChange von " + name + ": " + op);
        // The broadcast includes the sender, so its own view is confirmed by the server state.
        pushSyncToAll();
    }

    /**
     * Sends to this one player with no role check. It returns without sending when no instance or
     * settings exist.
     */
    private static void pushSyncTo(PSPlayer player) {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        ServerLogSettings settings = mod.getServerLogSettingsNew();
        if (settings == null) return;
        ServerLogSettingsOp op = ServerLogSettingsOp.from(settings);
        PureSync.network().sendToPlayer(
                new ServerLogSettingsSyncPacket(op.toJson()), player);
    }

    private static void pushSyncToAll() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        ServerLogSettings settings = mod.getServerLogSettingsNew();
        if (settings == null) return;
        ServerLogSettingsOp op = ServerLogSettingsOp.from(settings);
        // The JSON is built once and reused for every recipient.
        String json = op.toJson();
        for (PSPlayer p : PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            if (!ServerWhitelist.hasAnyRole(p,
                    WhitelistRole.ADMIN, WhitelistRole.EDITOR, WhitelistRole.VIEWER)) continue;
            PureSync.network().sendToPlayer(
                    new ServerLogSettingsSyncPacket(json), p);
        }
    }
}
