/*
 * Draws a scrollable, filterable table of log entries and handles the mouse input for it. render
 * is called each frame: it reuses or recomputes column widths, filters rows by the per-column
 * value sets, draws the header, rows, scrollbars, any tooltip and the open filter dropdown, and
 * finally stores the body geometry. The mouse handlers (mouseClicked, mouseDragged, mouseScrolled,
 * hoveredRow) read that stored geometry and the scrollbar fields, so they act on the last rendered
 * frame and report no hit before the first render. Cell strings are memoized in a static cache
 * shared by all instances, which bumpLayoutEpoch clears together with every instance's column
 * widths.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance keeps its own scroll, drag, hover, filter and dropdown state; only the cell-text
 * cache and the layout epoch are static and shared.
 */
public final class LogTableRenderer {

    /**
     * Base row height in GUI pixels at font scale 1.0; render multiplies it by the clamped scale
     * with a floor of 8, so scale 1.5 gives 15 px rows.
     */
    private static final int ROW_H = 10;

    /**
     * Header height at scale 1.0, scaled like ROW_H but with a floor of 10.
     */
    private static final int HEADER_H = 12;

    /**
     * A cell's text area is its column width minus twice this padding, so a 24 px column leaves 18
     * px for text.
     */
    private static final int CELL_PAD = 3;

    private static final int H_SCROLLBAR_H = 6;

    private static final int V_SCROLLBAR_W = 8;

    /**
     * Smallest width for the time, level and mod columns, used when the header translation is
     * missing or narrower.
     */
    private static final int MIN_COL_W = 24;

    /**
     * Message width in characters when the settings cannot be read; with PX_PER_CHAR this gives a
     * 1200 px minimum message column.
     */
    private static final int FALLBACK_MESSAGE_CHARS = 200;

    /**
     * Estimated pixels per character, used where a width is derived from a character count instead
     * of being measured: the minimum message width and the dropdown width estimate.
     */
    private static final int PX_PER_CHAR = 6;

    /**
     * Colors are ARGB ints with alpha in the top byte.
     */
    private static final int COLOR_HEADER_BG        = 0xFF1A1A1A;
    private static final int COLOR_HEADER_TEXT      = 0xFFB0B0B0;
    
    /**
     * Header label color for a column whose filter is currently active.
     */
    private static final int COLOR_HEADER_ACTIVE    = 0xFF80FF80;
    /**
     * Low-alpha tint drawn once over the whole body and again over odd rows, so alternate rows
     * come out darker.
     */
    private static final int COLOR_ROW_ALT          = 0x30000000;
    private static final int COLOR_ROW_HOVER        = 0x604080FF;
    
    private static final int COLOR_ROW_HOVER_BORDER = 0x8080C0FF;
    private static final int COLOR_SEP              = 0xFF404040;
    private static final int COLOR_ERROR            = 0xFFFF5555;
    private static final int COLOR_WARN             = 0xFFFFAA00;
    private static final int COLOR_INFO             = 0xFFFFFFFF;
    private static final int COLOR_DEBUG            = 0xFF55FFFF;
    private static final int COLOR_TRACE            = 0xFF808080;
    private static final int COLOR_DIM              = 0xFF909090;

    private static final int COLOR_DROPDOWN_BG      = 0xF0202020;

    private static final int COLOR_DROPDOWN_BORDER  = 0xFF606060;

    private static final int COLOR_DROPDOWN_HOVER   = 0xFF3A5A8A;

    /**
     * Four formatters chosen by showDate and useMillis; sampleText mirrors their layouts so the
     * time column can be sized from a sample.
     */
    private static final DateTimeFormatter TIME_FMT =
            DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter TIME_FMT_MS =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final DateTimeFormatter DATE_TIME_FMT =
            DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss");
    private static final DateTimeFormatter DATE_TIME_FMT_MS =
            DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss.SSS");

    /**
     * Translation keys for header labels; a key that comes back unchanged is treated as a missing
     * translation by headerMinWidth.
     */
    private static final String LANG_KEY_TIME    = "purelog.logtable.col.time";
    private static final String LANG_KEY_LEVEL   = "purelog.logtable.col.level";
    private static final String LANG_KEY_MOD     = "purelog.logtable.col.mod";
    private static final String LANG_KEY_SOURCE  = "purelog.logtable.col.source";
    private static final String LANG_KEY_ORIGIN  = "purelog.logtable.col.origin";
    private static final String LANG_KEY_ZUSATZ  = "purelog.logtable.col.zusatz";
    private static final String LANG_KEY_MESSAGE = "purelog.logtable.col.message";

    /**
     * Logical column indices: they index the seven-entry width array, the columnFilters map and
     * the order arrays. Display position equals the index only up to the zusatz column, which may
     * be hidden.
     */
    private static final int COL_TIME    = 0;
    private static final int COL_LEVEL   = 1;
    private static final int COL_MOD     = 2;
    private static final int COL_SRC     = 3;
    private static final int COL_ORIG    = 4;
    private static final int COL_ZUSATZ  = 5;
    private static final int COL_MESSAGE = 6;

    /**
     * Global layout generation. Bumping it makes each instance recompute its widths on its next
     * render and clears the shared cell cache on the next cellText call.
     */
    private static volatile long LAYOUT_EPOCH = 0L;

    /**
     * LAYOUT_EPOCH as it was when cachedCols was built; -1 forces the first computation.
     */
    private long lastLayoutEpoch = -1L;
    /**
     * Raw widths for all seven logical columns, indexed by COL_*, with index 5 set to 0 when the
     * zusatz column is hidden; the header hit test and dropdown anchoring read it too.
     */
    private int[] cachedCols = null;
    private String cachedColsKey = "";

