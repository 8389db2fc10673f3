/*
 * Hooks the Log4j 2 logging context so that log output can be captured into LogBuffer instances
 * and filtered before it reaches the standard file appenders. On a client, install registers a
 * ControlAppender on the root logger, wraps System.out and System.err, and attaches a
 * FileAppenderFilter to every original file appender. On a dedicated server, install only attaches
 * server-configured filters; applyServerSettings then adjusts blocking and builds extra PureLog
 * file appenders under the game directory. All shared state is static and most entry points are
 * synchronized; tick and applySettings call ensureLatestFilterAttached again so appenders created
 * by a later reconfiguration also get a filter.
 */
package de.vallenix.purelog.appender;

import de.vallenix.purelog.core.FilterStats;
import de.vallenix.purelog.core.FilteredLogStore;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ServerLogSettings;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;

public final class AppenderHook {
  private static final Logger LOG = LogManager.getLogger("PureLog-AppenderHook");

  /**
   * Set only after a full client or server install succeeds. It is volatile because isInstalled
   * reads it without taking the class lock.
   */
  private static volatile boolean installed = false;
  private static ControlAppender appender;

  /**
   * Read only during the first client install: if it is set beforehand, the ControlAppender gets
   * it as its latest buffer. Setting it after install does not change the appender already
   * created.
   */
  private static volatile LogBuffer savedLatestBuffer;

  @Deprecated
  private static FileAppenderFilter latestLogFilter;

  /**
   * Keyed by System.identityHashCode of the appender, so each appender instance gets its own
   * filter at most once. Entries whose appender is no longer in the configuration are dropped on
   * the next ensureLatestFilterAttached pass.
   */
  private static final Map<Integer, FileAppenderFilter> filterByAppender = new HashMap<>();

  private static FilterStats serverStats;
  private static FilteredLogStore serverFilteredStore;

  private static ServerLogSettings serverLogSettings;

  private static Appender serverPurelogAppender;
  private static Appender serverPurelogDebugAppender;

  public static final String SERVER_PURELOG_APPENDER_NAME = "PureLog_ServerFile";
  public static final String SERVER_PURELOG_DEBUG_APPENDER_NAME = "PureLog_ServerDebugFile";

  /**
   * Snapshot of the server settings used for the last build of the PureLog server appenders.
   * installServerPureLogAppenders compares it with the current settings and skips a rebuild when
   * nothing changed; builtAnything stays false until the first build.
   */
  private static boolean builtPurelogEnabled;
  private static boolean builtPurelogDebugEnabled;
  private static boolean builtAppend;
  private static boolean builtRotateDaily;
  private static int builtKeepDays;
  private static boolean builtAnything;

  /**
   * Mirror of the file appenders that were seen on the last attach pass, replaced as a whole each
   * time; debugStatus reports only its size.
   */
  private static final Map<Integer, Appender> attachedLatestFilter = new HashMap<>();

  private static volatile Supplier<LogFilter> savedClientSupplier;
  private static volatile Supplier<LogFilter> savedServerSupplier;

  private AppenderHook() {}

  /**
   * Every shorter install overload passes null for each argument it omits and delegates down to
   * the nine-argument form, which does the work.
   */
  public static synchronized boolean install(final LogBuffer buffer) {
    return install(buffer, null, null, null, null, null, null);
  }

  public static synchronized boolean install(final LogBuffer buffer,
                                             final Supplier<LogFilter> clientFilterSupplier) {
    return install(buffer, clientFilterSupplier, null, null, null, null, null);
  }

  public static synchronized boolean install(final LogBuffer buffer,
                                             final Supplier<LogFilter> clientFilterSupplier,
                                             final FilterStats clientStats) {
    return install(buffer, clientFilterSupplier, null, clientStats, null, null, null);
  }

  public static synchronized boolean install(final LogBuffer buffer,
                                             final Supplier<LogFilter> clientFilterSupplier,
                                             final Supplier<LogFilter> serverFilterSupplier,
                                             final FilterStats clientStats,
                                             final FilterStats serverStats) {
    return install(buffer, clientFilterSupplier, serverFilterSupplier, clientStats, serverStats, null, null);
  }

