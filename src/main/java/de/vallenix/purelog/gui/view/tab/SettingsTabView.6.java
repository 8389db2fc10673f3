package de.vallenix.purelog.gui.view.tab;

import com.mojang.blaze3d.systems.RenderSystem;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Settings — Sidebar-Layout mit Kategorie-Navigation. */
public final class SettingsTabView implements TabView {

    private final ScrollbarWidget scrollbar = new ScrollbarWidget();
    /** Edit-Kopie der Client-LogSettings. */
    private LogSettings editClient = new LogSettings();

    private int scrollOffsetPx = 0;
    private int contentY;
    private int contentH;
    private int contentW;
    /**
     * 0 means "not measured yet" and makes render fall back to the estimated height.
     */
    private int lastContentHeight = 0;
    /**
     * Panel bounds from the last render, used for the scissor calculation.
     */
    private int parentX,
            parentY,
            parentW,
            parentH;
    /** Queue eines "Zu X springen"-Hops — wird zu Beginn des Renders konsumiert. */
    private String pendingAnchor = null;
    /**
     * Stays true once any anchor has been processed; it is never cleared here.
     */
    private boolean anchorConsumed = false;

    // ---------------- Help-Icons pro Feld ----------------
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
    /** Tooltip-Icon für die Server-Pseudo-Mod-Sektion. */
    private final HelpIconWidget helpServerLogDetectionPseudoMods = new HelpIconWidget();

    private final HelpIconWidget helpBackfillBlockify = new HelpIconWidget();
    private final HelpIconWidget helpServerBackfillBlockify = new HelpIconWidget();
    /** Status-Anzeige des aktuellen Profil-Filterlisten-Slots. */
    private final HelpIconWidget helpFilterListProfileStatus = new HelpIconWidget();
    /** Position-Anzeige im User-Speicher. */
    private final HelpIconWidget helpFilterListUserStatus = new HelpIconWidget();
    /** Form-Edit des Profils aktiv? */
    private boolean profileEditMode = false;
    /** Edit-Dialog für Profil-Daten. */
    private final ProfileEditDialog profileEditDialog = new ProfileEditDialog();
    /** Mini-Modal für Profil-Aktionen; eine wiederverwendete Instanz. */
    private final ProfileSwitchDialog profileSwitchDialog = new ProfileSwitchDialog();
    private final HelpIconWidget helpLatest = new HelpIconWidget();
    private final HelpIconWidget helpLatestMemory = new HelpIconWidget();
    private final HelpIconWidget helpFilterLatest = new HelpIconWidget();
    private final HelpIconWidget helpPurelog = new HelpIconWidget();
    private final HelpIconWidget helpBackfill = new HelpIconWidget();
    private final HelpIconWidget helpAppend = new HelpIconWidget();
    private final HelpIconWidget helpRotate = new HelpIconWidget();
    private final HelpIconWidget helpKeepDays = new HelpIconWidget();
    private final HelpIconWidget helpLogViewFont = new HelpIconWidget();
    /** Toggle-Icon für den reduzierten Lokal-Cache der Server-Logs. */
    private final HelpIconWidget helpServerLogsLocalCache = new HelpIconWidget();
    /** Client-Logs Lokal-Cache Toggle-Icon. */
    private final HelpIconWidget helpClientLogsLocalCache = new HelpIconWidget();
    /** Server-Logs Lokal-Cache beim Beenden loeschen Toggle-Icon. */
    private final HelpIconWidget helpServerLogsLocalCacheDelete = new HelpIconWidget();

    /** Overlay-Settings je Slot (Client / Server). */
    private final HelpIconWidget helpOverlayClientVisible       = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientFont          = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientTransp        = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientWindow        = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientSource        = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientPosition      = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientFilterHits    = new HelpIconWidget();
    private final HelpIconWidget helpOverlayClientExceptionSaved = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerVisible       = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerFont          = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerTransp        = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerWindow        = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerSource        = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerPosition      = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerFilterHits    = new HelpIconWidget();
    private final HelpIconWidget helpOverlayServerExceptionSaved = new HelpIconWidget();

