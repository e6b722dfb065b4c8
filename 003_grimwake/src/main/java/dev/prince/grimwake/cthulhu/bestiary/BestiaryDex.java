package dev.prince.grimwake.cthulhu.bestiary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1412;
import net.minecraft.class_1480;
import net.minecraft.class_1551;
import net.minecraft.class_1577;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5757;
import net.minecraft.class_5762;
import net.minecraft.class_6862;
import net.minecraft.class_7110;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * "What eats in my water", gathered from the entity registry: a summonable
 * living type belongs to the dex if it is tagged as domain fauna, hand-curated,
 * or in a water spawn group. Any other type is admitted only when its name
 * reads aquatic and a probe instance actually swims. Every candidate is
 * INSTANTIATION-PROBED: a type whose entity will not build is dropped, so a
 * broken mob fails safe instead of throwing at a player.
 *
 * <p> Players and the never-list are never fauna; our own types join only when
 * tagged. The hand-made piranha entry always leads the list.
 */
public final class BestiaryDex {

    private BestiaryDex() {
    }

    /** Entity types tagged as domain fauna. */
    public static final class_6862<class_1299<?>> FAUNA = class_6862.method_40092(
            class_7924.field_41266, new class_2960("cthulhu", "domain_fauna"));

    /** Entries per page. */
    public static final int PAGE = 8;

    /**
     * Id of the hand entry only; no entity type is registered under it.
     */
    public static final class_2960 PIRANHA = new class_2960("grimwake_reborn", "domain_piranha");
    public static final String PIRANHA_NAME_KEY = "entity.grimwake_reborn.cth_piranha";

    /** True for the pinned hand entry's id. */
    public static boolean pinned(class_2960 id) {
        return PIRANHA.equals(id);
    }

    /** Ids that are never part of the dex. */
    private static final Pattern NEVER = Pattern.compile(
            "shipbreaker|ship_breaker|maze_mother|captain_cornelia|terrible_chakram|maze_rose|elder_guardian");

    private static final Set<String> OWN =
            Set.of("grimwake_reborn", "cthulhu", "grimwake");

    public record Species(class_2960 id, class_1299<?> type, String mod, int size, float depth) {

        /** True only for the hand entry, which is not a real entity type. */
        public boolean pinned() {
            // Only the hand entry is built with a null type, and name() relies on the same test.
            return type == null;
        }

        public class_2561 name() {
            return type == null ? class_2561.method_43471(PIRANHA_NAME_KEY) : type.method_5897();
        }

        /** One-letter size band. */
        public String sizeLetter() {
            // Any size other than 0 or 1 reads as L.
            return size == 0 ? "S" : size == 1 ? "M" : "L";
        }

        /** The id's path. */
        public String path() {
            return id.method_12832();
        }
    }

    // hand-vetted aquatics: vanilla and Aquamirae by path, other mods by full id
    private static final Set<String> VANILLA = Set.of(
            "cod", "salmon", "tropical_fish", "pufferfish", "squid", "glow_squid",
            "dolphin", "turtle", "axolotl", "tadpole", "drowned", "guardian");
    private static final Set<String> AQUAMIRAE = Set.of(
            "scuttler", "shellback", "golden_moth", "maw", "spinefish",
            "abyssal_scyphoid", "anglerfish", "eel", "tortured_soul");
    private static final Set<String> OTHER_MODS = Set.of(
            "saintsdragons:moop",
            "saintsdragons:varasuchus",
            "deeperdarker:angler_fish",
            "deeperdarker:sculk_leech",
            "deeperdarker:sculk_snapper",
            "naturalist:bass",
            "naturalist:catfish",
            "betterend:cubozoa",
            "betterend:end_fish",
            "betternether:hydrogen_jellyfish",
            "creeperoverhaul:ocean_creeper",
            "friendsandfoes:crab",
            "promenade:sunken_skeleton",
            "adventurez:ender_whale");

    /** Tokens of a species name that declare it aquatic: EXACT for real short words, PREFIX for stems. */
    private static final Set<String> WORD_EXACT = Set.of(
            "ray", "cod", "eel", "bass", "pike", "koi", "carp", "crab", "tuna",
            "trout", "perch", "shark", "orca", "whale", "squid", "fish", "gar",
            "ide", "bream", "sole", "tetra");

    private static final String[] WORD_START = {
            "fish", "squid", "dolphin", "jelly", "shark", "whale", "octopus", "angler",
            "piranha", "catfish", "nautilus", "seahorse", "urchin", "starfish", "lobster",
            "shrimp", "oyster", "barnacle", "leviathan", "kraken", "barracuda", "marlin",
            "stingray", "manta", "krill", "sunfish", "guardian", "moop", "scyphoid",
            "cubozoa", "isopod", "clam", "puffer", "salmon", "lamprey", "coelacanth"
    };

