// Stand-in for the host (Forge): the game directory the launcher was given.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private volatile Path path;

    public Path get() {
        return path;
    }

    /** Set once by the launcher before the mod is constructed. */
    public void set(Path p) {
        path = p.toAbsolutePath().normalize();
    }
}
