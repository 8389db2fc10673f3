/*
 * Carries one whitelist change from a client to the server as an op name plus a JSON object
 * payload, and applies it on the server. The handler queues work and hands process to
 * ServerRateLimit, and process re-checks that the sender holds ADMIN, parses the payload and
 * dispatches by op to applyAdd, applyRemove or applySetRole. The apply methods change
 * ServerWhitelist against the game directory and may push an AccessCheckResponsePacket to the
 * affected online player. On failure only the sender gets a full ServerWhitelistSyncPacket with an
 * error key and argument, and on success every online ADMIN gets a plain full sync.
 */
package de.vallenix.purelog.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.core.ServerWhitelistSerializer;
import de.vallenix.purelog.core.WhitelistEntry;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.server.ServerRateLimit;
import de.vallenix.purelog.server.ServerWhitelist;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Client → Server (nur ADMIN): einzelne Whitelist-Aenderung (add/remove/setrole).
 * Payload ist kompakt gehalten (kein Volltransfer) - der Server macht
 * die Mutation und schickt danach {@link ServerWhitelistSyncPacket}-Antworten
 * zurueck, die den GUI-Cache aktualisieren.
 */
public final class ServerWhitelistChangePacket implements PSPacket {

    /**
     * Operation selector matched in process: "add", "remove" or "setrole"; any other value ends in
     * the unknown_op error sync.
     */
    private String op      = "";
    /**
     * JSON object text whose keys depend on op: role plus uuid or name for add, uuid for remove,
     * uuid plus role for setrole.
     */
    private String payload = "";

    public ServerWhitelistChangePacket() {}

    /**
     * Nulls become empty strings, so the switch in process never sees a null op.
     */
    public ServerWhitelistChangePacket(String op, String payload) {
        this.op      = op == null ? "" : op;
        this.payload = payload == null ? "" : payload;
    }

    public String op() { return op; }
    public String payload() { return payload; }

    @Override
    public void encode(PSByteBuf buf) {
        // Write order op then payload must stay in step with decode.
        buf.writeUtf(op == null ? "" : op);
        buf.writeUtf(payload == null ? "" : payload);
    }

    public static ServerWhitelistChangePacket decode(PSByteBuf buf) {
        // Java evaluates arguments left to right, so the first readUtf yields op and the second
        // payload, matching encode.
        return new ServerWhitelistChangePacket(buf.readUtf(), buf.readUtf());
    }

    public static void handleOnServer(ServerWhitelistChangePacket packet, PSPacketContext ctx) {
        // setHandled is called right after queuing, not from inside the lambda.
        ctx.enqueueWork(() -> {
            PSPlayer sender = ctx.player();
            // A packet without a player context is dropped with no reply.
            if (sender == null) return;
            // Serverweite Packet-Rate-Grenze fuer Aenderungen.
            final ServerWhitelistChangePacket self = packet;
            // process is handed to ServerRateLimit as a callback under the CHANGE kind rather than
            // called directly.
            ServerRateLimit.submit(sender, ServerRateLimit.Kind.CHANGE, () -> process(sender, self));
        });
        ctx.setHandled(true);
    }