    /** Registry aller Help-Icons für Reset pro Frame. */
    private final List<HelpIconWidget> allHelpIcons = new ArrayList<>();

    /** Sidebar-Navigation (links). */
    private SettingsSidebar sidebar;
    /** Aktuelle aktive Kategorie-ID. */
    private String activeCategory = "general";

    @Override
    public void render(
            GuiRenderer r,
            GuiInput in,
            int x,
            int y,
            int w,
            int h,
            float partialTicks) {
        // Must run before anything below reads editClient, including the mode switch value passed
        // to the sidebar.
        ensureEditCopy();
        syncActiveProfileWithEditClient();
        parentX = x;
        parentY = y;
        parentW = w;
        parentH = h;
        // Half-transparent black background behind the whole panel.
        r.drawRect(x, y, w, h, 0x80000000);
        r.drawBorder(x, y, w, h, 1, 0xFF404040);

        // Help-Icon-Frame reset.
        for (HelpIconWidget icon : allHelpIcons) icon.resetFrame();

        // "Zu X springen"-API — konsumiert pendingAnchor beim ersten Render
        if (pendingAnchor != null) {
            // The anchor is taken and cleared before it is applied, so one request changes the
            // view exactly once.
            String anchorId = pendingAnchor;
            pendingAnchor = null;
            // Set for any anchor, even one that maps to no category.
            anchorConsumed = true;
            // Anker auf Kategorie-IDs mappen
            if ("notaus".equalsIgnoreCase(anchorId)) {
                // Only "notaus" is mapped, case-insensitively; any other anchor is dropped without
                // changing the category or scroll position.
                activeCategory = "notaus";
                // Both the local offset and the scrollbar are reset, otherwise the scrollbar would
                // push its old offset back in the same frame.
                scrollOffsetPx = 0;
                scrollbar.setOffsetPx(0);
            }
        }

        // ─── Sidebar links ───────────────────────────────────────────────────────
        int sidebarW = Math.max(140, Math.min(260, w / 4));

        // Sidebar width is a quarter of the panel clamped to 140..260 px: 800 gives 200, 400 gives
        // 140, 1200 gives 260.
        sidebar.setBounds(x, y, sidebarW, h);
        // The category list is rebuilt on every render, so sidebar entries follow the current edit
        // state without extra bookkeeping.
        sidebar.setCategories(buildCategoryList());
        sidebar.setActiveId(activeCategory);
        sidebar.setModeSwitchValue(
                editClient.getUiMode() == LogSettings.UiMode.ADVANCED);
        sidebar.render(r, in);

        // ─── Content-Bereich rechts ───────────────────────────────────────────────
        int headX = x + sidebarW;
        int headY = y;
        int headW = w - sidebarW;
        int headH = 24;

        renderSettingsHead(r, in, headX, headY, headW, headH);

        // Sticky-Header für aktive Kategorie (immer sichtbar, nicht scrollbar)
        int stickyY = headY + headH;
        int stickyH = 22;
        renderStickyCategoryHeader(r, headX, stickyY, headW, stickyH);

        // Scroll-Bereich: kommt unter dem Sticky-Header — kein Abstand nach oben damit
        // der scharf abgeschnittene scrollbare Content direkt unter der Overlay liegt.
        int padX = headX + 10;
        int padY = stickyY + stickyH + 4;  // 4 px Luft über Content
        // 10 px padding on each side plus 12 px for the scrollbar strip; the scrollbar starts 18
        // px before the right edge, which leaves a 4 px gap after the content.
        int contentWidth = headW - 20 - 12;

        isDirty();

        // Bottom-Inset als Sicherheitsrand, damit die Status-Area innerhalb der
        // Panel-Borders bleibt — unabhängig von der GUI-Scale.
        final int scrollBottomInset = 10;
        int scrollViewY = padY + 2;
        // Runs to 10 px above the panel bottom; with y 0, h 300 and scrollViewY 60 the view is 230
        // px high.
        int scrollViewH = (y + h - scrollBottomInset) - scrollViewY;

        contentY = scrollViewY;
        contentH = scrollViewH;
        contentW = contentWidth;
        // Content height lags one frame: the clamp and the scrollbar use the height measured in
        // the previous render, and only the very first frame, while lastContentHeight is still 0,
        // falls back to the estimate.
        int contentHeight = lastContentHeight > 0 ? lastContentHeight : estimateContentHeight(r);
        int maxScroll = Math.max(0, contentHeight - scrollViewH);
        // maxScroll is never negative, so short content always pins the offset to 0.
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;
        if (scrollOffsetPx > maxScroll) scrollOffsetPx = maxScroll;

        int drawY = scrollViewY - scrollOffsetPx;

        // Scissor auf den scrollbaren Content-Bereich (Fensterkoordinaten, Ursprung unten).
        {
            int safeX = padX, safeY = scrollViewY, safeW = contentWidth, safeH = scrollViewH;
            // The factor is truncated to int, so a fractional value is rounded down before every
            // scissor coordinate is multiplied by it.
            int scale = (int) Minecraft.m_91087_().m_91268_().m_85449_();
            int scX = safeX * scale;
            // Distance from the panel bottom to the bottom of the scroll view, scaled and lowered
            // 4 px; with scale 2, parentY 0, parentH 300, safeY 60 and safeH 230 this gives (300 -
            // 290) * 2 - 4 = 16.
            int scY = (parentY + parentH - (safeY + safeH)) * scale - 4;
            int scW = safeW * scale;
            // Height grows by the same 4 px the bottom edge was lowered, so the top edge stays at
            // safeY; 230 px at scale 2 gives 468.
            int scH = (safeH + 4) * scale;
            RenderSystem.m_69488_(scX, scY, scW, scH);
        }
        int rowLeft = padX;
        int rowW = contentWidth;
        int cy = drawY + 4;  // Padding-Lücke unter Category-Header

        // An unknown category renders nothing, leaving cy at drawY + 4, so the measured content
        // height becomes 12.
        switch (activeCategory) {
            case "general" ->
                cy = renderGeneralCategory(r, in, rowLeft, cy, rowW);
            case "logswitches" ->
                cy = renderLogSwitchesCategory(r, in, rowLeft, cy, rowW);
            case "overlay" ->
                cy = renderOverlayCategory(r, in, rowLeft, cy, rowW);
            case "notaus" ->
                cy = renderNotAusCategory(r, in, rowLeft, cy, rowW);
            case "performance" ->
                cy = renderPerformanceCategory(r, in, rowLeft, cy, rowW);
            case "filterlists" ->
                cy = renderFilterListsCategory(r, in, rowLeft, cy, rowW);
            case "logdetection" ->
                cy = renderLogDetectionCategory(r, in, rowLeft, cy, rowW);
            case "dashboard" ->
                cy = renderDashboardCategory(r, in, rowLeft, cy, rowW);
            default -> {}
        }

        // Measured from the unscrolled top, so it includes the 4 px gap above the first row plus 8
        // px below the last; drawY 100 and a final cy of 700 give 608.
        lastContentHeight = Math.max(0, cy - drawY + 8);

        // Ends the clipped region opened before the category switch; the scrollbar, status line,
        // tooltips, banner and modals drawn after this must not be cut to the content rectangle.
        RenderSystem.m_69471_();

        // Scrollbar rechts am Content-Bereich
        scrollbar.setBounds(headX + headW - 10 - 8, scrollViewY, 8, scrollViewH);
        // Fed with the previous frame's height, not the one just measured above, so both scroll
        // limits agree within a frame.
        scrollbar.setContentSize(contentHeight, scrollViewH);
        // The offset is pushed in and read back, so a drag or wheel step handled by the scrollbar
        // this frame moves the content only on the next render.
        scrollbar.setOffsetPx(scrollOffsetPx);
        scrollbar.render(r, in);
        scrollOffsetPx = scrollbar.offsetPx();

        // Status-Zeile
        renderStatus(r, padX, y + 10, contentWidth, scrollViewH);

        // Pseudo-Mod-Icon-Tooltips am Ende rendern — über Dropdown-Roll-Out-Listen
        renderPseudoModIconTooltips(r, in);
        // Server-Pseudo-Mod-Icon-Tooltips — gleiches Prinzip
        renderServerPseudoModIconTooltips(r, in);

        // Help-Tooltips am Ende rendern → über allen anderen Sektionen / Dropdowns / Modals.
        renderHelpTooltips(r, in, x, y, w, h);

        // Profil-Edit-Banner unten im Panel — Hinweis ohne Modal-Verdunklung.
        // Breite adaptiv an Text.
        if (profileEditMode) {
            // 2 px Rahmen am Panel-Rand als Markierung.
            r.drawBorder(x, y, w, h, 2, 0xFFF59E0B);
            // Lokalisierte Beschreibung, umgebrochen auf die Panel-Breite.
            // Kein harter Modal-Blocker — User sieht Editor und Banner gleichzeitig.
            String banner = Component.m_237115_("purelog.settings.profile.editmode.banner").getString();
            // The wrap width never drops below 160 px, even on a narrower panel.
            int maxBannerW = Math.max(160, w - 24);
            java.util.List<String> bannerLines = wrapText(r, banner, maxBannerW);
            int lineH = r.textHeight() + 2;
            int bannerBoxH = bannerLines.size() * lineH + 8;
            // Banner-Box: zentriert über die volle Panel-Breite, Text-Breite adaptiv.
            int boxW = 0;
            // The box is as wide as the widest wrapped line plus 6 px per side, matching the text
            // inset at bx + 6.
            for (String line : bannerLines) boxW = Math.max(boxW, r.textWidth(line));
            boxW += 12;
            // Centred on the panel; a box wider than the panel starts left of x.
            int bx = x + (w - boxW) / 2;
            // Anchored 4 px above the panel's bottom edge, its height following the line count: 2
            // lines of 11 px give 30 px.
            int by = y + h - bannerBoxH - 4;
            r.drawRect(bx, by, boxW, bannerBoxH, 0x30F59E0B);
            r.drawBorder(bx, by, boxW, bannerBoxH, 1, 0xFFF59E0B);
            int ly = by + 4;
            for (String line : bannerLines) {
                r.drawText(line, bx + 6, ly, 0xFFF59E0B);
                ly += lineH;
            }
        }

        // Modal rendert am Ende — über allen anderen Inhalten.
        if (profileSwitchDialog.isOpen()) profileSwitchDialog.render(r, in);
        // Drawn after the switch dialog, so the edit dialog lies on top if both are open.
        if (profileEditDialog.isOpen()) profileEditDialog.render(r, in);
    }

