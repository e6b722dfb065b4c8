package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1937;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_5321;
import net.minecraft.class_5354;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Lich's elements. The element comes from the lich's li.theme score and
 * every hit the lich lands applies it:
 *
 *   necrotic   Wither
 *   hellfire   set on fire
 *   frost      Slowness II and freezing
 *   plague     Poison
 *   blood      queues a mend for the lich
 *   darkness   every third hit blinds, and mobs lose their aggro for a while
 *
 * Each hit also queues a bonus blade of element damage for the next tick, and
 * targets immune to the effect take a short element bleed instead.
 */
public final class LichElements {

    /** Indexed by the li.theme score. */
    static final String[] ID = {"necrotic", "hellfire", "frost", "plague", "blood", "darkness"};
    /**
     * Indexed like ID, packed as 0xRRGGBB; burst splits each into the three dust colour channels.
     */
    static final int[] COLOR = {0x6EE1B9, 0x78F046, 0x96A8C4, 0xCDE13C, 0xEB4637, 0x9650EB};
    /** Bonus element damage per hit. */
    static final float BONUS = 2.0f;
    /** Element damage per bleed tick. */
    static final float DOT = 1.0f;
    /** Effect duration in ticks (2.5 s); also the length of the darkness mark. */
    static final int EFFECT = 50;
    /** Ticks between hunts a lich can open (20 s). */
    static final int HUNT_COOLDOWN = 400;

    /** Tag on the element damage types; hits carrying it don't re-enter the hook. */
    public static final class_6862<class_8110> ELEMENT = class_6862.method_40092(class_7924.field_42534,
            new class_2960("grimwake", "lich_element"));

    /**
     * One damage-type key per ID entry in the same order, so an element index selects its type,
     * e.g. 0 gives grimwake:lich_necrotic.
     */
    static final List<class_5321<class_8110>> TYPES = Arrays.stream(ID)
            .map(id -> class_5321.method_29179(class_7924.field_42534, new class_2960("grimwake", "lich_" + id))).toList();

    /**
     * left and next are one-element arrays so the tick loop can count down and reschedule a bleed
     * in place without replacing the map entry.
     */
    record Dot(UUID owner, UUID target, class_5321<class_1937> dim, int element, int[] left, long[] next) {}
    /** Bonus blade, dealt on the next server tick. */
    record Pending(UUID lich, class_1309 target, int element, float amount) {}

    private static final List<Pending> PENDING = new ArrayList<>();

    private static final Set<UUID> MEND = new HashSet<>();
    private static final Logger LOG = LoggerFactory.getLogger("Grimwake");
    /**
     * Shared by the hook, the hit and the missing damage type, so only the very first failure of
     * any kind is logged.
     */
    private static boolean warned;

    private static final Map<UUID, Dot> DOTS = new HashMap<>();
    private static final Map<UUID, Long> HEAL_READY = new HashMap<>();
    private static final Map<UUID, Long> BONUS_READY = new HashMap<>();
    private static final Map<UUID, Long> HUNT_READY = new HashMap<>();
    /**
     * Set only while strike deals its own damage, so the damage hook ignores that hit and cannot
     * recurse into another element hit.
     */
    private static boolean busy;
    /** Darkness: hit count and tick of the last hit per target. */
    private static final Map<UUID, int[]> HITS = new HashMap<>();

