package de.vallenix.purelog.appender;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.FilterStats;
import de.vallenix.purelog.core.FilteredLogStore;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ModDetection;
import de.vallenix.purelog.core.StartupGate;

import java.io.Serializable;
import java.util.Collections;
import java.util.function.Supplier;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Log4j appender that feeds PureLog's in-memory buffers. Filtering, statistics and storing of
 * filtered lines all happen here, before anything reaches a buffer.
 */
public final class ControlAppender extends AbstractAppender {

	public static final String NAME = "PureLogControlAppender";

	private final LogBuffer latestBuffer;
	private final LogBuffer purelogBuffer;
	private final Supplier<LogFilter> filterSupplier;
	private final FilteredLogStore filteredStore;
	private final FilterStats clientStats;

	/**
	 * Single-buffer form. The buffer becomes the PureLog buffer, and there is no filtered-entry
	 * store and no statistics.
	 */
	public ControlAppender(LogBuffer buffer, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions,
	        Supplier<LogFilter> filterSupplier) {
		this(null, buffer, filter, layout, ignoreExceptions, filterSupplier, null, null);
	}

	public ControlAppender(LogBuffer latestBuffer, LogBuffer purelogBuffer, Filter filter, Layout<? extends Serializable> layout,
	        boolean ignoreExceptions, Supplier<LogFilter> filterSupplier, FilteredLogStore filteredStore, FilterStats clientStats) {
		super(NAME, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);
		this.latestBuffer = latestBuffer;
		this.purelogBuffer = purelogBuffer;
		this.filterSupplier = filterSupplier;
		this.filteredStore = filteredStore;
		this.clientStats = clientStats;
	}

	public static ControlAppender create(LogBuffer buffer) {
		return new ControlAppender(buffer, null, null, true, null);
	}

	public static ControlAppender create(LogBuffer buffer, Supplier<LogFilter> filterSupplier) {
		return new ControlAppender(buffer, null, null, true, filterSupplier);
	}

	public static ControlAppender create(LogBuffer buffer, Supplier<LogFilter> filterSupplier, FilteredLogStore filteredStore) {
		return new ControlAppender(null, buffer, null, null, true, filterSupplier, filteredStore, null);
	}

	public static ControlAppender create(LogBuffer buffer, Supplier<LogFilter> filterSupplier, FilteredLogStore filteredStore,
	        FilterStats clientStats) {
		return new ControlAppender(null, buffer, null, null, true, filterSupplier, filteredStore, clientStats);
	}

	public static ControlAppender create(LogBuffer latestBuffer, LogBuffer purelogBuffer, Supplier<LogFilter> filterSupplier,
	        FilteredLogStore filteredStore, FilterStats clientStats) {
		return new ControlAppender(latestBuffer, purelogBuffer, null, null, true, filterSupplier, filteredStore, clientStats);
	}

	/**
	 * Konvertiert das Event zu einem LogEntry, wendet den Filter an
	 * (inkl. Statistik und Ablage gefilterter Eintraege) und leitet
	 * akzeptierte Eintraege an die Buffer weiter.
	 */
	@Override
	public void append(LogEvent event) {
		// Without a PureLog buffer every event is dropped, unfiltered and uncounted.
		if (event == null || purelogBuffer == null) return;
		try {
			Supplier<LogFilter> fs = filterSupplier;
			// The supplier is asked on every event, so a changed filter applies from the next line
			// on. A null supplier or a null filter lets every line through.
			LogFilter f = fs == null ? null : fs.get();
			if (f != null) {
				// One entry is built and used both for the decision and for the buffers. A stored
				// filtered entry therefore matches what would have been buffered.
				LogEntry probe = PureLogBlockFormatter.toEntry(event);
				LogFilter.Decision d = f.classifyDetailed(probe);
				// Rejected lines never reach the buffers or the startup queue. A rule hit with a
				// known rule is counted and stored. A minimum-level reject is only counted. Any
				// other reject is dropped silently.
				if (d.kind != LogFilter.Classify.ACCEPTED) {
					if (d.kind == LogFilter.Classify.BY_RULE && d.matched != null) {
						if (clientStats != null) clientStats.incrementRule(d.matched.original(), d.matched.isRegex(), d.matched.level(), d.matched.mod());
						if (filteredStore != null) filteredStore.add(d.matched.original(), d.matched.isRegex(), d.matched.level(), d.matched.mod(), probe);
					} else if (d.kind == LogFilter.Classify.BY_MIN_LEVEL) {
						if (clientStats != null) clientStats.incrementMinLevel();
					}
					return;
				}
				routeToBuffers(probe);
				return;
			}
			routeToBuffers(PureLogBlockFormatter.toEntry(event));
		} catch (Throwable t) {
			System.err.println("[PureLog] ControlAppender-Fehler: " + t);
		}
	}

