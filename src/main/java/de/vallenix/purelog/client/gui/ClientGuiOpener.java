/*
 * Opens the client log GUI. It builds the tab list for the current access level, wraps it in a
 * `GuiScreenBase` with a new `GuiState`, and adds the startup mode dialog when client settings
 * exist and the UI mode has not been asked yet. The screen is then handed to `PureSync`. The
 * access level comes from the server-reported role when one is known, and otherwise from the local
 * simulation.
 */
package de.vallenix.purelog.client.gui;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerAccess;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.SimulationState;
import de.vallenix.purelog.gui.model.GuiState;
import de.vallenix.purelog.gui.view.GuiScreenBase;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.tab.ClientExceptionTabView;
import de.vallenix.purelog.gui.view.tab.ClientFilterTabView;
import de.vallenix.purelog.gui.view.tab.DashboardTabView;
import de.vallenix.purelog.gui.view.tab.LogfileTabView;
import de.vallenix.purelog.gui.view.tab.ModeSelectionDialog;
import de.vallenix.purelog.gui.view.tab.ReportTabView;
import de.vallenix.purelog.gui.view.tab.ServerWhitelistTabView;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads client settings on open and applies the startup mode dialog if needed.
 */
public final class ClientGuiOpener {

    private ClientGuiOpener() {}

    public static void open() {
        PureLog mod = PureLog.getInstance();
        // Settings are null when no mod instance exists, and the mode dialog is then skipped.
        LogSettings settings = mod == null ? null : mod.getClientLogSettings();

        SimulationState.AccessLevel level = currentAccessLevel();
        List<TabView> tabs = new ArrayList<>();
        tabs.add(new DashboardTabView());
        tabs.add(new LogfileTabView());
        tabs.add(new ClientFilterTabView());
        tabs.add(new ClientExceptionTabView());
        tabs.add(new ReportTabView());
        // Only `ADMIN` gets the server whitelist tab. Every other level, including `NONE`, still
        // gets the first five tabs.
        if (level == SimulationState.AccessLevel.ADMIN) {
            tabs.add(new ServerWhitelistTabView());
        }

        GuiScreenBase host = new GuiScreenBase(new GuiState(), tabs);
        // Once the settings report that the UI mode was asked, later opens show the tabs directly
        // without the dialog.
        if (settings != null && !settings.isUiModeAsked()) {
            host.setStartupModeDialog(new ModeSelectionDialog(), settings, mod);
        }
        PureSync.openScreen(host);
    }

    private static SimulationState.AccessLevel currentAccessLevel() {
        // A known server role takes precedence over the local simulation. `valueOf` matches the
        // enum constant name exactly and is case-sensitive, so "admin" falls into the catch.
        if (ClientServerAccess.isKnown()) {
            String role = ClientServerAccess.role();
            try {
                return SimulationState.AccessLevel.valueOf(role);
            } catch (IllegalArgumentException ignored) {
                // Unknown role reported by the server: no access.
                return SimulationState.AccessLevel.NONE;
            }
        }
        PureLog mod = PureLog.getInstance();
        // When there is no server role and no simulation, the level is `NONE`, which hides
        // admin-only tabs.
        if (mod == null || mod.getSimulation() == null) {
            return SimulationState.AccessLevel.NONE;
        }
        return mod.getSimulation().accessLevel();
    }
}
