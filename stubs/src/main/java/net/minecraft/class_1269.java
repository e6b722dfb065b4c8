// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1269 {
    ;
    public boolean method_23665() { return false; }
    public static class_1269 field_5811;
    public static class_1269 field_5812;
    public static class_1269 field_5814;
}
