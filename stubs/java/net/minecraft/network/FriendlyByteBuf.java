// Stand-in for Minecraft's FriendlyByteBuf (a netty ByteBuf in the game): a growable big-endian byte buffer
// with Minecraft's UUID, UTF and enum codecs.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    private void ensure(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }

    private void check(int n) {
        if (readerIndex + n > writerIndex) throw new IndexOutOfBoundsException("read past end: " + (readerIndex + n) + " > " + writerIndex);
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public FriendlyByteBuf writeInt(int v) {
        ensure(4);
        for (int i = 3; i >= 0; i--) data[writerIndex++] = (byte) (v >>> (i * 8));
        return this;
    }

    public int readInt() {
        check(4);
        int v = 0;
        for (int i = 0; i < 4; i++) v = (v << 8) | (data[readerIndex++] & 0xFF);
        return v;
    }

    public FriendlyByteBuf writeLong(long v) {
        writeInt((int) (v >>> 32));
        return writeInt((int) v);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        return writeBytes(new byte[]{(byte) (v ? 1 : 0)});
    }

    public boolean readBoolean() {
        byte[] b = new byte[1];
        readBytes(b);
        return b[0] != 0;
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] dst) {
        check(dst.length);
        System.arraycopy(data, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf m_130070_(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // Writes the length as a four-byte int, unlike Minecraft, which writes a VarInt.
        writeInt(bytes.length);
        return writeBytes(bytes);
    }

    public String m_130277_() {
        // No length cap here, unlike Minecraft, which rejects strings past 32767 characters.
        byte[] bytes = new byte[readInt()];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        // A four-byte ordinal here; Minecraft writes it as a VarInt, so the byte layouts differ.
        return writeInt(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[readInt()];
    }
}
