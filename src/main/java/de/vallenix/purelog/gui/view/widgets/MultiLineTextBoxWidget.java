/*
 * Holds an editable multi-line text as a single string with a character cursor and an
 * anchor/moving-end selection, and turns it into word-wrapped visual lines that map character
 * indices to pixel rows and columns. The wrap is rebuilt on every render and on every mouse hit
 * test, and it also sets the content height that bounds scrolling. Rendering draws the frame, the
 * selection highlight, the text, the blinking cursor and the scrollbar, and it also drives key
 * auto-repeat. The mouse, key and clipboard handlers change the text, cursor, selection or scroll;
 * each text edit first saves a snapshot so it can be undone. Keyboard input is ignored unless the
 * field has focus, and clicks set or clear that focus.
 */
package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.HeldKeys;
import de.vallenix.purelog.gui.view.KeyboardLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Mehrzeiliges Textfeld mit Word-Wrap, vertikalem Scrollen, Maussteuerung
 * (Klick setzt Cursor, Ziehen erweitert Auswahl), Pfeiltasten mit
 * Auswahl-Erweiterung (Shift), Strg+A/C/V/X sowie Undo/Redo.
 *
 * Cursor-Index bezieht sich auf den Original-{@code text} — Word-Wrap
 * am Render-Punkt erzeugt virtuelle "Visual Lines"; die Klassen
 * {@link VisualLine} mappen zwischen Charakter-Index und visueller Position.
 */
public final class MultiLineTextBoxWidget {

	private static final int PADDING_X = 4;
	private static final int PADDING_Y = 3;
	/**
	 * Added to the text height to give the row pitch. Rendering, hit testing, cursor placement and
	 * content height all use this same pitch, so it must stay consistent across them.
	 */
	private static final int LINE_SPACING = 2;
	/**
	 * Length of each visible or hidden phase of the cursor.
	 */
	private static final int CURSOR_BLINK_MS = 500;

	private static final int COLOR_BG = 0xFF141414;
	private static final int COLOR_BORDER = 0xFF606060;
	private static final int COLOR_BORDER_FOCUS = 0xFFB0B0B0;
	private static final int COLOR_BORDER_ERROR = 0xFFFF3030;
	private static final int COLOR_TEXT = 0xFFFFFFFF;
	private static final int COLOR_CURSOR = 0xFFFFFFFF;
	private static final int COLOR_SELECTION_BG = 0xFF3A5A8A;
	private static final int COLOR_SCROLLBAR = 0xFF606060;

	/**
	 * Never null, because setText maps null to an empty string. All indices below refer to this
	 * string.
	 */
	private String text = "";
	private int cursorIndex = 0;
	/**
	 * The selection anchor. It is -1 when there is no selection, and selectionEnd is the end that
	 * moves with the cursor.
	 */
	private int selectionStart = -1;
	private int selectionEnd = -1;
	/**
	 * Pixel offset of the content, kept within 0 and content height minus inner height by
	 * clampScroll.
	 */
	private int scrollY = 0;

	private int x;
	private int y;
	private int w;
	private int h;
	private boolean focused = false;
	private boolean errorState = false;
	private long cursorBlinkMs = 0L;
	private boolean cursorVisible = true;
	/**
	 * Set by a click inside the field, and cleared by mouseReleased or by a click outside.
	 */
	private boolean draggingSelection = false;

	// Auto-Repeat für gehaltene Tasten
	private int repeatKey = -1;
	/**
	 * Only written; the timing uses repeatNextMs.
	 */
	private long repeatStartMs = 0L;
	private long repeatNextMs = 0L;
	/**
	 * A held key first repeats after 300 ms and then every 50 ms.
	 */
	private static final long REPEAT_DELAY_MS = 300L;
	private static final long REPEAT_RATE_MS = 50L;

	// Undo / Redo via kleine Stack-basierte History.
	// Jeder Snapshot haelt den Text + Cursor + Auswahl so, dass Strg+Z den
	// kompletten State wiederherstellen kann.
	private final java.util.Deque<Snapshot> undoStack = new java.util.ArrayDeque<>();
	/**
	 * Bounds both stacks. push adds at the head, so pollLast drops the oldest entry.
	 */
	private static final int UNDO_MAX = 50;
	private final java.util.Deque<Snapshot> redoStack = new java.util.ArrayDeque<>();

