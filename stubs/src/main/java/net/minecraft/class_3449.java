// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3449 {
    public class_3341 method_14969() { return null; }
    public boolean method_16657() { return false; }
    public class_1923 method_34000() { return null; }
    public class_3449() {}
}
