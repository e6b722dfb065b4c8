// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public enum class_1839 {
    field_27079, field_42717, field_8946, field_8947, field_8949, field_8950, field_8951, field_8952, field_8953;
}
