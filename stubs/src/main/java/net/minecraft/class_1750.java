// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1750 extends class_1838 {
    public class_1750() {}
    public class_1750(class_1657 a0, class_1268 a1, class_1799 a2, class_3965 a3) { super(a0, a1, a2, a3); }
}
