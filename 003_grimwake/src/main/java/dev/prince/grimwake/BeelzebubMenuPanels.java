/*
 * Registers two menu items and an operator-only grimwake_beel_menu command, and gates menu choices
 * on what the server has installed. capabilities probes loaded mods, registries and a dimension;
 * requirement turns a page and choice code into a key, and allows checks that key. Shared state
 * lives in scoreboard objectives: prepare publishes the flags to ro.native, and choose and
 * toggleFont both run it first. Label stacks carry a hashed text id that labelExtent looks up in a
 * bundled manifest.
 */
package dev.prince.grimwake;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class BeelzebubMenuPanels implements ModInitializer {
    public static final class_1792 PANEL = new class_1792(new class_1792.class_1793().method_7889(1));
    public static final class_1792 ICON = new class_1792(new class_1792.class_1793().method_7889(1));

    /**
     * Each flag answers one requirement key; royal has no flag of its own and is derived in allows
     * from stingers and jelly.
     */
    public record Capabilities(boolean mount, boolean travel, boolean stingers, boolean jelly, boolean derelict,
            boolean spiderKit, boolean beeKit, boolean quest) {
    }

    private static boolean item(String id) {
        return class_7923.field_41178.method_10250(new class_2960(id));
    }

    private static boolean tagged(String id) {
        return class_7923.field_41178.method_40286(class_6862.method_40092(class_7924.field_41197, new class_2960(id)))
                .iterator().hasNext();
    }

    /**
     * Recomputed on every call. mount needs The Bumblezone loaded and its beehemoth id in
     * field_41177, travel needs the server to return a world for its dimension key, and quest
     * needs that mod and Derelict.
     */
    public static Capabilities capabilities(class_3222 player) {
        boolean hive = FabricLoader.getInstance().isModLoaded("the_bumblezone");
        boolean spider = FabricLoader.getInstance().isModLoaded("derelict");
        boolean stingers = tagged("royal_origins:stingers");
        boolean jelly = tagged("royal_origins:jelly");
        boolean spiderKit = item("mcda:spider_armor_helmet")
                || item("mcda:spider_armor_chestplate")
                || item("mcda:spider_armor_leggings")
                || item("mcda:spider_armor_boots")
                || item("travelersbackpack:spider");
        boolean beeKit = item("mcda:beehive_armor_helmet")
                || item("mcda:beehive_armor_chestplate")
                || item("mcda:beehive_armor_leggings")
                || item("mcda:beehive_armor_boots")
                || item("travelersbackpack:bee");
        return new Capabilities(hive && class_7923.field_41177
                .method_10250(new class_2960("the_bumblezone:beehemoth")), hive && player.method_5682()
                .method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960("the_bumblezone:the_bumblezone"))) != null,
                stingers, jelly, spider, spiderKit, beeKit, hive && spider);
    }

    /**
     * Page rules are checked first and override the code: page 3 with choice 3 to 5, or page 4
     * with choice 4, 5 or 7, needs derelict. Otherwise requirement(1, 318) gives royal, and an
     * unlisted pair such as (1, 999) gives the empty string.
     */
    public static String requirement(int page, int choice) {
        if (page == 3 && choice >= 3 && choice <= 5) return "derelict";
        if (page == 4 && (choice == 4 || choice == 5 || choice == 7)) return "derelict";
        return switch (choice) {
            case 303 -> "mount";
            case 316 -> "travel";
            case 317, 319 -> "stingers";
            case 318 -> "royal";
            case 313, 314, 345, 346, 348 -> "derelict";
            case 329, 330, 347 -> "quest";
            case 341 -> "spiderkit";
            case 342 -> "beekit";
            default -> "";
        };
    }

    /**
     * Any unlisted key, including the empty string, is allowed, so only the eight known
     * requirements can block a choice.
     */
    public static boolean allows(Capabilities caps, String requirement) {
        return switch (requirement) {
            case "mount" -> caps.mount();
            case "travel" -> caps.travel();
            case "stingers" -> caps.stingers();
            case "royal" -> caps.stingers() && caps.jelly();
            case "derelict" -> caps.derelict();
            case "spiderkit" -> caps.spiderKit();
            case "beekit" -> caps.beeKit();
            case "quest" -> caps.quest();
            default -> true;
        };
    }

    public static String denialMessage(String requirement) {
        return switch (requirement) {
            case "mount" -> "Beehemoth requires The Bumblezone and its Beehemoth on this server.";
            case "travel" -> "Hive travel requires The Bumblezone dimension on this server.";
            case "stingers" -> "This rite needs a supported stinger item on this server.";
            case "royal" -> "This rite needs supported stinger and royal jelly items on this server.";
            case "derelict" -> "This art requires Derelict on this server.";
            case "spiderkit" -> "Spider regalia needs a supported spider armor or backpack item on this server.";
            case "beekit" -> "Bee regalia needs a supported bee armor or backpack item on this server.";
            case "quest" -> "This covenant requires both Derelict and The Bumblezone on this server.";
            default -> "This court option is unavailable on this server.";
        };
    }

    /**
     * The page comes from the player's ro.brpage score and the choice from #choice in ro.tmp,
     * which BeelzebubMenuPick writes; a missing objective reads as 0.
     */
    public static int choose(class_3222 player) {
        prepare(player);
        String required = requirement(score(player, player.method_5820(), "ro.brpage"),
                score(player, "#choice", "ro.tmp"));
        if (allows(capabilities(player), required)) return 1;
        player.method_7353(class_2561.method_43470(denialMessage(required)).method_27692(class_124.field_1080), false);
        return 0;
    }

    private static int score(class_3222 player, String holder, String name) {
        class_266 objective = player.method_7327().method_1165(name);
        return objective == null ? 0 : player.method_7327().method_1180(holder, objective).method_1126();
    }

    /**
     * Returns 0 only when ro.native is missing, after the font objective has been created; then no
     * flags are written and ro.bzart is left alone.
     */
    public static int prepare(class_3222 player) {
        class_269 board = player.method_7327();
        if (board.method_1165("bz.font") == null) {
            board.method_1168("bz.font", class_274.field_1468,
                    class_2561.method_43470("Court font"), class_274.class_275.field_1472);
        }
        board.method_1180(player.method_5820(), board.method_1165("bz.font")).method_1126();
        Capabilities caps = capabilities(player);
        class_266 nativeObjective = board.method_1165("ro.native");
        if (nativeObjective == null) return 0;
        // Each key gets a #bz.<key> holder set to 1 or 0, e.g. #bz.royal is 1 only with both
        // stingers and jelly.
        for (String key : new String[] { "mount", "travel", "stingers", "royal", "derelict", "spiderkit", "beekit", "quest" }) {
            board.method_1180("#bz." + key, nativeObjective).method_1128(allows(caps, key) ? 1 : 0);
        }
        // The switch maps an ro.bzart art number to a choice code, with -1 for unmapped arts,
        // which are never reset.
        int art = score(player, player.method_5820(), "ro.bzart");
        int choice = switch (art) {
            case 2 -> 303;
            case 9 -> 316;
            case 10 -> 317;
            case 12 -> 319;
            case 7 -> 313;
            case 8 -> 314;
            case 11 -> 318;
            case 15 -> 348;
            case 16 -> 346;
            default -> -1;
        };
        // Page 0 matches no page rule, so only the code counts. For example, art 11 maps to 318
        // and needs royal, so an empty jelly tag sets ro.bzart back to 0.
        if (choice >= 0 && !allows(caps, requirement(0, choice))) {
            class_266 artObjective = board.method_1165("ro.bzart");
            if (artObjective != null) {
                board.method_1180(player.method_5820(), artObjective).method_1128(0);
            }
        }
        return 1;
    }

    /**
     * Only an exact 1 counts as serif; a missing objective or any other value means Old English.
     */
    public static boolean serif(class_3222 player) {
        return score(player, player.method_5820(), "bz.font") == 1;
    }

    /**
     * prepare guarantees bz.font exists before the lookup. The score flips 1 to 0 and any other
     * value to 1, and the message reads serif after the write, so it reports the new font.
     */
    public static int toggleFont(class_3222 player) {
        prepare(player);
        player.method_7327().method_1180(player.method_5820(), player.method_7327().method_1165("bz.font"))
                .method_1128(serif(player) ? 0 : 1);
        player.method_7353(class_2561.method_43470("Font: " + (serif(player) ? "Heavier serif." : "Old English.")), false);
        return 1;
    }

    /**
     * The id is the first 16 hex characters (64 bits) of the SHA-256 digest of the UTF-8 text, so
     * equal texts give equal ids. Java platforms must provide SHA-256.
     */
    public static String labelId(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tag holds icon 20 and the label id, which is the same key labelExtent uses in the
     * manifest.
     */
    public static class_1799 label(String text) {
        class_1799 stack = new class_1799(ICON);
        stack.method_7948().method_10569("icon", 20);
        stack.method_7948().method_10582("label", labelId(text));
        return stack;
    }

    /**
     * The manifest is read once and cached; if the resource is absent, the cache is empty and
     * every text falls back to 128. The value is scaled by 2/80 * 11/96 * scale, so 128 at scale 1
     * gives about 0.367.
     */
    public static float labelExtent(String text, String field, float scale) {
        if (labelMetrics == null) {
            try (InputStream stream = BeelzebubMenuPanels.class.getResourceAsStream(
                    "/assets/grimwake_reborn/textures/gui/beel/labels/manifest.json")) {
                labelMetrics = stream == null ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        JsonObject metrics = labelMetrics.getAsJsonObject(labelId(text));
        return (metrics == null ? 128f : metrics.get(field).getAsFloat())
                * (2f / 80f) * 11f / 96f * scale;
    }

    private static JsonObject labelMetrics;

    @Override
    public void onInitialize() {
        // The command tree needs permission level 2; pick takes the whole source and returns 0
        // itself when there is no player.
        class_2378.method_10230(class_7923.field_41178, new class_2960("grimwake_reborn", "beel_menu_panel"), PANEL);
        class_2378.method_10230(class_7923.field_41178, new class_2960("grimwake_reborn", "beel_menu_icon"), ICON);
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(class_2170.method_9247("grimwake_beel_menu")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9247("prepare")
                                .executes(ctx -> prepare(ctx.getSource().method_9207())))
                        .then(class_2170.method_9247("fonttoggle")
                                .executes(ctx -> toggleFont(ctx.getSource().method_9207())))
                        .then(class_2170.method_9247("choice")
                                .executes(ctx -> choose(ctx.getSource().method_9207())))
                        .then(class_2170.method_9247("pick")
                                .executes(ctx -> BeelzebubMenuPick.pick(ctx.getSource())))));
    }
}