  public static synchronized boolean install(final LogBuffer buffer,
                                             final Supplier<LogFilter> clientFilterSupplier,
                                             final Supplier<LogFilter> serverFilterSupplier,
                                             final FilterStats clientStats,
                                             final FilterStats serverStats,
                                             final LogSettings logSettings,
                                             final String purelogLogFilePath) {
    return install(buffer, clientFilterSupplier, serverFilterSupplier, clientStats, serverStats,
        logSettings, purelogLogFilePath, null);
  }

  public static synchronized boolean install(final LogBuffer buffer,
                                             final Supplier<LogFilter> clientFilterSupplier,
                                             final Supplier<LogFilter> serverFilterSupplier,
                                             final FilterStats clientStats,
                                             final FilterStats serverStats,
                                             final LogSettings logSettings,
                                             final String purelogLogFilePath,
                                             final FilteredLogStore filteredStore) {
    return install(buffer, clientFilterSupplier, serverFilterSupplier, clientStats, serverStats,
        logSettings, purelogLogFilePath, filteredStore, null);
  }

  public static synchronized boolean install(final LogBuffer buffer,
                                             final Supplier<LogFilter> clientFilterSupplier,
                                             final Supplier<LogFilter> serverFilterSupplier,
                                             final FilterStats clientStats,
                                             final FilterStats serverStats,
                                             final LogSettings logSettings,
                                             final String purelogLogFilePath,
                                             final FilteredLogStore filteredStore,
                                             final ServerLogSettings serverSettings) {
    // The dedicated-server check comes first, so on a server the buffer, client supplier, client
    // stats and LogSettings are ignored, and a null buffer is not an error.
    if (isDedicatedServer()) {
      return installServerSide(serverFilterSupplier, serverStats, filteredStore, serverSettings);
    }
    // A repeated client install only reapplies settings. The saved suppliers keep the values from
    // the first install; new suppliers reach only the PureLog file hook through applySettings.
    if (installed) {
      applySettings(logSettings, purelogLogFilePath, clientFilterSupplier, serverFilterSupplier);
      return true;
    }
    if (buffer == null) {
      System.err.println("[PureLog] AppenderHook.install: buffer ist null, Abbruch.");
      return false;
    }

    try {
      savedClientSupplier = clientFilterSupplier;
      savedServerSupplier = serverFilterSupplier;

      final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      final Configuration cfg = ctx.getConfiguration();

      // Falls back to the main buffer, so without an earlier setLatestBuffer call both buffer
      // roles of the ControlAppender point to the same LogBuffer.
      final LogBuffer latestBuffer = savedLatestBuffer != null ? savedLatestBuffer : buffer;

      appender = ControlAppender.create(latestBuffer, buffer, clientFilterSupplier, filteredStore, clientStats);
      // The appender is started before it is added to the configuration and the root logger, so it
      // is ready when the first event is routed to it.
      appender.start();
      cfg.addAppender(appender);

      final org.apache.logging.log4j.core.Logger root = ctx.getRootLogger();
      root.addAppender(appender);

      // updateLoggers makes the root logger change take effect before the file appenders are
      // scanned for filters.
      ctx.updateLoggers();
      ensureLatestFilterAttached(ctx, cfg);

      // The originals are captured before replacement and become the delegates, so text printed
      // through the wrappers still reaches the original console streams. Standard output is
      // recorded as INFO with source "stdout", standard error as ERROR with source "stderr".
      final PrintStream originalOut = System.out;
      final PrintStream originalErr = System.err;
      System.setOut(new WrappedPrintStream(originalOut, buffer, LogLevel.INFO, "stdout", clientFilterSupplier, clientStats, filteredStore));
      System.setErr(new WrappedPrintStream(originalErr, buffer, LogLevel.ERROR, "stderr", clientFilterSupplier, clientStats, filteredStore));

      // Set only after all steps above succeed; an exception on the way leaves it false, so the
      // next call runs the full install again.
      installed = true;
      applySettings(logSettings, purelogLogFilePath, clientFilterSupplier, serverFilterSupplier);
      return true;
    } catch (final Throwable t) {
      LOG.warn("[PureLog] AppenderHook.install fehlgeschlagen: {}", t.toString());
      t.printStackTrace();
      return false;
    }
  }

