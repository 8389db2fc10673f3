/*
 * Loads profile filter and exception templates from two JSON classpath resources. loadFromResource
 * reads a resource as UTF-8 and parses it with Gson. It turns each entry of the patterns, filters
 * and exceptions arrays into a RawEntry via parseEntry, then merges entries that share a mergeKey
 * by joining their profile ids. The result is a list of immutable ProfileTemplate objects with
 * sorted ids. Key lookups ignore case, and any failure yields an empty list rather than an
 * exception.
 */
package de.vallenix.purelog.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ProfileFilterLoader {
    public static final String RESOURCE_FILTERS = "assets/purelog/profile_filters.json";
    public static final String RESOURCE_EXCEPTIONS = "assets/purelog/profile_exceptions.json";

    /**
     * An immutable template; its level may be null, and mod is null whenever no mod was given.
     */
    public static final class ProfileTemplate {
        private final List<Integer> profileIds;
        private final String value;
        private final boolean regex;
        private final LogLevel level;
        private final String mod;
        private final boolean asException;

        public ProfileTemplate(List<Integer> profileIds, String value, boolean regex, LogLevel level, String mod, boolean asException) {
            // Copies the ids into an unmodifiable list, so later changes to the caller's list do
            // not reach the template; null becomes an empty list.
            this.profileIds = profileIds == null ? Collections.<Integer>emptyList() : Collections.unmodifiableList(new ArrayList<Integer>(profileIds));
            this.value = value == null ? "" : value;
            this.regex = regex;
            this.level = level;
            // An empty mod string is normalized to null, so callers need only test for null.
            this.mod = (mod == null || mod.isEmpty()) ? null : mod;
            this.asException = asException;
        }

        public List<Integer> profileIds() {
            return profileIds;
        }

        public String value() {
            return value;
        }

        public boolean isRegex() {
            return regex;
        }

        public LogLevel level() {
            return level;
        }

        public String mod() {
            return mod;
        }

        public boolean isException() {
            return asException;
        }
    }

    private ProfileFilterLoader() {
    }

    /** Loads both the filter and the exception resource. */
    public static List<ProfileTemplate> loadAll() {
        // Each resource is merged on its own, so an identical entry found in both files appears
        // twice; filter templates come before exception templates.
        List<ProfileTemplate> out = new ArrayList<>();
        out.addAll(loadFromResource(RESOURCE_FILTERS));
        out.addAll(loadFromResource(RESOURCE_EXCEPTIONS));
        return out;
    }

    /** Loads the filter resource. */
    public static List<ProfileTemplate> loadPatterns() {
        return loadFromResource(RESOURCE_FILTERS);
    }

    /** Loads the exception resource. */
    public static List<ProfileTemplate> loadExceptionTemplates() {
        return loadFromResource(RESOURCE_EXCEPTIONS);
    }

    /**
     * Loads one JSON resource. Supports `"patterns"`, `"filters"`, and `"exceptions"` arrays.
     * Entries are merged by a key that includes whether they are exceptions so duplicate text can exist
     * separately as filter vs exception.
     */
    public static List<ProfileTemplate> loadFromResource(String resourcePath) {
        if (resourcePath == null || resourcePath.isEmpty()) return Collections.emptyList();
        ClassLoader cl = ProfileFilterLoader.class.getClassLoader();
        // getClassLoader can return null for classes loaded by the bootstrap loader.
        if (cl == null) return Collections.emptyList();
        try (InputStream in = cl.getResourceAsStream(resourcePath)) {
            if (in == null) return Collections.emptyList();
            String raw;
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                // Reads the whole stream in 4096-char chunks until read signals the end with -1.
                while ((n = reader.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
                raw = sb.toString();
            }
            // A blank resource yields an empty list without reaching the parser.
            if (raw.trim().isEmpty()) return Collections.emptyList();

            // Malformed JSON throws and is caught below; a root that is not an object, such as a
            // top-level array, also gives an empty list.
            JsonElement root = new JsonParser().parse(raw);
            if (root == null || !root.isJsonObject()) return Collections.emptyList();
            JsonObject obj = root.getAsJsonObject();
            // Array names match ignoring case; "patterns" and "filters" are both read as plain
            // filters, while only "exceptions" marks entries as exceptions.
            JsonArray patternsArr = findArrayCaseInsensitive(obj, "patterns");
            JsonArray filtersArr = findArrayCaseInsensitive(obj, "filters");
            JsonArray exceptionsArr = findArrayCaseInsensitive(obj, "exceptions");

            // Entries are collected in the order patterns, filters, exceptions, and that order
            // decides the output order, because the map below keeps first insertion.
            List<RawEntry> raws = new ArrayList<>();
            if (patternsArr != null) {
                for (JsonElement element : patternsArr) {
                    RawEntry r = parseEntry(element, false);
                    if (r != null) raws.add(r);
                }
            }
            if (filtersArr != null) {
                for (JsonElement element : filtersArr) {
                    RawEntry r = parseEntry(element, false);
                    if (r != null) raws.add(r);
                }
            }
            if (exceptionsArr != null) {
                for (JsonElement element : exceptionsArr) {
                    RawEntry r = parseEntry(element, true);
                    if (r != null) raws.add(r);
                }
            }

            // The first entry with a key keeps its place and its own value text; later duplicates
            // add only their ids. For example {"id":"1,3","value":"Foo"} and
            // {"id":"2,3","value":"foo"} share the key "F|foo|false||" and merge to ids [1,3,2],
            // sorted later to [1,2,3] with value "Foo".
            LinkedHashMap<String, RawEntry> merged = new LinkedHashMap<>();
            for (RawEntry r : raws) {
                String key = r.mergeKey();
                RawEntry ex = merged.get(key);
                if (ex == null) {
                    merged.put(key, r);
                } else {
                    // The LinkedHashSet drops repeated ids; the first entry's list is cleared and
                    // refilled in place because the field is final.
                    Set<Integer> union = new LinkedHashSet<>(ex.profileIds);
                    union.addAll(r.profileIds);
                    ex.profileIds.clear();
                    ex.profileIds.addAll(union);
                }
            }

            List<ProfileTemplate> out = new ArrayList<>(merged.size());
            for (RawEntry r : merged.values()) {
                // Ids are copied and sorted ascending so the template does not share the
                // RawEntry's list.
                List<Integer> ids = new ArrayList<>(r.profileIds);
                Collections.sort(ids);
                // Drops any entry that has no ids or has none of value, level and mod.
                if (ids.isEmpty()) continue;
                if (r.value.isEmpty() && r.level == null && r.mod == null) continue;
                out.add(new ProfileTemplate(ids, r.value, r.regex, r.level, r.mod, r.asException));
            }
            return out;
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /**
     * Scans the keys in the object's entry order for one equal to key ignoring case; a match whose
     * value is not an array is skipped and the scan continues. Returns null when nothing fits.
     */
    private static JsonArray findArrayCaseInsensitive(JsonObject obj, String key) {
        if (obj == null || key == null) return null;
        for (Map.Entry<String, JsonElement> k : obj.entrySet()) {
            if (k.getKey() != null && k.getKey().equalsIgnoreCase(key)) {
                JsonElement v = obj.get(k.getKey());
                if (v != null && v.isJsonArray()) {
                    return v.getAsJsonArray();
                }
            }
        }
        return null;
    }

    /**
     * A mutable accumulator for one parsed entry; its id list is filled by parseEntry and may grow
     * during merging.
     */
    private static final class RawEntry {
        final List<Integer> profileIds = new ArrayList<Integer>();
        String value = "";
        boolean regex = false;
        LogLevel level = null;
        String mod = null;
        boolean asException = false;

        /**
         * Builds the key for duplicate detection. Value and mod are compared ignoring case, level
         * by name, and regex and exception flags exactly. For example a filter with value "Foo",
         * no level and mod "MyMod" gives "F|foo|false||mymod".
         */
        String mergeKey() {
            return (asException ? "E|" : "F|")
                    + value.toLowerCase(Locale.ROOT)
                    + "|" + regex
                    + "|" + (level == null ? "" : level.name())
                    + "|" + (mod == null ? "" : mod.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Returns null when the element is not an object, has no positive profile id, or sets none of
     * value, level and mod.
     */
    private static RawEntry parseEntry(JsonElement e, boolean asException) {
        if (e == null || !e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        RawEntry r = new RawEntry();
        r.asException = asException;

        // The listed names are tried in order, each ignoring case; ids may be one comma-separated
        // string or a single JSON number.
        String idsRaw = readStringAny(o, "profileIds", "profileids", "id", "profileId", "profileid");
        if (idsRaw == null) return null;
        for (String tok : idsRaw.split(",")) {
            if (tok == null) continue;
            String t = tok.trim();
            if (t.isEmpty()) continue;
            try {
                int v = Integer.parseInt(t);
                // Non-numeric, non-positive and repeated tokens are skipped; "3,abc,0,3,5" yields
                // [3,5].
                if (v > 0 && !r.profileIds.contains(v)) r.profileIds.add(v);
            } catch (NumberFormatException ignored) {
            }
        }
        if (r.profileIds.isEmpty()) return null;

        // The value is kept untrimmed; a missing value becomes "".
        String v = readStringAny(o, "value", "Value", "text", "Text");
        r.value = v == null ? "" : v;

        // Missing or unreadable flags count as false.
        r.regex = readBoolAny(o, "regex", "Regex", "isRegex");

        String lvRaw = readStringAny(o, "level", "Level");
        if (lvRaw != null) {
            String lv = lvRaw.trim();
            // A blank level or "-" means no level. Other text is uppercased and matched to a
            // LogLevel constant name, and unknown names also leave the level null.
            if (!lv.isEmpty() && !"-".equals(lv)) {
                try {
                    r.level = LogLevel.valueOf(lv.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    r.level = null;
                }
            }
        }

        String mdRaw = readStringAny(o, "mod", "Mod");
        if (mdRaw != null) {
            String md = mdRaw.trim();
            // The mod is trimmed; a blank mod or "-" leaves it null.
            if (!md.isEmpty() && !"-".equals(md)) {
                r.mod = md;
            }
        }

        // An entry needs at least one of value, level or mod to select anything.
        if (r.value.isEmpty() && r.level == null && r.mod == null) return null;
        return r;
    }

    /**
     * Tries each wanted name in order against every key, ignoring case; the first match holding a
     * string or number wins, and numbers pass through getAsInt. Booleans, nulls, objects and
     * arrays are skipped, so the search goes on.
     */
    private static String readStringAny(JsonObject o, String... keys) {
        if (o == null || keys == null) return null;
        for (String want : keys) {
            if (want == null) continue;
            for (Map.Entry<String, JsonElement> k : o.entrySet()) {
                if (k.getKey() != null && k.getKey().equalsIgnoreCase(want)) {
                    JsonElement v = o.get(k.getKey());
                    if (v != null && v.isJsonPrimitive()) {
                        JsonPrimitive prim = v.getAsJsonPrimitive();
                        if (prim.isString()) return prim.getAsString();
                        if (prim.isNumber()) return String.valueOf(prim.getAsInt());
                    }
                }
            }
        }
        return null;
    }

    /**
     * A boolean primitive is used directly; a string goes through Boolean.parseBoolean, so "TRUE"
     * gives true and "yes" gives false. Numbers are skipped, and the default is false.
     */
    private static boolean readBoolAny(JsonObject o, String... keys) {
        if (o == null || keys == null) return false;
        for (String want : keys) {
            if (want == null) continue;
            for (Map.Entry<String, JsonElement> k : o.entrySet()) {
                if (k.getKey() != null && k.getKey().equalsIgnoreCase(want)) {
                    JsonElement v = o.get(k.getKey());
                    if (v != null && v.isJsonPrimitive()) {
                        JsonPrimitive prim = v.getAsJsonPrimitive();
                        if (prim.isBoolean()) return prim.getAsBoolean();
                        if (prim.isString()) return Boolean.parseBoolean(prim.getAsString());
                    }
                }
            }
        }
        return false;
    }
}
