// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_4184 {
    public void method_19325(float a0, float a1) { }
    /** The entity the camera sits in: the one set, else the client's camera entity. */
    private class_1297 focus() {
        if (field_18711 != null) return field_18711;
        class_310 client = class_310.method_1551();
        return client == null ? null : client.method_1560();
    }
    /** At the focused entity's eyes, or the origin without one. */
    public class_243 method_19326() { class_1297 e = focus(); return e == null ? class_243.field_1353 : e.method_33571(); }
    public class_2338 method_19328() { return class_2338.method_49638(method_19326()); }
    public float method_19329() { class_1297 e = focus(); return e == null ? 0f : e.method_36455(); }
    public float method_19330() { class_1297 e = focus(); return e == null ? 0f : e.method_36454(); }
    public class_1297 method_19331() { return focus(); }
    public boolean method_19332() { return focus() != null; }
    public boolean method_19333() { return false; }
    public org.joml.Vector3f method_19335() { return field_18714; }
    public org.joml.Vector3f method_19336() { return field_18715; }
    public org.joml.Quaternionf method_23767() { return field_21518; }
    public org.joml.Vector3f method_35689() { return field_18716; }
    public class_1297 field_18711;
    public org.joml.Vector3f field_18714 = new org.joml.Vector3f(0, 0, 1);
    public org.joml.Vector3f field_18715 = new org.joml.Vector3f(0, 1, 0);
    public org.joml.Vector3f field_18716 = new org.joml.Vector3f(-1, 0, 0);
    public boolean field_18719;
    public org.joml.Quaternionf field_21518 = new org.joml.Quaternionf();
    public class_4184() {}
}
