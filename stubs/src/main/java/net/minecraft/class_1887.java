// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1887 {
    public class_2561 method_8179(int a0) { return class_2561.method_43473(); }
    protected boolean method_8180(class_1887 a0) { return false; }
    public int method_8182(int a0) { return 0; }
    public int method_8183() { return 0; }
    public String method_8184() { return ""; }
    public int method_8187() { return 0; }
    public boolean method_8192(class_1799 a0) { return false; }
    public boolean method_8193() { return false; }
    public boolean method_8195() { return false; }
    public int method_20742(int a0) { return 0; }
    public boolean method_25949() { return false; }
    public boolean method_25950() { return false; }
    public class_1887() {}
    public class_1887(class_1887.class_1888 a0, class_1886 a1, class_1304[] a2) {}
    public enum class_1888 {
        field_9088;
    }
}
