package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public final class SettingsTabView implements TabView {

    // ==================== Layout ====================

    private final ScrollbarWidget scrollbar = new ScrollbarWidget();
    /**
     * Working copy the widgets edit. The live values are read separately from
     * PureLog.getClientLogSettings().
     */
    private LogSettings editClient = new LogSettings();
    /**
     * Translation key of the status message. Null means no message is shown.
     */
    private String statusKey = null;
    /**
     * Time base for the status fade, in epoch milliseconds as returned by
     * System.currentTimeMillis().
     */
    private long statusSetAtMs = 0L;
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
    private final List<PseudoModRow> pseudoModRows = new ArrayList<>();
    private ButtonWidget pseudoModAddButton;
    private ScrollbarWidget pseudoModScrollbar;
    private SwitchWidget serverLogTimestampMillisSwitch;
    private SwitchWidget serverLogDetectionJarScanSwitch;
    private SwitchWidget serverLogDetectionBackfillModSwitch;
    private SwitchWidget serverLogDetectionPseudoModsSwitch;
    private SwitchWidget serverBackfillBlockifySwitch;
    private final List<PseudoModRow> serverPseudoModRows = new ArrayList<>();
    private ButtonWidget serverPseudoModAddButton;
    private ScrollbarWidget serverPseudoModScrollbar;
    /**
     * Per-row hit areas for the server rows' delete buttons. Indices match positions in
     * serverPseudoModRows.
     */
    private final int[] serverRowDelX = new int[512];
    private final int[] serverRowDelY = new int[512];
    private int serverRowDelW = 12;
    private int serverRowDelH = 12;
    private final int[] serverRowEditX = new int[512];
    private final int[] serverRowEditY = new int[512];
    private int serverRowEditW = 12;
    private int serverRowEditH = 12;
    private DropdownWidget filterListProfileStatusDropdown;
    private DropdownWidget filterListUserStatusDropdown;
    private DropdownWidget viewModeDropdown;
    private DropdownWidget profileDropdown;
    private ButtonWidget profileEditButton;
    private ButtonWidget profileNewButton;
    /**
     * Visibility flags keep the profile buttons from taking clicks while they are not shown.
     */
    private boolean profileEditButtonVisible = false;
    private boolean profileNewButtonVisible = false;
    private boolean profileEditMode = false;
    private final ProfileEditDialog profileEditDialog = new ProfileEditDialog();
    private final ProfileSwitchDialog profileSwitchDialog = new ProfileSwitchDialog();
    private SettingsSidebar sidebar;
    /**
     * Compared by string in mouseClicked. A name without its own block gets scrollbar-only
     * handling.
     */
    private String activeCategory = "general";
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
    /**
     * Per-row hit areas for the client rows' delete buttons. Indices match positions in
     * pseudoModRows.
     */
    private final int[] rowDelX = new int[512];
    private final int[] rowDelY = new int[512];
    private int rowDelW = 12;
    private int rowDelH = 12;
    private final int[] rowEditX = new int[512];
    private final int[] rowEditY = new int[512];
    private int rowEditW = 12;
    private int rowEditH = 12;

    // Status-Meldung unten mittig; nach 2 s blendet sie in 500 ms aus.
    private void renderStatus(GuiRenderer renderer, int x, int y, int w, int h) {
        if (statusKey == null) return;
        long age = System.currentTimeMillis() - statusSetAtMs;
        // The message is cleared here on the first render after 2500 ms, so an expired key never
        // lingers once a frame has been drawn.
        if (age >= 2500L) {
            statusKey = null;
            return;
        }
        int alpha;
        if (age > 2000L) {
            long rest = 2500L - age;
            // Linear fade over the last 500 ms. At age 2250, rest is 250 and alpha is 250 * 255 /
            // 500 = 127. At age 2499, alpha is 0.
            alpha = (int) (rest * 255L / 500L);
        } else {
            alpha = 255;
        }
        String text = Component.m_237115_(statusKey).getString();
        // The alpha goes into the top byte of the ARGB value, so alpha 127 gives 0x7F101010. At
        // alpha 255 the int is negative, which is still the intended bit pattern.
        int bgArgb = alpha << 24 | 0x101010;
        int textArgb = alpha << 24 | 0xffd060;
        int borderArgb = alpha << 24 | 0xffffff;
        int cx = x + w / 2;
        // The box is centred horizontally and its centre sits 24 px above the bottom edge.
        int cy = y + h - 24;
        // The 16 px and 10 px extra give 8 px side padding and 5 px top padding, matching the text
        // offset below.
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

        // A null switch means the widgets have not been built yet. Nothing is consumed, because
        // the category blocks below dereference many widgets without null checks.
        if (latestFileSwitch == null) return false;

        // Sidebar-Klicks zuerst (Kategorie-Wahl).
        if (sidebar != null && sidebar.mouseClicked(input)) return true;

        // Header-Buttons.
        if (input.wasLeftClick(headCloseX, headCloseY, headCloseW, headCloseH)) {
            requestCloseSettings();
            return true;
        }
        // Save and discard only have hit areas while there are unsaved changes. When clean, a
        // click there falls through to the widgets.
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
            profileEditDialog.mouseClicked(input, renderer);
            return true;
        }
        if (profileSwitchDialog.isOpen()) {
            profileSwitchDialog.mouseClicked(input);
            return true;
        }

        // Tab-abhaengig: nur die editierbaren Widgets der aktiven Kategorie klicken.
        if ("general".equals(activeCategory)) {
            if (viewModeDropdown != null && viewModeDropdown.mouseClicked(input)) return true;
            if (profileDropdown != null && profileDropdown.mouseClicked(input)) return true;
            // The edit and new buttons only take clicks in dev mode outside edit mode, and only
            // when they were marked visible, so a hidden button cannot be hit.
            if (isDevModeActive() && !profileEditMode) {
                if (profileEditButtonVisible && profileEditButton.mouseClicked(input)) return true;
                if (profileNewButtonVisible && profileNewButton.mouseClicked(input)) return true;
            }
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
            if (scrollbar.mouseClicked(input)) return true;
            // Any click inside the tab counts as handled, even on empty space.
            return true; // Klick im Inhaltsbereich geschluckt (kein Durchschlag auf andere Widgets)
        }

        if ("overlay".equals(activeCategory)) {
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

        if ("notaus".equals(activeCategory)) {
            // After the switch toggles, the edited value, the live setting and the filter's block
            // state are logged for comparison. The click is consumed either way.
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
            if (serverNotAusSwitch.mouseClicked(input)) return true;
            if (notAusWindowSlider.mouseClicked(input)) return true;
            if (notAusThresholdSlider.mouseClicked(input)) return true;
            if (serverNotAusWindowSlider.mouseClicked(input)) return true;
            if (serverNotAusThresholdSlider.mouseClicked(input)) return true;
            if (notAusThresholdSlider.isEditing() && notAusThresholdSlider.mouseClicked(input)) return true;
            if (serverNotAusThresholdSlider.isEditing() && serverNotAusThresholdSlider.mouseClicked(input)) return true;
            if (scrollbar.mouseClicked(input)) return true;
            return true;
        }

        if ("logdetection".equals(activeCategory)) {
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
            if (pseudoEnabled && pseudoModAddButton != null && pseudoModAddButton.mouseClicked(input))
                return true;
            // Erst den Klick-Fokus aller sichtbaren Text-Boxen loesen, dann erst `mouseClicked`
            // an jede Reihe — sonst koennten zwei Reihen gleichzeitig "focused" liegen.
            if (pseudoEnabled) {
                // Empty rows are cleaned up before the focus pass, so the unfocus and click loops
                // only see the rows that remain.
                cleanupEmptyPseudoModRows();
                for (PseudoModRow row : pseudoModRows) row.box.setFocused(false);
                for (PseudoModRow row : pseudoModRows) {
                    if (row.box.mouseClicked(input, renderer)) return true;
                }
            }
            // Bounded by both the row count and the hit-box array length, so rows beyond the 512th
            // get no delete or edit hit area.
            for (int i = 0; i < pseudoModRows.size() && i < rowDelX.length; i++) {
                if (input.wasLeftClick(rowDelX[i], rowDelY[i], rowDelW, rowDelH)) {
                    // Loeschen nur bei aktivem Masterschalter.
                    if (!pseudoEnabled) return true;
                    // Pending text in all rows is committed to editClient before the clicked row
                    // is removed and the list is rebuilt.
                    applyPseudoModRowsToEditClient();
                    int removeIdx = i;
                    // The index is checked again after the commit, so removal is skipped if the
                    // list no longer holds that position.
                    if (removeIdx < pseudoModRows.size()) pseudoModRows.remove(removeIdx);
                    rebuildPseudoModRows();
                    return true;
                }
                if (input.wasLeftClick(rowEditX[i], rowEditY[i], rowEditW, rowEditH)) {
                    if (!pseudoEnabled) return true;
                    // An edit click leaves exactly the clicked row focused and clears focus on all
                    // others.
                    for (int j = 0; j < pseudoModRows.size(); j++) {
                        pseudoModRows.get(j).box.setFocused(j == i);
                    }
                    return true;
                }
            }
            if (pseudoEnabled && pseudoModScrollbar != null && pseudoModScrollbar.mouseClicked(input)) return true;
            // Server-Erkennung nur mit Server-Bearbeitungsrecht.
            if (hasServerEditAccess()) {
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
                // The server list is enabled by the live server settings, not by editClient. No
                // server settings (null) keeps the whole server list inert.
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
                for (int i = 0; i < serverPseudoModRows.size() && i < serverRowDelX.length; i++) {
                    if (input.wasLeftClick(serverRowDelX[i], serverRowDelY[i], serverRowDelW, serverRowDelH)) {
                        if (!srvPseudoEnabled) return true;
                        applyServerPseudoModRowsToServerSettings();
                        int removeIdx = i;
                        if (removeIdx < serverPseudoModRows.size()) serverPseudoModRows.remove(removeIdx);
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

        if ("performance".equals(activeCategory)) {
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

        if ("filterlists".equals(activeCategory)) {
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

        if ("dashboard".equals(activeCategory)) {
            if (scrollbar.mouseClicked(input)) return true;
            return true;
        }

        // Uebrige Kategorien: nur die Scrollbar.
        if (scrollbar.mouseClicked(input)) return true;
        // Categories without their own block, including unknown names, only expose the scrollbar.
        return true;
    }

    @Override
    public boolean mouseScrolled(GuiInput input, double delta) {
        // The wheel delta is inverted and scaled to 20 px per notch, so delta 1.0 gives a step of
        // -20 (up) and -1.0 gives +20. The cast truncates toward zero, so a delta of 0.04 gives a
        // step of 0.
        int step = (int) (-delta * 20);
        scrollbar.scrollBy(step);
        // The offset is read back from the scrollbar rather than computed here, so the field holds
        // the value the scrollbar actually applied after scrolling.
        scrollOffsetPx = scrollbar.offsetPx();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The edit dialog decides itself whether a key is consumed. The switch dialog always
        // consumes keys.
        if (profileEditDialog.isOpen()) return profileEditDialog.keyPressed(key, scan, mods);
        if (profileSwitchDialog.isOpen()) { profileSwitchDialog.keyPressed(key, scan, mods); return true; }
        if (isPreviewActive()) {
            // 257 and 335 are the GLFW codes for ENTER and numpad ENTER. In the preview, only
            // ENTER applies all X/Y boxes, and only while one of them is focused.
            if (key == 257 // ENTER
                    && (previewClientXBox.isFocused() || previewClientYBox.isFocused()
                        || previewServerXBox.isFocused() || previewServerYBox.isFocused())) {
                applyXYFromBoxes();
                return true;
            }
            if (previewClientXBox.isFocused() && previewClientXBox.keyPressed(key, mods)) return true;
            if (previewClientYBox.isFocused() && previewClientYBox.keyPressed(key, mods)) return true;
            if (previewServerXBox.isFocused() && previewServerXBox.keyPressed(key, mods)) return true;
            if (previewServerYBox.isFocused() && previewServerYBox.keyPressed(key, mods)) return true;
            // During the preview, keys the boxes did not take are reported unhandled.
            return false;
        }
        // Notaus-Schwellen-Eingabe wird nur weitergereicht, wenn die Box gerade im
        // Bearbeiten-Modus ist.
        if (notAusThresholdSlider.isEditing() && notAusThresholdSlider.keyPressed(key, mods)) return true;
        if (serverNotAusThresholdSlider.isEditing() && serverNotAusThresholdSlider.keyPressed(key, mods)) return true;
        // Pseudo-Mod-Textfelder: nur wenn Masterschalter aktiv.
        for (PseudoModRow row : pseudoModRows) {
            // The master switch is checked inside the loop, so when it is off no row receives
            // keys, even a focused one.
            if (!editClient.isLogDetectionPseudoModsEnabled()) break;
            if (row.box.isFocused() && row.box.keyPressed(key, mods)) {
                // The commit runs only after the focused box has accepted the key, so ENTER in an
                // unfocused row does nothing here.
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
        // Unhandled keys return false so they can reach other handlers.
        return false;
    }

}
