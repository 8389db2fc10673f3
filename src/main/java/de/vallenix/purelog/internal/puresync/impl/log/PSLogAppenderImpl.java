/*
 * Attaches one Log4j2 appender to the root logger of the current LoggerContext in one of two
 * modes. start() adds an in-memory appender that converts each event to a PSLogEvent, passes it
 * through the filter handler and hands it to the entry handler. startFile() adds a daily-rolling
 * or plain file appender instead. Both modes share one appender field, so the first successful
 * start wins and stop() removes it. In root mode, configured file appenders can also get filters
 * that let a separate handler deny events per file; these are tracked by identity hash, so each
 * refresh only adds or removes the difference.
 */
package de.vallenix.purelog.internal.puresync.impl.log;

import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.log.PSLogAppender;
import de.vallenix.purelog.internal.puresync.log.PSLogAppenderConfig;
import de.vallenix.purelog.internal.puresync.log.PSLogAppenderFilterHandler;
import de.vallenix.purelog.internal.puresync.log.PSLogBlockFormatterAdapter;
import de.vallenix.purelog.internal.puresync.log.PSLogEntryHandler;
import de.vallenix.purelog.internal.puresync.log.PSLogEvent;
import de.vallenix.purelog.internal.puresync.log.PSLogFileAppenderConfig;
import de.vallenix.purelog.internal.puresync.log.PSLogFilterHandler;
import de.vallenix.purelog.internal.puresync.log.PureSyncDebug;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.ErrorHandler;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DirectWriteRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.Duration;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log4j2 appender attached to the root logger, either dispatching events to
 * the PureSync handlers ({@link #start()}) or writing them to a file
 * ({@link #startFile()}).
 */
public final class PSLogAppenderImpl implements PSLogAppender
{
    /**
     * Config for the dispatching mode; when null, start() fails and refreshOriginalFileFilters()
     * does nothing.
     */
    private final PSLogAppenderConfig rootConfig;
    /**
     * Config for the file mode; when null, startFile() fails.
     */
    private final PSLogFileAppenderConfig fileConfig;

    /**
     * Volatile so handlers set on one thread are seen by dispatch on logging threads, which read
     * the field once per event into a local.
     */
    private volatile PSLogEntryHandler entryHandler;
    private volatile PSLogFilterHandler filterHandler;
    /**
     * The one appender this instance added; non-null means started, and both start methods return
     * early while it is set.
     */
    private volatile Appender appender;
    /** Handler consulted by the filters attached to the original file appenders. */
    private volatile PSLogAppenderFilterHandler originalFileFilterHandler;
    /** Attached filters per original-file appender (by identity hash -> Filter instance). */
    private final Map<Integer, Filter> attachedFiltersByAppender = new HashMap<>();

    /** Recursion guard — single ThreadLocal for the whole class. */
    private static final ThreadLocal<Boolean> IN_DISPATCH = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Either config may be null; only the mode whose config is present can be started.
     */
    public PSLogAppenderImpl(PSLogAppenderConfig rootConfig, PSLogFileAppenderConfig fileConfig)
    {
        this.rootConfig = rootConfig;
        this.fileConfig = fileConfig;
    }

    @Override
    public boolean start()
    {
        if (rootConfig == null) return false;
        // Returning true when already started makes repeated calls harmless, and the second call
        // adds nothing.
        if (appender != null) return true;

        // If the root logger already has an appender with our name, warn and
        // do not register a second one.
        try
        {
            // A name clash on the root logger returns true without adding an appender, so the
            // appender field stays null and isStarted() keeps reporting false.
            LoggerContext ctxCheck = (LoggerContext) LogManager.getContext(false);
            String wantedName = rootConfig.appenderName();
            if (ctxCheck.getRootLogger().getAppenders().containsKey(wantedName))
            {
                try
                {
                    PureSync.logWarn("[PureSync] Root appender '" + wantedName
                        + "' is already registered. Second appender with the same name blocked "
                        + "(child mod error).");
                }
                catch (Throwable ignored) { }
                return true; // Shared binding: no new appender
            }
        }
        catch (Throwable ignored) { }

        try
        {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration cfg = ctx.getConfiguration();

            // No filter and no layout; every event this appender receives goes through dispatch,
            // which applies the PureSync filter and entry handlers.
            Appender a = new AbstractAppender(rootConfig.appenderName(),
                null,
                null,
                rootConfig.ignoreExceptions())
            {
                @Override
                public void append(LogEvent event)
                {
                    dispatch(event);
                }
            };
            // Appender errors go to PureSyncDebug; the one-argument form creates a new Throwable
            // so the stack trace of the reporting call is kept.
            a.setHandler(new ErrorHandler()
            {
                @Override public void error(String msg) { PureSyncDebug.error("Appender-Error: " + msg, new Throwable("Stacktrace des Appender-Fehlers")); }
                @Override public void error(String msg, Throwable t) { PureSyncDebug.error("Appender-Error: " + msg, t); }
                @Override public void error(String msg, LogEvent event, Throwable t)
                {
                    PureSyncDebug.error("Appender-Error: " + msg + " event=" + (event == null ? "null" : event.getMessage()), t); }
            });
            // Order: start, add to the configuration, attach to the root logger, then
            // updateLoggers() so existing loggers pick up the new appender.
            a.start();
            try { PSLogBlockFormatterAdapter.mapLevel(Level.INFO); } catch (Throwable ignored) { }
            cfg.addAppender(a);
            ctx.getRootLogger().addAppender(a);
            ctx.updateLoggers();

            // Set only after registration succeeded, so an exception above leaves the instance
            // unstarted and start() can be tried again.
            appender = a;
            // Apply immediately: if the call order was originalFileHandler -> start(),
            // the FileAppenders already present get the filter.
            if (rootConfig.applyToOriginalFileAppenders() && originalFileFilterHandler != null)
            {
                try { refreshOriginalFileFilters(); } catch (Throwable ignored) { }
            }
            return true;
        }
        catch (Throwable t)
        {
            PureSyncDebug.error("PSLogAppenderImpl.start fehlgeschlagen", t);
            return false;
        }
    }

    @Override
    public boolean startFile()
    {
        // Because the appender field is shared with start(), an instance already started in either
        // mode returns true here and adds no file appender.
        if (fileConfig == null) return false;
        if (appender != null) return true;
        try
        {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration cfg = ctx.getConfiguration();
            // Each line starts with a millisecond timestamp, the thread in brackets and the level
            // padded to five characters; a DefaultConfiguration is used whenever the context has
            // none.
            PatternLayout layout = PatternLayout.newBuilder()
                .withPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %-5level %logger{36} - %msg%n")
                .withConfiguration(cfg != null ? cfg : new DefaultConfiguration())
                .withCharset(StandardCharsets.UTF_8)
                .build();
            Appender a;
            // Datei-Schema (Tages-Rotation, Aufbewahrungs-Fenster) wird durch
            // RollingFileAppender erzwungen. Plain-FileAppender wird nur
            // verwendet, falls rotateDaily() false ist.
            if (fileConfig.rotateDaily())
            {
                // Example: filePath "logs/app.log" gives the base "logs/app". Without a file name
                // the appender writes straight to "logs/app-<day>.log" of the current day, so the
                // active file is named like the rolled files.
                String base = stripLogSuffix(fileConfig.filePath());
                // For base "logs/app" this gives "logs/app-%d{yyyy-MM-dd}.log"; the date in the
                // pattern is the unit the time-based policy rolls on.
                String rolloverPattern = base + "-%d{yyyy-MM-dd}.log";
                // Interval 1 in the pattern's smallest unit, the day, with modulate aligning
                // rollover to the day boundary rather than one day after startup.
                TimeBasedTriggeringPolicy policy = TimeBasedTriggeringPolicy.newBuilder()
                    .withInterval(1).withModulate(true).build();
                // Daily files older than keepDays are deleted at each rollover.
                File baseFile = new File(base).getAbsoluteFile();
                // A keepDays of zero or less gives no cleanup, so daily files are kept
                // indefinitely; with keepDays 7, each rollover scans only the base file's
                // directory (depth 1) and deletes files that both match "app-????-??-??.log" and
                // were last modified more than P7D ago.
                Action[] cleanup = fileConfig.keepDays() <= 0 ? null : new Action[] {
                    DeleteAction.createDeleteAction(baseFile.getParent(), false, 1, false, null,
                        new PathCondition[] {
                            IfFileName.createNameCondition(baseFile.getName() + "-????-??-??.log", null),
                            IfLastModified.createAgeCondition(Duration.parse("P" + fileConfig.keepDays() + "D")) },
                        null, cfg != null ? cfg : new DefaultConfiguration()) };
                // The direct-write strategy writes straight into the dated file, which is why the
                // appender below gets a file pattern but no file name.
                DirectWriteRolloverStrategy strategy = DirectWriteRolloverStrategy.newBuilder()
                    .withCustomActions(cleanup)
                    .withConfig(cfg != null ? cfg : new DefaultConfiguration())
                    .build();
                // ignoreExceptions is true, so write errors are not passed on to the code that
                // logged the event.
                RollingFileAppender rfa = RollingFileAppender.newBuilder()
                    .setName(fileConfig.appenderName())
                    .setConfiguration(cfg != null ? cfg : new DefaultConfiguration())
                    .withFilePattern(rolloverPattern)
                    .withAppend(true)
                    .withPolicy(policy)
                    .withStrategy(strategy)
                    .setLayout(layout)
                    .setIgnoreExceptions(true)
                    .build();
                a = rfa;
            }
            else
            {
                // Without daily rotation everything is appended to the one configured path, with
                // no cleanup.
                FileAppender fa = FileAppender.newBuilder()
                    .setName(fileConfig.appenderName())
                    .setConfiguration(cfg != null ? cfg : new DefaultConfiguration())
                    .withFileName(fileConfig.filePath())
                    .withAppend(true)
                    .setLayout(layout)
                    .setIgnoreExceptions(true)
                    .build();
                a = fa;
            }
            a.start();
            cfg.addAppender(a);
            ctx.getRootLogger().addAppender(a);
            ctx.updateLoggers();
            appender = a;
            return true;
        }
        catch (Throwable t)
        {
            PureSyncDebug.error("PSLogAppenderImpl.startFile fehlgeschlagen", t);
            return false;
        }
    }

    @Override
    public void stop()
    {
        // Filters are detached first, even when no appender is set, because
        // setOriginalFileFilterHandler can attach them before any start.
        try { detachAllOriginalFileFilters(); } catch (Throwable ignored) { }
        Appender a = appender;
        if (a == null) return;
        // Cleared before the Log4j calls, so isStarted() reports false and a new start can proceed
        // even if a removal step below fails.
        appender = null;
        try
        {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration cfg = ctx.getConfiguration();
            // Each removal step is guarded on its own, so a failure in one still lets the others
            // and the final stop() run.
            try { ctx.getRootLogger().removeAppender(a); } catch (Throwable ignored) { }
            try { cfg.getAppenders().remove(a.getName()); } catch (Throwable ignored) { }
            try { ctx.updateLoggers(); } catch (Throwable ignored) { }
        }
        catch (Throwable ignored) { /* best effort */ }
        // Stopped only after it is detached from the root logger and the configuration.
        try { a.stop(); } catch (Throwable ignored) { }
    }

    @Override
    public boolean isStarted()
    {
        return appender != null;
    }

    @Override
    public String appenderName()
    {
        // The root config's name wins when both configs exist; the fixed fallback is used only
        // when neither is given.
        if (rootConfig != null) return rootConfig.appenderName();
        if (fileConfig != null) return fileConfig.appenderName();
        return "PSLog_Unknown";
    }

    @Override
    public void setEntryHandler(PSLogEntryHandler handler)
    {
        this.entryHandler = handler;
    }

    @Override
    public void setFilterHandler(PSLogFilterHandler handler)
    {
        this.filterHandler = handler;
    }

    @Override
    public void setOriginalFileFilterHandler(PSLogAppenderFilterHandler handler)
    {
        // The refresh runs at once, so file appenders already configured get their filters; with a
        // root config present, passing null makes wantAttach false and detaches every filter
        // attached earlier.
        this.originalFileFilterHandler = handler;
        // Reattach-Versuch, damit bereits konfigurierte File-Appender die
        // Filter sofort haben.
        try { refreshOriginalFileFilters(); } catch (Throwable ignored) { }
    }

    @Override
    public void refreshOriginalFileFilters()
    {
        // Only the dispatching mode has the pattern list, so a file-only instance never attaches
        // filters.
        if (rootConfig == null) return;
        LoggerContext ctx;
        Configuration cfg;
        try
        {
            ctx = (LoggerContext) LogManager.getContext(false);
            cfg = ctx.getConfiguration();
        }
        catch (Throwable t) { return; }
        if (cfg == null) return;

        // All four conditions must hold; if any fails, the detach loop below removes every filter
        // attached earlier.
        boolean wantAttach = rootConfig.applyToOriginalFileAppenders()
            && originalFileFilterHandler != null
            && rootConfig.originalFileAppenderPatterns() != null
            && rootConfig.originalFileAppenderPatterns().length > 0;

        Set<Integer> alive = new HashSet<>();
        if (wantAttach)
        {
            // Null and empty entries are dropped; the rest are compared exactly with appender
            // names, with no wildcard matching.
            Set<String> wanted = new HashSet<>();
            for (String n : rootConfig.originalFileAppenderPatterns())
            {
                if (n == null || n.isEmpty()) continue;
                wanted.add(n);
            }
            for (Appender a : cfg.getAppenders().values())
            {
                if (a == null) continue;
                if (!isOriginalFileAppender(a)) continue;
                if (!wanted.contains(a.getName())) continue;

                // Keyed by identity hash, so a replaced appender with the same name counts as new;
                // alive collects every matching appender for the detach pass.
                int id = System.identityHashCode(a);
                alive.add(id);
                // Appenders that already carry a filter are skipped, so repeated refreshes do not
                // stack duplicate filters.
                if (attachedFiltersByAppender.containsKey(id)) continue;

                try
                {
                    // Example: appender "File" gets source "latest.log", "DebugFile" gets
                    // "debug.log", and any other name X gets "X.log"; the handler receives this
                    // source with each event.
                    String sourceName = mapSourceName(a.getName());
                    PSIAttachedFileFilter filter = new PSIAttachedFileFilter(sourceName, originalFileFilterHandler);
                    filter.start();
                    // Only AbstractAppender is given the filter; other types are not recorded and
                    // are tried again on the next refresh.
                    if (a instanceof AbstractAppender)
                    {
                        AbstractAppender aa = (AbstractAppender) a;
                        aa.addFilter(filter);
                        attachedFiltersByAppender.put(id, filter);
                    }
                }
                catch (Throwable ignored) { }
            }
        }

        // Wieder-abhaengen: alle vorher aktiven Filter, die nun nicht mehr wanted sind
        Iterator<Map.Entry<Integer, Filter>> it = attachedFiltersByAppender.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Integer, Filter> e = it.next();
            // An entry survives only while attaching is still wanted and its appender was found
            // again in this pass.
            if (wantAttach && alive.contains(e.getKey())) continue;
            // Filter abhaengen von Appender mit passender Identity
            for (Appender a : cfg.getAppenders().values())
            {
                if (a == null) continue;
                // The appender is found by the same identity hash used as the map key, and the
                // search stops at the first match.
                if (System.identityHashCode(a) != e.getKey()) continue;
                try
                {
                    if (a instanceof AbstractAppender)
                    {
                        AbstractAppender aa = (AbstractAppender) a;
                        aa.removeFilter(e.getValue());
                    }
                }
                catch (Throwable ignored) { }
                break;
            }
            // Removed whether or not an appender matched, so entries for appenders gone from the
            // configuration are dropped too.
            it.remove();
        }
        // Lets loggers pick up the changed filter sets.
        try { ctx.updateLoggers(); } catch (Throwable ignored) { }
    }

    private void detachAllOriginalFileFilters()
    {
        // With nothing attached, no LoggerContext lookup is made.
        if (attachedFiltersByAppender.isEmpty()) return;
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration cfg = ctx.getConfiguration();
        // Without a configuration the appenders cannot be reached, so only the bookkeeping is
        // cleared.
        if (cfg == null) { attachedFiltersByAppender.clear(); return; }
        for (Appender a : cfg.getAppenders().values())
        {
            if (a == null) continue;
            if (!(a instanceof AbstractAppender)) continue;
            AbstractAppender aa = (AbstractAppender) a;
            Filter f = attachedFiltersByAppender.get(System.identityHashCode(a));
            if (f == null) continue;
            try { aa.removeFilter(f); } catch (Throwable ignored) { }
        }
        try { ctx.updateLoggers(); } catch (Throwable ignored) { }
        // Cleared after the pass, so a later refresh attaches filters from scratch.
        attachedFiltersByAppender.clear();
    }

    private static boolean isOriginalFileAppender(Appender a)
    {
        if (a == null) return false;
        // Matched by class-name suffix, so any class whose name ends in one of these four names
        // counts, whatever its package.
        String cls = a.getClass().getName();
        // Beschraenkung auf die klassischen File-Appender; andere Appender
        // wie Console bleiben unangetastet.
        return cls.endsWith(".FileAppender")
            || cls.endsWith(".RollingFileAppender")
            || cls.endsWith(".RandomAccessFileAppender")
            || cls.endsWith(".RollingRandomAccessFileAppender");
    }

    private static String mapSourceName(String appenderName)
    {
        // A null name maps to an empty source name.
        if (appenderName == null) return "";
        // Bekannte Appender-Namen auf ihre Log-Dateien abbilden.
        if ("File".equals(appenderName)) return "latest.log";
        if ("DebugFile".equals(appenderName)) return "debug.log";
        return appenderName + ".log";
    }

    /**
     * Log4j2-Filter, der ueber PSLogAppenderFilterHandler fuer jedes Event
     * dieses FileAppender eine Entscheidung trifft. DENY wird zu Result.DENY,
     * alles andere zu Result.NEUTRAL.
     */
    private static final class PSIAttachedFileFilter extends AbstractFilter
    {
        private final String sourceName;
        private final PSLogAppenderFilterHandler handler;

        PSIAttachedFileFilter(String sourceName, PSLogAppenderFilterHandler handler)
        {
            // Both default results are NEUTRAL, and filter(LogEvent) only returns DENY or NEUTRAL,
            // so this filter can block events but never force acceptance.
            super(Filter.Result.NEUTRAL, Filter.Result.NEUTRAL);
            this.sourceName = sourceName == null ? "" : sourceName;
            this.handler = handler;
        }

        @Override
        public Filter.Result filter(LogEvent event)
        {
            if (event == null) return Filter.Result.NEUTRAL;
            PSLogAppenderFilterHandler h = this.handler;
            if (h == null) return Filter.Result.NEUTRAL;
            try
            {
                PSLogEvent psEvent = PSLogBlockFormatterAdapter.toEvent(event);
                // An event that cannot be converted passes through.
                if (psEvent == null) return Filter.Result.NEUTRAL;
                PSLogAppenderFilterHandler.Decision d = h.decide(this.sourceName, psEvent);
                return d == PSLogAppenderFilterHandler.Decision.DENY
                    ? Filter.Result.DENY
                    : Filter.Result.NEUTRAL;
            }
            catch (Throwable t)
            {
                // Sicherheitsnetz: Handler darf den Logger nicht stoeren.
                return Filter.Result.NEUTRAL;
            }
        }
    }

    /**
     * Dispatch log4j2 -> PSLogEvent -> consumers, with the recursion guard.
     * Exceptions in consumers are caught so the log path is not blocked.
     */
    private void dispatch(LogEvent event)
    {
        if (event == null) return;
        // The flag is per thread: if a handler logs on the same thread during dispatch, that
        // nested event is reported to PureSyncDebug and dropped instead of recursing.
        if (Boolean.TRUE.equals(IN_DISPATCH.get()))
        {
            // Rekursion abfangen.
            String msg = "Rekursion erkannt, event=" + (event.getMessage() == null ? "null" : event.getMessage().getFormattedMessage());
            PureSyncDebug.error(msg, new Throwable("Stacktrace der Rekursion"));
            return;
        }
        // Set before the call and cleared in finally, so an exception from dispatchInternal cannot
        // leave the thread marked.
        IN_DISPATCH.set(Boolean.TRUE);
        try
        {
            dispatchInternal(event);
        }
        finally
        {
            IN_DISPATCH.set(Boolean.FALSE);
        }
    }

    private void dispatchInternal(LogEvent event)
    {
        // Events the adapter cannot convert reach neither handler.
        PSLogEvent psEvent = PSLogBlockFormatterAdapter.toEvent(event);
        if (psEvent == null) return;

        PSLogFilterHandler fh = this.filterHandler;
        if (fh != null)
        {
            try
            {
                // DENY stops the event before the entry handler; any other decision, or an
                // exception from the filter handler, lets it through.
                PSLogFilterHandler.Decision d = fh.decide(psEvent);
                if (d == PSLogFilterHandler.Decision.DENY) return;
            }
            catch (Throwable ignored) { /* Filter darf den Logger nicht stoeren */ }
        }

        // Read once into a local, so a concurrent setEntryHandler cannot swap the handler between
        // the null check and the call.
        PSLogEntryHandler eh = this.entryHandler;
        if (eh != null)
        {
            try { eh.onEntry(psEvent); }
            catch (Throwable ignored) { /* Konsument darf den Logger nicht stoeren */ }
        }
    }

    private static String stripLogSuffix(String path)
    {
        // Example: "logs/app.log" becomes "logs/app"; "logs/app.txt" is returned unchanged, giving
        // rolled files like "logs/app.txt-<day>.log".
        if (path == null) return null;
        if (path.endsWith(".log")) return path.substring(0, path.length() - 4);
        return path;
    }
}
