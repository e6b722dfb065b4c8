// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** An animal that grows up: young while its breeding age is below zero. */
public class class_1296 extends class_1314 {
    private int breedingAge;

    public void method_5614(int a0) { breedingAge = a0; }
    public boolean method_6109() { return breedingAge < 0; }
    public void method_7217(boolean a0) { method_5614(a0 ? -24000 : 0); }
    public class_1296() {}
    public class_1296(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
