package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Hand-rolled select widget.
 *
 * Closed state: shows current value with a chevron.
 * Open state: a panel below the widget lists every option; clicking one selects it.
 */
public final class DropdownWidget {
    /**
     * labels, tooltips and disabledFlags line up by index. Only labels and disabledFlags are kept
     * the same length here.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<String> tooltips = new ArrayList<>();
    // Per-row disabled flag — disabled rows render dim, ignore click, and
    // the tooltip-on-hover doesn't fire.
    private final List<Boolean> disabledFlags = new ArrayList<>();
    private final Handler onSelect;

    private static final int ROW_H = 16;
    private static final int ARROW_W = 12;

    private int x, y, w;
    /**
     * Starts at 0 even with no labels. selectedLabel then shows "-".
     */
    private int selected = 0;
    private boolean open = false;

    public interface Handler { void onSelect(int index); }

    public DropdownWidget(Handler onSelect) {
        this.onSelect = onSelect;
    }

    /** Replace the option list. Clears any disabled flags so callers don't have to. */
    public void setLabels(List<String> newLabels) {
        labels.clear();
        disabledFlags.clear();
        if (newLabels != null) {
            labels.addAll(newLabels);
            // New labels always start with every row enabled.
            for (int i = 0; i < newLabels.size(); i++) disabledFlags.add(false);
        }
    }

    /** One tooltip line per label, displayed in a small panel near the open
     * dropdown when the user hovers a row. null/empty entries are allowed
     * (no tooltip for that row). setLabels() does not touch the tooltips,
     * so they need to be kept in step by the caller. */
    public void setTooltips(List<String> newTooltips) {
        tooltips.clear();
        if (newTooltips != null) tooltips.addAll(newTooltips);
    }

    /** Returns the tooltip for a row index, or null if none. */
    private String tooltipFor(int idx) {
        if (idx < 0 || idx >= tooltips.size()) return null;
        String t = tooltips.get(idx); return (t == null || t.isEmpty()) ? null : t;
    }

    /** Per-row disabled flags. Length must match labels (or shorter — missing
     * entries are treated as enabled). Renders disabled rows dim, ignores
     * their click. Pass null for all-enabled (reset). */
    public void setDisabledFlags(boolean[] flags) {
        disabledFlags.clear();
        if (flags == null) {
            // Flags are sized to the current labels. setLabels resets them, so call this after
            // setLabels.
            for (int i = 0; i < labels.size(); i++) disabledFlags.add(false);
            return;
        }
        for (int i = 0; i < labels.size(); i++) {
            // Flags past the label count are ignored, and missing ones count as enabled.
            disabledFlags.add(i < flags.length && flags[i]);
        }
    }

    private boolean isDisabled(int idx) {
        // An index outside the flags counts as enabled.
        return idx >= 0 && idx < disabledFlags.size() && disabledFlags.get(idx);
    }

    public void setBounds(int x, int y, int w) {
        this.x = x; this.y = y; this.w = w;
    }

    /** Sizes the dropdown to fit the longest option label plus padding,
     * clamped to {@code maxWidth} when that is positive, and at least 40. */
    public void setBoundsAutoWidth(GuiRenderer r, int x, int y, int maxWidth) {
        int widest = 0;
        for (String s : labels) if (s != null) widest = Math.max(widest, r.textWidth(s));
        // Label, 12 px of padding, the arrow column and a 6 px right pad. A widest label of 80
        // gives 80+12+12+6 = 110.
        int w = widest + 12 + ARROW_W + 6 /*right pad*/;
        if (maxWidth > 0 && w > maxWidth) w = maxWidth;
        // The 40 px floor wins over a smaller maxWidth.
        if (w < 40) w = 40;
        setBounds(x, y, w);
    }

    public void setSelected(int idx) {
        // An out-of-range index is ignored, and onSelect is not fired.
        if (idx >= 0 && idx < labels.size()) this.selected = idx;
    }
    public int selected() { return selected; }
    public boolean isOpen() { return open; }

    /** Closed-state width. */
    public int width() { return w; }
    public int width(GuiRenderer ignored) { return w; }
    public void setOpen(boolean v) { this.open = v; }

    public String selectedLabel() {
        return selected >= 0 && selected < labels.size() ? labels.get(selected) : "-";
    }