	/**
	 * Dispatcht eine Log-Zeile an StartupGate (Queue, solange das Gate
	 * geschlossen ist) oder direkt an die Buffer.
	 */
	private void routeToBuffers(LogEntry entry) {
		if (entry == null) return;
		// Until the gate opens, entries are queued instead of written. routeToBuffersDirect is
		// public and static, so queued entries can be written later without an appender instance.
		if (!StartupGate.isOpen()) {
			StartupGate.enqueue(entry);
			return;
		}
		routeToBuffersDirect(entry);
	}

	/**
	 * Tatsaechliches Schreiben in die In-Memory-Buffer des PureLog-Mods:
	 * angereicherter Eintrag in den PureLog-Buffer, roher Eintrag in den
	 * Latest-Buffer (falls aktiviert).
	 */
	public static void routeToBuffersDirect(LogEntry entry) {
		if (entry == null) return;
		// The buffers come from the current PureLog instance, not from this appender's fields.
		// With no instance the entry is lost, not queued.
		PureLog mod = PureLog.getInstance();
		if (mod == null) return;

		if (mod.getPurelogBuffer() != null) {
			mod.getPurelogBuffer().add(enrichForPurelog(entry));
		}

		// Latest-Ansicht bekommt die rohe Zeile ohne abgeleitete Felder.
		if (mod.getLatestBuffer() != null && latestLogEnabled()) {
			mod.getLatestBuffer().add(makeRawForLatest(entry));
		}
	}

	/**
	 * Reichert Entry mit abgeleitetem mod, blockSource und origin an.
	 * blockSource faellt auf thread zurueck, origin auf logger; mod wird
	 * via ModDetection.deriveForEntry() ermittelt, falls nicht schon gesetzt
	 * und die Live-Ableitung aktiv ist.
	 */
	private static LogEntry enrichForPurelog(LogEntry e) {
		if (e == null) return null;
		// Empty strings count as missing. For example, blockSource "" with thread "main" gives
		// block "main", and both empty give null.
		String block = (e.blockSource() != null && !e.blockSource().isEmpty())
				? e.blockSource()
				: ((e.thread() != null && !e.thread().isEmpty()) ? e.thread() : null);
		String origin = (e.origin() != null && !e.origin().isEmpty())
				? e.origin()
				: ((e.logger() != null && !e.logger().isEmpty()) ? e.logger() : null);
		// An existing mod is kept. Entries from toEntry have none, so derivation runs whenever the
		// live toggle is on.
		String mod = (e.mod() != null && !e.mod().isEmpty())
				? e.mod()
				: (isLiveModDerivationEnabled() ? ModDetection.deriveForEntry(e) : null);
		return new LogEntry(
				e.time(), e.level(), e.logger(), e.message(),
				e.thread(), e.throwableClass(), e.rawLine(), e.source(),
				mod, block,
				origin, e.severity(),
				e.customBlocks());
	}

	/**
	 * Live-Resolve des Mod-Ableitungs-Toggles aus den aktuellen
	 * Client-LogSettings. Default true ohne Mod-Instanz oder Settings.
	 */
	private static boolean isLiveModDerivationEnabled() {
		// Any failure, a missing instance or missing settings all count as enabled.
		try {
			PureLog mod = PureLog.getInstance();
			if (mod == null) return true;
			LogSettings s = mod.getClientLogSettings();
			return s == null || s.isLiveModDerivation();
		} catch (Throwable t) { return true; }
	}

	/**
	 * Baut den Latest-Buffer-Eintrag ohne mod, blockSource, origin,
	 * severity und Custom-Bloecke.
	 */
	private static LogEntry makeRawForLatest(LogEntry e) {
		if (e == null) return null;
		return new LogEntry(
				e.time(), e.level(), e.logger(), e.message(),
				e.thread(), e.throwableClass(), e.rawLine(), e.source(),
				/* mod */ null, /* blockSource */ null,
				/* origin */ null, /* severity */ null,
				Collections.emptyMap());
	}

	/**
	 * Latest-Log gilt als aktiv, wenn Datei- oder Memory-Variante in den
	 * Client-LogSettings eingeschaltet ist. Default false.
	 */
	private static boolean latestLogEnabled() {
		// Unlike mod derivation, any failure or missing settings counts as disabled.
		try {
			PureLog mod = PureLog.getInstance();
			if (mod == null) return false;
			LogSettings s = mod.getClientLogSettings();
			if (s == null) return false;
			return s.isLatestLogFileEnabled() || s.isLatestLogMemoryEnabled();
		} catch (Throwable t) { return false; }
	}
}