    /** A species name that reads aquatic by token. Used only for untagged, uncurated mobs outside the water groups; the explicit tags and curated lists decide the rest. */
    public static boolean looksAquatic(String path) {
        // Splits on underscores and digits: "giant_shark2" gives "giant" and "shark". A leading
        // digit or underscore yields an empty first token, which is skipped.
        for (String tok : path.split("[_\\d]+")) {
            if (tok.isEmpty()) continue;
            if (WORD_EXACT.contains(tok)) return true;
            for (String w : WORD_START) {
                // Prefix match, so "sharkling" passes by "shark". Short words sit in WORD_EXACT
                // because as prefixes they would over-match: "ray" would also admit "rayon".
                if (tok.startsWith(w)) return true;
            }
        }
        return false;
    }

    /** True for ids on the never-list, which are never fauna. */
    public static boolean blocked(class_2960 id) {
        return NEVER.matcher(id.method_12832()).find();
    }

    /** True for our own ids: we tag them by hand, and they are never auto-admitted. */
    public static boolean own(class_2960 id) {
        // Decided by namespace alone.
        return OWN.contains(id.method_12836());
    }

    /** True for the hand-vetted vanilla aquatics, Aquamirae inhabitants and listed other-mod ids. */
    public static boolean curated(class_2960 id) {
        String ns = id.method_12836();
        String path = id.method_12832();
        if (ns.equals("minecraft")) {
            return VANILLA.contains(path);
        }
        if (ns.equals("aquamirae")) {
            return AQUAMIRAE.contains(path);
        }
        // Other mods are matched on the full "namespace:path" string.
        return OTHER_MODS.contains(id.toString());
    }

    /** True when a spawned mob belongs to the water: a water creature, guardian, drowned, axolotl or tadpole, or any mob that swims by navigation or move control. */
    public static boolean aquatic(class_1297 e) {
        return e instanceof class_1480 || e instanceof class_1577
                || e instanceof class_1551
                || e instanceof class_5762
                || e instanceof class_7110
                || (e instanceof class_1308 m && (m.method_5942() instanceof class_1412
                        || m.method_5962() instanceof class_5757));
    }

    /** The spawn groups the water keeps. */
    static boolean waterGroup(class_1311 g) {
        // The same four groups that depthOf gives a depth guess for.
        return g == class_1311.field_6300 || g == class_1311.field_24460
                || g == class_1311.field_30092 || g == class_1311.field_34447;
    }

    // scan results, kept until reset
    private static volatile List<Species> LIST;
    private static volatile Map<class_2960, Species> BY_ID = Map.of();

    /** Forget the scan so it runs again. */
    public static void reset() {
        LIST = null;
        BY_ID = Map.of();
    }

    /** The pinned hand entry first, then discovered fauna grouped by mod, shallowest first within a mod. */
    public static List<Species> list(MinecraftServer server) {
        // LIST is read once into a local, so a concurrent reset cannot null the value returned
        // here.
        List<Species> l = LIST;
        if (l == null) {
            synchronized (BestiaryDex.class) {
                l = LIST;
                if (l == null) {
                    l = scan(server);
                    LinkedHashMap<class_2960, Species> m = new LinkedHashMap<>();
                    for (Species s : l) {
                        m.put(s.id(), s);
                    }
                    // BY_ID is written before LIST, so any thread that sees a non-null LIST also
                    // sees the matching map.
                    BY_ID = m;
                    LIST = l;
                }
            }
        }
        return l;
    }

    /** The species for an id, or null when it was not discovered. */
    public static Species get(MinecraftServer server, class_2960 id) {
        list(server);
        // The hand entry is in the map too, so get(PIRANHA) returns it.
        return BY_ID.get(id);
    }

    /** Page count for {@link #PAGE}. */
    public static int pages(int n) {
        // Ceiling division with a floor of one page: n=0 gives 1, n=8 gives 1, n=9 gives 2.
        return Math.max(1, (n + PAGE - 1) / PAGE);
    }

