package de.vallenix.purelog.core;

import de.vallenix.purelog.internal.puresync.PureSync;

/**
 * Label-with-suffix helper for the purelog UI. Translates a base key and a suffix key and joins them with one space.
 */
public final class LangLabel {

    private LangLabel() {
    }

    /**
     * Build a two-token label: {@code "<Base> <Label>"} where both halves are looked up via
     * {@code PureSync.textTranslatable(key)} and trimmed.
     *
     * @param baseKey purelog dot-notation key for the subject
     * @param labelKey purelog dot-notation key for the suffix, or {@code null} / empty to skip the suffix entirely.
     * @return the joined string, never null.
     */
    public static String withLabel(String baseKey, String labelKey) {
        String base = translated(baseKey);
        if (labelKey == null || labelKey.isEmpty()) {
            return base;
        }
        String label = translated(labelKey);
        // An empty suffix returns the base alone, so there is no trailing space.
        if (label.isEmpty()) {
            return base;
        }
        // trim also covers an empty base. For example, base "" with label "Server" gives "Server",
        // not " Server".
        return (base + " " + label).trim();
    }

    /**
     * When {@code serverLabelVariant} is {@code true}, returns the base label joined with the
     * {@code clientLabelKey} suffix; otherwise returns the base label alone. {@code serverLabelKey} is not used.
     */
    public static String withServerAwareLabel(String baseKey, String clientLabelKey, String serverLabelKey, boolean serverLabelVariant) {
        if (serverLabelVariant) {
            return withLabel(baseKey, clientLabelKey);
        }
        return translated(baseKey);
    }

    private static String translated(String key) {
        if (key == null) return "";
        // Unlike LangFallback there is no try/catch here, so a failing translation backend
        // propagates to the caller.
        String s = PureSync.textTranslatable(key).value().getString();
        return s == null ? "" : s.trim();
    }
}
