package dev.prince.grimwake;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2739;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

/**
 * Ceiling walking for the eligible origins: the spider kind (Beelzebub,
 * {@code royal_origins:beelzebub}) and the Sculk Sovereign kind. Within reach of a solid
 * ceiling the player is moved up against it and held there; otherwise the request arms
 * and attaches once a ceiling comes within reach. The server keeps the attachment state,
 * syncs the cling kind as a tracked byte, and gives a fall-damage grace after a drop.
 */
public final class CeilingWalking implements ModInitializer {
    public static final class_2960 REQUEST = new class_2960("grimwake_reborn", "ceiling");
    public static final byte REQ_TOGGLE = 0;
    public static final byte REQ_DROP = 1;
    // Client-requested attach; the server re-checks the ceiling itself.
    public static final byte REQ_ATTACH = 2;

    // Cling kinds; one tracked byte carries the kind.
    public static final byte NONE = 0;
    public static final byte SPIDER = 1;
    public static final byte SCULK = 2;
    // Tracked cling kind on players, registered through registerCling().
    public static class_2940<Byte> CLING;

    public static final double SNEAK_REACH = 1.75;
    public static final double CLIMB_REACH = 0.35;
    // Held attachment: the roof is re-probed this far above the body top; a ceiling
    // that can no longer be found is a lost ceiling - drop.
    public static final double STAY_REACH = 0.16;
    // Reach for toggle and armed attaches.
    public static final double ARMED_REACH = 1.25;

    // Spider origins.
    private static final Set<String> SPIDERS = Set.of(
            "royal_origins:beelzebub");
    // Sculk Sovereign variants; other sculk origins qualify through the wall-climbing
    // power check in computeKind.
    private static final Set<String> SCULKS = Set.of(
            "sculk_lord:sculk_sovereign",
            "sculk_lord:sculk_sovereign_lore_guardian",
            "sculk_lord:sculk_sovereign_lore_feast",
            "sculk_lord:sculk_sovereign_lore_both");

    /**
     * Per-player server state. expires applies only while armed; roof is the held ceiling Y;
     * previous and dimension drive the teleport and dimension checks in tick().
     */
    private static final class State {
        final class_3222 owner;       // the player instance this state was made for
        int expires;
        boolean attached;
        double roof;
        int since;
        class_243 previous;
        class_2960 dimension;

        State(class_3222 p) {
            owner = p;
            // An armed state expires 1200 server ticks after it is created.
            expires = p.method_5682().method_3780() + 1200;
            previous = p.method_19538();
            dimension = p.method_37908().method_27983().method_29177();
        }
    }

    // Server-side state, keyed by player id.
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Holds the tick before which non-drop requests from this player are ignored.
     */
    private static final Map<UUID, Integer> REQUEST_AFTER = new HashMap<>();
    /**
     * Holds the tick before which attaches are refused after a detach.
     */
    private static final Map<UUID, Integer> COOLDOWN = new HashMap<>();
    // Fall-damage grace after leaving the ceiling: the server tick until which it holds.
    private static final Map<UUID, Integer> GRACE = new HashMap<>();
    // Cause of the last detach, keyed by player id.
    private static final Map<UUID, String> LAST_DETACH = new HashMap<>();

    // Counters for tests.
    private static int attaches;
    private static int graceSaves;
    private static String lastAttach = "";

    //  - KIND caches each player's kind for 10 ticks as {kind, expiry tick}.
    //  - AUTO_OFF_TAG opts a player out of automatic attaches.
    //  - HINT_TAG marks that the controls hint was already shown.
    private static final Map<UUID, long[]> KIND = new HashMap<>();
    public static final String AUTO_OFF_TAG = "gw.ceiling_manual";
    public static final String HINT_TAG = "gw.ceiling_hint";
    private static int hints;

    // Outward margin added to ledge probes in the direction of movement.
    private static final double LEDGE_MARGIN = 0.08;

