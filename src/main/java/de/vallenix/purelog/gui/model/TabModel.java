package de.vallenix.purelog.gui.model;

/**
 * A top-level tab. Whether the tab is shown is decided by
 * {@link #isAvailable()}; the {@link TabRegistry} filters on it.
 */
public interface TabModel {
    /**
     * TabRegistry treats this as the unique key; a second tab with the same id is ignored.
     */
    TabId id();

    /** Resource key for the tab label in the translation tables. */
    String titleKey();

    /** Default availability — implementations override when needed. */
    default boolean isAvailable() {
        // Re-queried on every registry lookup, so availability may change at runtime.
        return true;
    }

    /** Optional tooltip resource key. */
    default String tooltipKey() {
        return null;
    }
}
