/*
 * Minimal packet carrying one string: encode and decode move the message, and the server handler
 * records it in a dedup dev log under one fixed key, naming the sender or <unknown>.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;

/**
 * Smoke-Test-Paket. Server-Handler loggt den empfangenen Payload
 * einmalig ueber Dedup.
 */
public final class TestPacket implements PSPacket {

    private String message = "";

    public TestPacket() {}

    public TestPacket(String message) {
        // Null becomes "", matching the null guard in encode.
        this.message = message == null ? "" : message;
    }

    public String message() { return message; }

    @Override
    public void encode(PSByteBuf buf) {
        buf.writeUtf(message == null ? "" : message);
    }

    public static TestPacket decode(PSByteBuf buf) {
        return new TestPacket(buf.readUtf());
    }

    public static void handleOnServer(TestPacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            // A missing sender is tolerated here, unlike the whitelist handlers, and logged as
            // <unknown>.
            String who = (sender == null) ? "<unknown>" : sender.name();
            // The dedup key is fixed and does not depend on sender or message.
            PureLogDebugDedup.devOnce(
                "testpacket.server",
                "TestPacket SERVER empfangen von " + who + ": '" + packet.message + "'");
        });
        ctx.setHandled(true);
    }

}
