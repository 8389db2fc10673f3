// Stand-in for the host (Forge): what a mod's META-INF/mods.toml says about it.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    Object getVersion();
}
