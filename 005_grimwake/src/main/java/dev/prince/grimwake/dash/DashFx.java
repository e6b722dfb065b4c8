/*
 * Registers, at mod initialization, a command that plays a named effect and one that throws
 * entities away from an attacker, plus a server-tick handler and a stop handler that share the
 * static HOLDS map. The play path looks a kind up in KINDS, writes one packet and sends a copy to
 * each in-range player who can receive PACKET, counting sends per kind in SENT. The impact path
 * computes a push per living target and either applies it at once or stores it in HOLDS with a
 * tick count. tickHolds then counts each held entry down, re-freezing it until it reaches zero and
 * launches.
 */
package dev.prince.grimwake.dash;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

/** The FX wire: a power runs once, on the server, and every nearby client that can receive
    the packet gets the kind id, owner, position, rotation, power and a random seed. Also
    registers a debug command that plays an effect or throws entities. */
public final class DashFx implements ModInitializer {

    /**
     * Channel id checked with canSend and used for every send in play.
     */
    public static final class_2960 PACKET = new class_2960("grimwake_reborn", "dash_fx");

    // Append-only: the index of each kind is what crosses the wire.
    public static final List<String> KINDS = List.of(
            "candle_rush", "candle_impact", "candle_wake",
            "boar_charge", "boar_impact", "boar_slam",
            "lance", "bolt_hit", "seed_pop",
            "familiar_summon", "familiar_spit",
            "shell_up", "shell_break", "cage_up", "cage_end", "sticky_burst",
            "rite_start", "rite_strike", "rite_hit", "melt", "rekindle");

    /**
     * Each constant must equal the position of its name in KINDS, since that index is what play
     * writes.
     */
    public static final int CANDLE_RUSH = 0, CANDLE_IMPACT = 1, CANDLE_WAKE = 2;
    public static final int BOAR_CHARGE = 3, BOAR_IMPACT = 4, BOAR_SLAM = 5;
    public static final int LANCE = 6;
    public static final int BOLT_HIT = 7;
    public static final int SEED_POP = 8;
    public static final int FAMILIAR_SUMMON = 9;
    public static final int FAMILIAR_SPIT = 10;
    public static final int SHELL_UP = 11;
    public static final int SHELL_BREAK = 12;
    public static final int CAGE_UP = 13;
    public static final int CAGE_END = 14;
    public static final int STICKY_BURST = 15;
    public static final int RITE_START = 16;
    public static final int RITE_STRIKE = 17;
    public static final int RITE_HIT = 18;
    public static final int MELT = 19;
    public static final int REKINDLE = 20;

    // Viewer radius in blocks; compared squared against the viewer's distance.
    private static final double RANGE = 64;
    /**
     * One counter per kind index, sized from KINDS so every valid index has a slot.
     */
    private static final int[] SENT = new int[KINDS.size()];

