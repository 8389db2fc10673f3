/*
 * Shows a log viewer tab whose sub-tab bar switches between two client log buffers and two
 * mirrored server logs. A client sub gets a LogListTabView over a LogSource; a server sub drops
 * that list and routes everything through the nested ServerLogFacade, so after each reload only
 * one of list and serverFacade is set. Every input handler lets an open rule edit dialog act
 * first, then the entry action dialog, then (for clicks) the sub-tab bar, then the active content.
 * Clicking an entry opens the action dialog, whose filter or exception choice opens the rule edit
 * dialog for client or server rule targets. render caches its bounds for later dialog placement
 * and draws a fading status toast.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.client.PureLogState;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.RuleTarget;
import de.vallenix.purelog.core.ServerVisibility;
import de.vallenix.purelog.gui.model.TabId;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.SubTabBar;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.network.ServerLogRequestPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * "Protokolldateien" tab.
 */
public final class LogfileTabView implements TabView {

    private static final int COLOR_BORDER    = 0xFF404040;

    /**
     * activeIndex and subByIndex walk these constants in declaration order, so this order must
     * match the order in which rebuildSubBar adds bar entries.
     */
    private enum Sub { LATEST, PURELOG, SERVER_PURELOG, SERVER_DEBUG }

    private final SubTabBar subBar = new SubTabBar();
    /**
     * The constructor overwrites this with pickDefaultTab, so PURELOG only shows through when the
     * latest tab is hidden.
     */
    private Sub active = Sub.PURELOG;

    /**
     * Set only while a client sub is active; a server sub sets both of these to null.
     */
    private LogListTabView list;
    private LogSource      currentSource;

    /**
     * Built lazily by the first server sub and reused when switching between the two server subs;
     * switching to a client sub discards it, and with it the inner views' state.
     */
    private ServerLogFacade serverFacade;

    /**
     * The same action dialog instance is handed to the server facade, so client and server entries
     * share one context menu.
     */
    private final LogEntryActionDialog actionDialog = new LogEntryActionDialog();
    private final RuleEditDialog       ruleEditDialog = new RuleEditDialog();

    /** Transient centered status toast. */
    private String statusMessage = null;
    /**
     * Only the RGB bits are used when drawing; the alpha byte is replaced by the fade value.
     */
    private int    statusColor   = 0xFFFFFF00;
    private long   statusSetAtMs = 0L;
    /**
     * The toast lives 3000 ms in total, and its last 500 ms are a linear fade-out.
     */
    private static final long STATUS_DURATION_MS = 3000L;
    private static final long STATUS_FADE_MS     = 500L;

    /**
     * Bounds from the most recent render; dialogs opened from click callbacks are placed with
     * them, so they hold zeros until the first render.
     */
    private int lastX, lastY, lastW, lastH;

    public LogfileTabView() {
        active = pickDefaultTab();
        reloadActiveSource();
    }

    /**
     * Accepts an external filter command and routes it to the right sub-list.
     */
    public void applyExternalFilter(String sourceKey, String searchText,
                                    String fromText, String toText) {
        // Convenience overload that always enables the search syntax.
        applyExternalFilter(sourceKey, searchText, fromText, toText, true);
    }

    public void applyExternalFilter(String sourceKey, String searchText,
                                    String fromText, String toText,
                                    boolean syntaxEnabled) {
        // The key is matched case-insensitively; an unknown key, or one whose sub is hidden or not
        // allowed, leaves the active sub unchanged, and the filter below still goes to whatever
        // content is active.
        if (sourceKey != null && !sourceKey.isEmpty()) {
            switch (sourceKey.toLowerCase()) {
                case "latest":
                    if (latestEnabled()) switchTo(Sub.LATEST);
                    break;
                case "purelog":
                    switchTo(Sub.PURELOG);
                    break;
                case "server_purelog":
                    if (serverAllowed()) {
                        switchTo(Sub.SERVER_PURELOG);
                        if (serverFacade == null) reloadActiveSource();
                    }
                    break;
                case "server_debug":
                    if (serverAllowed()) {
                        switchTo(Sub.SERVER_DEBUG);
                        if (serverFacade == null) reloadActiveSource();
                    }
                    break;
            }
        }
        // The filter reaches whichever content exists after the possible switch, the client list
        // taking precedence.
        if (list != null) {
            list.applyExternalFilter(searchText, fromText, toText, syntaxEnabled);
        } else if (serverFacade != null) {
            serverFacade.applyExternalFilter(searchText, fromText, toText, syntaxEnabled);
        }
    }

