/*
 * Reloads the server's filter, log-settings and whitelist config files when they change on disk,
 * repairs or resets unparseable JSON, and pushes the new state to online players according to
 * their whitelist roles. start records each file's modification time and probes whether the
 * config/purelog directory really delivers watch events; if it does, start runs a daemon thread
 * that debounces events for the three file names. tick is a separate modification-time check,
 * limited to once per ten minutes, that works whether or not that thread exists. Both paths end in
 * handleChange, which reloads all three files in a fixed order and then sends three packets to
 * different role sets. All state is static and shared: running gates tick and the loop, and stop
 * closes the service, interrupts the thread and clears the time map, so start must run again
 * before tick does anything.
 */
package de.vallenix.purelog.server;

import com.google.gson.JsonParser;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.FilterConfigRepair;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogSyncDebugFile;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.ServerFilterSerializer;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.ServerLogSettingsOp;
import de.vallenix.purelog.core.ServerWhitelistSerializer;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.network.ServerFilterSyncPacket;
import de.vallenix.purelog.network.ServerLogSettingsSyncPacket;
import de.vallenix.purelog.network.ServerWhitelistSyncPacket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Ueberwacht die drei Server-Config-Dateien (Filter, Log-Settings, Whitelist).
 * Bei einer Aenderung werden die Dateien neu geladen, kaputte Configs repariert
 * und der neue Stand an alle eingeloggten Spieler mit passender Whitelist-Rolle
 * gesendet.
 *
 * <p><b>Robustheit:</b> Watcher-Events werden <b>5s lang</b> gesammelt,
 * damit mehrere gruppierte Events a la CREATE + MODIFY + re-MODIFY nicht
 * mehrfach hintereinander broadcasten. Beim Start wird probeweise ein
 * {@link WatchService} auf das Verzeichnis angelegt - klappt das nicht, bleibt
 * nur der 10-Minuten-Tick-Fallback.
 *
 * <p><b>Reparatur:</b> Validiert eine geaenderte Datei nicht als JSON, versucht
 * {@link FilterConfigRepair} den Inhalt zu reparieren, speichert eine Backup-Kopie
 * ({@code *.json.bak_<ts>.json} oder {@code *.json.corrupted_<ts>.json}) und
 * schreibt das Ergebnis zurueck bzw. setzt auf Defaults zurueck.
 */
public final class ServerConfigWatcher {

    /**
     * The quiet period counts from the most recent matching event, because each event overwrites
     * pendingChangeAt; with the one-second poll the reload runs roughly 5 to 6 seconds after the
     * last write.
     */
    private static final long DEBOUNCE_MS = 5_000L;
    /**
     * 10 * 60 * 1000 = 600000 ms; tick compares the files at most once per this interval, whether
     * or not the watch thread runs.
     */
    private static final long TICK_INTERVAL_MS = 10L * 60L * 1000L;
    /**
     * Second-resolution stamp for backup names such as
     * server_filters.json.bak_<yyyyMMdd_HHmmss>.json, so two backups of one file within the same
     * second get the same name.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Volatile because the watch thread reads it in its loop condition and tick reads it without
     * holding the class lock that start and stop use.
     */
    private static volatile boolean running = false;
    private static Thread watchThread;
    private static WatchService watchService;
    /**
     * Last seen modification time in milliseconds per watched path, 0 for a missing or unreadable
     * file; start fills it, only tick compares and updates it, and stop clears it.
     */
    private static final Map<Path, Long> lastModified = new HashMap<>();

    private ServerConfigWatcher() {}

    /**
     * Startet den Watcher am uebergebenen GameDir. Idempotent.
     * Probt erst, ob ein WatchService wirklich events liefert; faellt sonst
     * automatisch auf Tick-Modus zurueck.
     */
    public static synchronized void start(Path gameDir) {
        // A second start while running keeps the existing thread and map, so stop has to run first
        // before watching another directory.
        if (running) {
            return;
        }
        if (gameDir == null) {
            return;
        }
        // Set before the probe so that tick still works when the watch service is unavailable or
        // fails to start.
        running = true;
        // Initial: alle aktuellen mtimes merken
        for (Path f : watchedFiles(gameDir)) {
            lastModified.put(f, lastModifiedOf(f));
        }
        Path configDir = gameDir.resolve("config").resolve("purelog");
        // The probe returns false when the directory does not exist yet, so a missing
        // config/purelog folder at start leaves only the tick path.
        boolean watchSupported = probeWatchService(configDir);
        LogSyncDebugFile.write("ServerConfigWatcher.start",
                "WatchService " + (watchSupported ? "verfuegbar" : "nicht verfuegbar, nur 10-Minuten-Tick"));
        if (watchSupported) {
            try {
                watchService = FileSystems.getDefault().newWatchService();
                configDir.register(watchService,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE);
                watchThread = new Thread(() -> watchLoop(configDir, gameDir),
                        "PureLog-ServerConfigWatcher");
                // Daemon thread, so a blocked poll does not keep the JVM alive after the server
                // exits.
                watchThread.setDaemon(true);
                watchThread.start();
            } catch (Throwable t) {
                // running stays true after this failure, so the modification-time tick still acts
                // as the fallback.
                PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: WatchService-Start fehlgeschlagen: {}", t.toString());
                watchService = null;
                watchThread = null;
            }
        }
    }

