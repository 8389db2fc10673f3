/*
 * Implements GuiRenderer on vanilla GUI drawing. Every call goes through the PoseStack given at
 * construction and the client font captured at that moment, so an instance is tied to that pose.
 * Rectangles, borders and text map directly onto GuiComponent and Font calls. Scaled text wraps
 * the pose in push, translate, scale and pop so later draws are unaffected. Texture checks report
 * false on any failure.
 */
package de.vallenix.purelog.gui.view;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.resources.ResourceLocation;

public final class VanillaRenderer implements GuiRenderer {

    private final PoseStack pose;
    private final Font font;

    public VanillaRenderer(PoseStack pose) {
        this.pose = pose;
        this.font = Minecraft.m_91087_().f_91062_;
    }

    @Override
    public void drawRect(int x, int y, int w, int h, int argbColor) {
        // Converts width and height into the far corner (x+w, y+h) that the fill call expects.
        GuiComponent.m_93172_(pose, x, y, x + w, y + h, argbColor);
    }

    /**
     * Four strips of the given thickness lie inside the rectangle: a 1-pixel border on a 20x10 box
     * fills rows y and y+9 and columns x and x+19, and leaves the interior untouched.
     */
    @Override
    public void drawBorder(int x, int y, int w, int h, int thickness, int argbColor) {
        // Top
        GuiComponent.m_93172_(pose, x, y, x + w, y + thickness, argbColor);
        // Bottom
        GuiComponent.m_93172_(pose, x, y + h - thickness, x + w, y + h, argbColor);
        // Left
        GuiComponent.m_93172_(pose, x, y, x + thickness, y + h, argbColor);
        // Right
        GuiComponent.m_93172_(pose, x + w - thickness, y, x + w, y + h, argbColor);
    }

    @Override
    public void drawText(String text, int x, int y, int argbColor) {
        font.m_92883_(pose, text, x, y, argbColor);
    }

    @Override
    public void drawCenteredText(String text, int centerX, int y, int argbColor) {
        int w = font.m_92895_(text);
        // Integer halving: a 25-pixel string centred at 100 starts at 100-12=88.
        font.m_92883_(pose, text, centerX - w / 2, y, argbColor);
    }

    /**
     * Scale-aware text draw via {@link PoseStack} push/scale/translate. The scale is
     * applied around (x, y) as the origin so the text grows / shrinks in place.
     */
    @Override
    public void drawTextScaled(String text, int x, int y, float scale, int argbColor) {
        // A scale of exactly 1 skips the pose push entirely.
        if (scale == 1.0f) { drawText(text, x, y, argbColor); return; }
        pose.m_85836_();
        pose.m_85837_(x, y, 0.0);
        pose.m_85841_(scale, scale, 1f);
        // Draws at the origin because the translate already moved there, so scaling grows or
        // shrinks from (x, y) instead of from the screen corner.
        font.m_92883_(pose, text, 0.0f, 0.0f, argbColor);
        // Each push needs this pop, or every later draw would inherit the translate and scale.
        pose.m_85849_();
    }

    @Override
    public void drawCenteredTextScaled(String text, int centerX, int y, float scale, int argbColor) {
        // approximate centering: measure unscaled width, scale, then subtract half of the
        // scaled width to keep the visual center fixed at centerX
        int w = font.m_92895_(text);
        // Example: a 40-pixel string at scale 0.75 gives round(15)=15, so drawing starts at
        // centerX-15.
        int halfScaled = Math.round(w * scale / 2f);
        drawTextScaled(text, centerX - halfScaled, y, scale, argbColor);
    }

    @Override
    public int textWidth(String text) {
        return font.m_92895_(text);
    }

    @Override
    public int textHeight() {
        // Vanilla font line height
        return 9;
    }

    @Override
    public int screenWidthHint() {
        // Read from the client on each call rather than cached like the font, so it reflects the
        // current value.
        return Minecraft.m_91087_().m_91268_().m_85445_();
    }

    @Override
    public int screenHeightHint() {
        return Minecraft.m_91087_().m_91268_().m_85446_();
    }

    @Override
    public void drawTexture(ResourceLocation texture, int x, int y, int w, int h) {
        // Source image assumed same dims as the on-screen rect
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157456_(0, texture);
        // UV starts at 0,0 and the texture size passed equals the drawn size, so the whole image
        // is drawn once, without tiling or cropping.
        GuiComponent.m_93133_(pose, x, y, 0.0F, 0.0F, w, h, w, h);
        RenderSystem.m_69461_();
    }

    @Override
    public boolean textureExists(ResourceLocation texture) {
        if (texture == null) return false;
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return false;
            // True only when the client's resource lookup returns a present Optional; a null
            // texture, no client or any Throwable gives false.
            return mc.m_91098_().m_213713_(texture).isPresent();
        } catch (Throwable t) {
            return false;
        }
    }
}