    public void render(GuiRenderer r,
                       GuiInput in) {
        // Closed box.
        boolean hover = in.isMouseOver(x, y, w, ROW_H);
        r.drawRect(x, y, w, ROW_H, open ? COLOR_BG_OPEN : (hover ? COLOR_BG_HOVER : COLOR_BG));
        r.drawBorder(x, y, w, ROW_H, 1, COLOR_BORDER);
        int headColor = isDisabled(selected) ? COLOR_TEXT_DISABLED : COLOR_TEXT;
        // The head label gets w-20 px, never less than 10.
        int availForLabel = Math.max(10, w - ARROW_W - 8);
        r.drawText(shortenTo(r, selectedLabel(), availForLabel), x + 6, y + (ROW_H - r.textHeight()) / 2, headColor);
        // Chevron drawn as text.
        String arrow = open ? "▲" : "▼";
        r.drawText(arrow, x + w - ARROW_W, y + (ROW_H - r.textHeight()) / 2, COLOR_TEXT);

        if (!open) return;

        // Open list — drawn directly under the closed box. Caller is responsible
        // for leaving enough vertical room below this widget.
        int listY = y + ROW_H;
        // The list grows with every label and does not scroll.
        int listH = labels.size() * ROW_H;
        r.drawRect(x, listY, w, listH, COLOR_LIST_BG);
        r.drawBorder(x, listY, w, listH, 1, COLOR_BORDER);
        // Track which row is under the cursor so we can fire a tooltip after
        // the list paints (otherwise the tooltip would draw under subsequent
        // rows). -1 = no row hovered.
        int hoveredRow = -1;
        for (int i = 0; i < labels.size(); i++) {
            int ly = listY + i * ROW_H;
            boolean disabled = isDisabled(i);
            // A disabled row is never marked as hovered, so its tooltip never shows.
            boolean rowHover = !disabled && in.isMouseOver(x, ly, w, ROW_H);
            if (rowHover) {
                r.drawRect(x + 1, ly + 1, w - 2, ROW_H - 2, COLOR_LIST_HOVER);
                hoveredRow = i;
            }
            int textColor = disabled ? COLOR_TEXT_DISABLED : COLOR_TEXT;
            // Rows allow w-12 px for text, a little more than the head.
            r.drawText(shortenTo(r, labels.get(i), w - ARROW_W), x + 6, ly + (ROW_H - r.textHeight()) / 2, textColor);
        }

        // Tooltip for the hovered row — small box to the right of the
        // dropdown (or to the left, if not enough room), word-wrapped
        // through GuiRenderer. Drawn outside the list area.
        if (hoveredRow >= 0) {
            String tip = tooltipFor(hoveredRow);
            if (tip != null) renderTooltip(r, in, tip);
        }
    }

    /** Multi-line tooltip beside the dropdown. Wraps the input to at most
     * a third of the screen width (at least 120 px) per line. */
    private void renderTooltip(GuiRenderer r,
                               GuiInput in, String text) {
        final int PAD = 6;
        // A screen 900 px wide gives 300; below 360 px the 120 floor applies.
        final int MAX_W = Math.max(120, r.screenWidthHint() / 3);
        List<String> lines = wrap(r, text, MAX_W);
        int boxW = 0;
        for (String line : lines) boxW = Math.max(boxW, r.textWidth(line));
        boxW += PAD * 2;
        int lineH = r.textHeight() + 2;
        // 3 lines at a text height of 9 give 3*11+8 = 41 px.
        int boxH = lines.size() * lineH + 8;

        // Anchor to the right of the dropdown if there's room, else left;
        // vertically just below the cursor, kept inside the screen.
        int tx = x + w + 6;
        // Flips to the left side when the right side would pass the 4 px screen margin.
        if (tx + boxW > r.screenWidthHint() - 4) tx = x - 6 - boxW;
        // Clamping to 4 can make the tooltip overlap the dropdown on narrow screens.
        if (tx < 4) tx = 4;
        int ty = in.mouseY() + 8;
        // The bottom clamp runs before the top one, so a box taller than the screen is pinned at
        // the top.
        if (ty + boxH > r.screenHeightHint() - 4) ty = r.screenHeightHint() - 4 - boxH;
        if (ty < 4) ty = 4;

        r.drawRect(tx, ty, boxW, boxH, 0xF0101010);
        r.drawBorder(tx, ty, boxW, boxH, 1, 0xFFFFFFFF);
        int cy = ty + 4;
        for (String line : lines) {
            r.drawText(line, tx + PAD, cy, 0xFFFFFFFF);
            cy += lineH;
        }
    }

