// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5348 {
    default <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> a0, class_2583 a1) { return java.util.Optional.empty(); }
    public interface class_5246<T> {
        java.util.Optional<T> accept(class_2583 a0, String a1);
    }
}
