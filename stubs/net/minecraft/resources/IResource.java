// Stand-in for the host: a found resource; its content is read by the texture manager.
package net.minecraft.resources;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface IResource extends Closeable {
    InputStream func_199027_b() throws IOException;
}
