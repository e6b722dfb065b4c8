// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** The shulker box block: it keeps a 27-slot container. */
public class class_2480 extends class_2248 implements class_2343 {
    public class_2480() {}
    public class_2480(class_4970.class_2251 a0) { super(a0); }
    @Override public class_2586 createBlockEntity() { return new class_2621(); }
}
