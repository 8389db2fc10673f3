package de.vallenix.purelog.internal.puresync.log;

/**
 * Settings of a file appender (see {@link PSLogAppender#startFile()}).
 */
public interface PSLogFileAppenderConfig {

    String appenderName();

    /** E.g. "logs/app.log". */
    String filePath();

    /** True: one file per day, rolled over at midnight; false: one plain file. */
    boolean rotateDaily();

    /** Number of rolled files kept when rotating daily. */
    int keepDays();
}
