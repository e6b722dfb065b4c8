// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The game's enchantments the code names, each under its id with the kind of item it fits, its slots and its maximum level. */
public class class_1893 {
    private static final class_1304[] HAND = {class_1304.field_6173};
    private static final class_1304[] ARMOR = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};

    public static class_1887 field_9103 = register("power", new class_1887(class_1886.field_9070, HAND, 5));
    public static class_1887 field_9104 = register("riptide", new class_1887(class_1886.field_9073, HAND, 3));
    public static class_1887 field_9109 = register("vanishing_curse", new class_1887(class_1886.field_9075, class_1304.values(), 1));
    public static class_1887 field_9113 = register("binding_curse", new class_1887(class_1886.field_9078, ARMOR, 1));
    public static class_1887 field_9116 = register("punch", new class_1887(class_1886.field_9070, HAND, 2));
    public static class_1887 field_9118 = register("sharpness", new Damage(false));
    public static class_1887 field_9121 = register("knockback", new class_1887(class_1886.field_9074, HAND, 2));
    public static class_1887 field_9122 = register("frost_walker", new class_1887(class_1886.field_9079, new class_1304[] {class_1304.field_6166}, 2));
    public static class_1887 field_9123 = register("smite", new Damage(true));
    public static class_1887 field_9124 = register("fire_aspect", new class_1887(class_1886.field_9074, HAND, 2));
    public static class_1887 field_9125 = register("infinity", new class_1887(class_1886.field_9070, HAND, 1));
    public static class_1887 field_9126 = register("flame", new class_1887(class_1886.field_9070, HAND, 1));
    public class_1893() {}

    private static class_1887 register(String id, class_1887 enchantment) {
        return class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", id), enchantment);
    }

    /** Sharpness (against all) or smite (against the undead): swords and axes, up to level 5. */
    private static final class Damage extends class_1887 {
        private final boolean undead;
        Damage(boolean undead) { super(class_1886.field_9074, HAND, 5); this.undead = undead; }
        @Override public boolean method_8192(class_1799 a0) { return a0.method_7909() instanceof class_1743 || super.method_8192(a0); }
        /** Sharpness: 1 at level 1 and half a point a level above; smite: 2.5 a level against the undead. */
        @Override public float method_8196(int a0, class_1310 a1) {
            if (!undead) return 1.0f + Math.max(0, a0 - 1) * 0.5f;
            return a1 == class_1310.field_6289 ? a0 * 2.5f : 0f;
        }
    }
}
