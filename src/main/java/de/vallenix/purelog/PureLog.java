/*
 * Bootstraps the mod for one side of the game: the constructor stores the singleton and, depending
 * on isDedicatedServer, registers either the client or the server lifecycle hooks, while both
 * paths register the same network packets. The common-setup callbacks resolve the game directory,
 * load filters, settings and simulation state, and size the buffers and the filtered store. A
 * PureLogPSLogHandler filters appender events and feeds the shared writeQueue, which a
 * PureLogLogWriter thread writes to purelog.log. Entries held by StartupGate are drained in
 * batches on each client or server tick into writeQueue and, through routeToBuffersDirect, into
 * the purelog and latest buffers.
 */
package de.vallenix.purelog;

import de.vallenix.purelog.api.PureLogDebug;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.appender.PureLogBlockFormatter;
import de.vallenix.purelog.appender.PureLogLogWriter;
import de.vallenix.purelog.appender.PureLogPSLogHandler;
import de.vallenix.purelog.client.ClientConnectionEvents;
import de.vallenix.purelog.client.ClientServerAccess;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.client.KeyBindings;
import de.vallenix.purelog.client.PureLogState;
import de.vallenix.purelog.client.overlay.LogOverlay;
import de.vallenix.purelog.client.overlay.LogOverlayServer;
import de.vallenix.purelog.client.overlay.NotAusGuard;
import de.vallenix.purelog.command.LogCommand;
import de.vallenix.purelog.core.DebugReport;
import de.vallenix.purelog.core.FilterPersistence;
import de.vallenix.purelog.core.FilterStats;
import de.vallenix.purelog.core.FilteredLogStore;
import de.vallenix.purelog.core.LangResolver;
import de.vallenix.purelog.core.LatestLogBackfill;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFileReader;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.LogSyncDebugFile;
import de.vallenix.purelog.core.ProfileRegistry;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.PureLogRetention;
import de.vallenix.purelog.core.PureLogStoragePhase;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.SimulatedServerPusher;
import de.vallenix.purelog.core.SimulationState;
import de.vallenix.purelog.core.StartupGate;
import de.vallenix.purelog.core.options.OptionRegistry;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.command.PSCommandLifecycle;
import de.vallenix.purelog.internal.puresync.command.PSCommandRegistrar;
import de.vallenix.purelog.internal.puresync.lifecycle.PSClientLifecycle;
import de.vallenix.purelog.internal.puresync.lifecycle.PSLifecycle;
import de.vallenix.purelog.internal.puresync.lifecycle.PSPlayerLifecycle;
import de.vallenix.purelog.internal.puresync.log.PSLog;
import de.vallenix.purelog.internal.puresync.log.PSLogAppender;
import de.vallenix.purelog.internal.puresync.log.PSLogAppenderConfig;
import de.vallenix.purelog.internal.puresync.log.PSLogAppenderFilterHandler;
import de.vallenix.purelog.internal.puresync.log.PSLogEvent;
import de.vallenix.purelog.internal.puresync.network.PSNetwork;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.internal.puresync.state.PSWorldState;
import de.vallenix.purelog.network.AccessCheckRequestPacket;
import de.vallenix.purelog.network.AccessCheckResponsePacket;
import de.vallenix.purelog.network.ClientLogAckPacket;
import de.vallenix.purelog.network.ClientReadyPacket;
import de.vallenix.purelog.network.FilteredLogRequestPacket;
import de.vallenix.purelog.network.FilteredLogResponsePacket;
import de.vallenix.purelog.network.ServerFilterChangePacket;
import de.vallenix.purelog.network.ServerFilterRequestPacket;
import de.vallenix.purelog.network.ServerFilterSyncPacket;
import de.vallenix.purelog.network.ServerLogRequestPacket;
import de.vallenix.purelog.network.ServerLogSettingsChangePacket;
import de.vallenix.purelog.network.ServerLogSettingsSyncPacket;
import de.vallenix.purelog.network.ServerLogSyncDonePacket;
import de.vallenix.purelog.network.ServerLogSyncStartPacket;
import de.vallenix.purelog.network.ServerLogUpdatePacket;
import de.vallenix.purelog.network.ServerReloadRequestPacket;
import de.vallenix.purelog.network.ServerWhitelistChangePacket;
import de.vallenix.purelog.network.ServerWhitelistRequestPacket;
import de.vallenix.purelog.network.ServerWhitelistSyncPacket;
import de.vallenix.purelog.network.TestPacket;
import de.vallenix.purelog.server.ServerConfigWatcher;
import de.vallenix.purelog.server.ServerLogStreamer;
import de.vallenix.purelog.server.ServerNotAusGuard;
import de.vallenix.purelog.server.ServerWhitelist;
import de.vallenix.purelog.server.ServerWhitelistLoginHook;
import de.vallenix.purelog.version.VersionSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hauptklasse des PureLog-Mods.
 *
 * Der Konstruktor unterscheidet zwischen Client- und Dedicated-Server-Pfad
 * ({@link #isDedicatedServer()}) und registriert die jeweiligen Lifecycle-Hooks.
 */
public final class PureLog {

    /**
     * Identifiers of the mod; VERSION is printed in both common-setup completion log lines.
     */
    public static final String MOD_ID = "purelog";
    public static final String MOD_NAME = "PureLog";
    public static final String VERSION = "1.0.0";

    /** Dateinamen der PureLog-Logdateien im logs-Verzeichnis. */
    public static final String PURELOG_LOG_FILE_NAME = "purelog.log";
    /**
     * The debug file is deleted at setup unless the server appends, truncated at server start when
     * not appending, and written by the server writer next to purelog.log.
     */
    public static final String PURELOG_DEBUG_LOG_FILE_NAME = "purelog-debug.log";

    /** Logger für PureLog-Ausgaben. */
    public static final Logger LOGGER = LogManager.getLogger(MOD_NAME);

    /**
     * Assigned in the constructor before any hook is registered; static handlers such as
     * onClientTick, decideForgeLogEvent and latestLogEnabled reach the mod state through it and
     * treat null as not yet constructed.
     */
    private static PureLog instance;

    /** Puffer fuer die latest.log-Sicht. */
    private final LogBuffer latestBuffer = new LogBuffer(LogBuffer.DEFAULT_CAPACITY);

    /** Puffer fuer die purelog.log-Sicht. Wird beim Start ggf. aus der Datei nachgeladen. */
    private final LogBuffer purelogBuffer = new LogBuffer(LogBuffer.DEFAULT_CAPACITY);

    /** Filter-Statistiken fuer Client und Server. */
    private final FilterStats clientStats = new FilterStats();
    /**
     * clientStats is fed by the client handler, serverStats by the server handler and by
     * decideForgeLogEvent; both are reset in every common setup.
     */
    private final FilterStats serverStats = new FilterStats();

    /** Aktueller Simulations-Zustand. */
    private final SimulationState simulation = new SimulationState();

    /** Speicher fuer gefilterte Log-Eintraege. */
    private final FilteredLogStore filteredStore = new FilteredLogStore(); // Kapazitaet wird im Common Setup gesetzt

    /** Queue für Hintergrund-Schreibvorgänge in Dateien. */
    private final ConcurrentLinkedQueue<LogEntry> writeQueue = new ConcurrentLinkedQueue<>();

    /** true während des initialen Backfill-Vorgangs. */
    private static volatile boolean backfillInProgress = false;

    /**
     * The flag is volatile so readers on other threads see updates; on the client it stays true
     * from the start of setup until the deferred backfill ends or is skipped, and on the server it
     * is true only while onServerStarting runs.
     */
    public static boolean isBackfillInProgress() {
        return backfillInProgress;
    }

    /** Schreiber-Thread, der die writeQueue abarbeitet. */
    private PureLogLogWriter logWriter;

    /** Appender fuer die laufende Log-Erfassung. */
    private PSLogAppender latestAppender;

    /** Appender, der die Original-Dateiappender des Servers filtert. */
    private PSLogAppender serverFilterAppender;

    /** Getter fuer den Log-Writer. */
    public PureLogLogWriter getLogWriter() {
        // May be null when purelog.log is disabled, when no game directory was found or when
        // starting failed; restartLogWriter replaces it.
        return logWriter;
    }

    /** Pfad der purelog.log oder null, wenn kein GAMEDIR bekannt ist. */
    public java.nio.file.Path getPurelogLogFilePath() {
        // Resolves GAMEDIR/logs/purelog.log, the same file the client setup hands to its writer.
        if (gameDir == null) return null;
        return gameDir.resolve("logs").resolve("purelog.log");
    }

    /**
     * Startet einen neuen LogWriter auf der writeQueue mit dem uebergebenen Pfad
     * und setzt ihn als aktuellen Writer.
     */
    public synchronized void restartLogWriter(java.nio.file.Path target, boolean append) {
        // A null target leaves the current writer running untouched.
        if (target == null) return;
        try {
            PureLogLogWriter w;
            // Auf dem Dedicated Server zusaetzlich die Debug-Datei neben dem Ziel.
            if (isDedicatedServer()) {
                // For a target logs/purelog.log this gives logs/purelog-debug.log in the same
                // directory.
                java.nio.file.Path debugTarget = target.resolveSibling(PURELOG_DEBUG_LOG_FILE_NAME);
                w = new PureLogLogWriter(writeQueue, target, debugTarget, append);
            } else {
                w = new PureLogLogWriter(writeQueue, target, append);
            }
            // The new writer is started before it replaces the old one and the old one is shut
            // down last, so writeQueue has a running consumer during the whole swap.
            w.start();
            PureLogLogWriter previous = logWriter;
            logWriter = w;
            if (previous != null) previous.shutdown();
        } catch (Throwable t) {
            System.err.println("[PureLog] restartLogWriter fehlgeschlagen: " + t);
        }
    }

    /**
     * Set by onServerStarting and cleared by the next onServerTick, which then creates and starts
     * the server appender; volatile so the write is visible to the thread that runs the tick.
     */
    private volatile boolean pendingServerAppenderStart = false;

    /** Handler fuer die PS-LogEvents der Appender (Filter-Entscheidung und Eintraege). */
    private PureLogPSLogHandler psLogHandler;

    /** Client-Filter-Regeln. */
    private LogFilter clientFilter;

    /** Server-Filter-Regeln. */
    private LogFilter serverFilter;

    /** Whitelist fuer PureLog-Nutzung auf Dedicated Servern. */
    private final ServerWhitelist serverWhitelist = new ServerWhitelist();

    /** Client-Log-Settings (latest.log + purelog.log). */
    private final LogSettings clientLogSettings = new LogSettings();

    /** Alte Server-Log-Settings; abgeloest durch {@link #serverLogSettingsNew}. */
    @Deprecated
    private final LogSettings serverLogSettings = new LogSettings();

    /** Server-Log-Settings. */
    private final ServerLogSettings serverLogSettingsNew = new ServerLogSettings();

    /** Spielverzeichnis (GAMEDIR), null wenn nicht ermittelbar. */
    private Path gameDir;

    // ── Konstruktor: Client- oder Server-Pfad ─────────

    public PureLog() {
        // Assigned first so that getInstance already works inside anything the hook registration
        // below triggers.
        instance = this;

        // Exactly one path runs per process; both register the network packets, but the lifecycle
        // hooks differ.
        if (isDedicatedServer()) {
            startAsServer();
        } else {
            startAsClient();
        }
    }

    // ── Client-Pfad ─────────────

    private void startAsClient() {
        registerNetwork();

        // Each PureSync lifecycle accessor may return null; the hooks of that lifecycle are then
        // simply not registered.
        final PSLifecycle lc = PureSync.lifecycle();
        if (lc != null) {
            lc.onCommonSetup(this::onCommonSetupClient);
        }

        final PSClientLifecycle clc = PureSync.clientLifecycle();
        if (clc != null) {
            // Client ticks drive key handling, the StartupGate drain and the once-per-second guard
            // and streamer ticks.
            clc.onClientTick(PureLog::onClientTick);
            clc.onLogin(ClientConnectionEvents::onLogin);
            clc.onLogout(ClientConnectionEvents::onLogout);
            clc.registerKeyMappings(KeyBindings::bootstrap);

            // HUD-Overlays fuer Client- und Server-Sicht.
            clc.registerHudOverlay("purelog_client_overlay", LogOverlay::render);
            clc.registerHudOverlay("purelog_server_overlay", LogOverlayServer::render);
        }

        final PSCommandLifecycle cmdLc = PureSync.commandLifecycle();
        if (cmdLc != null) {
            // The client registers LogCommand.register directly as the command hook.
            cmdLc.onRegisterClientCommands(LogCommand::register);
        }
    }

    /**
     * Order matters here: gameDir must be known before filters and settings load, settings must be
     * loaded before retention, buffer sizing and StartupGate.begin read them, and the handler is
     * created before the appender that uses it is started.
     */
    private void onCommonSetupClient() {
        // Set at the very start so the whole setup counts as backfill for anything that checks
        // isBackfillInProgress.
        backfillInProgress = true;

        // GAMEDIR ermitteln und die alte purelog-debug.log loeschen.
        loadGameDirAndResetDebugLog();

        // Lokalisierte Default-Filter je nach Spielsprache laden.
        String locale = LangResolver.getLocaleKey();

        if (gameDir != null) {
            // Erster Start = Client-Settings-Datei existiert noch nicht.
            java.nio.file.Path settingsFile = PureLogConfig.clientSettingsPath(gameDir);
            // Checked before any load or save below, so it reflects whether the settings file
            // existed at startup.
            boolean wasFreshInstall = !java.nio.file.Files.exists(settingsFile);
            clientFilter = PureLogConfig.loadClientFilter(gameDir, locale);
            serverFilter = PureLogConfig.loadServerFilter(gameDir, locale);
            // ensureProfileFiltersPresent returns how many filters it added; only when that is
            // above zero is the client filter saved and the persisted hash refreshed after that
            // save.
            if (PureLogConfig.ensureProfileFiltersPresent(clientFilter, wasFreshInstall) > 0) {
                PureLogConfig.saveClientFilter(gameDir, clientFilter);
                FilterPersistence.refreshHashAfterSave(this, false);
            }
            PureLogConfig.loadSimulation(gameDir, simulation);
            PureLogConfig.loadClientSettings(gameDir, clientLogSettings);

            ProfileRegistry.ensureLoaded(gameDir);

            // The store is created without a capacity, so it is sized here and again in
            // applyBufferCapacities; reduction selects the small capacity.
            filteredStore.setCapacity(clientLogSettings.isFilterStoreReductionEnabled()
                    ? FilteredLogStore.CAPACITY_SMALL : FilteredLogStore.CAPACITY_LARGE);

            // Sync-Debug-Log aktiv, wenn Client- oder Server-Debug eingeschaltet ist.
            boolean logSyncDebugOn = clientLogSettings.isLogSyncDebugEnabled()
                    || serverLogSettingsNew.isServerPurelogDebugEnabled();
            // One debug switch from either the client or the server settings is enough to turn the
            // sync debug file on.
            LogSyncDebugFile.init(gameDir, logSyncDebugOn);
        } else {
            // Fallback, damit spaeter keine NPE entsteht.
            clientFilter = new LogFilter();
            serverFilter = new LogFilter();
        }
        // Statistics start at zero on every setup, independent of what was loaded.
        clientStats.reset();
        serverStats.reset();

        // Alte Log-Dateien gemaess Aufbewahrungsdauer entsorgen.
        if (clientLogSettings.isPurelogLogEnabled() && gameDir != null) {
            try {
                // All throwables are caught so that a retention failure cannot abort the rest of
                // setup.
                PureLogRetention.pruneAll(gameDir, clientLogSettings.getPurelogLogKeepDays());
            } catch (final Throwable t) {
                System.err.println("[PureLog] Retention fehlgeschlagen: " + t);
            }
        }
        // Runs after the client settings are loaded, because the reduction switches it reads come
        // from them.
        applyBufferCapacities();

        // StartupGate sammelt Eintraege, bis es geoeffnet wird.
        boolean keepPrevOverflow = clientLogSettings.isPurelogLogAppend()
                && clientLogSettings.isPurelogLogEnabled();
        // Previous overflow data is kept only when purelog.log is enabled and in append mode;
        // gameDir is passed even when it is null.
        StartupGate.begin(gameDir, keepPrevOverflow);

        // Backfill + Blockify laufen verzoegert, sobald das StartupGate bereit ist.
        if (clientLogSettings.isPurelogLogEnabled() && gameDir != null) {
            java.nio.file.Path purelogFile = gameDir.resolve("logs").resolve("purelog.log");
            // The runnable runs once the gate is ready: it sets the flag again, reloads the old
            // purelog.log into the buffer only in append mode, then blockifies latest.log into the
            // same buffer, all inside a storage phase that is ended even on failure.
            StartupGate.setDeferredOnReady(() -> {
                backfillInProgress = true;
                try {
                    PureLogStoragePhase.begin();
                    try {
                        if (clientLogSettings.isPurelogLogAppend()) {
                            backfillBufferFromDisk(purelogFile, purelogBuffer);
                        }
                        // Blockify runs in both append and non-append mode, after any reload from
                        // disk.
                        LatestLogBackfill.runOnceBlockify(gameDir, clientLogSettings, purelogBuffer);
                    } finally {
                        PureLogStoragePhase.end();
                    }
                } catch (Throwable t) {
                    System.err.println("[PureLog] Backfill/Blockify fehlgeschlagen: " + t);
                } finally {
                    backfillInProgress = false;
                    // finishBackfill is reached on both branches and from this finally, so the
                    // gate is told the backfill ended whether it ran, failed or was skipped.
                    StartupGate.finishBackfill();
                }
            });
        } else {
            // Kein Backfill - Gate-Drain sofort freigeben.
            backfillInProgress = false;
            StartupGate.finishBackfill();
        }

        // The filter is passed as a method reference rather than a value, so the handler can pick
        // up a filter later installed through setClientFilter.
        psLogHandler = new PureLogPSLogHandler(this::getClientFilter, clientStats, filteredStore, writeQueue);

        // The same handler serves as filter handler and entry handler, and the appender is started
        // only after both are set.
        latestAppender = PSLog.createAppender(PSLogAppenderConfig.builder().appenderName("PureLog_Latest").build());
        latestAppender.setFilterHandler(psLogHandler);
        latestAppender.setEntryHandler(psLogHandler);
        latestAppender.start();

        // Schreiber-Thread starten, der die writeQueue in die purelog.log schreibt.
        if (gameDir != null && clientLogSettings.isPurelogLogEnabled()) {
            try {
                java.nio.file.Path purelogFile = gameDir.resolve("logs").resolve("purelog.log");
                // Appends to purelog.log; its non-append handling is left to the backfill and
                // blockify steps above.
                logWriter = new PureLogLogWriter(writeQueue, purelogFile, true);
                logWriter.start();
            } catch (Throwable t) {
                // A start failure leaves logWriter without a started writer and is only printed to
                // stderr.
                System.err.println("[PureLog] Start des Schreiber-Pfads fehlgeschlagen: " + t);
            }
        }

        // Persistierten Notaus sichtbar warnen.
        if (clientFilter != null && clientLogSettings.isNotAusActive()) {
            // The warning appears only when the setting is active; the filter state below is set
            // in both cases.
            PureSync.logWarn(LangResolver.translate("purelog.log.notaus.client.startup"));
        }
        if (clientFilter != null) {
            // The filter's blocked state mirrors the persisted setting, including clearing it when
            // the setting is false.
            clientFilter.setNotAusBlocked(clientLogSettings.isNotAusActive());
        }

        // Options load last; a failure is logged and setup still completes.
        loadOptionRegistry();

        // The completion line records the version, game directory and the simulation's access
        // level and log file.
        PureSync.logInfo("[PureLog] Common Setup abgeschlossen (Client, Version " + VERSION
                + ", gameDir=" + gameDir
                + ", simAccess=" + simulation.accessLevel().name()
                + ", simLog=" + simulation.serverLogFile().fileName() + ")");
    }

    // ── Server-Pfad (Dedicated Server) ──────────

    private void startAsServer() {
        // The server path registers the same packets as the client path, then its own lifecycle,
        // player and command hooks.
        registerNetwork();

        final PSLifecycle lc = PureSync.lifecycle();
        if (lc != null) {
            // Setup runs before ServerStarting, so onServerStarting can rely on gameDir and the
            // server settings loaded here.
            lc.onCommonSetup(this::onCommonSetupServer);
            lc.onServerStarting(this::onServerStarting);
            lc.onServerTick(this::onServerTick);
            lc.onServerStopping(this::onServerStopping);
        }

        final PSPlayerLifecycle plc = PureSync.playerLifecycle();
        if (plc != null) {
            // Logins go to the whitelist hook; logouts are registered with an empty handler.
            plc.onPlayerLogin(this::onPlayerLogin);
            plc.onPlayerLogout(this::onPlayerLogout);
        }

        final PSCommandLifecycle cmdLc = PureSync.commandLifecycle();
        if (cmdLc != null) {
            cmdLc.onRegisterServerCommands(LogCommand::register);
        }
    }

    /**
     * Mirrors the client setup, but also loads the legacy server settings, the current server
     * settings and the whitelist, uses the server filter for Notaus and starts the config watcher;
     * no appender, writer or StartupGate call happens here, those follow in onServerStarting and
     * the first server tick.
     */
    private void onCommonSetupServer() {
        loadGameDirAndResetDebugLog();

        // Lokalisierte Default-Filter auch auf Servern.
        String locale = LangResolver.getLocaleKey();

        if (gameDir != null) {
            java.nio.file.Path settingsFile = PureLogConfig.clientSettingsPath(gameDir);
            boolean wasFreshInstall = !java.nio.file.Files.exists(settingsFile);
            clientFilter = PureLogConfig.loadClientFilter(gameDir, locale);
            serverFilter = PureLogConfig.loadServerFilter(gameDir, locale);
            if (PureLogConfig.ensureProfileFiltersPresent(clientFilter, wasFreshInstall) > 0) {
                PureLogConfig.saveClientFilter(gameDir, clientFilter);
                FilterPersistence.refreshHashAfterSave(this, false);
            }
            PureLogConfig.loadSimulation(gameDir, simulation);
            PureLogConfig.loadClientSettings(gameDir, clientLogSettings);

            ProfileRegistry.ensureLoaded(gameDir);

            // Alte Server-Settings laden.
            PureLogConfig.loadLogSettings(
                    PureLogConfig.serverPath(gameDir), serverLogSettings);

            filteredStore.setCapacity(clientLogSettings.isFilterStoreReductionEnabled()
                    ? FilteredLogStore.CAPACITY_SMALL : FilteredLogStore.CAPACITY_LARGE);

            // Loaded again here although loadGameDirAndResetDebugLog already read them to decide
            // on deleting the debug file.
            PureLogConfig.loadServerLogSettings(
                    gameDir, serverLogSettingsNew);

            // The whitelist is loaded only when gameDir is known; without it the instance stays as
            // constructed.
            serverWhitelist.load(gameDir);

            boolean logSyncDebugOn = clientLogSettings.isLogSyncDebugEnabled()
                    || serverLogSettingsNew.isServerPurelogDebugEnabled();
            LogSyncDebugFile.init(gameDir, logSyncDebugOn);
        } else {
            clientFilter = new LogFilter();
            serverFilter = new LogFilter();
        }
        clientStats.reset();
        serverStats.reset();

        // Alte Log-Dateien gemaess Aufbewahrungsdauer entsorgen.
        if (clientLogSettings.isPurelogLogEnabled() && gameDir != null) {
            try {
                PureLogRetention.pruneAll(gameDir, clientLogSettings.getPurelogLogKeepDays());
            } catch (final Throwable t) {
                System.err.println("[PureLog] Retention fehlgeschlagen: " + t);
            }
        }
        applyBufferCapacities();

        // Persistierten Notaus sichtbar warnen; auf dem Server zaehlt der Server-Filter.
        if (serverFilter != null && serverLogSettingsNew.isServerNotAusActive()) {
            PureSync.logWarn(LangResolver.translate("purelog.log.notaus.server.startup"));
        }
        if (serverFilter != null) {
            // On the server it is the server filter that carries the Notaus block, which
            // decideForgeLogEvent checks first.
            serverFilter.setNotAusBlocked(serverLogSettingsNew.isServerNotAusActive());
        }

        if (gameDir != null) {
            // Started only with a known gameDir; onServerTick ticks it and onServerStopping stops
            // it.
            ServerConfigWatcher.start(gameDir);
        }

        loadOptionRegistry();

        PureSync.logInfo("[PureLog] Common Setup abgeschlossen (Server, Version " + VERSION
                + ", gameDir=" + gameDir
                + ", simAccess=" + simulation.accessLevel().name()
                + ", simLog=" + simulation.serverLogFile().fileName() + ")");
    }

    // ── gemeinsame Hilfsmethoden ──────────────────────────────────────────

    /** Registriert alle Netzwerk-Pakete (serverbound und clientbound) auf dem PSNetwork. */
    private static void registerNetwork() {
        // Registers twelve serverbound packets handled on the server and eight clientbound packets
        // handled on the client; each registration binds the class to its encoder, decoder and
        // handler, and both sides register the full set.
        PSNetwork.registerServerbound(
                TestPacket.class,
                TestPacket::encode,
                TestPacket::decode,
                TestPacket::handleOnServer);
        PSNetwork.registerServerbound(
                ServerLogRequestPacket.class,
                ServerLogRequestPacket::encode,
                ServerLogRequestPacket::decode,
                ServerLogRequestPacket::handleOnServer);
        PSNetwork.registerServerbound(
                ServerLogSettingsChangePacket.class,
                ServerLogSettingsChangePacket::encode,
                ServerLogSettingsChangePacket::decode,
                ServerLogSettingsChangePacket::handleOnServer);
        PSNetwork.registerServerbound(
                ServerFilterRequestPacket.class,
                ServerFilterRequestPacket::encode,
                ServerFilterRequestPacket::decode,
                ServerFilterRequestPacket::handleOnServer);
        PSNetwork.registerServerbound(
                ServerFilterChangePacket.class,
                ServerFilterChangePacket::encode,
                ServerFilterChangePacket::decode,
                ServerFilterChangePacket::handleOnServer);
        PSNetwork.registerServerbound(
                FilteredLogRequestPacket.class,
                FilteredLogRequestPacket::encode,
                FilteredLogRequestPacket::decode,
                FilteredLogRequestPacket::handleOnServer);
        PSNetwork.registerServerbound(
                ServerWhitelistRequestPacket.class,
                ServerWhitelistRequestPacket::encode,
                ServerWhitelistRequestPacket::decode,
                ServerWhitelistRequestPacket::handleOnServer);
        PSNetwork.registerServerbound(
                ServerWhitelistChangePacket.class,
                ServerWhitelistChangePacket::encode,
                ServerWhitelistChangePacket::decode,
                ServerWhitelistChangePacket::handleOnServer);
        PSNetwork.registerServerbound(
                AccessCheckRequestPacket.class,
                AccessCheckRequestPacket::encode,
                AccessCheckRequestPacket::decode,
                AccessCheckRequestPacket::handleOnServer);
        PSNetwork.registerServerbound(
                ServerReloadRequestPacket.class,
                ServerReloadRequestPacket::encode,
                ServerReloadRequestPacket::decode,
                ServerReloadRequestPacket::handleOnServer);
        PSNetwork.registerServerbound(
                ClientLogAckPacket.class,
                ClientLogAckPacket::encode,
                ClientLogAckPacket::decode,
                ClientLogAckPacket::handleOnServer);
        PSNetwork.registerServerbound(
                ClientReadyPacket.class,
                ClientReadyPacket::encode,
                ClientReadyPacket::decode,
                ClientReadyPacket::handleOnServer);

        // The clientbound group carries log updates, settings, filter and whitelist sync,
        // filtered-log and access-check responses, and the start and end markers of a log sync.
        PSNetwork.registerClientbound(
                ServerLogUpdatePacket.class,
                ServerLogUpdatePacket::encode,
                ServerLogUpdatePacket::decode,
                ServerLogUpdatePacket::handleOnClient);
        PSNetwork.registerClientbound(
                ServerLogSettingsSyncPacket.class,
                ServerLogSettingsSyncPacket::encode,
                ServerLogSettingsSyncPacket::decode,
                ServerLogSettingsSyncPacket::handleOnClient);
        PSNetwork.registerClientbound(
                ServerFilterSyncPacket.class,
                ServerFilterSyncPacket::encode,
                ServerFilterSyncPacket::decode,
                ServerFilterSyncPacket::handleOnClient);
        PSNetwork.registerClientbound(
                FilteredLogResponsePacket.class,
                FilteredLogResponsePacket::encode,
                FilteredLogResponsePacket::decode,
                FilteredLogResponsePacket::handleOnClient);
        PSNetwork.registerClientbound(
                ServerWhitelistSyncPacket.class,
                ServerWhitelistSyncPacket::encode,
                ServerWhitelistSyncPacket::decode,
                ServerWhitelistSyncPacket::handleOnClient);
        PSNetwork.registerClientbound(
                AccessCheckResponsePacket.class,
                AccessCheckResponsePacket::encode,
                AccessCheckResponsePacket::decode,
                AccessCheckResponsePacket::handleOnClient);
        PSNetwork.registerClientbound(
                ServerLogSyncStartPacket.class,
                ServerLogSyncStartPacket::encode,
                ServerLogSyncStartPacket::decode,
                ServerLogSyncStartPacket::handleOnClient);
        PSNetwork.registerClientbound(
                ServerLogSyncDonePacket.class,
                ServerLogSyncDonePacket::encode,
                ServerLogSyncDonePacket::decode,
                ServerLogSyncDonePacket::handleOnClient);
    }

    /**
     * Ermittelt das {@code GAMEDIR} und loescht die {@code purelog-debug.log}.
     * Auf dem Dedicated Server nur, wenn das Anhaengen an die Server-Logs aus ist;
     * auf dem Client immer.
     */
    private void loadGameDirAndResetDebugLog() {
        // Any throwable from the lookup is treated the same as an unknown directory.
        try {
            gameDir = VersionSupport.getFmlGameDir();
        } catch (final Throwable t) {
            System.err.println("[PureLog] GAMEDIR konnte nicht ermittelt werden: " + t);
            gameDir = null;
        }
        // Without gameDir nothing is deleted and, on the server, the server settings are not read
        // here.
        if (gameDir == null) return;

        final boolean delete;

        if (isDedicatedServer()) {
            // Runs before the setup loads the server settings, so they are read here first.
            PureLogConfig.loadServerLogSettings(gameDir, serverLogSettingsNew);
            // In append mode the existing debug file is kept so the server writer continues it.
            delete = !serverLogSettingsNew.isServerPurelogLogAppend();
        } else {
            delete = true;
        }

        if (delete) {
            try {
                // deleteIfExists does not fail on a missing file; any other error is ignored.
                java.nio.file.Files.deleteIfExists(gameDir.resolve("logs").resolve(PURELOG_DEBUG_LOG_FILE_NAME));
            } catch (final Throwable ignored) { /* best-effort */ }
        }
    }

    /**
     * Kuerzt die beiden Ringpuffer nur, wenn ihre Kapazitaet ueber der Zielgroesse liegt.
     */
    @Deprecated
    public void applyBufferCapacitiesForShrink() {
        // Unlike applyBufferCapacities, this calls trimTo only when a buffer's capacity is above
        // its target, leaves filteredStore alone and logs the sizes before and after.
        try {
            int purelogCap = clientLogSettings.isPurelogLogReductionEnabled() ? LogBuffer.REDUCED_CAPACITY : LogBuffer.DEFAULT_CAPACITY;
            int latestCap = clientLogSettings.isLatestLogReductionEnabled() ? LogBuffer.REDUCED_CAPACITY : LogBuffer.DEFAULT_CAPACITY;
            PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG,
                    "[PureLog] applyBufferCapacitiesForShrink: purelogCap=" + purelogCap + " purelogCapacityVorher="
                    + purelogBuffer.capacity() + " purelogSizeVorher=" + purelogBuffer.size() + " latestCap="
                    + latestCap + " latestCapacityVorher=" + latestBuffer.capacity() + " latestSizeVorher="
                    + latestBuffer.size());
            // Example: with reduction on, a buffer holding DEFAULT_CAPACITY is trimmed to
            // REDUCED_CAPACITY; with reduction off, a buffer of REDUCED_CAPACITY is left as it is
            // because its capacity is not above DEFAULT_CAPACITY.
            if (purelogBuffer.capacity() > purelogCap) {
                purelogBuffer.trimTo(purelogCap);
                PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG,
                        "[PureLog] purelogBuffer nach trim: capacity=" + purelogBuffer.capacity() + " size="
                        + purelogBuffer.size());
            }
            if (latestBuffer.capacity() > latestCap) {
                latestBuffer.trimTo(latestCap);
                PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG,
                        "[PureLog] latestBuffer nach trim: capacity=" + latestBuffer.capacity() + " size="
                        + latestBuffer.size());
            }
        } catch (final Throwable ignored) { /* best-effort */ }
    }

    /**
     * Setzt die Zielgroesse der Ringpuffer ({@link #purelogBuffer}, {@link #latestBuffer})
     * und des {@link #filteredStore}: 4000 Eintraege bei aktiver Reduktion, sonst 500000.
     */
    private void applyBufferCapacities() {
        // Calls trimTo on both buffers without comparing capacities first; a throwable skips the
        // remaining steps and is printed without aborting setup.
        try {
            int purelogCap = clientLogSettings.isPurelogLogReductionEnabled() ? LogBuffer.REDUCED_CAPACITY : LogBuffer.DEFAULT_CAPACITY;
            purelogBuffer.trimTo(purelogCap);

            int latestCap = clientLogSettings.isLatestLogReductionEnabled() ? LogBuffer.REDUCED_CAPACITY : LogBuffer.DEFAULT_CAPACITY;
            latestBuffer.trimTo(latestCap);

            filteredStore.setCapacity(clientLogSettings.isFilterStoreReductionEnabled()
                    ? FilteredLogStore.CAPACITY_SMALL : FilteredLogStore.CAPACITY_LARGE);
        } catch (final Throwable t) {
            System.err.println("[PureLog] Puffer-Kapazitaet setzen fehlgeschlagen: " + t);
        }
    }

    /**
     * Laedt die Option-Registry. Fehler werden abgefangen,
     * damit ein Optionsfehler nicht den Start abbricht.
     */
    private static void loadOptionRegistry() {
        // Called as the last setup step on both sides.
        try {
            OptionRegistry.load();
        } catch (final Throwable t) {
            PureSync.logError("[PureLog/Options] Laden fehlgeschlagen.", t);
        }
    }

    // ── Event Handlers (via PureSync-Lifecycle) ────────────────────────

    /**
     * Client-Tick: Tastenbelegungen, Zugriffsstatus beim Weltwechsel,
     * Abarbeiten des StartupGate und sekundliche Guard-/Streamer-Ticks.
     */
    private static void onClientTick() {
        // Key bindings are checked on every client tick before any other step.
        KeyBindings.checkAndFire();

        // Server-Zugriff zuruecksetzen, sobald keine Remote-Welt mehr aktiv ist.
        try {
            PSWorldState state = PureSync.clientWorldState();
            // Leaving a remote world clears the cached server access and the server log mirror;
            // the isKnown check keeps this from repeating on every following tick.
            if ((state == PSWorldState.LOCAL_WORLD || state == PSWorldState.NO_WORLD)
                    && ClientServerAccess.isKnown()) {
                ClientServerAccess.reset();
                ClientServerLogMirror.reset();
            }
            // Joining a remote world sets the simulation level to NONE and unloads the simulated
            // pusher; afterwards the level check fails, so this runs once per join.
            if (state == PSWorldState.REMOTE_WORLD) {
                PureLog mod = PureLog.getInstance();
                if (mod != null && mod.getSimulation() != null
                        && mod.getSimulation().accessLevel() != SimulationState.AccessLevel.NONE) {
                    // Auf einem echten Server wird die Simulation abgeschaltet.
                    mod.getSimulation().setAccessLevel(SimulationState.AccessLevel.NONE);
                    SimulatedServerPusher.unload();
                }
            }
        } catch (Throwable ignored) { /* noop */ }

        try {
            // Errors from the readiness check are ignored so the drain and the timed ticks still
            // run.
            StartupGate.checkModListReady();
        } catch (Throwable ignored) { /* noop */ }

        // Gate offen: einen Batch wartender Eintraege abarbeiten.
        if (StartupGate.isOpen()) {
            // At most 5000 entries are moved per tick so a backlog is spread over ticks; 12000
            // held entries take three ticks, moving 5000, 5000 and 2000.
            PureLog mod = PureLog.getInstance();
            // Wartende Eintraege landen in der writeQueue und in beiden Puffern.
            for (int drained = 0;
                 drained < 5000;
                 drained++) {
                LogEntry e = StartupGate.poll();
                if (e == null) break;
                if (mod != null) {
                    // Each entry goes to writeQueue for the file before it is routed to the
                    // buffers; when mod is null, polled entries are dropped.
                    if (mod.writeQueue != null) mod.writeQueue.add(e);
                    mod.routeToBuffersDirect(e);
                }
            }
            // Called after each batch, including a partial one, whether or not the gate is empty
            // yet.
            StartupGate.cleanupOverflowIfDone();
        }

        // Notaus-Guard und Log-Streaming hoechstens einmal pro Sekunde.
        long now = System.currentTimeMillis();
        // lastAppenderTickMs starts at 0, so the first tick always fires; afterwards a tick at
        // 1500 ms after the last run fires, one at 999 ms does not.
        if (now - lastAppenderTickMs >= 1000L) {
            lastAppenderTickMs = now;
            NotAusGuard.tick();
            ServerLogStreamer.tick();
        }
    }

    /**
     * Static, so the one-second schedule is process-wide; only onClientTick reads and writes it.
     */
    private static long lastAppenderTickMs = 0L;

    /**
     * Client-seitige Command-Registrierung der {@code /log}-Commands.
     */
    private static void onRegisterClientCommands(final PSCommandRegistrar registrar) {
        // Logs the registrar state once per key, returns on a null registrar, and reports a
        // registration failure once plus a stack trace on stdout instead of letting it propagate.
        PureLogDebugDedup.devOnce("diag.purelog.onregcmd",
                "PureLog.onRegisterClientCommands, registrar=" + (registrar == null ? "null" : "ok"));
        if (registrar == null) return;
        try {
            LogCommand.register(registrar);
        } catch (final Throwable t) {
            PureLogDebugDedup.devOnce("diag.purelog.regfail",
                    "LogCommand.register fehlgeschlagen: " + t);
            t.printStackTrace(System.out);
        }
    }

    /**
     * Server-Start: installiert den Filter fuer die Original-Dateiappender,
     * leert ggf. die PureLog-Dateien, fuehrt den Server-Backfill aus und startet
     * den Schreiber. Der eigentliche Appender wird im naechsten Server-Tick gestartet.
     */
    private void onServerStarting() {
        // Order: install the original-file filter, truncate the files when not appending, backfill
        // from latest.log, create the server handler, flag the appender for the next tick and
        // start the writer; a null filter is logged with 0 patterns.
        PureSync.logInfo("[PureLog] ServerStarting (Filter: client=" + (clientFilter == null ? 0 : clientFilter.patternCount())
                + ", server=" + (serverFilter == null ? 0 : serverFilter.patternCount()) + ")");

        // Cleared in the finally below on every exit, including the early return and any
        // throwable.
        backfillInProgress = true;
        try {
            Path serverGameDir = gameDir;
            if (serverGameDir == null) {
                System.err.println("[PureLog] onServerStarting: gameDir nicht ermittelbar.");
                // The return still runs the finally, so the flag is cleared and the gate is told
                // the backfill ended.
                return;
            }

            // Filter-Hook fuer die Original-Dateiappender "File" und "DebugFile".
            try {
                // The null check keeps a second ServerStarting from installing a second filter;
                // onServerStopping sets the field back to null.
                if (serverFilterAppender == null) {
                    serverFilterAppender = PSLog.createAppender(
                            PSLogAppenderConfig.builder()
                                    .appenderName("PureLog_ServerFileFilter")
                                    .applyToOriginalFileAppenders(true)
                                    .originalFileAppenderPatterns("File", "DebugFile")
                                    .build());
                    // Each event written to the original File or DebugFile appenders is decided by
                    // decideForgeLogEvent.
                    serverFilterAppender.setOriginalFileFilterHandler(PureLog::decideForgeLogEvent);
                    serverFilterAppender.start();
                }
            } catch (final Throwable t) {
                System.err.println("[PureLog] onServerStarting: Original-File-Filter-Install fehlgeschlagen: " + t);
            }

            // Ohne Anhaengen starten purelog.log und purelog-debug.log leer.
            if (!serverLogSettingsNew.isServerPurelogLogAppend()) {
                // Existing files are truncated to zero bytes rather than deleted; missing files
                // are not created.
                clearQuietly(serverGameDir.resolve("logs").resolve(PURELOG_LOG_FILE_NAME));
                clearQuietly(serverGameDir.resolve("logs").resolve(PURELOG_DEBUG_LOG_FILE_NAME));
            }

            // Runs after truncation, so without append the backfill starts from empty PureLog
            // files.
            LatestLogBackfill.runOnceServer(serverGameDir, serverLogSettingsNew);

            // Replaces any client handler: the server variant reads the server filter and counts
            // into serverStats, sharing filteredStore and writeQueue.
            psLogHandler = new PureLogPSLogHandler(this::getServerFilter, serverStats, filteredStore, writeQueue);
            // The appender itself is created in onServerTick; only the flag is set here.
            pendingServerAppenderStart = true;

            Path purelogFile = serverGameDir.resolve("logs").resolve(PURELOG_LOG_FILE_NAME);
            Path debugFile = serverGameDir.resolve("logs").resolve(PURELOG_DEBUG_LOG_FILE_NAME);
            // Opened in append mode; the non-append case was already handled by truncating both
            // files above.
            logWriter = new PureLogLogWriter(writeQueue, purelogFile, debugFile, true);
            logWriter.start();
            // Runs only if every step above succeeded, since a throwable jumps straight to the
            // catch.
            ServerNotAusGuard.onServerStarted();
        } catch (final Throwable t) {
            System.err.println("[PureLog] onServerStarting: Backfill/Appender fehlgeschlagen: " + t);
        } finally {
            backfillInProgress = false;
            StartupGate.finishBackfill();
        }
    }

    /**
     * Static like lastAppenderTickMs and starting at 0, so the first server tick always runs the
     * per-second work.
     */
    private static long lastServerTickMs = 0L;

    /**
     * Server-Tick: Config-Watcher, Filter-Refresh, verzoegerter Appender-Start,
     * Abarbeiten des StartupGate und sekundliche Streamer-/Notaus-Ticks.
     */
    private void onServerTick() {
        // Without gameDir the whole tick is skipped, so the appender never starts and the gate is
        // never drained.
        Path serverGameDir = gameDir;
        if (serverGameDir == null) return;

        ServerConfigWatcher.tick(serverGameDir);

        if (serverFilterAppender != null) {
            try {
                // Refreshed every tick; failures are swallowed so the rest of the tick still runs.
                serverFilterAppender.refreshOriginalFileFilters();
            } catch (final Throwable t) {
                // leer
            }
        }

        // Appender erst im ersten Tick nach ServerStarting starten.
        if (pendingServerAppenderStart) {
            // Cleared before the attempt, so a failing start is not retried on later ticks.
            pendingServerAppenderStart = false;
            try {
                latestAppender = PSLog.createAppender(
                        PSLogAppenderConfig.builder()
                                .appenderName("PureLog_Server")
                                .build());
                // Without a handler the appender is still started, but with neither a filter nor
                // an entry handler set.
                if (psLogHandler != null) {
                    latestAppender.setFilterHandler(psLogHandler);
                    latestAppender.setEntryHandler(psLogHandler);
                    // Warmup: ein Event und ein Eintrag einmal durch die Kette schicken.
                    try {
                        // One synthetic INFO event runs through decide and onEntry and one entry
                        // through routeToBuffersDirect; the three StartupGate queries discard
                        // their results, and any throwable here is ignored so the appender still
                        // starts.
                        PSLogEvent warmup = new PSLogEvent(System.currentTimeMillis(),
                                PSLogEvent.Level.INFO,
                                "PureLog/Warmup",
                                "Warmup-Event, wird nicht geschrieben",
                                Thread.currentThread().getName(),
                                null);
                        psLogHandler.decide(warmup);
                        psLogHandler.onEntry(warmup);
                        LogEntry warmupEntry = new LogEntry(
                                Instant.now(),
                                LogLevel.INFO,
                                "PureLog/Warmup",
                                "Warmup-Entry",
                                Thread.currentThread().getName(),
                                null);
                        routeToBuffersDirect(warmupEntry);
                        StartupGate.isOpen();
                        StartupGate.phase();
                        StartupGate.pendingCount();
                    } catch (final Throwable ignored) { /* noop */ }
                }
                // Started only after the handlers are attached.
                latestAppender.start();
            } catch (final Throwable t) {
                System.err.println("[PureLog] onServerTick: Appender-Start fehlgeschlagen: " + t);
            }
        }

        // Wartende Eintraege in writeQueue und beide Puffer uebernehmen.
        if (StartupGate.isOpen()) {
            // Same batch rule as the client: at most 5000 entries per tick, each added to
            // writeQueue and then routed to both buffers.
            for (int drained = 0;
                 drained < 5000;
                 drained++) {
                LogEntry e = StartupGate.poll();
                if (e == null) break;
                if (writeQueue != null) writeQueue.add(e);
                routeToBuffersDirect(e);
            }
            StartupGate.cleanupOverflowIfDone();
        }

        long now = System.currentTimeMillis();
        // Runs the streamer before the Notaus guard, at most once per second.
        if (now - lastServerTickMs >= 1000L) {
            lastServerTickMs = now;
            ServerLogStreamer.tick();
            ServerNotAusGuard.tick();
        }
    }

    /**
     * Per-Eintrag-Filter fuer die Original-Dateiappender des Servers
     * ("File", "DebugFile").
     *
     * <ul>
     *   <li>Notaus blockiert alles.</li>
     *   <li>latest.log nur bei {@code serverLatestLogEnabled}, debug.log nur bei
     *       {@code serverDebugLogEnabled}.</li>
     *   <li>Ohne {@code serverApplyFiltersToLogs} wird alles durchgelassen,
     *       sonst entscheidet der Server-Filter.</li>
     * </ul>
     *
     * @param sourceName Name der Event-Quelle
     * @param event das PS-Event
     */
    private static PSLogAppenderFilterHandler.Decision decideForgeLogEvent(
            final String sourceName, final PSLogEvent event) {
        // A missing event or mod accepts, Notaus denies everything, then the per-file switches,
        // then the filter. Example: source debug.log with serverDebugLogEnabled false is denied
        // before any filter rule is consulted.
        if (event == null) return PSLogAppenderFilterHandler.Decision.ACCEPT;
        PureLog mod = PureLog.getInstance();
        if (mod == null) return PSLogAppenderFilterHandler.Decision.ACCEPT;

        // Notaus denies even lines whose file is enabled and that the filter would accept.
        if (mod.serverFilter != null && mod.serverFilter.isNotAusBlocked()) {
            return PSLogAppenderFilterHandler.Decision.DENY;
        }

        ServerLogSettings s = mod.serverLogSettingsNew;
        if (s == null) return PSLogAppenderFilterHandler.Decision.ACCEPT;

        // Source names are compared exactly; any other source name skips both switches and goes on
        // to the filter checks.
        if ("latest.log".equals(sourceName) && !s.isServerLatestLogEnabled()) {
            return PSLogAppenderFilterHandler.Decision.DENY;
        }
        if ("debug.log".equals(sourceName) && !s.isServerDebugLogEnabled()) {
            return PSLogAppenderFilterHandler.Decision.DENY;
        }

        // With filtering off every line of an enabled file passes unchanged.
        if (!s.isServerApplyFiltersToLogs()) {
            return PSLogAppenderFilterHandler.Decision.ACCEPT;
        }

        if (mod.serverFilter == null) return PSLogAppenderFilterHandler.Decision.ACCEPT;
        // The event is converted to a LogEntry only for classification; a failed conversion lets
        // the line through.
        LogEntry probe = PureLogPSLogHandler.toLogEntry(event);
        if (probe == null) return PSLogAppenderFilterHandler.Decision.ACCEPT;
        try {
            // Only ACCEPTED passes; BY_RULE with a matched rule is counted per rule and stored
            // with its source name, BY_MIN_LEVEL increments the minimum-level counter, and every
            // other kind is denied without counting.
            LogFilter.Decision d = mod.serverFilter.classifyDetailed(probe);
            if (d.kind == LogFilter.Classify.ACCEPTED) {
                return PSLogAppenderFilterHandler.Decision.ACCEPT;
            }
            // Gefilterte Eintraege zaehlen und im FilteredLogStore ablegen.
            if (d.kind == LogFilter.Classify.BY_RULE && d.matched != null) {
                if (mod.serverStats != null) {
                    mod.serverStats.incrementRule(d.matched.original(), d.matched.isRegex(), d.matched.level(), d.matched.mod());
                }
                if (mod.filteredStore != null) {
                    mod.filteredStore.add(d.matched.original(), d.matched.isRegex(), d.matched.level(), d.matched.mod(),
                            sourceName, probe);
                }
            } else if (d.kind == LogFilter.Classify.BY_MIN_LEVEL) {
                if (mod.serverStats != null) mod.serverStats.incrementMinLevel();
            }
            // Reached for every kind other than ACCEPTED.
            return PSLogAppenderFilterHandler.Decision.DENY;
        } catch (Throwable t) {
            // Bei Fehlern den Eintrag durchlassen.
            return PSLogAppenderFilterHandler.Decision.ACCEPT;
        }
    }

    /**
     * Stops the watcher and mirror, shuts the writer down, stops both appenders, then clears the
     * filtered store and saves settings; every step is traced to the sync debug file.
     */
    private void onServerStopping() {
        LogSyncDebugFile.write("PureLog.onServerStopping", "ServerStopping beginnt");
        ServerConfigWatcher.stop();
        LogSyncDebugFile.write("PureLog.onServerStopping", "ServerConfigWatcher gestoppt");
        ClientServerLogMirror.shutdown();
        LogSyncDebugFile.write("PureLog.onServerStopping", "ClientServerLogMirror.shutdown fertig");

        // The writer is shut down before the appenders are stopped.
        if (logWriter != null) logWriter.shutdown();
        if (serverFilterAppender != null) {
            try {
                serverFilterAppender.stop();
            } catch (final Throwable ignored) {
                // leer
            }
            // Set to null so a later ServerStarting installs a fresh filter appender.
            serverFilterAppender = null;
        }
        if (latestAppender != null) latestAppender.stop();

        // Settings speichern und ggf. einen Debug-Report erzeugen.
        if (gameDir != null) {
            // Filtered entries are discarded, not persisted, at shutdown.
            if (filteredStore != null) filteredStore.clear();
            PureLogConfig.saveClientSettings(gameDir, clientLogSettings);
            // Only a dedicated server saves serverLogSettingsNew; the client settings are saved in
            // all cases.
            if (isDedicatedServer()) {
                PureLogConfig.saveServerLogSettings(gameDir, serverLogSettingsNew);
            }
            // The debug report is written only when enabled in the client settings, and its
            // failure is ignored.
            if (clientLogSettings.isDebugReportEnabled()) {
                try {
                    DebugReport.snapshotOnShutdown(gameDir);
                } catch (final Throwable ignored) { /* best-effort */ }
            }
        }
        LogSyncDebugFile.write("PureLog.onServerStopping", "ServerStopping beendet");
    }

    /** Ob PureLog auf einem Dedicated Server laeuft. */
    public static boolean isDedicatedServer() {
        // Every side decision in this class goes through this delegate.
        return PureSync.isDedicatedServer();
    }

    private void onClientLogin() {}

    private void onClientLogout() {}

    // ── Spielerverbindung (Server) ────────────────────────────────

    private void onPlayerLogin(final PSPlayer player) {
        // Login handling is delegated to the whitelist hook.
        ServerWhitelistLoginHook.onPlayerLogin(player);
    }

    private void onPlayerLogout(final PSPlayer player) {
    }

    /**
     * Returns null until the constructor has run.
     */
    public static PureLog getInstance() {
        return instance;
    }

    /** Liefert den purelog-Puffer. */
    public LogBuffer getLogBuffer() {
        // Returns the same buffer as getPurelogBuffer.
        return purelogBuffer;
    }

    public LogBuffer getLatestBuffer() {
        return latestBuffer;
    }

    public LogBuffer getPurelogBuffer() {
        return purelogBuffer;
    }

    public FilterStats getClientStats() {
        return clientStats;
    }

    public FilterStats getServerStats() {
        return serverStats;
    }

    /** Aktueller Simulations-Zustand. */
    public SimulationState getSimulation() {
        return simulation;
    }

    public LogFilter getClientFilter() {
        return clientFilter;
    }

    /**
     * The client handler reads the filter through getClientFilter, so the filter set here is the
     * one it sees from then on.
     */
    public void setClientFilter(LogFilter clientFilter) {
        this.clientFilter = clientFilter;
    }

    public LogFilter getServerFilter() {
        return serverFilter;
    }

    /**
     * decideForgeLogEvent reads serverFilter on every call, so a new filter applies to the next
     * original-file line.
     */
    public void setServerFilter(LogFilter serverFilter) {
        this.serverFilter = serverFilter;
    }

    /** Speicher fuer gefilterte Eintraege. */
    public FilteredLogStore getFilteredStore() {
        return filteredStore;
    }

    /** Queue fuer Hintergrund-Schreibvorgaenge. */
    public ConcurrentLinkedQueue<LogEntry> getWriteQueue() {
        // The same queue is shared by both handlers, the gate drains and every writer restarted by
        // restartLogWriter.
        return writeQueue;
    }

    /**
     * Leitet einen Log-Eintrag in den purelog-Puffer und, falls die latest.log-Sicht
     * aktiv ist, in den latest-Puffer. Schreibt nicht in Dateien.
     */
    public void routeToBuffersDirect(final LogEntry entry) {
        // Each entry is enriched and added to purelogBuffer; latestBuffer receives its own
        // enriched copy only while latest logging is enabled as file or in memory, and sizes
        // before and after go to the dev debug target.
        if (entry == null) return;
        if (purelogBuffer != null) {
            int before = purelogBuffer.size();
            purelogBuffer.add(enrichForPurelog(entry));
            int after = purelogBuffer.size();
            PureLogDebug.dev(PureLogDebug.Target.NEW_FILE,
                    "[PureLog] routeToBuffersDirect: purelogSize " + before + "->" + after
                    + " rawNull=" + (entry.rawLine() == null));
        }
        if (latestBuffer != null && latestLogEnabled()) {
            int before = latestBuffer.size();
            latestBuffer.add(PureLogBlockFormatter.enrichForLatest(entry));
            int after = latestBuffer.size();
            PureLogDebug.dev(PureLogDebug.Target.NEW_FILE,
                    "[PureLog] routeToBuffersDirect: latestSize " + before + "->" + after);
        }
        // Geaenderte Sichten als dirty markieren.
        try {
            // A failure while marking is ignored; by then both buffers are already updated.
            PureLogState st = PureLogState.get();
            st.markDirty(PureLogState.PureLogSource.CLIENT_PURELOG);
            if (latestBuffer != null && latestLogEnabled()) {
                st.markDirty(PureLogState.PureLogSource.CLIENT_LATEST);
            }
        } catch (final Throwable ignored) {
            // leer
        }
    }

    /**
     * Leitet einen Eintrag nur in den purelog-Puffer.
     */
    public void routeToPurelogBufferWithEnrich(final LogEntry entry) {
        // Unlike routeToBuffersDirect, this touches neither latestBuffer nor the dirty flags.
        if (entry == null) return;
        if (purelogBuffer == null) return;
        purelogBuffer.add(enrichForPurelog(entry));
    }

    /**
     * Ergaenzt fehlende Felder fuer die purelog-Sicht: blockSource faellt auf den Thread,
     * origin auf den Logger zurueck; leere Werte werden zu null.
     */
    private static LogEntry enrichForPurelog(final LogEntry entry) {
        // A null entry yields null, and an entry that already has both rawLine and mod is returned
        // as the same object.
        if (entry == null) return null;
        // Mit rawLine und mod ist der Eintrag bereits vollstaendig.
        if (entry.rawLine() != null && entry.mod() != null) return entry;

        // Empty counts as missing; blockSource null with thread main gives main, and both missing
        // gives null.
        String blockSource = entry.blockSource() != null && !entry.blockSource().isEmpty()
                ? entry.blockSource()
                : entry.thread() != null && !entry.thread().isEmpty() ? entry.thread() : null;
        // Falls back from origin to the logger with the same rule as blockSource.
        String origin = entry.origin() != null && !entry.origin().isEmpty()
                ? entry.origin()
                : entry.logger() != null && !entry.logger().isEmpty() ? entry.logger() : null;

        // A mod given as an empty value is stored as null.
        String mod = entry.mod() != null && !entry.mod().isEmpty() ? entry.mod() : null;

        // Builds a new entry that keeps every other field, including rawLine, source, severity and
        // custom blocks.
        return new LogEntry(
                entry.time(),
                entry.level(),
                entry.logger(),
                entry.message(),
                entry.thread(),
                entry.throwableClass(),
                entry.rawLine(),
                entry.source(),
                mod,
                blockSource,
                origin,
                entry.severity(),
                entry.customBlocks()
        );
    }

    /**
     * Returns false on a missing mod, missing settings or any throwable, so routing then skips
     * latestBuffer.
     */
    private static boolean latestLogEnabled() {
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return false;
            LogSettings s = mod.getClientLogSettings();
            if (s == null) return false;
            return s.isLatestLogFileEnabled() || s.isLatestLogMemoryEnabled();
        } catch (final Throwable t) {
            return false;
        }
    }

    /** Ob der Appender installiert und gestartet ist. */
    public boolean isAppenderInstalled() {
        // True only for an appender that exists and reports itself started.
        return latestAppender != null && latestAppender.isStarted();
    }

    /**
     * Stoppt den Appender und installiert ihn neu (nur auf dem Client).
     */
    public synchronized void reinstallAppenders() {
        // Client only: the old appender is stopped before a new one with the same name replaces
        // it, and handlers are attached only when psLogHandler exists.
        if (isDedicatedServer()) return;
        try {
            if (latestAppender != null) latestAppender.stop();
            latestAppender = PSLog.createAppender(
                    PSLogAppenderConfig.builder().appenderName("PureLog_Latest").build());
            if (psLogHandler != null) {
                latestAppender.setFilterHandler(psLogHandler);
                latestAppender.setEntryHandler(psLogHandler);
            }
            latestAppender.start();
        } catch (final Throwable t) {
            System.err.println("[PureLog] reinstallAppenders fehlgeschlagen: " + t);
        }
    }

    /** Kurzbericht zum Appender-Status. */
    public String appenderStatus() {
        // Reports AN while the appender is started and AUS otherwise, including when none exists.
        StringBuilder sb = new StringBuilder();
        sb.append("PureLog.appender: root=")
          .append(latestAppender != null && latestAppender.isStarted() ? "AN" : "AUS");
        return sb.toString();
    }

    /** Client-Log-Settings (latest.log + purelog.log). */
    public LogSettings getClientLogSettings() {
        return clientLogSettings;
    }

    /**
     * Alte Server-Log-Settings; aktuelle Werte kommen aus
     * {@link #getServerLogSettingsNew()}.
     */
    @Deprecated
    public LogSettings getServerLogSettings() {
        return serverLogSettings;
    }

    /** Aktuelle Server-Log-Settings. */
    public ServerLogSettings getServerLogSettingsNew() {
        return serverLogSettingsNew;
    }

    public ServerWhitelist getServerWhitelist() {
        return serverWhitelist;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public String purelogLogPath() {
        // Without gameDir this returns the relative path string instead of null.
        if (gameDir == null) return "logs/purelog.log";
        return gameDir.resolve("logs").resolve(PureLog.PURELOG_LOG_FILE_NAME).toString();
    }

    /**
     * Laedt eine bestehende purelog.log in den Ringpuffer, begrenzt auf die
     * letzten 4000 (Reduktion) bzw. 500000 Eintraege.
     *
     * @param purelogFile Pfad der nachzuladenden {@code purelog.log}
     * @param buffer Ziel-Puffer
     * @return Anzahl der uebernommenen Eintraege
     */
    private static int backfillBufferFromDisk(final Path purelogFile, final LogBuffer buffer) {
        // Missing arguments, a missing file or an empty file all return 0 without touching the
        // buffer.
        if (purelogFile == null || buffer == null) return 0;
        if (!Files.exists(purelogFile)) return 0;
        LogFileReader reader = new LogFileReader(purelogFile);
        List<LogEntry> entries = reader.readAll();
        if (entries.isEmpty()) return 0;
        PureLog mod = PureLog.getInstance();
        // A missing mod or settings counts as reduced, so the smaller limit applies.
        boolean reduced = mod == null
                || mod.getClientLogSettings() == null
                || mod.getClientLogSettings().isPurelogLogReductionEnabled();
        int maxEntries = reduced ? LogBuffer.REDUCED_CAPACITY : LogBuffer.DEFAULT_CAPACITY;
        // A file of 10000 entries with reduction on gives from = 10000 - 4000 = 6000, so the
        // newest 4000 are added in file order; with 3000 entries from is 0 and all 3000 are added.
        int from = Math.max(0, entries.size() - maxEntries);
        int added = 0;
        for (int i = from; i < entries.size(); i++) {
            buffer.add(entries.get(i));
            added++;
        }
        return added;
    }

    /**
     * Leert eine vorhandene Datei. Fehler werden ignoriert.
     */
    private static void clearQuietly(final java.nio.file.Path p) {
        // Writing an empty array with Files.write truncates the file; the existence check keeps a
        // missing file from being created.
        if (p == null) return;
        try {
            if (java.nio.file.Files.exists(p)) {
                java.nio.file.Files.write(p, new byte[0]);
            }
        } catch (final Throwable ignored) {
            // best-effort
        }
    }
}
