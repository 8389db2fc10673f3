// Stand-in for the host: the client game, its window, input, managers, open screen, world state and task queue.
package net.minecraft.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.LanguageManager;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Minecraft {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Minecraft INSTANCE = new Minecraft();

    public final FontRenderer field_71466_p = new FontRenderer();
    public Screen field_71462_r;
    public final MouseHelper field_71417_B = new MouseHelper();
    public final KeyboardListener field_195559_v = new KeyboardListener();
    public ClientWorld field_71441_e;
    /** Host: the play connection while in a world, and whether that world runs on the integrated server. */
    public ClientPlayNetHandler standinConnection;
    public boolean standinIntegrated;

    private final MainWindow window = new MainWindow(1280, 720, 2);
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final IResourceManager resourceManager = loc -> {
        URL url = Minecraft.class.getClassLoader().getResource("assets/" + loc.func_110624_b() + "/" + loc.func_110623_a());
        if (url == null) throw new FileNotFoundException(loc.toString());
        InputStream in = url.openStream();
        return new IResource() {
            @Override public InputStream func_199027_b() { return in; }
            @Override public void close() throws IOException { in.close(); }
        };
    };
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    public MainWindow func_228018_at_() {
        return window;
    }

    public TextureManager func_110434_K() {
        return textureManager;
    }

    public IResourceManager func_195551_G() {
        return resourceManager;
    }

    public LanguageManager func_135016_M() {
        return languageManager;
    }

    public ClientPlayNetHandler func_147114_u() {
        return standinConnection;
    }

    public boolean func_71387_A() {
        return standinIntegrated;
    }

    /** Shows the screen sized to the window (null closes it). */
    public void func_147108_a(Screen screen) {
        field_71462_r = screen;
        if (screen != null) screen.func_231158_b_(this, window.func_198107_o(), window.func_198087_p());
        System.out.println("[screen] " + (screen == null ? "closed" : "open " + screen.func_231171_q_().getString()));
    }

    /** Runs the task at once on the client thread, else queues it for the client thread. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Host: called on the client thread each tick; it becomes the client thread and runs the queued tasks. */
    public void standinRunTasks() {
        thread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.fatal("Error executing task on Client", e);
            }
        }
    }

    public boolean standinOnClientThread() {
        return Thread.currentThread() == thread;
    }
}