  /**
   * Scans the configuration for original file appenders and gives each one not yet in
   * filterByAppender a new started FileAppenderFilter. On a server the filter uses the saved
   * server supplier, stats and store, and takes its blocking state from serverLogSettings when
   * present; on a client it gets both saved suppliers and no stats or store. Returns the number of
   * file appenders found.
   */
  private static int ensureLatestFilterAttached(final LoggerContext ctx, final Configuration cfg) {
    final Map<Integer, Appender> current = new HashMap<>();
    for (final Appender a : cfg.getAppenders().values()) {
      if (!isOriginalFileAppender(a))
        continue;
      final int id = System.identityHashCode(a);
      current.put(id, a);
      FileAppenderFilter filter = filterByAppender.get(id);
      if (filter == null) {
        final String src = sourceNameFor(a);
        // Server filters also get blocking flags straight away, so appenders that appear after
        // applyServerSettings start in the configured state. Only sources named latest.log and
        // debug.log are adjusted; other file appenders keep the defaults of a new filter.
        if (isDedicatedServer()) {
          filter = new FileAppenderFilter(null, serverFilterSupplier(), true,
              serverStats, serverFilteredStore, src);

          if (serverLogSettings != null) {
            final boolean blockLatest = !serverLogSettings.isServerLatestLogEnabled();
            final boolean blockDebug = !serverLogSettings.isServerDebugLogEnabled();
            final boolean filtersDisabled = !serverLogSettings.isServerApplyFiltersToLogs();
            if ("latest.log".equals(src)) {
              filter.setAllBlocked(blockLatest);
              filter.setFiltersDisabled(filtersDisabled);
            } else if ("debug.log".equals(src)) {
              filter.setAllBlocked(blockDebug);
              filter.setFiltersDisabled(filtersDisabled);
            }
          }
        } else {
          filter = new FileAppenderFilter(clientFilterSupplier(), serverFilterSupplier(), false,
              null, null, src);
        }
        try {
          // A failure to start the filter is ignored; the code still tries to attach it.
          filter.start();
        } catch (Throwable ignored) {}
        try {
          if (a instanceof AbstractAppender) {
            final AbstractAppender aa = (AbstractAppender) a;
            aa.addFilter(filter);
          }
          filterByAppender.put(id, filter);
        } catch (Throwable t) {
          LOG.warn("[PureLog] Filter konnte nicht an Appender {} gehaengt werden: {}",
              a.getName(), t.toString());
        }
      }
    }
    // Drops map entries for appenders that vanished from the configuration, for example after a
    // reconfiguration, so the map does not grow with stale identity keys.
    for (final Iterator<Map.Entry<Integer, FileAppenderFilter>> it = filterByAppender.entrySet().iterator();
         it.hasNext();) {
      final Map.Entry<Integer, FileAppenderFilter> e = it.next();
      if (!current.containsKey(e.getKey())) {
        it.remove();
      }
    }
    attachedLatestFilter.clear();
    attachedLatestFilter.putAll(current);
    return current.size();
  }

  /**
   * Maps the appender name to the log file name that filters and settings use. "File" becomes
   * latest.log and "DebugFile" becomes debug.log; any other name gets ".log" appended, so "Audit"
   * gives "Audit.log". A null appender or name gives null.
   */
  private static String sourceNameFor(final Appender a) {
    if (a == null)
      return null;
    final String name = a.getName();
    if (name == null)
      return null;
    switch (name) {
      case "File":
        return "latest.log";
      case "DebugFile":
        return "debug.log";
      default:
        return name + ".log";
    }
  }

  @SuppressWarnings("unused")
  private static int countOriginalFileAppenders(final Configuration cfg) {
    int n = 0;
    for (final Appender a : cfg.getAppenders().values()) {
      if (isOriginalFileAppender(a))
        n++;
    }
    return n;
  }

