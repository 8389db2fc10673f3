/*
 * Modal yes/no confirmation box drawn centered over a parent area. open stores the translation
 * keys, an optional raw body text, the parent bounds and a Handler, and sets the open flag. Each
 * render call recomputes the box size from the current text widths, draws the title, the wrapped
 * message and the wrapped body, then places the two buttons and stores their rectangles.
 * mouseClicked tests against the rectangles from the latest render, so render must have run for
 * clicks to land. Both mouseClicked and keyPressed close the dialog before calling the handler, so
 * a handler can open it again.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.text.PSComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Standard-Bestätigungs-Dialog.
 * <p>
 * Verwendet ein Message- und ein Body-Text: Message bleibt nahe der
 * Überschrift, Body optional darunter nach einem Spacing.
 */
public final class ConfirmOverlay {

    /**
     * Width is parentW - 40 clamped to [MIN_W, MAX_W]: a parent 400 wide gives 360, 1000 gives
     * 480, and 300 gives 320, which is wider than the parent.
     */
    private static final int MIN_W = 320;
    private static final int MAX_W = 480;
    /**
     * MIN_H is the floor for the box height; LINE_H is the vertical step per text row in both
     * layout and render.
     */
    private static final int MIN_H = 84;
    private static final int LINE_H = 10;
    /**
     * PAD is the inner margin around the text block; BUTTON_H is the height of both buttons.
     */
    private static final int PAD = 10;
    private static final int BUTTON_H = 16;

    private static final int COLOR_BG          = 0xF0101010;
    private static final int COLOR_BORDER      = 0xFFFFFFFF;
    private static final int COLOR_TITLE       = 0xFFFFFFFF;
    private static final int COLOR_MSG         = 0xFFB0B0B0;
    private static final int COLOR_BODY        = 0xFFE0E0E0;
    private static final int COLOR_BTN_YES_BG  = 0xFF1E5A1E;
    private static final int COLOR_BTN_YES_BG_HOVER = /* leichter aufgehellt */ 0xFF2A7A2A;
    private static final int COLOR_BTN_NO_BG   = 0xFF8B1A1A;
    private static final int COLOR_BTN_NO_BG_HOVER = 0xFFB22222;
    private static final int COLOR_BTN_BORDER  = 0xFF606060;
    private static final int COLOR_BTN_TEXT    = 0xFFFFFFFF;
    private static final int COLOR_UNDERLINE   = 0xFFFFFFFF;

    /**
     * Every public entry point returns early while open is false; handler is dropped by close so a
     * finished dialog keeps no reference to its callback.
     */
    private boolean open;
    private String titleKey;
    private String messageKey;
    private String bodyText;
    private Handler handler;

    /**
     * Saved by open and read only by layout, which re-centers the box from them on every render.
     */
    private int parentX, parentY, parentW, parentH;
    /**
     * Box bounds, written by layout at the start of each render.
     */
    private int x, y, w, h;
    /**
     * Button rectangles written at the end of render and read by mouseClicked; they are zero until
     * the first render and keep their old values across close and open until the next render.
     */
    private int btnYesX, btnYesY, btnYesW, btnYesH;
    private int btnNoX, btnNoY, btnNoW, btnNoH;

    /**
     * Callback bei Ja/Nein. Wird ausgeloest UNABHAENGIG davon, wie der
     * Dialog geschlossen wurde (Button oder Escape).
     */
    public interface Handler {
        /** {@code confirmed=true} bei Ja, {@code false} bei Nein/Escape. */
        void onResult(boolean confirmed);
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Convenience overload that passes a null body, so only the title and message are shown.
     */
    public void open(String titleKey, String messageKey,
                     int parentX, int parentY, int parentW, int parentH,
                     Handler handler) {
        open(titleKey, messageKey, null, parentX, parentY, parentW, parentH, handler);
    }

    /**
     * Oeffnet den Dialog mit zusätzlichem Body-Text. Der Body-Text wird
     * unuebersetzt angezeigt, an Zeilenumbruechen getrennt und
     * automatisch umgebrochen.
     */
    public void open(String titleKey, String messageKey, String bodyText,
                     int parentX, int parentY, int parentW, int parentH,
                     Handler handler) {
        // No geometry is computed here; size and position come from the next render's layout call.
        this.titleKey = titleKey;
        this.messageKey = messageKey;
        this.bodyText = bodyText;
        this.handler = handler;
        this.parentX = parentX;
        this.parentY = parentY;
        this.parentW = parentW;
        this.parentH = parentH;
        this.open = true;
    }

