// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3483 {
    public static class_6862<class_1299<?>> field_21508;
    public class_3483() {}
}
