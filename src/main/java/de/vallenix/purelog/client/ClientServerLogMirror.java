package de.vallenix.purelog.client;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFileReader;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.SimulatedServerPusher;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-seitiger In-Memory-Spiegel der Server-Log-Dateien.
 *
 * Pro Quell-Datei gibt es einen eigenen {@link SourceData}-Slot. Die
 * Zeilenzahl ist je nach Reduktions-Einstellung auf
 * {@link #MAX_LINES_REDUCED} bzw. {@link #MAX_LINES_FULL} begrenzt.
 *
 * Anker: Der letzte empfangene Server-Eintrag (Zeitstempel, logische
 * Index-Position und Byte-Offset) wird pro Datei gespeichert.
 *
 * Alle oeffentlichen Methoden sind synchronized.
 */
public final class ClientServerLogMirror {

    /** Maximale Anzahl Zeilen pro Quell-Datei bei reduziert. */
    public static final int MAX_LINES_REDUCED = 4000;
    /** Maximale Anzahl Zeilen pro Quell-Datei bei voll. */
    public static final int MAX_LINES_FULL = 500_000;

    /**
     * Slots are created on demand by source() and only removed by reset() or shutdown().
     */
    private static final class SourceData {
        final Deque<LogEntry> ram = new ArrayDeque<>();
        long lastTimestamp = -1L; // -1 = noch kein Sync empfangen
        long lastOffset = -1L;
        /** Byte-Position direkt nach dem letzten synchronisierten Eintrag (-1 = unbekannt). */
        long lastByteOffset = -1L;
        int totalReceived = 0;
        long revision = 0;
        /** True bis zum ersten frischen Eintrag nach einem Voll-Sync; dann wird
         *  der alte Spiegel geloescht. */
        boolean pendingFullSync = false;
    }

    /**
     * A plain HashMap, so all access goes through the synchronized class methods.
     */
    private static final Map<String, SourceData> sources = new HashMap<>();

    /** Harte Zeichen-Obergrenze fuer eine zusammengefuehrte Nachricht. */
    private static final int MAX_MESSAGE_CHARS = 10_000;

    /** Erkennt Stacktrace-Folgezeilen: Tab- oder Doppel-Leerzeichen-Prefix
     *  bzw. at/Caused by/Suppressed/...-Praefix nach Whitespace. */
    private static boolean isContinuationMessage(String msg) {
        // Examples: "\tat x" and "  x" match on their prefix; " Caused by: x" matches after the
        // skipped whitespace. "at x" also matches, because no leading whitespace is required.
        if (msg == null || msg.isEmpty()) return false;
        char first = msg.charAt(0);
        if (first == '\t') return true;
        if (first == ' ' && msg.length() > 1 && msg.charAt(1) == ' ') return true;
        int i = 0;
        int n = msg.length();
        while (i < n && (msg.charAt(i) == ' ' || msg.charAt(i) == '\t')) i++;
        if (i >= n) return false;
        String rest = msg.substring(i);
        if (rest.startsWith("at ")) return true;
        if (rest.startsWith("Caused by:")) return true;
        if (rest.startsWith("Suppressed:")) return true;
        if (rest.startsWith("... ")) return true; // typisch bei "... N more"
        // Mehr-Zeilen mit Stacktrace-Tabs
        if (msg.indexOf('\n') >= 0 && msg.indexOf("\tat ") >= 0) return true;
        return false;
    }

    /** Fuehrt prev + cont zu einem einzigen LogEntry zusammen. Achtet auf die
     *  Zeichen-Obergrenze und hinterlaesst bei Kuerzung einen Marker. */
    private static LogEntry mergeWithPrev(LogEntry prev, LogEntry cont) {
        // Example with a 1-char separator: prev 9,990 chars and cont 50 gives a total of 10,041.
        // The budget is 9,999, so prev keeps 9,990 and cont keeps 9. The marker is appended after
        // that, so the result can exceed MAX_MESSAGE_CHARS by the marker's length.
        String prevMsg = prev.message() == null ? "" : prev.message();
        String contMsg = cont.message() == null ? "" : cont.message();
        String sep = System.lineSeparator();
        int totalLen = prevMsg.length() + sep.length() + contMsg.length();
        String merged;
        if (totalLen <= MAX_MESSAGE_CHARS) {
            merged = prevMsg + sep + contMsg;
        } else {
            int budget = MAX_MESSAGE_CHARS - sep.length();
            int prevKeep = Math.min(prevMsg.length(), budget);
            int contKeep = Math.max(0, budget - prevKeep);
            StringBuilder sb = new StringBuilder(MAX_MESSAGE_CHARS + 64);
            sb.append(prevMsg, 0, prevKeep);
            sb.append(sep);
            sb.append(contMsg, 0, Math.min(contMsg.length(), contKeep));
            sb.append(" ... [gekuerzt, ").append(totalLen).append(" Zeichen]");
            merged = sb.toString();
        }
        // Alle Metadaten vom ersten Eintrag uebernehmen, nur die Nachricht ersetzen.
        return new LogEntry(prev.time(), prev.level(), prev.logger(), merged,
                prev.thread(), prev.throwableClass(), prev.rawLine(),
                prev.source(), prev.mod(), prev.blockSource(),
                prev.origin(), prev.severity(), prev.customBlocks());
    }

    public static synchronized void markFullSyncPending(String sourceName) {
        // This creates the slot if it is missing, so a full sync can be pending for a source that
        // has no lines yet.
        SourceData sd = source(sourceName);
        sd.pendingFullSync = true;
    }

    private ClientServerLogMirror() {}

    /** Liest das aktuelle Reduktions-Flag aus PureLog (Standard: reduziert). */
    private static boolean reductionEnabled() {
        // With no mod instance or no client settings, the cap falls back to the reduced 4,000
        // lines.
        PureLog mod = PureLog.getInstance();
        if (mod == null) return true;
        LogSettings s = mod.getClientLogSettings();
        return s == null || s.isServerLogsReduced();
    }

    /** Limit fuer alle Quell-Dateien (gleich gross). */
    private static int maxLines() {
        return reductionEnabled() ? MAX_LINES_REDUCED : MAX_LINES_FULL;
    }

    public static int maxLinesFor(String sourceName) {
        // sourceName is ignored; every source shares the same cap.
        return maxLines();
    }

    /** True wenn der Spiegel fuer die angegebene Quelle das Limit erreicht hat. */
    public static synchronized boolean isAtLimit(String sourceName) {
        SourceData sd = sources.get(keyFor(sourceName));
        if (sd == null) return false;
        return sd.ram.size() >= maxLines();
    }

    /** Aeltester Eintrag im Spiegel (oder null wenn leer). */
    public static synchronized Instant oldestTimestamp(String sourceName) {
        SourceData sd = sources.get(keyFor(sourceName));
        if (sd == null || sd.ram.isEmpty()) return null;
        LogEntry first = sd.ram.peekFirst();
        return first == null ? null : first.time();
    }

    /** Null and "" stand for latest.log. */
    private static String keyFor(String sourceName) {
        return (sourceName == null || sourceName.isEmpty()) ? "latest.log" : sourceName;
    }

    private static synchronized SourceData source(String sourceName) {
        String key = keyFor(sourceName);
        SourceData sd = sources.get(key);
        if (sd == null) {
            sd = new SourceData();
            sources.put(key, sd);
        }
        return sd;
    }

    /** Nimmt eine rohe Log-Zeile vom Server entgegen (ohne Byte-Offset). */
    public static synchronized void acceptRawLineFromPacket(String sourceName, String rawLine, Instant time) {
        acceptRawLineFromPacket(sourceName, rawLine, time, -1L);
    }

    /** Nimmt eine rohe Log-Zeile samt Byte-Offset vom Server entgegen. */
    public static synchronized void acceptRawLineFromPacket(String sourceName, String rawLine, Instant time,
                                                            long byteOffsetAfterEntry) {
        // Echte Server-Daten ersetzen den lokalen Simulator/Pusher (falls aktiv).
        if (SimulatedServerPusher.isLoaded()) {
            // The first real server line unloads the simulator, so simulated and real lines are
            // not mixed after that.
            SimulatedServerPusher.unload();
        }
        acceptRawLine(sourceName, rawLine, time, byteOffsetAfterEntry);
    }

    /** Nimmt eine rohe Log-Zeile entgegen (ohne Byte-Offset). */
    public static synchronized void acceptRawLine(String sourceName, String rawLine, Instant time) {
        acceptRawLine(sourceName, rawLine, time, -1L);
    }

    /** Nimmt eine rohe Log-Zeile samt Byte-Offset entgegen und parst sie in einen LogEntry. */
    public static synchronized void acceptRawLine(String sourceName, String rawLine, Instant time,
                                                  long byteOffsetAfterEntry) {
        // Null or empty lines return before the pending full-sync check. The deferred clear
        // therefore waits for the first non-empty line.
        if (rawLine == null || rawLine.isEmpty()) return;
        SourceData sd = source(sourceName);
        // Erster Eintrag nach einem Voll-Sync -> jetzt erst leeren.
        if (sd.pendingFullSync) {
            sd.pendingFullSync = false;
            sd.ram.clear();
            sd.totalReceived = 0;
            sd.lastTimestamp = -1;
            sd.lastOffset = -1;
            sd.lastByteOffset = -1;
            sd.revision++;
        }
        // A missing time falls back to the arrival time on the client.
        long ts = time == null ? System.currentTimeMillis() : time.toEpochMilli();
        LogEntry entry = LogFileReader.parseRawLine(rawLine, sourceName);
        // Stacktrace-Folgezeilen an vorige Nachricht haengen.
        LogEntry entryFinal;
        boolean cont = isContinuationMessage(entry.message());
        // A continuation line arriving at an empty mirror is stored as its own entry. A merged
        // entry replaces prev after polling, so it is never counted twice in ram.
        if (cont && !sd.ram.isEmpty()) {
            // Letzten Eintrag abholen und mit der Folgezeile zusammenbauen.
            LogEntry prev = sd.ram.pollLast();
            if (prev != null) {
                entryFinal = mergeWithPrev(prev, entry);
            } else {
                entryFinal = entry;
            }
        } else {
            entryFinal = entry;
        }
        int cap = maxLines();
        // This is a loop rather than a single poll because the cap may have shrunk since the last
        // line. Example: 5,000 lines with a cap of 4,000 drops 1,001, then adds one to reach
        // 4,000.
        while (sd.ram.size() >= cap) {
            sd.ram.pollFirst();
        }
        sd.ram.addLast(entryFinal);
        sd.lastTimestamp = ts;
        // This is the 0-based index of this line among all lines received since the last clear.
        // Merged continuation lines are counted too.
        sd.lastOffset = sd.totalReceived;
        // Byte-Position nur uebernehmen, wenn sie mitgeschickt wurde.
        if (byteOffsetAfterEntry >= 0) sd.lastByteOffset = byteOffsetAfterEntry;
        sd.totalReceived++;
        sd.revision++;
    }

    /** Byte-Position direkt nach dem letzten synchronisierten Eintrag (Resume-Anker). */
    public static synchronized long lastByteOffset(String sourceName) {
        SourceData sd = sources.get(keyFor(sourceName));
        return sd == null ? -1L : sd.lastByteOffset;
    }

    /** Liefert eine Kopie aller Eintraege der angegebenen Quelle. */
    public static synchronized List<LogEntry> snapshot(String sourceName) {
        SourceData sd = sources.get(keyFor(sourceName));
        if (sd == null) return new ArrayList<>();
        // A copy is returned, so callers can iterate without holding the class lock.
        return new ArrayList<>(sd.ram);
    }

    /** Anzahl geladener Zeilen pro Quelle. */
    public static synchronized int size(String sourceName) {
        SourceData sd = sources.get(keyFor(sourceName));
        return sd == null ? 0 : sd.ram.size();
    }

    /** Revision-Zaehler (inkrementiert bei jeder Aenderung) fuer UI-Cache-Invalidation. */
    public static synchronized long revision(String sourceName) {
        SourceData sd = sources.get(keyFor(sourceName));
        // An unknown source returns -1. A slot that has never changed returns 0.
        return sd == null ? -1L : sd.revision;
    }

    public static synchronized int totalReceived(String sourceName) {
        SourceData sd = sources.get(keyFor(sourceName));
        return sd == null ? 0 : sd.totalReceived;
    }

    /** Letzter bekannter Server-Zeitstempel. */
    public static synchronized long lastTimestamp(String sourceName) {
        SourceData sd = sources.get(keyFor(sourceName));
        return sd == null ? -1L : sd.lastTimestamp;
    }

    public static synchronized long lastOffset(String sourceName) {
        SourceData sd = sources.get(keyFor(sourceName));
        return sd == null ? -1L : sd.lastOffset;
    }

    /**
     * Kuerzt den Spiegel auf das aktuelle Limit (nach Limit-Toggle).
     * Bei Verkleinerung werden die aeltesten Zeilen verworfen.
     */
    public static synchronized void trimToCurrentLimit() {
        // Only sources that actually lose lines get a revision bump.
        int cap = maxLines();
        for (SourceData sd : sources.values()) {
            if (sd.ram.size() <= cap) continue;
            while (sd.ram.size() > cap) sd.ram.pollFirst();
            sd.revision++;
        }
    }

    public static synchronized void resetAnchor(String sourceName) {
        // Only the anchor is dropped. The lines and totalReceived stay untouched.
        String key = keyFor(sourceName);
        SourceData sd = sources.get(key);
        if (sd == null) return;
        sd.lastTimestamp = -1L;
        sd.lastOffset = -1L;
        sd.lastByteOffset = -1L;
        sd.revision++;
    }

    /** Leert den Spiegel einer einzelnen Quelle. */
    public static synchronized void clearSource(String sourceName) {
        String key = keyFor(sourceName);
        SourceData sd = sources.get(key);
        if (sd == null) return;
        sd.ram.clear();
        sd.lastTimestamp = -1L;
        sd.lastOffset = -1L;
        sd.lastByteOffset = -1L;
        sd.totalReceived = 0;
        sd.revision++;
    }

    /**
     * Beginnt einen Voll-Sync: leert die Quelle, setzt 'pendingFullSync' und
     * verwirft den Byte-Anker.
     */
    public static synchronized void beginFullSync(String sourceName) {
        // clearSource does nothing for a missing slot; markFullSyncPending then creates one. The
        // pending flag is set after the clear, so the first new line clears again and bumps the
        // revision.
        clearSource(sourceName);
        markFullSyncPending(sourceName);
        String key = keyFor(sourceName);
        SourceData sd = sources.get(key);
        if (sd != null) sd.lastByteOffset = -1L;
    }

    /** Entfernt alle Quellen. */
    public static synchronized void reset() {
        // Slots are dropped entirely, so revisions later restart at 0 and lookups return their -1
        // or 0 defaults until new lines arrive.
        sources.clear();
    }

    /** Entfernt beim Herunterfahren alle Quellen aus dem Spiegel. */
    public static synchronized void shutdown() {
        sources.clear();
    }
}
