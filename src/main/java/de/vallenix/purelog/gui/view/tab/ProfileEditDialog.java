package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.widgets.MultiLineTextBoxWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import de.vallenix.purelog.internal.puresync.PureSync;

/**
 * Modal dialog for creating <em>and</em> editing a filter profile.
 *
 * <ul>
 *   <li><b>New</b> — {@link #openForNew} opens the dialog with the given
 *       initial name and description.</li>
 *   <li><b>Edit</b> — {@link #openForEdit} opens it pre-filled with the
 *       current profile's name and description; the title changes and
 *       {@link #isEditMode()} reports {@code true}.</li>
 * </ul>
 *
 * <p>On Save the trimmed name and description are handed to the
 * {@link CloseHandler}; an empty name shows an inline error instead.</p>
 */
public final class ProfileEditDialog {

    /** Modal close callback, called on Save or Cancel. */
    public interface CloseHandler {
        /**
         * Save callback. {@code description} is the trimmed text the user
         * typed (possibly empty — description is optional).
         */
        void onSaved(String name, String description);
        /** Cancel callback. */
        void onCancelled();
    }

    // ---- Geometry ----
    private static final int PAD = 14;
    private static final int TITLE_H = 18;
    private static final int NAME_H = 16;
    private static final int DESC_H = 78;
    private static final int BUTTON_H = 18;
    private static final int BUTTON_GAP = 8;

    // ---- Colors ----
    private static final int COLOR_BG            = 0xF0101010;
    private static final int COLOR_BORDER        = 0xFFFFFFFF;
    private static final int COLOR_TITLE         = 0xFFFFFFFF;
    private static final int COLOR_LABEL         = 0xFFB0B0B0;
    private static final int COLOR_ERROR         = 0xFFFF5555;
    private static final int COLOR_BTN_SAVE      = 0xFF1E5A1E;
    private static final int COLOR_BTN_SAVE_HOVER = 0xFF2A7A2A;
    private static final int COLOR_BTN_CANCEL    = 0xFF5A1E1E;
    private static final int COLOR_BTN_CANCEL_HOVER = 0xFF7A2A2A;
    private static final int COLOR_BTN_BORDER    = 0xFF606060;
    private static final int COLOR_BTN_TEXT      = 0xFFFFFFFF;

    private boolean open = false;
    private boolean editMode = false;          // false = "New profile", true = "Edit profile"
    private String titleKey = "purelog.profile.edit.title.new";

    private final TextBoxWidget nameBox = new TextBoxWidget();
    private final MultiLineTextBoxWidget descBox = new MultiLineTextBoxWidget();

    private int x, y, w, h;
    private int btnSaveX, btnSaveY, btnSaveW, btnSaveH;
    private int btnCancelX, btnCancelY, btnCancelW, btnCancelH;
    private CloseHandler handler;
    /** Translation key for the inline error message; {@code null} hides it.
     *  Stored as a key (not a string) so it is re-translated on every
     *  render. */
    private String errorKey = null;
    /** Parent geometry from the last {@link #computeBounds} call. */
    private int lastParentX;
    private int lastParentY;
    private int lastParentW;
    private int lastParentH;

    public boolean isOpen() {
        return open;
    }

    /** Opens the dialog in "New profile" mode with the given initial values. */
    public void openForNew(int parentX, int parentY, int parentW, int parentH,
                           String initialName, String initialDescription, CloseHandler onClosed) {
        this.titleKey = "purelog.profile.edit.title.new";
        this.editMode = false;
        this.errorKey = null;
        // Null initial values become empty text, replacing whatever a previous session left in the
        // boxes.
        this.nameBox.setText(initialName == null ? "" : initialName);
        this.descBox.setText(initialDescription == null ? "" : initialDescription);
        this.nameBox.setFocused(true);
        computeBounds(parentX, parentY, parentW, parentH);
        this.handler = onClosed;
        this.open = true;
    }

    /** Opens the dialog in "Edit profile" mode pre-filled with the current profile. */
    public void openForEdit(int parentX, int parentY, int parentW, int parentH,
                            String initialName, String initialDescription, CloseHandler onClosed) {
        this.titleKey = "purelog.profile.edit.title.edit";
        this.editMode = true;
        this.errorKey = null;
        this.nameBox.setText(initialName == null ? "" : initialName);
        this.descBox.setText(initialDescription == null ? "" : initialDescription);
        this.nameBox.setFocused(true);
        computeBounds(parentX, parentY, parentW, parentH);
        this.handler = onClosed;
        this.open = true;
    }

