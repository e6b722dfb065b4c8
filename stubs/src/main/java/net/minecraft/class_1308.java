// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1308 extends class_1309 implements class_3745 {
    public void method_5930(float a0) { }
    public boolean method_5931(class_1657 a0) { return false; }
    public boolean method_5934() { return false; }
    public void method_5937(boolean a0) { }
    public void method_5938(float a0) { }
    public class_1408 method_5942() { return navigation; }
    public class_1315 method_5943(class_5425 a0, class_1266 a1, class_3730 a2, class_1315 a3, class_2487 a4) { return a3; }
    public void method_5946(class_1304 a0, float a1) { }
    public boolean method_5947() { return field_6200; }
    public void method_5952(boolean a0) { }
    public void method_5954(class_1297 a0, boolean a1) { }
    public boolean method_5957(class_4538 a0) { return false; }
    protected void method_5959() { }
    public class_1335 method_5962() { return moveControl; }
    public void method_5971() { field_6200 = true; }
    public boolean method_5972() { return false; }
    public boolean method_5974(double a0) { return false; }
    public void method_5977(boolean a0) { aiDisabled = a0; }
    public boolean method_5979(class_1936 a0, class_3730 a1) { return false; }
    public void method_5980(class_1309 a0) { target = a0; }
    public boolean method_5987() { return aiDisabled; }
    public class_1333 method_5988() { return lookControl; }
    public boolean method_6510() { return attacking; }
    public void method_7217(boolean a0) { }
    public void method_19540(boolean a0) { attacking = a0; }
    public boolean method_23734() { return false; }
    public static class_5132.class_5133 method_26828() { return class_1309.method_26827().method_26867(class_5134.field_23717).method_26867(class_5134.field_23722); }
    public class_1355 field_6185 = new class_1355();
    public int field_6194;
    public boolean field_6200;
    public class_1355 field_6201 = new class_1355();
    public class_1309 method_5968() { return target; }
    /** The living tick, then on the server the target and goal selectors, unless the mob's AI is off or it is dead. */
    public void method_5773() {
        super.method_5773();
        if (aiDisabled || !method_5805() || method_37908() == null || method_37908().method_8608()) return;
        field_6185.tick();
        field_6201.tick();
    }
    private final class_1408 navigation = new class_1408();
    private final class_1333 lookControl = new class_1333();
    private final class_1335 moveControl = new class_1335();
    private class_1309 target;
    private boolean aiDisabled, attacking;

    public class_1308() {}
    /** Sets up the mob's goals when it is made in a server world, as the game does. */
    public class_1308(class_1299<?> a0, class_1937 a1) {
        super(a0, a1);
        if (a1 != null && !a1.method_8608()) method_5959();
    }
}
