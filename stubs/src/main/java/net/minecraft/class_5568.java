// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5568 {
    default int method_5628() { return 0; }
    default java.util.UUID method_5667() { return null; }
    default class_238 method_5829() { return null; }
    default java.util.stream.Stream<class_1297> method_24204() { return java.util.stream.Stream.empty(); }
    default class_2338 method_24515() { return null; }
    default boolean method_31746() { return false; }
}
