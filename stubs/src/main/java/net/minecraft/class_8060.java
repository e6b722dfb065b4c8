// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8060 implements class_8059 {
    public class_1856 field_42031;
    public class_1856 field_42032;
    public class_8060() {}
}
