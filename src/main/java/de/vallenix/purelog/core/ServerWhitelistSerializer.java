package de.vallenix.purelog.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/** Serializes whitelist entries to and from JSON. */
public final class ServerWhitelistSerializer {
    /**
     * HTML escaping is off, so characters like '<' or '=' in names are written as they are, not as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ServerWhitelistSerializer() {}

    /**
     * Serializes a list of whitelist entries into a JSON string.
     * Null and invalid entries are skipped.
     *
     * @param entries entries to serialize
     * @return JSON string
     */
    public static String serialize(List<WhitelistEntry> entries) {
        JsonObject root = new JsonObject();
        // The version is written but deserializeInto never checks it.
        root.addProperty("version", 1);
        JsonArray arr = new JsonArray();
        if (entries != null) {
            for (WhitelistEntry e : entries) {
                // Invalid entries are dropped on write, so a round trip can return fewer entries
                // than were passed in.
                if (e == null || !e.isValid()) continue;
                JsonObject o = new JsonObject();
                o.addProperty("uuid", e.uuid());
                o.addProperty("name", e.name());
                o.addProperty("role", e.role().name());
                arr.add(o);
            }
        }
        root.add("entries", arr);
        return GSON.toJson(root);
    }

    /**
     * Replaces the content of {@code out} with the entries parsed from JSON.
     * On parse errors the entries parsed so far are kept &mdash; the caller decides
     * how to handle this.
     *
     * @param json    JSON source (string in the format produced by
     *                {@link #serialize(List)})
     * @param out     target list that receives the parsed entries (cleared first)
     */
    public static void deserializeInto(String json, List<WhitelistEntry> out) {
        if (out == null) return;
        // The list is cleared before any parsing. Null, empty or malformed JSON therefore leaves
        // out empty instead of holding old entries.
        out.clear();
        if (json == null || json.isEmpty()) return;
        try {
            //noinspection deprecation
            JsonElement root = new JsonParser().parse(json);
            if (root == null || !root.isJsonObject()) return;
            JsonObject o = root.getAsJsonObject();
            // A missing or non-array "entries" field yields an empty list, not an error.
            if (!o.has("entries") || !o.get("entries").isJsonArray()) return;
            for (JsonElement e : o.getAsJsonArray("entries")) {
                if (e == null || !e.isJsonObject()) continue;
                JsonObject entry = e.getAsJsonObject();
                String uuid = strOrNull(entry, "uuid");
                String name = strOrNull(entry, "name");
                WhitelistRole role = WhitelistRole.fromString(strOrNull(entry, "role"));
                WhitelistEntry we = new WhitelistEntry(uuid, name, role);
                // Entries that fail isValid are skipped one by one, and the rest of the array is
                // still read.
                if (!we.isValid()) continue;
                out.add(we);
            }
        } catch (Throwable ignored) {
            // parse errors are ignored
        }
    }

    private static String strOrNull(JsonObject o, String key) {
        if (o == null || !o.has(key)) return null;
        JsonElement e = o.get(key);
        // Objects, arrays and JSON null give null rather than an exception. Numbers and booleans
        // come back as their text.
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return e.getAsString();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
