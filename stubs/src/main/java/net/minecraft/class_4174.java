// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4174 {
    public int method_19230() { return 0; }
    public float method_19231() { return 0f; }
    public boolean method_19232() { return false; }
    public class_4174() {}
}
