// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1740 implements class_1741 {
    field_21977, field_7887, field_7889, field_7890, field_7892, field_7895, field_7897;
}
