/*
 * Runs the server side of a per-player eye companion that damages nearby foes on a beat, runs a
 * paid "gaze" started through gaze(), shows moods after heavy hits and kills, sometimes visits
 * newly met players, and catches incoming projectiles. Modes requested on the MODE channel land in
 * BY. From there the END_SERVER_TICK handler runs guard every tick and think every STEP ticks for
 * each wearer, and both read and change that player's Brain in MIND. Clients learn everything
 * through small packets: mode and theme on MODES, shown state on STATE, beams on LASER, flashes on
 * PULSE and guard events on GUARD. In mode 2 most effects reach every player tracking the owner;
 * otherwise they reach only the owner.
 */
package dev.prince.grimwake.cthulhu.companion;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.abyssbalance.AbyssEconomy;
import dev.prince.grimwake.cthulhu.CthulhuAllies;
import dev.prince.grimwake.cthulhu.CthulhuConfig;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;
import dev.prince.grimwake.cthulhu.CthulhuStore;
import dev.prince.grimwake.cthulhu.abilities.CthAim;
import dev.prince.grimwake.cthulhu.abilities.CthulhuAbilities;
import dev.prince.grimwake.cthulhu.charm.CharmArmor;
import dev.prince.grimwake.cthulhu.charm.CharmTide;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1536;
import net.minecraft.class_1542;
import net.minecraft.class_1545;
import net.minecraft.class_1569;
import net.minecraft.class_1571;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1668;
import net.minecraft.class_1670;
import net.minecraft.class_1671;
import net.minecraft.class_1673;
import net.minecraft.class_1676;
import net.minecraft.class_1677;
import net.minecraft.class_1679;
import net.minecraft.class_1680;
import net.minecraft.class_1681;
import net.minecraft.class_1682;
import net.minecraft.class_1683;
import net.minecraft.class_1684;
import net.minecraft.class_1685;
import net.minecraft.class_1686;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1811;
import net.minecraft.class_1835;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_2767;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * All state is static and keyed by player UUID. onInitialize wires the packet receivers,
 * connection events, damage and death hooks, and the tick handler.
 */
public final class EyeCompanionServer implements ModInitializer {

    /**
     * Client-to-server channel carrying one mode byte, clamped to 0..2 on receipt.
     */
    public static final class_2960 MODE = new class_2960("grimwake_reborn", "eye_mode");

    /**
     * Server-to-client channel: a varint count, then one (UUID, mode byte, theme byte) record per
     * wearer. JOIN sends the full map, and broadcast sends one-record updates.
     */
    public static final class_2960 MODES = new class_2960("grimwake_reborn", "eye_modes");

    /**
     * Used both ways: a wearer asks for a pulse, and the server relays the wearer's UUID to its
     * audience; kills trigger it too.
     */
    public static final class_2960 PULSE = new class_2960("grimwake_reborn", "eye_pulse");

    /**
     * Per-beat beam packet: owner UUID, then the target's entity id as a varint.
     */
    public static final class_2960 LASER = new class_2960("grimwake_reborn", "eye_laser");

    /**
     * Shown-state packet: owner UUID, state byte, target entity id varint (-1 for none), then
     * fatigue rounded to a byte in 0..100.
     */
    public static final class_2960 STATE = new class_2960("grimwake_reborn", "eye_companion_state");

    /**
     * State bytes written into STATE packets; shownState chooses among them.
     */
    public static final byte   IDLE   = 0;
    public static final byte   SIPHON = 1;
    public static final byte   TIRED  = 2;
    public static final byte   SCARED = 3;

    /**
     * Mood shown for HAPPY_TICKS after the owner kills something.
     */
    public static final byte   HAPPY  = 4;

    /**
     * State byte sent while the eye is visiting another player.
     */
    public static final byte   VISIT       = 5;

    /**
     * Compared squared against distances, so the limit is 144.
     */
    public static final double VISIT_RANGE  = 12.0;

    /**
     * Chance per newly met player, rolled once a second in visits: a random float below 0.20
     * starts a visit.
     */
    public static final float  VISIT_CHANCE = 0.20f;

    /**
     * A visit lasts 110 ticks, 5.5 seconds at 20 ticks per second.
     */
    public static final int    VISIT_TICKS  = 110;

    /**
     * Ticks before another visit may start: 3600 ticks, 3 minutes at 20 ticks per second.
     */
    public static final int    VISIT_COOLDOWN = 3600;

    public static long visits;

    /**
     * Counted for every newly met player, before visitBlocked and the chance roll can reject it.
     */
    public static long visitRolls;

    /**
     * Origin id that, together with the record's confirmed flag, lets a player wear the eye in
     * mode 1 or 2.
     */
    public static final String  ELDRITCH    = "cthulhu:child_of_cthulhu";
    public static final float   LASER_DAMAGE = 1.5f;

    /**
     * Ticks between laser beats; at 20 that is one beat per second.
     */
    public static final int LASER_GAP = 20;

    /**
     * Maximum distance for laser targets; it is checked squared inside valid.
     */
    public static final double LASER_RANGE = 14.0;

    /**
     * think runs when the server tick count is a multiple of this; it is also the length of the
     * owner-position ring buffer.
     */
    static final int STEP = 5;

    static final int OWNER_MEMORY = 100;

    /**
     * How long a target stays engaged after the last sign of combat before it is dropped.
     */
    static final int ENGAGE_TICKS = 100;

    /**
     * Fatigue added per laser beat; starting from 0, the 13th uninterrupted beat reaches 104,
     * which is capped to 100 and tires the eye.
     */
    public static final float FATIGUE_BEAT = 8f;

    /**
     * Fatigue added per gaze beat.
     */
    public static final float FATIGUE_GAZE = 5f;

    /**
     * Rest rates are per second; think applies a quarter of them on each 5-tick step.
     */
    public static final float REST_IDLE = 6f;

    public static final float REST_TIRED = 12f;

    /**
     * Fatigue at or below which a tired eye recovers.
     */
    public static final float RESTED = 25f;

    /**
     * Fatigue removed instantly when the owner kills something.
     */
    public static final float HAPPY_REST = 15f;

    public static final float FATIGUE_MAX = 100f;

    static final int SCARED_TICKS = 40;

    static final int HAPPY_TICKS = 30;

    /**
     * A hit is big when it is at least the larger of BIG_HIT_MIN and this share of max health.
     * With 20 max health that is max(5, 5) = 5.
     */
    static final float BIG_HIT_SHARE = 0.25f;

    static final float BIG_HIT_MIN = 5f;

    /**
     * Health share the low check watches. The check fires only on the hit that crosses it, e.g. 10
     * → 6 with max 20 crosses 6.
     */
    static final float LOW_SHARE = 0.3f;

    public static final double GAZE_RANGE = 24.0;

    /**
     * Range the gaze target must stay within once the gaze has started.
     */
    public static final double GAZE_KEEP  = 28.0;

    /**
     * Length of a gaze in ticks; a quarter of it (20) is how long the target may stay unseen.
     */
    public static final int GAZE_TICKS  = 80;

    /**
     * Ticks between gaze beats; after a gaze ends the next beat waits twice this.
     */
    public static final int GAZE_GAP    = 10;

    public static final int GAZE_COOLDOWN = 20;

    public static final float GAZE_DAMAGE = 2.5f;

    /**
     * Abyss and heal amounts handed to PatronTribute.siphon on each landed gaze beat.
     */
    public static final float GAZE_ABYSS  = 2f;

    public static final float GAZE_HEAL   = 0.5f;

    /**
     * Multipliers on the charm fill a landed beat adds; see charmBoost.
     */
    public static final double CHARM_BOOST = 0.75;

    public static final double CHARM_BOOST_GAZE = 1.5;

    /**
     * Guard event channel: owner UUID, an op byte (G_*), then an op-specific body.
     */
    public static final class_2960 GUARD = new class_2960("grimwake_reborn", "eye_companion_guard");

    public static final byte G_WATCH   = 0;
    public static final byte G_CAST    = 1;
    public static final byte G_POP     = 2;
    public static final byte G_FIZZLE  = 3;
    public static final byte G_READY   = 4;

    /**
     * A projectile predicted to reach the owner is caught when a random float falls below 0.6.
     */
    public static final float GUARD_CHANCE = 0.6f;

    /**
     * Ticks between successful blocks (before guardCooldown's override); also how long a rolled
     * projectile id is skipped.
     */
    public static final int GUARD_COOLDOWN = 200;

    /**
     * How many ticks ahead hitIn simulates a projectile.
     */
    public static final int GUARD_LOOK = 12;

    /**
     * Predicted arrival tick at which the block happens without waiting further.
     */
    public static final int GUARD_STRIKE = 1;

    /**
     * Ticks an aimer is remembered after it stops aiming.
     */
    public static final int AIM_HOLD = 10;

    /**
     * Radius of the box searched for incoming projectiles around the owner.
     */
    public static final double GUARD_SCAN = 22.0;

    public static final double AIM_RANGE  = 24.0;

    /**
     * Radius of the bubble sphere that block stops projectiles on.
     */
    public static final double GUARD_R   = 0.85;

    /**
     * Distance from the owner's chest to the bubble centre, toward the projectile.
     */
    public static final double GUARD_OUT  = 1.4;

    public static long guardRolls;

    public static long guardWins;

    public static long guardBlocks;

    public static long guardFizzles;

    public static long guardWatches;

    public static long guardHeld;

    public static long guardItems;

    public static long guardSpent;

    /**
     * Last block's stop point x, y, z and its distance to the chest, overwritten on each block.
     */
    public static final double[] lastStop = new double[4];

    /**
     * One-shot override of the next guard roll: -1 means a real roll, 1 forces a win and 0 forces
     * a loss.
     */
    private static int forceRoll = -1;

