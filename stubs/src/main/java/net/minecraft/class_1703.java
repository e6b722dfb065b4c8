// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1703 {
    public void method_7593(int a0, int a1, class_1713 a2, class_1657 a3) { }
    public void method_7595(class_1657 a0) { }
    public boolean method_7597(class_1657 a0) { return false; }
    public class_1799 method_7601(class_1657 a0, int a1) { return class_1799.field_8037; }
    public boolean method_7604(class_1657 a0, int a1) { return false; }
    /** Gives each stack of the inventory back to a server player, or drops it when the player is not alive; the slots are left empty. */
    protected void method_7607(class_1657 a0, class_1263 a1) {
        for (int i = 0; i < a1.method_5439(); i++) {
            if (!a0.method_5805()) a0.method_7328(a1.method_5441(i), false);
            else if (a0 instanceof class_3222) a0.method_31548().method_7398(a1.method_5441(i));
        }
    }
    /** The slot added at that index. */
    public class_1735 method_7611(int a0) { return field_7761.get(a0); }
    public boolean method_7616(class_1799 a0, int a1, int a2, boolean a3) { return false; }
    public class_1735 method_7621(class_1735 a0) { field_7761.add(a0); return a0; }
    public void method_7623() { }
    public void method_17360(class_3913 a0) { }
    public void method_34245(int a0, class_1799 a1) { }
    public void method_34252() { }
    public void method_34254(class_1799 a0) { }
    public class_1799 method_34255() { return class_1799.field_8037; }
    public int method_37422() { return 0; }
    public class_2371<class_1735> field_7761 = new class_2371<>();
    public int field_7763;
    public class_1703() {}
    public class_1703(class_3917<?> a0, int a1) {}
}
