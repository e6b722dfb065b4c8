// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3965 extends class_239 {
    public class_2338 method_17777() { return null; }
    public class_2350 method_17780() { return class_2350.values().length > 0 ? class_2350.values()[0] : null; }
    public class_3965() {}
    public class_3965(class_243 a0, class_2350 a1, class_2338 a2, boolean a3) {}
}
