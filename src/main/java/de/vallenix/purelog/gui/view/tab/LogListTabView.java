/*
 * Shows one log source as a scrollable panel with a search field, from/to time fields, a calendar
 * popup, buttons and either a table or a plain line list. Entries are read into allEntries on the
 * calling thread. applyCriteria copies them and queues filtering, sorting and order reversal on a
 * single background thread. That thread publishes its list in pendingVisible, and
 * consumeWorkerResult takes it over into visibleEntries at the start of the next render. Typing
 * only pushes back a short debounce deadline, which render checks each frame. Every frame also
 * polls the source for new entries, and input handlers hand events to the calendar first whenever
 * it is open.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebug;
import de.vallenix.purelog.client.PureLogState;
import de.vallenix.purelog.core.LangFallback;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFilterCriteria;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.CalendarWidget;
import de.vallenix.purelog.gui.view.widgets.LimitIconRequests;
import de.vallenix.purelog.gui.view.widgets.PixelSpinner;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Log-Listen-Block mit Suchfeld, Zeitbereich, Kalender und Tabellen- bzw.
 * Zeilenansicht einer {@link LogSource}.
 */
public final class LogListTabView {
    /**
     * Minimum gap between timed readNew polls for file sources in refreshIfDue; cache sources
     * ignore it and compare a generation number instead.
     */
    protected static final long REFRESH_INTERVAL_MS = 5000L;
    /**
     * Both delays count from the moment the hover target last changed: the first for button
     * tooltips, the second for the original-line tooltip of a list row.
     */
    private static final long TOOLTIP_DELAY_MS = 500L;
    private static final long HOVER_ORIGINAL_DELAY_MS = 500L;
    /**
     * Pixel height of one row in line-list mode; scroll offsets, anchors and click hit tests all
     * convert with it, e.g. offset 35 gives first row index 35 / 10 = 3.
     */
    private static final int LINE_HEIGHT = 10;
    private static final int PADDING = 6;
    private static final int FIELD_H = 14;
    private static final int MIN_FIELD_W = 150;
    /**
     * Only measured, never shown: the from and to boxes are sized to the width of this sample text
     * plus 12 pixels.
     */
    private static final String FIELD_REFERENCE = "2026-09-20 01:06:25";
    private static final int CAL_W = 16;
    private static final int OPEN_W = 16;
    /**
     * Loaded once when the class loads and drawn inside the open-file button next to the title.
     */
    private static final PSResource OPEN_ICON =
            PureSync.resource("purelog", "textures/gui/open.png").value();
    /**
     * Colors are ARGB ints with alpha in the top byte, passed straight to the renderer.
     */
    private static final int COLOR_BG = 0x80000000;
    private static final int COLOR_BORDER = 0xFF404040;
    private static final int COLOR_TEXT_DIM = 0xFFB0B0B0;
    private static final int COLOR_ERROR = 0xFFFF5555;
    private static final int COLOR_WARN = 0xFFFFAA00;
    private static final int COLOR_INFO = 0xFFFFFFFF;
    private static final int COLOR_DEBUG = 0xFF55FFFF;
    private static final int COLOR_TRACE = 0xFF808080;
    private static final int COLOR_TOOLTIP_BG = 0xF0101010;
    private static final int COLOR_TOOLTIP_BORDER = 0xFFFFFFFF;
    private static final int COLOR_TOOLTIP_TEXT = 0xFFFFFFFF;
    private static final int COLOR_WARN_HINT = 0xFFFFCC00;
    private static final int COLOR_ROW_HOVER = 0x604080FF;
    private static final int COLOR_ROW_HOVER_BORDER = 0x8080C0FF;
    private static final int COLOR_OPEN_BG = 0xFF2A2A2A;
    private static final int COLOR_OPEN_BG_HOVER = 0xFF3A3A3A;
    private static final int COLOR_OPEN_BORDER = 0xFF606060;
    private static final int COLOR_OPEN_BORDER_HOVER = 0xFFFFFFFF;
    private static final int COLOR_LOADING_BG = 0xA0000000;
    /**
     * Icon strings handed to the ButtonWidget constructors; the order button passes its own icon
     * inline.
     */
    private static final String ICON_REFRESH = "\u21BB";
    private static final String ICON_RESET = "\u21BA";
    private static final String ICON_CALENDAR = "K";
    /**
     * Used only by the line-list path, on the entry time converted to the system time zone:
     * TIME_FMT when showDate is false, DATE_TIME_FMT when it is true.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATE_TIME_FMT = DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss");

    /**
     * Static, so shared by every list view; null means it was never set, which
     * isGlobalLogAutoFollow treats the same as true.
     */
    private static Boolean GLOBAL_AUTO_FOLLOW = null;

    public static void setGlobalLogAutoFollow(boolean enabled) {
        GLOBAL_AUTO_FOLLOW = enabled;
    }

    /**
     * Only an explicit false turns auto-follow off; null and true both return true.
     */
    public static boolean isGlobalLogAutoFollow() {
        return GLOBAL_AUTO_FOLLOW == null || GLOBAL_AUTO_FOLLOW;
    }

    /**
     * Ascending means newest at the bottom. A missing mod instance or missing client settings
     * counts as reverse, so the default answer is false (newest first).
     */
    public static boolean isGlobalLogOrderAscending() {
        PureLog mod = PureLog.getInstance();
        LogSettings s = mod == null ? null : mod.getClientLogSettings();
        boolean reverse = s == null || s.isReverseLogView();
        return !reverse;
    }

