/*
 * Runs a modal dialog where the user writes or edits one filter or exception rule as a single
 * expression, with a live parse preview, a regex toggle and a scrollable list of suggested rules.
 * openFor or openForExisting seed the state through openInternal; render then lays out the panel
 * each frame and stores the rectangles of the buttons, checkbox and list that mouseClicked and
 * mouseScrolled test later, so input depends on the last drawn frame. Saving runs onSaveClicked,
 * then an optional regex confirmation, then saveAfterRegexDecision. That last step checks for
 * duplicates and covered rules, then either sends a change packet for the server mirror or changes
 * the local LogFilter and persists it. A shared ConfirmOverlay takes all input while it is open.
 * The save and cancel paths hide the dialog, call the close handler with an Outcome, and then
 * clear the state.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.FilterPersistence;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.MultiLineTextBoxWidget;
import de.vallenix.purelog.internal.puresync.PureSync;

/**
 * One instance is reused across openings: openInternal resets the per-opening state and
 * cleanupAfterHandler drops the references once a session ends.
 */
public final class RuleEditDialog {

    /**
     * Result passed to CloseHandler; within this class the handler receives SAVED, CANCELLED or
     * HASH_MISMATCH.
     */
    public enum Outcome {
        SAVED,
        DUPLICATE,
        INVALID,
        HASH_MISMATCH,
        CANCELLED
    }

    /**
     * Called after the dialog is hidden but before its fields are cleared, so open is already
     * false while target and the rest are still set; close() ends a session without calling it.
     */
    public interface CloseHandler {
        void onClosed(Outcome outcome);
    }

    /**
     * Layout sizes in the renderer's coordinate units; the dialog's vertical layout is built by
     * adding these to a running row position in render.
     */
    private static final int PAD = 12;
    private static final int TITLE_H = 18;
    private static final int VALUE_H = 72;
    private static final int CHECK_H = 14;
    private static final int LIST_ROW_H = 16;
    private static final int BUTTON_H = 18;
    private static final int BUTTON_GAP = 6;

    /**
     * Scale applied to every label in the dialog; textWidth returns unscaled widths, so they are
     * multiplied by TS, e.g. a raw width of 100 draws as 75.
     */
    private static final float TS = 0.75f;

    private static final int COLOR_BG = 0xF0101010;
    private static final int COLOR_BORDER = 0xFFFFFFFF;
    private static final int COLOR_TITLE = 0xFFFFFFFF;
    private static final int COLOR_LABEL = 0xFFB0B0B0;
    private static final int COLOR_VALUE_LABEL = 0xFFFFFFFF;
    private static final int COLOR_SUGGEST_TITLE = 0xFFFFFFFF;
    private static final int COLOR_SUGGEST_VALUE = 0xFFB0B0B0;
    private static final int COLOR_SUGGEST_FLAG = 0xFF80C0FF;
    private static final int COLOR_SUGGEST_HOVER = 0x604080FF;
    private static final int COLOR_SUGGEST_HOVER_BORDER = 0x8080C0FF;
    private static final int COLOR_CHECKBOX_BORDER = 0xFF808080;
    private static final int COLOR_CHECKBOX_FILL = 0xFF60C060;
    private static final int COLOR_BTN_SAVE_BG = 0xFF1E5A1E;
    private static final int COLOR_BTN_SAVE_BG_HOVER = 0xFF2A7A2A;
    private static final int COLOR_BTN_CANCEL_BG = 0xFF8B1A1A;
    private static final int COLOR_BTN_CANCEL_BG_HOVER = 0xFFB22222;
    private static final int COLOR_BTN_BORDER = 0xFF606060;
    private static final int COLOR_BTN_TEXT = 0xFFFFFFFF;
    private static final int COLOR_UNDERLINE = 0xFFFFFFFF;
    private static final int COLOR_SCROLL_BG = 0x40000000;
    private static final int COLOR_SCROLL_FG = 0xFF606060;
    private static final int COLOR_PREVIEW = 0xFFB0B0B0;
    private static final int COLOR_PREVIEW_WARN = 0xFFFFCC00;
    private static final int COLOR_ERROR = 0xFFFF5555;

    /**
     * Gate for every public input method: while false they return false or do nothing, and render
     * draws nothing.
     */
    private boolean open = false;
    private de.vallenix.purelog.core.RuleTarget target;
    private de.vallenix.purelog.core.LogEntry originalEntry;
    /**
     * Replaced by a fresh list on each opening and reset to the shared empty list on cleanup, so
     * it is never null.
     */
    private java.util.List<de.vallenix.purelog.core.RuleSuggestion> suggestions = java.util.Collections.emptyList();
    private CloseHandler closeHandler;
    /**
     * 0 means a new rule is being created; a positive value is the id of the rule being edited and
     * selects both the title key and the update path on save.
     */
    private int editingId = 0;

    /**
     * Used for three prompts: replacing typed text with a suggestion, confirming regex-looking
     * text, and replacing covered rules. Whenever it is open it receives or swallows all input.
     */
    private final ConfirmOverlay confirmOverlay = new ConfirmOverlay();
    /**
     * Holds the clicked suggestion between opening the apply prompt and its callback; the callback
     * clears it whether or not the user agreed.
     */
    private de.vallenix.purelog.core.RuleSuggestion pendingSuggestion = null;

    /**
     * Dialog bounds, computed once per opening in openInternal from the parent rectangle.
     */
    private int x, y, w, h;
    private final MultiLineTextBoxWidget valueBox = new MultiLineTextBoxWidget();
    private boolean regex = false;
    private final HelpIconWidget regexHelp = new HelpIconWidget();
    /**
     * Re-parsed every frame in render and after each edit; null from opening until the first
     * refresh, which makes the preview draw nothing.
     */
    private de.vallenix.purelog.core.RuleExpressionParser.Result lastParse = null;
    /**
     * Set while the header is drawn and consumed at the end of render, so the tooltip is painted
     * after everything else, including the overlay.
     */
    private boolean regexTooltipRequested = false;

    /**
     * List rectangle written each frame in render and read by mouseClicked and mouseScrolled.
     */
    private int listX, listY, listW, listH;
    private int listScroll = 0;
    /**
     * Index of the row under the mouse during the last renderSuggestions; mouseClicked uses this
     * value instead of mapping the click position itself. -1 means no row.
     */
    private int hoveredSuggestIndex = -1;

    /**
     * Button rectangles recomputed each frame in render from the localized label widths.
     */
    private int btnSaveX, btnSaveY, btnSaveW, btnSaveH;
    private int btnCancelX, btnCancelY, btnCancelW, btnCancelH;
    /**
     * Clickable area of the regex checkbox plus its label; its width stays 0 until the header has
     * been drawn once, and mouseClicked checks that.
     */
    private int lastRegexBoxX, lastRegexBoxY, lastRegexBoxW, lastRegexBoxH;

    /**
     * Validation message state shown above the buttons. EMPTY also covers an invalid parse and an
     * INVALID_VALUE result, and it is the only state that puts the value box in its error look.
     */
    private enum Error {
        NONE,
        EMPTY,
        DUPLICATE
    }