  /**
   * Reattaches filters first so newly created file appenders are also covered, then applies the
   * same two flags to every filter in the map. A null LogSettings gives allBlocked false and
   * filtersDisabled false. A failure there is only logged, and the PureLog file mounting below
   * still runs.
   */
  public static synchronized void applySettings(final LogSettings s,
                                                final String purelogLogFilePath,
                                                final Supplier<LogFilter> clientFilterSupplier,
                                                final Supplier<LogFilter> serverFilterSupplier) {
    try {
      final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      final Configuration cfg = ctx.getConfiguration();

      ensureLatestFilterAttached(ctx, cfg);
      // With settings that disable the latest log, allBlocked becomes true for every file filter,
      // including ones whose source is debug.log.
      final boolean allBlocked = s != null && !s.isLatestLogFileEnabled();
      final boolean filtersDisabled = s != null && !s.isApplyFiltersToLatestLog();
      for (final FileAppenderFilter f : filterByAppender.values()) {
        if (f == null)
          continue;
        f.setAllBlocked(allBlocked);
        f.setFiltersDisabled(filtersDisabled);
      }
    } catch (final Throwable t) {
      LOG.warn("[PureLog] applySettings: Filter-Rebind fehlgeschlagen: {}", t.toString());
    }
    // The extra PureLog file is mounted only on the client, with settings and a path
    // given. Every other case unmounts it.
    if (!isDedicatedServer()) {
      if (s != null && s.isPurelogLogEnabled() && purelogLogFilePath != null) {
        PureLogFileAppenderHook.install(purelogLogFilePath, s, clientFilterSupplier);
        PureLogFileAppenderHook.ensureAttached();
      } else {
        PureLogFileAppenderHook.unmount();
      }
    } else {
      PureLogFileAppenderHook.unmount();
    }
  }

  /**
   * Does nothing before a successful install. Each call repeats the filter attach pass, with
   * errors ignored, and on a client also asks the PureLog file hook to check its attachment.
   */
  public static synchronized void tick() {
    if (!installed)
      return;
    try {
      final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      final Configuration cfg = ctx.getConfiguration();
      ensureLatestFilterAttached(ctx, cfg);
    } catch (final Throwable ignored) {}
    if (!isDedicatedServer()) {
      PureLogFileAppenderHook.ensureAttached();
    }
  }

  /**
   * Treats any appender whose class name ends in one of the four Log4j file appender class names
   * as an original file appender, whatever its package. PureLog's own appenders are excluded by
   * type or by the "PureLog_" name prefix, which both server appender names carry, so no filter is
   * added to them.
   */
  private static boolean isOriginalFileAppender(final Appender a) {
    if (a == null)
      return false;
    if (a instanceof ControlAppender)
      return false;
    if (a.getName() != null && a.getName().startsWith("PureLog_"))
      return false;
    final String cls = a.getClass().getName();
    return cls.endsWith(".FileAppender")
        || cls.endsWith(".RollingFileAppender")
        || cls.endsWith(".RandomAccessFileAppender")
        || cls.endsWith(".RollingRandomAccessFileAppender");
  }

  public static synchronized void setLatestBuffer(final LogBuffer latestBuffer) {
    savedLatestBuffer = latestBuffer;
  }

  public static boolean isInstalled() {
    return installed;
  }

  /**
   * Builds a one-line status string for diagnostics. If reading the logging context fails, the
   * partial text ends with the exception's simple class name rather than throwing.
   */
  public static String debugStatus() {
    final StringBuilder sb = new StringBuilder();
    sb.append("AppenderHook.installed=").append(installed);
    sb.append(", latestLogFilter=").append(latestLogFilter != null);
    try {
      final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      int fileAppenders = 0;
      int rootAppenders = 0;
      for (final Appender a : ctx.getConfiguration().getAppenders().values()) {
        if (isOriginalFileAppender(a))
          fileAppenders++;
      }
      for (final Iterator<Appender> ra = ctx.getRootLogger().getAppenders().values().iterator();
           ra.hasNext();) {
        ra.next();
        rootAppenders++;
      }
      sb.append(", originalFileAppenders=").append(fileAppenders);
      sb.append(", rootAppenders=").append(rootAppenders);
      sb.append(", attachedLatest=").append(attachedLatestFilter.size());
    } catch (final Throwable t) {
      sb.append(", statusFehler=").append(t.getClass().getSimpleName());
    }
    return sb.toString();
  }

