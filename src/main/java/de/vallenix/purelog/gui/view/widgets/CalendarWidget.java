/*
 * Shows a modal date-and-time range picker as two side-by-side month panels: the left one edits
 * the From end and the right one edits the To end. Each panel has a 6x7 day grid, three stepper
 * fields for hour, minute and second, and an editable text readout with a clear button. render()
 * computes the layout and stores it in fields. The mouse, scroll and key handlers then hit-test
 * against that stored geometry, so input only lines up after at least one render has run. Apply
 * turns the readouts, or the stored state if a readout cannot be parsed, into formatted strings
 * and passes them to the ApplyHandler.
 */
package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.api.PureLogApi;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;

/**
 * Modales Overlay mit zwei nebeneinander liegenden Monatskalendern fuer die From- und To-Datum-Auswahl.
 */
public final class CalendarWidget {

    /**
     * The same pattern is used to parse readout text in parseFlexible and to format the strings
     * handed to onApply, so applied values always come out in this shape.
     */
    private static final java.time.format.DateTimeFormatter DISPLAY_FMT =
        java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---- Wochentags-Labels (deterministisch, Mo-So) ----
    private static final String[] WEEKDAYS = { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };

    // ---- Farben ----
    private static final int COLOR_BACKDROP        = 0xC0000000;
    private static final int COLOR_PANEL_BG        = 0xF0202020;
    private static final int COLOR_PANEL_BORDER    = 0xFF808080;
    private static final int COLOR_HEADER_TEXT     = 0xFFFFFFFF;
    private static final int COLOR_WEEKDAY_TEXT    = 0xFFB0B0B0;
    private static final int COLOR_DAY_TEXT        = 0xFFFFFFFF;
    private static final int COLOR_DAY_DIM         = 0xFF707070;
    private static final int COLOR_DAY_SELECTED    = 0xFF3A5A8A;
    private static final int COLOR_DAY_RANGE       = 0x603A5A8A;
    private static final int COLOR_DAY_HAS_DATA    = 0x603A5A8A;
    private static final int COLOR_DAY_TODAY       = 0xFFFFD060;
    private static final int COLOR_GRID_LINE       = 0xFF404040;

    // Time-Feld: gefuellt + Border, Stepper hoch/runter.
    private static final int COLOR_TIME_FIELD_BG   = 0xFF141414;
    private static final int COLOR_TIME_FIELD_BD   = 0xFF808080;
    private static final int COLOR_TIME_FIELD_ERR  = 0xFFFF3030;
    private static final int COLOR_ARROW           = 0xFFFFFFFF;
    private static final int COLOR_ARROW_HOVER     = 0xFFFFD060;

    // Readout-Row: Background, Border, Text, Selection, Cursor, X daneben.
    private static final int COLOR_READOUT_BG      = 0xFF141414;
    private static final int COLOR_READOUT_BD      = 0xFF808080;
    private static final int COLOR_READOUT_TEXT    = 0xFFFFFFFF;
    private static final int COLOR_READOUT_SEL     = 0xFF3A5A8A;
    private static final int COLOR_READOUT_CUR     = 0xFFFFFFFF;
    private static final int COLOR_X_NORMAL        = 0xFFFF5555;
    private static final int COLOR_X_HOVER         = 0xFFFF9090;

    // Apply/Cancel-Buttons.
    private static final int COLOR_BTN_BG          = 0xFF2A2A2A;
    private static final int COLOR_BTN_BG_HOVER    = 0xFF3A3A3A;
    private static final int COLOR_BTN_BORDER      = 0xFF808080;
    private static final int COLOR_BTN_TEXT        = 0xFFFFFFFF;

    // ---- Layout-Konstanten ----
    private static final int PANEL_GAP     = 12;
    private static final int OUTER_PAD     = 12;
    /**
     * Used for both the From/To title row and the month navigation row below it, so the weekday
     * row starts two header heights below the panel top.
     */
    private static final int HEADER_H      = 14;
    private static final int WEEKDAY_H     = 12;
    private static final int CELL_H        = 14;
    /**
     * Field width plus the 8-pixel separator gives the 44-pixel step between the three time-field
     * slots.
     */
    private static final int TIME_FIELD_W  = 36;
    private static final int TIME_FIELD_H  = 16;
    /**
     * Height of the month arrows and of the stepper rows directly above and below each time field;
     * the click and scroll hit tests reuse it, so changing it moves both drawing and hit areas.
     */
    private static final int ARROW_BOX     = 10;
    private static final int READOUT_H     = 18;
    private static final int BUTTON_H      = 18;
    private static final int X_W           = 16;

    // ---- Apply-Handler ----
    private final ApplyHandler handler;

    // ---- Zustand ----
    private boolean open = false;
    /**
     * Each panel pages through months on its own; open() resets both to the current month but
     * leaves the selected dates alone.
     */
    private java.time.YearMonth leftMonth  = java.time.YearMonth.now();
    private java.time.YearMonth rightMonth = java.time.YearMonth.now();

    // Autoritative from/to state ueber readout-Strings + Zeit-Felder
    private java.time.LocalDate fromDate = null;
    /**
     * Null after the panel's x button is clicked; open() replaces a null with today.
     */
    private java.time.LocalDate toDate   = null;
    private int fromH = 0, fromM = 0, fromS = 0;
    /**
     * These To defaults (and the values the x button restores) make a single selected day cover
     * the whole day, from 00:00:00 on the From side to 23:59:59 on the To side.
     */
    private int toH   = 23, toM = 59, toS = 59;

    private int activeTimeFieldLeft  = -1; // 0=H,1=M,2=S;  -1=keins
    private int activeTimeFieldRight = -1;

    // Readout-Strs (From/To Readout-Row) mit Cursor + Selection
    private boolean readoutFromFocused = false;
    private boolean readoutToFocused   = false;
    private String readoutFromText = "";
    private String readoutToText   = "";
    /**
     * Character index into the readout text, from 0 to its length.
     */
    private int readoutFromCursor = 0;
    private int readoutToCursor   = 0;
    /**
     * -1 means no selection; a click stores the same index in both start and end, which hasSel
     * also treats as no selection.
     */
    private int readoutFromSelStart = -1;
    private int readoutFromSelEnd   = -1;
    private int readoutToSelStart   = -1;
    private int readoutToSelEnd     = -1;
    /**
     * Set when the readout is clicked and cleared on mouse release; while set and focused, drags
     * move the selection end.
     */
    private boolean readoutFromDragging = false;
    private boolean readoutToDragging   = false;

    // Drag-State
    private boolean dragLeftActive  = false;
    private boolean dragRightActive = false;
    /**
     * Start is the day first clicked and stays fixed; End follows the mouse. Both are cleared on
     * release.
     */
    private java.time.LocalDate dragLeftStart  = null;
    private java.time.LocalDate dragLeftEnd    = null;
    private java.time.LocalDate dragRightStart = null;
    private java.time.LocalDate dragRightEnd   = null;
    // Ob aus dem Klick auf einen Tag ein Drag wurde (Maus ueber die Schwelle bewegt).
    private boolean dragLeftMoved = false;
    private boolean dragRightMoved = false;
    /**
     * Mouse position of the last day click, shared by both panels; the 2-pixel drag threshold is
     * measured from here.
     */
    private int clickStartX = 0;
    private int clickStartY = 0;

    private int timeFieldErrorLeftMask  = 0; // Bit0=H, Bit1=M, Bit2=S für From
    private int timeFieldErrorRightMask = 0;

    /**
     * Days whose cells get the data tint; replaced on every open().
     */
    private java.util.Set<java.time.LocalDate> daysWithData = java.util.Collections.emptySet();

