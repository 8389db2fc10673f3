package de.vallenix.purelog.gui.view.tab;
import de.vallenix.purelog.core.LangLabel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.UiVisibility;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/**
 * Settings tab with a category sidebar, a head holding Save / Discard / close buttons and one
 * content renderer per category.
 */
public final class SettingsTabView implements TabView {

    // -----------------------------------------------------------------------
    // Selection state (kept across frames)
    // -----------------------------------------------------------------------

    /** Editable working copy of the client settings; the widgets write directly into this object. */
    private LogSettings editClient = new LogSettings();

    /**
     * These boxes receive key and character input only while isPreviewActive() is true.
     */
    private final TextBoxWidget previewClientXBox = new TextBoxWidget();
    private final TextBoxWidget previewClientYBox = new TextBoxWidget();
    private final TextBoxWidget previewServerXBox = new TextBoxWidget();
    private final TextBoxWidget previewServerYBox = new TextBoxWidget();

    /**
     * These have no initializer and stay null until assigned. Code that reads them earlier must
     * check for null.
     */
    private SwitchWidget serverLogsLocalCacheSwitch;
    private SliderWidget notAusThresholdSlider;
    private SliderWidget serverNotAusThresholdSlider;
    private SwitchWidget latestLogReductionSwitch;
    private SwitchWidget purelogLogReductionSwitch;
    private SwitchWidget filterStoreReductionSwitch;
    private SwitchWidget rememberColumnSortSwitch;
    private SwitchWidget persistDropdownSelectionsSwitch;
    // Pseudo-mod rows for the client section.
    private final List<PseudoModRow> pseudoModRows = new ArrayList<>();
    // Pseudo-mod rows for the server section.
    private final List<PseudoModRow> serverPseudoModRows = new ArrayList<>();

    /** Single text-input row paired with its dirty flag. */
    private static final class PseudoModRow {
        final TextBoxWidget box = new TextBoxWidget();
        boolean dirty = false;
    }

    private DropdownWidget filterListProfileStatusDropdown;
    private DropdownWidget filterListUserStatusDropdown;

    private final HelpIconWidget helpLatestReduction = new HelpIconWidget();
    private final HelpIconWidget helpPurelogReduction = new HelpIconWidget();
    private final HelpIconWidget helpFilterStoreReduction = new HelpIconWidget();
    private final HelpIconWidget helpRememberColumnSort = new HelpIconWidget();
    private final HelpIconWidget helpPersistDropdownSelections = new HelpIconWidget();
    // Popup dialogs for editing and switching profiles.
    private final ProfileEditDialog profileEditDialog = new ProfileEditDialog();
    private final ProfileSwitchDialog profileSwitchDialog = new ProfileSwitchDialog();
    private final HelpIconWidget helpServerLogsLocalCache = new HelpIconWidget();

    /** Active sidebar category key. */
    private String activeCategory = "general";

    // Hitboxes of the head's action buttons, recorded while drawing so that mouse-click
    // hit-tests match what was just drawn.
    private int headCloseX, headCloseY, headCloseW, headCloseH;
    private int headSaveX, headSaveY, headSaveW, headSaveH;
    private int headDiscardX, headDiscardY, headDiscardW, headDiscardH;

    // -----------------------------------------------------------------------
    // Input routing
    // -----------------------------------------------------------------------

