// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1753 extends class_1811 {
    /** How far the bow is drawn after the ticks of use, from 0 to full (1) at 20 ticks. */
    public static float method_7722(int a0) { return Math.min(1f, a0 / 20f); }
    public class_1753() {}
    public class_1753(class_1792.class_1793 a0) { super(a0); }
}
