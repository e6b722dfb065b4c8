package dev.prince.grimwake.geo;

import dev.prince.grimwake.Capacity;
import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.WolfForms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TreeSet;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Decides what each player wears and tells the player and everyone tracking them whenever it changes.
 * Each player is reassessed every {@link #EVERY} ticks, or on the next tick after being marked dirty.
 */
public final class Accessories {
    /**
     * Only static members; this class is never instantiated.
     */
    private Accessories() {}

    /** Reassess each player this often, in ticks. */
    public static final int EVERY = 5;

    /** Minimum ticks between two events of the same kind, per player. */
    public static final int EVENT_GAP = 5;

    /** Events only go to watchers within this many blocks. */
    public static final int EVENT_RANGE = 64;

    /** Time of day, in ticks, that counts as night. */
    public static final int NIGHT_START = 12542, NIGHT_END = 23460;

    /** What was last sent about someone. Kept so a watcher catching up gets the same answer as one already there. */
    private record Sent(int entityId, net.minecraft.class_5321<net.minecraft.class_1937> world, List<GeoNet.Worn> worn) {}

    /**
     * Keyed by player UUID. An entry exists only while a non-empty list was last sent, because
     * evaluate removes it when nothing is wanted.
     */
    private static final Map<UUID, Sent> SENT = new HashMap<>();
    /**
     * Per player, the tick of the last event of each kind, indexed by kind, so kind must be 0 to
     * 2.
     */
    private static final Map<UUID, long[]> LAST_EVENT = new HashMap<>();

    /** Worn-affecting state changed and has not been evaluated since. Drained at the end of each tick. */
    private static final Set<UUID> DIRTY = new HashSet<>();
    /**
     * Unseeded, so event seeds differ from run to run.
     */
    private static final SplittableRandom SEEDS = new SplittableRandom();

    /**
     * Only ever incremented, never reset, not even on SERVER_STOPPED.
     */
    private static long ticks;

    // evidence
    private static int snapshots, events, lastAudience;
    /**
     * Written on every send and read only by the ForTests getters.
     */
    private static String lastSnapshot = "none", lastEvent = "none";

    private static boolean initialized;

    static void init() {
        // Each listener must be registered once, or every snapshot and event would go out more
        // than once.
        if (initialized) return;
        initialized = true;

        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK
                .register(Accessories::tick);

        // A watcher that starts tracking someone gets the last snapshot sent about them.
        EntityTrackingEvents.START_TRACKING.register((tracked, player) -> {
            // Only players carry accessories. Other tracked entities get nothing.
            if (tracked instanceof class_3222 owner) {
                Sent sent = SENT.get(owner.method_5667());
                // Only a snapshot sent about this same entity; nothing sent yet means nothing worn.
                if (sent != null && sent.entityId() == owner.method_5628())
                    send(player, GeoNet.write(new GeoNet.Snapshot(
                            owner.method_5628(), owner.method_5667(), sent.worn())));
            }
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Evaluated on the first tick after joining instead of waiting for the staggered turn.
            DIRTY.add(handler.field_14140.method_5667());
            // Put the player's toggle tags on to match their saved preferences.
            syncTags(handler.field_14140);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // A rejoin then starts with nothing sent and fresh event timers.
            SENT.remove(handler.field_14140.method_5667());
            LAST_EVENT.remove(handler.field_14140.method_5667());
            DIRTY.remove(handler.field_14140.method_5667());
        });

        // A fresh body is a fresh entity. Without this, the old id is still in [SENT] and the
        // next evaluation could see nothing changed.
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN
                .register((oldPlayer, newPlayer, alive) -> {
                    // With the entry gone, every layer in the next snapshot counts as new and
                    // carries flag 1.
                    SENT.remove(newPlayer.method_5667());
                    DIRTY.add(newPlayer.method_5667());
                });
        net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD
                .register((player, origin, destination) -> {
                    // The world key would differ anyway. Dropping the entry also marks every layer
                    // as new with flag 1.
                    SENT.remove(player.method_5667());
                    DIRTY.add(player.method_5667());
                });
        // These maps are static, so they outlive a stopped server and are emptied here.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> { SENT.clear(); LAST_EVENT.clear(); DIRTY.clear(); });

        // Kind 0 is also what ownSwing reads as the time of the player's last swing.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (!world.method_8608() && player instanceof class_3222 sp)
                event(sp, 0);
            return class_1269.field_5811;
        });

        // Damage to the player fires event 1, unless it follows their own swing closely enough
        // to count as part of it; those are only counted.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof class_3222 target && amount > 0f && target.field_6008 <= 10) {
                if (ownSwing(target, source)) swingDamage++;
                else event(target, 1);
            }
            // Always true, so this listener never blocks damage.
            return true;
        });
    }

    private static void tick(MinecraftServer server) {
        // Incremented before use, so the first tick seen is 1.
        ticks++;
        // A player with entity id 7 is evaluated on ticks 3, 8, 13 and so on. DIRTY.remove runs
        // first, so a dirty mark is used up even if evaluate then throws.
        for (class_3222 player : server.method_3760().method_14571()) {
            // Staggered by entity id so twenty players do not all spend the same tick.
            if (!DIRTY.remove(player.method_5667()) && (ticks + player.method_5628()) % EVERY != 0)
                continue;
            try {
                // A failure is logged and the loop goes on with the remaining players.
                evaluate(player);
            } catch (RuntimeException | LinkageError e) {
                org.slf4j.LoggerFactory.getLogger("Grimwake").warn(
                        "accessory check failed for " + player.method_5820(), e);
            }
        }
    }

    /** Server-side: resolve what they should wear, send only changes. Also removes. */
    static void evaluate(class_3222 player) {
        List<GeoNet.Worn> wanted = wanted(player);
        Sent was = SENT.get(player.method_5667());

        // A player who wears nothing and was sent nothing costs no traffic.
        if (wanted.isEmpty() && was == null) return;
        // The list comparison is order-sensitive. A new entity id or world forces a resend even
        // with the same layers.
        if (was != null && was.entityId() == player.method_5628()
                && was.world() == player.method_37908().method_27983()
                && was.worn().equals(wanted))
            return;

        // A layer that was already on and has just gained flag 2 fires event 2.
        boolean landing = false;
        java.util.ArrayList<GeoNet.Worn> stamped = new java.util.ArrayList<>(wanted.size());
        // Lists hold at most eight layers, so the nested scan stays small. If ids repeat, the last
        // match wins.
        for (GeoNet.Worn w : wanted) {
            GeoNet.Worn before = null;
            if (was != null) for (GeoNet.Worn b : was.worn()) if (b.id().equals(w.id())) before = b;
            if (before != null && (w.flags() & 2) != 0
                    && (before.flags() & 2) == 0)
                landing = true;
            // Flag 1 marks a layer the client has not had before. It is only on what is sent,
            // not on what is stored, so it takes no part in the change check above.
            stamped.add(before == null
                    ? new GeoNet.Worn(w.id(), w.variant(), w.color(), w.flags() | 1)
                    : w);
        }

        // An empty list is still broadcast so clients take the layers off, but nothing is stored.
        // The next empty result then hits the early return.
        if (wanted.isEmpty()) SENT.remove(player.method_5667());
        else SENT.put(player.method_5667(), new Sent(
                player.method_5628(), player.method_37908().method_27983(), wanted));

        // A range of -1 means no distance limit, so every tracker gets the snapshot.
        broadcast(player, GeoNet.ACCESSORIES,
                GeoNet.write(new GeoNet.Snapshot(player.method_5628(), player.method_5667(), stamped)),
                -1);
        lastSnapshot = GeoNet.describe(new GeoNet.Snapshot(player.method_5628(), player.method_5667(), stamped));
        snapshots++;

        // Fired after SENT is updated, because event returns early when SENT holds nothing worn.
        if (landing) event(player, 2);
    }

    /**
     * Everything this player is entitled to show right now, in the configured order, at most eight.
     * Origin, time of day and the player's own toggles are all checked here on the server.
     */
    static List<GeoNet.Worn> wanted(class_3222 player) {
        // Returning empty here makes evaluate send a removal if something was on.
        if (!player.method_5805() || player.method_7325()
                || player.method_5682() == null) return List.of();
        // Allocated only once a layer qualifies. The list is stored in SENT as is.
        List<GeoNet.Worn> out = null;
        // GeoModels order sets priority. Once eight layers are taken, later accessories are
        // dropped.
        for (GeoModels.Accessory accessory : GeoModels.accessories()) {
            if (!originMatches(player, accessory.origin())) continue;
            if (!timeMatches(player.method_51469(), accessory.when())) continue;
            if (!shown(player, accessory.toggle())) continue;
            // A crash resolving this is not a reason to take down the layers that resolve fine.
            int flags = 0;
            // After this, 0x80 skips the layer and the mask keeps only 0x02 to 0x40. For example,
            // 0x47 becomes 0x46.
            try {
                if (accessory.flags() != null) flags = accessory.flags().applyAsInt(player);
            } catch (RuntimeException ignored) {}
            // Bit 0x80 hides the layer entirely.
            if ((flags & 0x80) != 0) continue;
            // Bit 1 is set by evaluate alone, and 0x80 never rides along.
            flags &= 0x7e;
            int color = 0;
            try {
                // The top byte is dropped, so 0xFF112233 becomes 0x112233.
                if (accessory.color() != null)
                    color = accessory.color().applyAsInt(player) & 0xFFFFFF;
            } catch (RuntimeException ignored) {}
            if (out == null) out = new java.util.ArrayList<>();
            // Variant is always 0 here.
            out.add(new GeoNet.Worn(accessory.id(), 0, color, flags));
            if (out.size() >= 8) break;
        }
        return out == null ? List.of() : out;
    }

    /**
     * True when no origin is required, or the player has a confirmed, unpaused character of that
     * origin and neither a wolf form nor a disabled origin is in the way.
     */
    public static boolean originMatches(class_3222 player, String origin) {
        if (origin == null || origin.isEmpty()) return true;
        if (WolfForms.active(player)
                || Capacity.originDisabled(player))
            return false;
        var store = CharacterStore.get(player.method_5682());
        var c = store.player(player.method_5667());
        return c.confirmed && !c.paused && origin.equals(c.origin);
    }

    public static boolean timeMatches(net.minecraft.class_3218 world, GeoModels.When when) {
        return switch (when) {
            case ALWAYS -> true;
            case NIGHT -> night(world);
            case DAY -> !night(world);
        };
    }

    public static boolean night(net.minecraft.class_3218 world) {
        // A fixed time from the dimension wins over the world clock.
        long time = world.method_8597().comp_641().orElse(world.method_8532()) % 24000L;
        // Java's remainder keeps the sign, so -100 becomes 23900, which is not night. Night covers
        // 12542 up to but not including 23460.
        if (time < 0) time += 24000L;
        return time >= NIGHT_START && time < NIGHT_END;
    }

    /**
     * Whether this damage belongs to the player's own swing: no other direct attacker, and a
     * swing event from them within the last four ticks.
     */
    static boolean ownSwing(class_3222 player, net.minecraft.class_1282 source) {
        class_1297 attacker = source.method_5529();
        if (attacker != null && attacker != player) return false;
        long[] last = LAST_EVENT.get(player.method_5667());
        // Kind 0 is only updated when the player wears something and the gap has passed. With
        // nothing worn, no damage counts as a swing. A swing at tick 100 covers damage up to tick
        // 104.
        return last != null && ticks - last[0] <= 4;
    }

    /** Damage counted as part of the player's own swing instead of firing a hurt event. */
    private static int swingDamage;

    /** Throttled per kind, because two swings a tick do not need two flaps. */
    static void event(class_3222 player, int kind) {
        Sent sent = SENT.get(player.method_5667());
        // Nothing worn means no event and no timer update.
        if (sent == null || sent.worn().isEmpty()) return;
        // Starting at -99 lets the first event of each kind pass the gap check even on early
        // ticks.
        long[] last = LAST_EVENT.computeIfAbsent(player.method_5667(),
                k -> new long[] { -99L, -99L, -99L });
        // If the last event was at tick 100, tick 104 is dropped and tick 105 goes out.
        if (ticks - last[kind] < EVENT_GAP) return;
        last[kind] = ticks;

        // The seed is in 0 to 2^30 - 1.
        GeoNet.Event event = new GeoNet.Event(player.method_5628(), kind, SEEDS.nextInt(1073741824));
        // Ranged, unlike the snapshot.
        broadcast(player, GeoNet.ACCESSORY_EVENT, GeoNet.write(event), EVENT_RANGE);
        lastEvent = GeoNet.describe(event);
        events++;
    }

    private static void broadcast(class_3222 author, net.minecraft.class_2960 channel,
                                  class_2540 payload, int rangeBlocks) {
        // The payload is always released in finally, so callers must not use it afterwards. Each
        // recipient gets its own copy.
        try {
            // Themselves first, then everyone tracking them, each with a copy of the same buffer.
            int sent = 0;
            if (ServerPlayNetworking.canSend(author, channel)) {
                ServerPlayNetworking.send(author, channel, PacketByteBufs.copy(payload));
                sent++;
            }
            for (class_3222 watcher : PlayerLookup.tracking(author)) {
                // The author was already handled above.
                if (watcher == author) continue;
                // Compared against the range squared, so 64 becomes 4096.
                if (rangeBlocks > 0 && watcher.method_5858(author) > rangeBlocks * rangeBlocks) continue;
                if (ServerPlayNetworking.canSend(watcher, channel)) {
                    ServerPlayNetworking.send(watcher, channel, PacketByteBufs.copy(payload));
                    sent++;
                }
            }
            // Includes the author when the author could receive it.
            lastAudience = sent;
        } finally {
            payload.release();
        }
    }

    /** A snapshot to one player. The given buffer is released here. */
    private static void send(class_3222 player, class_2540 payload) {
        try {
            if (ServerPlayNetworking.canSend(player, GeoNet.ACCESSORIES))
                ServerPlayNetworking.send(player, GeoNet.ACCESSORIES, PacketByteBufs.copy(payload));
        } finally {
            payload.release();
        }
    }

    // Per-player opt-out: only the toggles a player turned off are stored.

    public static boolean shown(class_3222 player, String toggle) {
        Set<String> off = Prefs.get(player.method_5682()).off.get(player.method_5667());
        return off == null || !off.contains(toggle);
    }

    public static void set(class_3222 player, String toggle, boolean wear) {
        var prefs = Prefs.get(player.method_5682());
        Set<String> off = prefs.off.computeIfAbsent(player.method_5667(), k -> new TreeSet<>());
        // changed is false when the toggle was already in that state, so method_80 runs only on a
        // real change.
        boolean changed = wear ? off.remove(toggle) : off.add(toggle);
        // Empty sets are dropped, so saved data lists only players with something off.
        if (off.isEmpty()) prefs.off.remove(player.method_5667());
        if (changed) prefs.method_80();
        // The preference is also mirrored as a tag on the player.
        syncTags(player);
        // Applied at once instead of waiting for the next staggered turn.
        evaluate(player);
    }

    /** The tag for a toggle. One tag per toggle, present meaning hidden. */
    public static String tag(String toggle) { return "grimwake.accessory." + toggle + "_off"; }

    /** Put the player's tags on, or take them off, to match what they asked for. */
    static void syncTags(class_3222 player) {
        for (String toggle : GeoModels.toggles()) {
            if (shown(player, toggle)) player.method_5738(tag(toggle));
            else player.method_5780(tag(toggle));
        }
    }

    /** What each player opted out of, saved with the overworld. */
    public static final class Prefs extends class_18 {
        final Map<UUID, Set<String>> off = new HashMap<>();

        public static Prefs get(MinecraftServer server) {
            return server.method_30002().method_17983().method_17924(Prefs::read, Prefs::new,
                    "grimwake_accessories");
        }

        static Prefs read(class_2487 tag) {
            Prefs prefs = new Prefs();
            class_2487 off = tag.method_10562("off");
            for (String key : off.method_10541()) {
                try {
                    UUID id = UUID.fromString(key);
                    TreeSet<String> set = new TreeSet<>();
                    for (net.minecraft.class_2520 entry : off.method_10554(key, 8))
                        set.add(entry.method_10714());
                    // Empty lists are not kept, matching set.
                    if (!set.isEmpty()) prefs.off.put(id, set);
                } catch (IllegalArgumentException ignored) {
                    // A key that is not a uuid is skipped.
                }
            }
            return prefs;
        }

        @Override
        public class_2487 method_75(class_2487 tag) {
            class_2487 off = new class_2487();
            for (var entry : this.off.entrySet()) {
                var list = new net.minecraft.class_2499();
                for (String toggle : entry.getValue()) list.add(net.minecraft.class_2519.method_23256(toggle));
                // UUID.toString here is parsed back by UUID.fromString in read. TreeSet keeps the
                // saved list sorted.
                off.method_10566(entry.getKey().toString(), list);
            }
            tag.method_10566("off", off);
            return tag;
        }
    }

    // --- Evidence for tests ---

    /** What the server is letting this player wear right now, or {@code "none"}. */
    public static String wornForTests(class_3222 player) {
        Sent sent = SENT.get(player.method_5667());
        return sent == null || sent.worn().isEmpty() ? "none"
                : sent.worn().stream().map(w -> w.id() + " flags " + w.flags()).toList().toString();
    }

    /** The packet this player is carrying, written and decoded where the wire would put it. */
    public static String snapshotForTests(class_3222 player) {
        Sent sent = SENT.get(player.method_5667());
        if (sent == null) return "nothing sent (shows nothing)";
        // Rebuilt from the stored list, so it lacks the flag 1 stamps from the last broadcast.
        class_2540 buf = GeoNet.write(new GeoNet.Snapshot(
                player.method_5628(), player.method_5667(), sent.worn()));
        try {
            int bytes = buf.readableBytes();
            return bytes + " bytes: " + GeoNet.describe(GeoNet.readSnapshot(buf));
        } finally {
            buf.release();
        }
    }

    public static String lastSnapshotForTests() { return lastSnapshot + " (to " + lastAudience + " players)"; }
    public static String lastEventForTests() { return lastEvent; }
    public static int snapshotsForTests() { return snapshots; }
    public static int eventsForTests() { return events; }
    public static int swingDamageForTests() { return swingDamage; }

    /** Players tracking this player. */
    public static int trackersForTests(class_3222 player) {
        return PlayerLookup.tracking(player).size();
    }

    /**
     * Whether the toggle is off after the preferences are written to nbt and read back, plus the nbt.
     */
    public static String prefsRoundTripForTests(class_3222 player, String toggle) {
        var prefs = Prefs.get(player.method_5682());
        class_2487 tag = prefs.method_75(new class_2487());
        Prefs loaded = Prefs.read(tag.method_10553());
        Set<String> off = loaded.off.get(player.method_5667());
        return (off != null && off.contains(toggle) ? "off" : "on") + " | saved nbt " + tag;
    }

    /**
     * Acts as a rejoin: forgets what was sent, marks the player [DIRTY] and puts their tags back on.
     */
    public static void rejoinForTests(class_3222 player) {
        SENT.remove(player.method_5667());
        DIRTY.add(player.method_5667());
        syncTags(player);
    }
}
