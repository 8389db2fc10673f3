/*
 * Draws a settings sidebar with a title, one clickable row per visible category, and an
 * advanced-mode switch anchored at the bottom. It routes clicks to callbacks. render() lays out
 * the rows and records each row's y, height and id in parallel arrays, and mouseClicked()
 * hit-tests only those recorded rows. So render must run after setBounds or setCategories before
 * clicks map to the new layout. The active category id lives here: setCategories and row clicks
 * report changes through OnCategorySelected, while setActiveId does not. The switch's callback
 * passes its boolean on to OnModeToggle when one was given.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

import java.util.ArrayList;
import java.util.List;


public final class SettingsSidebar {

    private static final int PAD                   = 10;
    private static final int ROW_H                 = 18;
    private static final int TITLE_H               = 20;

    private static final int COLOR_BG              = 0x80000000;   // semi-transparent black
    private static final int COLOR_BORDER          = 0xFF404040;
    private static final int COLOR_TITLE           = 0xFFFFFFFF;
    private static final int COLOR_ROW             = 0xFFC0C0C0;
    private static final int COLOR_ROW_ACTIVE      = 0xFFFFD060;
    private static final int COLOR_ROW_HOVER       = 0xFFFFFFFF;
    private static final int COLOR_DIVIDER         = 0xFF303030;
    private static final int COLOR_ADVANCED        = 0xFF00B4D8;

    /** Marker category - {@code key} is a translation key, {@code id} stable identifier. */
    public static final class Category {
        final String key;
        final String id;
        final boolean visible;
        public Category(String id, String key, boolean visible) {
            this.id = id;
            this.key = key;
            this.visible = visible;
        }
    }

    /** Notified when the user picks (or restores) a category. */
    public interface OnCategorySelected { void onSelected(String categoryId); }
    public interface OnModeToggle        { void onToggle(boolean advanced); }

    /**
     * Resolved once, when the class is initialised.
     */
    private static final PSResource ICON_EXTRA = PureSync.resource("purelog", "textures/gui/extrasettings.png").value();
    private static final int EXTRA_ICON_SIZE = 12;

    private final List<Category> categories   = new ArrayList<>();
    private String activeId                   = null;
    private final SwitchWidget modeSwitch;

    private final OnCategorySelected onCategorySelected;

    private int x, y, w, h;

    // Per-row computed coordinates, refreshed during render()
    private final int[] rowY;
    private final int[] rowH;
    private final String[] rowId;
    /**
     * render writes only true here, because hidden categories never get a row.
     */
    private final boolean[] rowVisible;
    private int rowCount = 0;
    /**
     * Capacity of the row arrays, assigned before the constructor allocates them; visible
     * categories past the 32nd are neither drawn nor clickable.
     */
    private int maxRows = 32;

    public SettingsSidebar(OnCategorySelected onCategorySelected,
                           OnModeToggle onModeToggle,
                           boolean initialAdvanced) {
        this.onCategorySelected = onCategorySelected;
        this.rowY      = new int[maxRows];
        this.rowH      = new int[maxRows];
        this.rowId     = new String[maxRows];
        this.rowVisible = new boolean[maxRows];
        // A null OnModeToggle is tolerated; the lambda simply skips the call.
        this.modeSwitch = new SwitchWidget(initialAdvanced, v -> {
            if (onModeToggle != null) onModeToggle.onToggle(v);
        }, SwitchWidget.Size.SMALL);
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public void setCategories(List<Category> cats) {
        categories.clear();
        // A null list leaves the sidebar with no categories.
        if (cats != null) categories.addAll(cats);
        // If active id is no longer visible, fall back to first visible.
        boolean activeStillVisible = false;
        for (Category c : categories) {
            if (c.visible && c.id.equals(activeId)) { activeStillVisible = true; break; }
        }
        // Picks the first visible category and notifies the listener. Example: if active "b" is
        // gone and the list is [a hidden, c visible], activeId becomes "c". If no category is
        // visible, activeId keeps its old value and nothing fires.
        if (!activeStillVisible) {
            for (Category c : categories) {
                if (!c.visible) continue;
                activeId = c.id;
                if (onCategorySelected != null) onCategorySelected.onSelected(c.id);
                break;
            }
        }
    }

    public String activeId() { return activeId; }

    /**
     * Changes the highlight only; no OnCategorySelected call is made.
     */
    public void setActiveId(String id) { this.activeId = id; }

    public void setModeSwitchValue(boolean advanced) {
        modeSwitch.setValue(advanced);
    }

    public void render(GuiRenderer r, GuiInput in) {
        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        // Title text sits at y+10, rows start at y+30, and the divider at y+26 separates them.
        int cy = y + PAD;
        r.drawText(PureSync.textTranslatable("purelog.settings.sidebar.title").value().getString(),
                x + PAD, cy, COLOR_TITLE);
        cy += TITLE_H;

        // Divider under title
        r.drawRect(x + PAD, cy - 4, w - PAD * 2, 1, COLOR_DIVIDER);

        // Row records are rebuilt on every render, so mouseClicked sees the layout that was last
        // drawn.
        rowCount = 0;
        for (Category c : categories) {
            if (!c.visible) continue;
            if (rowCount >= maxRows) break;

            rowY[rowCount] = cy;
            rowH[rowCount] = ROW_H;
            rowId[rowCount] = c.id;
            rowVisible[rowCount] = true;

            boolean isActive = c.id.equals(activeId);
            boolean hover    = in.isMouseOver(x + PAD, cy, w - PAD * 2, ROW_H);

            // The active colour wins over hover, so the selected row never flashes white.
            int color = isActive ? COLOR_ROW_ACTIVE : (hover ? COLOR_ROW_HOVER : COLOR_ROW);

            // Bullet + label
            String bullet = isActive ? "\u2022 " : "O ";
            String label  = PureSync.textTranslatable(c.key).value().getString();
            r.drawText(bullet + label, x + PAD, cy + 4, color);

            // The translucent white overlay is drawn after the text, and only on hovered rows that
            // are not active.
            if (hover && !isActive) {
                r.drawRect(x + PAD, cy, w - PAD * 2, ROW_H, 0x30FFFFFF);
            }
            cy += ROW_H;
            rowCount++;
        }

        // Anchor the mode toggle (small icon + small label + switch) to the sidebar
        // bottom. A subtle divider above it groups it visually with the content section.
        int modeRowY = y + h - PAD - ROW_H;
        // With PAD 10 and ROW_H 18, the mode row spans y+h-28 to y+h-10 and its centre is y+h-19,
        // which is where the icon and label are centred.
        int modeRowCenterY = modeRowY + ROW_H / 2;
        r.drawRect(x + PAD, modeRowY - 6, w - PAD * 2, 1, COLOR_DIVIDER);

        int iconY = modeRowCenterY - EXTRA_ICON_SIZE / 2;

        r.drawTexture(ICON_EXTRA,
                x + PAD, iconY,
                EXTRA_ICON_SIZE, EXTRA_ICON_SIZE, PSTint.WHITE);

        int labelX = x + PAD + EXTRA_ICON_SIZE + 6;

        String modeLabel = PureSync.textTranslatable("purelog.settings.sidebar.mode.label").value().getString();

        // Scaling by 0.75 shrinks the 9-pixel line to round(6.75)=7, so the label starts 3 pixels
        // above the row centre.
        int scaledLabelH = Math.round(r.textHeight() * 0.75F);
        int labelY = modeRowCenterY - scaledLabelH / 2;

        r.drawTextScaled(modeLabel, labelX, labelY,
                0.75F, COLOR_ADVANCED);

        int labelW = Math.round(r.textWidth(modeLabel) * 0.75F);
        int swX = labelX + labelW + 6;
        int maxSwX = x + w - PAD - modeSwitch.width();
        int swY = modeRowCenterY - modeSwitch.height() / 2;
        // The switch sits 6 pixels after the scaled label but is clamped so its right edge stays
        // PAD inside the sidebar; with a long label the clamp decides the position.
        modeSwitch.setPosition(Math.min(swX, maxSwX), swY);
        modeSwitch.render(r, in);
    }

    /** Returns {@code true} if the click landed on a sidebar entry or the toggle. */
    public boolean mouseClicked(GuiInput in) {
        // Tests only the rows recorded by the latest render, with the same inset box used for the
        // hover check.
        for (int i = 0; i < rowCount; i++) {
            if (!rowVisible[i]) continue;
            if (in.wasLeftClick(x + PAD, rowY[i], w - PAD * 2, rowH[i])) {
                String id = rowId[i];
                if (id != null) {
                    activeId = id;
                    // Fires even when the clicked row is already active.
                    if (onCategorySelected != null) onCategorySelected.onSelected(id);
                }
                // A row hit consumes the click even when its id is null, so the switch is then not
                // tested.
                return true;
            }
        }
        if (modeSwitch.mouseClicked(in)) {
            return true;
        }
        return false;
    }
}
