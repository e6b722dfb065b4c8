// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1702 {
    public void method_7579(class_1792 a0, class_1799 a1) { }
    private int foodLevel = 20;
    public void method_7580(int a0) { foodLevel = a0; }
    public void method_7581(float a0) { }
    public void method_7585(int a0, float a1) { }
    public int method_7586() { return foodLevel; }
    public float method_7589() { return 0f; }
    public class_1702() {}
}
