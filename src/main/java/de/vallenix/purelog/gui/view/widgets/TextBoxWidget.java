package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.HeldKeys;
import de.vallenix.purelog.gui.view.KeyboardLayout;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Single-line text input.
 *
 * <ul>
 *   <li>Cursor blinks, toggling visible / invisible every 500ms.</li>
 *   <li>Error state = red border.</li>
 *   <li>Disabled = darker colours, no input.</li>
 *   <li>Ctrl+A select all, Ctrl+C copy, Ctrl+V paste, Ctrl+X cut, Ctrl+Z undo, Ctrl+Y redo.</li>
 *   <li>Shift+Arrows / Home / End extend selection.</li>
 *   <li>lwjgl-independent — caller forwards keyboard / mouse / clipboard events.</li>
 * </ul>
 *
 * Sizing: the caller passes a fixed pixel width ({@link #setBounds}). Optionally a
 * scale factor ({@link #setScale}) scales the text rendering, but the widget keeps its own bounds.
 */
public final class TextBoxWidget {

    private String text = "";
    private int cursor = 0;
    private int selectionStart = -1;
    private int selectionEnd = -1;
    private int x, y, w, h;
    private boolean focused = false;
    private long cursorBlinkMs = 0;
    private boolean cursorVisible = true;
    private boolean errorState = false;
    /** True while the user is dragging the mouse to select text. */
    private boolean draggingSelection = false;
    private boolean enabled = true;
    private int repeatKey = -1;
    private long repeatStartMs = 0L;
    private long repeatNextMs = 0L;

    /** Auto-repeat timing for held keys (Backspace, Delete, arrows, Home, End). */
    private static final long REPEAT_DELAY_MS = 300L;
    private static final long REPEAT_RATE_MS = 50L;

    /** Optional scale factor (1.0 = natural size). */
    private float scale = 1.0f;
    /** Optional placeholder text shown when the box is empty. */
    private String placeholder = null;
    /** Maximum text length. -1 = no limit. */
    private int maxLength = -1;
    /** Horizontal scroll of the visible text window, in unscaled pixels. */
    private int scrollOffsetPx = 0;
    /** Integer.MIN_VALUE marks the scroll position as needing a recompute. */
    private int cursorScrollOffsetPx = Integer.MIN_VALUE;

    private void invalidateScroll() {
        cursorScrollOffsetPx = Integer.MIN_VALUE;
    }

    // ---- Colors ----
    private static final int COLOR_BG = 0xFF141414;
    private static final int COLOR_BORDER = 0xFF606060;
    private static final int COLOR_BORDER_FOCUS = 0xFFB0B0B0;
    private static final int COLOR_BORDER_ERROR = 0xFFFF3030;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_CURSOR = 0xFFFFFFFF;
    private static final int COLOR_SELECTION_BG = 0xFF3A5A8A;
    private static final int COLOR_PLACEHOLDER = 0xFF808080; // mid-grey
    private static final int PADDING_X = 4;

    // ---- Layout / sizing ----

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int x() { return x; }
    public int y() { return y; }
    public int w() { return w; }
    public int h() { return h; }

    /** Sets a per-widget text scale factor (1.0 = natural size). Box bounds stay unchanged. */
    public void setScale(float newScale) { this.scale = (newScale <= 0f) ? 1f : newScale; }
    /** Returns the current text scale factor. */
    public float scale() { return scale; }

    /** Inline placeholder text — drawn in grey when the box is empty. */
    public void setPlaceholder(String placeholderText) {
        this.placeholder = (placeholderText == null || placeholderText.isEmpty()) ? null : placeholderText;
    }

    /** Maximum text length. -1 = unlimited. Setting below current length truncates. */
    public void setMaxLength(int newMaxLength) {
        this.maxLength = newMaxLength;
        // Truncation is not recorded for undo. The selection is dropped because its offsets could
        // exceed the new length.
        if (maxLength >= 0 && text != null && text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            clearSelection();
        }
    }

    public int maxLength() { return maxLength; }

    // ---- Content ----

    public String text() { return text; }

    public void setText(String newText) {
        this.text = newText == null ? "" : newText;
        this.cursor = text.length();
        clearSelection();
        invalidateScroll();
        clearUndo();
    }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean flag) {
        this.focused = flag;
        // Restarting the blink timer on focus delays the first toggle by a full 500 ms.
        if (flag) cursorBlinkMs = System.currentTimeMillis();
        if (!flag) {
            clearSelection();
            // Unfocusing shows the text from its start again.
            scrollOffsetPx = 0;
        }
        invalidateScroll();
    }

    private void clearSelection() { selectionStart = -1; selectionEnd = -1; }

    private boolean hasSelection() {
        // Equal start and end count as no selection. A plain click sets both to the cursor and so
        // selects nothing.
        return selectionStart >= 0 && selectionEnd >= 0 && selectionStart != selectionEnd;
    }

    private int selMin() { return Math.min(selectionStart, selectionEnd); }
    private int selMax() { return Math.max(selectionStart, selectionEnd); }

    public boolean isErrorState() { return errorState; }
    public void setErrorState(boolean error) { this.errorState = error; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean flag) {
        this.enabled = flag;
        if (!flag) {
            focused = false;
            clearSelection();
            scrollOffsetPx = 0;
        }
    }

    /** Native text width multiplied by {@link #scale}. */
    private int scaledWidth(GuiRenderer r, String s) {
        if (s == null) return 0;
        if (scale == 1f) return r.textWidth(s);
        return Math.round(r.textWidth(s) * scale);
    }

    /** Native text height multiplied by {@link #scale}. */
    private int scaledHeight(GuiRenderer r) {
        if (scale == 1f) return r.textHeight();
        return Math.round(r.textHeight() * scale);
    }

    /**
     * Call once per frame at the top of the owning screen's render(). Drives the auto-repeat
     * detection so callers don't have to forward events.
     */
    public void render(GuiRenderer r, GuiInput in) {
        if (enabled) tickAutoRepeat();
        int border;
        if (!enabled)         border = 0xFF404040;
        else if (errorState)  border = COLOR_BORDER_ERROR;
        else if (focused)     border = COLOR_BORDER_FOCUS;
        else                  border = COLOR_BORDER;

        // Background
        r.drawRect(x, y, w, h, enabled ? COLOR_BG : 0xFF0A0A0A);
        r.drawBorder(x, y, w, h, 1, border);

        // Centres the scaled text height inside the box. With h = 20 and a text height of 9 at
        // scale 2 (18 px), the text starts 1 px below the top.
        int textY = y + (h - scaledHeight(r)) / 2;
        int textColor        = enabled ? COLOR_TEXT        : 0xFF707070;
        int placeholderColor = enabled ? COLOR_PLACEHOLDER : 0xFF606060;

        // Recompute horizontal scroll so the visible window contains the cursor.
        updateScrollOffset(r);

        int innerW = w - PADDING_X * 2;
        // A box too narrow for its padding draws only the background and border.
        if (innerW <= 0) return;
        // Scroll offsets and text widths are kept in unscaled pixels, so the inner width is
        // converted back. With w = 108, the inner width is 100; at scale 2 that is 50 unscaled
        // pixels.
        int unscaledInnerW = (scale == 1f) ? innerW : Math.round(innerW / scale);
        // The start index is the character whose right edge first reaches the scroll offset, so a
        // partly hidden character at the left is still included.
        int startIdx = charIndexForOffset(r, scrollOffsetPx);
        // The end index stops before the first character that would cross the right edge. For
        // example, with 6 px characters and a 50 px window from offset 0, it returns 8 (48 px).
        int endIdx   = charIndexForOffset(r, scrollOffsetPx + unscaledInnerW);

        // 1) Selection band (clipped to the visible window)
        if (focused && hasSelection()) {
            int selFrom = Math.max(selMin(), startIdx);
            int selTo   = Math.min(selMax(), endIdx);
            if (selTo > selFrom) {
                int selStartPx = r.textWidth(text.substring(0, selFrom)) - scrollOffsetPx;
                int selEndPx   = r.textWidth(text.substring(0, selTo))   - scrollOffsetPx;
                int selX = x + PADDING_X + scalePx(selStartPx);
                // Keeps at least a 1 px band when scaling rounds a narrow selection down to zero.
                int selW = Math.max(1, scalePx(selEndPx - selStartPx));
                r.drawRect(selX, textY - 1, selW, scaledHeight(r) + 2, COLOR_SELECTION_BG);
            }
        }

        // 2) Visible text slice (or placeholder if empty)
        if (text.isEmpty() && placeholder != null) {
            if (scale == 1f) {
                r.drawText(placeholder, x + PADDING_X, textY, placeholderColor);
            } else {
                r.drawTextScaled(placeholder, x + PADDING_X, textY, scale, placeholderColor);
            }
        } else {
            String visible = text.substring(startIdx, endIdx);
            int drawX = x + PADDING_X + scalePx(r.textWidth(text.substring(0, startIdx)) - scrollOffsetPx);
            if (scale == 1f) {
                r.drawText(visible, drawX, textY, textColor);
            } else {
                r.drawTextScaled(visible, drawX, textY, scale, textColor);
            }
        }

        // 3) Cursor — only inside the visible window
        if (enabled && focused) {
            long now = System.currentTimeMillis();
            if (now - cursorBlinkMs > 500) {
                cursorVisible = !cursorVisible;
                cursorBlinkMs = now;
            }
            if (cursorVisible) {
                int safeCursor = Math.max(0, Math.min(cursor, text.length()));
                int cursorPx = x + PADDING_X + scalePx(r.textWidth(text.substring(0, safeCursor)) - scrollOffsetPx);
                // The cursor is hidden when it lies outside the padded inner area.
                if (cursorPx >= x + PADDING_X && cursorPx <= x + w - PADDING_X) {
                    r.drawRect(cursorPx, y + 2, 1, h - 4, COLOR_CURSOR);
                }
            }
        }
    }

    /** Multiply a pixel measurement by {@link #scale}. */
    private int scalePx(int unscaledPx) {
        return (scale == 1f) ? unscaledPx : Math.round(unscaledPx * scale);
    }

    /** Char index that starts the visible window for a given pixel scroll offset. */
    private int charIndexForOffset(GuiRenderer r, int offsetPx) {
        // Returns the index just before the first prefix whose width reaches offsetPx. With 6 px
        // characters and offset 20, the prefix of 4 (24 px) is first, so the result is 3. It
        // returns text.length() when the whole text is narrower than the offset.
        if (offsetPx <= 0) return 0;
        for (int i = 1; i <= text.length(); i++) {
            if (r.textWidth(text.substring(0, i)) >= offsetPx) return i - 1;
        }
        return text.length();
    }

    /**
     * Recompute {@link #scrollOffsetPx} so the cursor stays inside the visible window.
     * When the box is unfocused the offset is reset so text shows from the start.
     */
    private void updateScrollOffset(GuiRenderer r) {
        if (!focused) { scrollOffsetPx = 0; return; }
        // Scrolls just far enough to bring the cursor back inside the window: to the cursor when
        // it lies left of the window, or to cursor minus the window width when it lies right of
        // it.
        int innerW = (scale == 1f) ? w - PADDING_X * 2 : Math.round((w - PADDING_X * 2) / scale);
        int cursorPx = r.textWidth(text.substring(0, Math.max(0, Math.min(cursor, text.length()))));
        // cursorPx is in unscaled pixels, the same unit as scrollOffsetPx and innerW.
        if (cursorPx < scrollOffsetPx) {
            scrollOffsetPx = cursorPx;
        } else if (cursorPx > scrollOffsetPx + innerW) {
            scrollOffsetPx = cursorPx - innerW;
        }
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;
    }

    /**
     * Detects which of the auto-repeating keys (Left / Right / Backspace / Delete / Home / End)
     * is currently held and fires {@link #keyPressed(int, int)} according to the repeat-timing schedule.
     */
    private void tickAutoRepeat() {
        if (!focused) { repeatKey = -1; return; }
        int held = -1;
        for (int key : new int[]{HeldKeys.KEY_LEFT, HeldKeys.KEY_RIGHT, HeldKeys.KEY_BACKSPACE, HeldKeys.KEY_DELETE, HeldKeys.KEY_HOME, HeldKeys.KEY_END}) {
            if (HeldKeys.isDown(key)) { held = key; break; }
        }
        if (held < 0) { repeatKey = -1; return; }
        long now = System.currentTimeMillis();
        // The first press is handled by keyPressed. Here a new key only schedules its first repeat
        // 300 ms later; after that, repeats follow every 50 ms, timed from the frame that fired.
        if (held != repeatKey) {
            // Newly held — initial press already handled via keyPressed; schedule first repeat.
            repeatKey = held;
            repeatStartMs = now;
            repeatNextMs = now + REPEAT_DELAY_MS;
            return;
        }
        if (now < repeatNextMs) return;
        repeatNextMs = now + REPEAT_RATE_MS;
        // Repeats pass Shift when a Shift key is held, so a held Shift+arrow keeps extending the selection.
        keyPressed(held, (HeldKeys.isDown(340) || HeldKeys.isDown(344)) ? 1 : 0);
    }

    // ---- Input handlers (return true if consumed) ----

    /**
     * Variant: drive auto-repeat from the caller with the currently pressed key. Returns true on a repeat tick.
     */
    public boolean tickRepeat(int currentlyPressedKey) {
        // Shares repeatKey and repeatNextMs with tickAutoRepeat, which render runs whenever the
        // box is enabled.
        if (!focused) { repeatKey = -1; return false; }
        if (!HeldKeys.isRepeatable(currentlyPressedKey)) { repeatKey = -1; return false; }
        long now = System.currentTimeMillis();
        if (currentlyPressedKey != repeatKey) {
            repeatKey = currentlyPressedKey;
            repeatStartMs = now;
            repeatNextMs = now + REPEAT_DELAY_MS;
            return false;
        }
        if (now < repeatNextMs) return false;
        repeatNextMs = now + REPEAT_RATE_MS;
        keyPressed(currentlyPressedKey, 0);
        return true;
    }

    /** Mouse press — focuses the box, places the cursor at the click position, starts a drag selection. */
    public boolean mouseClicked(GuiInput in, GuiRenderer r) {
        if (!enabled) return false;
        if (in.wasLeftClick(x, y, w, h)) {
            setFocused(true);
            cursor = cursorIndexFromMouseX(in.mouseX(), r);
            selectionStart = cursor;
            selectionEnd = cursor;
            draggingSelection = true;
            return true;
        }
        setFocused(false);
        draggingSelection = false;
        return false;
    }

    /** Mouse-drag — extends the selection end-point to the current mouse X. */
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        if (!enabled) return false;
        if (focused && draggingSelection) {
            cursor = cursorIndexFromMouseX(in.mouseX(), r);
            selectionEnd = cursor;
            return true;
        }
        return false;
    }

    /** Call from {@code Screen.mouseReleased} to finalize the drag selection. */
    public void mouseReleased() {
        draggingSelection = false;
    }

    /**
     * Mouse handler without a renderer: focuses the box and puts the cursor at the end of the text.
     * Prefer the {@code (in, r)} variant for accurate cursor-from-click positioning.
     */
    public boolean mouseClicked(GuiInput in) {
        if (in.wasLeftClick(x, y, w, h)) {
            setFocused(true);
            cursor = text.length();
            return true;
        }
        setFocused(false);
        return false;
    }

    private int cursorIndexFromMouseX(int mouseX, GuiRenderer r) {
        int relX = mouseX - (x + PADDING_X);
        if (relX <= 0 && scrollOffsetPx <= 0) return 0;
        // Mouse positions are in scaled screen pixels, so they are divided by scale to compare
        // against unscaled text widths.
        int unscaledRelX = ((scale == 1f) ? relX : Math.round(relX / scale)) + scrollOffsetPx;
        for (int i = 1; i <= text.length(); i++) {
            int wChar = r.textWidth(text.substring(0, i));
            if (unscaledRelX < wChar) {
                int prevW = r.textWidth(text.substring(0, i - 1));
                // Snaps to the nearest character boundary. For a character spanning 12 to 18 px, a
                // click at 14 (2 < 3) lands before it, and a click at 16 lands after it.
                return unscaledRelX - prevW < (wChar - prevW) / 2 ? i - 1 : i;
            }
        }
        return text.length();
    }

    /** Character typed (GLFW char event). Deletes any active selection first. */
    public boolean charTyped(char typed) {
        if (!enabled) return false;
        if (!focused) return false;
        if (typed < 32 || typed == 127) return false;  // ignore control chars
        // Hard cap based on current length minus any selection we are about to replace.
        int selectedLen = hasSelection() ? (selMax() - selMin()) : 0;
        // The character is still reported as consumed, so it is not passed on to other handlers.
        if (maxLength >= 0 && (text.length() - selectedLen) >= maxLength) return true; // consume but drop
        // The snapshot is taken before deleteSelection, so undo restores both the deleted
        // selection and the old cursor.
        pushUndo();
        deleteSelection();
        text = text.substring(0, cursor) + typed + text.substring(cursor);
        cursor++;
        invalidateScroll();
        return true;
    }

    /** Convenience overload — no shift. */
    public boolean keyPressed(int key) { return keyPressed(key, 0); }

    /** Editing keys without ctrl. Shift triggers selection. */
    public boolean keyPressed(int key, int mods) {
        if (!enabled) return false;
        if (!focused) return false;
        boolean shift = (mods & 1) != 0;
        switch (key) {
            case 259 -> { // Backspace
                // Guarding on cursor > 0 keeps substring(0, cursor - 1) in range.
                if (hasSelection() || cursor > 0) {
                    pushUndo();
                    if (hasSelection()) deleteSelection();
                    else { text = text.substring(0, cursor - 1) + text.substring(cursor); cursor--; }
                }
            }
            case 261 -> { // Delete
                // Guarding on cursor < text.length() keeps substring(cursor + 1) in range.
                if (hasSelection() || cursor < text.length()) {
                    pushUndo();
                    if (hasSelection()) deleteSelection();
                    else { text = text.substring(0, cursor) + text.substring(cursor + 1); }
                }
            }
            case 263 -> { // Left
                if (shift) extendSelection(-1);
                else { if (cursor > 0) cursor--; clearSelection(); }
                invalidateScroll();
            }
            case 262 -> { // Right
                if (shift) extendSelection(+1);
                else { if (cursor < text.length()) cursor++; clearSelection(); }
                invalidateScroll();
            }
            case 268 -> { // Home
                if (shift) extendSelectionTo(0);
                else { cursor = 0; clearSelection(); }
            }
            case 269 -> { // End
                if (shift) extendSelectionTo(text.length());
                else { cursor = text.length(); clearSelection(); }
            }
            default -> { return false; }
        }
        return true;
    }

    private void extendSelection(int direction) {
        // With no selection, the anchor becomes the current cursor. selectionStart then stays
        // fixed while selectionEnd and the cursor move together.
        if (!hasSelection()) {
            selectionStart = cursor;
            selectionEnd = cursor;
        }
        int newEnd = Math.max(0, Math.min(text.length(), selectionEnd + direction));
        selectionEnd = newEnd;
        cursor = newEnd;
    }

    private void extendSelectionTo(int pos) {
        // Keeps an existing anchor, so Shift+Home after Shift+Right selects from the original
        // anchor back to 0.
        if (!hasSelection()) selectionStart = cursor;
        selectionEnd = Math.max(0, Math.min(text.length(), pos));
        cursor = selectionEnd;
    }

    /** Ctrl-shortcuts: A, C, V, X, Z (undo), Y (redo). Clipboard access goes through the caller's input. */
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        if (!enabled) return false;
        if (!focused) return false;
        // Undo / redo use the keyboard-layout-correct keys.
        int zKey = KeyboardLayout.zKey();
        int yKey = KeyboardLayout.yKey();
        // Undo and redo are checked before the switch, so a layout key code for Z or Y takes
        // priority over the A/C/X/V cases.
        if (key == zKey) return undo();
        if (key == yKey) return redo();
        switch (key) {
            // On empty text, this sets start and end to 0, which hasSelection treats as no
            // selection.
            case 65 -> { selectionStart = 0; selectionEnd = text.length(); cursor = text.length(); } // A
            case 67 -> { // C
                if (hasSelection()) in.setClipboard(text.substring(selMin(), selMax()));
            }
            case 88 -> { // X
                if (hasSelection()) { pushUndo(); in.setClipboard(text.substring(selMin(), selMax())); deleteSelection(); }
            }
            case 86 -> { // V
                String clip = in.clipboard();
                if (clip != null) clip = clip.replaceAll("[\\x00-\\x1F\\x7F]", "");
                if (clip != null && !clip.isEmpty()) {
                    if (maxLength >= 0) {
                        int selectedLen = hasSelection() ? (selMax() - selMin()) : 0;
                        // Room is the limit minus the text that survives the paste. With maxLength
                        // 10, a length of 8 and 2 selected characters, room is 4, and a
                        // 6-character clip is cut to 4.
                        int room = maxLength - (text.length() - selectedLen);
                        if (room <= 0) return true; // nothing fits
                        if (clip.length() > room) clip = clip.substring(0, room);
                    }
                    pushUndo();
                    deleteSelection();
                    text = text.substring(0, cursor) + clip + text.substring(cursor);
                    cursor += clip.length();
                }
            }
            default -> { return false; }
        }
        return true;
    }

    // ---- Undo / Redo ----
    // Each editing operation pushes a snapshot of the state BEFORE the change. Ctrl+Z pops the
    // last snapshot and swaps current with it onto the redo stack. Ctrl+Y pops from redo and
    // pushes the current state onto the undo stack. Any new edit clears the redo stack.

    private static final class Snapshot {
        final String text; final int cursor; final int selStart; final int selEnd;
        Snapshot(String t, int c, int ss, int se) { text = t; cursor = c; selStart = ss; selEnd = se; }
    }

    private static final int UNDO_MAX = 50;
    private final Deque<Snapshot> undoStack = new ArrayDeque<>();
    private final Deque<Snapshot> redoStack = new ArrayDeque<>();

    /** Snapshots the current state onto the undo stack and clears the redo stack. */
    private void pushUndo() {
        // push adds at the head, so pollLast drops the oldest snapshot and keeps at most 50
        // entries.
        if (undoStack.size() >= UNDO_MAX) undoStack.pollLast();
        undoStack.push(new Snapshot(text, cursor, selectionStart, selectionEnd));
        redoStack.clear();
    }

    /** Reverts the last edit. Returns true if anything was undone. */
    private boolean undo() {
        if (undoStack.isEmpty()) return false;
        if (redoStack.size() >= UNDO_MAX) redoStack.pollLast();
        // The current state goes onto the redo stack before the pop, so redo can return to it. The
        // redo stack is capped the same way.
        redoStack.push(new Snapshot(text, cursor, selectionStart, selectionEnd));
        Snapshot s = undoStack.pop();
        text = s.text;
        cursor = Math.min(s.cursor, text.length());
        selectionStart = s.selStart;
        selectionEnd = s.selEnd;
        invalidateScroll();
        return true;
    }

    /** Re-applies the last undone edit. Returns true if anything was redone. */
    private boolean redo() {
        if (redoStack.isEmpty()) return false;
        if (undoStack.size() >= UNDO_MAX) undoStack.pollLast();
        undoStack.push(new Snapshot(text, cursor, selectionStart, selectionEnd));
        Snapshot s = redoStack.pop();
        text = s.text;
        cursor = Math.min(s.cursor, text.length());
        selectionStart = s.selStart;
        selectionEnd = s.selEnd;
        invalidateScroll();
        return true;
    }

    /** Resets the undo/redo stacks — used after programmatic text changes via {@link #setText}. */
    private void clearUndo() { undoStack.clear(); redoStack.clear(); }

    /**
     * Collapses the cursor to the lower end, whichever direction the selection was made in.
     */
    private void deleteSelection() {
        if (!hasSelection()) return;
        int a = selMin(), b = selMax();
        text = text.substring(0, a) + text.substring(b);
        cursor = a;
        clearSelection();
    }
}
