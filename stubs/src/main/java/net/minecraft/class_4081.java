// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_4081 {
    field_18271, field_18272, field_18273;
}
