/*
 * Draws the main log screen and routes its input. Each frame, renderScreen lays out the header
 * first: the logo, the title with the version below it, a warning icon, a tab strip that wraps
 * into more rows, and the close and gear buttons. It then draws either the active tab or the
 * settings pseudo-tab, clipped to the content area, and finally the overlays on top. The header
 * height and tab rectangles are stored in fields, and mouseClickedScreen and the tab tooltip reuse
 * them, so clicks are tested against the most recent layout. Unsaved settings are guarded by a
 * modal save dialog whose follow-up action is held in pendingAfterDialog. The static part asks the
 * server once per session for a full sync of both server log files, retrying on a background
 * thread until access is known.
 */
package de.vallenix.purelog.gui.view;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerAccess;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.PureLogVersion;
import de.vallenix.purelog.gui.model.GuiState;
import de.vallenix.purelog.gui.model.TabId;
import de.vallenix.purelog.gui.model.TabModel;
import de.vallenix.purelog.gui.view.tab.LogfileTabView;
import de.vallenix.purelog.gui.view.tab.ModeSelectionDialog;
import de.vallenix.purelog.gui.view.tab.NewSettingsTabView;
import de.vallenix.purelog.gui.view.tab.PendingNavigationSource;
import de.vallenix.purelog.gui.view.tab.ServerWhitelistTabView;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.gui.PSScreen;
import de.vallenix.purelog.internal.puresync.input.PSGuiInput;
import de.vallenix.purelog.internal.puresync.render.PSGuiRenderer;
import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;
import de.vallenix.purelog.network.ServerLogRequestPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Der Haupt-GUI-Screen — plattformneutral. Implementiert PSScreen. Zeichnet
 * Header, Tab-Leiste und den aktiven Reiter. Reiter-Inhalte
 * (Dashboard/Logfile/Whitelist) werden vom aktiven TabView gezeichnet.
 *
 * Header-Aufbau (Hoehe dynamisch):
 *   - Linke Seite: Logo + Titel mit Version darunter + Warnzeichen
 *   - Daneben: Tab-Strip (ohne Dashboard, das ueber den Brand-Block
 *     erreichbar ist; bricht bei Platzmangel in weitere Zeilen um)
 *   - Ganz rechts oben (in der Header-Ecke): X-Button (Close) und
 *     Settings-Zahnrad.
 */
public class GuiScreenBase implements PSScreen {

    // ---- Komponenten-Masse ----
    /** Abstand vom oberen Fensterrand bis zur Oberkante aller Top-Elemente. */
    private static final int TOP_PAD             = 2;
    /**
     * Also sets the brand click area (the logo square spans TOP_PAD to TOP_PAD+30) and the minimum
     * header height through brandBlockBottom.
     */
    private static final int LOGO_SIZE           = 30;   // px -- Icon gezeichnet in renderBrandBlock
    private static final int WARN_ICON_SIZE      = 20;   // px -- Schild-Icon
    private static final int BRAND_TEXT_GAP      = 6;
    private static final int BRAND_PADDING_X     = 8;
    /**
     * Height of every tab rectangle, used for drawing, hit tests and row spacing alike.
     */
    private static final int TAB_HEIGHT          = 15;
    private static final int TAB_PADDING_X       = 8;
    private static final int TAB_GAP             = 2;
    /**
     * Added to TAB_HEIGHT for each wrapped row, so rows start at y 9, 25, 41 and so on.
     */
    private static final int TAB_ROW_GAP         = 1;   // px zwischen Zeilen
    /**
     * Gap between the X button and the right window edge; computeHeaderHeight also keeps the tab
     * strip this far left of the gear button.
     */
    private static final int RIGHT_MARGIN        = 4;

    // ---- Farben ----
    private static final int COLOR_BG_HEADER     = 0xC0101010;
    private static final int COLOR_BG_TAB_ACTIVE = 0xFF2A2A2A;
    private static final int COLOR_BG_TAB_INACTIVE = 0xFF1A1A1A;
    private static final int COLOR_BORDER        = 0xFF404040;
    private static final int COLOR_TEXT          = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM      = 0xFFB0B0B0;
    private static final int COLOR_BRAND_TEXT    = 0xFFFFD060;
    private static final int COLOR_VERSION       = 0xFF808080;
    /**
     * Applied to both the width and the height of the version line and then rounded, e.g. a 60 px
     * wide, 9 px high version string counts as 45 by 7 px.
     */
    private static final float VERSION_SCALE     = 0.75f;
    private static final int BRAND_LINE_GAP      = 2;   // Abstand zwischen Titel und Version
    // X = dunkelrot, Zahnrad = schiefergrau (aktiv: gelber Rand)
    private static final int COLOR_X_BG          = 0xFF8B1A1A;
    private static final int COLOR_X_BG_HOVER    = 0xFFB22222;
    private static final int COLOR_GEAR_BG       = 0xFF2A2A2A;
    private static final int COLOR_GEAR_BG_HOVER = 0xFF3A3A3A;
    private static final int COLOR_GEAR_BORDER_ACTIVE = 0xFFFFD060; // gleich wie COLOR_BRAND_TEXT
    private static final int COLOR_NEW_GEAR_BORDER     = 0xFFFF8C00;
    private static final int COLOR_NEW_GEAR_BG_HOVER   = 0xFF4A2A0A;
    /**
     * Both buttons are square and share this size; rendering and click handling each place the X
     * button at screenW - 22 and the gear button 20 px left of it, so the two calculations must
     * change together.
     */
    private static final int BTN_SIZE            = 18;
    private static final int BTN_Y               = 3;

    // ---- Dialog-Farben ----
    private static final int DIALOG_BG           = 0xF0101010;
    private static final int DIALOG_BORDER       = 0xFFFFFFFF;
    private static final int DIALOG_TEXT         = 0xFFFFFFFF;
    private static final int DIALOG_BTN_SAVE     = 0xFF1E5A1E;
    private static final int DIALOG_BTN_SAVE_HOVER    = 0xFF2A7A2A;
    private static final int DIALOG_BTN_DISCARD  = 0xFF5A1E1E;
    private static final int DIALOG_BTN_DISCARD_HOVER = 0xFF7A2A2A;
    private static final int DIALOG_BTN_CANCEL   = 0xFF2A2A2A;
    private static final int DIALOG_BTN_CANCEL_HOVER  = 0xFF3A3A3A;

    // ---- Ressourcen ----
    public static final PSResource SETTINGS_ICON =
            PureSync.resource("purelog", "textures/gui/settings_icon_32.png").value();
    public static final PSResource LOGO_ICON =
            PureSync.resource("purelog", "textures/gui/logo_96.png").value();
    public static final PSResource WARN_ICON_ACTIVE =
            PureSync.resource("purelog", "textures/gui/warn_icon_32.png").value();
    public static final PSResource WARN_ICON_INACTIVE =
            PureSync.resource("purelog", "textures/gui/warn_icon_32_grey.png").value();
    /**
     * One full blink cycle lasts twice this value (1000 ms): bright for the first half, dim for
     * the second.
     */
    private static final long BLINK_PERIOD_MS = 500;
    private static final float BLINK_ALPHA_HIGH = 1.0f;
    private static final float BLINK_ALPHA_LOW  = 0.3f;

    /**
     * Shared model holding the active tab id, the two settings-open flags and the settings anchor;
     * the listener registered in the constructor reads it too.
     */
    private final GuiState state;
    /**
     * List order matters: activeTabView and tabById return the first view with a matching id, and
     * findPendingNavigation serves the first view with a pending request.
     */
    private final List<TabView> tabs;

