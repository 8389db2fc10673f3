// Stand-in for the host: Forge's indexed message channel; messages travel as PacketBuffer bytes through standin.NetHost.
package net.minecraftforge.fml.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;
import standin.NetHost;

public class SimpleChannel {
    private final String name;
    private final Supplier<String> version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, MessageBuilder<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, MessageBuilder<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(String name, Supplier<String> version, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public String name() { return name; }

    public String version() { return version.get(); }

    /** Whether this side accepts the peer's version of the channel (NetworkRegistry.ABSENT when it has none). */
    public boolean accepts(String peerVersion, boolean onClient) {
        return (onClient ? clientAcceptedVersions : serverAcceptedVersions).test(peerVersion);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <M> void sendToServer(M message) {
        NetHost.toServer(this, encode(message, NetworkDirection.PLAY_TO_SERVER));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        byte[] bytes = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        for (ServerPlayerEntity player : target.players()) NetHost.toPlayer(player, this, bytes);
    }

    /** The message's id as a VarInt, then what its encoder writes. */
    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message, NetworkDirection direction) {
        MessageBuilder<M> m = (MessageBuilder<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException(name + ": no message registered for " + message.getClass().getName());
        if (m.direction != direction) throw new IllegalStateException(name + ": " + m.type.getSimpleName() + " is " + m.direction + ", not " + direction);
        PacketBuffer buf = new PacketBuffer();
        // Forge writes the message index as one unsigned byte; this stub writes it as a VarInt,
        // which matches that byte only for ids 0 to 127.
        buf.func_150787_b(m.id);
        m.encoder.accept(message, buf);
        return buf.toByteArray();
    }

    /** Decodes a received message and hands it to its consumer; the consumer runs on the calling (network) thread. */
    @SuppressWarnings("unchecked")
    public void receive(byte[] bytes, NetworkDirection direction, ServerPlayerEntity sender) {
        PacketBuffer buf = new PacketBuffer(bytes);
        int id = buf.func_150792_a();
        MessageBuilder<Object> m = (MessageBuilder<Object>) byId.get(id);
        // Forge logs and drops a message with an unknown index or one arriving in the wrong
        // direction; this stub throws instead.
        if (m == null || m.direction != direction) throw new IllegalStateException(name + ": no " + direction + " message with id " + id);
        Object message = m.decoder.apply(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException(name + ": " + buf.readableBytes() + " bytes left after decoding " + m.type.getSimpleName());
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        m.consumer.accept(message, () -> context);
        if (!context.getPacketHandled()) NetHost.say(name + ": " + m.type.getSimpleName() + " was not marked handled");
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, PacketBuffer> encoder;
        private Function<PacketBuffer, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, PacketBuffer> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<PacketBuffer, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumer(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (channel.byId.putIfAbsent(id, this) != null) throw new IllegalArgumentException(channel.name + ": message id " + id + " taken");
            channel.byType.put(type, this);
        }
    }
}
