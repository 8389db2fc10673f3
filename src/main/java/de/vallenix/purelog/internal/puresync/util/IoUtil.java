package de.vallenix.purelog.internal.puresync.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class IoUtil {

    private IoUtil() {
    }

    /** Reads to EOF; the stream stays open. */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