  /**
   * Replacement for System.out or System.err that copies each printed String into the LogBuffer,
   * filtered by the client supplier, and then writes it unchanged to the original stream.
   */
  private static final class WrappedPrintStream extends PrintStream {
    private final LogBuffer buffer;
    private final LogLevel level;
    private final String source;
    private final Supplier<LogFilter> clientFilterSupplier;
    private final FilterStats clientStats;
    private final FilteredLogStore filteredStore;

    WrappedPrintStream(final PrintStream delegate,
                       final LogBuffer buffer,
                       final LogLevel level,
                       final String source,
                       final Supplier<LogFilter> clientFilterSupplier,
                       final FilterStats clientStats,
                       final FilteredLogStore filteredStore) throws java.io.UnsupportedEncodingException {
      // Autoflush is on and text is encoded as UTF-8 before the bytes go through
      // DelegatingOutputStream to the original PrintStream.
      super(new DelegatingOutputStream(delegate), true, "UTF-8");
      this.buffer = buffer;
      this.level = level;
      this.source = source;
      this.clientFilterSupplier = clientFilterSupplier;
      this.clientStats = clientStats;
      this.filteredStore = filteredStore;
    }

    @Override
    public void println(final String s) {
      // Capture happens before the write and outside the lock. The text and its line separator are
      // then written under the stream lock, so another thread cannot write between them.
      capture(s);
      synchronized (this) {
        super.print(s);
        super.println();
      }
    }

    @Override
    public void print(final String s) {
      capture(s);
      super.print(s);
    }

    /**
     * Null or empty strings are skipped, so a bare line break adds no entry. Without a filter
     * every entry is added. If the filter does not accept it, the entry is not added: a rule match
     * with a matched rule is counted in the client stats and stored in the filtered store, a
     * minimum-level rejection only increments the min-level counter, and any other rejection is
     * dropped silently.
     */
    private void capture(final String s) {
      if (s == null || s.isEmpty())
        return;
      try {
        // The source string is passed as both the source and the last argument, so stdout entries
        // carry "stdout" in both places.
        final LogEntry entry = new LogEntry(java.time.Instant.now(), level, source, s,
            Thread.currentThread().getName(), null, null, source);

        final LogFilter filter = clientFilterSupplier == null ? null : clientFilterSupplier.get();
        if (filter == null) {
          buffer.add(entry);
          return;
        }
        final LogFilter.Decision decision = filter.classifyDetailed(entry);
        if (decision.kind != LogFilter.Classify.ACCEPTED) {
          if (decision.kind == LogFilter.Classify.BY_RULE && decision.matched != null) {
            if (clientStats != null) {
              clientStats.incrementRule(decision.matched.original(), decision.matched.isRegex(),
                  decision.matched.level(), decision.matched.mod());
            }
            if (filteredStore != null) {
              filteredStore.add(decision.matched.original(), decision.matched.isRegex(),
                  decision.matched.level(), decision.matched.mod(), entry);
            }
          } else if (decision.kind == LogFilter.Classify.BY_MIN_LEVEL) {
            if (clientStats != null)
              clientStats.incrementMinLevel();
          }
          return;
        }
        buffer.add(entry);
      } catch (final Throwable ignored) {}
    }
  }

  /**
   * Bridge that lets a PrintStream subclass wrap another PrintStream: single bytes, byte ranges
   * and flush go straight to the delegate.
   */
  private static final class DelegatingOutputStream extends OutputStream {
    private final PrintStream delegate;
    DelegatingOutputStream(final PrintStream delegate) { this.delegate = delegate; }
    @Override public void write(final int b) { delegate.write(b); }
    @Override public void write(final byte[] b, final int off, final int len) { delegate.write(b, off, len); }
    @Override public void flush() { delegate.flush(); }
  }

  private static boolean isDedicatedServer() {
    return de.vallenix.purelog.internal.puresync.PureSync.isDedicatedServer();
  }

