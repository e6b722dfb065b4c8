package dev.prince.grimwake;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1321;
import net.minecraft.class_1496;
import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1813;
import net.minecraft.class_1826;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3489;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * The slot machine: three reels stop one after another, with rare special
 * results (hoards, creatures, boons and bad luck), plus a turntable that
 * plays carried music discs for a timed boon.
 */
public final class HollowHarvestSlots {
    private HollowHarvestSlots() {
    }

    public static final class_2960 MACHINE_ID = new class_2960("grimwake_reborn",
            "hollow_harvest_slot_machine");
    public static final String NBT = "hh_slot";

    /* special result ids */
    public static final int TAMED = 17;
    public static final int MYTHIC = 18;
    public static final int STRENGTH = 19;
    public static final int PUMPKINS = 20;
    public static final int STARFALL = 21;
    public static final int DIAMOND_HOARD = 22;
    public static final int NETHERITE_HOARD = 23;
    public static final int ARMORY = 24;
    public static final int RACK = 25;
    public static final int FIELD = 26;
    public static final int MOON = 27;
    public static final int MAGNET = 28;
    public static final int DEBT = 29;
    public static final int LOST = 30;
    public static final int SHRUNK = 31;

    public static boolean unlucky(int result) {
        return result == 0 || result == MAGNET || result == DEBT || result == LOST || result == SHRUNK;
    }

    /** the tick after the spin starts at which each reel stops */
    public static final int[] STOPS = { 34, 50, 66 };

    private static class_1792 machine;
    private static boolean initialized;

    /* screen layout, in canvas pixels; y = 0 is the top edge */
    public static final float CANVAS_W = 480f;
    public static final float CANVAS_H = 292f;

    /** the machine's height inside the canvas */
    public static final float MACHINE_H = 212f;
    /** item-sign panel size */
    public static final float SIGN_W = 66f / 15f;
    public static final float SIGN_H = 2.6766667f;

    /** tab row: top and bottom y */
    public static final float[] TAB_ROW = { 224f, 252f };
    /** navigation row: top and bottom y */
    public static final float[] NAV_ROW = { 258f, 286f };
    /** first tab x, tab pitch and tab width */
    public static final float TAB_X0 = 8f, TAB_STEP = 52f, TAB_W = 48f;
    /** how far a chip's top edge sits right of its bottom edge */
    public static final float CHIP_LEAN = 6f;
    /**
     * Nine tabs at TAB_X0 + i * TAB_STEP, each TAB_W wide. The last one spans 424 to 472, the same
     * right edge as the close button.
     */
    public static final String[] TABS = { "RITES", "FACES", "MASKS", "HEXES", "SLOTS",
            "GROWTH", "WISHES", "WEAPONS", "HEADS" };

    /** x spans of the navigation buttons */
    public static final float[][] NAV = {
            { 8f, 140f }, { 148f, 212f }, { 220f, 284f }, { 292f, 316f },
            { 316f, 376f }, { 376f, 400f }, { 408f, 472f } };
    /**
     * NAV, NAV_IDS and NAV_LABELS are matched by index. Index 4 is the 316 to 376 gap between the
     * two theme arrows, and it has no id or label.
     */
    public static final String[] NAV_IDS = {
            "watch", "stash", "tarot", "theme-prev", "", "theme-next", "close" };
    public static final String[] NAV_LABELS = {
            "PUMPKIN CONTROL", "STASH", "TAROT", "◀", "", "▶", "CLOSE" };

    /** the machine face's skew: the top edge sits this far right of the bottom */
    public static final float LEAN = 26f;

    /** maps a flat canvas x onto the leaning machine face at height y */
    public static float leanX(float x, float y) {
        // Shears the flat x by the face's lean. y = 0 gets the full LEAN and y = CANVAS_H gets
        // none. For example, x = 100 maps to about 120.6 at y = 0, 107.6 at y = 146 and 94.6 at y
        // = 292.
        return x * 0.9458333f + LEAN * (1.0f - y / CANVAS_H);
    }

    /** a leaning quad between x0 and x1 over the given row */
    public static float[] chip(float x0, float x1, float[] row) {
        // Corner order is top-left, top-right, bottom-right, bottom-left, with only the top pair
        // shifted. chip(8, 56, TAB_ROW) gives {14, 224, 62, 224, 56, 252, 8, 252}.
        return new float[] { x0 + CHIP_LEAN, row[0], x1 + CHIP_LEAN, row[0], x1, row[1], x0, row[1] };
    }

