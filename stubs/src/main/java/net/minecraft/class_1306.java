// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1306 {
    field_6182, field_6183;
    public class_1306 method_5928() { return class_1306.values().length > 0 ? class_1306.values()[0] : null; }
}
