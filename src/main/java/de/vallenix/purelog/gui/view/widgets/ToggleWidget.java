/*
 * A two-state button that draws its label followed by the current state, and flips that state on a
 * left click inside its bounds. setBounds raises the size to a minimum. render picks a background
 * from enabled, value and hover. mouseClicked inverts the value and passes the new value to the
 * handler. setValue changes the state without calling the handler.
 */
package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;

/**
 * On/off toggle button.
 */
public final class ToggleWidget {

    public interface Handler { void onToggle(boolean newValue); }

    private static final int PADDING_X = 6;
    private static final int MIN_W = 40;
    private static final int MIN_H = 14;

    private static final int COLOR_BG_ON = 0xFF1E5A1E;
    private static final int COLOR_BG_ON_HOVER = 0xFF2A7A2A;
    private static final int COLOR_BG_OFF = 0xFF2A2A2A;
    private static final int COLOR_BG_OFF_HOVER = 0xFF3A3A3A;
    private static final int COLOR_BG_DISABLED = 0xFF1A1A1A;
    private static final int COLOR_BORDER = 0xFF606060;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DISABLED = 0xFF808080;

    private final String label;
    private final Handler onToggle;

    private int x, y, w, h;
    private boolean value;
    private boolean enabled = true;
    /** Per-widget text colour (ARGB). Defaults to white; set to a custom AARRGGBB to override. */
    private int customTextColor = 0xFFFFFFFF;

    public ToggleWidget(String label, boolean initial, Handler onToggle) {
        this.label = label == null ? "" : label;
        this.value = initial;
        // onToggle may be null; mouseClicked then still flips the value but notifies no one.
        this.onToggle = onToggle;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        // Sizes below the minimum are raised, so setBounds(0, 0, 20, 10) gives a 40 by 14 box.
        this.w = Math.max(MIN_W, w);
        this.h = Math.max(MIN_H, h);
    }

    public void setValue(boolean newValue) { this.value = newValue; }
    public boolean value() { return value; }

    public void setEnabled(boolean newEnabled) { this.enabled = newEnabled; }
    public boolean isEnabled() { return enabled; }

    public int x() { return x; }
    public int y() { return y; }
    public int w() { return w; }
    public int h() { return h; }

    /** Overrides the label colour for this widget (AARRGGBB). 0xFFFFFFFF (default) = no override. */
    public void setTextColor(int argb) { this.customTextColor = argb; }

    /** True when the cursor is currently inside this toggle's bounds. */
    public boolean isMouseOver(GuiInput in) {
        return in.isMouseOver(x, y, w, h);
    }

    public void render(GuiRenderer r, GuiInput in) {
        // Hover only counts while enabled, so a disabled toggle never shows a hover colour.
        boolean hover = enabled && in.isMouseOver(x, y, w, h);
        int bg;
        if (!enabled) bg = COLOR_BG_DISABLED;
        else if (value) bg = hover ? COLOR_BG_ON_HOVER : COLOR_BG_ON;
        else            bg = hover ? COLOR_BG_OFF_HOVER : COLOR_BG_OFF;

        r.drawRect(x, y, w, h, bg);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);
        int textColor;
        if (!enabled)              textColor = COLOR_TEXT_DISABLED;
        else if (customTextColor != COLOR_TEXT) textColor = customTextColor;
        else                       textColor = COLOR_TEXT;
        // For example, label "Sound" with value true renders "Sound: AN".
        String visible = label + ": " + (value ? "AN" : "AUS");
        // Centres the text vertically: with h 14 and a text height of 8 it is drawn at y + 3.
        int textY = y + (h - r.textHeight()) / 2;
        r.drawText(visible, x + PADDING_X, textY, textColor);
    }

    public boolean mouseClicked(GuiInput in) {
        if (!enabled) return false;
        if (in.wasLeftClick(x, y, w, h)) {
            // The value is flipped before the handler runs, so the handler and value() both see
            // the new state.
            value = !value;
            if (onToggle != null) onToggle.onToggle(value);
            return true;
        }
        return false;
    }
}
