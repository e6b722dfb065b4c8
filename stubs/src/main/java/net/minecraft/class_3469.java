// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3469 {
    public <T> int method_15024(class_3448<T> a0, T a1) { return 0; }
    public int method_15025(class_3445<?> a0) { return 0; }
    public class_3469() {}
}
