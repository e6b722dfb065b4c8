/*
 * Drives one summoned piranha in one of two modes chosen by the synced DECOY flag: combat fish and
 * decoy pets. On the server, method_5773 first puts a straggler back near its owner, then runs the
 * superclass tick, then checks for a bite. restSpot picks the goal point, moveToward (steerDecoy
 * for decoys) turns that goal into velocity, and face orients the model. Combat fish circle at
 * slot-based spots, go to the lungeAt point while lungeLeft is above zero, and bite a touched
 * target through strike, which broadcasts event 4 for the client animation. Decoys follow
 * charmGoal, which shifts from an orbit around the owner to a trail behind them while the owner
 * keeps moving, and most interaction overrides turn off for them.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.charm.CharmPets;
import dev.prince.grimwake.geo.GeoModels;
import dev.prince.grimwake.geo.GeoSummon;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8111;

/**
 * Eldritch piranha. Combat fish circle their owner and bite targets they touch; decoy fish made
 * by the charm trail their owner as a harmless school.
 */
public class CthPiranha extends GeoSummon {
    public static final String TAG = "gw.cth2.piranha";
    /**
     * NBT key that method_5652 writes as byte 1 for decoys; method_5749 sets DECOY again when it
     * reads a non-zero value.
     */
    public static final String DECOY_NBT = "cth_charm_decoy";

    int slot;      // formation position 0..count-1
    /**
     * Number of fish in the formation, kept at least 1 by makeDecoy and reslot; it centres the
     * sideways spread (slot - (count - 1) / 2).
     */
    int count = 1;
    public int slot() { return slot; }
    /**
     * Synced flag that switches the overrides below between decoy and combat behaviour;
     * method_5693 registers it as false.
     */
    private static final class_2940<Boolean> DECOY = class_2945.method_12791(CthPiranha.class, class_2943.field_13323);
    private static final class_2940<Integer> CHARM_FISH = class_2945.method_12791(CthPiranha.class, class_2943.field_13327);
    /**
     * Last goal offset from the owner computed by charmGoal; method_5773 reuses it to place a
     * decoy that has fallen too far behind.
     */
    private class_243 offset = class_243.field_1353;
    private class_243 heading = new class_243(0, 0, 1);
    /**
     * charmGoal state: lastOwnerPos and hasOwnerPos give the owner's motion between calls,
     * ownerMotion smooths it, and orbitTangent is the orbit velocity that steerDecoy adds.
     */
    private class_243 lastOwnerPos = class_243.field_1353;
    private class_243 ownerMotion = class_243.field_1353;
    private class_243 orbitTangent = class_243.field_1353;
    /**
     * Decoy speed, eased toward a target in steerDecoy by at most +0.018 or -0.012 per tick.
     */
    private double speedNow = 0.12;
    private double orbitPhase;
    private double trailYaw;
    /**
     * 0 while the owner stands still (pure orbit), rising toward 1 while they keep moving (pure
     * trail).
     */
    private double followBlend;
    /**
     * Calls left during which the owner still counts as moving after they stop, so short pauses do
     * not collapse the trail.
     */
    private int movingHold;
    private boolean hasOwnerPos;
    /**
     * Set to field_6012 on the client by method_5711 when event 4 arrives.
     */
    public int biteAge = -100;
    int wardReady, biteReady;         // biteReady: earliest tick of the next bite
    // Frenzy lunge: visit a point near the aimed target then fall back into formation.
    int lungeLeft, calmUntil;
    class_243 lungeTo;

    /** Sends this fish at the given point for a short lunge. */
    public void lungeAt(class_243 point) {
        lungeTo = point;
        lungeLeft = 7; // ~0.35s
        // calmUntil covers the 7 lunge ticks plus 15 more, during which face eases rotation
        // instead of setting it outright.
        calmUntil = field_6012 + 22;
        // Uses the same event 4 as a bite, so the client starts the bite animation when the lunge
        // starts.
        method_37908().method_8421(this, (byte) 4);
    }

    public CthPiranha(class_1299<? extends CthPiranha> type, class_1937 level) {
        super(type, level);
        field_5960 = true;
        field_6194 = 0;
        // The first bite interval comes from FractureCombat; the tick later caps cooldown at 20.
        cooldown = FractureCombat.initialInterval(this);
    }

    public static class_5132.class_5133 attributes() {
        return class_1308.method_26828().method_26868(class_5134.field_23716, 6.0).method_26868(class_5134.field_23721, 1.0)
            .method_26868(class_5134.field_23719, 0.5).method_26868(class_5134.field_23720, 0.9);
    }

