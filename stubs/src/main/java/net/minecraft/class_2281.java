// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The chest block: it keeps a chest block entity. */
public class class_2281 extends class_2248 implements class_2343 {
    public class_2754 field_10770;
    public class_2281() {}
    public class_2281(class_4970.class_2251 a0) { super(a0); }
    @Override public class_2586 createBlockEntity() { return new class_2595(); }
}
