package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;

/** 2-state toggle switch. No layout / no label — caller positions and labels. */
public final class SwitchWidget {

    // 1-px outline drawn around the track
    private static final int OUTLINE   = 1;
    private static final int KNOB_INSET = 2; // gap between track-inner-edge and knob

    private static final int COLOR_OUTLINE        = 0xFF303030;
    private static final int COLOR_TRACK_OFF      = 0xFFB0B0B0;
    private static final int COLOR_TRACK_OFF_HOVER  = 0xFFC4C4C4;
    private static final int COLOR_TRACK_ON         = 0xFF2ECC71;
    private static final int COLOR_TRACK_ON_HOVER   = 0xFF3ED881;
    private static final int COLOR_TRACK_DISABLED   = 0xFF5A5A5A;
    private static final int COLOR_KNOB           = 0xFFFFFFFF;
    private static final int COLOR_KNOB_HOVER     = 0xFFF0F0F0;
    private static final int COLOR_KNOB_DISABLED  = 0xFF909090;
    private static final int COLOR_KNOB_BORDER    = 0xFF303030;

    private static final int COLOR_TEXT_ON        = 0xFF55FF55;
    private static final int COLOR_TEXT_OFF       = 0xFF909090;
    private static final int COLOR_TEXT_DISABLED  = 0xFF606060;

    /**
     * Track sizes in pixels; the knob size is derived from the track height.
     */
    public enum Size {
        /** Standard toggle. */
        NORMAL(32, 16),
        /** Compact toggle. */
        SMALL(28, 14);

        final int trackW, trackH;
        Size(int w, int h) { this.trackW = w; this.trackH = h; }
    }

    public interface Handler { void onToggle(boolean value); }

    private int x, y;
    private boolean value;
    private boolean enabled = true;
    private final Handler onToggle;
    private final Size size;

    public SwitchWidget(boolean initial, Handler onToggle) {
        this(initial, onToggle, Size.NORMAL);
    }

    public SwitchWidget(boolean initial, Handler onToggle, Size size) {
        this.value = initial;
        this.onToggle = onToggle;
        // A null size falls back to NORMAL.
        this.size = size == null ? Size.NORMAL : size;
    }

    public void setPosition(int x, int y) { this.x = x; this.y = y; }
    public int x() { return x; }
    public int y() { return y; }
    public int width()  { return size.trackW; }
    public int height() { return size.trackH; }
    /**
     * This does not call the handler; only clicks do.
     */
    public void setValue(boolean v) { this.value = v; }
    public boolean value() { return value; }
    public void setEnabled(boolean v) { this.enabled = v; }
    public boolean isEnabled() { return enabled; }
    public boolean isMouseOver(GuiInput in) { return in.isMouseOver(x, y, size.trackW, size.trackH); }

    public void render(GuiRenderer r, GuiInput in) {
        // Hover is forced off while disabled, so the disabled colors never get a hover variant.
        boolean hover = enabled && in.isMouseOver(x, y, size.trackW, size.trackH);

        // 1px contour
        drawRounded(r, x, y, size.trackW, size.trackH, COLOR_OUTLINE);
        // Track fill (inset by the 1px outline on each side)
        int iX = x + OUTLINE;
        int iY = y + OUTLINE;
        int iW = size.trackW - 2 * OUTLINE;
        int iH = size.trackH - 2 * OUTLINE;
        int track;
        if      (!enabled) track = COLOR_TRACK_DISABLED;
        else if (value)    track = hover ? COLOR_TRACK_ON_HOVER  : COLOR_TRACK_ON;
        else               track = hover ? COLOR_TRACK_OFF_HOVER : COLOR_TRACK_OFF;
        drawRounded(r, iX, iY, iW, iH, track);

        // Sliding knob — square, slides inside the inner area with KNOB_INSET padding
        int knobSize = iH - 2 * KNOB_INSET;
        // For NORMAL the inner area is 30x14 at x+1 and the knob is 10px. Off puts the knob at x+3
        // and on puts it at x+19, both at y+3. For SMALL the knob is 8px, at x+3 off and x+17 on.
        int knobX = value ? (iX + iW - knobSize - KNOB_INSET) : (iX + KNOB_INSET);
        int knobY = iY + KNOB_INSET;
        // Knob border (1px darker contour around the knob)
        drawRounded(r, knobX - 1, knobY - 1, knobSize + 2, knobSize + 2, COLOR_KNOB_BORDER);
        // Knob fill
        int knob;
        if      (!enabled) knob = COLOR_KNOB_DISABLED;
        else if (hover)    knob = COLOR_KNOB_HOVER;
        else               knob = COLOR_KNOB;
        drawRounded(r, knobX, knobY, knobSize, knobSize, knob);
    }

    /** Fill a shallowly-rounded rect (radius a third of the smaller side, at most 3). */
    private static void drawRounded(GuiRenderer r, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        // For the NORMAL inner track (30x14) this gives min(4, 10) = 4, capped to 3. Shapes under
        // 3px on a side get radius 0.
        int maxR = Math.min(h / 3, w / 3);
        int radius = Math.min(3, maxR); // cap at 3 — never fully pill
        if (radius <= 0) { r.drawRect(x, y, w, h, color); return; }
        // A full-width middle band plus narrower top and bottom strips. The corner squares of size
        // radius are left unpainted.
        r.drawRect(x, y + radius, w, h - 2 * radius, color);
        r.drawRect(x + radius, y, w - 2 * radius, radius, color);
        r.drawRect(x + radius, y + h - radius, w - 2 * radius, radius, color);
    }

    /** Returns true if the click flipped the value. */
    public boolean mouseClicked(GuiInput in) {
        // Clicks on a disabled switch change nothing and fire no callback.
        if (!enabled) return false;
        if (in.wasLeftClick(x, y, size.trackW, size.trackH)) {
            // The value is flipped before the handler runs, so the handler receives the new state.
            value = !value;
            if (onToggle != null) onToggle.onToggle(value);
            return true;
        }
        return false;
    }

    /** Color that callers can reuse for the ON/OFF caption next to the switch. */
    public int stateTextColor() {
        if (!enabled) return COLOR_TEXT_DISABLED;
        return value ? COLOR_TEXT_ON : COLOR_TEXT_OFF;
    }
}
