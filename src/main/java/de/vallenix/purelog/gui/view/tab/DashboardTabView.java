/*
 * Builds and draws a dashboard of log counts per level: a table of per-source totals, a table of
 * entries inside a sliding time window, then one or two per-mod rankings, all in one scrolled,
 * scissor-clipped area. Each render first calls refreshIfDue, which at most once per second
 * rebuilds the TableCounts and ModRow lists from the client buffers, the server log mirror and the
 * filtered store. While drawing, every clickable cell and sortable header stores its rectangle in
 * parallel hit arrays and header fields that are reset or rewritten each frame. mouseClicked
 * therefore tests against the layout of the previous render. A number or mod click writes a
 * pending navigation request that a caller reads through the PendingNavigationSource methods.
 * Filtered cells instead open the modal aggregate dialog, which then takes all rendering and
 * input.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.core.FilteredLogStore;
import de.vallenix.purelog.core.LangLabel;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFilterCriteria;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.ServerVisibility;
import de.vallenix.purelog.gui.model.TabId;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.LimitIconWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dashboard tab.
 *
 * <p>Shows two stacked aggregate tables (A: cumulative totals per source;
 * B: entries within the configurable sliding window), followed by one or two
 * "Top Mods" tables. The content scrolls as a whole when it exceeds the view.
 *
 * <p>Each counted cell is clickable: it navigates to the log tab with a
 * prepared search text + (for B-cells) from/to time range. Filtered cells
 * open the aggregate dialog instead.
 */
public final class DashboardTabView implements TabView, PendingNavigationSource {

    // ---- Layout tuning ----
    private static final int PADDING = 8;
    /**
     * Row height of the A/B tables. It is also the height of every Top-5 number hit rect and the
     * unit of mouse-wheel scrolling (three rows, 42 px, per notch).
     */
    private static final int ROW_H = 14;
    private static final int BLOCK_GAP = 10;
    private static final int HEADING_H = 16;
    /**
     * Preferred width of each numeric column. When the available width is too small, columns
     * shrink to no less than 44 px and the level headers switch to short labels.
     */
    private static final int COL_NUM_W = 60;
    private static final int SLIDER_ROW_H = 20;
    private static final int TOP5_ROW_H = 14;
    /**
     * Only this many rows of a sorted ranking are drawn and made clickable. The ModRow lists
     * themselves keep every mod, so re-sorting can bring other mods into the visible five.
     */
    private static final int TOP5_MAX = 5;

    // ---- Colors (0xAARRGGBB) ----
    private static final int COLOR_BG = 0x80000000;
    private static final int COLOR_BORDER = 0xFF404040;
    private static final int COLOR_HEADING = 0xFFFFFFFF;
    private static final int COLOR_DIVIDER = 0xFF303030;
    private static final int COLOR_ROW_LABEL = 0xFFB0B0B0;
    private static final int COLOR_TEXT = 0xFFD0D0D0;
    private static final int COLOR_TEXT_DIM = 0xFF909090;
    private static final int COLOR_SERVER = 0xFF60A5FA;
    private static final int COLOR_WARN = 0xFFFFAA00;
    private static final int COLOR_SECTION_BORDER = 0xFF606060;
    /**
     * Translucent fill behind the server ranking box, which is framed with COLOR_SERVER so it
     * stands apart from the client box.
     */
    private static final int COLOR_SERVER_BOX_BG = 0x302A6FB0;
    private static final int COLOR_ERROR = 0xFFFF5555;
    /**
     * Same value as COLOR_WARN, but used only for non-zero warn counts and non-zero Filtered
     * counts; COLOR_WARN is used for the source-selection warnings.
     */
    private static final int COLOR_WARN_LEVEL = 0xFFFFAA00;
    private static final int COLOR_INFO = 0xFFFFFFFF;
    private static final int COLOR_DEBUG = 0xFF55FFFF;
    private static final int COLOR_HEADER_BG = 0xFF1A1A1A;
    private static final int COLOR_HEADER_TEXT = 0xFFB0B0B0;
    private static final int COLOR_HEADER_HOVER = 0xFFFFD060;
    private static final int COLOR_ROW_ALT = 0x30000000;
    /**
     * Fill and border of the hovered cell, drawn by renderHover after the content and the
     * scrollbar.
     */
    private static final int COLOR_CELL_HOVER_BG = 0x604080FF;
    private static final int COLOR_CELL_HOVER_BORDER = 0x8080C0FF;

    // ---- Scroll/state ----
    private int lastX, lastY, lastW, lastH;
    /**
     * The scrollbar owns the offset while it is being dragged or clicked: render pushes
     * scrollOffsetPx into it and reads the possibly changed value back.
     */
    private final ScrollbarWidget scrollbar = new ScrollbarWidget();
    /**
     * Pixels by which the content is shifted upward. render clamps it to the range from 0 to
     * content height minus viewport height.
     */
    private int scrollOffsetPx = 0;
    /**
     * Full content height measured in the last render, in unscrolled pixels. It is handed to the
     * scrollbar as its content size.
     */
    private int lastContentHeight = 0;
    private int lastViewportHeight = 0;
    /**
     * Visible area captured before the rows are drawn. The limit-icon and hover code use it to
     * ignore scrolled-off cells, because they draw outside the scissor.
     */
    private int lastViewportTop = 0;

    /**
     * Time of the last refresh pass. Setting it to 0 lets the next refreshIfDue skip the
     * one-second throttle.
     */
    private long lastRefreshMs = 0L;
    /**
     * Revision hash of the data behind the last rebuild. The value -1 acts as "unknown" and forces
     * a rebuild on the next pass that gets past the throttle.
     */
    private long lastRevision = -1L;
    /**
     * Minimum spacing between refresh passes. It is also the bucket size that keeps the sliding
     * window moving.
     */
    private static final long REFRESH_INTERVAL_MS = 1000L;
    /** Cached mod-split toggle so flipping it invalidates the Top-5 revision. */
    private boolean lastBreakModCombos = false;
    /**
     * False until the first refreshIfDue, so the very first pass treats the split setting as
     * changed and invalidates the cache.
     */
    private boolean breakModCombosInitialized = false;
    /** Hover tooltip delay. */
    private static final long HOVER_TOOLTIP_DELAY_MS = 500L;

    // ---- Computed model ----
    /** Index A — cumulative counts per row, per level. */
    private final TableCounts tableATotals = new TableCounts();
    /** Index B — counts within the sliding window, per row, per level. */
    private final TableCounts tableBWindow = new TableCounts();

    /** Whether the debug column is active for each table. */
    private boolean showDebugA = false;
    private boolean showDebugB = false;

    /** Sliding-window slider (right side of Tab B heading). Suffix "Min.". */
    private SliderWidget windowSlider;

    // ---- Top-X #5 model ----
    private final List<ModRow> top5Client = new ArrayList<>();
    /**
     * Every mod seen in the chosen source, sorted by the current sort state. Only the first
     * TOP5_MAX entries are shown.
     */
    private final List<ModRow> top5Server = new ArrayList<>();
    /** The source each Top-5 list was built from, so a click opens that same source. */
    private String top5ClientSource = "purelog";
    /**
     * Set by fillTop5 to "server_debug" or "server_purelog", depending on which mirror was
     * actually used.
     */
    private String top5ServerSource = "server_purelog";
    /** Per-table sort state (column + ASC/DESC). */
    private SortCol sortClientCol = SortCol.ERROR;
    /**
     * false means descending. toggleTop5Sort restores this default whenever a different column is
     * picked.
     */
    private boolean sortClientAsc = false; // default DESC
    private SortCol sortServerCol = SortCol.ERROR;
    private boolean sortServerAsc = false;
    /**
     * Both dropdowns are created in the constructor. Their labels, selection and disabled flags
     * are rewritten on every render from the current settings.
     */
    private DropdownWidget top5ClientDropdown;
    private DropdownWidget top5ServerDropdown;

    /** Aggregate-view dialog (modal). */
    private final AggregatViewDialog aggregateDialog = new AggregatViewDialog();

    /** Deferred limit-hint icon. The 8x8 chip is rendered later (after the scrollbar). */
    private static final class IconRequest {
        final int iconX, iconY;    // top-left of the 8x8 icon
        /**
         * limit and oldest are kept only to fill the tooltip shown when the mouse is over the
         * chip.
         */
        final int limit;
        final Instant oldest;
        IconRequest(int x, int y, int limit, Instant oldest) {
            this.iconX = x; this.iconY = y;
            this.limit = limit; this.oldest = oldest;
        }
    }
    /**
     * Filled while the tables are drawn and drained at the end of render. The chips therefore
     * appear above the scissor-clipped content.
     */
    private final List<IconRequest> pendingLimitIcons = new ArrayList<>();

    // ---- Clickable cell geometry, rebuilt per frame ----
    private static final int MAX_HITS = 128;
    // Numeric cells (tableA / windowB / top5 level counters)
    private final int[] numX = new int[MAX_HITS], numY = new int[MAX_HITS];
    private final int[] numW = new int[MAX_HITS], numH = new int[MAX_HITS];
    private final int[] numTable = new int[MAX_HITS]; // 0=tableA, 1=windowB, 2=top5c, 3=top5s
    /**
     * For tables 0 and 1 this is the TableCounts row (0–3). For the Top-5 tables it is the index
     * into the sorted ModRow list at the time of drawing.
     */
    private final int[] numRowIdx = new int[MAX_HITS];
    private final LogLevel[] numLevel = new LogLevel[MAX_HITS];
    /**
     * Marks a Filtered column cell. Clicking it opens the aggregate dialog instead of preparing a
     * log-tab search.
     */
    private final boolean[] numIsFlt = new boolean[MAX_HITS];
    private final String[] numSource = new String[MAX_HITS]; // source key for navigation
    /**
     * The arrays are reused between frames. Entries at or beyond numCount are stale and are never
     * read, because every loop stops at numCount.
     */
    private final boolean[] numActive = new boolean[MAX_HITS];
    /**
     * Reset to 0 at the start of each full render. Once MAX_HITS (128) cells are registered,
     * further cells are drawn but get no click or hover target.
     */
    private int numCount = 0;

    // Mod-name cells (top5 tables)
    private final int[] modX = new int[MAX_HITS], modY = new int[MAX_HITS];
    private final int[] modW = new int[MAX_HITS], modH = new int[MAX_HITS];
    private final int[] modList = new int[MAX_HITS]; // 0=client, 1=server
    /**
     * Index into the sorted client or server ModRow list for the drawn row.
     */
    private final int[] modRowIdx = new int[MAX_HITS];
    private final String[] modName = new String[MAX_HITS];
    private final String[] modSource = new String[MAX_HITS]; // source key for navigation
    private final boolean[] modActive = new boolean[MAX_HITS];
    /**
     * Number of valid mod-name hit entries, reset with numCount each frame.
     */
    private int modCount = 0;

    // Top-5 column header (clickable for sort)
    private int top5ClientHeaderX, top5ClientHeaderY, top5ClientHeaderW;
    private int top5ServerHeaderX, top5ServerHeaderY, top5ServerHeaderW;
    /**
     * Y and width of the Name header are rewritten by renderTop5Table each frame. The height stays
     * TOP5_ROW_H, and the level columns below share the same Y and height.
     */
    private int top5ClientHeaderH = TOP5_ROW_H;
    private int top5ServerHeaderH = TOP5_ROW_H;
    // Per-column header sub-rects
    private int top5ClientColErrX, top5ClientColErrW, top5ClientColWarnX, top5ClientColWarnW,
            top5ClientColInfoX, top5ClientColInfoW, top5ClientColDbgX, top5ClientColDbgW;
    /**
     * Level-column header rects used for sort clicks, written by renderTop5Table. The debug X is
     * -1 when that table has no debug column.
     */
    private int top5ServerColErrX, top5ServerColErrW, top5ServerColWarnX, top5ServerColWarnW,
            top5ServerColInfoX, top5ServerColInfoW, top5ServerColDbgX, top5ServerColDbgW;

