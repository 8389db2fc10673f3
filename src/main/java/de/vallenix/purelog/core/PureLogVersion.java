package de.vallenix.purelog.core;

import de.vallenix.purelog.internal.puresync.PureSync;

/**
 * Single-source-of-truth for the running PureLog version string.
 */
public final class PureLogVersion {

    private PureLogVersion() {}

    private static volatile String cached = null;

    /** Returns the version without a leading {@code v}. */
    public static String get() {
        // Lookup order is the PureSync mod version, then the jar's Implementation-Version, then
        // "dev". The first result, even "dev", is cached for good; concurrent first calls may each
        // run the lookup.
        String v = cached;
        if (v != null) return v;
        try {
            v = PureSync.getModVersion("purelog");
        } catch (Throwable ignored) {
            v = null;
        }
        if (v == null || v.isEmpty()) {
            try {
                v = PureLogVersion.class.getPackage().getImplementationVersion();
            } catch (Throwable ignored) {
                v = null;
            }
        }
        if (v == null || v.isEmpty()) {
            v = "dev";
        }
        cached = v;
        return v;
    }

    /** Returns the version with a leading {@code v}. */
    public static String display() {
        return "v" + get();
    }
}
