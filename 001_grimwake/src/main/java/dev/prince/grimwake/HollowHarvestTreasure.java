/*
 * Builds weighted loot pools from the live item registry and the server's loot tables, caches them
 * in static fields, and draws from them using the player's own random source. On top of these
 * pools sit four player effects: placing loot chests, pulling nearby hostiles in, shrinking the
 * player, and long-range teleporting. A delayed boss summon ("Fate's Debt") is queued in a static
 * list and fired later from a server-tick handler. initialize must run once so that the reload,
 * stop and tick handlers exist; the reload and stop handlers clear the chest cache, and stopping
 * the server also drops any queued debts.
 */
package dev.prince.grimwake;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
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
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1528;
import net.minecraft.class_1538;
import net.minecraft.class_1588;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1829;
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
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8490;
import net.minecraft.server.MinecraftServer;

/**
 * Hollow Harvest treasure: weapons, armour sets, chests and cursed favours.
 *
 * <p>Every weapon and armour pool is built from the live item registry, filtered to the current
 * mod list: loot can never name something that no longer exists, and new mods slot in on their
 * own. Items that are modders' test debris are filtered out by id.
 */
public final class HollowHarvestTreasure {

    /**
     * Everything here is static; the private constructor keeps the class from being instantiated.
     */
    private HollowHarvestTreasure() {}

    /** Mods whose items are drawn more often than those of other mods; vanilla items least often. */
    private static final Set<String> FAVOURED = Set.of(
            "simplyswords", "soulsweapons", "mcdw", "mcda", "mythicupgrades", "simplybows",
            "arsenal");

    /** Id fragments that mark modder test debris and contraptions, not real drops. */
    private static final Pattern BANNED = Pattern.compile(
            "test|debug|creative|admin|_dev|dev_|placeholder|dummy|projectile|spawn_egg"
                    + "|unobtainable|god_");

    /**
     * Boss mobs the Fate's Debt may call. A boss from a mod that is not installed is skipped, so
     * this list can only ever deliver a real boss.
     */
    private static final List<String> BOSSES = List.of(
            "minecraft:wither",
            "bosses_of_mass_destruction:lich",
            "bosses_of_mass_destruction:gauntlet",
            "bosses_of_mass_destruction:void_blossom",
            "bosses_of_mass_destruction:obsidilith",
            "soulsweapons:accursed_lord_boss",
            "soulsweapons:draugr_boss",
            "soulsweapons:night_shade",
            "soulsweapons:returning_knight",
            "soulsweapons:chaos_monarch",
            "soulsweapons:moonknight",
            "soulsweapons:day_stalker",
            "soulsweapons:night_prowler",
            "soulsweapons:frost_giant");

    /** Fixed ids of the Fate's Debt attribute boosts. */
    private static final UUID DEBT_HEALTH = UUID.fromString("5c1e7d0e-4f0b-4b8e-9d1a-6a1d2f3e4b50");
    /**
     * Each boost has its own id, so the health and attack modifiers stay distinct from each other.
     */
    private static final UUID DEBT_ATTACK = UUID.fromString("5c1e7d0e-4f0b-4b8e-9d1a-6a1d2f3e4b51");

    /**
     * A registry id paired with its draw weight from weight(); pick() walks a list of these in
     * order.
     */
    private record Weighted(class_2960 id, int weight) {
    }

    /**
     * Null until weapons() first runs. Neither the reload handler nor the stop handler resets it,
     * so the pool stays as first built.
     */
    private static List<Weighted> weapons;
    /** Each complete set ordered head,chest,legs,feet. */
    private static List<List<class_2960>> sets;
    /**
     * Parallel to sets: index i holds the weight of set i, taken from its head piece's namespace.
     */
    private static List<Integer> setWeights;
    /**
     * Null until chests() first runs, and reset to null on data pack reload and on server stop so
     * that it is rebuilt from the current tables.
     */
    private static List<class_2960> chests;

    /**
     * Example: an id in the "simplyswords" namespace gets 4, any other mod's id gets 2 and a
     * "minecraft" id gets 1, so a favoured item is four times as likely as a vanilla one.
     */
    private static int weight(class_2960 id) {
        if (id.method_12836().equals("minecraft")) {
            return 1;
        }
        return FAVOURED.contains(id.method_12836()) ? 4 : 2;
    }

    /**
     * Passes when no banned fragment appears in the path; the namespace is not part of the check.
     */
    private static boolean clean(class_2960 id) {
        return !BANNED.matcher(id.method_12832()).find();
    }

