// Stand-in for the host: a plain built-in bitmap font (9 px line, glyphs up to 7 px wide); width and drawing agree.
package net.minecraft.client.gui;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.text.Normalizer;

import standin.RenderFrame;

public class FontRenderer {
    /** Printable ASCII from ' ': per glyph its columns as 3 hex digits, bit 0 the top row, glyphs split by '|'. */
    private static final String[] GLYPHS = ("|05f|003000003|01407401f07401f014|04c04a0ff052032|00f00906f01800c07b048078|03004e049031062058|003|03"
            + "f040|06101e|00900600f006009|01001007c010010|0c0|010010|040|06001c003|03e04104103e|04107f040|06205104"
            + "9046|042049049036|03002c02207f020|04f049049031|03e04b049031|00106101d003|036049049036|04e04906903e|0"
            + "44|0c4|010010028028028044|028028028028028028|044028028028010010|001059005003|03c0420990a50a507d02201"
            + "c|06001c01301301c060|07f049049049036|03e063041041042|07f04104106303e|07f049049049|07f009009009|03e06"
            + "304104903a|07f00800800807f|07f|1000ff|07f008014022041|07f040040040|07f00601801800607f|07f00600803007"
            + "f|03e06304106303e|07f009009006|03e0630410e303e|07f009019027040|026049049049032|00100107f001001|03f04"
            + "004004003f|00301c06006001c003|00301c07000f07001c003|04102301c01c063041|001006078006001|0610510490450"
            + "43|0ff081|00301c060|0810ff|002001001002|100100100100100|001|07005405407c|07f044044038|038044044044|0"
            + "3804404407f|038054054058|00407e005|0381441440fc|07f00400407c|07d|1001fd|07f010028044|07f|07c00400407"
            + "c00400407c|07c00400407c|038044044038|1fc044044038|0380440441fc|07c004004|04c054074|00407e044044|07c0"
            + "4004007c|00c03004003000c|01c06001800401806001c|044028010028044|10c1300c003000c|04406405404c|0080f708"
            + "1|1ff|0810f7008|010008008010010008|").split("\\|", -1);
    private static final String BOX = "07f04104104107f";

    public int func_238421_b_(MatrixStack pose, String text, float x, float y, int color) {
        return draw(pose, text, x, y, color, false);
    }

    public int func_238405_a_(MatrixStack pose, String text, float x, float y, int color) {
        return draw(pose, text, x, y, color, true);
    }

    public int func_78256_a(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) w += advance(glyph(text.charAt(i)));
        return w;
    }

    /** A colour without alpha is drawn opaque; the shadow is the colour at a quarter, one pixel down and right. */
    private int draw(MatrixStack pose, String text, float x, float y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) glyphs(pose, text, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
        glyphs(pose, text, x, y, color);
        RenderFrame.text(pose.standinPose(), x, y, text);
        return (int) x + func_78256_a(text) + (shadow ? 1 : 0);
    }

    private static void glyphs(MatrixStack pose, String text, float x, float y, int color) {
        for (int i = 0; i < text.length(); i++) {
            String g = glyph(text.charAt(i));
            for (int c = 0; c < g.length() / 3; c++) {
                int bits = Integer.parseInt(g.substring(c * 3, c * 3 + 3), 16);
                for (int r = 0; r < 9; r++) {
                    if ((bits >> r & 1) != 0) RenderFrame.fill(pose.standinPose(), x + c, y + r, x + c + 1, y + r + 1, color);
                }
            }
            x += advance(g);
        }
    }

    /** Letters with accents are drawn as their base letter; other characters outside ASCII as a box. */
    private static String glyph(char ch) {
        if (ch < 32 || ch > 126) ch = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD).charAt(0);
        return ch < 32 || ch > 126 ? BOX : GLYPHS[ch - 32];
    }

    private static int advance(String glyph) {
        return glyph.isEmpty() ? 4 : glyph.length() / 3 + 1;
    }
}
