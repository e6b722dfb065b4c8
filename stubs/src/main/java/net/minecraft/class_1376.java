// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1376 extends class_1352 {
    public class_1376() {}
    public class_1376(class_1308 a0) {}
}
