// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4565 {
    public java.util.stream.Stream<class_2960> method_22542() { return null; }
    public class_2487 method_22546(class_2960 a0) { return null; }
    public void method_22547(class_2960 a0, class_2487 a1) { }
    public class_4565() {}
}
