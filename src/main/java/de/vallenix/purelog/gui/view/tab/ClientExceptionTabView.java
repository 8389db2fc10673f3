/*
 * Configures the shared rule-list tab for client exception rules. It supplies the tab id,
 * translation keys for the title, tooltip and client/server sub-tabs, and the client-exception
 * rule target. It also answers true to hasHelpButton and names an exception help text key.
 * Statistics come from the running PureLog instance's client stats, and rule suggestions from the
 * rule-suggestion log source.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.FilterStats;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.RuleTarget;
import de.vallenix.purelog.gui.model.TabId;

import java.util.List;

public final class ClientExceptionTabView extends RuleListTabView {

    @Override
    public TabId id() {
        return TabId.CLIENT_EXCEPTION;
    }

    @Override
    public String titleKey() {
        return "purelog.filtertab.title.client_exception";
    }

    @Override
    public String tooltipKey() {
        return "purelog.gui.tab.client_exception.tooltip";
    }

    @Override
    protected RuleTarget target() {
        return RuleTarget.clientException();
    }

    @Override
    protected String subTabClientKey() {
        return "purelog.exceptiontab.subtab.client";
    }

    @Override
    protected String subTabServerKey() {
        return "purelog.exceptiontab.subtab.server";
    }

    @Override
    protected String subTabClientTooltipKey() {
        return "purelog.exceptiontab.subtab.client.tooltip";
    }

    @Override
    protected String subTabServerTooltipKey() {
        return "purelog.exceptiontab.subtab.server.tooltip";
    }

    @Override
    protected FilterStats statsSource() {
        PureLog mod = PureLog.getInstance();
        // Without a PureLog instance this returns null; otherwise it returns the same client stats
        // object the client filter tab uses.
        return mod == null ? null : mod.getClientStats();
    }

    @Override
    protected List<LogEntry> suggestionPool() {
        return LogSource.forRuleSuggestions().readAll();
    }

    @Override
    protected boolean hasHelpButton() {
        return true;
    }

    @Override
    protected String helpTextKey() {
        return "purelog.filtertab.help.exception";
    }
}
