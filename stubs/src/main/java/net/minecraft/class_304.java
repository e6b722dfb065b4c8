// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_304 {
    public boolean method_1415() { return false; }
    public String method_1423() { return ""; }
    public String method_1431() { return ""; }
    public boolean method_1434() { return false; }
    public boolean method_1436() { return false; }
    public class_2561 method_16007() { return class_2561.method_43473(); }
    public void method_23481(boolean a0) { }
    public class_304() {}
    public class_304(String a0, class_3675.class_307 a1, int a2, String a3) {}
    public class_304(String a0, int a1, String a2) {}
}