    public static class_2940<Byte> registerCling() {
        // The tracked data is registered only on the first call; later calls return the same
        // handle.
        if (CLING == null) CLING = class_2945.method_12791(class_1657.class, class_2943.field_13319);
        return CLING;
    }

    /** The kind tracked on a player body; NONE when the data is unregistered or the
     * entity is not a player. */
    public static byte kind(class_1297 e) {
        if (CLING == null || !(e instanceof class_1657 p)) return NONE;
        Byte b = p.method_5841().method_12789(CLING);
        return b == null ? NONE : b;
    }

    public static boolean active(class_1297 e) { return kind(e) != NONE; }

    /** Origin id -> kind (NONE for everything else). Sculk ids only count while the
     * sculk gate is enabled. */
    public static byte kindFor(String origin) {
        if (origin == null) return NONE;
        if (SPIDERS.contains(origin)) return SPIDER;
        if (SCULKS.contains(origin) && SculkGate.enabled()) return SCULK;
        return NONE;
    }

    public static boolean eligible(String origin) { return kindFor(origin) != NONE; }

    /** The kind this player can use now, cached per player for 10 server ticks. */
    public static byte kindOf(class_3222 p) {
        long now = p.method_5682().method_3780();
        long[] c = KIND.get(p.method_5667());
        // The kind is stored as a long and narrowed back to a byte.
        if (c != null && now < c[1]) return (byte) c[0];
        byte k = computeKind(p);
        // A kind computed at tick 500 is reused through tick 509 and recomputed at tick 510.
        KIND.put(p.method_5667(), new long[] { k, now + 10 });
        return k;
    }

    /**
     * Listed origins map directly; other sculk origins need the
     * {@code sculk_lord:wall_climbing} power. Lookup failures count as no power.
     */
    private static byte computeKind(class_3222 p) {
        String o = CharacterStore.get(p.method_5682()).player(p.method_5667()).origin;
        if (o == null) return NONE;
        if (SPIDERS.contains(o)) return SPIDER;
        if (!SculkGate.enabled()) return NONE;
        if (SCULKS.contains(o)) return SCULK;
        // An unlisted sculk origin needs both the gate's origin check and the wall_climbing power.
        return SculkGate.origin(o)
                && hasPower(p, "sculk_lord", "wall_climbing") ? SCULK : NONE;
    }

