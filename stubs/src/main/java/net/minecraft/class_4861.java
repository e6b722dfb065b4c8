// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A forging menu: slots 0 and 1 on its two-stack input, slot 2 on its output; a change of the input computes the output again. */
public class class_4861 extends class_1703 {
    protected boolean method_24927(class_1657 a0, boolean a1) { return false; }
    /** What taking the output does to the player and the input. */
    protected void method_24923(class_1657 a0, class_1799 a1) { }
    /** Computes the output from the input. */
    protected void method_24928() { }
    public class_1263 field_22480;
    public class_1657 field_22482;
    public class_4861() {}
    public class_4861(class_3917<?> a0, int a1, class_1661 a2, class_3914 a3) {
        class_1277 input = new class_1277(2);
        input.method_5489(changed -> method_24928());
        field_22480 = input;
        method_7621(new class_1735(input, 0, 0, 0));
        method_7621(new class_1735(input, 1, 0, 0));
        method_7621(new class_1735(new class_1277(1), 0, 0, 0) {
            @Override public boolean method_7674(class_1657 player) { return method_24927(player, !method_7677().method_7960()); }
            @Override public void method_7667(class_1657 player, class_1799 stack) { method_24923(player, stack); }
        });
    }
}
