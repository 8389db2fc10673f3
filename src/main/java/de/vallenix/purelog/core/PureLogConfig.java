/*
 * Loads and saves PureLog's client and server filters and settings as pretty-printed JSON under
 * config/purelog of a game directory. Filter loads run through loadFilter, which parses valid JSON
 * into a fresh LogFilter; otherwise it runs FilterConfigRepair, writes a commented report next to
 * the file, and rewrites the active file with either the repaired filter or a blank one. Any load
 * that reads the file stores a SHA-256 hash of the file on the filter. Settings loads merge keys
 * into an object the caller supplies, with a default for each key, and settings saves rebuild the
 * whole file while keeping an existing devmode key. Server-side writes only happen on a dedicated
 * server and client settings are skipped there; profile templates from ProfileFilterLoader are
 * used both for orphan cleanup during parsing and by ensureProfileFiltersPresent.
 */
package de.vallenix.purelog.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebug;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON-Persistenz fuer PureLogs Client- und Server-Filter und -Settings.
 *
 * <p>Layout:
 *  <pre>&lt;gameDir&gt;/config/purelog/
 *    ├── settings.json         PureLog-eigene Client-Settings
 *    ├── filters.json          Client-Filter-Listen
 *    ├── profiles.json         Client-Profile
 *    ├── server_settings.json  Server-Settings
 *    ├── server_filters.json   Server-Filter-Listen
 *    └── server_whitelist.json Server-Whitelist
 *  </pre></p>
 *
 * <p>Filter-Schema:
 *  <pre>{
 *    "version": 1,
 *    "mode": "WHITELIST" | "BLACKLIST",
 *    "patterns":   [ { "value": "...", "regex": false, ... } ],
 *    "exceptions": [ ... ]
 *  }</pre></p>
 */
public final class PureLogConfig {

    /**
     * Subdirectory name below <gameDir>/config. dir() joins the two, so every file of this class
     * lives in <gameDir>/config/purelog.
     */
    public static final String DIR_NAME = "purelog";

    // Settings (PureLog-eigene Client-Configs)
    public static final String SETTINGS_FILE = "settings.json";
    public static final String FILTERS_FILE  = "filters.json";
    public static final String PROFILES_FILE = "profiles.json";
    /**
     * The "server_" prefix matters: saveLogSettings returns without writing for any file whose
     * name starts with it unless PureLog runs as a dedicated server.
     */
    public static final String SERVER_SETTINGS_FILE  = "server_settings.json";
    public static final String SERVER_FILTERS_FILE   = "server_filters.json";
    public static final String SERVER_WHITELIST_FILE = "server_whitelist.json";

    // Deprecated file names.
    @Deprecated public static final String CLIENT_FILE = "client_filters.json";
    /**
     * Holds the same name as SERVER_FILTERS_FILE, so the deprecated name and the current one point
     * at one file.
     */
    @Deprecated public static final String SERVER_FILE = "server_filters.json";
    @Deprecated public static final String SERVER_LOG_SETTINGS_FILE = "server_log_settings.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * TS has no spaces or colons, so it can go into backup file names. TS_HUMAN is used only for
     * the readable timestamp line in buildReport.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final DateTimeFormatter TS_HUMAN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Static-only utility; no instances.
     */
    private PureLogConfig() {}

    /**
     * Only resolves paths and creates nothing on disk. Writers call Files.createDirectories
     * themselves before writing.
     */
    private static Path dir(Path gameDir) {
        return gameDir.resolve("config").resolve(DIR_NAME);
    }

    // ----- Path helpers ------------------------------------------------------------------------

    public static Path clientSettingsPath(Path gameDir)     { return dir(gameDir).resolve(SETTINGS_FILE); }
    /**
     * Each of these helpers only resolves a path under dir(gameDir). None of them checks that the
     * file exists.
     */
    public static Path clientFiltersPath(Path gameDir)      { return dir(gameDir).resolve(FILTERS_FILE); }
    public static Path profilesPath(Path gameDir)           { return dir(gameDir).resolve(PROFILES_FILE); }
    public static Path serverSettingsPath(Path gameDir)     { return dir(gameDir).resolve(SERVER_SETTINGS_FILE); }
    public static Path serverFiltersPath(Path gameDir)      { return dir(gameDir).resolve(SERVER_FILTERS_FILE); }
    public static Path serverWhitelistPath(Path gameDir)    { return dir(gameDir).resolve(SERVER_WHITELIST_FILE); }

    // Deprecated aliases.
    @Deprecated public static Path clientPath(Path gameDir)             { return clientFiltersPath(gameDir); }
    /**
     * The deprecated aliases delegate to the current helpers, so old callers read and write the
     * same files as new ones.
     */
    @Deprecated public static Path serverPath(Path gameDir)             { return serverFiltersPath(gameDir); }
    @Deprecated public static Path serverLogSettingsPath(Path gameDir)  { return serverSettingsPath(gameDir); }

    // ----- File-Hash-Helper -------------------------------------------------------------------

