package de.vallenix.purelog.core;

import de.vallenix.purelog.internal.puresync.PureSync;

/**
 * Fallback-aware translation helper: resolves a specific key, then a generic key, then returns the supplied
 * English fallback.
 */
public final class LangFallback {

    /** Default generic translation key tried when the specific key has no translation. */
    public static final String GENERIC_KEY = "purelog.generic.message";

    private LangFallback() {
    }

    /**
     * Resolve {@code specificKey}, then {@link #GENERIC_KEY}, else return {@code fallbackEnglish}
     * (an empty string when it is {@code null}).
     */
    public static String tr(String specificKey, String fallbackEnglish) {
        return tr(specificKey, GENERIC_KEY, fallbackEnglish);
    }

    public static String tr(String specificKey, String genericKey, String fallbackEnglish) {
        // A null fallback becomes "", so tr never returns null.
        String safeFallback = fallbackEnglish == null ? "" : fallbackEnglish;

        String s1 = resolve(specificKey);
        if (s1 != null) {
            return s1;
        }

        // A null or empty generic key falls back to GENERIC_KEY.
        String gk = (genericKey == null || genericKey.isEmpty()) ? GENERIC_KEY : genericKey;
        // Skips a second lookup when the generic key is the same key that just failed.
        if (!gk.equals(specificKey)) {
            String s2 = resolve(gk);
            if (s2 != null) {
                return s2;
            }
        }

        return safeFallback;
    }

    /**
     * Resolve a single translation key against the backend. A {@code null} return means "fall through to the next
     * step" (missing, empty or untranslated key, or any failure).
     */
    private static String resolve(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        try {
            String t = PureSync.textTranslatable(key).value().getString();
            // A result equal to the key itself counts as untranslated and falls through to the
            // next step.
            if (t == null || t.isEmpty() || t.equals(key)) {
                return null;
            }
            return t;
        } catch (Throwable t) {
            return null;
        }
    }
}
