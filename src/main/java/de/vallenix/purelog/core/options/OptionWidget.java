package de.vallenix.purelog.core.options;

import java.util.Locale;

/** Widget that renders an option. SLIDER needs min/max, DROPDOWN needs options[]. */
public enum OptionWidget {
    SWITCH,
    SLIDER,
    DROPDOWN,
    BUTTON_ROW,
    PSEUDO_LIST,
    BUTTON;

    /** Trimmed and case-insensitive; unknown text gives null. */
    public static OptionWidget parse(String s) {
        String t = s.trim().toUpperCase(Locale.ROOT);
        for (OptionWidget v : values()) {
            if (v.name().equals(t)) return v;
        }
        return null;
    }
}
