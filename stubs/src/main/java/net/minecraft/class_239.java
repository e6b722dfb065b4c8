// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_239 {
    public class_239.class_240 method_17783() { return class_239.class_240.values().length > 0 ? class_239.class_240.values()[0] : null; }
    public class_243 method_17784() { return null; }
    public class_239() {}
    public enum class_240 {
        field_1332, field_1333;
    }
}
