// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_3956<T extends class_1860<?>> {
    /** The crafting type, which the recipe manager files the shaped and shapeless recipes under. */
    class_3956<class_3955> field_17545 = new class_3956<>() { @Override public String toString() { return "minecraft:crafting"; } };
    class_3956<class_8059> field_25388 = null;
}
