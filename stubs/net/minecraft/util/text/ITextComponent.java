// Stand-in for the host (Minecraft): a chat text.
package net.minecraft.util.text;

public interface ITextComponent {
    /** The plain text of this component and its siblings. */
    String getString();
}