    // ---- Render-Parameter (von render() gesetzt) ----
    private int bx, by, bw, bh;
    /**
     * Written by render() and renderPanel() and read back by the input handlers, so clicks are
     * tested against the geometry of the last frame drawn.
     */
    private int leftPanelX, rightPanelX, panelW;
    /**
     * Row height of the day grid, shrunk by render() on short screens; the grid hit tests divide
     * by it.
     */
    private int cellH = CELL_H;
    private int gridTop;
    private int timeTop;
    private int readoutTop;
    private int buttonTop;
    /**
     * X position of the hour, minute and second field in each panel, filled in by renderPanel().
     */
    private int[] timeFieldXLeft  = new int[3];
    private int[] timeFieldXRight = new int[3];
    private int timeFieldsY;
    private int readoutLeftX, readoutRightX;
    private int readoutW;

    /**
     * The handler may be null; every callback site checks for that before calling it.
     */
    public CalendarWidget(ApplyHandler handler) {
        this.handler = handler;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Resets navigation, focus, drag and error state but keeps the chosen dates and times, so
     * reopening shows the previous range. A null set is replaced with an empty one, so the grid
     * never has to check for null.
     */
    public void open(java.util.Set<java.time.LocalDate> daysWithData) {
        this.open = true;
        this.daysWithData = daysWithData == null ? java.util.Collections.emptySet() : daysWithData;
        leftMonth = java.time.YearMonth.now();
        rightMonth = java.time.YearMonth.now();
        activeTimeFieldLeft = -1;
        activeTimeFieldRight = -1;
        readoutFromFocused = false;
        readoutToFocused = false;
        dragLeftActive = false;
        dragRightActive = false;
        dragLeftMoved = false;
        dragRightMoved = false;
        timeFieldErrorLeftMask  = 0;
        timeFieldErrorRightMask = 0;
        if (fromDate == null) fromDate = java.time.LocalDate.now();
        if (toDate   == null) toDate   = java.time.LocalDate.now();
        syncReadoutFromState();
    }

    /**
     * Only hides the overlay; unlike Cancel or Escape it does not call handler.onCancel and keeps
     * all state.
     */
    public void close() {
        this.open = false;
    }

    /**
     * Either getter returns null after its side has been cleared with the x button.
     */
    public java.time.LocalDate fromDate() { return fromDate; }
    public java.time.LocalDate toDate()   { return toDate;   }

    public int fromH() { return fromH; }
    public int fromM() { return fromM; }
    public int fromS() { return fromS; }
    public int toH()   { return toH;   }
    public int toM()   { return toM;   }
    public int toS()   { return toS;   }

    /**
     * Rebuilds both readouts from the stored dates and times. This replaces any text typed by
     * hand, puts both cursors at the end and drops the selections.
     */
    private void syncReadoutFromState() {
        readoutFromText = buildReadout(fromDate, fromH, fromM, fromS);
        readoutToText   = buildReadout(toDate,   toH,   toM,   toS);
        readoutFromCursor = readoutFromText.length();
        readoutToCursor   = readoutToText.length();
        readoutFromSelStart = -1;
        readoutFromSelEnd   = -1;
        readoutToSelStart   = -1;
        readoutToSelEnd     = -1;
    }

    /**
     * A null date gives an empty readout; otherwise the ISO date is followed by zero-padded time,
     * for example hour 7, minute 5, second 0 gives a date followed by 07:05:00.
     */
    private static String buildReadout(java.time.LocalDate d, int h, int m, int s) {
        if (d == null) return "";
        return d.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
            + " " + pad2(h) + ":" + pad2(m) + ":" + pad2(s);
    }

    /**
     * Adds a leading zero only below 10, so 7 becomes "07" and 12 stays "12".
     */
    private static String pad2(int v) { return (v < 10 ? "0" : "") + v; }

    // ---- Render ----

    public void render(GuiRenderer r, GuiInput in, int screenW, int screenH) {
        // Does nothing while closed. Otherwise it draws the backdrop over the whole screen, sizes
        // and centers the box, and then draws both panels and the buttons.
        if (!open) return;

        r.drawRect(0, 0, screenW, screenH, COLOR_BACKDROP);

        // Grid-Height so waehlen dass alle 6 Wochen + Overline + Monatsnavigation bequem in den Panel passen.
        int totalW = Math.min(screenW - 20, 756);
        // With a screen 1000 wide, totalW is 756 and panelW is (756 - 12 - 24) / 2 = 360; the 200
        // floor keeps panels usable on narrow screens even if the box then gets wider than the
        // screen.
        panelW = (totalW - PANEL_GAP - OUTER_PAD * 2) / 2;
        if (panelW < 200) panelW = 200;

        // Vertical space reserved for everything except the six grid rows; whatever is left is
        // split among the rows.
        int fixedH = 158;
        // Example: screen height 400 leaves 222 pixels, 37 per row, so the default 14 is kept;
        // height 200 leaves the minimum of 60, 10 per row, so cellH becomes 10, and it never drops
        // below 8.
        int gridAvailable = Math.max(60, screenH - 20 - fixedH);
        int cellHMax = gridAvailable / 6;
        if (CELL_H > cellHMax) cellH = Math.max(8, cellHMax);
        else cellH = CELL_H;

        // With cellH 14 this is 36 + 84 + 98 = 218, so the box is 242 high including the outer
        // padding.
        int panelH = 36 + cellH * 6 + 6 + ARROW_BOX + TIME_FIELD_H + ARROW_BOX + 6
            + READOUT_H + 8 + READOUT_H + 6;

        bw = OUTER_PAD * 2 + panelW * 2 + PANEL_GAP;
        bh = OUTER_PAD * 2 + panelH;
        // The box is clipped to the screen size before centering, so bx and by are never negative.
        if (bw > screenW) bw = screenW;
        if (bh > screenH) bh = screenH;
        bx = (screenW - bw) / 2;
        by = (screenH - bh) / 2;
        if (by < 0) by = 0;

        // Hintergrund mit COLOR_PANEL_BG, Border mit COLOR_PANEL_BORDER.
        r.drawRect(bx, by, bw, bh, COLOR_PANEL_BG);
        r.drawBorder(bx, by, bw, bh, 1, COLOR_PANEL_BORDER);

        leftPanelX = bx + OUTER_PAD;
        rightPanelX = leftPanelX + panelW + PANEL_GAP;
        int panelTop = by + OUTER_PAD;

        // Both panels start at the same top, so the shared gridTop, timeTop and readoutTop written
        // by each call end up with the same values.
        renderPanel(r, in, leftPanelX, panelTop, true, "purelog.calendar.header.from");
        renderPanel(r, in, rightPanelX, panelTop, false, "purelog.calendar.header.to");

        // The buttons are anchored to the bottom edge of the box, not placed below the readout
        // row.
        buttonTop = by + bh - OUTER_PAD - BUTTON_H;
        renderBottomButtons(r, in, screenW);
    }

    /**
     * Draws one panel and records its grid, time-field and readout positions for the input
     * handlers. isLeft selects the From state (fromH, left month, left drag) or the To state.
     */
    private void renderPanel(GuiRenderer r, GuiInput in, int px, int py, boolean isLeft, String headerKey) {
        // Header (From / To)
        r.drawCenteredText(PureSync.textTranslatable(headerKey).value().getString(),
            px + panelW / 2, py + 4, COLOR_HEADER_TEXT);
        // The month row sits one header height below the title; mouseClicked repeats this sum to
        // find the arrows.
        int yHead = py + 6 + HEADER_H;
        int monthY = yHead;

        // Monats-Navigation mit < > Pfeilen.
        YearMonth ym = isLeft ? leftMonth : rightMonth;
        String monthTitle = monthName(ym) + " " + ym.getYear();
        int arrowLeftX  = px + 2;
        int arrowRightX = px + panelW - 2 - ARROW_BOX;
        drawArrow(r, in, arrowLeftX,  monthY, true,  isLeft);
        drawArrow(r, in, arrowRightX, monthY, false, isLeft);
        r.drawCenteredText(monthTitle, px + panelW / 2, monthY + 1, COLOR_HEADER_TEXT);

        int wdY = monthY + HEADER_H;
        // Seven equal columns inside a 2-pixel inset; with panelW 360 each cell is 50 wide and the
        // last 6 pixels stay unused.
        int cellW = (panelW - 4) / 7;
        for (int i = 0; i < 7; i++) {
            r.drawCenteredText(WEEKDAYS[i], px + 2 + cellW * i + cellW / 2, wdY, COLOR_WEEKDAY_TEXT);
        }
        // Visuelle Grid-Linie nur unter Wochentagen — soll nur einmal erscheinen.
        r.drawRect(px + 2, wdY + WEEKDAY_H - 1, panelW - 4, 1, COLOR_GRID_LINE);
        // The grid starts two pixels below the weekday underline; mouseClicked and mouseDragged
        // map the mouse Y to weeks relative to this value.
        gridTop = wdY + WEEKDAY_H + 2;

        LocalDate first = ym.atDay(1);
        // Shifts the ISO weekday so Monday is 0; a month starting on a Wednesday gives (3 + 6) % 7
        // = 2, so the grid starts two days earlier on Monday.
        int firstDow = (first.getDayOfWeek().getValue() + 6) % 7; // Mo=0 … So=6
        LocalDate start = first.minusDays(firstDow);
        LocalDate today = LocalDate.now();

        LocalDate selFrom = fromDate;
        LocalDate selTo   = toDate;
        LocalDate dragStart = isLeft ? dragLeftStart : dragRightStart;
        LocalDate dragEnd   = isLeft ? dragLeftEnd   : dragRightEnd;
        // Orders the drag endpoints so the highlight works whether the mouse moved forward or
        // backward in time.
        LocalDate dragA = (dragStart != null && dragEnd != null)
            ? (dragStart.isBefore(dragEnd) ? dragStart : dragEnd) : null;
        LocalDate dragB = (dragStart != null && dragEnd != null)
            ? (dragStart.isBefore(dragEnd) ? dragEnd : dragStart) : null;

        for (int week = 0; week < 6; week++) {
            for (int dow = 0; dow < 7; dow++) {
                // Six full weeks are always drawn, so leading and trailing days from neighbouring
                // months fill the grid and are dimmed below.
                LocalDate day = start.plusDays(week * 7 + dow);
                int cx = px + 2 + cellW * dow;
                int cy = gridTop + week * cellH;

                boolean inMonth  = day.getMonth() == ym.getMonth();
                boolean inData   = daysWithData.contains(day);
                boolean inDrag   = dragA != null && dragB != null && !day.isBefore(dragA) && !day.isAfter(dragB);
                boolean isFrom   = day.equals(selFrom);
                boolean isTo     = day.equals(selTo);
                // Inclusive on both ends; with either end cleared no range is highlighted.
                boolean inRange  = selFrom != null && selTo != null && !day.isBefore(selFrom) && !day.isAfter(selTo);

                // Background pro Zelle
                int bg = inMonth ? 0 : 0;
                // Tint priority: the From and To days themselves, then the live drag span, then
                // the committed range, then days that have data.
                if (isFrom || isTo) bg = COLOR_DAY_SELECTED;
                else if (inDrag)    bg = COLOR_DAY_RANGE;
                else if (inRange)   bg = COLOR_DAY_RANGE;
                else if (inData)    bg = COLOR_DAY_HAS_DATA;

                // Zero means no tint, so only highlighted cells get a fill; the 1-pixel insets
                // leave gaps between neighbouring cells.
                if (bg != 0) r.drawRect(cx + 1, cy, cellW - 2, cellH - 1, bg);

                String label = String.valueOf(day.getDayOfMonth());
                boolean isToday = day.equals(today);
                // Today is marked with brackets and, inside the shown month, with its own text
                // color; days outside the month stay dim even when one of them is today.
                if (isToday) label = "[" + label + "]";
                int textColor = !inMonth ? COLOR_DAY_DIM
                    : isToday ? COLOR_DAY_TODAY
                    : COLOR_DAY_TEXT;
                // Centers the text vertically in the row, but at least 1 pixel down when the row
                // is shorter than the font.
                int textOff = Math.max(1, (cellH - r.textHeight()) / 2);
                r.drawCenteredText(label, cx + cellW / 2, cy + textOff, textColor);
            }
        }

        // The time area starts 6 pixels below the six grid rows; the stepper arrows sit in the 10
        // pixels above the fields.
        timeTop = gridTop + cellH * 6 + 6;
        int fieldsY = timeTop + 4;
        timeFieldsY = fieldsY;

        // Drei Time-Felder nebeneinander mit ▲/▼, durch ":" separiert.
        int totalFieldsW = TIME_FIELD_W * 3 + 16; // 3 Felder + 2 x 8px Separator
        // The three fields plus two separators are 124 wide and centered; with panelW 360 the
        // first field starts 118 pixels in, then come 162 and 206.
        int fx = px + (panelW - totalFieldsW) / 2;
        int[] slot = isLeft ? timeFieldXLeft : timeFieldXRight;
        for (int i = 0; i < 3; i++) {
            slot[i] = fx;
            fx += TIME_FIELD_W + 8; // 36 + 8 = 44 Schrittweite
        }

        int h = isLeft ? fromH : toH;
        int m = isLeft ? fromM : toM;
        int s = isLeft ? fromS : toS;
        int[] values = { h, m, s };
        int errMask = isLeft ? timeFieldErrorLeftMask : timeFieldErrorRightMask;
        int activeIdx = isLeft ? activeTimeFieldLeft : activeTimeFieldRight;

        for (int i = 0; i < 3; i++) {
            int fX = slot[i];
            boolean focused = (activeIdx == i);
            // Bit i of the mask marks field i (0 hour, 1 minute, 2 second) and turns its border
            // and value red.
            boolean err = (errMask & (1 << i)) != 0;

            // ▲ über Feld
            drawUpDownArrow(r, in, fX + TIME_FIELD_W / 2, fieldsY - ARROW_BOX,   true,  focused);
            // Feld-Frame
            r.drawRect(fX, fieldsY, TIME_FIELD_W, TIME_FIELD_H, COLOR_TIME_FIELD_BG);
            r.drawBorder(fX, fieldsY, TIME_FIELD_W, TIME_FIELD_H, 1,
                err ? COLOR_TIME_FIELD_ERR : (focused ? COLOR_ARROW_HOVER : COLOR_TIME_FIELD_BD));
            // Wert
            r.drawCenteredText(pad2(values[i]), fX + TIME_FIELD_W / 2, fieldsY + (TIME_FIELD_H - r.textHeight()) / 2, err ? COLOR_TIME_FIELD_ERR : COLOR_DAY_TEXT);
            // ▼ unter Feld
            drawUpDownArrow(r, in, fX + TIME_FIELD_W / 2, fieldsY + TIME_FIELD_H, false, focused);
            // Separator zwischen Feldern
            if (i < 2) {
                r.drawCenteredText(":", fX + TIME_FIELD_W + 4, fieldsY + (TIME_FIELD_H - r.textHeight()) / 2, COLOR_DAY_TEXT);
            }
        }

        // Readout "YYYY-MM-DD HH:MM:SS" als editierbare Zeile mit X-Button daneben.
        readoutTop = fieldsY + TIME_FIELD_H + ARROW_BOX + 8;
        int xW = X_W;
        // The readout takes the panel width minus the 16-pixel x button and a 4-pixel margin; the
        // x button is drawn right after it.
        readoutW = panelW - xW - 4;

        // Each panel stores its own readout X so the click and drag handlers can tell the two
        // readouts apart.
        if (isLeft) readoutLeftX  = px;
        else        readoutRightX = px;
        int roX = isLeft ? readoutLeftX : readoutRightX;

        // Readout-Row: gefuellt + Border, Text-Rendering mit Cursor/Selection, X-Button daneben.
        r.drawRect(roX, readoutTop, readoutW, READOUT_H, COLOR_READOUT_BG);
        r.drawBorder(roX, readoutTop, readoutW, READOUT_H, 1,
            isLeft ? (readoutFromFocused ? COLOR_ARROW_HOVER : COLOR_READOUT_BD)
                : (readoutToFocused   ? COLOR_ARROW_HOVER : COLOR_READOUT_BD));

        String txt     = isLeft ? readoutFromText     : readoutToText;
        int selA = isLeft ? readoutFromSelStart : readoutToSelStart;
        int selB = isLeft ? readoutFromSelEnd   : readoutToSelEnd;
        int cur  = isLeft ? readoutFromCursor   : readoutToCursor;

        int textY = readoutTop + (READOUT_H - r.textHeight()) / 2;
        // A selection is drawn only while this readout has focus and both ends differ; the two
        // ends may be in either order.
        boolean hasSel = (isLeft ? readoutFromFocused : readoutToFocused) && selA >= 0 && selB >= 0 && selA != selB;
        if (hasSel) {
            int a = Math.min(selA, selB);
            int b = Math.max(selA, selB);
            // Indices are clamped to the text length, so a stale selection past the end of a
            // shorter text still draws without throwing.
            int sX = roX + 4 + r.textWidth(txt.substring(0, Math.min(a, txt.length())));
            int sW = r.textWidth(txt.substring(Math.min(a, txt.length()), Math.min(b, txt.length())));
            r.drawRect(sX, textY - 1, sW, r.textHeight() + 2, COLOR_READOUT_SEL);
        }

        r.drawText(txt, roX + 4, textY, COLOR_READOUT_TEXT);

        // The caret is drawn only for the focused readout, as a 1-pixel bar after the prefix up to
        // the cursor.
        if ((isLeft ? readoutFromFocused : readoutToFocused) && cur >= 0 && cur <= txt.length()) {
            int cx = roX + 4 + r.textWidth(txt.substring(0, cur));
            r.drawRect(cx, readoutTop + 3, 1, READOUT_H - 6, COLOR_READOUT_CUR);
        }

        // X-Button rechts vom Readout
        int xX = roX + readoutW;
        // Hover only changes the color of the x; the click is handled in mouseClicked using the
        // same box.
        boolean xHover = in.isMouseOver(xX, readoutTop, xW, READOUT_H);
        r.drawRect(xX, readoutTop, xW, READOUT_H, COLOR_READOUT_BG);
        r.drawBorder(xX, readoutTop, xW, READOUT_H, 1, COLOR_READOUT_BD);
        r.drawCenteredText("x", xX + xW / 2, readoutTop + (READOUT_H - r.textHeight()) / 2, xHover ? COLOR_X_HOVER : COLOR_X_NORMAL);
    }

    /**
     * Fixed German month names that match the German weekday labels; any other value falls back to
     * the enum name.
     */
    private static String monthName(java.time.YearMonth ym) {
        return switch (ym.getMonthValue()) {
            case 1 -> "Januar"; case 2 -> "Februar"; case 3 -> "Maerz"; case 4 -> "April";
            case 5 -> "Mai"; case 6 -> "Juni"; case 7 -> "Juli"; case 8 -> "August";
            case 9 -> "September"; case 10 -> "Oktober"; case 11 -> "November"; case 12 -> "Dezember";
            default -> ym.getMonth().name();
        };
    }

    /** Monat-Pfeil mit 10x10 Hit-Area, Hover faerbt ihn ein. */
    private void drawArrow(GuiRenderer r, GuiInput in, int x, int y, boolean left, boolean panelLeft) {
        // The hover box matches the box that mouseClicked tests for month navigation.
        boolean hover = in.isMouseOver(x, y, ARROW_BOX, ARROW_BOX);
        String s = left ? "<" : ">";
        r.drawCenteredText(s, x + ARROW_BOX / 2, y + 1, hover ? COLOR_ARROW_HOVER : COLOR_ARROW);
    }

    /** ▲/▼ über/unter Time-Feld (10x10 Hit-Area um centerX). */
    private void drawUpDownArrow(GuiRenderer r, GuiInput in, int centerX, int y, boolean up, boolean focused) {
        // The hover highlight uses a 10-pixel box centered on the field, while mouseClicked
        // accepts stepper clicks across the full field width.
        int x = centerX - 5;
        boolean hover = in.isMouseOver(x, y, 10, ARROW_BOX);
        String s = up ? "▲" : "▼";
        int c = ((!hover && !focused) ? COLOR_ARROW : COLOR_ARROW_HOVER);
        r.drawCenteredText(s, centerX, y + 1, c);
    }

    /**
     * Button sizes come from the translated labels plus 24 pixels of padding; mouseClicked repeats
     * exactly this math, so both places must change together.
     */
    private void renderBottomButtons(GuiRenderer r, GuiInput in, int screenW) {
        String apply = PureSync.textTranslatable("purelog.calendar.button.apply").value().getString();
        String cancel = PureSync.textTranslatable("purelog.calendar.button.cancel").value().getString();

        int aw = r.textWidth(apply)  + 24;
        int cw = r.textWidth(cancel) + 24;
        int cx = bx + bw / 2;
        // Apply ends 8 pixels left of the box center and Cancel starts 8 pixels right of it,
        // leaving a 16-pixel gap.
        int applyX  = cx - aw - 8;
        int cancelX = cx + 8;

        drawBottomButton(r, in, applyX,  buttonTop, aw, BUTTON_H, apply);
        drawBottomButton(r, in, cancelX, buttonTop, cw, BUTTON_H, cancel);
    }

    private void drawBottomButton(GuiRenderer r, GuiInput in, int x, int y, int w, int h, String label) {
        boolean hover = in.isMouseOver(x, y, w, h);
        // Fill hellt bei Hover auf, Border fest.
        r.drawRect(x, y, w, h, hover ? COLOR_BTN_BG_HOVER : COLOR_BTN_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BTN_BORDER);
        r.drawCenteredText(label, x + w / 2, y + (h - r.textHeight()) / 2, COLOR_BTN_TEXT);
    }

    // ---- Input ----

    public boolean mouseClicked(GuiInput in, GuiRenderer r) {
        // Checks hit areas in a fixed order: buttons, month arrows, day grid, time steppers and
        // fields, then the readout and x. The first match handles the click and returns. Every
        // click made while open is consumed, including clicks outside both panels.
        if (!open) return false;

        // Button geometry is not stored, so it is recomputed the same way as in
        // renderBottomButtons.
        String apply = PureSync.textTranslatable("purelog.calendar.button.apply").value().getString();
        String cancel = PureSync.textTranslatable("purelog.calendar.button.cancel").value().getString();
        int aw = r.textWidth(apply) + 24;
        int cw = r.textWidth(cancel) + 24;
        int cx = bx + bw / 2;
        int applyX  = cx - aw - 8;
        int cancelX = cx + 8;

        // Apply reads the readouts and closes; Cancel closes without touching the dates and
        // notifies the handler.
        if (in.wasLeftClick(applyX, buttonTop, aw, BUTTON_H)) { applyAndClose(); return true; }
        if (in.wasLeftClick(cancelX, buttonTop, cw, BUTTON_H)) {
            open = false;
            if (handler != null) handler.onCancel();
            return true;
        }

        // Monat-Navigation
        boolean onLeft  = in.mouseX() >= leftPanelX  && in.mouseX() < leftPanelX  + panelW;
        // The panels do not overlap thanks to the gap, so at most one of these flags is set.
        boolean onRight = in.mouseX() >= rightPanelX && in.mouseX() < rightPanelX + panelW;
        if (onLeft || onRight) {
            boolean isLeft = onLeft;
            YearMonth ym = isLeft ? leftMonth : rightMonth;
            // Pfeil-Position nicht gespeichert → wie in renderPanel berechnen.
            int yHead = by + OUTER_PAD + 6 + HEADER_H;
            int monthY = yHead;
            int arrowLeftX  = isLeft ? leftPanelX  + 2 : rightPanelX + 2;
            int arrowRightX = (isLeft ? leftPanelX : rightPanelX) + panelW - 2 - ARROW_BOX;
            if (in.wasLeftClick(arrowLeftX, monthY, ARROW_BOX, ARROW_BOX)) {
                if (isLeft) leftMonth = ym.minusMonths(1);
                else        rightMonth = ym.minusMonths(1);
                return true;
            }
            if (in.wasLeftClick(arrowRightX, monthY, ARROW_BOX, ARROW_BOX)) {
                if (isLeft) leftMonth = ym.plusMonths(1);
                else        rightMonth = ym.plusMonths(1);
                return true;
            }
        }

        // Debug-Ausgabe des Klick-Zustands
        PureLogApi.debug("[CalDbg] click mx=" + in.mouseX() + " my=" + in.mouseY()
            + " onLeft=" + onLeft + " onRight=" + onRight
            + " gridTop=" + gridTop + " cellH=" + cellH + " fromDate=" + fromDate + " toDate=" + toDate
            + " dragLeftActive=" + dragLeftActive + " dragRightActive=" + dragRightActive
            + " readoutFromFocused=" + readoutFromFocused + " readoutToFocused=" + readoutToFocused);

        // fromDate/toDate sofort committen + starte Drag zum Markieren
        if ((onLeft || onRight) && in.mouseY() >= gridTop && in.mouseY() < gridTop + cellH * 6) {
            // A single day click sets only this panel's end (From on the left, To on the right) at
            // once. It then arms a drag that may replace both ends once the mouse moves.
            boolean isLeft = onLeft;
            int px = isLeft ? leftPanelX : rightPanelX;
            int cellW = (panelW - 4) / 7;
            int relX = in.mouseX() - (px + 2);
            int relY = in.mouseY() - gridTop;
            // Only the column range needs a check here; the enclosing condition already keeps relY
            // inside the six rows.
            if (relX >= 0 && relX < cellW * 7) {
                int dow  = relX / cellW;
                int week = relY / cellH;
                YearMonth ym = isLeft ? leftMonth : rightMonth;
                LocalDate first = ym.atDay(1);
                int firstDow = (first.getDayOfWeek().getValue() + 6) % 7;
                LocalDate start = first.minusDays(firstDow);
                // Uses the same Monday-first start as renderPanel so the clicked cell maps to the
                // day drawn there.
                LocalDate day = start.plusDays(week * 7 + dow);
                PureLogApi.debug("[CalDbg] tag=" + day + " isLeft=" + isLeft
                    + " oldFrom=" + fromDate + " oldTo=" + toDate);
                // Datum sofort setzen
                if (isLeft) fromDate = day;
                else        toDate   = day;
                // Start drag for visual marking + range auto-order
                if (isLeft) {
                    // Moved starts false; mouseDragged sets it only after the 2-pixel threshold,
                    // and mouseReleased uses it to tell a click from a drag.
                    dragLeftActive = true; dragLeftMoved = false;
                    dragLeftStart = day; dragLeftEnd = day;
                } else {
                    dragRightActive = true; dragRightMoved = false;
                    dragRightStart = day; dragRightEnd = day;
                }
                // Stored so mouseDragged can measure the threshold from where the day was pressed.
                clickStartX = in.mouseX();
                clickStartY = in.mouseY();
                // Rebuilding the readouts here discards any hand-typed text in both readouts.
                syncReadoutFromState();
                return true;
            }
        }

        // Zeit-Felder (Stepper + Fokus)
        if (onLeft || onRight) {
            // For each field, the up-arrow row, the field body and the down-arrow row are tested
            // in that order.
            boolean isLeft = onLeft;
            int fieldsY = timeFieldsY;
            int[] slot = isLeft ? timeFieldXLeft : timeFieldXRight;
            for (int i = 0; i < 3; i++) {
                int fX = slot[i];
                // ▲ über Feld
                if (in.wasLeftClick(fX, fieldsY - ARROW_BOX, TIME_FIELD_W, ARROW_BOX)) {
                    // Steps by one with wrap-around and rewrites that panel's readout.
                    bumpField(isLeft, i, +1);
                    return true;
                }
                // Feldleib (Fokus)
                if (in.wasLeftClick(fX, fieldsY, TIME_FIELD_W, TIME_FIELD_H)) {
                    // Focusing a time field takes keyboard focus away from both readouts, so keys
                    // and digits go to the field.
                    if (isLeft) activeTimeFieldLeft = i; else activeTimeFieldRight = i;
                    readoutFromFocused = false; readoutToFocused = false;
                    return true;
                }
                // ▼ unter Feld
                if (in.wasLeftClick(fX, fieldsY + TIME_FIELD_H, TIME_FIELD_W, ARROW_BOX)) {
                    // Stepping down from 0 wraps to the field maximum.
                    bumpField(isLeft, i, -1);
                    return true;
                }
            }
        }

        // Reached only when nothing above matched; covers the x button and the readout text area
        // of the panel under the mouse.
        if (onLeft || onRight) {
            boolean isLeft = onLeft;
            int roX = isLeft ? readoutLeftX : readoutRightX;
            int rX  = roX + readoutW;
            // X-Klick clear
            if (in.wasLeftClick(rX, readoutTop, X_W, READOUT_H)) {
                // Clears this side: From goes back to 00:00:00 and To to 23:59:59 with no date, an
                // empty readout and no drag.
                if (isLeft) { fromDate = null; fromH = 0; fromM = 0; fromS = 0;
                    readoutFromText = ""; readoutFromCursor = 0; readoutFromSelStart = -1; readoutFromSelEnd = -1;
                    dragLeftActive = false; dragLeftStart = null; dragLeftEnd = null;
                } else {
                    toDate = null; toH = 23; toM = 59; toS = 59;
                    readoutToText = ""; readoutToCursor = 0; readoutToSelStart = -1; readoutToSelEnd = -1;
                    dragRightActive = false; dragRightStart = null; dragRightEnd = null;
                }
                return true;
            }
            // Klick auf Readout-Textbereich → Focus + Cursor + Selektion-start + drag enable
            if (in.wasLeftClick(roX, readoutTop, readoutW, READOUT_H)) {
                // Focus moves to this readout and away from the other readout and from all time
                // fields.
                String txt = isLeft ? readoutFromText : readoutToText;
                // The caret goes to the nearest character boundary under the mouse; start and end
                // are set to the same index, so there is no selection until a drag moves the end.
                int cur = readoutCursorFromMouseX(in.mouseX(), roX, txt, r);
                if (isLeft) {
                    readoutFromFocused = true; readoutToFocused = false;
                    readoutFromCursor = cur; readoutFromSelStart = cur; readoutFromSelEnd = cur;
                    readoutFromDragging = true;
                    activeTimeFieldLeft = -1; activeTimeFieldRight = -1;
                } else {
                    readoutToFocused = true; readoutFromFocused = false;
                    readoutToCursor = cur; readoutToSelStart = cur; readoutToSelEnd = cur;
                    readoutToDragging = true;
                    activeTimeFieldLeft = -1; activeTimeFieldRight = -1;
                }
                return true;
            } else {
                // A click elsewhere in a panel removes focus only from that panel's readout.
                if (isLeft)  readoutFromFocused = false;
                else         readoutToFocused   = false;
            }
        }

        return true; // konsumiere, damit der Klick nicht unter das Overlay durchgeht
    }

    /**
     * idx 0, 1 and 2 address hour, minute and second; other indices change nothing but still
     * rebuild the readout.
     */
    private void bumpField(boolean isLeft, int idx, int dir) {
        if (isLeft) {
            switch (idx) {
                case 0 -> fromH = wrap(fromH + dir, 0, 23, dir);
                case 1 -> fromM = wrap(fromM + dir, 0, 59, dir);
                case 2 -> fromS = wrap(fromS + dir, 0, 59, dir);
            }
        } else {
            switch (idx) {
                case 0 -> toH = wrap(toH + dir, 0, 23, dir);
                case 1 -> toM = wrap(toM + dir, 0, 59, dir);
                case 2 -> toS = wrap(toS + dir, 0, 59, dir);
            }
        }
        refreshReadoutFromFields(isLeft);
    }

    /**
     * Wraps one step past either end: 24 for hours becomes 0 and -1 becomes 23. Values further out
     * of range also snap to the opposite bound.
     */
    private static int wrap(int v, int min, int max, int dir) {
        if (v < min) return max;
        if (v > max) return min;
        return v;
    }

    /**
     * Rebuilds one readout from its date and time and clamps the cursor to the new length; the
     * selection indices are kept as they are.
     */
    private void refreshReadoutFromFields(boolean isLeft) {
        if (isLeft) {
            readoutFromText = buildReadout(fromDate, fromH, fromM, fromS);
            readoutFromCursor = Math.min(readoutFromCursor, readoutFromText.length());
        } else {
            readoutToText = buildReadout(toDate, toH, toM, toS);
            readoutToCursor = Math.min(readoutToCursor, readoutToText.length());
        }
    }

    /**
     * Walks growing prefixes until one is wider than the mouse offset and picks the nearer
     * boundary. With prefix widths 0, 6 and 12, an offset of 8 gives index 1 (2 < 3) and an offset
     * of 10 gives index 2.
     */
    private static int readoutCursorFromMouseX(int mouseX, int roX, String txt, GuiRenderer r) {
        int rel = mouseX - (roX + 4);
        if (rel <= 0) return 0;
        for (int i = 1; i <= txt.length(); i++) {
            int w = r.textWidth(txt.substring(0, i));
            if (rel < w) {
                int pw = r.textWidth(txt.substring(0, i - 1));
                return (rel - pw) < (w - pw) / 2 ? i - 1 : i;
            }
        }
        return txt.length();
    }

    /**
     * Handles either a day-range drag or a readout text selection drag; a day drag takes
     * precedence over a readout selection drag.
     */
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        if (!open) return false;

        // ---- maximal EIN Drag aktiv (links oder rechts) ----
        if (dragLeftActive && dragRightActive) {
            // einer muss weg — bevorzuge das Panel unter der Maus
            boolean inLeft = in.mouseX() >= leftPanelX && in.mouseX() < leftPanelX + panelW;
            // If both drag flags are set, the one for the panel under the mouse stays.
            if (inLeft) dragRightActive = false; else dragLeftActive = false;
        }

        // ---- Text-Selektion im Readout ----
        if (!dragLeftActive && !dragRightActive) {
            // Text selection drags only move the cursor and the selection end; the start stays
            // where the press happened.
            if (readoutFromDragging && readoutFromFocused) {
                int cur = readoutCursorFromMouseX(in.mouseX(), readoutLeftX, readoutFromText, r);
                readoutFromCursor = cur;
                readoutFromSelEnd = cur;
                return true;
            }
            if (readoutToDragging && readoutToFocused) {
                int cur = readoutCursorFromMouseX(in.mouseX(), readoutRightX, readoutToText, r);
                readoutToCursor = cur;
                readoutToSelEnd = cur;
                return true;
            }
            return false;
        }

        // Schwelle: erst ab 2px Bewegung gilt der Klick als Drag.
        boolean isLeft = dragLeftActive;
        // Moving less than 2 pixels on both axes keeps the press a plain click, so a small jitter
        // does not turn a day click into a range.
        int movedX = Math.abs(in.mouseX() - clickStartX);
        int movedY = Math.abs(in.mouseY() - clickStartY);
        // The threshold is checked only until it is first crossed; after that every drag event
        // updates the range.
        if (isLeft ? !dragLeftMoved : !dragRightMoved) {
            if (movedX < 2 && movedY < 2) return true; // noch keine Bewegung; Drag bleibt aktiv
            if (isLeft) dragLeftMoved = true; else dragRightMoved = true;
        }

        int px = isLeft ? leftPanelX : rightPanelX;
        boolean onPanel = in.mouseX() >= px && in.mouseX() < px + panelW;
        if (!onPanel) return true; // außerhalb Panel: Drag bleibt aktiv
        // Outside the grid rows the range is left as it was, but the drag stays armed.
        if (in.mouseY() < gridTop || in.mouseY() >= gridTop + cellH * 6) return true;

        int cellW = (panelW - 4) / 7;
        int relX = in.mouseX() - (px + 2);
        int relY = in.mouseY() - gridTop;
        // Clamping keeps the mapped cell inside the grid even at the edge pixels.
        int dow  = Math.max(0, Math.min(6, relX / cellW));
        int week = Math.max(0, Math.min(5, relY / cellH));
        YearMonth ym = isLeft ? leftMonth : rightMonth;
        LocalDate first = ym.atDay(1);
        int firstDow = (first.getDayOfWeek().getValue() + 6) % 7;
        LocalDate start = first.minusDays(firstDow);
        LocalDate day = start.plusDays(week * 7 + dow);

        // Update drag endpoint + apply live auto-order (start<=end)
        if (isLeft) {
            // A drag on either panel sets both From and To, ordered earlier-first, so dragging
            // backward still gives a valid range.
            dragLeftEnd = day;
            // Auto-order: swap if inverted
            LocalDate a = dragLeftStart.isBefore(dragLeftEnd) ? dragLeftStart : dragLeftEnd;
            LocalDate b = dragLeftStart.isBefore(dragLeftEnd) ? dragLeftEnd : dragLeftStart;
            fromDate = a; toDate = b;
        } else {
            dragRightEnd = day;
            LocalDate a = dragRightStart.isBefore(dragRightEnd) ? dragRightStart : dragRightEnd;
            LocalDate b = dragRightStart.isBefore(dragRightEnd) ? dragRightEnd : dragRightStart;
            fromDate = a; toDate = b;
        }
        // Rebuilds both readouts on every drag event so they show the live range.
        syncReadoutFromState();
        return true;
    }

