/*
 * Lets eligible players cling to the underside of blocks. The feature is toggled by a one-byte
 * network request or the /grimwake ceiling command, and a per-tick loop keeps it going. toggle
 * puts a State in STATES and runs tick once; after that the START_SERVER_TICK handler calls tick
 * for every tracked UUID. tick re-checks eligibility and probes for a roof with ceiling(). It then
 * either moves the player just below the roof and sets the ATTACHED flag, or calls detach. STATES
 * and REQUEST_AFTER are static maps shared by every handler and are emptied or pruned on join,
 * disconnect, respawn and server stop, while active, eyeHeight and nextRoll are standalone
 * helpers.
 */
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
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class CeilingWalking implements ModInitializer {
    /**
     * Channel for ceiling requests; the payload must be exactly one byte, read as a boolean where
     * true means drop and false means toggle.
     */
    public static final class_2960 REQUEST = new class_2960("grimwake_reborn", "ceiling");
    /**
     * Tracked boolean registered on class_1657; active() reads it, so callers can test attachment
     * without touching STATES.
     */
    public static final class_2940<Boolean> ATTACHED = class_2945.method_12791(class_1657.class, class_2943.field_13323);
    /**
     * Origin ids accepted outright; eligible() also admits any origin SculkGate.origin accepts
     * while SculkGate.enabled() holds.
     */
    private static final Set<String> ELIGIBLE = Set.of(
            "royal_origins:beelzebub",
            "royal_origins:broodmother",
            "royal_origins:apiarch");
    /**
     * Presence of a UUID here means ceiling walking is switched on, even while the player is still
     * searching for a roof and not yet attached.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Earliest method_3780 value at which the next non-drop request from each player is accepted.
     */
    private static final Map<UUID, Integer> REQUEST_AFTER = new HashMap<>();

    /**
     * Per-player session data: owner pins the exact player object, roof is the last accepted
     * ceiling height, and previous and dimension are baselines that tick compares against to end
     * the session.
     */
    private static final class State {
        final class_3222 owner;
        final int expires;
        boolean attached;
        double roof;
        class_243 previous;
        class_2960 dimension;

        State(class_3222 p) {
            owner = p;
            // A session that never attaches expires 1200 counts after creation; for example, one
            // created at 500 times out at 1700.
            expires = p.method_5682().method_3780() + 20 * 60;
            previous = p.method_19538();
            dimension = p.method_37908().method_27983().method_29177();
        }
    }

    public static boolean active(class_1297 e) {
        return e instanceof class_1657 p && Boolean.TRUE.equals(p.method_5841().method_12789(ATTACHED));
    }

    public static boolean eligible(String origin) {
        return ELIGIBLE.contains(origin) || (SculkGate.origin(origin) && SculkGate.enabled());
    }

    /**
     * Needs an eligible stored origin, no pause, no Capacity disable and a list of player-state
     * checks; failing any one refuses toggle or ends a running session in tick.
     */
    private static boolean allowed(class_3222 p) {
        CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
        return eligible(c.origin) && !c.paused && !Capacity.originDisabled(p) && p.method_5805()
                && !p.method_7325() && !p.method_5765() && !p.method_6113()
                && !p.method_5799() && !p.method_5771() && !p.method_6128()
                && !p.method_31549().field_7479;
    }

    @Override
    public void onInitialize() {
        ServerPlayNetworking.registerGlobalReceiver(REQUEST, (server, p, handler, buffer, sender) -> {
            // Packets of any other length are silently ignored.
            if (buffer.readableBytes() != 1)
                return;
            boolean drop = buffer.readBoolean();
            // The rest runs inside server.execute, so the shared maps and the player are touched
            // on the server thread.
            server.execute(() -> {
                int now = server.method_3780();
                // requests other than dropping are rate-limited
                if (!drop && now < REQUEST_AFTER.getOrDefault(p.method_5667(), 0))
                    return;
                // Every accepted request, drops included, moves the window: a toggle at 100 blocks
                // toggles until 106, and a drop at 102 still goes through and moves it to 108.
                REQUEST_AFTER.put(p.method_5667(), now + 6);
                if (drop)
                    detach(p, true);
                else
                    toggle(p);
            });
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher
                .register(class_2170.method_9247("grimwake")
                        .then(class_2170.method_9247("ceiling").executes(ctx -> {
                            // The command path bypasses the rate limit entirely.
                            toggle(ctx.getSource().method_9207());
                            return 1;
                        }))));

        ServerTickEvents.START_SERVER_TICK.register(server -> {
            // The keys are copied because tick can call detach, which removes entries from STATES
            // during the loop.
            for (UUID id : List.copyOf(STATES.keySet())) {
                class_3222 p = server.method_3760().method_14602(id);
                // Players missing from the player list lose their entry without a detach call.
                if (p == null) {
                    STATES.remove(id);
                    continue;
                }
                Grimwake.safely("ceiling attachment", () -> tick(p));
            }
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // A joining player starts with no session and the flag cleared.
            STATES.remove(handler.field_14140.method_5667());
            handler.field_14140.method_5841().method_12778(ATTACHED, false);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            detach(handler.field_14140, false);
            REQUEST_AFTER.remove(handler.field_14140.method_5667());
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // The old player object is detached; the new object gets no session, no rate-limit
            // entry and a cleared flag.
            detach(oldPlayer, false);
            STATES.remove(newPlayer.method_5667());
            REQUEST_AFTER.remove(newPlayer.method_5667());
            newPlayer.method_5841().method_12778(ATTACHED, false);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            STATES.clear();
            REQUEST_AFTER.clear();
        });
    }

    /**
     * Returns true only when a new session starts; an existing session is always switched off,
     * whether or not the player is still allowed.
     */
    public static boolean toggle(class_3222 p) {
        if (STATES.containsKey(p.method_5667())) {
            detach(p, true);
            p.method_7353(class_2561.method_43470("Ceiling walking off."), true);
            return false;
        }
        if (!allowed(p)) {
            p.method_7353(class_2561.method_43470(
                    "Ceiling walking requires an active Beelzebub or Sculk origin and a free, dry body."), true);
            return false;
        }
        STATES.put(p.method_5667(), new State(p));
        // The immediate tick lets a player already under a roof attach at once, and the message is
        // chosen from the result.
        tick(p);
        p.method_7353(class_2561.method_43470(active(p)
                ? "Attached to the ceiling. Jump or toggle to drop."
                : "Ceiling walking ready. Climb within reach of a solid ceiling; toggle again to cancel."), true);
        return true;
    }

    /**
     * The session is removed only when field_9236 is false and the flag is always cleared, but the
     * velocity and field_6017 resets run only if the player was attached; drop adds a -0.08
     * vertical velocity and keeps horizontal motion.
     */
    public static void detach(class_1657 p, boolean drop) {
        boolean was = active(p);
        if (!p.method_37908().field_9236)
            STATES.remove(p.method_5667());
        p.method_5841().method_12778(ATTACHED, false);
        if (was) {
            p.method_24830(false);
            if (drop)
                p.method_18800(p.method_18798().field_1352, -0.08D, p.method_18798().field_1350);
            p.field_6017 = 0.0F;
        }
    }

    private static void tick(class_3222 p) {
        State s = STATES.get(p.method_5667());
        if (s == null)
            return;
        // a different player object, changed dimension or a large jump in position ends the state
        if (s.owner != p || !allowed(p) || !s.dimension.equals(p.method_37908().method_27983().method_29177())
                || p.method_19538().method_1025(s.previous) > 16.0D) {
            detach(p, false);
            return;
        }
        // Only sessions still searching can time out; an attached session never expires here.
        if (!s.attached && p.method_5682().method_3780() >= s.expires) {
            detach(p, false);
            p.method_7353(class_2561.method_43470("Ceiling walking timed out; toggle it again when a ceiling is within reach."), true);
            return;
        }
        // An attached player whose box top is more than 0.85 from the stored roof is released
        // without the downward push.
        if (s.attached && Math.abs(p.method_5829().field_1325 - s.roof) > 0.85D) {
            detach(p, false);
            return;
        }
        // While searching, a probe runs only on every fourth count; other counts just refresh
        // previous, so the distance check compares consecutive positions.
        if (!s.attached && p.method_5682().method_3780() % 4 != 0) {
            s.previous = p.method_19538();
            return;
        }

        // When attached, the probe runs on even counts and odd counts reuse the stored roof; reach
        // is 0.16 when attached and 1.25 when searching.
        double roof = s.attached && p.method_5682().method_3780() % 2 != 0 ? s.roof
                : ceiling(p, s.attached ? 0.16D : 1.25D);
        // NaN means no consistent roof: an attached player drops, while a searching player keeps
        // waiting.
        if (Double.isNaN(roof)) {
            if (s.attached)
                detach(p, true);
            else
                s.previous = p.method_19538();
            return;
        }
        // Target feet height leaves a 0.003 gap: with roof 65.0 and method_17682 1.8, y is 63.197.
        double y = roof - p.method_17682() - 0.003D;
        class_238 box = p.method_5829().method_989(0.0D, y - p.method_23318(), 0.0D);
        // Both checks on the box shifted to y must pass; otherwise an attached player drops and a
        // searching player keeps waiting without changing previous.
        if (!p.method_37908().method_8587(p, box) || !p.method_37908().method_8621().method_11966(box)) {
            if (s.attached)
                detach(p, true);
            return;
        }

        boolean first = !s.attached;
        s.attached = true;
        s.roof = roof;
        p.method_5841().method_12778(ATTACHED, true);
        // The position is sent only on the first attach or when drift exceeds 0.025, rather than
        // on every tick.
        if (first || Math.abs(p.method_23318() - y) > 0.025D)
            p.field_13987.method_14363(p.method_23317(), y, p.method_23321(), p.method_36454(), p.method_36455());
        p.method_18800(p.method_18798().field_1352, 0.0D, p.method_18798().field_1350);
        p.method_24830(true);
        p.field_6017 = 0.0F;
        s.previous = p.method_19538();
    }

    /**
     * Casts five upward rays from 0.04 below the box top, a distance of reach + 0.04: one from the
     * center and one from each corner moved inward. Every end point must be loaded (method_22340),
     * and every ray must hit a block face field_11033. The height of the first hit is returned
     * when all hits lie within 0.04 of it, for example 65.0 and 65.03; 65.0 and 65.5 give NaN.
     */
    public static double ceiling(class_1657 p, double reach) {
        class_238 b = p.method_5829();
        // The corner inset is min(0.08, method_17681 / 4): a width of 0.6 gives 0.15, so 0.08 is
        // used.
        double inset = Math.min(0.08D, p.method_17681() / 4.0F);
        double[][] samples = {
                {p.method_23317(), p.method_23321()},
                {b.field_1323 + inset, b.field_1321 + inset},
                {b.field_1323 + inset, b.field_1324 - inset},
                {b.field_1320 - inset, b.field_1321 + inset},
                {b.field_1320 - inset, b.field_1324 - inset}
        };
        // every sample must hit the underside of a block at about the same height
        double roof = Double.NaN;
        for (double[] sample : samples) {
            class_243 start = new class_243(sample[0], b.field_1325 - 0.04D, sample[1]);
            class_243 end = start.method_1031(0.0D, reach + 0.04D, 0.0D);
            if (!p.method_37908().method_22340(class_2338.method_49638(end)))
                return Double.NaN;
            class_3965 hit = p.method_37908().method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, p));
            if (hit.method_17783() != class_239.class_240.field_1332 || hit.method_17780() != class_2350.field_11033)
                return Double.NaN;
            if (Double.isNaN(roof))
                roof = hit.method_17784().field_1351;
            else if (Math.abs(roof - hit.method_17784().field_1351) > 0.04D)
                return Double.NaN;
        }
        return roof;
    }

    /**
     * Clamps height - normal to between 0.08 and half of height: normal 1.62 and height 1.8 give
     * 0.18.
     */
    public static float eyeHeight(float normal, float height) {
        return class_3532.method_15363(height - normal, 0.08F, height * 0.5F);
    }

    /**
     * Passes method_16439 the fraction seconds / 0.22, clamped to 0..1, together with previous and
     * a target of 180 when attached or 0 otherwise; any seconds of 0.22 or more give a fraction of
     * 1.
     */
    public static float nextRoll(float previous, boolean attached, float seconds) {
        return class_3532.method_16439(class_3532.method_15363(seconds / 0.22F, 0.0F, 1.0F), previous, attached ? 180.0F : 0.0F);
    }
}
