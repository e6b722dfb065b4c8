// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_8080 {
    public float field_42109, field_42110, field_42111;
    public float method_48566() { return field_42110; }
    /** The speed moves toward the given one by the share a1, and the limbs swing on by the new speed. */
    public void method_48568(float a0, float a1) {
        field_42109 = field_42110;
        field_42110 += (a0 - field_42110) * a1;
        field_42111 += field_42110;
    }
    public float method_48570(float a0) { return 0f; }
    public float method_48572(float a0) { return 0f; }
    public class_8080() {}
}