    /** Neuer Einstellungs-Tab. */
    private final NewSettingsTabView newSettingsTab = new NewSettingsTabView();

    // Screen-Ausmasse werden pro Frame aktualisiert.
    private int headerHeight;
    /**
     * Recomputed in renderScreen from the current header height; input that arrives before the
     * first frame sees all zeros here.
     */
    private int contentX, contentY, contentW, contentH;

    // Zeitstempel für Tick-Berechnung (dt)
    private long lastTickMs = 0;

    /**
     * Right edge of the brand block; the tab strip begins BRAND_TEXT_GAP to the right of it.
     */
    private int brandRight;
    // Tab-strip / multiline header state, computed each frame
    // Multi-line layout: pro Row werden X-Positionen und eine Start-Y
    // gemerkt, um Klick-Checks zu erleichtern.
    private int[] tabRowStartX = new int[0];
    private int[] tabRowStartY = new int[0];
    private int[] tabRowWidth  = new int[0];
    // Map der Tab-Positionen -> Index in state.registry().available()
    private int[] tabRowIndex  = new int[0];
    private int tabRowCount = 0;
    // Warnzeichen neben dem Logo (blinkt, falls NotAus aktiv)
    private int warnIconX, warnIconY, warnIconW, warnIconH;
    private boolean warnIconVisible = false;

    /**
     * After a join or reconnect the client's copy of the server logs is
     * stale until the first server log packet arrives. On the first screen open
     * of the session, ask the server for a full replacement sync. We track a
     * per-session flag so this is only done once.
     *
     * Must be reset on disconnect (see {@link #resetServerSyncFlag()}).
     */
    private static boolean initialServerLogSyncSent = false;

    /**
     * Callback nach dem Speicher-Dialog.
     */
    private Runnable pendingAfterDialog = null;



    /**
     * Called on open and on resize. It stores the size that all layout math uses and opens a
     * queued mode dialog at most once.
     */
    @Override
    public void initScreen(int width, int height) {
        screenW = width;
        screenH = height;
        // Ausstehenden Mode-Auswahl-Dialog einmalig oeffnen; die Wahl wird gespeichert.
        if (startupModeDialogPending && startupModeDialog != null) {
            // The flag is cleared before opening, so a later initScreen call, such as after a
            // resize, does not open the dialog again.
            startupModeDialogPending = false;
            startupModeDialog.open(width, height, chosen -> {
                // The choice is only stored and marked as asked when it is non-null and settings
                // exist; it is written to disk only when a game directory is known.
                if (chosen != null && startupModeDialogSettings != null) {
                    startupModeDialogSettings.setUiMode(chosen);
                    startupModeDialogSettings.setUiModeAsked(true);
                    if (startupModeDialogMod != null && startupModeDialogMod.getGameDir() != null) {
                        PureLogConfig.saveClientSettings(startupModeDialogMod.getGameDir(), startupModeDialogSettings);
                    }
                }
                // The references are dropped whatever was chosen, so the dialog is not reopened
                // and the click and key handlers stop routing to it.
                startupModeDialog = null;
                startupModeDialogSettings = null;
                startupModeDialogMod = null;
            });
        }
    }

    // ===== Konstruktor / Registrierung =====

    public GuiScreenBase(GuiState state, List<TabView> tabs) {
        // Registers a model for each view, links the settings tab's own close request to the
        // state, and subscribes to access-role changes.
        this.state = state;
        this.tabs = tabs;
        // Tab-Modelle in der Registry spiegeln
        for (TabView t : tabs) {
            // Copied into a final local so the anonymous model returns a fixed id; the other three
            // methods ask the view each time, so availability is always read live.
            final var id = t.id();
            state.registry().register(new TabModel() {
                public TabId id() { return id; }
                public String titleKey() { return t.titleKey(); }
                public String tooltipKey() { return t.tooltipKey(); }
                public boolean isAvailable() { return t.isAvailable(); }
            });
        }
        // Tab soll sich schliessen wenn X-Button geklickt wird
        newSettingsTab.setOnCloseRequested(() -> state.setNewSettingsOpen(false));

        // When the client's server access is revoked while the GUI is open,
        // any tab that requires server-side data must be closed. Listen to
        // access changes and switch away from server-dependent tabs.
        ClientServerAccess.addListener((oldRole, newRole) -> {
            if (state == null) return;
            boolean hadServer = roleHasServerAccess(oldRole);
            boolean hasServer = roleHasServerAccess(newRole);
            if (hadServer && !hasServer) {
                var active = state.registry().getActive();
                if (active == TabId.SERVER_WHITELIST
                        || active == TabId.REPORT
                        || state.isSettingsOpen()
                        || state.isNewSettingsOpen()) {
                    state.setSettingsOpen(false);
                    state.setNewSettingsOpen(false);
                    state.registry().setActive(TabId.DASHBOARD);
                }
            }
        });
    }

    /**
     * Hilfsfunktion: meldet true, wenn die Rolle ("VIEWER"/"EDITOR"/"ADMIN")
     * Zugriff auf Server-Daten hat.
     */
    private static boolean roleHasServerAccess(String role) {
        // Exact, case-sensitive match against three names, so "admin" or an empty string yields
        // false.
        if (role == null) return false;
        return "VIEWER".equals(role) || "EDITOR".equals(role) || "ADMIN".equals(role);
    }

    /**
     * Setzt einen Mode-Auswahl-Dialog, der beim naechsten initScreen
     * geoeffnet wird.
     */
    public void setStartupModeDialog(ModeSelectionDialog dialog,
                                      LogSettings settings,
                                      PureLog mod) {
        // Passing a null dialog cancels any queued opening; otherwise the dialog opens on the next
        // initScreen, when screenW and screenH are valid.
        this.startupModeDialog = dialog;
        this.startupModeDialogSettings = settings;
        this.startupModeDialogMod = mod;
        if (dialog == null) {
            this.startupModeDialogPending = false;
            return;
        }
        // Dialog beim naechsten initScreen anzeigen.
        this.startupModeDialogPending = true;
    }


    public String screenTitle() { return "PureLog"; }

    // Zuletzt bekannte Screen-Groesse (aus initScreen).
    private int screenW = 0;
    private int screenH = 0;

    public int screenWidth()  { return screenW; }
    public int screenHeight() { return screenH; }
    public void requestCloseScreen() {
        PureSync.closeScreen();
    }

