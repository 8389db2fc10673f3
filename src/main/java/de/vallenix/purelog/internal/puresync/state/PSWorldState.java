package de.vallenix.purelog.internal.puresync.state;

/**
 * Declaration order fixes ordinal() and values(); reordering the constants changes both.
 */
public enum PSWorldState {

    /** No world loaded. */
    NO_WORLD,
    /** Singleplayer-Save currently loaded. */
    LOCAL_WORLD,
    /** Multiplayer server connection. */
    REMOTE_WORLD
}
