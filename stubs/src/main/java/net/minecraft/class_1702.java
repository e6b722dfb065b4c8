// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A player's hunger: food points (full at 20) and saturation, which never tops the food points. */
public class class_1702 {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;
    /** Eating an item adds what its food component gives. */
    public void method_7579(class_1792 a0, class_1799 a1) {
        class_4174 food = a0.method_19264();
        if (food != null) method_7585(food.method_19230(), food.method_19231());
    }
    public void method_7580(int a0) { foodLevel = a0; }
    public void method_7581(float a0) { saturationLevel = a0; }
    public void method_7585(int a0, float a1) {
        foodLevel = Math.min(a0 + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + a0 * a1 * 2.0f, foodLevel);
    }
    public int method_7586() { return foodLevel; }
    public float method_7589() { return saturationLevel; }
    public class_1702() {}
}
