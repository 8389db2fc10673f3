// Stand-in for the host: finds a resource of the classpath's assets/<namespace>/<path>; throws when it is missing.
package net.minecraft.resources;

import java.io.IOException;

import net.minecraft.util.ResourceLocation;

public interface IResourceManager {
    IResource func_199002_a(ResourceLocation location) throws IOException;
}
