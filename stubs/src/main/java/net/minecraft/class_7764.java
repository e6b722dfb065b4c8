// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7764 implements class_1055.class_7769 {
    public class_7764() {}
}
