package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

/**
 * Hand-rolled button widget: a filled rectangle with a border, plus either
 * centred text, a scaled text glyph or a texture icon, all drawn through
 * GuiRenderer.
 */
public final class ButtonWidget {
    private final String label;
    private final String iconText; // short icon glyph or texture name
    private final Handler onClick;

    /**
     * Bounds stay 0 until one of the setBounds methods runs.
     */
    private int x, y, w, h;
    private boolean enabled = true;
    // Optional custom colors. -1 means "use the default".
    private int customBg = -1, customBgHover = -1, customTextColor = -1;

    private static final int PADDING_X = 6;
    private static final int MIN_W = 20;
    private static final int MIN_H = 14;

    public interface Handler { void onClick(); }

    public ButtonWidget(String label, Handler onClick) {
        this(label, null, onClick);
    }

    public ButtonWidget(String label, String iconText, Handler onClick) {
        this.label = label == null ? "" : label;
        this.iconText = iconText;
        this.onClick = onClick;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x; this.y = y;
        // Requested sizes below 20x14 are raised to that minimum.
        this.w = Math.max(MIN_W, w);
        this.h = Math.max(MIN_H, h);
    }

    /** Compute width from text and right-align within a panel. Width = text + padding. */
    public void setBoundsRightAligned(GuiRenderer r, int right, int y, int h) {
        setBoundsRightAlignedMin(r, right, y, h, MIN_W);
    }

    public void setBoundsRightAlignedMin(GuiRenderer r, int right, int y, int h, int minWidth) {
        int textW = r.textWidth(visibleText());
        // The width is the largest of MIN_W, minWidth and text+12. Text 50 px wide gives 62.
        int needed = Math.max(Math.max(MIN_W, minWidth), textW + PADDING_X * 2);
        this.w = needed;
        this.h = Math.max(MIN_H, h);
        // The right edge lands exactly on right, and the button grows leftward.
        this.x = right - needed;
        this.y = y;
    }

    public void setBoundsLeftAlignedMin(GuiRenderer r, int left, int y, int h, int minWidth) {
        int textW = r.textWidth(visibleText());
        int needed = Math.max(Math.max(MIN_W, minWidth), textW + PADDING_X * 2);
        this.w = needed;
        this.h = Math.max(MIN_H, h);
        this.x = left;
        this.y = y;
    }

    /**
     * This ignores any minWidth, so it can be smaller than the width set by the *Min variants.
     */
    public int  width(GuiRenderer r)  { return Math.max(MIN_W, r.textWidth(visibleText()) + PADDING_X * 2); }

    public int  x() { return x; }
    public int  y() { return y; }
    public int  w() { return w; }
    public int  h() { return h; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean v) { this.enabled = v; }

    public String label() { return label; }
    public String iconText() { return iconText; }

    /** Override the default palette. Pass -1 to keep the default. */
    public void setBackgroundColors(int bg, int bgHover) { this.customBg = bg; this.customBgHover = bgHover; }
    public void setTextColor(int argb) { this.customTextColor = argb; }

    /** Hover tooltip text. null or empty = no tooltip. */
    private String tooltipText = null;
    /**
     * Empty text is stored as null, so hasTooltip only has to check for null.
     */
    public void setTooltip(String text) { this.tooltipText = (text == null || text.isEmpty()) ? null : text; }
    public String tooltip() { return tooltipText; }
    public boolean hasTooltip() { return tooltipText != null; }

    /** When > 1.0, any non-empty iconText is rendered at this scale instead of
     * the text font. 1.0 (default) keeps normal rendering. */
    private float iconScale = 1.0f;
    /**
     * Values below 1 are raised to 1. The scaled path in render runs only when the scale is above
     * 1.
     */
    public void setIconScale(float scale) { this.iconScale = Math.max(1.0f, scale); }
    public float iconScale() { return iconScale; }

    /**
     * This is also used for sizing, so a texture icon's width comes from the width of its name as
     * text.
     */
    private String visibleText() { return iconText != null && !iconText.isEmpty() ? iconText : label; }

    /** True when the visible icon string looks like a PureSync texture name
     * (an identifier containing '_' or '.') rather than a short text glyph.
     * Heuristic. */
    private boolean isTextureIcon() {
        if (iconText == null || iconText.isEmpty()) return false;
        // Any '_' or '.' makes the icon load as a texture, so a text glyph with either character
        // is treated as one too.
        return iconText.indexOf('_') >= 0 || iconText.indexOf('.') >= 0;
    }

    public void render(GuiRenderer r, GuiInput in) {
        // A disabled button never shows hover.
        boolean hover = enabled && in.isMouseOver(x, y, w, h);
        // -1 is 0xFFFFFFFF as an int, so opaque white reads as "use the default" and can't be
        // picked as a custom colour.
        int bgNormal = customBg    != -1 ? customBg    : COLOR_BG;
        int bgHover  = customBgHover != -1 ? customBgHover : COLOR_BG_HOVER;
        int bg = !enabled ? COLOR_BG_DISABLED : (hover ? bgHover : bgNormal);
        r.drawRect(x, y, w, h, bg);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);
        int textColor;
        if      (!enabled)              textColor = COLOR_TEXT_DISABLED;
        else if (customTextColor != -1) textColor = customTextColor;
        else                            textColor = COLOR_TEXT;

        if (isTextureIcon()) {
            // Texture icon — render via PureSync. Padded square so we don't
            // overflow the border; any failure is swallowed and only the
            // bg + border remain.
            int iconSize = Math.min(w - 4, h - 4);
            int iconX = x + (w - iconSize) / 2;
            int iconY = y + (h - iconSize) / 2;
            try {
                // The texture path is purelog:textures/gui/<iconText>.png.
                PSResource loc = PureSync.resource(
                                "purelog", "textures/gui/" + iconText + ".png").value();
                r.drawTexture(loc, iconX, iconY, iconSize, iconSize,
                        enabled ? PSTint.WHITE
                                : PSTint.DIM_40);
            } catch (Throwable ignored) {}
        } else if (iconText != null && !iconText.isEmpty() && iconScale > 1.0f) {
            // Scaled text glyph — bigger than the default font but not a
            // full texture. Centred on the button.
            int scaledH = Math.round(r.textHeight() * iconScale);
            // For example, a text height of 9 at scale 1.5 rounds to 14 px, which is centred
            // vertically.
            int iconY = y + (h - scaledH) / 2;
            r.drawCenteredTextScaled(iconText, x + w / 2, iconY, iconScale, textColor);
        } else {
            r.drawCenteredText(visibleText(), x + w / 2, y + (h - r.textHeight()) / 2, textColor);
        }
    }

    /** Returns true if the click landed on this button (and the handler fired). */
    public boolean mouseClicked(GuiInput in) {
        // A disabled button returns false, so the caller can pass the click on to other widgets.
        if (!enabled) return false;
        if (in.wasLeftClick(x, y, w, h)) {
            // A click on the button counts as handled even when there is no handler.
            if (onClick != null) onClick.onClick();
            return true;
        }
        return false;
    }

    /** True if the cursor is currently over this button. */
    public boolean isMouseOver(GuiInput in) {
        return in.isMouseOver(x, y, w, h);
    }

    private static final int COLOR_BG          = 0xFF2A2A2A;
    private static final int COLOR_BG_HOVER    = 0xFF3A3A3A;
    private static final int COLOR_BG_DISABLED = 0xFF1A1A1A;
    private static final int COLOR_BORDER      = 0xFF606060;
    private static final int COLOR_TEXT        = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DISABLED = 0xFF808080;
}
