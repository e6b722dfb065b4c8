/*
 * Sets up the mod's model item, its familiar entity type and the commands that drive accessories
 * and model effects. init runs once. It registers the item and the entity, records the familiar in
 * SUMMONS and calls Accessories.init. It then hooks a callback that builds two command trees. The
 * /grimwake tree lets players view and switch their accessories through Accessories. The
 * /grimwake_fx tree plays one-off models through GeoFx and spawns summons from SUMMONS. modelStack
 * reads MODEL_ITEM, so it needs init to have run first.
 */
package dev.prince.grimwake.geo;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2232;
import net.minecraft.class_2378;
import net.minecraft.class_241;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_7923;

/**
 * Registers the model item, the familiar entity, the accessories and the
 * /grimwake and /grimwake_fx commands.
 */
public final class GeoKit {

    private GeoKit() {}

    /**
     * Both fields stay null until init has run.
     */
    public static class_1792 MODEL_ITEM;
    public static class_1299<GeoFamiliar> FAMILIAR;

    /**
     * The summon command uses this map for its suggestions and its lookups. Being a LinkedHashMap,
     * suggestions come in insertion order, and a type missing from the map cannot be summoned.
     */
    public static final Map<class_2960, class_1299<? extends GeoSummon>> SUMMONS = new LinkedHashMap<>();

    private static boolean initialized;

    public static void init() {
        // Any later call returns at once, so the item, the entity type and the command callback
        // are each registered a single time.
        if (initialized) return;
        initialized = true;

        // Calling GeoModels.id here loads GeoModels, which runs its static roster registrations.
        // That is why toggles() is already filled when the command callback later builds the
        // accessory tree.
        MODEL_ITEM = class_2378.method_10230(class_7923.field_41178, GeoModels.id("geo_model"),
            new ModelItem(new class_1792.class_1793().method_7889(16)));

        // The builder sets the familiar to be tracked within 64 blocks and updated every 2 ticks.
        FAMILIAR = class_2378.method_10230(class_7923.field_41177, GeoModels.id("geo_familiar"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, GeoFamiliar::new)
                .dimensions(class_4048.method_18385(0.7f, 0.5f))
                .trackRangeBlocks(64)
                .trackedUpdateRate(2)
                .build());
        FabricDefaultAttributeRegistry.register(FAMILIAR, GeoFamiliar.attributes());
        // The key is the same id the entity type is registered under, so "/grimwake_fx summon
        // grimwake_reborn:geo_familiar" resolves to FAMILIAR.
        SUMMONS.put(GeoModels.id("geo_familiar"), FAMILIAR);

        Accessories.init();

        // The lambda runs when commands are registered, not now. The accessory literals are fixed
        // from whatever roster exists at that moment.
        CommandRegistrationCallback.EVENT.register((d, reg, env) -> {
            d.register(class_2170.method_9247("grimwake").then(accessoryNode()));
            // method_9259(2) gates the whole /grimwake_fx tree. In /grimwake, only the branch that
            // targets other players carries the same gate.
            d.register(class_2170.method_9247("grimwake_fx").requires(s -> s.method_9259(2))
                .then(modelNode())
                .then(summonNode()));
        });
    }

    // ---- the model item ----

    public static final class ModelItem extends class_1792 {
        public ModelItem(class_1792.class_1793 settings) { super(settings); }

        @Override
        public class_2561 method_7864(class_1799 stack) {
            // The name is the same for every stack; the GeoModel NBT does not change it.
            return class_2561.method_43470("Animated Model");
        }
    }

    /**
     * The stack for an asset, with the animation and any scale other than 1 in its NBT.
     */
    public static class_1799 modelStack(class_2960 asset, String animation, float scale) {
        // GeoAnim is left out when animation is null, and GeoScale is left out when scale is
        // exactly 1.0f. Readers must therefore supply their own defaults: scale 1.0 writes no
        // GeoScale, while scale 2.5 writes GeoScale 2.5.
        class_1799 stack = new class_1799(MODEL_ITEM);
        class_2487 nbt = stack.method_7948();
        nbt.method_10582("GeoModel", asset.toString());
        if (animation != null) nbt.method_10582("GeoAnim", animation);
        if (scale != 1.0f) nbt.method_10548("GeoScale", scale);
        return stack;
    }

    // ---- /grimwake accessory <toggle> [on|off|toggle] [players] ----
    //
    // One command per roster key, so tab completion offers what exists.

