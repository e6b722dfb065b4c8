/*
 * Runs scarecrow rituals: the player stands near a bound scarecrow or an owned living effigy,
 * ringed by eight redstone points or eight matching, inward-facing chalk glyphs, and pays three
 * offerings (or nothing once per night at the bound scarecrow) for dread, Resistance or night
 * vision with water breathing. perform checks, in order, the ritual id, player state, cooldown,
 * centre, circle and whether the effect would be wasted, and only then takes items. status reuses
 * the same checks without spending anything. Strength is the garden score from environment plus
 * the chalk bonus from circle, and results, cooldowns and free nights are stored in
 * HollowHarvestStore and HollowHarvestRitualStore.
 */
package dev.prince.grimwake;

import java.util.List;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2513;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_5544;

public final class HollowHarvestRituals {
    /**
     * The eight points lie two blocks out on the scarecrow's own level: the corners and edge
     * midpoints of a 5 x 5 square, with the centre left out.
     */
    private static final List<class_2338> RING = List.of(
            new class_2338(-2, 0, -2), new class_2338(0, 0, -2), new class_2338(2, 0, -2), new class_2338(-2, 0, 0),
            new class_2338(2, 0, 0), new class_2338(-2, 0, 2), new class_2338(0, 0, 2), new class_2338(2, 0, 2));

    /**
     * One row per ritual index 0, 1, 2, and the three rows share their last item; paying takes one
     * of each item in the row.
     */
    private static final class_1792[][] COSTS = {
            {class_1802.field_17518, class_1802.field_8324, class_1802.field_8725},
            {class_1802.field_8620, class_1802.field_8606, class_1802.field_8725},
            {class_1802.field_8601, class_1802.field_8070, class_1802.field_8725}
    };

    public static List<class_2338> ringOffsets() { return RING; }

    public static String status(class_3222 player) {
        HollowHarvestRitualStore rituals = HollowHarvestRitualStore.get(player.method_5682());
        long left = rituals.cooldowns.getOrDefault(player.method_5667(), 0L) - player.method_5682().method_30002().method_8510();
        // Adding 19 rounds leftover ticks up to whole seconds: 21 ticks gives 40 / 20 = 2 s.
        if (left > 0L) return "Ritual rest: " + ((left + 19L) / 20L) + "s";
        class_1297 center = scarecrow(player);
        if (center == null) return "Stand within 8 blocks of your Decoy Scarecrow or bound scarecrow.";
        // Ritual -1 skips the specialty-chalk match in circle, so status accepts any valid circle.
        Circle circle = circle(player, center.method_24515(), -1);
        if (circle.failure() != null) return circle.failure();
        Environment environment = environment(player.method_51469(), center.method_24515());
        return "Scarecrow ready · garden power " + environment.power() + " / 12"
                + (freeRiteReady(player) ? " · tonight's rite is free" : "");
    }

