package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;

/**
 * Horizontal slider widget for integer value ranges, with
 * optional inline text editing for the current value.
 *
 * <h2>Visual layout</h2>
 * The widget can be placed with the label + value on any side of the track.
 * The value section is shown as {@literal "Label: &lt;value&#x7B;spaces&#x7D; suffix"} with a column
 * wide enough to hold the maximum possible value, so dragging the slider does
 * not push neighbouring widgets around. Dragging the knob updates the value
 * immediately and fires {@link Handler#onValueChanged(int)}.
 *
 * <h2>Inline editing</h2>
 * When {@link #setEditable(boolean)} has been called with {@code true}, the
 * value text becomes clickable: a {@link GuiInput#wasLeftClick(int, int, int, int)}
 * on the value label puts the widget into edit mode. While editing:
 * <ul>
 *   <li>a text field replaces the value label,</li>
 *   <li>digits typed by the user accumulate into an internal buffer,</li>
 *   <li>{@code ENTER} commits the buffer (clamped to {@code [min, max]}),</li>
 *   <li>{@code ESC} cancels and restores the previous value.</li>
 * </ul>
 *
 * <h2>Input</h2>
 * The widget itself is input-agnostic: the parent screen must forward mouse
 * and keyboard events to it.
 * See {@link #mouseClicked(GuiInput)}, {@link #mouseDragged(GuiInput)},
 * {@link #mouseReleased(GuiInput)}, {@link #keyPressed(int, int)} and
 * {@link #charTyped(char)}.
 */
public final class SliderWidget
{
    /**
     * Only applyValue calls this, so it fires on user-driven changes only. setValue never fires
     * it.
     */
    public interface Handler
    {
        void onValueChanged(int newValue);
    }

    // ── Layout constants ─────────────────────────────────────────────────────
    private static final int PADDING_X     = 4;
    private static final int MIN_TRACK_W   = 40;
    private static final int MIN_TRACK_H   = 8;
    private static final int KNOB_W        = 6;
    private static final int TEXT_GAP      = 6;     // gap between text and track when they share a row
    private static final int ARROW_W       = 9;     // width of a single +/- arrow button
    private static final int ARROW_GAP     = 3;     // gap between arrow and track edge

    private static final int COLOR_TRACK_BG     = 0xFF141414;
    private static final int COLOR_TRACK_BORDER = 0xFF606060;
    private static final int COLOR_TRACK_FILL   = 0xFF3A5A8A;
    private static final int COLOR_KNOB         = 0xFFD0D0D0;
    private static final int COLOR_KNOB_HOVER   = 0xFFFFFFFF;
    private static final int COLOR_TEXT         = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM     = 0xFFB0B0B0;
    private static final int COLOR_EDIT_BG      = 0xFF141414;
    private static final int COLOR_EDIT_BORDER  = 0xFFFFFFFF;
    private static final int COLOR_EDIT_TEXT    = 0xFFFFF0A0;
    private static final int COLOR_EDIT_CURSOR  = 0xFFFFFFFF;
    private static final int COLOR_ARROW         = 0xFFD0D0D0;
    private static final int COLOR_ARROW_HOVER   = 0xFFFFFFFF;
    private static final int COLOR_ARROW_DISABLED = 0xFF606060;

    // ── Hold-to-repeat configuration (with acceleration) ─────────────────────
    /** Delay before a held arrow starts repeating (ms). */
    private static final long REPEAT_START_MS        = 400L;
    /** Initial interval between repeats (ms). */
    private static final long REPEAT_INTERVAL_START_MS = 200L;
    /** Fastest possible interval after acceleration (ms). */
    private static final long REPEAT_INTERVAL_MIN_MS  = 40L;
    /** Per-repeat acceleration factor applied to the interval. */
    private static final float REPEAT_ACCEL           = 0.8f;

    // ── Label row ────────────────────────────────────────────────────────────
    /** Where the label + value is placed relative to the slider track. */
    public enum Layout { TOP, BOTTOM, LEFT, RIGHT }

