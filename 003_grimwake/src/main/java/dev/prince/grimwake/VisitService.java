/*
 * Keeps the server-wide, in-memory state for player visit requests and for the timed channels
 * (rites) that follow one, and relocates the traveller to the anchor when a channel runs out.
 * Command entry points check the stored on/off switch and a chain of refusals, record what
 * happened in lastOutcome, and then either add a Request or open a Rite. The per-tick handler that
 * init registers expires old requests and steps every rite. Each step either breaks the rite on
 * leaving, a world or mount change, lost health or movement, or completes it at its end tick. All
 * lists and maps are static and shared; disconnect and server-stop hooks drop a player's entries
 * or everything, and VisitFx messages carry the start, arrive and break effects to the players
 * VisitFx.audience picks.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Only static members; the private constructor stops instances, so every call works on the one
 * shared set of lists and maps below.
 */
public final class VisitService {

    private VisitService() {}

    /**
     * GO makes the requester the traveller and the target the anchor; CALL swaps them, as
     * startRite decides.
     */
    public enum Mode {
        GO,
        CALL
    }

    /** What a command handed back to the player. Tests read this from {@link #lastOutcome}. */
    public enum Outcome {
        OK,
        SEALED,
        SELF,
        OFFLINE,
        DND,
        BUSY,
        COOLDOWN,
        RATE,
        DUP,
        MAX_PENDING,
        XDIM,
        /**
         * NONE comes from accept or deny finding no matching request, or from cancel finding
         * nothing to withdraw or break.
         */
        NONE
    }

    /** Why a channel broke. Decides which line each side reads. */
    public enum Why {
        MOVED("moved"),
        HURT("hurt"),
        MOUNT("mount"),
        WORLD("world"),
        LEFT("left"),
        SEALED("sealed"),
        NOSPOT("nospot"),
        CANCEL("cancel"),
        XDIM("xdim");

        /**
         * breakRite builds the text key as "broke." plus this key and passes a name, except for
         * SEALED and XDIM, which use fixed lines with no name.
         */
        public final String key;

        Why(String key) {
            this.key = key;
        }
    }

    /**
     * A waiting ask. created and expires are server tick counts, with expires = created +
     * requestSeconds * 20. The names are captured at ask time, so expiry and denial lines can
     * still name a player who has gone offline.
     */
    static final class Request {
        final int id;
        final int created;
        final int expires;
        final UUID from;
        final UUID to;
        final String fromName;
        final String toName;
        final Mode mode;

        Request(int id, UUID from, String fromName, UUID to, String toName, Mode mode, int created, int expires) {
            this.id = id;
            this.from = from;
            this.fromName = fromName;
            this.to = to;
            this.toName = toName;
            this.mode = mode;
            this.created = created;
            this.expires = expires;
        }
    }

    /**
     * An open channel. start and end are ticks and ticks is their difference. vehicleId is -1 when
     * the traveller rides nothing. startPos and startWorld stay fixed, while health is a running
     * baseline that step raises on healing. The cooldown at completion goes to requester, who is
     * the anchor in CALL mode.
     */
    static final class Rite {
        int id;
        int start;
        int end;
        int ticks;
        int vehicleId;
        UUID requester;
        UUID traveller;
        UUID anchor;
        String travellerName;
        String anchorName;
        String origin;
        Mode mode;
        boolean force;
        class_243 startPos;
        class_2960 startWorld;
        float health;
    }

    /**
     * Scanned by find in list order; loops that remove entries while scanning iterate over a copy,
     * and tick removes through its iterator.
     */
    private static final List<Request> REQUESTS = new ArrayList<>();
    private static final List<Rite> RITES = new ArrayList<>();
    /**
     * Requester UUID to the tick at which the cooldown ends. Entries are only dropped by clears,
     * and cooldownLeft clamps past values to zero.
     */
    private static final Map<UUID, Integer> COOLDOWN = new HashMap<>();
    /**
     * Tick of each player's last successful request, which request uses for its rate limit.
     */
    private static final Map<UUID, Integer> LAST_ASK = new HashMap<>();

    /**
     * Players registered by tests. They are looked up before the player manager.
     */
    private static final Map<UUID, class_3222> TEST_PLAYERS = new HashMap<>();

    /**
     * Shared by requests and rites, so their ids do not collide within a run. Neither clearAll nor
     * resetForTests resets it.
     */
    private static int serial = 1;

    /**
     * Written by done and refuseIfSealed, and read back by tests.
     */
    public static volatile Outcome lastOutcome;
    public static volatile Why lastWhy;

    /**
     * Incremented by complete, breakRite and the expiry loop in tick respectively. Nothing here
     * resets them.
     */
    public static volatile int completed;
    public static volatile int broken;
    public static volatile int expired;

    /**
     * Guards against registering the tick, disconnect and stop handlers twice, which would step
     * every rite twice per tick.
     */
    private static boolean initialized;

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        ServerTickEvents.END_SERVER_TICK.register(VisitService::tick);

        // A player who logs out mid-request or mid-channel must not leave the other side stranded.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> left(handler.field_14140));

