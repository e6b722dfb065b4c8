package dev.prince.grimwake.betatester;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2191;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The reversible beta-tester switch. Off by default for every player. While it
 * is on, cooldowns last a fifth of their normal time and progression locks
 * open; the real progression values are held in BetaState and put back when
 * the switch goes off.
 */
public final class BetaTester implements ModInitializer {

    public static final Logger LOG = LoggerFactory.getLogger("Grimwake beta tester");

    /** Player name that may use the command without op, as host of an integrated server. */
    public static final String OWNER = "ExampleOwner";

    /** Command tag mirroring the flag server-side. */
    public static final String TAG = "gw.beta";

    /** Objective mirroring the flag. */
    public static final String OBJECTIVE = "gw.beta";

    /** What every cooldown is multiplied by while the switch is on. */
    public static final double FACTOR = 0.2;

    /** Apoli cooldowns of this many ticks or fewer are left alone. */
    public static final int APOLI_DEBOUNCE = 6;

    /**
     * Live set of online tested players. The persisted flag lives in BetaState. This set must be
     * updated together with any, which is recomputed after every add or remove.
     */
    private static final Set<UUID> ONLINE = ConcurrentHashMap.newKeySet();
    /** The flag as this client last received it. */
    private static volatile boolean clientOn;
    private static volatile UUID clientSelf;
    /** True while any switch is on, server-side or this client's own one. */
    private static volatile boolean any;

    public static final class_2960 SYNC = new class_2960("grimwake_reborn", "beta_tester");

    static final class_2960 FIRST = new class_2960("grimwake_reborn", "beta_tester_first");

    public static boolean on(class_1657 p) {
        if (p == null) return false;
        if (p.method_37908().field_9236) {
            // On this side only the local player can be tested, so every other player entity
            // reports false even when the flag is on.
            return clientOn && p.method_5667().equals(clientSelf);
        }
        return ONLINE.contains(p.method_5667());
    }

    /** Server-side flag straight from the online set. */
    public static boolean on(UUID id) {
        return id != null && ONLINE.contains(id);
    }

    /** True while anyone is being tested, on server or client. */
    public static boolean any() {
        return any;
    }

    /** Whether any player on this server has the switch on. */
    static boolean anyServer() {
        return !ONLINE.isEmpty();
    }

    /**
     * Non-positive values pass through unchanged, and a positive one never drops below 1. For
     * example, 12 becomes round(2.4) = 2, and 2 would round to 0 but is lifted to 1.
     */
    public static long scale(long t) {
        return t <= 0 ? t : Math.max(1, Math.round(t * FACTOR));
    }

    public static int scale(int t) {
        return t <= 0 ? t : (int) Math.max(1, Math.round(t * FACTOR));
    }

    /**
     * Not rounded, only floored at 1.0, so 2.5 becomes 1.0 and 30.0 becomes 6.0.
     */
    public static double scale(double t) {
        return t <= 0 ? t : Math.max(1.0, t * FACTOR);
    }

    /**
     * The decorator. Called with whatever the ability wanted; comes back a
     * fifth of that while the player is being tested. The any() gate keeps
     * this cheap for everyone else.
     */
    public static long cd(class_1657 p, long t) {
        // any is read first so that untested players skip the set lookup in on().
        return any && on(p) ? scale(t) : t;
    }

    public static int cd(class_1657 p, int t) {
        return any && on(p) ? scale(t) : t;
    }

    public static double cd(class_1657 p, double t) {
        return any && on(p) ? scale(t) : t;
    }

    /** Same decorator, for paths that already hold a UUID and have no player. */
    public static long cd(UUID owner, long t) {
        return any && on(owner) ? scale(t) : t;
    }

    public static double cd(UUID owner, double t) {
        return any && on(owner) ? scale(t) : t;
    }

    /**
     * The value a progression objective really holds for a tested player;
     * everyone else gets the current value back.
     */
    public static int realScore(class_3222 p, String objective, int current) {
        return any && on(p) ? BetaUnlocks.realScore(p, objective, current) : current;
    }

