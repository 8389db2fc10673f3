package de.vallenix.purelog.internal.puresync.log;

/**
 * Decides per event whether an original file appender (e.g. "File" for latest.log) writes it.
 */
@FunctionalInterface
public interface PSLogAppenderFilterHandler {

    enum Decision { ACCEPT, DENY }

    /**
     * @param sourceName log file of the appender, e.g. "latest.log" or "debug.log"
     */
    Decision decide(String sourceName, PSLogEvent event);
}
