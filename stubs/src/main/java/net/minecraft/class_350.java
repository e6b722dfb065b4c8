// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_350<E extends class_350.class_351<E>> implements class_4069, class_4068 {
    public boolean method_25330(E a0) { return false; }
    public java.util.List<E> method_25396() { return null; }
    public E method_25336() { return null; }
    public class_350() {}
    public static class class_351<E extends class_350.class_351<E>> implements class_364 {
        public class_351() {}
    }
}
