/*
 * Forwards PSFont calls to a PSIFontBackend and turns each PSPose argument into its native object
 * first. The conversion goes through PSPoseFactory.unwrapNativePose, which is looked up by
 * reflection on every draw call. A null backend turns every method into a no-op or a fixed
 * fallback.
 */
package de.vallenix.purelog.internal.puresync.impl.render;

import de.vallenix.purelog.internal.puresync.render.PSFont;
import de.vallenix.purelog.internal.puresync.render.PSIFontBackend;
import de.vallenix.purelog.internal.puresync.render.PSPose;

import java.lang.reflect.Method;

/**
 * Adapter: {@link PSFont} → {@link PSIFontBackend}.
 */
public final class PSIFontAdapter implements PSFont {

    private final PSIFontBackend backend;
    private final PSPose pose;

    public PSIFontAdapter(PSIFontBackend backend, PSPose pose) {
        this.backend = backend;
        this.pose = pose;
    }

    /**
     * Returns the MatrixStack inside a PSPoseImpl and null for any other pose. A failed class or
     * method lookup also gives null, and PSIFontBackendImpl then draws nothing.
     */
    private static Object unwrap(PSPose p) {
        if (p == null) return null;
        try {
            Class<?> cls = Class.forName("de.vallenix.purelog.internal.puresync.impl.pose.PSPoseFactory");
            Method m = cls.getMethod("unwrapNativePose", PSPose.class);
            return m.invoke(null, p);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void draw(PSPose p, String text, int x, int y, int argb) {
        if (backend == null) return;
        backend.draw(unwrap(p), text, x, y, argb);
    }

    @Override
    public void drawShadow(PSPose p, String text, int x, int y, int argb) {
        if (backend == null) return;
        backend.drawShadow(unwrap(p), text, x, y, argb);
    }

    @Override
    public void drawScaled(PSPose p, String text, int x, int y, float s, int argb) {
        if (backend == null) return;
        backend.drawScaled(unwrap(p), text, x, y, s, argb);
    }

    @Override
    public int width(String text) {
        // With no backend, text measures as zero width.
        return backend == null ? 0 : backend.width(text);
    }

    @Override
    public int lineHeight() {
        // The value 9 matches what PSIFontBackendImpl reports, so layout stays the same with or
        // without a backend.
        return backend == null ? 9 : backend.lineHeight();
    }
}