    private static boolean hasPower(class_3222 p, String ns, String path) {
        try {
            Object holder = OriginsCompat.call(Class
                    .forName("io.github.apace100.apoli.component.PowerHolderComponent")
                    .getField("KEY").get(null), "get", p);
            Object type = OriginsCompat.call(Class.forName(
                    "io.github.apace100.apoli.power.PowerTypeRegistry"), "get",
                    new class_2960(ns, path));
            return type != null && OriginsCompat.call(holder, "getPower", type) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    private static boolean allowed(class_3222 p) {
        if (kindOf(p) == NONE) return false;
        CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
        return !c.paused
                && !Capacity.originDisabled(p)
                && p.method_5805() && !p.method_7325()
                && !p.method_5765() && !p.method_6113()
                && !p.method_5799() && !p.method_5771()
                && !p.method_6128() && !p.method_31549().field_7479;
    }

    @Override
    public void onInitialize() {
        ServerPlayNetworking.registerGlobalReceiver(REQUEST, (server, p, handler, buf, sender) -> {
            // Any payload that is not exactly one byte is ignored.
            if (buf.readableBytes() != 1) return;
            byte mode = buf.readByte();
            server.execute(() -> Grimwake.safely("ceiling request", () -> {
                // A drop skips the rate limit below.
                if (mode == REQ_DROP) { detach(p, true, true, "drop"); return; } // drop is always honored + grace
                // other requests are rate-limited
                int now = server.method_3780();
                if (now < REQUEST_AFTER.getOrDefault(p.method_5667(), 0)) return;
                // Non-drop requests are ignored for 4 ticks; a request on tick 100 blocks the next
                // until tick 104.
                REQUEST_AFTER.put(p.method_5667(), now + 4);
                // A client request gets a reach of 2.25, more than ARMED_REACH, but tryAttach
                // still probes and checks clearance on the server.
                if (mode == REQ_ATTACH) tryAttach(p, 2.25, "client");
                else toggle(p);
            }));
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(class_2170.method_9247("grimwake")
                        .then(class_2170.method_9247("ceiling").executes(ctx -> {
                            toggle(ctx.getSource().method_9207());
                            return 1;
                        }).then(class_2170.method_9247("auto")
                                .then(class_2170.method_9247("on").executes(ctx ->
                                        auto(ctx.getSource().method_9207(), true)))
                                .then(class_2170.method_9247("off").executes(ctx ->
                                        auto(ctx.getSource().method_9207(), false))))))
        );

        ServerTickEvents.START_SERVER_TICK.register(server -> {
            // The keys are copied because tick() can remove entries through detach while the loop
            // runs.
            for (UUID id : List.copyOf(STATES.keySet())) {
                class_3222 p = server.method_3760().method_14602(id);
                if (p == null) { STATES.remove(id); continue; }
                Grimwake.safely("ceiling attachment", () -> tick(p));
            }
            if (!GRACE.isEmpty()) {
                int now = server.method_3780();
                GRACE.entrySet().removeIf(e -> {
                    class_3222 p = server.method_3760().method_14602(e.getKey());
                    // The grace is still valid on its final tick itself; only a later tick removes
                    // it.
                    return p == null || now > e.getValue() || p.method_5799() || p.method_31549().field_7479;
                });
            }
        });

        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> {
            // Leftover state under this id is cleared on join, and the tracked byte is reset to
            // NONE.
            STATES.remove(h.field_14140.method_5667());
            GRACE.remove(h.field_14140.method_5667());
            h.field_14140.method_5841().method_12778(CLING, NONE);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            // Disconnecting gives no push and no grace; the per-player maps are cleared next.
            detach(h.field_14140, false, false, "disconnect");
            REQUEST_AFTER.remove(h.field_14140.method_5667());
            COOLDOWN.remove(h.field_14140.method_5667());
            GRACE.remove(h.field_14140.method_5667());
            LAST_DETACH.remove(h.field_14140.method_5667());
            KIND.remove(h.field_14140.method_5667());
        });
        // Respawn clears the ceiling state on both the old and the new player instance.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            detach(oldPlayer, false, false, "respawn");
            STATES.remove(newPlayer.method_5667());
            REQUEST_AFTER.remove(newPlayer.method_5667());
            GRACE.remove(newPlayer.method_5667());
            // The kind cache is dropped so the new instance gets a fresh kind.
            KIND.remove(newPlayer.method_5667());
            newPlayer.method_5841().method_12778(CLING, NONE);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            STATES.clear();
            REQUEST_AFTER.clear();
            COOLDOWN.clear();
            GRACE.clear();
            LAST_DETACH.clear();
            KIND.clear();
        });
    }

    /** Press-to-switch: off if on; within reach attach immediately; otherwise arm so a
     * ceiling coming within reach attaches later. */
    public static boolean toggle(class_3222 p) {
        // Any existing state, armed or attached, is switched off.
        if (STATES.containsKey(p.method_5667())) {
            detach(p, true, true, "toggle");
            p.method_7353(
                    class_2561.method_43470("Ceiling walking off."),
                    true);
            return false;
        }
        if (!allowed(p)) {
            p.method_7353(
                    class_2561.method_43470("Ceiling walking needs an active Beelzebub or Sculk Sovereign and a free, dry body."),
                    true);
            return false;
        }
        if (tryAttach(p, ARMED_REACH, "toggle")) {
            // Show the controls on every manual attach.
            p.method_7353(hintText(), true);
            return true;
        }
        // With no ceiling in reach, an armed state is stored and tick() keeps probing.
        STATES.put(p.method_5667(), new State(p));
        p.method_7353(
                class_2561.method_43470("Ceiling walking ready: get within reach of a solid ceiling. Press again to cancel."),
                true);
        return true;
    }

