// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2744 implements class_2596 {
    public class_2744() {}
    public class_2744(int a0, java.util.List<com.mojang.datafixers.util.Pair<class_1304, class_1799>> a1) {}
}
