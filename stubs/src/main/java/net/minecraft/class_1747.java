// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** An item that places its block. */
public class class_1747 extends class_1792 {
    private class_2248 block;
    /** The block this item places. */
    public class_2248 method_7711() { return block; }
    /** Sets the block's default state at the context's position when that spot is free (air or fluid) and answers success; otherwise fail. */
    public class_1269 method_7712(class_1750 a0) {
        class_1937 world = a0.method_8045();
        class_2338 pos = a0.method_8037();
        if (!world.method_8320(pos).method_45474() || !world.method_8652(pos, block.method_9564(), 11)) return class_1269.field_5814;
        return world.method_8608() ? class_1269.field_5812 : class_1269.field_21466;
    }
    public class_1747() {}
    public class_1747(class_2248 a0, class_1792.class_1793 a1) { super(a1); block = a0; }
}
