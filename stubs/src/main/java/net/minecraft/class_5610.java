// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5610 {
    public class_5610 method_32117(String a0, class_5606 a1, class_5603 a2) { return this; }
    public class_5610() {}
}
