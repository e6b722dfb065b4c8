// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_2509 implements com.mojang.serialization.DynamicOps<class_2520> {
    /** The NBT format's one instance. */
    public static final class_2509 field_11560 = new class_2509();
    public class_2509() {}
}
