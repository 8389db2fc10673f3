package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerAccess;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.SimulationState;
import de.vallenix.purelog.core.UiVisibility;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class SettingsTabView implements TabView {

    private static final ResourceLocation ICON_EXTRA =
            new ResourceLocation("purelog", "textures/gui/extrasettings.png");

    /**
     * Pending client edits; dirty markers compare this against realClient().
     */
    private LogSettings editClient = new LogSettings();
    private SwitchWidget notAusSwitch;
    private SliderWidget notAusWindowSlider;
    private SliderWidget notAusThresholdSlider;
    private SwitchWidget serverNotAusSwitch;
    private SliderWidget serverNotAusWindowSlider;
    private SliderWidget serverNotAusThresholdSlider;
    private SwitchWidget debugReportSwitch;
    private DropdownWidget debugReportTargetDropdown;
    /**
     * This stays null until a server snapshot is taken; while it is null, no server field is ever
     * shown as dirty.
     */
    private ServerLogSettings serverSettingsSnapshot = null;

    // not-aus help icons (client + server)
    private final HelpIconWidget helpNotAusStatus = new HelpIconWidget();
    private final HelpIconWidget helpServerNotAusStatus = new HelpIconWidget();
    private final HelpIconWidget helpNotAusWindow = new HelpIconWidget();


    private final HelpIconWidget helpNotAusThreshold = new HelpIconWidget();
    private final HelpIconWidget helpServerNotAusWindow = new HelpIconWidget();
    private final HelpIconWidget helpServerNotAusThreshold = new HelpIconWidget();

    // debug help icon
    private final HelpIconWidget helpDebug = new HelpIconWidget();

    private int renderNotAusBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        r.drawText(Component.m_237115_("purelog.settings.notaus.client").getString(), cx, y, -1); y += 14;
        y = renderNotAusSwitchRow(r, in, notAusSwitch, helpNotAusStatus, cx, y, cw, Component.m_237115_("purelog.settings.notaus.status").getString(), "notAusActive");
        if (visible("notAusWindowMinutes")) { y = renderSliderRow(r, in, "notAusWindowMinutes", notAusWindowSlider, helpNotAusWindow, cx, y, cw); }
        if (visible("notAusThreshold")) { y = renderSliderRow(r, in, "notAusThreshold", notAusThresholdSlider, helpNotAusThreshold, cx, y, cw); }
        y += 6;
        // Without server access the server box is skipped, but 14px is still added so the next
        // block starts the same gap below as it does after the box.
        if (!hasServerAccess()) { y += 14; return y; }
        // The top sits 2px above the server header.
        int serverBoxTop = y - 2;
        int serverBoxLeft = cx;
        int serverBoxW = cw;
        int innerCx = cx + 8;
        int innerCw = cw - 16;
        r.drawText(Component.m_237115_("purelog.settings.notaus.server").getString(), innerCx, y, 0xFF60A5FA); y += 14;
        y = renderNotAusSwitchRow(r, in, serverNotAusSwitch, helpServerNotAusStatus, innerCx, y, innerCw, Component.m_237115_("purelog.settings.notaus.status").getString(), "serverNotAusActive");
        if (visible("serverNotAusWindowMinutes")) { y = renderSliderRow(r, in, "serverNotAusWindowMinutes", serverNotAusWindowSlider, helpServerNotAusWindow, innerCx, y, innerCw); }
        if (visible("serverNotAusThreshold")) { y = renderSliderRow(r, in, "serverNotAusThreshold", serverNotAusThresholdSlider, helpServerNotAusThreshold, innerCx, y, innerCw); }
        // The box is drawn after its rows because its height is only known once they are laid out.
        // It reaches 2px above the header and 2px below the last row; for example, y going from
        // 100 to 150 gives top 98 and height 54.
        int serverBoxH = (y - serverBoxTop) + 2;
        // The fill alpha is 0x30, so the box is drawn over the rows but stays translucent and the
        // text remains readable.
        r.drawRect(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 0x302A6FB0);
        r.drawBorder(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 1, 0xFF60A5FA);
        y += 14;
        return y;
    }

    /**
     * Unlike renderSwitchRow, this row is always enabled, skips the visibility and advanced
     * checks, and draws the help icon before the dirty marker.
     */
    private int renderNotAusSwitchRow(GuiRenderer r, GuiInput in, SwitchWidget sw, HelpIconWidget help, int cx, int cy, int cw, String label, String fieldName) {
        if (sw == null) return cy;
        sw.setEnabled(true);
        int x = cx;
        if (help != null) { help.setPosition(x, cy + 2); help.render(r, in); x += 18; }
        String dirtyMarker = "•";
        int dirtyReserveW = r.textWidth(dirtyMarker) + 2;
        boolean dirty = isOptionDirty(fieldName);
        if (dirty) { r.drawText(dirtyMarker, x, cy + 2, 0xFFFF8C00); }
        // The marker width is reserved even when the field is clean, so the label does not shift
        // when the field becomes dirty.
        x += dirtyReserveW;
        r.drawText(label, x, cy + 2, 0xFFE0E0E0);
        int labelW = r.textWidth(label);
        int swX = x + labelW + 8;
        sw.setPosition(swX, cy);
        sw.render(r, in);
        String stateText = sw.value() ? "AN" : "AUS";
        // The state text is placed 6px past an assumed 32px switch width, not sw.width().
        r.drawText(stateText, swX + 32 + 6, cy + 4, sw.stateTextColor());
        return cy + Math.max(16, sw.height()) + 4;
    }

    private int renderDebugBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        y = renderBlockHeader(r, cx, y, "purelog.settings.block.debug");
        y = renderSwitchRow(r, in, "debugReportEnabled", debugReportSwitch, helpDebug, cx, y, cw, Component.m_237115_("purelog.settings.debug.title").getString());
        // This reads the edited copy, so the target dropdown appears or disappears as soon as the
        // switch is toggled.
        if (editClient.isDebugReportEnabled()) {
            String label = Component.m_237115_("purelog.settings.debug.target").getString();
            int labelX = drawDirtyMarkerIfNeeded(r, "debugReportTarget", cx, y + 3);
            r.drawText(label, labelX, y + 3, 0xFFE0E0E0);
            int labelW = r.textWidth(label);
            int ddX = cx + labelW + 8;
            debugReportTargetDropdown.setBoundsAutoWidth(r, ddX, y, cx + cw - ddX - 4);
            debugReportTargetDropdown.render(r, in);
            // The row grows by the open list height, so an expanded dropdown pushes later rows
            // down instead of covering them.
            y += Math.max(16, debugReportTargetDropdown.openListHeight() + 16) + 4;
        }
        y += 14;
        return y;
    }

    /**
     * Compares the live server settings with the snapshot. It reports false when either one is
     * null or the name is not a server field, so server dirty markers stay off until a snapshot
     * exists.
     */
    private boolean isServerOptionDirty(String fieldName) {
        if (fieldName == null) return false;
        ServerLogSettings realSrv = realServerNew();
        ServerLogSettings snap = this.serverSettingsSnapshot;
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
        // Server fields are checked first; names that belong to neither set fall through to false,
        // and so does everything when the client settings or edit copy are null.
        if (isServerOptionDirty(fieldName)) return true;
        LogSettings c = realClient();
        if (c == null) return false;
        LogSettings e = this.editClient;
        if (e == null) return false;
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
            case "overlayServerVisible" -> c.isOverlayServerVisible() != e.isOverlayServerVisible();
            case "overlayServerFontScalePct" -> c.getOverlayServerFontScalePct() != e.getOverlayServerFontScalePct();
            case "overlayServerTransparency" -> c.getOverlayServerTransparency() != e.getOverlayServerTransparency();
            case "overlayServerWindowMinutes" -> c.getOverlayServerWindowMinutes() != e.getOverlayServerWindowMinutes();
            case "overlayServerSource" -> c.getOverlayServerSource() != e.getOverlayServerSource();
            case "notAusActive" -> c.isNotAusActive() != e.isNotAusActive();
            case "notAusWindowMinutes" -> c.getNotAusWindowMinutes() != e.getNotAusWindowMinutes();
            case "notAusThreshold" -> c.getNotAusThreshold() != e.getNotAusThreshold();
            default -> false;
        };
    }

    /**
     * Unlike the row helpers, this shifts x only when a marker is drawn, so the label moves when
     * its field turns dirty.
     */
    private int drawDirtyMarkerIfNeeded(GuiRenderer r, String fieldName, int x, int y) {
        if (!isOptionDirty(fieldName)) return x;
        String marker = "•";
        r.drawText(marker, x, y, 0xFFFF8C00);
        return x + r.textWidth(marker) + 2;
    }

    private static boolean isDevModeActive() {
        PureLog mod = PureLog.getInstance();
        if (mod != null && mod.getClientLogSettings() != null) return mod.getClientLogSettings().isDevMode();
        return false;
    }

    /**
     * Any Throwable from the client lookup counts as no access. A known ClientServerAccess answer
     * takes precedence, and the simulation state is used only when none is known.
     */
    private static boolean hasServerAccess() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.m_91403_() == null || mc.m_91090_()) return false;
        } catch (Throwable ignored) {
            return false;
        }
        if (ClientServerAccess.isKnown()) return ClientServerAccess.hasServerAccess();
        PureLog mod = PureLog.getInstance();
        if (mod == null) return false;
        SimulationState sim = mod.getSimulation();
        return sim != null && sim.hasServerAccess();
    }

    private void renderResetButtonInline(GuiRenderer r, GuiInput in, SliderWidget sl, ButtonWidget btn, int cx, int cy, int cw) {
        if (btn == null) return;
        if (sl == null) return;
        // Assumes the slider begins 18px after cx. For example, cx 10, cw 200 and maxWidth 150
        // give a slider from 28 to 178, with the button at 186.
        int sliderX = cx + 12 + 6;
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
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // Splitting on single spaces means a word wider than maxWidth still gets a line of its own
        // and overflows; it is never broken. Null or empty text gives an empty list.
        String[] words = text.split(" ");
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
        return out;
    }

    // Draw word-wrapped text at x,y within maxWidth; returns pixel height used
    private int drawWrappedText(GuiRenderer r, String text, int x, int y, int maxWidth, int color) {
        if (text == null || text.isEmpty()) return 0;
        int lineH = r.textHeight() + 2;
        // Text that fits is drawn as one line without splitting.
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
        // The height is the line count times textHeight + 2; for example, three lines at
        // textHeight 9 give 33.
        return lineY - y; // pixels used
    }

    private boolean isGreyedOut(String fieldName) {
        if (fieldName == null) return false;
        return switch (fieldName) {
            // Client backfill dependents follow the edited value, so they grey out as soon as
            // backfill is switched off, before anything is applied. Server dependents follow the
            // live server settings and are never greyed when those are null.
            case "backfillBlockify", "logDetectionBackfillModEnabled" -> !this.editClient.isLatestLogBackfillEnabled();
            case "serverBackfillBlockify", "serverLogDetectionBackfillModEnabled" -> {
                ServerLogSettings srv = realServerNew();
                yield srv != null && !srv.isServerLatestLogBackfillEnabled();
            }
            default -> false;
        };
    }

    private int renderSwitchRow(GuiRenderer r, GuiInput in, String fieldName, SwitchWidget sw, HelpIconWidget help, int cx, int cy, int cw, String label) {
        // Rows without a switch, and hidden rows, return cy unchanged and take no vertical space.
        if (sw == null) return cy; if (!visible(fieldName)) return cy;
        boolean adv = UiVisibility.isAutoAdvanced(fieldName);
        int x = cx;
        if (adv) { r.drawTexture(ICON_EXTRA, x, cy + 2, 12, 12); x += 16; }
        String dirtyMarker = "•";
        int dirtyReserveW = r.textWidth(dirtyMarker) + 2;
        boolean dirty = isOptionDirty(fieldName);
        if (dirty) { r.drawText(dirtyMarker, x, cy + 2, 0xFFFF8C00); }
        x += dirtyReserveW;
        if (help != null) { help.setPosition(x, cy + 2); help.render(r, in); x += 18; }
        int switchReserve = 72;
        // The label gets at least 60px even if that overruns the switch. For example, cx 0, cw 300
        // and x 34 leave 300 - 34 - 72 - 8 = 186.
        int availableForLabel = Math.max(60, cx + cw - x - switchReserve - 8);
        int labelH = drawWrappedText(r, label, x, cy + 2, availableForLabel, adv ? 0xFF00B4D8 : 0xFFE0E0E0);
        // The switch goes after the label's width, capped at the wrap width, so a wrapped label
        // keeps the switch inside the row.
        int labelW = Math.min(availableForLabel, r.textWidth(label));
        int swX = x + labelW + 8;
        sw.setPosition(swX, cy);
        sw.setEnabled(!isGreyedOut(fieldName));
        sw.render(r, in);
        String stateText = sw.value() ? "AN" : "AUS";
        r.drawText(stateText, swX + 32 + 6, cy + 4, sw.stateTextColor());
        // The row is as tall as the wrapped label when that exceeds the switch.
        int rowH = Math.max(Math.max(16, sw.height()), labelH);
        return cy + rowH + 4;
    }

    private int renderSliderRow(GuiRenderer r, GuiInput in, String fieldName, SliderWidget sl, HelpIconWidget help, int cx, int cy, int cw) {
        if (sl == null) return cy; if (!visible(fieldName)) return cy;
        boolean adv = UiVisibility.isAutoAdvanced(fieldName);
        int x = cx;
        if (adv) { r.drawTexture(ICON_EXTRA, x, cy + 2, 12, 12); x += 16; }
        String dirtyMarker = "•";
        int dirtyReserveW = r.textWidth(dirtyMarker) + 2;
        boolean dirty = isOptionDirty(fieldName);
        if (dirty) { r.drawText(dirtyMarker, x, cy + 2, 0xFFFF8C00); }
        x += dirtyReserveW;
        // The help icon does not advance x; the slider starts 18px further on (12 for the icon
        // plus 6 gap).
        if (help != null) { help.setPosition(x, cy + 2); help.render(r, in); }
        int sliderX = x + 12 + 6;
        int sliderMax = sl.maxWidth();
        // The slider width is capped both by the space left in the row and by the slider's own
        // maximum.
        int sliderW = Math.min(cw - (sliderX - cx), sliderMax);
        int sliderH = 22;
        // Configure appearance based on advanced flag
        sl.setLabelColor(adv ? 0xFF00B4D8 : 0xFFE0E0E0);
        sl.setValueColor(0xFFFFFFFF);
        sl.setBounds(sliderX, cy, sliderW, sliderH);
        sl.render(r, in);
        // Every visible slider row has a fixed height of 28px: the 22px slider plus a 6px gap.
        return cy + sliderH + 4 + 2;
    }

    /**
     * A fixed sum rather than a measurement: it comes to 914 pixels, or 974 in dev mode, whatever
     * rows are hidden and whether server access exists. Any change to row or block heights in the
     * render methods has to be mirrored here by hand.
     */
    private int estimateContentHeight(GuiRenderer r) {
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
        // Dev mode adds one more 60px block.
        if (isDevModeActive()) { h += 26; h += 20; h += 14; }
        h += 20;
        return h;
    }

}