    /** Records a progression value that a tested player earned for real. */
    public static void earnedUnlock(class_3222 p, String objective) {
        if (any && on(p)) BetaUnlocks.earned(p, objective);
    }

    /** Marks the start of a sculk timer for a tested player; ended by sculkFreeEnd. */
    public static void sculkFreeBegin(class_3222 p, int kind) {
        if (any && on(p)) BetaUnlocks.sculkFreeBegin(p, kind);
    }

    public static void sculkFreeEnd(class_3222 p) {
        BetaUnlocks.sculkFreeEnd(p);
    }

    // --- Apoli-backed cooldowns ----------------------------------------

    /** Apoli power ids whose cooldown is never shortened. */
    static final Set<String> APOLI_EXEMPT = Set.of(
            "rykard:prey_mark_window");

    /** Per-power cache of the exemption check; weak so a removed power's entry is collected with it. */
    private static final java.util.Map<Object, Boolean> EXEMPT =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * Apoli is read reflectively. If it is absent or its shape changed,
     * apoliBroken is set and no Apoli cooldown is touched.
     */
    private static volatile Field powerEntity;
    private static volatile java.lang.reflect.Method powerType;
    private static volatile java.lang.reflect.Method typeId;
    private static volatile boolean apoliBroken;

    /** Power.entity, or null when unreadable. */
    private static Object owner(Object power) {
        try {
            Field f = powerEntity;
            if (f == null) {
                f = Class.forName("io.github.apace100.apoli.power.Power").getDeclaredField("entity");
                f.setAccessible(true);
                powerEntity = f;
            }
            return f.get(power);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Once set this is never cleared, so every later Apoli call returns its value
            // unchanged.
            apoliBroken = true;
            LOG.warn("beta tester: cannot read Apoli power owners; Apoli cooldowns stay normal", e);
            return null;
        }
    }

    /** A power's type id, or "" when unknown. */
    private static String id(Object power) {
        try {
            var pt = powerType;
            var ti = typeId;
            if (pt == null) {
                pt = Class.forName("io.github.apace100.apoli.power.Power").getMethod("getType");
                powerType = pt;
            }
            Object type = pt.invoke(power);
            if (type == null) return "";
            if (ti == null) {
                ti = Class.forName("io.github.apace100.apoli.power.PowerType").getMethod("getIdentifier");
                typeId = ti;
            }
            Object id = ti.invoke(type);
            return id == null ? "" : id.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Failures here do not set apoliBroken. An unknown id only means "not exempt" or "not
            // a cooldown resource".
            return "";
        }
    }

    /**
     * Shortens an Apoli cooldown above APOLI_DEBOUNCE ticks to a fifth for a
     * tested player, unless the power is in APOLI_EXEMPT.
     */
    public static int apoliCooldown(Object power, int cd) {
        // The cheap checks come first so that owner() is only reached for long cooldowns while
        // someone is tested.
        if (!any || cd <= APOLI_DEBOUNCE || apoliBroken) return cd;
        if (!(owner(power) instanceof class_1657 p) || !on(p)) return cd;
        // The check is cached per power object and never recomputed for it. If id() fails it
        // returns "", which is not exempt, so that power is shortened.
        Boolean exempt = EXEMPT.get(power);
        if (exempt == null) { exempt = APOLI_EXEMPT.contains(id(power)); EXEMPT.put(power, exempt); }
        return exempt ? cd : scale(cd);
    }

    /**
     * Shortens a rise of one of the RESOURCE_COOLDOWNS resources for a tested
     * player on the server; everything else is returned unchanged.
     */
    public static int apoliResource(Object power, int previous, int v) {
        // Only a rise is shortened; a resource that is falling or steady keeps its value.
        if (!any || v <= previous || apoliBroken) return v;
        // Only a server player whose world does not have field_9236 set qualifies, so client
        // copies of a resource are never changed.
        if (!(owner(power) instanceof class_3222 p) || p.method_37908().field_9236
                || !on(p)) return v;
        if (!RESOURCE_COOLDOWNS.contains(id(power))) return v;
        return resourceTarget(previous, v);
    }

