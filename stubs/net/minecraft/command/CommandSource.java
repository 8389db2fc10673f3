// Stand-in for the host (Minecraft): who runs a command, with which rights, and where its answers go.
package net.minecraft.command;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;

public class CommandSource {
    private final Consumer<ITextComponent> output;
    private final int permissionLevel;
    private final MinecraftServer server;

    public CommandSource(Consumer<ITextComponent> output, int permissionLevel, MinecraftServer server) {
        this.output = output;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    /** Sends an error. */
    public void func_197021_a(ITextComponent message) {
        output.accept(message);
    }

    /** Sends feedback (the stand-in has no other ops to tell). */
    public void func_197030_a(ITextComponent message, boolean broadcastToOps) {
        output.accept(message);
    }

    /** Has at least this permission level. */
    public boolean func_197034_c(int level) {
        return permissionLevel >= level;
    }

    /** The server. */
    public MinecraftServer func_197028_i() {
        return server;
    }
}
