/*
 * Maps an origin id to a fixed bundle of drawing values: three colours, a motif, a sigil layout
 * and particle names. of() first tries an exact, case-sensitive table; failing that, an id whose
 * namespace is in PACK is lowercased and scanned against WORDS in order, and the first word it
 * contains picks the look. Everything else, including null, empty or colon-less ids, gets DEFAULT.
 * EXACT, PACK and WORDS are set up after the enum constants during class initialization, so
 * lookups only work once the class has fully loaded.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The colours, motif, sigil and particles an obelisk is drawn with, chosen by origin id. Reading it
 * is total: of() always returns a look, falling back to DEFAULT for an unknown origin.
 */
public enum VisitLook {

    /** The fall-through. */
    DEFAULT(0xA98BFF, 0x6A4BD6, 0xF1EAFF, Motif.MOTES, new Sigil(2, 0, 7, 3, 12, 0, 1),
            "dust", "end_rod", "enchant"),

    VAMPIRE(0xD0203A, 0x7A0A1E, 0xFF8CA0, Motif.BATS, new Sigil(2, 0, 5, 2, 16, 3, 0),
            "dust", "crimson_spore", "dust2"),

    HOLLOW(0xEEE3C8, 0xFF8A2A, 0xFFC060, Motif.LANTERNS, new Sigil(2, 0, 0, 0, 14, 4, 4),
            "dust2", "flame", "ash"),

    HUNTER(0xE8B84A, 0xB8741E, 0xFFE9A8, Motif.ARROWS, new Sigil(2, 0, 0, 0, 12, 2, 2),
            "dust", "small_flame", "dust2"),

    LICH(0x6EE1B9, 0x2E8C74, 0xD8FFF0, Motif.MIST, new Sigil(2, 0, 6, 2, 8, 5, 1),
            "soul_fire_flame", "soul", "dust"),

    /** Covers both the eldritch origins and the child of Cthulhu. */
    ELDRITCH(0x35C7C0, 0x1D5FA8, 0xBFFFF4, Motif.FISH, new Sigil(3, 1, 5, 2, 7, 1, 1),
            "nautilus", "bubble_pop", "dust"),

    SCULK(0x4FD6D9, 0x0E4F66, 0xBFFFFF, Motif.SENSOR, new Sigil(3, 0, 0, 0, 6, 9, 0),
            "sculk_charge", "sculk_soul", "sculk_charge_pop"),

    REANIMATOR(0xA8DCFF, 0x4F7CFF, 0xFFFFFF, Motif.ARCS, new Sigil(2, 0, 6, 1, 8, 0, 2),
            "electric_spark", "end_rod", "dust"),

    HEXWITCH(0xB06CFF, 0xFFD27A, 0xF3E1FF, Motif.HEX, new Sigil(2, 0, 6, 2, 12, 4, 1),
            "witch", "small_flame", "dust"),

    BEELZEBUB(0xF2A81D, 0x8A5A0C, 0xFFE29A, Motif.CELLS, new Sigil(2, 0, 0, 0, 6, 8, 0),
            "falling_honey", "dust", "dust2"),

    GLUTTONY(0xC0283C, 0xE8B84A, 0xFFE6A0, Motif.MAW, new Sigil(3, 0, 0, 0, 18, 3, 0),
            "crimson_spore", "dripping_honey", "dust"),

    GOBLIN(0xF5C542, 0x5E9B34, 0xFFF4B0, Motif.COINS, new Sigil(2, 0, 0, 0, 10, 6, 0),
            "happy_villager", "dust", "dust2"),

    HOARDER(0xD98C4A, 0x7A4A2B, 0xFFD9A0, Motif.GLINTS, new Sigil(2, 2, 4, 1, 8, 1, 3),
            "wax_on", "wax_off", "dust"),

    CANDLE(0xFFB347, 0xF1E3B8, 0xFFF2C8, Motif.FLAMES, new Sigil(2, 0, 0, 0, 8, 5, 5),
            "flame", "small_flame", "dust"),

    ICARUS(0xFFE08A, 0x9ED3FF, 0xFFFFFF, Motif.FEATHERS, new Sigil(2, 0, 0, 0, 14, 7, 6),
            "cloud", "end_rod", "dust2"),

    SHULKER(0xC9A8FF, 0x7C4DD6, 0xF6EEFF, Motif.SHARDS, new Sigil(3, 2, 4, 1, 8, 0, 0),
            "end_rod", "dragon_breath", "dust");

    /** The motif a look is drawn with. */
    public enum Motif { MOTES, BATS, LANTERNS, ARROWS, MIST, FISH, SENSOR, ARCS, HEX, CELLS, MAW, COINS, GLINTS, FLAMES, FEATHERS, SHARDS }

    /**
     * The sigil's layout: ring count, shape, star points and skip, slot count, glyph and centre mark.
     */
    public record Sigil(int rings, int shape, int star, int skip, int slots, int glyph, int centre) {}

    /**
     * The three colours as packed ints, written in hex in each constant.
     */
    public final int primary;
    public final int secondary;
    public final int core;
    public final Motif motif;
    public final Sigil sigil;
    /** Particle names used by this look. */
    public final List<String> particles;

    VisitLook(int primary, int secondary, int core, Motif motif, Sigil sigil, String... particles) {
        this.primary = primary;
        this.secondary = secondary;
        this.core = core;
        this.motif = motif;
        this.sigil = sigil;
        // List.of copies the varargs into an unmodifiable list, so the particle names cannot
        // change after construction.
        this.particles = List.of(particles);
    }

