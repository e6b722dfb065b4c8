// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** The result of a use: SUCCESS and CONSUME are accepted, PASS and FAIL are not. */
public enum class_1269 {
    field_21466, field_5811, field_5812, field_5814;
    public boolean method_23665() { return this == field_5812 || this == field_21466; }
}
