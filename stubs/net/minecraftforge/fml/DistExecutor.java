// Stand-in for the host (Forge): runs code only on the given physical side.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;

public final class DistExecutor {
    private DistExecutor() {}

    /** The supplier is not even evaluated on the other side, so its classes stay unloaded there. */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (FMLLoader.getDist() == dist) toRun.get().run();
    }
}
