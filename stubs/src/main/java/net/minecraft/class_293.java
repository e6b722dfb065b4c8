// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_293 {
    public class_293() {}
    public enum class_5596 {
        field_27379, field_27382;
    }
}