  /**
   * Returns at once when already installed, so later settings changes must come through
   * applyServerSettings. The client supplier is cleared and the server state is saved before the
   * attach pass, because ensureLatestFilterAttached reads these static fields when it creates the
   * filters.
   */
  private static boolean installServerSide(final Supplier<LogFilter> serverFilterSupplier,
                                           final FilterStats stats,
                                           final FilteredLogStore store,
                                           final ServerLogSettings settings) {
    if (installed)
      return true;
    try {
      final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      final Configuration cfg = ctx.getConfiguration();

      savedClientSupplier = null;
      savedServerSupplier = serverFilterSupplier;
      serverStats = stats;
      serverFilteredStore = store;
      serverLogSettings = settings;

      ensureLatestFilterAttached(ctx, cfg);

      installed = true;
      return true;
    } catch (final Throwable t) {
      LOG.warn("[PureLog] AppenderHook.installServerSide fehlgeschlagen: {}", t.toString());
      return false;
    }
  }

  /**
   * Rebuilds the server-side purelog.log and purelog-debug.log appenders under gameDir/logs, but
   * only when the settings differ from the last build. It always unmounts the old appenders before
   * creating new ones, then adds each new one to the configuration, the root logger and the
   * non-additive loggers that write to original file appenders.
   */
  private static void installServerPureLogAppenders(final LoggerContext ctx,
                                                    final Configuration cfg,
                                                    final java.nio.file.Path gameDir) {
    if (serverLogSettings == null)
      return;
    if (gameDir == null) {
      LOG.warn("[PureLog] installServerPureLogAppenders: gameDir unbekannt.");
      return;
    }
    final boolean wantPurelog = serverLogSettings.isServerPurelogLogEnabled();
    // The debug copy is built only if the configuration also has an original appender that maps to
    // debug.log.
    final boolean wantDebug = serverLogSettings.isServerPurelogDebugEnabled()
        && hasOriginalDebugLogAppender(ctx);
    final boolean wantAppend = serverLogSettings.isServerPurelogLogAppend();
    final boolean wantRotate = serverLogSettings.isServerPurelogLogRotateDaily();
    final int wantKeepDays = serverLogSettings.getServerPurelogLogKeepDays();

    // For example, if only keepDays changes from 7 to 14, unchanged is false and both appenders
    // are recreated with the new value.
    final boolean unchanged = builtAnything
        && builtPurelogEnabled == wantPurelog
        && builtPurelogDebugEnabled == wantDebug
        && builtAppend == wantAppend
        && builtRotateDaily == wantRotate
        && builtKeepDays == wantKeepDays;
    if (unchanged)
      return;

    unmountServerPureLogAppenders(ctx, cfg);

    final String purelogPath = gameDir.resolve("logs").resolve("purelog.log").toString();
    final String purelogDebugPath = gameDir.resolve("logs").resolve("purelog-debug.log").toString();
    final org.apache.logging.log4j.core.Logger root = ctx.getRootLogger();

    if (wantPurelog) {
      // This filter uses only the server supplier and no stats or store, so purelog.log gets its
      // own filtering without counting the entries again.
      final FileAppenderFilter filter = new FileAppenderFilter(null, serverFilterSupplier(),
          false, null, null, "purelog.log");
      try { filter.start(); } catch (final Throwable ignored) {}
      final org.apache.logging.log4j.core.Appender a = PureLogFileAppender.create(
          SERVER_PURELOG_APPENDER_NAME, purelogPath,
          serverLogSettings.isServerPurelogLogAppend(),
          serverLogSettings.isServerPurelogLogRotateDaily(),
          serverLogSettings.getServerPurelogLogKeepDays(),
          filter, cfg);
      // A null result from create leaves the field null; the snapshot below is still recorded, so
      // the same settings do not trigger another attempt.
      if (a != null) {
        a.start();
        cfg.addAppender(a);
        root.addAppender(a);
        serverPurelogAppender = a;
      }
    }

    if (wantDebug) {
      final FileAppenderFilter filter = new FileAppenderFilter(null, serverFilterSupplier(),
          false, null, null, "purelog-debug.log");
      try { filter.start(); } catch (final Throwable ignored) {}
      final org.apache.logging.log4j.core.Appender a = PureLogFileAppender.create(
          SERVER_PURELOG_DEBUG_APPENDER_NAME, purelogDebugPath,
          serverLogSettings.isServerPurelogLogAppend(),
          serverLogSettings.isServerPurelogLogRotateDaily(),
          serverLogSettings.getServerPurelogLogKeepDays(),
          filter, cfg);
      if (a != null) {
        a.start();
        cfg.addAppender(a);
        root.addAppender(a);
        serverPurelogDebugAppender = a;
      }
    }

    // Non-additive loggers do not forward events to the root logger, so the PureLog appenders must
    // also be added to them directly or their output would be missed.
    attachServerAppendersToNonAdditiveLoggers(cfg);

    builtPurelogEnabled = wantPurelog;
    builtPurelogDebugEnabled = wantDebug;
    builtAppend = wantAppend;
    builtRotateDaily = wantRotate;
    builtKeepDays = wantKeepDays;
    builtAnything = true;

    // Pushes the changed appender lists to the active loggers.
    ctx.updateLoggers();
  }

