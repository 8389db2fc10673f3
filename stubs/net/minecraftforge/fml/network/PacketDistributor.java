// Stand-in for the host: chooses which players' clients a message goes to.
package net.minecraftforge.fml.network;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import standin.NetHost;

public class PacketDistributor<T> {
    /** The one player the supplier gives. */
    public static final PacketDistributor<ServerPlayerEntity> PLAYER =
            new PacketDistributor<>(player -> Collections.singletonList(player.get()));
    /** Every player on the server. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(none -> NetHost.players());

    private final Function<Supplier<T>, List<ServerPlayerEntity>> targets;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayerEntity>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> argument) {
        return new PacketTarget(() -> targets.apply(argument));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> targets.apply(() -> null));
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayerEntity>> players;

        PacketTarget(Supplier<List<ServerPlayerEntity>> players) {
            this.players = players;
        }

        /** The players the message goes to, looked up at the time of sending. */
        public List<ServerPlayerEntity> players() {
            return players.get();
        }
    }
}
