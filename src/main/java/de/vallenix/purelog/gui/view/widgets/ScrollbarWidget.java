package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;

/**
 * A reusable vertical scrollbar widget – dark track with a lighter draggable thumb.
 *
 * <p>Place this next to a scrollable list and give it the dimensions of the scroll
 * area. Call {@link #setContentSize(int, int)} to inform it how much content there is
 * and how much is visible. The widget renders no thumb when all content fits.
 *
 * <p><b>Usage pattern</b> in {@code render}:
 * <pre>
 *   scrollbar.setContentSize(totalItems * rowH, visibleH);
 *   scrollbar.render(renderer, input);
 * </pre>
 * In {@code mouseClicked}: {@code scrollbar.mouseClicked(input)}.
 * In {@code mouseDragged}: {@code scrollbar.mouseDragged(input)}.
 * In {@code mouseReleased}: {@code scrollbar.mouseReleased()}.
 * In {@code mouseScrolled}: call {@code scrollbar.scrollBy(±rowH)} directly.
 *
 * <p>The scroll offset is exposed via {@link #offsetPx()} – subtract it from any
 * content Y coordinate to obtain the scrolled position.
 */
public final class ScrollbarWidget
{
    // ── Bounds ───────────────────────────────────────────────────────────────
    private int x, y, w, h;

    // ── Scroll state ──────────────────────────────────────────────────────────
    private int totalContentPx = 0;
    private int visiblePx      = 0;
    private int offsetPx       = 0;

    // ── Drag state ────────────────────────────────────────────────────────────
    private boolean dragging       = false;
    private int     dragStartMouseY = 0;
    private int     dragStartOffset = 0;

    // ── Colours ───────────────────────────────────────────────────────────────
    private static final int COLOR_TRACK        = 0xFF1A1A1A;
    private static final int COLOR_TRACK_BORDER = 0xFF303030;
    private static final int COLOR_THUMB        = 0xFF606060;
    private static final int COLOR_THUMB_HOVER  = 0xFF909090;

    private static final int MIN_THUMB = 16; // minimum thumb height so it stays clickable

    // ── Layout ────────────────────────────────────────────────────────────────

