// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3966 extends class_239 {
    public class_1297 method_17782() { return null; }
    public class_3966() {}
}
