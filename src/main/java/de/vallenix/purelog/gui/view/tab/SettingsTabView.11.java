package de.vallenix.purelog.gui.view.tab;

import com.mojang.blaze3d.systems.RenderSystem;
import de.vallenix.purelog.core.LangLabel;
import de.vallenix.purelog.core.LangResolver;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ProfileRegistry;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Settings tab that draws the log-detection switches and the editable pseudo-mod list, plus a
 * matching server block shown only when hasServerEditAccess() is true. Hover and icon positions
 * are recorded while rendering, so they only describe the most recent frame.
 */
public final class SettingsTabView implements TabView {

    private static final ResourceLocation ICON_DELETE = new ResourceLocation("purelog", "textures/gui/delete_icon_32.png");
    private static final ResourceLocation ICON_EDIT = new ResourceLocation("purelog", "textures/gui/edit_icon_32.png");

    private LogSettings editClient = new LogSettings();
    private int parentY, parentH;

    private SwitchWidget logDetectionJarScanSwitch;
    private SwitchWidget logDetectionBackfillModSwitch;
    private SwitchWidget logDetectionPseudoModsSwitch;

    private static final class PseudoModRow {
        final TextBoxWidget box = new TextBoxWidget();
        boolean dirty = false;
    }
    private final List<PseudoModRow> pseudoModRows = new ArrayList<>();
    private ButtonWidget pseudoModAddButton;
    private ScrollbarWidget pseudoModScrollbar;
    private int pseudoModListX, pseudoModListY, pseudoModListW, pseudoModListH;

    private SwitchWidget serverLogDetectionJarScanSwitch;
    private SwitchWidget serverLogDetectionBackfillModSwitch;
    private SwitchWidget serverLogDetectionPseudoModsSwitch;
    private final List<PseudoModRow> serverPseudoModRows = new ArrayList<>();
    private ButtonWidget serverPseudoModAddButton;
    private ScrollbarWidget serverPseudoModScrollbar;
    private int serverPseudoModListX, serverPseudoModListY, serverPseudoModListW, serverPseudoModListH;
    private int serverPseudoModHoveredRow = -1;


    private final HelpIconWidget helpLogDetectionJarScan = new HelpIconWidget();
    private final HelpIconWidget helpLogDetectionBackfillMod = new HelpIconWidget();
    private final HelpIconWidget helpLogDetectionPseudoMods = new HelpIconWidget();
    private final HelpIconWidget helpLogDetectionPseudoModsToggle = new HelpIconWidget();

    private final HelpIconWidget helpServerLogDetectionJarScan = new HelpIconWidget();
    private final HelpIconWidget helpServerLogDetectionBackfillMod = new HelpIconWidget();
    private final HelpIconWidget helpServerLogDetectionPseudoModsToggle = new HelpIconWidget();
    private final HelpIconWidget helpServerLogDetectionPseudoMods = new HelpIconWidget();

    /**
     * Renders the client detection switches and the pseudo-mod list, then the server block if
     * permitted, and returns the y below everything drawn. The empty-list path returns early, so
     * both paths must add the same 14px gaps around the server block.
     */
    private int renderLogDetectionCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;

        // Block 1: Detection
        y = renderCategorySubheading(r, cx, y, "purelog.settings.logdetection.block.detection");
        y = renderSwitchRow(r, in, "logDetectionBackfillModEnabled", logDetectionBackfillModSwitch, helpLogDetectionBackfillMod, cx, y, cw,
                Component.m_237115_("purelog.settings.logdetection.backfillmod").getString());
        y = renderSwitchRow(r, in, "logDetectionJarScanEnabled", logDetectionJarScanSwitch, helpLogDetectionJarScan, cx, y, cw,
                Component.m_237115_("purelog.settings.logdetection.jarscan").getString());
        
        y = renderSwitchRow(r, in, "logDetectionPseudoModsEnabled", logDetectionPseudoModsSwitch, helpLogDetectionPseudoModsToggle, cx, y, cw,
                Component.m_237115_("purelog.settings.logdetection.pseudomods").getString());
        // Gap before the pseudo-mod block. The empty and non-empty paths below both assume y
        // starts here.
        y += 14;