    /**
     * Ends any day drag and any readout selection drag, and returns true only if one of them was
     * active.
     */
    public boolean mouseReleased(GuiInput in) {
        if (!open) return false;
        boolean consumed = false;
        // Drag-Apply: wenn dragged, start<=end ist already auto-ordered via fromDate/toDate
        if (dragLeftActive) {
            dragLeftActive = false;
            consumed = true;
            // Bei echtem Drag: Bereich final in start→end-Reihenfolge committen
            if (dragLeftMoved && dragLeftStart != null && dragLeftEnd != null) {
                // Recommits the ordered range from the drag endpoints. This gives the same result
                // as the last drag event, which already stored the ordered range in fromDate and
                // toDate.
                LocalDate a = dragLeftStart.isBefore(dragLeftEnd) ? dragLeftStart : dragLeftEnd;
                LocalDate b = dragLeftStart.isBefore(dragLeftEnd) ? dragLeftEnd : dragLeftStart;
                fromDate = a;
                toDate   = b;
            }
            // Single-Click: fromDate/toDate bleiben wie beim Klick gesetzt
            dragLeftMoved = false; dragLeftStart = null; dragLeftEnd = null;
            // After a plain click fromDate and toDate are left as the click set them; the readouts
            // are rebuilt either way.
            syncReadoutFromState();
        }
        if (dragRightActive) {
            dragRightActive = false;
            consumed = true;
            if (dragRightMoved && dragRightStart != null && dragRightEnd != null) {
                LocalDate a = dragRightStart.isBefore(dragRightEnd) ? dragRightStart : dragRightEnd;
                LocalDate b = dragRightStart.isBefore(dragRightEnd) ? dragRightEnd : dragRightStart;
                fromDate = a; toDate = b;
            }
            dragRightMoved = false; dragRightStart = null; dragRightEnd = null;
            syncReadoutFromState();
        }
        // The text selection remains after release; only dragging stops.
        if (readoutFromDragging) { readoutFromDragging = false; consumed = true; }
        if (readoutToDragging)   { readoutToDragging   = false; consumed = true; }
        return consumed;
    }

