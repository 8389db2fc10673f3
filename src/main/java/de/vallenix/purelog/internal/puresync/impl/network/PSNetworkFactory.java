package de.vallenix.purelog.internal.puresync.impl.network;

import de.vallenix.purelog.internal.puresync.network.PSNetworkChannel;

/**
 * The channel is created unregistered and registered separately, so a caller can hold a channel
 * before registering it.
 */
public interface PSNetworkFactory {

    /**
     * Erzeugt einen neuen (zunächst NICHT registrierten) Channel.
     * Rückgabewert niemals null.
     */
    PSNetworkChannel createChannel();

    /**
     * Registriert den Channel idempotent, falls der übergebene Channel ein von
     * dieser Factory erzeugter ist.
     */
    void ensureRegistered(PSNetworkChannel channel);
}
