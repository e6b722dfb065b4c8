package dev.prince.grimwake.cravings;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1569;
import net.minecraft.class_2170;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_270;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4140;
import net.minecraft.class_5134;
import net.minecraft.class_5354;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

/**
 * Gluttony's Gorge. A share of every hit taken is swallowed: it builds a Gorge
 * gauge and queues temp HP for the gulps in ro.hp. Gorge drains over time, gives a
 * melee bonus (gorge/6), is fed into charge/quake/flood casts as an empower, and is
 * eaten by fresh meals for extra borrowed health. This class also owns the Dinner
 * Bell and the HUD readout scores.
 */
public final class GluttonyGorge implements ModInitializer {

    // ---- tuning ----

    /** swallow % base: constant floor */
    static final float BODY_BASE = 4f;
    /** swallow % per 10 max-HP beyond 20 */
    static final float BODY_PER_10HP = 1f;
    /** swallow % body cap */
    static final float BODY_CAP = 12f;
    /** swallow % per ry.full */
    static final float PER_MEAL = 1.5f;
    /** swallow % meals cap */
    static final float MEAL_CAP = 18f;
    /** swallow % per 5 borrowed HP (ry.bonus is HP x100) */
    static final float PER_5_BORROWED = 1f;
    /** swallow % borrowed cap */
    static final float BORROWED_CAP = 10f;
    /** swallow % cap without the bell (body+meals+borrowed) */
    static final float CAP = 35f;
    /** swallow % added while the Dinner Bell rings */
    static final float BELL_SHARE = 15f;
    /** swallow % ceiling while the bell rings */
    static final float BELL_CAP = 50f;
    /** a single hit swallows at most this fraction of max HP */
    static final float HIT_CAP_OF_MAX = 0.20f;
    /** fraction of the swallowed damage queued as temp HP for ro.hp */
    static final float LINE = 0.30f;
    /** fraction of the passed-through damage that also counts toward Gorge */
    static final float LEAK = 0.25f;

    /** Gorge at which the gauge counts as full */
    static final float GORGE_MAX = 30f;
    /** Gorge per point of melee bonus */
    static final float PER_MELEE = 6f;
    /** melee bonus cap */
    static final float MELEE_MAX = 5f;
    /** empower % per point of Gorge fed into a cast */
    static final float FEED_PCT = 3f;
    /** cast empower cap (0.45 = +45%) */
    static final float EMP_MAX = 0.45f;
    /** Gorge needed for a Ravenous gulp */
    static final float GULP_MIN = 6f;
    /** Gorge spent on each Ravenous gulp */
    static final float GULP_COST = 4f;
    /** most Gorge eaten per meal */
    static final float MEAL_GORGE = 15f;
    /** borrowed % per point of Gorge a meal eats */
    static final float MEAL_PCT = 3f;
    /** bonus borrowed fraction per meal while the bell is ringing */
    static final float MEAL_BELL = 0.25f;
    /** line cap (HP x100) per minute */
    static final int LINE_PER_MIN = 600;
    /** drain delay after a hit, in ticks */
    static final int DRAIN_DELAY = 100;

    /** Dinner Bell active ticks */
    static final int BELL_TICKS = 120;
    /** hard cap on total bell ticks per ring, extensions included */
    static final int BELL_MAX_TICKS = 240;
    /** each gorged meal extends the active bell by 2s */
    static final int BELL_MEAL_TICKS = 40;
    /** Dinner Bell cooldown ticks */
    static final int BELL_CD = 600;
    static final int BELL_RADIUS = 16;
    static final int BELL_MOBS = 24;

    /**
     * A fixed id lets melee() find and remove its own modifier before adding the new one,
     * including one left from an earlier session.
     */
    static final UUID MELEE_ID = UUID.fromString("6c1f0b8e-2f53-4c8e-9b8e-61a7c0e1d201");

    /** entity types the bell never calls */
    static final class_6862<class_1299<?>> KIN =
        class_6862.method_40092(class_7924.field_41266, new class_2960("rykard", "kin"));

    /** command tags that keep a mob from being called */
    static final Set<String> SPARE = Set.of(
        "ro.pet", "ro.steed", "sculk.bonded", "sculk.hound", "ss.leech",
        "ss.phantom", "fr.pet", "fr.thrall", "hx.contract", "hx.familiar",
        "ft.pet", "li.mount", "vb.bound", "ht.pet",
        "grimwake_protected", "grimwake.sinbound", "ry.watched", "ry.held");

    static final Vector3f FLESH = new Vector3f(1.0f, 0.72f, 0.66f);
    static final Vector3f BLOOD = new Vector3f(0.78f, 0.14f, 0.17f);
    static final Vector3f BRASS = new Vector3f(0.91f, 0.63f, 0.23f);

    /** eligibility + grow flags are re-read this often (not every tick) */
    static final int REFRESH = 20;

