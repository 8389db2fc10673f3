/*
 * Swaps each rolling random-access file appender in a Log4j configuration for a new one named
 * "PureLog_" plus the old name. The new appender writes the same file and rollover pattern, but
 * formats with PureLogBlockLayout and passes events through the shared FileAppenderFilter.
 * rewriteAll walks a snapshot of the appenders and skips unsupported types and already-prefixed
 * names. For the rest it calls replace, which copies the triggering policy and rollover strategy
 * out of the old RollingFileManager by reflection. replace then starts the new appender, swaps it
 * into the appender map and root logger, and stops the old one. Loggers are refreshed once at the
 * end, and only when something was replaced.
 */
package de.vallenix.purelog.appender;

import de.vallenix.purelog.api.PureLogApi;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Ersetzt vorhandene RollingRandomAccessFileAppender der Konfiguration
 * durch gleichwertige Appender mit PureLog-Layout und PureLog-Filter
 * (Name mit Praefix "PureLog_").
 */
public final class FileAppenderRewriter {

	private static final Logger LOG = LogManager.getLogger("PureLog-Rewriter");

	/**
	 * ctx is used only for updateLoggers. cfg is the configuration whose appender map and root
	 * logger are edited in place. filter is the single instance attached to every replacement, so
	 * toggling it affects all of them.
	 */
	private final LoggerContext ctx;
	private final Configuration cfg;
	private final FileAppenderFilter filter;

	public FileAppenderRewriter(LoggerContext ctx, Configuration cfg, FileAppenderFilter filter) {
		this.ctx = ctx;
		this.cfg = cfg;
		this.filter = filter;
	}

	/** Rewritet alle passenden Appender. Gibt die Anzahl ersetzter Appender zurueck. */
	public int rewriteAll() {
		int replaced = 0;
		PureLogApi.dev("[PureLog-Rewriter] rewriteAll() startet. Appender-Map-Groesse: " + cfg.getAppenders().size());
		// Copied into a list because replace removes entries from and puts entries into this same
		// map during the loop.
		List<Appender> current = new ArrayList<>(cfg.getAppenders().values());
		for (Appender old : current) {
			PureLogApi.dev("[PureLog-Rewriter] Pruefe Appender '" + old.getName() + "' Typ=" + old.getClass().getName());
			if (!isSupportedFileAppender(old)) {
				PureLogApi.dev("[PureLog-Rewriter] -> nicht unterstuetzt, uebersprungen.");
				continue;
			}
			// The prefix check stops a second rewriteAll call from wrapping PureLog's own
			// appenders again, so the method can be called repeatedly.
			if (old.getName().startsWith("PureLog_")) {
				PureLogApi.dev("[PureLog-Rewriter] -> schon PureLog-Appender, uebersprungen.");
				continue;
			}
			PureLogApi.dev("[PureLog-Rewriter] Appender '" + old.getName() + "' wird ersetzt.");
			if (replace(old)) replaced++;
		}
		// updateLoggers makes the loggers pick up the changed root appender set; it is skipped
		// when nothing changed.
		if (replaced > 0) {
			ctx.updateLoggers();
		}
		PureLogApi.dev("[PureLog-Rewriter] rewriteAll() beendet. Ersetzt: " + replaced);
		return replaced;
	}

	/** Nur Appender, die wir per createAppender nachbauen koennen. */
	private static boolean isSupportedFileAppender(Appender a) {
		if (a == null) return false;
		String cls = a.getClass().getName();
		// Matched by class-name suffix; replace also requires an instanceof match and returns
		// false when that fails.
		return cls.endsWith(".RollingRandomAccessFileAppender");
	}

	/** Baut einen PureLog-Appender anstelle des alten und haengt ihn an den Root-Logger. */
	@SuppressWarnings("null")
	private boolean replace(Appender old) {
		if (!(old instanceof RollingRandomAccessFileAppender)) {
			return false;
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		RollingRandomAccessFileAppender rraf = (RollingRandomAccessFileAppender) old;
		try {
			RollingFileManager fm = (RollingFileManager) rraf.getManager();
			if (fm == null) {
				LOG.warn("[PureLog-Rewriter] RollingFileManager von '{}' ist null.", old.getName());
				return false;
			}
			// Read by reflection. Either value comes back null if the field is not found or cannot
			// be read, and is then passed on to createAppender as null.
			TriggeringPolicy policy = getField(fm, "triggeringPolicy", TriggeringPolicy.class);
			RolloverStrategy strategy = getField(fm, "rolloverStrategy", RolloverStrategy.class);
			String newName = "PureLog_" + old.getName();
			// Eigenes Block-Layout nutzen.
			Layout<? extends Serializable> layout = buildLayout(this.cfg, old.getName());
			if (layout == null) {
				// Fallback: Layout des Originals behalten.
				layout = rraf.getLayout();
			}
			// Datei, Muster, Policy und Strategie werden vom alten Appender uebernommen.
			RollingRandomAccessFileAppender replacement = RollingRandomAccessFileAppender.createAppender(rraf.getFileName(), rraf.getFilePattern(), "true", newName, /*immediateFlush*/ "true", null, policy, strategy, layout, this.filter, /*ignoreExceptions*/ "true", /*advertise*/ "false", null, this.cfg);
			// A null result leaves the configuration untouched, because nothing has been removed
			// yet.
			if (replacement == null) {
				LOG.warn("[PureLog-Rewriter] createAppender lieferte null fuer '{}'.", old.getName());
				return false;
			}
			// Started before it is registered, so the root logger never points at an appender that
			// is not yet running.
			replacement.start();
			Map<String, Appender> appenders = cfg.getAppenders();
			LoggerConfig root = cfg.getRootLogger();
			// Alten Appender vom Root-Logger und aus der Konfiguration loesen.
			root.removeAppender(old.getName());
			// The old name disappears from the map; the replacement is stored under its prefixed
			// name.
			appenders.remove(old.getName());
			appenders.put(replacement.getName(), replacement);
			// Neuen Appender an Root haengen; updateLoggers() aktiviert ihn.
			root.addAppender(replacement, null, null);
			// The old appender is stopped only after the replacement is attached. A failure while
			// stopping is ignored, so the swap still counts as done.
			try {
				old.stop();
			} catch (Throwable ignored) {
			}
			PureLogApi.dev("[PureLog-Rewriter] Appender '" + old.getName() + "' durch '" + newName + "' ersetzt.");
			return true;
		} catch (Throwable t) {
			// Any failure, including a failed cast of the manager, is logged with its stack trace
			// and reported as not replaced.
			LOG.warn("[PureLog-Rewriter] Fehler beim Ersetzen von '{}': {}", old.getName(), t.toString());
			t.printStackTrace();
			return false;
		}
	}

	/** Erzeugt das Layout fuer den PureLog-Ersatz (PureLogBlockLayout), null bei Fehler. */
	private static Layout<? extends Serializable> buildLayout(Configuration cfg, String loggerName) {
		// Any error returns null, which makes replace keep the original layout.
		try {
			return PureLogBlockLayout.createLayout();
		} catch (Throwable ignored) {
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T getField(Object target, String fieldName, Class<T> type) {
		try {
			Class<?> cls = target.getClass();
			while (cls != null) {
				try {
					Field f = cls.getDeclaredField(fieldName);
					// Needed to read fields that are not public.
					f.setAccessible(true);
					return (T) f.get(target);
				} catch (NoSuchFieldException ignored) {
					cls = cls.getSuperclass();
				}
			}
			return null;
		} catch (Throwable e) {
			return null;
		}
	}

}
