// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2879 implements class_2596 {
    public class_1268 method_12512() { return class_1268.values().length > 0 ? class_1268.values()[0] : null; }
    public class_2879() {}
}
