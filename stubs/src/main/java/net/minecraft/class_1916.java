// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1916 extends java.util.ArrayList<class_1914> {
    public class_1916() {}
}
