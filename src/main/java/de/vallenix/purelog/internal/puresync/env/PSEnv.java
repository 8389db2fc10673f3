/*
 * Declares the environment queries shared code needs without naming a loader API: which side is
 * running, game directories, loaded mod ids and versions, and the client locale.
 */
package de.vallenix.purelog.internal.puresync.env;

import java.nio.file.Path;
import java.util.List;

/** Loader-unabhängiger Zugriff auf Umgebungsinformationen. */
public interface PSEnv {

    boolean isDedicatedServer();

    boolean isClient();

    Path getGameDir();

    Path resolveServerGameDir(Object serverNullable);

    List<String> getLoadedModIds();

    String getModVersion(String modId);

    String getClientLocale();
}
