/*
 * Shows a read-only modal overlay that lists every entry of the filtered log store, narrowed by a
 * case-insensitive message search and an inclusive from/to time range, and sorted by time. open()
 * sizes the dialog and takes a snapshot into rows. Each render() call first re-snapshots, at most
 * once per second and only when the store's revision changed. It then re-applies search, time
 * range and sort to that snapshot, lays out every control and stores the button, list and scroll
 * bounds. The mouse handlers test against those stored bounds, so they act on the layout of the
 * last render; mouseClicked, mouseScrolled and keyPressed consume every event while open.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.FilteredLogStore;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogFilterCriteria;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Das Aggregat-View (nur lesend). Zeigt alle Eintraege des
 * {@code FilteredLogStore}, gefiltert ueber Suche und Zeitraum, sortierbar
 * auf-/absteigend. Aktualisiert hoechstens einmal pro Sekunde, wenn sich
 * {@code FilteredLogStore.revision()} geaendert hat.
 */
public final class AggregatViewDialog {

    private static final int PAD = 12;
    private static final int TITLE_H = 18;
    private static final int FIELD_H = 14;
    private static final int HEADER_H = 14;
    private static final int ROW_H = 12;
    private static final int BUTTON_H = 18;
    private static final int SORT_BTN_W = 20;

    private static final int COLOR_BG = 0xF0101010;
    private static final int COLOR_BORDER = 0xFFFFFFFF;
    private static final int COLOR_TITLE = 0xFFFFFFFF;
    private static final int COLOR_HEADER_BG = 0xFF1A1A1A;
    private static final int COLOR_HEADER_TEXT = 0xFFB0B0B0;
    private static final int COLOR_ROW_ALT = 0x30000000;
    private static final int COLOR_ROW_HOVER = 0x604080FF;
    private static final int COLOR_ROW_HOVER_BORDER = 0x8080C0FF;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM = 0xFF909090;
    private static final int COLOR_FILTER_ID = 0xFF80C0FF;
    private static final int COLOR_BTN_BG = 0xFF2A2A2A;
    private static final int COLOR_BTN_BG_HOVER = 0xFF3A3A3A;
    private static final int COLOR_BTN_BORDER = 0xFF606060;
    private static final int COLOR_BTN_TEXT = 0xFFFFFFFF;
    private static final int COLOR_UNDERLINE = 0xFFFFFFFF;
    private static final int COLOR_ERROR = 0xFFFF5555;
    private static final int COLOR_WARN = 0xFFFFAA00;
    private static final int COLOR_INFO = 0xFFFFFFFF;
    private static final int COLOR_DEBUG = 0xFF55FFFF;
    private static final int COLOR_TRACE = 0xFF808080;

    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss");
    private static final long REFRESH_INTERVAL_MS = 1_000L;
    private static final long HOVER_TOOLTIP_DELAY_MS = 500L;

    /**
     * Gates render and every input handler: while false, render draws nothing and the handlers
     * return false.
     */
    private boolean open = false;

    /**
     * Bounds of the screen area the dialog is centred in, copied by open() and read only by
     * computeGeometry.
     */
    private int parentX, parentY, parentW, parentH;
    private int dialogX, dialogY, dialogW, dialogH;

    private final TextBoxWidget searchBox = new TextBoxWidget();
    private final TextBoxWidget fromBox = new TextBoxWidget();
    private final TextBoxWidget toBox = new TextBoxWidget();
    private final ScrollbarWidget scrollbar = new ScrollbarWidget();
    private boolean sortAscending = true;

    /**
     * Snapshot der Eintraege aus dem FilteredLogStore.
     */
    private final List<EntryRow> rows = new ArrayList<>();
    /**
     * Starts at 0 so the first refreshIfDue after open passes the one-second check at once.
     */
    private long lastRefreshMs = 0L;
    /** Kein erneutes {@link #rebuild} wenn die Revision gleich bleibt. */
    private long lastRevision = -1L;

