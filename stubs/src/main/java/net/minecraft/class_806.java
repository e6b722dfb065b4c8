// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_806 {
    public class_1087 method_3495(class_1087 a0, class_1799 a1, class_638 a2, class_1309 a3, int a4) { return null; }
    public class_806() {}
}
