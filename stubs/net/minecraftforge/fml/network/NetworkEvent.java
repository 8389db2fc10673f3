// Stand-in for the host: what a message consumer is told about the message it handles.
package net.minecraftforge.fml.network;

import net.minecraft.entity.player.ServerPlayerEntity;
import standin.NetHost;

public class NetworkEvent {

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayerEntity sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayerEntity sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The sending player for a message to the server; null on the client. */
        public ServerPlayerEntity getSender() {
            return sender;
        }

        /** Runs the work on the receiving side's main thread (server thread or client thread). */
        public void enqueueWork(Runnable work) {
            NetHost.runOnMain(direction == NetworkDirection.PLAY_TO_SERVER, work);
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