    /**
     * Returns a SHA-256 hex string of the file contents (lowercase),
     * or {@code null} when the file doesn't exist or read fails.
     */
    public static String computeFileHash(Path file) {
        // Returns null for a null path or a missing file, so "no file" can be told apart from any
        // real hash. loadFilter stores this result as the filter's loaded hash.
        if (file == null || !Files.exists(file)) return null;
        try {
            // The whole file is read into memory before hashing.
            byte[] bytes = Files.readAllBytes(file);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(bytes);
            // SHA-256 gives 32 bytes, so the result is always 64 hex characters.
            return toHex(hash);
        } catch (IOException | NoSuchAlgorithmException ex) {
            // A read error and a missing algorithm both give null, the same result as a missing
            // file.
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        // Presized to two hex characters per byte.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first. The & 0xF removes the sign extension from the shift:
            // byte 0xAB (-85) >> 4 is 0xFFFFFFFA, masked to 0xA, so forDigit gives 'a'; the low
            // nibble 0xB gives 'b', and the pair is "ab".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    // ----- Filter (Modus + Eintraege) ----------------------------------------------------------

    /**
     * Loads Client filters. A missing file yields an empty BLACKLIST filter; broken JSON
     * is repaired where possible.
     */
    public static LogFilter loadClientFilter(Path gameDir) {
        // With a null locale, t() falls back to en_us for the text of any repair report.
        return loadClientFilter(gameDir, null);
    }

    /**
     * Locale-aware variant: when a broken file is repaired, the companion
     * report is written in the requested locale (e.g. {@code "de_de"}).
     */
    public static LogFilter loadClientFilter(Path gameDir, String locale) {
        // BLACKLIST is the mode used when the file is missing or holds no valid "mode" value.
        return loadFilter(clientFiltersPath(gameDir), LogFilter.Mode.BLACKLIST, locale);
    }

    /** Saves Client filters. */
    public static void saveClientFilter(Path gameDir, LogFilter filter) {
        // Unlike saveServerFilter, this write does not depend on client or server mode.
        saveFilter(clientFiltersPath(gameDir), filter);
    }

    /**
     * Loads Server filters. Defaults to an empty BLACKLIST when no file exists.
     */
    public static LogFilter loadServerFilter(Path gameDir) {
        // Same as the client variant but reads server_filters.json; a null locale gives en_us
        // report text.
        return loadServerFilter(gameDir, null);
    }

    /** Locale-aware variant for server-side repair reports. */
    public static LogFilter loadServerFilter(Path gameDir, String locale) {
        // BLACKLIST applies when the file is missing or its mode cannot be parsed.
        return loadFilter(serverFiltersPath(gameDir), LogFilter.Mode.BLACKLIST, locale);
    }

    /** Saves Server filters (dedicated server only). */
    public static void saveServerFilter(Path gameDir, LogFilter filter) {
        // server_filters.json is server-side data and is not written by Client sessions.
        if (!PureLog.isDedicatedServer()) return;
        // Reached only on a dedicated server; on a client this method does nothing.
        saveFilter(serverFiltersPath(gameDir), filter);
    }

    // ----- Client-Settings ---------------------------------------------------------------------

    /** Loads all Client-Settings in one merge into {@code out} (missing keys keep defaults). */
    public static void loadClientSettings(Path gameDir, LogSettings out) {
        // settings.json is client-side data; not loaded on a dedicated server.
        if (PureLog.isDedicatedServer()) return;
        // Merges into out. When settings.json does not exist, out keeps its current values and no
        // file is created.
        loadLogSettings(clientSettingsPath(gameDir), out);
    }

    /** Saves all Client-Settings (fully replacing the file). */
    public static void saveClientSettings(Path gameDir, LogSettings s) {
        // Same gate as loadClientSettings above.
        if (PureLog.isDedicatedServer()) return;
        // Rebuilds settings.json from s and keeps any devmode key already in the file (see
        // saveLogSettings).
        saveLogSettings(clientSettingsPath(gameDir), s);
    }

    // ----- LogSettings -------------------------------------------------------------------------

    /**
     * Loads all log settings in one merge into {@code out} (missing keys keep defaults).
     * Broken JSON is repaired or replaced by a default file.
     */
    @Deprecated
    public static void loadLogSettings(Path file, LogSettings out) {
        // A missing file returns with out unchanged and, unlike loadServerLogSettings, no default
        // file is written here.
        if (out == null || file == null || !Files.exists(file)) return;
        String raw;
        try {
            // Decoded as UTF-8, the same charset every writer in this class uses.
            raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            logWarn("Konnte Log-Settings nicht lesen: " + file + " - " + ex);
            return;
        }
        // Text that does not parse goes to repairLogSettingsFile, which writes a backup and then
        // either loads the repaired content into out or resets out to defaults.
        if (!isValidJson(raw)) {
            repairLogSettingsFile(file, out, raw);
            return;
        }
        try {
            // getAsJsonObject throws when the root is valid JSON but not an object, for example an
            // array. The catch below handles that and leaves out unchanged.
            JsonObject o = new JsonParser().parse(raw).getAsJsonObject();
            applyLogSettingsFromJson(o, out);
        } catch (Exception ex) {
            // Nicht lesbar: warnen und out auf den bisherigen Werten lassen.
            logWarn("Konnte Log-Settings nicht lesen: " + file + " - " + ex);
        }
    }

    /**
     * Writes all log settings (fully replacing the file; sidecar {@link #loadLogSettings}).
     * An existing devmode key in the file is carried over as-is.
     */
    @Deprecated
    public static void saveLogSettings(Path file, LogSettings s) {
        // A null file or settings object is a no-op.
        if (file == null || s == null) return;
        // Server-side files (server_*) are only written in server mode.
        try {
            // getFileName() is null for a root path; the empty string used then never matches the
            // "server_" prefix.
            String name = file.getFileName() == null ? "" : file.getFileName().toString();
            // For example, server_settings.json passed in during a client session returns here
            // without writing.
            if (name.startsWith("server_") && !PureLog.isDedicatedServer()) return;
        } catch (Throwable ignored) { }
        try {
            JsonObject root = new JsonObject();
            // Every file this class writes carries "version": 1.
            root.addProperty("version", 1);

            // All fields of s are written fresh, so keys that only existed in the old file are
            // dropped, except the devmode key handled next.
            applyLogSettingsToJson(root, s);

            // Reads the file before it is overwritten so the devmode key survives with its
            // original spelling; a file holding "devMode": true is written back as "devMode":
            // true.
            Object[] devModeInfo = readDevModeFromFile(file);
            if (devModeInfo != null) {
                boolean boolVal = (Boolean) devModeInfo[0];
                String keyName = (String) devModeInfo[1];
                root.addProperty(keyName, boolVal);
                // s is synced to the value on disk. The in-memory flag is never saved by itself:
                // with no devmode key in the file it is reset to false below.
                s.setDevMode(boolVal);
            } else {
                s.setDevMode(false);
            }

            // The whole file is replaced in one Files.write call.
            writeJsonAtomic(file, root);
        } catch (IOException ex) {
            // The warning key includes the path, so repeated write failures for the same file are
            // logged only once per process.
            warnOnce("saveLogSettings:" + file, "Konnte Log-Settings nicht schreiben: " + file + " - " + ex);
        }
    }

    /**
     * Reads the devmode field (key case-insensitive) from the existing file.
     * Returns {@code {Boolean value, String originalKey}}, or {@code null} when the file,
     * the key or a usable value is missing or the file cannot be parsed.
     */
    private static Object[] readDevModeFromFile(Path file) {
        // Missing file means there is no devmode to carry over.
        if (file == null || !Files.exists(file)) return null;
        try {
            String raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            // An empty or whitespace-only file has no devmode.
            if (raw == null || raw.trim().isEmpty()) return null;
            JsonElement root = new JsonParser().parse(raw);
            if (root == null || !root.isJsonObject()) return null;
            JsonObject obj = root.getAsJsonObject();
            // The first key matching "devmode" in any case decides; for example {"DEVMODE":
            // "true"} gives {true, "DEVMODE"}.
            for (Map.Entry<String, JsonElement> key : obj.entrySet()) {
                if (key.getKey() != null && key.getKey().equalsIgnoreCase("devmode")) {
                    JsonElement v = obj.get(key.getKey());
                    if (v != null && v.isJsonPrimitive()) {
                        JsonPrimitive prim = v.getAsJsonPrimitive();
                        Boolean boolVal;
                        // Strings go through Boolean.parseBoolean, so "TRUE" is true and "yes" is
                        // false; numbers are true when their int value is non-zero, so 2 is true
                        // and 0 is false.
                        if (prim.isBoolean()) boolVal = prim.getAsBoolean();
                        else if (prim.isString()) boolVal = Boolean.parseBoolean(prim.getAsString());
                        else if (prim.isNumber()) boolVal = prim.getAsInt() != 0;
                        else return null;
                        return new Object[]{ boolVal, key.getKey() };
                    }
                    // The key exists but holds an object, array or null; the search stops here and
                    // no later matching key is tried.
                    return null;
                }
            }
        } catch (Throwable ignored) { }
        // Read and parse failures are swallowed above, so any failure counts as "no devmode".
        return null;
    }

    /** Writes all current LogSettings fields into the JSON root (including sort state). */
    private static void applyLogSettingsToJson(JsonObject root, LogSettings s) {
        // The key names here must match those read in applyLogSettingsFromJson; a key renamed on
        // only one side quietly falls back to its default on the next load.
        root.addProperty("latestLogFileEnabled",    s.isLatestLogFileEnabled());
        root.addProperty("latestLogMemoryEnabled",  s.isLatestLogMemoryEnabled());
        root.addProperty("applyFiltersToLatestLog", s.isApplyFiltersToLatestLog());
        root.addProperty("purelogLogEnabled",       s.isPurelogLogEnabled());
        root.addProperty("purelogLogAppend",        s.isPurelogLogAppend());
        root.addProperty("purelogLogRotateDaily",   s.isPurelogLogRotateDaily());
        root.addProperty("purelogLogKeepDays",      s.getPurelogLogKeepDays());
        // Log-Reihenfolge neueste-oben.
        root.addProperty("reverseLogView",          s.isReverseLogView());
        // Zeitstempel mit Millisekunden.
        root.addProperty("logTimestampMillis",      s.isLogTimestampMillis());
        // PureLog-eigene Debug-Eintraege.
        root.addProperty("debugReportEnabled",      s.isDebugReportEnabled());
        // Enum values are saved by name(); the reading side trims, uppercases and falls back on
        // unknown names.
        root.addProperty("debugReportTarget",       s.getDebugReportTarget().name());
        // latest-Back-Fill + Summary-Bloecke.
        root.addProperty("latestLogBackfillEnabled", s.isLatestLogBackfillEnabled());
        root.addProperty("backfillBlockify",         s.isBackfillBlockify());
        // Mod-/Plugin-Name-Erkennung mit Pseudo-Mod-Liste.
        root.addProperty("logDetectionJarScanEnabled",        s.isLogDetectionJarScanEnabled());
        root.addProperty("logDetectionBackfillModEnabled",    s.isLogDetectionBackfillModEnabled());
        root.addProperty("logDetectionPseudoModsEnabled",     s.isLogDetectionPseudoModsEnabled());
        root.addProperty("liveModDerivation",                 s.isLiveModDerivation());
        // Null and empty pseudo-mod names are left out; the others keep their order.
        JsonArray pseudoArr = new JsonArray();
        for (String pm : s.getPseudoMods()) if (pm != null && !pm.isEmpty()) pseudoArr.add(pm);
        root.add("pseudoMods", pseudoArr);
        // Reduktions-Schalter.
        root.addProperty("serverLogsReduced",              s.isServerLogsReduced());
        root.addProperty("latestLogReductionEnabled",      s.isLatestLogReductionEnabled());
        root.addProperty("purelogLogReductionEnabled",     s.isPurelogLogReductionEnabled());
        root.addProperty("filterStoreReductionEnabled",    s.isFilterStoreReductionEnabled());
        root.addProperty("logSyncDebugEnabled",            s.isLogSyncDebugEnabled());
        // Live-Log-view-Schriftgroesse (Prozent).
        root.addProperty("logViewFontScalePct", s.getLogViewFontScalePct());
        // Live-Log-Listenlayout.
        root.addProperty("logDisplayLayout", s.getLogDisplayLayout().name());
        // Stored as a plain int; the reader uses 200 when the key is missing.
        root.addProperty("logTableMessageChars", s.getLogTableMessageChars());
        // UI-Modus-Settings.
        root.addProperty("uiMode",                              s.getUiMode().name());
        root.addProperty("uiModeAsked",                         s.isUiModeAsked());
        // Read back with a default of 1 when the key is missing.
        root.addProperty("activeProfileId",                     s.getActiveProfileId());
        root.addProperty("dashboardWindowMinutes",              s.getDashboardWindowMinutes());
        root.addProperty("filterListProfileStatusFilter",       s.getFilterListProfileStatusFilter().name());
        root.addProperty("filterListUserStatusFilter",          s.getFilterListUserStatusFilter().name());
        root.addProperty("rememberColumnSort",                  s.isRememberColumnSort());
        root.addProperty("persistDropdownSelections",           s.isPersistDropdownSelections());
        root.addProperty("top5ClientSource",                    s.getTop5ClientSource().name());
        root.addProperty("top5ServerSource", s.getTop5ServerSource().name());
        // Sort state.
        JsonObject sortObj = new JsonObject();
        // Each sort state entry becomes {"col": ..., "asc": ...} under its list key. On load these
        // entries are restored only when persistDropdownSelections is true.
        for (Map.Entry<String, LogSettings.SortEntry> e : s.getSortState().entrySet()) {
            JsonObject entry = new JsonObject();
        entry.addProperty("col", e.getValue().column);
        entry.addProperty("asc", e.getValue().ascending);
        sortObj.add(e.getKey(), entry);
        }
        // An empty sort state is still written, as an empty object.
        root.add("sortState", sortObj);
        // Client-Overlay.
        root.addProperty("overlayVisible",     s.isOverlayVisible());
        root.addProperty("overlayAnchor",      s.getOverlayAnchor().name());
        root.addProperty("overlayPosX",        s.getOverlayPosX());
        root.addProperty("overlayPosY",        s.getOverlayPosY());
        root.addProperty("overlayTextColor",   s.getOverlayTextColor());
        // Overlay-Zeitfenster + Transparenz.
        root.addProperty("overlayWindowMinutes", s.getOverlayWindowMinutes());
        root.addProperty("overlayTransparency", s.getOverlayTransparency());
        // Overlay-Quelle.
        root.addProperty("overlaySource", s.getOverlaySource().name());
        // Overlay-Schriftgroesse (Prozent).
        root.addProperty("overlayFontScalePct", s.getOverlayFontScalePct());
        // Client-Overlay Filtertreffer anzeigen.
        root.addProperty("overlayClientShowFilterHits", s.isOverlayClientShowFilterHits());
        // Written with the client overlay values. The reader defaults it to false and the window
        // and threshold to 2 and 5000.
        root.addProperty("notAusActive",      s.isNotAusActive());
        // Not-Aus-Zeitfenster und Schwelle.
        root.addProperty("notAusWindowMinutes", s.getNotAusWindowMinutes());
        root.addProperty("notAusThreshold",   s.getNotAusThreshold());
        // Server-Overlay.
        root.addProperty("overlayServerVisible",     s.isOverlayServerVisible());
        // The server overlay mirrors the client overlay keys with an "overlayServer" prefix.
        root.addProperty("overlayServerAnchor",      s.getOverlayServerAnchor().name());
        root.addProperty("overlayServerPosX",        s.getOverlayServerPosX());
        root.addProperty("overlayServerPosY",        s.getOverlayServerPosY());
        root.addProperty("overlayServerTextColor",   s.getOverlayServerTextColor());
        root.addProperty("overlayServerWindowMinutes", s.getOverlayServerWindowMinutes());
        root.addProperty("overlayServerTransparency",  s.getOverlayServerTransparency());
        root.addProperty("overlayServerSource",      s.getOverlayServerSource().name());
        // The last value written; no devmode key is produced by this method.
        root.addProperty("overlayServerFontScalePct",  s.getOverlayServerFontScalePct());
    }

    /**
     * A missing key or a non-primitive value gives def. getAsBoolean parses any non-boolean
     * primitive as text, so the string "true" is true but the number 1 reads as false, unlike
     * readBoolCaseInsensitive.
     */
    private static boolean boolOr(JsonObject o, String key, boolean def) {
        try {
            if (!o.has(key) || !o.get(key).isJsonPrimitive()) return def;
            return o.get(key).getAsBoolean();
        } catch (Throwable t) { return def; }
    }

    /**
     * Liest einen Boolean mit case-insensitivem Key (z.B. devmode/devMode/DEVMODE);
     * akzeptiert Boolean, String und Zahl, sonst {@code def}.
     */
    private static boolean readBoolCaseInsensitive(JsonObject o, String key, boolean def) {
        // The first key that matches ignoring case decides the result. When that key holds a
        // non-primitive, def is returned at once and later keys are not checked.
        try {
            if (o == null || key == null) return def;
            for (Map.Entry<String, JsonElement> k : o.entrySet()) {
                if (k.getKey() == null) continue;
                if (!k.getKey().equalsIgnoreCase(key)) continue;
                JsonElement v = o.get(k.getKey());
                if (v == null || !v.isJsonPrimitive()) return def;
                JsonPrimitive prim = v.getAsJsonPrimitive();
                if (prim.isBoolean()) return prim.getAsBoolean();
                if (prim.isString()) return Boolean.parseBoolean(prim.getAsString());
                // Numbers count by their int value, so 1 is true and 0 is false; other primitives
                // give def.
                if (prim.isNumber()) return prim.getAsInt() != 0;
                return def;
            }
            return def;
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * String primitives holding digits are accepted, so "12" gives 12. A non-numeric string such
     * as "abc" throws, and the catch returns def.
     */
    private static int intOr(JsonObject o, String key, int def) {
        try {
            if (!o.has(key) || !o.get(key).isJsonPrimitive()) return def;
            return o.get(key).getAsInt();
        } catch (Throwable t) { return def; }
    }

    /**
     * Non-string primitives come back as text; a boolean true yields "true".
     */
    private static String strOr(JsonObject o, String key, String def) {
        try {
            if (!o.has(key) || !o.get(key).isJsonPrimitive()) return def;
            return o.get(key).getAsString();
        } catch (Throwable t) { return def; }
    }

    /**
     * Same pattern as intOr for long values: a missing, non-primitive or unparsable value gives
     * def.
     */
    private static long objLong(JsonObject o, String key, long def) {
        try {
            if (!o.has(key) || !o.get(key).isJsonPrimitive()) return def;
            return o.get(key).getAsLong();
        } catch (Throwable t) { return def; }
    }

    /** Schreibt das JSON pretty-printed direkt in die Datei, mit Blackbox-Trace pro Schritt. */
    private static void writeJsonAtomic(Path file, JsonObject root) throws IOException {
        // Every step emits a trace, so the last trace shows how far a write got if it stops part
        // way.
        blackbox("writeJsonAtomic ENTER file=" + file);
        // The parent directories are created on every write, so a first save on a fresh game
        // directory works.
        Files.createDirectories(file.getParent());
        blackbox("writeJsonAtomic dirs-ok file=" + file);
        byte[] bytes = GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
        blackbox("writeJsonAtomic json-built bytes=" + bytes.length);
        // Files.write with default options creates the file or truncates and overwrites it in
        // place.
        Files.write(file, bytes);
        blackbox("writeJsonAtomic EXIT file=" + file);
    }

    /**
     * Lokaler Blackbox-Trace in das PureLog-Debug-Log: zeigt, welche Datei zuletzt
     * geschrieben wurde.
     */
    private static void blackbox(String msg) {
        // Any failure in debug logging is swallowed, so tracing never interrupts the write it
        // traces.
        try {
            PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG,
                    "DEBUG-DEV", "purelog", Thread.currentThread().getName(),
                    "PureLog/Blackbox", msg, true);
        } catch (Throwable ignored) {}
    }

    // ----- Simulation: PureLog-eigene Debug-Flags --------------------------------------------

    /**
     * Liest die Simulations-Flags aus settings.json (Zugriffsstufe, Server-Logdatei,
     * Server-Debug-Logging). Geschrieben werden sie von dieser Klasse nicht.
     */
    public static void loadSimulation(Path gameDir, SimulationState sim) {
        // Without a target object there is nothing to fill.
        if (sim == null) return;
        Path file = clientSettingsPath(gameDir);
        // A missing settings.json leaves sim unchanged.
        if (!Files.exists(file)) return;
        try {
            String raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            // Invalid JSON is ignored quietly; this method makes no repair attempt and writes no
            // backup.
            if (!isValidJson(raw)) return;
            JsonElement root = new JsonParser().parse(raw);
            if (root == null || !root.isJsonObject()) return;
            JsonObject o = root.getAsJsonObject();
            // Format mit Stufe-Enum.
            if (o.has("simulateAccessLevel") && o.get("simulateAccessLevel").isJsonPrimitive()) {
                // The value is uppercased before valueOf, so "admin" becomes ADMIN; unknown names
                // set NONE instead of keeping the previous level.
                String v = o.get("simulateAccessLevel").getAsString();
                try { sim.setAccessLevel(SimulationState.AccessLevel.valueOf(v.toUpperCase())); }
                catch (IllegalArgumentException ignored) {
                    sim.setAccessLevel(SimulationState.AccessLevel.NONE);
                }
            }
            // Altes Boolean `simulateServerAdmin`: true -> ADMIN, false -> NONE.
            else if (o.has("simulateServerAdmin") && o.get("simulateServerAdmin").isJsonPrimitive()) {
                // The old boolean key is read only when simulateAccessLevel is missing or not a
                // primitive.
                boolean old = o.get("simulateServerAdmin").getAsBoolean();
                sim.setAccessLevel(old
                        ? SimulationState.AccessLevel.ADMIN
                        : SimulationState.AccessLevel.NONE);
            }
            // Gespeicherte Server-Logdatei.
            if (o.has("simulateServerLogFile") && o.get("simulateServerLogFile").isJsonPrimitive()) {
                // The string is handed to ServerLogFile.fromString without any check here.
                sim.setServerLogFile(ServerLogFile.fromString(
                        o.get("simulateServerLogFile").getAsString()));
            }
            // Server-Debug-Switch.
            if (o.has("serverDebugLogging") && o.get("serverDebugLogging").isJsonPrimitive()) {
                // The flag is set only when the key is present; otherwise sim keeps its current
                // value.
                sim.setServerDebugLogging(o.get("serverDebugLogging").getAsBoolean());
            }
        } catch (IOException ex) {
            // Only IOException is caught here; exceptions thrown by the JSON getters are passed on
            // to the caller.
            System.err.println("[PureLog] Konnte Simulation-Flags nicht lesen: " + ex);
        }
    }

    /**
     * Speichert nur die Client-Filter; {@code sim} dient lediglich als Null-Gate,
     * Simulations-Flags werden nicht geschrieben.
     */
    public static void saveSimulation(Path gameDir, SimulationState sim, LogFilter filter) {
        // sim is only checked for null; only the client filter is written.
        if (sim == null) return;
        saveFilter(clientFiltersPath(gameDir), filter);
    }

    /** Aggregation of skip reasons during one file load. */
    private static final class LoadReport {
        /**
         * skipped counts every rejected item. reasons keeps only the first five, and reportSkipped
         * appends "; ..." when the count is higher.
         */
        int skipped = 0;
        final List<String> reasons = new ArrayList<>();
        /**
         * Set when {@link PureLogConfig#parseIntoFilter} removed or converted orphan overrides.
         * Triggers a re-save so filters.json matches the in-memory filter.
         */
        boolean cleanedAny = false;
        void skip(String reason) {
            skipped++;
            // For example, seven skips give skipped = 7 and five stored reasons.
            if (reasons.size() < 5) reasons.add(reason);
        }
    }

    private static LogFilter loadFilter(Path file, LogFilter.Mode defaultMode, String locale) {
        // The default mode is set before any I/O, so every early return below hands back a usable
        // filter.
        LogFilter filter = new LogFilter();
        filter.setMode(defaultMode);
        // A missing file is not created and no loaded hash is set.
        if (!Files.exists(file)) return filter;
        String raw;
        try {
            raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            logWarn("Konnte Filter-Config nicht lesen: " + file + " - " + ex);
            // A read failure returns the empty default filter and leaves the file untouched.
            return filter;
        }
        // Quick sanity check: valid JSON?
        boolean validJson = isValidJson(raw);
        if (validJson) {
            // Entries that failed validation during parse are reported as a warning.
            LoadReport report = parseIntoFilter(filter, raw);
            reportSkipped(file, report);
            // Orphan overrides were transformed/removed during parse; flush the cleaned filter to disk.
            if (report.cleanedAny) saveFilter(file, filter);
            // Pin the persisted-state hash so later saves can detect disk-side modifications.
            filter.setLoadedHash(computeFileHash(file));
            return filter;
        }
        // Broken JSON -> auto-repair mode.
        FilterConfigRepair.Result repair = FilterConfigRepair.repair(raw);
        if (repair.ok) {
            // Parses the repaired text into the same filter. A cleanup flag needs no separate save
            // here, because saveFilter below rewrites the file anyway.
            LoadReport report = parseIntoFilter(filter, repair.repairedText);
            // Write a report plus the ORIGINAL broken content as <name>_broken_<ts>.json before
            // overwriting the active file with the repaired JSON.
            Path backup = file.resolveSibling(stripJsonSuffix(file.getFileName().toString())
                    + "_broken_" + now() + ".json");
            // The report is saved as <name>_broken_<ts>.json, so filters.json gives
            // filters_broken_<ts>.json. A second repair in the same second reuses that name and
            // replaces the earlier report.
            try {
                // The report ends with the original broken text. The skipped count is passed as
                // the number buildReport prints on its "Duplicates removed" line.
                Files.write(backup, buildReport(repair, file, locale, raw.length(), raw, report.skipped)
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException io) {
                logWarn("Konnte Original-Kopie nicht schreiben: " + backup + " - " + io);
            }
            // The warning is logged even when writing the backup failed; the backup path in the
            // message may then not exist.
            logWarn("WARNUNG: " + file + " war beschaedigt und wurde repariert (" + repair.detail + "). Original gesichert unter " + backup);
            // Re-write the active file with the cleaned content.
            saveFilter(file, filter);
            reportSkipped(file, report);
            // Hashes the rewritten file, or the old broken file if saveFilter could not write.
            filter.setLoadedHash(computeFileHash(file));
            return filter;
        }
        // Repair impossible -> Original als <name>_corrupted_<ts>.json sichern, leere Datei anlegen.
        Path corrupted = file.resolveSibling(stripJsonSuffix(file.getFileName().toString())
                + "_corrupted_" + now() + ".json");
        // The unrepairable original goes into <name>_corrupted_<ts>.json with the report; 0 is
        // passed for the skipped count because nothing was parsed.
        try {
            Files.write(corrupted, buildReport(repair, file, locale, raw.length(), raw, 0)
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException io) {
            logWarn("Konnte corrupted-Kopie nicht schreiben: " + corrupted + " - " + io);
        }
        try {
            // Overwrite with a minimal blank filter so PureLog starts clean.
            JsonObject empty = new JsonObject();
            // The blank file uses the default mode and empty lists, matching the filter returned
            // below.
            empty.addProperty("version", 1);
            empty.addProperty("mode", defaultMode.name());
            empty.add("patterns", new JsonArray());
            empty.add("exceptions", new JsonArray());
            // Written directly and without creating directories; the directory must exist, since
            // the file was just read from it.
            Files.write(file, GSON.toJson(empty).getBytes(StandardCharsets.UTF_8));
        } catch (IOException io) {
            logWarn("Konnte leere Ersatzdatei nicht schreiben: " + file + " - " + io);
        }
        logWarn("WARNUNG: " + file + " konnte nicht repariert werden (" + repair.detail + "). Original gesichert unter " + corrupted + ". Neue leere Datei angelegt.");
        // The returned filter matches the blank file, and its hash is taken from that file.
        filter.setLoadedHash(computeFileHash(file));
        return filter;
    }

    /** Logs the count/reasons of entries skipped during JSON load. */
    private static void reportSkipped(Path file, LoadReport report) {
        // Nothing is logged when no entries were skipped.
        if (report.skipped > 0) {
            logWarn("WARNUNG: " + report.skipped + " ungueltige Eintraege in "
                    + file + " uebersprungen. Grund(e): " + String.join("; ", report.reasons)
                    + (report.skipped > report.reasons.size() ? "; ..." : ""));
        }
    }

    /**
     * Any throwable counts as invalid; the text is parsed only to check it, and the result is
     * thrown away.
     */
    private static boolean isValidJson(String s) {
        try {
            new JsonParser().parse(s);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Fills {@code filter} from the JSON text; the report holds skipped entries and the cleanup flag. */
    private static LoadReport parseIntoFilter(LogFilter filter, String sourceJson) {
        // The report always comes back, even after an exception, with whatever was counted so far.
        LoadReport report = new LoadReport();
        try {
            JsonElement root = new JsonParser().parse(sourceJson);
            // A valid JSON root that is not an object, such as an array, adds nothing and counts
            // no skip; the filter keeps its defaults.
            if (!root.isJsonObject()) return report;
            JsonObject obj = root.getAsJsonObject();
            if (obj.has("mode") && obj.get("mode").isJsonPrimitive()) {
                try {
                    // valueOf is case-sensitive: "blacklist" is recorded as a skip and the default
                    // mode stays.
                    filter.setMode(LogFilter.Mode.valueOf(obj.get("mode").getAsString()));
                } catch (IllegalArgumentException ignored) {
                    report.skip("mode=" + obj.get("mode").getAsString());
                }
            }
            // Accept both `purelogMinimumLevel` and `minimumLevel`; `purelogMinimumLevel` wins
            // when both are present.
            String minLevelKey = obj.has("purelogMinimumLevel") ? "purelogMinimumLevel"
                    : obj.has("minimumLevel") ? "minimumLevel" : null;
            // purelogMinimumLevel wins when present. If it holds a non-primitive, minimumLevel is
            // not tried, so {"purelogMinimumLevel": {}, "minimumLevel": "WARN"} sets no level;
            // names are case-sensitive here.
            if (minLevelKey != null && obj.get(minLevelKey).isJsonPrimitive()) {
                try {
                    filter.setPurelogMinimumLevel(
                            LogLevel.valueOf(obj.get(minLevelKey).getAsString()));
                } catch (IllegalArgumentException ignored) {
                    report.skip(minLevelKey + "=" + obj.get(minLevelKey).getAsString());
                }
            }
            // allLogsOff is set only when the key exists; otherwise the LogFilter value stays as
            // it is.
            if (obj.has("allLogsOff") && obj.get("allLogsOff").isJsonPrimitive()) {
                filter.setAllLogsOff(obj.get("allLogsOff").getAsBoolean());
            }
            // Patterns are added before exceptions, in file order; each element goes through
            // addEntry, where LogFilter decides about duplicates.
            if (obj.has("patterns") && obj.get("patterns").isJsonArray()) {
                for (JsonElement e : obj.getAsJsonArray("patterns")) {
                    addEntry(filter, e, false, report);
                }
            }
            if (obj.has("exceptions") && obj.get("exceptions").isJsonArray()) {
                for (JsonElement e : obj.getAsJsonArray("exceptions")) {
                    addEntry(filter, e, true, report);
                }
            }
            // Parse-time orphan-override cleanup against the profile templates; without it
            // filters.json would keep dangling overrides.
            List<ProfileFilterLoader.ProfileTemplate> templates = ProfileFilterLoader.loadAll();
            // Runs after every entry is loaded, so orphan checks see the complete filter against
            // the current templates.
            int cleaned = filter.cleanupOrphanOverrides(templates);
            if (cleaned > 0) {
                report.cleanedAny = true;
                logInfo("Filter-Config bereinigt: " + cleaned + " verwaiste Override(s) entfernt/umgewandelt.");
            }
        } catch (Exception ex) {
            logWarn("Konnte Filter-Config nicht parsen - " + ex);
        }
        return report;
    }

    /**
     * Accepts two shapes: an old-style plain string or an object with "value". Everything else is
     * counted as a skip.
     */
    private static void addEntry(LogFilter filter, JsonElement e, boolean asException, LoadReport report) {
        // null entries are counted as skipped.
        if (e == null || e.isJsonNull()) {
            report.skip("null");
            return;
        }
        // Legacy-Plain-String: keine Profil-id-Zugehoerigkeit.
        if (e.isJsonPrimitive()) {
            // Numbers and booleans in the arrays are rejected; only strings count as old-style
            // entries.
            if (!e.getAsJsonPrimitive().isString()) { report.skip("primitive not string"); return; }
            String v = e.getAsString();
            if (v == null || v.isEmpty()) { report.skip("empty value"); return; }
            // Old-style strings become non-regex entries with no level, mod or profile ids.
            LogFilter.AddResult r = asException
                    ? filter.addException(v, false, null, null, null, true)
                    : filter.addPattern(v, false, null, null, null, true);
            // Only INVALID counts as a skip; duplicates and other results do not.
            if (r == LogFilter.AddResult.INVALID) report.skip("invalid: " + shorten(v));
            return;
        }
        if (!e.isJsonObject()) {
            report.skip("unknown type: " + e.getClass().getSimpleName());
            return;
        }
        JsonObject o = e.getAsJsonObject();
        // "value" must be a string primitive, so {"value": 5} is skipped. Unlike the plain-string
        // form, an empty value is not rejected here; LogFilter decides.
        if (!o.has("value") || !o.get("value").isJsonPrimitive() || !o.getAsJsonPrimitive("value").isString()) {
            report.skip("value missing/typed wrong");
            return;
        }
        String v = o.get("value").getAsString();
            // Only a real JSON boolean true makes the entry a regex; the string "true" leaves it
            // an exact match.
            boolean regex = o.has("regex") && o.get("regex").isJsonPrimitive()
                    && o.getAsJsonPrimitive("regex").isBoolean() && o.get("regex").getAsBoolean();
            LogLevel level = null;
            if (o.has("level") && o.get("level").isJsonPrimitive()) {
                String lv = o.get("level").getAsString();
                // Empty and "-" mean no level. Other names are uppercased, so "warn" works; an
                // unknown name is counted as a skip, but the entry is still added with no level.
                if (lv != null && !lv.isEmpty() && !"-".equals(lv)) {
                    try { level = LogLevel.valueOf(lv.toUpperCase()); }
                    catch (IllegalArgumentException ignored) {
                        // Unknown level -> don't drop the row, just drop the level.
                        report.skip("level=" + lv);
                    }
                }
            }
            String mod = null;
            if (o.has("mod") && o.get("mod").isJsonPrimitive()) {
                String md = o.get("mod").getAsString();
                // As with level, an empty string or "-" means no mod.
                if (md != null && !md.isEmpty() && !"-".equals(md)) mod = md;
            }
            List<Integer> profileIds = readProfileIds(o);
            // profileOverridesDefault-Flag, Default false.
            boolean profileOverridesDefault = readBoolCaseInsensitive(o, "profileOverridesDefault", false);
            // active-Flag, Default true (Eintraege ohne `active`-Key bleiben aktiv).
            boolean active = readBoolCaseInsensitive(o, "active", true);
            // The entry is added even when the level was dropped above.
            LogFilter.AddResult r = asException
                        ? filter.addException(v, regex, level, mod, profileIds, active, profileOverridesDefault)
                        : filter.addPattern(v, regex, level, mod, profileIds, active, profileOverridesDefault);
            if (r == LogFilter.AddResult.INVALID) {
                report.skip("invalid " + (regex ? "regex" : "exact") + ": " + shorten(v));
            }
            // Andere Ergebnisse (z.B. Duplikate) zaehlen nicht als "skipped".
    }

    /**
     * Values over 40 characters are cut for log reasons; a 50-character value becomes its first 40
     * characters plus "...".
     */
    private static String shorten(String s) {
        if (s == null) return "";
        return s.length() <= 40 ? s : s.substring(0, 40) + "...";
    }

    /**
     * Reads the profile ids from the first key named profileIds/profileId/id (case-insensitive):
     * primitive int, primitive string (comma-separated or single), or JsonArray.
     * Returns positive ids, deduplicated and sorted.
     */
    private static List<Integer> readProfileIds(JsonObject o) {
        // A null object gives an empty list.
        if (o == null) return Collections.emptyList();
        // The set removes duplicate ids; the order is fixed by the sort at the end.
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> key : o.entrySet()) {
            if (key.getKey() == null) continue;
            String k = key.getKey().toLowerCase(Locale.ROOT);
            // The key is matched ignoring case against three names, so "ProfileIds", "profileId"
            // and "ID" all qualify.
            if (!k.equals("profileids") && !k.equals("id") && !k.equals("profileid")) continue;
            JsonElement v = o.get(key.getKey());
            // A null value moves on to the next key, so a null "id" still lets a later
            // "profileIds" be read.
            if (v == null || v.isJsonNull()) continue;
            if (v.isJsonPrimitive()) {
                JsonPrimitive prim = v.getAsJsonPrimitive();
                // A numeric id goes through getAsInt and is then tokenized like text, so 3 becomes
                // "3".
                if (prim.isString()) addIdTokens(ids, prim.getAsString());
                else if (prim.isNumber()) addIdTokens(ids, String.valueOf(prim.getAsInt()));
            } else if (v.isJsonArray()) {
                for (JsonElement e : v.getAsJsonArray()) {
                    if (e == null || !e.isJsonPrimitive()) continue;
                    JsonPrimitive prim = e.getAsJsonPrimitive();
                    if (prim.isString()) addIdTokens(ids, prim.getAsString());
                    else if (prim.isNumber()) addIdTokens(ids, String.valueOf(prim.getAsInt()));
                }
            }
            // Only the first non-null matching key is used, even when it gave no valid ids.
            break;
        }
        List<Integer> out = new ArrayList<>(ids);
        // Sorted ascending; for example "3, 1,3,x,-2" yields [1, 3].
        Collections.sort(out);
        return out;
    }

    private static void addIdTokens(Set<Integer> ids, String raw) {
        if (raw == null) return;
        // Splitting on commas gives tokens that are trimmed; empty tokens such as the one in
        // "1,,2" are skipped.
        for (String tok : raw.split(",")) {
            if (tok == null) continue;
            String t = tok.trim();
            if (t.isEmpty()) continue;
            try {
                int n = Integer.parseInt(t);
                // Zero and negative ids are dropped; numbers too large for an int throw
                // NumberFormatException and are skipped as well.
                if (n > 0) ids.add(n);
            } catch (NumberFormatException ignore) {
                // skip junk
            }
        }
    }

    /** Writes mode, minimum level, allLogsOff and all entries of {@code filter} to {@code file}. */
    private static void saveFilter(Path file, LogFilter filter) {
        // Only IOException is caught; the directory is created first so a first save works.
        try {
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            // The mode is always written, so a reload restores it even when it equals the default.
            root.addProperty("mode", filter.mode().name());
            // Only persist the minimum level if non-null.
            LogLevel minLevel = filter.purelogMinimumLevel();
            // A null minimum level is left out, and the loader then leaves the filter's level
            // unset.
            if (minLevel != null) root.addProperty("purelogMinimumLevel", minLevel.name());
            // Written only when true; a missing key leaves the LogFilter value on load.
            if (filter.isAllLogsOff()) root.addProperty("allLogsOff", true);
            root.add("patterns", patternArray(filter.patterns()));
            root.add("exceptions", patternArray(filter.exceptions()));
            // The whole file is replaced; keys that exist only on disk are lost.
            writeJsonAtomic(file, root);
        } catch (IOException ex) {
            logWarn("Konnte Filter-Config nicht schreiben: " + file + " - " + ex);
        }
    }

    /**
     * Each entry becomes one object; optional fields are left out so the loader's defaults apply.
     */
    private static JsonArray patternArray(List<LogFilter.FilterPattern> patterns) {
        JsonArray arr = new JsonArray();
        for (LogFilter.FilterPattern p : patterns) {
            JsonObject o = new JsonObject();
            // The text as originally entered, not any compiled form.
            o.addProperty("value", p.original());
            o.addProperty("regex", p.isRegex());
            // null/empty -> kein Feld.
            if (p.level() != null) o.addProperty("level", p.level().name());
            if (p.mod() != null && !p.mod().isEmpty()) o.addProperty("mod", p.mod());
            // Profile ids - write only when non-empty.
            if (!p.profileIds().isEmpty()) o.addProperty("profileIds", joinIds(p.profileIds()));
            // profileOverridesDefault-Flag nur persistieren wenn aktiv.
            if (p.isProfileOverridesDefault()) o.addProperty("profileOverridesDefault", true);
            // active-Flag immer schreiben.
            o.addProperty("active", p.active());
            arr.add(o);
        }
        return arr;
    }

    /** Comma-joined profile ids for the JSON file (e.g. {@code "1,2,3"}). */
    private static String joinIds(List<Integer> ids) {
        // Null ids are skipped; an empty list yields "".
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Integer id : ids) {
            if (id == null) continue;
            if (!first) sb.append(',');
            sb.append(id);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Stellt sicher, dass jeder Eintrag aus den Profil-Vorlagen
     * ({@link ProfileFilterLoader#loadAll()}) im Filter existiert. Fehlende Eintraege
     * werden ergaenzt, vorhandene nie angetastet. Idempotent (identische Eintraege
     * werden nicht doppelt angelegt).
     *
     * @param wasFreshInstall true = Template-Eintraege fuer Profil 1 werden sofort
     *        aktiv angelegt; sonst bleiben neue Eintraege inaktiv.
     * @return Anzahl frisch ergaenzter Eintraege.
     */
    public static int ensureProfileFiltersPresent(LogFilter filter, boolean wasFreshInstall) {
        // A null filter adds nothing.
        if (filter == null) return 0;
        List<ProfileFilterLoader.ProfileTemplate> templates = ProfileFilterLoader.loadAll();
        // Without templates the filter is left untouched.
        if (templates.isEmpty()) return 0;
        int added = 0;
        for (ProfileFilterLoader.ProfileTemplate t : templates) {
            // Genau ein Eintrag pro Vorlage; bereits vorhanden = nichts tun.
            List<LogFilter.FilterPattern> existing = t.isException()
                    ? filter.exceptions() : filter.patterns();
            // The match ignores profile ids and active, so a user entry with the same value, regex
            // flag, level and mod also keeps the template from being added.
            boolean present = containsIdentical(existing, t.value(), t.isRegex(), t.level(), t.mod());
            if (present) continue;
            // Frischinstallation -> Vorlagen fuer Profil 1 sofort aktiv; alles andere inaktiv.
            boolean active = wasFreshInstall && t.profileIds().contains(1);
            LogFilter.AddResult r = t.isException()
                    ? filter.addException(t.value(), t.isRegex(), t.level(), t.mod(),
                                          t.profileIds(), active, false)
                    : filter.addPattern(t.value(), t.isRegex(), t.level(), t.mod(),
                                        t.profileIds(), active, false);
            // Only ADDED counts; an entry that LogFilter itself rejects does not add to the total.
            if (r == LogFilter.AddResult.ADDED) added++;
        }
        return added;
    }

    /** Identitaet nach value (case-insensitive) + regex + level + mod. */
    private static boolean containsIdentical(List<LogFilter.FilterPattern> list, String value,
                                             boolean regex, LogLevel level, String mod) {
        // An empty list contains nothing, so the template gets added.
        if (list == null || list.isEmpty()) return false;
        // A null template value is compared as the empty string.
        String vNorm = value == null ? "" : value;
        // Only the template's mod is normalized: an empty string counts as no mod. An existing
        // entry whose mod is "" matches neither null nor a non-empty mod.
        String mNorm = (mod == null || mod.isEmpty()) ? null : mod;
        for (LogFilter.FilterPattern p : list) {
            if (p.isRegex() != regex) continue;
            // Levels must be equal, with null matching only null.
            if (p.level() != level) continue;
            // Values compare ignoring case, so "Foo" matches an existing "foo".
            if (!p.original().equalsIgnoreCase(vNorm)) continue;
            String pm = p.mod();
            if (pm == null && mNorm == null) return true;
            if (pm != null && mNorm != null && pm.equalsIgnoreCase(mNorm)) return true;
        }
        return false;
    }

    // ----- ServerLogSettings -----------------------------------------------------------------

    /** Loads the Server-log settings into {@code out}. Missing file -> write the current values instead. */
    public static void loadServerLogSettings(Path gameDir, ServerLogSettings out) {
        // A null argument is a no-op.
        if (gameDir == null || out == null) return;
        Path file = serverSettingsPath(gameDir);
        // With no file, the current values are saved. On a client saveServerLogSettings returns at
        // once, so no file appears and out stays as it was.
        if (!Files.exists(file)) {
            // First read: write the current values via the save path (dedicated server only).
            saveServerLogSettings(gameDir, out);
            return;
        }
        try {
            String raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            // Invalid JSON is skipped quietly; unlike client settings there is no repair and no
            // backup.
            if (!isValidJson(raw)) return;
            JsonObject o = new JsonParser().parse(raw).getAsJsonObject();
            // Tries serverLatestLogEnabled first, then the older latestLogEnabled, then false; a
            // file with only "latestLogEnabled": true gives true.
            out.setServerLatestLogEnabled(boolOr(o, "serverLatestLogEnabled", boolOr(o, "latestLogEnabled", false)));
            out.setServerDebugLogEnabled(boolOr(o, "serverDebugLogEnabled", false));
            // Same chain: serverApplyFiltersToLogs, then applyFiltersToLatestLog, then true.
            out.setServerApplyFiltersToLogs(boolOr(o, "serverApplyFiltersToLogs", boolOr(o, "applyFiltersToLatestLog", true)));
            out.setServerPurelogLogEnabled(boolOr(o, "serverPurelogLogEnabled", true));
            // PureLog Debug master toggle (default OFF).
            out.setServerPurelogDebugEnabled(boolOr(o, "serverPurelogDebugEnabled", false));
            // Log rotation/append/keep-days (default: no append, no rotation, 14 days).
            out.setServerPurelogLogAppend(boolOr(o, "serverPurelogLogAppend", false));
            out.setServerPurelogLogRotateDaily(boolOr(o, "serverPurelogLogRotateDaily", false));
            // The keep-days value is not range-checked here; a missing or non-numeric value gives
            // 14.
            out.setServerPurelogLogKeepDays(intOr(o, "serverPurelogLogKeepDays", 14));
            // latest-back-fill; default ON.
            out.setServerLatestLogBackfillEnabled(boolOr(o, "serverLatestLogBackfillEnabled", true));
            // Millisecond timestamps (default true).
            out.setServerLogTimestampMillis(boolOr(o, "serverLogTimestampMillis", true));
            // Mod-/Plugin-Name-Erkennung mit Pseudo-Mod-Liste.
            out.setServerLogDetectionJarScanEnabled(boolOr(o, "serverLogDetectionJarScanEnabled", true));
            out.setServerLogDetectionBackfillModEnabled(boolOr(o, "serverLogDetectionBackfillModEnabled", true));
            out.setServerLogDetectionPseudoModsEnabled(boolOr(o, "serverLogDetectionPseudoModsEnabled", true));
            out.setServerBackfillBlockify(boolOr(o, "serverBackfillBlockify", true));
            // Entries are trimmed and blanks dropped. A present but empty array gives an empty
            // list, while a missing key gives PseudoModDefaults.defaults().
            if (o.has("serverPseudoMods") && o.get("serverPseudoMods").isJsonArray()) {
                List<String> pmList = new ArrayList<>();
                for (JsonElement e : o.getAsJsonArray("serverPseudoMods")) {
                    if (e != null && e.isJsonPrimitive()) {
                        String v = e.getAsString();
                        if (v != null && !v.trim().isEmpty()) pmList.add(v.trim());
                    }
                }
                out.setServerPseudoMods(pmList);
            } else {
                out.setServerPseudoMods(PseudoModDefaults.defaults());
            }
            // Server-Not-Aus: aktiv default false, Fenster 2 min, Schwelle 20000, Scope NONE.
            out.setServerNotAusActive(boolOr(o, "serverNotAusActive", false));
            out.setServerNotAusEnabled(boolOr(o, "serverNotAusEnabled", true));
            out.setServerNotAusWindowMinutes(intOr(o, "serverNotAusWindowMinutes", 2));
            out.setServerNotAusThreshold(intOr(o, "serverNotAusThreshold", 20000));
            // NONE is the default when the key is missing; the string is passed to
            // ServerNotAusScope.fromString.
            out.setServerNotAusAppliesTo(ServerNotAusScope.fromString(strOr(o, "serverNotAusAppliesTo", ServerNotAusScope.NONE.name())));
        } catch (Exception ex) {
            // Setters that ran before the exception keep their new values, so out can end up
            // partly updated.
            logWarn("Konnte Server-Settings nicht lesen: " + file + " - " + ex);
        }
    }

    public static void saveServerLogSettings(Path gameDir, ServerLogSettings s) {
        // server_settings.json is only written on a dedicated server.
        if (!PureLog.isDedicatedServer()) return;
        // The dedicated-server check comes first, so a client returns even with valid arguments.
        if (gameDir == null || s == null) return;
        Path file = serverSettingsPath(gameDir);
        try {
            // The directory is created here and again in writeJsonAtomic; both calls do nothing
            // when it already exists.
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            root.addProperty("serverLatestLogEnabled", s.isServerLatestLogEnabled());
            root.addProperty("serverDebugLogEnabled", s.isServerDebugLogEnabled());
            root.addProperty("serverApplyFiltersToLogs", s.isServerApplyFiltersToLogs());
            root.addProperty("serverPurelogLogEnabled", s.isServerPurelogLogEnabled());
            // PureLog Debug master toggle.
            root.addProperty("serverPurelogDebugEnabled", s.isServerPurelogDebugEnabled());
            // Log rotation/append/keep-days settings.
            root.addProperty("serverPurelogLogAppend", s.isServerPurelogLogAppend());
            root.addProperty("serverPurelogLogRotateDaily", s.isServerPurelogLogRotateDaily());
            root.addProperty("serverPurelogLogKeepDays", s.getServerPurelogLogKeepDays());
            // latest-back-fill.
            root.addProperty("serverLatestLogBackfillEnabled", s.isServerLatestLogBackfillEnabled());
            // Zeitstempel mit Millisekunden.
            root.addProperty("serverLogTimestampMillis", s.isServerLogTimestampMillis());
            // Mod-/Plugin-Name-Erkennung mit Pseudo-Mod-Liste.
            root.addProperty("serverLogDetectionJarScanEnabled", s.isServerLogDetectionJarScanEnabled());
            root.addProperty("serverLogDetectionBackfillModEnabled", s.isServerLogDetectionBackfillModEnabled());
            root.addProperty("serverLogDetectionPseudoModsEnabled", s.isServerLogDetectionPseudoModsEnabled());
            root.addProperty("serverBackfillBlockify", s.isServerBackfillBlockify());
            JsonArray srvPseudoArr = new JsonArray();
            // Null and empty names are left out, like the client pseudo-mod list.
            for (String pm : s.getServerPseudoMods()) if (pm != null && !pm.isEmpty()) srvPseudoArr.add(pm);
            root.add("serverPseudoMods", srvPseudoArr);
            // Server-Not-Aus.
            root.addProperty("serverNotAusActive", s.isServerNotAusActive());
            root.addProperty("serverNotAusEnabled", s.isServerNotAusEnabled());
            root.addProperty("serverNotAusWindowMinutes", s.getServerNotAusWindowMinutes());
            root.addProperty("serverNotAusThreshold", s.getServerNotAusThreshold());
            root.addProperty("serverNotAusAppliesTo", s.getServerNotAusAppliesTo().name());
            // Fully replaces server_settings.json with the values of s.
            writeJsonAtomic(file, root);
        } catch (IOException ex) {
            logWarn("Konnte Server-Settings nicht schreiben: " + file + " - " + ex);
        }
    }

    // ----- File-Reparatur fuer LogSettings -----------------------------------------------------

    /**
     * File is broken. Writes a backup {@code <name>_broken_<ts>.json} with a report and the
     * original content. If repairable, the live file is replaced by the repaired JSON and
     * loaded; otherwise {@code out} is reset and a default file is written.
     */
    private static void repairLogSettingsFile(Path file, LogSettings out, String raw) {
        // The same repair routine as for filter files is applied to settings text.
        FilterConfigRepair.Result r = FilterConfigRepair.repair(raw);
        String baseName = stripJsonSuffix(file.getFileName().toString());
        // The backup is named <name>_broken_<ts>.json next to the live file, so settings.json
        // gives settings_broken_<ts>.json.
        Path backup = file.resolveSibling(baseName + "_broken_" + now() + ".json");
        try {
            // The directory must exist for the backup even though the live file was just read
            // there.
            Files.createDirectories(backup.getParent());
            StringBuilder backupContent = new StringBuilder();
            // The header here is fixed German text, unlike the localized buildReport used for
            // filter files.
            backupContent.append("# PureLog \u2014 Reparaturbericht\n");
            backupContent.append("# Datei: ").append(file.getFileName()).append('\n');
            backupContent.append("# Zeit:  ").append(now()).append('\n');
            backupContent.append("# Status: ").append(r.ok ? "reparabel" : "nicht reparierbar").append('\n');
            backupContent.append("# Grund: ").append(r.detail).append('\n');
            // Lines the repair removed are listed, each behind a "#   " prefix, before the
            // original text.
            if (!r.removedLines.isEmpty()) {
                backupContent.append("#\n");
                backupContent.append("# Entfernte defekte Zeilen (").append(r.removedLines.size()).append("):\n");
                for (String line : r.removedLines) backupContent.append("#   ").append(line).append('\n');
            }
            backupContent.append("# --- Original ---\n");
            // A null original is written as an empty section.
            backupContent.append(raw == null ? "" : raw);
            Files.write(backup, backupContent.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException io) {
            logWarn("Konnte Backup nicht schreiben: " + backup + " - " + io);
        }
        // Which branch runs depends only on whether the repair succeeded, not on whether the
        // backup was written.
        if (r.ok) {
            // Live-File auf saubere Version zurueckschreiben.
            try {
                // The repaired text is written exactly as returned, not re-serialized, so its
                // layout may differ from a normal save.
                Files.write(file, r.repairedText.getBytes(StandardCharsets.UTF_8));
                logWarn("WARNUNG: " + file + " war beschaedigt und wurde repariert ("
                        + r.detail + "). Original gesichert unter " + backup);
            } catch (IOException io) {
                logWarn("Konnte reparierte Datei nicht schreiben: " + file + " - " + io);
                // If the repaired file cannot be written, out is left unchanged.
                return;
            }
            // Aus dem bereinigten JSON die Settings ziehen.
            try {
                // Reading back from disk means the values loaded are exactly what was written.
                String repairedRaw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // If even the repaired text does not parse, nothing is applied and no further
                // warning is logged.
                if (isValidJson(repairedRaw)) {
                    JsonObject o = new JsonParser().parse(repairedRaw).getAsJsonObject();
                    applyLogSettingsFromJson(o, out);
                }
            } catch (IOException io) {
                logWarn("Konnte reparierte Datei nicht erneut lesen: " + file + " - " + io);
            }
        } else {
            // Auto-Reparatur unmoeglich: saubere Default-Datei schreiben.
            logWarn("WARNUNG: " + file + " konnte nicht repariert werden ("
                    + r.detail + "). Original gesichert unter " + backup
                    + ". Neue Default-Datei angelegt.");
            // out is reset before the write so the default file and the in-memory state agree;
            // applyLogSettingsToJson writes no devmode key, so the new file has none.
            out.resetToDefaults();
            try {
                JsonObject root = new JsonObject();
                root.addProperty("version", 1);
                applyLogSettingsToJson(root, out);
                // A failure here leaves the broken live file in place, though out already holds
                // the defaults.
                writeJsonAtomic(file, root);
            } catch (IOException io) {
                logWarn("Konnte neue Default-Datei nicht schreiben: " + file + " - " + io);
            }
        }
    }

    /**
     * Every field is set on each call: a missing key gets the literal default given here, not the
     * value out held before. The exceptions are sort state, which is only touched when sortState
     * is present and persisted, and the top-5 sources in the non-persisting branch.
     */
    private static void applyLogSettingsFromJson(JsonObject o, LogSettings out) {
        out.setLatestLogFileEnabled(boolOr(o, "latestLogFileEnabled", true));
        out.setLatestLogMemoryEnabled(boolOr(o, "latestLogMemoryEnabled", true));
        out.setApplyFiltersToLatestLog(boolOr(o, "applyFiltersToLatestLog", true));
        out.setPurelogLogEnabled(boolOr(o, "purelogLogEnabled", false));
        out.setPurelogLogAppend(boolOr(o, "purelogLogAppend", false));
        out.setPurelogLogRotateDaily(boolOr(o, "purelogLogRotateDaily", false));
        // 14 days when the key is missing; the value is not checked for range here.
        out.setPurelogLogKeepDays(intOr(o, "purelogLogKeepDays", 14));
        // Log-Reihenfolge neueste-oben.
        out.setReverseLogView(boolOr(o, "reverseLogView", true));
        // Zeitstempel mit Millisekunden (Default true).
        out.setLogTimestampMillis(boolOr(o, "logTimestampMillis", true));

        // PureLog-eigene Eintraege einblenden (Default false).
        out.setDebugReportEnabled(boolOr(o, "debugReportEnabled", false));
        // A missing key gives PURELOG_LOG by name, and parseDebugReportTarget also turns unknown
        // names into PURELOG_LOG.
        out.setDebugReportTarget(parseDebugReportTarget(strOr(
                o, "debugReportTarget", LogSettings.DebugReportTarget.PURELOG_LOG.name())));
        // latest-Back-Fill + Summary-Bloecke.
        out.setLatestLogBackfillEnabled(boolOr(o, "latestLogBackfillEnabled", true));
        out.setBackfillBlockify(boolOr(o, "backfillBlockify", true));
        // Mod-/Plugin-Name-Erkennung.
        out.setLogDetectionJarScanEnabled(boolOr(o, "logDetectionJarScanEnabled", true));
        out.setLogDetectionBackfillModEnabled(boolOr(o, "logDetectionBackfillModEnabled", true));
        out.setLiveModDerivation(boolOr(o, "liveModDerivation", true));
        // Pseudo-Mod-Liste; fehlt sie, gelten die Defaults.
        out.setLogDetectionPseudoModsEnabled(boolOr(o, "logDetectionPseudoModsEnabled", true));
        // Same rules as the server list: entries trimmed, blanks dropped, an empty array kept
        // empty, and a missing array replaced by the defaults.
        if (o.has("pseudoMods") && o.get("pseudoMods").isJsonArray()) {
            List<String> pmList = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("pseudoMods")) {
                if (e != null && e.isJsonPrimitive()) {
                    String v = e.getAsString();
                    if (v != null && !v.trim().isEmpty()) pmList.add(v.trim());
                }
            }
            out.setPseudoMods(pmList);
        } else {
            out.setPseudoMods(PseudoModDefaults.defaults());
        }
        // Reduktions-Schalter.
        out.setServerLogsReduced(boolOr(o, "serverLogsReduced", true));
        out.setLatestLogReductionEnabled(boolOr(o, "latestLogReductionEnabled", false));
        out.setPurelogLogReductionEnabled(boolOr(o, "purelogLogReductionEnabled", false));
        out.setFilterStoreReductionEnabled(boolOr(o, "filterStoreReductionEnabled", false));
        out.setLogSyncDebugEnabled(boolOr(o, "logSyncDebugEnabled", false));
        // devmode Default FALSE; Key case-insensitive (`devmode`, `devMode`, `DEVMODE`).
        out.setDevMode(readBoolCaseInsensitive(o, "devmode", false));
        // Live-Log-view-Schriftgroesse (Prozent, Default 75).
        out.setLogViewFontScalePct(intOr(o, "logViewFontScalePct", 75));
        // Live-Log-Listenlayout, Default TABLE.
        String layoutRaw = strOr(o, "logDisplayLayout", "");
        // An empty or missing value gives TABLE; the name is trimmed and uppercased with
        // Locale.ROOT, so "table" works, and an unknown name also gives TABLE.
        if (!layoutRaw.isEmpty()) {
            try { out.setLogDisplayLayout(LogDisplayLayout.valueOf(layoutRaw.trim().toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ignored) { out.setLogDisplayLayout(LogDisplayLayout.TABLE); }
        } else {
            out.setLogDisplayLayout(LogDisplayLayout.TABLE);
        }
        // 200 when missing; no bounds are enforced here.
        out.setLogTableMessageChars(intOr(o, "logTableMessageChars", 200));
        // Dashboard-/UI-Modus-Settings.
        out.setUiMode(parseUiMode(strOr(o, "uiMode", LogSettings.UiMode.SIMPLE.name())));
        out.setUiModeAsked(boolOr(o, "uiModeAsked", false));
        // Profile 1 is active when the key is missing; no check is made that the profile exists.
        out.setActiveProfileId(intOr(o, "activeProfileId", 1));
        out.setDashboardWindowMinutes(intOr(o, "dashboardWindowMinutes", 10));
        // A missing key reads "ALL", but an unrecognized value falls back to ACTIVE in
        // parseStatusFilter, so "all" gives ALL and "bogus" gives ACTIVE.
        out.setFilterListProfileStatusFilter(parseStatusFilter(strOr(o, "filterListProfileStatusFilter", LogSettings.StatusFilter.ALL.name())));
        out.setFilterListUserStatusFilter(parseStatusFilter(strOr(o, "filterListUserStatusFilter", LogSettings.StatusFilter.ALL.name())));
        out.setRememberColumnSort(boolOr(o, "rememberColumnSort", false));
        // Dropdown-Merkverhalten, Default true.
        boolean persistDropdowns = boolOr(o, "persistDropdownSelections", true);
        out.setPersistDropdownSelections(persistDropdowns);
        // When persistence is off, both sources reset to their defaults and the sort state in
        // memory is left alone, neither cleared nor loaded.
        if (persistDropdowns) {
            out.setTop5ClientSource(parseTop5ClientSource(strOr(o, "top5ClientSource", LogSettings.Top5ClientSource.PURELOG.name())));
            out.setTop5ServerSource(parseTop5ServerSource(strOr(o, "top5ServerSource", LogSettings.Top5ServerSource.SERVER_PURELOG.name())));
            // Sortierzustand nur bei gemerkten Auswahlen laden.
            if (o.has("sortState") && o.get("sortState").isJsonObject()) {
        // The existing sort state is cleared only when a sortState object is present. Entries
        // without "col" are skipped, and a missing "asc" means descending (false).
        JsonObject ss = o.getAsJsonObject("sortState");
        out.clearSortState();
    for (Map.Entry<String, JsonElement> listKey : ss.entrySet()) {
        JsonElement e = ss.get(listKey.getKey());
        if (e == null || !e.isJsonObject()) continue;
            JsonObject entry = e.getAsJsonObject();
            String col = entry.has("col") && entry.get("col").isJsonPrimitive() ? entry.get("col").getAsString() : null;
                boolean asc = entry.has("asc") && entry.get("asc").isJsonPrimitive() && entry.get("asc").getAsBoolean();
                // The JSON key is used as the list key unchanged.
                if (col != null) out.setSortEntry(listKey.getKey(), col, asc);
       }
    }
} else {
    // Dropdown choices are not kept across loads in this branch.
    out.setTop5ClientSource(LogSettings.Top5ClientSource.PURELOG);
    out.setTop5ServerSource(LogSettings.Top5ServerSource.SERVER_PURELOG);
}
        // Client-Overlay.
        out.setOverlayVisible(boolOr(o, "overlayVisible", false));
        // TOP_LEFT is the default name when the key is missing; parsing is left to
        // OverlayAnchor.fromString.
        out.setOverlayAnchor(OverlayAnchor.fromString(strOr(o, "overlayAnchor", OverlayAnchor.TOP_LEFT.name())));
        out.setOverlayPosX(intOr(o, "overlayPosX", 4));
        out.setOverlayPosY(intOr(o, "overlayPosY", 4));
        // 0xFFFFFFFF is the int -1 in Java, which is also how applyLogSettingsToJson writes it to
        // JSON, so it reads back through intOr unchanged.
        out.setOverlayTextColor(intOr(o, "overlayTextColor", 0xFFFFFFFF));
        // Overlay-Zeitfenster + Transparenz.
        out.setOverlayWindowMinutes(intOr(o, "overlayWindowMinutes", 10));
        // 50 when missing; the value is not range-checked here.
        out.setOverlayTransparency(intOr(o, "overlayTransparency", 50));
        out.setOverlaySource(LogOverlaySource.fromString(strOr(o, "overlaySource", LogOverlaySource.LATEST.name())));
        // Overlay-Schriftgroesse (Default 75).
        out.setOverlayFontScalePct(intOr(o, "overlayFontScalePct", 75));
        // Client-Overlay Filtertreffer anzeigen (Default FALSE).
        out.setOverlayClientShowFilterHits(boolOr(o, "overlayClientShowFilterHits", false));
        out.setNotAusActive(boolOr(o, "notAusActive", false));
        // Fehlende Keys nutzen die Defaults 2 und 5000.
        out.setNotAusWindowMinutes(intOr(o, "notAusWindowMinutes", 2));
        // The client threshold defaults to 5000, while the server threshold defaults to 20000 in
        // loadServerLogSettings.
        out.setNotAusThreshold(intOr(o, "notAusThreshold", 5000));
        // Server-Overlay (Defaultquelle SERVER_PURELOG).
        out.setOverlayServerVisible(boolOr(o, "overlayServerVisible", false));
        out.setOverlayServerAnchor(OverlayAnchor.fromString(strOr(o, "overlayServerAnchor", OverlayAnchor.TOP_LEFT.name())));
        // Default-Position wie Client-Overlay, aber 16px tiefer -> kein Ueberlapp wenn beide aktiv.
        out.setOverlayServerPosX(intOr(o, "overlayServerPosX", 4));
        out.setOverlayServerPosY(intOr(o, "overlayServerPosY", 20));
        out.setOverlayServerTextColor(intOr(o, "overlayServerTextColor", 0xFFFFFFFF));
        out.setOverlayServerWindowMinutes(intOr(o, "overlayServerWindowMinutes", 10));
        out.setOverlayServerTransparency(intOr(o, "overlayServerTransparency", 50));
        // Nur SERVER_PURELOG/SERVER_DEBUG sind als Server-Quelle erlaubt.
        LogOverlaySource srvOvSrc = LogOverlaySource.fromString(strOr(o, "overlayServerSource", LogOverlaySource.SERVER_PURELOG.name()));
        // Any other source, such as LATEST, is replaced by SERVER_PURELOG.
        if (srvOvSrc == LogOverlaySource.SERVER_PURELOG || srvOvSrc == LogOverlaySource.SERVER_DEBUG) {
            out.setOverlayServerSource(srvOvSrc);
        } else {
            out.setOverlayServerSource(LogOverlaySource.SERVER_PURELOG);
        }
        // 75 when missing, the same default as the other font scales.
        out.setOverlayServerFontScalePct(intOr(o, "overlayServerFontScalePct", 75));
    }

    // ----- Helpers -----------------------------------------------------------------------------

    /** Reconstructs the persisted UI mode; invalid values fall back to SIMPLE. */
    private static LogSettings.UiMode parseUiMode(String s) {
        // Trims and uppercases before valueOf, so " expert " and "EXPERT" name the same constant;
        // null and unknown names give SIMPLE.
        if (s == null) return LogSettings.UiMode.SIMPLE;
        try { return LogSettings.UiMode.valueOf(s.trim().toUpperCase()); }
        catch (IllegalArgumentException ignored) { return LogSettings.UiMode.SIMPLE; }
    }

    /** Reconstructs a persisted {@link LogSettings.StatusFilter}; invalid values fall back to ACTIVE. */
    private static LogSettings.StatusFilter parseStatusFilter(String s) {
        // A null or unknown value gives ACTIVE, while applyLogSettingsFromJson passes "ALL" when
        // the key is missing.
        if (s == null) return LogSettings.StatusFilter.ACTIVE;
        try { return LogSettings.StatusFilter.valueOf(s.trim().toUpperCase()); }
        catch (IllegalArgumentException ignored) { return LogSettings.StatusFilter.ACTIVE; }
    }

    /** Reconstructs the persisted client top-5 source; default PURELOG. */
    private static LogSettings.Top5ClientSource parseTop5ClientSource(String s) {
        // Trimmed and uppercased; a null or unknown name gives PURELOG.
        if (s == null) return LogSettings.Top5ClientSource.PURELOG;
        try { return LogSettings.Top5ClientSource.valueOf(s.trim().toUpperCase()); }
        catch (IllegalArgumentException ignored) { return LogSettings.Top5ClientSource.PURELOG; }
    }

    /** Reconstructs the persisted server top-5 source; default SERVER_PURELOG. */
    private static LogSettings.Top5ServerSource parseTop5ServerSource(String s) {
        // Trimmed and uppercased; a null or unknown name gives SERVER_PURELOG.
        if (s == null) return LogSettings.Top5ServerSource.SERVER_PURELOG;
        try { return LogSettings.Top5ServerSource.valueOf(s.trim().toUpperCase()); }
        catch (IllegalArgumentException ignored) { return LogSettings.Top5ServerSource.SERVER_PURELOG; }
    }

    /** Parses the {@link LogSettings.DebugReportTarget} enum defensively; default PURELOG_LOG. */
    private static LogSettings.DebugReportTarget parseDebugReportTarget(String s) {
        // Trimmed and uppercased; a null or unknown name gives PURELOG_LOG.
        if (s == null) return LogSettings.DebugReportTarget.PURELOG_LOG;
        try { return LogSettings.DebugReportTarget.valueOf(s.trim().toUpperCase()); }
        catch (IllegalArgumentException ignored) { return LogSettings.DebugReportTarget.PURELOG_LOG; }
    }

    /** Backup-/Report-Dateinamen Zeitstempel im Format `yyyyMMdd_HHmmss`. */
    private static String now() {
        // Uses local time, with no zone in the name.
        return LocalDateTime.now().format(TS);
    }

    /** Wenn der Name mit .json endet, schneide die Endung ab; null -> "backup". */
    private static String stripJsonSuffix(String s) {
        // The suffix check ignores case, so "Filters.JSON" becomes "Filters"; 5 is the length of
        // ".json".
        if (s == null) return "backup";
        return s.toLowerCase(Locale.ROOT).endsWith(".json")
                ? s.substring(0, s.length() - 5) : s;
    }

    /** Uebersetzungs-Lookup (ohne Locale: en_us); fehlt der Text, gilt {@code fallback}. */
    private static String t(String key, String fallback, String locale) {
        // The locale is lowercased, so "de_DE" looks up "de_de"; a null or empty locale uses
        // en_us, and a missing or empty translation returns fallback.
        String loc = (locale == null || locale.isEmpty()) ? "en_us" : locale.toLowerCase();
        String value = LangTable.lookup(key, loc);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        return value;
    }

    /**
     * Sends info messages to the PureLog debug log; if that throws, it falls back to stdout, and
     * failures there are swallowed too.
     */
    private static void logInfo(String message) {
        try {
            PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG, "INFO", "purelog",
                    null, "PureLogConfig", message, false);
        } catch (Throwable ignored) {
            try { System.out.println("[PureLog] " + message); } catch (Throwable ignored2) {}
        }
    }

    // Keys, fuer die bereits gewarnt wurde (einmal pro Prozess).
    private static final Set<String> autoRepairWarned =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * The key set lasts for the whole process and is safe for concurrent use; a null key always
     * logs.
     */
    private static void warnOnce(String key, String message) {
        if (key == null) { logWarn(message); return; }
        // add returns false when the key is already present, so only the first message for each
        // key is logged.
        if (!autoRepairWarned.add(key)) return;
        logWarn(message);
    }

    /** WARN-Log via {@link PureLogDebug}; faellt auf stderr zurueck. */
    private static void logWarn(String message) {
        // Any failure in PureLogDebug sends the message to stderr instead.
        try {
            PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG, "WARN", "purelog",
                    null, "PureLogConfig", message, true);
        } catch (Throwable ignored) {
            // Fall back to stderr so messages still reach the operator.
            try { System.err.println("[PureLog] " + message); } catch (Throwable ignored2) {}
        }
    }

    /**
     * Reparatur-Protokoll als #-Kommentarzeilen: Status, Datei, Zeitstempel, Groesse, Grund,
     * Format-Beispiel und Hinweis, danach der Original-Inhalt.
     */
    private static String buildReport(FilterConfigRepair.Result r, Path source, String locale, int originalLen, String originalText, int duplicatesDropped) {
        // The status text is picked by whether the repair worked, and each key has an English
        // fallback.
        String statusKey = r.ok
                ? "purelog.repair.status.repaired"
                : "purelog.repair.status.not_repaired_new_file";
        String statusDefault = r.ok
                ? "repaired"
                : "not repaired -> new file generated";
        String status = t(statusKey, statusDefault, locale);
        String header = t("purelog.repair.report.header", "PureLog - repair report", locale);
        String exampleTitle = t("purelog.repair.report.example", "Example of correct format:", locale);
        String note = t("purelog.repair.report.note",
                "This file is a copy of the original. Only the active file (without suffix) is loaded by PureLog.",
                locale);

        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(header).append('\n');
        sb.append("# Status:     ").append(status).append('\n');
        sb.append("# File:       ").append(source.getFileName()).append('\n');
        // The readable timestamp is taken here, separately from the one in the file name, so the
        // two can differ by a second.
        sb.append("# Timestamp:  ").append(LocalDateTime.now().format(TS_HUMAN)).append('\n');
        sb.append("# Bytes:      ").append(originalLen).append('\n');
        sb.append("# Reason:     ").append(r.detail).append('\n');
        // Callers pass the skipped-entry count, or 0 when nothing was parsed; the line only
        // appears when it is positive.
        if (duplicatesDropped > 0) {
            sb.append("# Duplicates removed: ").append(duplicatesDropped).append('\n');
        }
        sb.append("#\n");
        sb.append("# ").append(exampleTitle).append('\n');
        sb.append("# {\n");
        sb.append("#   \"version\": 1,\n");
        sb.append("#   \"mode\": \"BLACKLIST\",\n");
        sb.append("#   \"patterns\": [\n");
        sb.append("#     { \"value\": \"foo\", \"regex\": false },\n");
        sb.append("#     { \"value\": \"bar\", \"regex\": false, \"level\": \"WARN\", \"mod\": \"purelog\" }\n");
        sb.append("#   ],\n");
        sb.append("#   \"exceptions\": []\n");
        sb.append("# }\n");
        sb.append("#\n");
        sb.append("# ").append(note).append('\n');
        // Everything above this marker is #-prefixed; the original follows unchanged, so the file
        // is not valid JSON as a whole.
        sb.append("# --- original content below ---\n\n");
        if (originalText != null) {
            sb.append(originalText);
            // Makes sure the report ends with a newline.
            if (!originalText.endsWith("\n")) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
