// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The kinds of item an enchantment fits, each telling an item of its kind. */
public enum class_1886 {
    /** Armour. */
    field_9068 { @Override public boolean method_8177(class_1792 a0) { return a0 instanceof class_1738; } },
    /** Boots. */
    field_9079 { @Override public boolean method_8177(class_1792 a0) { return a0 instanceof class_1738 armor && armor.method_7685() == class_1304.field_6166; } },
    /** Swords. */
    field_9074 { @Override public boolean method_8177(class_1792 a0) { return a0 instanceof class_1829; } },
    /** Bows. */
    field_9070 { @Override public boolean method_8177(class_1792 a0) { return a0 instanceof class_1753; } },
    /** Tridents. */
    field_9073 { @Override public boolean method_8177(class_1792 a0) { return a0 instanceof class_1835; } },
    /** What is worn. */
    field_9078 { @Override public boolean method_8177(class_1792 a0) { return a0 instanceof class_5151; } },
    /** What wears out. */
    field_9075 { @Override public boolean method_8177(class_1792 a0) { return a0.method_7841() > 0; } };

    public abstract boolean method_8177(class_1792 a0);
}
