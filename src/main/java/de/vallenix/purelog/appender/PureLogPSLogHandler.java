/*
 * Bridges the PSLog event interfaces into PureLog by converting each event with toLogEntry and
 * either filtering it in decide() or queueing it in onEntry(). While a backfill is in progress,
 * decide() parks converted entries in StartupGate and denies them, and onEntry() ignores events.
 * Outside backfill, decide() asks the current LogFilter: accepted entries pass, rule matches are
 * recorded in the stats and the filtered store, min-level drops are counted, and anything else is
 * denied. Null inputs, failed conversions and filter errors all fall back to ACCEPT.
 */
package de.vallenix.purelog.appender;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.FilterStats;
import de.vallenix.purelog.core.FilteredLogStore;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.StartupGate;
import de.vallenix.purelog.internal.puresync.log.PSLogEntryHandler;
import de.vallenix.purelog.internal.puresync.log.PSLogEvent;
import de.vallenix.purelog.internal.puresync.log.PSLogFilterHandler;

import java.time.Instant;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PureLogPSLogHandler implements PSLogFilterHandler, PSLogEntryHandler {

    /**
     * Matches a whole message such as "[Player1: Set own game mode to Survival Mode]"; the name
     * part may not contain brackets.
     */
    private static final Pattern GAMEMODE_CHANGE_PATTERN = Pattern.compile(
            "^\\[[^\\[\\]]+: Set own game mode to (?:Creative|Survival|Adventure|Spectator) Mode\\]$");

    /**
     * Read on every decide() call, so the filter can change at runtime; a null supplier or null
     * filter accepts everything.
     */
    private final Supplier<LogFilter> filterSupplier;

    private final FilterStats clientStats;

    private final FilteredLogStore filteredStore;

    /**
     * The queue onEntry() appends to; when it is null, onEntry() does nothing.
     */
    private final ConcurrentLinkedQueue<LogEntry> writeQueue;

    public PureLogPSLogHandler(
            Supplier<LogFilter> filterSupplier,
            FilterStats clientStats,
            FilteredLogStore filteredStore,
            ConcurrentLinkedQueue<LogEntry> writeQueue) {
        this.filterSupplier = filterSupplier;
        this.clientStats = clientStats;
        this.filteredStore = filteredStore;
        this.writeQueue = writeQueue;
    }

    @Override
    public PSLogFilterHandler.Decision decide(PSLogEvent event) {
        if (event == null) return PSLogFilterHandler.Decision.ACCEPT;

        // During backfill the entry goes to StartupGate instead of passing through now.
        if (PureLog.isBackfillInProgress()) {
            LogEntry gateEntry = toLogEntry(event);
            if (gateEntry != null) StartupGate.enqueue(gateEntry);
            return PSLogFilterHandler.Decision.DENY;
        }

        LogFilter filter = filterSupplier == null ? null : filterSupplier.get();
        if (filter == null) return PSLogFilterHandler.Decision.ACCEPT;
        LogEntry probe = toLogEntry(event);
        // A conversion failure is let through rather than silently lost.
        if (probe == null) return PSLogFilterHandler.Decision.ACCEPT;
        try {
            LogFilter.Decision decision = filter.classifyDetailed(probe);
            if (decision.kind == LogFilter.Classify.ACCEPTED) {
                return PSLogFilterHandler.Decision.ACCEPT;
            } else if (decision.kind == LogFilter.Classify.BY_RULE
                    && decision.matched != null) {
                if (clientStats != null) {
                    clientStats.incrementRule(
                            decision.matched.original(),
                            decision.matched.isRegex(),
                            decision.matched.level(),
                            decision.matched.mod());
                }
                if (filteredStore != null) {
                    filteredStore.add(
                            decision.matched.original(),
                            decision.matched.isRegex(),
                            decision.matched.level(),
                            decision.matched.mod(),
                            probe);
                }
            } else if (decision.kind == LogFilter.Classify.BY_MIN_LEVEL) {
                if (clientStats != null) clientStats.incrementMinLevel();
            }
            // Every kind other than ACCEPTED ends up here, including kinds not handled above.
            return PSLogFilterHandler.Decision.DENY;
        } catch (Throwable t) {
            // Filter errors fail open, so a broken rule cannot suppress logging.
            return PSLogFilterHandler.Decision.ACCEPT;
        }
    }

    @Override
    public void onEntry(PSLogEvent event) {
        if (event == null || writeQueue == null) return;

        // Nothing is written while a backfill runs; decide() has already handed such events to
        // StartupGate.
        if (PureLog.isBackfillInProgress()) return;
        try {
            LogEntry entry = toLogEntry(event);
            if (entry != null) {
                // The entry is queued for the file writer before it is routed to the PureLog
                // buffers.
                writeQueue.add(entry);
                de.vallenix.purelog.PureLog pl = de.vallenix.purelog.PureLog.getInstance();
                if (pl != null) pl.routeToBuffersDirect(entry);
            }
        } catch (Throwable t) {
            try { de.vallenix.purelog.api.PureLogDebug.log(
                    de.vallenix.purelog.api.PureLogDebug.Target.PURELOG_LOG,
                    "WARN", "purelog",
                    Thread.currentThread().getName(),
                    "PureLog/PSLogHandler",
                    "onEntry fehlgeschlagen: " + t, true); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns null for a null event or on any exception during conversion. Empty thread or logger
     * names yield null blockSource and origin, while the raw names are still passed as the logger
     * and thread fields.
     */
    public static LogEntry toLogEntry(PSLogEvent event) {
        if (event == null) return null;
        try {
            Instant time = Instant.ofEpochMilli(event.timeMillis());
            LogLevel level = mapLevel(event.level());
            String thread = event.threadName();
            String logger = event.loggerName();
            String blockSource = (thread != null && !thread.isEmpty()) ? thread : null;
            String origin = (logger != null && !logger.isEmpty()) ? logger : null;
            String message = stripBracketedGameModeChange(event.message());
            LogEntry raw = new LogEntry(
                    time, level, logger, message, thread,
                    event.throwableClass(),
                    null,
                    "cache",
                    null,
                    blockSource,
                    origin,
                    null,
                    Collections.emptyMap());
            return PureLogBlockFormatter.enrich(raw);
        } catch (Throwable t) {
            return null;
        }
    }

    // Drops the surrounding brackets from "[<name>: Set own game mode to ... Mode]" messages
    private static String stripBracketedGameModeChange(String msg) {
        if (msg == null || msg.isEmpty()) return msg;
        Matcher m = GAMEMODE_CHANGE_PATTERN.matcher(msg);
        if (!m.matches()) return msg;
        // Keeps everything between the outer brackets, for example "[Player1: Set own game mode to
        // Creative Mode]" becomes "Player1: Set own game mode to Creative Mode".
        return msg.substring(1, msg.length() - 1);
    }

    private static LogLevel mapLevel(PSLogEvent.Level lvl) {
        // Null and any level not listed below map to INFO.
        if (lvl == null) return LogLevel.INFO;
        switch (lvl) {
            case TRACE: return LogLevel.TRACE;
            case DEBUG: return LogLevel.DEBUG;
            case INFO: return LogLevel.INFO;
            case WARN: return LogLevel.WARN;
            case ERROR: return LogLevel.ERROR;
            default: return LogLevel.INFO;
        }
    }
}
