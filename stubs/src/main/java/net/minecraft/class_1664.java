// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1664 {
    field_7563, field_7564, field_7565, field_7566, field_7568, field_7570;
}
