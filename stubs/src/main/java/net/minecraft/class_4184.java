// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4184 {
    public void method_19325(float a0, float a1) { }
    public class_243 method_19326() { return null; }
    public class_2338 method_19328() { return null; }
    public float method_19329() { return 0f; }
    public float method_19330() { return 0f; }
    public class_1297 method_19331() { return null; }
    public boolean method_19332() { return false; }
    public boolean method_19333() { return false; }
    public org.joml.Vector3f method_19335() { return null; }
    public org.joml.Vector3f method_19336() { return null; }
    public org.joml.Quaternionf method_23767() { return null; }
    public org.joml.Vector3f method_35689() { return null; }
    public class_1297 field_18711;
    public org.joml.Vector3f field_18714;
    public org.joml.Vector3f field_18715;
    public org.joml.Vector3f field_18716;
    public boolean field_18719;
    public org.joml.Quaternionf field_21518;
    public class_4184() {}
}