    public void close() {
        this.open = false;
        this.handler = null;
        this.errorKey = null;
        // Clearing focus here keeps a later open from starting with the description box still
        // focused.
        this.nameBox.setFocused(false);
        this.descBox.setFocused(false);
    }

    private void computeBounds(int parentX, int parentY, int parentW, int parentH) {
        this.lastParentX = parentX;
        this.lastParentY = parentY;
        this.lastParentW = parentW;
        this.lastParentH = parentH;
        // Width is 60 % of the parent clamped to 320..520: a parent of 700 gives 420, 400 gives
        // 320, and 1000 gives 520. Height is fixed at 250.
        this.w = Math.max(320, Math.min(520, (parentW * 6) / 10));
        this.h = 250;
        // Centred on the parent. When the parent is narrower than 320, the dialog overhangs both
        // sides equally and x lies left of parentX.
        this.x = parentX + (parentW - w) / 2;
        this.y = parentY + (parentH - h) / 2;
    }

    /**
     * Recomputes the bounds from the last parent geometry when the
     * width derived from it no longer matches the current width.
     */
    private void recomputeBoundsIfNeeded() {
        if (lastParentW <= 0 || lastParentH <= 0) return;
        int newW = Math.max(320, Math.min(520, (lastParentW * 6) / 10));
        if (newW == w) return;
        computeBounds(lastParentX, lastParentY, lastParentW, lastParentH);
    }

    public void render(GuiRenderer r, GuiInput in) {
        if (!open) return;
        recomputeBoundsIfNeeded();

        r.drawRect(0, 0, 4000, 4000, 0x80000000);

        // Modal box
        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        String title = PureSync.textTranslatable(titleKey).value().getString();
        r.drawCenteredText(title, x + w / 2, y + 8, COLOR_TITLE);
        // Offsets from y: the name label row sits at +34, the name box at +48, the description box
        // at +88 and the error line at +174. The buttons are anchored to the bottom at +218 rather
        // than following cy, so the error line fits above them within the fixed 250 px.
        int cy = y + 8 + TITLE_H + 8;

        // Name label + box
        r.drawText(PureSync.textTranslatable("purelog.profile.edit.name").value().getString(),
                x + PAD, cy + 3, COLOR_LABEL);
        cy += 14;
        nameBox.setBounds(x + PAD, cy, w - PAD * 2, NAME_H);
        // The length limit is reapplied every frame before rendering.
        nameBox.setMaxLength(64);
        nameBox.render(r, in);
        cy += NAME_H + 10;

        // Description label + box (multi-line)
        r.drawText(PureSync.textTranslatable("purelog.profile.edit.description").value().getString(),
                x + PAD, cy + 3, COLOR_LABEL);
        cy += 14;
        descBox.setBounds(x + PAD, cy, w - PAD * 2, DESC_H);
        descBox.render(r, in);
        cy += DESC_H + 8;

        // Error (drawn if non-null; key resolves at render time so the
        // text reflects the active language).
        if (errorKey != null) {
            String err = PureSync.textTranslatable(errorKey).value().getString();
            r.drawText(err, x + PAD, cy, COLOR_ERROR);
        }

        // Buttons row (centered at the bottom of the modal)
        int btnY = y + h - BUTTON_H - PAD;
        String saveLabel = PureSync.textTranslatable("purelog.profile.edit.save").value().getString();
        String cancelLabel = PureSync.textTranslatable("purelog.profile.edit.cancel").value().getString();
        // Each button is its label width plus 8 px padding per side. The pair plus the 8 px gap is
        // centred in the dialog.
        int saveLabelW = r.textWidth(saveLabel) + 16;
        int cancelLabelW = r.textWidth(cancelLabel) + 16;
        int total = saveLabelW + BUTTON_GAP + cancelLabelW;
        int bx = x + (w - total) / 2;
        btnSaveX = bx; btnSaveY = btnY; btnSaveW = saveLabelW; btnSaveH = BUTTON_H;
        btnCancelX = bx + saveLabelW + BUTTON_GAP; btnCancelY = btnY; btnCancelW = cancelLabelW;
        btnCancelH = BUTTON_H;

        renderButton(r, in, btnSaveX, btnSaveY, btnSaveW, btnSaveH, saveLabel,
                COLOR_BTN_SAVE, COLOR_BTN_SAVE_HOVER);
        renderButton(r, in, btnCancelX, btnCancelY, btnCancelW, btnCancelH, cancelLabel,
                COLOR_BTN_CANCEL, COLOR_BTN_CANCEL_HOVER);
    }

