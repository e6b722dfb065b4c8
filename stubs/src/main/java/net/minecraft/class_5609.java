// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A model's data, from its root part. */
public class class_5609 {
    private final class_5610 root = new class_5610();
    public class_5610 method_32111() { return root; }
    public class_5609() {}
}
