/*
 * Tracks each player's patron offerings, which gate the arts, in a world-saved Store with a plain
 * counter and a tidal counter per player. offer() raises the counters and announces each art whose
 * threshold that call crossed. allows() and lock() compare a counter against NEED, using the tidal
 * counter for arts in TIDAL. The /patron command prints status(), and its operator subcommands
 * either go through offer() or overwrite a counter directly.
 */
package dev.prince.grimwake.cthulhu.companion;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_18;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * THE PATRON. The arts open by OFFERING: kills feed it, and some arts only count tidal
 * offerings (kills in water, in rain, or with a water weapon). Persistent per player, saved in the world.
 */
public final class PatronProgress implements ModInitializer {
    /** Offerings each art needs, in display order. */
    static final LinkedHashMap<String, Integer> NEED = new LinkedHashMap<>();
    /**
     * Display names keyed by art id; put() fills this map and NEED together, so every NEED key has
     * a name, which lock(), offer() and status() rely on.
     */
    static final Map<String, String> NAME = new HashMap<>();
    /**
     * Only abyssal_glide reads the tidal counter; every other art in NEED is judged by the plain
     * count.
     */
    static final Set<String> TIDAL = Set.of("abyssal_glide");
    static {
        // These calls must stay below the field declarations: static initialisers run in text
        // order, so NEED and NAME would still be null otherwise. Insertion order is display order,
        // not ascending cost, so Abyssal Glide (20) comes before Siphon beam (5).
        put("abyssal_glide", "Abyssal Glide", 20);
        put("siphon", "Siphon beam", 5);
        put("pressure_bubble", "Pressure Bubble", 15);
        put("drown", "Drown", 40);
        put("tidal_gate", "Tidal Gate", 70);
        put("warp_tide", "Warp Tide", 100);
        put("pressure_well", "Pressure Well", 160);
        put("hadal_roar", "Hadal Roar", 250);
        put("moon", "Drowned Moon", 1000);
    }
    private static void put(String id, String name, int n) { NEED.put(id, n); NAME.put(id, name); }

    /** Per-player offering counts, saved with the overworld. */
    public static final class Store extends class_18 {
        final Map<UUID, Integer> m = new HashMap<>();
        /** Tidal offering counter. */
        final Map<UUID, Integer> tidal = new HashMap<>();

        static Store get(MinecraftServer s) {
            // Fetches the saved data named grimwake_patron from the world returned by
            // method_30002, passing read to load existing data and the constructor to create an
            // empty store.
            return s.method_30002().method_17983().method_17924(Store::read, Store::new, "grimwake_patron");
        }

        static Store read(class_2487 n) {
            Store s = new Store();
            // A key is either a bare UUID (plain count) or "t:" followed by a UUID (tidal count),
            // the layout method_75 writes; negative stored values are clamped to zero.
            for (String k : n.method_10541()) {
                // UUID.fromString throws IllegalArgumentException for a malformed key, so only
                // that entry is dropped.
                try { // unparseable keys are skipped
                    if (k.startsWith("t:")) s.tidal.put(UUID.fromString(k.substring(2)), Math.max(0, n.method_10550(k)));
                    else s.m.put(UUID.fromString(k), Math.max(0, n.method_10550(k)));
                } catch (IllegalArgumentException ignored) { }
            }
            return s;
        }

        /**
         * Tidal keys get the "t:" prefix, so a player with both counts has two distinct keys that
         * read() splits apart again.
         */
        @Override public class_2487 method_75(class_2487 n) {
            m.forEach((id, v) -> n.method_10569(id.toString(), v));
            tidal.forEach((id, v) -> n.method_10569("t:" + id, v));
            return n;
        }
    }

    public static int offerings(class_3222 p) { return Store.get(p.method_5682()).m.getOrDefault(p.method_5667(), 0); }
    public static int tidal(class_3222 p) { return Store.get(p.method_5682()).tidal.getOrDefault(p.method_5667(), 0); }

    /** Which count an art counts against. */
    static int have(class_3222 p, String art) { return TIDAL.contains(art) ? tidal(p) : offerings(p); }
    /** Do the offerings allow this art? Arts without a threshold are always allowed. */
    public static boolean allows(class_3222 p, String art) {
        Integer n = NEED.get(art);
        // Ids missing from NEED have no gate, so they pass.
        if (n == null) return true;
        return have(p, art) >= n;
    }
    /** The message shown when an art is LOCKED, or null when it is open. */
    public static String lock(class_3222 p, String art) {
        Integer n = NEED.get(art);
        if (n == null) return null;
        int have = have(p, art);
        if (have >= n) return null;
        String kind = TIDAL.contains(art) ? "TIDAL OFFERING" : "OFFERING";
        // The remaining count sets the plural: with a need of 5, holding 4 gives "1 MORE OFFERING"
        // and holding 2 gives "3 MORE OFFERINGS". Tidal arts add a hint on how tidal offerings are
        // earned.
        return "LOCKED \u00b7 " + (n - have) + " MORE " + kind + (n - have == 1 ? "" : "S") + " TO THE PATRON \u00b7 "
                + NAME.get(art).toUpperCase(Locale.ROOT) + " OPENS AT " + n
                + (TIDAL.contains(art) ? " (KILL IN OR BESIDE WATER, OR WITH A TRIDENT)" : "");
    }

    /** Adds non-tidal offerings. */
    public static void offer(class_3222 player, int by) { offer(player, by, false); }

