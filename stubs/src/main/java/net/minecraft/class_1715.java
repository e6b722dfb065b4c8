// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A crafting grid: width × height slots. */
public class class_1715 implements class_8566 {
    private final class_2371<class_1799> stacks;
    public int method_5439() { return stacks.size(); }
    public class_1799 method_5438(int a0) { return stacks.get(a0); }
    public void method_5447(int a0, class_1799 a1) { stacks.set(a0, a1); }
    /** Takes the whole stack out of the slot. */
    public class_1799 method_5441(int a0) { return stacks.set(a0, class_1799.field_8037); }
    public class_1715() { this(null, 0, 0); }
    public class_1715(class_1703 a0, int a1, int a2) { stacks = class_2371.method_10213(a1 * a2, class_1799.field_8037); }
}
