// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_5498 {
    field_26664;
    public boolean method_31034() { return false; }
}
