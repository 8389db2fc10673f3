/*
 * Keeps an in-memory list of numbered profiles loaded from a JSON file under the game directory,
 * and writes the whole list back after each admin change. ensureLoaded reads the file once. It
 * creates the file from the bundled resource when absent. When the file cannot be parsed, it moves
 * the file aside and restores the resource copy before a second try. Lookups, the snapshot
 * accessor and the create, update and delete methods share the static list under the class lock.
 * The display helpers choose between a profile's own text and a PureSync translation keyed by its
 * id.
 */
package de.vallenix.purelog.core;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ProfileRegistry {

    public static final String RESOURCE_PATH = "assets/purelog/profiles.json";

    /**
     * Suffix for backups of an unparseable file, at one-second resolution, so two backups in the
     * same second replace each other.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Immutable value for one profile; the constructor fills defaults, so name and description are
     * never null.
     */
    public static final class Profile {
        private final int id;
        private final String name;
        private final String description;
        private final Map<String, Object> options;

        Profile(int id, String name, String description, Map<String, Object> options) {
            this.id = id;
            // An empty or null name becomes the placeholder "Profil " plus the id, e.g. id 7 gives
            // "Profil 7"; displayName recognises this exact text.
            this.name = name == null || name.isEmpty() ? ("Profil " + id) : name;
            this.description = description == null ? "" : description;
            // Options are exposed as a read-only view, and a null map becomes an empty map.
            this.options = options == null ? Collections.emptyMap() : Collections.unmodifiableMap(options);
        }

        public int id() {
            return id;
        }

        public String name() {
            return name;
        }

        public String description() {
            return description;
        }

        public Map<String, Object> options() {
            return options;
        }

        /**
         * A profile counts as incomplete when it has no options at all, e.g. when its file entry
         * had no options object or only null, array or nested values.
         */
        public boolean isIncomplete() {
            return options.isEmpty();
        }
    }

    /**
     * Shared list in file order, guarded by the class lock; duplicate ids from the file are not
     * removed, and every lookup takes the first match.
     */
    private static final List<Profile> PROFILES = new ArrayList<>();
    private static boolean loaded = false;

    private ProfileRegistry() {
    }

    public static synchronized void ensureLoaded(Path gameDir) {
        if (loaded) return;
        // Marked before the null check, so a call with a null game directory still counts as
        // loaded, and later calls do nothing until reload.
        loaded = true;

        if (gameDir == null) {
            PureLog.LOGGER.warn("[PureLog/Profile] gameDir null, Profile nicht geladen.");
            return;
        }

        Path file = PureLogConfig.profilesPath(gameDir);
        if (!Files.exists(file)) {
            // A missing file is seeded first, so the parse below normally has something to read.
            copyResourceToFile(file);
        }

        // Versuch 1: parsen
        List<Profile> parsed = tryParseFile(file);
        // Null means missing or unparseable, not empty: only then is the broken file kept as a
        // backup and the bundled copy written in its place for a second parse.
        if (parsed == null) {
            backupBroken(file);
            copyResourceToFile(file);
            parsed = tryParseFile(file);
        }

        // If even the restored copy fails, the registry stays empty instead of throwing.
        if (parsed == null) parsed = Collections.emptyList();

        PROFILES.clear();
        PROFILES.addAll(parsed);

        if (PROFILES.isEmpty()) {
            PureLog.LOGGER.warn("[PureLog/Profile] Keine Profile geladen. profiles.json fehlt oder ist leer/ungueltig. Erwartet: {}", PureLogConfig.profilesPath(gameDir));
        }
    }

    /**
     * Erzwingt ein Neuladen aus der profiles.json (z.B. nach externen Änderungen).
     */
    public static synchronized void reload(Path gameDir) {
        // The class lock is reentrant, so the nested ensureLoaded call runs under the lock already
        // held; clearing first means a failed reload leaves no stale profiles.
        loaded = false;
        PROFILES.clear();
        ensureLoaded(gameDir);
    }

    /**
     * Overwrites the target with the bundled resource, or with a minimal document holding an empty
     * profiles array when the resource is absent. Errors are swallowed, so the file may still be
     * missing afterwards, which tryParseFile then reports as null.
     */
    private static void copyResourceToFile(Path file) {
        try {
            Files.createDirectories(file.getParent());
            ClassLoader cl = ProfileRegistry.class.getClassLoader();
            if (cl == null) return;

            try (InputStream in = cl.getResourceAsStream(RESOURCE_PATH)) {
                if (in == null) {
                    Files.write(file, "{\"version\":1,\"profiles\":[]}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void backupBroken(Path file) {
        try {
            // The backup is a sibling named after the file plus ".bak_" and the timestamp; moving
            // it removes the original, so the following copy starts fresh.
            Path bak = file.resolveSibling(file.getFileName() + ".bak_" + LocalDateTime.now().format(TS));
            Files.move(file, bak, StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null for a missing file, invalid JSON or a non-object root, which triggers recovery;
     * a blank file or one without a profiles array gives an empty list and is left as it is.
     */
    private static List<Profile> tryParseFile(Path file) {
        if (!Files.exists(file)) return null;
        try {
            String raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            if (raw.trim().isEmpty()) return Collections.emptyList();

            JsonElement root = new JsonParser().parse(raw);
            if (root == null || !root.isJsonObject()) return null;
            JsonObject obj = root.getAsJsonObject();

            JsonElement profilesEl = obj.get("profiles");
            if (profilesEl == null || !profilesEl.isJsonArray()) return Collections.emptyList();

            List<Profile> out = new ArrayList<>();
            for (JsonElement e : profilesEl.getAsJsonArray()) {
                Profile p = parseProfile(e);
                // Invalid entries are dropped one by one, so one bad profile does not reject the
                // rest.
                if (p != null) out.add(p);
            }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds a profile from one array entry, or returns null when the entry is not an object or
     * lacks a positive integer id.
     */
    private static Profile parseProfile(JsonElement e) {
        if (e == null || !e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();

        if (!o.has("id") || !o.get("id").isJsonPrimitive()) return null;
        int id;
        try {
            // getAsInt also accepts a numeric string, so an id written as "3" in quotes is read as
            // 3; a non-numeric string throws and drops the entry.
            id = o.get("id").getAsInt();
        } catch (Throwable t) {
            return null;
        }
        // Zero and negative ids are rejected, so the file never supplies the id 0 that saveAll
        // skips.
        if (id <= 0) return null;

        // A missing name stays null and the constructor then substitutes the placeholder; a
        // missing description becomes empty.
        String name = o.has("name") && o.get("name").isJsonPrimitive() ? o.get("name").getAsString() : null;
        String desc = o.has("description") && o.get("description").isJsonPrimitive() ? o.get("description").getAsString() : "";

        boolean customName = o.has("customName") && o.get("customName").isJsonPrimitive() && o.get("customName").getAsBoolean();
        boolean customDescription = o.has("customDescription") && o.get("customDescription").isJsonPrimitive() && o.get("customDescription").getAsBoolean();

        Map<String, Object> options = new HashMap<>();
        if (o.has("options") && o.get("options").isJsonObject()) {
            JsonObject opts = o.getAsJsonObject("options");
            for (Map.Entry<String, JsonElement> entry : opts.entrySet()) {
                JsonElement v = opts.get(entry.getKey());
                // Only primitive values are kept: nulls, arrays and nested objects are skipped,
                // booleans stay Boolean, strings stay String and each number is stored as an
                // Integer through getAsInt.
                if (v == null || v.isJsonNull()) continue;
                if (v.isJsonPrimitive()) {
                    JsonPrimitive prim = v.getAsJsonPrimitive();
                    if (prim.isBoolean()) {
                        options.put(entry.getKey(), prim.getAsBoolean());
                    } else if (prim.isNumber()) {
                        options.put(entry.getKey(), prim.getAsInt());
                    } else if (prim.isString()) {
                        options.put(entry.getKey(), prim.getAsString());
                    }
                }
            }
        }

        return new Profile(id, name, desc, options);
    }

    /**
     * Returns a snapshot copy, so later changes to the registry do not show up in a list a caller
     * already holds.
     */
    public static synchronized List<Profile> profiles() {
        return Collections.unmodifiableList(new ArrayList<>(PROFILES));
    }

    /**
     * Linear scan in list order; with duplicate ids the first entry wins.
     */
    public static synchronized Optional<Profile> byId(int id) {
        for (Profile p : PROFILES) {
            if (p.id() == id) return Optional.of(p);
        }
        return Optional.empty();
    }

    public static synchronized boolean exists(int id) {
        return byId(id).isPresent();
    }

    /**
     * Zeigt den Namen ueber PureSync. Liefert die profiles.json einen Namen, der sich vom
     * uebersetzten Text unterscheidet, hat dieser Vorrang; sonst wird die Uebersetzung verwendet.
     */
    public static String displayName(Profile p) {
        if (p == null) return "";
        // The key is built from the id, e.g. id 7 gives purelog.profile.name.7.
        String key = "purelog.profile.name." + p.id();
        // A name from the file that differs from the translation, ignoring case, wins, unless it
        // is the "Profil " + id placeholder. A lookup that returns the key itself means there is
        // no translation, and then the file name is used.
        String localized = PureSync.textTranslatable(key).value().getString();
        boolean hasLocalized = localized != null && !localized.isEmpty() && !localized.equals(key);
        if (hasLocalized) {
            // Example for id 7 with the translation "Mining": a file name "mining" matches
            // ignoring case and the translation is returned, while a file name "Ores" is returned
            // itself.
            if (p.name() != null && !p.name().isEmpty() && !p.name().equalsIgnoreCase(localized)
                    && !p.name().equals("Profil " + p.id())) {
                return p.name();
            }
            return localized;
        }
        return p.name();
    }

    /**
     * Zeigt die Beschreibung ueber PureSync. Liefert die profiles.json eine Beschreibung, die sich vom
     * uebersetzten Text unterscheidet, hat diese Vorrang; sonst wird die Uebersetzung verwendet.
     */
    public static String displayDescription(Profile p) {
        if (p == null) return "";
        String key = "purelog.profile.description." + p.id();
        String localized = PureSync.textTranslatable(key).value().getString();
        boolean hasLocalized = localized != null && !localized.isEmpty() && !localized.equals(key);
        if (hasLocalized) {
            // Same choice as displayName but without a placeholder check, because an absent
            // description is stored as an empty string and the empty check already lets the
            // translation win.
            if (p.description() != null && !p.description().isEmpty() && !p.description().equalsIgnoreCase(localized)) {
                return p.description();
            }
            return localized;
        }
        return p.description();
    }

    /**
     * Optionales Hover Textkey: purelog.profile.hover.<id>
     * Wenn vorhanden, kann es als Tooltip verwendet werden.
     * Ohne Hover Key bleibt null.
     */
    public static String displayHover(Profile p) {
        if (p == null) return null;
        String key = "purelog.profile.hover." + p.id();
        String localized = PureSync.textTranslatable(key).value().getString();
        // An empty result or one equal to the key counts as no hover text, so callers must handle
        // null.
        if (localized == null || localized.isEmpty() || localized.equals(key)) return null;
        return localized;
    }

    // =========================
    // Admin: Create/Update/Delete
    // =========================

    public static synchronized int nextFreeId() {
        // Starting at 4 keeps created ids at 5 or above, outside the range deleteProfile refuses.
        // Gaps are never reused, e.g. ids 1, 2 and 9 give 10, and ids 1 to 3 give 5.
        int max = 4;
        for (Profile p : PROFILES) {
            if (p.id() > max) max = p.id();
        }
        return max + 1;
    }

    public static synchronized Profile createProfile(Path gameDir, String name, String description, Map<String, Object> options) {
        // Without a game directory nothing is added, since the change could not be saved.
        if (gameDir == null) return null;
        int id = nextFreeId();
        // The constructor defaults apply, so a null name is saved as the placeholder text.
        Profile p = new Profile(id, name, description, options);
        PROFILES.add(p);
        // The list is changed before the write, and write errors are swallowed, so a failed save
        // still leaves the profile in memory until the next reload.
        saveAll(gameDir);
        return p;
    }

    public static synchronized boolean updateProfile(Path gameDir, int id, String name, String description, Map<String, Object> options) {
        if (gameDir == null) return false;
        int index = -1;
        for (int i = 0; i < PROFILES.size(); i++) {
            if (PROFILES.get(i).id() == id) {
                index = i;
                break;
            }
        }
        if (index < 0) return false;
        // The replacement keeps the old list position and id; every field comes from the
        // arguments, so nothing is merged from the previous profile.
        PROFILES.set(index, new Profile(id, name, description, options));
        saveAll(gameDir);
        return true;
    }

    public static synchronized boolean deleteProfile(Path gameDir, int id) {
        if (gameDir == null) return false;
        // 0-4 sind reserviert/standard, nicht loeschen.
        if (id < 5) return false;

        int index = -1;
        for (int i = 0; i < PROFILES.size(); i++) {
            if (PROFILES.get(i).id() == id) {
                index = i;
                break;
            }
        }
        if (index < 0) return false;
        PROFILES.remove(index);
        saveAll(gameDir);
        return true;
    }

    /**
     * Rewrites the whole file from a copy sorted by id, leaving the in-memory order untouched; all
     * I/O and serialisation errors are swallowed.
     */
    private static void saveAll(Path gameDir) {
        Path file = PureLogConfig.profilesPath(gameDir);
        try {
            Files.createDirectories(file.getParent());

            List<Profile> sorted = new ArrayList<>(PROFILES);
            sorted.sort(Comparator.comparingInt(Profile::id));

            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            JsonArray arr = new JsonArray();

        for (Profile p : sorted) {
            // A profile with id 0 is never written.
            if (p.id() == 0) continue;

            JsonObject po = new JsonObject();
                po.addProperty("id", p.id());
                po.addProperty("name", p.name());
                po.addProperty("description", p.description());

                JsonObject opts = new JsonObject();
                // Only Boolean, Integer and String values are written; values of any other type
                // are left out of the file and so are gone after a reload.
                for (Map.Entry<String, Object> entry : p.options().entrySet()) {
                    Object v = entry.getValue();
                    if (v == null) continue;
                    if (v instanceof Boolean) {
                        opts.addProperty(entry.getKey(), (Boolean) v);
                    } else if (v instanceof Integer) {
                        opts.addProperty(entry.getKey(), (Integer) v);
                    } else if (v instanceof String) {
                        opts.addProperty(entry.getKey(), (String) v);
                    }
                }
                po.add("options", opts);
                arr.add(po);
            }

            root.add("profiles", arr);
            // HTML escaping is off, so characters such as < or = in names and descriptions stay
            // literal in the file.
            String json = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root);
            Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }
}
