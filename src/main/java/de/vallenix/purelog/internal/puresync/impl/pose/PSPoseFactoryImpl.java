/*
 * Wraps a MatrixStack in the PSPose interface, so platform-neutral code can push, pop, translate
 * and scale without seeing the native type. PSPoseFactory.unwrapNativePose reads the inner field
 * back out for backends that need the MatrixStack itself.
 */
package de.vallenix.purelog.internal.puresync.impl.pose;

import com.mojang.blaze3d.matrix.MatrixStack;

import de.vallenix.purelog.internal.puresync.render.PSPose;

/**
 * MatrixStack-Fabrik.
 */
public final class PSPoseFactoryImpl implements PSPoseFactory {

    static final class PSPoseImpl implements PSPose {
        public final MatrixStack inner;

        public PSPoseImpl(MatrixStack inner) {
            this.inner = inner;
        }

        @Override
        public void pushPose() {
            inner.func_227860_a_();
        }

        @Override
        public void popPose() {
            inner.func_227865_b_();
        }

        @Override
        public void translate(float x, float y, float z) {
            inner.func_227861_a_(x, y, z);
        }

        @Override
        public void scale(float sx, float sy, float sz) {
            inner.func_227862_a_(sx, sy, sz);
        }
    }

    @Override
    public PSPose createEmpty() {
        // Each call gets its own new stack, not shared with any render pass.
        return new PSPoseImpl(new MatrixStack());
    }

    @Override
    public PSPose wrapPose(Object nativePose) {
        // Anything other than a MatrixStack, null included, gives null instead of a wrapper.
        if (!(nativePose instanceof MatrixStack)) return null;
        return new PSPoseImpl((MatrixStack) nativePose);
    }
}
