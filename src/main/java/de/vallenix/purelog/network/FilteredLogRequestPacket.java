/*
 * Client request carrying a search value, a regex flag, and level, mod and source strings. The
 * wire order is UTF, boolean, then three UTFs. The server handler only writes a dev log line
 * naming the sender with the value and the regex flag, and this handler sends no response.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;

/**
 * Client -> Server: "Filtere mir dein Log nach diesem Suchbegriff".
 */
public final class FilteredLogRequestPacket implements PSPacket {

    private String value = "";
    private boolean regex = false;
    private String level = "";
    private String mod = "";
    private String source = "";

    public FilteredLogRequestPacket() {
    }

    public FilteredLogRequestPacket(String value, boolean regex, String level,
                                    String mod, String source) {
        // Every string is normalized from null to "" here, so the getters and encode see no null
        // from this constructor.
        this.value = value == null ? "" : value;
        this.regex = regex;
        this.level = level == null ? "" : level;
        this.mod = mod == null ? "" : mod;
        this.source = source == null ? "" : source;
    }

    public String value()  { return value; }
    public boolean regex() { return regex; }
    public String level()  { return level; }
    public String mod()    { return mod; }
    public String source() { return source; }

    @Override
    public void encode(PSByteBuf buf) {
        buf.writeUtf(value == null ? "" : value);
        buf.writeBoolean(regex);
        buf.writeUtf(level == null ? "" : level);
        buf.writeUtf(mod == null ? "" : mod);
        buf.writeUtf(source == null ? "" : source);
    }

    public static FilteredLogRequestPacket decode(PSByteBuf buf) {
        // The reads are passed directly as constructor arguments; Java's left-to-right argument
        // evaluation keeps them in the same order as encode.
        return new FilteredLogRequestPacket(
                buf.readUtf(),
                buf.readBoolean(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readUtf());
    }

    public static void handleOnServer(FilteredLogRequestPacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Unlike the other handlers there is no early return: a null sender is logged as
            // "<unknown>".
            PSPlayer sender = ctx.player();
            // The dedup key is the constant "filteredlog.request", not one built from the sender
            // or the value.
            PureLogDebugDedup.devOnce("filteredlog.request",
                    "FilteredLogRequestPacket von " + (sender == null ? "<unknown>" : sender.name())
                    + ": value='" + packet.value + "' regex=" + packet.regex);
        });
        ctx.setHandled(true);
    }
}
