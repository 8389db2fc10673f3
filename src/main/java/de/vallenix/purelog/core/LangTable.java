/*
 * Looks up translation strings in JSON language files bundled under /assets/purelog/lang/. Each
 * locale gets one table, loaded lazily and kept for the life of the class.
 */
package de.vallenix.purelog.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class LangTable {

    private static final Map<String, Map<String, String>> CACHE = new HashMap<>();

    private LangTable() {
    }

    static String lookup(String key, String locale) {
        Map<String, String> table = load(locale);
        String v = table.get(key);
        if (v != null) return v;

        // A key missing from the requested locale falls back to the en_us table, so a de_de lookup
        // of a key that exists only in en_us returns the en_us text. The result is null when
        // neither table has the key.
        return load("en_us").get(key);
    }

    /**
     * This method is synchronized so the shared cache is filled by one thread at a time. Each
     * locale is read once, and its table is reused even when it is empty.
     */
    private static synchronized Map<String, String> load(String locale) {
        Map<String, String> cached = CACHE.get(locale);
        if (cached != null) return cached;

        Map<String, String> table = new HashMap<>();
        String path = "/assets/purelog/lang/" + locale + ".json";

        try (InputStream in = LangTable.class.getResourceAsStream(path)) {
            if (in != null) {
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject obj = new JsonParser().parse(reader).getAsJsonObject();
                    // Only primitive values are kept; nested objects and arrays are skipped.
                    for (Map.Entry<String, JsonElement> entry : obj.entrySet())
                        if (obj.get(entry.getKey()).isJsonPrimitive())
                            table.put(entry.getKey(), obj.get(entry.getKey()).getAsString());
                }
            }
        } catch (Throwable ignored) {
            // Missing or unreadable language file: cache an empty table.
        }

        CACHE.put(locale, table);
        return table;
    }
}
