// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5575<B, T extends B> {
    static class_5575 method_31795(Class a0) { return null; }
}
