// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7061 {
    public class_6012<class_5483.class_1964> comp_515() { return null; }
    public class_7061() {}
}
