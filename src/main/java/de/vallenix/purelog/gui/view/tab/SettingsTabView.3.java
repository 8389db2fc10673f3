package de.vallenix.purelog.gui.view.tab;
import de.vallenix.purelog.client.overlay.LogOverlay;
import de.vallenix.purelog.client.overlay.LogOverlayServer;
import de.vallenix.purelog.core.LogOverlaySource;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import net.minecraft.network.chat.Component;

/**
 * Settings tab. Most widgets write into the editClient or editServer buffers. The server
 * emergency-stop and server log-detection controls instead write straight to the object returned
 * by realServerNew().
 */
public final class SettingsTabView implements TabView {

    /**
     * Every client-side widget callback reads this field when it fires, not when the lambda was
     * built. If the field is later replaced, edits reach the new object, but the widgets keep the
     * start values they were given in buildWidgets.
     */
    private LogSettings editClient = new LogSettings();
    private LogSettings editServer = new LogSettings();
    /**
     * Both UI-mode controls (sidebar toggle and view-mode dropdown) set this back to 0 after
     * switching mode.
     */
    private int lastContentHeight = 0;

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
    private ButtonWidget overlayClientPositionButton;
    private ButtonWidget overlayClientResetButton;
    private SwitchWidget overlayServerVisibleSwitch;
    private SliderWidget overlayServerFontSlider;
    private SliderWidget overlayServerTranspSlider;
    private SliderWidget overlayServerWindowSlider;
    private DropdownWidget overlayServerSourceDropdown;
    private ButtonWidget overlayServerPositionButton;
    private ButtonWidget overlayServerResetButton;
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
    private ButtonWidget pseudoModAddButton;
    private ScrollbarWidget pseudoModScrollbar;
    private SwitchWidget serverLogTimestampMillisSwitch;
    private SwitchWidget serverLogDetectionJarScanSwitch;
    private SwitchWidget serverLogDetectionBackfillModSwitch;
    private SwitchWidget serverLogDetectionPseudoModsSwitch;
    private SwitchWidget serverBackfillBlockifySwitch;
    private ButtonWidget serverPseudoModAddButton;
    private ScrollbarWidget serverPseudoModScrollbar;
    private DropdownWidget filterListProfileStatusDropdown;
    private DropdownWidget filterListUserStatusDropdown;

    private DropdownWidget viewModeDropdown;
    private DropdownWidget profileDropdown;
    private ButtonWidget profileEditButton;
    private ButtonWidget profileNewButton;
    private ButtonWidget profileSaveButton;
    private ButtonWidget profileDiscardButton;

    private SettingsSidebar sidebar;
    /**
     * Changed only through the sidebar callback set up in buildWidgets.
     */
    private String activeCategory = "general";

