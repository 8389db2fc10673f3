/*
 * Decides, for each Log4j event reaching the PureLog file appender, whether it is dropped (DENY)
 * or passed on (NEUTRAL). Two volatile master switches are checked first. Otherwise the side
 * reported by PureSync picks the client or the server LogFilter supplier. The event is then
 * reduced to a basic LogEntry and classified. On a dedicated server, rule and min-level hits are
 * also counted, and rule hits are stored under sourceName.
 */
package de.vallenix.purelog.appender;

import de.vallenix.purelog.core.FilterStats;
import de.vallenix.purelog.core.FilteredLogStore;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.time.Instant;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Filter der am PureLog-Datei-Appender haengt. Waehlt je nach Seitentyp
 * den Filter:
 *   - Client: clientFilterSupplier
 *   - Dedicated Server: serverFilterSupplier, zusaetzlich mit Statistik
 *     und Ablage gefilterter Eintraege.
 * Nicht akzeptierte Eintraege werden per DENY verworfen.
 */
@Plugin(name = "PureLogFileFilter", category = "Core", elementType = "filter")
public final class FileAppenderFilter extends AbstractFilter {

	/**
	 * The suppliers are called on every event, so a swapped filter takes effect on the next log
	 * line without rebuilding this object. A null supplier, or a supplier that returns null, lets
	 * every event through.
	 */
	private final Supplier<LogFilter> clientFilterSupplier;
	private final Supplier<LogFilter> serverFilterSupplier;
	/**
	 * Counting needs countStats true and a non-null serverStats, and only happens on a dedicated
	 * server; the client side never counts here.
	 */
	private final boolean countStats;
	private final FilterStats serverStats;
	private final FilteredLogStore filteredStore;
	/**
	 * Rule hits are stored in filteredStore under this name. When it is null, including an empty
	 * name that the constructor turns into null, storing is skipped but counting still happens.
	 */
	private final String sourceName;

	/**
	 * Volatile so a toggle made from another thread is seen by the next filter call. allBlocked is
	 * checked before filtersDisabled, so when both are true every event is denied.
	 */
	private volatile boolean allBlocked = false;
	private volatile boolean filtersDisabled = false;

	public FileAppenderFilter(Supplier<LogFilter> clientFilterSupplier, Supplier<LogFilter> serverFilterSupplier) {
		// Counting is switched on, but with no stats object, store or source name, so nothing is
		// actually counted or stored.
		this(clientFilterSupplier, serverFilterSupplier, true, null, null, null);
	}

	public FileAppenderFilter(Supplier<LogFilter> clientFilterSupplier, Supplier<LogFilter> serverFilterSupplier, boolean countStats) {
		this(clientFilterSupplier, serverFilterSupplier, countStats, null, null, null);
	}

	public FileAppenderFilter(Supplier<LogFilter> clientFilterSupplier, Supplier<LogFilter> serverFilterSupplier, boolean countStats, FilterStats serverStats, FilteredLogStore filteredStore, String sourceName) {
		// Both onMatch and onMismatch are NEUTRAL; the real decision comes only from
		// filter(LogEvent).
		super(Result.NEUTRAL, Result.NEUTRAL);
		this.clientFilterSupplier = clientFilterSupplier;
		this.serverFilterSupplier = serverFilterSupplier;
		this.countStats = countStats;
		this.serverStats = serverStats;
		this.filteredStore = filteredStore;
		this.sourceName = sourceName == null || sourceName.isEmpty() ? null : sourceName;
	}

	public void setAllBlocked(boolean blocked) {
		this.allBlocked = blocked;
	}

	public void setFiltersDisabled(boolean disabled) {
		this.filtersDisabled = disabled;
	}

	public boolean isAllBlocked() { return allBlocked; }
	public boolean isFiltersDisabled() { return filtersDisabled; }

	public String sourceName() { return sourceName; }

	@Override
	public Result filter(LogEvent event) {
		// A null event is neither counted nor denied.
		if (event == null) return Result.NEUTRAL;
		// Master-Block → alles weg
		if (allBlocked) return Result.DENY;
		// Master-Disabled → alles durch, kein Filtering egal ob dedicated oder client.
		if (filtersDisabled) return Result.NEUTRAL;
		try {
			// The side is checked on each event rather than cached.
			boolean dedicated = isDedicatedServer();
			LogFilter filter = dedicated
					? (serverFilterSupplier != null ? serverFilterSupplier.get() : null)
					: (clientFilterSupplier != null ? clientFilterSupplier.get() : null);
			if (filter == null) return Result.NEUTRAL;
			// Uses the lighter toEntry below, not PureLogBlockFormatter.toEntry.
			LogEntry entry = toEntry(event);
			LogFilter.Decision decision = filter.classifyDetailed(entry);
			// Example on a dedicated server with countStats true and serverStats set: a line
			// hidden by a matching rule increments that rule's counter and is stored if sourceName
			// exists. A line below the minimum level only increments the min-level counter.
			// Whitelist misses and all-off results are denied without being counted.
			if (dedicated && countStats && serverStats != null) {
				if (decision.kind == LogFilter.Classify.BY_RULE && decision.matched != null) {
					serverStats.incrementRule(decision.matched.original(), decision.matched.isRegex(), decision.matched.level(), decision.matched.mod());
					if (filteredStore != null && sourceName != null) {
						filteredStore.add(decision.matched.original(), decision.matched.isRegex(), decision.matched.level(), decision.matched.mod(), sourceName, entry);
					}
				} else if (decision.kind == LogFilter.Classify.BY_MIN_LEVEL) {
					serverStats.incrementMinLevel();
				}
			}
			// Every rejecting kind listed here maps to DENY; any other kind falls to the default
			// and passes as NEUTRAL.
			return switch (decision.kind) {
				case ACCEPTED -> Result.NEUTRAL;
				case BY_RULE -> Result.DENY;
				case BY_MIN_LEVEL -> Result.DENY;
				case BY_WHITELIST_MISS, BY_ALLOFF -> Result.DENY;
				default -> Result.NEUTRAL;
			};
		} catch (Throwable t) {
			// Im Zweifel durchlassen, damit ein Fehler hier nicht das Logging blockiert.
			return Result.NEUTRAL;
		}
	}

	private static boolean isDedicatedServer() {
		return PureSync.isDedicatedServer();
	}

	/**
	 * Only the six basic fields are given here, unlike PureLogBlockFormatter.toEntry.
	 */
	private static LogEntry toEntry(LogEvent event) {
		// A null message becomes an empty string, and a thrown exception is kept only as its class
		// name.
		return new LogEntry(
				Instant.ofEpochMilli(event.getTimeMillis()),
				mapLevel(event.getLevel()),
				event.getLoggerName(),
				event.getMessage() != null ? event.getMessage().getFormattedMessage() : "",
				event.getThreadName(),
				event.getThrown() != null ? event.getThrown().getClass().getName() : null);
	}

	private static LogLevel mapLevel(Level level) {
		// An event without a level is treated as INFO.
		if (level == null) return LogLevel.INFO;
		return switch (level.getStandardLevel()) {
			// ALL and OFF are folded into TRACE, and FATAL is folded into ERROR.
			case TRACE, ALL, OFF -> LogLevel.TRACE;
			case DEBUG -> LogLevel.DEBUG;
			case INFO -> LogLevel.INFO;
			case WARN -> LogLevel.WARN;
			case ERROR, FATAL -> LogLevel.ERROR;
		};
	}
}