        // Block 2: Pseudo-Mods
        int headerY = y;
        String blockTitle = Component.m_237115_("purelog.settings.logdetection.block.pseudomods").getString();
        helpLogDetectionPseudoMods.setPosition(cx, headerY + 1);
        helpLogDetectionPseudoMods.render(r, in);

        // Title starts 18px right of the help icon: 12px for the icon plus a 6px gap.
        r.drawText(blockTitle, cx + 12 + 6, headerY, 0xFFFFFFFF);
        // Underline is at least 80px wide, even for short titles.
        r.drawRect(cx, headerY + 12, Math.max(80, r.textWidth(blockTitle)), 1, 0xFF303030);
        y = headerY + 16;

        boolean pseudoEnabled = editClient.isLogDetectionPseudoModsEnabled();
        if (pseudoModAddButton != null) {
            int btnW = r.textWidth(Component.m_237115_("purelog.settings.logdetection.add").getString()) + 16;
            // The add button sits right-aligned on the header line, so it shares headerY with the
            // title.
            pseudoModAddButton.setBounds(cx + cw - btnW, headerY, btnW, 16);
            pseudoModAddButton.setEnabled(pseudoEnabled);
            pseudoModAddButton.render(r, in);
        }

        // keep the icon column (44px) to the right of the text boxes
        int scrollReserve = 12;
        int iconZoneW = 44;
        int listX = cx;
        int listW = cw - iconZoneW;
        int rowH = 18;
        int emptyH = 20;

        if (pseudoModRows.isEmpty()) {
            // placeholder line when the list is empty
            r.drawText(Component.m_237115_("purelog.settings.logdetection.pseudomods.empty").getString(), listX, y + 3, pseudoEnabled ? 0xFFE0E0E0 : 0xFF707070);
            // Placeholder row height, the same as the server block's empty case.
            y += 24;
            y += 14;
            if (hasServerEditAccess()) {
                y = renderServerLogDetectionBlock(r, in, cx, y, cw);
            }
            y += 14;
            return y;
        }

        // Limit list height so that it doesn't overflow into other elements which are rendered below
        int maxRowsBySpace = Math.max(1, (parentY + parentH - y - 20) / rowH);
        // At most 8 rows are shown. With 6 rows and room for 4, listH = 72 and totalH = 108, so a
        // scrollbar appears and maxScroll = 36.
        int maxRows = Math.min(8, maxRowsBySpace);
        int totalH = pseudoModRows.size() * rowH;
        int listH = Math.min(totalH, maxRows * rowH);
        boolean needScrollbar = totalH > listH;

        if (needScrollbar && pseudoModScrollbar != null) {
            pseudoModScrollbar.setBounds(cx + cw - 8, y, 8, listH);
            pseudoModScrollbar.setContentSize(totalH, listH);
            pseudoModScrollbar.render(r, in);
        }

        // The offset is used only while the scrollbar is shown, so a leftover offset is ignored
        // once the list fits again.
        int scrollPx = needScrollbar && pseudoModScrollbar != null ? pseudoModScrollbar.offsetPx() : 0;
        int maxScroll = Math.max(0, totalH - listH);
        // Clamped because the list may have shrunk since the scrollbar offset was last set.
        int rowScroll = Math.min(scrollPx, maxScroll);

        // Stored for input handling, which needs the list area from the latest frame.
        pseudoModListX = listX;
        pseudoModListY = y;
        pseudoModListW = listW;
        pseudoModListH = listH;

        // clip the rows to the list area
        int scale = (int) Minecraft.m_91087_().m_91268_().m_85449_();
        // The vertical origin is measured upward from parentY + parentH to the list's bottom edge,
        // then multiplied by the truncated integer GUI scale. For example, a parent bottom at 300,
        // a list bottom at 272 and scale 2 give 56*2 - 4 = 108.
        RenderSystem.m_69488_(cx * scale, (parentY + parentH - (y + listH)) * scale - 4, cw * scale, (listH + 4) * scale);