    /**
     * List area bounds written by render and used for row hit-testing and the tooltip's mouse
     * check.
     */
    private int listX, listY, listW, listH;
    /**
     * Pixels scrolled from the top of the list; render clamps it to the range 0 to (row count ×
     * ROW_H − list height) and keeps it in sync with the scrollbar.
     */
    private int scrollOffsetPx = 0;
    /**
     * Button bounds are written on each render and read by mouseClicked, so clicks hit what was
     * last drawn.
     */
    private int closeX, closeY, closeW, closeH;
    private int sortBtnX, sortBtnY, sortBtnW, sortBtnH;
    /**
     * Index into the filtered view (not into rows) of the row under the mouse, or -1; hoverStartMs
     * records when it last changed, for the tooltip delay.
     */
    private int hoverIndex = -1;
    private long hoverStartMs = 0L;
    private String initialFromText = "";
    private String initialToText = "";

    public boolean isOpen() {
        return open;
    }

    /**
     * Oeffnet den Aggregat-Dialog. Lade frische Daten sofort (harte Rebuild).
     */
    public void open(int parentX, int parentY, int parentW, int parentH,
                     String fromText, String toText) {
        this.parentX = parentX;
        this.parentY = parentY;
        this.parentW = parentW;
        this.parentH = parentH;
        // Null from/to texts become empty strings before they prefill the time boxes.
        this.initialFromText = fromText == null ? "" : fromText;
        this.initialToText = toText == null ? "" : toText;
        this.fromBox.setText(initialFromText);
        this.toBox.setText(initialToText);
        // Each open starts with an empty search, top scroll position and ascending order, whatever
        // state the dialog had before.
        this.searchBox.setText("");
        this.scrollOffsetPx = 0;
        this.sortAscending = true;
        this.lastRefreshMs = 0L;
        // With lastRevision at -1, the first render's due check rebuilds again unless the store
        // reports revision -1.
        this.lastRevision = -1L;
        // Geometry is fixed here only, not per frame, and must exist before render and
        // mouseClicked use dialogX/Y/W/H.
        computeGeometry();
        rebuild();
        this.open = true;
    }

    public void close() {
        this.open = false;
    }

    private void computeGeometry() {
        // Example: parentW 400 gives maxW 380 and 0.96 × 400 = 384, so dialogW is 380 and dialogX
        // is parentX + 10; parentW 200 still yields the 240 minimum, so the dialog starts 20 px
        // left of the parent.
        int maxW = Math.max(240, parentW - 20);
        int maxH = Math.max(160, parentH - 20);
        dialogW = Math.max(240, Math.min(maxW, (int) (parentW * 0.96)));
        dialogH = Math.max(160, Math.min(maxH, (int) (parentH * 0.96)));
        dialogX = parentX + (parentW - dialogW) / 2;
        dialogY = parentY + (parentH - dialogH) / 2;
    }

