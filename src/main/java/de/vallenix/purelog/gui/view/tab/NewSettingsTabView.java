package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.overlay.LogOverlay;
import de.vallenix.purelog.client.overlay.LogOverlayServer;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.OverlayAnchor;
import de.vallenix.purelog.core.ProfileRegistry;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.ServerVisibility;
import de.vallenix.purelog.core.SettingsSaver;
import de.vallenix.purelog.core.options.OptionBinder;
import de.vallenix.purelog.core.options.OptionEntry;
import de.vallenix.purelog.core.options.OptionEntryKind;
import de.vallenix.purelog.core.options.OptionRegistry;
import de.vallenix.purelog.core.options.OptionRenderer;
import de.vallenix.purelog.core.options.OptionScope;
import de.vallenix.purelog.core.options.OptionType;
import de.vallenix.purelog.core.options.PseudoListState;
import de.vallenix.purelog.gui.model.TabId;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * "Settings"-Tab der neuen GUI (TabId.DASHBOARD).
 *
 * <p>Linke Spalte = Kategorien-Sidebar (Label + Marker links vor jedem
 * Eintrag). Rechte Spalte = Inhalt der aktiven Kategorie — gerendert
 * über {@link OptionRenderer}, gespeist von der {@link OptionRegistry}.
 *
 * <p>Enthält Sidebar, scrollbaren Inhalt, Save/Discard-Buttons und
 * dirty-Tracking; OptionBinder regelt get/set auf LogSettings/ServerLogSettings.
 */
public final class NewSettingsTabView implements TabView {

    // ---------------- Farben (Design-Konstanten) ----------------
    private static final int COLOR_BG              = 0xE0101010;
    private static final int COLOR_BORDER          = 0xFF606060;
    private static final int COLOR_HEADING         = 0xFFFFFFFF;
    private static final int COLOR_LABEL           = 0xFFE0E0E0;
    private static final int COLOR_DIM             = 0xFF909090;
    private static final int COLOR_SIDEBAR_BG      = 0x80000000;
    private static final int COLOR_SIDEBAR_ACTIVE  = 0x30FFD060;
    private static final int COLOR_SIDEBAR_ACTIVE_BORDER = 0xFFFFD060;
    private static final int COLOR_SIDEBAR_HOVER   = 0xFF1A1A1A;
    private static final int COLOR_SIDEBAR_MARKER  = 0xFFFFD060;
    private static final int COLOR_ERROR_TITLE     = 0xFFFF5555;
    private static final int COLOR_ERROR_TEXT      = 0xFFFFAAAA;
    private static final int COLOR_STATUS_BG        = 0xF0101010;  // Hintergrund der Auto-Disappear-Status-Box
    private static final int COLOR_STATUS_BORDER    = 0xFFFFFFFF;
    private static final int COLOR_STATUS_TEXT      = 0xFFFFD060;  // gelb wie Edit-Marker, gut lesbar
    private static final int COLOR_ADVANCED         = 0xFF00B4D8;  // hellblau
    private static final int COLOR_SERVER           = 0xFF60A5FA;
    private static final int COLOR_SERVER_BOX_BG    = 0x302A6FB0;
    private static final int COLOR_PREVIEW_FILL     = 0x22FFE000;
    private static final int COLOR_PREVIEW_HINT     = 0xFFFFD060;
    private static final int COLOR_PREVIEW_TEXT     = 0xFFFFF0A0;

    // ---------------- Layout-Konstanten ----------------
    private static final int PAD                   = 10;
    private static final int SIDEBAR_ITEM_H        = 18;
    private static final int CONTENT_HEAD_H        = 26;  // Card-Head mit Titel + X+Discard+Save
    private static final int SCROLLBAR_W           = 8;
    private static final int SCROLLBAR_GAP         = 4;
    private static final long STATUS_DURATION_MS    = 2500L;  // Auto-Disappear-Timer für Save/Discard-Status

    // Icon für den Advanced-Modus
    private static final PSResource ICON_EXTRA = PureSync.resource("purelog", "textures/gui/extrasettings.png").value();

    // ---------------- State ----------------

    /**
     * Letztes Render-Rect — für den ConfirmOverlay-Aufruf (Zentrierung
     * des Dialogs). Wird bei jedem {@link #render} aktualisiert.
     */
    private int lastRenderX, lastRenderY, lastRenderW, lastRenderH;

    private int parentX, parentY, parentW, parentH;

    private String activeCategory = null;
    private String pendingAnchor = null;
    private boolean anchorConsumed = false;

    private int[] sideX = new int[0];
    private int[] sideY = new int[0];
    private int[] sideW = new int[0];
    private String[] sideKey = new String[0];
    private int sideCount = 0;

    // ---------------- Edit-Records + Renderer-State ----------------
    private LogSettings editClient = new LogSettings();
    private ServerLogSettings editServer = new ServerLogSettings();
    private LogSettings clientSnapshot = new LogSettings();
    private ServerLogSettings serverSnapshot = new ServerLogSettings();
    private boolean editInitialized = false;

    private final java.util.Map<String, Object> widgetCache = new java.util.HashMap<>();
    private final java.util.Map<String, PseudoListState> pseudoLists = new java.util.HashMap<>();

    /** Wird pro Render neu gefüllt mit allen gerenderten ButtonWidgets. */
    private final java.util.List<ButtonWidget> frameButtons = new java.util.ArrayList<>();

    /** Tooltip-Hits: Anker-Rect → Text. Pro Render neu befüllt. */
    private final java.util.List<OptionRenderer.TooltipHit> tooltipHits = new java.util.ArrayList<>();

    /** Status-Nachricht nach Save/Discard (verschwindet automatisch nach STATUS_DURATION_MS). */
    private String statusKey = null;
    private long statusSetAtMs = 0L;

    // ---------------- Scroll-State ----------------
    /** Aktueller Scroll-Offset in Pixeln — wird vom ScrollbarWidget gepflegt. */
    private int scrollOffsetPx = 0;
    /** Letzte berechnete Inhaltshöhe in Pixeln (für Scrollbar-Bound). */
    private int contentHeightPx = 0;
    /** Render-Höhe des Content-Bereichs (sichtbarer Ausschnitt). */
    private int viewHeightPx = 0;

    private final ScrollbarWidget scrollbarWidget = new ScrollbarWidget();

    // ---------------- Slider-Drag-Wiring ----------------
    /** Aktueller Slider-Drag, im {@link #mouseDragged(GuiInput, GuiRenderer)} weitergereicht. */
    private SliderWidget activeSlider = null;

    // ---------------- Renderer-Callbacks ----------------
    /**
     * Wird vom {@link OptionRenderer} bei Klicks auf Position-, Reset- und
     * Aktions-Buttons sowie bei Profil- und Pseudo-Listen-Änderungen aufgerufen.
     */
    private final OptionRenderer.RowCallbacks rowCallbacks = new OptionRenderer.RowCallbacks() {
        @Override public void onPosition(de.vallenix.purelog.core.options.OptionEntry e) {
            // Öffnet ein Drag-and-Drop-Preview auf dem vollen GUI-Bereich.
            // Der User schiebt Client- und Server-Position direkt ins Bild;
            // Speichern legt sie als relative Offsets in editClient ab.
            openPositionPreview(e);
        }
        @Override public void onReset(de.vallenix.purelog.core.options.OptionEntry e) {
            // Setzt die Overlay-Zähler des geklickten Reset-Buttons zurück:
            //   overlayPosition            → Client-Counter
            //   overlayServerPosition      → Server-Counter
            if ("overlayPosition".equals(e.field())) {
                LogOverlay.resetCounters();
            } else if ("overlayServerPosition".equals(e.field())) {
                LogOverlayServer.resetCounters();
            }
        }
        @Override public void onButton(de.vallenix.purelog.core.options.OptionEntry e) {
            // NEW/EDIT-Profil-Button: Verzweigung je nach aktivem Profil
            // steht in {@link #onProfileActionButtonClicked()}.
            if (e != null && "profileActionButton".equals(e.field())) {
                onProfileActionButtonClicked();
            }
        }

        /**
         * Profil-Dropdown-Auswahl hat sich geändert. Wir hydrieren alle
         * CLIENT-Options aus dem neuen aktiven Profil in {@code editClient}
         * (damit alle Widgets live korrekt anzeigen). Ein im Profil
         * gespeicherter uiMode wird dabei ebenfalls übernommen.
         */
        @Override public void onActiveProfileChanged(int newActiveId) {
            // #0 keeps the current edit values as they are. Only the layout is measured again.
            if (newActiveId == 0) {
                // #0 hat keine Werte zu hydrieren — nur contentHeightPx zurücksetzen,
                // damit der Render-Loop neu misst.
                contentHeightPx = 0;
                return;
            }
            // An id missing from the registry leaves editClient and the layout untouched.
            Optional<ProfileRegistry.Profile> p = ProfileRegistry.byId(newActiveId);
            if (!p.isPresent()) return;
            // Only CLIENT values stored in the profile are overwritten. Values the profile does
            // not mention keep what was being edited.
            applyProfileToEditClientGeneric(p.get());
            // contentHeightPx zurücksetzen — Layout kann sich geändert haben,
            // Messung muss neu laufen.
            contentHeightPx = 0;
        }

        /**
         * Mini-Liste hat ihre Editier-Werte geändert. Wir committen ALLE
         * Pseudo-Listen sofort in editClient/editServer — damit das
         * dirty-Tracking aktuell bleibt.
         */
        @Override public void onPseudoListChanged() {
            commitPseudoEdits();
        }

        /** Öffnet die Lösch-Bestätigung für eine Pseudo-Listen-Zeile. */
        @Override public void onPseudoRowDeleteRequested(String listKey, int rowIdx) {
            // The target is stored before the dialog opens, because the answer arrives later
            // through the callback.
            pseudoDeletePendingListKey = listKey;
            pseudoDeletePendingRowIdx = rowIdx;
            pseudoDeleteConfirm.open(
                    "purelog.settings.pseudolist.delete.confirm.title",
                    "purelog.settings.pseudolist.delete.confirm.message",
                    lastRenderX, lastRenderY, lastRenderW, lastRenderH,
                    yes -> {
                        // Yes deletes the row and No only clears the pending target.
                        if (yes) performPseudoRowDelete();
                        else { pseudoDeletePendingListKey = null; pseudoDeletePendingRowIdx = -1; }
                    });
        }
    };

    /**
     * Tatsächliches "Lösch die Zeile wirklich"-Aktion nach Ja-Bestätigung
     * aus dem Confirm-Overlay.
     */
    private void performPseudoRowDelete() {
        // The pending target is read and cleared before any check, so a second answer can never
        // act on it.
        String listKey = pseudoDeletePendingListKey;
        int rowIdx = pseudoDeletePendingRowIdx;
        pseudoDeletePendingListKey = null;
        pseudoDeletePendingRowIdx = -1;
        if (listKey == null || rowIdx < 0) return;
        PseudoListState st = pseudoLists.get(listKey);
        // The list or row may have disappeared while the dialog was open, for example after
        // Discard or a category change. In that case nothing is deleted.
        if (st == null || rowIdx >= st.rows.size()) return;
        // Entfernte Zeile aus dem Edit-Zustand lösen.
        PseudoListState.Row row = st.rows.remove(rowIdx);
        if (row != null) {
            // The removed row is no longer editing, enabled or focused.
            row.editing = false;
            row.box.setEnabled(false);
            row.box.setFocused(false);
        }
        commitPseudoEdits();
    }

    // ---------------- Advanced-Mode-Switch (Sidebar) ----------------
    /**
     * SwitchWidget im Sidebar-Fuß, schaltet {@code UiMode} live um zwischen
     * SIMPLE und ADVANCED. Initial aus {@link LogSettings#getUiMode()}.
     */
    private SwitchWidget advancedSwitch = null;
    private boolean       advanced      = false;

    // ---------------- Close-Callback (X-Button) ----------------
    /**
     * Wird vom Parent gesetzt: wenn der User auf X klickt, muss der
     * Shell-Dialog geschlossen werden. Wenn null, passiert nichts.
     */
    private Runnable onCloseRequested = null;

    /**
     * Setzt den Callback, der bei X ausgelöst wird.
     */
    public void setOnCloseRequested(Runnable r) { this.onCloseRequested = r; }

    private void requestClose() {
        // Pending text is committed before the host closes the dialog.
        commitPseudoEdits();
        if (onCloseRequested != null) onCloseRequested.run();
    }

    /**
     * Überträgt die Zeilen aller Pseudo-Listen (getrimmt, leere Zeilen
     * ausgelassen) in die Backend-Listen von editClient bzw. editServer.
     */
    public void commitPseudoEdits() {
        for (java.util.Map.Entry<String, PseudoListState> entry : pseudoLists.entrySet()) {
            PseudoListState st = entry.getValue();
            if (st == null || st.entry == null) continue;
            // Empty and whitespace-only rows are dropped and the rest trimmed. Example: "  a ",
            // "", "b" becomes "a", "b".
            java.util.List<String> vals = new java.util.ArrayList<>();
            for (PseudoListState.Row r : st.rows) {
                String t = r.box.text();
                if (t == null) continue;
                String v = t.trim();
                if (v.isEmpty()) continue;  // Whitespace-only-Zeilen ignorieren
                vals.add(v);
            }
            // Each list replaces the whole pseudo-mod list of its scope in one step.
            if (st.entry.scope() == OptionScope.SERVER) {
                if (editServer != null) editServer.setServerPseudoMods(vals);
            } else {
                if (editClient != null) editClient.setPseudoMods(vals);
            }
        }
    }

    /**
     * Aktualisiert den Renderer-seitigen Snapshot aller Pseudo-Listen
     * (nach dem Speichern).
     */
    private void refreshPseudoSnapshots() {
        for (PseudoListState st : pseudoLists.values()) {
            if (st == null) continue;
            st.captureSnapshot();
        }
    }

