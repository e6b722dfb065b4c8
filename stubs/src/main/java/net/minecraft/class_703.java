// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_703 {
    public void method_3070() { }
    public void method_3077(int a0) { }
    public void method_3084(float a0, float a1, float a2) { }
    public class_703 method_3087(float a0) { return this; }
    public class_3999 method_18122() { return null; }
    public float field_3839;
    public class_5819 field_3840;
    public float field_3841;
    public float field_3844;
    public int field_3847;
    public double field_3850;
    public double field_3852;
    public float field_3857;
    public boolean field_3862;
    public int field_3866;
    public double field_3869;
    public float field_28786;
    public class_703() {}
}
