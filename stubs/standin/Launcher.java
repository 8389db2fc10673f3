// Stand-in for the host: starts the mod as Minecraft 1.16.5 with Forge does, as a client or a dedicated server, and plays a script from standard input.
package standin;

import com.mojang.authlib.GameProfile;

import de.vallenix.purelog.PureLogMod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * {@code java standin.Launcher --dist client|server --gamedir DIR [--port N] [--connect HOST:PORT] [--name NAME] [--vanilla]}.
 * Script verbs: {@code /command}, {@code join}, {@code leave}, {@code wait MS}, {@code log LEVEL LOGGER MESSAGE},
 * {@code op NAME}, {@code quit}; any other verb goes to NetHost, then to ClientHost.
 */
public final class Launcher {
    private static final LinkedBlockingQueue<Runnable> clientTasks = new LinkedBlockingQueue<>();
    private static Dist dist = Dist.CLIENT;
    private static Path gameDir = Paths.get(".");
    private static String name = "Player";
    private static String connect;
    private static volatile Thread clientThread;
    private static volatile boolean running = true;
    /** The dedicated server, or the client's own world while it is joined. */
    private static volatile MinecraftServer server;
    private static volatile boolean inWorld;
    private static volatile ServerPlayerEntity localPlayer;
    private static volatile long clientTicks;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        int port = -1;
        boolean vanilla = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dist":
                    if (!args[++i].matches("client|server")) throw new IllegalArgumentException("--dist client|server");
                    dist = args[i].equals("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
                    break;
                case "--gamedir": gameDir = Paths.get(args[++i]); break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--connect": connect = args[++i]; break;
                case "--name": name = args[++i]; break;
                case "--vanilla": vanilla = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Files.createDirectories(gameDir.resolve("logs"));
        configureLogging(gameDir);
        FMLLoader.setDist(dist);
        FMLPaths.GAMEDIR.set(gameDir);
        if (!vanilla) {
            new PureLogMod();
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            FMLCommonSetupEvent common = new FMLCommonSetupEvent();
            // Forge hands setup events to the mods on parallel worker threads; here the listeners
            // run one after another on the launcher's main thread.
            modBus.post(common);
            common.runEnqueuedWork();
            // Forge posts a dedicated-server setup event on the server side; this launcher posts
            // no sided setup event there.
            if (dist == Dist.CLIENT) modBus.post(new FMLClientSetupEvent());
        }
        if (dist == Dist.CLIENT) {
            clientThread = new Thread(Launcher::clientLoop, "Render thread");
            clientThread.start();
        } else {
            server = new MinecraftServer(gameDir.toFile());
            server.start();
            if (port >= 0) NetHost.listen(port);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().isEmpty()) continue;
            try {
                run(line.trim());
            } catch (Exception e) {
                System.out.println("[launcher] " + line.trim() + ": " + e);
            }
        }
        quit();
    }

    /** Log4j as the game sets it up: console, latest.log (File) and debug.log (DebugFile) on the root logger. */
    private static void configureLogging(Path dir) {
        ConfigurationBuilder<BuiltConfiguration> b = ConfigurationBuilderFactory.newConfigurationBuilder();
        b.setStatusLevel(Level.WARN);
        String file = "[%d{ddMMMyyyy HH:mm:ss.SSS}] [%t/%level] [%logger/%markerSimpleName]: %msg%n%xEx";
        b.add(b.newAppender("Console", "Console").addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
                .add(b.newLayout("PatternLayout").addAttribute("pattern", "[%d{HH:mm:ss}] [%t/%level] [%c{2.}/%markerSimpleName]: %msg%n%xEx")));
        AppenderComponentBuilder latest = b.newAppender("File", "RollingRandomAccessFile")
                .addAttribute("fileName", dir.resolve("logs/latest.log").toString())
                .addAttribute("filePattern", dir.resolve("logs/%d{yyyy-MM-dd}-%i.log.gz").toString())
                .add(b.newLayout("PatternLayout").addAttribute("pattern", file))
                .addComponent(b.newComponent("Policies")
                        .addComponent(b.newComponent("TimeBasedTriggeringPolicy"))
                        .addComponent(b.newComponent("OnStartupTriggeringPolicy")));
        AppenderComponentBuilder debug = b.newAppender("DebugFile", "RollingRandomAccessFile")
                .addAttribute("fileName", dir.resolve("logs/debug.log").toString())
                .addAttribute("filePattern", dir.resolve("logs/debug-%i.log.gz").toString())
                .add(b.newLayout("PatternLayout").addAttribute("pattern", file))
                .addComponent(b.newComponent("Policies")
                        .addComponent(b.newComponent("OnStartupTriggeringPolicy"))
                        .addComponent(b.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "200MB")))
                .addComponent(b.newComponent("DefaultRolloverStrategy").addAttribute("max", 5).addAttribute("fileIndex", "min"));
        b.add(latest);
        b.add(debug);
        b.add(b.newRootLogger(Level.ALL)
                .add(b.newAppenderRef("Console").addAttribute("level", Level.INFO))
                .add(b.newAppenderRef("File").addAttribute("level", Level.INFO))
                .add(b.newAppenderRef("DebugFile").addAttribute("level", Level.DEBUG)));
        Configurator.initialize(b.build());
    }

    /** The client game loop: 20 ticks a second, queued tasks between them. */
    private static void clientLoop() {
        long next = System.nanoTime();
        while (running) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            ClientHost.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            clientTicks++;
            next += 50_000_000L;
            try {
                for (Runnable r; (r = clientTasks.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null; ) r.run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the task on the client thread and waits for it. */
    private static void onClient(Runnable task) throws Exception {
        if (Thread.currentThread() == clientThread) {
            task.run();
            return;
        }
        FutureTask<Void> f = new FutureTask<>(task, null);
        clientTasks.add(f);
        f.get();
    }

    private static void run(String line) throws Exception {
        String verb = line.split(" ", 2)[0];
        String rest = line.length() > verb.length() ? line.substring(verb.length() + 1) : "";
        if (NetHost.command(verb, rest)) return;
        if (line.startsWith("/")) {
            MinecraftServer s = server;
            ServerPlayerEntity p = localPlayer;
            if (dist == Dist.CLIENT && p == null) {
                // A real client sends the command to the server it is connected to; this launcher
                // runs commands only on a server in its own JVM, so a client that joined through
                // --connect only gets this message.
                System.out.println("[launcher] no world with a server in this JVM for " + line);
                return;
            }
            s.runAndWait(() -> s.runCommand(p != null ? p.commandSource() : s.consoleSource(Launcher::chat), line.substring(1)));
            return;
        }
        switch (verb) {
            case "join": join(); break;
            case "leave": leave(); if (connect != null) NetHost.disconnect(); break;
            case "wait": Thread.sleep(Long.parseLong(rest.trim())); break;
            case "log": log(rest); break;
            case "op":
                PlayerList.op(gameDir, rest.trim());
                System.out.println("[chat] Made " + rest.trim() + " a server operator");
                break;
            default:
                if (dist != Dist.CLIENT || !ClientHost.command(verb, rest)) System.out.println("[launcher] unknown verb " + verb);
        }
    }

    /** An event logged on the game's main thread, as another mod would log it. */
    private static void log(String rest) throws Exception {
        String[] a = rest.split(" ", 3);
        Level level = Level.getLevel(a[0].toUpperCase());
        if (a.length < 3 || level == null) throw new IllegalArgumentException("log LEVEL LOGGER MESSAGE");
        Runnable r = () -> LogManager.getLogger(a[1]).log(level, a[2]);
        if (dist == Dist.CLIENT) onClient(r);
        else server.runAndWait(r);
    }

    /** Enters the world: the server of --connect, or the own world on an integrated server in this JVM. */
    private static synchronized void join() throws Exception {
        if (dist != Dist.CLIENT || inWorld) throw new IllegalStateException("only a client out of a world can join");
        if (connect != null) {
            int colon = connect.lastIndexOf(':');
            NetHost.connect(connect.substring(0, colon), Integer.parseInt(connect.substring(colon + 1)), name);
        } else {
            server = new MinecraftServer(gameDir.toFile());
            server.start();
            localPlayer = new ServerPlayerEntity(server, PlayerEntity.offlineProfile(name), Launcher::chat);
            server.runAndWait(() -> server.func_184103_al().login(localPlayer));
        }
        onClient(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            mc.standinIntegrated = connect == null;
            mc.standinConnection = new ClientPlayNetHandler();
            for (GameProfile p : connect == null ? List.of(PlayerEntity.offlineProfile(name)) : NetHost.remotePlayers) {
                mc.standinConnection.standinPlayers.add(new NetworkPlayerInfo(p));
            }
            mc.field_71441_e = new ClientWorld();
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedInEvent());
        });
        inWorld = true;
        // The player sees the world a few ticks later, once the first answers of the server are in.
        for (long t = clientTicks + 5; clientTicks < t; ) Thread.sleep(10);
    }

    /** Leaves the world (also when NetHost sees the server go away); the own world's server stops. */
    public static synchronized void leave() throws Exception {
        if (!inWorld) return;
        inWorld = false;
        onClient(() -> {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedOutEvent());
            Minecraft mc = Minecraft.func_71410_x();
            mc.field_71441_e = null;
            mc.standinConnection = null;
            mc.standinIntegrated = false;
        });
        if (connect == null) {
            localPlayer = null;
            server.stop();
            server = null;
        }
    }

    private static void quit() throws Exception {
        leave();
        NetHost.disconnect();
        if (dist == Dist.DEDICATED_SERVER) server.stop();
        running = false;
        if (clientThread != null) clientThread.join();
        LogManager.shutdown();
        System.exit(0);
    }

    /** A chat line for this side's player or console. */
    public static void chat(ITextComponent message) {
        System.out.println("[chat] " + message.getString());
    }
}
