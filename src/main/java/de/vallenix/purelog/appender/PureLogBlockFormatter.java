package de.vallenix.purelog.appender;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ModDetection;
import de.vallenix.purelog.core.ServerLogSettings;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;

/** Formatter für Log Enrichment. */
public final class PureLogBlockFormatter {

    private PureLogBlockFormatter() {}

    /**
     * Choice between millis and seconds comes from client or server settings via
     * isMillisEnabled().
     */
    private static final DateTimeFormatter TS_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter TS_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter LATEST_TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

	/**
	 * Reichert einen minimal ausgefüllten LogEntry (aus dem Log4j-Listener) mit
	 * den endgültigen Feldern an und erzeugt einen finalen rawLine.
	 * Voraussetzung: entry trägt time, level, logger, message, thread ggf. throwable.
	 */
	public static LogEntry enrich(LogEntry entry) {
		if (entry == null) return null;

        // Fast-path: bereits angereichert, nichts zu tun
        if (entry.rawLine() != null && entry.mod() != null) return entry;

		try {
			// A missing time becomes now and a missing level becomes INFO, here and in the other
			// formatting paths.
			Instant time = entry.time() != null ? entry.time() : Instant.now();
			LogLevel level = entry.level() == null ? LogLevel.INFO : entry.level();

			// Mod-Kette ermitteln
            String mod = deriveMod(entry);

			// Quelle bestimmen (blockSource, sonst Threadname)
			String blockSource = (entry.blockSource() != null && !entry.blockSource().isEmpty())
					? entry.blockSource()
					: (entry.thread() != null && !entry.thread().isEmpty() ? entry.thread() : null);

			String origin = (entry.origin() != null && !entry.origin().isEmpty())
					? entry.origin()
					: (entry.logger() != null && !entry.logger().isEmpty() ? entry.logger() : null);

			// Message vorbereiten (einzeilig, \r\n → " # ", \n und \r → Leerzeichen)
			String msg = entry.message() == null ? "" : entry.message();
			// "\r\n" must be replaced first, otherwise it would turn into two spaces, e.g.
			// "a\r\nb\nc" becomes "a # b c".
			String singleLine = msg.replace("\r\n", " # ").replace('\n', ' ').replace('\r', ' ');

			// Rough initial size for the bracketed prefix plus the message.
			StringBuilder sb = new StringBuilder(160 + singleLine.length());
			sb.append('[').append(formatTimestamp(time)).append(']');
			sb.append(" [level:").append(level.name()).append(']');
			if (mod != null && !mod.isEmpty()) sb.append(" [mod:").append(mod).append(']');
			if (blockSource != null && !blockSource.isEmpty()) sb.append(" [source:").append(blockSource).append(']');
			if (origin != null && !origin.isEmpty()) sb.append(" [origin:").append(origin).append(']');
			sb.append(' ').append(singleLine);

			String raw = sb.toString();

			// Neuen Entry mit gefüllten Feldern erzeugen
			return new LogEntry(
					time,
					level,
					entry.logger(),
					msg,
					entry.thread(),
					entry.throwableClass(),
					raw,
					entry.source(),
					mod,
					blockSource,
					origin,
					entry.severity(),
						entry.customBlocks()
			);
		} catch (Throwable t) {
			// Im Zweifel Original zurückgeben
			return entry;
		}
	}

	/**
	 * Reichert einen minimal gefüllten LogEntry für das latest.log Ziel an.
	 * 
	 * Format for latest.log: [HH:mm:ss] [thread/LEVEL]: message
	 * 
	 * This method prepares the LogEntry with:
	 * - rawLine in latest.log format
	 * - No mod, source, origin or severity
	 * - Empty custom blocks
	 */
	public static LogEntry enrichForLatest(LogEntry entry) {
		if (entry == null) return null;
		
		try {
			// Unlike enrich there is no fast path: any earlier rawLine, mod, source and origin are
			// replaced.
			Instant time = entry.time() != null ? entry.time() : Instant.now();
			LogLevel level = entry.level() == null ? LogLevel.INFO : entry.level();
			String thread = (entry.thread() != null && !entry.thread().isEmpty()) ? entry.thread() : "?";
			String msg = entry.message() == null ? "" : entry.message();
			
			// Format timestamp for latest.log
			String timePart = LocalDateTime.ofInstant(time, ZoneId.systemDefault())
					.format(LATEST_TIME_FMT);
			
			// Build latest.log format
			String rawLine = "[" + timePart + "] [" + thread + "/" + level.name() + "]: " + msg;
			
			// Return enriched entry with latest.log specific fields
			return new LogEntry(
					time,
					level,
					entry.logger(),
					msg,
					entry.thread(),
					entry.throwableClass(),
					rawLine,
					entry.source(),
					null,      // no mod for latest.log
					null,      // no blockSource for latest.log  
					null,      // no origin for latest.log
					null,      // no severity for latest.log
					Collections.emptyMap() // no custom blocks for latest.log
			);
		} catch (Throwable t) {
			// Return original entry unchanged
			return entry;
		}
	}

