/*
 * Modal list of the log entries one filter rule excluded, read from PureLog's filtered store with
 * the rule's value, regex flag, level and mod as the lookup key. open stores the rule and computes
 * centered geometry; setParentBounds records the parent area, and once it has been called each
 * render recomputes the geometry from it instead. Each render fetches a fresh newest-first
 * snapshot, clamps the scroll offset, draws only the rows in view, syncs the offset with the
 * ScrollbarWidget and lays out the close button whose rectangle mouseClicked then tests. The
 * scroll position lives both in scrollOffsetPx and in the scrollbar, and the drag and wheel
 * handlers copy the scrollbar's value back after each change.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog: zeigt alle LogEntries, die durch eine bestimmte Filterregel
 * ausgeschlossen wurden.
 * <p>
 * Groesse 94 % der Parent-Bounds (mindestens 200x120), zentriert.
 */
public final class FilteredViewDialog {

    /**
     * TITLE_H is also the row step for the subtitle and the count line, which sit one and two
     * TITLE_H below the title.
     */
    private static final int PAD = 12;
    private static final int TITLE_H = 18;
    /**
     * HEADER_H is both the height of the header bar and the distance between the count line and
     * the bar.
     */
    private static final int HEADER_H = 14;
    /** Hoehe einer Listenzeile. */
    private static final int LINE_HEIGHT = 11;
    private static final int BUTTON_H = 18;

    private static final int COLOR_BG            = 0xF0101010;
    private static final int COLOR_BORDER        = 0xFFFFFFFF;
    private static final int COLOR_TITLE         = 0xFFFFFFFF;
    private static final int COLOR_SUBTITLE      = 0xFFB0B0B0;
    private static final int COLOR_HEADER_BG     = 0xFF1A1A1A;
    private static final int COLOR_HEADER_TEXT   = 0xFFB0B0B0;
    private static final int COLOR_LIST_BG       = 0x30000000;
    private static final int COLOR_TEXT_DIM      = 0xFFB0B0B0;
    private static final int COLOR_ERROR         = 0xFFFF5555;
    private static final int COLOR_WARN          = 0xFFFFAA00;
    private static final int COLOR_INFO          = 0xFFFFFFFF;
    private static final int COLOR_DEBUG         = 0xFF55FFFF;
    private static final int COLOR_TRACE         = 0xFF808080;
    private static final int COLOR_EMPTY         = 0xFF909090;
    private static final int COLOR_BTN_BG        = 0xFF2A2A2A;
    private static final int COLOR_BTN_BG_HOVER  = 0xFF3A3A3A;
    private static final int COLOR_BTN_BORDER    = 0xFF606060;
    private static final int COLOR_BTN_TEXT      = 0xFFFFFFFF;
    private static final int COLOR_UNDERLINE     = 0xFFFFFFFF;

    /**
     * Day, month and time of day only, with no year.
     */
    private static final DateTimeFormatter TS_FMT =
            DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss");

    private boolean open = false;

    /* Rule-Infos vom Parent-Screen. */
    private String ruleValue = "";
    private boolean ruleRegex = false;
    private de.vallenix.purelog.core.LogLevel ruleLevel = null;
    private String ruleMod = null;
    /**
     * ruleId is only shown in the subtitle and is not part of the store lookup.
     */
    private int ruleId = 0;

    /* Dialog-Bounds (absolute Koordinaten). */
    private int x, y, w, h;

    /* Liste-Bounds. */
    private int listX, listY, listW, listH;
    /**
     * Pixels scrolled from the top of the list, clamped each render to 0 through totalH - listH.
     */
    private int scrollOffsetPx = 0;

    private final ScrollbarWidget scrollbar = new ScrollbarWidget();

    /* Schliessen-Button. */
    private int btnCloseX, btnCloseY, btnCloseW, btnCloseH;

    /* Tooltip-Hover */
    private long rowHoverStartMs = 0L;
    /**
     * -1 means no row is hovered; rowHoverStartMs is reset whenever the hovered index changes,
     * including to or from -1.
     */
    private int rowHoverIndex = -1;

