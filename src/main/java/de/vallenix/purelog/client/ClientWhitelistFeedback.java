package de.vallenix.purelog.client;

/**
 * Kurzfeedback fuer Whitelist-Aktionen im Client-UI: merkt sich den letzten
 * Fehler, bis er verbraucht wird.
 */
public final class ClientWhitelistFeedback {

    private static volatile String lastErrorKey = "";
    private static volatile String lastErrorArg = "";
    private static volatile long lastErrorAtMs = 0L;

    private ClientWhitelistFeedback() {}

    /**
     * The fields are volatile but written together under the lock, so a consume never sees a key
     * paired with another call's arg.
     */
    public static synchronized void setLastError(String key, String arg) {
        lastErrorKey = key == null ? "" : key;
        lastErrorArg = arg == null ? "" : arg;
        lastErrorAtMs = System.currentTimeMillis();
    }

    /**
     * Liefert (und loescht) einen frischen Fehler, aelter als {@code ageMs} wird
     * als veraltet verworfen.
     */
    public static synchronized Error consumeIfYoungerThan(long ageMs) {
        // An empty key means nothing is stored.
        if (lastErrorKey == null || lastErrorKey.isEmpty()) return null;
        long age = System.currentTimeMillis() - lastErrorAtMs;
        Error e = new Error(lastErrorKey, lastErrorArg);
        // Both paths clear the error, so it is returned at most once. Example: with ageMs 5,000
        // and an error set 6s ago, the result is null and the error is gone.
        if (age > ageMs) {
            lastErrorKey = "";
            lastErrorArg = "";
            lastErrorAtMs = 0L;
            return null;
        }
        lastErrorKey = "";
        lastErrorArg = "";
        lastErrorAtMs = 0L;
        return e;
    }

    public static final class Error {
        public final String key;
        public final String arg;
        public Error(String key, String arg) { this.key = key; this.arg = arg; }
    }
}
