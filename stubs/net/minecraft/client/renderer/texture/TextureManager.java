// Stand-in for the host: loads textures through the resource manager and binds them for the next blit.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import standin.RenderFrame;

public class TextureManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Map<String, BufferedImage> textures = new ConcurrentHashMap<>();
    private final BufferedImage missing = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);

    public TextureManager() {
        missing.setRGB(0, 0, 0xFFF800F8);
        missing.setRGB(1, 1, 0xFFF800F8);
        missing.setRGB(1, 0, 0xFF000000);
        missing.setRGB(0, 1, 0xFF000000);
    }

    /** Binds the texture; one that cannot be loaded is reported once and drawn as the missing-texture checker. */
    public void func_110577_a(ResourceLocation location) {
        String name = location.toString();
        RenderFrame.bindTexture(textures.computeIfAbsent(name, n -> {
            try (InputStream in = Minecraft.func_71410_x().func_195551_G().func_199002_a(location).func_199027_b()) {
                BufferedImage image = ImageIO.read(in);
                if (image != null) return image;
            } catch (IOException e) {
                // reported below
            }
            LOGGER.warn("Failed to load texture: {}", n);
            return missing;
        }));
    }
}