    public static final float[] SEAM = { 330f, 0f, 292f, 90f, 332f, 97f, 270f, 212f };
    /** reel windows, one row per reel */
    public static final float[][] REEL = {
            { 28f, 112f, 78f, 68f, 10f }, { 112f, 76f, 78f, 68f, 10f },
            { 196f, 40f, 78f, 68f, 10f } };
    /** the payline as a polyline of x, y pairs */
    public static final float[] PAYLINE = { 14f, 188f, 100f, 188f, 100f, 152f, 184f, 152f,
            184f, 116f, 268f, 116f };
    /** the turntable platter */
    public static final float[] PLATTER = { 398f, 100f, 50f };
    /** the lever arm */
    public static final float[] ARM = { 458f, 46f };
    /** the spin and claim buttons as quads */
    public static final float[] SPIN_CHIP = { 352f, 176f, 470f, 176f, 464f, 204f, 346f, 204f };
    public static final float[] CLAIM_CHIP = { 200f, 166f, 266f, 166f, 262f, 182f, 196f, 182f };

    /** theme palettes, eight colors each */
    public static final int[][] NEON = {
            { 926752, 2299910, 16765803, 4063168, 16761927, 8191976, 4063168, 3809075 },
            { 1839664, 985636, 14993663, 11561983, 16739288, 9411583, 12618751, 3879450 },
            { 2491656, 1312522, 16734794, 16723516, 16747099, 16765122, 16730704, 1192502 },
            { 2757638, 1708038, 16769354, 16751150, 16769354, 16735790, 16756810, 1713986 },
            { 727088, 528414, 12579583, 6015231, 13232383, 8031231, 9428223, 4008471 },
            { 2230570, 725558, 16769354, 16723592, 11561983, 4059903, 16777215, 1323562 },
            { 532506, 660496, 13959002, 3145610, 10289072, 4059848, 8257456, 3807269 },
            { 921648, 460824, 10988799, 5991423, 11561983, 4059903, 10988799, 3813399 },
            { 1973014, 1315342, 16773312, 16770992, 16763258, 15262416, 16774879, 2305085 },
            { 2364432, 792084, 16756858, 16747082, 4907200, 16763296, 16756858, 1389110 } };

    public static int[] neon(int theme) {
        // floorMod wraps any theme number onto a palette, so callers can step freely. Theme -1
        // gives palette 9 and theme 10 gives palette 0.
        return NEON[Math.floorMod(theme, NEON.length)];
    }

    public static void initialize() {
        // Runs once. A second pass would register the tick and disconnect handlers again, so every
        // spin sound would play twice.
        if (initialized) {
            return;
        }
        initialized = true;
        // The item is only registered when the id is not already in the registry. Otherwise the
        // existing entry is reused, so registration never clashes.
        machine = class_7923.field_41178.method_10250(MACHINE_ID) ? class_7923.field_41178.method_10223(MACHINE_ID)
                : class_2378.method_10230(class_7923.field_41178, MACHINE_ID,
                        new class_1792(new class_1792.class_1793().method_7889(1)));
        /* plays the spin sounds and expires finished songs */
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The player scan is skipped while no spin or song is tracked. A spin stays in LAST
            // until disconnect, so after that sounds() itself filters by elapsed ticks.
            if (!LAST.isEmpty() || !SONGS.isEmpty()) {
                for (class_3222 player : server.method_3760().method_14571()) {
                    Spin last = LAST.get(player.method_5667());
                    if (last != null) {
                        sounds(player, last, player.method_37908().method_8510() - last.start);
                    }
                    Song song = SONGS.get(player.method_5667());
                    // Songs expire on world time. The entry is removed before the refresh so that
                    // song() and machine() already see no song.
                    if (song != null && player.method_37908().method_8510() >= song.end) {
                        SONGS.remove(player.method_5667());
                        HollowHarvestPumpkinControls.refreshFortune(player);
                    }
                }
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> {
                    // All per-player state is dropped on disconnect. A rejoining player starts
                    // with no spin, song or result line.
                    LAST.remove(handler.field_14140.method_5667());
                    SONGS.remove(handler.field_14140.method_5667());
                    RESULT.remove(handler.field_14140.method_5667());
                });
    }

