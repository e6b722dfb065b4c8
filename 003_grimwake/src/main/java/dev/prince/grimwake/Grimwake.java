/*
 * Server side of the race and origin menu: it wires lifecycle, connection, tick and networking
 * events, checks and commits character choices, applies race attribute modifiers and pushes menu
 * state to clients. Client actions arrive on REQUEST, are decoded on the receiving thread and
 * replayed on the server thread through handle, which throttles per player and dispatches to
 * select, pause, rescue and the other actions before answering with send. send builds a Snapshot
 * from the CharacterStore, Origins state and capacity data and writes it as JSON on SYNC, and
 * refreshViewers repeats that for every player in VIEWERS. The shared static state holds open
 * menus, disconnecting players, per-player throttles and the last seen reload state, and it is
 * cleared when the server stops. apply reconciles Origins first and then sets the four race
 * modifiers; it runs after each change, on join, after data pack reloads and every 20 ticks.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Server authority: validates every selection against live capacity and live mod availability. */
public final class Grimwake implements ModInitializer {
    /**
     * Channel ids in the grimwake_reborn namespace. Only REQUEST has a receiver here; SYNC, PERF
     * and DETAILS are only sent, each after a canSend check so clients without the channel get
     * nothing.
     */
    public static final class_2960 REQUEST = new class_2960("grimwake_reborn", "request");
    public static final class_2960 SYNC = new class_2960("grimwake_reborn", "sync");
    public static final class_2960 PERF = new class_2960("grimwake_reborn", "perf");
    public static final class_2960 DETAILS = new class_2960("grimwake_reborn", "details");
    /**
     * One entry per Origins layer as returned by OriginsCompat.layers; send falls back to an empty
     * list when that call throws.
     */
    public record LayerInfo(String title, String origin, String id, boolean primary) {}
    /**
     * The whole menu state, serialized as one JSON string by send. The last component tells open
     * menus that Origins data is still unsettled.
     */
    public record Snapshot(Catalog.Definitions catalog, CharacterStore.Character character, Map<String,Integer> online,
        Set<String> locked, Map<String,Integer> caps, Map<String,Long> occupied,
        Map<String,Integer> raceCaps, Map<String,Long> raceOccupied, String message, double raceScale,
        OriginsCompat.Context context, List<LayerInfo> layers, Set<String> disabledRaces,
        boolean reloading) {
        /**
         * Shorter constructor that fixes reloading to false; send uses the full form and passes
         * OriginsCompat.unsettled() instead.
         */
        public Snapshot(Catalog.Definitions catalog, CharacterStore.Character character,
                Map<String,Integer> online, Set<String> locked, Map<String,Integer> caps,
                Map<String,Long> occupied, Map<String,Integer> raceCaps,
                Map<String,Long> raceOccupied, String message, double raceScale,
                OriginsCompat.Context context, List<LayerInfo> layers,
                Set<String> disabledRaces) {
            this(catalog, character, online, locked, caps, occupied, raceCaps, raceOccupied,
                message, raceScale, context, layers, disabledRaces, false);
        }
    }
    private static final Logger LOG = LoggerFactory.getLogger("Grimwake");
    /**
     * Earliest tick at which each player's next general request is accepted; handleSafely moves it
     * two ticks ahead on every accepted request.
     */
    private static final Map<UUID,Integer> NEXT_REQUEST = new HashMap<>();
    /**
     * Same gate for the perf report, with a ten-tick gap; kept separate so perf polling does not
     * use up the general throttle.
     */
    private static final Map<UUID,Integer> NEXT_PERF = new HashMap<>();
    /**
     * Wall-clock milliseconds of the last failure logged by safely. A single value is shared by
     * every step, so all failures together log at most once per ten seconds.
     */
    private static long lastFailureLog;
    /**
     * Players whose menu is open. Entries are added by the "open" action and by /grimwake menu,
     * and removed on "close" and on disconnect. refreshViewers pushes fresh state only to these
     * players.
     */
    private static final java.util.Set<UUID> VIEWERS = new java.util.HashSet<>();
    /**
     * Players whose disconnect has fired but who may still be found in the player list.
     * onlineCounts skips them. The tick handler drops an id once the list no longer finds it, and
     * a rejoin removes it at once.
     */
    private static final java.util.Set<UUID> DEPARTING = new java.util.HashSet<>();
    /**
     * Fixed modifier ids, one per attribute. attribute() looks up, removes and re-adds by id, so
     * repeated apply calls replace a single modifier per attribute instead of stacking new ones.
     */
    public static final UUID HEALTH = UUID.fromString("69690000-ef60-40d9-8fe2-000000000001");
    public static final UUID SPEED = UUID.fromString("69690000-ef60-40d9-8fe2-000000000002");
    public static final UUID ARMOR = UUID.fromString("69690000-ef60-40d9-8fe2-000000000003");
    public static final UUID DAMAGE = UUID.fromString("69690000-ef60-40d9-8fe2-000000000004");
    /**
     * Last observed value of OriginsCompat.unsettled(). It is volatile because the reload
     * callbacks and the tick handler both write it. The tick handler compares against it so menus
     * refresh only when the value flips, not on every tick.
     */
    private static volatile boolean menuReloading;

