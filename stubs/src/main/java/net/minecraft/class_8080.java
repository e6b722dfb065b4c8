// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8080 {
    public float field_42109, field_42110, field_42111;
    public float method_48566() { return field_42110; }
    public void method_48568(float a0, float a1) { }
    public float method_48570(float a0) { return 0f; }
    public float method_48572(float a0) { return 0f; }
    public class_8080() {}
}
