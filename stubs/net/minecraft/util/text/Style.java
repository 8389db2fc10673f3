// Stand-in for the host (Minecraft): colour, format codes and click/hover events of a text; immutable.
package net.minecraft.util.text;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

public class Style {
    /** The empty style. */
    public static final Style field_240709_b_ = new Style(null, EnumSet.noneOf(TextFormatting.class), null, null);

    private final Color color;
    private final Set<TextFormatting> formats;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Color color, Set<TextFormatting> formats, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    private Style withFormat(TextFormatting f, boolean on) {
        EnumSet<TextFormatting> s = formats.isEmpty() ? EnumSet.noneOf(TextFormatting.class) : EnumSet.copyOf(formats);
        if (on) s.add(f); else s.remove(f);
        return new Style(color, s, clickEvent, hoverEvent);
    }

    /** With colour. */
    public Style func_240718_a_(Color c) {
        return new Style(c, formats, clickEvent, hoverEvent);
    }

    /** With a colour or format code; RESET gives the empty style. */
    public Style func_240712_a_(TextFormatting f) {
        if (f == TextFormatting.RESET) return field_240709_b_;
        if (f.func_211163_e() != null) return func_240718_a_(Color.func_240743_a_(f.func_211163_e()));
        return withFormat(f, true);
    }

    /** With bold. */
    public Style func_240713_a_(boolean bold) {
        return withFormat(TextFormatting.BOLD, bold);
    }

    /** With italic. */
    public Style func_240722_b_(boolean italic) {
        return withFormat(TextFormatting.ITALIC, italic);
    }

    /** With underlined. */
    public Style func_244282_c(boolean underlined) {
        return withFormat(TextFormatting.UNDERLINE, underlined);
    }

    /** With click event. */
    public Style func_240715_a_(ClickEvent e) {
        return new Style(color, formats, e, hoverEvent);
    }

    /** With hover event. */
    public Style func_240716_a_(HoverEvent e) {
        return new Style(color, formats, clickEvent, e);
    }
}