    /** Setzt den Tab beim Öffnen zurück (Edit-Records werden beim nächsten Render neu geladen). */
    public void resetOnOpen() {
        resetWidgetStates();
        // editInitialized false makes the next render reload the edit records through ensureEdit.
        editInitialized = false;
        scrollOffsetPx = 0;
        widgetCache.clear();
        pseudoLists.clear();
        statusKey = null;
        // Profil-Edit-Modus und Lösch-Zustände zurücksetzen.
        profileEditMode = false;
        profileEditSnapshot = null;
        profileButtonVisible = false;
        profileDeleteVisible = false;
        profileDeleteConfirmOpen = false;
        profileDeletePendingId = -1;
        pendingAnchor = null;
        anchorConsumed = false;
        java.util.List<String> cats = OptionRegistry.categories();
        // The first registry category is active after opening, or null when there are none.
        activeCategory = cats.isEmpty() ? null : cats.get(0);
    }

    public void setPendingAnchor(String anchor) {
        if (anchor != null && !anchor.isEmpty()) {
            // A non-empty anchor is made the active category at once. render checks it later
            // against the registry, and renderSidebar replaces it if it is not visible.
            pendingAnchor = anchor;
            // Die Anchor-Kategorie sofort aktiv setzen; der Anchor-Name
            // entspricht dem Kategorie-Schlüssel.
            activeCategory = anchor;
            scrollOffsetPx = 0;
            contentHeightPx = 0;
            // The flag reports that an anchor was taken, and consumeAnchorConsumed reads it once.
            anchorConsumed = true;
        }
    }

    /** Liest und löscht das Anchor-Flag — einmaliges Flag. */
    public boolean consumeAnchorConsumed() {
        // Read and cleared in one step, so a second call returns false.
        boolean v = anchorConsumed;
        anchorConsumed = false;
        return v;
    }

    @Override
    public TabId id() { return TabId.DASHBOARD; }

    @Override
    public String titleKey() { return "purelog.settings.title"; }

    @Override
    public boolean isAvailable() { return false; }

    /** Setzt alle internen Slider/Dropdown-Drag- bzw. Open-States zurück. */
    private void resetWidgetStates() {
        activeSlider = null;
        for (Object wObj : widgetCache.values()) {
            if (wObj instanceof SliderWidget) {
                SliderWidget sl = (SliderWidget) wObj;
                sl.mouseReleased(null);
            } else if (wObj instanceof DropdownWidget) {
                DropdownWidget dd = (DropdownWidget) wObj;
                dd.setOpen(false);
            }
        }
    }

    // ============================================================
    // Edit-State: Snapshot von LogSettings/ServerLogSettings beim
    // Tab-Open holen; Discard lädt die Live-Werte neu.
    // ============================================================

    private void ensureEdit() {
        if (editInitialized) return;
        // Without a mod instance the edit records keep their default-constructed values.
        PureLog mod = PureLog.getInstance();
        if (mod != null) {
            LogSettings cs = mod.getClientLogSettings();
            if (cs != null) {
                // The edit record and the snapshot are separate copies, so edits never change the
                // snapshot.
                editClient   = cs.copyForEdit();
                clientSnapshot = cs.copyForEdit();
            }
            ServerLogSettings ss = mod.getServerLogSettingsNew();
            if (ss != null) {
                editServer   = ss.copyForEdit();
                serverSnapshot = ss.copyForEdit();
            }
        }
        // Profil-Liste für das "activeProfileId"-Dropdown registrieren.
        de.vallenix.purelog.core.options.OptionRegistry.registerDynamicOptions(
                "activeProfileId",
                NewSettingsTabView::buildProfileOptions);
        // Frischer Open → Widgets neu aufbauen (Snapshot-Werte übernehmen).
        widgetCache.clear();
        // Both caches are cleared so widgets rebuild from the freshly loaded records.
        pseudoLists.clear();
        editInitialized = true;
    }

    /**
     * Baut die Dropdown-Items für das "Aktives Profil"-Widget. Liest live aus
     * {@link ProfileRegistry}, fügt ein {@code #0}-Pseudo-Item am Anfang ein,
     * dahinter alle übrigen Profile als "[id] Name".
     */
    private static java.util.List<de.vallenix.purelog.core.options.OptionRegistry.DynamicOption> buildProfileOptions() {
        // Each option's value is the profile id as text, and its label looks like "[7] Name".
        java.util.List<de.vallenix.purelog.core.options.OptionRegistry.DynamicOption> out = new java.util.ArrayList<>();
        // #0 = Pseudo-Profil ohne eigene Werte.
        out.add(new de.vallenix.purelog.core.options.OptionRegistry.DynamicOption(
                "0",
                de.vallenix.purelog.internal.puresync.PureSync
                        .textTranslatable("purelog.profile.name.0").value().getString(),
                de.vallenix.purelog.internal.puresync.PureSync
                        .textTranslatable("purelog.profile.hover.0").value().getString()));
        // Liste vorab kopieren + nach ID sortieren, damit das Dropdown
        // deterministisch in ID-Reihenfolge rendert.
        java.util.List<de.vallenix.purelog.core.ProfileRegistry.Profile> profiles =
                new java.util.ArrayList<>(de.vallenix.purelog.core.ProfileRegistry.profiles());
        // A copy is sorted, which leaves the registry's own list in its order.
        profiles.sort(java.util.Comparator.comparingInt(
                de.vallenix.purelog.core.ProfileRegistry.Profile::id));
        for (de.vallenix.purelog.core.ProfileRegistry.Profile p : profiles) {
            // A profile with id 0 in the registry is skipped so that #0 appears only once, as the
            // first item.
            if (p.id() == 0) continue;  // #0 bereits oben angelegt
            String name = de.vallenix.purelog.core.ProfileRegistry.displayName(p);
            String label = "[" + p.id() + "] " + name;
            String tip = de.vallenix.purelog.core.ProfileRegistry.displayHover(p);
            out.add(new de.vallenix.purelog.core.options.OptionRegistry.DynamicOption(
                    String.valueOf(p.id()), label, tip));
        }
        return out;
    }

    // ============================================================
    // Render
    // ============================================================