    /**
     * Per-player state, created lazily and dropped on death or disconnect, which resets Gorge,
     * bell clocks and cast baselines. The -9999 starts make the first comparisons against now read
     * as long past.
     */
    static final class GorgeState {
        float gorge;
        long hurtAt = -9999;
        /** the drain runs once the tick passes this */
        long drainAt;
        /**
         * One Gorge spend per tick.
         */
        long spentAt = -1;            // tick of the last melee Gorge spend
        long refreshAt = -9999;
        long fxAt = -9999;            // swallow effect rate limit
        long lineWindow = -9999;
        int lined;
        int pendingLine;
        boolean eligible;
        boolean small;
        /**
         * Stays false until casts() has recorded the clocks.
         */
        boolean seen;                 // baseline casting clocks captured
        int full;
        int bonus;
        long bellEnd;
        long bellReady;
        long bellStart = -9999;
        /**
         * Mob UUIDs snapshotted on the ring and re-taunted while it rings.
         */
        final Set<UUID> taunted = new HashSet<>();
        // snapshot of the cast clocks as last seen (a change = a cast fired)
        long tSeen, qSeen, fSeen;
        int coolSeen;
        /**
         * Mirrors ry.due0 to ry.due11; every loop over the slots runs to 12.
         */
        final long[] due = new long[12];
        // feed-empower buffs
        float chargeEmp, quakeEmp, floodEmp, lastEmp;
        long chargeUntil, quakeUntil, floodUntil;
        // the melee bonus currently applied (to avoid rewriting it every tick)
        float melee = -1;
        boolean fullCued;
        /**
         * null forces one grant or revoke on the first tick after the state is created.
         */
        Boolean granted;              // dinner_bell power grant state
        public float gorgeScale = 30f; // high-water mark for the HUD bar ceiling
    }

    /**
     * One entry per player UUID, added by state() and fresh() and removed by the death and
     * disconnect hooks.
     */
    static final Map<UUID, GorgeState> states = new HashMap<>();

    // ---- scoreboard helpers ----

    static int score(class_3222 p, String obj) {
        // A missing objective or missing score reads as 0, the same as a stored 0.
        class_2995 sb = p.method_5682().method_3845();
        class_266 o = sb.method_1165(obj);
        if (o == null || !sb.method_1183(p.method_5820(), o)) return 0;
        return sb.method_1180(p.method_5820(), o).method_1126();
    }

    static void put(class_3222 p, String obj, int val) {
        class_2995 sb = p.method_5682().method_3845();
        class_266 o = sb.method_1165(obj);
        // The objective is created on first write, with its name as display text.
        if (o == null) {
            o = sb.method_1168(obj, class_274.field_1468, class_2561.method_43470(obj),
                class_274.class_275.field_1472);
        }
        class_267 sc = sb.method_1180(p.method_5820(), o);
        if (sc.method_1126() != val) sc.method_1128(val);   // skip no-op writes
    }

    static void run(class_3222 player, String cmd) {
        MinecraftServer ms = player.method_5682();
        // Runs cmd with a source taken from the player; used for the power, resource and
        // rykard:tick commands.
        ms.method_3734().method_44252(
            player.method_5671().method_9206(4).method_9217(), cmd);
    }

    static long now(MinecraftServer ms) { return ms.method_30002().method_8510(); }

    static GorgeState state(class_3222 p) {
        GorgeState st = states.computeIfAbsent(p.method_5667(), k -> new GorgeState());
        long now = now(p.method_5682());
        // Re-read the live flags every tick while ineligible/shrunk, otherwise
        // every REFRESH ticks.
        if (now - st.refreshAt >= REFRESH || now < st.refreshAt
            || !st.eligible || st.small) {
            refresh(p, st, now);
        }
        return st;
    }

    /** Re-reads the flags before returning the state. */
    static GorgeState fresh(class_3222 p) {
        GorgeState st = states.computeIfAbsent(p.method_5667(), k -> new GorgeState());
        refresh(p, st, now(p.method_5682()));
        return st;
    }

    static void refresh(class_3222 p, GorgeState st, long now) {
        st.refreshAt = now;
        st.eligible = GluttonyCravings.eligible(p);
        st.small = score(p, "ry.small") == 1;
        // The clamp to 12 matches the 12 gulp slots; 12 meals times 1.5 is exactly MEAL_CAP.
        st.full = Math.max(0, Math.min(12, score(p, "ry.full")));
        // A negative ry.bonus counts as 0.
        st.bonus = Math.max(0, score(p, "ry.bonus"));
    }

    /** Only awakened Gluttony is in the system at all. */
    static boolean active(GorgeState st) {
        return st.eligible && !st.small;
    }

    static float share(class_3222 p, GorgeState st, long now) {
        // For example, method_6063() at 60 gives body 4 + 40/10 = 8; at 100 or more it stays at
        // the cap of 12.
        float body = Math.min(BODY_CAP, BODY_BASE
            + Math.max(0f, p.method_6063() - 20f) / 10f * BODY_PER_10HP);
        float meals = Math.min(MEAL_CAP, st.full * PER_MEAL);
        // bonus 2500 (25 HP) gives 5%; the cap of 10% is reached at 5000.
        float borrowed = Math.min(BORROWED_CAP, st.bonus / 100f / 5f * PER_5_BORROWED);
        float pct = body + meals + borrowed;
        boolean ringing = now < st.bellEnd;
        // For example, body 8 + meals 18 + borrowed 10 = 36 is capped to 35; while ringing 51 is
        // capped to 50.
        return ringing ? Math.min(BELL_CAP, pct + BELL_SHARE) : Math.min(CAP, pct);
    }

