package de.vallenix.purelog.api;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ServerLogSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Kleine API zum Schreiben von Debug-Fakten in konfigurierbare Ziele.
 */
public final class PureLogDebug {

    /** Ziele, in die geschrieben werden kann. */
    public enum Target { PURELOG_LOG, NEW_FILE, LATEST_AND_PURELOG }

    // Pre-Compiled Formatter to avoid allocation overhead
    private static final DateTimeFormatter TS_SECONDS = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TS_MILLIS = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private PureLogDebug() {}

    /** Schreibe eine einfache DEBUG-Zeile in das Standard-Ziel. */
    public static void log(String msg) {
        Target derived = resolveDefaultTarget();
        log(derived, msg);
    }

	/** Schreibe eine einfache DEBUG-Zeile in ein bestimmtes Ziel (ohne Source/Mod). */
	public static void log(Target target, String msg) {
		// Unstructured entry point: level DEBUG, mod purelog, no source or origin, and subject to
		// the debug switch.
		log(target, "DEBUG", "purelog", null, null, msg, false);
	}

	/** Schreibt eine DEBUG-Zeile; bei always == true auch ohne aktivierte Debug-Freigabe. */
	public static void log(Target target, String msg, boolean always) {
		log(target, "DEBUG", "purelog", null, null, msg, always);
	}

    /** Schreibe eine strukturierte Zeile in ein bestimmtes Ziel (inkl. Source/Mod). */
    public static void log(Target target, String level, String mod, String source, String origin, String msg) {
        log(target, level, mod, source, origin, msg, false);
    }

    /**
     * Schreibe eine strukturierte Zeile in ein bestimmtes Ziel (inkl. Source/Mod).
     * @param always Wenn true, wird auch ohne aktivierte Debug-Freigabe geschrieben.
     */
    public static void log(Target target, String level, String mod, String source, String origin, String msg, boolean always) {
        // The gate runs before formatting, so nothing is built while debug is off; always == true
        // bypasses it.
        if (!always && !isEnabled()) return;
        String line = formatLine(level, mod, source, origin, msg);
        // For true debug-level lines, route according to configured default target.
        boolean isDebugLevel = isDebugLevel(level);
        Target t;
        // With a null target, DEBUG and DEBUG-DEV lines follow the configured default and any
        // other level goes to purelog.log.
        if (target != null) {
            t = target;
        } else {
            // No explicit target provided
            if (isDebugLevel) {
                t = resolveDefaultTarget();
            } else {
                // Default for non-debug internal lines: only purelog.log
                t = Target.PURELOG_LOG;
            }
        }
        switch (t) {
            case PURELOG_LOG -> writeToPurelog(line);
            case NEW_FILE -> writeToNewFile(line);
            // Writes latest.log first, then purelog.log, or purelog-debug.log if writeToPurelog
            // redirects it.
            case LATEST_AND_PURELOG -> { writeToLatest(line); writeToPurelog(line); }
        }
    }

    private static boolean isDebugLevel(String level) {
        if (level == null) return false;
        String l = level.trim();
        // Trimmed and case-insensitive, so " debug-dev " also counts as a debug level; null never
        // does.
        return l.equalsIgnoreCase("DEBUG") || l.equalsIgnoreCase("DEBUG-DEV");
    }

    /** globale Freigabe prüfen. */
    public static boolean isEnabled() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return false;
        
        // Server Support
        if (PureLog.isDedicatedServer()) {
            ServerLogSettings ss = mod.getServerLogSettingsNew();
            return ss != null && ss.isServerDebugLogEnabled();
        }