    public static String perform(class_3222 player, int ritual) {
        if (ritual < 0 || ritual >= COSTS.length) return "Unknown scarecrow ritual.";
        if (!HollowHarvestOrigin.active(player) || !player.method_5805() || player.method_7325()) {
            return "Awaken and resume the Hollow Harvest before performing a ritual.";
        }
        HollowHarvestRitualStore rituals = HollowHarvestRitualStore.get(player.method_5682());
        long now = player.method_5682().method_30002().method_8510();
        long left = rituals.cooldowns.getOrDefault(player.method_5667(), 0L) - now;
        if (left > 0L) return "The scarecrow rituals must rest for " + ((left + 19L) / 20L) + " more seconds.";
        class_1297 center = scarecrow(player);
        if (center == null) return "Stand within 8 blocks of your Decoy Scarecrow or bound scarecrow; an unbound scarecrow cannot answer.";
        class_3218 world = player.method_51469();
        class_2338 base = center.method_24515();
        Circle circle = circle(player, base, ritual);
        if (circle.failure() != null) return circle.failure();
        Environment garden = environment(world, base);
        int ritualPower = garden.power() + circle.bonus();
        // Duration in ticks is 60 s plus 2 s per power point: garden 12 with specialty chalk +4
        // gives (60 + 32) * 20 = 1840 ticks, or 92 s.
        int duration = (60 + ritualPower * 2) * 20;
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        // These checks come before any offering is taken, so a rite that would add nothing costs
        // nothing; the lantern counts as covered only when both effects already last long enough.
        if (ritual == 0 && soul.dread >= 100) return "Your dread is already full. No offerings were spent.";
        if (ritual == 1 && strongEnough(player, class_1294.field_5907, duration)) return "Your guardian ward already lasts at least this long. No offerings were spent.";
        if (ritual == 2 && strongEnough(player, class_1294.field_5925, duration) && strongEnough(player, class_1294.field_5923, duration)) {
            return "Your soul lantern already lasts at least this long. No offerings were spent.";
        }

        long night = nightIndex(player);
        // A rite is free only at night, only when the chosen centre is the bound scarecrow rather
        // than the effigy fallback, and only if tonight's index differs from the one last stored
        // for the player.
        boolean free = night >= 0 && center == HollowHarvestRitualScarecrows.center(player)
                && rituals.freeNights.getOrDefault(player.method_5667(), -1L) != night;
        if (!free) {
            // Every item is checked before any is removed, so a missing offering never leaves the
            // cost half paid.
            for (class_1792 item : COSTS[ritual]) {
                if (count(player, item) < 1) return "Offering missing: 1 " + item.method_7848().getString() + ". No offerings were spent.";
            }
        }
        if (free) { rituals.freeNights.put(player.method_5667(), night); rituals.method_80(); }
        else for (class_1792 item : COSTS[ritual]) consume(player, item);
        // The inventory and the player's open container are updated after items may have been
        // removed.
        player.method_31548().method_5431();
        player.field_7512.method_7623();

        String result;
        if (ritual == 0) {
            // Dread is capped at the room left under 100: at 90 dread with power 10, min(40, 10)
            // gives 10.
            int gained = Math.min(30 + ritualPower, 100 - soul.dread);
            soul.dread += gained;
            HollowHarvestStore.get(player.method_5682()).method_80();
            result = "Harvest Renewal restores " + gained + " dread.";
        } else if (ritual == 1) {
            player.method_6092(new class_1293(class_1294.field_5907, duration, 0, false, true));
            result = "Guardian Root grants Resistance I for " + duration / 20 + " seconds.";
        } else {
            player.method_6092(new class_1293(class_1294.field_5925, duration, 0, false, true));
            player.method_6092(new class_1293(class_1294.field_5923, duration, 0, false, true));
            result = "Soul Lantern grants night vision and water breathing for " + duration / 20 + " seconds.";
        }
        // The rest is 1800 ticks, which status shows as 90 s.
        rituals.cooldowns.put(player.method_5667(), now + 1_800L);
        rituals.method_80();
        // One small particle burst rises from each of the eight ring points, 0.15 above the block
        // centre.
        for (class_2338 offset : RING) {
            class_243 point = class_243.method_24953(base.method_10081(offset));
            world.method_14199(class_2398.field_22246, point.field_1352, point.field_1351 + 0.15, point.field_1350,
                    3, 0.12, 0.12, 0.12, 0.01);
        }
        world.method_8396(null, base, class_3417.field_15119, class_3419.field_15248, 0.75f, 0.75f);
        HollowHarvestOrigin.send(player, false, result);
        // The returned text adds the free-rite note and the garden and chalk figures, which are
        // not in the message sent to the player.
        return result + (free ? " Tonight's rite at your scarecrow took no offerings." : "")
                + " Garden: " + garden.power() + " / 12; chalk: +" + circle.bonus() + ".";
    }

