// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** A kind of status effect: its category, colour and the attribute modifiers it puts on while active. */
public class class_1291 {
    private final class_4081 category;
    private final int color;
    private final Map<class_1320, class_1322> modifiers = new LinkedHashMap<>();

    public boolean method_5552(int a0, int a1) { return false; }

    public class_1291 method_5566(class_1320 a0, String a1, double a2, class_1322.class_1323 a3) {
        modifiers.put(a0, new class_1322(java.util.UUID.fromString(a1), "effect", a2, a3));
        return this;
    }

    public void method_5572(class_1309 a0, int a1) { }
    public boolean method_5573() { return category == class_4081.field_18271; }
    public class_4081 method_18792() { return category; }
    public int method_5556() { return color; }

    /** Puts this effect's modifiers, scaled by amplifier + 1, on the entity's attributes. */
    public void method_5555(class_1309 entity, class_5131 attributes, int amplifier) {
        for (Map.Entry<class_1320, class_1322> e : modifiers.entrySet()) {
            class_1324 instance = attributes.method_26842(e.getKey());
            if (instance == null) continue;
            class_1322 m = e.getValue();
            instance.method_6200(m.method_6189());
            instance.method_26837(new class_1322(m.method_6189(), m.method_6185() + " " + amplifier,
                    m.method_6186() * (amplifier + 1), m.method_6182()));
        }
    }

    public void method_5562(class_1309 entity, class_5131 attributes, int amplifier) {
        for (Map.Entry<class_1320, class_1322> e : modifiers.entrySet()) {
            class_1324 instance = attributes.method_26842(e.getKey());
            if (instance != null) instance.method_6200(e.getValue().method_6189());
        }
    }

    public class_1291() { this(class_4081.field_18273, 0); }

    public class_1291(class_4081 a0, int a1) {
        this.category = a0;
        this.color = a1;
    }
}
