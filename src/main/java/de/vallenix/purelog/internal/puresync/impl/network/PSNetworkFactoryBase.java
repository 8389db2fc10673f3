/*
 * Collects packet registrations in a factory-wide list and hands each one to the subclass's
 * doRegister once a channel from createChannel has been activated through ensureRegistered;
 * registrations made after activation are pushed at once. Packet ids come from one counter on the
 * factory, so all channels of the same factory share both the list and the id sequence, while the
 * activated flag lives on each channel. Send calls drop null input, check serverHasMod for the
 * server direction, and catch and log any throwable from the subclass hooks, so callers never see
 * those exceptions.
 */
package de.vallenix.purelog.internal.puresync.impl.network;

import de.vallenix.purelog.internal.puresync.log.PSLog;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSNetworkChannel;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;

public abstract class PSNetworkFactoryBase implements PSNetworkFactory {

    /** Direction für die Registrierung. */
    public enum Direction {
        SERVERBOUND,
        CLIENTBOUND
    }

    /** Eine gesammelte Registrierung, die über doRegister() an die Sub-Klasse gereicht wird. */
    public static final class Registration {
        /**
         * Fields are final and set once in the constructor; the three function fields are stored
         * widened to PSPacket so the subclass can handle every registration with one signature.
         */
        public final Class<? extends PSPacket> type;
        public final int id;
        public final Direction direction;
        public final BiConsumer<PSPacket, PSByteBuf> encoder;
        public final Function<PSByteBuf, PSPacket> decoder;
        public final BiConsumer<PSPacket, PSPacketContext> handler;

        /**
         * The casts are unchecked and succeed through erasure, so the stored encoder and handler
         * must only be given instances of type; a typed lambda called with another packet class
         * may throw ClassCastException.
         */
        public Registration(Class<? extends PSPacket> type, int id, Direction direction,
                            BiConsumer<? extends PSPacket, PSByteBuf> encoder,
                            Function<PSByteBuf, ? extends PSPacket> decoder,
                            BiConsumer<? extends PSPacket, PSPacketContext> handler) {
            this.type = type;
            this.id = id;
            this.direction = direction;
            @SuppressWarnings("unchecked")
            BiConsumer<PSPacket, PSByteBuf> e = (BiConsumer<PSPacket, PSByteBuf>) encoder;
            @SuppressWarnings("unchecked")
            Function<PSByteBuf, PSPacket> d = (Function<PSByteBuf, PSPacket>) decoder;
            @SuppressWarnings("unchecked")
            BiConsumer<PSPacket, PSPacketContext> h = (BiConsumer<PSPacket, PSPacketContext>) handler;
            this.encoder = e;
            this.decoder = d;
            this.handler = h;
        }
    }

    // ---------- Template-Methoden ----------------------------------------

    /** Registriert eine einzelne Paket-Registrierung. */
    protected abstract void doRegister(Registration reg);

    /** Sendet ein Paket Client → Server. Nur aufgerufen wenn {@link #serverHasMod} true ist. */
    protected abstract void doSendServer(PSPacket packet);

    /** Sendet ein Paket Server → einzelner Spieler. */
    protected abstract void doSendPlayer(PSPacket packet, PSPlayer player);

    /** Sendet ein Paket Server → alle Spieler. */
    protected abstract void doSendAll(PSPacket packet);

    // ---------- State ----------------------------------------------------

    /** Sammelt alle Registrierungen bis ensureRegistered() beim ersten Aufruf gefeuert wird. */
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    /** Packet-Id-Counter; jede Registrierung bekommt die nächst freie id. */
    private int nextPacketId = 0;

    /**
     * Ob der Server die Mod hat; gesetzt über
     * {@link PSNetworkChannel#setServerHasMod(boolean)}.
     */
    private volatile boolean serverHasMod = false;

    // ------------------------------------ Konstruktor ---------------------

    protected PSNetworkFactoryBase() {
    }

    // ---------- PSNetworkFactory-Implementierung -------------------------

    @Override
    public PSNetworkChannel createChannel() {
        // Each call returns a fresh, not yet activated channel that still shares this factory's
        // registrations, id counter and serverHasMod flag with every other channel made here.
        return new ChannelImpl();
    }

    @Override
    public void ensureRegistered(PSNetworkChannel channel) {
        // Channels from other implementations are ignored, and the instanceof check also turns
        // null into a no-op.
        if (channel instanceof ChannelImpl) {
            ((ChannelImpl) channel).ensureRegistered();
        }
    }

    // ---------- Channel-Implementierung ----------------------------------

    /**
     * Interne Channel-Implementierung: sammelt Registrierungen bis ensureRegistered()
     * einmal ausgelöst wird, danach werden alle Registrierungen idempotent gepusht.
     *
     * <p>Die Sub-Klassen müssen deshalb keine eigene Channel-Implementierung bauen,
     * sondern nur {@link #doRegister} und die send-Methoden implementieren.</p>
     */
    protected final class ChannelImpl implements PSNetworkChannel {

        /**
         * Per-channel flag; volatile so isReady and the register methods see an activation made
         * under another thread's lock without taking it themselves.
         */
        private volatile boolean registered = false;

