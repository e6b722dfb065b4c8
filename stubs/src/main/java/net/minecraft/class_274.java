// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_274 {
    public static class_274 field_1468;
    public class_274() {}
    public enum class_275 {
        field_1472;
    }
}