    public static class_1792 machineItem() {
        return machine;
    }

    /* ----- spin mechanics ----- */

    /**
     * The last spin's picture: three reel symbols — the armor pieces for a full
     * armor win, otherwise the first prize item (or the icon) three times —
     * plus the creature's id.
     */
    public record Spin(List<class_1799> reels, String creature, int result, long start) {
    }

    private static final Map<UUID, Spin> LAST = new HashMap<>();
    /**
     * Holds an override for the result line. landed() sets it and each new spin clears it.
     */
    private static final Map<UUID, String> RESULT = new HashMap<>();

    public static Spin last(class_3222 player) {
        return LAST.get(player.method_5667());
    }

    static void spun(class_3222 player, HollowHarvestFortune.Prize prize, class_1799 icon, long start) {
        LAST.put(player.method_5667(), new Spin(reels(prize, icon), prize.creature, prize.result, start));
        // Clears the previous spin's text so the new spin falls back to its own title until it
        // lands.
        RESULT.remove(player.method_5667());
        player.method_17356(class_3417.field_14962, class_3419.field_15248, 0.8f, 0.7f);
    }

    static void landed(class_3222 player, String message) {
        Spin spin = LAST.get(player.method_5667());
        // The message is used only when no spin is recorded. Otherwise the result's title is shown
        // in capitals.
        RESULT.put(player.method_5667(), spin == null ? message : HollowHarvestFortune.title(spin.result()).toUpperCase(Locale.ROOT) + "!");
    }

    /** the result as one line for the screen; shows the spinning text for the
     *  first eighty ticks after a spin */
    public static String resultLine(class_3222 player) {
        Spin spin = LAST.get(player.method_5667());
        if (spin == null) {
            return "PULL SPIN TO PLAY";
        }
        // The 80-tick window outlasts the whole sound sequence, which ends by tick STOPS[2] + 12 =
        // 78. The result text therefore appears only after the flourish.
        if (player.method_37908().method_8510() - spin.start < 80L) {
            return "SPINNING...";
        }
        return RESULT.getOrDefault(player.method_5667(), HollowHarvestFortune.title(spin.result()).toUpperCase(Locale.ROOT) + "!");
    }

    private static List<class_1799> reels(HollowHarvestFortune.Prize prize, class_1799 icon) {
        class_1799 head = class_1799.field_8037;
        class_1799 chest = class_1799.field_8037;
        class_1799 feet = class_1799.field_8037;
        for (class_1799 item : prize.items) {
            if (item.method_7909() instanceof class_1738 armor) {
                class_1304 slot = armor.method_7685();
                if (slot == class_1304.field_6169) {
                    head = item;
                } else if (slot == class_1304.field_6174) {
                    chest = item;
                } else if (slot == class_1304.field_6166) {
                    feet = item;
                }
            }
        }
        // The armor picture needs head, chest and feet all present, and other armor slots are
        // ignored. When one prize holds two pieces for the same slot, the later one wins.
        if (!head.method_7960() && !chest.method_7960() && !feet.method_7960()) {
            return List.of(head.method_46651(1), chest.method_46651(1), feet.method_46651(1));
        }
        // With no prize items the icon fills all three reels.
        class_1799 one = !prize.items.isEmpty() ? prize.items.get(0).method_46651(1) : icon.method_46651(1);
        return List.of(one, one.method_7972(), one.method_7972());
    }

