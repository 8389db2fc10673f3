package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ProfileRegistry;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.gui.model.TabId;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Einstellungs-Ansicht mit Bearbeitungskopien der Client- und Server-Einstellungen.
 */
public final class SettingsTabView implements TabView {

    private static final int PAD = 10;
    private static final int ROW_H = 16;
    private static final int ROW_GAP = 4;
    private static final int BLOCK_GAP = 14;
    private static final int DIVIDER_H = 10;
    /** Breite der Label-Spalte links neben Switch/Slider. */
    private static final int LABEL_W = 260;
    private static final int SWITCH_W = 32;
    private static final int HELP_W = 12;
    private static final int HELP_GAP = 6;
    /** Maximale Slider-Breite pro Slider-Typ. */
    private static final int SLIDER_MAX_W_DAYS = 260;
    private static final int SLIDER_MAX_W_PCT = 220;
    private static final int SLIDER_MAX_W_MIN = 180;
    private static final int SLIDER_MAX_W_LARGE = 300;

    /**
     * Colours are ARGB: the top byte is alpha. 0x80 (128 of 255) draws the background at about
     * half opacity.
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
    /**
     * Alpha 0x30 is 48 of 255, about 19 %, so the server box is only a faint tint.
     */
    private static final int COLOR_SERVER_BOX_BG = 0x302A6FB0;

    private static final ResourceLocation ICON_EXTRA =
            new ResourceLocation("purelog", "textures/gui/extrasettings.png");
    private static final ResourceLocation ICON_DELETE =
            new ResourceLocation("purelog", "textures/gui/delete_icon_32.png");
    private static final ResourceLocation ICON_EDIT =
            new ResourceLocation("purelog", "textures/gui/edit_icon_32.png");
    private static final int EXTRA_ICON_SIZE = 12;
    private static final int HELP_ICON_SIZE = 12;

    /** Max. sichtbare Eintraege ohne Scrollen. */
    private static final int PSEUDO_MOD_MAX_VISIBLE_ROWS = 8;
    /** Breite des Scrollbalkens rechts der Liste. */
    private static final int PSEUDO_MOD_SCROLLBAR_W = 8;
    /** Abstand zwischen Textbox-Rand und Icon. */
    private static final int PSEUDO_MOD_ICON_GAP = 4;

    /* Farben des Speichern-Knopfs. */
    private static final int COLOR_SAVE_DISABLED_BG = 0xFF2A2A2A;
    private static final int COLOR_SAVE_ENABLED_BG = 0xFF1E5A1E;
    private static final int COLOR_SAVE_ENABLED_HOVER = 0xFF2A7A2A;

    /* Farben des Verwerfen-Knopfs. */
    private static final int COLOR_RESET_DISABLED_BG = 0xFF2A2A2A;
    private static final int COLOR_RESET_ENABLED_BG = 0xFF5A3A0E;
    private static final int COLOR_RESET_ENABLED_HOVER = 0xFF7A5A1E;

    /* Vorschau (Overlay-Positionierung). */
    /** Fuellfarbe des Vorschau-Rahmens. */
    private static final int COLOR_PREVIEW_FILL = 0x33FFE000;
    private static final int COLOR_PREVIEW_HINT = 0xFFFFD060;
    private static final int COLOR_PREVIEW_TEXT = 0xFFFFF0A0;
    /** Rahmen- und Hintergrundfarbe des Editiermodus-Indikators. */
    private static final int COLOR_EDITMODE = 0xFFF59E0B;
    /**
     * This is COLOR_EDITMODE with alpha 0x30 (about 19 %), so the background is a faint tint of
     * the border colour.
     */
    private static final int COLOR_EDITMODE_BG = 0x30F59E0B;

    /** Scrollbalken am rechten Rand. */
    private final ScrollbarWidget scrollbar = new ScrollbarWidget();

    /* Bearbeitungskopien der Client- und Server-Einstellungen. */
    private LogSettings editClient = new LogSettings();
    private LogSettings editServer = new LogSettings();
    /**
     * While this is true, ensureEditCopy returns at once and the edit copies are not reloaded from
     * the real settings.
     */
    private boolean editInitialized = false;

