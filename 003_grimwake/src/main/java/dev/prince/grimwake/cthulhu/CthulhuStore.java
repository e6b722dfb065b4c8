/*
 * Keeps each player's saved record, keyed by UUID, plus a list of scars, in one saved-data object
 * that get fetches from the server under the name "grimwake_cthulhu", using read to load it and
 * the constructor to create a new one. Records are made on demand by p(), and callers change their
 * public fields directly. read rebuilds the store from NBT and clamps each stored value into
 * range. method_75 writes the same keys back, so the two must stay in step key for key.
 */
package dev.prince.grimwake.cthulhu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Saved state: every player's data, and the scars left behind. */
public final class CthulhuStore extends class_18 {

    /** growth/slot indices: 0 nothing, 1 Piranha Frenzy, 2 Eldritch Charm,
     *  3 Hadal Roar, 4 Eldritch Piranhas, 5 Gaze. */
    public static final int ART_NONE = 0, ART_DRAIN = 1, ART_CHARM = 2, ART_ROAR = 3,
            ART_PIRANHA = 4, ART_GAZE = 5,
            ART_COUNT = 6, ABYSS_MAX = 800;

    /**
     * Indexed by the ART_* constants, so its six entries must stay in the same order as
     * ART_NONE..ART_GAZE and match ART_COUNT.
     */
    public static final String[] ART_NAMES = { "nothing", "Piranha Frenzy", "Eldritch Charm",
            "Hadal Roar", "Eldritch Piranhas", "Gaze" };

    /**
     * Mutable per-player record; the field defaults here are what a player first seen through p()
     * starts with.
     */
    public static final class P {
        /**
         * Starts full; read clamps a stored value to 0..ABYSS_MAX (0..800).
         */
        public int abyss = ABYSS_MAX;
        public int points;
        public int kills;
        public int meals;                 // sets the default levelFloor on load
        /**
         * The defaults are two different arts, which keeps the no-clash rule that read enforces on
         * load.
         */
        public int slotA = ART_PIRANHA, slotB = ART_CHARM;
        public int tide;
        /** Domain theme 0..NUM_THEMES-1; default 1. */
        public int theme = 1;
        public int asks;
        /** Fractional carry between ticks. Runtime-only (not saved). */
        public double abyssFrac;
        /** Lowest level; defaults to 1 + meals / 100 when not saved. */
        public int levelFloor = 1;
        /** growth[tide][art], clamped to 0..10 on load. */
        public final int[][] growth = new int[3][ART_COUNT];
        /**
         * Returns 0 rather than throwing for an out-of-range index; for example level(3, 4) and
         * level(0, 6) both give 0, since growth has 3 tides by ART_COUNT arts.
         */
        public int level(int tide, int art) {
            return tide >= 0 && tide < 3 && art >= 0 && art < ART_COUNT ? growth[tide][art] : 0;
        }
        /** Ready-times (world game time). */
        public long moonReady, drainReady, charmReady, piranhaReady;
        /**
         * The seven ready-times on these two lines are saved and loaded; abyssFrac is not, so it
         * restarts at 0.0 after a load.
         */
        public long warpReady, gazeReady, mercyReady;
        public boolean declined;
        public boolean converted;
        public boolean climb;
        public String from = "";
        /**
         * binds and quest are stored whole as compounds, with no check of what they contain.
         */
        public class_2487 binds = new class_2487();
        public class_2487 quest = new class_2487();
        public final List<String> bestiary = new ArrayList<>();
    }

    /**
     * Saved under the keys world, x, y, z, r and until; radius is written as "r".
     */
    public record Scar(String world, double x, double y, double z, double radius, long until) {}

    final Map<UUID, P> players = new HashMap<>();
    final List<Scar> scars = new ArrayList<>();

    public static CthulhuStore get(MinecraftServer server) {
        return server.method_30002().method_17983()
                .method_17924(CthulhuStore::read, CthulhuStore::new, "grimwake_cthulhu");
    }

    /**
     * Creates and keeps a default P on the first lookup, so calling it makes has() true for that
     * id; use has() to test without adding a record.
     */
    public P p(UUID id) { return players.computeIfAbsent(id, u -> new P()); }
    public P p(class_3222 player) { return p(player.method_5667()); }
    public boolean has(UUID id) { return players.containsKey(id); }

    public List<Scar> scars() { return scars; }
    /**
     * Keeps at most 64 scars by dropping the oldest at index 0; for example, adding a 65th scar
     * removes the first one added.
     */
    public void addScar(Scar scar) {
        scars.add(scar);
        while (scars.size() > 64) scars.remove(0);
        method_80();
    }

    /** Saved art id 1 no longer has a slot ability; it maps to Eldritch Piranhas. */
    static int live(int art) { return art == ART_DRAIN ? ART_PIRANHA : art; }