    /** the spin's sounds at each reel stop and the result flourish */
    private static void sounds(class_3222 player, Spin spin, long tick) {
        // Sounds play only from tick 0 to STOPS[2] + 12 = 78. Ticks outside that window, including
        // negative ones, stay silent.
        if (tick < 0 || tick > STOPS[2] + 12) {
            return;
        }
        /* a click every third tick until the last reel stops */
        if (tick < STOPS[2] && tick % 3 == 0) {
            player.method_17356(class_3417.field_15204.comp_349(), class_3419.field_15248,
                    0.28f, 1.4f + 0.2f * (tick % 2));
        }
        for (int i = 0; i < 3; i++) {
            // Each reel stop rises in pitch: 1.0 at tick 34, 1.26 at tick 50 and 1.5 at tick 66.
            if (tick == STOPS[i]) {
                player.method_17356(class_3417.field_18311.comp_349(), class_3419.field_15248,
                        0.7f, new float[] { 1.0f, 1.26f, 1.5f }[i]);
            }
        }
        boolean omen = unlucky(spin.result);
        boolean jackpot = jackpot(spin.result);
        /* the result sound, then two rising notes on a lucky result */
        if (tick == STOPS[2] + 3) {
            // Result sound at tick 69. The lucky notes follow at 71 and 73, and the jackpot sound
            // at 75. No unlucky result is a jackpot result, so the jackpot sound always comes
            // after the two rising notes.
            player.method_17356((omen ? class_3417.field_18310 : class_3417.field_14725).comp_349(),
                    class_3419.field_15248, 0.8f, omen ? 0.6f : 0.75f);
        }
        if (!omen && tick == STOPS[2] + 5) {
            player.method_17356(class_3417.field_14725.comp_349(), class_3419.field_15248, 0.8f, 1.0f);
        }
        if (!omen && tick == STOPS[2] + 7) {
            player.method_17356(class_3417.field_14725.comp_349(), class_3419.field_15248, 0.8f, 1.5f);
        }
        if (jackpot && tick == STOPS[2] + 9) {
            player.method_17356(class_3417.field_15195, class_3419.field_15248, 0.7f, 1.1f);
        }
    }

    /** the top prizes that light the jackpot screen */
    public static boolean jackpot(int result) {
        return result == MYTHIC || result == STARFALL || result == DIAMOND_HOARD
                || result == NETHERITE_HOARD || result == 14 || result == ARMORY
                || result == FIELD;
    }

    /** a special spin result and its creature, if any */
    public record Lucky(int result, String creature) {
    }

    static Lucky special(class_3222 player) {
        class_5819 random = player.method_6051();
        HollowHarvestFortune.Bank bank = HollowHarvestFortune.bank(player);
        // Rolls run in order and the first hit wins. Each later chance is therefore a little below
        // its nominal odds. Hoards are only rolled once the bank has the matching find.
        if (bank.foundNetherite && random.method_43048(4_000) == 0) {
            return new Lucky(NETHERITE_HOARD, "");
        }
        if (bank.foundDiamond && random.method_43048(1_500) == 0) {
            return new Lucky(DIAMOND_HOARD, "");
        }
        if (random.method_43048(777) == 0) {
            return new Lucky(STARFALL, "");
        }
        if (random.method_43048(500) == 0) {
            return new Lucky(DEBT, "");
        }
        if (random.method_43048(150) == 0) {
            return new Lucky(LOST, "");
        }
        /* a mythic creature: one in three hundred */
        if (random.method_43048(300) == 0) {
            // An empty mythical pool makes this roll fall through to the ordinary results.
            String mythic = creature(player, true);
            if (mythic != null) {
                return new Lucky(MYTHIC, mythic);
            }
        }
        /* strength, pumpkins and an ordinary tamed creature */
        if (random.method_43048(25) == 0) {
            return new Lucky(STRENGTH, "");
        }
        if (random.method_43048(16) == 0) {
            return new Lucky(PUMPKINS, "");
        }
        if (random.method_43048(14) == 0) {
            String tame = creature(player, false);
            if (tame != null) {
                return new Lucky(TAMED, tame);
            }
        }
        // null means no special result this spin.
        return null;
    }

    /** whether the result delivers a creature */
    public static boolean creaturePrize(int result) {
        return result == TAMED || result == MYTHIC;
    }

    /* ----- creature pools: tameable creatures, plus a best-effort mythical
     * set matched by id ----- */

    private static final Pattern MYTHICAL = Pattern
            .compile("dragon|drake|wyvern|wyrm|griffin|gryphon|phoenix|hippogryph"
                    + "|pegasus|unicorn|basilisk|amphithere|lindwurm|kirin|qilin"
                    + "|roc|thunderbird");
    private static List<class_2960> tameable;
    private static List<class_2960> mythical;
    private static final String MOUNTS = "mythicmounts";

