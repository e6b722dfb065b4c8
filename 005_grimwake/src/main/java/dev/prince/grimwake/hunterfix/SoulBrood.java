package dev.prince.grimwake.hunterfix;

import dev.prince.grimwake.blacksmith.BlacksmithSoulLedger;
import dev.prince.grimwake.blacksmith.BlacksmithSoulSummons;
import dev.prince.grimwake.hunterfix.mixin.MobGoalsAccessor;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1621;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Soul Brood: slimes spawned while a summoning soul is recalled are tagged with the
 * soul's holder, follow and defend that holder, and are removed once their time is up
 * or the holder is offline.
 */
public final class SoulBrood {

    private SoulBrood() {
    }

    public static final String TAG = "grimwake.soul_brood";
    /**
     * Prefixes with the value appended directly, e.g. UNTIL + 12345 gives
     * "grimwake.soul_brood.until.12345".
     */
    public static final String OWNER = "grimwake.soul_brood.owner.";
    public static final String UNTIL = "grimwake.soul_brood.until.";

    public record Brood(UUID owner, long until) {
    }

    /** Brood in effect for entities spawned on this thread right now. */
    public static final ThreadLocal<Brood> CURRENT = new ThreadLocal<>();

    /**
     * Tracked brood slimes by UUID. tick sweeps it and onLoad refills it.
     */
    static final Map<UUID, Brood> LIVE = new HashMap<>();

    /** Opens the tagging window when a summoning soul recalls a slime. */
    public static void beforeRecall(MinecraftServer server, Object soulObj, class_1308 mob) {
        // Cleared first so a window left by an earlier call never carries into this recall.
        CURRENT.remove();
        if (mob instanceof class_1621
                && soulObj instanceof BlacksmithSoulLedger.Soul soul
                && soul.mode > 0 && soul.holder != null) {
            // At least 200 ticks. until is on method_30002's clock, the same one tick reads.
            long left = Math.max(200, soul.activeTicks);
            CURRENT.set(new Brood(soul.holder, server.method_30002().method_8510() + left));
        }
    }

    public static void afterRecall() {
        CURRENT.remove();
    }

    /** While a brood slime is removed, slimes it spawns inherit its brood. */
    public static void beforeRemove(class_1621 slime) {
        Brood b = of(slime);
        // afterRemove clears only under the same condition, so removing a slime without a brood
        // leaves any open window alone.
        if (b != null) CURRENT.set(b);
    }

    public static void afterRemove(class_1621 slime) {
        if (of(slime) != null) CURRENT.remove();
    }

    public static Brood of(class_1297 e) {
        // TAG must be present; owner and until tags alone do not count.
        if (e == null || !e.method_5752().contains(TAG)) return null;
        UUID owner = null;
        long until = 0L;
        for (String t : e.method_5752()) {
            try {
                // A malformed tag is skipped. A missing or unreadable until stays 0, which tick
                // treats as already expired.
                if (t.startsWith(OWNER)) owner = UUID.fromString(t.substring(OWNER.length()));
                else if (t.startsWith(UNTIL)) until = Long.parseLong(t.substring(UNTIL.length()));
            } catch (RuntimeException ignored) {
            }
        }
        // Without a readable owner tag there is no brood, even with TAG set.
        return owner == null ? null : new Brood(owner, until);
    }

