/*
 * Provides the HUD drawing surface by combining two backends: a GUI render backend for fills and
 * textures and a font backend for text. It also offers direct MatrixStack operations and blend
 * toggles. Either backend may be null, which disables only the methods that use it. Callers must
 * pair enableBlend with disableBlend and pushPose with popPose themselves, because nothing here
 * tracks or balances them.
 */
package de.vallenix.purelog.internal.puresync.impl.render;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import de.vallenix.purelog.internal.puresync.render.PSIFontBackend;
import de.vallenix.purelog.internal.puresync.render.PSIGuiRenderBackend;
import de.vallenix.purelog.internal.puresync.render.PSIHudBackend;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

/**
 * HUD backend implementation composed from GUI render backend + font backend.
 */
public final class PSIHudBackendImpl implements PSIHudBackend {

    private final PSIGuiRenderBackend render;
    private final PSIFontBackend font;

    public PSIHudBackendImpl(PSIGuiRenderBackend render, PSIFontBackend font) {
        this.render = render;
        this.font = font;
    }

    private static MatrixStack cast(Object pose) {
        return (pose instanceof MatrixStack) ? (MatrixStack) pose : null; // PoseStack
    }

    @Override
    public void enableBlend() {
        try {
            RenderSystem.enableBlend();
            // Setting the default blend function along with blending lets the alpha in later draws
            // mix with the background.
            RenderSystem.defaultBlendFunc();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void disableBlend() {
        try {
            RenderSystem.disableBlend();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts corner coordinates into the size form that drawRect expects, and drawRect adds them
     * back. For example, x1 10 and x2 30 give width 20, and drawRect fills 10 to 30 again.
     */
    @Override
    public void fill(Object pose, int x1, int y1, int x2, int y2, int argb) {
        if (render == null) return;
        render.drawRect(pose, x1, y1, x2 - x1, y2 - y1, argb);
    }


    @Override
    public void drawShadow(Object pose, String text, int x, int y, int argb) {
        if (font == null) return;
        font.drawShadow(pose, text, x, y, argb);
    }

    @Override
    public int textWidth(String text) {
        return font == null ? 0 : font.width(text);
    }

    @Override
    public int lineHeight() {
        // The value 9 matches the font backend's own line height.
        return font == null ? 9 : font.lineHeight();
    }

    /**
     * A pose that is not a MatrixStack is ignored, so push, pop, translate and scale all silently
     * do nothing for it.
     */
    @Override
    public void pushPose(Object pose) {
        MatrixStack ms = cast(pose);
        if (ms != null) {
            try { ms.func_227860_a_(); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void popPose(Object pose) {
        MatrixStack ms = cast(pose);
        if (ms != null) {
            try { ms.func_227865_b_(); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void translate(Object pose, float x, float y, float z) {
        MatrixStack ms = cast(pose);
        if (ms != null) {
            try { ms.func_227861_a_(x, y, z); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void scale(Object pose, float sx, float sy, float sz) {
        MatrixStack ms = cast(pose);
        if (ms != null) {
            try { ms.func_227862_a_(sx, sy, sz); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void drawTexture(Object pose, PSResource texture, int x, int y, int w, int h, int argbTint) {
        if (render == null) return;
        render.drawTexture(pose, texture, x, y, w, h, argbTint);
    }
}
