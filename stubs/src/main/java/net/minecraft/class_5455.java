// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5455 {
    default class_2378 method_30530(class_5321 a0) { return null; }
    public interface class_6890 extends class_5455 {
    }
}
