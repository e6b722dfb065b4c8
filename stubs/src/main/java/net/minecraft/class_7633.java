// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7633 {
    public void method_18784() { }
    public class_7633() {}
}
