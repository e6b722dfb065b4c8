// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Reads and writes NBT in the binary form: a root compound with an empty name, gzip-compressed in files. */
public class class_2507 {
    public static class_2487 method_30613(java.io.File a0) throws IOException {
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.util.zip.GZIPInputStream(new java.io.FileInputStream(a0))))) {
            return method_10627(in);
        }
    }
    public static void method_30614(class_2487 a0, java.io.File a1) throws IOException {
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(a1))))) {
            method_10628(a0, out);
        }
    }
    public static void method_10628(class_2487 a0, DataOutput a1) throws IOException {
        a1.writeByte(10);
        a1.writeUTF("");
        write(a0, a1);
    }
    public static class_2487 method_10627(DataInput a0) throws IOException {
        if (a0.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
        a0.readUTF();
        return (class_2487) read(10, a0, 0);
    }
    public class_2507() {}

    private static void write(class_2520 e, DataOutput out) throws IOException {
        switch (e.method_10711()) {
            case 1 -> out.writeByte(((NbtNumber) e).value.byteValue());
            case 2 -> out.writeShort(((NbtNumber) e).value.shortValue());
            case 3 -> out.writeInt(((NbtNumber) e).value.intValue());
            case 4 -> out.writeLong(((NbtNumber) e).value.longValue());
            case 5 -> out.writeFloat(((NbtNumber) e).value.floatValue());
            case 6 -> out.writeDouble(((NbtNumber) e).value.doubleValue());
            case 7 -> { byte[] a = (byte[]) ((NbtArray) e).array; out.writeInt(a.length); out.write(a); }
            case 8 -> out.writeUTF(e.method_10714());
            case 9 -> {
                class_2499 list = (class_2499) e;
                out.writeByte(list.isEmpty() ? 0 : list.method_10601());
                out.writeInt(list.size());
                for (class_2520 item : list) write(item, out);
            }
            case 10 -> {
                class_2487 c = (class_2487) e;
                for (String key : c.method_10541()) {
                    class_2520 v = c.method_10580(key);
                    out.writeByte(v.method_10711());
                    out.writeUTF(key);
                    write(v, out);
                }
                out.writeByte(0);
            }
            case 11 -> { int[] a = (int[]) ((NbtArray) e).array; out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            default -> { long[] a = (long[]) ((NbtArray) e).array; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
        }
    }

    private static class_2520 read(int type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree is too deep");
        switch (type) {
            case 1: return new NbtNumber(1, in.readByte());
            case 2: return new NbtNumber(2, in.readShort());
            case 3: return new NbtNumber(3, in.readInt());
            case 4: return new NbtNumber(4, in.readLong());
            case 5: return class_2494.method_23244(in.readFloat());
            case 6: return new NbtNumber(6, in.readDouble());
            case 7: { byte[] a = new byte[length(in)]; in.readFully(a); return new NbtArray(7, a); }
            case 8: return class_2519.method_23256(in.readUTF());
            case 9: {
                int itemType = in.readByte();
                int n = length(in);
                class_2499 list = new class_2499();
                for (int i = 0; i < n; i++) list.add(read(itemType, in, depth + 1));
                return list;
            }
            case 10: {
                class_2487 c = new class_2487();
                for (int t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    c.method_10566(key, read(t, in, depth + 1));
                }
                return c;
            }
            case 11: { int[] a = new int[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new class_2495(a); }
            case 12: { long[] a = new long[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new NbtArray(12, a); }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative length: " + n);
        return n;
    }
}