    /**
     * Only the first hovered icon is handled; the loop stops there even when that icon has no
     * tooltip key.
     */
    private void renderHelpTooltips(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        for (HelpIconWidget icon : allHelpIcons) {
            if (icon.isMouseOver(in)) {
                String key = tooltipKeyFor(icon);
                if (key != null) {
                    // Ist das zugehörige Feld ausgegraut, wird der Abhängigkeits-Hinweis
                    // dem Tooltip vorangestellt.
                    String hint = disabledDependencyHint(icon);
                    // The dependency hint comes first, separated by a blank line, only while the
                    // field is greyed out.
                    String text = hint == null
                        ? Component.m_237115_(key).getString()
                        : hint + "\n\n" + Component.m_237115_(key).getString();
                    // The panel's bottom-right corner is passed as the bound the tooltip should
                    // stay within.
                    icon.renderTooltip(r, in, text, x + w, y + h);
                }
                break;
            }
        }
    }

    /** Returns dep-hint string IF the target field is currently greyed-out, else null. */
    private String disabledDependencyHint(HelpIconWidget icon) {
        // Only the four backfill icons mapped below are checked for a disabled dependency; all
        // other icons never get the hint.
        String fieldName = fieldNameForIcon(icon);
        if (fieldName == null) return null;
        if (!isGreyedOut(fieldName)) return null;
        return Component.m_237115_("purelog.settings.tooltip.disabled.dependency").getString();
    }

