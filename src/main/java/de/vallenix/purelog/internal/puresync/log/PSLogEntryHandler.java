package de.vallenix.purelog.internal.puresync.log;

/**
 * Receives every event the filter handler let through.
 */
public interface PSLogEntryHandler {
    void onEntry(PSLogEvent event);
}