    /**
     * Scrolling over a time field or its arrows steps that field by one per event, whatever the
     * scroll amount. Anything else, including a zero delta, is not consumed.
     */
    public boolean mouseScrolled(GuiInput in, double delta) {
        if (!open) return false;
        // Only the sign of delta matters.
        int dir = delta > 0 ? +1 : delta < 0 ? -1 : 0;
        if (dir == 0) return false;
        int fieldsY = timeFieldsY;
        boolean onLeft = in.mouseX() >= leftPanelX && in.mouseX() < leftPanelX + panelW;
        boolean onRight = in.mouseX() >= rightPanelX && in.mouseX() < rightPanelX + panelW;
        if (!onLeft && !onRight) return false;
        int[] slot = onLeft ? timeFieldXLeft : timeFieldXRight;
        for (int i = 0; i < 3; i++) {
            int fX = slot[i];
            // The scroll area spans from the top of the up-arrow row to the bottom of the
            // down-arrow row.
            if (in.mouseX() >= fX && in.mouseX() < fX + TIME_FIELD_W
                && in.mouseY() >= fieldsY - ARROW_BOX
                && in.mouseY() < fieldsY + TIME_FIELD_H + ARROW_BOX) {
                bumpField(onLeft, i, dir);
                return true;
            }
        }
        return false;
    }

