package dev.prince.grimwake.hunterfix;

import dev.prince.grimwake.blacksmith.BlacksmithCraftRules;
import dev.prince.grimwake.blacksmith.BlacksmithCrafting;
import dev.prince.grimwake.blacksmith.VillageBlacksmith;

/** Forge mastery for hunters and the novice double-cost notices.
 *  Tiers:<br>
 *  x0.5 wood, stone and anything unknown<br>x0.75 copper, chain, leather-free alloys
 *  <br>x1 iron<br>x1.25 gold<br>x1.75 diamond<br>x2.5 netherite<br>
 *  The FIRST craft of an item gives 20 mastery, repeats give 5, times the tier. */
public final class HunterCraftMastery {
    /**
     * Holds only static helpers and per-player notice state, so it is never instantiated.
     */
    private HunterCraftMastery() {
    }

    /** Set while a hunter's craft credit is being applied, so the mastery floor drops to 1. */
    public static final ThreadLocal<Boolean> CRAFT = ThreadLocal.withInitial(() -> false);

    /** Material tier multiplier of a crafted item. */
    public static double tier(net.minecraft.class_1799 stack) {
        // Checks run in a fixed order: known tool material, then known armor material, then the
        // registry name. A tool or armor piece with an unmatched material and no recognised repair
        // ingredient falls through to the name guess.
        net.minecraft.class_1792 item = stack.method_7909();
        if (item instanceof net.minecraft.class_1831 tool) {
            net.minecraft.class_1832 m = tool.method_8022();
            if (m == net.minecraft.class_1834.field_8922 || m == net.minecraft.class_1834.field_8927) {
                return 0.5;
            }
            if (m == net.minecraft.class_1834.field_8923) {
                return 1.0;
            }
            if (m == net.minecraft.class_1834.field_8929) {
                return 1.25;
            }
            if (m == net.minecraft.class_1834.field_8930) {
                return 1.75;
            }
            if (m == net.minecraft.class_1834.field_22033) {
                return 2.5;
            }
            // unknown tool material: read it from the repair ingredient
            double byRepair = byRepair(m.method_8023());
            // byRepair returns 0 for "no match", so only a positive value is trusted.
            if (byRepair > 0) {
                return byRepair;
            }
        }
        if (item instanceof net.minecraft.class_1738 armor) {
            net.minecraft.class_1741 m = armor.method_7686();
            if (m == net.minecraft.class_1740.field_7897) {
                return 0.5;
            }
            if (m == net.minecraft.class_1740.field_7887 || m == net.minecraft.class_1740.field_7890) {
                return 0.75;
            }
            if (m == net.minecraft.class_1740.field_7892) {
                return 1.0;
            }
            if (m == net.minecraft.class_1740.field_7895) {
                return 1.25;
            }
            if (m == net.minecraft.class_1740.field_7889) {
                return 1.75;
            }
            if (m == net.minecraft.class_1740.field_21977) {
                return 2.5;
            }
            // unknown armor material, see above
            double byRepair = byRepair(m.method_7695());
            if (byRepair > 0) {
                return byRepair;
            }
        }
        // otherwise guess the material from the registry path
        String path = net.minecraft.class_7923.field_41178.method_10221(item).method_12832()
                .toLowerCase(java.util.Locale.ROOT);
        // Highest tier is tested first, so a name with two metal words gets the higher one. For
        // example, a path containing both "netherite" and "diamond" gives 2.5. "gold" also matches
        // names containing "golden".
        if (path.contains("netherite")) {
            return 2.5;
        }
        if (path.contains("diamond")) {
            return 1.75;
        }
        if (path.contains("gold")) {
            return 1.25;
        }
        if (path.contains("iron") || path.contains("steel")) {
            return 1.0;
        }
        if (path.contains("copper") || path.contains("chain") || path.contains("bronze")) {
            return 0.75;
        }
        return 0.5; // no known metal in the name
    }

    /** Which vanilla tier a repair ingredient matches, or 0 if none. */
    static double byRepair(net.minecraft.class_1856 ingredient) {
        // Any exception while matching counts as no tier (0), so tier() falls back to the name
        // guess and never throws from here.
        try {
            if (ingredient == null || ingredient.method_8103()) {
                return 0;
            }
            // Tiers are tested highest first, so an ingredient that accepts several of these items
            // gets the highest tier.
            if (ingredient.method_8093(new net.minecraft.class_1799(net.minecraft.class_1802.field_22020))) {
                return 2.5;
            }
            if (ingredient.method_8093(new net.minecraft.class_1799(net.minecraft.class_1802.field_8477))) {
                return 1.75;
            }
            if (ingredient.method_8093(new net.minecraft.class_1799(net.minecraft.class_1802.field_8695))) {
                return 1.25;
            }
            if (ingredient.method_8093(new net.minecraft.class_1799(net.minecraft.class_1802.field_8620))) {
                return 1.0;
            }
            if (ingredient.method_8093(new net.minecraft.class_1799(net.minecraft.class_1802.field_27022))) {
                return 0.75;
            }
            return 0;
        } catch (RuntimeException e) {
            return 0; // no tier read
        }
    }

