/*
 * Picks and filters combat targets for a player caster, and moves entities to safe spots. foe and
 * pet decide who may be hit. target, point and foes turn the caster's eye position and look vector
 * into a living entity, a world point or a nearest-first list, and every entity they return has
 * passed foe. clear is a block-only line-of-sight test that target relies on. safeSpot searches
 * random positions around an entity where its bounding box fits, and put then moves the entity
 * there with its motion zeroed; all methods are static and keep no state.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuAllies;
import dev.prince.grimwake.cthulhu.CthulhuSpirits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1297;
import net.minecraft.class_1307;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1420;
import net.minecraft.class_1531;
import net.minecraft.class_1545;
import net.minecraft.class_1634;
import net.minecraft.class_1675;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4466;

/**
 * Shared targeting helpers: foe filtering, look-based target and point picking,
 * and safe relocation of entities.
 */
public final class CthAim {
    private CthAim() {
    }

    /** Whether the entity is a valid hostile target for the caster. */
    public static boolean foe(class_3222 caster, class_1297 entity) {
        // Non-living entities are rejected before the cast below.
        if (!(entity instanceof class_1309)) {
            return false;
        }
        class_1309 living = (class_1309) entity;
        // Rejects the caster itself, dead entities and spectators.
        if (entity == caster || !living.method_5805() || living.method_7325()) {
            return false;
        }
        if (entity instanceof class_1531) {
            return false;
        }
        // Allies of the caster are never foes, and neither are pets owned by the caster or by an
        // ally.
        if (CthulhuAllies.isAlly(caster, living) || pet(caster, living)) {
            return false;
        }
        // Another player counts only when not in creative mode, when the server has PvP on and
        // when the caster may harm that player.
        if (living instanceof class_3222) {
            class_3222 other = (class_3222) living;
            if (other.method_7337()) {
                return false;
            }
            if (!caster.method_5682().method_3852() || !caster.method_7256(other)) {
                return false;
            }
        }
        // Spirits and entities tagged "gw.cth.fauna" are excluded last, after the cheaper checks.
        if (CthulhuSpirits.isSpirit(living) || living.method_5752().contains("gw.cth.fauna")) {
            return false;
        }
        return true;
    }

    /** Tamed by the caster, or by one of the caster's allies. */
    public static boolean pet(class_3222 caster, class_1309 living) {
        if (!(living instanceof class_1321)) {
            return false;
        }
        class_1321 tamed = (class_1321) living;
        // A tameable with no owner UUID is untamed and never a pet.
        if (tamed.method_6139() == null) {
            return false;
        }
        if (tamed.method_6139().equals(caster.method_5667())) {
            return true;
        }
        // Other owners are looked up among online players by UUID, so the pet of an offline ally
        // returns false here.
        class_3222 owner = caster.method_5682().method_3760().method_14602(tamed.method_6139());
        return owner != null && CthulhuAllies.isAlly(caster, owner);
    }

    /** The foe directly in the caster's line of sight, else the best-aligned visible foe within a narrow cone. */
    public static class_1309 target(class_3222 caster, double range) {
        class_243 eye = caster.method_33571();
        class_243 look = caster.method_5828(1.0f);
        class_1937 world = caster.method_37908();
        // A block raycast along the look out to full range keeps the entity search from seeing
        // through walls.
        class_3965 wall = world.method_17742(new class_3959(eye, eye.method_1019(look.method_1021(range)), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, caster));
        // Reach stops 0.6 past the wall hit so an entity pressed against the wall is still caught;
        // e.g. range 20 with a block 8 away gives reach 8.6, while a miss keeps 20.
        double reach = wall.method_17783() == class_239.class_240.field_1333 ? range : Math.min(range, wall.method_17784().method_1022(eye) + 0.6);
        class_243 end = eye.method_1019(look.method_1021(reach));
        // The entity raycast runs along the same segment, searches the caster's box swept along
        // the look and grown by 1, and accepts only foes.
        class_3966 direct = class_1675.method_18075(caster, eye, end, caster.method_5829().method_18804(look.method_1021(reach)).method_1014(1.0), ent -> foe(caster, ent), reach * reach);
        if (direct != null && direct.method_17782() instanceof class_1309) {
            return (class_1309) direct.method_17782();
        }
        class_1309 best = null;
        // Cone fallback: cos 7° is about 0.9925, so only foes whose mid-height lies within 7
        // degrees of the look qualify.
        double dot = Math.cos(Math.toRadians(7.0));
        for (class_1309 living : world.method_8390(class_1309.class, caster.method_5829().method_1014(reach), ent -> foe(caster, ent) && ent.method_5858(caster) <= reach * reach)) {
            class_243 to = living.method_19538().method_1031(0.0, living.method_17682() / 2.0f, 0.0).method_1020(eye);
            double aim = to.method_1029().method_1026(look);
            // Each accepted dot product becomes the new threshold, so the best-aligned foe with a
            // clear line wins; on equal alignment the later candidate replaces the earlier one.
            if (aim >= dot && CthAim.clear(caster, living)) {
                dot = aim;
                best = living;
            }
        }
        return best;
    }

