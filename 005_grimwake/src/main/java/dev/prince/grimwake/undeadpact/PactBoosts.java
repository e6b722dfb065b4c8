/*
 * Keeps short-lived combat boosts for mobs drawn into a pact betrayal or horde, in the static
 * BOOSTS map keyed by mob UUID and shared by every world. apply opens or extends one kind of
 * window and calls refresh, which turns the open windows into attribute modifiers through
 * modifier. tick runs once per world tick: it drops dead or expired entries, removes the damage
 * bonus once only the horde window is left, and steers the mob's brain toward its stored target.
 * anger and calm set or undo hostility toward one entity, and UndeadPact empties the map when the
 * server stops.
 */
package dev.prince.grimwake.undeadpact;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_4140;
import net.minecraft.class_4141;
import net.minecraft.class_4142;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_5354;

public final class PactBoosts {

    /**
     * SPEED, DAMAGE and ATTACK_SPEED are fixed bonus amounts, but FOLLOW_AT_LEAST is a floor:
     * refresh adds only the gap between the current follow value and 48.
     */
    public static final double SPEED = 0.25, DAMAGE = 0.30, ATTACK_SPEED = 0.25,
            FOLLOW_AT_LEAST = 48.0;
    /**
     * apply sets a window's end to now plus 600, so applying again restarts the 600 rather than
     * adding to it; tick also uses this value as the expiry of the target memory it stores.
     */
    public static final int DURATION = 600;
    public static final UUID SPEED_ID = UUID.fromString("7c3e0b1a-5d2f-4c61-9a8e-3b1f6d2a4501");
    public static final UUID DAMAGE_ID = UUID.fromString("7c3e0b1a-5d2f-4c61-9a8e-3b1f6d2a4502");
    public static final UUID ATTACK_SPEED_ID = UUID.fromString("7c3e0b1a-5d2f-4c61-9a8e-3b1f6d2a4503");
    public static final UUID FOLLOW_ID = UUID.fromString("7c3e0b1a-5d2f-4c61-9a8e-3b1f6d2a4504");

    public enum Kind { BETRAYAL, HORDE }

    /**
     * Holds separate end times and targets for the two kinds, so a betrayal and a horde can
     * overlap; damage records whether the damage bonus was last applied, which lets tick notice
     * when the betrayal ends.
     */
    static final class Boost {
        final class_5321<class_1937> world;
        long betrayalUntil, hordeUntil;
        UUID betrayalTarget, hordeTarget;
        boolean damage;
        Boost(class_5321<class_1937> world) { this.world = world; }
        boolean betrayal(long now) { return betrayalUntil > now; }
        boolean horde(long now) { return hordeUntil > now; }
    }

    static final Map<UUID, Boost> BOOSTS = new HashMap<>();

    public static void apply(class_1308 mob, Kind kind, UUID target) {
        long now = mob.method_37908().method_8510();
        // computeIfAbsent keeps an existing record, so the other kind's window and the world
        // recorded at creation survive; only the chosen kind's end and target are overwritten.
        Boost boost = BOOSTS.computeIfAbsent(mob.method_5667(),
                id -> new Boost(mob.method_37908().method_27983()));
        if (kind == Kind.BETRAYAL) {
            boost.betrayalUntil = now + DURATION;
            boost.betrayalTarget = target;
        } else {
            boost.hordeUntil = now + DURATION;
            boost.hordeTarget = target;
        }
        refresh(mob, boost, now);
    }

    static void refresh(class_1308 mob, Boost boost, long now) {
        // Speed and attack speed stay on while either window is open, but the damage bonus only
        // during a betrayal.
        boolean active = boost.betrayal(now) || boost.horde(now);
        boost.damage = boost.betrayal(now);
        modifier(mob, class_5134.field_23719, SPEED_ID,
                "Grimwake pact speed", active ? SPEED : 0, class_1322.class_1323.field_6331);
        modifier(mob, class_5134.field_23723, ATTACK_SPEED_ID,
                "Grimwake pact attack speed", active ? ATTACK_SPEED : 0,
                class_1322.class_1323.field_6331);
        modifier(mob, class_5134.field_23721, DAMAGE_ID,
                "Grimwake betrayal damage", boost.betrayal(now) ? DAMAGE : 0,
                class_1322.class_1323.field_6331);
        class_1324 follow = mob.method_5996(class_5134.field_23717);
        if (follow != null) {
            follow.method_6200(FOLLOW_ID);
            // The old follow modifier is removed before the value is read, so its own amount is
            // not counted; with a base of 16 an open window adds 32 to reach 48, and a base
            // already at 48 or more gets nothing.
            double amount = active ? FOLLOW_AT_LEAST - follow.method_6194() : 0;
            if (amount > 1.0E-6)
                follow.method_26835(new class_1322(FOLLOW_ID,
                        "Grimwake pact follow range", amount,
                        class_1322.class_1323.field_6328));
        }
    }