    private static final int CELL_CACHE_MAX = 8192;
    /**
     * Access-ordered map: each get moves the entry to the end, and inserting the 8193rd entry
     * evicts the least recently used one. Every access is wrapped in synchronized on the map,
     * since the map is static.
     */
    private static final java.util.Map<Long, String> CELL_CACHE = new java.util.LinkedHashMap<Long, String>(CELL_CACHE_MAX, 0.75f, true) {
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<Long, String> eldest) {
            return size() > CELL_CACHE_MAX;
        }
    };
    /**
     * Epoch the cell cache was last cleared for; cellText compares it with LAYOUT_EPOCH.
     */
    private static long cellCacheEpoch = -1L;

    /**
     * Packs the entry's identity hash into the low 32 bits, the time mode's low two bits into bits
     * 32–33 and the column into bits 37–39; for column 6 and mode 2 the upper part is (6 << 37) |
     * (2 << 32). Mode 4 masks to 0, so the four modes still differ. The key follows object
     * identity, not entry contents.
     */
    private static long cellKey(LogEntry e, int col, int timeMode) {
        long id = System.identityHashCode(e);
        long modeBits = (long) (timeMode & 0x3) << 32;
        return (id & 0xFFFFFFFFL)
             | ((long) (col & 0x07)) << 37
             | modeBits;
    }

    /**
     * Call after anything that changes widths or cell text of existing entries; every instance
     * sees the new value.
     */
    public static void bumpLayoutEpoch() {
        LAYOUT_EPOCH++;

    }

    /**
     * Horizontal scroll in pixels, kept between 0 and content width minus view width by render and
     * setHOffset.
     */
    private int hScrollPx = 0;

    /**
     * Vertical scroll in pixels; mouseScrolled only stops it at 0, and render lowers it to the
     * maximum on the next frame.
     */
    private int vScrollPx = 0;

    /**
     * Body rectangle below the header, without scrollbars, from the last render; cachedListW stays
     * 0 until then, which the handlers use to detect that nothing was drawn yet.
     */
    private int cachedListX, cachedListY, cachedListW, cachedListH;

    private int cachedTotalContentW = 0;

    /**
     * Scrollbar geometry written by render each frame; the thumb helpers and the click and drag
     * handlers use it, so it always matches the last drawn frame.
     */
    private int   hScrollbarX, hScrollbarY, hScrollbarW, hScrollbarH;
    private int   hScrollbarViewW = 0, hScrollbarContentW = 0;
    private boolean hDragging = false;
    /**
     * Mouse x and offset at drag start; each drag step is computed from these, so rounding does
     * not accumulate.
     */
    private int   hDragStartMouseX = 0;
    private int   hDragStartOffset = 0;

    /**
     * Vertical counterpart of the horizontal scrollbar geometry and drag start values.
     */
    private int vScrollbarX, vScrollbarY, vScrollbarW, vScrollbarH;
    private int vScrollbarContentH = 0, vScrollbarViewH = 0;
    private boolean vDragging = false;
    private int vDragStartMouseY = 0;
    private int vDragStartOffset = 0;

    /**
     * Display column and row hovered in the last frame and the time that pair last changed; the
     * cell tooltip waits HOVER_DELAY_MS after a change.
     */
    private int lastHoverCol = -1;
    private int lastHoverRow = -1;
    private long lastHoverStartMs = 0;
    private static final long HOVER_DELAY_MS = 500;

    /**
     * Per logical column, the cell strings to keep; a missing or empty set means no filter. A row
     * is shown only when each active filter on a displayed column contains its cell text.
     */
    private final Map<Integer, Set<String>> columnFilters = new LinkedHashMap<>();

    /**
     * Logical column whose dropdown is open, or -1; the position, width and row height fields are
     * set by openFilterDropdown.
     */
    private int openFilterDropdownCol = -1;
    private int dropdownX, dropdownY, dropdownW, dropdownRowH;
    /**
     * Sorted distinct non-empty values for the open column.
     */
    private List<String> dropdownValues = Collections.emptyList();

    /**
     * Index of the first visible dropdown value; it counts rows, not pixels.
     */
    private int dropdownScrollPx = 0;

    private static final int DROPDOWN_MAX_ROWS = 12;

    /**
     * Value rows that fitted in the dropdown last frame; the click, drag and scroll handlers use
     * it.
     */
    private int dropdownVisibleRows = DROPDOWN_MAX_ROWS;

    /**
     * Limits the dropdown to half the list width.
     */
    private static final float DROPDOWN_MAX_PANEL_RATIO = 0.5f;

    /**
     * Limits the dropdown to its column width plus 100 px.
     */
    private static final int DROPDOWN_EXTRA_W = 100;

    /**
     * Entries the dropdown collects values from, set by setDropdownSource; this can be a different
     * list than the one passed to render.
     */
    private List<LogEntry> cachedEntriesForDropdown = Collections.emptyList();

    /**
     * Rows left after filtering in the last render; hoveredRow maps mouse positions into this
     * list.
     */
    private List<LogEntry> cachedFilteredRows = Collections.emptyList();

    /**
     * Distinct value lists per column together with the stamp they were built for; see
     * openFilterDropdown.
     */
    private final Map<Integer, List<String>> distinctCache = new LinkedHashMap<>();
    private final Map<Integer, Long>         distinctCacheStamp = new LinkedHashMap<>();
    /**
     * Incremented on each filter change, which changes every column's stamp and so forces the
     * distinct values to be rebuilt.
     */
    private long filterEpoch = 0;

    private boolean dropdownDragging = false;
    private int dropdownDragStartMouseY = 0;
    private int dropdownDragStartOffset = 0;

    private static final String LANG_KEY_FILTER_RESET = "purelog.logtable.filter.reset";
    private static final String LANG_KEY_FILTER_RESET_TOOLTIP = "purelog.logtable.filter.reset.tooltip";

    /**
     * Fixed height of the reset row; unlike table rows it does not follow the font scale.
     */
    private static final int DROPDOWN_RESET_ROW_H = 14;

    /**
     * Returns to the initial view: scroll at the origin, all filters dropped and the dropdown
     * closed; bumping filterEpoch marks the cached distinct values stale.
     */
    public void resetScroll() {
        hScrollPx = 0;
        vScrollPx = 0;
        columnFilters.clear();
        openFilterDropdownCol = -1;
        filterEpoch++;
    }

    /**
     * Drops all filters but keeps the scroll position and any open dropdown.
     */
    public void clearColumnFilters() {
        columnFilters.clear();
        filterEpoch++;
    }

    /**
     * Copies the original line of the row under the mouse, found through hoveredRow and thus from
     * the last render's rows. Clipboard errors are ignored; the result only tells whether a row
     * was hovered.
     */
    public boolean copyHoveredRow(List<LogEntry> entries, GuiInput in) {
        LogEntry e = hoveredRow(in);
        if (e == null) return false;
        String text = e.toOriginalLine();
        try { PureSync.setClipboard(text == null ? "" : text); } catch (Throwable ignored) {}
        return true;
    }

    /** The row under the mouse as the last frame drew it, or null. */
    public LogEntry hoveredRow(GuiInput in) {
        if (in == null) return null;
        if (cachedListW <= 0) return null;
        boolean overList = in.isMouseOver(cachedListX, cachedListY, cachedListW, cachedListH);
        if (!overList) return null;
        java.util.List<LogEntry> rows = cachedFilteredRows;
        if (rows == null || rows.isEmpty()) return null;
        // Content-space y: with rowH 10, vScrollPx 25 and the mouse 37 px below the body top, relY
        // is 62 and row 6 is returned.
        int relY = in.mouseY() - cachedListY + vScrollPx;
        // The row height is rebuilt from the settings' font scale with the same clamp and floor
        // render applies.
        float scale = readFontScale();
        int rowH = Math.max(8, Math.round(ROW_H * scale));
        int rowIdx = relY / rowH;
        if (rowIdx < 0 || rowIdx >= rows.size()) return null;
        return rows.get(rowIdx);
    }

    /**
     * Null becomes an empty list so collectDistinctValues can iterate it.
     */
    public void setDropdownSource(java.util.List<LogEntry> entries) {
        cachedEntriesForDropdown = (entries == null)
                ? Collections.emptyList() : entries;
    }

    /**
     * Draws one frame into the w×h area at x,y and returns the filtered content height (rows × row
     * height); a null list returns 0 without drawing. Order matters: widths, then filtering and
     * scroll clamping, then drawing, then storing geometry for the input handlers.
     */
    public int render(GuiRenderer r, GuiInput in, List<LogEntry> entries,
                      int x, int y, int w, int h,
                      boolean showDate, boolean useMillis, float fontScale) {
        if (entries == null) return 0;

        // Scale is clamped to 0.5–1.5 and the heights have floors, so scale 0.5 gives 8 px rows,
        // not 5.
        final float safeScale = Math.max(0.5f, Math.min(1.5f, fontScale));
        final int rowH = Math.max(8, Math.round(ROW_H * safeScale));
        final int headerH = Math.max(10, Math.round(HEADER_H * safeScale));

        // With 200 characters the message column is at least 1200 px; the 60 px floor covers zero
        // or tiny settings.
        final int msgChars = readMessageChars();
        final int msgMinPx = Math.max(60, msgChars * PX_PER_CHAR);

        // Widths are recomputed only when this key or the global epoch changes. The entries are
        // not part of the key, so whether the zusatz column appears is decided again only on such
        // a change.
        String colsKey = buildColsKey(showDate, useMillis, safeScale, w, msgChars);
        int[] colsRaw;
        if (cachedCols == null
                || lastLayoutEpoch != LAYOUT_EPOCH
                || !colsKey.equals(cachedColsKey)) {
            // The width passed excludes the vertical scrollbar strip.
            colsRaw = getOrComputeCols(colsKey, entries, r, showDate, useMillis, safeScale, w - V_SCROLLBAR_W, msgMinPx);
            cachedCols = colsRaw;
            cachedColsKey = colsKey;
            lastLayoutEpoch = LAYOUT_EPOCH;
        } else {
            colsRaw = cachedCols;
        }

        // A zero zusatz width means no sampled entry had extra data; the column is then left out
        // of the display order, so display and logical indices differ from index 5 on.
        boolean zusatzVisible = colsRaw[5] > 0;
        int[] colIndexes = zusatzVisible
                ? new int[] { 0, 1, 2, 3, 4, 5, 6 }
                : new int[] { 0, 1, 2, 3, 4, 6 };

        // cols and colX are in display order, colX being the running sum of earlier widths: widths
        // 60, 40 and 96 give starts 0, 60 and 100.
        int[] cols = new int[colIndexes.length];
        int[] colX = new int[colIndexes.length];
        int acc = 0;
        for (int i = 0; i < colIndexes.length; i++) {
            cols[i] = colsRaw[colIndexes[i]];
            colX[i] = acc;
            acc += cols[i];
        }
        final int totalContentW = acc;
        cachedTotalContentW = totalContentW;

        // Compared against viewW, which the message column fills. The vertical scrollbar strip is
        // always cut off the right side, whether or not it is drawn.
        final int viewW = Math.max(1, w - V_SCROLLBAR_W);
        final int localHScrollbarH = (totalContentW > viewW) ? H_SCROLLBAR_H : 0;
        final int bodyY = y + headerH;
        final int bodyH = Math.max(1, h - headerH - localHScrollbarH);

        // Clamping keeps the offset valid after the area narrows or a column disappears.
        final int maxHScroll = Math.max(0, totalContentW - viewW);
        if (hScrollPx > maxHScroll) hScrollPx = maxHScroll;

        // Filtering runs each frame and returns the same list object when no displayed column has
        // an active filter.
        List<LogEntry> visible = applyColumnFilters(entries, colIndexes);
        cachedFilteredRows = visible;
        final int totalContentH = visible.size() * rowH;
        // For example 50 rows of 10 px in a 95 px body allow a 405 px vertical scroll.
        final int maxVScroll = Math.max(0, totalContentH - bodyH);
        if (vScrollPx > maxVScroll) vScrollPx = maxVScroll;

        r.drawRect(x, y, w, headerH, COLOR_HEADER_BG);
        r.drawRect(x, y + headerH - 1, w, 1, COLOR_SEP);

        final int scale = PureSync.windowGuiScale();
        final int screenGuiH = PureSync.windowGuiHeight();
        final int headerTextY = y + Math.max(0, (headerH - r.textHeight()) / 2);
        // Scissor values are in framebuffer pixels with y counted from the window bottom: the
        // clip's bottom edge y+headerH is subtracted from the GUI height and all values are
        // multiplied by the GUI scale.
        PureSync.enableScissor(x * scale, (screenGuiH - (y + headerH)) * scale,
                                viewW * scale, headerH * scale);
        for (int i = 0; i < colIndexes.length; i++) {
            int c = colIndexes[i];
            // Label starts at the column's padded left edge shifted by the horizontal scroll;
            // columns wholly outside the view are skipped.
            int cx = x + colX[i] - hScrollPx + CELL_PAD;
            int cw = cols[i] - CELL_PAD * 2;
            if (cx + cw < x || cx > x + viewW) continue;
            boolean active = isFilterActive(c);
            int color = active ? COLOR_HEADER_ACTIVE : COLOR_HEADER_TEXT;
            r.drawText(headerLabel(c), cx, headerTextY, color);
            // The separator sits on the column's last pixel and is drawn only inside the view.
            int sepX = x + colX[i] + cols[i] - hScrollPx - 1;
            if (sepX >= x && sepX < x + viewW) {
                r.drawRect(sepX, y, 1, headerH, COLOR_SEP);
            }
        }
        PureSync.disableScissor();

        r.drawRect(x, bodyY, viewW, bodyH, COLOR_ROW_ALT);

        // Hover is tracked only inside the body without the scrollbars; elsewhere hoverRow and
        // hoverColIdx stay -1.
        boolean mouseInBody = in.mouseX() >= x && in.mouseX() < x + viewW
                && in.mouseY() >= bodyY && in.mouseY() < bodyY + bodyH;
        int hoverRow = -1;
        int hoverColIdx = -1;
        if (mouseInBody) {
            // Adding the scroll offsets converts to content space, the same conversion hoveredRow
            // and hitTestHeaderCol use.
            int relY = in.mouseY() - bodyY + vScrollPx;
            int relX = in.mouseX() - x + hScrollPx;
            int ri = relY / rowH;
            if (ri >= 0 && ri < visible.size()) {
                hoverRow = ri;
                for (int i = 0; i < colIndexes.length; i++) {
                    if (relX >= colX[i] && relX < colX[i] + cols[i]) {
                        hoverColIdx = i;
                        break;
                    }
                }
            }
        }
        // Any change of hovered cell, including leaving the body, restarts the tooltip delay.
        if (hoverRow != lastHoverRow || hoverColIdx != lastHoverCol) {
            lastHoverRow = hoverRow;
            lastHoverCol = hoverColIdx;
            lastHoverStartMs = System.currentTimeMillis();
        }

        int bodyScreenY = screenGuiH - (bodyY + bodyH);
        PureSync.enableScissor(x * scale, bodyScreenY * scale,
                                viewW * scale, bodyH * scale);
        // Only rows touching the body are drawn: with vScrollPx 25, rowH 10 and bodyH 95, firstRow
        // is 2 and lastRow at most 12. Row 2 starts 5 px above the body and the scissor clips it;
        // the +1 covers the partial row at the bottom.
        int firstRow = vScrollPx / rowH;
        int visibleRows = (bodyH / rowH) + 1;
        int lastRow = Math.min(visible.size(), firstRow + visibleRows);
        int textYOff = Math.max(0, (rowH - r.textHeight()) / 2);
        for (int i = firstRow; i < lastRow; i++) {
            LogEntry e = visible.get(i);
            int ly = bodyY + i * rowH - vScrollPx;
            // The level color applies to the level and message cells; cellColor replaces it for
            // the other columns.
            int rowColor = colorFor(e.level());
            if ((i & 1) == 1) {
                r.drawRect(x, ly, viewW, rowH, COLOR_ROW_ALT);
            }
            if (i == hoverRow) {
                r.drawRect(x, ly, viewW, rowH, COLOR_ROW_HOVER);
                r.drawBorder(x, ly, viewW, rowH, 1, COLOR_ROW_HOVER_BORDER);
            }
            int ty = ly + textYOff;

            for (int j = 0; j < colIndexes.length; j++) {
                int c = colIndexes[j];
                // Goes through the shared cell cache for every column except mod.
                String text = cellText(e, c, showDate, useMillis);
                int color = cellColor(e, c, rowColor);
                drawCell(r, x, viewW, hScrollPx, colX[j], cols[j], ty, text, safeScale, color);
            }

        }
        PureSync.disableScissor();

        // Geometry is stored even when no bar is drawn, because the click and drag handlers decide
        // from these sizes whether a bar exists.
        vScrollbarX = x + viewW;
        vScrollbarY = bodyY;
        vScrollbarW = V_SCROLLBAR_W;
        vScrollbarH = bodyH;
        vScrollbarContentH = totalContentH;
        vScrollbarViewH = bodyH;
        if (totalContentH > bodyH) {
            drawVScrollbar(r, in);
        }

        hScrollbarX = x;
        // Without a horizontal scrollbar its height is 0, which mouseClicked checks.
        hScrollbarY = y + h - localHScrollbarH;
        hScrollbarW = viewW;
        hScrollbarH = localHScrollbarH;
        hScrollbarViewW = viewW;
        hScrollbarContentW = totalContentW;
        if (localHScrollbarH > 0) {
            drawHScrollbar(r, in);
        }

        // After the hover delay the full text is shown only when it is wider than the cell's text
        // area, i.e. when the cell was truncated; the tooltip stays within the table including
        // header and scrollbar.
        if (hoverRow >= 0 && hoverColIdx >= 0
                && (System.currentTimeMillis() - lastHoverStartMs) >= HOVER_DELAY_MS) {
            int c = colIndexes[hoverColIdx];
            LogEntry e = visible.get(hoverRow);
            String full = cellText(e, c, showDate, useMillis);
            if (full != null && !full.isEmpty()) {
                int cellW = cols[hoverColIdx] - CELL_PAD * 2;
                if (textWidth(r, full, safeScale) > cellW) {
                    drawCellTooltip(r, in, x, y, viewW, bodyH + headerH + localHScrollbarH, full);
                }
            }
        }

        // Drawn last so the dropdown covers rows and cell tooltips.
        if (openFilterDropdownCol >= 0) {
            renderFilterDropdown(r, in, x, y, viewW, headerH + bodyH);
        }

        // Stored after drawing, so input between frames is mapped with this frame's body
        // rectangle.
        cachedListX = x;
        cachedListY = bodyY;
        cachedListW = viewW;
        cachedListH = bodyH;

        return totalContentH;
    }

    /**
     * Reads the message width in characters from client settings; a missing instance or settings
     * object, or any exception, gives 200.
     */
    private static int readMessageChars() {
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return FALLBACK_MESSAGE_CHARS;
            LogSettings s = mod.getClientLogSettings();
            if (s == null) return FALLBACK_MESSAGE_CHARS;
            return s.getLogTableMessageChars();
        } catch (Throwable ignored) {
            return FALLBACK_MESSAGE_CHARS;
        }
    }

    /**
     * Example: date on, millis off, scale 1.0, width 800 and 200 characters give
     * "v4|Dm|100|800|200"; scale changes below one hundredth reuse the old widths.
     */
    private static String buildColsKey(boolean showDate, boolean useMillis,
                                        float scale, int viewW, int msgChars) {
        return "v4|"
                + (showDate  ? "D" : "d")
                + (useMillis ? "M" : "m")
                + "|" + Math.round(scale * 100)
                + "|" + viewW
                + "|" + msgChars;
    }

    /**
     * Always computes: fixed columns come from measured sample strings, each at least its header
     * minimum, and the message column takes the remaining width or msgMinPx, whichever is larger.
     * With viewW 792, fixed columns of 400 and msgMinPx 1200 the message gets 1200 and content is
     * 1600 px, so render shows a horizontal scrollbar.
     */
    private int[] getOrComputeCols(String key, List<LogEntry> entries, GuiRenderer r,
                                    boolean showDate, boolean useMillis,
                                    float scale, int viewW, int msgMinPx) {
        int minTimeW   = headerMinWidth(r, LANG_KEY_TIME,   scale, MIN_COL_W);
        int minLevelW  = headerMinWidth(r, LANG_KEY_LEVEL,  scale, MIN_COL_W);
        int minModW    = headerMinWidth(r, LANG_KEY_MOD,    scale, MIN_COL_W);
        headerMinWidth(r, LANG_KEY_SOURCE, scale, MIN_COL_W);
        headerMinWidth(r, LANG_KEY_ORIGIN, scale, MIN_COL_W);

        // Time is sized from a zero-filled sample in the active format, level from "[DEBUG]".
        String timeSample = sampleText(showDate, useMillis);
        int timeW     = textWidth(r, timeSample, scale) + CELL_PAD * 2;
        int levelSampleW = textWidth(r, "[DEBUG]", scale) + CELL_PAD * 2;
        // Mod, source, origin and zusatz share one width: fifteen 'M' characters plus padding, or
        // the mod header minimum if that is wider.
        int col15CharsPx = textWidth(r, "MMMMMMMMMMMMMMM", scale) + CELL_PAD * 2;
        int modW    = Math.max(minModW,  col15CharsPx);
        int srcW    = modW;
        int origW   = modW;
        int zusatzW = hasAnyZusatz(entries) ? modW : 0;

        int colTimeW  = Math.max(minTimeW,  timeW);
        int colLevelW = Math.max(minLevelW, levelSampleW);

        int usedNonMessage = colTimeW + colLevelW + modW + srcW + origW + zusatzW;
        int remaining = viewW - usedNonMessage;
        int messageW = (remaining >= msgMinPx) ? remaining : msgMinPx;

        return new int[] { colTimeW, colLevelW, modW, srcW, origW, zusatzW, messageW };
    }

    /**
     * Samples only the first 100 entries and skips nulls; extra data only in later entries does
     * not make the column appear.
     */
    private boolean hasAnyZusatz(List<LogEntry> entries) {
        if (entries == null || entries.isEmpty()) return false;
        final int n = Math.min(entries.size(), 100);
        for (int i = 0; i < n; i++) {
            LogEntry e = entries.get(i);
            if (e == null) continue;
            String z = buildZusatz(e);
            if (z != null && !z.isEmpty()) return true;
        }
        return false;
    }

    private static String sampleText(boolean showDate, boolean useMillis) {
        if (showDate) return useMillis ? "00.00. 00:00:00.000" : "00.00. 00:00:00";
        return useMillis ? "00:00:00.000" : "00:00:00";
    }

    /**
     * Resolves a translation key to text; on any exception the key itself comes back, which
     * headerMinWidth treats as missing.
     */
    private static String langHeader(String key) {
        try {
            return PureSync.textTranslatable(key).value().getString();
        } catch (Throwable ignored) {
            return key;
        }
    }

    /**
     * Missing translation gives the fallback; otherwise the label width plus padding on both sides
     * plus 4 px, at least the fallback, so a 40 px label needs 50 px.
     */
    private static int headerMinWidth(GuiRenderer r, String key, float scale, int fallback) {
        String text = langHeader(key);
        boolean translationMissing = (text == null || text.isEmpty() || text.equals(key));
        if (translationMissing) return fallback;
        int headerW = textWidth(r, text, scale);
        return Math.max(fallback, headerW + CELL_PAD * 2 + 4);
    }

    /**
     * Only displayed columns are checked, so a filter on the zusatz column has no effect while
     * that column is hidden. When a filter is active a new list is built in input order.
     */
    private List<LogEntry> applyColumnFilters(List<LogEntry> entries, int[] colIndexes) {
        boolean anyActive = false;
        for (int c : colIndexes) {
            if (isFilterActive(c)) { anyActive = true; break; }
        }
        if (!anyActive) return entries;
        List<LogEntry> out = new ArrayList<>(entries.size());
        for (LogEntry e : entries) {
            if (matchesAllFilters(e, colIndexes)) out.add(e);
        }
        return out;
    }

    /**
     * Compares cellTextStatic values, the same date-free, millisecond-free form
     * collectDistinctValues offers, so dropdown choices match cell values exactly.
     */
    private boolean matchesAllFilters(LogEntry e, int[] colIndexes) {
        for (int c : colIndexes) {
            Set<String> allowed = columnFilters.get(c);
            if (allowed == null || allowed.isEmpty()) continue;
            String v = cellTextStatic(e, c);
            if (v != null && !allowed.contains(v)) return false;
        }
        return true;
    }

    private boolean isFilterActive(int col) {
        Set<String> s = columnFilters.get(col);
        return s != null && !s.isEmpty();
    }

    /**
     * Time and message have no filter; clicks on their headers are only consumed.
     */
    private boolean isFilterable(int col) {
        return col == COL_LEVEL || col == COL_MOD || col == COL_SRC || col == COL_ORIG || col == COL_ZUSATZ;
    }

    /**
     * Draws the open dropdown at the position set by openFilterDropdown: reset row, value rows
     * with check marks, and a scrollbar when not all values fit. It also stores
     * dropdownVisibleRows and clamps the row offset, which the input handlers then read.
     */
    private void renderFilterDropdown(GuiRenderer r, GuiInput in,
                                       int tableX, int tableY, int viewW, int tableH) {
        // Closes itself when there is nothing to list, e.g. a column whose cells are all empty.
        if (dropdownValues == null || dropdownValues.isEmpty()) {
            openFilterDropdownCol = -1;
            return;
        }

        int rows = Math.min(DROPDOWN_MAX_ROWS, dropdownValues.size());
        final int totalRows = dropdownValues.size();

        int valuesH = rows * dropdownRowH;
        int listH   = DROPDOWN_RESET_ROW_H + valuesH + 2;
        // Height is the natural list height limited to the room left below in the table, but never
        // less than the reset row plus one value row. With 14 px rows and 20 values the natural
        // height is 184; with tableH 120 and the dropdown 12 px below the table top the limit is
        // 104, leaving 87 px and 6 visible value rows.
        int maxDropH = tableH - (dropdownY - tableY) - 4;
        int finalH  = Math.min(listH, Math.max(DROPDOWN_RESET_ROW_H + dropdownRowH + 2, maxDropH));

        r.drawRect(dropdownX, dropdownY, dropdownW, finalH, COLOR_DROPDOWN_BG);
        r.drawBorder(dropdownX, dropdownY, dropdownW, finalH, 1, COLOR_DROPDOWN_BORDER);

        float scale = readFontScale();

        int resetLy = dropdownY + 1;
        boolean resetHover = in.isMouseOver(dropdownX + 1, resetLy,
                                              dropdownW - 2, DROPDOWN_RESET_ROW_H);
        // Without an active filter the reset row is grey and gets no hover highlight or tooltip.
        boolean resetEnabled = isFilterActive(openFilterDropdownCol);
        if (resetHover && resetEnabled) {
            r.drawRect(dropdownX + 1, resetLy, dropdownW - 2, DROPDOWN_RESET_ROW_H, COLOR_DROPDOWN_HOVER);
        }
        int resetTextColor = resetEnabled ? 0xFFFFFFFF : 0xFF606060;
        String resetLabel = " " + langHeader(LANG_KEY_FILTER_RESET);
        int resetTextY = resetLy + (DROPDOWN_RESET_ROW_H - r.textHeight()) / 2;
        r.drawText("\u21ba", dropdownX + 5, resetTextY, resetTextColor);
        r.drawText(resetLabel, dropdownX + 5 + r.textWidth("\u21ba"), resetTextY, resetTextColor);
        r.drawRect(dropdownX, resetLy + DROPDOWN_RESET_ROW_H, dropdownW, 1, COLOR_SEP);

        if (resetHover && resetEnabled) {
            drawCellTooltip(r, in, tableX, tableY, viewW, tableH,
                            langHeader(LANG_KEY_FILTER_RESET_TOOLTIP));
        }

        int valuesY = resetLy + DROPDOWN_RESET_ROW_H + 1;
        int valuesAvailableH = finalH - DROPDOWN_RESET_ROW_H - 3;
        int visibleRows = Math.max(1, valuesAvailableH / dropdownRowH);
        // Stored for the input handlers, which act on what this frame drew.
        dropdownVisibleRows = visibleRows;
        final int maxScroll = Math.max(0, totalRows - visibleRows);
        if (dropdownScrollPx > maxScroll) dropdownScrollPx = maxScroll;
        if (dropdownScrollPx < 0) dropdownScrollPx = 0;
        for (int i = 0; i < visibleRows; i++) {
            int idx = i + dropdownScrollPx;
            if (idx >= totalRows) break;
            int ly = valuesY + i * dropdownRowH;
            String v = dropdownValues.get(idx);
            // A value is checked when it is in the column's filter set.
            boolean selected = columnFilters.containsKey(openFilterDropdownCol)
                    && columnFilters.get(openFilterDropdownCol).contains(v);
            boolean hover = in.isMouseOver(dropdownX + 1, ly, dropdownW - 2, dropdownRowH);
            if (hover) {
                r.drawRect(dropdownX + 1, ly, dropdownW - 2, dropdownRowH, COLOR_DROPDOWN_HOVER);
            }
            // The prefix is measured unscaled and multiplied by the scale so the value text starts
            // where drawTextScaled ends the prefix.
            int prefixW = Math.round(r.textWidth(selected ? "[x] " : "[ ] ") * scale);
            int maxTextW = dropdownW - 8 - prefixW;
            String shown = shortenToWidth(r, v, maxTextW, scale);
            int textY = ly + (dropdownRowH - Math.round(r.textHeight() * scale)) / 2;
            if (scale == 1.0f) {
                r.drawText(selected ? "[x] " : "[ ] ", dropdownX + 5, textY,
                           selected ? 0xFF80FF80 : 0xFFFFFFFF);
                r.drawText(shown,
                           dropdownX + 5 + r.textWidth(selected ? "[x] " : "[ ] "),
                           textY,
                           selected ? 0xFF80FF80 : 0xFFFFFFFF);
            } else {
                r.drawTextScaled(selected ? "[x] " : "[ ] ", dropdownX + 5,
                                 textY, scale,
                                 selected ? 0xFF80FF80 : 0xFFFFFFFF);
                r.drawTextScaled(shown, dropdownX + 5 + prefixW,
                                 textY, scale,
                                 selected ? 0xFF80FF80 : 0xFFFFFFFF);
            }
            // When a value was shortened its full text shows in a tooltip at once, without the
            // cell delay.
            if (hover && !shown.equals(v)) {
                drawCellTooltip(r, in, tableX, tableY, viewW, tableH, v);
            }
        }

        // Thumb offset is the free track times offset / maxScroll: 20 values with 6 visible,
        // offset 7 and an 87 px track give a 26 px thumb placed 61 × 7 / 14 = 30 px down.
        if (totalRows > visibleRows) {
            int barX = dropdownX + dropdownW - 4;
            int barY = valuesY;
            int barH = valuesAvailableH;
            r.drawRect(barX, barY, 3, barH, 0x40000000);
            int thumbH = Math.max(8, barH * visibleRows / totalRows);
            int thumbY = barY + (barH - thumbH) * dropdownScrollPx / Math.max(1, maxScroll);
            r.drawRect(barX, thumbY, 3, thumbH, 0xFF808080);
        }
    }

    /**
     * Reads the font scale percentage, divides by 100 and clamps to 0.5–1.5; 1.0 if settings are
     * unavailable.
     */
    private static float readFontScale() {
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return 1.0f;
            LogSettings s = mod.getClientLogSettings();
            if (s == null) return 1.0f;
            return Math.max(0.5f, Math.min(1.5f, s.getLogViewFontScalePct() / 100f));
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Opens the dropdown for col at the anchor, reusing cached distinct values when the stamp
     * matches. The stamp mixes filterEpoch and entry count, so epoch 3 with 500 entries gives 593;
     * since every filter toggle bumps filterEpoch the values are rebuilt after each toggle, while
     * a list that changes content but not size and no filter change reuses them.
     */
    private void openFilterDropdown(int col, List<LogEntry> entries,
                                     int anchorX, int anchorY, int colW, int rowH, int panelW) {
        openFilterDropdownCol = col;
        long stamp = filterEpoch * 31L + (entries == null ? 0 : entries.size());
        Long cachedStamp = distinctCacheStamp.get(col);
        if (cachedStamp == null || cachedStamp != stamp) {
            dropdownValues = collectDistinctValues(entries, col);
            distinctCache.put(col, dropdownValues);
            distinctCacheStamp.put(col, stamp);
        } else {
            dropdownValues = distinctCache.getOrDefault(col, Collections.emptyList());
        }
        // Each opening starts at the first value.
        dropdownScrollPx = 0;

        dropdownRowH = rowH;

        readFontScale();
        // Width is estimated from character counts: a 30-character longest value gives (30 + 4) ×
        // 6 = 204 px and a desired 236; with colW 100 and panelW 800 the caps are 200 and 400, so
        // the width is 200, never below 80.
        int maxValueW = 0;
        for (String v : dropdownValues) {
            int w = Math.round((v.length() + "... ".length()) * PX_PER_CHAR);
            if (w > maxValueW) maxValueW = w;
        }
        int desiredW = Math.max(colW, maxValueW + 32);
        int capByPanel = Math.round(panelW * DROPDOWN_MAX_PANEL_RATIO);
        int capByCol   = colW + DROPDOWN_EXTRA_W;
        int finalW = Math.min(desiredW, Math.min(capByPanel, capByCol));
        dropdownW = Math.max(80, finalW);

        dropdownX = anchorX;
        dropdownY = anchorY;
    }

    /**
     * Deduplicates with a set, drops empty strings and sorts by String's natural, case-sensitive
     * order; the mod column contributes "-" for entries without a mod because cellTextRaw
     * substitutes it.
     */
    private static List<String> collectDistinctValues(List<LogEntry> entries, int col) {
        Set<String> set = new LinkedHashSet<>();
        for (LogEntry e : entries) {
            String v = cellTextStatic(e, col);
            if (v != null && !v.isEmpty()) set.add(v);
        }
        List<String> out = new ArrayList<>(set);
        Collections.sort(out);
        return out;
    }

    /**
     * Handles a press in priority order and returns whether it was consumed. While a dropdown is
     * open every click is consumed: another filterable header switches it, the reset row clears
     * the filter, a value row toggles that value, the dropdown scrollbar starts a drag, anything
     * else closes it. Otherwise header clicks open a dropdown and scrollbar clicks drag or jump.
     */
    public boolean mouseClicked(GuiInput in) {
        // Drag state left over from a missed release is cleared before anything else.
        hDragging = false;
        vDragging = false;
        dropdownDragging = false;
        if (openFilterDropdownCol >= 0) {
            int hitHeaderCol = hitTestHeaderCol(in);
            if (hitHeaderCol >= 0 && isFilterable(hitHeaderCol) && hitHeaderCol != openFilterDropdownCol) {
                // Anchored at the body top, directly under the header, with a fixed 14 px row
                // height and the list width as panel width.
                openFilterDropdown(hitHeaderCol, cachedEntriesForDropdown,
                        headerAnchorX(hitHeaderCol), cachedListY, headerAnchorW(hitHeaderCol),
                        14, cachedListW);
                return true;
            }
            if (in.isMouseOver(dropdownX + 1, dropdownY + 1, dropdownW - 2, DROPDOWN_RESET_ROW_H)) {
                int col = openFilterDropdownCol;
                // filterEpoch changes only when a filter was actually removed.
                if (columnFilters.remove(col) != null) filterEpoch++;
                return true;
            }
            int valuesY = dropdownY + 1 + DROPDOWN_RESET_ROW_H + 1;
            // The hit area spans the value rows drawn in the last frame. The index check below
            // rejects clicks past the last value.
            if (in.isMouseOver(dropdownX + 1, valuesY, dropdownW - 2,
                    dropdownRowH * dropdownVisibleRows)) {
                // Row within the visible rows plus the offset: with 14 px rows, a click 30 px
                // below the first value row at offset 5 selects value 7.
                int rowIdx = (in.mouseY() - valuesY) / dropdownRowH + dropdownScrollPx;
                if (rowIdx >= 0 && rowIdx < dropdownValues.size()) {
                    String v = dropdownValues.get(rowIdx);
                    int col = openFilterDropdownCol;
                    Set<String> set = columnFilters.get(col);
                    if (set == null) {
                        set = new LinkedHashSet<>();
                        columnFilters.put(col, set);
                    }
                    // Toggle: remove succeeds for a selected value, otherwise the value is added.
                    if (!set.remove(v)) set.add(v);
                    // An emptied set is removed so the column counts as unfiltered.
                    if (set.isEmpty()) columnFilters.remove(col);
                    filterEpoch++;
                }
                return true;
            }
            // Hit area of the 3 px dropdown scrollbar drawn at the dropdown's right edge.
            int sbX = dropdownX + dropdownW - 4;
            if (in.mouseX() >= sbX && in.mouseX() <= sbX + 3
                    && in.mouseY() >= valuesY && in.mouseY() <= valuesY + dropdownRowH * dropdownVisibleRows) {
                dropdownDragging = true;
                dropdownDragStartMouseY = in.mouseY();
                dropdownDragStartOffset = dropdownScrollPx;
                return true;
            }
            openFilterDropdownCol = -1;
            return true;
        }

        int hitHeaderCol = hitTestHeaderCol(in);
        // Header clicks are consumed even for columns without a filter.
        if (hitHeaderCol >= 0) {
            if (isFilterable(hitHeaderCol)) {
                openFilterDropdown(hitHeaderCol, cachedEntriesForDropdown,
                        headerAnchorX(hitHeaderCol), cachedListY, headerAnchorW(hitHeaderCol),
                        14, cachedListW);
            }
            return true;
        }

        // Reacts only when content is taller than the view, the same condition under which render
        // draws the bar.
        if (vScrollbarContentH > vScrollbarViewH
                && in.isMouseOver(vScrollbarX, vScrollbarY, vScrollbarW, vScrollbarH)) {
            int thumbH = vThumbH();
            int thumbY = vThumbY(thumbH);
            if (in.mouseY() >= thumbY && in.mouseY() <= thumbY + thumbH) {
                vDragging = true;
                vDragStartMouseY = in.mouseY();
                vDragStartOffset = vScrollPx;
                return true;
            }
            // A click off the thumb centers the thumb on the mouse: bar at y 100 and 200 px tall,
            // thumb 40, content 1000, view 200, click at y 180 gives thumb top 160, rel 60 of a
            // 160 px range and offset 60 × 800 / 160 = 300.
            int desiredThumbTop = in.mouseY() - thumbH / 2;
            int thumbRange = vScrollbarH - thumbH;
            if (thumbRange <= 0) return true;
            int rel = desiredThumbTop - vScrollbarY;
            int maxOffset = vScrollbarContentH - vScrollbarViewH;
            int newOffset = (int) Math.round((double) rel * maxOffset / thumbRange);
            setVOffset(newOffset);
            return true;
        }

        if (hScrollbarContentW > hScrollbarViewW && hScrollbarH > 0
                && in.isMouseOver(hScrollbarX, hScrollbarY, hScrollbarW, hScrollbarH)) {
            int thumbW = hThumbW();
            int thumbX = hThumbX(thumbW);
            if (in.mouseX() >= thumbX && in.mouseX() <= thumbX + thumbW) {
                hDragging = true;
                hDragStartMouseX = in.mouseX();
                hDragStartOffset = hScrollPx;
                return true;
            }
            // Horizontal counterpart of the track jump, centering the thumb on the mouse x.
            int desiredThumbLeft = in.mouseX() - thumbW / 2;
            int thumbRange = hScrollbarW - thumbW;
            if (thumbRange <= 0) return true;
            int rel = desiredThumbLeft - hScrollbarX;
            int maxOffset = hScrollbarContentW - hScrollbarViewW;
            int newOffset = (int) Math.round((double) rel * maxOffset / thumbRange);
            setHOffset(newOffset);
            return true;
        }

        return false;
    }

    /**
     * Returns the logical column under the mouse in the header band just above the cached body
     * top, or -1. The band height is rebuilt from the settings' scale, and x goes to content space
     * with the current horizontal scroll, walking render's display order.
     */
    private int hitTestHeaderCol(GuiInput in) {
        int headerH = Math.max(10, Math.round(HEADER_H * readFontScale()));
        if (in.mouseY() < cachedListY - headerH) return -1;
        if (in.mouseY() >= cachedListY) return -1;
        int[] cols = cachedCols;
        if (cols == null) return -1;
        int relX = in.mouseX() - cachedListX + hScrollPx;
        int[] order = (cols[5] > 0)
                ? new int[] { 0, 1, 2, 3, 4, 5, 6 }
                : new int[] { 0, 1, 2, 3, 4, 6 };
        int xAcc = 0;
        for (int c : order) {
            int cw = cols[c];
            if (relX >= xAcc && relX < xAcc + cw) return c;
            xAcc += cw;
        }
        return -1;
    }

    /**
     * Screen x of a column's left edge with the current scroll; a hidden or unknown column falls
     * back to the list's left edge.
     */
    private int headerAnchorX(int col) {
        int[] cols = cachedCols;
        if (cols == null) return cachedListX;
        int[] order = (cols[5] > 0)
                ? new int[] { 0, 1, 2, 3, 4, 5, 6 }
                : new int[] { 0, 1, 2, 3, 4, 6 };
        int xAcc = 0;
        for (int c : order) {
            if (c == col) return cachedListX + xAcc - hScrollPx;
            xAcc += cols[c];
        }
        return cachedListX;
    }

    /**
     * Dropdown base width: the column's raw width, at least 80, or 100 before any layout.
     */
    private int headerAnchorW(int col) {
        int[] cols = cachedCols;
        if (cols == null) return 100;
        return Math.max(80, cols[col]);
    }

    /**
     * Applies the one active drag, checking the dropdown first. Once the left button is no longer
     * down all drag flags are cleared and false is returned.
     */
    public boolean mouseDragged(GuiInput in) {
        if (!in.isLeftMouseDown()) {
            hDragging = false;
            vDragging = false;
            dropdownDragging = false;
            return false;
        }
        if (dropdownDragging) {
            if (!in.isLeftMouseDown()) { dropdownDragging = false; return false; }
            int totalRows = dropdownValues.size();
            int visibleRows = dropdownVisibleRows;
            int max = Math.max(0, totalRows - visibleRows);
            if (max <= 0) return true;

            // One row per dropdownRowH pixels from the drag start: with 14 px rows, 30 px down
            // moves the offset by 2.
            int deltaY = in.mouseY() - dropdownDragStartMouseY;
            int stepPx = Math.max(1, dropdownRowH);
            int offsetDelta = deltaY / stepPx;
            int newOffset = dropdownDragStartOffset + offsetDelta;
            if (newOffset < 0) newOffset = 0;
            if (newOffset > max) newOffset = max;
            dropdownScrollPx = newOffset;
            return true;
        }
        if (hDragging) {
            if (!in.isLeftMouseDown()) { hDragging = false; return false; }
            int thumbW = hThumbW();
            int thumbRange = hScrollbarW - thumbW;
            if (thumbRange <= 0) return true;
            int maxOffset = hScrollbarContentW - hScrollbarViewW;
            int deltaX = in.mouseX() - hDragStartMouseX;
            // Mouse movement scales by max offset / free track length, computed in long so large
            // widths cannot overflow int; with a 100 px free track and 800 px max offset, 10 px of
            // mouse moves 80 px.
            int offsetDelta = (int) ((long) deltaX * maxOffset / thumbRange);
            setHOffset(hDragStartOffset + offsetDelta);
            return true;
        }
        if (vDragging) {
            if (!in.isLeftMouseDown()) { vDragging = false; return false; }
            int thumbH = vThumbH();
            int thumbRange = vScrollbarH - thumbH;
            if (thumbRange <= 0) return true;
            int maxOffset = vScrollbarContentH - vScrollbarViewH;
            int deltaY = in.mouseY() - vDragStartMouseY;
            int offsetDelta = (int) ((long) deltaY * maxOffset / thumbRange);
            setVOffset(vDragStartOffset + offsetDelta);
            return true;
        }
        return false;
    }

    /**
     * Ends the table scrollbar drags.
     */
    public void mouseReleased() {
        hDragging = false;
        vDragging = false;

    }

    /**
     * Reports only the table scrollbar drags.
     */
    public boolean isDragging() {
        return hDragging || vDragging;
    }

    /**
     * Over the open dropdown each event moves it one row by the sign of delta. Over the list body,
     * Ctrl with wider content scrolls horizontally and anything else vertically, 30 px per unit of
     * delta; positive delta moves toward the start.
     */
    public boolean mouseScrolled(GuiInput in, double delta) {
        if (openFilterDropdownCol >= 0) {
            int valuesH = dropdownRowH * dropdownVisibleRows;
            int totalH = DROPDOWN_RESET_ROW_H + valuesH + 2;
            if (in.isMouseOver(dropdownX, dropdownY, dropdownW, totalH)) {
                dropdownScrollPx -= (int) Math.signum(delta);
                int max = Math.max(0, dropdownValues.size() - dropdownVisibleRows);
                if (dropdownScrollPx > max) dropdownScrollPx = max;
                if (dropdownScrollPx < 0) dropdownScrollPx = 0;
                return true;
            }
        }
        if (cachedListW <= 0) return false;

        if (!in.isMouseOver(cachedListX, cachedListY, cachedListW, cachedListH)) return false;

        boolean ctrl;
        // If the Ctrl query throws, the event is left unhandled.
        try { ctrl = in.isCtrlDown(); } catch (Throwable t) { return false; }
        if (ctrl && hScrollbarContentW > hScrollbarViewW) {
            hScrollPx -= (int) (delta * 30);
            if (hScrollPx < 0) hScrollPx = 0;
            int maxH = hScrollbarContentW - hScrollbarViewW;
            if (hScrollPx > maxH) hScrollPx = maxH;
        } else {
            // Only the lower bound is applied here; render clamps the upper bound on the next
            // frame.
            vScrollPx -= (int) (delta * 30);
            if (vScrollPx < 0) vScrollPx = 0;
        }
        return true;
    }

    /**
     * Thumb length is track × view / content with an 8 px minimum: track 200, view 200 and content
     * 1000 give 40.
     */
    private int vThumbH() {
        return Math.max(8, vScrollbarH * vScrollbarViewH / Math.max(1, vScrollbarContentH));
    }
    /**
     * Thumb offset is the free track times the scroll fraction: a 160 px free track at scroll 400
     * of 800 puts it 80 px down; max(1) avoids division by zero when content fits.
     */
    private int vThumbY(int thumbH) {
        int maxScroll = Math.max(1, vScrollbarContentH - vScrollbarViewH);
        return vScrollbarY + (vScrollbarH - thumbH) * vScrollPx / maxScroll;
    }
    /**
     * Same proportion as vThumbH with a 12 px minimum.
     */
    private int hThumbW() {
        return Math.max(12, hScrollbarW * hScrollbarViewW / Math.max(1, hScrollbarContentW));
    }
    private int hThumbX(int thumbW) {
        int maxScroll = Math.max(1, hScrollbarContentW - hScrollbarViewW);
        return hScrollbarX + (hScrollbarW - thumbW) * hScrollPx / maxScroll;
    }
    /**
     * Clamps to 0 and content minus view; used by click jumps and thumb drags.
     */
    private void setHOffset(int v) {
        hScrollPx = v;
        if (hScrollPx < 0) hScrollPx = 0;
        int maxH = Math.max(0, hScrollbarContentW - hScrollbarViewW);
        if (hScrollPx > maxH) hScrollPx = maxH;
    }
    private void setVOffset(int v) {
        vScrollPx = v;
        if (vScrollPx < 0) vScrollPx = 0;
        int maxV = Math.max(0, vScrollbarContentH - vScrollbarViewH);
        if (vScrollPx > maxV) vScrollPx = maxV;
    }

    /**
     * The thumb is lighter while hovered or dragged.
     */
    private void drawVScrollbar(GuiRenderer r, GuiInput in) {
        r.drawRect(vScrollbarX, vScrollbarY, vScrollbarW, vScrollbarH, 0x40000000);
        int thumbH = vThumbH();
        int thumbY = vThumbY(thumbH);
        boolean hover = in.isMouseOver(vScrollbarX, vScrollbarY, vScrollbarW, vScrollbarH);
        int color = hover || vDragging ? 0xFFA0A0A0 : 0xFF808080;
        r.drawRect(vScrollbarX + 1, thumbY, vScrollbarW - 2, thumbH, color);
    }

    private void drawHScrollbar(GuiRenderer r, GuiInput in) {
        if (hScrollbarH <= 0) return;
        r.drawRect(hScrollbarX, hScrollbarY, hScrollbarW, hScrollbarH, 0x40000000);
        int thumbW = hThumbW();
        int thumbX = hThumbX(thumbW);
        boolean hover = in.isMouseOver(hScrollbarX, hScrollbarY, hScrollbarW, hScrollbarH);
        int color = hover || hDragging ? 0xFFA0A0A0 : 0xFF808080;
        r.drawRect(thumbX, hScrollbarY + 1, thumbW, hScrollbarH - 2, color);
    }

    private static String headerLabel(int col) {
        switch (col) {
            case COL_TIME:    return langHeader(LANG_KEY_TIME);
            case COL_LEVEL:   return langHeader(LANG_KEY_LEVEL);
            case COL_MOD:     return langHeader(LANG_KEY_MOD);
            case COL_SRC:     return langHeader(LANG_KEY_SOURCE);
            case COL_ORIG:    return langHeader(LANG_KEY_ORIGIN);
            case COL_ZUSATZ:  return langHeader(LANG_KEY_ZUSATZ);
            case COL_MESSAGE: return langHeader(LANG_KEY_MESSAGE);
            default: return "";
        }
    }

    /**
     * Builds one cell's text without caching: missing mod, source or origin show "-", a missing
     * level or message shows empty, and line breaks in the message become spaces so each entry
     * stays on one row.
     */
    private static String cellTextRaw(LogEntry e, int col, int timeMode) {
        if (e == null) return "";
        switch (col) {
            case COL_TIME:
                return formatTime(e, pickTimeFormatterMode(timeMode));
            case COL_LEVEL:
                return e.level() == null ? "" : e.level().name();
            case COL_MOD: {
                String m = e.mod();
                return (m == null || m.isEmpty()) ? "-" : m;
            }
            case COL_SRC:
                return e.blockSource() == null ? "-" : e.blockSource();
            case COL_ORIG:
                return e.origin() == null ? "-" : e.origin();
            case COL_ZUSATZ:
                return buildZusatz(e);
            case COL_MESSAGE:
                return e.message() == null ? "" : e.message().replace('\n', ' ').replace('\r', ' ');
            default: return "";
        }
    }

    /**
     * Memoized text keyed by entry identity, column and time mode; the cache is cleared once per
     * layout epoch, checked on each call. Lookup and insert are separate locked sections, so two
     * callers can compute the same cell and both put it.
     */
    private static String cellText(LogEntry e, int col, boolean showDate, boolean useMillis) {
        if (e == null) return "";
        if (col == COL_MOD) {
            // The mod column bypasses the cell cache.
            return cellTextRaw(e, col, timeMode(showDate, useMillis));
        }
        int timeMode = timeMode(showDate, useMillis);
        if (cellCacheEpoch != LAYOUT_EPOCH) {
            synchronized (CELL_CACHE) {
                CELL_CACHE.clear();
                cellCacheEpoch = LAYOUT_EPOCH;
            }
        }
        Long key = cellKey(e, col, timeMode);
        synchronized (CELL_CACHE) {
            String hit = CELL_CACHE.get(key);
            if (hit != null) return hit;
        }
        String v = cellTextRaw(e, col, timeMode);
        synchronized (CELL_CACHE) {
            CELL_CACHE.put(key, v);
        }
        return v;
    }

    /**
     * Date and millis off, used for filter matching and dropdown values so both compare the same
     * strings.
     */
    private static String cellTextStatic(LogEntry e, int col) {
        return cellText(e, col, false, false);
    }

    /**
     * Maps the flags to 1 time, 2 time+ms, 3 date+time, 4 date+time+ms.
     */
    private static int timeMode(boolean showDate, boolean useMillis) {
        if (showDate)  return useMillis ? 4 : 3;
        return useMillis ? 2 : 1;
    }

    /**
     * Unknown modes fall back to the millisecond time format.
     */
    private static DateTimeFormatter pickTimeFormatterMode(int mode) {
        switch (mode) {
            case 1: return TIME_FMT;
            case 2: return TIME_FMT_MS;
            case 3: return DATE_TIME_FMT;
            case 4: return DATE_TIME_FMT_MS;
            default: return TIME_FMT_MS;
        }
    }

    /**
     * Time and zusatz are dimmed, mod, source and origin white; level and message keep the level
     * color.
     */
    private static int cellColor(LogEntry e, int col, int fallback) {
        if (col == COL_TIME)  return COLOR_DIM;
        if (col == COL_ZUSATZ) return COLOR_DIM;
        if (col == COL_MOD) return COLOR_INFO;
        if (col == COL_SRC)   return COLOR_INFO;
        if (col == COL_ORIG)  return COLOR_INFO;
        return fallback;
    }

    /**
     * Same choice as timeMode plus pickTimeFormatterMode, taken straight from the flags.
     */
    private static DateTimeFormatter pickTimeFormatter(boolean showDate, boolean useMillis) {
        if (showDate)  return useMillis ? DATE_TIME_FMT_MS : DATE_TIME_FMT;
        return useMillis ? TIME_FMT_MS : TIME_FMT;
    }

    /**
     * Formats the instant in the JVM's default time zone; an entry without time shows "--:--:--".
     */
    private static String formatTime(LogEntry e, DateTimeFormatter fmt) {
        if (e == null || e.time() == null) return "--:--:--";
        return LocalDateTime.ofInstant(e.time(), ZoneId.systemDefault()).format(fmt);
    }

    /**
     * Severity 3 with custom blocks {b=2, a=1} gives "severity=3 a=1 b=2"; sorting keys keeps the
     * text, and so the filter values, independent of map order. No data gives an empty string,
     * which hasAnyZusatz treats as absent.
     */
    private static String buildZusatz(LogEntry e) {
        if (e == null) return "";
        StringBuilder sb = new StringBuilder();
        if (e.severity() != null) sb.append("severity=").append(e.severity()).append(' ');
        Map<String, String> custom = e.customBlocks();
        if (custom != null && !custom.isEmpty()) {
            List<String> keys = new ArrayList<>(custom.keySet());
            Collections.sort(keys);
            for (String k : keys) {
                sb.append(k).append('=').append(custom.get(k)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    /**
     * The renderer's unscaled width times the scale, rounded; null or empty is 0.
     */
    private static int textWidth(GuiRenderer r, String s, float scale) {
        if (s == null || s.isEmpty()) return 0;
        return Math.round(r.textWidth(s) * scale);
    }

    /**
     * Draws a cell's text shortened with an ellipsis to the padded width; cells wholly outside the
     * view are skipped and partial ones are clipped by the row scissor.
     */
    private static void drawCell(GuiRenderer r, int tableX, int viewW, int hScroll,
                                  int colX, int colW, int ty, String text, float scale, int color) {
        if (text == null || text.isEmpty()) return;
        int cellX = tableX + colX - hScroll + CELL_PAD;
        int cellW  = colW - CELL_PAD * 2;
        if (cellX + cellW < tableX || cellX > tableX + viewW) return;
        String shortened = shortenToWidth(r, text, cellW, scale);
        if (scale == 1.0f) {
            r.drawText(shortened, cellX, ty, color);
        } else {
            r.drawTextScaled(shortened, cellX, ty, scale, color);
        }
    }

    /**
     * Binary search for the longest prefix that fits beside "..."; mid rounds up so lo = mid
     * always advances and the loop ends. Returns empty when even the ellipsis does not fit.
     */
    private static String shortenToWidth(GuiRenderer r, String text, int maxW, float scale) {
        if (text == null || text.isEmpty()) return "";
        if (textWidth(r, text, scale) <= maxW) return text;
        String ellipsis = "...";
        int ellipsisW = textWidth(r, ellipsis, scale);
        if (ellipsisW >= maxW) return "";
        int availW = maxW - ellipsisW;
        int lo = 0, hi = text.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (textWidth(r, text.substring(0, mid), scale) <= availW) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return text.substring(0, lo) + ellipsis;
    }

    /**
     * A level constant other than the five listed throws IllegalStateException.
     */
    private int colorFor(LogLevel level) {
        if (level == null) return COLOR_INFO;
        switch (level) {
            case ERROR: return COLOR_ERROR;
            case WARN:  return COLOR_WARN;
            case INFO:  return COLOR_INFO;
            case DEBUG: return COLOR_DEBUG;
            case TRACE: return COLOR_TRACE;
            default:    throw new IllegalStateException("Unexpected value");
        }
    }

    /**
     * Wraps to at most 420 px or the table width minus 20, places the box 10 px right of and below
     * the mouse, shifts it left to stay in the table and flips it above the mouse when it passes
     * the bottom. Left and top are clamped last, so they win when the box is larger than the
     * table.
     */
    private static void drawCellTooltip(GuiRenderer r, GuiInput in,
                                         int tableX, int tableY, int tableW, int tableH,
                                         String text) {
        if (text == null || text.isEmpty()) return;
        int maxW = Math.min(420, tableW - 20);
        List<String> lines = wrapText(r, text, maxW);
        int boxW = 0;
        for (String line : lines) {
            boxW = Math.max(boxW, r.textWidth(line));
        }
        boxW += 12;
        int lineH = r.textHeight() + 2;
        int boxH  = lines.size() * lineH + 8;
        int tx = in.mouseX() + 10;
        int ty = in.mouseY() + 10;
        if (tx + boxW > tableX + tableW) tx = tableX + tableW - boxW;
        if (tx < tableX) tx = tableX;
        if (ty + boxH > tableY + tableH) ty = in.mouseY() - boxH - 10;
        if (ty < tableY) ty = tableY;
        r.drawRect(tx, ty, boxW, boxH, 0xF0101010);
        r.drawBorder(tx, ty, boxW, boxH, 1, 0xFFFFFFFF);
        int ly = ty + 4;
        for (String line : lines) {
            r.drawText(line, tx + 6, ly, 0xFFFFFFFF);
            ly += lineH;
        }
    }

    /**
     * Greedy wrap: text is split on newlines keeping empty lines, and words join a line while the
     * joined width fits. A single word wider than maxW gets a line of its own and is not broken.
     */
    private static List<String> wrapText(GuiRenderer r, String text, int maxW) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        for (String raw : text.split("\\n", -1)) {
            if (raw.isEmpty()) { out.add(""); continue; }
            String[] words = raw.split(" ");
            StringBuilder line = new StringBuilder();
            for (String wd : words) {
                String cand = line.length() == 0 ? wd : line + " " + wd;
                if (r.textWidth(cand) <= maxW) {
                    line.setLength(0);
                    line.append(cand);
                } else {
                    if (line.length() > 0) out.add(line.toString());
                    line.setLength(0);
                    line.append(wd);
                }
            }
            if (line.length() > 0) out.add(line.toString());
        }
        return out;
    }
}
