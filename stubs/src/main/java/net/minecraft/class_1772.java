// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1772 extends class_1792 {
    public static class_2499 method_7806(class_1799 a0) { return null; }
    public static class_1799 method_7808(class_1889 a0) { return class_1799.field_8037; }
    public class_1772() {}
}
