package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Modal "Choose UI mode" dialog.
 *
 * <p>Two radio-style choices (Simple / Advanced). Each option has a
 * 640×360 preview image and a localised description. By default neither
 * option is selected; the confirm button is only enabled once the user
 * picked one. Esc closes the dialog and falls back to
 * {@link LogSettings.UiMode#SIMPLE} when nothing was selected.</p>
 *
 * <p>The dialog scales the preview images to fit inside the host
 * window's safe area (75 % of width / height). Either axis can constrain
 * — whichever forces a smaller scale. The same scale is applied to both
 * images at once, so the column gap, padding and aspect ratio stay
 * consistent.</p>
 */
public final class ModeSelectionDialog {

    /** Callback fired when the dialog is closed with the chosen mode
     *  (Esc without a selection reports {@code SIMPLE}). */
    public interface CloseHandler {
        void onClosed(LogSettings.UiMode mode);
    }

    /** Native preview image size. */
    public static final int IMG_W = 640;
    public static final int IMG_H = 360;

    /** Target fraction of the current viewport that the dialog may
     *  occupy along each axis. The dialog is centred in the viewport. */
    private static final float TARGET_SCREEN_FRACTION = 0.75f;

    // ---- Image scale state (computed from the current screen size) ----

    /** Active image scale factor. Range: {@code [0.15, 1.0]}. */
    private float currentScale = 1.0f;
    /** Scaled preview dims (640×360 native res times {@link #currentScale}). */
    private int currentImgW = IMG_W;
    private int currentImgH = IMG_H;

    /** Cached description line count used to size the dialog height to
     *  match the taller of the two descriptions. Recomputed every render. */
    private int descLinesForHeight = 5;

    /** Image scale relative to the design size, recomputed every render. */
    private void recomputeScale() {
        // Target screen-relative max dims; either axis may constrain.
        int targetW = Math.round(screenW * TARGET_SCREEN_FRACTION);
        // Worked example at 1280×720: targets are 960×540, availW = 904 gives scaleW ≈ 0.706, and
        // availH = 360 gives scaleH = 1.0. The scale is therefore ≈ 0.706 and the previews become
        // 452×254. At 1920×1080 both axis scales exceed 1, so the cap keeps the native 640×360.
        int targetH = Math.round(screenH * TARGET_SCREEN_FRACTION);
        // Inner layout: 2 columns of images + PAD outside + COL_GAP
        // between. Subtract padding from the column width check so the
        // painted columns end up fitting inside the dialog frame.
        int availW = Math.max(80, targetW - PAD * 2 - COL_GAP);
        // The two previews sit side by side, so the width budget is divided by twice the native
        // width.
        float scaleW = (float) availW / (2 * IMG_W);
        // Vertical: reserve roughly 180 px of "everything else" space
        // (title, intro, button, paddings).
        int availH = Math.max(80, targetH - 180);
        float scaleH = (float) availH / IMG_H;
        // Capped at 1.0 so previews are never drawn larger than their native size.
        float scale = Math.min(1.0f, Math.min(scaleW, scaleH));
        // Floor: maintain at least 15 % so the preview is still readable.
        this.currentScale = Math.max(0.15f, scale);
        // With the 0.15 floor the scaled size is at least 96×54, so these pixel minimums do not
        // take effect while that floor stays.
        this.currentImgW = Math.max(60, Math.round(IMG_W * currentScale));
        this.currentImgH = Math.max(34, Math.round(IMG_H * currentScale));
    }

    private int imgW() { return currentImgW; }
    private int imgH() { return currentImgH; }

    private static final PSResource IMG_SIMPLE = PureSync.resource("purelog",
            "textures/gui/mode_simple_640x360.png").value();
    private static final PSResource IMG_ADVANCED = PureSync.resource("purelog",
            "textures/gui/mode_advanced_640x360.png").value();
    private static final int PAD = 16;
    private static final int COL_GAP = 24;
    private static final int TITLE_H = 18;
    private static final int TEXT_LINE_H = 12;
    private static final int RADIO_H = 16;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_W = 160;

    // ---- Colours ----
    private static final int COLOR_BG            = 0xF0101010;
    private static final int COLOR_BORDER        = 0xFFFFFFFF;
    private static final int COLOR_TITLE         = 0xFFFFFFFF;
    private static final int COLOR_TEXT          = 0xFFD0D0D0;
    private static final int COLOR_DIM           = 0xFF808080;
    private static final int COLOR_RADIO_BORDER  = 0xFFB0B0B0;
    private static final int COLOR_RADIO_FILL    = 0xFF00B4D8;
    private static final int COLOR_BTN_BG        = 0xFF1E5A1E;
    private static final int COLOR_BTN_BG_HOVER  = 0xFF2A7A2A;
    private static final int COLOR_BTN_BG_DISABLED = 0xFF2A2A2A;
    private static final int COLOR_BTN_BORDER    = 0xFF606060;
    private static final int COLOR_BTN_TEXT      = 0xFFFFFFFF;
    private static final int COLOR_BTN_TEXT_DISABLED = 0xFF707070;
    private static final int COLOR_UNDERLINE     = 0xFFFFFFFF;

    private boolean open = false;
    /** {@code null} = no choice yet; Confirm button stays disabled. */
    private LogSettings.UiMode selected = null;
    private LogSettings.UiMode hovered = null;
    private CloseHandler closeHandler;

    private int screenW;
    private int screenH;

    /** Texture availability — re-checked on every render. */
    private boolean hasImageSimple = false;
    private boolean hasImageAdvanced = false;

    // Cached hit-test rectangles.
    private int radioSimpleX, radioSimpleY, radioSimpleW, radioSimpleH;
    private int radioAdvancedX, radioAdvancedY, radioAdvancedW, radioAdvancedH;
    private int confirmX, confirmY, confirmW, confirmH;

    public boolean isOpen() {
        return open;
    }

    /** Open the dialog. {@code screenW} / {@code screenH} are used to
     *  centre it. */
    public void open(int screenW, int screenH, CloseHandler onClosed) {
        // Unlike setScreenSize(), this takes the size as given, with no check for non-positive
        // values.
        this.screenW = screenW;
        this.screenH = screenH;
        // Every open starts with no selection, so Confirm starts disabled.
        this.selected = null;
        this.hovered = null;
        this.closeHandler = onClosed;
        // Initial scale; recomputed again on every render.
        recomputeScale();
        this.open = true;
    }

    public void close() {
        this.open = false;
        this.selected = null;
        this.hovered = null;
        this.closeHandler = null;
    }

    /** Update screen dimensions on resize. The dialog is centred on the
     *  viewport, so calling this each frame keeps it centred. */
    public void setScreenSize(int screenW, int screenH) {
        // Non-positive sizes are ignored and the previous dimensions are kept. An unchanged size
        // returns early without rescaling.
        if (screenW <= 0 || screenH <= 0) return;
        if (screenW == this.screenW && screenH == this.screenH) return;
        this.screenW = screenW;
        this.screenH = screenH;
        recomputeScale();
    }

    private int dialogW() {
        // Two image columns plus the gap and the padding on both sides. At native scale this is 16
        // + 1280 + 24 + 16 = 1336 px.
        return PAD + imgW() * 2 + COL_GAP + PAD;
    }

    /** Total dialog height — sized from the constant header
     *  (title + intro + paddings) plus the image / description block
     *  ({@link #descLinesForHeight} is computed fresh every render) plus
     *  the action row (radio + spacing + button). */
    private int dialogH() {
        // Each step here must match the cy increments in render(). If only one side changes, the
        // drawn content overflows the frame or leaves a gap at its bottom.
        int h = PAD;                        // top
        h += TITLE_H;                       // title
        h += TEXT_LINE_H * 2 + 4;           // intro paragraph (~2 lines)
        h += 8;                             // gap intro → images
        // images block
        if (hasImageSimple || hasImageAdvanced) {
            h += imgH();
            h += 8;                          // spacing
        }
        // description block (uses live line count)
        h += TEXT_LINE_H * descLinesForHeight + 4;
        h += 8;                             // gap between description and radio row
        h += RADIO_H;                       // radio row (shared anchor)
        h += 12;                            // gap radio → button
        h += BUTTON_H;
        h += PAD;                           // bottom
        return h;
    }

    /**
     * Clamped at 0, so a dialog larger than the viewport starts at the top-left edge and overflows
     * only to the right and bottom.
     */
    private int dialogX() { return Math.max(0, (screenW - dialogW()) / 2); }
    private int dialogY() { return Math.max(0, (screenH - dialogH()) / 2); }

    public void render(GuiRenderer r, GuiInput in) {
        if (!open) return;

        // Re-evaluate the texture availability every frame.
        this.hasImageSimple = r.textureExists(IMG_SIMPLE);
        this.hasImageAdvanced = r.textureExists(IMG_ADVANCED);

        // Recompute image scale from the live viewport; descriptions
        // re-wrap to the new image width so the text height (and
        // therefore the dialog height) tracks the scale.
        recomputeScale();
        final int descMaxW = Math.max(60, imgW());
        String descSimplePre = PureSync.textTranslatable("purelog.mode.dialog.simple.text")
                .value().getString();
        String descAdvancedPre = PureSync.textTranslatable("purelog.mode.dialog.advanced.text")
                .value().getString();
        // Wrapped here only to count lines. The same text, width and limit are wrapped again for
        // drawing, so the counts agree.
        int linesSimple = wrap(r, descSimplePre, descMaxW, 20).size();
        int linesAdvanced = wrap(r, descAdvancedPre, descMaxW, 20).size();
        // At least one line is reserved even when both descriptions are empty.
        this.descLinesForHeight = Math.max(1, Math.max(linesSimple, linesAdvanced));

        // Full-screen dim overlay behind the dialog.
        r.drawRect(0, 0, 4000, 4000, 0x80000000);

        // dialogH() reads the texture flags and descLinesForHeight set above, so those must be
        // updated first. The image block is counted only when at least one texture exists.
        int dx = dialogX();
        int dy = dialogY();
        int dw = dialogW();
        int dh = dialogH();

        r.drawRect(dx, dy, dw, dh, COLOR_BG);
        r.drawBorder(dx, dy, dw, dh, 1, COLOR_BORDER);

        int cy = dy + PAD;
        // Title
        r.drawCenteredText(
                PureSync.textTranslatable("purelog.mode.dialog.title").value().getString(),
                dx + dw / 2, cy, COLOR_TITLE);
        cy += TITLE_H;

        // Intro: wrap across the dialog inner width, at most 2 lines.
        String intro = PureSync.textTranslatable("purelog.mode.dialog.intro")
                .value().getString();
        int introMaxW = dw - PAD * 2;
        // At most two lines are drawn. The rows below use a fixed budget matching dialogH() (18 +
        // 2·12 + 4 + 8), so a shorter intro leaves blank space instead of shifting them.
        List<String> introLines = wrap(r, intro, introMaxW, 2);
        for (String line : introLines) {
            r.drawCenteredText(line, dx + dw / 2, cy, COLOR_TEXT);
            cy += TEXT_LINE_H;
        }
        // Fixed intro budget so the layout does not depend on the line count.
        cy = dy + PAD + TITLE_H + TEXT_LINE_H * 2 + 4 + 8;

        // Two columns of image + description.
        int colW = imgW();
        int leftX = dx + PAD;
        int rightX = dx + PAD + colW + COL_GAP;

        // Images (only when available — falls back to text-only
        // descriptions otherwise).
        if (hasImageSimple || hasImageAdvanced) {
            if (hasImageSimple) {
                r.drawTexture(IMG_SIMPLE, leftX, cy, imgW(), imgH(), PSTint.WHITE);
            }
            if (hasImageAdvanced) {
                r.drawTexture(IMG_ADVANCED, rightX, cy, imgW(), imgH(), PSTint.WHITE);
            }
            cy += imgH() + 8;
        }

        // Column descriptions, wrapped to the current image width. Both
        // columns start at the same row; the block height follows the
        // taller description.
        List<String> descSimpleLines = wrap(r, descSimplePre, descMaxW, 20);
        List<String> descAdvancedLines = wrap(r, descAdvancedPre, descMaxW, 20);
        int descY = cy;
        for (String line : descSimpleLines) {
            r.drawText(line, leftX, descY, COLOR_DIM);
            descY += TEXT_LINE_H;
        }
        descY = cy;
        for (String line : descAdvancedLines) {
            r.drawText(line, rightX, descY, COLOR_DIM);
            descY += TEXT_LINE_H;
        }
        // Mirrors the description and gap terms in dialogH(), so both columns end at the height of
        // the longer description.
        cy += TEXT_LINE_H * descLinesForHeight + 4 + 8;

        // Radio row (anchored to the current cy).
        int radioSize = 12;
        // Hit rectangles span the whole column width, label included, and are read by
        // mouseClicked(). They hold the positions from the last render and are all zero before the
        // first one.
        this.radioSimpleX = leftX;
        this.radioSimpleY = cy;
        this.radioSimpleW = colW;
        this.radioSimpleH = RADIO_H;
        this.radioAdvancedX = rightX;
        this.radioAdvancedY = cy;
        this.radioAdvancedW = colW;
        this.radioAdvancedH = RADIO_H;

        renderRadio(r, in, leftX, cy, radioSize, selected == LogSettings.UiMode.SIMPLE,
                PureSync.textTranslatable("purelog.mode.dialog.simple.title").value().getString());
        renderRadio(r, in, rightX, cy, radioSize, selected == LogSettings.UiMode.ADVANCED,
                PureSync.textTranslatable("purelog.mode.dialog.advanced.title").value().getString());
        cy += RADIO_H + 12;

        // Confirm button. Disabled until selection is made.
        int btnX = dx + (dw - BUTTON_W) / 2;
        this.confirmX = btnX;
        this.confirmY = cy;
        this.confirmW = BUTTON_W;
        this.confirmH = BUTTON_H;
        boolean canConfirm = selected != null;
        // The hover highlight is suppressed while the button is disabled.
        boolean btnHover = canConfirm && in.isMouseOver(btnX, cy, BUTTON_W, BUTTON_H);
        int btnBg = !canConfirm ? COLOR_BTN_BG_DISABLED
                : btnHover ? COLOR_BTN_BG_HOVER : COLOR_BTN_BG;
        r.drawRect(btnX, cy, BUTTON_W, BUTTON_H, btnBg);
        r.drawBorder(btnX, cy, BUTTON_W, BUTTON_H, 1, COLOR_BTN_BORDER);
        String btnLabel = PureSync.textTranslatable("purelog.mode.dialog.button.simple")
                .value().getString();
        // The displayed label is always the neutral "apply" text.
        btnLabel = buttonLabel();
        int lw = r.textWidth(btnLabel);
        int tx = btnX + (BUTTON_W - lw) / 2;
        int ty = cy + (BUTTON_H - r.textHeight()) / 2;
        r.drawText(btnLabel, tx, ty, canConfirm ? COLOR_BTN_TEXT : COLOR_BTN_TEXT_DISABLED);
        r.drawRect(tx, ty + r.textHeight() + 1, lw, 1,
                canConfirm ? COLOR_UNDERLINE : COLOR_BTN_TEXT_DISABLED);
    }

    private static String buttonLabel() {
        // Neutral label, independent of the current selection.
        return PureSync.textTranslatable("purelog.mode.dialog.button.apply").value().getString();
    }

    private void renderRadio(GuiRenderer r, GuiInput in, int x, int y, int size,
                             boolean selected, String label) {
        // The hover area uses imgW(), which equals the column width used for the click rectangle.
        boolean hover = in.isMouseOver(x, y, imgW(), RADIO_H);
        int cy = y + RADIO_H / 2;
        int r_outer = size / 2;
        // Outer ring.
        int borderColor = hover ? 0xFFFFFFFF : COLOR_RADIO_BORDER;
        // Filled discs drawn in order: the dark disc one pixel smaller leaves a 1 px ring, and the
        // fill goes on top. With size 12 the radii are 6, 5 and 3.
        drawCircle(r, x + r_outer, cy, r_outer, borderColor);
        drawCircle(r, x + r_outer, cy, r_outer - 1, 0xFF141414);
        if (selected) {
            drawCircle(r, x + r_outer, cy, Math.max(2, r_outer - 3), COLOR_RADIO_FILL);
        }
        r.drawText(label, x + size + 8, y + (RADIO_H - r.textHeight()) / 2,
                hover ? COLOR_TITLE : COLOR_TEXT);
    }

    private static void drawCircle(GuiRenderer r, int cx, int cy, int radius, int color) {
        if (radius <= 0) return;
        for (int dy = -radius; dy <= radius; dy++) {
            // Scanline fill: each row is a centred span of width 2·dx+1, where dx = floor(sqrt(r²
            // − dy²)). For radius 6 the middle row is 13 px wide. The top and bottom rows have dx
            // = 0 and are skipped, so the disc is 2r − 1 rows tall.
            int dx = (int) Math.floor(Math.sqrt(radius * radius - dy * dy));
            if (!(dx > 0 || radius <= 0)) continue;
            r.drawRect(cx - dx, cy + dy, dx * 2 + 1, 1, color);
        }
    }

    /** @return always {@code true}. The dialog is fully modal — clicks
     *  outside its bounds are consumed but do nothing. */
    public boolean mouseClicked(GuiInput in, GuiRenderer r) {
        if (!open) return true;
        int dx = dialogX();
        int dy = dialogY();
        int dw = dialogW();
        int dh = dialogH();
        // Clicks outside the frame are consumed without effect.
        if (!in.isMouseOver(dx, dy, dw, dh)) return true;

        // The radio rows are tested before Confirm.
        if (in.wasLeftClick(radioSimpleX, radioSimpleY, radioSimpleW, radioSimpleH)) {
            this.selected = LogSettings.UiMode.SIMPLE;
            return true;
        }
        if (in.wasLeftClick(radioAdvancedX, radioAdvancedY, radioAdvancedW, radioAdvancedH)) {
            this.selected = LogSettings.UiMode.ADVANCED;
            return true;
        }
        // The confirm rectangle is set even while the button is disabled, so this null check is
        // what keeps a click with no selection from closing the dialog.
        if (selected != null && in.wasLeftClick(confirmX, confirmY, confirmW, confirmH)) {
            LogSettings.UiMode chosen = selected;
            // The handler is captured before close() clears it and is invoked afterwards. It
            // therefore sees the dialog closed and may reopen it without its new state being
            // reset.
            CloseHandler h = closeHandler;
            close();
            if (h != null) h.onClosed(chosen);
            return true;
        }
        return true;
    }

    public boolean keyPressed(int key, int scan, int mods) {
        // Returns false only when closed, so the caller can handle the key itself.
        if (!open) return false;
        if (key == 256) {
            // Esc with no explicit choice → fall back to {@code SIMPLE}.
            LogSettings.UiMode chosen = (selected != null) ? selected : LogSettings.UiMode.SIMPLE;
            CloseHandler h = closeHandler;
            close();
            if (h != null) h.onClosed(chosen);
            return true;
        }
        return true; // consume the key while the dialog is open
    }

    // ---- Internals ----

    private static List<String> wrap(GuiRenderer r, String text, int maxWidth, int maxLines) {
        List<String> out = new ArrayList<>();
        // Null or empty text gives an empty list.
        if (text == null || text.isEmpty()) return out;
        // Splits on single spaces only. A word wider than maxWidth is kept whole on its own line
        // and overflows.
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
                // Stops once maxLines lines have been emitted, dropping the pending word and
                // everything after it. With maxLines 2, the word that would start a third line and
                // all later words are lost.
                if (out.size() >= maxLines) break;
            }
        }
        // The last partial line is added only while under the limit, so the result never exceeds
        // maxLines.
        if (out.size() < maxLines && line.length() > 0) out.add(line.toString());
        return out;
    }
}
