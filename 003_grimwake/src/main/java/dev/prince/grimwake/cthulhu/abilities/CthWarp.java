/*
 * Throws nearby foes to random safe spots. cast gathers up to 32 candidates in range, drops those
 * whose entity type carries the warp_immune tag, keeps at most MAX, and pays only once something
 * remains. warp then moves each foe, or only turns it when no safe spot is found, applies daze and
 * effects, and records origin and destination pairs. The pairs, target counts and radius go into
 * static fields, and the same pair array is sent to clients in one effect packet along with two
 * sounds.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuDomain;
import dev.prince.grimwake.cthulhu.CthulhuDomains;
import dev.prince.grimwake.cthulhu.CthulhuScale;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * WARP TIDE: the displacement half of the line.
 *
 * <p>Twelve blocks (twenty inside your own domain) of reach: every foe in
 * range that is not immune is thrown to a safe spot a few blocks away, or
 * only turned if none is found. Mobs are dazed and blinded to the caster,
 * and the whole cast is sent to clients as a single effect packet.
 */
public final class CthWarp {
    private CthWarp() {
    }

    public static final int RADIUS = 12;
    public static final int DOME_RADIUS = 20;
    public static final int MAX = 24;

    /** Daze ticks for mobs and for bosses. */
    public static final int DAZE = 60;
    public static final int DAZE_BOSS = 40;
    /** Ticks a non-boss mob stays blind to the caster. */
    public static final int BLIND = 60;

    static final class_6862<class_1299<?>> IMMUNE = class_6862.method_40092(
            class_7924.field_41266, new class_2960(
                    "cthulhu", "warp_immune"));

    /**
     * Set at the end of each warp from that cast's results; lastPairs is replaced by a new array
     * rather than filled in place.
     */
    public static long lastMoved;
    public static long lastTargets;
    public static double lastRadius;
    /** origin, destination per mover, as sent to clients. */
    public static volatile float[] lastPairs = new float[0];

    public static double radius(class_3222 player) {
        CthulhuDomain domain = CthulhuDomains.of(player);
        // The larger dome radius applies only when the caster stands inside its own domain; being
        // in no domain, or outside it, gives 12 before scaling.
        boolean own = domain != null && domain.contains(player);
        return (own ? DOME_RADIUS : RADIUS)
                * CthulhuScale.rad(CthulhuScale.v(player))
                * CthulhuAbilities.growth(player, 2, 0);
    }

    public static String cast(class_3222 player) {
        CthulhuAbilities.Def def = CthulhuAbilities.def("warp_tide");
        String why = CthulhuAbilities.refuse(player, def);
        if (why != null) {
            return why;
        }
        double range = radius(player);
        ArrayList<class_1309> picked = new ArrayList<>();
        for (class_1309 foe : CthAim.foes(player, player.method_19538(), range, 32)) {
            if (foe.method_5864().method_20210(IMMUNE)) {
                continue;
            }
            // The size check comes after the immunity test, so immune foes never take up one of
            // the MAX places.
            if (picked.size() >= MAX) {
                break;
            }
            picked.add(foe);
        }
        if (picked.isEmpty()) {
            // Nothing is paid when the list is empty. The range is cut to whole blocks, so 13.7
            // reads as 13.
            return "NOTHING TO WARP WITHIN " + (int) range + " BLOCKS";
        }
        if (!CthulhuAbilities.pay(player, def, CthulhuAbilities.cooldownFor(player, def))) {
            return "NEEDS " + def.cost() + " ABYSS";
        }
        warp(player, picked, range);
        return "";
    }

    /** The throws themselves, without the cost checks. */
    public static void warp(class_3222 player, List<class_1309> picked, double range) {
        class_3218 world = player.method_51469();
        // A single generator, seeded from the player's random source, supplies the spots, the
        // facings and the packet seed for this cast.
        Random rnd = new Random(player.method_6051().method_43055());
        double dur = CthulhuScale.dur(CthulhuScale.v(player));
        ArrayList<Float> pairs = new ArrayList<>();
        long moved = 0;
        for (class_1309 foe : picked) {
            boolean boss = CthAim.boss(foe);
            // Bosses land closer to where they started: 2 to 4.5 blocks away, against 4 to 9 for
            // other foes.
            double nearR = boss ? 2.0 : 4.0;
            double farR = boss ? 4.5 : 9.0;
            // Dismount before the origin is read.
            if (foe.method_5765()) foe.method_5848();
            class_243 from = foe.method_19538();
            class_243 spot = CthAim.safeSpot(world, foe, nearR, farR, 3, rnd);
            float face = rnd.nextFloat() * 360.0F - 180.0F;
            if (spot != null) {
                CthAim.put(foe, world, spot, face);
                foe.field_6017 = 0;
                moved++;
                // Each mover adds six floats, with both heights raised by half the body so each
                // point sits at mid-body. 144 floats is 24 movers, equal to MAX, so every mover
                // fits while MAX stays 24.
                if (pairs.size() + 6 <= 144) {
                    pairs.add((float) from.field_1352);
                    pairs.add((float) from.field_1351 + foe.method_17682() / 2.0F);
                    pairs.add((float) from.field_1350);
                    pairs.add((float) spot.field_1352);
                    pairs.add((float) spot.field_1351 + foe.method_17682() / 2.0F);
                    pairs.add((float) spot.field_1350);
                }
            } else {
                // No safe spot was found: the mob stays and is only turned.
                foe.method_36456(face);
                foe.method_5847(face);
                foe.method_5636(face);
            }
            if (foe instanceof class_1308 mob) {
                CthMind.daze(mob, boss ? DAZE_BOSS : DAZE);
                // Bosses get 40 ticks of daze and of blindness to the caster; other mobs get 60 of
                // each.
                CthMind.blindTo(mob, player, boss ? DAZE_BOSS : BLIND);
            }
            foe.method_6092(new class_1293(class_1294.field_5919, 60, 0, true, false, true));
            if (!boss) {
                // Applied to non-bosses only, for 100 ticks times the duration factor; a factor of
                // 1.5 gives 150.
                foe.method_6092(new class_1293(
                        class_1294.field_5916, (int) Math.round(100 * dur), 0, true, false, true));
            }
            foe.method_6092(new class_1293(class_1294.field_5909, 60, 0, true, false, true));
        }
        lastMoved = moved;
        lastTargets = picked.size();
        lastRadius = range;
        // Copied into a primitive array so the same contents can be both stored in lastPairs and
        // sent in the packet.
        float[] flat = new float[pairs.size()];
        for (int i = 0; i < flat.length; i++) {
            flat[i] = pairs.get(i);
        }
        lastPairs = flat;

        class_243 center = player.method_19538().method_1031(0, player.method_17682() / 2.0F, 0);
        CthNet.broadcast(world, center, player, new CthNet.Fx(
                5, 0, player.method_5628(), 0,
                center.field_1352, center.field_1351, center.field_1350, (float) range, 30,
                rnd.nextInt(), CthulhuAbilities.theme(player), flat));
        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                class_3417.field_14879, class_3419.field_15248, 1.5F, 0.45F);
        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                class_3417.field_14979, class_3419.field_15248, 1.4F, 0.5F);
    }
}
