// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5218 {
    public static class_5218 field_24188 = new class_5218();
    public static class_5218 field_24182 = new class_5218();
    public static class_5218 field_24186 = new class_5218();
    public class_5218() {}
}
