// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5603 {
    public static class_5603 method_32090(float a0, float a1, float a2) { return new class_5603(); }
    public static class_5603 method_32091(float a0, float a1, float a2, float a3, float a4, float a5) { return new class_5603(); }
    public static class_5603 method_32092(float a0, float a1, float a2) { return new class_5603(); }
    public static class_5603 field_27701;
    public float field_27702;
    public float field_27703;
    public float field_27704;
    public float field_27705;
    public float field_27706;
    public float field_27707;
    public class_5603() {}
}
