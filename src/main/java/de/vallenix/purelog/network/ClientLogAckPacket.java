/*
 * Client report of per-file progress: source file, processing state, last timestamp and last
 * offset. On the wire, the file name is written as UTF, the state as a varint ordinal, and then
 * two longs; decode reads them in that order. The server handler queues work that passes the
 * sender and the decoded packet to ServerLogStreamer.onAck, and it drops packets that have no
 * sender.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.server.ServerLogStreamer;

/**
 * Client -> Server: meldet den Verarbeitungsstand einer Datei samt
 * Stream-Fortschritt (letzter Zeitstempel, letzter Offset).
 */
public final class ClientLogAckPacket implements PSPacket {

    public enum State { PROCESSING, DONE, ERROR }

    private String sourceFile = "";
    private State state = State.PROCESSING;
    /**
     * Both progress fields default to -1L; the constructor stores any long as given, with no range
     * check.
     */
    private long lastTimestamp = -1L;
    private long lastOffset = -1L;

    public ClientLogAckPacket() {
    }

    public ClientLogAckPacket(String sourceFile, State state, long lastTimestamp, long lastOffset) {
        this.sourceFile = sourceFile == null ? "" : sourceFile;
        this.state = state == null ? State.PROCESSING : state;
        this.lastTimestamp = lastTimestamp;
        this.lastOffset = lastOffset;
    }

    public String sourceFile() { return sourceFile; }
    public State state() { return state; }
    public long lastTimestamp() { return lastTimestamp; }
    public long lastOffset() { return lastOffset; }

    @Override
    public void encode(PSByteBuf buf) {
        buf.writeUtf(sourceFile == null ? "" : sourceFile);
        // The state travels by ordinal, so reordering or inserting State constants changes what a
        // received number means.
        buf.writeVarInt(state.ordinal());
        buf.writeLong(lastTimestamp);
        buf.writeLong(lastOffset);
    }

    public static ClientLogAckPacket decode(PSByteBuf buf) {
        String src = buf.readUtf();
        int ord = buf.readVarInt();
        State[] all = State.values();
        // An out-of-range ordinal, for example 7 or -1, falls back to PROCESSING instead of
        // throwing.
        State st = (ord >= 0 && ord < all.length) ? all[ord] : State.PROCESSING;
        // Java evaluates arguments left to right, so the timestamp is read before the offset,
        // matching encode.
        return new ClientLogAckPacket(src, st, buf.readLong(), buf.readLong());
    }

    public static void handleOnServer(ClientLogAckPacket p, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            // An ack without a sender is dropped silently.
            if (sender == null) return;
            ServerLogStreamer.onAck(sender, p);
        });
        ctx.setHandled(true);
    }
}
