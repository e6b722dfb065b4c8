// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5601 {
    public class_5601() {}
    public class_5601(class_2960 a0, String a1) {}
}
