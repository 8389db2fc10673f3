/*
 * End marker for a server log stream that carries only the source file name. The client handler
 * queues a call to ClientLogSyncState.markDone and a debug line. markDone gets no argument, so it
 * ends the loading state whichever source the marker names.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.client.ClientLogSyncState;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;

/**
 * S2C: End-Marker eines Log-Streams; Client beendet den Lade-Zustand.
 */
public final class ServerLogSyncDonePacket implements PSPacket {

    private String sourceFile = "";

    public ServerLogSyncDonePacket() { }

    public ServerLogSyncDonePacket(String sourceFile) {
        // Null becomes "" so encode and the dedup key always have a string.
        this.sourceFile = sourceFile == null ? "" : sourceFile;
    }

    public String sourceFile() { return sourceFile; }

    @Override
    public void encode(PSByteBuf buf) {
        // One string on the wire, read back by decode.
        buf.writeUtf(sourceFile == null ? "" : sourceFile);
    }

    public static ServerLogSyncDonePacket decode(PSByteBuf buf) {
        return new ServerLogSyncDonePacket(buf.readUtf());
    }

    public static void handleOnClient(ServerLogSyncDonePacket p, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            ClientLogSyncState.markDone();
            // The dedup key holds the source file, so the first done marker per file is logged.
            PureLogDebugDedup.devOnce("logsync.done." + p.sourceFile,
                    "LogSyncDone: " + p.sourceFile);
        });
        ctx.setHandled(true);
    }
}
