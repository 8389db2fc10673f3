// Stand-in for the host: the game's network connection, a loopback TCP link between a client and a dedicated server.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkRegistry;
import net.minecraftforge.fml.network.simple.SimpleChannel;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Wire format: each frame is a tag (DataOutput UTF), a length (int) and that many bytes. The tag is a channel name
 * ("purelog:main": the bytes are the message id as a VarInt and what the message's encoder wrote) or one of
 * "hello" (name, then the channels as VarInt count and name/version pairs; client first, the server answers with its own),
 * "refused" (the reason), "players" (the server's player list: VarInt count, then name and UUID as two longs),
 * "command" (a line the player typed, without its slash) and "chat" (a line for the player's chat).
 * In the client's own world the same bytes go in-process between the client and the integrated server.
 */
public final class NetHost {
    private NetHost() {}

    /** The channels NetworkRegistry made, by name. */
    public static final Map<String, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    /** Server: the connection of each remote player, by the player's id. */
    private static final Map<UUID, Conn> REMOTE = new ConcurrentHashMap<>();
    /** Client: the server's players, for the tab list. */
    public static volatile List<GameProfile> remotePlayers = Collections.emptyList();
    private static final ExecutorService LOCAL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Netty Local IO");
        t.setDaemon(true);
        return t;
    });
    private static volatile Conn server;
    private static volatile ServerSocket listener;

    /** One end of a connection; off holds the channels the peer lacks. */
    private static final class Conn {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final Set<String> off = new HashSet<>();
        ServerPlayerEntity player;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(String tag, byte[] bytes) {
            try {
                out.writeUTF(tag);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /** The next frame's tag, its bytes in body[0]; null at the end of the stream. */
        String read(byte[][] body) throws IOException {
            String tag;
            try {
                tag = in.readUTF();
            } catch (EOFException e) {
                return null;
            }
            body[0] = new byte[in.readInt()];
            in.readFully(body[0]);
            return tag;
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    public static void listen(int port) {
        try {
            ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            listener = ss;
            thread("Netty Server IO", () -> {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        thread("Netty Server IO " + s.getPort(), () -> serve(s));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            say("listening on port " + ss.getLocalPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Joins the server; returns once both sides have checked each other's channels, throws if refused or unreachable. */
    public static void connect(String host, int port, String name) {
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(10_000);
            Conn c = new Conn(s);
            c.send("hello", hello(name));
            byte[][] body = new byte[1][];
            String tag = c.read(body);
            PacketBuffer in = tag == null ? null : new PacketBuffer(body[0]);
            String refused = tag == null ? "connection closed" : "refused".equals(tag) ? in.func_150789_c(32767) : null;
            if (refused == null) {
                in.func_150789_c(16);
                refused = check(readChannels(in), true, c.off);
            }
            if (refused != null) {
                c.close();
                throw new IllegalStateException("Disconnected: " + refused);
            }
            s.setSoTimeout(0);
            server = c;
            thread("Netty Client IO", () -> readLoop(c));
            say("connected to " + host + ":" + port + " as " + name);
        } catch (IOException e) {
            throw new UncheckedIOException("Can't connect to " + host + ":" + port, e);
        }
    }

    /** Client: leaves the server. Server: closes the listener and every player's connection. */
    public static void disconnect() {
        Conn c = server;
        server = null;
        remotePlayers = Collections.emptyList();
        if (c != null) c.close();
        ServerSocket ss = listener;
        listener = null;
        try { if (ss != null) ss.close(); } catch (IOException ignored) { }
        for (Conn r : REMOTE.values()) r.close();
    }

    /** While connected to a remote server, a typed /command goes to the server, which runs it as this player. */
    public static boolean command(String verb, String rest) {
        Conn c = server;
        if (c == null || !verb.startsWith("/")) return false;
        c.send("command", utf((verb.substring(1) + " " + rest).trim()));
        return true;
    }

    // ---- server side ----

    private static void serve(Socket s) {
        Conn c = null;
        ServerPlayerEntity[] player = new ServerPlayerEntity[1];
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        try {
            s.setSoTimeout(10_000);
            c = new Conn(s);
            byte[][] body = new byte[1][];
            if (!"hello".equals(c.read(body))) return;
            PacketBuffer in = new PacketBuffer(body[0]);
            String name = in.func_150789_c(16);
            String refused = check(readChannels(in), false, c.off);
            if (refused != null) {
                c.send("refused", utf(refused));
                say(name + " refused: " + refused);
                return;
            }
            s.setSoTimeout(0);
            Conn conn = c;
            REMOTE.put(PlayerEntity.offlineProfile(name).getId(), conn);
            c.send("hello", hello(""));
            player[0] = new ServerPlayerEntity(srv, PlayerEntity.offlineProfile(name), text -> conn.send("chat", utf(text.getString())));
            srv.runAndWait(() -> {
                srv.func_184103_al().login(player[0]);
                sendPlayers();
            });
            c.player = player[0];
            say(name + " joined");
            readLoop(c);
        } catch (Exception e) {
            say("connection lost: " + e);
        } finally {
            if (c != null) c.close();
            ServerPlayerEntity p = player[0];
            if (p != null) {
                REMOTE.remove(p.func_146103_bH().getId());
                srv.execute(() -> {
                    if (srv.func_184103_al().func_181057_v().contains(p)) srv.func_184103_al().logout(p);
                    sendPlayers();
                });
                say(p.func_146103_bH().getName() + " left");
            }
        }
    }

    /** The server's players to every remote client, whenever one joins or leaves. */
    private static void sendPlayers() {
        List<ServerPlayerEntity> players = players();
        PacketBuffer out = new PacketBuffer();
        out.func_150787_b(players.size());
        for (ServerPlayerEntity p : players) {
            GameProfile gp = p.func_146103_bH();
            out.func_180714_a(gp.getName());
            out.writeLong(gp.getId().getMostSignificantBits());
            out.writeLong(gp.getId().getLeastSignificantBits());
        }
        for (Conn c : REMOTE.values()) c.send("players", out.toByteArray());
    }

    // ---- both sides ----

    private static void readLoop(Conn c) {
        try {
            byte[][] body = new byte[1][];
            for (String tag; (tag = c.read(body)) != null; ) {
                try {
                    receive(c, tag, body[0]);
                } catch (RuntimeException e) {
                    say("error handling " + tag + ": " + e);
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // closed
        } finally {
            c.close();
            if (c.player == null && server == c) {
                server = null;
                remotePlayers = Collections.emptyList();
                say("lost connection to the server");
                try {
                    Launcher.leave();
                } catch (Exception e) {
                    say("leave: " + e);
                }
            }
        }
    }

    private static void receive(Conn c, String tag, byte[] bytes) {
        if ("players".equals(tag)) {
            PacketBuffer in = new PacketBuffer(bytes);
            List<GameProfile> list = new ArrayList<>();
            for (int n = in.func_150792_a(); n > 0; n--) {
                String name = in.func_150789_c(16);
                list.add(new GameProfile(new UUID(in.readLong(), in.readLong()), name));
            }
            remotePlayers = list;
            Minecraft mc = Minecraft.func_71410_x();
            mc.execute(() -> {
                if (mc.standinConnection == null || server != c) return;
                mc.standinConnection.standinPlayers.clear();
                for (GameProfile gp : list) mc.standinConnection.standinPlayers.add(new NetworkPlayerInfo(gp));
            });
            return;
        }
        if ("chat".equals(tag)) {
            System.out.println("[chat] " + new PacketBuffer(bytes).func_150789_c(32767));
            return;
        }
        if ("command".equals(tag) && c.player != null) {
            String line = new PacketBuffer(bytes).func_150789_c(32767);
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            srv.execute(() -> srv.runCommand(c.player.commandSource(), line));
            return;
        }
        SimpleChannel channel = CHANNELS.get(tag);
        if (channel == null || c.off.contains(tag)) {
            say("message on channel " + tag + " ignored: not on this side");
            return;
        }
        boolean toServer = c.player != null;
        channel.receive(bytes, toServer ? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT, c.player);
    }

    private static byte[] hello(String name) {
        PacketBuffer out = new PacketBuffer();
        out.func_180714_a(name);
        out.func_150787_b(CHANNELS.size());
        for (SimpleChannel ch : CHANNELS.values()) {
            out.func_180714_a(ch.name());
            out.func_180714_a(ch.version());
        }
        return out.toByteArray();
    }

    private static Map<String, String> readChannels(PacketBuffer in) {
        Map<String, String> channels = new LinkedHashMap<>();
        for (int n = in.func_150792_a(); n > 0; n--) channels.put(in.func_150789_c(32767), in.func_150789_c(32767));
        return channels;
    }

    /**
     * Asks each of this side's channels whether it accepts the peer's version of it (NetworkRegistry.ABSENT where the
     * peer has none). A refused version refuses the connection (the reason is returned); a channel the peer lacks and
     * that accepts its absence is switched off for this connection.
     */
    private static String check(Map<String, String> theirs, boolean onClient, Set<String> off) {
        String peer = onClient ? "server" : "client";
        for (SimpleChannel ch : CHANNELS.values()) {
            String version = theirs.getOrDefault(ch.name(), NetworkRegistry.ABSENT);
            boolean accepted = ch.accepts(version, onClient);
            if (theirs.containsKey(ch.name())) {
                if (!accepted) return "channel " + ch.name() + ": " + peer + " version " + version + " refused";
            } else {
                if (!accepted) return "channel " + ch.name() + " missing on the " + peer + ", refused";
                off.add(ch.name());
                say("channel " + ch.name() + " missing on the " + peer + ": switched off");
            }
        }
        return null;
    }

    // ---- used by the stand-in's SimpleChannel, NetworkEvent.Context and PacketDistributor ----

    /** The players of this JVM's server (dedicated or integrated); empty where none runs. */
    public static List<ServerPlayerEntity> players() {
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        return srv == null ? Collections.emptyList() : srv.func_184103_al().func_181057_v();
    }

    public static void toServer(SimpleChannel channel, byte[] bytes) {
        Conn c = server;
        if (c != null) {
            if (c.off.contains(channel.name())) say(channel.name() + ": not on the server, message dropped");
            else c.send(channel.name(), bytes);
            return;
        }
        List<ServerPlayerEntity> local = players();
        if (FMLLoader.getDist() == Dist.CLIENT && !local.isEmpty()) {
            ServerPlayerEntity sender = local.get(0);
            LOCAL.execute(() -> deliver(channel, bytes, NetworkDirection.PLAY_TO_SERVER, sender));
        } else {
            say(channel.name() + ": not connected, message dropped");
        }
    }

    public static void toPlayer(ServerPlayerEntity player, SimpleChannel channel, byte[] bytes) {
        Conn c = player == null ? null : REMOTE.get(player.func_146103_bH().getId());
        if (c != null) {
            if (c.off.contains(channel.name())) say(channel.name() + ": not on " + player.func_146103_bH().getName() + "'s client, message dropped");
            else c.send(channel.name(), bytes);
        } else if (player != null && FMLLoader.getDist() == Dist.CLIENT && players().contains(player)) {
            LOCAL.execute(() -> deliver(channel, bytes, NetworkDirection.PLAY_TO_CLIENT, null));
        } else {
            say(channel.name() + ": player not connected, message dropped");
        }
    }

    private static void deliver(SimpleChannel channel, byte[] bytes, NetworkDirection direction, ServerPlayerEntity sender) {
        try {
            channel.receive(bytes, direction, sender);
        } catch (RuntimeException e) {
            say("error handling " + channel.name() + ": " + e);
            e.printStackTrace();
        }
    }

    /** Runs the task on the server thread or on the client thread. */
    public static void runOnMain(boolean serverSide, Runnable task) {
        if (serverSide) ServerLifecycleHooks.getCurrentServer().execute(task);
        else Minecraft.func_71410_x().execute(task);
    }

    private static byte[] utf(String text) {
        PacketBuffer out = new PacketBuffer();
        out.func_180714_a(text);
        return out.toByteArray();
    }

    public static void say(String line) {
        System.out.println("[net] " + line);
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