        LogSettings s = mod.getClientLogSettings();
        if (s == null) return false;
        return s.isDebugReportEnabled();
    }

    /** interne Dev-Freigabe: erfordert debugReportEnabled + devMode */
    public static boolean isDevEnabled() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return false;

        // Server Support (using main enable switch as a proxy for "dev")
        if (PureLog.isDedicatedServer()) {
            ServerLogSettings ss = mod.getServerLogSettingsNew();
            return ss != null && ss.isServerDebugLogEnabled();
        }

        LogSettings s = mod.getClientLogSettings();
        if (s == null) return false;
        return s.isDebugReportEnabled() && s.isDevMode();
    }

    /**
     * Dev-Logs: unterliegt doppelter Freigabe (isEnabled() && Expert) und
     * Ziel ist das konfigurierbare Default-Ziel. Marker-Level: "DEBUG-DEV".
     * Mod wird als purelog gesetzt.
     */
    public static void dev(String msg) {
        // log() checks isEnabled() again; on the client that is already implied by isDevEnabled().
        if (!isDevEnabled()) return;
        // dev respects configured default target and master switch
        log(resolveDefaultTarget(), "DEBUG-DEV", "purelog", null, "PureLog/Dev", msg);
    }

    /** Dev-Logs an ein konkretes Ziel; weiterhin an doppelte Freigabe gebunden. */
    public static void dev(Target target, String msg) {
        if (!isDevEnabled()) return;
        log(target, "DEBUG-DEV", "purelog", null, "PureLog/Dev", msg);
    }

    /** Dev-Fakten strukturiert (mit Source/Mod) an ein Ziel; erfordert doppelte Freigabe. */
    public static void dev(Target target, String level, String mod, String source, String origin, String msg) {
        if (!isDevEnabled()) return;
        log(target, level, mod, source, origin, msg);
    }

    /**
     * Reads client settings only; a missing instance, settings or target all fall back to
     * PURELOG_LOG.
     */
    private static Target resolveDefaultTarget() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return Target.PURELOG_LOG;
        LogSettings s = mod.getClientLogSettings();
        if (s == null) return Target.PURELOG_LOG;
        LogSettings.DebugReportTarget cfg = s.getDebugReportTarget();
        if (cfg == null) return Target.PURELOG_LOG;
        return switch (cfg) {
            case NEW_FILE -> Target.NEW_FILE;
            case LATEST_AND_PURELOG -> Target.LATEST_AND_PURELOG;
            default -> Target.PURELOG_LOG;
        };
    }

	/**
	 * Empty or null level, mod, source and origin are left out, e.g. "[ts] [level:DEBUG]
	 * [mod:purelog] msg"; a null msg becomes "".
	 */
	private static String formatLine(String level, String mod, String source, String origin, String msg) {
        LogSettings s = currentSettings();
        // Seconds only when client settings exist and have millis turned off; without settings,
        // millisecond timestamps are used.
        DateTimeFormatter fmt = (s != null && !s.isLogTimestampMillis()) ? TS_SECONDS : TS_MILLIS;
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(LocalDateTime.now().format(fmt)).append(']');
        if (level != null && !level.isEmpty()) sb.append(" [level:").append(level).append(']');
        if (mod != null && !mod.isEmpty()) sb.append(" [mod:").append(mod).append(']');
        if (source != null && !source.isEmpty()) sb.append(" [source:").append(source).append(']');
        if (origin != null && !origin.isEmpty()) sb.append(" [origin:").append(origin).append(']');
		sb.append(' ');
		sb.append(msg == null ? "" : msg);
        return sb.toString();
    }

    private static LogSettings currentSettings() {
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getClientLogSettings();
    }

    // --- Schreiblogik ---

    /**
     * Ziel: purelog.log.
     *
     * Kontext beachten:
     * - Dedicated Server: Debug-Logs NIE in purelog.log schreiben.
     *   In dem Fall wird automatisch auf die eigene Datei purelog-debug.log umgeleitet.
     * - Client/Integrated Server:
     *   - Wenn Debug-Schreibziel = NEW_FILE, dann ebenfalls in purelog-debug.log schreiben.
     *   - Sonst in die normale purelog.log.
     */
    private static void writeToPurelog(String line) {
        // On a dedicated server debug lines never reach purelog.log, whatever target was asked
        // for.
        if (PureLog.isDedicatedServer()) {
            writeLineTo(resolveLogsDir().resolve("purelog-debug.log"), line);
            return;
        }
        // Nicht-Dedicated-Server (Client / Integrated Server)
        Target configured = resolveDefaultTarget();
		if (configured == Target.NEW_FILE) {
			writeLineTo(resolveLogsDir().resolve("purelog-debug.log"), line);
		} else {
            writeLineTo(resolveLogsDir().resolve("purelog.log"), line);
        }
    }

    /** Ziel: eigene Debug-Datei (purelog-debug.log). */
    private static void writeToNewFile(String line) {
		writeLineTo(resolveLogsDir().resolve("purelog-debug.log"), line);
    }

    /** Ziel: latest.log (nur Client sinnvoll). */
    private static void writeToLatest(String line) {
        // Appends straight to latest.log alongside whatever else writes to that file.
        writeLineTo(resolveLogsDir().resolve("latest.log"), line);
    }

    /**
     * Without an instance or game directory, "logs" is resolved against the working directory.
     */
    private static Path resolveLogsDir() {
        PureLog mod = PureLog.getInstance();
        if (mod != null && mod.getGameDir() != null) {
			return mod.getGameDir().resolve("logs");
        }
		return Paths.get("logs");
    }

    /**
     * Every line opens, appends and closes the file, creating the logs directory on demand; IO
     * errors are swallowed, so logging never throws to the caller.
     */
    private static void writeLineTo(Path file, String line) {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Files.write(
                    file,
                    (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE,
					StandardOpenOption.APPEND
            );
		} catch (IOException ignored) {}
    }
}
