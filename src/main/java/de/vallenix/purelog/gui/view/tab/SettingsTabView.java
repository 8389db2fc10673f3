/*
 * Settings screen that edits client and server logging options through draft copies and commits
 * them only when Save is pressed. On the first render, ensureEditCopy copies the live settings
 * into editClient and editServer and snapshots the live ServerLogSettings. buildWidgets then
 * creates each switch, slider and dropdown bound to those objects, except the server not-aus and
 * server log-detection widgets, which write to the live ServerLogSettings. Each frame, render
 * draws a sidebar, a head with Close, Save and Discard, and the active category's rows, recording
 * hit rectangles that the mouse, key and char handlers test afterwards. isDirty compares the
 * drafts and the server snapshot with the live values, Save hands them to SettingsSaver and
 * Discard copies the live values back. Profile selection, profile editing and a full-screen
 * overlay position preview all work through the same drafts.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.appender.AppenderHook;
import de.vallenix.purelog.client.ClientServerAccess;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.client.overlay.LogOverlay;
import de.vallenix.purelog.client.overlay.LogOverlayServer;
import de.vallenix.purelog.core.FilterPersistence;
import de.vallenix.purelog.core.LangLabel;
import de.vallenix.purelog.core.LangResolver;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogOverlaySource;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.OverlayAnchor;
import de.vallenix.purelog.core.ProfileRegistry;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.PureLogRetention;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.SimulationState;
import de.vallenix.purelog.core.UiVisibility;
import de.vallenix.purelog.gui.model.TabId;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;
import de.vallenix.purelog.network.ServerLogRequestPacket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Einstellungs-Ansicht mit Bearbeitungskopien der Client- und Server-Einstellungen.
 *
 * Settings tab. Most widgets write into the editClient or editServer buffers. The server
 * emergency-stop and server log-detection controls instead write straight to the object returned
 * by realServerNew().
 *
 * This is the settings tab that lays out the profile, log and overlay blocks. Each render method
 * takes a top y and returns the y where the next block starts. Client values are read from
 * editClient and server values from editServer.
 *
 * Settings tab with a category sidebar, a head holding Save / Discard / close buttons and one
 * content renderer per category.
 *
 * Settings tab that draws the log-detection switches and the editable pseudo-mod list, plus a
 * matching server block shown only when hasServerEditAccess() is true. Hover and icon positions
 * are recorded while rendering, so they only describe the most recent frame.
 */
public final class SettingsTabView implements TabView {

    private static final int PAD = 10;
    private static final int ROW_H = 16;
    private static final int ROW_GAP = 4;
    private static final int BLOCK_GAP = 14;
    private static final int DIVIDER_H = 10;
    /** Breite der Label-Spalte links neben Switch/Slider. */
    private static final int LABEL_W = 260;
    /**
     * Width of a switch; renderLogBlockInner uses it with LABEL_W to place the latest-memory
     * warning in a fixed column, and the state text ("AN"/"AUS") is drawn 32 + 6 px right of each
     * switch's x.
     */
    private static final int SWITCH_W = 32;
    /**
     * Width reserved for a help icon; together with HELP_GAP it puts the next element HELP_W +
     * HELP_GAP = 18 px to the right of the icon's x, which is how slider rows and source labels
     * find their start.
     */
    private static final int HELP_W = 12;
    private static final int HELP_GAP = 6;
    /** Maximale Slider-Breite pro Slider-Typ. */
    private static final int SLIDER_MAX_W_DAYS = 260;
    /**
     * Cap for the percentage sliders (log font, overlay font and transparency, client and server).
     * SliderWidget receives it through setMaxWidth, and renderSliderRow reads it back with
     * maxWidth() to limit the drawn width.
     */
    private static final int SLIDER_MAX_W_PCT = 220;
    private static final int SLIDER_MAX_W_MIN = 180;
    /**
     * Assigned to both not-aus threshold sliders, whose range of 1000 to 100000 is the widest of
     * any slider here.
     */
    private static final int SLIDER_MAX_W_LARGE = 300;

    /**
     * All colours below are ARGB ints with alpha in the top byte; renderStatus relies on the same
     * layout when it builds its fading colours as alpha << 24 | rgb.
     */
    private static final int COLOR_BG = 0x80000000;
    private static final int COLOR_BORDER = 0xFF404040;
    private static final int COLOR_HEADING = 0xFFFFFFFF;
    private static final int COLOR_DIVIDER = 0xFF303030;
    private static final int COLOR_LABEL = 0xFFE0E0E0;
    private static final int COLOR_WARN = 0xFFFFAA00;
    private static final int COLOR_ADVANCED = 0xFF00B4D8;
    private static final int COLOR_DIRTY_MARKER = 0xFFFF8C00;
    private static final int COLOR_SERVER = 0xFF60A5FA;
    private static final int COLOR_SERVER_BOX_BG = 0x302A6FB0;

    /**
     * Resolved once when the class loads; the icon is drawn in front of labels of options that
     * UiVisibility reports as auto-advanced, and those labels then switch to COLOR_ADVANCED.
     */
    private static final PSResource ICON_EXTRA =
            PureSync.resource("purelog", "textures/gui/extrasettings.png").value();
    /**
     * Delete icon for each pseudo-mod row, drawn 16 px right of the edit icon and dimmed through
     * drawIcon when the row's master switch is off.
     */
    private static final PSResource ICON_DELETE =
            PureSync.resource("purelog", "textures/gui/delete_icon_32.png").value();
    private static final PSResource ICON_EDIT =
            PureSync.resource("purelog", "textures/gui/edit_icon_32.png").value();
    /**
     * Edge length of the advanced marker; rows that draw it shift their content 16 px (icon plus 4
     * px gap) to the right.
     */
    private static final int EXTRA_ICON_SIZE = 12;
    /**
     * Start size of the server rows' edit and delete hit areas; render overwrites the sizes with
     * 12 each time it draws a row.
     */
    private static final int HELP_ICON_SIZE = 12;

    /** Max. sichtbare Eintraege ohne Scrollen. */
    private static final int PSEUDO_MOD_MAX_VISIBLE_ROWS = 8;
    /** Breite des Scrollbalkens rechts der Liste. */
    private static final int PSEUDO_MOD_SCROLLBAR_W = 8;
    /** Abstand zwischen Textbox-Rand und Icon. */
    private static final int PSEUDO_MOD_ICON_GAP = 4;

    /* Farben des Speichern-Knopfs. */
    private static final int COLOR_SAVE_DISABLED_BG = 0xFF2A2A2A;
    /**
     * Shared by the preview Save button, the profile New and Save buttons and the head's Save
     * button while it is enabled; the hover variant is used when the mouse is over it.
     */
    private static final int COLOR_SAVE_ENABLED_BG = 0xFF1E5A1E;
    private static final int COLOR_SAVE_ENABLED_HOVER = 0xFF2A7A2A;

    /* Farben des Verwerfen-Knopfs. */
    private static final int COLOR_RESET_DISABLED_BG = 0xFF2A2A2A;
    /**
     * Discard colours apply only while isDirty() is true; otherwise renderSettingsHead uses the
     * disabled background and grey text.
     */
    private static final int COLOR_RESET_ENABLED_BG = 0xFF5A3A0E;
    private static final int COLOR_RESET_ENABLED_HOVER = 0xFF7A5A1E;

    /* Vorschau (Overlay-Positionierung). */
    /** Fuellfarbe des Vorschau-Rahmens. */
    private static final int COLOR_PREVIEW_FILL = 0x33FFE000;
    /**
     * Colour of the hint line drawn 50 px above the preview buttons in renderPreviewOnly.
     */
    private static final int COLOR_PREVIEW_HINT = 0xFFFFD060;
    private static final int COLOR_PREVIEW_TEXT = 0xFFFFF0A0;
    /** Rahmen- und Hintergrundfarbe des Editiermodus-Indikators. */
    private static final int COLOR_EDITMODE = 0xFFF59E0B;
    /**
     * Translucent fill of the profile edit-mode banner box that render draws at the bottom of the
     * panel while profileEditMode is true.
     */
    private static final int COLOR_EDITMODE_BG = 0x30F59E0B;

    /** Scrollbalken am rechten Rand. */
    private final ScrollbarWidget scrollbar = new ScrollbarWidget();

    /* Bearbeitungskopien der Client- und Server-Einstellungen. */
    /**
     * Draft copies of the client and server settings. Edits go into
     * editClient / editServer; Save persists them, Discard reverts the
     * drafts to the real values.
     * Every client-side widget callback reads this field when it fires, not when the lambda was
     * built. If the field is later replaced, edits reach the new object, but the widgets keep the
     * start values they were given in buildWidgets.
     * Edit-Kopien der Client- und Server-Settings, aus denen die Widgets befuellt werden.
     * Server-Pseudo-Mods, Server-Log-Schalter und Server-NOT-AUS werden dagegen direkt aus den
     * echten {@link ServerLogSettings} via {@link #realServerNew()} gelesen bzw. dorthin geschrieben.
     * These are edit copies compared against the real settings. Changes here take effect only once
     * they are applied.
     * Edit-Kopie der Client-LogSettings.
     * Pending client edits; dirty markers compare this against realClient().
     * Working copy the widgets edit. The live values are read separately from
     * PureLog.getClientLogSettings().
     * Editable working copy of the client settings; the widgets write directly into this object.
     */
    private LogSettings editClient = new LogSettings();
    /**
     * Draft of the legacy server LogSettings returned by realServer(); it holds the server overlay
     * values. Save copies it into realServer() before calling SettingsSaver, and Discard refills
     * it from there.
     */
    private LogSettings editServer = new LogSettings();
    /**
     * Set last in ensureEditCopy; once true, later calls skip copying and rebuilding, so the
     * drafts and widgets are not reset from the live settings on every frame.
     */
    private boolean editInitialized = false;

    /**
     * Vorschau-State fuer das Client-Overlay.
     * Set while a preview of the client or server settings is active.
     * True while the client overlay position preview is shown.
     */
    private boolean previewClientActive = false;
    /**
     * Absolute GUI-pixel top-left of the client preview box. It is updated while dragging and by
     * typed coordinates, and converted to an anchor-relative offset in savePreview.
     */
    private int previewClientX;
    private int previewClientY;
    /**
     * Letzte gueltige Position der Client-Vorschau.
     * Last valid X/Y of the client preview box; fallback for empty or invalid input.
     */
    private int previewClientLastValidX;
    /**
     * Both values are updated whenever a typed position passes validX/validY, so a later invalid
     * entry falls back to the last accepted one rather than to the start position.
     */
    private int previewClientLastValidY;
    /**
     * Letzte gueltige Position der Server-Vorschau.
     * Last valid X/Y of the server preview box; fallback for empty or invalid input.
     */
    private int previewServerLastValidX;
    /**
     * Server counterpart of the client fallback; it is only set while the server preview is
     * active.
     */
    private int previewServerLastValidY;
    /**
     * Size of the client preview box.
     */
    private int previewClientW;
    /**
     * startPreview takes these from LogOverlay.measureWidth/measureHeight and raises them to at
     * least 40 x 12 so the box stays clickable.
     */
    private int previewClientH;
    /**
     * Drag state: true while the user is dragging the preview box with the mouse.
     */
    private boolean previewDragging = false;
    /**
     * Cursor distance from the box's top-left at press time; subtracting it while dragging keeps
     * the box from jumping so that its corner meets the cursor.
     */
    private int previewDragOffsetX;
    private int previewDragOffsetY;

    /**
     * Vorschau-State fuer das Server-Overlay.
     * Optional preview for server log overlay (only when server access).
     */
    private boolean previewServerActive = false;
    /**
     * Mirrors the client preview fields; startPreview only fills these when hasServerAccess() is
     * true, and otherwise leaves previewServerActive false.
     */
    private int previewServerX;
    private int previewServerY;
    private int previewServerW;
    private int previewServerH;
    /**
     * Server drag flag, cleared on mouse release or when a new preview starts.
     */
    private boolean previewDraggingServer = false;
    private int previewDragOffsetServerX;
    private int previewDragOffsetServerY;

    /* Direkt-Eingabe-Felder fuer die Vorschau-Koordinaten. */
    /**
     * Text box for client overlay X (preview).
     * These boxes receive key and character input only while isPreviewActive() is true.
     */
    private final TextBoxWidget previewClientXBox = new TextBoxWidget();
    /**
     * Text box for client overlay Y (preview).
     */
    private final TextBoxWidget previewClientYBox = new TextBoxWidget();
    /**
     * Text box for server overlay X (preview).
     */
    private final TextBoxWidget previewServerXBox = new TextBoxWidget();
    /**
     * Text box for server overlay Y (preview).
     */
    private final TextBoxWidget previewServerYBox = new TextBoxWidget();

    /* Status-Text und Zeitpunkt seines Setzens. */
    private String statusKey = null;
    /**
     * Set together with statusKey by setStatus so the message can be timed.
     * Time base for the status fade, in epoch milliseconds as returned by
     * System.currentTimeMillis().
     */
    private long statusSetAtMs = 0;

    /**
     * Total on-screen time of a status message; renderStatus keeps full alpha for the first 2000
     * ms and fades over the remaining 500 ms.
     */
    private static final long STATUS_DURATION_MS = 2500L;

    /**
     * Pixels by which the content is shifted upward; render clamps it to 0..maxScroll before
     * drawing, and mouse wheel or scrollbar drags update it.
     */
    private int scrollOffsetPx = 0;
    /**
     * Scroll-view rectangle recorded during render from the computed view y, height and content
     * width.
     */
    private int contentY;
    private int contentH;
    private int contentW;
    /**
     * Both UI-mode controls (sidebar toggle and view-mode dropdown) set this back to 0 after
     * switching mode.
     * 0 means "not measured yet" and makes render fall back to the estimated height.
     */
    private int lastContentHeight = 0;
    /**
     * Content-Rechteck des Eltern-Screens.
     * Panel bounds from the last render, used for the scissor calculation.
     */
    private int parentX;
    /**
     * Together with parentX, parentW and parentH this is the panel rectangle; the scissor math
     * flips y with parentY + parentH, and dialogs open centred on these bounds.
     */
    private int parentY;
    private int parentW;
    private int parentH;

    /**
     * Queue eines "Zu X springen"-Hops — wird zu Beginn des Renders konsumiert.
     */
    private String pendingAnchor = null;
    /**
     * One-shot flag: set to true when an anchor was just resolved.
     *  Read-and-clear via {@link #consumeAnchorConsumed()}.
     * Stays true once any anchor has been processed; it is never cleared here.
     */
    private boolean anchorConsumed = false;

    /** Y-Position des Not-Aus-Blocks, -1 solange unbekannt. */
    private int notAusBlockY = -1;

    /**
     * Every widget field is null until buildWidgets runs during the first render; mouseClicked
     * returns early while latestFileSwitch is null, and the other handlers guard with null checks.
     */
    private SwitchWidget latestFileSwitch;
    private SwitchWidget latestMemorySwitch;
    private SwitchWidget filterLatestSwitch;
    private SwitchWidget purelogSwitch;
    private SwitchWidget backfillSwitch;
    private SwitchWidget backfillBlockifySwitch;
    private SwitchWidget appendSwitch;
    private SwitchWidget rotateSwitch;
    private SliderWidget  keepDaysSlider;
    private SliderWidget  logViewFontSlider;
    private SwitchWidget  serverLogsLocalCacheSwitch;
    private SwitchWidget  overlayClientVisibleSwitch;
    private SliderWidget  overlayClientFontSlider;
    private SliderWidget  overlayClientTranspSlider;
    private SliderWidget  overlayClientWindowSlider;
    private DropdownWidget overlayClientSourceDropdown;
    private ButtonWidget  overlayClientPositionButton;
    private ButtonWidget  overlayClientResetButton;
    private SwitchWidget  overlayServerVisibleSwitch;
    private SliderWidget  overlayServerFontSlider;
    private SliderWidget  overlayServerTranspSlider;
    private SliderWidget  overlayServerWindowSlider;
    private DropdownWidget overlayServerSourceDropdown;
    private ButtonWidget  overlayServerPositionButton;
    private ButtonWidget  overlayServerResetButton;
    private SwitchWidget  overlayClientShowFilterHitsSwitch;
    /**
     * Switch showing the not-aus state; kept in sync with the client filter.
     */
    private SwitchWidget  notAusSwitch;
    /**
     * Client not-aus sliders: window 1..10 minutes and threshold 1000..100000, both bound to
     * editClient.
     */
    private SliderWidget  notAusWindowSlider;
    private SliderWidget  notAusThresholdSlider;
    /**
     * Server not-aus widgets bypass the drafts: their callbacks fetch realServerNew() on every
     * change and write straight into it.
     */
    private SwitchWidget  serverNotAusSwitch;
    private SliderWidget  serverNotAusWindowSlider;
    private SliderWidget  serverNotAusThresholdSlider;
    /**
     * Debug-report switch; while it is on, renderDebugBlock also shows the target dropdown below
     * it.
     */
    private SwitchWidget  debugReportSwitch;
    private DropdownWidget debugReportTargetDropdown;
    private SwitchWidget  latestLogReductionSwitch;
    private SwitchWidget  purelogLogReductionSwitch;
    private SwitchWidget  filterStoreReductionSwitch;
    private SwitchWidget  rememberColumnSortSwitch;
    private SwitchWidget  persistDropdownSelectionsSwitch;
    private SwitchWidget  logTimestampMillisSwitch;
    private DropdownWidget logDisplayModeDropdown;
    /**
     * Bound to editClient like the other client switches; it is drawn only in the general and
     * log-switch categories.
     */
    private SwitchWidget  liveModDerivationSwitch;
    private SwitchWidget  logDetectionJarScanSwitch;
    private SwitchWidget  logDetectionBackfillModSwitch;
    private SwitchWidget  logDetectionPseudoModsSwitch;

    /**
     * Pseudo-Modul-Zeilen des Client-Slots.
     * Pseudo-mod rows for the client section.
     */
    private final List<PseudoModRow> pseudoModRows = new ArrayList<>();
    /**
     * Appends an empty focused row after syncing existing rows; render disables it while the
     * client pseudo-mod master switch is off.
     */
    private ButtonWidget pseudoModAddButton;
    /** Scrollbalken rechts der Liste. */
    private ScrollbarWidget pseudoModScrollbar;

    /** Sichtbarer Bereich der Pseudo-Modul-Liste (Client-Slot). */
    private int pseudoModListX;
    /**
     * Visible client pseudo-mod list rectangle from the last render, set only when the list has at
     * least one row.
     */
    private int pseudoModListY;
    private int pseudoModListW;
    private int pseudoModListH;

    /**
     * Eine Zeile der Pseudo-Modul-Liste.
     * Pseudo-Mod-Edit-Row: je Eintrag eine eigene TextBoxWidget-Instanz.
     * Single text-input row paired with its dirty flag.
     */
    private static final class PseudoModRow {
        /**
         * Every place that creates a row caps its text at 120 characters via setMaxLength.
         */
        final TextBoxWidget box = new TextBoxWidget();
        /**
         * Every new row starts as not dirty.
         * Each row owns its own text box, so editing one row never changes another.
         */
        boolean dirty = false;
    }

    /**
     * These switches are built from realServerNew() and write back into it, so there is no draft;
     * isServerOptionDirty compares them against serverSettingsSnapshot instead.
     */
    private SwitchWidget  serverLogTimestampMillisSwitch;
    private SwitchWidget  serverLogDetectionJarScanSwitch;
    private SwitchWidget  serverLogDetectionBackfillModSwitch;
    private SwitchWidget  serverLogDetectionPseudoModsSwitch;
    private SwitchWidget  serverBackfillBlockifySwitch;

    /**
     * Pseudo-Modul-Zeilen des Server-Slots.
     * Pseudo-mod rows for the server section.
     */
    private final java.util.List<PseudoModRow> serverPseudoModRows = new java.util.ArrayList<>();
    /** "Hinzufuegen"-Knopf der Server-Pseudo-Modul-Liste. */
    private ButtonWidget serverPseudoModAddButton;
    /** Scrollbalken rechts der Server-Pseudo-Modul-Liste. */
    private ScrollbarWidget serverPseudoModScrollbar;
    /** Sichtbarer Bereich der Server-Pseudo-Modul-Liste. */
    private int serverPseudoModListX;
    /**
     * Rectangle of the visible server pseudo-mod list, recorded only when the server list has
     * rows.
     */
    private int serverPseudoModListY;
    private int serverPseudoModListW;
    private int serverPseudoModListH;
    /** Index der Zeile unter dem Cursor, -1 wenn keine. */
    private int serverPseudoModHoveredRow = -1;
    /**
     * Klickflaechen der Loeschen-/Bearbeiten-Icons je Server-Pseudo-Modul-Zeile.
     * Per-row hit areas for the server rows' delete buttons. Indices match positions in
     * serverPseudoModRows.
     */
    private final int[] serverRowDelX   = new int[512];
    /**
     * Fixed capacity of 512 slots per array; the click loop stops at this length, and each slot is
     * rewritten when its row is drawn.
     */
    private final int[] serverRowDelY   = new int[512];
    /**
     * Reset to 12 by every row drawn in renderServerLogDetectionBlock; the initial HELP_ICON_SIZE
     * value is the same size.
     */
    private int         serverRowDelW   = HELP_ICON_SIZE;
    private int         serverRowDelH   = HELP_ICON_SIZE;
    private final int[] serverRowEditX  = new int[512];
    private final int[] serverRowEditY  = new int[512];
    private int         serverRowEditW  = HELP_ICON_SIZE;
    private int         serverRowEditH  = HELP_ICON_SIZE;

    /**
     * Status-Dropdowns im oberen Filterlisten-Panel (Profil- und Benutzerliste).
     */
    private DropdownWidget filterListProfileStatusDropdown;
    /**
     * Neither status dropdown gets labels here; renderFilterListsCategory sets labels and
     * selection from editClient on every frame before drawing.
     */
    private DropdownWidget filterListUserStatusDropdown;

    /**
     * Each help icon is registered in allHelpIcons by addHelp; tooltipKeyFor maps each instance by
     * identity to a translation key, and an unregistered icon would never get its tooltip
     * rendered.
     */
    private final HelpIconWidget helpLatestReduction = new HelpIconWidget();
	private final HelpIconWidget helpPurelogReduction = new HelpIconWidget();
	private final HelpIconWidget helpFilterStoreReduction = new HelpIconWidget();
	private final HelpIconWidget helpRememberColumnSort = new HelpIconWidget();
	private final HelpIconWidget helpPersistDropdownSelections = new HelpIconWidget();
	private final HelpIconWidget helpLogTimestampMillis = new HelpIconWidget();
	private final HelpIconWidget helpLogDisplayMode = new HelpIconWidget();
	private final HelpIconWidget helpLiveModDerivation = new HelpIconWidget();
	private final HelpIconWidget helpLogDetectionJarScan = new HelpIconWidget();
	private final HelpIconWidget helpLogDetectionBackfillMod = new HelpIconWidget();
	private final HelpIconWidget helpLogDetectionPseudoMods = new HelpIconWidget();
	private final HelpIconWidget helpLogDetectionPseudoModsToggle = new HelpIconWidget();
	private final HelpIconWidget helpServerLogTimestampMillis = new HelpIconWidget();
	private final HelpIconWidget helpServerLogDetectionJarScan = new HelpIconWidget();
	private final HelpIconWidget helpServerLogDetectionBackfillMod = new HelpIconWidget();
	private final HelpIconWidget helpServerLogDetectionPseudoModsToggle = new HelpIconWidget();
	/**
	 * Tooltip-Icon für die Server-Pseudo-Mod-Sektion.
	 */
	private final HelpIconWidget helpServerLogDetectionPseudoMods = new HelpIconWidget();
    private final HelpIconWidget helpServerBackfillBlockify = new HelpIconWidget();
    /**
     * Status-Anzeige des aktuellen Profil-Filterlisten-Slots.
     */
    private final HelpIconWidget helpFilterListProfileStatus = new HelpIconWidget();
    /**
     * Position-Anzeige im User-Speicher.
     */
    private final HelpIconWidget helpFilterListUserStatus = new HelpIconWidget();

    /**
     * Index 0 means SIMPLE and index 1 means ADVANCED, both in the callback and in
     * rebuildWidgetValues.
     */
    private DropdownWidget viewModeDropdown;

    /**
     * Index 0 is the custom entry; index i + 1 is the i-th profile in ascending id order, the same
     * order used by profileLabels and profileIndexForActiveId.
     */
    private DropdownWidget profileDropdown;
    /**
     * Shown only in dev mode while the draft's active profile is a real, existing profile.
     */
    private ButtonWidget   profileEditButton;

    /**
     * Shown only in dev mode when the active entry is custom or points to a missing profile; it
     * opens the dialog that creates a new profile from the draft.
     */
    private ButtonWidget   profileNewButton;

    /**
     * Callbacks forward to openProfileSaveDialog and discardProfileEditMode, the same paths the
     * head Save and Discard take while profileEditMode is on.
     */
    private ButtonWidget   profileSaveButton    ;
    private ButtonWidget   profileDiscardButton ;

    /**
     * Both flags are recomputed while the profile block renders, so mouseClicked only reacts to
     * the button drawn in the last frame.
     */
    private boolean profileEditButtonVisible = false;
    private boolean profileNewButtonVisible = false;

    /* Snapshots vor Beginn der Profil-Bearbeitung, null wenn keine laeuft. */
    /**
     * Wert vor der Edit-Session — wird beim Discard zurueck-geschrieben.
     */
    private LogSettings       profileEditSnapshot        = null;
    /**
     * Copy of the live ServerLogSettings taken on entry and after each save. Because the server
     * widgets write to the live object, Discard restores it from here, and isDirty compares
     * against it.
     */
    private ServerLogSettings serverSettingsSnapshot = null;

    /**
     * Form-Edit des Profils aktiv?
     */
    private boolean profileEditMode = false;

    /**
     * Edit-Dialog für Profil-Daten.
     * Popup dialogs for editing and switching profiles.
     */
    private final ProfileEditDialog   profileEditDialog   = new ProfileEditDialog();
    /**
     * Mini-Modal für Profil-Aktionen; eine wiederverwendete Instanz.
     */
    private final ProfileSwitchDialog profileSwitchDialog = new ProfileSwitchDialog();

    /**
     * Index und Art (echtes Profil oder benutzerdefiniert) der letzten Profil-Auswahl.
     * Letzte Auswahl, die der User verlassen hatte ("Ursprungs-Index").
     * Wird genutzt, um den Dropdown bei einem unvollstaendigen Profil
     * wieder auf den vorherigen Wert zurueckzustellen.
     */
    private int     lastProfileDropdownIndex     = 0;
    /**
     * Wurde ein echtes Profil gewaehlt (nicht der Eintrag an Index 0)?
     */
    private boolean lastProfileSelectionWasReal  = true;

    /**
     * Built in the constructor with the Save and Discard handlers; the head's clickable Save and
     * Discard areas call the same handlers through mouseClicked.
     */
    private ButtonWidget saveButton;
    private ButtonWidget resetButton;

    /**
     * Help icons of the log block; each one is positioned during its row's render and reset via
     * resetFrame at the start of every frame.
     */
    private final HelpIconWidget helpLatest                    = new HelpIconWidget();
    private final HelpIconWidget helpLatestMemory              = new HelpIconWidget();
	private final HelpIconWidget helpFilterLatest = new HelpIconWidget();
    private final HelpIconWidget helpPurelog                   = new HelpIconWidget();
    private final HelpIconWidget helpBackfill                  = new HelpIconWidget();
	private final HelpIconWidget helpBackfillBlockify = new HelpIconWidget();
	private final HelpIconWidget helpAppend = new HelpIconWidget();
	private final HelpIconWidget helpRotate = new HelpIconWidget();
	private final HelpIconWidget helpKeepDays = new HelpIconWidget();
	private final HelpIconWidget helpLogViewFont = new HelpIconWidget();
        /**
         * Toggle-Icon für den reduzierten Lokal-Cache der Server-Logs.
         */
        private final HelpIconWidget helpServerLogsLocalCache      = new HelpIconWidget();
    /**
     * Client-Logs Lokal-Cache Toggle-Icon.
     */
    private final HelpIconWidget helpClientLogsLocalCache      = new HelpIconWidget();
    /**
     * Server-Logs Lokal-Cache beim Beenden loeschen Toggle-Icon.
     */
    private final HelpIconWidget helpServerLogsLocalCacheDelete = new HelpIconWidget();

    /**
     * Overlay-Settings je Slot (Client / Server).
     */
    private final HelpIconWidget helpOverlayClientVisible = new HelpIconWidget();
	private final HelpIconWidget helpOverlayClientFont = new HelpIconWidget();
	private final HelpIconWidget helpOverlayClientTransp = new HelpIconWidget();
	private final HelpIconWidget helpOverlayClientWindow = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientSource         = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientPosition       = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientFilterHits     = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientExceptionSaved = new HelpIconWidget();
	
        /**
         * Server overlay help icons share translation keys with their client counterparts in
         * tooltipKeyFor.
         */
        private final HelpIconWidget helpOverlayServerVisible       = new HelpIconWidget();
	private final HelpIconWidget helpOverlayServerFont = new HelpIconWidget();
	private final HelpIconWidget helpOverlayServerTransp = new HelpIconWidget();
	private final HelpIconWidget helpOverlayServerWindow = new HelpIconWidget();


    private final HelpIconWidget helpOverlayServerSource        = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerPosition      = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerFilterHits     = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerExceptionSaved = new HelpIconWidget();
	
	/**
	 * not-aus help icons (client + server)
	 */
	private final HelpIconWidget helpNotAusStatus = new HelpIconWidget();
    /**
     * Server not-aus status uses the same tooltip key as the client status icon.
     */
    private final HelpIconWidget helpServerNotAusStatus = new HelpIconWidget();
	private final HelpIconWidget helpNotAusWindow = new HelpIconWidget();
	private final HelpIconWidget helpNotAusThreshold = new HelpIconWidget();
	private final HelpIconWidget helpServerNotAusWindow = new HelpIconWidget();
	private final HelpIconWidget helpServerNotAusThreshold = new HelpIconWidget();
	/**
	 * debug help icon
	 */
	private final HelpIconWidget helpDebug = new HelpIconWidget();

    /**
     * Alle Hilfe-Icons, befuellt im Konstruktor ueber {@link #addHelp}.
     * Registry aller Help-Icons für Reset pro Frame.
     */
    private final List<HelpIconWidget> allHelpIcons = new ArrayList<>();

    /* Vorschau-Knoepfe: Speichern und Abbrechen. */
    private final ButtonWidget previewSaveButton;
    /**
     * Cancel clears both preview flags without touching the drafts; the colours are set inline in
     * the constructor.
     */
    private final ButtonWidget previewCancelButton;
    private int lastViewBlockBottom = 0;

    /**
     * Category ids; renderStickyCategoryHeader also appends them to "purelog.settings.category."
     * to build the title key, so renaming one also changes the translation key it needs.
     */
    private static final String CAT_GENERAL         = "general";
    private static final String CAT_LOGSWITCHES     = "logswitches";
	private static final String CAT_OVERLAY         = "overlay";
	private static final String CAT_NOTAUS          = "notaus";
	private static final String CAT_PERFORMANCE     = "performance";
    private static final String CAT_FILTERLISTS     = "filterlists";
    private static final String CAT_LOGDETECTION    = "logdetection";
    private static final String CAT_DASHBOARD       = "dashboard";

    /**
     * Sidebar-Navigation (links).
     */
    private SettingsSidebar sidebar;

    /**
     * Kategorie-ID der aktiv gezeigten Spalte.
     * Changed only through the sidebar callback set up in buildWidgets.
     * Aktuelle aktive Kategorie-ID.
     * Compared by string in mouseClicked. A name without its own block gets scrollbar-only
     * handling.
     * Active sidebar category key.
     */
    private String activeCategory = CAT_GENERAL;