    // ===== Render =====
    public void renderScreen(Object pose, int mouseX, int mouseY, float partialTicks) {
        // Step order matters: layout is computed before ticking and before tab switching, the
        // content is drawn clipped, and the overlays are drawn after the clip is removed so they
        // can extend past the content area.
        var r = PureSync.guiRenderer(pose);
        var in = PureSync.guiInput(mouseX, mouseY);


        // Vorschau-Modus: nur die Vorschau der neuen Einstellungen rendern.
        if (state.isNewSettingsOpen() && newSettingsTab.isPreviewActive()) {
            renderPreviewMode(r, in);
            return;
        }

        // Dim Hintergrund.
        renderBackground(r);

        // QoL: HeldKeys-Statik updaten (Pfeile, Backspace, Entf, Pos1, Ende).
        updateHeldKeys();

        // Dynamische Header-Hoehe -- basierend auf aktueller Content-Breite.
        brandRight = computeBrandRight(r);
        headerHeight = computeHeaderHeight(r);
        // Fixed 6 px margin. For example, a 400x300 screen with a 34 px header gives a content
        // area at (6, 40) sized 388x254.
        contentX = 6;
        contentY = headerHeight + 6;
        contentW = screenW - 12;
        contentH = screenH - contentY - 6;

        // Zeitstempel für Tick-Berechnung (z. B. für Marquee-Scroll)
        long now = System.currentTimeMillis();
        // On the first frame a 16 ms step is assumed; after that, dt is the wall-clock gap, which
        // can be large after the screen was hidden.
        long dt = (lastTickMs == 0) ? 16 : (now - lastTickMs);
        lastTickMs = now;

        // Aktuelle Tab-Ansicht ticken (Animationen, Marquee etc.)
        TabView active = activeTabView();
        // Ticking is suspended while the old settings flag is set; the new settings flag does not
        // stop it.
        if (active != null && !state.isSettingsOpen()) {
            active.tick(dt);
        }

        // Kann von Dashboard/Logfile angestossen werden.
        handleTabSwitch();

        renderHeader(r, in);
        // Content-Region clippen
        int scale = PureSync.windowGuiScale();
        int scissorX = 0;
        int scissorY = (screenH - (contentY + contentH)) * scale;
        int scissorW = screenW * scale;
        int scissorH = contentH * scale;

        PureSync.enableScissor(0, scissorY, scissorW, scissorH);

        // Pseudo-Tab-Modus: wenn New Settings offen, dessen Tab darstellen
        // statt dem normalen Main-Menu-Inhalt.
        if (state.isNewSettingsOpen()) {
            newSettingsTab.render(adaptR(r), adapt(in),
                    contentX, contentY, contentW, contentH, partialTicks);
        } else {
            renderActiveTab(r, in, partialTicks);
        }

        // Hat der Settings-Tab den Anker verbraucht, diesen im State loeschen.
        if (state.isNewSettingsOpen() && newSettingsTab.consumeAnchorConsumed()) {
            state.clearSettingsAnchor();
        }

        /* Clear scissor so tooltips/dialogs drawn outside the content area are visible */
        PureSync.disableScissor();
        if (warnIconVisible && in.isMouseOver(warnIconX, warnIconY, warnIconW, warnIconH)) {
            drawWarnTooltip(r, in, warnIconX, warnIconY);
        }

        if (pendingAfterDialog != null) {
            renderSaveDialog(r, in);
        }

        // Whitelist-Tab: dessen Overlays ganz oben rendern
        // (ueber Tab, Dialog und allem anderen).
        var topmostTab = activeTabView();
        if (topmostTab instanceof ServerWhitelistTabView) {
            var wl = (ServerWhitelistTabView) topmostTab;
            wl.renderTopmost(adaptR(r), adapt(in));
        }

        // Tooltip fuer Tab-Leiste (Hover > 500 ms)
        renderTabStripTooltip(r, in);

        // Mode-Auswahl-Dialog wird ueber allen anderen Screen-Inhalten gerendert.
        if (startupModeDialog != null && startupModeDialog.isOpen()) {
            startupModeDialog.setScreenSize(screenW, screenH);
            startupModeDialog.render(adaptR(r), adapt(in));
        }
    }

    private void renderBackground(PSGuiRenderer r) {
        // Dunkler Halb-transparenter Hintergrund.
        r.drawRect(0, 0, screenW, screenH, 0xC0101010);
    }

    /** QoL: pro Frame die aktuell gedrueckten Keys an HeldKeys uebergeben. */
    private void updateHeldKeys() {
        // Only the probed keys are reported. If a key query throws, the set gathered so far is
        // still passed on, so the keys that were not probed count as released.
        Set<Integer> keys = new HashSet<>();
        try {
            // GLFW: LEFT, RIGHT, UP, DOWN, BACKSPACE, DELETE, HOME, END, LEFT_SHIFT, RIGHT_SHIFT
            int[] probe = new int[]{263, 262, 265, 264, 259, 261, 268, 269, 340, 344};
            for (int k : probe) {
                if (PureSync.isGlfwKeyDown(k)) keys.add(k);
            }
        } catch (Throwable ignored) {}
        HeldKeys.set(keys);
    }

    // ---- Save-Changes-Dialog ----



    private void renderSaveDialog(PSGuiRenderer r, PSGuiInput in) {
        // Abdunkelung
        r.drawRect(0, 0, screenW, screenH, 0x80000000);

        String title = PureSync.textTranslatable("purelog.settings.dirty.title").value().getString();
        String text = PureSync.textTranslatable("purelog.settings.dirty.text").value().getString();

        int boxW = 320;
        int boxH = 130;
        int bx = (screenW - boxW) / 2;
        int by = (screenH - boxH) / 2;

        r.drawRect(bx, by, boxW, boxH, DIALOG_BG);
        r.drawBorder(bx, by, boxW, boxH, 2, DIALOG_BORDER);
        r.drawCenteredText(title, bx + boxW / 2, by + 12, DIALOG_TEXT);
        r.drawCenteredText(text, bx + boxW / 2, by + 34, DIALOG_TEXT);

        // Drei Buttons: Speichern | Verwerfen | Abbrechen
        int btnH = 20;
        int btnW = 90;
        int gap = 10;
        int totalW = btnW * 3 + gap * 2;
        int btnX = bx + (boxW - totalW) / 2;
        int btnY = by + boxH - btnH - 16;

        String labelSave = PureSync.textTranslatable("purelog.settings.dirty.save").value().getString();
        String labelDiscard = PureSync.textTranslatable("purelog.settings.dirty.discard").value().getString();
        String labelCancel = PureSync.textTranslatable("purelog.settings.dirty.cancel").value().getString();

        drawDialogButton(r, in, btnX, btnY, btnW, btnH, labelSave, DIALOG_BTN_SAVE, DIALOG_BTN_SAVE_HOVER);
        drawDialogButton(r, in, btnX + btnW + gap, btnY, btnW, btnH, labelDiscard, DIALOG_BTN_DISCARD, DIALOG_BTN_DISCARD_HOVER);
        drawDialogButton(r, in, btnX + (btnW + gap) * 2, btnY, btnW, btnH, labelCancel, DIALOG_BTN_CANCEL, DIALOG_BTN_CANCEL_HOVER);
    }

    /**
     * The hover colour uses the same rectangle as the hit test; the label is centred horizontally
     * and vertically on the button.
     */
    private void drawDialogButton(PSGuiRenderer r, PSGuiInput in,
                                  int x, int y, int w, int h, String label, int bg, int bgHover) {
        boolean hover = in.isMouseOver(x, y, w, h);
        r.drawRect(x, y, w, h, hover ? bgHover : bg);
        r.drawBorder(x, y, w, h, 1, 0xFFFFFFFF);
        r.drawCenteredText(label, x + w / 2, y + (h - r.textHeight()) / 2, DIALOG_TEXT);
    }

    // ---- Preview ----

    /**
     * Rendert die Vorschau-Ansicht: ein abgedunkelter Hintergrund
     * mit dem NewSettingsTab im Vordergrund.
     */
    private void renderPreviewMode(PSGuiRenderer r, PSGuiInput in) {

        // Vollbild dimmen fuer Preview-Lesbarkeit.
        r.drawRect(0, 0, screenW, screenH, 0xE0000000);

        int cx = 6;
        int cy = 6;
        int cw = screenW - 12;
        int ch = screenH - 12;

        if (state.isNewSettingsOpen()) {
            newSettingsTab.renderPreviewOnly(adaptR(r), adapt(in), 6, 6, cw, ch);
        }
    }

    // ===== Header =====

    private int computeBrandRight(PSGuiRenderer r) {
        // Layout: LOGO links + zweizeilige Box (Titel oben, Version darunter) + Warnzeichen rechts
        String title = PureSync.textTranslatable("purelog.gui.brand").value().getString();
        String version = PureLogVersion.display();
        int titleW = r.textWidth(title);
        int versionW = Math.round(r.textWidth(version) * VERSION_SCALE);
        int blockW = Math.max(titleW, versionW);
        return BRAND_PADDING_X + LOGO_SIZE + BRAND_TEXT_GAP + blockW + BRAND_TEXT_GAP + WARN_ICON_SIZE + BRAND_PADDING_X;
    }

