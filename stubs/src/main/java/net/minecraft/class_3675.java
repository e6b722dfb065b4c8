// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3675 {
    public class_3675() {}
    public enum class_307 {
        field_1668;
    }
}
