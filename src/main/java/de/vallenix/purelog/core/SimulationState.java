/*
 * Holds the mutable state of a simulated server session, namely access level, selected log file
 * and debug flag, plus static helpers that derive the test server paths under the game directory.
 * Any level except NONE grants read access, EDITOR and ADMIN allow filter editing, and only ADMIN
 * allows whitelist management. Both setters map null to NONE or LATEST, so accessLevel and
 * serverLogFile never return null.
 */
package de.vallenix.purelog.core;

import java.nio.file.Path;

/**
 * Zustand des simulierten Servers (Zugriffsstufe, Log-Datei, Debug-Logging)
 * sowie Pfade des Testserver-Verzeichnisses.
 */
public final class SimulationState {

    public enum AccessLevel { NONE, VIEWER, EDITOR, ADMIN }

    // -----------------------------------------------------------------
    // Pfade
    // -----------------------------------------------------------------

    /** Unterordner des Spiel-Verzeichnisses fuer den simulierten Server. */
    public static Path testServerRoot(Path gameDir) {
        return gameDir.resolve("purelog-testserver");
    }

    public static Path testServerLogsDir(Path gameDir) {
        return testServerRoot(gameDir).resolve("logs");
    }

    // -----------------------------------------------------------------
    // Server-Simulation-State
    // -----------------------------------------------------------------

    private AccessLevel accessLevel = AccessLevel.NONE;
    private ServerLogFile serverLogFile = ServerLogFile.LATEST;
    private boolean serverDebugLogging = false;

    public AccessLevel accessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(AccessLevel level) {
        this.accessLevel = level == null ? AccessLevel.NONE : level;
    }

    public boolean hasServerAccess() {
        return accessLevel != AccessLevel.NONE;
    }

    public boolean canEditServerFilters() {
        return accessLevel == AccessLevel.EDITOR || accessLevel == AccessLevel.ADMIN;
    }

    public boolean canManageWhitelist() {
        return accessLevel == AccessLevel.ADMIN;
    }

    public ServerLogFile serverLogFile() {
        return serverLogFile;
    }

    public void setServerLogFile(ServerLogFile f) {
        this.serverLogFile = (f == null ? ServerLogFile.LATEST : f);
    }

    public boolean isServerDebugLogging() {
        return serverDebugLogging;
    }

    public void setServerDebugLogging(boolean v) {
        this.serverDebugLogging = v;
    }

    /** Pfad der simulierten Server-Log-Datei. */
    public Path testServerLogFile(Path gameDir) {
        // Resolves purelog-testserver/logs under the game directory and appends the file name of
        // the currently selected log file, so the path changes whenever setServerLogFile is
        // called.
        return testServerLogsDir(gameDir).resolve(serverLogFile.fileName());
    }

}