    /**
     * Brings one attribute to value under id: a modifier with the same amount (within 1e-9) is
     * left alone, one with a different amount is removed before the add so the id is never added
     * twice, and a zero value leaves no modifier. Mobs without the attribute are skipped.
     */
    static void modifier(class_1309 entity, class_1320 attribute, UUID id,
                         String name, double value, class_1322.class_1323 operation) {
        class_1324 instance = entity.method_5996(attribute);
        if (instance == null) return;
        class_1322 old = instance.method_6199(id);
        if (old != null && Math.abs(old.method_6186() - value) < 1.0E-9) return;
        if (old != null) instance.method_6200(id);
        if (Math.abs(value) > 1.0E-9)
            instance.method_26835(new class_1322(id, name, value, operation));
    }

    /**
     * Removes every pact id from each of the four attributes, not only the matching pair, so
     * nothing is left over whichever path applied it.
     */
    static void clear(class_1308 mob) {
        for (var attribute : new class_1320[]{class_5134.field_23719,
                class_5134.field_23723, class_5134.field_23721,
                class_5134.field_23717}) {
            class_1324 instance = mob.method_5996(attribute);
            if (instance != null) for (UUID id : new UUID[]{SPEED_ID, ATTACK_SPEED_ID, DAMAGE_ID, FOLLOW_ID})
                if (instance.method_6199(id) != null) instance.method_6200(id);
        }
    }

    /** Attack-speed bonus currently active for the entity, or 0. */
    public static double attackSpeed(class_1297 entity) {
        // Reads the window state from BOOSTS rather than from the attribute, and an empty map
        // returns before any lookup.
        if (BOOSTS.isEmpty() || entity == null) return 0;
        Boost boost = BOOSTS.get(entity.method_5667());
        if (boost == null) return 0;
        long now = entity.method_37908().method_8510();
        return boost.betrayal(now) || boost.horde(now) ? ATTACK_SPEED : 0;
    }

