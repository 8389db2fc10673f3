/*
 * Gathers size-limit icon draw requests during a frame and paints them together when draw runs.
 * Callers clear the list at the start of a frame, add one request per icon, then call draw once
 * after the other content. draw paints every icon first and then, in a second pass, a tooltip at
 * the mouse for each hovered icon, so no icon covers a tooltip.
 */
package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects requests for drawing size-limit icons during a frame and renders them at the end,
 * so they always appear above text and are not overdrawn.
 */
public final class LimitIconRequests
{
    /**
     * Day.month.year with 24-hour time, applied after converting the instant to the system default
     * zone.
     */
    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    // Tooltip box colors
    private static final int COLOR_TOOLTIP_BG = 0xF0101010;
    private static final int COLOR_TOOLTIP_BORDER = 0xFFFFFFFF;
    private static final int COLOR_TOOLTIP_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TOOLTIP_HINT = 0xFFB0B0B0;

    /**
     * Snapshot of one icon: its top-left corner, the limit shown in the tooltip, and an optional
     * oldest timestamp.
     */
    private static final class Request
    {
        final int x;
        final int y;
        final int limit;
        final Instant oldest;

        Request(int x, int y, int limit, Instant oldest)
        {
            this.x = x;
            this.y = y;
            this.limit = limit;
            this.oldest = oldest;
        }
    }

    private final List<Request> requests = new ArrayList<>();

    /**
     * Without this at the start of each frame, requests from earlier frames stay in the list and
     * are drawn again.
     */
    public void clear()
    {
        requests.clear();
    }

    public void add(int x, int y, int limit, Instant oldest)
    {
        requests.add(new Request(x, y, limit, oldest));
    }

    public void draw(GuiRenderer r, GuiInput in)
    {
        for (Request req : requests)
        {
            // All icons are drawn first; tooltips follow in a second pass so no icon paints
            // over them.
            r.drawTexture(LimitIconWidget.ICON, req.x, req.y, LimitIconWidget.SIZE, LimitIconWidget.SIZE, PSTint.WHITE);
        }
        // If several queued icons lie under the mouse, each draws its own tooltip, and later ones
        // cover earlier ones.
        for (Request req : requests)
        {
            boolean hovered = in.isMouseOver(req.x, req.y, LimitIconWidget.SIZE, LimitIconWidget.SIZE);
            if (hovered)
            {
                drawTooltip(r, in, req.limit, req.oldest);
            }
        }
    }

    private void drawTooltip(GuiRenderer r, GuiInput in, int limit, Instant oldest)
    {
        // Build tooltip lines
        final String title = PureSync.textTranslatable("purelog.limit.icon.tooltip.title").value().getString();
        // The {n} placeholder becomes the limit, so a limit of 500 yields the translated text with
        // "500" in its place.
        final String limitLine = PureSync.textTranslatable("purelog.limit.icon.tooltip.limit").value().getString()
                .replace("{n}", String.valueOf(limit));

        final String oldestLine;
        if (oldest != null)
        {
            final LocalDateTime dt = LocalDateTime.ofInstant(oldest, ZoneId.systemDefault());
            final String ts = dt.format(TS_FMT);
            oldestLine = PureSync.textTranslatable("purelog.limit.icon.tooltip.oldest").value().getString()
                    .replace("{ts}", ts);
        }
        else
        {
            oldestLine = null;
        }

        // Measure box
        List<String> lines = new ArrayList<>();
        lines.add(title);
        // This blank spacer still counts toward the box height.
        lines.add("");
        lines.add(limitLine);
        if (oldestLine != null)
            lines.add(oldestLine);

        int boxW = 0;
        for (String line : lines)
        {
            boxW = Math.max(boxW, r.textWidth(line));
        }
        boxW += 12;
        int lineH = r.textHeight() + 2;
        // With a text height of 9 and four lines, lineH is 11 and boxH is 4 * 11 + 8 = 52; the
        // width adds 6 px padding on each side.
        int boxH = lines.size() * lineH + 8;

        // Place next to the mouse by default
        int bx = in.mouseX() + 10;
        int by = in.mouseY() + 10;

        // Clamp to screen
        if (bx + boxW > r.screenWidthHint() - 4)
            bx = r.screenWidthHint() - 4 - boxW;
        // Edges are kept 4 px inside the renderer's screen hints. The left and top checks come
        // last, so a box larger than the screen is pinned at 4.
        if (by + boxH > r.screenHeightHint() - 4)
            by = r.screenHeightHint() - 4 - boxH;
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
            String line = lines.get(i);
            // Only the title uses the bright color; the spacer and detail lines use the grey hint
            // color.
            int color = (i == 0) ? COLOR_TOOLTIP_TEXT : COLOR_TOOLTIP_HINT;
            r.drawText(line, bx + 6, cy, color);
            cy += lineH;
        }
    }
}