    @Override public TabId id() { return TabId.LOGFILE; }
    @Override public String titleKey() { return "purelog.gui.tab.logfile"; }

    /** Resolves the shared LogSettings object via the PureLog singleton. */
    private LogSettings settings() {
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getClientLogSettings();
    }

    private boolean latestEnabled() {
        // The latest tab follows the visible flag of the per-source tab configuration in
        // PureLogState.
        return PureLogState.get()
            .getReiterConfig(PureLogState.PureLogSource.CLIENT_LATEST).visible;
    }

    /**
     * Server-side logs are visible only when this player can see server data.
     */
    private static boolean serverAllowed() {
        return ServerVisibility.canSeeServerData();
    }

    private Sub pickDefaultTab() {
        // Falls back to PURELOG, which isSelectable always accepts, so this result is always
        // selectable.
        if (latestEnabled()) return Sub.LATEST;
        return Sub.PURELOG;
    }

    /** Whether a tab may currently be selected. Server-side tabs require server visibility. */
    private boolean isSelectable(Sub s) {
        // Unlike isListed, this decides whether a tab may be chosen; a listed tab can still be
        // unselectable and is then shown disabled in the bar.
        switch (s) {
            case LATEST:         return latestEnabled();
            case PURELOG:        return true;
            case SERVER_PURELOG: return serverAllowed();
            // The server debug tab can only be chosen once the mirrored debug log has data. While
            // it is open it stays selectable, so a refresh that empties the mirror keeps it.
            case SERVER_DEBUG:   return serverAllowed() && (active == Sub.SERVER_DEBUG
                                     || ClientServerLogMirror.size("purelog-debug.log") > 0);
        }
        // Only reachable if a new Sub constant is added without a case here.
        throw new IllegalStateException("Unexpected value");
    }

    private void ensureActiveSelectable() {
        // Keeps active valid after visibility changes, for example when server visibility is
        // revoked while a server tab is open.
        if (active == null || !isSelectable(active)) active = pickDefaultTab();
    }

    private void switchTo(Sub s) {
        // Requests for hidden or disallowed subs are silently ignored, so callers need not check
        // selectability.
        if (s == null || !isSelectable(s)) return;
        if (s == active) {
            // An already active server tab without a facade still needs one built
            if ((s == Sub.SERVER_PURELOG || s == Sub.SERVER_DEBUG) && serverFacade == null) reloadActiveSource();
            return;
        }
        active = s;
        reloadActiveSource();
    }

    private static void requestServerLogSync() {
        ClientServerLogMirror.beginFullSync("purelog.log");
        ClientServerLogMirror.beginFullSync("purelog-debug.log");
        PureSync.network().sendToServer(
            new ServerLogRequestPacket("purelog.log", -1L, -1L, false));
        PureSync.network().sendToServer(
            new ServerLogRequestPacket("purelog-debug.log", -1L, -1L, false));
    }

    /**
     * Runs the selectability check first so a tab that lost visibility falls back to the default
     * before any content is built.
     */
    private void reloadActiveSource() {
        ensureActiveSelectable();

        boolean serverSide = (active == Sub.SERVER_PURELOG || active == Sub.SERVER_DEBUG);

        if (serverSide) {
            list = null;
            currentSource = null;
            if (serverFacade == null) {
                // Entry clicks inside server views are routed to openServerRuleDialog, which
                // targets the server rule sets.
                serverFacade = new ServerLogFacade(actionDialog, this::openServerRuleDialog);
            }
            serverFacade.setActiveSource(
                active == Sub.SERVER_PURELOG ? ServerLogFacade.Source.PURELOG
                                             : ServerLogFacade.Source.DEBUG);
            return;
        }

        // Drop the server facade
        serverFacade = null;

        switch (active) {
            case LATEST: {
                // Each client reload builds a fresh source and list, so filter and scroll state of
                // the previous list are not carried over.
                currentSource = LogSource.forLatestBuffer();
                String title = PureSync.textTranslatable(
                    "purelog.logviewer.title.file", "latest.log").value().getString();
                list = new LogListTabView(currentSource, true, title, "", this::onEntryClicked);
                // The open target is only set when the file actually exists.
                Path latestPath = resolveClientLogPath("latest.log");
                // Without an existing file the list gets no open target path.
                if (latestPath != null) list.setOpenTargetPath(latestPath);
                break;
            }
            case PURELOG: {
                currentSource = LogSource.forPurelogBuffer();
                String title = PureSync.textTranslatable(
                    "purelog.logviewer.title.file", "purelog.log").value().getString();
                list = new LogListTabView(currentSource, true, title, "", this::onEntryClicked);
                Path purelogPath = resolveClientLogPath("purelog.log");
                if (purelogPath != null) list.setOpenTargetPath(purelogPath);
                break;
            }
            default: break; // server sides handled above
        }
    }

