// Stand-in for the host (Minecraft): the style and siblings shared by the text components.
package net.minecraft.util.text;

import java.util.ArrayList;
import java.util.List;

public abstract class TextComponent implements IFormattableTextComponent {
    private final List<ITextComponent> siblings = new ArrayList<>();
    private Style style = Style.field_240709_b_;

    /** The text of this component alone. */
    protected abstract String contents();

    /** A copy without style and siblings. */
    protected abstract TextComponent copyRaw();

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contents());
        for (ITextComponent s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public IFormattableTextComponent func_230531_f_() {
        TextComponent c = copyRaw();
        c.style = style;
        for (ITextComponent s : siblings) {
            // Siblings that are not IFormattableTextComponent stay shared here, while Minecraft's
            // deep copy copies every sibling.
            c.siblings.add(s instanceof IFormattableTextComponent ? ((IFormattableTextComponent) s).func_230531_f_() : s);
        }
        return c;
    }

    @Override
    public Style func_150256_b() {
        return style;
    }

    @Override
    public IFormattableTextComponent func_230529_a_(ITextComponent sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public IFormattableTextComponent func_230530_a_(Style s) {
        style = s;
        return this;
    }
}
