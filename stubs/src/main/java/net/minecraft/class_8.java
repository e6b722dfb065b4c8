// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8 {
    public class_7 method_25(class_1922 a0, int a1, int a2, int a3, class_1308 a4) { return class_7.values().length > 0 ? class_7.values()[0] : null; }
    public class_8() {}
}
