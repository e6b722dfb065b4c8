// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An enchantment with a level. */
public class class_1889 {
    public class_1887 field_9093;
    final int level;
    public class_1889() { this(null, 0); }
    public class_1889(class_1887 a0, int a1) { field_9093 = a0; level = a1; }
}