    /**
     * All state is static, so it is cleared on server stop to keep entries from carrying into the
     * next server started in the same process.
     */
    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(LichElements::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            DOTS.clear(); HEAL_READY.clear(); BONUS_READY.clear();
            HUNT_READY.clear(); PENDING.clear(); MEND.clear(); HITS.clear();
            LOST.clear();
        });
    }

    /** Whether the target currently has an element bleed on it. */
    public static boolean dotted(UUID target) {
        return DOTS.containsKey(target);
    }

    /** Darkness mark: mob UUID to the game time until which its aggro stays dropped. */
    private static final Map<UUID, Long> LOST = new HashMap<>();

    /** True while the entity is still under the darkness mark. */
    public static boolean lost(class_1297 e) {
        Long t = LOST.get(e.method_5667());
        if (t == null) return false;
        return t > e.method_37908().method_8510();
    }

    // Drops the mob's target, anger and navigation and clears its brain's
    // targeting memories.
    private static void lose(class_1308 m) {
        m.method_5980(null);
        m.method_6015(null);
        m.method_19540(false);
        m.method_5942().method_6340();
        if (m instanceof class_5354 a) a.method_29922();
        class_4095<?> brain = m.method_18868();
        brain.method_18875(class_4140.field_22355);
        brain.method_18875(class_4140.field_22333);
        brain.method_18875(class_4140.field_18452);
    }

    /**
     * Damage hook: applies the element when a lich, or a lich riding a mount
     * tagged li.mount, lands a hit.
     */
    public static void landed(class_1309 target, class_1282 source) {
        // Returns before the try so element damage from strike never reaches landedSafe.
        if (busy) return;
        try {
            landedSafe(target, source);
        } catch (Throwable e) {
            warn("lich element hook", e);
        }
    }

    /** Logs only the first failure; a failing hook is skipped instead of crashing. */
    private static void warn(String what, Throwable e) {
        if (!warned) {
            warned = true;
            LOG.warn("Grimwake " + what + " failed, skipping it", e);
        }
    }

    private static void landedSafe(class_1309 target, class_1282 source) {
        class_1297 attacker = source.method_5529();
        // Skips client-side worlds, dead targets, armor stands and hits that are already element
        // damage.
        if (attacker == null || target.method_37908().method_8608() || !target.method_5805()
                || target instanceof class_1531 || source.method_48789(ELEMENT)) return;
        class_3222 lich = lichOf(attacker);
        // A lich never applies its element to itself, for example through its own mount.
        if (lich == null || lich == target) return;
        hit(lich, target);
        // Only the lich's own hits, not strikes from the arts, open a hunt.
        if (attacker == lich && !CombatArts.striking && !LichArts.striking
                && (source.method_49708(class_8111.field_42320)
                        || source.method_48789(class_8103.field_42247)))
            hunt(lich, target);
    }

    static void hunt(class_3222 lich, class_1309 target) {
        long now = lich.method_51469().method_8510();
        // No new hunt while the lich's cooldown runs, or against the target it is already hunting.
        if (!target.method_5805() || HUNT_READY.getOrDefault(lich.method_5667(), 0L) > now
                || target.method_5667().equals(CombatArts.lichHuntTarget(lich.method_5667()))
                || !CombatArts.eligibleVictim(lich, target, false))
            return;
        if (!CombatArts.lichHunt(lich, target, LichArts.huntItem(lich)))
            return;
        // The cooldown starts only once lichHunt has actually opened the hunt.
        HUNT_READY.put(lich.method_5667(), now + HUNT_COOLDOWN);
        lich.method_51469().method_8396(null, target.method_24515(),
                class_3417.field_14898, class_3419.field_15248, 0.8f, 0.5f);
    }

    /** The lich behind an attacker: the player itself, or the lich riding a mount tagged li.mount. */
    static class_3222 lichOf(class_1297 e) {
        if (e instanceof class_3222 p) return LichArts.isLich(p) ? p : null;
        if (e.method_5752().contains("li.mount") && e.method_31483() instanceof class_3222 p
                && LichArts.isLich(p)) return p;
        return null;
    }

    /** The lich's element from the li.theme score; out of range falls back to 0. */
    static int element(class_3222 p) {
        int t = LichArts.score(p.method_5682().method_3845(), p, "li.theme");
        return t >= 0 && t < ID.length ? t : 0;
    }

    /**
     * Applies the element to every living target in the list except the lich
     * and armor stands. Returns the count struck.
     */
    static int command(class_3222 lich, Collection<? extends class_1297> targets) {
        int n = 0;
        for (class_1297 e : targets) {
            if (e instanceof class_1309 t && t != lich && t.method_5805() && !(t instanceof class_1531)) {
                hit(lich, t);
                n++;
            }
        }
        return n;
    }

    /** Applies the element effect, queues the bonus blade and shows the burst. */
    public static void hit(class_3222 lich, class_1309 target) {
        int el = element(lich);
        class_3218 w = (class_3218) target.method_37908();
        boolean immune = false;
        switch (el) {
            case 0: immune = !give(target, class_1294.field_5920, 0, lich); break; // Wither
            case 1:
                // Targets immune to fire, or under Fire Resistance, get the bleed instead.
                if (target.method_5753() || target.method_6059(class_1294.field_5918)) { immune = true; break; }
                target.method_5639(3);
                break;
            case 2: // frost: Slowness II plus freezing; targets that can't freeze get the bleed
                give(target, class_1294.field_5909, 1, lich);
                // Math.max keeps any longer freeze the target already has.
                if (target.method_32316()) target.method_32317(Math.max(target.method_32312(), target.method_32315() + 20));
                else immune = true;
                break;
            case 3: immune = !give(target, class_1294.field_5899, 0, lich); break; // Poison
            case 4: { // blood: queue a mend for the lich, at most once a second
                long t = w.method_8510();
                // A blood mend is queued at most once every 20 ticks per lich.
                if (HEAL_READY.getOrDefault(lich.method_5667(), 0L) <= t) {
                    HEAL_READY.put(lich.method_5667(), t + 20L);
                    MEND.add(lich.method_5667());
                }
                break;
            }
            case 5: { // darkness: the third hit within ten seconds blinds
                long t = w.method_8510();
                int[] c = HITS.computeIfAbsent(target.method_5667(), k -> new int[2]);
                // The streak resets after a gap of more than 200 ticks: hits at 1000, 1150 and
                // 1300 blind on the third, but hits at 1000 and 1250 leave the count at 1.
                if (t - c[1] > 200) c[0] = 0; // a lost streak starts over
                c[1] = (int) t;
                if (++c[0] >= 3) {
                    c[0] = 0;
                    give(target, class_1294.field_5919, 0, lich);
                    // Mobs also lose their aggro for the length of the mark.
                    if (target instanceof class_1308 m) {
                        // The mark lasts EFFECT ticks from this hit, e.g. a hit at 1000 keeps
                        // aggro dropped until 1050.
                        LOST.put(m.method_5667(), t + EFFECT);
                        lose(m);
                    }
                }
                break;
            }
        }
        long now = w.method_8510();
        // The cooldown is keyed by target, not by lich, so two liches hitting one target share a
        // single bonus blade a second.
        if (BONUS_READY.getOrDefault(target.method_5667(), 0L) <= now) {
            // At most one bonus blade per target a second.
            BONUS_READY.put(target.method_5667(), now + 20L);
            PENDING.add(new Pending(lich.method_5667(), target, el, BONUS));
        }
        // Targets immune to the effect take a two-tick element bleed instead.
        if (immune && target.method_5805())
            DOTS.putIfAbsent(target.method_5667(), new Dot(lich.method_5667(), target.method_5667(),
                    w.method_27983(), el, new int[] {2}, new long[] {w.method_8510() + 20}));
        burst(w, target, el, 6);
    }

    /** False when the target can't take the effect. A stronger existing effect is left alone. */
    private static boolean give(class_1309 t, class_1291 effect, int amp, class_1297 from) {
        class_1293 inst = new class_1293(effect, EFFECT, amp, false, true, true);
        // Returns false when the target cannot take the effect at all, which makes the caller
        // treat it as immune.
        if (!t.method_6049(inst)) return false;
        class_1293 cur = t.method_6112(effect);
        // Still counts as applied, so no bleed follows.
        if (cur != null && cur.method_5578() > amp) return true; // a deeper stack holds
        t.method_37222(inst, from);
        return true;
    }

    /** Deals damage of this element's damage type, attributed to the lich. */
    private static void strike(class_3222 lich, class_1309 t, int el, float amount) {
        Optional<class_6880.class_6883<class_8110>> type =
                lich.method_37908().method_30349().method_30530(class_7924.field_42534).method_40264(TYPES.get(el));
        if (type.isEmpty()) {
            if (!warned) { warned = true;
                LOG.warn("Grimwake damage type " + TYPES.get(el).method_29177() + " is missing"); }
            return;
        }
        // The element hit must not knock the target back: velocity and the
        // velocity flag are restored afterwards.
        class_243 v = t.method_18798();
        boolean moved = t.field_6037;
        // The hook also skips any source tagged ELEMENT, but this flag covers the whole call,
        // including hits that re-enter it.
        busy = true;
        try {
            t.method_5643(new class_1282(type.get(), lich), amount);
        } catch (Throwable e) {
            warn("lich element hit", e);
        } finally {
            busy = false;
        }
        // Restored even when the damage call threw, since the catch swallows the failure.
        t.method_18799(v);
        t.field_6037 = moved;
    }

    private static void burst(class_3218 w, class_1309 t, int el, int n) {
        // For 0x6EE1B9 the channels are 110, 225 and 185, giving about 0.43, 0.88 and 0.73.
        int c = COLOR[el];
        double y = t.method_23323(0.6);
        w.method_14199(new class_2390(new Vector3f((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f,
            (c & 255) / 255f), 1.1f), t.method_23317(), y, t.method_23321(), n, 0.25, 0.35, 0.25, 0);
        class_2400 core = switch (el) {
            case 0 -> class_2398.field_38002;
            case 1 -> class_2398.field_27783;
            case 2 -> class_2398.field_28013;
            case 3 -> class_2398.field_11234;
            case 4 -> class_2398.field_11209;
            default -> class_2398.field_11233;
        };
        // Half as many core particles as dust, never fewer than one: 6 gives 3 and 3 gives 1.
        w.method_14199(core, t.method_23317(), y, t.method_23321(), Math.max(1, n / 2), 0.2, 0.3, 0.2, 0.01);
    }

    /** ---- tick: pending bonus blades, the bleed, the mend -------------------*/

    private static void tick(MinecraftServer server) {
        // Every 200 ticks expired bonus cooldowns and darkness streaks older than 200 ticks are
        // pruned, using overworld time.
        if (server.method_3780() % 200 == 0) {
            long now = server.method_30002().method_8510();
            BONUS_READY.values().removeIf(t -> t < now);
            HITS.values().removeIf(c -> now - c[1] > 200);
        }

        // While the mark lasts, a mob that picks a target again loses it; expired marks are dropped.
        if (!LOST.isEmpty()) {
            long now = server.method_30002().method_8510();
            var it = LOST.entrySet().iterator();
            scan: while (it.hasNext()) {
                var e = it.next();
                // A mob that is not found in any world keeps its entry until the mark expires.
                if (e.getValue() <= now) { it.remove(); continue; }
                for (class_3218 w : server.method_3738()) {
                    if (w.method_14190(e.getKey()) instanceof class_1308 m) {
                        if (m.method_5968() != null || m.method_6510()) lose(m);
                        // Stops at the first world holding the mob and moves on to the next mark.
                        continue scan;
                    }
                }
            }
        }

        if (!MEND.isEmpty()) {
            // Blood mend: run the mend function while la.state is 0, otherwise heal a flat 2.
            for (UUID id : List.copyOf(MEND)) {
                class_3222 lich = server.method_3760().method_14602(id);
                if (lich == null || !lich.method_5805()) continue;
                if (LichArts.score(server.method_3845(), lich, "la.state") == 0) {
                    server.method_3734().method_44252(
                            lich.method_5671().method_9206(2).method_9217(),
                            "function grimwake:lich/blood_mend");
                } else lich.method_6025(2.0f);
            }
            MEND.clear();
        }
        if (!PENDING.isEmpty()) {
            // Copy and clear first, so blades queued while these strikes run wait for the next
            // tick instead of landing in this pass.
            List<Pending> due = List.copyOf(PENDING);
            PENDING.clear();
            for (Pending q : due) {
                class_3222 lich = server.method_3760().method_14602(q.lich());
                // A blade whose lich is offline or whose target is dead or removed is dropped, not
                // retried.
                if (lich == null || !q.target().method_5805() || q.target().method_31481()) continue;
                strike(lich, q.target(), q.element(), q.amount());
            }
        }
        if (DOTS.isEmpty()) return;
        long start = System.nanoTime();
        try {
            // Iterates a copy because entries are removed inside the loop.
            for (Dot d : List.copyOf(DOTS.values())) {
                class_3218 w = server.method_3847(d.dim());
                // A bleed in a dimension that no longer loads is dropped.
                if (w == null) { DOTS.remove(d.target()); continue; }
                long now = w.method_8510();
                // Not due yet; next holds the game time of the next bleed tick.
                if (now < d.next()[0]) continue;
                class_3222 lich = server.method_3760().method_14602(d.owner());
                if (lich == null || !(w.method_14190(d.target()) instanceof class_1309 t) || !t.method_5805()) {
                    DOTS.remove(d.target());
                    continue;
                }
                // One bleed tick a second until it runs out.
                strike(lich, t, d.element(), DOT);
                burst(w, t, d.element(), 3);
                d.next()[0] = now + 20L;
                // After the second tick, left reaches 0 and the bleed ends.
                if (--d.left()[0] <= 0) DOTS.remove(d.target());
            }
        } finally {
            // Timing is recorded even when a strike throws.
            ServerTiming.grimwake(start);
        }
    }
}
