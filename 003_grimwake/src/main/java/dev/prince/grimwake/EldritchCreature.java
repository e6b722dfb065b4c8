/*
 * Runs a per-player companion that is either four floating display pieces or one Nulljaw entity,
 * keeps it beside the player, and drives four ichor-priced powers. All state sits in static maps
 * keyed by player UUID: BODIES for live bodies, CD for cooldown expiry times, MARKS and GHOSTS for
 * highlighted targets, and TASKS for delayed effects. init must run once to hook the server tick,
 * entity load, damage and disconnect events. tick then runs due tasks and calls tickPlayer for
 * each player, which spawns, despawns, moves and decorates bodies. action is the entry point for
 * the powers: it checks readiness, cooldown and ichor, runs pulse, beam, gaze or flash, and
 * charges only when the power is accepted.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1550;
import net.minecraft.class_1675;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_6862;
import net.minecraft.class_7260;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * The Eldritch companion creature. Summoned beside the player, it acts
 * through four powers that cost ichor; their cooldowns run on server ticks.
 */
public final class EldritchCreature {

    /**
     * A_SUMMON toggles the creature; it has no slot, so cost and cooldownTicks report 0 for it.
     */
    public static final int A_SUMMON = 7;
    /**
     * The four powers are contiguous, so action - A_PULSE + 1 turns them into slots 1 to 4, which
     * index COST, COOLDOWN and the per-player cooldown array.
     */
    public static final int A_PULSE = 8, A_BEAM = 9, A_GAZE = 10, A_FLASH = 11;

    /**
     * Every spawned piece carries this tag plus an owner-suffixed variant; the load handler in
     * init uses it to find pieces that TRACKED no longer holds.
     */
    private static final String TAG = "eldritch.creature";
    /** Worn by the player while the creature is summoned. */
    private static final String SUMMONED_TAG = "eldritch.creature_summoned";

    /**
     * Model ids handed to WorldMenus.glass for the eye, lure and fin pieces; both fins share FIN
     * and differ only by their mirror sign.
     */
    private static final int EYE = 400, LURE = 401, FIN = 402;
    /**
     * Color used by rgb when the player has set no theme.
     */
    private static final int DEFAULT_RGB = 0x8DE4DF;
    /** Ichor cost for the four acting powers. Summoning is free. */
    private static final int[] COST = {0, 14, 10, 20, 8};
    /** Server ticks of cooldown per power. */
    private static final int[] COOLDOWN = {0, 240, 160, 400, 300};

    /** The creature's bones: four floating display pieces, or, when the
     *  Nulljaw is present, one jaw entity. See EldritchNulljaw.
     *  mode: the jaw's movement form (0 for the display-piece body). */
    private static final class Body {
        /**
         * ensure fills either the four pieces, leaving jaw null, or only jaw, leaving the pieces
         * null; it never fills both.
         */
        class_1297 eye, lure, finL, finR, jaw;
        /**
         * Dimension the body was built in; tickPlayer despawns the body once the player's world
         * key differs.
         */
        class_5321<class_1937> dimension;
        /**
         * Smoothed position of the piece body and the spawn point for a jaw; placeJaw reads the
         * jaw's own position instead of this field.
         */
        class_243 pos;
        float yaw, pitch;
        /**
         * UUID the piece body leans toward; tickPlayer resets it each tick from the live mark or
         * the player's own current target.
         */
        UUID lookAt;
        /**
         * age counts place calls and drives bob, sway, orbit and reticle phase; busy is how many
         * ticks placeJaw waits after a lunge or blink; flip counts consecutive form mismatches.
         */
        int age, busy, mode, flip;
        /**
         * Jaw scale chosen at spawn, either JAW_SCALE or babyScale(); placeJaw scales its offsets
         * by it.
         */
        float scale = 1;
        /**
         * Returns the non-null members only, so callers loop over zero to five entities without
         * null checks.
         */
        List<class_1297> all() {
            List<class_1297> l = new ArrayList<>(5);
            for (var e : new class_1297[]{eye, lure, finL, finR, jaw}) if (e != null) l.add(e);
            return l;
        }
        /**
         * With a jaw, only the jaw's state counts; without one, a missing eye or the eye's state
         * alone decides, whatever the lure and fins do.
         */
        boolean dead() { return jaw != null ? jaw.method_31481() : (eye == null || eye.method_31481()); }
        /**
         * Both helpers assume a live body: without a jaw they dereference eye or lure directly.
         */
        class_243 eyeAt() { return jaw != null ? jaw.method_33571() : eye.method_19538(); }
        class_243 lureAt() { return jaw != null ? EldritchNulljaw.mouth(jaw) : lure.method_19538(); }
    }

    // Baby sizing: grows by 40% of the jaw scale's excess over 1.
    private static float babyScale() { return 1f + (JAW_SCALE - 1f) * 0.40f; }

    /** The requested form when none was set. */
    public static final int DEFAULT_MODE = 3;

    /** Jaw scale, clamped to 1..4 by setJawScale. */
    public static float JAW_SCALE = 2.0f;

    /**
     * Clamping maps 0.5 to 1 and 9 to 4; jaws already spawned keep the scale they were built with
     * until rebuilt.
     */
    public static void setJawScale(float s) {
        JAW_SCALE = Math.max(1f, Math.min(4f, s));
    }

    /**
     * Requested form per player, set through setJawMode; a missing entry means DEFAULT_MODE.
     */
    private static final java.util.Map<UUID, Integer> JAW_MODE = new HashMap<>();

    private static int requested(UUID id) {
        return JAW_MODE.getOrDefault(id, DEFAULT_MODE);
    }

    /** Form 3 hovers ahead; when that spot is cramped it falls back to form 1. */
    private static int effectiveMode(class_3222 p) {
        int m = requested(p.method_5667());
        // Only form 3 has a fallback; every other requested form passes through unchanged even in
        // a tight space.
        return (m == 3 && cramped(p)) ? 1 : m;
    }

