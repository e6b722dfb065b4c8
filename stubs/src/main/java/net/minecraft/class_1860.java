// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1860<C extends class_1263> {
    default class_1799 method_8110(class_5455 a0) { return class_1799.field_8037; }
    /** What each grid slot keeps after the craft: no item here leaves a container, so every slot is empty. */
    default class_2371<class_1799> method_8111(C a0) { return class_2371.method_10213(a0.method_5439(), class_1799.field_8037); }
    default boolean method_8113(int a0, int a1) { return false; }
    default class_2960 method_8114() { return null; }
    default boolean method_8115(C a0, class_1937 a1) { return false; }
    default class_1799 method_8116(C a0, class_5455 a1) { return class_1799.field_8037; }
    default class_2371<class_1856> method_8117() { return null; }
}
