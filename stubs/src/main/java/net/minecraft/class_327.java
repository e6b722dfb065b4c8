// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_327 {
    public int method_1727(String a0) { return 0; }
    public java.util.List<class_5481> method_1728(class_5348 a0, int a1) { return new java.util.ArrayList<>(); }
    public int method_27521(String a0, float a1, float a2, int a3, boolean a4, org.joml.Matrix4f a5, class_4597 a6, class_327.class_6415 a7, int a8, int a9) { return 0; }
    public String method_27523(String a0, int a1) { return ""; }
    public int method_27525(class_5348 a0) { return 0; }
    public int method_30882(class_2561 a0, float a1, float a2, int a3, boolean a4, org.joml.Matrix4f a5, class_4597 a6, class_327.class_6415 a7, int a8, int a9) { return 0; }
    public class_327() {}
    public enum class_6415 {
        field_33993;
    }
}