    /* Zuletzt gerenderte Listen-Bounds und zuletzt gesetzte Parent-Bounds (fuer Resize). */
    private int lastListX, lastListY, lastListW, lastListH;
    /**
     * Filled by setParentBounds and reused by render on every frame.
     */
    private int lastParentX, lastParentY, lastParentW, lastParentH;

    public boolean isOpen() {
        return open;
    }

    public void open(int ruleId, String ruleValue, boolean ruleRegex,
                     de.vallenix.purelog.core.LogLevel ruleLevel, String ruleMod,
                     int parentX, int parentY, int parentW, int parentH) {
        this.ruleId = ruleId;
        // A null value becomes "", so the subtitle and the store lookups never receive null; an
        // empty mod becomes null, so the subtitle omits the mod tag.
        this.ruleValue = ruleValue == null ? "" : ruleValue;
        this.ruleRegex = ruleRegex;
        this.ruleLevel = ruleLevel;
        this.ruleMod = (ruleMod != null && !ruleMod.isEmpty()) ? ruleMod : null;
        computeGeometry(parentX, parentY, parentW, parentH);
        // Each open starts scrolled to the top; the hover state is not reset here.
        this.scrollOffsetPx = 0;
        this.open = true;
    }

    /**
     * Berechnet Geometrie innerhalb der gegebenen Parent-Bounds: 94 % der
     * Parent-Groesse, mindestens 200x120, zentriert.
     */
    private void computeGeometry(int parentX, int parentY, int parentW, int parentH) {
        // Width is 94 % of the parent, capped at parentW - 20, with 200 as a floor. A parent 1000
        // wide gives 940; a parent 300 wide gives min(280, 282) = 280; a parent 150 wide gives
        // 200, centered 25 px left of parentX.
        int maxW = Math.max(200, parentW - 20);
        int maxH = Math.max(120, parentH - 20);
        this.w = Math.max(200, Math.min(maxW, (int) (parentW * 0.94)));
        this.h = Math.max(120, Math.min(maxH, (int) (parentH * 0.94)));
        this.x = parentX + (parentW - w) / 2;
        this.y = parentY + (parentH - h) / 2;
    }

    /**
     * The rule and scroll offset are kept; open replaces the rule and resets the scroll.
     */
    public void close() {
        this.open = false;
    }

    /** Ob Parent-Bounds per {@link #setParentBounds} gesetzt wurden. */
    private boolean parentKnown = false;

    /**
     * Setzt die Parent-Bounds und berechnet die Geometrie bei offenem
     * Dialog sofort neu.
     */
    public void setParentBounds(int parentX, int parentY, int parentW, int parentH) {
        this.lastParentX = parentX;
        this.lastParentY = parentY;
        this.lastParentW = parentW;
        this.lastParentH = parentH;
        this.parentKnown = true;
        // While closed only the bounds are recorded; once parentKnown is set, render uses these
        // bounds even if open was given different ones.
        if (open) computeGeometry(parentX, parentY, parentW, parentH);
    }

    /* ============================= Render ============================= */

