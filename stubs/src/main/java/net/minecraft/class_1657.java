// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1657 extends class_1309 {
    public int method_7254(java.util.Collection<class_1860<?>> a0) { return 0; }
    public boolean method_7256(class_1657 a0) { return false; }
    public void method_7259(class_3445 a0) { }
    public float method_7261(float a0) { return 0f; }
    public void method_7263() { }
    public void method_7273(class_2487 a0) { }
    public class_1730 method_7274() { return null; }
    public float method_7279() { return 0f; }
    public float method_7292() { return 0f; }
    public boolean method_7294() { return false; }
    public boolean method_7298(class_2487 a0) { return false; }
    public boolean method_7305(class_2680 a0) { return false; }
    public class_2487 method_7308() { return null; }
    public boolean method_7317() { return false; }
    public void method_7318() { }
    public void method_7322(float a0) { }
    public class_269 method_7327() { return null; }
    public class_1542 method_7328(class_1799 a0, boolean a1) { return null; }
    public com.mojang.authlib.GameProfile method_7334() { return null; }
    public boolean method_7337() { return false; }
    public void method_7342(class_3445 a0, int a1) { }
    public class_1702 method_7344() { return null; }
    public void method_7345(class_2487 a0) { }
    public void method_7346() { }
    public boolean method_7348(class_1664 a0) { return false; }
    public void method_7353(class_2561 a0, boolean a1) { }
    public void method_7355() { }
    public class_2487 method_7356() { return null; }
    public class_1796 method_7357() { return null; }
    public java.util.OptionalInt method_17355(class_3908 a0) { return null; }
    public void method_17356(class_3414 a0, class_3419 a1, float a2, float a3) { }
    public boolean method_21823() { return false; }
    public boolean method_21825() { return false; }
    public void method_23670() { }
    public static java.util.Optional<class_243> method_26091(class_3218 a0, class_2338 a1, float a2, boolean a3, boolean a4) { return null; }
    public class_1661 method_31548() { return null; }
    public class_1656 method_31549() { return null; }
    public boolean method_31550() { return false; }
    public class_1723 field_7498;
    public class_1703 field_7512;
    public int field_7520;
    public class_1657() {}
    public class_1657(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    public enum class_1658 {
        field_7531;
    }
}
