/*
 * Shows a modal "apply or skip" choice centred over a parent rectangle and reports the choice
 * through a one-shot callback. open() stores the parent bounds and handler. Each render() rebuilds
 * the layout from translated text and records the two button rectangles that mouseClicked() later
 * hit-tests, so clicks only land after at least one render. Apply or Skip closes the dialog and
 * passes true or false to the handler, Escape closes it without calling the handler, and every
 * other click or key is swallowed while the dialog is open.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.util.ArrayList;
import java.util.List;

/**
 * "Switch profile?" modal with a title, two body paragraphs and two
 * side-by-side options: Apply and Skip.
 *
 * Apply = green, Skip = grey.
 */
public final class ProfileSwitchDialog {
    /**
     * Gates render, mouseClicked and keyPressed: while false they draw nothing and return false.
     */
    private boolean open = false;

    private static final int PAD      = 16;
    private static final int TITLE_H  = 18;
    private static final int TEXT_LINE_H = 12;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_W = 140;
    private static final int BUTTON_GAP = 12;

    private static final int COLOR_BG            = 0xF0101010;
    private static final int COLOR_BORDER        = 0xFFFFFFFF;
    private static final int COLOR_TITLE         = 0xFFFFFFFF;
    private static final int COLOR_TEXT          = 0xFFD0D0D0;
    private static final int COLOR_BTN_APPLY_BG  = 0xFF1E5A1E;
    private static final int COLOR_BTN_APPLY_BG_HOVER = 0xFF2A7A2A;
    private static final int COLOR_BTN_SKIP_BG   = 0xFF2A2A2A;
    private static final int COLOR_BTN_SKIP_BG_HOVER = 0xFF3A3A3A;
    private static final int COLOR_BTN_BORDER    = 0xFF606060;
    private static final int COLOR_BTN_TEXT      = 0xFFFFFFFF;
    private static final int COLOR_UNDERLINE     = 0xFFFFFFFF;

    private int dialogX, dialogY, dialogW, dialogH;
    /**
     * Button rectangles are rewritten on every render and read by mouseClicked; they stay zero
     * until the first render.
     */
    private int applyX, applyY, applyW, applyH;
    private int skipX,  skipY,  skipW,  skipH;

    /**
     * Used only to centre the dialog and to cap the body width.
     */
    private int parentX, parentY, parentW, parentH;

    private CloseHandler closeHandler;

    public interface CloseHandler { void onClosed(boolean apply); }

    public boolean isOpen() { return open; }

    public void open(int parentX, int parentY, int parentW, int parentH, CloseHandler onClosed) {
        this.parentX = parentX;
        this.parentY = parentY;
        this.parentW = parentW;
        this.parentH = parentH;
        this.closeHandler = onClosed;
        this.open = true;
    }

    /**
     * Dropping the handler here means a dialog closed via Escape never reports a choice.
     */
    public void close() { this.open = false; this.closeHandler = null; }

