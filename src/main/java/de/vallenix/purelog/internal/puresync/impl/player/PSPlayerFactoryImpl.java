/*
 * Adapts the server's player entities to the PSPlayer interface. Each PSPlayerImpl wraps one
 * ServerPlayerEntity and holds no other state. It reads UUID, name and permission from the
 * entity's GameProfile on every call. allOnlinePlayers, wrapPlayer and wrapPlayerRaw each build
 * fresh wrappers, and PSPlayerFactory.unwrapNativePlayer hands the wrapped entity back through the
 * inner field.
 */
package de.vallenix.purelog.internal.puresync.impl.player;

import com.mojang.authlib.GameProfile;

import de.vallenix.purelog.internal.puresync.SyncResult;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

public final class PSPlayerFactoryImpl implements PSPlayerFactory {

    static final class PSPlayerImpl implements PSPlayer {
        /**
         * PSPlayerFactory.unwrapNativePlayer reads this field directly, so it has to stay a public
         * field of this type.
         */
        public final ServerPlayerEntity inner;

        public PSPlayerImpl(ServerPlayerEntity inner) { this.inner = inner; }

        @Override public UUID uuid() {
            GameProfile gp = inner.func_146103_bH(); // GameProfile
            // A missing profile gives a null UUID rather than an exception.
            return gp == null ? null : gp.getId();
        }

        @Override public String name() {
            GameProfile gp = inner.func_146103_bH();
            // A missing profile and a missing name both become the empty string, so callers never
            // get null here.
            return gp == null ? "" : (gp.getName() == null ? "" : gp.getName());
        }

        @Override public boolean hasPermission(int level) {
            try {
                // Levels of zero or below pass without any lookup. Every positive level runs the
                // same profile check below, so the number itself does not change the outcome
                // there.
                if (level <= 0) return true;
                GameProfile gp = inner.func_146103_bH();
                if (gp == null) return false;
                // Prüfung über die PlayerList des Servers
                return inner.field_71133_b.func_184103_al().func_152596_g(gp);
            } catch (Throwable t) {
                // Any failure in the lookup chain denies the permission.
                return false;
            }
        }
    }

    @Override
    public List<PSPlayer> allOnlinePlayers() {
        try {
            List<PSPlayer> out = new ArrayList<>();
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            // With no running server the result is an empty list that can still be modified.
            if (srv == null) return out;
            for (ServerPlayerEntity p : srv.func_184103_al().func_181057_v()) {
                if (p == null) continue;
                out.add(new PSPlayerImpl(p));
            }
            return out;
        } catch (Throwable t) {
            // On failure the list cannot be modified, unlike the normal result.
            return Collections.emptyList();
        }
    }

    @Override
    public SyncResult<PSPlayer> wrapPlayer(Object nativePlayer) {
        try {
            if (!(nativePlayer instanceof ServerPlayerEntity)) {
                // The failed result carries a null value. Null input also ends up here, because
                // instanceof is false for null.
                return SyncResult.fail(null, "wrapPlayer: kein ServerPlayerEntity.");
            }
            return SyncResult.ok(new PSPlayerImpl((ServerPlayerEntity) nativePlayer));
        } catch (Throwable t) {
            return SyncResult.fail(null, "wrapPlayer(): " + t.getMessage());
        }
    }

    @Override
    public PSPlayer wrapPlayerRaw(Object nativePlayer) {
        // Same type check as wrapPlayer, but a rejection shows only as a null return.
        if (!(nativePlayer instanceof ServerPlayerEntity)) return null;
        return new PSPlayerImpl((ServerPlayerEntity) nativePlayer);
    }
}
