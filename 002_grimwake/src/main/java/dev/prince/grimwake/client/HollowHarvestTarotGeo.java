/*
 * Draws spinning sickle, swaying lantern and falling bomb models in the world on the client, and
 * fires their one-shot animations. Callers place each instance every frame through sickle,
 * lantern, bombFall or bombBurst, which transform the shared matrix stack and pass a long instance
 * key to GeoDraw. The end-of-tick handler reads relic masks from HollowHarvestTarotRelicsClient
 * and triggers flare or chomp when a nearby class_1569 entity touches a slot, subject to a
 * per-slot cooldown. Static instance sets and cooldown maps are shared by all paths and pruned by
 * ownerChanged, a periodic sweep and forgetAll on disconnect. initialize must run first so the
 * tick, disconnect and render-start hooks exist.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestCombatCards;
import dev.prince.grimwake.HollowHarvestTarotRelics;
import dev.prince.grimwake.geo.GeoModels;
import dev.prince.grimwake.geo.client.GeoDraw;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1569;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_761;
import net.minecraft.class_7833;

public final class HollowHarvestTarotGeo {
    private HollowHarvestTarotGeo() {}

    public static final GeoModels.Asset SICKLE = GeoModels.register(GeoModels.conventional(
            GeoModels.id("hollow/tarot_sickle"), "idle", List.of("flare"), 1f, 12));
    public static final GeoModels.Asset LANTERN = GeoModels.register(GeoModels.conventional(
            GeoModels.id("hollow/tarot_lantern"), "idle", List.of("chomp"), 1f, 12));
    public static final GeoModels.Asset BOMB = GeoModels.register(GeoModels.conventional(
            GeoModels.id("hollow/tarot_bomb"), "idle", List.of("swell", "burst"), 1f, 12));

    static final double RANGE = 48;
    static final double ACTIVE = 16;
    private static final float SICKLE_SCALE = 1.15f;
    private static final float LANTERN_SCALE = 1.10f;
    private static final float BOMB_SCALE = 1.20f;
    private static final float SPIN = 0.55f;
    private static final float TILT = 1.2207963f;
    private static final float HANG = 0.44000003f;
    /**
     * Bits read from an owner's relic mask: bit 0 enables sickles and bit 5 enables lanterns.
     */
    private static final int SICKLE_BIT = 1;
    private static final int LANTERN_BIT = 1 << 5;

    /**
     * Tick at which each sickle or lantern slot last fired its animation; drives both the glow
     * fade and the trigger cooldown.
     */
    private static final Map<Long, Long> FLARE = new HashMap<>();
    private static final Map<Long, Long> CHOMP = new HashMap<>();
    private static final Set<Long> SICKLES = new HashSet<>();
    private static final Set<Long> LANTERNS = new HashSet<>();
    private static final Set<Long> BOMBS = new HashSet<>();
    /**
     * Successful draws per asset path in the frame being rendered; lastFrame holds the finished
     * previous frame for the test accessors.
     */
    private static final Map<String, Integer> FRAME = new HashMap<>();
    private static final Map<String, Integer> TRIGGERS = new TreeMap<>();
    private static Map<String, Integer> lastFrame = Map.of();
    private static boolean initialized;

    static void initialize() {
        // The guard stops repeat calls from registering the handlers again, which would double
        // tick scans and triggers.
        if (initialized) {
            return;
        }
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(HollowHarvestTarotGeo::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> forgetAll());
        WorldRenderEvents.START.register(context -> {
            // Runs at the start of each world render, so the counts gathered during the previous
            // frame are frozen before the new frame's draws begin.
            lastFrame = Map.copyOf(FRAME);
            FRAME.clear();
        });
    }

    // Packs the owner's entity id and the slot index into one instance key.
    static long ring(int owner, int k) {
        // k must stay within 0..3 to fit the two low bits; owner 5, slot 2 gives (5 << 2) | 2 =
        // 22, and sweep recovers owner 5 as 22 >> 2.
        return (((long) owner) << 2) | k;
    }

    static void sickle(WorldRenderContext context, class_1297 owner, int k, class_243 at, double time) {
        long id = ring(owner.method_5628(), k);
        SICKLES.add(id);
        Long hit = FLARE.get(id);
        // Glow starts at 2 on the flare tick and fades to 1 over 8 units; a flare at 100 seen at
        // time 104 gives 1 + (1 - 4/8) = 1.5, and from 108 on it stays 1.
        float glow = hit == null ? 1f : 1f + Math.max(0f, 1f - (float) (time - hit) / 8f);
        class_4587 m = context.matrixStack();
        class_243 rel = at.method_1020(context.camera().method_19326());
        m.method_22903();
        // The transform is undone in finally so a throwing draw cannot leave the shared matrix
        // stack shifted for later renderers.
        try {
            m.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
            // Adding k * 2.1 gives each of the three slots its own phase in the shared spin.
            m.method_22907(class_7833.field_40716.rotation((float) (time * SPIN + k * 2.1)));
            m.method_22907(class_7833.field_40714.rotation(TILT));
            m.method_22905(SICKLE_SCALE, SICKLE_SCALE, SICKLE_SCALE);
            draw(SICKLE, id, m, context, at, "idle", glow);
        } finally {
            m.method_22909();
        }
    }

    static void lantern(WorldRenderContext context, class_1297 owner, int k, class_243 at, class_243 center, double time) {
        long id = ring(owner.method_5628(), k);
        LANTERNS.add(id);
        Long hit = CHOMP.get(id);
        // Same fade as the sickle but stretched over 12 units, so a chomp glows longer.
        float glow = hit == null ? 1f : 1f + Math.max(0f, 1f - (float) (time - hit) / 12f);
        double s = time / 20.0;
        // Angle of the lantern around the center in the horizontal plane; the first rotation uses
        // it to turn the model relative to its orbit.
        double a = Math.atan2(at.field_1350 - center.field_1350, at.field_1352 - center.field_1352);
        class_4587 m = context.matrixStack();
        class_243 rel = at.method_1020(context.camera().method_19326());
        m.method_22903();
        try {
            m.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
            m.method_22907(class_7833.field_40716.rotation((float) (-Math.PI / 2.0 - a)));
            // Tilt and roll wobble by small sine terms; the + k phase keeps the three lanterns
            // from swaying in step.
            m.method_22907(class_7833.field_40714.rotation((float) (0.32 + 0.08 * Math.sin(s * 3.0 + k))));
            m.method_22907(class_7833.field_40718.rotation((float) (0.16 * Math.sin(s * 2.4 + k))));
            m.method_46416(0f, HANG, 0f);
            m.method_22905(LANTERN_SCALE, LANTERN_SCALE, LANTERN_SCALE);
            draw(LANTERN, id, m, context, at, "idle", glow);
        } finally {
            m.method_22909();
        }
    }

    static void bombFall(WorldRenderContext context, long serial, class_243 at, int seed, boolean swellNow) {
        BOMBS.add(serial);
        // The caller decides when swell fires; triggering only on that flag keeps the one-shot
        // animation from restarting each frame.
        if (swellNow) {
            trigger(BOMB, serial, "swell");
        }
        bomb(context, serial, at, seed, "fall");
    }

    static void bombBurst(WorldRenderContext context, long serial, class_243 at, int seed, boolean first) {
        BOMBS.add(serial);
        if (first) {
            trigger(BOMB, serial, "burst");
        }
        bomb(context, serial, at, seed, "idle");
    }

    private static void bomb(WorldRenderContext context, long serial, class_243 at, int seed, String base) {
        class_4587 m = context.matrixStack();
        class_243 rel = at.method_1020(context.camera().method_19326());
        m.method_22903();
        try {
            m.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
            // seed * 37 degrees gives each bomb a fixed yaw that varies between seeds without
            // changing from frame to frame.
            m.method_22907(class_7833.field_40716.rotationDegrees(seed * 37f));
            m.method_22905(BOMB_SCALE, BOMB_SCALE, BOMB_SCALE);
            draw(BOMB, serial, m, context, at, base, 1f);
        } finally {
            m.method_22909();
        }
    }

    static void forgetBomb(long serial) {
        // GeoDraw state is released only for serials this class still tracks, so repeat calls are
        // harmless.
        if (BOMBS.remove(serial)) {
            GeoDraw.forget(BOMB.id(), serial);
        }
    }

    private static void draw(
            GeoModels.Asset a,
            long id,
            class_4587 m,
            WorldRenderContext context,
            class_243 world,
            String base,
            float glow
    ) {
        // At fx level 0 nothing is drawn and the frame count is not touched.
        if (OriginFxGate.level(5) == 0) {
            return;
        }
        class_310 c = class_310.method_1551();
        // Light is sampled at the block holding the world position, with a fixed fallback when no
        // world is loaded.
        int light = c.field_1687 == null
                ? 0xF000F0
                : class_761.method_23794(c.field_1687, class_2338.method_49638(world));
        if (GeoDraw.draw(a.id(), id, m, context.consumers(), light, base, null, 1f, glow)) {
            // Counted only when GeoDraw reports it drew, so frame counts reflect rendered models
            // rather than attempts.
            FRAME.merge(a.id().method_12832(), 1, Integer::sum);
        }
    }

    private static void trigger(GeoModels.Asset a, long id, String name) {
        GeoDraw.trigger(a.id(), id, name);
        // Counts are kept per animation name across the session; forgetAll does not clear them.
        TRIGGERS.merge(name, 1, Integer::sum);
    }

    private static void tick(class_310 client) {
        if (client.field_1687 == null || client.field_1719 == null) {
            return;
        }
        long now = client.field_1687.method_8510();
        class_243 cam = client.field_1719.method_19538();
        int fx = OriginFxGate.level(5);
        // Scanning runs every tick at level 2 or above, on even ticks only at level 1, and never
        // at level 0.
        boolean scan = fx >= 2 || (fx == 1 && (now & 1L) == 0L);
        if (scan) {
            for (var e : HollowHarvestTarotRelicsClient.masks().entrySet()) {
                int mask = e.getValue();
                boolean sickles = (mask & SICKLE_BIT) != 0;
                boolean lanterns = (mask & LANTERN_BIT) != 0;
                if (!sickles && !lanterns) {
                    continue;
                }
                class_1297 owner = client.field_1687.method_8469(e.getKey());
                // Owners farther than ACTIVE (squared distance over 256) are skipped, so distant
                // relics never trigger.
                if (owner == null || owner.method_5707(cam) > ACTIVE * ACTIVE) {
                    continue;
                }
                // Candidate targets are class_1569 entities passing method_5805 within 4.4 of the
                // owner's box, excluding the owner itself.
                List<class_1297> near = client.field_1687.method_8333(
                        owner,
                        owner.method_5829().method_1014(4.4),
                        x -> x instanceof class_1569 && x.method_5805()
                );
                if (near.isEmpty()) {
                    continue;
                }
                for (int k = 0; k < 3; k++) {
                    long id = ring(owner.method_5628(), k);
                    // A default of -100 lets a slot with no history fire at once; afterwards it
                    // waits at least 12 ticks between flares.
                    if (sickles && now - FLARE.getOrDefault(id, -100L) >= 12) {
                        class_243 at = HollowHarvestTarotRelics.sickle(owner, k, now);
                        // A sickle hits if its position lies inside a target's box grown by 0.45
                        // or within the 0.8 threshold of the box center by method_1025.
                        if (near.stream().anyMatch(x -> x.method_5829().method_1014(0.45).method_1006(at)
                                || x.method_5829().method_1005().method_1025(at) < 0.8)) {
                            FLARE.put(id, now);
                            trigger(SICKLE, id, "flare");
                        }
                    }
                    // Lanterns use a 20-tick cooldown and only the box test grown by 0.40.
                    if (lanterns && now - CHOMP.getOrDefault(id, -100L) >= 20) {
                        class_243 at = HollowHarvestCombatCards.lantern(owner, k, now);
                        if (near.stream().anyMatch(x -> x.method_5829().method_1014(0.40).method_1006(at))) {
                            CHOMP.put(id, now);
                            trigger(LANTERN, id, "chomp");
                        }
                    }
                }
            }
        }
        // Every 200 world ticks stale instances are swept; the world is non-null here because of
        // the check at the top.
        if (now % 200 == 0) {
            sweep(client);
        }
    }

    static void ownerChanged(int owner, int mask) {
        for (int k = 0; k < 3; k++) {
            long id = ring(owner, k);
            // Only slots whose bit was cleared and that are still tracked are released, leaving
            // the other relic kind untouched.
            if ((mask & SICKLE_BIT) == 0 && SICKLES.remove(id)) {
                GeoDraw.forget(SICKLE.id(), id);
                FLARE.remove(id);
            }
            if ((mask & LANTERN_BIT) == 0 && LANTERNS.remove(id)) {
                GeoDraw.forget(LANTERN.id(), id);
                CHOMP.remove(id);
            }
        }
    }

    private static void sweep(class_310 c) {
        var masks = HollowHarvestTarotRelicsClient.masks();
        SICKLES.removeIf(id -> {
            int owner = (int) (id >> 2);
            // An instance survives only if its owner still has the bit and is still present in the
            // world.
            boolean keep = (masks.getOrDefault(owner, 0) & SICKLE_BIT) != 0 && c.field_1687.method_8469(owner) != null;
            if (!keep) {
                GeoDraw.forget(SICKLE.id(), id);
                FLARE.remove(id);
            }
            return !keep;
        });
        LANTERNS.removeIf(id -> {
            int owner = (int) (id >> 2);
            boolean keep = (masks.getOrDefault(owner, 0) & LANTERN_BIT) != 0 && c.field_1687.method_8469(owner) != null;
            if (!keep) {
                GeoDraw.forget(LANTERN.id(), id);
                CHOMP.remove(id);
            }
            return !keep;
        });
    }

    static void forgetAll() {
        // GeoDraw state is released for every tracked instance before the sets are cleared,
        // otherwise those keys would be lost with their state still held.
        for (long id : SICKLES) {
            GeoDraw.forget(SICKLE.id(), id);
        }
        for (long id : LANTERNS) {
            GeoDraw.forget(LANTERN.id(), id);
        }
        for (long id : BOMBS) {
            GeoDraw.forget(BOMB.id(), id);
        }
        SICKLES.clear();
        LANTERNS.clear();
        BOMBS.clear();
        FLARE.clear();
        CHOMP.clear();
    }

    public static String frameForTests() {
        // Copied into a TreeMap so the string lists paths in sorted order.
        return new TreeMap<>(lastFrame).toString();
    }

    public static int frameCountForTests(String path) {
        return lastFrame.getOrDefault(path, 0);
    }

    public static String triggersForTests() {
        return TRIGGERS.toString();
    }

    public static int triggerCountForTests(String name) {
        return TRIGGERS.getOrDefault(name, 0);
    }

    public static int instancesForTests() {
        // Counts tracked instance keys of all three kinds, not draws in the last frame.
        return SICKLES.size() + LANTERNS.size() + BOMBS.size();
    }
}