    /**
     * Lays the tabs out greedily, left to right, wrapping when a tab would pass limitX. As a side
     * effect it fills the tab arrays that rendering, the tooltip and click handling use. It
     * returns the header height.
     */
    private int computeHeaderHeight(PSGuiRenderer r) {
        var available = state.registry().available();
        // Start tab X = brandRight + gap; limit = gear button left minus margin
        int tabStartX = brandRight + BRAND_TEXT_GAP;
        // The strip must stop before the gear button, which starts at screenW - 42, minus the 4 px
        // margin.
        int limitX = gearLeft() - RIGHT_MARGIN;
        int maxTabs = available.size();
        int[] tX = new int[maxTabs]; int[] tY = new int[maxTabs]; int[] tW = new int[maxTabs]; int[] tIdx = new int[maxTabs];
        int tCount = 0;
        int cx = tabStartX;
        int cy = firstTabRowY(); // start in row 1
        for (int i = 0; i < available.size(); i++) {
            var t = available.get(i);
            // skip Dashboard tab (it is represented by the brand link)
            if (t.id() == TabId.DASHBOARD) continue;
            int w = r.textWidth(PureSync.textTranslatable(t.titleKey()).value().getString()) + TAB_PADDING_X * 2;
            // If the tab would overflow the available limit, move to next row
            if (cx + w > limitX) {
                cx = tabStartX;
                cy += TAB_HEIGHT + TAB_ROW_GAP;
            }
            tX[tCount] = cx; tY[tCount] = cy; tW[tCount] = w; tIdx[tCount] = i; tCount++;
            cx += w + TAB_GAP;
        }
        tabRowStartX = Arrays.copyOf(tX, tCount);
        tabRowStartY = Arrays.copyOf(tY, tCount);
        tabRowWidth  = Arrays.copyOf(tW, tCount);
        tabRowIndex  = Arrays.copyOf(tIdx, tCount);
        tabRowCount = tCount;

        // Bestimme Unterkante der letzten Tab-Zeile (falls keine Tabs, Mindesthoehe)
        int lastBottom = tCount == 0 ? (TOP_PAD + TAB_HEIGHT) : (tabRowStartY[tCount-1] + TAB_HEIGHT);
        // compute brand block height: title line + gap + version line
        int versionLineH = Math.round(r.textHeight() * VERSION_SCALE);
        int twoLineBlockH = r.textHeight() + BRAND_LINE_GAP + versionLineH;
        int brandBlockBottom = TOP_PAD + Math.max(LOGO_SIZE, twoLineBlockH);
        // With a text height of 9: the version line is 7, the text block 18 and the brand bottom
        // 2+30 = 32. One tab row ends at 24, giving 32+2 = 34; a second row ends at 41, giving 43.
        return Math.max(brandBlockBottom, lastBottom) + 2;
    }

    /**
     * Left edge of the gear button, the same value as gX in renderTopRightButtons: screenW - 22 -
     * 18 - 2.
     */
    private int gearLeft() {
        // X-Button occupies right column, gear directly to its left (2px gap)
        return screenW - (BTN_SIZE + RIGHT_MARGIN) - BTN_SIZE - 2;
    }

    /**
     * Fixed offset of the first tab row; each following row is TAB_HEIGHT + TAB_ROW_GAP lower.
     */
    private int firstTabRowY() {
        // Y-Position der ersten Tab-Zeile.
        return 9;
    }

    // ===== Tab-Wechsel (Cross-Tab-Handling) =====

    /**
     * Wird von Dashboard/Logfile angestossen. Verarbeitet den Navigations-
     * Auftrag und wechselt bei Bedarf den aktiven Tab.
     */
    private void handleTabSwitch() {
        // All six values are consumed before the null check on the target, so a request without a
        // target is still cleared and not seen again.
        PendingNavigationSource src = findPendingNavigation();
        if (src == null) return;
        TabId target = src.consumePendingTargetTab();
        String search = src.consumePendingSearchText();
        String from = src.consumePendingFromText();
        String to = src.consumePendingToText();
        String srcKey = src.consumePendingSourceKey();
        boolean syntax = src.consumePendingSyntaxEnabled();
        if (target == null) return;
        // The tab is made active before the filter is applied, so the log view receives the filter
        // as the visible tab.
        state.registry().setActive(target);
        // Danach den gewaehlten Tab mit dem Navigations-Auftrag bedienen.
        applyPendingNavigation(target, srcKey, search, from, to, syntax);
    }

    /** Sucht einen der TabViews, die einen Navigations-Auftrag gesetzt haben. */
    private PendingNavigationSource findPendingNavigation() {
        // Only the first view with a pending click is handled per frame; any others keep their
        // requests for later frames.
        for (TabView t : tabs) {
            if (t instanceof PendingNavigationSource) {
                PendingNavigationSource src = (PendingNavigationSource) t;
                if (src.hasPendingClick()) return src;
            }
        }
        return null;
    }

    private void applyPendingNavigation(TabId target,
                                        String srcKey, String search,
                                        String from, String to, boolean syntaxEnabled) {
        // Only the log-file target takes the search, time range, source and syntax values; any
        // other target just switches tabs.
        if (target == TabId.LOGFILE) {
            TabView log = tabById(TabId.LOGFILE);
            if (log instanceof LogfileTabView) {
                LogfileTabView l = (LogfileTabView) log;
                l.applyExternalFilter(srcKey, search, from, to, syntaxEnabled);
            }
        }
    }

    private TabView tabById(TabId id) {
        if (id == null) return null;
        for (TabView t : tabs) if (t.id() == id) return t;
        return null;
    }

    // ===== Header-Rendering =====

    private void renderHeader(PSGuiRenderer r, PSGuiInput in) {
        // Header-Hintergrund.
        r.drawRect(0, 0, screenW, headerHeight, COLOR_BG_HEADER);
        r.drawRect(0, headerHeight - 1, screenW, 1, COLOR_BORDER);

        // Reset before drawing; renderBrandBlock sets it again, so it is true after any full
        // header pass.
        warnIconVisible = false;
        renderBrandBlock(r, in);
        renderTabStrip(r);
        renderTopRightButtons(r, in);
    }

    // ===== Tab-Strip Tooltip =====

    private long tabHoverStartMs = 0;
    private int tabHoverIndex = -1;

