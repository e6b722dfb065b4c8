// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_3419 {
    field_15247, field_15248, field_15251, field_15254, field_15256;
}