    public void render(GuiRenderer r, GuiInput in) {
        if (!open) return;

        // Dim background covering the whole screen — oversized on purpose.
        r.drawRect(0, 0, 4000, 4000, 0x80000000);

        String title = PureSync.textTranslatable("purelog.profile.switch.dialog.title").value().getString();
        String body1 = PureSync.textTranslatable("purelog.profile.switch.dialog.body1").value().getString();
        String body2 = PureSync.textTranslatable("purelog.profile.switch.dialog.body2").value().getString();
        // Two body paragraphs + spacer between them.
        int maxBodyW = Math.min(520, parentW - 80);
        // First paragraph is capped at 4 lines and the second at 5; wrap() drops any text past the
        // cap.
        List<String> body1Lines = wrap(r, body1, maxBodyW, 4);
        List<String> body2Lines = wrap(r, body2, maxBodyW, 5);
        int body1H = body1Lines.size() * TEXT_LINE_H;
        int body2H = body2Lines.size() * TEXT_LINE_H;
        int boxW = maxBodyW + PAD * 2;
        // Example with 3 and 2 body lines: 16+18+36+8+24+16+20+16 = 154 px tall; the 8 is the
        // paragraph spacer added again at cy += 8 below.
        int boxH = PAD + TITLE_H + body1H + 8 + body2H + PAD + BUTTON_H + PAD;
        dialogW = boxW;
        dialogH = boxH;
        // A dialog wider or taller than the parent gets a negative offset and overhangs the parent
        // on both sides.
        dialogX = parentX + (parentW - dialogW) / 2;
        dialogY = parentY + (parentH - dialogH) / 2;

        r.drawRect(dialogX, dialogY, dialogW, dialogH, COLOR_BG);
        r.drawBorder(dialogX, dialogY, dialogW, dialogH, 1, COLOR_BORDER);

        int cy = dialogY + PAD;
        r.drawCenteredText(title, dialogX + dialogW / 2, cy, COLOR_TITLE);
        cy += TITLE_H;
        for (String line : body1Lines) {
            r.drawText(line, dialogX + PAD, cy, COLOR_TEXT);
            cy += TEXT_LINE_H;
        }
        cy += 8;
        for (String line : body2Lines) {
            r.drawText(line, dialogX + PAD, cy, COLOR_TEXT);
            cy += TEXT_LINE_H;
        }
        // cy now equals dialogY + boxH - PAD - BUTTON_H, the top of the button row.
        cy += PAD;

        // Two action buttons side-by-side.
        int totalButtonsW = BUTTON_W * 2 + BUTTON_GAP;
        // Example: maxBodyW 320 gives dialogW 352 and totalButtonsW 292, so bx = dialogX + 30.
        int bx = dialogX + (dialogW - totalButtonsW) / 2;
        applyX = bx;            applyY = cy; applyW = BUTTON_W; applyH = BUTTON_H;
        skipX  = bx + BUTTON_W + BUTTON_GAP; skipY = cy; skipW = BUTTON_W; skipH = BUTTON_H;

        renderButton(r, in, applyX, applyY, applyW, applyH,
                PureSync.textTranslatable("purelog.profile.switch.dialog.apply").value().getString(),
                COLOR_BTN_APPLY_BG, COLOR_BTN_APPLY_BG_HOVER);
        renderButton(r, in, skipX,  skipY,  skipW,  skipH,
                PureSync.textTranslatable("purelog.profile.switch.dialog.skip").value().getString(),
                COLOR_BTN_SKIP_BG,  COLOR_BTN_SKIP_BG_HOVER);
    }

    /** Draws a button: filled quad + border + underlined label. */
    private void renderButton(GuiRenderer r, GuiInput in,
                              int x, int y, int w, int h,
                              String label, int bg, int bgHover) {
        // Hover only changes the fill colour; the label is centred in the box and underlined one
        // pixel below the text height.
        boolean hover = in.isMouseOver(x, y, w, h);
        r.drawRect(x, y, w, h, hover ? bgHover : bg);
        r.drawBorder(x, y, w, h, 1, COLOR_BTN_BORDER);
        int lw = r.textWidth(label);
        int tx = x + (w - lw) / 2;
        int ty = y + (h - r.textHeight()) / 2;
        r.drawText(label, tx, ty, COLOR_BTN_TEXT);
        // Underline at the bottom of the label.
        r.drawRect(tx, ty + r.textHeight() + 1, lw, 1, COLOR_UNDERLINE);
    }

    public boolean mouseClicked(GuiInput in) {
        if (!open) return false;
        // Apply is tested first; the two rectangles are separated by BUTTON_GAP, so at most one
        // can match.
        if (in.wasLeftClick(applyX, applyY, applyW, applyH)) {
            closeAndFire(true);
            return true;
        }
        if (in.wasLeftClick(skipX, skipY, skipW, skipH)) {
            closeAndFire(false);
            return true;
        }
        return true; // modal — swallow any other click
    }

    public boolean keyPressed(int key, int scan, int mods) {
        if (!open) return false;
        // 256 = Escape: close without firing the handler.
        if (key == 256) { close(); return true; }
        // Every other key is consumed so nothing behind the modal reacts while it is open.
        return true;
    }

    private void closeAndFire(boolean apply) {
        // The handler is read before close() nulls it. Closing first means the callback sees
        // isOpen() false and may call open() again without its new handler being cleared.
        CloseHandler h = this.closeHandler;
        close();
        if (h != null) h.onClosed(apply);
    }

    /**
     * Greedy word wrap on single spaces: a word wider than maxWidth still gets its own unsplit
     * line. Example with maxLines 2: after a third overflow the loop stops with 2 lines, and the
     * pending line is discarded by the final check.
     */
    private static List<String> wrap(GuiRenderer r, String text, int maxWidth, int maxLines) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String candidate = line.length() == 0 ? w : line + " " + w;
            if (r.textWidth(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0);
                line.append(w);
                if (out.size() >= maxLines) break;
            }
        }
        if (out.size() < maxLines && line.length() > 0) out.add(line.toString());
        return out;
    }
}
