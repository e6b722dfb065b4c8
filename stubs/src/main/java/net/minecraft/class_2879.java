// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2879 implements class_2596 {
    public class_1268 method_12512() { return null; }
    public class_2879() {}
}