    /**
     * Resolves a client-side log file inside the game directory's "logs"
     * folder. Returns null when the mod or game directory is unavailable
     * or the file does not exist.
     */
    private static Path resolveClientLogPath(String fileName) {
        // Both the mod instance and its game directory may be missing, for example before
        // initialisation, hence the null checks.
        PureLog mod = PureLog.getInstance();
        if (mod == null) return null;
        Path gameDir = mod.getGameDir();
        if (gameDir == null) return null;
        // Example: a game directory /g and fileName purelog.log resolve to /g/logs/purelog.log.
        Path file = gameDir.resolve("logs").resolve(fileName);
        return Files.exists(file) ? file : null;
    }

    /** Opens the context menu when clicking on a logentry. */
    private void onEntryClicked(LogEntry entry) {
        // The action dialog is closed before any follow-up so the rule dialog never stacks on top
        // of it; a null entry or any choice other than FILTER and EXCEPTION ends the chain here.
        actionDialog.openFor(entry, lastX, lastY, lastW, lastH, (choice, e) -> {
            actionDialog.close();
            if (e == null) return;
            switch (choice) {
                case FILTER:    openRuleEditDialog(RuleTarget.clientFilter(),    e); break;
                case EXCEPTION: openRuleEditDialog(RuleTarget.clientException(), e); break;
            }
        });
    }

    private void openRuleEditDialog(RuleTarget target, LogEntry entry) {
        // The suggestion pool always comes from the client rule-suggestion source, for server
        // targets as well.
        List<LogEntry> pool = LogSource.forRuleSuggestions().readAll();
        ruleEditDialog.openFor(target, entry, pool, lastX, lastY, lastW, lastH, outcome -> {
            switch (outcome) {
                case SAVED:
                    // Only a SAVED outcome reacts: it shows a green toast and reloads the client
                    // list so the new rule takes effect in the displayed entries.
                    setStatus("purelog.ruledialog.status.saved", 0xFF60FF60);
                    if (list != null) list.reloadAll();
                    break;
                default: break;
            }
        });
    }

    /** Server-side context-menu chain: filter/exception actions target the server rule sets. */
    private void openServerRuleDialog(LogEntry e) {
        // Mirrors onEntryClicked but sends the FILTER and EXCEPTION choices to the server rule
        // targets.
        actionDialog.openFor(e, lastX, lastY, lastW, lastH, (choice, entry) -> {
            actionDialog.close();
            if (entry == null) return;
            switch (choice) {
                case FILTER:
                    openServerRuleEdit(RuleTarget.serverFilter(), entry); break;
                case EXCEPTION:
                    openServerRuleEdit(RuleTarget.serverException(), entry); break;
            }
        });
    }

    private void openServerRuleEdit(RuleTarget target, LogEntry entry) {
        List<LogEntry> pool = LogSource.forRuleSuggestions().readAll();
        // Every outcome is ignored here: saving a server rule shows no toast and reloads nothing.
        ruleEditDialog.openFor(target, entry, pool, lastX, lastY, lastW, lastH, outcome -> {
            switch (outcome) {
                default: break;
            }
        });
    }

    private void setStatus(String key, int argb) {
        // The translation key is stored and translated on each render frame.
        statusMessage = key;
        statusColor   = argb;
        // Wall-clock time, compared against System.currentTimeMillis in render to age the toast.
        statusSetAtMs = System.currentTimeMillis();
    }

