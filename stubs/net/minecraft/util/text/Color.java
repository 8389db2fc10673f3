// Stand-in for the host (Minecraft): an RGB text colour.
package net.minecraft.util.text;

public final class Color {
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    /** From an RGB value. */
    public static Color func_240743_a_(int rgb) {
        return new Color(rgb & 0xFFFFFF);
    }
}