    /**
     * The timer restarts whenever the hovered tab changes, including when the mouse leaves the
     * strip, so a tooltip appears only after 500 ms on one tab.
     */
    private void renderTabStripTooltip(PSGuiRenderer r, PSGuiInput in) {
        int newHover = -1;
        for (int k = 0; k < tabRowCount; k++) {
            if (in.isMouseOver(tabRowStartX[k], tabRowStartY[k], tabRowWidth[k], TAB_HEIGHT)) {
                newHover = k; break;
            }
        }
        if (newHover != tabHoverIndex) {
            tabHoverIndex = newHover;
            tabHoverStartMs = System.currentTimeMillis();
        }
        if (tabHoverIndex < 0) return;
        if (System.currentTimeMillis() - tabHoverStartMs < 500) return;

        int idx = tabRowIndex[tabHoverIndex];
        var available = state.registry().available();
        // The stored index comes from the last layout pass and the registry list may have changed
        // since, so it is range-checked before use.
        if (idx < 0 || idx >= available.size()) return;
        var t = available.get(idx);
        String tooltipKey = t.tooltipKey();
        if (tooltipKey == null || tooltipKey.isEmpty()) return;
        String text = PureSync.textTranslatable(tooltipKey).value().getString();
        if (text == null || text.isEmpty()) return;

        // The text width is capped at 360 px or the screen width minus 20, whichever is smaller;
        // the box then gets 6 px padding on each side.
        int maxTextW = Math.min(360, screenW - 20);
        List<String> lines = wrapText(r, text, maxTextW);
        int boxW = 0;
        for (String line : lines) boxW = Math.max(boxW, r.textWidth(line));
        boxW += 12;
        int lineH = r.textHeight() + 2;
        int boxH = lines.size() * lineH + 8;
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        // The box is clamped inside a 4 px margin; if it would pass the bottom, it is placed above
        // the cursor instead.
        if (tx + boxW > screenW - 4) tx = screenW - 4 - boxW;
        if (tx < 4) tx = 4;
        if (ty + boxH > screenH - 4) ty = in.mouseY() - boxH - 8;
        if (ty < 4) ty = 4;
        r.drawRect(tx, ty, boxW, boxH, DIALOG_BG);
        r.drawBorder(tx, ty, boxW, boxH, 1, DIALOG_BORDER);
        int cy = ty + 4;
        for (String line : lines) {
            r.drawText(line, tx + 6, cy, DIALOG_TEXT);
            cy += lineH;
        }
    }

