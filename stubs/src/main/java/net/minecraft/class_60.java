// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_60 {
    public java.util.Collection<class_2960> method_51193(class_8490<?> a0) { return new java.util.ArrayList<>(); }
    public class_52 getLootTable(class_2960 a0) { return null; }
    public <T> T getElement(class_8488<T> a0) { return null; }
    public class_60() {}
}