    /** Best-effort word-wrap using GuiRenderer.textWidth — caps lines at
     * {@code maxWidth} pixels. */
    private static List<String> wrap(GuiRenderer r,
                                     String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // Unlike the dialog's wrap, there is no line cap. A word wider than maxWidth still gets a
        // line of its own.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String cand = line.length() == 0 ? w : line + " " + w;
            if (r.textWidth(cand) <= maxWidth) {
                line.setLength(0); line.append(cand);
            } else {
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0); line.append(w);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /** True when the input is over the closed box OR any open list row. Lets
     * the caller decide whether to consume an outside-click as "close". */
    public boolean containsMouse(GuiInput in) {
        if (in.isMouseOver(x, y, w, ROW_H)) return true;
        if (open) {
            int listY = y + ROW_H;
            int listH = labels.size() * ROW_H;
            if (in.isMouseOver(x, listY, w, listH)) return true;
        }
        return false;
    }

    /** Close the dropdown if the cursor is outside both the head and the open
     * list. Returns true only when the dropdown is open and the cursor is over
     * it; false when closed or when it just closed because of an outside click. */
    public boolean closeIfOutside(GuiInput in) {
        if (!open) return false;
        // Unlike mouseClicked, an outside click here closes the list without consuming the click.
        if (containsMouse(in)) return true; // click landed on us — let mouseClicked handle row pick
        // Mouse outside both boxes: close, but don't consume the click — it
        // should still do whatever it was targeting.
        open = false;
        return false;
    }

    /** Handles a click. While open, any click is consumed: a row click selects
     * it (unless disabled) and fires the handler, any other click closes the
     * list. While closed, a left click on the head opens the list. */
    public boolean mouseClicked(GuiInput in) {
        // Open list takes priority over the head.
        if (open) {
            // While open, the row test uses isMouseOver and not wasLeftClick, so any click event
            // passed in while open can pick a row.
            int listY = y + ROW_H;
            int listH = labels.size() * ROW_H;
            if (in.isMouseOver(x, listY, w, listH)) {
                int rel = in.mouseY() - listY;
                // Integer division maps the offset to a row; 35 px below listY is row 2.
                int idx = rel / ROW_H;
                if (idx >= 0 && idx < labels.size()) {
                    // Disabled rows swallow the click without selecting.
                    if (isDisabled(idx)) return true;
                    this.selected = idx;
                    open = false;
                    if (onSelect != null) onSelect.onSelect(idx);
                    return true;
                }
            }
            // Click landed directly on the head — close.
            if (in.isMouseOver(x, y, w, ROW_H)) { open = false; return true; }
            // Click was outside the head AND the open body — close and
            // consume the click, so clicking outside only closes the dropdown.
            open = false;
            // This branch always consumes the click; use closeIfOutside to let the click pass
            // through.
            return true;
        }
        // Closed: a click on the head opens the list.
        if (in.wasLeftClick(x, y, w, ROW_H)) { open = true; return true; }
        return false;
    }

    /** Height of the open list, or 0 when closed. */
    public int openListHeight() { return open ? labels.size() * ROW_H : 0; }

    private static String shortenTo(GuiRenderer r, String text, int maxWidth) {
        if (text == null) return "";
        // A zero or negative width shows no text at all.
        if (maxWidth <= 0) return "";
        if (r.textWidth(text) <= maxWidth) return text;
        String s = text;
        // At least 4 characters are kept, so the result plus "..." can still be wider than
        // maxWidth.
        while (s.length() > 4 && r.textWidth(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    private static final int COLOR_BG          = 0xFF1A2A4A;
    private static final int COLOR_BG_HOVER    = 0xFF2A3A6A;
    private static final int COLOR_BG_OPEN     = 0xFF2A3A6A;
    private static final int COLOR_LIST_BG     = 0xF0202020;
    private static final int COLOR_LIST_HOVER  = 0xFF3A5A8A;
    private static final int COLOR_BORDER      = 0xFF606060;
    private static final int COLOR_TEXT        = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DISABLED = 0xFF808080;
}