  /**
   * Returns true when an original file appender named "DebugFile" exists in the configuration;
   * errors count as absent.
   */
  private static boolean hasOriginalDebugLogAppender(final LoggerContext ctx) {
    try {
      final Configuration cfg = ctx.getConfiguration();
      if (cfg == null)
        return false;
      for (final Appender a : cfg.getAppenders().values()) {
        if (!isOriginalFileAppender(a))
          continue;
        if ("debug.log".equals(sourceNameFor(a)))
          return true;
      }
    } catch (final Throwable ignored) {}
    return false;
  }

  /**
   * For each non-additive logger, an original appender named "DebugFile" gets the debug copy
   * attached; any other original file appender gets the main PureLog appender attached. Additive
   * loggers are skipped because the root logger already reaches the PureLog appenders.
   */
  private static void attachServerAppendersToNonAdditiveLoggers(final Configuration cfg) {
    if (cfg == null)
      return;
    try {
      final java.util.Map<String, org.apache.logging.log4j.core.config.LoggerConfig> loggers =
          cfg.getLoggers();
      if (loggers == null)
        return;
      for (final org.apache.logging.log4j.core.config.LoggerConfig lc : loggers.values()) {
        if (lc == null || lc.isAdditive())
          continue;
        boolean hasFile = false;
        boolean hasDebugFile = false;
        for (final org.apache.logging.log4j.core.Appender a : lc.getAppenders().values()) {
          if (!isOriginalFileAppender(a))
            continue;
          final String n = a.getName();
          if ("DebugFile".equals(n)) {
            hasDebugFile = true;
          } else {
            hasFile = true;
          }
        }
        if (hasFile && serverPurelogAppender != null) {
          lc.addAppender(serverPurelogAppender, null, null);
        }
        if (hasDebugFile && serverPurelogDebugAppender != null) {
          lc.addAppender(serverPurelogDebugAppender, null, null);
        }
      }
    } catch (final Throwable t) {
      LOG.warn("[PureLog] attachServerAppendersToNonAdditiveLoggers Fehler: {}", t.toString());
    }
  }

  /**
   * Removes both PureLog server appenders by name from every logger config, ignoring loggers that
   * do not hold them.
   */
  private static void detachServerAppendersFromAllLoggers(final Configuration cfg) {
    if (cfg == null)
      return;
    try {
      final java.util.Map<String, org.apache.logging.log4j.core.config.LoggerConfig> loggers =
          cfg.getLoggers();
      if (loggers == null)
        return;
      for (final org.apache.logging.log4j.core.config.LoggerConfig lc : loggers.values()) {
        if (lc == null)
          continue;
        try { lc.removeAppender(SERVER_PURELOG_APPENDER_NAME); } catch (final Throwable ignored) {}
        try { lc.removeAppender(SERVER_PURELOG_DEBUG_APPENDER_NAME); } catch (final Throwable ignored) {}
      }
    } catch (final Throwable t) {
      LOG.warn("[PureLog] detachServerAppendersFromAllLoggers Fehler: {}", t.toString());
    }
  }

