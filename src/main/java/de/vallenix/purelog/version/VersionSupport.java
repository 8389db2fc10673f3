package de.vallenix.purelog.version;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ModJarScanner;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.env.PSEnv;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Versionsneutrale Fassade, die an die aktuelle {@link PSEnv} delegiert.
 */
public final class VersionSupport {

    private VersionSupport() {
    }

    /** {@code true} auf Dedicated-Servern (SERVER-Seite), sonst {@code false}. */
    public static boolean isDedicatedServer() {
        return PureSync.isDedicatedServer();
    }

    /** {@code true} auf Client-Seite. */
    public static boolean isClient() {
        return PureSync.isClient();
    }

    /** Game-Directory der aktuellen Umgebung, oder {@code null} ohne Umgebung. */
    public static Path getFmlGameDir() {
        PSEnv e = PureSync.env();
        return e == null ? null : e.getGameDir();
    }

    /**
     * Server-Game-Directory zum uebergebenen Server-Objekt.
     *
     * @param serverObject das Server-Objekt
     */
    public static Path getServerGameDirFromServer(Object serverObject) {
        PSEnv e = PureSync.env();
        return e == null ? null : e.resolveServerGameDir(serverObject);
    }

    /** Alias f&uuml;r {@link #getServerGameDirFromServer(Object)}. */
    public static Path resolveServerGameDir(Object serverObject) {
        return getServerGameDirFromServer(serverObject);
    }

    /** Server-Game-Directory ohne Server-Objekt. */
    public static Path getServerGameDirFromHooks() {
        PSEnv e = PureSync.env();
        // Passing null asks the environment to resolve the directory without a server object.
        return e == null ? null : e.resolveServerGameDir(null);
    }

    /** Geladene Mod-IDs der aktuellen Umgebung. */
    public static List<String> getLoadedModIds() {
        PSEnv e = PureSync.env();
        return e == null ? Collections.<String>emptyList() : e.getLoadedModIds();
    }

    /**
     * Geladene Mod-IDs, ergaenzt um die IDs aus dem Jar-Scan ({@link ModJarScanner}),
     * sofern dieser aktiviert ist. Sortiert nach Laenge absteigend, dann alphabetisch.
     */
    public static List<String> getAllKnownModIds() {
        PSEnv e = PureSync.env();
        if (e == null) {
            return Collections.<String>emptyList();
        }

        // This is a copy, so adding scanned ids below leaves the environment's list unchanged.
        List<String> ids = new ArrayList<String>(e.getLoadedModIds());

        // Jar-Scan ist je nach Seite ueber die Log-Settings abschaltbar.
        boolean jarScan = true;
        try {
            PureLog mod = PureLog.getInstance();
            if (mod != null) {
                // Dedicated servers read the server settings; every other side reads the client
                // settings.
                if (e.isDedicatedServer()) {
                    ServerLogSettings ss = mod.getServerLogSettingsNew();
                    if (ss != null) {
                        jarScan = ss.isServerLogDetectionJarScanEnabled();
                    }
                } else {
                    LogSettings cs = mod.getClientLogSettings();
                    if (cs != null) {
                        jarScan = cs.isLogDetectionJarScanEnabled();
                    }
                }
            }
        } catch (Throwable ignored) {

        }

        if (jarScan) {
            try {
                Path gameDir = e.getGameDir();
                if (gameDir != null) {
                    List<String> jarIds = ModJarScanner.scanOnce(gameDir.resolve("mods"));
                    if (jarIds != null) {
                        for (String j : jarIds) {
                            // The duplicate check is an exact, case-sensitive match.
                            if (!ids.contains(j)) {
                                ids.add(j);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {

            }
        }

        // The longer id comes first, then alphabetical order breaks ties. For example, ["foo",
        // "foobar", "bar"] becomes ["foobar", "bar", "foo"].
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                // Arguments are swapped for descending length. compareTo is case-sensitive, so
                // upper-case letters sort before lower-case ones.
                int byLen = Integer.compare(second.length(), first.length());
                return byLen != 0 ? byLen : first.compareTo(second);
            }
        });
        return Collections.unmodifiableList(ids);
    }

    /** Leert die Caches von {@link PSEnv} und {@link ModJarScanner}. */
    public static synchronized void clearAllCaches() {
        // Each cache is cleared on its own, so a failure in one does not stop the other.
        try {
            PureSync.clearEnvCache();
        } catch (Throwable ignored) {

        }
        try {
            ModJarScanner.clearCache();
        } catch (Throwable ignored) {

        }
    }

    /** Alias f&uuml;r {@link #resolveServerGameDir(Object)}. */
    public static Path resolveServerGameDirLegacy(Object serverObject) {
        return resolveServerGameDir(serverObject);
    }

}