    static void tick(class_3218 world) {
        if (BOOSTS.isEmpty()) return;
        long now = world.method_8510();
        Iterator<Map.Entry<UUID, Boost>> iterator = BOOSTS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Boost boost = entry.getValue();
            // Records from other worlds are skipped, so each world only handles mobs it can look
            // up by UUID.
            if (boost.world != world.method_27983()) continue;
            class_1297 entity = world.method_14190(entry.getKey());
            boolean live = boost.betrayal(now) || boost.horde(now);
            // A found entity that is not a mob or is no longer alive loses its record, and so does
            // an absent entity whose windows have both ended.
            if (!(entity instanceof class_1308 mob) || !mob.method_5805()) {
                // Keep a live boost whose mob is merely unloaded.
                if (live && entity == null) continue;
                iterator.remove();
                continue;
            }
            if (!live) { clear(mob); iterator.remove(); continue; }
            // Example: betrayal ends at 1000 while the horde runs to 1200; at 1000 damage is still
            // true but betrayal(now) is false, so refresh drops the damage modifier and keeps
            // speed, attack speed and follow range.
            if (boost.damage != boost.betrayal(now)) {
                boost.damage = boost.betrayal(now);
                refresh(mob, boost, now);
            }
            var brain = mob.method_18868();
            // Every fourth tick, when field_22475 is present, the value read for it is stored
            // again one lower, provided it is above 1.
            if (now % 4 == 0 && brain.method_18876(class_4140.field_22475, class_4141.field_18456)) {
                long left = brain.method_36978(class_4140.field_22475);
                if (left > 1) brain.method_24525(class_4140.field_22475, true, left - 1);
            }
            // Every tenth tick, only while field_22355 is absent and field_18445 can be set, the
            // mob is sent toward the betrayal target if that window is open, otherwise toward the
            // horde target.
            if (now % 10 == 0 && brain.method_18876(class_4140.field_22355, class_4141.field_18457)
                    && brain.method_18876(class_4140.field_18445, class_4141.field_18458)) {
                UUID targetId = boost.betrayal(now) ? boost.betrayalTarget : boost.hordeTarget;
                class_1297 target = targetId == null ? null : world.method_14190(targetId);
                // Nothing is set unless the target is alive and its method_5858 value lies
                // strictly between 144 and 4096.
                if (target instanceof class_1309 living && living.method_5805()
                        && mob.method_5858(living) > 144 && mob.method_5858(living) < 4096) {
                    brain.method_18878(class_4140.field_18445, new class_4142(living, 1.0f, 3));
                    if (brain.method_18876(class_4140.field_22333, class_4141.field_18457))
                        brain.method_24525(class_4140.field_22333, living.method_5667(), DURATION);
                }
            }
        }
    }

    /**
     * Points every available hook at target: the angerable target and anger time for a class_5354
     * mob, the brain memories the brain accepts (field_19293 is erased before field_22355 is set),
     * then both direct target setters.
     */
    static void anger(class_1308 mob, class_1309 target, int ticks) {
        if (mob instanceof class_5354 angerable) {
            angerable.method_29513(target.method_5667());
            angerable.method_29514(ticks);
        }
        var brain = mob.method_18868();
        if (brain.method_18876(class_4140.field_22333, class_4141.field_18458))
            brain.method_24525(class_4140.field_22333, target.method_5667(), ticks);
        if (brain.method_18876(class_4140.field_22355, class_4141.field_18458)) {
            brain.method_18875(class_4140.field_19293);
            brain.method_18878(class_4140.field_22355, target);
        }
        mob.method_5980(target);
        mob.method_6015(target);
    }

    /**
     * Each hook is reset only when it holds target's UUID, so a mob that has since turned on
     * someone else keeps that target.
     */
    static void calm(class_1308 mob, UUID target) {
        if (mob instanceof class_5354 angerable && target.equals(angerable.method_29508()))
            angerable.method_29922();
        var brain = mob.method_18868();
        if (brain.method_18876(class_4140.field_22333, class_4141.field_18456)
                && target.equals(brain.method_18904(class_4140.field_22333).orElse(null)))
            brain.method_18875(class_4140.field_22333);
        if (brain.method_18876(class_4140.field_22355, class_4141.field_18456)) {
            class_1309 current = brain.method_18904(class_4140.field_22355).orElse(null);
            if (current != null && target.equals(current.method_5667())) brain.method_18875(class_4140.field_22355);
        }
        if (mob.method_5968() != null && target.equals(mob.method_5968().method_5667())) mob.method_5980(null);
        if (mob.method_6065() != null && target.equals(mob.method_6065().method_5667())) mob.method_6015(null);
    }

    /**
     * Test hook; a missing modifier prints as 0 and a missing follow attribute as -1.
     */
    public static String stateForTests(class_1297 entity) {
        if (!(entity instanceof class_1308 mob)) return "not a mob";
        var speed = mob.method_5996(class_5134.field_23719);
        var damage = mob.method_5996(class_5134.field_23721);
        var follow = mob.method_5996(class_5134.field_23717);
        Boost boost = BOOSTS.get(mob.method_5667());
        long now = mob.method_37908().method_8510();
        return String.format(Locale.ROOT,
                "speed=%.2f damage=%.2f attackSpeed=%.2f follow=%.1f betrayal=%s horde=%s",
                speed != null && speed.method_6199(SPEED_ID) != null ? speed.method_6199(SPEED_ID).method_6186() : 0.0,
                damage != null && damage.method_6199(DAMAGE_ID) != null ? damage.method_6199(DAMAGE_ID).method_6186() : 0.0,
                attackSpeed(mob), follow == null ? -1 : follow.method_6194(), boost != null && boost.betrayal(now),
                boost != null && boost.horde(now));
    }

    /**
     * Returns -1 for a non-mob and 0 for a mob without the modifier, so the two cases stay apart.
     */
    public static double speedForTests(class_1297 entity) {
        if (!(entity instanceof class_1308 mob)) return -1;
        var instance = mob.method_5996(class_5134.field_23719);
        return instance == null || instance.method_6199(SPEED_ID) == null ? 0 : instance.method_6199(SPEED_ID).method_6186();
    }

    public static double damageForTests(class_1297 entity) {
        if (!(entity instanceof class_1308 mob)) return -1;
        var instance = mob.method_5996(class_5134.field_23721);
        return instance == null || instance.method_6199(DAMAGE_ID) == null ? 0 : instance.method_6199(DAMAGE_ID).method_6186();
    }
}
