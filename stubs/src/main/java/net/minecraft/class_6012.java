// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_6012<E extends class_6008> {
    public java.util.Optional<E> method_34992(class_5819 a0) { return java.util.Optional.empty(); }
    public java.util.List<E> method_34994() { return new java.util.ArrayList<>(); }
    public class_6012() {}
}