    @Override
    public void render(GuiRenderer r, GuiInput in, int x, int y, int w, int h, float partialTicks) {
        ensureEdit();

        parentX = x; parentY = y; parentW = w; parentH = h;

        // Anchor-Routing: bei gesetztem pendingAnchor direkt die passende
        // Kategorie aktivieren und das Flag konsumieren — damit der erste
        // Frame das richtige Subpanel zeigt und kein Sprung stattfindet.
        if (pendingAnchor != null) {
            // pendingAnchor is cleared before the check, so an anchor that is not a category is
            // dropped for good.
            String anchor = pendingAnchor;
            pendingAnchor = null;
            java.util.List<String> cats = OptionRegistry.categories();
            if (cats.contains(anchor)) {
                activeCategory = anchor;
                scrollOffsetPx = 0;
                contentHeightPx = 0;
            }
        }

        // Letztes Render-Rect zur Benutzung im Confirm-Overlay merken.
        lastRenderX = x; lastRenderY = y; lastRenderW = w; lastRenderH = h;
        // Outer-Frame
        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        // Hard-Fail-Banner: bei kaputter Optionsdatei ersetzen wir den Inhalt.
        if (de.vallenix.purelog.core.options.OptionRegistry.isFileBroken()) {
            // A broken options file replaces all content. Preview, dialogs and the confirmations
            // are then not drawn.
            renderFileBroken(r, x, y, w, h);
            return;
        }

        // Drag-and-Drop-Preview: ersetzt den ganzen Inhalt durch Drag-Frames
        // auf dem vollen GUI-Bereich + Save-/Cancel-Button.
        if (isPreviewActive()) {
            // During preview the settings content, status box, edit-mode banner and dialogs are
            // not drawn.
            renderPreviewOnly(r, in, x, y, w, h);
            return;
        }

        // Sidebar (links, ~1/4 der Breite, min 160px, max 240px)
        int sidebarW = Math.max(160, Math.min(240, w / 4));
        // The sidebar takes a quarter of the width, kept between 160 and 240 px. Widths of 400,
        // 800 and 1200 give 160, 200 and 240.
        renderSidebar(r, in, x, y, sidebarW, h);

        // Inhalts-Spalte
        renderContent(r, in, x + sidebarW, y, w - sidebarW, h);

        // Auto-Disappear-Status (unten mittig) — Saved/Discarded erscheint 2,5 s.
        renderStatus(r, x, y, w, h);

        // Bearbeitungs-Modus-Banner in der Mitte unten.
        if (profileEditMode) {
            // Border um den ganzen GUI-Bereich in Edit-Mode-Farbe.
            r.drawBorder(x, y, w, h, 2, COLOR_EDITMODE);

            // Banner-Text umbrechen, damit der Info-Text vollständig lesbar bleibt.
            String banner = PureSync.textTranslatable("purelog.settings.profile.editmode.banner").value().getString();
            int maxBannerW = Math.max(160, w - 24);
            java.util.List<String> bannerLines = wrapText(r, banner, maxBannerW);
            int lineH = r.textHeight() + 2;
            // The banner box is lines × (text height + 2) + 8 high and sits 4 px above the bottom
            // edge. Example: two lines at text height 9 give 30 px.
            int bannerBoxH = bannerLines.size() * lineH + 8;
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

        // Profil-Bearbeiten-Dialog (Modal über dem Inhalt).
        if (profileEditDialog.isOpen()) {
            profileEditDialog.render(r, in);
        }

        // Profil-Lösch-Bestätigung.
        if (profileDeleteConfirmOpen) {
            renderProfileDeleteConfirm(r, in, x, y, w, h);
        }

        // Pseudo-Listen-Lösch-Bestätigung (oberste Schicht).
        if (pseudoDeleteConfirm.isOpen()) {
            pseudoDeleteConfirm.render(r, in);
        }
    }

    // ---------- Sidebar ----------

    private void renderSidebar(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        r.drawRect(x, y, w, h, COLOR_SIDEBAR_BG);
        r.drawRect(x + w - 1, y, 1, h, COLOR_BORDER);

        int cy = y + PAD;
        r.drawText(PureSync.textTranslatable("purelog.settings.sidebar.title").value().getString(),
                x + PAD, cy, COLOR_HEADING);
        cy += r.textHeight() + 10;

        // Options with permissionCat 1 are server options. They count only when ServerVisibility
        // reports server access, and the same filter is applied again in renderContent.
        boolean hasServer = hasServerAccess();
        // Kategorien aus Registry-Daten — nur solche mit mindestens einer
        // sichtbaren Option (zur aktuellen UiMode + Permission-Cat).
        List<String> allCats = OptionRegistry.categories();
        List<String> cats = new ArrayList<>(allCats.size());
        for (String c : allCats) {
            // Sonderfall: "__broken__" bleibt IMMER in der Liste.
            if ("__broken__".equals(c)) { cats.add(c); continue; }
            List<de.vallenix.purelog.core.options.OptionEntry> entries = OptionRegistry.forCategory(c);
            boolean hasVisible = false;
            for (de.vallenix.purelog.core.options.OptionEntry e : entries) {
                // This filter matches the one in renderContent, so a category only appears if it
                // has at least one row that will be shown.
                if (e.permissionCat() == 1 && !hasServer) continue;
                if (e.kind() != de.vallenix.purelog.core.options.OptionEntryKind.OPTION) continue;
                if (e.mode() != de.vallenix.purelog.core.options.OptionMode.SIMPLE && !advanced) continue;
                hasVisible = true;
                break;
            }
            if (hasVisible) cats.add(c);
        }
        // Aktive Kategorie korrigieren, falls sie nicht mehr sichtbar ist
        if (activeCategory != null && !cats.contains(activeCategory) && !cats.isEmpty()) {
            // This runs when the active category has no visible option left, for example after
            // leaving Advanced mode or losing server access. If no category is visible at all, the
            // old value stays.
            activeCategory = cats.get(0);
        }

        // 24 px at the bottom are kept free for the Advanced switch, and at least one slot is
        // always counted. Example: h 300, with the title ending at cy = y + 29, gives (300 - 10 -
        // 29 - 24) / 18 = 13 slots. Categories beyond that are neither drawn nor clickable.
        int maxSlots = Math.max(1, (y + h - PAD - cy - 24) / SIDEBAR_ITEM_H);
        int count = Math.min(cats.size(), maxSlots);

        sideX = new int[count];
        sideY = new int[count];
        sideW = new int[count];
        sideKey = new String[count];
        sideCount = count;

        // A "__broken__" entry still takes its index and row position but is neither drawn nor
        // given a hit rect. Its array slots keep their default values, so the row stays blank.
        for (int i = 0; i < count; i++) {
            String cat = cats.get(i);
            // "__broken__" nicht in der Sidebar darstellen
            if ("__broken__".equals(cat)) continue;
            String key = "purelog.settings.category." + cat;
            String label = PureSync.textTranslatable(key).value().getString();

            int iy = cy + i * SIDEBAR_ITEM_H;
            boolean active = cat.equals(activeCategory);
            boolean hover = in.isMouseOver(x + 2, iy, w - 4, SIDEBAR_ITEM_H);
            if (active) {
                r.drawRect(x + 2, iy, w - 4, SIDEBAR_ITEM_H, COLOR_SIDEBAR_ACTIVE);
                r.drawBorder(x + 2, iy, w - 4, SIDEBAR_ITEM_H, 1, COLOR_SIDEBAR_ACTIVE_BORDER);
            } else if (hover) {
                r.drawRect(x + 2, iy, w - 4, SIDEBAR_ITEM_H, COLOR_SIDEBAR_HOVER);
            }
            // Linker Marker — bei aktiver Kategorie als goldener Ring aus
            // Rechtecken, bei inaktiver als kleiner grauer Punkt.
            int dotY = iy + SIDEBAR_ITEM_H / 2;
            if (active) {
                int star = COLOR_SIDEBAR_MARKER;
                r.drawRect(x + PAD + 1, dotY - 1, 3, 3, star);  // Kern
                r.drawRect(x + PAD - 1, dotY - 3, 1, 7, star);  // Vertikal
                r.drawRect(x + PAD + 4, dotY - 3, 1, 7, star);  // Vertikal
                r.drawRect(x + PAD,     dotY - 4, 4, 1, star);  // Horizontal
                r.drawRect(x + PAD,     dotY + 3, 4, 1, star);  // Horizontal
            } else {
                r.drawRect(x + PAD + 1, dotY, 1, 1, COLOR_DIM);
            }
            r.drawText(label, x + PAD + 8, iy + (SIDEBAR_ITEM_H - r.textHeight()) / 2,
                    active ? COLOR_HEADING : COLOR_LABEL);

            // Klick-Bereich merken
            sideX[i] = x + 2;
            sideY[i] = iy;
            sideW[i] = w - 4;
            sideKey[i] = cat;
        }

        if (sideCount == 0) {
            r.drawText("(keine Kategorien)", x + PAD, cy, COLOR_DIM);
        }

        // Erste Kategorie als Default, wenn keine gesetzt
        if (activeCategory == null && sideCount > 0) activeCategory = sideKey[0];

        // Advanced-Switch im Sidebar-Fuß (SwitchWidget).
        renderAdvancedSwitch(r, in, x, y, w, h);
    }

    // Advanced-Switch im Sidebar-Fuß: optionales Icon, Label, Switch.
    private void renderAdvancedSwitch(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        String label = PureSync.textTranslatable("purelog.settings.sidebar.mode.label").value().getString();
        int labelW = r.textWidth(label);
        int swW = 32;
        int rowH = 16;
        int iconW = 12;
        int iconGap = 4;
        // advanced-State jedes Frame aus editClient übernehmen.
        advanced = (editClient.getUiMode() == LogSettings.UiMode.ADVANCED);
        int extraIconW = advanced ? (iconW + iconGap) : 0;
        int totalW = extraIconW + labelW + 8 + swW;
        int cx = x + Math.max(4, (w - totalW) / 2);
        int cy = y + h - 16 - PAD - 4;

        // SwitchWidget einmalig anlegen, danach nur den Wert synchronisieren
        if (advancedSwitch == null) {
            // The callback writes the new UiMode straight into editClient, so toggling marks the
            // tab dirty. Because advanced is read back from editClient every frame, the switch
            // also follows profile changes and Discard.
            advancedSwitch = new SwitchWidget(advanced, v -> {
                advanced = v;
                editClient.setUiMode(v ? LogSettings.UiMode.ADVANCED : LogSettings.UiMode.SIMPLE);
            });
        }
        advancedSwitch.setValue(advanced);

        // Icon (nur wenn Advanced) links vom Label
        int drawX = cx;
        if (advanced) {
            int iconY = cy + 2;
            r.drawTexture(ICON_EXTRA, drawX, iconY, iconW, iconW, de.vallenix.purelog.internal.puresync.render.PSTint.WHITE);
            drawX += iconW + iconGap;
        }
        // Label
        r.drawText(label, drawX, cy + (rowH - r.textHeight()) / 2,
                advanced ? COLOR_ADVANCED : COLOR_LABEL);
        // Switch (rechts vom Label)
        int swX = drawX + labelW + 8;
        advancedSwitch.setPosition(swX, cy);
        advancedSwitch.render(r, in);
    }

    // ---------- Content ----------

    private void renderContent(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // Server-Edit-Recht für die aktuelle Render-Session setzen.
        OptionRenderer.setCanEditServerOptions(ServerVisibility.canEditServerFilters());

        // Card-Head mit Titel + drei Buttons (X / Discard / Save)
        String catKey = activeCategory == null
                ? "purelog.settings.category.general"
                : "purelog.settings.category." + activeCategory;
        String catLabel = PureSync.textTranslatable(catKey).value().getString();

        r.drawRect(x, y, w, CONTENT_HEAD_H, 0x80000000);
        r.drawRect(x, y + CONTENT_HEAD_H - 1, w, 1, COLOR_BORDER);
        r.drawText(catLabel, x + PAD + 4, y + (CONTENT_HEAD_H - r.textHeight()) / 2, COLOR_HEADING);

        renderHeadButtons(r, in, x, y, w);

        if (activeCategory == null) {
            // With no category active only the head with its buttons is drawn. The scrollbar and
            // content are skipped.
            r.drawText("(keine Kategorie aktiv)", x + PAD + 2, y + CONTENT_HEAD_H + 6, COLOR_DIM);
            return;
        }

        // Optionen-Liste rendern via OptionRenderer.
        // Reserve links Padding, rechts Platz für die Scrollbar.
        int contentX = x + PAD + 4;
        int contentY = y + CONTENT_HEAD_H + 4;
        // The content width leaves out both paddings, the scrollbar, 8 px and the gap, which is w
        // - 40 in total. Example: w 600 gives 560.
        int contentW = w - PAD * 2 - SCROLLBAR_W   // rechts: Scrollbar
        - 8 - SCROLLBAR_GAP
        ;
        int contentH = h - (contentY - y) - PAD;
        viewHeightPx = contentH;

        // Wir bauen zunächst die Liste aller sichtbaren Einträge (mit Permission-Cat-Filter).
        boolean hasServer = hasServerAccess();
        List<de.vallenix.purelog.core.options.OptionEntry> allEntries = OptionRegistry.forCategory(activeCategory);
        List<de.vallenix.purelog.core.options.OptionEntry> entries = new ArrayList<>();
        for (de.vallenix.purelog.core.options.OptionEntry e : allEntries) {
            if (e.permissionCat() == 1 && !hasServer) continue;
            // Nicht-OPTION-Einträge bleiben immer drin (der Renderer zeichnet sie).
            if (e.kind() != de.vallenix.purelog.core.options.OptionEntryKind.OPTION) {
                entries.add(e);
                continue;
            }
            // Mode-Filter: Advanced-Optionen nur wenn das Advanced-Switch aktiv ist.
            if (e.mode() != de.vallenix.purelog.core.options.OptionMode.SIMPLE
                    && !advanced) continue;
            entries.add(e);
        }
        PureLog mod = PureLog.getInstance();
        // The live records are passed along next to the edit copies and snapshots. Without a mod
        // instance they are null.
        LogSettings realClient = mod == null ? null : mod.getClientLogSettings();
        ServerLogSettings realServer = mod == null ? null : mod.getServerLogSettingsNew();

        // Scissor auf den Content-Bereich unterhalb des Card-Heads; die
        // Y-Koordinate wird von unten gemessen und in Pixel skaliert.
        int scale = PureSync.windowGuiScale();
        int scissorTop = y + CONTENT_HEAD_H + 1;
        // The scissor y is counted upward from the bottom of the parent rect, and every value is
        // multiplied by the GUI scale to get pixels. Example: parentY 0, parentH 300, scissorTop
        // 27 and contentH 260 give y = 300 - 287 = 13. At scale 2 that becomes y 26 and height
        // 520.
        PureSync.enableScissor(
                x * scale,
                (parentY + parentH - (scissorTop + contentH)) * scale,
                w * scale,
                contentH * scale);

        // frameButtons/tooltipHits vor jedem Render-Lauf leeren — sonst
        // reagieren alte (nicht mehr sichtbare) Buttons weiter auf Klicks.
        frameButtons.clear();
        tooltipHits.clear();

        // maxScroll is based on the height measured in the previous frame. After contentHeightPx
        // is reset to 0, the next frame clamps the offset to 0 and then measures again.
        int maxScroll = Math.max(0, contentHeightPx - contentH);
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;
        if (scrollOffsetPx > maxScroll) scrollOffsetPx = maxScroll;

        // Render-Cursor: beginnt um den Scroll-Offset nach oben verschoben
        int cy = contentY - scrollOffsetPx;
        // profileButtonVisible jedes Mal neu setzen, sonst bleibt bei einer
        // Kategorie ohne activeProfileId-Row ein veralteter Wert stehen.
        profileButtonVisible = false;
        // The profile button state is reset for each row below. It ends up describing the last row
        // processed.
        int i = 0;
        while (i < entries.size()) {
            de.vallenix.purelog.core.options.OptionEntry first = entries.get(i);
            // Server-Optionen-Box: alle aufeinanderfolgenden Einträge mit
            // permissionCat == 1 + OPTION werden in einem halbtransparenten
            // Rahmen zusammengefasst. Die Box-Höhe wird pro Render neu gemessen.
            boolean isServerBox = (first.kind() == de.vallenix.purelog.core.options.OptionEntryKind.OPTION
                    && first.permissionCat() == 1);
            if (isServerBox) {
                // Consecutive server OPTION entries are grouped until the first entry that is not
                // a server option. A server entry attached to a client row is consumed with that
                // row and does not open a box.
                int blockStartY = cy;
                int innerCy = cy;
                java.util.List<de.vallenix.purelog.core.options.OptionEntry> row = new ArrayList<>();
                int i2 = i;
                while (i2 < entries.size()) {
                    de.vallenix.purelog.core.options.OptionEntry inner = entries.get(i2);
                    boolean innerIsServer = (inner.kind() == de.vallenix.purelog.core.options.OptionEntryKind.OPTION
                            && inner.permissionCat() == 1);
                    if (!innerIsServer) break;
                    // collectRow clears and refills the same list, so the row must be rendered
                    // before the next call.
                    int consumed = collectRow(entries, i2, row);
                    if (!row.isEmpty()) {
                        innerCy = OptionRenderer.renderRow(
                                row, r, in, realClient, realServer,
                                editClient, editServer, clientSnapshot, serverSnapshot,
                                widgetCache, rowCallbacks, frameButtons, pseudoLists,
                                tooltipHits,
                                contentX + 6,
                                innerCy,
                                // Innerer Render-Bereich (Padding 6 px links/rechts).
                                contentW - 12);
                    }
                    // Advancing by at least 1 keeps the loop moving even when collectRow reports 0
                    // consumed.
                    i2 += Math.max(1, consumed);
                }
                // The box height is known only after its rows have been rendered, so the frame is
                // drawn afterwards and its translucent fill lies over the rows. Example:
                // blockStartY 100 and innerCy 160 give blockH 64, covering y 98 to 162.
                int blockH = (innerCy - blockStartY) + 4;
                // Box nach den bereits gerenderten Optionen zeichnen.
                r.drawRect(contentX, blockStartY - 2, contentW, blockH, COLOR_SERVER_BOX_BG);
                r.drawBorder(contentX, blockStartY - 2, contentW, blockH, 1, COLOR_SERVER);
                cy = innerCy + 6;
                i = i2;
                continue;
            }

            // Normaler Fall: collectRow → renderRow → advance cy
            java.util.List<de.vallenix.purelog.core.options.OptionEntry> row = new ArrayList<>();
            int consumed = collectRow(entries, i, row);
            int beforeRowY = cy;
            if (!row.isEmpty()) {
                cy = OptionRenderer.renderRow(
                        row, r, in, realClient, realServer,
                        editClient, editServer, clientSnapshot, serverSnapshot,
                        widgetCache, rowCallbacks, frameButtons, pseudoLists,
                        tooltipHits,
                        contentX, cy, contentW);
                // EDIT/NEW-Button rechts vom Profil-Dropdown — nur wenn die
                // aktuelle Row den Profil-Eintrag enthält.
                if (containsField(row, "activeProfileId")) {
                    // The action button is placed at the row's top y, beforeRowY, because
                    // renderRow has already moved cy below the row.
                    renderProfileActionButton(r, in, beforeRowY);
                } else {
                    profileButtonVisible = false;
                    profileDeleteVisible = false;
                }
            } else {
                // Leere Row: kein Button aktiv.
                profileButtonVisible = false;
                profileDeleteVisible = false;
            }
            i += Math.max(1, consumed);
        }
        // The height runs from the unscrolled top of the content to the final cursor, plus 8 px.
        // Example: a scroll of 30 with the cursor ending 400 px below contentY gives (400 + 30) +
        // 8 = 438.
        contentHeightPx = Math.max(0, (cy - (contentY - scrollOffsetPx)) + 8);

        // Scissor zurücksetzen, damit Renderer-Calls außerhalb des Content-Panels nicht geclippt werden
        PureSync.disableScissor();

        // Scrollbar (rechts)
        scrollbarX = x + w - PAD - SCROLLBAR_W;
        scrollbarY = contentY;
        scrollbarW = SCROLLBAR_W;
        scrollbarH = contentH;
        scrollbarWidget.setBounds(scrollbarX, scrollbarY, scrollbarW, scrollbarH);
        scrollbarWidget.setContentSize(contentHeightPx, contentH);
        scrollbarWidget.setOffsetPx(scrollOffsetPx);
        scrollbarWidget.render(r, in);
        // The offset is read back after rendering so that a drag or clamp inside the scrollbar
        // becomes the offset for the next frame.
        scrollOffsetPx = scrollbarWidget.offsetPx();

        // Tooltips zuletzt rendern (über allen anderen Elementen)
        renderTooltips(r, in);
    }

    /**
     * Sammelt eine Row ab {@code entries[start]}: der erste Eintrag plus alle
     * direkt folgenden mit {@code attachRightOfAbove()}. Virtuelle Einträge
     * (siehe {@link #isVirtualEntry}) werden übersprungen, aber mitgezählt.
     *
     * @return Anzahl der verbrauchten Einträge (0, wenn {@code start} außerhalb liegt).
     */
    private static int collectRow(java.util.List<de.vallenix.purelog.core.options.OptionEntry> entries,
                                   int start,
                                   java.util.List<de.vallenix.purelog.core.options.OptionEntry> out) {
        out.clear();
        if (entries == null || start >= entries.size()) return 0;
        de.vallenix.purelog.core.options.OptionEntry first = entries.get(start);
        // Der virtuelle profileActionButton wird NIE in die row-liste
        // aufgenommen — er wird hinterher separat gerendert.
        if (!isVirtualEntry(first)) {
            // A virtual entry is left out of the row but still counted in consumed. If it is the
            // only entry, the row comes back empty and the caller skips it without rendering
            // anything.
            out.add(first);
        }
        int consumed = 1;
        for (int k = start + 1; k < entries.size(); k++) {
            de.vallenix.purelog.core.options.OptionEntry next = entries.get(k);
            // The row ends at the first entry without attachRightOfAbove. Later attached entries
            // start a new row at that point.
            if (!next.attachRightOfAbove()) break;
            if (!isVirtualEntry(next)) {
                out.add(next);
            }
            consumed++;
        }
        return consumed;
    }

    /**
     * Virtuelle Entries, die KEINE echte Option darstellen — sie werden
     * nicht in {@code collectRow} eingereiht, sondern separat gerendert
     * (der EDIT/NEW-Button rechts neben dem Profil-Dropdown).
     */
    private static boolean isVirtualEntry(de.vallenix.purelog.core.options.OptionEntry e) {
        if (e == null) return false;
        String f = e.field();
        return "profileActionButton".equals(f);
    }

    private static boolean containsField(java.util.List<de.vallenix.purelog.core.options.OptionEntry> row, String field) {
        if (row == null) return false;
        for (de.vallenix.purelog.core.options.OptionEntry e : row) {
            if (e != null && field.equals(e.field())) return true;
        }
        return false;
    }

    // EDIT/NEW-Button rechts neben dem Profil-Dropdown rendern.
    // Abhängig vom aktiven Profil-ID (Dropdown):
    //   - #0        → grüner "Neu"-Button (Profil neu erstellen)
    //   - 1-4       → nur im DEV-Mode sichtbar
    //   - sonst     → Bearbeiten-Symbol
    //   - ab #5     → zusätzlich ein rotes Löschsymbol
    // Sichtbarkeit wird bei jedem Frame neu ausgewertet.
    private void renderProfileActionButton(GuiRenderer r, GuiInput in, int rowY) {
        if (!isProfileActionVisible()) {
            profileButtonVisible = false;
            profileDeleteVisible = false;
            return;
        }
        int gap = 8;
        // Position: rechts neben dem Dropdown, nach dessen rechter Kante.
        int cursorX = OptionRenderer.lastRenderedEndX();
        // A negative right edge from OptionRenderer is treated as 0, and the button then starts 8
        // px to the right of it.
        if (cursorX < 0) cursorX = 0;
        cursorX += 8;
        int active = editClient.getActiveProfileId();
        boolean isCustom = active == 0;
        int btnH = 16;
        int iconBtnW = 20;  // einheitliche Icon-Breite

        // Bei #0 ein Text-Button, sonst ein Icon-Button.
        int btnX = cursorX;
        ButtonWidget actionBtn;
        int btnW;
        if (isCustom) {
            // NEU.
            String label = PureSync.textTranslatable("purelog.profile.button.new").value().getString();
            // A new ButtonWidget is built every frame. Its click only works through the
            // frameButtons loop in mouseClicked, which uses the buttons from the last frame.
            actionBtn = new ButtonWidget(label, this::onProfileActionButtonClicked);
            // Breite aus Text + Innen-Padding.
            btnW = r.textWidth(label) + 24;
            // Grün für Neu (#0).
            actionBtn.setBackgroundColors(0xFF1E5A1E, 0xFF2A7A2A);
            actionBtn.setTextColor(0xFF55FF55);
            actionBtn.setTooltip(PureSync.textTranslatable("purelog.profile.button.action.tooltip")
                    .value().getString());
            actionBtn.setBounds(btnX, rowY, btnW, btnH);
        } else {
            // EDIT — Icon-Button, 20×16.
            actionBtn = new ButtonWidget("", "edit_icon_32",
                    this::onProfileActionButtonClicked);
            btnW = iconBtnW;
            // Blau für Bearbeiten.
            actionBtn.setBackgroundColors(0xFF1A2A4A, 0xFF2A3A6A);
            actionBtn.setTextColor(0xFFFFFFFF);
            actionBtn.setTooltip(PureSync.textTranslatable("purelog.profile.button.action.tooltip")
                    .value().getString());
            actionBtn.setBounds(btnX, rowY, btnW, btnH);
        }
        actionBtn.render(r, in);
        // Registering the button here lets it receive clicks and take priority for tooltips in
        // renderTooltips.
        frameButtons.add(actionBtn);
        profileButtonX = btnX; profileButtonY = rowY;
        profileButtonW = btnW; profileButtonH = btnH;
        profileButtonVisible = true;

        cursorX = btnX + btnW + 4;

        // Löschsymbol nur bei Custom-Profil (id >= 5). Profile 1-4 haben
        // keine Löschung. Symbol-Button einheitlich 20 px breit (wie Edit-Icon).
        if (active >= 5) {
            // Profiles below id 5 get no delete button. onProfileDeleteClicked and
            // onProfileDeleteConfirmed repeat the same check.
            ButtonWidget delBtn = new ButtonWidget("", "delete_icon_32",
                    this::onProfileDeleteClicked);
            delBtn.setBackgroundColors(0xFF5A1E1E, 0xFF7A2A2A);
            delBtn.setTextColor(0xFFFFFFFF);
            delBtn.setTooltip(PureSync.textTranslatable("purelog.profile.button.delete.tooltip")
                    .value().getString());
            delBtn.setBounds(cursorX, rowY, iconBtnW, btnH);
            delBtn.render(r, in);
            frameButtons.add(delBtn);
            profileDeleteX = cursorX; profileDeleteY = rowY;
            profileDeleteW = iconBtnW; profileDeleteH = btnH;
            profileDeleteVisible = true;
        } else {
            profileDeleteVisible = false;
        }
    }

    /**
     * Rendert nach dem Content-Loop den Tooltip unter der Maus über allem.
     */
    private void renderTooltips(GuiRenderer r, GuiInput in) {
        // Buttons zuerst (höhere Priorität)
        for (ButtonWidget b : frameButtons) {
            // Button tooltips are checked first and only the first hovered one is shown. Option
            // tooltip anchors are then skipped.
            if (!b.hasTooltip() || !b.isMouseOver(in)) continue;
            renderOneTooltip(r, in, b.tooltip());
            return;  // nur einen anzeigen
        }
        // Dann die Tooltip-Anker des OptionRenderers
        for (OptionRenderer.TooltipHit hit : tooltipHits) {
            // Every tooltip anchor is a fixed 12×12 px area at its hit position.
            if (in.isMouseOver(hit.x, hit.y, 12, 12)) {
                renderOneTooltip(r, in, hit.text);
                break;
            }
        }
    }

    private void renderOneTooltip(GuiRenderer r, GuiInput in, String text) {
        if (text == null || text.isEmpty()) return;
        // Tooltips are at most 300 px wide, or narrower than the parent less 20 px when the parent
        // is smaller.
        int maxW = Math.min(300, parentW - 20);
        java.util.List<String> lines = wrapText(r, text, maxW);
        int boxW = 0;
        for (String line : lines) boxW = Math.max(boxW, r.textWidth(line));
        boxW += 12;
        int lineH = r.textHeight() + 2;
        int boxH = lines.size() * lineH + 8;
        int tx = in.mouseX() + 10;
        int ty = in.mouseY() + 10;
        // The box normally sits 10 px to the lower right of the cursor. It is pushed left to stay
        // 4 px inside the right edge, and then kept 4 px inside the left edge, which wins when
        // both cannot fit.
        if (tx + boxW > parentX + parentW - 4) tx = parentX + parentW - 4 - boxW;
        if (tx < parentX + 4) tx = parentX + 4;
        // If the box would cross the bottom edge, it moves above the cursor. It is then held at
        // least 4 px below the top edge.
        if (ty + boxH > parentY + parentH - 4) ty = in.mouseY() - boxH - 10;
        if (ty < parentY + 4) ty = parentY + 4;
        r.drawRect(tx, ty, boxW, boxH, COLOR_STATUS_BG);
        r.drawBorder(tx, ty, boxW, boxH, 1, 0xFFFFFFFF);
        int ly = ty + 4;
        for (String line : lines) {
            r.drawText(line, tx + 6, ly, 0xFFFFFFFF);
            ly += lineH;
        }
    }

    /**
     * Einfacher Word-Wrap für einen String mit Maximal-Breite; "\n" erzwingt
     * einen Zeilenumbruch.
     */
    private static java.util.List<String> wrapText(GuiRenderer r, String text, int maxWidth) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // The limit -1 keeps empty pieces, so "a\n\nb" gives "a", "", "b" and blank lines stay in
        // the output.
        for (String raw : text.split("\\n", -1)) {
            if (raw.isEmpty()) { out.add(""); continue; }
            // Words are split only on single spaces. A word wider than maxWidth is never split and
            // gets a line of its own that is too wide.
            String[] words = raw.split(" ");
            StringBuilder line = new StringBuilder();
            for (String wd : words) {
                String cand = line.length() == 0 ? wd : (line + " " + wd);
                if (r.textWidth(cand) <= maxWidth) {
                    line.setLength(0); line.append(cand);
                } else {
                    // A word that does not fit closes the current line and starts the next one.
                    if (line.length() > 0) out.add(line.toString());
                    line.setLength(0); line.append(wd);
                }
            }
            if (line.length() > 0) out.add(line.toString());
        }
        return out;
    }

