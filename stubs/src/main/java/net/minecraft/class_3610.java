// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A fluid's state: the state of no fluid, or the state of a fluid (its owner). */
public class class_3610 extends class_2688<class_3611, class_3610> {
    static final class_3610 EMPTY = new class_3610();
    /** In the tag when its fluid's registry entry is; the state of no fluid is in none. */
    public boolean method_15767(class_6862 a0) { return owner != null && class_7923.field_41173.method_47983(owner).method_40220(a0); }
    public boolean method_15769() { return owner == null; }
    public class_3611 method_15772() { return owner; }
    public class_3610() {}
    @Override protected class_2688<class_3611, class_3610> blank() { return new class_3610(); }

    /** The state of the fluid. */
    static class_3610 of(class_3611 fluid) {
        class_3610 state = new class_3610();
        state.owner = fluid;
        return state;
    }
}
