// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * An NBT compound (type 10): typed values under string keys. Getters give 0, "", an empty array
 * or a new empty compound/list when the key is absent or holds another type.
 */
public class class_2487 implements class_2520 {
    private final java.util.Map<String, class_2520> entries = new java.util.LinkedHashMap<>();

    private Number num(String key) { Number n = NbtNumber.of(entries.get(key)); return n == null ? 0 : n; }
    private Object array(String key, int type) { class_2520 e = entries.get(key); return e instanceof NbtArray a && a.type == type ? a.array : null; }

    public long method_10537(String a0) { return num(a0).longValue(); }
    public void method_10539(String a0, int[] a1) { entries.put(a0, new class_2495(a1)); }
    public java.util.Set<String> method_10541() { return entries.keySet(); }
    /** Copies every entry of the other compound into this one; compounds in both are merged. */
    public class_2487 method_10543(class_2487 a0) {
        for (java.util.Map.Entry<String, class_2520> e : a0.entries.entrySet()) {
            if (e.getValue() instanceof class_2487 sub && entries.get(e.getKey()) instanceof class_2487 mine) mine.method_10543(sub);
            else entries.put(e.getKey(), e.getValue().method_10707());
        }
        return this;
    }
    public void method_10544(String a0, long a1) { entries.put(a0, new NbtNumber(4, a1)); }
    public boolean method_10545(String a0) { return entries.containsKey(a0); }
    public void method_10548(String a0, float a1) { entries.put(a0, class_2494.method_23244(a1)); }
    public void method_10549(String a0, double a1) { entries.put(a0, new NbtNumber(6, a1)); }
    public int method_10550(String a0) { return num(a0).intValue(); }
    public void method_10551(String a0) { entries.remove(a0); }
    /** The list under the key when it holds elements of the given type (or none), else a new empty list. */
    public class_2499 method_10554(String a0, int a1) {
        return entries.get(a0) instanceof class_2499 list && (list.isEmpty() || list.method_10601() == a1) ? list : new class_2499();
    }
    public void method_10556(String a0, boolean a1) { method_10567(a0, (byte) (a1 ? 1 : 0)); }
    public String method_10558(String a0) { return entries.get(a0) instanceof class_2519 s ? s.method_10714() : ""; }
    public int[] method_10561(String a0) { Object a = array(a0, 11); return a == null ? new int[0] : (int[]) a; }
    public class_2487 method_10562(String a0) { return entries.get(a0) instanceof class_2487 c ? c : new class_2487(); }
    public void method_10564(String a0, long[] a1) { entries.put(a0, new NbtArray(12, a1)); }
    public long[] method_10565(String a0) { Object a = array(a0, 12); return a == null ? new long[0] : (long[]) a; }
    /** Puts a value and gives the one it replaced. */
    public class_2520 method_10566(String a0, class_2520 a1) { return entries.put(a0, a1); }
    public void method_10567(String a0, byte a1) { entries.put(a0, new NbtNumber(1, a1)); }
    public short method_10568(String a0) { return num(a0).shortValue(); }
    public void method_10569(String a0, int a1) { entries.put(a0, new NbtNumber(3, a1)); }
    public byte method_10571(String a0) { return num(a0).byteValue(); }
    /** Whether the key holds a value of the type; 99 matches any number. */
    public boolean method_10573(String a0, int a1) {
        class_2520 e = entries.get(a0);
        return e != null && (e.method_10711() == a1 || a1 == 99 && e instanceof NbtNumber);
    }
    public double method_10574(String a0) { return num(a0).doubleValue(); }
    public void method_10575(String a0, short a1) { entries.put(a0, new NbtNumber(2, a1)); }
    public boolean method_10577(String a0) { return method_10571(a0) != 0; }
    public class_2520 method_10580(String a0) { return entries.get(a0); }
    public void method_10582(String a0, String a1) { entries.put(a0, class_2519.method_23256(a1)); }
    public float method_10583(String a0) { return num(a0).floatValue(); }
    public java.util.UUID method_25926(String a0) { return class_2512.method_25930(entries.get(a0)); }
    public void method_25927(String a0, java.util.UUID a1) { entries.put(a0, class_2512.method_25929(a1)); }
    public boolean method_25928(String a0) { return entries.get(a0) instanceof class_2495 a && a.length() == 4; }
    public boolean method_33133() { return entries.isEmpty(); }
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }
    public class_2487() {}

    @Override public class_2487 method_10707() { return method_10553(); }
    @Override public byte method_10711() { return 10; }
    @Override public boolean equals(Object o) { return o instanceof class_2487 c && c.entries.equals(entries); }
    @Override public int hashCode() { return entries.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (String key : new java.util.TreeSet<>(entries.keySet())) {
            if (b.length() > 1) b.append(',');
            b.append(key.matches("[A-Za-z0-9._+-]+") ? key : class_2519.method_10706(key)).append(':').append(entries.get(key));
        }
        return b.append('}').toString();
    }
}
