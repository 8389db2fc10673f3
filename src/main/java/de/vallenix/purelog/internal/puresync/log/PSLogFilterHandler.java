package de.vallenix.purelog.internal.puresync.log;

/**
 * Decides per event whether it reaches the entry handler.
 */
public interface PSLogFilterHandler {

    enum Decision { ACCEPT, DENY }

    /** DENY stops the event before {@link PSLogEntryHandler#onEntry}. */
    Decision decide(PSLogEvent event);
}