    /**
     * Per-player companion memory, created lazily by brain() and removed on IDLE or disconnect.
     * Fields starting at sentinel values (state -1, targetId -2, aimSent -1) make the first show
     * or sendAim always send.
     */
    static final class Brain {
        byte state = -1;
        int targetId = -2;
        int lastSent = -1000;
        byte mood;
        /**
         * Server tick until which mood overrides the shown state; 0 clears it.
         */
        int moodUntil;
        class_1309 moodAt;
        /**
         * Earliest tick for the next laser or gaze beat.
         */
        int nextBeat;
        int gazeUntil;
        /**
         * Ticks the gaze target has gone unseen, in STEP increments.
         */
        int unseen;
        int sentFatigue = -1;
        /**
         * Tick after which the current laser target is dropped unless engaged refreshes it.
         */
        int engagedUntil;
        float fatigue;
        boolean tired;
        class_1309 target;
        class_1309 gaze;
        /**
         * Players near the owner at the last once-a-second scan, so only new arrivals can trigger
         * a visit.
         */
        Set<UUID> near = new HashSet<>();
        int visitUntil;
        int visitReady;
        class_1297 visitTo;
        /**
         * Tick when the guard may block again; readyTold starts true so nothing is announced
         * before the first block.
         */
        int guardReady;
        boolean readyTold = true;
        /**
         * Projectile that won its roll and is still being tracked until it is blocked or fizzles.
         */
        class_1676 shot;
        int castAt;
        int shotLost;
        /**
         * Projectile entity id to the tick until which it is not rolled again.
         */
        final Map<Integer, Integer> rolled = new HashMap<>();
        /**
         * Cached hostileShot verdicts; weak keys let entries vanish once a projectile object is no
         * longer referenced.
         */
        final Map<class_1676, Boolean> verdict = new WeakHashMap<>();
        // Ring buffer of the owner's recent positions, used to estimate its motion.
        final double[] hx = new double[STEP];
        final double[] hy = new double[STEP];
        final double[] hz = new double[STEP];
        /**
         * hn counts valid samples (0..STEP) and hi is the next write slot; lw is the world they
         * were taken in.
         */
        int hn;
        int hi;
        class_1937 lw;
        /**
         * Estimated owner motion per tick, fed into hitIn's moving hitbox.
         */
        class_243 ov = class_243.field_1353;
        /**
         * Entity currently judged to be aiming at the owner; aimUntil keeps it for AIM_HOLD ticks.
         */
        class_1309 aimer;
        int aimUntil;
        int aimSent = -1;
    }

