/*
 * Holds the settings for one root appender: appender name, whether to touch the original file
 * appenders, and which of them by exact name. Values are set on the nested Builder and copied into
 * the config by build(); after that the config exposes only getters. ignoreExceptions() is not
 * stored and returns true for every config.
 */
package de.vallenix.purelog.internal.puresync.log;

/**
 * Settings of a root appender. Built with {@link #builder()}.
 */
public final class PSLogAppenderConfig {

    private final String appenderName;
    private final boolean applyToOriginalFileAppenders;
    private final String[] originalFileAppenderPatterns;

    /**
     * Reads the builder's fields at build time, so later builder calls do not change a config
     * already built.
     */
    private PSLogAppenderConfig(Builder b) {
        this.appenderName = b.appenderName;
        this.applyToOriginalFileAppenders = b.applyToOriginalFileAppenders;
        this.originalFileAppenderPatterns = b.originalFileAppenderPatterns;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String appenderName() {
        return appenderName;
    }

    /** Always true: the log path must not throw. */
    public boolean ignoreExceptions() {
        return true;
    }

    public boolean applyToOriginalFileAppenders() {
        return applyToOriginalFileAppenders;
    }

    /** Exact appender names (no globs); empty, never null. */
    public String[] originalFileAppenderPatterns() {
        return originalFileAppenderPatterns;
    }

    public static final class Builder {
        /**
         * Stays null until set; build() does not check it.
         */
        private String appenderName;
        private boolean applyToOriginalFileAppenders;
        /**
         * Default empty array, which keeps the getter from returning null when this setter is
         * never called.
         */
        private String[] originalFileAppenderPatterns = new String[0];

        private Builder() {
        }

        public Builder appenderName(String name) {
            this.appenderName = name;
            return this;
        }

        public Builder applyToOriginalFileAppenders(boolean apply) {
            this.applyToOriginalFileAppenders = apply;
            return this;
        }

        /**
         * Varargs, so a call with no names stores an empty array.
         */
        public Builder originalFileAppenderPatterns(String... names) {
            this.originalFileAppenderPatterns = names;
            return this;
        }

        public PSLogAppenderConfig build() {
            return new PSLogAppenderConfig(this);
        }
    }
}
