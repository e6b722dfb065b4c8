// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * An enchantment: the kind of item it fits and the slots it works from, and its maximum level
 * (1 unless a subclass says more); its translation key comes from its registry id.
 */
public class class_1887 {
    private final class_1886 target;
    private final class_1304[] slots;
    private final int maxLevel;

    public class_2561 method_8179(int a0) { return class_2561.method_43473(); }
    protected boolean method_8180(class_1887 a0) { return false; }
    public int method_8182(int a0) { return 0; }
    public int method_8183() { return maxLevel; }
    /** "enchantment.namespace.path" from the enchantment's id in the enchantment registry. */
    public String method_8184() {
        class_2960 id = class_7923.field_41176.method_10221(this);
        return id == null ? "" : "enchantment." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }
    public int method_8187() { return 0; }
    /** Fits a stack whose item is of the enchantment's kind. */
    public boolean method_8192(class_1799 a0) { return target != null && target.method_8177(a0.method_7909()); }
    public boolean method_8193() { return false; }
    public boolean method_8195() { return false; }
    /** The attack damage the level adds against the group: none unless a subclass says so. */
    public float method_8196(int a0, class_1310 a1) { return 0f; }
    public int method_20742(int a0) { return 0; }
    public boolean method_25949() { return false; }
    public boolean method_25950() { return false; }
    public class_1887() { this(null, new class_1304[0], 1); }
    public class_1887(class_1887.class_1888 a0, class_1886 a1, class_1304[] a2) { this(a1, a2, 1); }
    /** The game's enchantments: the kind of item, the slots and the maximum level. */
    class_1887(class_1886 target, class_1304[] slots, int maxLevel) { this.target = target; this.slots = slots; this.maxLevel = maxLevel; }
    public enum class_1888 {
        field_9088;
    }
}
