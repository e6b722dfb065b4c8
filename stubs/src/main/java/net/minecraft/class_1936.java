// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1936 extends class_4538, class_1924, class_1945 {
    default void method_8396(class_1657 a0, class_2338 a1, class_3414 a2, class_3419 a3, float a4, float a5) { }
    default class_1266 method_8404(class_2338 a0) { return null; }
    default void method_8406(class_2394 a0, double a1, double a2, double a3, double a4, double a5, double a6) { }
    default class_1267 method_8407() { return class_1267.values().length > 0 ? class_1267.values()[0] : null; }
    default class_5819 method_8409() { return null; }
    default net.minecraft.server.MinecraftServer method_8503() { return null; }
    default java.util.List<class_265> method_20743(class_1297 a0, class_238 a1) { return null; }
}
