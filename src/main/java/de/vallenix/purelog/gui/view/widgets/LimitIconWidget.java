package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Small, square icon that indicates a size limit (e.g., newest N entries).
 *
 * <p>
 * Designed to be rendered next to labels/fields. Supports:
 * <ul>
 * <li>Normal icon rendering (8×8)</li>
 * <li>Rich tooltip next to the icon (title + details)</li>
 * </ul>
 *
 * <p>
 * Typical usage in a screen's {@code render()}:
 *
 * <pre>{@code
 * limitIcon.resetFrame();
 * limitIcon.setPosition(x, y);
 * limitIcon.render(r, in);
 *
 * // At the end of render() (to be on top)
 * limitIcon.renderTooltip(r, in, limit, oldest, screenW, screenH);
 * }</pre>
 */
public final class LimitIconWidget
{
    public static final int SIZE = 8;

    /**
     * Resolved once when the class loads; LimitIconRequests draws this same texture at the same
     * size.
     */
    public static final PSResource ICON = PureSync.resource("purelog", "textures/gui/limit_icon_32.png").value();

    // Tooltip colors
    private static final int COLOR_TOOLTIP_BG = 0xF0101010;
    private static final int COLOR_TOOLTIP_BORDER = 0xFFFFFFFF;
    private static final int COLOR_TOOLTIP_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TOOLTIP_HINT = 0xFFB0B0B0;

    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    private int x;
    private int y;

    /**
     * Set by setPosition, cleared by resetFrame; isMouseOver, and so the tooltip, ignores the icon
     * until it is placed in the current frame.
     */
    private boolean renderedThisFrame = false;

    public LimitIconWidget()
    {
    }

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

    public void resetFrame()
    {
        this.renderedThisFrame = false;
    }

    public boolean isRenderedThisFrame()
    {
        return renderedThisFrame;
    }

    public boolean isMouseOver(GuiInput in)
    {
        if (!renderedThisFrame)
            return false;
        return in.isMouseOver(x, y, SIZE, SIZE);
    }

    public void render(GuiRenderer r, GuiInput in)
    {
        // Draws whether or not the visibility flag is set, and has no hover state.
        r.drawTexture(ICON, x, y, SIZE, SIZE, PSTint.WHITE);
    }

    /**
     * Draw rich tooltip if hovered.
     * Call this AFTER other widgets to ensure it is drawn on top.
     */
    public void renderTooltip(GuiRenderer r, GuiInput in, int limit, Instant oldest, int screenW, int screenH)
    {
        if (!isMouseOver(in))
            return;

        // Build tooltip lines
        final List<String> lines = new ArrayList<>();
        final String title = PureSync.textTranslatable("purelog.limit.icon.tooltip.title").value().getString();
        final String limitLine = PureSync.textTranslatable("purelog.limit.icon.tooltip.limit").value().getString()
                .replace("{n}", String.valueOf(limit));

        lines.add(title);
        lines.add("");
        lines.add(limitLine);

        if (oldest != null)
        {
            // Default time zone, formatted as day.month.year with 24-hour time.
            final LocalDateTime dt = LocalDateTime.ofInstant(oldest, ZoneId.systemDefault());
            final String ts = dt.format(TS_FMT);
            lines.add(PureSync.textTranslatable("purelog.limit.icon.tooltip.oldest").value().getString()
                    .replace("{ts}", ts));
        }

        // Calculate tooltip metrics
        int boxW = 0;
        for (String line : lines)
            boxW = Math.max(boxW, r.textWidth(line));
        boxW += 12;
        int lineH = r.textHeight() + 2;
        // E.g. title, spacer and limit line at text height 9: lineH 11, boxH 3 * 11 + 8 = 41.
        int boxH = lines.size() * lineH + 8;

        // Place below the icon by default
        int bx = x + SIZE + 4;
        int by = y + SIZE + 4;

        // Clamp to screen
        if (bx + boxW > screenW - 4)
            bx = screenW - 4 - boxW;
        // Falls back to 4 px above the icon only if that stays at least 4 px from the top;
        // otherwise the box is pinned to the bottom margin.
        if (by + boxH > screenH - 4)
        {
            // Try placing above the icon
            final int alt = y - boxH - 4;
            by = (alt >= 4) ? alt : (screenH - 4 - boxH);
        }
        // Applied last, so the 4 px left and top margins win when the box is larger than the
        // screen.
        if (bx < 4)
            bx = 4;
        if (by < 4)
            by = 4;

        // Background + border
        r.drawRect(bx, by, boxW, boxH, COLOR_TOOLTIP_BG);
        r.drawBorder(bx, by, boxW, boxH, 1, COLOR_TOOLTIP_BORDER);

        // Text
        int cy = by + 4;
        for (int i = 0; i < lines.size(); i++)
        {
            final String line = lines.get(i);
            final int color = (i == 0) ? COLOR_TOOLTIP_TEXT : COLOR_TOOLTIP_HINT;
            r.drawText(line, bx + 6, cy, color);
            cy += lineH;
        }
    }
}