    /**
     * Only vanilla ids count, so a modded item whose path starts with "netherite" is never held
     * back by this test.
     */
    private static boolean netherite(class_2960 id) {
        return id.method_12836().equals("minecraft") && id.method_12832().startsWith("netherite");
    }

    /**
     * Lazily builds the cached weapon pool by walking the item registry in order and keeping each
     * clean item that is an instance of any of the four tested types. The result is stored as an
     * unmodifiable copy.
     */
    private static List<Weighted> weapons() {
        if (weapons == null) {
            List<Weighted> out = new ArrayList<>();
            for (class_1792 item : class_7923.field_41178) {
                class_2960 id = class_7923.field_41178.method_10221(item);
                if (!clean(id)) {
                    continue;
                }
                if ((item instanceof class_1829) || (item instanceof class_1743)
                        || (item instanceof class_1811) || (item instanceof class_1835)) {
                    out.add(new Weighted(id, weight(id)));
                }
            }
            weapons = List.copyOf(out);
        }
        return weapons;
    }

    /**
     * A weapon, drawn by weight. Vanilla netherite weapons are only drawn when
     * {@code foundNetherite} is true.
     */
    public static class_1799 weapon(class_3222 player, boolean foundNetherite) {
        // The netherite filter runs on every call and leaves the cached pool itself unchanged.
        List<Weighted> pool = weapons().stream()
                .filter(w -> foundNetherite || !netherite(w.id()))
                .toList();
        class_2960 pick = pick(player, pool);
        // An empty or all-zero pool makes pick() return null, which is turned into the shared
        // stack constant rather than a new stack.
        return pick == null ? class_1799.field_8037 : new class_1799(class_7923.field_41178.method_10223(pick));
    }

    /**
     * Draws an id with probability weight/total by subtracting weights from a random r in [0,
     * total). Example with weights 1, 4, 2 (total 7): r=0 stops at the first entry; r=3 goes 2,
     * then -2 and stops at the second; r=6 goes 5, 1, -1 and stops at the third. An empty pool
     * gives total 0 and null.
     */
    private static class_2960 pick(class_3222 player, List<Weighted> pool) {
        int total = pool.stream().mapToInt(Weighted::weight).sum();
        if (total <= 0) {
            return null;
        }
        int r = player.method_6051().method_43048(total);
        for (Weighted w : pool) {
            r -= w.weight();
            if (r < 0) {
                return w.id();
            }
        }
        return null;
    }