    /**
     * Escape and Enter work whatever has focus. After that a focused readout gets the key, then an
     * active From time field, then an active To time field.
     */
    public boolean keyPressed(int key, int scan, int mods) {
        if (!open) return false;
        if (key == 256) { open = false; if (handler != null) handler.onCancel(); return true; } // ESC
        if (key == 257) { applyAndClose(); return true; } // ENTER

        // Bit 0 of mods is read as the shift state and passed on for selection extension.
        boolean shift = (mods & 1) != 0;
        // Readout handling can return false for keys it does not use, so the caller may handle
        // them.
        if (readoutFromFocused) return handleReadoutKey(key, shift, true);
        if (readoutToFocused)   return handleReadoutKey(key, shift, false);
        if (activeTimeFieldLeft  >= 0) {
            // Keys 265 and 264 step the active field up and down; 263 and 262 move focus to the
            // previous or next field and stop at hour and second.
            if (key == 265) { bumpField(true, activeTimeFieldLeft, +1); return true; }
            if (key == 264) { bumpField(true, activeTimeFieldLeft, -1); return true; }
            if (key == 263) { activeTimeFieldLeft  = Math.max(0, activeTimeFieldLeft -1); return true; }
            if (key == 262) { activeTimeFieldLeft = Math.min(2, activeTimeFieldLeft +1); return true; }
            // While a time field is active every other key is consumed.
            return true;
        }
        if (activeTimeFieldRight >= 0) {
            if (key == 265) { bumpField(false, activeTimeFieldRight, +1); return true; }
            if (key == 264) { bumpField(false, activeTimeFieldRight, -1); return true; }
            if (key == 263) { activeTimeFieldRight = Math.max(0, activeTimeFieldRight-1); return true; }
            if (key == 262) { activeTimeFieldRight = Math.min(2, activeTimeFieldRight+1); return true; }
            return true;
        }
        return false;
    }

