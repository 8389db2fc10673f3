/*
 * Shows log entries for a list of sub-tabs, taken either from local files read on a background
 * thread or from the client-side mirror of server logs, with a search field, a from/to time range
 * and a list or table view. The full source rows sit in allEntries. applyCriteria copies them and
 * hands filtering and ordering to a single worker thread, which leaves the result in
 * pendingVisible. consumeWorkerResult then moves that result into visibleEntries at the start of
 * each render and fixes the scroll position. refreshIfDue polls the mirror revision or the
 * PureLogState display generation at most once per interval. Text input only schedules a debounced
 * apply. While a reload confirmation dialog is open, it takes over both drawing and input.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebug;
import de.vallenix.purelog.client.ClientLogSyncState;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.client.PureLogState;
import de.vallenix.purelog.core.LangFallback;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogDisplayLayout;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFileReader;
import de.vallenix.purelog.core.LogFilterCriteria;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.CalendarWidget;
import de.vallenix.purelog.gui.view.widgets.LimitIconRequests;
import de.vallenix.purelog.gui.view.widgets.PixelSpinner;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;
import de.vallenix.purelog.network.ServerLogRequestPacket;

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
 * Abstrakte Basis fuer Log-Tabs (Server-Spiegel oder lokale Dateien).
 * Enthaelt Unter-Tab-Leiste, Such-/Datum-/Zeit-Filter und die
 * scrollbare Log-Ansicht (Liste oder Tabelle).
 */
public abstract class LogViewerTabView implements TabView {

    /** Mindestabstand zwischen zwei Aktualisierungen. */
    protected static final long REFRESH_INTERVAL_MS = 1000L;
    /**
     * Time the mouse must rest on one of the four control buttons before renderTooltip shows its
     * label; compared against hoverStartMs.
     */
    private static final long TOOLTIP_DELAY_MS = 500L;

    // Von diesem Tab verwendete Sprachkeys:
    //   purelog.logviewer.button.refresh / .reset / .calendar / .order / .open
    //   purelog.logviewer.search, purelog.logviewer.from, purelog.logviewer.to, purelog.logviewer.empty.server
    //   purelog.logviewer.refresh.confirm.* / .client.reload.confirm.* / .search.help.text
    //   purelog.logviewer.count(.filtered) / purelog.gui.ok / purelog.settings.dirty.cancel

    private static final long HOVER_ORIGINAL_DELAY_MS = 500L;

    /**
     * Pixel height of one list row. Scroll offsets, content sizes and hit tests in the list layout
     * all divide or multiply by it, so an offset of 235 px puts row 23 at the top.
     */
    private static final int LINE_HEIGHT = 10;
    /**
     * Inner margin between the panel edge and every row of controls, also used by the click
     * geometry in mouseClicked.
     */
    private static final int PADDING = 6;
    /**
     * Height shared by text boxes, buttons, sub-tab chips and the open button; the layout advances
     * rows by this plus a gap.
     */
    private static final int FIELD_H = 14;
    private static final int MIN_FIELD_W = 150;
    /** Referenz-String fuer die Mindestbreite der Datum/Zeit-Felder. */
    private static final String FIELD_REFERENCE = "2026-09-20 01:06:25";
    /**
     * Width of the calendar button placed 4 px right of the to-field.
     */
    private static final int CAL_W = 16;
    /**
     * Width of the open button; it also enters the space reserved right of the mirror count text.
     */
    private static final int OPEN_W = 16;
    private static final String CAL_ICON = "K";
    /**
     * Texture for the open button, resolved once when the class loads and drawn tinted white.
     */
    private static final PSResource OPEN_ICON = PureSync.resource("purelog", "textures/gui/open.png")
            .value();

    // Farben
    private static final int COLOR_BG = 0x80000000;
    private static final int COLOR_BORDER = 0xFF404040;
    private static final int COLOR_TEXT_DIM = 0xFFB0B0B0;
    /**
     * Per-level text colours chosen by colorFor; the error colour also marks the placeholder
     * timestamp of entries without a time.
     */
    private static final int COLOR_ERROR = 0xFFFF5555;
    private static final int COLOR_WARN = 0xFFFFAA00;
    private static final int COLOR_INFO = 0xFFFFFFFF;
    private static final int COLOR_DEBUG = 0xFF55FFFF;
    private static final int COLOR_TRACE = 0xFF808080;
    /**
     * Tooltip colours shared by the button, open-button and syntax-checkbox tooltips.
     */
    private static final int COLOR_TOOLTIP_BG = 0xF0101010;
    private static final int COLOR_TOOLTIP_BORDER = 0xFFFFFFFF;
    private static final int COLOR_TOOLTIP_TEXT = 0xFFFFFFFF;
    /**
     * Sub-tab chip backgrounds: the active chip, other available chips, and chips whose source is
     * unavailable.
     */
    private static final int COLOR_SUBTAB_ACTIVE = 0xFF3A3A3A;
    private static final int COLOR_SUBTAB_INACTIVE = 0xFF1A1A1A;
    private static final int COLOR_SUBTAB_DISABLED = 0xFF101010;
    private static final int COLOR_SUBTAB_TEXT_DISABLED = 0xFF606060;
    private static final int COLOR_WARN_HINT = 0xFFFFCC00;
    /**
     * Overlay and spinner colours drawn over the list while a file loads, the mirror syncs, or a
     * filter job has run past the spinner delay.
     */
    private static final int COLOR_LOADING_BG = 0xA0000000;
    private static final int COLOR_LOADING_TEXT = 0xFFFFFFFF;

    /** Zeilen-Hover (leicht blau hervorgehoben). */
    private static final int COLOR_ROW_HOVER = 0x604080FF;
    /**
     * Outline drawn around the hovered row in the list layout, on top of the hover fill.
     */
    private static final int COLOR_ROW_HOVER_BORDER = 0x8080C0FF;

    /** Open-Button: anthrazit mit weissem Icon. */
    private static final int COLOR_OPEN_BG = 0xFF2A2A2A;
    /**
     * Hover variants of the open button's fill and border, chosen per frame from the mouse
     * position.
     */
    private static final int COLOR_OPEN_BG_HOVER = 0xFF3A3A3A;
    private static final int COLOR_OPEN_BORDER = 0xFF606060;
    private static final int COLOR_OPEN_BORDER_HOVER = 0xFFFFFFFF;

    // Symbole (Unicode)
    private static final String ICON_REFRESH = "\u21BB";
    private static final String ICON_RESET = "\u21BA";
    private static final String ICON_CALENDAR = "K";

    /**
     * Prefix formats for the list layout: time only, or day, month and time when the sub-tab's
     * showDate is set; both are applied in the system default zone.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATE_TIME_FMT = DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss");

    /** Sub-Tab aus Label, Datei und Anzeige-Modus bestehend. */
    public static final class SubTab {
        /**
         * Also serves as the mirror source name, and the label "purelog.log" selects the
         * CLIENT_PURELOG source in PureLogState; every other label maps to CLIENT_LATEST.
         */
        public final String label;
        /**
         * May be null; in file mode such a sub-tab then counts as unavailable and cannot be
         * opened.
         */
        public final Path file;
        /** true = Datum+Zeit; false nur Zeit. */
        public final boolean showDate;
        /** Optionaler Sprachkey fuer den Hinweistext unter den Unter-Tabs. null = kein Hinweis. */
        public final String warningKey;

        /**
         * Fields are stored exactly as passed; nothing is validated here.
         */
        public SubTab(String label, Path file, boolean showDate, String warningKey) {
            this.label = label;
            this.file = file;
            this.showDate = showDate;
            this.warningKey = warningKey;
        }
    }

    /**
     * Static, so it is shared by every instance; null means nobody has set it yet and reads as
     * enabled.
     */
    private static Boolean GLOBAL_AUTO_FOLLOW = null;
    /**
     * The list passed to the constructor, kept without copying; activeSubTab indexes into it.
     */
    private final List<SubTab> subTabs;

    /** Liefert die globale Log-Sortierung (ascending) aus LogListTabView. */
    public static boolean isGlobalLogOrderAscending() {
        // Ordering lives in LogListTabView, so toggling it there or here changes the order of
        // every view on the next apply.
        return LogListTabView.isGlobalLogOrderAscending();
    }

    /** Setzt das globale Auto-Follow der Log-Ansicht. */
    public static void setGlobalLogAutoFollow(boolean value) {
        // Boxes the flag so that isGlobalLogAutoFollow can tell an explicit value from the unset
        // state.
        GLOBAL_AUTO_FOLLOW = Boolean.valueOf(value);
    }

    public static boolean isGlobalLogAutoFollow() {
        // True unless the flag was explicitly set to false.
        return GLOBAL_AUTO_FOLLOW == null || GLOBAL_AUTO_FOLLOW.booleanValue();
    }

    /**
     * Index into subTabs; the constructor replaces the 0 with firstAvailable().
     */
    private int activeSubTab = 0;
    /**
     * Fixed by the constructor. It switches loading, refreshing, availability checks, the reload
     * path and the open button between mirror mode and file mode.
     */
    private boolean useServerMirror = false;

    /** When true, hide sub-tabs and warning. */
    private boolean hideSubTabs = false;

    /**
     * When hidden, render drops the chip row and its height from the layout, and mouseClicked
     * skips the chip hit test.
     */
    public void setHideSubTabs(boolean hide) { this.hideSubTabs = hide; }

    /**
     * Wendet einen externen Such-/Datum-/Zeitfilter an und springt ans Ende.
     */
    public void applyExternalFilter(String searchText, String fromText, String toText, boolean syntaxEnabled) {
        // Null texts become empty strings, so the criteria and the error checks always see a
        // string.
        if (searchBox != null) searchBox.setText(searchText == null ? "" : searchText);
        if (fromBox != null) fromBox.setText(fromText == null ? "" : fromText);
        if (toBox != null) toBox.setText(toText == null ? "" : toText);
        // The flag is stored on the view for the checkbox drawing and on the criteria for
        // matching.
        this.syntaxEnabled = syntaxEnabled;
        criteria.setSearchSyntaxEnabled(syntaxEnabled);
        // applyCriteria only starts a worker job; this scroll uses the old visibleEntries size, so
        // the flag below repeats the jump once the filtered result arrives.
        applyCriteria();
        scrollToLatestSilently();
        scrollToLatestOnResult = true;
    }

    /** Handler fuer Klicks auf eine Log-Zeile. */
    public interface EntryClickHandler {
        void onEntryClicked(LogEntry entry);
    }
    /**
     * Null means clicks on rows are not reported anywhere.
     */
    private EntryClickHandler entryClickHandler = null;
    public void setEntryClickHandler(EntryClickHandler handler) { this.entryClickHandler = handler; }

    /** Unveraenderliche Sicht auf die Unter-Tabs. */
    public List<SubTab> getSubTabs() {
        // A read-only wrapper around the backing list, so later changes by its owner still show
        // through.
        return Collections.unmodifiableList(subTabs);
    }

    /** Anzeige-Index des aktiven Unter-Tabs (in getSubTabs()). */
    public int getActiveSubTabIndex() {
        return activeSubTab;
    }

    /** Wechselt zum Unter-Tab, sofern dessen Quelle verfuegbar ist. */
    public void setActiveSubTab(int index) {
        // Out-of-range indexes and reselecting the current tab are ignored.
        if (index < 0 || index >= subTabs.size()) return;
        if (index == activeSubTab) return;
        SubTab st = subTabs.get(index);
        // A sub-tab is available when the mirror holds lines for its label or, in file mode, when
        // its file exists.
        boolean avail = useServerMirror
                ? ClientServerLogMirror.size(st.label) > 0
                : (st.file != null && Files.exists(st.file));
        // Unavailable targets leave the current selection and its data untouched.
        if (!avail) return;
        activeSubTab = index;
        // startAsyncLoad resets the table scroll again, so both calls end in the same state.
        tableRenderer.resetScroll();
        startAsyncLoad(st);
    }

