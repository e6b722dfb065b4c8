// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1092 {
    public class_1087 method_4744() { return null; }
    public class_1059 method_24153(class_2960 a0) { return null; }
    public class_1092() {}
}
