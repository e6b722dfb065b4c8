/*
 * Keeps a client copy of the pumpkin skin the server assigned to each entity and draws those skins
 * as head items on players. The receiver validates a packet, then on the client thread replaces
 * the whole map and the dimension it applies to. Disconnect empties both. selected returns 0
 * unless the current world's dimension matches and the entity with that id still carries the
 * synced UUID. renderSelectedHead uses that choice and the skin's item.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestPumpkinSkins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_742;
import net.minecraft.class_811;

/** Tracks the server-synced pumpkin head skin of each entity and draws it on players. */
public final class HollowHarvestPumpkinSkinsClient {
    private record Skin(UUID uuid, int choice) {}
    private static final Map<Integer, Skin> SKINS = new HashMap<>();
    private static class_2960 realm;
    private static boolean initialized;
    private static long draws;

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestPumpkinSkins.STATE,
                (client, handler, buffer, sender) -> {
            try {
                // Packets over 4096 bytes are dropped, and at most 128 entries are accepted.
                if (buffer.readableBytes() > 4096) return;
                class_2960 nextRealm = buffer.method_10810();
                int size = buffer.method_10816();
                if (size < 0 || size > 128) return;
                Map<Integer, Skin> next = new HashMap<>();
                HashSet<UUID> seen = new HashSet<>();
                for (int i = 0; i < size; i++) {
                    int entity = buffer.method_10816();
                    UUID uuid = buffer.method_10790();
                    int skin = buffer.readUnsignedByte();
                    // A negative id, out-of-range skin, repeated entity id (put returns the
                    // earlier entry) or repeated UUID rejects the packet. The map is then
                    // discarded and the old state stays.
                    if (entity < 0 || skin >= HollowHarvestPumpkinSkins.skinCount()
                            || next.put(entity, new Skin(uuid, skin)) != null
                            || !seen.add(uuid)) return;
                }
                // Unread trailing bytes mean a malformed packet, so nothing is applied.
                if (buffer.isReadable()) return;
                client.execute(() -> {
                    if (client.method_1562() != handler) return;
                    realm = nextRealm;
                    // Clearing and refilling happen in one client-thread task, so no render ever
                    // sees a half-updated map.
                    SKINS.clear();
                    SKINS.putAll(next);
                });
            } catch (RuntimeException ignored) {}
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            SKINS.clear();
            realm = null;
        });
    }

    public static int selected(int entityId) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null
                || !client.field_1687.method_27983().method_29177().equals(realm)) return 0;
        class_1297 entity = client.field_1687.method_8469(entityId);
        Skin skin = SKINS.get(entityId);
        // The UUID check keeps a skin from passing to a different entity that later reuses the
        // same id.
        return entity == null || skin == null || !entity.method_5667().equals(skin.uuid())
                ? 0 : skin.choice();
    }

    public static long drawCountForTests() { return draws; }

    /** Draws the player's selected skin as a head item; returns false for skins below index 3 or empty items. */
    public static boolean renderSelectedHead(class_742 player, class_4587 matrices,
                                             class_4597 providers, int light) {
        // Dead, spectating or invisible players get no head.
        if (player == null || !player.method_5805() || player.method_7325() || player.method_5767()) return false;
        int index = selected(player.method_5628());
        if (index < 3) return false;
        class_1799 stack = HollowHarvestPumpkinSkins.item(index);
        if (stack.method_7960()) return false;
        // These skins are drawn at full brightness.
        int headLight = index >= 15 && index <= 26 || index == 31
                ? 15728880 : light;
        matrices.method_22903();
        try {
            // Moves down half a unit and flips Y before drawing in head display mode. The push and
            // pop in finally leave the caller's matrix unchanged even if the draw throws.
            matrices.method_22904(0.0D, -0.5D, 0.0D);
            matrices.method_22905(1.0F, -1.0F, 1.0F);
            class_310.method_1551().method_1480().method_23178(stack, class_811.field_4315,
                    headLight, class_4608.field_21444, matrices, providers,
                    player.method_37908(), player.method_5628());
            draws++;
        } finally { matrices.method_22909(); }
        return true;
    }

    private HollowHarvestPumpkinSkinsClient() {}
}
