/*
 * Keeps per-player data for the glass shulker in saved world data, keyed by UUID: a theme index, a
 * migrated flag, two cooldown timestamps, visited dimensions with arrival points and a 40-slot
 * vault. get() fetches the store from the server, and player() hands out a Memory, creating it on
 * first use. read() and method_75 convert the whole map from and to NBT. Both directions wrap the
 * theme into the color table, keep vault slots within 0..39 and cap visits at 64.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1277;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

public final class GlassShulkerStore extends class_18 {
    /**
     * An arrival point in one dimension; finite() lets read skip entries with NaN or infinite
     * coordinates or angles.
     */
    public record Arrival(String dimension, double x, double y, double z, float yaw, float pitch) {
        public boolean finite() { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
            && Float.isFinite(yaw) && Float.isFinite(pitch); }
        public class_2487 nbt() {
            class_2487 n = new class_2487();
            n.method_10582("dimension", dimension); n.method_10549("x", x); n.method_10549("y", y);
            n.method_10549("z", z); n.method_10548("yaw", yaw); n.method_10548("pitch", pitch);
            return n;
        }
        public static Arrival read(class_2487 n) {
            return new Arrival(n.method_10558("dimension"), n.method_10574("x"), n.method_10574("y"),
                n.method_10574("z"), n.method_10583("yaw"), n.method_10583("pitch"));
        }
    }
    public static final class Memory {
        public int theme;
        public boolean migrated;
        public long barrageAfter, gateAfter;
        /**
         * Keyed by dimension in insertion order; putting an existing key replaces the value but
         * keeps its position, and saving writes only the first 64.
         */
        public final LinkedHashMap<String, Arrival> visited = new LinkedHashMap<>();
        public final class_1277 vault = new class_1277(40);
    }
    public final Map<UUID, Memory> players = new HashMap<>();

    public static GlassShulkerStore get(MinecraftServer server) {
        // Loaded or created through method_17924 on the server's method_30002 world, under one
        // fixed name, with read and the constructor as the two paths.
        return server.method_30002().method_17983().method_17924(GlassShulkerStore::read,
            GlassShulkerStore::new, "grimwake_glass_shulker");
    }

    public Memory player(UUID id) {
        // Creates a Memory on first lookup, so asking about an unseen UUID adds an entry that
        // method_75 will later write; each new vault gets a callback that calls method_80 on
        // change.
        return players.computeIfAbsent(id, key -> {
            Memory m = new Memory();
            m.vault.method_5489(inv -> method_80());
            return m;
        });
    }

    public static GlassShulkerStore read(class_2487 root) {
        GlassShulkerStore store = new GlassShulkerStore();
        class_2487 users = root.method_10562("players");
        // An IllegalArgumentException, such as UUID.fromString on a bad key, stops that player's
        // entry where it is and moves on to the next player.
        for (String id : users.method_10541()) try {
            class_2487 n = users.method_10562(id);
            Memory m = store.player(UUID.fromString(id));
            // floorMod wraps an out-of-range theme into the color table: with 8 colors, -1 becomes
            // 7.
            m.theme = Math.floorMod(n.method_10550("theme"), GlassShulker.COLORS.length);
            // Negative cooldown timestamps are clamped to 0.
            m.barrageAfter = Math.max(0, n.method_10537("barrageAfter"));
            m.gateAfter = Math.max(0, n.method_10537("gateAfter"));
            m.migrated = n.method_10577("migrated");
            // 10 is the NBT compound type, so only compound elements are read.
            class_2499 items = n.method_10554("vault", 10);
            for (int i = 0; i < items.size(); i++) {
                class_2487 item = items.method_10602(i);
                int slot = item.method_10550("slot");
                // Slots outside 0..39 are ignored; a repeated slot keeps the last stack read.
                if (slot >= 0 && slot < 40)
                    m.vault.method_5447(slot, class_1799.method_7915(item.method_10562("stack")));
            }
            class_2499 visits = n.method_10554("visited", 10);
            // Only the first 64 visits are read; an entry is dropped if any number is non-finite
            // or method_12829 returns null for its dimension.
            for (int i = 0; i < Math.min(64, visits.size()); i++) {
                Arrival a = Arrival.read(visits.method_10602(i));
                if (a.finite() && class_2960.method_12829(a.dimension()) != null) m.visited.put(a.dimension(), a);
            }
        } catch (IllegalArgumentException ignored) {}
        return store;
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        class_2487 users = new class_2487();
        players.forEach((id, m) -> {
            class_2487 n = new class_2487();
            n.method_10569("theme", Math.floorMod(m.theme, GlassShulker.COLORS.length));
            n.method_10544("barrageAfter", m.barrageAfter);
            n.method_10544("gateAfter", m.gateAfter);
            n.method_10556("migrated", m.migrated);
            class_2499 items = new class_2499();
            for (int slot = 0; slot < 40; slot++) {
                class_1799 stack = m.vault.method_5438(slot);
                if (!stack.method_7960()) {
                    class_2487 item = new class_2487();
                    item.method_10569("slot", slot);
                    item.method_10566("stack", stack.method_7953(new class_2487()));
                    items.add(item);
                }
            }
            n.method_10566("vault", items);
            class_2499 visits = new class_2499();
            m.visited.values().stream().limit(64).forEach(a -> visits.add(a.nbt()));
            n.method_10566("visited", visits);
            users.method_10566(id.toString(), n);
        });
        nbt.method_10566("players", users);
        nbt.method_10569("version", 1);
        return nbt;
    }
}
