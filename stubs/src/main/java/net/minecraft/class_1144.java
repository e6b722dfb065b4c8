// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1144 {
    public void method_4873(class_1113 a0) { }
    public class_1144() {}
}
