// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1675 {
    public static class_3966 method_18075(class_1297 a0, class_243 a1, class_243 a2, class_238 a3, java.util.function.Predicate<class_1297> a4, double a5) { return null; }
    public class_1675() {}
}
