// Stand-in for the host (Minecraft): a server (dedicated, or the client's own world) ticking 20 times a second on its thread.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.command.CommandSource;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.thread.SidedThreadGroups;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final File dir;
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSource> commands = new CommandDispatcher<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean running;
    private Thread thread;

    public MinecraftServer(File dir) {
        this.dir = dir;
    }

    /** The server's directory. */
    public File func_71238_n() {
        return dir;
    }

    /** The player list. */
    public PlayerList func_184103_al() {
        return playerList;
    }

    /** Starts the server thread and returns once the server has started. */
    public void start() throws InterruptedException {
        ServerLifecycleHooks.setCurrentServer(this);
        running = true;
        CountDownLatch started = new CountDownLatch(1);
        thread = new Thread(SidedThreadGroups.SERVER, () -> run(started), "Server thread");
        thread.start();
        started.await();
    }

    private void run(CountDownLatch started) {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        MinecraftForge.EVENT_BUS.post(new FMLServerStartingEvent());
        MinecraftForge.EVENT_BUS.post(new FMLServerStartedEvent());
        started.countDown();
        long next = System.nanoTime();
        while (running) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            for (Runnable r; (r = tasks.poll()) != null; ) r.run();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            next += 50_000_000L;
            try {
                // Work handed over between ticks runs at once.
                for (Runnable r; (r = tasks.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null; ) r.run();
            } catch (InterruptedException e) {
                running = false;
            }
        }
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        MinecraftForge.EVENT_BUS.post(new FMLServerStoppingEvent());
        for (ServerPlayerEntity p : playerList.func_181057_v()) playerList.logout(p);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Stops the server thread after its current tick and waits for it. */
    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    /** Runs the task on the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the task on the server thread and waits for it. */
    public void runAndWait(Runnable task) throws InterruptedException, ExecutionException {
        if (Thread.currentThread() == thread) {
            task.run();
            return;
        }
        FutureTask<Void> f = new FutureTask<>(task, null);
        execute(f);
        f.get();
    }

    /** The console: op level 4, answers go to the given output. */
    public CommandSource consoleSource(Consumer<ITextComponent> output) {
        return new CommandSource(output, 4, this);
    }

    /** On the server thread: parses and runs a typed command (without its slash); faults go to the source. */
    public void runCommand(CommandSource source, String line) {
        try {
            commands.execute(line, source);
        } catch (IllegalArgumentException e) {
            source.func_197021_a(new StringTextComponent(e.getMessage()));
        }
    }
}
