// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1734 extends class_1735 {
    public class_8566 field_7870;
    public class_1734() {}
}
