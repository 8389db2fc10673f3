package de.vallenix.purelog.gui.model;

/**
 * Stable identifier for each top-level tab in the PureLog UI.
 *
 * Every tab declared here is part of the binary; {@link TabRegistry}
 * only exposes the registered tabs that report themselves as available.
 */
public enum TabId {
    /**
     * Declaration order does not set tab order; TabRegistry keeps registration order.
     */
    DASHBOARD,
    LOGFILE,
    CLIENT_FILTER,
    CLIENT_EXCEPTION,
    REPORT,
    SERVER_WHITELIST
}
