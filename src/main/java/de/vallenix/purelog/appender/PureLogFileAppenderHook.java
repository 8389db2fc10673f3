/*
 * Keeps one PureLog file appender attached to the root logger of the current Log4j context, and
 * rebuilds it only when the log path or the append, rotate or keep-days settings change. Static
 * fields hold the mounted appender and the settings it was built with; the synchronized methods
 * install, ensureAttached and unmount share them. A fresh install first unmounts the old appender.
 * It may then empty the target file once per path, prunes old lines when there is no rotation,
 * builds the appender through PureLogFileAppender, and registers it in the configuration and on
 * the root logger.
 */
package de.vallenix.purelog.appender;

import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

/**
 * Verwaltet den PureLog-Datei-Appender und dessen Pruning für den aktuellen Logfile-Pfad.
 * Bei deaktiviertem Anhängen wird die Datei je Pfad nur einmal pro Sitzung geleert.
 */
public final class PureLogFileAppenderHook {

    /**
     * Key under which the appender is registered in the configuration; ensureAttached and
     * unmountInternal look it up by this name.
     */
    private static final String APPENDER_NAME = "PureLog_File";

    private static final DateTimeFormatter TS_PATTERN_MILLIS  = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter TS_PATTERN_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The mounted appender, or null. It is set only after a successful install and cleared by
     * unmountInternal.
     */
    private static Appender appender;

    /** Einmal-Guard je Sitzung: Pfade, die bereits geleert wurden. */
    private static final Set<String> truncatedOnceInThisSession = new HashSet<>();

    /**
     * Settings the mounted appender was built with. install compares them with the incoming
     * settings to decide whether a rebuild is needed, and unmount resets them.
     */
    private static boolean appliedAppend;
    private static boolean appliedRotate;
    private static int     appliedKeepDays;
    private static String  appliedFilePath;

    private PureLogFileAppenderHook() {}

