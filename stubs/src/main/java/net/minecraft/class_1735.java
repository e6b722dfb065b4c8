// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1735 {
    public void method_7667(class_1657 a0, class_1799 a1) { }
    public void method_7668() { }
    public boolean method_7674(class_1657 a0) { return false; }
    /** The stack its container holds at its index. */
    public class_1799 method_7677() { return field_7871 == null ? class_1799.field_8037 : field_7871.method_5438(slot); }
    public boolean method_7680(class_1799 a0) { return false; }
    public boolean method_7681() { return false; }
    public boolean method_7682() { return false; }
    /** Puts the stack into its container at its index. */
    public void method_48931(class_1799 a0) { field_7871.method_5447(slot, a0); }
    public class_1263 field_7871;
    private int slot;
    public class_1735() {}
    public class_1735(class_1263 a0, int a1, int a2, int a3) { field_7871 = a0; slot = a1; }
}