    public static synchronized void stop() {
        // Cleared first so the loop ends at its next condition check; closing the service makes a
        // waiting poll throw, and the interrupt ends it through the InterruptedException branch.
        running = false;
        if (watchService != null) {
            try { watchService.close(); } catch (Throwable ignored) {}
            watchService = null;
        }
        if (watchThread != null) {
            watchThread.interrupt();
            watchThread = null;
        }
        // lastTickMs is not reset here, so the ten-minute spacing of tick carries across a stop
        // and a later start.
        lastModified.clear();
    }

    private static Path[] watchedFiles(Path gameDir) {
        return new Path[] {
                PureLogConfig.serverPath(gameDir),
                PureLogConfig.serverLogSettingsPath(gameDir),
                ServerWhitelist.filePath(gameDir)
        };
    }

    private static long lastModifiedOf(Path file) {
        try {
            // A missing file maps to 0, so tick sees deleting or creating a file as a change from
            // or to 0.
            return Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0L;
        } catch (IOException ex) {
            return 0L;
        }
    }

    private static void watchLoop(Path configDir, Path gameDir) {
        // 0 means nothing is pending; any positive value is the time of the last matching event.
        long pendingChangeAt = 0L;
        while (running) {
            WatchKey key;
            try {
                // A one-second timeout instead of take lets the loop recheck running and the
                // debounce deadline even when no events arrive.
                key = watchService.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                // Any other failure, such as the service being closed by stop, ends the thread for
                // good; only tick remains after that.
                return;
            }
            long now = System.currentTimeMillis();
            if (key != null) {
                for (WatchEvent<?> event : key.pollEvents()) {
                    // The context is the entry name relative to the registered directory; an
                    // OVERFLOW event can carry a null context and is skipped below.
                    if (event == null) continue;
                    Object ctx = event.context();
                    if (ctx == null) continue;
                    String name = ctx.toString();
                    // Only the three config names count, so the probe's .tmp file and the .bak_
                    // and .corrupted_ copies made during repair never start a reload.
                    if (name.equals("server_filters.json")
                            || name.equals(PureLogConfig.SERVER_SETTINGS_FILE)
                            || name.equals("server_whitelist.json")) {
                        pendingChangeAt = now;
                    }
                }
                // Without reset the key is not re-queued and no further events for the directory
                // would be delivered.
                key.reset();
            }
            // Example: events at t=0 and t=3000 leave pendingChangeAt=3000; polls before 8000 fail
            // this check, and the first poll at or after 8000 runs handleChange once.
            if (pendingChangeAt > 0L && now - pendingChangeAt >= DEBOUNCE_MS) {
                pendingChangeAt = 0L;
                handleChange(gameDir);
            }
        }
    }

    /**
     * Starts at 0, so the first tick after start compares the files immediately.
     */
    private static long lastTickMs = 0L;