        /**
         * The flag is set before the loop, so a second call returns at once and a failing
         * doRegister is never retried; each failure is logged and the loop goes on, so one bad
         * packet does not block the rest. Because the flag is per channel, a second channel from
         * the same factory replays the whole shared list to doRegister on its own activation.
         */
        synchronized void ensureRegistered() {
            if (registered) {
                return;
            }
            registered = true;
            for (Registration reg : registrations) {
                try {
                    doRegister(reg);
                } catch (Throwable t) {
                    logError("[PureSync] doRegister(" + reg.type.getSimpleName()
                            + ", id=" + reg.id + ") warf Exception", t);
                }
            }
        }

        @Override
        public <T extends PSPacket> void registerServerbound(Class<T> type,
                                                             BiConsumer<T, PSByteBuf> encoder,
                                                             Function<PSByteBuf, T> decoder,
                                                             BiConsumer<T, PSPacketContext> handler) {
            // All four arguments are required; a rejected call logs a warning and consumes no id.
            if (type == null || encoder == null || decoder == null || handler == null) {
                logWarn("[PureSync] registerServerbound mit null-Argument verworfen.");
                return;
            }
            // Ids follow call order across both directions: a serverbound registration followed by
            // a clientbound one gets 0 and then 1.
            int id = PSNetworkFactoryBase.this.nextPacketId++;
            Registration reg = new Registration(type, id, Direction.SERVERBOUND,
                    encoder, decoder, handler);
            // Always recorded, even after activation, so channels activated later still replay it.
            PSNetworkFactoryBase.this.registrations.add(reg);
            // Wenn bereits registriert, gleich pushen.
            if (this.registered) {
                // Reached only after activation; before that the entry just waits in the list for
                // ensureRegistered to replay it.
                try {
                    doRegister(reg);
                } catch (Throwable t) {
                    logError("[PureSync] doRegister(" + type.getSimpleName()
                            + ", id=" + id + ") warf Exception", t);
                }
            }
        }

        @Override
        public <T extends PSPacket> void registerClientbound(Class<T> type,
                                                             BiConsumer<T, PSByteBuf> encoder,
                                                             Function<PSByteBuf, T> decoder,
                                                             BiConsumer<T, PSPacketContext> handler) {
            if (type == null || encoder == null || decoder == null || handler == null) {
                logWarn("[PureSync] registerClientbound mit null-Argument verworfen.");
                return;
            }
            // Same path as registerServerbound, differing only in the CLIENTBOUND direction stored
            // on the registration.
            int id = PSNetworkFactoryBase.this.nextPacketId++;
            Registration reg = new Registration(type, id, Direction.CLIENTBOUND,
                    encoder, decoder, handler);
            PSNetworkFactoryBase.this.registrations.add(reg);
            if (this.registered) {
                try {
                    doRegister(reg);
                } catch (Throwable t) {
                    logError("[PureSync] doRegister(" + type.getSimpleName()
                            + ", id=" + id + ") warf Exception", t);
                }
            }
        }

        @Override
        public void sendToServer(PSPacket packet) {
            if (packet == null) {
                return;
            }
            // The flag starts false, so nothing reaches the server until setServerHasMod(true) has
            // been called; the packet is dropped without a log.
            if (!PSNetworkFactoryBase.this.serverHasMod) {
                return;
            }
            try {
                doSendServer(packet);
            } catch (Throwable t) {
                logError("[PureSync] doSendServer(" + packet.getClass().getSimpleName()
                        + ") warf Exception", t);
            }
        }

        @Override
        public void sendToPlayer(PSPacket packet, PSPlayer player) {
            // A null packet or player is dropped silently; unlike sendToServer, no serverHasMod
            // check applies.
            if (packet == null || player == null) {
                return;
            }
            try {
                doSendPlayer(packet, player);
            } catch (Throwable t) {
                logError("[PureSync] doSendPlayer(" + packet.getClass().getSimpleName()
                        + ") warf Exception", t);
            }
        }

        @Override
        public void sendToAll(PSPacket packet) {
            // Only a null packet is filtered here; any throwable from doSendAll is logged at error
            // level.
            if (packet == null) {
                return;
            }
            try {
                doSendAll(packet);
            } catch (Throwable t) {
                logError("[PureSync] doSendAll(" + packet.getClass().getSimpleName()
                        + ") warf Exception", t);
            }
        }

        @Override
        public boolean isReady() {
            // True after the first ensureRegistered even if every doRegister call failed, since
            // the flag is set before the loop.
            return this.registered;
        }

        @Override
        public boolean serverHasMod() {
            return PSNetworkFactoryBase.this.serverHasMod;
        }

        @Override
        public void setServerHasMod(boolean value) {
            // Writes the factory-wide flag, so it changes serverHasMod and sendToServer for all
            // channels of this factory at once.
            PSNetworkFactoryBase.this.serverHasMod = value;
        }
    }

    // ---------- Helfer ---------------------------------------------------

    private static void logWarn(String message) {
        // Falls back to standard error if PSLog itself throws, so logging never passes an
        // exception to the caller.
        try {
            PSLog.warn(message);
        } catch (Throwable t) {
            System.err.println(message);
        }
    }

    private static void logError(String message, Throwable cause) {
        try {
            PSLog.error(message, cause);
        } catch (Throwable t) {
            // The fallback prints the message and, when present, the cause's stack trace to
            // standard error.
            System.err.println(message);
            if (cause != null) {
                cause.printStackTrace();
            }
        }
    }

}
