/*
 * Draws a left-to-right row of tabs from translated label keys and records each tab's screen
 * rectangle while drawing, so hover tooltips and click hit-testing work from the last frame's
 * layout. Within a frame, call render before renderTooltip and mouseClicked, because both read the
 * hover state and rectangles that render stores. The rectangle arrays hold 16 slots, so tabs from
 * index 16 onward are drawn but never clickable. Entries change only through add and clear.
 */
package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.util.ArrayList;
import java.util.List;

public final class SubTabBar {

    public static final int HEIGHT      = 16;
    public static final int PADDING_X   = 8;
    public static final int GAP         = 4;
    public static final long  TOOLTIP_DELAY_MS = 500L;

    private static final int COLOR_ACTIVE         = 0xFF3A3A3A;
    private static final int COLOR_INACTIVE       = 0xFF1A1A1A;
    private static final int COLOR_DISABLED       = 0xFF101010;
    private static final int COLOR_TEXT           = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM       = 0xFFB0B0B0;
    private static final int COLOR_TEXT_OFF       = 0xFF606060;
    private static final int COLOR_BORDER         = 0xFF404040;
    private static final int COLOR_TOOLTIP_BG     = 0xF0101010;
    private static final int COLOR_TOOLTIP_BORDER = 0xFFFFFFFF;

    public static final class Entry {
        public final String  labelKey;
        public final String  tooltipKey;
        public final boolean enabled;

        public Entry(String labelKey, String tooltipKey, boolean enabled) {
            this.labelKey   = labelKey;
            this.tooltipKey = tooltipKey;
            this.enabled    = enabled;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    /** Screen-x of each tab's start, captured during the last render() call. */
    private final int[] hitX = new int[16];
    /**
     * Parallel to hitX and filled in the same pass, so index i in all three arrays describes the
     * same tab.
     */
    private final int[] hitY = new int[16];
    private final int[] hitW = new int[16];

    /**
     * -1 means no enabled tab is under the mouse, which suppresses the tooltip.
     */
    private int  hoveredIndex = -1;
    private long hoverStartMs = 0L;

    private int barX, barY, barW, barH;

    public void clear() { entries.clear(); }

    public void add(String labelKey, String tooltipKey, boolean enabled) {
        entries.add(new Entry(labelKey, tooltipKey, enabled));
    }

    public int size() { return entries.size(); }

    public int render(GuiRenderer r, GuiInput in, int x, int y, int w, int activeIndex) {
        // With no entries nothing is drawn, and barH becomes 0 so that lastHeight also reports 0.
        if (entries.isEmpty()) {
            barH = 0;
            return 0;
        }
        barX = x; barY = y; barW = w; barH = HEIGHT;

        int cx = x, idx = 0, newHover = -1;
        for (Entry e : entries) {
            String label = PureSync.textTranslatable(e.labelKey).value().getString();
            // The width comes from the translated text. A 40 px label gives 40 + 16 = 56 px, and
            // the next tab starts 56 + 4 = 60 px further right.
            int stW = r.textWidth(label) + PADDING_X * 2;

            boolean active = (idx == activeIndex);
            // Disabled is checked first, so a disabled tab at activeIndex still uses the disabled
            // colours.
            int bg = !e.enabled ? COLOR_DISABLED : active ? COLOR_ACTIVE : COLOR_INACTIVE;
            int fg = !e.enabled ? COLOR_TEXT_OFF : active ? COLOR_TEXT   : COLOR_TEXT_DIM;

            r.drawRect(cx, y, stW, HEIGHT, bg);
            r.drawBorder(cx, y, stW, HEIGHT, 1, COLOR_BORDER);
            r.drawText(label, cx + PADDING_X, y + 4, fg);

            if (idx < hitX.length) { hitX[idx] = cx; hitY[idx] = y; hitW[idx] = stW; }
            // Disabled tabs are never hovered, so they get no tooltip.
            if (e.enabled && in.isMouseOver(cx, y, stW, HEIGHT)) newHover = idx;

            cx += stW + GAP;
            idx++;
        }

        // The timer restarts only when the hovered tab changes, so steady hovering across frames
        // builds up toward the tooltip delay.
        if (newHover != hoveredIndex) {
            hoveredIndex = newHover;
            hoverStartMs = System.currentTimeMillis();
        }
        return HEIGHT;
    }

    public void renderTooltip(GuiRenderer r, GuiInput in, int screenW, int screenH) {
        if (hoveredIndex < 0 || hoveredIndex >= entries.size()) return;
        if (System.currentTimeMillis() - hoverStartMs < TOOLTIP_DELAY_MS) return;
        Entry e = entries.get(hoveredIndex);
        if (e.tooltipKey == null || e.tooltipKey.isEmpty()) return;
        String text = PureSync.textTranslatable(e.tooltipKey).value().getString();
        if (text == null || text.isEmpty()) return;

        int tw = r.textWidth(text) + 8;
        int th = r.textHeight() + 6;
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        // Shifts the tooltip back inside the screen. With screenW 320, mouse x 300 and tw 60, tx
        // is 308, and 368 > 320 moves it to 260.
        if (tx + tw > screenW) tx = screenW - tw;
        if (ty + th > screenH) ty = screenH - th;

        r.drawRect(tx, ty, tw, th, COLOR_TOOLTIP_BG);
        r.drawBorder(tx, ty, tw, th, 1, COLOR_TOOLTIP_BORDER);
        r.drawText(text, tx + 4, ty + 3, 0xFFFFFFFF);
    }

    /** Returns the index of the tab clicked, or -1 if none. */
    public int mouseClicked(GuiInput in) {
        // Uses the rectangles from the previous render and returns the first enabled tab whose
        // area got the left click.
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (!e.enabled) continue;
            if (i >= hitX.length) continue;
            if (in.wasLeftClick(hitX[i], hitY[i], hitW[i], HEIGHT)) return i;
        }
        return -1;
    }

    public int lastHeight() { return barH; }
}
