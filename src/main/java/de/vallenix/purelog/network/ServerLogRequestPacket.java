/*
 * Client request for a server log: source file name, anchor timestamp, anchor offset and a
 * reduction flag. Encode and decode use the wire order string, long, long, boolean, which must
 * stay in step on both sides. On the server the handler queues the work and passes the packet and
 * its sender to ServerLogStreamer.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.server.ServerLogStreamer;

/**
 * C2S: Log-Anfrage mit Quelldatei und Anker; Bearbeitung im {@link ServerLogStreamer}.
 */
public final class ServerLogRequestPacket implements PSPacket {

    private String sourceFile = "";
    /**
     * The two anchors are -1 when the no-arg constructor is used, and decode overwrites them.
     */
    private long anchorTimestamp = -1;
    private long anchorOffset = -1;
    /** Client fordert Verdichtung an (Default true). */
    private boolean reductionEnabled = true;

    public ServerLogRequestPacket() { }

    public ServerLogRequestPacket(String sourceFile, long anchorTimestamp, long anchorOffset) {
        // The three-argument form always asks for reduction.
        this(sourceFile, anchorTimestamp, anchorOffset, true);
    }

    public ServerLogRequestPacket(String sourceFile, long anchorTimestamp, long anchorOffset,
                                  boolean reductionEnabled) {
        // Null becomes "" so encode always has a string to write.
        this.sourceFile = sourceFile == null ? "" : sourceFile;
        this.anchorTimestamp = anchorTimestamp;
        this.anchorOffset = anchorOffset;
        this.reductionEnabled = reductionEnabled;
    }

    public String sourceFile()      { return sourceFile; }
    public long anchorTimestamp()   { return anchorTimestamp; }
    public long anchorOffset()      { return anchorOffset; }
    public boolean reductionEnabled() { return reductionEnabled; }

    @Override
    public void encode(PSByteBuf buf) {
        // This order is the wire format. A new field must be added at the same position in decode.
        buf.writeUtf(sourceFile == null ? "" : sourceFile);
        buf.writeLong(anchorTimestamp);
        buf.writeLong(anchorOffset);
        buf.writeBoolean(reductionEnabled);
    }

    public static ServerLogRequestPacket decode(PSByteBuf buf) {
        return new ServerLogRequestPacket(
                buf.readUtf(),
                buf.readLong(),
                buf.readLong(),
                buf.readBoolean());
    }

    public static void handleOnServer(ServerLogRequestPacket p, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            if (sender == null) return;
            // The packet reaches ServerLogStreamer unchanged, with the sender as the requester.
            ServerLogStreamer.onRequest(sender, p);
        });
        ctx.setHandled(true);
    }
}
