package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerAccess;
import de.vallenix.purelog.client.ClientServerMirror;
import de.vallenix.purelog.core.FilterPersistence;
import de.vallenix.purelog.core.FilterStats;
import de.vallenix.purelog.core.FilteredLogStore;
import de.vallenix.purelog.core.LangResolver;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ProfileRegistry;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.RuleTarget;
import de.vallenix.purelog.core.ServerFilterChangeOp;
import de.vallenix.purelog.core.ServerVisibility;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.LimitIconRequests;
import de.vallenix.purelog.gui.view.widgets.PixelSpinner;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SubTabBar;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;
import de.vallenix.purelog.internal.puresync.text.PSComponent;
import de.vallenix.purelog.network.ServerFilterChangePacket;
import de.vallenix.purelog.network.ServerFilterRequestPacket;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Generische Regel-Liste-Ansicht — geteilt zwischen FilterTab und ExceptionTab.
 *
 * <p>Subklassen liefern:</p>
 * <ul>
 *     <li>{@link #target()} — Basisziel (Filter / Exception) — je nach aktivem
 *         Sub-Tab wird es in {@link RuleTarget#clientVariant()} bzw.
 *         {@link RuleTarget#serverVariant()} aufgelöst.</li>
 *     <li>{@link #titleKey()} — Übersetzungs-Key des Tab-Titels.</li>
 *     <li>{@link #statsSource()} — Stats für die Treffer-Spalte.</li>
 *     <li>{@link #suggestionPool()} — LogEntries für die Auto-Vervollständigung
 *         im Edit-Dialog.</li>
 * </ul>
 *
 * <p>Geteilte Funktionalität:</p>
 * <ul>
 *     <li><b>Layout:</b> Titel oben, "Hinzufügen"- und (auf der Server-Seite)
 *         "Aktualisieren"-Button rechtsbündig; darunter Sub-Tabs Client/Server
 *         (nur sichtbar, wenn der Spieler Server-Daten sehen darf).</li>
 *     <li><b>Tabellen:</b> Profil-Regeln oben, eigene Regeln unten, jeweils mit
 *         Suchfeld, Status-Filter, Sortierung und Treffer-Zähler aus
 *         {@link FilterStats}.</li>
 *     <li><b>Laden-Overlay:</b> Solange Server-Daten geladen werden, liegt eine
 *         {@link PixelSpinner}-Animation über den Tabellen.</li>
 * </ul>
 */
public abstract class RuleListTabView implements TabView {

    /** Zeilenhöhe in Pixeln. */
    protected static final int LINE_HEIGHT = 16;

    // ─── Spalten-Icons (32x32 PNGs, werden in 12x12 gezeichnet) ─
    private static final int ACTION_ICON_SIZE = 12;
    /** Kein zusätzlicher Kasten um die Icons — nur minimaler Abstand für Klickzone. */
    private static final int ACTION_ICON_GAP = 1;
    private static final int ACTION_PADDING = 2;

    private static final PSResource ICON_VIEW = PureSync.resource("purelog", "textures/gui/search_icon_32.png").value();
    private static final PSResource ICON_EDIT = PureSync.resource("purelog", "textures/gui/edit_icon_32.png").value();
    private static final PSResource ICON_DELETE = PureSync.resource("purelog", "textures/gui/delete_icon_32.png").value();

    private static final int PADDING = 8;
    private static final int HEADER_H = 18;
    private static final int BUTTON_H = 16;

    // Layout-Konstanten für das zweigeteilte Layout (Templates oben, User unten)
    private static final int SECTION_HEADER_H = 14;
    /** Vertikaler Abstand zwischen der Template- und der User-Tabelle. */
    private static final int TABLE_GAP = 10;
    /** Mindesthöhe der Template-Tabelle in Zeilen. */
    private static final int TEMPLATE_MIN_ROWS = 4;
    /** Mindestbreite der Switch-Spalte — muss die Pille mit Puffer aufnehmen. */
    private static final int SWITCH_COL_MIN_W = 64;

    // Farben
    private static final int COLOR_BG               = 0x80000000;
    private static final int COLOR_BORDER           = 0xFF404040;
    private static final int COLOR_HEADER_BG        = 0xFF1A1A1A;
    private static final int COLOR_HEADER_TEXT      = 0xFFB0B0B0;
    private static final int COLOR_ROW_BG_ALT       = 0x30000000;
    private static final int COLOR_ROW_HOVER        = 0x604080FF;
    private static final int COLOR_ROW_HOVER_BORDER = 0x8080C0FF;
    private static final int COLOR_TEXT             = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM         = 0xFF909090;
    /** Eigene Töne für R/E, damit sie sich vom Level-Tag abheben. */
    private static final int COLOR_FLAG_REGEX       = 0xFF80C0FF;
    private static final int COLOR_FLAG_EXACT       = 0xFF80FF80;
    private static final int COLOR_LEVEL_TEXT       = 0xFFFFC060;
    private static final int COLOR_MOD_TEXT         = 0xFFE080E0;
    private static final int COLOR_SECTION_HEADER   = 0xFFD0D0D0;
    /** Gedämpftes Grau für die Profil-Spalte, wenn eine Regel auf ein nicht
     *  mehr existierendes Profil verweist. */
    private static final int COLOR_ORPHAN_PROFILE   = 0xFF808080;
    private static final int COLOR_TEMPLATE_INACTIVE_TEXT = 0xFFA0A0A0;

    // Farben für die Action-Buttons.
    private static final int COLOR_BTN_TEXT_GREEN = 0xFF55FF55;
    private static final int COLOR_DEL_TEXT       = 0xFFFF5555;
    private static final int COLOR_EDIT_TEXT      = 0xFF6699FF;
    private static final int COLOR_VIEW_TEXT      = 0xFFFFFFFF;
    private static final int COLOR_ACTION_DISABLED = 0xFF505050;

    private static final int COLOR_STATUS_OK      = 0xFFFFD060;
    private static final int COLOR_STATUS_VALUE   = 0xFFFFD060;
    private static final int COLOR_STATUS_DELETED = 0xFFFF5555;
    private static final int COLOR_STATUS_ERROR   = 0xFFFF5555;

    /** Dauer der Statusmeldung nach Aktionen in Millisekunden. */
    private static final long STATUS_DURATION_MS = 3000;
    /** Dauer der Fade-Out-Animation in Millisekunden. */
    private static final long STATUS_FADE_MS = 500;
    /** Maximale Anzahl Klick-Zonen pro Tabelle und Typ. */
    private static final int MAX_HIT_ROWS = 512;

    private enum Sub { CLIENT, SERVER }

    // ─── Subklassen-Verträge ────────────────────────────────────────────

    /** Liefert das Basisziel der Regel-Liste (client/server, filter/exception). */
    protected abstract RuleTarget target();

    /** Übersetzungs-Key des Tab-Titels. */
    @Override
    public abstract String titleKey();

    protected abstract FilterStats statsSource();

    protected abstract List<LogEntry> suggestionPool();

    /** Übersetzungs-Key des Client-Sub-Tabs. */
    protected abstract String subTabClientKey();

    /** Übersetzungs-Key des Server-Sub-Tabs. */
    protected abstract String subTabServerKey();

    /** Übersetzungs-Key des Client-Sub-Tab-Tooltips. */
    protected abstract String subTabClientTooltipKey();

    /** Übersetzungs-Key des Server-Sub-Tab-Tooltips. */
    protected abstract String subTabServerTooltipKey();

    /**
     * Ob für diesen Tab ein Hilfe-(?)-Icon direkt hinter dem Titel gezeichnet
     * werden soll. Subklassen überschreiben dies, um es zu aktivieren.
     */
    protected boolean hasHelpButton() { return false; }

    /**
     * Übersetzungs-Key des Tooltip-Textes für das Hilfe-Icon. Nur verwendet,
     * wenn {@link #hasHelpButton()} {@code true} liefert.
     */
    protected String helpTextKey() { return "purelog.filtertab.help.exception"; }

    // ─── State ──────────────────────────────────────────────────────────

    private final SubTabBar subBar = new SubTabBar();
    private Sub activeSide = Sub.CLIENT;

    private final ButtonWidget addButton;
    private final HelpIconWidget helpIcon = new HelpIconWidget();

    // ─── Dialoge (Edit / Ansicht) ───────────────────────────────────────
    private final RuleEditDialog ruleEditDialog = new RuleEditDialog();

    private final FilteredViewDialog filteredViewDialog = new FilteredViewDialog();

    // ─── Confirm-Overlay (Löschen bestätigen) ─
    private final ConfirmOverlay confirmOverlay = new ConfirmOverlay();
    private LogFilter.DisplayEntry pendingDelete = null;

    // Merker für Bounds, damit Dialog-Callbacks wissen, wo sie zentrieren.
    private int parentX, parentY, parentW, parentH;

    private final ButtonWidget refreshButton;

    // ─── Tabellen (Templates & User) ────────────────────────────────────
    /**
     * Ein Tabellen-Block (entweder Templates-Sektion oder User-Sektion). Hält
     * sein eigenes Rows-Array, Scroll-State und Klick-Zonen — diese werden beim
     * Re-Render einer jeden Tabelle komplett neu gefüllt.
     */
    private final class TableState {
        final boolean isTemplate;
        final List<LogFilter.DisplayEntry> rows = new ArrayList<>();
        int scrollOffsetPx = 0;

        // Letzter Frame-Zustand (für Drag-/Scroll-Hit-Tests)
        int lastListX, lastListY, lastListW, lastListH;
        int lastTotalH = 0;
        int hoveredRowIndex = -1;

        // Spaltenpositionen für den letzten Render-Durchlauf, wird in
        // computeColumns() gefüllt.
        int colStatusX, colStatusW;
        int colProfileX, colProfileW;
        int colIdX, colIdW;
        int colFlagX, colFlagW;
        int colLevelX, colLevelW;
        int colModX, colModW;
        int colValueX, colValueW;
        int colHitsX, colHitsW;
        int colActionsX, colActionsW;

        // Sortierung, Filter & Statusfilter.
        SortColumn sortColumn = SortColumn.ID;
        boolean sortAscending = true;
        /** Aktuelles Status-Filter-Sieb. Default {@link LogSettings.StatusFilter#ALL}. */
        LogSettings.StatusFilter statusFilter = LogSettings.StatusFilter.ALL;
        /** Ob das Status-Dropdown gerade offen ist. */
        boolean statusDropdownOpen = false;
        // Letzte Render-Koordinaten der Header-Klickzonen (für Hit-Tests).
        int statusHeaderTextX, statusHeaderTextY, statusHeaderTextW, statusHeaderTextH;
        int statusHeaderValueX, statusHeaderValueY, statusHeaderValueW, statusHeaderValueH;
        int statusHeaderArrowX, statusHeaderArrowY, statusHeaderArrowW, statusHeaderArrowH;
        // Dropdown-Koordinaten.
        int statusDropdownX, statusDropdownY, statusDropdownW;
        int statusDropdownRowH = LINE_HEIGHT;

        // Klick-Zonen (für mouseClicked)
        final int[] swX   = new int[MAX_HIT_ROWS];   final int[] swY   = new int[MAX_HIT_ROWS];
        final int[] swRowIndex   = new int[MAX_HIT_ROWS];
        final boolean[] swActive = new boolean[MAX_HIT_ROWS];
        int swCount = 0;
        final int[] delX  = new int[MAX_HIT_ROWS];   final int[] delY  = new int[MAX_HIT_ROWS];
        final int[] delW  = new int[MAX_HIT_ROWS];   final int[] delH  = new int[MAX_HIT_ROWS];
        final int[] delRowIndex  = new int[MAX_HIT_ROWS];
        final boolean[] delActive= new boolean[MAX_HIT_ROWS];
        final boolean[] delEnabled = new boolean[MAX_HIT_ROWS];
        int delCount = 0;
        final int[] editX = new int[MAX_HIT_ROWS];   final int[] editY = new int[MAX_HIT_ROWS];
        final int[] editW = new int[MAX_HIT_ROWS];   final int[] editH = new int[MAX_HIT_ROWS];
        final int[] editRowIndex = new int[MAX_HIT_ROWS];
        final boolean[] editActive = new boolean[MAX_HIT_ROWS];
        final boolean[] editEnabled = new boolean[MAX_HIT_ROWS];
        int editCount = 0;
        final int[] viewX = new int[MAX_HIT_ROWS];   final int[] viewY = new int[MAX_HIT_ROWS];
        final int[] viewW = new int[MAX_HIT_ROWS];   final int[] viewH = new int[MAX_HIT_ROWS];
        final int[] viewRowIndex = new int[MAX_HIT_ROWS];
        final boolean[] viewActive = new boolean[MAX_HIT_ROWS];
        final boolean[] viewEnabled = new boolean[MAX_HIT_ROWS];
        int viewCount = 0;

        final ScrollbarWidget scrollbar = new ScrollbarWidget();
        /** Index der Zeile, deren Tooltip kommt (de-bounced). */
        int tooltipRowIndex = -1;
        long tooltipStartMs = 0L;

        TableState(boolean isTemplate) { this.isTemplate = isTemplate; }

        /** Zurücksetzen der Klick-Zonen vor dem neuen Tabellen-Render. */
        void resetHitZones() {
            swCount = 0; delCount = 0; editCount = 0; viewCount = 0;
        }

        /**
         * Pixel height of all unfiltered rows, e.g. 5 rows give 80 px.
         */
        int contentHeightPx() { return rows.size() * LINE_HEIGHT; }
    }

    /** Template-Tabelle oben (Regeln mit Profil(en)). */
    private final TableState templateTable = new TableState(true);
    /** User-Regel-Tabelle unten (Regeln ohne Profil). */
    private final TableState userTable     = new TableState(false);

    // ─── Suche (Filterleiste über den Tabellen) ─────────────────────────
    /** Aktueller Such-String für die Template-Tabelle. Leer = kein Filter. */
    private String templateSearchText = "";
    /** Aktueller Such-String für die User-Tabelle. Leer = kein Filter. */
    private String userSearchText = "";
    // Persistente Text-Felder — müssen über Frames leben (Cursor/Selection).
    private final TextBoxWidget templateSearchBox = new TextBoxWidget();
    private final TextBoxWidget userSearchBox     = new TextBoxWidget();
    // Letzte Render-Koordinaten der Suchfelder.
    private int templateSearchX, templateSearchY, templateSearchW, templateSearchH;
    private int userSearchX, userSearchY, userSearchW, userSearchH;

    /**
     * Pool von wiederverwendbaren SwitchWidget-Instanzen für die Status-Zellen.
     * Pro Frame wird der Zustand der jeweiligen Zeile gesetzt und das Widget
     * neu positioniert.
     */
    private final SwitchWidget[] switchCache = new SwitchWidget[MAX_HIT_ROWS];

    private enum SortColumn { STATUS, PROFILE, ID, FLAG, LEVEL, MOD, VALUE, HITS }

    // Limit-Icons und Statusmeldung.
    private final LimitIconRequests filterLimitIcons = new LimitIconRequests();
    private String statusKey = null;
    private int statusColor = COLOR_STATUS_OK;
    private long statusSetAtMs = 0L;

    // Einfache Tooltip-Warteschlange für Icons im aktuellen Frame.
    private final List<DeferredTooltip> deferredTooltips = new ArrayList<>();
    private static final class DeferredTooltip {
        final String text;
        DeferredTooltip(String text) { this.text = text; }
    }

    // Zeilen-Tooltip (Full-Text + Details)
    private static final class RowTooltipRequest {
        final LogFilter.DisplayEntry entry;
        final TableState tableState;
        RowTooltipRequest(LogFilter.DisplayEntry entry, TableState tableState) {
            this.entry = entry;
            this.tableState = tableState;
        }
    }
    private final List<RowTooltipRequest> pendingRowTooltips = new ArrayList<>();
    private static final long ROW_TOOLTIP_DELAY_MS = 500L;

    protected RuleListTabView() {
        this.addButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.filtertab.button.add").value().getString(),
                this::onAddClicked);
        // Grünes Styling — klar als „positive“ Aktion erkennbar.
        this.addButton.setTextColor(COLOR_BTN_TEXT_GREEN);

        // Aktualisieren-Button: wird nur auf der Server-Seite gezeichnet.
        this.refreshButton = new ButtonWidget(
                PureSync.textTranslatable("purelog.filtertab.button.refresh").value().getString(),
                this::onRefreshClicked);
    }

    /**
     * Ob dieser Tab das Server-Sub-Tab freigeben darf. Subklassen koennen
     * dies ueberschreiben.
     */
    protected boolean serverTabAvailable() {
        return hasServerAccess();
    }

    private boolean isClientSide() {
        // Falls der Tab keine Server-Freigabe hat, wird der Client-Teil
        // erzwungen — auch wenn zuvor das Server-Sub-Tab aktiv war.
        return activeSide == Sub.CLIENT || !serverTabAvailable();
    }

    private RuleTarget activeTarget() {
        if (isClientSide()) return target().clientVariant();
        return target().serverVariant();
    }

    private void onRefreshClicked() {
        // Refresh is ignored on the client side and while a load is in flight, so only one request
        // is outstanding. Loading is marked before sending so the button disables at once.
        if (!activeTarget().serverSide()) return;
        if (ClientServerMirror.isLoading()) return;
        ClientServerMirror.markLoading();
        PureSync.network().sendToServer(new ServerFilterRequestPacket());
    }

    private LogFilter filter() {
        RuleTarget t = activeTarget();
        // On the server side the mirror takes precedence once server access is known; before that,
        // the local server filter of the mod instance is used. A missing mod instance yields null,
        // and refreshRows then shows empty tables.
        if (t.serverSide()) {
            // Vorrang: Mirror, sobald der Server-Zugriff bekannt ist.
            if (ClientServerAccess.isKnown()) {
                return ClientServerMirror.filter();
            }
            PureLog mod = PureLog.getInstance();
            return mod == null ? null : mod.getServerFilter();
        } else {
            PureLog mod = PureLog.getInstance();
            return mod == null ? null : mod.getClientFilter();
        }
    }

    /**
     * Erstellt die Regel-Liste frisch aus dem aktuellen Filter. Wird pro Frame
     * und nach Save/Delete/Toggle aufgerufen.
     */
    private void refreshRows() {
        templateTable.rows.clear();
        userTable.rows.clear();

        LogFilter f = filter();
        if (f == null) return;

        List<LogFilter.DisplayEntry> all = activeTarget().isException()
                ? f.exceptionsForDisplay()
                : f.patternsForDisplay(null, null);

        // Aufteilung in Templates (mit Profil-Zuordnung) und User-Regeln.
        for (LogFilter.DisplayEntry e : all) {
            // Any non-empty profile list makes a rule a template; that split also decides which
            // rules are read-only.
            if (e.profileIds != null && !e.profileIds.isEmpty()) {
                templateTable.rows.add(e);
            } else {
                userTable.rows.add(e);
            }
        }
        // Statusfilter + Sortierung auf beide Listen anwenden. Die Anzeige-Listen
        // werden im Render-Call der jeweiligen Tabelle gelesen.
        applyStatusFilter(templateTable);
        applyStatusFilter(userTable);
        applySort(templateTable);
        applySort(userTable);
    }

    /** Sichtbarer Zeilensatz pro Tabelle — wird nach dem Status-Filter gefuellt. */
    private final List<LogFilter.DisplayEntry> templateViewRows = new ArrayList<>();
    private final List<LogFilter.DisplayEntry> userViewRows     = new ArrayList<>();

    /**
     * Filtert {@link TableState#rows} nach dem aktiven Statusfilter ODER dem
     * aktuellen Such-String in die jeweilige Anzeige-Liste. Ein gesetzter
     * Such-Text ueberschreibt den Status-Filter.
     */
    private void applyStatusFilter(TableState t) {
        final List<LogFilter.DisplayEntry> src = t.rows;
        final List<LogFilter.DisplayEntry> dst = t.isTemplate ? templateViewRows : userViewRows;
        dst.clear();

        String search = t.isTemplate ? templateSearchText : userSearchText;
        String needle = search == null ? "" : search.trim().toLowerCase();
        // A non-empty trimmed search replaces the status filter instead of combining with it. For
        // example, searching "warn" while "Active" is selected also lists inactive rules. The
        // empty-message choice in renderTable mirrors this precedence.
        if (!needle.isEmpty()) {
            for (LogFilter.DisplayEntry e : src) {
                if (matchesSearch(e, needle)) dst.add(e);
            }
            return;
        }

        final LogSettings.StatusFilter sf = t.statusFilter;
        for (LogFilter.DisplayEntry e : src) {
            switch (sf) {
                case ALL -> dst.add(e);
                case ACTIVE -> { if (e.active) dst.add(e); }
                case INACTIVE -> { if (!e.active) dst.add(e); }
            }
        }
    }

    /**
     * Substring-Suche (case-insensitive) ueber Wert, Level, Mod und Profil-IDs.
     */
    private static boolean matchesSearch(LogFilter.DisplayEntry e, String needle) {
        if (e == null) return false;
        if (e.value != null && e.value.toLowerCase().contains(needle)) return true;
        if (e.level != null && e.level.name().toLowerCase().contains(needle)) return true;
        if (e.mod != null && e.mod.toLowerCase().contains(needle)) return true;
        if (e.profileIds != null) {
            for (Integer id : e.profileIds) {
                // Profile ids are matched as decimal substrings, so the needle "1" matches
                // profiles 1, 10 and 21.
                if (id != null && String.valueOf(id).contains(needle)) return true;
            }
        }
        return false;
    }

    /** Aktualisiert die Reihenfolge der Anzeige-Liste basierend auf {@link TableState#sortColumn}. */
    private void applySort(TableState t) {
        final List<LogFilter.DisplayEntry> dst = t.isTemplate ? templateViewRows : userViewRows;
        Comparator<LogFilter.DisplayEntry> cmp;
        switch (t.sortColumn) {
            // Ascending order puts active rules first. List.sort is stable, so ties keep the order
            // produced by the filter and status filter.
            case STATUS  -> cmp = Comparator.comparingInt(e -> e.active ? 0 : 1);
            // Only the first profile id counts for sorting; rules without profiles sort as 0.
            case PROFILE -> cmp = Comparator.comparingInt(e ->
                    e.profileIds == null || e.profileIds.isEmpty() ? 0 : e.profileIds.get(0));
            case ID      -> cmp = Comparator.comparingInt(e -> e.id);
            case FLAG    -> cmp = Comparator.comparingInt(e -> e.regex ? 1 : 0);
            // A missing level sorts as -1, ahead of every real level in ascending order.
            case LEVEL   -> cmp = Comparator.comparingInt(e ->
                    e.level == null ? -1 : e.level.ordinal());
            case MOD     -> cmp = Comparator.comparing(e ->
                    e.mod == null ? "" : e.mod.toLowerCase());
            case VALUE   -> cmp = Comparator.comparing(e ->
                    e.value == null ? "" : e.value.toLowerCase());
            // Hits are looked up from statsSource() on every comparison, not cached for the sort.
            case HITS    -> cmp = Comparator.comparingLong(e -> (long) hitCountFor(e));
            default      -> throw new IllegalStateException("Unexpected value");
        }
        // reversed() flips the whole comparator; rows with equal keys still keep their relative
        // order.
        dst.sort(t.sortAscending ? cmp : cmp.reversed());
    }

    /**
     * Returns 0 without a stats source; hits are keyed by value, regex flag, level and mod.
     */
    private long hitCountFor(LogFilter.DisplayEntry e) {
        FilterStats stats = statsSource();
        if (stats == null) return 0L;
        return stats.getRule(e.value, e.regex, e.level, e.mod);
    }

    /**
     * Anzahl gespeicherter Zeilen in {@code FilteredLogStore} fuer den
     * Regel-Key. 0 = keine Zeilen bzw. kein Store.
     */
    private long viewSizeFor(LogFilter.DisplayEntry e) {
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getFilteredStore() == null) return 0L;
        return mod.getFilteredStore().sizeForKey(e.value, e.regex, e.level, e.mod);
    }

    /**
     * Fuegt das Limit-Icon an der angegebenen Position hinzu, wenn der
     * aktuelle {@link FilteredLogStore} sein Zeilenlimit bereits erreicht hat.
     */
    private void addFilterLimitIcon(int iconX, int iconY) {
        final PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        final FilteredLogStore store = mod.getFilteredStore();
        if (store == null) return;
        // A capacity of 0 or less means no limit icon; otherwise the icon appears only once the
        // store is full.
        final int cap = store.capacity();
        if (cap <= 0) return;
        if (store.sizeAll() < cap) return;
        filterLimitIcons.add(iconX, iconY, cap, store.oldestTimestamp());
    }

    /** Ist dieser Eintrag ein Template (gehört zu mindestens einem Profil)? */
    private static boolean isTemplateEntry(LogFilter.DisplayEntry e) {
        return e != null && e.profileIds != null && !e.profileIds.isEmpty();
    }

    // ─── Widget-Aktionen ────────────────────────────────────────────────

    private void onAddClicked() {
        if (!canEdit()) return;
        List<LogEntry> pool = suggestionPool();
        ruleEditDialog.openFor(activeTarget(), null, pool, parentX, parentY, parentW, parentH,
                this::onDialogClosed);
    }

    private void onEditClicked(LogFilter.DisplayEntry e) {
        if (e == null) return;
        // Templates cannot be edited, and editing also requires write access for the active side.
        if (isTemplateEntry(e)) return; // Templates sind read-only
        if (!canEdit()) return;
        List<LogEntry> pool = suggestionPool();
        ruleEditDialog.openForExisting(activeTarget(), e.id, e.value, e.regex, e.level, e.mod, pool,
                parentX, parentY, parentW, parentH, this::onDialogClosed);
    }

    /**
     * Öffnet ein großes Ansicht-Fenster mit den gespeicherten Treffer-Zeilen
     * für diese Regel. Read-only.
     */
    private void onViewClicked(LogFilter.DisplayEntry e) {
        // Viewing is read-only and is not gated by edit rights.
        if (e == null) return;
        filteredViewDialog.open(
                e.id, e.value, e.regex, e.level, e.mod,
                parentX, parentY, parentW, parentH);
    }

    private void askDelete(LogFilter.DisplayEntry e) {
        if (e == null) return;
        if (isTemplateEntry(e)) return; // Templates sind read-only
        if (!canEdit()) return;
        pendingDelete = e;
        String titleKey = activeTarget().isException()
                ? "purelog.confirm.delete.exception.title"
                : "purelog.confirm.delete.filter.title";
        String textKey = activeTarget().isException()
                ? "purelog.confirm.delete.exception.text"
                : "purelog.confirm.delete.filter.text";
        confirmOverlay.open(titleKey, textKey, parentX, parentY, parentW, parentH, yes -> {
            // pendingDelete holds the entry from askDelete until the overlay answers. It is
            // cleared after both yes and no, so a later confirmation cannot act on a stale entry.
            if (yes) performDelete(pendingDelete);
            pendingDelete = null;
        });
    }

    private void performDelete(LogFilter.DisplayEntry e) {
        if (e == null) return;
        // The template and null checks are repeated because the entry arrives later through the
        // confirm callback.
        if (isTemplateEntry(e)) return; // Templates sind read-only
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        RuleTarget t = activeTarget();

        // Server-Pfad: schickt die Loesch-Aktion an den Server, ohne ein lokales
        // Filter-Objekt zu mutieren.
        if (t.serverSide() && ClientServerAccess.isKnown()) {
            ServerFilterChangeOp.Kind kind = t.isException()
                    ? ServerFilterChangeOp.Kind.EXCEPTION
                    : ServerFilterChangeOp.Kind.FILTER;
            ServerFilterChangeOp change = ServerFilterChangeOp.delete(kind, e.id);
            ClientServerMirror.markLoading();
            PureSync.network().sendToServer(new ServerFilterChangePacket(change.toJson()));
            setStatus(deletedStatusKey(), COLOR_STATUS_DELETED);
            return;
        }

        LogFilter f = filter();
        if (f == null) return;
        Path file = t.serverSide()
                ? PureLogConfig.serverPath(mod.getGameDir())
                : PureLogConfig.clientPath(mod.getGameDir());
        // The file hash is taken now and compared with the hash recorded when the filter was
        // loaded. The filter refuses the removal with HASH_MISMATCH when the file changed on disk
        // in between, so edits made outside the game are not overwritten.
        String currentHash = PureLogConfig.computeFileHash(file);
        String expectedHash = f.loadedHash();

        LogFilter.MutationResult result = t.isException()
                ? f.removeExceptionById(e.id, expectedHash, currentHash)
                : f.removePatternById(e.id, expectedHash, currentHash);

        switch (result) {
            case OK -> {
                // The file is written first and the stored hash refreshed afterwards, so the
                // recorded hash describes the file as just written. The next mutation's hash
                // comparison depends on this order.
                FilterPersistence.persistFilter(mod, t.serverSide(), f);
                FilterPersistence.refreshHashAfterSave(mod, t.serverSide());
                // Gespeicherte Treffer-Zeilen für diese Regel ebenfalls löschen.
                if (mod.getFilteredStore() != null) {
                    // Stored hit lines are keyed by value, regex flag, level and mod, not by rule
                    // id, so they are removed with those four fields.
                    mod.getFilteredStore().removeRule(e.value, e.regex, e.level, e.mod);
                }
                refreshRows();
                setStatus(deletedStatusKey(), COLOR_STATUS_DELETED);
            }
            case HASH_MISMATCH -> {
                // This reloads both the client and the server filter from disk, not only the side
                // that was being edited.
                reloadFilterFromDisk(mod);
                refreshRows();
                setStatus("purelog.list.hash_mismatch", COLOR_STATUS_DELETED);
            }
            case NOT_FOUND -> {
                // Regel existiert nicht mehr → Liste neu laden.
                refreshRows();
            }
        }
    }

    private void onDialogClosed(RuleEditDialog.Outcome outcome) {
        switch (outcome) {
            case SAVED -> {
                refreshRows();
                setStatus(savedStatusKey(), COLOR_STATUS_OK);
            }
            case HASH_MISMATCH -> {
                // Frisch von Disk lesen und die Tabelle aktualisieren, damit die
                // zugrunde liegenden Daten wieder stimmen.
                PureLog mod = PureLog.getInstance();
                if (mod != null) reloadFilterFromDisk(mod);
                refreshRows();
                setStatus("purelog.list.hash_mismatch", COLOR_STATUS_DELETED);
            }
            default -> {
                // Sonstige Ergebnisse → keine Statusänderung.
            }
        }
    }

    /** Liest Client- und Server-Filter neu von Disk. */
    private static void reloadFilterFromDisk(PureLog mod) {
        Path gameDir = mod.getGameDir();
        if (gameDir == null) return;
        String locale = LangResolver.getLocaleKey();
        mod.setClientFilter(PureLogConfig.loadClientFilter(gameDir, locale));
        mod.setServerFilter(PureLogConfig.loadServerFilter(gameDir, locale));
    }

    // ─── Aktiv-Schalter-Toggle-Logik ─────────────────────────────────────

    /**
     * Verarbeitet einen Klick auf den Aktiv-Schalter einer Zeile.
     *
     * <ul>
     *   <li>User-Regel ohne Override: active-Flag wird direkt geflippt.</li>
     *   <li>Template oder Override: weicht der neue Wert vom Profil-Zustand ab,
     *       wird ein Override angelegt; stimmt er ueberein, wird ein
     *       bestehender Override entfernt.</li>
     * </ul>
     */
    private void onSwitchToggled(TableState t,
            LogFilter.DisplayEntry e, boolean wasActive) {
        if (e == null) return;
        if (!canEdit()) return;
        LogFilter f = filter();
        if (f == null) return;
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;

        boolean newValue = !wasActive;
        RuleTarget rt = activeTarget();
        boolean isException = rt.isException();

        boolean isTemplate = isTemplateEntry(e);
        boolean isOverride = e.profileOverridesDefault;
        if (!isTemplate && !isOverride) {
            // User-Regel ohne Override: direkt active setzen.
            applyActiveDirectly(f, e, newValue, isException, mod, rt);
            refreshRows();
            return;
        }

        // Profil-Status ermitteln.
        int activeProfileId = resolveActiveProfileId();
        // A rule with an override but no profile ids always gets false here. Example: profileIds
        // [2,3] with active profile 3 gives true; with active profile 1 it gives false.
        boolean templateShouldBeActive = isTemplate
                && e.profileIds != null
                && e.profileIds.contains(activeProfileId);

        // Three cases for templates and overridden rules. With no override and the switch landing
        // on the profile's natural state, the rule is set directly. With an override and the
        // natural state reached again, the override is redundant and is dropped. Any other case is
        // a deviation and gets a fresh override.
        if (!isOverride && newValue == templateShouldBeActive) {
            // Kein Override vorhanden + Schalter = natuerlicher Zustand:
            // einfach das Pattern direkt toggeln ohne Override anzulegen.
            applyActiveDirectly(f, e, newValue, isException, mod, rt);
            refreshRows();
        } else if (isOverride && newValue == templateShouldBeActive) {
            // Override entspricht wieder dem natuerlichen Zustand — Override
            // ist redundant, kann entfernt werden.
            removeOverride(f, e, isException);
            // Override changes happen in memory only. They reach disk through the persist in
            // applyActiveDirectly, and that persist runs only when the active flag mutation
            // returns OK.
            applyActiveDirectly(f, e, newValue, isException, mod, rt);
            refreshRows();
        } else {
            // Abweichung: Override anlegen oder ersetzen.
            upsertOverride(f, e, newValue, isException);
            applyActiveDirectly(f, e, newValue, isException, mod, rt);
            refreshRows();
        }
    }

    /** Setzt direkt das active-Flag des Patterns (ohne Override). */
    private void applyActiveDirectly(LogFilter f, LogFilter.DisplayEntry e, boolean newValue,
            boolean isException, PureLog mod, RuleTarget rt) {
        LogFilter.MutationResult result = isException
                ? f.setExceptionActive(e.id, newValue)
                : f.setPatternActive(e.id, newValue);
        switch (result) {
            case OK -> {
                FilterPersistence.persistFilter(mod, rt.serverSide(), f);
                FilterPersistence.refreshHashAfterSave(mod, rt.serverSide());
            }
            // NOT_FOUND shows the same hash-mismatch status as HASH_MISMATCH, and nothing is
            // persisted.
            case HASH_MISMATCH, NOT_FOUND -> setStatus("purelog.list.hash_mismatch", COLOR_STATUS_DELETED);
        }
    }

    /** Legt einen Override mit dem gewuenschten active-Flag an. */
    private void upsertOverride(LogFilter f, LogFilter.DisplayEntry e, boolean newValue,
            boolean isException) {
        // Bestehenden Override fuer diesen Key entfernen (nur in-memory).
        removeOverride(f, e, isException);
        // The override is added with an empty profile list, so refreshRows files it in the user
        // table rather than the template table.
        if (isException) {
            f.addException(e.value, e.regex, e.level, e.mod, Collections.emptyList(), newValue, true);
        } else {
            f.addPattern(e.value, e.regex, e.level, e.mod, Collections.emptyList(), newValue, true);
        }
    }

    /** Entfernt einen zuvor gesetzten Override fuer diesen Key — in-memory. */
    private void removeOverride(LogFilter f, LogFilter.DisplayEntry e, boolean isException) {
        int idx = f.findOverrideIndex(e.value, e.regex, e.level, e.mod, isException);
        if (idx <= 0) return; // kein Override vorhanden
        if (isException) f.removeExceptionById(idx, null, null);
        else             f.removePatternById(idx, null, null);
    }

    /** Liefert die aktive Profil-ID des Spielers (oder 1 als Fallback). */
    private static int resolveActiveProfileId() {
        PureLog mod = PureLog.getInstance();
        if (mod != null && mod.getClientLogSettings() != null) {
            return mod.getClientLogSettings().getActiveProfileId();
        }
        return 1;
    }

    // ─── Rechte + Status-Keys ────────────────────────────────────────────

    private boolean canEdit() {
        // The client side is always editable; only server-side editing needs a permission.
        if (!activeTarget().serverSide()) return true;
        return ServerVisibility.canEditServerFilters();
    }

    private boolean canSee() {
        if (!activeTarget().serverSide()) return true;
        return ServerVisibility.canSeeServerData();
    }

    /** Einheitliche Berechtigungs-Prüfung fuer das Server-Sub-Tab. */
    private static boolean hasServerAccess() { return ServerVisibility.canSeeServerData(); }

    private String savedStatusKey() {
        RuleTarget t = activeTarget();
        return switch (t.kind()) {
            case FILTER -> t.serverSide()
                    ? "purelog.filtertab.status.saved.server_filter"
                    : "purelog.filtertab.status.saved.client_filter";
            case EXCEPTION -> t.serverSide()
                    ? "purelog.filtertab.status.saved.server_exception"
                    : "purelog.filtertab.status.saved.client_exception";
        };
    }

    private String deletedStatusKey() {
        RuleTarget t = activeTarget();
        return switch (t.kind()) {
            case FILTER -> t.serverSide()
                    ? "purelog.filtertab.status.deleted.server_filter"
                    : "purelog.filtertab.status.deleted.client_filter";
            case EXCEPTION -> t.serverSide()
                    ? "purelog.filtertab.status.deleted.server_exception"
                    : "purelog.filtertab.status.deleted.client_exception";
        };
    }

    private void setStatus(String key, int argb) {
        statusKey = key;
        statusColor = argb;
        statusSetAtMs = System.currentTimeMillis();
    }

    /**
     * {@code true} wenn die Profil-ID in der {@link ProfileRegistry} fehlt.
     * Dann zeigt die UI {@code ⊘ <id>} statt des Profilnamens, um den
     * Orphan-Zustand klar zu markieren.
     */
    private static boolean isOrphanProfile(int profileId) {
        return !ProfileRegistry.exists(profileId);
    }

    /**
     * Display-Text für die Profil-Spalte. Bei einem echten Profil dessen
     * Anzeigename, bei einem Orphan {@code "\u2298 11"} (Symbol +
     * Rohzahl), bei mehreren {@code "[2,3]"} (falls mindestens einer
     * ein Orphan ist, wird das Symbol davorgesetzt).
     */
    private static String profileDisplayName(LogFilter.DisplayEntry e) {
        // Display forms: "-" with no profiles; a single existing profile shows its name, falling
        // back to "Profil N"; a single orphan shows "⊘ N"; several show "[2,3]", prefixed with ⊘
        // if any is an orphan.
        if (e == null || e.profileIds == null || e.profileIds.isEmpty()) return "-";
        boolean anyOrphan = false;
        for (Integer id : e.profileIds) {
            if (id != null && isOrphanProfile(id)) { anyOrphan = true; break; }
        }
        String idList = joinIds(e.profileIds);
        if (e.profileIds.size() == 1) {
            int pid = e.profileIds.get(0);
            if (isOrphanProfile(pid)) return "\u2298 " + pid;
            Optional<ProfileRegistry.Profile> p = ProfileRegistry.byId(pid);
            return p.isPresent() ? ProfileRegistry.displayName(p.get()) : ("Profil " + pid);
        }
        return (anyOrphan ? "\u2298 " : "") + "[" + idList + "]";
    }

    private static String joinIds(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Integer id : ids) {
            // Null ids are skipped, so [2, null, 3] becomes "2,3".
            if (id == null) continue;
            if (!first) sb.append(',');
            sb.append(id.intValue());
            first = false;
        }
        return sb.toString();
    }

    // ─── Settings-Persistenz für Pro-Tab-Statusfilter ──────────────────
    /**
     * Lädt die persistierten Vorauswahlen in beide Tabellen-States. Wird
     * pro Render aufgerufen, damit externe Settings-Änderungen sofort
     * sichtbar werden.
     */
    private void loadStatusFiltersFromSettings() {
        PureLog mod = PureLog.getInstance();
        // Without settings both tables fall back to ALL.
        LogSettings s = mod == null ? null : mod.getClientLogSettings();
        if (s == null) {
            templateTable.statusFilter = LogSettings.StatusFilter.ALL;
            userTable.statusFilter     = LogSettings.StatusFilter.ALL;
            return;
        }
        templateTable.statusFilter = s.getFilterListProfileStatusFilter();
        userTable.statusFilter     = s.getFilterListUserStatusFilter();
    }

    /**
     * Persistiert die gewählte Filter-Auswahl jeder Tabelle.
     * Wird vom Status-Dropdown aufgerufen.
     */
    private void persistStatusFilter(TableState t, LogSettings.StatusFilter sf) {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return;
        LogSettings s = mod.getClientLogSettings();
        if (s == null) return;
        // The choice is stored in memory even without a game directory; only the file write needs
        // it.
        if (t.isTemplate) s.setFilterListProfileStatusFilter(sf);
        else              s.setFilterListUserStatusFilter(sf);
        Path gameDir = mod.getGameDir();
        if (gameDir != null) {
            PureLogConfig.saveClientSettings(gameDir, s);
        }
    }

    // ─── Render-Loop ────────────────────────────────────────────────────

    @Override
    public void render(GuiRenderer r, GuiInput in, int x, int y, int w, int h, float partialTicks) {
        parentX = x; parentY = y; parentW = w; parentH = h;
        // Persistierte Vorauswahl frisch laden, damit extern veränderte
        // Settings direkt greifen.
        loadStatusFiltersFromSettings();
        // Rows are rebuilt from the filter on every frame, so row lists, view lists and hit zones
        // only ever describe the current frame; a rule changed elsewhere shows up on the next
        // frame without any notification.
        refreshRows();  // Regeln bei jedem Frame neu lesen, auch extern geladene

        // Falls eines der Dialog-Fenster gerade offen ist, sollen im
        // dahinterliegenden Hauptbereich keine Dropdowns offen bleiben.
        boolean modalOpen = ruleEditDialog.isOpen()
                        || filteredViewDialog.isOpen()
                        || confirmOverlay.isOpen();
        // Open dropdowns are closed while a modal is shown, so they cannot stay drawn behind it.
        if (modalOpen) {
            templateTable.statusDropdownOpen = false;
            userTable.statusDropdownOpen     = false;
        }

        // Frame-Aufraeumen — wird im Verlauf neu befuellt.
        filterLimitIcons.clear();
        deferredTooltips.clear();
        pendingRowTooltips.clear();

        // ── Hintergrund + Rahmen des gesamten Tab-Bereichs ──
        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        // Without permission only a message is drawn; no tables, buttons or sub-tabs are rendered.
        if (!canSee()) {
            r.drawCenteredText(
                    PureSync.textTranslatable("purelog.filtertab.err.no_permission")
                            .value().getString(),
                    x + w / 2, y + h / 2, COLOR_TEXT_DIM);
            return;
        }

        int pad = PADDING;

        // ── Titel (links) ───────────────────────────────────────────────
        String title = PureSync.textTranslatable(titleKey()).value().getString();
        r.drawText(title, x + pad, y + pad, COLOR_TEXT);

        // ── Limit-Icon im Header, direkt rechts vom Titel ─────────────
        if (isClientSide()) {
            int limitIconGap = 6;
            int iconX = x + pad + r.textWidth(title) + limitIconGap;
            int iconY = y + pad + 1;
            addFilterLimitIcon(iconX, iconY);
        }

        // ── Hilfe-(?)-Icon direkt hinter dem Titel — nur fuer Tabs,
        //    die hasHelpButton() liefern.
        if (hasHelpButton()) {
            int helpGap = 6;
            int titleW = r.textWidth(title);
            int helpX = x + pad + titleW + helpGap;
            int helpY = y + pad + (r.textHeight() - helpIcon.size()) / 2;
            helpIcon.setPosition(helpX, helpY);
            helpIcon.render(r, in);
        }

        // ── Add/Refresh-Buttons rechtsbuendig ────────────────────────────
        int buttonRight = x + w - pad;
        // "Hinzufuegen" — nur sichtbar, wenn editieren erlaubt ist UND kein
        // Modal offen ist.
        boolean showAddButton = canEdit() && !modalOpen;
        if (showAddButton) {
            addButton.setBoundsRightAligned(r, buttonRight, y + pad - 2, BUTTON_H);
            addButton.setEnabled(true);
            addButton.render(r, in);
        }
        // "Aktualisieren" — nur auf der Server-Seite. Klick schickt ein Paket
        // an den Server; waehrend des Ladens ist der Button deaktiviert.
        if (activeTarget().serverSide()) {
            boolean loading = ClientServerMirror.isLoading();
            boolean refreshAllowed = !modalOpen && !loading;
            // Refresh sits 4 px left of the add button, or at the right edge when the add button
            // is hidden.
            int refreshRight = showAddButton ? addButton.x() - 4 : buttonRight;
            refreshButton.setBoundsRightAligned(r, refreshRight, y + pad - 2, BUTTON_H);
            refreshButton.setEnabled(refreshAllowed);
            refreshButton.render(r, in);
        }

        // Sub-Tab-Bar nur rendern, wenn der Spieler das Server-Sub-Tab sehen
        // darf. Sonst bleibt der Inhalt rein Client-seitig (siehe
        // isClientSide()).
        int afterSubBarY = y + pad + BUTTON_H;
        if (serverTabAvailable()) {
            rebuildSubBar();
            int barY = afterSubBarY;
            subBar.render(r, in, x + pad, barY, w - 2 * pad, activeSideIndex());
            // The sub-tab bar takes 16 px plus a 4 px gap.
            afterSubBarY = barY + 16 + 4;
        }

        // ── Zwei-Block-Layout: Template-Sektion oben + User-Sektion unten ─
        // Jede Sektion hat einen eigenen Header + Tabelle. Der Inhaltsbereich
        // unter der Sub-Bar wird dynamisch aufgeteilt:
        //   - Templates bekommen ihre benötigte Höhe (Minimum 4 Zeilen,
        //     maximal etwa die Hälfte).
        //   - User bekommt den Rest.
        // Scrolling innerhalb jeder Tabelle ist unabhaengig.
        int tableLeft  = x + pad;
        int tableRight = x + w - pad;
        int tableW     = tableRight - tableLeft;
        int tableBottom = y + h - pad;
        int availableH = tableBottom - afterSubBarY;

        final int sectionHeaderH = SECTION_HEADER_H;
        // The height is taken from the unfiltered rows, so searching or status filtering does not
        // resize the template section.
        int templateContentH = templateTable.contentHeightPx();
        int templateMinH = TEMPLATE_MIN_ROWS * LINE_HEIGHT;

        // Template section height, using SECTION_HEADER_H 14 and TABLE_GAP 10. With availableH
        // 300, maxHalf is (300 - 10 - 28) / 2 = 131, never below 64 (four rows). Five rows (80 px)
        // give 18 + 80 = 98. Twenty rows (320 px) are capped at 18 + 131 = 149. Zero rows are
        // raised to 18 + 64 = 82.
        int maxHalf = Math.max(templateMinH,
                (availableH - TABLE_GAP - 2 * sectionHeaderH) / 2);
        int templateListH  = HEADER_H + Math.min(templateContentH, maxHalf);
        if (templateListH < HEADER_H + templateMinH) templateListH = HEADER_H + templateMinH;
        if (templateListH > maxHalf + HEADER_H) templateListH = maxHalf + HEADER_H;

        // User-Tabelle nimmt den restlichen Platz (min. HEADER_H+LINE_HEIGHT).
        int templateTotalH = sectionHeaderH + templateListH;
        // The user table gets whatever is left, but never less than a header plus one row (34 px).
        int userTotalH     = Math.max(HEADER_H + LINE_HEIGHT,
                availableH - templateTotalH - TABLE_GAP - sectionHeaderH);

        int cursorY = afterSubBarY;

        // Section-Keys: Exception-Tab verwendet andere Texte als Filter-Tab.
        boolean isException = activeTarget().isException();
        String upperKey = isException
                ? "purelog.filtertab.section.templates_exception"
                : "purelog.filtertab.section.templates";
        String lowerKey = isException
                ? "purelog.filtertab.section.user_exception"
                : "purelog.filtertab.section.user";

        // Templates: Header + Tabelle (inkl. Suchbox im Header)
        renderSectionHeader(r, in, tableLeft, cursorY, tableW, upperKey, true);
        cursorY += sectionHeaderH;
        renderTable(r, in, templateTable, tableLeft, cursorY, tableW, templateListH,
                true, modalOpen);
        cursorY += templateListH + TABLE_GAP;

        // User: Header + Tabelle (mit Suchbox)
        renderSectionHeader(r, in, tableLeft, cursorY, tableW, lowerKey, false);
        cursorY += sectionHeaderH;
        renderTable(r, in, userTable, tableLeft, cursorY, tableW, userTotalH,
                false, modalOpen);

        // Overlays
        if (ruleEditDialog.isOpen())    ruleEditDialog.render(r, in);
        if (filteredViewDialog.isOpen()) {
            // Parent bounds are refreshed every frame so the view dialog follows a resized tab.
            filteredViewDialog.setParentBounds(x, y, w, h);
            filteredViewDialog.render(r, in);
        }
        if (confirmOverlay.isOpen())   confirmOverlay.render(r, in);

        // Hilfe-(?)-Tooltip ueber den Overlays.
        renderHelpTooltip(r, in, x, y, w, h);

        // Tooltips der Sub-Tabs.
        subBar.renderTooltip(r, in, x + w, y + h);

        // Statusmeldung
        renderStatus(r, x, y, w, h);

        // Limit-Symbole NACH der Statusanzeige rendern, damit sie darueber
        // liegen.
        filterLimitIcons.draw(r, in);

        // Offene Status-Dropdowns ueber allen Tabellen.
        renderStatusDropdown(r, in, templateTable);
        renderStatusDropdown(r, in, userTable);

        // Icon- und Zeilen-Tooltips zuoberst.
        for (DeferredTooltip tip : deferredTooltips) drawDeferredSmallTooltip(r, in, tip.text);
        // The tooltip queues are cleared after drawing as well as at frame start.
        deferredTooltips.clear();
        for (RowTooltipRequest req : pendingRowTooltips) drawRowTooltip(r, in, req.entry, req.tableState);
        pendingRowTooltips.clear();
    }

    private void drawDeferredSmallTooltip(GuiRenderer r, GuiInput in, String text) {
        if (text == null || text.isEmpty()) return;
        int tw = r.textWidth(text) + 8;
        int th = r.textHeight() + 6;
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        // Right and bottom clamping happen before left and top, so a tooltip wider than the screen
        // ends up pinned 4 px from the left edge.
        if (tx + tw > r.screenWidthHint() - 4) tx = r.screenWidthHint() - 4 - tw;
        if (ty + th > r.screenHeightHint() - 4) ty = r.screenHeightHint() - 4 - th;
        if (tx < 4) tx = 4;
        if (ty < 4) ty = 4;
        r.drawRect(tx, ty, tw, th, 0xF0101010);
        r.drawBorder(tx, ty, tw, th, 1, 0xFFFFFFFF);
        r.drawText(text, tx + 4, ty + 3, 0xFFFFFFFF);
    }

    private void renderSectionHeader(GuiRenderer r, GuiInput in, int x, int y, int w, String key,
            boolean isTemplate) {
        String text = PureSync.textTranslatable(key).value().getString();
        r.drawText(text, x, y, COLOR_SECTION_HEADER);
        r.drawRect(x, y + SECTION_HEADER_H - 2, w, 1, COLOR_BORDER);

        // Suchfeld rechtsbuendig mit fester Breite; das Section-Label bleibt
        // links.
        TextBoxWidget box = isTemplate ? templateSearchBox : userSearchBox;
        int boxW = 180;
        int boxX = x + w - boxW;
        int boxH = r.textHeight() + 2;
        int boxY = y;
        // Bezeichnung links vom Feld.
        String label = PureSync.textTranslatable("purelog.filtertab.search.label").value().getString();
        int labelW = r.textWidth(label) + 4;
        r.drawText(label, boxX - labelW, y + 1, COLOR_TEXT_DIM);

        // Text wird nach jeder Aenderung in charTyped/keyPressed uebernommen.
        box.setMaxLength(120);
        box.setBounds(boxX, boxY, boxW, boxH);
        box.render(r, in);
        // Bounds mitschreiben.
        if (isTemplate) {
            templateSearchX = boxX; templateSearchY = boxY;
            templateSearchW = boxW; templateSearchH = boxH;
        } else {
            userSearchX = boxX; userSearchY = boxY;
            userSearchW = boxW; userSearchH = boxH;
        }
    }

    /**
     * Zeichnet eine einzelne Tabelle: Kopfzeile, Scroll-Liste und pro Zeile
     * Switch + Aktions-Icons. Setzt die Scroll-Klick-Bounds der Tabelle.
     */
    private void renderTable(GuiRenderer r, GuiInput in, TableState t,
            int left, int top, int tableW, int listH,
            boolean isTemplate, boolean modalOpen) {
        // Zones are rebuilt from scratch each render, so clicks only hit rows drawn in the last
        // frame.
        t.resetHitZones();

        // ── Kopfzeile ──────────────────────────────────────────────────
        r.drawRect(left, top, tableW, HEADER_H, COLOR_HEADER_BG);

        computeColumns(r, t, left, tableW);

        // Status-Kopf: direkt nach "Status" wird der aktuelle Filter-Wert
        // angezeigt (z.B. "Status [Aktiv]"), gefolgt von einem separaten
        // Dropdown-Pfeil. So ist sofort erkennbar, welche Status-Vorauswahl
        // gewählt ist — ohne das Dropdown öffnen zu müssen.
        String statusLabel = PureSync.textTranslatable("purelog.filtertab.column.status")
                .value().getString();
        String statusValueKey;
        switch (t.statusFilter) {
            case ACTIVE   -> statusValueKey = "purelog.filtertab.status.filter.active";
            case INACTIVE -> statusValueKey = "purelog.filtertab.status.filter.inactive";
            default       -> statusValueKey = "purelog.filtertab.status.filter.all";
        }
        String statusValue = PureSync.textTranslatable(statusValueKey).value().getString();
        String valueDisplay = "[" + statusValue + "]";

        int statusTextX = t.colStatusX + 4;
        int statusTextY = top + 4;
        int statusTextW = r.textWidth(statusLabel);
        int statusTextH = r.textHeight();
        int valueX = statusTextX + statusTextW + 6;
        int valueW = r.textWidth(valueDisplay);
        int arrowW = r.textWidth("\u25BC");
        int arrowX = valueX + valueW + 4;
        int arrowY = statusTextY;

        boolean sortByStatus = t.sortColumn == SortColumn.STATUS;
        String statusArrow = sortByStatus
                ? (t.sortAscending ? " \u25B2" : " \u25BC")
                : "";
        r.drawText(statusLabel + statusArrow, statusTextX, statusTextY, COLOR_HEADER_TEXT);
        r.drawText(valueDisplay, valueX, statusTextY, COLOR_STATUS_VALUE);
        r.drawText("\u25BC", arrowX, arrowY, COLOR_HEADER_TEXT);

        t.statusHeaderTextX = statusTextX;  t.statusHeaderTextY = statusTextY;
        // When the status column is the sort column, the clickable label width includes the sort
        // arrow.
        t.statusHeaderTextW = statusTextW + (sortByStatus ? r.textWidth(" \u25BC") : 0);
        t.statusHeaderTextH = statusTextH;
        t.statusHeaderValueX = valueX;      t.statusHeaderValueY = statusTextY;
        t.statusHeaderValueW = valueW;      t.statusHeaderValueH = statusTextH;
        t.statusHeaderArrowX = arrowX;      t.statusHeaderArrowY = arrowY;
        t.statusHeaderArrowW = arrowW;      t.statusHeaderArrowH = statusTextH;

        if (isTemplate) {
            r.drawText(PureSync.textTranslatable("purelog.filtertab.column.profile").value().getString(),
                    t.colProfileX + 4, top + 4, COLOR_HEADER_TEXT);
        }

        r.drawText(PureSync.textTranslatable("purelog.filtertab.column.id").value().getString(),
                t.colIdX + 4, top + 4, COLOR_HEADER_TEXT);
        r.drawText(PureSync.textTranslatable("purelog.filtertab.column.flag").value().getString(),
                t.colFlagX + 4, top + 4, COLOR_HEADER_TEXT);
        r.drawText(PureSync.textTranslatable("purelog.filtertab.column.level").value().getString(),
                t.colLevelX + 4, top + 4, COLOR_HEADER_TEXT);
        r.drawText(PureSync.textTranslatable("purelog.filtertab.column.mod").value().getString(),
                t.colModX + 4, top + 4, COLOR_HEADER_TEXT);
        r.drawText(PureSync.textTranslatable("purelog.filtertab.column.value").value().getString(),
                t.colValueX + 4, top + 4, COLOR_HEADER_TEXT);
        r.drawCenteredText(PureSync.textTranslatable("purelog.filtertab.column.hits").value().getString(),
                t.colHitsX + t.colHitsW / 2, top + 4, COLOR_HEADER_TEXT);

        // ── Scroll-Liste ────────────────────────────────────────────────
        final int listY = top + HEADER_H + 1;
        // The row area is at least one line high, even when the assigned list height barely covers
        // the header.
        final int rowAreaH = Math.max(LINE_HEIGHT, listH - HEADER_H - 1);

        t.lastListX = left;
        t.lastListY = listY;
        t.lastListW = tableW;
        t.lastListH = rowAreaH;

        r.drawRect(left, listY, tableW, rowAreaH, COLOR_ROW_BG_ALT);

        // Anzeige-Zeilen der jeweiligen Tabelle (im Status-Filter berechnet).
        List<LogFilter.DisplayEntry> view = isTemplate ? templateViewRows : userViewRows;

        if (view.isEmpty()) {
            // Leermeldung differenzieren je nach Grund der leeren Liste:
            //  - komplett leer
            //  - Suche schraenkt auf 0 ein
            //  - Status-Filter schraenkt auf 0 ein
            String search = t.isTemplate ? templateSearchText : userSearchText;
            boolean searchActive = search != null && !search.trim().isEmpty();
            String emptyKey;
            // An empty rule set is reported first, then an active search, and otherwise the status
            // filter.
            if (t.rows.isEmpty()) {
                emptyKey = "purelog.filtertab.empty";
            } else if (searchActive) {
                emptyKey = "purelog.filtertab.empty.search";
            } else {
                emptyKey = "purelog.filtertab.empty.filtered";
            }
            String emptyText = PureSync.textTranslatable(emptyKey).value().getString();

            // Der Text darf nicht an den Tabellenrand stossen — wir brechen ihn
            // an Leerzeichen in Zeilen und zentrieren ihn mittig.
            int maxTextW = Math.max(80, tableW - 20);
            List<String> lines = wrapToLines(r, emptyText, maxTextW);
            int lineH = r.textHeight() + 2;
            int totalH = lines.size() * lineH;
            int ty = listY + rowAreaH / 2 - totalH / 2;
            for (String line : lines) {
                r.drawCenteredText(line, left + tableW / 2, ty, COLOR_TEXT_DIM);
                ty += lineH;
            }
        }

        int totalH = view.size() * LINE_HEIGHT;
        t.lastTotalH = totalH;

        // The offset is clamped after the view may have shrunk through filtering, searching or
        // deletion. Example: 10 rows (160 px) in a 100 px area allow at most 60 px of scroll; with
        // no overflow the offset is forced to 0.
        int maxScroll = Math.max(0, totalH - rowAreaH);
        if (t.scrollOffsetPx > maxScroll) t.scrollOffsetPx = maxScroll;
        if (t.scrollOffsetPx < 0)         t.scrollOffsetPx = 0;

        t.hoveredRowIndex = -1;
        int firstVisible = t.scrollOffsetPx / LINE_HEIGHT;
        // One extra row is drawn to cover a partially visible row at the bottom. Example: a 100 px
        // area gives 100 / 16 + 1 = 7 rows.
        int visibleCount = (rowAreaH / LINE_HEIGHT) + 1;
        for (int i = 0; i < visibleCount; i++) {
            int idx = firstVisible + i;
            if (idx >= view.size()) break;
            LogFilter.DisplayEntry e = view.get(idx);

            // Rows are placed from their absolute index minus the pixel offset. With an offset of
            // 20, row 1 starts 4 px above the list top, so the first drawn row may be partly
            // scrolled away.
            int ly = listY + idx * LINE_HEIGHT - t.scrollOffsetPx;
            // Hover nur dann auf Zeilen, wenn kein Dialog offen ist. Ohne diesen
            // Check leuchtet der Hintergrund auch durch die Modal-Overlays.
            boolean hover = !modalOpen && in.isMouseOver(left, ly, tableW, LINE_HEIGHT);
            if (hover) {
                t.hoveredRowIndex = idx;
                // Tooltip-Verzoegerung beim Wechsel der Zeile neu starten.
                if (t.tooltipRowIndex != idx) {
                    t.tooltipRowIndex = idx;
                    t.tooltipStartMs = System.currentTimeMillis();
                }
            }

            // Zebra-Muster + Hover-Hervorhebung
            if (idx % 2 == 1) r.drawRect(left, ly, tableW, LINE_HEIGHT, COLOR_ROW_BG_ALT);
            if (hover) {
                r.drawRect(left, ly, tableW, LINE_HEIGHT, COLOR_ROW_HOVER);
                r.drawBorder(left, ly, tableW, LINE_HEIGHT, 1, COLOR_ROW_HOVER_BORDER);
            }

            renderRow(r, in, t, e, ly, left, tableW, hover, modalOpen);
        }

        // Zeilen-Tooltip de-bouncen
        if (t.hoveredRowIndex < 0) { t.tooltipRowIndex = -1; t.tooltipStartMs = 0; }

        // Scrollbar rechts
        t.scrollbar.setBounds(left + tableW - 8, listY, 8, rowAreaH);
        t.scrollbar.setContentSize(totalH, rowAreaH);
        t.scrollbar.setOffsetPx(t.scrollOffsetPx);
        t.scrollbar.render(r, in);
        // The scrollbar may move the offset during its own render, for example while dragging, so
        // its value is taken back as the table's offset.
        t.scrollOffsetPx = t.scrollbar.offsetPx();

        // Zeilen-Tooltip nach der Verzoegerung vormerken
        if (t.hoveredRowIndex >= 0 && t.hoveredRowIndex < view.size() &&
            t.tooltipRowIndex == t.hoveredRowIndex &&
            System.currentTimeMillis() - t.tooltipStartMs >= ROW_TOOLTIP_DELAY_MS) {
            LogFilter.DisplayEntry hovered = view.get(t.hoveredRowIndex);
            pendingRowTooltips.add(new RowTooltipRequest(hovered, t));
        }

        // ── Overlay (Server-Loading) ────────────────────────────────────
        // Solange Server-Daten geladen werden, wird das Overlay direkt ueber
        // der Tabelle gezeichnet.
        if (activeTarget().serverSide() && ClientServerMirror.isLoading()) {
            // The loading overlay is drawn after the rows, on top of the switches and icons; their
            // click zones are still registered this frame.
            r.drawRect(left, listY, tableW, rowAreaH, 0xA0000000);
            PixelSpinner.draw(r, left + tableW / 2, listY + rowAreaH / 2, 10, 3, 8, 0xFFFFFFFF);
        }
    }

    /**
     * Zeichnet die Zellen einer Zeile, registriert die Klick-Zonen fuer
     * Switch + Aktions-Icons.
     */
    private void renderRow(GuiRenderer r, GuiInput in, TableState t,
            LogFilter.DisplayEntry e, int ly, int tableLeft, int tableW, boolean rowHover, boolean modalOpen) {
        // Aktiv-Schalter
        int swX = t.colStatusX + 4;
        int swY = ly + (LINE_HEIGHT - 16) / 2;
        // Widget aus dem Pool holen (oder neu anlegen), Position per
        // setPosition() setzen und mit aktuellem Status rendern. Der Klick
        // wird in handleTableClicks() ausgewertet.
        int swSlot = t.swCount;
        // The switch pool is shared by both tables because swCount restarts at 0 for each table.
        // Value, enabled state and position are set before every render, so a slot can serve a
        // template row first and a user row later in the same frame. Rows past MAX_HIT_ROWS get no
        // switch and no click zone.
        if (swSlot < switchCache.length) {
            SwitchWidget sw = switchCache[swSlot];
            if (sw == null) {
                // The change callback does nothing; toggles are handled only through the 32x16 hit
                // zone in handleTableClicks, which calls onSwitchToggled.
                sw = new SwitchWidget(e.active, v -> {});
                switchCache[swSlot] = sw;
            }
            sw.setValue(e.active);
            // Ohne Rechte bleibt der Schalter sichtbar, jedoch inaktiv.
            sw.setEnabled(canEdit());
            sw.setPosition(swX, swY);
            sw.render(r, in);
            // Klick-Zone fuer mouseClicked registrieren
            t.swX[swSlot] = swX; t.swY[swSlot] = swY;
            // The stored index points into this table's view list, and the click handler resolves
            // it against the same list. It relies on indexOf and therefore on DisplayEntry
            // equality; -1 is stored when the entry is absent, and the click handler's range check
            // then ignores the click.
            t.swRowIndex[swSlot] = indexOfRow(t, e);
            t.swActive[swSlot] = true;
            t.swCount++;
        }

        // Profil-Spalte (nur Templates) — Orphan-IDs in Grau.
        if (t.isTemplate) {
            // The column is greyed when any profile id is orphaned, not only when all are.
            boolean orphan = e.profileIds != null
                    && e.profileIds.stream().anyMatch(
                            id -> id != null && isOrphanProfile(id));
            String ptext = profileDisplayName(e);
            int color = orphan ? COLOR_ORPHAN_PROFILE : COLOR_TEXT;
            String pshown = shorten(ptext, r, t.colProfileW - 8);
            r.drawText(pshown, t.colProfileX + 4, ly + 3, color);
        }

        // ID
        r.drawText(String.valueOf(e.id), t.colIdX + 4, ly + 3, COLOR_TEXT_DIM);

        // Flag (textuell [E] / [R], regex hellblau, exact gruen) mit Tooltip.
        String flagKey = e.regex ? "purelog.filtertab.flag.regex" : "purelog.filtertab.flag.exact";
        String flagShort = e.regex ? "[R]" : "[E]";
        r.drawText(flagShort, t.colFlagX + 4, ly + 3,
                e.regex ? COLOR_FLAG_REGEX : COLOR_FLAG_EXACT);
        if (rowHover) {
            int fx = t.colFlagX + 4;
            int fw = r.textWidth(flagShort);
            if (mouseOver(in, fx, ly + 3, fw)) {
                deferredTooltips.add(new DeferredTooltip(
                        PureSync.textTranslatable(flagKey).value().getString()));
            }
        }

        // Level
        String levelText = e.level == null ? "-" : e.level.name();
        String levelShown = shorten(levelText, r, t.colLevelW - 8);
        r.drawText(levelShown, t.colLevelX + 4, ly + 3,
                e.level == null ? COLOR_TEXT_DIM : COLOR_LEVEL_TEXT);

        // Mod
        String modText = (e.mod == null || e.mod.isEmpty()) ? "-" : e.mod;
        String modShown = shorten(modText, r, t.colModW - 8);
        r.drawText(modShown, t.colModX + 4, ly + 3,
                (e.mod == null || e.mod.isEmpty()) ? COLOR_TEXT_DIM : COLOR_MOD_TEXT);

        // Wert — bei Bedarf gekürzt. Leerer Wert wird als "(kein Text)"
        // angezeigt, damit der Eintrag in der Liste nicht unsichtbar wirkt.
        String shownValue = (e.value == null || e.value.isEmpty()) ? "(kein Text)" : e.value;
        String value = shorten(shownValue, r, t.colValueW - 8);
        r.drawText(value, t.colValueX + 4, ly + 3, COLOR_TEXT);

        // Treffer-Zaehler aus FilterStats.
        long hits = hitCountFor(e);
        String hitsText = String.valueOf(hits);
        r.drawCenteredText(hitsText, t.colHitsX + t.colHitsW / 2, ly + 3, COLOR_TEXT_DIM);

        // Breite des Ansicht-Labels wird gemessen, aber nicht gezeichnet.
        String viewText = "[" + PureSync.textTranslatable("purelog.filtertab.row.view_label")
                .value().getString() + "]";
        r.textWidth(viewText);

        // ── Aktions-Icons ──────────────────────────────────────────────
        // Templates sind read-only: nur das Ansicht-Icon, kein Bearbeiten/Loeschen.
        boolean isTemplateEntry = isTemplateEntry(e);
        // The view icon is enabled only when the filtered store holds lines for this rule's key.
        // It stays clickable even without edit rights.
        boolean viewEnabled = viewSizeFor(e) > 0L;
        if (isTemplateEntry) {
            int viewX = t.colActionsX + ACTION_PADDING;
            int viewIconY = ly + (LINE_HEIGHT - ACTION_ICON_SIZE) / 2;
            // Ansichts-Icon ist klickbar, solange gespeicherte Zeilen existieren.
            registerActionZone(t.viewX, t.viewY, t.viewW, t.viewH,
                    t.viewRowIndex, t.viewActive, t.viewEnabled, t.viewCount,
                    viewX, viewIconY, ACTION_ICON_SIZE, ACTION_ICON_SIZE,
                    indexOfRow(t, e), viewEnabled);
            t.viewCount++;
            // Icon aus 32x32-Textur skaliert auf 12x12.
            drawActionIcon(r, ICON_VIEW, viewX, viewIconY, viewEnabled);

            // Tooltip nur beim Hover ueber dem Icon
            if (!viewEnabled && rowHover && mouseOver(in, viewX, viewIconY, ACTION_ICON_SIZE)) {
                deferredTooltips.add(new DeferredTooltip(
                        PureSync.textTranslatable("purelog.filtertab.view.tooltip.no_entries")
                                .value().getString()));
            } else if (rowHover && mouseOver(in, viewX, viewIconY, ACTION_ICON_SIZE)) {
                deferredTooltips.add(new DeferredTooltip(
                        PureSync.textTranslatable("purelog.filtertab.row.view_full")
                                .value().getString()));
            }
        } else {
            int viewX = t.colActionsX + ACTION_PADDING;
            // Icon x offsets from the action column start are view +2, edit +15 and delete +28.
            int editX = viewX + ACTION_ICON_SIZE + ACTION_ICON_GAP;
            int delX  = editX + ACTION_ICON_SIZE + ACTION_ICON_GAP;
            int iconY = ly + (LINE_HEIGHT - ACTION_ICON_SIZE) / 2;

            // Bearbeiten/Loeschen nur mit Schreibrechten.
            boolean delEnabled  = canEdit();
            boolean editEnabled = canEdit();

            // Registrieren fuer Klick-Erkennung.
            registerActionZone(t.viewX, t.viewY, t.viewW, t.viewH,
                    t.viewRowIndex, t.viewActive, t.viewEnabled, t.viewCount,
                    viewX, iconY, ACTION_ICON_SIZE, ACTION_ICON_SIZE,
                    indexOfRow(t, e), viewEnabled);
            t.viewCount++;

            registerActionZone(t.editX, t.editY, t.editW, t.editH,
                    t.editRowIndex, t.editActive, t.editEnabled, t.editCount,
                    editX, iconY, ACTION_ICON_SIZE, ACTION_ICON_SIZE,
                    indexOfRow(t, e), editEnabled);
            t.editCount++;

            registerActionZone(t.delX, t.delY, t.delW, t.delH,
                    t.delRowIndex, t.delActive, t.delEnabled, t.delCount,
                    delX, iconY, ACTION_ICON_SIZE, ACTION_ICON_SIZE,
                    indexOfRow(t, e), delEnabled);
            t.delCount++;

            // Alle drei Icons ueber dieselbe drawActionIcon-Methode zeichnen.
            drawActionIcon(r, ICON_VIEW,   viewX,   iconY, viewEnabled);
            drawActionIcon(r, ICON_EDIT,   editX,   iconY, editEnabled);
            drawActionIcon(r, ICON_DELETE, delX,    iconY, delEnabled);

            // Tooltips — nur beim Hover ueber dem jeweiligen Icon.
            if (rowHover && mouseOver(in, viewX, iconY, ACTION_ICON_SIZE)) {
                if (!viewEnabled) {
                    deferredTooltips.add(new DeferredTooltip(
                            PureSync.textTranslatable("purelog.filtertab.view.tooltip.no_entries")
                                    .value().getString()));
                } else {
                    deferredTooltips.add(new DeferredTooltip(
                            PureSync.textTranslatable("purelog.filtertab.row.view_full")
                                    .value().getString()));
                }
            }
            else if (rowHover && mouseOver(in, editX, iconY, ACTION_ICON_SIZE))
                deferredTooltips.add(new DeferredTooltip(
                        PureSync.textTranslatable("purelog.filtertab.row.edit_full")
                                .value().getString()));
            else if (rowHover && mouseOver(in, delX, iconY, ACTION_ICON_SIZE))
                deferredTooltips.add(new DeferredTooltip(
                        PureSync.textTranslatable("purelog.filtertab.row.del_full")
                                .value().getString()));
        }
    }

    private static boolean mouseOver(GuiInput in, int x, int y, int w) {
        // The hit test is inclusive and adds 2 px of slack above and below. Its height is always
        // ACTION_ICON_SIZE, whatever the caller passes. Example: y = 100 covers mouse y from 98 to
        // 114.
        return in.mouseX() >= x && in.mouseX() <= x + w && in.mouseY() >= y - 2 && in.mouseY() <= y + ACTION_ICON_SIZE + 2;
    }

    /**
     * Fills one slot at index count but does not advance it; each caller increments its own
     * counter afterwards. A full table drops the zone silently.
     */
    private void registerActionZone(int[] xs, int[] ys, int[] ws, int[] hs, int[] rowIndices, boolean[] actives, boolean[] enableds,
            int count, int x, int y, int w, int h, int rowIndex, boolean enabled) {
        if (count >= MAX_HIT_ROWS) return;
        xs[count]   = x;
        ys[count]   = y;
        ws[count]   = w;
        hs[count]   = h;
        rowIndices[count] = rowIndex;
        actives[count] = true;
        enableds[count] = enabled;
    }

    /**
     * Sucht den Index des übergebenen Eintrags in der aktuell sichtbaren
     * (gefilterten) View-Liste. Gibt -1 zurück, falls er nicht dort ist.
     */
    private int indexOfRow(TableState t, LogFilter.DisplayEntry e) {
        List<LogFilter.DisplayEntry> view = t.isTemplate ? templateViewRows : userViewRows;
        return view.indexOf(e);
    }

    /**
     * Zeichnet das offene Status-Filter-Dropdown direkt unter dem Status-Kopf,
     * mit Hover-Markierung. Wird nach dem Tabelleninhalt gerendert, sodass es
     * nicht verdeckt wird.
     */
    private void renderStatusDropdown(GuiRenderer r, GuiInput in, TableState t) {
        if (!t.statusDropdownOpen) return;
        int x = t.statusDropdownX;
        int y = t.statusDropdownY;
        int w = t.statusDropdownW;
        int rowH = t.statusDropdownRowH;
        String[] keys = {
            "purelog.filtertab.status.filter.all",
            "purelog.filtertab.status.filter.active",
            "purelog.filtertab.status.filter.inactive"
        };
        int listH = keys.length * rowH;

        // Dunkler Hintergrund mit grauem Rahmen.
        r.drawRect(x, y, w, listH, 0xF0202020);
        r.drawBorder(x, y, w, listH, 1, 0xFF606060);

        for (int i = 0; i < keys.length; i++) {
            int ly = y + i * rowH;
            boolean hover = in.isMouseOver(x, ly, w, rowH);
            if (hover) r.drawRect(x + 1, ly + 1, w - 2, rowH - 2, 0xFF3A5A8A);
            String label = PureSync.textTranslatable(keys[i]).value().getString();
            r.drawText(label, x + 6, ly + (rowH - r.textHeight()) / 2, 0xFFFFFFFF);
        }
    }

    /**
     * Berechnet alle Spaltenbreiten anhand der Texte und des verfügbaren
     * Platzes. Setzt die {@code colXxxX}/{@code colXxxW}-Felder.
     */
    private void computeColumns(GuiRenderer r, TableState t, int left, int totalW) {
        // Column widths come from fixed sample strings, not from the rows. The status width
        // mirrors the header layout: label, 6 px, value, 4 px, arrow, plus 16 px of slack, with
        // SWITCH_COL_MIN_W as the floor.
        int statusW   = Math.max(SWITCH_COL_MIN_W,
                // Spaltenbreite = "Status" + " " + "[Inaktiv]" + " " + "▼" + Puffer.
                r.textWidth("Status") + 6 + r.textWidth("[Inaktiv]") + 4
                        + r.textWidth("\u25BC") + 16);
        int idW       = Math.max(20, r.textWidth("9999") + 2);
        int flagW     = Math.max(28, r.textWidth("[R]") + 8);
        int levelW    = Math.max(44, r.textWidth("[WARN]") + 2);
        int modW      = Math.max(54, r.textWidth("[purelog]") + 2);
        int hitsW     = Math.max(42, r.textWidth("999999") + 2);
        int profileW  = t.isTemplate ? Math.max(72, r.textWidth("Profil 999") + 6) : 0;

        // Aktions-Spalte: rechtsbuendig, bei Templates schmaler (1 Icon).
        int actionsW = t.isTemplate
                ? (ACTION_PADDING * 2 + ACTION_ICON_SIZE)
                : (ACTION_PADDING * 2 + 3 * ACTION_ICON_SIZE + 2 * ACTION_ICON_GAP);

        // Spalten von links nach rechts setzen
        t.colStatusX = left;
        t.colStatusW = statusW;
        int cursor = left + statusW;

        if (t.isTemplate) {
            t.colProfileX = cursor; t.colProfileW = profileW; cursor += profileW;
        } else {
            // The user table has no profile column; x and width are zeroed and nothing is drawn
            // there.
            t.colProfileX = 0; t.colProfileW = 0;
        }
        t.colIdX = cursor; cursor += idW;           t.colIdW = idW;
        t.colFlagX = cursor; cursor += flagW;       t.colFlagW = flagW;
        t.colLevelX = cursor; cursor += levelW;     t.colLevelW = levelW;
        t.colModX = cursor; cursor += modW;         t.colModW = modW;

        // Aktions-Spalte am rechten Rand, mit Platz fuer den Scrollbalken,
        // damit die Icons nicht unter der Scrollbar liegen.
        final int scrollbarReserve = 10;
        // Actions are anchored to the right edge, 10 px in from it to clear the 8 px scrollbar,
        // and hits sit directly left of them. Value takes the remaining space between mod and
        // hits, at least 40 px.
        t.colActionsX = left + totalW - scrollbarReserve - actionsW;
        t.colHitsX = t.colActionsX - hitsW;  t.colHitsW = hitsW;
        t.colActionsW = actionsW;

        // Wert-Spalte belegt den Rest bis zur Treffer-Spalte.
        t.colValueX = cursor;
        t.colValueW = Math.max(40, t.colHitsX - cursor - 6);
    }

    /**
     * Zeichnet ein 12x12 Icon (32x32 PNG, auf 12x12 Gameskala gezeichnet).
     */
    private void drawActionIcon(GuiRenderer r, PSResource icon, int iconX, int iconY,
            boolean enabled) {
        r.drawTexture(icon, iconX, iconY, ACTION_ICON_SIZE, ACTION_ICON_SIZE,
                enabled ? PSTint.WHITE : PSTint.DIM_40);
    }

    /** Zeichnet einen kleinen Tooltip an der Maus, am Bildschirmrand eingeklemmt. */
    private void drawSmallTooltip(GuiRenderer r, GuiInput in, String text) {
        int tw = r.textWidth(text) + 8;
        int th = r.textHeight() + 6;
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        if (tx + tw > r.screenWidthHint()) tx = r.screenWidthHint() - tw;
        if (ty + th > r.screenHeightHint()) ty = r.screenHeightHint() - th;
        r.drawRect(tx, ty, tw, th, 0xF0101010);
        r.drawBorder(tx, ty, tw, th, 1, 0xFFFFFFFF);
        r.drawText(text, tx + 4, ty + 3, 0xFFFFFFFF);
    }

    /**
     * Zeichnet einen Tooltip fuer eine Zeile: ID, Typ, Level, Mod, Treffer,
     * — falls vorhanden — Profil-Info und den vollstaendigen Wert.
     */
    private void drawRowTooltip(GuiRenderer r, GuiInput in, LogFilter.DisplayEntry e, TableState t) {
        if (e == null) return;
        // Inhalt zeilenweise umbrechen, damit lange Regex-Werte nicht
        // ueber den Bildschirm ragen.
        List<String> lines = new ArrayList<>();
        lines.add("ID: " + e.id);
        lines.add("Typ: " + PureSync.textTranslatable(
                e.regex ? "purelog.filtertab.flag.regex" : "purelog.filtertab.flag.exact")
                .value().getString());
        lines.add("Level: " + (e.level == null ? "-" : e.level.name()));
        lines.add("Mod: " + ((e.mod == null || e.mod.isEmpty()) ? "-" : e.mod));
        lines.add("Treffer: " + hitCountFor(e));
        if (e.profileIds != null && !e.profileIds.isEmpty()) {
            lines.add("Profil: " + profileDisplayName(e));
        }
        lines.add("");
        lines.add("Wert:");
        // Zeilenumbruch mit begrenzter Breite (max 380 Pixel).
        lines.addAll(wrapTooltipText(r, e.value == null ? "" : e.value, 380));

        // Dimensionieren
        int lineH = r.textHeight() + 2;
        int boxW = 0;
        for (String line : lines) boxW = Math.max(boxW, r.textWidth(line));
        // 12 px of width gives 6 px of padding on each side of the widest line.
        boxW += 12;
        int boxH = lines.size() * lineH + 8;
        // Begrenzung auf 60 % der Bildschirmhoehe; ueberzaehlige Zeilen fallen weg.
        int maxBoxH = Math.max(40, (r.screenHeightHint() * 6) / 10);
        if (boxH > maxBoxH) {
            int maxLines = Math.max(1, (maxBoxH - 8) / lineH);
            while (lines.size() > maxLines) lines.remove(lines.size() - 1);
            boxH = lines.size() * lineH + 8;
        }

        // Positionieren, am Bildschirmrand einklinken
        int bx = in.mouseX() + 12;
        int by = in.mouseY() + 12;
        if (bx + boxW > r.screenWidthHint() - 4) bx = r.screenWidthHint() - 4 - boxW;
        if (bx < 4) bx = 4;
        // When the box would leave the bottom edge, it is flipped above the cursor instead of
        // being pushed up.
        if (by + boxH > r.screenHeightHint() - 4) by = in.mouseY() - boxH - 12;
        if (by < 4) by = 4;

        r.drawRect(bx, by, boxW, boxH, 0xF0101010);
        r.drawBorder(bx, by, boxW, boxH, 1, 0xFFFFFFFF);

        int ty = by + 4;
        for (String line : lines) {
            r.drawText(line, bx + 6, ty, 0xFFFFFFFF);
            ty += lineH;
        }
    }

    /**
     * Bricht {@code text} an Leerzeichen in Zeilen, deren gerenderte Breite
     * maximal {@code maxWidth} Pixel betraegt. Einzelne Woerter, die
     * alleine bereits breiter als {@code maxWidth} sind, bleiben trotzdem
     * auf einer Zeile.
     */
    private static List<String> wrapToLines(GuiRenderer r, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            // A word wider than maxWidth on its own still gets a line of its own rather than being
            // split. Empty or null text yields no lines.
            String candidate = line.length() == 0 ? w : line + " " + w;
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

    /** Bricht Text an Leerzeichen in Zeilen max. {@code maxWidth} breit (Pixel). */
    private static List<String> wrapTooltipText(GuiRenderer r, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String candidate = line.length() == 0 ? w : line + " " + w;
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

    private void rebuildSubBar() {
        subBar.clear();
        subBar.add(subTabClientKey(), subTabClientTooltipKey(), /*enabled=*/true);
        subBar.add(subTabServerKey(), subTabServerTooltipKey(), /*enabled=*/true);
    }

    private int activeSideIndex() {
        // 0 is the client tab and 1 the server tab, matching the order in rebuildSubBar.
        return activeSide == Sub.SERVER ? 1 : 0;
    }

    /**
     * Zeichnet den Tooltip des Hilfe-(?)-Icons mit dem konfigurierten
     * Help-Text, sofern der Tab ein Hilfe-Icon hat.
     */
    private void renderHelpTooltip(GuiRenderer r, GuiInput in,
            int x, int y, int w, int h) {
        if (!hasHelpButton()) return;
        String text = PureSync.textTranslatable(helpTextKey()).value().getString();
        helpIcon.renderTooltip(r, in, text, x + w, y + h);
    }

    /**
     * Zeichnet die Statusmeldung mittig im Tab. Die Meldung verschwindet nach
     * {@link #STATUS_DURATION_MS} und wird zuvor per Alpha-Fade ausgeblendet.
     */
    private void renderStatus(GuiRenderer r, int x, int y, int w, int h) {
        if (statusKey == null) return;

        long age = System.currentTimeMillis() - statusSetAtMs;
        if (age >= STATUS_DURATION_MS) {
            // An expired message is cleared here, so statusKey becomes null again until the next
            // setStatus.
            statusKey = null;
            return;
        }

        // Fade-Out in den letzten STATUS_FADE_MS
        int alpha = 255;
        if (age > STATUS_DURATION_MS - STATUS_FADE_MS) {
            long remaining = STATUS_DURATION_MS - age;
            // Linear fade over the last STATUS_FADE_MS. Example: age 2750 ms leaves 250 ms, giving
            // alpha 255 * 250 / 500 = 127.
            alpha = (int) (255 * remaining / STATUS_FADE_MS);
        }

        String text = PureSync.textTranslatable(statusKey).value().getString();
        // Alpha goes into the top byte; for alpha values above 127 the int is negative, which is
        // still a valid ARGB value.
        int bgArgb   = (alpha << 24) | 0x101010;
        int textArgb = (alpha << 24) | (statusColor & 0x00FFFFFF);
        int borderArgb = (alpha << 24) | 0x00FFFFFF;

        int cx = x + w / 2;
        int cy = y + h / 2;
        int tw = r.textWidth(text) + 16;
        int th = r.textHeight() + 10;
        int boxX = cx - tw / 2;
        int boxY = cy - th / 2;

        r.drawRect(boxX, boxY, tw, th, bgArgb);
        r.drawBorder(boxX, boxY, tw, th, 1, borderArgb);
        r.drawText(text, boxX + 8, boxY + 5, textArgb);
    }

    // ─── Helper ─────────────────────────────────────────────────────────

    private static String shorten(String text, GuiRenderer r, int maxWidth) {
        if (text == null) return "";
        if (r.textWidth(text) <= maxWidth) return text;
        String s = text;
        // At least four characters are always kept before "...", so a result can still be wider
        // than maxWidth in very narrow columns. Text that already fits is returned unchanged.
        while (s.length() > 4 && r.textWidth(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    // ─── Input ──────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(GuiInput in, GuiRenderer r, int x, int y, int w, int h) {
        // Overlays haben Vorrang
        if (confirmOverlay.isOpen()) {
            confirmOverlay.mouseClicked(in);
            return true;
        }
        if (ruleEditDialog.isOpen()) {
            // mouseClicked braucht den GuiRenderer für Pixel-Bounds-Layout.
            return ruleEditDialog.mouseClicked(in, r);
        }
        if (filteredViewDialog.isOpen()) {
            return filteredViewDialog.mouseClicked(in);
        }

        // Suchfelder — ein Klick setzt den Fokus ins Feld.
        if (templateSearchBox.mouseClicked(in, r)) return true;
        if (userSearchBox.mouseClicked(in, r))     return true;

        // Offene Status-Dropdowns verarbeiten den Klick (Auswahl oder Schliessen).
        if (handleStatusDropdownClick(in, templateTable)) return true;
        if (handleStatusDropdownClick(in, userTable))     return true;

        // Sub-Tabs
        if (serverTabAvailable()) {
            // The bar is rebuilt before hit-testing so its entries exist even if it was not
            // rendered since the last clear.
            rebuildSubBar();
            int idx = subBar.mouseClicked(in);
            if (idx >= 0) {
                // Index 1 is the server tab, matching the order in which rebuildSubBar adds the
                // entries.
                Sub newSide = (idx == 1) ? Sub.SERVER : Sub.CLIENT;
                if (newSide != activeSide) {
                    activeSide = newSide;
                    // Scroll offsets are reset on a side switch because the rows belong to a
                    // different filter.
                    templateTable.scrollOffsetPx = 0;
                    userTable.scrollOffsetPx     = 0;
                    refreshRows();
                }
                return true;
            }
        }

        // Statusheader-Klick in beiden Tabellen pruefen
        if (handleStatusHeaderClicks(in, templateTable)) return true;
        if (handleStatusHeaderClicks(in, userTable))     return true;

        // Aktions-Buttons
        if (canEdit() && addButton.mouseClicked(in)) return true;
        if (activeTarget().serverSide() && refreshButton.mouseClicked(in)) return true;

        // Hilfe-Icon — Klick schluckt das Event; der Tooltip erscheint per
        // Mouse-Hover in render().
        if (hasHelpButton() && helpIcon.isMouseOver(in)) return true;

        // Tabellen-Klicks (Switch + Icons) — obere Tabelle zuerst.
        if (handleTableClicks(in, templateTable)) return true;
        if (handleTableClicks(in, userTable))     return true;

        // Im Tab-Bereich verschlucken wir Klicks, damit sie nicht durchrutschen.
        return true;
    }

    /** Verarbeitet Klicks, solange das Status-Dropdown der Tabelle offen ist. */
    private boolean handleStatusDropdownClick(GuiInput in, TableState t) {
        if (!t.statusDropdownOpen) return false;
        int x = t.statusDropdownX;
        int y = t.statusDropdownY;
        int w = t.statusDropdownW;
        int rowH = t.statusDropdownRowH;
        // Three rows, in the same order as the keys in renderStatusDropdown: ALL, ACTIVE,
        // INACTIVE. Both places must change together.
        int listH = 3 * rowH;
        if (in.isMouseOver(x, y, w, listH)) {
            int idx = (in.mouseY() - y) / rowH;
            LogSettings.StatusFilter newFilter;
            switch (idx) {
                case 0  -> newFilter = LogSettings.StatusFilter.ALL;
                case 1  -> newFilter = LogSettings.StatusFilter.ACTIVE;
                case 2  -> newFilter = LogSettings.StatusFilter.INACTIVE;
                // A click on the bottom edge can compute index 3; it keeps the current filter.
                default -> newFilter = t.statusFilter;
            }
            if (newFilter != t.statusFilter) {
                t.statusFilter = newFilter;
                // Auswahl dauerhaft persistieren — sonst wuerde sie beim
                // naechsten Frame aus den Settings ueberschrieben.
                persistStatusFilter(t, newFilter);
                applyStatusFilter(t);
                applySort(t);
                t.scrollOffsetPx = 0;
            }
            t.statusDropdownOpen = false;
            return true;
        }
        // Klick ausserhalb des Dropdowns → schliessen und Klick schlucken.
        t.statusDropdownOpen = false;
        return true;
    }

    /**
     * Header-Klicks fuer eine Tabelle:<br>
     * - Klick auf den Text ("Status") sortiert nach Status.<br>
     * - Klick auf den Wert oder auf den Pfeil oeffnet das Status-Dropdown
     * direkt unter dem Wert.<br>
     * Das Schliessen eines offenen Dropdowns passiert in
     * {@link #handleStatusDropdownClick}.
     */
    private boolean handleStatusHeaderClicks(GuiInput in, TableState t) {
        if (in.wasLeftClick(t.statusHeaderTextX, t.statusHeaderTextY,
                t.statusHeaderTextW, t.statusHeaderTextH)) {
            toggleSort(t, SortColumn.STATUS);
            return true;
        }
        if (in.wasLeftClick(t.statusHeaderArrowX, t.statusHeaderArrowY,
                t.statusHeaderArrowW, t.statusHeaderArrowH)) {
            // Nur ein Dropdown gleichzeitig offen.
            templateTable.statusDropdownOpen = false;
            userTable.statusDropdownOpen     = false;
            t.statusDropdownOpen = true;
            t.statusDropdownX = t.statusHeaderValueX;
            t.statusDropdownY = t.statusHeaderValueY + t.statusHeaderValueH + 1;
            // The dropdown is placed 1 px below the value text and is 100 px wide (never under
            // 80).
            t.statusDropdownW = Math.max(80, dropdownWidth());
            return true;
        }
        if (in.wasLeftClick(t.statusHeaderValueX, t.statusHeaderValueY,
                t.statusHeaderValueW, t.statusHeaderValueH)) {
            // Klick direkt auf den Wert ("[Aktiv]") oeffnet ebenfalls das Dropdown.
            templateTable.statusDropdownOpen = false;
            userTable.statusDropdownOpen     = false;
            t.statusDropdownOpen = true;
            t.statusDropdownX = t.statusHeaderValueX;
            t.statusDropdownY = t.statusHeaderValueY + t.statusHeaderValueH + 1;
            t.statusDropdownW = Math.max(80, dropdownWidth());
            return true;
        }
        return false;
    }

    /** Klicks auf Scrollbar, Switch, Löschen, Editieren und Ansicht innerhalb einer Tabelle. */
    private boolean handleTableClicks(GuiInput in, TableState t) {
        // Scrollbar zuerst.
        if (t.scrollbar.mouseClicked(in)) return true;

        // Switch-Klick
        for (int i = 0; i < t.swCount; i++) {
            if (!t.swActive[i]) continue;
            // This hard-coded 32x16 box must match where the switch is drawn. With LINE_HEIGHT 16,
            // swY is exactly the row top, so the zone covers the whole row height.
            if (in.wasLeftClick(t.swX[i], t.swY[i], 32, 16)) {
                int rowIndex = t.swRowIndex[i];
                List<LogFilter.DisplayEntry> view = t.isTemplate ? templateViewRows : userViewRows;
                if (rowIndex >= 0 && rowIndex < view.size()) {
                    LogFilter.DisplayEntry e = view.get(rowIndex);
                    boolean wasActive = e.active;
                    onSwitchToggled(t, e, wasActive);
                }
                return true;
            }
        }

        // Löschen-Klick
        for (int i = 0; i < t.delCount; i++) {
            if (!t.delActive[i]) continue;
            if (in.wasLeftClick(t.delX[i], t.delY[i], t.delW[i], t.delH[i])) {
                // A disabled icon swallows the click without acting.
                if (!t.delEnabled[i]) return true;
                int rowIndex = t.delRowIndex[i];
                List<LogFilter.DisplayEntry> view = t.isTemplate ? templateViewRows : userViewRows;
                if (rowIndex >= 0 && rowIndex < view.size()) {
                    askDelete(view.get(rowIndex));
                }
                return true;
            }
        }

        // Bearbeiten-Klick
        for (int i = 0; i < t.editCount; i++) {
            if (!t.editActive[i]) continue;
            if (in.wasLeftClick(t.editX[i], t.editY[i], t.editW[i], t.editH[i])) {
                if (!t.editEnabled[i]) return true;
                int rowIndex = t.editRowIndex[i];
                List<LogFilter.DisplayEntry> view = t.isTemplate ? templateViewRows : userViewRows;
                if (rowIndex >= 0 && rowIndex < view.size()) {
                    onEditClicked(view.get(rowIndex));
                }
                return true;
            }
        }

        // Ansichts-Klick (große Ansicht)
        for (int i = 0; i < t.viewCount; i++) {
            if (!t.viewActive[i]) continue;
            if (in.wasLeftClick(t.viewX[i], t.viewY[i], t.viewW[i], t.viewH[i])) {
                if (!t.viewEnabled[i]) return true;
                int rowIndex = t.viewRowIndex[i];
                List<LogFilter.DisplayEntry> view = t.isTemplate ? templateViewRows : userViewRows;
                if (rowIndex >= 0 && rowIndex < view.size()) {
                    onViewClicked(view.get(rowIndex));
                }
                return true;
            }
        }
        return false;
    }

    /** Dropdown-Breite der Status-Spalte. */
    private int dropdownWidth() {
        return 100;
    }

    /** Spaltenheader-Klick → Sortierung umschalten (asc ↔ desc). */
    private void toggleSort(TableState t, SortColumn col) {
        // The same column flips direction; a new column starts ascending. The scroll is reset
        // because the visible rows reorder.
        if (col == t.sortColumn) {
            t.sortAscending = !t.sortAscending;
        } else {
            t.sortColumn = col;
            t.sortAscending = true;
        }
        applySort(t);
        t.scrollOffsetPx = 0;
    }

    @Override
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        if (confirmOverlay.isOpen()) return true;
        if (ruleEditDialog.isOpen())   return ruleEditDialog.mouseDragged(in, r);
        if (filteredViewDialog.isOpen()) return filteredViewDialog.mouseDragged(in);

        // Selektion in einem fokussierten Suchfeld verlängern.
        if (templateSearchBox.mouseDragged(in, r)) return true;
        if (userSearchBox.mouseDragged(in, r))     return true;

        // Scrollbar-Drags je Tabelle
        if (templateTable.scrollbar.mouseDragged(in)) {
            // The dragged scrollbar offset is copied into the table so the next render starts from
            // it.
            templateTable.scrollOffsetPx = templateTable.scrollbar.offsetPx();
            return true;
        }
        if (userTable.scrollbar.mouseDragged(in)) {
            userTable.scrollOffsetPx = userTable.scrollbar.offsetPx();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(GuiInput in) {
        templateSearchBox.mouseReleased();
        userSearchBox.mouseReleased();
        // Both search boxes always get the release so a selection drag ends even when a scrollbar
        // also took the event.
        if (templateTable.scrollbar.isDragging()) {
            templateTable.scrollbar.mouseReleased();
            return true;
        }
        if (userTable.scrollbar.isDragging()) {
            userTable.scrollbar.mouseReleased();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(GuiInput in, double delta) {
        // Dialoge haben Vorrang.
        if (confirmOverlay.isOpen()) return true;
        if (ruleEditDialog.isOpen()) {
            ruleEditDialog.mouseScrolled(in, delta);
            return true;
        }
        if (filteredViewDialog.isOpen()) {
            return filteredViewDialog.mouseScrolled(in, delta);
        }

        // Scrollen NUR in der Tabelle, über der die Maus schwebt.
        if (in.isMouseOver(templateTable.lastListX, templateTable.lastListY, templateTable.lastListW, templateTable.lastListH)) {
            // One wheel notch scrolls three rows, 48 px; a positive delta scrolls up.
            int step = (int) (-delta * LINE_HEIGHT * 3);
            templateTable.scrollbar.scrollBy(step);
            templateTable.scrollOffsetPx = templateTable.scrollbar.offsetPx();
            return true;
        }
        if (in.isMouseOver(userTable.lastListX, userTable.lastListY, userTable.lastListW, userTable.lastListH)) {
            int step = (int) (-delta * LINE_HEIGHT * 3);
            userTable.scrollbar.scrollBy(step);
            userTable.scrollOffsetPx = userTable.scrollbar.offsetPx();
            return true;
        }
        // Scroll events outside both lists are swallowed too.
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Dialoge haben Vorrang vor Suchfeldern.
        if (confirmOverlay.isOpen()) { confirmOverlay.keyPressed(key, scan, mods); return true; }
        if (filteredViewDialog.isOpen())    { filteredViewDialog.keyPressed(key, scan, mods); return true; }
        if (ruleEditDialog.isOpen())        { ruleEditDialog.keyPressed(key, scan, mods); return true; }

        // Such-Felder konsumieren Tastenanschläge, solange der Fokus bei ihnen ist;
        // danach wird die Anzeige-Liste neu gefiltert.
        if (templateSearchBox.isFocused() && templateSearchBox.keyPressed(key, mods)) {
            // The text is copied out of the box because filtering reads templateSearchText, not
            // the widget.
            templateSearchText = templateSearchBox.text();
            applyStatusFilter(templateTable);
            applySort(templateTable);
            return true;
        }
        if (userSearchBox.isFocused() && userSearchBox.keyPressed(key, mods)) {
            userSearchText = userSearchBox.text();
            applyStatusFilter(userTable);
            applySort(userTable);
            return true;
        }
        // Offene Dropdowns via Escape schliessen — die Taste wird konsumiert,
        // damit der Screen darunter nicht zugeht.
        if (key == 256 /* ESC */ &&
                (templateTable.statusDropdownOpen || userTable.statusDropdownOpen)) {
            templateTable.statusDropdownOpen = false;
            userTable.statusDropdownOpen     = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        // Offene Dialoge konsumieren Ctrl-Tastenanschläge, damit sie nicht im
        // Hauptbereich landen.
        if (confirmOverlay.isOpen()) return true;
        if (filteredViewDialog.isOpen())  return true;
        // Der Edit-Dialog verarbeitet Copy/Paste selbst.
        if (ruleEditDialog.isOpen())      return ruleEditDialog.keyPressedWithCtrl(key, in);
        // Copy/Paste im fokussierten Suchfeld an den TextBoxWidget weiterreichen.
        if (templateSearchBox.isFocused() && templateSearchBox.keyPressedWithCtrl(key, in)) {
            return true;
        }
        if (userSearchBox.isFocused() && userSearchBox.keyPressedWithCtrl(key, in)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Offene Dialoge haben Vorrang.
        if (confirmOverlay.isOpen()) return true;
        if (filteredViewDialog.isOpen())  return true;
        if (ruleEditDialog.isOpen()) {
            // Durchreichen an den Dialog.
            ruleEditDialog.charTyped(c, mods, null);
            return true;
        }
        // Suchfeld hat Vorrang, wenn es den Fokus besitzt.
        if (templateSearchBox.isFocused() && templateSearchBox.charTyped(c)) {
            templateSearchText = templateSearchBox.text();
            applyStatusFilter(templateTable);
            applySort(templateTable);
            return true;
        }
        if (userSearchBox.isFocused() && userSearchBox.charTyped(c)) {
            userSearchText = userSearchBox.text();
            applyStatusFilter(userTable);
            applySort(userTable);
            return true;
        }
        return false;
    }
}
