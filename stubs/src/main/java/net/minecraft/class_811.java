// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_811 {
    field_4315, field_4317, field_4319, field_4320, field_4321, field_4322, field_4323;
    public boolean method_29998() { return false; }
}