    // Hover state.
    private int hoverRowIdx = -1;
    private long hoverStartMs = 0L;
    private String hoverText = null;

    /** Deferred tooltip — drawn AFTER the limit-hint icons so it overlays them. */
    private static final class DeferredTooltip {
        final int x, y, w, h;
        final String text;
        DeferredTooltip(int x, int y, int w, int h, String text) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.text = text;
        }
    }
    /**
     * Collected while drawing whenever the mouse is over a header with help text or over a
     * truncated mod name. They are drawn last, after the limit chips.
     */
    private final List<DeferredTooltip> pendingTooltips = new ArrayList<>();

    // Click → search prepare
    private boolean clickPending = false;
    /**
     * Together these fields form one pending navigation request, written by onNumberClicked or
     * onModClicked. clickPending is the only flag, and only consumePendingSearchText clears it.
     */
    private TabId clickTargetTab = null;
    private String clickSearchText = "";
    private String clickFromText = "";
    private String clickToText = "";
    private String clickSourceKey = "";

    /**
     * Per-row counts of one table. Rows: 0 = Latest, 1 = PureLog,
     * 2 = Server PureLog, 3 = Server Debug. "T" = totals, "W" = window.
     */
    private static final class TableCounts {
        /**
         * Each array is indexed by row (0–3). The "T" arrays are filled only by countA on
         * tableATotals, and the "W" arrays and fltW only by countB and rebuild on tableBWindow, so
         * each instance uses one half.
         */
        final long[] errT = new long[4];
        final long[] warnT = new long[4];
        final long[] infoT = new long[4];
        final long[] dbgT = new long[4];
        final long[] errW = new long[4];
        final long[] warnW = new long[4];
        final long[] infoW = new long[4];
        final long[] dbgW = new long[4];
        /**
         * Filtered count inside the window. Rows 0 and 1 both receive the same store-wide number,
         * while rows 2 and 3 stay 0.
         */
        final long[] fltW = new long[4];

        /**
         * Zeroes both halves. rebuild calls it on both instances before recounting, so counts
         * never accumulate across refreshes.
         */
        void reset() {
            for (int i = 0; i < 4; i++) {
                errT[i] = 0L; warnT[i] = 0L; infoT[i] = 0L; dbgT[i] = 0L;
                errW[i] = 0L; warnW[i] = 0L; infoW[i] = 0L; dbgW[i] = 0L;
                fltW[i] = 0L;
            }
        }

        /**
         * Checks both halves, so it works for either instance. A true result adds the Debug column
         * to that table.
         */
        boolean hasAnyDebug() {
            for (int i = 0; i < 4; i++) {
                if (dbgT[i] > 0L || dbgW[i] > 0L) return true;
            }
            return false;
        }

        /**
         * DEBUG and TRACE share one counter. Any other level reaches the default branch and
         * throws.
         */
        long totalFor(int row, LogLevel level) {
            return switch (level) {
                case ERROR -> errT[row];
                case WARN  -> warnT[row];
                case INFO  -> infoT[row];
                case DEBUG, TRACE -> dbgT[row];
                default -> throw new IllegalStateException("Unexpected value");
            };
        }

        /**
         * Window counterpart of totalFor, with the same level mapping and the same exception for
         * other levels.
         */
        long windowFor(int row, LogLevel level) {
            return switch (level) {
                case ERROR -> errW[row];
                case WARN  -> warnW[row];
                case INFO  -> infoW[row];
                case DEBUG, TRACE -> dbgW[row];
                default -> throw new IllegalStateException("Unexpected value");
            };
        }
    }

    /**
     * Identifies this view as the dashboard tab for the tab container.
     */
    @Override
    public TabId id() {
        return TabId.DASHBOARD;
    }

    @Override
    public String titleKey() {
        // Translation key used as the tab title.
        return "purelog.gui.brand";
    }

    /**
     * The slider spans 1 to 60 minutes and starts at the stored window (10 when no instance exists
     * yet). Each value change is persisted at once through setWindowMinutesLive.
     */
    public DashboardTabView() {
        windowSlider = new SliderWidget(1, 60, currentWindowMinutes(), v -> setWindowMinutesLive(v));
        windowSlider.setLabel("");
        windowSlider.setSuffix("Min.");
        windowSlider.setLayout(SliderWidget.Layout.RIGHT);
        windowSlider.setMaxWidth(200);

        // Index 1 maps to LATEST and every other index to PURELOG. This must match the label order
        // set in renderTop5Client ("purelog.log" at 0, "latest.log" at 1).
        top5ClientDropdown = new DropdownWidget(idx -> {
            LogSettings s = settings();
            if (s == null) return;
            LogSettings.Top5ClientSource src = idx == 1
                ? LogSettings.Top5ClientSource.LATEST
                : LogSettings.Top5ClientSource.PURELOG;
            s.setTop5ClientSource(src);
            s.persistIfNeeded(PureLog.getInstance());
            // Clearing both markers makes the next render rebuild the ranking from the new source,
            // instead of waiting up to one second.
            lastRefreshMs = 0L; lastRevision = -1L; // force refresh
        });
        // Server counterpart: index 1 selects the debug mirror and any other index the purelog
        // mirror, matching the label order in renderTop5Server.
        top5ServerDropdown = new DropdownWidget(idx -> {
            LogSettings s = settings();
            if (s == null) return;
            LogSettings.Top5ServerSource src = idx == 1
                ? LogSettings.Top5ServerSource.SERVER_DEBUG
                : LogSettings.Top5ServerSource.SERVER_PURELOG;
            s.setTop5ServerSource(src);
            s.persistIfNeeded(PureLog.getInstance());
            lastRefreshMs = 0L; lastRevision = -1L;
        });
    }

    // ---- Settings access ----

    private static LogSettings settings() {
        // Returns null while no mod instance exists. Every caller then falls back to defaults
        // (Latest shown, PureLog ranking source, 10-minute window).
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getClientLogSettings();
    }

    /**
     * Read afresh on every call, so a slider change is visible in the next cutoff without any
     * cached state.
     */
    private static int currentWindowMinutes() {
        LogSettings s = settings();
        return s == null ? 10 : s.getDashboardWindowMinutes();
    }

    /**
     * The cast makes the multiplication happen in long. Example: a 10-minute window gives now
     * minus 600,000 ms.
     */
    private static long currentCutoffMs() {
        return System.currentTimeMillis() - ((long) currentWindowMinutes()) * 60_000L;
    }

    /**
     * Runs for every slider value change. It stores the value, saves the config file and forces a
     * rebuild, since the window size is not part of computeRevision.
     */
    private void setWindowMinutesLive(int value) {
        LogSettings s = settings();
        if (s == null) return;
        s.setDashboardWindowMinutes(value);
        persistSettings();
        lastRefreshMs = 0L;
        lastRevision = -1L;
    }

    /**
     * Saves the client settings file. It does nothing when the instance or its game directory is
     * missing, so early slider moves stay in memory only.
     */
    private static void persistSettings() {
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) return;
        LogSettings s = mod.getClientLogSettings();
        if (s != null) PureLogConfig.saveClientSettings(mod.getGameDir(), s);
    }

    /**
     * Queried several times per frame. A change in visibility takes effect in the layout on the
     * next render and in the counts on the next rebuild.
     */
    private static boolean hasServerAccess() {
        return ServerVisibility.canSeeServerData();
    }

    // ---- Refresh logic ----

    private void refreshIfDue() {
        // A toggled mod-split setting invalidates the cache, so it is always checked.
        LogSettings s = settings();
        // Without settings the split is treated as off.
        boolean currentSplit = s != null && s.isBreakModCombos();
        // A change of the split option changes how fillTop5 groups mods, so the cached revision
        // and the throttle are both reset.
        if (!breakModCombosInitialized || currentSplit != lastBreakModCombos) {
            lastBreakModCombos = currentSplit;
            breakModCombosInitialized = true;
            lastRevision = -1L;
            lastRefreshMs = 0L;
        }
        long now = System.currentTimeMillis();
        // Throttle: at most one refresh pass per second, whatever the frame rate.
        if (now - lastRefreshMs < REFRESH_INTERVAL_MS) return;
        lastRefreshMs = now;

        // The current refresh interval is folded in so Tab B's sliding window keeps moving even
        // when no new entries arrive.
        long rev = computeRevision() * 31L + now / REFRESH_INTERVAL_MS;
        // The second-bucket term of rev advances by at least one between passes, so even with
        // unchanged data rev differs and Tab B's window counts are recomputed.
        if (rev == lastRevision) return;
        lastRevision = rev;
        rebuild();
    }

    /**
     * Folds the buffer receive counters, the filtered-store revision, both mirror revisions and
     * both ranking-source choices into one polynomial hash with factor 31. Overflow simply wraps,
     * as long arithmetic does in Java.
     */
    private long computeRevision() {
        long h = 0L;
        PureLog mod = PureLog.getInstance();
        if (mod != null) {
            if (mod.getLatestBuffer() != null) h = h * 31L + mod.getLatestBuffer().totalReceived();
            if (mod.getPurelogBuffer() != null) h = h * 31L + mod.getPurelogBuffer().totalReceived();
            if (mod.getFilteredStore() != null) h = h * 31L + mod.getFilteredStore().revision();
        }
        h = h * 31L + ClientServerLogMirror.revision("purelog.log");
        h = h * 31L + ClientServerLogMirror.revision("purelog-debug.log");
        LogSettings s = settings();
        if (s != null) {
            h = h * 31L + (s.getTop5ClientSource() == null ? 0 : s.getTop5ClientSource().ordinal());
            h = h * 31L + (s.getTop5ServerSource() == null ? 0 : s.getTop5ServerSource().ordinal());
        }
        return h;
    }

    /**
     * Recounts everything from scratch. Tab A counts every entry in each source, Tab B only those
     * at or after the cutoff, and the rankings are rebuilt from the chosen sources.
     */
    private void rebuild() {
        tableATotals.reset();
        tableBWindow.reset();

        PureLog mod = PureLog.getInstance();
        LogSettings s = settings();
        int winMin = currentWindowMinutes();
        // winMin is widened to long before the multiply, so even large values cannot overflow.
        long winMs = winMin * 60_000L;
        long nowMs = System.currentTimeMillis();
        long cutoff = nowMs - winMs;

        // Without an instance the tables stay zeroed, the debug columns are hidden and both
        // rankings are emptied.
        if (mod == null) {
            showDebugA = false;
            showDebugB = false;
            top5Client.clear();
            top5Server.clear();
            return;
        }
        // The Latest row is counted only while latest-log memory is enabled, or when no settings
        // exist.
        boolean showLatest = s == null || s.isLatestLogMemoryEnabled();
        boolean server = hasServerAccess();
        // The server debug row exists only when the debug mirror currently holds entries.
        boolean serverDebug = server && ClientServerLogMirror.size("purelog-debug.log") > 0;

        // ---- Index A: totals ----
        if (showLatest && mod.getLatestBuffer() != null) {
            // A and B take separate snapshots, so entries arriving in between can appear in one
            // table but not the other.
            countA(0, mod.getLatestBuffer().snapshot());
        }
        if (mod.getPurelogBuffer() != null) {
            countA(1, mod.getPurelogBuffer().snapshot());
        }
        if (server) {
            countA(2, ClientServerLogMirror.snapshot("purelog.log"));
            if (serverDebug) countA(3, ClientServerLogMirror.snapshot("purelog-debug.log"));
        }
        // The Debug column of Tab A depends on whether any row has a debug or trace count.
        showDebugA = tableATotals.hasAnyDebug();

        // ---- Index B: window ----
        if (showLatest && mod.getLatestBuffer() != null) {
            // Same row mapping as Tab A: 0 Latest, 1 PureLog, 2 server PureLog, 3 server debug.
            countB(0, mod.getLatestBuffer().snapshot(), cutoff);
        }
        if (mod.getPurelogBuffer() != null) {
            countB(1, mod.getPurelogBuffer().snapshot(), cutoff);
        }
        if (server) {
            countB(2, ClientServerLogMirror.snapshot("purelog.log"), cutoff);
            if (serverDebug) countB(3, ClientServerLogMirror.snapshot("purelog-debug.log"), cutoff);
        }
        FilteredLogStore store = mod.getFilteredStore();
        if (store != null) {
            // The store counts its own entries at or after the same cutoff. There is no per-source
            // split, hence one value for both client rows.
            long flt = store.countInWindow(cutoff);
            tableBWindow.fltW[0] = flt;   // same number on both client rows
            tableBWindow.fltW[1] = flt;
            // server rows stay 0 — server has no filter concept
        }
        // Decided separately from Tab A, so the window table can hide Debug while the totals table
        // shows it.
        showDebugB = tableBWindow.hasAnyDebug();

        // ---- Top-Mods #5 ----
        rebuildTop5Client(mod, s);
        // The server ranking is built only with server access. Otherwise it is emptied so stale
        // server rows cannot be shown or clicked.
        if (server) {
            rebuildTop5Server(mod, s);
        } else {
            top5Server.clear();
        }
    }

    /**
     * Null lists and null entries are skipped. Levels outside ERROR, WARN, INFO, DEBUG and TRACE
     * are not counted.
     */
    private void countA(int row, List<LogEntry> entries) {
        if (entries == null) return;
        for (LogEntry e : entries) {
            if (e == null) continue;
            switch (e.level()) {
                case ERROR -> tableATotals.errT[row]++;
                case WARN  -> tableATotals.warnT[row]++;
                case INFO  -> tableATotals.infoT[row]++;
                case DEBUG, TRACE -> tableATotals.dbgT[row]++;
                default -> {}
            }
        }
    }

    /**
     * Entries without a timestamp are skipped. An entry exactly at the cutoff still counts: with
     * cutoff 1,000, timestamps 999 and 1,000 give one count.
     */
    private void countB(int row, List<LogEntry> entries, long cutoff) {
        if (entries == null) return;
        for (LogEntry e : entries) {
            if (e == null || e.time() == null) continue;
            long ts = e.time().toEpochMilli();
            if (ts < cutoff) continue;
            switch (e.level()) {
                case ERROR -> tableBWindow.errW[row]++;
                case WARN  -> tableBWindow.warnW[row]++;
                case INFO  -> tableBWindow.infoW[row]++;
                case DEBUG, TRACE -> tableBWindow.dbgW[row]++;
                default -> {}
            }
        }
    }

    /**
     * When Latest is chosen but latest memory is off, the PureLog buffer is used and the source
     * key becomes "purelog". Clicks then open the log that was actually counted.
     */
    private void rebuildTop5Client(PureLog mod, LogSettings s) {
        LogSettings.Top5ClientSource src = s == null
            ? LogSettings.Top5ClientSource.PURELOG
            : s.getTop5ClientSource();
        // respect the toggle: Latest disabled → fall back to PureLog
        boolean latestEnabled = s == null || s.isLatestLogMemoryEnabled();
        boolean useLatest = (src == LogSettings.Top5ClientSource.LATEST) && latestEnabled;

        List<LogEntry> entries;
        if (useLatest) {
            LogBuffer b = mod.getLatestBuffer();
            entries = b == null ? Collections.emptyList() : b.snapshot();
        } else {
            LogBuffer b = mod.getPurelogBuffer();
            entries = b == null ? Collections.emptyList() : b.snapshot();
        }
        // A missing buffer yields an empty list, which leaves the ranking empty but still records
        // the source key.
        fillTop5(top5Client, entries, useLatest ? "latest" : "purelog");
    }

    /**
     * When the debug mirror is chosen but currently empty, the purelog mirror is ranked instead
     * and the source key follows that choice.
     */
    private void rebuildTop5Server(PureLog mod, LogSettings s) {
        LogSettings.Top5ServerSource src = s == null
            ? LogSettings.Top5ServerSource.SERVER_PURELOG
            : s.getTop5ServerSource();
        boolean debugAvailable = ClientServerLogMirror.size("purelog-debug.log") > 0;
        boolean useDebug = src == LogSettings.Top5ServerSource.SERVER_DEBUG && debugAvailable;
        List<LogEntry> entries = useDebug
            ? ClientServerLogMirror.snapshot("purelog-debug.log")
            : ClientServerLogMirror.snapshot("purelog.log");
        fillTop5(top5Server, entries, useDebug ? "server_debug" : "server_purelog");
    }

    /**
     * Groups entries by derived mod name into ModRow counters, then sorts with the table's current
     * sort state. The source key is recorded before the null check, so it is set even when there
     * are no entries.
     */
    private void fillTop5(List<ModRow> out, List<LogEntry> entries, String sourceKey) {
        out.clear();
        // The target list is told apart by identity, so only the two ranking fields may be passed
        // as out.
        if (out == top5Server) top5ServerSource = sourceKey; else top5ClientSource = sourceKey;
        if (entries == null) return;
        // Honor "Modnamen-Kombination auftrennen" so combined "a/b" entries
        // get counted on each participating mod individually instead of being
        // lumped into a single ranking row.
        LogSettings s = settings();
        boolean split = s != null && s.isBreakModCombos();
        Map<String, ModRow> byMod = new HashMap<>();
        for (LogEntry e : entries) {
            if (e == null) continue;
            // The mod name comes from the report tab's derivation. Entries without a name are left
            // out of the ranking.
            String modCombined = ReportTabView.deriveModForEntry(e);
            if (modCombined == null || modCombined.isEmpty()) continue;
            String[] mods;
            // Example: with splitting on, an entry for "a/b" counts once for "a" and once for "b";
            // with it off, it counts for a single row "a/b".
            if (split && modCombined.indexOf('/') >= 0) {
                mods = modCombined.split("/");
            } else {
                mods = new String[]{ modCombined };
            }
            for (String mod : mods) {
                // Empty pieces, as from a doubled or trailing slash, are skipped.
                if (mod == null || mod.isEmpty()) continue;
                ModRow r = byMod.get(mod);
                if (r == null) {
                    r = new ModRow(mod);
                    byMod.put(mod, r);
                }
                // A split entry raises the same level counter on every mod it names, so the column
                // sums can exceed the entry count.
                switch (e.level()) {
                    case ERROR -> r.error++;
                    case WARN  -> r.warn++;
                    case INFO  -> r.info++;
                    case DEBUG, TRACE -> r.debug++;
                    default -> {}
                }
            }
        }
        // HashMap order is arbitrary, so the sort below alone decides the row order.
        out.addAll(byMod.values());
        // Keep the sort column/direction the user picked for this table.
        boolean server = out == top5Server;
        sortTop5(out, server, server ? sortServerCol : sortClientCol);
    }

    /**
     * Builds the primary comparator from the column, applies the direction only to it, then breaks
     * ties with a fixed chain.
     */
    private void sortTop5(List<ModRow> list, boolean server, SortCol col) {
        boolean asc = server ? sortServerAsc : sortClientAsc;
        Comparator<ModRow> primary;
        switch (col) {
            // Case-insensitive, so "Alpha" and "alpha" count as equal here and are ordered by the
            // tie chain.
            case NAME  -> primary = (a, b) -> a.mod.compareToIgnoreCase(b.mod);
            case ERROR -> primary = Comparator.comparingInt(r -> r.error);
            case WARN  -> primary = Comparator.comparingInt(r -> r.warn);
            case INFO  -> primary = Comparator.comparingInt(r -> r.info);
            case DEBUG -> primary = Comparator.comparingInt(r -> r.debug);
            default    -> throw new IllegalStateException("Unexpected value");
        }
        // Tie-break: error desc, warn desc, info desc, debug desc, name asc
        Comparator<ModRow> tie = (a, b) -> {
            // Example: two mods with 3 errors each and 5 vs 2 warnings put the one with 5 warnings
            // first, whatever the primary direction.
            int c = Integer.compare(b.error, a.error);   if (c != 0) return c;
            c = Integer.compare(b.warn, a.warn);         if (c != 0) return c;
            c = Integer.compare(b.info, a.info);         if (c != 0) return c;
            c = Integer.compare(b.debug, a.debug);       if (c != 0) return c;
            return a.mod.compareToIgnoreCase(b.mod);
        };
        // Only the primary key is reversed for descending order. The tie chain keeps its own
        // direction, so equal counts always list the busier mod first.
        Comparator<ModRow> cmp = asc ? primary.thenComparing(tie) : primary.reversed().thenComparing(tie);
        list.sort(cmp);
    }

    /**
     * Per-mod counters for one ranking. DEBUG and TRACE both go into debug.
     */
    private static final class ModRow {
        final String mod;
        int error, warn, info, debug;
        ModRow(String mod) { this.mod = mod; }
    }

    /**
     * Sortable columns of a ranking. NAME is chosen through the Name header, the rest through
     * toggleTop5Sort.
     */
    private enum SortCol { NAME, ERROR, WARN, INFO, DEBUG }

    // ---- Rendering ----

    @Override
    public void render(GuiRenderer r, GuiInput in, int x, int y, int w, int h, float partialTicks) {
        // These bounds also size the aggregate dialog, through the dialogX/Y/W/H helpers.
        lastX = x; lastY = y; lastW = w; lastH = h;
        // Refresh happens before drawing, so a frame always shows the newest counts that the
        // throttle allows.
        refreshIfDue();

        // While the dialog is open, it replaces the dashboard. This early return also leaves the
        // hit arrays of the last dashboard frame untouched.
        if (aggregateDialog.isOpen()) {
            aggregateDialog.render(r, in);
            return;
        }

        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        // Hit targets, chips and tooltips are rebuilt from scratch by the drawing code below.
        numCount = 0;
        modCount = 0;
        pendingLimitIcons.clear();
        pendingTooltips.clear();

        int innerX = x + PADDING;
        int innerY = y + PADDING;
        int innerW = w - PADDING * 2;
        // Reserve room for the always-visible scrollbar on the right.
        int innerRight = x + w - PADDING;
        int scrollbarW = 8;
        // Leaves 8 px for the scrollbar plus a 4 px gap. The bar itself sits at contentRight + 2.
        int contentRight = innerRight - scrollbarW - 4; // small gap
        int contentW = contentRight - innerX;
        int viewportTop = innerY;
        // Runs from the inner top down to the bottom padding.
        int viewportH = (y + h - PADDING) - viewportTop;
        lastViewportTop = viewportTop;
        lastViewportHeight = viewportH;

        // Only the lower bound is fixed here. The upper clamp needs this frame's content height
        // and follows after drawing.
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;
        // Scissor uses bottom-left origin in scaled window pixels, so convert
        // the GUI coordinates with the GUI-scale factor.
        int scale = de.vallenix.purelog.internal.puresync.PureSync.windowGuiScale();
        int screenH = de.vallenix.purelog.internal.puresync.PureSync.windowGuiHeight();
        // Example: GUI scale 2, GUI height 240, viewport top 8 and height 200 give scY = (240 −
        // 208) × 2 = 64 window pixels from the bottom.
        int scX = innerX * scale;
        int scY = (screenH - (viewportTop + viewportH)) * scale;
        int scW = (contentRight - innerX) * scale;
        int scH = viewportH * scale;
        de.vallenix.purelog.internal.puresync.PureSync.enableScissor(scX, scY, scW, scH);

        // draw scrolled content
        int cy = viewportTop - scrollOffsetPx + 4;

        // Tables (Tab A + Tab B) — full width.
        cy = renderTable(r, in, innerX, cy, contentW, true);
        // Tab B starts at the Y returned by Tab A, which already includes BLOCK_GAP.
        cy = renderTable(r, in, innerX, cy, contentW, false);

        // Top-Mods #5
        boolean server = hasServerAccess();
        if (server) {
            // Side-by-side: client left, server right.
            int halfW = (contentW - 12) / 2;
            // Two columns with a 12 px gap. Example: contentW 400 gives halfW 194 and a right
            // column starting at innerX + 206.
            int leftColX = innerX;
            int rightColX = innerX + halfW + 12;
            int leftBottom = renderTop5Client(r, in, leftColX, cy, halfW);
            int rightBottom = renderTop5Server(r, in, rightColX, cy, halfW);
            // Continues below the taller of the two ranking boxes.
            cy = Math.max(leftBottom, rightBottom);
        } else {
            cy = renderTop5Client(r, in, innerX, cy, contentW);
        }

        // Everything drawn after this point is unclipped. For that reason chips and hover
        // highlights check the viewport themselves.
        de.vallenix.purelog.internal.puresync.PureSync.disableScissor();

        // Compute total content height and clamp scroll.
        lastContentHeight = (cy + scrollOffsetPx) - viewportTop;
        // Adding scrollOffsetPx back gives the unscrolled height, so the result does not depend on
        // the current scroll position.
        lastViewportHeight = viewportH;
        // Example: content 500 px in a 300 px viewport allows scrolling up to 200 px.
        int maxScroll = Math.max(0, lastContentHeight - viewportH);
        // The clamp affects the next frame. This frame was already drawn with the previous offset.
        if (scrollOffsetPx > maxScroll) scrollOffsetPx = maxScroll;

        scrollbar.setBounds(contentRight + 2, viewportTop, scrollbarW, viewportH);
        scrollbar.setContentSize(lastContentHeight, viewportH);
        scrollbar.setOffsetPx(scrollOffsetPx);
        scrollbar.render(r, in);
        // Reads back the offset, since the scrollbar may have changed it during its own render,
        // for example on a track click.
        scrollOffsetPx = scrollbar.offsetPx();

        // Hover highlights go after the scrollbar and before the dropdown overlays, so an open
        // list covers them.
        renderHover(r, in, x, y, w, h);
        // Dropdown overlays last so it covers the table rows visually.
        if (top5ClientDropdown.isOpen()) {
            top5ClientDropdown.render(r, in);
        }
        // The server dropdown is only drawn as an overlay while the server column exists.
        if (hasServerAccess() && top5ServerDropdown.isOpen()) {
            top5ServerDropdown.render(r, in);
        }

        // Modal aggregat view (if open)
        if (aggregateDialog.isOpen()) {
            aggregateDialog.render(r, in);
        }

        // Limit-Hint icons, drawn on top of the content
        for (IconRequest req : pendingLimitIcons) {
            // Chip positions were computed with the scrolled Y, and the viewport was checked when
            // each request was queued.
            r.drawTexture(LimitIconWidget.ICON, req.iconX, req.iconY, 8, 8, PSTint.WHITE);
            if (in.isMouseOver(req.iconX, req.iconY, 8, 8)) {
                renderLimitIconTooltip(r, in, req.limit, req.oldest);
            }
        }
        // Cleared here as well as at frame start, so no request survives into a frame where the
        // dialog returns early.
        pendingLimitIcons.clear();

        // Deferred row tooltips — drawn last so they overlay limit-hint icons.
        for (DeferredTooltip tip : pendingTooltips) {
            // Each tip is placed near the mouse and clamped to the whole tab area. Its stored
            // rectangle is not used for placement.
            renderSmallTooltip(r, in, tip.text, x, y, w, h);
        }
        pendingTooltips.clear();
    }

    /** Tooltip for the limit hint. */
    private void renderLimitIconTooltip(GuiRenderer r, GuiInput in,
                                        int limit, Instant oldest) {
        // The box starts 10 px right of and below the cursor, then is pushed back inside the
        // screen.
        int bx = in.mouseX() + 10;
        int by = in.mouseY() + 10;

        String title = de.vallenix.purelog.internal.puresync.PureSync
                .textTranslatable("purelog.limit.icon.tooltip.title")
                .value().getString();
        String limitLine = de.vallenix.purelog.internal.puresync.PureSync
                .textTranslatable("purelog.limit.icon.tooltip.limit")
                .value().getString().replace("{n}", String.valueOf(limit));
        // The oldest-entry line is added only when a timestamp is known. It is shown in the system
        // time zone.
        String oldestLine = null;
        if (oldest != null) {
            LocalDateTime dt = LocalDateTime.ofInstant(oldest, ZoneId.systemDefault());
            String ts = dt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
            oldestLine = de.vallenix.purelog.internal.puresync.PureSync
                    .textTranslatable("purelog.limit.icon.tooltip.oldest")
                    .value().getString().replace("{ts}", ts);
        }
        // Layout: title, a blank separator line, the limit line, then the optional oldest line.
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add(title);
        lines.add("");
        lines.add(limitLine);
        if (oldestLine != null) lines.add(oldestLine);

        // Box width is the widest line plus 12 px, 6 px of padding on each side.
        int boxW = 0;
        for (String line : lines) boxW = Math.max(boxW, r.textWidth(line));
        boxW += 12;
        int lineH = r.textHeight() + 2;
        // Example: 4 lines with a text height of 9 give lineH 11 and a box height of 4 × 11 + 8 =
        // 52.
        int boxH = lines.size() * lineH + 8;
        int x = bx;
        int y = by;
        // Keeps a 4 px screen margin. The left/top clamps run last, so they win when the box is
        // larger than the screen.
        if (x + boxW > r.screenWidthHint() - 4) x = r.screenWidthHint() - 4 - boxW;
        if (y + boxH > r.screenHeightHint() - 4) y = r.screenHeightHint() - 4 - boxH;
        if (x < 4) x = 4;
        if (y < 4) y = 4;

        r.drawRect(x, y, boxW, boxH, 0xF0101010);
        r.drawBorder(x, y, boxW, boxH, 1, 0xFFFFFFFF);
        int ty = y + 4;
        for (int i = 0; i < lines.size(); i++) {
            // Only the first line, the title, uses the heading color.
            int color = (i == 0) ? COLOR_HEADING : COLOR_ROW_LABEL;
            r.drawText(lines.get(i), x + 6, ty, color);
            ty += lineH;
        }
    }

    /** Draws a small chromeless tooltip near the cursor. */
    private void renderSmallTooltip(GuiRenderer r, GuiInput in, String text,
                                    int clipX, int clipY, int clipW, int clipH) {
        // Empty or null text draws nothing.
        if (text == null || text.isEmpty()) return;
        // Word-wrap to a soft maximum width so long tooltips fit on narrow
        // screens. Clamp on all four sides so the tooltip stays inside the
        // given area.
        int maxTextW = Math.max(120, Math.min(360, clipW - 20));
        java.util.List<String> lines = wrapTooltipText(r, text, maxTextW);
        if (lines.isEmpty()) return;
        int boxW = 0;
        for (String line : lines) boxW = Math.max(boxW, r.textWidth(line));
        boxW += 12;
        int lineH = r.textHeight() + 2;
        int boxH = lines.size() * lineH + 8;
        int bx = in.mouseX() + 10;
        int by = in.mouseY() + 10;
        // Clamped inside the given area with a 4 px margin. The left/top checks come last and take
        // precedence.
        if (bx + boxW > clipX + clipW - 4) bx = clipX + clipW - 4 - boxW;
        if (by + boxH > clipY + clipH - 4) by = clipY + clipH - 4 - boxH;
        if (bx < clipX + 4) bx = clipX + 4;
        if (by < clipY + 4) by = clipY + 4;
        r.drawRect(bx, by, boxW, boxH, 0xF0101010);
        r.drawBorder(bx, by, boxW, boxH, 1, 0xFFFFFFFF);
        int ty = by + 4;
        for (String line : lines) {
            r.drawText(line, bx + 6, ty, COLOR_HEADING);
            ty += lineH;
        }
    }

    /** Word-wraps tooltip text into multiple lines that fit {@code maxWidth}. */
    private static java.util.List<String> wrapTooltipText(GuiRenderer r, String text, int maxWidth) {
        // Greedy wrap on single spaces. A single word wider than maxWidth still becomes its own
        // line and stays wider than the limit.
        java.util.List<String> out = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            // Candidate line: the current line plus the next word, kept whenever its width still
            // fits.
            String cand = line.length() == 0 ? w : line + " " + w;
            if (r.textWidth(cand) <= maxWidth) {
                line.setLength(0);
                line.append(cand);
            } else {
                // The word that did not fit starts the next line. The finished line is emitted
                // only if it is non-empty.
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0);
                line.append(w);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    // ---- Table A / B ----

    /**
     * @return Y position after the rendered table (including a small gap).
     */
    private int renderTable(GuiRenderer r, GuiInput in, int left, int top, int width, boolean isA) {
        // Draws one bordered A or B table and returns the Y below it. Row visibility follows the
        // same settings and server checks that rebuild used.
        TableCounts t = isA ? tableATotals : tableBWindow;
        boolean hasDebug = isA ? showDebugA : showDebugB;

        boolean server = hasServerAccess();
        LogSettings s = settings();
        boolean showLatest = s == null || s.isLatestLogMemoryEnabled();
        boolean showPurelog = true;
        boolean serverDebug = server && ClientServerLogMirror.size("purelog-debug.log") > 0;

        // border + heading
        int boxTop = top;
        // One header row, plus Latest when enabled, plus PureLog, plus the server rows. Example:
        // Latest on and server with debug give 5 rows, so the box height is 16 + 70 + 6 = 92.
        int rows = 1 + (showLatest ? 1 : 0) + 1 + (server ? 1 : 0) + ((server && serverDebug) ? 1 : 0);
        int boxH = HEADING_H + ROW_H * rows + 6;
        // Bordered box so adjacent Tab A / B + Top-5 blocks do not visually merge.
        int innerLeft = left + 2;
        int innerWidth = width - 4;
        int innerBoxH = boxH - 4;
        // Translucent fill with a frame so adjacent blocks stay apart.
        r.drawRect(left, boxTop, width, boxH, 0x30000000);
        r.drawBorder(left, boxTop, width, boxH, 1, COLOR_SECTION_BORDER);

        // heading: title left, slider right (only on Tab B).
        String headingKey = isA ? "purelog.dashboard.table.totals" : "purelog.dashboard.table.window";
        String headingText = de.vallenix.purelog.internal.puresync.PureSync.textTranslatable(headingKey).value()
            .getString();
        r.drawText(headingText, left + 4, top + 4, COLOR_HEADING);

        // The window slider exists only on Tab B, to the right of its heading.
        if (!isA) {
            int headingW = r.textWidth(headingText);
            int sliderX = left + 4 + headingW + 12;
            // Capped at 200 px and at the width left in the box minus 8 px.
            int sliderW = Math.min(200, width - (sliderX - left) - 8);
            int sliderY = top + 4;
            int sliderH = 8;
            // Re-synced every frame, so a window change made elsewhere in the settings shows up
            // here.
            windowSlider.setValue(currentWindowMinutes());
            windowSlider.setBounds(sliderX, sliderY, sliderW, sliderH);
            windowSlider.render(r, in);
        }

        // column headers
        int cy = top + HEADING_H + 2;
        // Err, Wrn, Inf, optional Dbg and Filtered, which is always last.
        int numCols = hasDebug ? 5 : 4;
        // Reserve space for the row-label column.
        int availNumW = width - 80;
        // 80 px are reserved for the row names. Example: width 300 with 5 columns leaves 220 <
        // 300, so short labels are used and each column gets max(44, 44) = 44 px.
        boolean useShort = availNumW < (numCols * COL_NUM_W);
        int colNumW = useShort ? Math.max(44, availNumW / numCols) : COL_NUM_W;
        int numW = numCols * colNumW;
        // The name column takes everything the numeric columns leave, which is at least the 80 px
        // reserve when columns are short.
        int nameW = width - numW;
        int nameX = left;
        int numX = left + nameW;
        // header background
        r.drawRect(left + 1, cy, width - 2, ROW_H, COLOR_HEADER_BG);

        // column header labels are centred in their columns.
        int colErrX  = numX + colNumW * 0;
        // Column X positions are consecutive multiples of colNumW starting at numX, matching the
        // hit rects registered per row.
        int colWarnX = numX + colNumW * 1;
        int colInfoX = numX + colNumW * 2;
        // -1 marks "no debug column". It is used only when hasDebug is true.
        int colDbgX  = hasDebug ? (numX + colNumW * 3) : -1;
        int colFltX  = numX + colNumW * (hasDebug ? 4 : 3);

        String hErr = useShort ? "Err"
            : de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.report.column.error").value().getString();
        String hWrn = useShort ? "Wrn"
            : de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.report.column.warn").value().getString();
        // The Info header is never shortened.
        String hInf = de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.report.column.info").value().getString();
        String hDbg = useShort ? "Dbg"
            : de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.report.column.debug").value().getString();
        // Filtered header with tooltip.
        String hFlt = de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.dashboard.column.filtered").value().getString();

        r.drawCenteredText(hErr, colErrX + colNumW / 2, cy + 2, COLOR_ROW_LABEL);
        r.drawCenteredText(hWrn, colWarnX + colNumW / 2, cy + 2, COLOR_ROW_LABEL);
        r.drawCenteredText(hInf, colInfoX + colNumW / 2, cy + 2, COLOR_ROW_LABEL);
        if (hasDebug) {
            r.drawCenteredText(hDbg, colDbgX + colNumW / 2, cy + 2, COLOR_ROW_LABEL);
            // The header tooltip is only queued here and drawn at the end of render.
            if (in.isMouseOver(colDbgX, cy, colNumW, ROW_H)) {
                pendingTooltips.add(new DeferredTooltip(colDbgX, cy, colNumW, ROW_H,
                    de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.dashboard.tooltip.debug").value().getString()));
            }
        }
        r.drawCenteredText(hFlt, colFltX + colNumW / 2, cy + 2, COLOR_ROW_LABEL);
        if (in.isMouseOver(colFltX, cy, colNumW, ROW_H)) {
            pendingTooltips.add(new DeferredTooltip(colFltX, cy, colNumW, ROW_H,
                de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.dashboard.tooltip.filtered").value().getString()));
        }

        // Moves below the header row before the data rows.
        cy += ROW_H;

        // Rows
        if (showLatest) {
            // Each row passes a fixed TableCounts index (0–3) and its own source key, independent
            // of which rows are visible.
            cy = renderTableRow(r, in, left, cy, nameW, nameX, numX, "purelog.dashboard.source.latest",
                t, 0, isA, hasDebug,
                colErrX, colWarnX, colInfoX, colDbgX, colFltX, colNumW, "latest", false);
        }
        cy = renderTableRow(r, in, left, cy, nameW, nameX, numX, "purelog.dashboard.source.purelog",
            t, 1, isA, hasDebug,
            colErrX, colWarnX, colInfoX, colDbgX, colFltX, colNumW, "purelog", false);
        if (server) {
            cy = renderTableRow(r, in, left, cy, nameW, nameX, numX, "purelog.logviewer.tab.server_purelog",
                t, 2, isA, hasDebug,
                colErrX, colWarnX, colInfoX, colDbgX, colFltX, colNumW, "server_purelog", true);
            if (serverDebug) {
                cy = renderTableRow(r, in, left, cy, nameW, nameX, numX, "purelog.logviewer.tab.server_debug",
                    t, 3, isA, hasDebug,
                    colErrX, colWarnX, colInfoX, colDbgX, colFltX, colNumW, "server_debug", true);
            }
        }

        // BLOCK_GAP separates this table from the next block.
        return cy + BLOCK_GAP;
    }

    /** Renders one row of Tab A/B; returns updated cy. */
    private int renderTableRow(GuiRenderer r, GuiInput in, int tableLeft, int cy,
                               int nameW, int nameX, int numX,
                               String nameKey,
                               TableCounts t,
                               int row, boolean isA, boolean hasDebug,
                               int colErrX, int colWarnX, int colInfoX, int colDbgX, int colFltX,
                               int colNumW, String sourceKey, boolean isServerRow) {
        // Row label
        String name = de.vallenix.purelog.internal.puresync.PureSync.textTranslatable(nameKey).value().getString();
        // Server rows are tinted in the server color.
        r.drawText(name, nameX + 4, cy + 2, isServerRow ? COLOR_SERVER : COLOR_TEXT);

        // Limit-Hinweis-Icon hinter dem Namen wenn Buffer/Mirror voll ist.
        // Auf Tab B ist das Icon zusaetzlich an "frisches Cut-off" gekoppelt
        // (aeltester Eintrag liegt noch im Sliding-Window).
        addLimitIconIfAtLimit(nameKey, nameX + 4 + r.textWidth(name) + 4, cy + 3, !isA);

        // Tab A reads the totals half, Tab B the window half of the same TableCounts layout.
        long err  = isA ? t.totalFor(row, LogLevel.ERROR) : t.windowFor(row, LogLevel.ERROR);
        long wrn  = isA ? t.totalFor(row, LogLevel.WARN) : t.windowFor(row, LogLevel.WARN);
        long inf  = isA ? t.totalFor(row, LogLevel.INFO) : t.windowFor(row, LogLevel.INFO);
        // The DEBUG lookup also covers TRACE, since both share one counter.
        long dbg  = isA ? t.totalFor(row, LogLevel.DEBUG) : t.windowFor(row, LogLevel.DEBUG);

        // Each cell registers its rect as click target and hover area.
        registerNum(numX + 0 * colNumW, cy, colNumW, ROW_H, isA ? 0 : 1, row, LogLevel.ERROR, false, sourceKey);
        // The hit rect is registered before the text is drawn. Its X equals colErrX, so the click
        // area and the centred text share one column.
        r.drawCenteredText(String.valueOf(err), colErrX + colNumW / 2, cy + 2,
            err > 0 ? COLOR_ERROR : COLOR_TEXT_DIM);
        registerNum(numX + 1 * colNumW, cy, colNumW, ROW_H, isA ? 0 : 1, row, LogLevel.WARN, false, sourceKey);
        r.drawCenteredText(String.valueOf(wrn), colWarnX + colNumW / 2, cy + 2,
            wrn > 0 ? COLOR_WARN_LEVEL : COLOR_TEXT_DIM);
        registerNum(numX + 2 * colNumW, cy, colNumW, ROW_H, isA ? 0 : 1, row, LogLevel.INFO, false, sourceKey);
        r.drawCenteredText(String.valueOf(inf), colInfoX + colNumW / 2, cy + 2,
            inf > 0 ? COLOR_INFO : COLOR_TEXT_DIM);
        // The Debug cell is drawn and made clickable only when the column exists.
        if (hasDebug) {
            registerNum(numX + 3 * colNumW, cy, colNumW, ROW_H, isA ? 0 : 1, row, LogLevel.DEBUG, false, sourceKey);
            r.drawCenteredText(String.valueOf(dbg), colDbgX + colNumW / 2, cy + 2,
                dbg > 0 ? COLOR_DEBUG : COLOR_TEXT_DIM);
        }
        // Per-row Filtered cell (last). Status "-" for server rows.
        long flt = (isA || isServerRow) ? 0L : t.fltW[row];
        // Server rows get a grey "-" and no target. On Tab A the client Filtered cell always shows
        // 0 but stays clickable and opens the dialog without a time range.
        if (isServerRow) {
            // server rows: no filter concept — draw "-" grey, no click target
            r.drawCenteredText("-", colFltX + colNumW / 2, cy + 2, COLOR_TEXT_DIM);
        } else {
            // reuse level=INFO; flt = true marks the click as a Filtered cell
            registerNum(colFltX, cy, colNumW, ROW_H, isA ? 0 : 1, row,
                LogLevel.INFO, true, sourceKey);
            // The value is coloured only when it is above zero.
            r.drawCenteredText(String.valueOf(isA ? 0L : flt), colFltX + colNumW / 2, cy + 2,
                flt > 0 ? COLOR_WARN_LEVEL : COLOR_TEXT_DIM);
        }
        // Each row advances by one ROW_H.
        return cy + ROW_H;
    }

    /**
     * Adds an 8x8 limit-hint chip next to a row name when the corresponding
     * source is at its configured cap. For {@code isTableB == true} the chip
     * additionally requires the oldest entry to be within the current
     * sliding window — i.e. fresh data has actually started to fall off.
     */
    private void addLimitIconIfAtLimit(String nameKey, int iconX, int iconY, boolean isTableB) {
        // Picks the buffer or mirror by the row's translation key. An unknown key or a source
        // below its cap queues no chip.
        if (nameKey == null) return;
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        int limit;
        Instant oldest;
        switch (nameKey) {
            case "purelog.dashboard.source.latest": {
                LogBuffer b = mod.getLatestBuffer();
                if (b == null) return;
                // For a client buffer, "at limit" means size has reached capacity.
                if (b.size() < b.capacity()) return;
                limit = b.capacity(); oldest = b.oldestTimestamp();
                break;
            }
            case "purelog.dashboard.source.purelog": {
                LogBuffer b = mod.getPurelogBuffer();
                if (b == null) return;
                if (b.size() < b.capacity()) return;
                limit = b.capacity(); oldest = b.oldestTimestamp();
                break;
            }
            case "purelog.logviewer.tab.server_purelog":
                // For the mirrors, the limit state and cap come from ClientServerLogMirror.
                if (!ClientServerLogMirror.isAtLimit("purelog.log")) return;
                limit = ClientServerLogMirror.maxLinesFor("purelog.log");
                oldest = ClientServerLogMirror.oldestTimestamp("purelog.log");
                break;
            case "purelog.logviewer.tab.server_debug":
                if (!ClientServerLogMirror.isAtLimit("purelog-debug.log")) return;
                limit = ClientServerLogMirror.maxLinesFor("purelog-debug.log");
                oldest = ClientServerLogMirror.oldestTimestamp("purelog-debug.log");
                break;
            default:
                return;
        }
        // Tab-B semantics: only fresh cut-off (oldest entry inside the window).
        if (isTableB) {
            // Example: with a 10-minute window, an oldest entry from 3 minutes ago means in-window
            // data has been dropped, so the chip shows; one from 15 minutes ago hides it.
            if (oldest == null) return;
            long cutoff = currentCutoffMs();
            if (oldest.toEpochMilli() <= cutoff) return;
        }
        // Sanity-clip against the viewport — render() draws the chip after the
        // scissor is popped, so an x/y outside the visible content area would
        // show on top of the chrome.
        if (iconY + 8 < lastViewportTop) return;
        // Chips in rows scrolled above or below the viewport are dropped, since they are drawn
        // after the scissor is removed.
        if (iconY > lastViewportTop + lastViewportHeight) return;
        pendingLimitIcons.add(new IconRequest(iconX, iconY, limit, oldest));
    }

    /**
     * Appends one numeric hit target. Calls beyond MAX_HITS are ignored without error.
     */
    private void registerNum(int x, int y, int w, int h, int table, int row,
                             LogLevel level, boolean isFlt, String sourceKey) {
        if (numCount >= MAX_HITS) return;
        int i = numCount++;
        numX[i] = x; numY[i] = y; numW[i] = w; numH[i] = h;
        numTable[i] = table; numRowIdx[i] = row;
        numLevel[i] = level; numIsFlt[i] = isFlt;
        numSource[i] = sourceKey; numActive[i] = true;
    }

    /**
     * Draws the same 8x8 limit-hint chip used on the A/B tables, but for the
     * top-X #5 source. Source-name → buffer map mirrors renderTop5Client /
     * renderTop5Server ({@code latest.log}/{@code purelog.log} client,
     * {@code purelog.log}/{@code purelog-debug.log} server).
     */
    private void addTop5LimitIcon(String srcName, boolean server, int iconX, int iconY) {
        // Same cap checks as the table chip, but keyed by file name and without the window test.
        if (srcName == null) return;
        int limit;
        Instant oldest;
        if (server) {
            if ("purelog.log".equals(srcName)) {
                if (!ClientServerLogMirror.isAtLimit("purelog.log")) return;
                limit = ClientServerLogMirror.maxLinesFor("purelog.log");
                oldest = ClientServerLogMirror.oldestTimestamp("purelog.log");
            } else if ("purelog-debug.log".equals(srcName)) {
                if (!ClientServerLogMirror.isAtLimit("purelog-debug.log")) return;
                limit = ClientServerLogMirror.maxLinesFor("purelog-debug.log");
                oldest = ClientServerLogMirror.oldestTimestamp("purelog-debug.log");
            } else {
                return;
            }
        } else {
            // Client ranking sources are only "latest.log" and "purelog.log". Any other name
            // queues nothing.
            if (!"latest.log".equals(srcName) && !"purelog.log".equals(srcName)) return;
            PureLog mod = PureLog.getInstance();
            if (mod == null) return;
            LogBuffer b = "latest.log".equals(srcName) ? mod.getLatestBuffer() : mod.getPurelogBuffer();
            if (b == null) return;
            if (b.size() < b.capacity()) return;
            limit = b.capacity();
            oldest = b.oldestTimestamp();
        }
        // Top-X #5 is a by-mod ranking over the whole source, not a
        // chronological window, so the chip shows whenever the source is at
        // its configured cap.
        if (iconY + 8 < lastViewportTop) return;
        // Same viewport check as in addLimitIconIfAtLimit.
        if (iconY > lastViewportTop + lastViewportHeight) return;
        pendingLimitIcons.add(new IconRequest(iconX, iconY, limit, oldest));
    }

    // ---- Top-X #5 rendering ----

    private int renderTop5Client(GuiRenderer r, GuiInput in, int left, int top, int width) {
        // Draws the client ranking box (heading, source dropdown, table) and returns the Y below
        // the table.
        LogSettings s = settings();
        boolean server = hasServerAccess();
        // Client heading carries the client label only when paired with the
        // server heading on the right (server visible). Single → plain heading.
        String heading;
        if (server) {
            // With the server box beside it, the heading gets a client label. Alone, it uses the
            // plain heading.
            heading = LangLabel.withLabel(
                "purelog.dashboard.top5.mods", "purelog.gui.label.client");
        } else {
            heading = de.vallenix.purelog.internal.puresync.PureSync
                    .textTranslatable("purelog.dashboard.top5.mods").value().getString();
        }

        // The dropdown state reflects the stored preference, even when rebuild fell back to
        // PureLog.
        boolean latestEnabled = s == null || s.isLatestLogMemoryEnabled();
        LogSettings.Top5ClientSource src = s == null
            ? LogSettings.Top5ClientSource.PURELOG
            : s.getTop5ClientSource();

        int rows = Math.min(TOP5_MAX, top5Client.size());
        // 32 px cover the dropdown row (18) and the column header (14). At least one row height is
        // kept, so an empty ranking still gets a box.
        int boxH = HEADING_H + 32 + Math.max(1, rows) * TOP5_ROW_H + 6;
        r.drawRect(left, top, width, boxH, 0x30000000);
        r.drawBorder(left, top, width, boxH, 1, COLOR_SECTION_BORDER);

        r.drawText(heading, left + 4, top + 4, COLOR_HEADING);

        // Source-Dropdown row
        int cy = top + HEADING_H + 2;
        String sourceLabel = de.vallenix.purelog.internal.puresync.PureSync
                .textTranslatable("purelog.dashboard.source.label").value().getString() + ":";
        r.drawText(sourceLabel, left + 4, cy + 4, COLOR_ROW_LABEL);
        List<String> ddLabels = new ArrayList<>();
        ddLabels.add("purelog.log");
        ddLabels.add("latest.log");
        // The label order must stay in sync with the index mapping in the constructor's dropdown
        // callback.
        top5ClientDropdown.setLabels(ddLabels);
        top5ClientDropdown.setSelected(src == LogSettings.Top5ClientSource.LATEST ? 1 : 0);
        // Latest cannot be picked while latest-log memory is off.
        top5ClientDropdown.setDisabledFlags(new boolean[]{ false, !latestEnabled });
        int ddX = left + 4 + r.textWidth(sourceLabel) + 6;
        // Example: a box 300 px wide allows a dropdown up to 190 px wide.
        int maxDDW = Math.max(60, width / 2 + 40);
        top5ClientDropdown.setBoundsAutoWidth(r, ddX, cy, maxDDW);
        int ddW = top5ClientDropdown.width();
        top5ClientDropdown.render(r, in);

        // Warning if Latest is selected but disabled.
        if (src == LogSettings.Top5ClientSource.LATEST && !latestEnabled) {
            // The warning is shown when the stored choice is Latest but memory is off; the table
            // then shows PureLog counts.
            String warn = de.vallenix.purelog.internal.puresync.PureSync
                    .textTranslatable("purelog.dashboard.source.warn.latest").value().getString();
            r.drawText(warn, ddX + ddW + 8, cy + 4, COLOR_WARN);
        } else {
            // Limit-hint chip right next to the dropdown when the selected
            // source is at its configured cap.
            String srcName = (src == LogSettings.Top5ClientSource.LATEST)
                ? "latest.log" : "purelog.log";
            // Otherwise a chip is queued right of the dropdown whenever the selected buffer is at
            // capacity.
            addTop5LimitIcon(srcName, false, ddX + ddW + 8, cy + 4);
        }
        // Moves below the dropdown row with 4 px spacing.
        cy += TOP5_ROW_H + 4;

        // The table's hit targets use the client list index 0 and the source key recorded by
        // fillTop5.
        return renderTop5Table(r, in, left, cy, width, top5Client, false);
    }

    /**
     * Called only with server access. It draws the server ranking box in the server colors.
     */
    private int renderTop5Server(GuiRenderer r, GuiInput in, int left, int top, int width) {
        LogSettings s = settings();
        String heading = LangLabel.withLabel(
            "purelog.dashboard.top5.mods", "purelog.gui.label.server");

        // The debug entry is disabled while the debug mirror is empty.
        boolean debugAvailable = ClientServerLogMirror.size("purelog-debug.log") > 0;
        LogSettings.Top5ServerSource src = s == null
            ? LogSettings.Top5ServerSource.SERVER_PURELOG
            : s.getTop5ServerSource();

        int rows = Math.min(TOP5_MAX, top5Server.size());
        int boxH = HEADING_H + 32 + Math.max(1, rows) * TOP5_ROW_H + 6;
        // Fill and border differ from the client box so the two columns are easy to tell apart.
        r.drawRect(left, top, width, boxH, COLOR_SERVER_BOX_BG);
        r.drawBorder(left, top, width, boxH, 1, COLOR_SERVER);

        r.drawText(heading, left + 4, top + 4, COLOR_SERVER);
        // A tiny limit-hint chip right next to the heading whenever the
        // active server source is at its configured cap.
        String srcNameForTitle = (src == LogSettings.Top5ServerSource.SERVER_DEBUG)
            ? "purelog-debug.log" : "purelog.log";
        int titleIconX = left + 4 + r.textWidth(heading) + 4;
        int titleIconY = top + 5;
        // On the server box the chip sits next to the heading rather than the dropdown. It follows
        // the stored choice even when rebuild fell back to the purelog mirror.
        addTop5LimitIcon(srcNameForTitle, true, titleIconX, titleIconY);

        int cy = top + HEADING_H + 2;
        String sourceLabel = de.vallenix.purelog.internal.puresync.PureSync
                .textTranslatable("purelog.dashboard.source.label").value().getString() + ":";
        r.drawText(sourceLabel, left + 4, cy + 4, COLOR_ROW_LABEL);
        List<String> ddLabels = new ArrayList<>();
        // The label order must stay in sync with the index mapping in the constructor's server
        // dropdown callback.
        ddLabels.add("(S) purelog.log");
        ddLabels.add("(S) purelog-debug.log");
        top5ServerDropdown.setLabels(ddLabels);
        top5ServerDropdown.setSelected(src == LogSettings.Top5ServerSource.SERVER_DEBUG ? 1 : 0);
        // Only the debug entry can be disabled. The purelog mirror is always selectable.
        top5ServerDropdown.setDisabledFlags(new boolean[]{ false, !debugAvailable });
        int ddX = left + 4 + r.textWidth(sourceLabel) + 6;
        int maxDDW = Math.max(60, width / 2 + 40);
        top5ServerDropdown.setBoundsAutoWidth(r, ddX, cy, maxDDW);
        int ddW = top5ServerDropdown.width();
        top5ServerDropdown.render(r, in);

        // A warning appears when the debug mirror is chosen but empty. The table then shows
        // purelog mirror counts.
        if (src == LogSettings.Top5ServerSource.SERVER_DEBUG && !debugAvailable) {
            String warn = de.vallenix.purelog.internal.puresync.PureSync
                    .textTranslatable("purelog.dashboard.source.warn.serverdebug").value().getString();
            r.drawText(warn, ddX + ddW + 8, cy + 4, COLOR_WARN);
        }
        cy += TOP5_ROW_H + 4;
        // The server table registers its targets with list index 1.
        return renderTop5Table(r, in, left, cy, width, top5Server, true);
    }

    /**
     * Draws header and up to five rows of one ranking, registers name and number hit targets, and
     * returns the Y below the rows plus 10 px.
     */
    private int renderTop5Table(GuiRenderer r, GuiInput in, int left, int top, int width,
                                List<ModRow> list, boolean server) {
        // Columns: Mod | Err | Wrn | Inf | Dbg (debug only when any row has debug>0).
        boolean hasDebug = listHasDebug(list);
        // Rankings have no Filtered column, only Err, Wrn, Inf and an optional Dbg.
        int numCols = hasDebug ? 4 : 3;
        int innerLeft = left + 1;
        int innerWidth = width - 2;
        // Same shrink rule as the A/B tables, computed on the inner width minus 1 px on each side.
        int availNumW = innerWidth - 80;
        boolean useShort = availNumW < (numCols * COL_NUM_W);
        int colNumW = useShort ? Math.max(44, availNumW / numCols) : COL_NUM_W;
        int numW = numCols * colNumW;
        int nameW = innerWidth - numW;
        int nameX = innerLeft;
        int numX = innerLeft + nameW;

        // Sort indicator on the Name column.
        boolean nameSort = server ? (sortServerCol == SortCol.NAME) : (sortClientCol == SortCol.NAME);
        // The arrow is drawn only when Name is the active sort column.
        boolean nameAsc  = server ? sortServerAsc : sortClientAsc;
        // An up triangle means ascending and a down triangle descending.
        String arrow = nameSort ? (nameAsc ? " \u25b2" : " \u25bc") : "";

        // Header background across the full inner width.
        r.drawRect(innerLeft, top, innerWidth, TOP5_ROW_H, COLOR_HEADER_BG);

        // Cache bounds for click hit-testing on the Name column header.
        if (server) {
            // The cached rect covers only the Name column, so clicks on level headers use the
            // column rects below.
            top5ServerHeaderX = nameX;
            top5ServerHeaderY = top;
            top5ServerHeaderW = nameW;
        } else {
            top5ClientHeaderX = nameX;
            top5ClientHeaderY = top;
            top5ClientHeaderW = nameW;
        }

        // The header is brighter on hover.
        boolean nameHover = in.isMouseOver(nameX, top, nameW, TOP5_ROW_H);
        // The active sort column keeps its highlight colour, whatever the hover state.
        int nameColor = nameSort ? COLOR_HEADER_HOVER
            : (nameHover ? COLOR_TEXT : COLOR_ROW_LABEL);
        r.drawText(de.vallenix.purelog.internal.puresync.PureSync
                .textTranslatable("purelog.report.column.mod").value().getString() + arrow,
            nameX + 4, top + 2, nameColor);

        // Per-column sort indicators
        int colErrX  = numX + 0 * colNumW;
        int colWarnX = numX + 1 * colNumW;
        int colInfoX = numX + 2 * colNumW;
        // The debug X is -1 when no row of this list has debug counts.
        int colDbgX  = hasDebug ? (numX + 3 * colNumW) : -1;

        String hErr = useShort ? "Err"
            : de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.report.column.error").value().getString();
        String hWrn = useShort ? "Wrn"
            : de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.report.column.warn").value().getString();
        String hInf = de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.report.column.info").value().getString();
        String hDbg = useShort ? "Dbg"
            : de.vallenix.purelog.internal.puresync.PureSync.textTranslatable("purelog.report.column.debug").value().getString();
        // Column rects are cached per table for mouseClicked, which checks them after the Name
        // header.
        if (server) {
            top5ServerColErrX = colErrX;   top5ServerColErrW = colNumW;
            top5ServerColWarnX = colWarnX; top5ServerColWarnW = colNumW;
            top5ServerColInfoX = colInfoX; top5ServerColInfoW = colNumW;
            top5ServerColDbgX  = colDbgX;  top5ServerColDbgW = colNumW;
        } else {
            top5ClientColErrX = colErrX;   top5ClientColErrW = colNumW;
            top5ClientColWarnX = colWarnX; top5ClientColWarnW = colNumW;
            top5ClientColInfoX = colInfoX; top5ClientColInfoW = colNumW;
            top5ClientColDbgX  = colDbgX;  top5ClientColDbgW = colNumW;
        }
        drawTop5HeaderText(r, in, colErrX,  top, colNumW, hErr, SortCol.ERROR, server);
        drawTop5HeaderText(r, in, colWarnX, top, colNumW, hWrn, SortCol.WARN,  server);
        drawTop5HeaderText(r, in, colInfoX, top, colNumW, hInf, SortCol.INFO,  server);
        if (hasDebug) drawTop5HeaderText(r, in, colDbgX, top, colNumW, hDbg, SortCol.DEBUG, server);

        // Moves below the header row.
        int cy = top + TOP5_ROW_H;
        // An empty ranking registers no row targets and leaves a 10 px gap.
        if (list.isEmpty()) {
            return cy + 10;
        }

        int n = Math.min(TOP5_MAX, list.size());
        // At most TOP5_MAX rows of the already sorted list are drawn.
        for (int i = 0; i < n; i++) {
            ModRow row = list.get(i);
            // Odd rows are tinted slightly darker across the full row width.
            if ((i % 2) == 1) {
                r.drawRect(innerLeft, cy, innerWidth, TOP5_ROW_H, COLOR_ROW_ALT);
            }
            // The row index stored here is read back by onNumberClicked to find the ModRow.
            registerMod(nameX, cy, nameW, TOP5_ROW_H, server ? 1 : 0, i, row.mod,
                server ? top5ServerSource : top5ClientSource);

            // The name is cut to fit the column minus 8 px of padding.
            String shown = shorten(r, row.mod, nameW - 8);
            r.drawText(shown, nameX + 4, cy + 2, COLOR_TEXT);
            // Tooltip with full mod name on hover when truncated.
            if (shown != null && shown.endsWith("...") && in.isMouseOver(nameX, cy, nameW, TOP5_ROW_H)) {
                // The full name is queued as a tooltip only when the drawn text was cut.
                pendingTooltips.add(new DeferredTooltip(nameX, cy, nameW, TOP5_ROW_H, row.mod));
            }

            // numeric cells — level color when > 0, dimmed otherwise.
            registerTop5Number(colErrX, cy, colNumW, server ? 1 : 0, i, row.mod, LogLevel.ERROR,
                server ? top5ServerSource : top5ClientSource);
            // Each number cell is registered with list index, row index, level and source key
            // before its count is drawn.
            r.drawCenteredText(String.valueOf(row.error), colErrX + colNumW / 2, cy + 2,
                row.error > 0 ? COLOR_ERROR : COLOR_TEXT_DIM);
            registerTop5Number(colWarnX, cy, colNumW, server ? 1 : 0, i, row.mod, LogLevel.WARN,
                server ? top5ServerSource : top5ClientSource);
            r.drawCenteredText(String.valueOf(row.warn), colWarnX + colNumW / 2, cy + 2,
                row.warn > 0 ? COLOR_WARN_LEVEL : COLOR_TEXT_DIM);
            registerTop5Number(colInfoX, cy, colNumW, server ? 1 : 0, i, row.mod, LogLevel.INFO,
                server ? top5ServerSource : top5ClientSource);
            r.drawCenteredText(String.valueOf(row.info), colInfoX + colNumW / 2, cy + 2,
                row.info > 0 ? COLOR_INFO : COLOR_TEXT_DIM);
            if (hasDebug) {
                registerTop5Number(colDbgX, cy, colNumW, server ? 1 : 0, i, row.mod, LogLevel.DEBUG,
                    server ? top5ServerSource : top5ClientSource);
                r.drawCenteredText(String.valueOf(row.debug), colDbgX + colNumW / 2, cy + 2,
                    row.debug > 0 ? COLOR_DEBUG : COLOR_TEXT_DIM);
            }
            // Rows advance by TOP5_ROW_H.
            cy += TOP5_ROW_H;
        }
        // 10 px gap below the last row.
        return cy + 10;
    }

    /**
     * Draws one level header centred in its column, with a direction arrow when it is the active
     * sort column.
     */
    private void drawTop5HeaderText(GuiRenderer r, GuiInput in, int cx, int cy, int cw,
                                    String label, SortCol col, boolean server) {
        SortCol active = server ? sortServerCol : sortClientCol;
        boolean asc = server ? sortServerAsc : sortClientAsc;
        boolean hover = in.isMouseOver(cx, cy, cw, TOP5_ROW_H);
        int color = col == active ? COLOR_HEADER_HOVER
            : (hover ? COLOR_TEXT : COLOR_ROW_LABEL);
        String arrow = col == active ? (asc ? " \u25b2" : " \u25bc") : "";
        r.drawCenteredText(label + arrow, cx + cw / 2, cy + 2, color);
    }

    private void drawTop5Header(GuiRenderer r, GuiInput in, int cx, int cy,
                                String labelKey, SortCol col, boolean server) {
        SortCol active = server ? sortServerCol : sortClientCol;
        boolean asc = server ? sortServerAsc : sortClientAsc;
        boolean hover = in.isMouseOver(cx, cy, 60, TOP5_ROW_H);
        int color = col == active ? COLOR_HEADER_HOVER
            : (hover ? COLOR_TEXT : COLOR_ROW_LABEL);
        String arrow = col == active ? (asc ? " \u25b2" : " \u25bc") : "";
        String label = de.vallenix.purelog.internal.puresync.PureSync.textTranslatable(labelKey).value().getString();
        r.drawCenteredText(label + arrow, cx + 30, cy + 2, color);
    }

    /**
     * Looks at the whole list, not just the visible five, so the Dbg column can appear for debug
     * counts in hidden rows.
     */
    private static boolean listHasDebug(List<ModRow> list) {
        for (ModRow r : list) if (r.debug > 0) return true;
        return false;
    }

    /**
     * Appends one mod-name hit target. Calls beyond MAX_HITS are ignored.
     */
    private void registerMod(int x, int y, int w, int h, int list, int rowIdx, String modName, String sourceKey) {
        if (modCount >= MAX_HITS) return;
        int i = modCount++;
        this.modX[i] = x; this.modY[i] = y; this.modW[i] = w; this.modH[i] = h;
        this.modList[i] = list; this.modRowIdx[i] = rowIdx; this.modName[i] = modName;
        this.modSource[i] = sourceKey; this.modActive[i] = true;
    }

    /**
     * Top-5 number cells share the numeric hit arrays, with a table code of 2 (client) or 3
     * (server).
     */
    private void registerTop5Number(int x, int y, int w, int list, int rowIdx,
                                    String modName, LogLevel level, String sourceKey) {
        // stored in the same numeric vector (table == 2 + list) so the click handler reuses the cell mechanics
        if (numCount >= MAX_HITS) return;
        int i = numCount++;
        this.numX[i] = x; this.numY[i] = y; this.numW[i] = w; this.numH[i] = ROW_H;
        // numIsFlt stays false, so these cells never open the aggregate dialog.
        this.numTable[i] = 2 + list; this.numRowIdx[i] = rowIdx;
        this.numLevel[i] = level; this.numIsFlt[i] = false;
        this.numSource[i] = sourceKey; this.numActive[i] = true;
    }

    /**
     * Highlights at most one cell: the first hovered mod cell, otherwise the first hovered number
     * cell, in registration order.
     */
    private void renderHover(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // Highlight a hovered cell with a translucent fill + 1px border.
        // Mod cells take precedence over number cells. Skip cells outside the
        // visible viewport to avoid ghost highlights.
        int vpTop = lastViewportTop;
        int vpBot = lastViewportTop + lastViewportHeight;
        boolean found = false;
        for (int i = 0; i < modCount; i++) {
            if (!modActive[i]) continue;
            // Cells lying fully outside the viewport are skipped, since the highlight is drawn
            // without the scissor.
            if (modY[i] + modH[i] < vpTop || modY[i] > vpBot) continue;
            if (in.isMouseOver(modX[i], modY[i], modW[i], modH[i])) {
                r.drawRect(modX[i], modY[i], modW[i], modH[i], COLOR_CELL_HOVER_BG);
                r.drawBorder(modX[i], modY[i], modW[i], modH[i], 1, COLOR_CELL_HOVER_BORDER);
                found = true;
                break;
            }
        }
        // Number cells are checked only when no mod cell is under the mouse.
        if (!found) {
            for (int i = 0; i < numCount; i++) {
                if (!numActive[i]) continue;
                if (numY[i] + numH[i] < vpTop || numY[i] > vpBot) continue;
                if (in.isMouseOver(numX[i], numY[i], numW[i], numH[i])) {
                    r.drawRect(numX[i], numY[i], numW[i], numH[i], COLOR_CELL_HOVER_BG);
                    r.drawBorder(numX[i], numY[i], numW[i], numH[i], 1, COLOR_CELL_HOVER_BORDER);
                    break;
                }
            }
        }
    }

    /**
     * Drops characters from the end until the text plus "..." fits. It stops at 4 characters, so a
     * very narrow column can still get a wider result.
     */
    private static String shorten(GuiRenderer r, String text, int maxW) {
        if (text == null) return "";
        if (r.textWidth(text) <= maxW) return text;
        String s = text;
        while (s.length() > 4 && r.textWidth(s + "...") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    // ---- Input ----

    @Override
    public boolean mouseClicked(GuiInput in, GuiRenderer r, int x, int y, int w, int h) {
        // While the dialog is open, every click goes to the dialog.
        if (aggregateDialog.isOpen()) {
            return aggregateDialog.mouseClicked(in, r);
        }
        // Slider click-to-set.
        if (windowSlider.mouseClicked(in)) return true;

        // Dropdown interactions take priority.
        if (top5ClientDropdown.mouseClicked(in)) return true;
        // The server dropdown takes clicks only while the server column exists.
        if (hasServerAccess() && top5ServerDropdown.mouseClicked(in)) return true;

        // Top-Mods header click → sort toggle only. No search navigation.
        if (in.wasLeftClick(top5ClientHeaderX, top5ClientHeaderY, top5ClientHeaderW, top5ClientHeaderH)) {
            // A click on the Name header always selects NAME and flips the direction. From the
            // default (ERROR, descending) the first click gives NAME ascending.
            sortClientCol = SortCol.NAME;
            sortClientAsc = !sortClientAsc;
            sortTop5(top5Client, false, sortClientCol);
            return true;
        }
        // Server header clicks count only while the server ranking is shown, since its rects keep
        // their last values otherwise.
        if (hasServerAccess()
                && in.wasLeftClick(top5ServerHeaderX, top5ServerHeaderY, top5ServerHeaderW, top5ServerHeaderH)) {
            sortServerCol = SortCol.NAME;
            sortServerAsc = !sortServerAsc;
            sortTop5(top5Server, true, sortServerCol);
            return true;
        }

        // Top-Mods per-column sort headers
        if (in.wasLeftClick(top5ClientColErrX, top5ClientHeaderY, top5ClientColErrW, top5ClientHeaderH)) {
            // Level headers go through toggleTop5Sort: the same column flips direction, a new
            // column starts descending.
            toggleTop5Sort(false, SortCol.ERROR);
            return true;
        }
        if (in.wasLeftClick(top5ClientColWarnX, top5ClientHeaderY, top5ClientColWarnW, top5ClientHeaderH)) {
            toggleTop5Sort(false, SortCol.WARN);
            return true;
        }
        if (in.wasLeftClick(top5ClientColInfoX, top5ClientHeaderY, top5ClientColInfoW, top5ClientHeaderH)) {
            toggleTop5Sort(false, SortCol.INFO);
            return true;
        }
        // Debug header clicks require a non-zero cached width.
        if (top5ClientColDbgW > 0
                && in.wasLeftClick(top5ClientColDbgX, top5ClientHeaderY, top5ClientColDbgW, top5ClientHeaderH)) {
            toggleTop5Sort(false, SortCol.DEBUG);
            return true;
        }
        // server-side headers (only when the server view is enabled)
        if (hasServerAccess()) {
            // Server level headers are active only with server access, just like the server Name
            // header.
            if (in.wasLeftClick(top5ServerColErrX, top5ServerHeaderY, top5ServerColErrW, top5ServerHeaderH)) {
                toggleTop5Sort(true, SortCol.ERROR);
                return true;
            }
            if (in.wasLeftClick(top5ServerColWarnX, top5ServerHeaderY, top5ServerColWarnW, top5ServerHeaderH)) {
                toggleTop5Sort(true, SortCol.WARN);
                return true;
            }
            if (in.wasLeftClick(top5ServerColInfoX, top5ServerHeaderY, top5ServerColInfoW, top5ServerHeaderH)) {
                toggleTop5Sort(true, SortCol.INFO);
                return true;
            }
            if (top5ServerColDbgW > 0
                    && in.wasLeftClick(top5ServerColDbgX, top5ServerHeaderY, top5ServerColDbgW, top5ServerHeaderH)) {
                toggleTop5Sort(true, SortCol.DEBUG);
                return true;
            }
        }

        // Number-cell clicks
        for (int i = 0; i < numCount; i++) {
            // Number cells are tested before mod cells. Within each group the first registered
            // cell under the mouse wins.
            if (!numActive[i]) continue;
            if (in.wasLeftClick(numX[i], numY[i], numW[i], numH[i])) {
                onNumberClicked(i);
                return true;
            }
        }
        // Mod-cell clicks
        for (int i = 0; i < modCount; i++) {
            if (!modActive[i]) continue;
            if (in.wasLeftClick(modX[i], modY[i], modW[i], modH[i])) {
                onModClicked(i);
                return true;
            }
        }
        // Returns true even when nothing was hit, so clicks inside the tab are consumed here.
        return true;
    }

    /**
     * Example: with ERROR descending, clicking Err gives ERROR ascending, and clicking Wrn
     * afterwards gives WARN descending. The list is re-sorted at once, without a rebuild.
     */
    private void toggleTop5Sort(boolean server, SortCol col) {
        if (server) {
            if (sortServerCol == col) sortServerAsc = !sortServerAsc;
            else { sortServerCol = col; sortServerAsc = false; }
            sortTop5(top5Server, true, sortServerCol);
        } else {
            if (sortClientCol == col) sortClientAsc = !sortClientAsc;
            else { sortClientCol = col; sortClientAsc = false; }
            sortTop5(top5Client, false, sortClientCol);
        }
    }

    /**
     * Turns a clicked number cell into either an aggregate-dialog opening (Filtered cells) or a
     * pending log-tab search.
     */
    private void onNumberClicked(int idx) {
        int table = numTable[idx];
        boolean isFlt = numIsFlt[idx];
        LogLevel level = numLevel[idx];
        String sourceKey = numSource[idx];

        if (isFlt) {
            // Filtered cell — opens the aggregate dialog; Tab B cells pass the
            // sliding window as from/to range, Tab A cells no range.
            String fromText;
            String toText;
            // Tab A Filtered cells open the dialog without a time range.
            if (table == 0) {
                fromText = "";
                toText = "";
            } else {
                // Tab B passes the current window, from now minus the window minutes up to now,
                // formatted for the filter fields.
                java.time.Instant now = java.time.Instant.now();
                java.time.Instant from = now.minusMillis((long) currentWindowMinutes() * 60_000L);
                fromText = de.vallenix.purelog.core.LogFilterCriteria.format(from);
                toText = de.vallenix.purelog.core.LogFilterCriteria.format(now);
            }
            // The dialog takes the tab bounds of the last render.
            aggregateDialog.open(dialogX(), dialogY(), dialogW(), dialogH(), fromText, toText);
            return;
        }

        // Top-Mods cell: the row index references the ModRow list.
        if (table == 2 || table == 3) {
            // Table code 2 maps to the client list, 3 to the server list.
            int list = table - 2; // 0 client / 1 server
            List<ModRow> src = (list == 0) ? top5Client : top5Server;
            int rowIdx = numRowIdx[idx];
            // Guards against the list having shrunk since the frame in which the cell was
            // registered.
            if (rowIdx < 0 || rowIdx >= src.size()) return;
            String mod = src.get(rowIdx).mod;
            // Example: mod "foo" and level ERROR with splitting off give mod:"foo" level:ERROR.
            String search = buildModSearchText(mod) + " level:" + level.name();
            clickSearchText = search;
            clickSourceKey = sourceKey;
            clickFromText = "";
            clickToText = "";
            clickTargetTab = TabId.LOGFILE;
            clickPending = true;
            return;
        }

        // A/B cells search by level only. The source key chooses which log tab is opened.
        clickSearchText = "level:" + level.name();
        clickSourceKey = sourceKey;
        // Window-Zellen (Tab B) tragen das from/to-Fenster gleich mit.
        if (table == 1) {
            // Window cells carry the window bounds so the log tab shows the same time span.
            java.time.Instant now = java.time.Instant.now();
            java.time.Instant from = now.minusMillis((long) currentWindowMinutes() * 60_000L);
            clickFromText = de.vallenix.purelog.core.LogFilterCriteria.format(from);
            clickToText = de.vallenix.purelog.core.LogFilterCriteria.format(now);
        } else {
            clickFromText = "";
            clickToText = "";
        }
        // Every non-dialog click targets the log file tab and raises the pending flag.
        clickTargetTab = TabId.LOGFILE;
        clickPending = true;
    }

    /**
     * Prepares a search for the clicked mod name alone, in the source the ranking was built from.
     */
    private void onModClicked(int idx) {
        String mod = modName[idx];
        String sourceKey = modSource[idx];
        if (mod == null) return;
        clickSearchText = buildModSearchText(mod);
        // Keep fromText/toText empty so the time range isn't changed
        // (Top-Mods is a by-mod ranking, not a time filter).
        clickSourceKey = sourceKey;
        clickFromText = "";
        clickToText = "";
        clickTargetTab = TabId.LOGFILE;
        clickPending = true;
    }

    /** Top-Mods clicks honor the "split mod combos" toggle. */
    private static String buildModSearchText(String mod) {
        // An empty name or the literal placeholder checked here yields "!mod:".
        if (mod == null || mod.isEmpty() || "(unbekannt)".equals(mod)) return "!mod:";
        LogSettings s = settings();
        boolean split = s != null && s.isBreakModCombos();
        // With splitting on, names are single mods and are searched unquoted. Otherwise the full
        // combined name is quoted.
        if (split) return "mod:" + mod;
        return "mod:\"" + mod + "\"";
    }

    /**
     * While the dialog is open, drags go only to the dialog.
     */
    @Override
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        // Drags go to the slider or the scrollbar thumb.
        if (aggregateDialog.isOpen()) {
            return aggregateDialog.mouseDragged(in);
        }
        if (windowSlider.mouseDragged(in)) return true;
        // Scrollbar drags write the new offset straight back into the view's field.
        if (scrollbar.mouseDragged(in)) {
            scrollOffsetPx = scrollbar.offsetPx();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(GuiInput in) {
        // Releases go to the dialog while it is open.
        if (aggregateDialog.isOpen()) {
            return aggregateDialog.mouseReleased(in);
        }
        if (windowSlider.mouseReleased(in)) return true;
        // A release ends a scrollbar drag only when one is in progress, so other releases stay
        // unhandled.
        if (scrollbar.isDragging()) {
            scrollbar.mouseReleased();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(GuiInput in, double delta) {
        // While the dialog is open, scrolling goes only to the dialog.
        if (aggregateDialog.isOpen()) {
            return aggregateDialog.mouseScrolled(in, delta);
        }
        // The slider gets the scroll first if it claims it; otherwise the page scrolls.
        if (delta != 0.0 && windowSlider.mouseScrolled(in, delta)) return true;
        // Page scroll: three 14px rows per notch.
        int step = (int) (-delta * ROW_H * 3);
        // Example: delta 1 gives −42 px (scrolls up), delta −1 gives +42 px. Wheel input is always
        // consumed.
        scrollbar.scrollBy(step);
        scrollOffsetPx = scrollbar.offsetPx();
        return true;
    }

    // ---- Dialog geometry helpers ----

    private int dialogX() { return lastX; }
    /**
     * The dialog is laid out over the full tab area recorded in the last render.
     */
    private int dialogY() { return lastY; }
    private int dialogW() { return lastW; }
    private int dialogH() { return lastH; }

    // ---- PendingNavigationSource ----

    @Override public boolean hasPendingClick() { return clickPending; }
    /**
     * Returns the target tab without clearing anything, so it can be read before or after the
     * search text.
     */
    @Override public TabId consumePendingTargetTab() { return clickTargetTab; }
    /**
     * Only this method clears the pending flag, and it returns null when nothing is pending. The
     * other consume methods keep returning the last written values.
     */
    @Override public String consumePendingSearchText() {
        if (!clickPending) return null;
        clickPending = false;
        return clickSearchText;
    }
    /**
     * From/to texts are empty for Tab A, Top-5 and mod clicks; only Tab B cells fill them.
     */
    @Override public String consumePendingFromText() { return clickFromText; }
    @Override public String consumePendingToText() { return clickToText; }
    /**
     * Source-tab key from the clicked cell/row. One of:
     * {@code latest}, {@code purelog}, {@code server_purelog},
     * {@code server_debug}.
     */
    @Override public String consumePendingSourceKey() { return clickSourceKey; }
}