    private void renderHeadButtons(GuiRenderer r, GuiInput in, int x, int y, int w) {
        // Im Profil-Edit-Modus sind Save/Discard immer aktiv.
        boolean dirty = profileEditMode || isDirty();
        // Rechts-bündig: X, Discard, Save (in dieser Reihenfolge von rechts)
        int btnH = 16;
        int pad = 6;

        // X
        int xW = 20;
        // Head buttons are laid out from right to left. X sits 6 px from the right edge, Discard 4
        // px to its left and Save 4 px to the left of Discard, each as wide as its text plus 16
        // px.
        int xX = x + w - pad - xW;
        int xY = y + 5;
        btnCloseX = xX; btnCloseY = xY; btnCloseW = xW; btnCloseH = btnH;
        boolean xHover = in.isMouseOver(xX, xY, xW, btnH);
        r.drawRect(xX, xY, xW, btnH, xHover ? 0xFFB22222 : 0xFF8B1A1A);
        r.drawBorder(xX, xY, xW, btnH, 1, COLOR_BORDER);
        r.drawCenteredText("X", xX + xW / 2, xY + (btnH - r.textHeight()) / 2, 0xFFFFFFFF);

        // Discard
        String dLabel = PureSync.textTranslatable("purelog.settings.button.discard").value().getString();
        int dW = r.textWidth(dLabel) + 16;
        int dX = xX - 4 - dW;
        int dY = xY;
        btnDiscardX = dX; btnDiscardY = dY; btnDiscardW = dW; btnDiscardH = btnH;
        // Hover highlighting appears only while there is something to save or discard. The same
        // dirty check gates the click in mouseClicked.
        boolean dHover = dirty && in.isMouseOver(dX, dY, dW, btnH);
        r.drawRect(dX, dY, dW, btnH,
                !dirty ? 0xFF2A2A2A : (dHover ? 0xFF7A5A1E : 0xFF5A3A0E));
        r.drawBorder(dX, dY, dW, btnH, 1, COLOR_BORDER);
        r.drawCenteredText(dLabel, dX + dW / 2, dY + (btnH - r.textHeight()) / 2,
                dirty ? 0xFFFFFFFF : 0xFF707070);

        // Save
        String sLabel = PureSync.textTranslatable("purelog.settings.button.save").value().getString();
        int sW = r.textWidth(sLabel) + 16;
        int sX = dX - 4 - sW;
        int sY = dY;
        btnSaveX = sX; btnSaveY = sY; btnSaveW = sW; btnSaveH = btnH;
        boolean sHover = dirty && in.isMouseOver(sX, sY, sW, btnH);
        r.drawRect(sX, sY, sW, btnH,
                !dirty ? 0xFF2A2A2A : (sHover ? 0xFF2A7A2A : 0xFF1E5A1E));
        r.drawBorder(sX, sY, sW, btnH, 1, COLOR_BORDER);
        r.drawCenteredText(sLabel, sX + sW / 2, sY + (btnH - r.textHeight()) / 2,
                dirty ? 0xFFFFFFFF : 0xFF707070);
    }

    /**
     * Vergleicht den aktuellen Edit-State mit den Open-Time-Snapshots.
     * Liefert true wenn Save-Button aktiv und Discard relevant.
     */
    @Override
    public boolean isDirty() {
        // Before the first render has loaded the edit records, nothing counts as dirty.
        if (!editInitialized) return false;
        boolean cDirty = editClient != null && editClient.differsFrom(clientSnapshot);
        boolean sDirty = editServer != null && editServer.differsFrom(serverSnapshot);

        // Merkt sich das zuletzt abweichende Profil-ID-Paar (aktuell/gespeichert).
        if (editClient != null && clientSnapshot != null) {
            int activeNow = editClient.getActiveProfileId();
            int activeSaved = clientSnapshot.getActiveProfileId();
            if (activeNow != activeSaved) {
                // The key records the current and saved profile id as "now/saved", for example
                // "7/0". It is cleared as soon as both ids match.
                String key = activeNow + "/" + activeSaved;
                if (!key.equals(lastDirtyLogKey)) {
                    lastDirtyLogKey = key;
                }
            } else {
                lastDirtyLogKey = null;
            }
        }
        return cDirty || sDirty;
    }

    private String lastDirtyLogKey = null;

