/*
 * Draws weighted random weapons and complete armour sets from the item registry, drops loot-table
 * chests around a player, applies a few player effects (pulling hostiles in, shrinking, a long
 * teleport), and schedules delayed boss ambushes. Registry scans are cached lazily in static
 * fields: the weapon list, the armour-set lists and the grade map are kept for the life of the
 * process, while the chest-table list is dropped on data pack reload and server stop. Callers pass
 * a tier cap that is compared against the 1 to 3 grades from grade and setGrade. debt queues a
 * Debt, and the tick handler registered by initialize spawns it through arrive once it is due, so
 * initialize must have run for any debt to fire.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1267;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1322;
import net.minecraft.class_1528;
import net.minecraft.class_1588;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1829;
import net.minecraft.class_1831;
import net.minecraft.class_1835;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2621;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_6885;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8490;
import net.minecraft.server.MinecraftServer;

/** Weighted weapon and armour picks, treasure chests, and the Fate's Debt boss ambush. */
public final class HollowHarvestTreasure {
    private HollowHarvestTreasure() {}

    /** Mods whose items get the heaviest pick weight. */
    private static final Set<String> FAVOURED = Set.of("simplyswords", "soulsweapons", "mcdw", "mcda",
            "mythicupgrades", "simplybows", "arsenal");
    /** Top loot tables, left out below tier 3 when other tables remain. */
    private static final Pattern TOP_LOOT = Pattern.compile(
            "end_city|bastion|ancient_city|stronghold|woodland|trial|vault|boss|legend|ominous");
    /**
     * Matched with find against the method_12832 part of an id, so a hit anywhere in that string
     * excludes it; clean applies it to weapons, armour and chest tables alike.
     */
    private static final Pattern BANNED = Pattern.compile(
            "test|debug|creative|admin|_dev|dev_|placeholder|dummy|projectile|spawn_egg|unobtainable|god_|hollow_harvest|grave_stake");
    /**
     * debt keeps only the ids that class_7923.field_41177.method_10250 accepts, so entries from
     * mods that are not present drop out of the pool.
     */
    private static final List<String> BOSSES = List.of(
            "minecraft:wither", "bosses_of_mass_destruction:lich", "bosses_of_mass_destruction:gauntlet",
            "bosses_of_mass_destruction:void_blossom", "bosses_of_mass_destruction:obsidilith",
            "soulsweapons:accursed_lord_boss", "soulsweapons:draugr_boss", "soulsweapons:night_shade",
            "soulsweapons:returning_knight", "soulsweapons:chaos_monarch", "soulsweapons:moonknight",
            "soulsweapons:day_stalker", "soulsweapons:night_prowler", "soulsweapons:frost_giant");
    /**
     * Fixed ids for the two modifiers arrive adds, one per attribute, so each modifier keeps a
     * stable identity.
     */
    private static final UUID DEBT_HEALTH = UUID.fromString("5c1e7d0e-4f0b-4b8e-9d1a-6a1d2f3e4b50");
    private static final UUID DEBT_ATTACK = UUID.fromString("5c1e7d0e-4f0b-4b8e-9d1a-6a1d2f3e4b51");

    /**
     * Built once by weapons() and never reset, not even on reload.
     */
    private static List<Weighted> weapons;
    /**
     * sets, setWeights and setGrades are parallel lists filled together by sets(), so index i in
     * each refers to the same armour set.
     */
    private static List<List<class_2960>> sets;
    private static List<Integer> setWeights;
    private static List<Integer> setGrades;
    /**
     * Null means the next chests() call rebuilds the list; the reload and stop handlers set it
     * back to null.
     */
    private static List<class_2960> chests;

