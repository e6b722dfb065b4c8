// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1753 extends class_1811 {
    /** How far the bow is drawn after the ticks of use: f = ticks / 20, then (f² + 2f) / 3, full (1) from 20 ticks. */
    public static float method_7722(int a0) {
        float f = a0 / 20f;
        return Math.min(1f, (f * f + f * 2) / 3);
    }
    /** A bow is drawn as long as it is held: 72000 ticks. */
    @Override public int method_7881(class_1799 a0) { return 72000; }
    /** A player with arrows, or in creative, starts drawing the bow in that hand; without, the use fails. */
    @Override public class_1271<class_1799> method_7836(class_1937 a0, class_1657 a1, class_1268 a2) {
        class_1799 bow = a1.method_5998(a2);
        if (!a1.method_7337() && a1.method_18808(bow).method_7960()) return class_1271.method_22431(bow);
        a1.method_6019(a2);
        return class_1271.method_22428(bow);
    }
    public class_1753() {}
    public class_1753(class_1792.class_1793 a0) { super(a0); }
}
