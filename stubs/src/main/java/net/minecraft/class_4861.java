// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4861 extends class_1703 {
    protected boolean method_24927(class_1657 a0, boolean a1) { return false; }
    public class_1263 field_22480;
    public class_1657 field_22482;
    public class_4861() {}
    public class_4861(class_3917<?> a0, int a1, class_1661 a2, class_3914 a3) {}
}
