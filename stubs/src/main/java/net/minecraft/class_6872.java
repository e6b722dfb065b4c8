// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_6872 extends class_6874 {
    public class_1923 method_40169(long a0, int a1, int a2) { return null; }
    public int method_41632() { return 0; }
    public class_6872() {}
}
