package dev.prince.grimwake.racefood;

import dev.prince.grimwake.RaceForms;
import dev.prince.grimwake.WolfForms;

import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1702;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4081;
import net.minecraft.class_4174;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Undead feeding: skeleton, zombie and zombified piglin forms get at
 * least 0.6 saturation from raw meat and skip harmful food effects;
 * golden apples hurt them (4 damage, enchanted 8). Piglins get more
 * saturation from non-meat food. All of it keys on the CURRENT form. */
public final class UndeadFood {
    private UndeadFood() {}

    /** Vanilla item paths counted as raw meat and as fish. */
    private static final java.util.Set<String> RAW = java.util.Set.of(
            "beef", "porkchop", "mutton", "chicken", "rabbit", "cod",
            "salmon", "tropical_fish", "pufferfish", "rotten_flesh");
    /**
     * Cooked fish count as meat but not as raw, so they never get the undead saturation floor.
     */
    private static final java.util.Set<String> FISH = java.util.Set.of(
            "cod", "salmon", "tropical_fish", "pufferfish",
            "cooked_cod", "cooked_salmon");

    public static boolean undead(class_1657 player) {
        var form = RaceForms.current(player);
        if (form == null) return false;
        var body = dev.prince.grimwake.Catalog.body(form.body());
        // Skeleton and zombie are decided by race, zombified piglin by body id, and every case
        // needs a catalog body.
        return body != null && ("skeleton".equals(body.race())
                || "zombie".equals(body.race())
                || "zombified_piglin".equals(form.body()));
    }

    /** 0 when not an apple at all. */
    public static int appleDamage(class_1799 stack) {
        // The full namespaced id is compared, so a modded item with the same path deals no damage.
        String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        return id.equals("minecraft:golden_apple") ? 4
                : id.equals("minecraft:enchanted_golden_apple") ? 8 : 0;
    }

    public static boolean meat(class_1799 stack) {
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        // Fish count as meat by vanilla id or by the minecraft:fishes item tag, on top of
        // WolfForms.meat.
        return WolfForms.meat(stack)
                || (id.method_12836().equals("minecraft") && FISH.contains(id.method_12832()))
                || stack.method_31573(class_6862.method_40092(
                        class_7924.field_41197,
                        new class_2960("minecraft", "fishes")));
    }

    /** Raw meat: a vanilla raw meat or fish, any path starting with raw_,
     * or the c/forge raw_meats tags. The item must count as meat first. */
    public static boolean raw(class_1799 stack) {
        if (!meat(stack)) return false;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        return (id.method_12836().equals("minecraft")
                        && RAW.contains(id.method_12832()))
                || id.method_12832().startsWith("raw_")
                || stack.method_31573(class_6862.method_40092(
                        class_7924.field_41197, new class_2960("c", "raw_meats")))
                || stack.method_31573(class_6862.method_40092(
                        class_7924.field_41197, new class_2960("forge", "raw_meats")));
    }

    /** The saturation an eaten item grants to THIS player: undead eating
     * raw meat get at least 0.6; piglins gain 25% more from non-meat food. */
    public static float saturation(class_1657 player, class_1799 stack,
                                   float vanilla) {
        if (undead(player)) {
            // This is a floor, not a bonus: 0.1 becomes 0.6, and 0.8 stays 0.8.
            if (raw(stack)) return Math.max(0.6f, vanilla);
        }
        // Undead not eating raw meat fall through here; the body id "zombified_piglin" is neither
        // piglin id, so it gets no bonus.
        var form = RaceForms.current(player);
        if (form != null && (form.body().equals("piglin")
                || form.body().equals("piglin_brute")) && !meat(stack)) {
            // For example, 0.6 becomes 0.75.
            return vanilla * 1.25f;
        }
        return vanilla;
    }

    /** Undead skip harmful food effects; everything else applies normally. */
    public static boolean foodEffect(class_1309 target,
                                     class_1293 effect) {
        // Non-player targets and non-undead players get every effect through the normal add call,
        // and its result is returned.
        if (target instanceof class_1657 eater
                && undead(eater)
                && effect.method_5579().method_18792()
                == class_4081.field_18272) {
            // Returning false reports the effect as not applied.
            return false;
        }
        return target.method_6092(effect);
    }

    /** Deals the apple damage, on the server side only. */
    public static void hurtApple(class_1657 player, int damage) {
        if (!player.method_37908().field_9236) {
            player.method_5643(player.method_48923().method_48831(), damage);
        }
    }

    /** Adds the food's hunger with the shaped saturation, halved while the
     * player's abyss economy is low. Items without food data use the
     * vanilla path. */
    public static void eat(class_1657 player, class_1702 food,
                           class_1792 item, class_1799 stack) {
        class_4174 component = item.method_19264();
        // Without food data, the vanilla per-item path runs, and it skips the shaping and halving
        // below.
        if (component == null) {
            food.method_7579(item, stack);
            return;
        }
        float sat = saturation(player, stack, component.method_19231());
        if (player instanceof class_3222 sp
                && dev.prince.grimwake.abyssbalance.AbyssEconomy.low(sp)) {
            // Halving happens after the shaping, so the undead floor of 0.6 becomes 0.3 while the
            // economy is low.
            sat *= 0.5f;
        }
        food.method_7585(component.method_19230(), sat);
    }
}