    /** /grimwake ceiling auto on|off - opt in or out of automatic ceiling attaches
     * (client requests and sneak-jumps). */
    private static int auto(class_3222 p, boolean on) {
        // Auto on means AUTO_OFF_TAG is absent (see autoOn). Off sets it with the same call that
        // marks HINT_TAG.
        if (on) p.method_5738(AUTO_OFF_TAG);
        else p.method_5780(AUTO_OFF_TAG);
        p.method_7353(class_2561.method_43470(on
                        ? "Ceiling walking: automatic (climb into a ceiling or sneak-jump under one)."
                        : "Ceiling walking: manual only (/grimwake ceiling or its key)."),
                true);
        return 1;
    }

    public static boolean autoOn(class_3222 p) {
        return !p.method_5752().contains(AUTO_OFF_TAG);
    }

    /** Serverside attach test (also used by tests): allowed + a real ceiling within
     * reach + enough room to fit the body against it. Returns false (with no mutation)
     * otherwise; 'why' labels the counters. Client-reported requests are re-confirmed
     * here, so a lie can only fail, never attach. */
    public static boolean tryAttach(class_3222 p, double reach, String why) {
        // An already-clinging player counts as attached, with no new probe.
        if (active(p)) return true;
        // Client requests and sneak-jumps respect the auto opt-out.
        if ((why.equals("client") || why.equals("sneak-jump")) && !autoOn(p)) return false;
        if (!allowed(p)) return false;
        int now = p.method_5682().method_3780();
        if (now < COOLDOWN.getOrDefault(p.method_5667(), 0)) return false;

        // Crouching shortens the body, so clearance and the joined box use the pose the
        // player will actually have.
        double roof = ceiling(p, reach, true);
        if (Double.isNaN(roof)) return false;
        class_4050 pose = p.method_5715() && !p.method_31549().field_7479
                ? class_4050.field_18081 : class_4050.field_18076;
        class_4048 dims = p.method_18377(pose);
        // The body is placed so its top sits 0.003 under the roof, sized for the chosen pose. A
        // standing height of 1.8 under a roof at 70.0 puts y at 68.197.
        double y = roof - dims.field_18068 - 0.003;
        class_238 box = dims.method_30231(p.method_23317(), y, p.method_23321());
        // The box must be free of collisions and also inside the world border.
        if (!p.method_37908().method_8587(p, box)
                || !p.method_37908().method_8621().method_11966(box)) return false;

        // An armed state is reused here, keeping its expiry tick; without one a new state is
        // created.
        State s = STATES.computeIfAbsent(p.method_5667(), k -> new State(p));
        s.attached = true;
        s.roof = roof;
        s.since = now;
        s.dimension = p.method_37908().method_27983().method_29177();
        byte kind = kindOf(p);
        p.method_5841().method_12778(CLING, kind);
        p.method_18380(pose);
        p.method_18382(); // recompute the bounding box for the new pose
        p.field_13987.method_14364(new class_2739(p.method_5628(),
                List.of(class_2945.class_7834.method_46360(CLING, kind))));
        // move the body up against the roof
        p.field_13987.method_14363(p.method_23317(), y, p.method_23321(),
                p.method_36454(), p.method_36455());
        // Vertical velocity is zeroed; horizontal velocity is kept.
        p.method_18800(p.method_18798().field_1352, 0.0, p.method_18798().field_1350);
        p.method_24830(true);
        p.field_6017 = 0;
        s.previous = p.method_19538();
        // A new attach cancels any grace left from an earlier drop.
        GRACE.remove(p.method_5667());
        attaches++;
        lastAttach = why;
        feel(p, roof, kind, true);
        // The hint is shown once per player, tracked by HINT_TAG. Toggle attaches show it every
        // time at their call site instead.
        if (!why.equals("toggle") && !p.method_5752().contains(HINT_TAG)) {
            // First attach that was not a manual toggle: show the controls once.
            p.method_5780(HINT_TAG);
            p.method_7353(hintText(), true);
            hints++;
        }
        return true;
    }