	/**
	 * Minimal entry from a log4j event, as the appenders capture it: blockSource = thread,
	 * origin = logger, source "cache", no rawLine.
	 */
	public static LogEntry toEntry(LogEvent event) {
		Instant time = Instant.ofEpochMilli(event.getTimeMillis());
		LogLevel level = mapLevel(event.getLevel());
		String logger = event.getLoggerName();
		// A null message becomes an empty string, so the filter always sees text.
		String msg = event.getMessage() == null ? "" : event.getMessage().getFormattedMessage();
		String thread = event.getThreadName();
		String thrown = event.getThrown() == null ? null : event.getThrown().getClass().getName();
		// blockSource = thread, origin = logger; jeweils nur wenn nicht leer.
		String blockSourceVal = thread != null && !thread.isEmpty() ? thread : null;
		String originVal = logger != null && !logger.isEmpty() ? logger : null;
		// rawLine, mod and severity stay null and the source is "cache". The mod is filled in
		// later (ControlAppender.enrichForPurelog, formatBlockLine).
		return new LogEntry(time, level, logger, msg, thread, thrown, null, "cache", null, blockSourceVal, originVal, null, Collections.emptyMap());
	}

	private static LogLevel mapLevel(Level level) {
		if (level == null) return LogLevel.INFO;
		// A null level counts as INFO. ALL and OFF map to TRACE, and FATAL maps to ERROR. The same
		// table sits in FileAppenderFilter, so both should change together.
		return switch (level.getStandardLevel()) {
			case TRACE, ALL, OFF -> LogLevel.TRACE;
			case DEBUG -> LogLevel.DEBUG;
			case INFO -> LogLevel.INFO;
			case WARN -> LogLevel.WARN;
			case ERROR, FATAL -> LogLevel.ERROR;
		};
	}

	/**
	 * Baut die endgültige Logzeile im Zielformat.
        format: [yyyy-MM-dd HH:mm:ss.SSS] [level:LEVEL] [mod:MOD] [source:THREAD] [origin:LOGGER] message\n
	 * Ist bereits ein rawLine vorhanden (via enrich()), wird dieser verwendet.
	 */
	public static String formatBlockLine(LogEntry entry) {
		// A null entry produces an empty line rather than an exception.
		if (entry == null) return System.lineSeparator();

		try {
			// If enrich() already produced a final line, use it as-is
			if (entry.rawLine() != null && !entry.rawLine().isEmpty()) {
				return entry.rawLine() + System.lineSeparator();
			}

                        // Fallback path: source and origin come straight from thread and logger,
                        // ignoring blockSource and origin.
                        StringBuilder sb = new StringBuilder(160);

			// Timestamp
			sb.append('[').append(formatTimestamp(entry.time())).append(']');

			// Level
			LogLevel level = entry.level() == null ? LogLevel.INFO : entry.level();
			sb.append(" [level:").append(level.name()).append(']');

			// Mod-Kette ermitteln
            String mod = deriveMod(entry);
			if (mod != null && !mod.isEmpty()) {
				sb.append(" [mod:").append(mod).append(']');
			}

			// Source/Origin (optional)
			String thread = entry.thread();
			if (thread != null && !thread.isEmpty()) {
				sb.append(" [source:").append(thread).append(']');
			}
			String logger = entry.logger();
			if (logger != null && !logger.isEmpty()) {
				sb.append(" [origin:").append(logger).append(']');
			}

			// Message (einzeilig). \r\n → " # ", \n und \r → Leerzeichen.
			sb.append(' ');
			String msg = entry.message();
			String singleLine = (msg == null ? "" : msg)
					.replace("\r\n", " # ")
					.replace('\n', ' ')
					.replace('\r', ' ');
			sb.append(singleLine);

			sb.append(System.lineSeparator());
			return sb.toString();
		} catch (Throwable t) {
			// Absoluter Fallback: einfache Zeile nur mit Message
			try {
				String msg = entry.message();
				return "[PureLog-Formatter-Fehler] " + (msg == null ? "" : msg) + System.lineSeparator();
			} catch (Throwable ignored) {
				return "[PureLog-Formatter-Fehler]" + System.lineSeparator();
			}
		}
	}

