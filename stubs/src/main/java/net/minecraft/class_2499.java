// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2499 extends java.util.AbstractList<class_2520> implements class_2520 {
    public class_2487 method_10602(int a0) { return null; }
    public float method_10604(int a0) { return 0f; }
    public String method_10608(int a0) { return null; }
    public double method_10611(int a0) { return 0.0; }
    public class_2520 get(int a0) { return null; }
    public int size() { return 0; }
    public class_2520 method_10534(int a0) { return null; }
    public class_2499() {}
}