    /** Schliesst ohne Handler-Aufruf. */
    public void close() {
        // titleKey and messageKey are kept, but nothing reads them until open overwrites them.
        this.open = false;
        this.handler = null;
        this.bodyText = null;
    }

    /* ============================= Layout ============================= */

    private void layout(GuiRenderer r) {
        // The inner Math.max keeps small parents at MIN_W before the outer Math.min caps large
        // ones at MAX_W.
        int maxW = Math.min(MAX_W, Math.max(MIN_W, parentW - 40));
        this.w = maxW;
        // If w exceeds parentW the offset goes negative: a parent 300 wide with w 320 puts x at
        // parentX - 10.
        this.x = parentX + (parentW - w) / 2;

        int innerW = w - PAD * 2;
        int lines = 0;
        // The title counts as exactly one row because render draws it without wrapping.
        if (titleKey != null) lines += 1;
        if (messageKey != null) {
            // The message is measured with the same translation and wrapText call render uses, so
            // the row count matches what is drawn.
            lines += countWrappedLines(r, messageKey, innerW);
        }
        if (bodyText != null && !bodyText.isEmpty()) {
            // The limit -1 keeps trailing empty pieces, so "a\n" yields "a" plus an empty line;
            // each empty line reserves one row, as render advances by LINE_H for it.
            for (String rawLine : bodyText.split("\\n", -1)) {
                if (rawLine.isEmpty()) {
                    lines += 1; /* Leerzeile */
                    continue;
                }
                List<String> wrapped = wrapText(r, rawLine, innerW);
                lines += wrapped.size();
            }
        }
        // The 6 px leave room for the 2 px gaps render adds after the title and after the message.
        // Example: a title plus two message rows gives inner = 20 + 30 + 6 = 56, calcH = 56 + 16 +
        // 6 = 78, which is then raised to MIN_H 84.
        int inner = PAD * 2 + lines * LINE_H + 6;
        int calcH = inner + BUTTON_H + 6;
        if (calcH < MIN_H) calcH = MIN_H;
        // The cap is parentH - 40 but never below MIN_H: a parent 100 high caps at 60, so the
        // height stays 84.
        if (calcH > parentH - 40) calcH = Math.max(MIN_H, parentH - 40);
        this.h = calcH;
        this.y = parentY + (parentH - h) / 2;
    }

    /**
     * Returns 1 for an empty translation, reserving one row, while wrapText itself would yield no
     * rows for it.
     */
    private int countWrappedLines(GuiRenderer r, String key, int innerW) {
        if (key == null) return 0;
        PSComponent tr = PureSync.textTranslatable(key).value();
        String text = tr.getString();
        if (text == null || text.isEmpty()) return 1;
        return wrapText(r, text, innerW).size();
    }

    /* ============================= Render ============================= */

    public void render(GuiRenderer r, GuiInput in) {
        // Layout runs each frame so that changes in the parent bounds or translated text take
        // effect on the next frame.
        if (!open) return;
        layout(r);

        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        int innerX = x + PAD;
        int innerW = w - PAD * 2;
        // cy is the running baseline and moves down by LINE_H per drawn row.
        int cy = y + PAD;

        if (titleKey != null) {
            PSComponent tr = PureSync.textTranslatable(titleKey).value();
            String title = tr.getString();
            r.drawText(title, innerX, cy, COLOR_TITLE);
            cy += LINE_H + 2; /* ein Spacing nach UEberschrift */
        }

        if (messageKey != null) {
            PSComponent tr = PureSync.textTranslatable(messageKey).value();
            String msg = tr.getString();
            // Message rows use the inner width, so they wrap at the same points layout counted.
            List<String> msgLines = wrapText(r, msg, innerW);
            for (String line : msgLines) {
                r.drawText(line, innerX, cy, COLOR_MSG);
                cy += LINE_H;
            }
            cy += 2; /* kleiner Abstand zum Body */
        }

        if (bodyText != null && !bodyText.isEmpty()) {
            /* Body an jedem \n trennen und jede Zeile einzeln umbrechen. */
            for (String rawLine : bodyText.split("\\n", -1)) {
                if (rawLine.isEmpty()) {
                    cy += LINE_H; /* Leerzeile mit gleichem Abstand */
                    continue;
                }
                List<String> bodyLines = wrapText(r, rawLine, innerW);
                for (String line : bodyLines) {
                    r.drawText(line, innerX, cy, COLOR_BODY);
                    cy += LINE_H;
                }
            }
        }

        // Buttons are anchored 5 px above the bottom edge, so their position depends only on h,
        // not on how much text was drawn.
        int btnY = y + h - BUTTON_H - 5;
        int gap = 6;
        int padX = 10;
        String labelYes = PureSync.textTranslatable("purelog.confirm.yes").value().getString();
        String labelNo = PureSync.textTranslatable("purelog.confirm.no").value().getString();
        // Each button is its label width plus 10 px each side. Labels 20 and 24 px wide give 40 +
        // 6 + 44 = 90, and the pair starts at x + (w - 90) / 2.
        int wYes = r.textWidth(labelYes) + padX * 2;
        int wNo = r.textWidth(labelNo) + padX * 2;
        int totalW = wYes + gap + wNo;
        int bx = x + (w - totalW) / 2;

        /* Ja: links */
        this.btnYesX = bx;
        this.btnYesY = btnY;
        this.btnYesW = wYes;
        this.btnYesH = BUTTON_H;
        bx += wYes + gap;
        /* Nein: rechts */
        this.btnNoX = bx;
        this.btnNoY = btnY;
        this.btnNoW = wNo;
        this.btnNoH = BUTTON_H;

        // Hover colors follow the mouse position passed in for this frame.
        drawButton(r, in, btnYesX, btnYesY, btnYesW, btnYesH,
                labelYes, COLOR_BTN_YES_BG, COLOR_BTN_YES_BG_HOVER);
        drawButton(r, in, btnNoX, btnNoY, btnNoW, btnNoH,
                labelNo, COLOR_BTN_NO_BG, COLOR_BTN_NO_BG_HOVER);
    }

