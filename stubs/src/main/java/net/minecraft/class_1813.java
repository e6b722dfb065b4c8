// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1813 extends class_1792 {
    public class_3414 method_8009() { return null; }
    public class_5250 method_8011() { return class_2561.method_43473(); }
    public int method_44369() { return 0; }
    public class_1813() {}
}