    /**
     * Wraps greedily by width. Explicit line breaks are kept and empty lines survive. Words split
     * on single spaces, and a word wider than maxWidth gets its own line without being broken. For
     * example, "a b c" where only "a b" fits gives ["a b", "c"].
     */
    private static List<String> wrapText(PSGuiRenderer r, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // The limit of -1 keeps trailing empty strings, so a text that ends in a line break still
        // yields the last empty line.
        for (String rawLine : text.split("\\n", -1)) {
            if (rawLine.isEmpty()) { out.add(""); continue; }
            String[] words = rawLine.split(" ");
            StringBuilder line = new StringBuilder();
            for (String wd : words) {
                String cand = line.length() == 0 ? wd : line + " " + wd;
                if (r.textWidth(cand) <= maxWidth) {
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

    /**
     * Centres the two-line text block on the logo's midline. With a text height of 9, the midline
     * is 2+15 = 17, the block is 18 high, and the title starts at y 8 with the version at y 19.
     */
    private void renderBrandBlock(PSGuiRenderer r, PSGuiInput in) {
        int logoX = BRAND_PADDING_X;
        int logoY = TOP_PAD;
        r.drawTexture(LOGO_ICON, logoX, logoY, LOGO_SIZE, LOGO_SIZE, 0xFFFFFFFF);

        int logoMidY = logoY + LOGO_SIZE / 2;

        String title = PureSync.textTranslatable("purelog.gui.brand").value().getString();
        String version = PureLogVersion.display();
        int titleH = r.textHeight();
        int versionH = Math.round(r.textHeight() * VERSION_SCALE);
        // top of title line so the whole two-line block is vertically centred
        int blockH = titleH + BRAND_LINE_GAP + versionH;
        int blockTopY = logoMidY - blockH / 2;
        int textX = logoX + LOGO_SIZE + BRAND_TEXT_GAP; // x position of block left
        // draw title
        r.drawText(title, textX, blockTopY, COLOR_BRAND_TEXT);
        // draw version under title
        int versionY = blockTopY + titleH + BRAND_LINE_GAP;
        r.drawTextScaledShadow(version, textX, versionY, VERSION_SCALE, COLOR_VERSION);

        // warn icon to the right of the block
        int warnX = textX + Math.max(r.textWidth(title), Math.round(r.textWidth(version) * VERSION_SCALE)) + BRAND_TEXT_GAP;
        int warnY = logoMidY - WARN_ICON_SIZE / 2;
        warnIconX = warnX; warnIconY = warnY; warnIconW = WARN_ICON_SIZE; warnIconH = WARN_ICON_SIZE; warnIconVisible = true;
        drawWarnIconAt(r, warnX, warnY);
    }

    /**
     * Only draws the rectangles stored by computeHeaderHeight; an index no longer valid in the
     * registry list is skipped.
     */
    private void renderTabStrip(PSGuiRenderer r) {
        var available = state.registry().available();
        for (int k = 0; k < tabRowCount; k++) {
            int idx = tabRowIndex[k];
            if (idx < 0 || idx >= available.size()) continue;
            var t = available.get(idx);
            renderNormalTab(r, tabRowStartX[k], tabRowStartY[k], TAB_HEIGHT, tabRowWidth[k], t);
        }
    }

    private void renderTopRightButtons(PSGuiRenderer r, PSGuiInput in) {
        // X = dunkelrot-Box, mit Hover (ganz rechts)
        int xX = screenW - BTN_SIZE - RIGHT_MARGIN;
        boolean xHover = in.isMouseOver(xX, BTN_Y, BTN_SIZE, BTN_SIZE);
        r.drawRect(xX, BTN_Y, BTN_SIZE, BTN_SIZE, xHover ? COLOR_X_BG_HOVER : COLOR_X_BG);
        r.drawBorder(xX, BTN_Y, BTN_SIZE, BTN_SIZE, 1, COLOR_BORDER);
        r.drawCenteredText("X", xX + BTN_SIZE / 2, BTN_Y + (BTN_SIZE - r.textHeight()) / 2, 0xFFFFFFFF);

        // Zahnrad = Schiefergrau; heller bei Hover oder wenn New Settings offen.
        // Direkt links von X (2px Abstand).
        int gX = xX - BTN_SIZE - 2;
        boolean gHover = in.isMouseOver(gX, BTN_Y, BTN_SIZE, BTN_SIZE);
        boolean newOpen = state.isNewSettingsOpen();
        int gearBg;
        // While the new settings are open, the gear keeps its hover colour and a yellow border,
        // whether or not the mouse is over it.
        if (newOpen) {
            gearBg = COLOR_GEAR_BG_HOVER; // highlighted while open
        } else {
            gearBg = gHover ? COLOR_GEAR_BG_HOVER : COLOR_GEAR_BG; // normal logic
        }
        r.drawRect(gX, BTN_Y, BTN_SIZE, BTN_SIZE, gearBg);
        r.drawBorder(gX, BTN_Y, BTN_SIZE, BTN_SIZE, 1, newOpen ? COLOR_GEAR_BORDER_ACTIVE : COLOR_BORDER);
        // Zeichne Settings-Icon statt Text-"*"
        int iconSize = 14;
        int iconX = gX + (BTN_SIZE - iconSize) / 2;
        int iconY = BTN_Y + (BTN_SIZE - iconSize) / 2;
        r.drawTexture(SETTINGS_ICON, iconX, iconY, iconSize, iconSize, 0xFFFFFFFF);
    }

    /**
     * A tab counts as active only if it matches the registry's active id and the old settings flag
     * is clear; the text is vertically centred within tabH.
     */
    private void renderNormalTab(PSGuiRenderer r, int x, int y, int tabH, int w,
                                 TabModel t) {
        String title = PureSync.textTranslatable(t.titleKey()).value().getString();
        boolean active = !state.isSettingsOpen() && t.id() == state.registry().getActive();
        int bg = active ? COLOR_BG_TAB_ACTIVE : COLOR_BG_TAB_INACTIVE;
        r.drawRect(x, y, w, tabH, bg);
        r.drawBorder(x, y, w, tabH, 1, COLOR_BORDER);
        int textColor = active ? COLOR_TEXT : COLOR_TEXT_DIM;
        r.drawText(title, x + TAB_PADDING_X, y + (tabH - r.textHeight()) / 2, textColor);
    }

    // ===== Warn-Icon Helfer =====

    private void drawWarnIconAt(PSGuiRenderer r, int x, int y) {
        // When the emergency stop is active, the icon blinks: for now % 1000 below 500 the alpha
        // is 255, otherwise round(0.3*255) = 77, shifted into the top byte of an otherwise white
        // tint.
        var mod = PureLog.getInstance();
        var cs = mod == null ? null : mod.getClientLogSettings();
        boolean active = cs != null && cs.isNotAusActive();
        if (active) {
            long t = System.currentTimeMillis() % (BLINK_PERIOD_MS * 2);
            boolean bright = t < BLINK_PERIOD_MS;
            float a = bright ? BLINK_ALPHA_HIGH : BLINK_ALPHA_LOW;
            int alpha = Math.round(a * 255f);
            r.drawTexture(WARN_ICON_ACTIVE, x, y, WARN_ICON_SIZE, WARN_ICON_SIZE, (alpha << 24) | 0x00FFFFFF);
        } else {
            r.drawTexture(WARN_ICON_INACTIVE, x, y, WARN_ICON_SIZE, WARN_ICON_SIZE, 0xFFFFFFFF);
        }
    }

    /**
     * A single unwrapped line placed 8 px below and right of the cursor, clamped only against the
     * right and bottom edges.
     */
    private void drawWarnTooltip(PSGuiRenderer r, PSGuiInput in, int x, int y) {
        String text = PureSync.textTranslatable("purelog.dashboard.notaus.tooltip").value().getString();
        int tw = r.textWidth(text) + 8;
        int th = r.textHeight() + 6;
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        if (tx + tw > screenW) tx = screenW - tw;
        if (ty + th > screenH) ty = screenH - th;
        r.drawRect(tx, ty, tw, th, DIALOG_BG);
        r.drawBorder(tx, ty, tw, th, 1, DIALOG_BORDER);
        r.drawText(text, tx + 4, ty + 3, DIALOG_TEXT);
    }

    // ===== Inhalts-Bereich =====

    private void renderActiveTab(PSGuiRenderer r, PSGuiInput in, float partialTicks) {
        // With no active view matching the registry id, a placeholder text is drawn at the screen
        // centre instead.
        TabView active = activeTabView();
        if (active == null) {
            r.drawCenteredText("(kein Reiter verfuegbar)", screenW / 2, screenH / 2, COLOR_TEXT_DIM);
            return;
        }
        active.render(adaptR(r), adapt(in), contentX, contentY, contentW, contentH, partialTicks);
    }

    private TabView activeTabView() {
        TabId id = state.registry().getActive();
        if (id == null) return null;
        for (TabView t : tabs) if (t.id() == id) return t;
        return null;
    }

    // ===== Interaktion =====


    public boolean mouseClickedScreen(double mx, double my, int button) {
        // Mode-Auswahl-Dialog hat Vorrang vor allem anderen.
        if (startupModeDialog != null && startupModeDialog.isOpen()) {
            // While the mode dialog is open it takes every click, whatever its position.
            PSGuiInput in = PureSync.guiInput((int) mx, (int) my, button, false, 0.0, -1, '\0');
            PSGuiRenderer r = PureSync.guiRenderer(null);
            startupModeDialog.mouseClicked(adapt(in), adaptR(r));
            return true;
        }
        // Geschlossenen Dialog aufraeumen.
        if (startupModeDialog != null) {
            startupModeDialog = null;
        }

        // PREVIEW MODE
        if (state.isNewSettingsOpen() && newSettingsTab.isPreviewActive()) {
            PSGuiInput in = PureSync.guiInput((int) mx, (int) my, button, false, 0.0, -1, '\0');
            PSGuiRenderer r = PureSync.guiRenderer(null);
            return newSettingsTab.mouseClickedPreviewOnly(adapt(in), adaptR(r));
        }
        PSGuiInput in = PureSync.guiInput((int) mx, (int) my, button, false, 0.0, -1, '\0');
        PSGuiRenderer r = PureSync.guiRenderer(null);

        // Dialog-Buttons haben Vorrang
        if (pendingAfterDialog != null) {
            int boxW = 320, boxH = 130;
            int bx = (screenW - boxW) / 2;
            int by = (screenH - boxH) / 2;
            int btnH = 20, btnW = 90, gap = 10;
            int totalW = btnW * 3 + gap * 2;
            int btnX = bx + (boxW - totalW) / 2;
            int btnY = by + boxH - btnH - 16;

            // The pending action is taken out and cleared before the settings are saved and the
            // action is run, so the dialog is gone even when the action does not change the
            // screen.
            if (in.wasLeftClick(btnX, btnY, btnW, btnH)) {
                Runnable after = pendingAfterDialog;
                pendingAfterDialog = null;
                newSettingsTab.saveAndApplyNew();
                newSettingsCloseDialog = false;
                if (after != null) after.run();
                return true;
            }
            if (in.wasLeftClick(btnX + btnW + gap, btnY, btnW, btnH)) {
                Runnable after = pendingAfterDialog;
                pendingAfterDialog = null;
                newSettingsTab.discardChangesNew();
                newSettingsCloseDialog = false;
                if (after != null) after.run();
                return true;
            }
            // Cancel drops the action only, so the settings stay open and the unsaved edits stay
            // in place.
            if (in.wasLeftClick(btnX + (btnW + gap) * 2, btnY, btnW, btnH)) {
                newSettingsCloseDialog = false;
                cancelPendingDialog();
                return true;
            }
            // While the dialog is shown, clicks outside its buttons are swallowed.
            return true; // Dialog blockiert alles andere
        }

        // X-Button (ganz rechts oben) -- schliesst Settings bzw. das GUI
        int xX = screenW - BTN_SIZE - RIGHT_MARGIN;
        if (in.wasLeftClick(xX, BTN_Y, BTN_SIZE, BTN_SIZE)) {
            if (state.isNewSettingsOpen()) {
                state.setNewSettingsOpen(false);
                return true;
            }
            requestClose();
            return true;
        }
        // Zahnrad -- Einstellungen oeffnen bzw. schliessen
        int gX = xX - BTN_SIZE - 2;
        if (in.wasLeftClick(gX, BTN_Y, BTN_SIZE, BTN_SIZE)) {
            boolean now = state.isNewSettingsOpen();
            if (!now) {
                state.clearSettingsAnchor();
                newSettingsTab.resetOnOpen();
                state.setNewSettingsOpen(true);
            } else {
                requestCloseNewSettings();
            }
            return true;
        }
        // Warn-Icon: Settings oeffnen + Anker auf NotAus setzen
        if (in.wasLeftClick(warnIconX, warnIconY, warnIconW, warnIconH)) {
            state.clearSettingsAnchor();
            if (!state.isNewSettingsOpen()) {
                newSettingsTab.resetOnOpen();
            }
            newSettingsTab.setPendingAnchor("notaus");
            state.setNewSettingsOpen(true);
            return true;
        }
        // Klick auf Logo, Titel oder Brand-Block öffnet das Dashboard
        String title = PureSync.textTranslatable("purelog.gui.brand").value().getString();
        // Falls back to the logo's right edge when no icon was drawn, such as before the first
        // full frame.
        int brandBlockRight = warnIconVisible ? (warnIconX - BRAND_TEXT_GAP) : (BRAND_PADDING_X + LOGO_SIZE);
        // Exakt auf den Text-Span bzw. Logo-Block klicken (vertikal oben im Header)
        if (my >= TOP_PAD && my <= (TOP_PAD + LOGO_SIZE)) {
            if (mx >= BRAND_PADDING_X && mx <= (BRAND_PADDING_X + LOGO_SIZE)) {
                requestSwitchTab(TabId.DASHBOARD);
                return true;
            }
            int textLeft = BRAND_PADDING_X + LOGO_SIZE + BRAND_TEXT_GAP;
            int textRight = textLeft + r.textWidth(title);
            if (mx >= textLeft && mx <= textRight) {
                requestSwitchTab(TabId.DASHBOARD);
                return true;
            }
        }
        if (my >= 0 && my <= headerHeight) {
            if (mx >= BRAND_PADDING_X && mx <= brandBlockRight) {
                requestSwitchTab(TabId.DASHBOARD);
                return true;
            }
        }
        // Tab-Strip -- Row + Tab-Index fuer Modell-Lookup
        var available = state.registry().available();
        for (int k = 0; k < tabRowCount; k++) {
            int idx = tabRowIndex[k];
            if (idx < 0 || idx >= available.size()) continue;
            if (in.wasLeftClick(tabRowStartX[k], tabRowStartY[k], tabRowWidth[k], TAB_HEIGHT)) {
                requestSwitchTab(available.get(idx).id());
                return true;
            }
        }
        // Pseudo-Tab
        if (state.isNewSettingsOpen()) {
            return newSettingsTab.mouseClicked(adapt(in), adaptR(r),
                    contentX, contentY, contentW, contentH);
        }
        // Tab Inhalt
        TabView active = activeTabView();
        if (active != null && active.mouseClicked(adapt(in), adaptR(r),
                contentX, contentY, contentW, contentH)) {
            return true;
        }
        return false;
    }

    /**
     * With unsaved edits, the switch is postponed behind the save dialog. The target is kept in a
     * field that the stored action reads when it runs, and the settings anchor is not cleared on
     * that path.
     */
    private void requestSwitchTab(TabId target) {
        if (state.isNewSettingsOpen()) {
            newSettingsTab.commitPseudoEdits();
            if (newSettingsTab.isDirty()) {
                newSettingsCloseDialog = true;
                newSettingsTargetTab = target;
                pendingAfterDialog = () -> {
                    state.setNewSettingsOpen(false);
                    if (newSettingsTargetTab != null) state.registry().setActive(newSettingsTargetTab);
                };
                return;
            }
            state.setNewSettingsOpen(false);
        }
        // Reached only when nothing is pending, so the anchor is cleared and the target becomes
        // active right away.
        state.clearSettingsAnchor();
        state.registry().setActive(target);
    }

    /**
     * Routes both the X button and Esc through the overridable handleClose.
     */
    private void requestClose() {
        handleClose();
    }

    /**
     * The left button is reported as held only when the drag uses button 0.
     */
    public boolean mouseDraggedScreen(double mx, double my, int button, double dx, double dy) {
        PSGuiInput in = PureSync.guiInput((int) mx, (int) my, button, button == 0, 0.0, -1, '\0');
        PSGuiRenderer r = PureSync.guiRenderer(null);
        if (state.isNewSettingsOpen()) {
            if (newSettingsTab.mouseDragged(adapt(in), adaptR(r))) return true;
        } else {
            TabView active = activeTabView();
            if (active != null && active.mouseDragged(adapt(in), adaptR(r))) return true;
        }
        return false;
    }

    /**
     * The release goes to the settings tab or to the active tab, never to both.
     */
    public boolean mouseReleasedScreen(double mx, double my, int button) {
        PSGuiInput in = PureSync.guiInput((int) mx, (int) my, button, false, 0.0, -1, '\0');
        if (state.isNewSettingsOpen()) {
            if (newSettingsTab.mouseReleased(adapt(in))) return true;
        } else {
            TabView active = activeTabView();
            if (active != null && active.mouseReleased(adapt(in))) return true;
        }
        return false;
    }

    /**
     * The scroll delta is passed both in the input object and as an argument; button -1 marks that
     * no button is involved.
     */
    public boolean mouseScrolledScreen(double mx, double my, double delta) {
        PSGuiInput in = PureSync.guiInput((int) mx, (int) my, -1, false, delta, -1, '\0');
        GuiInput legacy = adapt(in);
        if (state.isNewSettingsOpen()) {
            if (newSettingsTab.mouseScrolled(legacy, delta)) return true;
        } else {
            TabView active = activeTabView();
            if (active != null && active.mouseScrolled(legacy, delta)) return true;
        }
        return false;
    }

    // ---- PSGuiInput/PSGuiRenderer an GuiInput/GuiRenderer anpassen ----
    // Tabs arbeiten intern gegen GuiInput und GuiRenderer.
    private static GuiInput adapt(PSGuiInput in) {
        if (in instanceof GuiInput) return (GuiInput) in;
        return new GuiInput() {
            public int mouseX() { return in.mouseX(); }
            public int mouseY() { return in.mouseY(); }
            public boolean isMouseOver(int x, int y, int w, int h) { return in.isMouseOver(x, y, w, h); }
            public boolean wasLeftClick(int x, int y, int w, int h) { return in.wasLeftClick(x, y, w, h); }
            public boolean isLeftMouseDown() { return in.isLeftMouseDown(); }
            public int leftMouseButton() { return in.leftMouseButton(); }
            public double scrollDelta() { return in.scrollDelta(); }
            public int lastKey() { return in.lastKey(); }
            public char lastChar() { return in.lastChar(); }
            public boolean isCtrlDown() { return in.isCtrlDown(); }
            public String clipboard() { return in.clipboard(); }
            public void setClipboard(String text) { in.setClipboard(text); }
        };
    }
    /**
     * The wrapper forwards every call and only changes drawTexture, converting the float tint to
     * packed ARGB. A null tint becomes opaque white, and tint (1, 0.5, 0, 1) becomes 0xFFFF8000
     * because round(127.5) is 128.
     */
    private static GuiRenderer adaptR(PSGuiRenderer r) {
        if (r instanceof GuiRenderer) return (GuiRenderer) r;
        return new GuiRenderer() {
            public void drawRect(int x, int y, int w, int h, int c) { r.drawRect(x, y, w, h, c); }
            public void drawBorder(int x, int y, int w, int h, int t, int c) { r.drawBorder(x, y, w, h, t, c); }
            public void drawText(String t, int x, int y, int c) { r.drawText(t, x, y, c); }
            public void drawCenteredText(String t, int cx, int y, int c) { r.drawCenteredText(t, cx, y, c); }
            public void drawTextScaled(String t, int x, int y, float s, int c) { r.drawTextScaled(t, x, y, s, c); }
            public void drawCenteredTextScaled(String t, int cx, int y, float s, int c) {
                r.drawCenteredTextScaled(t, cx, y, s, c); }
            public void drawTextScaledShadow(String t, int x, int y, float s, int c) {
                r.drawTextScaledShadow(t, x, y, s, c); }
            public int textWidth(String t) { return r.textWidth(t); }
            public int textHeight() { return r.textHeight(); }
            public int screenWidthHint() { return r.screenWidthHint(); }
            public int screenHeightHint() { return r.screenHeightHint(); }
            public void drawTexture(PSResource t, int x, int y, int w, int h, PSTint tint) {
                int argb = tint == null ? 0xFFFFFFFF
                    : (Math.round(tint.a() * 255f) << 24)
                    | (Math.round(tint.r() * 255f) << 16)
                    | (Math.round(tint.g() * 255f) << 8)
                    | (Math.round(tint.b() * 255f));
                r.drawTexture(t, x, y, w, h, argb);
            }
            public boolean textureExists(PSResource t) { return r.textureExists(t); }
        };
    }

    /**
     * The mode dialog, Esc, a view's own key handling and Tab-key switching get the key in that
     * order; the Tab key switches tabs only if no view consumed it.
     */
    public boolean keyPressedScreen(int key, int scancode, int mods) {
        // Mode-Auswahl-Dialog schluckt alle Tastendrucke, solange er offen ist.
        if (startupModeDialog != null && startupModeDialog.isOpen()) {
            startupModeDialog.keyPressed(key, scancode, mods);
            return true;
        }
        if (startupModeDialog != null) {
            startupModeDialog = null;
        }
        // Esc schliesst das Tab bzw. das gesamte GUI.
        if (key == 256) { // GLFW_KEY_ESCAPE
            if (state.isNewSettingsOpen()) {
                requestCloseNewSettings();
                return true;
            }
            requestClose();
            return true;
        }
        // Tastendruecke an den offenen Tab weiterreichen; mit Ctrl zuerst
        // die Ctrl-Variante versuchen.
        double mouseGuiX = PureSync.mouseGuiX();
        double mouseGuiY = PureSync.mouseGuiY();
        boolean consumed = false;
        if (state.isNewSettingsOpen()) {
            PSGuiInput in = PureSync.guiInput((int) mouseGuiX, (int) mouseGuiY,
                -1, false, 0.0, key, '\0');
            GuiInput legacy = adapt(in);
            // With Ctrl held, the Ctrl handler is asked first; the plain key handler runs only if
            // it did not consume the key.
            if ((mods & 0x0002) != 0) { // CTRL
                if (newSettingsTab.keyPressedWithCtrl(key, legacy)) consumed = true;
            }
            if (!consumed && newSettingsTab.keyPressed(key, scancode, mods)) consumed = true;
        } else {
            TabView active = activeTabView();
            if (active != null) {
                if ((mods & 0x0002) != 0) {      // GUI_MOD_CTRL
                    PSGuiInput in = PureSync.guiInput((int) mouseGuiX, (int) mouseGuiY,
                        -1, false, 0.0, key, '\0');
                    if (active.keyPressedWithCtrl(key, adapt(in))) consumed = true;
                }
                if (!consumed && active.keyPressed(key, scancode, mods)) consumed = true;
            }
        }
        if (consumed) return true;

        // Tab-Taste = Reiter weiterschalten (mit Shift = zurueck).
        if (key == 258) { // GLFW_KEY_TAB
            state.registry().moveActive((mods & 0x0001) != 0 ? -1 : +1);
            return true;
        }

        return false;
    }

    /**
     * While the new settings are open, every typed character is consumed, even if the tab ignores
     * it, so no other view receives text.
     */
    public boolean charTypedScreen(char c, int mods) {
        if (state.isNewSettingsOpen()) {
            if (newSettingsTab.charTyped(c, mods)) return true;
            // Strict isolation: while NEW settings is open we must NOT forward
            // input to any other tab or dialog. Consume but ignore chars.
            return true;
        }
        TabView active = activeTabView();
        if (active != null && active.charTyped(c, mods)) return true;
        return false;
    }

    @Override public boolean isPauseScreen() { return false; }

    // ===== Persistenz / Close =====

    private void requestCloseNewSettings() {
        newSettingsTab.commitPseudoEdits();
        if (newSettingsTab.isDirty()) {
            pendingAfterDialog = () -> state.setNewSettingsOpen(false);
            newSettingsCloseDialog = true;
            return;
        }
        state.setNewSettingsOpen(false);
    }

    /**
     * Set when the save dialog is raised for the settings tab and cleared by each of the three
     * dialog buttons.
     */
    private boolean newSettingsCloseDialog = false;
    /**
     * Target tab for the postponed switch; the dialog's stored action reads it when Save or
     * Discard runs.
     */
    private TabId newSettingsTargetTab = null;

    private static final long FALLBACK_DELAY_MS = 5000;


    // ---- Mode-Auswahl-Dialog ----
    private ModeSelectionDialog startupModeDialog = null;
    private LogSettings startupModeDialogSettings = null;
    private PureLog startupModeDialogMod = null;

    /** Wird true gesetzt, sobald der Mode-Dialog frisch geoeffnet werden soll
     *  (also beim naechsten initScreen-Aufruf mit gueltigen screenW/H). */
    private boolean startupModeDialogPending = false;

    /**
     * Protected, so a subclass can change how the screen closes for both the X button and Esc.
     */
    protected void handleClose() {
        PureSync.closeScreen();
    }

    /**
     * Also used by the Cancel button; the settings state is left as it was.
     */
    private void cancelPendingDialog() {
        // Aktion verwerfen; der Dialog wird im naechsten Frame nicht mehr gerendert.
        pendingAfterDialog = null;
    }

    // ===== Initiale Server-Log-Sync beim Beitreten =====
    //
    // Wir feuern genau einmal pro Sitzung einen Sync-Wunsch an den Server,
    // sobald wir Server-Zugang haben.
    // Das Flag wird bei einem Disconnect zurueckgesetzt
    // (siehe resetServerSyncFlag), damit der naechste Join erneut syncen kann.

    private static long joinTimeMs = 0;

    /** Muss beim Disconnect aufgerufen werden. */
    public static void resetServerSyncFlag() {
        // Clearing the flag lets the next triggerInitialServerSyncOnce call send the requests
        // again.
        initialServerLogSyncSent = false;
        joinTimeMs = System.currentTimeMillis();
    }

    /**
     * Fordert einmal pro Sitzung einen vollstaendigen Sync beider Server-Logs an.
     * Ist der Server-Zugang (noch) nicht bestaetigt, wird im Hintergrund bis zu
     * 5-mal im Abstand von 2 s erneut geprueft.
     */
    public static void triggerInitialServerSyncOnce() {
        if (initialServerLogSyncSent) return;
        if (ClientServerAccess.isKnown() && ClientServerAccess.hasServerAccess()) {
            // Server-Zugang da. Sofort senden.
            initialServerLogSyncSent = true;

            ClientServerLogMirror.beginFullSync(
                "purelog.log");
            ClientServerLogMirror.beginFullSync(
                "purelog-debug.log");

            boolean reduced = serverLogsReducedEnabled();

            PureSync.network().sendToServer(
                new ServerLogRequestPacket("purelog.log", -1, -1, reduced));
            PureSync.network().sendToServer(
                new ServerLogRequestPacket("purelog-debug.log", -1, -1, reduced));
            return;
        }
        // Einfacher fail-safe: kurzes Polling mit Hintergrund-Thread.
        Thread retry = new Thread(() -> {
            for (int i = 0; i < 5; i++) {
                // On interruption the interrupt status is restored and the thread ends without
                // retrying.
                try { Thread.sleep(2000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
                if (initialServerLogSyncSent) return;
                if (ClientServerAccess.isKnown() && ClientServerAccess.hasServerAccess()) {
                    // The method is called again rather than sending from here, so the flag is
                    // checked once more and the same send path is used.
                    triggerInitialServerSyncOnce();
                    return;
                }
            }
        });
        retry.setName("PureLog-InitialSyncRetry");
        // As a daemon thread it does not keep the JVM running at shutdown.
        retry.setDaemon(true);
        retry.start();
    }

    /** Liest die reduzierte Server-Log-Einstellung; im Zweifel true. */
    private static boolean serverLogsReducedEnabled() {
        try {
            var mod = PureLog.getInstance();
            if (mod == null) return true;
            LogSettings s = mod.getClientLogSettings();
            return s == null || s.isServerLogsReduced();
        } catch (Throwable ignored) {
            return true;
        }
    }
}