    private final int min;
    private final int max;
    private final Handler onValueChanged;

    private String label   = "";
    private String suffix  = "";
    private Layout layout  = Layout.BOTTOM;
    /**
     * Opaque white acts as "not set": renderTextAndValue then picks the enabled or dimmed default
     * instead.
     */
    private int labelColor = 0xFFFFFFFF;
    private int valueColor = 0xFFFFFFFF;

    // ── State ────────────────────────────────────────────────────────────────
    private int  x;
    private int  y;
    private int  w;
    private int  h;
    private int  maxWidth = 300;   // hard cap for the track width (incl. arrows)
    private int  value;
    private boolean dragging   = false;
    private boolean enabled    = true;
    private boolean editable   = false;
    private boolean editing    = false;
    private String  editBuffer = "";
    private int     editCursor = 0;
    private long    editBlinkMs = 0L;
    private boolean editCursorVisible = true;

    // ── +/- arrow buttons (computed in render, hit-tested in mouseClicked) ───
    private int     arrowLeftX, arrowLeftY, arrowLeftW, arrowLeftH;
    private int     arrowRightX, arrowRightY, arrowRightW, arrowRightH;

    // ── Hold-to-repeat state for arrows ──────────────────────────────────────
    /** True when the left arrow is currently held. */
    private boolean arrowLeftHeld  = false;
    /** True when the right arrow is currently held. */
    private boolean arrowRightHeld = false;
    /** Wall-clock ms when the hold started (0 = not held). */
    private long    arrowHoldStartMs   = 0L;
    /** Wall-clock ms when the next repeat should fire. */
    private long    arrowNextRepeatMs  = 0L;
    /** Current repeat interval (ms). */
    private long    arrowCurrentIntervalMs = 0L;
    /** Number of repeats fired since the hold started (for acceleration). */
    private int     arrowRepeatCount = 0;

    // ── Cached metrics during render ─────────────────────────────────────────
    /** Top-left of the track rectangle in screen space; only valid after render. */
    private int trackX;
    private int trackY;
    private int trackW;
    private int trackH;

    /** Bounds of the clickable value-label area (label + numeric value). */
    private int valueLabelX;
    private int valueLabelY;
    private int valueLabelW;
    private int valueLabelH;

    /** x-offset (relative to the value area start) of every cursor-slot position; for click→index mapping. */
    private int[] editCharX = new int[0];

    public SliderWidget(int min, int max, int initial, Handler onValueChanged)
    {
        this.min = min;
        // A reversed range collapses to the single value min, so max - min is never negative.
        this.max = Math.max(min, max);
        this.value = clamp(initial);
        this.onValueChanged = onValueChanged;
    }

    // ── Configuration ────────────────────────────────────────────────────────

    public void setLayout(Layout l)
    {
        this.layout = (l != null) ? l : Layout.BOTTOM;
    }

    public void setLabel(String l)
    {
        this.label = (l != null) ? l : "";
    }

    public void setSuffix(String s)
    {
        this.suffix = (s != null) ? s : "";
    }

    public void setLabelColor(int argb)
    {
        this.labelColor = argb;
    }

    public void setValueColor(int argb)
    {
        this.valueColor = argb;
    }

    /**
     * Sets the widget bounds. The widget remembers them; the actual on-screen
     * placement is computed per-frame from the text widths (so values can grow
     * right when the user types). Pass the <i>left edge</i> for LEFT/BOTTOM/TOP
     * layouts, or the position where the label starts for {@link Layout#RIGHT}.
     */
    public void setBounds(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.w = Math.max(1, w);
        this.h = Math.max(1, h);
    }

