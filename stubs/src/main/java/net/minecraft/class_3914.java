// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_3914 {
    static class_3914 method_17392(class_1937 a0, class_2338 a1) { return null; }
    class_3914 field_17304 = null;
}
