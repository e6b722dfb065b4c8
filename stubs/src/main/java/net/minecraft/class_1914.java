// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1914 {
    public class_1799 method_8250() { return class_1799.field_8037; }
    public class_1799 method_19272() { return class_1799.field_8037; }
    public void method_19273(int a0) { }
    public int method_19277() { return 0; }
    public class_1914() {}
}
