package de.vallenix.purelog.core;

import de.vallenix.purelog.internal.puresync.PureSync;

public final class LangResolver {

    private LangResolver() {
    }

    /**
     * Get current client locale (example: "en_us", "de_de").
     * Falls back to "en_us" on any failure.
     */
    public static String getLocaleKey() {
        try {
            String loc = PureSync.getClientLocale();
            // A null or empty locale, or any exception from the lookup, resolves to "en_us".
            return (loc == null || loc.isEmpty()) ? "en_us" : loc.toLowerCase();
        } catch (Throwable t) {
            return "en_us";
        }
    }

    /**
     * Translate a translation key using client locale.
     */
    public static String translate(String key) {
        if (key == null || key.isEmpty())
            return "";

        String locale = getLocaleKey();
        String value = LangTable.lookup(key, locale);

        // A missing or empty translation returns the key itself, so a non-empty key never yields
        // empty text.
        return (value != null && !value.isEmpty()) ? value : key;
    }
}
