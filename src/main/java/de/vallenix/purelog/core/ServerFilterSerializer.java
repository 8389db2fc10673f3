/*
 * Converts a LogFilter and ServerLogSettings into one flat JSON object and reads that object back
 * into existing instances. serialize writes a version marker, the filter mode and flags, and
 * pattern and exception arrays built by patternArray, then every settings key. deserializeInto
 * clears the filter and rebuilds it entry by entry through addEntry. It copies into the settings
 * only the keys present, leaving absent ones unchanged. Both methods share the key names, so a key
 * renamed in one must be renamed in the other or the value silently stops round-tripping.
 */
package de.vallenix.purelog.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Serializes / deserializes the server filter set together with the server log settings.
 *
 * Format:
 * {
 *   "version": 1,
 *   "mode": "BLACKLIST" | "WHITELIST",
 *   "allLogsOff": true (optional),
 *   "purelogMinimumLevel": "INFO" | ... (optional),
 *   "patterns": [ { "value","regex","level","mod" }, ... ],
 *   "exceptions": [ ... ],
 *   ...server settings keys
 * }
 */
public final class ServerFilterSerializer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ServerFilterSerializer() {
    }

    /**
     * Either argument may be null. A null filter still writes BLACKLIST with empty arrays so the
     * reader finds the usual keys. A null settings object omits every settings key, so a later
     * deserializeInto leaves the target settings untouched.
     */
    public static String serialize(LogFilter filter, ServerLogSettings settings) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        if (filter != null) {
            root.addProperty("mode", filter.mode().name());
            LogLevel smart = filter.purelogMinimumLevel();
            // Omitted when null, so the reader never calls setPurelogMinimumLevel for it.
            if (smart != null) root.addProperty("purelogMinimumLevel", smart.name());
            // Only true is written; false is represented by the key's absence.
            if (filter.isAllLogsOff()) root.addProperty("allLogsOff", true);
            root.add("patterns", patternArray(filter.patterns()));
            root.add("exceptions", patternArray(filter.exceptions()));
        } else {
            root.addProperty("mode", "BLACKLIST");
            root.add("patterns", new JsonArray());
            root.add("exceptions", new JsonArray());
        }
        if (settings != null) {
            root.addProperty("serverLatestLogEnabled", settings.isServerLatestLogEnabled());
            root.addProperty("serverDebugLogEnabled", settings.isServerDebugLogEnabled());
            root.addProperty("serverApplyFiltersToLogs", settings.isServerApplyFiltersToLogs());

            // PureLog.log settings
            root.addProperty("serverPurelogLogEnabled", settings.isServerPurelogLogEnabled());
            root.addProperty("serverPurelogDebugEnabled", settings.isServerPurelogDebugEnabled());
            root.addProperty("serverPurelogLogAppend", settings.isServerPurelogLogAppend());
            root.addProperty("serverPurelogLogRotateDaily", settings.isServerPurelogLogRotateDaily());
            root.addProperty("serverPurelogLogKeepDays", settings.getServerPurelogLogKeepDays());

            // Server writer tuning (latest.log/debug.log backfill)
            root.addProperty("serverLatestLogBackfillEnabled", settings.isServerLatestLogBackfillEnabled());

            // Server backfill timestamp display (ms)
            root.addProperty("serverLogTimestampMillis", settings.isServerLogTimestampMillis());

            // Server log detection tuning
            root.addProperty("serverLogDetectionJarScanEnabled", settings.isServerLogDetectionJarScanEnabled());
            root.addProperty("serverLogDetectionBackfillModEnabled", settings.isServerLogDetectionBackfillModEnabled());
            root.addProperty("serverLogDetectionPseudoModsEnabled", settings.isServerLogDetectionPseudoModsEnabled());
            root.addProperty("serverBackfillBlockify", settings.isServerBackfillBlockify());
            // Null or empty names are dropped here. The reader also trims and drops blanks, so a
            // name written as " " disappears on reload.
            JsonArray srvPseudoArr = new JsonArray();
            for (String pm : settings.getServerPseudoMods()) {
                if (pm == null || pm.isEmpty()) continue;
                srvPseudoArr.add(pm);
            }
            root.add("serverPseudoMods", srvPseudoArr);

            // Not aus
            root.addProperty("serverNotAusActive", settings.isServerNotAusActive());
            root.addProperty("serverNotAusEnabled", settings.isServerNotAusEnabled());
            root.addProperty("serverNotAusWindowMinutes", settings.getServerNotAusWindowMinutes());
            root.addProperty("serverNotAusThreshold", settings.getServerNotAusThreshold());
            root.addProperty("serverNotAusAppliesTo", settings.getServerNotAusAppliesTo().name());
        }
        return GSON.toJson(root);
    }

    /**
     * A null list yields an empty array and null entries are skipped. value and regex are always
     * written, level and mod only when set; a plain pattern foo with neither becomes
     * {"value":"foo","regex":false}.
     */
    private static JsonArray patternArray(List<LogFilter.FilterPattern> patterns) {
        JsonArray arr = new JsonArray();
        if (patterns == null) return arr;
        for (LogFilter.FilterPattern p : patterns) {
            if (p == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("value", p.original());
            o.addProperty("regex", p.isRegex());
            if (p.level() != null) o.addProperty("level", p.level().name());
            if (p.mod() != null && !p.mod().isEmpty()) o.addProperty("mod", p.mod());
            arr.add(o);
        }
        return arr;
    }

    /**
     * Null or empty input returns before either target is touched. Otherwise the filter is cleared
     * first, so its previous patterns are replaced even when the JSON lists none.
     */
    public static void deserializeInto(String json, LogFilter filterOut, ServerLogSettings settingsOut) {
        if (json == null || json.isEmpty()) return;
        try {
            // A root that is not an object, such as an array, throws here and is swallowed by the
            // outer catch before clear() runs, so both targets stay as they were.
            JsonObject root = new JsonParser().parse(json).getAsJsonObject();
            if (filterOut != null) {
                // Because clearing precedes parsing of the entries, an exception further down
                // leaves the filter partly rebuilt rather than restored.
                filterOut.clear();
                if (root.has("mode") && root.get("mode").isJsonPrimitive()) {
                    try {
                        // A mode name that is not a constant falls back to BLACKLIST; a missing
                        // mode key skips setMode entirely.
                        filterOut.setMode(LogFilter.Mode.valueOf(root.get("mode").getAsString()));
                    } catch (IllegalArgumentException ignored) {
                        filterOut.setMode(LogFilter.Mode.BLACKLIST);
                    }
                }
                if (root.has("purelogMinimumLevel") && root.get("purelogMinimumLevel").isJsonPrimitive()) {
                    try {
                        // Matched case-sensitively, unlike entry levels in addEntry, which are
                        // upper-cased; "info" is ignored here but accepted there.
                        filterOut.setPurelogMinimumLevel(LogLevel.valueOf(root.get("purelogMinimumLevel").getAsString()));
                    } catch (IllegalArgumentException ignored) {}
                }
                if (root.has("allLogsOff") && root.get("allLogsOff").isJsonPrimitive()) {
                    // Whether the key is present or not, the filter keeps whatever clear() left
                    // for this flag unless the key is present.
                    filterOut.setAllLogsOff(root.get("allLogsOff").getAsBoolean());
                }
                if (root.has("patterns") && root.get("patterns").isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray("patterns")) {
                        addEntry(filterOut, e, false);
                    }
                }
                if (root.has("exceptions") && root.get("exceptions").isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray("exceptions")) {
                        addEntry(filterOut, e, true);
                    }
                }
            }
            if (settingsOut != null) {
                // Legacy-keys
                if (root.has("serverLatestLogEnabled")) {
                    // The new key wins when both names are present: serverLatestLogEnabled false
                    // with latestLogEnabled true gives false. Keys read without an isJsonPrimitive
                    // check throw on an object value, which ends the whole read with later keys
                    // unapplied.
                    settingsOut.setServerLatestLogEnabled(root.get("serverLatestLogEnabled").getAsBoolean());
                } else if (root.has("latestLogEnabled")) {
                    settingsOut.setServerLatestLogEnabled(root.get("latestLogEnabled").getAsBoolean());
                }
                if (root.has("serverDebugLogEnabled")) {
                    settingsOut.setServerDebugLogEnabled(root.get("serverDebugLogEnabled").getAsBoolean());
                }
                if (root.has("serverApplyFiltersToLogs")) {
                    settingsOut.setServerApplyFiltersToLogs(root.get("serverApplyFiltersToLogs").getAsBoolean());
                } else if (root.has("applyFiltersToLatestLog")) {
                    // Same precedence as above: applyFiltersToLatestLog is read only when
                    // serverApplyFiltersToLogs is absent.
                    settingsOut.setServerApplyFiltersToLogs(root.get("applyFiltersToLatestLog").getAsBoolean());
                }

                // PureLog.log
                if (root.has("serverPurelogLogEnabled")) {
                    settingsOut.setServerPurelogLogEnabled(root.get("serverPurelogLogEnabled").getAsBoolean());
                }
                if (root.has("serverPurelogDebugEnabled")) {
                    settingsOut.setServerPurelogDebugEnabled(root.get("serverPurelogDebugEnabled").getAsBoolean());
                }
                if (root.has("serverPurelogLogAppend")) {
                    settingsOut.setServerPurelogLogAppend(root.get("serverPurelogLogAppend").getAsBoolean());
                }
                if (root.has("serverPurelogLogRotateDaily")) {
                    settingsOut.setServerPurelogLogRotateDaily(root.get("serverPurelogLogRotateDaily").getAsBoolean());
                }
                if (root.has("serverPurelogLogKeepDays")) {
                    // getAsInt also accepts a numeric string such as "7". Non-numeric text throws
                    // and stops the remaining settings from being read.
                    settingsOut.setServerPurelogLogKeepDays(root.get("serverPurelogLogKeepDays").getAsInt());
                }

                // Server writer tuning
                if (root.has("serverLatestLogBackfillEnabled")) {
                    settingsOut.setServerLatestLogBackfillEnabled(root.get("serverLatestLogBackfillEnabled").getAsBoolean());
                }

                // Backfill timestamps (server latest.log/debug.log)
                if (root.has("serverLogTimestampMillis") && root.get("serverLogTimestampMillis").isJsonPrimitive()) {
                    // From here on each boolean is checked to be a primitive first, so an object
                    // or array value is skipped instead of aborting the read.
                    settingsOut.setServerLogTimestampMillis(root.get("serverLogTimestampMillis").getAsBoolean());
                }

                // Server log detection tuning
                if (root.has("serverLogDetectionJarScanEnabled") && root.get("serverLogDetectionJarScanEnabled").isJsonPrimitive()) {
                    settingsOut.setServerLogDetectionJarScanEnabled(root.get("serverLogDetectionJarScanEnabled").getAsBoolean());
                }
                if (root.has("serverLogDetectionBackfillModEnabled") && root.get("serverLogDetectionBackfillModEnabled").isJsonPrimitive()) {
                    settingsOut.setServerLogDetectionBackfillModEnabled(root.get("serverLogDetectionBackfillModEnabled").getAsBoolean());
                }
                if (root.has("serverLogDetectionPseudoModsEnabled") && root.get("serverLogDetectionPseudoModsEnabled").isJsonPrimitive()) {
                    settingsOut.setServerLogDetectionPseudoModsEnabled(root.get("serverLogDetectionPseudoModsEnabled").getAsBoolean());
                }
                if (root.has("serverBackfillBlockify") && root.get("serverBackfillBlockify").isJsonPrimitive()) {
                    settingsOut.setServerBackfillBlockify(root.get("serverBackfillBlockify").getAsBoolean());
                }
                if (root.has("serverPseudoMods") && root.get("serverPseudoMods").isJsonArray()) {
                    // When the key is present the list is replaced wholesale. Non-primitive
                    // elements are skipped, and primitives are taken as trimmed strings with
                    // blanks dropped, so [" a ", "", 3] becomes [a, 3].
                    List<String> pmList = new ArrayList<>();
                    for (JsonElement e : root.getAsJsonArray("serverPseudoMods")) {
                        if (e != null && e.isJsonPrimitive()) {
                            String v = e.getAsString();
                            if (v != null && !v.trim().isEmpty()) pmList.add(v.trim());
                        }
                    }
                    settingsOut.setServerPseudoMods(pmList);
                }

                if (root.has("serverNotAusActive")) {
                    settingsOut.setServerNotAusActive(root.get("serverNotAusActive").getAsBoolean());
                }
                if (root.has("serverNotAusEnabled")) {
                    settingsOut.setServerNotAusEnabled(root.get("serverNotAusEnabled").getAsBoolean());
                }
                if (root.has("serverNotAusWindowMinutes")) {
                    settingsOut.setServerNotAusWindowMinutes(root.get("serverNotAusWindowMinutes").getAsInt());
                }
                if (root.has("serverNotAusThreshold")) {
                    settingsOut.setServerNotAusThreshold(root.get("serverNotAusThreshold").getAsInt());
                }
                if (root.has("serverNotAusAppliesTo")) {
                    // The raw string is passed unchanged; how unknown text maps to a scope is left
                    // to ServerNotAusScope.fromString.
                    settingsOut.setServerNotAusAppliesTo(de.vallenix.purelog.core.ServerNotAusScope.fromString(root.get("serverNotAusAppliesTo").getAsString()));
                }
            }
        } catch (Exception ignored) {
            // malformed input is ignored
        }
    }

    /**
     * Accepts either a bare string, taken as a non-regex pattern with no level or mod, or an
     * object. Numbers, booleans and arrays are ignored. Any throw, including one from addPattern
     * or addException, skips only this entry.
     */
    private static void addEntry(LogFilter filter, JsonElement e, boolean asException) {
        if (e == null || e.isJsonNull()) return;
        try {
            String value = "";
            boolean regex = false;
            LogLevel level = null;
            String mod = null;
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                value = e.getAsString();
            } else if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                // Each field is read only if it is a primitive, so a malformed field keeps its
                // default instead of discarding the entry.
                if (o.has("value") && o.get("value").isJsonPrimitive()) value = o.get("value").getAsString();
                if (o.has("regex") && o.get("regex").isJsonPrimitive()) regex = o.get("regex").getAsBoolean();
                if (o.has("level") && o.get("level").isJsonPrimitive()) {
                    String lv = o.get("level").getAsString();
                    // "-" counts as no level, as does an empty string, and lowercase names are
                    // accepted through toUpperCase; unknown names leave level null without
                    // rejecting the entry.
                    if (lv != null && !lv.isEmpty() && !"-".equals(lv)) {
                        try { level = LogLevel.valueOf(lv.toUpperCase()); } catch (IllegalArgumentException ignored) {}
                    }
                }
                if (o.has("mod") && o.get("mod").isJsonPrimitive()) {
                    String md = o.get("mod").getAsString();
                    // "-" and empty mean no mod, mirroring patternArray, which never writes an
                    // empty mod.
                    if (md != null && !md.isEmpty() && !"-".equals(md)) mod = md;
                }
            } else {
                return;
            }
            if (value == null) value = "";
            // An entry is kept if it has any of text, level or mod; {"mod":"abc"} is added with
            // empty text, while {} or {"regex":true} is dropped.
            if (value.isEmpty() && level == null && mod == null) return;
            if (asException) filter.addException(value, regex, level, mod);
            else filter.addPattern(value, regex, level, mod);
        } catch (Throwable ignored) {
            // skip malformed entries
        }
    }
}
