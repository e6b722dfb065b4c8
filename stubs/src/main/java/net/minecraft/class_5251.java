// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5251 {
    public int method_27716() { return 0; }
    public static class_5251 method_27717(int a0) { return null; }
    public class_5251() {}
}