    private static void process(PSPlayer sender, ServerWhitelistChangePacket packet) {
        // Permission is checked on the server whatever the client claims; a non-ADMIN sender gets
        // its current role resent and no whitelist sync.
        if (!ServerWhitelist.hasAnyRole(sender, WhitelistRole.ADMIN)) {
            PureLog.LOGGER.warn("[PureLog] WhitelistChange von {} abgelehnt: kein ADMIN", sender.name());
            ServerWhitelist.sendRoleTo(sender);
            return;
        }

        PureLog mod = PureLog.getInstance();
        // Without a mod instance or game directory nothing is written and nothing is answered.
        if (mod == null || mod.getGameDir() == null) return;
        ServerWhitelist wl = mod.getServerWhitelist();

        JsonObject body;
        try {
            // A parse error, or a payload that is valid JSON but not an object (getAsJsonObject
            // throws), is logged and ends the request with no reply to the sender.
            body = new JsonParser().parse(packet.payload).getAsJsonObject();
        } catch (Throwable t) {
            PureLog.LOGGER.warn("[PureLog] WhitelistChange: kaputtes Payload: {}", packet.payload);
            return;
        }

        // Fehlerdiagnose fuer die Sync-Antwort, falls die Aenderung fehlschlaegt.
        String errorKey = "";
        String errorArg = "";
        // changed decides the reply below; it starts false so an unknown op falls through to the
        // error sync.
        boolean changed = false;

        switch (packet.op) {
            case "add": {
                // add reports its own key and argument; remove and setrole only return a boolean,
                // so fixed keys with an empty argument are used for them.
                AddResult r = applyAdd(mod, wl, body);
                changed = r.ok;
                errorKey = r.errorKey;
                errorArg = r.errorArg;
                break;
            }
            case "remove":
                changed = applyRemove(mod, wl, body);
                if (!changed) {
                    errorKey = "purelog.whitelist.err.remove_failed";
                    errorArg = "";
                }
                break;
            case "setrole":
                changed = applySetRole(mod, wl, body);
                if (!changed) {
                    errorKey = "purelog.whitelist.err.setrole_failed";
                    errorArg = "";
                }
                break;
            // An unknown op keeps errorArg empty.
            default:
                PureLog.LOGGER.warn("[PureLog] WhitelistChange: unbekannte op '{}'", packet.op);
                errorKey = "purelog.whitelist.err.unknown_op";
                break;
        }

        // Fehlschlag: voller Sync mit Fehler-Key nur an den Ausloeser.
        if (!changed) {
            // The snapshot is taken after the failed attempt, so the sender's GUI is reset to the
            // server's current state along with the error.
            String json = ServerWhitelistSerializer.serialize(wl.snapshot());
            PureSync.network().sendToPlayer(new ServerWhitelistSyncPacket(json, errorKey, errorArg), sender);
            return;
        }
        // Erfolgreiche Aenderungen gehen an JEDEN online Admin, nicht nur an den Ausloeser.
        pushSyncToAllAdmins(wl);
    }

    /** Ergebnis des add-Operands: Erfolg ODER ein lokalisierter Ablehnungsgrund. */
    private static final class AddResult {
        final boolean ok;
        final String  errorKey;
        final String  errorArg;

        /**
         * A null key or argument becomes "", so the sync packet never carries null; ok is true
         * only through success(), where both strings are empty.
         */
        AddResult(boolean ok, String key, String arg) {
            this.ok       = ok;
            this.errorKey = key == null ? "" : key;
            this.errorArg = arg == null ? "" : arg;
        }

        static AddResult success()     { return new AddResult(true,  "", ""); }
        static AddResult fail(String key, String arg) { return new AddResult(false, key, arg); }
    }