        // Requests, channels and cooldowns do not outlive the server.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clearAll());
    }

    /**
     * Leaves serial, the counters, lastOutcome and lastWhy untouched.
     */
    private static void clearAll() {
        REQUESTS.clear();
        RITES.clear();
        COOLDOWN.clear();
        LAST_ASK.clear();
        TEST_PLAYERS.clear();
    }

    // ------------------------------------------------------------------ the switch

    public static boolean enabled(MinecraftServer server) {
        try {
            byte state = VisitStore.get(server).state;
            return state >= 0 ? state == 1 : Visit.CONFIG.enabled;
        } catch (RuntimeException e) {
            // Without a readable store the feature counts as off.
            return false;
        }
    }

    /**
     * Returns whether anything actually changed.
     *
     * <p>Turning it off drops every waiting request and breaks every open channel.
     */
    public static boolean setEnabled(MinecraftServer server, boolean on) {
        // The old value is read before the store is overwritten; otherwise was would always equal
        // on and nothing would ever seal.
        boolean was = enabled(server);
        VisitStore store = VisitStore.get(server);
        store.state = on ? (byte) 1 : (byte) 0;
        store.method_80();
        if (was == on) {
            return false;
        }
        // Only switching off needs cleanup. Switching on has no requests or rites to restore.
        if (!on) {
            sealEverything(server);
        }
        // Every online player is handed to the player manager again so their command lists follow
        // the switch, per the log line. A failure is only logged, and the switch still reports a
        // change.
        try {
            for (class_3222 p : new ArrayList<>(server.method_3760().method_14571())) {
                server.method_3760().method_14576(p);
            }
        } catch (RuntimeException e) {
            Visit.LOG.warn("Could not refresh the command lists after the switch: {}", e.toString());
        }
        return true;
    }

    /**
     * Both ends of each waiting request get the "lost" line naming the other. Rites are broken
     * with SEALED and an empty name, since broke.sealed takes none. The copies keep the loops
     * clear of their own removals.
     */
    private static void sealEverything(MinecraftServer server) {
        for (Request r : new ArrayList<>(REQUESTS)) {
            REQUESTS.remove(r);
            class_3222 fromPlayer = resolve(server, r.from);
            class_3222 toPlayer = resolve(server, r.to);
            if (fromPlayer != null) {
                fromPlayer.method_7353(VisitText.of("lost", VisitText.name(r.toName)), false);
            }
            if (toPlayer != null) {
                toPlayer.method_7353(VisitText.of("lost", VisitText.name(r.fromName)), false);
            }
        }
        for (Rite r : new ArrayList<>(RITES)) {
            breakRite(server, r, Why.SEALED, "");
        }
    }

    // ------------------------------------------------------------------ players

    static class_3222 resolve(MinecraftServer server, UUID id) {
        class_3222 player = TEST_PLAYERS.get(id);
        return player != null ? player : server.method_3760().method_14602(id);
    }

    public static void registerTestPlayer(class_3222 p) {
        TEST_PLAYERS.put(p.method_5667(), p);
    }

    public static void unregisterTestPlayer(class_3222 p) {
        TEST_PLAYERS.remove(p.method_5667());
    }

    static String name(class_3222 p) {
        return p.method_5820();
    }

    static boolean op(class_3222 p) {
        // Only used to choose the operator or plain wording of the sealed line.
        return p.method_5671().method_9259(2);
    }

    /**
     * Treats null as not alive, so callers can pass a failed resolve straight in.
     */
    static boolean alive(class_3222 p) {
        return p != null && !p.method_31481();
    }

    /** Ticks to whole seconds, rounded up. */
    static int secs(int ticks) {
        // Adding 19 before dividing rounds up: 21 ticks gives 40 / 20 = 2, 20 gives 1, and 0 gives
        // 0.
        return (ticks + 19) / 20;
    }

    private static Outcome done(Outcome o) {
        lastOutcome = o;
        return o;
    }

    // ------------------------------------------------------------------ origins

    /**
     * The requester's origin by its full identifier, or "" when there is none.
     *
     * <p>Origins is read reflectively, so this mod does not need it to be installed.
     */
    public static String originOf(class_3222 p) {
        // The origin stored with the player's character comes first.
        try {
            // Any failure here, including a missing store, falls through to Origins. A stored
            // "origins:empty" counts as no origin.
            CharacterStore.Character ch = CharacterStore.get(p.method_5682()).players.get(p.method_5667());
            if (ch != null && ch.origin != null && !ch.origin.isEmpty() && !ch.origin.equals("origins:empty")) {
                return ch.origin;
            }
        } catch (RuntimeException | LinkageError e) {
            // No character or no store: fall back to Origins.
        }

        // Every reflective step sits in one try, so a missing class, method or layer yields ""
        // rather than an exception.
        try {
            if (!OriginsCompat.enabled()) {
                return "";
            }
            Object key = Class.forName("io.github.apace100.origins.registry.ModComponents").getField("ORIGIN").get(null);
            Object component = OriginsCompat.call(key, "get", p);
            // The origin the player holds on the main Origins layer.
            Object layer = OriginsCompat.call(Class.forName("io.github.apace100.origins.origin.OriginLayers"),
                    "getLayer", new class_2960("origins:origin"));
            Object origin = OriginsCompat.call(component, "getOrigin", layer);
            if (origin == null) {
                return "";
            }
            // The full identifier, namespace included.
            String id = OriginsCompat.call(origin, "getIdentifier").toString();
            // The empty origin is reported the same way as no origin at all.
            if (id.equals("origins:empty")) {
                return "";
            }
            return id;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ refusals

    private static boolean inRite(UUID id) {
        for (Rite r : RITES) {
            if (r.traveller.equals(id) || r.anchor.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: until 1200 and now 1000 give 200 ticks, shown by secs as 10 seconds. A past until
     * gives 0.
     */
    private static int cooldownLeft(UUID id, int now) {
        Integer until = COOLDOWN.get(id);
        return until == null ? 0 : Math.max(0, until - now);
    }

    /**
     * The world identifier as text, used in VisitFx messages and to tell whether depart and arrive
     * share a dimension.
     */
    private static String dim(class_3222 p) {
        return p.method_37908().method_27983().method_29177().toString();
    }

    /** Stops every entry point. Returns true if it refused, and says why. */
    public static boolean refuseIfSealed(class_3222 p) {
        if (enabled(p.method_5682())) {
            return false;
        }
        // The same sealed line the other entry points send, naming the visit command.
        p.method_7353(VisitText.of(op(p) ? "sealed.op" : "sealed", "visit"), false);
        lastOutcome = Outcome.SEALED;
        return true;
    }

    // ------------------------------------------------------------------ requests

    public static Outcome request(class_3222 from, class_3222 to, Mode mode) {
        MinecraftServer server = from.method_5682();
        int now = server.method_3780();

        if (!enabled(server)) {
            from.method_7353(VisitText.of(op(from) ? "sealed.op" : "sealed", "visit"), false);
            return done(Outcome.SEALED);
        }
        // Covers a target that is null, such as a name that matched no one.
        if (to == null || !alive(to)) {
            from.method_7353(VisitText.of("gone", VisitText.name("That player")), false);
            return done(Outcome.OFFLINE);
        }
        if (from.method_5667().equals(to.method_5667())) {
            from.method_7353(VisitText.of("self"), false);
            return done(Outcome.SELF);
        }
        if (!Visit.CONFIG.crossDimension && from.method_37908() != to.method_37908()) {
            from.method_7353(VisitText.of("xdim"), false);
            return done(Outcome.XDIM);
        }
        // The refusing set lives in VisitStore, so do-not-disturb survives with the store rather
        // than with this class's maps.
        if (VisitStore.get(server).refusing.contains(to.method_5667())) {
            from.method_7353(VisitText.of("dnd.them", VisitText.name(name(to))), false);
            return done(Outcome.DND);
        }
        if (inRite(from.method_5667())) {
            from.method_7353(VisitText.of("busy.me"), false);
            return done(Outcome.BUSY);
        }
        if (inRite(to.method_5667())) {
            from.method_7353(VisitText.of("busy.them", VisitText.name(name(to))), false);
            return done(Outcome.BUSY);
        }

        int left = cooldownLeft(from.method_5667(), now);
        if (left > 0) {
            from.method_7353(VisitText.of("cooldown", secs(left)), false);
            return done(Outcome.COOLDOWN);
        }

        // Duplicates are matched per ordered pair only, so the same player may ask several
        // different targets at once.
        for (Request r : REQUESTS) {
            if (r.from.equals(from.method_5667()) && r.to.equals(to.method_5667())) {
                from.method_7353(VisitText.of("dup", VisitText.name(name(to))), false);
                return done(Outcome.DUP);
            }
        }

        Integer last = LAST_ASK.get(from.method_5667());
        // Example: rateSeconds 5 gives a 100-tick window, so asking at 1000 and again at 1050 (50
        // < 100) is refused with RATE.
        if (last != null && now - last < Visit.CONFIG.rateSeconds * 20) {
            from.method_7353(VisitText.of("rate"), false);
            return done(Outcome.RATE);
        }

        // Counts requests waiting on the target from anyone. With maxPending 3 and three waiting,
        // a fourth is refused; with maxPending 0, every request is refused.
        int waiting = 0;
        for (Request r : REQUESTS) {
            if (r.to.equals(to.method_5667())) {
                waiting++;
            }
        }
        if (waiting >= Visit.CONFIG.maxPending) {
            from.method_7353(VisitText.of("maxp", VisitText.name(name(to))), false);
            return done(Outcome.MAX_PENDING);
        }

        int seconds = Visit.CONFIG.requestSeconds;
        // Example: now 1000 and requestSeconds 30 give expires 1600, and tick drops the request on
        // tick 1600.
        REQUESTS.add(new Request(serial++, from.method_5667(), name(from), to.method_5667(), name(to), mode, now, now + seconds * 20));
        // Only successful requests are recorded, so refused attempts do not restart the rate
        // window.
        LAST_ASK.put(from.method_5667(), now);

        // The target gets the ask line and then the button line; the sender gets the confirmation
        // with the timeout in seconds.
        to.method_7353(VisitText.of(mode == Mode.GO ? "ask.go" : "ask.call", VisitText.name(name(from))), false);
        to.method_7353(buttons(name(from), seconds), false);
        from.method_7353(VisitText.of(mode == Mode.GO ? "sent.go" : "sent.call", VisitText.name(name(to)), seconds, "visit"), false);
        return done(Outcome.OK);
    }

    /**
     * Each button carries the full /visit accept or deny command with the requester's name, so a
     * click is answered by accept or deny with that name. The fade note shows the same seconds the
     * request was given.
     */
    static class_5250 buttons(String who, int seconds) {
        class_5250 line = class_2561.method_43473();
        line.method_10852(button("btn.accept", "hover.accept", "/visit accept " + who, who));
        line.method_10852(class_2561.method_43470(" "));
        line.method_10852(button("btn.deny", "hover.deny", "/visit deny " + who, who));
        line.method_10852(class_2561.method_43470("  "));
        line.method_10852(VisitText.of("ask.fade", seconds));
        return line;
    }

    /**
     * The label's style is made bold and given the click command and a hover line naming who.
     */
    private static class_5250 button(String label, String hover, String command, String who) {
        return VisitText.of(label).method_27694(s -> s
                .method_10982(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, VisitText.of(hover, VisitText.name(who)))));
    }

    // ------------------------------------------------------------------ answering

    private static Request find(UUID to, String fromName) {
        // Picks the newest waiting request for this target. A null name matches any requester, and
        // names compare without case. Example: requests created at 100 and 250 give the 250 one,
        // and the >= lets a later list entry win a tie.
        Request best = null;
        for (Request r : REQUESTS) {
            if (!r.to.equals(to)) {
                continue;
            }
            if (fromName != null && !r.fromName.equalsIgnoreCase(fromName)) {
                continue;
            }
            if (best == null || r.created >= best.created) {
                best = r;
            }
        }
        return best;
    }

    /**
     * Requesters of every request waiting on this player, in list order.
     */
    public static List<String> waitingNames(UUID to) {
        List<String> names = new ArrayList<>();
        for (Request r : REQUESTS) {
            if (r.to.equals(to)) {
                names.add(r.fromName);
            }
        }
        return names;
    }

    public static Outcome accept(class_3222 me, String fromName) {
        MinecraftServer server = me.method_5682();
        int now = server.method_3780();

        if (!enabled(server)) {
            me.method_7353(VisitText.of(op(me) ? "sealed.op" : "sealed", "visit"), false);
            return done(Outcome.SEALED);
        }

        Request r = find(me.method_5667(), fromName);
        if (r == null) {
            me.method_7353(fromName == null ? VisitText.of("none") : VisitText.of("none.from", VisitText.name(fromName)), false);
            return done(Outcome.NONE);
        }
        // The request is removed as soon as it is found, so each later refusal in this method also
        // drops it and the requester has to ask again.
        REQUESTS.remove(r);

        class_3222 from = resolve(server, r.from);
        if (!alive(from)) {
            me.method_7353(VisitText.of("gone", VisitText.name(r.fromName)), false);
            return done(Outcome.OFFLINE);
        }

        // Checked again at the moment of accepting: either side may have opened another channel
        // while the request was waiting.
        if (inRite(me.method_5667())) {
            me.method_7353(VisitText.of("busy.me"), false);
            return done(Outcome.BUSY);
        }
        if (inRite(from.method_5667())) {
            me.method_7353(VisitText.of("busy.them", VisitText.name(r.fromName)), false);
            return done(Outcome.BUSY);
        }
        // The requester's cooldown may have started after the request was made.
        int left = cooldownLeft(from.method_5667(), now);
        if (left > 0) {
            from.method_7353(VisitText.of("cooldown", secs(left)), false);
            me.method_7353(VisitText.of("gone", VisitText.name(r.fromName)), false);
            return done(Outcome.COOLDOWN);
        }
        if (!Visit.CONFIG.crossDimension && from.method_37908() != me.method_37908()) {
            from.method_7353(VisitText.of("xdim"), false);
            me.method_7353(VisitText.of("xdim"), false);
            return done(Outcome.XDIM);
        }

        // from is the requester and me the target; startRite turns that into traveller and anchor
        // by mode.
        startRite(server, r.mode, from, me, false);
        return done(Outcome.OK);
    }

    public static Outcome deny(class_3222 me, String fromName) {
        MinecraftServer server = me.method_5682();
        if (!enabled(server)) {
            me.method_7353(VisitText.of(op(me) ? "sealed.op" : "sealed", "visit"), false);
            return done(Outcome.SEALED);
        }
        Request r = find(me.method_5667(), fromName);
        if (r == null) {
            me.method_7353(fromName == null ? VisitText.of("none") : VisitText.of("none.from", VisitText.name(fromName)), false);
            return done(Outcome.NONE);
        }
        // Denial has no liveness check: the request is dropped either way, and the requester hears
        // of it only if they still resolve.
        REQUESTS.remove(r);
        class_3222 from = resolve(server, r.from);
        me.method_7353(VisitText.of("deny.me", VisitText.name(r.fromName)), false);
        if (from != null) {
            from.method_7353(VisitText.of("deny.to", VisitText.name(name(me))), false);
        }
        return done(Outcome.OK);
    }

    // ------------------------------------------------------------------ withdrawing, dnd, force

    public static Outcome cancel(class_3222 me) {
        MinecraftServer server = me.method_5682();
        if (!enabled(server)) {
            me.method_7353(VisitText.of(op(me) ? "sealed.op" : "sealed", "visit"), false);
            return done(Outcome.SEALED);
        }
        boolean any = false;

        for (Request r : new ArrayList<>(REQUESTS)) {
            if (r.from.equals(me.method_5667())) {
                REQUESTS.remove(r);
                any = true;
                class_3222 to = resolve(server, r.to);
                me.method_7353(VisitText.of("withdrawn.me", VisitText.name(r.toName)), false);
                if (to != null) {
                    to.method_7353(VisitText.of("withdrawn.to", VisitText.name(name(me))), false);
                }
            }
        }
        for (Rite r : new ArrayList<>(RITES)) {
            if (r.traveller.equals(me.method_5667()) || r.anchor.equals(me.method_5667())) {
                any = true;
                breakRite(server, r, Why.CANCEL, name(me));
            }
        }
        if (!any) {
            me.method_7353(VisitText.of("none.out"), false);
            return done(Outcome.NONE);
        }
        return done(Outcome.OK);
    }

    /** Returns the new state: true means do not disturb. */
    public static boolean toggle(class_3222 me) {
        MinecraftServer server = me.method_5682();
        VisitStore store = VisitStore.get(server);
        boolean nowSealed = store.refusing.add(me.method_5667());
        if (!nowSealed) {
            store.refusing.remove(me.method_5667());
        }
        store.method_80();
        me.method_7353(VisitText.of(nowSealed ? "dnd.on" : "dnd.off"), false);

        // Requests already waiting for this player are dropped, and whoever asked is told.
        if (nowSealed) {
            for (Request r : new ArrayList<>(REQUESTS)) {
                if (r.to.equals(me.method_5667())) {
                    REQUESTS.remove(r);
                    class_3222 from = resolve(server, r.from);
                    if (from != null) {
                        from.method_7353(VisitText.of("dnd.them", VisitText.name(name(me))), false);
                    }
                }
            }
        }
        return nowSealed;
    }

    /** An operator calls the target to them without asking. */
    public static Outcome force(class_3222 opPlayer, class_3222 target) {
        MinecraftServer server = opPlayer.method_5682();
        if (!enabled(server)) {
            opPlayer.method_7353(VisitText.of("sealed.op", "visit"), false);
            return done(Outcome.SEALED);
        }
        if (target == null || !alive(target)) {
            opPlayer.method_7353(VisitText.of("gone", VisitText.name("That player")), false);
            return done(Outcome.OFFLINE);
        }
        if (opPlayer.method_5667().equals(target.method_5667())) {
            opPlayer.method_7353(VisitText.of("self"), false);
            return done(Outcome.SELF);
        }
        if (inRite(opPlayer.method_5667())) {
            opPlayer.method_7353(VisitText.of("busy.me"), false);
            return done(Outcome.BUSY);
        }
        if (inRite(target.method_5667())) {
            opPlayer.method_7353(VisitText.of("busy.them", VisitText.name(name(target))), false);
            return done(Outcome.BUSY);
        }
        startRite(server, Mode.CALL, opPlayer, target, true);
        return done(Outcome.OK);
    }

    // ------------------------------------------------------------------ the channel

    private static void startRite(MinecraftServer server, Mode mode, class_3222 requester,
            class_3222 target, boolean force) {
        int now = server.method_3780();
        // GO moves the requester to the target; CALL moves the target to the requester.
        class_3222 traveller = mode == Mode.GO ? requester : target;
        class_3222 anchor = mode == Mode.GO ? target : requester;

        Rite r = new Rite();
        r.id = serial++;
        r.mode = mode;
        r.force = force;
        r.requester = requester.method_5667();
        r.traveller = traveller.method_5667();
        r.anchor = anchor.method_5667();
        r.travellerName = name(traveller);
        r.anchorName = name(anchor);
        // The origin is the requester's even when the requester is the anchor, as in CALL or
        // force.
        r.origin = originOf(requester);
        // Clamped to at least one tick: channelSeconds 0 still gives a one-tick rite that
        // completes on the next step.
        r.ticks = Math.max(1, (force ? Visit.CONFIG.forceSeconds : Visit.CONFIG.channelSeconds) * 20);
        r.start = now;
        r.end = now + r.ticks;
        r.startPos = traveller.method_19538();
        r.startWorld = traveller.method_37908().method_27983().method_29177();
        r.vehicleId = traveller.method_5765() ? traveller.method_5854().method_5628() : -1;
        // The baseline that step compares against to detect damage.
        r.health = traveller.method_6032() + traveller.method_6067();
        RITES.add(r);

        int seconds = secs(r.ticks);
        if (force) {
            requester.method_7353(VisitText.of("force.me", VisitText.name(name(target)), seconds), false);
            target.method_7353(VisitText.of("force.you", seconds), false);
        } else {
            traveller.method_7353(VisitText.of("opened.you", seconds), false);
            anchor.method_7353(VisitText.of("opened", VisitText.name(r.travellerName), seconds), false);
        }
        sound(traveller.method_51469(), r.startPos, false);
        // The first countdown is sent here; step repeats it on each whole second that remains.
        traveller.method_7353(VisitText.of("hold", seconds), true);
        anchor.method_7353(VisitText.of("hold.other", VisitText.name(r.travellerName), seconds), true);
        fxStart(r, traveller, anchor);
    }

    private static void fxStart(Rite r, class_3222 traveller, class_3222 anchor) {
        // A thread between the two only when they share a world and are within 64 blocks.
        boolean sameWorld = traveller.method_37908() == anchor.method_37908();
        // Distances are compared squared, so 64 blocks becomes 4096. Example: a forced CALL within
        // 30 blocks in one world gives flags 1 | 2 | 16 = 19.
        boolean thread = sameWorld && traveller.method_19538().method_1025(anchor.method_19538()) <= 64.0 * 64.0;
        // 1 = thread, 2 = forced, 16 = call
        int flags = (thread ? 1 : 0) | (r.force ? 2 : 0) | (r.mode == Mode.CALL ? 16 : 0);

        class_243 tp = traveller.method_19538();
        class_243 ap = anchor.method_19538();
        VisitFx.Msg m = new VisitFx.Msg(0, r.id, r.origin, r.ticks, flags,
                traveller.method_5628(), anchor.method_5628(),
                dim(traveller), dim(anchor),
                tp.field_1352, tp.field_1351, tp.field_1350, ap.field_1352, ap.field_1351, ap.field_1350);

        Set<class_3222> to = VisitFx.audience(traveller.method_51469(), tp, traveller, anchor);
        // Both ends' audiences go into one Set, so a player near both receives the message once.
        to.addAll(VisitFx.audience(anchor.method_51469(), ap, traveller, anchor));
        VisitFx.send(to, m);
    }

    /**
     * Arrival and departure use different sounds, volumes and pitches. Errors are swallowed so a
     * sound failure cannot stop a rite.
     */
    private static void sound(class_3218 world, class_243 at, boolean arrive) {
        try {
            if (arrive) {
                world.method_43128((class_1657) null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_14879,
                        class_3419.field_15248, 0.5f, 0.8f);
            } else {
                world.method_43128((class_1657) null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_14703,
                        class_3419.field_15248, 0.35f, 1.4f);
            }
        } catch (RuntimeException ignored) {
            // Sounds are best effort.
        }
    }

    // ------------------------------------------------------------------ the tick

    static void tick(MinecraftServer server) {
        // Skips the tick counter read and the scans when nothing is waiting or open.
        if (REQUESTS.isEmpty() && RITES.isEmpty()) {
            return;
        }
        int now = server.method_3780();

        Iterator<Request> it = REQUESTS.iterator();
        while (it.hasNext()) {
            Request r = it.next();
            // Kept while expires is still ahead: expires 1600 stays at now 1599 and is dropped at
            // now 1600.
            if (r.expires > now) {
                continue;
            }
            it.remove();
            expired++;
            class_3222 from = resolve(server, r.from);
            class_3222 to = resolve(server, r.to);
            if (from != null) {
                from.method_7353(VisitText.of("expired.from", VisitText.name(r.toName)), false);
            }
            if (to != null) {
                to.method_7353(VisitText.of("expired.to", VisitText.name(r.fromName)), false);
            }
        }

        // Stepping a copy lets step remove the rite from RITES through breakRite or complete.
        for (Rite r : new ArrayList<>(RITES)) {
            step(server, r, now);
        }
    }

    /**
     * The checks run in order: either side leaving, world change, mount change, damage, movement,
     * then completion. So a traveller hurt or moved on the final tick breaks the rite instead of
     * arriving.
     */
    private static void step(MinecraftServer server, Rite r, int now) {
        class_3222 traveller = resolve(server, r.traveller);
        class_3222 anchor = resolve(server, r.anchor);

        if (!alive(traveller)) {
            breakRite(server, r, Why.LEFT, r.travellerName);
            return;
        }
        if (!alive(anchor)) {
            breakRite(server, r, Why.LEFT, r.anchorName);
            return;
        }
        if (!traveller.method_37908().method_27983().method_29177().equals(r.startWorld)) {
            breakRite(server, r, Why.WORLD, r.travellerName);
            return;
        }
        int vehicle = traveller.method_5765() ? traveller.method_5854().method_5628() : -1;
        // -1 on both sides means the traveller still rides nothing; mounting, dismounting or
        // changing vehicles all break.
        if (vehicle != r.vehicleId) {
            breakRite(server, r, Why.MOUNT, r.travellerName);
            return;
        }

        // Any loss of health or absorption since the last tick breaks the channel.
        float health = traveller.method_6032() + traveller.method_6067();
        // The 0.001 tolerance ignores float noise. Dropping from 20 to 18 breaks, while healing
        // from 18 to 20 only raises the baseline for the next tick.
        if (health < r.health - 0.001f) {
            breakRite(server, r, Why.HURT, r.travellerName);
            return;
        }
        r.health = health;

        // Moving more than 0.4 blocks from the start breaks the channel.
        if (traveller.method_19538().method_1025(r.startPos) > 0.4 * 0.4) {
            breakRite(server, r, Why.MOVED, r.travellerName);
            return;
        }

        if (now >= r.end) {
            complete(server, r, traveller, anchor, now);
            return;
        }

        // Example: end 1600 and now 1560 leave 40 ticks, so the countdown shows 2 on that tick and
        // stays unchanged on the ticks between.
        int left = r.end - now;
        if (left % 20 == 0) {
            traveller.method_7353(VisitText.of("hold", left / 20), true);
            anchor.method_7353(VisitText.of("hold.other", VisitText.name(r.travellerName), left / 20), true);
        }
    }

    /**
     * Unforced rites are rechecked for dimensions at arrival, since either side may have moved
     * worlds. With no free spot near the anchor, the rite breaks naming the anchor.
     */
    private static void complete(MinecraftServer server, Rite r, class_3222 traveller,
            class_3222 anchor, int now) {
        if (!Visit.CONFIG.crossDimension && !r.force && traveller.method_37908() != anchor.method_37908()) {
            breakRite(server, r, Why.XDIM, "");
            return;
        }

        class_3218 world = anchor.method_51469();
        class_243 spot = VisitSpot.find(world, traveller, anchor.method_19538(), anchor.method_36454());
        if (spot == null) {
            breakRite(server, r, Why.NOSPOT, r.anchorName);
            return;
        }

        // The channel is closed before the traveller is moved.
        RITES.remove(r);

        // The departure position, dimension and world are read before the move, because the move
        // changes all three.
        class_243 from = traveller.method_19538();
        String fromDim = dim(traveller);
        class_3218 fromWorld = traveller.method_51469();
        double dx = anchor.method_23317() - spot.field_1352;
        double dz = anchor.method_23321() - spot.field_1350;
        // Face the anchor on arrival.
        float yaw = class_3532.method_15393((float) Math.toDegrees(Math.atan2(-dx, dz)));

        traveller.method_5848();
        traveller.method_14251(world, spot.field_1352, spot.field_1351, spot.field_1350, yaw, 0f);
        traveller.method_18799(class_243.field_1353);
        traveller.field_6037 = true;
        traveller.field_6017 = 0f;

        // The cooldown lands on the requester, not the traveller. Example: cooldownSeconds 60 at
        // now 5000 ends at 6200. Forced visits set none.
        if (!r.force) {
            COOLDOWN.put(r.requester, now + Visit.CONFIG.cooldownSeconds * 20);
        }
        completed++;
        sound(world, spot, true);
        traveller.method_7353(VisitText.of("arrive", VisitText.name(r.anchorName)), false);
        anchor.method_7353(VisitText.of("arrive.other", VisitText.name(r.travellerName)), false);

        // In one dimension a single message (4 = depart, 8 = arrive) goes to both ends. Across
        // dimensions each end gets its own half.
        String toDim = dim(traveller);
        int flags = r.force ? 2 : 0;
        if (fromDim.equals(toDim)) {
            VisitFx.Msg m = new VisitFx.Msg(1, r.id, r.origin, 0,
                    flags | 4 | 8,
                    traveller.method_5628(), anchor.method_5628(), fromDim, toDim,
                    from.field_1352, from.field_1351, from.field_1350, spot.field_1352, spot.field_1351, spot.field_1350);
            Set<class_3222> to = VisitFx.audience(fromWorld, from, traveller, anchor);
            to.addAll(VisitFx.audience(world, spot, traveller, anchor));
            VisitFx.send(to, m);
        } else {
            // The departure half goes only to the audience at the old position, with no traveller
            // or anchor passed in.
            VisitFx.send(VisitFx.audience(fromWorld, from), new VisitFx.Msg(1, r.id, r.origin, 0,
                    flags | 4, traveller.method_5628(), anchor.method_5628(), fromDim, toDim,
                    from.field_1352, from.field_1351, from.field_1350, spot.field_1352, spot.field_1351, spot.field_1350));
            VisitFx.send(VisitFx.audience(world, spot, traveller, anchor), new VisitFx.Msg(1, r.id,
                    r.origin, 0, flags | 8, traveller.method_5628(), anchor.method_5628(),
                    fromDim, toDim, from.field_1352, from.field_1351, from.field_1350,
                    spot.field_1352, spot.field_1351, spot.field_1350));
        }
    }

    /**
     * Returns early when the rite is already gone, so repeated breaks for one rite only count and
     * notify once. The who name fills the broke line.
     */
    static void breakRite(MinecraftServer server, Rite r, Why why, String who) {
        if (!RITES.remove(r)) {
            return;
        }
        broken++;
        lastWhy = why;
        class_3222 traveller = resolve(server, r.traveller);
        class_3222 anchor = resolve(server, r.anchor);

        // SEALED and XDIM use fixed lines; every other reason names who caused it.
        class_2561 line = why == Why.SEALED ? VisitText.of("broke.sealed")
                : why == Why.XDIM ? VisitText.of("broke.xdim") : VisitText.of("broke." + why.key, VisitText.name(who));
        if (traveller != null) {
            traveller.method_7353(line, false);
            // The empty line replaces the countdown text so it does not linger after the break.
            traveller.method_7353(class_2561.method_43473(), true);
        }
        if (anchor != null) {
            anchor.method_7353(line, false);
            anchor.method_7353(class_2561.method_43473(), true);
        }

        // Either remaining player supplies a fallback world when the starting world cannot be
        // found; with neither online, no sound or effect is sent.
        class_3222 at = traveller != null ? traveller : anchor;
        if (at != null && r.startPos != null) {
            class_3218 startWorld = worldOf(server, r.startWorld);
            if (startWorld == null) {
                startWorld = at.method_51469();
            }
            try {
                startWorld.method_43128((class_1657) null, r.startPos.field_1352, r.startPos.field_1351,
                        r.startPos.field_1350, class_3417.field_15102, class_3419.field_15248, 0.4f, 1.2f);
            } catch (RuntimeException ignored) {
                // Sounds are best effort.
            }
            // Break effect from the starting point towards the anchor, or in place without one.
            VisitFx.Msg m = new VisitFx.Msg(2, r.id, r.origin, 0, r.force ? 2 : 0,
                    traveller != null ? traveller.method_5628() : -1, anchor != null ? anchor.method_5628() : -1,
                    r.startWorld.toString(), anchor != null ? dim(anchor) : r.startWorld.toString(),
                    r.startPos.field_1352, r.startPos.field_1351, r.startPos.field_1350,
                    anchor != null ? anchor.method_23317() : r.startPos.field_1352,
                    anchor != null ? anchor.method_23318() : r.startPos.field_1351,
                    anchor != null ? anchor.method_23321() : r.startPos.field_1350);
            Set<class_3222> to = VisitFx.audience(startWorld, r.startPos, traveller, anchor);
            VisitFx.send(to, m);
        }
    }

    /**
     * Looks the world up by its identifier; a null identifier or an unknown world gives null.
     */
    private static class_3218 worldOf(MinecraftServer server, class_2960 id) {
        return id == null ? null : server.method_3847(class_5321.method_29179(class_7924.field_41223, id));
    }

    /**
     * Runs on disconnect. Each request touching the player is dropped in either direction, and the
     * other side is told, naming the leaving player. Every rite they are in breaks with LEFT.
     */
    private static void left(class_3222 p) {
        MinecraftServer server = p.method_5682();
        UUID id = p.method_5667();
        for (Request r : new ArrayList<>(REQUESTS)) {
            if (r.from.equals(id) || r.to.equals(id)) {
                REQUESTS.remove(r);
                UUID other = r.from.equals(id) ? r.to : r.from;
                class_3222 otherPlayer = resolve(server, other);
                if (otherPlayer != null) {
                    otherPlayer.method_7353(VisitText.of("gone", VisitText.name(name(p))), false);
                }
            }
        }
        for (Rite r : new ArrayList<>(RITES)) {
            if (r.traveller.equals(id) || r.anchor.equals(id)) {
                breakRite(server, r, Why.LEFT, name(p));
            }
        }
    }

    // ------------------------------------------------------------------ test seams

    public static int waitingForTests(UUID to) {
        int n = 0;
        for (Request r : REQUESTS) {
            if (r.to.equals(to)) {
                n++;
            }
        }
        return n;
    }

    public static int sentForTests(UUID from) {
        int n = 0;
        for (Request r : REQUESTS) {
            if (r.from.equals(from)) {
                n++;
            }
        }
        return n;
    }

    public static int pendingTotalForTests() {
        return REQUESTS.size();
    }

    public static int ritesForTests() {
        return RITES.size();
    }

    public static boolean ritePendingForTests(UUID traveller) {
        for (Rite r : RITES) {
            if (r.traveller.equals(traveller)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A one-line summary of the rite this player travels in, or "none".
     */
    public static String riteForTests(UUID traveller) {
        for (Rite r : RITES) {
            if (r.traveller.equals(traveller)) {
                return "id=" + r.id + " ticks=" + r.ticks + " origin=" + r.origin + " mode=" + r.mode
                        + " force=" + r.force;
            }
        }
        return "none";
    }

    public static int cooldownLeftForTests(MinecraftServer server, UUID id) {
        return cooldownLeft(id, server.method_3780());
    }

    /**
     * Unlike clearAll, this also resets lastOutcome and lastWhy but keeps test players. Neither
     * touches serial or the counters.
     */
    public static void resetForTests() {
        REQUESTS.clear();
        RITES.clear();
        COOLDOWN.clear();
        LAST_ASK.clear();
        lastOutcome = null;
        lastWhy = null;
    }

    /**
     * Clears both the cooldown and the rate window, so the player can ask again at once.
     */
    public static void clearCooldownForTests(UUID id) {
        COOLDOWN.remove(id);
        LAST_ASK.remove(id);
    }

    public static class_2338 posForTests(class_243 v) {
        return class_2338.method_49638(v);
    }
}