    /** Maps widget-checkboxes (or sub-toggles) to their dep-evaluator field-name. */
    private String fieldNameForIcon(HelpIconWidget icon) {
        // These names must match the names isGreyedOut evaluates, or the hint silently never
        // appears.
        if (icon == helpBackfillBlockify)             return "backfillBlockify";
        if (icon == helpServerBackfillBlockify)       return "serverBackfillBlockify";
        if (icon == helpLogDetectionBackfillMod)      return "logDetectionBackfillModEnabled";
        if (icon == helpServerLogDetectionBackfillMod) return "serverLogDetectionBackfillModEnabled";
        return null;
    }

    /**
     * Matched by identity against the fields; client and server variants share one text key, and
     * an icon not listed returns null and shows no tooltip.
     */
    private String tooltipKeyFor(HelpIconWidget icon) {
        if (icon == helpLatest) return "purelog.settings.tooltip.log.latest";
        if (icon == helpLatestMemory) return "purelog.settings.tooltip.log.latest.memory";
        if (icon == helpFilterLatest) return "purelog.settings.tooltip.log.filterlatest";
        if (icon == helpPurelog) return "purelog.settings.tooltip.log.purelog";
        if (icon == helpBackfill) return "purelog.settings.tooltip.log.backfill";
        if (icon == helpBackfillBlockify) return "purelog.settings.tooltip.log.backfill.blockify";
        if (icon == helpAppend) return "purelog.settings.tooltip.log.append";
        if (icon == helpRotate) return "purelog.settings.tooltip.log.rotate";
        if (icon == helpKeepDays) return "purelog.settings.tooltip.log.keepdays";
        if (icon == helpLogViewFont) return "purelog.settings.tooltip.log.fontscale";
        if (icon == helpServerLogsLocalCache)         return "purelog.settings.serverlogs.reduced.tooltip";
        if (icon == helpClientLogsLocalCache)         return "purelog.settings.clientlogs.localcache.tooltip";
        if (icon == helpServerLogsLocalCacheDelete)   return "purelog.settings.serverlogs.localcache.deleteonexit.tooltip";
        // Overlay-Einstellungen Tooltips
        if (icon == helpOverlayClientVisible)        return "purelog.settings.tooltip.overlay.visible";
        if (icon == helpOverlayClientFont)           return "purelog.settings.tooltip.overlay.font";
        if (icon == helpOverlayClientTransp)         return "purelog.settings.tooltip.overlay.transparency";
        if (icon == helpOverlayClientWindow)         return "purelog.settings.tooltip.overlay.window";
        if (icon == helpOverlayClientSource)         return "purelog.settings.tooltip.overlay.source";
        if (icon == helpOverlayClientPosition)       return "purelog.settings.tooltip.overlay.position";
        if (icon == helpOverlayClientFilterHits)     return "purelog.settings.tooltip.overlay.filterhits";
        if (icon == helpOverlayClientExceptionSaved)  return "purelog.settings.tooltip.overlay.exceptionsaved";
        if (icon == helpOverlayServerVisible)          return "purelog.settings.tooltip.overlay.visible";
        if (icon == helpOverlayServerFont)             return "purelog.settings.tooltip.overlay.font";
        if (icon == helpOverlayServerTransp)           return "purelog.settings.tooltip.overlay.transparency";
        if (icon == helpOverlayServerWindow)           return "purelog.settings.tooltip.overlay.window";
        if (icon == helpOverlayServerSource)           return "purelog.settings.tooltip.overlay.source";
        if (icon == helpOverlayServerPosition)         return "purelog.settings.tooltip.overlay.position";
        if (icon == helpOverlayServerFilterHits)       return "purelog.settings.tooltip.overlay.filterhits";
        if (icon == helpOverlayServerExceptionSaved)   return "purelog.settings.tooltip.overlay.exceptionsaved";
        if (icon == helpNotAusStatus) return "purelog.settings.tooltip.notaus.status";
        if (icon == helpServerNotAusStatus) return "purelog.settings.tooltip.notaus.status";
        if (icon == helpNotAusWindow) return "purelog.settings.tooltip.notaus.window";
        if (icon == helpNotAusThreshold) return "purelog.settings.tooltip.notaus.threshold";
        if (icon == helpServerNotAusWindow) return "purelog.settings.tooltip.notaus.window";
        if (icon == helpServerNotAusThreshold) return "purelog.settings.tooltip.notaus.threshold";
        if (icon == helpDebug) return "purelog.settings.tooltip.debug";
        if (icon == helpLatestReduction) return "purelog.settings.tooltip.reduction.latest";
        if (icon == helpPurelogReduction) return "purelog.settings.tooltip.reduction.purelog";
        if (icon == helpFilterStoreReduction) return "purelog.settings.tooltip.reduction.filterstore";
        if (icon == helpRememberColumnSort) return "purelog.settings.tooltip.remembercolumnsort";
        if (icon == helpPersistDropdownSelections) return "purelog.settings.tooltip.persistdropdowns";
        // Filterlisten-Status-Icons.
        if (icon == helpFilterListProfileStatus) return "purelog.settings.tooltip.filterlist.profile";
        if (icon == helpFilterListUserStatus) return "purelog.settings.tooltip.filterlist.user";
        if (icon == helpLogTimestampMillis) return "purelog.settings.tooltip.log.timestamp.millis";
        if (icon == helpLogDisplayMode) return "purelog.settings.tooltip.log.displaymode";
        if (icon == helpLiveModDerivation) return "purelog.settings.tooltip.log.livemodderivation";
        if (icon == helpLogDetectionJarScan) return "purelog.settings.tooltip.logdetection.jarscan";
        if (icon == helpLogDetectionBackfillMod) return "purelog.settings.tooltip.logdetection.backfillmod";
        if (icon == helpLogDetectionPseudoMods) return "purelog.settings.tooltip.logdetection.pseudomods";
        if (icon == helpLogDetectionPseudoModsToggle) return "purelog.settings.tooltip.logdetection.pseudomods.toggle";
        if (icon == helpServerLogTimestampMillis) return "purelog.settings.tooltip.log.timestamp.millis";
        if (icon == helpServerLogDetectionJarScan) return "purelog.settings.tooltip.logdetection.jarscan";
        if (icon == helpServerLogDetectionBackfillMod) return "purelog.settings.tooltip.logdetection.backfillmod";
        if (icon == helpServerLogDetectionPseudoModsToggle) return "purelog.settings.tooltip.logdetection.pseudomods.toggle";
        if (icon == helpServerLogDetectionPseudoMods) return "purelog.settings.tooltip.logdetection.pseudomods";
        if (icon == helpServerBackfillBlockify) return "purelog.settings.tooltip.log.backfill.blockify";
        return null;
    }