    /**
     * The -1 sentinels never match a real revision, size or generation, so the first comparison
     * after a reset always takes the new data.
     */
    private int lastMirrorSize = -1;
    private long lastMirrorRevision = -1L;
    private long lastDisplayGeneration = -1L;
    /**
     * Dialog geometry is stored during rendering, and clicks are tested against the rectangles
     * drawn in the last frame.
     */
    private boolean refreshConfirmOpen = false;
    private int refreshConfirmX, refreshConfirmY, refreshConfirmW, refreshConfirmH;
    private int refreshConfirmYesX, refreshConfirmYesY, refreshConfirmYesW, refreshConfirmYesH;
    private int refreshConfirmNoX, refreshConfirmNoY, refreshConfirmNoW, refreshConfirmNoH;
    /**
     * Line counts delivered by PureLogState with a NEED_POPUP decision, inserted into the client
     * reload dialog text.
     */
    private boolean clientReloadConfirmOpen = false;
    private long clientReloadFileLines = 0L;
    private int clientReloadRamLines = 0;
    private int clientReloadYesX, clientReloadYesY, clientReloadYesW, clientReloadYesH;
    private int clientReloadNoX, clientReloadNoY, clientReloadNoW, clientReloadNoH;
    /**
     * Counts for the mirror header, updated only when a worker result is taken over, so they lag
     * the data by one job.
     */
    private int lastTotalCount = 0;
    private int lastVisibleCount = 0;

    /**
     * Reader for the current file; replaced when a file sub-tab loads and when the disk reload
     * succeeds.
     */
    private LogFileReader reader;
    /**
     * Mutable criteria owned by the client thread; worker jobs receive a snapshot instead of this
     * object.
     */
    private final LogFilterCriteria criteria = new LogFilterCriteria();

    /**
     * Filter inputs; their text is read by applyCriteria, and their focus decides where keys and
     * characters go.
     */
    private final TextBoxWidget searchBox = new TextBoxWidget();
    private final TextBoxWidget fromBox = new TextBoxWidget();
    private final TextBoxWidget toBox = new TextBoxWidget();

    /** Suchsyntax an/aus (Checkbox neben dem Suchfeld); standardmaessig an. */
    private boolean syntaxEnabled = true;
    /**
     * Checkbox position from the last render, reused by the click test and the help tooltip.
     */
    private int syntaxCbX, syntaxCbY;
    private static final int SYNTAX_CB_SIZE = 12;

    private final ButtonWidget resetButton;
    private final ButtonWidget refreshButton;
    private final ButtonWidget calendarButton;
    private final ButtonWidget orderButton;
    /**
     * Drives scrolling only in the list layout; the table layout scrolls through tableRenderer.
     */
    private final ScrollbarWidget scrollbar = new ScrollbarWidget();

    private final CalendarWidget calendarWidget;

    /**
     * Unfiltered rows of the current source, changed only from client-thread code such as render,
     * input handlers and the load callback.
     */
    private final List<LogEntry> allEntries = new ArrayList<>();
    /**
     * Filtered and ordered rows; it is filled only in consumeWorkerResult and cleared when a file
     * sub-tab starts loading.
     */
    private final List<LogEntry> visibleEntries = new ArrayList<>();

    /**
     * Zero makes the first refreshIfDue run immediately instead of waiting a full interval.
     */
    private long lastRefreshMs = 0L;
    /** Erstes Laden fertig? */
    private boolean initialLoadDone = false;

    /** Zeitpunkt, ab dem ein entprelltes applyCriteria() faellig ist; 0 = keins. */
    private long pendingApplyAt = 0L;

    /** Apply entry filter after debounce. */
    private void requestApplyCriteria() {
        // Each call pushes the deadline out again, so keys at 0, 50 and 90 ms lead to one apply at
        // 190 ms.
        pendingApplyAt = System.currentTimeMillis() + APPLY_DEBOUNCE_MS;
    }

    /**
     * Called first in every render. A due debounced apply only starts a worker job, while finished
     * job results are taken over on every frame, debounce or not.
     */
    private void flushPendingApply() {
        if (pendingApplyAt != 0 && System.currentTimeMillis() >= pendingApplyAt) {
            // The deadline is cleared before applying, so the same request cannot fire twice.
            pendingApplyAt = 0;
            applyCriteria();
        }
        // Always consume finished work so results are visible.
        consumeWorkerResult();
    }

    /** Uebernimmt ein fertig gefiltertes Ergebnis des Workers (pro Frame). */
    private void consumeWorkerResult() {
        // Reads the volatile slot once, then empties it so each result is taken over at most once.
        List<LogEntry> pv = pendingVisible;
        if (pv == null) return;
        pendingVisible = null;
        // The contents are copied rather than the reference swapped, because visibleEntries is
        // final and is passed to the table renderer every frame.
        visibleEntries.clear();
        visibleEntries.addAll(pv);
        lastTotalCount = allEntries.size();
        lastVisibleCount = visibleEntries.size();
        // Signals the table renderer that the row set changed; it is called whenever new rows are
        // taken over.
        LogTableRenderer.bumpLayoutEpoch();
        // Clamping first keeps the offset within the new list length before either scroll rule
        // moves it.
        clampScroll();
        // A pending jump to the newest row takes priority; otherwise the row captured by
        // captureAnchor is brought back to the top.
        if (scrollToLatestOnResult) {
            scrollToLatestOnResult = false;
            scrollToLatestSilently();
        } else {
            restoreAnchor();
        }
        // The anchor is used for a single result only.
        anchorKey = null;
        // Cleared here rather than in the worker, so the spinner stays until the result is
        // actually on screen.
        workerBusy = false;
    }

    /**
     * Pause after the last keystroke or drag before the filter is applied.
     */
    private static final long APPLY_DEBOUNCE_MS = 100;