        // Reset every frame so a row that is no longer under the mouse is never reported as
        // hovered.
        pseudoModHoveredRow = -1;
        int firstVisible = rowScroll / rowH;
        // One extra row is drawn so a partly scrolled row at the bottom still appears. For
        // example, rowScroll 20 gives firstVisible 1, and that row's ly = y - 2.
        int visible = (listH / rowH) + 1;
        for (int i = 0; i < visible; i++) {
            int idx = firstVisible + i;
            if (idx >= pseudoModRows.size()) break;
            PseudoModRow row = pseudoModRows.get(idx);
            int ly = y + idx * rowH - rowScroll;

            int editX = listX + listW + 4;
            int delX = editX + 12 + 4;
            int iconY = ly + 2;
            drawIcon(r, ICON_EDIT, editX, iconY, 12, pseudoEnabled);
            drawIcon(r, ICON_DELETE, delX, iconY, 12, pseudoEnabled);
            // Icon coordinates are stored by absolute row index, so indices must stay below the
            // 512-entry arrays.
            rowEditX[idx] = editX; rowEditY[idx] = iconY; rowEditW = 12; rowEditH = 12;
            rowDelX[idx] = delX; rowDelY[idx] = iconY; rowDelW = 12; rowDelH = 12;

            row.box.setEnabled(pseudoEnabled);
            row.box.setBounds(listX, ly, listW - 2, 16);
            row.box.render(r, in);

            // remember which pseudo-mod row is hovered so we can tooltip the icons
            boolean overRow = in.isMouseOver(listX, ly, listW + 44, 16);
            if (overRow) pseudoModHoveredRow = idx;
        }
        RenderSystem.m_69471_();
        y += listH + 4;

        y += 14;

        // Server block: only rendered for players with server-edit permission
        if (hasServerEditAccess()) {
            y = renderServerLogDetectionBlock(r, in, cx, y, cw);
        }

