/*
 * Configures the shared rule-list tab for client filter rules by supplying its tab id, the
 * translation keys for title, tooltip and the client and server sub-tabs, and the client-filter
 * rule target. Statistics come from the running PureLog instance's client stats, or null when no
 * instance exists. Suggestions are read from the rule-suggestion log source.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.FilterStats;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.RuleTarget;
import de.vallenix.purelog.gui.model.TabId;

import java.util.List;

public final class ClientFilterTabView extends RuleListTabView {

    @Override
    public TabId id() {
        return TabId.CLIENT_FILTER;
    }

    @Override
    public String titleKey() {
        return "purelog.filtertab.title.client_filter";
    }

    @Override
    public String tooltipKey() {
        return "purelog.gui.tab.client_filter.tooltip";
    }

    @Override
    protected RuleTarget target() {
        return RuleTarget.clientFilter();
    }

    @Override
    protected String subTabClientKey() {
        return "purelog.filtertab.subtab.client";
    }

    @Override
    protected String subTabServerKey() {
        return "purelog.filtertab.subtab.server";
    }

    @Override
    protected String subTabClientTooltipKey() {
        return "purelog.filtertab.subtab.client.tooltip";
    }

    @Override
    protected String subTabServerTooltipKey() {
        return "purelog.filtertab.subtab.server.tooltip";
    }

    @Override
    protected FilterStats statsSource() {
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getClientStats();
    }

    @Override
    protected List<LogEntry> suggestionPool() {
        // Reads the suggestion entries again on every call; this class keeps no cached copy.
        return LogSource.forRuleSuggestions().readAll();
    }
}
