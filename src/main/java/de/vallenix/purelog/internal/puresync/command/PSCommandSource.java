package de.vallenix.purelog.internal.puresync.command;

import de.vallenix.purelog.internal.puresync.text.PSComponent;

/**
 * Loader-free command-execution context handed to mods via the
 * {@code executes} function.
 */
public interface PSCommandSource {

    /** Permission level check. */
    boolean hasPermission(int level);

    /**
     * Send a success feedback component to the executor. {@code logToConsole}
     * controls whether the message is also logged.
     */
    void sendSuccess(PSComponent component, boolean logToConsole);

    /** Send a failure component to the executor. */
    void sendFailure(PSComponent component);

    /** Is this dispatch running on the server main thread? */
    boolean isServerThread();

    /** Does this source carry a command context with parsed arguments? */
    boolean hasContext();

    /** Read an int argument by name. */
    int getIntArg(String name);

    /** Read a string argument by name. */
    String getStringArg(String name);

    /** Read a bool argument by name. */
    boolean getBoolArg(String name);
}
