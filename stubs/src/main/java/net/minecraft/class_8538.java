// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8538 {
    public class_1921 comp_1501() { return null; }
    public class_1921 comp_1502() { return null; }
    public class_1921 comp_1503() { return null; }
    public class_8538() {}
}