    /** Vorschau-State fuer das Client-Overlay. */
    private boolean previewClientActive = false;
    private int previewClientX;
    private int previewClientY;
    /** Letzte gueltige Position der Client-Vorschau. */
    private int previewClientLastValidX;
    private int previewClientLastValidY;
    /** Letzte gueltige Position der Server-Vorschau. */
    private int previewServerLastValidX;
    private int previewServerLastValidY;
    private int previewClientW;
    private int previewClientH;
    private boolean previewDragging = false;
    private int previewDragOffsetX;
    private int previewDragOffsetY;

    /** Vorschau-State fuer das Server-Overlay. */
    private boolean previewServerActive = false;
    private int previewServerX;
    private int previewServerY;
    private int previewServerW;
    private int previewServerH;
    private boolean previewDraggingServer = false;
    private int previewDragOffsetServerX;
    private int previewDragOffsetServerY;

    /* Direkt-Eingabe-Felder fuer die Vorschau-Koordinaten. */
    private final TextBoxWidget previewClientXBox = new TextBoxWidget();
    private final TextBoxWidget previewClientYBox = new TextBoxWidget();
    private final TextBoxWidget previewServerXBox = new TextBoxWidget();
    private final TextBoxWidget previewServerYBox = new TextBoxWidget();

    /* Status-Text und Zeitpunkt seines Setzens. */
    private String statusKey = null;
    private long statusSetAtMs = 0;

    /**
     * Time in milliseconds that statusKey stays current, counted from statusSetAtMs.
     */
    private static final long STATUS_DURATION_MS = 2500L;

    private int scrollOffsetPx = 0;
    private int contentY;
    private int contentH;
    private int contentW;
    private int lastContentHeight = 0;
    /** Content-Rechteck des Eltern-Screens. */
    private int parentX;
    private int parentY;
    private int parentW;
    private int parentH;

    private String pendingAnchor = null;
    private boolean anchorConsumed = false;

    /** Y-Position des Not-Aus-Blocks, -1 solange unbekannt. */
    private int notAusBlockY = -1;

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
    private SwitchWidget  notAusSwitch;
    private SliderWidget  notAusWindowSlider;
    private SliderWidget  notAusThresholdSlider;
    private SwitchWidget  serverNotAusSwitch;
    private SliderWidget  serverNotAusWindowSlider;
    private SliderWidget  serverNotAusThresholdSlider;
    private SwitchWidget  debugReportSwitch;
    private DropdownWidget debugReportTargetDropdown;
    private SwitchWidget  latestLogReductionSwitch;
    private SwitchWidget  purelogLogReductionSwitch;
    private SwitchWidget  filterStoreReductionSwitch;
    private SwitchWidget  rememberColumnSortSwitch;
    private SwitchWidget  persistDropdownSelectionsSwitch;
    private SwitchWidget  logTimestampMillisSwitch;
    private DropdownWidget logDisplayModeDropdown;
    private SwitchWidget  liveModDerivationSwitch;
    private SwitchWidget  logDetectionJarScanSwitch;
    private SwitchWidget  logDetectionBackfillModSwitch;
    private SwitchWidget  logDetectionPseudoModsSwitch;

    /** Pseudo-Modul-Zeilen des Client-Slots. */
    private final List<PseudoModRow> pseudoModRows = new ArrayList<>();
    private ButtonWidget pseudoModAddButton;
    /** Scrollbalken rechts der Liste. */
    private ScrollbarWidget pseudoModScrollbar;

    /** Sichtbarer Bereich der Pseudo-Modul-Liste (Client-Slot). */
    private int pseudoModListX;
    private int pseudoModListY;
    private int pseudoModListW;
    private int pseudoModListH;

    /** Eine Zeile der Pseudo-Modul-Liste. */
    private static final class PseudoModRow {
        final TextBoxWidget box = new TextBoxWidget();
        /**
         * Every new row starts as not dirty.
         */
        boolean dirty = false;
    }