    private void drawButton(GuiRenderer r, GuiInput in,
                            int bx, int by, int bw, int bh, String label,
                            int bg, int bgHover) {
        boolean hover = in.isMouseOver(bx, by, bw, bh);
        int fill = hover ? bgHover : bg;
        r.drawRect(bx, by, bw, bh, fill);
        r.drawBorder(bx, by, bw, bh, 1, COLOR_BTN_BORDER);
        // The label is centered in the button, and a 1 px line as wide as the label is drawn one
        // pixel below the text height.
        int tx = bx + (bw - r.textWidth(label)) / 2;
        int ty = by + (bh - r.textHeight()) / 2;
        r.drawText(label, tx, ty, COLOR_BTN_TEXT);
        int underlineY = ty + r.textHeight() + 1;
        int underlineW = r.textWidth(label);
        r.drawRect(tx, underlineY, underlineW, 1, COLOR_UNDERLINE);
    }

    /* ============================= Input ============================= */

    public boolean mouseClicked(GuiInput in) {
        if (!open) return false;
        // Yes is tested before No; the two rectangles are separated by the gap, so at most one
        // matches.
        if (in.wasLeftClick(btnYesX, btnYesY, btnYesW, btnYesH)) {
            // The handler is read before close() nulls it and is called only afterwards, so the
            // dialog is already closed inside onResult.
            Handler h = this.handler;
            close();
            if (h != null) h.onResult(true);
            return true;
        }
        if (in.wasLeftClick(btnNoX, btnNoY, btnNoW, btnNoH)) {
            Handler h = this.handler;
            close();
            if (h != null) h.onResult(false);
            return true;
        }
        /* Overlay absorbiert alle Klicks. */
        return true;
    }

    /**
     * Tastendruck. Escape → Nein-Handler mit {@code false}, Overlay zu.
     */
    public void keyPressed(int key, int scan, int mods) {
        if (!open) return;
        // Escape gives the same result as No; every other key is ignored, and nothing tells the
        // caller whether the key was used.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            Handler h = this.handler;
            close();
            if (h != null) h.onResult(false);
        }
        /* mods/scan unbenutzt — Dialog braucht keine Kombinationen. */
    }

    /* ============================= Helpers ============================= */

    private static List<String> wrapText(GuiRenderer r, String text, int maxWidth) {
        // Greedy wrap on single spaces: each word joins the current line while the joined text
        // fits maxWidth, otherwise the line is emitted and the word starts a new one. With 6 px
        // per character and maxWidth 30, "aa bb cc" gives "aa bb" (30 px) and "cc". A word wider
        // than maxWidth gets its own line unbroken, and consecutive spaces produce empty words
        // that stay in the text.
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String wd : words) {
            String candidate = line.length() == 0 ? wd : line + " " + wd;
            if (r.textWidth(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0);
                line.append(wd);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }
}
