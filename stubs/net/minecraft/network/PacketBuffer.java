// Stand-in for the host: Minecraft's packet buffer, a growable byte array with a read index.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PacketBuffer {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public PacketBuffer() {
        this.data = new byte[64];
    }

    /** A buffer to read the given bytes from. */
    public PacketBuffer(byte[] bytes) {
        this.data = bytes;
        this.writerIndex = bytes.length;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, writerIndex);
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void put(int b) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) b;
    }

    private int take() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + 1 exceeds writerIndex(" + writerIndex + ")");
        }
        return data[readerIndex++] & 0xFF;
    }

    public void writeBoolean(boolean b) { put(b ? 1 : 0); }

    public boolean readBoolean() { return take() != 0; }

    public void writeInt(int i) {
        for (int s = 24; s >= 0; s -= 8) put(i >>> s);
    }

    public int readInt() {
        int i = 0;
        for (int n = 0; n < 4; n++) i = (i << 8) | take();
        return i;
    }

    public void writeLong(long l) {
        writeInt((int) (l >>> 32));
        writeInt((int) l);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    /** writeVarInt: seven bits a byte, low bits first, the top bit set while more follow. */
    public void func_150787_b(int i) {
        while ((i & ~0x7F) != 0) {
            put((i & 0x7F) | 0x80);
            i >>>= 7;
        }
        put(i);
    }

    /** readVarInt: at most five bytes. */
    public int func_150792_a() {
        int value = 0;
        for (int n = 0; n < 5; n++) {
            int b = take();
            value |= (b & 0x7F) << (7 * n);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** writeUtf: the UTF-8 length as a VarInt, then the bytes; at most 32767 bytes. */
    public void func_180714_a(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // Throws IllegalArgumentException here, where Minecraft's buffer throws Netty's
        // EncoderException.
        if (bytes.length > 32767) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max 32767)");
        }
        func_150787_b(bytes.length);
        for (byte b : bytes) put(b);
    }

    /** readUtf(maxLength): refuses strings longer than maxLength characters. */
    public String func_150789_c(int maxLength) {
        int len = func_150792_a();
        // This check and the one on the decoded length below throw IllegalStateException here,
        // where Minecraft's buffer throws Netty's DecoderException.
        if (len < 0 || len > maxLength * 4) {
            throw new IllegalStateException("The received encoded string buffer length is not valid (" + len + ", max " + maxLength * 4 + ")");
        }
        if (len > readableBytes()) {
            throw new IndexOutOfBoundsException("string of " + len + " bytes exceeds the " + readableBytes() + " readable");
        }
        String s = new String(data, readerIndex, len, StandardCharsets.UTF_8);
        readerIndex += len;
        if (s.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }
}
