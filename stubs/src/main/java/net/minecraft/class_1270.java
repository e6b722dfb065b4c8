// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1270 {
    class_1703 createMenu(int a0, class_1661 a1, class_1657 a2);
}
