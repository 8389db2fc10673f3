package de.vallenix.purelog.internal.puresync.network;

import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.log.PSLog;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Stable network facade. All registration and sending happens here, routed via the neutral channel. Never
 * throws: exceptions are caught and logged, and calls are ignored while no channel is available.
 */
public final class PSNetwork {

	private PSNetwork() {
	}

	/** Registers a server-bound packet type. Dropped with a warning if no channel is available. */
	public static <T extends PSPacket> void registerServerbound(Class<T> type, BiConsumer<T, PSByteBuf> encoder,
			Function<PSByteBuf, T> decoder, BiConsumer<T, PSPacketContext> handler) {
		// Catches Throwable, so even Errors raised by the channel are logged instead of reaching
		// the caller.
		try {
			PSNetworkChannel net = channel();
			// Not queued: a registration dropped here is lost and has to be repeated once a
			// channel exists.
			if (net == null) {
				warn("[PureSync/PSNetwork] registerServerbound(" + type.getSimpleName() + "): Kanal nicht bereit, Auftrag verworfen.");
				return;
			}
			net.registerServerbound(type, encoder, decoder, handler);
		} catch (Throwable t) {
			error("[PureSync/PSNetwork] registerServerbound(" + type.getSimpleName() + ") warf Exception", t);
		}
	}

	/** Registers a client-bound packet type. Dropped with a warning if no channel is available. */
	public static <T extends PSPacket> void registerClientbound(Class<T> type, BiConsumer<T, PSByteBuf> encoder,
			Function<PSByteBuf, T> decoder, BiConsumer<T, PSPacketContext> handler) {
		try {
			PSNetworkChannel net = channel();
			if (net == null) {
				warn("[PureSync/PSNetwork] registerClientbound(" + type.getSimpleName() + "): Kanal nicht bereit, Auftrag verworfen.");
				return;
			}
			net.registerClientbound(type, encoder, decoder, handler);
		} catch (Throwable t) {
			error("[PureSync/PSNetwork] registerClientbound(" + type.getSimpleName() + ") warf Exception", t);
		}
	}

	/** Client -> server. Ignored while no channel is available. */
	public static void sendToServer(PSPacket packet) {
		try {
			// A null packet is ignored without any log entry.
			if (packet == null) {
				return;
			}
			PSNetworkChannel net = channel();
			// Unlike registration, a send while no channel exists is dropped without a warning.
			if (net == null) {
				return;
			}
			net.sendToServer(packet);
		} catch (Throwable t) {
			error("[PureSync/PSNetwork] sendToServer warf Exception", t);
		}
	}

	/** Server -> one player. Ignored while no channel is available. */
	public static void sendToPlayer(PSPacket packet, PSPlayer player) {
		try {
			if (packet == null || player == null) {
				return;
			}
			PSNetworkChannel net = channel();
			if (net == null) {
				return;
			}
			net.sendToPlayer(packet, player);
		} catch (Throwable t) {
			error("[PureSync/PSNetwork] sendToPlayer warf Exception", t);
		}
	}

	/** Server -> broadcast. Ignored while no channel is available. */
	public static void sendToAll(PSPacket packet) {
		try {
			if (packet == null) {
				return;
			}
			PSNetworkChannel net = channel();
			if (net == null) {
				return;
			}
			net.sendToAll(packet);
		} catch (Throwable t) {
			error("[PureSync/PSNetwork] sendToAll warf Exception", t);
		}
	}

	/** Whether the network channel is already usable. */
	public static boolean isReady() {
		try {
			PSNetworkChannel net = channel();
			// Needs both a channel and that channel's own readiness; any failure counts as not
			// ready.
			return net != null && net.isReady();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Null both when PureSync.network() returns null and when it throws; callers treat the two
	 * alike.
	 */
	private static PSNetworkChannel channel() {
		try {
			return PureSync.network();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Falls back to stderr if the logger itself fails, so a broken logger neither throws nor hides
	 * the message.
	 */
	private static void warn(String msg) {
		try {
			PSLog.warn(msg);
		} catch (Throwable inner) {
			System.err.println(msg);
		}
	}

	/**
	 * Same fallback; the stack trace is printed separately because println shows only the message.
	 */
	private static void error(String msg, Throwable t) {
		try {
			PSLog.error(msg, t);
		} catch (Throwable inner) {
			System.err.println(msg);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}
}
