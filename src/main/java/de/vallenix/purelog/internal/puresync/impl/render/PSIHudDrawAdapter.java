/*
 * Implements PSHudDraw by forwarding every call to a PSIHudBackend and adding the pose object it
 * was built with to each backend call that takes one. The adapter keeps no state of its own beyond
 * these two fields. Pairing pushPose with popPose and enableBlend with disableBlend therefore
 * stays the caller's job; the calls are only passed through. With a null backend, every draw and
 * pose call does nothing, and the two measuring methods return fixed fallback values.
 */
package de.vallenix.purelog.internal.puresync.impl.render;

import de.vallenix.purelog.internal.puresync.render.PSHudDraw;
import de.vallenix.purelog.internal.puresync.render.PSIHudBackend;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

/** Impl: PSHudDraw delegiert an den backend, optionale Pose als opaques Token. */
public final class PSIHudDrawAdapter implements PSHudDraw {

    private final PSIHudBackend backend;
    /**
     * Opaque token handed unchanged to the backend; it is never read here, so a null pose is
     * passed on as is.
     */
    private final Object pose;

    public PSIHudDrawAdapter(final PSIHudBackend backend, final Object pose) {
        this.backend = backend;
        this.pose = pose;
    }

    @Override public void enableBlend() {
        if (this.backend != null) this.backend.enableBlend();
    }
    @Override public void disableBlend() {
        if (this.backend != null) this.backend.disableBlend();
    }
    @Override public void fill(final int x1, final int y1, final int x2, final int y2, final int argbColor) {
        if (this.backend != null) this.backend.fill(this.pose, x1, y1, x2, y2, argbColor);
    }
    @Override public void drawShadow(final String text, final int x, final int y, final int argbColor) {
        if (this.backend != null) this.backend.drawShadow(this.pose, text, x, y, argbColor);
    }
    @Override public int textWidth(final String text) {
        return this.backend == null ? 0 : this.backend.textWidth(text);
    }
    @Override public int lineHeight() {
        // Without a backend this returns a fixed 9, while textWidth reports 0 in the same case.
        return this.backend == null ? 9 : this.backend.lineHeight();
    }
    @Override public void pushPose() {
        if (this.backend != null) this.backend.pushPose(this.pose);
    }
    @Override public void popPose() {
        if (this.backend != null) this.backend.popPose(this.pose);
    }
    @Override public void translate(final float x, final float y, final float z) {
        if (this.backend != null) this.backend.translate(this.pose, x, y, z);
    }
    @Override public void scale(final float sx, final float sy, final float sz) {
        if (this.backend != null) this.backend.scale(this.pose, sx, sy, sz);
    }
    @Override public void drawTexture(final PSResource texture, final int x, final int y, final int w, final int h, final int argbTint) {
        if (this.backend != null) this.backend.drawTexture(this.pose, texture, x, y, w, h, argbTint);
    }
}
