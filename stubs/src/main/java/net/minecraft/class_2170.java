// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2170 {
    public com.mojang.brigadier.CommandDispatcher<class_2168> method_9235() { return null; }
    public void method_9241(class_3222 a0) { }
    public static <T> com.mojang.brigadier.builder.RequiredArgumentBuilder<class_2168, T> method_9244(String a0, com.mojang.brigadier.arguments.ArgumentType<T> a1) { return null; }
    public static com.mojang.brigadier.builder.LiteralArgumentBuilder<class_2168> method_9247(String a0) { return null; }
    public int method_44252(class_2168 a0, String a1) { return 0; }
    public class_2170() {}
    public enum class_5364 {
        ;
    }
}