    /** Hard cap on the track width (arrows + track), at least {@link #MIN_TRACK_W}. */
    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = Math.max(MIN_TRACK_W, maxWidth);
    }

    public int maxWidth() { return maxWidth; }

    public int x() { return x; }
    public int y() { return y; }
    public int w() { return w; }
    public int h() { return h; }

    public int value() { return value; }

    /**
     * Clamps the value silently and never notifies the handler. Programmatic updates therefore do
     * not echo back to the caller.
     */
    public void setValue(int v)
    {
        int c = clamp(v);
        if (c != value)
        {
            value = c;
        }
    }

    public void setEnabled(boolean v)
    {
        this.enabled = v;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Enables inline editing of the value label. When disabled, clicks on the
     * value label do not start editing.
     */
    public void setEditable(boolean v)
    {
        this.editable = v;
    }

    public boolean isEditable()
    {
        return editable;
    }

    /** True while inline text entry is active. */
    public boolean isEditing()
    {
        return editing;
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private int clamp(int v)
    {
        if (v < min)
        {
            return min;
        }

        if (v > max)
        {
            return max;
        }

        return v;
    }

    /** Commits a new value, clamping to range and firing the change handler when different. */
    private void applyValue(int nv)
    {
        int c = clamp(nv);

        if (c == value)
        {
            return;
        }

        value = c;

        if (onValueChanged != null)
        {
            onValueChanged.onValueChanged(value);
        }
    }

    /** Effective track width after applying the {@code maxWidth} cap. */
    private int effectiveTrackW()
    {
        return Math.min(w, maxWidth);
    }

    /** Maps a screen X (from a click/drag within the track) to a value. */
    private int valueFromMouseX(int mx)
    {
        // Usable travel excludes padding on both sides and the knob width, so the knob's left edge
        // stays inside the track. For example, trackW 100 gives 86; with range 0..100, rel 43 maps
        // to 50.
        int trackWInner = trackW - PADDING_X * 2 - KNOB_W;

        if (trackWInner <= 0)
        {
            return min;
        }

        int rel = Math.max(0, Math.min(trackWInner, mx - (trackX + PADDING_X)));
        int range = max - min;

        return min + (int) Math.round((double) rel * range / trackWInner);
    }

    /** Knob x inside the track. */
    private int knobX()
    {
        int trackWInner = trackW - PADDING_X * 2 - KNOB_W;

        if (max == min)
        {
            return trackX + PADDING_X;
        }

        // This is the inverse of valueFromMouseX. Both read trackX and trackW as left by the last
        // renderTrack call.
        return trackX + PADDING_X + (int) Math.round((double) (value - min) * trackWInner / (max - min));
    }

    /** Width reserved for the value+suffix portion. Constant per (min, max, suffix). */
    private int valueFieldWidth(GuiRenderer r)
    {
        String maxStr = String.valueOf(max);
        int digits = r.textWidth(maxStr);
        int suffixW = suffix.isEmpty() ? 0 : r.textWidth(" " + suffix);
        // The width is based on the text of max plus an optional " suffix", plus 4 px slack. It
        // depends only on max and the suffix, so it stays constant while the value changes.
        return digits + suffixW + 4;
    }

    // ── Render ───────────────────────────────────────────────────────────────

    public void render(GuiRenderer r, GuiInput in)
    {
        // Tick the hold-to-repeat logic once per frame.
        tickArrowRepeat();

        int textH = r.textHeight();

        // Total widget width is capped by maxWidth; arrows + track share it.
        int trackFullW = effectiveTrackW();

        // Every branch sets trackX, trackY, trackW and trackH before renderTrack. Input handlers
        // hit-test against whatever the last render left in these fields.
        switch (layout)
        {
            case BOTTOM ->
            {
                trackX = x;
                trackY = y + textH + 2;
                trackW = trackFullW;
                // The track takes the height left after one text row and a 2 px gap, but never
                // less than MIN_TRACK_H.
                trackH = Math.max(MIN_TRACK_H, h - textH - 2);
                renderTextAndValue(r, in, x, y);
                renderTrack(r, in);
            }
            case TOP ->
            {
                trackX = x;
                trackY = y;
                trackW = trackFullW;
                trackH = Math.max(MIN_TRACK_H, h - textH - 2);
                renderTrack(r, in);
                renderTextAndValue(r, in, x, y + trackH + 2);
            }
            case LEFT ->
            {
                trackX = x;
                trackY = y;
                trackW = trackFullW;
                trackH = Math.max(MIN_TRACK_H, h);
                renderTrack(r, in);

                int textX = x + trackFullW + TEXT_GAP;
                int textY = y + (trackH - textH) / 2;
                renderTextAndValue(r, in, textX, textY);
            }
            case RIGHT ->
            {
                int textW = (label.isEmpty() ? 0 : r.textWidth(label + ":") + r.textWidth(" ")) + valueFieldWidth(r);
                if (editing)
                {
                    textW = Math.max(textW, Math.max(60, r.textWidth("999999") + 12));
                }
                int textY = y + (Math.max(MIN_TRACK_H, h) - textH) / 2;

                int drawX = x; // left edge of the text
                renderTextAndValue(r, in, drawX, textY);

                // The track starts after the label and the fixed-width value slot (or the edit
                // field while editing) plus 6 px, so its x does not depend on the value's digits.
                trackX = drawX + textW + TEXT_GAP;
                trackY = y;
                trackW = trackFullW;
                trackH = Math.max(MIN_TRACK_H, h);
                renderTrack(r, in);
            }
            default ->
            {
                // unreachable – exhaustive switch
            }
        }
    }

    /**
     * Draws the optional label and the numeric value/suffix.
     * <p>The value field has a fixed width (based on max digit count + suffix)
     * so neighbouring widgets stay put when the value changes.
     *
     * @param tx top-left X of the text area
     * @param ty top-left Y of the text area
     */
    private void renderTextAndValue(GuiRenderer r, GuiInput in, int tx, int ty)
    {
        if (editing)
        {
            // Inline text field showing the edit buffer.
            int fieldX = tx;
            // The field is sized for six digits, which matches the buffer limit in charTyped.
            int fieldW = Math.max(60, r.textWidth("999999") + 12);
            int fieldH = r.textHeight() + 4;

            r.drawRect(fieldX, ty - 2, fieldW, fieldH, COLOR_EDIT_BG);
            r.drawBorder(fieldX, ty - 2, fieldW, fieldH, 1, COLOR_EDIT_BORDER);
            r.drawText(editBuffer, fieldX + PADDING_X, ty, COLOR_EDIT_TEXT);

            // Build per-slot x-offset map for click→cursor mapping.
            editCharX = new int[editBuffer.length() + 1];
            // For example, "42" yields three entries: [0, width("4"), width("42")].
            for (int i = 0; i <= editBuffer.length(); i++)
            {
                editCharX[i] = r.textWidth(editBuffer.substring(0, i));
            }

            // Blinking cursor
            long now = System.currentTimeMillis();
            // The cursor toggles every 500 ms. Typing and key presses reset editBlinkMs so the
            // cursor stays visible while the user is active.
            if (now - editBlinkMs > 500L)
            {
                editCursorVisible = !editCursorVisible;
                editBlinkMs = now;
            }
            if (editCursorVisible)
            {
                // The index is clamped because editCursor and the freshly built array could
                // disagree in length.
                int cx = fieldX + PADDING_X + editCharX[Math.max(0, Math.min(editCursor, editCharX.length - 1))];
                r.drawRect(cx, ty - 1, 1, r.textHeight() + 1, COLOR_EDIT_CURSOR);
            }

            // While editing, the whole field is the clickable region. mouseClicked uses it to
            // place the cursor or, on clicks outside it, to commit.
            valueLabelX = fieldX;
            valueLabelY = ty - 2;
            valueLabelW = fieldW;
            valueLabelH = fieldH;

            // Reset arrow bounds so they don't react to clicks during editing.
            arrowLeftW  = 0;
            arrowRightW = 0;
            return;
        }

        int defaultLabel = enabled ? COLOR_TEXT : COLOR_TEXT_DIM;
        int defaultValue = enabled ? COLOR_TEXT : COLOR_TEXT_DIM;
        int colLabel = (labelColor != 0xFFFFFFFF) ? labelColor : defaultLabel;
        int colValue = (valueColor != 0xFFFFFFFF) ? valueColor : defaultValue;

        int drawX = tx;

        // Label
        if (!label.isEmpty())
        {
            r.drawText(label + ":", drawX, ty, colLabel);
            drawX += r.textWidth(label + ":") + r.textWidth(" ");
        }

        // Value slot – fixed width based on max value + suffix so widget width is constant.
        int fieldW = valueFieldWidth(r);
        String valuePart  = String.valueOf(value);
        String suffixPart = suffix.isEmpty() ? "" : " " + suffix;

        int suffixOnlyW = suffixPart.isEmpty() ? 0 : r.textWidth(suffixPart);
        // The value is right-aligned inside the fixed slot, with the suffix after it. For example,
        // slot 40, suffix width 10 and value width 12 put the value at drawX + 18.
        int valueRight  = drawX + fieldW - suffixOnlyW;
        int valueOnlyW  = r.textWidth(valuePart);
        int valueX      = valueRight - valueOnlyW;

        r.drawText(valuePart, valueX, ty, colValue);
        if (!suffixPart.isEmpty())
        {
            r.drawText(suffixPart, valueRight, ty, colValue);
        }

        drawX += fieldW;

        // Cache clickable region for editing (covers the value and suffix).
        valueLabelX = valueX - 2;
        valueLabelY = ty - 2;
        valueLabelW = (valueRight - valueX) + suffixOnlyW + 4;
        valueLabelH = r.textHeight() + 4;

        if (editable)
        {
            boolean hover = enabled && in.isMouseOver(valueLabelX, valueLabelY, valueLabelW, valueLabelH);
            r.drawBorder(valueLabelX, valueLabelY, valueLabelW, valueLabelH, 1,
                         hover ? 0xFFFFFFFF : 0x60FFFFFF);
        }

        // Cleared so cursor mapping only applies while editing.
        editCharX = new int[0];
    }

    /** Renders the slider track + alive fill + knob (inside the inner track geometry). */
    private void renderTrack(GuiRenderer r, GuiInput in)
    {
        // Arrow buttons extend 1 px above and below the track.
        int arrowH = trackH + 2;
        int arrowY = trackY - 1;

        // ── Left arrow ────────────────────────────────────────────────────────
        arrowLeftX = trackX;
        arrowLeftY = arrowY;
        arrowLeftW = ARROW_W;
        arrowLeftH = arrowH;
        // Each arrow is only active when a step in its direction is possible.
        drawArrow(r, in, arrowLeftX, arrowLeftY, arrowLeftW, arrowLeftH, true, enabled && value > min);

        // ── Right arrow ───────────────────────────────────────────────────────
        arrowRightX = trackX + trackW - ARROW_W;
        arrowRightY = arrowY;
        arrowRightW = ARROW_W;
        arrowRightH = arrowH;
        drawArrow(r, in, arrowRightX, arrowRightY, arrowRightW, arrowRightH, false, enabled && value < max);

        // ── Inner track geometry (slider) ─────────────────────────────────────
        // Track uses the space between the arrows.
        int innerTrackX = trackX + ARROW_W + ARROW_GAP;
        // The inner track is never narrower than MIN_TRACK_W, whatever space the arrows leave.
        int innerTrackW = Math.max(MIN_TRACK_W, trackW - ARROW_W * 2 - ARROW_GAP * 2);

        // Shift trackX/trackW to the inner track for knobX() and mouse hit-testing.
        int savedTrackX = trackX;
        int savedTrackW = trackW;
        // From here on, trackX and trackW describe the inner track. knobX, valueFromMouseX and the
        // click, scroll and hover tests all use this inner geometry until the next render.
        trackX = innerTrackX;
        trackW = innerTrackW;

        r.drawRect(trackX, trackY, trackW, trackH, COLOR_TRACK_BG);
        r.drawBorder(trackX, trackY, trackW, trackH, 1, COLOR_TRACK_BORDER);

        int kx = knobX();
        // The fill runs from the inner left padding to the knob's left edge, so at min nothing is
        // filled.
        int fillW = Math.max(0, kx - (trackX + PADDING_X));
        if (fillW > 0)
        {
            r.drawRect(trackX + PADDING_X, trackY + 1, fillW, trackH - 2,
                       enabled ? COLOR_TRACK_FILL : 0xFF2A2A2A);
        }

        boolean hover = enabled && !editing && in.isMouseOver(trackX, trackY, trackW, trackH);
        int knobColor = !enabled
                ? COLOR_TRACK_BORDER
                : ((hover || dragging) ? COLOR_KNOB_HOVER : COLOR_KNOB);
        r.drawRect(kx, trackY - 1, KNOB_W, trackH + 2, knobColor);
    }

    /**
     * Draws a bold, filled-triangle +/- arrow button.
     *
     * <p>The arrow is a solid isoceles-triangle icon filling the given bounds.
     * Left arrow (when {@code left == true}) points left; right arrow points right.
     * Disabled arrows are rendered in the border colour so they are clearly inactive.
     */
    private void drawArrow(GuiRenderer r, GuiInput in, int ax, int ay,
                           int aw, int ah, boolean left, boolean enabled)
    {
        boolean hover = enabled && in.isMouseOver(ax, ay, aw, ah);
        int color = !enabled ? COLOR_ARROW_DISABLED : (hover ? COLOR_ARROW_HOVER : COLOR_ARROW);

        // Draw a filled isoceles triangle (apex at the centre, base along the whole side).
        // Left arrow: rows are right-aligned, so the widest row points left.
        // Right arrow: rows are left-aligned, so the widest row points right.
        int half = Math.max(1, ah / 2);

        for (int row = 0; row < ah; row++)
        {
            // dist is how far this row is from the vertical centre of the triangle.
            int dist = Math.abs(row - half);
            // Triangle widens linearly: 0 at top/bot, half at centre.
            int width = half - dist;

            if (width <= 0)
            {
                continue;
            }

            // The left arrow's rows are right-aligned so the apex points left; the right arrow's
            // rows start at ax.
            int startX = left ? ax + aw - 1 - width : ax;
            // Rows wider than the button are dropped, which happens when ah / 2 exceeds aw.
            if (startX < ax || startX + width > ax + aw)
            {
                continue;
            }

            r.drawRect(startX, ay + row, width, 1, color);
        }
    }

    /**
     * Drives the hold-to-repeat timer for both arrows each frame.
     *
     * <p>After an initial delay the value steps repeatedly; the step interval
     * shrinks with each repeat (acceleration) until it reaches
     * {@link #REPEAT_INTERVAL_MIN_MS}.
     */
    private void tickArrowRepeat()
    {
        if (!arrowLeftHeld && !arrowRightHeld)
        {
            return;
        }

        long now = System.currentTimeMillis();

        // First frame after hold started: record start time and schedule first repeat.
        if (arrowHoldStartMs == 0L)
        {
            arrowHoldStartMs        = now;
            arrowNextRepeatMs       = now + REPEAT_START_MS;
            arrowCurrentIntervalMs  = REPEAT_INTERVAL_START_MS;
            arrowRepeatCount        = 0;
            return;
        }

        if (now < arrowNextRepeatMs)
        {
            return;
        }

        // Fire one step per held arrow.
        if (arrowLeftHeld)
        {
            applyValue(value - 1);
        }
        if (arrowRightHeld)
        {
            applyValue(value + 1);
        }

        arrowRepeatCount++;

        // Accelerate: shrink the interval on every repeat after the first two.
        if (arrowRepeatCount > 2)
        {
            arrowCurrentIntervalMs = Math.max(
                    REPEAT_INTERVAL_MIN_MS,
                    (long)(arrowCurrentIntervalMs * REPEAT_ACCEL));
        }

        // The next repeat is scheduled from now, not from the previous target. A slow frame
        // therefore delays repeats instead of firing a catch-up burst.
        arrowNextRepeatMs = now + arrowCurrentIntervalMs;
    }

    /** Resets all arrow hold state to the idle state. */
    private void resetArrowHold()
    {
        arrowLeftHeld        = false;
        arrowRightHeld       = false;
        arrowHoldStartMs     = 0L;
        arrowNextRepeatMs    = 0L;
        arrowCurrentIntervalMs = 0L;
        arrowRepeatCount     = 0;
    }

    // ── Input ────────────────────────────────────────────────────────────────

    /**
     * Forwards a left-click. Returns {@code true} if the click started a drag,
     * began editing the value label, clicked a +/- arrow, or moved the cursor.
     */
    public boolean mouseClicked(GuiInput in)
    {
        if (!enabled)
        {
            return false;
        }

        // While editing, every click is consumed. A click inside the field moves the cursor; a
        // click anywhere else commits.
        if (editing)
        {
            // Clicking anywhere outside the value label commits the edit.
            if (in.wasLeftClick(valueLabelX, valueLabelY, valueLabelW, valueLabelH))
            {
                int relX = in.mouseX() - (valueLabelX + PADDING_X);
                int pos = 0;
                int best = Integer.MAX_VALUE;
                // Picks the nearest slot boundary; on a tie the earlier slot wins.
                for (int i = 0; i < editCharX.length; i++)
                {
                    int d = Math.abs(editCharX[i] - relX);
                    if (d < best)
                    {
                        best = d;
                        pos = i;
                    }
                }
                editCursor = pos;
                editBlinkMs = System.currentTimeMillis();
                editCursorVisible = true;
                return true;
            }
            commitEdit();
            return true;
        }

        // ── Left arrow click: decrement + start hold ──────────────────────────
        if (arrowLeftW > 0 && in.wasLeftClick(arrowLeftX, arrowLeftY, arrowLeftW, arrowLeftH))
        {
            applyValue(value - 1);
            arrowLeftHeld  = true;
            arrowRightHeld = false;
            // 0 marks the hold as pending so tickArrowRepeat timestamps it on the next frame.
            arrowHoldStartMs = 0L; // start-of-hold pending next render
            return true;
        }

        // ── Right arrow click: increment + start hold ─────────────────────────
        if (arrowRightW > 0 && in.wasLeftClick(arrowRightX, arrowRightY, arrowRightW, arrowRightH))
        {
            applyValue(value + 1);
            arrowRightHeld = true;
            arrowLeftHeld  = false;
            arrowHoldStartMs = 0L;
            return true;
        }

        // Click on the value label – enter edit mode
        if (editable && in.wasLeftClick(valueLabelX, valueLabelY, valueLabelW, valueLabelH))
        {
            editing = true;
            // Editing starts from the current value with the cursor at the end.
            editBuffer = String.valueOf(value);
            editCursor = editBuffer.length();
            editBlinkMs = System.currentTimeMillis();
            editCursorVisible = true;
            return true;
        }

        // Click on the slider track – drag or jump
        if (!in.wasLeftClick(trackX, trackY, trackW, trackH))
        {
            return false;
        }

        dragging = true;
        applyValue(valueFromMouseX(in.mouseX()));
        return true;
    }

    /** Forwards a drag. Returns {@code true} if a drag is active. */
    public boolean mouseDragged(GuiInput in)
    {
        if (!enabled || !dragging || editing)
        {
            return false;
        }

        applyValue(valueFromMouseX(in.mouseX()));
        return true;
    }

    /** Releases any active drag or arrow hold. Returns {@code true} if a drag or hold was active. */
    public boolean mouseReleased(GuiInput in)
    {
        boolean consumed = false;

        if (dragging)
        {
            dragging = false;
            consumed = true;
        }

        if (arrowLeftHeld || arrowRightHeld)
        {
            resetArrowHold();
            consumed = true;
        }

        return consumed;
    }

    /** Returns {@code true} while a drag or arrow hold is active. */
    public boolean isDragging()
    {
        // Arrow holds count as well, so the parent keeps forwarding mouseReleased and the hold can
        // end.
        return dragging || arrowLeftHeld || arrowRightHeld;
    }

    /** Forwards a scroll while the cursor is over the track; positive delta = value++. */
    public boolean mouseScrolled(GuiInput in, double delta)
    {
        if (!enabled || editing || delta == 0)
        {
            return false;
        }

        if (!in.isMouseOver(trackX, trackY, trackW, trackH))
        {
            return false;
        }

        // The scroll magnitude is ignored: each event moves exactly one step.
        int step = delta > 0 ? 1 : -1;
        applyValue(value + step);
        return true;
    }

    // ── Text editing key handling ────────────────────────────────────────────

    /**
     * Forwards a key press while in edit mode.
     * Returns {@code true} if consumed (arrow keys, backspace, delete, enter, esc, etc.).
     */
    public boolean keyPressed(int key, int mods)
    {
        if (!editing)
        {
            return false;
        }

        // Any key pressed while editing resets the blink, even keys that are not consumed.
        editCursorVisible = true;
        editBlinkMs = System.currentTimeMillis();

        // ENTER – commit
        if (key == 257)
        {
            commitEdit();
            return true;
        }

        // ESC – cancel, restore previous value
        if (key == 256)
        {
            // value only changes in commitEdit, so discarding the buffer is enough to restore it.
            editing   = false;
            editBuffer = "";
            editCursor = 0;
            return true;
        }

        // BACKSPACE
        if (key == 259)
        {
            if (editCursor > 0)
            {
                editBuffer = editBuffer.substring(0, editCursor - 1) + editBuffer.substring(editCursor);
                editCursor--;
            }
            return true;
        }

        // DELETE
        if (key == 261)
        {
            if (editCursor < editBuffer.length())
            {
                editBuffer = editBuffer.substring(0, editCursor) + editBuffer.substring(editCursor + 1);
            }
            return true;
        }

        // LEFT / RIGHT arrows (move cursor, don't change value while editing)
        if (key == 263)
        {
            if (editCursor > 0)
            {
                editCursor--;
            }
            return true;
        }
        if (key == 262)
        {
            if (editCursor < editBuffer.length())
            {
                editCursor++;
            }
            return true;
        }

        // HOME / END
        if (key == 268)
        {
            editCursor = 0;
            return true;
        }
        if (key == 269)
        {
            editCursor = editBuffer.length();
            return true;
        }

        return false;
    }

    /**
     * Forwards a unicode character typed while focused.
     * Only digits 0-9 are accepted. Returns {@code true} if consumed.
     */
    public boolean charTyped(char c)
    {
        if (!editing)
        {
            return false;
        }

        // Only digits allowed
        if (c >= '0' && c <= '9')
        {
            // Limit the buffer to six digits
            if (editBuffer.length() >= 6)
            {
                // A full buffer rejects the character unconsumed. Six digits also keep parseInt
                // within int range.
                return false;
            }
            editBuffer = editBuffer.substring(0, editCursor) + c + editBuffer.substring(editCursor);
            editCursor++;
            editBlinkMs = System.currentTimeMillis();
            editCursorVisible = true;
            return true;
        }

        // Reject everything else
        return false;
    }

    /** Commits the edit buffer into {@link #value} and exits edit mode. */
    private void commitEdit()
    {
        // Edit mode ends first. An empty buffer leaves value unchanged and does not notify the
        // handler.
        editing = false;
        if (editBuffer.isEmpty())
        {
            // Restore previous display value
            editBuffer = String.valueOf(value);
            return;
        }
        int parsed;
        try
        {
            parsed = Integer.parseInt(editBuffer);
        }
        catch (NumberFormatException ex)
        {
            parsed = value; // invalid → restore
        }
        editBuffer = "";
        editCursor = 0;
        // applyValue clamps out-of-range input, for example 250 becomes 100 for range 0..100. The
        // handler fires only if the result differs from the current value.
        applyValue(parsed);
    }

    /** Commits any pending edit (e.g. on screen close). */
    public void commitIfEditing()
    {
        // Lets a closing screen keep typed input instead of dropping it. Does nothing when not
        // editing.
        if (editing)
        {
            commitEdit();
        }
    }
}
