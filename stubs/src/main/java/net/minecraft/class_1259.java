// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1259 {
    public void method_5408(float a0) { }
    public float method_5412() { return 0f; }
    public void method_5413(class_2561 a0) { }
    public class_2561 method_5414() { return class_2561.method_43473(); }
    public void method_5416(class_1259.class_1260 a0) { }
    public class_1259.class_1260 method_5420() { return class_1259.class_1260.values().length > 0 ? class_1259.class_1260.values()[0] : null; }
    public class_1259() {}
    public enum class_1260 {
        field_5780, field_5782, field_5783, field_5784, field_5785;
    }
    public enum class_1261 {
        field_5795;
    }
}
