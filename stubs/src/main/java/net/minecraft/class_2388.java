// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2388 implements class_2394 {
    public class_2388() {}
    public class_2388(class_2396<?> a0, class_2680 a1) {}
}
