package de.vallenix.purelog.internal.puresync.text;

/**
 * Chat colours. The names equal the native formatting constants, which the platform layer looks
 * up by name.
 */
public enum PSChatFormatting {
    DARK_AQUA,
    GOLD,
    GRAY,
    DARK_GRAY,
    BLUE,
    GREEN,
    RED,
    LIGHT_PURPLE,
    YELLOW
}
