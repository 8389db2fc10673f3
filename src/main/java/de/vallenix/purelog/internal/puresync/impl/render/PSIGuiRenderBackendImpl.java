/*
 * Implements the GUI render backend on the client using AbstractGui fills and blits, the
 * FontRenderer, and RenderSystem blend state. Each method takes the pose as an Object and uses it
 * only if it is a MatrixStack. Each method also catches every exception, so bad input or a missing
 * client gives a silent no-op or a fixed fallback instead of an error. The scaled and centered
 * text methods build on drawText and drawTextScaled. drawTexture sets blend and colour state and
 * resets both before it returns.
 */
package de.vallenix.purelog.internal.puresync.impl.render;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import de.vallenix.purelog.internal.puresync.render.PSIGuiRenderBackend;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.resources.IResource;
import net.minecraft.util.ResourceLocation;

/**
 * Client-side implementation of {@link PSIGuiRenderBackend}.
 * Uses Minecraft rendering primitives (AbstractGui, RenderSystem, FontRenderer).
 */
public final class PSIGuiRenderBackendImpl implements PSIGuiRenderBackend {

    /**
     * Returns null when there is no client instance.
     */
    private static FontRenderer font() {
        Minecraft mc = Minecraft.func_71410_x(); // getInstance()
        return mc == null ? null : mc.field_71466_p; // fontRenderer
    }

    private static MatrixStack cast(Object pose) {
        return (pose instanceof MatrixStack) ? (MatrixStack) pose : null; // PoseStack
    }

