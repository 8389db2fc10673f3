/*
 * Carries a snapshot of ServerLogSettings and converts it to and from a flat JSON object whose
 * keys match the field names. from copies a live settings object into this immutable-field
 * snapshot. toJson and fromJson move the snapshot to and from text, and applyTo writes it back
 * through the settings setters. The constructor does not check ranges; clamping, trimming and
 * resolving the scope name happen only in applyTo, through those setters. fromJson fills each
 * missing or unreadable key with the same default that ServerLogSettings uses, and returns null
 * instead of throwing when the input cannot be parsed.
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
 * Transfer object for server log settings, serialized as JSON.
 */
public final class ServerLogSettingsOp {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final boolean serverLatestLogEnabled;
    public final boolean serverDebugLogEnabled;
    public final boolean serverApplyFiltersToLogs;

    public final boolean serverPurelogLogEnabled;
    public final boolean serverPurelogLogAppend;
    public final boolean serverPurelogLogRotateDaily;
    public final int serverPurelogLogKeepDays;

    public final boolean serverLatestLogBackfillEnabled;
    public final boolean serverLogTimestampMillis;

    public final boolean serverLogDetectionJarScanEnabled;
    public final boolean serverLogDetectionBackfillModEnabled;
    public final boolean serverLogDetectionPseudoModsEnabled;
    /**
     * The constructor copies the list it is given, so later changes to the caller's list do not
     * reach this snapshot.
     */
    public final List<String> serverPseudoMods;

    public final boolean serverPurelogDebugEnabled;

    public final boolean serverNotAusActive;
    public final boolean serverNotAusEnabled;
    public final int serverNotAusWindowMinutes;
    public final int serverNotAusThreshold;
    /**
     * Kept as a string and only turned back into a ServerNotAusScope by fromString in applyTo.
     */
    public final String serverNotAusAppliesTo; // enum name

    /**
     * Stores values exactly as given, so an out-of-range keep-days, window or threshold value
     * survives here and toJson, and is only clamped once applyTo calls the setters.
     */
    public ServerLogSettingsOp(
            boolean serverLatestLogEnabled,
            boolean serverDebugLogEnabled,
            boolean serverApplyFiltersToLogs,
            boolean serverPurelogLogEnabled,
            boolean serverPurelogLogAppend,
            boolean serverPurelogLogRotateDaily,
            int serverPurelogLogKeepDays,
            boolean serverLatestLogBackfillEnabled,
            boolean serverLogTimestampMillis,
            boolean serverLogDetectionJarScanEnabled,
            boolean serverLogDetectionBackfillModEnabled,
            boolean serverLogDetectionPseudoModsEnabled,
            List<String> serverPseudoMods,
            boolean serverPurelogDebugEnabled,
            boolean serverNotAusActive, boolean serverNotAusEnabled, int serverNotAusWindowMinutes, int serverNotAusThreshold, String serverNotAusAppliesTo
    ) {
        this.serverLatestLogEnabled = serverLatestLogEnabled;
        this.serverDebugLogEnabled = serverDebugLogEnabled;
        this.serverApplyFiltersToLogs = serverApplyFiltersToLogs;

        this.serverPurelogLogEnabled = serverPurelogLogEnabled;
        this.serverPurelogLogAppend = serverPurelogLogAppend;
        this.serverPurelogLogRotateDaily = serverPurelogLogRotateDaily;
        this.serverPurelogLogKeepDays = serverPurelogLogKeepDays;

        this.serverLatestLogBackfillEnabled = serverLatestLogBackfillEnabled;
        this.serverLogTimestampMillis = serverLogTimestampMillis;

        this.serverLogDetectionJarScanEnabled = serverLogDetectionJarScanEnabled;
        this.serverLogDetectionBackfillModEnabled = serverLogDetectionBackfillModEnabled;
        this.serverLogDetectionPseudoModsEnabled = serverLogDetectionPseudoModsEnabled;
        // Null becomes an empty list; otherwise the entries are copied into a new ArrayList.
        this.serverPseudoMods = (serverPseudoMods == null ? new ArrayList<String>() : new ArrayList<String>(serverPseudoMods));

        this.serverPurelogDebugEnabled = serverPurelogDebugEnabled;

        this.serverNotAusActive = serverNotAusActive;
        this.serverNotAusEnabled = serverNotAusEnabled;
        this.serverNotAusWindowMinutes = serverNotAusWindowMinutes;
        this.serverNotAusThreshold = serverNotAusThreshold;
        // Null becomes the name of NONE, so toJson always writes a string for this key.
        this.serverNotAusAppliesTo = (serverNotAusAppliesTo == null ? ServerNotAusScope.NONE.name() : serverNotAusAppliesTo);
    }

