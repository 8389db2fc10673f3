package de.vallenix.purelog.internal.puresync.log;

/**
 * Appender on the root logger, created through {@link PSLog#createAppender}.
 */
public interface PSLogAppender {

    /** Attaches the dispatching appender; true when running afterwards or the name is taken. */
    boolean start();

    /** Attaches a file appender instead of the dispatching one. */
    boolean startFile();

    void stop();

    boolean isStarted();

    String appenderName();

    void setEntryHandler(PSLogEntryHandler handler);

    void setFilterHandler(PSLogFilterHandler handler);

    /** Handler for the filters on the original file appenders named in the config. */
    void setOriginalFileFilterHandler(PSLogAppenderFilterHandler handler);

    /** Attaches or detaches the filters on the original file appenders. */
    void refreshOriginalFileFilters();
}
