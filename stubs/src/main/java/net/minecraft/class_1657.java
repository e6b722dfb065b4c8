// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1657 extends class_1309 {
    public int method_7254(java.util.Collection<class_1860<?>> a0) { return 0; }
    public boolean method_7256(class_1657 a0) { return false; }
    public void method_7259(class_3445 a0) { method_7342(a0, 1); }
    /** A living player's tick counts one tick of play time. */
    @Override public void method_5773() {
        super.method_5773();
        if (method_5805()) method_7259(class_3468.field_15419.method_14956(class_3468.field_15417));
    }
    /**
     * Gives 0 for any input, where the game gives the attack charge from 0 to 1.
     */
    public float method_7261(float a0) { return 0f; }
    public void method_7263() { }
    public void method_7273(class_2487 a0) { }
    public class_1730 method_7274() { return enderChest; }
    public float method_7279() { return 0f; }
    public float method_7292() { return 0f; }
    public boolean method_7294() { return abilities.field_7476; }
    public boolean method_7298(class_2487 a0) { return false; }
    /** A block that needs no tool is harvested by any hand; the stand-in's blocks keep no need of a tool. */
    public boolean method_7305(class_2680 a0) { return true; }
    public class_2487 method_7308() { return new class_2487(); }
    public boolean method_7317() { return false; }
    public void method_7318() { }
    public void method_7322(float a0) { }
    public class_269 method_7327() { return method_37908().method_8428(); }
    /**
     * Drops nothing and gives null, where the game spawns the dropped item as an entity.
     */
    public class_1542 method_7328(class_1799 a0, boolean a1) { return null; }
    public com.mojang.authlib.GameProfile method_7334() { return profile; }
    public boolean method_7337() { return abilities.field_7477; }
    public void method_7342(class_3445 a0, int a1) { }
    public class_1702 method_7344() { return hungerManager; }
    public void method_7345(class_2487 a0) { }
    public void method_7346() { field_7512 = field_7498; }
    public boolean method_7348(class_1664 a0) { return false; }
    public void method_7353(class_2561 a0, boolean a1) { }
    public void method_7355() { }
    public class_2487 method_7356() { return new class_2487(); }
    public class_1796 method_7357() { return cooldowns; }
    /** Opens the factory's screen handler as the current one; empty when it makes none. */
    public java.util.OptionalInt method_17355(class_3908 a0) {
        // The game's base player class opens no screen and returns empty; this stub makes the
        // factory's handler current and numbers it with a counter that advances for each non-null
        // factory, even one that then makes no handler.
        class_1703 handler = a0 == null ? null : a0.createMenu(++syncId, inventory, this);
        if (handler == null) return java.util.OptionalInt.empty();
        field_7512 = handler;
        return java.util.OptionalInt.of(syncId);
    }
    public void method_17356(class_3414 a0, class_3419 a1, float a2, float a3) { }
    public boolean method_21823() { return false; }
    public boolean method_21825() { return false; }
    public void method_23670() { }
    /**
     * Gives null here, where the game gives an Optional.
     */
    public static java.util.Optional<class_243> method_26091(class_3218 a0, class_2338 a1, float a2, boolean a3, boolean a4) { return null; }
    public class_1661 method_31548() { return inventory; }
    /** The living data, then its inventory: each stack with its Slot (main 0-35, armour 100-103, off hand -106). */
    @Override public void method_5652(class_2487 a0) {
        super.method_5652(a0);
        class_2499 items = new class_2499();
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_7960()) continue;
            class_2487 row = new class_2487();
            row.method_10567("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : -106));
            items.add(stack.method_7953(row));
        }
        a0.method_10566("Inventory", items);
    }
    @Override public void method_5749(class_2487 a0) {
        super.method_5749(a0);
        for (int i = 0; i < inventory.method_5439(); i++) inventory.method_5447(i, class_1799.field_8037);
        for (class_2520 value : a0.method_10554("Inventory", 10)) {
            class_2487 row = (class_2487) value;
            int slot = row.method_10571("Slot") & 255;
            class_1799 stack = class_1799.method_7915(row);
            if (slot < 36) inventory.method_5447(slot, stack);
            else if (slot >= 100 && slot < 104) inventory.method_5447(36 + slot - 100, stack);
            else if (slot == 150) inventory.method_5447(40, stack);
        }
    }
    public class_1656 method_31549() { return abilities; }
    public boolean method_31550() { return false; }
    public class_1723 field_7498 = new class_1723();
    public class_1703 field_7512 = field_7498;
    public int field_7520;
    private final com.mojang.authlib.GameProfile profile;
    private final class_1661 inventory = new class_1661();
    private final class_1656 abilities = new class_1656();
    private final class_1702 hungerManager = new class_1702();
    private final class_1730 enderChest = new class_1730();
    private final class_1796 cooldowns = new class_1796();
    private int syncId;

    /** The player of the profile, in the world; its UUID is the profile's. */
    public class_1657(class_1937 world, com.mojang.authlib.GameProfile profile) { this(class_1299.field_6097, world, profile); }

    private class_1657(class_1299<?> type, class_1937 world, com.mojang.authlib.GameProfile profile) {
        super(type, world);
        this.profile = profile;
        method_5826(profile.getId());
        field_18066 = 1.62f;
    }

    public String method_5820() { return profile.getName(); }
    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }

    public class_1799 method_6118(class_1304 a0) {
        return switch (a0) {
            case field_6173 -> inventory.method_7391();
            case field_6171 -> inventory.method_5438(40);
            case field_6166 -> inventory.method_5438(36);
            case field_6172 -> inventory.method_5438(37);
            case field_6174 -> inventory.method_5438(38);
            case field_6169 -> inventory.method_5438(39);
        };
    }

    /** The armour slots of its inventory, feet to head. */
    @Override public Iterable<class_1799> method_5661() { return inventory.field_7548; }

    public void method_5673(class_1304 a0, class_1799 a1) {
        switch (a0) {
            case field_6173 -> inventory.method_5447(inventory.field_7545, a1);
            case field_6171 -> inventory.method_5447(40, a1);
            case field_6166 -> inventory.method_5447(36, a1);
            case field_6172 -> inventory.method_5447(37, a1);
            case field_6174 -> inventory.method_5447(38, a1);
            case field_6169 -> inventory.method_5447(39, a1);
        }
    }

    /** The arrows a ranged weapon shoots: those held in the off hand or main hand, else the first in the main inventory, else none. */
    @Override public class_1799 method_18808(class_1799 a0) {
        if (!(a0.method_7909() instanceof class_1811)) return class_1799.field_8037;
        if (method_6079().method_7909() instanceof class_1744) return method_6079();
        if (method_6047().method_7909() instanceof class_1744) return method_6047();
        for (class_1799 stack : inventory.field_7547) if (stack.method_7909() instanceof class_1744) return stack;
        // Unlike the game, a creative-mode player with no arrows gets none here, and only arrow
        // items count, whatever the weapon accepts.
        return class_1799.field_8037;
    }

    /** The living defaults with attack damage 1, movement speed 0.1, attack speed and luck. */
    public static class_5132.class_5133 method_26956() {
        return class_1309.method_26827().method_26868(class_5134.field_23721, 1.0).method_26868(class_5134.field_23719, 0.1)
                .method_26867(class_5134.field_23723).method_26867(class_5134.field_23726);
    }

    public class_1657() { this(null, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Player")); }
    public class_1657(class_1299<?> a0, class_1937 a1) { this(a0, a1, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Player")); }
    public enum class_1658 {
        field_7531;
    }
}
