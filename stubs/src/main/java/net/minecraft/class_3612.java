// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3612 {
    public static class_3609 field_15907 = new class_3609();
    public static class_3609 field_15908 = new class_3609();
    public class_3612() {}
}
