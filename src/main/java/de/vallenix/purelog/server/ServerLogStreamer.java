package de.vallenix.purelog.server;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogSyncDebugFile;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.network.AccessCheckResponsePacket;
import de.vallenix.purelog.network.ClientLogAckPacket;
import de.vallenix.purelog.network.ServerLogRequestPacket;
import de.vallenix.purelog.network.ServerLogSyncDonePacket;
import de.vallenix.purelog.network.ServerLogSyncStartPacket;
import de.vallenix.purelog.network.ServerLogUpdatePacket;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Streams server log files to players with a whitelist role. An initial sync is sent in ACK-paced
 * packets, then appended lines follow as delta packets from tick. All public entry points
 * synchronize on the class and share the states map.
 */
public final class ServerLogStreamer {

    // Pakete:
    public static final int PACKET_SIZE = 1000;  // bis zu 1000 Log-Zeilen pro Paket

    // ACK-Timeouts/Watchdog (wir setzen lastActivityMs bei jedem Senden)
    public static final long ACK_TIMEOUT_MS = 30_000L;
    public static final long STALL_WARN_MS = 300_000L;

    // Begrenzung initial beim LogRequest (reduziert / full)
    public static final int MAX_ENTRIES_REDUCED = 4000;
    public static final int MAX_ENTRIES_FULL    = 500_000;

    // Harter Cap pro Log-Zeile vor Chunking
    public static final int MAX_ENTRY_CHARS_SINGLE = 100_000;

    // Safety-Limit für die Payload eines einzelnen Pakets (unter allen Codec-/Protokoll-Limits).
    public static final int MAX_PACKET_PAYLOAD_BYTES = 200_000;

    // Blockgroesse beim Rueckwaerts-Lesen vom Dateiende
    private static final int TAIL_CHUNK_BYTES = 65536;
    // Zeilen ueber dieser Laenge werden in Chunks geteilt
    public static final int MAX_LINE_LENGTH = 32000;
    // Zeilen ueber dieser Laenge werden verworfen
    public static final int MAX_RAW_LINE_LENGTH = 500000;

    /**
     * These are four parallel lists with one entry per chunk, and they must stay equal in length.
     * An unsplit line has index 1, total 1 and group 0.
     */
    public static final class ChunkedLine {
        public final List<String> chunks  = new ArrayList<>(); // Textstücke
        public final List<Integer> indices = new ArrayList<>(); // 1-basiert pro Chunk
        public final List<Integer> totals  = new ArrayList<>(); // Gesamtanzahl pro Zeile
        public final List<Long>    groups  = new ArrayList<>(); // gleiche groupId für alle Chunks einer Zeile
    }

    // monotone GruppenId für in mehrere Chunks gesplittete Log-Zeilen
    private static long nextChunkGroupId = 1L;

    // ========================== Zustände pro Spieler ==========================

    private static final class StreamerState {
        String sourceFile;            // rotating target file logical name (purelog.log, purelog-debug.log)
        long   fileOffset;            // Byte-Offset, ab dem der Delta-Push weiterliest
        Path   offsetFile;            // Datei, zu der fileOffset gehoert

        // Synchronisationsstatus
        long lastAckedTimestamp = -1L;
        long lastAckedOffset    = -1L;

        // Initial-Sync
        int  sentPackets = 0;
        int  totalPackets = -1;

        // ACK/Timeout
        long lastActivityMs = System.currentTimeMillis();
        long syncStartMs = 0L;

        // State-Maschine
        boolean firstSyncDone = false;   // initiales DONE bereits ACKt?
        boolean awaitingAck = false;     // Paket gesendet, warten wir auf ACK?

        // Paket-(Wieder-)Versand Speicher, um bei ACK nahtlos weiterzumachen
        int pendingPacketNumber = 0;
        List<Long> pendingTimestamps = null;  // ACK-Cursor: Timestamp je Zeile (parallel zu pendingLines); NICHT fuer Chunk-Splits
        List<String> pendingLines = null;
        boolean finalPending = false; // letztes Paket markieren (wird gesetzt, aber nicht ausgewertet)
        boolean doneSent = false; // einmaliges DONE / erster Sync

        List<String> deltaLines = null;
        List<Long>   deltaTimestamps = null; // einzeilig, nicht gechunkt
        int deltaPacketNumber = 0;
    }

    // Schlüssel: Spieler-UUID -> (SourceFile -> State)
    private static final java.util.Map<UUID, java.util.Map<String, StreamerState>> states = new java.util.HashMap<>();

    /**
     * computeIfAbsent leaves an empty per-player map even when no state is found.
     */
    private static synchronized StreamerState stateFor(UUID playerId, String sourceFile) {
        java.util.Map<String, StreamerState> byFile = states.computeIfAbsent(playerId, k -> new java.util.HashMap<>());
        return byFile.get(normalizeSource(sourceFile));
    }

    /**
     * This replaces any existing state for the source, so doneSent, the offsets and the queues all
     * start fresh.
     */
    private static synchronized StreamerState createState(UUID playerId, String sourceFile) {
        java.util.Map<String, StreamerState> byFile = states.computeIfAbsent(playerId, k -> new java.util.HashMap<>());
        StreamerState st = new StreamerState();
        st.sourceFile = normalizeSource(sourceFile);
        byFile.put(st.sourceFile, st);
        return st;
    }

    private static synchronized void removeState(UUID playerId, String sourceFile) {
        java.util.Map<String, StreamerState> byFile = states.get(playerId);
        if (byFile == null) return;
        byFile.remove(normalizeSource(sourceFile));
        // The player entry is dropped once its last source is removed.
        if (byFile.isEmpty()) states.remove(playerId);
    }

    private static synchronized void removeAllStates(UUID playerId) {
        states.remove(playerId);
    }