    public void render(GuiRenderer r, GuiInput in) {
        if (!open) return;

        /* Geometrie jeden Frame aus den zuletzt bekannten Parent-Bounds neu berechnen. */
        if (parentKnown) {
            computeGeometry(lastParentX, lastParentY, lastParentW, lastParentH);
        }

        /* Fullscreen-Abdunkel (ueber Viewport, nicht Dialog). */
        r.drawRect(0, 0, 4000, 4000, 0x80000000);

        /* Dialog-Hintergrund + Rand. */
        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        /* Titel + Subtitle (Regel-Info). */
        String title = de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.filteredview.title").value().getString();
        // The title sits at half padding from the top; all lines below are offset from this same
        // base.
        r.drawText(title, x + PAD, y + PAD / 2, COLOR_TITLE);
        /* Subtitle: Regelindex, [Exact]/[Regex], optional [LEVEL], optional [Mod], Wert */
        String flag = ruleRegex
                ? de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.filtertab.flag.regex").value().getString()
                : de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.filtertab.flag.exact").value().getString();
        StringBuilder sub = new StringBuilder();
        // Example: rule 3, regex, level WARN, mod "foo", value "abc" gives "#3 [<regex flag>]
        // [WARN] [foo] abc", shortened to the inner width.
        sub.append("#").append(ruleId).append(" [").append(flag).append("]");
        if (ruleLevel != null) sub.append(" [").append(ruleLevel.name()).append("]");
        if (ruleMod != null) sub.append(" [").append(ruleMod).append("]");
        sub.append(" ").append(ruleValue);
        r.drawText(shorten(sub.toString(), r, w - PAD * 2),
                x + PAD, y + PAD / 2 + TITLE_H, COLOR_SUBTITLE);

        /* Count + Capacity (liegt direkt oberhalb des Header-Balkens). */
        int count = countForCurrentRule();
        // Without a store the count shows 0 and the capacity falls back to the store's default.
        int cap = mod() != null && mod().getFilteredStore() != null
                ? mod().getFilteredStore().capacity()
                : de.vallenix.purelog.core.FilteredLogStore.CAPACITY_DEFAULT;
        // The count and the store capacity are passed as arguments to the translation.
        String countText = de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.filteredview.count", count, cap).value().getString();

        /* Schliessen-Button UNTEN RECHTS. */
        int btnY = y + h - BUTTON_H - PAD;
        // Horizontal padding inside the close button on each side of its label.
        int padX = 10;
        String closeLabel = de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.filteredview.close").value().getString();
        // The close button is right-aligned to the inner edge of the dialog.
        int wClose = r.textWidth(closeLabel) + padX * 2;
        this.btnCloseX = x + w - PAD - wClose;
        this.btnCloseY = btnY;
        this.btnCloseW = wClose;
        this.btnCloseH = BUTTON_H;

        /* Count-Label unter dem Subtitle. */
        r.drawText(countText, x + PAD, y + PAD / 2 + TITLE_H * 2, COLOR_SUBTITLE);

        /* Header-Zeile direkt unter dem Count. */
        int headerY = y + PAD / 2 + TITLE_H * 2 + HEADER_H;
        // Column offsets 4, 96 and 156 from the inner left edge match the offsets the rows use
        // from listX, which equals x + PAD, so headers and row text line up.
        r.drawRect(x + PAD, headerY, w - PAD * 2, HEADER_H, COLOR_HEADER_BG);
        r.drawText(de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.filteredview.column.time").value().getString(),
                x + PAD + 4, headerY + 3, COLOR_HEADER_TEXT);
        r.drawText(de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.filteredview.column.level").value().getString(),
                x + PAD + 96, headerY + 3, COLOR_HEADER_TEXT);
        r.drawText(de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.filteredview.column.message").value().getString(),
                x + PAD + 96 + 60, headerY + 3, COLOR_HEADER_TEXT);

        /* Liste direkt unter Header, bis Buttonzeile. */
        this.listX = x + PAD;
        // The list starts 1 px below the header bar.
        this.listY = headerY + HEADER_H + 1;
        // The 10 px taken off the right hold the 8 px scrollbar placed at x + w - PAD - 8, leaving
        // a 2 px gap.
        this.listW = w - PAD * 2 - 10;
        // The list ends half a padding above the close button and is at least one row high.
        this.listH = Math.max(LINE_HEIGHT, btnY - PAD / 2 - listY);
        r.drawRect(listX, listY, listW, listH, COLOR_LIST_BG);

        /* Leer-Hinweis, wenn keine Eintraege. */
        List<LogEntry> entries = entriesForCurrentRule();
        // The empty hint is drawn over the list background; the row loop below then draws nothing.
        if (entries.isEmpty()) {
            r.drawCenteredText(de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.filteredview.empty").value().getString(),
                    listX + listW / 2, listY + listH / 2, COLOR_EMPTY);
        }

        // Example: 50 entries give totalH 550; with listH 200, maxScroll is 350. At offset 100,
        // firstVisible is 9 and visibleCount is 200 / 11 + 1 = 19, the extra row covering a partly
        // shown one.
        int totalH = entries.size() * LINE_HEIGHT;
        int maxScroll = Math.max(0, totalH - listH);
        if (scrollOffsetPx > maxScroll) scrollOffsetPx = maxScroll;
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;
        // Rows above the first visible one are skipped entirely; row 9 at offset 100 starts 1 px
        // above listY.
        int firstVisible = scrollOffsetPx / LINE_HEIGHT;
        int visibleCount = (listH / LINE_HEIGHT) + 1;

        this.lastListX = listX;
        this.lastListY = listY;
        this.lastListW = listW;
        this.lastListH = listH;

        /* Hover-Tracking: welche Zeile liegt unter dem Cursor. */
        int hoverIndex = -1;
        // The hover test includes the right edge and excludes the bottom edge; the row index adds
        // the scroll offset to the cursor's distance from the list top.
        if (in.mouseX() >= listX && in.mouseX() <= listX + listW
                && in.mouseY() >= listY && in.mouseY() < listY + listH) {
            int relY = (in.mouseY() - listY) + scrollOffsetPx;
            int idx = relY / LINE_HEIGHT;
            if (idx >= 0 && idx < entries.size()) hoverIndex = idx;
        }
        // The timer restarts only when the hovered row changes, so staying on one row lets the 500
        // ms tooltip delay build up across frames.
        if (hoverIndex != rowHoverIndex) {
            rowHoverIndex = hoverIndex;
            rowHoverStartMs = System.currentTimeMillis();
        }

        for (int i = 0; i < visibleCount; i++) {
            int idx = firstVisible + i;
            // Stops at the end of the list, which matters when the list is shorter than the view.
            if (idx >= entries.size()) break;
            LogEntry e = entries.get(idx);
            // Row position is its absolute offset in the list minus the scroll offset.
            int ly = listY + idx * LINE_HEIGHT - scrollOffsetPx;
            boolean rowHover = (idx == hoverIndex);
            if (rowHover) {
                r.drawRect(listX, ly, listW, LINE_HEIGHT, 0x604080FF);
                r.drawBorder(listX, ly, listW, LINE_HEIGHT, 1, 0x8080C0FF);
            }
            // Entries without a time show a dash placeholder; the rest are shown in the system
            // default time zone.
            String ts = e.time() == null ? "--.-- --:--:--"
                    : java.time.LocalDateTime.ofInstant(e.time(), java.time.ZoneId.systemDefault()).format(TS_FMT);
            r.drawText(ts, listX + 4, ly + 1, COLOR_TEXT_DIM);
            String level = "[" + e.level().displayName() + "]";
            r.drawText(level, listX + 96, ly + 1, colorFor(e.level()));
            String msg = e.message() != null ? e.message() : "";
            // The message column width is the list width minus the time and level columns and 8
            // px.
            int msgMaxW = listW - 96 - 60 - 8;
            r.drawText(shorten(msg, r, msgMaxW), listX + 96 + 60, ly + 1, colorFor(e.level()));
        }

        /* Scrollbar. */
        scrollbar.setBounds(x + w - PAD - 8, listY, 8, listH);
        scrollbar.setContentSize(totalH, listH);
        scrollbar.setOffsetPx(scrollOffsetPx);
        scrollbar.render(r, in);
        // Copying back keeps the two scroll values in step for the next frame's clamp.
        scrollOffsetPx = scrollbar.offsetPx();

        /* Close-Button. */
        boolean hover = in.isMouseOver(btnCloseX, btnCloseY, btnCloseW, btnCloseH);
        // The close button is drawn after the rows and scrollbar, so it sits above them.
        int fill = hover ? COLOR_BTN_BG_HOVER : COLOR_BTN_BG;
        r.drawRect(btnCloseX, btnCloseY, btnCloseW, btnCloseH, fill);
        r.drawBorder(btnCloseX, btnCloseY, btnCloseW, btnCloseH, 1, COLOR_BTN_BORDER);
        int tx = btnCloseX + (btnCloseW - r.textWidth(closeLabel)) / 2;
        int ty = btnCloseY + (btnCloseH - r.textHeight()) / 2;
        r.drawText(closeLabel, tx, ty, COLOR_BTN_TEXT);
        int underlineY = ty + r.textHeight() + 1;
        r.drawRect(tx, underlineY, r.textWidth(closeLabel), 1, COLOR_UNDERLINE);

        /* Log-Eintrag-Tooltip nach 500 ms Hover ueber einer Zeile. */
        if (hoverIndex >= 0 && hoverIndex < entries.size()
                && System.currentTimeMillis() - rowHoverStartMs >= 500) {
            // The tooltip gets the entry's original line together with the dialog bounds and a
            // name string.
            LogEntry he = entries.get(hoverIndex);
            LogEntryTooltip.draw(r, in, he.toOriginalLine(), x, y, w, h, "FilteredViewDialog");
        }
    }

