/*
 * Keeps per-player menu settings in a UUID-keyed map and converts that map to and from a compound.
 * get fetches the instance from the server's saved-data lookup under ID, using read to rebuild it
 * from a stored compound or the no-argument constructor when none exists. Callers reach a player's
 * settings through of, which creates defaults on first use. method_75 writes every entry under
 * "players", and read reverses that layout while forcing theme, look and dk values into their
 * allowed ranges.
 */
package dev.prince.grimwake.lichmenu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.server.MinecraftServer;

/**
 * Per-player menu settings, saved with the overworld.
 */
public final class LichMenuStore extends class_18 {

    public static final String ID = "grimwake_lich_menu";

    /**
     * One player's settings.
     */
    public static final class P {
        public final int[] theme = new int[6];
        /** Stored as 0 or 1. */
        public int look;
        /** Whether armour is left off the figure. */
        public boolean armorOff;
        /** Saved compound per index; null = none. */
        public final net.minecraft.class_2487[] looks = new net.minecraft.class_2487[6];
        /** Which form-page the menu shows; not saved. */
        public int formPage;
        /** Chosen wording per index, 0 to 2; -1 = unset. */
        public final int[] dk = {-1, -1, -1, -1, -1, -1};
    }

    final Map<UUID, P> players = new HashMap<>();

    public static LichMenuStore get(MinecraftServer s) {
        return s.method_30002().method_17983()
                .method_17924(LichMenuStore::read, LichMenuStore::new, ID);
    }

    public P of(UUID u) {
        // Never returns null: the first call for a UUID stores a fresh P with default values, and
        // later calls return that same object.
        return players.computeIfAbsent(u, k -> new P());
    }

    static LichMenuStore read(net.minecraft.class_2487 n) {
        LichMenuStore st = new LichMenuStore();
        net.minecraft.class_2487 all = n.method_10562("players");
        for (String id : all.method_10541()) {
            try {
                net.minecraft.class_2487 c = all.method_10562(id);
                // UUID.fromString throws IllegalArgumentException for a bad key before of runs, so
                // no entry is created for it.
                P p = st.of(UUID.fromString(id));
                int[] t = c.method_10561("theme");
                // Only the low bit is kept, so 3 becomes 1 and 2 becomes 0; a shorter stored array
                // leaves the remaining slots at 0.
                for (int i = 0; i < Math.min(p.theme.length, t.length); i++) p.theme[i] = t[i] & 1;
                p.look = c.method_10550("look") & 1;
                p.armorOff = c.method_10577("armorOff");
                int[] dk = c.method_10561("dk");
                // Out-of-range wordings fall back to unset, so a stored 5 or -7 becomes -1.
                for (int i = 0; i < Math.min(p.dk.length, dk.length); i++) p.dk[i] = dk[i] >= 0 && dk[i] <= 2 ? dk[i] : -1;
                net.minecraft.class_2487 looks = c.method_10562("looks");
                for (int i = 0; i < p.looks.length; i++) {
                    if (looks.method_10545(String.valueOf(i)))
                        p.looks[i] = looks.method_10562(String.valueOf(i)).method_10553();
                }
            } catch (IllegalArgumentException ignored) {
                // Entries whose key is not a valid UUID are skipped.
            }
        }
        return st;
    }

    @Override
    public net.minecraft.class_2487 method_75(net.minecraft.class_2487 n) {
        net.minecraft.class_2487 all = new net.minecraft.class_2487();
        players.forEach((u, p) -> {
            net.minecraft.class_2487 c = new net.minecraft.class_2487();
            // The arrays are cloned so the written compound does not share them with the live P.
            c.method_10539("theme", p.theme.clone());
            c.method_10569("look", p.look);
            c.method_10556("armorOff", p.armorOff);
            c.method_10539("dk", p.dk.clone());
            net.minecraft.class_2487 looks = new net.minecraft.class_2487();
            for (int i = 0; i < p.looks.length; i++) {
                // Empty slots are left out, so read leaves them null when loading.
                if (p.looks[i] != null) looks.method_10566(String.valueOf(i), p.looks[i]);
            }
            c.method_10566("looks", looks);
            all.method_10566(u.toString(), c);
        });
        n.method_10566("players", all);
        return n;
    }
}
