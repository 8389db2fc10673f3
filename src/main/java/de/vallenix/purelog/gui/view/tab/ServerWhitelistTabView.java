/*
 * Shows the server whitelist as a searchable, scrollable table and sends add, remove and
 * role-change requests for it, but only while the client knows it may manage the whitelist. Each
 * render asks the server for the list at most once, checks for server feedback, then lays out a
 * search row, an add row, a table header, the list and an error strip at the bottom. Render also
 * stores the list geometry and delete-link hit boxes that mouseClicked reads, so clicks are mapped
 * using the latest frame. Adding by name needs the player online and a confirmation, adding by
 * UUID does not, and every delete goes through the confirm overlay first.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.client.ClientServerAccess;
import de.vallenix.purelog.client.ClientServerWhitelist;
import de.vallenix.purelog.client.ClientWhitelistFeedback;
import de.vallenix.purelog.core.WhitelistEntry;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.gui.model.TabId;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.text.PSComponent;
import de.vallenix.purelog.network.ServerWhitelistChangePacket;
import de.vallenix.purelog.network.ServerWhitelistRequestPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ServerWhitelistTabView implements TabView {

    // layout
    private static final int PADDING = 8;
    private static final int SEARCH_H = 16;
    private static final int ADD_ROW_H = 16;
    private static final int GAP = 6;
    private static final int HEADER_H = 16;
    private static final int ROW_H = 16;

    private static final int ROLE_DROPDOWN_W = 100;
    private static final int HELP_W = 12;
    private static final int ROLE_COL_W = 130;
    private static final int DEL_COL_W = 60;

    // colors
    private static final int COLOR_BG = 0x80000000;
    private static final int COLOR_BORDER = 0xFF404040;
    private static final int COLOR_HEADER_BG = 0xFF1A1A1A;
    private static final int COLOR_HEADER_TEXT = 0xFFB0B0B0;
    private static final int COLOR_ROW_BG_ALT = 0x30000000;
    private static final int COLOR_ROW_HOVER = 0x604080FF;
    private static final int COLOR_ROW_HOVER_BORDER = 0x8080C0FF;

    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM = 0xFF909090;

    private static final int COLOR_DEL = 0xFFFF5555;
    private static final int COLOR_DEL_HOVER = 0xFFFFAAAA;

    private static final int COLOR_ROLE_VIEWER = 0xFFFFFFFF;
    private static final int COLOR_ROLE_EDITOR = 0xFF6699FF;
    private static final int COLOR_ROLE_ADMIN = 0xFFFFD060;

    private static final int COLOR_ERROR = 0xFFFF5555;

    /**
     * Used both as how long a local error stays visible and as the maximum age of server feedback
     * that pollServerFeedback will still take.
     */
    private static final long ERROR_DISPLAY_MS = 5_000L;

    // state
    private final TextBoxWidget searchBox = new TextBoxWidget();

    private final TextBoxWidget addNameBox = new TextBoxWidget();
    private final DropdownWidget addRoleDropdown;
    private final ButtonWidget addButton;

    private final HelpIconWidget roleHelp = new HelpIconWidget();

    private final ScrollbarWidget scrollbar = new ScrollbarWidget();
    private final ConfirmOverlay confirmOverlay = new ConfirmOverlay();

    /**
     * Pixel scroll of the list; render clamps it to 0..maxScroll and it is kept in step with the
     * scrollbar after every scrollbar interaction.
     */
    private int scrollOffsetPx = 0;

    // computed layout
    private int lastListTop = 0;
    /**
     * List geometry from the most recent render; mouseClicked uses it to turn a mouse position
     * into a row, so the defaults only matter before the first render.
     */
    private int lastListH = 100;
    private int lastListX = 0;
    private int lastListW = 0;

    /**
     * Filtered, sorted rows rebuilt on every render; openRoleRowIndex, delRowIndex and the row
     * index computed in mouseClicked all refer to positions in this list.
     */
    private final List<WhitelistEntry> shownRows = new ArrayList<>();

    // interactive regions
    private int openRoleRowIndex = -1;
    /**
     * An openRoleRowIndex of -1 means no per-row role dropdown is open; the coordinates place that
     * dropdown and are set when a role cell is clicked.
     */
    private int openRoleRowX, openRoleRowY, openRoleRowW;
    /**
     * Captured at click time, so the dropdown callback changes the entry that was clicked even if
     * shownRows is rebuilt in between.
     */
    private WhitelistEntry openRoleEntry = null;

    /**
     * Parallel arrays of delete-link hit boxes, one slot per row drawn in the current frame;
     * delCount is reset each render and rows beyond 512 slots get no box.
     */
    private final int[] delX = new int[512];
    private final int[] delY = new int[512];
    private final int[] delW = new int[512];
    private final int[] delH = new int[512];
    private final int[] delRowIndex = new int[512];
    private int delCount = 0;

    // error
    private String errorText = null;
    /**
     * render clears errorText once the current time is ERROR_DISPLAY_MS past this stamp.
     */
    private long errorSetAtMs = 0L;

    // pending remove confirm state
    private WhitelistEntry pendingDelete = null;

    // for deferred tooltips (drawn at end so they render above widgets)
    private int lastX, lastY, lastW, lastH;

    /**
     * Holds a tooltip found while drawing rows together with the mouse position, so it can be
     * drawn after all widgets and appear above them.
     */
    private static final class DeferredTooltip {
        final String text;
        final int mx, my;
        DeferredTooltip(String t, int x, int y) { this.text = t; this.mx = x; this.my = y; }
    }
    /**
     * Cleared at the start and at the end of each render, so tooltips never carry over between
     * frames.
     */
    private final List<DeferredTooltip> pendingTooltips = new ArrayList<>();

    /**
     * Both role dropdowns list WhitelistRole names in declaration order, so a dropdown index maps
     * back through WhitelistRole.values() by position.
     */
    public ServerWhitelistTabView() {
        // The callback does nothing; onAddClicked reads addRoleDropdown.selected() when the add is
        // triggered.
        addRoleDropdown = new DropdownWidget(idx -> { /* set on click */ });
        List<String> roles = new ArrayList<>();
        for (WhitelistRole r : WhitelistRole.values()) roles.add(r.name());
        addRoleDropdown.setLabels(roles);
        // Index 1 preselects the second WhitelistRole constant in declaration order.
        addRoleDropdown.setSelected(1); // default role index

        addButton = new ButtonWidget(PureSync.textTranslatable("purelog.whitelist.button.add").value().getString(), this::onAddClicked);

        addNameBox.setScale(0.75f);
        addNameBox.setPlaceholder(PureSync.textTranslatable("purelog.whitelist.add.placeholder").value().getString());
        // 36 characters fits a dashed UUID, the only length isUuidFormat accepts.
        addNameBox.setMaxLength(36);

        searchBox.setMaxLength(36);
    }

    @Override
    public TabId id() { return TabId.SERVER_WHITELIST; }

    @Override
    public String titleKey() { return "purelog.gui.tab.server_whitelist"; }

    @Override
    public String tooltipKey() { return "purelog.gui.tab.server_whitelist.tooltip"; }

    /**
     * Until ClientServerAccess reports access as known, the tab treats the player as unable to
     * manage and shows only the permission message.
     */
    private static boolean canManage() {
        if (!ClientServerAccess.isKnown()) return false;
        return ClientServerAccess.canManageWhitelist();
    }

    /**
     * The query is trimmed and lowercased; an entry matches if its name or UUID contains it,
     * case-insensitively, and the continue keeps an entry from being added twice. An empty query
     * keeps every entry.
     */
    private List<WhitelistEntry> filteredEntries() {
        String q = searchBox.text() == null ? "" : searchBox.text().trim().toLowerCase(Locale.ROOT);
        List<WhitelistEntry> all = ClientServerWhitelist.snapshot();
        List<WhitelistEntry> out = new ArrayList<>();
        if (q.isEmpty()) {
            out.addAll(all);
        } else {
            for (WhitelistEntry e : all) {
                if (e.name() != null && e.name().toLowerCase(Locale.ROOT).contains(q)) { out.add(e); continue; }
                if (e.uuid() != null && e.uuid().toLowerCase(Locale.ROOT).contains(q)) { out.add(e); continue; }
            }
        }
        // Names are compared ignoring case; null or empty names are replaced by the highest char
        // so they land after ordinary names, e.g. "bob", unnamed, "Alice" sorts to Alice, bob,
        // unnamed.
        out.sort((a, b) -> {
            String na = a.name() == null || a.name().isEmpty() ? "\uFFFF" : a.name();
            String nb = b.name() == null || b.name().isEmpty() ? "\uFFFF" : b.name();
            return na.compareToIgnoreCase(nb);
        });
        return out;
    }

    /**
     * Set only after a request has been sent; while permission is unknown or denied,
     * ensureRequested keeps returning early and retries on later renders.
     */
    private boolean requestedOnce = false;

    private void ensureRequested() {
        if (requestedOnce) return;
        if (!canManage()) return;
        requestedOnce = true;
        PureSync.network().sendToServer(new ServerWhitelistRequestPacket());
    }

    /**
     * Runs on every render. While an add is pending it looks for that UUID (ignoring case) in the
     * client snapshot and, once it appears, treats the add as done and empties the name box. It
     * then takes at most one recent feedback error and shows it translated, with its argument when
     * one is present.
     */
    private void pollServerFeedback() {
        // 1) Snapshot eingegangen -> Erfolg oder Invalid (uuid unknown)
        if (pendingAddUuid != null) {
            boolean found = false;
            for (WhitelistEntry e : ClientServerWhitelist.snapshot()) {
                if (e.uuid() != null && e.uuid().equalsIgnoreCase(pendingAddUuid)) { found = true; break; }
            }
            if (found) {
                pendingAddUuid = null;
                addNameBox.setText("");
            }
        }

        // 2) Denied / Bad Format Feedback aus Change-Ergebnis
        ClientWhitelistFeedback.Error e = ClientWhitelistFeedback.consumeIfYoungerThan(ERROR_DISPLAY_MS);
        if (e == null) return;
        String msg;
        if (e.arg != null && !e.arg.isEmpty()) {
            msg = PureSync.textTranslatable(e.key, e.arg).value().getString();
        } else {
            msg = PureSync.textTranslatable(e.key).value().getString();
        }
        setLocalError(msg);
        // Dropping the pending add after an error means the name box keeps the typed text, since
        // only a found UUID clears it.
        pendingAddUuid = null;
    }

    /**
     * Each call replaces any shown error and restarts its display time.
     */
    private void setLocalError(String msg) {
        errorText = msg;
        errorSetAtMs = System.currentTimeMillis();
    }

    /**
     * Order matters: the frame bounds are stored first for tooltip clamping and confirm overlay
     * placement, server data is requested and polled before anything is drawn, and overlays and
     * tooltips are drawn last so they sit on top.
     */
    @Override
    public void render(GuiRenderer r, GuiInput in, int x, int y, int w, int h, float partialTicks) {
        lastX = x; lastY = y; lastW = w; lastH = h;
        pendingTooltips.clear();

        ensureRequested();
        pollServerFeedback();

        // background
        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        // Without permission only the message is drawn, and list geometry and delete hit boxes
        // keep whatever values the last permitted render left.
        if (!canManage()) {
            r.drawCenteredText(PureSync.textTranslatable("purelog.filtertab.err.no_permission").value().getString(),
                    x + w / 2, y + h / 2, COLOR_TEXT_DIM);
            return;
        }

        int innerX = x + PADDING;
        int innerY = y + PADDING;
        int innerW = w - PADDING * 2;

        int cursorY = innerY;

        // search row
        String searchLabel = PureSync.textTranslatable("purelog.whitelist.search.label").value().getString();
        r.drawText(searchLabel, innerX, cursorY + 4, COLOR_TEXT_DIM);
        int searchLabelW = r.textWidth(searchLabel) + 4;
        // The search box takes all width after the label plus a 4 px gap.
        searchBox.setBounds(innerX + searchLabelW, cursorY, innerW - searchLabelW, SEARCH_H);
        searchBox.render(r, in);
        cursorY += SEARCH_H + GAP;

        // add row: [Label][Name Input][Role Label][Role Dropdown][Help][Add Button]
        int addY = cursorY;
        String addLabel = PureSync.textTranslatable("purelog.whitelist.add.label").value().getString();
        int addLabelW = r.textWidth(addLabel) + 4;
        r.drawText(addLabel, innerX, addY + 4, COLOR_TEXT_DIM);

        // The add row is laid out right to left from the button. Example with innerX 8 and innerW
        // 400 and an 80 px button: addButtonX 328, helpX 328-6-12=310, roleDropdownX
        // 310-6-100=204, and the role label sits just left of 204.
        int addButtonW = Math.max(80, r.textWidth(PureSync.textTranslatable("purelog.whitelist.button.add").value().getString()) + 16);
        int addButtonX = innerX + innerW - addButtonW;

        int helpX = addButtonX - GAP - HELP_W;
        int roleDropdownX = helpX - GAP - ROLE_DROPDOWN_W;

        String roleLabel = PureSync.textTranslatable("purelog.whitelist.add.role").value().getString();
        int roleLabelW = r.textWidth(roleLabel) + 4;
        int roleLabelX = roleDropdownX - roleLabelW;

        int nameFieldX = innerX + addLabelW;
        // The name field fills what is left between its label and the role label, but never goes
        // below 60 px.
        int nameFieldW = Math.max(60, (roleLabelX - nameFieldX - GAP));

        addNameBox.setBounds(nameFieldX, addY, nameFieldW, ADD_ROW_H);
        addNameBox.render(r, in);

        r.drawText(roleLabel, roleLabelX, addY + 4, COLOR_TEXT_DIM);

        addRoleDropdown.setBounds(roleDropdownX, addY, ROLE_DROPDOWN_W);
        // While open, the add-role dropdown is drawn by renderTopmost instead, so its list lies
        // above the table.
        if (!addRoleDropdown.isOpen()) addRoleDropdown.render(r, in);

        // help icon + tooltip
        roleHelp.setPosition(helpX, addY + 2);
        roleHelp.render(r, in);

        addButton.setBounds(addButtonX, addY, addButtonW, ADD_ROW_H);
        addButton.render(r, in);

        cursorY += ADD_ROW_H + GAP;

        // Error block (big, ~2 lines) at bottom
        int errorBlockH = (r.textHeight() * 2) + 8;

        // table header
        int headerY = cursorY;
        // The table's column positions are recomputed from the current inner width on every frame.
        r.drawRect(innerX, headerY, innerW, HEADER_H, COLOR_HEADER_BG);

        // Role and delete columns are anchored to the right edge and the UUID column sits 180 px
        // from the left; mouseClicked recomputes roleColX with the same formula from stored
        // geometry, so both must change together.
        int roleColX = innerX + innerW - ROLE_COL_W - DEL_COL_W;
        int delColX = innerX + innerW - DEL_COL_W;
        int uuidColX = innerX + 180;

        r.drawText(PureSync.textTranslatable("purelog.whitelist.col.name").value().getString(), innerX + 4, headerY + 4, COLOR_HEADER_TEXT);
        r.drawText(PureSync.textTranslatable("purelog.whitelist.col.uuid").value().getString(), uuidColX + 4, headerY + 4, COLOR_HEADER_TEXT);
        r.drawText(PureSync.textTranslatable("purelog.whitelist.col.role").value().getString(), roleColX + 4, headerY + 4, COLOR_HEADER_TEXT);
        r.drawText(PureSync.textTranslatable("purelog.whitelist.col.actions").value().getString(), delColX + 4, headerY + 4, COLOR_HEADER_TEXT);

        // The extra pixel leaves a one-pixel gap between the header and the first row.
        cursorY += HEADER_H + 1;

        // list
        int listY = cursorY;
        // The list fills down to the error strip but is at least one row tall. Example: y 0, h
        // 300, text height 9 gives errorBlockH 26 and listY 8+22+22+17=69, so listH = 300-8-26-69
        // = 197.
        int listH = Math.max(ROW_H, (y + h - PADDING - errorBlockH) - listY);

        // Saved for mouseClicked, which runs outside render and has no other way to know where
        // rows are.
        lastListTop = listY;
        lastListH = listH;
        lastListX = innerX;
        lastListW = innerW;

        r.drawRect(innerX, listY, innerW, listH, 0x30000000);

        shownRows.clear();
        shownRows.addAll(filteredEntries());

        // Reset before the row loop, so only links drawn this frame can be clicked.
        delCount = 0;

        int totalContentH = shownRows.size() * ROW_H;
        // Clamping here keeps the offset valid after a search shrinks the list. Example: 20 rows
        // give 320 px of content, and with listH 197 maxScroll is 123.
        int maxScroll = Math.max(0, totalContentH - listH);
        if (scrollOffsetPx > maxScroll) scrollOffsetPx = maxScroll;
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;

        if (shownRows.isEmpty()) {
            String key = "purelog.whitelist.empty";
            r.drawCenteredText(PureSync.textTranslatable(key).value().getString(), innerX + innerW / 2, listY + listH / 2, COLOR_TEXT_DIM);
        }

        // The extra row covers a partly visible row when the offset is not a multiple of ROW_H.
        // Example: offset 123 gives firstVisible 7 and visibleCount 197/16+1 = 13.
        int firstVisible = scrollOffsetPx / ROW_H;
        int visibleCount = (listH / ROW_H) + 1;

        for (int i = 0; i < visibleCount; i++) {
            int idx = firstVisible + i;
            if (idx >= shownRows.size()) break;
            WhitelistEntry e = shownRows.get(idx);

            // Row top on screen: with listY 69 and offset 123, row 7 starts at 69+112-123 = 58.
            int ly = listY + (idx * ROW_H) - scrollOffsetPx;
            boolean rowHover = in.isMouseOver(innerX, ly, innerW, ROW_H);

            if (idx % 2 == 1) r.drawRect(innerX, ly, innerW, ROW_H, COLOR_ROW_BG_ALT);
            if (rowHover) {
                r.drawRect(innerX, ly, innerW, ROW_H, COLOR_ROW_HOVER);
                r.drawBorder(innerX, ly, innerW, ROW_H, 1, COLOR_ROW_HOVER_BORDER);
            }

            // Name
            String shownName = e.name() == null || e.name().isEmpty() ? "-" : e.name();

            int nameMaxW = uuidColX - innerX - 8;
            String nameTxt = shorten(r, shownName, nameMaxW);
            r.drawText(nameTxt, innerX + 4, ly + 3, COLOR_TEXT);

            // A tooltip with the full name is queued only when shorten actually cut the text and
            // the mouse is over the name cell.
            if (nameTxt.endsWith("...") && in.isMouseOver(innerX + 4, ly, nameMaxW, ROW_H)) {
                pendingTooltips.add(new DeferredTooltip(shownName, in.mouseX(), in.mouseY()));
            }

            // UUID
            int uuidMaxW = roleColX - uuidColX - 8;
            String uuidTxt = shorten(r, e.uuid(), uuidMaxW);
            r.drawText(uuidTxt, uuidColX + 4, ly + 3, COLOR_TEXT_DIM);

            if (uuidTxt.endsWith("...") && in.isMouseOver(uuidColX + 4, ly, uuidMaxW, ROW_H)) {
                pendingTooltips.add(new DeferredTooltip(e.uuid() == null ? "" : e.uuid(), in.mouseX(), in.mouseY()));
            }

            // Role
            int roleColor = colorForRole(e.role());
            String roleTxt = "[" + (e.role() == null ? "?" : e.role().name()) + "]";
            // The role cell turns the admin color on hover and is underlined like a link, since
            // clicking it opens the role dropdown.
            boolean roleHover = rowHover && in.mouseX() >= roleColX && in.mouseX() < roleColX + ROLE_COL_W;
            r.drawText(roleTxt, roleColX + 4, ly + 3, roleHover ? COLOR_ROLE_ADMIN : roleColor);
            r.drawRect(roleColX + 4, ly + 3 + r.textHeight() + 1, r.textWidth(roleTxt), 1, roleHover ? COLOR_ROLE_ADMIN : roleColor);

            // Delete
            String delTxt = "[" + PureSync.textTranslatable("purelog.filtertab.row.del_label").value().getString() + "]";
            int delTxtW = r.textWidth(delTxt);
            boolean delHover = rowHover && in.mouseX() >= delColX && in.mouseX() < delColX + DEL_COL_W;
            r.drawText(delTxt, delColX + 4, ly + 3, delHover ? COLOR_DEL_HOVER : COLOR_DEL);
            r.drawRect(delColX + 4, ly + 3 + r.textHeight() + 1, delTxtW, 1, delHover ? COLOR_DEL_HOVER : COLOR_DEL);

            // Each slot records the exact bounds of the delete label; mouseClicked first matches
            // the row index and then tests these bounds.
            if (delCount < delX.length) {
                int slot = delCount++;
                delX[slot] = delColX + 4;
                delY[slot] = ly + 3;
                delW[slot] = delTxtW;
                delH[slot] = r.textHeight();
                delRowIndex[slot] = idx;
            }
        }

        // scrollbar
        scrollbar.setBounds(innerX + innerW - 8, listY, 8, listH);
        scrollbar.setContentSize(totalContentH, listH);
        scrollbar.setOffsetPx(scrollOffsetPx);
        scrollbar.render(r, in);
        scrollOffsetPx = scrollbar.offsetPx();

        // Error area at bottom
        int errY = y + h - PADDING - errorBlockH;
        // errY equals the bottom of the list area, so the error strip sits directly below the
        // rows.
        r.drawRect(innerX, errY, innerW, errorBlockH, 0x40000000);

        // Expiry is checked only here during render; an expired error is cleared, otherwise at
        // most the first two wrapped lines are drawn.
        if (errorText != null) {
            long age = System.currentTimeMillis() - errorSetAtMs;
            if (age >= ERROR_DISPLAY_MS) {
                errorText = null;
            } else {
                // wrap text into up to 2 lines
                List<String> lines = wrapText(r, errorText, innerW - 8);
                int cy = errY + 4;
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    r.drawText(lines.get(i), innerX + 4, cy, COLOR_ERROR);
                    cy += r.textHeight();
                }
            }
        }

        // tooltip for role help icon
        String helpText = PureSync.textTranslatable("purelog.whitelist.role.help").value().getString();
        // The help tooltip is limited to 380 px wide and positioned using the screen size hints.
        roleHelp.renderTooltip(r, in, helpText, r.screenWidthHint(), r.screenHeightHint(), 380);

        // Confirm overlay (on top)
        if (confirmOverlay.isOpen()) {
            // The confirm overlay takes priority; the per-row role dropdown is drawn only when no
            // confirmation is showing and its row index still exists.
            confirmOverlay.render(r, in);
        } else if (openRoleRowIndex >= 0 && openRoleRowIndex < shownRows.size()) {
            // render role dropdown overlay for that row (on top)
            prepareRoleDropdown();
            roleDropdownForOpen.render(r, in);
        }

        // draw deferred tooltips at the end so they appear above everything
        for (DeferredTooltip tip : pendingTooltips) {
            // Drawn after every widget and overlay so these tooltips are never covered.
            renderDeferredTooltip(r, tip);
        }
        pendingTooltips.clear();
    }

    /**
     * Wraps to a width between 120 and 400 px taken from the tab width minus 20, e.g. a 300 px tab
     * wraps at 280. The box starts 10 px right and below the mouse and is pushed back inside the
     * tab with a 4 px margin; the left and top clamps run last, so they win when the box is larger
     * than the tab.
     */
    private void renderDeferredTooltip(GuiRenderer r, DeferredTooltip tip) {
        if (tip == null || tip.text == null || tip.text.isEmpty()) return;

        int maxTextW = Math.max(120, Math.min(400, lastW - 20));
        List<String> lines = wrapText(r, tip.text, maxTextW);
        if (lines.isEmpty()) return;

        int boxW = 0;
        for (String ln : lines) boxW = Math.max(boxW, r.textWidth(ln));
        boxW += 12;

        int lineH = r.textHeight() + 2;
        int boxH = lines.size() * lineH + 8;

        int bx = tip.mx + 10;
        int by = tip.my + 10;

        if (bx + boxW > lastX + lastW - 4) bx = (lastX + lastW - 4) - boxW;
        if (by + boxH > lastY + lastH - 4) by = (lastY + lastH - 4) - boxH;
        if (bx < lastX + 4) bx = lastX + 4;
        if (by < lastY + 4) by = lastY + 4;

        r.drawRect(bx, by, boxW, boxH, 0xF0101010);
        r.drawBorder(bx, by, boxW, boxH, 1, 0xFFFFFFFF);

        int ty = by + 4;
        for (String ln : lines) {
            r.drawText(ln, bx + 6, ty, 0xFFFFFFFF);
            ty += lineH;
        }
    }

    /** Render offene Dropdowns als oberste Ebene. */
    public void renderTopmost(GuiRenderer r, GuiInput in) {
        // Does nothing while a confirmation is showing, so no dropdown is drawn over it.
        if (confirmOverlay.isOpen()) return;
        if (addRoleDropdown.isOpen()) addRoleDropdown.render(r, in);
        if (openRoleRowIndex >= 0 && openRoleRowIndex < shownRows.size()) {
            prepareRoleDropdown();
            roleDropdownForOpen.render(r, in);
        }
    }

    /**
     * Resolves the chosen index through WhitelistRole.values(), sends a setrole request only when
     * the role actually changes, and closes the row dropdown; an out-of-range index leaves it
     * open, and a stale row index ignores the click.
     */
    private final DropdownWidget roleDropdownForOpen = new DropdownWidget(idx -> {
        if (openRoleRowIndex < 0 || openRoleRowIndex >= shownRows.size()) return;
        WhitelistEntry e = openRoleEntry;

        WhitelistRole[] roles = WhitelistRole.values();
        if (idx >= 0 && idx < roles.length) {
            WhitelistRole newRole = roles[idx];
            if (newRole != e.role()) {
                requestSetRole(e, newRole);
            }
            openRoleRowIndex = -1;
        }
    });

    /**
     * Null roles are dimmed; the default branch throws if WhitelistRole gains a constant without a
     * color here.
     */
    private static int colorForRole(WhitelistRole role) {
        if (role == null) return COLOR_TEXT_DIM;
        return switch (role) {
            case VIEWER -> COLOR_ROLE_VIEWER;
            case EDITOR -> COLOR_ROLE_EDITOR;
            case ADMIN -> COLOR_ROLE_ADMIN;
            default -> throw new IllegalStateException("Unexpected value");
        };
    }

    /**
     * Greedy word wrap on single spaces: words join the current line while it fits maxW, otherwise
     * the line is closed and a new one starts. A single word wider than maxW becomes its own line
     * without being split; null or empty input gives an empty list.
     */
    private static List<String> wrapText(GuiRenderer r, String text, int maxW) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;

        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String wd : words) {
            String cand = line.length() == 0 ? wd : line + " " + wd;
            if (r.textWidth(cand) <= maxW) {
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

    /**
     * Returns the text unchanged if it fits, otherwise drops one trailing character at a time
     * until text plus "..." fits. At least four characters are kept, so the result can still be
     * wider than maxW; null gives an empty string.
     */
    private static String shorten(GuiRenderer r, String s, int maxW) {
        if (s == null) return "";
        if (r.textWidth(s) <= maxW) return s;
        String out = s;
        while (out.length() > 4 && r.textWidth(out + "...") > maxW) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "...";
    }

    // ===== add player resolution + add/remove requests =====

    private void onAddClicked() {
        // Checks permission, rejects blank input with an error, and returns silently on an invalid
        // role index. A well-formed UUID is sent directly; anything else is treated as a player
        // name that must be online so its UUID can be looked up and confirmed.
        if (!canManage()) return;

        String raw = addNameBox.text() == null ? "" : addNameBox.text().trim();
        if (raw.isEmpty()) {
            setLocalError(PureSync.textTranslatable("purelog.whitelist.err.add_empty").value().getString());
            return;
        }

        int roleIdx = addRoleDropdown.selected();
        WhitelistRole[] roles = WhitelistRole.values();
        if (roleIdx < 0 || roleIdx >= roles.length) return;
        WhitelistRole role = roles[roleIdx];

        // WICHTIG: wenn raw eine UUID ist -> reine UUID Variante (kein Online-Zwang)
        if (isUuidFormat(raw)) {
            // A UUID is sent straight away, with no online check and no confirmation.
            sendAddWithUuid(raw, role);
            return;
        }

        // sonst: Name Variante -> muss online sein -> UUID ermitteln -> Confirm -> add
        OnlinePlayerInfo online = findOnlinePlayerByName(raw);
        // A name that does not match any online player, or a failed lookup, ends here with an
        // error naming the input.
        if (online == null) {
            setLocalError(PureSync.textTranslatable("purelog.whitelist.err.add_name_requires_online", raw).value().getString());
            return;
        }

        // The confirmation shows the online player's exact name, the resolved UUID and the chosen
        // role.
        String body = PureSync.textTranslatable(
                "purelog.whitelist.add.confirm.body",
                online.name, online.uuid, role.name()
        ).value().getString();

        confirmOverlay.open(
                "purelog.whitelist.add.confirm.title",
                null,
                body,
                lastX, lastY, lastW, lastH,
                yes -> {
                    // Only a yes answer sends the add, and it always sends the resolved UUID
                    // rather than the typed name.
                    if (yes) sendAddWithUuid(online.uuid, role);
                }
        );
    }

    /**
     * Builds the JSON body by hand with an empty name, so only the UUID identifies the player.
     * Setting pendingAddUuid lets pollServerFeedback clear the name box once the snapshot contains
     * this UUID; only one pending add is tracked, and a newer add replaces it.
     */
    private void sendAddWithUuid(String uuid, WhitelistRole role) {
        // name bleibt leer
        String payload = "{\"uuid\":\"" + escapeJson(uuid) + "\",\"name\":\"\",\"role\":\"" + role.name() + "\"}";
        PureSync.network().sendToServer(new ServerWhitelistChangePacket("add", payload));

        // jetzt wichtig: auf serverseitige Bestätigung/Snapshot warten
        pendingAddUuid = uuid;
    }

    /**
     * Null when no add is waiting; cleared on success or on any consumed feedback error.
     */
    private String pendingAddUuid = null;

    /**
     * Name as reported by the online list plus its UUID, with a null UUID stored as an empty
     * string.
     */
    private static final class OnlinePlayerInfo {
        final String name;
        final String uuid;
        OnlinePlayerInfo(String name, String uuid) { this.name = name; this.uuid = uuid; }
    }

    /**
     * Returns the first online entry whose name matches ignoring case; entries that are null,
     * shorter than two fields or without a name are skipped, and any Throwable during the lookup
     * counts as not online.
     */
    private OnlinePlayerInfo findOnlinePlayerByName(String name) {
        try {
            for (String[] entry : PureSync.getClientOnlinePlayers()) {
                // entry: [name, uuid, ...]
                if (entry == null || entry.length < 2) continue;
                String pName = entry[0];
                String pUuid = entry[1];
                if (pName == null) continue;
                if (pName.equalsIgnoreCase(name)) {
                    return new OnlinePlayerInfo(pName, pUuid == null ? "" : pUuid);
                }
            }
        } catch (Throwable ignored) {
            // lookup failures count as "not online"
        }
        return null;
    }

    /**
     * Accepts exactly 36 characters with dashes at positions 8, 13, 18 and 23 and hex digits of
     * either case elsewhere; a 32-digit UUID without dashes fails on length.
     */
    private static boolean isUuidFormat(String s) {
        // sehr pragmatisch: 8-4-4-4-12 hex + dashes
        if (s == null || s.length() != 36) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') return false;
            } else {
                if (!isHex(c)) return false;
            }
        }
        return true;
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again.
     */
    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Sends a remove request keyed only by UUID; the client list changes only when the server
     * sends a new snapshot.
     */
    private void requestRemove(WhitelistEntry e) {
        if (e == null) return;
        if (!canManage()) return;

        String payload = "{\"uuid\":\"" + escapeJson(e.uuid()) + "\"}";
        PureSync.network().sendToServer(new ServerWhitelistChangePacket("remove", payload));
    }

    /**
     * Rebuilds the labels, preselects the row's current role (index 0 if the role is null or has
     * no match) and positions the list at the coordinates saved by the click.
     */
    private void prepareRoleDropdown() {
        if (openRoleRowIndex < 0 || openRoleRowIndex >= shownRows.size()) return;
        WhitelistEntry e = shownRows.get(openRoleRowIndex);

        List<String> roles = new ArrayList<>();
        for (WhitelistRole r : WhitelistRole.values()) roles.add(r.name());
        roleDropdownForOpen.setLabels(roles);

        int sel = 0;
        for (int i = 0; i < roles.size(); i++) {
            if (roles.get(i).equals(e.role() == null ? "" : e.role().name())) { sel = i; break; }
        }
        roleDropdownForOpen.setSelected(sel);
        roleDropdownForOpen.setBounds(openRoleRowX, openRoleRowY, openRoleRowW);
    }

    /**
     * Payload carries the UUID and the new role's constant name; nothing is sent without
     * permission or with a null entry or role.
     */
    private void requestSetRole(WhitelistEntry e, WhitelistRole role) {
        if (e == null || role == null) return;
        if (!canManage()) return;

        String payload = "{\"uuid\":\"" + escapeJson(e.uuid()) + "\",\"role\":\"" + role.name() + "\"}";
        PureSync.network().sendToServer(new ServerWhitelistChangePacket("setrole", payload));
    }

    // ===== input =====

    @Override
    public boolean mouseClicked(GuiInput in, GuiRenderer r, int x, int y, int w, int h) {
        // Clicks are handled in priority order: confirm overlay, open row dropdown, text fields,
        // add dropdown, add button, scrollbar, then the list. The method returns true in every
        // case, so the tab consumes every click.
        if (confirmOverlay.isOpen()) {
            confirmOverlay.mouseClicked(in);
            return true;
        }

        // open dropdown overlays first
        if (openRoleRowIndex >= 0) {
            if (roleDropdownForOpen.mouseClicked(in)) return true;
        }

        // text fields
        boolean searchHit = searchBox.mouseClicked(in, r);
        // Both text boxes see the click; focusing one removes focus from the other, so at most one
        // receives typing.
        boolean addHit = addNameBox.mouseClicked(in, r);

        if (addHit) searchBox.setFocused(false);
        if (searchHit) addNameBox.setFocused(false);

        // add role dropdown
        if (addRoleDropdown.mouseClicked(in)) return true;

        // add button
        if (addButton.mouseClicked(in)) return true;

        if (scrollbar.mouseClicked(in)) return true;

        // list interactions
        if (in.isMouseOver(lastListX, lastListTop, lastListW, lastListH)) {
            // Maps the mouse to a row using the stored list top and scroll. Example: mouseY 100,
            // top 69 and offset 123 give relY 154 and row 9.
            int relY = (in.mouseY() - lastListTop) + scrollOffsetPx;
            int idx = relY / ROW_H;

            if (idx >= 0 && idx < shownRows.size()) {
                WhitelistEntry e = shownRows.get(idx);

                // delete
                int relX = in.mouseX() - lastListX;
                // Only hit boxes recorded for this row are tested, so a click must land on that
                // row's delete label.
                for (int i = 0; i < delCount; i++) {
                    if (delRowIndex[i] != idx) continue;
                    if (in.wasLeftClick(delX[i], delY[i], delW[i], delH[i])) {
                        askDelete(e);
                        return true;
                    }
                }

                // role click opens dropdown
                int roleColX = lastListX + lastListW - ROLE_COL_W - DEL_COL_W;
                // Clicking the role column opens the per-row dropdown just below the clicked row,
                // using the row's top from stored geometry plus ROW_H.
                if (in.mouseX() >= roleColX && in.mouseX() < roleColX + ROLE_COL_W) {
                    openRoleRowIndex = idx;
                    openRoleEntry = e;
                    openRoleRowX = roleColX;
                    openRoleRowY = lastListTop + (idx * ROW_H) - scrollOffsetPx + ROW_H;
                    openRoleRowW = ROLE_DROPDOWN_W;
                    prepareRoleDropdown();
                    roleDropdownForOpen.setOpen(true);
                    return true;
                }

                // other row clicks are consumed
                return true;
            }
        }

        // Clicks outside any control are consumed too.
        return true;
    }

    /**
     * Remembers the entry and opens a confirmation; the callback sends the remove only on yes and
     * clears pendingDelete in both cases.
     */
    private void askDelete(WhitelistEntry e) {
        if (e == null) return;

        pendingDelete = e;
        String body = PureSync.textTranslatable(
                "purelog.whitelist.remove.confirm.body",
                e.name(), e.uuid()
        ).value().getString();

        confirmOverlay.open(
                "purelog.confirm.delete.whitelist.title",
                "purelog.confirm.delete.whitelist.text",
                body,
                lastX, lastY, lastW, lastH,
                yes -> {
                    if (yes && pendingDelete != null) requestRemove(pendingDelete);
                    pendingDelete = null;
                }
        );
    }

    @Override
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        // While a confirmation is showing, drags are swallowed so nothing underneath reacts.
        if (confirmOverlay.isOpen()) return true;

        if (searchBox.mouseDragged(in, r)) return true;
        if (addNameBox.mouseDragged(in, r)) return true;

        // After a scrollbar drag the offset is copied back so the next render draws the new
        // position.
        if (scrollbar.mouseDragged(in)) {
            scrollOffsetPx = scrollbar.offsetPx();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(GuiInput in) {
        // Both text boxes are always released so a selection drag cannot stay active; the event
        // counts as handled only if the scrollbar was dragging.
        searchBox.mouseReleased();
        addNameBox.mouseReleased();

        if (scrollbar.isDragging()) {
            scrollbar.mouseReleased();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(GuiInput in, double delta) {
        // One wheel notch scrolls three rows: delta 1 gives a step of -48 px, scrolling up, and a
        // negative delta scrolls down.
        if (confirmOverlay.isOpen()) return true;

        int step = (int) (-delta * ROW_H * 3.0);
        scrollbar.scrollBy(step);
        scrollOffsetPx = scrollbar.offsetPx();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Keys go to the confirmation first, then to whichever text box is focused; Enter triggers
        // an add only when the focused name box did not already handle the key.
        if (confirmOverlay.isOpen()) {
            confirmOverlay.keyPressed(key, scan, mods);
            return true;
        }
        if (searchBox.isFocused() && searchBox.keyPressed(key, mods)) return true;
        if (addNameBox.isFocused() && addNameBox.keyPressed(key, mods)) return true;

        // ENTER im add box führt add aus
        if (key == 257 /*GLFW_KEY_ENTER*/ && addNameBox.isFocused()) {
            onAddClicked();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        // Ctrl shortcuts are blocked while confirming and otherwise go only to the focused text
        // box.
        if (confirmOverlay.isOpen()) return true;
        if (searchBox.isFocused() && searchBox.keyPressedWithCtrl(key, in)) return true;
        if (addNameBox.isFocused() && addNameBox.keyPressedWithCtrl(key, in)) return true;
        return false;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Typed characters reach at most one text box, the search box first, and are swallowed
        // while a confirmation is showing.
        if (confirmOverlay.isOpen()) return true;

        if (searchBox.isFocused()) return searchBox.charTyped(c);
        if (addNameBox.isFocused()) return addNameBox.charTyped(c);
        return false;
    }

    @Override
    public boolean isTextFieldFocused() {
        // True while either text box has focus.
        return searchBox.isFocused() || addNameBox.isFocused();
    }
}