    /**
     * Order of checks: role must be a primitive that fromString accepts, then a non-empty uuid
     * takes precedence over name, and name is the fallback. Example: a body with "uuid":"" and
     * "name":"Steve" skips the UUID branch and looks Steve up among online players.
     */
    private static AddResult applyAdd(PureLog mod, ServerWhitelist wl, JsonObject b) {
        if (!b.has("role") || !b.get("role").isJsonPrimitive()) {
            return AddResult.fail("purelog.whitelist.err.add_invalid_role", "");
        }
        WhitelistRole role = WhitelistRole.fromString(b.get("role").getAsString());
        // fromString gave null for unknown text; the raw role text is sent back as the error
        // argument.
        if (role == null) {
            return AddResult.fail("purelog.whitelist.err.add_invalid_role", b.get("role").getAsString());
        }

        // UUID-basierter Eintrag (auch fuer Offline-Spieler).
        boolean hasUuid = b.has("uuid") && b.get("uuid").isJsonPrimitive()
                && !b.get("uuid").getAsString().isEmpty();
        // The emptiness test uses the untrimmed string while parsing trims, so a whitespace-only
        // uuid enters this branch and ends as add_uuid_bad.
        if (hasUuid) {
            String raw = b.get("uuid").getAsString().trim();
            UUID uuid = tryParseUuid(raw);
            if (uuid == null) {
                return AddResult.fail("purelog.whitelist.err.add_uuid_bad", raw);
            }
            // The client-supplied name is only used when the target is offline.
            String name = b.has("name") && b.get("name").isJsonPrimitive() ? b.get("name").getAsString() : "";

            // OP-Sperre (wie Name-Pfad).
            // Online: hasPermission(2). Offline: Lookup in ops.json im Spielverzeichnis.
            PSPlayer online = null;
            // Linear scan of online players by UUID; the first match wins.
            for (PSPlayer p : PureSync.allOnlinePlayers()) {
                if (p != null && p.uuid().equals(uuid)) { online = p; break; }
            }
            // Permission level 2 marks an operator; an online operator is refused and named in the
            // error.
            if (online != null && online.hasPermission(2)) {
                PureLog.LOGGER.warn("[PureLog] WhitelistChange.add: UUID '{}' ist OP (online), wird nicht aufgenommen.", uuid);
                return AddResult.fail("purelog.whitelist.err.add_op", online.name());
            }
            // The ops.json lookup only runs for offline targets, since an online player's
            // permission was already checked above.
            if (online == null && isOpInOpsJson(mod.getGameDir(), uuid)) {
                PureLog.LOGGER.warn("[PureLog] WhitelistChange.add: UUID '{}' ist OP (ops.json), wird nicht aufgenommen.", uuid);
                return AddResult.fail("purelog.whitelist.err.add_op", uuid.toString());
            }

            // Anzeigename: online bekannt -> echter Name; sonst optional der vom Client
            // mitgesendete; leer erlaubt.
            String storedName;
            // Example: an offline UUID sent with name " Alex " is stored as "Alex"; if that UUID
            // is online, the server-side name replaces whatever the client sent.
            if (online != null) storedName = online.name();
            else storedName = name == null ? "" : name.trim();

            WhitelistEntry entry = new WhitelistEntry(uuid.toString(), storedName, role);
            // A false result from addOrUpdate becomes add_save_failed naming the player, or the
            // UUID when no name is known.
            boolean ok = wl.addOrUpdate(mod.getGameDir(), entry);
            return ok ? AddResult.success()
                    : AddResult.fail("purelog.whitelist.err.add_save_failed",
                        storedName.isEmpty() ? uuid.toString() : storedName);
        }

        // Name-basierter Eintrag (nur online aufloesbar).
        if (b.has("name") && b.get("name").isJsonPrimitive()) {
            // The lookup below ignores case, and the stored entry takes the online player's real
            // name and UUID rather than the client's spelling.
            String name = b.get("name").getAsString().trim();
            if (name.isEmpty()) {
                return AddResult.fail("purelog.whitelist.err.add_empty", "");
            }
            PSPlayer target = null;
            for (PSPlayer p : PureSync.allOnlinePlayers()) {
                if (p != null && p.name().equalsIgnoreCase(name)) { target = p; break; }
            }
            // A name-only add cannot reach offline players, since there is no UUID to store.
            if (target == null) {
                return AddResult.fail("purelog.whitelist.err.add_name_requires_online", name);
            }
            if (target.hasPermission(2)) {
                return AddResult.fail("purelog.whitelist.err.add_op", name);
            }
            WhitelistEntry entry = new WhitelistEntry(target.uuid().toString(), target.name(), role);
            boolean ok = wl.addOrUpdate(mod.getGameDir(), entry);
            return ok ? AddResult.success()
                    : AddResult.fail("purelog.whitelist.err.add_save_failed", name);
        }
        // Reached when uuid is absent or empty and name is missing or not a primitive.
        return AddResult.fail("purelog.whitelist.err.add_name_missing", "");
    }

