// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5455 {
    default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> a0) { return null; }
    public interface class_6890 extends class_5455 {
    }
}