    @Override
    public void drawRect(Object pose, int x, int y, int w, int h, int color) {
        final MatrixStack ms = cast(pose);
        if (ms == null) return;
        try {
            // fill(PoseStack, x0, y0, x1, y1, color)
            AbstractGui.func_238467_a_(ms, x, y, x + w, y + h, color);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void drawBorder(Object pose, int x, int y, int w, int h, int thickness, int color) {
        final MatrixStack ms = cast(pose);
        if (ms == null) return;
        // A negative thickness is clamped to 0, which then draws nothing.
        final int t = Math.max(0, thickness);
        if (t == 0) return;

        try {
            // using four fills
            AbstractGui.func_238467_a_(ms, x, y, x + w, y + t, color);                 // top
            // Each edge is t pixels thick and lies inside the box: with y 10, h 50 and t 2 the
            // bottom strip covers 58 to 60.
            AbstractGui.func_238467_a_(ms, x, y + h - t, x + w, y + h, color);         // bottom
            AbstractGui.func_238467_a_(ms, x, y, x + t, y + h, color);                 // left
            AbstractGui.func_238467_a_(ms, x + w - t, y, x + w, y + h, color);         // right
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void drawText(Object pose, String text, int x, int y, int color) {
        final MatrixStack ms = cast(pose);
        final FontRenderer f = font();
        if (ms == null || f == null || text == null) return;

        try {
            f.func_238421_b_(ms, text, x, y, color);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void drawCenteredText(Object pose, String text, int centerX, int y, int color) {
        final MatrixStack ms = cast(pose);
        final FontRenderer f = font();
        if (ms == null || f == null || text == null) return;

        try {
            // Half the width uses integer division, so a 41-pixel string centered at 100 starts at
            // 100 - 20 = 80.
            int w = f.func_78256_a(text);
            f.func_238421_b_(ms, text, centerX - (w / 2), y, color);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void drawTextScaled(Object pose, String text, int x, int y, float scale, int color) {
        final MatrixStack ms = cast(pose);
        final FontRenderer f = font();
        if (ms == null || f == null || text == null) return;

        // As in PSIFontBackendImpl, an exact scale of 1.0 skips the matrix steps and draws
        // directly.
        if (scale == 1.0f) {
            drawText(ms, text, x, y, color);
            return;
        }
        try {
            ms.func_227860_a_(); // push
            // Translating before scaling keeps the start at (x, y) while the glyphs grow from that
            // point.
            ms.func_227861_a_(x, y, 0.0);
            ms.func_227862_a_(scale, scale, 1.0f); // scale
            f.func_238421_b_(ms, text, 0.0f, 0.0f, color);
            ms.func_227865_b_(); // pop
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void drawCenteredTextScaled(Object pose, String text, int centerX, int y, float scale, int color) {
        // compute width manually and center
        final FontRenderer f = font();
        // There is no pose check here, because drawTextScaled rejects a pose that is not a
        // MatrixStack.
        if (f == null || text == null) return;
        try {
            int w = f.func_78256_a(text);
            // The width is measured unscaled and then scaled here. For example, 40 pixels at scale
            // 1.5 is 60, so half is 30 and the text starts 30 to the left of centerX.
            int half = Math.round((w * scale) / 2.0f);
            drawTextScaled(pose, text, centerX - half, y, scale, color);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void drawTextScaledShadow(Object pose, String text, int x, int y, float scale, int color) {
        final MatrixStack ms = cast(pose);
        final FontRenderer f = font();
        if (ms == null || f == null || text == null) return;

        if (scale == 1.0f) {
            // The unscaled shadow path draws directly instead of delegating, because drawText
            // draws no shadow.
            try { f.func_238405_a_(ms, text, x, y, color); } catch (Throwable ignored) {}
            return;
        }
        try {
            ms.func_227860_a_(); // push
            ms.func_227861_a_(x, y, 0.0);
            ms.func_227862_a_(scale, scale, 1.0f); // scale
            f.func_238405_a_(ms, text, 0.0f, 0.0f, color); // drawWithShadow
            ms.func_227865_b_(); // pop
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int textWidth(String text) {
        final FontRenderer f = font();
        if (f == null || text == null) return 0;
        try {
            return f.func_78256_a(text);
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public int textHeight() {
        // Vanilla font height is 9
        final FontRenderer f = font();
        // Every path returns 9, the same fallback used elsewhere.
        if (f == null) return 9;
        try {
            f.getClass();
            return 9;
        } catch (Throwable t) {
            return 9;
        }
    }

    @Override
    public int screenWidthHint() {
        final Minecraft mc = Minecraft.func_71410_x();
        // Falls back to 320 by 240 when there is no client or window.
        if (mc == null || mc.func_228018_at_() == null) return 320;
        try {
            return mc.func_228018_at_().func_198107_o(); // mainWindow scaledWidth
        } catch (Throwable t) {
            return 320;
        }
    }

    @Override
    public int screenHeightHint() {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.func_228018_at_() == null) return 240;
        try {
            return mc.func_228018_at_().func_198087_p(); // mainWindow scaledHeight
        } catch (Throwable t) {
            return 240;
        }
    }

    /* ----------------------------------------------------------------------
     * Texture blitting
     * ---------------------------------------------------------------------- */

    @Override
    public void drawTexture(Object pose, PSResource texture, int x, int y, int w, int h, int argbTint) {
        final MatrixStack ms = cast(pose);
        if (ms == null || texture == null) return;
        try {
            ResourceLocation loc = new ResourceLocation(texture.namespace(), texture.path()); // ResourceLocation
            // Splits the ARGB tint into floats from 0 to 1. For example, 0x80FF0000 gives alpha
            // 128/255 (about 0.5), red 1, green 0 and blue 0. An alpha byte of zero makes the
            // texture fully transparent, so untinted calls need 0xFFFFFFFF.
            float a = ((argbTint >> 24) & 0xFF) / 255.0f;
            float r = ((argbTint >> 16) & 0xFF) / 255.0f;
            float g = ((argbTint >> 8) & 0xFF) / 255.0f;
            float b = (argbTint & 0xFF) / 255.0f;

            // Blending must be on for the tint's alpha to have any effect.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            // bind texture
            Minecraft mc = Minecraft.func_71410_x();
            // Without a texture manager nothing is bound, and the blit still runs with whatever
            // texture is currently bound.
            if (mc != null && mc.func_110434_K() != null) { // get TextureManager
                mc.func_110434_K().func_110577_a(loc); // bindTexture
            }

            // apply tint color (GlStateManager has color setter)
            GlStateManager.func_227702_d_(r, g, b, a); // _color4f

            // blit whole texture at destination size: blit(pose, x, y, u, v, width, height, texW, texH)
            // u=0, v=0, and the source texture size equals dest size.
            AbstractGui.func_238463_a_(ms, x, y, 0.0f, 0.0f, w, h, w, h);

            // reset color to white and disable blend
            GlStateManager.func_227702_d_(1.0f, 1.0f, 1.0f, 1.0f);
            // Resetting colour and blend keeps the tint from carrying over into later draws.
            RenderSystem.disableBlend();
        }
        catch (Throwable ignored) {
        }
    }

    @Override
    public boolean textureExists(PSResource texture) {
        if (texture == null) return false;
        try {
            final Minecraft mc = Minecraft.func_71410_x();
            if (mc == null || mc.func_195551_G() == null) return false; // getResourceManager()
            ResourceLocation loc = new ResourceLocation(texture.namespace(), texture.path());
            // try-with-resources closes the resource. A lookup that throws lands in the catch and
            // reports false.
            try (IResource res = mc.func_195551_G().func_199002_a(loc)) { // getResource(loc)
                return res != null;
            }
        } catch (Throwable t) {
            return false;
        }
    }
}