    /** The hang controls, rendered from the player's own key bindings. */
    public static class_2561 hintText() {
        return class_2561.method_43470("Upside down: ")
                .method_10852(class_2561.method_43472("key.sneak")).method_27693(" to crouch, ")
                .method_10852(class_2561.method_43472("key.jump")).method_27693(" to let go.");
    }

    /** The box of the given pose hanging down from the current top of the bounding box. */
    public static class_238 hangingBox(class_1657 p, class_4050 pose) {
        class_4048 d = p.method_18377(pose);
        double w = d.field_18067 / 2.0f;
        double top = p.method_5829().field_1325;
        return new class_238(p.method_23317() - w, top - d.field_18068, p.method_23321() - w,
                p.method_23317() + w, top, p.method_23321() + w);
    }

    /** True when something collidable lies within 0.06 above {@code top}. */
    public static boolean roofAbove(class_1297 e, double top) {
        // The probe is 0.01 narrower than the body on each side, so side walls do not count as
        // roof. A width of 0.6 gives a half-width of 0.29.
        double w = e.method_17681() / 2.0F - 0.01;
        return !e.method_37908().method_8587(e, new class_238(
                e.method_23317() - w, top, e.method_23321() - w,
                e.method_23317() + w, top + 0.06, e.method_23321() + w));
    }

    /** Crouched hang while sneaking (unless flying); a request to stand stays crouched
     * while the standing box would not fit. */
    public static void updatePose(class_1657 p) {
        class_4050 want = p.method_5715() && !p.method_31549().field_7479
                ? class_4050.field_18081 : class_4050.field_18076;
        if (want == class_4050.field_18076 && p.method_18376() != class_4050.field_18076
                && !p.method_37908().method_8587(p, hangingBox(p, class_4050.field_18076)
                        .method_1011(1e-7))) want = class_4050.field_18081;
        if (p.method_18376() != want) p.method_18380(want);
    }

    /**
     * While sneaking under a ceiling, shortens each movement component until the roof
     * is still there, so the player does not crawl off an edge. Probes are pushed a small
     * margin outward in the direction of movement.
     */
    public static class_243 ledge(class_1657 p, class_243 m) {
        if (!p.method_5715() || p.method_31549().field_7479
                || (m.field_1352 == 0 && m.field_1350 == 0) || !roofAt(p, 0, 0)) return m;
        double d = m.field_1352, e = m.field_1350;
        // Components inside ±0.05 snap to zero, so every loop ends. A move of 0.12 is tried as
        // 0.12, then 0.07, then 0.02, then 0.
        double f = 0.05; // step size
        while (d != 0 && !roofAt(p, d, 0)) d = d < f && d >= -f ? 0 : d > 0 ? d - f : d + f;
        while (e != 0 && !roofAt(p, 0, e)) e = e < f && e >= -f ? 0 : e > 0 ? e - f : e + f;
        // The diagonal is checked only after each axis passes on its own. Both axes then shrink
        // together until the combined move still has a roof.
        while (d != 0 && e != 0 && !roofAt(p, d, e)) {
            d = d < f && d >= -f ? 0 : d > 0 ? d - f : d + f;
            e = e < f && e >= -f ? 0 : e > 0 ? e - f : e + f;
        }
        // The original vector comes back when nothing was shortened. The vertical component is
        // never changed.
        return d == m.field_1352 && e == m.field_1350 ? m : new class_243(d, m.field_1351, e);
    }

