package dev.prince.grimwake.cthulhu;

import java.util.LinkedHashMap;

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
 * Eldritch Charm: an enchantment of levels 1–5 that only sits on armor and shields.
 * Players raise it one level at a time by spending Abyss on the held piece; a charm
 * found on anything else is turned back into an enchanted book.
 */
public final class CthulhuEnchant {
    private CthulhuEnchant() {}

    public static final class_2960 ID = new class_2960("cthulhu", "eldritch_charm");

    /** Cost in Abyss to add one level of the charm. */
    public static final int COST = 25;
    /** Cooldown between two spent levels: ten minutes. */
    public static final int COOLDOWN_TICKS = 12000;
    public static final int MAX = 5;

    static final class_6862<class_1792> WEAPONS = class_6862.method_40092(class_7924.field_41197,
            new class_2960("cthulhu", "charm_weapons"));

    /** Armor slots the charm applies from. */
    private static final class_1304[] WORN = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166 };

    public static class_1887 CHARM;

    /** The charm enchantment; only accepts armor and shields. */
    public static final class Charm extends class_1887 {
        Charm() {
            super(class_1887.class_1888.field_9088, class_1886.field_9068, CthulhuEnchant.WORN);
        }

        @Override
        public int method_8183() {
            return MAX;
        }

        @Override
        public int method_8182(int level) {
            // Minimum enchanting power: level 1 needs 10, and each later level needs 34 +
            // 6·(level−1), so level 2 needs 40 and level 5 needs 58.
            return level <= 1 ? 10 : 34 + 6 * (level - 1);
        }

        @Override
        public int method_20742(int level) {
            // Maximum power is always 25 above the minimum, so level 3 spans 46 to 71.
            return method_8182(level) + 25;
        }

        @Override
        public boolean method_8193() {
            return false;
        }

        public boolean method_25949() {
            return true;
        }

        @Override
        public boolean method_25950() {
            return true;
        }

        @Override
        public boolean method_8192(class_1799 stack) {
            return CthulhuEnchant.carrier(stack);
        }
    }

    public static long procsForTests() {
        return 0L;
    }

    public static long triesForTests() {
        return 0L;
    }

    public static void init() {
        // Until this runs, CHARM is null and every stored or converted level reads as 0.
        CHARM = class_2378.method_10230(class_7923.field_41176, ID, new Charm());
    }

    public static boolean weapon(class_1799 s) {
        // Shields never count as weapons, even when they carry the weapon tag.
        if (s == null || s.method_7960() || s.method_7909() instanceof class_1819) return false;
        class_1792 item = s.method_7909();
        return s.method_31573(WEAPONS) || item instanceof class_1829 || item instanceof class_1743
                || item instanceof class_1835 || item instanceof class_1753 || item instanceof class_1764;
    }

    public static boolean armor(class_1799 s) {
        return s != null && !s.method_7960() && s.method_7909() instanceof class_1738
                && !(s.method_7909() instanceof class_1819);
    }

    private static final class_6862<class_1792> SHIELDS_MC = class_6862.method_40092(class_7924.field_41197,
            new class_2960("minecraft", "shields"));
    private static final class_6862<class_1792> SHIELDS_C = class_6862.method_40092(class_7924.field_41197,
            new class_2960("c", "shields"));

    /** A shield item, a shield-tagged item, or any item whose id path contains "shield". */
    public static boolean shield(class_1799 s) {
        if (s == null || s.method_7960()) return false;
        class_1792 it = s.method_7909();
        if (it instanceof class_1819 || s.method_31573(SHIELDS_MC) || s.method_31573(SHIELDS_C)) return true;
        // Matching on the id path also catches shield items from other namespaces that lack both
        // tags.
        return class_7923.field_41178.method_10221(it).method_12832().contains("shield");
    }

    public static boolean carrier(class_1799 s) {
        return armor(s) || shield(s);
    }

    /** Raw charm level stored on the item, or 0. */
    public static int stored(class_1799 s) {
        // A level stored above MAX is returned as is; level() and convert() do the clamping.
        return s == null || s.method_7960() || CHARM == null ? 0 : class_1890.method_8225(CHARM, s);
    }

    /** The charm level of a piece, clamped to {@link #MAX}, or zero for any piece that cannot carry it. */
    public static int level(class_1799 s) {
        return carrier(s) ? Math.min(MAX, stored(s)) : 0;
    }

    static String roman(int n) {
        // Any value outside 1–4, including 0, prints as "V".
        return switch (n) { case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; default -> "V"; };
    }

    /** Adds one charm level to the held armor or shield; returns a status line, empty on success. */
    public static String infect(class_3222 p) {
        MinecraftServer server = p.method_5682();
        CthulhuStore.P rec = CthulhuStore.get(server).p(p);
        long now = server.method_30002().method_8510();
        class_1799 main = p.method_6047();
        class_1799 off = p.method_6079();
        // Picks the hand holding a charmed non-carrier, checking the main hand first.
        class_1799 old = stored(main) > 0 && !carrier(main) ? main : stored(off) > 0 && !carrier(off) ? off : class_1799.field_8037;
        // With no carrier held, a charm stuck on another item is turned back into a book first.
        class_1799 stack = carrier(main) ? main : carrier(off) ? off : class_1799.field_8037;
        // Conversion happens before the cooldown check, so a stray charm can be reclaimed while
        // the cooldown is running.
        if (stack.method_7960() && !old.method_7960()) return convert(p, old);
        if (rec.charmReady > now) {
            // Ticks are rounded up to whole seconds: 21 ticks left shows 2s and 20 shows 1s.
            return "ELDRITCH CHARM RECOVERS · " + ((rec.charmReady - now + 19) / 20) + "s";
        }
        if (stack.method_7960()) {
            if (main.method_7960() && off.method_7960()) {
                return "HOLD A HELMET, CHESTPLATE, LEGGINGS, BOOTS OR A SHIELD BELOW ELDRITCH CHARM V · NOTHING SPENT";
            }
            return "THE ELDRITCH CHARM ONLY GOES ON ARMOR AND SHIELDS · NOTHING SPENT";
        }
        int cur = level(stack);
        if (cur >= MAX) return "ALREADY ELDRITCH CHARM V";
        // Abyss is checked before spending so that a shortfall can report the balance, but spend()
        // can still refuse, and the next line handles that.
        if (rec.abyss < COST) return "NEEDS 25 ABYSS · ABYSS " + rec.abyss + "/800";
        int next = cur + 1;
        if (!CthulhuOrigin.spend(p, COST)) return "NEEDS 25 ABYSS";
        // The map is a copy, so put() overwrites the old charm level and keeps every other
        // enchantment when it is written back.
        var map = new LinkedHashMap<>(class_1890.method_8222(stack));
        map.put(CHARM, next);
        class_1890.method_8214(map, stack);
        if (stack.method_7963()) {
            int max = stack.method_7936();
            // The upgrade adds a quarter of max durability as damage, at least 1, and never more
            // than max−1, so the piece cannot break. For example, max 336 adds 84.
            stack.method_7974(Math.min(max - 1, stack.method_7919() + Math.max(1, max / 4)));
        }
        // The cooldown starts only once the upgrade has gone through. Every early return leaves it
        // as it was.
        rec.charmReady = now + COOLDOWN_TICKS;
        CthulhuStore.get(server).method_80();
        p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_37364, class_3419.field_15248, 1f, 0.7f);
        p.method_7353(class_2561.method_43470("Eldritch Charm " + roman(next)
                        + ": spent 25 Abyss and 25% of the piece's durability. The next upgrade is 10 minutes away.")
                .method_27692(class_124.field_1075), false);
        CthulhuOrigin.sendState(p);
        return "";
    }

    /** Moves the charm off an item that cannot carry it and gives it back as an enchanted book. */
    public static String convert(class_3222 p, class_1799 weapon) {
        // A stored level above MAX is given back as a level 5 book.
        int lvl = Math.min(MAX, stored(weapon));
        // An empty status is also returned when there was nothing to convert.
        if (lvl <= 0 || CHARM == null) return "";
        var map = new LinkedHashMap<>(class_1890.method_8222(weapon));
        map.remove(CHARM);
        // The charm is removed from the item before the book is handed out, so the level exists in
        // only one place.
        class_1890.method_8214(map, weapon);
        class_1799 book = class_1772.method_7808(new class_1889(CHARM, lvl));
        p.method_31548().method_7398(book);
        p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_15119, class_3419.field_15248, 1f, 0.8f);
        p.method_7353(class_2561.method_43470("The Eldritch Charm now lives on armor. It left the weapon and came back as an enchanted book (level "
                        + roman(lvl) + "): put it on a helmet, chestplate, leggings, boots or a shield at an anvil.")
                .method_27692(class_124.field_1075), false);
        return "";
    }

}