    private Error error = Error.NONE;

    /**
     * Every dialog label goes through here so all text shares the TS scale.
     */
    private void drawLabel(GuiRenderer renderer, String text, int px, int py, int color) {
        renderer.drawTextScaled(text, px, py, TS, color);
    }

    /**
     * Centers on cx by half of the scaled width, e.g. a raw width of 80 gives round(80 * 0.75 / 2)
     * = 30, so drawing starts at cx - 30.
     */
    private void drawCenteredLabel(GuiRenderer renderer, String text, int cx, int py, int color) {
        int w = renderer.textWidth(text);
        int half = Math.round(w * TS / 2f);
        renderer.drawTextScaled(text, cx - half, py, TS, color);
    }

    /**
     * Null text counts as zero width; the result is rounded to whole units.
     */
    private int scaledTextWidth(GuiRenderer renderer, String text) {
        if (text == null) return 0;
        return Math.round(renderer.textWidth(text) * TS);
    }

    private int scaledTextHeight(GuiRenderer renderer) {
        return Math.round(renderer.textHeight() * TS);
    }

    /**
     * Scaled text height plus one unit of spacing, e.g. a raw height of 9 gives round(6.75) + 1 =
     * 8.
     */
    private int lineH(GuiRenderer renderer) {
        return scaledTextHeight(renderer) + 1;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Opens for a new rule, seeding the value with the entry's trimmed message, or an empty string
     * when the entry or its message is null. The regex flag starts off and editingId is 0.
     */
    public void openFor(de.vallenix.purelog.core.RuleTarget target,
                        de.vallenix.purelog.core.LogEntry entry,
                        java.util.List<de.vallenix.purelog.core.LogEntry> pool,
                        int parentX, int parentY, int parentW, int parentH,
                        CloseHandler onClosed) {
        String initialValue = entry != null && entry.message() != null
                ? entry.message().trim() : "";
        openInternal(target, entry, 0, initialValue, false, pool, parentX, parentY, parentW, parentH, onClosed);
    }

    /**
     * Opens for an existing rule: the stored text, level and mod are joined back into one
     * expression by RuleExpressionParser.format, and a null result becomes an empty box. No log
     * entry is passed on, so suggestions come from the pool alone.
     */
    public void openForExisting(de.vallenix.purelog.core.RuleTarget target,
                                int editingId,
                                String currentValue,
                                boolean currentRegex,
                                de.vallenix.purelog.core.LogLevel currentLevel,
                                String currentMod,
                                java.util.List<de.vallenix.purelog.core.LogEntry> pool,
                                int parentX, int parentY, int parentW, int parentH,
                                CloseHandler onClosed) {
        String initial = de.vallenix.purelog.core.RuleExpressionParser.format(currentValue, currentLevel, currentMod);
        openInternal(target, null, editingId, initial == null ? "" : initial, currentRegex, pool,
                parentX, parentY, parentW, parentH, onClosed);
    }

    /**
     * Resets every per-opening field before sizing, so nothing from the previous session (scroll
     * position, error, pending suggestion, parse) carries over.
     */
    private void openInternal(de.vallenix.purelog.core.RuleTarget target,
                              de.vallenix.purelog.core.LogEntry entry,
                              int editingId,
                              String initialValue,
                              boolean initialRegex,
                              java.util.List<de.vallenix.purelog.core.LogEntry> pool,
                              int parentX, int parentY, int parentW, int parentH,
                              CloseHandler onClosed) {
        this.target = target;
        this.originalEntry = entry;
        this.editingId = editingId;
        this.closeHandler = onClosed;
        // The engine's result is copied into a list owned by this dialog.
        this.suggestions = new java.util.ArrayList<>(
                de.vallenix.purelog.core.RuleSuggestionEngine.suggest(entry, pool));
        valueBox.setText(initialValue);
        // The value box takes keyboard focus immediately, so typing goes to it without a click.
        valueBox.setFocused(true);
        this.regex = initialRegex;
        this.listScroll = 0;
        this.error = Error.NONE;
        this.hoveredSuggestIndex = -1;
        this.pendingSuggestion = null;
        this.regexTooltipRequested = false;
        this.lastParse = null;

        // Width is 70% of the parent clamped to 320..640, e.g. a parent width of 800 gives 560 and
        // 400 gives 320. Height is 80% clamped to 220..360. When the parent is smaller than the
        // minimum, centering moves the dialog past the parent's edges, e.g. a parent width of 300
        // gives x = parentX - 10.
        w = Math.max(320, Math.min(640, parentW * 7 / 10));
        h = Math.max(220, Math.min(360, parentH * 8 / 10));
        x = parentX + (parentW - w) / 2;
        y = parentY + (parentH - h) / 2;
        open = true;
    }

    /**
     * Hides the dialog but keeps target, handler and editingId, so callers can still read them and
     * notify the handler before cleanupAfterHandler runs.
     */
    private void closeVisual() {
        open = false;
        hoveredSuggestIndex = -1;
        valueBox.setFocused(false);
    }

    /**
     * Ends the session without notifying the close handler; this is the path taken by key code
     * 256.
     */
    public void close() {
        closeVisual();
        cleanupAfterHandler();
    }

    /**
     * Drops the session's references; the value box text, regex flag and error are not touched
     * here and are reset on the next opening instead.
     */
    private void cleanupAfterHandler() {
        this.target = null;
        this.originalEntry = null;
        this.editingId = 0;
        this.suggestions = java.util.Collections.emptyList();
        this.closeHandler = null;
        this.pendingSuggestion = null;
    }

    /**
     * Draws back to front and records the hit rectangles used by the input methods. The button row
     * is placed before the list because the list height is measured down to the buttons, and the
     * overlay and tooltip come last so they sit on top.
     */
    public void render(GuiRenderer renderer, GuiInput input) {
        if (!open) return;

        // Dims a large area from the origin behind the dialog before the panel is drawn.
        renderer.drawRect(0, 0, 4000, 4000, 0x80000000);

        renderer.drawRect(x, y, w, h, COLOR_BG);
        renderer.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        drawLabel(renderer, titleText(), x + PAD, y + 6, COLOR_TITLE);

        // The title sits at y + 6 and the value label row at y + 24; every later row is laid out
        // by adding to rowY.
        int rowY = y + 6 + TITLE_H;
        drawLabel(renderer, PureSync.textTranslatable("purelog.ruledialog.value").value().getString(),
                x + PAD, rowY, COLOR_VALUE_LABEL);
        // Draws the help icon and the regex checkbox right-aligned on the same row as the value
        // label.
        renderRegexHeaderRight(renderer, input, x + w - PAD, rowY);
        rowY += 12;

        valueBox.setBounds(x + PAD, rowY, w - PAD * 2, VALUE_H);
        // Only the EMPTY error highlights the value box; a duplicate message leaves it in its
        // normal look.
        valueBox.setErrorState(error == Error.EMPTY);
        valueBox.render(renderer, input);
        rowY += VALUE_H + 4;

        // Parsing every frame keeps the preview current even when the text changes by a path that
        // does not call refreshParse.
        refreshParse();
        rowY = renderPreviewLines(renderer, x + PAD, rowY, w - PAD * 2);

        boolean showSuggestions = !suggestions.isEmpty();
        if (showSuggestions) {
            drawLabel(renderer, PureSync.textTranslatable("purelog.ruledialog.suggestions").value().getString(),
                    x + PAD, rowY, COLOR_LABEL);
            rowY += 12;
        }

        // The buttons sit PAD above the bottom edge: btnY = y + h - 18 - 12 = y + h - 30. Cancel
        // is right-aligned and Save is placed BUTTON_GAP to its left.
        int btnY = y + h - BUTTON_H - PAD;
        String labelSave = PureSync.textTranslatable("purelog.ruledialog.save").value().getString();
        String labelCancel = PureSync.textTranslatable("purelog.ruledialog.cancel").value().getString();
        int padX = 8;
        // Each button is its scaled label width plus 8 units of padding per side, e.g. a 30-wide
        // label gives a 46-wide button.
        int wSave = scaledTextWidth(renderer, labelSave) + padX * 2;
        int wCancel = scaledTextWidth(renderer, labelCancel) + padX * 2;
        btnCancelX = x + w - PAD - wCancel;
        btnCancelY = btnY;
        btnCancelW = wCancel;
        btnCancelH = BUTTON_H;
        btnSaveX = btnCancelX - BUTTON_GAP - wSave;
        btnSaveY = btnY;
        btnSaveW = wSave;
        btnSaveH = BUTTON_H;

        listX = x + PAD;
        listY = rowY;
        listW = w - PAD * 2;
        // The list fills the space from the current row down to 6 units above the buttons, with a
        // floor of one row height even when less room is left.
        listH = Math.max(LIST_ROW_H, btnY - 6 - listY);
        if (showSuggestions) {
            renderSuggestions(renderer, input);
        }

        renderButton(renderer, input, btnSaveX, btnSaveY, btnSaveW, btnSaveH,
                labelSave, COLOR_BTN_SAVE_BG, COLOR_BTN_SAVE_BG_HOVER);
        renderButton(renderer, input, btnCancelX, btnCancelY, btnCancelW, btnCancelH,
                labelCancel, COLOR_BTN_CANCEL_BG, COLOR_BTN_CANCEL_BG_HOVER);

        // The error text is wrapped to the space left of the Save button and drawn so its last
        // line ends 4 units above the button row. It is pushed down below the title if it would
        // rise higher, and skipped when that space is 20 units wide or less.
        if (error != Error.NONE) {
            String errText = error == Error.EMPTY
                    ? PureSync.textTranslatable("purelog.ruledialog.err.empty").value().getString()
                    : PureSync.textTranslatable("purelog.ruledialog.err.duplicate").value().getString();
            int maxErrW = btnSaveX - 6 - (x + PAD);
            if (maxErrW > 20) {
                java.util.List<String> lines = wrapText(renderer, errText, maxErrW);
                int lh = lineH(renderer);
                int ey = btnY - 4 - lines.size() * lh;
                if (ey < y + PAD + TITLE_H) ey = y + PAD + TITLE_H;
                for (String line : lines) {
                    drawLabel(renderer, line, x + PAD, ey, COLOR_ERROR);
                    ey += lh;
                }
            }
        }

        // The overlay is drawn after the dialog body so it covers it.
        confirmOverlay.render(renderer, input);
        if (regexTooltipRequested) {
            renderRegexTooltip(renderer, input);
        }
        // Cleared every frame so the tooltip only appears while the header keeps requesting it.
        regexTooltipRequested = false;
    }

    /**
     * Builds one preview string from a valid parse, e.g. level WARN and mod foo with empty text
     * give the prefix followed by " Level=WARN, Mod=foo". It adds a regex hint when the toggle is
     * off but the raw text looks like a pattern. Returns the y for the next row, or py + 2 when
     * there is nothing to show.
     */
    private int renderPreviewLines(GuiRenderer renderer, int px, int py, int maxW) {
        if (lastParse == null) return py + 2;
        StringBuilder sb = new StringBuilder();
        if (lastParse.valid) {
            sb.append(PureSync.textTranslatable("purelog.ruledialog.preview.prefix").value().getString());
            boolean any = false;
            if (lastParse.level != null) {
                sb.append(" Level=").append(lastParse.level.name());
                any = true;
            }
            if (lastParse.mod != null) {
                sb.append(any ? "," : "").append(" Mod=").append(lastParse.mod);
                any = true;
            }
            if (lastParse.value != null && !lastParse.value.isEmpty()) {
                sb.append(any ? "," : "").append(" Text=").append(lastParse.value);
            }
        }
        // The hint checks the raw box text, not the parsed value, so level or mod parts of the
        // expression can also trigger it.
        boolean regexHint = !regex && looksLikeRegex(valueBox.text());
        if (regexHint) {
            if (sb.length() > 0) sb.append("   ");
            sb.append(PureSync.textTranslatable("purelog.ruledialog.preview.regex_hint").value().getString());
        }
        if (sb.length() == 0) return py + 2;
        // The maximum width is given in scaled units; wrapTextS converts it before measuring with
        // unscaled widths.
        java.util.List<String> lines = wrapTextS(renderer, sb.toString(), maxW);
        int lh = lineH(renderer);
        int cy = py;
        for (String line : lines) {
            // When the hint is present the whole preview, including the parse summary, uses the
            // warning color.
            drawLabel(renderer, line, px, cy, regexHint ? COLOR_PREVIEW_WARN : COLOR_PREVIEW);
            cy += lh;
        }
        return cy + 2;
    }

    /**
     * Heuristic for text that is probably meant as a pattern: any one marker returns true. Strings
     * shorter than 2 characters never match. "a|b", "^start", "x.*y", "[^x]" and "[a-z]" all
     * return true, while "plain text." returns false.
     */
    private static boolean looksLikeRegex(String value) {
        if (value == null || value.length() < 2) return false;
        if (value.indexOf("\\b") >= 0) return true;
        if (value.indexOf("\\Q") >= 0 || value.indexOf("\\E") >= 0) return true;
        if (value.indexOf("\\d") >= 0 || value.indexOf("\\w") >= 0 || value.indexOf("\\s") >= 0) return true;
        if (value.indexOf(".*") >= 0 || value.indexOf(".+") >= 0) return true;
        if (value.indexOf("(?") >= 0) return true;
        if (value.indexOf("^") >= 0 || value.indexOf("$") >= 0) return true;
        if (value.indexOf("|") >= 0) return true;
        // Matches a negated character class: '[' directly followed by '^' with a ']' somewhere
        // later.
        if (value.matches(".*\\[[\\^].*\\].*")) return true;
        // Matches a range class: a '-' between '[' and the next ']', with no ']' in between.
        if (value.matches(".*\\[[^\\]]*\\-[^\\]]*\\].*")) return true;
        return false;
    }

    /**
     * Picks one of eight title keys from kind (filter or exception), side (server or client) and
     * whether an existing rule is being edited. Any other kind throws, and a null target, as after
     * cleanup, gives an empty title.
     */
    private String titleText() {
        if (target == null) return "";
        boolean edit = editingId > 0;
        String key = switch (target.kind()) {
            case FILTER -> target.serverSide()
                    ? (edit ? "purelog.ruledialog.title.server_filter_edit" : "purelog.ruledialog.title.server_filter")
                    : (edit ? "purelog.ruledialog.title.client_filter_edit" : "purelog.ruledialog.title.client_filter");
            case EXCEPTION -> target.serverSide()
                    ? (edit ? "purelog.ruledialog.title.server_exception_edit" : "purelog.ruledialog.title.server_exception")
                    : (edit ? "purelog.ruledialog.title.client_exception_edit" : "purelog.ruledialog.title.client_exception");
            default -> throw new IllegalStateException("Unexpected value");
        };
        return PureSync.textTranslatable(key).value().getString();
    }

    /**
     * Lays the row out from the right edge: the help icon sits flush against rightX and is
     * centered in CHECK_H, then the checkbox and label end 8 units left of the icon. E.g. rightX
     * 500, icon size 10 and a 30-wide label give helpX 490, a clickable width of 12 + 6 + 30 = 48
     * and boxLeft = 490 - 8 - 48 = 434.
     */
    private void renderRegexHeaderRight(GuiRenderer renderer, GuiInput input, int rightX, int cy) {
        int helpSize = regexHelp.size();
        int helpX = rightX - helpSize;
        int helpY = cy + (CHECK_H - helpSize) / 2;
        regexHelp.setPosition(helpX, helpY);
        regexHelp.render(renderer, input);
        // Requested whenever the header is drawn; renderRegexTooltip itself checks whether the
        // mouse is over the icon.
        regexTooltipRequested = true;

        int boxSize = 12;
        String label = PureSync.textTranslatable("purelog.ruledialog.regex").value().getString();
        int labelW = scaledTextWidth(renderer, label);
        int boxWithLabelW = boxSize + 6 + labelW;
        int boxLeft = helpX - 8 - boxWithLabelW;

        // The hover test covers the box and its label together, matching the area that
        // mouseClicked toggles.
        boolean hover = input.isMouseOver(boxLeft, cy, boxWithLabelW, CHECK_H);

        renderer.drawRect(boxLeft, cy + 1, boxSize, boxSize, 0xFF141414);
        renderer.drawBorder(boxLeft, cy + 1, boxSize, boxSize, 1, COLOR_CHECKBOX_BORDER);
        if (regex) {
            // The checked state is a fill inset by 3 units on each side of the 12-unit box.
            renderer.drawRect(boxLeft + 3, cy + 1 + 3, boxSize - 6, boxSize - 6, COLOR_CHECKBOX_FILL);
        }
        int textColor = hover ? COLOR_BORDER : COLOR_LABEL;
        drawLabel(renderer, label, boxLeft + boxSize + 6, cy + (CHECK_H - scaledTextHeight(renderer)) / 2, textColor);

        // Stores the box-plus-label rectangle so a click on the label also toggles the flag.
        lastRegexBoxX = boxLeft;
        lastRegexBoxY = cy;
        lastRegexBoxW = boxWithLabelW;
        lastRegexBoxH = CHECK_H;
    }

    /**
     * Fits the help tooltip into the window's GUI size, falling back to 640x480 if that lookup
     * throws. It tries scales from 1.0 down to 0.5 and keeps the first whose box fits within the
     * window less 16 units; if none fits, the 0.5 layout is used.
     */
    private void renderRegexTooltip(GuiRenderer renderer, GuiInput input) {
        if (!regexHelp.isMouseOver(input)) return;
        String text = PureSync.textTranslatable("purelog.ruledialog.regex.tooltip").value().getString();
        if (text == null || text.isEmpty()) return;

        int mcW = 640, mcH = 480;
        try {
            mcW = PureSync.windowGuiWidth();
            mcH = PureSync.windowGuiHeight();
        } catch (Throwable ignored) {}
        int availableW = Math.max(120, mcW - 16);
        int availableH = Math.max(80, mcH - 16);

        float[] scales = new float[]{1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f};
        java.util.List<String> chosenLines = null;
        int chosenBoxW = 0;
        int chosenBoxH = 0;
        float chosenScale = 1.0f;

        for (float scale : scales) {
            // The wrap width is in unscaled units, so dividing by the scale lets the lines fit
            // once they are shrunk, e.g. 400 available at scale 0.8 gives 480 - 20 = 460, never
            // less than 120.
            int maxW = (int) (availableW / scale) - 20;
            java.util.List<String> lines = wrapRespectNewlines(renderer, text, Math.max(120, maxW));
            int rawW = 0;
            for (String line : lines) rawW = Math.max(rawW, renderer.textWidth(line));
            int boxW = (int) ((rawW + 12) * scale);
            // Line height and box size are scaled like the text, plus 8 units of vertical padding.
            int lh = (int) ((renderer.textHeight() + 2) * scale);
            int boxH = lines.size() * lh + 8;
            chosenLines = lines;
            chosenBoxW = boxW;
            chosenBoxH = boxH;
            chosenScale = scale;
            if (boxW <= availableW && boxH <= availableH) break;
        }

        // The box goes below the icon by default. If it would pass the bottom margin it moves
        // above the icon when there is room, otherwise it is centered vertically. The final clamps
        // then keep it at least 8 units from every window edge.
        int by = regexHelp.y() + regexHelp.size() + 4;
        int belowY = by;
        int aboveY = regexHelp.y() - chosenBoxH - 4;
        if (belowY + chosenBoxH > mcH - 8 && aboveY >= 8) {
            by = aboveY;
        } else if (belowY + chosenBoxH > mcH - 8) {
            by = (mcH - chosenBoxH) / 2;
        }

        int bx = regexHelp.x();
        if (bx + chosenBoxW > mcW - 8) bx = mcW - 8 - chosenBoxW;
        if (bx < 8) bx = 8;
        if (by + chosenBoxH > mcH - 8) by = mcH - 8 - chosenBoxH;
        if (by < 8) by = 8;

        renderer.drawRect(bx, by, chosenBoxW, chosenBoxH, COLOR_BG);
        renderer.drawBorder(bx, by, chosenBoxW, chosenBoxH, 1, COLOR_BORDER);
        int lh = (int) ((renderer.textHeight() + 2) * chosenScale);
        int ty = by + 4;
        for (String line : chosenLines) {
            // At scale 1.0 the lines use plain drawText, so tooltip text is drawn larger than the
            // dialog's TS-scaled labels.
            if (chosenScale == 1.0f) {
                renderer.drawText(line, bx + 6, ty, COLOR_TITLE);
            } else {
                renderer.drawTextScaled(line, bx + 6, ty, chosenScale, COLOR_TITLE);
            }
            ty += lh;
        }
    }

    /**
     * Draws the suggestion rows clipped to the list rectangle and records the hovered row. Scroll
     * is clamped here to 0..totalH - listH, e.g. 10 rows give totalH 160, and with listH 100
     * scroll stays within 0..60.
     */
    private void renderSuggestions(GuiRenderer renderer, GuiInput input) {
        if (suggestions.isEmpty()) return;
        renderer.drawRect(listX, listY, listW, listH, COLOR_SCROLL_BG);

        int totalH = suggestions.size() * LIST_ROW_H;
        int maxScroll = Math.max(0, totalH - listH);
        if (listScroll > maxScroll) listScroll = maxScroll;
        if (listScroll < 0) listScroll = 0;

        hoveredSuggestIndex = -1;
        // visibleCount adds one row so a row cut off at the bottom is still drawn under the clip.
        int firstVisible = listScroll / LIST_ROW_H;
        int visibleCount = listH / LIST_ROW_H + 1;

        // Scissor works in window pixels with the origin at the bottom left.
        int scale = PureSync.windowGuiScale();
        int mcH = PureSync.windowGuiHeight();
        // Converts the GUI rectangle to window units, e.g. scale 2, GUI height 240, listY 100 and
        // listH 80 give scY = (240 - 180) * 2 = 120.
        int scX = listX * scale;
        int scY = (mcH - (listY + listH)) * scale;
        int scW = listW * scale;
        int scH = listH * scale;
        PureSync.enableScissor(scX, scY, scW, scH);

        int lh = lineH(renderer);

        // The title column width is taken over all suggestions, not just the visible ones, so the
        // columns do not shift while scrolling.
        int colTitleW = 0;
        for (de.vallenix.purelog.core.RuleSuggestion s : suggestions) {
            String idStr = "[" + s.id() + "] ";
            String title = PureSync.textTranslatable(s.titleKey()).value().getString();
            colTitleW = Math.max(colTitleW, scaledTextWidth(renderer, idStr) + scaledTextWidth(renderer, title));
        }
        colTitleW += 4;

        int colFlagW = Math.max(scaledTextWidth(renderer, "[regex]"), scaledTextWidth(renderer, "[exact]")) + 2;
        int colGapW = 4;
        int sepW = 1;
        int scrollbarReserve = 6;

        // The value column takes whatever width remains after the title and flag columns, two
        // separators, three gaps and the scrollbar reserve, with a floor of 60.
        int colValueW = Math.max(60, listW - colTitleW - colGapW - sepW - colGapW - colFlagW - colGapW - sepW - scrollbarReserve);

        int xColTitle = listX + 4;
        int xSep1 = xColTitle + colTitleW + colGapW;
        int xColValue = xSep1 + sepW + colGapW;
        int xSep2 = xColValue + colValueW + colGapW;
        int xColFlag = xSep2 + sepW + colGapW;

        renderer.drawRect(xSep1, listY, 1, listH, 0x60FFFFFF);
        renderer.drawRect(xSep2, listY, 1, listH, 0x60FFFFFF);

        for (int i = 0; i < visibleCount; i++) {
            int idx = firstVisible + i;
            if (idx >= suggestions.size()) break;
            de.vallenix.purelog.core.RuleSuggestion s = suggestions.get(idx);
            // Row position comes from the absolute index minus the scroll offset. Rows only partly
            // inside the list are drawn clipped but cannot be hovered, since rowVisible needs the
            // whole row inside the list.
            int rowY = listY + idx * LIST_ROW_H - listScroll;
            boolean rowVisible = rowY >= listY && rowY + LIST_ROW_H <= listY + listH;
            boolean hover = rowVisible && input.isMouseOver(listX, rowY, listW, LIST_ROW_H);
            if (hover) hoveredSuggestIndex = idx;

            if (hover) {
                renderer.drawRect(listX, rowY, listW, LIST_ROW_H, COLOR_SUGGEST_HOVER);
                renderer.drawBorder(listX, rowY, listW, LIST_ROW_H, 1, COLOR_SUGGEST_HOVER_BORDER);
            }

            int textY = rowY + (LIST_ROW_H - lh) / 2;

            String idStr = "[" + s.id() + "] ";
            String title = PureSync.textTranslatable(s.titleKey()).value().getString();
            int cx = xColTitle;
            drawLabel(renderer, idStr, cx, textY, COLOR_SUGGEST_VALUE);
            cx += scaledTextWidth(renderer, idStr);
            drawLabel(renderer, title, cx, textY, COLOR_SUGGEST_TITLE);

            // Long values are cut with an ellipsis to the column width; the full value appears in
            // a tooltip only when it was cut and the mouse is over the value column.
            String shownValue = shortenS(renderer, s.value(), colValueW);
            if (!shownValue.isEmpty()) {
                drawLabel(renderer, shownValue, xColValue, textY, COLOR_SUGGEST_VALUE);
            }
            if (hover && !shownValue.equals(s.value())
                    && input.isMouseOver(xColValue, rowY, colValueW, LIST_ROW_H)) {
                // Called while the scissor is still active, so the tooltip is clipped to the list
                // rectangle as well as kept inside it.
                drawSuggestValueTooltip(renderer, input, s.value(), listX, listY, listW, listH);
            }

            String flag = s.isRegex() ? "[regex]" : "[exact]";
            int flagW = scaledTextWidth(renderer, flag);
            int flagColor = COLOR_SUGGEST_FLAG;
            // The flag is right-aligned within the flag column, 4 units in from its right edge.
            drawLabel(renderer, flag, xColFlag + colFlagW - flagW - 4, textY, flagColor);
        }
        PureSync.disableScissor();

        // The thumb size follows the visible share of the list, e.g. listH 100 and totalH 160 give
        // 62. Its offset is (listH - thumbH) * scroll / maxScroll, and the divisor is never below
        // 1.
        if (totalH > listH) {
            int trackX = listX + listW - 3;
            int thumbH = Math.max(8, listH * listH / totalH);
            int thumbY = listY + (listH - thumbH) * listScroll / Math.max(1, maxScroll);
            renderer.drawRect(trackX, listY, 2, listH, COLOR_SCROLL_BG);
            renderer.drawRect(trackX, thumbY, 2, thumbH, COLOR_SCROLL_FG);
        }
    }

    /**
     * Shows the full suggestion value near the cursor, wrapped to between 120 and 500 units and
     * kept 4 units inside the clip rectangle. If it would pass the bottom it flips above the
     * cursor; null or empty text draws nothing.
     */
    private void drawSuggestValueTooltip(GuiRenderer renderer, GuiInput input,
                                          String text, int clipX, int clipY, int clipW, int clipH) {
        if (text == null || text.isEmpty()) return;
        int maxW = Math.min(500, Math.max(120, clipW - 20));
        java.util.List<String> lines = wrapText(renderer, text, maxW);
        int boxW = 0;
        for (String line : lines) {
            boxW = Math.max(boxW, renderer.textWidth(line));
        }
        boxW += 12;
        int lineH = renderer.textHeight() + 2;
        int boxH = lines.size() * lineH + 8;

        int tx = input.mouseX() + 10;
        int ty = input.mouseY() + 10;
        if (tx + boxW > clipX + clipW - 4) tx = clipX + clipW - 4 - boxW;
        if (tx < clipX + 4) tx = clipX + 4;
        if (ty + boxH > clipY + clipH - 4) ty = input.mouseY() - boxH - 10;
        if (ty < clipY + 4) ty = clipY + 4;

        renderer.drawRect(tx, ty, boxW, boxH, COLOR_BG);
        renderer.drawBorder(tx, ty, boxW, boxH, 1, COLOR_BORDER);
        int ly = ty + 4;
        for (String line : lines) {
            renderer.drawText(line, tx + 6, ly, COLOR_TITLE);
            ly += lineH;
        }
    }

    /**
     * Draws a hover-tinted button with its scaled label centered and underlined one unit below the
     * text.
     */
    private void renderButton(GuiRenderer renderer, GuiInput input,
                              int bx, int by, int bw, int bh,
                              String label, int bg, int bgHover) {
        boolean hover = input.isMouseOver(bx, by, bw, bh);
        renderer.drawRect(bx, by, bw, bh, hover ? bgHover : bg);
        renderer.drawBorder(bx, by, bw, bh, 1, COLOR_BTN_BORDER);
        int labelW = scaledTextWidth(renderer, label);
        int tx = bx + (bw - labelW) / 2;
        int ty = by + (bh - scaledTextHeight(renderer)) / 2;
        drawLabel(renderer, label, tx, ty, COLOR_BTN_TEXT);
        renderer.drawRect(tx, ty + scaledTextHeight(renderer) + 1, labelW, 1, COLOR_UNDERLINE);
    }

    /**
     * Word-wraps each newline-separated paragraph on its own, keeping blank lines. A single word
     * wider than maxWidth is put on its own line without being broken, and empty or null text
     * gives an empty list.
     */
    private static java.util.List<String> wrapRespectNewlines(GuiRenderer renderer, String text, int maxWidth) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // The -1 limit keeps empty pieces, e.g. "a\n\nb" becomes "a", "" and "b", so blank lines
        // in the tooltip text survive.
        String[] rawLines = text.split("\\n", -1);
        for (String rawLine : rawLines) {
            if (rawLine.isEmpty()) {
                out.add("");
                continue;
            }
            String[] words = rawLine.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (renderer.textWidth(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    if (line.length() > 0) out.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
            }
            if (line.length() > 0) out.add(line.toString());
        }
        return out;
    }

    /**
     * Greedy word wrap of one paragraph using unscaled widths: a word is appended while the
     * candidate line fits, otherwise the current line is emitted and the word starts a new line.
     */
    private static java.util.List<String> wrapText(GuiRenderer renderer, String text, int maxWidth) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (renderer.textWidth(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /**
     * Converts a scaled width limit to unscaled units before wrapping, e.g. 150 / 0.75 = 200.
     */
    private static java.util.List<String> wrapTextS(GuiRenderer renderer, String text, int maxWidth) {
        int unscaledMax = (int) (maxWidth / TS);
        return wrapText(renderer, text, unscaledMax);
    }

    /**
     * Drops one trailing character at a time until the text plus "..." fits. It never cuts below 4
     * characters, so the result can stay wider than maxWidth; text that already fits is returned
     * unchanged.
     */
    private static String shorten(String text, GuiRenderer renderer, int maxWidth) {
        if (text == null) return "";
        if (renderer.textWidth(text) <= maxWidth) return text;
        String s = text;
        while (s.length() > 4 && renderer.textWidth(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    /**
     * Same as shorten but with a scaled limit; null or empty text gives an empty string, which the
     * caller skips drawing.
     */
    private static String shortenS(GuiRenderer renderer, String text, int maxWidth) {
        if (text == null || text.isEmpty()) return "";
        int unscaledMax = (int) (maxWidth / TS);
        return shorten(text, renderer, unscaledMax);
    }

    /**
     * Click priority: the open overlay first, then Save, Cancel, the value box, the regex toggle
     * and the suggestion list. Any click while the dialog is open returns true, so clicks outside
     * the dialog are swallowed as well.
     */
    public boolean mouseClicked(GuiInput input, GuiRenderer renderer) {
        if (!open) return false;

        if (confirmOverlay.isOpen()) {
            confirmOverlay.mouseClicked(input);
            return true;
        }

        if (input.wasLeftClick(btnSaveX, btnSaveY, btnSaveW, btnSaveH)) {
            onSaveClicked();
            return true;
        }
        if (input.wasLeftClick(btnCancelX, btnCancelY, btnCancelW, btnCancelH)) {
            onCancelClicked();
            return true;
        }
        if (valueBox.mouseClicked(input, renderer)) return true;

        // The width check keeps the toggle from reacting before the header has been drawn once and
        // its rectangle recorded.
        if (lastRegexBoxW > 0
                && input.wasLeftClick(lastRegexBoxX, lastRegexBoxY, lastRegexBoxW, lastRegexBoxH)) {
            regex = !regex;
            return true;
        }

        if (!suggestions.isEmpty()
                && input.wasLeftClick(listX, listY, listW, listH)) {
            if (hoveredSuggestIndex >= 0 && hoveredSuggestIndex < suggestions.size()) {
                de.vallenix.purelog.core.RuleSuggestion s = suggestions.get(hoveredSuggestIndex);
                // When the box already holds text, the user is asked before it is overwritten; an
                // empty box takes the suggestion straight away.
                if (valueBox.text() != null && !valueBox.text().isEmpty()) {
                    pendingSuggestion = s;
                    confirmOverlay.open(
                            "purelog.confirm.apply.title",
                            "purelog.confirm.apply.message",
                            x, y, w, h,
                            yes -> {
                                if (yes && pendingSuggestion != null) {
                                    applySuggestion(pendingSuggestion);
                                }
                                pendingSuggestion = null;
                            });
                } else {
                    applySuggestion(s);
                    error = Error.NONE;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Key code 256 closes the dialog without notifying the close handler. Keys the value box
     * consumes clear the error and re-parse, and other keys return false so the caller can handle
     * them.
     */
    public boolean keyPressed(int key, int scan, int mods) {
        if (!open) return false;
        if (confirmOverlay.isOpen()) {
            confirmOverlay.keyPressed(key, scan, mods);
            return true;
        }
        if (key == 256) {
            close();
            return true;
        }
        if (valueBox.keyPressed(key, mods)) {
            error = Error.NONE;
            refreshParse();
            return true;
        }
        return false;
    }

    /**
     * While the overlay is open, control shortcuts are swallowed and are not forwarded to it.
     */
    public boolean keyPressedWithCtrl(int key, GuiInput input) {
        if (!open) return false;
        if (confirmOverlay.isOpen()) return true;
        if (valueBox.keyPressedWithCtrl(key, input)) {
            error = Error.NONE;
            refreshParse();
            return true;
        }
        return false;
    }

    /**
     * Characters typed with Ctrl held are swallowed so shortcuts do not insert text into the box.
     */
    public boolean charTyped(char c, int mods, GuiInput input) {
        if (!open) return false;
        if (confirmOverlay.isOpen()) return true;
        if (input != null && input.isCtrlDown()) return true;
        if (valueBox.charTyped(c)) {
            error = Error.NONE;
            refreshParse();
            return true;
        }
        return false;
    }

    public boolean mouseDragged(GuiInput input, GuiRenderer renderer) {
        if (!open) return false;
        if (confirmOverlay.isOpen()) return true;
        if (valueBox.mouseDragged(input, renderer)) return true;
        return false;
    }

    /**
     * Forwarded even while the overlay is open, so a drag that began in the value box still ends
     * there.
     */
    public void mouseReleased() {
        if (!open) return;
        valueBox.mouseReleased();
    }

    /**
     * Scrolling over the value box goes to the box, and scrolling over the list moves it one row
     * per unit of delta, e.g. delta 1 lowers listScroll by 16. The next render clamps the result,
     * and any scroll while open is consumed.
     */
    public boolean mouseScrolled(GuiInput input, double delta) {
        if (!open) return false;
        if (confirmOverlay.isOpen()) return true;
        if (input.isMouseOver(valueBox.x(), valueBox.y(), valueBox.w(), valueBox.h())) {
            valueBox.mouseScrolled(input, delta);
            return true;
        }
        if (!suggestions.isEmpty()
                && input.isMouseOver(listX, listY, listW, listH)) {
            listScroll -= (int) (delta * LIST_ROW_H);
            return true;
        }
        return true;
    }

    /**
     * Replaces the text with the suggestion's expression and takes its regex flag, overriding
     * whatever the user had toggled.
     */
    private void applySuggestion(de.vallenix.purelog.core.RuleSuggestion s) {
        if (s == null) return;
        valueBox.setText(s.asExpression());
        valueBox.setFocused(true);
        regex = s.isRegex();
        error = Error.NONE;
        refreshParse();
    }

    private void refreshParse() {
        lastParse = de.vallenix.purelog.core.RuleExpressionParser.parse(valueBox.text());
    }

    /**
     * Blank text is accepted only if a valid parse still yields a level or a mod. Non-blank text
     * that looks like a pattern while the toggle is off asks first, and the user's answer becomes
     * the regex flag for this save without changing the toggle itself.
     */
    private void onSaveClicked() {
        String value = valueBox.text();
        boolean emptyValue = value == null || value.trim().isEmpty();
        if (emptyValue) {
            refreshParse();
            if (lastParse == null || !lastParse.valid || (lastParse.level == null && lastParse.mod == null)) {
                error = Error.EMPTY;
                return;
            }
        }
        if (!emptyValue && !regex && looksLikeRegex(value)) {
            confirmOverlay.open(
                    "purelog.ruledialog.regexconfirm.title",
                    "purelog.ruledialog.regexconfirm.body",
                    x, y, w, h,
                    yes -> saveAfterRegexDecision(yes));
            return;
        }
        saveAfterRegexDecision(regex);
    }

    /**
     * Saves with the chosen regex flag. It picks the target filter, re-parses the text, rejects
     * duplicates of new rules, offers to replace rules the new one covers, and then adds or
     * updates. Server-side changes with a known server go out as a change packet; local ones are
     * written through FilterPersistence.
     */
    private void saveAfterRegexDecision(boolean finalRegex) {
        String value = valueBox.text();
        boolean emptyValue = value == null || value.trim().isEmpty();

        PureLog mod = PureLog.getInstance();
        // Without a mod instance or target there is nothing to save into, so the dialog closes
        // with no handler call.
        if (mod == null || target == null) {
            close();
            return;
        }
        de.vallenix.purelog.core.LogFilter filter;
        // With a known server, server-side rules are applied to the client's mirror of the server
        // filter rather than to the mod's own server filter.
        if (target.serverSide() && de.vallenix.purelog.client.ClientServerAccess.isKnown()) {
            filter = de.vallenix.purelog.client.ClientServerMirror.filter();
        } else {
            filter = target.serverSide() ? mod.getServerFilter() : mod.getClientFilter();
        }
        if (filter == null) {
            close();
            return;
        }
        boolean isException = target.isException();

        de.vallenix.purelog.core.RuleExpressionParser.Result parsed =
                de.vallenix.purelog.core.RuleExpressionParser.parse(value);
        // The text is parsed again instead of reusing lastParse, so the saved rule matches the
        // current text exactly.
        if (!parsed.valid) {
            error = Error.EMPTY;
            return;
        }
        // The text part of the parse is what gets stored; level and mod are passed separately.
        String trimmed = parsed.value;

        // Only new rules are checked here; a result of 0 or below counts as no duplicate.
        if (editingId <= 0) {
            int userDup = filter.findUserFilterIndex(trimmed, finalRegex, parsed.level, parsed.mod, isException);
            if (userDup > 0) {
                error = Error.DUPLICATE;
                return;
            }
        }

        // Existing rules that the new one would cover are listed in a confirmation, and on yes
        // they are replaced together. Nothing is saved if the user declines, and the dialog stays
        // open.
        java.util.List<de.vallenix.purelog.core.LogFilter.Coverage> covs =
                filter.findAllCoveragesOfNew(trimmed, finalRegex, parsed.level, parsed.mod, isException);
        if (!covs.isEmpty()) {
            java.util.List<Integer> ids = new java.util.ArrayList<>();
            StringBuilder body = new StringBuilder();
            body.append(PureSync.textTranslatable("purelog.ruledialog.coverage.intro").value().getString())
                    .append('\n');
            for (de.vallenix.purelog.core.LogFilter.Coverage c : covs) {
                ids.add(c.id);
                body.append(formatCoverageLine(c)).append('\n');
            }
            // Copies for the lambda, so the callback sees the values from this moment even if the
            // fields change before the user answers.
            final int editId = editingId;
            final boolean newRegex = finalRegex;
            final String newValue = trimmed;
            final de.vallenix.purelog.core.LogLevel newLevel = parsed.level;
            final String newMod = parsed.mod;
            confirmOverlay.open(
                    "purelog.ruledialog.coverage.title",
                    null,
                    body.toString(),
                    x, y, w, h,
                    yes -> {
                        if (!yes) return;
                        performReplace(mod, filter, isException, editId, ids, newRegex, newValue, newLevel, newMod);
                    });
            return;
        }

        // Add path: the rule is added to the chosen filter first. In server mode that local result
        // is not checked; the mirror is marked loading, the add is sent to the server, and the
        // dialog closes as saved.
        if (editingId <= 0) {
            de.vallenix.purelog.core.LogFilter.AddResult result = isException
                    ? filter.addException(trimmed, finalRegex, parsed.level, parsed.mod)
                    : filter.addPattern(trimmed, finalRegex, parsed.level, parsed.mod);
            if (target.serverSide() && de.vallenix.purelog.client.ClientServerAccess.isKnown()) {
                de.vallenix.purelog.core.ServerFilterChangeOp.Kind kind = isException
                        ? de.vallenix.purelog.core.ServerFilterChangeOp.Kind.EXCEPTION
                        : de.vallenix.purelog.core.ServerFilterChangeOp.Kind.FILTER;
                de.vallenix.purelog.core.ServerFilterChangeOp op = de.vallenix.purelog.core.ServerFilterChangeOp.add(kind,
                        trimmed, finalRegex, parsed.level, parsed.mod);
                de.vallenix.purelog.client.ClientServerMirror.markLoading();
                PureSync.network().sendToServer(new de.vallenix.purelog.network.ServerFilterChangePacket(op.toJson()));
                closeSaved();
                return;
            }
            if (result == de.vallenix.purelog.core.LogFilter.AddResult.ADDED) {
                // The file is written and then its hash is refreshed, in that order, because the
                // edit path compares filter.loadedHash() with the file's current hash before
                // updating.
                FilterPersistence.persistFilter(mod, target.serverSide(), filter);
                FilterPersistence.refreshHashAfterSave(mod, target.serverSide());
                closeSaved();
            } else if (result == de.vallenix.purelog.core.LogFilter.AddResult.DUPLICATE) {
                error = Error.DUPLICATE;
            } else {
                error = Error.EMPTY;
            }
            return;
        }

        // Edit path: the current hash of the config file is passed next to the hash recorded at
        // load, so the update can detect a file changed since loading.
        java.nio.file.Path file = target.serverSide()
                ? PureLogConfig.serverPath(mod.getGameDir())
                : PureLogConfig.clientPath(mod.getGameDir());
        String currentHash = PureLogConfig.computeFileHash(file);
        String expectedHash = filter.loadedHash();
        de.vallenix.purelog.core.LogFilter.MutationResult result = isException
                ? filter.updateExceptionById(editingId, expectedHash, currentHash,
                finalRegex, trimmed, parsed.level, parsed.mod)
                : filter.updatePatternById(editingId, expectedHash, currentHash,
                finalRegex, trimmed, parsed.level, parsed.mod);

        // In server mode the local update result is not checked; an update op for editingId is
        // sent instead.
        if (target.serverSide() && de.vallenix.purelog.client.ClientServerAccess.isKnown()) {
            de.vallenix.purelog.core.ServerFilterChangeOp.Kind kind = isException
                    ? de.vallenix.purelog.core.ServerFilterChangeOp.Kind.EXCEPTION
                    : de.vallenix.purelog.core.ServerFilterChangeOp.Kind.FILTER;
            de.vallenix.purelog.core.ServerFilterChangeOp op = de.vallenix.purelog.core.ServerFilterChangeOp.update(kind,
                    editingId, trimmed, finalRegex, parsed.level, parsed.mod);
            de.vallenix.purelog.client.ClientServerMirror.markLoading();
            PureSync.network().sendToServer(new de.vallenix.purelog.network.ServerFilterChangePacket(op.toJson()));
            closeSaved();
            return;
        }

        // OK persists and closes, NO_CHANGE closes as saved without writing, DUPLICATE and
        // INVALID_VALUE keep the dialog open with an error, and any other result closes the dialog
        // and reports HASH_MISMATCH.
        switch (result) {
            case OK -> {
                FilterPersistence.persistFilter(mod, target.serverSide(), filter);
                FilterPersistence.refreshHashAfterSave(mod, target.serverSide());
                closeSaved();
            }
            case NO_CHANGE -> closeSaved();
            case DUPLICATE -> error = Error.DUPLICATE;
            case INVALID_VALUE -> error = Error.EMPTY;
            default -> {
                closeVisual();
                CloseHandler h = closeHandler;
                if (h != null) h.onClosed(Outcome.HASH_MISMATCH);
                cleanupAfterHandler();
            }
        }
    }

    /**
     * Formats one covered rule for the confirmation body, e.g. id 3, regex, level WARN, mod foo
     * and text "x" give "#3 [regex] [WARN] [foo] x"; empty text gets a fixed placeholder.
     */
    private String formatCoverageLine(de.vallenix.purelog.core.LogFilter.Coverage c) {
        StringBuilder sb = new StringBuilder();
        sb.append("#").append(c.id).append(" ");
        sb.append(c.regex ? "[regex] " : "[exact] ");
        if (c.level != null) sb.append("[").append(c.level.name()).append("] ");
        if (c.mod != null) sb.append("[").append(c.mod).append("] ");
        if (c.value != null && !c.value.isEmpty()) sb.append(c.value);
        else sb.append("(kein Text)");
        return sb.toString();
    }

    /**
     * Deletes the covered rules and the rule being edited, then adds the new one. The list is
     * copied first, and the edited id is appended only if missing, e.g. ids [4, 7] with editId 2
     * become [4, 7, 2]. A local result other than OK shows the duplicate error and leaves the
     * dialog open.
     */
    private void performReplace(PureLog mod,
                                de.vallenix.purelog.core.LogFilter filter,
                                boolean isException,
                                int editId,
                                java.util.List<Integer> ids,
                                boolean newRegex, String newValue,
                                de.vallenix.purelog.core.LogLevel newLevel, String newMod) {
        java.util.List<Integer> deleteIds = new java.util.ArrayList<>(ids);
        if (editId > 0 && !deleteIds.contains(editId)) deleteIds.add(editId);
        if (target.serverSide() && de.vallenix.purelog.client.ClientServerAccess.isKnown()) {
            de.vallenix.purelog.core.ServerFilterChangeOp.Kind kind = isException
                    ? de.vallenix.purelog.core.ServerFilterChangeOp.Kind.EXCEPTION
                    : de.vallenix.purelog.core.ServerFilterChangeOp.Kind.FILTER;
            de.vallenix.purelog.core.ServerFilterChangeOp op = de.vallenix.purelog.core.ServerFilterChangeOp.replace(kind,
                    deleteIds, newValue, newRegex, newLevel, newMod);
            de.vallenix.purelog.client.ClientServerMirror.markLoading();
            PureSync.network().sendToServer(new de.vallenix.purelog.network.ServerFilterChangePacket(op.toJson()));
            closeSaved();
            return;
        }
        de.vallenix.purelog.core.LogFilter.MutationResult result = isException
                ? filter.replaceCoveredExceptions(deleteIds, newRegex, newValue, newLevel, newMod)
                : filter.replaceCoveredPatterns(deleteIds, newRegex, newValue, newLevel, newMod);
        if (result == de.vallenix.purelog.core.LogFilter.MutationResult.OK) {
            FilterPersistence.persistFilter(mod, target.serverSide(), filter);
            FilterPersistence.refreshHashAfterSave(mod, target.serverSide());
            closeSaved();
        } else {
            error = Error.DUPLICATE;
        }
    }

    /**
     * Hides the dialog, notifies the handler with SAVED while target and the other fields are
     * still set, then clears the session.
     */
    private void closeSaved() {
        CloseHandler h = closeHandler;
        closeVisual();
        if (h != null) h.onClosed(Outcome.SAVED);
        cleanupAfterHandler();
    }

    /**
     * Same order as closeSaved, reporting CANCELLED; no filter or file is changed.
     */
    private void onCancelClicked() {
        CloseHandler h = closeHandler;
        closeVisual();
        if (h != null) h.onClosed(Outcome.CANCELLED);
        cleanupAfterHandler();
    }
}
