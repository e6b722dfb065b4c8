package dev.prince.grimwake.hunterfix;

import dev.prince.grimwake.BeelzebubWebbing;
import dev.prince.grimwake.HunterArchery;
import dev.prince.grimwake.HunterWebArrows;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_2378;
import net.minecraft.class_2400;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4081;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Webbed Wounds: a webbed target cannot heal while its wound lasts.
 */
public final class HunterWebWounds {

    private HunterWebWounds() {
    }

    /** Id shared by the hidden status effect and the puff particle. */
    public static final class_2960 ID =
            new class_2960("grimwake_reborn", "webbed_wounds");
    public static class_1291 EFFECT;
    /** Puff particle shown when a wound opens or lingers. */
    public static class_2400 PARTICLE;

    /**
     * Wound length when no Cobwebbed duration is available: 140 ticks, seven seconds at 20 ticks
     * per second.
     */
    public static final int PLAIN_TICKS = 140;
    /**
     * Upper bound for bosses, applied before the MIN_TICKS floor, so a 140-tick request becomes
     * 120 for a boss.
     */
    public static final int BOSS_CAP = 120;
    /** Shortest wound that can be applied. */
    public static final int MIN_TICKS = 20;

    public static final int COLOR = 0x9EA3AD;

    public static final String LINE = "Webbed Wounds: no healing of any kind while the web holds";

    /** Healing is blocked while {@code until} is ahead of world time. fromWeb: opened from an
     *  actual cobweb, so the wound ends together with that cobweb. */
    static final class Wound {
        /**
         * Dimension id as a string; tick resolves the world from it and compares until against
         * that world's time.
         */
        final String dim;
        long until;
        boolean fromWeb;

        Wound(String dim) {
            this.dim = dim;
        }
    }

    /**
     * One wound per entity UUID, so a new application updates the existing entry. The map is
     * emptied by reset.
     */
    static final Map<UUID, Wound> WOUNDS = new HashMap<>();

    public static final class Effect extends class_1291 {
        public Effect() {
            super(class_4081.field_18272, COLOR);
        }
    }

    /** Registers the effect and the particle once. */
    static void init() {
        // A second call returns early, so the id is registered only once.
        if (EFFECT != null) return;
        EFFECT = class_2378.method_10230(class_7923.field_41174, ID, new Effect());
        PARTICLE = class_2378.method_10230(class_7923.field_41180, ID,
                FabricParticleTypes.simple());
    }

    static void reset() {
        WOUNDS.clear();
    }

    public static boolean blocked(class_1309 e) {
        if (EFFECT == null || e == null) return false;
        // The effect alone blocks healing. The map is checked only when the effect is absent and
        // field_9236 is not set.
        if (e.method_6059(EFFECT)) return true;
        if (WOUNDS.isEmpty() || e.method_37908() == null || e.method_37908().field_9236) return false;
        Wound w = WOUNDS.get(e.method_5667());
        // Strictly greater: once world time reaches until, the wound no longer blocks.
        return w != null && w.until > e.method_37908().method_8510();
    }

    /** Caps health reads at {@code cap}; on writes, keeps a blocked entity from gaining health. */
    public static float clamp(class_1309 e, float health, boolean reading, float cap) {
        // Health passes through unchanged when the world is null or field_9236 is set.
        if (e.method_37908() == null || e.method_37908().field_9236) return health;
        if (reading) {
            // A NaN cap leaves every read untouched.
            if (!Float.isNaN(cap) && health > cap) {
                clampedForTests++;
                return cap;
            }
            return health;
        }
        float now = e.method_6032();
        // Only increases are held back. A lower value always passes, and at zero current health
        // any value passes.
        if (now > 0f && health > now && blocked(e)) {
            if (e.method_37908().method_8469(e.method_5628()) != e) {
                return health; // Not the entity the world holds under this id.
            }
            clampedForTests++;
            return now;
        }
        return health;
    }

    public static void onDeath(class_1309 e) {
        if (!WOUNDS.isEmpty()) WOUNDS.remove(e.method_5667());
    }

    public static int blockedForTests;
    public static int clampedForTests;

    static boolean boss(class_1309 t) {
        // A failure inside HunterWebArrows falls back to the local rule instead of propagating.
        try {
            if (HunterWebArrows.boss(t)) return true;
        } catch (RuntimeException | LinkageError ignored) {
        }
        return t instanceof class_1569 && t.method_6063() >= 150f;
    }

    public static void apply(class_1309 t, int ticks, boolean fromWeb) {
        if (EFFECT == null || t == null || !t.method_5805()
                || !(t.method_37908() instanceof class_3218 sw)) return;
        // Cap first, then floor: a boss asked for 300 ticks gets 120, and one asked for 5 still
        // gets 20.
        if (boss(t)) ticks = Math.min(ticks, BOSS_CAP);
        ticks = Math.max(MIN_TICKS, ticks);
        long now = sw.method_8510();
        // The dimension is fixed when the wound is first created; later applications keep it.
        Wound w = WOUNDS.computeIfAbsent(t.method_5667(),
                k -> new Wound(sw.method_27983().method_29177().toString()));
        // Only extends: with 100 ticks left, a new 20-tick application keeps 100.
        long until = Math.max(w.until, now + ticks);
        w.until = until;
        // The latest application decides fromWeb, so a plain hit unties a web wound from its
        // cobweb, and the reverse.
        w.fromWeb = fromWeb;
        // left is at least 1 even if until is not ahead of now.
        int left = (int) Math.max(1L, until - now);
        class_1293 old = t.method_6112(EFFECT);
        // Only replace the effect when the wound now outlasts it.
        if (old == null || old.method_5584() < left) {
            t.method_6016(EFFECT);
            t.method_6092(new class_1293(EFFECT, left, 0, false, false, true));
        }
        // A small puff on every application, refreshes included.
        puff(sw, t, 4);
    }