    /**
     * True when a block raycast from the shooter's eyes to 60% of the mark's height hits nothing;
     * entities in the way do not block it.
     */
    public static boolean clear(class_1297 shooter, class_1297 mark) {
        class_1937 world = shooter.method_37908();
        class_243 from = shooter.method_33571();
        class_243 to = mark.method_19538().method_1031(0.0, mark.method_17682() * 0.6, 0.0);
        class_3965 hit = world.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, shooter));
        return hit.method_17783() == class_239.class_240.field_1333;
    }

    /** Where the look lands, lifted slightly above any block it hits. */
    public static class_243 point(class_3222 caster, double range) {
        class_243 eye = caster.method_33571();
        class_243 look = caster.method_5828(1.0f);
        class_3965 wall = caster.method_37908().method_17742(new class_3959(eye, eye.method_1019(look.method_1021(range)), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, caster));
        // A miss returns the point at full range, in the air.
        if (wall.method_17783() == class_239.class_240.field_1333) {
            return eye.method_1019(look.method_1021(range));
        }
        return wall.method_17784().method_1031(0.0, 0.05, 0.0);
    }

    /**
     * The query box is a cube of side 2·radius, and the squared-distance filter trims it to a
     * sphere; e.g. radius 4 keeps entities up to 16 squared blocks from the point. A cap of 0
     * returns an empty list.
     */
    public static List<class_1309> foes(class_3222 caster, class_243 at, double radius, int cap) {
        List<class_1309> out = new ArrayList<>(caster.method_37908().method_8390(class_1309.class, new class_238(at, at).method_1014(radius), ent -> foe(caster, ent) && ent.method_5707(at) <= radius * radius));
        out.sort(Comparator.comparingDouble(ent -> ent.method_5707(at)));
        // The sublist is copied so the result does not stay a view of the sorted list.
        return out.size() > cap ? new ArrayList<>(out.subList(0, cap)) : out;
    }

    /**
     * Boss status is delegated to CthulhuAllies.isBoss.
     */
    public static boolean boss(class_1309 living) {
        return CthulhuAllies.isBoss(living);
    }

    /** Flying mob types, or anything without gravity. */
    public static boolean flier(class_1309 living) {
        return living instanceof class_1307 || living instanceof class_1420 || living instanceof class_4466 || living instanceof class_1634 || living instanceof class_1545 || living.method_5740();
    }

    /** A random free spot around the target; non-fliers also need solid, non-hazardous ground without fluid below. */
    public static class_243 safeSpot(class_3218 world, class_1309 target, double lo, double hi, int tries, Random rng) {
        // Height offsets are tried nearest-first for each sampled column, up to four blocks above
        // or below the target's feet.
        double[] dys = new double[] { 0.0, 1.0, -1.0, 2.0, -2.0, 3.0, -3.0, 4.0, -4.0 };
        boolean flies = flier(target);
        int i = 0;
        while (i < tries) {
            // Each try draws a uniform angle and a distance in [lo, hi]; if hi is below lo the
            // distance is exactly lo.
            double angle = rng.nextDouble() * 3.141592653589793 * 2.0;
            double dist = lo + rng.nextDouble() * Math.max(0.0, hi - lo);
            double x = target.method_23317() + Math.cos(angle) * dist;
            double z = target.method_23321() + Math.sin(angle) * dist;
            // The column at the target's height must be loaded before any offset is tried; an
            // unloaded column uses up the try.
            if (world.method_22340(class_2338.method_49637(x, target.method_23318(), z))) {
                for (double dy : dys) {
                    double y = target.method_23318() + dy;
                    // Heights within one block of the world bottom or two blocks of the top are
                    // skipped.
                    if (y <= world.method_31607() + 1 || y >= world.method_31600() - 2) {
                        continue;
                    }
                    // The target's own box, moved to the candidate, must have no collisions and
                    // contain no fluid.
                    class_238 shell = target.method_5829().method_989(x - target.method_23317(), y - target.method_23318(), z - target.method_23321());
                    if (!world.method_8587(target, shell) || world.method_22345(shell)) {
                        continue;
                    }
                    // Fliers need no ground, so the first clear box is returned.
                    if (flies) {
                        return new class_243(x, y, z);
                    }
                    // The block just under the feet must have a collision shape, must not be one
                    // of three listed blocks or in the checked tag, and must hold no fluid.
                    class_2338 under = class_2338.method_49637(x, y - 0.5, z);
                    class_2680 ground = world.method_8320(under);
                    if (ground.method_26220(world, under).method_1110()) {
                        continue;
                    }
                    if (ground.method_27852(class_2246.field_10092) || ground.method_27852(class_2246.field_10029) || ground.method_27852(class_2246.field_17350)) {
                        continue;
                    }
                    if (ground.method_26164(class_3481.field_21952)) {
                        continue;
                    }
                    if (!world.method_8316(under).method_15769()) {
                        continue;
                    }
                    return new class_243(x, y, z);
                }
            }
            i++;
        }
        // Null once all tries fail, so callers must handle it.
        return null;
    }

    /** Moves the target to the spot facing the given yaw and stops its motion. */
    public static void put(class_1309 target, class_3218 world, class_243 spot, float yaw) {
        if (target instanceof class_3222) {
            class_3222 player = (class_3222) target;
            // Players go through the player teleport method into the given world, keeping their
            // pitch; velocity is zeroed afterwards.
            player.method_14251(world, spot.field_1352, spot.field_1351, spot.field_1350, yaw, player.method_36455());
            player.method_18799(class_243.field_1353);
            return;
        }
        target.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, yaw, target.method_36455());
        // Head and body yaw are set along with the entity yaw, so the new facing applies to all
        // three.
        target.method_5847(yaw);
        target.method_5636(yaw);
        target.method_18799(class_243.field_1353);
        // Mobs also stop their current path, so they do not walk on toward the old destination.
        if (target instanceof class_1308) {
            ((class_1308) target).method_5942().method_6340();
        }
    }
}
