// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4587 {
    public void method_22903() { }
    public void method_22904(double a0, double a1, double a2) { }
    public void method_22905(float a0, float a1, float a2) { }
    public void method_22907(org.joml.Quaternionf a0) { }
    public void method_22909() { }
    public boolean method_22911() { return false; }
    public class_4587.class_4665 method_23760() { return null; }
    public void method_34425(org.joml.Matrix4f a0) { }
    public void method_46416(float a0, float a1, float a2) { }
    public class_4587() {}
    public static class class_4665 {
        public org.joml.Matrix4f method_23761() { return null; }
        public org.joml.Matrix3f method_23762() { return null; }
        public class_4665() {}
    }
}