    private void renderButton(GuiRenderer r, GuiInput in, int bx, int by, int bw, int bh,
                              String label, int bg, int bgHover) {
        boolean hover = in.isMouseOver(bx, by, bw, bh);
        r.drawRect(bx, by, bw, bh, hover ? bgHover : bg);
        r.drawBorder(bx, by, bw, bh, 1, COLOR_BTN_BORDER);
        r.drawCenteredText(label, bx + bw / 2, by + (bh - r.textHeight()) / 2, COLOR_BTN_TEXT);
    }

    /** @return always {@code true}; the dialog is modal. */
    public boolean mouseClicked(GuiInput in, GuiRenderer r) {
        if (!open) return true;
        // Button rectangles come from the last render. Save and Cancel are tested before the boxes
        // receive the click.
        if (in.wasLeftClick(btnSaveX, btnSaveY, btnSaveW, btnSaveH)) {
            onSave();
            return true;
        }
        if (in.wasLeftClick(btnCancelX, btnCancelY, btnCancelW, btnCancelH)) {
            onCancel();
            return true;
        }
        // Forward the click to both boxes so keyboard focus follows it.
        nameBox.mouseClicked(in, r);
        descBox.mouseClicked(in, r);
        return true;
    }

    public boolean mouseDragged(GuiInput in, GuiRenderer r) {
        if (!open) return true;
        if (nameBox.mouseDragged(in, r)) return true;
        if (descBox.mouseDragged(in, r)) return true;
        return true;
    }

    public void mouseReleased() {
        if (!open) return;
        nameBox.mouseReleased();
        descBox.mouseReleased();
    }

    public boolean keyPressed(int key, int scan, int mods) {
        if (!open) return false;
        // Esc fully cancels. Enter is forwarded to the description box
        // when it has focus (multi-line input) and swallowed otherwise.
        if (key == 256) {
            onCancel();
            return true;
        }
        // Enter never reaches the name box, so it does not trigger Save.
        if (key == 257) {
            if (descBox.isFocused()) {
                descBox.keyPressed(key, mods);
                return true;
            }
            return true;
        }
        if (nameBox.isFocused() && nameBox.keyPressed(key, mods)) return true;
        if (descBox.isFocused() && descBox.keyPressed(key, mods)) return true;
        // Every other key is consumed while the dialog is open, even when no box handled it.
        return true;
    }

    /** Routes Ctrl key combinations to whichever box is focused. */
    public boolean keyPressedWithCtrl(int key, GuiInput in) {
        if (!open) return false;
        if (nameBox.isFocused() && nameBox.keyPressedWithCtrl(key, in)) return true;
        if (descBox.isFocused() && descBox.keyPressedWithCtrl(key, in)) return true;
        // Unlike keyPressed(), an unhandled Ctrl combination returns false, so the caller may
        // process it.
        return false;
    }

    public boolean charTyped(char c, int mods) {
        if (!open) return false;
        if (nameBox.isFocused() && nameBox.charTyped(c)) return true;
        if (descBox.isFocused() && descBox.charTyped(c)) return true;
        return false;
    }

    /**
     * @return {@code true} while the dialog is open and the user is typing
     *         into the name or description field.
     */
    public boolean isTextFieldFocused() {
        return open && (nameBox.isFocused() || descBox.isFocused());
    }

    public boolean isEditMode() {
        return editMode;
    }

    private void onSave() {
        // Null text counts as empty. A name that is empty after trimming keeps the dialog open
        // with the inline error, which stays shown until the dialog closes.
        String name = nameBox.text() == null ? "" : nameBox.text().trim();
        if (name.isEmpty()) {
            errorKey = "purelog.profile.edit.err.noname";
            return;
        }
        String description = descBox.text() == null ? "" : descBox.text().trim();
        // The handler is captured before close() nulls it and is called afterwards, so it sees the
        // dialog closed and may reopen it.
        CloseHandler h = handler;
        close();
        if (h != null) h.onSaved(name, description);
    }

    private void onCancel() {
        CloseHandler h = handler;
        close();
        if (h != null) h.onCancelled();
    }
}
