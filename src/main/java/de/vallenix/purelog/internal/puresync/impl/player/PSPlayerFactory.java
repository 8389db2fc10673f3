package de.vallenix.purelog.internal.puresync.impl.player;

import de.vallenix.purelog.internal.puresync.SyncResult;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;

import java.util.List;

/**
 * Plattformpaket: Fabrik für {@link PSPlayer}.
 */
public interface PSPlayerFactory {
    /**
     * Liste aller online befindlichen Spieler (serverseitig).
     */
    List<PSPlayer> allOnlinePlayers();

    /**
     * Host-Objekt (z. B. ServerPlayerEntity) → PSPlayer.
     */
    SyncResult<PSPlayer> wrapPlayer(Object nativePlayer);

    /**
     * Wie {@link #wrapPlayer}, aber ohne Result-Container.
     */
    PSPlayer wrapPlayerRaw(Object nativePlayer);

    /**
     * Entpackt nativen Spieler (Plattform-intern).
     */
    static Object unwrapNativePlayer(PSPlayer p) {
        // Only wrappers created by PSPlayerFactoryImpl can be unwrapped. Null input and any other
        // PSPlayer implementation both yield null instead of throwing.
        if (p == null) return null;
        if (p instanceof PSPlayerFactoryImpl.PSPlayerImpl) {
            return ((PSPlayerFactoryImpl.PSPlayerImpl) p).inner;
        }
        return null;
    }

}
