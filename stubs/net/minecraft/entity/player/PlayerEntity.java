// Stand-in for the host (Minecraft): a player.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class PlayerEntity {
    private final GameProfile profile;

    protected PlayerEntity(GameProfile profile) {
        this.profile = profile;
    }

    /** The profile. */
    public GameProfile func_146103_bH() {
        return profile;
    }

    /** The id a server in offline mode gives this name. */
    public static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
