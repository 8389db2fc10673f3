/*
 * Shows a fixed-size modal centered over a parent area, with a title, the entry's shortened
 * message and a row of three buttons. openFor stores the entry and handler and computes the
 * position. render draws the dialog each frame and records the button rectangles. mouseClicked
 * hit-tests a click against those recorded rectangles and passes the choice and the stored entry
 * to the handler. Because the rectangles only exist after a render, mouseClicked must follow at
 * least one render after opening; keyPressed and close hide the dialog.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;

/**
 * Kleiner Modal-Dialog der nach einem Klick eine Wahl zwischen
 * Filter, Exception und Cancel bietet.
 */
public final class LogEntryActionDialog {

    /**
     * The dialog itself only ever reports FILTER, EXCEPTION or CANCEL; NONE is never passed by
     * mouseClicked.
     */
    public enum Choice { NONE, FILTER, EXCEPTION, CANCEL }

    /**
     * Receives the entry given to openFor, which is null if openFor was called with null.
     */
    public interface ChoiceHandler {
        void onChosen(Choice choice, LogEntry entry);
    }

    private static final int W          = 340;
    private static final int H          = 92;

    private static final int COLOR_BG           = 0xE0101010;
    private static final int COLOR_BORDER       = 0xFFFFFFFF;
    private static final int COLOR_TITLE        = 0xFFFFFFFF;
    private static final int COLOR_MSG          = 0xFFB0B0B0;

    // Filter-Button: gruen
    private static final int COLOR_BTN_FILTER_BG       = 0xFF1E5A1E;
    private static final int COLOR_BTN_FILTER_BG_HOVER = 0xFF2A7A2A;

    // Exception-Button: gruen
    private static final int COLOR_BTN_EXC_BG          = 0xFF1E5A1E;
    private static final int COLOR_BTN_EXC_BG_HOVER    = 0xFF2A7A2A;

    // Cancel-Button: rot
    private static final int COLOR_BTN_CANCEL_BG       = 0xFF8B1A1A;
    private static final int COLOR_BTN_CANCEL_BG_HOVER = 0xFFB22222;

    private static final int COLOR_BTN_BORDER   = 0xFF606060;
    private static final int COLOR_BTN_TEXT     = 0xFFFFFFFF;
    private static final int COLOR_BTN_TEXT_UNDERLINE = 0xFFFFFFFF;

    private boolean open = false;
    private LogEntry entry;
    private ChoiceHandler handler;

    /**
     * x and y come from openFor, while w and h are always set to W and H.
     */
    private int x, y, w, h;
    /**
     * Written by render on every frame and read by mouseClicked; all zero until the first render.
     */
    private int btnFilterX, btnFilterY, btnFilterW, btnFilterH;
    private int btnExcX,    btnExcY,    btnExcW,    btnExcH;
    private int btnCancelX, btnCancelY, btnCancelW, btnCancelH;

    public boolean isOpen() { return open; }

    /**
     * Centers the box in the parent: for a parent at 0,0 sized 800x600, x = (800-340)/2 = 230 and
     * y = (600-92)/2 = 254. A parent narrower than W puts x left of parentX.
     */
    public void openFor(LogEntry e, int parentX, int parentY, int parentW, int parentH, ChoiceHandler handler) {
        this.entry   = e;
        this.handler = handler;
        this.w       = W;
        this.h       = H;
        this.x       = parentX + (parentW - w) / 2;
        this.y       = parentY + (parentH - h) / 2;
        this.open    = true;
    }

    /**
     * The handler is kept; the next openFor replaces it.
     */
    public void close() {
        this.open  = false;
        this.entry = null;
    }