    @Override
    public void render(GuiRenderer r, GuiInput in, int x, int y, int w, int h, float partialTicks) {
        lastX = x; lastY = y; lastW = w; lastH = h;
        // Re-checks selectability every frame so a tab that became unavailable is replaced
        // immediately.
        if (active == null || !isSelectable(active)) reloadActiveSource();

        r.drawRect(x, y, w, h, 0x80000000);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        // Sub-tab bar
        rebuildSubBar();
        // Layout uses 6 px padding and a 16 px bar; mouseClicked repeats this arithmetic. Example:
        // y=10, h=200 gives barY=16, contentY=38 and contentH=210-38-6=166.
        int barX = x + 6, barY = y + 6, barW = w - 12;
        subBar.render(r, in, barX, barY, barW, activeIndex());

        int contentY = barY + 16 + 6;
        int contentH = (y + h) - contentY - 6;
        int contentX = x + 6;
        int contentW = w - 12;

        // Tell the inner list whether a dialog is open on top of it.
        boolean modalOpen = actionDialog.isOpen() || ruleEditDialog.isOpen();
        if (list != null) list.render(r, in, contentX, contentY, contentW, contentH, partialTicks, modalOpen);
        else if (serverFacade != null) serverFacade.render(r, in, contentX, contentY, contentW, contentH, partialTicks, modalOpen);

        // The rule dialog draws after the action dialog, so it appears above it when both are
        // open.
        if (actionDialog.isOpen()) actionDialog.render(r, in);
        if (ruleEditDialog.isOpen()) ruleEditDialog.render(r, in);

        // Tooltip is drawn after the dialogs and inner lists so it sits above them.
        subBar.renderTooltip(r, in, lastX + lastW, lastY + lastH);

        // Centered status toast
        if (statusMessage != null) {
            long age = System.currentTimeMillis() - statusSetAtMs;
            // An expired toast is cleared here during rendering; nothing else resets it.
            if (age >= STATUS_DURATION_MS) {
                statusMessage = null;
            } else {
                String text = PureSync.textTranslatable(statusMessage).value().getString();
                int alpha;
                long fadeRemaining = STATUS_DURATION_MS - age;
                // Alpha falls linearly in the last 500 ms. Example: age 2750 gives fadeRemaining
                // 250 and alpha 255*250/500 = 127; any age up to 2500 keeps 255.
                if (age > STATUS_DURATION_MS - STATUS_FADE_MS) {
                    alpha = (int)(255L * fadeRemaining / STATUS_FADE_MS);
                } else {
                    alpha = 255;
                }
                // Background, text and border share the fading alpha, shifted into the top byte of
                // each ARGB value.
                int bgArgb     = (alpha << 24) | 0x101010;
                int textArgb   = (alpha << 24) | (statusColor & 0xFFFFFF);
                int borderArgb = (alpha << 24) | 0xFFFFFF;
                int cx = lastX + lastW / 2;
                int cy = lastY + lastH / 2;
                // The box is the text size plus 8 px horizontal and 5 px vertical padding per
                // side, centered on the tab bounds.
                int tw = r.textWidth(text) + 16;
                int th = r.textHeight() + 10;
                int boxX = cx - tw / 2;
                int boxY = cy - th / 2;
                r.drawRect(boxX, boxY, tw, th, bgArgb);
                r.drawBorder(boxX, boxY, tw, th, 1, borderArgb);
                r.drawText(text, boxX + 8, boxY + 5, textArgb);
            }
        }
    }

    private void rebuildSubBar() {
        // Rebuilt on every render and click so entries track current visibility; the third
        // argument enables an entry, so latest and server debug can appear disabled.
        subBar.clear();
        boolean srv = serverAllowed();
        subBar.add("purelog.logviewer.tab.latest",
            "purelog.logviewer.tab.latest.tooltip", latestEnabled());
        subBar.add("purelog.logviewer.tab.purelog",
            "purelog.logviewer.tab.purelog.tooltip", true);
        // Server tabs are omitted entirely when the player may not see server data.
        if (srv) {
            subBar.add("purelog.logviewer.tab.server_purelog",
                "purelog.logviewer.tab.server_purelog.tooltip", true);
            // The server debug entry is enabled only while the mirrored debug log holds lines, the
            // same check isSelectable uses for switching to it.
            boolean debugHasData = ClientServerLogMirror.size("purelog-debug.log") > 0;
            subBar.add("purelog.logviewer.tab.server_debug",
                "purelog.logviewer.tab.server_debug.tooltip", debugHasData);
        }
    }

