package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.gui.model.TabId;

/**
 * Source of a pending navigation request that a host tab can pick up.
 *
 * <p>When {@link #hasPendingClick()} returns {@code true} the host consumes the
 * payload via the {@code consume*()} calls and routes the user to the chosen
 * target tab with the given filters applied.</p>
 */
public interface PendingNavigationSource {

    /** Whether a navigation request is pending. */
    boolean hasPendingClick();

    /** Returns the requested target tab and clears the pending state. */
    TabId consumePendingTargetTab();

    /** Returns the search text to apply on the host tab and clears the field. */
    String consumePendingSearchText();

    /** Returns the from-prefix to apply on the host tab and clears the field. */
    String consumePendingFromText();

    /** Returns the to-prefix to apply on the host tab and clears the field. */
    String consumePendingToText();

    /** Returns the source key the host should activate and clears the field. */
    String consumePendingSourceKey();

    /**
     * Returns whether the source had regex-search active when navigation was
     * triggered. Defaults to {@code true}.
     */
    default boolean consumePendingSyntaxEnabled() { return true; }
}
