// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_8021 {
    default int method_25364() { return 0; }
    default int method_25368() { return 0; }
    default int method_46426() { return 0; }
    default int method_46427() { return 0; }
}
