// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** What an objective counts; "dummy" is changed only by commands and code. */
public class class_274 {
    public static class_274 field_1468 = new class_274();
    public class_274() {}
    public enum class_275 {
        field_1472;
    }
}