    public static long nightIndex(class_3222 player) {
        if (!HollowHarvestOrigin.nightTime(player.method_51469())) return -1L;
        // The +11000 shift gives each night one index: times 13000 to 36999 all give 1, so a night
        // that crosses a multiple of 24000 keeps the same index. Daytime returns -1, which both
        // callers treat as no free rite.
        return (player.method_5682().method_30002().method_8532() + 11_000L) / 24_000L;
    }
    public static boolean freeRiteReady(class_3222 player) {
        long night = nightIndex(player);
        // Unlike perform, this only needs some bound scarecrow to exist, not that it is the centre
        // in use.
        return night >= 0 && HollowHarvestRitualScarecrows.center(player) != null
                && HollowHarvestRitualStore.get(player.method_5682()).freeNights.getOrDefault(player.method_5667(), -1L) != night;
    }

    private static boolean strongEnough(class_3222 player, class_1291 effect, int duration) {
        class_1293 current = player.method_6112(effect);
        // True when the effect is present and its remaining duration is already at least the new
        // one, so a longer existing effect is not replaced.
        return current != null && current.method_5578() >= 0 && current.method_5584() >= duration;
    }

    private static int count(class_3222 player, class_1792 item) {
        int count = 0;
        for (int slot = 0; slot < player.method_31548().method_5439(); ++slot) {
            class_1799 stack = player.method_31548().method_5438(slot);
            // Sums stack sizes over every slot, so an offering split across several stacks still
            // counts.
            if (stack.method_31574(item)) count += stack.method_7947();
        }
        return count;
    }

    private static void consume(class_3222 player, class_1792 item) {
        for (int slot = 0; slot < player.method_31548().method_5439(); ++slot) {
            class_1799 stack = player.method_31548().method_5438(slot);
            // Takes one item from the first matching stack only; perform has already confirmed
            // with count that the item exists.
            if (stack.method_31574(item)) { stack.method_7934(1); return; }
        }
    }

    private static class_1297 scarecrow(class_3222 player) {
        // A bound scarecrow is returned before any effigy is looked at.
        class_1297 bound = HollowHarvestRitualScarecrows.center(player);
        if (bound != null) return bound;
        class_1297 closest = null;
        // 64 is a squared distance, so 8 blocks. Only effigies in this dimension, at a loaded
        // position, alive and owned by the player count, and because the test is <= a later effigy
        // at an equal distance replaces an earlier one.
        double distance = 64.0;
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        String dimension = player.method_51469().method_27983().method_29177().toString();
        for (HollowHarvestStore.Effigy effigy : soul.effigies) {
            if (!effigy.dimension.equals(dimension) || !player.method_51469().method_22340(effigy.pos)) continue;
            class_1297 entity = player.method_51469().method_14190(effigy.entity);
            if (!(entity instanceof class_1309 living) || !living.method_5805()
                    || !player.method_5667().equals(HollowHarvestOrigin.effigyOwner(entity))) continue;
            double next = entity.method_5858(player);
            if (next <= distance) {
                distance = next;
                closest = entity;
            }
        }
        return closest;
    }

    /**
     * Returns null when the ring is valid, otherwise the first problem found. Redstone after chalk
     * fails in the redstone branch, and chalk after redstone or a second chalk kind fails in the
     * last branch.
     */
    public static String ringFailure(class_3218 world, class_2338 base) {
        HollowHarvestChalk.Kind first = null;
        boolean redstone = false;
        for (class_2338 offset : RING) {
            class_2338 point = base.method_10081(offset);
            if (!world.method_22340(point)) return "All eight circle points must be in loaded ground.";
            class_2680 state = world.method_8320(point);
            HollowHarvestChalk.Kind chalk = HollowHarvestChalk.kind(state);
            if (state.method_27852(class_2246.field_10091)) {
                if (first != null) return "Use eight redstone points or eight matching chalk glyphs; do not mix them.";
                redstone = true;
            } else if (chalk == null) {
                return "Place redstone dust or chalk at all eight points, two blocks from the scarecrow.";
            } else if (!redstone && (first == null || chalk == first)) {
                first = chalk;
                // inward(offset) gives the facing each ring point needs; a glyph turned any other
                // way fails even when its kind matches.
                if (state.method_11654(HollowHarvestChalkGlyphBlock.FACING) != HollowHarvestChalk.inward(offset)) {
                    return "A glyph faces away from the scarecrow. Erase and redraw it while facing inward.";
                }
            } else {
                return "The eight glyphs must use one chalk kind. Redstone and mixed chalk cannot share a circle.";
            }
        }
        return null;
    }

