// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_894 extends class_927<class_1560, class_583<class_1560>> {
    public class_894() {}
}
