// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/**
 * The anvil menu. It computes only the plainest step: two of the same damaged item give the left
 * one with its damage lowered by the right's remaining durability plus 12% of the maximum, for 2
 * levels; anything else leaves the output empty.
 */
public class class_1706 extends class_4861 {
    private int cost;
    /** Takes the name text and computes the output again; the stand-in renames nothing. */
    public boolean method_7625(String a0) { method_24928(); return true; }
    /** The output's level cost, 0 while the output is empty. */
    public int method_17369() { return cost; }
    @Override protected void method_24928() {
        class_1799 left = field_22480.method_5438(0), right = field_22480.method_5438(1), out = class_1799.field_8037;
        cost = 0;
        if (left.method_7963() && left.method_7919() > 0 && right.method_7909() == left.method_7909()) {
            int max = left.method_7936();
            out = left.method_7972();
            out.method_7974(left.method_7919() - (max - right.method_7919()) - max * 12 / 100);
            cost = 2;
        }
        method_7611(2).method_48931(out);
    }
    /** With enough levels or in creative, and only while there is an output. */
    @Override protected boolean method_24927(class_1657 a0, boolean a1) {
        return (a0.method_31549().field_7477 || a0.field_7520 >= cost) && cost > 0;
    }
    /** Spends the levels (not in creative) and empties both inputs. */
    @Override protected void method_24923(class_1657 a0, class_1799 a1) {
        if (!a0.method_31549().field_7477) a0.field_7520 -= cost;
        field_22480.method_5447(0, class_1799.field_8037);
        field_22480.method_5447(1, class_1799.field_8037);
    }
    public class_1706() {}
    public class_1706(int a0, class_1661 a1, class_3914 a2) { super(null, a0, a1, a2); }
}