    /** % of each hit taken that is swallowed right now (0 when not gluttony). */
    public static float sharePct(class_3222 p) {
        GorgeState st = fresh(p);
        return active(st) ? share(p, st, now(p.method_5682())) : 0f;
    }

    /** Current Gorge (0 when the player is not tracked). */
    public static float gorge(class_3222 p) {
        GorgeState st = states.get(p.method_5667());
        return st == null ? 0f : st.gorge;
    }

    /** TEST-ONLY: set Gorge directly. */
    public static void setGorgeForTests(class_3222 p, float value) {
        // Also restarts hurtAt, so drain timing counts from this tick.
        state(p).gorge = Math.max(0f, Math.min(Float.MAX_VALUE, value));
        state(p).hurtAt = now(p.method_5682());
    }

    /** Current melee bonus damage from Gorge (gorge/6). */
    public static float meleeBonus(class_3222 p) {
        GorgeState st = states.get(p.method_5667());
        return st == null ? 0f : Math.min(MELEE_MAX, st.gorge / PER_MELEE);
    }

    /** Empower fraction the last Gorge feed added. */
    public static float lastEmpower(class_3222 p) {
        GorgeState st = states.get(p.method_5667());
        return st == null ? 0f : st.lastEmp;
    }

    /** Dinner Bell ringing right now. */
    public static boolean ringing(class_3222 p) {
        GorgeState st = states.get(p.method_5667());
        return st != null && now(p.method_5682()) < st.bellEnd;
    }

    /**
     * The swallow % as parts:
     * {@code {body, meals, borrowed, bellShare, total, cap}}. Re-reads the flags first.
     */
    public static float[] breakdown(class_3222 p) {
        GorgeState st = fresh(p);
        long now = now(p.method_5682());
        // Keeps the six-entry shape when inactive.
        if (!active(st)) return new float[] {0f, 0f, 0f, 0f, 0f, CAP};
        float body = Math.min(BODY_CAP, BODY_BASE
            + Math.max(0f, p.method_6063() - 20f) / 10f * BODY_PER_10HP);
        float meals = Math.min(MEAL_CAP, st.full * PER_MEAL);
        float borrowed = Math.min(BORROWED_CAP, st.bonus / 100f / 5f * PER_5_BORROWED);
        boolean ringing = now < st.bellEnd;
        // total is share(), so it can be lower than the sum of the parts when a cap applies.
        return new float[] {body, meals, borrowed, ringing ? BELL_SHARE : 0f,
            share(p, st, now), ringing ? BELL_CAP : CAP};
    }

