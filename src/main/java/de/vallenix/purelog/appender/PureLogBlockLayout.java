/*
 * A Log4j string layout that turns each event into a LogEntry through PureLogBlockFormatter and
 * returns the formatted block line, encoded as UTF-8.
 */
package de.vallenix.purelog.appender;

import de.vallenix.purelog.core.LogEntry;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;

/**
 * Log4j-Layout, der jede Log-Zeile ueber PureLogBlockFormatter in das
 * PureLog-Block-Format bringt.
 */
@Plugin(name = "PureLogBlockLayout", category = "Core", elementType = "layout", printObject = true)
public final class PureLogBlockLayout extends AbstractStringLayout {

	private PureLogBlockLayout(Charset charset) {
		super(charset, null, null);
	}

	@PluginFactory
	public static PureLogBlockLayout createLayout() {
		return new PureLogBlockLayout(StandardCharsets.UTF_8);
	}

	@Override
	public String toSerializable(LogEvent event) {
		if (event == null) return "";
		// If conversion or formatting throws, a marker line with the plain message is returned
		// instead, so the appender still writes a line. The inner try covers the case where
		// reading the message also throws.
		try {
			LogEntry entry = PureLogBlockFormatter.toEntry(event);
			return PureLogBlockFormatter.formatBlockLine(entry);
		} catch (Throwable t) {
			try {
				return "[PureLog-Layout-Fehler] "
						+ (event.getMessage() == null ? "" : event.getMessage().getFormattedMessage())
						+ System.lineSeparator();
			} catch (Throwable ignored) {
				return "[PureLog-Layout-Fehler]" + System.lineSeparator();
			}
		}
	}

	/**
	 * Delegates to the formatter's mod cache and is synchronized on the layout class.
	 */
	public static synchronized void clearModCache() { PureLogBlockFormatter.clearModCache(); }
}
