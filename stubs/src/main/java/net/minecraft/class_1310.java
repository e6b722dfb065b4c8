// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1310 {
    /** The undead. */
    public static class_1310 field_6289 = new class_1310();
    public class_1310() {}
}
