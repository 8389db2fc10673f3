package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerAccess;
import de.vallenix.purelog.core.LogOverlaySource;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.PureLogRetention;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.SimulationState;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class SettingsTabView implements TabView {

    /**
     * Edit-Kopien der Client- und Server-Settings, aus denen die Widgets befuellt werden.
     * Server-Pseudo-Mods, Server-Log-Schalter und Server-NOT-AUS werden dagegen direkt aus den
     * echten {@link ServerLogSettings} via {@link #realServerNew()} gelesen bzw. dorthin geschrieben.
     */
    private LogSettings editClient = new LogSettings();
    /**
     * The server overlay widgets are filled from this edit copy, while server pseudo-mods, server
     * log switches and server NOT-AUS read the live server settings.
     */
    private LogSettings editServer = new LogSettings();
    private SwitchWidget latestFileSwitch;
    private SwitchWidget latestMemorySwitch;
    private SwitchWidget filterLatestSwitch;
    private SwitchWidget purelogSwitch;
    private SwitchWidget backfillSwitch;
    private SwitchWidget backfillBlockifySwitch;
    private SwitchWidget appendSwitch;
    private SwitchWidget rotateSwitch;
    private SliderWidget keepDaysSlider;
    private SliderWidget logViewFontSlider;
    private SwitchWidget serverLogsLocalCacheSwitch;
    private SwitchWidget overlayClientVisibleSwitch;
    private SliderWidget overlayClientFontSlider;
    private SliderWidget overlayClientTranspSlider;
    private SliderWidget overlayClientWindowSlider;
    private DropdownWidget overlayClientSourceDropdown;
    private SwitchWidget overlayServerVisibleSwitch;
    private SliderWidget overlayServerFontSlider;
    private SliderWidget overlayServerTranspSlider;
    private SliderWidget overlayServerWindowSlider;
    private DropdownWidget overlayServerSourceDropdown;
    private SwitchWidget overlayClientShowFilterHitsSwitch;
    private SwitchWidget notAusSwitch;
    private SliderWidget notAusWindowSlider;
    private SliderWidget notAusThresholdSlider;
    private SwitchWidget serverNotAusSwitch;
    private SliderWidget serverNotAusWindowSlider;
    private SliderWidget serverNotAusThresholdSlider;
    private SwitchWidget debugReportSwitch;
    private DropdownWidget debugReportTargetDropdown;
    private SwitchWidget latestLogReductionSwitch;
    private SwitchWidget purelogLogReductionSwitch;
    private SwitchWidget filterStoreReductionSwitch;
    private SwitchWidget rememberColumnSortSwitch;
    private SwitchWidget persistDropdownSelectionsSwitch;
    private SwitchWidget logTimestampMillisSwitch;
    private DropdownWidget logDisplayModeDropdown;
    private SwitchWidget liveModDerivationSwitch;
    private SwitchWidget logDetectionJarScanSwitch;
    private SwitchWidget logDetectionBackfillModSwitch;
    private SwitchWidget logDetectionPseudoModsSwitch;

    /**
     * Darf der aktuell eingeloggte User server-autoritative Settings editieren? Ohne Verbindung
     * und auf dem lokalen (integrierten) Server nicht; sonst entscheidet {@link ClientServerAccess},
     * falls bekannt, ansonsten der {@link SimulationState}.
     */
    private static boolean hasServerEditAccess() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) {
                return false;
            }
            // Keine Verbindung = noch nicht eingeloggt.
            if (mc.m_91403_() == null) {
                return false;
            }
            // Lokaler Server zaehlt nicht als editierbarer Server.
            if (mc.m_91090_()) {
                return false;
            }
        } catch (Throwable t) {
            // Any failure while querying the client, including an Error, is treated as no access.
            return false;
        }
        // Bevorzugte Auth-Quelle: ClientServerAccess. Wenn nichts bekannt, Fallback auf den
        // SimulationState-Pfad.
        if (ClientServerAccess.isKnown()) {
            return ClientServerAccess.canEditServerFilters();
        }
        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            return false;
        }
        SimulationState sim = mod.getSimulation();
        return sim != null && sim.canEditServerFilters();
    }

    /** Hook, der beim Schliessen der Settings aufgerufen wird. */
    private Runnable onCloseRequested = null;

    /**
     * Pseudo-Mod-Edit-Row: je Eintrag eine eigene TextBoxWidget-Instanz.
     */
    private static final class PseudoModRow {
        final TextBoxWidget box = new TextBoxWidget();
        /**
         * Each row owns its own text box, so editing one row never changes another.
         */
        boolean dirty = false;
    }
    private final List<PseudoModRow> pseudoModRows = new ArrayList<>();
    private ScrollbarWidget pseudoModScrollbar;
    private SwitchWidget serverLogTimestampMillisSwitch;
    private SwitchWidget serverLogDetectionJarScanSwitch;
    private SwitchWidget serverLogDetectionBackfillModSwitch;
    private SwitchWidget serverLogDetectionPseudoModsSwitch;
    private SwitchWidget serverBackfillBlockifySwitch;
    private final List<PseudoModRow> serverPseudoModRows = new ArrayList<>();
    private ScrollbarWidget serverPseudoModScrollbar;
    private DropdownWidget viewModeDropdown;
    private DropdownWidget profileDropdown;
    private int lastProfileDropdownIndex = 0;
    private boolean lastProfileSelectionWasReal = true;

    /**
     * Aufbau der Client-Pseudo-Mod-Rows aus editClient.getPseudoMods() — eine
     * TextBoxWidget pro Eintrag, dirty=false. Setzt die Scrollposition zurueck.
     */
    private void rebuildPseudoModRows() {
        pseudoModRows.clear();
        for (String pm : editClient.getPseudoMods()) {
            PseudoModRow row = new PseudoModRow();
            // A null entry becomes an empty box, and the next apply drops it from the list.
            row.box.setText(pm == null ? "" : pm);
            // Every row, whether rebuilt or newly added, is capped at 120 characters.
            row.box.setMaxLength(120);
            pseudoModRows.add(row);
        }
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
        editClient.setPseudoMods(newList);
    }

    /**
     * Add-Button: eigene Row-TextBox anlegen und fokussieren. Mehrfaches Druecken erzeugt
     * mehrere Rows, die einzeln editierbar bleiben.
     */
    private void onPseudoModAddClicked() {
        // Leere Rows entfernen und bestehende Rows in die Edit-Kopie uebernehmen.
        cleanupEmptyPseudoModRows();
        // Applying replaces the whole pseudo-mod list in editClient. Entries are trimmed, blank
        // ones are dropped, and duplicates are kept.
        applyPseudoModRowsToEditClient();
        // Vorherige Rows unfokussieren, neue Row mit Text-Cursor starten.
        for (PseudoModRow row : pseudoModRows) {
            row.box.setFocused(false);
        }
        PseudoModRow row = new PseudoModRow();
        row.box.setText("");
        row.box.setMaxLength(120);
        // Only the new row keeps focus, which protects it from the next cleanup even while it is
        // empty.
        row.box.setFocused(true);
        pseudoModRows.add(row);
    }

    /**
     * Entfernt leere Pseudo-Mod-Rows. Die fokussierte Row wird ausgenommen.
     */
    private void cleanupEmptyPseudoModRows() {
        for (Iterator<PseudoModRow> it = pseudoModRows.iterator(); it.hasNext();) {
            PseudoModRow row = it.next();
            // The focused row is skipped even when it is empty, so the row currently being typed
            // into is never removed here.
            if (row.box.isFocused()) {
                continue;
            }
            String t = row.box.text();
            // A row counts as empty when its text is null or only whitespace.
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
        // The row list is already cleared, so without server settings the view shows no server
        // pseudo-mods.
        if (srv == null) {
            if (serverPseudoModScrollbar != null) {
                serverPseudoModScrollbar.setOffsetPx(0);
            }
            return;
        }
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
        // This writes straight into the live server settings rather than into an edit copy. Saving
        // to disk happens only through persistServer.
        srv.setServerPseudoMods(newList);
    }

    /**
     * Add-Button fuer Server-Pseudo-Mods. Eigene Row-TextBox anlegen, Rows in die
     * Settings-Instanz synchronisieren.
     */
    private void onServerPseudoModAddClicked() {
        // Cleanup leerer Rows + Sync der existierenden Rows, dann neue Row anhaengen.
        cleanupEmptyServerPseudoModRows();
        // This follows the same order as the client add button: drop unfocused empty rows, write
        // the remaining ones back, then append a focused empty row.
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
            onCloseRequested.run();
        }
    }

    public void setOnCloseRequested(Runnable r) {
        // This replaces any earlier hook. Passing null makes requestCloseSettings do nothing.
        this.onCloseRequested = r;
    }

    private static LogSettings.StatusFilter parseStatusFilter(String s) {
        if (s == null) {
            return LogSettings.StatusFilter.ACTIVE;
        }
        try {
            // Matching ignores surrounding whitespace and case, so " inactive " yields INACTIVE.
            // Null or unknown text falls back to ACTIVE.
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
            // Null or unknown text yields SIMPLE, so a corrupt value opens the simple view.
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
        List<String> out = new ArrayList<>(2);
        out.add(Component.m_237115_("purelog.settings.log.displaymode.short").getString());
        out.add(Component.m_237115_("purelog.settings.log.displaymode.full").getString());
        return out;
    }

    /** Beschriftungen fuer den DebugReport-Ziel-Dropdown. Index 0 = PureLog, Index 1 = neue Datei. */
    private static List<String> debugReportTargetLabels() {
        List<String> out = new ArrayList<>(2);
        out.add(Component.m_237115_("purelog.settings.debug.target.purelog").getString());
        out.add(Component.m_237115_("purelog.settings.debug.target.newfile").getString());
        return out;
    }

    private static int debugReportTargetIndex(LogSettings.DebugReportTarget t) {
        // Null and every target other than NEW_FILE select index 0, which is the PureLog entry.
        if (t == LogSettings.DebugReportTarget.NEW_FILE) {
            return 1;
        }
        return 0;
    }

    /**
     * Beschriftungen fuer die Profil-/Listen-Status-Dropdowns (Alle, Aktiv, Inaktiv).
     */
    private static List<String> filterListStatusLabels() {
        List<String> out = new ArrayList<>(3);
        out.add(Component.m_237115_("purelog.filtertab.status.filter.all").getString());
        out.add(Component.m_237115_("purelog.filtertab.status.filter.active").getString());
        out.add(Component.m_237115_("purelog.filtertab.status.filter.inactive").getString());
        return out;
    }

    private static int statusFilterIndex(LogSettings.StatusFilter f) {
        if (f == null) {
            // Null is shown as ACTIVE, the same default that parseStatusFilter returns.
            return 1; // ACTIVE
        }
        // These indices must match the order of filterListStatusLabels: all, active, inactive.
        return switch (f) {
            case ALL -> 0;
            case ACTIVE -> 1;
            case INACTIVE -> 2;
        };
    }

    private static LogSettings.StatusFilter statusFilterFromIndex(int idx) {
        return switch (idx) {
            case 0 -> LogSettings.StatusFilter.ALL;
            case 2 -> LogSettings.StatusFilter.INACTIVE;
            // Any index other than 0 or 2, including -1 or one out of range, maps back to ACTIVE.
            default -> LogSettings.StatusFilter.ACTIVE;
        };
    }

    private void rebuildWidgetValues() {
        // latestFileSwitch serves as the marker that the widgets exist. The switches and sliders
        // below that are set without a null check must be created together with it.
        if (latestFileSwitch == null) {
            return;
        }
        // View-Modus + aktives Profil.
        if (viewModeDropdown != null) {
            // Every mode other than ADVANCED, including null, selects index 0.
            viewModeDropdown.setSelected(editClient.getUiMode() == LogSettings.UiMode.ADVANCED ? 1 : 0);
        }
        if (profileDropdown != null) {
            profileDropdown.setLabels(profileLabels());
            profileDropdown.setTooltips(profileTooltips());
            profileDropdown.setSelected(profileIndexForActiveId(editClient.getActiveProfileId()));
            // Baseline, damit der naechste echte Profilwechsel erkannt wird
            lastProfileDropdownIndex = profileDropdown.selected();
            lastProfileSelectionWasReal = profileDropdown.selected() > 0;
        }
        // Client-Switch-Werte kommen aus der Edit-Kopie editClient.
        latestFileSwitch.setValue(editClient.isLatestLogFileEnabled());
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

        overlayServerVisibleSwitch.setValue(editServer.isOverlayServerVisible());
        overlayServerFontSlider.setValue(editServer.getOverlayServerFontScalePct());
        overlayServerTranspSlider.setValue(editServer.getOverlayServerTransparency());
        overlayServerWindowSlider.setValue(editServer.getOverlayServerWindowMinutes());
        overlayServerSourceDropdown.setSelected(serverSourceIndex(editServer.getOverlayServerSource()));

        // NOT-AUS: Client aus editClient, Server direkt aus den echten Server-Settings.
        notAusSwitch.setValue(editClient.isNotAusActive());
        notAusWindowSlider.setValue(editClient.getNotAusWindowMinutes());
        notAusThresholdSlider.setValue(editClient.getNotAusThreshold());
        // Without server settings, the server NOT-AUS widgets keep whatever values they showed
        // before.
        ServerLogSettings srvR = realServerNew();
        if (srvR != null) {
            serverNotAusSwitch.setValue(srvR.isServerNotAusActive());
            serverNotAusWindowSlider.setValue(srvR.getServerNotAusWindowMinutes());
            serverNotAusThresholdSlider.setValue(srvR.getServerNotAusThreshold());
        }

        // Debug-Report und Reduzierungen.
        debugReportSwitch.setValue(editClient.isDebugReportEnabled());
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
            // Every display mode other than FULL, including null, selects index 0 (SHORT).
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
        // This rebuilds the rows from editClient. Text typed into rows that was not applied to
        // editClient is lost, and the scroll offset returns to 0.
        rebuildPseudoModRows();
        // Server-UI: Werte und Pseudo-Mod-Rows direkt aus den echten Server-Settings.
        ServerLogSettings srvForWidgets = realServerNew();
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
            // This is reached only when server settings exist, so otherwise the previous server
            // rows stay on screen.
            rebuildServerPseudoModRows();
        }

        // Status-Dropdowns der Profil- und Benutzer-Filterlisten.
        if (filterListProfileStatusDropdown != null) {
            filterListProfileStatusDropdown.setSelected(
                    statusFilterIndex(editClient.getFilterListProfileStatusFilter()));
        }
        if (filterListUserStatusDropdown != null) {
            filterListUserStatusDropdown.setSelected(
                    statusFilterIndex(editClient.getFilterListUserStatusFilter()));
        }
    }

    private static List<String> sourceLabelsClient() {
        List<String> out = new ArrayList<>();
        out.add(LogOverlaySource.LATEST.displayName());
        out.add(LogOverlaySource.PURELOG.displayName());
        return out;
    }

    private static List<String> sourceLabelsServer() {
        List<String> out = new ArrayList<>();
        out.add(LogOverlaySource.SERVER_PURELOG.displayName());
        out.add(LogOverlaySource.SERVER_DEBUG.displayName());
        return out;
    }

    private static int clientSourceIndex(LogOverlaySource s) {
        if (s == null) {
            return 0;
        }
        // The indices follow the order of sourceLabelsClient. Server sources and null fall back to
        // LATEST at index 0.
        return switch (s) {
            case LATEST -> 0;
            case PURELOG -> 1;
            default -> 0;
        };
    }

    private static int serverSourceIndex(LogOverlaySource s) {
        if (s == null) {
            return 0;
        }
        // Only SERVER_DEBUG maps to index 1. Every other source, including client ones, maps to
        // SERVER_PURELOG at index 0.
        return switch (s) {
            case SERVER_DEBUG -> 1;
            default -> 0;
        };
    }

    private static LogSettings realClient() {
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getClientLogSettings();
    }

    private static LogSettings realServer() {
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getServerLogSettings();
    }

    /** Server-UI schreibt auf das neue Server-Settings-Paket. */
    private static ServerLogSettings realServerNew() {
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getServerLogSettingsNew();
    }

    private static void persistClient() {
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) {
            return;
        }
        // This saves the live client settings held by the mod, not editClient. Changes in the edit
        // copy reach disk only after they are copied into those settings.
        PureLogConfig.saveClientSettings(mod.getGameDir(), mod.getClientLogSettings());
    }

    /** Retention-Anker: die zuletzt gespeicherten Werte, um "wirklich geaendert" zu erkennen. */
    private static int lastSavedKeepDays = -1;
    private static boolean lastSavedRotate = false;
    private static boolean retentionInitialized = false;

    /**
     * {@link #persistClient()} plus: nach dem Speichern die Log-Retention auf die eingestellte
     * Tagesgrenze ziehen, aber nur wenn sich Aufbewahrungstage oder taegliche Rotation seit dem
     * letzten Speichern geaendert haben und das PureLog-Log aktiv ist.
     */
    private static void persistClientAndMaybePrune() {
        // Any null link (no mod instance, game dir or settings) returns before saving, and the
        // retention anchors are left as they were.
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) {
            return;
        }
        LogSettings real = mod.getClientLogSettings();
        if (real == null) {
            return;
        }
        int newKeepDays = real.getPurelogLogKeepDays();
        boolean newRotate = real.isPurelogLogRotateDaily();
        // The first call after the class loads never prunes, because retentionInitialized is still
        // false; it only records the baseline. These anchors are static, so every instance of this
        // view shares one baseline.
        boolean retentionChanged = retentionInitialized
                && (newKeepDays != lastSavedKeepDays || newRotate != lastSavedRotate);
        // Erst persistieren, dann prunen.
        PureLogConfig.saveClientSettings(mod.getGameDir(), real);
        // Pruning uses the freshly saved keep-days value. For example, changing keep-days from 7
        // to 3 with rotation unchanged calls pruneAll with 3. Saving again with 3 does not prune.
        if (retentionChanged && real.isPurelogLogEnabled()) {
            try {
                PureLogRetention.pruneAll(mod.getGameDir(), newKeepDays);
            } catch (Throwable t) {
                // Ein Pruning-Fehler wirft die UI nicht um; gespeichert ist bereits.
                System.err.println("[PureLog] Retention nach Setting-Aenderung fehlgeschlagen: " + t);
            }
        }
        // The anchors move forward even when pruning was skipped or failed. A failed prune is not
        // retried until keep-days or rotation changes again. A change saved while the PureLog log
        // was off will not prune when the log is switched back on.
        lastSavedKeepDays = newKeepDays;
        lastSavedRotate = newRotate;
        retentionInitialized = true;
    }

    private static void persistServer() {
        // Nothing is saved on a client or an integrated server, even if the server settings were
        // edited in memory.
        if (!PureLog.isDedicatedServer()) {
            return;
        }
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) {
            return;
        }
        // This saves the newer ServerLogSettings object, not the LogSettings returned by
        // realServer.
        PureLogConfig.saveServerLogSettings(mod.getGameDir(), mod.getServerLogSettingsNew());
    }

    /**
     * Status-Dropdowns im oberen Filterlisten-Panel (Profil- und Benutzerliste).
     */
    private DropdownWidget filterListProfileStatusDropdown;
    private DropdownWidget filterListUserStatusDropdown;
}
