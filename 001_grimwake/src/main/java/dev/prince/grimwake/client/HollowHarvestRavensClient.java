/*
 * Draws entities described by the two player NBT compounds (method_7356 and method_7308) at the
 * player model's arm positions. render() runs per player. For each side whose NBT passes
 * HollowHarvestRavens.oursNbt, it gets or creates a proxy entity, positions the matrix stack
 * relative to the arm, poses the proxy and hands it to that entity's renderer. Created entities
 * are cached per player and side, along with the NBT hash. The cache is cleared on disconnect, on
 * world change and whenever it grows past 64 entries. A failed creation or draw is cached as a
 * null entity, so it is not retried until that side's NBT changes.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestRavens;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_742;

public final class HollowHarvestRavensClient {
    /**
     * hash is the NBT hashCode the entry was built from. A null entity marks a side that failed
     * and should be skipped.
     */
    private record Proxy(int hash, class_1297 entity) {}
    private static final Map<Integer, Proxy> PROXIES = new HashMap<>();
    private static class_638 world; private static boolean initialized;
    private static long draws; private static long stemDraws;
    private HollowHarvestRavensClient() {}
    public static long drawCountForTests() { return draws; }
    public static long stemDrawCountForTests() { return stemDraws; }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { PROXIES.clear(); world = null; });
    }

    public static void render(class_591<?> model, class_4587 matrices, class_4597 consumers, int light, class_742 player, float age, float delta) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || player.method_5767() || player.method_7325()) return;
        // Entities created against the previous world are dropped, and the new world is used for
        // later creation.
        if (world != client.field_1687) { PROXIES.clear(); world = client.field_1687; }
        for (int side = 0; side < 2; side++) {
            // Side 0 pairs method_7356 with arm field_27433, and side 1 pairs method_7308 with
            // field_3401.
            class_2487 nbt = side == 0 ? player.method_7356() : player.method_7308();
            if (!HollowHarvestRavens.oursNbt(nbt)) continue;
            class_1297 proxy = proxy(player.method_5628(), side, nbt);
            if (proxy == null) continue;
            matrices.method_22903();
            try {
                class_630 arm = side == 0 ? model.field_27433 : model.field_3401;
                // Arm pivot values are in sixteenths of a block. x is shifted by +1 unit for side
                // 0 and by -1 for side 1, and y drops 2 units plus 0.02. For example, side 0 with
                // pivot x 5 gives (5+1)/16 = 0.375.
                matrices.method_46416(side == 0 ? (arm.field_3657 + 1f) / 16f : (arm.field_3657 - 1f) / 16f,
                    (arm.field_3656 - 2f) / 16f - 0.02f, arm.field_3655 / 16f);
                // Flips x and y so the proxy is drawn mirrored on those axes relative to the arm.
                matrices.method_22905(-1f, -1f, 1f);
                pose(proxy, player);
                client.method_1561().method_3953(proxy).method_3936(proxy, 180f, delta, matrices, consumers, light);
                draws++;
            } catch (RuntimeException | LinkageError ignored) {
                // Cache an empty proxy so the failing entity is not drawn again for this NBT.
                PROXIES.put(key(player.method_5628(), side), new Proxy(nbt.hashCode(), null));
            } finally { matrices.method_22909(); }
        }
    }

    /**
     * Packs player id and side into one key, e.g. player 7, side 1 gives 15. Distinct pairs stay
     * distinct because side is only 0 or 1.
     */
    private static int key(int player, int side) { return (player * 2) + side; }
    private static class_1297 proxy(int player, int side, class_2487 nbt) {
        int key = key(player, side), hash = nbt.hashCode();
        Proxy old = PROXIES.get(key);
        // Reuses the cached result while the NBT hash matches, including a cached null, so failed
        // sides are not rebuilt every frame.
        if (old != null && old.hash() == hash) return old.entity();
        // A coarse bound: once the cache holds more than 64 entries, all of it is dropped before
        // the new entry is added.
        if (PROXIES.size() > 64) PROXIES.clear();
        class_1297 made = null;
        // Creation errors leave made null, and that null is cached below.
        try { made = class_1299.method_5892(nbt, world).orElse(null); } catch (RuntimeException | LinkageError ignored) { }
        PROXIES.put(key, new Proxy(hash, made));
        return made;
    }

    private static void pose(class_1297 proxy, class_742 player) {
        // Faces the proxy to yaw 180 with pitch 0, marks it as on the ground, and copies the
        // player's age and position so the proxy animates in step with the player.
        proxy.method_36456(180f); proxy.field_5982 = 180f; proxy.method_36457(0f); proxy.field_6004 = 0f; proxy.field_6012 = player.field_6012; proxy.method_24830(true); proxy.method_33574(player.method_19538());
        if (proxy instanceof class_1309 l) { l.field_6220 = 180f; l.field_6283 = 180f; l.field_6259 = 180f; l.field_6241 = 180f; }
        if (proxy instanceof class_1321 tame) tame.method_6179(true);
    }
}