    /**
     * Klick-Rechtecke der Kopfleisten-Aktionen (Schliessen, Speichern, Verwerfen).
     * Hitboxes of the head's action buttons, recorded while drawing so that mouse-click
     * hit-tests match what was just drawn.
     */
    private int headCloseX;
    /**
     * Recorded by renderSettingsHead each frame; mouseClicked tests the same numbers, so the click
     * areas track the drawn buttons when the width or label text changes.
     */
    private int headCloseY;
    private int headCloseW;
    private int headCloseH;
    private int headSaveX;
    private int headSaveY;
    private int headSaveW;
    private int headSaveH;
    private int headDiscardX;
    private int headDiscardY;
    private int headDiscardW;
    private int headDiscardH;

    /**
     * Hook, der beim Schliessen der Settings aufgerufen wird.
     */
    private Runnable onCloseRequested = null;

    @Override
    public TabId id() {
        return TabId.DASHBOARD;
    }

    @Override
    public String titleKey() {
        return "purelog.settings.title";
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    /**
     * Creates only the head and preview buttons; every settings widget waits for buildWidgets
     * because it needs drafts filled from the live settings, which exist only once render runs.
     */
    public SettingsTabView() {
        saveButton    = new ButtonWidget(PureSync.textTranslatable("purelog.settings.button.save").value().getString(),
                this::onSaveClicked);
        resetButton   = new ButtonWidget(PureSync.textTranslatable("purelog.settings.button.discard").value().getString(),
                this::onDiscardClicked);
        // The preview buttons are final and live for the whole view; renderPreviewOnly positions
        // them each frame centred at the bottom.
        previewSaveButton   = new ButtonWidget(
                PureSync.textTranslatable("purelog.settings.preview.save").value().getString(),
				this::savePreview);
		previewSaveButton.setTextColor(0xFF55FF55);
		previewSaveButton.setBackgroundColors(COLOR_SAVE_ENABLED_BG, COLOR_SAVE_ENABLED_HOVER);
		previewCancelButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.settings.preview.cancel").value().getString(),
				this::cancelPreview);
		previewCancelButton.setTextColor(0xFFFF5555);
		previewCancelButton.setBackgroundColors(0xFF5A1E1E, 0xFF7A2A2A);
        // Filling the list once here lets render reset and hit-test every icon by walking one
        // list.
        addHelp(allHelpIcons);
    }

    /**
	 * Traegt alle Hilfe-Icons in {@code list} ein.
     */
    private void addHelp(List<HelpIconWidget> list) {
        list.add(helpLatest);
		list.add(helpLatestMemory);
        list.add(helpFilterLatest);
        list.add(helpPurelog);
        list.add(helpBackfill);
        list.add(helpBackfillBlockify);
        list.add(helpAppend);
        list.add(helpRotate);
        list.add(helpKeepDays);
        list.add(helpLogViewFont);
        list.add(helpServerLogsLocalCache);
        list.add(helpClientLogsLocalCache);
        list.add(helpServerLogsLocalCacheDelete);
        list.add(helpOverlayClientVisible);
		list.add(helpOverlayClientFont);
		list.add(helpOverlayClientTransp);
		list.add(helpOverlayClientWindow);
        list.add(helpOverlayClientSource);
        list.add(helpOverlayClientPosition);
        list.add(helpOverlayClientFilterHits);
        list.add(helpOverlayClientExceptionSaved);
        list.add(helpOverlayServerVisible);
		list.add(helpOverlayServerFont);
		list.add(helpOverlayServerTransp);
		list.add(helpOverlayServerWindow);
        list.add(helpOverlayServerSource);
        list.add(helpOverlayServerPosition);
        list.add(helpOverlayServerFilterHits);
        list.add(helpOverlayServerExceptionSaved);
		list.add(helpNotAusStatus);
        list.add(helpServerNotAusStatus);
		list.add(helpNotAusWindow);
		list.add(helpNotAusThreshold);
		list.add(helpServerNotAusWindow);
		list.add(helpServerNotAusThreshold);
		list.add(helpDebug);
		list.add(helpLatestReduction);
		list.add(helpPurelogReduction);
		list.add(helpFilterStoreReduction);
		list.add(helpRememberColumnSort);
		list.add(helpPersistDropdownSelections);
		list.add(helpLogTimestampMillis);
		list.add(helpLogDisplayMode);
		list.add(helpLiveModDerivation);
        list.add(helpFilterListProfileStatus);
        list.add(helpFilterListUserStatus);
        list.add(helpLogDetectionJarScan);
        list.add(helpLogDetectionBackfillMod);
        list.add(helpLogDetectionPseudoMods);
        list.add(helpLogDetectionPseudoModsToggle);
        list.add(helpServerLogTimestampMillis);
        list.add(helpServerLogDetectionJarScan);
        list.add(helpServerLogDetectionBackfillMod);
        list.add(helpServerLogDetectionPseudoModsToggle);
        list.add(helpServerLogDetectionPseudoMods);
        list.add(helpServerBackfillBlockify);
    }

    /**
     * Aktive Profil-ID beim Anlegen der Bearbeitungskopie.
     * This starts at profile 1 and is only read by Discard, which restores it when the draft
     * ends up with no profile.
     */
    private int activeProfileIdAtEntry = 1;

    /**
     * Initializes the edit copies from the real settings on first entry.
     * Subsequent calls do nothing.
     */
    private void ensureEditCopy() {
        // Render calls this every frame, so this flag is what makes it run only once per view
        // instance.
        if (editInitialized) return;
        // Cleared so the first render after entry re-runs the profile match against the fresh
        // drafts.
        activeProfileSyncDone = false;
        // Without a PureLog instance both reads return null, and the drafts stay the default new
        // LogSettings objects created at field initialisation.
        LogSettings cs = realClient();
        LogSettings ss = realServer();
        if (cs != null) editClient = cs.copyForEdit();
        // Remembered so Discard can restore the profile that was active on entry when the draft
        // ends up on custom (0).
        if (cs != null) activeProfileIdAtEntry = cs.getActiveProfileId();
        if (ss != null) editServer = ss.copyForEdit();
        /* Ohne gespeicherte Dropdown-Auswahl starten die Top-5-Quellen mit ihren Standardwerten. */
        if (editClient != null && !editClient.isPersistDropdownSelections()) {
            // With persisted dropdown selections off, both top-5 sources are forced to their
            // defaults in the draft, which can make the draft differ from the live values on
            // entry.
            editClient.setTop5ClientSource(LogSettings.Top5ClientSource.PURELOG);
            editClient.setTop5ServerSource(LogSettings.Top5ServerSource.SERVER_PURELOG);
        }
        /* Not-Aus-Status aus dem Laufzeitzustand des Client-Filters uebernehmen. */
        PureLog mod = PureLog.getInstance();
        // The not-aus state in the draft follows the filter's blocked flag rather than the stored
        // setting, so the switch reflects what the filter is doing now.
        if (mod != null && mod.getClientFilter() != null) {
            editClient.setNotAusActive(mod.getClientFilter().isNotAusBlocked());
        }
        /* Snapshot der aktuellen Server-Einstellungen. */
        if (mod != null && mod.getServerLogSettingsNew() != null) {
            // Baseline for server dirtiness; it is only taken when server settings exist, and
            // otherwise stays null, which makes isServerOptionDirty report clean.
            serverSettingsSnapshot = mod.getServerLogSettingsNew().copyForEdit();
        }
        // Widgets take their start values from the drafts, so they must be built after the copies
        // above, not before.
        buildWidgets();
        // Set after buildWidgets so that a failure while building leaves the flag false and the
        // next render tries again.
        editInitialized = true;
    }

    /** Ob der Abgleich des aktiven Profils bereits gelaufen ist. */
    private boolean activeProfileSyncDone = false;

    /**
     * Forces the next {@link #syncActiveProfileWithEditClient} call to
     * re-run the match-check.
     */
    private void recheckActiveProfileNow() {
        activeProfileSyncDone = false;
    }

    /**
     * Setzt das aktive Profil auf benutzerdefiniert (0) zurueck, wenn die
     * Bearbeitungskopie nicht mehr zum aktiven Profil passt oder das Profil
     * nicht mehr existiert. Laeuft nicht im Profil-Edit-Modus und nur einmal,
     * bis {@link #activeProfileSyncDone} zurueckgesetzt wird.
     */
    private void syncActiveProfileWithEditClient() {
        // Runs before the guards, so the not-aus mirroring happens on every frame, even in profile
        // edit mode or after the profile sync is done.
        syncNotAusWithFilter();
        if (profileEditMode) return;
        if (activeProfileSyncDone) return;
        // Set before the checks, so every early return below also counts as done until
        // recheckActiveProfileNow clears it.
        activeProfileSyncDone = true;
        int activeId = editClient.getActiveProfileId();
        if (activeId == 0) return; // schon benutzerdefiniert, nichts zu tun
        // byId returns empty when the id was deleted or never loaded; that case is handled below
        // by falling back to custom.
        Optional<ProfileRegistry.Profile> opt = ProfileRegistry.byId(activeId);
        if (opt.isEmpty()) {
            // aktive ID -> entferntes Profil -> Rueckfall auf benutzerdefiniert
            editClient.setActiveProfileId(0);
            // Unlike the diverged case below, this branch leaves lastProfileDropdownIndex and
            // lastProfileSelectionWasReal unchanged.
            if (profileDropdown != null) profileDropdown.setSelected(0);
            return;
        }
        ProfileRegistry.Profile p = opt.get();
        if (matchesProfile(p, editClient)) return; // aktiv und synchron
        // The draft no longer equals the stored profile, for example after the user flipped a
        // switch the profile fixes, so it becomes custom and the dropdown baseline moves to index
        // 0 so a later real choice is recognised.
        editClient.setActiveProfileId(0);
        if (profileDropdown != null) {
            profileDropdown.setSelected(0);
            lastProfileDropdownIndex    = profileDropdown.selected();
            lastProfileSelectionWasReal = false;
        }
    }

        /**
         * Example: live not-aus false, draft false, filter now blocked: the draft and switch
         * become true. On later frames draft and live differ, so the early return leaves the draft
         * alone until it is saved or discarded.
         */
        private void syncNotAusWithFilter() {
                de.vallenix.purelog.PureLog mod = de.vallenix.purelog.PureLog.getInstance();
                // Each missing piece (instance, filter, live settings) ends the check without
                // changing anything.
                if (mod == null) return;
                de.vallenix.purelog.core.LogFilter f = mod.getClientFilter();
                if (f == null) return;
                de.vallenix.purelog.core.LogSettings real = realClient();
                if (real == null) return;
                // Three values decide the outcome: the filter's runtime state, the stored value
                // and the pending draft value.
                boolean filterBlocked = f.isNotAusBlocked();
                boolean realActive = real.isNotAusActive();
                boolean editActive = editClient.isNotAusActive();

                // An unsaved not-aus edit is pending: leave the draft alone.
                if (editActive != realActive) return;
                // Mirror the filter's blocked state into the draft and the switch.
                if (editActive != filterBlocked) {
                        // The switch widget is updated as well because it holds its own value and
                        // would otherwise still show the old state.
                        editClient.setNotAusActive(filterBlocked);
                        if (notAusSwitch != null) notAusSwitch.setValue(filterBlocked);
                }
        }

        // -- Profile matching ------------------------------------
        /** Returns true only when every option stored in the profile
         *  matches the given settings. */
        private static boolean matchesProfile(de.vallenix.purelog.core.ProfileRegistry.Profile p,
                                              de.vallenix.purelog.core.LogSettings s) {
                // An empty options map matches any settings; the loop returns false on the first
                // option that differs.
                for (java.util.Map.Entry<String, Object> e : p.options().entrySet()) {
                        String key = e.getKey();
                        Object value = e.getValue();
                        if (!matchesOption(s, key, value)) return false;
                }
                return true;
        }

        private static boolean matchesOption(de.vallenix.purelog.core.LogSettings s, String key, Object value) {
                // A null profile value puts no constraint on the field and counts as a match.
                if (value == null) return true; // profile doesn't constrain this field
                // Keys are the JSON option names written by snapshotProfileOptions; any key not
                // listed here falls through to the final return true and never breaks a match.
                switch (key) {
                        case "latestLogFileEnabled":      return s.isLatestLogFileEnabled() == (Boolean) value;
                        case "latestLogMemoryEnabled":    return s.isLatestLogMemoryEnabled() == (Boolean) value;
                        case "purelogLogEnabled":         return s.isPurelogLogEnabled() == (Boolean) value;
                        case "applyFiltersToLatestLog":   return s.isApplyFiltersToLatestLog() == (Boolean) value;
                        case "latestLogBackfillEnabled":  return s.isLatestLogBackfillEnabled() == (Boolean) value;
                        case "backfillBlockify":          return s.isBackfillBlockify() == (value == null ? Boolean.TRUE : (Boolean) value);
                        case "logDetectionJarScanEnabled":          return s.isLogDetectionJarScanEnabled() == (value == null ? Boolean.TRUE : (Boolean) value);
                        case "logDetectionBackfillModEnabled":      return s.isLogDetectionBackfillModEnabled() == (value == null ? Boolean.TRUE : (Boolean) value);
                        case "logDetectionPseudoModsEnabled":       return s.isLogDetectionPseudoModsEnabled() == (value == null ? Boolean.TRUE : (Boolean) value);
                        case "latestLogReductionEnabled": return s.isLatestLogReductionEnabled() == (Boolean) value;
                        case "purelogLogReductionEnabled": return s.isPurelogLogReductionEnabled() == (Boolean) value;
                        case "filterStoreReductionEnabled": return s.isFilterStoreReductionEnabled() == (Boolean) value;
                        case "purelogLogAppend":           return s.isPurelogLogAppend() == (Boolean) value;
                        case "purelogLogRotateDaily":      return s.isPurelogLogRotateDaily() == (Boolean) value;
                        // Integer options are compared through their unboxed values against the
                        // getter's result.
                        case "purelogLogKeepDays":         return s.getPurelogLogKeepDays() == (Integer) value;
                        case "logViewFontScalePct":       return s.getLogViewFontScalePct() == (Integer) value;
                        case "debugReportEnabled":        return s.isDebugReportEnabled() == (Boolean) value;
                        case "overlayVisible":            return s.isOverlayVisible() == (Boolean) value;
                        case "overlayServerVisible":      return s.isOverlayServerVisible() == (Boolean) value;
                        case "rememberColumnSort":        return s.isRememberColumnSort() == (Boolean) value;
                        // uiMode is stored as the enum name; parseUiMode maps unknown names to
                        // SIMPLE, so an unreadable value is compared as SIMPLE.
                        case "uiMode": {
                                de.vallenix.purelog.core.LogSettings.UiMode expected = value == null
                                        ? de.vallenix.purelog.core.LogSettings.UiMode.SIMPLE : parseUiMode((String) value);
                                return s.getUiMode() == expected;
                        }
                        case "logTimestampMillis":        return s.isLogTimestampMillis() == (value == null ? Boolean.TRUE : (Boolean) value);
                        // Not-aus options are not compared.
                        case "notAusActive":
                        // The not-aus keys are written into profiles but always match, so toggling
                        // not-aus never drops the selection to custom.
                        case "notAusWindowMinutes":
                        case "notAusThreshold":
                                return true;
                }
                // Default for unknown keys: the option is treated as matching.
                return true;
        }

        // -- Edit / Discard / Save ------------------------------
        /** Replace the draft client + server settings with a copy of
         *  the real values. */
        private void refreshEditCopyFromReal() {
                // editClient and editServer keep their identity; their values are overwritten via
                // copyFrom, so callbacks that read the fields keep working on the same objects.
                de.vallenix.purelog.core.LogSettings cs = realClient();
                de.vallenix.purelog.core.LogSettings ss = realServer();
                if (cs != null) editClient.copyFrom(cs);
                // A missing live object leaves the corresponding draft unchanged.
                if (ss != null) editServer.copyFrom(ss);
        }

        /**
         * Has side effects: it removes empty unfocused pseudo-mod rows and writes row text into
         * editClient and into the live ServerLogSettings. render, renderSettingsHead and
         * mouseClicked all call it, so these syncs run several times per frame.
         */
        @Override public boolean isDirty() {
                // Inside the profile editor Save is always enabled.
                if (profileEditMode) return true;

                // Flush pending pseudo-mod row text into the draft before
                // comparison so unsaved list edits count as dirty.
                try {
                        cleanupEmptyPseudoModRows();
                        applyPseudoModRowsToEditClient();
                } catch (Throwable ignored) {}
                // Server rows go to the live settings, so this step is what makes the snapshot
                // comparison below see typed server pseudo-mods.
                try {
                        cleanupEmptyServerPseudoModRows();
                        applyServerPseudoModRowsToServerSettings();
                } catch (Throwable ignored) {}

                // Compare the drafts and the server snapshot against the real values.
                de.vallenix.purelog.core.LogSettings cs = realClient();
                // The legacy server LogSettings is compared with editServer, which holds the
                // server overlay values.
                de.vallenix.purelog.core.LogSettings ss = realServer();
                de.vallenix.purelog.core.ServerLogSettings srv = realServerNew();
                boolean cDirty = cs != null && editClient.differsFrom(cs);
                boolean sDirty = ss != null && editServer.differsFrom(ss);
                // The server widgets write to the live object, so server dirtiness is live value
                // against the snapshot from entry or the last save; with no snapshot it is false.
                boolean srvDirty = srv != null && serverSettingsSnapshot != null
                        && serverSettingsSnapshot.differsFrom(srv);
                // Any one of the three sources marks the whole view dirty, which enables the
                // head's Save and Discard.
                return cDirty || sDirty || srvDirty;
        }

        /** Save = persist the drafts via SettingsSaver. Does nothing when
         *  nothing changed; in profile edit mode opens the profile save
         *  dialog instead. */
        private void onSaveClicked() {
                // In profile edit mode the normal save is replaced by the profile dialog; that
                // dialog calls this method again after leaving edit mode.
                if (profileEditMode) { openProfileSaveDialog(); return; }
                // isDirty already synced the pseudo-mod rows, so nothing is saved when only empty
                // rows were added.
                if (!isDirty()) return;
                de.vallenix.purelog.PureLog mod = de.vallenix.purelog.PureLog.getInstance();
                // Without a PureLog instance there is nowhere to save, so the drafts stay dirty.
                if (mod == null) return;
                // The row syncs repeat here; failures are swallowed so the save itself still runs.
                try { cleanupEmptyPseudoModRows(); applyPseudoModRowsToEditClient(); } catch (Throwable ignored) {}
                try { cleanupEmptyServerPseudoModRows(); applyServerPseudoModRowsToServerSettings(); } catch (Throwable ignored) {}
                de.vallenix.purelog.core.LogSettings ssReal = realServer();
                // The live legacy server settings take the draft's overlay values before the save
                // call runs.
                if (ssReal != null) ssReal.copyFrom(editServer);
                    // SettingsSaver receives the client draft and the live server settings
                    // together with the mod instance.
                    de.vallenix.purelog.core.SettingsSaver.save(
                        editClient, mod.getServerLogSettingsNew(), mod);
                if (mod.getServerLogSettingsNew() != null) {
                        // A fresh snapshot becomes the new server baseline; without it the
                        // just-saved server values would still count as changed.
                        serverSettingsSnapshot = mod.getServerLogSettingsNew().copyForEdit();
                }
                // Starts the 2.5 s status message drawn by renderStatus.
                setStatus("purelog.settings.status.saved");
        }

        /** Discard = drop unsaved changes; the drafts roll back to the real
         *  values and the server settings to the snapshot. In profile edit
         *  mode leaves the edit mode instead. */
        private void onDiscardClicked() {
                if (profileEditMode) {
                        // Leaving profile edit mode restores the snapshot taken when editing
                        // began, not the live settings.
                        discardProfileEditMode();
                        setStatus("purelog.settings.status.discarded");
                        return;
                }
                // Nothing to roll back; the status message is not shown either.
                if (!isDirty()) return;
                refreshEditCopyFromReal();
                de.vallenix.purelog.core.ServerLogSettings srvNow = realServerNew();
                // The server widgets already changed the live object, so the snapshot is the only
                // record of the pre-edit server values.
                if (srvNow != null && serverSettingsSnapshot != null) {
                        srvNow.copyFrom(serverSettingsSnapshot);
                }
                // Restore the profile active on entry if the draft has none.
                if (editClient.getActiveProfileId() == 0 && activeProfileIdAtEntry != 0
                        && de.vallenix.purelog.core.ProfileRegistry.exists(activeProfileIdAtEntry)) {
                        // Only applied if that profile still exists in ProfileRegistry; otherwise
                        // the draft stays on custom.
                        editClient.setActiveProfileId(activeProfileIdAtEntry);
                }
                // Widgets hold their own values, so they must be refreshed from the restored
                // drafts or they would still show the discarded state.
                rebuildWidgetValues();
                setStatus("purelog.settings.status.discarded");
        }

        // -- Public API -------------------------------------------
        /** Saves the pending changes, like the Save button. */
        public void saveAndApply() { onSaveClicked(); }

        /** Drops unsaved changes; a no-op when nothing is dirty,
         *  so callers can fire it blindly. */
        public void discardChanges() {
                // The client and server drafts are reset and the server settings are restored from
                // the snapshot. The entry profile is not restored, unlike the Discard button.
                if (isDirty()) {
                        // Same rollback as the Discard button but without the status message;
                        // profile edit mode is also left untouched here.
                        refreshEditCopyFromReal();
                        de.vallenix.purelog.core.ServerLogSettings srvNow = realServerNew();
                        // The snapshot is copied into the live server settings, undoing server
                        // switch, slider and pseudo-mod changes.
                        if (srvNow != null && serverSettingsSnapshot != null) srvNow.copyFrom(serverSettingsSnapshot);
                        rebuildWidgetValues();
                }
        }

        /** True if the settings draft contains unsaved edits. */
        public boolean hasUnsavedChanges() { return isDirty(); }

        /** Switches back to the first category and resets the scroll position. */
        public void resetToFirstCategory() {
                activeCategory = CAT_GENERAL;
                // Both the field and the scrollbar are reset; render would otherwise read the old
                // offset back from the scrollbar.
                scrollOffsetPx = 0;
                if (scrollbar != null) scrollbar.setOffsetPx(0);
                // Clears any queued anchor so a later render does not switch categories.
                pendingAnchor = null;
        }

        /** Sets the anchor to scroll to; "notaus" switches to the
         *  not-aus category instead. */
        public void setPendingAnchor(String anchor) {
                // Special pseudo-anchor: "notaus" switches the active category
                // (unlike regular anchors which only scroll inside one).
                if ("notaus".equalsIgnoreCase(anchor)) {
                        // The category changes immediately rather than waiting for render, and
                        // scrolling restarts at the top.
                        activeCategory = CAT_NOTAUS;
                        scrollOffsetPx = 0;
                        if (scrollbar != null) scrollbar.setOffsetPx(0);
                        pendingAnchor = null;
                        // Marked consumed right away because the jump already happened;
                        // consumeAnchorConsumed will report true once.
                        anchorConsumed = true;
                        return;
                }
                // Other anchors are queued for render, which clears the queue and sets
                // anchorConsumed; only "notaus" changes the category there, any other id is
                // consumed without moving.
                pendingAnchor = anchor;
        }

        /** True while the user is previewing settings (not yet committed). */
        public boolean isPreviewActive() { return previewClientActive || previewServerActive; }

        /** Returns whether an anchor was just resolved since last read. */
        public boolean consumeAnchorConsumed() {
                // Read-and-clear: a second call returns false until another anchor is handled.
                boolean v = anchorConsumed;
                anchorConsumed = false;
                return v;
        }

    /**
     * Called once from ensureEditCopy; afterwards rebuildWidgetValues pushes new values into these
     * same instances instead of replacing them.
     */
    private void buildWidgets() {
        // The first callback sets the active category; the second switches the draft's UI mode
        // when the sidebar's mode toggle changes.
        sidebar = new SettingsSidebar(id -> activeCategory = id,
                advanced -> {
                    editClient.setUiMode(advanced
                            ? LogSettings.UiMode.ADVANCED
                            : LogSettings.UiMode.SIMPLE);
                    // Zero makes render fall back to estimateContentHeight until the new layout
                    // has been measured, because the set of visible rows depends on the mode.
                    lastContentHeight = 0;
                },
                editClient.getUiMode() == LogSettings.UiMode.ADVANCED);

        viewModeDropdown = new DropdownWidget(idx -> {
            LogSettings.UiMode newMode = idx == 1
                    ? LogSettings.UiMode.ADVANCED
                    : LogSettings.UiMode.SIMPLE;
            editClient.setUiMode(newMode);
            // uiMode is one of the compared profile options, so the next sync may drop the active
            // profile to custom.
            recheckActiveProfileNow();
            lastContentHeight = 0;
        });
        viewModeDropdown.setLabels(viewModeLabels());
        viewModeDropdown.setSelected(
                editClient.getUiMode() == LogSettings.UiMode.ADVANCED ? 1 : 0);

        // Selection is handled by onProfileDropdownSelected, which may open a confirmation dialog
        // before changing the draft.
        profileDropdown = new DropdownWidget(this::onProfileDropdownSelected);
        profileDropdown.setLabels(profileLabels());
        profileDropdown.setTooltips(profileTooltips());
        // Start selection is the position of the draft's active id; unknown ids map to the custom
        // entry at index 0.
        profileDropdown.setSelected(profileIndexForActiveId(editClient.getActiveProfileId()));

        profileEditButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.profile.button.edit").value().getString(),
                this::onProfileEditClicked);
        profileEditButton.setBackgroundColors(0xff1a2a4a, 0xff2a3a6a);

        profileNewButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.profile.button.new").value().getString(),
                this::onProfileNewClicked);
        profileNewButton.setBackgroundColors(COLOR_SAVE_ENABLED_BG, COLOR_SAVE_ENABLED_HOVER);

        profileSaveButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.profile.button.save").value().getString(),
                this::onProfileSaveClicked);
        profileSaveButton.setBackgroundColors(COLOR_SAVE_ENABLED_BG, COLOR_SAVE_ENABLED_HOVER);

        profileDiscardButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.profile.button.discard").value().getString(),
                this::onProfileDiscardClicked);
        profileDiscardButton.setBackgroundColors(COLOR_RESET_ENABLED_BG, COLOR_RESET_ENABLED_HOVER);

        // Every switch callback writes only the draft; nothing reaches the live settings until
        // Save.
        latestFileSwitch = new SwitchWidget(editClient.isLatestLogFileEnabled(),
                v -> editClient.setLatestLogFileEnabled(v));
        latestMemorySwitch = new SwitchWidget(editClient.isLatestLogMemoryEnabled(),
                v -> editClient.setLatestLogMemoryEnabled(v));
        filterLatestSwitch = new SwitchWidget(editClient.isApplyFiltersToLatestLog(),
                v -> editClient.setApplyFiltersToLatestLog(v));
        purelogSwitch = new SwitchWidget(editClient.isPurelogLogEnabled(),
                v -> editClient.setPurelogLogEnabled(v));
        backfillSwitch = new SwitchWidget(editClient.isLatestLogBackfillEnabled(),
                v -> editClient.setLatestLogBackfillEnabled(v));
        backfillBlockifySwitch = new SwitchWidget(editClient.isBackfillBlockify(),
                v -> editClient.setBackfillBlockify(v));
        appendSwitch = new SwitchWidget(editClient.isPurelogLogAppend(),
                v -> editClient.setPurelogLogAppend(v));
        rotateSwitch = new SwitchWidget(editClient.isPurelogLogRotateDaily(),
                v -> editClient.setPurelogLogRotateDaily(v));
        // Retention in days, 1..60; persistClientAndMaybePrune prunes old logs when this value
        // changes between saves.
        keepDaysSlider = new SliderWidget(1, 60, editClient.getPurelogLogKeepDays(),
                v -> editClient.setPurelogLogKeepDays(v));
        keepDaysSlider.setLabel(PureSync.textTranslatable("purelog.settings.log.keepdays").value().getString());
        keepDaysSlider.setSuffix("");
        keepDaysSlider.setLayout(SliderWidget.Layout.BOTTOM);
        keepDaysSlider.setMaxWidth(SLIDER_MAX_W_DAYS);
        // Log view font scale in percent, 50..150.
        logViewFontSlider = new SliderWidget(50, 150, editClient.getLogViewFontScalePct(),
                v -> editClient.setLogViewFontScalePct(v));
        logViewFontSlider.setLabel(PureSync.textTranslatable("purelog.settings.log.fontscale").value().getString());
        logViewFontSlider.setSuffix("%");
        logViewFontSlider.setLayout(SliderWidget.Layout.BOTTOM);
        logViewFontSlider.setMaxWidth(SLIDER_MAX_W_PCT);
        // Drawn in the performance category's server box but stored in the client draft.
        serverLogsLocalCacheSwitch = new SwitchWidget(editClient.isServerLogsReduced(),
                v -> editClient.setServerLogsReduced(v));
        overlayClientVisibleSwitch = new SwitchWidget(editClient.isOverlayVisible(),
                v -> editClient.setOverlayVisible(v));
        overlayClientFontSlider = new SliderWidget(50, 150, editClient.getOverlayFontScalePct(),
                v -> editClient.setOverlayFontScalePct(v));
        overlayClientFontSlider.setLabel(PureSync.textTranslatable("purelog.settings.overlay.font").value().getString());
        overlayClientFontSlider.setSuffix("%");
        overlayClientFontSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayClientFontSlider.setMaxWidth(SLIDER_MAX_W_PCT);
        overlayClientTranspSlider = new SliderWidget(0, 100, editClient.getOverlayTransparency(),
                v -> editClient.setOverlayTransparency(v));
        overlayClientTranspSlider.setLabel(PureSync.textTranslatable("purelog.settings.overlay.transparency").value().getString());
        overlayClientTranspSlider.setSuffix("%");
        overlayClientTranspSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayClientTranspSlider.setMaxWidth(SLIDER_MAX_W_PCT);
        overlayClientWindowSlider = new SliderWidget(1, 60, editClient.getOverlayWindowMinutes(),
                v -> editClient.setOverlayWindowMinutes(v));
        overlayClientWindowSlider.setLabel(PureSync.textTranslatable("purelog.settings.overlay.window").value().getString());
        overlayClientWindowSlider.setSuffix("Min.");
        overlayClientWindowSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayClientWindowSlider.setMaxWidth(SLIDER_MAX_W_MIN);
        // Index 1 selects PURELOG; every other index, including 0, selects LATEST.
        overlayClientSourceDropdown = new DropdownWidget(idx -> {
            LogOverlaySource v = switch (idx) {
                case 1 -> LogOverlaySource.PURELOG;
                default -> LogOverlaySource.LATEST;
            };
            editClient.setOverlaySource(v);
            // With persisted dropdown selections on, the choice may be written right away;
            // persistIfNoDirtyChanges saves the live client settings only when the draft equals
            // them.
            if (editClient.isPersistDropdownSelections()) {
                persistIfNoDirtyChanges();
            }
        });
        overlayClientSourceDropdown.setLabels(sourceLabelsClient());
        overlayClientSourceDropdown.setSelected(clientSourceIndex(editClient.getOverlaySource()));
        // Both position buttons start the same combined preview through startPreview.
        overlayClientPositionButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.settings.overlay.position").value().getString(),
                this::startClientPreview);
        overlayClientPositionButton.setBackgroundColors(0xff1a2a4a, 0xff2a3a6a);
        // Reset buttons call the overlay classes directly; no draft value is touched.
        overlayClientResetButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.settings.overlay.reset").value().getString(),
                LogOverlay::resetCounters);
        overlayClientResetButton.setBackgroundColors(0xff4a1a1a, 0xff6a2a2a);
        overlayClientShowFilterHitsSwitch = new SwitchWidget(editClient.isOverlayClientShowFilterHits(),
                v -> editClient.setOverlayClientShowFilterHits(v));
        // Server overlay values live in editServer, the copy of the legacy server LogSettings.
        overlayServerVisibleSwitch = new SwitchWidget(editServer.isOverlayServerVisible(),
                v -> editServer.setOverlayServerVisible(v));
        overlayServerFontSlider = new SliderWidget(50, 150, editServer.getOverlayServerFontScalePct(),
                v -> editServer.setOverlayServerFontScalePct(v));
        overlayServerFontSlider.setLabel(PureSync.textTranslatable("purelog.settings.overlay.font").value().getString());
        overlayServerFontSlider.setSuffix("%");
        overlayServerFontSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayServerFontSlider.setMaxWidth(SLIDER_MAX_W_PCT);
        overlayServerTranspSlider = new SliderWidget(0, 100, editServer.getOverlayServerTransparency(),
                v -> editServer.setOverlayServerTransparency(v));
        overlayServerTranspSlider.setLabel(PureSync.textTranslatable("purelog.settings.overlay.transparency").value().getString());
        overlayServerTranspSlider.setSuffix("%");
        overlayServerTranspSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayServerTranspSlider.setMaxWidth(SLIDER_MAX_W_PCT);
        overlayServerWindowSlider = new SliderWidget(1, 60, editServer.getOverlayServerWindowMinutes(),
                v -> editServer.setOverlayServerWindowMinutes(v));
        overlayServerWindowSlider.setLabel(PureSync.textTranslatable("purelog.settings.overlay.window").value().getString());
        overlayServerWindowSlider.setSuffix("Min.");
        overlayServerWindowSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayServerWindowSlider.setMaxWidth(SLIDER_MAX_W_MIN);
        overlayServerSourceDropdown = new DropdownWidget(idx -> {
            LogOverlaySource v = switch (idx) {
                case 1 -> LogOverlaySource.SERVER_DEBUG;
                default -> LogOverlaySource.SERVER_PURELOG;
            };
            // Re-selecting the current source leaves the draft untouched.
            if (editServer.getOverlayServerSource() == v) return;
            editServer.setOverlayServerSource(v);
        });
        overlayServerSourceDropdown.setLabels(sourceLabelsServer());
        overlayServerSourceDropdown.setSelected(serverSourceIndex(editServer.getOverlayServerSource()));
        overlayServerPositionButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.settings.overlay.position").value().getString(),
                this::startServerPreview);
        overlayServerPositionButton.setBackgroundColors(0xff1a2a4a, 0xff2a3a6a);
        overlayServerResetButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.settings.overlay.reset").value().getString(),
                LogOverlayServer::resetCounters);
        overlayServerResetButton.setBackgroundColors(0xff4a1a1a, 0xff6a2a2a);
        // The callback only writes the draft; syncNotAusWithFilter may later overwrite the switch
        // from the filter state while draft and live values agree.
        notAusSwitch = new SwitchWidget(editClient.isNotAusActive(),
                v -> editClient.setNotAusActive(v));
        notAusWindowSlider = new SliderWidget(1, 10, editClient.getNotAusWindowMinutes(),
                v -> editClient.setNotAusWindowMinutes(v));
        notAusWindowSlider.setLabel(PureSync.textTranslatable("purelog.settings.notaus.window").value().getString());
        notAusWindowSlider.setSuffix("Min.");
        notAusWindowSlider.setLayout(SliderWidget.Layout.BOTTOM);
        notAusWindowSlider.setMaxWidth(SLIDER_MAX_W_MIN);
        // setEditable lets the user type a value; keyPressed and charTyped forward input to it
        // while isEditing() is true.
        notAusThresholdSlider = new SliderWidget(1000, 100000, editClient.getNotAusThreshold(),
                v -> editClient.setNotAusThreshold(v));
        notAusThresholdSlider.setLabel(PureSync.textTranslatable("purelog.settings.notaus.threshold").value().getString());
        notAusThresholdSlider.setSuffix("");
        notAusThresholdSlider.setLayout(SliderWidget.Layout.BOTTOM);
        notAusThresholdSlider.setMaxWidth(SLIDER_MAX_W_LARGE);
        notAusThresholdSlider.setEditable(true);
        {
            // Read once for start values; the fallbacks 2 minutes and 5000 apply when no server
            // settings exist.
            ServerLogSettings srv = realServerNew();
            serverNotAusSwitch = new SwitchWidget(
                    srv != null && srv.isServerNotAusActive(),
                    v -> {
                        ServerLogSettings s = realServerNew();
                        if (s == null) return;
                        s.setServerNotAusActive(v);
                        // The switch is re-set from the object after the write, so it shows
                        // whatever value the settings kept.
                        serverNotAusSwitch.setValue(s.isServerNotAusActive());
                    });
            serverNotAusWindowSlider = new SliderWidget(1, 10,
                    srv == null ? 2 : srv.getServerNotAusWindowMinutes(),
                    v -> {
                        ServerLogSettings s = realServerNew();
                        // No server settings at change time means the slider moves but nothing is
                        // stored.
                        if (s != null) s.setServerNotAusWindowMinutes(v);
                    });
            serverNotAusWindowSlider.setLabel(PureSync.textTranslatable("purelog.settings.notaus.window").value().getString());
            serverNotAusWindowSlider.setSuffix("Min.");
            serverNotAusWindowSlider.setLayout(SliderWidget.Layout.BOTTOM);
            serverNotAusWindowSlider.setMaxWidth(SLIDER_MAX_W_MIN);

            serverNotAusThresholdSlider = new SliderWidget(1000, 100000,
                    srv == null ? 5000 : srv.getServerNotAusThreshold(),
                    v -> {
                        ServerLogSettings s = realServerNew();
                        if (s != null) s.setServerNotAusThreshold(v);
                    });
            serverNotAusThresholdSlider.setLabel(PureSync.textTranslatable("purelog.settings.notaus.threshold").value().getString());
            serverNotAusThresholdSlider.setSuffix("");
            serverNotAusThresholdSlider.setLayout(SliderWidget.Layout.BOTTOM);
            serverNotAusThresholdSlider.setMaxWidth(SLIDER_MAX_W_LARGE);
            serverNotAusThresholdSlider.setEditable(true);
        }

        debugReportSwitch = new SwitchWidget(editClient.isDebugReportEnabled(),
                v -> editClient.setDebugReportEnabled(v));

        // Index 1 selects NEW_FILE; every other index selects PURELOG_LOG, matching
        // debugReportTargetIndex.
        debugReportTargetDropdown = new DropdownWidget(idx -> {
            LogSettings.DebugReportTarget t = idx == 1
                    ? LogSettings.DebugReportTarget.NEW_FILE
                    : LogSettings.DebugReportTarget.PURELOG_LOG;
            editClient.setDebugReportTarget(t);
        });
        debugReportTargetDropdown.setLabels(debugReportTargetLabels());
        debugReportTargetDropdown.setSelected(debugReportTargetIndex(editClient.getDebugReportTarget()));

        latestLogReductionSwitch = new SwitchWidget(editClient.isLatestLogReductionEnabled(),
                v -> editClient.setLatestLogReductionEnabled(v));
        purelogLogReductionSwitch = new SwitchWidget(editClient.isPurelogLogReductionEnabled(),
                v -> editClient.setPurelogLogReductionEnabled(v));
        filterStoreReductionSwitch = new SwitchWidget(editClient.isFilterStoreReductionEnabled(),
                v -> editClient.setFilterStoreReductionEnabled(v));

        // Indexes map through statusFilterFromIndex: 0 ALL, 1 ACTIVE, 2 INACTIVE.
        filterListProfileStatusDropdown = new DropdownWidget(idx ->
                editClient.setFilterListProfileStatusFilter(statusFilterFromIndex(idx)));
        filterListUserStatusDropdown = new DropdownWidget(idx ->
                editClient.setFilterListUserStatusFilter(statusFilterFromIndex(idx)));

        rememberColumnSortSwitch = new SwitchWidget(editClient.isRememberColumnSort(),
                v -> editClient.setRememberColumnSort(v));
        persistDropdownSelectionsSwitch = new SwitchWidget(editClient.isPersistDropdownSelections(),
                v -> editClient.setPersistDropdownSelections(v));
        logTimestampMillisSwitch = new SwitchWidget(editClient.isLogTimestampMillis(),
                v -> editClient.setLogTimestampMillis(v));
        // Index 1 selects FULL, any other SHORT; logDisplayModeLabels uses the same order.
        logDisplayModeDropdown = new DropdownWidget(idx ->
                editClient.setLogDisplayMode(idx == 1 ? LogSettings.LogDisplayMode.FULL : LogSettings.LogDisplayMode.SHORT));
        logDisplayModeDropdown.setLabels(logDisplayModeLabels());
        logDisplayModeDropdown.setSelected(
                editClient.getLogDisplayMode() == LogSettings.LogDisplayMode.FULL ? 1 : 0);
        liveModDerivationSwitch = new SwitchWidget(editClient.isLiveModDerivation(),
                v -> editClient.setLiveModDerivation(v));
        logDetectionJarScanSwitch = new SwitchWidget(editClient.isLogDetectionJarScanEnabled(),
                v -> editClient.setLogDetectionJarScanEnabled(v));
        logDetectionBackfillModSwitch = new SwitchWidget(editClient.isLogDetectionBackfillModEnabled(),
                v -> editClient.setLogDetectionBackfillModEnabled(v));
        logDetectionPseudoModsSwitch = new SwitchWidget(editClient.isLogDetectionPseudoModsEnabled(),
                v -> editClient.setLogDetectionPseudoModsEnabled(v));
        // The server list gets its own add button further below, so the two lists never share
        // rows.
        pseudoModAddButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.settings.logdetection.add").value().getString(),
                this::onPseudoModAddClicked);
        pseudoModAddButton.setTextColor(0xFF55FF55);
        // Created before rebuildPseudoModRows so that call can reset its offset.
        pseudoModScrollbar = new ScrollbarWidget();
        // Rows are built from the draft's pseudo-mod list.
        rebuildPseudoModRows();

        {
            ServerLogSettings srvDet = realServerNew();
            // With no server settings, each server detection switch starts as on because of the
            // srvDet == null || condition.
            serverLogTimestampMillisSwitch = new SwitchWidget(
                    srvDet == null || srvDet.isServerLogTimestampMillis(),
                    v -> { ServerLogSettings s = realServerNew(); if (s != null) s.setServerLogTimestampMillis(v); });
            serverLogDetectionJarScanSwitch = new SwitchWidget(
                    srvDet == null || srvDet.isServerLogDetectionJarScanEnabled(),
                    v -> { ServerLogSettings s = realServerNew(); if (s != null) s.setServerLogDetectionJarScanEnabled(v); });
            serverLogDetectionBackfillModSwitch = new SwitchWidget(
                    srvDet == null || srvDet.isServerLogDetectionBackfillModEnabled(),
                    v -> { ServerLogSettings s = realServerNew(); if (s != null) s.setServerLogDetectionBackfillModEnabled(v); });
            serverLogDetectionPseudoModsSwitch = new SwitchWidget(
                    srvDet == null || srvDet.isServerLogDetectionPseudoModsEnabled(),
                    v -> { ServerLogSettings s = realServerNew(); if (s != null) s.setServerLogDetectionPseudoModsEnabled(v); });
            serverBackfillBlockifySwitch = new SwitchWidget(srvDet == null || srvDet.isServerBackfillBlockify(),
                    v -> { ServerLogSettings s = realServerNew(); if (s != null) s.setServerBackfillBlockify(v); });
            serverPseudoModAddButton = new ButtonWidget(
                    PureSync.textTranslatable("purelog.settings.logdetection.add").value().getString(),
                    this::onServerPseudoModAddClicked);
            serverPseudoModAddButton.setTextColor(0xFF55FF55);
            serverPseudoModScrollbar = new ScrollbarWidget();
            // Server rows come from the live settings; with none the list stays empty.
            rebuildServerPseudoModRows();
        }
    }

    /**
     * Darf der aktuell eingeloggte User server-autoritative Settings editieren? Ohne Verbindung
     * und auf dem lokalen (integrierten) Server nicht; sonst entscheidet {@link ClientServerAccess},
     * falls bekannt, ansonsten der {@link SimulationState}.
     */
    private static boolean hasServerEditAccess() {
        try {
            // Keine Verbindung = noch nicht eingeloggt.
            if (!PureSync.isInWorld()) {
                // Not in a world means no server to edit.
                return false;
            }
            // Lokaler Server zaehlt nicht als editierbarer Server.
            if (PureSync.isLocalServer()) {
                // The integrated server is excluded, so its settings are never shown as editable
                // here.
                return false;
            }
        } catch (Throwable t) {
            // Any exception from the world checks counts as no access.
            return false;
        }
        // Bevorzugte Auth-Quelle: ClientServerAccess. Wenn nichts bekannt, Fallback auf den
        // SimulationState-Pfad.
        if (ClientServerAccess.isKnown()) {
            // Once the server has reported access rights, they take precedence over the simulation
            // fallback.
            return ClientServerAccess.canEditServerFilters();
        }
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            return false;
        }
        SimulationState sim = mod.getSimulation();
        // A missing simulation also means no access.
        return sim != null && sim.canEditServerFilters();
    }

    /**
     * Aufbau der Client-Pseudo-Mod-Rows aus editClient.getPseudoMods() — eine
     * TextBoxWidget pro Eintrag, dirty=false. Setzt die Scrollposition zurueck.
     */
    private void rebuildPseudoModRows() {
        // Existing rows, their focus and any unsynced text are dropped; callers sync first when
        // the text matters.
        pseudoModRows.clear();
        for (String pm : editClient.getPseudoMods()) {
            PseudoModRow row = new PseudoModRow();
            // Null list entries become empty rows, which cleanup later removes once they are not
            // focused.
            row.box.setText(pm == null ? "" : pm);
            row.box.setMaxLength(120);
            pseudoModRows.add(row);
        }
        // The scroll returns to the top because row count and content height may have changed.
        if (pseudoModScrollbar != null) {
            pseudoModScrollbar.setOffsetPx(0);
        }
    }

    /**
     * Sammelt alle Client-Pseudo-Mod-Rows in der Edit-Kopie {@link #editClient}.
     * Leere (nach .trim()) Eintraege werden ausgespart.
     */
    private void applyPseudoModRowsToEditClient() {
        List<String> newList = new ArrayList<>();
        for (PseudoModRow row : pseudoModRows) {
            // Rows with null text are skipped like blank ones.
            String t = row.box.text();
            if (t == null) {
                continue;
            }
            // Example: rows " foo ", "", "bar" produce the list ["foo", "bar"].
            String v = t.trim();
            if (v.isEmpty()) {
                continue;
            }
            newList.add(v);
        }
        // The whole draft list is replaced, so row order defines list order.
        editClient.setPseudoMods(newList);
    }

    /**
     * Add-Button: eigene Row-TextBox anlegen und fokussieren. Mehrfaches Druecken erzeugt
     * mehrere Rows, die einzeln editierbar bleiben.
     */
    private void onPseudoModAddClicked() {
        // Leere Rows entfernen und bestehende Rows in die Edit-Kopie uebernehmen.
        cleanupEmptyPseudoModRows();
        // Syncing before the new empty row is appended keeps the draft equal to what was typed so
        // far.
        applyPseudoModRowsToEditClient();
        // Vorherige Rows unfokussieren, neue Row mit Text-Cursor starten.
        for (PseudoModRow row : pseudoModRows) {
            // Only one row should hold focus, so earlier rows lose it before the new row takes it.
            row.box.setFocused(false);
        }
        PseudoModRow row = new PseudoModRow();
        row.box.setText("");
        row.box.setMaxLength(120);
        // Focused from the start so typed characters go to the new row, and cleanup spares it
        // while it is still empty.
        row.box.setFocused(true);
        pseudoModRows.add(row);
    }

    /**
     * Entfernt leere Pseudo-Mod-Rows. Die fokussierte Row wird ausgenommen.
     */
    private void cleanupEmptyPseudoModRows() {
        // Iterator.remove deletes during the walk without the ConcurrentModificationException that
        // list.remove inside a for-each would raise.
        for (Iterator<PseudoModRow> it = pseudoModRows.iterator(); it.hasNext();) {
            PseudoModRow row = it.next();
            // Sparing the focused row keeps a just-added, still empty row alive until the user
            // types or leaves it.
            if (row.box.isFocused()) {
                continue;
            }
            String t = row.box.text();
            // Null or whitespace-only text counts as empty.
            if (t != null && !t.trim().isEmpty()) {
                continue;
            }
            it.remove();
        }
    }

    /**
     * Baut die Server-Pseudo-Mod-Rows aus {@link ServerLogSettings#getServerPseudoMods()}
     * neu auf. Ohne Server-Settings bleibt die Liste leer.
     */
    private void rebuildServerPseudoModRows() {
        serverPseudoModRows.clear();
        ServerLogSettings srv = realServerNew();
        // No server settings leaves the list empty, with the scroll reset.
        if (srv == null) {
            if (serverPseudoModScrollbar != null) {
                serverPseudoModScrollbar.setOffsetPx(0);
            }
            return;
        }
        // Mirrors the client rebuild but reads the live server list.
        for (String pm : srv.getServerPseudoMods()) {
            PseudoModRow row = new PseudoModRow();
            row.box.setText(pm == null ? "" : pm);
            row.box.setMaxLength(120);
            serverPseudoModRows.add(row);
        }
        if (serverPseudoModScrollbar != null) {
            serverPseudoModScrollbar.setOffsetPx(0);
        }
    }

    /**
     * Sammelt alle Server-Pseudo-Mod-Rows in die Server-Settings-Instanz
     * zurueck. Leere Eintraege werden ausgespart. Ohne Server-Settings passiert nichts.
     */
    private void applyServerPseudoModRowsToServerSettings() {
        // No server settings means the typed rows stay only in the widgets.
        ServerLogSettings srv = realServerNew();
        if (srv == null) {
            return;
        }
        List<String> newList = new ArrayList<>();
        for (PseudoModRow row : serverPseudoModRows) {
            String t = row.box.text();
            if (t == null) {
                continue;
            }
            String v = t.trim();
            if (v.isEmpty()) {
                continue;
            }
            newList.add(v);
        }
        // Writes directly into the live server settings; isDirty notices it through the snapshot
        // comparison.
        srv.setServerPseudoMods(newList);
    }

    /**
     * Add-Button fuer Server-Pseudo-Mods. Eigene Row-TextBox anlegen, Rows in die
     * Settings-Instanz synchronisieren.
     */
    private void onServerPseudoModAddClicked() {
        // Cleanup leerer Rows + Sync der existierenden Rows, dann neue Row anhaengen.
        cleanupEmptyServerPseudoModRows();
        // Same order as the client add: prune, sync, unfocus, then append one focused empty row.
        applyServerPseudoModRowsToServerSettings();
        for (PseudoModRow row : serverPseudoModRows) {
            row.box.setFocused(false);
        }
        PseudoModRow row = new PseudoModRow();
        row.box.setText("");
        row.box.setMaxLength(120);
        row.box.setFocused(true);
        serverPseudoModRows.add(row);
    }

    /** Entfernt leere Server-Pseudo-Mod-Rows; die fokussierte Row bleibt erhalten. */
    private void cleanupEmptyServerPseudoModRows() {
        for (Iterator<PseudoModRow> it = serverPseudoModRows.iterator(); it.hasNext();) {
            PseudoModRow row = it.next();
            if (row.box.isFocused()) {
                continue;
            }
            String t = row.box.text();
            if (t != null && !t.trim().isEmpty()) {
                continue;
            }
            it.remove();
        }
    }

    private void requestCloseSettings() {
        // Delegiert an den installierten Schliessen-Hook.
        if (onCloseRequested != null) {
            // Without a hook the X button does nothing beyond consuming the click.
            onCloseRequested.run();
        }
    }

    public void setOnCloseRequested(Runnable r) {
        // Replaces any earlier hook; null disables closing via the head's X.
        this.onCloseRequested = r;
    }

    /**
     * Case and surrounding spaces are ignored; null or unknown names yield ACTIVE.
     */
    private static LogSettings.StatusFilter parseStatusFilter(String s) {
        if (s == null) {
            return LogSettings.StatusFilter.ACTIVE;
        }
        try {
            // valueOf throws IllegalArgumentException on an unknown name, which the catch turns
            // into the default.
            return LogSettings.StatusFilter.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return LogSettings.StatusFilter.ACTIVE;
        }
    }

    /**
     * Tolerantes Enum-Parsing fuer den View-Modus, analog zu {@link #parseStatusFilter}.
     */
    private static LogSettings.UiMode parseUiMode(String s) {
        if (s == null) {
            return LogSettings.UiMode.SIMPLE;
        }
        try {
            return LogSettings.UiMode.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return LogSettings.UiMode.SIMPLE;
        }
    }

    /**
     * Tolerantes Parsing der Client-Top5-Quelle, Fallback PURELOG.
     */
    private static LogSettings.Top5ClientSource parseTop5ClientSource(String s) {
        if (s == null) {
            return LogSettings.Top5ClientSource.PURELOG;
        }
        try {
            return LogSettings.Top5ClientSource.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return LogSettings.Top5ClientSource.PURELOG;
        }
    }

    /**
     * Tolerantes Parsing der Server-Top5-Quelle, Fallback SERVER_PURELOG.
     */
    private static LogSettings.Top5ServerSource parseTop5ServerSource(String s) {
        if (s == null) {
            return LogSettings.Top5ServerSource.SERVER_PURELOG;
        }
        try {
            return LogSettings.Top5ServerSource.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return LogSettings.Top5ServerSource.SERVER_PURELOG;
        }
    }

    /**
     * Beschriftungen fuer den DisplayMode-Dropdown. Index 0 = SHORT, Index 1 = FULL.
     */
    private static List<String> logDisplayModeLabels() {
        // Order must match the dropdown callback and rebuildWidgetValues: 0 SHORT, 1 FULL.
        List<String> out = new ArrayList<>(2);
        out.add(PureSync.textTranslatable("purelog.settings.log.displaymode.short").value().getString());
        out.add(PureSync.textTranslatable("purelog.settings.log.displaymode.full").value().getString());
        return out;
    }

    /** Beschriftungen fuer den DebugReport-Ziel-Dropdown. Index 0 = PureLog, Index 1 = neue Datei. */
    private static List<String> debugReportTargetLabels() {
        List<String> out = new ArrayList<>(2);
        out.add(PureSync.textTranslatable("purelog.settings.debug.target.purelog").value().getString());
        out.add(PureSync.textTranslatable("purelog.settings.debug.target.newfile").value().getString());
        return out;
    }

    /**
     * Anything other than NEW_FILE, including null, maps to index 0.
     */
    private static int debugReportTargetIndex(LogSettings.DebugReportTarget t) {
        if (t == LogSettings.DebugReportTarget.NEW_FILE) {
            return 1;
        }
        return 0;
    }

    /**
     * Beschriftungen fuer die Profil-/Listen-Status-Dropdowns (Alle, Aktiv, Inaktiv).
     */
    private static List<String> filterListStatusLabels() {
        // Order matches statusFilterFromIndex: 0 all, 1 active, 2 inactive.
        List<String> out = new ArrayList<>(3);
        out.add(PureSync.textTranslatable("purelog.filtertab.status.filter.all").value().getString());
        out.add(PureSync.textTranslatable("purelog.filtertab.status.filter.active").value().getString());
        out.add(PureSync.textTranslatable("purelog.filtertab.status.filter.inactive").value().getString());
        return out;
    }

    /**
     * Inverse of statusFilterFromIndex; null is shown as ACTIVE at index 1.
     */
    private static int statusFilterIndex(LogSettings.StatusFilter f) {
        if (f == null) {
            return 1; // ACTIVE
        }
        return switch (f) {
            case ALL -> 0;
            case ACTIVE -> 1;
            case INACTIVE -> 2;
        };
    }

    /**
     * Any index other than 0 or 2, such as -1 or 3, falls back to ACTIVE.
     */
    private static LogSettings.StatusFilter statusFilterFromIndex(int idx) {
        return switch (idx) {
            case 0 -> LogSettings.StatusFilter.ALL;
            case 2 -> LogSettings.StatusFilter.INACTIVE;
            default -> LogSettings.StatusFilter.ACTIVE;
        };
    }

    /**
     * Pushes the current draft and live server values into the existing widgets and rebuilds both
     * pseudo-mod row lists, dropping any unsynced row text.
     */
    private void rebuildWidgetValues() {
        // A null first switch means buildWidgets has not run yet, so there is nothing to refresh.
        if (latestFileSwitch == null) {
            return;
        }
        // View-Modus + aktives Profil.
        if (viewModeDropdown != null) {
            viewModeDropdown.setSelected(editClient.getUiMode() == LogSettings.UiMode.ADVANCED ? 1 : 0);
        }
        if (profileDropdown != null) {
            // Labels and tooltips are read again because profiles may have been created, renamed
            // or removed since the dropdown was built.
            profileDropdown.setLabels(profileLabels());
            profileDropdown.setTooltips(profileTooltips());
            profileDropdown.setSelected(profileIndexForActiveId(editClient.getActiveProfileId()));
            // Baseline, damit der naechste echte Profilwechsel erkannt wird
            lastProfileDropdownIndex = profileDropdown.selected();
            // Only a selection above 0 points at a real profile.
            lastProfileSelectionWasReal = profileDropdown.selected() > 0;
        }
        // Client-Switch-Werte kommen aus der Edit-Kopie editClient.
        latestFileSwitch.setValue(editClient.isLatestLogFileEnabled());
        // Client values come from editClient; the server overlay block below reads editServer.
        latestMemorySwitch.setValue(editClient.isLatestLogMemoryEnabled());
        filterLatestSwitch.setValue(editClient.isApplyFiltersToLatestLog());
        purelogSwitch.setValue(editClient.isPurelogLogEnabled());
        backfillSwitch.setValue(editClient.isLatestLogBackfillEnabled());
        backfillBlockifySwitch.setValue(editClient.isBackfillBlockify());
        appendSwitch.setValue(editClient.isPurelogLogAppend());
        rotateSwitch.setValue(editClient.isPurelogLogRotateDaily());
        keepDaysSlider.setValue(editClient.getPurelogLogKeepDays());
        logViewFontSlider.setValue(editClient.getLogViewFontScalePct());
        serverLogsLocalCacheSwitch.setValue(editClient.isServerLogsReduced());
        overlayClientVisibleSwitch.setValue(editClient.isOverlayVisible());
        overlayClientFontSlider.setValue(editClient.getOverlayFontScalePct());
        overlayClientTranspSlider.setValue(editClient.getOverlayTransparency());
        overlayClientWindowSlider.setValue(editClient.getOverlayWindowMinutes());
        overlayClientSourceDropdown.setSelected(clientSourceIndex(editClient.getOverlaySource()));
        overlayClientShowFilterHitsSwitch.setValue(editClient.isOverlayClientShowFilterHits());

        // Server overlay widgets are refreshed from the legacy server draft.
        overlayServerVisibleSwitch.setValue(editServer.isOverlayServerVisible());
        overlayServerFontSlider.setValue(editServer.getOverlayServerFontScalePct());
        overlayServerTranspSlider.setValue(editServer.getOverlayServerTransparency());
        overlayServerWindowSlider.setValue(editServer.getOverlayServerWindowMinutes());
        overlayServerSourceDropdown.setSelected(serverSourceIndex(editServer.getOverlayServerSource()));

        // NOT-AUS: Client aus editClient, Server direkt aus den echten Server-Settings.
        notAusSwitch.setValue(editClient.isNotAusActive());
        notAusWindowSlider.setValue(editClient.getNotAusWindowMinutes());
        notAusThresholdSlider.setValue(editClient.getNotAusThreshold());
        // Server not-aus values come from the live object; when it is absent the widgets keep
        // their previous values.
        ServerLogSettings srvR = realServerNew();
        if (srvR != null) {
            serverNotAusSwitch.setValue(srvR.isServerNotAusActive());
            serverNotAusWindowSlider.setValue(srvR.getServerNotAusWindowMinutes());
            serverNotAusThresholdSlider.setValue(srvR.getServerNotAusThreshold());
        }

        // Debug-Report und Reduzierungen.
        debugReportSwitch.setValue(editClient.isDebugReportEnabled());
        // Later widgets are null-checked individually before being refreshed.
        if (debugReportTargetDropdown != null) {
            debugReportTargetDropdown.setSelected(
                    debugReportTargetIndex(editClient.getDebugReportTarget()));
        }
        if (latestLogReductionSwitch != null) {
            latestLogReductionSwitch.setValue(editClient.isLatestLogReductionEnabled());
        }
        if (purelogLogReductionSwitch != null) {
            purelogLogReductionSwitch.setValue(editClient.isPurelogLogReductionEnabled());
        }
        if (filterStoreReductionSwitch != null) {
            filterStoreReductionSwitch.setValue(editClient.isFilterStoreReductionEnabled());
        }
        // Switches fuer Merken der Spaltensortierung und Persistieren der Dropdown-Auswahl.
        if (rememberColumnSortSwitch != null) {
            rememberColumnSortSwitch.setValue(editClient.isRememberColumnSort());
        }
        if (persistDropdownSelectionsSwitch != null) {
            persistDropdownSelectionsSwitch.setValue(editClient.isPersistDropdownSelections());
        }

        // Zeitstempel-Darstellung der Log-Zeilen.
        if (logTimestampMillisSwitch != null) {
            logTimestampMillisSwitch.setValue(editClient.isLogTimestampMillis());
        }
        if (logDisplayModeDropdown != null) {
            logDisplayModeDropdown.setSelected(
                    editClient.getLogDisplayMode() == LogSettings.LogDisplayMode.FULL ? 1 : 0);
        }
        // Live-Mod-Ableitung.
        if (liveModDerivationSwitch != null) {
            liveModDerivationSwitch.setValue(editClient.isLiveModDerivation());
        }

        // Client-Logerkennung: Werte aus editClient uebernehmen.
        if (logDetectionJarScanSwitch != null) {
            logDetectionJarScanSwitch.setValue(editClient.isLogDetectionJarScanEnabled());
        }
        if (logDetectionBackfillModSwitch != null) {
            logDetectionBackfillModSwitch.setValue(editClient.isLogDetectionBackfillModEnabled());
        }
        if (logDetectionPseudoModsSwitch != null) {
            logDetectionPseudoModsSwitch.setValue(editClient.isLogDetectionPseudoModsEnabled());
        }
        // Rebuilding discards row focus and resets the client list scroll.
        rebuildPseudoModRows();
        // Server-UI: Werte und Pseudo-Mod-Rows direkt aus den echten Server-Settings.
        ServerLogSettings srvForWidgets = realServerNew();
        // All server detection widgets and server rows are skipped when no live server settings
        // exist.
        if (srvForWidgets != null) {
            if (serverLogTimestampMillisSwitch != null) {
                serverLogTimestampMillisSwitch.setValue(srvForWidgets.isServerLogTimestampMillis());
            }
            if (serverLogDetectionJarScanSwitch != null) {
                serverLogDetectionJarScanSwitch.setValue(srvForWidgets.isServerLogDetectionJarScanEnabled());
            }
            if (serverLogDetectionBackfillModSwitch != null) {
                serverLogDetectionBackfillModSwitch.setValue(srvForWidgets.isServerLogDetectionBackfillModEnabled());
            }
            if (serverLogDetectionPseudoModsSwitch != null) {
                serverLogDetectionPseudoModsSwitch.setValue(srvForWidgets.isServerLogDetectionPseudoModsEnabled());
            }
            // Server-Backfill-Blockify-Switch.
            if (serverBackfillBlockifySwitch != null) {
                serverBackfillBlockifySwitch.setValue(srvForWidgets.isServerBackfillBlockify());
            }
            // Server rows are rebuilt from the live list, which Discard may just have restored
            // from the snapshot.
            rebuildServerPseudoModRows();
        }

        // Status-Dropdowns der Profil- und Benutzer-Filterlisten.
        if (filterListProfileStatusDropdown != null) {
            // Status dropdowns follow the draft, null mapping to ACTIVE.
            filterListProfileStatusDropdown.setSelected(
                    statusFilterIndex(editClient.getFilterListProfileStatusFilter()));
        }
        if (filterListUserStatusDropdown != null) {
            filterListUserStatusDropdown.setSelected(
                    statusFilterIndex(editClient.getFilterListUserStatusFilter()));
        }
    }

    /**
     * Order must match clientSourceIndex and the dropdown callback: 0 LATEST, 1 PURELOG.
     */
    private static List<String> sourceLabelsClient() {
        List<String> out = new ArrayList<>();
        out.add(LogOverlaySource.LATEST.displayName());
        out.add(LogOverlaySource.PURELOG.displayName());
        return out;
    }

    /**
     * Order must match serverSourceIndex and the callback: 0 SERVER_PURELOG, 1 SERVER_DEBUG.
     */
    private static List<String> sourceLabelsServer() {
        List<String> out = new ArrayList<>();
        out.add(LogOverlaySource.SERVER_PURELOG.displayName());
        out.add(LogOverlaySource.SERVER_DEBUG.displayName());
        return out;
    }

    /**
     * Null and any non-client source select index 0, the LATEST entry.
     */
    private static int clientSourceIndex(LogOverlaySource s) {
        if (s == null) {
            return 0;
        }
        return switch (s) {
            case LATEST -> 0;
            case PURELOG -> 1;
            default -> 0;
        };
    }

    /**
     * Only SERVER_DEBUG maps to 1; every other source, including null, shows as SERVER_PURELOG.
     */
    private static int serverSourceIndex(LogOverlaySource s) {
        if (s == null) {
            return 0;
        }
        return switch (s) {
            case SERVER_DEBUG -> 1;
            default -> 0;
        };
    }

    /**
     * Live client settings; dirty checks compare editClient against this object.
     */
    private static LogSettings realClient() {
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getClientLogSettings();
    }

    /**
     * Live legacy server LogSettings; editServer is copied from it and copied back on Save.
     */
    private static LogSettings realServer() {
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getServerLogSettings();
    }

    /** Server-UI schreibt auf das neue Server-Settings-Paket. */
    private static ServerLogSettings realServerNew() {
        // Live ServerLogSettings; the server not-aus and detection widgets read and write it
        // directly.
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getServerLogSettingsNew();
    }

    private static void persistClient() {
        PureLog mod = PureLog.getInstance();
        // Without a game directory there is no place to write the file.
        if (mod == null || mod.getGameDir() == null) {
            return;
        }
        // Saves the live client settings, not the draft.
        PureLogConfig.saveClientSettings(mod.getGameDir(), mod.getClientLogSettings());
    }

    /** Retention-Anker: die zuletzt gespeicherten Werte, um "wirklich geaendert" zu erkennen. */
    private static int lastSavedKeepDays = -1;
    /**
     * Static, so the baseline survives across instances of this view.
     */
    private static boolean lastSavedRotate = false;
    /**
     * False until the first call; that call never prunes, it only records the baseline.
     */
    private static boolean retentionInitialized = false;

    /**
     * {@link #persistClient()} plus: nach dem Speichern die Log-Retention auf die eingestellte
     * Tagesgrenze ziehen, aber nur wenn sich Aufbewahrungstage oder taegliche Rotation seit dem
     * letzten Speichern geaendert haben und das PureLog-Log aktiv ist.
     */
    private static void persistClientAndMaybePrune() {
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) {
            return;
        }
        // Reads the live settings, so the prune uses values that are already committed.
        LogSettings real = mod.getClientLogSettings();
        if (real == null) {
            return;
        }
        int newKeepDays = real.getPurelogLogKeepDays();
        boolean newRotate = real.isPurelogLogRotateDaily();
        // Example: last save had 14 days, now 7: changed, so after saving pruneAll(gameDir, 7)
        // runs if the PureLog log is enabled.
        boolean retentionChanged = retentionInitialized
                && (newKeepDays != lastSavedKeepDays || newRotate != lastSavedRotate);
        // Erst persistieren, dann prunen.
        PureLogConfig.saveClientSettings(mod.getGameDir(), real);
        // With the PureLog log disabled, a retention change is saved but nothing is pruned.
        if (retentionChanged && real.isPurelogLogEnabled()) {
            try {
                // Any throwable from pruning is caught and printed to standard error; the save has
                // already happened.
                PureLogRetention.pruneAll(mod.getGameDir(), newKeepDays);
            } catch (Throwable t) {
                // Ein Pruning-Fehler wirft die UI nicht um; gespeichert ist bereits.
                System.err.println("[PureLog] Retention nach Setting-Aenderung fehlgeschlagen: " + t);
            }
        }
        // The baseline is updated even when pruning was skipped or failed.
        lastSavedKeepDays = newKeepDays;
        lastSavedRotate = newRotate;
        retentionInitialized = true;
    }

    private static void persistServer() {
        // Writes only on a dedicated server; elsewhere it returns without saving.
        if (!PureLog.isDedicatedServer()) {
            return;
        }
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) {
            return;
        }
        // Writes the live ServerLogSettings object under the game directory.
        PureLogConfig.saveServerLogSettings(mod.getGameDir(), mod.getServerLogSettingsNew());
    }

    private static void applyAppender() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        // The filters are passed as method references, so AppenderHook can fetch the current
        // filter when it needs it.
        AppenderHook.applySettings(mod.getClientLogSettings(), mod.purelogLogPath(), mod::getClientFilter, mod::getServerFilter);
    }

    private void setStatus(String key) {
        statusKey = key;
        // Wall-clock time; renderStatus compares it with System.currentTimeMillis to fade and
        // expire the message.
        statusSetAtMs = System.currentTimeMillis();
    }

    /** Persists settings to file only when editClient equals real (no dirty changes). */
    private void persistIfNoDirtyChanges() {
        LogSettings real = realClient();
        if (real == null) return;
        // Any pending edit in the draft blocks the write, so unsaved edits are never mixed into
        // the file.
        if (editClient.differsFrom(real)) return;
        // Writes the live client settings.
        persistClient();
    }

    /** NotAus debug log (once per unique message). */
    private static void notAusDebug(String line) {
        // The key is the message prefixed with "notaus.", so each distinct message is logged once.
        PureLogDebugDedup.debugOnce("notaus." + line, "[NotAus] " + line);
    }

    /**
     * Clears the client mirror for each server log source and requests a full sync from the server.
     */
    private static void requestFullServerLogSync() {
        // Both server log sources are refreshed the same way.
        String[] sources = {"purelog.log", "purelog-debug.log"};
        for (String src : sources) {
            // The mirror is cleared before the request so the server's answer refills it from
            // scratch.
            ClientServerLogMirror.clearSource(src);
            PureSync.network().sendToServer(new ServerLogRequestPacket(src, -1L, -1L, false));
        }
    }

    /** Starts the overlay position preview. */
    private void startClientPreview() {
        // Both position buttons start the same combined preview.
        startPreview();
    }

    /** Starts the overlay position preview. */
    private void startServerPreview() {
        // Same entry point as the client button; the server box only appears with server access.
        startPreview();
    }

    /** Starts preview for client and optionally server overlay when server access is available. */
    private void startPreview() {
        int screenW = PureSync.windowGuiWidth();
        int screenH = PureSync.windowGuiHeight();
        // The preview uses the draft's overlay settings, so unsaved font or anchor changes are
        // reflected in its size and position.
        previewClientActive = true;
        previewClientW = LogOverlay.measureWidth(editClient);
        previewClientH = LogOverlay.measureHeight(editClient);
        // Lower bounds of 40 x 12 keep a clickable box even when the overlay measures smaller.
        if (previewClientW < 40) previewClientW = 40;
        if (previewClientH < 12) previewClientH = 12;
        // absolutePositionFor turns the stored anchor and offset into screen pixels; savePreview
        // does the reverse.
        int[] absC = LogOverlay.absolutePositionFor(editClient, previewClientW, previewClientH, screenW, screenH);
        previewClientX = absC[0];
        previewClientY = absC[1];
        // The start position is the first fallback for invalid typed input.
        previewClientLastValidX = previewClientX;
        previewClientLastValidY = previewClientY;
        // Clears any leftover drag from an earlier preview.
        previewDragging = false;
        previewClientXBox.setText(String.valueOf(previewClientX));
        previewClientYBox.setText(String.valueOf(previewClientY));

        // The server preview is only opened with server access; otherwise the flag is cleared so
        // no stale server box is shown.
        if (hasServerAccess()) {
            previewServerActive = true;
            previewServerW = LogOverlayServer.measureWidth(editServer);
            previewServerH = LogOverlayServer.measureHeight(editServer);
            if (previewServerW < 40) previewServerW = 40;
            if (previewServerH < 12) previewServerH = 12;
            int[] absS = LogOverlayServer.absolutePositionFor(editServer, previewServerW, previewServerH, screenW, screenH);
            previewServerX = absS[0];
            previewServerY = absS[1];
            previewServerLastValidX = previewServerX;
            previewServerLastValidY = previewServerY;
            previewDraggingServer = false;
            previewServerXBox.setText(String.valueOf(previewServerX));
            previewServerYBox.setText(String.valueOf(previewServerY));
        } else {
            previewServerActive = false;
        }
    }

    /** Applies X/Y from text boxes to preview position; only digits and display-in-screen are validated. */
    private void applyXYFromBoxes() {
        // Screen size is read fresh, so a resized window is used for validation.
        int screenW = PureSync.windowGuiWidth();
        int screenH = PureSync.windowGuiHeight();

        if (previewClientActive) {
            // Example: screen 480 wide, box 100 wide, typed 400: 400 + 100 > 480, so the last
            // valid X is kept; typed "abc" also falls back.
            int nx = parseXYValue(previewClientXBox, previewClientLastValidX);
            int ny = parseXYValue(previewClientYBox, previewClientLastValidY);
            previewClientX = validX(nx, previewClientW, screenW, previewClientLastValidX);
            previewClientY = validY(ny, previewClientH, screenH, previewClientLastValidY);
            // Accepted values become the new fallback.
            previewClientLastValidX = previewClientX;
            previewClientLastValidY = previewClientY;
            // The boxes are rewritten so rejected text is replaced by the value now in effect.
            previewClientXBox.setText(String.valueOf(previewClientX));
            previewClientYBox.setText(String.valueOf(previewClientY));
        }
        // The server values are validated against the server box's own size.
        if (previewServerActive) {
            int nx = parseXYValue(previewServerXBox, previewServerLastValidX);
            int ny = parseXYValue(previewServerYBox, previewServerLastValidY);
            previewServerX = validX(nx, previewServerW, screenW, previewServerLastValidX);
            previewServerY = validY(ny, previewServerH, screenH, previewServerLastValidY);
            previewServerLastValidX = previewServerX;
            previewServerLastValidY = previewServerY;
            previewServerXBox.setText(String.valueOf(previewServerX));
            previewServerYBox.setText(String.valueOf(previewServerY));
        }
    }

    private static int parseXYValue(TextBoxWidget box, int fallback) {
        if (box == null) return fallback;
        String raw = box.text();
        // Empty text keeps the fallback instead of becoming 0.
        if (raw == null || raw.isEmpty()) return fallback;
        try {
            // Surrounding spaces are trimmed; a minus sign parses, but validX and validY then
            // reject negative values.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * The whole box must fit: x must lie in 0..screenW - boxW, e.g. 0..380 for a 100 px box on a
     * 480 px screen.
     */
    private static int validX(int x, int boxW, int screenW, int fallback) {
        if (x < 0 || x + boxW > screenW) return fallback;
        return x;
    }

    private static int validY(int y, int boxH, int screenH, int fallback) {
        if (y < 0 || y + boxH > screenH) return fallback;
        return y;
    }

    /** Saves preview position as relative to nearest anchor. */
    private void savePreview() {
        // Typed values are applied first so a pending edit in a focused box is not lost.
        applyXYFromBoxes();
        int screenW = PureSync.windowGuiWidth();
        int screenH = PureSync.windowGuiHeight();

        if (previewClientActive) {
            // The nearest anchor is chosen from the box position and size; the offset stored is
            // absolute minus the anchor origin, e.g. x 300 with anchor x 280 stores 20.
            OverlayAnchor anchor = OverlayAnchor.nearest(previewClientX, previewClientY, screenW, screenH, previewClientW, previewClientH);
            int ax = OverlayAnchor.anchorX(anchor, screenW, previewClientW);
            int ay = OverlayAnchor.anchorY(anchor, screenH, previewClientH);
            // Written only into the draft; the position reaches the live settings on Save.
            editClient.setOverlayAnchor(anchor);
            editClient.setOverlayPosX(previewClientX - ax);
            editClient.setOverlayPosY(previewClientY - ay);
            // Ending the preview returns the view to the normal settings layout.
            previewClientActive = false;
        }
        // The server box is saved the same way into editServer.
        if (previewServerActive) {
            OverlayAnchor anchor = OverlayAnchor.nearest(previewServerX, previewServerY, screenW, screenH, previewServerW, previewServerH);
            int ax = OverlayAnchor.anchorX(anchor, screenW, previewServerW);
            int ay = OverlayAnchor.anchorY(anchor, screenH, previewServerH);
            editServer.setOverlayServerAnchor(anchor);
            editServer.setOverlayServerPosX(previewServerX - ax);
            editServer.setOverlayServerPosY(previewServerY - ay);
            previewServerActive = false;
        }
        setStatus("purelog.settings.overlay.position.saved");
    }

    /** Discards preview position changes. */
    private void cancelPreview() {
        // Nothing was written to the drafts during the preview, so clearing the flags is enough.
        previewClientActive = false;
        previewServerActive = false;
        setStatus("purelog.settings.overlay.position.cancelled");
    }

    /**
     * Renders only preview UI (rows, frame, Save/Cancel).
     */
    public void renderPreviewOnly(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // Two 120 px buttons with a 12 px gap (252 px total) are centred and placed 20 px above
        // the bottom edge.
        int btnW = 120;
        int btnH = 20;
        int gap = 12;
        int totalW = btnW * 2 + gap;
        int bx = x + (w - totalW) / 2;
        int by = y + h - btnH - 20;

        previewSaveButton.setBounds(bx, by, btnW, btnH);
        previewCancelButton.setBounds(bx + btnW + gap, by, btnW, btnH);
        previewSaveButton.render(r, in);
        previewCancelButton.render(r, in);

        // The server row and frame also require current server access, not just the flag set when
        // the preview started.
        boolean showServer = previewServerActive && hasServerAccess();
        String hint = PureSync.textTranslatable("purelog.settings.overlay.position.preview").value().getString();
        int tw = r.textWidth(hint);
        // The hint line sits 50 px above the buttons.
        int hintY = by - 50;
        r.drawText(hint, x + (w - tw) / 2, hintY, COLOR_PREVIEW_HINT);

        // A row is one text line plus 6 px.
        int rowH = r.textHeight() + 6;
        // The coordinate rows sit above the buttons: one row for the client only, two when the
        // server row is shown.
        int rowStartY = showServer ? (by - rowH * 2 - 14) : (by - rowH - 14);
        // The client row gets the "client" label only when a server row is also shown.
        renderXYRow(r, in, x, rowStartY, w, previewClientXBox, previewClientYBox, showServer, "purelog.gui.label.client");
        if (showServer) renderXYRow(r, in, x, rowStartY + rowH, w, previewServerXBox, previewServerYBox, true, "purelog.gui.label.server");

        // Frames are drawn at the current preview positions, which dragging and typing update.
        if (previewClientActive) drawPreviewFrame(r, previewClientX, previewClientY, previewClientW, previewClientH, editClient.getOverlayFontScalePct());
        if (showServer) drawPreviewFrame(r, previewServerX, previewServerY, previewServerW, previewServerH, editServer.getOverlayServerFontScalePct());
    }

    private void renderXYRow(GuiRenderer r, GuiInput in, int parentX, int rowY, int parentW,
            TextBoxWidget xBox, TextBoxWidget yBox, boolean showLabel, String labelKey) {
        // Label widths get 2 px extra so the text does not touch the boxes.
        int xLabelW = r.textWidth("X: ") + 2;
        int yLabelW = r.textWidth("Y: ") + 2;
        int boxW = 50;
        int gap = 8;
        // The prefix width includes a trailing space and 6 px more, matching the advance after the
        // prefix is drawn.
        int prefixW = showLabel ? (r.textWidth(PureSync.textTranslatable(labelKey).value().getString() + " ") + 6) : 0;
        int totalW = prefixW + xLabelW + boxW + gap + yLabelW + boxW;
        // The whole row is centred in the parent width.
        int cx = parentX + (parentW - totalW) / 2;

        if (showLabel) {
            String prefix = PureSync.textTranslatable(labelKey).value().getString() + " ";
            r.drawText(prefix, cx, rowY + 3, COLOR_LABEL);
            cx += r.textWidth(prefix) + 6;
        }
        r.drawText("X: ", cx, rowY + 3, COLOR_LABEL);
        cx += xLabelW;
        // Six characters per coordinate.
        xBox.setMaxLength(6);
        // Boxes are 50 px wide and one text line plus 4 px high.
        xBox.setBounds(cx, rowY, boxW, r.textHeight() + 4);
        xBox.render(r, in);
        cx += boxW + gap;
        r.drawText("Y: ", cx, rowY + 3, COLOR_LABEL);
        cx += yLabelW;
        yBox.setMaxLength(6);
        yBox.setBounds(cx, rowY, boxW, r.textHeight() + 4);
        yBox.render(r, in);
    }

    private void drawPreviewFrame(GuiRenderer r, int overlayX, int overlayY, int frameW, int frameH, int fontScalePct) {
        int fx = overlayX;
        int fy = overlayY;
        r.drawRect(fx, fy, frameW, frameH, COLOR_PREVIEW_FILL);
        String dragLabel = PureSync.textTranslatable("purelog.settings.overlay.position.drag").value().getString();
        // The scale is clamped to at least 0.10 so a zero or negative font percentage still draws
        // text; e.g. 150 % gives 1.5.
        float textScale = Math.max(0.10f, fontScalePct / 100f);
        int baseTextH = r.textHeight();
        int scaledTextH = Math.round(baseTextH * textScale);
        // Example: frame 40 high, scaled text 14 high: text starts 13 px below the frame top.
        int textY = fy + (frameH - scaledTextH) / 2;
        r.drawCenteredTextScaled(dragLabel, fx + frameW / 2, textY, textScale, COLOR_PREVIEW_TEXT);
    }

    /**
     * Handles mouse click only when in full-screen preview mode (renderPreviewOnly).
     * Always consumes the click.
     */
    public boolean mouseClickedPreviewOnly(GuiInput in, GuiRenderer r) {
        // The buttons are tested first; Save applies the typed values itself.
        if (previewSaveButton.mouseClicked(in)) return true;
        if (previewCancelButton.mouseClicked(in)) return true;
        // Focus is recorded before the clicks below so that leaving a box commits its value.
        boolean anyWasFocused = previewClientXBox.isFocused() || previewClientYBox.isFocused()
                || previewServerXBox.isFocused() || previewServerYBox.isFocused();
        boolean clickedInsideAnyBox = false;
        if (previewClientActive && (previewClientXBox.mouseClicked(in, r) || previewClientYBox.mouseClicked(in, r))) {
            clickedInsideAnyBox = true;
        }
        // The server boxes are only tested when no client box took the click.
        if (!clickedInsideAnyBox && previewServerActive && hasServerAccess()
                && (previewServerXBox.mouseClicked(in, r) || previewServerYBox.mouseClicked(in, r))) {
            clickedInsideAnyBox = true;
        }
        // Clicking outside after editing commits the typed values, with validation.
        if (anyWasFocused && !clickedInsideAnyBox) applyXYFromBoxes();
        if (clickedInsideAnyBox) return true;
        if (previewClientActive && in.wasLeftClick(previewClientX, previewClientY, previewClientW, previewClientH)) {
            clearPreviewFocus();
            previewDragging = true;
            // The offset from the box corner to the cursor is kept for mouseDragged.
            previewDragOffsetX = in.mouseX() - previewClientX;
            previewDragOffsetY = in.mouseY() - previewClientY;
            return true;
        }
        // The server box only reacts while server access holds.
        if (previewServerActive && hasServerAccess()
                && in.wasLeftClick(previewServerX, previewServerY, previewServerW, previewServerH)) {
            clearPreviewFocus();
            previewDraggingServer = true;
            previewDragOffsetServerX = in.mouseX() - previewServerX;
            previewDragOffsetServerY = in.mouseY() - previewServerY;
            return true;
        }
        // A click anywhere else just drops focus; every path returns true, so nothing behind the
        // preview gets the click.
        clearPreviewFocus();
        return true;
    }

    private void clearPreviewFocus() {
        // All four boxes are cleared, including server boxes that may not be shown.
        previewClientXBox.setFocused(false);
        previewClientYBox.setFocused(false);
        previewServerXBox.setFocused(false);
        previewServerYBox.setFocused(false);
    }

    @Override
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        // An open edit dialog gets every drag exclusively.
        if (profileEditDialog.isOpen()) return profileEditDialog.mouseDragged(in, r);
        if (previewClientActive) {
            // Text selection inside a focused box wins over moving the box.
            if (previewClientXBox.mouseDragged(in, r) || previewClientYBox.mouseDragged(in, r)) return true;
            if (previewDragging) {
                // Dragging only clamps at 0; the right and bottom edges are checked when values
                // are committed through applyXYFromBoxes on save or blur.
                previewClientX = Math.max(0, in.mouseX() - previewDragOffsetX);
                previewClientY = Math.max(0, in.mouseY() - previewDragOffsetY);
                previewClientXBox.setText(String.valueOf(previewClientX));
                previewClientYBox.setText(String.valueOf(previewClientY));
                return true;
            }
        }
        // The server box follows the same order; with both previews active the client side is
        // tested first.
        if (previewServerActive) {
            if (previewServerXBox.mouseDragged(in, r) || previewServerYBox.mouseDragged(in, r)) return true;
            if (previewDraggingServer) {
                previewServerX = Math.max(0, in.mouseX() - previewDragOffsetServerX);
                previewServerY = Math.max(0, in.mouseY() - previewDragOffsetServerY);
                previewServerXBox.setText(String.valueOf(previewServerX));
                previewServerYBox.setText(String.valueOf(previewServerY));
                return true;
            }
        }
        // Text drags reach the pseudo-mod boxes only while the client master switch is on.
        if (editClient.isLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : pseudoModRows) {
                if (row.box.mouseDragged(in, r)) return true;
            }
        }
        // The list scrollbar is only fed drags it started itself.
        if (pseudoModScrollbar != null && pseudoModScrollbar.isDragging()) {
            if (pseudoModScrollbar.mouseDragged(in)) return true;
        }
        // Server rows take drags only while the live server pseudo-mod switch is on.
        ServerLogSettings srvDrag = realServerNew();
        if (srvDrag != null && srvDrag.isServerLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : serverPseudoModRows) {
                if (row.box.mouseDragged(in, r)) return true;
            }
        }
        if (serverPseudoModScrollbar != null && serverPseudoModScrollbar.isDragging()) {
            if (serverPseudoModScrollbar.mouseDragged(in)) return true;
        }
        // Sliders are tested in a fixed order; the first one that accepts the drag ends the
        // search.
        if (keepDaysSlider != null && keepDaysSlider.mouseDragged(in)) return true;
        if (logViewFontSlider != null && logViewFontSlider.mouseDragged(in)) return true;
        if (overlayClientFontSlider != null && overlayClientFontSlider.mouseDragged(in)) return true;
        if (overlayClientTranspSlider != null && overlayClientTranspSlider.mouseDragged(in)) return true;
        if (overlayClientWindowSlider != null && overlayClientWindowSlider.mouseDragged(in)) return true;
        if (overlayServerFontSlider != null && overlayServerFontSlider.mouseDragged(in)) return true;
        if (overlayServerTranspSlider != null && overlayServerTranspSlider.mouseDragged(in)) return true;
        if (overlayServerWindowSlider != null && overlayServerWindowSlider.mouseDragged(in)) return true;
        if (notAusWindowSlider != null && notAusWindowSlider.mouseDragged(in)) return true;
        if (notAusThresholdSlider != null && notAusThresholdSlider.mouseDragged(in)) return true;
        if (serverNotAusWindowSlider != null && serverNotAusWindowSlider.mouseDragged(in)) return true;
        if (serverNotAusThresholdSlider != null && serverNotAusThresholdSlider.mouseDragged(in)) return true;
        // The main scroll offset follows the scrollbar; it is the last handler, so widgets inside
        // the content win.
        if (scrollbar.mouseDragged(in)) {
            scrollOffsetPx = scrollbar.offsetPx();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(GuiInput in) {
        // An open dialog takes the release and blocks everything else.
        if (profileEditDialog.isOpen()) {
            profileEditDialog.mouseReleased();
            return true;
        }
        // The boxes are released first so text selection ends even when a box drag also ends here.
        if (previewClientActive) {
            previewClientXBox.mouseReleased();
            previewClientYBox.mouseReleased();
        }
        if (previewServerActive) {
            previewServerXBox.mouseReleased();
            previewServerYBox.mouseReleased();
        }
        // The client drag is finished before the server drag; only one is active at a time because
        // a press starts at most one.
        if (previewClientActive && previewDragging) {
            previewDragging = false;
            return true;
        }
        if (previewServerActive && previewDraggingServer) {
            previewDraggingServer = false;
            return true;
        }
        // Every row box is released, not only the focused one, so no row stays in a selecting
        // state.
        for (PseudoModRow row : pseudoModRows) {
            row.box.mouseReleased();
        }
        // Only a list scrollbar that is dragging consumes the release.
        if (pseudoModScrollbar != null && pseudoModScrollbar.isDragging()) {
            pseudoModScrollbar.mouseReleased();
            return true;
        }
        for (PseudoModRow row : serverPseudoModRows) {
            row.box.mouseReleased();
        }
        if (serverPseudoModScrollbar != null && serverPseudoModScrollbar.isDragging()) {
            serverPseudoModScrollbar.mouseReleased();
            return true;
        }
        // Sliders report whether they were being dragged; the first true stops the chain.
        if (keepDaysSlider != null && keepDaysSlider.mouseReleased(in)) return true;
        if (logViewFontSlider != null && logViewFontSlider.mouseReleased(in)) return true;
        if (overlayClientFontSlider != null && overlayClientFontSlider.mouseReleased(in)) return true;
        if (overlayClientTranspSlider != null && overlayClientTranspSlider.mouseReleased(in)) return true;
        if (overlayClientWindowSlider != null && overlayClientWindowSlider.mouseReleased(in)) return true;
        if (overlayServerFontSlider != null && overlayServerFontSlider.mouseReleased(in)) return true;
        if (overlayServerTranspSlider != null && overlayServerTranspSlider.mouseReleased(in)) return true;
        if (overlayServerWindowSlider != null && overlayServerWindowSlider.mouseReleased(in)) return true;
        if (notAusWindowSlider != null && notAusWindowSlider.mouseReleased(in)) return true;
        if (notAusThresholdSlider != null && notAusThresholdSlider.mouseReleased(in)) return true;
        if (serverNotAusWindowSlider != null && serverNotAusWindowSlider.mouseReleased(in)) return true;
        if (serverNotAusThresholdSlider != null && serverNotAusThresholdSlider.mouseReleased(in)) return true;
        // The main scrollbar is released last.
        if (scrollbar.isDragging()) {
            scrollbar.mouseReleased();
            return true;
        }
        return false;
    }

    @Override
    public void render(
            GuiRenderer r,
            GuiInput in,
            int x,
            int y,
            int w,
            int h,
            float partialTicks) {
        // Creates the drafts and widgets on the first frame; later frames return at once.
        ensureEditCopy();
        // Also mirrors the not-aus filter state every frame.
        syncActiveProfileWithEditClient();
        // Saved for scissor math and for dialog placement.
        parentX = x;
        parentY = y;
        parentW = w;
        parentH = h;
        // The panel background is drawn first; everything later paints over it.
        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        // Help-Icon-Frame reset.
        for (HelpIconWidget icon : allHelpIcons) icon.resetFrame();

        // "Zu X springen"-API — konsumiert pendingAnchor beim ersten Render
        if (pendingAnchor != null) {
            // The anchor is taken once and cleared, so it applies to exactly one frame.
            String anchorId = pendingAnchor;
            pendingAnchor = null;
            anchorConsumed = true;
            // Anker auf Kategorie-IDs mappen
            if ("notaus".equalsIgnoreCase(anchorId)) {
                // Only the "notaus" anchor maps to a category; other ids are consumed without
                // moving.
                activeCategory = CAT_NOTAUS;
                scrollOffsetPx = 0;
                scrollbar.setOffsetPx(0);
            }
        }

        // ─── Sidebar links ───────────────────────────────────────────────────────
        int sidebarW = Math.max(140, Math.min(260, w / 4));

        // The sidebar takes a quarter of the width, clamped to 140..260 px; e.g. w = 800 gives 200
        // and w = 400 gives 140.
        sidebar.setBounds(x, y, sidebarW, h);
        // The list is rebuilt every frame because category visibility depends on the current UI
        // mode.
        sidebar.setCategories(buildCategoryList());
        sidebar.setActiveId(activeCategory);
        sidebar.setModeSwitchValue(
                editClient.getUiMode() == LogSettings.UiMode.ADVANCED);
        sidebar.render(r, in);

        // ─── Content-Bereich rechts ───────────────────────────────────────────────
        int headX = x + sidebarW;
        // The head row spans the area right of the sidebar and is 24 px tall.
        int headY = y;
        int headW = w - sidebarW;
        int headH = 24;

        renderSettingsHead(r, in, headX, headY, headW, headH);

        // Sticky-Header für aktive Kategorie (immer sichtbar, nicht scrollbar)
        int stickyY = headY + headH;
        // A 22 px category header sits under the head and does not scroll.
        int stickyH = 22;
        renderStickyCategoryHeader(r, headX, stickyY, headW, stickyH);

        // Scroll-Bereich: kommt unter dem Sticky-Header — kein Abstand nach oben damit
        // der scharf abgeschnittene scrollbare Content direkt unter der Overlay liegt.
        int padX = headX + 10;
        // Content starts 4 px under the sticky header.
        int padY = stickyY + stickyH + 4;  // 4 px Luft über Content
        // The content width leaves 10 px padding on each side plus 12 px for the scrollbar.
        int contentWidth = headW - 20 - 12;

        // Called for its side effect of syncing the pseudo-mod rows; the result is not used here.
        isDirty();

        // Bottom-Inset als Sicherheitsrand, damit die Status-Area innerhalb der
        // Panel-Borders bleibt — unabhängig von der GUI-Scale.
        final int scrollBottomInset = 10;
        // The scroll view stops 10 px above the panel bottom.
        int scrollViewY = padY + 2;
        int scrollViewH = (y + h - scrollBottomInset) - scrollViewY;

        contentY = scrollViewY;
        contentH = scrollViewH;
        contentW = contentWidth;
        // Last frame's measured height is used; on the first frame or after a mode switch the
        // estimate stands in.
        int contentHeight = lastContentHeight > 0 ? lastContentHeight : estimateContentHeight(r);
        // Example: content 900 px, view 400 px, so maxScroll is 500, and an offset of 650 is
        // clamped to 500.
        int maxScroll = Math.max(0, contentHeight - scrollViewH);
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;
        if (scrollOffsetPx > maxScroll) scrollOffsetPx = maxScroll;

        int drawY = scrollViewY - scrollOffsetPx;

        // Scissor auf den scrollbaren Content-Bereich (Fensterkoordinaten, Ursprung unten).
        {
            // GUI coordinates become window pixels with the origin at the bottom: y = (panel
            // bottom - view bottom) × scale; the clip reaches 4 px further down than the view.
            int safeX = padX, safeY = scrollViewY, safeW = contentWidth, safeH = scrollViewH;
            int scale = PureSync.windowGuiScale();
            int scX = safeX * scale;
            int scY = (parentY + parentH - (safeY + safeH)) * scale - 4;
            int scW = safeW * scale;
            int scH = (safeH + 4) * scale;
            PureSync.enableScissor(scX, scY, scW, scH);
        }
        // Every category renderer gets the same left edge and width.
        int rowLeft = padX;
        int rowW = contentWidth;
        int cy = drawY + 4;  // Padding-Lücke unter Category-Header

        // Unknown category ids draw nothing, and cy stays at drawY + 4.
        switch (activeCategory) {
            case CAT_GENERAL ->
                cy = renderGeneralCategory(r, in, rowLeft, cy, rowW);
            case CAT_LOGSWITCHES ->
                cy = renderLogSwitchesCategory(r, in, rowLeft, cy, rowW);
            case CAT_OVERLAY ->
                cy = renderOverlayCategory(r, in, rowLeft, cy, rowW);
            case CAT_NOTAUS ->
                cy = renderNotAusCategory(r, in, rowLeft, cy, rowW);
            case CAT_PERFORMANCE ->
                cy = renderPerformanceCategory(r, in, rowLeft, cy, rowW);
            case CAT_FILTERLISTS ->
                cy = renderFilterListsCategory(r, in, rowLeft, cy, rowW);
            case CAT_LOGDETECTION ->
                cy = renderLogDetectionCategory(r, in, rowLeft, cy, rowW);
            case CAT_DASHBOARD ->
                cy = renderDashboardCategory(r, in, rowLeft, cy, rowW);
            default -> {}
        }

        // Measured height for the next frame, e.g. rows ending at drawY + 612 give 620.
        lastContentHeight = Math.max(0, cy - drawY + 8);

        // Clipping ends before the scrollbar, status and tooltips, so those can draw outside the
        // content.
        PureSync.disableScissor();

        // Scrollbar rechts am Content-Bereich
        scrollbar.setBounds(headX + headW - 10 - 8, scrollViewY, 8, scrollViewH);
        // The scrollbar is 8 px wide and sits 10 px from the right edge; it uses this frame's
        // height, with the new measurement applied next frame.
        scrollbar.setContentSize(contentHeight, scrollViewH);
        scrollbar.setOffsetPx(scrollOffsetPx);
        scrollbar.render(r, in);
        // The offset is read back so any clamping done by the scrollbar applies.
        scrollOffsetPx = scrollbar.offsetPx();

        // Status-Zeile
        renderStatus(r, padX, y + 10, contentWidth, scrollViewH);

        // Pseudo-Mod-Icon-Tooltips am Ende rendern — über Dropdown-Roll-Out-Listen
        renderPseudoModIconTooltips(r, in);
        // Server-Pseudo-Mod-Icon-Tooltips — gleiches Prinzip
        renderServerPseudoModIconTooltips(r, in);

        // Help-Tooltips am Ende rendern → über allen anderen Sektionen / Dropdowns / Modals.
        renderHelpTooltips(r, in, x, y, w, h);

        // Profil-Edit-Banner unten im Panel — Hinweis ohne Modal-Verdunklung.
        // Breite adaptiv an Text.
        if (profileEditMode) {
            // 2 px Rahmen am Panel-Rand als Markierung.
            r.drawBorder(x, y, w, h, 2, COLOR_EDITMODE);
            // Lokalisierte Beschreibung, umgebrochen auf die Panel-Breite.
            // Kein harter Modal-Blocker — User sieht Editor und Banner gleichzeitig.
            String banner = PureSync.textTranslatable("purelog.settings.profile.editmode.banner").value().getString();
            // Banner lines wrap to the panel width minus 24, but never narrower than 160 px.
            int maxBannerW = Math.max(160, w - 24);
            java.util.List<String> bannerLines = wrapText(r, banner, maxBannerW);
            int lineH = r.textHeight() + 2;
            int bannerBoxH = bannerLines.size() * lineH + 8;
            // Banner-Box: zentriert über die volle Panel-Breite, Text-Breite adaptiv.
            int boxW = 0;
            for (String line : bannerLines) boxW = Math.max(boxW, r.textWidth(line));
            boxW += 12;
            int bx = x + (w - boxW) / 2;
            int by = y + h - bannerBoxH - 4;
            r.drawRect(bx, by, boxW, bannerBoxH, COLOR_EDITMODE_BG);
            r.drawBorder(bx, by, boxW, bannerBoxH, 1, COLOR_EDITMODE);
            int ly = by + 4;
            for (String line : bannerLines) {
                r.drawText(line, bx + 6, ly, COLOR_EDITMODE);
                ly += lineH;
            }
        }

        // Modal rendert am Ende — über allen anderen Inhalten.
        if (profileSwitchDialog.isOpen()) profileSwitchDialog.render(r, in);
        if (profileEditDialog.isOpen()) profileEditDialog.render(r, in);
    }

    private void renderHelpTooltips(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // Only the first hovered icon gets a tooltip; the loop stops there even if that icon has
        // no key.
        for (HelpIconWidget icon : allHelpIcons) {
            if (icon.isMouseOver(in)) {
                String key = tooltipKeyFor(icon);
                if (key != null) {
                    // Ist das zugehörige Feld ausgegraut, wird der Abhängigkeits-Hinweis
                    // dem Tooltip vorangestellt.
                    String hint = disabledDependencyHint(icon);
                    String text = hint == null
                        ? PureSync.textTranslatable(key).value().getString()
                        : hint + "\n\n" + PureSync.textTranslatable(key).value().getString();
                    // The tooltip receives the panel's bottom-right corner as its bound.
                    icon.renderTooltip(r, in, text, x + w, y + h);
                }
                break;
            }
        }
    }

    /** Returns dep-hint string IF the target field is currently greyed-out, else null. */
    private String disabledDependencyHint(HelpIconWidget icon) {
        // Only icons with a dependency mapping can add the hint.
        String fieldName = fieldNameForIcon(icon);
        if (fieldName == null) return null;
        if (!isGreyedOut(fieldName)) return null;
        return PureSync.textTranslatable("purelog.settings.tooltip.disabled.dependency").value().getString();
    }

    /** Maps widget-checkboxes (or sub-toggles) to their dep-evaluator field-name. */
    private String fieldNameForIcon(HelpIconWidget icon) {
        // Four icons have dependencies: the blockify and backfill-mod options of client and
        // server, all of which depend on backfill being on.
        if (icon == helpBackfillBlockify)             return "backfillBlockify";
        if (icon == helpServerBackfillBlockify)       return "serverBackfillBlockify";
        if (icon == helpLogDetectionBackfillMod)      return "logDetectionBackfillModEnabled";
        if (icon == helpServerLogDetectionBackfillMod) return "serverLogDetectionBackfillModEnabled";
        return null;
    }

    /**
     * Identity comparison on the icon fields; several client and server icons share one key.
     */
    private String tooltipKeyFor(HelpIconWidget icon) {
        if (icon == helpLatest) return "purelog.settings.tooltip.log.latest";
        if (icon == helpLatestMemory) return "purelog.settings.tooltip.log.latest.memory";
        if (icon == helpFilterLatest) return "purelog.settings.tooltip.log.filterlatest";
        if (icon == helpPurelog) return "purelog.settings.tooltip.log.purelog";
        if (icon == helpBackfill) return "purelog.settings.tooltip.log.backfill";
        if (icon == helpBackfillBlockify) return "purelog.settings.tooltip.log.backfill.blockify";
        if (icon == helpAppend) return "purelog.settings.tooltip.log.append";
        if (icon == helpRotate) return "purelog.settings.tooltip.log.rotate";
        if (icon == helpKeepDays) return "purelog.settings.tooltip.log.keepdays";
        if (icon == helpLogViewFont) return "purelog.settings.tooltip.log.fontscale";
        if (icon == helpServerLogsLocalCache)         return "purelog.settings.serverlogs.reduced.tooltip";
        if (icon == helpClientLogsLocalCache)         return "purelog.settings.clientlogs.localcache.tooltip";
        if (icon == helpServerLogsLocalCacheDelete)   return "purelog.settings.serverlogs.localcache.deleteonexit.tooltip";
        // Overlay-Einstellungen Tooltips
        if (icon == helpOverlayClientVisible)        return "purelog.settings.tooltip.overlay.visible";
        if (icon == helpOverlayClientFont)           return "purelog.settings.tooltip.overlay.font";
        if (icon == helpOverlayClientTransp)         return "purelog.settings.tooltip.overlay.transparency";
        if (icon == helpOverlayClientWindow)         return "purelog.settings.tooltip.overlay.window";
        if (icon == helpOverlayClientSource)         return "purelog.settings.tooltip.overlay.source";
        if (icon == helpOverlayClientPosition)       return "purelog.settings.tooltip.overlay.position";
        if (icon == helpOverlayClientFilterHits)     return "purelog.settings.tooltip.overlay.filterhits";
        if (icon == helpOverlayClientExceptionSaved)  return "purelog.settings.tooltip.overlay.exceptionsaved";
        if (icon == helpOverlayServerVisible)          return "purelog.settings.tooltip.overlay.visible";
        if (icon == helpOverlayServerFont)             return "purelog.settings.tooltip.overlay.font";
        if (icon == helpOverlayServerTransp)           return "purelog.settings.tooltip.overlay.transparency";
        if (icon == helpOverlayServerWindow)           return "purelog.settings.tooltip.overlay.window";
        if (icon == helpOverlayServerSource)           return "purelog.settings.tooltip.overlay.source";
        if (icon == helpOverlayServerPosition)         return "purelog.settings.tooltip.overlay.position";
        if (icon == helpOverlayServerFilterHits)       return "purelog.settings.tooltip.overlay.filterhits";
        if (icon == helpOverlayServerExceptionSaved)   return "purelog.settings.tooltip.overlay.exceptionsaved";
        if (icon == helpNotAusStatus) return "purelog.settings.tooltip.notaus.status";
        if (icon == helpServerNotAusStatus) return "purelog.settings.tooltip.notaus.status";
        if (icon == helpNotAusWindow) return "purelog.settings.tooltip.notaus.window";
        if (icon == helpNotAusThreshold) return "purelog.settings.tooltip.notaus.threshold";
        if (icon == helpServerNotAusWindow) return "purelog.settings.tooltip.notaus.window";
        if (icon == helpServerNotAusThreshold) return "purelog.settings.tooltip.notaus.threshold";
        if (icon == helpDebug) return "purelog.settings.tooltip.debug";
        if (icon == helpLatestReduction) return "purelog.settings.tooltip.reduction.latest";
        if (icon == helpPurelogReduction) return "purelog.settings.tooltip.reduction.purelog";
        if (icon == helpFilterStoreReduction) return "purelog.settings.tooltip.reduction.filterstore";
        if (icon == helpRememberColumnSort) return "purelog.settings.tooltip.remembercolumnsort";
        if (icon == helpPersistDropdownSelections) return "purelog.settings.tooltip.persistdropdowns";
        // Filterlisten-Status-Icons.
        if (icon == helpFilterListProfileStatus) return "purelog.settings.tooltip.filterlist.profile";
        if (icon == helpFilterListUserStatus) return "purelog.settings.tooltip.filterlist.user";
        if (icon == helpLogTimestampMillis) return "purelog.settings.tooltip.log.timestamp.millis";
        if (icon == helpLogDisplayMode) return "purelog.settings.tooltip.log.displaymode";
        if (icon == helpLiveModDerivation) return "purelog.settings.tooltip.log.livemodderivation";
        if (icon == helpLogDetectionJarScan) return "purelog.settings.tooltip.logdetection.jarscan";
        if (icon == helpLogDetectionBackfillMod) return "purelog.settings.tooltip.logdetection.backfillmod";
        if (icon == helpLogDetectionPseudoMods) return "purelog.settings.tooltip.logdetection.pseudomods";
        if (icon == helpLogDetectionPseudoModsToggle) return "purelog.settings.tooltip.logdetection.pseudomods.toggle";
        if (icon == helpServerLogTimestampMillis) return "purelog.settings.tooltip.log.timestamp.millis";
        if (icon == helpServerLogDetectionJarScan) return "purelog.settings.tooltip.logdetection.jarscan";
        if (icon == helpServerLogDetectionBackfillMod) return "purelog.settings.tooltip.logdetection.backfillmod";
        if (icon == helpServerLogDetectionPseudoModsToggle) return "purelog.settings.tooltip.logdetection.pseudomods.toggle";
        if (icon == helpServerLogDetectionPseudoMods) return "purelog.settings.tooltip.logdetection.pseudomods";
        if (icon == helpServerBackfillBlockify) return "purelog.settings.tooltip.log.backfill.blockify";
        return null;
    }

    /**
     * Separat gerenderte Tooltips für die Server-Pseudo-Mod-Zeilen (Edit ✎ / Löschen ×).
     * Wird nach {@link #renderPseudoModIconTooltips} aufgerufen damit Tooltips IMMER über
     * Dropdown-Overlays liegen.
     */
    private void renderServerPseudoModIconTooltips(GuiRenderer r, GuiInput in) {
        // The hovered index comes from the last server list render; -1 means no row.
        if (serverPseudoModHoveredRow < 0) return;
        int idx = serverPseudoModHoveredRow;
        // Guards the fixed 512-slot hit arrays.
        if (idx >= serverRowEditX.length) return;
        ServerLogSettings srv = realServerNew();
        boolean enabled = srv != null && srv.isServerLogDetectionPseudoModsEnabled();
        // The edges are inclusive: a 12 px icon at x = 100 reacts to mouseX 100..112.
        if (in.mouseX() >= serverRowEditX[idx] && in.mouseX() <= serverRowEditX[idx] + serverRowEditW
                && in.mouseY() >= serverRowEditY[idx] && in.mouseY() <= serverRowEditY[idx] + serverRowEditH) {
            if (enabled) {
                drawFloatingTooltip(r, in, PureSync.textTranslatable("purelog.filtertab.row.edit_full").value().getString());
            } else {
                drawFloatingTooltip(r, in,
                        PureSync.textTranslatable("purelog.settings.logdetection.pseudomods.disabled").value().getString());
            }
        } else if (in.mouseX() >= serverRowDelX[idx] && in.mouseX() <= serverRowDelX[idx] + serverRowDelW
                && in.mouseY() >= serverRowDelY[idx] && in.mouseY() <= serverRowDelY[idx] + serverRowDelH) {
            if (enabled) {
                drawFloatingTooltip(r, in, PureSync.textTranslatable("purelog.filtertab.row.del_full").value().getString());
            } else {
                drawFloatingTooltip(r, in,
                        PureSync.textTranslatable("purelog.settings.logdetection.pseudomods.disabled").value().getString());
            }
        }
    }

    /** Block-Header (Text weiß groß + Deko-Linie). Delegiert an {@link #renderBlockHeaderText}. */
    private int renderBlockHeader(GuiRenderer r, int cx, int y, String labelKey) {
        String lbl = PureSync.textTranslatable(labelKey).value().getString();
        return renderBlockHeaderText(r, cx, y, lbl);
    }

    private int renderBlockHeaderText(GuiRenderer r, int cx, int y, String label) {
        // Großer weißer Titel (keine Fullbreite-Deko)
        r.drawText(label, cx, y, 0xFFFFFFFF);
        // Decoration 12 px under the title; the next content starts at lineY + 14, i.e. 26 px
        // below y.
        int lineY = y + 12;

        String deco = "----------";
        r.drawText(deco, cx, lineY, COLOR_DIVIDER);
        return lineY + 10 + 4;
    }

    /** View-Block: Header plus Dropdown für den Ansichtsmodus. */
    private int renderViewBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        y = renderBlockHeader(r, cx, y, "purelog.settings.block.view");

        // Label + Dropdown.
        String label = PureSync.textTranslatable("purelog.settings.view.mode").value().getString() + ":";
        // The label is drawn 3 px lower than the dropdown's top so the text sits centred in the 16
        // px row.
        r.drawText(label, cx, y + 3, COLOR_LABEL);
        int labelW = r.textWidth(label);
        int ddX = cx + labelW + 8;
        // The dropdown starts 8 px after the label and may grow to the right edge minus 4 px.
        viewModeDropdown.setBoundsAutoWidth(r, ddX, y, cx + cw - ddX - 4);
        viewModeDropdown.render(r, in);
        // y-Vorschub rechnet die Höhe der offenen Liste mit ein (mind. 16 px Header-H),
        // sonst überdeckt die roll-out Liste die nächste Settings-Sektion.
        y += Math.max(16, viewModeDropdown.openListHeight() + 16) + 4;

        // Extra 14 px between blocks.
        y += 14;
        return y;
    }

    private int renderProfileBlockInner(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        String label = PureSync.textTranslatable("purelog.settings.profile.select").value().getString() + ":";
        r.drawText(label, cx, y + 3, COLOR_LABEL);
        int labelW = r.textWidth(label);
        // Before the dropdown exists only the label is drawn and a 20 px row reserved.
        if (profileDropdown == null) {
            y += 16 + 4;
            return y;
        }
        int ddX = cx + labelW + 8;
        profileDropdown.setBoundsAutoWidth(r, ddX, y, cx + cw - ddX - 4);
        profileDropdown.render(r, in);

        // Edit/New Button nur bei Dev-Mode rechts neben dem Dropdown
        if (isDevModeActive()) {
            int btnX = ddX + profileDropdown.width(r) + 8;
            int btnY = y;
            int btnH = 16;
            // The flags are reset on each frame so mouseClicked only tests a button that was
            // drawn.
            profileEditButtonVisible = false;
            profileNewButtonVisible = false;
            if (profileEditMode) {
                profileEditButtonVisible = false;
                profileNewButtonVisible = false;
            } else {
                int activeId = editClient.getActiveProfileId();
                // A stored id whose profile is gone counts as no real profile, so New is offered
                // instead of Edit.
                boolean hasRealProfile = activeId != 0 && ProfileRegistry.exists(activeId);
                if (hasRealProfile) {
                    profileEditButton.setBoundsLeftAlignedMin(r, btnX, btnY, 16, 60);
                    profileEditButton.render(r, in);
                    profileEditButtonVisible = true;
                    profileNewButtonVisible = false;
                } else {
                    profileNewButton.setBoundsLeftAlignedMin(r, btnX, btnY, 16, 60);
                    profileNewButton.render(r, in);
                    profileNewButtonVisible = true;
                    profileEditButtonVisible = false;
                }
            }
        }

        // The open list height is reserved so an expanded dropdown does not cover the next row;
        // closed, with a list height of 0, the row takes 20 px.
        y += Math.max(16, profileDropdown.openListHeight() + 16) + 4;

        // Dialog rendern, wenn offen
        if (profileEditDialog.isOpen()) {
            profileEditDialog.render(r, in);
        }

        return y;
    }

    private int renderLogBlockInner(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        y = renderSwitchRow(r, in, "latestLogFileEnabled", latestFileSwitch, helpLatest, cx, y, cw, PureSync.textTranslatable("purelog.settings.log.latest.file").value().getString());
        y = renderSwitchRow(r, in, "latestLogMemoryEnabled", latestMemorySwitch, helpLatestMemory, cx, y, cw, PureSync.textTranslatable("purelog.settings.log.latest.memory").value().getString());

        // The warning text depends on whether the latest-log file is still on.
        if (!editClient.isLatestLogMemoryEnabled()) {
            String warnKey = editClient.isLatestLogFileEnabled()
                    ? "purelog.settings.log.latest.memory.warn.withfile"
                    : "purelog.settings.log.latest.memory.warn.only";
            String warn = PureSync.textTranslatable(warnKey).value().getString();
            // y - 16 - 4 + 4 works out to y - 16, which steps back up into the switch row just
            // rendered. The x position is a fixed column at cx + LABEL_W + SWITCH_W + 8.
            r.drawText(warn, cx + LABEL_W + SWITCH_W + 8, y - 16 - 4 + 4, COLOR_WARN);
        }

        y = renderSwitchRow(r, in, "applyFiltersToLatestLog", filterLatestSwitch, helpFilterLatest, cx, y, cw, PureSync.textTranslatable("purelog.settings.log.filterlatest").value().getString());
        y = renderSwitchRow(r, in, "purelogLogEnabled", purelogSwitch, helpPurelog, cx, y, cw, PureSync.textTranslatable("purelog.settings.log.purelog").value().getString());
        y = renderSwitchRow(r, in, "latestLogBackfillEnabled", backfillSwitch, helpBackfill, cx, y, cw, PureSync.textTranslatable("purelog.settings.log.backfill").value().getString());
        y = renderSwitchRow(r, in, "backfillBlockify", backfillBlockifySwitch, helpBackfillBlockify, cx, y, cw, PureSync.textTranslatable("purelog.settings.log.backfill.blockify").value().getString());
        y = renderSwitchRow(r, in, "purelogLogAppend", appendSwitch, helpAppend, cx, y, cw, PureSync.textTranslatable("purelog.settings.log.append").value().getString());
        y = renderSwitchRow(r, in, "purelogLogRotateDaily", rotateSwitch, helpRotate, cx, y, cw, PureSync.textTranslatable("purelog.settings.log.rotate").value().getString());
        y = renderSliderRow(r, in, "purelogLogKeepDays", keepDaysSlider, helpKeepDays, cx, y, cw);
        y = renderSliderRow(r, in, "logViewFontScalePct", logViewFontSlider, helpLogViewFont, cx, y, cw);
        y = renderSwitchRow(r, in, "logTimestampMillis", logTimestampMillisSwitch, helpLogTimestampMillis, cx, y, cw, PureSync.textTranslatable("purelog.settings.log.timestamp.millis").value().getString());
        // logDisplayMode: Env-Icon optional + Dirty-Punkt + Help-Icon in der Label-Zeile
        if (visible("logDisplayMode")) {
            // The display-mode row is laid out by hand because it uses a dropdown rather than a
            // switch or slider.
            boolean advD = UiVisibility.isAutoAdvanced("logDisplayMode");
            int dx = cx;
            if (advD) {
                r.drawTexture(ICON_EXTRA, dx, y + 2, EXTRA_ICON_SIZE, EXTRA_ICON_SIZE, PSTint.WHITE);
                dx += 12 + 4;
            }
            // Space for the dirty dot is always reserved so the label does not shift when it
            // appears.
            int dirtyReserveW = r.textWidth("•") + 2;
            boolean dirty = isOptionDirty("logDisplayMode");
            if (dirty) {
                r.drawText("•", dx, y + 2, COLOR_DIRTY_MARKER);
            }
            dx += dirtyReserveW;
            helpLogDisplayMode.setPosition(dx, y + 2);
            helpLogDisplayMode.render(r, in);
            dx += 18;

            String modeLabel = PureSync.textTranslatable("purelog.settings.log.displaymode").value().getString() + ":";
            r.drawText(modeLabel, dx, y + 3, advD ? COLOR_ADVANCED : COLOR_LABEL);
            int modeLabelW = r.textWidth(modeLabel);
            final int ddX = dx + modeLabelW + 8;
            logDisplayModeDropdown.setLabels(logDisplayModeLabels());
            logDisplayModeDropdown.setBoundsAutoWidth(r, ddX, y, cx + cw - ddX - 4);
            logDisplayModeDropdown.render(r, in);
            // Same reservation rule as the other dropdowns.
            y += Math.max(16, logDisplayModeDropdown.openListHeight() + 16) + 4;
        }
        // Live-mod derivation is the last client row of the block.
        y = renderSwitchRow(r, in, "liveModDerivation", liveModDerivationSwitch, helpLiveModDerivation, cx, y, cw, PureSync.textTranslatable("purelog.settings.log.livemodderivation").value().getString());

        // Server-Overrides (nur mit Server-Bearbeitungsrechten sichtbar)
if (hasServerEditAccess()) {
    // Nochmals Abstand unter Live-MOD-Derivation
    y += 4;
    // Abgeteilte Box für Server-Overrides mit Hintergrund
    final int serverBoxTop = y - 4;
    final int serverBoxLeft = cx;
    final int serverBoxW = cw;
    final int innerCx = cx + 8;
    final int innerCw = cw - 16;
    // Erst Subheading
    y = renderCategorySubheadingText(r, innerCx, y, LangLabel.withLabel("purelog.settings.block.log", "purelog.gui.label.server"));
    // Danach Switches (erste: Server-Override für BACKFILL BLOCKIFY)
    y = renderServerSwitchRow(r, in, "serverBackfillBlockify", serverBackfillBlockifySwitch, helpServerBackfillBlockify, innerCx, y, innerCw, PureSync.textTranslatable("purelog.settings.log.backfill.blockify.server").value().getString());
    y = renderServerSwitchRow(r, in, "serverLogTimestampMillis", serverLogTimestampMillisSwitch, helpServerLogTimestampMillis, innerCx, y, innerCw, PureSync.textTranslatable("purelog.settings.log.timestamp.millis.server").value().getString());
    // Box erst nach den Zeilen zeichnen, wenn ihre Höhe feststeht
    final int serverBoxH = (y - serverBoxTop) + 2;
    // The box fill and border are drawn once the rows are done, because only then is the height
    // known.
    r.drawRect(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, COLOR_SERVER_BOX_BG);
    r.drawBorder(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 1, COLOR_SERVER);
    y += 4; // innerer Abstand
}

        // The gap after the block.
        y += 14; // Abstand nach letzter Bezeichnungszeile im Log-Block
        return y;
    }

    private int renderOverlayClientBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        // Render Block nur, falls mindestens eine Client-Option sichtbar ist
        if (!anyVisible("overlayVisible","overlayFontScalePct","overlayTransparency","overlayWindowMinutes","overlayClientShowFilterHits")) {
            // With every client overlay option hidden in this mode, the block takes no space.
            return cy;
        }
        int y = cy;
        // The heading names the client only when a server block may also appear.
        final String clientHeader = hasServerAccess() ? LangLabel.withLabel("purelog.settings.block.overlay", "purelog.gui.label.client") : LangLabel.withLabel("purelog.settings.block.overlay", null);
        y = renderCategorySubheadingText(r, cx, y, clientHeader);
        y = renderSwitchRow(r, in, "overlayVisible", overlayClientVisibleSwitch, helpOverlayClientVisible, cx, y, cw, PureSync.textTranslatable("purelog.settings.overlay.visible").value().getString());
        y = renderSliderRow(r, in, "overlayFontScalePct", overlayClientFontSlider, helpOverlayClientFont, cx, y, cw);
        y = renderSliderRow(r, in, "overlayTransparency", overlayClientTranspSlider, helpOverlayClientTransp, cx, y, cw);
        y = renderSliderRow(r, in, "overlayWindowMinutes", overlayClientWindowSlider, helpOverlayClientWindow, cx, y, cw);
        // Rendere Filter-Hits Switch für Client-Overlay
        y = renderSwitchRow(r, in, "overlayClientShowFilterHits", overlayClientShowFilterHitsSwitch, helpOverlayClientFilterHits, cx, y, cw, PureSync.textTranslatable("purelog.settings.overlay.filterhits").value().getString());
        final int labelY = y;
        final boolean advSource = isAdvanced("overlaySource");
        int srcLabelX = cx;
        if (advSource) {
            int exX = cx;
            int exY = labelY + 2;
            r.drawTexture(ICON_EXTRA, exX, exY, EXTRA_ICON_SIZE, EXTRA_ICON_SIZE, PSTint.WHITE);
            srcLabelX += 12 + 4;
        }
        srcLabelX += HELP_W + HELP_GAP; // reserve Help column and gap
        helpOverlayClientSource.setPosition(srcLabelX - HELP_W - HELP_GAP, labelY + 2);
        helpOverlayClientSource.render(r, in);
        final String srcLabel = PureSync.textTranslatable("purelog.settings.overlay.source").value().getString() + ":";
        r.drawText(srcLabel, srcLabelX, labelY, advSource ? COLOR_ADVANCED : COLOR_LABEL);
        final int srcLabelW = r.textWidth(srcLabel);
        final int ddX = srcLabelX + srcLabelW + 8;
        // The LATEST entry is disabled while latest-log memory is off; a warning follows if it is
        // still selected.
        final boolean latestEnabled = editClient.isLatestLogMemoryEnabled();
        // Disable the first entry when latestLogMemory is off
        boolean[] disabled = new boolean[]{ !latestEnabled, false };
        // Flag order follows the labels: index 0 LATEST, index 1 PURELOG.
        overlayClientSourceDropdown.setDisabledFlags(disabled);
        overlayClientSourceDropdown.setBoundsAutoWidth(r, ddX, labelY - 1, cx + cw - ddX - 4);
        overlayClientSourceDropdown.render(r, in);
        final int ddW = overlayClientSourceDropdown.width();
        if (editClient.getOverlaySource() == LogOverlaySource.LATEST && !latestEnabled) {
            String warn = PureSync.textTranslatable("purelog.settings.overlay.source.warn.latest").value().getString();
            int warnX = ddX + ddW + 8;
            r.drawText(warn, warnX, labelY + 4, COLOR_WARN);
        }
        y += Math.max(16, overlayClientSourceDropdown.openListHeight() + 16) + 4;
        // Position/Reset controls row
        helpOverlayClientPosition.setPosition(cx, y + 2);
        helpOverlayClientPosition.render(r, in);
        // The position button starts right of its help icon; reset follows 8 px after it.
        int posX = cx + HELP_W + HELP_GAP;
        overlayClientPositionButton.setBoundsLeftAlignedMin(r, posX, y, 16, 60);
        overlayClientPositionButton.render(r, in);
        int resetX = posX + overlayClientPositionButton.width(r) + 8;
        int resetW = overlayClientResetButton.width(r);
        overlayClientResetButton.setBounds(resetX, y, resetW, 16);
        overlayClientResetButton.render(r, in);
        // The 20 px button row, then the block gap.
        y += 20;
        y += 14; // Abstand nach letzter Bezeichnungszeile im Client-Block
        return y;
    }

    private int renderOverlayServerBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        // Without server access no server overlay block is drawn.
        if (!hasServerAccess()) return y;
        // Render Block nur, falls mindestens eine Server-Option sichtbar ist
        if (!anyVisible("overlayServerVisible","overlayServerFontScalePct","overlayServerTransparency","overlayServerWindowMinutes")) {
            return y;
        }
        // Abgeteilte Box für Server-Overlay mit Hintergrund
        final int serverBoxTop = y - 4;
        final int serverBoxLeft = cx;
        final int serverBoxW = cw;
        final int innerCx = cx + 8;
        final int innerCw = cw - 16;
        // Subheading, dann Feldbeschreibung mit Switch, darunter weitere Felder
        y = renderCategorySubheadingText(r, innerCx, y, LangLabel.withLabel("purelog.settings.block.overlay", "purelog.gui.label.server"));
        // Erste Zeile im Server-Block: Overlay sichtbar (visibility) Server-Override
        y = renderSwitchRow(r, in, "overlayServerVisible", overlayServerVisibleSwitch, helpOverlayServerVisible, innerCx, y, innerCw, PureSync.textTranslatable("purelog.settings.overlay.visible").value().getString());
        y = renderSliderRow(r, in, "overlayServerFontScalePct", overlayServerFontSlider, helpOverlayServerFont, innerCx, y, innerCw);
        y = renderSliderRow(r, in, "overlayServerTransparency", overlayServerTranspSlider, helpOverlayServerTransp, innerCx, y, innerCw);
        y = renderSliderRow(r, in, "overlayServerWindowMinutes", overlayServerWindowSlider, helpOverlayServerWindow, innerCx, y, innerCw);
        // Source selector
        final int labelY = y;
        final boolean advSource = isAdvanced("overlayServerSource");
        int srcLabelX = innerCx;
        if (advSource) {
            int exX = innerCx;
            int exY = labelY + 2;
            r.drawTexture(ICON_EXTRA, exX, exY, EXTRA_ICON_SIZE, EXTRA_ICON_SIZE, PSTint.WHITE);
            srcLabelX += 12 + 4;
        }
        srcLabelX += HELP_W + HELP_GAP;
        helpOverlayServerSource.setPosition(srcLabelX - HELP_W - HELP_GAP, labelY + 2);
        helpOverlayServerSource.render(r, in);
        final String srcLabel = PureSync.textTranslatable("purelog.settings.overlay.source").value().getString() + ":";
        r.drawText(srcLabel, srcLabelX, labelY, advSource ? COLOR_ADVANCED : COLOR_LABEL);
        final int srcLabelW = r.textWidth(srcLabel);
        final int ddX = srcLabelX + srcLabelW + 8;
        // Check if server debug log has content
        final boolean debugAvailable = ClientServerLogMirror.size("purelog-debug.log") > 0;
        // The SERVER_DEBUG entry is enabled only once the mirror already holds lines of
        // purelog-debug.log.
        boolean[] disabled = new boolean[]{ false, !debugAvailable };
        overlayServerSourceDropdown.setDisabledFlags(disabled);
        overlayServerSourceDropdown.setBoundsAutoWidth(r, ddX, labelY - 1, cx + cw - ddX - 4);
        overlayServerSourceDropdown.render(r, in);
        final int ddW = overlayServerSourceDropdown.width();
        if (editServer.getOverlayServerSource() == LogOverlaySource.SERVER_DEBUG && !debugAvailable) {
            String warn = PureSync.textTranslatable("purelog.settings.overlay.source.warn.serverdebug").value().getString();
            int warnX = ddX + ddW + 8;
            r.drawText(warn, warnX, labelY + 4, COLOR_WARN);
        }
        y += Math.max(16, overlayServerSourceDropdown.openListHeight() + 16) + 4;
        // Position/Reset row
        helpOverlayServerPosition.setPosition(innerCx, y + 2);
        helpOverlayServerPosition.render(r, in);
        int posX = innerCx + HELP_W + HELP_GAP;
        overlayServerPositionButton.setBoundsLeftAlignedMin(r, posX, y, 16, 60);
        overlayServerPositionButton.render(r, in);
        int resetX = posX + overlayServerPositionButton.width(r) + 8;
        int resetW = overlayServerResetButton.width(r);
        overlayServerResetButton.setBounds(resetX, y, resetW, 16);
        overlayServerResetButton.render(r, in);
        y += 20;

        // Box zeichnen (nach Server-Block)
        final int serverBoxH = (y - serverBoxTop) + 2;
        r.drawRect(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, COLOR_SERVER_BOX_BG);
        r.drawBorder(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 1, COLOR_SERVER);
        y += 14; // Abstand nach letzter Bezeichnungszeile im Server-Block
        return y;
    }

    private int renderNotAusBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        // A colour of -1 has every bit set, i.e. opaque white in ARGB.
        r.drawText(PureSync.textTranslatable("purelog.settings.notaus.client").value().getString(), cx, y, -1); y += 14;
        y = renderNotAusSwitchRow(r, in, notAusSwitch, helpNotAusStatus, cx, y, cw, PureSync.textTranslatable("purelog.settings.notaus.status").value().getString(), "notAusActive");
        if (visible("notAusWindowMinutes")) { y = renderSliderRow(r, in, "notAusWindowMinutes", notAusWindowSlider, helpNotAusWindow, cx, y, cw); }
        if (visible("notAusThreshold")) { y = renderSliderRow(r, in, "notAusThreshold", notAusThresholdSlider, helpNotAusThreshold, cx, y, cw); }
        y += 6;
        // Without server access the block ends with the usual 14 px gap.
        if (!hasServerAccess()) { y += 14; return y; }
        // The server box starts 2 px above its heading and is drawn after the rows.
        int serverBoxTop = y - 2;
        int serverBoxLeft = cx;
        int serverBoxW = cw;
        int innerCx = cx + 8;
        int innerCw = cw - 16;
        // The server heading uses the server accent colour.
        r.drawText(PureSync.textTranslatable("purelog.settings.notaus.server").value().getString(), innerCx, y, COLOR_SERVER); y += 14;
        y = renderNotAusSwitchRow(r, in, serverNotAusSwitch, helpServerNotAusStatus, innerCx, y, innerCw, PureSync.textTranslatable("purelog.settings.notaus.status").value().getString(), "serverNotAusActive");
        if (visible("serverNotAusWindowMinutes")) { y = renderSliderRow(r, in, "serverNotAusWindowMinutes", serverNotAusWindowSlider, helpServerNotAusWindow, innerCx, y, innerCw); }
        if (visible("serverNotAusThreshold")) { y = renderSliderRow(r, in, "serverNotAusThreshold", serverNotAusThresholdSlider, helpServerNotAusThreshold, innerCx, y, innerCw); }
        int serverBoxH = (y - serverBoxTop) + 2;
        r.drawRect(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, COLOR_SERVER_BOX_BG);
        r.drawBorder(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 1, COLOR_SERVER);
        y += 14;
        return y;
    }

    private int renderNotAusSwitchRow(GuiRenderer r, GuiInput in, SwitchWidget sw, HelpIconWidget help, int cx, int cy, int cw, String label, String fieldName) {
        if (sw == null) return cy;
        // Unlike renderSwitchRow, this row is never hidden by the UI mode and never greyed out;
        // its help icon also comes before the dirty dot.
        sw.setEnabled(true);
        int x = cx;
        if (help != null) { help.setPosition(x, cy + 2); help.render(r, in); x += 18; }
        String dirtyMarker = "•";
        int dirtyReserveW = r.textWidth(dirtyMarker) + 2;
        boolean dirty = isOptionDirty(fieldName);
        if (dirty) { r.drawText(dirtyMarker, x, cy + 2, COLOR_DIRTY_MARKER); }
        x += dirtyReserveW;
        r.drawText(label, x, cy + 2, COLOR_LABEL);
        int labelW = r.textWidth(label);
        int swX = x + labelW + 8;
        sw.setPosition(swX, cy);
        sw.render(r, in);
        String stateText = sw.value() ? "AN" : "AUS";
        // State text sits 6 px right of a 32 px switch.
        r.drawText(stateText, swX + 32 + 6, cy + 4, sw.stateTextColor());
        // Row height is at least 16 px plus a 4 px gap.
        return cy + Math.max(16, sw.height()) + 4;
    }

    private int renderDebugBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        y = renderBlockHeader(r, cx, y, "purelog.settings.block.debug");
        y = renderSwitchRow(r, in, "debugReportEnabled", debugReportSwitch, helpDebug, cx, y, cw, PureSync.textTranslatable("purelog.settings.debug.title").value().getString());
        // The target dropdown only exists visually while debug reports are on in the draft.
        if (editClient.isDebugReportEnabled()) {
            String label = PureSync.textTranslatable("purelog.settings.debug.target").value().getString();
            // Returns x shifted past the dot so the label follows it.
            int labelX = drawDirtyMarkerIfNeeded(r, "debugReportTarget", cx, y + 3);
            r.drawText(label, labelX, y + 3, COLOR_LABEL);
            int labelW = r.textWidth(label);
            // The dropdown x is computed from cx and the label width, not from the dot-shifted
            // label x.
            int ddX = cx + labelW + 8;
            debugReportTargetDropdown.setBoundsAutoWidth(r, ddX, y, cx + cw - ddX - 4);
            debugReportTargetDropdown.render(r, in);
            y += Math.max(16, debugReportTargetDropdown.openListHeight() + 16) + 4;
        }
        y += 14;
        return y;
    }

    private boolean isServerOptionDirty(String fieldName) {
        // Compares the live server settings against the snapshot; unlisted fields return false so
        // isOptionDirty can check the client side.
        if (fieldName == null) return false;
        ServerLogSettings realSrv = realServerNew();
        ServerLogSettings snap = this.serverSettingsSnapshot;
        // Without either object nothing counts as dirty.
        if (realSrv == null || snap == null) return false;
        return switch (fieldName) {
            case "serverLogTimestampMillis" -> realSrv.isServerLogTimestampMillis() != snap.isServerLogTimestampMillis();
            case "serverLogDetectionJarScanEnabled" -> realSrv.isServerLogDetectionJarScanEnabled() != snap.isServerLogDetectionJarScanEnabled();
            case "serverLogDetectionBackfillModEnabled" -> realSrv.isServerLogDetectionBackfillModEnabled() != snap.isServerLogDetectionBackfillModEnabled();
            case "serverLogDetectionPseudoModsEnabled" -> realSrv.isServerLogDetectionPseudoModsEnabled() != snap.isServerLogDetectionPseudoModsEnabled();
            case "serverBackfillBlockify" -> realSrv.isServerBackfillBlockify() != snap.isServerBackfillBlockify();
            case "serverNotAusActive" -> realSrv.isServerNotAusActive() != snap.isServerNotAusActive();
            case "serverNotAusWindowMinutes" -> realSrv.getServerNotAusWindowMinutes() != snap.getServerNotAusWindowMinutes();
            case "serverNotAusThreshold" -> realSrv.getServerNotAusThreshold() != snap.getServerNotAusThreshold();
            default -> false;
        };
    }

    private boolean isOptionDirty(String fieldName) {
        if (fieldName == null) return false;
        // Server fields are checked first; a dirty server field short-circuits the client lookup.
        if (isServerOptionDirty(fieldName)) return true;
        LogSettings c = realClient();
        if (c == null) return false;
        LogSettings e = this.editClient;
        if (e == null) return false;
        // The legacy server settings back the server overlay fields; when they are absent those
        // fields report clean.
        LogSettings sr = realServer();
        return switch (fieldName) {
            case "latestLogFileEnabled" -> c.isLatestLogFileEnabled() != e.isLatestLogFileEnabled();
            case "latestLogMemoryEnabled" -> c.isLatestLogMemoryEnabled() != e.isLatestLogMemoryEnabled();
            case "applyFiltersToLatestLog" -> c.isApplyFiltersToLatestLog() != e.isApplyFiltersToLatestLog();
            case "purelogLogEnabled" -> c.isPurelogLogEnabled() != e.isPurelogLogEnabled();
            case "latestLogBackfillEnabled" -> c.isLatestLogBackfillEnabled() != e.isLatestLogBackfillEnabled();
            case "backfillBlockify" -> c.isBackfillBlockify() != e.isBackfillBlockify();
            case "logDetectionJarScanEnabled" -> c.isLogDetectionJarScanEnabled() != e.isLogDetectionJarScanEnabled();
            case "logDetectionBackfillModEnabled" -> c.isLogDetectionBackfillModEnabled() != e.isLogDetectionBackfillModEnabled();
            case "logDetectionPseudoModsEnabled" -> c.isLogDetectionPseudoModsEnabled() != e.isLogDetectionPseudoModsEnabled();
            case "purelogLogAppend" -> c.isPurelogLogAppend() != e.isPurelogLogAppend();
            case "purelogLogRotateDaily" -> c.isPurelogLogRotateDaily() != e.isPurelogLogRotateDaily();
            case "purelogLogKeepDays" -> c.getPurelogLogKeepDays() != e.getPurelogLogKeepDays();
            case "logViewFontScalePct" -> c.getLogViewFontScalePct() != e.getLogViewFontScalePct();
            case "latestLogReductionEnabled" -> c.isLatestLogReductionEnabled() != e.isLatestLogReductionEnabled();
            case "purelogLogReductionEnabled" -> c.isPurelogLogReductionEnabled() != e.isPurelogLogReductionEnabled();
            case "filterStoreReductionEnabled" -> c.isFilterStoreReductionEnabled() != e.isFilterStoreReductionEnabled();
            case "serverLogsReduced" -> c.isServerLogsReduced() != e.isServerLogsReduced();
            case "debugReportEnabled" -> c.isDebugReportEnabled() != e.isDebugReportEnabled();
            case "debugReportTarget" -> c.getDebugReportTarget() != e.getDebugReportTarget();
            case "rememberColumnSort" -> c.isRememberColumnSort() != e.isRememberColumnSort();
            case "persistDropdownSelections" -> c.isPersistDropdownSelections() != e.isPersistDropdownSelections();
            case "logTimestampMillis" -> c.isLogTimestampMillis() != e.isLogTimestampMillis();
            case "logDisplayMode" -> c.getLogDisplayMode() != e.getLogDisplayMode();
            case "liveModDerivation" -> c.isLiveModDerivation() != e.isLiveModDerivation();
            case "filterListProfileStatusFilter" -> c.getFilterListProfileStatusFilter() != e.getFilterListProfileStatusFilter();
            case "filterListUserStatusFilter" -> c.getFilterListUserStatusFilter() != e.getFilterListUserStatusFilter();
            case "overlayVisible" -> c.isOverlayVisible() != e.isOverlayVisible();
            case "overlayFontScalePct" -> c.getOverlayFontScalePct() != e.getOverlayFontScalePct();
            case "overlayTransparency" -> c.getOverlayTransparency() != e.getOverlayTransparency();
            case "overlayWindowMinutes" -> c.getOverlayWindowMinutes() != e.getOverlayWindowMinutes();
            case "overlaySource" -> c.getOverlaySource() != e.getOverlaySource();
            case "overlayClientShowFilterHits" -> c.isOverlayClientShowFilterHits() != e.isOverlayClientShowFilterHits();
            case "overlayServerVisible" -> sr != null && sr.isOverlayServerVisible() != editServer.isOverlayServerVisible();
            case "overlayServerFontScalePct" -> sr != null && sr.getOverlayServerFontScalePct() != editServer.getOverlayServerFontScalePct();
            case "overlayServerTransparency" -> sr != null && sr.getOverlayServerTransparency() != editServer.getOverlayServerTransparency();
            case "overlayServerWindowMinutes" -> sr != null && sr.getOverlayServerWindowMinutes() != editServer.getOverlayServerWindowMinutes();
            case "overlayServerSource" -> sr != null && sr.getOverlayServerSource() != editServer.getOverlayServerSource();
            case "notAusActive" -> c.isNotAusActive() != e.isNotAusActive();
            case "notAusWindowMinutes" -> c.getNotAusWindowMinutes() != e.getNotAusWindowMinutes();
            case "notAusThreshold" -> c.getNotAusThreshold() != e.getNotAusThreshold();
            default -> false;
        };
    }

    private int drawDirtyMarkerIfNeeded(GuiRenderer r, String fieldName, int x, int y) {
        // A clean field returns x unchanged and draws nothing.
        if (!isOptionDirty(fieldName)) return x;
        String marker = "•";
        r.drawText(marker, x, y, COLOR_DIRTY_MARKER);
        return x + r.textWidth(marker) + 2;
    }

    private static boolean isDevModeActive() {
        PureLog mod = PureLog.getInstance();
        // Dev mode is read from the live client settings, not from the draft.
        if (mod != null && mod.getClientLogSettings() != null) return mod.getClientLogSettings().isDevMode();
        return false;
    }

    private static boolean hasServerAccess() {
        try {
            // Same world checks as hasServerEditAccess; any exception counts as no access.
            if (!PureSync.isInWorld() || PureSync.isLocalServer()) return false;
        } catch (Throwable ignored) {
            return false;
        }
        // This checks general server access, which gates the overlay and not-aus server blocks,
        // rather than edit rights.
        if (ClientServerAccess.isKnown()) return ClientServerAccess.hasServerAccess();
        PureLog mod = PureLog.getInstance();
        if (mod == null) return false;
        SimulationState sim = mod.getSimulation();
        return sim != null && sim.hasServerAccess();
    }

    private void renderResetButtonInline(GuiRenderer r, GuiInput in, SliderWidget sl, ButtonWidget btn, int cx, int cy, int cw) {
        if (btn == null) return;
        if (sl == null) return;
        // The slider geometry is recomputed the same way renderSliderRow does, so the button lands
        // 8 px right of the slider's end.
        int sliderX = cx + HELP_W + HELP_GAP;
        int sliderMax = sl.maxWidth();
        int sliderW = Math.min(cw - 18, sliderMax);
        int sliderH = 22;
        int btnW = btn.width(r);
        int btnH = 16;
        int btnX = sliderX + sliderW + 8;
        int btnY = cy + 3;
        btn.setBounds(btnX, btnY, btnW, btnH);
        btn.render(r, in);
    }

    // Small word-wrap helper: splits text into lines that fit within maxWidth
    private static List<String> wrapText(GuiRenderer r, String text, int maxWidth) {
        // Greedy word wrap on single spaces; a word wider than maxWidth gets its own line and is
        // not split.
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // Example: "a bb ccc" with room for 4 characters wraps to "a bb" and "ccc".
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String wd : words) {
            String cand = line.length() == 0 ? wd : line + " " + wd;
            if (r.textWidth(cand) <= maxWidth) {
                line.setLength(0);
                line.append(cand);
            } else {
                // The current line is flushed before a word that would overflow starts a new one.
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0);
                line.append(wd);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    // Draw word-wrapped text at x,y within maxWidth; returns pixel height used
    private int drawWrappedText(GuiRenderer r, String text, int x, int y, int maxWidth, int color) {
        // Empty text uses no height.
        if (text == null || text.isEmpty()) return 0;
        int lineH = r.textHeight() + 2;
        // Fast path: text that fits is drawn as a single line.
        if (r.textWidth(text) <= maxWidth) {
            r.drawText(text, x, y, color);
            return lineH;
        }
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int lineY = y;
        for (String wd : words) {
            String cand = line.length() == 0 ? wd : line + " " + wd;
            if (r.textWidth(cand) <= maxWidth) {
                line.setLength(0);
                line.append(cand);
            } else {
                if (line.length() > 0) {
                    r.drawText(line.toString(), x, lineY, color);
                    lineY += lineH;
                }
                line.setLength(0);
                line.append(wd);
            }
        }
        if (line.length() > 0) {
            r.drawText(line.toString(), x, lineY, color);
            lineY += lineH;
        }
        // Height is lines × (textHeight + 2); e.g. 3 lines of 9 px text give 33.
        return lineY - y; // pixels used
    }

    private boolean isGreyedOut(String fieldName) {
        if (fieldName == null) return false;
        return switch (fieldName) {
            // Client blockify and backfill-mod are greyed while backfill is off in the draft.
            case "backfillBlockify", "logDetectionBackfillModEnabled" -> !this.editClient.isLatestLogBackfillEnabled();
            case "serverBackfillBlockify", "serverLogDetectionBackfillModEnabled" -> {
                ServerLogSettings srv = realServerNew();
                // Server options depend on the live server backfill flag; no server settings means
                // not greyed.
                yield srv != null && !srv.isServerLatestLogBackfillEnabled();
            }
            default -> false;
        };
    }

    private int renderSwitchRow(GuiRenderer r, GuiInput in, String fieldName, SwitchWidget sw, HelpIconWidget help, int cx, int cy, int cw, String label) {
        // Hidden fields return cy, so they take no vertical space.
        if (sw == null) return cy; if (!visible(fieldName)) return cy;
        boolean adv = UiVisibility.isAutoAdvanced(fieldName);
        int x = cx;
        // The advanced icon shifts everything after it by 16 px.
        if (adv) { r.drawTexture(ICON_EXTRA, x, cy + 2, EXTRA_ICON_SIZE, EXTRA_ICON_SIZE, PSTint.WHITE); x += 16; }
        String dirtyMarker = "•";
        // The dirty slot is always reserved so labels line up whether or not the dot is drawn.
        int dirtyReserveW = r.textWidth(dirtyMarker) + 2;
        boolean dirty = isOptionDirty(fieldName);
        if (dirty) { r.drawText(dirtyMarker, x, cy + 2, COLOR_DIRTY_MARKER); }
        x += dirtyReserveW;
        if (help != null) { help.setPosition(x, cy + 2); help.render(r, in); x += 18; }
        // 72 px are reserved right of the label for the switch and its state text.
        int switchReserve = 72;
        // The label gets at least 60 px even on very narrow panels.
        int availableForLabel = Math.max(60, cx + cw - x - switchReserve - 8);
        int labelH = drawWrappedText(r, label, x, cy + 2, availableForLabel, adv ? COLOR_ADVANCED : COLOR_LABEL);
        // The switch follows the label's actual width, capped at the wrap width.
        int labelW = Math.min(availableForLabel, r.textWidth(label));
        int swX = x + labelW + 8;
        sw.setPosition(swX, cy);
        // A greyed-out switch is disabled but still shows its stored value.
        sw.setEnabled(!isGreyedOut(fieldName));
        sw.render(r, in);
        String stateText = sw.value() ? "AN" : "AUS";
        r.drawText(stateText, swX + 32 + 6, cy + 4, sw.stateTextColor());
        // The row grows for wrapped labels; e.g. two lines of 11 px give 22, so the method returns
        // cy + 26.
        int rowH = Math.max(Math.max(16, sw.height()), labelH);
        return cy + rowH + 4;
    }

    private int renderSliderRow(GuiRenderer r, GuiInput in, String fieldName, SliderWidget sl, HelpIconWidget help, int cx, int cy, int cw) {
        // Same visibility rule as switch rows.
        if (sl == null) return cy; if (!visible(fieldName)) return cy;
        boolean adv = UiVisibility.isAutoAdvanced(fieldName);
        int x = cx;
        if (adv) { r.drawTexture(ICON_EXTRA, x, cy + 2, EXTRA_ICON_SIZE, EXTRA_ICON_SIZE, PSTint.WHITE); x += 16; }
        String dirtyMarker = "•";
        int dirtyReserveW = r.textWidth(dirtyMarker) + 2;
        boolean dirty = isOptionDirty(fieldName);
        if (dirty) { r.drawText(dirtyMarker, x, cy + 2, COLOR_DIRTY_MARKER); }
        x += dirtyReserveW;
        // The help icon does not advance x here; the slider offset of HELP_W + HELP_GAP leaves its
        // room.
        if (help != null) { help.setPosition(x, cy + 2); help.render(r, in); }
        int sliderX = x + HELP_W + HELP_GAP;
        int sliderMax = sl.maxWidth();
        // Width is capped by the remaining row width and by the slider's own maximum.
        int sliderW = Math.min(cw - (sliderX - cx), sliderMax);
        int sliderH = 22;
        // Configure appearance based on advanced flag
        sl.setLabelColor(adv ? COLOR_ADVANCED : COLOR_LABEL);
        sl.setValueColor(0xFFFFFFFF);
        sl.setBounds(sliderX, cy, sliderW, sliderH);
        sl.render(r, in);
        // Every slider row uses a fixed pitch of 22 + 6 = 28 px.
        return cy + sliderH + 4 + 2;
    }

    private int estimateContentHeight(GuiRenderer r) {
        // A fixed sum of per-row pixel guesses, independent of the active category, used only
        // until the first real measurement; the total is 914 px, or 974 in dev mode.
        int h = 4;
        h += 26;
        h += 120;
        h += 56;
        h += 40;
        h += 14;
        h += 26;
        h += 20;
        h += 84;
        h += 40;
        h += 20;
        h += 14;
        h += 26;
        h += 20;
        h += 84;
        h += 40;
        h += 20;
        h += 14;
        h += 26;
        h += 14;
        h += 20;
        h += 56;
        h += 6;
        h += 14;
        h += 20;
        h += 56;
        h += 14;
        // Dev mode adds 60 px for the profile buttons row.
        if (isDevModeActive()) { h += 26; h += 20; h += 14; }
        h += 20;
        return h;
    }


    /**
     * Per-row hit areas for the client rows' delete buttons. Indices match positions in
     * pseudoModRows.
     * store absolute icon coordinates on each render so hover detection knows where each icon is drawn
     */
    private final int[] rowDelX = new int[512];
    private final int[] rowDelY = new int[512];
    /**
     * Written as 12 for each drawn client row together with the coordinate arrays.
     */
    private int rowDelW = 12;
    private int rowDelH = 12;
    private final int[] rowEditX = new int[512];
    private final int[] rowEditY = new int[512];
    private int rowEditW = 12;
    private int rowEditH = 12;

    // Status-Meldung unten mittig; nach 2 s blendet sie in 500 ms aus.
    private void renderStatus(GuiRenderer renderer, int x, int y, int w, int h) {
        // No message set means nothing to draw.
        if (statusKey == null) return;
        long age = System.currentTimeMillis() - statusSetAtMs;
        // An expired message is cleared here, so another call to setStatus is needed to show a new
        // one.
        if (age >= STATUS_DURATION_MS) {
            statusKey = null;
            return;
        }
        int alpha;
        // The fade starts after 2000 ms.
        if (age > 2000L) {
            long rest = STATUS_DURATION_MS - age;
            // Example: age 2250 ms leaves 250 ms, so alpha = 250 × 255 / 500 = 127.
            alpha = (int) (rest * 255L / 500L);
        } else {
            alpha = 255;
        }
        String text = PureSync.textTranslatable(statusKey).value().getString();
        // Alpha is shifted into the top byte over a fixed RGB value.
        int bgArgb = alpha << 24 | 0x101010;
        int textArgb = alpha << 24 | 0xffd060;
        int borderArgb = alpha << 24 | 0xffffff;
        int cx = x + w / 2;
        // The box centre sits 24 px above the bottom of the given area; render passes y + 10 and
        // the scroll-view height.
        int cy = y + h - 24;
        int tw = renderer.textWidth(text) + 16;
        int th = renderer.textHeight() + 10;
        int boxX = cx - tw / 2;
        int boxY = cy - th / 2;
        renderer.drawRect(boxX, boxY, tw, th, bgArgb);
        renderer.drawBorder(boxX, boxY, tw, th, 1, borderArgb);
        renderer.drawText(text, boxX + 8, boxY + 5, textArgb);
    }

    // ==================== TabView API ====================

    @Override
    public boolean mouseClicked(GuiInput input, GuiRenderer renderer, int x, int y, int w, int h) {
        // Preview blockiert alle Klicks.
        if (isPreviewActive()) {
            // X/Y-Eingabe laeuft ueber keyPressed.
            return false;
        }

        // Widgets do not exist before the first render; such clicks are not consumed.
        if (latestFileSwitch == null) return false;

        // Sidebar-Klicks zuerst (Kategorie-Wahl).
        if (sidebar != null && sidebar.mouseClicked(input)) return true;

        // Header-Buttons.
        if (input.wasLeftClick(headCloseX, headCloseY, headCloseW, headCloseH)) {
            // Closing is delegated to the hook installed through setOnCloseRequested.
            requestCloseSettings();
            return true;
        }
        // The Save and Discard areas only count while dirty, which matches their dimmed look.
        if (isDirty() && input.wasLeftClick(headSaveX, headSaveY, headSaveW, headSaveH)) {
            onSaveClicked();
            return true;
        }
        if (isDirty() && input.wasLeftClick(headDiscardX, headDiscardY, headDiscardW, headDiscardH)) {
            onDiscardClicked();
            return true;
        }

        // Profile-Dialoge blockieren alles andere.
        if (profileEditDialog.isOpen()) {
            // While a profile dialog is open it gets the click and nothing behind it reacts.
            profileEditDialog.mouseClicked(input, renderer);
            return true;
        }
        if (profileSwitchDialog.isOpen()) {
            profileSwitchDialog.mouseClicked(input);
            return true;
        }

        // Tab-abhaengig: nur die editierbaren Widgets der aktiven Kategorie klicken.
        if (CAT_GENERAL.equals(activeCategory)) {
            // Only the active category's widgets are tested, so hidden widgets whose bounds are
            // stale cannot take clicks.
            if (viewModeDropdown != null && viewModeDropdown.mouseClicked(input)) return true;
            if (profileDropdown != null && profileDropdown.mouseClicked(input)) return true;
            // The Edit and New buttons respond only in dev mode outside edit mode, and only if
            // drawn last frame.
            if (isDevModeActive() && !profileEditMode) {
                if (profileEditButtonVisible && profileEditButton.mouseClicked(input)) return true;
                if (profileNewButtonVisible && profileNewButton.mouseClicked(input)) return true;
            }
            // Switches are tested in drawing order; the first one that claims the click wins.
            if (latestFileSwitch.mouseClicked(input)) return true;
            if (latestMemorySwitch.mouseClicked(input)) return true;
            if (filterLatestSwitch.mouseClicked(input)) return true;
            if (purelogSwitch.mouseClicked(input)) return true;
            if (backfillSwitch.mouseClicked(input)) return true;
            if (backfillBlockifySwitch.mouseClicked(input)) return true;
            if (appendSwitch.mouseClicked(input)) return true;
            if (rotateSwitch.mouseClicked(input)) return true;
            if (keepDaysSlider.mouseClicked(input)) return true;
            if (logViewFontSlider.mouseClicked(input)) return true;
            if (debugReportSwitch.mouseClicked(input)) return true;
            if (debugReportTargetDropdown != null && debugReportTargetDropdown.mouseClicked(input)) return true;
            if (logTimestampMillisSwitch != null && logTimestampMillisSwitch.mouseClicked(input)) return true;
            if (logDisplayModeDropdown != null && logDisplayModeDropdown.mouseClicked(input)) return true;
            if (liveModDerivationSwitch != null && liveModDerivationSwitch.mouseClicked(input)) return true;
            // Server-Switches nur mit Server-Bearbeitungsrecht.
            if (hasServerEditAccess() && serverLogTimestampMillisSwitch != null
                    && serverLogTimestampMillisSwitch.mouseClicked(input)) return true;
            if (hasServerEditAccess() && serverBackfillBlockifySwitch != null
                    && serverBackfillBlockifySwitch.mouseClicked(input)) return true;
            // Any click in this category is consumed even when no widget reacted.
            if (scrollbar.mouseClicked(input)) return true;
            return true; // Klick im Inhaltsbereich geschluckt (kein Durchschlag auf andere Widgets)
        }

        // Client and server overlay widgets are all tested; server ones only have bounds if their
        // block was drawn.
        if (CAT_OVERLAY.equals(activeCategory)) {
            // Client-Box
            if (overlayClientVisibleSwitch.mouseClicked(input)) return true;
            if (overlayClientFontSlider.mouseClicked(input)) return true;
            if (overlayClientTranspSlider.mouseClicked(input)) return true;
            if (overlayClientWindowSlider.mouseClicked(input)) return true;
            if (overlayClientSourceDropdown.mouseClicked(input)) return true;
            if (overlayClientPositionButton.mouseClicked(input)) return true;
            if (overlayClientResetButton.mouseClicked(input)) return true;
            if (overlayClientShowFilterHitsSwitch.mouseClicked(input)) return true;
            // Server-Box
            if (overlayServerVisibleSwitch.mouseClicked(input)) return true;
            if (overlayServerFontSlider.mouseClicked(input)) return true;
            if (overlayServerTranspSlider.mouseClicked(input)) return true;
            if (overlayServerWindowSlider.mouseClicked(input)) return true;
            if (overlayServerSourceDropdown.mouseClicked(input)) return true;
            if (overlayServerPositionButton.mouseClicked(input)) return true;
            if (overlayServerResetButton.mouseClicked(input)) return true;
            if (scrollbar.mouseClicked(input)) return true;
            return true;
        }

        if (CAT_NOTAUS.equals(activeCategory)) {
            // The switch callback has already written the draft; this branch only logs the states.
            if (notAusSwitch.mouseClicked(input)) {
                PureLog modDbg = PureLog.getInstance();
                boolean editVal = editClient.isNotAusActive();
                boolean realVal = modDbg != null && modDbg.getClientLogSettings() != null
                        ? modDbg.getClientLogSettings().isNotAusActive() : false;
                boolean filterBlocked = modDbg != null && modDbg.getClientFilter() != null
                        ? modDbg.getClientFilter().isNotAusBlocked() : false;
                notAusDebug("Switch geklickt. editClient=" + editVal
                        + " real=" + realVal
                        + " filter=" + filterBlocked
                        + " isDirty=" + isDirty());
                return true;
            }
            // The server not-aus widgets write straight into the live server settings.
            if (serverNotAusSwitch.mouseClicked(input)) return true;
            if (notAusWindowSlider.mouseClicked(input)) return true;
            if (notAusThresholdSlider.mouseClicked(input)) return true;
            if (serverNotAusWindowSlider.mouseClicked(input)) return true;
            if (serverNotAusThresholdSlider.mouseClicked(input)) return true;
            // A threshold slider in typing mode gets a second chance at the click, e.g. to end
            // editing.
            if (notAusThresholdSlider.isEditing() && notAusThresholdSlider.mouseClicked(input)) return true;
            if (serverNotAusThresholdSlider.isEditing() && serverNotAusThresholdSlider.mouseClicked(input)) return true;
            if (scrollbar.mouseClicked(input)) return true;
            return true;
        }

        // Log-detection clicks: switches first, then the add button, the rows, the row icons and
        // the list scrollbar.
        if (CAT_LOGDETECTION.equals(activeCategory)) {
            // Switches und Pseudo-Mod-Liste nehmen Maus-Klicks entgegen.
            if (logDetectionBackfillModSwitch != null && logDetectionBackfillModSwitch.mouseClicked(input))
                return true;
            if (logDetectionJarScanSwitch != null && logDetectionJarScanSwitch.mouseClicked(input))
                return true;
            if (logDetectionPseudoModsSwitch != null && logDetectionPseudoModsSwitch.mouseClicked(input))
                return true;
            // Pseudo-Mod-Liste: "+ Hinzufuegen", pro Zeile Bearbeiten-Klick zum Focus wechseln
            // und Loesch-Klick zum Entfernen (anschliessend Liste neu bauen).
            boolean pseudoEnabled = editClient.isLogDetectionPseudoModsEnabled();
            // The add button only works while the client pseudo-mod master switch is on.
            if (pseudoEnabled && pseudoModAddButton != null && pseudoModAddButton.mouseClicked(input))
                return true;
            // Erst den Klick-Fokus aller sichtbaren Text-Boxen loesen, dann erst `mouseClicked`
            // an jede Reihe — sonst koennten zwei Reihen gleichzeitig "focused" liegen.
            if (pseudoEnabled) {
                // Empty unfocused rows are pruned before focus is cleared, so only rows with text
                // remain clickable.
                cleanupEmptyPseudoModRows();
                for (PseudoModRow row : pseudoModRows) row.box.setFocused(false);
                for (PseudoModRow row : pseudoModRows) {
                    if (row.box.mouseClicked(input, renderer)) return true;
                }
            }
            // Bounded by both the row count and the hit-box array length, so rows beyond the 512th
            // get no delete or edit hit area. Only rows drawn in the last frame are tested.
            for (int i = pseudoModFirstVisibleRow; i < pseudoModVisibleRowEnd && i < pseudoModRows.size() && i < rowDelX.length; i++) {
                // The delete icon removes exactly this row after syncing the others.
                if (input.wasLeftClick(rowDelX[i], rowDelY[i], rowDelW, rowDelH)) {
                    // Loeschen nur bei aktivem Masterschalter.
                    if (!pseudoEnabled) return true;
                    // Syncing before removal keeps text typed into other rows through the rebuild.
                    applyPseudoModRowsToEditClient();
                    int removeIdx = i;
                    if (removeIdx < pseudoModRows.size()) pseudoModRows.remove(removeIdx);
                    applyPseudoModRowsToEditClient();
                    // The rebuild resets the list scroll to the top and clears focus.
                    rebuildPseudoModRows();
                    return true;
                }
                if (input.wasLeftClick(rowEditX[i], rowEditY[i], rowEditW, rowEditH)) {
                    if (!pseudoEnabled) return true;
                    // The edit icon moves focus to its row only.
                    for (int j = 0; j < pseudoModRows.size(); j++) {
                        pseudoModRows.get(j).box.setFocused(j == i);
                    }
                    return true;
                }
            }
            // Only a visible, enabled list scrollbar takes the click.
            if (pseudoEnabled && pseudoModScrollbar != null && pseudoModScrollbar.mouseClicked(input)) return true;
            // Server-Erkennung nur mit Server-Bearbeitungsrecht.
            if (hasServerEditAccess()) {
                // Server detection widgets are only clickable with server edit access.
                if (serverLogDetectionBackfillModSwitch != null && serverLogDetectionBackfillModSwitch.mouseClicked(input))
                    return true;
                if (serverLogDetectionJarScanSwitch != null && serverLogDetectionJarScanSwitch.mouseClicked(input))
                    return true;
                if (serverLogDetectionPseudoModsSwitch != null && serverLogDetectionPseudoModsSwitch.mouseClicked(input))
                    return true;
                // Server-Timestamps-Toggle.
                if (serverLogTimestampMillisSwitch != null && serverLogTimestampMillisSwitch.mouseClicked(input))
                    return true;
                // Pseudo-Mod-Liste des Servers — gleiches Muster wie der Client-Block.
                ServerLogSettings srv = realServerNew();
                // Server row actions depend on the live server pseudo-mod switch.
                boolean srvPseudoEnabled = srv != null && srv.isServerLogDetectionPseudoModsEnabled();
                if (srvPseudoEnabled && serverPseudoModAddButton != null && serverPseudoModAddButton.mouseClicked(input))
                    return true;
                if (srvPseudoEnabled) {
                    cleanupEmptyServerPseudoModRows();
                    for (PseudoModRow row : serverPseudoModRows) row.box.setFocused(false);
                    for (PseudoModRow row : serverPseudoModRows) {
                        if (row.box.mouseClicked(input, renderer)) return true;
                    }
                }
                // Unlike the client list, every server row index is tested, not only the visible
                // range.
                for (int i = 0; i < serverPseudoModRows.size() && i < serverRowDelX.length; i++) {
                    if (input.wasLeftClick(serverRowDelX[i], serverRowDelY[i], serverRowDelW, serverRowDelH)) {
                        if (!srvPseudoEnabled) return true;
                        applyServerPseudoModRowsToServerSettings();
                        int removeIdx = i;
                        if (removeIdx < serverPseudoModRows.size()) serverPseudoModRows.remove(removeIdx);
                        applyServerPseudoModRowsToServerSettings();
                        rebuildServerPseudoModRows();
                        return true;
                    }
                    if (input.wasLeftClick(serverRowEditX[i], serverRowEditY[i], serverRowEditW, serverRowEditH)) {
                        if (!srvPseudoEnabled) return true;
                        for (int j = 0; j < serverPseudoModRows.size(); j++) {
                            serverPseudoModRows.get(j).box.setFocused(j == i);
                        }
                        return true;
                    }
                }
                if (srvPseudoEnabled && serverPseudoModScrollbar != null
                        && serverPseudoModScrollbar.mouseClicked(input)) return true;
            }
            if (scrollbar.mouseClicked(input)) return true;
            return true;
        }

        // Performance: three client reduction switches plus the server-log cache switch.
        if (CAT_PERFORMANCE.equals(activeCategory)) {
            // Drei Reduktions-Switches sowie der Server-Logs-Cache-Switch.
            if (latestLogReductionSwitch != null && latestLogReductionSwitch.mouseClicked(input))
                return true;
            if (purelogLogReductionSwitch != null && purelogLogReductionSwitch.mouseClicked(input))
                return true;
            if (filterStoreReductionSwitch != null && filterStoreReductionSwitch.mouseClicked(input))
                return true;
            if (serverLogsLocalCacheSwitch != null && serverLogsLocalCacheSwitch.mouseClicked(input))
                return true;
            if (scrollbar.mouseClicked(input)) return true;
            return true;
        }

        // Filter lists: two status dropdowns and two switches.
        if (CAT_FILTERLISTS.equals(activeCategory)) {
            // Status-Filter-Dropdowns, Persistenz-Switch und Spaltensortierungs-Switch.
            if (filterListProfileStatusDropdown != null && filterListProfileStatusDropdown.mouseClicked(input)) return true;
            if (filterListUserStatusDropdown != null && filterListUserStatusDropdown.mouseClicked(input)) return true;
            if (persistDropdownSelectionsSwitch != null && persistDropdownSelectionsSwitch.mouseClicked(input))
                return true;
            if (rememberColumnSortSwitch != null && rememberColumnSortSwitch.mouseClicked(input))
                return true;
            if (scrollbar.mouseClicked(input)) return true;
            return true;
        }

        // The dashboard category only takes scrollbar clicks.
        if (CAT_DASHBOARD.equals(activeCategory)) {
            if (scrollbar.mouseClicked(input)) return true;
            return true;
        }

        // Uebrige Kategorien: nur die Scrollbar.
        if (scrollbar.mouseClicked(input)) return true;
        // Remaining categories consume the click as well.
        return true;
    }

    @Override
    public boolean mouseScrolled(GuiInput input, double delta) {
        // One wheel notch (delta 1.0) moves the content 20 px; a positive delta scrolls toward the
        // top.
        int step = (int) (-delta * 20);
        scrollbar.scrollBy(step);
        scrollOffsetPx = scrollbar.offsetPx();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // An open edit dialog gets all keys.
        if (profileEditDialog.isOpen()) return profileEditDialog.keyPressed(key, scan, mods);
        if (profileSwitchDialog.isOpen()) { profileSwitchDialog.keyPressed(key, scan, mods); return true; }
        // During the preview only the coordinate boxes take keys.
        if (isPreviewActive()) {
            if (key == 257 // ENTER
                    && (previewClientXBox.isFocused() || previewClientYBox.isFocused()
                        || previewServerXBox.isFocused() || previewServerYBox.isFocused())) {
                applyXYFromBoxes();
                return true;
            }
            // Keys reach only the focused box.
            if (previewClientXBox.isFocused() && previewClientXBox.keyPressed(key, mods)) return true;
            if (previewClientYBox.isFocused() && previewClientYBox.keyPressed(key, mods)) return true;
            if (previewServerXBox.isFocused() && previewServerXBox.keyPressed(key, mods)) return true;
            if (previewServerYBox.isFocused() && previewServerYBox.keyPressed(key, mods)) return true;
            // Unhandled keys return false during the preview.
            return false;
        }
        // Notaus-Schwellen-Eingabe wird nur weitergereicht, wenn die Box gerade im
        // Bearbeiten-Modus ist.
        if (notAusThresholdSlider.isEditing() && notAusThresholdSlider.keyPressed(key, mods)) return true;
        // The server threshold input is checked after the client one.
        if (serverNotAusThresholdSlider.isEditing() && serverNotAusThresholdSlider.keyPressed(key, mods)) return true;
        // Pseudo-Mod-Textfelder: nur wenn Masterschalter aktiv.
        for (PseudoModRow row : pseudoModRows) {
            // The loop exits on its first pass when the master switch is off, so no row gets keys.
            if (!editClient.isLogDetectionPseudoModsEnabled()) break;
            if (row.box.isFocused() && row.box.keyPressed(key, mods)) {
                // After an Enter the row text is committed to the draft and the row loses focus.
                if (key == 257 || key == 335) {
                    // ENTER/NUMPAD-ENTER: Commit + Fokus verlassen.
                    applyPseudoModRowsToEditClient();
                    row.box.setFocused(false);
                }
                return true;
            }
        }
        // Server-Pseudo-Mod-Liste — Pendant zum Client-Block.
        de.vallenix.purelog.core.ServerLogSettings srvKey = realServerNew();
        // The server rows follow the live server switch rather than a draft.
        if (srvKey != null && srvKey.isServerLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : serverPseudoModRows) {
                if (row.box.isFocused() && row.box.keyPressed(key, mods)) {
                    if (key == 257 || key == 335) {
                        applyServerPseudoModRowsToServerSettings();
                        row.box.setFocused(false);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Input routing
    // -----------------------------------------------------------------------

    @Override
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        // The dialog decides itself whether it handled the ctrl key.
        if (profileEditDialog.isOpen()) return profileEditDialog.keyPressedWithCtrl(key, in);
        // An open switch dialog swallows all ctrl keys.
        if (profileSwitchDialog.isOpen()) return true;
        if (isPreviewActive()) {
            if (previewClientXBox.isFocused() && previewClientXBox.keyPressedWithCtrl(key, in)) return true;
            if (previewClientYBox.isFocused() && previewClientYBox.keyPressedWithCtrl(key, in)) return true;
            if (previewServerXBox.isFocused() && previewServerXBox.keyPressedWithCtrl(key, in)) return true;
            if (previewServerYBox.isFocused() && previewServerYBox.keyPressedWithCtrl(key, in)) return true;
            // During the preview every ctrl key is consumed, handled or not.
            return true;
        }
        // Ctrl keys reach pseudo-mod rows only while the master switch is on.
        if (editClient.isLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : pseudoModRows) {
                if (row.box.isFocused() && row.box.keyPressedWithCtrl(key, in)) return true;
            }
        }
        ServerLogSettings srvCtrl = realServerNew();
        if (srvCtrl != null && srvCtrl.isServerLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : serverPseudoModRows) {
                if (row.box.isFocused() && row.box.keyPressedWithCtrl(key, in)) return true;
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // An open edit dialog gets all typed characters.
        if (profileEditDialog.isOpen()) return profileEditDialog.charTyped(c, mods);
        if (profileSwitchDialog.isOpen()) return true;
        if (isPreviewActive()) {
            if (previewClientXBox.isFocused() && previewClientXBox.charTyped(c)) return true;
            if (previewClientYBox.isFocused() && previewClientYBox.charTyped(c)) return true;
            if (previewServerXBox.isFocused() && previewServerXBox.charTyped(c)) return true;
            if (previewServerYBox.isFocused() && previewServerYBox.charTyped(c)) return true;
            // Characters typed outside a focused box are ignored during the preview.
            return false;
        }
        // A threshold slider in typing mode takes characters before the rows.
        if (notAusThresholdSlider.isEditing() && notAusThresholdSlider.charTyped(c)) return true;
        if (serverNotAusThresholdSlider.isEditing() && serverNotAusThresholdSlider.charTyped(c)) return true;
        // Pseudo-mod rows take characters only while the master switch is on.
        if (editClient.isLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : pseudoModRows) {
                if (row.box.isFocused() && row.box.charTyped(c)) return true;
            }
        }
        ServerLogSettings srvChar = realServerNew();
        if (srvChar != null && srvChar.isServerLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : serverPseudoModRows) {
                if (row.box.isFocused() && row.box.charTyped(c)) return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTextFieldFocused() {
        // An open profile edit dialog owns keyboard focus.
        if (profileEditDialog.isOpen()) return profileEditDialog.isTextFieldFocused();
        // During the preview only the coordinate boxes count as text fields.
        if (isPreviewActive()) {
            return previewClientXBox.isFocused() || previewClientYBox.isFocused()
                || previewServerXBox.isFocused() || previewServerYBox.isFocused();
        }
        // Focused pseudo-mod rows count even when their master switch is off.
        for (PseudoModRow row : pseudoModRows) {
            if (row.box.isFocused()) return true;
        }
        for (PseudoModRow row : serverPseudoModRows) {
            if (row.box.isFocused()) return true;
        }
        // A threshold slider in typing mode also counts as a text field.
        return (notAusThresholdSlider != null && notAusThresholdSlider.isEditing())
            || (serverNotAusThresholdSlider != null && serverNotAusThresholdSlider.isEditing());
    }

    // -----------------------------------------------------------------------
    // Left-sidebar settings UI
    // -----------------------------------------------------------------------

    private static List<String> viewModeLabels() {
        // Order must match the dropdown callback: 0 simple, 1 advanced.
        List<String> out = new ArrayList<>(2);
        out.add(PureSync.textTranslatable("purelog.settings.view.mode.simple").value().getString());
        out.add(PureSync.textTranslatable("purelog.settings.view.mode.advanced").value().getString());
        return out;
    }

    // ---- Mode-visibility helpers ---------------------------------------------------------
    // Visibility per key is delegated to `UiVisibility`.

    /** {@code true} if the named JSON key should be drawn under the current {@link LogSettings}'s {@code uiMode}. */
    private boolean visible(String fieldName) {
        // Visibility follows the draft's UI mode, so a mode change shows or hides rows at once,
        // before Save.
        return UiVisibility.isVisibleInCurrentMode(fieldName, editClient.getUiMode());
    }

    /** {@code true} when the named JSON key is part of the advanced subset. */
    private static boolean isAdvanced(String fieldName) {
        return UiVisibility.isAdvanced(fieldName);
    }

    /**
     * {@code true} when at least one of the given field names is currently visible; used to
     * decide whether a sidebar category has anything to show.
     */
    private boolean anyVisible(String... fieldNames) {
        // A null array counts as nothing visible.
        if (fieldNames == null) return false;
        for (String f : fieldNames) {
            if (visible(f)) return true;
        }
        return false;
    }

    // ---- Sidebar with category filtering -------------------------------------------------

    private List<SettingsSidebar.Category> buildCategoryList() {
        // CAT_LOGSWITCHES is not added to this list, so the sidebar does not offer it.
        List<SettingsSidebar.Category> out = new ArrayList<>();
        // General is always listed.
        out.add(new SettingsSidebar.Category(CAT_GENERAL, "purelog.settings.category.general", true));

        // The overlay category appears if any client or server overlay option is visible.
        boolean overlayVisible = anyVisible(
            "overlayVisible", "overlayFontScalePct", "overlayTransparency", "overlayWindowMinutes",
            "overlayClientShowFilterHits",
            "overlayServerVisible", "overlayServerFontScalePct", "overlayServerTransparency",
            "overlayServerWindowMinutes", "overlayServerSource");
        out.add(new SettingsSidebar.Category(CAT_OVERLAY, "purelog.settings.category.overlay", overlayVisible));

        // Not Aus is always listed.
        out.add(new SettingsSidebar.Category(CAT_NOTAUS, "purelog.settings.category.notaus", true));

        // Only the three client reduction switches decide; the server cache switch is not part of
        // the check.
        boolean perfVisible = anyVisible(
            "latestLogReductionEnabled",
            "purelogLogReductionEnabled", "filterStoreReductionEnabled");
        out.add(new SettingsSidebar.Category(CAT_PERFORMANCE, "purelog.settings.category.performance", perfVisible));

        boolean filterVisible = anyVisible("filterListProfileStatusFilter", "filterListUserStatusFilter",
            "rememberColumnSort");
        out.add(new SettingsSidebar.Category(CAT_FILTERLISTS, "purelog.settings.category.filterlists", filterVisible));

        // Log detection is listed when the jar-scan or backfill-mod option is visible.
        boolean logDetectionVisible = anyVisible("logDetectionJarScanEnabled", "logDetectionBackfillModEnabled");
        out.add(new SettingsSidebar.Category(CAT_LOGDETECTION, "purelog.settings.category.logdetection",
            logDetectionVisible));

        // Dashboard is currently listed as hidden.
        boolean dashboardVisible = false;
        // The dashboard entry is always added with visibility false.
        out.add(new SettingsSidebar.Category(CAT_DASHBOARD, "purelog.settings.category.dashboard",
            dashboardVisible));

        // The order here is the sidebar's order.
        return out;
    }

    /**
     * Settings head pinned at the top of the settings tab: close (X) button on the right, Discard
     * to its left and Save left of Discard. Save and Discard are dimmed and show no hover while
     * nothing is dirty.
     */
    private void renderSettingsHead(GuiRenderer r, GuiInput in, int hx, int hy, int hw, int hh) {
        // Background and a 1 px bottom border separate the head from the sticky header.
        r.drawRect(hx, hy, hw, hh, COLOR_BG);
        r.drawRect(hx, hy + hh - 1, hw, 1, COLOR_BORDER);

        // Buttons are laid out right to left: X (18 px), then Discard and Save, 4 px apart.
        int pad = 6;
        int btnH = 16;
        int xW = 18;
        int xX = hx + hw - pad - xW;
        int xY = hy + (hh - btnH) / 2;
        // The X rectangle is recorded for mouseClicked.
        this.headCloseX = xX; this.headCloseY = xY; this.headCloseW = xW; this.headCloseH = btnH;
        boolean xHover = in.isMouseOver(xX, xY, xW, btnH);
        r.drawRect(xX, xY, xW, btnH, xHover ? 0xFF5A5A5A : 0xFF3A3A3A);
        r.drawBorder(xX, xY, xW, btnH, 1, COLOR_BORDER);
        r.drawCenteredText("X", xX + xW / 2, xY + (btnH - r.textHeight()) / 2, 0xFFFFFFFF);

        // Discard sits left of the X.
        String discardLabel = PureSync.textTranslatable("purelog.settings.button.discard").value().getString();
        // Button width is the label width plus 16 px padding.
        int discardW = r.textWidth(discardLabel) + 16;
        int discardX = xX - 4 - discardW;
        this.headDiscardX = discardX; this.headDiscardY = xY; this.headDiscardW = discardW; this.headDiscardH = btnH;
        // isDirty is called here again, with its pseudo-mod sync side effects.
        boolean dirty = isDirty();
        // Hover highlighting is suppressed while nothing is dirty.
        boolean discardHover = dirty && in.isMouseOver(discardX, xY, discardW, btnH);
        r.drawRect(discardX, xY, discardW, btnH,
            !dirty ? COLOR_RESET_DISABLED_BG : discardHover ? COLOR_RESET_ENABLED_HOVER : COLOR_RESET_ENABLED_BG);
        r.drawBorder(discardX, xY, discardW, btnH, 1, COLOR_BORDER);
        r.drawCenteredText(discardLabel, discardX + discardW / 2,
            xY + (btnH - r.textHeight()) / 2, dirty ? 0xFFFFFFFF : 0xFF707070);

        // Save sits left of Discard.
        String saveLabel = PureSync.textTranslatable("purelog.settings.button.save").value().getString();
        int saveW = r.textWidth(saveLabel) + 16;
        int saveX = discardX - 4 - saveW;
        this.headSaveX = saveX; this.headSaveY = xY; this.headSaveW = saveW; this.headSaveH = btnH;
        boolean saveHover = dirty && in.isMouseOver(saveX, xY, saveW, btnH);
        r.drawRect(saveX, xY, saveW, btnH,
            !dirty ? COLOR_SAVE_DISABLED_BG : saveHover ? COLOR_SAVE_ENABLED_HOVER : COLOR_SAVE_ENABLED_BG);
        r.drawBorder(saveX, xY, saveW, btnH, 1, COLOR_BORDER);
        r.drawCenteredText(saveLabel, saveX + saveW / 2,
            xY + (btnH - r.textHeight()) / 2, dirty ? 0xFFFFFFFF : 0xFF707070);
    }

    /**
     * Renders the sticky (always-visible) category header at the top of the settings content
     * area, showing the active category's localized title.
     */
    private void renderStickyCategoryHeader(GuiRenderer r, int sx, int sy, int sw, int sh) {
        r.drawRect(sx, sy, sw, sh, COLOR_BG);
        r.drawRect(sx, sy + sh - 1, sw, 1, COLOR_BORDER);
        // The key is built from the category id, e.g. purelog.settings.category.overlay.
        String titleKey = "purelog.settings.category." + activeCategory;
        String title = PureSync.textTranslatable(titleKey).value().getString();
        r.drawText(title, sx + 10, sy + 6, 0xFFFFFFFF);
    }

    // ---- Per-category block renderers ----------------------------------------------------

    private int renderGeneralCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        // The general category stacks profile, log and debug sub-blocks, with a 14 px gap after
        // each.
        int y = cy;
        // Profile sub-block.
        y = renderCategorySubheading(r, cx, y, "purelog.settings.block.profile");
        // The profile block reserves room for the dropdown's open list before the log block
        // starts.
        y = renderProfileBlockInner(r, in, cx, y, cw);
        y += 14;
        // Log sub-block.
        y = renderCategorySubheading(r, cx, y, "purelog.settings.block.log");
        y = renderLogBlockInner(r, in, cx, y, cw);
        y += 14;
        // Debug sub-block.
        y = renderDebugBlock(r, in, cx, y, cw);
        y += 14;
        return y;
    }

    /**
     * Shows only the log block, the same rows as the general category's middle block.
     */
    private int renderLogSwitchesCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        y = renderCategorySubheading(r, cx, y, "purelog.settings.block.log");
        y = renderLogBlockInner(r, in, cx, y, cw);
        y += 14;
        return y;
    }

    /** Overlay category: Client and Server overlay sub-blocks stacked vertically. */
    private int renderOverlayCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        // The server block returns its input y unchanged when it is not shown.
        int y = cy;
        y = renderOverlayClientBlock(r, in, cx, y, cw);
        y = renderOverlayServerBlock(r, in, cx, y, cw);
        y += 14;
        return y;
    }

    /**
     * Wraps the not-aus block with a trailing gap.
     */
    private int renderNotAusCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        y = renderNotAusBlock(r, in, cx, y, cw);
        y += 14;
        return y;
    }

    /**
     * Client reduction switches are drawn flat, without a box.
     */
    private int renderPerformanceCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        // Client-side reduction switches, rendered flat.
        if (visible("latestLogReductionEnabled")) {
            y = renderSwitchRow(r, in, "latestLogReductionEnabled", latestLogReductionSwitch,
                helpLatestReduction, cx, y, cw,
                PureSync.textTranslatable("purelog.settings.reduction.latest").value().getString());
        }
        if (visible("purelogLogReductionEnabled")) {
            y = renderSwitchRow(r, in, "purelogLogReductionEnabled", purelogLogReductionSwitch,
                helpPurelogReduction, cx, y, cw,
                PureSync.textTranslatable("purelog.settings.reduction.purelog").value().getString());
        }
        if (visible("filterStoreReductionEnabled")) {
            y = renderSwitchRow(r, in, "filterStoreReductionEnabled", filterStoreReductionSwitch,
                helpFilterStoreReduction, cx, y, cw,
                PureSync.textTranslatable("purelog.settings.reduction.filterstore").value().getString());
        }
        // Server-side reduction group, visible only with server edit access. Drawn inside a
        // bordered box spanning the full content width.
        if (hasServerEditAccess() && visible("serverLogsReduced")) {
            // The server box is only shown with edit access and when its option is visible in the
            // current mode.
            y += 4;
            int serverBoxTop = y - 4;
            int serverBoxLeft = cx;
            int serverBoxW = cw;
            // Inset content so the border has breathing room inside.
            int innerCx = cx + 8;
            int innerCw = cw - 16;
            y = renderCategorySubheadingText(r, innerCx, y,
                LangLabel.withLabel("purelog.settings.block.performance", "purelog.gui.label.server"));
            y = renderSwitchRow(r, in, "serverLogsReduced", serverLogsLocalCacheSwitch,
                helpServerLogsLocalCache, innerCx, y, innerCw,
                PureSync.textTranslatable("purelog.settings.serverlogs.reduced").value().getString());
            // The box height includes 2 px below the last row.
            int serverBoxH = y - serverBoxTop + 2;
            r.drawRect(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, COLOR_SERVER_BOX_BG);
            r.drawBorder(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 1, COLOR_SERVER);
            y += 4;
        }
        y += 14;
        return y;
    }

    private int renderFilterListsCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        // Two stacked status-filter dropdowns.
        if (visible("filterListProfileStatusFilter")) {
            // The profile-list status filter row.
            String label = PureSync.textTranslatable("purelog.settings.filterlist.profile").value().getString();
            r.drawText(label, cx, y + 3, COLOR_LABEL);
            filterListProfileStatusDropdown.setLabels(filterListStatusLabels());
            // Selection is re-read from the draft every frame, so the dropdown shows the draft's
            // filter value.
            filterListProfileStatusDropdown.setSelected(statusFilterIndex(editClient.getFilterListProfileStatusFilter()));
            // Dropdown starts 260 px right of the label column and fills the rest of the row.
            int dropX = cx + 260;
            int dropW = (cx + cw) - dropX - 4;
            filterListProfileStatusDropdown.setBoundsAutoWidth(r, dropX, y, dropW);
            filterListProfileStatusDropdown.render(r, in);
            y += Math.max(16, filterListProfileStatusDropdown.openListHeight() + 16) + 4;
        }
        if (visible("filterListUserStatusFilter")) {
            String label = PureSync.textTranslatable("purelog.settings.filterlist.user").value().getString();
            r.drawText(label, cx, y + 3, COLOR_LABEL);
            filterListUserStatusDropdown.setLabels(filterListStatusLabels());
            filterListUserStatusDropdown.setSelected(statusFilterIndex(editClient.getFilterListUserStatusFilter()));
            // Same 260 px label column as the profile-list dropdown above.
            filterListUserStatusDropdown.setBoundsAutoWidth(r, cx + 260, y, (cx + cw) - (cx + 260) - 4);
            filterListUserStatusDropdown.render(r, in);
            y += Math.max(16, filterListUserStatusDropdown.openListHeight() + 16) + 4;
        }
        // Persist dropdown selections switch, placed after the dropdowns.
        if (visible("persistDropdownSelections")) {
            y = renderSwitchRow(r, in, "persistDropdownSelections", persistDropdownSelectionsSwitch,
                helpPersistDropdownSelections, cx, y, cw,
                PureSync.textTranslatable("purelog.settings.persistdropdowns").value().getString());
        }
        // Remember column sort switch.
        if (visible("rememberColumnSort")) {
            y = renderSwitchRow(r, in, "rememberColumnSort", rememberColumnSortSwitch,
                helpRememberColumnSort, cx, y, cw,
                PureSync.textTranslatable("purelog.settings.remembercolumnsort").value().getString());
        }
        y += 14;
        return y;
    }

    private int renderLogDetectionCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;

        // Block 1: Detection
        y = renderCategorySubheading(r, cx, y, "purelog.settings.logdetection.block.detection");
        // Client detection switches are drawn in backfill-mod, jar-scan, pseudo-mods order.
        y = renderSwitchRow(r, in, "logDetectionBackfillModEnabled", logDetectionBackfillModSwitch, helpLogDetectionBackfillMod, cx, y, cw,
                PureSync.textTranslatable("purelog.settings.logdetection.backfillmod").value().getString());
        y = renderSwitchRow(r, in, "logDetectionJarScanEnabled", logDetectionJarScanSwitch, helpLogDetectionJarScan, cx, y, cw,
                PureSync.textTranslatable("purelog.settings.logdetection.jarscan").value().getString());
        
        y = renderSwitchRow(r, in, "logDetectionPseudoModsEnabled", logDetectionPseudoModsSwitch, helpLogDetectionPseudoModsToggle, cx, y, cw,
                PureSync.textTranslatable("purelog.settings.logdetection.pseudomods").value().getString());
        // The gap before the pseudo-mod list header.
        y += 14;

        // Block 2: Pseudo-Mods
        int headerY = y;
        // The header row carries the help icon, the title, an underline and the add button.
        String blockTitle = PureSync.textTranslatable("purelog.settings.logdetection.block.pseudomods").value().getString();
        helpLogDetectionPseudoMods.setPosition(cx, headerY + 1);
        helpLogDetectionPseudoMods.render(r, in);

        r.drawText(blockTitle, cx + HELP_W + HELP_GAP, headerY, 0xFFFFFFFF);
        // The underline is at least 80 px or the title width.
        r.drawRect(cx, headerY + 12, Math.max(80, r.textWidth(blockTitle)), 1, COLOR_DIVIDER);
        y = headerY + 16;

        // The master switch in the draft controls whether the rows, icons and add button are
        // enabled.
        boolean pseudoEnabled = editClient.isLogDetectionPseudoModsEnabled();
        if (pseudoModAddButton != null) {
            int btnW = r.textWidth(PureSync.textTranslatable("purelog.settings.logdetection.add").value().getString()) + 16;
            // The add button is right-aligned on the header row.
            pseudoModAddButton.setBounds(cx + cw - btnW, headerY, btnW, 16);
            pseudoModAddButton.setEnabled(pseudoEnabled);
            pseudoModAddButton.render(r, in);
        }

        // keep the icon column (44px) to the right of the text boxes
        int scrollReserve = 12;
        // 44 px to the right of the text boxes hold the edit and delete icons.
        int iconZoneW = 44;
        int listX = cx;
        int listW = cw - iconZoneW;
        int rowH = 18;
        int emptyH = 20;

        // An empty list draws a placeholder and still shows the server block.
        if (pseudoModRows.isEmpty()) {
            // placeholder line when the list is empty
            r.drawText(PureSync.textTranslatable("purelog.settings.logdetection.pseudomods.empty").value().getString(), listX, y + 3, pseudoEnabled ? COLOR_LABEL : 0xFF707070);
            // The placeholder row takes 24 px.
            y += 24;
            y += 14;
            if (hasServerEditAccess()) {
                y = renderServerLogDetectionBlock(r, in, cx, y, cw);
            }
            y += 14;
            return y;
        }

        // Limit list height so that it doesn't overflow into other elements which are rendered below
        int maxRowsBySpace = Math.max(1, (parentY + parentH - y - 20) / rowH);
        // The list shows at most 8 rows and fewer if the panel lacks space; e.g. 100 px left gives
        // (100 - 20) / 18 = 4 rows.
        int maxRows = Math.min(8, maxRowsBySpace);
        int totalH = pseudoModRows.size() * rowH;
        int listH = Math.min(totalH, maxRows * rowH);
        // The scrollbar appears only when the rows exceed the visible height.
        boolean needScrollbar = totalH > listH;

        if (needScrollbar && pseudoModScrollbar != null) {
            pseudoModScrollbar.setBounds(cx + cw - 8, y, 8, listH);
            pseudoModScrollbar.setContentSize(totalH, listH);
            pseudoModScrollbar.render(r, in);
        }

        // Without a scrollbar the list is drawn unscrolled.
        int scrollPx = needScrollbar && pseudoModScrollbar != null ? pseudoModScrollbar.offsetPx() : 0;
        int maxScroll = Math.max(0, totalH - listH);
        int rowScroll = Math.min(scrollPx, maxScroll);

        // List bounds are recorded for later frames.
        pseudoModListX = listX;
        pseudoModListY = y;
        pseudoModListW = listW;
        pseudoModListH = listH;

        // clip the rows to the list area
        int scale = PureSync.windowGuiScale();
        // Rows are clipped to the list area with the same bottom-origin conversion as the main
        // content.
        PureSync.enableScissor(cx * scale, (parentY + parentH - (y + listH)) * scale - 4, cw * scale, (listH + 4) * scale);

        // Hover is recomputed from scratch on every draw.
        pseudoModHoveredRow = -1;
        // Example: a 40 px scroll with 18 px rows gives first index 2, and the visible count
        // includes one extra row for a partly shown one.
        int firstVisible = rowScroll / rowH;
        int visible = (listH / rowH) + 1;
        pseudoModFirstVisibleRow = firstVisible;
        // Stored for mouseClicked so only drawn rows get hit tests.
        pseudoModVisibleRowEnd = Math.min(pseudoModRows.size(), firstVisible + visible);
        for (int i = 0; i < visible; i++) {
            int idx = firstVisible + i;
            if (idx >= pseudoModRows.size()) break;
            PseudoModRow row = pseudoModRows.get(idx);
            // Rows are placed by absolute index minus the scroll, so the first drawn row may start
            // above the list top and be clipped.
            int ly = y + idx * rowH - rowScroll;

            int editX = listX + listW + 4;
            int delX = editX + 12 + 4;
            int iconY = ly + 2;
            drawIcon(r, ICON_EDIT, editX, iconY, 12, pseudoEnabled);
            drawIcon(r, ICON_DELETE, delX, iconY, 12, pseudoEnabled);
            // Hit areas are recorded per absolute row index.
            rowEditX[idx] = editX; rowEditY[idx] = iconY; rowEditW = 12; rowEditH = 12;
            rowDelX[idx] = delX; rowDelY[idx] = iconY; rowDelW = 12; rowDelH = 12;

            // Disabled boxes still show their text.
            row.box.setEnabled(pseudoEnabled);
            row.box.setBounds(listX, ly, listW - 2, 16);
            row.box.render(r, in);

            // remember which pseudo-mod row is hovered so we can tooltip the icons
            boolean overRow = in.isMouseOver(listX, ly, listW + 44, 16);
            // Row hover spans the text box plus the 44 px icon zone.
            if (overRow) pseudoModHoveredRow = idx;
        }
        // Clipping ends after the list.
        PureSync.disableScissor();
        y += listH + 4;

        y += 14;

        // Server block: only rendered for players with server-edit permission
        if (hasServerEditAccess()) {
            y = renderServerLogDetectionBlock(r, in, cx, y, cw);
        }

        y += 14;
        return y;
    }


    private int renderServerLogDetectionBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        // The server box starts 4 px above its heading and is drawn at the end.
        int y = cy;

        // Visual divider: slightly inset the server block so it stands out against the client settings above
        int serverBoxTop = y - 4;
        // The box spans the full content width; its content is inset by 8 px on each side.
        int serverBoxLeft = cx;
        int serverBoxW = cw;
        int innerCx = cx + 8;
        int innerCw = cw - 16;

        // Detection block (server version)
        y = renderCategorySubheadingText(r, innerCx, y, LangLabel.withLabel(
                "purelog.settings.logdetection.block.detection", "purelog.gui.label.server"));
        // Server detection switches use the server row style and the live server settings.
        y = renderServerSwitchRow(r, in, "serverLogDetectionBackfillModEnabled", serverLogDetectionBackfillModSwitch, helpServerLogDetectionBackfillMod, innerCx, y, innerCw,
                PureSync.textTranslatable("purelog.settings.logdetection.backfillmod").value().getString());
        y = renderServerSwitchRow(r, in, "serverLogDetectionJarScanEnabled", serverLogDetectionJarScanSwitch, helpServerLogDetectionJarScan, innerCx, y, innerCw,
                PureSync.textTranslatable("purelog.settings.logdetection.jarscan").value().getString());
        y = renderServerSwitchRow(r, in, "serverLogDetectionPseudoModsEnabled", serverLogDetectionPseudoModsSwitch, helpServerLogDetectionPseudoModsToggle, innerCx, y, innerCw,
                PureSync.textTranslatable("purelog.settings.logdetection.pseudomods").value().getString());
        // 4 px before the server list header.
        y += 4;

        // Block 2: Pseudo-Mods (server version)
        int headerY = y;
        // The header layout matches the client list.
        String blockTitle = PureSync.textTranslatable("purelog.settings.logdetection.block.pseudomods").value().getString();
        helpServerLogDetectionPseudoMods.setPosition(innerCx, headerY + 1);
        helpServerLogDetectionPseudoMods.render(r, in);

        r.drawText(blockTitle, innerCx + HELP_W + HELP_GAP, headerY, 0xFFFFFFFF);
        r.drawRect(innerCx, headerY + 12, Math.max(80, r.textWidth(blockTitle)), 1, COLOR_DIVIDER);
        y = headerY + 16;

        ServerLogSettings srv = realServerNew();
        // The live server switch controls the enabled state of the server rows.
        boolean serverPseudoEnabled = srv != null && srv.isServerLogDetectionPseudoModsEnabled();
        if (serverPseudoModAddButton != null) {
            int btnW = r.textWidth(PureSync.textTranslatable("purelog.settings.logdetection.add").value().getString()) + 16;
            serverPseudoModAddButton.setBounds(innerCx + innerCw - btnW, headerY, btnW, 16);
            serverPseudoModAddButton.setEnabled(serverPseudoEnabled);
            serverPseudoModAddButton.render(r, in);
        }

        int scrollReserve = 12;
        int iconZoneW = 44;
        int listX = innerCx;
        // The same 44 px icon zone as the client list.
        int listW = innerCw - iconZoneW;
        int rowH = 18;

        if (!serverPseudoModRows.isEmpty()) {
            // Row capacity is computed from the remaining panel space like the client list.
            int maxRowsBySpace = Math.max(1, (parentY + parentH - y - 20) / rowH);
            int maxRows = Math.min(8, maxRowsBySpace);
            int totalH = serverPseudoModRows.size() * rowH;
            int listH = Math.min(totalH, maxRows * rowH);
            boolean needScrollbar = totalH > listH;

            if (needScrollbar && serverPseudoModScrollbar != null) {
                serverPseudoModScrollbar.setBounds(innerCx + innerCw - 8, y, 8, listH);
                serverPseudoModScrollbar.setContentSize(totalH, listH);
                serverPseudoModScrollbar.render(r, in);
            }

            // Without a scrollbar the server rows are unscrolled.
            int scrollPx = needScrollbar && serverPseudoModScrollbar != null ? serverPseudoModScrollbar.offsetPx() : 0;
            int maxScroll = Math.max(0, totalH - listH);
            int rowScroll = Math.min(scrollPx, maxScroll);

            serverPseudoModListX = listX;
            serverPseudoModListY = y;
            serverPseudoModListW = listW;
            serverPseudoModListH = listH;

            int scale = PureSync.windowGuiScale();
            // Clipped to the inner box width.
            PureSync.enableScissor(innerCx * scale, (parentY + parentH - (y + listH)) * scale - 4, innerCw * scale, (listH + 4) * scale);

            serverPseudoModHoveredRow = -1;
            // The first visible row and the visible count are computed the same way as for the
            // client list.
            int firstVisible = rowScroll / rowH;
            int visible = (listH / rowH) + 1;
            for (int i = 0; i < visible; i++) {
                int idx = firstVisible + i;
                if (idx >= serverPseudoModRows.size()) break;
                PseudoModRow row = serverPseudoModRows.get(idx);
                int ly = y + idx * rowH - rowScroll;

                int editX = listX + listW + 4;
                int delX = editX + 12 + 4;
                int iconY = ly + 2;
                drawIcon(r, ICON_EDIT, editX, iconY, 12, serverPseudoEnabled);
                drawIcon(r, ICON_DELETE, delX, iconY, 12, serverPseudoEnabled);
                // Hit areas indexed by absolute row.
                serverRowEditX[idx] = editX; serverRowEditY[idx] = iconY; serverRowEditW = 12; serverRowEditH = 12;
                serverRowDelX[idx] = delX; serverRowDelY[idx] = iconY; serverRowDelW = 12; serverRowDelH = 12;

                row.box.setEnabled(serverPseudoEnabled);
                row.box.setBounds(listX, ly, listW - 2, 16);
                row.box.render(r, in);

                // Server row hover spans box and icons.
                boolean overRow = in.isMouseOver(listX, ly, listW + 44, 16);
                if (overRow) serverPseudoModHoveredRow = idx;
            }
            PureSync.disableScissor();
            y += listH + 4;
        } else {
            // The empty placeholder is greyed while the server master switch is off.
            r.drawText(PureSync.textTranslatable("purelog.settings.logdetection.pseudomods.empty").value().getString(), listX, y + 3, serverPseudoEnabled ? COLOR_LABEL : 0xFF707070);
            y += 24;
        }

        // Draw subtle border around the server block so it visually separates from the client block above.
        int serverBoxH = y - serverBoxTop + 2;
        // The box fill and border are drawn once the height is known.
        r.drawRect(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, COLOR_SERVER_BOX_BG);
        r.drawBorder(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 1, COLOR_SERVER);

        // The caller adds the gap after the block.
        return y;
    }

    /** Variant of renderSwitchRow for the server switches, drawing the label in the server block's accent colour. */
    private int renderServerSwitchRow(GuiRenderer r, GuiInput in, String fieldName, SwitchWidget sw, HelpIconWidget help, int cx, int cy, int cw, String label) {
        // Unlike renderSwitchRow, there is no visibility check and no advanced icon.
        if (sw == null) return cy;
        int x = cx;
        // The dirty slot is reserved the same way as in client rows.
        int dirtyReserveW = r.textWidth("•") + 2;
        boolean dirty = isOptionDirty(fieldName);
        if (dirty) {
            r.drawText("•", x, cy + 2, COLOR_DIRTY_MARKER);
        }
        x += dirtyReserveW;

        if (help != null) {
            help.setPosition(x, cy + 2);
            help.render(r, in);
            x += 18;
        }

        int switchReserve = 72;
        // The same label width rule as renderSwitchRow.
        int availableForLabel = Math.max(60, cx + cw - x - switchReserve - 8);
        int labelH = drawWrappedText(r, label, x, cy + 2, availableForLabel, COLOR_SERVER);
        int labelW = Math.min(availableForLabel, r.textWidth(label));
        int swX = x + labelW + 8;
        sw.setPosition(swX, cy);
        // Server blockify and backfill-mod grey out with the live server backfill flag.
        sw.setEnabled(!isGreyedOut(fieldName));
        sw.render(r, in);

        String stateText = sw.value() ? "AN" : "AUS";
        r.drawText(stateText, swX + 32 + 6, cy + 4, sw.stateTextColor());

        int rowH = Math.max(Math.max(16, sw.height()), labelH);
        return cy + rowH + 4;
    }

    private void renderPseudoModIconTooltips(GuiRenderer r, GuiInput in) {
        // Drawn after the content clip ends, so the tooltip is not cut off.
        if (pseudoModHoveredRow < 0) return;
        int idx = pseudoModHoveredRow;
        // Guards the fixed 512-slot arrays.
        if (idx >= rowEditX.length) return;
        boolean pseudoEnabled = editClient.isLogDetectionPseudoModsEnabled();
        // The edit icon is tested before the delete icon; a point can only match one of them.
        if (in.mouseX() >= rowEditX[idx] && in.mouseX() <= rowEditX[idx] + rowEditW
                && in.mouseY() >= rowEditY[idx] && in.mouseY() <= rowEditY[idx] + rowEditH) {
            if (pseudoEnabled) drawFloatingTooltip(r, in, PureSync.textTranslatable("purelog.filtertab.row.edit_full").value().getString());
            else drawFloatingTooltip(r, in, PureSync.textTranslatable("purelog.settings.logdetection.pseudomods.disabled").value().getString());
        } else if (in.mouseX() >= rowDelX[idx] && in.mouseX() <= rowDelX[idx] + rowDelW
                && in.mouseY() >= rowDelY[idx] && in.mouseY() <= rowDelY[idx] + rowDelH) {
            if (pseudoEnabled) drawFloatingTooltip(r, in, PureSync.textTranslatable("purelog.filtertab.row.del_full").value().getString());
            else drawFloatingTooltip(r, in, PureSync.textTranslatable("purelog.settings.logdetection.pseudomods.disabled").value().getString());
        }
    }

    private void drawFloatingTooltip(GuiRenderer r, GuiInput in, String text) {
        // Null or empty text draws nothing.
        if (text == null || text.isEmpty()) return;
        int tw = r.textWidth(text) + 8;
        int th = r.textHeight() + 6;
        // Placed 8 px below and to the right of the cursor.
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        int screenW = PureSync.windowGuiWidth();
        int screenH = PureSync.windowGuiHeight();
        // The tooltip is pushed back inside a 4 px screen margin; e.g. screen 480, width 100,
        // mouse at 420: x 428 becomes 376.
        if (tx + tw > screenW - 4) tx = screenW - 4 - tw;
        if (ty + th > screenH - 4) ty = screenH - 4 - th;
        if (tx < 4) tx = 4;
        if (ty < 4) ty = 4;
        r.drawRect(tx, ty, tw, th, 0xF0101010);
        r.drawBorder(tx, ty, tw, th, 1, 0xFFFFFFFF);
        r.drawText(text, tx + 4, ty + 3, COLOR_LABEL);
    }

    /**
     * Set while the client list renders; -1 means no row is under the cursor.
     */
    private int pseudoModHoveredRow = -1;
    /** Index range of client pseudo-mod rows drawn in the last frame (end exclusive). */
    private int pseudoModFirstVisibleRow = 0;
    /**
     * Together with the first index this limits the client click loop to rows drawn in the last
     * frame.
     */
    private int pseudoModVisibleRowEnd = 0;

    private void drawIcon(GuiRenderer r, PSResource icon, int x, int y, int size, boolean enabled) {
        // Disabled icons are tinted with DIM_40 rather than hidden.
        if (!enabled) {
            // dim disabled icons to grey
            r.drawTexture(icon, x, y, size, size, PSTint.DIM_40);
        } else {
            r.drawTexture(icon, x, y, size, size, PSTint.WHITE);
        }
    }

    private int renderDashboardCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        // Placeholder content: only the title, 16 px.
        int y = cy;
        r.drawText(PureSync.textTranslatable("purelog.settings.category.dashboard").value().getString(), cx, y, COLOR_LABEL);
        y += 16;
        return y;
    }

    // --- Helpers -------------------------------------------------------------

    private int renderCategorySubheading(GuiRenderer r, int cx, int cy, String titleKey) {
        // Translates the key and draws like renderCategorySubheadingText.
        return renderCategorySubheadingText(r, cx, cy, PureSync.textTranslatable(titleKey).value().getString());
    }

    private int renderCategorySubheadingText(GuiRenderer r, int cx, int cy, String title) {
        // White title, with a divider 12 px below it.
        r.drawText(title, cx, cy, 0xFFFFFFFF);
        int w = Math.max(80, r.textWidth(title));
        r.drawRect(cx, cy + 12, w, 1, COLOR_DIVIDER);
        // The next content starts 16 px below the title's top.
        return cy + 16;
    }

    private static List<String> profileLabels() {
        List<String> out = new ArrayList<>();
        // Index 0 is always the custom entry with id 0.
        out.add("[0] " + PureSync.textTranslatable("purelog.settings.profile.custom").value().getString());
        List<ProfileRegistry.Profile> ps = new ArrayList<>(ProfileRegistry.profiles());
        // Sorting by id makes indexes stable; e.g. profiles 3 and 1 become [1] at index 1 and [3]
        // at index 2.
        ps.sort(Comparator.comparingInt(ProfileRegistry.Profile::id));
        for (ProfileRegistry.Profile p : ps) {
            String name = ProfileRegistry.displayName(p);
            String prefix = "[" + p.id() + "] ";
            // Incomplete profiles are marked with "!" around the name; selecting one is rejected.
            if (p.isIncomplete()) out.add(prefix + "!" + name + "!");
            else out.add(prefix + name);
        }
        return out;
    }

    private static List<String> profileTooltips() {
        // Same order as profileLabels, one tooltip per entry.
        List<String> out = new ArrayList<>();
        String customKey = "purelog.profile.hover.0";
        String customTip = LangResolver.translate(customKey);
        // When the lookup returns the key itself, the custom entry gets a null tooltip.
        if (customTip != null && !customTip.equals(customKey)) out.add(customTip);
        else out.add(null);
        List<ProfileRegistry.Profile> ps = new ArrayList<>(ProfileRegistry.profiles());
        ps.sort(Comparator.comparingInt(ProfileRegistry.Profile::id));
        for (ProfileRegistry.Profile p : ps) {
            out.add(ProfileRegistry.displayHover(p));
        }
        return out;
    }

    /**
     * Maps a profile id to its position in the id-sorted profile list. Index 0 is
     * reserved for the custom entry, which is also returned for unknown ids.
     */
    private static int profileIndexForActiveId(int id) {
        // Custom (0) maps straight to index 0.
        if (id == 0) return 0;
        // Example: sorted ids [1, 3, 7] and id 7 give index 3; id 5 is missing and gives 0.
        List<ProfileRegistry.Profile> ps = new ArrayList<>(ProfileRegistry.profiles());
        ps.sort(Comparator.comparingInt(ProfileRegistry.Profile::id));
        for (int i = 0; i < ps.size(); i++) {
            if (ps.get(i).id() == id) return i + 1; // +1 for the Custom entry
        }
        return 0;
    }

	/**
	 * Index 0 switches the draft to custom at once; a real profile goes through the confirmation
	 * dialog before changing the draft.
	 */
	private void onProfileDropdownSelected(int idx) {
		// Sonderwert "Aktive nutzen" — ActiveProfileId wird auf 0 gesetzt
		if (idx == 0) {
			// The baseline moves to the custom entry.
			lastProfileSelectionWasReal = false;
			lastProfileDropdownIndex = idx;
			editClient.setActiveProfileId(0);
			return;
		}
		// Sonst das Profil mit Index idx-1 ansehen.
		List<ProfileRegistry.Profile> profiles = new ArrayList<>(ProfileRegistry.profiles());
		// Same id order as the labels, so idx - 1 addresses the right profile.
		profiles.sort(Comparator.comparingInt(ProfileRegistry.Profile::id));
		// The dropdown index is shifted by one past the custom entry.
		int realIdx = idx - 1;
		// Out-of-range indexes are ignored.
		if (realIdx < 0 || realIdx >= profiles.size()) return;
		ProfileRegistry.Profile chosen = profiles.get(realIdx);
		if (chosen.isIncomplete()) {
			// Profil unvollstaendig — zurueck auf vorherige Auswahl.
			profileDropdown.setSelected(lastProfileDropdownIndex);
			return;
		}
		// Keine Aktion, wenn dasselbe Profil schon aktiv ist.
		if (chosen.id() == editClient.getActiveProfileId()) return;
		// Changes are applied only inside the dialog callback; apply = true also resets the active
		// filters to the profile's defaults.
		profileSwitchDialog.open(parentX, parentY, parentW, parentH, apply -> {
			// Werte vom Profil in editClient uebertragen.
			applyProfileToEditClient(chosen);
			// The draft takes the new id after its values have been copied, so the next match
			// check sees a synchronised profile.
			editClient.setActiveProfileId(chosen.id());
			lastProfileSelectionWasReal = true;
			lastProfileDropdownIndex = idx;
			// Mode or visibility may change with the profile, so the content height is measured
			// again.
			lastContentHeight = 0;
			// Widgets are refreshed from the changed draft.
			rebuildWidgetValues();
			if (apply) {
				// Aktive Filter auf Profil-Default zuruecksetzen.
				switchProfileFilters(chosen.id());
			}
		});
	}

	/**
	 * Uebertraegt alle bekannten Werte aus dem ausgewaehlten Profil ins editClient.
	 */
	private void applyProfileToEditClient(ProfileRegistry.Profile profile) {
		// Only keys present in the profile change the draft; other draft fields keep their values.
		for (Map.Entry<String, Object> e : profile.options().entrySet()) {
			String key = e.getKey();
			Object value = e.getValue();
			// Null values leave the draft field untouched.
			if (value == null) continue;
			switch (key) {
				case "latestLogFileEnabled"       -> editClient.setLatestLogFileEnabled((Boolean) value);
				case "latestLogMemoryEnabled"     -> editClient.setLatestLogMemoryEnabled((Boolean) value);
				case "purelogLogEnabled"          -> editClient.setPurelogLogEnabled((Boolean) value);
				case "applyFiltersToLatestLog"    -> editClient.setApplyFiltersToLatestLog((Boolean) value);
				case "latestLogBackfillEnabled"   -> editClient.setLatestLogBackfillEnabled((Boolean) value);
				case "backfillBlockify"           -> editClient.setBackfillBlockify((Boolean) value);
				case "logDetectionJarScanEnabled"     -> editClient.setLogDetectionJarScanEnabled((Boolean) value);
				case "logDetectionBackfillModEnabled" -> editClient.setLogDetectionBackfillModEnabled((Boolean) value);
				case "logDetectionPseudoModsEnabled"  -> editClient.setLogDetectionPseudoModsEnabled((Boolean) value);
				case "latestLogReductionEnabled"  -> editClient.setLatestLogReductionEnabled((Boolean) value);
				// String options go through the lenient parsers, so an unknown name becomes the
				// parser's default rather than failing.
				case "filterListProfileStatusFilter" -> editClient.setFilterListProfileStatusFilter(parseStatusFilter((String) value));
				case "filterListUserStatusFilter" -> editClient.setFilterListUserStatusFilter(parseStatusFilter((String) value));
				// Integer options are cast from the map value.
				case "dashboardWindowMinutes"     -> editClient.setDashboardWindowMinutes((Integer) value);
				case "top5ClientSource"           -> editClient.setTop5ClientSource(parseTop5ClientSource((String) value));
				case "top5ServerSource"           -> editClient.setTop5ServerSource(parseTop5ServerSource((String) value));
				case "purelogLogReductionEnabled" -> editClient.setPurelogLogReductionEnabled((Boolean) value);
				case "filterStoreReductionEnabled"-> editClient.setFilterStoreReductionEnabled((Boolean) value);
				case "purelogLogAppend"           -> editClient.setPurelogLogAppend((Boolean) value);
				case "purelogLogRotateDaily"      -> editClient.setPurelogLogRotateDaily((Boolean) value);
				case "purelogLogKeepDays"         -> editClient.setPurelogLogKeepDays((Integer) value);
				case "logViewFontScalePct"        -> editClient.setLogViewFontScalePct((Integer) value);
				case "logSyncDebugEnabled"        -> editClient.setLogSyncDebugEnabled((Boolean) value);
				case "debugReportEnabled"         -> editClient.setDebugReportEnabled((Boolean) value);
				case "overlayVisible"             -> editClient.setOverlayVisible((Boolean) value);
				case "overlayServerVisible"       -> editClient.setOverlayServerVisible((Boolean) value);
				case "rememberColumnSort"         -> editClient.setRememberColumnSort((Boolean) value);
				// uiMode is stored by name and parsed back here.
				case "uiMode"                     -> editClient.setUiMode(parseUiMode((String) value));
				case "logTimestampMillis"         -> editClient.setLogTimestampMillis((Boolean) value);
				case "notAusActive"               -> editClient.setNotAusActive((Boolean) value);
				case "notAusWindowMinutes"        -> editClient.setNotAusWindowMinutes((Integer) value);
				case "notAusThreshold"            -> editClient.setNotAusThreshold((Integer) value);
				default -> {} // unbekannter Key — ignorieren
			}
		}
	}

	/**
	 * Setzt die aktiven Filter auf den Profil-Default zurueck:
	 *  1. Profil-Override-Eintraege loeschen.
	 *  2. Template-Aktivierung fuer newProfileId anwenden.
	 *  3. Filter persistieren.
	 */
	private void switchProfileFilters(int newProfileId) {
		PureLog mod = PureLog.getInstance();
		if (mod == null) return;
		// Without a client filter there is nothing to reset.
		LogFilter clientFilter = mod.getClientFilter();
		if (clientFilter == null) return;

		// The number of removed overrides is kept only for the log line below.
		int removedOverrides = clientFilter.clearProfileOverrides();
		// Called with false and then true; what each flag selects is defined by LogFilter.
		clientFilter.applyTemplateActivationForProfile(newProfileId, false);
		clientFilter.applyTemplateActivationForProfile(newProfileId, true);

		// The filter is persisted right away, independent of the settings Save.
		FilterPersistence.persistFilter(mod, false, clientFilter);
		// The hash is refreshed after saving the filter.
		FilterPersistence.refreshHashAfterSave(mod, false);

		if (removedOverrides > 0) {
			PureLog.LOGGER.info(
					"[PureLog/Profil] {} Override-Eintraege entfernt.", removedOverrides);
		}
	}

	/**
	 * "Bearbeiten"-Klick — wechselt in den Edit-Modus und
	 * snapshotted das aktuelle editClient.
	 */
	private void onProfileEditClicked() {
		// Editing is a dev-mode feature.
		if (!isDevModeActive()) return;
		int activeId = editClient.getActiveProfileId();
		// The custom entry has no profile to edit.
		if (activeId == 0) return;
		// The snapshot lets Discard restore the draft as it was before the edit session.
		profileEditSnapshot = editClient.copyForEdit();
		// While this is true, Save opens the profile dialog and isDirty reports true.
		profileEditMode = true;
		lastContentHeight = 0;
	}

	/**
	 * Oeffnet den ProfileEditDialog fuer das aktive Profil. Beim Speichern
	 * wird der aktuelle editClient-Zustand (Name, Beschreibung, Werte) in
	 * das Profil geschrieben und der Edit-Modus verlassen.
	 */
	private void openProfileSaveDialog() {
		// Only meaningful inside edit mode with a real profile.
		if (!profileEditMode) return;
		int activeId = editClient.getActiveProfileId();
		if (activeId == 0) return;
		Optional<ProfileRegistry.Profile> existing = ProfileRegistry.byId(activeId);
		// A missing profile yields an empty name and description.
		String initialName = existing.isPresent() ? ProfileRegistry.displayName(existing.get()) : "";
		String initialDesc = existing.isPresent() ? ProfileRegistry.displayDescription(existing.get()) : "";
		// The dialog opens centred on the panel recorded during render.
		profileEditDialog.openForEdit(parentX, parentY, parentW, parentH,
				initialName, initialDesc, new ProfileEditDialog.CloseHandler() {
					// Without an instance or game directory the dialog result is dropped.
					@Override public void onSaved(String name, String desc) {
						PureLog mod = PureLog.getInstance();
						if (mod == null) return;
						Path gd = mod.getGameDir();
						if (gd == null) return;
						// Edit-Modus verlassen — editClient-Werte sind die neuen.
						profileEditMode = false;
						profileEditSnapshot = null;
						// Werte aus editClient snapshoten + Profil schreiben.
						Map<String, Object> currentOpts = snapshotProfileOptions(editClient);
						// The profile file is updated with the draft's values under the same id.
						ProfileRegistry.updateProfile(gd, activeId, name, desc, currentOpts);
						// The reload makes the next dropdown label and match check see the new
						// values.
						ProfileRegistry.reload(gd);
						// profileEditMode is already false, so this runs the normal save path
						// instead of reopening the dialog.
						onSaveClicked();
						// Labels and tooltips are rebuilt from the reloaded registry.
						rebuildWidgetValues();
						lastContentHeight = 0;
					}
					@Override public void onCancelled() { /* keine Aktion */ }
				});
	}

	/**
	 * Verwirft alle ungespeicherten Profil-Aenderungen und kehrt in den
	 * Read-Only-Modus zurueck.
	 */
	private void discardProfileEditMode() {
		if (!profileEditMode) return;
		// Without a snapshot the draft keeps its edited values, and only the mode ends.
		if (profileEditSnapshot != null) {
			editClient.copyFrom(profileEditSnapshot);
		}
		// Clearing the snapshot ends the edit session.
		profileEditSnapshot = null;
		profileEditMode = false;
		rebuildWidgetValues();
		lastContentHeight = 0;
	}

	/**
	 * "+"-Klick — oeffnet den ProfileEditDialog im "new"-Modus.
	 */
	private void onProfileNewClicked() {
		// Creating profiles is a dev-mode feature.
		if (!isDevModeActive()) return;
		// The dialog starts with an empty name and description.
		profileEditDialog.openForNew(parentX, parentY, parentW, parentH, "", "",
				new ProfileEditDialog.CloseHandler() {
					@Override public void onSaved(String name, String desc) {
						PureLog mod = PureLog.getInstance();
						if (mod == null) return;
						Path gd = mod.getGameDir();
						if (gd == null) return;
						// Speichert die editClient-Werte direkt ins neue Profil
						// und macht es zum aktiven Profil.
						Map<String, Object> opts = snapshotProfileOptions(editClient);
						// The new profile takes the draft's current option values.
						ProfileRegistry.Profile created = ProfileRegistry.createProfile(gd, name, desc, opts);
						// createProfile may return null; the draft's active id is then left as it
						// was.
						if (created != null) {
							editClient.setActiveProfileId(created.id());
						}
						// The reload makes the new profile appear in the dropdown labels.
						ProfileRegistry.reload(gd);
						// The draft with its new active id is saved through the normal path.
						onSaveClicked();
						rebuildWidgetValues();
						lastContentHeight = 0;
					}
					@Override public void onCancelled() { /* keine Aktion */ }
				});
	}

	private void onProfileSaveClicked() {
		openProfileSaveDialog();
	}

	private void onProfileDiscardClicked() {
		discardProfileEditMode();
	}

	/**
	 * Snapshot-Map: die Profil-Optionen aus dem aktuellen
	 * editClient (also dem Stand der GUI).
	 *
	 * Wird beim Speichern und Anlegen eines Profils benutzt.
	 */
	private static Map<String, Object> snapshotProfileOptions(LogSettings s) {
		// LinkedHashMap keeps insertion order, so the options are written in this order.
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("latestLogFileEnabled",           s.isLatestLogFileEnabled());
		m.put("latestLogMemoryEnabled",         s.isLatestLogMemoryEnabled());
		m.put("applyFiltersToLatestLog",        s.isApplyFiltersToLatestLog());
		m.put("purelogLogEnabled",              s.isPurelogLogEnabled());
		m.put("latestLogBackfillEnabled",        s.isLatestLogBackfillEnabled());
		m.put("backfillBlockify",                s.isBackfillBlockify());
		m.put("logDetectionJarScanEnabled",      s.isLogDetectionJarScanEnabled());
		m.put("logDetectionBackfillModEnabled",  s.isLogDetectionBackfillModEnabled());
		m.put("logDetectionPseudoModsEnabled",   s.isLogDetectionPseudoModsEnabled());
		m.put("latestLogReductionEnabled",       s.isLatestLogReductionEnabled());
		m.put("purelogLogReductionEnabled",       s.isPurelogLogReductionEnabled());
		m.put("filterStoreReductionEnabled",      s.isFilterStoreReductionEnabled());
		m.put("purelogLogAppend",                 s.isPurelogLogAppend());
		m.put("purelogLogRotateDaily",            s.isPurelogLogRotateDaily());
		m.put("purelogLogKeepDays",               s.getPurelogLogKeepDays());
		m.put("logViewFontScalePct",             s.getLogViewFontScalePct());
		m.put("debugReportEnabled",              s.isDebugReportEnabled());
		m.put("overlayVisible",                  s.isOverlayVisible());
		m.put("rememberColumnSort",              s.isRememberColumnSort());
		// uiMode is stored as its enum name so parseUiMode can read it back.
		m.put("uiMode",                          s.getUiMode().name());
		m.put("logTimestampMillis",              s.isLogTimestampMillis());
		// The not-aus values are stored, though matchesOption skips them when comparing.
		m.put("notAusActive",                    s.isNotAusActive());
		m.put("notAusWindowMinutes",             s.getNotAusWindowMinutes());
		m.put("notAusThreshold",                 s.getNotAusThreshold());
		// The map lists only the options above; applyProfileToEditClient accepts further keys if a
		// profile provides them.
		return m;
	}
}
