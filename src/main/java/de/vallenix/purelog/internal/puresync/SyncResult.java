package de.vallenix.purelog.internal.puresync;

/**
 * Result wrapper: carries a value plus a success flag and, on failure,
 * an error message.
 *
 * @param <T> value type
 */
public final class SyncResult<T> {

    private final T value;
    private final boolean ok;
    private final String error;

    /**
     * Private so every instance comes from ok() or fail(). ok() always pairs ok=true with a null
     * error, while fail() keeps whatever error string it is given, including null.
     */
    private SyncResult(T value, boolean ok, String error) {
        this.value = value;
        this.ok = ok;
        this.error = error;
    }

    /**
     * Success wrapper — value is present, ok=true.
     */
    public static <T> SyncResult<T> ok(T value) {
        return new SyncResult<>(value, true, null);
    }

    /**
     * Failed operation wrapper — carries the caller's fallback value plus a
     * human-readable diagnostic; ok=false.
     */
    public static <T> SyncResult<T> fail(T fallback, String error) {
        return new SyncResult<>(fallback, false, error);
    }

    public T value() {
        return value;
    }

    public boolean ok() {
        return ok;
    }

    /**
     * Returns the error string given to {@link #fail}; null for successful results.
     */
    public String error() {
        return error;
    }
}