    /**
     * (Un-)Montage & ggf. Neuanlage des PureLog-File-Appenders.
     * Ist er mit denselben Einstellungen bereits montiert, wird nur das Attachment geprüft.
     */
    public static synchronized boolean install(String logFile,
                                               LogSettings settings,
                                               Supplier<LogFilter> filterSupplier) {
        // Null input changes nothing and returns false.
        if (settings == null || logFile == null) {
            return false;
        }

        // bereits korrekt montiert?
        if (appender != null
                && appliedFilePath != null
                && appliedFilePath.equals(logFile)
                && appliedAppend == settings.isPurelogLogAppend()
                && appliedRotate == settings.isPurelogLogRotateDaily()
                && appliedKeepDays == settings.getPurelogLogKeepDays()) {

            // nur sicherstellen, dass er noch attached ist
            ensureAttached();
            // Nothing is rebuilt here, so no truncation or pruning happens on this path.
            return true;
        }

        // sonst sauber neu montieren
        unmountInternal();

        try {
            // Requires the core LoggerContext. Any other implementation throws and ends in the
            // catch below, returning false after the old appender was already removed.
            final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            final Configuration cfg = ctx.getConfiguration();
            // The filter is started before the appender is built, so it is already running when
            // events arrive.
            final FileAppenderFilter filter = new FileAppenderFilter(filterSupplier, null, false);
            filter.start();

            // --- Einmalige Truncation je Session ---
            final boolean first = !truncatedOnceInThisSession.contains(logFile);
            // Truncation happens only with append disabled, and only the first time this exact
            // path string is seen. With append enabled the path is not recorded, so turning append
            // off later still empties the file once.
            final boolean mustTruncateThisSession = !settings.isPurelogLogAppend() && first;

            if (mustTruncateThisSession) {
                try {
                    Path target;
                    // Rebuilds the rotating file name the same way resolveFileName does in session
                    // mode: "logs/app.log" becomes "logs/app-", then today's date, then ".log".
                    if (settings.isPurelogLogRotateDaily()) {
                        String base = logFile.endsWith(".log")
                                ? logFile.substring(0, logFile.length() - 4)
                                : logFile;
                        target = Paths.get(base + "-" + LocalDate.now().format(PureLogFileAppender.DAY_FORMAT) + ".log");
                    } else {
                        target = Paths.get(logFile);
                    }
                    // leeren (wenn Datei existiert)
                    if (Files.exists(target)) {
                        // Writing zero bytes with the default open options truncates the existing
                        // file. A missing file is not created.
                        Files.write(target, new byte[0]);
                    }
                } catch (Throwable t) {
                    System.err.println("[PureLog] PureLogFileAppenderHook: Truncate fehlgeschlagen: " + t);
                }
                // Recorded even when truncation failed, so it is not retried for this path later.
                truncatedOnceInThisSession.add(logFile);
            }

            // Pruning nur ohne tägliche Rotation
            // (Bei rotate-daily übernimmt die Rollover-Strategie von Log4j das Aufräumen)
            if (!settings.isPurelogLogRotateDaily()) {
                // Runs after the old appender was unmounted and before the new one is created, so
                // no appender from this class has the file open during the rewrite.
                pruneByKeepDays(Paths.get(logFile), settings.getPurelogLogKeepDays());
            }

            final Appender a = PureLogFileAppender.create(
                    APPENDER_NAME,
                    logFile,
                    settings,
                    filter,
                    cfg,
                    true // sessionMode, wird von create nicht ausgewertet
            );
            // On failure the old appender is already gone and the applied settings are stale, but
            // appender is null, so the next install skips the early return and rebuilds.
            if (a == null) {
                System.err.println("[PureLog] PureLogFileAppenderHook: Appender konnte nicht erzeugt werden.");
                return false;
            }

            // The appender is started before it is registered and attached. updateLoggers then
            // makes the change visible to existing loggers.
            a.start();
            cfg.addAppender(a);
            final Logger root = ctx.getRootLogger();
            root.addAppender(a);
            ctx.updateLoggers();

            // State is recorded only after attachment succeeded, so any failure above leaves
            // isInstalled false.
            appender = a;
            appliedAppend = settings.isPurelogLogAppend();
            appliedRotate = settings.isPurelogLogRotateDaily();
            appliedKeepDays = settings.getPurelogLogKeepDays();
            appliedFilePath = logFile;
            return true;

        } catch (Throwable t) {
            System.err.println("[PureLog] PureLogFileAppenderHook.install Fehler: " + t);
            return false;
        }
    }

    /** Falls der Appender aus irgendeinem Grund vom Config abgedockt wurde, reattach. */
    public static synchronized void ensureAttached() {
        if (appender == null) return;
        try {
            final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            final Configuration cfg = ctx.getConfiguration();
            final Logger root = ctx.getRootLogger();

            boolean attachedToRoot = false;
            // Compared by identity, so another appender under the same name does not count as
            // attached.
            for (Appender a : root.getAppenders().values()) {
                if (a == appender) {
                    attachedToRoot = true;
                    break;
                }
            }
            if (!attachedToRoot) {
                root.addAppender(appender);
            }

            // Counts as present only when the configuration maps the name to this very instance.
            boolean inConfig = cfg.getAppenders().containsKey(APPENDER_NAME)
                    && cfg.getAppenders().get(APPENDER_NAME) == appender;
            if (!inConfig) {
                cfg.addAppender(appender);
            }

            // Loggers are refreshed only when something was re-added.
            if (!attachedToRoot || !inConfig) {
                ctx.updateLoggers();
            }
        } catch (Throwable t) {
            System.err.println("[PureLog] PureLogFileAppenderHook.ensureAttached Fehler: " + t);
        }
    }

    public static synchronized void unmount() {
        // After removing the appender, the recorded settings are cleared. The truncation set is
        // kept, so remounting the same path does not empty the file again.
        unmountInternal();
        // state reset
        appliedAppend = false;
        appliedRotate = false;
        appliedKeepDays = 0;
        appliedFilePath = null;
    }