    /** Tags a freshly spawned slime with the current brood, or reads the tags of a loaded
     *  one, then tracks it and installs the Follow goal. */
    public static void onLoad(class_1297 entity, class_3218 world) {
        if (!(entity instanceof class_1621 slime)) return;
        Brood b = CURRENT.get();
        // Only a slime with field_6012 == 0 and no brood tags takes the current brood. A tagged
        // one keeps its own tags.
        if (b != null && entity.field_6012 == 0 && of(entity) == null) {
            slime.method_5780(TAG);
            slime.method_5780(OWNER + b.owner());
            slime.method_5780(UNTIL + b.until());
            slime.method_5971();
        } else b = of(entity);
        if (b == null) return;
        // put replaces any earlier entry, so LIVE holds one brood per slime UUID.
        LIVE.put(slime.method_5667(), b);
        try {
            // Priority 0 so the leash runs ahead of the slime's own goals.
            ((MobGoalsAccessor) slime)
                    .grimwake$goals().method_6277(0, new Follow(slime, b));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Refuse to attack the brood's own side: its owner, another of the owner's brood,
     *  or a summon the owner holds. */
    public static boolean refuses(class_1308 mob, class_1309 target) {
        Brood b = of(mob);
        if (b == null || target == null) return false;
        // Checks run from cheapest to costliest: owner, same-owner brood, held summon, then
        // players.
        if (b.owner().equals(target.method_5667())) return true;
        Brood other = of(target);
        if (other != null && other.owner().equals(b.owner())) return true;
        if (target instanceof class_1308 m
                && BlacksmithSoulSummons.active(m) != null
                && b.owner().equals(
                ((BlacksmithSoulSummons.Carrier) m).grimwake$soulOwner())) return true;
        // Other players are refused unless they are in a fight with the owner; with the
        // owner offline, every player is refused.
        if (target instanceof class_1657 && mob.method_5682() != null) {
            class_3222 owner = mob.method_5682().method_3760()
                    .method_14602(b.owner());
            // && binds tighter than ||: refused when the owner is offline, or when the target is
            // neither of the owner's method_6065 or method_6052.
            return owner == null || owner.method_6065() != target
                    && owner.method_6052() != target;
        }
        return false;
    }

    /** Keeps a brood slime on its owner's threat, within reach of its owner, and attacks
     *  or hops toward its target. */
    static final class Follow extends class_1352 {
        final class_1621 mob;
        final Brood brood;
        int next;

        Follow(class_1621 mob, Brood brood) {
            this.mob = mob;
            this.brood = brood;
            method_6265(EnumSet.of(class_1352.class_4134.field_18406));
        }

        @Override
        public boolean method_6264() {
            // Always starts and never stops, so the leash lasts as long as the goal is installed.
            return true;
        }

        @Override
        public boolean method_6266() {
            return true;
        }

        @Override
        public void method_6268() {
            if (!(mob.method_37908() instanceof class_3218 w)) return;
            class_3222 p = w.method_8503().method_3760()
                    .method_14602(brood.owner());
            if (p == null || p.method_37908() != w) return; // owner offline or elsewhere
            class_1309 threat = p.method_6065();
            // method_6052 is used only when method_6065 is missing, the slime itself, refused, or
            // failing method_5805.
            if (threat == null || threat == mob || refuses(mob, threat)
                    || !threat.method_5805()) threat = p.method_6052();
            // Drop threats that are invalid or too far from the owner.
            if (threat != null && (threat == mob || refuses(mob, threat)
                    || !threat.method_5805() || p.method_5858(threat) > 1024)) {
                threat = null;
            }
            if (threat != null) mob.method_5980(threat);
            class_1309 target = mob.method_5968();
            if (target != null && (refuses(mob, target) || !target.method_5805())) {
                target = null;
                mob.method_5980(null);
            }
            class_243 goal = target != null ? target.method_19538()
                    : p.method_5858(mob) > 36 ? p.method_19538() : null;
            if (goal != null) mob.method_5988().method_6230(goal.field_1352, goal.field_1351 + 0.5, goal.field_1350,
                    30, 30);
            // Looking happens every tick. Attacks and hops happen every 11th tick, as next counts
            // from 10 down past 0 before the reset.
            if (next-- > 0) return;
            next = 10;

            if (target != null && mob.method_5858(target)
                    <= Math.pow(mob.method_17681() / 2f + target.method_17681() / 2f + 1.0, 2))
                mob.method_6121(target);
            else if (goal != null && mob.method_24828()) {
                class_243 d = goal.method_1020(mob.method_19538());
                double len = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
                // No hop within 0.5 horizontally, which also keeps len well away from zero in the
                // divisions below.
                if (len > 0.5) {
                    // 0.25 plus 0.02 per unit of distance, capped at 0.55 from 15 units; e.g. 10
                    // units gives 0.45.
                    double s = Math.min(0.55, 0.25 + len * 0.02);
                    mob.method_36456((float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350)));
                    mob.method_18800(d.field_1352 / len * s, 0.42, d.field_1350 / len * s);
                    mob.field_6007 = true;
                }
            }
        }
    }

    /** Every second: forget dead brood, and remove living brood once its time is up or its
     *  owner is offline, with a burst of particles. */
    public static void tick(MinecraftServer server) {
        if (LIVE.isEmpty() || server.method_3780() % 20 != 0) return;
        // until was set against method_30002's time in beforeRecall, so the same clock is read
        // here.
        long now = server.method_30002().method_8510();
        for (var it = LIVE.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            class_1297 mob = null;
            // LIVE stores no dimension, so every world is searched.
            for (class_3218 w : server.method_3738())
                if ((mob = w.method_14190(e.getKey())) != null) break;
            // Slimes not found or failing method_5805 are only forgotten. A reloaded slime
            // re-registers through onLoad.
            if (mob == null || !mob.method_5805()) {
                it.remove();
                continue;
            }
            // Kept only while time remains and the owner is online; otherwise removed with a
            // particle burst.
            if (now < e.getValue().until()
                    && server.method_3760().method_14602(e.getValue().owner()) != null)
                continue;
            if (mob.method_37908() instanceof class_3218 w) {
                w.method_14199(class_2398.field_11203, mob.method_23317(),
                        mob.method_23318() + mob.method_17682() / 2, mob.method_23321(), 12,
                        mob.method_17681() / 2, mob.method_17682() / 3, mob.method_17681() / 2,
                        0.02);
            }
            mob.method_31472();
            it.remove();
        }
    }

    public static int liveForTests() {
        return LIVE.size();
    }

    public static void expireForTests(MinecraftServer server) {
        long now = server.method_30002().method_8510();
        // until = now means now < until fails on the next sweep, so every tracked slime is removed
        // then.
        LIVE.replaceAll((k, v) -> new Brood(v.owner(), now));
    }

    public static String ofForTests(class_1297 e) {
        Brood b = of(e);
        return b == null ? "none" : b.owner() + " until " + b.until();
    }
}
