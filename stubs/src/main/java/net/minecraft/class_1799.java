// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * A stack of an item: the item, a count and an optional NBT compound (custom name under
 * display.Name as text JSON, damage under Damage, enchantments under Enchantments).
 */
public class class_1799 {
    public static java.text.DecimalFormat field_8029 = new java.text.DecimalFormat("#.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
    private static final class_2960 AIR = new class_2960("air");
    public static class_1799 field_8037 = new class_1799();
    public int field_8031;
    public class_1792 field_8038;
    public class_2487 field_8040;

    public class_1799() {}
    public class_1799(class_1935 a0) { this(a0, 1); }
    public class_1799(class_1935 a0, int a1) { field_8038 = a0 == null ? null : a0.method_8389(); field_8031 = a1; }

    /** The item registered as air, if any. */
    private static class_1792 air() { return class_7923.field_41178.method_17966(AIR).orElse(null); }

    public class_1792 method_7909() { return method_7960() ? air() : field_8038; }
    public class_1799 method_7910(class_1937 a0, class_1309 a1) { return this; }
    /** The compound under the key, made and stored when missing. */
    public class_2487 method_7911(String a0) {
        if (field_8040 != null && field_8040.method_10573(a0, 10)) return field_8040.method_10562(a0);
        class_2487 sub = new class_2487();
        method_7959(a0, sub);
        return sub;
    }
    public class_1271 method_7913(class_1937 a0, class_1657 a1, class_1268 a2) { return method_7909().method_7836(a0, a1, a2); }
    public int method_7914() { return method_7909() == null ? 64 : method_7909().method_7882(); }
    /** The stack written by {@link #method_7953}; the empty stack when the item id is unknown. */
    public static class_1799 method_7915(class_2487 a0) {
        class_2960 id = class_2960.method_12829(a0.method_10558("id"));
        class_1792 item = id == null ? null : class_7923.field_41178.method_17966(id).orElse(null);
        if (item == null) return field_8037;
        class_1799 stack = new class_1799(item, a0.method_10571("Count"));
        if (a0.method_10573("tag", 10)) stack.field_8040 = a0.method_10562("tag").method_10553();
        return stack;
    }
    public int method_7919() { return field_8040 == null ? 0 : field_8040.method_10550("Damage"); }
    public void method_7925() {
        class_2487 display = method_7941("display");
        if (display == null) return;
        display.method_10551("Name");
        if (display.method_33133()) method_7983("display");
    }
    /** The item's modifiers for the slot, as the loader's API library hands them to its listeners to change. */
    public com.google.common.collect.Multimap<class_1320, class_1322> method_7926(class_1304 a0) {
        com.google.common.collect.Multimap<class_1320, class_1322> modifiers = com.google.common.collect.LinkedHashMultimap.create(
            method_7960() ? com.google.common.collect.ImmutableMultimap.of() : field_8038.method_7844(a0));
        net.fabricmc.fabric.api.item.v1.ModifyItemAttributeModifiersCallback.EVENT.invoker().modifyAttributeModifiers(this, a0, modifiers);
        return modifiers;
    }
    public class_1814 method_7932() { return method_7960() ? class_1814.field_8906 : field_8038.rarity(); }
    public void method_7933(int a0) { method_7939(field_8031 + a0); }
    public void method_7934(int a0) { method_7933(-a0); }
    public int method_7935() { return method_7960() ? 0 : field_8038.method_7881(this); }
    public int method_7936() { return method_7960() ? 0 : field_8038.method_7841(); }
    public boolean method_7938() { class_2487 display = method_7941("display"); return display != null && display.method_10573("Name", 8); }
    public void method_7939(int a0) { field_8031 = a0; }
    public class_2487 method_7941(String a0) { return field_8040 != null && field_8040.method_10573(a0, 10) ? field_8040.method_10562(a0) : null; }
    public boolean method_7942() { return field_8040 != null && field_8040.method_10573("Enchantments", 9) && !field_8040.method_10554("Enchantments", 10).isEmpty(); }
    public boolean method_7946() { return method_7914() > 1 && (!method_7963() || method_7919() == 0); }
    public int method_7947() { return method_7960() ? 0 : field_8031; }
    public class_2487 method_7948() { if (field_8040 == null) field_8040 = new class_2487(); return field_8040; }
    /** Writes id, Count and tag into the compound and gives it. */
    public class_2487 method_7953(class_2487 a0) {
        a0.method_10582("id", String.valueOf(class_7923.field_41178.method_10221(method_7909())));
        a0.method_10567("Count", (byte) method_7947());
        if (field_8040 != null) a0.method_10566("tag", field_8040.method_10553());
        return a0;
    }
    /** Damages the item; when it breaks, the callback runs and the stack shrinks by one. */
    public <T extends class_1309> void method_7956(int a0, T a1, java.util.function.Consumer<T> a2) {
        if (method_7970(a0, null, null)) {
            a2.accept(a1);
            method_7934(1);
            method_7974(0);
        }
    }
    public void method_7959(String a0, class_2520 a1) { method_7948().method_10566(a0, a1); }
    public boolean method_7960() { return this == field_8037 || field_8038 == null || field_8031 <= 0 || field_8038 == air(); }
    public boolean method_7963() { return method_7936() > 0 && (field_8040 == null || !field_8040.method_10577("Unbreakable")); }
    /** The custom name (display.Name), else the item's name. */
    public class_2561 method_7964() {
        if (method_7938()) {
            try {
                class_2561 name = class_2561.class_2562.method_10877(method_7941("display").method_10558("Name"));
                if (name != null) return name;
            } catch (RuntimeException ignored) {
                method_7925();
            }
        }
        return method_7909() == null ? class_2561.method_43471("block.minecraft.air") : method_7909().method_7864(this);
    }
    public class_2487 method_7969() { return field_8040; }
    /** Adds damage; true when the stack is used up by it. */
    public boolean method_7970(int a0, class_5819 a1, class_3222 a2) {
        if (!method_7963() || a0 <= 0) return false;
        int damage = method_7919() + a0;
        method_7974(damage);
        return damage >= method_7936();
    }
    public class_1799 method_7971(int a0) {
        int n = Math.min(a0, method_7947());
        class_1799 part = method_46651(n);
        method_7934(n);
        return part;
    }
    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(field_8038, field_8031);
        if (field_8040 != null) copy.field_8040 = field_8040.method_10553();
        return copy;
    }
    /** Same item, count and NBT (two empty stacks are equal). */
    public static boolean method_7973(class_1799 a0, class_1799 a1) {
        if (a0.method_7960() || a1.method_7960()) return a0.method_7960() && a1.method_7960();
        return a0.field_8031 == a1.field_8031 && method_31577(a0, a1);
    }
    public void method_7974(int a0) { method_7948().method_10569("Damage", Math.max(0, a0)); }
    public class_1839 method_7976() { return null; }
    public class_1799 method_7977(class_2561 a0) {
        if (a0 == null) method_7925();
        else method_7911("display").method_10582("Name", class_2561.class_2562.method_10867(a0));
        return this;
    }
    /** Adds {id, lvl} for the enchantment to the Enchantments list. */
    public void method_7978(class_1887 a0, int a1) {
        class_2487 nbt = method_7948();
        if (!nbt.method_10573("Enchantments", 9)) nbt.method_10566("Enchantments", new class_2499());
        class_2487 entry = new class_2487();
        entry.method_10582("id", String.valueOf(class_7923.field_41176.method_10221(a0)));
        entry.method_10575("lvl", (short) a1);
        nbt.method_10554("Enchantments", 10).add(entry);
    }
    public void method_7980(class_2487 a0) { field_8040 = a0; }
    public void method_7982(class_1937 a0, class_1657 a1, int a2) { }
    public void method_7983(String a0) {
        if (field_8040 == null || !field_8040.method_10545(a0)) return;
        field_8040.method_10551(a0);
        if (field_8040.method_33133()) field_8040 = null;
    }
    public boolean method_7985() { return field_8040 != null; }
    public boolean method_19267() { return !method_7960() && field_8038.method_19263(); }
    /** In the tag when its item's registry entry is. */
    public boolean method_31573(class_6862 a0) { return class_7923.field_41178.method_47983(method_7909()).method_40220(a0); }
    public boolean method_31574(class_1792 a0) { return method_7909() == a0; }
    /** Same item and NBT. */
    public static boolean method_31577(class_1799 a0, class_1799 a1) {
        return a0.method_7909() == a1.method_7909() && java.util.Objects.equals(a0.field_8040, a1.field_8040);
    }
    public class_1799 method_46651(int a0) {
        if (method_7960()) return field_8037;
        class_1799 copy = method_7972();
        copy.method_7939(a0);
        return copy;
    }
    @Override public String toString() { return method_7947() + " " + method_7909(); }
}
