package de.vallenix.purelog.internal.puresync.network;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Neutral network-channel interface.
 */
public interface PSNetworkChannel {
	/**
	 * Registers a server-bound packet type: encodes with the given encoder and dispatches server-side.
	 *
	 * @param type class of the packet type
	 * @param encoder writes fields into the byte buffer
	 * @param decoder reads a packet from the byte buffer
	 * @param handler server-side processing logic
	 */
	<T extends PSPacket> void registerServerbound(Class<T> type, BiConsumer<T, PSByteBuf> encoder,
			Function<PSByteBuf, T> decoder, BiConsumer<T, PSPacketContext> handler);

	/**
	 * Registers a client-bound packet type: encodes with the given encoder and dispatches client-side.
	 *
	 * @param type class of the packet type
	 * @param encoder writes fields into the byte buffer
	 * @param decoder reads a packet from the byte buffer
	 * @param handler client-side processing logic
	 */
	<T extends PSPacket> void registerClientbound(Class<T> type, BiConsumer<T, PSByteBuf> encoder,
			Function<PSByteBuf, T> decoder, BiConsumer<T, PSPacketContext> handler);

	/** Client -> server. */
	void sendToServer(PSPacket packet);

	/** Server -> one player. */
	void sendToPlayer(PSPacket packet, PSPlayer player);

	/** Server -> broadcast. */
	void sendToAll(PSPacket packet);

	/** Whether the channel can already register and send packets. */
	boolean isReady();

	/** Whether the server has reported PureSync installed. */
	boolean serverHasMod();

	/** Marks whether the server has PureSync. */
	void setServerHasMod(boolean v);
}
