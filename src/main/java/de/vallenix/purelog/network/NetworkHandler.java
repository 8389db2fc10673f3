/*
 * Defines the mod's single Forge SimpleChannel, the registration of every packet type on it, and
 * the send helpers that client and server code use to reach the other side. register() must run
 * before any send, because each send helper returns early while the channel is still null.
 * Registration gives each packet class a numeric ID from a shared counter, in call order. The
 * volatile serverHasPureLog flag is set from outside this class and gates only client-to-server
 * traffic, so a client never sends messages to a server that has no such channel.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.api.PureLogApi;
import de.vallenix.purelog.core.LogSyncDebugFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkHandler {

    /**
     * Both sides advertise this string as the channel version, and the acceptance predicates in
     * register() compare against it, so changing it makes peers with the old value incompatible.
     */
    public static final String PROTOCOL_VERSION = "1";
    public static final ResourceLocation CHANNEL_NAME = new ResourceLocation("purelog", "main");

    /**
     * Stays null until register() runs; isReady() and every send helper test it.
     */
    private static SimpleChannel channel;
    /**
     * Packet IDs dürfen NIE doppelt vergeben werden.
     */
    private static int nextPacketId = 0;

    /**
     * Wenn false, wird nichts über den Channel an den Server geschickt.
     *
     * Das ist der Gate gegen "SimpleChannel unknown message" bei Servern ohne PureLog.
     */
    private static volatile boolean serverHasPureLog = false;

    /**
     * Read by client code that must decide whether a server-bound packet would be dropped by
     * sendToServer anyway.
     */
    public static boolean serverHasPureLog() {
        return serverHasPureLog;
    }

    /**
     * Because the field is volatile, a value written on one thread (for example a network thread)
     * is seen by the next sendToServer call on any other thread.
     */
    public static void setServerHasPureLog(boolean value) {
        serverHasPureLog = value;
    }

    private NetworkHandler() {
    }

    /**
     * Synchronized together with the null check so that concurrent or repeated calls create the
     * channel and assign packet IDs only once; a second call returns without touching the counter.
     */
    public static synchronized void register() {
        if (channel != null) {
            return;
        }

        // The client-side predicate acceptMissingOr accepts a server that either lacks the channel
        // or reports version "1", which is how a client can join a server without PureLog. The
        // server-side lambda accepts only an exact "1", so any other client version, including a
        // missing one, fails equals.
        channel = NetworkRegistry.newSimpleChannel(
                CHANNEL_NAME,
                () -> PROTOCOL_VERSION,
                NetworkRegistry.acceptMissingOr(PROTOCOL_VERSION),
                (String clientVersion) -> PROTOCOL_VERSION.equals(clientVersion)
        );

        // The call order below fixes the wire IDs: TestPacket gets 0, ServerLogUpdatePacket 1, and
        // so on up to ServerLogSettingsChangePacket with 18. Inserting or reordering a call shifts
        // every later ID, so client and server must run the same sequence.
        PureLogApi.dev("[PureLog] SimpleChannel registriert: " + CHANNEL_NAME);

        // Client -> Server
        registerTestPacket();

        // Server -> Client
        registerServerLogUpdate();

        // Client -> Server
        registerServerFilterRequest();

        // Server -> Client
        registerServerFilterSync();

        // Client -> Server
        registerServerFilterChange();

        // Client -> Server
        registerFilteredLogRequest();

        // Server -> Client
        registerFilteredLogResponse();

        // Client -> Server
        registerServerWhitelistRequest();

        // Server -> Client
        registerServerWhitelistSync();

        // Client -> Server
        registerServerWhitelistChange();

        // Client -> Server
        registerAccessCheckRequest();

        // Server -> Client
        registerAccessCheckResponse();

        // Großer Sync
        registerServerLogSyncStart();
        // With the four filter, three filtered-log, three whitelist, two access-check and two
        // other packets already registered, ServerLogSyncStartPacket above took ID 12, so this one
        // takes 13, the acknowledgement 14, ClientReadyPacket 15 and ServerLogRequestPacket 16.
        registerServerLogSyncDone();
        registerClientLogAck();
        registerClientReady();
        registerServerLogRequest();

        // Server -> Client
        registerServerLogSettingsSync();

        // Client -> Server
        registerServerLogSettingsChange();
    }

    /**
     * Every registrar follows one pattern: take the next ID, bind the class to an encode method, a
     * decode method and a handler for one direction, then log the ID.
     */
    private static void registerServerLogSyncStart() {
        final int id = nextPacketId++;
        // PLAY_TO_CLIENT means this message is handled on the client; consumerMainThread runs
        // handleOnClient on the main game thread instead of the network thread.
        channel.messageBuilder(ServerLogSyncStartPacket.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerLogSyncStartPacket::encode)
                .decoder(ServerLogSyncStartPacket::decode)
                .consumerMainThread(ServerLogSyncStartPacket::handleOnClient)
                .add();
        PureLogApi.dev("Registriere ServerLogSyncStartPacket S->C id=" + id);
    }

    private static void registerServerLogSyncDone() {
        final int id = nextPacketId++;
        channel.messageBuilder(ServerLogSyncDonePacket.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerLogSyncDonePacket::encode)
                .decoder(ServerLogSyncDonePacket::decode)
                .consumerMainThread(ServerLogSyncDonePacket::handleOnClient)
                .add();
        PureLogApi.dev("Registriere ServerLogSyncDonePacket S->C id=" + id);
    }

    private static void registerClientLogAck() {
        final int id = nextPacketId++;
        // PLAY_TO_SERVER pairs with handleOnServer, so the acknowledgement is processed on the
        // server's main thread.
        channel.messageBuilder(ClientLogAckPacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClientLogAckPacket::encode)
                .decoder(ClientLogAckPacket::decode)
                .consumerMainThread(ClientLogAckPacket::handleOnServer)
                .add();
        PureLogApi.dev("Registriere ClientLogAckPacket C->S id=" + id);
    }

    private static void registerClientReady() {
        final int id = nextPacketId++;
        channel.messageBuilder(ClientReadyPacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClientReadyPacket::encode)
                .decoder(ClientReadyPacket::decode)
                .consumerMainThread(ClientReadyPacket::handleOnServer)
                .add();
        PureLogApi.dev("Registriere ClientReadyPacket C->S id=" + id);
    }

    private static void registerServerLogRequest() {
        final int id = nextPacketId++;
        channel.messageBuilder(ServerLogRequestPacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerLogRequestPacket::encode)
                .decoder(ServerLogRequestPacket::decode)
                .consumerMainThread(ServerLogRequestPacket::handleOnServer)
                .add();
        PureLogApi.dev("Registriere ServerLogRequestPacket C->S id=" + id);
    }

    private static void registerTestPacket() {
        // Taking the first ID makes TestPacket ID 0, since register() calls this registrar first;
        // unlike the other registrars, it logs before the builder runs.
        final int idToServer = nextPacketId++;
        PureLogApi.dev("Registriere TestPacket C->S id=" + idToServer);
        channel.messageBuilder(TestPacket.class, idToServer, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TestPacket::encode)
                .decoder(TestPacket::decode)
                .consumerMainThread(TestPacket::handleOnServer)
                .add();
    }

    private static void registerServerLogUpdate() {
        final int id = nextPacketId++;
        channel.messageBuilder(ServerLogUpdatePacket.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerLogUpdatePacket::encode)
                .decoder(ServerLogUpdatePacket::decode)
                .consumerMainThread(ServerLogUpdatePacket::handleOnClient)
                .add();
        PureLogApi.dev("Registriere ServerLogUpdatePacket S->C id=" + id);
    }

    private static void registerServerLogSettingsSync() {
        final int id = nextPacketId++;
        // The settings sync is registered second-to-last and so receives ID 17, after
        // ServerLogRequestPacket's 16.
        channel.messageBuilder(ServerLogSettingsSyncPacket.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerLogSettingsSyncPacket::encode)
                .decoder(ServerLogSettingsSyncPacket::decode)
                .consumerMainThread(ServerLogSettingsSyncPacket::handleOnClient)
                .add();
        PureLogApi.dev("Registriere ServerLogSettingsSyncPacket S->C id=" + id);
    }

    private static void registerServerLogSettingsChange() {
        final int id = nextPacketId++;
        // Registered last, this client-to-server change packet receives the highest ID, 18.
        channel.messageBuilder(ServerLogSettingsChangePacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerLogSettingsChangePacket::encode)
                .decoder(ServerLogSettingsChangePacket::decode)
                .consumerMainThread(ServerLogSettingsChangePacket::handleOnServer)
                .add();
        PureLogApi.dev("Registriere ServerLogSettingsChangePacket C->S id=" + id);
    }

    private static void registerServerFilterRequest() {
        final int id = nextPacketId++;
        // Filter request and the following sync and change packets take IDs 2, 3 and 4, matching
        // their registration order in register().
        channel.messageBuilder(ServerFilterRequestPacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerFilterRequestPacket::encode)
                .decoder(ServerFilterRequestPacket::decode)
                .consumerMainThread(ServerFilterRequestPacket::handleOnServer)
                .add();
        PureLogApi.dev("Registriere ServerFilterRequestPacket C->S id=" + id);
    }

    private static void registerServerFilterSync() {
        final int id = nextPacketId++;
        channel.messageBuilder(ServerFilterSyncPacket.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerFilterSyncPacket::encode)
                .decoder(ServerFilterSyncPacket::decode)
                .consumerMainThread(ServerFilterSyncPacket::handleOnClient)
                .add();
        PureLogApi.dev("Registriere ServerFilterSyncPacket S->C id=" + id);
    }

    private static void registerServerFilterChange() {
        final int id = nextPacketId++;
        channel.messageBuilder(ServerFilterChangePacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerFilterChangePacket::encode)
                .decoder(ServerFilterChangePacket::decode)
                .consumerMainThread(ServerFilterChangePacket::handleOnServer)
                .add();
        PureLogApi.dev("Registriere ServerFilterChangePacket C->S id=" + id);
    }

    private static void registerFilteredLogRequest() {
        final int id = nextPacketId++;
        // Request and response for filtered logs take IDs 5 and 6, so the request is registered
        // before the response.
        channel.messageBuilder(FilteredLogRequestPacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FilteredLogRequestPacket::encode)
                .decoder(FilteredLogRequestPacket::decode)
                .consumerMainThread(FilteredLogRequestPacket::handleOnServer)
                .add();
        PureLogApi.dev("Registriere FilteredLogRequestPacket C->S id=" + id);
    }

    private static void registerFilteredLogResponse() {
        final int id = nextPacketId++;
        channel.messageBuilder(FilteredLogResponsePacket.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FilteredLogResponsePacket::encode)
                .decoder(FilteredLogResponsePacket::decode)
                .consumerMainThread(FilteredLogResponsePacket::handleOnClient)
                .add();
        PureLogApi.dev("Registriere FilteredLogResponsePacket S->C id=" + id);
    }

    private static void registerServerWhitelistRequest() {
        final int id = nextPacketId++;
        // The whitelist request, sync and change packets take IDs 7, 8 and 9.
        channel.messageBuilder(ServerWhitelistRequestPacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerWhitelistRequestPacket::encode)
                .decoder(ServerWhitelistRequestPacket::decode)
                .consumerMainThread(ServerWhitelistRequestPacket::handleOnServer)
                .add();
        PureLogApi.dev("Registriere ServerWhitelistRequestPacket C->S id=" + id);
    }

    private static void registerServerWhitelistSync() {
        final int id = nextPacketId++;
        channel.messageBuilder(ServerWhitelistSyncPacket.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerWhitelistSyncPacket::encode)
                .decoder(ServerWhitelistSyncPacket::decode)
                .consumerMainThread(ServerWhitelistSyncPacket::handleOnClient)
                .add();
        PureLogApi.dev("Registriere ServerWhitelistSyncPacket S->C id=" + id);
    }

    private static void registerServerWhitelistChange() {
        final int id = nextPacketId++;
        channel.messageBuilder(ServerWhitelistChangePacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerWhitelistChangePacket::encode)
                .decoder(ServerWhitelistChangePacket::decode)
                .consumerMainThread(ServerWhitelistChangePacket::handleOnServer)
                .add();
        PureLogApi.dev("Registriere ServerWhitelistChangePacket C->S id=" + id);
    }

    private static void registerAccessCheckRequest() {
        final int id = nextPacketId++;
        // The access-check pair takes IDs 10 and 11, request first.
        channel.messageBuilder(AccessCheckRequestPacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AccessCheckRequestPacket::encode)
                .decoder(AccessCheckRequestPacket::decode)
                .consumerMainThread(AccessCheckRequestPacket::handleOnServer)
                .add();
        PureLogApi.dev("Registriere AccessCheckRequestPacket C->S id=" + id);
    }

    private static void registerAccessCheckResponse() {
        final int id = nextPacketId++;
        channel.messageBuilder(AccessCheckResponsePacket.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AccessCheckResponsePacket::encode)
                .decoder(AccessCheckResponsePacket::decode)
                .consumerMainThread(AccessCheckResponsePacket::handleOnClient)
                .add();
        PureLogApi.dev("Registriere AccessCheckResponsePacket S->C id=" + id);
    }

    /**
     * Client -> Server.
     * Gate: wenn der Server PureLog nicht installiert hat, ist serverHasPureLog=false.
     * In dem Fall wird KEIN Packet gesendet.
     */
    public static void sendToServer(Object packet) {
        // A send before register() is only warned about and dropped, not queued for later.
        if (channel == null) {
            PureLog.LOGGER.warn("sendToServer: channel==null");
            return;
        }
        // This gate runs before the channel is used, so nothing is written to the connection while
        // the flag is false; the debug file records the skipped class name, or "null".
        if (!serverHasPureLog) {
            LogSyncDebugFile.write("NetworkHandler.sendToServer", "SKIP (serverHasPureLog=false) packet=" + (packet == null ? "null" : packet.getClass().getSimpleName()));
            return;
        }
        // Only the class name is recorded, so the debug file shows which packet left but not its
        // contents.
        if (packet != null) {
            LogSyncDebugFile.write("NetworkHandler.sendToServer", "packet=" + packet.getClass().getSimpleName());
        }
        // Reaching this line requires both an existing channel and serverHasPureLog set to true.
        channel.sendToServer(packet);
    }

    /**
     * Server-to-client traffic has no serverHasPureLog gate; a null channel or null player makes
     * the call return without a warning or debug entry.
     */
    public static void sendToClient(Object packet, ServerPlayer player) {
        if (channel == null || player == null) {
            return;
        }
        if (packet != null) {
            // The player label comes from player.m_36316_().getName(), and "?" is used when
            // m_36316_() returns null, so the debug line is still written.
            LogSyncDebugFile.write("NetworkHandler.sendToClient", "packet=" + packet.getClass().getSimpleName() + " player=" + (player.m_36316_() == null ? "?" : player.m_36316_().getName()));
        }
        // The supplier hands the captured player to the PLAYER distributor, which sends the
        // message over that one player's connection.
        channel.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Sends the same packet object to every connected player; unlike the single-player helper it
     * writes no debug entry and does not check for a null packet.
     */
    public static void sendToAllClients(Object packet) {
        if (channel == null) {
            return;
        }
        channel.send(PacketDistributor.ALL.noArg(), packet);
    }

    /**
     * True from the moment register() has built the channel, even while serverHasPureLog is still
     * false, so a true result does not promise that sendToServer will transmit.
     */
    public static boolean isReady() {
        return channel != null;
    }

    /**
     * Package-private, so only classes in this package can use the channel directly, and those
     * calls skip the null checks and the serverHasPureLog gate above.
     */
    static SimpleChannel channel() {
        return channel;
    }
}