	private static String formatTimestamp(Instant time) {
		try {
			// A null time means now; times are shown in the system default zone.
			LocalDateTime dt = time == null ? LocalDateTime.now() : LocalDateTime.ofInstant(time, ZoneId.systemDefault());
			// Config: millis vs seconds
			boolean millis = isMillisEnabled();
			return millis ? dt.format(TS_MILLIS) : dt.format(TS_SECONDS);
		} catch (Throwable t) {
			// Fallback to seconds if anything goes wrong
			return LocalDateTime.now().format(TS_SECONDS);
		}
	}

	/**
	 * Client settings only off a dedicated server and server settings only on one, so exactly one
	 * kind applies.
	 */
	private static LogSettings effectiveClientSettings() {
		try {
			PureLog mod = PureLog.getInstance();
			if (mod == null) return null;
			
			// Wenn Dedicated Server -> hier keinen ClientLogSettings zurückgeben
			if (PureLog.isDedicatedServer()) return null;
			
			return mod.getClientLogSettings();
		} catch (Throwable t) {
			return null;
		}
	}

	private static ServerLogSettings effectiveServerSettings() {
		try {
			PureLog mod = PureLog.getInstance();
			if (mod == null) return null;
			
			// Wenn Client -> hier keinen ServerSettings zurückgeben
			if (!PureLog.isDedicatedServer()) return null;

			return mod.getServerLogSettingsNew();
		} catch (Throwable t) {
			return null;
		}
	}

	private static boolean isMillisEnabled() {
		try {
			LogSettings cs = effectiveClientSettings();
			if (cs != null) return cs.isLogTimestampMillis();
			
			ServerLogSettings ss = effectiveServerSettings();
			// With neither kind available, millisecond timestamps are the default.
			if (ss == null) return true; // Default Fallback
			return ss.isServerLogTimestampMillis();
		} catch (Throwable t) {
			return true;
		}
	}

	private static boolean isBackfillModDetectionEnabled() {
		try {
			LogSettings cs = effectiveClientSettings();
			if (cs != null) return cs.isLogDetectionBackfillModEnabled();
			
			ServerLogSettings ss = effectiveServerSettings();
			// With neither kind available, backfill detection is on by default.
			if (ss == null) return true; // Default Fallback
			return ss.isServerLogDetectionBackfillModEnabled();
		} catch (Throwable t) {
			return true;
		}
	}

	/**
	 * Bestimmt die Mod-Kette eines Eintrags (mit '/' verbunden).
	 */
	private static String deriveMod(LogEntry entry) {
		if (entry == null) return null;

		// Guard: keine Mod-Ermittlung für Text-only Zeilen (ohne Logger) und Switch aus
		String loggerName = entry.logger();
		// Lines without a logger only get mod detection while backfill detection is enabled.
		boolean textOnly = (loggerName == null || loggerName.isEmpty());
		if (textOnly && !isBackfillModDetectionEnabled()) {
			return null;
		}

        List<String> all;
        try {
            all = ModDetection.deriveAllForEntry(entry);
        } catch (Throwable t) {
            return null;
        }
        // A failed or empty detection leaves the mod field out of the line.
        if (all == null || all.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        // Detected mods are joined in order, e.g. ["a", "b"] gives "a/b".
        for (int i = 0; i < all.size(); i++) { if (i > 0) sb.append('/'); sb.append(all.get(i)); }
        return sb.toString();
	}

	/** Clears all mod detection caches. */
	public static synchronized void clearModCache() {
        ModDetection.clearCaches();
	}
}
