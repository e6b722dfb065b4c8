// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1361 extends class_1352 {
    public class_1361() {}
    public class_1361(class_1308 a0, Class<? extends class_1309> a1, float a2) {}
}