    /**
     * Edits a local copy of the text, cursor and selection and writes them back in one step
     * through writeReadout. Keys it does not handle return false before anything is written.
     */
    private boolean handleReadoutKey(int key, boolean shift, boolean isLeft) {
        String txt = isLeft ? readoutFromText : readoutToText;
        int cur    = isLeft ? readoutFromCursor : readoutToCursor;
        int selA   = isLeft ? readoutFromSelStart : readoutToSelStart;
        int selB   = isLeft ? readoutFromSelEnd   : readoutToSelEnd;

        switch (key) {
            case 259 -> { // Backspace
                // With a selection, the selected text is deleted and the caret goes to its start;
                // otherwise the character before the caret is removed.
                if (hasSel(selA, selB)) { int a=Math.min(selA,selB),b=Math.max(selA,selB); txt=txt.substring(0,a)+txt.substring(Math.min(b,txt.length())); cur=a; selA=-1; selB=-1; }
                else if (cur>0) { txt=txt.substring(0,cur-1)+txt.substring(cur); cur--; }
            }
            case 261 -> { // Delete
                if (hasSel(selA, selB)) { int a=Math.min(selA,selB),b=Math.max(selA,selB); txt=txt.substring(0,a)+txt.substring(Math.min(b,txt.length())); cur=a; selA=-1; selB=-1; }
                else if (cur<txt.length()) { txt=txt.substring(0,cur)+txt.substring(cur+1); }
            }
            // With shift, the first press anchors the selection at the old caret and each press
            // moves the selection end with the caret. Example: caret 5, two presses give a
            // selection from 5 to 3. Without shift the selection is dropped.
            case 263 -> { if (shift) { if(!hasSel(selA,selB)) selA=cur; cur=Math.max(0,cur-1); selB=cur; } else { cur=Math.max(0,cur-1); selA=-1; selB=-1; } }
            case 262 -> { if (shift) { if(!hasSel(selA,selB)) selA=cur; cur=Math.min(txt.length(),cur+1); selB=cur; } else { cur=Math.min(txt.length(),cur+1); selA=-1; selB=-1; } }
            case 268 -> { if (shift) { if(!hasSel(selA,selB)) selA=cur; cur=0; selB=cur; } else { cur=0; selA=-1; selB=-1; } }
            case 269 -> { if (shift) { if(!hasSel(selA,selB)) selA=cur; cur=txt.length(); selB=cur; } else { cur=txt.length(); selA=-1; selB=-1; } }
            default -> { return false; }
        }
        // Reached only for handled keys; the default branch returns earlier.
        writeReadout(isLeft, txt, cur, selA, selB);
        return true;
    }