    private static void pools(class_3222 player) {
        // Both pools are built once from the first caller's world and kept for the life of the
        // process. Entity types registered later are never seen.
        if (tameable != null) {
            return;
        }
        List<class_2960> tame = new ArrayList<>();
        List<class_2960> myth = new ArrayList<>();
        for (class_1299<?> type : class_7923.field_41177) {
            class_2960 id = class_7923.field_41177.method_10221(type);
            // Excluded by name because "dragon" would otherwise match it as a legend.
            if (id.method_12832().equals("ender_dragon")) {
                continue;
            }
            // find() matches anywhere in the path, so any id containing one of the words counts,
            // as does anything in the mounts namespace. Non-legends must be in the one spawn group
            // checked below.
            boolean legend = MYTHICAL.matcher(id.method_12832()).find()
                    || id.method_12836().equals(MOUNTS);
            if (type.method_5891() != class_1311.field_6294 && !legend) {
                continue;
            }
            try {
                // A throwaway instance is built only to test its class. It is discarded either
                // way, and a type whose construction throws is skipped.
                class_1297 e = type.method_5883(player.method_51469());
                if (e == null) {
                    continue;
                }
                /* only tameable mobs and horse-likes count */
                boolean ok = e instanceof class_1308
                        && (e instanceof class_1321
                                || e instanceof class_1496);
                e.method_31472();
                if (ok) {
                    (legend ? myth : tame).add(id);
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // Immutable copies, so the cached pools cannot change after the first build.
        tameable = List.copyOf(tame);
        mythical = List.copyOf(myth);
    }

    static String creature(class_3222 player, boolean legend) {
        pools(player);
        List<class_2960> pool = legend ? mythical : tameable;
        if (pool.isEmpty()) {
            return null;
        }
        /* three in five legends come from the mounts namespace when any are loaded */
        if (legend && player.method_6051().method_43048(5) < 3) {
            List<class_2960> mounts = pool.stream().filter(id -> id.method_12836().equals(MOUNTS)).toList();
            if (!mounts.isEmpty()) {
                pool = mounts;
            }
        }
        return pool.get(player.method_6051().method_43048(pool.size())).toString();
    }

    /** a creature id that names a loaded entity type */
    public static boolean known(String creature) {
        // null or unparsable strings give false.
        class_2960 id = class_2960.method_12829(creature == null ? "" : creature);
        return id != null && class_7923.field_41177.method_10250(id);
    }

    public static String creatureName(String creature) {
        return known(creature)
                ? class_7923.field_41177.method_10223(class_2960.method_12829(creature)).method_5897().getString()
                : "creature";
    }

    /** the spawn egg for a creature, with a fallback egg when the type has none */
    static class_1792 egg(String creature) {
        if (!known(creature)) {
            return class_1802.field_8719;
        }
        class_1826 egg = class_1826.method_8019(class_7923.field_41177.method_10223(class_2960.method_12829(creature)));
        return egg == null ? class_1802.field_8719 : egg;
    }

    /**
     * Spawns the won creature beside the player, bonded to them if it is
     * tameable or a horse; anything else is discarded.
     */
    static boolean deliverCreature(class_3222 player, String creature, boolean hatchling) {
        if (!known(creature)) {
            return false;
        }
        try {
            class_1297 entity = class_7923.field_41177.method_10223(class_2960.method_12829(creature)).method_5883(player.method_51469());
            if (!(entity instanceof class_1308 mob)) {
                return false;
            }
            // Two blocks ahead in the player's facing direction, centred on the block. The extra
            // 180 degrees of yaw turn the mob toward the player.
            class_2338 at = player.method_24515().method_10079(player.method_5735(), 2);
            mob.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5,
                    player.method_36454() + 180f, 0.0f);
            // When the world check on the placed mob fails, it is moved onto the player's own
            // position instead.
            if (!player.method_51469().method_17892(mob)) {
                mob.method_5808(player.method_23317(), player.method_23318(), player.method_23321(),
                        player.method_36454() + 180f, 0.0f);
            }
            if (hatchling && mob instanceof class_1296 young && !class_2960.method_12829(creature).method_12836().equals(MOUNTS)) {
                /* hatchlings arrive as babies, except mounts */
                young.method_7217(true);
            }
            if (mob instanceof class_1321 tamed) {
                tamed.method_6170(player);
                tamed.method_24346(false);
            } else if (mob instanceof class_1496 horse) {
                horse.method_6752(player);
                if (horse.method_6765()) {
                    horse.method_6576(null);
                }
            } else {
                /* neither tameable nor a horse */
                mob.method_31472();
                return false;
            }
            mob.method_5971();
            mob.method_6033(mob.method_6063());
            // True only if the world accepted the entity.
            return player.method_51469().method_8649(mob);
        } catch (RuntimeException | LinkageError broken) {
            return false;
        }
    }

    /* ----- turntable: a played disc grants spins, tarot reshuffles and a
     * boon for the length of the song ----- */

    public record Song(class_1799 disc, String name, String boon, long start, long end) {
    }

    private static final Map<UUID, Song> SONGS = new HashMap<>();

    /** boons a song can grant, with their amplifiers and display names */
    private static final class_1291[] BOONS = {
            class_1294.field_5924, class_1294.field_5910, class_1294.field_5904,
            class_1294.field_5917, class_1294.field_5907, class_1294.field_5913,
            class_1294.field_5926, class_1294.field_5918 };
    /**
     * BOONS, BOON_LEVEL and BOON_NAME are matched by index. Amplifier 1 shows as "II" and 0 as the
     * plain name.
     */
    private static final int[] BOON_LEVEL = { 1, 1, 1, 1, 0, 1, 1, 0 };
    private static final String[] BOON_NAME = {
            "Regeneration II", "Strength II", "Speed II", "Haste II",
            "Resistance", "Jump Boost II", "Luck II", "Fire Resistance" };

    /** a disc as its track: sound, length and name */
    private record Track(class_3414 sound, int ticks, String name) {
    }

    private static final class_6862<class_1792> COMMON_DISCS = class_6862.method_40092(
            class_7924.field_41197, new class_2960("c", "music_discs"));

    /** the track of a music disc, or of a disc-tagged item found by reflection;
     *  null if the stack holds none */
    private static Track track(class_1799 stack) {
        if (stack.method_7960()) {
            return null;
        }
        if (stack.method_7909() instanceof class_1813 disc) {
            int ticks = disc.method_44369();
            return new Track(disc.method_8009(),
                    ticks > 0 ? ticks : 60 * 60, disc.method_8011().getString());
        }
        if (!stack.method_31573(class_3489.field_15541)
                && !stack.method_31573(COMMON_DISCS)) {
            return null;
        }
        class_3414 sound = null;
        int ticks = 0;
        /* modded disc items: take the first sound getter and a length getter */
        for (Method method : stack.method_7909().getClass().getMethods()) {
            if (method.getParameterCount() != 0
                    || method.getDeclaringClass().isAssignableFrom(class_1792.class)) {
                continue;
            }
            try {
                if (sound == null && class_3414.class.isAssignableFrom(method.getReturnType())) {
                    sound = (class_3414) method.invoke(stack.method_7909());
                } else if (ticks == 0 && method.getReturnType() == int.class
                        && method.getName().toLowerCase(Locale.ROOT).contains("length")) {
                    ticks = (Integer) method.invoke(stack.method_7909());
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        if (sound == null) {
            return null;
        }
        return new Track(sound, ticks > 0 ? ticks : 60 * 60,
                stack.method_7964().getString());
    }

    /** slot of the first disc the player carries (main hand first), or -1 */
    private static int discSlot(class_3222 player) {
        if (track(player.method_6047()) != null) {
            // The main-hand index is the selected slot, which indexes the same list as the loop
            // below. Callers can therefore always read the returned slot from that list.
            return player.method_31548().field_7545;
        }
        for (int i = 0; i < player.method_31548().field_7547.size(); i++) {
            if (track(player.method_31548().field_7547.get(i)) != null) {
                return i;
            }
        }
        return -1;
    }

    public static String discName(class_1799 stack) {
        Track track = track(stack);
        return track == null ? stack.method_7964().getString() : track.name();
    }

    /** a copy of the disc the next drop would play */
    public static class_1799 nextDisc(class_3222 player) {
        int slot = discSlot(player);
        return slot < 0 ? class_1799.field_8037 : player.method_31548().field_7547.get(slot).method_46651(1);
    }

    /** the song still playing for the player, or null */
    public static Song song(class_3222 player) {
        Song s = SONGS.get(player.method_5667());
        // Treats a song as over at its end tick, even before the tick handler removes it.
        return s == null || player.method_37908().method_8510() >= s.end ? null : s;
    }

    /**
     * Plays the first carried disc on the turntable.
     *
     * @return the line to flash on the display
     */
    public static String disc(class_3222 player) {
        Song playing = song(player);
        if (playing != null) {
            // Only one song plays at a time per player.
            return "♪ " + playing.name() + " is still playing. Drop another when it ends.";
        }
        int slot = discSlot(player);
        if (slot < 0) {
            return "Carry a music disc to drop on the turntable.";
        }
        class_1799 stack = player.method_31548().field_7547.get(slot);
        Track track = track(stack);
        if (track == null) {
            return "That disc cannot be played here.";
        }
        // Copied before the count drops, so the shown disc survives even when the stack empties.
        class_1799 shown = stack.method_46651(1);
        String name = track.name();
        // The disc is consumed before the crack roll, so a cracked disc is lost as well.
        stack.method_7934(1);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
        /* one in four discs cracks and plays nothing */
        if (player.method_6051().method_43048(4) == 0) {
            player.method_17356(class_3417.field_15075, class_3419.field_15248, 0.9f, 0.7f);
            player.method_17356(class_3417.field_14624.comp_349(), class_3419.field_15248, 0.8f, 0.5f);
            return "The needle skips and the disc cracks. No song this time.";
        }
        player.method_37908().method_43129(null, player, track.sound(), class_3419.field_15247, 2.0f, 1.0f);
        /* +2 spins, +4 free tarot reshuffles and a random boon for the song's length */
        int ticks = Math.max(200, track.ticks());
        long now = player.method_37908().method_8510();
        HollowHarvestFortune.Bank bank = HollowHarvestFortune.bank(player);
        // Credits and reshuffles are both capped at 99, so extra gains are dropped.
        bank.credits = Math.min(99, bank.credits + 2);
        HollowHarvestFortune.dirty(player);
        HollowHarvestRunStore runs = HollowHarvestRunStore.get(player.method_5682());
        HollowHarvestRunStore.Run run = runs.player(player.method_5667());
        run.freeRerolls = Math.min(99, run.freeRerolls + 4);
        runs.method_80();
        int boon = player.method_6051().method_43048(BOONS.length);
        player.method_6092(new class_1293(BOONS[boon], ticks,
                BOON_LEVEL[boon], false, false, true));
        SONGS.put(player.method_5667(), new Song(shown, name, BOON_NAME[boon], now, now + ticks));
        return "♪ " + name + " plays! +2 spins, +4 tarot reshuffles and "
                + BOON_NAME[boon] + " for " + (ticks / 20 / 60) + ":"
                + String.format(Locale.ROOT, "%02d", (ticks / 20) % 60) + ".";
    }

    /* ----- the machine item: last spin and display fields ----- */

    public static class_1799 machine(class_3222 player, int theme) {
        class_1799 stack = new class_1799(machine);
        var tag = new class_2487();
        tag.method_10569("theme", theme);
        Spin last = LAST.get(player.method_5667());
        // -1 for start and result marks "no spin yet".
        tag.method_10544("start", last == null ? -1 : last.start);
        tag.method_10569("result", last == null ? -1 : last.result);
        var reels = new class_2499();
        if (last != null) {
            for (class_1799 piece : last.reels()) {
                reels.add(piece.method_7953(new class_2487()));
            }
        }
        tag.method_10566("reels", reels);
        // A creature id is written only for creature prizes whose id still names a loaded type.
        // Otherwise it is empty.
        tag.method_10582("creature", last != null && creaturePrize(last.result) && known(last.creature) ? last.creature : "");
        tag.method_10569("claim", HollowHarvestFortune.bank(player).prizes.size());
        class_1799 next = nextDisc(player);
        tag.method_10582("disc", next.method_7960() ? "" : class_7923.field_41178.method_10221(next.method_7909()).toString());
        Song song = song(player);
        tag.method_10582("playing", song == null ? ""
                : class_7923.field_41178.method_10221(song.disc().method_7909()).toString());
        // Zero song times mean nothing is playing.
        tag.method_10544("songStart", song == null ? 0 : song.start());
        tag.method_10544("songEnd", song == null ? 0 : song.end());
        // A fresh stack is built on each call, so the tag always reflects the current state.
        stack.method_7948().method_10566(NBT, tag);
        return stack;
    }
}
