package de.vallenix.purelog.internal.puresync.network;

/** Loader-agnostic wrapper over an MC byte buffer. */
public interface PSByteBuf {
	/**
	 * Readers must call the matching read methods in the same order and types as the writer.
	 */
	void writeUtf(String s);

	String readUtf();

	void writeBoolean(boolean b);

	boolean readBoolean();

	void writeLong(long l);

	long readLong();

	void writeVarInt(int i);

	int readVarInt();

	void writeInt(int i);

	int readInt();
}
