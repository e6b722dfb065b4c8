// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attributes an entity type has, with their base values. */
public class class_5132 {
    private final Map<class_1320, Double> bases;

    public class_5132(Map<class_1320, Double> bases) { this.bases = bases; }

    public double method_26862(class_1320 a0) {
        Double base = bases.get(a0);
        if (base == null) throw new IllegalArgumentException("Can't find attribute " + a0.method_26830());
        return a0.method_6165(base);
    }

    public boolean method_27310(class_1320 a0) { return bases.containsKey(a0); }
    public class_5132() { this(new LinkedHashMap<>()); }

    public static class class_5133 {
        private final Map<class_1320, Double> bases = new LinkedHashMap<>();

        public class_5132.class_5133 method_26868(class_1320 a0, double a1) {
            bases.put(a0, a1);
            return this;
        }

        public class_5132.class_5133 method_26867(class_1320 a0) { return method_26868(a0, a0.method_6169()); }
        public class_5132 method_26866() { return new class_5132(new LinkedHashMap<>(bases)); }
        public class_5133() {}
    }
}