    /** A fifth of v, rounded up, but never below previous nor above v. */
    static int resourceTarget(int previous, int v) {
        // Example: previous 10, v 100 gives ceil(20) = 20. With previous 50 the result stays 50,
        // so the value never goes back down.
        return v <= previous ? v
                : Math.max(previous, Math.min(v, (int) Math.max(1, Math.ceil(v * FACTOR))));
    }

    /** Apoli resources that act as cooldowns. */
    static final Set<String> RESOURCE_COOLDOWNS = Set.of(
            "basic_origins:vampire_shadow_cooldown",
            "basic_origins:vampire_state_launch",
            "candleborn:feast_cooldown",
            "royal_origins:apiarch_core_burst",
            "lootgoblin:arch_hud",
            "lootgoblin:throw_hud",
            "lootgoblin:rush_hud");

    /**
     * The owner may use the command without op, but only as the host of an
     * integrated server. Dedicated servers keep the ordinary permission rule.
     */
    static boolean ownerAllowed(
            boolean dedicated, boolean createdByIntegrated, String name) {
        // Name matching ignores case. A dedicated server, or a host that method_19466 does not
        // accept, always falls back to op level 2.
        return !dedicated && createdByIntegrated
                && name != null && OWNER.equalsIgnoreCase(name);
    }

    static boolean isOwner(class_2168 source) {
        if (!(source.method_9228() instanceof class_3222 p)) return false;
        MinecraftServer server = source.method_9211();
        GameProfile profile = p.method_7334();
        return ownerAllowed(server.method_3816(),
                server.method_19466(profile), profile.getName());
    }