    // Normalisiere eingehende sourceFile-Strings auf unsere kanonischen Dateinamen.
    private static String normalizeSource(String sourceFile) {
        // null and empty both map to purelog.log. States are keyed by this result, so the aliases
        // share one state with the canonical name.
        if (sourceFile == null || sourceFile.isEmpty()) return "purelog.log";
        return switch (sourceFile) {
            case "latest.log" -> "purelog.log";
            case "debug.log"  -> "purelog-debug.log";
            default           -> sourceFile;
        };
    }

    private ServerLogStreamer() {}

    // ========================== Öffentliche Server-APIs ==========================

    /** Ermittelt den Pfad der benoetigten Log-Datei im logs-Ordner. */
    private static Path logFile(String sourceFile) {
        Path gameDir = PureSync.getServerGameDir();
        if (gameDir == null) return null;
        String resolved = resolveSourceFileName(sourceFile);
        Path logsDir = gameDir.resolve("logs");
        Path target = resolveRotatedFile(logsDir, resolved);
        if (target == null) return null;
        Path base = logsDir.toAbsolutePath().normalize();
        Path normalized = target.toAbsolutePath().normalize();
        // The target must lie inside the logs directory and must not be the directory itself. For
        // example, a name like "../x.log" normalizes outside the base and is refused.
        if (!normalized.startsWith(base) || normalized.equals(base)) return null;
        return target;
    }

    /** Bevorzugt die Datei mit heutigem Datum im Namen (name-yyyy-MM-dd.log), falls vorhanden. */
    private static Path resolveRotatedFile(Path logsDir, String baseName) {
        // Names without .log skip the dated lookup.
        if (baseName == null || !baseName.endsWith(".log")) return logsDir.resolve(baseName);

        String base = baseName.substring(0, baseName.length() - 4);
        // For example, purelog.log becomes purelog-<today as yyyy-MM-dd>.log, using the local
        // date. The undated file is used when the dated one is absent.
        String dated = base + "-" + LocalDate.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".log";
        Path datedPath = logsDir.resolve(dated);
        return Files.exists(datedPath) ? datedPath : logsDir.resolve(baseName);
    }

    /** Normalize request source file names (server-side). */
    private static String resolveSourceFileName(String sourceFile) {
        if (sourceFile == null || sourceFile.isEmpty()) return "purelog.log";
        return switch (sourceFile) {
            case "latest.log" -> "purelog.log";
            case "debug.log"  -> "purelog-debug.log";
            default -> sourceFile;
        };
    }

    /**
     * Entry point for LogRequest from client.
     * Starts or resumes a log sync based on whitelist roles and request parameters.
     */
    public static synchronized void onRequest(PSPlayer player, ServerLogRequestPacket req) {
        if (player == null || req == null) return;

        // Initialen Request nicht ueberschreiben solange der letzte Sync noch laeuft.
        String source = normalizeSource(req.sourceFile());
        StreamerState running = stateFor(player.uuid(), source);
        // Any earlier sync of this source that is still running makes this request a no-op.
        // createState below would replace that state and lose its queue and cursor.
        if (running != null && (!running.firstSyncDone || running.awaitingAck ||
                (running.pendingLines != null && !running.pendingLines.isEmpty()))) {
            return;
        }


        // 1) Role check
        if (!ServerWhitelist.hasAnyRole(player, WhitelistRole.ADMIN, WhitelistRole.EDITOR, WhitelistRole.VIEWER)) {
            PureLog.LOGGER.warn("[PureLog] LogRequest von {} abgelehnt: keine Rolle", player.name());
            // Aktuelle Rolle an den Client schicken, damit die UI korrekt zuordnen kann
            sendRoleTo(player);
            return;
        }

        // 2) State pro (Spieler, Datei) setzen/ersetzen
        StreamerState st = createState(player.uuid(), source);
        st.lastAckedTimestamp = req.anchorTimestamp();
        st.lastAckedOffset    = req.anchorOffset();
        st.syncStartMs        = System.currentTimeMillis();
        st.lastActivityMs     = st.syncStartMs;

        // 3) Datei lesen + Pakete senden (initial)
        Path file = logFile(source);

        // The client still gets START with 0 packets and then DONE, so its sync ends instead of
        // waiting.
        if (file == null || !Files.exists(file)) {
            LogSyncDebugFile.write("ServerLogStreamer.onRequest", "file==null oder !exists: source=" + source);
            PureSync.network().sendToPlayer(new ServerLogSyncStartPacket(source, 0, PACKET_SIZE, st.lastAckedTimestamp, st.lastAckedOffset), player);
            sendDoneOnce(player, st);
            st.firstSyncDone = true;
            return;
        }

        boolean reduction = req.reductionEnabled();
        FileSlice slice;
        // A full request with an anchor reads forward from the offset. Reduction reads the last
        // 4000 entries. A full request without an anchor reads the last 500,000 entries.
        if (!reduction && st.lastAckedOffset >= 0L) {
            // full: Vorwaerts ab Ankeroffset
            slice = readForwardFromOffset(file, st.lastAckedOffset);
        } else if (reduction) {
            slice = readTailEntries(file, MAX_ENTRIES_REDUCED);
        } else {
            // full ohne Anker: Tail mit grossem Limit
            slice = readTailEntries(file, MAX_ENTRIES_FULL);
        }
        if (slice == null) {
            LogSyncDebugFile.write("ServerLogStreamer.onRequest", "slice == null: source=" + source);
            PureSync.network().sendToPlayer(new ServerLogSyncStartPacket(source, 0, PACKET_SIZE, st.lastAckedTimestamp, st.lastAckedOffset), player);
            sendDoneOnce(player, st);
            st.firstSyncDone = true;
            return;
        }
        List<String> raw = slice.lines;

        // Debug: Dateigröße UND Inhalte loggen
        try {
            long fileSize = Files.size(file);
            LogSyncDebugFile.write("ServerLogStreamer.onRequest",
                    "file=" + file + " size=" + fileSize + " lines=" + raw.size()
                            + " anchorTs=" + st.lastAckedTimestamp + " anchorOffset=" + st.lastAckedOffset);
            // Die ersten 3 Zeilen direkt loggen, um den Inhalt zu sehen:
            int head = Math.min(3, raw.size());
            for (int i = 0; i < head; i++) {
                String line = raw.get(i);
                LogSyncDebugFile.write("ServerLogStreamer.onRequest.head",
                        "HEAD[" + i + "] len=" + (line == null ? -1 : line.length()) + " " + LogSyncDebugFile.findControlChars(line));
                LogSyncDebugFile.writeHexDumpString("ServerLogStreamer.onRequest.head", line, 100);
            }
        } catch (IOException ignored) {}

        // 4) Fenster anwenden
        int startIndex = 0;
        int total = Math.max(0, raw.size() - startIndex);

        // This is ceiling division over lines only: 2500 lines give 3. sendNextPacket can close a
        // packet earlier on the byte budget, so the packet numbers sent may exceed this count.
        st.totalPackets = (total + PACKET_SIZE - 1) / PACKET_SIZE;

        // Start
        PureSync.network().sendToPlayer(new ServerLogSyncStartPacket(source, st.totalPackets, PACKET_SIZE, st.lastAckedTimestamp, st.lastAckedOffset), player);

        // An empty slice gets START with 0 packets followed directly by DONE.
        if (total <= 0) {
            sendDoneOnce(player, st);
            st.firstSyncDone = true;
            return;
        }

        // Erstes Paket (1) versenden + awaitingAck=true
        st.pendingPacketNumber = 1;
        // Initial: Dateiausschnitt komplett am Stueck senden (Split-Cursor nicht noetig)
        st.pendingLines = new ArrayList<>(raw.subList(startIndex, raw.size()));
        st.pendingTimestamps = new ArrayList<>(st.pendingLines.size());
        // Initial lines carry no timestamp, so the value is -1 for each line.
        for (int i = 0; i < st.pendingLines.size(); i++) st.pendingTimestamps.add(-1L);
        st.finalPending = true;

        try {
            // The delta read resumes at the end of the slice, which is the file size at read time.
            // Appends made after this read are picked up by pushDelta.
            st.fileOffset = slice.endByteOffset;
            st.offsetFile = file;
        } catch (Throwable ioEx) {
            PureLog.LOGGER.warn("[PureLog] onRequest: Files.size() fehlgeschlagen: {}", ioEx.toString());
            sendDoneOnce(player, st);
            st.firstSyncDone = true;
            st.awaitingAck = false;
            st.fileOffset = -1;
            return;
        }

        sendNextPacket(player, st);
    }