    private static boolean roofAt(class_1657 e, double dx, double dz) {
        // The margin points in the direction of travel; a zero component gets no margin because
        // signum(0) is 0.
        double x = e.method_23317() + dx + Math.signum(dx) * LEDGE_MARGIN;
        double z = e.method_23321() + dz + Math.signum(dz) * LEDGE_MARGIN;
        double top = e.method_5829().field_1325;
        // The ray runs from 0.04 below the body top to 0.16 above it.
        class_243 start = new class_243(x, top - 0.04, z);
        class_243 end = start.method_1031(0, 0.2, 0);
        class_3965 hit = e.method_37908().method_17742(new class_3959(start, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, e));
        // Only a hit on a downward-facing surface counts as roof; side faces do not.
        return hit.method_17783() == class_239.class_240.field_1332
                && hit.method_17780() == class_2350.field_11033;
    }

    /** Shorthand detach: the fall-damage grace follows drop. */
    public static void detach(class_1657 p, boolean drop) { detach(p, drop, drop, drop ? "drop" : "external"); }

    /** The one detach. drop gives a small downward push; grace opens the fall-damage
     * grace; why is recorded in LAST_DETACH. Cooldown, grace and effects only apply
     * when the player was actually clinging. */
    public static void detach(class_1657 p, boolean drop, boolean grace, String why) {
        // This is read before CLING is cleared below, and it decides whether cooldown, grace,
        // effects and the push apply.
        boolean was = active(p);
        if (!p.method_37908().field_9236) {
            STATES.remove(p.method_5667());
            if (was && p instanceof class_3222 sp) {
                int now = sp.method_5682().method_3780();
                // Attaches are refused for 6 ticks after a real detach, by the COOLDOWN check in
                // tryAttach.
                COOLDOWN.put(p.method_5667(), now + 6);
                LAST_DETACH.put(p.method_5667(), why);
                // Detaching at tick 1000 keeps the grace valid through tick 1200 inclusive. The
                // tick loop also prunes it early on the conditions it checks.
                if (grace) GRACE.put(p.method_5667(), now + 200);
                // Effects are placed at body top + 0.003, the roof height the hang keeps.
                feel(sp, p.method_5829().field_1325 + 0.003, kind(p), false);
            }
        }
        p.method_5841().method_12778(CLING, NONE); // always cleared
        if (was) {
            p.method_24830(false);
            // The downward push replaces vertical velocity with -0.08 and keeps horizontal
            // velocity.
            if (drop) p.method_18800(p.method_18798().field_1352, -0.08, p.method_18798().field_1350);
            p.field_6017 = 0; // no fall distance carried over from the hang
        }
    }

    /**
     * Consumes the fall-damage grace opened by a detach; true when it was still valid.
     * Server side only.
     */
    public static boolean fallGrace(class_1657 p) {
        if (p.method_37908().field_9236 || !(p instanceof class_3222 sp)) return false;
        // The grace is removed before the expiry test, so it is consumed even when it has already
        // expired. It can save at most one fall.
        Integer until = GRACE.remove(p.method_5667());
        if (until == null || sp.method_5682().method_3780() > until) return false;
        graceSaves++;
        return true;
    }

