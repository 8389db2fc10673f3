/*
 * Formats whole numbers with German digit grouping through one shared NumberFormat, for example
 * 1234567 becomes "1.234.567"; both overloads are synchronized because NumberFormat is not
 * thread-safe.
 */
package de.vallenix.purelog.core;

import java.text.NumberFormat;
import java.util.Locale;

public final class NumberFormatUtil {
    private static final NumberFormat INTEGER_FORMAT = NumberFormat.getIntegerInstance(Locale.GERMAN);

    static {
        INTEGER_FORMAT.setGroupingUsed(true);
    }

    private NumberFormatUtil() {
    }

    public static synchronized String format(long value) {
        return INTEGER_FORMAT.format(value);
    }

    public static synchronized String format(int value) {
        return INTEGER_FORMAT.format(value);
    }
}
