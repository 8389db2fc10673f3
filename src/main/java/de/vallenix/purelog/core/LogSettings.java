/*
 * Holds the client's settings for log capture, log views, overlays, dashboard and tables as one
 * mutable object whose field initializers give the defaults. Integer setters clamp to the ranges
 * defined by the constants, and enum setters replace null with a fallback, so the setters keep
 * fields in range while field initializers and resetToDefaults assign directly. The edit workflow
 * uses copyForEdit to make an independent copy, differsFrom to detect changes, and copyFrom to
 * write a copy back, while persistIfNeeded saves through PureLogConfig. Any new field must be
 * handled in its initializer, copyFrom, differsFrom and resetToDefaults, or copies, change
 * detection and resets will disagree.
 */
package de.vallenix.purelog.core;

import de.vallenix.purelog.PureLog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-Einstellungen fuer Log-Pipeline, Overlays und UI. Enthaelt Felder mit Defaults,
 * Getter/Setter mit Clamping sowie Kopieren, Vergleichen und {@link #resetToDefaults()}.
 * Gespeichert wird ueber {@code PureLogConfig.saveClientSettings(...)}.
 */
public final class LogSettings {

    // ── Konstanten ────────────────────────────────────────────────────────────

    public static final String DEFAULT_PATTERN = "[%d{yyyy-MM-dd HH:mm:ss}] [%t/%level] [%logger]: %msg%n";

    /**
     * setUiMode turns null into SIMPLE, which is also the initial and reset value.
     */
    public enum UiMode { SIMPLE, ADVANCED }

    /**
     * The field initializers and resetToDefaults use ALL, but both status-filter setters turn null
     * into ACTIVE, so passing null does not restore the default.
     */
    public enum StatusFilter { ALL, ACTIVE, INACTIVE }

    /**
     * setTop5ClientSource turns null into PURELOG, matching the initial value.
     */
    public enum Top5ClientSource { PURELOG, LATEST }

    /**
     * setTop5ServerSource turns null into SERVER_PURELOG, matching the initial value.
     */
    public enum Top5ServerSource { SERVER_PURELOG, SERVER_DEBUG }

    /**
     * setDebugReportTarget turns null into PURELOG_LOG, the same value used by the initializer and
     * resetToDefaults.
     */
    public enum DebugReportTarget { PURELOG_LOG, NEW_FILE, LATEST_AND_PURELOG }

    /**
     * setLogDisplayMode turns null into SHORT, matching the initial value.
     */
    public enum LogDisplayMode { SHORT, FULL }

    /**
     * Bounds used by setPurelogLogKeepDays; the default of 14 lies inside 1..60, so the
     * initializer and reset value never need clamping.
     */
    public static final int KEEP_DAYS_MIN     = 1;
    public static final int KEEP_DAYS_MAX     = 60;
    public static final int KEEP_DAYS_DEFAULT = 14;

    /**
     * This one range is shared by the client and server overlay window setters, so changing it
     * affects both overlays.
     */
    public static final int OVERLAY_WINDOW_MIN_MIN     = 1;
    public static final int OVERLAY_WINDOW_MAX_MIN     = 60;
    public static final int OVERLAY_WINDOW_DEFAULT_MIN = 10;

    /**
     * Range and default of the Not-Aus window in minutes, enforced by setNotAusWindowMinutes.
     */
    public static final int NOTAUS_WINDOW_MIN_MIN     = 1;
    public static final int NOTAUS_WINDOW_MAX_MIN     = 10;
    public static final int NOTAUS_WINDOW_DEFAULT_MIN = 2;

    /**
     * Range and default of the Not-Aus threshold; for example setNotAusThreshold(500) stores 1_000
     * and setNotAusThreshold(250_000) stores 100_000.
     */
    public static final int NOTAUS_THRESHOLD_MIN     = 1_000;
    public static final int NOTAUS_THRESHOLD_MAX     = 100_000;
    public static final int NOTAUS_THRESHOLD_DEFAULT = 5_000;

    /**
     * Percentage bounds shared by the client and server transparency setters.
     */
    public static final int OVERLAY_TRANSPARENCY_MIN     = 0;
    public static final int OVERLAY_TRANSPARENCY_MAX     = 100;
    public static final int OVERLAY_TRANSPARENCY_DEFAULT = 50;

    /**
     * Font-scale bounds shared by setOverlayFontScalePct and setOverlayServerFontScalePct.
     */
    public static final int OVERLAY_FONT_SCALE_MIN_PCT     = 50;
    public static final int OVERLAY_FONT_SCALE_MAX_PCT     = 150;
    public static final int OVERLAY_FONT_SCALE_DEFAULT_PCT = 75;

    /**
     * Bounds for setLogViewFontScalePct; they match the overlay font-scale bounds numerically but
     * are separate constants, so either can change alone.
     */
    public static final int LOG_VIEW_FONT_SCALE_MIN_PCT     = 50;
    public static final int LOG_VIEW_FONT_SCALE_MAX_PCT     = 150;
    public static final int LOG_VIEW_FONT_SCALE_DEFAULT_PCT = 75;

    /**
     * -1 is the ARGB int 0xFFFFFFFF; both text-color setters store this value when they are given
     * 0.
     */
    public static final int OVERLAY_TEXT_COLOR_DEFAULT = -1;

    /**
     * Bounds for setDashboardWindowMinutes; the default of 10 lies inside the range.
     */
    public static final int DASHBOARD_WINDOW_MIN_MIN     = 1;
    public static final int DASHBOARD_WINDOW_MAX_MIN     = 60;
    public static final int DASHBOARD_WINDOW_DEFAULT_MIN = 10;

    /**
     * Initial and reset value of activeProfileId; differsFrom ignores that field, so switching
     * profiles alone never counts as an unsaved change.
     */
    public static final int DEFAULT_PROFILE_ID = 1;

    // ── Log-Pipeline Felder ──────────────────────────────────────────────────

    /** Steuert ob und wo geloggt wird. */
    private boolean latestLogFileEnabled   = true;
    /**
     * Assigned without checks by its setter; copyFrom, differsFrom and resetToDefaults all include
     * it.
     */
    private boolean latestLogMemoryEnabled = true;
    /** false = Filter nicht auf latest.log anwenden. */
    private boolean applyFiltersToLatestLog = true;
    /**
     * The purelog.log flags start disabled, while the latest.log flags above start enabled.
     */
    private boolean purelogLogEnabled      = false;
    private boolean purelogLogAppend       = false;
    private boolean purelogLogRotateDaily  = false;
    /**
     * Set directly here rather than through the clamping setter, so this default must itself lie
     * within KEEP_DAYS_MIN..KEEP_DAYS_MAX.
     */
    private int     purelogLogKeepDays     = KEEP_DAYS_DEFAULT;

    /** Clamp: 1..60. */
    public void setPurelogLogKeepDays(int v) {
        // Clamps the low end first and then the high end, so 0 stores 1 and 90 stores 60, while
        // in-range values pass through unchanged.
        if (v < KEEP_DAYS_MIN) v = KEEP_DAYS_MIN;
        if (v > KEEP_DAYS_MAX) v = KEEP_DAYS_MAX;
        this.purelogLogKeepDays = v;
    }

    /** Anzeigevarianten der Log-Ansicht. */
    private boolean reverseLogView   = true;
    /**
     * Starts disabled; the target that goes with it is debugReportTarget.
     */
    private boolean debugReportEnabled = false;
    private boolean logTimestampMillis = true;
    private boolean breakModCombos   = false;
    private LogDisplayMode logDisplayMode   = LogDisplayMode.SHORT;
    /**
     * setLogDisplayLayout turns null into TABLE, the same value used here and in resetToDefaults.
     */
    private LogDisplayLayout logDisplayLayout = LogDisplayLayout.TABLE;
    /** Zeichenanzahl der Nachricht in der Tabellenansicht. Range 50..5000. */
    private int            logTableMessageChars = 200;
    /** Text-Scale der Log-Ansicht in Prozent. Range 50..150. */
    private int            logViewFontScalePct  = LOG_VIEW_FONT_SCALE_DEFAULT_PCT;

    /**
     * Only the setter guards against null; copyFrom copies the other object's value unchecked.
     */
    private DebugReportTarget debugReportTarget   = DebugReportTarget.PURELOG_LOG;

    // ── Log-Backfill ──────────────────────────────────────────────────────────

    private boolean latestLogBackfillEnabled   = true;

    /**
     * Starts enabled and is reset to true together with latestLogBackfillEnabled.
     */
    private boolean backfillBlockify           = true;

    // ── Log-Detection ─────────────────────────────────────────────────────────

    private boolean logDetectionJarScanEnabled    = true;
    /**
     * All three detection switches start enabled and are reset to true.
     */
    private boolean logDetectionBackfillModEnabled = true;
    private boolean logDetectionPseudoModsEnabled = true;
    /** Mod chain derived for live lines as they are captured. */
    private boolean liveModDerivation             = true;
    /**
     * Final list that is filled from PseudoModDefaults.defaults() at construction without the
     * trimming and blank filtering of setPseudoMods; its contents are only replaced in place, by
     * setPseudoMods, copyFrom and resetToDefaults.
     */
    private final List<String> pseudoMods = new ArrayList<>(PseudoModDefaults.defaults());

    // ── Log-Reduzierung ───────────────────────────────────────────────────────

    private boolean serverLogsReduced         = true;
    /**
     * Each reduction switch starts enabled; logSyncDebugEnabled below starts disabled.
     */
    private boolean latestLogReductionEnabled   = true;
    private boolean purelogLogReductionEnabled  = true;
    private boolean filterStoreReductionEnabled = true;
    private boolean logSyncDebugEnabled         = false;

    // ── UI & Verhalten ────────────────────────────────────────────────────────

    private boolean devMode      = false;
    /**
     * Never null through the setter, because null becomes SIMPLE there.
     */
    private UiMode uiMode      = UiMode.SIMPLE;
    /**
     * Included in differsFrom and reset to false by resetToDefaults, so resetting also clears this
     * flag.
     */
    private boolean uiModeAsked = false;

    /** Letzte aktive Profil-Id. Default = 1 (siehe {@link #DEFAULT_PROFILE_ID}). */
    private int activeProfileId = DEFAULT_PROFILE_ID;

    /** Dashboard-globales Zeitfenster in Minuten. Range 1..60. */
    private int dashboardWindowMinutes = DASHBOARD_WINDOW_DEFAULT_MIN;

    /** Profile-Filterliste: Profil-Sicht. Default = ALL (keine Vorfilterung). */
    private StatusFilter filterListProfileStatusFilter = StatusFilter.ALL;

    /** Profile-Filterliste: User-Sicht. Default = ALL. */
    private StatusFilter filterListUserStatusFilter = StatusFilter.ALL;

    /** Merkt sich die Spalten-Sortierung pro Tabelle. Default {@code false}. */
    private boolean rememberColumnSort = false;

    /** Speichert die Einstellungen sofort nach UI-Aenderungen (siehe {@link #persistIfNeeded}). Default true. */
    private boolean persistDropdownSelections = true;

    /** Schluessel = Tabellenkey, Wert = Spalte und Richtung. Leer bis ein Sort gesetzt wird. */
    private final Map<String, SortEntry> sortState = new HashMap<>();

    /** Spaltensortierung einer Tabelle. */
    public static final class SortEntry {
        /**
         * Both fields are final, so an entry cannot change after creation and may be shared
         * between objects; the class does not override equals, so two entries count as equal only
         * if they are the same instance.
         */
        public final String  column;
        public final boolean ascending;
        public SortEntry(String column, boolean ascending) {
            this.column    = column;
            this.ascending = ascending;
        }
    }

    /** Liefert die veraenderbare Sort-Map. */
    public Map<String, SortEntry> getSortState() {
        // Returns the live map, not a copy, so puts made through it skip the null checks in
        // setSortEntry and are seen by differsFrom and copyFrom.
        return sortState;
    }

    /** Setzt einen Sort-Eintrag fuer den Tabellenkey; null-Key oder null-Spalte wird ignoriert. */
    public void setSortEntry(String key, String column, boolean ascending) {
        // A null key or null column returns early, so the map never receives a null key or an
        // entry with a null column through this method.
        if (key == null || column == null) return;
        // Replaces any earlier entry for the same key with a new instance, so differsFrom reports
        // a change even when column and direction are the same as before.
        sortState.put(key, new SortEntry(column, ascending));
    }

    /** Liefert den aktuellen Sort-Eintrag für den Tabellenkey oder {@code null}. */
    public SortEntry getSortEntry(String key) {
        // Returns null both for an unknown key and for a null key, since setSortEntry never stores
        // a null key.
        return sortState.get(key);
    }

    /**
     * Persist-Hinweis: ruft {@link PureLogConfig#saveClientSettings} direkt auf, aber
     * nur wenn {@link #persistDropdownSelections} true ist. Views, die nach einer
     * UI-Mutation sofort speichern wollen, koennen diesen Helfer nutzen.
     */
    public void persistIfNeeded(PureLog mod) {
        // The checks run in order: no mod, auto-save off, then no game directory; any of them
        // makes the call a silent no-op without an error.
        if (mod == null) return;
        if (!persistDropdownSelections) return;
        Path gameDir = mod.getGameDir();
        if (gameDir == null) return;
        // Saves this whole object, not just the changed value, so unsaved edits in other fields
        // are written at the same time.
        PureLogConfig.saveClientSettings(gameDir, this);
    }

    /** Verwirft alle Sort-Eintraege. */
    public void clearSortState() {
        // Empties only the map; rememberColumnSort keeps its value.
        sortState.clear();
    }

    /** Client-Top-5-Quelle - Default PURELOG. */
    private Top5ClientSource top5ClientSource = Top5ClientSource.PURELOG;

    /** Server-Top-5-Quelle - SERVER_PURELOG (Default) oder SERVER_DEBUG. */
    private Top5ServerSource top5ServerSource = Top5ServerSource.SERVER_PURELOG;

    // ── Log-Overlay (Client) ──────────────────────────────────────────────────

    private boolean         overlayVisible      = false;
    /**
     * setOverlayAnchor turns null into TOP_LEFT, the same value used here and in resetToDefaults.
     */
    private OverlayAnchor   overlayAnchor       = OverlayAnchor.TOP_LEFT;
    /**
     * The position setters store any int without clamping; the client overlay starts at 4/4.
     */
    private int             overlayPosX         = 4;
    private int             overlayPosY         = 4;
    /** ARGB; 0 wird beim Setzen zu -1 (Weiss). */
    private int             overlayTextColor    = OVERLAY_TEXT_COLOR_DEFAULT;
    /**
     * Starts at 10 minutes and is clamped to 1..60 by its setter.
     */
    private int             overlayWindowMinutes = OVERLAY_WINDOW_DEFAULT_MIN;
    /** Transparenz 0..100 %. */
    private int             overlayTransparency = OVERLAY_TRANSPARENCY_DEFAULT;
    /**
     * setOverlaySource turns null into LATEST, matching this initial value.
     */
    private LogOverlaySource overlaySource        = LogOverlaySource.LATEST;
    /** Text-Scale in Prozent (Default 75, Range 50..150). */
    private int             overlayFontScalePct  = OVERLAY_FONT_SCALE_DEFAULT_PCT;

    /** Nur Client: auch Log-Filter-Treffer in den Overlay-Puffer. */
    private boolean overlayClientShowFilterHits = false;

    // ── Not-Aus (Client) ──────────────────────────────────────────────────────

    private boolean notAusActive           = false;
    /**
     * Not-Aus starts inactive with a 2-minute window and a threshold of 5_000; both numbers are
     * clamped only by their setters.
     */
    private int     notAusWindowMinutes    = NOTAUS_WINDOW_DEFAULT_MIN;
    private int     notAusThreshold        = NOTAUS_THRESHOLD_DEFAULT;

    // ── Log-Overlay (Server) ──────────────────────────────────────────────────

    private boolean         overlayServerVisible       = false;
    /**
     * The server overlay uses the same defaults as the client overlay except that it starts at Y
     * 20 instead of 4.
     */
    private OverlayAnchor   overlayServerAnchor        = OverlayAnchor.TOP_LEFT;
    private int             overlayServerPosX          = 4;
    private int             overlayServerPosY          = 20;
    /**
     * Treated like overlayTextColor: 0 passed to the setter becomes -1.
     */
    private int             overlayServerTextColor     = OVERLAY_TEXT_COLOR_DEFAULT;
    private int             overlayServerWindowMinutes = OVERLAY_WINDOW_DEFAULT_MIN;
    private int             overlayServerTransparency  = OVERLAY_TRANSPARENCY_DEFAULT;
    private LogOverlaySource overlayServerSource       = LogOverlaySource.LATEST;
    /**
     * Shares the font-scale bounds and default of the client overlay.
     */
    private int             overlayServerFontScalePct  = OVERLAY_FONT_SCALE_DEFAULT_PCT;

    // ── Sonstiges ─────────────────────────────────────────────────────────────

    public static final int PROFILE_CUSTOM = 0;

    // ── Getter / Setter ──────────────────────────────────────────────────────

    public boolean isLatestLogFileEnabled() {
        return latestLogFileEnabled;
    }

    public void setLatestLogFileEnabled(boolean v) {
        // Plain assignment; none of the boolean setters validate anything.
        latestLogFileEnabled = v;
    }

    public boolean isLatestLogMemoryEnabled() {
        return latestLogMemoryEnabled;
    }

    public void setLatestLogMemoryEnabled(boolean v) {
        latestLogMemoryEnabled = v;
    }

    public boolean isApplyFiltersToLatestLog() {
        return applyFiltersToLatestLog;
    }

    public void setApplyFiltersToLatestLog(boolean v) {
        applyFiltersToLatestLog = v;
    }

    public boolean isPurelogLogEnabled() {
        return purelogLogEnabled;
    }

    public void setPurelogLogEnabled(boolean v) {
        purelogLogEnabled = v;
    }

    public boolean isPurelogLogAppend() {
        return purelogLogAppend;
    }

    public void setPurelogLogAppend(boolean v) {
        purelogLogAppend = v;
    }

    public boolean isPurelogLogRotateDaily() {
        return purelogLogRotateDaily;
    }

    public void setPurelogLogRotateDaily(boolean v) {
        purelogLogRotateDaily = v;
    }

    public int getPurelogLogKeepDays() {
        return purelogLogKeepDays;
    }

    public boolean isReverseLogView() {
        return reverseLogView;
    }

    public void setReverseLogView(boolean v) {
        reverseLogView = v;
    }

    public boolean isLogTimestampMillis() {
        return logTimestampMillis;
    }

    public void setLogTimestampMillis(boolean v) {
        logTimestampMillis = v;
    }

    public boolean isBreakModCombos() {
        return breakModCombos;
    }

    public void setBreakModCombos(boolean v) {
        breakModCombos = v;
    }

    public LogDisplayMode getLogDisplayMode() {
        return logDisplayMode;
    }

    public LogDisplayLayout getLogDisplayLayout() {
        return logDisplayLayout;
    }

    public int getLogTableMessageChars() {
        return logTableMessageChars;
    }

    public int getLogViewFontScalePct() {
        return logViewFontScalePct;
    }

    public boolean isDebugReportEnabled() {
        return debugReportEnabled;
    }

    public void setDebugReportEnabled(boolean v) {
        debugReportEnabled = v;
    }

    public DebugReportTarget getDebugReportTarget() {
        return debugReportTarget;
    }

    public void setDebugReportTarget(DebugReportTarget v) {
        // A null target falls back to PURELOG_LOG instead of being stored, so getDebugReportTarget
        // never returns null after this setter.
        debugReportTarget = (v != null) ? v : DebugReportTarget.PURELOG_LOG;
    }

    public boolean isLatestLogBackfillEnabled() {
        return latestLogBackfillEnabled;
    }

    public void setLatestLogBackfillEnabled(boolean v) {
        latestLogBackfillEnabled = v;
    }

    public boolean isBackfillBlockify() {
        return backfillBlockify;
    }

    public void setBackfillBlockify(boolean v) {
        backfillBlockify = v;
    }

    public boolean isLogDetectionJarScanEnabled() {
        return logDetectionJarScanEnabled;
    }

    public void setLogDetectionJarScanEnabled(boolean v) {
        logDetectionJarScanEnabled = v;
    }

    public boolean isLogDetectionBackfillModEnabled() {
        return logDetectionBackfillModEnabled;
    }

    public void setLogDetectionBackfillModEnabled(boolean v) {
        logDetectionBackfillModEnabled = v;
    }

    public boolean isLogDetectionPseudoModsEnabled() {
        return logDetectionPseudoModsEnabled;
    }

    public void setLogDetectionPseudoModsEnabled(boolean v) {
        logDetectionPseudoModsEnabled = v;
    }

    public boolean isLiveModDerivation() {
        return liveModDerivation;
    }

    public void setLiveModDerivation(boolean v) {
        liveModDerivation = v;
    }

    public boolean isServerLogsReduced() {
        return serverLogsReduced;
    }

    public void setServerLogsReduced(boolean v) {
        serverLogsReduced = v;
    }

    public boolean isLatestLogReductionEnabled() {
        return latestLogReductionEnabled;
    }

    public void setLatestLogReductionEnabled(boolean v) {
        latestLogReductionEnabled = v;
    }

    public boolean isPurelogLogReductionEnabled() {
        return purelogLogReductionEnabled;
    }

    public void setPurelogLogReductionEnabled(boolean v) {
        purelogLogReductionEnabled = v;
    }

    public boolean isFilterStoreReductionEnabled() {
        return filterStoreReductionEnabled;
    }

    public void setFilterStoreReductionEnabled(boolean v) {
        filterStoreReductionEnabled = v;
    }

    public boolean isLogSyncDebugEnabled() {
        return logSyncDebugEnabled;
    }

    public void setLogSyncDebugEnabled(boolean v) {
        logSyncDebugEnabled = v;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean v) {
        devMode = v;
    }

    public UiMode getUiMode() {
        return uiMode;
    }

    public void setUiMode(UiMode v) {
        // A null mode falls back to SIMPLE, so getUiMode never returns null after this setter.
        uiMode = (v != null) ? v : UiMode.SIMPLE;
    }

    public boolean isUiModeAsked() {
        return uiModeAsked;
    }

    public void setUiModeAsked(boolean v) {
        uiModeAsked = v;
    }

    public int getActiveProfileId() {
        return activeProfileId;
    }

    /** Negative Werte werden zu 0. */
    public void setActiveProfileId(int v) {
        // Negative ids become 0, which equals PROFILE_CUSTOM; there is no upper bound, so for
        // example 7 is stored as 7.
        activeProfileId = (v < 0) ? 0 : v;
    }

    public int getDashboardWindowMinutes() {
        return dashboardWindowMinutes;
    }

    public void setDashboardWindowMinutes(int v) {
        // For example 0 stores 1, 75 stores 60 and 30 stays 30.
        if (v < DASHBOARD_WINDOW_MIN_MIN) v = DASHBOARD_WINDOW_MIN_MIN;
        if (v > DASHBOARD_WINDOW_MAX_MIN) v = DASHBOARD_WINDOW_MAX_MIN;
        this.dashboardWindowMinutes = v;
    }

    public StatusFilter getFilterListProfileStatusFilter() {
        return filterListProfileStatusFilter;
    }

    public void setFilterListProfileStatusFilter(StatusFilter v) {
        // Null becomes ACTIVE here, unlike the ALL used by the initializer and by resetToDefaults.
        filterListProfileStatusFilter = (v != null) ? v : StatusFilter.ACTIVE;
    }

    public StatusFilter getFilterListUserStatusFilter() {
        return filterListUserStatusFilter;
    }

    public void setFilterListUserStatusFilter(StatusFilter v) {
        // Same null handling as the profile-side filter: null becomes ACTIVE.
        filterListUserStatusFilter = (v != null) ? v : StatusFilter.ACTIVE;
    }

    public boolean isRememberColumnSort() {
        return rememberColumnSort;
    }

    public void setRememberColumnSort(boolean v) {
        rememberColumnSort = v;
    }

    public boolean isPersistDropdownSelections() {
        return persistDropdownSelections;
    }

    public void setPersistDropdownSelections(boolean v) {
        persistDropdownSelections = v;
    }

    public Top5ClientSource getTop5ClientSource() {
        return top5ClientSource;
    }

    public void setTop5ClientSource(Top5ClientSource v) {
        // Null falls back to PURELOG, matching the initial value.
        top5ClientSource = (v != null) ? v : Top5ClientSource.PURELOG;
    }

    public Top5ServerSource getTop5ServerSource() {
        return top5ServerSource;
    }

    public void setTop5ServerSource(Top5ServerSource v) {
        // Null falls back to SERVER_PURELOG, matching the initial value.
        top5ServerSource = (v != null) ? v : Top5ServerSource.SERVER_PURELOG;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    public void setOverlayVisible(boolean v) {
        overlayVisible = v;
    }

    public OverlayAnchor getOverlayAnchor() {
        return overlayAnchor;
    }

    public void setOverlayAnchor(OverlayAnchor a) {
        // Null falls back to TOP_LEFT, so the client anchor is never null after this setter.
        overlayAnchor = (a != null) ? a : OverlayAnchor.TOP_LEFT;
    }

    public int getOverlayPosX() {
        return overlayPosX;
    }

    public void setOverlayPosX(int v) {
        // No clamping: negative and very large coordinates are stored as given.
        overlayPosX = v;
    }

    public int getOverlayPosY() {
        return overlayPosY;
    }

    public void setOverlayPosY(int v) {
        overlayPosY = v;
    }

    public int getOverlayTextColor() {
        return overlayTextColor;
    }

    public void setOverlayTextColor(int argb) {
        // 0 is ARGB with alpha 0, which would be invisible text, so it is treated as no color and
        // replaced by -1; every other value, including other fully transparent ones such as
        // 0x00FF0000, is kept.
        overlayTextColor = (argb != 0) ? argb : OVERLAY_TEXT_COLOR_DEFAULT;
    }

    public int getOverlayWindowMinutes() {
        return overlayWindowMinutes;
    }

    public void setOverlayWindowMinutes(int v) {
        // For example 0 stores 1 and 120 stores 60.
        if (v < OVERLAY_WINDOW_MIN_MIN) v = OVERLAY_WINDOW_MIN_MIN;
        if (v > OVERLAY_WINDOW_MAX_MIN) v = OVERLAY_WINDOW_MAX_MIN;
        this.overlayWindowMinutes = v;
    }

    public int getOverlayTransparency() {
        return overlayTransparency;
    }

    public void setOverlayTransparency(int v) {
        // For example -5 stores 0 and 120 stores 100.
        if (v < OVERLAY_TRANSPARENCY_MIN) v = OVERLAY_TRANSPARENCY_MIN;
        if (v > OVERLAY_TRANSPARENCY_MAX) v = OVERLAY_TRANSPARENCY_MAX;
        this.overlayTransparency = v;
    }

    public LogOverlaySource getOverlaySource() {
        return overlaySource;
    }

    public void setOverlaySource(LogOverlaySource s) {
        // Null falls back to LATEST, matching the initial value.
        overlaySource = (s != null) ? s : LogOverlaySource.LATEST;
    }

    public int getOverlayFontScalePct() {
        return overlayFontScalePct;
    }

    public void setOverlayFontScalePct(int v) {
        // For example 30 stores 50 and 200 stores 150.
        if (v < OVERLAY_FONT_SCALE_MIN_PCT) v = OVERLAY_FONT_SCALE_MIN_PCT;
        if (v > OVERLAY_FONT_SCALE_MAX_PCT) v = OVERLAY_FONT_SCALE_MAX_PCT;
        this.overlayFontScalePct = v;
    }

    public boolean isOverlayClientShowFilterHits() {
        return overlayClientShowFilterHits;
    }

    public void setOverlayClientShowFilterHits(boolean v) {
        // Plain assignment; this client-only flag has no counterpart among the server overlay
        // fields.
        overlayClientShowFilterHits = v;
    }

    public boolean isNotAusActive() {
        return notAusActive;
    }

    public void setNotAusActive(boolean v) {
        notAusActive = v;
    }

    public int getNotAusWindowMinutes() {
        return notAusWindowMinutes;
    }

    public void setNotAusWindowMinutes(int v) {
        // For example 0 stores 1 and 15 stores 10.
        if (v < NOTAUS_WINDOW_MIN_MIN) v = NOTAUS_WINDOW_MIN_MIN;
        if (v > NOTAUS_WINDOW_MAX_MIN) v = NOTAUS_WINDOW_MAX_MIN;
        this.notAusWindowMinutes = v;
    }

    public int getNotAusThreshold() {
        return notAusThreshold;
    }

    public void setNotAusThreshold(int v) {
        // Low end first, then high end, so every stored value lies within 1_000..100_000.
        if (v < NOTAUS_THRESHOLD_MIN) v = NOTAUS_THRESHOLD_MIN;
        if (v > NOTAUS_THRESHOLD_MAX) v = NOTAUS_THRESHOLD_MAX;
        this.notAusThreshold = v;
    }

    public boolean isOverlayServerVisible() {
        return overlayServerVisible;
    }

    public void setOverlayServerVisible(boolean v) {
        overlayServerVisible = v;
    }

    public OverlayAnchor getOverlayServerAnchor() {
        return overlayServerAnchor;
    }

    public void setOverlayServerAnchor(OverlayAnchor a) {
        // Null falls back to TOP_LEFT, mirroring the client overlay setter.
        overlayServerAnchor = (a != null) ? a : OverlayAnchor.TOP_LEFT;
    }

    public int getOverlayServerPosX() {
        return overlayServerPosX;
    }

    public void setOverlayServerPosX(int v) {
        // No clamping, like the client overlay coordinates.
        overlayServerPosX = v;
    }

    public int getOverlayServerPosY() {
        return overlayServerPosY;
    }

    public void setOverlayServerPosY(int v) {
        overlayServerPosY = v;
    }

    public int getOverlayServerTextColor() {
        return overlayServerTextColor;
    }

    public void setOverlayServerTextColor(int argb) {
        // 0 becomes -1, the same rule as setOverlayTextColor.
        overlayServerTextColor = (argb != 0) ? argb : OVERLAY_TEXT_COLOR_DEFAULT;
    }

    public int getOverlayServerWindowMinutes() {
        return overlayServerWindowMinutes;
    }

    public void setOverlayServerWindowMinutes(int v) {
        // Uses the same OVERLAY_WINDOW bounds as the client overlay, so 120 stores 60.
        if (v < OVERLAY_WINDOW_MIN_MIN) v = OVERLAY_WINDOW_MIN_MIN;
        if (v > OVERLAY_WINDOW_MAX_MIN) v = OVERLAY_WINDOW_MAX_MIN;
        this.overlayServerWindowMinutes = v;
    }

    public int getOverlayServerTransparency() {
        return overlayServerTransparency;
    }

    public void setOverlayServerTransparency(int v) {
        // Uses the same transparency bounds as the client overlay, so -1 stores 0.
        if (v < OVERLAY_TRANSPARENCY_MIN) v = OVERLAY_TRANSPARENCY_MIN;
        if (v > OVERLAY_TRANSPARENCY_MAX) v = OVERLAY_TRANSPARENCY_MAX;
        this.overlayServerTransparency = v;
    }

    public LogOverlaySource getOverlayServerSource() {
        return overlayServerSource;
    }

    public void setOverlayServerSource(LogOverlaySource s) {
        // Null falls back to LATEST, mirroring the client overlay source.
        overlayServerSource = (s != null) ? s : LogOverlaySource.LATEST;
    }

    public int getOverlayServerFontScalePct() {
        return overlayServerFontScalePct;
    }

    public void setOverlayServerFontScalePct(int v) {
        // Same font-scale bounds as the client overlay, so 10 stores 50.
        if (v < OVERLAY_FONT_SCALE_MIN_PCT) v = OVERLAY_FONT_SCALE_MIN_PCT;
        if (v > OVERLAY_FONT_SCALE_MAX_PCT) v = OVERLAY_FONT_SCALE_MAX_PCT;
        this.overlayServerFontScalePct = v;
    }

    // ── Setter mit Clamping ──────────────────────────────────────────────────

    public void setLogDisplayMode(LogDisplayMode m) {
        // Null falls back to SHORT, so getLogDisplayMode never returns null after this setter.
        logDisplayMode = (m != null) ? m : LogDisplayMode.SHORT;
    }

    public void setLogDisplayLayout(LogDisplayLayout l) {
        // Null falls back to TABLE, matching the initial value.
        logDisplayLayout = (l != null) ? l : LogDisplayLayout.TABLE;
    }

    public void setLogTableMessageChars(int v) {
        // These bounds are literals rather than constants; for example 30 stores 50, 9000 stores
        // 5000, and the default of 200 used in the initializer and resetToDefaults lies inside the
        // range.
        if (v < 50)  v = 50;
        if (v > 5000) v = 5000;
        this.logTableMessageChars = v;
    }

    public void setLogViewFontScalePct(int v) {
        // For example 40 stores 50 and 160 stores 150.
        if (v < LOG_VIEW_FONT_SCALE_MIN_PCT) v = LOG_VIEW_FONT_SCALE_MIN_PCT;
        if (v > LOG_VIEW_FONT_SCALE_MAX_PCT) v = LOG_VIEW_FONT_SCALE_MAX_PCT;
        this.logViewFontScalePct = v;
    }

    // ── Pseudo-Mod-Liste ─────────────────────────────────────────────────────

    /**
     * Read-only-View der Pseudo-Mod-Liste. Mutationen erfolgen ausschliesslich
     * ueber {@link #setPseudoMods(List)}.
     */
    public List<String> getPseudoMods() {
        // Collections.unmodifiableList returns a view, not a copy, so a list obtained earlier
        // shows later replacements made by setPseudoMods, copyFrom or resetToDefaults.
        return Collections.unmodifiableList(pseudoMods);
    }

    /** Ersetzt die Pseudo-Mod-Liste; null- und leere Eintraege werden uebersprungen, null ergibt leere Liste. */
    public void setPseudoMods(List<String> list) {
        // Clears first, so a null argument leaves the list empty rather than unchanged.
        pseudoMods.clear();
        if (list == null) return;
        for (String s : list) {
            if (s == null) continue;
            // Entries are trimmed before they are stored, so for example [" a ", null, "", "  ",
            // "b"] becomes ["a", "b"].
            String t = s.trim();
            if (t.isEmpty()) continue;
            // Duplicates are not removed; order follows the input.
            pseudoMods.add(t);
        }
    }

    // ── Copy / Reset ──────────────────────────────────────────────────────────

    /** Liefert eine unabhaengige Kopie zum Bearbeiten. */
    public LogSettings copyForEdit() {
        // The constructor creates fresh list and map containers, so editing the copy's pseudo-mod
        // list or sort map does not touch this object; SortEntry instances are shared, which is
        // harmless because they are immutable.
        LogSettings copy = new LogSettings();
        // copyFrom overwrites every field, including activeProfileId, so the copy starts equal in
        // all fields.
        copy.copyFrom(this);
        return copy;
    }

    /** Vergleicht dieses Objekt mit einem anderen - {@code true} wenn mindestens ein Feld (ausser activeProfileId) abweicht. */
    public boolean differsFrom(LogSettings other) {
        // A null comparison target counts as different, so callers can treat null as having
        // unsaved changes.
        if (other == null) return true;
        // Log-Pipeline
        if (latestLogFileEnabled      != other.latestLogFileEnabled) return true;
        if (latestLogMemoryEnabled    != other.latestLogMemoryEnabled) return true;
        if (applyFiltersToLatestLog   != other.applyFiltersToLatestLog) return true;
        if (purelogLogEnabled         != other.purelogLogEnabled) return true;
        if (purelogLogAppend          != other.purelogLogAppend) return true;
        if (purelogLogRotateDaily     != other.purelogLogRotateDaily) return true;
        if (purelogLogKeepDays        != other.purelogLogKeepDays) return true;
        if (reverseLogView            != other.reverseLogView) return true;
        if (debugReportEnabled        != other.debugReportEnabled) return true;
        if (logTimestampMillis        != other.logTimestampMillis) return true;
        if (breakModCombos            != other.breakModCombos) return true;
        if (logDisplayMode            != other.logDisplayMode) return true;
        if (logDisplayLayout          != other.logDisplayLayout) return true;
        if (logTableMessageChars      != other.logTableMessageChars) return true;
        if (debugReportTarget         != other.debugReportTarget) return true;
        if (latestLogBackfillEnabled  != other.latestLogBackfillEnabled) return true;
        if (backfillBlockify          != other.backfillBlockify) return true;
        if (logDetectionJarScanEnabled    != other.logDetectionJarScanEnabled) return true;
        if (logDetectionBackfillModEnabled != other.logDetectionBackfillModEnabled) return true;
        if (logDetectionPseudoModsEnabled  != other.logDetectionPseudoModsEnabled) return true;
        if (liveModDerivation              != other.liveModDerivation) return true;
        // List.equals compares element by element in order, so the same mods in a different order
        // count as a change.
        if (!pseudoMods.equals(other.pseudoMods)) return true;
        if (serverLogsReduced         != other.serverLogsReduced) return true;
        if (latestLogReductionEnabled != other.latestLogReductionEnabled) return true;
        if (purelogLogReductionEnabled != other.purelogLogReductionEnabled) return true;
        if (filterStoreReductionEnabled != other.filterStoreReductionEnabled) return true;
        if (logSyncDebugEnabled       != other.logSyncDebugEnabled) return true;
        if (logViewFontScalePct       != other.logViewFontScalePct) return true;
        if (uiMode                    != other.uiMode) return true;
        if (uiModeAsked               != other.uiModeAsked) return true;
        if (dashboardWindowMinutes    != other.dashboardWindowMinutes) return true;
        if (filterListProfileStatusFilter != other.filterListProfileStatusFilter) return true;
        if (filterListUserStatusFilter    != other.filterListUserStatusFilter) return true;
        if (rememberColumnSort            != other.rememberColumnSort) return true;
        if (persistDropdownSelections     != other.persistDropdownSelections) return true;
        // Map equality compares entries with SortEntry.equals, which is identity; after copyFrom
        // both maps hold the same instances and compare equal, but any later setSortEntry counts
        // as a change.
        if (!sortState.equals(other.sortState)) return true;
        if (top5ClientSource          != other.top5ClientSource) return true;
        if (top5ServerSource          != other.top5ServerSource) return true;
        if (overlayVisible            != other.overlayVisible) return true;
        if (overlayAnchor             != other.overlayAnchor) return true;
        if (overlayPosX               != other.overlayPosX) return true;
        if (overlayPosY               != other.overlayPosY) return true;
        if (overlayTextColor          != other.overlayTextColor) return true;
        if (overlayWindowMinutes      != other.overlayWindowMinutes) return true;
        if (overlayTransparency       != other.overlayTransparency) return true;
        if (overlaySource             != other.overlaySource) return true;
        if (overlayFontScalePct       != other.overlayFontScalePct) return true;
        if (overlayClientShowFilterHits != other.overlayClientShowFilterHits) return true;
        if (notAusActive              != other.notAusActive) return true;
        if (notAusWindowMinutes       != other.notAusWindowMinutes) return true;
        if (notAusThreshold           != other.notAusThreshold) return true;
        if (overlayServerVisible      != other.overlayServerVisible) return true;
        if (overlayServerAnchor       != other.overlayServerAnchor) return true;
        if (overlayServerPosX         != other.overlayServerPosX) return true;
        if (overlayServerPosY         != other.overlayServerPosY) return true;
        if (overlayServerTextColor    != other.overlayServerTextColor) return true;
        if (overlayServerWindowMinutes != other.overlayServerWindowMinutes) return true;
        if (overlayServerTransparency != other.overlayServerTransparency) return true;
        if (overlayServerSource       != other.overlayServerSource) return true;
        if (overlayServerFontScalePct != other.overlayServerFontScalePct) return true;
        // Reached only when every compared field matches; activeProfileId is never compared.
        return false;
    }

    /**
     * Copies every field, including activeProfileId that differsFrom skips; a null source leaves
     * this object unchanged.
     */
    public void copyFrom(LogSettings other) {
        if (other == null) return;
        // Log-Pipeline
        latestLogFileEnabled     = other.latestLogFileEnabled;
        latestLogMemoryEnabled   = other.latestLogMemoryEnabled;
        applyFiltersToLatestLog  = other.applyFiltersToLatestLog;
        purelogLogEnabled        = other.purelogLogEnabled;
        purelogLogAppend         = other.purelogLogAppend;
        purelogLogRotateDaily    = other.purelogLogRotateDaily;
        purelogLogKeepDays       = other.purelogLogKeepDays;
        reverseLogView           = other.reverseLogView;
        debugReportEnabled       = other.debugReportEnabled;
        logTimestampMillis       = other.logTimestampMillis;
        breakModCombos           = other.breakModCombos;
        logDisplayMode           = other.logDisplayMode;
        logDisplayLayout         = other.logDisplayLayout;
        logTableMessageChars     = other.logTableMessageChars;
        debugReportTarget        = other.debugReportTarget;
        latestLogBackfillEnabled = other.latestLogBackfillEnabled;
        backfillBlockify         = other.backfillBlockify;
        logDetectionJarScanEnabled    = other.logDetectionJarScanEnabled;
        logDetectionBackfillModEnabled = other.logDetectionBackfillModEnabled;
        logDetectionPseudoModsEnabled  = other.logDetectionPseudoModsEnabled;
        liveModDerivation              = other.liveModDerivation;
        // The list is cleared and refilled in place because the field is final, so views returned
        // by getPseudoMods see the new contents.
        pseudoMods.clear();
        pseudoMods.addAll(other.pseudoMods);
        serverLogsReduced        = other.serverLogsReduced;
        latestLogReductionEnabled = other.latestLogReductionEnabled;
        purelogLogReductionEnabled = other.purelogLogReductionEnabled;
        filterStoreReductionEnabled = other.filterStoreReductionEnabled;
        logSyncDebugEnabled      = other.logSyncDebugEnabled;
        logViewFontScalePct      = other.logViewFontScalePct;
        uiMode                   = other.uiMode;
        uiModeAsked              = other.uiModeAsked;
        activeProfileId          = other.activeProfileId;
        dashboardWindowMinutes   = other.dashboardWindowMinutes;
        filterListProfileStatusFilter = other.filterListProfileStatusFilter;
        filterListUserStatusFilter    = other.filterListUserStatusFilter;
        rememberColumnSort            = other.rememberColumnSort;
        persistDropdownSelections     = other.persistDropdownSelections;
        // The map is refilled in place; the SortEntry objects are shared with the source rather
        // than duplicated.
        sortState.clear();
        sortState.putAll(other.sortState);
        top5ClientSource         = other.top5ClientSource;
        top5ServerSource         = other.top5ServerSource;
        overlayVisible           = other.overlayVisible;
        overlayAnchor            = other.overlayAnchor;
        overlayPosX              = other.overlayPosX;
        overlayPosY              = other.overlayPosY;
        overlayTextColor         = other.overlayTextColor;
        overlayWindowMinutes     = other.overlayWindowMinutes;
        overlayTransparency      = other.overlayTransparency;
        overlaySource            = other.overlaySource;
        overlayFontScalePct      = other.overlayFontScalePct;
        overlayClientShowFilterHits = other.overlayClientShowFilterHits;
        notAusActive             = other.notAusActive;
        notAusWindowMinutes      = other.notAusWindowMinutes;
        notAusThreshold          = other.notAusThreshold;
        overlayServerVisible     = other.overlayServerVisible;
        overlayServerAnchor      = other.overlayServerAnchor;
        overlayServerPosX        = other.overlayServerPosX;
        overlayServerPosY        = other.overlayServerPosY;
        overlayServerTextColor   = other.overlayServerTextColor;
        overlayServerWindowMinutes = other.overlayServerWindowMinutes;
        overlayServerTransparency = other.overlayServerTransparency;
        overlayServerSource      = other.overlayServerSource;
        // The last assignment; the field order follows the declaration order, which makes it easy
        // to compare with differsFrom and resetToDefaults.
        overlayServerFontScalePct = other.overlayServerFontScalePct;
    }

    /**
     * Restores the same values as the field initializers; these two places must stay in step, or a
     * fresh object and a reset object would differ.
     */
    public void resetToDefaults() {
        latestLogFileEnabled      = true;
        latestLogMemoryEnabled    = true;
        applyFiltersToLatestLog   = true;
        purelogLogEnabled         = false;
        purelogLogAppend          = false;
        purelogLogRotateDaily     = false;
        // Assigned directly, so the constant default must already lie in range.
        purelogLogKeepDays        = KEEP_DAYS_DEFAULT;
        reverseLogView            = true;
        debugReportEnabled        = false;
        logTimestampMillis        = true;
        breakModCombos            = false;
        logDisplayMode            = LogDisplayMode.SHORT;
        logDisplayLayout          = LogDisplayLayout.TABLE;
        // Same literal 200 as the field initializer; it is not a named constant.
        logTableMessageChars      = 200;
        debugReportTarget         = DebugReportTarget.PURELOG_LOG;
        latestLogBackfillEnabled  = true;
        backfillBlockify          = true;
        logDetectionJarScanEnabled     = true;
        logDetectionBackfillModEnabled = true;
        logDetectionPseudoModsEnabled  = true;
        liveModDerivation              = true;
        pseudoMods.clear();
        // Refills from PseudoModDefaults.defaults() without the filtering of setPseudoMods, just
        // like the initializer.
        pseudoMods.addAll(PseudoModDefaults.defaults());
        serverLogsReduced         = true;
        latestLogReductionEnabled  = true;
        purelogLogReductionEnabled = true;
        filterStoreReductionEnabled = true;
        logSyncDebugEnabled       = false;
        logViewFontScalePct       = LOG_VIEW_FONT_SCALE_DEFAULT_PCT;
        uiMode                    = UiMode.SIMPLE;
        uiModeAsked               = false;
        // Unlike copyFrom's partner differsFrom, resetting does change the active profile back to
        // 1.
        activeProfileId           = DEFAULT_PROFILE_ID;
        dashboardWindowMinutes    = DASHBOARD_WINDOW_DEFAULT_MIN;
        // Resets both status filters to ALL, not the ACTIVE that their setters use for null.
        filterListProfileStatusFilter = StatusFilter.ALL;
        filterListUserStatusFilter    = StatusFilter.ALL;
        rememberColumnSort            = false;
        persistDropdownSelections     = true;
        // A reset also discards all remembered column sorts, even if rememberColumnSort was true
        // before.
        sortState.clear();
        top5ClientSource          = Top5ClientSource.PURELOG;
        top5ServerSource          = Top5ServerSource.SERVER_PURELOG;
        overlayVisible            = false;
        overlayAnchor             = OverlayAnchor.TOP_LEFT;
        overlayPosX               = 4;
        overlayPosY               = 4;
        overlayTextColor          = OVERLAY_TEXT_COLOR_DEFAULT;
        overlayWindowMinutes      = OVERLAY_WINDOW_DEFAULT_MIN;
        overlayTransparency       = OVERLAY_TRANSPARENCY_DEFAULT;
        overlaySource             = LogOverlaySource.LATEST;
        overlayFontScalePct       = OVERLAY_FONT_SCALE_DEFAULT_PCT;
        overlayClientShowFilterHits = false;
        notAusActive              = false;
        notAusWindowMinutes       = NOTAUS_WINDOW_DEFAULT_MIN;
        notAusThreshold           = NOTAUS_THRESHOLD_DEFAULT;
        overlayServerVisible      = false;
        overlayServerAnchor       = OverlayAnchor.TOP_LEFT;
        overlayServerPosX         = 4;
        // The server overlay returns to Y 20 while the client overlay returns to Y 4.
        overlayServerPosY         = 20;
        overlayServerTextColor    = OVERLAY_TEXT_COLOR_DEFAULT;
        overlayServerWindowMinutes = OVERLAY_WINDOW_DEFAULT_MIN;
        overlayServerTransparency = OVERLAY_TRANSPARENCY_DEFAULT;
        overlayServerSource       = LogOverlaySource.LATEST;
        // resetToDefaults does not save anything; callers must persist the result themselves, for
        // example through persistIfNeeded.
        overlayServerFontScalePct = OVERLAY_FONT_SCALE_DEFAULT_PCT;
    }
}
