// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2985 {
    public boolean method_12878(class_161 a0, String a1) { return false; }
    public class_167 method_12882(class_161 a0) { return null; }
    public boolean method_12883(class_161 a0, String a1) { return false; }
    public class_2985() {}
}
