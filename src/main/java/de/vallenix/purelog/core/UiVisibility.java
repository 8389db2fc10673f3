package de.vallenix.purelog.core;

import de.vallenix.purelog.core.options.OptionEntry;
import de.vallenix.purelog.core.options.OptionMode;
import de.vallenix.purelog.core.options.OptionRegistry;

/**
 * Which settings keys belong to the advanced subset. The answer comes from the loaded
 * options.json: a key is advanced when its entry has mode ADVANCED.
 */
public final class UiVisibility {

    private UiVisibility() {
    }

    /** {@code true} when the named JSON key is part of the advanced subset. */
    public static boolean isAdvanced(String fieldName) {
        for (OptionEntry e : OptionRegistry.allEntries()) {
            if (fieldName.equals(e.field())) return e.mode() == OptionMode.ADVANCED;
        }
        return false;
    }

    /** Advanced rows are marked on their own (extra icon, cyan label). */
    public static boolean isAutoAdvanced(String fieldName) {
        return isAdvanced(fieldName);
    }

    /** Advanced keys are hidden in SIMPLE mode; everything else is always shown. */
    public static boolean isVisibleInCurrentMode(String fieldName, LogSettings.UiMode mode) {
        return mode != LogSettings.UiMode.SIMPLE || !isAdvanced(fieldName);
    }
}
