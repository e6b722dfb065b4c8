// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3609 extends class_3611 {
    public class_3609() {}
}
