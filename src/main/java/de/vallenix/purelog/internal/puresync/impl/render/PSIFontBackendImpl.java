/*
 * Draws and measures text with the client's FontRenderer on a MatrixStack that is passed in as a
 * plain Object. Every method looks up the font again and checks that pose, font and text are
 * usable. It also swallows any exception, so bad input or a missing client just gives nothing
 * drawn or a fallback value. drawScaled reuses draw for the unscaled case; otherwise it wraps the
 * draw in a push and pop on the same stack.
 */
package de.vallenix.purelog.internal.puresync.impl.render;

import com.mojang.blaze3d.matrix.MatrixStack;

import de.vallenix.purelog.internal.puresync.render.PSIFontBackend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;

/**
 * Client-seitige Implementierung für {@link PSIFontBackend}.
 * Nutzt Minecraft FontRenderer und MatrixStack.
 */
public final class PSIFontBackendImpl implements PSIFontBackend {

    /**
     * Returns null when there is no client instance, and callers treat that as nothing to draw.
     */
    private static FontRenderer font() {
        Minecraft mc = Minecraft.func_71410_x(); // getInstance()
        return mc == null ? null : mc.field_71466_p; // fontRenderer
    }

    /**
     * Any pose that is not a MatrixStack, null included, becomes null so callers can return early.
     */
    private static MatrixStack cast(Object pose) {
        return (pose instanceof MatrixStack) ? (MatrixStack) pose : null; // PoseStack
    }

    @Override
    public void draw(Object pose, String text, int x, int y, int argb) {
        MatrixStack ms = cast(pose);
        FontRenderer f = font();
        if (ms == null || f == null || text == null) return;

        try {
            f.func_238421_b_(ms, text, x, y, argb);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void drawShadow(Object pose, String text, int x, int y, int argb) {
        MatrixStack ms = cast(pose);
        FontRenderer f = font();
        if (ms == null || f == null || text == null) return;

        try {
            f.func_238405_a_(ms, text, x, y, argb);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void drawScaled(Object pose, String text, int x, int y, float scale, int argb) {
        MatrixStack ms = cast(pose);
        FontRenderer f = font();
        if (ms == null || f == null || text == null) return;

        // An exact scale of 1.0 skips the push, translate, scale and pop steps. The stack is
        // passed back as an Object and cast again inside draw.
        if (scale == 1.0f) {
            draw(ms, text, x, y, argb);
            return;
        }
        try {
            ms.func_227860_a_();
            // The origin moves to (x, y) before scaling, so only the glyphs grow and the start
            // point stays put. With scale 2 and x 10 the text starts at 10, not 20.
            ms.func_227861_a_(x, y, 0.0);
            ms.func_227862_a_(scale, scale, 1.0f);
            f.func_238421_b_(ms, text, 0.0f, 0.0f, argb);
            ms.func_227865_b_();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int width(String text) {
        FontRenderer f = font();
        if (f == null || text == null) return 0;
        try {
            return f.func_78256_a(text);
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public int lineHeight() {
        // Höhe des Vanilla-Fonts: 9
        FontRenderer f = font();
        // Every path returns 9; the font lookup does not change the result.
        if (f == null) return 9;
        try {
            f.getClass();
            return 9;
        } catch (Throwable t) {
            return 9;
        }
    }
}