    /**
     * True only for a confirmed ELDRITCH origin; any RuntimeException while reading the store
     * counts as false.
     */
    static boolean eldritch(class_3222 p) {
        try {
            CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
            return ELDRITCH.equals(c.origin) && c.confirmed;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Clamps the stored theme to 0..15 and falls back to 1 if the store throws.
     */
    static byte theme(class_3222 p) {
        try {
            return (byte) Math.max(0, Math.min(15, CthulhuStore.get(p.method_5682()).p(p).theme));
        } catch (RuntimeException ignored) {
            return 1;
        }
    }

    /**
     * Looks up CthulhuDomains.of by reflection once and caches the Method. A non-null, non-String
     * result means a domain is up. Any reflective or runtime failure latches domainFail, so every
     * later call answers false without retrying.
     */
    static boolean domainUp(UUID id) {
        if (domainFail) return false;
        try {
            if (DOMAIN_OF == null) {
                DOMAIN_OF = Class.forName("dev.prince.grimwake.cthulhu.CthulhuDomains")
                    .getDeclaredMethod("of", UUID.class);
                DOMAIN_OF.setAccessible(true);
            }
            Object d = DOMAIN_OF.invoke(null, id);
            return d != null && !(d instanceof String);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            domainFail = true;
            return false;
        }
    }

    /**
     * Reflective handles found on first use; the *Fail flags below latch once a lookup or call
     * fails, and the handle is not tried again.
     */
    private static Method BETA_CD;

    private static Method AS_STACK;

    private static boolean betaFail;

    private static boolean guardFail;

    private static boolean stackFail;

    /**
     * A held projectile is released once HOLD_TICKS ticks and HOLD_MS milliseconds have both
     * passed, or in any case HOLD_MAX ticks after the release tick.
     */
    static final int HOLD_TICKS = 3;

    static final long HOLD_MS = 150L;

    static final int HOLD_MAX = 20;

    static final int OWNER_TRAIL = 5;

    /**
     * A projectile frozen at the bubble: release tick, release wall-clock time, its original flags
     * for restoring, and the outward direction to push it.
     */
    private record Held(class_1665 e, int at, long ms,
        boolean noGrav, boolean noClip, class_243 out) {}

    /**
     * Frozen projectiles waiting for release, scanned on every tick.
     */
    private static final List<Held> HELD = new ArrayList<>();

    /**
     * Mode (1 or 2) of each wearer; an absent key means the eye is away.
     */
    private static final Map<UUID, Byte> BY = new HashMap<>();

    /**
     * Last theme broadcast per wearer, used to spot changes once a second.
     */
    private static final Map<UUID, Byte> THEMES = new HashMap<>();

    private static final Map<UUID, Brain> MIND = new HashMap<>();

    private static Method DOMAIN_OF;

    private static boolean domainFail;

    private static boolean mindFail;

    public static long beats;

    public static long gazeBeats;

    public static long gazeCasts;

    public static long statesSent;

    public static double charmAdded;

    /**
     * Creates the Brain on first use, so callers never see null; tests use MIND.get directly to
     * tell "no brain" apart.
     */
    private static Brain brain(class_3222 p) {
        return MIND.computeIfAbsent(p.method_5667(), k -> new Brain());
    }

    /**
     * Drops every piece of per-player state; the next brain() call starts fresh.
     */
    private static void forget(UUID id) {
        BY.remove(id);
        THEMES.remove(id);
        MIND.remove(id);
    }

    @Override
    public void onInitialize() {
        // The mode is clamped before the hop to the server thread; wear then applies it.
        ServerPlayNetworking.registerGlobalReceiver(MODE, (server, player, handler, buf, sender) -> {

            byte mode = (byte) Math.max(0, Math.min(2, buf.readByte()));
            server.execute(() -> wear(player, mode));
        });

        ServerPlayNetworking.registerGlobalReceiver(PULSE, (server, player, handler, buf, sender) ->
            server.execute(() -> {

                // Pulses are only relayed while the sender is wearing the eye.
                if (BY.containsKey(player.method_5667())) pulse(player);
            }));

        // A joining player gets the whole BY map at once, in the MODES layout, with theme 1 for
        // anyone missing from THEMES.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 p = handler.field_14140;
            if (BY.isEmpty()) return;
            class_2540 out = PacketByteBufs.create();
            out.method_10804(BY.size());
            for (Map.Entry<UUID,Byte> e : BY.entrySet()) {
                out.method_10797(e.getKey());
                out.writeByte(e.getValue());

                out.writeByte(THEMES.getOrDefault(e.getKey(), (byte)1));
            }
            // The buffer is released by hand when the player cannot receive MODES, since it is
            // never handed to send.
            if (ServerPlayNetworking.canSend(p, MODES))
                ServerPlayNetworking.send(p, MODES, out);
            else out.release();
        });

        // A leaving wearer is announced to the others with mode and theme both 0, so clients clear
        // its eye.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.field_14140.method_5667();
            THEMES.remove(id);
            MIND.remove(id);
            if (BY.remove(id) != null) broadcast(server, id, IDLE, IDLE);
        });

        // Only watches damage and never cancels it: every path, including a caught exception,
        // returns true. Its only effect is to call scare.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (BY.isEmpty() || amount <= 0f) return true;
            if (!(entity instanceof class_3222 p) || !BY.containsKey(p.method_5667())) return true;

            try {
                // Two early exits leave wearers without a scare reaction in these cases.
                if (p.method_31549().field_7480) return true;
                if (p.method_5679(source)) return true;
                float max = p.method_6063(), hp = p.method_6032();
                // With 20 max health and 14 health, a 5-point hit is big (5 ≥ max(5, 5)). A
                // 2-point hit is neither big nor low, because 12 stays above 6.
                boolean big = amount >= Math.max(BIG_HIT_MIN, max * BIG_HIT_SHARE);
                boolean low = hp > max * LOW_SHARE && hp - amount <= max * LOW_SHARE;
                // The attacker becomes the mood focus only when it is a class_1309 other than the
                // owner; otherwise scare gets null.
                if (big || low) scare(p, source.method_5529() instanceof class_1309 l && l != p ? l : null);
            } catch (RuntimeException | LinkageError ignored) {}
            return true;
        });

        // A dying wearer loses gaze, target and mood. A wearer who kills something else gets a
        // pulse and a happy mood.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (BY.isEmpty()) return;
            if (entity instanceof class_3222 dead && MIND.containsKey(dead.method_5667())) {
                Brain b = MIND.get(dead.method_5667());
                b.gaze = null; b.target = null; b.moodUntil = 0;
            }
            if (!(source.method_5529() instanceof class_3222 p) || p == entity) return;
            if (!BY.containsKey(p.method_5667())) return;
            pulse(p);
            happy(p);
        });

        // All periodic work hangs off the end of each server tick.
        ServerTickEvents.END_SERVER_TICK.register(EyeCompanionServer::tick);
    }

    /**
     * Modes above IDLE need the eldritch origin and are silently ignored otherwise. IDLE wipes the
     * player's state; other modes store the mode and a fresh theme, then every player is told.
     */
    static void wear(class_3222 player, byte mode) {
        MinecraftServer server = player.method_5682();
        if (server == null) return;
        if (mode > IDLE && !eldritch(player)) return;
        if (mode == IDLE) forget(player.method_5667());
        else { BY.put(player.method_5667(), mode);

            THEMES.put(player.method_5667(), theme(player));
        }
        broadcast(server, player.method_5667(), mode,
            THEMES.getOrDefault(player.method_5667(), (byte) 1));
    }

    /**
     * On every tick it releases held projectiles and runs guard for each online wearer. Every STEP
     * ticks it runs think, and on whole seconds it first rebroadcasts changed themes. Exceptions
     * are caught per player and logged only the first time per kind, so one failure does not stop
     * the others.
     */
    private static void tick(MinecraftServer server) {
        int now = server.method_3780();
        // Release runs before the empty-BY exit, so projectiles held by a player who just took the
        // eye off still get released.
        if (!HELD.isEmpty()) release(now);
        if (BY.isEmpty()) return;

        for (class_3222 p : server.method_3760().method_14571()) {
            Byte mode = BY.get(p.method_5667());
            if (mode == null) continue;
            try {
                guard(p, brain(p), mode, now);
            } catch (RuntimeException | LinkageError t) {
                if (!guardFail) {
                    guardFail = true;
                    org.slf4j.LoggerFactory.getLogger("Grimwake/EyeCompanion")
                        .warn("The Eye companion's guard failed once (it keeps going): {}", t.toString());
                }
            }
        }
        if (now % STEP != 0) return;
        // 20 is a multiple of STEP, so every fourth think step is a "second" step.
        boolean second = now % 20 == 0;
        for (class_3222 p : server.method_3760().method_14571()) {
            Byte mode = BY.get(p.method_5667());
            if (mode == null) continue;
            if (second) {
                byte th = theme(p);
                // -1 never equals a clamped theme, so a player with no THEMES entry is broadcast
                // on the first second.
                if (THEMES.getOrDefault(p.method_5667(), (byte) -1) != th) {
                    THEMES.put(p.method_5667(), th);
                    broadcast(server, p.method_5667(), mode, th);
                }
            }
            try {
                think(p, mode, now, second);
            } catch (RuntimeException | LinkageError t) {
                if (!mindFail) {
                    mindFail = true;
                    org.slf4j.LoggerFactory.getLogger("Grimwake/EyeCompanion")
                        .warn("The Eye companion's mind failed once (it keeps going): {}", t.toString());
                }
            }
        }
    }

    /**
     * One STEP of companion logic, in a fixed order. It watches aimers and announces a ready
     * guard, then advances or ends any gaze. Otherwise it keeps, drops or picks a laser target and
     * fires beats. It then applies rest, rolls visits on whole seconds, and finally sends the
     * state shownState and shownTarget derive.
     */
    private static void think(class_3222 p, byte mode, int now, boolean second) {
        Brain b = brain(p);

        // A failing owner check or an active domain silences the eye: it shows IDLE and forgets
        // gaze, target, mood and aimer. Fatigue and visit timers are left as they are.
        if (!p.method_5805() || p.method_7325() || domainUp(p.method_5667())) {
            b.gaze = null; b.target = null; b.moodUntil = 0;
            show(p, b, IDLE, null, now, mode);

            b.aimer = null; sendAim(p, b, mode);
            return;
        }
        watch(p, b, now, mode);
        // Once the cooldown set by block has passed, the owner alone hears the ready sound;
        // readyTold stops the announcement from repeating.
        if (!b.readyTold && now >= b.guardReady) {
            b.readyTold = true;
            guardPacket(p, mode, G_READY, null);
            p.method_17356(class_3417.field_19195, class_3419.field_15248, 0.25f, 1.7f);
        }
        // Expired roll entries are dropped once a second so those projectile ids may be rolled
        // again.
        if (second) b.rolled.values().removeIf(t -> t < now);
        // When the patron lock is closed, no target is picked or beaten, and shownState never
        // reports SIPHON for a plain target.
        boolean open = PatronProgress.allows(p, "siphon");
        boolean mood = now < b.moodUntil;

        if (b.gaze != null) {
            String end = null;
            // An empty reason ends the gaze without a message. Timeouts, a closed lock, tiredness
            // and an invalid or out-of-range target end it this way.
            if (now >= b.gazeUntil) end = "";
            else if (!open || b.tired || !valid(p, b.gaze, GAZE_KEEP, false)) end = "";
            else if (!p.method_6057(b.gaze)) {
                b.unseen += STEP;
                // Each unseen step adds 5 ticks, so the 5th consecutive unseen step (25 > 20) ends
                // the gaze; one seen step resets the count.
                if (b.unseen > GAZE_TICKS / 4) end = "THE EYE LOST SIGHT OF IT";
            } else b.unseen = 0;
            if (end != null) {
                // The gaze and laser target are cleared together, and beats pause for 20 ticks.
                b.gaze = null; b.target = null; b.nextBeat = now + GAZE_GAP * 2;
                if (!end.isEmpty())
                    p.method_7353(class_2561.method_43470(end).method_27692(class_124.field_1062), true);
            } else if (b.unseen == 0 && now >= b.nextBeat) {
                b.nextBeat = now + GAZE_GAP;
                beat(p, b, b.gaze, true, now, mode);
            }
        }
        if (b.gaze == null) {

            // A kept target is refreshed while engaged and dropped once the engagement lapses or
            // it leaves range or sight.
            if (b.target != null) {
                if (engaged(p, b.target)) b.engagedUntil = now + ENGAGE_TICKS;
                if (now > b.engagedUntil || !valid(p, b.target, LASER_RANGE, true)) b.target = null;
            }

            // Closed, tired or moody: no target is picked and no beat fires, though a kept target
            // stays until it lapses.
            if (!open || b.tired || mood) {

            } else {
                // pick only scans nearby mobs on whole seconds; on other steps just the owner's
                // direct attacker links are tried.
                if (b.target == null) { b.target = pick(p, second); b.engagedUntil = now + ENGAGE_TICKS; }
                if (b.target != null && now >= b.nextBeat) {
                    b.nextBeat = now + LASER_GAP;
                    beat(p, b, b.target, false, now, mode);
                }
            }
        }

        // A tired eye rests at 3 per step (12 per second). An untired eye rests at 1.5 per step
        // only when it is not actively beating.
        if (b.tired) b.fatigue -= REST_TIRED / 4f;
        else if (b.gaze == null && (b.target == null || mood || !open)) b.fatigue -= REST_IDLE / 4f;
        if (b.fatigue < 0f) b.fatigue = 0f;
        // From 100, tired rest reaches 25 after 25 steps, 125 ticks, then a chime plays.
        if (b.tired && b.fatigue <= RESTED) {
            b.tired = false;
            sound(p, mode, class_3417.field_26980, 0.45f, 1.9f);
        }

        if (second) visits(p, b, now, open);

        show(p, b, shownState(p, b, now, open), shownTarget(p, b, now, open), now, mode);
    }

    /**
     * A visit is only shown while nothing with higher priority is happening. It resumes if those
     * end before visitUntil.
     */
    private static boolean visiting(Brain b, int now, boolean open) {
        return now < b.visitUntil && b.visitTo != null && b.visitTo.method_5805()
            && b.gaze == null && now >= b.moodUntil && !b.tired && (b.target == null || !open);
    }

    /**
     * Only players newly within VISIT_RANGE since the last second count, and only the first one
     * found is tried. near is replaced each call, so someone who leaves and returns counts as new
     * again.
     */
    private static void visits(class_3222 p, Brain b, int now, boolean open) {
        HashSet<UUID> seen = new HashSet<>();
        class_3222 met = null;
        for (class_3222 o : p.method_51469().method_18456()) {
            if (o == p || !o.method_5805() || o.method_7325()) continue;
            if (o.method_5858(p) > VISIT_RANGE * VISIT_RANGE) continue;
            seen.add(o.method_5667());
            if (met == null && !b.near.contains(o.method_5667())) met = o;
        }
        b.near = seen;
        if (met == null) return;
        visitRolls++;
        if (visitBlocked(p, b, met, now, open) != null) return;
        if (p.method_6051().method_43057() >= VISIT_CHANCE) return;
        startVisit(p, b, met, now);
    }

    /**
     * Returns the first reason a visit cannot start, or null if it may start. The checks run in
     * the order shown, so distance is reported before cooldown, and so on.
     */
    static String visitBlocked(class_3222 p, Brain b, class_1297 o,
                               int now, boolean open) {
        if (o == null || !o.method_5805() || o.method_37908() != p.method_37908()
            || o.method_5858(p) > VISIT_RANGE * VISIT_RANGE) return "not near";
        if (now < b.visitUntil) return "visiting";
        if (now < b.visitReady) return "cooldown";
        if (domainUp(p.method_5667())) return "domain";
        if (b.gaze != null || (b.target != null && open)) return "siphoning";
        if (now < b.moodUntil) return "mood";
        if (b.tired) return "tired";
        // Any recent combat involving the owner, or the other entity having an attacker set,
        // blocks the visit.
        if (p.method_6065() != null
            || (p.method_6052() != null && p.field_6012 - p.method_6083() < ENGAGE_TICKS)
            || (o instanceof class_1309 l && l.method_6065() != null)) return "fight";
        // A player target must be able to receive STATE packets.
        if (o instanceof class_3222 sp && !ServerPlayNetworking.canSend(sp, STATE))
            return "no mod";
        return null;
    }

    /**
     * Starts the visit and sends VISIT at once. The Brain's sent fields are set so show does not
     * resend it. The audience is the owner's trackers plus the visited entity's trackers and the
     * visited player, whatever the mode.
     */
    private static void startVisit(class_3222 p, Brain b, class_1297 o, int now) {
        b.visitTo = o;
        b.visitUntil = now + VISIT_TICKS;
        b.visitReady = now + VISIT_COOLDOWN;
        visits++;
        int fat = Math.round(Math.max(0f, Math.min(FATIGUE_MAX, b.fatigue)));
        b.state = VISIT; b.targetId = o.method_5628();
        b.lastSent = now; b.sentFatigue = fat;
        LinkedHashSet<class_3222> aud = audience(p);
        aud.addAll(PlayerLookup.tracking(o));
        if (o instanceof class_3222 sp) aud.add(sp);
        for (class_3222 viewer : aud) {
            if (!ServerPlayNetworking.canSend(viewer, STATE)) continue;
            class_2540 out = PacketByteBufs.create();
            out.method_10797(p.method_5667());
            out.writeByte(VISIT);
            out.method_10804(o.method_5628());
            out.writeByte(fat);
            ServerPlayNetworking.send(viewer, STATE, out);
        }
        statesSent++;
    }

    /**
     * Priority: visit, then gaze, then mood, then tired, then an open-lock target; otherwise IDLE.
     */
    private static byte shownState(class_3222 p, Brain b, int now, boolean open) {
        if (visiting(b, now, open)) return VISIT;
        if (b.gaze != null) return SIPHON;
        if (now < b.moodUntil) return b.mood;
        if (b.tired) return TIRED;
        return b.target != null && open ? SIPHON : IDLE;
    }

    /**
     * Mirrors shownState's priority. A mood's focus is only shown while it passes method_5805 and
     * shares the owner's world.
     */
    private static class_1297 shownTarget(class_3222 p, Brain b, int now, boolean open) {
        if (visiting(b, now, open)) return b.visitTo;
        if (b.gaze != null) return b.gaze;
        if (now < b.moodUntil)
            return b.moodAt != null && b.moodAt.method_5805()
                && b.moodAt.method_37908() == p.method_37908() ? b.moodAt : null;
        if (b.tired) return null;
        return open ? b.target : null;
    }

    /**
     * Tries the owner's recent attack target (method_6052 while field_6012 − method_6083 is under
     * ENGAGE_TICKS), then method_6065. When scanning, it then tries the nearest class_1308 within
     * LASER_RANGE whose method_5968 is the owner, taking the first that passes valid.
     */
    private static class_1309 pick(class_3222 p, boolean scan) {
        class_1309 a = p.method_6052();
        if (a != null && p.field_6012 - p.method_6083() < ENGAGE_TICKS && valid(p, a, LASER_RANGE, true)) return a;
        a = p.method_6065();
        if (a != null && valid(p, a, LASER_RANGE, true)) return a;
        if (!scan) return null;

        List<class_1308> near = p.method_37908().method_8390(class_1308.class,
            p.method_5829().method_1014(LASER_RANGE),
            x -> x.method_5805() && x.method_5968() == p);
        near.sort(Comparator.comparingDouble(x -> x.method_5858(p)));
        for (class_1308 e : near) if (valid(p, e, LASER_RANGE, true)) return e;
        return null;
    }

    /**
     * The same links pick uses, plus a class_1308 whose method_5968 is the owner, keep a target
     * engaged.
     */
    private static boolean engaged(class_3222 p, class_1309 t) {
        return (p.method_6052() == t && p.field_6012 - p.method_6083() < ENGAGE_TICKS)
            || p.method_6065() == t
            || (t instanceof class_1308 m && m.method_5968() == p);
    }

    /**
     * Range is checked squared. An entity fails if CthAim.foe rejects it or it is the owner's
     * charm follower. sight adds the method_6057 check.
     */
    private static boolean valid(class_3222 p, class_1309 e, double range, boolean sight) {
        if (e == null || !e.method_5805() || e.method_31481()) return false;
        if (e.method_37908() != p.method_37908()) return false;
        if (e.method_5858(p) > range * range) return false;
        if (!CthAim.foe(p, e) || CharmTide.isFollowerOf(p, e)) return false;
        return !sight || p.method_6057(e);
    }

    /**
     * One beat: damage sourced from the owner, siphon and charm fill on a landed hit, beam and
     * particle effects, then fatigue. Crossing FATIGUE_MAX tires the eye, drops the target and
     * cancels any gaze with a message.
     */
    private static void beat(class_3222 p, Brain b, class_1309 t, boolean gaze, int now, byte mode) {
        // Gaze damage scales with power in 0..1: 1.25 at power 0 up to 2.5 at power 1. Laser beats
        // always deal 1.5.
        float dmg = gaze
            ? (float) (GAZE_DAMAGE * (0.5 + 0.5 * power(p)))
            : LASER_DAMAGE;
        // field_6008 is capped at 10 before the hit.
        t.field_6008 = Math.min(t.field_6008, 10);
        // The velocity saved here is restored after the hit, so the damage call leaves the
        // target's motion unchanged.
        class_243 v = t.method_18798();
        if (t.method_5643(p.method_48923().method_48815(p, p), dmg)) {
            if (gaze) PatronTribute.siphon(p, t, GAZE_ABYSS, GAZE_HEAL);
            else PatronTribute.siphon(p, t);

            // Passes the beat interval in seconds: 1.0 for laser beats and 0.5 for gaze beats.
            charmBoost(p, t, (gaze ? GAZE_GAP : LASER_GAP) / 20.0, gaze ? CHARM_BOOST_GAZE : CHARM_BOOST);
        }
        if (t.method_5805()) t.method_18799(v);
        if (gaze) gazeBeats++; else beats++;

        laser(p, t.method_5628());
        particles(p, mode, class_2398.field_11241, t, gaze ? 6 : 3, 0.02);
        if (gaze) {
            particles(p, mode, class_2398.field_28479, t, 2, 0.01);
            // The gaze sound plays only on beats where now/10 is even.
            if ((now / 10) % 2 == 0) sound(p, mode, class_3417.field_15071, 0.35f, 1.6f);
        }

        b.fatigue += gaze ? FATIGUE_GAZE : FATIGUE_BEAT;
        if (b.fatigue >= FATIGUE_MAX) {
            b.fatigue = FATIGUE_MAX; b.tired = true; b.target = null;
            if (b.gaze != null) {
                b.gaze = null;
                p.method_7353(class_2561.method_43470("THE EYE TIRES · IT RESTS")
                    .method_27692(class_124.field_1062), true);
            }
            sound(p, mode, class_3417.field_15133, 0.6f, 0.7f);
        }
    }

    /**
     * Clamps the ability power to 0..1; if the lookup throws, full power is used.
     */
    private static double power(class_3222 p) {
        try { return Math.max(0.0, Math.min(1.0, CthulhuAbilities.power(p))); }
        catch (RuntimeException | LinkageError ignored) { return 1.0; }
    }

    /**
     * Adds charm fill to a class_1308 within the worn charm range whose fill is strictly between 0
     * and 100 and which is not yet a follower. The amount is 100 / max(1, fillSeconds) × seconds ×
     * factor. With fillSeconds 10, a laser beat adds 10 × 1.0 × 0.75 = 7.5, and a gaze beat adds
     * 10 × 0.5 × 1.5 = 7.5. The fill is capped at 100.
     */
    static void charmBoost(class_3222 p, class_1309 t, double seconds, double factor) {
        if (!(t instanceof class_1308 m) || !t.method_5805()) return;
        try {
            CharmArmor.Worn w = CharmArmor.worn(p);
            if (!w.any()) return;
            double r = w.range();
            if (m.method_5858(p) > r * r) return;
            UUID id = m.method_5667();
            float fill = CharmTide.fillOf(id);
            if (fill <= 0f || fill >= 100f) return;
            if (CharmTide.isFollower(m)) return;
            float add = (float) (100.0
                / Math.max(1.0, w.fillSeconds(m)) * seconds * factor);
            CharmTide.setFill(id, Math.min(100f, fill + add));
            charmAdded += add;
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Sets the SCARED mood for 40 ticks. A valid attacker outside a gaze becomes the laser target,
     * engaged for 140 ticks; sight is not required. The sound only plays if the eye was not
     * already scared.
     */
    static void scare(class_3222 p, class_1309 of) {
        Brain b = brain(p);
        int now = p.method_5682().method_3780();
        boolean was = now < b.moodUntil && b.mood == SCARED;
        b.mood = SCARED; b.moodUntil = now + SCARED_TICKS; b.moodAt = of;

        if (of != null && b.gaze == null && valid(p, of, LASER_RANGE, false)) {
            b.target = of; b.engagedUntil = now + SCARED_TICKS + ENGAGE_TICKS;
        }
        // Outside tick the mode is read from BY; SIPHON is the fallback for a missing entry.
        byte mode = BY.getOrDefault(p.method_5667(), SIPHON);
        if (!was) sound(p, mode, class_3417.field_15235, 0.6f, 1.5f);
        // The scared state is pushed at once unless a gaze or domain overrides it; think resends
        // later otherwise.
        if (b.gaze == null && !domainUp(p.method_5667()))
            show(p, b, SCARED, of, now, mode);
    }

    /**
     * A kill gives HAPPY for 30 ticks and removes 15 fatigue, unless a SCARED mood is still
     * running, which it never overrides.
     */
    static void happy(class_3222 p) {
        Brain b = brain(p);
        int now = p.method_5682().method_3780();

        if (now < b.moodUntil && b.mood == SCARED) return;
        b.mood = HAPPY; b.moodUntil = now + HAPPY_TICKS; b.moodAt = null;
        b.fatigue = Math.max(0f, b.fatigue - HAPPY_REST);
        byte mode = BY.getOrDefault(p.method_5667(), SIPHON);
        sound(p, mode, class_3417.field_14972, 0.5f, 1.6f);
        if (b.gaze == null && !domainUp(p.method_5667()))
            show(p, b, HAPPY, null, now, mode);
    }

    /**
     * Runs every tick. It first updates the owner-motion estimate. A pending caught projectile is
     * then followed until it is close enough to block or lost. Otherwise, once off cooldown, the
     * nearby flying projectiles are rolled one at a time.
     */
    private static void guard(class_3222 p, Brain b, byte mode, int now) {
        class_243 at = p.method_19538();
        // Index of the newest sample, hi − 1 wrapped into 0..STEP−1.
        int last = (b.hi + STEP - 1) % STEP;
        // A world change or a jump of more than 6 blocks (36 squared) empties the buffer, so
        // teleports do not show up as motion.
        if (b.lw != p.method_37908()
            || (b.hn > 0 && at.method_1028(b.hx[last], b.hy[last], b.hz[last]) > 36.0))
            b.hn = 0;
        b.hx[b.hi] = at.field_1352; b.hy[b.hi] = at.field_1351; b.hz[b.hi] = at.field_1350;
        b.hi = (b.hi + 1) % STEP;
        if (b.hn < STEP) b.hn++;
        b.lw = p.method_37908();
        // Motion is the oldest-to-newest displacement over hn−1 intervals. With 5 samples spanning
        // 2 blocks along x, ov.x = 2/4 = 0.5 per tick.
        if (b.hn < 2) b.ov = class_243.field_1353;
        else {
            int old = (b.hi - b.hn + STEP) % STEP;
            b.ov = at.method_1023(b.hx[old], b.hy[old], b.hz[old])
                .method_1021(1.0 / (b.hn - 1));
        }

        // While a cast is pending, no new projectile is rolled.
        if (b.shot != null) {
            class_1676 e = b.shot;
            double[] h = new double[3];
            if (domainUp(p.method_5667())) { fizzle(p, b, e, mode); return; }
            // -1 marks a projectile that is gone, in another world, or whose owner fails the
            // check, as well as a predicted miss.
            int t = (e.method_31481() || !e.method_5805() || e.method_37908() != p.method_37908()
                || !p.method_5805()) ? -1 : hitIn(p, e, GUARD_LOOK, h, b.ov);
            // Waits while arrival is later than GUARD_STRIKE and this tick's path does not reach
            // the bubble. With t = 3 and no entry it waits; with t = 1, or an entry now, it
            // blocks.
            if (t < GUARD_STRIKE || (t > GUARD_STRIKE && !intoBubble(p, e))) {
                if (t < 0) b.shotLost++; else b.shotLost = 0;
                // Fizzles after 4 straight predicted misses, on removal, or 60 ticks after the
                // cast.
                if (b.shotLost > 3 || e.method_31481()
                    || now - b.castAt > GUARD_LOOK * 5)
                    fizzle(p, b, e, mode);
                return;
            }
            block(p, b, e, now, mode);
            return;
        }

        if (now < b.guardReady || !p.method_5805() || p.method_7325()) return;
        // Candidates are moving projectiles not yet rolled; each is rolled at most once per
        // GUARD_COOLDOWN.
        List<class_1676> near = p.method_51469().method_8390(class_1676.class,
            p.method_5829().method_1014(GUARD_SCAN),
            x -> flying(x) && !b.rolled.containsKey(x.method_5628()));
        if (near.isEmpty()) return;
        double[] h = new double[3];
        for (class_1676 e : near) {
            Boolean hostile = b.verdict.get(e);
            // hostileShot runs once per projectile; later ticks reuse the cached verdict.
            if (hostile == null) { hostile = hostileShot(p, e); b.verdict.put(e, hostile); }
            if (!hostile) continue;
            int t = hitIn(p, e, GUARD_LOOK, h, b.ov);
            if (t < 0) continue;
            if (domainUp(p.method_5667())) return;

            // The id is recorded before the roll, so a lost roll is not retried for 200 ticks.
            b.rolled.put(e.method_5628(), now + GUARD_COOLDOWN);
            guardRolls++;
            boolean win = forceRoll >= 0 ? forceRoll == 1
                : p.method_6051().method_43057() < GUARD_CHANCE;
            forceRoll = -1;
            if (!win) continue;
            guardWins++;

            b.shot = e; b.castAt = now; b.shotLost = 0;
            // Casting a guard ends any visit on the spot.
            if (now < b.visitUntil) { b.visitUntil = now; b.visitTo = null; }

            // The bubble point sits GUARD_OUT (1.4) from the chest toward the projectile. G_CAST
            // carries the projectile id, shooter id (-1 if none), projectile position, bubble
            // point and predicted ticks.
            class_243 o = chest(p), u = away(o, e);
            class_243 bp = o.method_1019(u.method_1021(GUARD_OUT));
            class_1297 sh = e.method_24921();
            int ticks = t;
            guardPacket(p, mode, G_CAST, out -> {
                out.method_10804(e.method_5628());
                out.method_10804(sh == null ? -1 : sh.method_5628());
                out.writeDouble(e.method_23317());
                out.writeDouble(e.method_23318());
                out.writeDouble(e.method_23321());
                out.writeDouble(bp.field_1352);
                out.writeDouble(bp.field_1351);
                out.writeDouble(bp.field_1350);
                out.method_10804(ticks);
            });
            soundAt(p, mode, bp, class_3417.field_14700, 0.45f, 1.9f);
            soundAt(p, mode, bp, class_3417.field_19195, 0.6f, 1.3f);

            // A projectile not yet striking stays in b.shot and is followed on later ticks.
            if (t > GUARD_STRIKE && !intoBubble(p, e)) return;
            block(p, b, e, now, mode);
            return;
        }
    }

    /**
     * Needs a position change since the previous one (field_6014, field_6036, field_5969) and a
     * squared velocity of at least 1.0e-4, a speed of 0.01.
     */
    private static boolean flying(class_1676 x) {
        return x.method_5805()
            && (x.method_23317() != x.field_6014 || x.method_23318() != x.field_6036
                || x.method_23321() != x.field_5969)
            && x.method_18798().method_1027() >= 1.0e-4;
    }

    /**
     * Abandons the pending cast and tells clients the projectile id. No cooldown is started, so a
     * new roll can follow next tick.
     */
    private static void fizzle(class_3222 p, Brain b, class_1676 e, byte mode) {
        b.shot = null; guardFizzles++;
        int id = e.method_5628();
        guardPacket(p, mode, G_FIZZLE, o -> o.method_10804(id));
    }

    /**
     * Raised from the entity's position by method_5751 minus 0.35.
     */
    private static class_243 chest(class_3222 p) {

        return p.method_19538().method_1031(0, p.method_5751() - 0.35, 0);
    }

    /**
     * Unit vector from o toward e. If they nearly coincide it uses the reversed velocity, and if
     * that is also near zero it uses +z.
     */
    private static class_243 away(class_243 o, class_1297 e) {
        class_243 u = e.method_19538().method_1020(o);
        if (u.method_1027() < 1.0e-4) u = e.method_18798().method_1021(-1.0);
        if (u.method_1027() < 1.0e-8) u = new class_243(0, 0, 1);
        return u.method_1029();
    }

    /**
     * True if the projectile is already inside, or enters during this tick's step, a 0.9-radius
     * sphere around the bubble point.
     */
    private static boolean intoBubble(class_3222 p, class_1676 e) {
        class_243 o = chest(p);
        return enter(e.method_19538(), e.method_18798(),
            o.method_1019(away(o, e).method_1021(GUARD_OUT)), 0.9) >= 0.0;
    }

    // Fraction of the step a + v at which the point enters the sphere (c, r), or -1 if it does not.
    static double enter(class_243 a, class_243 v, class_243 c, double r) {
        // Solves |f + s·v|² = r² for the smaller root s. Example: a = (0,0,0), v = (2,0,0), c =
        // (1.5,0,0), r = 0.5 gives cc = 2, aa = 4, bb = -6 and disc = 4, so s = 0.5 and the stop
        // point is x = 1.
        class_243 f = a.method_1020(c);
        double cc = f.method_1027() - r * r;
        // A start point inside or on the sphere counts as entering at once.
        if (cc <= 0.0) return 0.0;
        double aa = v.method_1027();
        if (aa < 1.0e-10) return -1.0;
        double bb = 2.0 * f.method_1026(v);
        double disc = bb * bb - 4.0 * aa * cc;
        if (disc < 0.0) return -1.0;
        double s = (-bb - Math.sqrt(disc)) / (2.0 * aa);
        return s >= 0.0 && s <= 1.0 ? s : -1.0;
    }

    /**
     * Stops the projectile where it enters the GUARD_R sphere. Failing that, it uses where it
     * enters a 2.25-radius sphere around the chest, or its current position, and re-aims the
     * bubble toward that stop point so the visuals match. It then freezes or discards the
     * projectile, starts the guard cooldown and sends G_POP.
     */
    private static void block(class_3222 p, Brain b, class_1676 e, int now, byte mode) {
        class_243 o = chest(p), u = away(o, e);
        class_243 bp = o.method_1019(u.method_1021(GUARD_OUT));
        class_243 a = e.method_19538(), v = e.method_18798();
        double s = enter(a, v, bp, GUARD_R);
        class_243 stop;
        if (s >= 0) {
            stop = a.method_1019(v.method_1021(s));
        } else {

            double s2 = enter(a, v, o, 2.25);
            stop = s2 >= 0 ? a.method_1019(v.method_1021(s2)) : a;
            class_243 u2 = stop.method_1020(o);
            if (u2.method_1027() > 1.0e-6) { u = u2.method_1029(); bp = o.method_1019(u.method_1021(GUARD_OUT)); }
        }

        lastStop[0] = stop.field_1352; lastStop[1] = stop.field_1351;
        lastStop[2] = stop.field_1350;
        lastStop[3] = stop.method_1022(o);

        // class_1665 instances are frozen at the stop point with a 0.001 nudge against their
        // horizontal travel and both flags set. The original flag values go into HELD for release.
        // Anything else is moved to the stop point and discarded.
        if (e instanceof class_1665 pe) {

            class_243 hz = new class_243(v.field_1352, 0, v.field_1350);
            class_243 d = hz.method_1027() > 1.0e-8 ? hz.method_1029().method_1021(-0.001) : class_243.field_1353;
            boolean ng = e.method_5740(), nc = pe.method_7441();
            e.method_5814(stop.field_1352, stop.field_1351, stop.field_1350);
            e.method_18799(d);
            e.method_5875(true); pe.method_7433(true);
            e.field_6007 = true; e.field_6037 = true;
            HELD.add(new Held(pe, now + HOLD_TICKS, System.currentTimeMillis() + HOLD_MS, ng, nc, u));
            guardHeld++;
            // The hold doubles the skip window to 400 ticks, so a held or dropped projectile is
            // not rolled again.
            b.rolled.put(e.method_5628(), now + GUARD_COOLDOWN * 2);
        } else {
            e.method_5814(stop.field_1352, stop.field_1351, stop.field_1350);
            e.method_31472();
        }
        b.shot = null;
        // Clearing readyTold makes think announce G_READY once this cooldown ends. G_POP sends the
        // id, bubble point, radius and cooldown.
        int cd = guardCooldown(p);
        b.guardReady = now + cd; b.readyTold = false;
        guardBlocks++;
        int id = e.method_5628();
        class_243 fb = bp;
        guardPacket(p, mode, G_POP, out -> {
            out.method_10804(id);
            out.writeDouble(fb.field_1352); out.writeDouble(fb.field_1351); out.writeDouble(fb.field_1350);
            out.writeFloat((float) GUARD_R);
            out.method_10804(cd);
        });
        soundAt(p, mode, bp, class_3417.field_15065, 1f, 0.65f);
        soundAt(p, mode, bp, class_3417.field_15150, 0.55f, 1.5f);
        soundAt(p, mode, bp, class_3417.field_14876, 0.25f, 1.6f);
    }

    /**
     * Releases each held projectile once its tick has come and either its wall-clock time has
     * passed or HOLD_MAX extra ticks have gone by. Blocked at tick 100, a projectile is released
     * from tick 103 once 150 ms have passed, or at tick 123 regardless. Removed entries are simply
     * dropped.
     */
    private static void release(int now) {
        Iterator<Held> it = HELD.iterator();
        while (it.hasNext()) {
            Held h = it.next();
            if (now < h.at()) continue;
            if (System.currentTimeMillis() < h.ms() && now < h.at() + HOLD_MAX) continue;
            it.remove();
            class_1665 e = h.e();
            if (e.method_31481()) continue;
            try {
                e.method_7433(h.noClip());
                // class_1685 instances are marked spent, get their gravity flag back and are
                // pushed out 0.12 plus 0.1 upward rather than dropped.
                if (e instanceof class_1685 tr) {
                    spend(tr);
                    e.method_5875(h.noGrav());
                    e.method_18799(h.out().method_1021(0.12).method_1031(0, 0.1, 0));
                    e.field_6007 = true; e.field_6037 = true;
                    guardSpent++;
                    continue;
                }
                // Unless field_7572 equals field_7593, the projectile is discarded without an
                // item.
                if (e.field_7572 != class_1665.class_1666.field_7593) {
                    e.method_31472(); continue;
                }
                // Falls back to a fixed stack for class_1679 and class_1667 when the reflective
                // lookup gives nothing.
                class_1799 st = stackOf(e);
                if (st == null || st.method_7960()) {
                    if (e instanceof class_1679) st = new class_1799(class_1802.field_8236);
                    else if (e instanceof class_1667) st = new class_1799(class_1802.field_8107);
                }
                // With a stack, an item spawns at the projectile with a small outward and upward
                // velocity and the projectile is discarded. Without one, the projectile is
                // restored and nudged outward.
                if (st != null && !st.method_7960()) {
                    class_1542 item = new class_1542(e.method_37908(),
                        e.method_23317(), e.method_23318(), e.method_23321(), st,
                        h.out().field_1352 * 0.06, 0.12, h.out().field_1350 * 0.06);
                    item.method_6988();
                    e.method_37908().method_8649(item);
                    e.method_31472();
                    guardItems++;
                } else {
                    e.method_5875(h.noGrav());
                    e.method_18799(h.out().method_1021(0.06).method_1031(0, 0.05, 0));
                    e.field_6007 = true; e.field_6037 = true;
                }
            } catch (RuntimeException | LinkageError t) {
                e.method_31472();
            }
        }
    }

    /**
     * Writes the entity to NBT, sets "DealtDamage" to true, and reads it back.
     */
    static void spend(class_1685 tr) {
        class_2487 n = new class_2487();
        tr.method_5652(n);
        n.method_10556("DealtDamage", true);
        tr.method_5749(n);
    }

    /**
     * Finds, once, a no-argument class_1665 method returning class_1799: the first abstract one,
     * or else one with either listed name. It returns method_7972 of the result. A missing method
     * or any error latches stackFail, and every later call returns null.
     */
    static class_1799 stackOf(class_1665 e) {
        if (stackFail) return null;
        try {
            if (AS_STACK == null) {
                for (java.lang.reflect.Method m : class_1665.class.getDeclaredMethods())
                    if (m.getParameterCount() == 0 && m.getReturnType() == class_1799.class
                        && java.lang.reflect.Modifier.isAbstract(m.getModifiers())) {
                        m.setAccessible(true); AS_STACK = m; break;
                    }
                if (AS_STACK == null)
                    for (java.lang.reflect.Method m : class_1665.class.getDeclaredMethods())
                        if (m.getParameterCount() == 0 && m.getReturnType() == class_1799.class
                            && ("asItemStack".equals(m.getName()) || "method_7445".equals(m.getName()))) {
                            m.setAccessible(true); AS_STACK = m; break;
                        }
                if (AS_STACK == null) { stackFail = true; return null; }
            }
            return AS_STACK.invoke(e) instanceof class_1799 st ? st.method_7972() : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError x) {
            stackFail = true; return null;
        }
    }

    /**
     * Some projectile types are never hostile. For the rest, the live owner decides, or, when none
     * is loaded, the "Owner" UUID: no id means hostile, the wearer's own id means not, an online
     * player is judged as a shooter, and an offline player on the wearer's team is friendly.
     */
    static boolean hostileShot(class_3222 p, class_1676 e) {
        if (e instanceof class_1536) return false;
        if (e instanceof class_1684) return false;

        if (e instanceof class_1683 || e instanceof class_1681) return false;

        if (e instanceof class_1671 fw && !fw.method_7477()) return false;
        class_1297 o = e.method_24921();
        if (o == null) {
            UUID id = ownerId(e);
            if (id == null) return true;
            if (id.equals(p.method_5667())) return false;
            class_3222 on = p.method_5682().method_3760().method_14602(id);
            if (on != null) return hostileShooter(p, e, on);
            class_3312 cache = p.method_5682().method_3793();
            var prof = cache == null ? java.util.Optional.<com.mojang.authlib.GameProfile>empty()
                : cache.method_14512(id);
            if (prof.isPresent()) {
                class_268 team = p.method_5682().method_3845()
                    .method_1164(prof.get().getName());
                if (team != null && team == p.method_5781()) return false;

                // An offline shooter outside the team counts as hostile unless the projectile is a
                // class_1680.
                return !(e instanceof class_1680);
            }
            // An owner id with no cached profile is treated as hostile.
            return true;
        }
        return hostileShooter(p, e, o);
    }

    /**
     * Checks living shooters by state. One passing method_5805 and not method_7325 must be a
     * CthAim foe. Otherwise allies, pets, one flagged by method_7337, a server without
     * method_3852, or a player method_7256 rejects make it friendly. Players then count unless the
     * projectile is a class_1680; class_1569 always counts; a class_1308 counts only if its
     * method_5968 is the owner. Non-living shooters count unless they are allies.
     */
    private static boolean hostileShooter(class_3222 p, class_1676 e, class_1297 o) {
        if (o == p || o.method_5667().equals(p.method_5667())) return false;
        if (o instanceof class_1309 l) {
            if (CharmTide.isFollowerOf(p, l)) return false;
            if (l.method_5805() && !l.method_7325()) { if (!CthAim.foe(p, l)) return false; }
            else {
                if (CthulhuAllies.isAlly(p, l) || CthAim.pet(p, l)) return false;
                if (l instanceof class_1657 pl && (pl.method_7337()
                    || !p.method_5682().method_3852() || !p.method_7256(pl))) return false;
            }
            if (l instanceof class_1657) return !(e instanceof class_1680);
            if (l instanceof class_1569) return true;
            return l instanceof class_1308 m && m.method_5968() == p;
        }
        return !CthulhuAllies.isAlly(p, o);
    }

    /**
     * Reads "Owner" from a fresh NBT save of the projectile; null if absent or if saving throws.
     */
    private static UUID ownerId(class_1676 e) {
        try {
            class_2487 n = e.method_5647(new class_2487());
            return n.method_25928("Owner") ? n.method_25926("Owner") : null;
        } catch (RuntimeException x) { return null; }
    }

    /**
     * Extra reach for types whose impact on a nearby wall still counts as a hit; 0 means the
     * projectile must reach the owner's box itself.
     */
    static double splash(class_1676 e) {
        if (e instanceof class_1686) return 4.0;

        if (e instanceof class_1677) return 0.0;
        if (e instanceof class_1670) return 3.5;
        if (e instanceof class_1668) return 2.5;
        return 0.0;
    }

    // Steps the projectile forward up to max ticks; returns the tick it reaches the (moving) owner, or -1.
    static int hitIn(class_3222 p, class_1676 e, int max, double[] out, class_243 ov) {
        class_243 pos = e.method_19538(), v = e.method_18798();
        // Still or unmoved projectiles are never predicted, matching flying.
        if (v.method_1027() < 1.0e-4) return -1;
        if (e.method_23317() == e.field_6014 && e.method_23318() == e.field_6036
            && e.method_23321() == e.field_5969) return -1;
        boolean water = e.method_5799();
        double g, drag;
        class_243 push = class_243.field_1353;
        // Per-type motion: class_1668 has no gravity, drag 0.95 (0.8 in water) and a constant push
        // from its three fields. The other branches use gravity unless method_5740 is set, and
        // drag 0.99 out of water.
        if (e instanceof class_1668 ex) {
            g = 0.0; drag = water ? 0.8 : 0.95;
            push = new class_243(ex.field_7601, ex.field_7600, ex.field_7599);
        } else if (e instanceof class_1665) {
            g = e.method_5740() ? 0.0 : 0.05;
            drag = water ? (e instanceof class_1685 ? 0.99 : 0.6) : 0.99;
        } else if (e instanceof class_1682) {
            g = e.method_5740() ? 0.0 : (e instanceof class_1686 ? 0.05 : 0.03);
            drag = water ? 0.8 : 0.99;
        } else if (e instanceof class_1673) {
            g = e.method_5740() ? 0.0 : 0.06; drag = 0.99;
        } else { g = 0.0; drag = 1.0; }
        double reach = splash(e);

        class_238 body = p.method_5829();
        class_238 box0 = body.method_1014(0.35);
        // Each simulated tick moves pos by v, then updates v = (v + push)·drag − g. A class_1665
        // in air starting at v = (1,0,0) reaches x = 1 after tick 1 with v = (0.99, -0.05, 0).
        for (int t = 1; t <= max; t++) {
            class_243 next = pos.method_1019(v);

            // The owner box, grown by 0.35 on every side, is adjusted by ov for tick t, so a
            // moving owner is predicted ahead.
            class_238 box = box0.method_997(ov.method_1021(t - 1)).method_18804(ov);
            // hit is the current point when already inside the box, otherwise the first point of
            // the pos→next segment on the box, or null.
            class_243 hit = box.method_1006(pos) ? pos
                : (class_243) box.method_992(pos, next).orElse(null);
            if (reach > 0) {
                class_3965 wall = e.method_37908().method_17742(new class_3959(pos,
                    hit != null ? hit : next,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, e));
                // A wall hit counts when its per-axis gap to the owner box at tick t is within
                // reach. With reach 4, a wall point 3 beyond the box on one axis gives 9 ≤ 16, so
                // it counts.
                if (wall.method_17783() != class_239.class_240.field_1333) {
                    class_243 w = wall.method_17784();

                    class_238 ob = body.method_997(ov.method_1021(t));
                    double dx = Math.max(0, Math.max(ob.field_1323 - w.field_1352, w.field_1352 - ob.field_1320));
                    double dy = Math.max(0, Math.max(ob.field_1322 - w.field_1351, w.field_1351 - ob.field_1325));
                    double dz = Math.max(0, Math.max(ob.field_1321 - w.field_1350, w.field_1350 - ob.field_1324));
                    if (dx * dx + dy * dy + dz * dz > reach * reach) return -1;
                    out[0] = w.field_1352; out[1] = w.field_1351; out[2] = w.field_1350;
                    return t;
                }
                if (hit != null) { out[0] = hit.field_1352; out[1] = hit.field_1351; out[2] = hit.field_1350; return t; }
            } else if (hit != null) {
                class_3965 wall = e.method_37908().method_17742(new class_3959(e.method_19538(), hit,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, e));
                if (wall.method_17783() != class_239.class_240.field_1333) return -1;
                out[0] = hit.field_1352; out[1] = hit.field_1351; out[2] = hit.field_1350;
                return t;
            }
            v = v.method_1019(push).method_1021(drag).method_1031(0, -g, 0);
            pos = next;
        }
        return -1;
    }

    /**
     * Lets BetaTester.cd, found by reflection, replace the 200-tick base. Lookup or call failures
     * latch betaFail and keep the base. The result is never below 1.
     */
    static int guardCooldown(class_3222 p) {
        int base = GUARD_COOLDOWN;
        if (!betaFail) try {
            if (BETA_CD == null)
                BETA_CD = Class.forName("dev.prince.grimwake.betatester.BetaTester")
                    .getMethod("cd", class_1657.class, int.class);
            Object r = BETA_CD.invoke(null, p, base);
            base = r instanceof Integer i ? i : base;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            betaFail = true;
        }
        return Math.max(1, base);
    }

    /**
     * Chooses the nearest aiming entity within AIM_RANGE. The current aimer's squared distance is
     * halved, so a current aimer at 10 (50) beats a newcomer at 8 (64). Without a new aimer the
     * old one is kept until AIM_HOLD lapses or it fails the checks.
     */
    private static void watch(class_3222 p, Brain b, int now, byte mode) {
        class_1309 best = null;
        double bd = AIM_RANGE * AIM_RANGE;
        for (class_1309 e : p.method_51469().method_8390(class_1309.class,
            p.method_5829().method_1014(AIM_RANGE),
            x -> x != p && x.method_5805() && !x.method_7325() && aiming(p, x))) {
            double d = e.method_5858(p);
            if (e == b.aimer) d *= 0.5;
            if (d < bd) { bd = d; best = e; }
        }
        if (best != null) { b.aimer = best; b.aimUntil = now + AIM_HOLD; }
        else if (b.aimer == null || now >= b.aimUntil || !b.aimer.method_5805()
            || b.aimer.method_37908() != p.method_37908()) b.aimer = null;
        sendAim(p, b, mode);
    }

    /**
     * Sends G_WATCH only when the aimer's id (-1 for none) differs from the last one sent.
     */
    private static void sendAim(class_3222 p, Brain b, byte mode) {
        int id = b.aimer == null ? -1 : b.aimer.method_5628();
        if (id == b.aimSent) return;
        b.aimSent = id;
        guardWatches++;
        guardPacket(p, mode, G_WATCH, o -> o.method_10804(id));
    }

    /**
     * A foe player aims when it is using a class_1811 or class_1835, or holds a loaded class_1764,
     * and the owner's centre lies within atan2(1.1, d) + 4° of its look direction with sight. At d
     * = 10 that is about 10.3°, and at d = 2 about 32.8°. A foe class_1308 targeting the owner
     * aims by its own per-type flags, by using one of those items, or by a loaded class_1764 with
     * sight.
     */
    static boolean aiming(class_3222 p, class_1309 e) {
        if (e instanceof class_1657 o) {
            if (!CthAim.foe(p, o)) return false;
            class_1792 use = o.method_6115() ? o.method_6030().method_7909() : null;
            boolean draws = use instanceof class_1811 || use instanceof class_1835;
            boolean loaded = class_1764.method_7781(o.method_6047())
                || class_1764.method_7781(o.method_6079());
            if (!draws && !loaded) return false;
            class_243 eye = o.method_33571();
            class_243 to = p.method_5829().method_1005().method_1020(eye);
            double d = to.method_1033();
            if (d < 1.0e-3) return true;
            double ang = Math.acos(class_3532.method_15350(o.method_5720().method_1026(to) / d, -1.0, 1.0));
            return ang < Math.atan2(1.1, d) + Math.toRadians(4.0)
                && o.method_6057(p);
        }
        if (e instanceof class_1308 m && m.method_5968() == p && CthAim.foe(p, m)
            && !CharmTide.isFollowerOf(p, m)) {
            if (m instanceof class_1571 g) return g.method_7050();
            if (m instanceof class_1545 bl) return bl.method_5809();
            if (m.method_6115()) {
                class_1792 it = m.method_6030().method_7909();
                return it instanceof class_1811 || it instanceof class_1835;
            }
            return (class_1764.method_7781(m.method_6047())
                || class_1764.method_7781(m.method_6079())) && m.method_6057(p);
        }
        return false;
    }

    // In mode 2 everyone tracking the owner is told; otherwise only the owner.
    private static void guardPacket(class_3222 p, byte mode, byte op,
                                    java.util.function.Consumer<class_2540> body) {
        // In mode 2 every tracking player with the channel gets the packet; otherwise only the
        // owner does.
        for (class_3222 viewer : mode == 2 ? audience(p) : List.of(p)) {
            if (!ServerPlayNetworking.canSend(viewer, GUARD)) continue;
            class_2540 out = PacketByteBufs.create();
            out.method_10797(p.method_5667());
            out.writeByte(op);
            if (body != null) body.accept(out);
            ServerPlayNetworking.send(viewer, GUARD, out);
        }
    }

    /**
     * Mode 2 plays the sound in the world at the given point; otherwise a sound packet reaches the
     * owner only.
     */
    private static void soundAt(class_3222 p, byte mode, class_243 at,
                                class_3414 s, float vol, float pitch) {
        if (mode == 2) p.method_51469().method_43128(null, at.field_1352, at.field_1351,
            at.field_1350, s, class_3419.field_15248, vol, pitch);
        else p.field_13987.method_14364(new class_2767(
            class_7923.field_41172.method_47983(s), class_3419.field_15248,
            at.field_1352, at.field_1351, at.field_1350, vol, pitch,
            p.method_6051().method_43055()));
    }

    /**
     * Starts a gaze and returns "" on success, or a reason the caller can show. Checks run in
     * order and the abyss is only spent after all of them pass, so a failed check costs nothing.
     * The gaze ends through think.
     */
    public static String gaze(class_3222 p) {

        if (p == null || p.method_5682() == null) return "";
        if (!eldritch(p)) return "ONLY A CHILD OF CTHULHU";
        String lock = PatronProgress.lock(p, "siphon");
        if (lock != null) return lock;
        Byte mode = BY.get(p.method_5667());
        if (mode == null)
            return "THE EYE COMPANION IS AWAY · CALL IT FROM THE ABILITY MENU · OR RAISE THE MOON TO GAZE";
        Brain b = brain(p);
        MinecraftServer server = p.method_5682();
        int now = server.method_3780();
        if (b.gaze != null) return "THE EYE IS ALREADY SIPHONING";

        CthulhuStore store = CthulhuStore.get(server);
        CthulhuStore.P rec = store.p(p);
        // The recovery window is kept in the store against method_8510 of method_30002, separate
        // from the server tick counter that gazeUntil uses.
        long time = server.method_30002().method_8510();
        // The remaining seconds round up: 21 ticks left shows "2s".
        if (rec.gazeReady > time)
            return "GAZE RECOVERING · " + ((rec.gazeReady - time + 19) / 20) + "s";
        if (b.tired) return "THE EYE IS TIRED · IT RESTS (" + Math.round(b.fatigue) + "%)";
        int cost = CthulhuConfig.gazeCost;
        int have = AbyssEconomy.available(p);
        if (have < cost) return "NEEDS " + cost + " ABYSS · ABYSS " + have + "/800";
        class_1309 t = CthAim.target(p, AIM_RANGE);
        if (t == null || CharmTide.isFollowerOf(p, t))
            return "NOTHING TO GAZE AT · AIM AT A CREATURE";
        if (!CthulhuOrigin.spend(p, cost)) return "NEEDS " + cost + " ABYSS";
        // The gaze target is also the laser target, so the eye stays on it after the gaze ends,
        // while it remains valid.
        b.gaze = t; b.target = t;
        b.gazeUntil = now + GAZE_TICKS; b.nextBeat = now; b.unseen = 0; b.moodUntil = 0;
        // The next gaze can start 480 ticks after this one: 80 for the gaze plus 400.
        rec.gazeReady = time + GAZE_TICKS + 400L;
        store.method_80();
        try { CthulhuOrigin.sendState(p); } catch (RuntimeException | LinkageError ignored) {}
        gazeCasts++;
        sound(p, mode, class_3417.field_14880, 0.8f, 1.5f);
        show(p, b, SIPHON, t, now, mode);
        p.method_7353(class_2561.method_43470("THE EYE SIPHONS ")
            .method_27695(new class_124[]{class_124.field_1075, class_124.field_1067})
            .method_10852(class_2561.method_43470(t.method_5476().getString().toUpperCase(Locale.ROOT))
                .method_27692(class_124.field_1068)), true);
        return "";
    }

    /**
     * Sends the state when it or the target id changes. While SIPHON or TIRED it also resends
     * every 20 ticks, so the fatigue byte stays current; other unchanged states are not resent.
     */
    private static void show(class_3222 p, Brain b, byte state, class_1297 target,
                             int now, byte mode) {
        int id = target == null ? -1 : target.method_5628();
        int fat = Math.round(Math.max(0f, Math.min(FATIGUE_MAX, b.fatigue)));
        boolean changed = state != b.state || id != b.targetId;
        boolean beat = (state == SIPHON || state == TIRED)
            && now - b.lastSent >= 20;
        if (!changed && !beat) return;
        b.state = state; b.targetId = id; b.lastSent = now; b.sentFatigue = fat;
        for (class_3222 viewer : mode == 2 ? audience(p) : List.of(p)) {
            if (!ServerPlayNetworking.canSend(viewer, STATE)) continue;
            class_2540 out = PacketByteBufs.create();
            out.method_10797(p.method_5667());
            out.writeByte(state);
            out.method_10804(id);
            out.writeByte(fat);
            ServerPlayNetworking.send(viewer, STATE, out);
        }
        statesSent++;
    }

    /**
     * Mode 2 plays the sound to the world 0.4 above method_23320; otherwise only the owner hears
     * it.
     */
    private static void sound(class_3222 p, byte mode, class_3414 s, float vol, float pitch) {
        if (mode == 2) p.method_51469().method_43128(null, p.method_23317(),
            p.method_23320() + 0.4, p.method_23321(), s, class_3419.field_15248, vol, pitch);
        else p.method_17356(s, class_3419.field_15248, vol, pitch);
    }

    /**
     * Spreads n particles around the target at method_23323(0.6), with width × 0.35 horizontally
     * and height × 0.25 vertically. Mode 2 sends them through the world; otherwise they go to the
     * owner only.
     */
    private static void particles(class_3222 p, byte mode, class_2394 fx,
                                  class_1309 t, int n, double speed) {
        class_3218 w = p.method_51469();
        double x = t.method_23317(), y = t.method_23323(0.6), z = t.method_23321();
        double s = t.method_17681() * 0.35;
        if (mode == 2) w.method_14199(fx, x, y, z, n, s,
            t.method_17682() * 0.25, s, speed);
        else w.method_14166(p, fx, false, x, y, z, n, s,
            t.method_17682() * 0.25, s, speed);
    }

    /**
     * Sends a one-record MODES update to every online player able to receive it.
     */
    private static void broadcast(MinecraftServer server, UUID who, byte mode, byte theme) {
        for (class_3222 viewer : server.method_3760().method_14571()) {
            if (!ServerPlayNetworking.canSend(viewer, MODES)) continue;
            class_2540 out = PacketByteBufs.create();
            out.method_10804(1);
            out.method_10797(who);
            out.writeByte(mode);
            out.writeByte(theme);
            ServerPlayNetworking.send(viewer, MODES, out);
        }
    }

    /**
     * Trackers plus the owner; the set keeps the owner from appearing twice.
     */
    private static LinkedHashSet<class_3222> audience(class_3222 p) {
        LinkedHashSet<class_3222> targets = new LinkedHashSet<>(PlayerLookup.tracking(p));
        targets.add(p);
        return targets;
    }

    /**
     * Pulses and lasers reach the whole audience in either mode.
     */
    private static void pulse(class_3222 p) {
        for (class_3222 viewer : audience(p)) {
            if (!ServerPlayNetworking.canSend(viewer, PULSE)) continue;
            class_2540 out = PacketByteBufs.create();
            out.method_10797(p.method_5667());
            ServerPlayNetworking.send(viewer, PULSE, out);
        }
    }

    private static void laser(class_3222 p, int targetId) {
        for (class_3222 viewer : audience(p)) {
            if (!ServerPlayNetworking.canSend(viewer, LASER)) continue;
            class_2540 out = PacketByteBufs.create();
            out.method_10797(p.method_5667());
            out.method_10804(targetId);
            ServerPlayNetworking.send(viewer, LASER, out);
        }
    }

    /**
     * Clamps an int mode to 0..2 and applies it through wear, including the eldritch check.
     */
    public static void wearForTests(class_3222 p, int mode) {
        wear(p, (byte) Math.max(0, Math.min(2, mode)));
    }

    /**
     * -1 means no brain; otherwise it is the last state show or startVisit sent.
     */
    public static int stateForTests(class_3222 p) {
        Brain b = MIND.get(p.method_5667());
        return b == null ? -1 : b.state;
    }

    /**
     * Runs the same visit checks visits uses, with "ok" standing for no reason.
     */
    public static String visitCheckForTests(class_3222 p, class_1297 other) {
        Brain b = brain(p);
        int now = p.method_5682().method_3780();
        String r = visitBlocked(p, b, other, now, PatronProgress.allows(p, "siphon"));
        return r == null ? "ok" : r;
    }

    /**
     * Starts a visit directly, skipping the newcomer and chance rolls but not the block checks.
     */
    public static String visitForTests(class_3222 p, class_1297 other) {
        Brain b = brain(p);
        int now = p.method_5682().method_3780();
        String r = visitBlocked(p, b, other, now, PatronProgress.allows(p, "siphon"));
        if (r != null) return r;
        startVisit(p, b, other, now);
        return "";
    }

    /**
     * Clears the visit timers, the near set and the visit target, so the next scan treats everyone
     * as new.
     */
    public static void visitResetForTests(class_3222 p) {
        Brain b = brain(p);
        b.visitReady = 0; b.visitUntil = 0; b.near.clear(); b.visitTo = null;
    }

    public static int targetForTests(class_3222 p) {
        Brain b = MIND.get(p.method_5667());
        return b == null ? -1 : b.targetId;
    }

    public static int fatigueForTests(class_3222 p) {
        Brain b = MIND.get(p.method_5667());
        return b == null ? -1 : Math.round(b.fatigue);
    }

    public static boolean tiredForTests(class_3222 p) {
        Brain b = MIND.get(p.method_5667());
        return b != null && b.tired;
    }

    public static boolean gazingForTests(class_3222 p) {
        Brain b = MIND.get(p.method_5667());
        return b != null && b.gaze != null;
    }

    /**
     * Clears the cooldown, the pending cast and every roll record.
     */
    public static void guardResetForTests(class_3222 p) {
        Brain b = brain(p);
        b.guardReady = 0; b.readyTold = true; b.shot = null; b.rolled.clear();
    }

    /**
     * Sets a cooldown of the given ticks without a ready announcement and drops any pending cast.
     */
    public static void guardPauseForTests(class_3222 p, int ticks) {
        Brain b = brain(p);
        b.guardReady = p.method_5682().method_3780() + ticks;
        b.readyTold = true; b.shot = null;
    }

    /**
     * Only the sign of the outcome matters: negative restores real rolls, positive forces a win
     * and zero forces a loss, for the next roll only.
     */
    public static void guardForceForTests(int outcome) {
        forceRoll = outcome < 0 ? -1 : outcome > 0 ? 1 : 0;
    }

    /**
     * Ticks until the guard may block again, never below 0; -1 when no brain exists.
     */
    public static int guardReadyInForTests(class_3222 p) {
        Brain b = MIND.get(p.method_5667());
        return b == null ? -1 : Math.max(0, b.guardReady - p.method_5682().method_3780());
    }

    public static int aimerForTests(class_3222 p) {
        Brain b = MIND.get(p.method_5667());
        return b == null || b.aimer == null ? -1 : b.aimer.method_5628();
    }

    public static boolean castingForTests(class_3222 p) {
        Brain b = MIND.get(p.method_5667());
        return b != null && b.shot != null;
    }

    /**
     * -2 marks an entity that is not a class_1676; otherwise it is hitIn's tick or -1.
     */
    public static int hitInForTests(class_3222 p, class_1297 e) {
        return e instanceof class_1676 pe ? hitIn(p, pe, GUARD_LOOK, new double[3], brain(p).ov) : -2;
    }

    public static double[] ownerMotionForTests(class_3222 p) {
        class_243 v = brain(p).ov;
        return new double[]{ v.field_1352, v.field_1351, v.field_1350 };
    }

    /**
     * A clone of the shared array, so callers cannot change lastStop.
     */
    public static double[] lastStopForTests() { return lastStop.clone(); }

    /**
     * Null when the entity was never judged or is not a class_1676.
     */
    public static Object verdictForTests(class_3222 p, class_1297 e) {
        return e instanceof class_1676 pe ? brain(p).verdict.get(pe) : null;
    }

    public static boolean visitingForTests(class_3222 p) {
        Brain b = MIND.get(p.method_5667());
        return b != null && p.method_5682().method_3780() < b.visitUntil;
    }

    public static boolean hostileForTests(class_3222 p, class_1297 e) {
        return e instanceof class_1676 pe && hostileShot(p, pe);
    }

    public static int guardCooldownForTests(class_3222 p) { return guardCooldown(p); }

    /**
     * Clamps fatigue to 0..100, marks the eye tired only at exactly 100, and clears any mood.
     */
    public static void fatigueSetForTests(class_3222 p, float v) {
        Brain b = brain(p);
        b.fatigue = Math.max(0f, Math.min(FATIGUE_MAX, v));
        b.tired = b.fatigue >= FATIGUE_MAX;
        b.moodUntil = 0;
    }
}
