// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1814 {
    field_8903, field_8906;
    public class_124 field_8908;
}
