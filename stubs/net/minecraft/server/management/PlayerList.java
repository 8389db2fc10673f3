// Stand-in for the host (Minecraft): the players on a server and its ops (ops.json in the server directory).
package net.minecraft.server.management;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final MinecraftServer server;
    private final List<ServerPlayerEntity> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The online players. */
    public List<ServerPlayerEntity> func_181057_v() {
        return players;
    }

    /** Is op. */
    public boolean func_152596_g(GameProfile profile) {
        return opLevel(profile) > 0;
    }

    /** The level ops.json gives the profile (by id, else by name), 0 for none. */
    public int opLevel(GameProfile profile) {
        for (JsonElement e : readOps(server.func_71238_n().toPath())) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("uuid").getAsString().equals(profile.getId().toString())
                    || o.get("name").getAsString().equalsIgnoreCase(profile.getName())) {
                return o.has("level") ? o.get("level").getAsInt() : 4;
            }
        }
        return 0;
    }

    /** Adds the name to ops.json in dir with level 4, as the op command does. */
    public static void op(Path dir, String name) throws IOException {
        GameProfile p = PlayerEntity.offlineProfile(name);
        JsonArray ops = readOps(dir);
        JsonObject o = new JsonObject();
        o.addProperty("uuid", p.getId().toString());
        o.addProperty("name", p.getName());
        o.addProperty("level", 4);
        o.addProperty("bypassesPlayerLimit", false);
        ops.add(o);
        Files.write(dir.resolve("ops.json"), GSON.toJson(ops).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonArray readOps(Path dir) {
        Path f = dir.resolve("ops.json");
        try {
            return Files.exists(f) ? GSON.fromJson(Files.readString(f), JsonArray.class) : new JsonArray();
        } catch (IOException e) {
            throw new IllegalStateException("ops.json not readable", e);
        }
    }

    /** On the server thread: the player joins and PlayerLoggedInEvent is posted. */
    public void login(ServerPlayerEntity p) {
        players.add(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
    }

    /** On the server thread: PlayerLoggedOutEvent is posted and the player leaves. */
    public void logout(ServerPlayerEntity p) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        players.remove(p);
    }
}
