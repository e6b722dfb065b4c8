// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_758 {
    public void method_3210(class_4184 a0, float a1, class_638 a2, int a3, float a4) { }
    public void method_3211(class_4184 a0, class_758.class_4596 a1, float a2, boolean a3, float a4) { }
    public void method_3212() { }
    public class_758() {}
    public enum class_4596 {
        field_20946;
    }
}