    private SwitchWidget  serverLogTimestampMillisSwitch;
    private SwitchWidget  serverLogDetectionJarScanSwitch;
    private SwitchWidget  serverLogDetectionBackfillModSwitch;
    private SwitchWidget  serverLogDetectionPseudoModsSwitch;
    private SwitchWidget  serverBackfillBlockifySwitch;

    /** Pseudo-Modul-Zeilen des Server-Slots. */
    private final java.util.List<PseudoModRow> serverPseudoModRows = new java.util.ArrayList<>();
    /** "Hinzufuegen"-Knopf der Server-Pseudo-Modul-Liste. */
    private ButtonWidget serverPseudoModAddButton;
    /** Scrollbalken rechts der Server-Pseudo-Modul-Liste. */
    private ScrollbarWidget serverPseudoModScrollbar;
    /** Sichtbarer Bereich der Server-Pseudo-Modul-Liste. */
    private int serverPseudoModListX;
    private int serverPseudoModListY;
    private int serverPseudoModListW;
    private int serverPseudoModListH;
    /** Index der Zeile unter dem Cursor, -1 wenn keine. */
    private int serverPseudoModHoveredRow = -1;
    /** Klickflaechen der Loeschen-/Bearbeiten-Icons je Server-Pseudo-Modul-Zeile. */
    private final int[] serverRowDelX   = new int[512];
    private final int[] serverRowDelY   = new int[512];
    /**
     * All rows share one width and height for the delete and edit hit areas, starting at the icon
     * size of 12.
     */
    private int         serverRowDelW   = HELP_ICON_SIZE;
    private int         serverRowDelH   = HELP_ICON_SIZE;
    private final int[] serverRowEditX  = new int[512];
    private final int[] serverRowEditY  = new int[512];
    private int         serverRowEditW  = HELP_ICON_SIZE;
    private int         serverRowEditH  = HELP_ICON_SIZE;

    private DropdownWidget filterListProfileStatusDropdown;
    private DropdownWidget filterListUserStatusDropdown;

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
	private final HelpIconWidget helpServerLogDetectionPseudoMods = new HelpIconWidget();
    private final HelpIconWidget helpServerBackfillBlockify = new HelpIconWidget();
    private final HelpIconWidget helpFilterListProfileStatus = new HelpIconWidget();
    private final HelpIconWidget helpFilterListUserStatus = new HelpIconWidget();

    private DropdownWidget viewModeDropdown;

    private DropdownWidget profileDropdown;
    private ButtonWidget   profileEditButton;

    private ButtonWidget   profileNewButton;

    private ButtonWidget   profileSaveButton    ;
    private ButtonWidget   profileDiscardButton ;

    private boolean profileEditButtonVisible = false;
    private boolean profileNewButtonVisible = false;

    /* Snapshots vor Beginn der Profil-Bearbeitung, null wenn keine laeuft. */
    private LogSettings       profileEditSnapshot        = null;
    private ServerLogSettings serverSettingsSnapshot = null;

    private boolean profileEditMode = false;

    private final ProfileEditDialog   profileEditDialog   = new ProfileEditDialog();
    private final ProfileSwitchDialog profileSwitchDialog = new ProfileSwitchDialog();

    /** Index und Art (echtes Profil oder benutzerdefiniert) der letzten Profil-Auswahl. */
    private int     lastProfileDropdownIndex     = 0;
    private boolean lastProfileSelectionWasReal  = true;

    private ButtonWidget saveButton;
    private ButtonWidget resetButton;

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
        private final HelpIconWidget helpServerLogsLocalCache      = new HelpIconWidget();
    private final HelpIconWidget helpClientLogsLocalCache      = new HelpIconWidget();
    private final HelpIconWidget helpServerLogsLocalCacheDelete = new HelpIconWidget();

    private final HelpIconWidget helpOverlayClientVisible = new HelpIconWidget();
	private final HelpIconWidget helpOverlayClientFont = new HelpIconWidget();
	private final HelpIconWidget helpOverlayClientTransp = new HelpIconWidget();
	private final HelpIconWidget helpOverlayClientWindow = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientSource         = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientPosition       = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientFilterHits     = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientExceptionSaved = new HelpIconWidget();
	
