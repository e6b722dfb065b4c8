// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_624<T extends class_1493> extends class_583<T> {
    public class_630 field_27540, field_27541;
    public class_624() {}
}