    /**
     * Returns null for a null source. The pseudo-mod view from the settings object is copied by
     * the constructor, so the snapshot does not follow later edits to the settings.
     */
    public static ServerLogSettingsOp from(ServerLogSettings s) {
        if (s == null) return null;
        return new ServerLogSettingsOp(
                s.isServerLatestLogEnabled(),
                s.isServerDebugLogEnabled(),
                s.isServerApplyFiltersToLogs(),
                s.isServerPurelogLogEnabled(),
                s.isServerPurelogLogAppend(),
                s.isServerPurelogLogRotateDaily(),
                s.getServerPurelogLogKeepDays(),
                s.isServerLatestLogBackfillEnabled(),
                s.isServerLogTimestampMillis(),
                s.isServerLogDetectionJarScanEnabled(),
                s.isServerLogDetectionBackfillModEnabled(),
                s.isServerLogDetectionPseudoModsEnabled(),
                s.getServerPseudoMods(),
                s.isServerPurelogDebugEnabled(),
                s.isServerNotAusActive(),
                s.isServerNotAusEnabled(),
                s.getServerNotAusWindowMinutes(),
                s.getServerNotAusThreshold(),
                s.getServerNotAusAppliesTo().name());
    }

    /**
     * Does nothing for null. Every value goes through a setter, so, for example, a keep-days value
     * of 0 read from JSON ends up as 1, and the pseudo-mod entries are trimmed, with blank ones
     * dropped.
     */
    public void applyTo(ServerLogSettings s) {
        if (s == null) return;
        s.setServerLatestLogEnabled(serverLatestLogEnabled);
        s.setServerDebugLogEnabled(serverDebugLogEnabled);
        s.setServerApplyFiltersToLogs(serverApplyFiltersToLogs);

        s.setServerPurelogLogEnabled(serverPurelogLogEnabled);
        s.setServerPurelogLogAppend(serverPurelogLogAppend);
        s.setServerPurelogLogRotateDaily(serverPurelogLogRotateDaily);
        s.setServerPurelogLogKeepDays(serverPurelogLogKeepDays);

        s.setServerLatestLogBackfillEnabled(serverLatestLogBackfillEnabled);
        s.setServerLogTimestampMillis(serverLogTimestampMillis);

        s.setServerLogDetectionJarScanEnabled(serverLogDetectionJarScanEnabled);
        s.setServerLogDetectionBackfillModEnabled(serverLogDetectionBackfillModEnabled);
        s.setServerLogDetectionPseudoModsEnabled(serverLogDetectionPseudoModsEnabled);
        s.setServerPseudoMods(serverPseudoMods);

        s.setServerPurelogDebugEnabled(serverPurelogDebugEnabled);

        s.setServerNotAusActive(serverNotAusActive);
        s.setServerNotAusEnabled(serverNotAusEnabled);
        s.setServerNotAusWindowMinutes(serverNotAusWindowMinutes);
        s.setServerNotAusThreshold(serverNotAusThreshold);
        // What happens to a name that matches no scope depends on ServerNotAusScope.fromString.
        s.setServerNotAusAppliesTo(ServerNotAusScope.fromString(serverNotAusAppliesTo));
    }

    /**
     * Builds the JSON tree by hand with one property per field, so the key names here must stay
     * the same as the ones read in fromJson.
     */
    public String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("serverLatestLogEnabled", Boolean.valueOf(serverLatestLogEnabled));
        o.addProperty("serverDebugLogEnabled", Boolean.valueOf(serverDebugLogEnabled));
        o.addProperty("serverApplyFiltersToLogs", Boolean.valueOf(serverApplyFiltersToLogs));

        o.addProperty("serverPurelogLogEnabled", Boolean.valueOf(serverPurelogLogEnabled));
        o.addProperty("serverPurelogLogAppend", Boolean.valueOf(serverPurelogLogAppend));
        o.addProperty("serverPurelogLogRotateDaily", Boolean.valueOf(serverPurelogLogRotateDaily));
        o.addProperty("serverPurelogLogKeepDays", Integer.valueOf(serverPurelogLogKeepDays));

        o.addProperty("serverLatestLogBackfillEnabled", Boolean.valueOf(serverLatestLogBackfillEnabled));
        o.addProperty("serverLogTimestampMillis", Boolean.valueOf(serverLogTimestampMillis));

        o.addProperty("serverLogDetectionJarScanEnabled", Boolean.valueOf(serverLogDetectionJarScanEnabled));
        o.addProperty("serverLogDetectionBackfillModEnabled", Boolean.valueOf(serverLogDetectionBackfillModEnabled));
        o.addProperty("serverLogDetectionPseudoModsEnabled", Boolean.valueOf(serverLogDetectionPseudoModsEnabled));

        JsonArray arr = new JsonArray();
        // Null and empty entries are left out, but entries made only of whitespace are written;
        // fromJson trims them and drops them on reading.
        for (String pm : serverPseudoMods) {
            if (pm != null && !pm.isEmpty()) arr.add(pm);
        }
        o.add("serverPseudoMods", arr);

        o.addProperty("serverPurelogDebugEnabled", Boolean.valueOf(serverPurelogDebugEnabled));
        o.addProperty("serverNotAusActive", Boolean.valueOf(serverNotAusActive));
        o.addProperty("serverNotAusEnabled", Boolean.valueOf(serverNotAusEnabled));
        o.addProperty("serverNotAusWindowMinutes", Integer.valueOf(serverNotAusWindowMinutes));
        o.addProperty("serverNotAusThreshold", Integer.valueOf(serverNotAusThreshold));
        o.addProperty("serverNotAusAppliesTo", serverNotAusAppliesTo);

