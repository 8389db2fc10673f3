/*
 * Binds a PSIGuiRenderBackend to one pose object, so callers can draw without passing the pose
 * each time. Every draw forwards the stored pose and its arguments unchanged. With a null backend,
 * draws do nothing and queries return the same fallbacks the client backend uses: width 0, height
 * 9, a 320 by 240 screen and no texture.
 */
package de.vallenix.purelog.internal.puresync.impl.render;

import de.vallenix.purelog.internal.puresync.render.PSGuiRenderer;
import de.vallenix.purelog.internal.puresync.render.PSIGuiRenderBackend;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

/**
 * Adapter: {@link PSGuiRenderer} → {@link PSIGuiRenderBackend}.
 */
public final class PSIGuiRendererAdapter implements PSGuiRenderer {

    private final PSIGuiRenderBackend backend;
    /**
     * Passed through unchanged. With PSIGuiRenderBackendImpl it must be a MatrixStack, or every
     * draw is silently skipped. This takes a native pose, not a PSPose.
     */
    private final Object pose;

    /**
     * Neither argument is checked here; a null backend is handled in each call instead.
     */
    public PSIGuiRendererAdapter(PSIGuiRenderBackend backend, Object pose) {
        this.backend = backend;
        this.pose = pose;
    }

    @Override
    public void drawRect(int x, int y, int w, int h, int color) {
        if (backend == null) return;
        backend.drawRect(pose, x, y, w, h, color);
    }

    @Override
    public void drawBorder(int x, int y, int w, int h, int thickness, int color) {
        if (backend == null) return;
        backend.drawBorder(pose, x, y, w, h, thickness, color);
    }

    @Override
    public void drawText(String text, int x, int y, int color) {
        if (backend == null) return;
        backend.drawText(pose, text, x, y, color);
    }

    @Override
    public void drawCenteredText(String text, int centerX, int y, int color) {
        if (backend == null) return;
        backend.drawCenteredText(pose, text, centerX, y, color);
    }

    @Override
    public void drawTextScaled(String text, int x, int y, float scale, int argb) {
        if (backend == null) return;
        backend.drawTextScaled(pose, text, x, y, scale, argb);
    }

    @Override
    public void drawCenteredTextScaled(String text, int centerX, int y, float scale, int argb) {
        if (backend == null) return;
        backend.drawCenteredTextScaled(pose, text, centerX, y, scale, argb);
    }

    @Override
    public void drawTextScaledShadow(String text, int x, int y, float scale, int argb) {
        if (backend == null) return;
        backend.drawTextScaledShadow(pose, text, x, y, scale, argb);
    }

    @Override
    public int textWidth(String text) {
        return backend == null ? 0 : backend.textWidth(text);
    }

    @Override
    public int textHeight() {
        return backend == null ? 9 : backend.textHeight();
    }

    @Override
    public int screenWidthHint() {
        // The values 320 and 240 match the fallbacks in PSIGuiRenderBackendImpl.
        return backend == null ? 320 : backend.screenWidthHint();
    }

    @Override
    public int screenHeightHint() {
        return backend == null ? 240 : backend.screenHeightHint();
    }

    @Override
    public void drawTexture(PSResource texture, int x, int y, int w, int h, int argbTint) {
        if (backend == null) return;
        backend.drawTexture(pose, texture, x, y, w, h, argbTint);
    }

    @Override
    public boolean textureExists(PSResource texture) {
        // Short-circuits, so a null backend reports the texture as absent without any lookup.
        return backend != null && backend.textureExists(texture);
    }

}
