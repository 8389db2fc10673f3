/*
 * Reads the bundled list of pseudo-mod identifiers once and caches it as a read-only list for
 * every later call. defaults checks a volatile field and checks it again inside the class lock, so
 * concurrent first calls parse the resource only once. clearCache makes the next call read it
 * again.
 */
package de.vallenix.purelog.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Liest Standard-Pseudo-Mods aus resources/assets/purelog/pseudo-mods.json.
 * Die Datei wird NICHT in gameDir/config kopiert.
 */
public final class PseudoModDefaults {

    public static final String RESOURCE_PATH = "assets/purelog/pseudo-mods.json";

    private static volatile List<String> CACHED = null;

    private PseudoModDefaults() {
    }

    public static List<String> defaults() {
        List<String> cached = CACHED;
        if (cached != null) return cached;

        synchronized (PseudoModDefaults.class) {
            cached = CACHED;
            // Checked again under the lock, because another thread may have filled the cache while
            // this one waited.
            if (cached != null) return cached;

            List<String> out = new ArrayList<>();
            try {
                ClassLoader cl = PseudoModDefaults.class.getClassLoader();
                if (cl != null) {
                    try (InputStream in = cl.getResourceAsStream(RESOURCE_PATH)) {
                        if (in != null) {
                            StringBuilder sb = new StringBuilder();
                            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                                char[] buf = new char[4096];
                                int n;
                                while ((n = reader.read(buf)) > 0) {
                                    sb.append(buf, 0, n);
                                }
                            }
                            parseInto(sb.toString(), out);
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Fallback: leer
            }

            // A missing resource or a parse error still caches whatever was collected, which can
            // be nothing, so the read is not retried until clearCache.
            List<String> result = Collections.unmodifiableList(out);
            CACHED = result;
            return result;
        }
    }

    private static void parseInto(String raw, List<String> out) {
        if (raw == null) return;
        String s = raw.trim();
        if (s.isEmpty()) return;

        JsonElement root = new JsonParser().parse(raw);
        if (root == null || !root.isJsonObject()) return;

        JsonObject obj = root.getAsJsonObject();
        if (!obj.has("pseudoMods") || !obj.get("pseudoMods").isJsonArray()) return;

        JsonArray arr = obj.getAsJsonArray("pseudoMods");
        for (JsonElement e : arr) {
            // Numbers and booleans are primitives too and are kept in their string form.
            if (e == null || !e.isJsonPrimitive()) continue;
            try {
                String v = e.getAsString();
                if (v == null) continue;
                String t = v.trim();
                if (t.isEmpty()) continue;
                // Entries are trimmed, blanks are skipped and duplicates are dropped by a linear
                // contains check, so the first occurrence keeps its position; e.g. " a", "a" and
                // "" yield just "a".
                if (out.contains(t)) continue;
                out.add(t);
            } catch (Throwable ignored) {
            }
        }
    }

    public static synchronized void clearCache() {
        CACHED = null;
    }
}