    @Override public class_2960 assetId() { return GeoModels.id("domain_piranha"); }
    @Override protected String title() { return "Eldritch Piranha"; }
    @Override public float modelScale() { return 0.36f; }

    public void bindOwner(class_3222 owner, int ticks) { this.owner = owner.method_5667(); lifetime = ticks; }
    /**
     * Stores an absolute end tick; lifeLeft subtracts the current field_6012 from it.
     */
    public void setLife(int ticks) { lifetime = field_6012 + ticks; }
    public int lifeLeft() { return lifetime - field_6012; }

    public void makeDecoy(class_3222 owner, int slot, int count) {
        field_6011.method_12778(DECOY, true);
        this.owner = owner.method_5667();
        lifetime = 1073741823;
        this.slot = slot;       // phase seed so pets don't orbit as one body
        this.count = Math.max(1, count);
        method_5875(true);
        // Starts the orbit at the fish's current bearing from the owner: orbitPhase subtracts slot
        // * 2.399963229728653 because charmGoal adds the same amount back, so spin begins at
        // exactly angle.
        class_243 rel = method_19538().method_1020(owner.method_19538());
        double angle = Math.atan2(rel.field_1350, rel.field_1352);
        orbitPhase = angle - slot * 2.399963229728653;
        // Heading starts as the tangent to that circle at angle, so the fish starts out swimming
        // along its orbit.
        heading = new class_243(-Math.sin(angle), 0, Math.cos(angle));
        face(0.0F);
        // Lines trailYaw up with the owner's method_36454 angle plus a quarter turn, in the form
        // of the forward vector (cos, 0, sin) that charmGoal builds.
        trailYaw = Math.toRadians(owner.method_36454()) + Math.PI * 0.5;
        // Seeding lastOwnerPos keeps the first charmGoal call from reading the owner's whole
        // position as motion.
        lastOwnerPos = owner.method_19538();
        hasOwnerPos = true;
    }

