/*
 * Server reply that echoes the five filter parameters of the request and adds the matched raw log
 * lines. On the wire, the parameters use the same order as the request, followed by a varint line
 * count and one UTF string per line. A null list is encoded as count 0, and each null line is
 * encoded as "". Decode caps the count at MAX_LINES, and the client handler only logs how many
 * lines arrived.
 */
package de.vallenix.purelog.network;

import de.vallenix.purelog.api.PureLogDebugDedup;
import de.vallenix.purelog.internal.puresync.network.PSByteBuf;
import de.vallenix.purelog.internal.puresync.network.PSPacket;
import de.vallenix.purelog.internal.puresync.network.PSPacketContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Server -> Client: Antwort auf einen {@link FilteredLogRequestPacket}.
 * <p>
 * Enthaelt die Filterparameter und die unveraenderten Log-Zeilen der Treffer.
 * Bei keinen Treffern ist die Liste leer.
 */
public final class FilteredLogResponsePacket implements PSPacket {

    private String value = "";
    private boolean regex = false;
    private String level = "";
    private String mod = "";
    private String source = "";
    private List<String> rawLines = new ArrayList<>();

    /** Obergrenze fuer die beim Dekodieren gelesenen Zeilen. */
    public static final int MAX_LINES = 10_000;

    public FilteredLogResponsePacket() {
    }

    public FilteredLogResponsePacket(String value, boolean regex, String level,
                                     String mod, String source, List<String> rawLines) {
        this.value = value == null ? "" : value;
        this.regex = regex;
        this.level = level == null ? "" : level;
        this.mod = mod == null ? "" : mod;
        this.source = source == null ? "" : source;
        // The caller's list is kept by reference, not copied, and rawLines() returns that same
        // list.
        this.rawLines = rawLines == null ? new ArrayList<>() : rawLines;
    }

    public String value() { return value; }
    public boolean regex() { return regex; }
    public String level() { return level; }
    public String mod() { return mod; }
    public String source() { return source; }
    public List<String> rawLines() { return rawLines; }

    @Override
    public void encode(PSByteBuf buf) {
        buf.writeUtf(value == null ? "" : value);
        buf.writeBoolean(regex);
        buf.writeUtf(level == null ? "" : level);
        buf.writeUtf(mod == null ? "" : mod);
        buf.writeUtf(source == null ? "" : source);
        // A null list encodes as count 0, so the decoder always finds a count after the five
        // parameters.
        List<String> lines = rawLines == null ? new ArrayList<>() : rawLines;
        buf.writeVarInt(lines.size());
        for (String line : lines) buf.writeUtf(line == null ? "" : line);
    }

    public static FilteredLogResponsePacket decode(PSByteBuf buf) {
        String v = buf.readUtf();
        boolean r = buf.readBoolean();
        String lv = buf.readUtf();
        String md = buf.readUtf();
        String src = buf.readUtf();
        int nRaw = buf.readVarInt();
        // The count is clamped to the range 0 to MAX_LINES: a count of 25000 reads 10000 lines and
        // a negative count reads none. Encode does not cap, so larger lists arrive cut to their
        // first 10000 entries.
        int n = Math.max(0, Math.min(nRaw, MAX_LINES));
        // The list is sized with the clamped n, so an oversized count cannot force a huge
        // allocation up front.
        List<String> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) lines.add(buf.readUtf());
        return new FilteredLogResponsePacket(v, r, lv, md, src, lines);
    }

    public static void handleOnClient(FilteredLogResponsePacket packet, PSPacketContext ctx) {
        ctx.enqueueWork(() -> {
            int n = packet.rawLines == null ? 0 : packet.rawLines.size();
            if (n == 0) {
                // An empty result uses debugOnce with a key that includes the value, for example
                // "filteredlog.empty.foo". A non-empty result uses the fixed devOnce key
                // "filteredlog.response".
                PureLogDebugDedup.debugOnce("filteredlog.empty." + packet.value,
                        "FilteredLogResponsePacket mit 0 Zeilen empfangen (value='" + packet.value + "').");
            } else {
                PureLogDebugDedup.devOnce("filteredlog.response",
                        "FilteredLogResponsePacket empfangen: value='" + packet.value + "', lines=" + n);
            }
        });
        ctx.setHandled(true);
    }
}
