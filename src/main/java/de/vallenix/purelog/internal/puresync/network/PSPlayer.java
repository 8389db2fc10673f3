package de.vallenix.purelog.internal.puresync.network;

import java.util.UUID;

/** Loader-agnostic abstraction over the sending/receiving player. */
public interface PSPlayer {
	/**
	 * Player identity, kept separate from the display name.
	 */
	UUID uuid();

	String name();

	/** Permission check against the given level. */
	boolean hasPermission(int level);
}
