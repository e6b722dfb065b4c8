// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_2995 extends class_269 {
    public class_2995() {}
}
