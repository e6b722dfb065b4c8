// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1306 {
    field_6182, field_6183;
    public class_1306 method_5928() { return null; }
}