    public static CthulhuStore read(class_2487 nbt) {
        CthulhuStore s = new CthulhuStore();
        for (class_2520 base : nbt.method_10554("players", 10)) {
            // Entries that are not compounds or have no "id" are skipped, and that player gets a
            // fresh P on the next lookup.
            if (!(base instanceof class_2487 cmp) || !cmp.method_25928("id")) continue;
            P p = new P();
            // Clamp on load: a hand-edited or corrupted level.dat must not hand
            // a player an out-of-range rank, art slot, or bracket level.
            p.abyss = cmp.method_10545("abyss")
                    ? Math.max(0, Math.min(ABYSS_MAX, cmp.method_10550("abyss"))) : ABYSS_MAX;
            p.points = Math.max(0, cmp.method_10550("points"));
            p.kills = Math.max(0, cmp.method_10550("kills"));
            p.meals = Math.max(0, cmp.method_10550("meals"));
            // When no levelFloor is saved, it is derived from meals: 250 meals gives 1 + 2 = 3,
            // and 1500 meals gives 16, which is clamped to 10.
            p.levelFloor = cmp.method_10545("levelFloor")
                    ? Math.max(1, Math.min(10, cmp.method_10550("levelFloor")))
                    : Math.max(1, Math.min(10, 1 + p.meals / 100));
            // The value is clamped to 0..5 and then passed through live, so a stored 1 becomes 4,
            // a stored 9 becomes 5, and a missing key gives ART_PIRANHA.
            p.slotA = live(Math.max(0, Math.min(ART_COUNT - 1, cmp.method_10545("slotA") ? cmp.method_10550("slotA") : ART_PIRANHA)));
            p.slotB = live(Math.max(0, Math.min(ART_COUNT - 1, cmp.method_10545("slotB") ? cmp.method_10550("slotB") : ART_CHARM)));
            // Both slots must not end up on the same art; move slot B off the clash.
            if (p.slotA == p.slotB) p.slotB = p.slotA == ART_CHARM ? ART_PIRANHA : ART_CHARM;
            // Clamped to 0..2 so it is always a valid first index into growth.
            p.tide = Math.max(0, Math.min(2, cmp.method_10550("tide")));
            p.theme = Math.max(0, Math.min(CthulhuMenu.NUM_THEMES - 1,
                    cmp.method_10545("theme") ? cmp.method_10550("theme") : 1));
            p.asks = Math.max(0, cmp.method_10550("asks"));
            p.warpReady = cmp.method_10537("warpReady");
            p.gazeReady = cmp.method_10537("gazeReady");
            p.mercyReady = cmp.method_10537("mercyReady");
            // The array is flat and row-major with 6 entries per tide: i = 13 lands at tide 2, art
            // 1. A shorter array leaves the remaining levels at 0, and entries past 18 are
            // ignored.
            int[] g = cmp.method_10561("growth");
            for (int i = 0; i < 18 && i < g.length; i++)
                p.growth[i / 6][i % 6] = Math.max(0, Math.min(10, g[i]));
            p.moonReady = cmp.method_10537("moonReady");
            p.drainReady = cmp.method_10537("drainReady");
            p.charmReady = cmp.method_10537("charmReady");
            p.piranhaReady = cmp.method_10537("piranhaReady");
            p.declined = cmp.method_10577("declined");
            p.climb = cmp.method_10577("climb");
            p.converted = cmp.method_10577("converted");
            p.from = cmp.method_10558("from");
            p.binds = cmp.method_10562("binds");
            p.quest = cmp.method_10562("quest");
            // List type 8 takes string tags only; other tag types are not read into the bestiary.
            for (class_2520 b : cmp.method_10554("bestiary", 8)) p.bestiary.add(b.method_10714());
            s.players.put(cmp.method_25926("id"), p);
        }
        // Scars are loaded without the 64 cap, which only addScar enforces, and entries that are
        // not compounds are skipped.
        for (class_2520 base : nbt.method_10554("scars", 10)) {
            if (base instanceof class_2487 cmp)
                s.scars.add(new Scar(cmp.method_10558("world"),
                        cmp.method_10574("x"), cmp.method_10574("y"), cmp.method_10574("z"),
                        cmp.method_10574("r"), cmp.method_10537("until")));
        }
        return s;
    }

    /**
     * Mirrors read key for key; abyssFrac is not written, and scars are written in list order, so
     * the oldest scar is still first after a reload.
     */
    @Override
    public class_2487 method_75(class_2487 nbt) {
        class_2499 list = new class_2499();
        players.forEach((id, p) -> {
            class_2487 c = new class_2487();
            c.method_25927("id", id);
            c.method_10569("abyss", p.abyss); c.method_10569("points", p.points);
            c.method_10569("kills", p.kills); c.method_10569("meals", p.meals);
            c.method_10569("levelFloor", p.levelFloor);
            c.method_10569("slotA", p.slotA); c.method_10569("slotB", p.slotB);
            c.method_10569("tide", p.tide); c.method_10569("theme", p.theme);
            c.method_10569("asks", p.asks);
            c.method_10544("warpReady", p.warpReady); c.method_10544("gazeReady", p.gazeReady); c.method_10544("mercyReady", p.mercyReady);
            // Same 6-per-tide layout that read expects: tide t, art a goes to index t * 6 + a.
            int[] g = new int[18];
            for (int i = 0; i < 18; i++) g[i] = p.growth[i / 6][i % 6];
            c.method_10539("growth", g);
            c.method_10544("moonReady", p.moonReady); c.method_10544("drainReady", p.drainReady);
            c.method_10544("charmReady", p.charmReady); c.method_10544("piranhaReady", p.piranhaReady);
            c.method_10556("declined", p.declined); c.method_10556("climb", p.climb);
            c.method_10556("converted", p.converted); c.method_10582("from", p.from);
            c.method_10566("binds", p.binds); c.method_10566("quest", p.quest);
            class_2499 bl = new class_2499();
            for (String b : p.bestiary) bl.add(class_2519.method_23256(b));
            c.method_10566("bestiary", bl);
            list.add(c);
        });
        nbt.method_10566("players", list);

        class_2499 sl = new class_2499();
        for (Scar s : scars) {
            class_2487 c = new class_2487();
            c.method_10582("world", s.world());
            c.method_10549("x", s.x()); c.method_10549("y", s.y()); c.method_10549("z", s.z());
            c.method_10549("r", s.radius());
            c.method_10544("until", s.until());
            sl.add(c);
        }
        nbt.method_10566("scars", sl);
        return nbt;
    }
}
