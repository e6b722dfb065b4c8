/*
 * Casts a damaging pulse centred at the caster's mid-height. cast checks for a refusal and takes
 * payment, then roar finds up to MAX foes within a radius scaled by the caster's scale and growth.
 * It hits each foe through one shared CthPower budget, applies two effects to every survivor and
 * pulls only the non-boss ones. The last pulse's figures are kept in static fields, and one effect
 * packet and two sounds go out from the centre.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuDamage;
import dev.prince.grimwake.cthulhu.CthulhuScale;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * HADAL ROAR: a pulse around the caster that damages every foe in range,
 * drags surviving non-boss foes toward the caster, and blinds and slows
 * them. Bosses are not dragged.
 */
public final class CthRoar {
    public static final int RADIUS = 8;
    public static final int MAX = 24;

    /**
     * These hold the most recent pulse's figures and are overwritten at its end. lastDamage is the
     * per-target amount before the cap (raw damage times power), so a capped hit may have dealt
     * less.
     */
    public static double lastDamage;
    public static double lastRadius;
    public static int lastHit;
    public static int lastPulled;

    private CthRoar() {
    }

    public static double radius(class_3222 player) {
        return RADIUS
                * CthulhuScale.rad(CthulhuScale.v(player))
                * CthulhuAbilities.growth(player, 2, 0);
    }

    /**
     * Returns the refusal text, a cost message if payment fails, or an empty string on success.
     * Payment comes before any foe is looked up, so a pulse with nobody in range is still paid
     * for.
     */
    public static String cast(class_3222 player) {
        CthulhuAbilities.Def def = CthulhuAbilities.def("hadal_roar");
        String why = CthulhuAbilities.refuse(player, def);
        if (why != null) {
            return why;
        }
        if (!CthulhuAbilities.pay(player, def, CthulhuAbilities.cooldownFor(player, def))) {
            return "NEEDS " + def.cost() + " ABYSS";
        }
        roar(player);
        return "";
    }

    /** The pulse itself, without the cost checks. */
    public static void roar(class_3222 player) {
        class_3218 world = player.method_51469();
        double scale = CthulhuScale.v(player);
        double range = radius(player);
        double dmg = 24 * CthulhuScale.dmg(scale)
                * CthulhuAbilities.growth(player, 2, 3);
        class_243 center = player.method_19538().method_1031(0, player.method_17682() / 2.0F, 0);
        class_1282 src = CthulhuDamage.of(world, CthulhuDamage.PRESSURE, player);
        int hit = 0;
        int pulled = 0;
        // One damage budget for the whole pulse.
        CthPower.Cast cast = CthPower.cast(player);
        for (class_1309 foe : CthAim.foes(player, center, range, MAX)) {
            boolean boss = CthAim.boss(foe);
            // The dealt amount that hit returns is ignored, and the foe is counted even when the
            // cap left nothing to deal.
            CthPower.hit(cast, foe, src, dmg);
            hit++;
            // A foe killed by this hit gets no pull and no effects.
            if (!foe.method_5805()) {
                continue;
            }
            if (!boss && pull(world, player, foe)) {
                pulled++;
            }
            foe.method_6092(new class_1293(class_1294.field_5919, 60, 0, true, false, true));
            foe.method_6092(new class_1293(class_1294.field_5909, 80, 1, true, false, true));
        }
        lastDamage = dmg * cast.power;
        lastRadius = range;
        lastHit = hit;
        lastPulled = pulled;

        CthNet.broadcast(world, center, player, new CthNet.Fx(
                4, 0, player.method_5628(), 0,
                center.field_1352, center.field_1351, center.field_1350, (float) range, 18,
                player.method_6051().method_43054(), CthulhuAbilities.theme(player), null));
        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                class_3417.field_38830, class_3419.field_15248, 1.5F, 0.7F);
        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                class_3417.field_14671, class_3419.field_15248, 0.9F, 0.6F);
    }

    /** Drags the creature up to two blocks toward the caster if the way is
        clear. Returns whether it was moved. */
    static boolean pull(class_3218 world, class_3222 player, class_1309 foe) {
        // Only the horizontal offset is used, so the drag never changes height. move keeps the foe
        // about 1.3 blocks from the caster and moves it at most 2 per pulse: at 5 blocks it moves
        // 2, at 2 blocks 0.7, and at 1.5 blocks 0.2, which is under 0.25 and rejected. That same
        // test returns before a zero-length delta is normalized, since move is then -1.3.
        class_243 delta = new class_243(
                player.method_23317() - foe.method_23317(), 0, player.method_23321() - foe.method_23321());
        double have = delta.method_1033();
        double move = Math.min(2.0, have - 1.3);
        if (move < 0.25) {
            return false;
        }
        class_243 step = delta.method_1029().method_1021(move);
        // The foe's box shifted by step is checked against the world first; if the check fails,
        // the foe stays where it is.
        if (!world.method_8587(foe,
                foe.method_5829().method_997(step))) {
            return false;
        }
        class_243 moved = foe.method_19538().method_1019(step);
        CthAim.put(foe, world, moved, foe.method_36454());
        return true;
    }
}
