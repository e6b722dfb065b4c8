// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A model part's pivot and rotation. */
public class class_5603 {
    public static class_5603 method_32090(float a0, float a1, float a2) { return method_32091(a0, a1, a2, 0f, 0f, 0f); }
    public static class_5603 method_32091(float a0, float a1, float a2, float a3, float a4, float a5) {
        class_5603 t = new class_5603();
        t.field_27702 = a0; t.field_27703 = a1; t.field_27704 = a2;
        t.field_27705 = a3; t.field_27706 = a4; t.field_27707 = a5;
        return t;
    }
    public static class_5603 method_32092(float a0, float a1, float a2) { return method_32091(0f, 0f, 0f, a0, a1, a2); }
    public static class_5603 field_27701 = new class_5603();
    public float field_27702;
    public float field_27703;
    public float field_27704;
    public float field_27705;
    public float field_27706;
    public float field_27707;
    public class_5603() {}
}