    /**
     * Creates every widget and seeds its start value from the current editClient, editServer and
     * realServerNew() state. It must run after those hold the values to show, because nothing here
     * re-reads them later.
     */
    private void buildWidgets() {
        // The third argument seeds the sidebar's advanced flag from the current UI mode. Its mode
        // callback changes the mode and clears lastContentHeight without calling
        // recheckActiveProfileNow.
        sidebar = new SettingsSidebar(id -> activeCategory = id,
                advanced -> {
                    editClient.setUiMode(advanced
                            ? LogSettings.UiMode.ADVANCED
                            : LogSettings.UiMode.SIMPLE);
                    lastContentHeight = 0;
                },
                editClient.getUiMode() == LogSettings.UiMode.ADVANCED);

        // Index 1 maps to ADVANCED and every other index to SIMPLE. This must stay the inverse of
        // the setSelected mapping below.
        viewModeDropdown = new DropdownWidget(idx -> {
            LogSettings.UiMode newMode = idx == 1
                    ? LogSettings.UiMode.ADVANCED
                    : LogSettings.UiMode.SIMPLE;
            editClient.setUiMode(newMode);
            // The mode is stored before the active profile is rechecked, so the recheck sees the
            // new mode.
            recheckActiveProfileNow();
            lastContentHeight = 0;
        });
        viewModeDropdown.setLabels(viewModeLabels());
        viewModeDropdown.setSelected(
                editClient.getUiMode() == LogSettings.UiMode.ADVANCED ? 1 : 0);

        profileDropdown = new DropdownWidget(this::onProfileDropdownSelected);
        profileDropdown.setLabels(profileLabels());
        profileDropdown.setTooltips(profileTooltips());
        // The start selection is resolved from the stored active profile id, not from a fixed
        // index.
        profileDropdown.setSelected(profileIndexForActiveId(editClient.getActiveProfileId()));

        profileEditButton = new ButtonWidget(
                Component.m_237115_("purelog.profile.button.edit").getString(),
                this::onProfileEditClicked);
        // Both background colours are ARGB with alpha 0xff, so fully opaque.
        profileEditButton.setBackgroundColors(0xff1a2a4a, 0xff2a3a6a);

        profileNewButton = new ButtonWidget(
                Component.m_237115_("purelog.profile.button.new").getString(),
                this::onProfileNewClicked);
        profileNewButton.setBackgroundColors(0xff1e5a1e, 0xff2a7a2a);

        profileSaveButton = new ButtonWidget(
                Component.m_237115_("purelog.profile.button.save").getString(),
                this::onProfileSaveClicked);
        profileSaveButton.setBackgroundColors(0xff1e5a1e, 0xff2a7a2a);

        profileDiscardButton = new ButtonWidget(
                Component.m_237115_("purelog.profile.button.discard").getString(),
                this::onProfileDiscardClicked);
        profileDiscardButton.setBackgroundColors(0xff5a3a0e, 0xff7a5a1e);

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
        // Retention range is 1 to 60 days. The empty suffix shows the bare number.
        keepDaysSlider = new SliderWidget(1, 60, editClient.getPurelogLogKeepDays(),
                v -> editClient.setPurelogLogKeepDays(v));
        keepDaysSlider.setLabel(Component.m_237115_("purelog.settings.log.keepdays").getString());
        keepDaysSlider.setSuffix("");
        keepDaysSlider.setLayout(SliderWidget.Layout.BOTTOM);
        keepDaysSlider.setMaxWidth(260);
        // Font scale runs from 50 to 150 percent. For example, 100 is the unscaled size.
        logViewFontSlider = new SliderWidget(50, 150, editClient.getLogViewFontScalePct(),
                v -> editClient.setLogViewFontScalePct(v));
        logViewFontSlider.setLabel(Component.m_237115_("purelog.settings.log.fontscale").getString());
        logViewFontSlider.setSuffix("%");
        logViewFontSlider.setLayout(SliderWidget.Layout.BOTTOM);
        logViewFontSlider.setMaxWidth(220);
        serverLogsLocalCacheSwitch = new SwitchWidget(editClient.isServerLogsReduced(),
                v -> editClient.setServerLogsReduced(v));
        overlayClientVisibleSwitch = new SwitchWidget(editClient.isOverlayVisible(),
                v -> editClient.setOverlayVisible(v));
        overlayClientFontSlider = new SliderWidget(50, 150, editClient.getOverlayFontScalePct(),
                v -> editClient.setOverlayFontScalePct(v));
        overlayClientFontSlider.setLabel(Component.m_237115_("purelog.settings.overlay.font").getString());
        overlayClientFontSlider.setSuffix("%");
        overlayClientFontSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayClientFontSlider.setMaxWidth(220);
        // 0 to 100 percent. The same range is used for the server overlay slider.
        overlayClientTranspSlider = new SliderWidget(0, 100, editClient.getOverlayTransparency(),
                v -> editClient.setOverlayTransparency(v));
        overlayClientTranspSlider.setLabel(Component.m_237115_("purelog.settings.overlay.transparency").getString());
        overlayClientTranspSlider.setSuffix("%");
        overlayClientTranspSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayClientTranspSlider.setMaxWidth(220);
        // Overlay time window from 1 to 60 minutes.
        overlayClientWindowSlider = new SliderWidget(1, 60, editClient.getOverlayWindowMinutes(),
                v -> editClient.setOverlayWindowMinutes(v));
        overlayClientWindowSlider.setLabel(Component.m_237115_("purelog.settings.overlay.window").getString());
        overlayClientWindowSlider.setSuffix("Min.");
        overlayClientWindowSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayClientWindowSlider.setMaxWidth(180);
        // Index 1 maps to PURELOG and any other index to LATEST. The value is first stored in
        // editClient. It is written out at once only when persist-dropdown-selections is on in
        // editClient, which may itself be an unsaved toggle. Even then the write goes only through
        // persistIfNoDirtyChanges.
        overlayClientSourceDropdown = new DropdownWidget(idx -> {
            LogOverlaySource v = switch (idx) {
                case 1 -> LogOverlaySource.PURELOG;
                default -> LogOverlaySource.LATEST;
            };
            editClient.setOverlaySource(v);
            if (editClient.isPersistDropdownSelections()) {
                persistIfNoDirtyChanges();
            }
        });
        overlayClientSourceDropdown.setLabels(sourceLabelsClient());
        overlayClientSourceDropdown.setSelected(clientSourceIndex(editClient.getOverlaySource()));
        overlayClientPositionButton = new ButtonWidget(
                Component.m_237115_("purelog.settings.overlay.position").getString(),
                this::startClientPreview);
        overlayClientPositionButton.setBackgroundColors(0xff1a2a4a, 0xff2a3a6a);
        // Resets the live overlay counters directly through LogOverlay. It does not touch
        // editClient, so it acts at once and needs no save.
        overlayClientResetButton = new ButtonWidget(
                Component.m_237115_("purelog.settings.overlay.reset").getString(),
                LogOverlay::resetCounters);
        overlayClientResetButton.setBackgroundColors(0xff4a1a1a, 0xff6a2a2a);
        overlayClientShowFilterHitsSwitch = new SwitchWidget(editClient.isOverlayClientShowFilterHits(),
                v -> editClient.setOverlayClientShowFilterHits(v));
        overlayServerVisibleSwitch = new SwitchWidget(editServer.isOverlayServerVisible(),
                v -> editServer.setOverlayServerVisible(v));
        overlayServerFontSlider = new SliderWidget(50, 150, editServer.getOverlayServerFontScalePct(),
                v -> editServer.setOverlayServerFontScalePct(v));
        overlayServerFontSlider.setLabel(Component.m_237115_("purelog.settings.overlay.font").getString());
        overlayServerFontSlider.setSuffix("%");
        overlayServerFontSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayServerFontSlider.setMaxWidth(220);
        overlayServerTranspSlider = new SliderWidget(0, 100, editServer.getOverlayServerTransparency(),
                v -> editServer.setOverlayServerTransparency(v));
        overlayServerTranspSlider.setLabel(Component.m_237115_("purelog.settings.overlay.transparency").getString());
        overlayServerTranspSlider.setSuffix("%");
        overlayServerTranspSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayServerTranspSlider.setMaxWidth(220);
        overlayServerWindowSlider = new SliderWidget(1, 60, editServer.getOverlayServerWindowMinutes(),
                v -> editServer.setOverlayServerWindowMinutes(v));
        overlayServerWindowSlider.setLabel(Component.m_237115_("purelog.settings.overlay.window").getString());
        overlayServerWindowSlider.setSuffix("Min.");
        overlayServerWindowSlider.setLayout(SliderWidget.Layout.BOTTOM);
        overlayServerWindowSlider.setMaxWidth(180);
        // Index 1 maps to SERVER_DEBUG and any other index to SERVER_PURELOG. Re-picking the
        // current source returns before the setter, so editServer is only written on a real
        // change. Unlike the client dropdown, nothing is persisted here.
        overlayServerSourceDropdown = new DropdownWidget(idx -> {
            LogOverlaySource v = switch (idx) {
                case 1 -> LogOverlaySource.SERVER_DEBUG;
                default -> LogOverlaySource.SERVER_PURELOG;
            };
            if (editServer.getOverlayServerSource() == v) return;
            editServer.setOverlayServerSource(v);
        });
        overlayServerSourceDropdown.setLabels(sourceLabelsServer());
        overlayServerSourceDropdown.setSelected(serverSourceIndex(editServer.getOverlayServerSource()));
        overlayServerPositionButton = new ButtonWidget(
                Component.m_237115_("purelog.settings.overlay.position").getString(),
                this::startServerPreview);
        overlayServerPositionButton.setBackgroundColors(0xff1a2a4a, 0xff2a3a6a);
        overlayServerResetButton = new ButtonWidget(
                Component.m_237115_("purelog.settings.overlay.reset").getString(),
                LogOverlayServer::resetCounters);
        overlayServerResetButton.setBackgroundColors(0xff4a1a1a, 0xff6a2a2a);
        notAusSwitch = new SwitchWidget(editClient.isNotAusActive(),
                v -> editClient.setNotAusActive(v));
        // Emergency-stop window from 1 to 10 minutes.
        notAusWindowSlider = new SliderWidget(1, 10, editClient.getNotAusWindowMinutes(),
                v -> editClient.setNotAusWindowMinutes(v));
        notAusWindowSlider.setLabel(Component.m_237115_("purelog.settings.notaus.window").getString());
        notAusWindowSlider.setSuffix("Min.");
        notAusWindowSlider.setLayout(SliderWidget.Layout.BOTTOM);
        notAusWindowSlider.setMaxWidth(180);
        // Threshold from 1000 to 100000. It is editable, so a value can be typed as well as
        // dragged.
        notAusThresholdSlider = new SliderWidget(1000, 100000, editClient.getNotAusThreshold(),
                v -> editClient.setNotAusThreshold(v));
        notAusThresholdSlider.setLabel(Component.m_237115_("purelog.settings.notaus.threshold").getString());
        notAusThresholdSlider.setSuffix("");
        notAusThresholdSlider.setLayout(SliderWidget.Layout.BOTTOM);
        notAusThresholdSlider.setMaxWidth(300);
        notAusThresholdSlider.setEditable(true);
        {
            // Used only for start values. When null, the widgets start as off, 2 minutes and 5000.
            ServerLogSettings srv = realServerNew();
            serverNotAusSwitch = new SwitchWidget(
                    srv != null && srv.isServerNotAusActive(),
                    v -> {
                        ServerLogSettings s = realServerNew();
                        if (s == null) return;
                        s.setServerNotAusActive(v);
                        // The switch is set from what the settings object reports after the write.
                        // The widget then shows the stored state rather than the clicked value.
                        serverNotAusSwitch.setValue(s.isServerNotAusActive());
                    });
            serverNotAusWindowSlider = new SliderWidget(1, 10,
                    srv == null ? 2 : srv.getServerNotAusWindowMinutes(),
                    v -> {
                        ServerLogSettings s = realServerNew();
                        if (s != null) s.setServerNotAusWindowMinutes(v);
                    });
            serverNotAusWindowSlider.setLabel(Component.m_237115_("purelog.settings.notaus.window").getString());
            serverNotAusWindowSlider.setSuffix("Min.");
            serverNotAusWindowSlider.setLayout(SliderWidget.Layout.BOTTOM);
            serverNotAusWindowSlider.setMaxWidth(180);

            serverNotAusThresholdSlider = new SliderWidget(1000, 100000,
                    srv == null ? 5000 : srv.getServerNotAusThreshold(),
                    v -> {
                        ServerLogSettings s = realServerNew();
                        if (s != null) s.setServerNotAusThreshold(v);
                    });
            serverNotAusThresholdSlider.setLabel(Component.m_237115_("purelog.settings.notaus.threshold").getString());
            serverNotAusThresholdSlider.setSuffix("");
            serverNotAusThresholdSlider.setLayout(SliderWidget.Layout.BOTTOM);
            serverNotAusThresholdSlider.setMaxWidth(300);
            serverNotAusThresholdSlider.setEditable(true);
        }

        debugReportSwitch = new SwitchWidget(editClient.isDebugReportEnabled(),
                v -> editClient.setDebugReportEnabled(v));

        // Index 1 maps to NEW_FILE and any other index to PURELOG_LOG. This matches the index that
        // debugReportTargetIndex supplies for setSelected.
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

        // Both status dropdowns map their index through statusFilterFromIndex. No labels or start
        // selection are set on them here.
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
        // Index 1 maps to FULL and any other index to SHORT. This mirrors the setSelected call
        // below.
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
        pseudoModAddButton = new ButtonWidget(
                Component.m_237115_("purelog.settings.logdetection.add").getString(),
                this::onPseudoModAddClicked);
        // Text colour is ARGB with alpha 0xFF, so fully opaque.
        pseudoModAddButton.setTextColor(0xFF55FF55);
        pseudoModScrollbar = new ScrollbarWidget();
        // Runs after pseudoModScrollbar has been assigned. The rows are built from the current
        // settings once the scrollbar exists.
        rebuildPseudoModRows();

        {
            // When realServerNew() returns null, every server detection switch starts as on,
            // because of the null-or-value test. This differs from the emergency-stop switch,
            // which starts off. As with emergency stop, each callback re-fetches the server object
            // and drops the change on null.
            ServerLogSettings srvDet = realServerNew();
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
                    Component.m_237115_("purelog.settings.logdetection.add").getString(),
                    this::onServerPseudoModAddClicked);
            serverPseudoModAddButton.setTextColor(0xFF55FF55);
            serverPseudoModScrollbar = new ScrollbarWidget();
            // Runs after serverPseudoModScrollbar has been assigned, in the same order as the
            // client-side rows.
            rebuildServerPseudoModRows();
        }
    }

}
