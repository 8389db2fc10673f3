package de.vallenix.purelog.gui.view.tab;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.core.LangLabel;
import de.vallenix.purelog.core.LogOverlaySource;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ProfileRegistry;
import de.vallenix.purelog.core.UiVisibility;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * This is the settings tab that lays out the profile, log and overlay blocks. Each render method
 * takes a top y and returns the y where the next block starts. Client values are read from
 * editClient and server values from editServer.
 */
public final class SettingsTabView implements TabView {
    private static final ResourceLocation ICON_EXTRA = new ResourceLocation("purelog", "textures/gui/extrasettings.png");

    private LogSettings editClient = new LogSettings();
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
    private SwitchWidget logTimestampMillisSwitch;
    private DropdownWidget logDisplayModeDropdown;
    private SwitchWidget liveModDerivationSwitch;
    private SwitchWidget serverLogTimestampMillisSwitch;
    private SwitchWidget serverBackfillBlockifySwitch;
    private final HelpIconWidget helpLogTimestampMillis = new HelpIconWidget();
    private final HelpIconWidget helpLogDisplayMode = new HelpIconWidget();
    private final HelpIconWidget helpLiveModDerivation = new HelpIconWidget();
    private final HelpIconWidget helpServerLogTimestampMillis = new HelpIconWidget();
    private final HelpIconWidget helpServerBackfillBlockify = new HelpIconWidget();
    private DropdownWidget profileDropdown;
    private ButtonWidget profileEditButton;
    private ButtonWidget profileNewButton;
    private boolean profileEditButtonVisible = false;
    private boolean profileNewButtonVisible = false;
    private boolean profileEditMode = false;
    private final ProfileEditDialog profileEditDialog = new ProfileEditDialog();
    private final HelpIconWidget helpLatest = new HelpIconWidget();
    private final HelpIconWidget helpLatestMemory = new HelpIconWidget();
    private final HelpIconWidget helpFilterLatest = new HelpIconWidget();
    private final HelpIconWidget helpPurelog = new HelpIconWidget();
    private final HelpIconWidget helpBackfill = new HelpIconWidget();
    private final HelpIconWidget helpBackfillBlockify = new HelpIconWidget();
    private final HelpIconWidget helpAppend = new HelpIconWidget();
    private final HelpIconWidget helpRotate = new HelpIconWidget();
    private final HelpIconWidget helpKeepDays = new HelpIconWidget();
    private final HelpIconWidget helpLogViewFont = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientVisible = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientFont = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientTransp = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientWindow = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientSource = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientPosition = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientFilterHits = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerVisible = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerFont = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerTransp = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerWindow = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerSource = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerPosition = new HelpIconWidget();

