// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2558 {
    public class_2558() {}
    public class_2558(class_2558.class_2559 a0, String a1) {}
    public enum class_2559 {
        field_11745, field_11750, field_21462;
    }
}
