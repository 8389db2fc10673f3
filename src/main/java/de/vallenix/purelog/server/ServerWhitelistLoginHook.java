package de.vallenix.purelog.server;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.core.ServerWhitelistSerializer;
import de.vallenix.purelog.core.WhitelistRole;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.network.ServerWhitelistSyncPacket;

import java.nio.file.Path;

/**
 * Login hook: when a player joins, the player's current name is stored
 * for the matching whitelist UUID. If the name changed, the updated
 * whitelist snapshot is sent to all online ADMINs.
 */
public final class ServerWhitelistLoginHook {

    private ServerWhitelistLoginHook() {}

    public static void onPlayerLogin(PSPlayer player) {
        if (player == null) return;

        PureLog mod = PureLog.getInstance();
        if (mod == null) return;

        Path gameDir = mod.getGameDir();
        if (gameDir == null) return;

        ServerWhitelist wl = mod.getServerWhitelist();
        if (wl == null) return;

        String uuid = player.uuid() == null ? null : player.uuid().toString();
        String name = player.name();

        if (uuid == null || uuid.isEmpty()) return;
        if (name == null || name.isEmpty()) return;

        // Only existing whitelist entries are updated; a player without an entry is never added
        // here.
        boolean changed = wl.upsertNameByUuid(gameDir, uuid, name);
        if (!changed) return;

        // Broadcast updated snapshot to all ADMINs (names may have changed).
        String json = ServerWhitelistSerializer.serialize(wl.snapshot());
        for (PSPlayer p : PureSync.allOnlinePlayers()) {
            if (p == null) continue;
            // hasAnyRole also passes OPs, so OPs receive the sync even without an ADMIN entry.
            if (!ServerWhitelist.hasAnyRole(p, WhitelistRole.ADMIN)) continue;
            PureSync.network().sendToPlayer(new ServerWhitelistSyncPacket(json), p);
        }

        // The key contains the UUID, so each player gets a separate dedup key.
        PureLogDebugDedup.debugOnce(
                "whitelist.login.name." + uuid,
                "Whitelist-Login: Name fuer UUID " + uuid + " nachgetragen (" + name + ")."
        );
    }
}
