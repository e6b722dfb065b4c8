// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An NBT list (type 9): elements of one type, set by the first one added. */
public class class_2499 extends java.util.AbstractList<class_2520> implements class_2520 {
    private final java.util.List<class_2520> items = new java.util.ArrayList<>();
    private byte type;

    public class_2487 method_10602(int a0) { return a0 >= 0 && a0 < size() && get(a0) instanceof class_2487 c ? c : new class_2487(); }
    public float method_10604(int a0) { return a0 >= 0 && a0 < size() && get(a0) instanceof class_2494 f ? f.value.floatValue() : 0f; }
    public String method_10608(int a0) {
        if (a0 < 0 || a0 >= size()) return "";
        class_2520 e = get(a0);
        return e.method_10711() == 8 ? e.method_10714() : e.toString();
    }
    public double method_10611(int a0) { return a0 >= 0 && a0 < size() && get(a0) instanceof NbtNumber n && n.type == 6 ? n.value.doubleValue() : 0.0; }
    public class_2520 get(int a0) { return items.get(a0); }
    public int size() { return items.size(); }
    public class_2520 method_10534(int a0) { return get(a0); }
    /** Removes the element at the index and gives it. */
    public class_2520 method_10536(int a0) { return remove(a0); }
    /** The type id of the elements; 0 while none was ever added. */
    public byte method_10601() { return type; }
    public class_2499 method_10612() {
        class_2499 copy = new class_2499();
        copy.type = type;
        for (class_2520 e : items) copy.items.add(e.method_10707());
        return copy;
    }
    public class_2499() {}

    @Override public class_2520 set(int index, class_2520 e) { check(e); return items.set(index, e); }
    @Override public void add(int index, class_2520 e) { check(e); items.add(index, e); }
    @Override public class_2520 remove(int index) {
        class_2520 e = items.remove(index);
        if (items.isEmpty()) type = 0;
        return e;
    }
    private void check(class_2520 e) {
        if (type == 0) type = e.method_10711();
        else if (e.method_10711() != type) throw new UnsupportedOperationException("Trying to add tag of type " + e.method_10711() + " to list of " + type);
    }
    @Override public class_2499 method_10707() { return method_10612(); }
    @Override public byte method_10711() { return 9; }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (class_2520 e : items) b.append(b.length() > 1 ? "," : "").append(e);
        return b.append(']').toString();
    }
}
