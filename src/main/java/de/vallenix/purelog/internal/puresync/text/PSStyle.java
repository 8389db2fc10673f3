package de.vallenix.purelog.internal.puresync.text;

/**
 * Fluent style describing color, boldness, interactive events on a text component.
 * Every modifier method returns a style instance.
 */
public interface PSStyle {

    /**
     * Style that ignores all modifiers and always returns itself.
     */
    static PSStyle fallback() {
        // Every modifier returns this same instance, so no property or event is ever recorded, and
        // EMPTY shares this behaviour.
        return new PSStyle() {
            @Override public PSStyle withColor(int argb) { return this; }
            @Override public PSStyle withColor(PSChatFormatting formatting) { return this; }
            @Override public PSStyle withBold(boolean bold) { return this; }
            @Override public PSStyle withItalic(boolean italic) { return this; }
            @Override public PSStyle withUnderlined(boolean underlined) { return this; }
            @Override public PSStyle withClickEvent(PSClickEvent event) { return this; }
            @Override public PSStyle withHoverEvent(PSHoverEvent event) { return this; }
        };
    }

    /** Empty style that applies no properties. */
    PSStyle EMPTY = fallback();

    /**
     * Callers must keep the returned style. Only the fallback returns itself unchanged, so
     * discarding the result is harmless only there.
     */
    PSStyle withColor(int argb);
    PSStyle withColor(PSChatFormatting formatting);
    PSStyle withBold(boolean bold);
    PSStyle withItalic(boolean italic);
    PSStyle withUnderlined(boolean underlined);
    PSStyle withClickEvent(PSClickEvent event);
    PSStyle withHoverEvent(PSHoverEvent event);
}
