// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1011 implements AutoCloseable {
    public void method_4300(int a0, int a1, int a2, int a3, class_1011 a4) { }
    public void method_4305(int a0, int a1, int a2) { }
    public int method_4307() { return 0; }
    public static class_1011 method_4309(java.io.InputStream a0) { return new class_1011(); }
    public int method_4315(int a0, int a1) { return 0; }
    public int method_4323() { return 0; }
    public void method_22619(int a0, int a1, int a2, int a3, int a4, int a5, int a6, boolean a7, boolean a8, boolean a9, boolean a10) { }
    public void close() {}
    public class_1011() {}
    public class_1011(int a0, int a1, boolean a2) {}
    public class_1011(class_1011.class_1012 a0, int a1, int a2, boolean a3) {}
    public enum class_1012 {
        field_4997;
    }
}