    public record Circle(String failure, int bonus, HollowHarvestChalk.Kind chalk) {}
    /**
     * Runs ringFailure first, then requires that the stored glyph at every chalk point belongs to
     * the player.
     */
    public static Circle circle(class_3222 player, class_2338 base, int ritual) {
        String failure = ringFailure(player.method_51469(), base);
        if (failure != null) return new Circle(failure, 0, null);
        HollowHarvestChalk.Kind first = null;
        for (class_2338 offset : RING) {
            class_2338 point = base.method_10081(offset);
            HollowHarvestChalk.Kind kind = HollowHarvestChalk.kind(player.method_51469().method_8320(point));
            // Points with no chalk kind, such as redstone, are skipped. The assignment after
            // continue runs only for chalk, so first ends as the ring's single chalk kind.
            if (kind == null) continue; first = kind;
            HollowHarvestRitualStore.Glyph mark = HollowHarvestRitualStore.get(player.method_5682()).glyph(player.method_51469(), point);
            if (mark == null || !player.method_5667().equals(mark.owner())) {
                return new Circle("Every chalk glyph must belong to you. Another circle's markings cannot answer.", 0, kind);
            }
        }
        // A kind whose ritual field is -1 fits any rite; a specialty kind must match the requested
        // index.
        if (ritual >= 0 && first != null && first.ritual >= 0 && first.ritual != ritual) {
            return new Circle("This " + first.id + " circle answers a different ritual. Use Ashen, redstone, or the matching specialty chalk.", 0, first);
        }
        // The bonus is 0 when no chalk kind was found, 1 for ASHEN and 4 for any other kind.
        return new Circle(null, first == null ? 0 : first == HollowHarvestChalk.Kind.ASHEN ? 1 : 4, first);
    }

    public record Environment(int pumpkins, int stems, int candles, int power) { }
    public static Environment environment(class_3218 world, class_2338 base) {
        int pumpkins = 0, stems = 0, candles = 0;
        // Scans a 9 x 9 area from one block below the base to one above, 243 positions, and skips
        // any that are not loaded.
        for (int x = -4; x <= 4; ++x) for (int z = -4; z <= 4; ++z) for (int y = -1; y <= 1; ++y) {
            class_2338 point = base.method_10069(x, y, z);
            if (!world.method_22340(point)) continue;
            class_2680 state = world.method_8320(point);
            if (state.method_27852(class_2246.field_10261) || state.method_27852(class_2246.field_10147)
                    || state.method_27852(class_2246.field_10009)) pumpkins = Math.min(4, pumpkins + 1);
            // && binds tighter than ||, so the first block counts on its own, while the second
            // counts only when that property equals 7.
            if (state.method_27852(class_2246.field_10331) || state.method_27852(class_2246.field_9984)
                    && state.method_11654(class_2513.field_11584) == 7) stems = Math.min(4, stems + 1);
            // Blocks in the checked tag count only when their boolean property is true.
            if (state.method_26164(class_3481.field_26983) && state.method_11654(class_5544.field_27175)) candles = Math.min(4, candles + 1);
        }
        // Each count stops at 4, having all three kinds adds 2, and the total is capped at 12: 4 +
        // 4 + 4 + 2 = 14 becomes 12, while 2 pumpkins, 1 stem and no candles give 3.
        int variety = pumpkins > 0 && stems > 0 && candles > 0 ? 2 : 0;
        return new Environment(pumpkins, stems, candles, Math.min(12, pumpkins + stems + candles + variety));
    }

    private HollowHarvestRituals() { }
}