    private int activeIndex() {
        // Counts only listed subs, turning an enum value into its bar position. Example: without
        // server access PURELOG maps to 1; returns -1 if active is not listed.
        int idx = 0;
        for (Sub s : Sub.values()) {
            if (isListed(s)) {
                if (s == active) return idx;
                idx++;
            }
        }
        return -1;
    }

    private Sub subByIndex(int idx) {
        // Inverse of activeIndex; returns null for an index beyond the listed subs.
        int i = 0;
        for (Sub s : Sub.values()) {
            if (isListed(s)) {
                if (i == idx) return s;
                i++;
            }
        }
        return null;
    }

    private boolean isListed(Sub s) {
        // Listing only depends on server visibility, whereas selectability also checks latest
        // visibility and debug data.
        switch (s) {
            case LATEST:         return true;
            case PURELOG:        return true;
            case SERVER_PURELOG: return serverAllowed();
            case SERVER_DEBUG:   return serverAllowed();
        }
        throw new IllegalStateException("Unexpected value");
    }

    @Override
    public boolean mouseClicked(GuiInput in, GuiRenderer r, int x, int y, int w, int h) {
        // An open rule dialog takes the click first; an open action dialog consumes every click,
        // so nothing behind it reacts.
        if (ruleEditDialog.isOpen())  return ruleEditDialog.mouseClicked(in, r);
        if (actionDialog.isOpen())    { actionDialog.mouseClicked(in); return true; }

        // Rebuild the bar so its entries match the current visibility before hit-testing
        rebuildSubBar();
        int idx = subBar.mouseClicked(in);
        // A bar hit is consumed even when the chosen sub cannot be selected and switchTo ignores
        // it.
        if (idx >= 0) {
            Sub s = subByIndex(idx);
            if (s != null) switchTo(s);
            return true;
        }

        // Must match the content rectangle computed in render, or clicks would land on the wrong
        // rows.
        int contentY = y + 6 + 16 + 6;
        int contentH = (y + h) - contentY - 6;
        int contentX = x + 6;
        int contentW = w - 12;
        if (list != null) return list.mouseClicked(in, r, contentX, contentY, contentW, contentH);
        if (serverFacade != null) return serverFacade.mouseClicked(in, r, contentX, contentY, contentW, contentH);
        // Clicks are reported as handled even when no content exists.
        return true;
    }