    /**
     * Both ends must be set and different; a zero-width selection counts as none.
     */
    private static boolean hasSel(int a, int b) { return a >= 0 && b >= 0 && a != b; }

    /**
     * Single write-back point for text, cursor and selection of one readout.
     */
    private void writeReadout(boolean isLeft, String txt, int cur, int selA, int selB) {
        if (isLeft) {
            readoutFromText   = txt;
            readoutFromCursor = cur;
            readoutFromSelStart = selA;
            readoutFromSelEnd   = selB;
        } else {
            readoutToText   = txt;
            readoutToCursor = cur;
            readoutToSelStart = selA;
            readoutToSelEnd   = selB;
        }
    }

    /**
     * Applies only while a readout has focus. Key 65 selects all, 67 copies, 88 cuts and 86
     * pastes. Copy and cut without a selection do nothing but still consume the key.
     */
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        if (!open) return false;
        if (!readoutFromFocused && !readoutToFocused) return false;
        boolean isLeft = readoutFromFocused;
        String txt = isLeft ? readoutFromText : readoutToText;
        int cur    = isLeft ? readoutFromCursor : readoutToCursor;
        int selA   = isLeft ? readoutFromSelStart : readoutToSelStart;
        int selB   = isLeft ? readoutFromSelEnd   : readoutToSelEnd;

