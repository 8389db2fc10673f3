package de.vallenix.purelog.client;

import de.vallenix.purelog.core.ServerWhitelistSerializer;
import de.vallenix.purelog.core.WhitelistEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client-Mirror der serverseitigen Whitelist.
 */
public final class ClientServerWhitelist {

    /**
     * This list is only reached under the class lock and is never handed out directly.
     */
    private static final List<WhitelistEntry> entries = new ArrayList<>();

    private ClientServerWhitelist() {}

    /** Befuellt den Mirror aus dem Server-JSON. */
    public static synchronized void applyJson(String json) {
        // Filling happens under the lock, so snapshot() and size() never see a half-filled list.
        ServerWhitelistSerializer.deserializeInto(json, entries);
    }

    /** Leert den Mirror vollstaendig. */
    public static synchronized void clear() {
        entries.clear();
    }

    /** Unveraenderliche Kopie der Eintraege. */
    public static synchronized List<WhitelistEntry> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /** Anzahl gespeicherter Eintraege. */
    public static synchronized int size() {
        return entries.size();
    }
}
