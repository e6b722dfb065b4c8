/*
 * Registers the mod's content and commands once per process. init registers the model item and the
 * GeoFamiliar entity type under GeoModels ids, gives the familiar its default attributes, lists it
 * in SUMMONS, calls Accessories.init and adds a command listener. That listener builds /grimwake
 * accessory from GeoModels.toggles(), with every branch reading and writing state through
 * Accessories.shown and Accessories.set. /grimwake_fx, limited to permission level 2, has a model
 * branch that forwards the executor's world, position, rotation and parsed arguments to
 * GeoFx.play, and a summon branch that looks the type up in SUMMONS and calls GeoSummon.spawn.
 * modelStack reads MODEL_ITEM, so it can only be used after init has run.
 */
package dev.prince.grimwake.geo;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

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
 * Registers the animated model item, the {@link GeoFamiliar} entity, the accessories and the
 * {@code /grimwake accessory} and {@code /grimwake_fx} commands.
 */
public final class GeoKit {
    private GeoKit() {
    }

    /**
     * Null until init runs; modelStack builds its stacks from this item.
     */
    public static class_1792 MODEL_ITEM;
    /**
     * Set by init and also stored in SUMMONS under the geo_familiar id.
     */
    public static class_1299<GeoFamiliar> FAMILIAR;

    /**
     * Entity types that {@code /grimwake_fx summon} can spawn, keyed by id.
     */
    public static final Map<class_2960, class_1299<? extends GeoSummon>> SUMMONS = new LinkedHashMap<>();

    /**
     * Guards init so a second call does not register the item, the entity type or the command
     * listener again.
     */
    private static boolean initialized;

