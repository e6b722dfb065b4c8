// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_156 {
    public static long method_658() { return 0; }
    public static java.util.concurrent.ExecutorService method_18349() { return null; }
    public class_156() {}
}
