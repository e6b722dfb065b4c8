// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public enum class_4066 {
    /** All particles (stand-in name for the constant the code doesn't name). */
    field_18197, field_18198, field_18199;
}
