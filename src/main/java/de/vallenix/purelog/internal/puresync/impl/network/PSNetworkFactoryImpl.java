/*
 * Backs the platform-neutral channel with one Forge SimpleChannel per channel object, created
 * lazily by ensureRegistered or by the first registration call. Each registration goes straight to
 * the SimpleChannel's message builder with an id from a per-channel counter. The supplied encoder,
 * decoder and handler are wrapped so they see PSByteBufImpl and PSPacketContextImpl instead of
 * Forge's PacketBuffer and NetworkEvent.Context. Every send is a no-op until the SimpleChannel
 * exists, and sending to the server also waits for serverHasMod; nothing is queued.
 */
package de.vallenix.purelog.internal.puresync.impl.network;

import de.vallenix.purelog.internal.puresync.impl.SyncImpl;
import de.vallenix.purelog.internal.puresync.impl.player.PSPlayerFactory;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSNetworkChannel;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.NetworkRegistry;
import net.minecraftforge.fml.network.PacketDistributor;
import net.minecraftforge.fml.network.simple.SimpleChannel;

/**
 * Forge-Implementierung von {@link PSNetworkFactory}.
 * Baut einen {@link SimpleChannel} mit ResourceLocation "purelog:main" und
 * Protokollversion "1".
 */
public final class PSNetworkFactoryImpl implements PSNetworkFactory {

    @Override
    public PSNetworkChannel createChannel() {
        // A new channel with no SimpleChannel yet; isReady stays false until ensureRegistered or a
        // register method runs.
        return new PSNetworkChannelImpl();
    }

    @Override
    public void ensureRegistered(PSNetworkChannel channel) {
        // Only channels built here are activated; others and null are ignored.
        if (channel instanceof PSNetworkChannelImpl) {
            ((PSNetworkChannelImpl) channel).ensureRegistered();
        }
        // no-op bei fremden Channels
    }

    // -------------------------------------------------------------------
    // PSByteBuf → PacketBuffer
    // -------------------------------------------------------------------
    static final class PSByteBufImpl implements PSByteBuf {
        /**
         * Wraps the Forge buffer passed to one encode or decode call; a new wrapper is made per
         * call and holds no state of its own.
         */
        private final PacketBuffer inner;

        public PSByteBufImpl(PacketBuffer inner) {
            this.inner = inner;
        }

        @Override
        public void writeUtf(String s) {
            // A null argument is written as an empty string, so the reading side never gets null
            // back for it.
            inner.func_180714_a(s == null ? "" : s);
        }

        @Override
        public String readUtf() {
            return inner.func_150789_c(32767);
        }

        @Override
        public void writeBoolean(boolean b) {
            inner.writeBoolean(b);
        }

        @Override
        public boolean readBoolean() {
            return inner.readBoolean();
        }

        @Override
        public void writeLong(long l) {
            inner.writeLong(l);
        }

        @Override
        public long readLong() {
            return inner.readLong();
        }

        @Override
        public void writeVarInt(int i) {
            inner.func_150787_b(i);
        }

        @Override
        public int readVarInt() {
            return inner.func_150792_a();
        }

        @Override
        public void writeInt(int i) {
            inner.writeInt(i);
        }

        @Override
        public int readInt() {
            return inner.readInt();
        }
    }

    // -------------------------------------------------------------------
    // PSPacketContext ← NetworkEvent.Context
    // -------------------------------------------------------------------
    static final class PSPacketContextImpl implements PSPacketContext {
        /**
         * Adapts the Forge context handed over for one delivered packet.
         */
        private final NetworkEvent.Context inner;

        public PSPacketContextImpl(NetworkEvent.Context inner) {
            this.inner = inner;
        }

        @Override
        public PSPlayer player() {
            // Only packets received by the server carry a sender; on the client this is null, so
            // handlers of clientbound packets get no player.
            ServerPlayerEntity sp = inner.getSender();
            if (sp == null) {
                return null;
            }
            // Wrap via PSPlayerFactory — gleicher Weg wie der Rest von PureSync.
            SyncImpl sync = SyncImpl.instance();
            // Also null while SyncImpl or its player factory is not available, so handlers must
            // accept a null player.
            if (sync == null || sync.playerFactory() == null) {
                return null;
            }
            return sync.playerFactory().wrapPlayerRaw(sp);
        }

        @Override
        public void enqueueWork(Runnable task) {
            // Null tasks are ignored rather than forwarded to Forge.
            if (task != null) {
                inner.enqueueWork(task);
            }
        }

        @Override
        public void setHandled(boolean handled) {
            inner.setPacketHandled(handled);
        }
    }

    // -------------------------------------------------------------------
    // PSNetworkChannel → SimpleChannel
    // -------------------------------------------------------------------
    static final class PSNetworkChannelImpl implements PSNetworkChannel {

        /**
         * The server predicate requires exactly this string; the client predicate also accepts a
         * server without the channel. Any other reported version is refused.
         */
        private static final String PROTOCOL_VERSION = "1";

        /**
         * Set once by ensureRegistered and never cleared; null means nothing can be sent yet.
         */
        private SimpleChannel inner = null;
        /**
         * Per-channel counter that follows call order, so both sides must register the same
         * packets in the same order for the ids on the wire to match.
         */
        private int nextPacketId = 0;
        /**
         * Starts false and changes only through setServerHasMod; volatile so sendToServer can read
         * it without the lock.
         */
        private volatile boolean serverHasMod = false;