    private static LiteralArgumentBuilder<class_2168> accessoryNode() {
        LiteralArgumentBuilder<class_2168> node = class_2170.method_9247("accessory")
            .executes(ctx -> list(ctx.getSource()));
        // toggles() removes duplicates, so accessories that share a key get one literal between
        // them.
        for (String key : GeoModels.toggles()) {
            LiteralArgumentBuilder<class_2168> k = class_2170.method_9247(key)
                .executes(ctx -> status(ctx.getSource(), key));
            for (String word : new String[]{"on", "off", "toggle"}) {
                // The mode is encoded as on 1, off 0 and toggle -1. self and others treat any
                // negative mode as a flip of the player's current state.
                int mode = word.equals("on") ? 1 : word.equals("off") ? 0 : -1;
                k.then(class_2170.method_9247(word)
                    .executes(ctx -> self(ctx, key, mode))
                    .then(class_2170.method_9244("players", class_2186.method_9308())
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> others(ctx, key, mode))));
            }
            node.then(k);
        }
        return node;
    }

    /**
     * Accessories that share a toggle produce one row between them. Taking the halo entry as an
     * example, the row reads "Bat Wreath (halo): on, dusk to dawn, vampire only".
     */
    private static int list(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        StringBuilder text = new StringBuilder("Your accessories:");
        Set<String> listed = new HashSet<>();
        for (GeoModels.Accessory a : GeoModels.accessories()) {
            // One row a toggle: the first accessory behind the key speaks for it, as in toggleTitle.
            if (!listed.add(a.toggle())) continue;
            // The origin text after the first ':' is shown, so "basic_origins:vampire" becomes
            // "vampire". An origin with no ':' gives indexOf -1 and is shown whole.
            text.append("\n ").append(a.title()).append(" (").append(a.toggle()).append("): ")
                .append(Accessories.shown(player, a.toggle()) ? "on" : "off")
                .append(a.when() == GeoModels.When.NIGHT ? ", dusk to dawn" : "")
                .append(a.origin().isEmpty() ? "" : ", " + a.origin().substring(a.origin().indexOf(':') + 1) + " only");
        }
        source.method_9226(() -> class_2561.method_43470(text.toString()).method_27692(class_124.field_1080), false);
        return 1;
    }

    private static int status(class_2168 source, String key) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        boolean on = Accessories.shown(player, key);
        source.method_9226(() -> class_2561.method_43470(GeoModels.toggleTitle(key) + ": " + (on ? "on" : "off")
            + ". Change it with /grimwake accessory " + key + " " + (on ? "off" : "on") + ".")
            .method_27692(class_124.field_1080), false);
        // The result is 1 when the accessory is shown and 0 when it is hidden, so the command's
        // result reflects the current state.
        return on ? 1 : 0;
    }

    private static int self(CommandContext<class_2168> ctx, String key, int mode) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        // A toggle reads the current state from Accessories.shown and stores its opposite.
        boolean on = mode < 0 ? !Accessories.shown(player, key) : mode == 1;
        Accessories.set(player, key, on);
        // Only night accessories show from dusk to dawn.
        boolean night = GeoModels.accessories().stream()
            .anyMatch(a -> a.toggle().equals(key) && a.when() == GeoModels.When.NIGHT);
        ctx.getSource().method_9226(() -> class_2561.method_43470(GeoModels.toggleTitle(key)
            + (on ? " on." + (night ? " It shows from dusk to dawn." : "") : " off. Nobody sees it until you turn it back on."))
            .method_27692(on ? class_124.field_1079 : class_124.field_1080), false);
        return on ? 1 : 0;
    }

    private static int others(CommandContext<class_2168> ctx, String key, int mode) throws CommandSyntaxException {
        int n = 0;
        // Every matched player gets the same mode. With toggle, each player flips from their own
        // current state, so a mixed group stays mixed.
        for (class_3222 player : class_2186.method_9312(ctx, "players")) {
            Accessories.set(player, key, mode < 0 ? !Accessories.shown(player, key) : mode == 1);
            n++;
        }
        // A lambda cannot capture n because the loop changes it, so a final copy is made.
        final int count = n;
        // One player reads "set for 1 player.", and three read "set for 3 players.". The result n
        // is the number of players changed.
        ctx.getSource().method_9226(() -> class_2561.method_43470(GeoModels.toggleTitle(key) + " set for " + count
            + " player" + (count == 1 ? "" : "s") + "."), true);
        return n;
    }

    // ---- /grimwake_fx model ----

    private static LiteralArgumentBuilder<class_2168> modelNode() {
        // The ticks range of 1 to MAX_FX_TICKS and the scale range of 0.05 to 16 match the bounds
        // that readModelFx checks.
        return class_2170.method_9247("model")
            .then(class_2170.method_9244("asset", class_2232.method_9441())
                .then(class_2170.method_9244("animation", StringArgumentType.word())
                    .then(class_2170.method_9244("ticks", IntegerArgumentType.integer(1, GeoNet.MAX_FX_TICKS))
                        .then(class_2170.method_9244("scale", FloatArgumentType.floatArg(0.05f, 16f))
                            .executes(ctx -> model(ctx, null))
                            .then(class_2170.method_9247("follow")
                                .then(class_2170.method_9244("entity", class_2186.method_9309())
                                    .executes(ctx -> model(ctx, class_2186.method_9313(ctx, "entity")))))))));
    }

    /**
     * follow is null for the plain form. Position, rotation and world all come from the command
     * source.
     */
    private static int model(CommandContext<class_2168> ctx, class_1297 follow) {
        class_2168 source = ctx.getSource();
        class_241 rot = source.method_9210();
        return GeoFx.play(source.method_9225(), class_2232.method_9443(ctx, "asset"),
            source.method_9222(), rot.field_1342, rot.field_1343,
            FloatArgumentType.getFloat(ctx, "scale"),
            StringArgumentType.getString(ctx, "animation"),
            IntegerArgumentType.getInteger(ctx, "ticks"), follow);
    }

    // ---- /grimwake_fx summon ----

    private static LiteralArgumentBuilder<class_2168> summonNode() {
        // The suggestions only list SUMMONS keys, but the parser accepts any id. An unknown id
        // returns 0 with no message.
        return class_2170.method_9247("summon")
            .then(class_2170.method_9244("type", class_2232.method_9441())
                .suggests((ctx, builder) -> class_2172.method_9270(SUMMONS.keySet(), builder))
                .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 3600))
                    .executes(ctx -> {
                        class_1299<? extends GeoSummon> type = SUMMONS.get(class_2232.method_9443(ctx, "type"));
                        if (type == null) return 0;
                        class_3222 owner = ctx.getSource().method_9207();
                        // The result is 1 only when GeoSummon.spawn returns an entity.
                        return GeoSummon.spawn(type, owner,
                            IntegerArgumentType.getInteger(ctx, "seconds")) != null ? 1 : 0;
                    })));
    }
}
