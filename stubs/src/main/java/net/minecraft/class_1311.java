// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1311 implements class_3542 {
    field_17715, field_24460, field_30092, field_34447, field_6294, field_6300, field_6302;
}