    public void render(GuiRenderer r, GuiInput in) {
        if (!open) return;
        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        // Title
        String title = PureSync.textTranslatable("purelog.logviewer.action.title").value().getString();
        r.drawText(title, x + 8, y + 8, COLOR_TITLE);

        // Nachricht (gekuerzt)
        if (entry != null) {
            // Leaves 8 px padding on each side, so the message is cut to 324 px.
            String msg = shorten(entry.message(), r, w - 16);
            r.drawText(msg, x + 8, y + 24, COLOR_MSG);
        }

        // Buttons in einer Zeile
        final int btnH = 16;
        // Places the button row 8 px above the bottom edge, at y + 68.
        final int btnY = y + h - btnH - 8;
        final int gap  = 4;
        final int padX = 6;

        String labelFilter = PureSync.textTranslatable("purelog.logviewer.action.filter").value().getString();
        String labelExc    = PureSync.textTranslatable("purelog.logviewer.action.exception").value().getString();
        String labelCancel = PureSync.textTranslatable("purelog.logviewer.action.cancel").value().getString();

        // Each button is its label width plus 6 px on each side, so a 30 px label gives a 42 px
        // button.
        int wFilter = r.textWidth(labelFilter) + padX * 2;
        int wExc    = r.textWidth(labelExc)    + padX * 2;
        int wCancel = r.textWidth(labelCancel) + padX * 2;

        // Buttons run left to right from x + 8 with 4 px gaps and no wrapping. Widths 42, 60 and
        // 48 put them at x+8, x+54 and x+118.
        int bx = x + 8;
        btnFilterX = bx; btnFilterY = btnY; btnFilterW = wFilter; btnFilterH = btnH;
        bx += wFilter + gap;
        btnExcX    = bx; btnExcY    = btnY; btnExcW    = wExc;    btnExcH    = btnH;
        bx += wExc + gap;
        btnCancelX = bx; btnCancelY = btnY; btnCancelW = wCancel; btnCancelH = btnH;

        drawButton(r, in, btnFilterX, btnFilterY, btnFilterW, btnFilterH, labelFilter, COLOR_BTN_FILTER_BG, COLOR_BTN_FILTER_BG_HOVER);
        drawButton(r, in, btnExcX, btnExcY, btnExcW, btnExcH, labelExc, COLOR_BTN_EXC_BG, COLOR_BTN_EXC_BG_HOVER);
        drawButton(r, in, btnCancelX, btnCancelY, btnCancelW, btnCancelH, labelCancel, COLOR_BTN_CANCEL_BG, COLOR_BTN_CANCEL_BG_HOVER);
    }

    private void drawButton(GuiRenderer r, GuiInput in, int bx, int by, int bw, int bh, String label, int bg, int bgHover) {
        boolean hover = in.isMouseOver(bx, by, bw, bh);
        r.drawRect(bx, by, bw, bh, hover ? bgHover : bg);
        r.drawBorder(bx, by, bw, bh, 1, COLOR_BTN_BORDER);

        // Centers the label; a 30 px label in a 42 px button starts at bx + 6.
        int tx = bx + (bw - r.textWidth(label)) / 2;
        int ty = by + (bh - r.textHeight()) / 2;
        r.drawText(label, tx, ty, COLOR_BTN_TEXT);
        r.drawRect(tx, ty + r.textHeight() + 1, r.textWidth(label), 1, COLOR_BTN_TEXT_UNDERLINE);
    }

    /** true wenn Klick durch das Modal verbraucht wurde. */
    public boolean mouseClicked(GuiInput in) {
        // A click counts as consumed only when it lands on a button, even without a handler.
        // Clicks elsewhere inside the box return false. The dialog stays open here, because this
        // method never calls close.
        if (!open) return false;
        if (in.wasLeftClick(btnFilterX, btnFilterY, btnFilterW, btnFilterH)) {
            if (handler != null) handler.onChosen(Choice.FILTER, entry);
            return true;
        }
        if (in.wasLeftClick(btnExcX, btnExcY, btnExcW, btnExcH)) {
            if (handler != null) handler.onChosen(Choice.EXCEPTION, entry);
            return true;
        }
        if (in.wasLeftClick(btnCancelX, btnCancelY, btnCancelW, btnCancelH)) {
            if (handler != null) handler.onChosen(Choice.CANCEL, entry);
            return true;
        }
        return false;
    }

    /**
     * scan and mods are ignored.
     */
    public void keyPressed(int key, int scan, int mods) {
        if (!open) return;
        if (key == 256) close();  // ESC
    }

    private static String shorten(String text, GuiRenderer r, int maxWidth) {
        if (text == null) return "";
        // Otherwise it drops one character at a time until text plus "..." fits. It stops at 4
        // characters, so a very narrow maxWidth can still return something wider than the limit.
        if (r.textWidth(text) <= maxWidth) return text;
        String s = text;
        while (s.length() > 4 && r.textWidth(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }
}