    @Override
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        // Ctrl keys go to the first owner in a fixed order: edit dialog, switch dialog, preview
        // boxes, then pseudo-mod rows. An open switch dialog swallows every Ctrl key.
        if (profileEditDialog.isOpen()) return profileEditDialog.keyPressedWithCtrl(key, in);
        if (profileSwitchDialog.isOpen()) return true;
        if (isPreviewActive()) {
            if (previewClientXBox.isFocused() && previewClientXBox.keyPressedWithCtrl(key, in)) return true;
            if (previewClientYBox.isFocused() && previewClientYBox.keyPressedWithCtrl(key, in)) return true;
            if (previewServerXBox.isFocused() && previewServerXBox.keyPressedWithCtrl(key, in)) return true;
            if (previewServerYBox.isFocused() && previewServerYBox.keyPressedWithCtrl(key, in)) return true;
            // While the preview is active, Ctrl keys count as handled even if no preview box took
            // them. The settings content below never sees them.
            return true;
        }
        // Rows of a disabled pseudo-mod feature receive nothing, even while focused.
        if (editClient.isLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : pseudoModRows) {
                if (row.box.isFocused() && row.box.keyPressedWithCtrl(key, in)) return true;
            }
        }
        // realServerNew() may return null; the server rows then receive no input.
        ServerLogSettings srvCtrl = realServerNew();
        if (srvCtrl != null && srvCtrl.isServerLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : serverPseudoModRows) {
                if (row.box.isFocused() && row.box.keyPressedWithCtrl(key, in)) return true;
            }
        }
        return false;
    }

    /**
     * Same routing order as the Ctrl path. The Not Aus sliders in edit mode come ahead of the
     * pseudo-mod rows.
     */
    @Override
    public boolean charTyped(char c, int mods) {
        if (profileEditDialog.isOpen()) return profileEditDialog.charTyped(c, mods);
        if (profileSwitchDialog.isOpen()) return true;
        if (isPreviewActive()) {
            if (previewClientXBox.isFocused() && previewClientXBox.charTyped(c)) return true;
            if (previewClientYBox.isFocused() && previewClientYBox.charTyped(c)) return true;
            if (previewServerXBox.isFocused() && previewServerXBox.charTyped(c)) return true;
            if (previewServerYBox.isFocused() && previewServerYBox.charTyped(c)) return true;
            // Unlike the Ctrl path, a character that no preview box takes is reported as not
            // handled.
            return false;
        }
        // An editing slider gets characters before any pseudo-mod row, so typing reaches the value
        // being edited.
        if (notAusThresholdSlider.isEditing() && notAusThresholdSlider.charTyped(c)) return true;
        if (serverNotAusThresholdSlider.isEditing() && serverNotAusThresholdSlider.charTyped(c)) return true;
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

    /**
     * With the preview active, only the four preview boxes count as focused text input.
     */
    @Override
    public boolean isTextFieldFocused() {
        // An open profile edit dialog owns keyboard focus.
        if (profileEditDialog.isOpen()) return profileEditDialog.isTextFieldFocused();
        if (isPreviewActive()) {
            return previewClientXBox.isFocused() || previewClientYBox.isFocused()
                || previewServerXBox.isFocused() || previewServerYBox.isFocused();
        }
        for (PseudoModRow row : serverPseudoModRows) {
            if (row.box.isFocused()) return true;
        }
        // The sliders are null until assigned, hence the checks.
        return (notAusThresholdSlider != null && notAusThresholdSlider.isEditing())
            || (serverNotAusThresholdSlider != null && serverNotAusThresholdSlider.isEditing());
    }

    // -----------------------------------------------------------------------
    // Left-sidebar settings UI
    // -----------------------------------------------------------------------

    private static List<String> viewModeLabels() {
        // The order fixes the indices: 0 is simple and 1 is advanced.
        List<String> out = new ArrayList<>(2);
        out.add(Component.m_237115_("purelog.settings.view.mode.simple").getString());
        out.add(Component.m_237115_("purelog.settings.view.mode.advanced").getString());
        return out;
    }

    // ---- Mode-visibility helpers ---------------------------------------------------------
    // Visibility per key is delegated to `UiVisibility`.

    /** {@code true} if the named JSON key should be drawn under the current {@link LogSettings}'s {@code uiMode}. */
    private boolean visible(String fieldName) {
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
        // A null or empty argument yields false, which marks the category as not visible.
        if (fieldNames == null) return false;
        for (String f : fieldNames) {
            if (visible(f)) return true;
        }
        return false;
    }

    // ---- Sidebar with category filtering -------------------------------------------------

    private List<SettingsSidebar.Category> buildCategoryList() {
        // List order is the sidebar order. Each key must also have a
        // purelog.settings.category.<key> entry, because the sticky header builds its title from
        // the active key.
        List<SettingsSidebar.Category> out = new ArrayList<>();
        // General is always listed.
        out.add(new SettingsSidebar.Category("general", "purelog.settings.category.general", true));

        boolean overlayVisible = anyVisible(
            "overlayVisible", "overlayFontScalePct", "overlayTransparency", "overlayWindowMinutes",
            "overlayClientShowFilterHits",
            "overlayServerVisible", "overlayServerFontScalePct", "overlayServerTransparency",
            "overlayServerWindowMinutes", "overlayServerSource");
        out.add(new SettingsSidebar.Category("overlay", "purelog.settings.category.overlay", overlayVisible));

        // Not Aus is always listed.
        out.add(new SettingsSidebar.Category("notaus", "purelog.settings.category.notaus", true));

        boolean perfVisible = anyVisible(
            "latestLogReductionEnabled",
            "purelogLogReductionEnabled", "filterStoreReductionEnabled");
        // This flag depends only on the three client switches. The server reduction row is not
        // counted.
        out.add(new SettingsSidebar.Category("performance", "purelog.settings.category.performance", perfVisible));

        boolean filterVisible = anyVisible("filterListProfileStatusFilter", "filterListUserStatusFilter",
            "rememberColumnSort");
        out.add(new SettingsSidebar.Category("filterlists", "purelog.settings.category.filterlists", filterVisible));

        boolean logDetectionVisible = anyVisible("logDetectionJarScanEnabled", "logDetectionBackfillModEnabled");
        out.add(new SettingsSidebar.Category("logdetection", "purelog.settings.category.logdetection",
            logDetectionVisible));

        // Dashboard is currently listed as hidden.
        boolean dashboardVisible = false;
        out.add(new SettingsSidebar.Category("dashboard", "purelog.settings.category.dashboard",
            dashboardVisible));

        return out;
    }

    /**
     * Settings head pinned at the top of the settings tab: close (X) button on the right, Discard
     * to its left and Save left of Discard. Save and Discard are dimmed and show no hover while
     * nothing is dirty.
     */
    private void renderSettingsHead(GuiRenderer r, GuiInput in, int hx, int hy, int hw, int hh) {
        // Colors are ARGB; an alpha of 0x80 gives a half-transparent backdrop.
        r.drawRect(hx, hy, hw, hh, 0x80000000);
        r.drawRect(hx, hy + hh - 1, hw, 1, 0xFF404040);

        int pad = 6;
        int btnH = 16;
        int xW = 18;
        // Buttons are placed right to left starting from the X. Example: hx=0, hw=400 and hh=28
        // give xX=376 and xY=6, so the 16 px buttons sit vertically centered.
        int xX = hx + hw - pad - xW;
        int xY = hy + (hh - btnH) / 2;
        // Hitboxes are stored every frame from the same numbers used for drawing. A click test
        // therefore matches the last drawn position, even when label widths change with the
        // language.
        this.headCloseX = xX; this.headCloseY = xY; this.headCloseW = xW; this.headCloseH = btnH;
        boolean xHover = in.isMouseOver(xX, xY, xW, btnH);
        r.drawRect(xX, xY, xW, btnH, xHover ? 0xFF5A5A5A : 0xFF3A3A3A);
        r.drawBorder(xX, xY, xW, btnH, 1, 0xFF404040);
        r.drawCenteredText("X", xX + xW / 2, xY + (btnH - r.textHeight()) / 2, 0xFFFFFFFF);

        // Discard sits left of the X.
        String discardLabel = Component.m_237115_("purelog.settings.button.discard").getString();
        // 16 px of padding around the label and a 4 px gap to the next button. A 40 px label gives
        // discardW=56 and discardX=xX-60.
        int discardW = r.textWidth(discardLabel) + 16;
        int discardX = xX - 4 - discardW;
        this.headDiscardX = discardX; this.headDiscardY = xY; this.headDiscardW = discardW; this.headDiscardH = btnH;
        // Hover is ignored while nothing is dirty, so the disabled buttons never light up.
        boolean dirty = isDirty();
        boolean discardHover = dirty && in.isMouseOver(discardX, xY, discardW, btnH);
        r.drawRect(discardX, xY, discardW, btnH,
            !dirty ? 0xFF2A2A2A : discardHover ? 0xFF7A5A1E : 0xFF5A3A0E);
        r.drawBorder(discardX, xY, discardW, btnH, 1, 0xFF404040);
        r.drawCenteredText(discardLabel, discardX + discardW / 2,
            xY + (btnH - r.textHeight()) / 2, dirty ? 0xFFFFFFFF : 0xFF707070);

        // Save sits left of Discard.
        String saveLabel = Component.m_237115_("purelog.settings.button.save").getString();
        int saveW = r.textWidth(saveLabel) + 16;
        int saveX = discardX - 4 - saveW;
        this.headSaveX = saveX; this.headSaveY = xY; this.headSaveW = saveW; this.headSaveH = btnH;
        boolean saveHover = dirty && in.isMouseOver(saveX, xY, saveW, btnH);
        r.drawRect(saveX, xY, saveW, btnH,
            !dirty ? 0xFF2A2A2A : saveHover ? 0xFF2A7A2A : 0xFF1E5A1E);
        r.drawBorder(saveX, xY, saveW, btnH, 1, 0xFF404040);
        r.drawCenteredText(saveLabel, saveX + saveW / 2,
            xY + (btnH - r.textHeight()) / 2, dirty ? 0xFFFFFFFF : 0xFF707070);
    }

    /**
     * Renders the sticky (always-visible) category header at the top of the settings content
     * area, showing the active category's localized title.
     */
    private void renderStickyCategoryHeader(GuiRenderer r, int sx, int sy, int sw, int sh) {
        r.drawRect(sx, sy, sw, sh, 0x80000000);
        r.drawRect(sx, sy + sh - 1, sw, 1, 0xFF404040);
        // A key with no translation entry shows the raw key as the title.
        String titleKey = "purelog.settings.category." + activeCategory;
        String title = Component.m_237115_(titleKey).getString();
        r.drawText(title, sx + 10, sy + 6, 0xFFFFFFFF);
    }

    // ---- Per-category block renderers ----------------------------------------------------

    private int renderGeneralCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        // Each block renderer takes the top y and returns the y below what it drew. 14 px
        // separates blocks.
        int y = cy;
        // Profile sub-block.
        y = renderCategorySubheading(r, cx, y, "purelog.settings.block.profile");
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
     * The log block alone, without the profile and debug parts of the general category.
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
        int y = cy;
        y = renderOverlayClientBlock(r, in, cx, y, cw);
        y = renderOverlayServerBlock(r, in, cx, y, cw);
        y += 14;
        return y;
    }

    private int renderNotAusCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        y = renderNotAusBlock(r, in, cx, y, cw);
        y += 14;
        return y;
    }

    private int renderPerformanceCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        // Client-side reduction switches, rendered flat.
        if (visible("latestLogReductionEnabled")) {
            y = renderSwitchRow(r, in, "latestLogReductionEnabled", latestLogReductionSwitch,
                helpLatestReduction, cx, y, cw,
                Component.m_237115_("purelog.settings.reduction.latest").getString());
        }
        if (visible("purelogLogReductionEnabled")) {
            y = renderSwitchRow(r, in, "purelogLogReductionEnabled", purelogLogReductionSwitch,
                helpPurelogReduction, cx, y, cw,
                Component.m_237115_("purelog.settings.reduction.purelog").getString());
        }
        if (visible("filterStoreReductionEnabled")) {
            y = renderSwitchRow(r, in, "filterStoreReductionEnabled", filterStoreReductionSwitch,
                helpFilterStoreReduction, cx, y, cw,
                Component.m_237115_("purelog.settings.reduction.filterstore").getString());
        }
        // Server-side reduction group, visible only with server edit access. Drawn inside a
        // bordered box spanning the full content width.
        if (hasServerEditAccess() && visible("serverLogsReduced")) {
            y += 4;
            // The box top is taken after the 4 px step, so it equals the y on entry. The box is
            // drawn only after its content, because only then is its height known. Example: entry
            // y=100 and content ending at 140 give top=100 and height 42.
            int serverBoxTop = y - 4;
            int serverBoxLeft = cx;
            int serverBoxW = cw;
            // Inset content so the border has breathing room inside.
            int innerCx = cx + 8;
            // 8 px inset on each side.
            int innerCw = cw - 16;
            y = renderCategorySubheadingText(r, innerCx, y,
                LangLabel.withLabel("purelog.settings.block.performance", "purelog.gui.label.server"));
            y = renderSwitchRow(r, in, "serverLogsReduced", serverLogsLocalCacheSwitch,
                helpServerLogsLocalCache, innerCx, y, innerCw,
                Component.m_237115_("purelog.settings.serverlogs.reduced").getString());
            int serverBoxH = y - serverBoxTop + 2;
            // Because it is drawn after the rows, the translucent fill (alpha 0x30) lies over
            // them, not under them.
            r.drawRect(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 0x302A6FB0);
            r.drawBorder(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 1, 0xFF60A5FA);
            // Gap below the box border.
            y += 4;
        }
        y += 14;
        return y;
    }

    private int renderFilterListsCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        // Two stacked status-filter dropdowns.
        if (visible("filterListProfileStatusFilter")) {
            String label = Component.m_237115_("purelog.settings.filterlist.profile").getString();
            // The label drops 3 px to line up with the 16 px dropdown row.
            r.drawText(label, cx, y + 3, 0xFFE0E0E0);
            // Labels and selection are reapplied every frame from the working copy, so the
            // dropdown always reflects editClient.
            filterListProfileStatusDropdown.setLabels(filterListStatusLabels());
            filterListProfileStatusDropdown.setSelected(statusFilterIndex(editClient.getFilterListProfileStatusFilter()));
            // Dropdown starts 260 px right of the label column and fills the rest of the row.
            int dropX = cx + 260;
            // Example: cx=10 and cw=500 give dropX=270 and dropW=236, which leaves 4 px at the
            // right edge.
            int dropW = (cx + cw) - dropX - 4;
            filterListProfileStatusDropdown.setBoundsAutoWidth(r, dropX, y, dropW);
            filterListProfileStatusDropdown.render(r, in);
            // An open list pushes the later rows down by its own height so it does not cover them.
            // A list height of 0 gives a 20 px step; a 60 px list gives 80.
            y += Math.max(16, filterListProfileStatusDropdown.openListHeight() + 16) + 4;
        }
        if (visible("filterListUserStatusFilter")) {
            String label = Component.m_237115_("purelog.settings.filterlist.user").getString();
            r.drawText(label, cx, y + 3, 0xFFE0E0E0);
            filterListUserStatusDropdown.setLabels(filterListStatusLabels());
            filterListUserStatusDropdown.setSelected(statusFilterIndex(editClient.getFilterListUserStatusFilter()));
            // Same geometry as the profile dropdown above.
            filterListUserStatusDropdown.setBoundsAutoWidth(r, cx + 260, y, (cx + cw) - (cx + 260) - 4);
            filterListUserStatusDropdown.render(r, in);
            y += Math.max(16, filterListUserStatusDropdown.openListHeight() + 16) + 4;
        }
        // Persist dropdown selections switch, placed after the dropdowns.
        if (visible("persistDropdownSelections")) {
            y = renderSwitchRow(r, in, "persistDropdownSelections", persistDropdownSelectionsSwitch,
                helpPersistDropdownSelections, cx, y, cw,
                Component.m_237115_("purelog.settings.persistdropdowns").getString());
        }
        // Remember column sort switch.
        if (visible("rememberColumnSort")) {
            y = renderSwitchRow(r, in, "rememberColumnSort", rememberColumnSortSwitch,
                helpRememberColumnSort, cx, y, cw,
                Component.m_237115_("purelog.settings.remembercolumnsort").getString());
        }
        y += 14;
        return y;
    }
}
