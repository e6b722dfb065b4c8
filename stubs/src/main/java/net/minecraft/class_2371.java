// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A fixed-size list whose empty slots hold a default value. */
public class class_2371<E> extends java.util.AbstractList<E> {
    private final java.util.List<E> items;
    private final E fallback;

    protected class_2371(java.util.List<E> items, E fallback) { this.items = items; this.fallback = fallback; }
    public class_2371() { this(new java.util.ArrayList<>(), null); }

    @SuppressWarnings("unchecked")
    public static <E> class_2371<E> method_10213(int a0, E a1) {
        Object[] array = new Object[a0];
        java.util.Arrays.fill(array, a1);
        return new class_2371<>((java.util.List<E>) java.util.Arrays.asList(array), a1);
    }
    @Override public E get(int a0) { return items.get(a0); }
    @Override public E set(int a0, E a1) { return items.set(a0, a1); }
    @Override public void add(int a0, E a1) { items.add(a0, a1); }
    @Override public E remove(int a0) { return items.remove(a0); }
    @Override public int size() { return items.size(); }
    @Override public void clear() { if (fallback == null) items.clear(); else for (int i = 0; i < size(); i++) set(i, fallback); }
}
