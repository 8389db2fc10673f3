// Stand-in for the host (Minecraft): a chat text with a style and siblings.
package net.minecraft.util.text;

import java.util.function.UnaryOperator;

public interface IFormattableTextComponent extends ITextComponent {
    /** Deep copy. */
    IFormattableTextComponent func_230531_f_();

    /** The style. */
    Style func_150256_b();

    /** Appends a sibling. */
    IFormattableTextComponent func_230529_a_(ITextComponent sibling);

    /** Sets the style. */
    IFormattableTextComponent func_230530_a_(Style style);

    /** Appends a plain text. */
    default IFormattableTextComponent func_240702_b_(String text) {
        return func_230529_a_(new StringTextComponent(text));
    }

    /** Applies a colour or format code to the style. */
    default IFormattableTextComponent func_240699_a_(TextFormatting formatting) {
        return func_230530_a_(func_150256_b().func_240712_a_(formatting));
    }

    /** Replaces the style with what the operator makes of it. */
    default IFormattableTextComponent func_240700_a_(UnaryOperator<Style> op) {
        return func_230530_a_(op.apply(func_150256_b()));
    }
}
