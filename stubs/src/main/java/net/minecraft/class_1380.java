// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1380<T extends class_1588> extends class_1352 {
    public int field_6574;
    public T field_6576;
    public class_1380() {}
}