    @Override
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        if (ruleEditDialog.isOpen()) return ruleEditDialog.mouseDragged(in, r);
        // While the action dialog is open, drags, scrolls, ctrl keys and typed characters are
        // swallowed without reaching the content.
        if (actionDialog.isOpen())   return true;
        if (list != null) return list.mouseDragged(in, r);
        if (serverFacade != null) return serverFacade.mouseDragged(in, r);
        return false;
    }

    @Override
    public boolean mouseScrolled(GuiInput in, double delta) {
        if (ruleEditDialog.isOpen()) return ruleEditDialog.mouseScrolled(in, delta);
        if (actionDialog.isOpen())   return true;
        if (list != null) return list.mouseScrolled(in, delta);
        if (serverFacade != null) return serverFacade.mouseScrolled(in, delta);
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Key presses reach an open dialog and are always reported as handled.
        if (ruleEditDialog.isOpen()) { ruleEditDialog.keyPressed(key, scan, mods); return true; }
        if (actionDialog.isOpen())   { actionDialog.keyPressed(key, scan, mods); return true; }
        if (list != null) return list.keyPressed(key, scan, mods);
        if (serverFacade != null) return serverFacade.keyPressed(key, scan, mods);
        return false;
    }

    @Override
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        if (ruleEditDialog.isOpen()) return ruleEditDialog.keyPressedWithCtrl(key, in);
        if (actionDialog.isOpen())   return true;
        if (list != null) return list.keyPressedWithCtrl(key, in);
        if (serverFacade != null) return serverFacade.keyPressedWithCtrl(key, in);
        return false;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // The rule dialog's third charTyped argument is passed as null here.
        if (ruleEditDialog.isOpen()) { ruleEditDialog.charTyped(c, mods, null); return true; }
        if (actionDialog.isOpen())   return true;
        if (list != null) return list.charTyped(c, mods);
        if (serverFacade != null) return serverFacade.charTyped(c, mods);
        return false;
    }

    // Server-side facade: reuses the existing LogViewerTabView with a single injected SubTab.

    /**
     * Wraps two {@link LogViewerTabView} instances (one per server file)
     * and dispatches every method to the active one, with the sub-tab
     * bar hidden. Each view is an anonymous subclass supplying id and title.
     */
    private static final class ServerLogFacade {

        /** Picks up entry-level clicks forwarded from the inner views. */
        interface RuleDialogOpener { void open(LogEntry entry); }

        /**
         * Chooses which of the two wrapped views receives every call.
         */
        enum Source { PURELOG, DEBUG }

        private final LogViewerTabView purelogView;
        private final LogViewerTabView debugView;
        private Source active = Source.PURELOG;
        private final LogEntryActionDialog dialog;
        private final RuleDialogOpener opener;

        ServerLogFacade(LogEntryActionDialog dialog, RuleDialogOpener opener) {
            this.dialog = dialog;
            this.opener = opener;
            // Each view holds one SubTab for a server log file and is an anonymous subclass
            // supplying the same tab id and title as the outer view.
            purelogView = new LogViewerTabView(Arrays.asList(
                new LogViewerTabView.SubTab("purelog.log", Paths.get("purelog.log"),
                    true, null)
            ), true) {
                @Override public TabId id() { return TabId.LOGFILE; }
                @Override public String titleKey() { return "purelog.gui.tab.logfile"; }
            };
            debugView = new LogViewerTabView(Arrays.asList(
                new LogViewerTabView.SubTab("purelog-debug.log", Paths.get("purelog-debug.log"),
                    true, null)
            ), true) {
                @Override public TabId id() { return TabId.LOGFILE; }
                @Override public String titleKey() { return "purelog.gui.tab.logfile"; }
            };
            // Hiding the inner sub-tab bars leaves the outer bar as the only way to switch server
            // files.
            purelogView.setHideSubTabs(true);
            debugView.setHideSubTabs(true);
            // Entry clicks in either view go to the opener, which the outer view wires to
            // openServerRuleDialog.
            purelogView.setEntryClickHandler(opener::open);
            debugView.setEntryClickHandler(opener::open);
        }

        void setActiveSource(Source s) {
            // A null source keeps the current view.
            if (s == null) return;
            this.active = s;
        }

        private LogViewerTabView view() {
            return active == Source.DEBUG ? debugView : purelogView;
        }

        void render(GuiRenderer r, GuiInput in, int x, int y, int w, int h, float partialTicks, boolean modalOpen) {
            // The modalOpen flag is not forwarded because LogViewerTabView.render takes no such
            // parameter.
            view().render(r, in, x, y, w, h, partialTicks);
        }
        boolean mouseClicked(GuiInput in, GuiRenderer r, int x, int y, int w, int h) {
            return view().mouseClicked(in, r, x, y, w, h);
        }
        boolean mouseDragged(GuiInput in, GuiRenderer r) { return view().mouseDragged(in, r); }
        boolean mouseScrolled(GuiInput in, double delta) { return view().mouseScrolled(in, delta); }
        boolean keyPressed(int k, int s, int m) { return view().keyPressed(k, s, m); }
        boolean keyPressedWithCtrl(int k, GuiInput in) { return view().keyPressedWithCtrl(k, in); }
        boolean charTyped(char c, int m) { return view().charTyped(c, m); }

        /**
         * Forwards an external filter command to whichever server-side
         * view is currently active.
         */
        void applyExternalFilter(String searchText, String fromText, String toText,
                                 boolean syntaxEnabled) {
            // view() returns one of the two views built in the constructor.
            LogViewerTabView v = view();
            if (v != null) v.applyExternalFilter(searchText, fromText, toText, syntaxEnabled);
        }
    }
}