        return GSON.toJson(o);
    }

    /**
     * Returns null for null or empty text, and for any parse failure caught below; otherwise every
     * key is optional and falls back to the ServerLogSettings default.
     */
    public static ServerLogSettingsOp fromJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            // A root that is valid JSON but not an object makes getAsJsonObject throw, and that
            // case also ends in the null return.
            JsonObject o = new JsonParser().parse(json).getAsJsonObject();

            boolean latest = getBool(o, "serverLatestLogEnabled", false);
            boolean dbg = getBool(o, "serverDebugLogEnabled", false);
            boolean appFilt = getBool(o, "serverApplyFiltersToLogs", true);

            boolean purelogLog = getBool(o, "serverPurelogLogEnabled", true);
            boolean append = getBool(o, "serverPurelogLogAppend", false);
            boolean rotate = getBool(o, "serverPurelogLogRotateDaily", false);
            int keepDays = getInt(o, "serverPurelogLogKeepDays", ServerLogSettings.KEEP_DAYS_DEFAULT);

            boolean backfill = getBool(o, "serverLatestLogBackfillEnabled", true);
            boolean ts = getBool(o, "serverLogTimestampMillis", true);

            boolean jarScan = getBool(o, "serverLogDetectionJarScanEnabled", true);
            boolean backfillMod = getBool(o, "serverLogDetectionBackfillModEnabled", true);
            boolean pseudo = getBool(o, "serverLogDetectionPseudoModsEnabled", true);

            List<String> pmList = new ArrayList<String>();
            // A missing key or a non-array value leaves the list empty, and elements that are
            // objects, arrays or null are skipped.
            if (o.has("serverPseudoMods") && o.get("serverPseudoMods").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("serverPseudoMods")) {
                    if (e == null || !e.isJsonPrimitive()) continue;
                    String v = e.getAsString();
                    if (v == null) continue;
                    v = v.trim();
                    if (v.isEmpty()) continue;
                    pmList.add(v);
                }
            }
            // An empty or missing list is replaced by one built-in name, so a snapshot with no
            // pseudo mods comes back from toJson and fromJson with exactly that one entry.
            if (pmList.isEmpty()) pmList.add("OptiFine");

            boolean purelogDbg = getBool(o, "serverPurelogDebugEnabled", false);

            boolean notAusActive = getBool(o, "serverNotAusActive", false);
            boolean notAusEnabled = getBool(o, "serverNotAusEnabled", true);
            int notAusWindow = getInt(o, "serverNotAusWindowMinutes", ServerLogSettings.NOTAUS_WINDOW_DEFAULT_MIN);
            int notAusThreshold = getInt(o, "serverNotAusThreshold", ServerLogSettings.NOTAUS_THRESHOLD_DEFAULT);
            String notAusScope = getStr(o, "serverNotAusAppliesTo", ServerNotAusScope.NONE.name());

            return new ServerLogSettingsOp(
                    latest, dbg, appFilt,
                    purelogLog, append, rotate, keepDays,
                    backfill, ts,
                    jarScan, backfillMod, pseudo, pmList,
                    purelogDbg,
                    notAusActive, notAusEnabled, notAusWindow, notAusThreshold, notAusScope
            );
        } catch (Exception ex) {
            // Any exception during parsing or building gives null, so callers must handle null
            // rather than a partly filled snapshot.
            return null;
        }
    }

    /**
     * Missing keys, JSON null, objects and arrays all return the default. A string primitive is
     * parsed by Gson, so "true" in any letter case gives true, but any other string gives false
     * rather than the default.
     */
    private static boolean getBool(JsonObject o, String key, boolean def) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return def;
        try { return o.get(key).getAsBoolean(); } catch (Throwable t) { return def; }
    }

    /**
     * Missing keys, non-primitive values, and strings that are not numbers, where getAsInt throws,
     * all return the default.
     */
    private static int getInt(JsonObject o, String key, int def) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return def;
        try { return o.get(key).getAsInt(); } catch (Throwable t) { return def; }
    }

    /**
     * Missing keys, non-primitive values and empty strings all give the default, so an empty scope
     * name is read as NONE.
     */
    private static String getStr(JsonObject o, String key, String def) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return def;
        try {
            String v = o.get(key).getAsString();
            return (v == null || v.isEmpty()) ? def : v;
        } catch (Throwable t) { return def; }
    }

    @Override
    public String toString() {
        // Shows only five of the fields; the others, including all the NotAus values, do not
        // appear in this text.
        return "ServerLogSettingsOp{latest=" + serverLatestLogEnabled
                + ", purelog=" + serverPurelogLogEnabled
                + ", ts=" + serverLogTimestampMillis
                + ", jarScan=" + serverLogDetectionJarScanEnabled
                + ", pseudo=" + serverPseudoMods + "}";
    }
}