    /* ============================= Input ============================= */

    public boolean mouseClicked(GuiInput in) {
        if (!open) return false;
        // The close button is tested before the scrollbar; while open, every click is consumed,
        // including those outside the dialog.
        if (in.wasLeftClick(btnCloseX, btnCloseY, btnCloseW, btnCloseH)) {
            close();
            return true;
        }
        if (scrollbar.mouseClicked(in)) return true;
        return true; /* absorbiert alle weiteren Klicks in den Overlay-Bereich */
    }

    public boolean mouseDragged(GuiInput in) {
        if (!open) return false;
        // Returns false when the scrollbar is not dragging, so the caller can route the drag
        // elsewhere.
        if (scrollbar.mouseDragged(in)) {
            scrollOffsetPx = scrollbar.offsetPx();
            return true;
        }
        return false;
    }

    public boolean mouseReleased(GuiInput in) {
        if (!open) return false;
        // Release is forwarded only while a drag is in progress.
        if (scrollbar.isDragging()) {
            scrollbar.mouseReleased();
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(GuiInput in, double delta) {
        if (!open) return false;
        // Positive delta scrolls toward the top: delta 1 gives -33 px (three rows), and delta 0.5
        // truncates to -16. The wheel is consumed while open, wherever the cursor is.
        int step = (int) (-delta * LINE_HEIGHT * 3);
        scrollbar.scrollBy(step);
        scrollOffsetPx = scrollbar.offsetPx();
        return true;
    }

    public void keyPressed(int key, int scan, int mods) {
        if (!open) return;
        // Escape only closes; there is no result callback in this dialog.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) close();
    }

    /* ============================= Helpers ============================= */

    private int countForCurrentRule() {
        // The count comes from a separate store call, not from the size of the snapshot render
        // draws.
        var mod = mod();
        if (mod == null || mod.getFilteredStore() == null) return 0;
        return mod.getFilteredStore().sizeForKey(ruleValue, ruleRegex, ruleLevel, ruleMod);
    }

    private List<LogEntry> entriesForCurrentRule() {
        var mod = mod();
        // Without the mod or store the list is empty, which makes render show the empty hint.
        if (mod == null || mod.getFilteredStore() == null) return java.util.Collections.emptyList();
        List<LogEntry> list = mod.getFilteredStore().snapshotForKey(ruleValue, ruleRegex, ruleLevel, ruleMod);
        // The snapshot is copied before reversing, so the list the store returned is not
        // reordered.
        List<LogEntry> out = new ArrayList<>(list);
        java.util.Collections.reverse(out); /* neueste zuerst */
        return out;
    }

    private static int colorFor(de.vallenix.purelog.core.LogLevel level) {
        // Any level other than these five throws and aborts the frame being rendered.
        return switch (level) {
            case ERROR -> COLOR_ERROR;
            case WARN  -> COLOR_WARN;
            case INFO  -> COLOR_INFO;
            case DEBUG -> COLOR_DEBUG;
            case TRACE -> COLOR_TRACE;
            default -> throw new IllegalStateException("Unexpected value");
        };
    }

    /**
     * Trims one character at a time until the text plus "..." fits or only four characters remain,
     * so very narrow widths can still return text wider than maxWidth.
     */
    private static String shorten(String text, GuiRenderer r, int maxWidth) {
        if (text == null) return "";
        if (r.textWidth(text) <= maxWidth) return text;
        String s = text;
        while (s.length() > 4 && r.textWidth(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    /**
     * Looked up on each call; render reaches it several times per frame through the count,
     * capacity and entry lookups.
     */
    private static PureLog mod() {
        return PureLog.getInstance();
    }
}
