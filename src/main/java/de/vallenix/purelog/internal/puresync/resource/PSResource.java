package de.vallenix.purelog.internal.puresync.resource;

/**
 * Platform-neutral resource identifier (Loader-adapter).
 */
public interface PSResource {

    /** Namespace segment e.g. {@code purelog}. */
    String namespace();

    /** Path segment e.g. {@code textures/gui/x.png}. */
    String path();

    /**
     * Fallback instance; missing parts default to {@code puresync} / {@code missing}.
     */
    static PSResource fallback(String namespace, String path) {
        // Null arguments are replaced on every call, so both getters never return null; empty
        // strings pass through unchanged.
        return new PSResource() {
            @Override public String namespace() { return namespace == null ? "puresync" : namespace; }
            @Override public String path() { return path == null ? "missing" : path; }
        };
    }
}
