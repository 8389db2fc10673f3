// Stand-in for the host: the current colour that tints blits.
package com.mojang.blaze3d.platform;

import standin.RenderFrame;

public class GlStateManager {
    public static void func_227702_d_(float r, float g, float b, float a) {
        RenderFrame.setColor(r, g, b, a);
    }
}
