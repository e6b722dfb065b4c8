// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1352 {
    public boolean method_6264() { return false; }
    public void method_6265(java.util.EnumSet a0) { }
    public boolean method_6266() { return false; }
    public boolean method_6267() { return false; }
    public void method_6268() { }
    public void method_6269() { }
    public void method_6270() { }
    public boolean method_38846() { return false; }
    public class_1352() {}
    public enum class_4134 {
        field_18405, field_18406, field_18408;
    }
}