    /**
     * Damage-taken hook: returns the damage that passes through. The swallowed slice
     * feeds Gorge and is queued as temp HP. Own damage and the excluded damage types
     * pass through whole.
     */
    public static float absorb(class_3222 p, class_1282 source, float amount) {
        // Zero or negative damage passes unchanged and builds nothing.
        if (amount <= 0f) return amount;
        if (source.method_48789(class_8103.field_42242)) return amount;
        if (source.method_49708(class_8111.field_42343)) return amount;
        // Hits whose source is the player pass whole and feed nothing.
        if (source.method_5529() == p) return amount;          // never eat your own damage
        GorgeState st = fresh(p);
        if (!active(st)) return amount;
        long now = now(p.method_5682());
        // For example, 20 damage at a 35% share eats 7. If method_6063() is 20 the cap is 4, so 16
        // passes through.
        float eaten = amount * share(p, st, now) / 100f;
        float cap = p.method_6063() * HIT_CAP_OF_MAX;
        if (eaten > cap) eaten = cap;
        float gliding = amount - eaten;                         // the rest comes to you

        // ---- Gorge: the swallowed slice plus LEAK of what passes through,
        //      capped at GORGE_MAX.
        float before = st.gorge;
        st.gorge = Math.min(GORGE_MAX, st.gorge + eaten + gliding * LEAK);
        // gorgeScale only ever rises while the state lives. The HUD ceiling is also floored at 30
        // below.
        st.gorgeScale = Math.max(st.gorgeScale, st.gorge);      // feeds the HUD high-water
        st.hurtAt = now;
        st.drainAt = now + DRAIN_DELAY;

        // LINE of the swallowed slice, in HP x100, queued for ro.hp
        st.pendingLine += Math.round(eaten * LINE * 100f);
        class_3218 sw = p.method_51469();
        // The swallow effect plays at most once per 10 ticks, and only when at least 0.5 was
        // eaten.
        if (eaten >= 0.5f && now - st.fxAt >= 10) {
            st.fxAt = now;
            sw.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_20614,
                class_3419.field_15248, 0.55f, 0.55f + p.method_6051().method_43057() * 0.1f);
            sw.method_14199(new class_2390(FLESH, 1.3f), p.method_23317(),
                p.method_23323(0.5), p.method_23321(), 6 + (int) Math.min(10f, eaten * 2f),
                p.method_17681() * 0.35, p.method_17682() * 0.2, p.method_17681() * 0.35, 0.0);
        }
        // full edge: the first crossing of full cues ONCE
        if (before < GORGE_MAX && st.gorge >= GORGE_MAX && !st.fullCued) {
            st.fullCued = true;
            sw.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_23673, class_3419.field_15248, 0.9f, 0.7f);
            p.method_7353(class_2561.method_43470("GORGE FULL")
                .method_27694(st2 -> st2.method_36139(0xE0504A).method_10982(true))
                .method_10852(class_2561.method_43470("  +" + (int) MELEE_MAX
                    + " melee, your next charge or flood hits +" + (int) (EMP_MAX * 100) + "%")
                    .method_27694(st2 -> st2.method_36139(0xD9D2BE).method_10982(false))), true);
        }
        return gliding;
    }

    // ---- melee: a direct hit spends Gorge for its melee bonus ----

    /**
     * Damage-dealt hook. A direct hit spends Gorge (the bonus itself rides the
     * attribute); other hits are raised by an active cast empower.
     */
    public static float hit(class_3222 attacker, class_1309 victim,
                            class_1282 source, float amount) {
        // Hits on yourself, and zero or negative damage, pass unchanged.
        if (victim == attacker || amount <= 0f) return amount;
        GorgeState st = states.get(attacker.method_5667());
        // Uses states.get, so no entry is created and the flags are not re-read here.
        if (st == null || !active(st)) return amount;
        long now = now(attacker.method_5682());
        // ---- melee ----
        boolean melee = true;
        if (melee && source.method_5526() == attacker) {
            // spentAt allows one spend per tick, so hitting several victims in one tick spends
            // Gorge only once.
            if (st.gorge >= 1f && st.spentAt != now) {
                st.spentAt = now;
                // The bonus is read before the spend, matching the modifier already applied this
                // tick.
                float bonus = Math.min(MELEE_MAX, st.gorge / PER_MELEE);
                st.gorge -= 1f;
                // For example, 20 Gorge leaves 16, and the melee bonus drops from 3.33 to 2.67.
                st.gorge = (st.gorge + 1f) * 0.8f;            // -20% of your gauge, instantly
                if (st.gorge < GORGE_MAX) st.fullCued = false;
                if (bonus >= 0.5f) {
                    attacker.method_51469().method_14199(
                        new class_2390(BLOOD, 1.1f), victim.method_23317(),
                        victim.method_23323(0.6), victim.method_23321(), 4 + (int) (bonus * 2f),
                        victim.method_17681() * 0.3, victim.method_17682() * 0.2,
                        victim.method_17681() * 0.3, 0.0);
                }
            }
            // Direct hits keep their amount; the bonus comes from the attribute modifier.
            return amount;
        }

        // ---- cast surge: a fresh charge/quake/flood multiplies damage by its
        //      fed empower ----
        casts(attacker, st, now);
        float surge = 0f;
        Set<String> trk = attacker.method_5752();
        // The checks are tried in this order: charger, then flooder, then gt.actor. Only one
        // empower applies per hit.
        if (trk.contains("ry.charger") && now <= st.chargeUntil) surge = st.chargeEmp;
        else if (trk.contains("ry.flooder") && now <= st.floodUntil) surge = st.floodEmp;
        else if (trk.contains("gt.actor") && now <= st.quakeUntil) surge = st.quakeEmp;
        // Damage matching this tag is not surged.
        if (surge > 0f && !source.method_48789(class_8103.field_42242)) {
            attacker.method_51469().method_14199(new class_2390(BLOOD, 1.4f),
                victim.method_23317(), victim.method_23323(0.5), victim.method_23321(), 8,
                victim.method_17681() * 0.35, victim.method_17682() * 0.25, victim.method_17681() * 0.35, 0.0);
            // For example, a 0.45 surge turns 10 damage into 14.5.
            return amount * (1f + surge);
        }
        return amount;
    }

    /**
     * Cast-clock change detector: a changed clock that lies in the future is a
     * fresh cast, which gets fed Gorge.
     */
    static void casts(class_3222 p, GorgeState st, long now) {
        long tu = score(p, "ry.tuntil");
        long qu = score(p, "ry.quakeuntil");
        long fu = score(p, "ry.flooduntil");
        // The first pass only records the clocks, so casts already running when tracking starts
        // are not fed.
        if (!st.seen) {                       // baseline: nothing already in flight surges
            st.tSeen = tu; st.qSeen = qu; st.fSeen = fu;
            st.coolSeen = score(p, "ry.cool");
            for (int i = 0; i < 12; i++) st.due[i] = score(p, "ry.due" + i);
            st.seen = true;
            return;
        }
        // A clock that changed but lies in the past only updates the snapshot. It is not fed.
        if (tu != st.tSeen) { st.tSeen = tu;
            // The empower windows are 24 ticks for charge, 220 for quake and 60 for flood.
            if (tu > now) { st.chargeEmp = feed(p, st, "BOAR CHARGE"); st.chargeUntil = now + 24; } }
        if (qu != st.qSeen) { st.qSeen = qu;
            if (qu > now) { st.quakeEmp = feed(p, st, "QUAKE"); st.quakeUntil = now + 220; } }
        if (fu != st.fSeen) { st.fSeen = fu;
            if (fu > now) { st.floodEmp = feed(p, st, "BILE FLOOD"); st.floodUntil = now + 60; } }
    }

    /** Feed a cast: ceil(gorge/2) up to your whole gorge, 3% empower each. */
    static float feed(class_3222 p, GorgeState st, String spell) {
        if (st.gorge < 1f) { st.lastEmp = 0f; return 0f; }
        // For example, 7 Gorge feeds ceil(3.5) = 4, leaves 3 and empowers 12%.
        float feedAmt = Math.min(st.gorge, (float) Math.ceil(st.gorge / 2f));
        st.gorge -= feedAmt;                                   // half the gauge goes into the cast
        st.fullCued = false;                                    // out of full
        // 15 fed Gorge gives 45% = EMP_MAX, so the cap only bites when more than 30 Gorge is fed.
        float emp = Math.min(EMP_MAX, feedAmt * FEED_PCT / 100f);
        st.lastEmp = emp;
        class_3218 sw = p.method_51469();
        sw.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_22257,
            class_3419.field_15248, 0.8f, 0.55f);
        sw.method_14199(new class_2390(BLOOD, 1.6f), p.method_23317(),
            p.method_23323(0.5), p.method_23321(), 18, p.method_17681() * 0.4, p.method_17682() * 0.3,
            p.method_17681() * 0.4, 0.0);
        p.method_7353(class_2561.method_43470("GORGE ")
            .method_27694(st2 -> st2.method_36139(0xE0504A).method_10982(true))
            .method_10852(class_2561.method_43470(spell + " +" + Math.round(emp * 100f) + "%")
                .method_27694(st2 -> st2.method_36139(0xF1DEDE).method_10982(false))), true);
        return emp;
    }

    // ---- stomach: fresh gulps become meals, and Ravenous trades Gorge for a
    //      faster gulp ----

    /** Detects fresh gulps (meals) and the Ravenous gulp. */
    static void stomach(class_3222 p, GorgeState st, long now) {
        boolean meal = false;
        for (int i = 0; i < 12; i++) {
            long d = score(p, "ry.due" + i);
            if (d != st.due[i]) {
                // A new meal needs a due clock that rose, lies in the future, and a slot still
                // holding ry.hp above 0. A lowered or cleared clock only updates the snapshot.
                boolean nu = d > st.due[i] && d > now && score(p, "ry.hp" + i) > 0;
                st.due[i] = d;
                // The |= operator always evaluates meal(...), so every changed slot is digested in
                // the same pass.
                if (nu) meal |= meal(p, st, i, now);
            }
        }
        // Ravenous: a rising ry.cool while holding a victim spends Gorge to speed the gulp
        int cool = score(p, "ry.cool");
        // Fires on a rising ry.cool of at least 36. GULP_MIN 6 against a cost of 4 always leaves
        // at least 2 Gorge.
        if (cool > st.coolSeen && cool >= 36 && st.gorge >= GULP_MIN && holding(p)) {
            st.gorge -= GULP_COST;
            st.fullCued = false;
            run(p, "resource change @s rykard:kit_hold -10");
            p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_22258, class_3419.field_15248, 0.8f, 0.5f);
            p.method_7353(class_2561.method_43470("RAVENOUS ")
                .method_27694(st2 -> st2.method_36139(0xE0504A).method_10982(true))
                .method_10852(class_2561.method_43470("gulp in half a second (-" + (int) GULP_COST + " Gorge)")
                    .method_27694(st2 -> st2.method_36139(0xF1DEDE).method_10982(false))), true);
        }
        // The snapshot is updated every pass, so only a rise from one pass to the next triggers.
        st.coolSeen = cool;
        // The tick function runs once after all slots, not once per meal.
        if (meal) run(p, "function rykard:tick"); // run the tick function right away
    }

    static boolean holding(class_3222 p) {
        // The player holds a victim when some entity tagged ry.held within 8 blocks has a
        // ry.howner score equal to this player's ro.id.
        int me = score(p, "ro.id");
        class_2995 sb = p.method_5682().method_3845();
        class_266 ho = sb.method_1165("ry.howner");
        if (ho == null) return false;
        for (class_1309 h : p.method_51469().method_8390(class_1309.class,
            p.method_5829().method_1014(8.0), e -> e.method_5752().contains("ry.held"))) {
            if (sb.method_1183(h.method_5820(), ho)
                && sb.method_1180(h.method_5820(), ho).method_1126() == me) return true;
        }
        return false;
    }

    static boolean meal(class_3222 p, GorgeState st, int i, long now) {
        boolean bell = now < st.bellEnd;
        // Only whole Gorge is eaten, at most 15. For example, 12.7 Gorge eats 12 for 36%; with the
        // bell that is 61%, and ry.hp 800 gains 488.
        float gorge = Math.min(MEAL_GORGE, (float) Math.floor(st.gorge));
        float add = gorge * MEAL_PCT / 100f + (bell ? MEAL_BELL : 0f);
        if (bell) { // each meal buys 2s of bell
            // The extension is capped at bellStart + BELL_MAX_TICKS (12s after the ring). It is
            // applied before the add and pmeal checks, so a bell meal that ends up adding nothing
            // still extends the bell.
            st.bellEnd = Math.min(st.bellStart + BELL_MAX_TICKS, st.bellEnd + BELL_MEAL_TICKS);
        }
        // Written as !(add > 0f) so a NaN add also counts as nothing to digest.
        if (!(add > 0f)) return false;   // no Gorge, no Bell = nothing to digest
        int hp = score(p, "ry.hp" + i);
        int pmeal = Math.round(hp * add);
        // A small ry.hp can round the boost to 0. Gorge is then not spent.
        if (pmeal <= 0) return false;
        st.gorge -= gorge;
        st.fullCued = false;                                    // out of full
        put(p, "ry.hp" + i, hp + pmeal);
        class_3218 sw = p.method_51469();
        sw.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_19149,
            class_3419.field_15248, 1.0f, 0.55f);
        sw.method_14199(new class_2390(BLOOD, 1.5f), p.method_23317(),
            p.method_23323(0.55), p.method_23321(), 14, p.method_17681() * 0.35,
            p.method_17682() * 0.25, p.method_17681() * 0.35, 0.0);
        String via = gorge > 0f && bell ? "Gorge and the Dinner Bell"
            : gorge > 0f ? ((int) gorge + " Gorge") : "the Dinner Bell";
        p.method_7353(class_2561.method_43470("GORGED MEAL ")
            .method_27694(st2 -> st2.method_36139(0xE0504A).method_10982(true))
            .method_10852(class_2561.method_43470("+" + Math.round(add * 100f) + "% borrowed health ("
                + String.format(Locale.ROOT, "+%.1f HP", pmeal / 100f)
                + ", " + via + ")")
                .method_27694(st2 -> st2.method_36139(0xF1DEDE).method_10982(false))), false);
        return true;
    }

    /**
     * Moves the queued line HP into the gulp due last that still carries borrowed
     * health, at most LINE_PER_MIN per minute.
     */
    static boolean line(class_3222 p, GorgeState st, long now) {
        // Below 10 (0.1 HP) the queue is kept and keeps growing.
        if (st.pendingLine < 10) return false;
        // A 1200-tick window (one minute) starts fresh, also when the clock moved backwards.
        if (now - st.lineWindow >= 1200 || now < st.lineWindow) {
            st.lineWindow = now;
            st.lined = 0;
        }
        int room = LINE_PER_MIN - st.lined;
        int add = Math.min(room, st.pendingLine);
        // The whole queue is cleared here. Anything over the minute's room is dropped, and so is
        // everything when no slot qualifies below.
        st.pendingLine = 0;                         // anything over the cap is dropped
        if (add <= 0) return false;
        // route to the gulp due last that still carries borrowed health
        int best = -1;
        // Starting at now means only gulps due in the future can receive line HP.
        long bestD = now;
        for (int i = 0; i < 12; i++) {
            long d = score(p, "ry.due" + i);
            if (d > bestD && score(p, "ry.hp" + i) > 0) { best = i; bestD = d; }
        }
        if (best < 0) return false;
        put(p, "ry.hp" + best, score(p, "ry.hp" + best) + add);
        st.lined += add;
        return true;
    }

    // ---- Dinner Bell (/dinnerbell and the bell power) ----

    /** Ring it. "" on success, else a reason token the caller can chat. */
    public static String bell(class_3222 p) {
        GorgeState st = fresh(p);
        if (!st.eligible) return "ONLY GLUTTONY";
        if (st.small) {
            p.method_7353(class_2561.method_43470("Fight to awaken your true form first.")
                .method_27694(s -> s.method_36139(0xBE798B)), false);
            return "SHRUNK";
        }
        long now = now(p.method_5682());
        if (now < st.bellReady) {
            // Rounds up to whole seconds: 21 ticks left shows 2s.
            long left = (st.bellReady - now + 19) / 20;
            p.method_7353(class_2561.method_43470("DINNER BELL ")
                .method_27694(s -> s.method_36139(0xE7A13B).method_10982(true))
                .method_10852(class_2561.method_43470("rests " + left + "s").method_27694(s -> s.method_36139(0xBE798B).method_10982(false))), true);
            return "RESTS " + left + "s";
        }
        st.bellStart = now;
        st.bellEnd = now + BELL_TICKS;
        // The cooldown runs from the ring, 600 ticks = 30s, not from the end of the bell.
        st.bellReady = now + BELL_CD;
        // Cleared each ring, so mobs from an earlier ring are not taunted again.
        st.taunted.clear();
        int n = taunt(p, st, true);            // first ring snapshots who answered

        class_3218 sw = p.method_51469();
        double x = p.method_23317(), y = p.method_23318(), z = p.method_23321();
        sw.method_43128(null, x, y, z, class_3417.field_17265, class_3419.field_15248, 2.0f, 0.5f);
        sw.method_43128(null, x, y, z, class_3417.field_19167, class_3419.field_15248, 1.2f, 0.6f);
        sw.method_43128(null, x, y, z, class_3417.field_14733, class_3419.field_15248, 1.1f, 0.75f);
        sw.method_43128(null, x, y, z, class_3417.field_23673, class_3419.field_15248, 1.0f, 0.6f);
        sw.method_14199(class_2398.field_11224, x, p.method_23318() + p.method_17682() + 0.4, z,
            5, p.method_17681() * 0.4, 0.25, p.method_17681() * 0.4, 1.0);

        sw.method_14199(new class_2390(BRASS, 2.0f), x, p.method_23323(0.6), z, 30,
            p.method_17681() * 0.5, p.method_17682() * 0.3, p.method_17681() * 0.5, 0.0);
        p.method_7353(class_2561.method_43470("DINNER BELL! ")
            .method_27694(s -> s.method_36139(0xE7A13B).method_10982(true))
            .method_10852(class_2561.method_43470(n == 0 ? "nothing came to eat"
                : n + (n == 1 ? " creature comes" : " creatures come") + " to the table, swallow +"
                + (int) BELL_SHARE + "%")
                .method_27694(s -> s.method_36139(0xF1DEDE).method_10982(false))), true);
        return "";
    }

    /** A living monster that is not kin, not tamed, not on the ry.kin team and not spared by tag. */
    static boolean tauntable(class_3222 p, class_1308 m) {
        if (!m.method_5805() || !(m instanceof class_1569)) return false;
        if (m.method_5864().method_20210(KIN)) return false;
        if (m instanceof class_1321 t && t.method_6181()) return false;
        class_270 team = m.method_5781();
        if (team != null && "ry.kin".equals(team.method_1197())) return false;
        for (String t : m.method_5752())
            if (SPARE.contains(t)) return false;
        return true;
    }

    /** Call snapshot/taunt pass. first: snapshot the nearest callable mobs in range. */
    static int taunt(class_3222 p, GorgeState st, boolean first) {
        class_3218 sw = p.method_51469();
        if (first) {
            // The box is inflated by 16. The squared-distance test (256 = 16 * 16) then trims its
            // corners to a radius of 16.
            List<class_1308> near = sw.method_8390(class_1308.class,
                p.method_5829().method_1014(BELL_RADIUS),
                m -> m.method_5858(p) <= 256 && tauntable(p, m));
            // Nearest first, so the 24-mob cap keeps the closest ones.
            near.sort(Comparator.comparingDouble(m -> m.method_5858(p)));
            for (int i = 0; i < near.size() && i < BELL_MOBS; i++) st.taunted.add(near.get(i).method_5667());
        }
        int n = 0;
        for (UUID id : st.taunted) {
            if (!(sw.method_14190(id) instanceof class_1308 m) || !m.method_5805()
                || m.method_5858(p) > 24 * 24) continue;
            n++;
            // The target is only set when it differs, so the mob's current target is not reset
            // each pass.
            if (m.method_5968() != p) m.method_5980(p);              // re-aggro (survives retargeting)
            if (m.method_18868().method_18896(class_4140.field_22355))
                m.method_18868().method_24525(class_4140.field_22355, p, BELL_TICKS);
            if (m instanceof class_5354 angry) {
                angry.method_29513(p.method_5667());                  // angerable mobs stay angry at you
                angry.method_29514(120);
            }
            sw.method_14199(class_2398.field_11231, m.method_23317(),
                m.method_23318() + m.method_17682() + 0.35, m.method_23321(), first ? 3 : 1, 0.2, 0.1, 0.2, 0.0);
        }
        return n;
    }

    /** Bell visuals while it rings, and a re-taunt every 10 ticks. */
    static void bellFx(class_3222 p, GorgeState st, long now) {
        class_3218 sw = p.method_51469();
        long age = now - st.bellStart;
        // expanding brass ring over the first 10 ticks
        if (age <= 10 && age % 2 == 0) {
            // The radius grows from 1.5 at age 0 to 16 at age 10. The point count grows from 21 to
            // 94.
            double r = 1.5 + age * 1.45;
            int pts = (int) (14.0 + r * 5.0);
            class_2390 dust = new class_2390(BRASS, 1.8f);
            for (int i = 0; i < pts; i++) {
                double a = 2 * Math.PI * i / pts;
                sw.method_14199(dust, p.method_23317() + Math.cos(a) * r, p.method_23318() + 0.2,
                    p.method_23321() + Math.sin(a) * r, 1, 0.0, 0.05, 0.0, 0.0);
            }
        }
        if (age > 10 && now % 5 == 0) sw.method_14199(new class_2390(BRASS, 1.1f),
            p.method_23317(), p.method_23323(0.55), p.method_23321(), 3,
            p.method_17681() * 0.45, p.method_17682() * 0.25, p.method_17681() * 0.45, 0.0);
        // Age 0 is skipped because bell() already taunted on the ring tick. Re-taunts fall on ages
        // 10, 20 and so on.
        if (age > 0 && age % 10 == 0) taunt(p, st, false);
    }

    // ---- the tick: decay, casts, meals and the HUD readouts ----

    static void tick(MinecraftServer ms) {
        long now = now(ms);
        for (class_3222 p : ms.method_3760().method_14571()) {
            try { tickPlayer(p, now); }
            catch (RuntimeException ignored) { /* one player's failure does not stop the others */ }
        }
    }

    static void tickPlayer(class_3222 p, long now) {
        GorgeState st = state(p);
        // grant the bell powers exactly while eligible
        if (st.granted == null || st.granted != st.eligible) {
            st.granted = st.eligible;
            run(p, (st.eligible ? "power grant" : "power revoke")
                + " @s rykard:dinner_bell grimwake:gluttony_bell");
        }
        if (!st.eligible) {
            // Removes the melee modifier once eligibility is lost.
            if (st.melee != 0f) melee(p, st, 0f);
            // clear the HUD readouts so no stale Gorge numbers stay shown
            if (now % 200 == 0) clearHud(p);
            return;
        }
        // Dead players are skipped; their state is removed by the death hook.
        if (!p.method_5805()) return;

        // Clocks are watched every tick so no cast change is missed between hits.
        casts(p, st, now);               // cast watcher keeps the clocks current, always

        // stomach every other tick, the line once a second
        if (now % 2 == 0) stomach(p, st, now);
        if (now % 20 == 0 && line(p, st, now)) run(p, "function rykard:tick"); // slow HP into ro.hp

        // the drain: once the delay after the last hit has passed, 1 Gorge a second
        if (now > st.drainAt && now - st.hurtAt >= 0 && st.gorge > 0f) {
            st.gorge = Math.max(0f, st.gorge - 1f);
            st.drainAt = now + 20;
            st.fullCued = false;
        }

        if (now < st.bellEnd) bellFx(p, st, now);          // ring + taunt

        // melee bonus: Gorge/6 (max 5), off while shrunk
        melee(p, st, st.small ? 0f : Math.min(MELEE_MAX, st.gorge / PER_MELEE));

        // the readouts: cheap ints, written only while eligible, every 5 ticks
        if (now % 5 == 0) {
            put(p, "gt.swallow", Math.round(active(st) ? share(p, st, now) : 0f));
            // Stored in tenths: 23.4 Gorge is written as 234.
            put(p, "gt.gorge", Math.round(st.gorge * 10f));
            // Never below 30, so the HUD bar ceiling is at least GORGE_MAX.
            put(p, "gt.gorgemax", Math.max(Math.round(st.gorgeScale), 30));
            put(p, "gt.gmelee", Math.round(Math.min(MELEE_MAX, st.gorge / PER_MELEE) * 10f));
            // Clamped to the int range that a score can hold.
            put(p, "gt.bellend", (int) Math.min(Integer.MAX_VALUE, st.bellEnd));
            put(p, "gt.bellcd", (int) Math.min(Integer.MAX_VALUE, st.bellReady));
            put(p, "gt.gempow", Math.round(st.lastEmp * 100f));
        }

        // one-time hint
        if (score(p, "gt.bellhint") == 0) {
            put(p, "gt.bellhint", 1);
            p.method_7353(class_2561.method_43470("NEW FOR GLUTTONY: ")
                .method_27694(s -> s.method_36139(0xE7A13B).method_10982(true))
                .method_10852(class_2561.method_43470(
                    "you swallow part of every hit and it builds Gorge (melee, charge, flood, meals)."
                    + " Keys: Secondary sprays Vile Bile, Sneak + Secondary opens your menu,"
                    + " \"03. Ability 3 (Tertiary)\" shrinks you and Sneak + Ability 3 rings the"
                    + " Dinner Bell (Controls > Grimwake Reborn, unbound until you set it;"
                    + " /dinnerbell works too). Your HUD and the menu's GORGE page show it all.")
                    .method_27694(s -> s.method_36139(0xF1DEDE).method_10982(false))), false);
        }
    }

    /** Zeroes the HUD readouts after eligibility is lost. */
    static void clearHud(class_3222 p) {
        // already cleared: skip the writes
        if (score(p, "gt.gorgemax") == 0) return;
        put(p, "gt.swallow", 0);
        put(p, "gt.gorge", 0);
        put(p, "gt.gorgemax", 0);
        put(p, "gt.gmelee", 0);
    }

    /** Sync the live melee bonus (only rewrites when it meaningfully moves). */
    static void melee(class_3222 p, GorgeState st, float bonus) {
        // Changes under 0.05 are skipped. A drop to exactly 0 from a non-zero bonus always writes,
        // so the modifier is removed.
        if (Math.abs(bonus - st.melee) < 0.05f && (bonus != 0f || st.melee == 0f)) return;
        class_1324 inst = p.method_5996(class_5134.field_23721);
        if (inst == null) return;
        // The old modifier is removed first, so at most one MELEE_ID modifier is present.
        inst.method_6200(MELEE_ID);
        if (bonus > 0f) {
            inst.method_26835(new class_1322(MELEE_ID,
                "gluttony_gorge", bonus, class_1322.class_1323.field_6328));
        }
        st.melee = bonus;
    }

    @Override
    public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(GluttonyGorge::tick);
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Gorge, bell timers and cast baselines do not survive death.
            if (entity instanceof class_3222 p) states.remove(p.method_5667());
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            states.remove(handler.field_14140.method_5667()));
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
            dispatcher.register(class_2170.method_9247("dinnerbell")
                .executes(ctx -> {
                    // A source that is not a player gets 0.
                    class_3222 p = ctx.getSource().method_44023();
                    if (p == null) return 0;
                    String r = bell(p);
                    // Other failure reasons were already sent to chat by bell().
                    if ("ONLY GLUTTONY".equals(r))
                        p.method_7353(class_2561.method_43470("Only the Gluttony origin can ring the Dinner Bell.")
                            .method_27694(s -> s.method_36139(0xE7A13B)), false);
                    // 1 on success, 0 on any refusal.
                    return r.isEmpty() ? 1 : 0;
                })));
    }
}
