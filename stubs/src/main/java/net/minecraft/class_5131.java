// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The attribute instances of one entity, made on first use from its type's defaults. */
public class class_5131 {
    private final class_5132 defaults;
    private final Map<class_1320, class_1324> instances = new HashMap<>();

    public class_5131(class_5132 defaults) { this.defaults = defaults; }

    /** The instance, or null when the entity has no such attribute. */
    public class_1324 method_26842(class_1320 a0) {
        class_1324 instance = instances.get(a0);
        if (instance == null && defaults.method_27310(a0)) {
            instance = new class_1324(a0, x -> { });
            instance.method_6192(defaults.method_26862(a0));
            instances.put(a0, instance);
        }
        return instance;
    }

    public double method_26852(class_1320 a0) {
        class_1324 instance = method_26842(a0);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + a0.method_26830());
        return instance.method_6194();
    }

    public void method_26850(class_2499 a0) {
        for (class_2520 value : a0) {
            class_2487 nbt = (class_2487) value;
            class_1320 attribute = class_7923.field_41190.method_10223(class_2960.method_12829(nbt.method_10558("Name")));
            class_1324 instance = attribute == null ? null : method_26842(attribute);
            if (instance != null) instance.method_26978(nbt);
        }
    }

    public class_2499 method_26854() {
        class_2499 list = new class_2499();
        for (class_1324 instance : instances.values()) list.add(instance.method_26975());
        return list;
    }

    public double method_26856(class_1320 a0) {
        class_1324 instance = method_26842(a0);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + a0.method_26830());
        return instance.method_6201();
    }

    public boolean method_27306(class_1320 a0) { return instances.containsKey(a0) || defaults.method_27310(a0); }
    public class_5131() { this(new class_5132()); }
}