	/**
	 * Immutable capture of text, cursor, selection anchor and moving end.
	 */
	private static final class Snapshot {
		final String text;
		final int cursorIndex;
		final int selStart;
		final int selEnd;

		Snapshot(String text, int cursorIndex, int selStart, int selEnd) {
			this.text = text;
			this.cursorIndex = cursorIndex;
			this.selStart = selStart;
			this.selEnd = selEnd;
		}
	}

	/**
	 * Called before each edit, so the snapshot holds the state just before that change.
	 */
	private void pushUndo() {
		if (undoStack.size() >= UNDO_MAX) {
			undoStack.pollLast();
		}
		undoStack.push(new Snapshot(text, cursorIndex, selectionStart, selectionEnd));
		// Neue Aktion invalidiert alle Redo-Schritte.
		redoStack.clear();
	}

	/**
	 * Returns false on empty history, so the Ctrl handler reports the key as not consumed.
	 */
	private boolean undo() {
		if (undoStack.isEmpty()) {
			return false;
		}
		// Aktuellen Zustand fuer Redo sichern, bevor wir ihn ueberschreiben.
		if (redoStack.size() >= UNDO_MAX) {
			redoStack.pollLast();
		}
		redoStack.push(new Snapshot(text, cursorIndex, selectionStart, selectionEnd));
		Snapshot s = undoStack.pop();
		text = s.text;
		// Clamps the cursor into the restored text; the selection values are restored as saved.
		cursorIndex = Math.min(s.cursorIndex, text.length());
		selectionStart = s.selStart;
		selectionEnd = s.selEnd;
		cursorVisible = true;
		return true;
	}

	/**
	 * Mirrors undo: the current state goes onto the undo stack with the same bound, so undo and
	 * redo can alternate without loss.
	 */
	private boolean redo() {
		if (redoStack.isEmpty()) {
			return false;
		}
		if (undoStack.size() >= UNDO_MAX) {
			undoStack.pollLast();
		}
		undoStack.push(new Snapshot(text, cursorIndex, selectionStart, selectionEnd));
		Snapshot s = redoStack.pop();
		text = s.text;
		cursorIndex = Math.min(s.cursorIndex, text.length());
		selectionStart = s.selStart;
		selectionEnd = s.selEnd;
		cursorVisible = true;
		return true;
	}

	/**
	 * Used by setText, so history from a previously set text cannot be restored into the new one.
	 */
	private void clearUndo() {
		undoStack.clear();
		redoStack.clear();
	}

	// Render-Cache. Wird bei jedem Render neu berechnet.
	private final List<VisualLine> visualLines = new ArrayList<>();
	/**
	 * Visual line count times row pitch, or a single text height for empty text. clampScroll reads
	 * the value from the most recent wrap.
	 */
	private int contentHeight = 0;

