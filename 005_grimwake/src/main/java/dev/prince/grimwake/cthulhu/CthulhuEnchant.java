package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.abyssbalance.AbyssEconomy;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_1304;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1772;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_1886;
import net.minecraft.class_1887;
import net.minecraft.class_1889;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * ELDRITCH CHARM - an enchantment carried on an ARMOR piece (a helmet, chestplate, leggings,
 * boots or a shield). Each level costs {@link #COST} Abyss and a quarter of the piece's
 * durability; a charm found on a held non-carrier is turned back into an enchanted book.
 */
public final class CthulhuEnchant {
    private CthulhuEnchant() {}

    /**
     * Registry id under which init() registers the charm.
     */
    public static final class_2960 ID = new class_2960("cthulhu", "eldritch_charm");
    public static final int MAX = 5;

    /**
     * Items in this tag count as weapons even when they are not one of the weapon classes checked
     * in weapon().
     */
    static final class_6862<class_1792> WEAPONS =
            class_6862.method_40092(class_7924.field_41197, new class_2960("cthulhu", "charm_weapons"));

    /** Abyss spent per level. */
    public static final int COST = 25;
    /** Ten minutes before the charm can be raised again. */
    public static final int COOLDOWN_TICKS = 20 * 60 * 10;

    private static final class_1304[] WORN = {
            class_1304.field_6169, class_1304.field_6174,
            class_1304.field_6172, class_1304.field_6166 };

    /** The registered Eldritch Charm enchantment. */
    public static class_1887 CHARM;

    public static final class Charm extends class_1887 {
        Charm() {
            super(class_1887.class_1888.field_9088, class_1886.field_9068, WORN);
        }
        @Override public int method_8183() { return MAX; }
        /**
         * Level 1 (or lower) needs 10; each level above adds 6 to a base of 34: level 2 needs 40,
         * level 5 needs 58.
         */
        @Override public int method_8182(int level) { return level <= 1 ? 10 : 34 + 6 * (level - 1); }
        /**
         * The window is always 25 wide, so level 2 accepts 40 to 65.
         */
        @Override public int method_20742(int level) { return method_8182(level) + 25; }
        @Override public boolean method_8193() { return false; }
        public boolean method_25949() { return true; }
        @Override public boolean method_25950() { return true; }
        /**
         * Armor and shields both pass, because acceptance goes through carrier().
         */
        @Override public boolean method_8192(class_1799 stack) { return CthulhuEnchant.carrier(stack); }
    }

    public static long procsForTests() {
        return 0L;
    }

    public static long triesForTests() {
        return 0L;
    }

    public static void init() {
        // Until this runs, CHARM is null and stored() reports 0 for every stack.
        CHARM = (class_1887) class_2378.method_10230(class_7923.field_41176, ID, new Charm());
    }

    /** Is this a weapon: tagged, or a sword, axe, trident, bow or crossbow; never a shield. */
    public static boolean weapon(class_1799 stack) {
        // The shield test comes first, so a shield is never a weapon, even if it is in the weapons
        // tag.
        if (stack == null || stack.method_7960() || stack.method_7909() instanceof class_1819) return false;
        class_1792 item = stack.method_7909();
        return stack.method_31573(WEAPONS) || item instanceof class_1829 || item instanceof class_1743
                || item instanceof class_1835 || item instanceof class_1753 || item instanceof class_1764;
    }

    /** Is this item a piece of armor. */
    public static boolean armor(class_1799 stack) {
        // Shields are excluded here even if their item class is also an armor class; they are
        // accepted through shield() instead.
        return stack != null && !stack.method_7960() && stack.method_7909() instanceof class_1738
                && !(stack.method_7909() instanceof class_1819);
    }

    private static final class_6862<class_1792> SHIELDS_MC =
            class_6862.method_40092(class_7924.field_41197, new class_2960("minecraft", "shields"));
    private static final class_6862<class_1792> SHIELDS_C =
            class_6862.method_40092(class_7924.field_41197, new class_2960("c", "shields"));

    /** Is this item a shield: a shield item, tagged {@code c:shields} / {@code minecraft:shields},
     *  or an item whose id path contains "shield". */
    public static boolean shield(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        class_1792 item = stack.method_7909();
        // Either tag is enough on its own.
        if (item instanceof class_1819 || stack.method_31573(SHIELDS_MC) || stack.method_31573(SHIELDS_C)) return true;
        // Fallback by id path, so an item such as "iron_shield" counts as a shield with no tag at
        // all.
        return class_7923.field_41178.method_10221(item)
                .method_12832().contains("shield");
    }

    /** Armor or shield: where the charm is put and carried. */
    public static boolean carrier(class_1799 stack) {
        return armor(stack) || shield(stack);
    }

    /** The enchantment level ACTUALLY stored on THIS stack (0 - none). */
    public static int stored(class_1799 stack) {
        if (stack == null || stack.method_7960() || CHARM == null) return 0;
        return class_1890.method_8225(CHARM, stack);
    }

    /** The effective charm level: the stored level capped at {@link #MAX} on a carrier, 0 otherwise. */
    public static int level(class_1799 stack) {
        if (!carrier(stack)) return 0;
        // A stored level above MAX, such as 7, still reads as 5.
        return Math.min(MAX, stored(stack));
    }

    /**
     * Anything outside 1 to 4 gives "V", including 0 and negative numbers.
     */
    static String roman(int n) {
        return switch (n) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; default -> "V"; };
    }

    /**
     * PUT or raise the Eldritch Charm on the held armor or shield. If only a non-carrier holding a
     * charm is in hand, that charm is turned into a book instead ({@link #convert}). Cost is in
     * Abyss. Returns the failure message; empty on success.
     */
    public static String infect(class_3222 player) {
        MinecraftServer server = player.method_5682();
        CthulhuStore.P rec = CthulhuStore.get(server).p(player);
        long now = server.method_30002().method_8510();
        class_1799 main = player.method_6047();
        class_1799 off = player.method_6079();
        // The main hand is preferred. Only a non-carrier that already holds the charm can be
        // converted.
        class_1799 old = stored(main) > 0 && !carrier(main) ? main
                : stored(off) > 0 && !carrier(off) ? off : class_1799.field_8037;
        // The main hand is preferred here as well, so a carrier there wins over one in the off
        // hand.
        class_1799 stack = carrier(main) ? main : carrier(off) ? off : class_1799.field_8037;
        // Conversion comes before the cooldown and cost checks, so it is free and works while the
        // charm is recovering.
        if (stack.method_7960() && !old.method_7960()) return convert(player, old);
        if (rec.charmReady > now) {
            // Ticks are rounded up to whole seconds: 21 ticks left shows 2s.
            return "ELDRITCH CHARM RECOVERS \u00b7 "
                    + ((rec.charmReady - now + 19) / 20) + "s";
        }
        if (stack.method_7960()) {
            if (main.method_7960() && off.method_7960())
                return "HOLD A HELMET, CHESTPLATE, LEGGINGS, BOOTS OR A SHIELD BELOW ELDRITCH CHARM V"
                        + " \u00b7 NOTHING SPENT";
            return "THE ELDRITCH CHARM ONLY GOES ON ARMOR AND SHIELDS \u00b7 NOTHING SPENT";
        }
        int cur = level(stack);
        // This also refuses stacks that store a level above MAX.
        if (cur >= MAX) return "ALREADY ELDRITCH CHARM V";
        if (AbyssEconomy.available(player) < COST) {
            return "NEEDS " + COST + " ABYSS \u00b7 ABYSS "
                    + AbyssEconomy
                    .available(player) + "/" + 800;
        }
        int next = cur + 1;
        // The balance check above can still pass while spend fails. In that case nothing has been
        // changed yet.
        if (!AbyssEconomy.spend(player, COST)) return "NEEDS " + COST + " ABYSS";
        // Write the new level back into the stack's enchantments.
        Map<class_1887, Integer> map = new LinkedHashMap<>(class_1890.method_8222(stack));
        map.put(CHARM, next);
        class_1890.method_8214(map, stack);
        // The upgrade costs a quarter of the piece's maximum durability, but never breaks it.
        if (stack.method_7963()) {
            int max = stack.method_7936();
            // Wear is at least 1 even on items with under 4 durability, and it is capped so one
            // point is always left. With max 400, damage 0 becomes 100, and damage 350 becomes
            // 399.
            stack.method_7974(Math.min(max - 1,
                    stack.method_7919() + Math.max(1, max / 4)));
        }
        // The cooldown starts only after a paid upgrade. 12000 ticks is ten minutes.
        rec.charmReady = now + COOLDOWN_TICKS;
        // Marks the store dirty so the new cooldown is saved.
        CthulhuStore.get(server).method_80();
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_37364,
                class_3419.field_15248, 1.0f, 0.7f);
        player.method_7353(
                class_2561.method_43470("Eldritch Charm " + roman(next) + ": spent " + COST +
                        " Abyss and 25% of the piece's durability. The next upgrade is 10 minutes away.")
                        .method_27692(class_124.field_1075), false);
        CthulhuOrigin.sendState(player);
        return "";
    }

    /**
     * Take the Eldritch Charm off a non-carrier and give it back as an ENCHANTED BOOK of the
     * same level (capped at {@link #MAX}). Returns an empty string.
     */
    public static String convert(class_3222 player,
                                 class_1799 weapon) {
        // Returns "" even when there is nothing to take, so infect() reports it as a success.
        int lvl = Math.min(MAX, stored(weapon));
        if (lvl <= 0 || CHARM == null) return "";
        Map<class_1887, Integer> map = new LinkedHashMap<>(class_1890.method_8222(weapon));
        // Only the charm is removed; other enchantments stay on the item.
        map.remove(CHARM);
        class_1890.method_8214(map, weapon);
        class_1799 book = class_1772.method_7808(new class_1889(CHARM, lvl));
        player.method_31548().method_7398(book);
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_15119, class_3419.field_15248, 1.0f, 0.8f);
        player.method_7353(class_2561.method_43470("The Eldritch Charm now lives on armor. It left the weapon " +
                "and came back as an enchanted book (level " + roman(lvl) +
                "): put it on a helmet, chestplate, leggings, boots or a shield at an anvil.")
                .method_27692(class_124.field_1075), false);
        return "";
    }

}