    /**
     * Loest {@link #rebuild()} nur dann aus, wenn sich die Revision geaendert hat
     * UND mindestens {@link #REFRESH_INTERVAL_MS} Millisekunden her ist.
     */
    private void refreshIfDue() {
        long now = System.currentTimeMillis();
        // Throttle: within one second of the last check nothing is read, even if the store changed
        // meanwhile.
        if (now - lastRefreshMs < REFRESH_INTERVAL_MS) return;
        // The timestamp is updated before the store checks, so a missing store or unchanged
        // revision still waits a full interval before the next look.
        lastRefreshMs = now;
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getFilteredStore() == null) return;
        long rev = mod.getFilteredStore().revision();
        if (rev == lastRevision) return;
        lastRevision = rev;
        rebuild();
    }

    private void rebuild() {
        PureLog mod = PureLog.getInstance();
        // Rows are cleared first, so a missing mod instance or store leaves an empty list rather
        // than stale rows.
        rows.clear();
        if (mod == null || mod.getFilteredStore() == null) return;
        FilteredLogStore store = mod.getFilteredStore();
        List<FilteredLogStore.Entry> all = store.snapshotAllEntries();
        for (FilteredLogStore.Entry e : all) {
            // Each row copies the rule identity fields (value, regex flag, level, mod) beside the
            // log entry so currentFilterId can match it against the client filter later.
            rows.add(new EntryRow(e.value(), e.regex(), e.level(), e.mod(), e.logEntry()));
        }
    }

    /** Wendet Zeit-/Text-Filter + Sort auf die gecachten Daten an. */
    private List<EntryRow> filteredRows() {
        // The search text is trimmed; if nothing remains, searchLower stays null and the text
        // filter is skipped.
        String search = searchBox.text() == null ? "" : searchBox.text().trim();
        String fromText = fromBox.text();
        String toText = toBox.text();

        // Boundaries are parsed on every call, so edits in the boxes apply on the next frame; a
        // null result leaves that side unbounded.
        Instant from = LogFilterCriteria.parseBoundary(fromText, true);
        Instant to = LogFilterCriteria.parseBoundary(toText, false);

        String searchLower = search.isEmpty() ? null : search.toLowerCase();
        List<EntryRow> out = new ArrayList<>();
        for (EntryRow r : rows) {
            LogEntry e = r.logEntry;
            // Rows without a log entry are dropped; entries with a null time pass both time
            // checks.
            if (e == null) continue;
            // Bounds are inclusive, because only isBefore/isAfter exclude: an entry exactly at
            // from or to is kept.
            if (from != null && e.time() != null && e.time().isBefore(from)) continue;
            if (to != null && e.time() != null && e.time().isAfter(to)) continue;
            if (searchLower != null) {
                String msg = e.message() == null ? "" : e.message();
                // Case-insensitive substring match, e.g. search "Tick" keeps the message "Server
                // tick lag".
                if (!msg.toLowerCase().contains(searchLower)) continue;
            }
            out.add(r);
        }
        // Sort nach Zeit aufsteigend; Desc invertieren wir am Ende.
        out.sort((a, b) -> {
            Instant ta = a.logEntry.time();
            Instant tb = b.logEntry.time();
            if (ta == null && tb == null) return 0;
            if (ta == null) return 1;
            if (tb == null) return -1;
            return ta.compareTo(tb);
        });
        if (!sortAscending) Collections.reverse(out);
        return out;
    }

    /**
     * Prueft ab, ob die gezeigte Zeile einer bestehenden Clientfilter-Regel
     * entspricht (Identitaet: value + regex + level + mod). Falls ja, wird der
     * Filter-Index zurueckgegeben (1-basiert).
     */
    private static int currentFilterId(EntryRow row) {
        // The first matching pattern wins and the result is its 1-based position, so a match at
        // index 0 yields 1. A null mod on only one side never matches.
        if (row == null) return -1;
        PureLog mod = PureLog.getInstance();
        if (mod == null) return -1;
        LogFilter cf = mod.getClientFilter();
        if (cf == null) return -1;
        List<LogFilter.FilterPattern> patterns = cf.patterns();
        for (int i = 0; i < patterns.size(); i++) {
            LogFilter.FilterPattern p = patterns.get(i);
            if (p.isRegex() == row.regex && p.level() == row.level
                    && p.original().equalsIgnoreCase(row.value)) {
                String pm = p.mod();
                if (pm == null && row.mod == null) return i + 1;
                if (pm != null && row.mod != null && pm.equalsIgnoreCase(row.mod)) return i + 1;
            }
        }
        return -1;
    }

    public void render(GuiRenderer r, GuiInput in) {
        if (!open) return;
        // The refresh runs before drawing, so this frame already uses any new snapshot.
        refreshIfDue();

        // Dims the whole screen behind the dialog with a fixed, oversized translucent rectangle.
        r.drawRect(0, 0, 4000, 4000, 0x80000000);
        r.drawRect(dialogX, dialogY, dialogW, dialogH, COLOR_BG);
        r.drawBorder(dialogX, dialogY, dialogW, dialogH, 1, COLOR_BORDER);

        int cy = dialogY + 6;
        r.drawText(PureSync.textTranslatable("purelog.aggregate.title").value().getString(),
                dialogX + PAD, cy, COLOR_TITLE);
        cy += TITLE_H;

        // === Such-Feld ===
        int innerX = dialogX + PAD;
        int innerRight = dialogX + dialogW - PAD;
        int innerW = innerRight - innerX;

        int searchLabelW = r.textWidth(PureSync.textTranslatable("purelog.aggregate.search").value().getString());
        r.drawText(PureSync.textTranslatable("purelog.aggregate.search").value().getString(),
                innerX, cy + 2, COLOR_TEXT_DIM);
        int searchBoxX = innerX + searchLabelW + 4;
        // The search box takes the rest of the inner width but never drops below 80 px.
        int searchBoxW = Math.max(80, innerW - searchLabelW - 4);
        searchBox.setBounds(searchBoxX, cy, searchBoxW, FIELD_H);
        searchBox.render(r, in);
        cy += FIELD_H + 4;

        // === Zeitraum-Felder + Sort ===
        int bodyY = cy;
        String fromLbl = PureSync.textTranslatable("purelog.aggregate.from").value().getString();
        String toLbl = PureSync.textTranslatable("purelog.aggregate.to").value().getString();
        int fromLblW = r.textWidth(fromLbl);
        int toLblW = r.textWidth(toLbl);
        // Both time boxes are sized from a sample full timestamp plus padding, and are at least
        // 120 px wide.
        int tsFieldW = Math.max(120, r.textWidth("2026-09-20 01:06:25") + 12);
        r.drawText(fromLbl, innerX, bodyY + 2, COLOR_TEXT_DIM);
        int fromX = innerX + fromLblW + 4;
        fromBox.setBounds(fromX, bodyY, tsFieldW, FIELD_H);
        fromBox.render(r, in);
        int toLblX = fromX + tsFieldW + 8;
        r.drawText(toLbl, toLblX, bodyY + 2, COLOR_TEXT_DIM);
        int toX = toLblX + toLblW + 4;
        sortBtnX = toX + tsFieldW + 8;
        sortBtnY = bodyY;
        sortBtnW = SORT_BTN_W;
        sortBtnH = FIELD_H;
        // Since sortBtnX = toX + tsFieldW + 8, this evaluates to tsFieldW, at least 120, so the to
        // box matches the from box and the 60 px floor is not reached.
        int availableToW = Math.max(60, sortBtnX - 8 - toX);
        toBox.setBounds(toX, bodyY, availableToW, FIELD_H);
        toBox.render(r, in);

        boolean sortHover = in.isMouseOver(sortBtnX, sortBtnY, sortBtnW, sortBtnH);
        r.drawRect(sortBtnX, sortBtnY, sortBtnW, sortBtnH,
                sortHover ? COLOR_BTN_BG_HOVER : COLOR_BTN_BG);
        r.drawBorder(sortBtnX, sortBtnY, sortBtnW, sortBtnH, 1, COLOR_BTN_BORDER);
        String arrow = sortAscending ? "\u25B2" : "\u25BC"; // upper / lower
        r.drawCenteredText(arrow,
                sortBtnX + sortBtnW / 2,
                sortBtnY + (sortBtnH - r.textHeight()) / 2,
                COLOR_TEXT);
        // Advances by BUTTON_H (18) although the fields are FIELD_H (14) high, leaving 4 px more
        // space before the count line.
        cy += BUTTON_H + 2;

        // === Anzahl ===
        List<EntryRow> view = filteredRows();
        int total = rows.size();
        int visible = view.size();
        String countText = PureSync.textTranslatable("purelog.aggregate.count", visible, total).value().getString();
        r.drawText(countText, innerX, cy, COLOR_TEXT_DIM);

        // === Close-Button rechts ===
        String closeLbl = PureSync.textTranslatable("purelog.aggregate.close").value().getString();
        int closeWLocal = r.textWidth(closeLbl) + 20;
        closeX = innerRight - closeWLocal;
        // The close button sits at the right edge, raised 2 px so its label lines up with the
        // count text.
        closeY = cy - 2;
        closeW = closeWLocal;
        closeH = BUTTON_H;
        boolean closeHover = in.isMouseOver(closeX, closeY, closeW, closeH);
        r.drawRect(closeX, closeY, closeW, closeH, closeHover ? COLOR_BTN_BG_HOVER : COLOR_BTN_BG);
        r.drawBorder(closeX, closeY, closeW, closeH, 1, COLOR_BTN_BORDER);
        int closeLblW = r.textWidth(closeLbl);
        int closeTx = closeX + (closeW - closeLblW) / 2;
        int closeTy = closeY + (closeH - r.textHeight()) / 2;
        r.drawText(closeLbl, closeTx, closeTy, COLOR_BTN_TEXT);
        r.drawRect(closeTx, closeTy + r.textHeight() + 1, closeLblW, 1, COLOR_UNDERLINE);

        cy += BUTTON_H + 4;

        // === Spalten-Header ===
        int headerY = cy;
        r.drawRect(innerX, headerY, innerW, HEADER_H, COLOR_HEADER_BG);
        // Column widths come from sample strings with minimums; the log text column gets whatever
        // remains of innerW.
        int colTimeW = Math.max(90, r.textWidth("dd.MM. HH:mm:ss") + 8);
        int colLevelW = Math.max(50, r.textWidth("[WARN]") + 8);
        int colIdW = Math.max(60, r.textWidth("Filter-ID 9999") + 8);
        int colTextW = innerW - colTimeW - colLevelW - colIdW;
        int colTimeX = innerX;
        int colLevelX = colTimeX + colTimeW;
        int colIdX = colLevelX + colLevelW;
        int colTextX = colIdX + colIdW;
        r.drawText(PureSync.textTranslatable("purelog.aggregate.column.time").value().getString(), colTimeX + 4, headerY + 2, COLOR_HEADER_TEXT);
        r.drawText(PureSync.textTranslatable("purelog.aggregate.column.level").value().getString(), colLevelX + 4, headerY + 2, COLOR_HEADER_TEXT);
        r.drawText(PureSync.textTranslatable("purelog.aggregate.column.filterid").value().getString(), colIdX + 4, headerY + 2, COLOR_HEADER_TEXT);
        r.drawText(PureSync.textTranslatable("purelog.aggregate.column.logtext").value().getString(), colTextX + 4, headerY + 2, COLOR_HEADER_TEXT);
        cy += HEADER_H + 1;

        // === Liste ===
        listX = innerX;
        listY = cy;
        listW = innerW;
        // The list reaches down to the dialog's bottom padding and is at least one row high.
        listH = Math.max(ROW_H, (dialogY + dialogH - PAD) - listY);
        r.drawRect(listX, listY, listW, listH, 0x30000000);

        if (view.isEmpty()) {
            r.drawCenteredText(PureSync.textTranslatable("purelog.aggregate.empty").value().getString(),
                    listX + listW / 2, listY + listH / 2, COLOR_TEXT_DIM);
        }

        int totalH = view.size() * ROW_H;
        // Example: 50 rows give totalH 600; with listH 200 the offset is clamped to 0..400.
        int maxScroll = Math.max(0, totalH - listH);
        if (scrollOffsetPx > maxScroll) scrollOffsetPx = maxScroll;
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;

        // Example: offset 30 gives firstVisible 2, drawn at listY − 6 and partly above the list.
        // The extra row in visibleCount covers a partial row at the bottom.
        int firstVisible = scrollOffsetPx / ROW_H;
        int visibleCount = (listH / ROW_H) + 1;
        int newHover = -1;
        for (int i = 0; i < visibleCount; i++) {
            int idx = firstVisible + i;
            if (idx >= view.size()) break;
            EntryRow row = view.get(idx);
            LogEntry e = row.logEntry;
            int ly = listY + idx * ROW_H - scrollOffsetPx;

            boolean hover = in.isMouseOver(listX, ly, listW, ROW_H);
            // If several drawn rows contain the mouse, the last one checked is kept.
            if (hover) newHover = idx;

            // Striping follows the index in the filtered view, so the stripes move with their rows
            // while scrolling.
            if (idx % 2 == 1) {
                r.drawRect(listX, ly, listW, ROW_H, COLOR_ROW_ALT);
            }
            if (hover) {
                r.drawRect(listX, ly, listW, ROW_H, COLOR_ROW_HOVER);
                r.drawBorder(listX, ly, listW, ROW_H, 1, COLOR_ROW_HOVER_BORDER);
            }

            // Spalte Zeit
            String ts = e.time() == null ? "--.-- --:--:--"
                    : LocalDateTime.ofInstant(e.time(), ZoneId.systemDefault()).format(TS_FMT);
            r.drawText(ts, colTimeX + 4, ly + 1, COLOR_TEXT_DIM);

            // Spalte Level
            String lvl = "[" + e.level().displayName() + "]";
            r.drawText(lvl, colLevelX + 4, ly + 1, colorFor(e.level()));

            // Spalte Filter-ID
            int fid = currentFilterId(row);
            String idText = fid > 0 ? String.valueOf(fid)
                    : PureSync.textTranslatable("purelog.aggregate.filterid.missing").value().getString();
            r.drawText(idText, colIdX + 4, ly + 1, COLOR_FILTER_ID);

            // Spalte Text
            String msg = e.message() == null ? "" : e.message();
            int textMaxW = colTextW - 8;
            // The message is cut to the text column width minus the 4 px inset on each side.
            r.drawText(shorten(msg, r, textMaxW), colTextX + 4, ly + 1, colorFor(e.level()));
        }

        // Hover-Change tracking fuer Tooltip-Verzoegerung
        if (newHover != hoverIndex) {
            hoverIndex = newHover;
            hoverStartMs = System.currentTimeMillis();
        }

        // The scrollbar is an 8 px strip at the right edge of the list. Its offset is pushed in
        // before render and read back after, so dragging and scrolling stay in sync with
        // scrollOffsetPx.
        scrollbar.setBounds(innerRight - 8, listY, 8, listH);
        scrollbar.setContentSize(totalH, listH);
        scrollbar.setOffsetPx(scrollOffsetPx);
        scrollbar.render(r, in);
        scrollOffsetPx = scrollbar.offsetPx();

        // Tooltip nach 500ms ueber dem Hover-Eintrag
        if (hoverIndex >= 0 && hoverIndex < view.size()
                && in.mouseX() >= listX && in.mouseX() <= listX + listW
                && in.mouseY() >= listY && in.mouseY() <= listY + listH
                && System.currentTimeMillis() - hoverStartMs >= HOVER_TOOLTIP_DELAY_MS) {
            // The tooltip needs the mouse still inside the list rectangle and the hover unchanged
            // for HOVER_TOOLTIP_DELAY_MS; it shows the entry's full original line.
            LogEntry he = view.get(hoverIndex).logEntry;
            LogEntryTooltip.draw(r, in, he.toOriginalLine(),
                    dialogX, dialogY, dialogW, dialogH, "AggregatViewDialog");
        }
    }

    /**
     * Maps the five handled log levels to row colours; any other value throws
     * IllegalStateException.
     */
    private static int colorFor(LogLevel level) {
        return switch (level) {
            case ERROR -> COLOR_ERROR;
            case WARN -> COLOR_WARN;
            case INFO -> COLOR_INFO;
            case DEBUG -> COLOR_DEBUG;
            case TRACE -> COLOR_TRACE;
            default -> throw new IllegalStateException("Unexpected value");
        };
    }

    /**
     * Drops one character at a time until the text plus "..." fits, but keeps at least four
     * characters, so the result can be wider than maxW in a very narrow column.
     */
    private static String shorten(String text, GuiRenderer r, int maxW) {
        if (text == null) return "";
        if (r.textWidth(text) <= maxW) return text;
        String s = text;
        while (s.length() > 4 && r.textWidth(s + "...") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    // === Maus-/Tastaturfuehrung ===

    public boolean mouseClicked(GuiInput in, GuiRenderer r) {
        if (!open) return false;
        // Clicks outside the dialog are swallowed without closing it, keeping the dialog modal.
        if (!in.isMouseOver(dialogX, dialogY, dialogW, dialogH)) return true;
        if (in.wasLeftClick(closeX, closeY, closeW, closeH)) {
            close();
            return true;
        }
        if (in.wasLeftClick(sortBtnX, sortBtnY, sortBtnW, sortBtnH)) {
            // The toggle shows on the next render, because filteredRows reads sortAscending every
            // frame.
            sortAscending = !sortAscending;
            return true;
        }
        // Each box is offered the click; any change in a box's focus resets the list to the top.
        boolean wasSearch = searchBox.isFocused();
        boolean wasFrom = fromBox.isFocused();
        boolean wasTo = toBox.isFocused();
        searchBox.mouseClicked(in, r);
        fromBox.mouseClicked(in, r);
        toBox.mouseClicked(in, r);
        if (wasSearch != searchBox.isFocused()
                || wasFrom != fromBox.isFocused()
                || wasTo != toBox.isFocused()) {
            scrollOffsetPx = 0;
        }
        // The scrollbar also gets the click, but its result does not change the return value:
        // every click while open is consumed.
        if (scrollbar.mouseClicked(in)) return true;
        return true;
    }

    public boolean mouseDragged(GuiInput in) {
        if (!open) return false;
        // Only the scrollbar reacts to drags; its new offset is copied so the next render draws
        // from it.
        if (scrollbar.mouseDragged(in)) {
            scrollOffsetPx = scrollbar.offsetPx();
            return true;
        }
        return false;
    }

    public boolean mouseReleased(GuiInput in) {
        if (!open) return false;
        // Text boxes always receive the release; only an active scrollbar drag makes the event
        // count as consumed.
        searchBox.mouseReleased();
        fromBox.mouseReleased();
        toBox.mouseReleased();
        if (scrollbar.isDragging()) {
            scrollbar.mouseReleased();
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(GuiInput in, double delta) {
        if (!open) return false;
        // Example: delta 1.0 gives step −36, three rows toward the top; render later clamps the
        // resulting offset.
        int step = (int) (-delta * ROW_H * 3);
        scrollbar.scrollBy(step);
        scrollOffsetPx = scrollbar.offsetPx();
        return true;
    }

    public boolean keyPressed(int key, int scan, int mods) {
        if (!open) return false;
        if (key == 256) { // ESC
            close();
            return true;
        }
        // Keys go to the boxes in the order search, from, to, and the first that consumes one
        // stops the chain; unhandled keys are still consumed.
        if (searchBox.keyPressed(key, mods)) return true;
        if (fromBox.keyPressed(key, mods)) return true;
        if (toBox.keyPressed(key, mods)) return true;
        return true; // Modal frisst
    }

    /**
     * Leitet Strg-Tastenkombinationen an die Textfelder weiter. Returnt
     * {@code true} wenn irgendein Feld die Taste konsumiert hat.
     */
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        if (!open) return false;
        // Unlike keyPressed, this returns false when no box takes the key, leaving the combination
        // to the caller.
        if (searchBox.keyPressedWithCtrl(key, in)) return true;
        if (fromBox.keyPressedWithCtrl(key, in)) return true;
        if (toBox.keyPressedWithCtrl(key, in)) return true;
        return false;
    }

    public boolean charTyped(char c, int mods) {
        if (!open) return false;
        // Typed characters are offered in the same box order; the method returns false when none
        // accepts them.
        if (searchBox.charTyped(c)) return true;
        if (fromBox.charTyped(c)) return true;
        if (toBox.charTyped(c)) return true;
        return false;
    }

    /**
     * Interner Snapshot-Eintrag. Behaelt das Original-LogEntry-Element vor -
     * so kann der Tooltip die ganze Original-Zeile nutzen und die
     * Filter-ID per Pattern-Identitaet ermitteln.
     */
    private static final class EntryRow {
        /**
         * Rule identity copied from the store entry; currentFilterId compares these four fields
         * with the client filter patterns.
         */
        final String value;
        final boolean regex;
        final LogLevel level;
        final String mod;
        /**
         * Supplies the time, level, message and original line used for filtering, drawing and the
         * tooltip.
         */
        final LogEntry logEntry;

        EntryRow(String value, boolean regex, LogLevel level, String mod, LogEntry logEntry) {
            this.value = value;
            this.regex = regex;
            this.level = level;
            this.mod = mod;
            this.logEntry = logEntry;
        }
    }

}
