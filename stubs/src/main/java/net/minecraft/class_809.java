// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_809 {
    public class_804 method_3503(class_811 a0) { return null; }
    public class_809() {}
}