    @Override protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(DECOY, false);
        field_6011.method_12784(CHARM_FISH, 0);
    }
    public boolean isDecoy() { return field_6011.method_12789(DECOY); }
    public int charmVariant() { return field_6011.method_12789(CHARM_FISH); }
    public void setCharmVariant(int variant) { field_6011.method_12778(CHARM_FISH, variant); }
    public class_243 wayOffset() { return offset; }

    /** Damage types that can still hurt a decoy. */
    private static boolean endsPet(class_1282 source) {
        return source.method_49708(class_8111.field_42347) || source.method_49708(class_8111.field_44869);
    }

    public void reslot(int slot, int count) {
        // Shifts orbitPhase by (old - new) * 2.399963229728653 so orbitPhase + slot *
        // 2.399963229728653 in charmGoal is unchanged: a fish moved from slot 3 to slot 1 keeps
        // its current spin angle.
        orbitPhase += (this.slot - slot) * 2.399963229728653;
        this.slot = slot;
        this.count = Math.max(1, count);
    }

    // Decoys ignore collisions, riding, leashing, naming and effects.
    public boolean method_5863() { return false; }
    public boolean method_49108() { return false; }
    @Override public boolean method_30948() { return !isDecoy() && super.method_30948(); }
    @Override public boolean method_30949(class_1297 other) { return !isDecoy() && super.method_30949(other); }
    @Override public void method_5697(class_1297 other) { if (!isDecoy()) super.method_5697(other); }
    @Override protected boolean method_5818(class_1297 passenger) { return !isDecoy() && super.method_5818(passenger); }
    @Override protected boolean method_48921() { return !isDecoy() && super.method_48921(); }
    @Override public boolean method_5873(class_1297 vehicle, boolean force) { return !isDecoy() && super.method_5873(vehicle, force); }
    @Override public boolean method_5931(class_1657 player) { return !isDecoy() && super.method_5931(player); }
    @Override public void method_5954(class_1297 holder, boolean sendPacket) { if (!isDecoy()) super.method_5954(holder, sendPacket); }
    @Override public void method_5665(class_2561 name) { if (!isDecoy()) super.method_5665(name); }
    @Override public boolean method_5732() { return !isDecoy() && super.method_5732(); }
    @Override public boolean method_33190() { return !isDecoy() && super.method_33190(); }
    /**
     * These two return true, not false, for a decoy: here the flag forces the opposite answer.
     */
    @Override public boolean method_5659() { return isDecoy() || super.method_5659(); }
    @Override public boolean method_5753() { return isDecoy() || super.method_5753(); }
    @Override public boolean method_6049(class_1293 effect) { return !isDecoy() && super.method_6049(effect); }
    @Override public boolean method_6086() { return !isDecoy() && super.method_6086(); }

    @Override public boolean method_5643(class_1282 source, float amount) {
        if (isDecoy() && !endsPet(source)) return false; // fake school: no bounce, no aggro, no damage
        return super.method_5643(source, amount);
    }

    public boolean method_5675() { return false; }
    public boolean method_6094() { return true; }
    protected void method_16077(class_1282 source, boolean causedByPlayer) {}
    protected void method_23883() {}
    @Override public boolean method_5679(class_1282 source) {
        // A decoy reports immunity to every source except the two endsPet types.
        if (isDecoy()) return !endsPet(source);
        // Combat fish are also immune to these damage types.
        return super.method_5679(source)
            || source.method_49708(class_8111.field_42340) || source.method_49708(class_8111.field_42345)
            || source.method_49708(class_8111.field_42342) || source.method_49708(class_8111.field_42341)
            || source.method_49708(class_8111.field_42335) || source.method_49708(class_8111.field_42337)
            || source.method_49708(class_8111.field_42338) || source.method_49708(class_8111.field_42352);
    }

    @Override public void method_5650(class_1297.class_5529 reason) {
        // Unregisters from CthPiranhas before super runs; decoys also report the removal to
        // CharmPets.
        CthPiranhas.unregister(this);
        if (isDecoy()) CharmPets.removed(this);
        super.method_5650(reason);
    }
    @Override public void method_6078(class_1282 source) {
        super.method_6078(source);
        // Decoys report the death to CharmPets after super has handled it.
        if (isDecoy()) CharmPets.killed(this);
    }

    // Fish that fall far behind their owner are put back beside them.
    @Override
    public void method_5773() {
        // Set before and again after super.method_5773(); decoys also reassert method_5875(true)
        // each tick.
        field_5960 = true;
        if (isDecoy()) method_5875(true);
        if (!method_37908().field_9236) {
            class_3222 tether = owner();
            if (tether != null) {
                double dist = method_5858(tether);
                // A decoy is moved when dist exceeds 1024. It keeps its last offset unless that
                // lies within 1.5 horizontally of the owner, in which case it builds a trail spot
                // like charmGoal's: 2.5 + 0.35 * slot behind, 0.95 per slot to the side around the
                // centre, and 0.8 + 0.2 * slot up.
                if (isDecoy() && dist > 1024) {
                    class_243 ride = offset;
                    if (Math.hypot(ride.field_1352, ride.field_1350) < 1.5) {
                        class_243 travel = new class_243(Math.cos(trailYaw), 0, Math.sin(trailYaw));
                        ride = travel.method_1021(-(2.5 + 0.35 * slot))
                            .method_1019(new class_243(-travel.field_1350, 0, travel.field_1352).method_1021((slot - (count - 1) * 0.5) * 0.95))
                            .method_1031(0, 0.8 + 0.2 * slot, 0);
                    }
                    class_243 re = tether.method_19538().method_1019(ride);
                    method_5808(re.field_1352, re.field_1351, re.field_1350, method_36454(), method_36455());
                    method_18799(heading.method_1021(speedNow));
                    // Resets lastOwnerPos and ownerMotion so charmGoal sees no owner motion from
                    // the jump.
                    lastOwnerPos = tether.method_19538();
                    hasOwnerPos = true;
                    ownerMotion = class_243.field_1353;
                }
                else if (!isDecoy() && dist > 400 && dist <= 2304) {
                    class_243 rs = restSpot(tether);
                    method_5808(rs.field_1352, rs.field_1351, rs.field_1350, method_36454(), method_36455());
                    method_18799(class_243.field_1353);
                }
            }
        }
        super.method_5773();
        field_5960 = true;
        // The lunge timer counts down only on the server, after this tick's movement.
        if (!method_37908().field_9236 && lungeLeft > 0) lungeLeft--;

        // Combat fish bite a target they touch.
        if (!method_37908().field_9236 && !isDecoy() && cooldown <= 0) {
            class_1309 t = method_5968();
            // A bite happens when the target's box, grown with method_1014(0.9), passes
            // method_1006 for the fish's position raised by half its method_17682.
            if (t != null && t.method_5805() && t.method_5829().method_1014(0.9)
                    .method_1006(method_19538().method_1031(0, method_17682() * 0.5, 0))) {
                strike(t);
                cooldown = FractureCombat.individualInterval(this);
            }
        }
        // Cooldown never stays above 20 past this point, whatever FractureCombat returned.
        if (!method_37908().field_9236 && cooldown > 20) cooldown = 20;
    }

    @Override
    protected class_243 restSpot(class_3222 p) {
        // Priority: an active lunge point, then the decoy formation, then the combat orbit.
        if (!isDecoy() && lungeLeft > 0 && lungeTo != null) return lungeTo;
        if (isDecoy()) return charmGoal(p);
        // Each fish gets its own slowly drifting spot around the owner; alternating slots
        // circle in opposite directions.
        double spin = 2 * Math.PI * slot / Math.max(1, count) + field_6012 * (slot % 2 == 0 ? 0.05 : -0.05);
        // Radius between 1.5 and 3.0 from the fractional part of slot * 0.381966: slot 1 gives
        // 2.07, slot 2 gives 2.65, slot 3 gives 1.72.
        double rad = 1.5 + 1.5 * ((slot * 0.381966) % 1.0);
        // Bobs between 0.35 and 1.25 above the owner, plus 0.45 for each step of slot % 3.
        double height = 0.35 + 0.9 * (0.5 + 0.5 * Math.sin(field_6012 * 0.06 + slot * 1.7)) + (slot % 3) * 0.45;
        return p.method_19538().method_1031(Math.cos(spin) * rad, height, Math.sin(spin) * rad);
    }

    private class_243 charmGoal(class_3222 player) {
        class_243 pos = player.method_19538();
        class_243 motion = hasOwnerPos ? pos.method_1020(lastOwnerPos) : class_243.field_1353;
        lastOwnerPos = pos;
        hasOwnerPos = true;
        double speed = Math.hypot(motion.field_1352, motion.field_1350);
        // A horizontal jump over 1.5 counts as no motion, so a teleport does not swing the trail.
        if (speed > 1.5) { motion = class_243.field_1353; speed = 0; }
        // Exponential smoothing: 72% of the old estimate plus 28% of the new horizontal motion.
        ownerMotion = ownerMotion.method_1021(0.72).method_1019(new class_243(motion.field_1352, 0, motion.field_1350).method_1021(0.28));
        // The speed 0.018 separates moving from still; while moving, followBlend closes 12% of its
        // gap per call and while still 6%, e.g. 0, then 0.12, then 0.2256.
        if (speed > 0.018) movingHold = 5; else if (movingHold > 0) movingHold--;
        double moving = movingHold > 0 ? 1.0 : 0.0;
        followBlend += (moving - followBlend) * (moving > followBlend ? 0.12 : 0.06);
        if (speed > 0.018) {
            double targetYaw = Math.atan2(motion.field_1350, motion.field_1352);
            // da is the signed shortest turn to the travel direction; trailYaw turns at most 0.11
            // rad per call toward it.
            double da = Math.atan2(Math.sin(targetYaw - trailYaw), Math.cos(targetYaw - trailYaw));
            trailYaw += class_3532.method_15350(da, -0.11, 0.11);
        }
        // The orbit slows down while the school trails the moving owner.
        double baseOmega = 0.029;
        // At followBlend 0 the phase advances 0.029 rad per call; at 1 only 0.029 * 0.08 =
        // 0.00232.
        orbitPhase += baseOmega * (1.0 - 0.92 * followBlend);
        double spin = orbitPhase + slot * 2.399963229728653 + 0.13 * Math.sin(field_6012 * 0.013 + slot * 1.4);
        // Higher slots orbit wider (2.35 + 0.27 * slot) and higher, with small sine wobbles so the
        // halo breathes.
        double haloRadius = 2.35 + 0.27 * slot + 0.25 * Math.sin(field_6012 * 0.015 + slot * 1.3);
        class_243 orbit = new class_243(Math.cos(spin) * haloRadius,
            0.70 + 0.22 * slot + 0.13 * Math.sin(field_6012 * 0.022 + slot * 1.8),
            Math.sin(spin) * haloRadius);
        // Orbit tangent scaled by radius and baseOmega, the velocity of a point going round the
        // halo; steerDecoy adds it while orbiting.
        orbitTangent = new class_243(-Math.sin(spin) * haloRadius * baseOmega, 0, Math.cos(spin) * haloRadius * baseOmega);
        class_243 forward = new class_243(Math.cos(trailYaw), 0, Math.sin(trailYaw));
        class_243 side = new class_243(-forward.field_1350, 0, forward.field_1352);
        // Centres the row behind the owner: with count 3, slots 0, 1 and 2 sit at -0.95, 0 and
        // +0.95.
        double lateral = (slot - (count - 1) * 0.5) * 0.95
            + 0.12 * Math.sin(field_6012 * 0.017 + slot * 1.7);
        // Trail spot lies 2.1 + 0.42 * slot behind along trailYaw, so higher slots sit further
        // back and higher.
        class_243 trail = forward.method_1021(-(2.1 + 0.42 * slot))
            .method_1019(side.method_1021(lateral))
            .method_1031(0, 0.75 + 0.21 * slot + 0.12 * Math.sin(field_6012 * 0.019 + slot * 1.6), 0);
        // Blends the two formations linearly by followBlend; the offset is kept for method_5773's
        // catch-up move.
        offset = orbit.method_1021(1.0 - followBlend).method_1019(trail.method_1021(followBlend));
        return pos.method_1019(offset);
    }

    @Override
    protected void moveToward(class_243 dest, double speed) {
        if (isDecoy()) { steerDecoy(dest); return; }
        class_243 d = dest.method_1020(method_19538());
        double l = d.method_1033();
        // A requested speed of 0.5 or more becomes 0.36; otherwise the speed is at least the
        // request and grows with distance up to 1.4, e.g. distance 4 at speed 0.2 gives max(0.2,
        // 0.88) = 0.88.
        double sp = speed >= 0.5 ? 0.36 : Math.max(speed, Math.min(1.4, l * 0.22));
        if (lungeLeft > 0) sp = Math.min(sp, 0.45);
        // Each step is capped at half the remaining distance, and within 0.05 the wanted velocity
        // is zero, which also avoids dividing by a tiny length.
        class_243 want = l < 0.05 ? class_243.field_1353 : d.method_1021(Math.min(sp, l * 0.5) / l);
        method_18799(method_18798().method_1021(0.5).method_1019(want.method_1021(0.5))); // damped: curves, never snaps
        field_6017 = 0;
    }

    /** Steers a decoy along a smoothly turning heading toward its goal, keeping clear of the
     *  other pets and of the owner. */
    private void steerDecoy(class_243 dest) {
        class_243 d = dest.method_1020(method_19538());
        // Goal pull is 0.085 of the offset, plus the orbit tangent while orbiting and the smoothed
        // owner motion while trailing, weighted by followBlend.
        class_243 want = d.method_1021(0.085).method_1019(orbitTangent.method_1021(1.0 - followBlend))
            .method_1019(ownerMotion.method_1021(followBlend));
        class_243 avoid = class_243.field_1353;
        if (owner != null) for (CthPiranha s : CharmPets.of(owner)) {
            if (s == this || s.method_31481()) continue;
            class_243 away = method_19538().method_1020(s.method_19538());
            double distance = away.method_1033();
            // Two pets on the same point get a slot-based direction and distance 1, so the
            // division below stays finite.
            if (distance < 0.001) {
                away = new class_243(Math.cos(slot * 2.4), 0, Math.sin(slot * 2.4));
                distance = 1;
            }
            if (distance < 2.1) {
                // Push grows linearly from 0 at 2.1 apart toward 1 when touching: the away vector
                // is normalised and scaled by (2.1 - distance) / 2.1.
                avoid = avoid.method_1019(away.method_1021((2.1 - distance) / distance / 2.1));
            }
        }
        class_3222 leash = owner();
        if (leash != null) {
            // The owner is kept clear of a point 1.0 above their position, with a push of (2.0 -
            // distance) inside 2.0.
            class_243 away = method_19538().method_1020(leash.method_19538().method_1031(0, 1.0, 0));
            double distance = away.method_1033();
            if (distance > 0.001 && distance < 2.0) avoid = avoid.method_1019(away.method_1021((2.0 - distance) / distance));
        }
        want = want.method_1019(avoid.method_1021(0.18));
        // If the pulls cancel out, the fish keeps gliding along its current heading.
        if (want.method_1027() < 1.0e-6) want = heading.method_1021(0.06);

        double currentYaw = Math.atan2(heading.field_1350, heading.field_1352);
        double desiredYaw = Math.atan2(want.field_1350, want.field_1352);
        // Yaw turns at most 0.12 rad and pitch at most 0.04 rad per tick toward the wanted
        // direction, whose pitch is clamped to ±20°; the rebuilt heading stays a unit vector.
        double yawErr = Math.atan2(Math.sin(desiredYaw - currentYaw), Math.cos(desiredYaw - currentYaw));
        double yaw = currentYaw + class_3532.method_15350(yawErr, -0.12, 0.12);
        double horizontal = Math.hypot(want.field_1352, want.field_1350);
        double desiredPitch = class_3532.method_15350(Math.atan2(want.field_1351, horizontal),
            -Math.toRadians(20), Math.toRadians(20));
        double pitch = Math.asin(class_3532.method_15350(heading.field_1351, -1.0, 1.0));
        pitch += class_3532.method_15350(desiredPitch - pitch, -0.04, 0.04);
        heading = new class_243(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));

        // Speed floor is 0.07 while orbiting and 0.015 while trailing; the ceiling is 0.46 once
        // followBlend passes 0.5, else 0.24.
        double formationCruise = 0.015 + 0.055 * (1.0 - followBlend);
        double target = class_3532.method_15350(want.method_1033(), formationCruise,
            followBlend > 0.5 ? 0.46 : 0.24);
        // More than 8 from the owner, the target rises 0.04 per unit up to 0.50; at 12 it is at
        // least 0.34.
        if (leash != null && method_5739(leash) > 8.0)
            target = Math.max(target, Math.min(0.50, 0.18 + 0.04 * (method_5739(leash) - 8.0)));
        speedNow += class_3532.method_15350(target - speedNow, -0.012, 0.018);
        method_18799(heading.method_1021(speedNow));
        field_6017 = 0;
    }

    @Override protected void face(float target) {
        // Decoys face their steering heading, with pitch clamped to ±20 degrees.
        if (isDecoy()) {
            double horizontal = Math.hypot(heading.field_1352, heading.field_1350);
            float yaw = (float) (class_3532.method_15349(-heading.field_1352, heading.field_1350) * 57.2957763671875);
            float pitch = (float) (-class_3532.method_15349(heading.field_1351, horizontal) * 57.2957763671875);
            method_36457(class_3532.method_15363(pitch, -20.0f, 20.0f));
            super.face(yaw);
            return;
        }
        // Combat fish face their direction of travel, turning gently while calming after a lunge.
        class_243 dir = method_18798();
        double h = Math.hypot(dir.field_1352, dir.field_1350);
        // Under 0.03 horizontal speed the passed-in yaw target is kept, so a hovering fish does
        // not turn on tiny drift.
        if (h > 0.03) {
            target = (float) (class_3532.method_15349(-dir.field_1352, dir.field_1350) * 57.2957763671875);
            float rx = (float) (-class_3532.method_15349(dir.field_1351, h) * 57.2957763671875);
            // While calming after a lunge, pitch and yaw move 30% of the way toward the travel
            // direction each tick.
            if (field_6012 < calmUntil) {
                method_36457(class_3532.method_16439(0.3f, method_36455(), rx));
                target = class_3532.method_17821(0.3f, method_36454(), target);
            } else {
                method_36457(rx);
            }
        }
        super.face(target);
    }

    /**
     * Decoys never pick a target; combat fish take the target CthPiranhas chooses for their owner.
     */
    @Override protected class_1309 pickTarget(class_3222 owner) { return isDecoy() ? null : CthPiranhas.target(owner); }

    /** Bites the target at most once every 10 ticks and broadcasts the bite animation. */
    @Override protected void strike(class_1309 t) {
        if (field_6012 < biteReady) return;
        // biteReady is set before the decoy check, so the 10-tick gate starts for any caller.
        biteReady = field_6012 + 10;
        if (isDecoy()) return;
        class_3222 owner = owner();
        // Bites only when the level is a class_3218 and both owner and target are present and
        // live; event 4 goes out after the bite.
        if (owner != null && t.method_5805() && method_37908() instanceof class_3218) {
            CthPiranhas.bite(owner, t);
            method_37908().method_8421(this, (byte) 4);
        }
    }

    @Override public void method_5711(byte eventId) {
        // Event 4 starts the bite animation on the client.
        if (eventId == 4 && method_37908().method_8608()) { biteAge = field_6012; return; }
        super.method_5711(eventId);
    }

    @Override public void method_5652(class_2487 out) {
        super.method_5652(out);
        // Combat fish are saved without the tag, so method_5749 leaves DECOY false for them.
        if (isDecoy()) out.method_10567(DECOY_NBT, (byte) 1);
    }

    @Override public void method_5749(class_2487 input) {
        super.method_5749(input);
        if (input.method_10571(DECOY_NBT) != 0) field_6011.method_12778(DECOY, true);
    }
}
