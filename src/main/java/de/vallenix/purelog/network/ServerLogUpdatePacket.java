/*
 * Carries one batch of server log lines to the client, each with a timestamp and continuation data
 * (index, total, group id) so that a line split across several entries can be joined again. encode
 * writes the header fields and then one record per line, and decode reads them back in the same
 * order. handleOnClient runs on the client work queue, where it logs diagnostics and rejoins split
 * lines through handleChunk. It passes each complete line to ClientServerLogMirror and then
 * acknowledges progress to the server. The static pending map keeps partial groups across packets,
 * and readySent remembers which sources have already been sent a ready message until
 * clearReadySent empties it.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientLogSyncState;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.core.LogSyncDebugFile;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerLogUpdatePacket implements PSPacket {
    private String sourceFile = "";
    private int packetNumber = 0;
    private int totalPackets = -1; // -1: unbekannt/undefiniert
    private boolean finalPacket = false;
    private List<Long> timestamps = new ArrayList<>();
    private List<String> rawLines = new ArrayList<>();
    private List<Integer> contIndex = new ArrayList<>(); // Fortsetzungs-Index innerhalb Gruppe
    private List<Integer> contTotal = new ArrayList<>(); // Gesamtzahl Fortsetzungen
    private List<Long> contGroup = new ArrayList<>(); // Gruppen-ID der Zeile
    private long lastByteOffset = -1L;

    /**
     * Partial lines keyed by group id, which lets a group span several packets; access goes
     * through synchronized(pending) in handleChunk, and entries idle for more than 30 seconds are
     * dropped there.
     */
    private static final Map<Long, PendingChunks> pending = new HashMap<>();
    /**
     * Source file names whose ClientReadyPacket has already been sent, so a repeated final packet
     * for the same source does not send it again.
     */
    private static final Set<String> readySent = ConcurrentHashMap.newKeySet();

    /**
     * Collects the chunks of one group in arrival order; whether a group is complete is decided by
     * comparing the incoming chunk's index with its total, not by this stored total.
     */
    private static final class PendingChunks {
        final int total;
        final List<String> chunks = new ArrayList<>();
        /**
         * Refreshed on every added chunk; the 30-second cleanup in handleChunk compares against
         * it.
         */
        long lastActivityMs = System.currentTimeMillis();

        PendingChunks(int total) {
            this.total = total;
        }
    }

    public ServerLogUpdatePacket() {
    }

    public ServerLogUpdatePacket(String sourceFile, int packetNumber, int totalPackets, boolean finalPacket,
                                 List<Long> timestamps, List<String> rawLines, List<Integer> contIndex,
                                 List<Integer> contTotal, List<Long> contGroup) {
        // Uses -1 as the byte offset, the same value the field starts with when no offset is
        // given.
        this(sourceFile, packetNumber, totalPackets, finalPacket, timestamps, rawLines, contIndex, contTotal, contGroup, -1L);
    }

    public ServerLogUpdatePacket(String sourceFile, int packetNumber, int totalPackets, boolean finalPacket,
                                 List<Long> timestamps, List<String> rawLines, List<Integer> contIndex,
                                 List<Integer> contTotal, List<Long> contGroup, long lastByteOffset) {
        // Null arguments become an empty string or empty lists; a non-null list is stored by
        // reference, so the caller's later changes to it show in the packet.
        this.sourceFile = sourceFile == null ? "" : sourceFile;
        this.packetNumber = packetNumber;
        this.totalPackets = totalPackets;
        this.finalPacket = finalPacket;
        this.timestamps = timestamps == null ? new ArrayList<>() : timestamps;
        this.rawLines = rawLines == null ? new ArrayList<>() : rawLines;
        this.contIndex = contIndex == null ? new ArrayList<>() : contIndex;
        this.contTotal = contTotal == null ? new ArrayList<>() : contTotal;
        this.contGroup = contGroup == null ? new ArrayList<>() : contGroup;
        this.lastByteOffset = lastByteOffset;
    }

    public long lastByteOffset() { return lastByteOffset; }
    public String sourceFile() { return sourceFile; }
    public int packetNumber() { return packetNumber; }
    public int totalPackets() { return totalPackets; }
    public boolean isFinalPacket() { return finalPacket; }

    @Override
    public void encode(PSByteBuf buf) {
        buf.writeUtf(sourceFile == null ? "" : sourceFile);
        buf.writeVarInt(packetNumber);
        buf.writeVarInt(totalPackets);
        buf.writeBoolean(finalPacket);
        // The offset is written before the line count, and decode must read the fields in exactly
        // this order.
        buf.writeLong(lastByteOffset);
        List<String> lines = rawLines == null ? new ArrayList<>() : rawLines;
        List<Long> ts = timestamps == null ? new ArrayList<>() : timestamps;
        List<Integer> cIdx = contIndex == null ? new ArrayList<>() : contIndex;
        List<Integer> cTot = contTotal == null ? new ArrayList<>() : contTotal;
        List<Long> cGrp = contGroup == null ? new ArrayList<>() : contGroup;
        // These counters only feed the debug log and do not affect what is written to the buffer.
        int totalChars = 0;
        int controlLines = 0;

        for (String line : lines) {
            if (line == null) {
                continue;
            }
            totalChars += line.length();
            if (LogSyncDebugFile.findControlChars(line) != null) {
                controlLines++;
            }
        }

        LogSyncDebugFile.write(
                "ServerLogUpdatePacket.encode",
                "source=" + sourceFile
                        + " packet#=" + packetNumber
                        + " totalPackets=" + totalPackets
                        + " final=" + finalPacket
                        + " lines=" + lines.size()
                        + " totalChars=" + totalChars
                        + " linesMitSteuerzeichen=" + controlLines
        );

        // Only the first three lines get a detailed entry and a hex dump (called with limit 100),
        // which keeps the debug output small for large batches.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {

            String line = lines.get(i);

            LogSyncDebugFile.write(
                    "ServerLogUpdatePacket.encode.line",
                    "ENC[" + i + "] len=" + (line == null ? -1 : line.length()) + " "
                            + LogSyncDebugFile.findControlChars(line)
            );

            LogSyncDebugFile.writeHexDumpString(
                    "ServerLogUpdatePacket.encode.line",
                    line,
                    100
            );
        }

        // Each record is timestamp, continuation index, continuation total, group id, then text.
        // Missing metadata falls back to 0, 1, 1, 0, which marks a standalone line. For example,
        // with two lines but one timestamp, the second line is sent with timestamp 0.
        buf.writeVarInt(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            buf.writeLong(i < ts.size() ? ts.get(i) : 0L);
            buf.writeVarInt(i < cIdx.size() ? cIdx.get(i) : 1);
            buf.writeVarInt(i < cTot.size() ? cTot.get(i) : 1);
            buf.writeLong(i < cGrp.size() ? cGrp.get(i) : 0L);
            // A null line is sent as an empty string, because the stream has no null marker.
            buf.writeUtf(lines.get(i) == null ? "" : lines.get(i));
        }
    }

    /**
     * Every list receives exactly n entries, so after decoding, the handler's fallbacks for short
     * lists never apply.
     */
    public static ServerLogUpdatePacket decode(PSByteBuf buf) {
        String source = buf.readUtf();
        int number = buf.readVarInt();
        int total = buf.readVarInt();
        boolean last = buf.readBoolean();
        long byteOffset = buf.readLong();
        int n = buf.readVarInt();
        List<Long> ts = new ArrayList<>(n);
        List<String> lines = new ArrayList<>(n);
        List<Integer> cIdx = new ArrayList<>(n);
        List<Integer> cTot = new ArrayList<>(n);
        List<Long> cGrp = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            ts.add(buf.readLong());
            cIdx.add(buf.readVarInt());
            cTot.add(buf.readVarInt());
            cGrp.add(buf.readLong());
            lines.add(buf.readUtf());
        }
        return new ServerLogUpdatePacket(source, number, total, last, ts, lines, cIdx, cTot, cGrp, byteOffset);
    }

    public static void handleOnClient(ServerLogUpdatePacket p, PSPacketContext ctx) {
        // The work is queued, and setHandled below marks the packet handled before this lambda has
        // run.
        ctx.enqueueWork(() -> {
            List<String> lines = p.rawLines == null ? new ArrayList<>() : p.rawLines;
            List<Long> ts = p.timestamps == null ? new ArrayList<>() : p.timestamps;
            List<Integer> cIdx = p.contIndex == null ? new ArrayList<>() : p.contIndex;
            List<Integer> cTot = p.contTotal == null ? new ArrayList<>() : p.contTotal;
            List<Long> cGrp = p.contGroup == null ? new ArrayList<>() : p.contGroup;

            int totalChars = 0;
            int controlLines = 0;

            for (String l : lines) {

                if (l == null) {
                    continue;
                }

                totalChars += l.length();

                if (LogSyncDebugFile.findControlChars(l) != null) {
                    controlLines++;
                }
            }

            LogSyncDebugFile.write(
                    "ServerLogUpdatePacket.handleOnClient",
                    "source=" + p.sourceFile
                            + " packet#=" + p.packetNumber
                            + " totalPackets=" + p.totalPackets
                            + " final=" + p.finalPacket
                            + " lines=" + lines.size()
                            + " totalChars=" + totalChars
                            + " linesMitSteuerzeichen=" + controlLines
            );

            for (int i = 0; i < Math.min(3, lines.size()); i++) {

                String l = lines.get(i);

                LogSyncDebugFile.write(
                        "ServerLogUpdatePacket.handleOnClient.line",
                        "RECV[" + i + "] len=" + (l == null ? -1 : l.length()) + " "
                                + LogSyncDebugFile.findControlChars(l)
                );

                LogSyncDebugFile.writeHexDumpString(
                        "ServerLogUpdatePacket.handleOnClient.line",
                        l,
                        100
                );
            }

            for (int i = 0; i < lines.size(); i++) {
                String raw = lines.get(i);
                // Unlike encode, which sends 0 for a missing timestamp, this falls back to the
                // current time.
                long millis = i < ts.size() ? ts.get(i) : System.currentTimeMillis();
                int idx = i < cIdx.size() ? cIdx.get(i) : 1;
                int tot = i < cTot.size() ? cTot.get(i) : 1;
                long grp = i < cGrp.size() ? cGrp.get(i) : 0L;
                // handleChunk returns null until the last chunk of a group arrives, so a split
                // line is passed on only once and with the timestamp of its final entry; every
                // line gets the packet's byte offset.
                String complete = handleChunk(raw, idx, tot, grp);
                if (complete == null) continue; // noch unvollständig
                ClientServerLogMirror.acceptRawLineFromPacket(p.sourceFile, complete, Instant.ofEpochMilli(millis), p.lastByteOffset());
            }

            // Fortschritt & ACK
            long lastTs = -1L;
            // Stays -1 only until it is read from the mirror below; lastTs stays -1 when the
            // packet has no timestamps.
            long lastOffset = -1L;
            if (!ts.isEmpty()) {
                lastTs = ts.get(ts.size() - 1);
            }
            // Taken from the mirror's state after this packet's lines were applied, not from the
            // packet's own lastByteOffset.
            lastOffset = ClientServerLogMirror.lastOffset(p.sourceFile);
            ClientLogSyncState.receivedPacket(p.packetNumber, lastTs, lastOffset);
            // A PROCESSING ack goes out for every packet, even one with no lines.
            PureSync.network().sendToServer(new ClientLogAckPacket(p.sourceFile, ClientLogAckPacket.State.PROCESSING, lastTs, lastOffset));

            // Every final packet sends a DONE ack, but ClientReadyPacket goes out only the first
            // time a source finishes.
            if (p.finalPacket) {
                // Checked before markDone and the DONE ack, so that repeated final packets still
                // send those two.
                boolean already = readySent.contains(p.sourceFile);
                ClientLogSyncState.markDone();
                PureSync.network().sendToServer(new ClientLogAckPacket(p.sourceFile, ClientLogAckPacket.State.DONE, lastTs, lastOffset));
                if (!already) {
                    readySent.add(p.sourceFile);
                    PureSync.network().sendToServer(new ClientReadyPacket(p.sourceFile));
                }
            }
        });
        ctx.setHandled(true);
    }

    /**
     * After this, the next final packet for any source sends ClientReadyPacket again.
     */
    public static void clearReadySent() {
        readySent.clear();
    }

    /**
     * Rejoins lines split across records. For group 7 with total 3: index 1 creates an entry and
     * returns null, index 2 appends and returns null, and index 3 appends, removes the entry and
     * returns the three chunks concatenated in arrival order.
     */
    private static String handleChunk(String chunk, int contIdx, int contTot, long contGrp) {
        // Zeile besteht aus nur einem Teil: totalChunks <= 1
        if (contTot <= 1) {
            return chunk;
        }
        synchronized (pending) {
            // The same timestamp is used both for expiring old groups and as the activity time of
            // the chunk being added.
            long now = System.currentTimeMillis();
            // Aufräumen alter Eintraege
            pending.entrySet().removeIf(e -> now - e.getValue().lastActivityMs > 30_000L);

            // A start chunk replaces any entry already stored for this group id, and the earlier
            // partial chunks are discarded.
            if (contIdx == 1) {
                PendingChunks pc = new PendingChunks(contTot);
                pc.chunks.add(chunk);
                pc.lastActivityMs = now;
                pending.put(contGrp, pc);
                if (contTot == 1) {
                    pending.remove(contGrp);
                    return chunk;
                }
                return null;
            }
            PendingChunks pc = pending.get(contGrp);
            // A chunk whose start never arrived, or whose group already expired after 30 seconds,
            // is dropped, and its text is lost.
            if (pc == null) {
                PureLog.LOGGER.warn("[PureLog] Chunk ohne Start empfangen (group={}, idx={}/{})", contGrp, contIdx, contTot);
                return null; // ignorieren
            }
            pc.chunks.add(chunk);
            pc.lastActivityMs = now;
            // The group ends when the index equals the total; a middle chunk that arrives after
            // the last one finds no entry and is dropped.
            if (contIdx == contTot) {
                pending.remove(contGrp);
                StringBuilder sb = new StringBuilder();
                for (String c : pc.chunks) sb.append(c);
                return sb.toString();
            }
            return null;
        }
    }
}