  /**
   * Detaches from all loggers first, then from the root logger and the configuration map, and
   * stops each appender only after that, so no logger still routes events to a stopped appender.
   * The fields are cleared so the next build starts from nothing.
   */
  private static void unmountServerPureLogAppenders(final LoggerContext ctx,
                                                    final Configuration cfg) {
    try {
      detachServerAppendersFromAllLoggers(cfg);

      if (serverPurelogAppender != null) {
        try { ctx.getRootLogger().removeAppender(serverPurelogAppender); } catch (final Throwable ignored) {}
        try { cfg.getAppenders().remove(SERVER_PURELOG_APPENDER_NAME); } catch (final Throwable ignored) {}
        try { serverPurelogAppender.stop(); } catch (final Throwable ignored) {}
        serverPurelogAppender = null;
      }
      if (serverPurelogDebugAppender != null) {
        try { ctx.getRootLogger().removeAppender(serverPurelogDebugAppender); } catch (final Throwable ignored) {}
        try { cfg.getAppenders().remove(SERVER_PURELOG_DEBUG_APPENDER_NAME); } catch (final Throwable ignored) {}
        try { serverPurelogDebugAppender.stop(); } catch (final Throwable ignored) {}
        serverPurelogDebugAppender = null;
      }
    } catch (final Throwable t) {
      LOG.warn("[PureLog] unmountServerPureLogAppenders Fehler: {}", t.toString());
    }
  }

  public static synchronized void applyServerSettings(final ServerLogSettings s) {
    applyServerSettings(s, null);
  }

  /**
   * Runs only on a dedicated server with non-null settings. The settings are stored before the
   * game directory check, so filters created later by ensureLatestFilterAttached use them even if
   * this call returns early. A null directory falls back to the version hooks; if both are null,
   * neither blocking nor appenders are updated.
   */
  public static synchronized void applyServerSettings(final ServerLogSettings s,
                                                      final java.nio.file.Path serverGameDir) {
    if (!isDedicatedServer())
      return;
    if (s == null)
      return;
    serverLogSettings = s;
    final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    final Configuration cfg = ctx.getConfiguration();
    java.nio.file.Path gameDir = serverGameDir;
    if (gameDir == null) {
      gameDir = de.vallenix.purelog.version.VersionSupport.getServerGameDirFromHooks();
    }
    if (gameDir == null) {
      LOG.warn("[PureLog] applyServerSettings: gameDir aus beiden Quellen null.");
      return;
    }
    applyForgeFilterBlocking(s);
    installServerPureLogAppenders(ctx, cfg, gameDir);
  }

  /**
   * Updates the filters already attached to latest.log and debug.log appenders from the server
   * settings. File appenders without a filter in the map are skipped here and get their flags when
   * ensureLatestFilterAttached creates their filter.
   */
  private static void applyForgeFilterBlocking(final ServerLogSettings s) {
    if (s == null) return;
    final boolean blockLatest = !s.isServerLatestLogEnabled();
    final boolean blockDebug = !s.isServerDebugLogEnabled();
    final boolean filtersDisabled = !s.isServerApplyFiltersToLogs();
    try {
      final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      final Configuration cfg = ctx.getConfiguration();
      for (final Appender a : cfg.getAppenders().values()) {
        if (!isOriginalFileAppender(a)) continue;
        final int id = System.identityHashCode(a);
        final FileAppenderFilter filter = filterByAppender.get(id);
        if (filter == null) continue;
        final String src = filter.sourceName();
        if (src == null) continue;
        if (src.equals("latest.log")) {
          filter.setAllBlocked(blockLatest);
          filter.setFiltersDisabled(filtersDisabled);
        } else if (src.equals("debug.log")) {
          filter.setAllBlocked(blockDebug);
          filter.setFiltersDisabled(filtersDisabled);
        }
      }
    } catch (final Throwable t) {
      LOG.warn("[PureLog] applyForgeFilterBlocking Fehler: {}", t.toString());
    }
  }

  /**
   * Both accessors return the suppliers saved by the first install, which can be null.
   */
  private static Supplier<LogFilter> clientFilterSupplier() {
    return savedClientSupplier;
  }

  private static Supplier<LogFilter> serverFilterSupplier() {
    return savedServerSupplier;
  }
}
