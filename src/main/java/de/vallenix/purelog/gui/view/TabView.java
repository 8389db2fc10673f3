package de.vallenix.purelog.gui.view;

import de.vallenix.purelog.gui.model.TabId;

/**
 * The portable contract every tab implementation honours.
 *
 * Backend-agnostic: signatures only reference
 * {@link GuiRenderer}/{@link GuiInput}.
 */
public interface TabView {
    TabId id();

    /** Resource key for the tab label. */
    String titleKey();

    /**
     * Same defaults as TabModel, so a view can back a TabModel without overriding these.
     */
    default boolean isAvailable() {
        return true;
    }

    default String tooltipKey() {
        return null;
    }

    /**
     * Render the tab's content. The view must paint inside the rect
     * [{@code contentX}, {@code contentY}] of size {@code contentW}×{@code contentH}.
     *
     * @param partialTicks sub-tick interpolation factor (0..1)
     */
    void render(GuiRenderer r, GuiInput in, int contentX, int contentY, int contentW, int contentH, float partialTicks);

    // ------------------------------------------------------------------
    // Optional input hooks. Defaults are no-ops so tabs only override what
    // they actually use.
    // ------------------------------------------------------------------

    default boolean mouseClicked(GuiInput in, GuiRenderer r, int x, int y, int w, int h) {
        // Every input hook returns false by default, meaning the event was not handled; override
        // and return true to claim it.
        return false;
    }

    default boolean mouseDragged(GuiInput in, GuiRenderer r) {
        return false;
    }

    default boolean mouseReleased(GuiInput in) {
        return false;
    }

    default boolean mouseScrolled(GuiInput in, double delta) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** Shortcut routing for CTRL+key. */
    default boolean keyPressedWithCtrl(int keyCode, GuiInput in) {
        return false;
    }

    default boolean charTyped(char c, int modifiers) {
        return false;
    }

    /** Frame bookkeeping. No-op by default. */
    default void tick(long msSinceLastTick) {
    }

    /**
     * Default false fits the no-op save and discard below; tabs with editable state override all
     * three together.
     */
    default boolean isDirty() {
        return false;
    }

    /**
     * Default false; override when a focused text field should receive typed characters.
     */
    default boolean isTextFieldFocused() {
        return false;
    }

    /** Persists changes; only meaningful for tabs with editable state. */
    default void save() {
    }

    /** Reverts to the last saved state. */
    default void discard() {
    }
}
