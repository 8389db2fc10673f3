// Stand-in for the host: the render state switches the project sets around its blits.
package com.mojang.blaze3d.systems;

import standin.RenderFrame;

public class RenderSystem {
    public static void enableBlend() {
        RenderFrame.setBlend(true);
    }

    public static void defaultBlendFunc() {
        // The stand-in blends only one way: source over destination by the source alpha.
    }

    public static void disableBlend() {
        RenderFrame.setBlend(false);
    }
}
