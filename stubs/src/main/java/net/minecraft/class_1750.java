// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A block item's placement: the block goes beside the block clicked, on the side the hit struck. */
public class class_1750 extends class_1838 {
    @Override public class_2338 method_8037() {
        class_2338 clicked = super.method_8037();
        return clicked == null ? null : clicked.method_10093(method_8038());
    }
    public class_1750() {}
    public class_1750(class_1657 a0, class_1268 a1, class_1799 a2, class_3965 a3) { super(a0, a1, a2, a3); }
}
