// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_329 {
    public int method_1738() { return 0; }
    public class_338 method_1743() { return null; }
    public void method_1753(class_332 a0, float a1) { }
    public void method_1757(class_332 a0, class_266 a1) { }
    public void method_1760(class_332 a0) { }
    public class_310 field_2035;
    public int field_2041;
    public class_329() {}
}
