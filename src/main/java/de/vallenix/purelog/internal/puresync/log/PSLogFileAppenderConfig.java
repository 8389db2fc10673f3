package de.vallenix.purelog.internal.puresync.log;

/**
 * Settings of a file appender (see {@link PSLogAppender#startFile()}).
 */
public final class PSLogFileAppenderConfig {

    private final String appenderName;
    private final String filePath;
    private final boolean rotateDaily;
    private final int keepDays;

    public PSLogFileAppenderConfig(String appenderName, String filePath, boolean rotateDaily, int keepDays) {
        this.appenderName = appenderName;
        this.filePath = filePath;
        this.rotateDaily = rotateDaily;
        this.keepDays = keepDays;
    }

    public String appenderName() {
        return appenderName;
    }

    /** E.g. "logs/app.log". */
    public String filePath() {
        return filePath;
    }

    /** True: one file per day, rolled over at midnight; false: one plain file. */
    public boolean rotateDaily() {
        return rotateDaily;
    }

    /** Number of rolled files kept when rotating daily. */
    public int keepDays() {
        return keepDays;
    }
}