    /**
     * Separat gerenderte Tooltips für die Server-Pseudo-Mod-Zeilen (Edit ✎ / Löschen ×).
     * Wird nach {@link #renderPseudoModIconTooltips} aufgerufen damit Tooltips IMMER über
     * Dropdown-Overlays liegen.
     */
    private void renderServerPseudoModIconTooltips(GuiRenderer r, GuiInput in) {
        // A negative row index means no server pseudo-mod row is hovered.
        if (serverPseudoModHoveredRow < 0) return;
        int idx = serverPseudoModHoveredRow;
        // Guards against a hovered index beyond the recorded hit boxes.
        if (idx >= serverRowEditX.length) return;
        ServerLogSettings srv = realServerNew();
        // Missing server settings count as disabled, so the disabled text is shown instead of the
        // action text.
        boolean enabled = srv != null && srv.isServerLogDetectionPseudoModsEnabled();
        // Bounds are inclusive and the edit box is tested first, so a point on a shared edge gets
        // the edit tooltip.
        if (in.mouseX() >= serverRowEditX[idx] && in.mouseX() <= serverRowEditX[idx] + serverRowEditW
                && in.mouseY() >= serverRowEditY[idx] && in.mouseY() <= serverRowEditY[idx] + serverRowEditH) {
            if (enabled) {
                drawFloatingTooltip(r, in, Component.m_237115_("purelog.filtertab.row.edit_full").getString());
            } else {
                drawFloatingTooltip(r, in,
                        Component.m_237115_("purelog.settings.logdetection.pseudomods.disabled").getString());
            }
        } else if (in.mouseX() >= serverRowDelX[idx] && in.mouseX() <= serverRowDelX[idx] + serverRowDelW
                && in.mouseY() >= serverRowDelY[idx] && in.mouseY() <= serverRowDelY[idx] + serverRowDelH) {
            if (enabled) {
                drawFloatingTooltip(r, in, Component.m_237115_("purelog.filtertab.row.del_full").getString());
            } else {
                drawFloatingTooltip(r, in,
                        Component.m_237115_("purelog.settings.logdetection.pseudomods.disabled").getString());
            }
        }
    }

