package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.appender.AppenderHook;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.client.overlay.LogOverlay;
import de.vallenix.purelog.client.overlay.LogOverlayServer;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.OverlayAnchor;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import de.vallenix.purelog.network.NetworkHandler;
import de.vallenix.purelog.network.ServerLogRequestPacket;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class SettingsTabView implements TabView {

    private final ScrollbarWidget scrollbar = new ScrollbarWidget();
    /**
     * These are edit copies compared against the real settings. Changes here take effect only once
     * they are applied.
     */
    private LogSettings editClient = new LogSettings();
    private LogSettings editServer = new LogSettings();

    /** True while the client overlay position preview is shown. */
    private boolean previewClientActive = false;
    /**
     * This is the absolute screen position of the preview box's top-left corner, not the
     * anchor-relative value that is saved.
     */
    private int previewClientX;
    private int previewClientY;
    /** Last valid X/Y of the client preview box; fallback for empty or invalid input. */
    private int previewClientLastValidX;
    private int previewClientLastValidY;
    /** Last valid X/Y of the server preview box; fallback for empty or invalid input. */
    private int previewServerLastValidX;
    private int previewServerLastValidY;
    /** Size of the client preview box. */
    private int previewClientW;
    private int previewClientH;
    /** Drag state: true while the user is dragging the preview box with the mouse. */
    private boolean previewDragging = false;
    private int previewDragOffsetX;
    private int previewDragOffsetY;
    /** Optional preview for server log overlay (only when server access). */
    private boolean previewServerActive = false;
    private int previewServerX;
    private int previewServerY;
    private int previewServerW;
    private int previewServerH;
    private boolean previewDraggingServer = false;
    private int previewDragOffsetServerX;
    private int previewDragOffsetServerY;
    /** Text box for client overlay X (preview). */
    private final TextBoxWidget previewClientXBox = new TextBoxWidget();
    /** Text box for client overlay Y (preview). */
    private final TextBoxWidget previewClientYBox = new TextBoxWidget();
    /** Text box for server overlay X (preview). */
    private final TextBoxWidget previewServerXBox = new TextBoxWidget();
    /** Text box for server overlay Y (preview). */
    private final TextBoxWidget previewServerYBox = new TextBoxWidget();

    private String statusKey = null;
    /**
     * Set together with statusKey by setStatus so the message can be timed.
     */
    private long statusSetAtMs = 0L;

    private int scrollOffsetPx = 0;

    private SliderWidget keepDaysSlider;
    private SliderWidget logViewFontSlider;
    private SliderWidget overlayClientFontSlider;
    private SliderWidget overlayClientTranspSlider;
    private SliderWidget overlayClientWindowSlider;
    private SliderWidget overlayServerFontSlider;
    private SliderWidget overlayServerTranspSlider;
    private SliderWidget overlayServerWindowSlider;
    private SliderWidget notAusWindowSlider;
    private SliderWidget notAusThresholdSlider;
    private SliderWidget serverNotAusWindowSlider;
    private SliderWidget serverNotAusThresholdSlider;

    private final List<PseudoModRow> pseudoModRows = new ArrayList<>();
    private ScrollbarWidget pseudoModScrollbar;
    private final List<PseudoModRow> serverPseudoModRows = new ArrayList<>();
    private ScrollbarWidget serverPseudoModScrollbar;
    private static final class PseudoModRow {
        final TextBoxWidget box = new TextBoxWidget();
        boolean dirty = false;
    }

    private final ProfileEditDialog profileEditDialog = new ProfileEditDialog();
    private final ButtonWidget previewSaveButton;
    private final ButtonWidget previewCancelButton;

    private static void applyAppender() {
        PureLog mod = PureLog.getInstance();
        // This is a no-op until the mod instance exists.
        if (mod == null) return;
        AppenderHook.applySettings(mod.getClientLogSettings(), mod.purelogLogPath(), mod::getClientFilter, mod::getServerFilter);
    }

    private void setStatus(String key) {
        statusKey = key;
        statusSetAtMs = System.currentTimeMillis();
    }

    /** Persists settings to file only when editClient equals real (no dirty changes). */
    private void persistIfNoDirtyChanges() {
        // Nothing is written when there are no real settings, or while the edit copy holds unsaved
        // changes.
        LogSettings real = realClient();
        if (real == null) return;
        if (editClient.differsFrom(real)) return;
        persistClient();
    }

    /** NotAus debug log (once per unique message). */
    private static void notAusDebug(String line) {
        // The "notaus." prefix keeps these dedup keys apart from other debugOnce callers that log
        // the same text.
        PureLogDebugDedup.debugOnce("notaus." + line, "[NotAus] " + line);
    }

    /**
     * Clears the client mirror for each server log source and requests a full sync from the server.
     */
    private static void requestFullServerLogSync() {
        // Each source's mirror is cleared before its request is sent, so nothing already held for
        // that source stays alongside what the request returns.
        String[] sources = {"purelog.log", "purelog-debug.log"};
        for (String src : sources) {
            ClientServerLogMirror.clearSource(src);
            NetworkHandler.sendToServer(new ServerLogRequestPacket(src, -1L, -1L, false));
        }
    }

    /** Starts the overlay position preview. */
    private void startClientPreview() {
        // This does the same as startServerPreview: both previews always start together.
        startPreview();
    }

    /** Starts the overlay position preview. */
    private void startServerPreview() {
        startPreview();
    }

    /** Starts preview for client and optionally server overlay when server access is available. */
    private void startPreview() {
        // Both boxes are kept at least 40x12 so they stay visible and grabbable even when the
        // measured overlay is smaller.
        int screenW = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenH = Minecraft.m_91087_().m_91268_().m_85446_();
        previewClientActive = true;
        previewClientW = LogOverlay.measureWidth(editClient);
        previewClientH = LogOverlay.measureHeight(editClient);
        if (previewClientW < 40) previewClientW = 40;
        if (previewClientH < 12) previewClientH = 12;
        int[] absC = LogOverlay.absolutePositionFor(editClient, previewClientW, previewClientH, screenW, screenH);
        previewClientX = absC[0];
        previewClientY = absC[1];
        previewClientLastValidX = previewClientX;
        previewClientLastValidY = previewClientY;
        previewDragging = false;
        previewClientXBox.setText(String.valueOf(previewClientX));
        previewClientYBox.setText(String.valueOf(previewClientY));

        // Without server access the server preview stays inactive, and all server handling in the
        // preview is skipped.
        if (hasServerAccess()) {
            previewServerActive = true;
            previewServerW = LogOverlayServer.measureWidth(editServer);
            previewServerH = LogOverlayServer.measureHeight(editServer);
            if (previewServerW < 40) previewServerW = 40;
            if (previewServerH < 12) previewServerH = 12;
            int[] absS = LogOverlayServer.absolutePositionFor(editServer, previewServerW, previewServerH, screenW, screenH);
            previewServerX = absS[0];
            previewServerY = absS[1];
            previewServerLastValidX = previewServerX;
            previewServerLastValidY = previewServerY;
            previewDraggingServer = false;
            previewServerXBox.setText(String.valueOf(previewServerX));
            previewServerYBox.setText(String.valueOf(previewServerY));
        } else {
            previewServerActive = false;
        }
    }

    /** Applies X/Y from text boxes to preview position; only digits and display-in-screen are validated. */
    private void applyXYFromBoxes() {
        int screenW = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenH = Minecraft.m_91087_().m_91268_().m_85446_();

        if (previewClientActive) {
            int nx = parseXYValue(previewClientXBox, previewClientLastValidX);
            int ny = parseXYValue(previewClientYBox, previewClientLastValidY);
            // A box is accepted only when it fits wholly on screen. With screenW 1920 and
            // previewClientW 200, X 1720 is kept, while X 1800 (ending at 2000) or any negative X
            // falls back to the last valid X.
            previewClientX = validX(nx, previewClientW, screenW, previewClientLastValidX);
            previewClientY = validY(ny, previewClientH, screenH, previewClientLastValidY);
            previewClientLastValidX = previewClientX;
            previewClientLastValidY = previewClientY;
            previewClientXBox.setText(String.valueOf(previewClientX));
            previewClientYBox.setText(String.valueOf(previewClientY));
        }
        if (previewServerActive) {
            int nx = parseXYValue(previewServerXBox, previewServerLastValidX);
            int ny = parseXYValue(previewServerYBox, previewServerLastValidY);
            previewServerX = validX(nx, previewServerW, screenW, previewServerLastValidX);
            previewServerY = validY(ny, previewServerH, screenH, previewServerLastValidY);
            previewServerLastValidX = previewServerX;
            previewServerLastValidY = previewServerY;
            previewServerXBox.setText(String.valueOf(previewServerX));
            previewServerYBox.setText(String.valueOf(previewServerY));
        }
    }

    /**
     * Falls back on a null box, on empty text, and on text that is not an integer, for example
     * "12a". Negative numbers parse and are rejected later by validX/validY.
     */
    private static int parseXYValue(TextBoxWidget box, int fallback) {
        if (box == null) return fallback;
        String raw = box.text();
        if (raw == null || raw.isEmpty()) return fallback;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int validX(int x, int boxW, int screenW, int fallback) {
        if (x < 0 || x + boxW > screenW) return fallback;
        return x;
    }

    private static int validY(int y, int boxH, int screenH, int fallback) {
        if (y < 0 || y + boxH > screenH) return fallback;
        return y;
    }

    /** Saves preview position as relative to nearest anchor. */
    private void savePreview() {
        // Values typed but not yet committed by clicking away are applied here first, so Save uses
        // what the boxes show.
        applyXYFromBoxes();
        int screenW = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenH = Minecraft.m_91087_().m_91268_().m_85446_();

        if (previewClientActive) {
            // The position is stored as an offset from the nearest anchor rather than as an
            // absolute value. If anchorX gives 1720 and the box sits at 1700, the stored X is -20.
            OverlayAnchor anchor = OverlayAnchor.nearest(previewClientX, previewClientY, screenW, screenH, previewClientW, previewClientH);
            int ax = OverlayAnchor.anchorX(anchor, screenW, previewClientW);
            int ay = OverlayAnchor.anchorY(anchor, screenH, previewClientH);
            editClient.setOverlayAnchor(anchor);
            editClient.setOverlayPosX(previewClientX - ax);
            editClient.setOverlayPosY(previewClientY - ay);
            previewClientActive = false;
        }
        if (previewServerActive) {
            OverlayAnchor anchor = OverlayAnchor.nearest(previewServerX, previewServerY, screenW, screenH, previewServerW, previewServerH);
            int ax = OverlayAnchor.anchorX(anchor, screenW, previewServerW);
            int ay = OverlayAnchor.anchorY(anchor, screenH, previewServerH);
            editServer.setOverlayServerAnchor(anchor);
            editServer.setOverlayServerPosX(previewServerX - ax);
            editServer.setOverlayServerPosY(previewServerY - ay);
            previewServerActive = false;
        }
        setStatus("purelog.settings.overlay.position.saved");
    }

    /** Discards preview position changes. */
    private void cancelPreview() {
        previewClientActive = false;
        previewServerActive = false;
        setStatus("purelog.settings.overlay.position.cancelled");
    }

    /**
     * Renders only preview UI (rows, frame, Save/Cancel).
     */
    public void renderPreviewOnly(GuiRenderer r, GuiInput in, int x, int y, int w, int h) {
        // The two buttons are centred as a 252 px group (120 + 12 + 120), with their bottom edge
        // 20 px above the area's bottom.
        int btnW = 120;
        int btnH = 20;
        int gap = 12;
        int totalW = btnW * 2 + gap;
        int bx = x + (w - totalW) / 2;
        int by = y + h - btnH - 20;

        previewSaveButton.setBounds(bx, by, btnW, btnH);
        previewCancelButton.setBounds(bx + btnW + gap, by, btnW, btnH);
        previewSaveButton.render(r, in);
        previewCancelButton.render(r, in);

        boolean showServer = previewServerActive && hasServerAccess();
        String hint = Component.m_237115_("purelog.settings.overlay.position.preview").getString();
        int tw = r.textWidth(hint);
        int hintY = by - 50;
        r.drawText(hint, x + (w - tw) / 2, hintY, 0xFFFFD060);

        int rowH = r.textHeight() + 6;
        // The X/Y rows sit 14 px above the buttons. A second row is added only when the server
        // preview is shown.
        int rowStartY = showServer ? (by - rowH * 2 - 14) : (by - rowH - 14);
        renderXYRow(r, in, x, rowStartY, w, previewClientXBox, previewClientYBox, showServer, "purelog.gui.label.client");
        if (showServer) renderXYRow(r, in, x, rowStartY + rowH, w, previewServerXBox, previewServerYBox, true, "purelog.gui.label.server");

        if (previewClientActive) drawPreviewFrame(r, previewClientX, previewClientY, previewClientW, previewClientH, editClient.getOverlayFontScalePct());
        if (showServer) drawPreviewFrame(r, previewServerX, previewServerY, previewServerW, previewServerH, editServer.getOverlayServerFontScalePct());
    }

    private void renderXYRow(GuiRenderer r, GuiInput in, int parentX, int rowY, int parentW,
            TextBoxWidget xBox, TextBoxWidget yBox, boolean showLabel, String labelKey) {
        int xLabelW = r.textWidth("X: ") + 2;
        int yLabelW = r.textWidth("Y: ") + 2;
        int boxW = 50;
        int gap = 8;
        // The prefix is measured with the same text and padding that is drawn below, so the
        // centring matches what is rendered.
        int prefixW = showLabel ? (r.textWidth(Component.m_237115_(labelKey).getString() + " ") + 6) : 0;
        int totalW = prefixW + xLabelW + boxW + gap + yLabelW + boxW;
        int cx = parentX + (parentW - totalW) / 2;

        if (showLabel) {
            String prefix = Component.m_237115_(labelKey).getString() + " ";
            r.drawText(prefix, cx, rowY + 3, 0xFFE0E0E0);
            cx += r.textWidth(prefix) + 6;
        }
        r.drawText("X: ", cx, rowY + 3, 0xFFE0E0E0);
        cx += xLabelW;
        // Max length is reapplied on every frame. Six characters is enough for any on-screen
        // coordinate.
        xBox.setMaxLength(6);
        xBox.setBounds(cx, rowY, boxW, r.textHeight() + 4);
        xBox.render(r, in);
        cx += boxW + gap;
        r.drawText("Y: ", cx, rowY + 3, 0xFFE0E0E0);
        cx += yLabelW;
        yBox.setMaxLength(6);
        yBox.setBounds(cx, rowY, boxW, r.textHeight() + 4);
        yBox.render(r, in);
    }

    private void drawPreviewFrame(GuiRenderer r, int overlayX, int overlayY, int frameW, int frameH, int fontScalePct) {
        int fx = overlayX;
        int fy = overlayY;
        r.drawRect(fx, fy, frameW, frameH, 0x33FFE000);
        String dragLabel = Component.m_237115_("purelog.settings.overlay.position.drag").getString();
        // The floor of 0.10 keeps the label drawable when the font scale is 0 or negative. At
        // 150%, a text height of 9 becomes 13.5, which rounds to 14.
        float textScale = Math.max(0.10f, fontScalePct / 100f);
        int baseTextH = r.textHeight();
        int scaledTextH = Math.round(baseTextH * textScale);
        int textY = fy + (frameH - scaledTextH) / 2;
        r.drawCenteredTextScaled(dragLabel, fx + frameW / 2, textY, textScale, 0xFFFFF0A0);
    }

    /**
     * Handles mouse click only when in full-screen preview mode (renderPreviewOnly).
     * Always consumes the click.
     */
    public boolean mouseClickedPreviewOnly(GuiInput in, GuiRenderer r) {
        // Save and Cancel are checked before the text boxes and frames, so they win even where
        // they overlap a preview frame.
        if (previewSaveButton.mouseClicked(in)) return true;
        if (previewCancelButton.mouseClicked(in)) return true;
        // Focus is read before any box handles the click, because a box's mouseClicked may change
        // its focus state.
        boolean anyWasFocused = previewClientXBox.isFocused() || previewClientYBox.isFocused()
                || previewServerXBox.isFocused() || previewServerYBox.isFocused();
        boolean clickedInsideAnyBox = false;
        if (previewClientActive && (previewClientXBox.mouseClicked(in, r) || previewClientYBox.mouseClicked(in, r))) {
            clickedInsideAnyBox = true;
        }
        if (!clickedInsideAnyBox && previewServerActive && hasServerAccess()
                && (previewServerXBox.mouseClicked(in, r) || previewServerYBox.mouseClicked(in, r))) {
            clickedInsideAnyBox = true;
        }
        // A click that leaves a focused box commits its text, much like pressing Enter.
        if (anyWasFocused && !clickedInsideAnyBox) applyXYFromBoxes();
        if (clickedInsideAnyBox) return true;
        // The client frame is tested before the server frame, so where the two overlap the client
        // box is the one dragged.
        if (previewClientActive && in.wasLeftClick(previewClientX, previewClientY, previewClientW, previewClientH)) {
            clearPreviewFocus();
            previewDragging = true;
            // The grab point is kept as an offset so the box moves with the cursor and does not
            // jump its corner to the mouse.
            previewDragOffsetX = in.mouseX() - previewClientX;
            previewDragOffsetY = in.mouseY() - previewClientY;
            return true;
        }
        if (previewServerActive && hasServerAccess()
                && in.wasLeftClick(previewServerX, previewServerY, previewServerW, previewServerH)) {
            clearPreviewFocus();
            previewDraggingServer = true;
            previewDragOffsetServerX = in.mouseX() - previewServerX;
            previewDragOffsetServerY = in.mouseY() - previewServerY;
            return true;
        }
        // Clicks on empty space still return true and clear focus. Nothing behind the preview ever
        // receives them.
        clearPreviewFocus();
        return true;
    }

    private void clearPreviewFocus() {
        previewClientXBox.setFocused(false);
        previewClientYBox.setFocused(false);
        previewServerXBox.setFocused(false);
        previewServerYBox.setFocused(false);
    }

    @Override
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        // An open profile dialog takes all drags, so nothing underneath reacts.
        if (profileEditDialog.isOpen()) return profileEditDialog.mouseDragged(in, r);
        if (previewClientActive) {
            // Text selection inside a focused X/Y box takes precedence over moving the frame.
            if (previewClientXBox.mouseDragged(in, r) || previewClientYBox.mouseDragged(in, r)) return true;
            if (previewDragging) {
                // Only the top and left edges are bounded here. The last-valid fields are not
                // updated while dragging, so a drag past the right or bottom edge falls back to
                // the last checked position once the boxes are applied.
                previewClientX = Math.max(0, in.mouseX() - previewDragOffsetX);
                previewClientY = Math.max(0, in.mouseY() - previewDragOffsetY);
                previewClientXBox.setText(String.valueOf(previewClientX));
                previewClientYBox.setText(String.valueOf(previewClientY));
                return true;
            }
        }
        if (previewServerActive) {
            if (previewServerXBox.mouseDragged(in, r) || previewServerYBox.mouseDragged(in, r)) return true;
            if (previewDraggingServer) {
                previewServerX = Math.max(0, in.mouseX() - previewDragOffsetServerX);
                previewServerY = Math.max(0, in.mouseY() - previewDragOffsetServerY);
                previewServerXBox.setText(String.valueOf(previewServerX));
                previewServerYBox.setText(String.valueOf(previewServerY));
                return true;
            }
        }
        // Pseudo-mod rows get drags only while their feature is enabled. Their scrollbar gets them
        // only once a drag has started on it.
        if (editClient.isLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : pseudoModRows) {
                if (row.box.mouseDragged(in, r)) return true;
            }
        }
        if (pseudoModScrollbar != null && pseudoModScrollbar.isDragging()) {
            if (pseudoModScrollbar.mouseDragged(in)) return true;
        }
        ServerLogSettings srvDrag = realServerNew();
        if (srvDrag != null && srvDrag.isServerLogDetectionPseudoModsEnabled()) {
            for (PseudoModRow row : serverPseudoModRows) {
                if (row.box.mouseDragged(in, r)) return true;
            }
        }
        if (serverPseudoModScrollbar != null && serverPseudoModScrollbar.isDragging()) {
            if (serverPseudoModScrollbar.mouseDragged(in)) return true;
        }
        // The first slider that accepts the drag ends the chain, so at most one slider moves per
        // event.
        if (keepDaysSlider != null && keepDaysSlider.mouseDragged(in)) return true;
        if (logViewFontSlider != null && logViewFontSlider.mouseDragged(in)) return true;
        if (overlayClientFontSlider != null && overlayClientFontSlider.mouseDragged(in)) return true;
        if (overlayClientTranspSlider != null && overlayClientTranspSlider.mouseDragged(in)) return true;
        if (overlayClientWindowSlider != null && overlayClientWindowSlider.mouseDragged(in)) return true;
        if (overlayServerFontSlider != null && overlayServerFontSlider.mouseDragged(in)) return true;
        if (overlayServerTranspSlider != null && overlayServerTranspSlider.mouseDragged(in)) return true;
        if (overlayServerWindowSlider != null && overlayServerWindowSlider.mouseDragged(in)) return true;
        if (notAusWindowSlider != null && notAusWindowSlider.mouseDragged(in)) return true;
        if (notAusThresholdSlider != null && notAusThresholdSlider.mouseDragged(in)) return true;
        if (serverNotAusWindowSlider != null && serverNotAusWindowSlider.mouseDragged(in)) return true;
        if (serverNotAusThresholdSlider != null && serverNotAusThresholdSlider.mouseDragged(in)) return true;
        // The scroll offset is copied out only after the main scrollbar moves, and it is the last
        // handler to get a chance.
        if (scrollbar.mouseDragged(in)) {
            scrollOffsetPx = scrollbar.offsetPx();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(GuiInput in) {
        // An open dialog swallows every release.
        if (profileEditDialog.isOpen()) {
            profileEditDialog.mouseReleased();
            return true;
        }
        if (previewClientActive) {
            // The text boxes are released before a frame drag ends, so their selection state is
            // cleared even when the method returns early below.
            previewClientXBox.mouseReleased();
            previewClientYBox.mouseReleased();
        }
        if (previewServerActive) {
            previewServerXBox.mouseReleased();
            previewServerYBox.mouseReleased();
        }
        if (previewClientActive && previewDragging) {
            previewDragging = false;
            return true;
        }
        if (previewServerActive && previewDraggingServer) {
            previewDraggingServer = false;
            return true;
        }
        // Rows are released whether or not pseudo-mods are enabled, so a drag started before the
        // feature was toggled cannot stay stuck.
        for (PseudoModRow row : pseudoModRows) {
            row.box.mouseReleased();
        }
        if (pseudoModScrollbar != null && pseudoModScrollbar.isDragging()) {
            pseudoModScrollbar.mouseReleased();
            return true;
        }
        for (PseudoModRow row : serverPseudoModRows) {
            row.box.mouseReleased();
        }
        if (serverPseudoModScrollbar != null && serverPseudoModScrollbar.isDragging()) {
            serverPseudoModScrollbar.mouseReleased();
            return true;
        }
        if (keepDaysSlider != null && keepDaysSlider.mouseReleased(in)) return true;
        if (logViewFontSlider != null && logViewFontSlider.mouseReleased(in)) return true;
        if (overlayClientFontSlider != null && overlayClientFontSlider.mouseReleased(in)) return true;
        if (overlayClientTranspSlider != null && overlayClientTranspSlider.mouseReleased(in)) return true;
        if (overlayClientWindowSlider != null && overlayClientWindowSlider.mouseReleased(in)) return true;
        if (overlayServerFontSlider != null && overlayServerFontSlider.mouseReleased(in)) return true;
        if (overlayServerTranspSlider != null && overlayServerTranspSlider.mouseReleased(in)) return true;
        if (overlayServerWindowSlider != null && overlayServerWindowSlider.mouseReleased(in)) return true;
        if (notAusWindowSlider != null && notAusWindowSlider.mouseReleased(in)) return true;
        if (notAusThresholdSlider != null && notAusThresholdSlider.mouseReleased(in)) return true;
        if (serverNotAusWindowSlider != null && serverNotAusWindowSlider.mouseReleased(in)) return true;
        if (serverNotAusThresholdSlider != null && serverNotAusThresholdSlider.mouseReleased(in)) return true;
        if (scrollbar.isDragging()) {
            scrollbar.mouseReleased();
            return true;
        }
        return false;
    }

}
