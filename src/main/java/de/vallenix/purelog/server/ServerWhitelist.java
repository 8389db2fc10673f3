/*
 * Keeps the server's whitelist as an in-memory list of entries mirrored in a JSON file under the
 * game directory, with the instance lock guarding every access to that list. load must run first
 * to fill the list, and each mutator rewrites the whole file through save. Both load and save
 * return at once unless the process is a dedicated server. The static policy methods get the
 * whitelist through the mod instance and grant ADMIN to any player with permission level 2. Other
 * players get their listed role, or NONE when they are not listed.
 */
package de.vallenix.purelog.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.WhitelistEntry;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.network.AccessCheckResponsePacket;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Server-Whitelist mit Rollen auf dem Dedizierten Server.
 *
 * <p><b>Quelle der Wahrheit:</b>
 * Datei {@code config/purelog/server_whitelist.json} im Server-Gamedir.</p>
 *
 * <p><b>Rollen-Logik des Servers:</b>
 * <ul>
 *   <li>OP (Permission-Level 2) &#8594; "ADMIN"
 *       (OP schlaegt Whitelist-Eintrag).</li>
 *   <li>Whitelist-UUID &#8594; eigene Rolle aus JSON.</li>
 *   <li>Sonst &#8594; Rolle {@code NONE}.</li>
 * </ul>
 * </p>
 *
 * <p><b>Threading:</b> alle Mutator-Methoden sind synchronisiert,
 * {@link #snapshot()} liefert eine Kopie, die ausserhalb des Locks frei nutzbar ist.</p>
 *
 * <p><b>Persistenz:</b> atomares Schreiben (temp + ATOMIC_MOVE).</p>
 */
public final class ServerWhitelist {

    public static final String FILE_NAME = "server_whitelist.json";

    /**
     * Pretty printing keeps the file readable when edited by hand, and disabling HTML escaping
     * writes characters such as < > & in names literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Guarded by this. parseInto and addOrUpdate remove any entry whose uuid equals the new one
     * ignoring case before adding, and setRole and upsertNameByUuid reuse the old uuid.
     */
    private final List<WhitelistEntry> entries = new ArrayList<>();

    public static Path filePath(Path gameDir) {
        // For example, a game dir /srv resolves to /srv/config/purelog/server_whitelist.json.
        return gameDir.resolve("config").resolve("purelog").resolve(FILE_NAME);
    }

    // ---------------------------------------------------------------
    // Lade / Speichern
    // ---------------------------------------------------------------

    public synchronized void load(Path gameDir) {
        // SAFETY: ServerWhitelist darf NIE auf einem Client aktiv sein -
        // hier nur prüfen, nicht laden.
        if (!PureLog.isDedicatedServer()) {
            // Returning before the clear leaves the list untouched when the process is not a
            // dedicated server.
            return;
        }

        // The clear comes before the null check, so a null gameDir leaves an empty whitelist.
        entries.clear();
        if (gameDir == null) return;

        Path file = filePath(gameDir);
        // The list was just cleared, so this save writes an empty entries array with version 1.
        if (!Files.exists(file)) {
            // erste Nutzung: leere Whitelist anlegen (kein Fehler)
            save(gameDir);
            return;
        }
        try {
            // Read as UTF-8 to match the writer used by save.
            String raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            parseInto(raw);
        } catch (IOException ex) {
            PureLog.LOGGER.warn("[PureLog] Whitelist nicht lesbar: {} - {}", file, ex);
            backupUnloadable(file);
        } catch (Throwable t) {
            // Catching Throwable also covers Gson's unchecked syntax exceptions from malformed
            // JSON. Any entries already parsed stay in the list.
            PureLog.LOGGER.warn("[PureLog] Whitelist Parse-Fehler: {} - {}", file, t);
            backupUnloadable(file);
        }
    }

    /** Sichert eine nicht ladbare Whitelist-Datei, bevor ein spaeteres Speichern sie ersetzt. */
    private static void backupUnloadable(Path file) {
        Path copy = file.resolveSibling(file.getFileName() + "." + System.currentTimeMillis() + ".bak");
        try {
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            PureLog.LOGGER.warn("[PureLog] Whitelist-Datei gesichert nach: {}", copy);
        } catch (IOException ex) {
            PureLog.LOGGER.warn("[PureLog] Whitelist-Datei nicht sicherbar: {} - {}", copy, ex);
        }
    }

    private void parseInto(String raw) {
        // Empty text yields an empty whitelist without a warning.
        if (raw == null || raw.isEmpty()) return;
        JsonElement root = new JsonParser().parse(raw);
        if (root == null || !root.isJsonObject()) return;
        JsonObject o = root.getAsJsonObject();
        // A missing or non-array "entries" field also gives an empty list silently. The "version"
        // field is never read.
        if (!o.has("entries") || !o.get("entries").isJsonArray()) return;
        JsonArray arr = o.getAsJsonArray("entries");
        int skipped = 0;
        for (JsonElement e : arr) {
            if (e == null || !e.isJsonObject()) { skipped++; continue; }
            JsonObject entry = e.getAsJsonObject();
            String uuid = strOrNull(entry, "uuid");
            String name = strOrNull(entry, "name");
            String roleStr = strOrNull(entry, "role");
            // roleStr can be null here when the key is absent or not a primitive.
            WhitelistRole role = WhitelistRole.fromString(roleStr);
            WhitelistEntry we = new WhitelistEntry(uuid, name, role);
            if (!we.isValid()) { skipped++;
                PureLog.LOGGER.warn("[PureLog] Whitelist-Eintrag verworfen (uuid={}, name={}, role={})", uuid, name, roleStr);
                continue; }
            // dedupe by uuid (last write wins, file bleibt eindeutig)
            if (findByUuid(we.uuid()) != null) {
                PureLog.LOGGER.warn("[PureLog] Whitelist: doppelte UUID {}, letzter Eintrag gewinnt.", uuid);
                entries.removeIf(x -> x.uuid().equalsIgnoreCase(we.uuid()));
            }
            entries.add(we);
        }
        if (skipped > 0) {
            PureLog.LOGGER.warn("[PureLog] Whitelist: {} ungueltige Eintraege uebersprungen.", skipped);
        }
    }

    /**
     * Returns null for a missing key, JSON null, an object or an array. Number and boolean
     * primitives come back in their string form.
     */
    private static String strOrNull(JsonObject o, String key) {
        if (o == null || !o.has(key)) return null;
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        try { return e.getAsString(); } catch (Throwable t) { return null; }
    }

    /**
     * The mutators call this while already holding the lock, which works because Java monitors are
     * reentrant.
     */
    public synchronized void save(Path gameDir) {
        // SAFETY: niemals auf einem Client speichern.
        if (!PureLog.isDedicatedServer()) {
            return;
        }
        // With a null gameDir, a mutator changes the list in memory, but nothing is written.
        if (gameDir == null) return;
        Path file = filePath(gameDir);
        try {
            // Creates config/purelog on first use.
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            JsonArray arr = new JsonArray();
            for (WhitelistEntry e : entries) {
                if (!e.isValid()) continue;
                JsonObject o = new JsonObject();
                o.addProperty("uuid", e.uuid());
                o.addProperty("name", e.name());
                // The role is stored as the enum constant name, and load reads it back through
                // WhitelistRole.fromString.
                o.addProperty("role", e.role().name());
                arr.add(o);
            }
            root.add("entries", arr);

            // The JSON is written to a .tmp sibling and then moved over the target in one step, so
            // readers see either the old file or the new one. If the move throws, the error is
            // logged and the existing file stays as it was.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            PureLog.LOGGER.warn("[PureLog] Whitelist nicht schreibbar: {} - {}", file, ex);
        }
    }

    // ---------------------------------------------------------------
    // Lese-Operationen (Snapshot)
    // ---------------------------------------------------------------

    public synchronized List<WhitelistEntry> snapshot() {
        // The copy lets callers iterate without holding the lock, and it cannot be modified.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized WhitelistEntry findByUuid(String uuid) {
        if (uuid == null || uuid.isEmpty()) return null;
        // Trimming lets " abc " match a stored "abc". The comparison below ignores case anyway.
        String key = uuid.trim().toLowerCase(Locale.ROOT);
        for (WhitelistEntry e : entries) {
            if (e.uuid().equalsIgnoreCase(key)) return e;
        }
        return null;
    }

    public synchronized WhitelistEntry findByName(String name) {
        if (name == null || name.isEmpty()) return null;
        for (WhitelistEntry e : entries) {
            // Names are compared ignoring case but not trimmed, and the first match in list order
            // wins.
            if (e.name().equalsIgnoreCase(name)) return e;
        }
        return null;
    }

    /**
     * Returns null rather than NONE for unlisted players, and the callers map that null.
     */
    public synchronized WhitelistRole roleOf(UUID uuid) {
        if (uuid == null) return null;
        // UUID.toString gives the lowercase hyphenated form, and the lookup matches it ignoring
        // case.
        WhitelistEntry e = findByUuid(uuid.toString());
        return e == null ? null : e.role();
    }

    // ---------------------------------------------------------------
    // Policy: Rolle eines Spielers bestimmen
    // ---------------------------------------------------------------

    /**
     * Sende dem Spieler seine Rolle als {@link AccessCheckResponsePacket}.
     *
     * <p>Logik:
     *   <ol>
     *     <li>Wenn {@link PSPlayer#hasPermission(int)} Stufe 2 meldet (OP) &#8594; "ADMIN".</li>
     *     <li>Sonst in der Whitelist? &#8594; {@link WhitelistRole#name()}.</li>
     *     <li>Sonst &#8594; "NONE".</li>
     *   </ol></p>
     *
     * <p>Die Antwort enthaelt nur den Rollennamen des Spielers,
     * weder UUIDs noch andere Whitelist-Daten.</p>
     */
    public static void sendRoleTo(PSPlayer player) {
        if (player == null) return;
        // The packet carries only the role string.
        String role = determineRole(player);
        PureSync.network().sendToPlayer(new AccessCheckResponsePacket(role), player);
    }

    /** Reine Policy-Funktion ohne Packet-Versand, fuer Handler-seitige Checks. */
    public static String determineRole(PSPlayer player) {
        if (player == null) return "NONE";
        // Checked before the whitelist, so an op reads as ADMIN even when listed with another
        // role.
        if (player.hasPermission(2)) {
            return "ADMIN";
        }
        PureLog mod = PureLog.getInstance();
        // With no mod instance or no whitelist, every non-op is NONE.
        if (mod == null) return "NONE";
        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return "NONE";
        WhitelistRole role = wl.roleOf(player.uuid());
        return role == null ? "NONE" : role.name();
    }

    /**
     * Server-seitige Policy: hat der Spieler mindestens eine der
     * uebergebenen Rollen (oder ist OP)?
     */
    public static boolean hasAnyRole(PSPlayer player, WhitelistRole... roles) {
        if (player == null) return false;
        // An op passes before the role list is looked at, even when roles is empty.
        if (player.hasPermission(2)) return true;
        if (roles == null || roles.length == 0) return false;
        PureLog mod = PureLog.getInstance();
        if (mod == null) return false;
        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return false;
        WhitelistRole actual = wl.roleOf(player.uuid());
        if (actual == null) return false;
        for (WhitelistRole r : roles) {
            // Enum constants are singletons, so identity comparison is exact.
            if (actual == r) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------
    // Mutatoren
    // ---------------------------------------------------------------

    /** Fuegt einen Eintrag hinzu oder ersetzt einen vorhandenen uuid-Match. */
    public synchronized boolean addOrUpdate(Path gameDir, WhitelistEntry entry) {
        // Rejected entries cause no change and no save.
        if (entry == null || !entry.isValid()) return false;
        // Replacing means removing the match and then appending, so an updated entry moves to the
        // end of the list.
        entries.removeIf(e -> e.uuid().equalsIgnoreCase(entry.uuid()));
        entries.add(entry);
        // save logs its own errors, so true means the list changed, not that the file was written.
        save(gameDir);
        return true;
    }

    public synchronized boolean removeByUuid(Path gameDir, String uuid) {
        if (uuid == null || uuid.isEmpty()) return false;
        // Compared ignoring case but without the trimming findByUuid applies.
        boolean removed = entries.removeIf(e -> e.uuid().equalsIgnoreCase(uuid));
        // The file is rewritten only when something was removed.
        if (removed) save(gameDir);
        return removed;
    }

    public synchronized boolean setRole(Path gameDir, String uuid, WhitelistRole role) {
        if (uuid == null || role == null) return false;
        // An empty uuid makes findByUuid return null, so the method returns false.
        WhitelistEntry old = findByUuid(uuid);
        if (old == null) return false;
        entries.remove(old);
        // Keeps the stored uuid and name and replaces only the role. The entry moves to the end of
        // the list.
        entries.add(new WhitelistEntry(old.uuid(), old.name(), role));
        save(gameDir);
        return true;
    }

    public synchronized void clear(Path gameDir) {
        // Saving right after the clear leaves an empty entries array on disk.
        entries.clear();
        save(gameDir);
    }

    /**
     * Trägt den aktuellen Spielernamen für einen bestehenden UUID-Eintrag nach.
     *
     * @return {@code true}, wenn sich der Name geändert hat und gespeichert wurde
     */
    public synchronized boolean upsertNameByUuid(Path gameDir, String uuid, String name) {
        if (uuid == null || uuid.isEmpty()) return false;
        if (name == null || name.isEmpty()) return false;
        WhitelistEntry old = findByUuid(uuid);
        if (old == null) return false;
        // Nur schreiben wenn sich der Name wirklich ändert
        if (name.equals(old.name())) return false;
        entries.remove(old);
        // The role is carried over unchanged.
        entries.add(new WhitelistEntry(old.uuid(), name, old.role()));
        save(gameDir);
        return true;
    }
}