    public static void init() {
        if (initialized) return;
        initialized = true;

        MODEL_ITEM = class_2378.method_10230(class_7923.field_41178, GeoModels.id("geo_model"),
                new ModelItem(new class_1792.class_1793().method_7889(16)));

        // The Fabric builder gives the familiar a 0.7 by 0.5 size, a 64-block tracking range and a
        // tracked update rate of 2.
        FAMILIAR = class_2378.method_10230(class_7923.field_41177, GeoModels.id("geo_familiar"),
                FabricEntityTypeBuilder.create(class_1311.field_17715, GeoFamiliar::new)
                        .dimensions(class_4048.method_18385(0.7f, 0.5f))
                        .trackRangeBlocks(64)
                        .trackedUpdateRate(2)
                        .build());
        // Attributes are registered right after the type, so the type has them before any familiar
        // is created.
        FabricDefaultAttributeRegistry.register(FAMILIAR, GeoFamiliar.attributes());
        // Uses the id the type was registered with, so /grimwake_fx summon suggests and accepts
        // that same id.
        SUMMONS.put(GeoModels.id("geo_familiar"), FAMILIAR);

        Accessories.init();

        // The callback runs each time commands are registered, which is after init returns; both
        // roots are added to each dispatcher it receives.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> {
            // This root has no permission check; inside accessoryNode only the branches that
            // target other players ask for level 2.
            dispatcher.register(class_2170.method_9247("grimwake")
                    .then(accessoryNode()));
            // The effect commands need permission level 2.
            dispatcher.register(class_2170.method_9247("grimwake_fx")
                    .requires(source -> source.method_9259(2))
                    .then(modelNode())
                    .then(summonNode()));
        });
    }

    /**
     * The {@link #MODEL_ITEM} item; its stacks carry the model asset, animation and scale in NBT.
     */
    public static final class ModelItem extends class_1792 {
        public ModelItem(class_1792.class_1793 settings) {
            super(settings);
        }

        @Override
        public class_2561 method_7864(class_1799 stack) {
            // Returns the same fixed name for every stack, whatever asset its NBT names.
            return class_2561.method_43470("Animated Model");
        }
    }

    /**
     * A {@link #MODEL_ITEM} stack for the given asset; the animation and scale are only stored
     * when set and not the default.
     */
    public static class_1799 modelStack(class_2960 asset, @org.jetbrains.annotations.Nullable String animation,
            float scale) {
        class_1799 stack = new class_1799(MODEL_ITEM);
        // The keys below are written into this stack's compound.
        class_2487 nbt = stack.method_7948();
        // The asset id is stored in its string form, namespace and path.
        nbt.method_10582("GeoModel", asset.toString());
        if (animation != null) nbt.method_10582("GeoAnim", animation);
        // A scale of exactly 1 is left out, so modelStack(asset, null, 1f) stores only GeoModel,
        // while a scale of 2.5 adds GeoScale 2.5.
        if (scale != 1f) nbt.method_10548("GeoScale", scale);
        return stack;
    }

    // -- /grimwake accessory ---------------------------------------------------------------

    /**
     * Lists the caller's accessories, shows one toggle's state, or turns it on, off or over
     * for the caller or for other players.
     */
    private static LiteralArgumentBuilder<class_2168> accessoryNode() {
        // With no further argument the node lists the caller's accessories.
        LiteralArgumentBuilder<class_2168> node = class_2170.method_9247("accessory")
                .executes(ctx -> list(ctx.getSource()));
        // One literal per toggle key; each lambda below captures its own key, so every branch acts
        // on its own toggle.
        for (String key : GeoModels.toggles()) {
            LiteralArgumentBuilder<class_2168> toggle = class_2170.method_9247(key)
                    .executes(ctx -> status(ctx.getSource(), key));
            for (String word : new String[]{"on", "off", "toggle"}) {
                // 1 = on, 0 = off, -1 = flip the current state
                int mode = word.equals("on") ? 1 : word.equals("off") ? 0 : -1;
                // Each word gets two executors: with no target it changes the caller, and with a
                // players selector, which needs level 2, it changes every selected player.
                toggle.then(class_2170.method_9247(word)
                        .executes(ctx -> self(ctx, key, mode))
                        // Setting other players' accessories needs permission level 2.
                        .then(class_2170.method_9244("players", class_2186.method_9308())
                                .requires(source -> source.method_9259(2))
                                .executes(ctx -> others(ctx, key, mode))));
            }
            node.then(toggle);
        }
        return node;
    }

    /**
     * method_9207 throws for a source without a player, so such sources get a command error
     * instead of a list.
     */
    private static int list(class_2168 source) throws CommandSyntaxException {
        class_3222 p = source.method_9207();
        StringBuilder text = new StringBuilder("Your accessories:");
        for (GeoModels.Accessory a : GeoModels.accessories()) {
            // One line per accessory shows title, toggle key, the on or off state from
            // Accessories.shown and, for NIGHT accessories only, a dusk-to-dawn note; an origin of
            // lich:lich is shown as ", lich only", and an origin with no colon is shown whole
            // because indexOf returns -1.
            text.append("\n ").append(a.title())
                    .append(" (").append(a.toggle()).append("): ")
                    .append(Accessories.shown(p, a.toggle()) ? "on" : "off")
                    .append(a.when() == GeoModels.When.NIGHT ? ", dusk to dawn" : "")
                    // Show the origin without its namespace.
                    .append(a.origin().isEmpty() ? ""
                            : ", " + a.origin().substring(a.origin().indexOf(':') + 1) + " only");
        }
        // The false flag keeps this feedback from being broadcast; only the caller sees it.
        source.method_9226(() -> class_2561.method_43470(text.toString()).method_27692(class_124.field_1080), false);
        // The result is 1 however many accessories were listed.
        return 1;
    }

    private static int status(class_2168 source, String key) throws CommandSyntaxException {
        class_3222 p = source.method_9207();
        boolean on = Accessories.shown(p, key);
        source.method_9226(() -> class_2561.method_43470(GeoModels.toggleTitle(key) + ": " + (on ? "on" : "off")
                + ". Change it with /grimwake accessory " + key + " " + (on ? "off" : "on") + ".")
                .method_27692(class_124.field_1080), false);
        // The result is 1 when the toggle is on and 0 when it is off, so the state can be read
        // from the command result.
        return on ? 1 : 0;
    }

    private static int self(CommandContext<class_2168> ctx, String key, int mode)
            throws CommandSyntaxException {
        class_3222 p = ctx.getSource().method_9207();
        // Mode -1 flips the stored state, 1 forces on and 0 forces off; for example, toggle while
        // the accessory is shown gives on = false.
        boolean on = mode < 0 ? !Accessories.shown(p, key) : mode == 1;
        Accessories.set(p, key, on);
        ctx.getSource().method_9226(() -> class_2561.method_43470(GeoModels.toggleTitle(key)
                + (on ? " on. It shows from dusk to dawn." : " off. Nobody sees it until you turn it back on."))
                .method_27692(on ? class_124.field_1079 : class_124.field_1080), false);
        return on ? 1 : 0;
    }

    private static int others(CommandContext<class_2168> ctx, String key, int mode)
            throws CommandSyntaxException {
        int n = 0;
        for (class_3222 p : class_2186.method_9312(ctx, "players")) {
            // With toggle, each player's own current state is flipped, so a mixed group stays
            // mixed rather than all ending up with one value.
            Accessories.set(p, key, mode < 0 ? !Accessories.shown(p, key) : mode == 1);
            n++;
        }
        // The feedback lambda needs an effectively final copy of the counter.
        int count = n;
        // This feedback is broadcast; a count of 1 reads "player" and a count of 3 reads "3
        // players".
        ctx.getSource().method_9226(() -> class_2561.method_43470(GeoModels.toggleTitle(key) + " set for "
                + count + " player" + (count == 1 ? "" : "s") + "."), true);
        // Returns the number of players changed.
        return n;
    }

    // -- /grimwake_fx model ----------------------------------------------------------------

    private static LiteralArgumentBuilder<class_2168> modelNode() {
        // Arguments come in a fixed order: asset, animation word, ticks from 1 to 1200 and scale
        // from 0.05 to 16; the command runs once scale is given, and an optional follow entity is
        // passed on to GeoFx.play.
        return class_2170.method_9247("model")
                .then(class_2170.method_9244("asset", class_2232.method_9441())
                        .then(class_2170.method_9244("animation", StringArgumentType.word())
                                .then(class_2170.method_9244("ticks", IntegerArgumentType.integer(1, 1200))
                                        .then(class_2170.method_9244("scale", FloatArgumentType.floatArg(0.05f, 16f))
                                                .executes(ctx -> model(ctx, null))
                                                .then(class_2170.method_9247("follow")
                                                        .then(class_2170.method_9244("entity", class_2186.method_9309())
                                                                .executes(ctx -> model(ctx,
                                                                        class_2186.method_9313(ctx, "entity")))))))));
    }

    /**
     * follow is null for the form without the follow argument.
     */
    private static int model(CommandContext<class_2168> ctx,
            @org.jetbrains.annotations.Nullable class_1297 follow) {
        class_2168 source = ctx.getSource();
        class_241 rot = source.method_9210();
        // The source's world, its method_9222 value and both rotation components go to GeoFx.play
        // along with the parsed arguments, and the int that play returns becomes the command
        // result.
        return GeoFx.play(source.method_9225(), class_2232.method_9443(ctx, "asset"),
                source.method_9222(), rot.field_1342, rot.field_1343, FloatArgumentType.getFloat(ctx, "scale"),
                StringArgumentType.getString(ctx, "animation"), IntegerArgumentType.getInteger(ctx, "ticks"), follow);
    }

    // -- /grimwake_fx summon ----------------------------------------------------------------

    private static LiteralArgumentBuilder<class_2168> summonNode() {
        return class_2170.method_9247("summon")
                .then(class_2170.method_9244("type", class_2232.method_9441())
                        .suggests((ctx, builder) -> class_2172.method_9270(SUMMONS.keySet(), builder))
                        .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 3600))
                                .executes(ctx -> {
                                    // Suggestions come from SUMMONS, but any id parses; an id
                                    // missing from the map ends the command with result 0 and no
                                    // message.
                                    var type = SUMMONS.get(class_2232.method_9443(ctx, "type"));
                                    if (type == null) return 0;
                                    // method_9207 needs a player source; that player is handed to
                                    // GeoSummon.spawn.
                                    var p = ctx.getSource().method_9207();
                                    // The result is 1 when spawn returns an entity and 0 when it
                                    // returns null.
                                    return GeoSummon.spawn(type, p,
                                            IntegerArgumentType.getInteger(ctx, "seconds")) != null ? 1 : 0;
                                })));
    }
}
