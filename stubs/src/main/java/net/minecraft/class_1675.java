// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1675 {
    /** The nearest entity in the box, other than a0 and passing the filter, that the segment from a1 to a2 meets within the squared distance a5. */
    public static class_3966 method_18075(class_1297 a0, class_243 a1, class_243 a2, class_238 a3, java.util.function.Predicate<class_1297> a4, double a5) {
        class_3966 best = null;
        double nearest = a5;
        for (class_1297 e : a0.method_37908().method_8333(a0, a3, a4)) {
            class_238 box = e.method_5829();
            java.util.Optional<class_243> at = box.method_1006(a1) ? java.util.Optional.of(a1) : box.method_992(a1, a2);
            if (at.isEmpty() || a1.method_1025(at.get()) >= nearest) continue;
            nearest = a1.method_1025(at.get());
            best = new class_3966(e, at.get());
        }
        return best;
    }
    public class_1675() {}
}
