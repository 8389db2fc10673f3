/*
 * Carries one filter edit as a JSON string from client to server. The handler queues the work,
 * routes it through the CHANGE rate limit and accepts it only from ADMIN or EDITOR. It then parses
 * the JSON into a ServerFilterChangeOp and applies it to the live server LogFilter. After
 * applying, the filter is saved when a game directory is known, and the serialized filter plus
 * settings goes to every online ADMIN, EDITOR or VIEWER, the sender included. A rejected role only
 * gets its role sent back. An unparseable payload or a missing filter sends the sender alone a
 * sync instead of applying anything.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.ServerFilterChangeOp;
import de.vallenix.purelog.core.ServerFilterSerializer;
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
 * C2S mit {@link ServerFilterChangeOp}.
 */
public final class ServerFilterChangePacket implements PSPacket {

    /**
     * Defaults to the empty string so a packet built with the no-arg constructor still encodes a
     * string.
     */
    private String payload = "";

    public ServerFilterChangePacket() { }

    public ServerFilterChangePacket(String payload) {
        // Null becomes "" so encode and ServerFilterChangeOp.fromJson always receive a string.
        this.payload = payload == null ? "" : payload;
    }

    public String payload() { return payload; }

    @Override
    public void encode(PSByteBuf buf) {
        // The whole packet is one UTF string, and decode reads exactly that one string back.
        buf.writeUtf(payload == null ? "" : payload);
    }

    public static ServerFilterChangePacket decode(PSByteBuf buf) {
        return new ServerFilterChangePacket(buf.readUtf());
    }

    public static void handleOnServer(ServerFilterChangePacket packet, PSPacketContext ctx) {
        // Runs on the queued work thread, while setHandled below marks the packet handled at once,
        // before that work has run.
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            // Without a player there is nobody to check roles for or reply to, so the packet is
            // dropped with no answer.
            if (sender == null) return;
            ServerFilterChangePacket self = packet;
            // process runs only when ServerRateLimit lets the CHANGE submission through, and only
            // when it decides to run it.
            ServerRateLimit.submit(sender, ServerRateLimit.Kind.CHANGE, () -> process(sender, self));
        });
        ctx.setHandled(true);
    }

    private static void process(PSPlayer sender, ServerFilterChangePacket packet) {
        String name = sender.name();
        // Changing needs ADMIN or EDITOR, while VIEWER may only receive syncs. A rejected sender
        // gets its role sent back and nothing is changed.
        if (!ServerWhitelist.hasAnyRole(sender, WhitelistRole.ADMIN, WhitelistRole.EDITOR)) {
            PureLog.LOGGER.warn("[PureLog] ServerFilterChange von {} abgelehnt: keine Rolle", name);
            ServerWhitelist.sendRoleTo(sender);
            return;
        }
        ServerFilterChangeOp change = ServerFilterChangeOp.fromJson(packet.payload);
        // A null result means the payload did not parse, so the sender gets the server's current
        // state and the filter stays untouched.
        if (change == null) {
            PureLog.LOGGER.warn("[PureLog] ServerFilterChange von {}: ungueltiger Payload", name);
            pushSyncTo(sender);
            return;
        }

        PureLog mod = PureLog.getInstance();
        // With no mod instance nothing can be changed or synced, so no reply is sent.
        if (mod == null) return;
        LogFilter filter = mod.getServerFilter();
        if (filter == null) {
            pushSyncTo(sender);
            return;
        }

        // The filter is changed in place, so the serialize call in pushSyncToAll already sees the
        // new entry.
        applyChange(filter, change);

        Path gameDir = mod.getGameDir();
        // Without a game directory the change exists only in memory and is not written to the
        // config.
        if (gameDir != null) PureLogConfig.saveServerFilter(gameDir, filter);

        // The dedup key holds the player name, so each player's first successful change is logged.
        PureLogDebugDedup.devOnce("filter.change.ok." + name, "ServerFilterChange von " + name + ": " + change);
        // The broadcast happens only after apply and save, so clients receive the state that was
        // just persisted.
        pushSyncToAll();
    }

    /**
     * Any kind other than EXCEPTION is treated as a pattern. DELETE and UPDATE address one entry
     * by id and pass null for the two extra lookup arguments. REPLACE hands over replaceIds
     * together with the new regex, value, level and mod. An op not listed falls to default and
     * leaves the filter unchanged.
     */
    private static void applyChange(LogFilter filter, ServerFilterChangeOp change) {
        switch (change.op) {
            case ADD: {
                if (change.kind == ServerFilterChangeOp.Kind.EXCEPTION) {
                    filter.addException(change.value, change.regex, change.level, change.mod);
                } else {
                    filter.addPattern(change.value, change.regex, change.level, change.mod);
                }
                break;
            }
            case DELETE: {
                if (change.kind == ServerFilterChangeOp.Kind.EXCEPTION) {
                    filter.removeExceptionById(change.id, null, null);
                } else {
                    filter.removePatternById(change.id, null, null);
                }
                break;
            }
            case UPDATE: {
                if (change.kind == ServerFilterChangeOp.Kind.EXCEPTION) {
                    filter.updateExceptionById(
                            change.id, null, null,
                            change.regex, change.value, change.level, change.mod);
                } else {
                    filter.updatePatternById(
                            change.id, null, null,
                            change.regex, change.value, change.level, change.mod);
                }
                break;
            }
            case REPLACE: {
                if (change.kind == ServerFilterChangeOp.Kind.EXCEPTION) {
                    filter.replaceCoveredExceptions(
                            change.replaceIds, change.regex, change.value, change.level, change.mod);
                } else {
                    filter.replaceCoveredPatterns(
                            change.replaceIds, change.regex, change.value, change.level, change.mod);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends to this one player without a role check. Callers use it to resend the current state to
     * the sender.
     */
    private static void pushSyncTo(PSPlayer player) {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        String json = ServerFilterSerializer.serialize(mod.getServerFilter(), mod.getServerLogSettingsNew());
        PureSync.network().sendToPlayer(new ServerFilterSyncPacket(json), player);
    }

    private static void pushSyncToAll() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        // The JSON is built once and the same string goes to every recipient.
        String json = ServerFilterSerializer.serialize(mod.getServerFilter(), mod.getServerLogSettingsNew());
        for (PSPlayer p : PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            // hasServerAccess also admits VIEWER, so read-only players get each accepted change
            // too.
            if (!hasServerAccess(p)) continue;
            PureSync.network().sendToPlayer(new ServerFilterSyncPacket(json), p);
        }
    }

    private static boolean hasServerAccess(PSPlayer player) {
        return ServerWhitelist.hasAnyRole(player,
                WhitelistRole.ADMIN,
                WhitelistRole.EDITOR,
                WhitelistRole.VIEWER);
    }
}
