package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * A reusable "?" icon that shows a rich tooltip on hover and follows the mouse.
 *
 * <p>
 * Use when a label is not enough and you want to show a longer explanation.
 *
 * <h3>Usage</h3>
 * 
 * <pre>{@code
 * // render
 * helpIcon.setPosition(left + 240, top + 20);
 * helpIcon.render(r, in);
 * 
 * // later (e.g., at end of render())
 * helpIcon.renderTooltip(r, in, "Some long help text...", ctx.screenWidth(), ctx.screenHeight());
 * }</pre>
 */
public final class HelpIconWidget
{
    private static final int SIZE = 12;

    private static final int COLOR_BG = 0xFF1A2A4A;
    private static final int COLOR_BG_HOVER = 0xFF2A3A6A;
    private static final int COLOR_BORDER = 0xFF606060;
    private static final int COLOR_TEXT = 0xFFB0D0FF;

    // Tooltip box colors
    private static final int COLOR_TOOLTIP_BG = 0xF0101010;
    private static final int COLOR_TOOLTIP_BORDER = 0xFFFFFFFF;
    private static final int COLOR_TOOLTIP_TEXT = 0xFFFFFFFF;

    private int x;
    private int y;

    /**
     * Visibility flag: set by setPosition, cleared by resetFrame. While false, isMouseOver reports
     * no hover, so no tooltip shows for an icon not placed this frame.
     */
    private boolean renderedThisFrame = false;

    public HelpIconWidget()
    {
    }

    /** Set top-left position. Call this before {@link #render(GuiRenderer, GuiInput)}. */
    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
        this.renderedThisFrame = true; // implicit visibility
    }

    public int x()
    {
        return x;
    }

    public int y()
    {
        return y;
    }

    public int size()
    {
        return SIZE;
    }

    /** Reset the visibility flag. Call at the beginning of the screen's render(). */
    public void resetFrame()
    {
        renderedThisFrame = false;
    }

    /** True if {@link #setPosition(int, int)} was called since the last {@link #resetFrame()}. */
    public boolean isRenderedThisFrame()
    {
        return renderedThisFrame;
    }

    /** Hover test against the set position. */
    public boolean isMouseOver(GuiInput in)
    {
        if (!renderedThisFrame)
            return false;
        return in.isMouseOver(x, y, SIZE, SIZE);
    }

    public void render(GuiRenderer r, GuiInput in)
    {
        // This hover highlight checks only the rectangle, not the visibility flag.
        boolean hover = in.isMouseOver(x, y, SIZE, SIZE);

        r.drawRect(x, y, SIZE, SIZE, hover ? COLOR_BG_HOVER : COLOR_BG);
        r.drawBorder(x, y, SIZE, SIZE, 1, COLOR_BORDER);

        // Draw a simple "?" in the center.
        r.drawCenteredText("?", x + SIZE / 2, y + (SIZE - r.textHeight()) / 2, COLOR_TEXT);
    }

    /**
     * Renders the tooltip box next to the mouse (if hovered). Call at the end of
     * {@code Screen#render(...)}
     * so it draws on top of other widgets.
     */
    public void renderTooltip(GuiRenderer r, GuiInput in, String text, int screenW, int screenH)
    {
        renderTooltip(r, in, text, screenW, screenH, 280);
    }

    /**
     * Renders the tooltip box next to the mouse (if hovered). Call at the end of
     * {@code Screen#render(...)}
     * so it draws on top of other widgets.
     */
    public void renderTooltip(GuiRenderer r, GuiInput in, String text, int screenW, int screenH, int maxTooltipWidth)
    {
        if (!isMouseOver(in) || text == null || text.isEmpty())
            return;

        // Widths below 120, zero or negative included, are raised to 120.
        int maxW = Math.max(120, maxTooltipWidth);

        List<String> lines = wrap(r, text, maxW);

        int boxW = 0;
        for (String line : lines)
            boxW = Math.max(boxW, r.textWidth(line));
        // Adds 6 px padding on each side, matching the text offset of bx + 6.
        boxW += 12;
        int lineH = r.textHeight() + 2;
        // 4 px above and below the lines; e.g. three lines at text height 9 give lineH 11 and boxH
        // 3 * 11 + 8 = 41.
        int boxH = lines.size() * lineH + 8;

        int bx = in.mouseX() + 10;
        int by = in.mouseY() + 10;

        // Prefer showing the tooltip ABOVE the icon if we'd overflow vertically.
        if (by + boxH > screenH)
        {
            // Measured from the icon's top, not the mouse, leaving a 6 px gap above the icon.
            int above = y - boxH - 6;
            if (above >= 0)
                by = above;
            else
                by = screenH - boxH;
        }

        // Right and bottom are clamped before left and top, so a box larger than the screen starts
        // at 0.
        if (bx + boxW > screenW)
            bx = screenW - boxW;
        if (bx < 0)
            bx = 0;
        if (by < 0)
            by = 0;

        r.drawRect(bx, by, boxW, boxH, COLOR_TOOLTIP_BG);
        r.drawBorder(bx, by, boxW, boxH, 1, COLOR_TOOLTIP_BORDER);

        int ty = by + 4;
        for (String line : lines)
        {
            r.drawText(line, bx + 6, ty, COLOR_TOOLTIP_TEXT);
            ty += lineH;
        }
    }

    private static List<String> wrap(GuiRenderer r, String text, int maxWidth)
    {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty())
            return out;

        // The -1 limit keeps trailing empty segments, so blank lines, including one after a final
        // newline, stay in the tooltip.
        for (String rawLine : text.split("\\n", -1))
        {
            if (rawLine.isEmpty())
            {
                out.add("");
                continue;
            }

            // A line of only spaces yields no words and adds no line, unlike an empty line.
            String[] words = rawLine.split(" ");
            StringBuilder line = new StringBuilder();
            for (String w : words)
            {
                String candidate = line.length() == 0 ? w : line + " " + w;
                if (r.textWidth(candidate) <= maxWidth)
                {
                    line.setLength(0);
                    line.append(candidate);
                }
                else
                {
                    // A single word wider than maxWidth is never split; it gets its own line and
                    // the box grows past maxWidth.
                    if (line.length() > 0)
                        out.add(line.toString());
                    line.setLength(0);
                    line.append(w);
                }
            }
            if (line.length() > 0)
                out.add(line.toString());
        }
        return out;
    }
}
