// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5609 {
    public class_5610 method_32111() { return null; }
    public class_5609() {}
}