    /**
     * Pruning für bereits vorhandene Live-Logfiles.
     * Hinweis: Bei täglicher Rotation übernimmt Log4j das Aufräumen.
     */
    public static void pruneIfNeeded(String logFile, LogSettings settings) {
        if (logFile == null || settings == null) return;
        // With daily rotation, this returns without touching any file.
        if (settings.isPurelogLogRotateDaily()) {
            // bei rotate-daily: Log4j macht Cleanup mit keepdays
            return;
        }
        pruneByKeepDays(Paths.get(logFile), settings.getPurelogLogKeepDays());
    }

    private static void pruneByKeepDays(Path file, int keepDays) {
        if (file == null || !Files.exists(file)) return;
        // A keep-days value of zero or below turns pruning off.
        if (keepDays <= 0) return; // 0 = kein Pruning

        // Example: keepDays 3 at 12:00 local time gives a cutoff of 12:00 three days earlier. A
        // line stamped one minute before it is dropped; a line stamped exactly at it is kept.
        LocalDateTime cutoff = LocalDateTime.now(ZoneId.systemDefault()).minusDays(keepDays);

        try {
            // Reads the whole file into memory. Content that is not valid UTF-8 raises an
            // IOException subclass, which is reported below, and the file stays unchanged.
            List<String> all = Files.readAllLines(file, StandardCharsets.UTF_8);
            List<String> kept = new ArrayList<>(all.size());
            int removed = 0;

            for (String line : all) {
                LocalDateTime ts = extractTimestamp(line);
                // Lines without a parsable timestamp, such as stack-trace continuation lines, are
                // kept even when the entry they belong to is dropped.
                if (ts != null && ts.isBefore(cutoff)) {
                    removed++;
                } else {
                    kept.add(line);
                }
            }

            // The file is rewritten only when at least one line was removed, so otherwise it is
            // not touched.
            if (removed == 0) return;
            // Replaces the whole content, writing a line separator after each kept line.
            Files.write(file, kept, StandardCharsets.UTF_8);

        } catch (IOException ex) {
            System.err.println("[PureLog] keepdays-Pruning fehlgeschlagen: " + file + " - " + ex);
        }
    }

    private static LocalDateTime extractTimestamp(String line) {
        if (line == null) return null;
        // Takes the text between the first '[' and the next ']'. "[yyyy-MM-dd HH:mm:ss.SSS]
        // [main/INFO] ..." yields the timestamp, while a line starting with "[main/INFO]" fails to
        // parse and gives null.
        int i = line.indexOf('[');
        if (i < 0) return null;
        int j = line.indexOf(']', i + 1);
        if (j < 0) return null;

        String tsText = line.substring(i + 1, j);
        try {
            // Tries millisecond precision first, then seconds, covering both timestamp forms that
            // patternFor can produce.
            return LocalDateTime.parse(tsText, TS_PATTERN_MILLIS);
        } catch (DateTimeParseException ignore) {
            try {
                return LocalDateTime.parse(tsText, TS_PATTERN_SECONDS);
            } catch (DateTimeParseException ignored2) {
                return null;
            }
        }
    }

    private static void unmountInternal() {
        try {
            if (appender != null) {
                final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                final Configuration cfg = ctx.getConfiguration();

                // Each step is wrapped on its own so that one failure does not stop the rest. The
                // appender is stopped only after it has been detached and the loggers updated.
                try {
                    ctx.getRootLogger().removeAppender(appender);
                } catch (Throwable ignore) { }

                try {
                    // Removes by key, whatever instance is stored under it.
                    cfg.getAppenders().remove(APPENDER_NAME);
                } catch (Throwable ignore) { }

                try {
                    ctx.updateLoggers();
                } catch (Throwable ignore) { }

                try {
                    appender.stop();
                } catch (Throwable ignore) { }

                // Cleared even if stopping failed.
                appender = null;
            }
        } catch (Throwable t) {
            System.err.println("[PureLog] PureLogFileAppenderHook.unmount Fehler: " + t);
        }
    }

    public static boolean isInstalled() {
        return appender != null;
    }
}
