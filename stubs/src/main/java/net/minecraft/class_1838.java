// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** An item's use on a block: who used it, with which hand and stack, and the block hit. */
public class class_1838 {
    private class_1657 player;
    private class_1268 hand;
    private class_1799 stack = class_1799.field_8037;
    private class_3965 hit;
    public class_1657 method_8036() { return player; }
    public class_2338 method_8037() { return hit == null ? null : hit.method_17777(); }
    public class_2350 method_8038() { return hit == null ? null : hit.method_17780(); }
    public class_1799 method_8041() { return stack; }
    public class_1937 method_8045() { return player == null ? null : player.method_37908(); }
    public class_1268 method_20287() { return hand != null ? hand : class_1268.values().length > 0 ? class_1268.values()[0] : null; }
    public class_1838() {}
    public class_1838(class_1657 a0, class_1268 a1, class_1799 a2, class_3965 a3) { player = a0; hand = a1; stack = a2; hit = a3; }
}
