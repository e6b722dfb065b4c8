// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1304 {
    field_6166, field_6169, field_6171, field_6172, field_6173, field_6174;
    public String method_5923() { return ""; }
    public class_1304.class_1305 method_5925() { return class_1304.class_1305.values().length > 0 ? class_1304.class_1305.values()[0] : null; }
    public int method_5927() { return 0; }
    public static class_1304 method_20234(class_1304.class_1305 a0, int a1) { return class_1304.values().length > 0 ? class_1304.values()[0] : null; }
    public enum class_1305 {
        field_6177, field_6178;
    }
}
