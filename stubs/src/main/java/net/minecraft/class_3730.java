// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_3730 {
    field_16459, field_16461, field_16463, field_16465, field_16466, field_16467, field_16469, field_16470, field_16471, field_16473, field_16527;
}
