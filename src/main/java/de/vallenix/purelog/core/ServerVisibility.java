package de.vallenix.purelog.core;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerAccess;

/**
 * Central access gate for the server tabs (server logs, server settings,
 * whitelist, reload). Access is resolved from:
 * <ul>
 *   <li><b>real connection</b> &mdash; {@link ClientServerAccess}, once known</li>
 *   <li><b>simulated server</b> &mdash; {@link SimulationState#accessLevel()} otherwise</li>
 * </ul>
 */
public final class ServerVisibility {
    private ServerVisibility() {
    }

    /** VIEWER-level, gates effective filter and settings. */
    public static boolean canSeeServerData() {
        // A known real connection always wins. The simulation is consulted only while the server's
        // answer is not yet known.
        if (ClientServerAccess.isKnown()) {
            return ClientServerAccess.hasServerAccess();
        }
        PureLog pl = PureLog.getInstance();
        // Without a mod instance, every check denies access.
        if (pl == null) {
            return false;
        }
        SimulationState sim = pl.getSimulation();
        return sim != null && sim.hasServerAccess();
    }

    /** EDITOR-level, gates filter editing and pushing changes to the server. */
    public static boolean canEditServerFilters() {
        if (ClientServerAccess.isKnown()) {
            return ClientServerAccess.canEditServerFilters();
        }
        PureLog pl = PureLog.getInstance();
        if (pl == null) {
            return false;
        }
        SimulationState sim = pl.getSimulation();
        return sim != null && sim.canEditServerFilters();
    }

    /** ADMIN-level, gates whitelist management. */
    public static boolean canManageWhitelist() {
        if (ClientServerAccess.isKnown()) {
            return ClientServerAccess.canManageWhitelist();
        }
        PureLog pl = PureLog.getInstance();
        if (pl == null) {
            return false;
        }
        SimulationState sim = pl.getSimulation();
        return sim != null && sim.canManageWhitelist();
    }

    /**
     * A reload request requires a known real server connection &mdash;
     * a simulation cannot act on it.
     */
    public static boolean canRequestServerReload() {
        // Only a known connection counts here. A simulated access level never enables reload.
        return ClientServerAccess.isKnown();
    }

    /** True when the player is running a simulated server session. */
    public static boolean isSimulationActive() {
        // Once a real connection is known, no simulation is reported as active, even if a
        // simulated access level is still set.
        if (ClientServerAccess.isKnown()) {
            return false;
        }
        PureLog pl = PureLog.getInstance();
        if (pl == null) {
            return false;
        }
        SimulationState sim = pl.getSimulation();
        // The simulation counts as active only while its access level is above NONE.
        return sim != null && sim.hasServerAccess();
    }
}
