package de.vallenix.purelog.network;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.client.ClientServerAccess;
import de.vallenix.purelog.gui.view.GuiScreenBase;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;

/**
 * Server -> Client: antwortet auf AccessCheckRequestPacket mit der Rolle
 * des Spielers. Wird vom Server an genau diesen Spieler gesendet.
 */
public final class AccessCheckResponsePacket implements PSPacket {

    /**
     * Default NONE covers the no-arg constructor; the String constructor also maps null to NONE.
     */
    private String role = "NONE";

    public AccessCheckResponsePacket() {
    }

    public AccessCheckResponsePacket(String role) {
        this.role = role == null ? "NONE" : role;
    }

    public String role() { return role; }

    @Override
    public void encode(PSByteBuf buf) {
        buf.writeUtf(role == null ? "NONE" : role);
    }

    /**
     * An empty or UNKNOWN role is accepted here and only flagged by the client handler.
     */
    public static AccessCheckResponsePacket decode(PSByteBuf buf) {
        return new AccessCheckResponsePacket(buf.readUtf());
    }

    public static void handleOnClient(AccessCheckResponsePacket packet, PSPacketContext ctx) {
        // Order: the watchdog is cancelled first, then the role is stored, and only after that is
        // the initial server sync triggered.
        ctx.enqueueWork(() -> {
            // Server hat geantwortet: Watchdog stoppen
            try { PureSync.cancelServerModWatchdog(); } catch (Throwable ignored) {}
            // Ungueltige Rolle vom Server deutlich im Log ausweisen.
            if (packet.role == null || packet.role.isEmpty() || "UNKNOWN".equals(packet.role)) {
                PureLog.LOGGER.warn("[PureLog] AccessCheckResponse: Server lieferte keine gueltige Rolle ("
                        + packet.role + "). Client bleibt ohne Server-Zugriff.");
            }
            // Invalid roles are stored as received; setRole keeps them UNKNOWN, without server access.
            ClientServerAccess.setRole(packet.role);
            // The dedup key includes the role, so each distinct role gets its own key.
            PureLogDebugDedup.devOnce("accesscheck.role." + packet.role, "AccessCheckResponse: role=" + packet.role);
            // Initialen Server-Sync anstossen
            try { GuiScreenBase.triggerInitialServerSyncOnce(); } catch (Throwable ignored) {}
        });
        ctx.setHandled(true);
    }
}
