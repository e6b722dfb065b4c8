/*
 * Shared helpers for the Hollow Harvest code: id-based sound and status-effect lookup with
 * fallbacks, enemy filtering and nearest-enemy search, player-owned damage sources, and effect
 * packets on the FX channel. Each packet starts with a kind byte (one of the SEED_TOSS to HEAD
 * constants), followed by whatever the caller's consumer writes. fx sends a packet to nearby
 * players and fxTo sends it to a single player. initializeHeadEvents registers, once, an attack
 * hook that sends HEAD_ATTACK, a tick task that reports menu anchors with HEAD_MENU_OPEN and
 * HEAD_MENU_CLOSED, and a disconnect hook that clears both per-player maps.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5575;
import net.minecraft.class_7923;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

public final class HollowHarvestKit {
    public static final class_2960 FX = new class_2960("grimwake_reborn", "hollow_kit_fx");
    public static final int SEED_TOSS = 1;
    public static final int SEED_STORM = 2;
    public static final int PATCH = 3;
    public static final int FACES = 4;
    public static final int JAW = 5;
    public static final int STAKE_BURST = 6;
    public static final int WISP = 7;
    public static final int MOTES = 8;
    public static final int HEAD = 9;
    public static final int HEAD_ATTACK = 0;
    public static final int HEAD_MENU_OPEN = 1;
    public static final int HEAD_MENU_CLOSED = 2;
    public static final double FX_RANGE = 48.0; // squared distance 2304
    public static final int MAX_IDS = 10;
    /**
     * World time of the last swing effect sent for each player, used to throttle HEAD_ATTACK
     * packets.
     */
    private static final Map<UUID, Long> LAST_SWING = new HashMap<>();

    /**
     * Last anchor sent to each player; having an entry means that player's client was last told a
     * menu is open.
     */
    private static final Map<UUID, class_243> MENU_SENT = new HashMap<>();
    /**
     * Runs for every online player. Players without an active origin always count as having no
     * menu, so any earlier open state is closed for them.
     */
    private static void menus(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            class_243 was = MENU_SENT.get(player.method_5667());
            // Anchor of the open menu, if any; only changes beyond 0.5 blocks are resent.
            class_243 anchor = null;
            if (HollowHarvestOrigin.active(player)) {
                WorldMenu menu = WorldMenus.get(player);
                if (menu != null && menu.isOpen()) anchor = menu.anchor();
                else if (HollowHarvestWorldMenu.isOpen(player) || HollowHarvestPumpkinControls.isOpen(player))
                    anchor = was != null ? was : player.method_33571()
                            .method_1019(player.method_5828(1f).method_1021(4.0));
            }
            if (anchor == null) {
                // A close packet is sent only once, when a previously sent anchor exists, and the
                // entry is dropped so later ticks stay silent.
                if (was != null) {
                    MENU_SENT.remove(player.method_5667());
                    fxTo(player, HEAD, out -> {
                        out.method_10804(player.method_5628()); out.writeByte(HEAD_MENU_CLOSED);
                    });
                }
                continue;
            }
            // The test is on squared distance: an anchor that moved 0.4 blocks (0.16) is not
            // resent, while one that moved 0.6 blocks (0.36) is.
            if (was != null && was.method_1025(anchor) <= 0.25) continue;
            // Copied into an effectively final local so the lambda below can capture it.
            class_243 at = anchor;
            MENU_SENT.put(player.method_5667(), at);
            fxTo(player, HEAD, out -> {
                // Open payload layout: the entity id as a var-int, the HEAD_MENU_OPEN byte, then
                // the anchor as three doubles.
                out.method_10804(player.method_5628()); out.writeByte(HEAD_MENU_OPEN); vec(out, at);
            });
        }
    }

    private static boolean headEvents;
    public static void initializeHeadEvents() {
        if (headEvents) return;
        headEvents = true;
        // Acts only on the server side and only for players whose origin is active; the same
        // result is returned on every path, whether or not an effect is sent.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (!world.method_8608() && player instanceof class_3222 serverPlayer
                    && HollowHarvestOrigin.active(serverPlayer)) {
                long now = serverPlayer.method_5682().method_30002().method_8510();
                Long last = LAST_SWING.get(serverPlayer.method_5667());
                // A stored time later than now, for example after the world clock goes back, also
                // lets the effect through, so the throttle cannot lock up.
                if (last == null || now - last >= 5L || now < last) { // at most one swing effect every 5 ticks
                    // Past 512 entries the whole map is cleared, which only resets throttling for
                    // everyone.
                    if (LAST_SWING.size() > 512) LAST_SWING.clear();
                    LAST_SWING.put(serverPlayer.method_5667(), now);
                    fx(serverPlayer.method_51469(), serverPlayer.method_19538(), HEAD, out -> {
                        out.method_10804(serverPlayer.method_5628());
                        out.writeByte(HEAD_ATTACK);
                    });
                }
            }
            return class_1269.field_5811;
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            LAST_SWING.remove(handler.field_14140.method_5667());
            MENU_SENT.remove(handler.field_14140.method_5667());
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The anchor check runs every 5 ticks.
            if (server.method_3780() % 5 == 0) menus(server); // share the authoritative anchor (menu or peek).
        });
    }

    public static class_3414 sound(String id, class_3414 fallback) {
        // An id that cannot be parsed gives null, and an id that is not in the sound registry
        // misses the lookup; both cases return the fallback.
        class_2960 key = class_2960.method_12829(id);
        return key == null ? fallback
                : class_7923.field_41172.method_17966(key).orElse(fallback);
    }

    public static void play(class_3218 world, class_243 at, String id, class_3414 fallback,
            float volume, float pitch) {
        // Does nothing when the world or position is null; the sound plays with no excluded
        // player, in the field_15248 category.
        if (world != null && at != null) world.method_43128(null, at.field_1352, at.field_1351,
                at.field_1350, sound(id, fallback), class_3419.field_15248, volume, pitch);
    }

    public static class_1291 effect(String id, class_1291 fallback) {
        // Same parse-then-lookup rule as sound, but against the status effect registry.
        class_2960 key = class_2960.method_12829(id);
        return key == null ? fallback
                : class_7923.field_41174.method_17966(key).orElse(fallback);
    }

    public static boolean enemy(class_3222 owner, class_1297 entity) {
        // An enemy must be a living, alive, not-removed non-player that implements class_1569. It
        // must have no host, effigy or scarecrow owner, and must pass
        // HollowHarvestArmory.eligibleEnemy with the false flag.
        return owner != null && entity instanceof class_1309 living
                && entity instanceof class_1569 && !(entity instanceof class_1657)
                && living.method_5805() && !living.method_31481()
                && HollowHarvestOrigin.hostOwner(entity) == null
                && HollowHarvestOrigin.effigyOwner(entity) == null
                && HollowHarvestRitualScarecrows.owner(entity) == null
                && HollowHarvestArmory.eligibleEnemy(owner, living, false);
    }

    public static List<class_1309> enemies(class_3222 owner, class_3218 world, class_243 center,
            double radius, int limit) {
        ArrayList<class_1309> found = new ArrayList<>();
        // Returns an empty list for a null owner or world, or when the owner is in a different
        // world.
        if (owner == null || world == null || owner.method_51469() != world) return found;
        // Searches the cube of half-width radius and keeps only entities within the sphere. The
        // search stops after limit * 2 matches (10 for limit 5); those are sorted nearest first by
        // squared distance and cut to limit.
        world.method_47575(class_5575.method_31795(class_1309.class),
                new class_238(center, center).method_1014(radius), e -> e.method_5707(center) <= radius * radius
                        && enemy(owner, e), found, Math.max(limit * 2, limit));
        found.sort(Comparator.comparingDouble(e -> e.method_5707(center)));
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    public static class_1282 hurt(class_3222 owner) {
        // Both sources pass the owner as the attacker and null as the direct source; they differ
        // only in damage type.
        return owner.method_48923().method_48797(class_8111.field_42329, null, owner);
    }

    public static class_1282 stake(class_3222 owner) {
        return owner.method_48923().method_48797(class_8111.field_42328, null, owner);
    }

    public static void vec(class_2540 out, class_243 vector) {
        // Writes x, y, z as doubles in that order; the receiving side must read them in the same
        // order.
        out.writeDouble(vector.field_1352); out.writeDouble(vector.field_1351);
        out.writeDouble(vector.field_1350);
    }

    public static void fx(class_3218 world, class_243 at, int kind, Consumer<class_2540> body) {
        // Single-point form: both distance checks use the same position.
        fx(world, at, at, kind, body);
    }

    /**
     * Sends an effect packet to every player within FX_RANGE of either point that can receive it.
     */
    public static void fx(class_3218 world, class_243 at, class_243 other, int kind,
            Consumer<class_2540> body) {
        // A player near either point receives the packet once. Players who cannot receive the FX
        // channel are skipped, and no buffer is built when nobody qualifies.
        if (world == null || at == null || other == null) return;
        List<class_3222> viewers = world.method_18766(p -> (p.method_5707(at) <= FX_RANGE * FX_RANGE
                || p.method_5707(other) <= FX_RANGE * FX_RANGE) && ServerPlayNetworking.canSend(p, FX));
        if (viewers.isEmpty()) return;
        class_2540 out = PacketByteBufs.create();
        out.writeByte(kind); body.accept(out);
        // The buffer is written once and each viewer gets its own copy, so every send has an
        // independent buffer.
        for (class_3222 viewer : viewers) ServerPlayNetworking.send(viewer, FX,
                PacketByteBufs.copy(out));
    }
    public static void fxTo(class_3222 viewer, int kind, Consumer<class_2540> body) {
        // Sends to this one viewer with no range check, if that viewer can receive the FX channel.
        if (viewer == null || !ServerPlayNetworking.canSend(viewer, FX)) return;
        class_2540 out = PacketByteBufs.create(); out.writeByte(kind); body.accept(out);
        ServerPlayNetworking.send(viewer, FX, out);
    }
    private HollowHarvestKit() {}
}
