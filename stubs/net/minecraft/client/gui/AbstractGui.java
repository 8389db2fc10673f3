// Stand-in for the host: filled rectangles and blits of the bound texture.
package net.minecraft.client.gui;

import com.mojang.blaze3d.matrix.MatrixStack;

import standin.RenderFrame;

public class AbstractGui {
    public static void func_238467_a_(MatrixStack pose, int x0, int y0, int x1, int y1, int argb) {
        RenderFrame.fill(pose.standinPose(), Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), argb);
    }

    /** Draws the part (u, v, w, h) of a texW x texH texture at (x, y), w x h. */
    public static void func_238463_a_(MatrixStack pose, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        RenderFrame.blit(pose.standinPose(), x, y, w, h, u / texW, v / texH, (u + w) / texW, (v + h) / texH);
    }
}