    /**A file slice read from the log file.
     * endByteOffset is the byte offset where this slice ENDS (== start reading from here next for append-only delta),
     * startByteOffset is where the slice BEGINS (may cut mid-line; we never use this boundary for re-reading)
     */
    private static final class FileSlice {
        final List<String> lines;
        final long startByteOffset;
        final long endByteOffset;
        FileSlice(List<String> lines, long startByteOffset, long endByteOffset) {
            this.lines = lines;
            this.startByteOffset = startByteOffset;
            this.endByteOffset = endByteOffset;
        }
    }

    /**
     * Liest blockweise rueckwaerts vom Dateiende, bis mehr als maxEntries Eintrags-Koepfe gefunden sind.
     * Die Kopfzeile, die das Limit ueberschreitet, wird nicht mehr einbezogen.
     */
    private static FileSlice readTailEntries(Path file, int maxEntries) {
        if (file == null || !Files.exists(file)) return null;
        try {
            long fileSize = Files.size(file);
            if (fileSize <= 0L) return null;

            List<String> reversed = new ArrayList<>();
            int entries = 0;
            long pos = fileSize;
            StringBuilder carry = new StringBuilder(); // partielle Zeile am Segment-Rand

            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                long boundaryOffset = 0L; // begin der gelesenen Datei
                boolean done = false;
                while (!done && pos > 0) {
                    // The block is min(pos, 65536). A 100,000-byte file is read as bytes
                    // 34,464..100,000 first, then 0..34,464.
                    int chunkSize = (int) Math.min(Integer.MAX_VALUE, pos);
                    chunkSize = Math.min(chunkSize, TAIL_CHUNK_BYTES);
                    long start = pos - chunkSize;
                    byte[] buf = new byte[chunkSize];
                    raf.seek(start);
                    raf.readFully(buf);
                    // UTF-8-Folgebytes am Blockanfang gehoeren zum Zeichen im vorherigen Block.
                    int skip = 0;
                    while (start > 0 && skip < 3 && (buf[skip] & 0xC0) == 0x80) skip++;
                    pos = start + skip;

                    String chunk = new String(buf, skip, chunkSize - skip, StandardCharsets.UTF_8);
                    // The block is prepended to the carry, which holds the start of a line that
                    // runs on into the later block read just before. This rejoins lines that cross
                    // a 64 KiB boundary. parts[0] may still be a partial line, so it becomes the
                    // next carry instead of being emitted.
                    String combined = chunk + carry;
                    // \n-Split, -1 behält leere Endzeilen
                    String[] parts = combined.split("\n", -1);

                    // Merker: parts[0] ist der Rest der ersten Zeile im Chunk -> geht in carry für den nächsten Block
                    carry.setLength(0);
                    carry.append(parts[0]);

                    for (int i = parts.length - 1; i >= 1; i--) {
                        String line = stripCr(parts[i]);
                        if (line.isEmpty()) continue;
                        reversed.add(capSingleLine(line));
                        // Reading runs backwards, so the head found after exactly maxEntries heads
                        // ends the read. With maxEntries 4000, the 4001st head from the end is
                        // dropped and reading stops. Lines below that head that were already
                        // collected stay in the result.
                        if (isEntryHead(line)) {
                            entries++;
                            if (entries > maxEntries) {
                                // Diese Kopfzeile NICHT mehr einbeziehen
                                reversed.remove(reversed.size() - 1);
                                done = true;
                                break;
                            }
                        }
                    }
                    boundaryOffset = pos;
                }
                // After reaching offset 0, the carry holds the first line of the file.
                if (!done && carry.length() > 0) {
                    String line = stripCr(carry.toString());
                    if (!line.isEmpty()) {
                        reversed.add(capSingleLine(line));
                        if (isEntryHead(line)) entries++;
                    }
                }

                Collections.reverse(reversed);
                // startByteOffset is the start of the last block read. endByteOffset is the file
                // size.
                return new FileSlice(reversed, boundaryOffset, fileSize);
            }
        } catch (IOException ex) {
            PureLog.LOGGER.warn("[PureLog] readTailEntries Fehler: {}", ex.toString());
            return null;
        }
    }

    /**
     * Full-Mode: laedt alles ab startByteOffset (Anker-Offset).
     */
    private static FileSlice readForwardFromOffset(Path file, long startByteOffset) {
        if (file == null || !Files.exists(file)) return null;
        try {
            long fileSize = Files.size(file);
            // An offset at or past the end returns null, and onRequest then sends an empty
            // START/DONE.
            if (startByteOffset < 0 || startByteOffset >= fileSize) return null;

            List<String> lines = new ArrayList<>();
            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                raf.seek(startByteOffset);
                String line;
                while ((line = raf.readLine()) != null) {
                    line = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    // Empty lines are skipped, as in the tail read.
                    if (line.isEmpty()) continue;
                    lines.add(capSingleLine(line));
                }
            }
            return new FileSlice(lines, startByteOffset, fileSize);
        } catch (IOException ex) {
            PureLog.LOGGER.warn("[PureLog] readForwardFromOffset Fehler: {}", ex.toString());
            return null;
        }
    }

    /** CR am Zeilenende entfernen (Windows-CRLF). */
    private static String stripCr(String s) {
        if (s == null || s.isEmpty()) return "";
        int n = s.length();
        // Only one trailing CR is removed.
        if (n > 0 && s.charAt(n - 1) == '\r') return s.substring(0, n - 1);
        return s;
    }

    /** Gibt den Startindex im Zeilen-Array zurück, ab dem wir maxEntries Eintraege zählen. */
    private static int findStartIndexByEntries(List<String> raw, int maxEntries) {
        if (raw == null || raw.isEmpty()) return 0;
        int entries = 0;
        for (int i = raw.size() - 1; i >= 0; i--) {
            if (isEntryHead(raw.get(i))) {
                entries++;
                if (entries > maxEntries) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /** True für diese Log-Kopfzeilen:
     * 1) [ddMMMyyyy HH:mm:ss] / [ddMMMyyyy HH:mm:ss.SSS] ...
     * 2) [yyyy-MM-dd HH:mm:ss] / [yyyy-MM-dd HH:mm:ss.SSS] ...
     **/
    private static boolean isEntryHead(String line) {
        if (line == null || line.isEmpty() || line.charAt(0) != '[') return false;
        int close = line.indexOf(']');
        // close <= 1 covers a missing ']' (-1) and "[]".
        if (close <= 1) return false;
        String inner = line.substring(1, close);

        // The seconds may carry any number of fraction digits.
        if (inner.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?")) return true;
        if (inner.matches("\\d{2}[A-Za-z]{3}\\d{4} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?")) return true;

        return false;
    }

    /** Harter Cap pro Log-Zeile; laengere Zeilen werden gekuerzt und markiert. */
    private static String capSingleLine(String line) {
        if (line == null) return "";
        if (line.length() <= MAX_ENTRY_CHARS_SINGLE) return line;
        // The result is longer than the cap by the marker suffix.
        return line.substring(0, MAX_ENTRY_CHARS_SINGLE) + " ... [gekuerzt, " + line.length() + " Zeichen]";
    }

    /**
     * Sendet das naechste Paket aus pendingLines und wartet auf das ACK des Clients.
     * Ist nichts mehr offen, wird DONE gesendet.
     */
    private static void sendNextPacket(PSPlayer player, StreamerState st) {
        // Once the queue is empty, the next PROCESSING ack arrives here, DONE is sent, and the
        // first sync counts as done.
        if (st == null || st.pendingLines == null || st.pendingLines.isEmpty()) {
            sendDoneOnce(player, st);
            st.firstSyncDone = true;
            st.awaitingAck = false;
            return;
        }

        int budget = MAX_PACKET_PAYLOAD_BYTES;
        int taken = 0;
        int estimatedBytes = 0;
        while (taken < st.pendingLines.size() && taken < PACKET_SIZE) {
            String line = st.pendingLines.get(taken);
            int lineLen = (line == null) ? 0 : line.length();
            // The estimate counts UTF-16 chars, not encoded bytes, and adds 8 per line as
            // overhead. With 300-char lines, 649 lines make 199,892, and the 650th would make
            // 200,200 > 200,000, so 649 are taken. With 150-char lines, all 1000 fit (158,000).
            int projected = estimatedBytes + lineLen + 8;
            // The first line is always taken, even when it alone exceeds the budget, so a packet
            // is never empty. Lines from the file reads are already capped near 100,000 chars.
            if (taken > 0 && projected > budget) break;
            estimatedBytes = projected;
            taken++;
        }
        if (taken == 0) taken = 1;

        List<String> rawLines = new ArrayList<>(st.pendingLines.subList(0, taken));
        List<Long>   baseTs   = new ArrayList<>(st.pendingTimestamps.subList(0, taken));

        ChunkedLine chunks = splitLines(rawLines);
        List<Long> ts = new ArrayList<>(chunks.chunks.size());
        {
            // This maps every chunk back to the timestamp of its source line by walking the totals
            // list. Example: lines of 10, 70000 and 5 chars give totals [1,3,3,3,1], so the chunks
            // take timestamps from lines 0,1,1,1,2. This only stays aligned while splitLines drops
            // no line of the batch.
            int lineIdx = 0;
            int chunkInLine = 1;
            int currentTotal = chunks.totals.isEmpty() ? 1 : chunks.totals.get(0);
            for (int i = 0; i < chunks.chunks.size(); i++) {
                if (chunkInLine > currentTotal) {
                    lineIdx++;
                    chunkInLine = 1;
                    currentTotal = (lineIdx < chunks.totals.size()) ? chunks.totals.get(lineIdx) : 1;
                }
                long t = (lineIdx < baseTs.size()) ? baseTs.get(lineIdx) : -1L;
                ts.add(t);
                chunkInLine++;
            }
        }

        // Both parallel lists lose the same number of leading entries, so they stay aligned.
        st.pendingLines = new ArrayList<>(st.pendingLines.subList(taken, st.pendingLines.size()));
        st.pendingTimestamps = new ArrayList<>(st.pendingTimestamps.subList(taken, st.pendingTimestamps.size()));
        // last marks the packet that empties the queue.
        boolean last = st.pendingLines.isEmpty();

        int totalChars = 0;
        int controlCount = 0;
        for (String c : chunks.chunks) {
            if (c == null) continue;
            totalChars += c.length();
            if (LogSyncDebugFile.findControlChars(c) != null) controlCount++;
        }
        LogSyncDebugFile.write("ServerLogStreamer.sendNextPacket",
                "packet#=" + st.pendingPacketNumber
                        + " last=" + last
                        + " rawLines=" + rawLines.size()
                        + " chunks=" + chunks.chunks.size()
                        + " totalChars=" + totalChars
                        + " estimatedBytes=" + estimatedBytes
                        + " budget=" + budget
                        + " chunksMitSteuerzeichen=" + controlCount);

        for (int i = 0; i < Math.min(3, chunks.chunks.size()); i++) {
            String c = chunks.chunks.get(i);
            LogSyncDebugFile.write("ServerLogStreamer.sendNextPacket.head",
                    "CHUNK[" + i + "] len=" + (c == null ? -1 : c.length()) + " " + LogSyncDebugFile.findControlChars(c));
            LogSyncDebugFile.writeHexDumpString("ServerLogStreamer.sendNextPacket.head", c, 100);
        }

        // The number is post-incremented, so the first initial packet is 1.
        PureSync.network().sendToPlayer(new ServerLogUpdatePacket(st.sourceFile, st.pendingPacketNumber++, st.totalPackets, last, ts, chunks.chunks, chunks.indices, chunks.totals, chunks.groups, st.fileOffset), player);

        st.awaitingAck = true;
        st.lastActivityMs = System.currentTimeMillis();
    }

    /**
     * Called on incoming ACK (state/timestamp/offset).
     * PROCESSING -> send next packet; DONE -> finish initial sync; ERROR -> reset state.
     */
    public static synchronized void onAck(PSPlayer player, ClientLogAckPacket ack) {
        if (player == null || ack == null) return;

        StreamerState st = stateFor(player.uuid(), ack.sourceFile());
        if (st == null) return;

        // Any ack refreshes activity and moves the cursor, whatever its state.
        st.lastActivityMs = System.currentTimeMillis();
        st.lastAckedTimestamp = ack.lastTimestamp();
        st.lastAckedOffset    = ack.lastOffset();

        switch (ack.state()) {
            case PROCESSING -> {
                st.awaitingAck = false;
                sendNextPacket(player, st);
            }
            case DONE -> {
                st.awaitingAck = false;
                st.firstSyncDone = true;
                sendDoneOnce(player, st);
            }
            case ERROR -> {
                PureLog.LOGGER.warn("[PureLog] Client {} meldet Fehler beim LogSync {}", player.name(), st.sourceFile);
                // Hard Reset
                states.remove(player.uuid());
            }
            default -> {
            }
        }
    }

    /** DONE nur einmal senden; Doubletten vermeiden und sinnvolle Logs erzeugen */
    private static void sendDoneOnce(PSPlayer player, StreamerState st) {

        if (player == null || st == null) return;
        // DONE is sent at most once per state. A new onRequest creates a fresh state, so DONE can
        // be sent again.
        if (st.doneSent) {
            LogSyncDebugFile.write("ServerLogStreamer.sendDoneOnce",
                    "unterdrueckt (bereits gesendet) source=" + st.sourceFile);
            return;
        }
        st.doneSent = true;
        PureSync.network().sendToPlayer(new ServerLogSyncDonePacket(st.sourceFile), player);
        LogSyncDebugFile.write("ServerLogStreamer.sendDoneOnce",
                "gesendet source=" + st.sourceFile);
    }

    // Client meldet Bereitschaft fuer eine Quelle: initialen Sync als abgeschlossen markieren.
    public static synchronized void onClientReady(PSPlayer player, String area) {
        if (player == null) return;
        StreamerState st = stateFor(player.uuid(), area);
        if (st == null) return;
        // Sicherstellen, dass wir im "sync done"-Zustand sind
        if (st.sourceFile != null && st.sourceFile.equals(normalizeSource(area))) {
            st.awaitingAck = false;
            st.firstSyncDone = true;
        }
    }

    // ========================== Tick / Delta / Watchdog ==========================

    private static PSPlayer findOnlinePlayerById(java.util.UUID id) {
        if (id == null) return null;
        for (PSPlayer p : PureSync.allOnlinePlayers()) {
            if (p != null && id.equals(p.uuid())) return p;
        }
        return null;
    }

    public static synchronized void tick() {
        // On a non-dedicated server with nobody online, the tick does nothing.
        if (!PureSync.isDedicatedServer() && PureSync.allOnlinePlayers().isEmpty()) return;

        long now = System.currentTimeMillis();

        // ACK-Timeout + Sync-Stall-Watchdog
        List<java.util.UUID> toRemove = new ArrayList<>();
        for (java.util.Map.Entry<java.util.UUID, java.util.Map<String, StreamerState>> playerEntry : states.entrySet()) {
            java.util.UUID playerId = playerEntry.getKey();
            for (StreamerState st : playerEntry.getValue().values()) {
                // Paket wurde gesendet, aber kein ACK in X Sekunden -> nur warnen.
                if (st.awaitingAck && (now - st.lastActivityMs) > ACK_TIMEOUT_MS) {
                    PureLog.LOGGER.warn("[PureLog] LogSync-ACK-Timeout fuer {} source={}", playerId, st.sourceFile);
                }
                // Sync haengt sehr lange
                if (st.syncStartMs > 0 && (now - st.syncStartMs) > STALL_WARN_MS && !st.firstSyncDone) {
                    PureLog.LOGGER.warn("[PureLog] LogSync haengt seit >5min fuer {} source={}", playerId, st.sourceFile);
                    // Nicht hart killen, sondern warnen - Client kann noch antworten.
                    st.syncStartMs = now;
                }
            }
        }

        // Delta pushen
        for (java.util.Map.Entry<java.util.UUID, java.util.Map<String, StreamerState>> playerEntry : states.entrySet()) {
            java.util.UUID playerId = playerEntry.getKey();
            PSPlayer player = findOnlinePlayerById(playerId);
            // Removal is collected and done after the loop, because removing from states while
            // iterating its entrySet would throw ConcurrentModificationException.
            if (player == null) {
                toRemove.add(playerId);
                LogSyncDebugFile.write("ServerLogStreamer.tick", "Spieler weg, entferne State: " + playerId);
                continue;
            }
            for (StreamerState st : playerEntry.getValue().values()) {
                // Delta runs only after the initial DONE and while no packet is awaiting its ACK.
                // This keeps at most one packet in flight per source.
                if (!st.firstSyncDone || st.awaitingAck) continue;  // erst nach initialem DONE, und nur wenn nichts in der Leitung

                if (st.deltaLines != null && !st.deltaLines.isEmpty()) {
                    flushDeltaBatch(player, st);
                } else {
                    pushDelta(player, st);
                }
            }
        }

        for (java.util.UUID id : toRemove) {
            removeAllStates(id);
        }
    }

    private static void flushDeltaBatch(PSPlayer player, StreamerState st) {
        if (st.deltaLines == null || st.deltaLines.isEmpty()) return;

        // Budget anwenden, genau wie in sendNextPacket / pushDelta
        int taken = 0;
        int estimatedBytes = 0;
        while (taken < st.deltaLines.size() && taken < PACKET_SIZE) {
            String line = st.deltaLines.get(taken);
            int lineLen = (line == null) ? 0 : line.length();
            int projected = estimatedBytes + lineLen + 8;
            if (taken > 0 && projected > MAX_PACKET_PAYLOAD_BYTES) break;
            estimatedBytes = projected;
            taken++;
        }
        if (taken == 0) taken = 1;

        List<String> batch = new ArrayList<>(st.deltaLines.subList(0, taken));
        List<Long>   baseTs  = new ArrayList<>(st.deltaTimestamps.subList(0, taken));
        ChunkedLine chunks = splitLines(batch);
        // When every line was dropped as over-long, the taken lines are removed from the buffer
        // instead of sending an empty packet.
        if (chunks.chunks.isEmpty()) {
            st.deltaLines = new ArrayList<>(st.deltaLines.subList(taken, st.deltaLines.size()));
            st.deltaTimestamps = new ArrayList<>(st.deltaTimestamps.subList(taken, st.deltaTimestamps.size()));
            return;
        }

        List<Long> ts = new ArrayList<>(chunks.chunks.size());
        {
            int lineIdx = 0;
            int chunkInLine = 1;
            int currentTotal = chunks.totals.isEmpty() ? 1 : chunks.totals.get(0);
            for (int i = 0; i < chunks.chunks.size(); i++) {
                if (chunkInLine > currentTotal) {
                    lineIdx++;
                    chunkInLine = 1;
                    currentTotal = (lineIdx < chunks.totals.size()) ? chunks.totals.get(lineIdx) : 1;
                }
                long t = (lineIdx < baseTs.size()) ? baseTs.get(lineIdx) : -1L;
                ts.add(t);
                chunkInLine++;
            }
        }

        // Genutztes aus deltaLines entfernen, Rest bleibt gepuffert fuer den naechsten Flush-Zyklus.
        st.deltaLines = new ArrayList<>(st.deltaLines.subList(taken, st.deltaLines.size()));
        st.deltaTimestamps = new ArrayList<>(st.deltaTimestamps.subList(taken, st.deltaTimestamps.size()));
        boolean last = st.deltaLines.isEmpty();

        LogSyncDebugFile.write("ServerLogStreamer.flushDeltaBatch",
                "batch: lines=" + batch.size() + " leftover=" + st.deltaLines.size()
                        + " chunks=" + chunks.chunks.size()
                        + " estimatedBytes=" + estimatedBytes
                        + " last=" + last);
        // Delta packets carry total -1 and last=false, and share the numbering counter with the
        // initial packets.
        PureSync.network().sendToPlayer(
                new ServerLogUpdatePacket(st.sourceFile, st.pendingPacketNumber++, -1, false,
                        ts, chunks.chunks, chunks.indices, chunks.totals, chunks.groups, st.fileOffset), player);
        st.awaitingAck = true;
        st.lastActivityMs = System.currentTimeMillis();
    }

    private static void pushDelta(PSPlayer player, StreamerState st) {
        // A buffered leftover batch is flushed by flushDeltaBatch before any new bytes are read.
        if (st.deltaLines != null && !st.deltaLines.isEmpty()) return;
        // Initial-Sync noch nicht fertig -> kein Delta (wuerde doppeln)
        if (st.pendingLines != null && !st.pendingLines.isEmpty()) return;

        Path file = logFile(st.sourceFile);
        if (file == null || !Files.exists(file)) return;
        // st.fileOffset enthaelt Byte-Offset nach dem zuletzt verarbeiteten Append
        if (st.fileOffset < 0) return;
        // A new day's dated file replaces the old one: its offset starts at 0.
        if (!file.equals(st.offsetFile)) { st.offsetFile = file; st.fileOffset = 0; }

        try {
            long size = Files.size(file);
            LogSyncDebugFile.write("ServerLogStreamer.pushDelta",
                    "source=" + st.sourceFile + " size=" + size + " fileOffset=" + st.fileOffset
                            + " (Zahlenraum: " + (st.fileOffset > size ? "ZEILENZAHL?" : "byte?" ) + ")");
            // With no bytes past the stored offset, nothing is read.
            if (size <= st.fileOffset) {
                return;
            }

            // Append-only: ab gespeichertem Byte-Offset einzeilig lesen.
            List<String> raws = new ArrayList<>();
            long newOffset = st.fileOffset;
            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                raf.seek(st.fileOffset);
                String line;
                boolean firstLineChecked = false;
                // The read is bounded by the size measured above, so lines appended during this
                // read wait for the next tick. newOffset moves past every complete line read,
                // including skipped ones, so none of them is read again.
                while (newOffset < size && (line = raf.readLine()) != null) {
                    long lineEnd = raf.getFilePointer();
                    raf.seek(lineEnd - 1);
                    int lastByte = raf.read();
                    // Eine Zeile ohne Zeilenende ist noch nicht fertig geschrieben.
                    if (lastByte != '\n' && lastByte != '\r') break;
                    newOffset = lineEnd;
                    line = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    if (line.isEmpty()) continue;
                    // Only the first non-empty line after the stored offset is checked. If that
                    // line fails, it is skipped but the offset still moves past it. Every later
                    // line is taken without a check.
                    if (!firstLineChecked) {
                        firstLineChecked = true;
                        if (!looksLikeRealLogLine(line)) {
                            continue;
                        }
                    }
                    raws.add(line);
                }
            }
            // The offset moves forward before sending, so lines read here are never read again.
            st.fileOffset = newOffset;

            LogSyncDebugFile.write("ServerLogStreamer.pushDelta",
                    "gelesen: lines=" + raws.size() + " newFileOffset=" + st.fileOffset
                            + " geleseneBytes=" + (st.fileOffset - (st.fileOffset - raws.size())) + " (naeherung)");

            for (int i = 0; i < Math.min(3, raws.size()); i++) {
                String line = raws.get(i);
                LogSyncDebugFile.write("ServerLogStreamer.pushDelta.line",
                        "LINE[" + i + "] len=" + (line == null ? -1 : line.length()) + " " + LogSyncDebugFile.findControlChars(line));
                LogSyncDebugFile.writeHexDumpString("ServerLogStreamer.pushDelta.line", line, 100);
            }

            if (raws.isEmpty()) return;

            int taken = 0;
            int estimatedBytes = 0;
            while (taken < raws.size() && taken < PACKET_SIZE) {
                String line = raws.get(taken);
                int lineLen = (line == null) ? 0 : line.length();
                int projected = estimatedBytes + lineLen + 8;
                if (taken > 0 && projected > MAX_PACKET_PAYLOAD_BYTES) break;
                estimatedBytes = projected;
                taken++;
            }
            if (taken == 0) taken = 1;

            List<String> batch = new ArrayList<>(raws.subList(0, taken));
            List<String> leftover = new ArrayList<>(raws.subList(taken, raws.size()));

            ChunkedLine chunks = splitLines(batch);
            if (chunks.chunks.isEmpty()) {
                // Restliche Zeilen fuer flushDeltaBatch puffern.
                st.deltaLines = leftover;
                st.deltaTimestamps = new ArrayList<>(Collections.nCopies(leftover.size(), -1L));
                return;
            }
            // Delta lines carry no timestamp.
            List<Long> ts = new ArrayList<>(chunks.chunks.size()); for (int i = 0; i < chunks.chunks.size(); i++) ts.add(-1L);
            LogSyncDebugFile.write("ServerLogStreamer.pushDelta",
                    "batch: lines=" + batch.size() + " leftover=" + leftover.size()
                            + " chunks=" + chunks.chunks.size() + " estimatedBytes=" + estimatedBytes);
            PureSync.network().sendToPlayer(new ServerLogUpdatePacket(st.sourceFile, st.pendingPacketNumber++, -1, false, ts, chunks.chunks, chunks.indices, chunks.totals, chunks.groups, st.fileOffset), player);

            // Lines over the packet limit are buffered for flushDeltaBatch. awaitingAck is set
            // here only when there is leftover, so tick waits for an ACK before flushing. A batch
            // without leftover sets no wait.
            if (!leftover.isEmpty()) {
                if (st.deltaLines == null) st.deltaLines = new ArrayList<>();
                if (st.deltaTimestamps == null) st.deltaTimestamps = new ArrayList<>();
                st.deltaLines.addAll(leftover);
                for (int i = 0; i < leftover.size(); i++) st.deltaTimestamps.add(-1L);
                st.deltaPacketNumber++;
                st.awaitingAck = true;
            }
        } catch (IOException ex) {
            PureLog.LOGGER.warn("[PureLog] pushDelta Fehler: {}", ex.toString());
        }
    }

    // ========================== Split/Encode-Hilfsfkt. ==========================

    /** Entfernt beim Disconnect alle States des Spielers. */
    public static synchronized void onDisconnect(java.util.UUID playerId) {
        if (playerId == null) return;
        java.util.Map<String, StreamerState> removed = states.remove(playerId);
        LogSyncDebugFile.write("ServerLogStreamer.onDisconnect",
                "player=" + playerId + " states=" + (removed == null ? 0 : removed.size()));
    }

    /**
     * Manueller Reload: verwirft alle States des Spielers und startet fuer
     * purelog.log und purelog-debug.log je einen neuen Request (reduction=true).
     */
    public static synchronized void onReloadRequest(PSPlayer player) {
        if (player == null) return;
        // State verwerfen, damit *unabhängig* von lastActivityMs/firstSyncDone neu angestoßen wird.
        removeAllStates(player.uuid());
        // Server-seitig simuliert ein "fake"-Request und triggert die normale onRequest-Pipeline.
        boolean reductionEnabled = true; // immer normale Optimierung, nicht full
        for (String source : new String[]{"purelog.log", "purelog-debug.log"}) {
            // Anchors -1 and reduction true send both requests down the tail path with
            // MAX_ENTRIES_REDUCED.
            ServerLogRequestPacket req = new ServerLogRequestPacket(source, -1L, -1L, true);
            onRequest(player, req);
        }
    }

    /**
     * Bereinigt Zeilen und teilt Zeilen ueber 32000 Zeichen in Chunks mit gemeinsamer Gruppen-Id.
     * Zeilen ueber 500000 Zeichen werden verworfen.
     */
    public static ChunkedLine splitLines(List<String> lines) {
        ChunkedLine out = new ChunkedLine();
        if (lines == null || lines.isEmpty()) return out;

        for (String line : lines) {
            String clean = sanitize(line);
            // Lines from the initial reads are capped near 100,000 chars, so only uncapped delta
            // lines can reach this limit.
            if (clean.length() > MAX_RAW_LINE_LENGTH) {
                PureLog.LOGGER.warn("[PureLog] Zeile verworfen: {} Zeichen (Limit: {}). Vermutlich eine kaputte Mod-Ausgabe.",
                        clean.length(), MAX_RAW_LINE_LENGTH);
                continue;
            }
            if (clean.length() <= MAX_LINE_LENGTH) {
                out.chunks.add(clean);
                out.indices.add(1);
                out.totals.add(1);
                out.groups.add(0L);
            } else {
                // All chunks of one line share a fresh group id from the counter, and unsplit
                // lines use 0.
                long group = (nextChunkGroupId++);
                // A 70,000-char line gives 3 chunks of 32,000, 32,000 and 6,000.
                int total = (clean.length() + MAX_LINE_LENGTH - 1) / MAX_LINE_LENGTH;
                int idx = 1;
                for (int start = 0; start < clean.length(); start += MAX_LINE_LENGTH) {
                    int end = Math.min(start + MAX_LINE_LENGTH, clean.length());
                    out.chunks.add(clean.substring(start, end));
                    out.indices.add(idx);
                    out.totals.add(total);
                    out.groups.add(group);
                    idx++;
                }
            }
        }
        return out;
    }

    /**
     * Prueft die erste gelesene Zeile eines Delta-Reads: erlaubt sind Log-Kopfzeilen
     * ('[' am Anfang) und typische Stacktrace-Fortsetzungen; alles andere wird verworfen.
     */
    private static boolean looksLikeRealLogLine(String line) {
        if (line == null || line.isEmpty()) return false;
        char c0 = line.charAt(0);
        if (c0 == '[') {
            return true; // echter Log-Head — immer erlaubt
        }
        // Tab- oder Leerzeichen-Indent am Anfang = Stacktrace-Zeile
        if (c0 == '\t') return true;
        if (c0 == ' ') return true;
        // Bekannte Continuation-Muster ohne Indent
        if (line.startsWith("Caused by:")) return true;
        if (line.startsWith("Suppressed:")) return true;
        if (line.startsWith("... ")) return true;
        // Java-Exception-Class (FQCN mit Endung Exception/Error/Throwable)
        if (line.matches("^[a-zA-Z_$][\\w.$]*(Exception|Error|Throwable).*")) return true;
        // Alles andere (zB Ausgaben ohne Head) verwerfen.
        return false;
    }

    /**
     * Ersetzt Kontrollzeichen (ausser Tab) und DEL durch '.'.
     * Minecraft-Chatfarben (§) bleiben unangetastet.
     */
    private static String sanitize(String raw) {
        if (raw == null) return "";

        int n = raw.length();
        StringBuilder sb = new StringBuilder(n);
        boolean changed = false;
        for (int i = 0; i < n; i++) {
            char c = raw.charAt(i);
            // Tab and everything from 0x20 up, except 0x7F, is kept, so § and other non-ASCII
            // chars pass. CR, LF and other C0 controls become '.'.
            if (c == '\t' || (c >= 0x20 && c != 0x7F)) {
                sb.append(c);
            } else {
                sb.append('.');
                changed = true;  // ersetzte ein nicht erlaubtes Zeichen
            }
        }
        // The same instance is returned when nothing was replaced.
        return changed ? sb.toString() : raw;
    }

    /** Sendet dem Spieler die aktuelle Rolle (für Zugriffskontrolle). */
    private static void sendRoleTo(PSPlayer player) {
        if (player == null) return;
        String role = ServerWhitelist.determineRole(player);
        PureSync.network().sendToPlayer(new AccessCheckResponsePacket(role), player);
    }
}