    /**
     * Draws the profile selector and, in dev mode, either the Edit or the New button. Returns the
     * y below the row, which includes the height of an open list.
     */
    private int renderProfileBlockInner(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        String label = Component.m_237115_("purelog.settings.profile.select").getString() + ":";
        r.drawText(label, cx, y + 3, 0xffe0e0e0);
        int labelW = r.textWidth(label);
        // Without a dropdown, only the label is drawn and a single row of 16 + 4 is reserved.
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
            // While dev mode is active, both flags are cleared before drawing. This leaves at most
            // one of them true, and only for a button rendered in this frame. In edit mode both
            // stay false.
            profileEditButtonVisible = false;
            profileNewButtonVisible = false;
            if (profileEditMode) {
                profileEditButtonVisible = false;
                profileNewButtonVisible = false;
            } else {
                int activeId = editClient.getActiveProfileId();
                // Both id 0 and an id unknown to ProfileRegistry count as having no profile, which
                // shows the New button instead of Edit.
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

        // The row height grows with the open list so that the following rows start below it. A
        // closed list (height 0) gives 16 + 4 = 20, and an open list of 48 gives 64 + 4 = 68.
        y += Math.max(16, profileDropdown.openListHeight() + 16) + 4;

        // Dialog rendern, wenn offen
        if (profileEditDialog.isOpen()) {
            profileEditDialog.render(r, in);
        }

        return y;
    }

    /**
     * Draws the log switches and sliders top to bottom, each row returning the next y. The server
     * override box is added only with server edit access.
     */
    private int renderLogBlockInner(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        y = renderSwitchRow(r, in, "latestLogFileEnabled", latestFileSwitch, helpLatest, cx, y, cw, Component.m_237115_("purelog.settings.log.latest.file").getString());
        y = renderSwitchRow(r, in, "latestLogMemoryEnabled", latestMemorySwitch, helpLatestMemory, cx, y, cw, Component.m_237115_("purelog.settings.log.latest.memory").getString());

        // With the memory log off, the wording of the warning depends on whether the latest file
        // log is still enabled.
        if (!editClient.isLatestLogMemoryEnabled()) {
            String warnKey = editClient.isLatestLogFileEnabled()
                    ? "purelog.settings.log.latest.memory.warn.withfile"
                    : "purelog.settings.log.latest.memory.warn.only";
            String warn = Component.m_237115_(warnKey).getString();
            // y - 16 - 4 + 4 works out to y - 16, which steps back up into the switch row just
            // rendered. The x position is a fixed column at cx + 300 (260 + 32 + 8).
            r.drawText(warn, cx + 260 + 32 + 8, y - 16 - 4 + 4, 0xffffaa00);
        }

        y = renderSwitchRow(r, in, "applyFiltersToLatestLog", filterLatestSwitch, helpFilterLatest, cx, y, cw, Component.m_237115_("purelog.settings.log.filterlatest").getString());
        y = renderSwitchRow(r, in, "purelogLogEnabled", purelogSwitch, helpPurelog, cx, y, cw, Component.m_237115_("purelog.settings.log.purelog").getString());
        y = renderSwitchRow(r, in, "latestLogBackfillEnabled", backfillSwitch, helpBackfill, cx, y, cw, Component.m_237115_("purelog.settings.log.backfill").getString());
        y = renderSwitchRow(r, in, "backfillBlockify", backfillBlockifySwitch, helpBackfillBlockify, cx, y, cw, Component.m_237115_("purelog.settings.log.backfill.blockify").getString());
        y = renderSwitchRow(r, in, "purelogLogAppend", appendSwitch, helpAppend, cx, y, cw, Component.m_237115_("purelog.settings.log.append").getString());
        y = renderSwitchRow(r, in, "purelogLogRotateDaily", rotateSwitch, helpRotate, cx, y, cw, Component.m_237115_("purelog.settings.log.rotate").getString());
        y = renderSliderRow(r, in, "purelogLogKeepDays", keepDaysSlider, helpKeepDays, cx, y, cw);
        y = renderSliderRow(r, in, "logViewFontScalePct", logViewFontSlider, helpLogViewFont, cx, y, cw);
        y = renderSwitchRow(r, in, "logTimestampMillis", logTimestampMillisSwitch, helpLogTimestampMillis, cx, y, cw, Component.m_237115_("purelog.settings.log.timestamp.millis").getString());
        // logDisplayMode: Env-Icon optional + Dirty-Punkt + Help-Icon in der Label-Zeile
        if (visible("logDisplayMode")) {
            // Advanced options get the extra icon and a cyan label, which shifts the rest of the
            // row 16 px to the right.
            boolean advD = UiVisibility.isAutoAdvanced("logDisplayMode");
            int dx = cx;
            if (advD) {
                r.drawTexture(ICON_EXTRA, dx, y + 2, 12, 12);
                dx += 12 + 4;
            }
            // The width of the dirty dot is reserved even when the option is clean. This keeps the
            // help icon and label in place when the dot appears.
            int dirtyReserveW = r.textWidth("•") + 2;
            boolean dirty = isOptionDirty("logDisplayMode");
            if (dirty) {
                r.drawText("•", dx, y + 2, 0xffff8c00);
            }
            dx += dirtyReserveW;
            helpLogDisplayMode.setPosition(dx, y + 2);
            helpLogDisplayMode.render(r, in);
            // 18 matches the 12 + 6 help column used by the overlay source rows.
            dx += 18;

            String modeLabel = Component.m_237115_("purelog.settings.log.displaymode").getString() + ":";
            r.drawText(modeLabel, dx, y + 3, advD ? 0xff00b4d8 : 0xffe0e0e0);
            int modeLabelW = r.textWidth(modeLabel);
            final int ddX = dx + modeLabelW + 8;
            // Labels are set on every render, before the auto width is applied.
            logDisplayModeDropdown.setLabels(logDisplayModeLabels());
            logDisplayModeDropdown.setBoundsAutoWidth(r, ddX, y, cx + cw - ddX - 4);
            logDisplayModeDropdown.render(r, in);
            y += Math.max(16, logDisplayModeDropdown.openListHeight() + 16) + 4;
        }
        y = renderSwitchRow(r, in, "liveModDerivation", liveModDerivationSwitch, helpLiveModDerivation, cx, y, cw, Component.m_237115_("purelog.settings.log.livemodderivation").getString());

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
    y = renderServerSwitchRow(r, in, "serverBackfillBlockify", serverBackfillBlockifySwitch, helpServerBackfillBlockify, innerCx, y, innerCw, Component.m_237115_("purelog.settings.log.backfill.blockify.server").getString());
    y = renderServerSwitchRow(r, in, "serverLogTimestampMillis", serverLogTimestampMillisSwitch, helpServerLogTimestampMillis, innerCx, y, innerCw, Component.m_237115_("purelog.settings.log.timestamp.millis.server").getString());
    // Box erst nach den Zeilen zeichnen, wenn ihre Höhe feststeht
    final int serverBoxH = (y - serverBoxTop) + 2;
    // The box is painted only after its rows, once their height is known, so it lies on top of
    // them. The 0x30 alpha of the ARGB fill keeps the rows readable. For example, a top of 96 and
    // a y of 160 give a height of 66 + 2 = 68.
    r.drawRect(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 0x302a6fb0);
    r.drawBorder(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 1, 0xFF60A5FA);
    y += 4; // innerer Abstand
}

        y += 14; // Abstand nach letzter Bezeichnungszeile im Log-Block
        return y;
    }

