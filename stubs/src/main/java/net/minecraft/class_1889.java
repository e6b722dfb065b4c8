// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1889 {
    public class_1887 field_9093;
    public class_1889() {}
    public class_1889(class_1887 a0, int a1) {}
}
