/*
 * Keeps each online player's attribute modifiers matched to the main-hand modifiers of a held
 * stack that carries GrimwakeSoul data. The last applied set is remembered per player, so
 * modifiers left over after the stack changes can be removed. reconcile does nothing unless
 * server.method_18854() is true. Snapshots are discarded when a different server is seen, when
 * clear is called for the current server, or when a player goes offline.
 */
package dev.prince.grimwake.blacksmith;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class BlacksmithSoulEquipment {
    private record Key(class_1320 attribute, UUID id) {}
    /**
     * quarantined holds the held stack only when that stack was empty, and is compared by identity
     * on the next pass.
     */
    private record Snapshot(Map<Key, class_1322> modifiers, class_1799 quarantined) {}

    private static final Map<UUID, Snapshot> previous = new HashMap<>();
    private static MinecraftServer currentServer;

    private BlacksmithSoulEquipment() {}

    public static void reconcile(MinecraftServer server) {
        if (!server.method_18854()) return;
        // Seeing a new server instance drops every snapshot, so modifiers recorded on another
        // server are never removed here.
        if (currentServer != server) {
            previous.clear();
            currentServer = server;
        }

        HashSet<UUID> online = new HashSet<>();
        for (var player : server.method_3760().method_14571()) {
            UUID id = player.method_5667();
            online.add(id);
            var held = player.method_6047();
            boolean soul = held.method_7941("GrimwakeSoul") != null;
            var prior = previous.get(id);
            // Players with no soul item and no snapshot are skipped; one who just let go of a soul
            // item still has its prior modifiers removed.
            if (!soul && prior == null) continue;

            boolean empty = held.method_7960();
            var expected = empty ? Map.<Key, class_1322>of() : modifiers(held);
            apply(player, prior == null ? Map.of() : prior.modifiers(), expected);
            // method_34252 runs once per distinct empty soul stack, because the same empty stack
            // object on a later pass matches quarantined.
            if (soul && empty && (prior == null || prior.quarantined() != held)) player.field_7498.method_34252();

            if (soul) {
                previous.put(id, new Snapshot(expected, empty ? held : null));
            } else {
                previous.remove(id);
            }
        }
        // Snapshots of players who went offline are dropped without touching any modifiers.
        previous.keySet().retainAll(online);
    }

    public static void clear(MinecraftServer server) {
        if (currentServer == server) {
            previous.clear();
            currentServer = null;
        }
    }

    private static Map<Key, class_1322> modifiers(class_1799 stack) {
        LinkedHashMap<Key, class_1322> result = new LinkedHashMap<>();
        for (var entry : stack.method_7926(class_1304.field_6173).entries()) {
            var modifier = entry.getValue();
            result.put(new Key(entry.getKey(), modifier.method_6189()), modifier);
        }
        // Modifiers sharing an attribute and id collapse to the last one seen, and the result is
        // an immutable map.
        return Map.copyOf(result);
    }

    private static void apply(class_3222 player, Map<Key, class_1322> prior,
                              Map<Key, class_1322> expected) {
        // Prior modifiers missing from the expected set are removed; keys kept but with changed
        // values are replaced by the loop below.
        for (var key : prior.keySet()) {
            if (expected.containsKey(key)) continue;
            var instance = player.method_5996(key.attribute());
            if (instance != null && instance.method_6199(key.id()) != null) instance.method_6200(key.id());
        }

        for (var entry : expected.entrySet()) {
            var key = entry.getKey();
            var modifier = entry.getValue();
            var instance = player.method_5996(key.attribute());
            if (instance == null) continue;
            var installed = instance.method_6199(key.id());
            // A modifier is reinstalled only when its id, amount or method_6182 value differs,
            // which avoids churning identical modifiers each pass.
            if (same(installed, modifier)) continue;
            if (installed != null) instance.method_6200(key.id());
            instance.method_26835(modifier);
        }
    }

    /**
     * Amounts are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0;
     * method_6182 values are compared by reference.
     */
    private static boolean same(class_1322 installed, class_1322 expected) {
        return installed != null && installed.method_6189().equals(expected.method_6189())
            && Double.compare(installed.method_6186(), expected.method_6186()) == 0
            && installed.method_6182() == expected.method_6182();
    }
}