    /**
     * Prüft, ob die UUID in {@code ops.json} im Spielverzeichnis steht (vanilla OP-Liste).
     * Format {@code [{"uuid":"...","name":"..."},...]}.
     * Bei Lesefehler/nicht vorhanden: {@code false}.
     */
    private static boolean isOpInOpsJson(Path gameDir, UUID uuid) {
        // The file is read whole on every call; entries that are not objects, lack a primitive
        // uuid or hold an unparsable UUID are skipped, so only a real UUID match returns true.
        if (gameDir == null || uuid == null) return false;
        Path file = gameDir.resolve("ops.json");
        if (!Files.exists(file)) return false;
        try {
            // Any read or parse error lands in the outer catch, is logged and yields false, so an
            // unreadable ops.json does not block the add.
            String raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            JsonElement root = new JsonParser().parse(raw);
            if (root == null || !root.isJsonArray()) return false;
            for (JsonElement e : root.getAsJsonArray()) {
                if (e == null || !e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                if (!o.has("uuid") || !o.get("uuid").isJsonPrimitive()) continue;
                String u = o.get("uuid").getAsString();
                if (u == null) continue;
                try {
                    // Comparison is on parsed UUIDs, so letter case in the file does not matter.
                    if (UUID.fromString(u).equals(uuid)) return true;
                } catch (IllegalArgumentException ignored) {
                    // ungueltige Zeile ignorieren
                }
            }
        } catch (Throwable t) {
            PureLog.LOGGER.warn("[PureLog] ops.json nicht lesbar: {}", t.toString());
        }
        return false;
    }

    private static UUID tryParseUuid(String raw) {
        if (raw == null) return null;
        // Returns null instead of throwing so applyAdd can map a bad string to add_uuid_bad.
        try { return UUID.fromString(raw); } catch (IllegalArgumentException ex) { return null; }
    }

    private static boolean applyRemove(PureLog mod, ServerWhitelist wl, JsonObject b) {
        if (!b.has("uuid") || !b.get("uuid").isJsonPrimitive()) return false;
        String uuid = b.get("uuid").getAsString();
        if (uuid == null || uuid.isEmpty()) return false;
        // The uuid string is passed on as sent, untrimmed.
        boolean removed = wl.removeByUuid(mod.getGameDir(), uuid);
        if (removed) {
            // Ist der Entfernte online, bekommt sein Client sofort NONE zurueck.
            for (PSPlayer p : PureSync.allOnlinePlayers()) {
                if (p == null || !p.uuid().toString().equalsIgnoreCase(uuid)) continue;
                PureSync.network().sendToPlayer(new AccessCheckResponsePacket("NONE"), p);
                // The dedup key includes the player name, so each removed player gets its own
                // debug entry.
                PureLogDebugDedup.debugOnce(
                    "whitelist.remove.force_none." + p.name(),
                    "Whitelist.remove: " + p.name() + " -> Rolle NONE");
                break;
            }
        }
        return removed;
    }

    /**
     * Both uuid and role must be primitives and the role must parse; otherwise false, which
     * process turns into setrole_failed.
     */
    private static boolean applySetRole(PureLog mod, ServerWhitelist wl, JsonObject b) {
        if (!b.has("uuid") || !b.get("uuid").isJsonPrimitive()) return false;
        if (!b.has("role") || !b.get("role").isJsonPrimitive()) return false;
        String uuid = b.get("uuid").getAsString();
        WhitelistRole role = WhitelistRole.fromString(b.get("role").getAsString());
        if (uuid == null || uuid.isEmpty() || role == null) return false;
        // The boolean from setRole decides both the push to the client below and the reply chosen
        // in process.
        boolean ok = wl.setRole(mod.getGameDir(), uuid, role);
        if (ok) {
            // Rollenwechsel an den Ziel-Client schicken, falls er online ist.
            for (PSPlayer p : PureSync.allOnlinePlayers()) {
                if (p == null || !p.uuid().toString().equalsIgnoreCase(uuid)) continue;
                // OP-Spieler (level 2+) bekommen keine neue Rolle zugeschickt.
                if (!p.hasPermission(2)) {
                    PureSync.network().sendToPlayer(new AccessCheckResponsePacket(role.name()), p);
                }
                break;
            }
        }
        return ok;
    }

    private static void sendSyncTo(PSPlayer player, ServerWhitelist wl) {
        if (player == null || wl == null) return;
        String json = ServerWhitelistSerializer.serialize(wl.snapshot());
        PureSync.network().sendToPlayer(new ServerWhitelistSyncPacket(json), player);
    }

    /**
     * Schickt einen vollen Whitelist-Sync an JEDEN online befindlichen ADMIN, damit
     * eine Mutation durch irgendeinen Admin auf allen offenen GUIs sichtbar ist.
     */
    private static void pushSyncToAllAdmins(ServerWhitelist wl) {
        if (wl == null) return;
        // Serialized once and reused, so every admin gets the same snapshot.
        String json = ServerWhitelistSerializer.serialize(wl.snapshot());
        for (PSPlayer p : PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            // Each online player's role is checked one by one; non-admins get nothing.
            if (!ServerWhitelist.hasAnyRole(p, WhitelistRole.ADMIN)) continue;
            PureSync.network().sendToPlayer(new ServerWhitelistSyncPacket(json), p);
        }
    }
}