        private final HelpIconWidget helpOverlayServerVisible       = new HelpIconWidget();
	private final HelpIconWidget helpOverlayServerFont = new HelpIconWidget();
	private final HelpIconWidget helpOverlayServerTransp = new HelpIconWidget();
	private final HelpIconWidget helpOverlayServerWindow = new HelpIconWidget();


    private final HelpIconWidget helpOverlayServerSource        = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerPosition      = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerFilterHits     = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerExceptionSaved = new HelpIconWidget();
	
	private final HelpIconWidget helpNotAusStatus = new HelpIconWidget();
    private final HelpIconWidget helpServerNotAusStatus = new HelpIconWidget();
	private final HelpIconWidget helpNotAusWindow = new HelpIconWidget();
	private final HelpIconWidget helpNotAusThreshold = new HelpIconWidget();
	private final HelpIconWidget helpServerNotAusWindow = new HelpIconWidget();
	private final HelpIconWidget helpServerNotAusThreshold = new HelpIconWidget();
	private final HelpIconWidget helpDebug = new HelpIconWidget();

    /** Alle Hilfe-Icons, befuellt im Konstruktor ueber {@link #addHelp}. */
    private final List<HelpIconWidget> allHelpIcons = new ArrayList<>();

    /* Vorschau-Knoepfe: Speichern und Abbrechen. */
    private final ButtonWidget previewSaveButton;
    private final ButtonWidget previewCancelButton;
    private int lastViewBlockBottom = 0;

    private static final String CAT_GENERAL         = "general";
    private static final String CAT_LOGSWITCHES     = "logswitches";
	private static final String CAT_OVERLAY         = "overlay";
	private static final String CAT_NOTAUS          = "notaus";
	private static final String CAT_PERFORMANCE     = "performance";
    private static final String CAT_FILTERLISTS     = "filterlists";
    private static final String CAT_LOGDETECTION    = "logdetection";
    private static final String CAT_DASHBOARD       = "dashboard";

    private SettingsSidebar sidebar;

    /** Kategorie-ID der aktiv gezeigten Spalte. */
    private String activeCategory = CAT_GENERAL;

    /** Klick-Rechtecke der Kopfleisten-Aktionen (Schliessen, Speichern, Verwerfen). */
    private int headCloseX;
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

