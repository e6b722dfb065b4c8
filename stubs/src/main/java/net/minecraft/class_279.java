// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_279 {
    public String method_1260() { return ""; }
    public class_276 method_1264(String a0) { return null; }
    public class_279() {}
}