	/**
	 * Clamping here uses the content height from the last wrap; before any render that height is
	 * 0, so scroll drops to 0.
	 */
	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		clampScroll();
	}

	public int x() {
		return x;
	}

	public int y() {
		return y;
	}

	public int w() {
		return w;
	}

	public int h() {
		return h;
	}

	public String text() {
		return text;
	}

	/**
	 * Places the cursor at the end, scrolls to the top, and drops the selection and all undo
	 * history. Focus is left unchanged.
	 */
	public void setText(String t) {
		this.text = t == null ? "" : t;
		this.cursorIndex = text.length();
		this.scrollY = 0;
		clearSelection();
		clearUndo();
	}

	public boolean isEmpty() {
		return text.isEmpty();
	}

	public boolean isFocused() {
		return focused;
	}

	/**
	 * Gaining focus restarts the blink with the cursor shown. Losing focus drops the selection but
	 * keeps the cursor index.
	 */
	public void setFocused(boolean v) {
		this.focused = v;
		if (v) {
			cursorBlinkMs = System.currentTimeMillis();
			cursorVisible = true;
		} else {
			clearSelection();
		}
	}

	private void clearSelection() {
		selectionStart = -1;
		selectionEnd = -1;
	}

	/**
	 * Equal ends count as no selection, as right after a click, where both ends are set to the
	 * cursor.
	 */
	private boolean hasSelection() {
		return selectionStart >= 0 && selectionEnd >= 0 && selectionStart != selectionEnd;
	}

	/**
	 * The moving end can lie before the anchor after a leftward drag or Shift+Left, so the bounds
	 * are ordered here.
	 */
	private int selMin() {
		return Math.min(selectionStart, selectionEnd);
	}

	private int selMax() {
		return Math.max(selectionStart, selectionEnd);
	}

	public boolean isErrorState() {
		return errorState;
	}

	public void setErrorState(boolean v) {
		this.errorState = v;
	}

	// ---- Render ------------------------------------------------------------

	public void render(GuiRenderer r, GuiInput in) {
		// Auto-repeat is polled once per frame, so repeats fire no more often than frames are
		// drawn.
		tickAutoRepeat();
		// The error colour takes precedence over the focus colour.
		int border = errorState ? COLOR_BORDER_ERROR : (focused ? COLOR_BORDER_FOCUS : COLOR_BORDER);
		r.drawRect(x, y, w, h, COLOR_BG);
		r.drawBorder(x, y, w, h, 1, border);

		int innerX = x + PADDING_X;
		int innerY = y + PADDING_Y;
		int innerW = Math.max(1, w - PADDING_X * 2);
		int innerH = Math.max(1, h - PADDING_Y * 2);

		buildVisualLines(r, innerW);
		clampScroll();
		int lineH = r.textHeight() + LINE_SPACING;
		// Example: text height 9 gives lineH 11, and scrollY 25 gives first row 2. drawY then
		// starts 3 px above the inner top, so that row shows partly clipped.
		int firstVisible = Math.max(0, scrollY / Math.max(1, lineH));
		// The extra row covers a partly visible row at the bottom. For example, innerH 40 and
		// lineH 11 give 3 + 1 rows.
		int lastVisibleExclusive = Math.min(visualLines.size(),
				firstVisible + (innerH / Math.max(1, lineH)) + 1);

		// Selektion (über sichtbare Zeilen iterieren)
		int selA = hasSelection() ? selMin() : -1;
		int selB = hasSelection() ? selMax() : -1;

		int drawY = innerY - (scrollY % Math.max(1, lineH));
		for (int i = firstVisible; i < lastVisibleExclusive; i++) {
			VisualLine vl = visualLines.get(i);
			// Selection-Hintergrund für diese visuelle Zeile
			if (selA >= 0 && selB > selA) {
				// Intersects the selection with this row's character range and converts the result
				// to columns within the row.
				int overlapStart = Math.max(vl.start, selA);
				int overlapEnd = Math.min(vl.end, selB);
				if (overlapEnd > overlapStart) {
					int localStart = overlapStart - vl.start;
					int localEnd = overlapEnd - vl.start;
					int drawStart = Math.max(0, Math.min(vl.text.length(), localStart));
					int drawEnd = Math.max(0, Math.min(vl.text.length(), localEnd));
					// Pixel extents come from the widths of the row prefixes before each column.
					int pxStart = r.textWidth(vl.text.substring(0, drawStart));
					int pxEnd = r.textWidth(vl.text.substring(0, drawEnd));
					// The highlight extends one pixel above and one below the glyph height.
					r.drawRect(innerX + pxStart, drawY - 1, pxEnd - pxStart, r.textHeight() + 2, COLOR_SELECTION_BG);
				}
			}
			r.drawText(vl.text, innerX, drawY, COLOR_TEXT);
			drawY += lineH;
		}

		// Cursor-Blinken
		if (focused) {
			long now = System.currentTimeMillis();
			// Toggles once more than 500 ms have passed since the last toggle, so the phase
			// lengths depend on frame timing.
			if (now - cursorBlinkMs > CURSOR_BLINK_MS) {
				cursorVisible = !cursorVisible;
				cursorBlinkMs = now;
			}
			if (cursorVisible) {
				// The position is relative to the content origin, so the scroll offset is
				// subtracted next.
				int[] pos = cursorPixelPosition(r, innerW);
				if (pos != null) {
					int cx = innerX + pos[0];
					int cy = innerY + pos[1] - scrollY;
					// Skips the cursor when it has scrolled out of the inner area, with a 2 px
					// tolerance at the top.
					if (cy >= innerY - 2 && cy <= innerY + innerH) {
						r.drawRect(cx, cy, 1, r.textHeight(), COLOR_CURSOR);
					}
				}
			}
		}

		// Scrollbar (nur wenn Content höher ist als ins Feld passt)
		if (contentHeight > innerH) {
			int trackX = x + w - 3;
			// Thumb height is proportional to the visible fraction, with a minimum of 8 px. For
			// example, innerH 40 and content 160 give 10.
			int thumbH = Math.max(8, (innerH * innerH) / contentHeight);
			int maxScroll = Math.max(1, contentHeight - innerH);
			// scrollY 0 puts the thumb at the top, and scrollY at maxScroll (120 in the example
			// above) puts it at innerY + 30, the bottom.
			int thumbY = innerY + (innerH - thumbH) * scrollY / maxScroll;
			r.drawRect(trackX, innerY, 2, innerH, 0x40000000);
			r.drawRect(trackX, thumbY, 2, thumbH, COLOR_SCROLLBAR);
		}
	}

	/**
	 * Wrappt {@link #text} zu einer Liste visueller Zeilen mit Wortumbruch.
	 * Wird bei jedem Aufruf komplett neu berechnet.
	 */
	private void buildVisualLines(GuiRenderer r, int maxWidth) {
		visualLines.clear();
		// Empty text still gets one zero-length row, so the cursor and hit testing always find a
		// line.
		if (text.isEmpty()) {
			visualLines.add(new VisualLine(0, 0, ""));
			contentHeight = r.textHeight();
			return;
		}
		int globalIndex = 0;
		int lineStartIndex = 0;
		StringBuilder current = new StringBuilder();
		// The loop runs one step past the end, so the last logical line is flushed the same way as
		// one that ends at a newline.
		for (int i = 0; i <= text.length(); i++) {
			// The newline itself belongs to no visual line; the next line starts just after it.
			if (i == text.length() || text.charAt(i) == '\n') {
				wrapAndAdd(r, current, lineStartIndex, maxWidth);
				current.setLength(0);
				lineStartIndex = i + 1;
				globalIndex = i + 1;
				continue;
			}
			char c = text.charAt(i);
			// Characters are added one at a time and measured, so overflow is detected at the
			// first character that no longer fits.
			String candidate = current.toString() + c;
			if (r.textWidth(candidate) <= maxWidth) {
				current.append(c);
				continue;
			}
			// Zeile läuft voll. Versuche am letzten Leerzeichen zu schneiden.
			int breakAt = chooseBreakIndex(current, maxWidth, r);
			// The head stops before the space and the tail begins with it. For example, "hello
			// world" cut at 5 gives "hello" and " world", so the space starts the next row.
			String head = current.substring(0, breakAt);
			String tail = current.substring(breakAt);
			visualLines.add(new VisualLine(lineStartIndex, lineStartIndex + breakAt, head));
			current.setLength(0);
			current.append(tail);
			lineStartIndex += breakAt;
			// Tail muss ggf. selbst geschnitten werden, falls er noch zu breit ist.
			while (r.textWidth(current.toString()) > maxWidth && current.length() > 1) {
				int cut = hardCutIndex(current, maxWidth, r);
				String h2 = current.substring(0, cut);
				String t2 = current.substring(cut);
				visualLines.add(new VisualLine(lineStartIndex, lineStartIndex + cut, h2));
				current.setLength(0);
				current.append(t2);
				lineStartIndex += cut;
			}
			// The overflowing character is added after the split. If it still overflows, the next
			// overflow or the final wrapAndAdd splits it again.
			current.append(c);
		}
		if (current.length() > 0 || visualLines.isEmpty()) {
			visualLines.add(new VisualLine(lineStartIndex, lineStartIndex + current.length(), current.toString()));
		}
		int lineH = r.textHeight() + LINE_SPACING;
		contentHeight = visualLines.size() * lineH;
	}

	/**
	 * An empty logical line becomes a zero-length row, so blank lines take up height and can hold
	 * the cursor.
	 */
	private void wrapAndAdd(GuiRenderer r, StringBuilder current, int startIndex, int maxWidth) {
		if (current.length() == 0) {
			visualLines.add(new VisualLine(startIndex, startIndex, ""));
			return;
		}
		int lineStart = startIndex;
		StringBuilder remaining = new StringBuilder(current);
		while (remaining.length() > 0) {
			if (r.textWidth(remaining.toString()) <= maxWidth) {
				visualLines.add(new VisualLine(lineStart, lineStart + remaining.length(), remaining.toString()));
				return;
			}
			int cut = -1;
			// The search stops before index 0, so a leading space never produces an empty head and
			// the loop always advances.
			for (int i = remaining.length() - 1; i > 0; i--) {
				if (remaining.charAt(i) == ' ') {
					cut = i;
					break;
				}
			}
			if (cut <= 0) {
				cut = hardCutIndex(remaining, maxWidth, r);
			}
			String head = remaining.substring(0, cut);
			String tail = remaining.substring(cut);
			visualLines.add(new VisualLine(lineStart, lineStart + cut, head));
			lineStart += cut;
			remaining.setLength(0);
			remaining.append(tail);
		}
	}

	/** Wählt den letzten Space-Index im aktuellen StringBuilder für Wortumbruch. */
	private int chooseBreakIndex(StringBuilder sb, int maxWidth, GuiRenderer r) {
		// The search stops above index 0, so the result is at least 1.
		for (int i = sb.length() - 1; i > 0; i--) {
			if (sb.charAt(i) == ' ') {
				return i;
			}
		}
		return hardCutIndex(sb, maxWidth, r);
	}

	/**
	 * Harter Cut: größter Index i mit textWidth(sb[0..i]) <= maxWidth.
	 * Liefert mindestens 1.
	 */
	private int hardCutIndex(StringBuilder sb, int maxWidth, GuiRenderer r) {
		for (int i = sb.length(); i > 0; i--) {
			if (r.textWidth(sb.substring(0, i)) <= maxWidth) {
				return i;
			}
		}
		// If even one character is too wide, one character is still taken, so each cut moves
		// forward.
		return Math.max(1, sb.length());
	}

	private int[] cursorPixelPosition(GuiRenderer r, int maxWidth) {
		if (visualLines.isEmpty()) {
			return new int[] {0, 0};
		}
		int idx = Math.max(0, Math.min(cursorIndex, text.length()));
		// Finde die visuelle Zeile, die idx enthält
		for (VisualLine vl : visualLines) {
			if (idx >= vl.start && idx <= vl.end) {
				int col = idx - vl.start;
				int localX = r.textWidth(vl.text.substring(0, Math.min(col, vl.text.length())));
				// The row number comes from a linear search, and the y offset is row times pitch.
				int lineIndex = visualLines.indexOf(vl);
				int lineH = r.textHeight() + LINE_SPACING;
				return new int[] {localX, lineIndex * lineH};
			}
		}
		return new int[] {0, 0};
	}

	// ---- Eingabe -----------------------------------------------------------

	/** Klick: setzt Focus + Cursor und startet eine Drag-Auswahl; Klick außerhalb entfernt den Focus. */
	public boolean mouseClicked(GuiInput in, GuiRenderer r) {
		// A click sets the anchor and the moving end to the same index, which is an empty
		// selection until a drag moves the end.
		if (in.wasLeftClick(x, y, w, h)) {
			setFocused(true);
			cursorIndex = cursorIndexFromMouse(in.mouseX(), in.mouseY(), r);
			selectionStart = cursorIndex;
			selectionEnd = cursorIndex;
			draggingSelection = true;
			return true;
		}
		// Any click outside the bounds removes focus, so this must be called for every click, not
		// only for clicks on the field.
		setFocused(false);
		draggingSelection = false;
		return false;
	}

	/** Mouse-Drag erweitert die Auswahl, solange die linke Maustaste gehalten wird. */
	public boolean mouseDragged(GuiInput in, GuiRenderer r) {
		// Only the moving end follows the mouse; the anchor stays where the click happened.
		if (focused && draggingSelection) {
			cursorIndex = cursorIndexFromMouse(in.mouseX(), in.mouseY(), r);
			selectionEnd = cursorIndex;
			return true;
		}
		return false;
	}

	public void mouseReleased() {
		draggingSelection = false;
	}

	private int cursorIndexFromMouse(int mouseX, int mouseY, GuiRenderer r) {
		int innerX = x + PADDING_X;
		int innerY = y + PADDING_Y;
		int innerW = Math.max(1, w - PADDING_X * 2);
		// Re-wraps with the current bounds and renderer so the hit test matches what render lays
		// out.
		buildVisualLines(r, innerW);
		if (visualLines.isEmpty()) {
			return text.length();
		}
		int lineH = r.textHeight() + LINE_SPACING;
		int relY = (mouseY - innerY) + scrollY;
		// Clicks above or below the content snap to the first or last row.
		int lineIndex = Math.max(0, Math.min(visualLines.size() - 1, relY / Math.max(1, lineH)));
		VisualLine vl = visualLines.get(lineIndex);
		int relX = Math.max(0, mouseX - innerX);
		// Suche nächste Position über Substring-Breite
		int col = 0;
		for (int i = 1; i <= vl.text.length(); i++) {
			if (r.textWidth(vl.text.substring(0, i)) > relX) {
				// Zwischen i-1 und i — wähle die Hälfte mit dem näheren Pixel
				int prev = r.textWidth(vl.text.substring(0, i - 1));
				int curr = r.textWidth(vl.text.substring(0, i));
				// Picks the nearer side of the character. For example, with prev 10 and curr 16,
				// relX 12 gives 2 < 3 and so i-1, while relX 13 gives i.
				col = (relX - prev) < ((curr - prev) / 2) ? i - 1 : i;
				break;
			}
			// If every prefix fits within relX, the column ends up at the end of the row.
			col = i;
		}
		return Math.min(text.length(), vl.start + col);
	}

	private void tickAutoRepeat() {
		if (!focused) {
			repeatKey = -1;
			return;
		}
		int[] repeatable = new int[] {
			HeldKeys.KEY_LEFT,
			HeldKeys.KEY_RIGHT,
			HeldKeys.KEY_UP,
			HeldKeys.KEY_DOWN,
			HeldKeys.KEY_BACKSPACE,
			HeldKeys.KEY_DELETE,
			HeldKeys.KEY_HOME,
			HeldKeys.KEY_END
		};
		int held = -1;
		// Only the first held key in the list above is repeated, so the list order sets the
		// priority.
		for (int key : repeatable) {
			if (HeldKeys.isDown(key)) {
				held = key;
				break;
			}
		}
		if (held < 0) {
			repeatKey = -1;
			return;
		}
		long now = System.currentTimeMillis();
		// When the held key changes, the delay restarts and nothing fires on this tick.
		if (held != repeatKey) {
			repeatKey = held;
			repeatStartMs = now;
			repeatNextMs = now + REPEAT_DELAY_MS;
			return;
		}
		if (now < repeatNextMs) {
			return;
		}
		repeatNextMs = now + REPEAT_RATE_MS;
		// Repeats pass Shift when a Shift key is held, so a held Shift+arrow keeps extending the selection.
		keyPressed(held, (HeldKeys.isDown(340) || HeldKeys.isDown(344)) ? 1 : 0);
	}

	// ---- Tasten ------------------------------------------------------------

	public boolean charTyped(char c) {
		if (!focused) {
			return false;
		}
		// Rejects control characters other than newline and tab, as well as DEL just below.
		if (c < 32 && c != '\n' && c != '\t') {
			return false;
		}
		if (c == 127) {
			return false;
		}
		// The snapshot is taken before the selection is deleted, so one undo restores both the
		// removed selection and the text before the typed character.
		pushUndo();
		deleteSelection();
		insertAt(cursorIndex, String.valueOf(c));
		return true;
	}

	public boolean keyPressed(int key) {
		return keyPressed(key, 0);
	}

	public boolean keyPressed(int key, int mods) {
		if (!focused) {
			return false;
		}
		// Only bit 1 of the modifiers is read, as Shift.
		boolean shift = (mods & 1) != 0;
		switch (key) {
			case 257 -> { // Enter
				pushUndo();
				deleteSelection();
				insertAt(cursorIndex, "\n");
				return true;
			}
			case 259 -> { // Backspace
				// Returns true even when there is nothing to delete, so the key still counts as
				// handled.
				if (hasSelection() || cursorIndex > 0) {
					pushUndo();
					if (hasSelection()) {
						deleteSelection();
					} else {
						text = text.substring(0, cursorIndex - 1) + text.substring(cursorIndex);
						cursorIndex--;
						cursorVisible = true;
					}
				}
				return true;
			}
			case 261 -> { // Entf
				if (hasSelection() || cursorIndex < text.length()) {
					pushUndo();
					if (hasSelection()) {
						deleteSelection();
					} else {
						// Forward delete leaves the cursor where it is.
						text = text.substring(0, cursorIndex) + text.substring(cursorIndex + 1);
						cursorVisible = true;
					}
				}
				return true;
			}
			case 263 -> { // Links
				if (shift) {
					extendSelection(-1);
				} else {
					// Without Shift the cursor steps one character from its own position, and any
					// selection is dropped rather than collapsed to one of its edges.
					if (cursorIndex > 0) {
						cursorIndex--;
					}
					clearSelection();
				}
				cursorVisible = true;
				return true;
			}
			case 262 -> { // Rechts
				if (shift) {
					extendSelection(1);
				} else {
					if (cursorIndex < text.length()) {
						cursorIndex++;
					}
					clearSelection();
				}
				cursorVisible = true;
				return true;
			}
			case 265 -> { // Hoch
				// Vertical moves follow logical lines, not wrapped rows.
				int upTarget = verticalMove(cursorIndex, -1);
				if (shift) {
					extendSelectionTo(upTarget);
				} else {
					cursorIndex = upTarget;
					clearSelection();
				}
				cursorVisible = true;
				return true;
			}
			case 264 -> { // Runter
				int downTarget = verticalMove(cursorIndex, 1);
				if (shift) {
					extendSelectionTo(downTarget);
				} else {
					cursorIndex = downTarget;
					clearSelection();
				}
				cursorVisible = true;
				return true;
			}
			case 268 -> { // Pos1
				int homeTarget = lineStartOf(cursorIndex);
				if (shift) {
					extendSelectionTo(homeTarget);
				} else {
					cursorIndex = homeTarget;
					clearSelection();
				}
				cursorVisible = true;
				return true;
			}
			case 269 -> { // Ende
				int endTarget = lineEndOf(cursorIndex);
				if (shift) {
					extendSelectionTo(endTarget);
				} else {
					cursorIndex = endTarget;
					clearSelection();
				}
				cursorVisible = true;
				return true;
			}
			default -> { }
		}
		return false;
	}

	private void extendSelection(int direction) {
		// Starts a new selection anchored at the cursor, including when both ends are equal.
		if (!hasSelection()) {
			selectionStart = cursorIndex;
			selectionEnd = cursorIndex;
		}
		// The moving end is clamped to the range 0 to text length, and the cursor follows it.
		int newEnd = Math.max(0, Math.min(text.length(), selectionEnd + direction));
		selectionEnd = newEnd;
		cursorIndex = newEnd;
	}

	private void extendSelectionTo(int pos) {
		// Only the anchor is set here; the moving end is replaced in the next line.
		if (!hasSelection()) {
			selectionStart = cursorIndex;
		}
		selectionEnd = Math.max(0, Math.min(text.length(), pos));
		cursorIndex = selectionEnd;
	}

	/** Strg-Tastenkombis: liefert true, wenn die Taste vom Widget konsumiert wurde. */
	public boolean keyPressedWithCtrl(int key, GuiInput in) {
		if (!focused) {
			return false;
		}
		// Undo/Redo sind layout-abhaengig — die Tasten liefert KeyboardLayout.
		if (key == KeyboardLayout.zKey()) {
			return undo();
		}
		if (key == KeyboardLayout.yKey()) {
			return redo();
		}
		switch (key) {
			case 65 -> { // A
				selectionStart = 0;
				selectionEnd = text.length();
				cursorIndex = text.length();
				return true;
			}
			case 67 -> { // C
				// Copy reports the key as consumed even without a selection.
				if (hasSelection()) {
					in.setClipboard(text.substring(selMin(), selMax()));
				}
				return true;
			}
			case 88 -> { // X
				if (hasSelection()) {
					pushUndo();
					in.setClipboard(text.substring(selMin(), selMax()));
					deleteSelection();
				}
				return true;
			}
			case 86 -> { // V
				String clip = in.clipboard();
				// A null or empty clipboard pushes no undo entry. Pasted text is inserted
				// unfiltered, unlike typed characters.
				if (clip != null && !clip.isEmpty()) {
					pushUndo();
					deleteSelection();
					text = text.substring(0, cursorIndex) + clip + text.substring(cursorIndex);
					cursorIndex += clip.length();
				}
				return true;
			}
			default -> { }
		}
		return false;
	}

	/**
	 * Does nothing without a selection. Otherwise it removes the range between the two bounds and
	 * puts the cursor at the lower one; for example, a selection from 7 back to 3 removes indices
	 * 3 to 6 and leaves the cursor at 3.
	 */
	private void deleteSelection() {
		if (!hasSelection()) {
			return;
		}
		int a = selMin();
		int b = selMax();
		text = text.substring(0, a) + text.substring(b);
		cursorIndex = a;
		clearSelection();
	}

	public boolean mouseScrolled(GuiInput in, double delta) {
		if (!in.isMouseOver(x, y, w, h)) {
			return false;
		}
		// 12 px per unit of delta, and a positive delta scrolls toward the top. For example, delta
		// 1.0 lowers scrollY by 12.
		scrollY -= (int) (delta * 12);
		clampScroll();
		return true;
	}

	// ---- Hilfsmethoden -----------------------------------------------------

	private void insertAt(int idx, String s) {
		// idx must lie between 0 and the text length.
		text = text.substring(0, idx) + s + text.substring(idx);
		cursorIndex = idx + s.length();
		cursorVisible = true;
	}

	/** Index des Zeilenanfangs (logischer \n-Anfang) für Position idx. */
	private int lineStartOf(int idx) {
		if (idx <= 0) {
			return 0;
		}
		// The search starts at idx-1, so a newline at idx belongs to the line it ends. For
		// example, in "ab\ncd", idx 4 finds the newline at 2 and returns 3.
		int nl = text.lastIndexOf('\n', idx - 1);
		return nl < 0 ? 0 : nl + 1;
	}

	/** Index des Zeilenendes (Position des nächsten \n oder text.length()). */
	private int lineEndOf(int idx) {
		// Returns the index of the newline itself, so idx is returned unchanged when it sits on a
		// newline.
		int nl = text.indexOf('\n', idx);
		return nl < 0 ? text.length() : nl;
	}

	/**
	 * Bewegt den Cursor vertikal um eine logische Zeile. Wir nutzen die
	 * logischen Zeilen (durch '\n' getrennt), nicht die Word-Wrap-Zeilen.
	 */
	private int verticalMove(int idx, int direction) {
		// The column is kept and then clamped to the target line's length. For example, in
		// "abcd\nxy", idx 3 moved down gives min(8, 7) = 7.
		int ls = lineStartOf(idx);
		int col = idx - ls;
		if (direction < 0) {
			// On the first line, moving up leaves the index unchanged; on the last line, moving
			// down does the same.
			if (ls == 0) {
				return idx;
			}
			int prevStart = lineStartOf(ls - 1);
			// The end of the previous line is the position of its newline, which is just before
			// ls.
			int prevEnd = ls - 1;
			return Math.min(prevStart + col, prevEnd);
		}
		int le = lineEndOf(idx);
		if (le >= text.length()) {
			return idx;
		}
		int nextStart = le + 1;
		int nextEnd = lineEndOf(nextStart);
		return Math.min(nextStart + col, nextEnd);
	}

	private void clampScroll() {
		// Unlike render, the inner height here is not floored at 1, and a negative result is
		// raised to 0, which allows no scrolling.
		int maxScroll = Math.max(0, contentHeight - (h - PADDING_Y * 2));
		if (scrollY < 0) {
			scrollY = 0;
		}
		if (scrollY > maxScroll) {
			scrollY = maxScroll;
		}
	}

	/**
	 * start and end are character offsets into the text, with end exclusive, and text is that
	 * substring. For a row split at a space, the space begins the next row.
	 */
	private static final class VisualLine {
		final int start;
		final int end;
		final String text;

		VisualLine(int start, int end, String text) {
			this.start = start;
			this.end = end;
			this.text = text;
		}
	}
}
