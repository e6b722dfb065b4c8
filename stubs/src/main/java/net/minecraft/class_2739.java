// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2739 implements class_2596 {
    public class_2739() {}
    public class_2739(int a0, java.util.List<class_2945.class_7834<?>> a1) {}
}
