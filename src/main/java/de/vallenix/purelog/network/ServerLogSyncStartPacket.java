/*
 * Announces a server log stream with source file, total packet count, packet size, anchor
 * timestamp and anchor offset. Encode and decode use the wire order string, varint, varint, long,
 * long, which must stay in step on both sides. The client handler queues
 * ClientLogSyncState.startLoading with every field except packetSize. packetSize appears only in
 * the debug line.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.client.ClientLogSyncState;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;

/**
 * S2C: Ankuendigung eines neuen Log-Streams.
 */
public final class ServerLogSyncStartPacket implements PSPacket {

    private String sourceFile = "";
    /**
     * The no-arg constructor leaves the count at -1, the size at 1000 and the anchors at -1.
     * Decode replaces every one of these.
     */
    private int totalPackets = -1;
    private int packetSize = 1000;
    private long anchorTimestamp = -1;
    private long anchorOffset = -1;

    public ServerLogSyncStartPacket() { }

    public ServerLogSyncStartPacket(String sourceFile,
                                    int totalPackets,
                                    int packetSize,
                                    long anchorTimestamp,
                                    long anchorOffset) {
        // Null becomes "" so encode and the dedup key always have a string.
        this.sourceFile = sourceFile == null ? "" : sourceFile;
        this.totalPackets = totalPackets;
        this.packetSize = packetSize;
        this.anchorTimestamp = anchorTimestamp;
        this.anchorOffset = anchorOffset;
    }

    public String sourceFile()    { return sourceFile; }
    public int    totalPackets()  { return totalPackets; }
    public int    packetSize()    { return packetSize; }
    public long   anchorTimestamp() { return anchorTimestamp; }
    public long   anchorOffset()    { return anchorOffset; }

    @Override
    public void encode(PSByteBuf buf) {
        buf.writeUtf(sourceFile == null ? "" : sourceFile);
        // The count and the size are written as varints, so decode must read them with readVarInt
        // in the same two positions.
        buf.writeVarInt(totalPackets);
        buf.writeVarInt(packetSize);
        buf.writeLong(anchorTimestamp);
        buf.writeLong(anchorOffset);
    }

    public static ServerLogSyncStartPacket decode(PSByteBuf buf) {
        return new ServerLogSyncStartPacket(
                buf.readUtf(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readLong(),
                buf.readLong());
    }

    public static void handleOnClient(ServerLogSyncStartPacket p, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // packetSize is not passed on, so the client's loading state is driven by the total
            // count and the two anchors.
            ClientLogSyncState.startLoading(
                    p.sourceFile, p.totalPackets, p.anchorTimestamp, p.anchorOffset);
            // The dedup key holds the source file, so the first start announcement per file is
            // logged.
            PureLogDebugDedup.devOnce("logsync.start." + p.sourceFile, "LogSyncStart: source="
                    + p.sourceFile + ", packets=" + p.totalPackets
                    + ", size=" + p.packetSize);
        });
        ctx.setHandled(true);
    }
}