    static boolean allowed(class_2168 source) {
        // Owner access covers only the self forms; every subcommand that takes a player argument
        // still requires level 2 on its own.
        return source.method_9259(2) || isOwner(source);
    }

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) ->
                dispatcher.register(class_2170.method_9247("betatester")
                        .requires(BetaTester::allowed)
                        // Bare '/betatester' is the toggle: press to start,
                        // again to stop. on/off stay for a definite answer.
                        .executes(c -> run(c, self(c), Mode.TOGGLE))
                        .then(class_2170.method_9247("on")
                                .executes(c -> run(c, self(c), Mode.ON))
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .requires(s -> s.method_9259(2))
                                        .executes(c -> run(c,
                                                class_2186.method_9315(c, "player"), Mode.ON))))
                        // off and status also accept players who are offline.
                        .then(class_2170.method_9247("off")
                                .executes(c -> run(c, self(c), Mode.OFF))
                                .then(class_2170.method_9244("player", class_2191.method_9329())
                                        .requires(s -> s.method_9259(2))
                                        .executes(c -> profiles(c, Mode.OFF))))
                        .then(class_2170.method_9247("status")
                                .executes(c -> run(c, self(c), Mode.STATUS))
                                .then(class_2170.method_9244("player", class_2191.method_9329())
                                        .requires(s -> s.method_9259(2))
                                        .executes(c -> profiles(c, Mode.STATUS))))));

        // BetaScores runs in its own phase, ahead of the default end-of-tick work.
        ServerTickEvents.END_SERVER_TICK.addPhaseOrdering(FIRST, Event.DEFAULT_PHASE);
        // The FIRST phase ordering above makes BetaScores::tick run before BetaTester::tick within
        // each end-of-tick.
        ServerTickEvents.END_SERVER_TICK.register(FIRST, BetaScores::tick);
        // Then the flag resend and the per-player refresh.
        ServerTickEvents.END_SERVER_TICK.register(BetaTester::tick);

        ServerPlayConnectionEvents.JOIN.register((h, sender, server) ->
                joined(h.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) ->
                left(h.field_14140));
        // Respawn creates a new entity: mirror the flag onto it and resend it.
        ServerPlayerEvents.AFTER_RESPAWN.register((old, p, alive) -> {
            if (ONLINE.contains(p.method_5667())) {
                mirror(p, true);
                NEED_SYNC.add(p.method_5667());
            }
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // These sets are static and outlive a server in the same JVM, so each start and stop
            // empties them. any then keeps only this client's own flag.
            ONLINE.clear();
            NEED_SYNC.clear();
            BetaScores.clear();
            BetaUnlocks.clear();
            any = clientOn;
            // Creates the objective up front so that mirror() normally finds it.
            objective(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ONLINE.clear();
            NEED_SYNC.clear();
            BetaScores.clear();
            BetaUnlocks.clear();
            any = clientOn;
        });
    }

    private static class_3222 self(CommandContext<class_2168> c) throws CommandSyntaxException {
        return c.getSource().method_9207();
    }

    enum Mode { ON, OFF, TOGGLE, STATUS }

    private static int profiles(CommandContext<class_2168> c, Mode mode)
            throws CommandSyntaxException {
        Collection<GameProfile> list = class_2191.method_9330(c, "player");
        int r = 0;
        class_2168 src = c.getSource();
        MinecraftServer server = src.method_9211();
        BetaState state = BetaState.get(server);
        for (GameProfile g : list) {
            class_3222 online = server.method_3760().method_14602(g.getId());
            // Online players go through run() so that live state, mirror and sync all update. Only
            // offline players are handled here.
            if (online != null) { r += run(c, online, mode); continue; }
            boolean was = state.isOn(g.getId());
            if (mode == Mode.STATUS) {
                // Off, but a saved snapshot exists: joined() will restore it on their next login.
                boolean pending = !was && state.saved.containsKey(g.getId());
                src.method_9226(() -> class_2561.method_43470("Beta tester: "
                        + (was ? "ON" : "OFF") + " for " + g.getName()
                        + " (offline)"
                        + (pending ? "; real progress is put back when they next join."
                            : was ? "; held progress was written back when they left." : "."))
                        .method_27692(was ? class_124.field_1065 : class_124.field_1080), false);
                r += was ? 1 : 0;
                continue;
            }
            if (was) {
                // For an offline player only the persisted flag changes. Restore, tag and score
                // are left for joined().
                state.turnOff(g.getId());
                LOG.info("Beta tester off for {} (offline)", g.getName());
            }
            src.method_9226(() -> class_2561.method_43470("Beta tester "
                    + (was ? "off" : "already off") + " for " + g.getName()
                    + " (offline). Their tag and score clear when they next join.")
                    .method_27692(class_124.field_1080), true);
        }
        // Counts players who are on: for STATUS, offline players who are on; for OFF, only online
        // players, each counting 0.
        return r;
    }

    private static int run(CommandContext<class_2168> c, class_3222 target, Mode mode) {
        class_2168 src = c.getSource();
        BetaState state = BetaState.get(target.method_5682());
        boolean was = state.isOn(target.method_5667());
        if (mode == Mode.STATUS) {
            class_2561 line = status(target, state);
            src.method_9226(() -> line, false);
            return was ? 1 : 0;
        }
        boolean want = mode == Mode.TOGGLE ? !was : mode == Mode.ON;
        int kept = 0;
        // set() runs only on a real change, so repeating on or off just reports "(already)" and
        // keeps 0 unlocks.
        if (want != was) kept = set(target, want);
        boolean self = src.method_9228() == target;
        final int keptF = kept;
        class_2561 msg = want
                ? class_2561.method_43470("BETA TESTER ON").method_27695(class_124.field_1065, class_124.field_1067)
                    .method_10852(class_2561.method_43470(was == want ? " (already)" : "").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(" · cooldowns 80% shorter, progression locks open. /betatester off to stop.")
                            .method_27692(class_124.field_1054)
                            .method_27694(s -> s.method_10982(false)))
                : class_2561.method_43470("BETA TESTER OFF").method_27695(class_124.field_1080, class_124.field_1067)
                    .method_10852(class_2561.method_43470(was == want ? " (already)" : "").method_27692(class_124.field_1063))
                    .method_10852(class_2561.method_43470(" · normal cooldowns and locks; your real progress is back"
                            + (keptF > 0 ? " (" + keptF + " real unlock" + (keptF == 1 ? "" : "s") + " earned while on kept)" : "")
                            + ", upgrades bought with the free points are undone.").method_27692(class_124.field_1080)
                        .method_27694(s -> s.method_10982(false)));
        target.method_7353(msg, false);
        target.method_7353(class_2561.method_43470(want ? "BETA TESTER ON · cooldowns 20%" : "BETA TESTER OFF")
                .method_27692(want ? class_124.field_1065 : class_124.field_1080), true);
        if (!self) {
            src.method_9226(() -> class_2561.method_43470("Beta tester " + (want ? "on" : "off") + " for "
                    + target.method_5820() + "."), true);
        }
        // 1 when the switch ends up on, so command results can be tested.
        return want ? 1 : 0;
    }

    private static class_2561 status(class_3222 p, BetaState state) {
        boolean on = state.isOn(p.method_5667());
        if (!on) {
            return class_2561.method_43470("Beta tester: OFF for " + p.method_5820()
                    + ". /betatester on to start (cooldowns 80% shorter, progression locks open).")
                    .method_27692(class_124.field_1080);
        }
        // Ticks since the switch went on, using the same clock as turnOn. 1200 ticks is one minute
        // at 20 ticks a second, so 3600 ticks shows 3 min. max(0) keeps the figure from going
        // negative.
        long since = state.on.getOrDefault(p.method_5667(), 0L);
        long mins = Math.max(0, (p.method_5682().method_30002().method_8510() - since) / 1200);
        class_2487 snap = state.saved.get(p.method_5667());
        // Only snapshot keys containing ":" count as held values.
        int held = snap == null ? 0 : (int) snap.method_10541().stream().filter(k -> k.contains(":")).count();
        // This total is summed over all objectives server-wide, not per player.
        int cuts = BetaScores.CUTS.values().stream().mapToInt(Integer::intValue).sum();
        return class_2561.method_43470("Beta tester: ON for " + p.method_5820()
                + " (" + mins + " min). ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470("Cooldowns last 20%: every Apoli cooldown above 6 ticks, "
                        + BetaScores.SPECS.size() + " datapack timers (" + cuts + " cut so far), "
                        + "the Java ability cooldowns and " + RESOURCE_COOLDOWNS.size()
                        + " cooldown resources. Progression locks open: " + held
                        + " real values saved (put back on off or when you leave). "
                        + "Safety, caps and admin locks are unchanged.")
                        .method_27692(class_124.field_1054));
    }

    /**
     * Turns the switch on or off for an online player.
     *
     * @return how many real unlocks were kept when turning off.
     */
    static int set(class_3222 p, boolean on) {
        MinecraftServer server = p.method_5682();
        BetaState state = BetaState.get(server);
        int kept = 0;
        if (on) {
            // The persisted flag is written before the player joins ONLINE, so a refresh always
            // finds the state already on.
            state.turnOn(p.method_5667(), server.method_30002().method_8510());
            ONLINE.add(p.method_5667());
            // Shadow progression now rather than on the next tick.
            BetaUnlocks.refresh(p, state, true);
        } else {
            // The player leaves ONLINE before restore, so realScore and the other gates treat them
            // as untested while their values go back.
            ONLINE.remove(p.method_5667());
            state.turnOff(p.method_5667());
            kept = BetaUnlocks.restore(p, state);
            // Drop this player's BetaScores baselines.
            BetaScores.forget(p.method_5667());
        }
        // This must run after ONLINE changes; cd() and the other gates read any first.
        any = !ONLINE.isEmpty() || clientOn;
        mirror(p, on);
        sync(p);
        LOG.info("Beta tester {} for {}", on ? "on" : "off", p.method_5820());
        return kept;
    }

    /** Restores the persisted flag into the live state when a player joins. */
    private static void joined(class_3222 p) {
        BetaState state = BetaState.get(p.method_5682());
        boolean on = state.isOn(p.method_5667());
        if (on) {
            ONLINE.add(p.method_5667());
            // Resume runs first so that the refresh works from the real values written back in
            // left().
            BetaUnlocks.resume(p, state);
            BetaUnlocks.refresh(p, state, true);
            p.method_7353(class_2561.method_43470("Beta tester mode is on: cooldowns 80% shorter, progression locks open. /betatester off to stop.")
                    .method_27692(class_124.field_1065), false);
        } else {
            ONLINE.remove(p.method_5667());
            if (state.saved.containsKey(p.method_5667())) {
                // The flag went off while this player was away, so their real
                // progress goes back now.
                int kept = BetaUnlocks.restore(p, state);
                p.method_7353(class_2561.method_43470("Beta tester mode was turned off while you were away; your real progress is back"
                        + (kept > 0 ? " (" + kept + " real unlocks kept)" : "") + ".")
                        .method_27692(class_124.field_1080), false);
            }
        }
        any = !ONLINE.isEmpty() || clientOn;
        // This also runs when the player is off, which clears a stale tag and score left from an
        // offline turn-off.
        mirror(p, on);
        // Queued instead of sent, because the client may not accept the channel yet on join.
        // tick() retries.
        NEED_SYNC.add(p.method_5667());
    }

    /**
     * A leaving tested player's real progress is written back, then all live
     * entries for the player are dropped.
     */
    private static void left(class_3222 p) {
        UUID id = p.method_5667();
        // Suspend runs while the player is still in ONLINE. The persisted flag stays on, so
        // joined() resumes it later.
        if (ONLINE.contains(id)) {
            try {
                BetaUnlocks.suspend(p, BetaState.get(p.method_5682()));
            } catch (RuntimeException e) {
                // A failed write-back is logged only; the cleanup below always runs so the live
                // sets never keep a departed player.
                LOG.warn("beta tester: could not write the real progress back for {}",
                        p.method_5820(), e);
            }
        }
        ONLINE.remove(id);
        NEED_SYNC.remove(id);
        BetaScores.forget(id);
        BetaUnlocks.forget(id);
        any = !ONLINE.isEmpty() || clientOn;
    }

    /** Mirrors the flag into the command tag and the objective. */
    static void mirror(class_3222 p, boolean on) {
        try {
            if (on) p.method_5780(TAG); else p.method_5738(TAG);
            class_2995 sb = p.method_5682().method_3845();
            class_266 obj = objective(p.method_5682());
            // If no objective is available, only the tag is mirrored.
            if (obj == null) return;
            // The score is removed only if present, so turning off an unscored player does nothing
            // to the scoreboard.
            if (on) sb.method_1180(p.method_5820(), obj).method_1128(1);
            else if (sb.method_1183(p.method_5820(), obj)) sb.method_1155(p.method_5820(), obj);
        } catch (RuntimeException e) {
            LOG.warn("beta tester: could not mirror the flag for {}", p.method_5820(), e);
        }
    }

    static class_266 objective(MinecraftServer server) {
        class_2995 sb = server.method_3845();
        class_266 obj = sb.method_1165(OBJECTIVE);
        if (obj == null) {
            obj = sb.method_1168(OBJECTIVE, class_274.field_1468,
                    class_2561.method_43470("Beta tester"),
                    class_274.class_275.field_1472);
        }
        return obj;
    }

    /** Players still waiting for the flag; retried from the tick. */
    private static final java.util.Set<UUID> NEED_SYNC =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    static void sync(class_3222 p) {
        // If the client cannot receive yet, the player stays queued and the sync is retried every
        // 10 ticks.
        if (!ServerPlayNetworking.canSend(p, SYNC)) {
            NEED_SYNC.add(p.method_5667());
            return;
        }
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(ONLINE.contains(p.method_5667()));
        ServerPlayNetworking.send(p, SYNC, buf);
        // The player leaves the queue only after a send, so a queued player always gets the
        // current flag.
        NEED_SYNC.remove(p.method_5667());
    }

    /**
     * Retries pending flag syncs every 10 ticks and refreshes every tested
     * player each tick, with the slow pass once a second.
     */
    private static void tick(MinecraftServer server) {
        int t = server.method_3780();
        if (t % 10 == 0 && !NEED_SYNC.isEmpty()) {
            // Iterates over a copy, because sync() and the offline branch remove entries from
            // NEED_SYNC during the loop.
            for (UUID id : java.util.Set.copyOf(NEED_SYNC)) {
                class_3222 p = server.method_3760().method_14602(id);
                // Players who have gone offline are dropped from the queue rather than retried.
                if (p == null) { NEED_SYNC.remove(id); continue; }
                sync(p);
            }
        }
        // This return comes after the retries, so turn-off syncs are still delivered when nobody
        // is tested.
        if (ONLINE.isEmpty()) return;
        BetaState state = BetaState.get(server);
        // The slow pass runs every 20 ticks, which is once a second at the normal tick rate.
        boolean slow = t % 20 == 0;
        for (class_3222 p : server.method_3760().method_14571()) {
            if (!ONLINE.contains(p.method_5667())) continue;
            try {
                BetaUnlocks.refresh(p, state, slow);
                // Put the mirror back if the tag went missing.
                if (slow && !p.method_5752().contains(TAG)) mirror(p, true);
            } catch (RuntimeException e) {
                // A player that can't be refreshed must not stop anyone else —
                // this body runs inside the server tick loop.
                LOG.debug("beta tester: refresh failed for {}", p.method_5820(), e);
            }
        }
    }

    /** Sets this client's copy of the flag. */
    public static void clientFlag(boolean on, UUID self) {
        clientSelf = self;
        // With no known self the client flag is always off, because on() needs a UUID to compare
        // against.
        clientOn = on && self != null;
        any = !ONLINE.isEmpty() || clientOn;
    }

    public static boolean clientOn() {
        return clientOn;
    }

    // --- test access -------------------------------------------------------

    public static boolean persistedForTests(MinecraftServer server, UUID id) {
        BetaState state = BetaState.get(server);
        // Round-trips the state through its saved form, so this reports what would survive a save
        // and load.
        return BetaState.read(state.method_75(new class_2487())).isOn(id);
    }

    public static String savedForTests(MinecraftServer server, UUID id) {
        class_2487 s = BetaState.get(server).saved.get(id);
        return s == null ? "{}" : s.toString();
    }

    public static int cutsForTests(String objective) {
        return BetaScores.CUTS.getOrDefault(objective, 0);
    }

    public static int onlineForTests() {
        return ONLINE.size();
    }

    public static boolean ownerAllowedForTests(
            boolean dedicated, boolean createdByIntegrated, String name) {
        return ownerAllowed(dedicated, createdByIntegrated, name);
    }

    public static boolean ownerOnThisServerForTests(
            MinecraftServer server, GameProfile profile) {
        return ownerAllowed(server.method_3816(),
                server.method_19466(profile), profile.getName());
    }

    public static void suspendForTests(class_3222 p) {
        BetaUnlocks.suspend(p, BetaState.get(p.method_5682()));
        // Same order as left(): the write-back happens while the player is still in ONLINE, and
        // they are removed after it.
        ONLINE.remove(p.method_5667());
        any = !ONLINE.isEmpty() || clientOn;
    }

    public static void resumeForTests(class_3222 p) {
        BetaState st = BetaState.get(p.method_5682());
        if (!st.isOn(p.method_5667())) return;
        ONLINE.add(p.method_5667());
        // Set directly, because ONLINE was just added to and cannot be empty.
        any = true;
        BetaUnlocks.resume(p, st);
        BetaUnlocks.refresh(p, st, true);
    }

    public static int realScoreForTests(class_3222 p, String objective, int current) {
        return realScore(p, objective, current);
    }

    public static int resourceTargetForTests(int previous, int v) {
        return resourceTarget(previous, v);
    }
}