    @Override
    public void onInitialize() {
        // Kind is parsed as a word and power is limited to 0 to 4; without the owner argument the
        // owner is the command source's own method_9228 result.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(class_2170.method_9247("grimwake_dashfx")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("play")
                                .then(class_2170.method_9244("kind", StringArgumentType.word())
                                        .suggests((ctx, b) -> {
                                            // Offers every kind name so the play argument can be
                                            // completed from KINDS.
                                            for (String k : KINDS) b.suggest(k);
                                            return b.buildFuture();
                                        })
                                        .then(class_2170.method_9244("power",
                                                        FloatArgumentType.floatArg(0f, 4f))
                                                .executes(ctx -> play(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "kind"),
                                                        FloatArgumentType.getFloat(ctx, "power"),
                                                        ctx.getSource().method_9228()))
                                                .then(class_2170.method_9244("owner", class_2186.method_9309())
                                                        .executes(ctx -> play(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "kind"),
                                                                FloatArgumentType.getFloat(ctx, "power"),
                                                                class_2186.method_9313(ctx, "owner")))))))
                        // Throws targets away from the attacker, optionally after holding them in the air.
                        .then(class_2170.method_9247("impact")
                                .then(class_2170.method_9244("targets",
                                        class_2186.method_9306())
                                        .then(class_2170.method_9244("attacker", class_2186.method_9309())
                                                .then(class_2170.method_9244("hold",
                                                                IntegerArgumentType.integer(0, 10))
                                                        .then(class_2170.method_9244("strength",
                                                                        FloatArgumentType.floatArg(0f, 4f))
                                                                .then(class_2170.method_9244("lift",
                                                                        FloatArgumentType.floatArg(0f, 2f))
                                                                        .then(class_2170.method_9244("forward",
                                                                                        FloatArgumentType.floatArg(0f, 1f))
                                                                                .executes(ctx -> impact(
                                                                                        class_2186.method_9317(ctx, "targets"),
                                                                                        class_2186.method_9313(ctx, "attacker"),
                                                                                        IntegerArgumentType.getInteger(ctx, "hold"),
                                                                                        FloatArgumentType.getFloat(ctx, "strength"),
                                                                                        FloatArgumentType.getFloat(ctx, "lift"),
                                                                                        FloatArgumentType.getFloat(ctx, "forward"))))))))))));
        // Ticking at the end of each server tick is what counts holds down; without it held
        // targets would never be launched.
        ServerTickEvents.END_SERVER_TICK.register(DashFx::tickHolds);
        // Held entities do not outlive the server that holds them.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> HOLDS.clear());
    }

    /**
     * Returns the number of players sent to, or 0 for an unknown kind, in which case nothing is
     * written and SENT is untouched.
     */
    private static int play(class_2168 src, String kind, float power, class_1297 owner) {
        int id = KINDS.indexOf(kind);
        if (id < 0) return 0;
        class_243 pos = src.method_9222();
        class_241 rot = src.method_9210();
        class_3218 world = src.method_9225();

        // The write order is the packet layout: kind index, owner id or -1, three doubles of
        // position, two rotation floats, power, then an int seed from the world's method_8409
        // source.
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(id);
        buf.method_10804(owner == null ? -1 : owner.method_5628());
        buf.writeDouble(pos.field_1352);
        buf.writeDouble(pos.field_1351);
        buf.writeDouble(pos.field_1350);
        buf.writeFloat(rot.field_1342);
        buf.writeFloat(rot.field_1343);
        buf.writeFloat(power);
        buf.writeInt(world.method_8409().method_43054());

        // RANGE 64 gives a squared limit of 4096 for method_5707.
        int sent = 0;
        try {
            for (class_3222 p : world.method_18456()) {
                if (p.method_5707(pos) <= RANGE * RANGE && ServerPlayNetworking.canSend(p, PACKET)) {
                    // Each player gets a copy, so the original buffer stays intact for the next
                    // iteration and can be released once.
                    ServerPlayNetworking.send(p, PACKET, PacketByteBufs.copy(buf));
                    sent++;
                }
            }
        } finally {
            // Released in finally so the buffer is freed even if a send throws.
            buf.release();
        }
        // Counted once per play call even when no player was in range.
        SENT[id]++;
        return sent;
    }

    // ---------- impact: hold in the air, then toss ----------

    /** One held entity: ticks left frozen, and the push applied when they run out. */
    private static final class Hold {
        /**
         * Not final because tickHolds decrements it in place each tick.
         */
        int ticks;
        final class_243 push;
        Hold(int ticks, class_243 push) { this.ticks = ticks; this.push = push; }
    }

    /**
     * Keyed by identity, so each entity object has at most one pending hold.
     */
    private static final Map<class_1297, Hold> HOLDS = new IdentityHashMap<>();

    /**
     * holdsStarted counts every hold set, re-arms included; throwsDone counts only launches that
     * passed the minimum-push check.
     */
    private static int holdsStarted, throwsDone; // counters read by the test seams

    /**
     * Pushes living {@code targets} away from {@code attacker}, blending the away direction with
     * the attacker's horizontal facing by {@code forward}. If {@code hold} > 0 the targets are
     * frozen first and launched when the hold runs out. Each push is scaled by
     * {@code 1 - knockback resistance}. Returns the number of targets affected.
     */
    private static int impact(Collection<? extends class_1297> targets, class_1297 attacker,
                              int hold, float strength, float lift, float forward) {
        int n = 0;
        class_243 toward = attacker.method_5720(); // attacker's look vector
        // Middle component is zeroed; if the result's method_1027 is under 1e-6 the direction
        // falls back to (0, 0, 1).
        class_243 back = new class_243(toward.field_1352, 0, toward.field_1350);
        back = back.method_1027() < 1e-6 ? new class_243(0, 0, 1) : back.method_1029();
        for (class_1297 t : targets) {
            // Skips targets that are not class_1309, fail method_5805, are the attacker itself, or
            // report method_5765.
            if (!(t instanceof class_1309 living) || !t.method_5805() || t == attacker || t.method_5765()) continue;
            // Clamped to 0..1 so the factor 1 - resist stays in 0..1; at resist 1 the push is zero
            // and launch returns early.
            double resist = class_3532.method_15350(
                    living.method_26825(class_5134.field_23718), 0.0, 1.0);
            class_243 dir = new class_243(
                    t.method_23317() - attacker.method_23317(), 0,
                    t.method_23321() - attacker.method_23321());
            // A target nearly on top of the attacker has no usable away direction, so the facing
            // is used instead.
            dir = dir.method_1027() < 1e-4 ? back : dir.method_1029();
            // Blend the away direction with the attacker's facing.
            dir = dir.method_1021(1f - forward).method_1019(back.method_1021(forward));
            // Opposite inputs can cancel, for example forward 0.5 with the target directly behind,
            // so the facing is used again.
            dir = dir.method_1027() < 1e-6 ? back : dir.method_1029();
            // Example: strength 2, lift 1, resist 0.25 gives components dir.x × 1.5, 0.75 and
            // dir.z × 1.5.
            class_243 push = new class_243(
                    dir.field_1352 * strength * (1 - resist),
                    lift * (1 - resist),
                    dir.field_1350 * strength * (1 - resist));
            // The stronger-push check runs before the branch, so even an immediate launch uses a
            // stronger pending push.
            Hold prior = HOLDS.get(t);
            // A pending stronger push is kept over a weaker new one.
            if (prior != null && prior.push.method_1027() > push.method_1027()) push = prior.push;
            // Hold 0 launches now, but an existing entry in HOLDS stays and will still launch its
            // own push later.
            if (hold <= 0) {
                launch(t, push);
            } else {
                // Re-arm rather than stack: the longer of the two holds wins.
                HOLDS.put(t, new Hold(Math.max(hold, prior == null ? 0 : prior.ticks), push));
                freeze(t);
                holdsStarted++;
            }
            n++;
        }
        return n;
    }

    /**
     * Zeroes velocity so the entity hangs in place while held; reapplied every tick by tickHolds.
     */
    private static void freeze(class_1297 t) {
        t.method_18799(class_243.field_1353);
        t.field_6037 = true; // mark the velocity change for syncing
        t.field_6017 = 0f; // clear accumulated fall distance while held
    }

    private static void launch(class_1297 t, class_243 push) {
        // Pushes with method_1027 under 1e-6 are ignored and not counted.
        if (push.method_1027() < 1e-6) return;
        // Add to the live velocity: horizontal damped, downward motion dropped.
        class_243 now = t.method_18798();
        // Example: velocity (1, -0.5, 0) plus push (0.6, 0.4, 0) gives (0.9, 0.4, 0); x is damped
        // to 0.3 and the falling y is dropped.
        t.method_18800(now.field_1352 * 0.3 + push.field_1352,
                Math.max(now.field_1351, 0) + push.field_1351,
                now.field_1350 * 0.3 + push.field_1350);
        t.field_6037 = true;
        throwsDone++;
    }

    /**
     * Removal goes through the iterator because entries are dropped during iteration.
     */
    private static void tickHolds(MinecraftServer server) {
        if (HOLDS.isEmpty()) return;
        Iterator<Map.Entry<class_1297, Hold>> it = HOLDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1297, Hold> e = it.next();
            class_1297 t = e.getKey();
            Hold h = e.getValue();
            // Entities reporting method_31481 or failing method_5805 are dropped without
            // launching.
            if (t.method_31481() || !t.method_5805()) { it.remove(); continue; }
            // A hold of 3 set by impact stays frozen on the next two ticks and launches on the
            // third.
            if (--h.ticks > 0) { freeze(t); continue; }
            it.remove();
            launch(t, h.push);
        }
    }

    /** How many times {@code kind} has been sent on this server (the test seam). */
    public static int sentForTests(String kind) {
        // -1 marks an unknown kind, which is distinct from a kind that was never sent.
        int id = KINDS.indexOf(kind);
        return id < 0 ? -1 : SENT[id];
    }

    public static int holdsForTests() { return holdsStarted; }
    public static int throwsForTests() { return throwsDone; }
    public static boolean heldForTests(class_1297 t) { return HOLDS.containsKey(t); }
}
