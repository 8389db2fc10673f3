// Stand-in for the host (Forge): the physical side the launcher started.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLLoader {
    private static volatile Dist dist;

    private FMLLoader() {}

    public static Dist getDist() {
        return dist;
    }

    /** Set once by the launcher before the mod is constructed. */
    public static void setDist(Dist d) {
        dist = d;
    }
}
