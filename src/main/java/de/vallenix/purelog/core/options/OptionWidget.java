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

    /** Trimmed, case-insensitive, '-' read as '_'; null or unknown text gives null. */
    public static OptionWidget parse(String s) {
        if (s == null) return null;
        String t = s.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (OptionWidget v : values()) {
            if (v.name().equals(t)) return v;
        }
        return null;
    }
}
