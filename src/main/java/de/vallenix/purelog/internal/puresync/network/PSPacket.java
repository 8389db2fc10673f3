package de.vallenix.purelog.internal.puresync.network;

/**
 * A PureSync network packet. Loader-agnostic: it only writes its fields into a byte
 * buffer; the {@code PSNetworkChannel} dispatches the rest.
 */
public interface PSPacket {
	/**
	 * Serialises this packet's fields into the given buffer.
	 *
	 * @param buf target byte buffer
	 */
	void encode(PSByteBuf buf);
}
