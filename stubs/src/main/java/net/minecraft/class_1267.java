// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1267 {
    field_5801;
    public int method_5461() { return 0; }
}