    /**
     * Flips the reverse flag in the shared client settings and saves it when the game directory is
     * known. Without mod or settings it does nothing. It does not reorder any list, so callers
     * must run applyCriteria afterwards, as onToggleOrder does.
     */
    public static void toggleGlobalLogOrder() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        LogSettings s = mod.getClientLogSettings();
        if (s == null) return;
        s.setReverseLogView(!s.isReverseLogView());
        if (mod.getGameDir() != null) {
            PureLogConfig.saveClientSettings(mod.getGameDir(), s);
        }
    }

    private final LogSource source;
    private final EntryClickHandler onEntryClicked;
    /**
     * True when the source is of kind CACHE; such a list has no file to open, and refresh goes
     * through PureLogState instead of readNew.
     */
    private final boolean cacheMode;
    /**
     * Mutable criteria owned by the render thread; the worker only ever sees a snapshot taken in
     * applyCriteria.
     */
    private final LogFilterCriteria criteria = new LogFilterCriteria();
    private final TextBoxWidget searchBox = new TextBoxWidget();
    private final TextBoxWidget fromBox = new TextBoxWidget();
    private final TextBoxWidget toBox = new TextBoxWidget();
    /**
     * Mirrored into criteria whenever it changes (checkbox click or applyExternalFilter), so both
     * stay in step.
     */
    private boolean syntaxEnabled = true;
    /**
     * Checkbox position written on each render and read by the click and tooltip hit tests, so
     * those tests use 0,0 until the first frame has been drawn.
     */
    private int syntaxCbX, syntaxCbY;
    private static final int SYNTAX_CB_SIZE = 12;
    private final ButtonWidget resetButton;
    private final ButtonWidget refreshButton;
    private final ButtonWidget calendarButton;
    private final ButtonWidget orderButton;
    private final ScrollbarWidget scrollbar = new ScrollbarWidget();
    private final CalendarWidget calendarWidget;
    /**
     * File opened by the open button; null hides the button and makes its click and tooltip checks
     * return early.
     */
    private Path openTargetPath = null;
    /**
     * allEntries holds every loaded entry in source order; visibleEntries holds the filtered,
     * ordered list that row indices, hover and copy refer to, and is replaced only in
     * consumeWorkerResult.
     */
    private final List<LogEntry> allEntries = new ArrayList<>();
    private final List<LogEntry> visibleEntries = new ArrayList<>();
    private final LogTableRenderer tableRenderer = new LogTableRenderer();
    private final LimitIconRequests limitIcons = new LimitIconRequests();
    /**
     * Starts at 0 so the first timed poll in refreshIfDue is due at once.
     */
    private long lastRefreshMs = 0L;
    private boolean initialLoadDone = false;
    /**
     * Zero means no deferred apply is pending; otherwise it is the wall-clock time after which
     * flushPendingApply runs applyCriteria.
     */
    private long pendingApplyAt = 0L;
    private static final long APPLY_DEBOUNCE_MS = 100L;

    /**
     * Every edit moves the deadline 100 ms ahead, so five keystrokes typed 30 ms apart lead to a
     * single filter run about 100 ms after the last one.
     */
    private void requestApplyCriteria() {
        pendingApplyAt = System.currentTimeMillis() + APPLY_DEBOUNCE_MS;
    }

    /**
     * Called first in every render. The deferred apply only queues work, so its result normally
     * arrives on a later frame; the take-over after it handles whichever result the worker has
     * already finished.
     */
    private void flushPendingApply() {
        if (pendingApplyAt != 0L && System.currentTimeMillis() >= pendingApplyAt) {
            pendingApplyAt = 0L;
            applyCriteria();
        }
        consumeWorkerResult();
    }

    /**
     * Uebernimmt ein im Hintergrund gefiltertes Ergebnis auf dem Render-Thread:
     * ersetzt {@code visibleEntries}, merkt sich die Zaehler, invalidiert das
     * Tabellen-Layout und begrenzt den Scroll-Offset.
     */
    private void consumeWorkerResult() {
        // The volatile field is read once into a local, so the emptiness check and the copy below
        // use the same list even if the worker publishes again in between.
        List<LogEntry> pv = pendingVisible;
        if (pv == null) {
            return;
        }
        pendingVisible = null;
        visibleEntries.clear();
        visibleEntries.addAll(pv);
        // Counters are recorded from the sizes at take-over time, with allEntries possibly grown
        // since the worker took its copy.
        lastCountTotal = allEntries.size();
        lastCountFiltered = visibleEntries.size();
        LogTableRenderer.bumpLayoutEpoch();
        // Clamping first keeps the offset inside the new content height when restoreAnchor finds
        // no match and leaves the offset untouched.
        clampScroll();
        // followAfterResult and anchorKey are both reset below, so each flag or anchor applies to
        // exactly one taken-over result.
        if (followAfterResult) scrollToLatest();
        else restoreAnchor();
        followAfterResult = false;
        anchorKey = null;
        // Busy is cleared here rather than in the worker on success, so the loading overlay stays
        // until the new rows are actually in visibleEntries.
        workerBusy = false;
    }

    /**
     * Pixel scroll of the line list, kept in 0..max(0, rows * LINE_HEIGHT - lastListHeight) by
     * clampScroll and the scrollbar.
     */
    private int scrollOffsetPx = 0;
    /**
     * Placeholder height of 100 pixels used by scroll math until the first render stores the real
     * list height.
     */
    private int lastListHeight = 100;
    private long hoverStartMs = 0L;
    private ButtonWidget hoveredButton = null;
    private long rowHoverStartMs = 0L;
    /**
     * Index into visibleEntries of the row under the mouse in line mode, or -1; Ctrl+C and the row
     * tooltip read it.
     */
    private int rowHoverIndex = -1;
    /**
     * Bounds of the last drawn row tooltip, kept so the hover survives while the pointer moves
     * from the row onto its tooltip.
     */
    private int lastHoverBoxX = 0, lastHoverBoxY = 0, lastHoverBoxW = 0, lastHoverBoxH = 0;
    private boolean hoverBoxVisible = false;
    private boolean showDate;
    private String headerTitle;
    private String headerHint;
    /**
     * Key of the first visible row, captured before the list changes; restoreAnchor scrolls back
     * to the row with the same key, and null means no restore.
     */
    private String anchorKey = null;
    private int lastListX, lastListY, lastListW, lastListH;
    private int lastOpenButtonY = 0;
    /**
     * Both counters stay -1 until the first worker result is taken over.
     */
    private int lastCountFiltered = -1;
    private int lastCountTotal = -1;

    /**
     * Work unit run on the filter thread; it returns the complete new visible list.
     */
    private interface ListBuilder { List<LogEntry> build(); }

    /**
     * Einzelner Hintergrund-Thread fuer das Filtern und Sortieren, damit die
     * Ergebnisse in der Reihenfolge der Aufrufe ankommen.
     */
    private final ExecutorService filterWorker = Executors.newSingleThreadExecutor(r -> {
        // Daemon thread so it never keeps the JVM running, at minimum priority so filtering yields
        // to rendering.
        Thread t = new Thread(r, "PureLog-Filter-LogList");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /**
     * Written by the worker and read by the render thread, hence volatile; it holds at most one
     * finished list, and startWorker clears it when new work is queued.
     */
    private volatile List<LogEntry> pendingVisible = null;
    /** When true, the next taken-over result scrolls to the newest row; else a captured anchor is restored. */
    private boolean followAfterResult = false;
    /**
     * Together these drive the loading overlay: it appears only when work has been running for at
     * least SPINNER_DELAY_MS, so short filters never flash it.
     */
    private volatile boolean workerBusy = false;
    private volatile long workerStartMs = 0L;
    private static final long SPINNER_DELAY_MS = 100L;

    /**
     * showDate steuert das Datum in den Zeitstempeln dieser Liste. headerTitle
     * wird oben gezeichnet, headerHint darunter in Warngelb.
     */
    public LogListTabView(LogSource source, boolean showDate, String headerTitle, String headerHint, EntryClickHandler onEntryClicked) {
        // The order matters: buttons exist before anything can be clicked, the open target is
        // resolved, and reloadAll then reads the source and queues the first filter run.
        // visibleEntries therefore stays empty until the first render takes over that result.
        if (source == null) throw new IllegalArgumentException("source null");
        this.source = source;
        this.cacheMode = source.kind() == LogSource.Kind.CACHE;
        this.showDate = showDate;
        this.headerTitle = headerTitle == null ? "" : headerTitle;
        this.headerHint = headerHint == null ? "" : headerHint;
        this.onEntryClicked = onEntryClicked;
        this.resetButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.logviewer.button.reset").value().getString(),
                ICON_RESET, this::onReset);
        this.refreshButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.logviewer.button.refresh").value().getString(),
                ICON_REFRESH, this::onRefresh);
        // Calendar apply goes through applyCalendarResult, which refills the time boxes and
        // filters at once; cancel changes nothing.
        this.calendarWidget = new CalendarWidget(new CalendarWidget.ApplyHandler() {
            @Override public void onApply(String fromText, String toText) {
                applyCalendarResult(fromText, toText);
            }
            @Override public void onCancel() { }
        });
        this.calendarButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.logviewer.button.calendar").value().getString(),
                ICON_CALENDAR, this::openCalendar);
        this.orderButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.logviewer.button.order").value().getString(),
                "\u21C5", this::onToggleOrder);
        this.orderButton.setIconScale(1.4f);
        this.resetButton.setIconScale(1.4f);
        this.refreshButton.setIconScale(1.4f);
        // Im PureRing-Puffer (Cache) ist der Refresh-Button gesperrt.
        if (cacheMode && isPureRingBuffer()) {
            this.refreshButton.setEnabled(false);
        }
        this.openTargetPath = resolveOpenTarget();
        reloadAll();
    }

    public LogSource source() { return source; }

    /**
     * A null display name is also treated as the ring buffer, so such a cache source has its
     * refresh button disabled too.
     */
    private boolean isPureRingBuffer() {
        // PureRing-Puffer = die "cache"-Quelle. File-Quellen melden sich mit Dateinamen.
        String name = source.displayName();
        return name == null || name.equalsIgnoreCase("cache");
    }

    public String headerTitle() { return headerTitle; }
    public String headerHint() { return headerHint; }

    public void setOpenTargetPath(Path p) {
        this.openTargetPath = p;
    }

    /**
     * Convenience overload that always turns search syntax on.
     */
    public void applyExternalFilter(String searchText, String fromText, String toText) {
        applyExternalFilter(searchText, fromText, toText, true);
    }

    /**
     * Replaces all three fields, jumps back to the top and drops any anchor, then filters at once
     * without the debounce delay; the rows change on the next render that finds the worker
     * finished.
     */
    public void applyExternalFilter(String searchText, String fromText, String toText, boolean syntaxOn) {
        this.syntaxEnabled = syntaxOn;
        this.criteria.setSearchSyntaxEnabled(syntaxOn);
        searchBox.setText(searchText == null ? "" : searchText);
        fromBox.setText(fromText == null ? "" : fromText);
        toBox.setText(toText == null ? "" : toText);
        scrollOffsetPx = 0;
        anchorKey = null;
        applyCriteria();
    }

    /**
     * Marke der zuletzt geladenen Quell-Revision; wird in reloadAll() gesetzt.
     */
    private long lastSourceRevision = Long.MIN_VALUE;
    /**
     * Starts at -1 so the first refreshIfDue in cache mode always takes over the state's entries.
     */
    private long lastStateGeneration = -1L;

    /**
     * Replaces allEntries with a full readAll and records the revision, so checkSourceRevision
     * does not reload again until the source changes. Only the first call seeds the from box with
     * the oldest timestamp; later reloads keep whatever range the user set.
     */
    public void reloadAll() {
        allEntries.clear();
        allEntries.addAll(source.readAll());
        lastSourceRevision = source.revision();
        if (!initialLoadDone) {
            onInitialLoadFinished(allEntries);
            initialLoadDone = true;
        }
        PureLogDebug.dev(PureLogDebug.Target.NEW_FILE,
                "[LogList] reloadAll: allSize=" + allEntries.size()
                + " search='" + searchBox.text() + "' from='" + fromBox.text() + "' to='" + toBox.text() + "'");
        applyCriteria();
        scrollToLatestSilently();
    }

    /**
     * Bei jedem render() aufgerufen: laedt neu, sobald sich
     * {@link LogSource#revision()} geaendert hat.
     */
    private void checkSourceRevision() {
        // Any failure from revision() or the reload is swallowed; the next frame simply checks
        // again.
        try {
            long rev = source.revision();
            if (rev != lastSourceRevision) {
                reloadAll();
            }
        } catch (Throwable t) { /* fail-silent */ }
    }

    /**
     * Seeds the from box with the oldest non-null entry time and leaves the to box empty for an
     * open end; entries without a time are skipped, and if none has a time the from box is left
     * empty as well.
     */
    private void onInitialLoadFinished(List<LogEntry> entries) {
        Instant oldest = null;
        for (LogEntry e : entries) {
            if (e.time() == null) continue;
            if (oldest == null || e.time().isBefore(oldest)) oldest = e.time();
        }
        fromBox.setText(oldest == null ? "" : LogFilterCriteria.format(oldest));
        toBox.setText("");
    }

    /**
     * Returns the first path in the file source's list that exists on disk; cache sources, other
     * source types or a list with no existing file give null, which hides the open button.
     */
    private Path resolveOpenTarget() {
        // PureRing-Puffer hat keine Datei.
        if (cacheMode) return null;
        if (!(source instanceof LogSource.FileSource)) return null;
        LogSource.FileSource fs = (LogSource.FileSource) source;
        List<Path> files = fs.files();
        for (Path p : files) {
            if (p != null && Files.exists(p)) return p;
        }
        return null;
    }

    /**
     * Tries the AWT desktop opener first; when it is unsupported or throws, it falls back to
     * launching rundll32 with the path, and a failure there is only printed to standard error.
     */
    private void onOpen() {
        Path p = openTargetPath;
        if (p == null) return;
        try {
            File f = p.toFile();
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(f);
                return;
            }
        } catch (Throwable ignored) { }
        try {
            Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", p.toString()});
        } catch (Throwable t) {
            System.err.println("[PureLog] Datei oeffnen fehlgeschlagen: " + t);
        }
    }

    /**
     * Line-mode copy of the hovered row's original text; an out-of-range index does nothing, and a
     * null line is copied as an empty string.
     */
    private void onCopyHovered() {
        if (rowHoverIndex < 0 || rowHoverIndex >= visibleEntries.size()) return;
        LogEntry e = visibleEntries.get(rowHoverIndex);
        String text = e.toOriginalLine();
        try {
            PureSync.setClipboard(text == null ? "" : text);
        } catch (Throwable ignored) { }
    }

    /**
     * Acts as a toggle. Days with data come from allEntries, so the calendar marks days that the
     * current filter hides as well.
     */
    private void openCalendar() {
        if (calendarWidget.isOpen()) { calendarWidget.close(); return; }
        calendarWidget.open(CalendarWidget.collectDaysWithData(allEntries));
    }

    /**
     * When both sides come back empty, this restores the same default as reset (oldest entry to
     * open end); otherwise an empty side clears its box. The filter runs at once.
     */
    private void applyCalendarResult(String fromText, String toText) {
        boolean fromEmpty = fromText == null || fromText.trim().isEmpty();
        boolean toEmpty = toText == null || toText.trim().isEmpty();
        if (fromEmpty && toEmpty) {
            Instant oldest = null;
            for (LogEntry e : allEntries) {
                if (e.time() == null) continue;
                if (oldest == null || e.time().isBefore(oldest)) oldest = e.time();
            }
            fromBox.setText(oldest == null ? "" : LogFilterCriteria.format(oldest));
            toBox.setText("");
        } else {
            fromBox.setText(fromEmpty ? "" : fromText);
            toBox.setText(toEmpty ? "" : toText);
        }
        applyCriteria();
    }

    /**
     * Besides the text fields, this also clears the table's column filters and its own scroll, so
     * the table looks as it did on first open.
     */
    private void onReset() {
        // Reset stellt das Standard-Layout wieder her, wie beim ersten Oeffnen:
        // Von = aeltester Eintrag, Bis = LEER (= bis jetzt), Suche leer.
        Instant oldest = null;
        for (LogEntry e : allEntries) {
            if (e.time() == null) continue;
            if (oldest == null || e.time().isBefore(oldest)) oldest = e.time();
        }
        fromBox.setText(oldest == null ? "" : LogFilterCriteria.format(oldest));
        toBox.setText("");
        searchBox.setText("");
        scrollOffsetPx = 0;
        anchorKey = null;
        tableRenderer.clearColumnFilters();
        tableRenderer.resetScroll();
        applyCriteria();
    }

    /**
     * The cache branch maps a source named latest.log to CLIENT_LATEST and everything else to
     * CLIENT_PURELOG, confirms a required popup on the user's behalf, then does a full reload.
     * File sources only append what readNew returns, and an empty result triggers no filter run.
     */
    private void onRefresh() {
        // Cache-Quelle: Reload ueber PureLogState anfordern; verlangt der Zustand
        // eine Rueckfrage, wird sie hier direkt bestaetigt. Danach neu laden.
        if (cacheMode) {
            PureLogState st = PureLogState.get();
            PureLogState.PureLogSource src = source.displayName() != null
                    && source.displayName().equalsIgnoreCase("latest.log")
                    ? PureLogState.PureLogSource.CLIENT_LATEST
                    : PureLogState.PureLogSource.CLIENT_PURELOG;
            PureLogState.ReloadDecision dec = st.onActionClicked(src, PureLogState.Action.RELOAD);
            if (dec != null && dec.kind == PureLogState.ReloadDecision.Kind.NEED_POPUP) {
                st.onActionClicked(src, PureLogState.Action.RELOAD_CONFIRMED);
            }
            reloadAll();
            return;
        }
        List<LogEntry> newEntries = source.readNew();
        if (newEntries.isEmpty()) return;
        // Measured before appending, so it reflects the position the user was actually looking at.
        boolean atBoundary = isAtBoundary();
        // Auto-Follow nur, wenn die Ansicht am Rand mit den neuesten Eintraegen
        // steht; sonst bleibt die erste sichtbare Zeile verankert.
        boolean autoFollow = isGlobalLogAutoFollow();
        if (autoFollow && atBoundary) {
            anchorKey = null;
        } else {
            captureAnchor();
        }
        allEntries.addAll(newEntries);
        applyCriteria();
        // Set after queuing the work; it is still read by consumeWorkerResult on the render
        // thread, which is the only place it is used.
        followAfterResult = autoFollow && atBoundary;
    }

    /**
     * refreshIfDue runs first so entries that are due are included before the list is re-sorted.
     * The boundary is measured in the old order; if the view was there, the result scrolls to the
     * newest end of the new order, e.g. from the bottom in ascending order to offset 0 in
     * descending order.
     */
    private void onToggleOrder() {
        refreshIfDue();
        boolean wasAtBoundary = isAtBoundary();
        if (!wasAtBoundary) captureAnchor();
        toggleGlobalLogOrder();
        applyCriteria();
        // Scroll and anchor are applied once the re-sorted list is taken over.
        followAfterResult = wasAtBoundary;
    }

    /**
     * Cache sources take over the state's entries wholesale whenever the generation differs from
     * the last one seen. File sources poll at most once per REFRESH_INTERVAL_MS and not before the
     * initial load has finished.
     */
    private void refreshIfDue() {
        if (cacheMode) {
            // Cache-Quelle: nur neu uebernehmen, wenn sich die Generation im
            // PureLogState geaendert hat.
            PureLogState st = PureLogState.get();
            PureLogState.PureLogSource src = (source.displayName() != null
                    && source.displayName().equalsIgnoreCase("latest.log"))
                    ? PureLogState.PureLogSource.CLIENT_LATEST
                    : PureLogState.PureLogSource.CLIENT_PURELOG;
            PureLogState.DisplayData data = st.getDisplayData(src);
            if (data.generation != lastStateGeneration) {
                PureLogDebug.dev(PureLogDebug.Target.NEW_FILE,
                        "[LogList] refreshIfDue cache: gen=" + data.generation
                        + " lastGen=" + lastStateGeneration
                        + " dataSize=" + data.entries.size()
                        + " allSize=" + allEntries.size());
                lastStateGeneration = data.generation;
                allEntries.clear();
                allEntries.addAll(data.entries);
                applyCriteria();
            }
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastRefreshMs < REFRESH_INTERVAL_MS) return;
        lastRefreshMs = now;
        if (!initialLoadDone) return;
        onRefresh();
    }

    /**
     * Example: 50 visible rows give 500 pixels; with a 300-pixel list the newest end is offset 200
     * in ascending order and 0 in descending order.
     */
    private void scrollToLatestSilently() {
        int total = visibleEntries.size() * LINE_HEIGHT;
        int maxOffset = Math.max(0, total - lastListHeight);
        // Neueste ans untere Ende je nach Folge-Richtung:
        // aufsteigend (neueste UNTEN) -> maxOffset; absteigend (neueste OBEN) -> 0.
        scrollOffsetPx = isGlobalLogOrderAscending() ? maxOffset : 0;
        scrollbar.setOffsetPx(scrollOffsetPx);
    }

    /**
     * Same computation as the silent variant; consumeWorkerResult calls this one when a result is
     * meant to follow the newest entries.
     */
    private void scrollToLatest() {
        int total = visibleEntries.size() * LINE_HEIGHT;
        int maxOffset = Math.max(0, total - lastListHeight);
        scrollOffsetPx = isGlobalLogOrderAscending() ? maxOffset : 0;
        scrollbar.setOffsetPx(scrollOffsetPx);
    }

    /**
     * Joins the time (or "?" when there is none), logger and message with "|"; entries with equal
     * keys cannot be told apart, so restoreAnchor lands on the first of them.
     */
    private static String keyOf(LogEntry e) {
        return (e.time() == null ? "?" : e.time().toString())
                + "|" + e.logger() + "|" + e.message();
    }

    /**
     * Example: offset 47 gives index 4. An empty list or an offset past the end clears the anchor
     * instead.
     */
    private void captureAnchor() {
        int firstIndex = scrollOffsetPx / LINE_HEIGHT;
        if (firstIndex < 0 || firstIndex >= visibleEntries.size()) {
            anchorKey = null;
            return;
        }
        anchorKey = keyOf(visibleEntries.get(firstIndex));
    }

    /**
     * Linear scan over the new list; when the anchored row was filtered out, the offset stays as
     * clampScroll left it.
     */
    private void restoreAnchor() {
        if (anchorKey == null) return;
        for (int i = 0; i < visibleEntries.size(); i++) {
            if (keyOf(visibleEntries.get(i)).equals(anchorKey)) {
                scrollOffsetPx = i * LINE_HEIGHT;
                scrollbar.setOffsetPx(scrollOffsetPx);
                return;
            }
        }
    }

    /**
     * An empty list counts as at the boundary. Ascending allows a slack of one row: 50 rows (500
     * px) in a 300-pixel list counts offsets of 190 or more. Descending counts offsets up to 10.
     */
    private boolean isAtBoundary() {
        if (visibleEntries.isEmpty()) return true;
        int total = visibleEntries.size() * LINE_HEIGHT;
        if (isGlobalLogOrderAscending()) {
            return scrollOffsetPx >= total - lastListHeight - LINE_HEIGHT;
        } else {
            return scrollOffsetPx <= LINE_HEIGHT;
        }
    }

    /**
     * Field text is pushed into criteria first. A non-empty box that does not parse is marked as
     * an error, and the to box is also marked when the range is inverted, so the user sees why
     * rows vanish.
     */
    private void applyCriteria() {
        criteria.setSearchText(searchBox.text());
        criteria.setRangeFromText(fromBox.text(), toBox.text());

        boolean fromErr = !fromBox.text().trim().isEmpty() && LogFilterCriteria.parseBoundary(fromBox.text(), true) == null;
        boolean toErr = !toBox.text().trim().isEmpty() && LogFilterCriteria.parseBoundary(toBox.text(), false) == null;
        fromBox.setErrorState(fromErr);
        toBox.setErrorState(toErr || criteria.isRangeInverted());

        final boolean searchEmpty = searchBox.text() == null || searchBox.text().trim().isEmpty();
        final boolean fromEmpty = fromBox.text() == null || fromBox.text().trim().isEmpty();
        final boolean toEmpty = toBox.text() == null || toBox.text().trim().isEmpty();
        // Fast path with no filter text: the worker only copies and, for descending order,
        // reverses, so the source order is kept and no time sort happens.
        if (searchEmpty && fromEmpty && toEmpty) {
            List<LogEntry> src = new ArrayList<>(allEntries);
            final boolean ascending = isGlobalLogOrderAscending();
            startWorker(() -> {
                List<LogEntry> out = new ArrayList<>(src.size());
                out.addAll(src);
                if (!ascending) {
                    Collections.reverse(out);
                }
                return out;
            });
            return;
        }

        // The copy of allEntries and the criteria snapshot are taken here on the calling thread,
        // so the worker never touches lists or criteria that this class keeps changing.
        List<LogEntry> src = new ArrayList<>(allEntries);
        final boolean ascending = isGlobalLogOrderAscending();
        final LogFilterCriteria crit = criteria.snapshot();
        startWorker(() -> {
            List<LogEntry> out = new ArrayList<>();
            for (LogEntry e : src) {
                if (crit.accept(e)) out.add(e);
            }
            // Sorts by time ascending with null times last. After the reverse for descending
            // order, entries without a time come first, e.g. times 3, null, 1 sort to 1, 3, null
            // and then to null, 3, 1.
            out.sort((a, b) -> {
                Instant ta = a.time();
                Instant tb = b.time();
                if (ta == null && tb == null) return 0;
                if (ta == null) return 1;
                if (tb == null) return -1;
                return ta.compareTo(tb);
            });
            if (!ascending) {
                Collections.reverse(out);
            }
            return out;
        });
    }

    /**
     * Reiht den Aufbau der sichtbaren Liste in den Filter-Thread ein; das
     * Ergebnis wird in consumeWorkerResult() uebernommen.
     */
    private void startWorker(ListBuilder builder) {
        workerBusy = true;
        workerStartMs = System.currentTimeMillis();
        pendingVisible = null;
        filterWorker.submit(() -> {
            try {
                List<LogEntry> result = builder.build();
                if (result != null) {
                    pendingVisible = result;
                }
            } catch (Throwable t) {
                workerBusy = false;
            }
        });
    }

    /**
     * Clamps to 0..max(0, rows * LINE_HEIGHT - lastListHeight); e.g. 20 rows in a 300-pixel list
     * allow only offset 0.
     */
    private void clampScroll() {
        int total = visibleEntries.size() * LINE_HEIGHT;
        int vis = lastListHeight;
        if (scrollOffsetPx > Math.max(0, total - vis)) scrollOffsetPx = Math.max(0, total - vis);
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;
    }

    /**
     * True only when the line opens with a bracketed year-month-day hour:minute:second stamp,
     * optionally with a fraction; close <= 1 rejects lines like "[]" or a line with no closing
     * bracket.
     */
    private static boolean rawLineHasFullTimestamp(String rawLine) {
        if (rawLine == null || rawLine.isEmpty()) return false;
        if (rawLine.charAt(0) != '[') return false;
        int close = rawLine.indexOf(']');
        if (close <= 1) return false;
        String inner = rawLine.substring(1, close);
        return inner.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?");
    }

    // latest.log zeigt nie Millisekunden; fuer andere Quellen entscheidet die
    // Client-Einstellung.
    private boolean millisAllowedForThisList() {
        // A null name means no milliseconds. For sources other than latest.log, a missing mod or
        // missing settings allow them, and otherwise the client setting decides.
        try {
            String name = source.displayName();
            if (name == null) return false;
            // latest.log: NIEMALS Millisekunden, egal wo.
            if (name.equalsIgnoreCase("latest.log")) return false;
            // Andere Quellen: erlaubt das Setting.
            PureLog mod = PureLog.getInstance();
            if (mod == null) return true;
            LogSettings cs = mod.getClientLogSettings();
            return cs == null || cs.isLogTimestampMillis();
        } catch (Throwable ignored) {
            // Fail-sicher: im Zweifel KEINE Millisekunden.
            return false;
        }
    }

     /**
      * Greedy word wrap on single spaces: words are added while the line still fits, and a word
      * wider than maxWidth is placed alone on its own line without being split. Empty or null text
      * gives an empty list.
      */
     private static List<String> wrapText(GuiRenderer r, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String candidate = line.length() == 0 ? w : (line + " " + w);
            if (r.textWidth(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0);
                line.append(w);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

     /**
      * Converts the percent setting to a factor with a floor of 0.10, e.g. 85 gives 0.85 and 5
      * gives 0.10; missing mod or settings give 1.0.
      */
     private float logScale() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return 1.0f;
        LogSettings s = mod.getClientLogSettings();
        if (s == null) return 1.0f;
        int pct = s.getLogViewFontScalePct();
        return Math.max(0.10f, pct / 100.0f);
    }

    /**
     * Puffer zur Quelle: latest.log bzw. purelog.log, sonst null.
     */
    private LogBuffer bufferForThisSource() {
        // Only the two named sources have a buffer; the result feeds the at-capacity check in
        // render, which is skipped when this is null.
        PureLog mod = PureLog.getInstance();
        if (mod == null) return null;
        String name = source.displayName();
        if (name == null) return null;
        if (name.equalsIgnoreCase("latest.log")) return mod.getLatestBuffer();
        if (name.equalsIgnoreCase("purelog.log")) return mod.getPurelogBuffer();
        return null;
    }

    /**
     * Uses the live list sizes, not the lastCount fields: 40 of 200 shows the filtered message
     * with both numbers, while 200 of 200 shows the total alone.
     */
    private String countText() {
        int total = allEntries.size();
        int filtered = visibleEntries.size();
        if (filtered < total) {
            return PureSync.textTranslatable("purelog.logviewer.count.filtered", filtered, total).value().getString();
        } else {
            return PureSync.textTranslatable("purelog.logviewer.count", total).value().getString();
        }
    }

    /**
     * A scale of exactly 1.0 takes the plain draw call; any other value draws scaled.
     */
    private static void drawLogText(GuiRenderer r, String text, int x, int y, float scale, int color) {
        if (scale == 1.0f) r.drawText(text, x, y, color);
        else r.drawTextScaled(text, x, y, scale, color);
    }

    /**
     * Width is rounded after scaling, e.g. 101 px at 0.5 gives 51.
     */
    private static int scaledWidth(GuiRenderer r, String text, float scale) {
        if (scale == 1.0f) return r.textWidth(text);
        return Math.round(r.textWidth(text) * scale);
    }

     /**
      * Foreground variant: row hover and tooltips are enabled.
      */
     public void render(GuiRenderer r, GuiInput in, int x, int y, int w, int h, float partialTicks) {
        render(r, in, x, y, w, h, partialTicks, false);
    }

    /**
     * {@code inBackground}: der Block liegt im Hintergrund - keine Hover-Zeile
     * und keine Tooltips.
     */
    public void render(GuiRenderer r, GuiInput in, int x, int y, int w, int h, float partialTicks, boolean inBackground) {
        // Pending results and source changes are handled before drawing, so the frame shows the
        // newest list; limit icons are cleared each frame and refilled below.
        flushPendingApply();
        refreshIfDue();
        // Geaenderte Quell-Revision erkennen und automatisch neu laden.
        checkSourceRevision();
        limitIcons.clear();
        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);
        int pad = PADDING;
        int labelW = 40;
        int gapBtns = 4;
        int rowY = y + pad;
        // Titelzeile mit optionalem Oeffnen-Button.
        int openX = -1, openY = -1;
        // The title row takes 12 pixels. The open button appears only with a non-empty title and a
        // target path, and its y is stored for the click and tooltip tests, which otherwise keep
        // the last stored value.
        if (!headerTitle.isEmpty()) {
            r.drawText(headerTitle, x + pad, rowY, COLOR_INFO);
            if (openTargetPath != null) {
                openX = x + w - pad - OPEN_W;
                openY = rowY - 1;
                lastOpenButtonY = openY;
                boolean openHover = in.isMouseOver(openX, openY, OPEN_W, FIELD_H);
                r.drawRect(openX, openY, OPEN_W, FIELD_H, openHover ? COLOR_OPEN_BG_HOVER : COLOR_OPEN_BG);
                r.drawBorder(openX, openY, OPEN_W, FIELD_H, 1, openHover ? COLOR_OPEN_BORDER_HOVER : COLOR_OPEN_BORDER);
                r.drawTexture(OPEN_ICON, openX + 1, openY + 1, 14, 12, PSTint.WHITE);
            }
            rowY += 12;
        }
        // Hinweis in Warngelb, mit Wortumbruch.
        if (!headerHint.isEmpty()) {
            // The hint is wrapped to the panel's inner width, one 12-pixel row per wrapped line.
            java.util.List<String> hintLines = wrapText(r, headerHint, w - 2 * pad);
            for (String line : hintLines) {
                r.drawText(line, x + pad, rowY, COLOR_WARN_HINT);
                rowY += 12;
            }
        }
        // Fixed stacking: a 4-pixel gap, the search row, the range row (each FIELD_H + 6), then
        // the list 6 pixels lower, at least 20 pixels tall down to the bottom padding.
        rowY += 4;
        int searchRowY = rowY;
        rowY += FIELD_H + 6;
        int rangeRowY = rowY;
        rowY += FIELD_H + 6;
        int listX = x + pad;
        int listY = rowY + 6;
        int scrollbarW = 8;
        // Leaves room on the right for the 8-pixel scrollbar plus a 2-pixel gap.
        int listW = w - 2 * pad - scrollbarW - 2;
        int listH = Math.max(20, y + h - pad - listY);
        lastListHeight = listH;
        lastListX = listX;
        lastListY = listY;
        lastListW = listW;
        lastListH = listH;
        // Buttons are laid out right to left (refresh, reset, order), 4 pixels apart; the search
        // box fills the space between the checkbox and the order button, but is never narrower
        // than 60 pixels.
        refreshButton.setBoundsRightAligned(r, x + w - pad, searchRowY, FIELD_H);
        int refreshLeft = refreshButton.x();
        resetButton.setBoundsRightAligned(r, refreshLeft - gapBtns, searchRowY, FIELD_H);
        int resetLeft = resetButton.x();
        orderButton.setBoundsRightAligned(r, resetLeft - gapBtns, searchRowY, FIELD_H);
        int orderLeft = orderButton.x();
        r.drawText(PureSync.textTranslatable("purelog.logviewer.search").value().getString(), x + pad, searchRowY + 3, COLOR_TEXT_DIM);
        syntaxCbX = x + pad + labelW;
        syntaxCbY = searchRowY + 1;
        drawSyntaxCheckbox(r, in, syntaxCbX, syntaxCbY);
        int searchX = syntaxCbX + SYNTAX_CB_SIZE + 4;
        int searchRightLimit = orderLeft - gapBtns - 4;
        int searchW = Math.max(60, searchRightLimit - searchX);
        searchBox.setBounds(searchX, searchRowY, searchW, FIELD_H);
        searchBox.render(r, in);
        resetButton.render(r, in);
        refreshButton.render(r, in);
        orderButton.render(r, in);
        int tsW = r.textWidth(FIELD_REFERENCE) + 12;
        r.drawText(PureSync.textTranslatable("purelog.logviewer.from").value().getString(), x + pad, rangeRowY + 3, COLOR_TEXT_DIM);
        int fromX = x + pad + labelW;
        fromBox.setBounds(fromX, rangeRowY, tsW, FIELD_H);
        fromBox.render(r, in);
        int toLabelX = fromX + tsW + gapBtns + 4;
        r.drawText(PureSync.textTranslatable("purelog.logviewer.to").value().getString(), toLabelX, rangeRowY + 3, COLOR_TEXT_DIM);
        int toX = toLabelX + labelW;
        toBox.setBounds(toX, rangeRowY, tsW, FIELD_H);
        toBox.render(r, in);
        calendarButton.setBounds(toX + tsW + 6, rangeRowY, CAL_W, FIELD_H);
        calendarButton.render(r, in);
        // The count is drawn at 0.75 scale, right-aligned with 14 pixels reserved, plus 14 more
        // for the limit icon when the buffer is full. It is pushed right of the calendar button
        // and dropped entirely if it would then overflow the panel.
        String countText = countText();
        float countScale = 0.75f;
        int countW = Math.round(r.textWidth(countText) * countScale);
        LogBuffer bufForLimit = bufferForThisSource();
        // At capacity when size has reached capacity; the icon receives capacity and oldest
        // timestamp for its own display.
        boolean atLimit = bufForLimit != null && bufForLimit.size() >= bufForLimit.capacity();
        int rightReserve = 14 + (atLimit ? 14 : 0);
        int countRight = x + w - pad - rightReserve;
        int countX = countRight - countW;
        int minXForCount = toX + tsW + CAL_W + 12;
        if (countX < minXForCount) countX = minXForCount;
        if (countX + countW <= x + w - pad) {
            r.drawTextScaled(countText, countX, rangeRowY + 3, countScale, COLOR_TEXT_DIM);
        }
        if (atLimit) {
            int iconX = countX + countW + 6;
            int iconY = rangeRowY + 3;
            limitIcons.add(iconX, iconY, bufForLimit.capacity(), bufForLimit.oldestTimestamp());
        }
        r.drawRect(listX, listY, listW, listH, 0x40000000);
        // TABLE ist der Default; sonst die klassische Zeilenliste.
        if (logLayout() == de.vallenix.purelog.core.LogDisplayLayout.TABLE) {
            boolean useMillis = millisAllowedForThisList();
            tableRenderer.setDropdownSource(visibleEntries);
            tableRenderer.render(r, in, visibleEntries, listX, listY, listW, listH, showDate, useMillis, logScale());
            if (!inBackground) {
                renderTooltip(r, in, x, y, w, h);
                // Resetting the tooltip flag before the row tooltip means a box only counts as
                // visible in the frame it was drawn; passing -1 shows no row tooltip in table
                // mode.
                hoverBoxVisible = false;
                renderRowHoverTooltip(r, in, x, y, w, h, -1);
                renderOpenButtonTooltip(r, in, x, y, w, h);
            } else {
                hoverBoxVisible = false;
            }
            // Drawn after the list and tooltips so the calendar sits on top of them.
            if (calendarWidget.isOpen()) {
                calendarWidget.render(r, in, r.screenWidthHint(), r.screenHeightHint());
            }
            renderSyntaxCheckboxTooltip(r, in, x, y, w, h);
            // Lade-Overlay: ab SPINNER_DELAY_MS ein Abdunkeln der eigenen
            // Log-Liste (nicht des ganzen Fensters).
            boolean filterWorkingT = workerBusy && workerStartMs != 0L
                    && System.currentTimeMillis() - workerStartMs >= SPINNER_DELAY_MS;
            if (filterWorkingT) {
                r.drawRect(listX, listY, listW, listH, COLOR_LOADING_BG);
                int spinnerCx = listX + listW / 2;
                int spinnerCy = listY + listH / 2;
                PixelSpinner.draw(r, spinnerCx, spinnerCy, 10, 3, 8, COLOR_INFO);
            }
            limitIcons.draw(r, in);
            return;
        }
        // One extra row covers a partly shown row at the bottom: a 95-pixel list gives 95 / 10 + 1
        // = 10 rows.
        int firstIndex = scrollOffsetPx / LINE_HEIGHT;
        int visibleCount = (listH / LINE_HEIGHT) + 1;
        float logScale = logScale();
        // Moves scaled text down to centre it in the row, e.g. text height 9 at scale 0.5 gives
        // (int)(9 * 0.5 / 2) = 2 pixels.
        int baselineOffset = (logScale == 1.0f) ? 0 : (int) (r.textHeight() * (1.0f - logScale) / 2.0f);
        int hoverIndex = -1;
        // The list's bottom edge is exclusive; mouse y plus scroll offset, divided by row height,
        // gives the row, e.g. 25 pixels into the list at offset 40 is row 6.
        if (!inBackground && in.mouseX() >= listX && in.mouseX() <= listX + listW && in.mouseY() >= listY && in.mouseY() < listY + listH) {
            int relY = (in.mouseY() - listY) + scrollOffsetPx;
            int idx = relY / LINE_HEIGHT;
            if (idx >= 0 && idx < visibleEntries.size()) hoverIndex = idx;
        }
        // Uses the box recorded in the previous frame, since this frame's tooltip has not been
        // drawn yet.
        boolean mouseInHoverBox = hoverBoxVisible
                && in.mouseX() >= lastHoverBoxX && in.mouseX() <= lastHoverBoxX + lastHoverBoxW
                && in.mouseY() >= lastHoverBoxY && in.mouseY() <= lastHoverBoxY + lastHoverBoxH;
        // A new row restarts the tooltip delay. Leaving the list keeps the current hover while the
        // pointer sits inside that row's tooltip.
        if (hoverIndex >= 0) {
            if (hoverIndex != rowHoverIndex) {
                rowHoverIndex = hoverIndex;
                rowHoverStartMs = System.currentTimeMillis();
            }
        } else if (!mouseInHoverBox) {
            rowHoverIndex = -1;
            rowHoverStartMs = 0;
        }
        for (int i = 0; i < visibleCount; i++) {
            int idx = firstIndex + i;
            if (idx >= visibleEntries.size()) break;
            LogEntry e = visibleEntries.get(idx);
            // Position depends on the absolute index, so the top row is partly above the list when
            // the offset is not a multiple of the row height.
            int ly = listY + (idx * LINE_HEIGHT) - scrollOffsetPx;
            int color = colorFor(e.level());
            boolean rowHover = (idx == hoverIndex);
            if (rowHover) {
                r.drawRect(listX, ly, listW, LINE_HEIGHT, COLOR_ROW_HOVER);
                r.drawBorder(listX, ly, listW, LINE_HEIGHT, 1, COLOR_ROW_HOVER_BORDER);
            }
            int textX = listX + 4;
            // Beginnt die Anzeigezeile schon mit "[", steht die Zeit bereits
            // darin - dann keine zweite Zeit davor zeichnen.
            String displayLine = e.toDisplayLineWithFallbackTime(millisAllowedForThisList());
            boolean displayStartsWithTimestamp = displayLine != null && displayLine.startsWith("[");
            // Without a leading bracket the time is drawn as a separate prefix, or a red
            // placeholder when the entry has none, and the message text starts 4 pixels after it.
            if (!displayStartsWithTimestamp) {
                if (!e.hasTime()) {
                    String missingMark = "--:--:--";
                    drawLogText(r, missingMark, textX, ly + 1 + baselineOffset, logScale, 0xFFFF5555);
                    textX += scaledWidth(r, missingMark, logScale) + 4;
                } else {
                    LocalDateTime dt = LocalDateTime.ofInstant(e.time(), ZoneId.systemDefault());
                    String ts = showDate ? dt.format(DATE_TIME_FMT) : dt.format(TIME_FMT);
                    drawLogText(r, ts, textX, ly + 1 + baselineOffset, logScale, COLOR_TEXT_DIM);
                    textX += scaledWidth(r, ts, logScale) + 4;
                }
            }
            int availablePx = listW - (textX - listX);
            // Width is converted to unscaled units because truncation measures unscaled text: 300
            // pixels at scale 0.5 allow 600, with a floor of 20.
            int effectiveMaxW = (logScale == 1.0f) ? availablePx : Math.max(20, (int) (availablePx / logScale));
            String line = formatEntryFromLine(displayLine, effectiveMaxW, r);
            drawLogText(r, line, textX, ly + 1 + baselineOffset, logScale, color);
        }
        // The offset is pushed into the scrollbar and read back after render, so a drag handled
        // inside the scrollbar's render ends up in scrollOffsetPx.
        scrollbar.setBounds(x + w - pad - scrollbarW, listY, scrollbarW, listH);
        scrollbar.setContentSize(visibleEntries.size() * LINE_HEIGHT, listH);
        scrollbar.setOffsetPx(scrollOffsetPx);
        scrollbar.render(r, in);
        scrollOffsetPx = scrollbar.offsetPx();
        if (!inBackground) {
            renderTooltip(r, in, x, y, w, h);
            hoverBoxVisible = false;
            renderRowHoverTooltip(r, in, x, y, w, h, rowHoverIndex);
            renderOpenButtonTooltip(r, in, x, y, w, h);
        } else {
            hoverBoxVisible = false;
        }
        if (calendarWidget.isOpen()) {
            calendarWidget.render(r, in, r.screenWidthHint(), r.screenHeightHint());
        }
        // Filter-Ladeanzeige: ab SPINNER_DELAY_MS nach Start eine Abdunklung
        // ueber der Log-Liste (nicht ueber das ganze Fenster).
        boolean filterWorking = workerBusy && workerStartMs != 0L
                && System.currentTimeMillis() - workerStartMs >= SPINNER_DELAY_MS;
        if (filterWorking) {
            r.drawRect(listX, listY, listW, listH, COLOR_LOADING_BG);
            int spinnerCx = listX + listW / 2;
            int spinnerCy = listY + listH / 2;
            PixelSpinner.draw(r, spinnerCx, spinnerCy, 10, 3, 8, COLOR_INFO);
        }
        // The help text is split at newlines with blank lines kept, and each line is wrapped to
        // 360 pixels; the box opens 8 pixels below-right of the mouse and is shifted to stay
        // inside the panel.
        if (!inBackground && in.isMouseOver(syntaxCbX - 1, syntaxCbY - 1, SYNTAX_CB_SIZE + 2, SYNTAX_CB_SIZE + 2)) {
            String tip = LangFallback.tr("purelog.logviewer.search.help.text", "Suchfeld-Hilfe");
            List<String> lines = new java.util.ArrayList<>();
            for (String rawLine : tip.split("\\n", -1)) {
                if (rawLine.isEmpty()) { lines.add(""); continue; }
                java.util.List<String> wrapped = wrapText(r, rawLine, 360);
                if (wrapped.isEmpty()) lines.add("");
                else lines.addAll(wrapped);
            }
            int boxW = 0;
            for (String line : lines) {
                boxW = Math.max(boxW, r.textWidth(line));
            }
            boxW += 12;
            int lineH = r.textHeight() + 2;
            int boxH = lines.size() * lineH + 8;
            int tx = in.mouseX() + 8;
            int ty = in.mouseY() + 8;
            if (tx + boxW > x + w) tx = x + w - boxW;
            if (ty + boxH > y + h) ty = y + h - boxH;
            if (tx < x) tx = x;
            if (ty < y) ty = y;
            r.drawRect(tx, ty, boxW, boxH, COLOR_TOOLTIP_BG);
            r.drawBorder(tx, ty, boxW, boxH, 1, COLOR_TOOLTIP_BORDER);
            int ly = ty + 4;
            for (String line : lines) {
                r.drawText(line, tx + 6, ly, COLOR_TOOLTIP_TEXT);
                ly += lineH;
            }
        }
        // Drawn last so limit icons appear above the list and the overlay.
        limitIcons.draw(r, in);
    }

    /**
     * Log-Darstellung aus den Client-Einstellungen; TABLE ist der Default.
     */
    private de.vallenix.purelog.core.LogDisplayLayout logLayout() {
        // Any failure while reading settings, or a null at any step, falls back to TABLE.
        try {
            de.vallenix.purelog.PureLog mod = de.vallenix.purelog.PureLog.getInstance();
            if (mod == null) return de.vallenix.purelog.core.LogDisplayLayout.TABLE;
            de.vallenix.purelog.core.LogSettings s = mod.getClientLogSettings();
            if (s == null) return de.vallenix.purelog.core.LogDisplayLayout.TABLE;
            de.vallenix.purelog.core.LogDisplayLayout l = s.getLogDisplayLayout();
            return l == null ? de.vallenix.purelog.core.LogDisplayLayout.TABLE : l;
        } catch (Throwable t) {
            return de.vallenix.purelog.core.LogDisplayLayout.TABLE;
        }
    }

    /** Kopiert die Originalzeile eines bestimmten Eintrags in die Zwischenablage. */
    private void onCopyHoveredEntry(LogEntry e) {
        // Same copy rule as onCopyHovered, but for a given entry; a null entry does nothing.
        if (e == null) return;
        String text = e.toOriginalLine();
        try {
            PureSync.setClipboard(text == null ? "" : text);
        } catch (Throwable ignored) { }
    }

    /**
     * Table-mode counterpart of the help tooltip drawn in render's line branch, with the same
     * wrapping and panel clamping.
     */
    private void renderSyntaxCheckboxTooltip(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        if (!in.isMouseOver(syntaxCbX - 1, syntaxCbY - 1, SYNTAX_CB_SIZE + 2, SYNTAX_CB_SIZE + 2)) return;
        String tip = LangFallback.tr("purelog.logviewer.search.help.text", "Suchfeld-Hilfe");
        List<String> lines = new java.util.ArrayList<>();
        for (String rawLine : tip.split("\\n", -1)) {
            if (rawLine.isEmpty()) { lines.add(""); continue; }
            java.util.List<String> wrapped = wrapText(r, rawLine, 360);
            if (wrapped.isEmpty()) lines.add("");
            else lines.addAll(wrapped);
        }
        int boxW = 0;
        for (String line : lines) {
            boxW = Math.max(boxW, r.textWidth(line));
        }
        boxW += 12;
        int lineH = r.textHeight() + 2;
        int boxH = lines.size() * lineH + 8;
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        if (tx + boxW > x + w) tx = x + w - boxW;
        if (ty + boxH > y + h) ty = y + h - boxH;
        if (tx < x) tx = x;
        if (ty < y) ty = y;
        r.drawRect(tx, ty, boxW, boxH, COLOR_TOOLTIP_BG);
        r.drawBorder(tx, ty, boxW, boxH, 1, COLOR_TOOLTIP_BORDER);
        int ly = ty + 4;
        for (String line : lines) {
            r.drawText(line, tx + 6, ly, COLOR_TOOLTIP_TEXT);
            ly += lineH;
        }
    }

    /**
     * Recomputes the button x from the panel bounds and reuses the y stored during render, so it
     * matches where the button was drawn.
     */
    private void renderOpenButtonTooltip(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        if (openTargetPath == null) return;
        int openX = x + w - PADDING - OPEN_W;
        int openY = lastOpenButtonY;
        if (!in.isMouseOver(openX, openY, OPEN_W, FIELD_H)) return;
        String tip = PureSync.textTranslatable("purelog.logviewer.button.open").value().getString();
        int tw = r.textWidth(tip) + 8;
        int th = r.textHeight() + 6;
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        if (tx + tw > x + w) tx = x + w - tw;
        if (ty + th > y + h) ty = y + h - th;
        r.drawRect(tx, ty, tw, th, COLOR_TOOLTIP_BG);
        r.drawBorder(tx, ty, tw, th, 1, COLOR_TOOLTIP_BORDER);
        r.drawText(tip, tx + 4, ty + 3, COLOR_TOOLTIP_TEXT);
    }

    /**
     * Waits HOVER_ORIGINAL_DELAY_MS after the hover started; LogEntryTooltip.draw returns x, y,
     * width and height, which are stored so the hover survives while the pointer crosses onto the
     * box.
     */
    private void renderRowHoverTooltip(GuiRenderer r, GuiInput in, int x, int y, int w, int h, int hoverIndex) {
        if (hoverIndex < 0 || hoverIndex >= visibleEntries.size()) return;
        long dt = System.currentTimeMillis() - rowHoverStartMs;
        if (dt < HOVER_ORIGINAL_DELAY_MS) return;
        LogEntry e = visibleEntries.get(hoverIndex);
        String original = e.toOriginalLine();
        int[] box = LogEntryTooltip.draw(r, in, original, x, y, w, h, getClass().getName());
        if (box != null && box.length >= 4) {
            lastHoverBoxX = box[0]; lastHoverBoxY = box[1]; lastHoverBoxW = box[2]; lastHoverBoxH = box[3];
            hoverBoxVisible = true;
        }
    }

    /**
     * Priority when buttons overlap: reset, refresh (only if enabled), calendar, order. Any change
     * of target restarts the delay, and a disabled target shows nothing.
     */
    private void renderTooltip(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        ButtonWidget hovered = null;
        if (resetButton.isMouseOver(in)) hovered = resetButton;
        else if (refreshButton.isMouseOver(in) && refreshButton.isEnabled()) hovered = refreshButton;
        else if (calendarButton.isMouseOver(in)) hovered = calendarButton;
        else if (orderButton.isMouseOver(in)) hovered = orderButton;
        if (hovered != hoveredButton) {
            hoveredButton = hovered;
            hoverStartMs = System.currentTimeMillis();
        }
        if (hovered == null || !hovered.isEnabled()) return;
        long dt = System.currentTimeMillis() - hoverStartMs;
        if (dt < TOOLTIP_DELAY_MS) return;
        String text = hovered.label();
        int tw = r.textWidth(text) + 8;
        int th = r.textHeight() + 6;
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        if (tx + tw > x + w) tx = x + w - tw;
        if (ty + th > y + h) ty = y + h - th;
        r.drawRect(tx, ty, tw, th, COLOR_TOOLTIP_BG);
        r.drawBorder(tx, ty, tw, th, 1, COLOR_TOOLTIP_BORDER);
        r.drawText(text, tx + 4, ty + 3, COLOR_TOOLTIP_TEXT);
    }

     /**
      * The five handled levels get fixed colors; any other value throws.
      */
     private int colorFor(LogLevel level) {
        return switch (level) {
            case ERROR -> COLOR_ERROR; case WARN -> COLOR_WARN; case INFO -> COLOR_INFO;
            case DEBUG -> COLOR_DEBUG; case TRACE -> COLOR_TRACE;
            default -> throw new IllegalStateException("Unexpected value");
        };
    }

    /**
     * Passes the same millisecond choice as render, so measurement and drawing use identical text.
     */
    private String formatEntry(LogEntry e, int maxWidth, GuiRenderer r) {
        // Misst und kuerzt dieselbe Anzeigezeile, die render() zeichnet.
        return formatEntryFromLine(e.toDisplayLineWithFallbackTime(millisAllowedForThisList()), maxWidth, r);
    }

    /**
     * Keeps 8 pixels of margin. If the line does not fit, characters are removed from the end
     * until the text plus "..." fits or four characters remain, so the result can still overflow
     * when maxWidth is very small.
     */
    private String formatEntryFromLine(String rawLine, int maxWidth, GuiRenderer r) {
        if (rawLine == null || rawLine.isEmpty()) return "";
        if (r.textWidth(rawLine) <= maxWidth - 8) return rawLine;
        String s = rawLine;
        while (s.length() > 4 && r.textWidth(s + "...") > maxWidth - 8) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

     /**
      * An open calendar takes every click. Otherwise order decides who gets it: checkbox, buttons,
      * open icon, text fields, table, row click, scrollbar. Every path returns true, so the click
      * is always consumed.
      */
     public boolean mouseClicked(GuiInput in, GuiRenderer r, int x, int y, int w, int h) {
        if (calendarWidget.isOpen()) {
            calendarWidget.mouseClicked(in, r);
            return true;
        }
        // Toggling syntax re-filters immediately rather than after the debounce.
        if (in.wasLeftClick(syntaxCbX - 1, syntaxCbY - 1, SYNTAX_CB_SIZE + 2, SYNTAX_CB_SIZE + 2)) {
            syntaxEnabled = !syntaxEnabled;
            criteria.setSearchSyntaxEnabled(syntaxEnabled);
            applyCriteria();
            return true;
        }
        if (resetButton.mouseClicked(in)) return true;
        if (refreshButton.mouseClicked(in)) return true;
        if (calendarButton.mouseClicked(in)) return true;
        if (orderButton.mouseClicked(in)) return true;
        if (openTargetPath != null) {
            int openX = x + w - PADDING - OPEN_W;
            int openY = lastOpenButtonY;
            if (in.wasLeftClick(openX, openY, OPEN_W, FIELD_H)) {
                onOpen();
                return true;
            }
        }
        // Every field sees the click so focus can move; a change in focus, e.g. clicking out of
        // the search box, re-filters at once.
        boolean wasSearchFocused = searchBox.isFocused();
        boolean wasFromFocused = fromBox.isFocused();
        boolean wasToFocused = toBox.isFocused();
        boolean searchHit = searchBox.mouseClicked(in, r);
        boolean fromHit = fromBox.mouseClicked(in, r);
        boolean toHit = toBox.mouseClicked(in, r);
        if (wasSearchFocused != searchBox.isFocused() || wasFromFocused != fromBox.isFocused() || wasToFocused != toBox.isFocused()) {
            applyCriteria();
        }
        if (searchHit || fromHit || toHit) return true;
        boolean table = logLayout() == de.vallenix.purelog.core.LogDisplayLayout.TABLE;
        if (table) {
            if (tableRenderer.mouseClicked(in)) return true;
        }
        // Line mode maps the click through scroll offset and row height; table mode asks the table
        // which row is hovered.
        if (in.wasLeftClick(lastListX, lastListY, lastListW, lastListH)) {
            int relY = (in.mouseY() - lastListY) + scrollOffsetPx;
            int idx = relY / LINE_HEIGHT;
            // The table lays out its own rows (header, row height, column filters), so it maps the click.
            LogEntry hit = table ? tableRenderer.hoveredRow(in) : idx >= 0 && idx < visibleEntries.size() ? visibleEntries.get(idx) : null;
            if (hit != null) {
                if (onEntryClicked != null) onEntryClicked.onClick(hit);
                return true;
            }
        }
        if (scrollbar.mouseClicked(in)) return true;
        return true;
    }

     /**
      * Focused fields get the drag first so a text selection stays with its field; unfocused
      * fields only see it after the table declined.
      */
     public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        if (calendarWidget.isOpen() && calendarWidget.mouseDragged(in, r)) return true;
        // Fokussierte Textfelder zuerst.
        if (searchBox.isFocused() && searchBox.mouseDragged(in, r)) { requestApplyCriteria(); return true; }
        if (fromBox.isFocused() && fromBox.mouseDragged(in, r)) { requestApplyCriteria(); return true; }
        if (toBox.isFocused() && toBox.mouseDragged(in, r)) { requestApplyCriteria(); return true; }
        // Tabellen-Drag.
        if (logLayout() == de.vallenix.purelog.core.LogDisplayLayout.TABLE && tableRenderer.mouseDragged(in)) return true;
        if (searchBox.mouseDragged(in, r)) { requestApplyCriteria(); return true; }
        if (fromBox.mouseDragged(in, r)) { requestApplyCriteria(); return true; }
        if (toBox.mouseDragged(in, r)) { requestApplyCriteria(); return true; }
        if (scrollbar.mouseDragged(in)) { scrollOffsetPx = scrollbar.offsetPx(); return true; }
        return false;
    }

     /**
      * Ending a table drag consumes the release. Otherwise all three text fields are released
      * unconditionally, and only a scrollbar drag reports the event as handled.
      */
     public boolean mouseReleased(GuiInput in) {
        if (calendarWidget.isOpen() && calendarWidget.mouseReleased(in)) return true;
        // Laufenden Tabellen-Drag beenden.
        if (logLayout() == de.vallenix.purelog.core.LogDisplayLayout.TABLE) {
            boolean wasDragging = tableRenderer.isDragging();
            tableRenderer.mouseReleased();
            if (wasDragging) return true;
        }
        searchBox.mouseReleased();
        fromBox.mouseReleased();
        toBox.mouseReleased();
        if (scrollbar.isDragging()) { scrollbar.mouseReleased(); return true; }
        return false;
    }

     /**
      * Table mode always consumes the wheel. Line mode moves three rows per notch against delta,
      * e.g. delta 1 gives a step of -30 pixels.
      */
     public boolean mouseScrolled(GuiInput in, double delta) {
        if (calendarWidget.isOpen() && calendarWidget.mouseScrolled(in, delta)) return true;
        if (logLayout() == de.vallenix.purelog.core.LogDisplayLayout.TABLE) {
            // Im Tabellenmodus scrollt nur der Tabellen-Renderer.
            if (tableRenderer.mouseScrolled(in, delta)) return true;
            return true;
        }
        int step = (int) (-delta * LINE_HEIGHT * 3);
        scrollbar.scrollBy(step);
        scrollOffsetPx = scrollbar.offsetPx();
        return true;
    }

     /**
      * Text edits are debounced through requestApplyCriteria; an open calendar takes every key.
      */
     public boolean keyPressed(int key, int scan, int mods) {
        if (calendarWidget.isOpen()) { calendarWidget.keyPressed(key, scan, mods); return true; }
        if (searchBox.keyPressed(key, mods)) { requestApplyCriteria(); return true; }
        if (fromBox.keyPressed(key, mods))  { requestApplyCriteria(); return true; }
        if (toBox.keyPressed(key, mods))    { requestApplyCriteria(); return true; }
        return false;
    }

     /**
      * With the calendar open it decides alone. Ctrl+C is tried as a row copy first, in table or
      * line mode; an edit in the focused field filters at once, while an edit accepted by an
      * unfocused field is debounced.
      */
     public boolean keyPressedWithCtrl(int key, GuiInput in) {
        if (calendarWidget.isOpen()) return calendarWidget.keyPressedWithCtrl(key, in);
        if (key == 0x43) {
            // Strg+C: kopiert die Zeile unter der Maus.
            if (logLayout() == de.vallenix.purelog.core.LogDisplayLayout.TABLE) {
                if (tableRenderer.copyHoveredRow(visibleEntries, in)) return true;
            } else if (rowHoverIndex >= 0 && rowHoverIndex < visibleEntries.size()) {
                onCopyHovered();
                return true;
            }
        }
        // Fokussiertes Feld hat Vorrang und wendet den Filter sofort an.
        if (searchBox.isFocused() && searchBox.keyPressedWithCtrl(key, in)) { applyCriteria(); return true; }
        if (fromBox.isFocused()   && fromBox.keyPressedWithCtrl(key, in))   { applyCriteria(); return true; }
        if (toBox.isFocused()     && toBox.keyPressedWithCtrl(key, in))     { applyCriteria(); return true; }
        // Sonst jedes Feld versuchen, Filter verzoegert anwenden.
        if (searchBox.keyPressedWithCtrl(key, in)) { requestApplyCriteria(); return true; }
        if (fromBox.keyPressedWithCtrl(key, in))  { requestApplyCriteria(); return true; }
        if (toBox.keyPressedWithCtrl(key, in))    { requestApplyCriteria(); return true; }
        return false;
    }

     /**
      * An open calendar takes every character; each accepted character only pushes the debounce
      * deadline.
      */
     public boolean charTyped(char c, int mods) {
        if (calendarWidget.isOpen()) { calendarWidget.charTyped(c, mods); return true; }
        if (searchBox.charTyped(c)) { requestApplyCriteria(); return true; }
        if (fromBox.charTyped(c)) { requestApplyCriteria(); return true; }
        if (toBox.charTyped(c)) { requestApplyCriteria(); return true; }
        return false;
    }

     /**
      * Reports false while the calendar is open, even if one of the boxes still holds focus.
      */
     public boolean isTextFieldFocused() {
        if (calendarWidget.isOpen()) return false;
        return searchBox.isFocused() || fromBox.isFocused() || toBox.isFocused();
    }

    /**
     * The border turns green when syntax is on, and the tick is drawn from single pixels in two
     * diagonal strokes of 4 and 5 pixels.
     */
    private void drawSyntaxCheckbox(GuiRenderer r, GuiInput in, int x, int y) {
        boolean hover = in.isMouseOver(x - 1, y - 1, SYNTAX_CB_SIZE + 2, SYNTAX_CB_SIZE + 2);
        int bg = hover ? COLOR_OPEN_BG : 0xFF1A1A1A;
        int border = syntaxEnabled ? 0xFF55FF55 : COLOR_BORDER;
        r.drawRect(x, y, SYNTAX_CB_SIZE, SYNTAX_CB_SIZE, bg);
        r.drawBorder(x, y, SYNTAX_CB_SIZE, SYNTAX_CB_SIZE, 1, border);
        if (syntaxEnabled) {
            // Haekchen aus Einzelpixeln.
            int c = 0xFF55FF55;
            for (int i = 0; i < 4; i++) r.drawRect(x + 2 + i, y + 6 + i, 1, 1, c);
            for (int i = 0; i < 5; i++) r.drawRect(x + 6 + i, y + 9 - i, 1, 1, c);
        }
    }

    /**
     * Receives the entry under a left click in the list; the view skips the call when no handler
     * was given.
     */
    public interface EntryClickHandler { void onClick(LogEntry entry); }
}
