package de.vallenix.purelog.gui.model;

/**
 * Mutable GUI state shared across all screens within the session:
 * tab registry, settings-popup open flags, dirty flag, settings anchor.
 *
 * Purely data — no logic about rendering or persistence.
 */
public final class GuiState {
    /**
     * One registry per state object; the field is final, so callers share this instance and never
     * get it replaced.
     */
    private final TabRegistry registry = new TabRegistry();
    private boolean dirty;
    /**
     * Two independent flags; nothing here keeps them mutually exclusive, so both can be true at
     * once.
     */
    private boolean settingsOpen;
    private boolean newSettingsOpen;
    /** Anchor inside the settings view, or null when none is set. */
    private String settingsAnchor;

    public TabRegistry registry() {
        return registry;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Only these two methods change the flag, and both are idempotent.
     */
    public void markDirty() {
        dirty = true;
    }

    public void clearDirty() {
        dirty = false;
    }

    public boolean isSettingsOpen() {
        return settingsOpen;
    }

    public void setSettingsOpen(boolean settingsOpen) {
        this.settingsOpen = settingsOpen;
    }

    public boolean isNewSettingsOpen() {
        return newSettingsOpen;
    }

    public void setNewSettingsOpen(boolean newSettingsOpen) {
        this.newSettingsOpen = newSettingsOpen;
    }

    public String getSettingsAnchor() {
        return settingsAnchor;
    }

    public void setSettingsAnchor(String settingsAnchor) {
        this.settingsAnchor = settingsAnchor;
    }

    /**
     * Same effect as setSettingsAnchor(null).
     */
    public void clearSettingsAnchor() {
        this.settingsAnchor = null;
    }
}
