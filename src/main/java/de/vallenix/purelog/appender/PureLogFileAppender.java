/*
 * Builds the Log4j file appender that PureLog uses, plus helpers for its pattern and file name.
 * The create overloads pass settings down to the seven-argument method. That method returns either
 * a plain FileAppender or a RollingFileAppender that writes straight to a dated file and can
 * delete dated files older than a number of days; any failure gives null. applyPattern replaces
 * the layout of an existing appender through reflection and then starts the appender. Suffix
 * stripping and DAY_FORMAT produce the dated name <base>-yyyy-MM-dd.log, which
 * PureLogFileAppenderHook rebuilds on its own when it truncates.
 */
package de.vallenix.purelog.appender;

import de.vallenix.purelog.core.LogSettings;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.DirectWriteRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.Duration;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Erzeugt den dateibasierten PureLog-Appender, wahlweise als einfache Datei
 * oder als täglich rotierende Datei (<code>&lt;base&gt;-YYYY-MM-DD.log</code>).
 */
public final class PureLogFileAppender {

    /**
     * Matches the name PureLogFileAppenderHook gives the appender it installs.
     */
    public static final String APPENDER_NAME = "PureLog_File";
    public static final String TIMESTAMP_PREFIX = "[%d{yyyy-MM-dd HH:mm:ss.SSS}] ";
    public static final String TIMESTAMP_PREFIX_SECONDS = "[%d{yyyy-MM-dd HH:mm:ss}] ";

    /**
     * Must render the same text as the %d{yyyy-MM-dd} token in the rolling file pattern, because
     * resolveFileName and the hook's truncation use it to name the file the rolling appender is
     * writing.
     */
    public static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private PureLogFileAppender() {
        // Utility
    }

    /**
     * Returns the seconds-precision pattern "[timestamp] [thread/level] [logger]: message" plus a
     * line break. The base already contains a %d token, so it comes back as built.
     */
    public static String ensureTimestampPattern() {
        String base = "[%d{yyyy-MM-dd HH:mm:ss}] [%t/%level] [%logger]: %msg%n";
        if (base.contains("%d")) {
            return base;
        }
        return TIMESTAMP_PREFIX + TIMESTAMP_PREFIX_SECONDS + "[%t/%level] [%logger]: %msg%n";
    }

    /**
     * Raises precision to milliseconds by plain text replacement, so "[%d{yyyy-MM-dd HH:mm:ss}]
     * ..." becomes "[%d{yyyy-MM-dd HH:mm:ss.SSS}] ...". With false, the seconds pattern is
     * returned unchanged.
     */
    public static String patternFor(boolean logExactTiming) {
        String base = ensureTimestampPattern();
        if (logExactTiming) {
            return base.replace("%d{yyyy-MM-dd HH:mm:ss}", "%d{yyyy-MM-dd HH:mm:ss.SSS}");
        }
        return base;
    }

    public static String ensureTimestampPattern(String pattern) {
        return ensureTimestampPattern();
    }

    /** Liefert den tatsächlichen Datei-Namen (inkl. .log). */
    public static String resolveFileName(String logFilePath, boolean sessionMode) {
        // Example: "logs/app.log" and "logs/app" both give the root "logs/app". The result is
        // "logs/app.log" without session mode and "logs/app-yyyy-MM-dd.log" with today's date
        // filled in.
        String root = stripLogSuffix(logFilePath);
        if (!sessionMode) {
            return root + ".log";
        }
        // Takes today's date in the system default time zone, so the name switches at local
        // midnight.
        String day = LocalDate.now().format(DAY_FORMAT);
        return root + "-" + day + ".log";
    }

    public static Appender create(String appenderName,
                                  String logFilePath,
                                  LogSettings settings,
                                  Filter filter,
                                  Configuration configuration) {
        return create(appenderName, logFilePath, settings, filter, configuration, true);
    }

    /**
     * Erzeugt den Appender anhand der Einstellungen. Bei aktivierter täglicher Rotation
     * wird ein rotierender Appender erzeugt; {@code sessionMode} wird nicht ausgewertet.
     */
    public static Appender create(String appenderName,
                                  String logFilePath,
                                  LogSettings settings,
                                  Filter filter,
                                  Configuration configuration,
                                  boolean sessionMode) {
        // Unlike the seven-argument overload, a null settings object also gives null here, because
        // the three values below are read from it.
        if (appenderName == null || logFilePath == null || settings == null) {
            return null;
        }

        final boolean append = settings.isPurelogLogAppend();
        final boolean rotate = settings.isPurelogLogRotateDaily(); // verwendet als sessionRolling
        // This value sets the age in days after which dated files are deleted.
        final int keepDays = settings.getPurelogLogKeepDays();

        return create(appenderName, logFilePath, append, rotate, keepDays, filter, configuration);
    }

