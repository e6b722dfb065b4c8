// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** An animal that can be tamed: its owner's UUID and tamed flag, sitting and its sitting pose, saved as Owner and Sitting. */
public class class_1321 extends class_1429 implements class_6025 {
    private java.util.UUID owner;
    private boolean tamed, sitting, sittingPose;

    /** Tames it to the player. */
    public void method_6170(class_1657 a0) {
        method_6173(true);
        method_6174(a0.method_5667());
    }
    public void method_6173(boolean a0) { tamed = a0; }
    public void method_6174(java.util.UUID a0) { owner = a0; }
    public java.util.UUID method_6139() { return owner; }
    public void method_6179(boolean a0) { sittingPose = a0; }
    public boolean method_6181() { return tamed; }
    public boolean method_24345() { return sitting; }
    public void method_24346(boolean a0) { sitting = a0; }

    public void method_5652(class_2487 a0) {
        super.method_5652(a0);
        if (owner != null) a0.method_25927("Owner", owner);
        a0.method_10556("Sitting", sitting);
    }

    /** A saved owner tames it to that owner again. */
    public void method_5749(class_2487 a0) {
        super.method_5749(a0);
        if (a0.method_25928("Owner")) {
            method_6174(a0.method_25926("Owner"));
            method_6173(true);
        }
        sitting = a0.method_10577("Sitting");
        method_6179(sitting);
    }

    public class_1321() {}
    public class_1321(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
