// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A change to an attribute's value: id, name, amount and how it is applied. */
public class class_1322 {
    private final java.util.UUID id;
    private final String name;
    private final double value;
    private final class_1322.class_1323 operation;

    public class_1322(java.util.UUID id, String name, double value, class_1322.class_1323 operation) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.operation = operation;
    }

    public class_1322(String name, double value, class_1322.class_1323 operation) { this(java.util.UUID.randomUUID(), name, value, operation); }

    public class_1322.class_1323 method_6182() { return operation; }
    public String method_6185() { return name; }
    public double method_6186() { return value; }
    public java.util.UUID method_6189() { return id; }

    public class_2487 method_26860() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", name);
        nbt.method_10549("Amount", value);
        nbt.method_10569("Operation", operation.ordinal());
        nbt.method_25927("UUID", id);
        return nbt;
    }

    /** The modifier written by method_26860, or null when the compound holds none. */
    public static class_1322 method_6190(class_2487 nbt) {
        if (!nbt.method_25928("UUID")) return null;
        return new class_1322(nbt.method_25926("UUID"), nbt.method_10558("Name"), nbt.method_10574("Amount"),
                class_1322.class_1323.values()[nbt.method_10550("Operation")]);
    }

    @Override
    public boolean equals(Object o) { return o instanceof class_1322 m && m.id.equals(id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    public class_1322() { this(java.util.UUID.randomUUID(), "", 0, class_1322.class_1323.field_6328); }

    public enum class_1323 {
        /** ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL, applied in that order. */
        field_6328, field_6330, field_6331;
    }
}