    /** Zentraler Creator für einfache und täglich rotierende Datei. */
    public static Appender create(final String appenderName,
                                  final String logFilePath,
                                  final boolean appendToLogfile,
                                  final boolean sessionRolling,
                                  final int rollingKeepDays,
                                  final Filter filter,
                                  final Configuration cfg) {

        // A null name or path returns null without any message. A null filter or configuration is
        // accepted.
        if (appenderName == null || logFilePath == null) {
            return null;
        }

        try {
            // One layout instance serves whichever appender type is built below.
            final Layout<? extends Serializable> layout = PureLogBlockLayout.createLayout();

            if (sessionRolling) {
                final String base       = stripLogSuffix(logFilePath);
                // Without a file name the appender writes directly to <base>-YYYY-MM-DD.log of the current day.
                // The %d{yyyy-MM-dd} token sets the rollover unit to one day. With interval 1 and
                // modulate, rollover falls on day boundaries.
                final String filePattern = base + "-%d{yyyy-MM-dd}.log";

                final TimeBasedTriggeringPolicy policy = TimeBasedTriggeringPolicy.newBuilder()
                        .withInterval(1)
                        .withModulate(true)
                        .build();

                final Action[] deleteOld;
                // A keep-days value of zero or below turns deletion off, and the strategy then
                // gets no custom action.
                if (rollingKeepDays > 0) {
                    // Made absolute so that getParent returns the directory to scan, even for a
                    // bare name such as "app".
                    final Path basePath = Paths.get(base).toAbsolutePath();
                    // Example: base "logs/app" gives the glob "app-????-??-??.log". It matches
                    // each dated file of this log, one character per question mark, but neither
                    // the undated "app.log" nor files of another base name.
                    final String glob = basePath.getFileName() + "-????-??-??.log";
                    // Scans only the log directory itself: depth 1, no symlink following, and not
                    // in test mode, so files really are deleted. A file is removed when its name
                    // matches the glob and it was last modified more than rollingKeepDays ago; for
                    // example, 7 becomes the duration "P7D".
                    deleteOld = new Action[] { DeleteAction.createDeleteAction(
                            basePath.getParent().toString(), false, 1, false, null,
                            new PathCondition[] {
                                    IfFileName.createNameCondition(glob, null),
                                    IfLastModified.createAgeCondition(Duration.parse("P" + rollingKeepDays + "D"))
                            }, null, cfg != null ? cfg : new DefaultConfiguration()) };
                } else {
                    deleteOld = null;
                }
                // With the direct-write strategy, the target name comes from the file pattern, and
                // the delete action is attached as a custom action of the strategy.
                final DirectWriteRolloverStrategy strat = DirectWriteRolloverStrategy.newBuilder()
                        .withCustomActions(deleteOld)
                        .withConfig(cfg != null ? cfg : new DefaultConfiguration())
                        .build();

                // Falls back to a new DefaultConfiguration when cfg is null, as the delete action
                // and the strategy above do, each with its own instance.
                return RollingFileAppender.newBuilder()
                        .setName(appenderName)
                        .setConfiguration(cfg != null ? cfg : new DefaultConfiguration())
                        .withFilePattern(filePattern)
                        .withAppend(true)
                        .withPolicy(policy)
                        .withStrategy(strat)
                        .setLayout(layout)
                        .setFilter(filter)
                        .setIgnoreExceptions(true)
                        .build();
            }

            // Ohne Rotation: klassischer File-Appender (immer anhängend)
            return FileAppender.newBuilder()
                    .setName(appenderName)
                    .setConfiguration(cfg != null ? cfg : new DefaultConfiguration())
                    .withFileName(logFilePath)
                    .withAppend(true)
                    .setLayout(layout)
                    .setFilter(filter)
                    .setIgnoreExceptions(true)
                    .build();

        } catch (Throwable t) {
            // Any exception or error while building, including one from the layout, is printed to
            // standard error and turned into null, which callers must check.
            System.err.println("[PureLog] PureLogFileAppender.create Fehler: " + t);
            return null;
        }
    }

    /**
     * Returns false when there is no core LoggerContext or the layout field cannot be set. The
     * appender's start() is called in either case.
     */
    public static boolean applyPattern(Appender appender, String pattern) {
        if (appender == null) return false;
        try {
            final Configuration cfg;
            try {
                // Reads the configuration of the current context. If that context is not the core
                // implementation, the cast fails and the method returns false before touching the
                // appender.
                cfg = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
            } catch (Throwable t) {
                return false;
            }

            // The layout uses the fixed seconds-precision pattern from ensureTimestampPattern,
            // encoded as UTF-8.
            final String enforced = ensureTimestampPattern();
            final PatternLayout layout = PatternLayout.newBuilder()
                    .withPattern(enforced)
                    .withConfiguration(cfg)
                    .withCharset(StandardCharsets.UTF_8)
                    .build();

            // The layout is swapped while the appender keeps running. start() runs even if the
            // swap failed.
            boolean ok = setLayoutReflectively(appender, layout);
            // A failing start() is swallowed so that it does not change the returned result.
            try { appender.start(); } catch (Throwable ignore) {}
            return ok;

        } catch (Throwable t) {
            System.err.println("[PureLog] PureLogFileAppender.applyPattern Fehler: " + t);
            return false;
        }
    }

    /** Setzt das Layout reflektiv im FileAppender/RollingFileAppender. */
    private static boolean setLayoutReflectively(Appender appender, Layout<? extends Serializable> layout) {
        // Starts at the runtime class and climbs through the superclasses until one declares a
        // field named layout. Only that first match is set.
        Class<?> cls = appender.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField("layout");
                // Lifts the access check. If the runtime refuses, the exception falls into the
                // general catch and the method returns false.
                f.setAccessible(true);
                f.set(appender, layout);
                return true;
            } catch (NoSuchFieldException ignore) {
                // Not declared at this level, so try one level up.
                cls = cls.getSuperclass();
            } catch (Throwable t) {
                return false;
            }
        }
        // Reached once the climb passes Object and cls becomes null, meaning no class in the chain
        // declares the field.
        return false;
    }

    /** Entfernt eine finale ".log" Endung (falls vorhanden). */
    private static String stripLogSuffix(String s) {
        if (s == null) return null;
        // Case-sensitive: "app.LOG" stays as it is. Only one suffix is removed, so "app.log.log"
        // becomes "app.log".
        if (s.endsWith(".log")) {
            // Four is the length of ".log".
            return s.substring(0, s.length() - 4);
        }
        return s;
    }
}
