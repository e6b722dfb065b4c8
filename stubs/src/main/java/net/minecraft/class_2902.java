// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2902 {
    public class_2902() {}
    public enum class_2903 {
        field_13203;
    }
}