    /**
     * The thresholds use >=, so a value between tiers takes the lower name. For example, 1.5 gives
     * "gold", and anything under 0.75 (including 0.5) gives "common".
     */
    public static String tierName(double t) {
        return t >= 2.5 ? "netherite"
                : t >= 1.75 ? "diamond"
                : t >= 1.25 ? "gold"
                : t >= 1.0 ? "iron"
                : t >= 0.75 ? "copper" : "common";
    }

    /**
     * Returns false for null, an inactive blacksmith, a missing character, any origin other than
     * exactly "hunter:hunter", or any runtime or linkage error. It never throws.
     */
    public static boolean hunter(net.minecraft.class_3222 player) {
        try {
            if (player == null || !VillageBlacksmith.active(player)) {
                return false;
            }
            dev.prince.grimwake.CharacterStore.Character character = dev.prince.grimwake.CharacterStore
                    .get(player.method_5682()).players.get(player.method_5667());
            // only the exact hunter origin counts
            return character != null && "hunter:hunter".equals(character.origin);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Non-craft sources and non-hunters get `calculated` back unchanged. For hunters the value is
     * replaced. A first diamond craft gives round(20 × 1.75) = 35. A repeat gives round(5 × 1.75)
     * = round(8.75) = 9. A repeat at 0.5 gives round(2.5) = 3.
     */
    public static int points(net.minecraft.class_3222 player, net.minecraft.class_1799 crafted,
                      String source, int calculated) {
        // Cleared before any early return, so a flag left by an earlier call never lets floor()
        // lower the floor for a non-hunter or non-craft gain.
        CRAFT.set(false); // cleared on every call, whoever gets credit
        if (player == null || crafted == null || crafted.method_7960() || source == null
                || !source.startsWith("craft:")) {
            return calculated;
        }
        if (!hunter(player)) {
            return calculated;
        }
        HunterFixState state = HunterFixState.get(player.method_5682());
        HunterFixState.Hunt hunt = state.hunt(player.method_5667());
        String id = net.minecraft.class_7923.field_41178.method_10221(crafted.method_7909()).toString();
        // Set.add is true only on first insertion, so "first" holds once per item id per hunter.
        // The state is marked dirty only when the set actually grew.
        boolean first = hunt.crafted.add(id);
        if (first) {
            state.method_80();
        }
        double tier = tier(crafted);
        // max(1, …) keeps the credit at least 1 whatever the tier.
        int points = Math.max(1, (int) Math.round((first ? 20 : 5) * tier));
        // Set last, after all checks pass, so only a hunter's craft gain sees floor 1. The flag
        // stays up until done() or the next points() call clears it.
        CRAFT.set(true); // lets floor() accept this gain
        player.method_7353(net.minecraft.class_2561.method_43470(
                "Forge mastery +" + points + " \u00b7 " + (first ? "first " : "")
                        + crafted.method_7964().getString()
                        + " (" + tierName(tier) + " tier" + (first ? "" : ", already forged before") + ")")
                .method_27694(s -> s.method_36139(0xE8BB64)), true);
        return points;
    }

    /** While a hunter's craft credit is pending the mastery floor is 1. */
    public static int floor(int vanillaFloor) {
        // Reads this thread's flag only. A gain applied on another thread gets the vanilla floor.
        return CRAFT.get() ? 1 : vanillaFloor;
    }

    public static void done() {
        CRAFT.set(false);
    }

    /** Stackable ingredients cost 2 per slot while the forge is level I; everything else costs 1. */
    public static int ingredientCount(int forgeLevel, boolean stackable) {
        // Doubling applies only when both conditions hold: forge level at most 1 and a stackable
        // ingredient.
        return BlacksmithCraftRules.level(forgeLevel) <= 1 && stackable ? 2 : 1;
    }

    /** The lowest mastery that reaches Forge II, scanned once and cached. */
    private static int levelTwo = -1;

    /**
     * Computed lazily, without locking, and kept for the life of the process; reset() does not
     * clear it. If masteryLevel never reaches 2, the scan stops and caches 1,000,000.
     */
    public static int levelTwoMastery() {
        if (levelTwo < 0) {
            // bounded scan
            int m = 0;
            while (m < 1_000_000 && BlacksmithCraftRules.masteryLevel(m) < 2) {
                m++;
            }
            levelTwo = m;
        }
        return levelTwo;
    }

    /**
     * False for null, an inactive blacksmith, a level above 1, or any error, so callers can use it
     * as a plain gate.
     */
    static boolean novice(net.minecraft.class_3222 player) {
        try {
            return player != null && VillageBlacksmith.active(player)
                    && BlacksmithCrafting.level(player) <= 1;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** The player's recorded forge mastery, 0 if unreadable. */
    static int mastery(net.minecraft.class_3222 player) {
        // Any failure reading the state reads as 0 mastery, so the notice still shows a number.
        try {
            return dev.prince.grimwake.blacksmith.BlacksmithState.get(player)
                    .player(player.method_5667()).mastery;
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /** What we last told each player, per event key, so repeats stay
     *  silent and a NEW fact re-announces. */
    static final java.util.Map<java.util.UUID, String> TOLD = new java.util.HashMap<>();
    /** Players who already got the one-time explanation. */
    static final java.util.Set<java.util.UUID> EXPLAINED = new java.util.HashSet<>();
    /** The last crafting grid seen per player, so an unchanged arrangement stays silent. */
    static final java.util.Map<java.util.UUID, String> GRID = new java.util.HashMap<>();
    /** The last notice key and outcome, for tests. */
    public static String lastNoticeForTests = "";

    /** The novice crafting notice: a status bar line each time the key changes,
     *  plus a full explanation in chat once per player. */
    public static void notice(net.minecraft.class_3222 player, String key, boolean blocked) {
        // TOLD holds one key per player, so only a key that differs from the last one told
        // produces a message. Callers force a repeat by removing the entry first.
        if (player == null || key == null || key.equals(TOLD.get(player.method_5667()))) {
            return;
        }
        // Recorded before building the text, so a failure later in this method still suppresses an
        // immediate repeat.
        TOLD.put(player.method_5667(), key);
        int mastered = mastery(player);
        int rung = levelTwoMastery();
        String filler = blocked ? "double cost: put 2 of each material in every slot"
                : "double cost: 2 of each material per slot";
        net.minecraft.class_2561 info = net.minecraft.class_2561.method_43470("NOVICE FORGE \u00b7 ")
                .method_27694(s -> s.method_36139(0xE8BB64).method_10982(true))
                .method_10852(net.minecraft.class_2561.method_43470(filler)
                        .method_27694(s -> s.method_36139(0xF1E2C4).method_10982(false)))
                .method_10852(net.minecraft.class_2561.method_43470(" \u00b7 ends at Forge II, " + rung
                        + " mastery (you: " + mastered + ")")
                        .method_27694(s -> s.method_36139(0xCABF9E).method_10982(false)));
        player.method_7353(info, true);
        // add is true only the first time. forget() leaves EXPLAINED alone, so reconnecting does
        // not repeat the explanation; only reset() does.
        if (EXPLAINED.add(player.method_5667())) {
            player.method_7353(net.minecraft.class_2561.method_43470("NOVICE FORGE \u00b7 ")
                    .method_27694(s -> s.method_36139(0xE8BB64).method_10982(true))
                    .method_10852(net.minecraft.class_2561.method_43470(
                            "While your forge is level I, crafting costs DOUBLE material: "
                            + "every stackable ingredient takes 2 per slot (tools and buckets count "
                            + "once). This holds at crafting tables and at the Forge (/hunter forge). "
                            + "It ends at Forge level II: " + rung + " forge mastery (you have "
                            + mastered + "). Every first craft of an item gives +20 mastery, repeats "
                            + "+5, times the material tier.")
                            .method_27694(s -> s.method_36139(0xCABF9E).method_10982(false))), false);
        }
        lastNoticeForTests = key + (blocked ? " blocked" : " doubled");
    }

    /** Drops a leaving player's notice state so the maps don't grow. */
    public static void forget(java.util.UUID player) {
        // EXPLAINED is deliberately kept, so the one-time chat explanation survives a reconnect.
        TOLD.remove(player);
        GRID.remove(player);
    }

    /**
     * Clears all three per-player collections; levelTwo and lastNoticeForTests are left as they
     * are.
     */
    public static void reset() {
        TOLD.clear();
        EXPLAINED.clear();
        GRID.clear();
    }

    /** A recipe attempt at the Forge. */
    public static void forgeAttempt(net.minecraft.class_3222 player,
                                    net.minecraft.class_1860<?> recipe) {
        // Only novices trying a recipe with at least one stackable ingredient get a notice.
        if (recipe == null || !novice(player) || !stackable(recipe.method_8117())) {
            return;
        }
        // every attempt re-announces, even for the same recipe
        TOLD.remove(player.method_5667());
        notice(player, "forge:" + recipe.method_8114(), false);
    }

    /** A crafting grid attempt. */
    public static void gridAttempt(net.minecraft.class_3222 player,
                                   net.minecraft.class_8566 grid) {
        if (grid == null || !novice(player)) {
            return;
        }
        boolean stacked = false;
        boolean short2 = false;
        // short2 is set when any stackable slot holds fewer than 2. That makes the notice
        // "blocked" and its key end in ":short".
        for (int i = 0; i < grid.method_5439(); i++) {
            net.minecraft.class_1799 stack = grid.method_5438(i);
            if (!stack.method_7960() && stack.method_7946()) {
                stacked = true;
                if (stack.method_7947() < 2) {
                    short2 = true;
                }
            }
        }
        // A grid with no stackable items is unaffected by doubling, so nothing is shown.
        if (!stacked) {
            return;
        }
        // every attempt re-announces, even if the grid is unchanged
        TOLD.remove(player.method_5667());
        notice(player, "grid" + (short2 ? ":short" : ""), short2);
    }

    /**
     * Only the first matching stack of each ingredient is checked. Empty or null ingredients are
     * skipped, and an empty list gives false.
     */
    static boolean stackable(java.util.List<net.minecraft.class_1856> ingredients) {
        for (net.minecraft.class_1856 ingredient : ingredients) {
            if (ingredient != null && !ingredient.method_8103()) {
                net.minecraft.class_1799[] matching = ingredient.method_8105();
                if (matching.length > 0 && matching[0].method_7946()) {
                    return true;
                }
            }
        }
        return false;
    }

    static void tick(net.minecraft.server.MinecraftServer server) {
        if (server.method_3780() % 5 != 0) { // a quarter-second is still instant to a crafter
            return;
        }
        for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
            // Dropping GRID here means a player who turns novice again, or leaves creative, is
            // re-evaluated from scratch.
            if (player.method_7337() || !novice(player)) {
                GRID.remove(player.method_5667());
                continue;
            }
            net.minecraft.class_1703 menu = player.field_7512;
            // Slot 1's container must be the crafting grid and the menu must be of the crafting
            // menu type. Otherwise this is not a crafting screen.
            if (menu == null || menu.field_7761.size() < 2
                    || !(menu.method_7611(1).field_7871 instanceof net.minecraft.class_8566 grid)
                    || !(menu instanceof net.minecraft.class_1729)) {
                GRID.remove(player.method_5667()); // not looking at a crafting menu
                continue;
            }
            // Fingerprint of the grid, with each count capped at 2. For example,
            // "minecraft:stickx2,-" stays the same when 2 sticks become 5, but changes when 1
            // becomes 2.
            StringBuilder folded = new StringBuilder();
            boolean stacked = false;
            boolean short2 = false;
            for (int i = 0; i < grid.method_5439(); i++) {
                net.minecraft.class_1799 stack = grid.method_5438(i);
                if (stack.method_7960()) {
                    folded.append('-');
                } else {
                    folded.append(net.minecraft.class_7923.field_41178.method_10221(stack.method_7909()))
                            .append('x').append(Math.min(2, stack.method_7947())).append(',');
                    if (stack.method_7946()) {
                        stacked = true;
                        if (stack.method_7947() < 2) {
                            short2 = true;
                        }
                    }
                }
            }
            String now = folded.toString();
            if (now.equals(GRID.get(player.method_5667()))) {
                continue; // same arrangement: stay silent
            }
            // Stored before the stackable and recipe checks, so an unchanged grid that matches
            // nothing is not looked up again.
            GRID.put(player.method_5667(), now);
            if (!stacked) {
                TOLD.remove(player.method_5667()); // the hint leaves; the teaching returns next time
                continue;
            }
            // The recipe lookup runs only when the fingerprint changed, at most once every 5 ticks
            // per player.
            java.util.Optional<net.minecraft.class_3955> recipe = server.method_3772()
                    .method_8132(net.minecraft.class_3956.field_17545, grid,
                            player.method_37908());
            if (recipe.isEmpty()) {
                // With no matching recipe the last key is forgotten, so the next match announces
                // even if it is the same recipe as before.
                TOLD.remove(player.method_5667());
                continue;
            }
            notice(player, "table:" + recipe.get().method_8114() + (short2 ? ":short" : ""), short2);
        }
    }

    /** The player whose mastery card is being built; non-hunters keep the original text. */
    public static final ThreadLocal<net.minecraft.class_3222> VIEWER = new ThreadLocal<>();

    /**
     * With no VIEWER set, the hunter text is returned for everyone. Only a known non-hunter keeps
     * the old text.
     */
    public static String masteryCard(String old) {
        net.minecraft.class_3222 viewer = VIEWER.get();
        if (viewer != null && !hunter(viewer)) {
            return old;
        }
        return "First craft of an item +20\nrepeats +5 \u00b7 x material tier";
    }
}
