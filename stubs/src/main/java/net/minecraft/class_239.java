// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_239 {
    class_239.class_240 type = class_239.class_240.values()[0];
    class_243 pos;
    public class_239.class_240 method_17783() { return type; }
    public class_243 method_17784() { return pos; }
    public class_239() {}
    public enum class_240 {
        field_1332, field_1333, field_1331;
    }
}
