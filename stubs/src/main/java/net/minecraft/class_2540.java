// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The game's packet buffer: a byte buffer with the game's encodings on top. */
public class class_2540 extends ByteBuf {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) { this.parent = parent; }

    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) { writeByte(value & 127 | 128); value >>>= 7; }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    public class_2540 method_10814(String s) { return method_10788(s, 32767); }

    public class_2540 method_10788(String s, int maxLength) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /**
     * Length checks here throw IllegalArgumentException in this stub, while the game's buffer
     * throws netty's DecoderException for an over-long received string, so code that catches
     * DecoderException will not see these errors.
     */
    public String method_10800(int maxLength) {
        int length = method_10816();
        if (length > maxLength * 4 || length < 0) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 4 + ")");
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public class_2540 method_10812(class_2960 id) { return method_10814(id.toString()); }

    public class_2960 method_10810() { return new class_2960(method_10800(32767)); }

    public class_2540 method_10797(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }

    public UUID method_10790() { return new UUID(readLong(), readLong()); }

    public class_2540 method_10807(class_2338 pos) { writeLong(pos.method_10063()); return this; }

    public class_2338 method_10811() { return class_2338.method_10092(readLong()); }

    public class_2540 method_10793(class_1799 stack) {
        if (stack == null || stack.method_7960()) { writeBoolean(false); return this; }
        writeBoolean(true);
        // This stub writes the item's identifier as a string, while the game's buffer writes the
        // item's raw registry id as a VarInt, so item stacks written here do not have the game's
        // byte layout.
        method_10812(class_7923.field_41178.method_10221(stack.method_7909()));
        writeByte(stack.method_7947());
        class_2487 nbt = stack.method_7969();
        // This stub writes a boolean flag and then a full named root compound, while the game
        // writes a single 0 byte when there is no NBT and otherwise the compound without a
        // separate flag byte.
        writeBoolean(nbt != null);
        if (nbt != null) {
            try { class_2507.method_10628(nbt, new DataOutputStream(new io.netty.buffer.ByteBufOutputStream(this))); }
            catch (IOException e) { throw new RuntimeException(e); }
        }
        return this;
    }

    public class_1799 method_10819() {
        if (!readBoolean()) return class_1799.field_8037;
        // The item is read back from an identifier string to match this stub's writer, whereas the
        // game's buffer reads a raw registry id as a VarInt.
        class_1792 item = class_7923.field_41178.method_10223(method_10810());
        class_1799 stack = new class_1799(item, readByte());
        if (readBoolean()) {
            // This stub reads the compound with no byte limit, whereas the game's buffer caps the
            // size of NBT read from the network.
            try { stack.method_7980(class_2507.method_10627(new DataInputStream(new io.netty.buffer.ByteBufInputStream(this)))); }
            catch (IOException e) { throw new RuntimeException(e); }
        }
        return stack;
    }

    @Override public io.netty.buffer.ByteBufAllocator alloc() { return parent.alloc(); }
    @Override public byte[] array() { return parent.array(); }
    @Override public int arrayOffset() { return parent.arrayOffset(); }
    @Override public io.netty.buffer.ByteBuf asReadOnly() { return parent.asReadOnly(); }
    @Override public int bytesBefore(byte a0) { return parent.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return parent.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return parent.bytesBefore(a0, a1, a2); }
    @Override public int capacity() { return parent.capacity(); }
    @Override public io.netty.buffer.ByteBuf capacity(int a0) { return parent.capacity(a0); }
    @Override public io.netty.buffer.ByteBuf clear() { return parent.clear(); }
    @Override public int compareTo(io.netty.buffer.ByteBuf a0) { return parent.compareTo(a0); }
    @Override public io.netty.buffer.ByteBuf copy() { return parent.copy(); }
    @Override public io.netty.buffer.ByteBuf copy(int a0, int a1) { return parent.copy(a0, a1); }
    @Override public io.netty.buffer.ByteBuf discardReadBytes() { return parent.discardReadBytes(); }
    @Override public io.netty.buffer.ByteBuf discardSomeReadBytes() { return parent.discardSomeReadBytes(); }
    @Override public io.netty.buffer.ByteBuf duplicate() { return parent.duplicate(); }
    @Override public int ensureWritable(int a0, boolean a1) { return parent.ensureWritable(a0, a1); }
    @Override public io.netty.buffer.ByteBuf ensureWritable(int a0) { return parent.ensureWritable(a0); }
    @Override public boolean equals(Object a0) { return parent.equals(a0); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return parent.forEachByte(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return parent.forEachByte(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return parent.forEachByteDesc(a0, a1, a2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return parent.forEachByteDesc(a0); }
    @Override public boolean getBoolean(int a0) { return parent.getBoolean(a0); }
    @Override public byte getByte(int a0) { return parent.getByte(a0); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return parent.getBytes(a0, a1, a2, a3); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1) { return parent.getBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { return parent.getBytes(a0, a1, a2, a3); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { return parent.getBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) { return parent.getBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { return parent.getBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { return parent.getBytes(a0, a1); }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return parent.getBytes(a0, a1, a2, a3); }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return parent.getBytes(a0, a1, a2); }
    @Override public char getChar(int a0) { return parent.getChar(a0); }
    @Override public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return parent.getCharSequence(a0, a1, a2); }
    @Override public double getDouble(int a0) { return parent.getDouble(a0); }
    @Override public float getFloat(int a0) { return parent.getFloat(a0); }
    @Override public int getInt(int a0) { return parent.getInt(a0); }
    @Override public int getIntLE(int a0) { return parent.getIntLE(a0); }
    @Override public long getLong(int a0) { return parent.getLong(a0); }
    @Override public long getLongLE(int a0) { return parent.getLongLE(a0); }
    @Override public int getMedium(int a0) { return parent.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return parent.getMediumLE(a0); }
    @Override public short getShort(int a0) { return parent.getShort(a0); }
    @Override public short getShortLE(int a0) { return parent.getShortLE(a0); }
    @Override public short getUnsignedByte(int a0) { return parent.getUnsignedByte(a0); }
    @Override public long getUnsignedInt(int a0) { return parent.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return parent.getUnsignedIntLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return parent.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return parent.getUnsignedMediumLE(a0); }
    @Override public int getUnsignedShort(int a0) { return parent.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return parent.getUnsignedShortLE(a0); }
    @Override public boolean hasArray() { return parent.hasArray(); }
    @Override public boolean hasMemoryAddress() { return parent.hasMemoryAddress(); }
    @Override public int hashCode() { return parent.hashCode(); }
    @Override public int indexOf(int a0, int a1, byte a2) { return parent.indexOf(a0, a1, a2); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return parent.internalNioBuffer(a0, a1); }
    @Override public boolean isDirect() { return parent.isDirect(); }
    @Override public boolean isReadOnly() { return parent.isReadOnly(); }
    @Override public boolean isReadable() { return parent.isReadable(); }
    @Override public boolean isReadable(int a0) { return parent.isReadable(a0); }
    @Override public boolean isWritable() { return parent.isWritable(); }
    @Override public boolean isWritable(int a0) { return parent.isWritable(a0); }
    @Override public io.netty.buffer.ByteBuf markReaderIndex() { return parent.markReaderIndex(); }
    @Override public io.netty.buffer.ByteBuf markWriterIndex() { return parent.markWriterIndex(); }
    @Override public int maxCapacity() { return parent.maxCapacity(); }
    @Override public int maxWritableBytes() { return parent.maxWritableBytes(); }
    @Override public long memoryAddress() { return parent.memoryAddress(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return parent.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return parent.nioBuffer(a0, a1); }
    @Override public int nioBufferCount() { return parent.nioBufferCount(); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return parent.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return parent.nioBuffers(a0, a1); }
    @Override public java.nio.ByteOrder order() { return parent.order(); }
    @Override public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) { return parent.order(a0); }
    @Override public boolean readBoolean() { return parent.readBoolean(); }
    @Override public byte readByte() { return parent.readByte(); }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] a0, int a1, int a2) { return parent.readBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] a0) { return parent.readBytes(a0); }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { return parent.readBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) { return parent.readBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0) { return parent.readBytes(a0); }
    @Override public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { return parent.readBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer a0) { return parent.readBytes(a0); }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return parent.readBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf readBytes(int a0) { return parent.readBytes(a0); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return parent.readBytes(a0, a1); }
    @Override public char readChar() { return parent.readChar(); }
    @Override public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return parent.readCharSequence(a0, a1); }
    @Override public double readDouble() { return parent.readDouble(); }
    @Override public float readFloat() { return parent.readFloat(); }
    @Override public int readInt() { return parent.readInt(); }
    @Override public int readIntLE() { return parent.readIntLE(); }
    @Override public long readLong() { return parent.readLong(); }
    @Override public long readLongLE() { return parent.readLongLE(); }
    @Override public int readMedium() { return parent.readMedium(); }
    @Override public int readMediumLE() { return parent.readMediumLE(); }
    @Override public io.netty.buffer.ByteBuf readRetainedSlice(int a0) { return parent.readRetainedSlice(a0); }
    @Override public short readShort() { return parent.readShort(); }
    @Override public short readShortLE() { return parent.readShortLE(); }
    @Override public io.netty.buffer.ByteBuf readSlice(int a0) { return parent.readSlice(a0); }
    @Override public short readUnsignedByte() { return parent.readUnsignedByte(); }
    @Override public long readUnsignedInt() { return parent.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return parent.readUnsignedIntLE(); }
    @Override public int readUnsignedMedium() { return parent.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return parent.readUnsignedMediumLE(); }
    @Override public int readUnsignedShort() { return parent.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return parent.readUnsignedShortLE(); }
    @Override public int readableBytes() { return parent.readableBytes(); }
    @Override public int readerIndex() { return parent.readerIndex(); }
    @Override public io.netty.buffer.ByteBuf readerIndex(int a0) { return parent.readerIndex(a0); }
    @Override public int refCnt() { return parent.refCnt(); }
    @Override public boolean release() { return parent.release(); }
    @Override public boolean release(int a0) { return parent.release(a0); }
    @Override public io.netty.buffer.ByteBuf resetReaderIndex() { return parent.resetReaderIndex(); }
    @Override public io.netty.buffer.ByteBuf resetWriterIndex() { return parent.resetWriterIndex(); }
    @Override public io.netty.buffer.ByteBuf retain() { return parent.retain(); }
    @Override public io.netty.buffer.ByteBuf retain(int a0) { return parent.retain(a0); }
    @Override public io.netty.buffer.ByteBuf retainedDuplicate() { return parent.retainedDuplicate(); }
    @Override public io.netty.buffer.ByteBuf retainedSlice() { return parent.retainedSlice(); }
    @Override public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) { return parent.retainedSlice(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setBoolean(int a0, boolean a1) { return parent.setBoolean(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setByte(int a0, int a1) { return parent.setByte(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return parent.setBytes(a0, a1, a2, a3); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1) { return parent.setBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { return parent.setBytes(a0, a1, a2, a3); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { return parent.setBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) { return parent.setBytes(a0, a1); }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return parent.setBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { return parent.setBytes(a0, a1); }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return parent.setBytes(a0, a1, a2, a3); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return parent.setBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf setChar(int a0, int a1) { return parent.setChar(a0, a1); }
    @Override public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) { return parent.setCharSequence(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf setDouble(int a0, double a1) { return parent.setDouble(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setFloat(int a0, float a1) { return parent.setFloat(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setIndex(int a0, int a1) { return parent.setIndex(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setInt(int a0, int a1) { return parent.setInt(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setIntLE(int a0, int a1) { return parent.setIntLE(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setLong(int a0, long a1) { return parent.setLong(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setLongLE(int a0, long a1) { return parent.setLongLE(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setMedium(int a0, int a1) { return parent.setMedium(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setMediumLE(int a0, int a1) { return parent.setMediumLE(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setShort(int a0, int a1) { return parent.setShort(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setShortLE(int a0, int a1) { return parent.setShortLE(a0, a1); }
    @Override public io.netty.buffer.ByteBuf setZero(int a0, int a1) { return parent.setZero(a0, a1); }
    @Override public io.netty.buffer.ByteBuf skipBytes(int a0) { return parent.skipBytes(a0); }
    @Override public io.netty.buffer.ByteBuf slice() { return parent.slice(); }
    @Override public io.netty.buffer.ByteBuf slice(int a0, int a1) { return parent.slice(a0, a1); }
    @Override public String toString() { return parent.toString(); }
    @Override public String toString(java.nio.charset.Charset a0) { return parent.toString(a0); }
    @Override public String toString(int a0, int a1, java.nio.charset.Charset a2) { return parent.toString(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf touch() { return parent.touch(); }
    @Override public io.netty.buffer.ByteBuf touch(Object a0) { return parent.touch(a0); }
    @Override public io.netty.buffer.ByteBuf unwrap() { return parent.unwrap(); }
    @Override public int writableBytes() { return parent.writableBytes(); }
    @Override public io.netty.buffer.ByteBuf writeBoolean(boolean a0) { return parent.writeBoolean(a0); }
    @Override public io.netty.buffer.ByteBuf writeByte(int a0) { return parent.writeByte(a0); }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] a0, int a1, int a2) { return parent.writeBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] a0) { return parent.writeBytes(a0); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { return parent.writeBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) { return parent.writeBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) { return parent.writeBytes(a0); }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return parent.writeBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer a0) { return parent.writeBytes(a0); }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return parent.writeBytes(a0, a1, a2); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return parent.writeBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf writeChar(int a0) { return parent.writeChar(a0); }
    @Override public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) { return parent.writeCharSequence(a0, a1); }
    @Override public io.netty.buffer.ByteBuf writeDouble(double a0) { return parent.writeDouble(a0); }
    @Override public io.netty.buffer.ByteBuf writeFloat(float a0) { return parent.writeFloat(a0); }
    @Override public io.netty.buffer.ByteBuf writeInt(int a0) { return parent.writeInt(a0); }
    @Override public io.netty.buffer.ByteBuf writeIntLE(int a0) { return parent.writeIntLE(a0); }
    @Override public io.netty.buffer.ByteBuf writeLong(long a0) { return parent.writeLong(a0); }
    @Override public io.netty.buffer.ByteBuf writeLongLE(long a0) { return parent.writeLongLE(a0); }
    @Override public io.netty.buffer.ByteBuf writeMedium(int a0) { return parent.writeMedium(a0); }
    @Override public io.netty.buffer.ByteBuf writeMediumLE(int a0) { return parent.writeMediumLE(a0); }
    @Override public io.netty.buffer.ByteBuf writeShort(int a0) { return parent.writeShort(a0); }
    @Override public io.netty.buffer.ByteBuf writeShortLE(int a0) { return parent.writeShortLE(a0); }
    @Override public io.netty.buffer.ByteBuf writeZero(int a0) { return parent.writeZero(a0); }
    @Override public int writerIndex() { return parent.writerIndex(); }
    @Override public io.netty.buffer.ByteBuf writerIndex(int a0) { return parent.writerIndex(a0); }
}