    public static void onWebHit(class_3222 hunter, class_1309 target) {
        if (target == null || !target.method_5805()) return;
        // Match the wound to the target's Cobwebbed duration when it has one.
        class_1293 web = target.method_6112(BeelzebubWebbing.COBWEBBED);
        // The matched length still goes through the boss cap and the 20-tick floor, and fromWeb
        // ties the wound to that cobweb.
        if (web != null) apply(target, web.method_5584(), true);
        else apply(target, PLAIN_TICKS, false);
    }

    /** Opens a plain wound when an eligible hunter's web damages a non-mob target. */
    public static void onDamaged(class_1309 target, class_1282 source) {
        // class_1308 targets and worlds with field_9236 set never get a wound here.
        if (target instanceof class_1308 || target.method_37908().field_9236) return;
        // Failures in the web or eligibility checks mean no wound, rather than an exception
        // escaping onDamaged.
        try {
            if (!HunterWebArrows.isWeb(source)) return;
            class_1297 owner = source.method_5529();
            if (!(owner instanceof class_3222 p) || !HunterArchery.eligible(p)) return;
        } catch (RuntimeException | LinkageError ignored) {
            return;
        }
        apply(target, PLAIN_TICKS, false);
    }

    /** Rebuilds a wound from the effect an entity still carries when it loads. */
    public static void onLoad(class_1297 e, class_3218 world) {
        if (EFFECT == null || !(e instanceof class_1309 l)) return;
        class_1293 i = l.method_6112(EFFECT);
        if (i == null) return;
        // A rebuilt wound has fromWeb false, so it runs to its time even without a cobweb. An
        // existing entry keeps its dimension.
        Wound w = WOUNDS.computeIfAbsent(l.method_5667(),
                k -> new Wound(world.method_27983().method_29177().toString()));
        // Max, so reloading never shortens a wound already tracked.
        w.until = Math.max(w.until, world.method_8510() + i.method_5584());
    }

    static void puff(class_3218 world, class_1309 t, int count) {
        if (PARTICLE == null) return;
        // Puff at body height around the target.
        world.method_14199(PARTICLE, t.method_23317(), t.method_23318() + t.method_17682() * 0.62, t.method_23321(),
                count, t.method_17681() * 0.55 + 0.1, t.method_17682() * 0.32,
                t.method_17681() * 0.55 + 0.1, 0.012);
    }

    /** Server tick (every 8 ticks): expire wounds on time, end web wounds whose cobweb is gone,
     *  re-apply a removed effect once a second and puff. */
    static void tick(MinecraftServer server) {
        // Runs on every 8th server tick. Since 40 is a multiple of 8, the once-a-second branch
        // fires on every fifth run.
        if (WOUNDS.isEmpty() || server.method_3780() % 8 != 0) return;
        boolean second = server.method_3780() % 40 == 0;
        for (var it = WOUNDS.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            Wound w = en.getValue();
            class_3218 world = server.method_3847(class_5321.method_29179(
                    class_7924.field_41223, new class_2960(w.dim)));
            // A dimension that no longer resolves gives now = Long.MAX_VALUE and no entity, so its
            // wound is dropped at once.
            long now = world == null ? Long.MAX_VALUE : world.method_8510();
            class_1297 e = world == null ? null : world.method_14190(en.getKey());
            if (e == null) {
                // Entity not loaded: keep the wound until its time is up.
                if (now >= w.until) it.remove();
                continue;
            }
            // Not a class_1309 or failing method_5805: the entry is dropped without touching any
            // effect.
            if (!(e instanceof class_1309 l) || !l.method_5805()) {
                it.remove();
                continue;
            }
            if (now >= w.until) {
                it.remove();
                l.method_6016(EFFECT);
                continue;
            }
            // A web-sourced wound ends when its cobweb does.
            if (w.fromWeb && !l.method_6059(BeelzebubWebbing.COBWEBBED)) {
                it.remove();
                l.method_6016(EFFECT);
                continue;
            }
            // Restores the effect with the time left, e.g. until 60 ticks ahead gives a 60-tick
            // effect, never less than 1.
            if (second && !l.method_6059(EFFECT)) {
                l.method_6092(new class_1293(EFFECT,
                        (int) Math.max(1L, w.until - now), 0, false, false, true));
            }
            // One particle per live wound every 8 ticks, against 4 per application.
            puff(world, l, 1);
        }
    }

    public static boolean blockedForTests(class_1309 e) {
        return blocked(e);
    }

    public static long leftForTests(class_1309 e) {
        Wound w = WOUNDS.get(e.method_5667());
        // -1 means no wound. An expired wound not yet swept can also give another negative value.
        return w == null ? -1L : w.until - e.method_37908().method_8510();
    }

    public static void applyForTests(class_1309 e, int ticks) {
        apply(e, ticks, false);
    }

    public static void endForTests(class_1309 e) {
        WOUNDS.remove(e.method_5667());
        if (EFFECT != null) e.method_6016(EFFECT);
    }
}