    @Override public void onInitialize() {
        LegacyContent.init();
        Catalog.validate(Catalog.definitions);
        CombatArts.init();
        CatalogReload.init();
        OriginsCompat.init();
        PowerSuspension.init();
        OriginOrb.init();
        RaceForms.init();
        WolfForms.init();
        WerewolfForm.init();
        RaceDiet.init();
        EnderBlink.init();
        dev.prince.grimwake.racebalance.RaceTraits.init();
        LichArts.init();
        OrbRecipes.init();
        SafeSpawn.init();
        // Races load once at init and again on every server start, so each new server reads the
        // current config.
        ModConfig.loadRaces();
        ServerLifecycleEvents.SERVER_STARTING.register(s -> ModConfig.loadRaces());
        // Per-race caps come from the world's store once it exists, with -1 for a race that has no
        // entry. SERVER_STOPPED swaps this back to null.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> ModConfig
            .useCaps(race -> CharacterStore.get(s).raceCaps.getOrDefault(race, -1)));
        // After a reload the races are read again and every online player is re-applied. Each
        // player runs in their own safely call, so one failure does not skip the rest.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((s, manager, ok) -> {
            menuReloading = OriginsCompat.unsettled();
            ModConfig.loadRaces();
            for (class_3222 pl : s.method_3760().method_14571()) safely("reload", () -> { WolfForms.moon(pl); apply(pl); });
            refreshViewers(s);
        });
        // Open menus show the reloading state while Origins data is unsettled.
        ServerLifecycleEvents.START_DATA_PACK_RELOAD
            .register((s, manager) -> {
                // The state is set before the refresh, so open menus receive the current reload
                // flag as soon as the reload starts.
                menuReloading = OriginsCompat.unsettled();
                safely("menu refresh", () -> refreshViewers(s));
            });
        // Fields are read here in fixed order: action (up to 32 chars), origin and body (up to 128
        // each), then the baby flag. Only plain values are captured, and the work runs on the
        // server thread through server.execute. A short or over-long buffer throws, and the catch
        // drops it.
        ServerPlayNetworking.registerGlobalReceiver(REQUEST, (server, player, handler, buf, sender) -> {
            try { String action = buf.method_10800(32); String origin = buf.method_10800(128); String body = buf.method_10800(128); boolean baby = buf.readBoolean();
                server.execute(() -> handle(player, action, origin, body, baby)); }
            // Malformed requests are ignored.
            catch (RuntimeException e) {} });
        ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> {
            // This comes before the join steps, so a quick rejoin is counted online again before
            // the menus refresh.
            DEPARTING.remove(h.field_14140.method_5667());
            safely("join", () -> { apply(h.field_14140); CrashGuard.join(h.field_14140);
                SafeSpawn.start(h.field_14140); send(h.field_14140, false, ""); refreshViewers(srv); });
            // Runs as its own step so a failure above cannot skip it.
            safely("queued re-pick", () -> OriginLedger.join(h.field_14140));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            // The player is marked departing before refreshViewers runs, so the menus pushed below
            // no longer count them online. All per-player throttle entries are dropped, so a
            // rejoining player starts with fresh budgets.
            SafeSpawn.stop(h.field_14140); DEPARTING.add(h.field_14140.method_5667());
            VIEWERS.remove(h.field_14140.method_5667());
            NEXT_REQUEST.remove(h.field_14140.method_5667()); NEXT_PERF.remove(h.field_14140.method_5667());
            DETAIL_BUDGET.remove(h.field_14140.method_5667());
            safely("crash guard", () -> CrashGuard.leave(h.field_14140));
            safely("disconnect", () -> refreshViewers(s));
        });
        // The static collections outlive a server instance. Clearing them here lets a later server
        // in the same process start with no stale viewers, throttles or caps function.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { VIEWERS.clear(); NEXT_REQUEST.clear(); NEXT_PERF.clear();
            DEPARTING.clear(); CrashGuard.clear(); ServerTiming.reset();
            menuReloading = false; ModConfig.useCaps(null); });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // Start time of this handler's work, handed to ServerTiming.grimwake at the end so
            // only Grimwake's own share of the tick is measured.
            long t = System.nanoTime();
            // Prunes departing ids whose player can no longer be found in the player list. The
            // isEmpty check skips the lambda on most ticks.
            if (!DEPARTING.isEmpty()) DEPARTING.removeIf(id -> s.method_3760().method_14602(id) == null);
            boolean unsettled = OriginsCompat.unsettled();
            if (unsettled != menuReloading) {
                menuReloading = unsettled;
                safely("menu refresh", () -> refreshViewers(s));
            }
            CrashGuard.tick(s);
            // Every 20th tick each online player gets moon, apply and CrashGuard.upkeep. Each
            // player runs in a separate safely call, so one bad player cannot stop the loop.
            if (s.method_3780() % 20 == 0) for (class_3222 pl : s.method_3760().method_14571())
                safely("upkeep", () -> { WolfForms.moon(pl); apply(pl); CrashGuard.upkeep(pl); });
            ServerTiming.grimwake(t);
        });
        ServerTickEvents.START_SERVER_TICK.register(s -> ServerTiming.tickBegin());
        // Registered after the handler above, so its Grimwake time falls in the tick this closes.
        ServerTickEvents.END_SERVER_TICK.register(s -> ServerTiming.endTick());
        commands(); }

    /**
     * Used as the predicate that Catalog.available checks each required mod id against.
     */
    public static boolean installed(String id) { return FabricLoader.getInstance().isModLoaded(id); }

    /**
     * When Eldritch is allowed, the stored set itself is returned. Otherwise a copy with Eldritch
     * added is returned, so the persistent locked set is never changed for one player's view.
     */
    static Set<String> lockedFor(class_3222 p, CharacterStore store) {
        if (EldritchOrigin.allowedFor(p)) return store.locked;
        Set<String> copy = new HashSet<>(store.locked);
        copy.add("grimwake_reborn:eldritch");
        return copy;
    }

    /**
     * Public entry point, which always enforces the confirmed-character lock.
     */
    public static String validateChoice(CharacterStore store, UUID playerId, String originId, String bodyId, boolean baby) {
        return validateChoice(store, playerId, originId, bodyId, baby, true);
    }

    /**
     * Checks run in a fixed order and the first failing message is returned. An empty string means
     * every check passed, which is what callers test with isEmpty(). enforceLock is false only for
     * secondary Origins layers.
     */
    private static String validateChoice(CharacterStore store, UUID playerId, String originId,
            String bodyId, boolean baby, boolean enforceLock) {
        CharacterStore.Character old = store.player(playerId);
        if (enforceLock && old.confirmed) return "Your character is locked. Use another Origin Orb to choose again.";
        var origin = Catalog.origin(originId); var body = Catalog.body(bodyId);
        if (origin == null || body == null) return "That choice is no longer available.";
        if (!Catalog.available(origin.requires(), Grimwake::installed)
            || !Catalog.available(body.requires(), Grimwake::installed)) return "A required mod is not installed.";
        // A disabled race is still accepted when the player re-confirms the confirmed body they
        // already hold. The message capitalises the first letter: race "dwarf" gives "The Dwarf
        // race is turned off for now."
        if (ModConfig.raceOff(body.race()) && (!old.confirmed || !bodyId.equals(old.body))) {
            return "The " + body.race().substring(0, 1).toUpperCase() + body.race().substring(1)
                + " race is turned off for now.";
        }
        if (baby && !body.baby()) return "This body does not have a supported baby model in this build.";
        // The locked set only blocks switching to a locked origin. A player already on that origin
        // may confirm it again.
        if (!originId.equals(old.origin) && store.locked.contains(originId)) return "This origin is locked by the server.";
        return Capacity.validate(store, playerId, originId, bodyId);
    }

    /**
     * Self-service form: the player is both actor and target.
     */
    public static String select(class_3222 p, String origin, String body, boolean baby) {
        return select(p, p, origin, body, baby);
    }

    /** Refuses the change unless the initiating and target players are the same. */
    public static String select(class_3222 actor, class_3222 p, String origin,
            String body, boolean baby) {
        // Checked before anything else, so a refused request changes nothing and leaves only a log
        // line.
        if (!OriginLedger.sameActor(actor, p)) {
            LOG.warn("Grimwake refused an origin change for {} asked by {}",
                p == null ? "?" : p.method_5820(), actor == null ? "?" : actor.method_5820());
            return "You can only choose your own origin.";
        }
        if (OriginsCompat.unsettled()) return "The origin list is reloading. Try again in a moment.";
        // Reconciles before reading the store, so `before` and the lock state reflect the current
        // Origins data.
        OriginsCompat.reconcile(p);
        CharacterStore store = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = store.player(p.method_5667());
        // Captured before any change, so the ledger can tell a re-confirmation from a switch.
        String before = c.origin;
        var context = OriginsCompat.view(p).context();
        // A layer other than the primary one skips the confirmed-character lock and the wolf-form
        // space check below.
        boolean secondary = context != null && !context.primary();
        String error = OriginsCompat.validate(p, origin);
        if (!error.isEmpty()) return error;
        if ("grimwake_reborn:eldritch".equals(origin) && !EldritchOrigin.allowedFor(p)) {
            return "Eldritch needs the Saint's Dragons mod on this server. Admins can still use it.";
        }
        error = validateChoice(store, p.method_5667(), origin, body, baby, !secondary);
        if (!error.isEmpty()) return error;
        if (c.paused) return "Resume your origin before changing your character.";
        // Leaving wolf form for a new body needs room for the new dimensions at the current
        // position. method_8587 on the resized box decides this, and a blocked box refuses the
        // change before anything is committed.
        if (c.wolfForm && !secondary) {
            var chosen = Catalog.body(body);
            var dimensions = OriginScale.target(p, chosen, baby);
            if (!p.method_37908().method_8587(p, dimensions
                    .method_30757(p.method_19538())))
                return "Move to a taller space before confirming your new body.";
        }
        // commit reports whether the primary layer changed. Only then are the character fields
        // rewritten, the lock set and wolf and night state cleared. A secondary layer is saved,
        // applied and refreshed without touching the character.
        boolean primary = OriginsCompat.commit(p, origin);
        if (primary) {
            CombatArts.cancel(p, "");
            c.origin = origin; c.body = body; c.baby = baby; c.confirmed = true; c.wolfForm = false; c.nightForced = false;
            // The same origin again is recorded as a note; a different one is recorded as a change
            // from `before`.
            if (before.equals(origin)) {
                OriginLedger.note(store, p.method_5667(), origin, "confirmed in menu", actor.method_5820());
            } else {
                OriginLedger.changed(store, p.method_5667(), before, origin, "menu", actor.method_5820());
            }
        }
        // apply follows the save so the new body's modifiers take effect at once, and every open
        // menu is refreshed because occupancy counts may have shifted.
        store.method_80(); apply(p); CombatArts.status(p, true); refreshViewers(p.method_5682());
        return primary ? "Character confirmed and locked. Use an Origin Orb to choose again." : "Layer confirmed.";
    }

    /**
     * Runs one step and swallows RuntimeException and LinkageError, so callbacks keep going.
     * Logging is rate-limited across all steps: failures at 0 s, 3 s and 12 s are logged at 0 s
     * and 12 s only. lastFailureLog starts at 0, so the first failure is always logged.
     */
    public static void safely(String what, Runnable task) {
        try { task.run(); }
        catch (RuntimeException | LinkageError e) {
            long now = System.currentTimeMillis();
            if (now - lastFailureLog > 10_000) {
                lastFailureLog = now;
                LOG.error("Grimwake " + what + " step failed; continuing without it", e);
            }
        }
    }

    /**
     * Top-level guard for queued requests. The failure is logged with the action and player name,
     * and the player sees a generic message instead of the exception.
     */
    private static void handle(class_3222 p, String action, String origin, String body, boolean baby) {
        try { handleSafely(p, action, origin, body, baby); }
        catch (RuntimeException | LinkageError e) {
            LOG.error("Grimwake request '" + action + "' failed for " + p.method_5820(), e);
            p.method_7353(class_2561.method_43470("Races & Bloodlines could not complete that request. " +
                "Details are in the server log."), true);
        }
    }

    /**
     * close, details and perf run before the general throttle and have their own limits. Every
     * other action is accepted at most once per two ticks: a request at tick 100 sets the gate to
     * 102, a request at 101 is dropped with no reply, and one at 102 passes.
     */
    private static void handleSafely(class_3222 p, String action, String origin, String body, boolean baby) {
        var server = p.method_5682();
        int tick = server.method_3780();
        if (action.equals("close")) { VIEWERS.remove(p.method_5667()); return; }
        if (action.equals("details")) {
            if (detailBudget(p, tick)) details(p, origin);
            return;
        }
        if (action.equals("perf")) {
            if (tick >= NEXT_PERF.getOrDefault(p.method_5667(), 0)) {
                NEXT_PERF.put(p.method_5667(), tick + 10); perf(p); }
            return;
        }
        if (tick < NEXT_REQUEST.getOrDefault(p.method_5667(), 0)) return;
        NEXT_REQUEST.put(p.method_5667(), tick + 2);
        // Re-applies after resync so the attribute modifiers match the refreshed forms.
        if (action.equals("resync")) {
            RaceForms.resync(p);
            apply(p);
            send(p, false, "Forms refreshed from the server.");
            return;
        }
        // The player is registered as a viewer before the first full send, so later refreshes
        // reach this menu.
        if (action.equals("open")) {
            VIEWERS.add(p.method_5667());
            send(p, true, "");
            return;
        }
        CharacterStore store = CharacterStore.get(server);
        CharacterStore.Character c = store.player(p.method_5667());
        String m = "";
        // Each branch only sets the reply text; the single send after the switch delivers it
        // together with the updated state.
        switch (action) {
            case "select" -> m = select(p, origin, body, baby);
            case "wolf" -> m = WolfForms.toggle(p);
            case "wolftype" -> m = WolfForms.switchType(p);
            case "pause" -> {
                if (inCombat(p)) { m = "Wait until you are out of combat."; break; }
                // The space check applies only when pausing from an active wolf form; resuming, or
                // pausing outside wolf form, skips it.
                if (c.wolfForm && !c.paused && !WolfForms.canReturn(p)) {
                    m = "Move to a taller space before pausing wolf form.";
                    break;
                }
                // Pausing also cancels running combat arts. apply then removes every race
                // modifier, because apply treats a paused character as off.
                c.paused = !c.paused; if (c.paused) CombatArts.cancel(p, ""); store.method_80(); apply(p);
                CombatArts.status(p, true); m = c.paused ? "Race effects paused; Origins powers stay active." : "Race effects resumed.";
            }
            case "crashed" -> m = CrashGuard.reported(p);
            // "crashspawn" and "automatic" both go to CrashGuard.toggleSpawn.
            case "crashspawn" -> m = CrashGuard.toggleSpawn(p);
            case "automatic" -> m = CrashGuard.toggleSpawn(p);
            case "safespawn" -> m = SafeSpawn.toggle(p);
            // "rescue" moves the player to spawn and "return" goes back to the saved point; both
            // share rescue().
            case "rescue" -> m = rescue(p, false);
            case "return" -> m = rescue(p, true);
            default -> m = "Unknown action.";
        }
        send(p, false, m);
    }

    /** Each player may ask for at most ten origin details per 20 ticks. */
    private static final Map<UUID, int[]> DETAIL_BUDGET = new HashMap<>();
    /**
     * Fixed window of 20 ticks that starts at the first request. Entry [tick, count]: first
     * request at 100 gives count 1; the eleventh request at 110 gives count 11 and is refused; a
     * request at 120 resets to [120, 1] and passes. Refused requests still raise the count inside
     * the window.
     */
    private static boolean detailBudget(class_3222 p, int tick) {
        int[] budget = DETAIL_BUDGET.computeIfAbsent(p.method_5667(), id -> new int[] {tick, 0});
        if (tick - budget[0] >= 20) { budget[0] = tick; budget[1] = 0; }
        return ++budget[1] <= 10;
    }

    /** Sends an origin's description and powers only when the player asks for them. */
    private static void details(class_3222 p, String id) {
        // Nothing is sent when the client lacks the channel or OriginsCompat has no data for the
        // id.
        if (!net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(p, DETAILS)) return;
        var data = OriginsCompat.details(id);
        if (data == null) return;
        var buf = net.fabricmc.fabric.api.networking.v1.PacketByteBufs.create();
        // Layout: id, description, power count, then two strings per power. The reader must
        // consume them in this same order.
        buf.method_10788(id, 128);
        buf.method_10788(data.description(), 32767);
        buf.method_10804(data.powers().size());
        for (String[] power : data.powers()) {
            buf.method_10788(power[0], 32767);
            buf.method_10788(power[1], 32767);
        }
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(p, DETAILS, buf);
    }

    /**
     * The anti-lag report: tick, function and Grimwake milliseconds, then the player's world
     * (entities, loaded chunks), players online, arts in flight and the five commonest entity types.
     */
    private static void perf(class_3222 p) {
        // Layout: three timing floats, then varints for entity count, the method_14151 value and
        // online players, the number of active arts, and finally up to five (type id, count)
        // pairs.
        if (!net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(p, PERF)) return;
        class_3218 world = p.method_51469();
        Map<String,Integer> types = new HashMap<>();
        int entities = 0;
        // Every entity in the player's current world is counted and grouped by its registry id
        // string.
        for (var e : world.method_27909()) { entities++; types.merge(net.minecraft.class_7923.field_41177.method_10221(e.method_5864()).toString(), 1, Integer::sum); }
        var buf = net.fabricmc.fabric.api.networking.v1.PacketByteBufs.create();
        buf.writeFloat(ServerTiming.tickMs); buf.writeFloat(ServerTiming.functionsMs); buf.writeFloat(ServerTiming.grimwakeMs);
        buf.method_10804(entities); buf.method_10804(world.method_14178().method_14151());
        buf.method_10804(p.method_5682().method_3760().method_14571().size()); buf.method_10804(CombatArts.activeCount());
        // Types are sorted by count, highest first, and cut to five. Ties keep HashMap order, so
        // equal counts may come out in any order.
        var top = types.entrySet().stream().sorted(Map.Entry.<String,Integer>comparingByValue().reversed()).limit(5).toList();
        buf.method_10804(top.size());
        for (var t : top) { buf.method_10788(t.getKey(), 128); buf.method_10804(t.getValue()); }
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(p, PERF, buf);
    }

    /**
     * True when method_6117() is positive and field_6012 is less than 200 ahead of it. Values 1000
     * and 1150 give 150, in combat; 1000 and 1250 give 250, not in combat.
     */
    public static boolean inCombat(class_3222 p) { return p.method_6117() > 0 && p.field_6012 - p.method_6117() < 200; }

    /**
     * Two modes. Returning restores the saved point and clears it. Rescue needs a paused origin,
     * saves the current spot as the return point and moves the player near world spawn. Both
     * refuse during combat and when method_5765 or method_6113 is true or method_5805 is false.
     */
    public static String rescue(class_3222 p, boolean returning) {
        CharacterStore store = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = store.player(p.method_5667());
        if (!returning && !c.paused) return "Pause your origin first.";
        if (inCombat(p)) return "Wait until you are out of combat.";
        if (p.method_5765() || p.method_6113() || !p.method_5805()) return "Stand safely before requesting recovery.";
        if (returning) {
            // An empty returnDimension means no point is saved. The point is only cleared after a
            // successful teleport.
            if (c.returnDimension.isEmpty()) return "No return point is saved.";
            class_2960 dimensionId = class_2960.method_12829(c.returnDimension);
            if (dimensionId == null) return "The saved dimension is unavailable.";
            class_3218 destination = p.method_5682().method_3847(
                class_5321.method_29179(class_7924.field_41223, dimensionId));
            if (destination == null) return "The saved dimension is unavailable.";
            class_2338 at = class_2338.method_49637(c.returnX, c.returnY, c.returnZ);
            // The target block must pass method_22340 and safe(). When either fails, the point is
            // kept so the player can try again later.
            if (!destination.method_22340(at) || !safe(destination, p, c.returnX, c.returnY, c.returnZ))
                return "The return location is unloaded or unsafe. Your return point is preserved.";
            p.method_14251(destination, c.returnX, c.returnY, c.returnZ,
                c.returnYaw, c.returnPitch); c.returnDimension = ""; store.method_80();
            return c.paused ? "Returned. Your origin is still paused." : "Returned.";
        }
        // A new rescue never overwrites an existing return point.
        if (!c.returnDimension.isEmpty()) return "A return point is already saved. Use Return before another rescue.";
        long now = p.method_5682().method_30002().method_8510();
        // Cooldown of 1200 on the overworld's method_8510 value. With lastRescue 5000, a request
        // at 5600 (600 apart) is refused and one at 6200 passes. Zero means no rescue yet.
        if (c.lastRescue > 0 && now - c.lastRescue < 1200) return "Please wait before requesting another rescue.";
        class_2338 target = spawnTarget(p);
        class_3218 world = p.method_5682().method_30002();
        if (target == null) return "No safe loaded spawn position was found. Ask an administrator for help.";
        // The return point is saved before the teleport, so the player is moved only once a way
        // back is recorded.
        saveReturn(p, c); c.lastRescue = now; store.method_80();
        p.method_5682().method_30002().method_17983().method_125();
        // Moves to the centre of the target block, keeping the player's current rotation.
        p.method_14251(world, target.method_10263() + .5, target.method_10264(), target.method_10260() + .5,
            p.method_36454(), p.method_36455());
        return "Moved to world spawn. Return is available when the saved location is safe and loaded.";
    }

    /**
     * Stores the dimension id as a string plus exact position and rotation. rescue() parses the id
     * back and returns to these coordinates unchanged.
     */
    private static void saveReturn(class_3222 p, CharacterStore.Character c) {
        c.returnDimension = p.method_37908().method_27983().method_29177().toString();
        c.returnX = p.method_23317(); c.returnY = p.method_23318(); c.returnZ = p.method_23321(); c.returnYaw = p.method_36454(); c.returnPitch = p.method_36455();
    }

    /**
     * Searches square rings around the overworld spawn, radius 0 to 8, and returns the first
     * surface block that safe() accepts. The ring test skips inner cells that smaller radii
     * already tried: at radius 2 the loops visit 25 cells but test only the 16 on the edge. At
     * most 17 × 17 = 289 columns are tried, unloaded columns are skipped, and null means none
     * qualified.
     */
    private static class_2338 spawnTarget(class_3222 p) {
        class_3218 world = p.method_5682().method_30002();
        class_2338 spawn = world.method_43126();
        for (int radius = 0; radius <= 8; radius++) for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) {
                if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) continue;
                class_2338 column = spawn.method_10069(x, 0, z);
                if (!world.method_22340(column)) continue;
                class_2338 top = world.method_8598(class_2902.class_2903.field_13203, column);
                if (safe(world, p, top.method_10263() + .5, top.method_10264(), top.method_10260() + .5)) return top;
            }
        return null;
    }

    /**
     * Moves the player to a safe spot near spawn. An existing return point is kept rather than
     * replaced. The empty return also covers the case where method_5805 is false and nothing is
     * done.
     */
    static String crashSpawn(class_3222 p) {
        if (!p.method_5805()) return "";
        class_2338 target = spawnTarget(p);
        if (target == null) return "No safe loaded spawn position was found.";
        CharacterStore store = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = store.player(p.method_5667());
        if (c.returnDimension.isEmpty()) saveReturn(p, c);
        store.method_80();
        p.method_5682().method_30002().method_17983().method_125();
        // Calls method_5848 when method_5765 is true and method_18400 when method_6113 is true,
        // the same flags that make rescue() refuse, before the teleport.
        if (p.method_5765()) p.method_5848();
        if (p.method_6113()) p.method_18400();
        p.method_14251(p.method_5682().method_30002(), target.method_10263() + .5, target.method_10264(), target.method_10260() + .5,
            p.method_36454(), p.method_36455());
        return "";
    }

    /**
     * All checks must pass: the spot passes the world's method_8621 check, y lies from the minimum
     * height up to more than two blocks below the top, and the block beneath passes method_26212.
     * Both the block and the one above must have empty fluid state, and the player's box moved to
     * the spot must pass method_8587.
     */
    private static boolean safe(class_3218 world, class_3222 p, double x, double y, double z) {
        class_2338 pos = class_2338.method_49637(x, y, z);
        if (!world.method_8621().method_11952(pos) || y < world.method_31607() || y + 2 >= world.method_31600()) return false;
        if (!world.method_8320(pos.method_10074()).method_26212(world, pos.method_10074())) return false;
        if (!world.method_8316(pos).method_15769() || !world.method_8316(pos.method_10084()).method_15769()) return false;
        // The box is shifted by the distance from the player's position. A player at (10, 64, 10)
        // tested at (100.5, 70, -3.5) has the box moved by (90.5, 6, -13.5).
        return world.method_8587(p, p.method_5829().method_989(x - p.method_23317(), y - p.method_23318(), z - p.method_23321()));
    }

    public static void apply(class_3222 p) {
        // Reconcile first so the stats below use the current Origins state.
        OriginsCompat.reconcile(p);
        CharacterStore s = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = s.player(p.method_5667());
        // A null body or origin, or any failed condition below, makes `on` false. All four
        // modifiers then get 0, which attribute() treats as removal.
        Catalog.Body b = Catalog.body(c.body); Catalog.Origin o = Catalog.origin(c.origin);
        boolean on = !c.paused && !Capacity.raceDisabled(p) && o != null && b != null
            && Catalog.available(o.requires(), Grimwake::installed) && Catalog.available(b.requires(), Grimwake::installed);
        // The scale combines the world's method_8407().method_5461() value with the store's
        // raceMultiplier. It feeds the health, armor and melee figures below.
        double scale = RaceStats.scale(p.method_37908().method_8407().method_5461(), s.raceMultiplier);
        // `on` is tested first, so a null body never reaches b.sunSlow().
        boolean sun = on && (b.sunSlow() > 0 || b.sunDamage() > 0) && sunExposed(p);
        // Only werewolves keep wolf or night-forced state; clear stale values.
        if ((c.wolfForm || c.nightForced) && !WolfForms.isWerewolf(c)) {
            c.wolfForm = false; c.nightForced = false; s.method_80();
        }
        boolean wolf = on && c.wolfForm;
        boolean beast = wolf && "grimwake:werewolf".equals(WolfForms.formFor(c));
        attribute(p, class_5134.field_23716, HEALTH, on ? RaceStats.health(b, c.baby, scale) : 0,
            class_1322.class_1323.field_6328);
        // The speed factor is turned into an offset by subtracting 1. Body speed 1.1 on a baby
        // gives 1.16, and in sun with sunSlow 25 that becomes 1.16 × 0.75 = 0.87, an offset of
        // -0.13. Wolf form replaces the body speed with 1.3 (offset 0.3), or 1.2 for the werewolf
        // form.
        attribute(p, class_5134.field_23719, SPEED,
            on ? (wolf ? (beast ? 1.2 : 1.3) : b.speed() + (c.baby ? .06 : 0)) * (sun ? 1 - b.sunSlow() / 100.0 : 1) - 1 : 0,
            class_1322.class_1323.field_6331);
        // Wolf form adds 6 armor, and the werewolf form adds 10 instead.
        attribute(p, class_5134.field_23724, ARMOR, on ? RaceStats.armor(b, scale) + (wolf ? (beast ? 10 : 6) : 0) : 0,
            class_1322.class_1323.field_6328);
        // Melee uses the same factor minus 1 pattern: with melee bonus m and sun factor f the
        // offset is (1 + m) × f - 1, so m = 0 out of sun gives 0 and the modifier is removed.
        attribute(p, class_5134.field_23721, DAMAGE, on ? (1 + RaceStats.melee(b, c.baby, scale)) * (sun ? RaceStats.sunFactor(b.sunDamage()) : 1) - 1 : 0,
            class_1322.class_1323.field_6331);
        RaceForms.update(p);
        // A lowered maximum can leave current health above it, so the current value is clamped to
        // the new maximum.
        if (p.method_6032() > p.method_6063()) p.method_6033(p.method_6063());
    }

    public static boolean sunExposed(class_3222 p) {
        // All four conditions must hold. The last one is a negated method_5721 check on the
        // player.
        return p.method_37908().method_8597().comp_642() && p.method_37908().method_8530()
            && p.method_37908().method_8311(p.method_24515()) && !p.method_5721();
    }

    /** Scales art damage by the body's sun factor while the player stands in sunlight. */
    public static float artDamage(class_3222 p, float amount) {
        // Unlike apply, this does not check the paused flag. A null body or a zero sunDamage
        // returns the amount unchanged.
        var c = CharacterStore.get(p.method_5682()).player(p.method_5667());
        var b = Catalog.body(c.body);
        return !Capacity.raceDisabled(p) && b != null && b.sunDamage() > 0 && Catalog.available(b.requires(), Grimwake::installed)
            && sunExposed(p) ? (float)(amount * RaceStats.sunFactor(b.sunDamage())) : amount;
    }

    /**
     * Does nothing when the attribute instance is missing.
     */
    private static void attribute(class_3222 p, class_1320 attr, UUID id, double amount, class_1322.class_1323 op) {
        class_1324 instance = p.method_5996(attr);
        if (instance == null) return;
        class_1322 modifier = instance.method_6199(id);
        // Leave the modifier alone when it already has this value.
        if (modifier != null && Math.abs(modifier.method_6186() - amount) < 1.0E-6) return;
        instance.method_6200(id);
        // An amount within 1e-6 of zero leaves the modifier removed. Off states, or a speed factor
        // of exactly 1, cost nothing on the player.
        if (Math.abs(amount) <= 1.0E-6) return;
        modifier = new class_1322(id, "Grimwake race", amount, op);
        // HEALTH is re-added through method_26837 and every other id through method_26835.
        if (id.equals(HEALTH)) instance.method_26837(modifier); else instance.method_26835(modifier);
    }

    public static void send(class_3222 p, boolean open, String message) {
        // Clients without the SYNC channel get nothing, so the payload is never built for them.
        if (!net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(p, SYNC)) return;
        CharacterStore s = CharacterStore.get(p.method_5682());
        Map<String,Integer> online = onlineCounts(p.method_5682());
        // Occupancy is computed for every catalog origin and race, passing this player's id to the
        // store.
        Map<String,Long> occ = new HashMap<>(); for (Catalog.Origin o : Catalog.definitions.origins()) occ.put(o.id(), s.assigned(o.id(), p.method_5667()));
        // Reconciles before building the view, so the catalog and layer context match current
        // Origins data.
        OriginsCompat.reconcile(p);
        OriginsCompat.View origins = OriginsCompat.view(p);
        List<LayerInfo> layers;
        // A layer lookup failure falls back to an empty list, so the menu still opens.
        try { layers = OriginsCompat.layers(p); }
        catch (RuntimeException e) { layers = List.of(); }
        Map<String,Long> raceOcc = new HashMap<>();
        for (Catalog.Body b : Catalog.definitions.bodies()) raceOcc.put(b.race(), s.assignedRace(b.race(), p.method_5667()));
        Map<String,Integer> originCaps = capsFor(s, p.method_5667());
        Snapshot payload = new Snapshot(origins.catalog(), s.player(p.method_5667()), online, lockedFor(p, s), originCaps, occ,
            s.raceCaps, raceOcc, message, RaceStats.scale(p.method_37908().method_8407().method_5461(), s.raceMultiplier),
            origins.context(), layers, ModConfig.activeDisabledRaces(),
            OriginsCompat.unsettled());
        var buf = net.fabricmc.fabric.api.networking.v1.PacketByteBufs.create();
        // The open flag goes first, then the JSON payload, limited to 256 × 1024 characters.
        buf.writeBoolean(open); buf.method_10788(Catalog.JSON.toJson(payload), 256 * 1024);
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(p, SYNC, buf);
    }

    /**
     * Counts online players per stored origin. Players marked departing and origins missing from
     * the catalog are left out, so a removed origin never shows up as occupied.
     */
    public static Map<String,Integer> onlineCounts(net.minecraft.server.MinecraftServer server) {
        CharacterStore store = CharacterStore.get(server);
        Map<String,Integer> online = new HashMap<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            // Players who are leaving are not counted.
            if (DEPARTING.contains(player.method_5667())) continue;
            String id = store.player(player.method_5667()).origin;
            if (Catalog.origin(id) != null) online.merge(id, 1, Integer::sum);
        }
        return online;
    }

    /** Push a new catalogue/status to every open menu. */
    public static void refreshViewers(net.minecraft.server.MinecraftServer server) {
        // Iterates a copy, so a send that changes VIEWERS cannot disturb the loop. Ids the player
        // list no longer finds are skipped but stay until their disconnect removes them.
        for (UUID id : java.util.List.copyOf(VIEWERS)) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p != null) safely("menu refresh", () -> send(p, false, ""));
        }
    }

    public static Map<String,Integer> capsFor(CharacterStore s, UUID player) {
        // Starts from a copy of the stored caps, so the per-player overrides never change the
        // store. Each catalog origin then gets Capacity.originLimit for this player, and Eldritch
        // becomes -1 once this player holds its key.
        Map<String,Integer> m = new HashMap<>(s.caps);
        for (var o : Catalog.definitions.origins()) m.put(o.id(), Capacity.originLimit(s, player, o.id()));
        if (Capacity.keyed(s, player, "grimwake_reborn:eldritch")) m.put("grimwake_reborn:eldritch", -1);
        return m;
    }

    private static int secret(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String word = StringArgumentType.getString(ctx, "code");
        // The word is compared ignoring case. A mismatch throws the dispatcher's unknown-command
        // error with the cursor at the word's last position in the input, so it reads like any
        // unknown command.
        if (!word.equalsIgnoreCase("halloween")) {
            StringReader reader = new StringReader(ctx.getInput());
            reader.setCursor(Math.max(0, ctx.getInput().lastIndexOf(word)));
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        }
        class_3222 p = ctx.getSource().method_9207();
        CharacterStore s = CharacterStore.get(p.method_5682());
        CharacterStore.Character character = s.player(p.method_5667());
        // Running it again only repeats a message; the key and the store stay unchanged.
        if (character.eldritchKey) {
            p.method_7353(class_2561.method_43470("The Eldritch origin is already open to you.").method_27695(class_124.field_1064, class_124.field_1056), false);
            return 1;
        }
        character.eldritchKey = true; s.method_80();
        p.method_7353(class_2561.method_43470("Something beneath the waves remembers your name... The Eldritch origin is open to you.")
            .method_27695(class_124.field_1064, class_124.field_1056), false);
        // Pushes fresh menu data, so the Eldritch cap from capsFor reaches this player without
        // reopening.
        safely("eldritch key refresh", () -> send(p, false, ""));
        return 1;
    }


    /**
     * One /grimwake tree. Fixed words such as menu and lich sit beside the "code" argument, and
     * Brigadier tries literals before arguments, so any other single word goes to secret(). Every
     * branch except menu, code and the ledger commands needs permission level 2.
     */
    private static void commands() {
        CommandRegistrationCallback.EVENT.register((d, registry, env) -> d.register(class_2170.method_9247("grimwake")
            .then(class_2170.method_9247("menu").executes(ctx -> { class_3222 p = ctx.getSource().method_9207(); VIEWERS.add(p.method_5667()); send(p, true, ""); return 1; }))
            .then(OriginLedger.commands())
            .then(class_2170.method_9244("code", StringArgumentType.word()).executes(Grimwake::secret))
            .then(class_2170.method_9247("lich").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("recall").executes(c -> LichArts.recall(c.getSource().method_9207())))
                .then(class_2170.method_9247("lift").executes(c -> LichPhylactery.lift(c.getSource().method_9207())))
                .then(class_2170.method_9247("anchorBound").executes(c -> LichPhylactery.bound(c.getSource().method_9207())))
                .then(class_2170.method_9247("rain").executes(c -> LichArts.rain(c.getSource().method_9207())))
                .then(class_2170.method_9247("shell").executes(c -> LichArts.shell(c.getSource().method_9207())))
                .then(class_2170.method_9247("site").executes(c -> LichArts.site(c.getSource().method_9207())))
                .then(class_2170.method_9247("rescue").executes(c -> LichArts.rescue(c.getSource().method_9207())))
                .then(class_2170.method_9247("enchants")
                    .then(class_2170.method_9247("consume").executes(c -> LichEnchants.consume(c.getSource().method_9207())))
                    .then(class_2170.method_9247("view").executes(c -> LichEnchants.view(c.getSource().method_9207())))
                    .then(class_2170.method_9247("toggle").executes(c -> LichEnchants.toggle(c.getSource().method_9207())))
                    .then(class_2170.method_9247("apply").executes(c -> { LichEnchants.apply(c.getSource().method_9207()); return 1; }))
                    .then(class_2170.method_9247("migrate").executes(c -> LichEnchants.migrate(c.getSource().method_9207()))))
                .then(class_2170.method_9247("element")
                    .then(class_2170.method_9244("targets", class_2186.method_9306())
                        .executes(c -> LichElements.command(c.getSource().method_9207(),
                            class_2186.method_9317(c, "targets"))))))
            .then(class_2170.method_9247("recipes").requires(s -> s.method_9259(2))
                .executes(ctx -> OrbRecipes.open(ctx.getSource().method_9207()))
                .then(class_2170.method_9247("list").executes(ctx -> {
                    // Lists the current orb recipes to the sender only; the false flag keeps it
                    // out of the broadcast to other operators.
                    ctx.getSource().method_9226(() -> class_2561.method_43470(OrbRecipes.list()), false); return 1; }))
                .then(class_2170.method_9247("remove")
                    .then(class_2170.method_9244("name", StringArgumentType.word()).executes(ctx -> {
                        String name = StringArgumentType.getString(ctx, "name");
                        // A result of 1 means a recipe with that name was removed. The same value
                        // picks the reply and becomes the command result.
                        int result = OrbRecipes.remove(ctx.getSource().method_9211(), name);
                        ctx.getSource().method_9226(() -> class_2561.method_43470(result == 1
                            ? "Removed orb recipe " + name + "." : "No orb recipe called " + name + "."), true);
                        return result;
                    })))
                .then(class_2170.method_9247("crafting")
                    .then(class_2170.method_9244("enabled", BoolArgumentType.bool()).executes(ctx -> {
                        boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                        // Stores the crafting switch through OrbRecipes.enable on the server, then
                        // reports the new state.
                        OrbRecipes.enable(ctx.getSource().method_9211(), enabled);
                        ctx.getSource().method_9226(() -> class_2561.method_43470("Origin orb crafting "
                            + (enabled ? "on." : "off.")), true);
                        return 1;
                    }))))
            .then(class_2170.method_9247("hive").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("save").executes(c -> LichArts.hiveSave(c.getSource().method_9207())))
                .then(class_2170.method_9247("back").executes(c -> LichArts.hiveBack(c.getSource().method_9207()))))
            .then(class_2170.method_9247("lock").requires(s -> s.method_9259(2)).then(class_2170.method_9244("origin", StringArgumentType.string()).then(class_2170.method_9244("locked", BoolArgumentType.bool()).executes(ctx -> {
                // An unknown origin id returns 0 with no message and leaves the store untouched.
                String id = StringArgumentType.getString(ctx, "origin"); if (Catalog.origin(id) == null) return 0; CharacterStore s = CharacterStore.get(ctx.getSource().method_9211());
                // Changes to the locked set are saved and pushed to every open menu at once, so
                // lock icons update without a reopen.
                if (BoolArgumentType.getBool(ctx, "locked")) s.locked.add(id); else s.locked.remove(id); s.method_80(); refreshViewers(ctx.getSource().method_9211());
                ctx.getSource().method_9226(() -> class_2561.method_43470("Origin availability updated."), true); return 1;
            }))))
            .then(class_2170.method_9247("cap").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("race").then(class_2170.method_9244("race", StringArgumentType.word())
                    .suggests((ctx, b) -> class_2172.method_9264(java.util.stream.Stream.concat(java.util.stream.Stream.of("all"), Catalog.definitions.bodies().stream().map(Catalog.Body::race).distinct()), b))
                    .then(class_2170.method_9244("limit", IntegerArgumentType.integer(-1)).executes(ctx -> Capacity.set(ctx.getSource(), true,
                        StringArgumentType.getString(ctx, "race"), IntegerArgumentType.getInteger(ctx, "limit"))))))
                .then(class_2170.method_9247("origin").then(class_2170.method_9244("origin", StringArgumentType.string())
                    .suggests((ctx, b) -> class_2172.method_9264(java.util.stream.Stream.concat(java.util.stream.Stream.of("all"), Catalog.definitions.origins().stream().map(Catalog.Origin::id)), b))
                    .then(class_2170.method_9244("limit", IntegerArgumentType.integer(-1)).executes(ctx -> Capacity.set(ctx.getSource(), false,
                        StringArgumentType.getString(ctx, "origin"), IntegerArgumentType.getInteger(ctx, "limit"))))))
                .then(class_2170.method_9244("id", StringArgumentType.string()).then(class_2170.method_9244("limit", IntegerArgumentType.integer(-1)).executes(ctx -> Capacity.set(ctx.getSource(), false, StringArgumentType.getString(ctx, "id"), IntegerArgumentType.getInteger(ctx, "limit"))))))
            .then(class_2170.method_9247("raceMultiplier").requires(s -> s.method_9259(2)).then(class_2170.method_9244("value", DoubleArgumentType.doubleArg(.5, 2)).executes(ctx -> {
                // The argument accepts 0.5 to 2. Every online player is re-applied, because apply
                // scales health, armor and melee by this value.
                CharacterStore s = CharacterStore.get(ctx.getSource().method_9211()); s.raceMultiplier = DoubleArgumentType.getDouble(ctx, "value"); s.method_80();
                for (class_3222 player : ctx.getSource().method_9211().method_3760().method_14571()) apply(player); refreshViewers(ctx.getSource().method_9211());
                ctx.getSource().method_9226(() -> class_2561.method_43470("Race difficulty multiplier saved."), true); return 1;
            })))
            .then(class_2170.method_9247("originSpawns").requires(s -> s.method_9259(2)).then(class_2170.method_9244("enabled", BoolArgumentType.bool()).executes(ctx -> {
                // Only the flag is saved; nothing in the shown code reads originSpawns.
                CharacterStore s = CharacterStore.get(ctx.getSource().method_9211()); s.originSpawns = BoolArgumentType.getBool(ctx, "enabled"); s.method_80();
                ctx.getSource().method_9226(() -> class_2561.method_43470("Spawn policy saved. This development build has no origin-specific spawn redirects."), true); return 1;
            })))));
    }
}