    /**
     * Index i in each group's slot array matches ORDER[i], which gives the head, chest, legs, feet
     * order that sets documents.
     */
    private static final class_1304[] ORDER = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};

    /**
     * Builds the set caches once. Armour pieces are grouped by namespace plus material name, and
     * the LinkedHashMap keeps groups in registry order so that set indices are stable. Within a
     * group, only the first item met for each slot is kept. Groups missing any slot are dropped.
     */
    private static void sets() {
        if (sets != null) {
            return;
        }
        LinkedHashMap<String, class_2960[]> groups = new LinkedHashMap<>();
        for (class_1792 item : class_7923.field_41178) {
            if (!(item instanceof class_1738 armor)) {
                continue;
            }
            class_2960 id = class_7923.field_41178.method_10221(item);
            if (!clean(id)) {
                continue;
            }
            // Including the namespace in the key keeps two mods that share a material name in
            // separate sets.
            String set = id.method_12836() + ":" + armor.method_7686().method_7694();
            class_2960[] slots = groups.computeIfAbsent(set, s -> new class_2960[4]);
            for (int i = 0; i < 4; i++) {
                // The null check means a second item for an already-filled slot is ignored rather
                // than replacing the first.
                if (armor.method_7685() == ORDER[i] && slots[i] == null) {
                    slots[i] = id;
                }
            }
        }
        List<List<class_2960>> out = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (class_2960[] slots : groups.values()) {
            // Only groups with all four slots filled become sets; partial groups are discarded
            // here.
            if (Arrays.stream(slots).allMatch(Objects::nonNull)) {
                out.add(List.of(slots));
                weights.add(weight(slots[0]));
            }
        }
        sets = List.copyOf(out);
        setWeights = List.copyOf(weights);
    }

    /**
     * A full armour set, or nothing. Vanilla diamond sets are only drawn once diamond has been
     * found, vanilla netherite sets only once netherite has.
     */
    public static List<class_1799> armorSet(class_3222 player, boolean foundDiamond,
            boolean foundNetherite) {
        // Fills sets and setWeights on first use; both are read below by index.
        sets();
        List<Integer> pool = new ArrayList<>();
        int total = 0;
        // Only vanilla sets are gated. A vanilla set is skipped when its head path starts with
        // "diamond" and diamond has not been found, or with "netherite" and netherite has not been
        // found. The pool keeps the indices of the sets that remain eligible.
        for (int i = 0; i < sets.size(); i++) {
            class_2960 head = sets.get(i).get(0);
            if (head.method_12836().equals("minecraft")) {
                if (!foundDiamond && head.method_12832().startsWith("diamond")) {
                    continue;
                }
                if (!foundNetherite && head.method_12832().startsWith("netherite")) {
                    continue;
                }
            }
            pool.add(i);
            total += setWeights.get(i);
        }
        if (total <= 0) {
            return List.of();
        }
        // The same subtract-until-negative draw as pick(), but over set indices, so each eligible
        // set is chosen with probability setWeights[i]/total.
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

    /**
     * Caches the loot-table ids of this type whose path starts with "chests/", excluding any
     * containing "village/" or "spawn_bonus" and any failing clean(). Sorting by full id gives a
     * fixed order, so the same random index always names the same table until the cache is reset.
     */
    private static List<class_2960> chests(MinecraftServer server) {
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

    // =========================================================================
    //  The four Treasure Smells
    // =========================================================================

    /**
     * Treasure Field: loot chests placed near the player, marked with particles so they can find
     * them. Returns how many were placed.
     */
    public static int treasureField(class_3222 player) {
        // Each attempt picks a random angle and a distance from 2.5 to 5.5 blocks. It then scans
        // heights from two above to three below the player for the first spot where the checks on
        // that block, the one beneath and the one above all pass. At most three chests are placed
        // across at most 24 attempts.
        class_3218 world = player.method_51469();
        List<class_2960> tables = chests(player.method_5682());
        if (tables.isEmpty()) {
            return 0;
        }
        int placed = 0;
        class_5819 random = player.method_6051();
        // The 24-attempt cap bounds the work when few spots qualify; each attempt counts whether
        // or not it places a chest.
        for (int attempt = 0; attempt < 24 && placed < 3; attempt++) {
            double angle = random.method_43058() * Math.PI * 2.0;
            double dist = 2.5 + random.method_43058() * 3.0;
            class_2338 at = class_2338.method_49637(player.method_23317() + Math.cos(angle) * dist,
                    player.method_23318(), player.method_23321() + Math.sin(angle) * dist);
            for (int dy = 2; dy >= -3; dy--) {
                class_2338 pos = at.method_10086(dy);
                if (!world.method_8320(pos).method_26215()
                        || !world.method_8320(pos.method_10074()).method_26212(world, pos.method_10074())
                        || !world.method_8320(pos.method_10084()).method_26215()) {
                    continue;
                }
                world.method_8501(pos, class_2246.field_10034.method_9564());
                // The chest is counted, given a random loot table and marked with particles only
                // if the placed block carries the expected block entity.
                if (world.method_8321(pos) instanceof class_2621 chest) {
                    class_2960 table = tables.get(random.method_43048(tables.size()));
                    chest.method_11285(table, random.method_43055());
                    placed++;
                    world.method_14199(class_2398.field_11211,
                            pos.method_10263() + 0.5, pos.method_10264() + 0.8, pos.method_10260() + 0.5,
                            8, 0.3, 0.3, 0.3, 0.0);
                }
                // The scan stops after the first qualifying height, so one attempt places at most
                // one chest.
                break;
            }
        }
        // The sound plays only when at least one chest went down.
        if (placed > 0) {
            world.method_8396(null, player.method_24515(), class_3417.field_26980,
                    class_3419.field_15248, 1.0f, 1.2f);
        }
        return placed;
    }

    /**
     * Loot Magnet: nearby hostiles are pulled in around the player. Returns how many were called in.
     */
    public static int magnet(class_3222 player) {
        // Candidates are mobs of this type inside the player's block box grown by 48 in each
        // direction that pass all three predicate checks. At most eight are moved to random points
        // six blocks from the player at the player's height. Only those whose teleport call
        // returns true get the 200-tick (10 second) effect and are counted. The sound plays even
        // when none arrive.
        class_3218 world = player.method_51469();
        List<class_1588> near = world.method_8390(class_1588.class,
                new class_238(player.method_24515()).method_1014(48.0),
                e -> e.method_5805() && !e.method_5947() && e.method_5797() == null);
        int called = 0;
        class_5819 random = player.method_6051();
        for (class_1588 mob : near) {
            if (called >= 8) {
                break;
            }
            // Teleport them to a random point six blocks from the player.
            double angle = random.method_43058() * Math.PI * 2.0;
            if (mob.method_6082(player.method_23317() + Math.cos(angle) * 6.0,
                    player.method_23318(), player.method_23321() + Math.sin(angle) * 6.0, true)) {
                mob.method_6092(new class_1293(class_1294.field_5912, 200, 0,
                        false, false));
                called++;
            }
        }
        world.method_8396(null, player.method_24515(), class_3417.field_15193,
                class_3419.field_15251, 1.0f, 0.8f);
        return called;
    }

    /** True if player-resize (Pehkui) is installed. */
    public static boolean pehkui() {
        // Asks the Fabric loader whether a mod with the id "pehkui" is present.
        return FabricLoader.getInstance().isModLoaded("pehkui");
    }

    /** Shrink the finder down. */
    public static void shrink(class_3222 player, HollowHarvestFortune.Bank bank) {
        // With Pehkui installed, this runs a scale command and sets an expiry 6000 ticks ahead on
        // the overworld clock; for example, at time 10000 shrinkUntil becomes 16000. Without
        // Pehkui, two 2400-tick effects are applied and shrinkUntil is left as it was, so
        // unshrink() does nothing for this call.
        if (pehkui()) {
            scale(player, "scale set pehkui:base 0.5 @s");
            bank.shrinkUntil = player.method_5682().method_30002().method_8510() + 6000L;
        } else {
            // No resize mod: status effects stand in for being small.
            player.method_6092(new class_1293(class_1294.field_5909, 2400, 0));
            player.method_6092(new class_1293(class_1294.field_5911, 2400, 0));
        }
    }

    /** Restores the player's size once the shrink has run out. */
    public static void unshrink(class_3222 player, HollowHarvestFortune.Bank bank) {
        // Returns early while no shrink is pending (0 or below) or the overworld time has not
        // reached the expiry. Example: with shrinkUntil 16000, time 15999 returns and time 16000
        // restores the size.
        if (bank.shrinkUntil <= 0L || player.method_5682().method_30002().method_8510() < bank.shrinkUntil) {
            return;
        }
        // Cleared before restoring, so the message and reset happen once per shrink.
        bank.shrinkUntil = 0L;
        if (pehkui()) {
            scale(player, "scale reset pehkui:base @s");
        }
        player.method_7353(class_2561.method_43470("You grow back to your own size.")
                .method_27692(class_124.field_1065), true);
        HollowHarvestFortune.dirty(player);
    }

    private static void scale(class_3222 player, String command) {
        var source = player.method_5671().method_9206(2).method_9217();
        player.method_5682().method_3734().method_44252(source, command);
    }

    /** Lost Road with the default search radius. */
    public static String lostRoad(class_3222 player) {
        // 48 is also the upper bound of the clamp in the two-argument form.
        return lostRoad(player, 48);
    }

    /**
     * Lost Road: teleports the player to a structure more than 200 blocks away, trying up to three
     * random structures, or to a random spot 600 to 1500 blocks out when none is found. Returns a
     * description of the destination, or null outside the overworld.
     *
     * @param radius how far out the structure search may reach, in chunks, clamped to 1-48.
     */
    public static String lostRoad(class_3222 player, int radius) {
        class_3218 world = player.method_51469();
        // Only the overworld's key passes; any other dimension returns null before anything
        // changes.
        if (world.method_27983() != class_1937.field_25179) {
            return null; // overworld only
        }
        class_5819 random = player.method_6051();
        // Every registered structure, in random order.
        List<class_6880.class_6883<class_3195>> ruins = new ArrayList<>(world.method_30349()
                .method_30530(class_7924.field_41246).method_40270().toList());
        // The shuffle's Random is seeded from the player's random source, so the structure order
        // follows the game's random stream.
        Collections.shuffle(ruins, new Random(random.method_43055()));
        for (int i = 0; i < Math.min(3, ruins.size()); i++) {
            class_6880.class_6883<class_3195> chosen = ruins.get(i);
            Pair<class_2338, class_6880<class_3195>> found;
            try {
                // The radius is clamped to 1..48; for example, 0 becomes 1 and 100 becomes 48. A
                // lookup that throws just moves on to the next structure.
                found = world.method_14178().method_12129().method_12103(world,
                        class_6885.method_40246(chosen), player.method_24515(),
                        Math.max(1, Math.min(48, radius)), false);
            } catch (RuntimeException e) {
                continue;
            }
            // The distance is compared against 200 squared (40000), so a structure 150 blocks away
            // is rejected and the loop tries the next one.
            if (found != null && found.getFirst().method_10262(player.method_24515()) > 200.0 * 200.0) {
                class_2338 near = found.getFirst();
                // Shifting block coordinates right by 4 gives chunk coordinates (for example,
                // x=1000 gives chunk 62). That chunk is requested before the height lookup so the
                // height comes from loaded terrain.
                world.method_8497(near.method_10263() >> 4, near.method_10260() >> 4);
                int y = world.method_8624(class_2902.class_2903.field_13203, near.method_10263(), near.method_10260());
                world.method_8396(null, player.method_24515(), class_3417.field_14879,
                        class_3419.field_15248, 1.0f, 0.6f);
                // The player lands one block above the height at the block centre (+0.5), keeping
                // their current yaw and pitch.
                player.method_14251(world, near.method_10263() + 0.5, y + 1, near.method_10260() + 0.5,
                        player.method_36454(), player.method_36455());
                player.method_6092(new class_1293(class_1294.field_5906, 200, 0));
                player.method_6092(new class_1293(class_1294.field_5907, 200, 1));
                // The destination name comes from the structure's key path with underscores turned
                // into spaces.
                String where = chosen.method_40237().method_29177().method_12832().replace('_', ' ');
                return "a " + where + " at " + near.method_10263() + ", " + (y + 1) + ", " + near.method_10260();
            }
        }
        // No structure found far enough away: pick a random spot instead.
        double angle = random.method_43058() * Math.PI * 2.0;
        // The distance is 600 plus a random integer in [0, 900), so it falls between 600 and 1499
        // blocks.
        double far = 600 + random.method_43048(900);
        class_2338 away = class_2338.method_49637(player.method_23317() + Math.cos(angle) * far, 0.0,
                player.method_23321() + Math.sin(angle) * far);
        world.method_8497(away.method_10263() >> 4, away.method_10260() >> 4);
        int y = world.method_8624(class_2902.class_2903.field_13203, away.method_10263(), away.method_10260());
        world.method_8396(null, player.method_24515(), class_3417.field_14879,
                class_3419.field_15248, 1.0f, 0.6f);
        player.method_14251(world, away.method_10263() + 0.5, y + 1, away.method_10260() + 0.5,
                player.method_36454(), player.method_36455());
        player.method_6092(new class_1293(class_1294.field_5906, 200, 0));
        player.method_6092(new class_1293(class_1294.field_5907, 200, 1));
        return "the wilds at " + away.method_10263() + ", " + (y + 1) + ", " + away.method_10260();
    }

    // =========================================================================
    //  Fate's Debt
    // =========================================================================

    private record Debt(UUID player, String boss, long at) {
    }

    /**
     * Pending summons: debt() appends to the list, tick() removes entries once they fall due, and
     * server stop clears it, so queued debts do not outlive a server run.
     */
    private static final List<Debt> DEBTS = new ArrayList<>();
    /**
     * Guards initialize so that a repeated call does not register the handlers a second time.
     */
    private static boolean initialized;

    /**
     * Registers the cache resets and the per-tick debt processing; it must run before any queued
     * debt can fire.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> {
            chests = null; // loot tables changed under us
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            DEBTS.clear();
            chests = null;
        });
        ServerTickEvents.END_SERVER_TICK.register(HollowHarvestTreasure::tick);
    }

    /** Summon the debt. Returns the boss's name, or null if nothing could be summoned. */
    public static String debt(class_3222 player) {
        // The boss is drawn uniformly from the installed candidates and queued to arrive 100 ticks
        // (5 seconds) later on the overworld clock. The returned name comes from the entity type,
        // so it is available before the boss spawns.
        if (player.method_51469().method_8407() == class_1267.field_5801) {
            return null; // no bosses on peaceful
        }
        List<String> available = BOSSES.stream()
                .filter(id -> class_7923.field_41177.method_10250(new class_2960(id)))
                .toList();
        if (available.isEmpty()) {
            return null;
        }
        String boss = available.get(player.method_6051().method_43048(available.size()));
        DEBTS.add(new Debt(player.method_5667(), boss,
                player.method_5682().method_30002().method_8510() + 100L));
        player.method_7353(class_2561.method_43470("Fate's Debt comes due. Something answers the reels...")
                .method_27695(class_124.field_1079, class_124.field_1067), false);
        player.method_51469().method_8396(null, player.method_24515(), class_3417.field_14792,
                class_3419.field_15251, 0.6f, 0.6f);
        return class_7923.field_41177.method_10223(new class_2960(boss)).method_5897().getString();
    }

    /**
     * Each due debt is removed whether or not it fires. The player is looked up by UUID at firing
     * time, so someone who reconnected is still found, while an offline or dead player simply
     * loses the debt.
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
            class_3222 player = server.method_3760().method_14602(debt.player());
            if (player != null && player.method_5805()) {
                arrive(player, debt.boss());
            }
            return true; // fired or not, the debt is spent
        });
    }

    /**
     * Creates the boss, places it ten blocks ahead of the player along their horizontal look
     * direction, boosts its health and attack, names it, spawns a lightning bolt at its position
     * and then adds it to the world. Any runtime or linkage failure ends in the forgiveness
     * message. A bolt added before the failure stays in the world.
     */
    private static void arrive(class_3222 player, String boss) {
        class_3218 world = player.method_51469();
        try {
            var type = class_7923.field_41177.method_10223(new class_2960(boss));
            class_1297 entity = type.method_5883(world);
            // Only entities of this mob type carry on; for any other result, the method returns
            // without spawning anything and sends no message.
            if (!(entity instanceof class_1308 mob)) {
                return;
            }
            // The vertical component is zeroed. If the player looks almost straight up or down,
            // the remaining vector is near zero length, so a fixed +x direction is used before
            // normalising.
            class_243 ahead = player.method_5828(1.0f).method_18805(1.0, 0.0, 1.0);
            if (ahead.method_1027() < 1.0e-4) {
                ahead = new class_243(1.0, 0.0, 0.0);
            }
            ahead = ahead.method_1029();
            class_2338 spot = class_2338.method_49637(player.method_23317() + ahead.field_1352 * 10.0,
                    player.method_23318(), player.method_23321() + ahead.field_1350 * 10.0);
            int y = world.method_8624(class_2902.class_2903.field_13203, spot.method_10263(), spot.method_10260());
            // If the surface height differs from the player's feet by more than 12 blocks, the
            // player's own height is used instead.
            if (Math.abs(y - player.method_23318()) > 12.0) {
                y = (int) player.method_23318(); // cliff edge: just in front of them
            }
            // Adding 180 degrees to the player's yaw turns the boss to face back toward them.
            mob.method_5808(spot.method_10263() + 0.5, y, spot.method_10260() + 0.5,
                    player.method_36454() + 180f, 0f);
            class_1324 maxHealth = mob.method_5996(class_5134.field_23716);
            if (maxHealth != null) {
                maxHealth.method_26837(new class_1322(DEBT_HEALTH,
                        "Hollow Harvest: Fate's Debt", 0.5, class_1322.class_1323.field_6330));
            }
            class_1324 attack = mob.method_5996(class_5134.field_23721);
            if (attack != null) {
                attack.method_26837(new class_1322(DEBT_ATTACK,
                        "Hollow Harvest: Fate's Debt", 0.3, class_1322.class_1323.field_6330));
            }
            // Health is set after the modifiers are added, so the boosted maximum also applies to
            // current health.
            mob.method_6033(mob.method_6063());
            mob.method_6092(new class_1293(class_1294.field_5907, -1, 0,
                    false, false));
            mob.method_5665(class_2561.method_43470("Fate's Debt: ").method_27692(class_124.field_1079)
                    .method_10852(mob.method_5864().method_5897().method_27661().method_27692(class_124.field_1065)));
            mob.method_5971();
            mob.method_5980(player);
            class_1538 bolt = class_1299.field_6112.method_5883(world);
            if (bolt != null) {
                bolt.method_24203(mob.method_23317(), mob.method_23318(), mob.method_23321());
                bolt.method_29498(true);
                world.method_8649(bolt);
            }
            // The extra wither call happens only if the world accepted the spawn.
            if (world.method_8649(mob) && mob instanceof class_1528 wither) {
                wither.method_6885();
            }
        } catch (RuntimeException | LinkageError e) {
            player.method_7353(class_2561.method_43470("The debt could not cross into this world. It is forgiven.")
                    .method_27692(class_124.field_1080), false);
        }
    }

    /** For tests: outstanding debts. */
    public static int debtsForTests() {
        // Reports the number of queued debts not yet processed by tick().
        return DEBTS.size();
    }
}