    private static void tick(class_3222 p) {
        State s = STATES.get(p.method_5667());
        if (s == null) return;
        // Re-validate everything that can change underneath a held attachment.
        if (s.owner != p) { detach(p, false, false, "owner"); return; }
        if (!allowed(p)) { detach(p, false, false, "not allowed"); return; }
        if (!s.dimension.equals(p.method_37908().method_27983().method_29177())) { detach(p, false, false, "dimension"); return; }
        // Previous is refreshed on every tick the state survives, so this compares against the
        // position from the last processed tick.
        if (p.method_19538().method_1025(s.previous) > 16.0) { detach(p, false, false, "moved far"); return; } // teleports and other large jumps
        int now = p.method_5682().method_3780();

        if (!s.attached) {
            // Armed mode: a ceiling coming within reach attaches. Expires after 1200 ticks.
            if (now >= s.expires) {
                STATES.remove(p.method_5667());
                p.method_7353(
                        class_2561.method_43470("Ceiling walking timed out; press it again when a ceiling is within reach."),
                        true);
                return;
            }
            // Probe every 4 ticks; the reach probe casts up to five rays.
            if (now % 4 == 0) tryAttach(p, ARMED_REACH, "armed");
            // The check confirms this same state is still registered before refreshing previous,
            // so a state removed or replaced during the probe is not written to.
            if (STATES.get(p.method_5667()) == s) s.previous = p.method_19538();
            return;
        }

        // Lost ceiling: the top of the body moved too far from the held roof.
        if (Math.abs(p.method_5829().field_1325 - s.roof) > 0.85) { detach(p, true, true, "drift"); return; }

        // Re-probe the roof on even ticks or when the body sank below it; otherwise keep
        // the held roof. The reach grows with the sag, capped at 0.8.
        double drift = Math.max(0, s.roof - p.method_5829().field_1325);
        // Odd ticks reuse the held roof unless the body has sagged 0.03 or more. Otherwise the
        // roof is re-probed non-strictly with reach STAY_REACH plus the sag. A 0.1 sag gives 0.16
        // + 0.1 = 0.26. The 0.8 cap only matters for sags between 0.8 and 0.85, because anything
        // past 0.85 already detached above.
        double roof = now % 2 != 0 && drift < 0.03 ? s.roof : ceiling(p, STAY_REACH + Math.min(drift, 0.8), false);
        // Detaching here uses drop and grace.
        if (Double.isNaN(roof)) { detach(p, true, true, "edge"); return; }
        // The 0.003 gap keeps the body top just under the roof surface, so the box tested below
        // does not touch the roof itself. With roof 70.0 and height 1.8, y is 68.197.
        double y = roof - p.method_17682() - 0.003;
        // Only the vertical offset changes; the current horizontal position is kept, wherever the
        // server has moved the box.
        class_238 box = p.method_5829().method_989(0, y - p.method_23318(), 0); // pure Y reseat, even if the server moved us
        if (!p.method_37908().method_8587(p, box) || !p.method_37908().method_8621().method_11966(box)) {
            detach(p, true, true, "blocked");
            return;
        }
        s.roof = roof;
        // The position is resent only when it is more than 0.025 off the target; smaller
        // deviations are left alone.
        if (Math.abs(p.method_23318() - y) > 0.025) p.field_13987.method_14363(p.method_23317(), y, p.method_23321(), p.method_36454(), p.method_36455());
        p.method_18800(p.method_18798().field_1352, 0.0, p.method_18798().field_1350); // no vertical motion while hanging
        p.method_24830(true);
        p.field_6017 = 0;
        s.previous = p.method_19538();
    }

    /** Attach and detach effects: particles of the roof block, plus a sound by kind
     * (sculk also gets extra particles on attach). */
    private static void feel(class_3222 p, double roof, byte kind, boolean attach) {
        if (!(p.method_37908() instanceof class_3218 w)) return;
        // The sample point is 0.01 above the roof surface, inside the roof block.
        class_2680 st = w.method_8320(class_2338.method_49637(p.method_23317(), roof + 0.01, p.method_23321()));
        if (!st.method_26215()) w.method_14199(new class_2388(class_2398.field_11217, st),
                p.method_23317(), roof - 0.03, p.method_23321(), attach ? 8 : 4, 0.28, 0.02, 0.28, 0.05);
        if (kind == SCULK) {
            if (attach) w.method_14199(class_2398.field_38004,
                    p.method_23317(), roof - 0.06, p.method_23321(), 3, 0.25, 0.02, 0.25, 0.01);
            w.method_43128(null, p.method_23317(), roof, p.method_23321(),
                    attach ? class_3417.field_37357 : class_3417.field_37363,
                    class_3419.field_15248, attach ? 0.55f : 0.4f, attach ? 1.1f : 0.8f);
        } else if (kind == SPIDER) {
            w.method_43128(null, p.method_23317(), roof, p.method_23321(),
                    class_3417.field_14760, class_3419.field_15248, attach ? 0.45f : 0.3f, attach ? 1.3f : 0.9f);
        }
    }

