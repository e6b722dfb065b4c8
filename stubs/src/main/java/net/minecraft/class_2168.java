// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2168 implements class_2172 {
    public class_2168 method_9206(int a0) { return null; }
    public class_3222 method_9207() { return null; }
    public class_2168 method_9208(class_243 a0) { return null; }
    public class_241 method_9210() { return null; }
    public net.minecraft.server.MinecraftServer method_9211() { return null; }
    public void method_9213(class_2561 a0) { }
    public String method_9214() { return null; }
    public class_2168 method_9216(class_241 a0) { return null; }
    public class_2168 method_9217() { return null; }
    public class_243 method_9222() { return null; }
    public class_3218 method_9225() { return null; }
    public void method_9226(java.util.function.Supplier<class_2561> a0, boolean a1) { }
    public class_1297 method_9228() { return null; }
    public class_3222 method_44023() { return null; }
    public class_2168() {}
}
