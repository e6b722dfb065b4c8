// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A fluid's state: the state of no fluid, or the state of a fluid (its owner). */
public class class_3610 extends class_2688<class_3611, class_3610> {
    static final class_3610 EMPTY = new class_3610();
    /** The lava tag holds lava and flowing lava; no fluid here is in another tag. */
    public boolean method_15767(class_6862 a0) { return a0 == class_3486.field_15518 && (owner == class_3612.field_15908 || owner == class_3612.field_15907); }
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
