// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2540 {
    public class_2540 method_10788(String a0, int a1) { return null; }
    public java.util.UUID method_10790() { return null; }
    public class_2540 method_10793(class_1799 a0) { return null; }
    public class_2540 method_10797(java.util.UUID a0) { return null; }
    public String method_10800(int a0) { return null; }
    public class_2540 method_10804(int a0) { return null; }
    public class_2540 method_10807(class_2338 a0) { return null; }
    public class_2960 method_10810() { return null; }
    public class_2338 method_10811() { return null; }
    public class_2540 method_10812(class_2960 a0) { return null; }
    public class_2540 method_10814(String a0) { return null; }
    public int method_10816() { return 0; }
    public class_1799 method_10819() { return null; }
    public class_2540() {}
}
