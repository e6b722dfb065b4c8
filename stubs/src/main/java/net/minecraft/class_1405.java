// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1405 extends class_1352 {
    public class_1308 field_6660;
    public class_1405() {}
    public class_1405(class_1308 a0, boolean a1, boolean a2) {}
}
