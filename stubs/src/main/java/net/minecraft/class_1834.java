// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1834 implements class_1832 {
    field_22033, field_8922, field_8923, field_8927, field_8929, field_8930;
}