        switch (key) {
            case 65 -> { selA = 0; selB = txt.length(); cur = txt.length(); writeReadout(isLeft, txt, cur, selA, selB); return true; }
            // Both ends are clamped to the text length before the substring is taken.
            case 67 -> { if (hasSel(selA, selB)) { int a=Math.min(Math.min(selA,selB),txt.length()),b=Math.min(Math.max(selA,selB),txt.length()); in.setClipboard(txt.substring(a,b)); } return true; }
            case 88 -> {
                if (hasSel(selA, selB)) {
                    int a=Math.min(Math.min(selA,selB),txt.length()),b=Math.min(Math.max(selA,selB),txt.length());
                    in.setClipboard(txt.substring(a,b));
                    txt=txt.substring(0,a)+txt.substring(Math.min(b,txt.length()));
                    cur=a; selA=-1; selB=-1;
                    writeReadout(isLeft, txt, cur, selA, selB);
                }
                return true;
            }
            case 86 -> {
                String clip = in.clipboard();
                if (clip != null && !clip.isEmpty()) {
                    // Pasting over a selection replaces it and puts the caret after the inserted
                    // text; an empty or null clipboard changes nothing.
                    if (hasSel(selA, selB)) { int a=Math.min(selA,selB),b=Math.max(selA,selB); txt=txt.substring(0,a)+clip+txt.substring(Math.min(b,txt.length())); cur=a+clip.length(); selA=-1; selB=-1; }
                    else { txt=txt.substring(0,cur)+clip+txt.substring(cur); cur+=clip.length(); }
                    writeReadout(isLeft, txt, cur, selA, selB);
                }
                return true;
            }
            default -> { return false; }
        }
    }

    public boolean charTyped(char c, int mods) {
        if (!open) return false;
        // A digit goes to the active time field, with the From panel checked first.
        if (activeTimeFieldLeft  >= 0 && c >= '0' && c <= '9') { int v = c - '0'; setTimeField(true,  activeTimeFieldLeft,  v); return true; }
        if (activeTimeFieldRight >= 0 && c >= '0' && c <= '9') { int v = c - '0'; setTimeField(false, activeTimeFieldRight, v); return true; }
        // Non-digit characters are swallowed while a time field is active, so they never reach a
        // readout.
        if (activeTimeFieldLeft  >= 0) return true;
        if (activeTimeFieldRight >= 0) return true;
        if (readoutFromFocused) {
            // Only characters at or above 0x20 other than 0x7F are inserted; control characters
            // are consumed without effect.
            if (c >= 0x20 && c != 0x7F) insertReadout(true, c);
            return true;
        }
        if (readoutToFocused) {
            if (c >= 0x20 && c != 0x7F) insertReadout(false, c);
            return true;
        }
        return false;
    }

    /**
     * A typed character replaces the selection if there is one, otherwise it is inserted at the
     * caret.
     */
    private void insertReadout(boolean isLeft, char c) {
        String txt = isLeft ? readoutFromText : readoutToText;
        int cur    = isLeft ? readoutFromCursor : readoutToCursor;
        int selA   = isLeft ? readoutFromSelStart : readoutToSelStart;
        int selB   = isLeft ? readoutFromSelEnd   : readoutToSelEnd;
        if (hasSel(selA, selB)) { int a=Math.min(selA,selB),b=Math.max(selA,selB); txt=txt.substring(0,a)+c+txt.substring(Math.min(b,txt.length())); cur=a+1; selA=-1; selB=-1; }
        else { txt=txt.substring(0,cur)+c+txt.substring(cur); cur++; }
        writeReadout(isLeft, txt, cur, selA, selB);
    }

    /**
     * The first digit of a two-digit entry, or -1 when none is pending; it is shared by all six
     * fields.
     */
    private int digitAccu = -1;
    /**
     * Time of the last digit; a gap of more than 1200 ms starts a new entry.
     */
    private long digitAccuTime = 0;

    /**
     * Builds a two-digit value from quick keystrokes. Typing 4 then 5 in the minute field first
     * stores 4, then 45, and moves focus to seconds. Typing 9 then 9 for hours gives 99, which is
     * capped to 23.
     */
    private void setTimeField(boolean isLeft, int idx, int digit) {
        long now = System.currentTimeMillis();
        int max = idx == 0 ? 23 : 59;
        // After a pause the pending first digit is dropped and the next digit starts a fresh
        // value.
        if (now - digitAccuTime > 1200) digitAccu = -1;
        digitAccuTime = now;
        int current = currentTimeValue(isLeft, idx);
        int newVal;
        if (digitAccu < 0) { newVal = digit; digitAccu = digit; }
        else { newVal = digitAccu * 10 + digit; digitAccu = -1; }
        // Values above the field maximum are capped, not wrapped.
        if (newVal > max) newVal = max;
        applyTimeValue(isLeft, idx, newVal);
        refreshReadoutFromFields(isLeft);
        // erst nach der zweiten Ziffer ins naechste Feld springen
        if (idx < 2 && digitAccu < 0) {
            // Focus moves on only after a completed two-digit entry and never past the seconds
            // field.
            if (isLeft)  activeTimeFieldLeft  = idx + 1;
            else         activeTimeFieldRight = idx + 1;
        }
    }

    /**
     * Any idx other than 0 or 1 reads the seconds.
     */
    private int currentTimeValue(boolean isLeft, int idx) {
        if (isLeft)  return idx == 0 ? fromH : idx == 1 ? fromM : fromS;
        else         return idx == 0 ? toH   : idx == 1 ? toM   : toS;
    }

    /**
     * Mirrors currentTimeValue: idx 0 hour, 1 minute, anything else second.
     */
    private void applyTimeValue(boolean isLeft, int idx, int v) {
        if (isLeft) { if (idx==0) fromH=v; else if (idx==1) fromM=v; else fromS=v; }
        else        { if (idx==0) toH  =v; else if (idx==1) toM  =v; else toS  =v; }
    }

    // ---- Apply / Cancel ----

    private void applyAndClose() {
        // Each side is turned into its output string on its own, so one side can be empty while
        // the other is set.
        String fromText = readoutOrStateText(fromDate, fromH, fromM, fromS, readoutFromText);
        String toText   = readoutOrStateText(toDate,   toH,   toM,   toS,   readoutToText);
        // The overlay is closed before the callback runs.
        open = false;
        if (handler != null) handler.onApply(fromText, toText);
    }

    /**
     * Readout text that parses wins, including hand edits. Otherwise the stored date and time are
     * used, and with no date the result is an empty string.
     */
    private static String readoutOrStateText(java.time.LocalDate date, int h, int m, int s, String readout) {
        if (readout != null && !readout.trim().isEmpty()) {
            // The parsed value goes through an Instant in the system zone and back to local time
            // before formatting, which normalises a date-only text to 00:00:00.
            Instant t = parseFlexible(readout);
            if (t != null) {
                return java.time.LocalDateTime.ofInstant(t, java.time.ZoneId.systemDefault())
                    .format(DISPLAY_FMT);
            }
        }
        if (date != null) return buildReadout(date, h, m, s);
        return "";
    }

    /**
     * Tries the full date-and-time pattern first and then a plain ISO date at start of day. It
     * returns null if both fail, and any parse exception is swallowed.
     */
    private static Instant parseFlexible(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.isEmpty()) return null;
        try {
            var dt = java.time.LocalDateTime.parse(s, DISPLAY_FMT);
            return dt.atZone(java.time.ZoneId.systemDefault()).toInstant();
        } catch (Throwable ignored) { }
        try {
            var d = java.time.LocalDate.parse(s, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
            return d.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Maps each entry's timestamp to its local date in the system zone and collects the distinct
     * dates for open(). Null entries and null times are skipped, and a null iterable gives an
     * empty set.
     */
    public static java.util.Set<java.time.LocalDate> collectDaysWithData(Iterable<LogEntry> entries) {
        java.util.Set<java.time.LocalDate> out = new java.util.HashSet<>();
        if (entries == null) return out;
        for (LogEntry e : entries) {
            if (e == null || e.time() == null) continue;
            out.add(java.time.LocalDateTime.ofInstant(e.time(), java.time.ZoneId.systemDefault()).toLocalDate());
        }
        return out;
    }

    /**
     * onApply gets two "yyyy-MM-dd HH:mm:ss" strings, either of which may be empty; onCancel is
     * called for the Cancel button and for Escape.
     */
    public interface ApplyHandler {
        void onApply(String fromInput, String toInput);
        void onCancel();
    }
}
