// Stand-in for the host: the pose stack of 2D transforms that fills, blits and text are drawn through.
package com.mojang.blaze3d.matrix;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class MatrixStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public MatrixStack() {
        stack.addLast(new AffineTransform());
    }

    public void func_227860_a_() {
        stack.addLast(new AffineTransform(stack.getLast()));
    }

    public void func_227865_b_() {
        stack.removeLast();
    }

    public void func_227861_a_(double x, double y, double z) {
        stack.getLast().translate(x, y);
    }

    public void func_227862_a_(float x, float y, float z) {
        stack.getLast().scale(x, y);
    }

    /** The host's drawing reads the current transform. */
    public AffineTransform standinPose() {
        return stack.getLast();
    }
}
