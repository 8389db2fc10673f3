/*
 * Reads a simulated server folder under the game directory and replays its log files and config
 * into the client-side mirrors as if a server had sent them. Each load first calls unload to clear
 * both mirrors and the counters, then feeds every present log file line by line under a full sync
 * for its source, and finally sends one merged JSON payload built from the filter and settings
 * files, writing default files when either is absent. The static volatile fields record the last
 * outcome for isLoaded, the counters and describe, while load and unload are synchronized on the
 * class so they cannot interleave.
 */
package de.vallenix.purelog.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.client.ClientServerMirror;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Laedt ein <em>simuliertes Server-Verzeichnis</em> (Ordner {@code purelog-testserver}
 * unter dem Spiel-Ordner) in den {@link ClientServerLogMirror} und die
 * {@link ClientServerMirror} ein.
 *
 * <p>Damit lassen sich eingespielte Server-Daten <b>ohne Verbindung zu einem echten
 * Server</b> anzeigen (siehe {@link ServerVisibility} / {@link SimulationState#hasServerAccess()}).
 *
 * <h3>Verzeichnis-Schema (durch {@link SimulationState} vorgegeben):</h3>
 * <pre>
 * &lt;gameDir&gt;/purelog-testserver/
 *     ├─ logs/
 *     │   ├─ purelog.log
 *     │   └─ purelog-debug.log
 *     └─ config/
 *         └─ purelog/
 *             ├─ server_filters.json
 *             └─ server_settings.json
 * </pre>
 *
 * <p>Log-Dateien werden zeilenweise in den Mirror eingespeist. Fehlende
 * Konfigurationsdateien legt PureLog selbst mit Standardwerten an.
 */
public final class SimulatedServerPusher {
    public static final String LOGS_SUBDIR = "logs";
    public static final String CONFIG_SUBDIR = "config";
    public static final String PURELOG_SUBDIR = "purelog";
    /**
     * Each name serves both as the file name inside the logs folder and as the source key passed
     * to the mirror, and files are fed in this order.
     */
    private static final String[] SOURCE_FILES = new String[]{
            "purelog.log",
            "purelog-debug.log"
    };
    private static final String SERVER_FILTERS_FILE = "server_filters.json";
    private static final String SERVER_SETTINGS_FILE = "server_settings.json";

    private static volatile boolean loaded = false;
    /**
     * Set before the directory check, so it keeps the attempted root even when load returns false;
     * unload never clears it, but describe prints it only while loaded is true.
     */
    private static volatile Path lastLoadedRoot = null;
    private static volatile int lastLoadedLines = 0;
    private static volatile int lastLoadedFilterRules = 0;

    private SimulatedServerPusher() {
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static int lastLoadedLines() {
        return lastLoadedLines;
    }

    public static int lastLoadedFilterRules() {
        return lastLoadedFilterRules;
    }

    /**
     * Laedt die Daten des simulierten Servers ein.
     *
     * @param gameDir Spiel-Verzeichnis
     * @param reductionEnabled nur die letzten 4000 Zeilen pro Datei einspeisen
     * @return {@code true} wenn ein Server-Verzeichnis vorhanden war
     */
    public static synchronized boolean load(Path gameDir, boolean reductionEnabled) {
        if (gameDir == null) {
            return false;
        }
        // Clearing first means a failed or partial reload leaves empty mirrors instead of data
        // from an earlier load.
        unload();
        Path root = SimulationState.testServerRoot(gameDir);
        lastLoadedRoot = root;
        // A missing root returns false with loaded still false from unload, and no default config
        // files are written in that case.
        if (!Files.isDirectory(root)) {
            return false;
        }
        int totalLines = 0;
        Path logsDir = root.resolve(LOGS_SUBDIR);
        if (Files.isDirectory(logsDir)) {
            for (String source : SOURCE_FILES) {
                Path logFile = logsDir.resolve(source);
                if (!Files.isRegularFile(logFile)) {
                    continue;
                }
                // Adds only the non-empty lines actually handed to the mirror, not the raw line
                // count of the file.
                totalLines += feedLogFile(source, logFile, reductionEnabled);
            }
        }
        // Config feeding runs even when the logs folder is missing, so a root with only a config
        // folder still loads.
        int filterRules = feedConfigs(root, gameDir);
        lastLoadedLines = totalLines;
        lastLoadedFilterRules = filterRules;
        // Marked loaded whenever the root folder exists, even if zero lines and zero filter rules
        // were fed.
        loaded = true;
        return true;
    }

    private static int feedLogFile(String sourceName, Path file, boolean reductionEnabled) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return 0;
        }
        if (lines.isEmpty()) {
            return 0;
        }
        // With reduction on, a file of 10000 lines starts at index 6000 and feeds the last 4000; a
        // file of 300 lines gives max(0, -3700) = 0 and feeds everything.
        int start = reductionEnabled ? Math.max(0, lines.size() - 4000) : 0;
        // der Mirror soll den Datei-Inhalt als Vollsync bekommen
        ClientServerLogMirror.beginFullSync(sourceName);
        int fed = 0;
        for (int i = start; i < lines.size(); i++) {
            String line = lines.get(i);
            // Blank lines are skipped and not counted, so the returned count can be lower than the
            // number of lines in the range.
            if (line == null || line.isEmpty()) {
                continue;
            }
            ClientServerLogMirror.acceptRawLine(sourceName, line, null);
            fed++;
        }
        return fed;
    }

    private static int feedConfigs(Path root, Path gameDir) {
        Path cfgDir = root.resolve(CONFIG_SUBDIR).resolve(PURELOG_SUBDIR);
        Path filterFile = cfgDir.resolve(SERVER_FILTERS_FILE);
        Path settingsFile = cfgDir.resolve(SERVER_SETTINGS_FILE);
        // Defaults are written before reading so the reads below find them; if writing fails,
        // writeJson swallows the error, readIfExists returns null and that half of the payload is
        // skipped.
        if (!Files.isRegularFile(filterFile)) {
            writeDefaultServerFilters(filterFile);
        }
        if (!Files.isRegularFile(settingsFile)) {
            writeDefaultServerSettings(settingsFile);
        }
        String filterJson = readIfExists(filterFile);
        String settingsJson = readIfExists(settingsFile);
        // Einen kombinierten SYNC-Payload bauen, damit ClientServerMirror EINEN
        // Parse-Aufruf sieht. Filter- und Settings-Felder landen auf oberster Ebene.
        JsonObject merged = new JsonObject();
        merged.addProperty("version", 1);
        // Only these five filter keys are forwarded; any other key in the filter file, including
        // its own version, is dropped.
        if (filterJson != null) {
            JsonObject f = safeParseObject(filterJson);
            if (f != null) {
                copyIfPresent(f, merged, "mode");
                copyIfPresent(f, merged, "purelogMinimumLevel");
                copyIfPresent(f, merged, "allLogsOff");
                copyIfPresent(f, merged, "patterns");
                copyIfPresent(f, merged, "exceptions");
            }
        }
        int filterRules = 0;
        if (settingsJson != null) {
            JsonObject s = safeParseObject(settingsJson);
            if (s != null) {
                // Server* Felder extrahieren -> direkt in den SYNC-Payload mischen
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> key : s.entrySet()) {
                    // Every top-level settings key beginning with "server" is forwarded unchanged,
                    // which covers all keys written by writeDefaultServerSettings; none of the
                    // five filter keys starts with "server", so the two files cannot overwrite
                    // each other here.
                    if (key.getKey() != null && key.getKey().startsWith("server")) {
                        merged.add(key.getKey(), s.get(key.getKey()));
                    }
                }
            }
        }
        // The rule count is the size of patterns plus the size of exceptions, e.g. 3 patterns and
        // 2 exceptions give 5; the default filter file gives 0.
        if (merged.has("patterns") && merged.get("patterns").isJsonArray()) {
            filterRules += merged.getAsJsonArray("patterns").size();
        }
        if (merged.has("exceptions") && merged.get("exceptions").isJsonArray()) {
            filterRules += merged.getAsJsonArray("exceptions").size();
        }
        try {
            // Exceptions from applying the payload are swallowed, and the rule count is still
            // returned and recorded as if the sync succeeded.
            ClientServerMirror.applySync(merged.toString());
        } catch (Throwable ignored) {
            // ignore parse errors
        }
        return filterRules;
    }

    private static void copyIfPresent(JsonObject from, JsonObject to, String key) {
        if (from.has(key)) {
            to.add(key, from.get(key));
        }
    }

    /**
     * Returns null both for malformed JSON and for valid JSON whose root is not an object, such as
     * an array, so callers need only one null check.
     */
    private static JsonObject safeParseObject(String json) {
        try {
            //noinspection deprecation
            com.google.gson.JsonElement e = new JsonParser().parse(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String readIfExists(Path file) {
        try {
            if (file == null || !Files.isRegularFile(file)) {
                return null;
            }
            // The whole file is decoded as UTF-8; an IOException here, like a missing file, yields
            // null.
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The default is blacklist mode with empty pattern and exception lists, so a freshly created
     * file counts as zero rules.
     */
    private static void writeDefaultServerFilters(Path file) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("mode", "BLACKLIST");
        root.add("patterns", new JsonArray());
        root.add("exceptions", new JsonArray());
        writeJson(file, root);
    }

    private static void writeDefaultServerSettings(Path file) {
        // Values come from a freshly constructed ServerLogSettings, so these defaults follow that
        // class's own initial field values.
        ServerLogSettings s = new ServerLogSettings();
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("serverLatestLogEnabled", s.isServerLatestLogEnabled());
        root.addProperty("serverDebugLogEnabled", s.isServerDebugLogEnabled());
        root.addProperty("serverApplyFiltersToLogs", s.isServerApplyFiltersToLogs());
        root.addProperty("serverPurelogLogEnabled", s.isServerPurelogLogEnabled());
        root.addProperty("serverPurelogDebugEnabled", s.isServerPurelogDebugEnabled());
        root.addProperty("serverPurelogLogAppend", s.isServerPurelogLogAppend());
        root.addProperty("serverPurelogLogRotateDaily", s.isServerPurelogLogRotateDaily());
        root.addProperty("serverPurelogLogKeepDays", s.getServerPurelogLogKeepDays());
        root.addProperty("serverLatestLogBackfillEnabled", s.isServerLatestLogBackfillEnabled());
        root.addProperty("serverLogTimestampMillis", s.isServerLogTimestampMillis());
        root.addProperty("serverLogDetectionJarScanEnabled", s.isServerLogDetectionJarScanEnabled());
        root.addProperty("serverLogDetectionBackfillModEnabled", s.isServerLogDetectionBackfillModEnabled());
        root.addProperty("serverLogDetectionPseudoModsEnabled", s.isServerLogDetectionPseudoModsEnabled());
        root.addProperty("serverBackfillBlockify", s.isServerBackfillBlockify());
        com.google.gson.JsonArray pseudo = new com.google.gson.JsonArray();
        // Null and empty pseudo-mod names are left out of the written array.
        for (String pm : s.getServerPseudoMods()) {
            if (pm == null || pm.isEmpty()) continue;
            pseudo.add(pm);
        }
        root.add("serverPseudoMods", pseudo);
        root.addProperty("serverNotAusActive", s.isServerNotAusActive());
        root.addProperty("serverNotAusEnabled", s.isServerNotAusEnabled());
        root.addProperty("serverNotAusWindowMinutes", s.getServerNotAusWindowMinutes());
        root.addProperty("serverNotAusThreshold", s.getServerNotAusThreshold());
        root.addProperty("serverNotAusAppliesTo", s.getServerNotAusAppliesTo().name());
        writeJson(file, root);
    }

    private static void writeJson(Path file, JsonObject root) {
        try {
            // Parent folders are created so the first default write succeeds when config/purelog
            // does not exist yet; any IOException is ignored and leaves the file absent.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * Resets both mirrors even when nothing was loaded, so it also clears data that came from
     * other sources.
     */
    public static synchronized void unload() {
        ClientServerLogMirror.reset();
        ClientServerMirror.reset();
        loaded = false;
        lastLoadedLines = 0;
        lastLoadedFilterRules = 0;
    }

    /** Kurzbeschreibung des Ladezustands fuer Debug-Ausgaben. */
    public static String describe() {
        if (!loaded) {
            return "not loaded";
        }
        // Example output shape: "loaded from <root> lines=<n> filterRules=<m>", using the counters
        // from the last successful load.
        return "loaded from " + lastLoadedRoot
                + " lines=" + lastLoadedLines
                + " filterRules=" + lastLoadedFilterRules;
    }
}