    /** Block-Header (Text weiß groß + Deko-Linie). Delegiert an {@link #renderBlockHeaderText}. */
    private int renderBlockHeader(GuiRenderer r, int cx, int y, String labelKey) {
        String lbl = Component.m_237115_(labelKey).getString();
        return renderBlockHeaderText(r, cx, y, lbl);
    }

    /**
     * Returns y + 26: 12 px title, 10 px decoration line, 4 px gap; y 50 gives 76.
     */
    private int renderBlockHeaderText(GuiRenderer r, int cx, int y, String label) {
        // Großer weißer Titel (keine Fullbreite-Deko)
        r.drawText(label, cx, y, 0xFFFFFFFF);
        int lineY = y + 12;

        String deco = "----------";
        r.drawText(deco, cx, lineY, 0xFF303030);
        return lineY + 10 + 4;
    }

    /** View-Block: Header plus Dropdown für den Ansichtsmodus. */
    private int renderViewBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        y = renderBlockHeader(r, cx, y, "purelog.settings.block.view");

        // Label + Dropdown.
        String label = Component.m_237115_("purelog.settings.view.mode").getString() + ":";
        r.drawText(label, cx, y + 3, 0xFFE0E0E0);
        int labelW = r.textWidth(label);
        // The dropdown sits 8 px right of the label and may extend to 4 px before the right
        // content edge.
        int ddX = cx + labelW + 8;
        viewModeDropdown.setBoundsAutoWidth(r, ddX, y, cx + cw - ddX - 4);
        viewModeDropdown.render(r, in);
        // y-Vorschub rechnet die Höhe der offenen Liste mit ein (mind. 16 px Header-H),
        // sonst überdeckt die roll-out Liste die nächste Settings-Sektion.
        y += Math.max(16, viewModeDropdown.openListHeight() + 16) + 4;

        // Extra spacing after the block; with list height 0 the block advances 16 + 4 + 14 = 34 px
        // past the header.
        y += 14;
        return y;
    }

}
