package de.vallenix.purelog.client;

import java.time.Instant;

/**
 * Zustand des Server-Log-Syncs auf dem Client: Fortschritt (empfangene und
 * erwartete Pakete) sowie der Anker (Quelle, Zeitstempel, Offset) des zuletzt
 * empfangenen Eintrags.
 */
public final class ClientLogSyncState {

    /**
     * Normal flow is IDLE, then LOADING via startLoading, then DONE or ERROR. reset() returns to
     * IDLE from any state.
     */
    public enum State { IDLE, LOADING, DONE, ERROR }

    private static volatile State state = State.IDLE;
    private static volatile int receivedPackets = 0;
    private static volatile int totalPackets = 0;

    /** Anker: Timestamp des letzten empfangenen Eintrags im aktuellen Spiegel. */
    private static volatile long lastTimestamp = -1L;
    /** Anker: Logische Index-Position des letzten empfangenen Eintrags. */
    private static volatile long lastOffset = -1L;
    /** Letzte synchronisierte Quelle. */
    private static volatile String sourceFile = "";

    private ClientLogSyncState() {}

    public static State state() { return state; }
    public static boolean isLoading() { return state == State.LOADING; }
    public static boolean isDone()    { return state == State.DONE; }
    public static int receivedPackets() { return receivedPackets; }
    public static int totalPackets()    { return totalPackets; }
    public static long lastTimestamp()  { return lastTimestamp; }
    public static long lastOffset()     { return lastOffset; }
    public static String sourceFile()   { return sourceFile; }

    /** Beginnt einen neuen Sync fuer die angegebene Quelle. */
    public static void startLoading(String source, int expectedPackets, long anchorTimestamp, long anchorOffset) {
        // A new sync replaces the previous source and anchor and restarts the count at 0. A null
        // source is stored as "".
        state = State.LOADING;
        sourceFile = source == null ? "" : source;
        totalPackets = expectedPackets;
        receivedPackets = 0;
        lastTimestamp = anchorTimestamp;
        lastOffset = anchorOffset;
    }

    /** Wird bei jedem Chunk aktualisiert. */
    public static void receivedPacket(int number, long ts, long offset) {
        // number is taken as the running count, not added to it. Packets handled out of order can
        // therefore lower receivedPackets.
        receivedPackets = number;
        lastTimestamp = ts;
        lastOffset = offset;
    }

    public static void markDone() {
        // DONE and ERROR keep the counters and anchor, so the last progress stays readable.
        state = State.DONE;
    }

    public static void markError() {
        state = State.ERROR;
    }

    public static void reset() {
        state = State.IDLE;
        receivedPackets = 0;
        totalPackets = 0;
        lastTimestamp = -1L;
        lastOffset = -1L;
        sourceFile = "";
    }

    /**
     * Liefert den Anker (Zeit-Stempel) fuer einen bestimmten Quell-Tab,
     * oder -1, wenn die Quelle nicht die zuletzt synchronisierte ist.
     */
    public static long anchorTimestampFor(String source) {
        if (source == null) return -1L;
        if (!source.equals(sourceFile)) return -1L;
        return lastTimestamp;
    }

    public static long anchorOffsetFor(String source) {
        if (source == null) return -1L;
        if (!source.equals(sourceFile)) return -1L;
        return lastOffset;
    }

    /** Anker-Zeitstempel als Instant, oder null wenn keiner gesetzt ist. */
    public static Instant anchorInstant() {
        // Any value of 0 or below counts as unset. That includes the -1 set by reset.
        return lastTimestamp <= 0 ? null : Instant.ofEpochMilli(lastTimestamp);
    }
}