        /**
         * Synchronized on the channel, like both register methods, so concurrent first calls
         * create the SimpleChannel only once. The third argument is the client's accepted-versions
         * check and the fourth the server's.
         */
        synchronized void ensureRegistered() {
            if (this.inner != null) {
                return;
            }
            ResourceLocation channelName = new ResourceLocation("purelog", "main");
            this.inner = NetworkRegistry.newSimpleChannel(
                    channelName,
                    () -> PROTOCOL_VERSION,
                    version -> PROTOCOL_VERSION.equals(version)
                            || NetworkRegistry.ABSENT.equals(version)
                            || NetworkRegistry.ACCEPTVANILLA.equals(version),
                    version -> PROTOCOL_VERSION.equals(version)
            );
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public synchronized <T extends PSPacket> void registerServerbound(Class<T> type,
                                                                          BiConsumer<T, PSByteBuf> encoder,
                                                                          Function<PSByteBuf, T> decoder,
                                                                          BiConsumer<T, PSPacketContext> handler) {
            // Registering before an explicit ensureRegistered is allowed because the SimpleChannel
            // is created here on demand; the lock is reentrant, so this nested synchronized call
            // does not block.
            ensureRegistered();
            final int id = nextPacketId++;

            // The raw double cast lets one builder call serve any packet subclass, since
            // messageBuilder wants the message class and its functions to share one type.
            Class<PSPacket> packetType = (Class<PSPacket>) (Class) type;
            // These adapters widen the typed callbacks to PSPacket; the casts to T are unchecked
            // and rely on Forge giving this message's functions only instances of its registered
            // class.
            BiConsumer<PSPacket, PSByteBuf> enc = (packet, buf) -> encoder.accept((T) packet, buf);
            Function<PSByteBuf, PSPacket> dec = buf -> decoder.apply(buf);
            BiConsumer<PSPacket, PSPacketContext> hnd = (packet, ctx) -> handler.accept((T) packet, ctx);
            // A fresh context wrapper is built for every delivered packet from the supplier Forge
            // passes in.
            BiConsumer<PSPacket, Supplier<NetworkEvent.Context>> consumer = (packet, ctxSupplier) ->
                    hnd.accept(packet, new PSPacketContextImpl(ctxSupplier.get()));

            // PLAY_TO_SERVER ties this message to client-to-server traffic during play; each
            // encode and decode wraps Forge's buffer anew.
            inner.messageBuilder(packetType, id, NetworkDirection.PLAY_TO_SERVER)
                    .encoder((packet, buf) -> enc.accept(packet, new PSByteBufImpl(buf)))
                    .decoder(buf -> dec.apply(new PSByteBufImpl(buf)))
                    .consumer(consumer)
                    .add();
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public synchronized <T extends PSPacket> void registerClientbound(Class<T> type,
                                                                          BiConsumer<T, PSByteBuf> encoder,
                                                                          Function<PSByteBuf, T> decoder,
                                                                          BiConsumer<T, PSPacketContext> handler) {
            ensureRegistered();
            final int id = nextPacketId++;

            Class<PSPacket> packetType = (Class<PSPacket>) (Class) type;
            BiConsumer<PSPacket, PSByteBuf> enc = (packet, buf) -> encoder.accept((T) packet, buf);
            Function<PSByteBuf, PSPacket> dec = buf -> decoder.apply(buf);
            BiConsumer<PSPacket, PSPacketContext> hnd = (packet, ctx) -> handler.accept((T) packet, ctx);
            BiConsumer<PSPacket, Supplier<NetworkEvent.Context>> consumer = (packet, ctxSupplier) ->
                    hnd.accept(packet, new PSPacketContextImpl(ctxSupplier.get()));

            // Same wiring as registerServerbound, with PLAY_TO_CLIENT as the only difference.
            inner.messageBuilder(packetType, id, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder((packet, buf) -> enc.accept(packet, new PSByteBufImpl(buf)))
                    .decoder(buf -> dec.apply(new PSByteBufImpl(buf)))
                    .consumer(consumer)
                    .add();
        }

        @Override
        public void sendToServer(PSPacket packet) {
            if (inner == null || packet == null) {
                return;
            }
            // Packets are dropped without a log until setServerHasMod(true) has been called.
            if (!serverHasMod) {
                return;
            }
            inner.sendToServer(packet);
        }

        @Override
        public void sendToPlayer(PSPacket packet, PSPlayer player) {
            if (inner == null || packet == null || player == null) {
                return;
            }
            try {
                // The PS player is unwrapped to its native object; anything that is not a
                // ServerPlayerEntity, null included, is dropped.
                Object nativePlayer = PSPlayerFactory.unwrapNativePlayer(player);
                if (!(nativePlayer instanceof ServerPlayerEntity)) {
                    return;
                }
                ServerPlayerEntity sp = (ServerPlayerEntity) nativePlayer;
                // PacketDistributor.PLAYER targets just this one player's connection.
                inner.send(PacketDistributor.PLAYER.with(() -> sp), packet);
            } catch (Throwable ignored) {
                // Fehler beim Unwrap oder Senden: stillschweigend verwerfen.
            }
        }

        @Override
        public void sendToAll(PSPacket packet) {
            if (inner == null || packet == null) {
                return;
            }
            // Goes to every connected player; unlike sendToPlayer, exceptions from Forge are not
            // caught here.
            inner.send(PacketDistributor.ALL.noArg(), packet);
        }

        @Override
        public boolean isReady() {
            // True once the SimpleChannel exists, which any register call also brings about.
            return inner != null;
        }

        @Override
        public boolean serverHasMod() {
            return this.serverHasMod;
        }

        @Override
        public void setServerHasMod(boolean value) {
            this.serverHasMod = value;
        }
    }
}
