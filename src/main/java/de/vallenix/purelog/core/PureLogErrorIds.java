package de.vallenix.purelog.core;

/**
 * Holds fixed error id strings used in log output.
 */
public final class PureLogErrorIds {

    /**
     * Startup: Timeout beim Lesen der ModList.
     */
    public static final String STARTUP_MODLIST_TIMEOUT = "PL-ERR-0001";

    private PureLogErrorIds() {
    }
}