    /**
     * Übernimmt die gespeicherten Live-Settings in die Edit-Records und
     * erneuert die Snapshots. Wird nach erfolgreichem Save aufgerufen.
     */
    public void refreshSnapshotAfterSave() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        LogSettings cs = mod.getClientLogSettings();
        if (cs != null) {
            // editClient is updated in place while clientSnapshot is replaced by a new copy. Both
            // come from the same live record, so edit and snapshot start out equal.
            editClient.copyFrom(cs);
            clientSnapshot = cs.copyForEdit();
        }
        ServerLogSettings ss = mod.getServerLogSettingsNew();
        if (ss != null) {
            editServer.copyFrom(ss);
            serverSnapshot = ss.copyForEdit();
        }
    }

    /**
     * Setzt die Auto-Disappear-Statusnachricht. Wird im Render angezeigt
     * und nach STATUS_DURATION_MS entfernt.
     */
    private void setStatus(String key) {
        // The time is noted here, and renderStatus later hides the message by comparing against
        // it.
        this.statusKey = key;
        this.statusSetAtMs = System.currentTimeMillis();
    }

    /**
     * Rendert die Auto-Disappear-Status-Box (unten mittig, ~2,5 s).
     */
    private void renderStatus(GuiRenderer r, int x, int y, int w, int h) {
        if (statusKey == null) return;
        long age = System.currentTimeMillis() - statusSetAtMs;
        // The message is only removed when a frame is rendered. While nothing renders, statusKey
        // stays set.
        if (age >= STATUS_DURATION_MS) { statusKey = null; return; }

        String text = PureSync.textTranslatable(statusKey).value().getString();
        int tw = r.textWidth(text) + 16;
        int th = r.textHeight() + 10;
        int bx = x + (w - tw) / 2;
        int by = y + h - th - 6;
        r.drawRect(bx, by, tw, th, COLOR_STATUS_BG);
        r.drawBorder(bx, by, tw, th, 1, COLOR_STATUS_BORDER);
        r.drawText(text, bx + 8, by + 5, COLOR_STATUS_TEXT);
    }

    private void renderFileBroken(GuiRenderer r, int x, int y, int w, int h) {
        // Großer zentrierter Banner mit optionalen Fehlerdetails.
        String title = PureSync.textTranslatable("purelog.options.error.file.title").value().getString();
        String text = PureSync.textTranslatable("purelog.options.error.file.text").value().getString();
        String details = OptionRegistry.fileError();
        // The title is placed 30 px above the middle. Text and details follow one text height plus
        // 8 px apart, and the details line is shown only when non-empty.
        int cy = y + h / 2 - 30;
        r.drawCenteredText(title, x + w / 2, cy, COLOR_ERROR_TITLE);
        r.drawCenteredText(text, x + w / 2, cy + r.textHeight() + 8, COLOR_ERROR_TEXT);
        if (details != null && !details.isEmpty()) {
            r.drawCenteredText(details, x + w / 2, cy + (r.textHeight() + 8) * 2, COLOR_DIM);
        }
    }

    // ---------------- X / Discard / Save (Inhalts-Header) ----------------
    // Positionen zur Zeit der letzten Render-Session, ausgewertet in mouseClicked.
    private int btnSaveX, btnSaveY, btnSaveW, btnSaveH;
    private int btnDiscardX, btnDiscardY, btnDiscardW, btnDiscardH;
    private int btnCloseX, btnCloseY, btnCloseW, btnCloseH;

    // ---------------- Profil-Edit-Modus (inline statt Dialog) ----------------
    /**
     * Wird vom "Bearbeiten"-Button aktiv gesetzt — zeigt einen farbigen
     * Rahmen + Info-Banner. Save öffnet den Profil-Speichern-Dialog,
     * Discard verlässt den Modus und stellt den Snapshot wieder her.
     */
    private boolean profileEditMode = false;
    /**
     * Snapshot des clientSnapshot BEVOR der Edit-Modus aktiv wurde.
     * Bei Discard wird editClient auf diesen Snapshot zurückgesetzt.
     */
    private LogSettings profileEditSnapshot = null;

    /**
     * Profil-Dialog für Name/Beschreibung (Neu-Anlegen und Speichern
     * im Edit-Modus). Wird auf den Settings-Bereich zentriert geöffnet.
     */
    private final ProfileEditDialog profileEditDialog = new ProfileEditDialog();

    // Farben
    private static final int COLOR_EDITMODE        = 0xFFF59E0B;  // Orange, für den Rahmen
    private static final int COLOR_EDITMODE_BG     = 0x30F59E0B;  // Halbtransparenter Hintergrund für Banner

    // EDIT/NEW-Button rechts neben dem Profil-Dropdown.
    // Position wird pro Render-Frame gesetzt.
    private int profileButtonX, profileButtonY, profileButtonW, profileButtonH;
    private boolean profileButtonVisible = false;

    // Lösch-Button direkt rechts neben dem EDIT/NEW-Button (nur bei Custom-Profil).
    private int profileDeleteX, profileDeleteY, profileDeleteW, profileDeleteH;
    private boolean profileDeleteVisible = false;

    // Lösch-Confirm-Bestätigung: Ja/Nein-Buttons.
    private boolean profileDeleteConfirmOpen = false;
    private int profileDeleteConfirmBoxX, profileDeleteConfirmBoxY,
            profileDeleteConfirmBoxW, profileDeleteConfirmBoxH;
    private int profileDeleteYesX, profileDeleteYesY, profileDeleteYesW, profileDeleteYesH;
    private int profileDeleteNoX, profileDeleteNoY, profileDeleteNoW, profileDeleteNoH;
    private int profileDeletePendingId = -1;

    // Lösch-Bestätigung für Mini-Liste-Eintrag.
    // Bei Ja-Klick wird der gespeicherte Eintrag aus der jeweiligen Liste
    // entfernt. Modal über allem (siehe render).
    private final ConfirmOverlay pseudoDeleteConfirm = new ConfirmOverlay();

    /** Pending-Aktionen für die Lösch-Bestätigung einer Pseudo-Liste-Row. */
    private String pseudoDeletePendingListKey = null;
    private int pseudoDeletePendingRowIdx = -1;

    // Scrollbar-Rect der letzten Render-Session.
    private int scrollbarX, scrollbarY, scrollbarW, scrollbarH;

    // ---------------- Maus-Klick (normaler Modus) ----------------

    @Override
    public boolean mouseClicked(GuiInput in, GuiRenderer r, int x, int y, int w, int h) {
        if (isPreviewActive()) {
            return mouseClickedPreviewOnly(in, r);
        }
        // Modale Dialoge schlucken alle Klicks.
        if (profileEditDialog.isOpen()) {
            profileEditDialog.mouseClicked(in, r);
            return true;
        }
        if (pseudoDeleteConfirm.isOpen()) {
            pseudoDeleteConfirm.mouseClicked(in);
            return true;
        }
        if (profileDeleteConfirmOpen) {
            if (in.wasLeftClick(profileDeleteYesX, profileDeleteYesY, profileDeleteYesW, profileDeleteYesH)) {
                onProfileDeleteConfirmed();
                return true;
            }
            if (in.wasLeftClick(profileDeleteNoX, profileDeleteNoY, profileDeleteNoW, profileDeleteNoH)) {
                profileDeleteConfirmOpen = false;
                profileDeletePendingId = -1;
                return true;
            }
            // While the profile delete confirmation is open, any click outside Yes or No is
            // swallowed and the dialog stays open.
            return true;
        }
        // Sidebar-Klick: Widgets vor dem Kategorie-Wechsel zurücksetzen;
        // sonst schließt ein Klick außerhalb zuerst ein offenes Dropdown.
        boolean sidebarHit = false;
        for (int i = 0; i < sideCount; i++) {
            if (in.wasLeftClick(sideX[i], sideY[i], sideW[i], SIDEBAR_ITEM_H)) {
                sidebarHit = true;
                break;
            }
        }
        if (sidebarHit) {
            resetWidgetStates();
            widgetCache.clear();
            frameButtons.clear();
        } else {
            // Without a sidebar hit, an open dropdown gets the first chance at the click. If
            // closeIfOutside closes it, the click is used up and nothing behind the dropdown
            // reacts to it.
            for (Object wObj : widgetCache.values()) {
                if (wObj instanceof DropdownWidget) {
                    DropdownWidget dd = (DropdownWidget) wObj;
                    if (dd.isOpen() && dd.closeIfOutside(in)) {
                        dd.mouseClicked(in);
                        return true;
                    }
                }
            }
        }
        if (in.wasLeftClick(btnCloseX, btnCloseY, btnCloseW, btnCloseH)) {
            requestClose();
            // Closing commits pending pseudo-list text into the edit records but does not save
            // them.
            return true;
        }
        // Save and Discard react only when dirty or in profile edit mode. In edit mode Save opens
        // the profile dialog and Discard leaves the mode instead of working on the settings.
        boolean dirty = profileEditMode || isDirty();
        if (dirty) {
            if (in.wasLeftClick(btnSaveX, btnSaveY, btnSaveW, btnSaveH)) {
                if (profileEditMode) openProfileSaveDialog();
                else onSaveClicked();
                return true;
            }
            if (in.wasLeftClick(btnDiscardX, btnDiscardY, btnDiscardW, btnDiscardH)) {
                if (profileEditMode) discardProfileEditMode();
                else onDiscardClicked();
                return true;
            }
        }
        if (advancedSwitch != null && advancedSwitch.mouseClicked(in)) {
            // Switching mode changes which options are shown, so the scroll position starts again
            // from the top.
            scrollOffsetPx = 0;
            return true;
        }
        for (int i = 0; i < sideCount; i++) {
            if (in.wasLeftClick(sideX[i], sideY[i], sideW[i], SIDEBAR_ITEM_H)) {
                resetWidgetStates();
                // Pseudo-list text is committed before the widget cache is cleared. The new
                // category then rebuilds its widgets from up-to-date edit records.
                commitPseudoEdits();
                widgetCache.clear();
                frameButtons.clear();
                activeCategory = sideKey[i];
                scrollOffsetPx = 0;
                contentHeightPx = 0;
                return true;
            }
        }
        if (scrollbarWidget.mouseClicked(in)) {
            scrollOffsetPx = scrollbarWidget.offsetPx();
            return true;
        }
        // Klick in ein fokussiertes Pseudo-Listen-Feld?
        boolean anyHit = false;
        for (PseudoListState st : pseudoLists.values()) {
            for (PseudoListState.Row row : st.rows) {
                // Only a box that already has focus gets the click here. An unfocused box is
                // reached through the rows' own buttons in frameButtons.
                if (row.box.isFocused() && row.box.mouseClicked(in, r)) {
                    anyHit = true;
                    break;
                }
            }
            if (anyHit) break;
        }
        // Sonst: Zeilen, die editiert werden aber keinen Fokus mehr haben, abschließen.
        if (!anyHit) {
            for (PseudoListState st : pseudoLists.values()) {
                for (PseudoListState.Row row : st.rows) {
                    // A row that is still editing but has lost focus is closed and committed, so
                    // text typed before clicking elsewhere is kept.
                    if (!row.editing || row.box.isFocused()) continue;
                    row.editing = false;
                    row.box.setEnabled(false);
                    row.box.setFocused(false);
                    commitPseudoEdits();
                }
            }
        }
        if (!anyHit) {
            for (ButtonWidget btn : frameButtons) {
                if (btn.mouseClicked(in)) {
                    anyHit = true;
                    break;
                }
            }
        }
        boolean widgetHit = false;
        if (!anyHit) {
            for (Object wObj : widgetCache.values()) {
                if (wObj instanceof SwitchWidget) {
                    SwitchWidget sw = (SwitchWidget) wObj;
                    if (sw.mouseClicked(in)) {
                        anyHit = true;
                        widgetHit = true;
                        break;
                    }
                } else if (wObj instanceof SliderWidget) {
                    SliderWidget sl = (SliderWidget) wObj;
                    if (sl.mouseClicked(in)) {
                        // activeSlider is set only when the click started a drag. A plain click on
                        // a slider is still counted as a hit.
                        if (sl.isDragging()) activeSlider = sl;
                        anyHit = true;
                        widgetHit = true;
                        break;
                    }
                } else if (wObj instanceof DropdownWidget) {
                    DropdownWidget dd = (DropdownWidget) wObj;
                    if (dd.mouseClicked(in)) {
                        anyHit = true;
                        widgetHit = true;
                        break;
                    }
                }
            }
        }
        if (widgetHit) {
            // This check runs only after a click was taken by a switch, slider or dropdown.
            // Buttons, text boxes and the mouse wheel do not run it here.
            enforceCustomIfProfileChanged();
        }
        if (!anyHit) {
            commitPseudoEdits();
        }
        // Every click is reported as handled, even one that hit nothing, after pending pseudo-list
        // text has been committed.
        return true;
    }

    /**
     * Weicht ein CLIENT-Wert vom aktiven Profil ab (außerhalb des
     * Profil-Edit-Modus), fällt die Auswahl auf #0 zurück.
     */
    private void enforceCustomIfProfileChanged() {
        if (editClient == null) return;
        if (profileEditMode) return;
        int active = editClient.getActiveProfileId();
        if (active == 0) return;
        Optional<ProfileRegistry.Profile> opt = ProfileRegistry.byId(active);
        if (!opt.isPresent()) return;
        Map<String, Object> profileOpts = opt.get().options();
        if (profileOpts == null || profileOpts.isEmpty()) return;
        // Only CLIENT options listed in the profile are checked. A field the profile does not
        // mention, or stores as null, can never make the selection fall back. activeProfileId is
        // skipped because it differs by design.
        for (OptionEntry e : OptionRegistry.allEntries()) {
            if (e == null || e.kind() != OptionEntryKind.OPTION || e.scope() != OptionScope.CLIENT) continue;
            String f = e.field();
            if (f == null || f.isEmpty() || "activeProfileId".equals(f) || !profileOpts.containsKey(f)) continue;
            Object profileVal = profileOpts.get(f);
            if (profileVal == null) continue;
            String currentStr = OptionBinder.get(e, editClient, editServer);
            // Both sides are compared as strings, ignoring case, because profile values are stored
            // as Boolean, Integer or String (see coerce). A stored Boolean true therefore matches
            // "true" or "TRUE", and a stored Integer 12 matches "12". A null current value never
            // counts as a difference.
            if (currentStr == null || currentStr.equalsIgnoreCase(String.valueOf(profileVal))) continue;
            // A CLIENT value that no longer matches the active profile drops the selection back to
            // #0, the pseudo profile with no values of its own. The first mismatch decides, so the
            // loop stops there. Only the profile id changes; every edited value stays as it is.
            editClient.setActiveProfileId(0);
            return;
        }
    }

    private void onSaveClicked() {
        // Pseudo-list text lives in the text boxes until it is committed, so it must be committed
        // before saving or it would be lost.
        commitPseudoEdits();
        // The edit records are saved first and the snapshots refreshed afterwards, so the tab is
        // clean only after the save call has returned.
        SettingsSaver.save(editClient, editServer, PureLog.getInstance());
        refreshSnapshotAfterSave();
        setStatus("purelog.settings.status.saved");
    }

    public String profileActionLabel() {
        int active = editClient.getActiveProfileId();
        if (active == 0) {
            return PureSync.textTranslatable("purelog.profile.button.new").value().getString();
        }
        return PureSync.textTranslatable("purelog.profile.button.edit").value().getString();
    }

    /** Profile 1-4 sind nur im DEV-Mode bearbeitbar, alle anderen immer. */
    public boolean isProfileActionVisible() {
        int active = editClient.getActiveProfileId();
        if (active == 0) return true;
        // Built-in profiles 1 to 4 can be edited only while the live settings have dev mode on.
        if (active >= 1 && active <= 4) return isDevModeActive();
        return true;
    }

    private static boolean isDevModeActive() {
        PureLog mod = PureLog.getInstance();
        if (mod != null && mod.getClientLogSettings() != null) {
            return mod.getClientLogSettings().isDevMode();
        }
        return false;
    }

    private void onProfileActionButtonClicked() {
        int active = editClient.getActiveProfileId();
        // The button's meaning follows the current selection at click time: #0 creates a new
        // profile and any other id edits.
        if (active == 0) onProfileNewClicked();
        else onProfileEditClicked();
    }

    private void onProfileEditClicked() {
        if (!isProfileActionVisible()) return;
        int activeId = editClient.getActiveProfileId();
        if (activeId == 0) return;
        // The copy is taken from clientSnapshot, the last saved state, not from editClient.
        // Discard in edit mode therefore restores the saved values, not the values shown when edit
        // mode began.
        profileEditSnapshot = clientSnapshot.copyForEdit();
        profileEditMode = true;
        contentHeightPx = 0;
    }

    private void onProfileNewClicked() {
        if (!isProfileActionVisible()) return;
        // The new profile dialog opens with an empty name and description, centred on the last
        // render rect.
        profileEditDialog.openForNew(parentX, parentY, parentW, parentH, "", "", new ProfileEditDialog.CloseHandler() {
            @Override public void onSaved(String name, String desc) {
                PureLog mod = PureLog.getInstance();
                if (mod == null) return;
                Path gd = mod.getGameDir();
                if (gd == null) return;
                // Aktuelle CLIENT-Werte als neues Profil anlegen und aktivieren.
                Map<String, Object> opts = snapshotProfileOptions(editClient);
                // The new profile holds every current CLIENT value plus uiMode, taken from
                // editClient and not from the saved state.
                ProfileRegistry.Profile created = ProfileRegistry.createProfile(gd, name, desc, opts);
                if (created != null) {
                    // If creation returns null, the selection stays at #0 but the save below still
                    // runs.
                    editClient.setActiveProfileId(created.id());
                }
                // The registry is reloaded before saving so that byId and the dropdown find the
                // new profile. The active id set above is saved with it.
                ProfileRegistry.reload(gd);
                onSaveClicked();
                contentHeightPx = 0;
            }

            @Override public void onCancelled() {}
        });
    }

    private void openProfileSaveDialog() {
        if (!profileEditMode) return;
        int activeId = editClient.getActiveProfileId();
        if (activeId == 0) return;
        Optional<ProfileRegistry.Profile> existing = ProfileRegistry.byId(activeId);
        String initialName = existing.isPresent() ? ProfileRegistry.displayName(existing.get()) : "";
        String initialDesc = existing.isPresent() ? ProfileRegistry.displayDescription(existing.get()) : "";
        profileEditDialog.openForEdit(parentX, parentY, parentW, parentH, initialName, initialDesc,
                new ProfileEditDialog.CloseHandler() {
            @Override public void onSaved(String name, String desc) {
                PureLog mod = PureLog.getInstance();
                if (mod == null) return;
                Path gd = mod.getGameDir();
                if (gd == null) return;
                // Edit mode is left before onSaveClicked runs. activeId is the id captured when
                // the dialog opened, even if the selection changed in between.
                profileEditMode = false;
                profileEditSnapshot = null;
                Map<String, Object> currentOpts = snapshotProfileOptions(editClient);
                // The profile is overwritten with the current edit values, then the registry is
                // reloaded and the settings saved, in the same order as for a new profile.
                ProfileRegistry.updateProfile(gd, activeId, name, desc, currentOpts);
                ProfileRegistry.reload(gd);
                onSaveClicked();
                contentHeightPx = 0;
            }

            @Override public void onCancelled() {}
        });
    }

    private void onProfileDeleteClicked() {
        int active = editClient.getActiveProfileId();
        // Only ids 5 and above can be deleted.
        if (active < 5) return;
        profileDeletePendingId = active;
        profileDeleteConfirmOpen = true;
    }

    private void onProfileDeleteConfirmed() {
        // The pending id is read before the state is reset, because this method also runs from
        // ENTER without going through the Yes button.
        int id = profileDeletePendingId;
        profileDeleteConfirmOpen = false;
        profileDeletePendingId = -1;
        if (id < 5) return;
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        Path gd = mod.getGameDir();
        if (gd == null) return;
        // Whether the profile was active must be decided before deleting it, because the id is
        // compared against a profile that will be gone afterwards.
        boolean wasActive = editClient.getActiveProfileId() == id;
        ProfileRegistry.deleteProfile(gd, id);
        ProfileRegistry.reload(gd);
        if (wasActive) {
            // Falling back to #0 only changes editClient. The change is not saved, so the tab
            // stays dirty until Save or Discard.
            editClient.setActiveProfileId(0);
        }
        contentHeightPx = 0;
    }

    private void renderProfileDeleteConfirm(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        if (!profileDeleteConfirmOpen) return;
        // Abdunkeln des ganzen Bereichs
        r.drawRect(x, y, w, h, 0xC0000000);
        String title = PureSync.textTranslatable("purelog.profile.delete.confirm.title").value().getString();
        String text = PureSync.textTranslatable("purelog.profile.delete.confirm.text").value().getString();
        String yes = PureSync.textTranslatable("purelog.profile.delete.confirm.yes").value().getString();
        String no = PureSync.textTranslatable("purelog.profile.delete.confirm.no").value().getString();
        int textMaxW = 340;
        java.util.List<String> titleLines = wrapText(r, title, textMaxW);
        java.util.List<String> textLines = wrapText(r, text, textMaxW);
        int innerW = 0;
        for (String line : titleLines) innerW = Math.max(innerW, r.textWidth(line));
        for (String line : textLines) innerW = Math.max(innerW, r.textWidth(line));
        int lineH = r.textHeight() + 2;
        int btnW = 90, btnH = 20, btnGap = 12;
        int boxW = Math.max(320, innerW + 24);
        // Box height is 12 + title lines + 8 + text lines + 20 + button + 14. Example: one title
        // line, two text lines and lineH 11 give 12 + 11 + 8 + 22 + 20 + 20 + 14 = 107. The width
        // is at least 320 px.
        int boxH = 12 + titleLines.size() * lineH + 8 + textLines.size() * lineH + 20 + btnH + 14;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;
        profileDeleteConfirmBoxX = bx; profileDeleteConfirmBoxY = by;
        profileDeleteConfirmBoxW = boxW; profileDeleteConfirmBoxH = boxH;
        r.drawRect(bx, by, boxW, boxH, COLOR_STATUS_BG);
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
        // Ja/Nein-Buttons unten mittig
        int totalW = btnW * 2 + btnGap;
        int bxx = bx + (boxW - totalW) / 2;
        int byy = by + boxH - btnH - 14;
        // These rects are stored for mouseClicked, so the clicks are tested against the buttons as
        // drawn in the last frame.
        profileDeleteYesX = bxx; profileDeleteYesY = byy;
        profileDeleteYesW = btnW; profileDeleteYesH = btnH;
        profileDeleteNoX = bxx + btnW + btnGap; profileDeleteNoY = byy;
        profileDeleteNoW = btnW; profileDeleteNoH = btnH;
        boolean yesHover = in.isMouseOver(bxx, byy, btnW, btnH);
        r.drawRect(bxx, byy, btnW, btnH, yesHover ? 0xFF7A2A2A : 0xFF5A1E1E);
        r.drawBorder(bxx, byy, btnW, btnH, 1, 0xFFFFFFFF);
        r.drawCenteredText(yes, bxx + btnW / 2, byy + (btnH - r.textHeight()) / 2, 0xFFFFFFFF);
        boolean noHover = in.isMouseOver(bxx + btnW + btnGap, byy, btnW, btnH);
        r.drawRect(bxx + btnW + btnGap, byy, btnW, btnH, noHover ? 0xFF3A3A3A : 0xFF2A2A2A);
        r.drawBorder(bxx + btnW + btnGap, byy, btnW, btnH, 1, 0xFFFFFFFF);
        r.drawCenteredText(no, bxx + btnW + btnGap + btnW / 2, byy + (btnH - r.textHeight()) / 2, 0xFFFFFFFF);
    }

    private void discardProfileEditMode() {
        if (!profileEditMode) return;
        if (profileEditSnapshot != null) {
            // editClient is overwritten in place with the last saved state captured when edit mode
            // started. Without a snapshot the edited values are kept, and the mode is still left.
            editClient.copyFrom(profileEditSnapshot);
        }
        profileEditSnapshot = null;
        profileEditMode = false;
        contentHeightPx = 0;
    }

    /** Sammelt alle CLIENT-Optionen (außer activeProfileId) plus uiMode als Profil-Werte. */
    private static Map<String, Object> snapshotProfileOptions(LogSettings s) {
        // LinkedHashMap keeps the profile keys in OptionRegistry.allEntries() order, with "uiMode"
        // last.
        Map<String, Object> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (OptionEntry e : OptionRegistry.allEntries()) {
            if (e == null || e.kind() != OptionEntryKind.OPTION || e.scope() != OptionScope.CLIENT) continue;
            String f = e.field();
            if (f == null || f.isEmpty() || "activeProfileId".equals(f)) continue;
            // Null is passed as the server record because only CLIENT-scope entries reach this
            // call.
            String v = OptionBinder.get(e, s, null);
            if (v == null) continue;
            m.put(f, coerce(v, e.type()));
        }
        if (s.getUiMode() != null) {
            // The enum name is stored so that applyProfileToEditClientGeneric can read it back
            // with UiMode.valueOf.
            m.put("uiMode", s.getUiMode().name());
        }
        return m;
    }

    /** Wandelt den String-Wert passend zum Options-Typ um; bei Parse-Fehler bleibt der String. */
    private static Object coerce(String v, OptionType t) {
        if (t == null) return v;
        try {
            switch (t) {
                case BOOLEAN:
                    // Boolean.valueOf never throws. Any text other than "true" in any case gives
                    // false, so "yes" is stored as false.
                    return Boolean.valueOf(v);
                case INT:
                    // Integer.valueOf throws on text such as "1.5" or "". The catch below then
                    // keeps the raw string, so the profile still holds a value for that field.
                    return Integer.valueOf(v);
                default:
                    return v;
            }
        } catch (NumberFormatException ex) {
            return v;
        }
    }

    private void applyProfileToEditClientGeneric(ProfileRegistry.Profile profile) {
        if (profile == null) return;
        Map<String, Object> opts = profile.options();
        if (opts == null || opts.isEmpty()) return;
        for (OptionEntry e : OptionRegistry.allEntries()) {
            if (e == null || e.kind() != OptionEntryKind.OPTION || e.scope() != OptionScope.CLIENT) continue;
            String f = e.field();
            if (f == null || f.isEmpty() || "activeProfileId".equals(f) || !opts.containsKey(f)) continue;
            Object raw = opts.get(f);
            if (raw == null) continue;
            String v = String.valueOf(raw);
            // Profile values are written back through their string form, so Boolean true becomes
            // "true" and Integer 12 becomes "12". Null is passed for the server record, so only
            // client settings are changed.
            OptionBinder.set(e, editClient, null, v);
        }
        // uiMode is stored next to the option fields by snapshotProfileOptions under the key
        // "uiMode". The value is the enum name.
        if (opts.containsKey("uiMode")) {
            Object raw = opts.get("uiMode");
            if (raw != null) {
                try {
                    // valueOf is case-sensitive. "advanced" in lower case counts as unknown and
                    // leaves the current mode unchanged.
                    LogSettings.UiMode mode = LogSettings.UiMode.valueOf(String.valueOf(raw));
                    editClient.setUiMode(mode);
                } catch (IllegalArgumentException ignored) {
                    // Unbekannter uiMode im Profil → aktuellen Modus behalten.
                }
            }
        }
    }

    public void saveAndApplyNew() {
        onSaveClicked();
        // The renderer-side pseudo-list snapshots are refreshed only here, not in onSaveClicked.
        refreshPseudoSnapshots();
    }

    private void onDiscardClicked() {
        discardChangesNew();
        setStatus("purelog.settings.status.discarded");
    }

    /** Verwirft alle Änderungen und lädt die Edit-Records neu aus den Live-Settings. */
    public void discardChangesNew() {
        if (!editInitialized) return;
        for (PseudoListState st : pseudoLists.values()) {
            // Each list first goes back to its own snapshot, and that state is then taken as the
            // new baseline.
            st.revertAll();
            st.captureSnapshot();
        }
        PureLog mod = PureLog.getInstance();
        if (mod != null) {
            LogSettings cs = mod.getClientLogSettings();
            if (cs != null) {
                // Live geschaltete Werte auf den Snapshot zurücksetzen.
                if (clientSnapshot != null) {
                    // These three values are written to the live record and not only to
                    // editClient, so they are reset there first. The edit copies below are taken
                    // afterwards, so they already hold the reset values.
                    cs.setBreakModCombos(clientSnapshot.isBreakModCombos());
                    cs.setOverlayVisible(clientSnapshot.isOverlayVisible());
                    cs.setOverlayServerVisible(clientSnapshot.isOverlayServerVisible());
                }
                // Edit record and snapshot are taken from the same live record, so isDirty is
                // false right after a discard.
                editClient = cs.copyForEdit();
                clientSnapshot = cs.copyForEdit();
            }
            ServerLogSettings ss = mod.getServerLogSettingsNew();
            if (ss != null) {
                editServer = ss.copyForEdit();
                serverSnapshot = ss.copyForEdit();
            }
        }
        // Clearing both caches makes every widget and pseudo list rebuild from the reloaded
        // records in the next frame.
        widgetCache.clear();
        pseudoLists.clear();
    }

    // ---------------- Drag-and-Drop-Preview -------------

    /** Preview-Aktiv-Flag. Wird von startPreview gesetzt (Klick auf Pos-Button). */
    private boolean previewClientActive = false;
    /** Aktuelle visuelle Position (absolute Screen-Koord, links-oben). */
    private int previewClientX, previewClientY;
    /**
     * Letzte gültige Position — wird bei jeder Box-Übernahme gefüllt und
     * dient als Fallback, falls die Eingabe ungültig oder out-of-bounds ist.
     */
    private int previewClientLastValidX, previewClientLastValidY;
    private int previewClientW, previewClientH;
    private boolean previewDragging = false;
    private int previewDragOffsetX, previewDragOffsetY;

    private boolean previewServerActive = false;
    private int previewServerX, previewServerY;
    private int previewServerLastValidX, previewServerLastValidY;
    private int previewServerW, previewServerH;
    private boolean previewDraggingServer = false;
    private int previewDragOffsetServerX, previewDragOffsetServerY;

    // ---------------- X/Y-Eingabefelder ----------------
    /**
     * Eingabefelder für X/Y der Client- und Server-Position.
     * Layout: "X: [_____]  Y: [_____]" nebeneinander.
     */
    private final TextBoxWidget previewClientXBox = new TextBoxWidget();
    private final TextBoxWidget previewClientYBox = new TextBoxWidget();
    private final TextBoxWidget previewServerXBox = new TextBoxWidget();
    private final TextBoxWidget previewServerYBox = new TextBoxWidget();

    // Preview-Buttons (Save / Cancel) — werden unten mittig gelegt.
    private final ButtonWidget previewSaveButton = new ButtonWidget(
            PureSync.textTranslatable("purelog.settings.preview.save").value().getString(),
            this::savePreview);
    private final ButtonWidget previewCancelButton = new ButtonWidget(
            PureSync.textTranslatable("purelog.settings.preview.cancel").value().getString(),
            this::cancelPreview);
    {
        previewSaveButton.setTextColor(0xFF55FF55);    // Grün
        previewSaveButton.setBackgroundColors(0xFF1E5A1E, 0xFF2A7A2A);
        previewCancelButton.setTextColor(0xFFFF5555);  // Rot
        previewCancelButton.setBackgroundColors(0xFF5A1E1E, 0xFF7A2A2A);
    }

    /**
     * Aktiviert das Drag-and-Drop-Preview direkt. Wird vom Renderer über den
     * Position-Button ausgelöst.
     */
    private void openPositionPreview(de.vallenix.purelog.core.options.OptionEntry e) {
        if (e == null) return;
        // Kein konkretes Field auswerten — wir starten immer das symmetrische
        // Drag-Preview für Client + Server (sofern Server-Rechte).
        startPreview();
    }

    /**
     * Aktiviert den symmetrischen Drag-Modus für Client- UND Server-Position.
     * Startpositionen werden aus den aktuellen editClient-Offsets berechnet.
     */
    private void startPreview() {
        int screenW = PureSync.windowGuiWidth();
        int screenH = PureSync.windowGuiHeight();

        // Client-Position aus bestehenden Offsets + Anchor prefüllen.
        previewClientActive = true;
        // Size comes from editClient, so the frame matches the font scale and settings being
        // edited, not the saved ones.
        previewClientW = LogOverlay.measureWidth(editClient);
        previewClientH = LogOverlay.measureHeight(editClient);
        // Minimum size is 40×12 so an empty or tiny overlay still has a frame that can be grabbed.
        if (previewClientW < 40) previewClientW = 40;
        if (previewClientH < 12) previewClientH = 12;
        // The first element of the result is x and the second is y, both in absolute GUI
        // coordinates.
        int[] absC = LogOverlay.absolutePositionFor(editClient, previewClientW, previewClientH, screenW, screenH);
        previewClientX = absC[0];
        previewClientY = absC[1];
        // The starting position is the first fallback for invalid box input.
        previewClientLastValidX = previewClientX;
        previewClientLastValidY = previewClientY;
        previewDragging = false;
        // X/Y-Boxen synchronisieren.
        previewClientXBox.setText(String.valueOf(previewClientX));
        previewClientYBox.setText(String.valueOf(previewClientY));

        // Server-Position nur mit Server-Zugriff.
        if (hasServerAccess()) {
            previewServerActive = true;
            previewServerW = LogOverlayServer.measureWidth(editClient);
            previewServerH = LogOverlayServer.measureHeight(editClient);
            if (previewServerW < 40) previewServerW = 40;
            if (previewServerH < 12) previewServerH = 12;
            int[] absS = LogOverlayServer.absolutePositionFor(editClient, previewServerW, previewServerH, screenW, screenH);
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

    /** Liest die X/Y-Box-Inhalte und wendet sie auf die Live-Position an.
     *  Ungültige oder außerhalb liegende Werte werden auf den letzten
     *  gültigen Wert zurückgesetzt. */
    private void applyXYFromBoxes() {
        int screenW = PureSync.windowGuiWidth();
        int screenH = PureSync.windowGuiHeight();

        if (previewClientActive) {
            int nx = parseXYValue(previewClientXBox, previewClientLastValidX);
            int ny = parseXYValue(previewClientYBox, previewClientLastValidY);
            // A value is accepted only if the whole frame stays on screen. Otherwise the last
            // valid value is kept, and that value then becomes the new last valid position.
            previewClientX = validX(nx, previewClientW, screenW, previewClientLastValidX);
            previewClientY = validY(ny, previewClientH, screenH, previewClientLastValidY);
            previewClientLastValidX = previewClientX;
            previewClientLastValidY = previewClientY;
            // Boxen nachziehen — falls out-of-bounds wurde der Wert
            // zurückgesetzt und der User soll das sofort sehen.
            previewClientXBox.setText(String.valueOf(previewClientX));
            previewClientYBox.setText(String.valueOf(previewClientY));
        }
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
        if (raw == null || raw.isEmpty()) return fallback;
        // The text is trimmed before parsing. Text that is not an integer, such as "12a", falls
        // back without changing anything.
        try { return Integer.parseInt(raw.trim()); }
        catch (NumberFormatException ex) { return fallback; }
    }

    /** Liegt der Frame vollständig im Bildschirm? Sonst Fallback. */
    private static int validX(int x, int boxW, int screenW, int fallback) {
        // Example: screenW 480 and boxW 100 accept x from 0 to 380. An x of 400 would end at 500
        // and falls back, and so does any negative x.
        return (x < 0 || x + boxW > screenW) ? fallback : x;
    }
    private static int validY(int y, int boxH, int screenH, int fallback) {
        return (y < 0 || y + boxH > screenH) ? fallback : y;
    }

    /** Speichert die aktuelle Preview-Position in editClient (Offsets + Anchor) und schließt den Modus. */
    private void savePreview() {
        // Letzte Box-Änderungen übernehmen.
        applyXYFromBoxes();
        int screenW = PureSync.windowGuiWidth();
        int screenH = PureSync.windowGuiHeight();

        if (previewClientActive) {
            // The stored offset is the frame position minus the origin of the nearest anchor.
            // Example: an origin of 380 with a frame at x 370 stores an x offset of -10.
            OverlayAnchor anchor = OverlayAnchor.nearest(previewClientX, previewClientY, screenW, screenH, previewClientW, previewClientH);
            int ax = OverlayAnchor.anchorX(anchor, screenW, previewClientW);
            int ay = OverlayAnchor.anchorY(anchor, screenH, previewClientH);
            editClient.setOverlayAnchor(anchor);
            // Only editClient changes here. The position becomes permanent only through the normal
            // Save, until then the tab is simply dirty.
            editClient.setOverlayPosX(previewClientX - ax);
            editClient.setOverlayPosY(previewClientY - ay);
            previewClientActive = false;
        }
        if (previewServerActive) {
            OverlayAnchor anchor = OverlayAnchor.nearest(previewServerX, previewServerY, screenW, screenH, previewServerW, previewServerH);
            int ax = OverlayAnchor.anchorX(anchor, screenW, previewServerW);
            int ay = OverlayAnchor.anchorY(anchor, screenH, previewServerH);
            editClient.setOverlayServerAnchor(anchor);
            editClient.setOverlayServerPosX(previewServerX - ax);
            editClient.setOverlayServerPosY(previewServerY - ay);
            previewServerActive = false;
        }
        // Both frames are closed, which ends preview mode because isPreviewActive checks only
        // these two flags.
        setStatus("purelog.settings.overlay.position.saved");
    }

    /** Verwirft die Preview-Position und schließt den Modus. */
    private void cancelPreview() {
        // Positions already in editClient are left as they are. The drag state is dropped without
        // touching editClient.
        previewClientActive = false;
        previewServerActive = false;
        setStatus("purelog.settings.overlay.position.cancelled");
    }

    /**
     * Rendert das Drag-and-Drop-Preview auf dem vollen GUI-Bereich mit X/Y-
     * Eingabefeldern + Save/Cancel-Buttons unten mittig.
     */
    public void renderPreviewOnly(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // Save/Cancel-Buttons am unteren Rand zentriert.
        int btnW = 120, btnH = 20, gap = 12;
        int totalW = btnW * 2 + gap;
        int bx = x + (w - totalW) / 2;
        int by = y + h - btnH - 20;
        previewSaveButton.setBounds(bx, by, btnW, btnH);
        previewCancelButton.setBounds(bx + btnW + gap, by, btnW, btnH);
        previewSaveButton.render(r, in);
        previewCancelButton.render(r, in);

        // Server-Frame nur mit Server-Zugriff.
        boolean showServer = previewServerActive && hasServerAccess();

        // Hinweistext oberhalb der Eingabefeld-Reihen.
        String hint = de.vallenix.purelog.internal.puresync.PureSync
                .textTranslatable("purelog.settings.overlay.position.preview")
                .value().getString();
        int tw = r.textWidth(hint);
        int hintRowH = r.textHeight() + 6;
        // The hint sits three row heights plus 20 px above the buttons. That leaves room for both
        // input rows even when only the client row is shown.
        int hintY = by - hintRowH * 3 - 20;
        r.drawText(hint, x + (w - tw) / 2, hintY, COLOR_PREVIEW_HINT);

        // X/Y-Eingabefelder: Client-Zeile, bei Server-Zugriff zusätzlich Server-Zeile.
        int rowH = r.textHeight() + 6;
        // Input rows end 14 px above the buttons. With the server row the block starts one row
        // higher.
        int rowStartY = showServer ? (by - rowH * 2 - 14) : (by - rowH - 14);
        renderXYRow(r, in, x, rowStartY, w,
                previewClientXBox, previewClientYBox, showServer, "purelog.gui.label.client");
        if (showServer) {
            renderXYRow(r, in, x, rowStartY + rowH, w,
                    previewServerXBox, previewServerYBox, true, "purelog.gui.label.server");
        }

        // Client-Frame.
        if (previewClientActive) {
            drawPreviewFrame(r, previewClientX, previewClientY, previewClientW, previewClientH,
                    editClient.getOverlayFontScalePct(), false, showServer);
        }
        if (showServer) {
            drawPreviewFrame(r, previewServerX, previewServerY, previewServerW, previewServerH,
                    editClient.getOverlayServerFontScalePct(), true, true);
        }
    }

    /**
     * Rendert eine X/Y-Eingabezeile horizontal zentriert.
     * Layout: optional übersetztes Label, gefolgt von "X: [_____]  Y: [_____]".
     */
    private void renderXYRow(GuiRenderer r, GuiInput in, int parentX, int rowY, int parentW,
                             TextBoxWidget xBox, TextBoxWidget yBox,
                             boolean showLabel, String labelKey) {
        int xLabelW = r.textWidth("X: ") + 2;
        int yLabelW = r.textWidth("Y: ") + 2;
        int boxW = 50;
        int gap = 8;
        // The prefix width uses the same text plus 6 px that cx is moved by below, which keeps the
        // row centred.
        int prefixW = showLabel ? r.textWidth(de.vallenix.purelog.internal.puresync.PureSync
                .textTranslatable(labelKey).value().getString() + " ") + 6 : 0;
        int totalW = prefixW + xLabelW + boxW + gap + yLabelW + boxW;
        int cx = parentX + (parentW - totalW) / 2;

        if (showLabel) {
            String prefix = de.vallenix.purelog.internal.puresync.PureSync
                    .textTranslatable(labelKey).value().getString() + " ";
            r.drawText(prefix, cx, rowY + 3, COLOR_LABEL);
            cx += r.textWidth(prefix) + 6;
        }
        r.drawText("X: ", cx, rowY + 3, COLOR_LABEL);
        cx += xLabelW;
        // The limit is set again every frame. Six characters still allow values such as "-99999".
        xBox.setMaxLength(6);  // max. 6 Zeichen
        xBox.setBounds(cx, rowY, boxW, r.textHeight() + 4);
        xBox.render(r, in);
        cx += boxW + gap;

        r.drawText("Y: ", cx, rowY + 3, COLOR_LABEL);
        cx += yLabelW;
        yBox.setMaxLength(6);
        yBox.setBounds(cx, rowY, boxW, r.textHeight() + 4);
        yBox.render(r, in);
    }

    /** Zeichnet einen Preview-Frame der gegebenen Größe an (overlayX, overlayY). */
    private void drawPreviewFrame(GuiRenderer r, int overlayX, int overlayY, int frameW, int frameH,
                                   int fontScalePct, boolean isServerFrame, boolean showLabel) {
        int fx = overlayX;
        int fy = overlayY;

        // Halbtransparenter Hintergrund.
        r.drawRect(fx, fy, frameW, frameH, COLOR_PREVIEW_FILL);

        // Drag-Hinweis-Label mittig, in der Schriftskalierung des Overlays.
        // Bei gleichzeitiger Anzeige von Client- UND Server-Frame unterscheiden
        // wir durch einen Präfix ("(C) " / "(S) ").
        String baseDragLabel = de.vallenix.purelog.internal.puresync.PureSync
                .textTranslatable("purelog.settings.overlay.position.drag")
                .value().getString();
        String dragLabel;
        if (showLabel) {
            String prefix = isServerFrame ? "(S) " : "(C) ";
            dragLabel = prefix + baseDragLabel;
        } else {
            dragLabel = baseDragLabel;
        }
        // Scale is the percentage divided by 100 and is never below 0.1. Example: 150 % and text
        // height 9 give 1.5 and a height of 13.5 rounded to 14. A value of 0 gives 0.1.
        float textScale = Math.max(0.1f, fontScalePct / 100f);
        int baseTextH = r.textHeight();
        int scaledTextH = Math.round(baseTextH * textScale);
        int textY = fy + (frameH - scaledTextH) / 2;
        r.drawCenteredTextScaled(dragLabel, fx + frameW / 2, textY, textScale, COLOR_PREVIEW_TEXT);
    }

    /** Maus-Click-Handler für Preview-Modus: Buttons + Frames. */
    public boolean mouseClickedPreviewOnly(GuiInput in, GuiRenderer r) {
        if (previewSaveButton.mouseClicked(in))   { return true; }
        if (previewCancelButton.mouseClicked(in)) { return true; }

        // Wenn irgendeine Box VOR dem Klick fokussiert war und der User jetzt
        // außerhalb aller Boxen klickt → applyXYFromBoxes.
        boolean anyWasFocused = previewClientXBox.isFocused() || previewClientYBox.isFocused()
                || previewServerXBox.isFocused() || previewServerYBox.isFocused();

        // X/Y-Eingabefelder Klick-Focus — beide Boxen durchprobieren.
        boolean clickedInsideAnyBox = false;
        // Focus must be read before these calls, because a click into a box changes focus. A
        // client X box hit also skips the Y box call.
        if (previewClientActive && (previewClientXBox.mouseClicked(in, r)
                || previewClientYBox.mouseClicked(in, r))) {
            clickedInsideAnyBox = true;
        }
        if (!clickedInsideAnyBox && previewServerActive && hasServerAccess()
                && (previewServerXBox.mouseClicked(in, r)
                    || previewServerYBox.mouseClicked(in, r))) {
            clickedInsideAnyBox = true;
        }

        // Vorher war fokussiert, jetzt nicht → Wert übernehmen
        // (oder bei out-of-bounds zurücksetzen — applyXYFromBoxes macht das).
        if (anyWasFocused && !clickedInsideAnyBox) {
            // Leaving a box with a click elsewhere applies the typed values, and invalid ones are
            // reset at once.
            applyXYFromBoxes();
        }

        // A click into a box never starts a drag, even when the box lies over a frame.
        if (clickedInsideAnyBox) return true;

        // Drag-Start für Client-Frame.
        if (previewClientActive && in.wasLeftClick(previewClientX, previewClientY, previewClientW, previewClientH)) {
            clearPreviewFocus();
            previewDragging = true;
            // Storing the grab offset keeps the frame under the cursor at the point where it was
            // grabbed instead of jumping to its corner.
            previewDragOffsetX = in.mouseX() - previewClientX;
            previewDragOffsetY = in.mouseY() - previewClientY;
            return true;
        }
        // Drag-Start für Server-Frame.
        if (previewServerActive && hasServerAccess()
                && in.wasLeftClick(previewServerX, previewServerY, previewServerW, previewServerH)) {
            clearPreviewFocus();
            previewDraggingServer = true;
            previewDragOffsetServerX = in.mouseX() - previewServerX;
            previewDragOffsetServerY = in.mouseY() - previewServerY;
            return true;
        }
        // Irgendein Klick außerhalb der Frames nimmt den Fokus aus den Boxen.
        clearPreviewFocus();
        return true;
    }

    private void clearPreviewFocus() {
        previewClientXBox.setFocused(false);
        previewClientYBox.setFocused(false);
        previewServerXBox.setFocused(false);
        previewServerYBox.setFocused(false);
    }

    /** True wenn das Drag-and-Drop-Preview aktiv ist (dann übernimmt es die ganze GUI). */
    public boolean isPreviewActive() {
        return previewClientActive || previewServerActive;
    }

    /** Maus-Drag während das Panel offen ist (Preview-Frames, Scrollbar, Textfelder, Slider). */
    @Override
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        // The open profile dialog gets every drag, even in preview mode.
        if (profileEditDialog.isOpen()) {
            return profileEditDialog.mouseDragged(in, r);
        }

        // Preview-Drag-Pfad: Drag innerhalb eines Box-Frames verschiebt.
        if (isPreviewActive()) {
            if (previewClientActive) {
                if (previewClientXBox.mouseDragged(in, r) || previewClientYBox.mouseDragged(in, r)) return true;
                if (previewDragging) {
                    // Dragging keeps the frame at 0 or more on both axes but does not check the
                    // right or bottom edge. savePreview validates the position through the boxes,
                    // and an off-screen drag falls back to the last valid position.
                    previewClientX = Math.max(0, in.mouseX() - previewDragOffsetX);
                    previewClientY = Math.max(0, in.mouseY() - previewDragOffsetY);
                    previewClientXBox.setText(String.valueOf(previewClientX));
                    previewClientYBox.setText(String.valueOf(previewClientY));
                    return true;
                }
            }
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
            // In preview mode every drag is reported as handled, so nothing behind the preview
            // reacts.
            return true;
        }
        if (scrollbarWidget.mouseDragged(in)) {
            scrollOffsetPx = scrollbarWidget.offsetPx();
            return true;
        }
        // Pseudo-Listen-Felder: Drag-Selektion im fokussierten Feld.
        for (PseudoListState st : pseudoLists.values()) {
            for (PseudoListState.Row row : st.rows) {
                if (row.box.isFocused() && row.box.mouseDragged(in, r)) return true;
            }
        }
        // Aktiven Slider weiterdrehen (bevor der Mausknopf los ist)
        if (activeSlider != null) {
            // The tracked slider is tried first. Other sliders are searched only when none is
            // tracked.
            if (activeSlider.mouseDragged(in)) return true;
        } else {
            // Fallback: alle ziehenden Slider im widgetCache durchprobieren
            // (z.B. wenn activeSlider verloren ging).
            for (Object wObj : widgetCache.values()) {
                if (wObj instanceof SliderWidget) {
                    SliderWidget sl = (SliderWidget) wObj;
                    if (sl.isDragging() && sl.mouseDragged(in)) return true;
                }
            }
        }
        return false;
    }

    /** Maus losgelassen → Drag-/Klick-State aufräumen. */
    @Override
    public boolean mouseReleased(GuiInput in) {
        if (profileEditDialog.isOpen()) {
            profileEditDialog.mouseReleased();
            return true;
        }
        if (isPreviewActive()) {
            if (previewClientActive) {
                previewClientXBox.mouseReleased();
                previewClientYBox.mouseReleased();
            }
            if (previewServerActive) {
                previewServerXBox.mouseReleased();
                previewServerYBox.mouseReleased();
            }
            previewDragging = false;
            previewDraggingServer = false;
            return true;
        }
        if (scrollbarWidget.isDragging()) {
            scrollbarWidget.mouseReleased();
        }
        // Drag-Selektion in allen Pseudo-Listen-Feldern beenden.
        for (PseudoListState st : pseudoLists.values()) {
            for (PseudoListState.Row row : st.rows) row.box.mouseReleased();
        }

        // The tracked slider is released, and then every slider still dragging is released as
        // well, so no slider keeps following the mouse.
        if (activeSlider != null) {
            activeSlider.mouseReleased(in);
            activeSlider = null;
        }
        // Zur Sicherheit ALLE Slider im Cache freigeben, die noch
        // im Drag-Modus sind.
        for (Object wObj : widgetCache.values()) {
            if (wObj instanceof SliderWidget) {
                SliderWidget sl = (SliderWidget) wObj;
                if (sl.isDragging()) sl.mouseReleased(in);
            }
        }
        // In normal mode this returns false even after releasing widgets.
        return false;
    }

    /** Mausrad → Content scrollen. */
    @Override
    public boolean mouseScrolled(GuiInput in, double delta) {
        // The preview takes the wheel but does not scroll the content behind it.
        if (isPreviewActive()) return true;
        // Slider dürfen das Wheel zuerst verarbeiten.
        if (delta != 0) {
            for (Object wObj : widgetCache.values()) {
                if (wObj instanceof SliderWidget) {
                    SliderWidget sl = (SliderWidget) wObj;
                    if (sl.mouseScrolled(in, delta)) return true;
                }
            }
        }
        // Each wheel unit scrolls 20 px, and a positive delta scrolls up. Example: delta 1 gives
        // -20 px, clamped to 0 .. contentHeightPx - viewHeightPx from the last frame.
        int step = (int) (-delta * 20);
        int maxScroll = Math.max(0, contentHeightPx - viewHeightPx);
        scrollOffsetPx = Math.max(0, Math.min(maxScroll, scrollOffsetPx + step));
        scrollbarWidget.setOffsetPx(scrollOffsetPx);
        return true;
    }

    /** Tastatur-Dispatch an fokussierte Eingabefelder im Panel. ENTER beendet
     *  den Pseudo-Listen-Edit, ESC verwirft offene Pseudo-Listen-Edits. */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Confirm-Dialog für Pseudo-Listen-Löschung hat höchste Priorität
        // (modal über allem).
        if (pseudoDeleteConfirm.isOpen()) {
            // Key order differs from mouse clicks. The pseudo-list confirmation comes first here,
            // before the profile delete confirmation and the profile dialog.
            pseudoDeleteConfirm.keyPressed(key, scan, mods);
            return true;
        }
        // Profil-Lösch-Bestätigung (modal).
        if (profileDeleteConfirmOpen) {
            // While the profile delete confirmation is open, ESC answers No, ENTER answers Yes and
            // every other key is swallowed.
            if (key == 256) { // ESC = Nein
                profileDeleteConfirmOpen = false;
                profileDeletePendingId = -1;
                return true;
            }
            if (key == 257) { // ENTER = Ja
                onProfileDeleteConfirmed();
                return true;
            }
            return true; // alles andere schluckt
        }
        // Dialog offen → Dialog bekommt alle Keys.
        if (profileEditDialog.isOpen()) {
            return profileEditDialog.keyPressed(key, scan, mods);
        }
        // Drag-and-Drop-Preview-Modus: ESC = Cancel, ENTER = Save, sonst an TextBoxen.
        if (isPreviewActive()) {
            if (key == 256) { cancelPreview(); return true; }
            if (key == 257) { savePreview(); return true; }
            if (previewClientXBox.isFocused() && previewClientXBox.keyPressed(key, mods)) return true;
            if (previewClientYBox.isFocused() && previewClientYBox.keyPressed(key, mods)) return true;
            if (previewServerXBox.isFocused() && previewServerXBox.keyPressed(key, mods)) return true;
            if (previewServerYBox.isFocused() && previewServerYBox.keyPressed(key, mods)) return true;
            // Keys that no focused box takes are swallowed, so ESC and ENTER cannot reach anything
            // behind the preview.
            return true; // Tasten nicht weiter durchreichen
        }
        // ENTER (auch Numpad) beendet einen gerade fokussierten Pseudo-Listen-Eintrag
        if (key == 257 || key == 335) {
            for (PseudoListState st : pseudoLists.values()) {
                for (PseudoListState.Row row : st.rows) {
                    if (row.box.isFocused()) {
                        row.editing = false;
                        row.box.setEnabled(false);
                        row.box.setFocused(false);
                        commitPseudoEdits();
                        return true;
                    }
                }
            }
        }
        // ESC bricht den Edit-Modus der Pseudo-Listen ab.
        if (key == 256) {
            boolean any = false;
            for (PseudoListState st : pseudoLists.values()) {
                // ESC reverts every list that is editing. Only if none was editing does the key go
                // on to the focused boxes and sliders.
                if (st.isAnyEditing()) { st.revertAll(); any = true; }
            }
            if (any) return true;
        }
        for (PseudoListState st : pseudoLists.values()) {
            for (PseudoListState.Row row : st.rows) {
                if (row.box.isFocused() && row.box.keyPressed(key, mods)) return true;
            }
        }
        // Edit-Box-Slider verarbeiten Tastatur (Cursor-Nav, Zeichen, Commit)
        for (Object wObj : widgetCache.values()) {
            if (wObj instanceof SliderWidget) {
                SliderWidget sl = (SliderWidget) wObj;
                if (sl.isEditing() && sl.keyPressed(key, mods)) return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        // Offener Dialog bekommt die Ctrl-Keys.
        if (profileEditDialog.isOpen()) {
            return profileEditDialog.keyPressedWithCtrl(key, in);
        }
        // Preview-Modus: Ctrl-Keys an TextBoxen weiterleiten.
        if (isPreviewActive()) {
            if (previewClientXBox.isFocused() && previewClientXBox.keyPressedWithCtrl(key, in)) return true;
            if (previewClientYBox.isFocused() && previewClientYBox.keyPressedWithCtrl(key, in)) return true;
            if (previewServerXBox.isFocused() && previewServerXBox.keyPressedWithCtrl(key, in)) return true;
            if (previewServerYBox.isFocused() && previewServerYBox.keyPressedWithCtrl(key, in)) return true;
            return true;
        }
        for (PseudoListState st : pseudoLists.values()) {
            for (PseudoListState.Row row : st.rows) {
                if (row.box.isFocused() && row.box.keyPressedWithCtrl(key, in)) return true;
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Offener Dialog bekommt alle Zeichen.
        if (profileEditDialog.isOpen()) {
            return profileEditDialog.charTyped(c, mods);
        }
        // Preview-Modus: Zeichen an die fokussierte X/Y-Box.
        if (isPreviewActive()) {
            if (previewClientXBox.isFocused() && previewClientXBox.charTyped(c)) return true;
            if (previewClientYBox.isFocused() && previewClientYBox.charTyped(c)) return true;
            if (previewServerXBox.isFocused() && previewServerXBox.charTyped(c)) return true;
            if (previewServerYBox.isFocused() && previewServerYBox.charTyped(c)) return true;
            // In preview mode an unused character returns false, unlike keyPressed, which swallows
            // unused keys.
            return false;
        }
        for (PseudoListState st : pseudoLists.values()) {
            for (PseudoListState.Row row : st.rows) {
                if (row.box.isFocused() && row.box.charTyped(c)) return true;
            }
        }
        // Edit-Box-Slider verarbeiten Zeichen-Eingabe für neues Value
        for (Object wObj : widgetCache.values()) {
            if (wObj instanceof SliderWidget) {
                SliderWidget sl = (SliderWidget) wObj;
                if (sl.isEditing() && sl.charTyped(c)) return true;
            }
        }
        return false;
    }

    /** True wenn ein Eingabefeld oder ein modaler Dialog gerade Tastatur-Events braucht. */
    @Override
    public boolean isTextFieldFocused() {
        // With the profile dialog open, its own focus state decides.
        if (profileEditDialog.isOpen()) return profileEditDialog.isTextFieldFocused();
        // The confirmation dialogs report true so the host sends their keys here.
        if (pseudoDeleteConfirm.isOpen()) return true;
        if (profileDeleteConfirmOpen) return true;
        // Preview-Modus: nur wenn eine der X/Y-Boxen fokussiert ist.
        if (isPreviewActive()) {
            return previewClientXBox.isFocused() || previewClientYBox.isFocused()
                    || previewServerXBox.isFocused() || previewServerYBox.isFocused();
        }
        for (PseudoListState st : pseudoLists.values()) {
            for (PseudoListState.Row row : st.rows) {
                if (row.box.isFocused()) return true;
            }
        }
        for (Object wObj : widgetCache.values()) {
            if (wObj instanceof SliderWidget) {
                SliderWidget sl = (SliderWidget) wObj;
                if (sl.isEditing()) return true;
            }
        }
        return false;
    }

    private static boolean hasServerAccess() {
        return ServerVisibility.canSeeServerData();
    }
}