    /**
     * Draws the client overlay options, the source selector and the position/reset row. Returns
     * the y after a trailing gap of 14.
     */
    private int renderOverlayClientBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        // Render Block nur, falls mindestens eine Client-Option sichtbar ist
        if (!anyVisible("overlayVisible","overlayFontScalePct","overlayTransparency","overlayWindowMinutes","overlayClientShowFilterHits")) {
            // Returning cy unchanged means a hidden block takes no space, including its trailing
            // gap. The source and position rows are not part of this check.
            return cy;
        }
        int y = cy;
        // The client label is added only with server access, because only then does the server
        // overlay block appear as well.
        final String clientHeader = hasServerAccess() ? LangLabel.withLabel("purelog.settings.block.overlay", "purelog.gui.label.client") : LangLabel.withLabel("purelog.settings.block.overlay", null);
        y = renderCategorySubheadingText(r, cx, y, clientHeader);
        y = renderSwitchRow(r, in, "overlayVisible", overlayClientVisibleSwitch, helpOverlayClientVisible, cx, y, cw, Component.m_237115_("purelog.settings.overlay.visible").getString());
        y = renderSliderRow(r, in, "overlayFontScalePct", overlayClientFontSlider, helpOverlayClientFont, cx, y, cw);
        y = renderSliderRow(r, in, "overlayTransparency", overlayClientTranspSlider, helpOverlayClientTransp, cx, y, cw);
        y = renderSliderRow(r, in, "overlayWindowMinutes", overlayClientWindowSlider, helpOverlayClientWindow, cx, y, cw);
        // Rendere Filter-Hits Switch für Client-Overlay
        y = renderSwitchRow(r, in, "overlayClientShowFilterHits", overlayClientShowFilterHitsSwitch, helpOverlayClientFilterHits, cx, y, cw, Component.m_237115_("purelog.settings.overlay.filterhits").getString());
        final int labelY = y;
        final boolean advSource = isAdvanced("overlaySource");
        int srcLabelX = cx;
        if (advSource) {
            int exX = cx;
            int exY = labelY + 2;
            r.drawTexture(ICON_EXTRA, exX, exY, 12, 12);
            srcLabelX += 12 + 4;
        }
        // The help column (12 + 6) is reserved whether or not the extra icon is drawn, and the
        // help icon sits at its start. For example, with the icon the label starts at cx + 16 + 18
        // = cx + 34 and the help icon at cx + 16.
        srcLabelX += 12 + 6; // reserve Help column and gap
        helpOverlayClientSource.setPosition(srcLabelX - 12 - 6, labelY + 2);
        helpOverlayClientSource.render(r, in);
        final String srcLabel = Component.m_237115_("purelog.settings.overlay.source").getString() + ":";
        r.drawText(srcLabel, srcLabelX, labelY, advSource ? 0xff00b4d8 : 0xffe0e0e0);
        final int srcLabelW = r.textWidth(srcLabel);
        final int ddX = srcLabelX + srcLabelW + 8;
        final boolean latestEnabled = editClient.isLatestLogMemoryEnabled();
        // Disable the first entry when latestLogMemory is off
        boolean[] disabled = new boolean[]{ !latestEnabled, false };
        overlayClientSourceDropdown.setDisabledFlags(disabled);
        overlayClientSourceDropdown.setBoundsAutoWidth(r, ddX, labelY - 1, cx + cw - ddX - 4);
        overlayClientSourceDropdown.render(r, in);
        // The width read after setBoundsAutoWidth places the warning 8 px to the right of the
        // dropdown.
        final int ddW = overlayClientSourceDropdown.width();
        // The stored source can still be LATEST while the memory log is off. This warning flags
        // that state next to the dropdown.
        if (editClient.getOverlaySource() == LogOverlaySource.LATEST && !latestEnabled) {
            String warn = Component.m_237115_("purelog.settings.overlay.source.warn.latest").getString();
            int warnX = ddX + ddW + 8;
            r.drawText(warn, warnX, labelY + 4, 0xffffaa00);
        }
        y += Math.max(16, overlayClientSourceDropdown.openListHeight() + 16) + 4;
        // Position/Reset controls row
        helpOverlayClientPosition.setPosition(cx, y + 2);
        helpOverlayClientPosition.render(r, in);
        int posX = cx + 12 + 6;
        overlayClientPositionButton.setBoundsLeftAlignedMin(r, posX, y, 16, 60);
        overlayClientPositionButton.render(r, in);
        // The reset button follows 8 px right of the position button, using its own width and a
        // fixed height of 16.
        int resetX = posX + overlayClientPositionButton.width(r) + 8;
        int resetW = overlayClientResetButton.width(r);
        overlayClientResetButton.setBounds(resetX, y, resetW, 16);
        overlayClientResetButton.render(r, in);
        // This is 16 for the button row plus 4 of spacing.
        y += 20;
        y += 14; // Abstand nach letzter Bezeichnungszeile im Client-Block
        return y;
    }

    /**
     * Draws the server overlay options inside a framed box. The source selector is limited by the
     * mirrored server debug log.
     */
    private int renderOverlayServerBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        // Without server access the block draws nothing and returns y unchanged.
        if (!hasServerAccess()) return y;
        // Render Block nur, falls mindestens eine Server-Option sichtbar ist
        if (!anyVisible("overlayServerVisible","overlayServerFontScalePct","overlayServerTransparency","overlayServerWindowMinutes")) {
            return y;
        }
        // Abgeteilte Box für Server-Overlay mit Hintergrund
        final int serverBoxTop = y - 4;
        // The box starts 4 px above the subheading. Its height is known only after the position
        // row.
        final int serverBoxLeft = cx;
        final int serverBoxW = cw;
        final int innerCx = cx + 8;
        final int innerCw = cw - 16;
        // Subheading, dann Feldbeschreibung mit Switch, darunter weitere Felder
        y = renderCategorySubheadingText(r, innerCx, y, LangLabel.withLabel("purelog.settings.block.overlay", "purelog.gui.label.server"));
        // Erste Zeile im Server-Block: Overlay sichtbar (visibility) Server-Override
        y = renderSwitchRow(r, in, "overlayServerVisible", overlayServerVisibleSwitch, helpOverlayServerVisible, innerCx, y, innerCw, Component.m_237115_("purelog.settings.overlay.visible").getString());
        y = renderSliderRow(r, in, "overlayServerFontScalePct", overlayServerFontSlider, helpOverlayServerFont, innerCx, y, innerCw);
        y = renderSliderRow(r, in, "overlayServerTransparency", overlayServerTranspSlider, helpOverlayServerTransp, innerCx, y, innerCw);
        y = renderSliderRow(r, in, "overlayServerWindowMinutes", overlayServerWindowSlider, helpOverlayServerWindow, innerCx, y, innerCw);
        // Source selector
        final int labelY2 = y;
        final boolean advSource2 = isAdvanced("overlayServerSource");
        int srcLabelX2 = innerCx;
        if (advSource2) {
            int exX = innerCx;
            int exY = labelY2 + 2;
            r.drawTexture(ICON_EXTRA, exX, exY, 12, 12);
            srcLabelX2 += 12 + 4;
        }
        srcLabelX2 += 12 + 6;
        helpOverlayServerSource.setPosition(srcLabelX2 - 12 - 6, labelY2 + 2);
        helpOverlayServerSource.render(r, in);
        final String srcLabel2 = Component.m_237115_("purelog.settings.overlay.source").getString() + ":";
        r.drawText(srcLabel2, srcLabelX2, labelY2, advSource2 ? 0xff00b4d8 : 0xffe0e0e0);
        final int srcLabelW2 = r.textWidth(srcLabel2);
        final int ddX2 = srcLabelX2 + srcLabelW2 + 8;
        // Check if server debug log has content
        final boolean debugAvailable = ClientServerLogMirror.size("purelog-debug.log") > 0;
        boolean[] disabled2 = new boolean[]{ false, !debugAvailable };
        overlayServerSourceDropdown.setDisabledFlags(disabled2);
        overlayServerSourceDropdown.setBoundsAutoWidth(r, ddX2, labelY2 - 1, cx + cw - ddX2 - 4);
        overlayServerSourceDropdown.render(r, in);
        final int ddW2 = overlayServerSourceDropdown.width();
        // The server source is read from editServer, not editClient. The warning flags a
        // SERVER_DEBUG selection while the mirrored debug log is empty.
        if (editServer.getOverlayServerSource() == LogOverlaySource.SERVER_DEBUG && !debugAvailable) {
            String warn = Component.m_237115_("purelog.settings.overlay.source.warn.serverdebug").getString();
            int warnX = ddX2 + ddW2 + 8;
            r.drawText(warn, warnX, labelY2 + 4, 0xffffaa00);
        }
        y += Math.max(16, overlayServerSourceDropdown.openListHeight() + 16) + 4;
        // Position/Reset row
        helpOverlayServerPosition.setPosition(innerCx, y + 2);
        helpOverlayServerPosition.render(r, in);
        int posX2 = innerCx + 12 + 6;
        overlayServerPositionButton.setBoundsLeftAlignedMin(r, posX2, y, 16, 60);
        overlayServerPositionButton.render(r, in);
        int resetX2 = posX2 + overlayServerPositionButton.width(r) + 8;
        int resetW2 = overlayServerResetButton.width(r);
        overlayServerResetButton.setBounds(resetX2, y, resetW2, 16);
        overlayServerResetButton.render(r, in);
        y += 20;

        // Box zeichnen (nach Server-Block)
        final int serverBoxH = (y - serverBoxTop) + 2;
        // As in the log block, the box is drawn over the finished rows with a translucent fill.
        // Its height runs from 4 px above the subheading to 2 px below the position row.
        r.drawRect(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 0x302a6fb0);
        r.drawBorder(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 1, 0xFF60A5FA);
        y += 14; // Abstand nach letzter Bezeichnungszeile im Server-Block
        return y;
    }
}
