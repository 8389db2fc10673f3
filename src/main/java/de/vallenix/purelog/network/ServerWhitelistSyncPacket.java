/*
 * Carries the full serialized whitelist from server to client, plus an optional error key and
 * argument. encode and decode move the three strings in a fixed order. The client handler first
 * applies the JSON to ClientServerWhitelist and then, when an error key is present, hands key and
 * argument to ClientWhitelistFeedback; an empty key means a plain sync.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.client.ClientServerWhitelist;
import de.vallenix.purelog.client.ClientWhitelistFeedback;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;

/**
 * Server → Client (nur ADMIN): voller Whitelist-Sync.
 * Der JSON-Payload wird an {@link ClientServerWhitelist#applyJson} uebergeben.
 * Optional traegt das Paket eine {@code errorKey} + {@code errorArg}, damit der
 * Server Diagnosen (z.B. "add_empty") ans Client durchreichen kann.
 */
public final class ServerWhitelistSyncPacket implements PSPacket {

    /**
     * JSON from ServerWhitelistSerializer; never null after construction.
     */
    private String payload   = "";
    /**
     * Empty means success; otherwise a localisation key such as purelog.whitelist.err.add_op.
     */
    private String errorKey  = "";
    /**
     * Detail for the key, such as a player name or UUID; may be empty even when a key is set.
     */
    private String errorArg  = "";

    public ServerWhitelistSyncPacket() {}

    public ServerWhitelistSyncPacket(String payload) {
        // The one-argument form is the no-error sync used for successful changes and plain
        // requests.
        this(payload, "", "");
    }

    public ServerWhitelistSyncPacket(String payload, String errorKey, String errorArg) {
        this.payload  = payload == null ? "" : payload;
        this.errorKey = errorKey == null ? "" : errorKey;
        this.errorArg = errorArg == null ? "" : errorArg;
    }

    public String payload()  { return payload; }
    public String errorKey() { return errorKey; }
    public String errorArg() { return errorArg; }

    @Override
    public void encode(PSByteBuf buf) {
        // Write order payload, errorKey, errorArg must stay in step with decode.
        buf.writeUtf(payload  == null ? "" : payload);
        buf.writeUtf(errorKey == null ? "" : errorKey);
        buf.writeUtf(errorArg == null ? "" : errorArg);
    }

    public static ServerWhitelistSyncPacket decode(PSByteBuf buf) {
        // Arguments are evaluated left to right, matching the write order in encode.
        return new ServerWhitelistSyncPacket(buf.readUtf(), buf.readUtf(), buf.readUtf());
    }

    public static void handleOnClient(ServerWhitelistSyncPacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The whitelist is applied even when an error is present, so the GUI cache shows the
            // server's state when the error is reported.
            ClientServerWhitelist.applyJson(packet.payload);
            // Fehlermeldung ans Client-Feedback durchreichen (nur echte Fehler).
            if (packet.errorKey != null && !packet.errorKey.isEmpty()) {
                PureLogDebugDedup.debugOnce(
                    "whitelist.sync.error." + packet.errorKey,
                    "Whitelist-Sync-Fehler: " + packet.errorKey + " (arg=" + packet.errorArg + ")");
                ClientWhitelistFeedback.setLastError(packet.errorKey, packet.errorArg);
            } else {
                // The success path only logs the payload length, under one fixed dedup key.
                PureLogDebugDedup.devOnce(
                    "whitelist.sync.ok",
                    "ServerWhitelistSyncPacket empfangen (payload="
                        + (packet.payload == null ? 0 : packet.payload.length()) + ")");
            }
        });
        ctx.setHandled(true);
    }
}