    public void setBounds(int x, int y, int w, int h)
    {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    // ── Scroll API ────────────────────────────────────────────────────────────

    /** Vertical pixel offset to subtract from content Y coordinates. */
    public int offsetPx() { return offsetPx; }

    /**
     * Must be called every frame (typically in {@code render}) before {@link #render}.
     *
     * @param totalContentPx full list height in pixels
     * @param visiblePx      height of the visible viewport in pixels
     */
    public void setContentSize(int totalContentPx, int visiblePx)
    {
        // Negative totals count as no content. visiblePx is at least 1, so thumbHeight() only
        // divides once totalContentPx exceeds visiblePx, which makes the divisor at least 2.
        this.totalContentPx = Math.max(0, totalContentPx);
        this.visiblePx      = Math.max(1, visiblePx);
        clampOffset();
    }

    /** Directly sets the scroll offset (clamped to valid range). */
    public void setOffsetPx(int v)
    {
        offsetPx = v;
        clampOffset();
    }

    /** Nudges the offset by {@code deltaPx} (positive = scroll down). */
    public void scrollBy(int deltaPx)
    {
        offsetPx += deltaPx;
        clampOffset();
    }

    /**
     * Keeps 0 <= offsetPx <= max(0, total - visible). For example, total 500 and visible 200 allow
     * offsets 0..300. When content fits, the offset is forced to 0.
     */
    private void clampOffset()
    {
        int maxOffset = Math.max(0, totalContentPx - visiblePx);
        if (offsetPx < 0) offsetPx = 0;
        if (offsetPx > maxOffset) offsetPx = maxOffset;
    }

    // ── Derived thumb geometry ────────────────────────────────────────────────

    private int thumbHeight()
    {
        if (totalContentPx <= visiblePx) return h;
        // Thumb height is proportional to the visible share of the content. For example, visible
        // 200, h 200 and total 800 give 50. The long cast keeps visiblePx * h from overflowing
        // int.
        return Math.max(MIN_THUMB, (int)((long) visiblePx * h / totalContentPx));
    }

    private int thumbY()
    {
        int th = thumbHeight();
        int maxOffset = totalContentPx - visiblePx;
        if (maxOffset <= 0) return y;
        // Maps the offset linearly onto the free travel h - th. For example, offset 150 of max 300
        // with h 200 and th 50 gives y + 75.
        return y + (int)((long) offsetPx * (h - th) / maxOffset);
    }

    // ── Render ────────────────────────────────────────────────────────────────

    public void render(GuiRenderer r, GuiInput in)
    {
        r.drawRect(x, y, w, h, COLOR_TRACK);
        r.drawBorder(x, y, w, h, 1, COLOR_TRACK_BORDER);

        // The track is still drawn when content fits; only the thumb is skipped.
        if (totalContentPx <= visiblePx) return; // nothing to scroll

        int th = thumbHeight();
        int ty = thumbY();
        boolean hover = in.isMouseOver(x, y, w, h);
        int color = (hover || dragging) ? COLOR_THUMB_HOVER : COLOR_THUMB;
        r.drawRect(x + 1, ty, w - 2, th, color);
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    /**
     * Call from {@code mouseClicked}. Returns {@code true} if the click landed on
     * the scrollbar and was consumed.
     */
    public boolean mouseClicked(GuiInput in)
    {
        if (totalContentPx <= visiblePx) return false; // not needed
        if (!in.isMouseOver(x, y, w, h)) return false;

        int th = thumbHeight();
        int ty = thumbY();
        // The test includes both ends, so it accepts th + 1 rows.
        if (in.mouseY() >= ty && in.mouseY() <= ty + th)
        {
            // Grabbed the thumb – start drag.
            dragging        = true;
            dragStartMouseY = in.mouseY();
            // Dragging works from these start values rather than incrementally, so rounding errors
            // do not build up over many drag events.
            dragStartOffset = offsetPx;
            return true;
        }

        // Clicked on the track above/below the thumb – centre the thumb on the click.
        int desiredThumbTop = in.mouseY() - th / 2;
        int thumbRange = h - th;
        // When the thumb fills the track there is no travel to map. Returning here avoids dividing
        // by zero, and the click still counts as consumed.
        if (thumbRange <= 0) return true;
        int rel = desiredThumbTop - y;
        int maxOffset = totalContentPx - visiblePx;
        // For example, h 200, th 50 and max 300 with rel 75 give 150. A click near either end can
        // produce a value outside the range, which setOffsetPx clamps.
        int newOffset = (int) Math.round((double) rel * maxOffset / thumbRange);
        setOffsetPx(newOffset);
        return true;
    }

    /**
     * Call from {@code mouseDragged}. Returns {@code true} if the drag was consumed.
     */
    public boolean mouseDragged(GuiInput in)
    {
        if (!dragging) return false;
        int th = thumbHeight();
        int maxOffset = totalContentPx - visiblePx;
        int thumbRange = h - th;
        if (thumbRange <= 0) return true;
        int deltaY = in.mouseY() - dragStartMouseY;
        // The long cast avoids overflow, and the division truncates toward zero. setOffsetPx
        // re-clamps, so the result stays in range even if the content size changed mid-drag.
        int offsetDelta = (int)((long) deltaY * maxOffset / thumbRange);
        setOffsetPx(dragStartOffset + offsetDelta);
        return true;
    }

    /**
     * Call from {@code mouseReleased} to end a drag.
     */
    public void mouseReleased()
    {
        // Always clears the drag; there is nothing else to release.
        dragging = false;
    }

    /** True while the user is dragging the thumb. */
    public boolean isDragging() { return dragging; }
}