    /** Strict ceiling probe; see {@link #ceiling(class_1657, double, boolean)}. */
    public static double ceiling(class_1657 p, double reach) { return ceiling(p, reach, true); }

    /**
     * Y of the downward-facing ceiling surface above the player within reach, or NaN.
     * Samples the center and the four corners of the bounding box, inset slightly. The
     * center must always hit; with 'strict' every corner must hit too. All hits must
     * agree within 0.04.
     */
    public static double ceiling(class_1657 p, double reach, boolean strict) {
        class_238 b = p.method_5829();
        // A 0.6-wide body gets an inset of 0.08; a 0.2-wide body gets 0.05.
        double inset = Math.min(0.08, p.method_17681() / 4.0f); // sample just inside the box corners
        double[][] samples = {
                { p.method_23317(), p.method_23321() },
                { b.field_1323 + inset, b.field_1321 + inset }, { b.field_1323 + inset, b.field_1324 - inset },
                { b.field_1320 - inset, b.field_1321 + inset }, { b.field_1320 - inset, b.field_1324 - inset }
        };
        double roof = Double.NaN;
        for (int i = 0; i < samples.length; i++) {
            double[] sample = samples[i];
            // The ray starts 0.04 below the body top so a roof flush with the top is still hit.
            // With reach 1.25 it covers top - 0.04 up to top + 1.25.
            class_243 start = new class_243(sample[0], b.field_1325 - 0.04, sample[1]);
            class_243 end = start.method_1031(0, reach + 0.04, 0);
            // Unloaded chunks read as no ceiling.
            if (!p.method_37908().method_22340(class_2338.method_49638(end))) return Double.NaN;
            class_3965 hit = p.method_37908().method_17742(new class_3959(start, end,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
            if (hit.method_17783() != class_239.class_240.field_1332
                    || hit.method_17780() != class_2350.field_11033) { if (i == 0 || strict) return Double.NaN; continue; }
            if (Double.isNaN(roof)) roof = hit.method_17784().field_1351;
            else if (Math.abs(roof - hit.method_17784().field_1351) > 0.04) return Double.NaN;
        }
        return roof;
    }

    /** Eye height while hanging: height minus the normal eye height, clamped between
     * 0.08 and half the height. */
    public static float eyeHeight(float normal, float height) {
        // A height of 1.8 with a normal eye height of 1.62 gives 0.18, inside the 0.08 to 0.9
        // range.
        return class_3532.method_15363(height - normal, 0.08F, height * 0.5F);
    }

    /** Cubic in-out ease. */
    public static float ease(float t) {
        t = class_3532.method_15363(t, 0, 1);
        // The curve is symmetric: 0.25 gives 0.0625 and 0.75 gives 0.9375.
        return t < 0.5F ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }

    // Test accessors.
    public static int attachesForTests() { return attaches; }

    public static String lastAttachForTests() { return lastAttach; }

    public static int graceSavesForTests() { return graceSaves; }

    public static int hintsForTests() { return hints; }

    public static String lastDetachForTests(class_3222 p) { return LAST_DETACH.getOrDefault(p.method_5667(), ""); }

    public static boolean graceForTests(class_3222 p) { return GRACE.containsKey(p.method_5667()); }

    /** Roof Y of an attached player (NaN when unattached). */
    public static double roofForTests(class_3222 p) {
        State s = STATES.get(p.method_5667());
        return s != null && s.attached ? s.roof : Double.NaN;
    }

    public static void clearCooldownForTests(class_3222 p) {
        COOLDOWN.remove(p.method_5667());
        REQUEST_AFTER.remove(p.method_5667());
        KIND.remove(p.method_5667());
    }

    /** fresh kind verdict (cache dropped) */
    public static int kindForTests(class_3222 p) { KIND.remove(p.method_5667()); return kindOf(p); }
}
