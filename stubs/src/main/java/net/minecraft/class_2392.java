// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2392 implements class_2394 {
    public class_2392() {}
    public class_2392(class_2396<?> a0, class_1799 a1) {}
}