    private static List<Species> scan(MinecraftServer server) {
        // Every probe instance is built against this one world.
        class_3218 world = server.method_30002();
        ArrayList<Species> out = new ArrayList<>();
        for (var e : class_7923.field_41177.method_29722()) {
            class_2960 id = e.getKey().method_29177();
            class_1299<?> t = e.getValue();
            try {
                // Cheap checks run first, so skipped types are never instantiated.
                if (t == class_1299.field_6097 || !t.method_5896() || blocked(id)) continue;
                boolean tagged = t.method_20210(FAUNA);
                // our own types join only when tagged
                if (own(id) && !tagged) continue;
                // Sure types skip the swim test below; only name matches must prove they swim.
                boolean sure = tagged || curated(id) || waterGroup(t.method_5891());
                // the rest are admitted only when the name itself reads aquatic
                if (!sure && !looksAquatic(id.method_12832())) continue;
                class_1297 made;
                try {
                    // Throwable, not Exception: a mob class that fails to link or initialise is
                    // dropped like any other failure.
                    made = t.method_5883(world);
                } catch (Throwable err) {
                    continue; // fails to load: leave it out, fail safe
                }
                // Null or non-living results are dropped even for sure types.
                if (!(made instanceof class_1309)) continue;
                // sure types join as they are; name matches must also swim
                if (sure || aquatic(made)) {
                    out.add(new Species(id, t, modName(id.method_12836()), sizeOf(t), depthOf(id, t)));
                }
            } catch (Throwable ignored) {
                // a broken type is skipped, never fatal
            }
        }
        // Rank, then mod display name, then depth, then id. The id string gives a total order, so
        // equal depths still sort the same way each scan.
        out.sort(Comparator.comparingInt((Species s) -> modRank(s.id().method_12836()))
                .thenComparing(s -> s.mod())
                .thenComparingDouble(Species::depth)
                .thenComparing(s -> s.id().toString()));
        // Added after sorting, so it always leads whatever its depth; its 0.04 depth takes no part
        // in ordering.
        out.add(0, new Species(PIRANHA, null, "Eldritch", 0, 0.04f));
        // Immutable, so callers cannot alter the cached list.
        return List.copyOf(out);
    }

    /** Vanilla first, then Aquamirae, then the rest. */
    private static int modRank(String ns) {
        return ns.equals("minecraft") ? 0 : ns.equals("aquamirae") ? 1 : 2;
    }

    /** The mod's real name from its loader metadata, falling back to the id. */
    static String modName(String ns) {
        try {
            // An unknown namespace, or any runtime failure, falls back to the namespace itself.
            return FabricLoader.getInstance().getModContainer(ns)
                    .map(c -> c.getMetadata().getName())
                    .orElse(ns);
        } catch (RuntimeException e) {
            return ns;
        }
    }

    /** S/M/L from the entity's physical footprint. */
    static int sizeOf(class_1299<?> t) {
        float big = Math.max(t.method_17685(), t.method_17686());
        // Uses the larger of the two dimensions: 0.6 gives S, 1.4 gives M, and exactly 2.2 gives
        // L.
        return big < 0.9f ? 0 : big < 2.2f ? 1 : 2;
    }

    /** 0 shore to 1 abyss: curated depth for the vanilla and Aquamirae sets, else a guess from the spawn group, biased a touch deeper by size. */
    static float depthOf(class_2960 id, class_1299<?> t) {
        String ns = id.method_12836();
        String p = id.method_12832();
        if (ns.equals("minecraft")) {
            switch (p) {
                case "cod":             return 0.08f;
                case "salmon":          return 0.16f;
                case "tropical_fish":   return 0.24f;
                case "pufferfish":      return 0.32f;
                case "squid":           return 0.42f;
                case "dolphin":         return 0.50f;
                case "turtle":          return 0.56f;
                case "axolotl":         return 0.60f;
                case "tadpole":         return 0.64f;
                case "drowned":         return 0.72f;
                case "glow_squid":      return 0.82f;
                case "guardian":        return 0.90f;
                default: break;
            }
        }
        if (ns.equals("aquamirae")) {
            switch (p) {
                case "golden_moth":       return 0.35f;
                case "scuttler":          return 0.55f;
                case "shellback":         return 0.60f;
                case "tortured_soul":     return 0.70f;
                case "eel":               return 0.78f;
                case "spinefish":         return 0.80f;
                case "abyssal_scyphoid":  return 0.86f;
                case "maw":               return 0.90f;
                case "anglerfish":        return 0.95f;
                default: break;
            }
        }
        float d = switch (t.method_5891()) {
            case field_24460 -> 0.30f;
            case field_6300 -> 0.50f;
            case field_34447 -> 0.60f;
            case field_30092 -> 0.85f;
            // Types outside the water groups, admitted by tag, list or name, default to 0.60.
            default -> 0.60f;
        };
        // Only large types get the 0.10 bump, capped at 1: a large type in the 0.85 group lands at
        // 0.95. Curated depths return earlier and are never bumped.
        return Math.min(1f, d + (sizeOf(t) == 2 ? 0.10f : 0f));
    }
}
