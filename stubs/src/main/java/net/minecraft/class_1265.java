// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1265 {
    void method_5453(class_1263 a0);
}
