// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1347 extends class_1352 {
    public class_1308 field_6429;
    public class_1347() {}
    public class_1347(class_1308 a0) {}
}
