// Stand-in for the host: Forge's registry of network channels.
package net.minecraftforge.fml.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.network.simple.SimpleChannel;
import standin.NetHost;

public class NetworkRegistry {
    /** The version the acceptance predicates are asked about when the peer has no such channel. */
    public static final String ABSENT = "ABSENT";
    /** The version the client's acceptance predicates are asked about when the server is a vanilla one. */
    public static final String ACCEPTVANILLA = "ACCEPTVANILLA";

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name.toString(), networkProtocolVersion,
                clientAcceptedVersions, serverAcceptedVersions);
        if (NetHost.CHANNELS.putIfAbsent(channel.name(), channel) != null) {
            throw new IllegalArgumentException("Network channel " + name + " already registered");
        }
        return channel;
    }
}