    /** Einzelner Worker, damit Filter-/Sortier-Jobs nicht auf einen Haufen Threads fanen. */
    private final ExecutorService filterWorker = Executors.newSingleThreadExecutor(r -> {
        // One daemon thread at the lowest priority: jobs run in submission order, and a later
        // job's result overwrites an earlier unconsumed one.
        Thread t = new Thread(r, "PureLog-Filter-LogViewer");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /** true waehrend ein Filter-Job laeuft bzw. sein Ergebnis noch nicht uebernommen ist. */
    private volatile boolean workerBusy = false;
    /** Zeitpunkt, zu dem der laufende Filter-Worker gestartet wurde. */
    private volatile long workerStartMs = 0;
    /** Ladezeit bevor der Spinner gezeigt wird (vermeidet Aufflackern). */
    private static final long SPINNER_DELAY_MS = 100;

    /**
     * Scroll position in pixels from the top of the list content; the top row is scrollOffsetPx /
     * LINE_HEIGHT.
     */
    private int scrollOffsetPx = 0;
    /**
     * Height of the list area from the last render; 100 is used before the first frame sets it.
     */
    private int lastListHeight = 100;

    // Tooltip
    private long hoverStartMs = 0L;
    /**
     * Button hovered in the last frame; a change restarts the tooltip delay.
     */
    private ButtonWidget hoveredButton = null;

    // Zeilen-Hover-Tooltip (vollstaendige Zeile), delayed not instant
    private long rowHoverStartMs = 0L;
    /**
     * Row under the mouse in the list layout, or -1; it also feeds Ctrl+C copying.
     */
    private int rowHoverIndex = -1;
    private int lastHoverBoxX = 0, lastHoverBoxY = 0, lastHoverBoxW = 0, lastHoverBoxH = 0;
    /**
     * Rectangle of the last drawn row tooltip; keeping the mouse inside it keeps rowHoverIndex
     * alive when the pointer leaves the rows.
     */
    private boolean hoverBoxVisible = false;

    /** Letzte berechnete Position der Listenzeilen (fuer Zeilenklick / Strg+C). */
    private int lastListX, lastListY, lastListW, lastListH;

    /** Y-Position des Open-Buttons aus dem letzten render() fuer Klick und Tooltip. */
    private int lastOpenButtonY = 0;

    /**
     * Copied from the active sub-tab when loading starts; selects the timestamp format and is
     * passed to the table renderer.
     */
    private boolean showDate;

    /**
     * Draws and handles the table layout, and owns its own scroll and column filters.
     */
    private final LogTableRenderer tableRenderer = new LogTableRenderer();
    /**
     * Limit icons queued during a frame; cleared at the start of render and drawn last so they sit
     * above other content.
     */
    private final LimitIconRequests limitIcons = new LimitIconRequests();

    /**
     * Volatile because the reader thread's error path writes it while the client thread reads it
     * for the spinner.
     */
    private volatile boolean loading = false;

    /**
     * Guards pendingEntries and pendingPath between the reader thread and the client-thread
     * callback.
     */
    private final Object loadLock = new Object();
    /**
     * File result waiting for the client thread; it is kept only while pendingPath still names the
     * file that produced it.
     */
    private List<LogEntry> pendingEntries = null;
    /**
     * Most recently requested file; results from older loads with a different target are dropped.
     */
    private Path pendingPath = null;

    /** Key of the entry at top of visible list, for order-toggle anchoring. */
    private String anchorKey = null;

    /** When true, the next taken-over worker result scrolls to the newest row. */
    private boolean scrollToLatestOnResult = false;

    /**
     * Loading of the first available sub-tab starts here, before the widgets below are created.
     */
    protected LogViewerTabView(List<SubTab> subTabs, boolean serverMirror) {
        // At least one sub-tab is required, since activeSubTab must always index a real entry.
        if (subTabs == null || subTabs.isEmpty()) throw new IllegalArgumentException("subTabs leer");
        this.subTabs = subTabs;
        this.useServerMirror = serverMirror;
        // Picks the first sub-tab whose file exists, or 0.
        this.activeSubTab = firstAvailable();
        startAsyncLoad(this.subTabs.get(activeSubTab));

        // Translated button labels double as tooltip text, shown by renderTooltip.
        this.resetButton = new ButtonWidget(PureSync.textTranslatable("purelog.logviewer.button.reset").value().getString(), ICON_RESET, this::onReset);
        this.refreshButton = new ButtonWidget(PureSync.textTranslatable("purelog.logviewer.button.refresh").value().getString(), ICON_REFRESH, this::onRefresh);
        // Starts disabled; render sets the state each frame from determineRefreshEnabled.
        this.refreshButton.setEnabled(false); // set per-frame in render()
        // Applying the calendar forwards the chosen range to applyCalendarResult; cancelling
        // changes nothing.
        this.calendarWidget = new CalendarWidget(new CalendarWidget.ApplyHandler() {
            @Override
            public void onApply(String fromText, String toText) { applyCalendarResult(fromText, toText); }
            @Override
            public void onCancel() { }
        });
        this.calendarButton = new ButtonWidget(PureSync.textTranslatable("purelog.logviewer.button.calendar").value().getString(), ICON_CALENDAR, this::openCalendar);
        // Toggles ascending and descending order via onToggleOrder.
        this.orderButton = new ButtonWidget(PureSync.textTranslatable("purelog.logviewer.button.order").value().getString(), "\u21C5", this::onToggleOrder);
        // The three icon buttons draw their symbol at 1.4 times size; the calendar button keeps
        // the default.
        this.orderButton.setIconScale(1.4f);
        this.resetButton.setIconScale(1.4f);
        this.refreshButton.setIconScale(1.4f);
    }

    /**
     * Toggle global log order. At a boundary jump to latest,
     * otherwise try to restore the anchored position.
     */
    private void onToggleOrder() {
        // Pull due updates first.
        refreshIfDue();
        // Near the newest end the view keeps following the newest row; otherwise the row at the
        // top is kept in place across the re-sort.
        boolean wasAtBoundary = isAtBoundary();
        if (wasAtBoundary) {
            anchorKey = null;
            scrollToLatestOnResult = true;
        } else {
            scrollToLatestOnResult = false;
            // The anchor is restored once the re-sorted list is taken over. If no visible entry
            // has that key, the offset stays where it was.
            captureAnchor();
        }
        // Changes the shared order for all views, then re-sorts this view through the worker.
        LogListTabView.toggleGlobalLogOrder();
        applyCriteria();
    }

    /**
     * Checks file existence only, skipping sub-tabs with a null file, and falls back to index 0
     * when no file exists.
     */
    private int firstAvailable() {
        for (int i = 0; i < subTabs.size(); i++) {
            SubTab st = subTabs.get(i);
            if (st.file != null && Files.exists(st.file)) return i;
        }
        return 0;
    }

    /**
     * Resets view state for a newly chosen sub-tab. File mode reads the whole file on a new thread
     * and hands the rows to the client thread; mirror mode only arms refreshIfDue.
     */
    private void startAsyncLoad(SubTab st) {
        tableRenderer.resetScroll();
        // Mirror mode starts no thread and keeps allEntries. The sentinels and lastRefreshMs = 0
        // make the next refreshIfDue take the new source's snapshot at once.
        if (useServerMirror) {
            this.showDate = st.showDate;
            lastMirrorRevision = -1L;
            lastMirrorSize = -1;
            initialLoadDone = false;
            lastRefreshMs = 0;
            scrollOffsetPx = 0;
            anchorKey = null;
            fromBox.setText("");
            toBox.setText("");
            loading = false;
            return;
        }
        // Reader for the newly selected file; the background thread uses its own instance.
        this.reader = new LogFileReader(st.file);
        this.showDate = st.showDate;
        // Both lists are emptied at once, so the old file's rows disappear while the new one
        // loads.
        allEntries.clear();
        visibleEntries.clear();
        initialLoadDone = false;
        lastRefreshMs = 0;
        scrollOffsetPx = 0;
        anchorKey = null;
        fromBox.setText("");
        toBox.setText("");
        // Shows the spinner until the client-thread callback or the error path clears it.
        loading = true;

        // Registers the target under the lock before the thread starts and drops any stale
        // unconsumed result.
        final Path target = st.file;
        synchronized (loadLock) {
            pendingEntries = null;
            pendingPath = target;
        }

        // The full file read runs here so that large files do not stall rendering.
        Thread t = new Thread(() -> {
            LogFileReader localReader = new LogFileReader(target);
            List<LogEntry> result = localReader.readAll();

            synchronized (loadLock) {
                // Stores the result only if no other file was requested meanwhile.
                if (pendingPath != null && pendingPath.equals(target)) {
                    pendingEntries = result;
                }
            }

            try {
                // The list update is posted to the client thread, because allEntries, the text
                // boxes and the scroll state are only changed there.
                PureSync.runOnClientThread(() -> {
                    synchronized (loadLock) {
                        // If mirror mode is active when the callback runs, the file result is
                        // discarded.
                        if (useServerMirror) {
                            pendingEntries = null;
                            loading = false;
                            return;
                        }
                        // Re-checks under the lock, because another startAsyncLoad may have
                        // changed pendingPath between storing and this callback.
                        if (pendingEntries != null && pendingPath != null && pendingPath.equals(target)) {
                            allEntries.clear();
                            allEntries.addAll(pendingEntries);
                            pendingEntries = null;
                            // Only the first completed load presets the from-field with the oldest
                            // entry time.
                            if (!initialLoadDone) {
                                onInitialLoadFinished(allEntries);
                                initialLoadDone = true;
                            }
                            // Re-filters, then jumps to the newest row now and again when the
                            // worker result arrives.
                            applyCriteria();
                            // Jump to latest row.
                            scrollToLatestSilently();
                            scrollToLatestOnResult = true;
                        }
                        // Cleared even when the result was dropped, so an abandoned load never
                        // leaves the spinner on.
                        loading = false;
                    }
                });
            } catch (Throwable ignored) {
                // If posting to the client thread throws, loading is cleared directly on the
                // reader thread.
                loading = false;
            }
        }, "PureLog-LogReader");
        // A daemon thread, so a long read does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** Jump to latest row without feedback. */
    private void scrollToLatestSilently() {
        // With 250 visible rows the content is 2500 px; with a 300 px list the maximum offset is
        // 2200. Ascending puts the newest row at the bottom (offset 2200), descending at the top
        // (offset 0).
        int total = visibleEntries.size() * LINE_HEIGHT;
        int maxOffset = Math.max(0, total - lastListHeight);
        scrollOffsetPx = isGlobalLogOrderAscending() ? maxOffset : 0;
        scrollbar.setOffsetPx(scrollOffsetPx);
    }

    /** Nach dem ersten Laden: Filter-Start auf den fruehesten Eintrag setzen. */
    protected void onInitialLoadFinished(List<LogEntry> entries) {
        // Only entries with a time count; with no timed entries the from-field is cleared.
        Instant oldest = null;
        for (LogEntry e : entries) {
            if (e.time() == null) continue;
            if (oldest == null || e.time().isBefore(oldest)) oldest = e.time();
        }
        if (oldest != null) {
            fromBox.setText(LogFilterCriteria.format(oldest));
        } else {
            fromBox.setText("");
        }
        toBox.setText("");
    }

    /** Reset: no filters, Eingabestart zurueck, auf frueheste setzen. */
    private void onReset() {
        // Same oldest-time scan as the initial load, over the current allEntries.
        Instant oldest = null;
        for (LogEntry e : allEntries) {
            if (e.time() == null) continue;
            if (oldest == null || e.time().isBefore(oldest)) oldest = e.time();
        }
        fromBox.setText(oldest == null ? "" : LogFilterCriteria.format(oldest));
        toBox.setText("");
        searchBox.setText("");
        // Scroll is reset to the top and the anchor is dropped, so the next result takes over
        // without restoring a position.
        scrollOffsetPx = 0;
        anchorKey = null;
        // Column filters and scroll of the table layout are cleared as well.
        tableRenderer.clearColumnFilters();
        tableRenderer.resetScroll();
        applyCriteria();
    }

    /** Reload: beim Server-Spiegel Bestaetigungsdialog oeffnen, sonst ueber die Zustandsmaschine neu laden. */
    private void onRefresh() {
        // Dev-level trace of the inputs that decide which reload path is taken.
        PureLogDebug.dev(PureLogDebug.Target.PURELOG_LOG, "[LogViewer] onRefresh betreten: useServerMirror=" + useServerMirror
                + " clientReloadConfirmOpen=" + clientReloadConfirmOpen
                + " currentFilePath=" + currentFilePath()
                + " readerNull=" + (reader == null));
        // Mirror mode only opens the confirmation dialog; the full resync happens on confirm.
        if (useServerMirror) {
            if (!refreshConfirmOpen) refreshConfirmOpen = true;
            return;
        }
        // While the client dialog is open, further clicks do nothing.
        if (clientReloadConfirmOpen) return;
        // Die Zustandsmaschine entscheidet: entweder direkt reloaden oder den
        // Bestaetigungs-Dialog mit den gelieferten Zeilenzahlen anzeigen.
        PureLogState st = PureLogState.get();
        // The sub-tab label picks the state-machine source: "purelog.log" maps to the purelog
        // buffer, anything else to latest.
        PureLogState.PureLogSource src = "purelog.log".equals(currentMirrorSource())
                ? PureLogState.PureLogSource.CLIENT_PURELOG
                : PureLogState.PureLogSource.CLIENT_LATEST;
        // A null decision means PureLogState needs no dialog, so its current data is taken over
        // straight away.
        PureLogState.ReloadDecision dec = st.onActionClicked(src, PureLogState.Action.RELOAD);
        if (dec == null) {
            // Kein Dialog noetig: Daten direkt uebernehmen, Generation merken
            // und ans Ende springen.
            PureLogState.DisplayData d = st.getDisplayData(src);
            allEntries.clear();
            allEntries.addAll(d.entries);
            // Remembering the generation stops refreshIfDue from applying the same data again.
            lastDisplayGeneration = d.generation;
            applyCriteria();
            scrollToLatestSilently();
            scrollToLatestOnResult = true;
            return;
        }
        // Stores the line counts the dialog shows; any other decision kind is ignored.
        if (dec.kind == PureLogState.ReloadDecision.Kind.NEED_POPUP) {
            clientReloadFileLines = dec.fileLines;
            clientReloadRamLines = dec.ramLines;
            clientReloadConfirmOpen = true;
            return;
        }
        // Andere Entscheidungen werden ignoriert.
    }

    /**
     * Reload-Schaltflaechen-Aktivierung pro Frame feststellen (Server-Spiegel =
     * immer; sonst laut Reiter-Konfiguration).
     */
    private boolean determineRefreshEnabled() {
        // Mirror mode always allows reloading; file mode asks the per-source configuration in
        // PureLogState.
        if (useServerMirror) return true;
        PureLogState st = PureLogState.get();
        PureLogState.PureLogSource src = "purelog.log".equals(currentMirrorSource())
                ? PureLogState.PureLogSource.CLIENT_PURELOG
                : PureLogState.PureLogSource.CLIENT_LATEST;
        return st.getReiterConfig(src).reloadButtonEnabled;
    }

    /** Zaehlt die Zeilen einer Datei; 0 bei fehlender Datei oder Fehler. */
    private static long countFileLines(Path file) {
        // Returns 0 for a null path, a missing file, or any error while counting lines.
        if (file == null || !Files.exists(file)) return 0L;
        try {
            return Files.lines(file).count();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Client-Reload: Datei neu einlesen und den passenden RAM-Puffer neu aufbauen. */
    @Deprecated
    private void reloadClientFileFromDisk() {
        // Used by the Enter key in the client reload dialog: it re-reads the file and rebuilds the
        // matching RAM buffer.
        Path target = currentFilePath();
        // A missing file leaves everything unchanged.
        if (target == null || !Files.exists(target)) return;
        try {
            LogFileReader localReader = new LogFileReader(target);
            List<LogEntry> entries = localReader.readAll();
            PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG, "[LogViewer] reloadClientFileFromDisk: datei=" + target + " dateiEintraege=" + entries.size());
            PureLog mod = PureLog.getInstance();
            if (mod != null) {
                boolean isPurelogSource = "purelog.log".equals(currentMirrorSource());
                // Same label rule as elsewhere: "purelog.log" selects the purelog buffer, anything
                // else the latest buffer.
                LogBuffer ram = isPurelogSource ? mod.getPurelogBuffer() : mod.getLatestBuffer();
                if (ram != null) {
                    // The buffer is refilled with every entry read, then trimmed back when there
                    // are more entries than its capacity, for example 12000 entries against a
                    // capacity of 10000.
                    ram.clear();
                    for (LogEntry e : entries) ram.add(e);
                    int cap = ram.capacity();
                    if (entries.size() > cap) ram.trimTo(cap);
                    PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG, "[LogViewer] RAM-Puffer nach reload: isPurelogSource="
                            + isPurelogSource + " cap=" + cap + " size=" + ram.size());
                }
            }
            // The view shows all file entries, even when the RAM buffer was trimmed.
            allEntries.clear();
            allEntries.addAll(entries);
            // The successful reader replaces the field only after the read worked.
            reader = localReader;
            applyCriteria();
            scrollToLatestSilently();
            scrollToLatestOnResult = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same computation as scrollToLatestSilently.
     */
    private void scrollToLatest() {
        int total = visibleEntries.size() * LINE_HEIGHT;
        int maxOffset = Math.max(0, total - lastListHeight);
        scrollOffsetPx = isGlobalLogOrderAscending() ? maxOffset : 0;
        scrollbar.setOffsetPx(scrollOffsetPx);
    }

    /** Wendet neue Eintraege hoechstens alle REFRESH_INTERVAL_MS an. */
    private void refreshIfDue() {
        // Throttle: with the last run at 5000 ms, a call at 5600 returns and a call at 6000 runs.
        long now = System.currentTimeMillis();
        if (now - lastRefreshMs < REFRESH_INTERVAL_MS) return;
        lastRefreshMs = now;

        // Mirror mode compares the mirror revision; file mode compares the state machine's
        // generation.
        if (useServerMirror) {
            String source = currentMirrorSource();
            long rev = ClientServerLogMirror.revision(source);
            // New data is taken only when the revision changed since the last look.
            if (rev != lastMirrorRevision) {
                lastMirrorRevision = rev;
                // A snapshot is only taken when the revision differs.
                List<LogEntry> all = ClientServerLogMirror.snapshot(source);
                // Do not wipe on empty transient snapshots.
                if (!all.isEmpty() || allEntries.isEmpty()) {
                    allEntries.clear();
                    allEntries.addAll(all);
                }
                // The from-field is preset only once real data exists, so an empty first snapshot
                // does not count as the initial load.
                if (!initialLoadDone && !allEntries.isEmpty()) {
                    onInitialLoadFinished(allEntries);
                    initialLoadDone = true;
                }
                // Each new revision re-filters and follows the newest row.
                applyCriteria();
                scrollToLatestSilently();
                scrollToLatestOnResult = true;
            }
            // The spinner of a mirror tab stays until the first non-empty snapshot was taken.
            if (initialLoadDone) loading = false;
            return;
        }

        // Während des initialen Lade-Vorgangs nicht erneut versuchen, was
        // das Rendern/Spiel leicht blockieren kann.
        if (!initialLoadDone) return;

        // Continuous reload from state machine; no buffer/file reads here.
        PureLogState st = PureLogState.get();
        // Reads only the state machine's display data; files and buffers are not touched on this
        // path.
        PureLogState.PureLogSource src = "purelog.log".equals(currentMirrorSource())
                ? PureLogState.PureLogSource.CLIENT_PURELOG
                : PureLogState.PureLogSource.CLIENT_LATEST;
        PureLogState.DisplayData data = st.getDisplayData(src);
        // Equal generations mean nothing changed, so neither the list nor the scroll moves.
        if (data.generation != lastDisplayGeneration) {
            lastDisplayGeneration = data.generation;
            allEntries.clear();
            allEntries.addAll(data.entries);
            applyCriteria();
            scrollToLatestSilently();
            scrollToLatestOnResult = true;
        }
    }

    /** Quellname (Label) des aktiven Unter-Tabs. */
    private String currentMirrorSource() {
        // Guards against an index outside subTabs; the fallback label maps to the latest source.
        if (activeSubTab < 0 || activeSubTab >= subTabs.size()) return "latest.log";
        return subTabs.get(activeSubTab).label;
    }

    /** Schlüssel einer Zeile fuer Order-Toggle-Anker. */
    private static String keyOf(LogEntry e) {
        // Identity for anchoring built from time, logger and message joined by "|", with "?" for
        // no time; identical lines share a key, and the first match wins.
        return (e.time() == null ? "?" : e.time().toString()) + "|" + e.logger() + "|" + e.message();
    }

    private void captureAnchor() {
        // With an offset of 235 px the anchor is row 23, the row drawn at the top.
        int firstIndex = scrollOffsetPx / LINE_HEIGHT;
        if (firstIndex >= 0 && firstIndex < visibleEntries.size()) {
            anchorKey = keyOf(visibleEntries.get(firstIndex));
        } else {
            anchorKey = null;
        }
    }

    /**
     * Searches the new list for the anchored row and puts it at the top; if nothing matches, the
     * clamped offset stays.
     */
    private void restoreAnchor() {
        if (anchorKey == null) return;
        for (int i = 0; i < visibleEntries.size(); i++) {
            if (keyOf(visibleEntries.get(i)).equals(anchorKey)) {
                // Restores to a row boundary, so row 40 gives an offset of 400 px.
                scrollOffsetPx = i * LINE_HEIGHT;
                scrollbar.setOffsetPx(scrollOffsetPx);
                return;
            }
        }
    }

    /** True if scrolled to (or near) the newest end of the list. */
    private boolean isAtBoundary() {
        // An empty list counts as being at the newest end.
        if (visibleEntries.isEmpty()) return true;
        int total = visibleEntries.size() * LINE_HEIGHT;
        if (isGlobalLogOrderAscending()) {
            // Ascending: within one row of the bottom. With 100 rows (1000 px) and a 300 px list
            // this holds from offset 690.
            return scrollOffsetPx >= total - lastListHeight - LINE_HEIGHT;
        }
        // Descending: within one row of the top, that is offsets 0 to 10.
        return scrollOffsetPx <= LINE_HEIGHT;
    }

    /**
     * Pushes the field texts into the criteria, marks invalid fields, and starts a worker job that
     * builds the next visibleEntries. The result appears only when a later render calls
     * consumeWorkerResult.
     */
    private void applyCriteria() {
        // The criteria are updated on this thread before a snapshot is handed to the worker.
        criteria.setSearchText(searchBox.text());
        criteria.setRangeFromText(fromBox.text(), toBox.text());
        // Parse errors mark the field red.
        boolean fromErr = !fromBox.text().trim().isEmpty() && LogFilterCriteria.parseBoundary(fromBox.text(), true) == null;
        boolean toErr = !toBox.text().trim().isEmpty() && LogFilterCriteria.parseBoundary(toBox.text(), false) == null;
        fromBox.setErrorState(fromErr);
        // The to-field also turns red when the range runs backwards.
        toBox.setErrorState(toErr || criteria.isRangeInverted());

        // Blank or whitespace-only fields count as empty.
        boolean searchEmpty = searchBox.text() == null || searchBox.text().trim().isEmpty();
        boolean fromEmpty = fromBox.text() == null || fromBox.text().trim().isEmpty();
        boolean toEmpty = toBox.text() == null || toBox.text().trim().isEmpty();

        // Even with empty filters, copy on worker so huge allEntries cannot block render.
        if (searchEmpty && fromEmpty && toEmpty) {
            // With no filter the rows are not sorted; they keep the order of allEntries and are
            // only reversed for descending order.
            List<LogEntry> src = new ArrayList<>(allEntries);
            // The order is read now, so the job uses the order that was in force when it was
            // requested.
            final boolean ascending = isGlobalLogOrderAscending();
            startWorker(() -> {
                List<LogEntry> out = new ArrayList<>(src.size());
                out.addAll(src);
                // The reversal happens on the worker's own copy, never on allEntries.
                if (!ascending) Collections.reverse(out);
                return out;
            });
            return;
        }

        // Filter and sort outside the render thread.
        List<LogEntry> src = new ArrayList<>(allEntries);
        // Like the list copy, the order and the criteria are captured on this thread, so the
        // worker never reads state that the client thread changes.
        final boolean ascending = isGlobalLogOrderAscending();
        // A snapshot keeps later edits to the live criteria from reaching a job that is already
        // running.
        LogFilterCriteria crit = criteria.snapshot();
        startWorker(() -> {
            List<LogEntry> out = new ArrayList<>();
            for (LogEntry e : src) {
                if (crit.accept(e)) out.add(e);
            }
            // Sort by time, entries without time last.
            out.sort((a, b) -> {
                // List.sort is stable, so entries with equal times keep their source order;
                // entries without a time sort after all timed ones.
                Instant ta = a.time(), tb = b.time();
                if (ta == null && tb == null) return 0;
                if (ta == null) return 1;
                if (tb == null) return -1;
                return ta.compareTo(tb);
            });
            // Reversing after the sort also moves untimed entries to the front: [10:00, none,
            // 09:00] becomes [09:00, 10:00, none] ascending and [none, 10:00, 09:00] descending.
            if (!ascending) Collections.reverse(out);
            return out;
        });
    }

    /** Startet rechnenden Filter/Sortier-Job außerhalb des Render-Threads im Worker. */
    private void startWorker(ListBuilder builder) {
        // Marks the job as running and times it for the spinner delay.
        workerBusy = true;
        workerStartMs = System.currentTimeMillis();
        // Any finished but not yet consumed result of an earlier job is discarded.
        pendingVisible = null;
        // Runs on the single filter thread, after any job submitted earlier.
        filterWorker.submit(() -> {
            try {
                List<LogEntry> result = builder.build();
                // A null result leaves nothing to take over.
                if (result != null) pendingVisible = result;
            } catch (Throwable t) {
                // A failing job clears the busy flag so the spinner stops; visibleEntries keep
                // their previous rows.
                workerBusy = false;
            }
        });
    }

    /** Builds the visible entry list off-thread. */
    private interface ListBuilder {
        /**
         * Runs on the filter thread and must not touch view state.
         */
        List<LogEntry> build();
    }

    /** Ergebnis des Workers, wird in consumeWorkerResult uebernommen. */
    private volatile List<LogEntry> pendingVisible = null;

    /**
     * Keeps the offset within 0 and content minus list height; 30 rows (300 px) in a 400 px list
     * force 0.
     */
    private void clampScroll() {
        int total = visibleEntries.size() * LINE_HEIGHT;
        int vis = lastListHeight;
        // The upper bound is never below 0, even when the content is shorter than the list.
        if (scrollOffsetPx > Math.max(0, total - vis)) scrollOffsetPx = Math.max(0, total - vis);
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;
    }

    /**
     * Greedy word wrap splitting on single spaces: words are added while the line still fits
     * maxWidth. A word wider than maxWidth gets its own line and is not broken. Null or empty text
     * gives an empty list.
     */
    private static List<String> wrapText(GuiRenderer r, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        // No words, no lines.
        if (text == null || text.isEmpty()) return out;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String candidate = line.length() == 0 ? w : line + " " + w;
            // Measures the line with the next word added and keeps it while it still fits.
            if (r.textWidth(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                // A full line is emitted and the word starts the next one.
                if (line.length() > 0) out.add(line.toString());
                line = new StringBuilder(w);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /**
     * Skalierungsfaktor fuer die Log-Zeilen aus den Client-Einstellungen
     * (mindestens 0.1). 1.0 = Vanille.
     */
    private float logScale() {
        // Without the mod instance or its client settings the scale is 1.0.
        PureLog mod = PureLog.getInstance();
        if (mod == null) return 1.0f;
        LogSettings s = mod.getClientLogSettings();
        if (s == null) return 1.0f;
        int pct = s.getLogViewFontScalePct();
        // A percentage of 100 gives 1.0 and 75 gives 0.75; anything that works out below 0.1 is
        // raised to 0.1.
        return Math.max(0.1f, pct / 100.0f);
    }

    /** Zeile skaliert rendern. */
    private static void drawLogText(GuiRenderer r, String text, int x, int y, float scale, int color) {
        // Scale 1.0 uses the plain draw call; any other value uses the scaled variant.
        if (scale == 1.0f) r.drawText(text, x, y, color);
        else r.drawTextScaled(text, x, y, scale, color);
    }

    /** Breite eines skalierten Strings. */
    private static int scaledWidth(GuiRenderer r, String text, float scale) {
        // A 120 px string at scale 0.75 measures 90 px after rounding.
        if (scale == 1.0f) return r.textWidth(text);
        return Math.round(r.textWidth(text) * scale);
    }

    /**
     * The calendar button toggles the popup: a second press closes it.
     */
    private void openCalendar() {
        if (calendarWidget.isOpen()) {
            calendarWidget.close();
            return;
        }
        // The popup receives the days that have entries in the unfiltered data.
        calendarWidget.open(CalendarWidget.collectDaysWithData(allEntries));
    }

    /**
     * Turns a calendar result into field text: an empty result in both fields resets the
     * from-field to the oldest entry and clears the to-field. Otherwise each side is taken as
     * given, with an empty side meaning open.
     */
    private void applyCalendarResult(String fromText, String toText) {
        // Empty apply resets the range fully.
        boolean fromEmpty = fromText == null || fromText.trim().isEmpty();
        boolean toEmpty = toText == null || toText.trim().isEmpty();
        // Both sides empty behaves like the reset button's range handling, without clearing the
        // search.
        if (fromEmpty && toEmpty) {
            Instant oldest = null;
            for (LogEntry e : allEntries) {
                if (e.time() == null) continue;
                if (oldest == null || e.time().isBefore(oldest)) oldest = e.time();
            }
            fromBox.setText(oldest == null ? "" : LogFilterCriteria.format(oldest));
            toBox.setText("");
        } else {
            // Partial empties are allowed.
            fromBox.setText(fromEmpty ? "" : fromText);
            // One empty side is kept as an empty field and does not fall back to the oldest time.
            toBox.setText(toEmpty ? "" : toText);
        }
        applyCriteria();
    }

    /** File behind the current tab, or null if missing. */
    private Path currentFilePath() {
        // Out-of-range indexes give null, as does a sub-tab whose file is null or missing.
        if (activeSubTab < 0 || activeSubTab >= subTabs.size()) return null;
        SubTab st = subTabs.get(activeSubTab);
        // Existence is checked on each call, so the open button disappears as soon as the file is
        // gone.
        return st.file != null && Files.exists(st.file) ? st.file : null;
    }

    /** Opens file with OS default. */
    private void onOpen() {
        // Nothing happens when the current file is missing.
        Path p = currentFilePath();
        if (p == null) return;
        try {
            // java.awt may be unavailable (headless); wrapped for safety.
            File f = p.toFile();
            // When the desktop integration is supported and opening works, the method returns
            // here.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(f);
                return;
            }
        } catch (Throwable ignored) {
        }
        // Windows fallback.
        try {
            // Reached when Desktop is unsupported or throws: hands the path to rundll32's url.dll
            // protocol handler.
            Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", p.toString()});
        } catch (Throwable t) {
            // If the fallback fails too, only a message goes to standard error.
            System.err.println("[PureLog] Datei oeffnen fehlgeschlagen: " + t);
        }
    }

    /** Copies the currently-hovered row into the system clipboard. */
    private void onCopyHovered() {
        // Indexes outside visibleEntries, including the -1 for no hover, copy nothing.
        if (rowHoverIndex < 0 || rowHoverIndex >= visibleEntries.size()) return;
        LogEntry e = visibleEntries.get(rowHoverIndex);
        // The original line is copied, not the shortened display text; null becomes an empty
        // string.
        String text = e.toOriginalLine();
        PureSync.setClipboard(text == null ? "" : text);
    }

    /**
     * Draws one frame: worker results and due refreshes first, then either a dialog, or the
     * controls followed by the list or table, tooltips, calendar and spinner. Geometry is recorded
     * here for mouseClicked and later frames.
     */
    @Override
    public void render(GuiRenderer r, GuiInput in, int x, int y, int w, int h, float partialTicks) {
        // Run due debounced apply and take over finished worker results.
        flushPendingApply();
        // Polling happens after the worker result is taken over, so new data starts its job in
        // this frame and shows in a later one.
        refreshIfDue(); // hoechstens einmal pro REFRESH_INTERVAL_MS

        // Icons are collected during this frame and drawn at its very end.
        limitIcons.clear();

        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        // Popups first.
        if (refreshConfirmOpen && useServerMirror) {
            // An open dialog replaces the whole tab content for this frame.
            renderRefreshConfirm(r, in, x, y, w, h);
            return;
        }
        // The client dialog replaces the tab the same way, independent of mode.
        if (clientReloadConfirmOpen) {
            PureLogDebug.dev(PureLogDebug.Target.PURELOG_LOG, "[LogViewer] renderClientReloadConfirm ausgefuehrt");
            renderClientReloadConfirm(r, in, x, y, w, h);
            return;
        }

        // labelW reserves room for the search label before the checkbox.
        int pad = PADDING;
        int labelW = 40;
        int gapBtns = 4;

        // Layout cursor per row.
        int rowY = y + pad;
        // Layout from top to bottom. With y = 0, chips shown and no warning: chips at 6, search
        // row at 24, range row at 44, list at 70.
        int subTabRowY = rowY;
        // Hiding the chips removes their whole row height.
        rowY += (hideSubTabs ? 0 : LINE_HEIGHT + 8);
        // The warning key comes from the active sub-tab even when the chips are hidden.
        String warnKey = subTabs.get(activeSubTab).warningKey;
        // The warning is wrapped to the panel width minus both paddings; each line takes 12 px.
        List<String> warnLines = warnKey == null ? java.util.Collections.emptyList()
                : wrapText(r, PureSync.textTranslatable(warnKey).value().getString(),
                    w - 2 * PADDING);
        int warnH = warnLines.size() * 12;
        rowY += warnH;
        // Each control row is the field height plus a 6 px gap.
        int searchRowY = rowY;
        rowY += FIELD_H + 6;
        int rangeRowY = rowY;
        rowY += FIELD_H + 6;

        // The list starts 6 px below the last control row.
        int listX = x + pad;
        int listY = rowY + 6;
        // Width minus both paddings, 8 px for the scrollbar and 2 px gap.
        int listW = w - pad * 2 - 8 - 2;
        // Never shorter than 20 px, even in a tiny panel.
        int listH = Math.max(20, (y + h - pad) - listY);
        // Stored for scroll math, anchoring and click handling outside render.
        lastListHeight = listH;
        // Update click geometry for mouseClicked().
        lastListX = listX; lastListY = listY; lastListW = listW; lastListH = listH;

        // Unter-Tab-Leiste (ausgegraut, wenn Datei fehlt)
        if (!hideSubTabs) {
            // Chips are laid out left to right, each text width plus 12 px, with a 4 px gap;
            // mouseClicked repeats this math for its hit test.
            int subX = x + pad;
            for (int i = 0; i < subTabs.size(); i++) {
                SubTab st = subTabs.get(i);
                // Availability is checked per frame, so chips grey out or return as sources
                // change.
                boolean avail = useServerMirror
                        ? ClientServerLogMirror.size(st.label) > 0
                        : (st.file != null && Files.exists(st.file));
                String label = st.label;
                int stW = r.textWidth(label) + 12;
                boolean active = (i == activeSubTab);
                // An unavailable chip is greyed even if it is the active one.
                int bg = !avail ? COLOR_SUBTAB_DISABLED : (active ? COLOR_SUBTAB_ACTIVE : COLOR_SUBTAB_INACTIVE);
                int color = !avail ? COLOR_SUBTAB_TEXT_DISABLED : (active ? COLOR_INFO : COLOR_TEXT_DIM);
                r.drawRect(subX, subTabRowY, stW, FIELD_H, bg);
                r.drawBorder(subX, subTabRowY, stW, FIELD_H, 1, COLOR_BORDER);
                r.drawText(label, subX + 6, subTabRowY + 3, color);
                subX += stW + 4;
            }
        }

        // Warning above search.
        if (!warnLines.isEmpty()) {
            // Warning lines start below the chip row position, whether or not the chips are drawn.
            int wy = subTabRowY + LINE_HEIGHT + 8;
            for (String line : warnLines) {
                r.drawText(line, x + pad, wy, COLOR_WARN_HINT);
                wy += 12;
            }
        }

        // Such-Leiste + Reset/Refresh rechts, ausgerichtet an deren Ende
        refreshButton.setBoundsRightAligned(r, x + w - pad, searchRowY, FIELD_H);
        // Buttons are placed right to left: refresh at the right edge, then reset, then order,
        // each 4 px apart.
        int refreshLeft = refreshButton.x();
        resetButton.setBoundsRightAligned(r, refreshLeft - 4, searchRowY, FIELD_H);
        int resetLeft = resetButton.x();
        // Move the order button left of reset.
        int orderRight = resetLeft - 4;
        // The order button's left edge limits how wide the search box may grow.
        orderButton.setBoundsRightAligned(r, orderRight, searchRowY, FIELD_H);
        int orderLeft = orderButton.x();

        // Search box after checkbox.
        r.drawText(PureSync.textTranslatable("purelog.logviewer.search").value().getString(), x + pad, searchRowY + 3, COLOR_TEXT_DIM);
        // Search syntax checkbox.
        syntaxCbX = x + pad + labelW;
        // The checkbox sits one pixel below the search row top.
        syntaxCbY = searchRowY + 1;
        drawSyntaxCheckbox(r, in, syntaxCbX, syntaxCbY);
        // The search box starts 4 px after the checkbox.
        int searchX = syntaxCbX + SYNTAX_CB_SIZE + 4;
        // Never narrower than 60 px, even when the buttons leave less room.
        int searchW = Math.max(60, orderLeft - gapBtns - searchX);
        searchBox.setBounds(searchX, searchRowY, searchW, FIELD_H);
        searchBox.render(r, in);

        resetButton.render(r, in);
        // Enabled state is set each frame before drawing, because PureLogState can change it at
        // any time.
        refreshButton.setEnabled(determineRefreshEnabled());
        refreshButton.render(r, in);
        orderButton.render(r, in);

        // Datums-/Zeitleiste + Kalender-Button
        int tsW = r.textWidth(FIELD_REFERENCE) + 12;
        // The from and to fields share one width: the reference string's text width plus 12 px.
        r.drawText(PureSync.textTranslatable("purelog.logviewer.from").value().getString(), x + pad, rangeRowY + 3, COLOR_TEXT_DIM);
        // The label width plus 6 px places the from-field just after its label.
        int fromLabelW = r.textWidth(PureSync.textTranslatable("purelog.logviewer.from").value().getString()) + 6;
        int fromX = x + pad + fromLabelW;
        fromBox.setBounds(fromX, rangeRowY, tsW, FIELD_H);
        fromBox.render(r, in);

        // The to-label starts 8 px after the from-field.
        int toLabelX = fromX + tsW + 8;
        r.drawText(PureSync.textTranslatable("purelog.logviewer.to").value().getString(), toLabelX, rangeRowY + 3, COLOR_TEXT_DIM);
        int toLabelW = r.textWidth(PureSync.textTranslatable("purelog.logviewer.to").value().getString()) + 6;
        int toX = toLabelX + toLabelW;
        toBox.setBounds(toX, rangeRowY, tsW, FIELD_H);
        toBox.render(r, in);

        // The calendar button sits 4 px right of the to-field.
        calendarButton.setBounds(toX + tsW + 4, rangeRowY, CAL_W, FIELD_H);
        calendarButton.render(r, in);

        // Mirror-Anzahl + optionales Limit-Symbol
        if (useServerMirror) {
            // Mirror mode shows the entry count, as "visible of total" when filters hide rows.
            String countText;
            // Uses the counts from the last consumed result, not the live list sizes.
            if (lastVisibleCount < lastTotalCount) {
                countText = PureSync.textTranslatable("purelog.logviewer.count.filtered", lastVisibleCount, lastTotalCount).value().getString();
            } else {
                countText = PureSync.textTranslatable("purelog.logviewer.count", lastTotalCount).value().getString();
            }
            // Server-Limit-Symbol
            String srcName = currentMirrorSource();
            // At the mirror's line limit, one field height is reserved for the limit icon.
            boolean atLimit = ClientServerLogMirror.isAtLimit(srcName);
            // Room kept free at the right: the open-button width plus 2 px, plus the icon if
            // needed.
            int rightReserve = OPEN_W + 2 + (atLimit ? FIELD_H : 0);
            int cw = r.textWidth(countText);
            // Right-aligns the count before the reserved space.
            int cx = x + w - pad - rightReserve - cw;
            // The count is drawn only if it starts more than 30 px right of the calendar area, so
            // it never covers the controls.
            if (cx > toX + tsW + 30) {
                r.drawText(countText, cx, rangeRowY + 3, COLOR_TEXT_DIM);
            }
            // The limit icon is queued even when the count text was skipped for lack of room.
            if (atLimit) {
                int iconX = cx + cw + 6;
                int iconY = rangeRowY + 3;
                // Passes the mirror's line cap and oldest timestamp for the icon's tooltip.
                limitIcons.add(iconX, iconY, ClientServerLogMirror.maxLinesFor(srcName), ClientServerLogMirror.oldestTimestamp(srcName));
            }
        }
        // Open-Symbol ganz rechts; Faerben + klickbar.
        Path openTarget = useServerMirror ? null : currentFilePath();
        // Only file mode with an existing file gets an open button.
        if (openTarget != null) {
            // The same x formula is used by the tooltip and the click test, which rely on it
            // matching.
            int openX = x + w - pad - 8 - OPEN_W - 4;
            int openY = rangeRowY;
            // The y is stored so the tooltip and the click test use this frame's row.
            lastOpenButtonY = openY;
            boolean openHover = in.isMouseOver(openX, openY, OPEN_W, FIELD_H);
            r.drawRect(openX, openY, OPEN_W, FIELD_H, openHover ? COLOR_OPEN_BG_HOVER : COLOR_OPEN_BG);
            r.drawBorder(openX, openY, OPEN_W, FIELD_H, 1, openHover ? COLOR_OPEN_BORDER_HOVER : COLOR_OPEN_BORDER);
            r.drawTexture(OPEN_ICON, openX + 1, openY + 1, OPEN_W - 2, FIELD_H - 2, PSTint.WHITE);
        }

        // Listenhintergrund (nicht fuer Bestaetigungsdialoge, die geben schon zurueck)
        r.drawRect(listX, listY, listW, listH, 0x40000000);

        // An empty mirror shows a centred message in place of the list, then only button tooltips.
        if (useServerMirror && allEntries.isEmpty()) {
            String empty = PureSync.textTranslatable("purelog.logviewer.empty.server").value().getString();
            r.drawCenteredText(empty, listX + listW / 2, listY + listH / 2, COLOR_TEXT_DIM);
            renderTooltip(r, in, x, y, w, h);
            return;
        }

        // Table layout: tableRenderer draws and hit-tests the rows itself, and the list-layout
        // code below is skipped.
        if (logLayout() == LogDisplayLayout.TABLE) {
            float fontScale = logScale();
            // Whether timestamps show milliseconds comes from the server log settings; the default
            // is true.
            boolean useMillis = serverMillisEnabled();
            // Column dropdown values come from the visible rows, not from allEntries.
            tableRenderer.setDropdownSource(visibleEntries);
            tableRenderer.render(r, in, visibleEntries, listX, listY, listW, listH, showDate, useMillis, fontScale);
            renderTooltip(r, in, x, y, w, h);
            // The table has no row tooltip of its own here: the flag is reset and -1 makes
            // renderRowHoverTooltip draw nothing.
            hoverBoxVisible = false;
            // Called with -1 so that no row tooltip is drawn in the table layout.
            renderRowHoverTooltip(r, in, x, y, w, h, -1);
            if (!useServerMirror) {
                renderOpenButtonTooltip(r, in, x, y, w, h);
            }
            if (calendarWidget.isOpen()) {
                calendarWidget.render(r, in, r.screenWidthHint(), r.screenHeightHint());
            }
            renderSyntaxCheckboxTooltip(r, in, x, y, w, h);
            // Lade-Spinner beim Laden der Datei, beim Server-Spiegel-Sync
            // oder bei laufendem Filter.
            boolean mirrorLoadingT = useServerMirror && ClientLogSyncState.isLoading();
            // A running filter shows the spinner only after 100 ms, so quick jobs do not flicker.
            boolean filterWorkingT = workerBusy && workerStartMs != 0L
                    && System.currentTimeMillis() - workerStartMs >= SPINNER_DELAY_MS;
            // Loading, mirror syncing and slow filter jobs all share the same overlay.
            if (loading || mirrorLoadingT || filterWorkingT) {
                r.drawRect(listX, listY, listW, listH, COLOR_LOADING_BG);
                int spinnerCx = listX + listW / 2;
                int spinnerCy = listY + listH / 2;
                PixelSpinner.draw(r, spinnerCx, spinnerCy,
                        10, 3, 8, COLOR_INFO);
            }
            // Limit-Icons ueber Dropdowns/Header zeichnen (letzte im Frame).
            limitIcons.draw(r, in);
            return;
        }

        // Liste + Scrollbalken (tooltip drawn last, so no list-cutoff after)
        int firstIndex = scrollOffsetPx / LINE_HEIGHT;
        // Rows needed to fill the list plus one for a partly shown row; a 300 px list draws up to
        // 31 rows.
        int visibleCount = listH / LINE_HEIGHT + 1;
        // Skalierung aus den Client-Einstellungen.
        float logScale = logScale();
        // Baseline-Versatz, damit skalierter Text vertikal in der Zeile zentriert liegt.
        int baselineOffset = (logScale == 1.0f) ? 0 : (int)(r.textHeight() * (1.0f - logScale) / 2.0f);

        // Zeile unter der Maus ermitteln fuer Hover
        int hoverIndex = -1;
        // The bottom edge is exclusive, so a pointer on the last pixel line maps to no row.
        if (in.mouseX() >= listX && in.mouseX() <= listX + listW
                && in.mouseY() >= listY && in.mouseY() < listY + listH) {
            // Content y under the mouse: 50 px into the list with offset 235 gives 285, which is
            // row 28.
            int relY = (in.mouseY() - listY) + scrollOffsetPx;
            int idx = relY / LINE_HEIGHT;
            if (idx >= 0 && idx < visibleEntries.size()) hoverIndex = idx;
        }

        // Don't hide tooltip while hovering over it.
        boolean mouseInHoverBox = hoverBoxVisible
                && in.mouseX() >= lastHoverBoxX && in.mouseX() <= lastHoverBoxX + lastHoverBoxW
                && in.mouseY() >= lastHoverBoxY && in.mouseY() <= lastHoverBoxY + lastHoverBoxH;

        // The hover timer restarts only when the row under the mouse changes.
        if (hoverIndex >= 0) {
            if (hoverIndex != rowHoverIndex) {
                rowHoverIndex = hoverIndex;
                rowHoverStartMs = System.currentTimeMillis();
            }
        } else if (!mouseInHoverBox) {
            // Leaving the rows clears the hover, unless the pointer moved onto the visible tooltip
            // box.
            rowHoverIndex = -1;
            rowHoverStartMs = 0L;
        }

        for (int i = 0; i < visibleCount; i++) {
            int idx = firstIndex + i;
            // Stops at the end of the data when the list is taller than its content.
            if (idx >= visibleEntries.size()) break;
            LogEntry e = visibleEntries.get(idx);
            // Rows are placed by absolute index minus the offset, so partial scrolling shifts them
            // by whole pixels.
            int ly = listY + idx * LINE_HEIGHT - scrollOffsetPx;
            int color = colorFor(e.level());
            // The hovered row gets a highlight fill and border under its text.
            boolean rowHover = (idx == hoverIndex);
            if (rowHover) {
                r.drawRect(listX, ly, listW, LINE_HEIGHT, COLOR_ROW_HOVER);
                r.drawBorder(listX, ly, listW, LINE_HEIGHT, 1, COLOR_ROW_HOVER_BORDER);
            }
            // Zeitlicher Prefix (Datum+Zeit oder nur Zeit je nach Unter-Tab)
            int textX = listX + 4;
            String displayLine = e.toDisplayLineWithFallbackTime(serverMillisEnabled());
            // A display line starting with "[" is taken to carry its own timestamp, so no separate
            // prefix is drawn.
            boolean displayStartsWithTimestamp = displayLine != null && displayLine.startsWith("[");
            if (!displayStartsWithTimestamp) {
                // An entry without a time gets a dashed placeholder in the error colour.
                if (!e.hasTime()) {
                    // baselineOffset centres scaled text in the row: text height 9 at scale 0.5
                    // gives (int) 2.25 = 2 px.
                    drawLogText(r, "--:--:--", textX, ly + 1 + baselineOffset, logScale, COLOR_ERROR);
                    textX += scaledWidth(r, "--:--:--", logScale) + 4;
                } else {
                    LocalDateTime dt = LocalDateTime.ofInstant(e.time(), ZoneId.systemDefault());
                    // Formats in the system zone with or without the day, following the sub-tab.
                    String ts = showDate ? dt.format(DATE_TIME_FMT) : dt.format(TIME_FMT);
                    drawLogText(r, ts, textX, ly + 1 + baselineOffset, logScale, COLOR_TEXT_DIM);
                    textX += scaledWidth(r, ts, logScale) + 4;
                }
            }
            // Verfuegbare Breite in unskalierte Pixel umrechnen, da
            // formatEntryFromLine unskaliert misst.
            int availablePx = listW - (textX - listX);
            // The width left after the prefix is converted to unscaled pixels, because
            // formatEntryFromLine measures unscaled: 400 px at scale 0.8 becomes 500, never less
            // than 20.
            int effectiveMaxW = logScale == 1.0f
                    ? availablePx
                    : Math.max(20, (int)(availablePx / logScale));
            // The line is cut with "..." to fit the width, then drawn at scale in the level
            // colour.
            String line = formatEntryFromLine(displayLine, effectiveMaxW, r);
            drawLogText(r, line, textX, ly + 1 + baselineOffset, logScale, color);
        }

        // The scrollbar sits at the panel's right edge, beside the list.
        scrollbar.setBounds(x + w - pad - 8, listY, 8, listH);
        scrollbar.setContentSize(visibleEntries.size() * LINE_HEIGHT, listH);
        scrollbar.setOffsetPx(scrollOffsetPx);
        scrollbar.render(r, in);
        // The scrollbar's offset is read back, so its own clamping and dragging decide the final
        // position.
        scrollOffsetPx = scrollbar.offsetPx();

        // Tooltips last, on top of filters and controls.
        renderTooltip(r, in, x, y, w, h);
        // The tooltip code sets this again only if it draws, so the flag always refers to the
        // current frame.
        hoverBoxVisible = false;
        renderRowHoverTooltip(r, in, x, y, w, h, rowHoverIndex);
        if (!useServerMirror) {
            renderOpenButtonTooltip(r, in, x, y, w, h);
        }

        if (calendarWidget.isOpen()) {
            calendarWidget.render(r, in, r.screenWidthHint(), r.screenHeightHint());
        }
        renderSyntaxCheckboxTooltip(r, in, x, y, w, h);

        // Same spinner rule as in the table branch.
        boolean mirrorLoading = useServerMirror && ClientLogSyncState.isLoading();
        boolean filterWorking = workerBusy && workerStartMs != 0L
                && System.currentTimeMillis() - workerStartMs >= SPINNER_DELAY_MS;
        // The overlay goes above the rows and tooltips, so nothing under it can be read while it
        // shows.
        if (loading || mirrorLoading || filterWorking) {
            r.drawRect(listX, listY, listW, listH, COLOR_LOADING_BG);
            int spinnerCx = listX + listW / 2;
            int spinnerCy = listY + listH / 2;
            PixelSpinner.draw(r, spinnerCx, spinnerCy,
                    10, 3, 8, COLOR_INFO);
        }
        // Limit-Icons ueber Dropdowns/Header zeichnen (letzte im Frame).
        limitIcons.draw(r, in);
    }

    /** Log-Darstellungsform aus den Client-Einstellungen (Liste oder Tabelle), Standard TABLE. */
    private LogDisplayLayout logLayout() {
        // Falls back to the table layout when the mod, its settings or the value is missing, or
        // when reading throws.
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return LogDisplayLayout.TABLE;
            LogSettings s = mod.getClientLogSettings();
            if (s == null) return LogDisplayLayout.TABLE;
            LogDisplayLayout l = s.getLogDisplayLayout();
            return l == null ? LogDisplayLayout.TABLE : l;
        } catch (Throwable t) {
            return LogDisplayLayout.TABLE;
        }
    }

    /** Help tooltip for the search syntax checkbox. */
    private void renderSyntaxCheckboxTooltip(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // Hover area is one pixel larger than the checkbox on every side, matching the click area.
        if (!in.isMouseOver(syntaxCbX - 1, syntaxCbY - 1, SYNTAX_CB_SIZE + 2, SYNTAX_CB_SIZE + 2)) return;
        String tip = PureSync.textTranslatable("purelog.logviewer.search.help.text").value().getString();
        java.util.List<String> lines = new java.util.ArrayList<>();
        // The -1 limit keeps empty lines, including trailing ones, so blank lines in the help text
        // stay as spacing.
        for (String rawLine : tip.split("\\n", -1)) {
            if (rawLine.isEmpty()) {
                lines.add("");
                continue;
            }
            // Each source line wraps at 360 px; a line that yields nothing still takes one blank
            // row.
            java.util.List<String> wrapped = wrapText(r, rawLine, 360);
            if (wrapped.isEmpty()) lines.add("");
            else lines.addAll(wrapped);
        }
        int boxW = 0;
        for (String line : lines) boxW = Math.max(boxW, r.textWidth(line));
        boxW += 12;
        int lineH = r.textHeight() + 2;
        int boxH = lines.size() * lineH + 8;
        // The tooltip starts 8 px right of and below the pointer and is pushed back inside the
        // panel.
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        // Right and bottom overflow are fixed first; then the left and top clamps win when the box
        // is larger than the panel.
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

    /** Copy a specific entry's original line to the clipboard. */
    private void onCopyHoveredEntry(LogEntry e) {
        // Null entries copy nothing; a null original line copies an empty string.
        if (e == null) return;
        String text = e.toOriginalLine();
        PureSync.setClipboard(text == null ? "" : text);
    }

    /** Render the full-row hover tooltip, with a delay before showing. */
    private void renderRowHoverTooltip(GuiRenderer r, GuiInput in, int x, int y, int w, int h, int hoverIndex) {
        // Indexes outside visibleEntries, including the -1 passed by the table layout, draw
        // nothing.
        if (hoverIndex < 0 || hoverIndex >= visibleEntries.size()) return;
        // Delay avoids tooltip flicker.
        if (System.currentTimeMillis() - rowHoverStartMs < HOVER_ORIGINAL_DELAY_MS) return;
        // The tooltip appears only after the pointer has stayed on the same row for the hover
        // delay.
        LogEntry e = visibleEntries.get(hoverIndex);
        String original = e.toOriginalLine();
        // Shared hover-card renderer.
        int[] box = LogEntryTooltip.draw(r, in, original, x, y, w, h, getClass().getName());
        // Returned box as x, y, width, height; it is stored so the next frame keeps the hover
        // while the pointer is inside it.
        if (box != null && box.length >= 4) {
            lastHoverBoxX = box[0];
            lastHoverBoxY = box[1];
            lastHoverBoxW = box[2];
            lastHoverBoxH = box[3];
            hoverBoxVisible = true;
        }
    }

    /** Draw the Open tooltip after render, matching its button. */
    private void renderOpenButtonTooltip(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // Shown only when a file exists, matching the condition under which render drew the
        // button.
        if (currentFilePath() == null) return;
        // Same rectangle as the drawn button, using the y stored during render.
        int openX = x + w - PADDING - 8 - OPEN_W - 4;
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

    /** Nach Ablauf einer Gnadenfrist Tooltip neben der Maus anzeigen. */
    private void renderTooltip(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // Checked in a fixed order, so only one button's tooltip can show; refresh counts only
        // while it is enabled.
        ButtonWidget hovered = null;
        if (resetButton.isMouseOver(in)) hovered = resetButton;
        else if (refreshButton.isMouseOver(in) && refreshButton.isEnabled()) hovered = refreshButton;
        else if (calendarButton.isMouseOver(in)) hovered = calendarButton;
        else if (orderButton.isMouseOver(in)) hovered = orderButton;

        // Any change, including moving off all buttons, restarts the delay.
        if (hovered != hoveredButton) {
            hoveredButton = hovered;
            hoverStartMs = System.currentTimeMillis();
        }

        // Disabled buttons never show a tooltip, however long they are hovered.
        if (hovered != null && hovered.isEnabled() && System.currentTimeMillis() - hoverStartMs >= TOOLTIP_DELAY_MS) {
            String text = hovered.label();
            int tw = r.textWidth(text) + 8;
            int th = r.textHeight() + 6;
            int tx = in.mouseX() + 8;
            int ty = in.mouseY() + 8;
            // Clamp into viewport.
            if (tx + tw > x + w) tx = x + w - tw;
            if (ty + th > y + h) ty = y + h - th;
            r.drawRect(tx, ty, tw, th, COLOR_TOOLTIP_BG);
            r.drawBorder(tx, ty, tw, th, 1, COLOR_TOOLTIP_BORDER);
            r.drawText(text, tx + 4, ty + 3, COLOR_TOOLTIP_TEXT);
        }
    }

    /**
     * Maps each of the five levels to its colour; any other value throws IllegalStateException.
     */
    private int colorFor(LogLevel level) {
        return switch (level) {
            case ERROR -> COLOR_ERROR;
            case WARN -> COLOR_WARN;
            case INFO -> COLOR_INFO;
            case DEBUG -> COLOR_DEBUG;
            case TRACE -> COLOR_TRACE;
            default -> throw new IllegalStateException("Unexpected value");
        };
    }

    private String formatEntry(LogEntry e, int maxWidth, GuiRenderer r) {
        return formatEntryFromLine(e.toDisplayLineWithFallbackTime(serverMillisEnabled()), maxWidth, r);
    }

    /** Read serverLogsReduced from config; default true. */
    private static boolean serverLogsReducedEnabled() {
        // Defaults to true when the mod or its settings are missing or reading throws.
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return true;
            LogSettings s = mod.getClientLogSettings();
            return s == null || s.isServerLogsReduced();
        } catch (Throwable t) {
            return true;
        }
    }

    /** Read serverLogTimestampMillis from the server log settings; default true. */
    private static boolean serverMillisEnabled() {
        // Defaults to true when the mod or the server settings are missing or reading throws.
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return true;
            ServerLogSettings ss = mod.getServerLogSettingsNew();
            return ss == null || ss.isServerLogTimestampMillis();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Returns the line unchanged if it fits maxWidth minus an 8 px margin. Otherwise it drops one
     * character at a time until the rest plus "..." fits. It never goes below 4 characters, so
     * very narrow columns can still overflow.
     */
    private String formatEntryFromLine(String rawLine, int maxWidth, GuiRenderer r) {
        if (rawLine == null || rawLine.isEmpty()) return "";
        // A null or empty line gives an empty string before this check.
        if (r.textWidth(rawLine) <= maxWidth - 8) return rawLine;
        String s = rawLine;
        // Each step measures the text again, so the cost grows with how much must be cut.
        while (s.length() > 4 && r.textWidth(s + "...") > maxWidth - 8) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    // ---------------------------------------------------------------------
    // Eingabe
    // ---------------------------------------------------------------------

    @Override
    public boolean mouseClicked(GuiInput in, GuiRenderer r, int x, int y, int w, int h) {
        // Calendar popup owns input while open.
        if (calendarWidget.isOpen()) {
            // While the calendar is open, every click goes to it and is consumed.
            calendarWidget.mouseClicked(in, r);
            return true;
        }
        // Open dialogs take all clicks before any tab control sees them.
        if (refreshConfirmOpen) return mouseClickedRefreshConfirm(in);
        if (clientReloadConfirmOpen) return mouseClickedClientReloadConfirm(in);

        int pad = PADDING;
        // Unter-Tab
        if (!hideSubTabs) {
            // Repeats render's chip layout to find the clicked chip.
            int subX = x + pad;
            for (int i = 0; i < subTabs.size(); i++) {
                SubTab st = subTabs.get(i);
                String label = st.label;
                int stW = r.textWidth(label) + 12;
                if (in.wasLeftClick(subX, y + pad, stW, FIELD_H)) {
                    // Availability is checked again at click time; an unavailable chip is ignored.
                    boolean avail = useServerMirror
                            ? ClientServerLogMirror.size(st.label) > 0
                            : (st.file != null && Files.exists(st.file));
                    if (avail && i != activeSubTab) {
                        activeSubTab = i;
                        startAsyncLoad(st);
                    }
                    // A click on any chip is consumed, even when nothing changes.
                    return true;
                }
                subX += stW + 4;
            }
        }

        // Search syntax checkbox.
        if (in.wasLeftClick(syntaxCbX - 1, syntaxCbY - 1, SYNTAX_CB_SIZE + 2, SYNTAX_CB_SIZE + 2)) {
            // Toggling the checkbox re-filters immediately, without the debounce.
            syntaxEnabled = !syntaxEnabled;
            criteria.setSearchSyntaxEnabled(syntaxEnabled);
            applyCriteria();
            return true;
        }

        // Each button runs its own action when hit; the first hit ends click handling.
        if (resetButton.mouseClicked(in)) return true;
        if (refreshButton.mouseClicked(in)) return true;
        if (calendarButton.mouseClicked(in)) return true;
        if (orderButton.mouseClicked(in)) return true;

        // Open button (client only).
        if (!useServerMirror) {
            Path openTarget = currentFilePath();
            if (openTarget != null) {
                // Uses the same position formula and stored y as render.
                int openX = x + w - PADDING - 8 - OPEN_W - 4;
                int openY = lastOpenButtonY;
                if (in.wasLeftClick(openX, openY, OPEN_W, FIELD_H)) {
                    onOpen();
                    return true;
                }
            }
        }

        // Focus is recorded before the boxes handle the click, so a focus change can be detected.
        boolean wasSearchFocused = searchBox.isFocused();
        boolean wasFromFocused = fromBox.isFocused();
        boolean wasToFocused = toBox.isFocused();

        searchBox.mouseClicked(in, r);
        fromBox.mouseClicked(in, r);
        toBox.mouseClicked(in, r);

        // Re-apply when focus changed.
        if (wasSearchFocused != searchBox.isFocused() || wasFromFocused != fromBox.isFocused() || wasToFocused != toBox.isFocused()) {
            // A focus change re-filters at once, so pending debounced text takes effect when a
            // field is entered or left.
            applyCriteria();
        }

        // In the table layout, clicks that the table handles stop here.
        if (logLayout() == LogDisplayLayout.TABLE && tableRenderer.mouseClicked(in)) return true;

        // Row click passes to handler.
        if (entryClickHandler != null
                && in.mouseX() >= lastListX && in.mouseX() <= lastListX + lastListW
                && in.mouseY() >= lastListY && in.mouseY() < lastListY + lastListH) {
            // Row hit test with list-layout geometry, run in either layout when a handler is set.
            int relY = (in.mouseY() - lastListY) + scrollOffsetPx;
            int idx = relY / LINE_HEIGHT;
            if (idx >= 0 && idx < visibleEntries.size()) {
                entryClickHandler.onEntryClicked(visibleEntries.get(idx));
                return true;
            }
        }

        // The scrollbar gets the click last.
        if (scrollbar.mouseClicked(in)) return true;
        // Every click inside the tab is consumed, whether or not something handled it.
        return true; // Klick im Body nicht weiterreichen
    }

    @Override
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        // Drags go to the first consumer in this order: calendar, table, text boxes, scrollbar.
        if (calendarWidget.isOpen() && calendarWidget.mouseDragged(in, r)) return true;
        if (logLayout() == LogDisplayLayout.TABLE && tableRenderer.mouseDragged(in)) return true;
        // Drag-selecting text schedules a debounced re-filter.
        if (searchBox.mouseDragged(in, r)) { requestApplyCriteria(); return true; }
        if (fromBox.mouseDragged(in, r)) { requestApplyCriteria(); return true; }
        if (toBox.mouseDragged(in, r)) { requestApplyCriteria(); return true; }
        // Dragging the scrollbar updates the view offset at once.
        if (scrollbar.mouseDragged(in)) { scrollOffsetPx = scrollbar.offsetPx(); return true; }
        return false;
    }

    @Override
    public boolean mouseReleased(GuiInput in) {
        // The calendar gets the release first while it is open.
        if (calendarWidget.isOpen() && calendarWidget.mouseReleased(in)) return true;
        if (logLayout() == LogDisplayLayout.TABLE) {
            // A table drag ends here and consumes the release; otherwise the text boxes and the
            // scrollbar get it.
            boolean wasDragging = tableRenderer.isDragging();
            tableRenderer.mouseReleased();
            if (wasDragging) return true;
        }
        searchBox.mouseReleased();
        fromBox.mouseReleased();
        toBox.mouseReleased();
        // Only a release that ends a scrollbar drag counts as handled.
        if (scrollbar.isDragging()) {
            scrollbar.mouseReleased();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(GuiInput in, double delta) {
        // In the table layout the wheel is always consumed, even when the table did not scroll.
        if (calendarWidget.isOpen() && calendarWidget.mouseScrolled(in, delta)) return true;
        if (logLayout() == LogDisplayLayout.TABLE) {
            // Tabelle scrollt selbst.
            if (tableRenderer.mouseScrolled(in, delta)) return true;
            // Scroll immer schlucken.
            return true;
        }
        // Wheel: 3 rows per notch.
        final int wholeTick = 10;
        // One wheel notch moves three rows: delta 1.0 gives -30 px, scrolling towards the top.
        final int rowsPerNotch = 3;
        // Positive wheel deltas scroll up, so the sign is flipped.
        int step = (int)(-delta * wholeTick * rowsPerNotch);
        scrollbar.scrollBy(step);
        scrollOffsetPx = scrollbar.offsetPx();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Calendar popup owns keys while open.
        if (calendarWidget.isOpen()) {
            // While the calendar is open, it gets every key.
            calendarWidget.keyPressed(key, scan, mods);
            return true;
        }
        // While the server dialog is open every key is consumed: 256 closes it and 257 confirms
        // like the OK button.
        if (refreshConfirmOpen) {
            if (key == 256) { refreshConfirmOpen = false; return true; }
            if (key == 257) {
                refreshConfirmOpen = false;
                String source = currentMirrorSource();
                // The mirror for the source is reset to a full sync before the request goes out.
                ClientServerLogMirror.beginFullSync(source);
                boolean reduced = serverLogsReducedEnabled();
                // The request carries the source, -1 in both long fields and the reduced-logs
                // setting.
                PureSync.network().sendToServer(new ServerLogRequestPacket(source, -1L, -1L, reduced));
                return true;
            }
            return true;
        }
        // In the client dialog, key 257 takes the direct disk reload in reloadClientFileFromDisk,
        // while the OK button goes through PureLogState.
        if (clientReloadConfirmOpen) {
            if (key == 256) { clientReloadConfirmOpen = false; return true; }
            if (key == 257) { clientReloadConfirmOpen = false; reloadClientFileFromDisk(); return true; }
            return true;
        }
        // A key handled by a text box schedules a debounced re-filter.
        if (searchBox.keyPressed(key, mods)) { requestApplyCriteria(); return true; }
        if (fromBox.keyPressed(key, mods)) { requestApplyCriteria(); return true; }
        if (toBox.keyPressed(key, mods)) { requestApplyCriteria(); return true; }
        return false;
    }

    @Override
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        // While the calendar is open, it alone handles Ctrl combinations.
        if (calendarWidget.isOpen()) return calendarWidget.keyPressedWithCtrl(key, in);
        // Strg+C over the list copies the hovered row.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_C) {
            // Ctrl+C copies a row only while the mouse is over the list area recorded in the last
            // render.
            boolean overLast = in.isMouseOver(lastListX, lastListY, lastListW, lastListH);
            if (overLast) {
                if (logLayout() == LogDisplayLayout.TABLE) {
                    // The table copies its own hovered row; if nothing is copied, handling moves
                    // on to the text boxes.
                    boolean ok = tableRenderer.copyHoveredRow(visibleEntries, in);
                    if (ok) return true;
                } else if (rowHoverIndex >= 0 && rowHoverIndex < visibleEntries.size()) {
                    onCopyHovered();
                    return true;
                }
            }
        }
        // Focused fields first, applied immediately.
        if (searchBox.isFocused() && searchBox.keyPressedWithCtrl(key, in)) { applyCriteria(); return true; }
        // Ctrl combinations in the focused field re-filter at once, for example after a paste.
        if (fromBox.isFocused() && fromBox.keyPressedWithCtrl(key, in)) { applyCriteria(); return true; }
        if (toBox.isFocused() && toBox.keyPressedWithCtrl(key, in)) { applyCriteria(); return true; }
        // Unfocused boxes are also offered the key, and re-filter with the debounce.
        if (searchBox.keyPressedWithCtrl(key, in)) { requestApplyCriteria(); return true; }
        if (fromBox.keyPressedWithCtrl(key, in)) { requestApplyCriteria(); return true; }
        if (toBox.keyPressedWithCtrl(key, in)) { requestApplyCriteria(); return true; }
        return false;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // While the calendar is open, typed characters go to it and are consumed.
        if (calendarWidget.isOpen()) {
            calendarWidget.charTyped(c, mods);
            return true; // swallow while the popup is open
        }
        if (searchBox.charTyped(c)) { requestApplyCriteria(); return true; }
        if (fromBox.charTyped(c)) { requestApplyCriteria(); return true; }
        if (toBox.charTyped(c)) { requestApplyCriteria(); return true; }
        return false;
    }

    @Override
    public boolean isTextFieldFocused() {
        // Swallow typed chars while popup is open, even without fields focused.
        if (calendarWidget.isOpen()) return true;
        // Open dialogs report a focused text field so that typed keys stay in this tab.
        if (refreshConfirmOpen) return true;
        if (clientReloadConfirmOpen) return true;
        // Otherwise focus is reported only when one of the three boxes has it.
        return searchBox.isFocused() || fromBox.isFocused() || toBox.isFocused();
    }

    /** Search syntax checkbox. */
    private void drawSyntaxCheckbox(GuiRenderer r, GuiInput in, int x, int y) {
        // Hover area matches the click and tooltip areas: one pixel larger on every side.
        boolean hover = in.isMouseOver(x - 1, y - 1, SYNTAX_CB_SIZE + 2, SYNTAX_CB_SIZE + 2);
        int bg = hover ? 0xFF2A2A2A : COLOR_SUBTAB_INACTIVE;
        // The border colour also shows the checked state, in addition to the tick.
        int border = syntaxEnabled ? 0xFF55FF55 : COLOR_BORDER;
        r.drawRect(x, y, SYNTAX_CB_SIZE, SYNTAX_CB_SIZE, bg);
        r.drawBorder(x, y, SYNTAX_CB_SIZE, SYNTAX_CB_SIZE, 1, border);
        if (syntaxEnabled) {
            int c = 0xFF55FF55;
            // Small pixel checkmark.
            for (int i = 0; i < 4; i++) r.drawRect(x + 2 + i, y + 6 + i, 1, 1, c);
            // The tick is drawn pixel by pixel: four pixels going down to the right, then five
            // going up.
            for (int i = 0; i < 5; i++) r.drawRect(x + 6 + i, y + 9 - i, 1, 1, c);
        }
    }

    // ---------------------------------------------------------------------
    // Bestaetigungsdialog fuer Refresh
    // ---------------------------------------------------------------------

    private void renderRefreshConfirm(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // Dim tab.
        r.drawRect(x, y, w, h, 0xC0000000);
        // LangFallback supplies the built-in texts when the translation keys are missing.
        String title = LangFallback.tr("purelog.logviewer.refresh.confirm.title", "Server-Logs neu laden?");
        String text = LangFallback.tr("purelog.logviewer.refresh.confirm.text",
                "Der Zwischenspeicher wird geleert und die Server-Logs werden komplett neu geladen. Alle aktuell angezeigten Server-Zeilen werden verworfen.");

        // Title and body wrap at 360 px.
        int textMaxW = 360;
        List<String> titleLines = wrapText(r, title, textMaxW);
        List<String> textLines  = wrapText(r, text,  textMaxW);

        int innerW = 0;
        for (String line : titleLines) innerW = Math.max(innerW, r.textWidth(line));
        for (String line : textLines)  innerW = Math.max(innerW, r.textWidth(line));

        int lineH = r.textHeight() + 2;
        int btnW = 100;
        int btnH = 20;
        // At least 340 px wide; wider text grows the box with 12 px padding on each side.
        int boxW = Math.max(340, innerW + 24);
        // Height from its parts: with text height 9 (lineH 11), one title line and three body
        // lines it is 12 + 11 + 8 + 33 + 20 + 20 + 14 = 118 px.
        int boxH = 12 + titleLines.size() * lineH + 8 + textLines.size() * lineH + 20 + btnH + 14;
        // The box is centred in the tab area.
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        r.drawRect(bx, by, boxW, boxH, 0xF0101010);
        r.drawBorder(bx, by, boxW, boxH, 2, 0xFFFFFFFF);

        int ty = by + 12;
        for (String line : titleLines) {
            r.drawCenteredText(line, bx + boxW / 2, ty, 0xFFFFFFFF);
            ty += lineH;
        }
        ty += 8;
        for (String line : textLines) {
            r.drawCenteredText(line, bx + boxW / 2, ty, 0xFFFFFFFF);
            ty += lineH;
        }

        int gap = 12;
        int totalW = btnW * 2 + gap;
        // The two 100 px buttons and their 12 px gap are centred, 14 px above the box bottom.
        int bbx = bx + (boxW - totalW) / 2;
        int bby = by + boxH - btnH - 14;

        // Button rectangles are stored for mouseClickedRefreshConfirm in the next click.
        refreshConfirmYesX = bbx;           refreshConfirmYesY = bby;
        refreshConfirmYesW = btnW; refreshConfirmYesH = btnH;
        refreshConfirmNoX = bbx + btnW + gap; refreshConfirmNoY = bby;
        refreshConfirmNoW = btnW; refreshConfirmNoH = btnH;

        boolean yesHover = in.isMouseOver(bbx, bby, btnW, btnH);
        r.drawRect(bbx, bby, btnW, btnH, yesHover ? 0xFF2A7A2A : 0xFF1E5A1E);
        r.drawBorder(bbx, bby, btnW, btnH, 1, 0xFFFFFFFF);
        r.drawCenteredText(LangFallback.tr("purelog.gui.ok", "OK"), bbx + btnW / 2, bby + (btnH - r.textHeight()) / 2, 0xFFFFFFFF);

        boolean noHover = in.isMouseOver(refreshConfirmNoX, refreshConfirmNoY, btnW, btnH);
        r.drawRect(refreshConfirmNoX, refreshConfirmNoY, btnW, btnH, noHover ? 0xFF7A2A2A : 0xFF5A1E1E);
        r.drawBorder(refreshConfirmNoX, refreshConfirmNoY, btnW, btnH, 1, 0xFFFFFFFF);
        r.drawCenteredText(PureSync.textTranslatable("purelog.settings.dirty.cancel").value().getString(), refreshConfirmNoX + btnW / 2, refreshConfirmNoY + (btnH - r.textHeight()) / 2, 0xFFFFFFFF);
    }

    // ---------------------------------------------------------------------
    // Client Reload-Bestaetigungsdialog
    // ---------------------------------------------------------------------

    private void renderClientReloadConfirm(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // Abgedunkelter Hintergrund.
        r.drawRect(x, y, w, h, 0xC0000000);
        String title = PureSync.textTranslatable("purelog.logviewer.client.reload.confirm.title").value().getString();
        // The file and RAM line counts from the NEED_POPUP decision are inserted into the
        // translated text.
        String text = PureSync.textTranslatable(
                "purelog.logviewer.client.reload.confirm.text",
                clientReloadFileLines,
                clientReloadRamLines).value().getString();

        // This dialog wraps at 380 px; the rest of the layout matches the server dialog.
        int textMaxW = 380;
        List<String> titleLines = wrapText(r, title, textMaxW);
        List<String> textLines = wrapText(r, text, textMaxW);

        int innerW = 0;
        for (String line : titleLines) innerW = Math.max(innerW, r.textWidth(line));
        for (String line : textLines) innerW = Math.max(innerW, r.textWidth(line));

        int lineH = r.textHeight() + 2;
        int btnW = 100;
        int btnH = 20;
        int boxW = Math.max(340, innerW + 24);
        int boxH = 12 + titleLines.size() * lineH + 8 + textLines.size() * lineH + 20 + btnH + 14;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        r.drawRect(bx, by, boxW, boxH, 0xF0101010);
        r.drawBorder(bx, by, boxW, boxH, 2, 0xFFFFFFFF);

        int ty = by + 12;
        for (String line : titleLines) {
            r.drawCenteredText(line, bx + boxW / 2, ty, 0xFFFFFFFF);
            ty += lineH;
        }
        ty += 8;
        for (String line : textLines) {
            r.drawCenteredText(line, bx + boxW / 2, ty, 0xFFFFFFFF);
            ty += lineH;
        }

        int gap = 12;
        int totalW = btnW * 2 + gap;
        int bbx = bx + (boxW - totalW) / 2;
        int bby = by + boxH - btnH - 14;

        // Rectangles stored for mouseClickedClientReloadConfirm.
        clientReloadYesX = bbx; clientReloadYesY = bby; clientReloadYesW = btnW; clientReloadYesH = btnH;
        clientReloadNoX = bbx + btnW + gap; clientReloadNoY = bby; clientReloadNoW = btnW; clientReloadNoH = btnH;

        boolean yesHover = in.isMouseOver(bbx, bby, btnW, btnH);
        r.drawRect(bbx, bby, btnW, btnH, yesHover ? 0xFF2A7A2A : 0xFF1E5A1E);
        r.drawBorder(bbx, bby, btnW, btnH, 1, 0xFFFFFFFF);
        r.drawCenteredText(PureSync.textTranslatable("purelog.gui.ok").value().getString(), bbx + btnW / 2, bby + (btnH - r.textHeight()) / 2, 0xFFFFFFFF);

        boolean noHover = in.isMouseOver(clientReloadNoX, clientReloadNoY, btnW, btnH);
        r.drawRect(clientReloadNoX, clientReloadNoY, btnW, btnH, noHover ? 0xFF7A2A2A : 0xFF5A1E1E);
        r.drawBorder(clientReloadNoX, clientReloadNoY, btnW, btnH, 1, 0xFFFFFFFF);
        r.drawCenteredText(PureSync.textTranslatable("purelog.settings.dirty.cancel").value().getString(), clientReloadNoX + btnW / 2, clientReloadNoY + (btnH - r.textHeight()) / 2, 0xFFFFFFFF);
    }

    private boolean mouseClickedClientReloadConfirm(GuiInput in) {
        // OK closes the dialog, confirms through the state machine, and takes over the resulting
        // data.
        if (in.wasLeftClick(clientReloadYesX, clientReloadYesY, clientReloadYesW, clientReloadYesH)) {
            clientReloadConfirmOpen = false;
            // Bestaetigten Client-Reload ueber die Zustandsmaschine ausloesen,
            // dann Daten und Generation uebernehmen.
            PureLogState st = PureLogState.get();
            PureLogState.PureLogSource src = "purelog.log".equals(currentMirrorSource())
                    ? PureLogState.PureLogSource.CLIENT_PURELOG
                    : PureLogState.PureLogSource.CLIENT_LATEST;
            // The confirmation is sent before the data is read, so getDisplayData already returns
            // the reloaded entries.
            st.onActionClicked(src, PureLogState.Action.RELOAD_CONFIRMED);
            // The generation is stored with the data, so refreshIfDue does not apply it a second
            // time.
            PureLogState.DisplayData d = st.getDisplayData(src);
            allEntries.clear();
            allEntries.addAll(d.entries);
            lastDisplayGeneration = d.generation;
            applyCriteria();
            scrollToLatestSilently();
            scrollToLatestOnResult = true;
            return true;
        }
        if (in.wasLeftClick(clientReloadNoX, clientReloadNoY, clientReloadNoW, clientReloadNoH)) {
            clientReloadConfirmOpen = false;
            return true;
        }
        // Any other click is consumed while the dialog is open.
        return true; // alles andere schlucken, damit der Tab nicht reagiert.
    }

    private boolean mouseClickedRefreshConfirm(GuiInput in) {
        // OK closes the dialog, resets the mirror for a full sync, and requests the source again
        // from the server.
        if (in.wasLeftClick(refreshConfirmYesX, refreshConfirmYesY, refreshConfirmYesW, refreshConfirmYesH)) {
            refreshConfirmOpen = false;
            String source = currentMirrorSource();
            // Volle Synchronisation neu anfordern.
            ClientServerLogMirror.beginFullSync(source);
            // Anfrage mit der serverLogsReduced-Einstellung senden.
            boolean reduced = serverLogsReducedEnabled();
            // Same request as the keyboard confirm: -1 in both long fields and the reduced-logs
            // flag from the client settings.
            PureSync.network().sendToServer(new ServerLogRequestPacket(source, -1L, -1L, reduced));
            return true;
        }
        if (in.wasLeftClick(refreshConfirmNoX, refreshConfirmNoY, refreshConfirmNoW, refreshConfirmNoH)) {
            refreshConfirmOpen = false;
            return true;
        }
        // Clicks outside both buttons are consumed and leave the dialog open.
        return true; // alle anderen Klicks schlucken, damit der Tab-Rahmen nicht reagiert.
    }

}
