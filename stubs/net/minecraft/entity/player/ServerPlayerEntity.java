// Stand-in for the host (Minecraft): a player as the server holds it.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import net.minecraft.command.CommandSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;

public class ServerPlayerEntity extends PlayerEntity {
    public final MinecraftServer field_71133_b;
    /** Where this player's chat lines go: printed by the own client, sent on to a remote one. */
    private final Consumer<ITextComponent> chat;

    public ServerPlayerEntity(MinecraftServer server, GameProfile profile, Consumer<ITextComponent> chat) {
        super(profile);
        this.field_71133_b = server;
        this.chat = chat;
    }

    /** The source of the commands this player types, with the op level ops.json gives the player. */
    public CommandSource commandSource() {
        return new CommandSource(chat, field_71133_b.func_184103_al().opLevel(func_146103_bH()), field_71133_b);
    }
}
