package de.vallenix.purelog.gui.view;

import de.vallenix.purelog.internal.puresync.PureSync;

/**
 * Resolves the key code for "Z" / "Y" in the active keyboard layout.
 * On QWERTZ the labelled Z key sits at the Y position (89) and the
 * labelled Y key at the Z position (90). The QWERTY mapping is the inverse.
 * The layout is read from {@link PureSync#getKeyboardLocale()} on each call,
 * with a fall-back to QWERTY for any locale that isn't recognised.
 */
public final class KeyboardLayout {
    private KeyboardLayout() {
    }

    public static int zKey() {
        // Re-read on every call, so a locale change takes effect at once.
        return isQwertz() ? 89 : 90;
    }

    public static int yKey() {
        return isQwertz() ? 90 : 89;
    }

    /**
     * Matching ignores case. Null, unknown locales and any Throwable from the lookup all fall back
     * to QWERTY.
     */
    public static boolean isQwertz() {
        try {
            String code = PureSync.getKeyboardLocale();
            if (code == null) {
                return false;
            }
            switch (code.toLowerCase()) {
                case "de_de":
                case "de_at":
                case "de_ch":
                case "lb_lu":
                case "hu_hu":
                case "sk_sk":
                case "cs_cz":
                    return true;
                default:
                    return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }
}
