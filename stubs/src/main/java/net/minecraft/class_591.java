// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_591<T extends class_1309> extends class_572<T> {
    public class_630 field_3479;
    public class_630 field_3482;
    public class_630 field_3483;
    public class_630 field_3484;
    public class_630 field_3485;
    public class_630 field_3486;
    public class_591() {}
    public class_591(class_630 a0, boolean a1) {}
}
