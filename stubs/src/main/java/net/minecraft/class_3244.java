// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_3244 implements class_5629 {
    public void method_14360(double a0, double a1, double a2, float a3, float a4, java.util.Set<class_2709> a5) { field_14140.method_5808(a0, a1, a2, a3, a4); }
    public void method_14363(double a0, double a1, double a2, float a3, float a4) { field_14140.method_5808(a0, a1, a2, a3, a4); }
    /** Disconnects the player: it leaves the server. */
    public void method_14367(class_2561 a0) { field_14140.field_13995.method_3760().method_14611(field_14140); }
    public boolean method_29780(class_1297 a0) { return false; }
    public boolean field_14131;
    public int field_14138;
    public class_3222 field_14140;
    /** The connection of the player; packets sent through it (method_14364) go nowhere here. */
    public class_3244(class_3222 player) { field_14140 = player; }

    public class_3244() {}
}