    /** Adds offerings (and tidal ones when flagged) and announces every art the player just reached. */
    public static void offer(class_3222 player, int by, boolean tidal) {
        Store s = Store.get(player.method_5682());
        int before = s.m.getOrDefault(player.method_5667(), 0);
        int v = before + by;
        // The plain count grows on every call, tidal or not, so a tidal kill feeds both counters.
        s.m.put(player.method_5667(), v);
        int tbBefore = s.tidal.getOrDefault(player.method_5667(), 0);
        // When the call is not tidal, tb keeps its old value, so no tidal gate can be crossed.
        int tb = tidal ? tbBefore + by : tbBefore;
        if (tidal) s.tidal.put(player.method_5667(), tb);
        s.method_80();
        for (Map.Entry<String, Integer> gate : NEED.entrySet()) {
            // A gate is crossed only when this call moved the relevant counter from below its
            // threshold to at or above it, so each art is announced once. Granting 100 from zero
            // announces Siphon beam, Pressure Bubble, Drown, Tidal Gate and Warp Tide, but not
            // Abyssal Glide, because the grant is not tidal.
            boolean crossed = TIDAL.contains(gate.getKey())
                    ? (tbBefore < gate.getValue() && tb >= gate.getValue())
                    : (before < gate.getValue() && v >= gate.getValue());
            if (crossed) {
                player.method_7353(class_2561.method_43470("THE PATRON GRANTS ").method_27695(class_124.field_1075, class_124.field_1067)
                        .method_10852(class_2561.method_43470(NAME.get(gate.getKey()).toUpperCase(Locale.ROOT)).method_27692(class_124.field_1068))
                        .method_10852(class_2561.method_43470("  (" + v + " offerings, " + tb + " tidal)").method_27692(class_124.field_1080)), false);
            }
        }
    }

    /** Chat summary of the player's counts, every art's state and the next art to open. */
    static class_2561 status(class_3222 p) {
        int v = offerings(p);
        int tb = tidal(p);
        class_5250 out = class_2561.method_43470("THE PATRON'S FAVOUR").method_27695(class_124.field_1075, class_124.field_1067)
                .method_10852(class_2561.method_43470("  " + v + " offerings, " + tb + " tidal").method_27692(class_124.field_1068));
        String next = null;
        for (Map.Entry<String, Integer> gate : NEED.entrySet()) {
            int hv = TIDAL.contains(gate.getKey()) ? tb : v;
            boolean open = hv >= gate.getValue();
            // next is the first locked art in NEED order, not the cheapest. At 0 offerings and 0
            // tidal it reports Abyssal Glide in 20 tidal, although Siphon beam needs only 5.
            if (!open && next == null) next = NAME.get(gate.getKey()) + " in " + (gate.getValue() - hv)
                    + (TIDAL.contains(gate.getKey()) ? " tidal (kills in or beside water)" : "");
            out.method_10852(class_2561.method_43470("\n " + (open ? "[x] " : "[ ] ") + NAME.get(gate.getKey()) + "  (" + gate.getValue() + ")")
                    .method_27692(open ? class_124.field_1060 : class_124.field_1063));
        }
        // next stays null only when every art is open.
        out.method_10852(class_2561.method_43470(next == null ? "\n Everything is open. The patron is content."
                : "\n Next: " + next + " more. Kill to feed it; bathe, siphon and offer in turn to please it (more Abyss).")
                .method_27692(class_124.field_1080));
        return out;
    }

    @Override public void onInitialize() {

        // Registers /patron with three subcommands that need permission level 2. The eldritch
        // check guards only the bare command, not the subcommands.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> {
            dispatcher.register(class_2170.method_9247("patron").executes(c -> {
                class_3222 p = c.getSource().method_9207();
                if (!EyeCompanionServer.eldritch(p)) { p.method_7353(class_2561.method_43470("Only a Child of Cthulhu has a patron."), false); return 0; }
                p.method_7353(status(p), false);
                return 1;
            })
                // Operator test hooks: grant offerings, set the tidal count, set the offering count.
                .then(class_2170.method_9247("grant").requires(s -> s.method_9259(2))
                    .then(class_2170.method_9244("n", IntegerArgumentType.integer(1, 100000)).executes(c -> {
                        class_3222 p = c.getSource().method_9207();
                        // Goes through offer(), so a grant raises only the plain count and still
                        // announces each gate it crosses.
                        offer(p, IntegerArgumentType.getInteger(c, "n"));
                        p.method_7353(status(p), false);
                        return 1;
                    })))
                .then(class_2170.method_9247("tidal").requires(s -> s.method_9259(2))
                    .then(class_2170.method_9244("n", IntegerArgumentType.integer(0, 100000)).executes(c -> {
                        class_3222 p = c.getSource().method_9207();
                        Store s = Store.get(p.method_5682());
                        // Overwrites the tidal count directly, leaving the plain count alone and
                        // announcing nothing even when a gate is crossed.
                        s.tidal.put(p.method_5667(), IntegerArgumentType.getInteger(c, "n"));
                        s.method_80();
                        p.method_7353(status(p), false);
                        return 1;
                    })))
                .then(class_2170.method_9247("set").requires(s -> s.method_9259(2))
                    .then(class_2170.method_9244("n", IntegerArgumentType.integer(0, 100000)).executes(c -> {
                        class_3222 p = c.getSource().method_9207();
                        Store s = Store.get(p.method_5682());
                        // Overwrites the plain count directly, so unlike grant it can lower the
                        // count, and it announces nothing.
                        s.m.put(p.method_5667(), IntegerArgumentType.getInteger(c, "n"));
                        s.method_80();
                        p.method_7353(status(p), false);
                        return 1;
                    }))));
        });
    }
}