    public SettingsTabView() {
        // The label becomes a plain String once, at construction, in the language active at that
        // time.
        saveButton    = new ButtonWidget(Component.m_237115_("purelog.settings.button.save").getString(),
                this::onSaveClicked);
        resetButton   = new ButtonWidget(Component.m_237115_("purelog.settings.button.discard").getString(),
                this::onDiscardClicked);
        previewSaveButton   = new ButtonWidget(
                Component.m_237115_("purelog.settings.preview.save").getString(),
				this::savePreview);
		// This is the same green pair as COLOR_SAVE_ENABLED_BG and COLOR_SAVE_ENABLED_HOVER, but
		// written as literals. Changing those constants does not change this button.
		previewSaveButton.setTextColor(0xFF55FF55);
		previewSaveButton.setBackgroundColors(0xFF1E5A1E, 0xFF2A7A2A);
		previewCancelButton = new ButtonWidget(
                Component.m_237115_("purelog.settings.preview.cancel").getString(),
				this::cancelPreview);
		// These red literals are not tied to any colour constant of this class.
		previewCancelButton.setTextColor(0xFFFF5555);
		previewCancelButton.setBackgroundColors(0xFF5A1E1E, 0xFF7A2A2A);
        // Field initializers run before the constructor body, so every help icon added here
        // already exists. A new HelpIconWidget must also be added in addHelp to appear in
        // allHelpIcons.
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

    /** Aktive Profil-ID beim Anlegen der Bearbeitungskopie. */
    private int activeProfileIdAtEntry = 1;

    /**
     * Initializes the edit copies from the real settings on first entry.
     * Subsequent calls do nothing.
     */
    private void ensureEditCopy() {
        if (editInitialized) return;
        // A new edit copy has to be checked against its profile again. The one-shot profile check
        // is therefore re-armed before the copy is built.
        activeProfileSyncDone = false;
        LogSettings cs = realClient();
        LogSettings ss = realServer();
        // If realClient() returns null, editClient keeps the default new LogSettings.
        // activeProfileIdAtEntry then keeps its earlier value, which is 1 on first entry. The same
        // holds for editServer when realServer() returns null.
        if (cs != null) editClient = cs.copyForEdit();
        if (cs != null) activeProfileIdAtEntry = cs.getActiveProfileId();
        if (ss != null) editServer = ss.copyForEdit();
        /* Ohne gespeicherte Dropdown-Auswahl starten die Top-5-Quellen mit ihren Standardwerten. */
        if (editClient != null && !editClient.isPersistDropdownSelections()) {
            // When dropdown selections are not persisted, any sources stored in the settings are
            // overwritten in the edit copy. Every entry into the view then starts with PURELOG and
            // SERVER_PURELOG.
            editClient.setTop5ClientSource(LogSettings.Top5ClientSource.PURELOG);
            editClient.setTop5ServerSource(LogSettings.Top5ServerSource.SERVER_PURELOG);
        }
        /* Not-Aus-Status aus dem Laufzeitzustand des Client-Filters uebernehmen. */
        PureLog mod = PureLog.getInstance();
        if (mod != null && mod.getClientFilter() != null) {
            // The Not-Aus flag comes from the client filter's live blocked state, not from the
            // stored settings, so the switch shows the current state. Without a mod instance or
            // client filter, the value from the copied settings stays.
            editClient.setNotAusActive(mod.getClientFilter().isNotAusBlocked());
        }
        /* Snapshot der aktuellen Server-Einstellungen. */
        if (mod != null && mod.getServerLogSettingsNew() != null) {
            // The snapshot is replaced only when server settings exist. Otherwise it keeps its
            // earlier value, which is null on first entry.
            serverSettingsSnapshot = mod.getServerLogSettingsNew().copyForEdit();
        }
        // Widgets are built after every change above, so they start from the final edit values.
        buildWidgets();
        // The flag is set last. If anything above throws, the next call runs the whole
        // initialization again.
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
        // This runs on every call, before the guards. The Not-Aus state is synced even in profile
        // edit mode and after the profile check has already run.
        syncNotAusWithFilter();
        // During profile editing the edit copy is meant to differ from the stored profile. Falling
        // back to custom here would drop the profile being edited.
        if (profileEditMode) return;
        if (activeProfileSyncDone) return;
        // The flag is set before any check, so every path, including the early returns, counts as
        // done. Only recheckActiveProfileNow or a new edit copy re-arms it.
        activeProfileSyncDone = true;
        int activeId = editClient.getActiveProfileId();
        if (activeId == 0) return; // schon benutzerdefiniert, nichts zu tun
        Optional<ProfileRegistry.Profile> opt = ProfileRegistry.byId(activeId);
        if (opt.isEmpty()) {
            // aktive ID -> entferntes Profil -> Rueckfall auf benutzerdefiniert
            editClient.setActiveProfileId(0);
            // profileDropdown is null until the widgets exist, but the settings value is changed
            // either way. On this path only the selection changes; lastProfileDropdownIndex and
            // lastProfileSelectionWasReal keep their values.
            if (profileDropdown != null) profileDropdown.setSelected(0);
            return;
        }
        ProfileRegistry.Profile p = opt.get();
        if (matchesProfile(p, editClient)) return; // aktiv und synchron
        // Any setting that differs from profile p switches the selection to custom (ID 0), even
        // though the profile itself still exists.
        editClient.setActiveProfileId(0);
        if (profileDropdown != null) {
            profileDropdown.setSelected(0);
            // Records index 0 as the last choice and marks it as not a real profile.
            lastProfileDropdownIndex    = profileDropdown.selected();
            lastProfileSelectionWasReal = false;
        }
    }
}
