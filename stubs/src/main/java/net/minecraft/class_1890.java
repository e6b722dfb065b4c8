// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * Enchantment helpers over a stack's list of {id, lvl} entries: "Enchantments", or
 * "StoredEnchantments" on an enchanted book.
 */
public class class_1890 {
    /** The loyalty level (none is registered here, so a mixin's answer alone counts). */
    public int method_8206(class_1799 a0) { return 0; }
    /** Writes the levels above 0 as the stack's list, replacing the old one. */
    public static void method_8214(java.util.Map<class_1887, Integer> a0, class_1799 a1) {
        class_2499 list = new class_2499();
        for (java.util.Map.Entry<class_1887, Integer> e : a0.entrySet()) {
            if (e.getKey() == null || e.getValue() <= 0) continue;
            class_2487 entry = new class_2487();
            entry.method_10582("id", String.valueOf(method_37423(e.getKey())));
            entry.method_10575("lvl", (short) (int) e.getValue());
            list.add(entry);
        }
        String key = listKey(a1);
        if (list.isEmpty()) a1.method_7983(key);
        else a1.method_7959(key, list);
    }
    /** The attack damage the stack's enchantments add against the group, summed over their levels. */
    public static float method_8218(class_1799 a0, class_1310 a1) {
        float damage = 0f;
        for (java.util.Map.Entry<class_1887, Integer> e : method_8222(a0).entrySet()) damage += e.getKey().method_8196(e.getValue(), a1);
        return damage;
    }
    public static java.util.Map<class_1887, Integer> method_8222(class_1799 a0) {
        class_2487 nbt = a0.method_7969();
        return nbt == null ? new java.util.LinkedHashMap<>() : method_22445(nbt.method_10554(listKey(a0), 10));
    }
    public static boolean method_8224(class_1799 a0) { return false; }
    public static int method_8225(class_1887 a0, class_1799 a1) {
        if (a1.method_7960()) return 0;
        Integer level = method_8222(a1).get(a0);
        return level == null ? 0 : level;
    }
    /** Each registered enchantment that fits the stack, at the highest level whose power range holds the power. */
    public static java.util.List<class_1889> method_8229(int a0, class_1799 a1, boolean a2) {
        java.util.List<class_1889> out = new java.util.ArrayList<>();
        for (class_1887 e : class_7923.field_41176) {
            if ((e.method_8193() && !a2) || !e.method_25950() || !e.method_8192(a1)) continue;
            for (int level = e.method_8183(); level > e.method_8187() - 1; level--) {
                if (a0 >= e.method_8182(level) && a0 <= e.method_20742(level)) { out.add(new class_1889(e, level)); break; }
            }
        }
        return out;
    }
    /** The levels by enchantment; unknown ids are skipped. */
    public static java.util.Map<class_1887, Integer> method_22445(class_2499 a0) {
        java.util.Map<class_1887, Integer> out = new java.util.LinkedHashMap<>();
        for (class_2520 tag : a0) {
            if (!(tag instanceof class_2487 entry)) continue;
            class_2960 id = class_2960.method_12829(entry.method_10558("id"));
            class_1887 e = id == null ? null : class_7923.field_41176.method_10223(id);
            if (e != null) out.put(e, Math.max(0, Math.min(255, entry.method_10550("lvl"))));
        }
        return out;
    }
    public static class_2960 method_37423(class_1887 a0) { return class_7923.field_41176.method_10221(a0); }
    public class_1890() {}

    private static String listKey(class_1799 stack) {
        return stack.method_7909() instanceof class_1772 ? "StoredEnchantments" : "Enchantments";
    }
}
