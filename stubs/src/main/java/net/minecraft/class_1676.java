// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1676 extends class_1297 implements class_8046 {
    private class_1297 owner;
    public void method_7432(class_1297 a0) { owner = a0; }
    public class_1297 method_24921() { return owner; }
    protected void method_7454(class_3966 a0) { }
    protected void method_7488(class_239 a0) { }
    /**
     * Launch from the shooter: along its pitch and yaw (the roll added to the pitch), at the speed, with a
     * spread of 0.0075 times the divergence, plus the shooter's velocity (the vertical part only off the ground).
     */
    public void method_24919(class_1297 a0, float a1, float a2, float a3, float a4, float a5) {
        double pitch = Math.toRadians(a1), yaw = Math.toRadians(a2);
        class_243 aim = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch + Math.toRadians(a3)), Math.cos(yaw) * Math.cos(pitch)).method_1029();
        class_5819 random = field_5974;
        class_243 spread = new class_243(random.method_43059(), random.method_43059(), random.method_43059()).method_1021(0.0075 * a5);
        class_243 shooter = a0.method_18798();
        method_18799(aim.method_1019(spread).method_1021(a4).method_1031(shooter.field_1352, a0.method_24828() ? 0 : shooter.field_1351, shooter.field_1350));
    }
    /** A living entity that is alive and not a spectator, other than the owner. */
    protected boolean method_26958(class_1297 a0) { return a0 instanceof class_1309 && a0.method_5805() && !a0.method_7325() && a0 != owner; }
    public java.util.UUID field_22478;
    public class_1676() {}
    public class_1676(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
