package de.vallenix.purelog.internal.puresync.network;

/** Processing context of a received packet. */
public interface PSPacketContext {
	/** Sender (server-side on C->S, own player on S->C). */
	PSPlayer player();

	/** Runs the action on the game thread. */
	void enqueueWork(Runnable task);

	/** Marks the packet as fully handled. */
	void setHandled(boolean handled);
}
