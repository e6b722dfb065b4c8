// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4265<E extends class_4265.class_4266<E>> extends class_350<E> {
    public class_4265() {}
    public class_4265(class_310 a0, int a1, int a2, int a3, int a4, int a5) {}
    public static class class_4266<E extends class_4265.class_4266<E>> extends class_350.class_351<E> implements class_4069 {
        public class_4266() {}
    }
}
