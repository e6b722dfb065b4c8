// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A container of item stacks; by default every slot accepts any stack, up to 64 a slot. */
public interface class_1263 extends class_3829 {
    default void method_5431() { }
    default class_1799 method_5434(int a0, int a1) { return class_1799.field_8037; }
    default boolean method_5437(int a0, class_1799 a1) { return true; }
    default class_1799 method_5438(int a0) { return class_1799.field_8037; }
    default int method_5439() { return 0; }
    default class_1799 method_5441(int a0) { return class_1799.field_8037; }
    default int method_5444() { return 64; }
    default void method_5447(int a0, class_1799 a1) { }
    default int method_18861(class_1792 a0) { return 0; }
}
