// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** One attribute of one entity: a base value and the modifiers on it, by id. */
public class class_1324 {
    private final class_1320 attribute;
    private final java.util.function.Consumer<class_1324> updateCallback;
    private final Map<UUID, class_1322> modifiers = new LinkedHashMap<>();
    private final Set<UUID> persistent = new LinkedHashSet<>();
    private double baseValue;

    public class_1324(class_1320 a0, java.util.function.Consumer<class_1324> a1) {
        this.attribute = a0;
        this.updateCallback = a1;
        // A null attribute gives a base of 0 in this stub, where the game class reads the
        // attribute's default value with no null check.
        this.baseValue = a0 == null ? 0 : a0.method_6169();
    }

    public void method_6192(double a0) {
        if (a0 == baseValue) return;
        baseValue = a0;
        updateCallback.accept(this);
    }

    public java.util.Set<class_1322> method_6193(class_1322.class_1323 a0) {
        Set<class_1322> found = new LinkedHashSet<>();
        for (class_1322 m : modifiers.values()) if (m.method_6182() == a0) found.add(m);
        return found;
    }

    /** ADDITION modifiers add to the base, MULTIPLY_BASE add base times their value, MULTIPLY_TOTAL multiply by 1 + value; clamped. */
    public double method_6194() {
        // The value is worked out again on every call in this stub, unlike the game class, which
        // keeps it cached until the base or a modifier changes.
        double base = baseValue;
        for (class_1322 m : method_6193(class_1322.class_1323.field_6328)) base += m.method_6186();
        double value = base;
        for (class_1322 m : method_6193(class_1322.class_1323.field_6330)) value += base * m.method_6186();
        for (class_1322 m : method_6193(class_1322.class_1323.field_6331)) value *= 1 + m.method_6186();
        return attribute.method_6165(value);
    }

    public java.util.Set<class_1322> method_6195() { return new LinkedHashSet<>(modifiers.values()); }
    public boolean method_6196(class_1322 a0) { return modifiers.get(a0.method_6189()) != null; }
    public class_1320 method_6198() { return attribute; }
    public class_1322 method_6199(java.util.UUID a0) { return modifiers.get(a0); }

    public void method_6200(java.util.UUID a0) {
        persistent.remove(a0);
        if (modifiers.remove(a0) != null) updateCallback.accept(this);
    }

    public double method_6201() { return baseValue; }

    public void method_26835(class_1322 a0) {
        if (modifiers.putIfAbsent(a0.method_6189(), a0) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        updateCallback.accept(this);
    }

    public void method_26837(class_1322 a0) {
        method_26835(a0);
        persistent.add(a0.method_6189());
    }

    /** Name (the attribute's registry id), Base and the persistent Modifiers. */
    public class_2487 method_26975() {
        class_2487 nbt = new class_2487();
        class_2960 id = class_7923.field_41190.method_10221(attribute);
        nbt.method_10582("Name", String.valueOf(id));
        nbt.method_10549("Base", baseValue);
        class_2499 list = new class_2499();
        for (UUID id2 : persistent) list.add(modifiers.get(id2).method_26860());
        nbt.method_10566("Modifiers", list);
        return nbt;
    }

    public void method_26978(class_2487 nbt) {
        baseValue = nbt.method_10574("Base");
        for (class_2520 value : nbt.method_10554("Modifiers", 10)) {
            class_1322 m = class_1322.method_6190((class_2487) value);
            if (m == null) continue;
            modifiers.put(m.method_6189(), m);
            persistent.add(m.method_6189());
        }
        updateCallback.accept(this);
    }

    public class_1324() { this(new class_1320(), x -> { }); }
}
