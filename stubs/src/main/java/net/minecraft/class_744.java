// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_744 {
    public void method_3129(boolean a0, float a1) { }
    public boolean field_3903;
    public boolean field_3904;
    public float field_3905;
    public boolean field_3906;
    public float field_3907;
    public boolean field_3908;
    public boolean field_3909;
    public boolean field_3910;
    public class_744() {}
}
