/*
 * Saves a LogFilter through PureLogConfig, either to the server file or, together with the
 * simulation, to the client file under the mod's game directory. A second method recomputes that
 * file's hash and stores it on the mod's live filter for the same side. Because the hash is read
 * from disk, refreshHashAfterSave reflects a save only when it runs after persistFilter.
 */
package de.vallenix.purelog.core;

import de.vallenix.purelog.PureLog;

import java.nio.file.Path;

public final class FilterPersistence {

    private FilterPersistence() {
    }

    /**
     * Persist the given filter to disk in the correct file.
     */
    public static void persistFilter(PureLog mod, boolean serverSide, LogFilter filter) {
        if (mod == null || filter == null) {
            return;
        }

        Path gameDir = mod.getGameDir();
        if (gameDir == null) {
            return;
        }

        if (serverSide) {
            PureLogConfig.saveServerFilter(gameDir, filter);
        } else {
            // The client side writes the mod's simulation together with the filter.
            PureLogConfig.saveSimulation(gameDir, mod.getSimulation(), filter);
        }
    }

    /**
     * Refresh the "loadedHash" for the given side (client/server) based on the file on disk.
     */
    public static void refreshHashAfterSave(PureLog mod, boolean serverSide) {
        if (mod == null) return;

        Path gameDir = mod.getGameDir();
        if (gameDir == null) return;

        Path file = serverSide
                ? PureLogConfig.serverPath(gameDir)
                : PureLogConfig.clientPath(gameDir);

        String newHash = PureLogConfig.computeFileHash(file);

        LogFilter f = serverSide ? mod.getServerFilter() : mod.getClientFilter();
        if (f != null) {
            f.setLoadedHash(newHash);
        }
    }
}
