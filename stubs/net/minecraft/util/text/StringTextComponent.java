// Stand-in for the host (Minecraft): a literal text.
package net.minecraft.util.text;

public class StringTextComponent extends TextComponent {
    /** The empty text. */
    public static final ITextComponent field_240750_d_ = new StringTextComponent("");

    private final String text;

    public StringTextComponent(String text) {
        this.text = text;
    }

    @Override
    protected String contents() {
        return text;
    }

    @Override
    protected TextComponent copyRaw() {
        return new StringTextComponent(text);
    }
}
