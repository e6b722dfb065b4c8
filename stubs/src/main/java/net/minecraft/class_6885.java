// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public interface class_6885<T> extends Iterable<class_6880<T>> {
    default java.util.stream.Stream<class_6880<T>> method_40239() { return java.util.stream.Stream.empty(); }
    default class_6880<T> method_40240(int a0) { return null; }
    static <T> class_6885.class_6886<T> method_40242(java.util.List<? extends class_6880<T>> a0) { return null; }
    static <T> class_6885.class_6886<T> method_40246(class_6880<T>... a0) { return null; }
    default int method_40247() { return 0; }
    public static class class_6886<T> implements class_6885<T> {
        public java.util.Iterator<class_6880<T>> iterator() { return null; }
        public class_6886() {}
    }
    public static class class_6888<T> implements class_6885<T> {
        public java.util.Iterator<class_6880<T>> iterator() { return null; }
        public class_6888() {}
    }
}
