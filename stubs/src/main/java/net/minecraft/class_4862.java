// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4862 extends class_4861 {
    public class_4862() {}
}