        y += 14;
        return y;
    }


    /**
     * Server copy of the pseudo-mod layout, inset 8px on each side inside a tinted, bordered box.
     * Returns the y below the list or the placeholder.
     */
    private int renderServerLogDetectionBlock(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;

        // Visual divider: slightly inset the server block so it stands out against the client settings above
        int serverBoxTop = y - 4;
        int serverBoxLeft = cx;
        int serverBoxW = cw;
        int innerCx = cx + 8;
        int innerCw = cw - 16;

        // Detection block (server version)
        y = renderCategorySubheadingText(r, innerCx, y, LangLabel.withLabel(
                "purelog.settings.logdetection.block.detection", "purelog.gui.label.server"));
        y = renderServerSwitchRow(r, in, "serverLogDetectionBackfillModEnabled", serverLogDetectionBackfillModSwitch, helpServerLogDetectionBackfillMod, innerCx, y, innerCw,
                Component.m_237115_("purelog.settings.logdetection.backfillmod").getString());
        y = renderServerSwitchRow(r, in, "serverLogDetectionJarScanEnabled", serverLogDetectionJarScanSwitch, helpServerLogDetectionJarScan, innerCx, y, innerCw,
                Component.m_237115_("purelog.settings.logdetection.jarscan").getString());
        y = renderServerSwitchRow(r, in, "serverLogDetectionPseudoModsEnabled", serverLogDetectionPseudoModsSwitch, helpServerLogDetectionPseudoModsToggle, innerCx, y, innerCw,
                Component.m_237115_("purelog.settings.logdetection.pseudomods").getString());
        y += 4;

        // Block 2: Pseudo-Mods (server version)
        int headerY = y;
        String blockTitle = Component.m_237115_("purelog.settings.logdetection.block.pseudomods").getString();
        helpServerLogDetectionPseudoMods.setPosition(innerCx, headerY + 1);
        helpServerLogDetectionPseudoMods.render(r, in);

        r.drawText(blockTitle, innerCx + 12 + 6, headerY, 0xFFFFFFFF);
        r.drawRect(innerCx, headerY + 12, Math.max(80, r.textWidth(blockTitle)), 1, 0xFF303030);
        y = headerY + 16;

        ServerLogSettings srv = realServerNew();
        // Treated as disabled when realServerNew() returns null, which greys out the add button,
        // icons and boxes.
        boolean serverPseudoEnabled = srv != null && srv.isServerLogDetectionPseudoModsEnabled();
        if (serverPseudoModAddButton != null) {
            int btnW = r.textWidth(Component.m_237115_("purelog.settings.logdetection.add").getString()) + 16;
            serverPseudoModAddButton.setBounds(innerCx + innerCw - btnW, headerY, btnW, 16);
            serverPseudoModAddButton.setEnabled(serverPseudoEnabled);
            serverPseudoModAddButton.render(r, in);
        }

        int scrollReserve = 12;
        int iconZoneW = 44;
        int listX = innerCx;
        int listW = innerCw - iconZoneW;
        int rowH = 18;

        if (!serverPseudoModRows.isEmpty()) {
            // Uses the same space limit as the client list, so the two lists can take up to 8 rows
            // each.
            int maxRowsBySpace = Math.max(1, (parentY + parentH - y - 20) / rowH);
            int maxRows = Math.min(8, maxRowsBySpace);
            int totalH = serverPseudoModRows.size() * rowH;
            int listH = Math.min(totalH, maxRows * rowH);
            boolean needScrollbar = totalH > listH;

            if (needScrollbar && serverPseudoModScrollbar != null) {
                serverPseudoModScrollbar.setBounds(innerCx + innerCw - 8, y, 8, listH);
                serverPseudoModScrollbar.setContentSize(totalH, listH);
                serverPseudoModScrollbar.render(r, in);
            }

            int scrollPx = needScrollbar && serverPseudoModScrollbar != null ? serverPseudoModScrollbar.offsetPx() : 0;
            int maxScroll = Math.max(0, totalH - listH);
            int rowScroll = Math.min(scrollPx, maxScroll);

            serverPseudoModListX = listX;
            serverPseudoModListY = y;
            serverPseudoModListW = listW;
            serverPseudoModListH = listH;

            int scale = (int) Minecraft.m_91087_().m_91268_().m_85449_();
            RenderSystem.m_69488_(innerCx * scale, (parentY + parentH - (y + listH)) * scale - 4, innerCw * scale, (listH + 4) * scale);

            // Reset each frame, like the client hover row.
            serverPseudoModHoveredRow = -1;
            int firstVisible = rowScroll / rowH;
            int visible = (listH / rowH) + 1;
            for (int i = 0; i < visible; i++) {
                int idx = firstVisible + i;
                if (idx >= serverPseudoModRows.size()) break;
                PseudoModRow row = serverPseudoModRows.get(idx);
                int ly = y + idx * rowH - rowScroll;

                int editX = listX + listW + 4;
                int delX = editX + 12 + 4;
                int iconY = ly + 2;
                drawIcon(r, ICON_EDIT, editX, iconY, 12, serverPseudoEnabled);
                drawIcon(r, ICON_DELETE, delX, iconY, 12, serverPseudoEnabled);
                serverRowEditX[idx] = editX; serverRowEditY[idx] = iconY; serverRowEditW = 12; serverRowEditH = 12;
                serverRowDelX[idx] = delX; serverRowDelY[idx] = iconY; serverRowDelW = 12; serverRowDelH = 12;

                row.box.setEnabled(serverPseudoEnabled);
                row.box.setBounds(listX, ly, listW - 2, 16);
                row.box.render(r, in);

                boolean overRow = in.isMouseOver(listX, ly, listW + 44, 16);
                if (overRow) serverPseudoModHoveredRow = idx;
            }
            RenderSystem.m_69471_();
            y += listH + 4;
        } else {
            r.drawText(Component.m_237115_("purelog.settings.logdetection.pseudomods.empty").getString(), listX, y + 3, serverPseudoEnabled ? 0xFFE0E0E0 : 0xFF707070);
            y += 24;
        }

        // Draw subtle border around the server block so it visually separates from the client block above.
        int serverBoxH = y - serverBoxTop + 2;
        r.drawRect(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 0x302A6FB0);
        r.drawBorder(serverBoxLeft, serverBoxTop, serverBoxW, serverBoxH, 1, 0xFF60A5FA);

        return y;
    }

    /** Variant of renderSwitchRow for the server switches, drawing the label in the server block's accent colour. */
    private int renderServerSwitchRow(GuiRenderer r, GuiInput in, String fieldName, SwitchWidget sw, HelpIconWidget help, int cx, int cy, int cw, String label) {
        // A missing switch skips the row entirely and uses no vertical space.
        if (sw == null) return cy;
        int x = cx;
        // Space for the dirty marker is always reserved, so labels stay aligned whether or not it
        // is drawn.
        int dirtyReserveW = r.textWidth("•") + 2;
        boolean dirty = isOptionDirty(fieldName);
        if (dirty) {
            r.drawText("•", x, cy + 2, 0xFFFF8C00);
        }
        x += dirtyReserveW;

        if (help != null) {
            help.setPosition(x, cy + 2);
            help.render(r, in);
            x += 18;
        }

        int switchReserve = 72;
        // The label keeps at least 60px, even when the switch's 72px reserve would leave less.
        int availableForLabel = Math.max(60, cx + cw - x - switchReserve - 8);
        int labelH = drawWrappedText(r, label, x, cy + 2, availableForLabel, 0xFF60A5FA);
        int labelW = Math.min(availableForLabel, r.textWidth(label));
        // The switch follows the label's drawn width, so short labels pull it left.
        int swX = x + labelW + 8;
        sw.setPosition(swX, cy);
        sw.setEnabled(!isGreyedOut(fieldName));
        sw.render(r, in);

        String stateText = sw.value() ? "AN" : "AUS";
        // State text starts 6px past the 32px switch width.
        r.drawText(stateText, swX + 32 + 6, cy + 4, sw.stateTextColor());

        // Row height is the tallest of 16px, the switch and the wrapped label, plus a 4px gap.
        int rowH = Math.max(Math.max(16, sw.height()), labelH);
        return cy + rowH + 4;
    }

    /**
     * Shows edit or delete tooltips only for the row recorded as hovered in the last render. The
     * length check keeps indices beyond the coordinate arrays from being read.
     */
    private void renderPseudoModIconTooltips(GuiRenderer r, GuiInput in) {
        if (pseudoModHoveredRow < 0) return;
        int idx = pseudoModHoveredRow;
        if (idx >= rowEditX.length) return;
        boolean pseudoEnabled = editClient.isLogDetectionPseudoModsEnabled();
        if (in.mouseX() >= rowEditX[idx] && in.mouseX() <= rowEditX[idx] + rowEditW
                && in.mouseY() >= rowEditY[idx] && in.mouseY() <= rowEditY[idx] + rowEditH) {
            if (pseudoEnabled) drawFloatingTooltip(r, in, Component.m_237115_("purelog.filtertab.row.edit_full").getString());
            else drawFloatingTooltip(r, in, Component.m_237115_("purelog.settings.logdetection.pseudomods.disabled").getString());
        } else if (in.mouseX() >= rowDelX[idx] && in.mouseX() <= rowDelX[idx] + rowDelW
                && in.mouseY() >= rowDelY[idx] && in.mouseY() <= rowDelY[idx] + rowDelH) {
            if (pseudoEnabled) drawFloatingTooltip(r, in, Component.m_237115_("purelog.filtertab.row.del_full").getString());
            else drawFloatingTooltip(r, in, Component.m_237115_("purelog.settings.logdetection.pseudomods.disabled").getString());
        }
    }

    /**
     * Draws text 8px below and right of the mouse, shifted so it stays 4px inside the window. For
     * example, screen width 320, mouse x 300 and a 60px text give tw = 68. Since 308 + 68 > 316,
     * tx becomes 248.
     */
    private void drawFloatingTooltip(GuiRenderer r, GuiInput in, String text) {
        if (text == null || text.isEmpty()) return;
        int tw = r.textWidth(text) + 8;
        int th = r.textHeight() + 6;
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        int screenW = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenH = Minecraft.m_91087_().m_91268_().m_85446_();
        if (tx + tw > screenW - 4) tx = screenW - 4 - tw;
        if (ty + th > screenH - 4) ty = screenH - 4 - th;
        // Left and top clamps run last, so they win when the tooltip is wider or taller than the
        // window.
        if (tx < 4) tx = 4;
        if (ty < 4) ty = 4;
        r.drawRect(tx, ty, tw, th, 0xF0101010);
        r.drawBorder(tx, ty, tw, th, 1, 0xFFFFFFFF);
        r.drawText(text, tx + 4, ty + 3, 0xFFE0E0E0);
    }

    /**
     * Set during renderLogDetectionCategory and read by renderPseudoModIconTooltips; -1 means no
     * row is hovered.
     */
    private int pseudoModHoveredRow = -1;

    // store absolute icon coordinates on each render so hover detection knows where each icon is drawn
    private final int[] rowDelX = new int[512];
    private final int[] rowDelY = new int[512];
    private int rowDelW = 12, rowDelH = 12;
    private final int[] rowEditX = new int[512];
    private final int[] rowEditY = new int[512];
    private int rowEditW = 12, rowEditH = 12;
    private final int[] serverRowDelX = new int[512];
    private final int[] serverRowDelY = new int[512];
    private int serverRowDelW = 12, serverRowDelH = 12;
    private final int[] serverRowEditX = new int[512];
    private final int[] serverRowEditY = new int[512];
    private int serverRowEditW = 12, serverRowEditH = 12;

    private void drawIcon(GuiRenderer r, ResourceLocation icon, int x, int y, int size, boolean enabled) {
        if (!enabled) {
            // dim disabled icons to grey
            com.mojang.blaze3d.systems.RenderSystem.m_157429_(0.4f, 0.4f, 0.4f, 1.0f);
            r.drawTexture(icon, x, y, size, size);
            // Values go back to 1.0 so only this icon is dimmed, not whatever is drawn after it.
            com.mojang.blaze3d.systems.RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
        } else {
            r.drawTexture(icon, x, y, size, size);
        }
    }

    private int renderDashboardCategory(GuiRenderer r, GuiInput in, int cx, int cy, int cw) {
        int y = cy;
        r.drawText(Component.m_237115_("purelog.settings.category.dashboard").getString(), cx, y, 0xFFE0E0E0);
        y += 16;
        return y;
    }

    // --- Helpers -------------------------------------------------------------

    private int renderCategorySubheading(GuiRenderer r, int cx, int cy, String titleKey) {
        return renderCategorySubheadingText(r, cx, cy, Component.m_237115_(titleKey).getString());
    }

    private int renderCategorySubheadingText(GuiRenderer r, int cx, int cy, String title) {
        r.drawText(title, cx, cy, 0xFFFFFFFF);
        int w = Math.max(80, r.textWidth(title));
        r.drawRect(cx, cy + 12, w, 1, 0xFF303030);
        return cy + 16;
    }

    /**
     * Entry 0 is always the custom profile, followed by profiles sorted by id. Incomplete profiles
     * are wrapped in "!" marks.
     */
    private static List<String> profileLabels() {
        List<String> out = new ArrayList<>();
        out.add("[0] " + Component.m_237115_("purelog.settings.profile.custom").getString());
        List<ProfileRegistry.Profile> ps = new ArrayList<>(ProfileRegistry.profiles());
        ps.sort(Comparator.comparingInt(ProfileRegistry.Profile::id));
        for (ProfileRegistry.Profile p : ps) {
            String name = ProfileRegistry.displayName(p);
            String prefix = "[" + p.id() + "] ";
            if (p.isIncomplete()) out.add(prefix + "!" + name + "!");
            else out.add(prefix + name);
        }
        return out;
    }

    private static List<String> profileTooltips() {
        List<String> out = new ArrayList<>();
        String customKey = "purelog.profile.hover.0";
        String customTip = LangResolver.translate(customKey);
        // Null is added when the key translates to itself, so entries stay index-aligned with
        // profileLabels().
        if (customTip != null && !customTip.equals(customKey)) out.add(customTip);
        else out.add(null);
        List<ProfileRegistry.Profile> ps = new ArrayList<>(ProfileRegistry.profiles());
        ps.sort(Comparator.comparingInt(ProfileRegistry.Profile::id));
        for (ProfileRegistry.Profile p : ps) {
            out.add(ProfileRegistry.displayHover(p));
        }
        return out;
    }

    /**
     * Maps a profile id to its position in the id-sorted profile list. Index 0 is
     * reserved for the custom entry, which is also returned for unknown ids.
     */
    private static int profileIndexForActiveId(int id) {
        if (id == 0) return 0;
        List<ProfileRegistry.Profile> ps = new ArrayList<>(ProfileRegistry.profiles());
        ps.sort(Comparator.comparingInt(ProfileRegistry.Profile::id));
        for (int i = 0; i < ps.size(); i++) {
            if (ps.get(i).id() == id) return i + 1; // +1 for the Custom entry
        }
        return 0;
    }

}
