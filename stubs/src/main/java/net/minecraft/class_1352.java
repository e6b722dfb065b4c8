// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1352 {
    /** The controls (move, look, target) this goal takes while it runs; no two running goals share one. */
    final java.util.EnumSet<class_1352.class_4134> controls = java.util.EnumSet.noneOf(class_1352.class_4134.class);
    public boolean method_6264() { return false; }
    @SuppressWarnings("unchecked")
    public void method_6265(java.util.EnumSet a0) { controls.clear(); controls.addAll(a0); }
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