    /** The look for an origin id. Never null. */
    public static VisitLook of(String originId) {
        // Null or empty never reaches the map or the string work below.
        if (originId == null || originId.isEmpty()) return DEFAULT;
        // The exact match is case-sensitive: "Basic_Origins:Vampire" misses here but is caught by
        // the word scan once lowercased.
        VisitLook exact = EXACT.get(originId);
        if (exact != null) return exact;
        // Ids from a known pack that are not listed exactly are matched by the words they contain.
        String s = originId.toLowerCase(Locale.ROOT);
        int colon = s.indexOf(':');
        // Word matching applies only to known namespaces: "other:vampire" has a colon but its
        // namespace "other" is not in PACK, so it gets DEFAULT.
        if (colon < 0 || !PACK.contains(s.substring(0, colon))) return DEFAULT;
        // Matching is by substring and by list order, so "hunter:giant_hunter" gives HUNTER, not
        // GLUTTONY, because "hunter" is listed before "giant".
        for (String[] w : WORDS) {
            // The second column must name a constant exactly, or valueOf throws
            // IllegalArgumentException.
            if (s.contains(w[0])) return valueOf(w[1]);
        }
        return DEFAULT;
    }

    /** Every origin named exactly. */
    public static Set<String> knownIds() {
        // An unmodifiable snapshot, so callers cannot alter EXACT.
        return Set.copyOf(EXACT.keySet());
    }

    /**
     * Written only by the static block below; of() and knownIds() only read it afterwards.
     */
    private static final Map<String, VisitLook> EXACT = new HashMap<>();

    /** The namespaces whose ids are matched by word. */
    private static final Set<String> PACK = Set.of(
            "basic_origins", "hunter", "hollow_harvest", "lich", "hoarder", "candleborn",
            "giant", "royal_origins", "hex_enchanter", "sculk_lord", "frankenstein", "grimwake_reborn",
            "grimwake_eldritch_alpha", "cthulhu", "six_crowns", "rykard", "lantern", "grimwake",
            "fortune_seeker");

    /** Matched against the lowercased id in this order; the first hit wins. */
    private static final String[][] WORDS = {
            {"vampire", "VAMPIRE"}, {"hollow", "HOLLOW"}, {"pumpkin", "HOLLOW"}, {"hunter", "HUNTER"},
            {"lich", "LICH"}, {"eldritch", "ELDRITCH"}, {"cthulhu", "ELDRITCH"}, {"sculk", "SCULK"},
            {"reanimator", "REANIMATOR"}, {"frankenstein", "REANIMATOR"}, {"hex", "HEXWITCH"},
            {"witch", "HEXWITCH"}, {"beelzebub", "BEELZEBUB"}, {"apiarch", "BEELZEBUB"},
            {"broodmother", "BEELZEBUB"}, {"glutton", "GLUTTONY"}, {"giant", "GLUTTONY"},
            {"goblin", "GOBLIN"}, {"hoarder", "HOARDER"}, {"candle", "CANDLE"}, {"lantern", "CANDLE"},
            {"skyborn", "ICARUS"}, {"icarus", "ICARUS"}, {"shulker", "SHULKER"},
    };

    static {
        // A repeated id would overwrite its earlier entry, so each id should be put once.
        for (String id : new String[]{"basic_origins:vampire", "basic_origins:vampire_initiate"}) EXACT.put(id, VAMPIRE);
        EXACT.put("hollow_harvest:hollow_harvest", HOLLOW);
        EXACT.put("hunter:hunter", HUNTER);
        EXACT.put("lich:lich", LICH);
        // Both eldritch namespaces and the cthulhu namespace share one look, matching the note on
        // ELDRITCH.
        for (String id : new String[]{"grimwake_reborn:eldritch", "cthulhu:child_of_cthulhu",
                "grimwake_eldritch_alpha:eldritch", "grimwake_eldritch_alpha:child_of_cthulhu"}) EXACT.put(id, ELDRITCH);
        // The lore variants of the sovereign are listed one by one, and a royal_origins initiate
        // joins them.
        for (String id : new String[]{"sculk_lord:sculk_sovereign", "sculk_lord:sculk_sovereign_lore_guardian",
                "sculk_lord:sculk_sovereign_lore_feast", "sculk_lord:sculk_sovereign_lore_both",
                "royal_origins:sculk_initiate"}) EXACT.put(id, SCULK);
        for (String id : new String[]{"frankenstein:reanimator", "frankenstein:reanimator_initiate"}) EXACT.put(id, REANIMATOR);
        for (String id : new String[]{"royal_origins:hex_initiate", "hex_enchanter:hex_enchanter"}) EXACT.put(id, HEXWITCH);
        for (String id : new String[]{"royal_origins:beelzebub", "royal_origins:apiarch", "royal_origins:broodmother"}) EXACT.put(id, BEELZEBUB);
        EXACT.put("giant:giant", GLUTTONY);
        EXACT.put("basic_origins:goblin", GOBLIN);
        EXACT.put("hoarder:hoarder", HOARDER);
        EXACT.put("candleborn:candleborn", CANDLE);
        EXACT.put("lantern:lantern", CANDLE);
        EXACT.put("basic_origins:skyborn", ICARUS);
        EXACT.put("grimwake_reborn:glass_shulker", SHULKER);
    }
}
