// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_6874 {
    public class_2338 method_41636(class_1923 a0) { return null; }
    public class_6874() {}
}