    /**
     * Tick-Fallback: prueft hoechstens alle 10 Minuten die mtimes der
     * ueberwachten Dateien und laedt bei einer Aenderung neu.
     */
    public static void tick(Path gameDir) {
        // Runs on the caller's thread, independent of the watch thread, as long as start has set
        // running.
        if (!running || gameDir == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: with lastTickMs at 600000, a call at 900000 returns early and a call at 1200000
        // compares the files.
        if (now - lastTickMs < TICK_INTERVAL_MS) {
            return;
        }
        lastTickMs = now;
        boolean anyChange = false;
        for (Path f : watchedFiles(gameDir)) {
            long current = lastModifiedOf(f);
            Long prev = lastModified.get(f);
            // Any difference, earlier or later, counts, and so does a path absent from the map;
            // several changed files still lead to a single reload.
            if (prev == null || prev != current) {
                lastModified.put(f, current);
                anyChange = true;
            }
        }
        if (anyChange) {
            handleChange(gameDir);
        }
    }

    private static void handleChange(Path gameDir) {
        LogSyncDebugFile.write("ServerConfigWatcher.handleChange", "Aenderung erkannt, lade neu. gameDir=" + gameDir);
        PureLog mod = PureLog.getInstance();
        // Without the mod instance the change is dropped; the loop has already cleared its pending
        // time and tick has stored the new times, so it is not retried until the next change.
        if (mod == null) {
            return;
        }
        // Settings are reloaded before any push because the filter packet serializes filter and
        // settings together, and the whitelist is reloaded before the pushes that pick recipients
        // by role.
        loadAndRepairFilter(gameDir, mod);
        loadAndRepairLogSettings(gameDir, mod);
        loadWhitelist(gameDir, mod);
        // Three separate packets: filter plus settings to admin, editor and viewer, settings alone
        // to admin and editor, whitelist to admin only.
        pushSyncToAll(mod);
        pushSettingsSyncToAll(mod);
        // Whitelist-Sync nur an eingeloggte Spieler mit Admin-Rolle.
        pushWhitelistToAllAdmins(mod);
    }

    private static void loadWhitelist(Path gameDir, PureLog mod) {
        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return;
        wl.load(gameDir);
    }

    private static void pushWhitelistToAllAdmins(PureLog mod) {
        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return;
        // Serialized once before the loop, so every admin receives the same snapshot text.
        String json = ServerWhitelistSerializer.serialize(wl.snapshot());
        for (PSPlayer p : PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            if (!ServerWhitelist.hasAnyRole(p, WhitelistRole.ADMIN)) continue;
            PureSync.network().sendToPlayer(new ServerWhitelistSyncPacket(json), p);
        }
    }

    /**
     * Lade server_filters.json. Bei korrupter JSON: versuche Repair -> Backup -> Reset.
     */
    private static void loadAndRepairFilter(Path gameDir, PureLog mod) {
        Path file = PureLogConfig.serverPath(gameDir);
        LogFilter filter = mod.getServerFilter();
        if (filter == null) {
            return;
        }
        // A missing file is recreated from the in-memory filter, so deleting the file keeps the
        // running filter instead of resetting it.
        if (!Files.exists(file)) {
            // Initial-Create mit den aktuellen In-Memory-Filtern.
            PureLogConfig.saveServerFilter(gameDir, filter);
            PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: {} fehlt, neu angelegt.", file);
            return;
        }
        String raw;
        try {
            // On a read error both memory and file stay as they are; the next event or changed
            // time tries again.
            raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: {} nicht lesbar: {}", file, ex);
            return;
        }
        // Valid here only means parseable; the config helper then loads the content and it
        // replaces the server filter.
        if (isValidJson(raw)) {
            // Alles ok - in den Server-Speicher neu laden (kommt dann via setServerFilter).
            LogFilter loaded = PureLogConfig.loadServerFilter(gameDir);
            mod.setServerFilter(loaded);
            return;
        }
        // Only text that fails to parse reaches the repair helper, which also serves the settings
        // file below.
        FilterConfigRepair.Result result = FilterConfigRepair.repair(raw);
        if (result.ok) {
            Path backup = file.resolveSibling(file.getFileName() + ".bak_" + LocalDateTime.now().format(TS) + ".json");
            try {
                // Files.copy without options fails when the backup name already exists, as with
                // two repairs in the same second; the repaired text is then not written.
                Files.copy(file, backup);
                Files.write(file, result.repairedText.getBytes(StandardCharsets.UTF_8));
            } catch (IOException io) {
                PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: Backup/Write fehlgeschlagen: {}", io);
                // Returning here leaves the broken file on disk and the in-memory filter
                // untouched.
                return;
            }
            PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: {} repariert ({}), Backup: {}", file, result.detail, backup);
            LogFilter loaded = PureLogConfig.loadServerFilter(gameDir);
            mod.setServerFilter(loaded);
        } else {
            // Nicht reparierbar -> sichern + Reset auf leeren Default.
            Path corrupted = file.resolveSibling(file.getFileName() + ".corrupted_" + LocalDateTime.now().format(TS) + ".json");
            // Copy, delete, then save defaults: if the copy throws, the original is neither
            // deleted nor overwritten.
            try {
                Files.copy(file, corrupted);
                Files.deleteIfExists(file);
                PureLogConfig.saveServerFilter(gameDir, new LogFilter());
            } catch (IOException io) {
                PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: Corrupted-Backup fehlgeschlagen: {}", io);
            }
            PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: {} nicht reparierbar ({}), Original als {}", file, result.detail, corrupted);
            // Memory is reset even when the backup step failed, so players receive an empty filter
            // while the file may still hold the corrupt text.
            mod.setServerFilter(new LogFilter());
        }
    }

    private static void loadAndRepairLogSettings(Path gameDir, PureLog mod) {
        Path file = PureLogConfig.serverLogSettingsPath(gameDir);
        // Unlike the filter, this settings object is never replaced through the mod; it is passed
        // into each load, reset and save call.
        ServerLogSettings settings = mod.getServerLogSettingsNew();
        if (settings == null) {
            return;
        }
        if (!Files.exists(file)) {
            PureLogConfig.saveServerLogSettings(gameDir, settings);
            PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: {} fehlt, neu angelegt.", file);
            return;
        }
        String raw;
        try {
            raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: {} nicht lesbar: {}", file, ex);
            return;
        }
        if (isValidJson(raw)) {
            PureLogConfig.loadServerLogSettings(gameDir, settings);
            return;
        }
        FilterConfigRepair.Result result = FilterConfigRepair.repair(raw);
        if (result.ok) {
            Path backup = file.resolveSibling(file.getFileName() + ".bak_" + LocalDateTime.now().format(TS) + ".json");
            try {
                Files.copy(file, backup);
                Files.write(file, result.repairedText.getBytes(StandardCharsets.UTF_8));
            } catch (IOException io) {
                PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: Backup/Write fehlgeschlagen: {}", io);
                return;
            }
            PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: {} repariert ({}), Backup: {}", file, result.detail, backup);
            PureLogConfig.loadServerLogSettings(gameDir, settings);
        } else {
            Path corrupted = file.resolveSibling(file.getFileName() + ".corrupted_" + LocalDateTime.now().format(TS) + ".json");
            try {
                Files.copy(file, corrupted);
                Files.deleteIfExists(file);
                // Reset before saving so the rewritten file holds defaults; the second reset below
                // covers a copy that threw before reaching this line.
                settings.resetToDefaults();
                PureLogConfig.saveServerLogSettings(gameDir, settings);
            } catch (IOException io) {
                PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: Corrupted-Backup fehlgeschlagen: {}", io);
            }
            PureLog.LOGGER.warn("[PureLog] ServerConfigWatcher: {} nicht reparierbar, Original als {}", file, corrupted);
            settings.resetToDefaults();
        }
    }

    private static boolean isValidJson(String s) {
        try {
            // Only syntax is checked; any exception or error from the parser counts as invalid.
            new JsonParser().parse(s);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void pushSyncToAll(PureLog mod) {
        // Filter and settings travel together in one payload to every role with access, viewers
        // included.
        String json = ServerFilterSerializer.serialize(mod.getServerFilter(), mod.getServerLogSettingsNew());
        for (PSPlayer p : PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            if (!hasServerAccess(p)) continue;
            PureSync.network().sendToPlayer(new ServerFilterSyncPacket(json), p);
        }
    }

    private static void pushSettingsSyncToAll(PureLog mod) {
        if (mod == null) return;
        ServerLogSettings settings = mod.getServerLogSettingsNew();
        if (settings == null) return;
        ServerLogSettingsOp op = ServerLogSettingsOp.from(settings);
        if (op == null) return;
        String json = op.toJson();
        for (PSPlayer p : PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            // This settings-only packet excludes viewers, unlike the combined packet sent by
            // pushSyncToAll.
            if (!ServerWhitelist.hasAnyRole(p, WhitelistRole.ADMIN, WhitelistRole.EDITOR)) continue;
            PureSync.network().sendToPlayer(new ServerLogSettingsSyncPacket(json), p);
        }
    }

    private static boolean hasServerAccess(PSPlayer player) {
        return ServerWhitelist.hasAnyRole(player, WhitelistRole.ADMIN, WhitelistRole.EDITOR, WhitelistRole.VIEWER);
    }

    /**
     * Probt WatchService: legt eine Dummy-Datei an und schaut ob ein
     * Modify-Event innerhalb 2s ankommt. Manche Netz-Mounts liefern gar
     * kein Event - dann false.
     */
    private static boolean probeWatchService(Path dir) {
        // A missing directory counts as unsupported; it is not created here.
        if (dir == null || !Files.isDirectory(dir)) {
            return false;
        }
        Path probe = null;
        WatchService ws = null;
        try {
            // The temp file exists before registration, so its creation is not reported; only the
            // later write can produce the MODIFY event.
            probe = Files.createTempFile(dir, "purelog-probe-", ".tmp");
            ws = FileSystems.getDefault().newWatchService();
            dir.register(ws, StandardWatchEventKinds.ENTRY_MODIFY);
            Thread.sleep(100);
            Files.write(probe, "probe".getBytes(StandardCharsets.UTF_8));
            // True as soon as any key arrives within 2 s, so a filesystem reporting later is
            // treated as unsupported; with the 100 ms sleep, start can block about 2.1 s.
            return ws.poll(2, TimeUnit.SECONDS) != null;
        } catch (Throwable t) {
            return false;
        } finally {
            // Probe file and probe service are removed in every outcome; start then opens its own
            // separate watch service.
            try {
                if (probe != null) Files.deleteIfExists(probe);
            } catch (Throwable ignored) {}
            try {
                if (ws != null) ws.close();
            } catch (Throwable ignored) {}
        }
    }
}