    /** An unloaded eye position, or any colliding block in the space around
     *  the hover spot, counts as cramped. */
    private static boolean cramped(class_3222 p) {
        class_3218 w = p.method_51469();
        // An unloaded eye block ends the check as cramped before any block is scanned.
        if (!w.method_8311(class_2338.method_49638(p.method_33571()))) return true;
        double yaw = Math.toRadians(p.method_36454());
        float sc = JAW_SCALE;
        class_243 goal = hoverSpot(p, sc);
        // The scan box widens with scale: at JAW_SCALE 2, r = ceil(1.6) = 2 and up = ceil(2.2) =
        // 3, so 5 by 5 columns over 4 layers, 100 blocks, starting at the hover block and going
        // upward.
        int r = (int) Math.ceil(0.6 * sc + 0.4);
        int up = (int) Math.ceil(1.1 * sc);
        for (int dy = 0; dy <= up; dy++) {
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                class_2338 bp = class_2338.method_49638(goal).method_10069(dx, dy, dz);
                // Returns on the first non-empty result, so a clear box costs the full scan while
                // a blocked one may stop early.
                if (!w.method_8320(bp).method_26220(w, bp).method_1110()) return true;
            }
        }
        return false;
    }

    /** Four blocks (times scale) ahead, above the head: where a hover sits. */
    private static class_243 hoverSpot(class_3222 p, float sc) {
        double yaw = Math.toRadians(p.method_36454());
        // Yaw becomes (-sin, cos) on X and Z, the same forward vector anchor builds; at scale 2
        // the spot is 8 blocks ahead and 1.2 * 2 = 2.4 above the method_17682 term.
        return p.method_19538().method_1031(-Math.sin(yaw) * 4 * sc, p.method_17682() + 1.2 * sc, Math.cos(yaw) * 4 * sc);
    }

    // -- scale lineup ----------------------------------------------------
    private static final List<class_1297> LINEUP = new ArrayList<>();

    /** Spawn one jaw per scale in a row, AI and gravity off, facing 180
     *  degrees, so a run can compare the sizes side by side. */
    public static void lineupForTests(class_3222 p, float[] scales, double distance, double height, double spacing) {
        // Earlier lineup jaws are removed first, so repeated calls never pile up rows.
        clearLineupForTests();
        class_3218 w = p.method_51469();
        for (int i = 0; i < scales.length; i++) {
            // The X offsets center the row on the player: three scales with spacing 2 sit at -2, 0
            // and +2. TRACKED::add lets the spawner register the jaw so the load handler keeps it.
            class_1297 e = EldritchNulljaw.spawn(w, p,
                    new class_243(p.method_23317() + (i - (scales.length - 1) / 2.0) * spacing,
                            p.method_23318() + height, p.method_23321() + distance),
                    false, scales[i], TRACKED::add);
            // A failed spawn is skipped, leaving a gap in the row instead of shifting the others.
            if (e == null) continue;
            if (e instanceof class_1308 m) m.method_5977(true);
            e.method_5875(true);
            e.method_5808(e.method_23317(), e.method_23318(), e.method_23321(), 180f, 0f);
            LINEUP.add(e);
        }
    }

    public static void clearLineupForTests() {
        // Ids leave TRACKED before removal; a jaw that is already gone is only forgotten.
        for (var e : LINEUP) {
            TRACKED.remove(e.method_5667());
            if (!e.method_31481()) e.method_31472();
        }
        LINEUP.clear();
    }

    /** The settled form, for the auto chooser's assertions. */
    public static int modeForTests(class_3222 p) {
        // 0 means no body; a piece body also reports 0, since only the jaw branch of ensure sets
        // mode.
        Body b = BODIES.get(p.method_5667());
        return b == null ? 0 : b.mode;
    }

    /** True when the Nulljaw body is in use. */
    public static boolean usingNulljaw() { return EldritchNulljaw.available(); }

    /** Set the requested jaw form, clamped to 1..5. */
    public static void setJawMode(class_3222 player, int mode) {
        // Values outside 1..5 are clamped, so 0 stores 1 and 9 stores 5.
        JAW_MODE.put(player.method_5667(), Math.max(1, Math.min(5, mode)));
        // Drop a live jaw so it is rebuilt in the new form.
        Body b = BODIES.get(player.method_5667());
        // A piece body is left alone; for a jaw, tickPlayer spawns the new form on its next
        // ten-tick attempt while the summon stands.
        if (b != null && b.jaw != null) despawn(player.method_5667());
    }
    /** The marked prey and when the mark expires. One mark at a time. */
    private record Mark(UUID target, long until) {}
    /** A scheduled effect, run once the game time reaches at. */
    private record Task(long at, Runnable run) {}
    /**
     * Live body per owner; action and the summon reply treat presence here as the creature
     * existing.
     */
    private static final Map<UUID, Body> BODIES = new HashMap<>();
    /**
     * Per-player dye color, read through rgb when pieces, dust and rings are drawn.
     */
    private static final java.util.Map<UUID, Integer> THEME = new HashMap<>();
    /**
     * Per owner, indexed by slot 1 to 4, the game time at which each power is ready again; index 0
     * stays unused.
     */
    private static final Map<UUID, long[]> CD = new HashMap<>();
    /**
     * At most one mark per owner, since a new beam mark overwrites the entry.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    /** Players whose creature is summoned. */
    private static final Set<UUID> SUMMONED = new HashSet<>();
    /** Every piece we spawned, tracked so we can drop strays when chunks cycle. */
    private static final Set<UUID> TRACKED = new HashSet<>();
    /** Delayed effects, walked once per server tick. */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Scratch list reused by tick to collect due tasks, so they can leave TASKS before any of them
     * runs.
     */
    private static final List<Task> DUE = new ArrayList<>();

    private EldritchCreature() {}

    public static void init() {
        // WorldMenus is set up first; piece later reads WorldMenus.GLASS_PIECE and glass from it.
        WorldMenus.init();
        ServerTickEvents.END_SERVER_TICK.register(EldritchCreature::tick);
        // On disconnect the body goes but the summon tag stays, so the creature comes back after
        // the next join.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> despawnFor(handler.field_14140));
        // Pieces coming back from disk are not tracked anymore: drop them.
        ServerEntityEvents.ENTITY_LOAD
                .register((entity, world) -> {
            // The older gw.eldritch_companion tag is matched as well; because TRACKED is emptied
            // on server stop, any tagged entity saved with the world is removed when it loads
            // again.
            if ((entity.method_5752().contains(TAG) || entity.method_5752().contains("gw.eldritch_companion"))
                    && !TRACKED.contains(entity.method_5667())) entity.method_31472();
        });
        // Companions cannot be right-clicked.
        UseEntityCallback.EVENT.register((p, w, h, e, r) ->
                e.method_5752().contains("gw.eldritch_companion")
                        ? class_1269.field_5814
                        : class_1269.field_5811);
        // Your own companions never take damage from you.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(
                (entity, source, amount) -> {
            // Blocks damage only when the attacker is a player whose owner suffix is on the
            // companion, the same suffix form piece appends; other players and mobs still deal
            // damage.
            if (entity.method_5752().contains("gw.eldritch_companion")
                    && source.method_5529() instanceof class_3222 p
                    && entity.method_5752().contains("gw.eldritch_companion." + p.method_5845()))
                return false;
            return true;
        });
        // Drop all per-world registries on stop.
        ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> {
            // Clearing TRACKED here is what makes saved pieces count as strays on the next start.
            BODIES.clear(); TRACKED.clear(); TASKS.clear(); DUE.clear();
            CD.clear(); MARKS.clear(); GHOSTS.clear(); SUMMONED.clear();
        });
    }

    public static boolean summoned(class_3222 player) {
        // The tag keeps the summon across reconnects, the set within a session.
        return SUMMONED.contains(player.method_5667())
                || player.method_5752().contains(SUMMONED_TAG);
    }

    /** Recolor both existing pieces and future summons. */
    public static void setTheme(class_3222 player, int rgb) {
        // Stored before recoloring, so a later ensure also picks up the color through rgb.
        THEME.put(player.method_5667(), rgb);
        Body b = BODIES.get(player.method_5667());
        // Each live entity keeps its model id, read back through model, and only its dye changes.
        if (b != null) for (var e : b.all()) restyle(e, model(e), rgb);
    }

    public static void summon(class_3222 player) {
        // Flag and tag are set before ensure, so even if the spawn fails, tickPlayer keeps
        // retrying every ten ticks.
        SUMMONED.add(player.method_5667());
        player.method_5780(SUMMONED_TAG);
        ensure(player);
    }

    /** Despawn only; the summon flag is kept. Used on disconnect. */
    public static void despawnFor(class_3222 player) {
        // MARKS and GHOSTS go too, so a rejoining player starts without highlights while the
        // summon flag survives.
        despawn(player.method_5667());
        MARKS.remove(player.method_5667());
        GHOSTS.remove(player.method_5667());
    }

    /** Unsummon and despawn the creature. */
    public static void dismiss(class_3222 player) {
        // Clears both the session set and the tag; leaving either would keep summoned() true.
        SUMMONED.remove(player.method_5667());
        player.method_5738(SUMMONED_TAG);
        despawn(player.method_5667());
    }

    // -- the four powers --------------------------------------------------

    public static String action(class_3222 player, int action) {
        // Checked before the summon toggle, so a player who is not ready can neither summon nor
        // dismiss here.
        if (!ready(player)) return "The abyss has not chosen you.";
        if (action == A_SUMMON) {
            // A second press puts an open creature away.
            if (summoned(player) && BODIES.containsKey(player.method_5667())) {
                dismiss(player);
                return "The creature sinks back into the dark.";
            }
            summon(player);
            // The reply reflects whether ensure produced a body during this call.
            return BODIES.containsKey(player.method_5667())
                    ? "Something old and bright opens its eye beside you."
                    : "The creature could not take shape here.";
        }
        Body body = BODIES.get(player.method_5667());
        if (body == null) return "Summon your creature first.";
        // A_PULSE to A_FLASH map to 1..4; A_SUMMON would give 0, and any other id also falls
        // outside and returns an empty reply.
        int slot = action - A_PULSE + 1;
        if (slot < 1 || slot > 4) return "";
        EldritchStore store = EldritchStore.get(player.method_5682());
        EldritchStore.State state = store.player(player.method_5667());
        // now comes from the same clock that tick, later and marked use, so cooldown and mark
        // times compare consistently.
        long now = player.method_5682().method_30002().method_8510();
        // Allocated lazily with five zeros, so every power starts ready.
        long[] cd = CD.computeIfAbsent(player.method_5667(), k -> new long[5]);
        // Remaining ticks round up to whole seconds: 240 ticks left gives (240 + 19) / 20 = 12s,
        // and 1 tick left gives 1s.
        if (cd[slot] > now) return "Recovering for " + ((cd[slot] - now + 19) / 20) + "s.";
        // Ichor is checked before the power runs but taken only afterwards.
        if (state.blood < COST[slot]) return "That needs " + COST[slot] + " ichor.";
        String result = switch (slot) {
            case 1 -> pulse(player, body, now);
            case 2 -> beam(player, body, now);
            case 3 -> gaze(player, body);
            default -> flash(player, body);
        };
        // None of the four powers returns null, but a null would still charge nothing.
        if (result == null) return "";
        // A leading "!" marks a refusal: nothing is spent.
        if (result.startsWith("!")) return result.substring(1);
        // Cost and cooldown apply only to accepted results: a pulse at now = 1000 takes 14 ichor
        // and sets cd[1] to 1240.
        state.blood -= COST[slot];
        cd[slot] = now + COOLDOWN[slot];
        store.method_80();
        return result;
    }

    private static int rgb(UUID id) {
        return THEME.getOrDefault(id, DEFAULT_RGB);
    }

    private static class_1297 piece(class_3218 w,
            class_3222 owner, int model, int rgb, float scale, int mirror) {
        // Both null and the fallback item constant count as missing; the warning is logged once,
        // since warned is never reset.
        if (WorldMenus.GLASS_PIECE == null
                || WorldMenus.GLASS_PIECE == class_1802.field_8162) {
            // Without the glass item we warn once and stay invisible.
            if (!warned) {
                warned = true;
                LoggerFactory.getLogger("Grimwake Creature")
                        .warn("glass_piece item missing, the eldritch creature will not show");
            }
            return null;
        }
        // The display entity is created but not yet added to the world; it is positioned, tagged
        // and styled first.
        var e = (class_8113.class_8122) class_1299.field_42456.method_5883(w);
        if (e == null) return null;
        // Every piece starts 1.5 above the owner's position; place moves it to its slot right
        // after ensure builds the body.
        e.method_5808(owner.method_23317(), owner.method_23318() + 1.5, owner.method_23321(), 0, 0);
        e.method_5875(true);
        e.method_5684(true);
        e.method_5780(TAG);
        // Owner-specific tag.
        e.method_5780(TAG + "." + owner.method_5845());
        // Tracked before the world add, so the load handler in init does not treat the new piece
        // as a stray.
        TRACKED.add(e.method_5667());
        // Display NBT, patched onto the live entity.
        class_2487 patch = new class_2487();
        var item = new class_2487();
        WorldMenus.glass(model, rgb).method_7953(item);
        patch.method_10566("item", item);
        patch.method_10582("item_display", "fixed");
        var tr = new class_2487();
        // Identity quaternions (0, 0, 0, 1) and zero translation leave scale as the only
        // transform.
        tr.method_10566("left_rotation", floats(0, 0, 0, 1));
        tr.method_10566("right_rotation", floats(0, 0, 0, 1));
        tr.method_10566("translation", floats(0, 0, 0));
        // A negative mirror flips the piece along X.
        tr.method_10566("scale", floats(scale * mirror, scale, scale));
        patch.method_10566("transformation", tr);
        patch.method_10582("billboard", "vertical");
        var br = new class_2487();
        br.method_10569("sky", 15);
        br.method_10569("block", 15);
        patch.method_10566("brightness", br);
        patch.method_10548("view_range", 1.6F);
        patch.method_10569("interpolation_duration", 0);
        merge(e, patch);
        // A refused add removes the id again and returns null, which ensure treats as a missing
        // part.
        if (!w.method_8649(e)) {
            TRACKED.remove(e.method_5667());
            return null;
        }
        return e;
    }

    /**
     * Set once the missing-item warning has been logged.
     */
    private static boolean warned;

    private static void merge(class_1297 e, class_2487 patch) {
        // Round trip: the entity's full NBT is written out, the patch keys are merged into it, and
        // the result is read back in.
        class_2487 c = e.method_5647(new class_2487());
        c.method_10543(patch);
        UUID u = e.method_5667();
        e.method_5651(c);
        // The UUID is captured before the read and set again afterwards, so the entity keeps the
        // id that TRACKED and Body hold.
        e.method_5826(u);
    }

    private static class_2499 floats(float... v) {
        class_2499 l = new class_2499();
        // Each float is wrapped as an NBT float in argument order; four values form a quaternion,
        // three a vector.
        for (float f : v) l.add(class_2494.method_23244(f));
        return l;
    }

    /** The custom model id of a live display. */
    private static int model(class_1297 e) {
        // Reads item.tag.CustomModelData from the live NBT, the id piece stored through
        // WorldMenus.glass.
        var nbt = e.method_5647(new class_2487());
        var item = nbt.method_10562("item");
        return item.method_10562("tag").method_10550("CustomModelData");
    }

    /** Recolor a live display in place: same model id, fresh dye. */
    private static void restyle(class_1297 e, int model, int rgb) {
        // Only the item key is patched, so the transform, brightness and billboard set in piece
        // stay as they were.
        class_2487 patch = new class_2487();
        var item = new class_2487();
        WorldMenus.glass(model, rgb).method_7953(item);
        patch.method_10566("item", item);
        merge(e, patch);
    }

    private static void despawn(UUID owner) {
        // Removed from BODIES first, so code that runs later in the same tick no longer sees the
        // body.
        Body b = BODIES.remove(owner);
        if (b == null) return;
        // Entities that are already removed are only untracked, not removed a second time.
        for (var e : b.all()) if (e != null) {
            TRACKED.remove(e.method_5667());
            if (!e.method_31481()) e.method_31472();
        }
    }

    private static void ensure(class_3222 player) {
        // An existing body is kept as it is, so the ten-tick retries in tickPlayer never stack
        // bodies.
        if (BODIES.containsKey(player.method_5667())) return;
        class_3218 w = player.method_51469();
        Body b = new Body();
        b.dimension = w.method_27983();
        b.yaw = player.method_36454();
        // bob 0 gives the resting shoulder point as the spawn spot.
        b.pos = anchor(player, 0);
        int c = rgb(player.method_5667());
        if (EldritchNulljaw.available()) {
            // The form is settled at spawn; afterwards tickPlayer watches effectiveMode and
            // rebuilds only on a lasting change.
            int mode = effectiveMode(player);
            b.mode = mode;
            // Forms 2 and 3 use the full jaw scale, the rest the baby scale.
            boolean babyForm = mode != 2 && mode != 3;
            // With JAW_SCALE 2, forms 2 and 3 spawn at 2.0, and forms 1, 4 and 5 at 1 + (2 - 1) *
            // 0.4 = 1.4.
            b.scale = babyForm ? babyScale() : JAW_SCALE;
            b.jaw = EldritchNulljaw.spawn(w, player, b.pos, babyForm, b.scale, TRACKED::add);
            // A failed jaw spawn falls through to the four-piece body.
            if (b.jaw != null) {
                BODIES.put(player.method_5667(), b);
                w.method_8396(null, player.method_24515(),
                        class_3417.field_38366,
                        class_3419.field_15248, 0.8f, 0.4f);
                burst(w, b.pos, class_2398.field_23190, 24);
                return;
            }
        }
        // Fins are smaller than the eye and lure; finL gets mirror -1, which negates its X scale
        // in piece.
        b.eye = piece(w, player, EYE, c, 0.55f, 1);
        b.lure = piece(w, player, LURE, c, 0.50f, 1);
        b.finL = piece(w, player, FIN, c, 0.42f, -1);
        b.finR = piece(w, player, FIN, c, 0.42f, 1);
        // All four parts are required; if any is missing, for example without the glass item, the
        // rest are dropped and no body is stored, so tickPlayer tries again later.
        if (b.eye == null || b.lure == null || b.finL == null || b.finR == null) {
            // Partial body: drop whatever did spawn.
            for (var e : b.all()) if (e != null) e.method_31472();
            return;
        }
        BODIES.put(player.method_5667(), b);
        // place runs once right away, so the pieces leave the shared spawn point and take their
        // slots.
        place(player, b);
        w.method_8396(null, player.method_24515(),
                class_3417.field_38366,
                class_3419.field_15248, 0.8f, 0.4f);
        burst(w, b.pos, class_2398.field_11207, 16);
    }

    /** Hovering at the patron's right shoulder, raised by bob. */
    private static class_243 anchor(class_3222 p, double bob) {
        double yaw = Math.toRadians(p.method_36454());
        // right and fwd are horizontal unit vectors for the player's yaw: yaw 0 gives fwd (0, 0,
        // 1) and right (-1, 0, 0).
        class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));
        class_243 fwd = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        // 0.95 to the right, 0.15 behind, and 0.1 plus bob above the method_17682 term.
        return p.method_19538()
                .method_1019(right.method_1021(0.95))
                .method_1019(fwd.method_1021(-0.15))
                .method_1031(0, p.method_17682() + 0.1 + bob, 0);
    }

    private static void mv(class_1297 e, class_243 p) {
        // Skips null or removed pieces, so a partly removed body keeps moving what remains.
        if (e == null || e.method_31481()) return;
        // Rotation is always 0, 0; the pieces are billboarded in piece, so the entity's own facing
        // is unused.
        e.method_5808(p.field_1352, p.field_1351, p.field_1350, 0, 0);
    }

    private static void place(class_3222 player, Body b) {
        // age advances on every call, for jaw bodies and busy ticks too.
        b.age++;
        if (b.jaw != null) {
            placeJaw(player, b);
            return;
        }
        // bob swings by ±0.09 with a period of about 2π / 0.08 ≈ 79 ticks.
        double bob = Math.sin(b.age * 0.08) * 0.09;
        class_243 goal = anchor(player, bob);
        // Gaze is biased toward an aimed-at mob (the mark, or a real target)
        // rather than locked: a small fixed tug toward it.
        class_1297 look = b.lookAt == null
                ? null : player.method_51469().method_14190(b.lookAt);
        // The tug is a fixed 0.22 blocks along the unit direction, skipped when the target's eye
        // lies within 0.1 of the goal so the normalize never works on a near-zero vector.
        if (look != null && look.method_5805()) {
            class_243 d = look.method_33571().method_1020(goal);
            if (d.method_1027() > 0.01) goal = goal.method_1019(d.method_1029().method_1021(0.22));
        }
        // Moves 28% of the remaining distance each tick: a goal 1 block away leaves 0.72, then
        // 0.52, easing in without overshoot.
        b.pos = b.pos.method_35590(goal, 0.28);
        double yaw = Math.toRadians(player.method_36454());
        class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));
        class_243 sway = right.method_1021(Math.sin(b.age * 0.11) * 0.06);
        mv(b.eye, b.pos);
        // The lure rides 0.68 above the eye with its own sideways sway and a small vertical
        // wobble; the fins sit 0.42 left and right and slightly lower.
        mv(b.lure, b.pos.method_1019(sway).method_1031(0, 0.68 + Math.sin(b.age * 0.13) * 0.03, 0));
        mv(b.finL, b.pos.method_1019(right.method_1021(-0.42)).method_1031(0, -0.02, 0));
        mv(b.finR, b.pos.method_1019(right.method_1021(0.42)).method_1031(0, -0.02, 0));
    }

    /**
     * A jaw holds station around the patron. Smooth movement pauses while a
     * lunge or blink plays out.
     */
    private static void placeJaw(class_3222 player, Body b) {
        // While busy, the jaw stays where the lunge or blink put it and the far-distance teleport
        // is skipped too; age still advances in place.
        if (b.busy > 0) { b.busy--; return; }
        int mode = b.mode;
        class_243 goal = anchor(player, Math.sin(b.age * 0.08) * 0.09);
        class_243 at = b.jaw.method_19538();
        float sc = b.scale;
        // Orbit: a slow loop around the patron.
        if (mode == 4) {
            // The angle steps 0.07 rad per tick, so a loop takes about 90 ticks; the radius is 2.4
            // times scale, 4.8 at scale 2.
            double a = b.age * 0.07;
            goal = player.method_19538().method_1031(Math.cos(a) * 2.4 * sc,
                    player.method_17682() + (0.4 + Math.sin(a * 1.7) * 0.25) * sc,
                    Math.sin(a) * 2.4 * sc);
        }
        // Hover: above and ahead of the patron.
        if (mode == 3) goal = hoverSpot(player, sc);
        // Form 2 sits on the shoulder anchor, raised 0.35 per unit of scale above 1: 0.35 at scale
        // 2.
        if (mode == 2) goal = goal.method_1031(0, 0.35 * (sc - 1), 0);
        // Distance is compared squared: beyond 24 blocks (576) the jaw is set straight onto its
        // goal and skips this tick's glide; form 5 gets this catch-up as well.
        if (at.method_1025(player.method_19538()) > 24 * 24) {
            // Too far behind: teleport back.
            b.jaw.method_5808(goal.field_1352, goal.field_1351, goal.field_1350, player.method_36454(), 0);
            return;
        }
        // The moving forms glide toward their goal.
        if (mode == 1 || mode == 2 || mode == 4 || mode == 3) {
            // Form 5 is not in this list, so apart from the catch-up it stays put. Orbit eases 35%
            // of the way per tick, the other forms 18%.
            class_243 next = at.method_35590(goal, mode == 4 ? 0.35 : 0.18);
            // Orbiting turns to face its own path, not the patron.
            float yaw = mode == 4
                    ? (float) Math.toDegrees(Math.atan2(-(next.field_1352 - at.field_1352), next.field_1350 - at.field_1350))
                    : player.method_36454();
            // atan2(-dx, dz) inverts the (-sin, cos) forward vector that anchor uses, so the
            // orbiting yaw matches the step just taken.
            b.jaw.method_5808(next.field_1352, next.field_1351, next.field_1350, yaw, 0);
            b.jaw.method_18799(class_243.field_1353);
        }
    }

    /** Where the lure is, or null without a creature. */
    public static class_243 lurePos(UUID owner) {
        // Null without a body; callers must handle that case.
        Body b = BODIES.get(owner);
        return b == null ? null : b.lureAt();
    }

    private static void tick(MinecraftServer server) {
        long now = server.method_30002().method_8510();
        if (!TASKS.isEmpty()) {
            // Due tasks are collected, removed from TASKS, and only then run. Tasks scheduled
            // while they run, such as chomp retries, go into TASKS untouched and wait at least
            // until the next tick.
            DUE.clear();
            for (Task t : TASKS) if (t.at <= now) DUE.add(t);
            if (!DUE.isEmpty()) {
                TASKS.removeAll(DUE);
                for (Task t : DUE) {
                    // A failing task is dropped silently so the rest of DUE still runs.
                    try { t.run.run(); } catch (RuntimeException ignored) {}
                }
            }
        }
        // Every online player is ticked, with or without a creature, since tickPlayer also handles
        // spawning and loss of the origin; the tick argument drives its modulo gates.
        for (class_3222 p : server.method_3760().method_14571()) tickPlayer(server, p, now, server.method_3780());
    }

    /** Test hook: lets a player with the Eldritch origin use the creature
     *  without the origin being active. */
    private static boolean testForce;

    public static void enableForTests(boolean on) { testForce = on; }

    private static boolean ready(class_3222 player) {
        // The origin's own active check decides first; the test path needs the flag, the eldritch
        // origin id in CharacterStore, and both player state checks.
        if (EldritchOrigin.active(player)) return true;
        return testForce
                && "grimwake_reborn:eldritch".equals(CharacterStore.get(player.method_5682())
                        .player(player.method_5667()).origin)
                && player.method_5805() && !player.method_7325();
    }

    private static void tickPlayer(MinecraftServer server, class_3222 player, long now, int tick) {
        UUID id = player.method_5667();
        Body body = BODIES.get(id);
        // Players who leave the Eldritch origin lose the summon.
        if (!"grimwake_reborn:eldritch".equals(CharacterStore.get(server)
                .player(id).origin) && EldritchCreature.summoned(player)) {
            // Only the summon is cleared here; any body is despawned just below, because wants
            // turns false.
            SUMMONED.remove(id);
            player.method_5738(SUMMONED_TAG);
        }
        // wants is false for a player who is not ready, even while summoned, so the body despawns
        // but the flag stays for later.
        boolean wants = summoned(player) && ready(player);
        // Despawn when no longer wanted, in another dimension, or dead.
        if (body != null && (!wants
                || !body.dimension.equals(player.method_37908().method_27983())
                || body.dead())) {
            // The body is deleted before any rebuild, so a dimension change yields a fresh body in
            // the new world.
            despawn(id);
            body = null;
        }
        if (body == null) {
            // Spawn attempts run only on ticks divisible by 10, so a failing spawn retries twice a
            // second instead of every tick.
            if (wants && tick % 10 == 0) ensure(player);
            body = BODIES.get(id);
            if (body == null) return;
        }

        // -- form crossings ------------------------------------------------
        // Rebuild the jaw once its effective form has differed for three
        // checks in a row, so brief changes do not cause rebuilds.
        if (body.jaw != null && tick % 20 == 0) {
            // Checked every 20 ticks: three mismatched checks in a row, after 40 to 60 ticks of
            // difference, trigger a rebuild, and any matching check resets the count.
            if (effectiveMode(player) != body.mode) {
                if (++body.flip >= 3) {
                    despawn(id);
                    body = null;
                    // tick % 20 == 0 holds here, so this ensure always runs; if the respawn fails,
                    // the next ten-tick retry takes over.
                    if (tick % 10 == 0) ensure(player);
                    body = BODIES.get(id);
                    if (body == null) return;
                }
            } else {
                body.flip = 0;
            }
        }
        Mark mark = MARKS.get(id);
        // Expired marks are dropped lazily here; until equal to now still counts as live, matching
        // marked().
        if (mark != null && mark.until < now) { MARKS.remove(id); mark = null; }
        class_1309 fight = player.method_6052();
        // A live mark outranks the player's own current target; with neither, lookAt becomes null.
        body.lookAt = mark != null ? mark.target
                : (fight != null && fight.method_5805() ? fight.method_5667() : null);
        place(player, body);

        // The reticle and ghost boxes are redrawn every 4 ticks, with the phase taken from
        // body.age.
        if (tick % 4 == 0) drawLive(player, now, body.age);

        // Ambient: a little dust rides the lure.
        if (tick % 6 == 0) {
            class_3218 w = player.method_51469();
            int c = rgb(id);
            // Channels are split from the packed int: 0x336699 gives 0.2, 0.4 and 0.6.
            var dust = new class_2390(new Vector3f(
                    ((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f), 0.55f);
            class_243 l = body.lureAt();
            // Two dust particles 0.12 above the lure, with a 0.05 spread on each axis.
            w.method_14199(dust, l.field_1352, l.field_1351 + 0.12, l.field_1350, 2, 0.05, 0.05, 0.05, 0);
        }
    }

    public static void tickForTests(class_3222 player) {
        // Passing tick 0 satisfies every modulo gate, so one call can spawn, check forms, draw and
        // emit dust.
        tickPlayer(player.method_5682(), player, player.method_5682().method_30002().method_8510(), 0);
    }

    public static class_243 jawPosForTests(class_3222 player) {
        Body b = BODIES.get(player.method_5667());
        // Null both without a body and for a piece body.
        return b != null && b.jaw != null ? b.jaw.method_19538() : null;
    }

    public static int liveDisplays(class_3222 player) {
        Body b = BODIES.get(player.method_5667());
        if (b == null) return 0;
        int n = 0;
        // Counts entities not yet removed, so a body whose pieces were killed externally reports
        // fewer than it holds.
        for (var e : b.all()) if (e != null && !e.method_31481()) n++;
        return n;
    }

    public static void markForTests(class_3222 owner, class_1297 target) {
        // A fixed 200-tick mark, unlike the 160 that beam sets.
        MARKS.put(owner.method_5667(),
                new Mark(target.method_5667(), owner.method_5682().method_30002().method_8510() + 200));
    }

    public static void clearCooldownsForTests(class_3222 owner) {
        // Removing the array resets all four powers; action allocates a fresh zeroed one on the
        // next use.
        CD.remove(owner.method_5667());
    }

    public static void forgeDimensionForTests(class_3222 owner, class_5321<class_1937> key) {
        Body b = BODIES.get(owner.method_5667());
        // A mismatched key makes the next tickPlayer despawn the body.
        if (b != null) b.dimension = key;
    }

    public static void resetForTests() {
        // Iterates over a copy of the keys, since despawn removes entries from BODIES during the
        // loop.
        for (UUID id : new ArrayList<>(BODIES.keySet())) despawn(id);
        CD.clear();
        MARKS.clear();
        GHOSTS.clear();
        SUMMONED.clear();
        TASKS.clear();
        DUE.clear();
        JAW_MODE.clear();
        testForce = false;
    }

    /** Run r after the given ticks; dropped when 512 tasks are already waiting. */
    private static void later(MinecraftServer s, int ticks, Runnable r) {
        // Tasks store an absolute time, compared with <= in tick, so a 0-tick delay runs on the
        // next tick; past 512 pending, new tasks are not added.
        if (TASKS.size() < 512) TASKS.add(new Task(s.method_30002().method_8510() + ticks, r));
    }

    private static class_2390 dust(UUID owner, float size) {
        int c = rgb(owner);
        // Same channel split as the ambient dust in tickPlayer, with a caller-chosen size.
        return new class_2390(new Vector3f(
                ((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f), size);
    }

    private static void burst(class_3218 w, class_243 at, class_2394 p, int n) {
        // n particles spread 0.3 on each axis with speed 0.05.
        w.method_14199(p, at.field_1352, at.field_1351, at.field_1350, n, 0.3, 0.3, 0.3, 0.05);
    }

    /** Up to cap eligible living targets within r of center, optionally only
     *  those with a clear path from center. */
    private static List<class_1309> victims(class_3222 p, class_243 center, double r, int cap, boolean stand) {
        List<class_1309> out = new ArrayList<>();
        // The search box is center grown by r on every side; the predicate trims it to a sphere
        // (squared distance ≤ r²) and to eligible victims and, when stand is set, to targets with
        // a clear path from center to their box center. cap limits how many are collected.
        p.method_51469().method_47575(class_5575.method_31795(class_1309.class),
                new class_238(center, center).method_1014(r),
                e -> e.method_5707(center) <= r * r
                        && CombatArts.eligibleVictim(p, e, false)
                        && (!stand || CombatArts.clearPath(p.method_51469(), p, center,
                        e.method_5829().method_1005())),
                out, cap);
        return out;
    }

    private static void sound(class_3222 p, class_3414 s, float vol, float pitch) {
        p.method_51469().method_8396(null, p.method_24515(), s,
                class_3419.field_15248, vol, pitch);
    }

    private static boolean marked(UUID owner, class_1297 e, long now) {
        Mark m = MARKS.get(owner);
        // A mark counts only for its own target and only while until is at least now.
        return m != null && m.until >= now && m.target.equals(e.method_5667());
    }

    /** A box around a target, drawn edge by edge in dust. */
    private static void box(class_3218 w, UUID owner, class_238 b, float size) {
        // Each of the 12 box edges gets 5 evenly spaced points (i = 0..4), 60 particles in all,
        // with corners drawn three times.
        double[] xs = {b.field_1323, b.field_1320}, ys = {b.field_1322, b.field_1325}, zs = {b.field_1321, b.field_1324};
        var dust = dust(owner, size);
        for (double y : ys) for (double z : zs) for (int i = 0; i <= 4; i++)
            w.method_14199(dust, b.field_1323 + (b.field_1320 - b.field_1323) * i / 4d, y, z, 1, 0, 0, 0, 0);
        for (double x : xs) for (double z : zs) for (int i = 0; i <= 4; i++)
            w.method_14199(dust, x, b.field_1322 + (b.field_1325 - b.field_1322) * i / 4d, z, 1, 0, 0, 0, 0);
        for (double x : xs) for (double y : ys) for (int i = 0; i <= 4; i++)
            w.method_14199(dust, x, y, b.field_1321 + (b.field_1324 - b.field_1321) * i / 4d, 1, 0, 0, 0, 0);
    }

    /** A flattened eye drawn on the ground, then four expanding rings. */
    private static void groundEye(class_3218 w, UUID owner, class_243 at, double size, int delay, MinecraftServer s) {
        later(s, delay, () -> {
            var dust = dust(owner, 0.9f);
            // 36 points of a flattened curve: z is squashed to 0.45 and scaled by |sin(t/2) +
            // 0.35| for the outline; 12 points at 0.22 of size form the pupil.
            for (int i = 0; i < 36; i++) {
                double t = i / 36.0 * Math.PI * 2;
                double x = Math.cos(t) * size, z = Math.sin(t) * size * 0.45
                        * Math.abs(Math.sin(t * 0.5) + .35);
                w.method_14199(dust, at.field_1352 + x, at.field_1351 + 0.08, at.field_1350 + z, 1, 0, 0, 0, 0);
            }
            for (int i = 0; i < 12; i++)
                w.method_14199(class_2398.field_11233,
                        at.field_1352 + Math.cos(Math.PI * 2 * i / 12) * size * .22,
                        at.field_1351 + 0.1,
                        at.field_1350 + Math.sin(Math.PI * 2 * i / 12) * size * .22, 1, 0, 0, 0, 0);
        });
        for (int ring = 1; ring <= 4; ring++) {
            int k = ring;
            // Rings go out at delay + 3, 6, 9 and 12 ticks with radius size * (0.5 + 0.5k): for
            // size 2.2 that is 2.2, 3.3, 4.4 and 5.5.
            later(s, delay + k * 3, () -> {
                double r = size * (0.5 + k * 0.5);
                for (int i = 0; i < 26; i++) {
                    double a = Math.PI * 2 * i / 26;
                    w.method_14199(dust(owner, 0.7f), at.field_1352 + Math.cos(a) * r, at.field_1351 + 0.08, at.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            });
        }
    }

    /** Players, the vanilla bosses, anything tagged c:bosses, and mobs from
     *  Bosses of Mass Destruction. These are never one-shot by the beam. */
    private static boolean boss(class_1297 e) {
        // Type checks come first, then the c:bosses entity type tag, then the registry namespace
        // of the type.
        if (e instanceof class_3222
                || e instanceof class_1528
                || e instanceof class_1510
                || e instanceof class_7260
                || e instanceof class_1550) return true;
        class_1299<?> type = e.method_5864();
        if (type.method_20210(class_6862.method_40092(
                class_7924.field_41266,
                new class_2960("c", "bosses")))) return true;
        return class_7923.field_41177
                .method_10221(type).method_12836().equals("bosses_of_mass_destruction");
    }

    private static void drawLive(class_3222 player, long now, int phase) {
        UUID id = player.method_5667();
        class_3218 w = player.method_51469();
        Mark m = MARKS.get(id);
        // The reticle is drawn only while the mark is live and its target resolves in the player's
        // current world.
        if (m != null && m.until >= now) {
            var t = w.method_14190(m.target);
            if (t != null && t.method_5805()) reticle(w, id, t, phase);
        }
        List<Ghost> g = GHOSTS.get(id);
        if (g == null) return;
        // Expired ghosts are pruned here and the list is removed once empty, so GHOSTS only keeps
        // owners with live reveals.
        g.removeIf(ghost -> ghost.until < now);
        if (g.isEmpty()) { GHOSTS.remove(id); return; }
        for (Ghost x : g) {
            var t = w.method_14190(x.target);
            // Each live ghost target gets a dust box grown 0.08 beyond its bounds.
            if (t != null && t.method_5805()) box(w, id, t.method_5829().method_1014(0.08), 0.6f);
        }
    }

    /** Revealed by the flash: traced until it expires, then dropped. */
    private record Ghost(UUID target, long until) {}
    private static final Map<UUID, List<Ghost>> GHOSTS = new HashMap<>();

    /** The reticle over the marked target: two counter-rotating rings and
     *  four points in the owner's color. */
    private static void reticle(class_3218 w, UUID owner, class_1297 t, int phase) {
        for (int ring = 0; ring < 2; ring++) {
            // Outer radius 1.1 and inner 0.7, both breathing by 0.05; they turn in opposite
            // directions at 0.08 rad per phase step.
            double r = (ring == 0 ? 1.1 : 0.7) + 0.05 * Math.sin(phase * 0.3);
            int n = 20;
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * i / n + (ring == 0 ? 1 : -1) * phase * 0.08;
                w.method_14199(new class_2390(new Vector3f(0.95f, 0.95f, 1f), 0.6f),
                        t.method_23317() + Math.cos(a) * r, t.method_23323(0.5), t.method_23321() + Math.sin(a) * r,
                        1, 0, 0, 0, 0);
            }
        }
        var dust = dust(owner, 0.8f);
        // Four owner-colored points at radius 1.3, turning with the outer ring.
        for (int k = 0; k < 4; k++) {
            double a = k * Math.PI / 2 + phase * 0.08;
            w.method_14199(dust, t.method_23317() + Math.cos(a) * 1.3, t.method_23323(0.5), t.method_23321() + Math.sin(a) * 1.3, 1, 0, 0, 0, 0);
        }
    }


    // -- the action bar ----------------------------------------------------

    public static int remaining(class_3222 player, int action) {
        // Returns ticks, not seconds, and 0 for unknown actions and for players who have never
        // used a power.
        int slot = action - A_PULSE + 1;
        if (slot < 1 || slot > 4) return 0;
        long[] cd = CD.get(player.method_5667());
        return cd == null ? 0 : (int) Math.max(0,
                cd[slot] - player.method_5682().method_30002().method_8510());
    }

    /**
     * 0 for A_SUMMON and unknown ids, which matches the free summon.
     */
    public static int cost(int action) {
        int slot = action - A_PULSE + 1;
        return slot < 1 || slot > 4 ? 0 : COST[slot];
    }

    /**
     * Same slot mapping as cost; the value is the full cooldown in ticks.
     */
    public static int cooldownTicks(int action) {
        int slot = action - A_PULSE + 1;
        return slot < 1 || slot > 4 ? 0 : COOLDOWN[slot];
    }

    // -- the four powers, each a set piece ----------------------------------

    /** The lure: pulls nearby prey toward the light over four beats. */
    private static String pulse(class_3222 p, Body b, long now) {
        class_243 lure = b.lureAt();
        // Up to 8 victims within 11 blocks of the lure with a clear path; finding none refuses
        // with the '!' prefix, so nothing is charged.
        List<class_1309> found = victims(p, lure, 11, 8, true);
        if (found.isEmpty()) return "!Nothing is close enough to hear the lure.";
        class_3218 w = p.method_51469();
        UUID id = p.method_5667();
        sound(p, class_3417.field_37364, 1f, 0.5f);
        sound(p, class_3417.field_38366, 1f, 0.35f);
        // Beats run at 0, 5, 10 and 15 ticks; found and now are captured, so the victim list and
        // the mark check stay as they were at cast time.
        for (int k = 0; k < 4; k++) {
            int beat = k;
            later(p.method_5682(), beat * 5, () -> {
                // The lure is sampled per beat, so the pull follows the jaw as
                // it moves; a dead body falls back to the cast position.
                class_243 l = b.dead() ? lure : b.lureAt();
                burst(w, l, class_2398.field_11207, 5 + beat * 2);
                for (class_1309 t : found) {
                    if (!t.method_5805()) continue;
                    boolean held = marked(id, t, now);
                    class_243 feet = t.method_19538();
                    // A three-armed spiral that contracts each beat.
                    for (int arm = 0; arm < 3; arm++) for (int i = 0; i < 10; i++) {
                        // The spiral shrinks per beat and along each arm: at beat 0 an arm starts
                        // 2.6 out, at beat 3 it starts at 2.6 - 1.35 = 1.25.
                        double r = (2.6 - beat * 0.45) * (1 - i / 12.0);
                        double a = arm * Math.PI * 2 / 3 + i * 0.55 + beat * 0.9;
                        w.method_14199(dust(id, 0.9f), feet.field_1352 + Math.cos(a) * r, feet.field_1351 + 0.1,
                                feet.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
                    }
                    if (beat == 0) w.method_14199(class_2398.field_11241,
                            feet.field_1352, feet.field_1351 + 0.2, feet.field_1350, 10, 0.5, 0.1, 0.5, 0.02);
                    // Impulse, not teleport; marked prey is pulled harder.
                    class_243 to = l.method_1020(t.method_19538().method_1031(0, t.method_17682() / 2, 0));
                    // Targets already within about 1.1 blocks of the lure (squared 1.2) get no
                    // further pull.
                    if (to.method_1027() < 1.2) continue;
                    double res = t.method_26825(class_5134.field_23718);
                    // Strength 0.5, or 0.9 for marked prey, is scaled by 1 minus the attribute
                    // value read from t, so a value of 1 cancels the pull; the vertical part is
                    // halved and lifted by 0.12.
                    class_243 pull = to.method_1029().method_1021((held ? 0.9 : 0.5) * (1 - res));
                    t.method_5762(pull.field_1352, pull.field_1351 * 0.5 + 0.12, pull.field_1350);
                    t.field_6037 = true;
                    if (held) {
                        // the held soul trails light as it goes
                        for (int i = 1; i < 12; i++) {
                            class_243 q = t.method_19538().method_1031(0, t.method_17682() / 2, 0)
                                    .method_35590(l, i / 12.0);
                            w.method_14199(dust(id, 0.7f), q.field_1352, q.field_1351 + Math.sin(i * 0.6 + beat) * 0.18,
                                    q.field_1350, 1, 0, 0, 0, 0);
                            w.method_14199(class_2398.field_11207,
                                    q.field_1352, q.field_1351, q.field_1350, 0, 0, 0, 0, 0);
                        }
                    }
                }
            });
        }
        // These apply once at cast time: every victim gets a 40-tick effect at amplifier 1, and
        // marked prey gets a 50-tick one at amplifier 4 plus 4 damage from the player.
        for (class_1309 t : found) {
            t.method_6092(new class_1293(class_1294.field_5909, 40, 1));
            if (marked(id, t, now)) {
                t.method_6092(new class_1293(class_1294.field_5909, 50, 4));
                t.method_5643(p.method_48923().method_48802(p), 4f);
            }
        }
        return "The lure sings. " + found.size() + " creature"
                + (found.size() == 1 ? "" : "s") + " spiral toward the light.";
    }

    /** The beam: marks one target, or takes an already marked one at low health. */
    private static String beam(class_3222 p, Body b, long now) {
        // The look ray reaches 28 blocks; the candidate box is the player's box stretched along it
        // and grown by 1, and 28 * 28 is the squared distance limit.
        class_243 start = p.method_33571();
        class_243 dir = p.method_5828(1f);
        class_243 end = start.method_1019(dir.method_1021(28));
        class_238 box = p.method_5829().method_18804(dir.method_1021(28)).method_1014(1);
        class_3966 hit = class_1675.method_18075(p, start, end, box,
                e -> e instanceof class_1309 le && le.method_5805()
                        && CombatArts.eligibleVictim(p, le, false), 28 * 28);
        if (hit == null || !(hit.method_17782() instanceof class_1309 t))
            return "!Look at prey within 28 blocks.";
        // A wall breaks the eye's line of sight.
        if (!CombatArts.clearPath(p.method_51469(), p, b.eyeAt(),
                t.method_5829().method_1005()))
            return "!Something blocks the eye's view.";
        class_3218 w = p.method_51469();
        UUID id = p.method_5667();
        class_243 from = b.eyeAt();
        class_243 to = t.method_5829().method_1005();
        boolean wasMarked = marked(id, t, now);
        // The low-health threshold is the larger of 6 and a quarter of method_6063: 6 when that is
        // 20, 50 when it is 200.
        boolean lowHealth = t.method_6032() <= Math.max(6f, t.method_6063() * 0.25f);
        // A white core with a four-point spiral shell, framed by two
        // perpendiculars computed once per beam.
        class_243 axis = to.method_1020(from).method_1029();
        // World up, unless the beam runs along it.
        class_243 up = Math.abs(axis.field_1351) > 0.95 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
        // sd and u2 are cross products giving two unit vectors perpendicular to the beam and to
        // each other, the plane the spiral shell is drawn in.
        class_243 sd = axis.method_1036(up).method_1029();
        class_243 u2 = sd.method_1036(axis).method_1029();
        // A piece body draws min(80, distance * 4) steps, 40 for a 10-block beam; a jaw sets -1 so
        // the loop never runs and the jaw lunges instead.
        int steps = b.jaw != null ? -1
                : (int) Math.min(80, from.method_1022(to) * 4);
        if (b.jaw != null) lunge(p, b, t);
        for (int i = 0; i <= steps; i++) {
            double pr = (double) i / steps;
            class_243 q = from.method_35590(to, pr);
            w.method_14199(new class_2390(new Vector3f(1f, 1f, 1f), 0.7f), q.field_1352, q.field_1351, q.field_1350, 1, 0, 0, 0, 0);
            if (i % 4 == 0) {
                double r = 0.28;
                for (int k = 0; k < 4; k++) {
                    // Every fourth step places four points at radius 0.28 around the core, turning
                    // through 8 radians over the whole beam.
                    double a = k * Math.PI / 2 + pr * 8;
                    class_243 s = q.method_1019(sd.method_1021(Math.cos(a) * r)).method_1019(u2.method_1021(Math.sin(a) * r));
                    w.method_14199(dust(id, 0.6f), s.field_1352, s.field_1351, s.field_1350, 1, 0, 0, 0, 0);
                }
            }
            if (i % 6 == 0) w.method_14199(
                    class_2398.field_11207, q.field_1352, q.field_1351, q.field_1350, 0, 0, 0, 0, 0);
        }
        // Taking needs both a live mark from an earlier beam and low health; otherwise this cast
        // only marks.
        if (wasMarked && lowHealth) {
            if (boss(t)) {
                // bosses take a hard hit instead of being taken
                t.method_5643(p.method_48923().method_48802(p), 9f);
                MARKS.remove(id);
                sound(p, class_3417.field_38830, 0.7f, 1.6f);
                burst(w, to, class_2398.field_38908, 1);
                burst(w, to, class_2398.field_23114, 16);
                return "The eye strikes the marked prey hard, but it will not fall to a glance.";
            }
            // the eye takes it: kill, heal, feed
            float hp = t.method_6032();
            // The damage is the target's current value plus 20; the player then heals 4, ichor
            // rises by 10 up to 100, and the mark is spent.
            t.method_5643(p.method_48923().method_48802(p), hp + 20f);
            p.method_6025(4f);
            EldritchStore store = EldritchStore.get(p.method_5682());
            EldritchStore.State st = store.player(id);
            st.blood = Math.min(100, st.blood + 10);
            store.method_80();
            MARKS.remove(id);
            sound(p, class_3417.field_38830, 0.8f, 1.5f);
            burst(w, to, class_2398.field_38908, 1);
            burst(w, to, class_2398.field_23114, 24);
            return "The eye closes. The marked prey is taken.";
        }
        // Otherwise the target is marked: two effects for 160 and 100 ticks, 3 damage or 6 for
        // bosses, and a 160-tick mark that replaces any earlier one, since MARKS holds one per
        // owner.
        t.method_6092(new class_1293(class_1294.field_5912, 160, 0, false, false));
        t.method_6092(new class_1293(class_1294.field_5911, 100, 0));
        t.method_5643(p.method_48923().method_48802(p), boss(t) ? 6f : 3f);   // bosses take more
        MARKS.put(id, new Mark(t.method_5667(), now + 160));
        // lookAt is set now, so the eye leans in before the next tick recomputes it from the mark.
        b.lookAt = t.method_5667();
        // A collapsing ring on the marked target.
        for (int ring = 0; ring < 3; ring++) {
            int k = ring;
            later(p.method_5682(), ring * 3, () -> {
                // Three rings at 0, 3 and 6 ticks with radii 1.8, 1.25 and 0.7, each centered on
                // the target's position when it runs.
                double r = 1.8 - k * 0.55;
                for (int i = 0; i < 24; i++) {
                    double a = Math.PI * 2 * i / 24;
                    w.method_14199(new class_2390(new Vector3f(1f, 1f, 1f), 0.7f),
                            t.method_23317() + Math.cos(a) * r, t.method_23323(0.5), t.method_23321() + Math.sin(a) * r,
                            1, 0, 0, 0, 0);
                }
            });
        }
        sound(p, class_3417.field_43154, 1f, 0.6f);
        return "Marked for eight seconds. Beam it again below a quarter health to take it"
                + (boss(t) ? " (hits harder, never one-shots)." : ".");
    }

    /** The gaze: a cone from the eye that slows, blinds and weakens up to ten targets. */
    private static String gaze(class_3222 p, Body b) {
        class_243 from = b.eyeAt();
        class_243 dir = p.method_5828(1f);
        List<class_1309> hit = new ArrayList<>();
        // Candidates come from a 13-block sphere around the eye with a clear path, up to 24,
        // before the cone filter.
        for (class_1309 e : victims(p, from, 13, 24, true)) {
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // Cone test: the unit direction to the target must have a dot product above 0.62 with
            // the look direction, about 52 degrees either side; at most 10 are kept, in the order
            // victims returned them.
            if (to.method_1027() > 0.01 && to.method_1029().method_1026(dir) > 0.62 && hit.size() < 10) hit.add(e);
        }
        if (hit.isEmpty()) return "!Turn the eye toward prey within thirteen blocks.";
        class_3218 w = p.method_51469();
        UUID id = p.method_5667();
        long now = p.method_5682().method_30002().method_8510();
        int n = 0;
        sound(p, class_3417.field_38062, 1f, 0.5f);
        sound(p, class_3417.field_15203, 0.7f, 0.6f);
        for (class_1309 t : hit) {
            // Marked targets get amplifier 3 instead of 1 on the first effect.
            t.method_6092(new class_1293(class_1294.field_5909, 80, marked(id, t, now) ? 3 : 1));
            t.method_6092(new class_1293(class_1294.field_5919, 60, 0));
            t.method_6092(new class_1293(class_1294.field_5911, 80, 0));
            // Ground eyes are staggered by 2 ticks per target: the third target's starts at tick
            // 4.
            groundEye(w, id, t.method_19538(), 2.2, n * 2, p.method_5682());
            n++;
        }
        for (class_1309 t : hit) {
            class_243 a = from;
            class_243 c = t.method_5829().method_1005();
            // 14 points from the eye to each target's box center, with i / 13 running from 0 to 1
            // inclusive.
            for (int i = 0; i < 14; i++) {
                class_243 q = a.method_35590(c, i / 13.0);
                w.method_14199(class_2398.field_11233, q.field_1352, q.field_1351, q.field_1350, 1, 0.03, 0.03, 0.03, 0);
            }
        }
        return "The abyss looks back. " + hit.size() + " creature" + (hit.size() == 1 ? " is" : "s are")
                + " blinded and slowed.";
    }

    /** Ask the jaw to bite, retrying every two ticks; when it never starts,
     *  deal the damage directly. */
    private static void chomp(class_3222 p, Body b, class_1309 victim, int ticks) {
        // Stops silently when either side is dead, without the fallback damage.
        if (b.dead() || !victim.method_5805()) return;
        EldritchNulljaw.bite(b.jaw, victim);
        // An attempt counts only if biteActive reports the bite started; otherwise it retries in
        // two ticks while ticks remain.
        if (EldritchNulljaw.biteActive(b.jaw)) return;
        // With ticks 10 there are up to 11 attempts over about 20 ticks before the fallback.
        if (ticks > 0) {
            later(p.method_5682(), 2, () -> chomp(p, b, victim, ticks - 1));
            return;
        }
        class_3218 w = p.method_51469();
        // Fallback: 4 damage from the player directly, with a burst at the victim's middle and a
        // sound.
        victim.method_5643(p.method_48923().method_48802(p), 4f);
        burst(w, victim.method_19538().method_1031(0, victim.method_17682() / 2, 0),
                class_2398.field_23190, 16);
        sound(p, class_3417.field_14840, 1f, 0.6f);
    }

    /** Teleport the jaw beside the target, facing it, then bite. */
    private static void lunge(class_3222 p, Body b, class_1309 target) {
        class_243 t = target.method_19538();
        class_243 from = p.method_19538().method_1020(t);
        // side points from the target toward the player; if they share the same spot it falls back
        // to +Z.
        class_243 side = from.method_1027() < 0.01 ? new class_243(0, 0, 1) : from.method_1029();
        // The jaw lands at least 2.2 blocks out, or method_17681() + 1.6 when that is larger,
        // raised by half of method_17682.
        class_243 spot = t.method_1019(side.method_1021(Math.max(2.2, target.method_17681() + 1.6)))
                .method_1031(0, target.method_17682() * 0.5, 0);
        class_3218 w = p.method_51469();
        burst(w, b.jaw.method_19538().method_1031(0, b.jaw.method_17682() / 2, 0),
                class_2398.field_23190, 18);
        // The yaw faces from the spot to the target, in the same atan2(-dx, dz) form placeJaw
        // uses.
        float yaw = (float) Math.toDegrees(Math.atan2(-(t.field_1352 - spot.field_1352), t.field_1350 - spot.field_1350));
        b.jaw.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, yaw, 0);
        b.jaw.method_18799(class_243.field_1353);
        burst(w, spot, class_2398.field_23190, 18);
        sound(p, class_3417.field_14879, 0.8f, 0.6f);
        // busy 40 keeps placeJaw from pulling the jaw back while the bite plays out.
        b.busy = 40;
        // The first bite attempt waits 3 ticks after the teleport.
        later(p.method_5682(), 3, () -> chomp(p, b, target, 10));
    }

    /**
     * True exactly when blink found prey; it picks the busy length below.
     */
    private static boolean chomp0(class_1309 prey) {
        return prey != null;
    }

    /** Teleport the jaw in front of the prey being looked at, or up to eight
     *  blocks ahead without one, then bite any prey. */
    private static void blink(class_3222 p, Body b) {
        class_243 start = p.method_33571();
        class_243 dir = p.method_5828(1f);
        class_3218 w = p.method_51469();
        class_1309 prey = null;
        // A 20-block look ray; 400 is 20 squared, the distance limit.
        class_3966 hit = class_1675.method_18075(p, start,
                start.method_1019(dir.method_1021(20)),
                p.method_5829().method_18804(dir.method_1021(20)).method_1014(1),
                e -> e instanceof class_1309 c && c.method_5805() && CombatArts.eligibleVictim(p, c, false), 400);
        if (hit != null && hit.method_17782() instanceof class_1309 le) {
            prey = le;
        }
        // Without prey, a block on the line stops the jump short of it.
        class_243 dest;
        if (prey != null) {
            // With prey: 2 blocks back along the look direction from its position, raised by half
            // of method_17682.
            dest = prey.method_19538().method_1019(dir.method_1021(-2)).method_1031(0, prey.method_17682() * 0.5, 0);
        } else {
            class_3965 ray = w.method_17742(new class_3959(
                    start, start.method_1019(dir.method_1021(8)),
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, p));
            // Without prey: a miss goes the full 8 blocks, and a block hit stops 1.2 short of the
            // hit point, back toward the player.
            dest = (ray.method_17783() == class_239.class_240.field_1333)
                    ? start.method_1019(dir.method_1021(8)) : ray.method_17784().method_1020(dir.method_1021(1.2));
        }
        burst(w, b.jaw.method_19538().method_1031(0, b.jaw.method_17682() / 2, 0),
                class_2398.field_23190, 30);
        b.jaw.method_5808(dest.field_1352, dest.field_1351, dest.field_1350, p.method_36454(), 0);
        b.jaw.method_18799(class_243.field_1353);
        burst(w, dest, class_2398.field_23190, 30);
        burst(w, dest, class_2398.field_11214, 20);
        sound(p, class_3417.field_14879, 1f, 0.5f);
        // Prey holds the jaw for 40 ticks, an empty jump only 12.
        b.busy = chomp0(prey) ? 40 : 12;
        class_1309 chomp = prey;
        // The bite follows 4 ticks after the jump; the final local chomp lets the lambda capture
        // prey.
        if (chomp != null) later(p.method_5682(), 4, () -> chomp(p, b, chomp, 10));
    }

    /** The flash: makes everything around the lure glow and strips invisibility. */
    private static String flash(class_3222 p, Body b) {
        // Blink runs first so that at below reads the lure after the jump.
        if (b.jaw != null) blink(p, b);
        class_243 at = b.lureAt();   // centered on the lure, after any blink
        class_3218 w = p.method_51469();
        UUID id = p.method_5667();
        int n = 0;
        long now = p.method_5682().method_30002().method_8510();
        List<Ghost> ghosts = GHOSTS.computeIfAbsent(id, k -> new ArrayList<>());
        // The ghost list is reused but cleared, so only this flash's targets stay outlined.
        ghosts.clear();
        // 16 blocks around the lure, up to 16 targets, with no path check, so targets behind walls
        // are included.
        for (class_1309 t : victims(p, at, 16, 16, false)) {
            t.method_6092(new class_1293(class_1294.field_5912, 160, 0, false, false));
            // The effect is removed only when the target has it.
            if (t.method_6059(class_1294.field_5905)) t.method_6016(class_1294.field_5905);
            n++;
            // Each ghost lasts 160 ticks, the same length as the effect just applied.
            ghosts.add(new Ghost(t.method_5667(), now + 160));
        }
        sound(p, class_3417.field_14703, 1f, 1.7f);
        sound(p, class_3417.field_38365, 1f, 0.5f);
        // A flash at the origin, then eight rings expanding out to radius 16.
        burst(w, at, class_2398.field_17909, 1);
        for (int ring = 1; ring <= 8; ring++) {
            int k = ring;
            later(p.method_5682(), k, () -> {
                // Ring k appears at tick k with radius 2k and 18 + 6k points, 24 at k = 1 up to 66
                // at k = 8; even rings use the fixed particle and odd ones the owner's dust.
                double r = k * 2.0;
                int pts = 18 + k * 6;
                for (int i = 0; i < pts; i++) {
                    double a = Math.PI * 2 * i / pts;
                    w.method_14199(k % 2 == 0 ? class_2398.field_11207
                                    : dust(id, 1f),
                            at.field_1352 + Math.cos(a) * r, at.field_1351 - 0.4, at.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            });
        }
        // n counts every victim found, whether or not it had the removed effect.
        return n == 0 ? "The lure flares and nothing hides from it."
                : "The lure flares. " + n + " hidden thing"
                        + (n == 1 ? "" : "s") + " show their shapes.";
    }
}