    /**
     * Pending ambushes, added by debt and drained by tick.
     */
    private static final List<Debt> DEBTS = new ArrayList<>();
    /**
     * Guards against registering the event handlers twice.
     */
    private static boolean initialized;

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Loot tables can change on reload, so the cached table list is discarded.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            chests = null;
        });
        // Pending debts are dropped with the server so none fires in a later server run within the
        // same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            DEBTS.clear();
            chests = null;
        });
        ServerTickEvents.END_SERVER_TICK.register(HollowHarvestTreasure::tick);
    }

    /**
     * Example: a pool with one "minecraft" item, one FAVOURED item and one other item totals 7, so
     * they are drawn with chances 1/7, 4/7 and 2/7.
     */
    private static int weight(class_2960 id) {
        if (id.method_12836().equals("minecraft")) {
            return 1;
        }
        return FAVOURED.contains(id.method_12836()) ? 4 : 2;
    }

    private static boolean clean(class_2960 id) {
        return !BANNED.matcher(id.method_12832()).find();
    }

    /**
     * Only ids under "minecraft" are gated, so netherite gear from other namespaces is never held
     * back by the foundNetherite flag.
     */
    private static boolean netherite(class_2960 id) {
        return id.method_12836().equals("minecraft") && id.method_12832().startsWith("netherite");
    }

    /**
     * Keeps every clean id whose item is an instance of one of the four checked classes. The list
     * follows registry iteration order, which pick walks through.
     */
    private static List<Weighted> weapons() {
        if (weapons == null) {
            var out = new ArrayList<Weighted>();
            for (var item : class_7923.field_41178) {
                var id = class_7923.field_41178.method_10221(item);
                if (!clean(id)) {
                    continue;
                }
                if (item instanceof class_1829 || item instanceof class_1743
                        || item instanceof class_1835 || item instanceof class_1811) {
                    out.add(new Weighted(id, weight(id)));
                }
            }
            weapons = List.copyOf(out);
        }
        return weapons;
    }

    /** A weighted random weapon, vanilla netherite only once found; empty when nothing fits. */
    public static class_1799 weapon(class_3222 player, boolean foundNetherite) {
        // Grades never exceed 3, so this overload applies no grade cap.
        return weapon(player, foundNetherite, 3);
    }

    /** As above, limited to weapons at or below the given grade. */
    public static class_1799 weapon(class_3222 player, boolean foundNetherite, int tier) {
        // The pool is rebuilt on each call, but grade looks up its cache, so only the first call
        // per item does the costly read.
        var pool = weapons().stream()
                .filter(w -> (foundNetherite || !netherite(w.id()))
                        && grade(class_7923.field_41178.method_10223(w.id())) <= tier)
                .toList();
        var pick = pick(player, pool);
        // With nothing picked, class_1799.field_8037 comes back rather than null, matching the
        // "empty" in the doc comment.
        return pick == null ? class_1799.field_8037
                : new class_1799(class_7923.field_41178.method_10223(pick));
    }

    /** Cached power grades: 1 common, 2 rare, 3 top-tier. */
    private static final Map<class_1792, Integer> GRADES = new HashMap<>();

    /**
     * Computed once per item and cached in GRADES. damage runs before any type check, so a throw
     * from it makes even a class_1811 item grade 3.
     */
    public static int grade(class_1792 item) {
        return GRADES.computeIfAbsent(item, key -> {
            try {
                double damage = damage(key);
                // class_1811 items are graded on method_7841 alone: 384 gives 1, 1000 gives 2,
                // 2000 gives 3.
                if (key instanceof class_1811) {
                    int durability = key.method_7841();
                    return durability <= 500 ? 1 : durability <= 1700 ? 2 : 3;
                }
                // class_1835 items always rank 2, whatever their damage.
                if (key instanceof class_1835) {
                    return 2;
                }
                // Example: a damage of 1 plus a modifier of 7 gives 8.0, which is grade 1. If the
                // class_1831 check then reads a level of 4, the grade is raised to 3, because the
                // higher of the two grades is kept.
                int g = damage > 11.5 ? 3 : damage > 9.5 ? 2 : 1;
                if (key instanceof class_1831 tool) {
                    int level = tool.method_8022().method_8024();
                    g = Math.max(g, level <= 2 ? 1 : level == 3 ? 2 : 3);
                }
                return g;
            } catch (RuntimeException | LinkageError unreadable) {
                return 3; // items that cannot be read count as top grade
            }
        });
    }

    /**
     * Starts at 1.0 and adds the amount of each field_23721 modifier in slot field_6173 whose
     * operation is field_6328; modifiers with other operations are ignored. Example: a single
     * modifier of 5 gives 6.0.
     */
    private static double damage(class_1792 item) {
        double d = 1.0;
        for (var m : item.method_7844(class_1304.field_6173).get(class_5134.field_23721)) {
            if (m.method_6182() == class_1322.class_1323.field_6328) {
                d += m.method_6186();
            }
        }
        return d;
    }

    /**
     * An item id paired with its pick weight from weight().
     */
    private record Weighted(class_2960 id, int weight) {}

    /**
     * Cumulative walk: r is drawn with total as the bound, then each weight is subtracted until r
     * goes negative. Example: weights [1, 4, 2] with r = 5 give 4, then 0, then -2, so the third
     * entry wins. An empty pool totals 0 and returns null.
     */
    private static class_2960 pick(class_3222 player, List<Weighted> pool) {
        int total = pool.stream().mapToInt(Weighted::weight).sum();
        if (total <= 0) {
            return null;
        }
        int r = player.method_6051().method_43048(total);
        for (var w : pool) {
            r -= w.weight();
            if (r < 0) {
                return w.id();
            }
        }
        return null;
    }

    /** Slot order of an armour set: head, chest, legs, feet. */
    private static final class_1304[] ORDER = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};

    /**
     * Groups armour by the namespace of its id plus the armour's method_7686().method_7694()
     * value. LinkedHashMap keeps first-seen order, so the pool order is the same on every run with
     * the same registry.
     */
    private static void sets() {
        if (sets != null) {
            return;
        }
        var groups = new LinkedHashMap<String, class_2960[]>();
        for (var item : class_7923.field_41178) {
            if (item instanceof class_1738 armor) {
                var id = class_7923.field_41178.method_10221(item);
                if (!clean(id)) {
                    continue;
                }
                var key = id.method_12836() + ":" + armor.method_7686().method_7694();
                var slots = groups.computeIfAbsent(key, k -> new class_2960[4]);
                for (int i = 0; i < 4; i++) {
                    // When several items share a key and slot, the first one found keeps the slot.
                    if (armor.method_7685() == ORDER[i] && slots[i] == null) {
                        slots[i] = id;
                    }
                }
            }
        }
        var out = new ArrayList<List<class_2960>>();
        var weights = new ArrayList<Integer>();
        var grades = new ArrayList<Integer>();
        for (var slots : groups.values()) {
            // A group missing any of the four ORDER slots is never offered.
            if (Arrays.stream(slots).allMatch(Objects::nonNull)) {
                out.add(List.of(slots));
                // The set is weighted by its head piece's id, which shares the group's namespace.
                weights.add(weight(slots[0]));
                grades.add(setGrade(slots));
            }
        }
        sets = List.copyOf(out);
        setWeights = List.copyOf(weights);
        setGrades = List.copyOf(grades);
    }

    /** A set's power grade from its total protection and highest toughness. */
    private static int setGrade(class_2960[] slots) {
        // Sums method_7687 across the four pieces and takes the highest method_26353. Example:
        // protection 20 with toughness 2.0 is grade 2, while the same protection with toughness
        // 3.0 is grade 3. The 0.01 margins let exact 0 and 2 toughness values pass their bounds.
        int protection;
        float toughness;
        try {
            protection = 0;
            toughness = 0;
            for (var id : slots) {
                if (class_7923.field_41178.method_10223(id) instanceof class_1738 armor) {
                    protection += armor.method_7687();
                    toughness = Math.max(toughness, armor.method_26353());
                }
            }
        } catch (RuntimeException | LinkageError unreadable) {
            // An unreadable set counts as top grade, so any tier cap below 3 filters it out.
            return 3;
        }
        return protection <= 15 && toughness <= 0.01f ? 1 : protection <= 20 && toughness <= 2.01f ? 2 : 3;
    }

    public static List<class_1799> armorSet(class_3222 player, boolean foundDiamond, boolean foundNetherite) {
        // Tier 3 applies no grade cap.
        return armorSet(player, foundDiamond, foundNetherite, 3);
    }

    /** A weighted whole armour set, vanilla diamond and netherite only once found; empty when none fits. */
    public static List<class_1799> armorSet(class_3222 player, boolean foundDiamond,
            boolean foundNetherite, int tier) {
        // Must come first, since the lists read below stay null until sets() has filled them.
        sets();
        var pool = new ArrayList<Integer>();
        int total = 0;
        for (int i = 0; i < sets.size(); i++) {
            if (setGrades.get(i) > tier) {
                continue;
            }
            var head = sets.get(i).get(0);
            // Only the head piece's id is checked, and only under "minecraft", for the diamond and
            // netherite gates.
            if (head.method_12836().equals("minecraft")) {
                if (head.method_12832().startsWith("diamond") && !foundDiamond) {
                    continue;
                }
                if (head.method_12832().startsWith("netherite") && !foundNetherite) {
                    continue;
                }
            }
            pool.add(i);
            total += setWeights.get(i);
        }
        if (total <= 0) {
            return List.of();
        }
        // Same cumulative walk as pick, run over set indices rather than Weighted entries.
        int r = player.method_6051().method_43048(total);
        for (int i : pool) {
            r -= setWeights.get(i);
            if (r < 0) {
                return sets.get(i).stream()
                        .map(id -> new class_1799(class_7923.field_41178.method_10223(id))).toList();
            }
        }
        return List.of();
    }

    /** All chest loot tables except village, spawn bonus and banned ones, sorted by id. */
    private static List<class_2960> chests(MinecraftServer server) {
        // Reads the ids that server.method_3857().method_51193(class_8490.field_44498) returns,
        // keeps paths starting with "chests/", and sorts by full id string. The order is therefore
        // fixed, so a random index maps to the same table for the same set of tables.
        if (chests == null) {
            chests = server.method_3857().method_51193(class_8490.field_44498).stream()
                    .filter(id -> id.method_12832().startsWith("chests/")
                            && !id.method_12832().contains("village/")
                            && !id.method_12832().contains("spawn_bonus")
                            && clean(id))
                    .sorted(Comparator.comparing(class_2960::toString))
                    .toList();
        }
        return chests;
    }

    /** Places up to three loot chests on the ground around the player; returns how many were placed. */
    public static int treasureField(class_3222 player) {
        // Tier 3 keeps the top loot tables in the pool.
        return treasureField(player, 3);
    }

    /** As above; below tier 3 the top loot tables are left out when other tables remain. */
    public static int treasureField(class_3222 player, int tier) {
        var world = player.method_51469();
        var tables = chests(player.method_5682());
        // If dropping the TOP_LOOT matches would leave nothing, the full list is used instead, so
        // a low tier never empties a non-empty pool.
        if (tier < 3) {
            var modest = tables.stream().filter(id -> !TOP_LOOT.matcher(id.method_12832()).find()).toList();
            if (!modest.isEmpty()) {
                tables = modest;
            }
        }
        // With no tables, nothing is placed and no sound plays.
        if (tables.isEmpty()) {
            return 0;
        }
        int placed = 0;
        var random = player.method_6051();
        // At most 24 attempts to place 3 chests. Each attempt picks a random angle and a distance
        // from 2.5 to 5.5 blocks, then rounds to a block position at the player's Y.
        for (int tries = 0; tries < 24 && placed < 3; tries++) {
            double angle = random.method_43058() * Math.PI * 2;
            double distance = 2.5 + random.method_43058() * 3.0;
            var centre = class_2338.method_49637(
                    player.method_23317() + Math.cos(angle) * distance,
                    player.method_23318(),
                    player.method_23321() + Math.sin(angle) * distance);
            // Scans six heights from 2 above to 3 below, top down. The first spot that passes the
            // three block-state checks gets a chest, and the scan stops there even if no
            // class_2621 is found, so that attempt adds nothing.
            for (int dy = 2; dy >= -3; dy--) {
                var spot = centre.method_10086(dy);
                if (world.method_8320(spot).method_26215()
                        && world.method_8320(spot.method_10074()).method_26212(world, spot.method_10074())
                        && world.method_8320(spot.method_10084()).method_26215()) {
                    world.method_8501(spot, class_2246.field_10034.method_9564());
                    if (world.method_8321(spot) instanceof class_2621 chest) {
                        // Each chest draws its table independently, so two chests can share one
                        // table.
                        chest.method_11285(tables.get(random.method_43048(tables.size())), random.method_43055());
                        placed++;
                        world.method_14199(class_2398.field_11211,
                                spot.method_10263() + 0.5, spot.method_10264() + 0.8, spot.method_10260() + 0.5,
                                8, 0.3, 0.3, 0.3, 0.0);
                    }
                    break;
                }
            }
        }
        // The sound plays only if at least one chest was placed.
        if (placed > 0) {
            world.method_8396(null, player.method_24515(), class_3417.field_26980, class_3419.field_15248, 1f, 1.2f);
        }
        return placed;
    }

    /** Teleports up to eight nearby unnamed hostiles into a ring around the player; returns how many moved. */
    public static int magnet(class_3222 player) {
        // Searches a box 48 blocks out from the player's block, keeping mobs where method_5805 is
        // true, method_5947 is false and method_5797 is null.
        var mobs = player.method_51469().method_8390(class_1588.class,
                new class_238(player.method_24515()).method_1014(48),
                mob -> mob.method_5805() && !mob.method_5947() && mob.method_5797() == null);
        int count = 0;
        var random = player.method_6051();
        for (var mob : mobs) {
            // Only successful teleports count toward the cap of 8, so when a teleport fails a
            // later mob can take its place.
            if (count >= 8) {
                break;
            }
            double angle = random.method_43058() * Math.PI * 2;
            // Lands each mob 6 blocks from the player at the player's Y; the effect is applied
            // only after the teleport returns true.
            if (mob.method_6082(player.method_23317() + Math.cos(angle) * 6,
                    player.method_23318(), player.method_23321() + Math.sin(angle) * 6, true)) {
                mob.method_6092(new class_1293(class_1294.field_5912, 200, 0, false, false));
                count++;
            }
        }
        // The sound plays even when no mob moved.
        player.method_51469().method_8396(null, player.method_24515(),
                class_3417.field_15193, class_3419.field_15251, 1f, 0.8f);
        return count;
    }

    public static boolean pehkui() {
        return FabricLoader.getInstance().isModLoaded("pehkui");
    }

    /** Halves the player's scale with Pehkui; without it, applies slowness and weakness instead. */
    public static void shrink(class_3222 player, HollowHarvestFortune.Bank bank) {
        // The timestamp is read from method_30002's method_8510 clock, 6000 ticks ahead. The
        // fallback effects last 2400 ticks and leave shrinkUntil unchanged, so unshrink ignores
        // them.
        if (pehkui()) {
            scale(player, "scale set pehkui:base 0.5 @s");
            bank.shrinkUntil = player.method_5682().method_30002().method_8510() + 6000L;
        } else {
            player.method_6092(new class_1293(class_1294.field_5909, 2400, 0));
            player.method_6092(new class_1293(class_1294.field_5911, 2400, 0));
        }
    }

    /** Restores the player's size once the shrink time has passed. */
    public static void unshrink(class_3222 player, HollowHarvestFortune.Bank bank) {
        // A shrinkUntil of 0 or less means no shrink is pending. Without Pehkui the reset command
        // is skipped, but the message and the dirty call still run.
        if (bank.shrinkUntil <= 0 || player.method_5682().method_30002().method_8510() < bank.shrinkUntil) {
            return;
        }
        bank.shrinkUntil = 0;
        if (pehkui()) {
            scale(player, "scale reset pehkui:base @s");
        }
        player.method_7353(class_2561.method_43470("You grow back to your own size.")
                .method_27692(class_124.field_1065), true);
        HollowHarvestFortune.dirty(player);
    }

    /**
     * Runs the command through the server's command manager, using the player's own command source
     * after method_9206(2).
     */
    private static void scale(class_3222 player, String command) {
        player.method_5682().method_3734().method_44252(
                player.method_5671().method_9206(2).method_9217(), command);
    }

    /** Teleports the player to a random structure at least 200 blocks away, or else a random far spot. */
    public static String lostRoad(class_3222 player) {
        // Default radius of 48, the top of the clamp range.
        return lostRoad(player, 48);
    }

    /** As above, with the search radius clamped to 1..48; null outside the overworld. */
    public static String lostRoad(class_3222 player, int radius) {
        var world = player.method_51469();
        if (world.method_27983() != class_1937.field_25179) {
            return null;
        }
        var random = player.method_6051();
        // Copies every structure entry and shuffles it with a Random seeded from the player's
        // random source, then tries at most the first three.
        var structures = new ArrayList<>(world.method_30349()
                .method_30530(class_7924.field_41246).method_40270().toList());
        Collections.shuffle(structures, new Random(random.method_43055()));
        class_2338 target = null;
        String name = null;
        for (int i = 0; i < Math.min(3, structures.size()) && target == null; i++) {
            var entry = structures.get(i);
            try {
                var found = world.method_14178().method_12129().method_12103(world,
                        class_6885.method_40246(entry), player.method_24515(), Math.max(1, Math.min(48, radius)), false);
                // method_10262 is compared with 40_000, which is 200 squared, so any find closer
                // than 200 blocks is rejected and the next entry is tried.
                if (found != null && found.getFirst().method_10262(player.method_24515()) > 40_000) {
                    target = found.getFirst();
                    // The display name is the entry's path with underscores turned into spaces,
                    // e.g. "desert_pyramid" becomes "desert pyramid".
                    name = entry.method_40237().method_29177().method_12832().replace('_', ' ');
                }
            } catch (RuntimeException ignored) {
                // a structure that fails to locate is skipped
            }
        }
        // The fallback spot lies 600 blocks plus a random draw bounded by 900 away, in a random
        // direction, with Y filled in from the heightmap below.
        if (target == null) {
            double angle = random.method_43058() * Math.PI * 2;
            double distance = 600 + random.method_43048(900);
            target = class_2338.method_49637(player.method_23317() + Math.cos(angle) * distance, 0,
                    player.method_23321() + Math.sin(angle) * distance);
        }
        // Load the target chunk so the heightmap is accurate.
        world.method_8497(target.method_10263() >> 4, target.method_10260() >> 4);
        // The player lands one block above the heightmap value at the block centre, keeping their
        // current yaw and pitch.
        int y = world.method_8624(class_2902.class_2903.field_13203, target.method_10263(), target.method_10260());
        world.method_8396(null, player.method_24515(), class_3417.field_14879, class_3419.field_15248, 1f, 0.6f);
        player.method_14251(world, target.method_10263() + 0.5, y + 1, target.method_10260() + 0.5,
                player.method_36454(), player.method_36455());
        player.method_6092(new class_1293(class_1294.field_5906, 200, 0));
        player.method_6092(new class_1293(class_1294.field_5907, 200, 1));
        // Example result: "a desert pyramid at 1200, 71, -340".
        return (name == null ? "the wilds" : "a " + name) + " at " + target.method_10263()
                + ", " + (y + 1) + ", " + target.method_10260();
    }

    /**
     * The due time `at` is on the same method_30002 method_8510 clock that tick reads.
     */
    private record Debt(UUID player, String boss, long at) {}

    /** Schedules a random installed boss to ambush the player in 100 ticks; null on peaceful or with no boss. */
    public static String debt(class_3222 player) {
        if (player.method_51469().method_8407() == class_1267.field_5801) {
            return null;
        }
        var pool = BOSSES.stream()
                .filter(id -> class_7923.field_41177.method_10250(new class_2960(id)))
                .toList();
        if (pool.isEmpty()) {
            return null;
        }
        var boss = pool.get(player.method_6051().method_43048(pool.size()));
        // The player is stored by UUID and looked up again when the debt falls due, 100 ticks on.
        DEBTS.add(new Debt(player.method_5667(), boss, player.method_5682().method_30002().method_8510() + 100));
        player.method_7353(class_2561.method_43470("Fate's Debt comes due. Something answers the reels...")
                .method_27695(class_124.field_1079, class_124.field_1067), false);
        player.method_51469().method_8396(null, player.method_24515(),
                class_3417.field_14792, class_3419.field_15251, 0.6f, 0.6f);
        // Returns the boss type's display name for the caller to show.
        return class_7923.field_41177.method_10223(new class_2960(boss)).method_5897().getString();
    }

    /**
     * Each due debt is removed whether or not it spawns, so a debt that falls due while its player
     * is offline or not alive is dropped.
     */
    private static void tick(MinecraftServer server) {
        if (DEBTS.isEmpty()) {
            return;
        }
        long now = server.method_30002().method_8510();
        DEBTS.removeIf(debt -> {
            if (now < debt.at()) {
                return false;
            }
            var player = server.method_3760().method_14602(debt.player());
            if (player != null && player.method_5805()) {
                arrive(player, debt.boss());
            }
            return true;
        });
    }

    /**
     * Builds the boss, then places, buffs and names it, sets it on the player, and spawns it
     * behind a lightning bolt. If the created entity is not a class_1308 it returns quietly, and
     * since tick has already removed the debt, that debt is gone.
     */
    private static void arrive(class_3222 player, String boss) {
        var world = player.method_51469();
        try {
            var type = class_7923.field_41177.method_10223(new class_2960(boss));
            var entity = type.method_5883(world);
            if (!(entity instanceof class_1308 mob)) {
                return;
            }
            // Flattens the view vector to the horizontal plane. Looking straight up or down leaves
            // it near zero, so +X is used in that case.
            var dir = player.method_5828(1f).method_18805(1, 0, 1);
            if (dir.method_1027() < 0.0001) {
                dir = new class_243(1, 0, 0);
            }
            dir = dir.method_1029();
            var at = class_2338.method_49637(player.method_23317() + dir.field_1352 * 10,
                    player.method_23318(), player.method_23321() + dir.field_1350 * 10);
            // Land on the surface unless it is far from the player's level.
            int y = world.method_8624(class_2902.class_2903.field_13203, at.method_10263(), at.method_10260());
            // Example: a player at Y 20 in a cave with the surface at Y 70 differs by more than
            // 12, so the boss spawns at Y 20.
            if (Math.abs(y - player.method_23318()) > 12) {
                y = (int) player.method_23318();
            }
            // A yaw of the player's plus 180 turns the boss back toward the player.
            mob.method_5808(at.method_10263() + 0.5, y, at.method_10260() + 0.5,
                    player.method_36454() + 180f, 0);
            // Debt bosses get extra health and attack.
            var health = mob.method_5996(class_5134.field_23716);
            // Both attributes are null-checked, since a modded mob may lack them. The 0.5 and 0.3
            // amounts use the same operation, field_6330.
            if (health != null) {
                health.method_26837(new class_1322(DEBT_HEALTH, "Hollow Harvest: Fate's Debt",
                        0.5, class_1322.class_1323.field_6330));
            }
            var attack = mob.method_5996(class_5134.field_23721);
            if (attack != null) {
                attack.method_26837(new class_1322(DEBT_ATTACK, "Hollow Harvest: Fate's Debt",
                        0.3, class_1322.class_1323.field_6330));
            }
            // Runs after the modifiers, so the value read from method_6063 already includes them.
            mob.method_6033(mob.method_6063());
            mob.method_6092(new class_1293(class_1294.field_5907, -1, 0, false, false));
            mob.method_5665(class_2561.method_43470("Fate's Debt: ").method_27692(class_124.field_1079)
                    .method_10852(mob.method_5864().method_5897().method_27661().method_27692(class_124.field_1065)));
            mob.method_5971();
            mob.method_5980(player);
            // The bolt gets method_29498(true) and is added before the boss, at the boss's chosen
            // spot.
            var bolt = class_1299.field_6112.method_5883(world);
            if (bolt != null) {
                bolt.method_24203(mob.method_23317(), mob.method_23318(), mob.method_23321());
                bolt.method_29498(true);
                world.method_8649(bolt);
            }
            // method_6885 is called only when the Wither was actually added to the world.
            if (world.method_8649(mob) && mob instanceof class_1528 wither) {
                wither.method_6885();
            }
        } catch (RuntimeException | LinkageError broken) {
            // A broken modded entity must not crash the server tick.
            player.method_7353(class_2561.method_43470("The debt could not cross into this world. It is forgiven.")
                    .method_27692(class_124.field_1080), false);
        }
    }

    /** The pending-debt count, for tests. */
    public static int debtsForTests() {
        // The size of DEBTS, including debts that are not yet due.
        return DEBTS.size();
    }
}
