package de.vallenix.purelog.gui.view;

import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

/**
 * Backend-agnostic 2D drawing façade. Used by all PureLog screens to render
 * primitives, text and PureSync-resolved textures.
 */
public interface GuiRenderer {
    // ------------------------------------------------------------------
    // 2D primitives
    // ------------------------------------------------------------------

    void drawRect(int x, int y, int width, int height, int color);

    /**
     * Takes two colours: one fills the rect, the other draws its outline.
     */
    void drawBorder(int x, int y, int width, int height, int fillColor, int borderColor);

    // ------------------------------------------------------------------
    // Text
    // ------------------------------------------------------------------

    void drawText(String text, int x, int y, int color);

    /**
     * Here x is where the text is centred, not its left edge.
     */
    void drawCenteredText(String text, int x, int y, int color);

    void drawTextScaled(String text, int x, int y, float scale, int color);

    void drawCenteredTextScaled(String text, int x, int y, float scale, int color);

    void drawTextScaledShadow(String text, int x, int y, float scale, int color);

    int textWidth(String text);

    int textHeight();

    // ------------------------------------------------------------------
    // Screen bounds (reference space used throughout the GUI)
    // ------------------------------------------------------------------

    int screenWidthHint();

    int screenHeightHint();

    // ------------------------------------------------------------------
    // PureSync textures
    // ------------------------------------------------------------------

    /**
     * Renders the texture behind {@code resource} into the rect
     * (x, y, width, height).
     */
    void drawTexture(PSResource resource, int x, int y, int width, int height, PSTint tint);

    /** True iff the resource resolves to an existing texture. */
    boolean textureExists(PSResource resource);
}
