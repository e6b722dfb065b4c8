// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_4141 {
    field_18456, field_18457, field_18458;
}
