/*
 * Replaces the enchantment glint on items that carry a bonded soul tag with a coat tinted for that
 * item's sin. Render hooks push each item stack with enter() and pop it with leave(). When a glint
 * buffer is requested, coat() reads the innermost stack's sin and returns buffers from one of the
 * cached layers, plus the base buffer. The layers are built once, when addBuffers() first adds
 * them to a buffer source's map. Their setup callbacks (beginCoat, beginGlint) set the texture,
 * texture matrix, uniforms, colour and blending from a style clock, and the teardown callbacks
 * restore that state. init() must run first: it loads the saved style and registers the style
 * packet receiver, a tick hook that drops open frames and polls Iris, and a shader reload
 * listener.
 */
package dev.prince.grimwake.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.blacksmith.SinGlintStyle;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.SortedMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1044;
import net.minecraft.class_1047;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_284;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_4720;
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws a per-sin coat over sealed weapons in place of the enchantment glint.
 *
 * <p>With the coat shader loaded (and no Iris shader pack active) items get a
 * shader-drawn coat; otherwise, and always for entity rendering, a sin-tinted
 * glint texture is used.  Both breathe with a per-style period and drift
 * under a shared texture matrix.
 */
public final class SinGlint extends class_1921 {

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/SinGlint");

    private SinGlint() {
        // Only here to reach the protected render-phase members; never instantiated.
        super("grimwake_sin_glint_factory", class_290.field_1585, class_293.class_5596.field_27382, 256, false, false,
                () -> {}, () -> {});
    }

    /** The wearer's sin keys, in sin index order. */
    private static final String[] SIN_KEYS =
            {"pride", "greed", "lust", "envy", "gluttony", "wrath", "sloth"};
    /**
     * Seven sins; this count sizes the rows of COLOR, DEEP and LIGHT, the inner dimension of
     * FALLBACK, and COATS, and sin() rejects any index at or above it.
     */
    static final int SINS = SIN_KEYS.length;

    // --- per style: {scaleU, scaleV, angle(rad), driftU/s, driftV/s, wobbleU} --------------------
    private static final float[][] STYLE = {
            { 0.200F, 0.200F, (float) Math.toRadians(10), 0.0364F, 0.1333F, 0.0F },
            { 0.400F, 0.400F, 0.0F, 0.0100F, -0.0160F, 0.0F },
            { 0.300F, 0.300F, 0.0F, 0.1200F, 0.0000F, 0.000F },
            { 0.300F, 0.300F, (float) Math.toRadians(20), 0.0300F, 0.0450F, 0.0F },
            { 0.420F, 0.420F, 0.0F, 0.0000F, 0.0700F, 0.012F },
            { 0.420F, 0.420F, 0.0F, 0.0000F, 0.0850F, 0.014F },
    };

    /** Breathing period in seconds, per style. */
    private static final float[] PERIOD = { 2.6F, 3.0F, 2.8F, 2.4F, 2.6F, 2.8F };
    /** Alpha of the shader coat's main colour. */
    private static final float PEAK = 0.40F;
    /** Lowest point of the breathing envelope for the shader coat. */
    private static final float FLOOR_SHADER = 0.12F;
    /** Lowest point of the breathing envelope for the glint fallback. */
    private static final float FLOOR_FALLBACK = 0.28F;

    // --- per-sin palette --------------------------------------------------------------------------
    //             pride            greed             lust             envy              gluttony          wrath            sloth
    private static final float[][] COLOR = {
            { 0.674F, 0.348F, 1.000F }, { 1.000F, 0.725F, 0.174F }, { 1.000F, 0.244F, 0.515F },
            { 0.283F, 1.000F, 0.500F }, { 1.000F, 0.533F, 0.100F }, { 1.000F, 0.147F, 0.147F },
            { 0.628F, 0.765F, 1.000F },
    };
    /**
     * Sent to the SinDeep uniform with alpha 1 in beginCoat, indexed by sin in the same order as
     * SIN_KEYS and COLOR.
     */
    private static final float[][] DEEP = { // darker counter tone
            { 0.443F, 0.232F, 0.517F }, { 0.507F, 0.359F, 0.094F }, { 0.576F, 0.184F, 0.385F },
            { 0.188F, 0.436F, 0.309F }, { 0.563F, 0.325F, 0.187F }, { 0.637F, 0.002F, 0.118F },
            { 0.252F, 0.410F, 0.495F },
    };
    /**
     * Sent to the SinLight uniform with its alpha taken from shimmer(), so the glint strength
     * option scales this tone.
     */
    private static final float[][] LIGHT = { // luminous tone
            { 0.819F, 0.651F, 1.000F }, { 0.970F, 0.807F, 0.492F }, { 0.985F, 0.602F, 0.734F },
            { 0.630F, 0.972F, 0.719F }, { 0.976F, 0.725F, 0.485F }, { 1.000F, 0.577F, 0.554F },
            { 0.783F, 0.866F, 0.976F },
    };

    /** Texture matrix scale factor used for entity rendering. */
    private static final float ENTITY_SPAN = 3.0F;

    // --- textures ---------------------------------------------------------------------------------
    private static final class_2960[] PATTERN = new class_2960[6];
    /**
     * One texture per style and sin. build() binds column [0] when it creates the layers, but
     * beginGlint rebinds FALLBACK[current style][sin] at every draw, so a style change takes
     * effect without rebuilding any layer.
     */
    private static final class_2960[][] FALLBACK = new class_2960[6][SINS];

    static {
        // Relies on SinGlintStyle.KEYS having at least six entries; both tables are filled once
        // when the class loads, giving paths such as "textures/fx/sin_glint/<style
        // key>_wrath.png".
        for (int s = 0; s < 6; s++) {
            PATTERN[s] = new class_2960("grimwake_reborn",
                    "textures/fx/sin_glint/coat_" + SinGlintStyle.KEYS[s] + ".png");
            for (int k = 0; k < SINS; k++) {
                FALLBACK[s][k] = new class_2960("grimwake_reborn",
                        "textures/fx/sin_glint/" + SinGlintStyle.KEYS[s] + "_" + SIN_KEYS[k] + ".png");
            }
        }
    }

    // --- cached layers ----------------------------------------------------------------------------
    /** Layer sets: 0 = coat shader, 1 = item glint fallback, 2 = entity glint fallback. */
    private static final int SHADER = 0;
    /**
     * The layer-set index also indexes PATHS and is the variant passed to beginGlint, where 2
     * selects the entity texture scale.
     */
    private static final int FALLBACK_ITEM = 1;
    private static final int FALLBACK_ENTITY = 2;
    /**
     * Null until build() completes. After that it is kept for good, so a reloaded shader reaches
     * the coat layers through the coatProgram supplier rather than through new layers.
     */
    private static class_1921[][] layers;
    /**
     * Set once any buffer source has received the layers; coat() returns null while it is false.
     */
    private static volatile boolean ready;

    /** Buffer sources that had our layers added (weakly held). */
    @SuppressWarnings("unchecked")
    private static final WeakReference<class_4597>[] KNOWN =
            new WeakReference[8];
    /**
     * Counts successful addBuffers calls, so a later failure does not switch coats off while an
     * earlier source still holds the layers.
     */
    private static int storages;

    /**
     * -1 means off and 0 to 5 select a style; 5 is the default that command code -4 and
     * defaultForTests also use.
     */
    private static int style = 5;
    /**
     * Guards init() so the receivers and listeners are registered only once.
     */
    private static boolean initialized;

    /** The sin-coat program; null until loaded or when it failed to load. */
    private static class_5944 coatProgram;
    /**
     * SinColor and SinParams are required by loadShader; SinDeep and SinLight may be absent and
     * are null-checked on each draw.
     */
    private static class_284 uColor, uDeep, uLight, uParams;
    /**
     * Empty after a successful load; otherwise holds the reason that statsForTests reports.
     */
    private static String shaderProblem = "not loaded yet";

    private static Object irisApi;
    private static Method irisInUse;
    private static boolean irisPack;
    private static boolean irisLooked;
    /**
     * Client ticks since the last Iris poll, so irisPack stays false until the twentieth tick
     * after init.
     */
    private static int irisTicks;

    /** Item stacks currently being rendered, innermost last. */
    private static final class_1799[] STACK = new class_1799[16];
    /**
     * Number of open frames; STACK[depth - 1] is the stack that coat() reads.
     */
    private static int depth;
    /** Coats handed out per {item, entity} and sin. */
    private static final int[][] COATS = new int[2][SINS];
    /** Coats handed out per layer set. */
    private static final int[] PATHS = new int[3];
    /** Glint requests left to vanilla for items without a sin. */
    private static int vanillaGlints;
    /**
     * Reused for every draw; translation() in matrix() overwrites it completely, so nothing
     * carries over from the previous draw.
     */
    private static final Matrix4f MATRIX = new Matrix4f();

    // Atlas size in pixels, refreshed from the blocks atlas at most once per second.
    private static float atlasW = 1024, atlasH = 1024;
    /**
     * Long.MIN_VALUE marks "never read", so the first item draw always measures the atlas.
     */
    private static long atlasAt = Long.MIN_VALUE;

    /**
     * Glint alpha and shader colour captured by beginGlint and put back by endGlint.
     */
    private static float savedGlintAlpha = 1.0F;
    private static final float[] SAVED_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    /** Fixed animation time for tests; NaN = live clock. */
    private static volatile double pinned = Double.NaN;

    public static void init() {
        if (initialized) return;
        initialized = true;
        load();

        // Style commands from the server.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
                dev.prince.grimwake.blacksmith.SinGlintStyle.PACKET, (client, handler, buf, responseSender) -> {
                    // readByte is signed, so the negative command codes -1, -3 and -4 arrive
                    // intact; execute() then runs command() on the client thread.
                    int value = buf.readByte();
                    client.execute(() -> command(client, value));
                });

        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register((net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.EndTick) client -> {
            // Drops any frames that a throwing render left open, so STACK cannot stay filled
            // across ticks.
            clear();
            // Re-check whether an Iris shader pack is in use once a second.
            if (++irisTicks >= 20) {
                irisTicks = 0;
                irisCheck();
            }
        });

        // Reload the coat shader with the client resources.
        net.fabricmc.fabric.api.resource.ResourceManagerHelper
                .get(class_3264.field_14188)
                .registerReloadListener(new net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return new class_2960("grimwake_reborn", "sin_coat_shader");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        // Runs on every client resource reload, replacing the program that the
                        // coat layers fetch through their supplier.
                        loadShader(manager);
                    }
                });

    }

    /**
     * Clears the program and uniforms before closing the old program, so a draw during the reload
     * finds null and coat() picks fallback layer 1 instead of a closed program.
     */
    private static void loadShader(class_3300 manager) {
        class_5944 old = coatProgram;
        coatProgram = null;
        uParams = null;
        uLight = null;
        uDeep = null;
        uColor = null;
        // A failing close is ignored so the new program can still be loaded.
        if (old != null) try {
            old.close();
        } catch (RuntimeException e) {}
        try {
            class_5944 program = new class_5944(manager,
                    "grimwake_sin_coat", class_290.field_1580);
            uColor = program.method_34582("SinColor");
            uDeep = program.method_34582("SinDeep");
            uLight = program.method_34582("SinLight");
            uParams = program.method_34582("SinParams");
            // The program is closed and left unassigned, so solid items keep using the fallback
            // layer.
            if (uColor == null || uParams == null) {
                program.close();
                shaderProblem = "coat shader uniforms missing";
                LOG.warn("Sin weapon coat shader has no SinColor/SinParams; using the glint fallback.");
                return;
            }
            coatProgram = program;
            shaderProblem = "";
        } catch (IOException | RuntimeException | LinkageError error) {
            shaderProblem = String.valueOf(error);
            LOG.warn("Sin weapon coat shader unavailable; sealed weapons use the glint fallback. {}", shaderProblem);
        }
    }

    /**
     * Looks up the Iris API by reflection, so this code has no compile-time dependency on Iris.
     */
    private static void irisCheck() {
        try {
            if (!irisLooked) {
                irisLooked = true;
                // Without Iris, irisInUse stays null and every later poll sets irisPack to false
                // without any reflection.
                if (!FabricLoader.getInstance().isModLoaded("iris")) return;
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisInUse = irisApi.getClass().getMethod("isShaderPackInUse");
            }
            irisPack = irisInUse != null && Boolean.TRUE.equals(irisInUse.invoke(irisApi));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Any failure: treat Iris as absent from now on.
            irisInUse = null;
            irisPack = false;
        }
    }

    /** Adds the coat layers to a buffer source's layer map and remembers the source. */
    public static void addBuffers(SortedMap<class_1921, class_287> map, class_4597.class_4598 owner) {
        try {
            build();
            for (class_1921[] row : layers) {
                for (class_1921 layer : row) {
                    // Only layers missing from the map get a new buffer, so adding the layers to
                    // the same map twice leaves the existing buffers in place.
                    if (!map.containsKey(layer)) {
                        map.put(layer, new class_287(layer.method_22722()));
                    }
                }
            }
            // Takes the first empty or collected slot. If all eight slots hold live sources, the
            // owner is not recorded and coat() will refuse it, even though its map received the
            // layers.
            for (int i = 0; i < KNOWN.length; i++) {
                if (KNOWN[i] == null || KNOWN[i].get() == null) {
                    KNOWN[i] = new WeakReference<>(owner);
                    break;
                }
            }
            // Counted even when no KNOWN slot was free.
            storages++;
            ready = true;
        } catch (RuntimeException | LinkageError failure) {
            // Coats are switched off only if no source has ever succeeded.
            if (storages == 0) {
                ready = false;
            }
            LOG.warn("Sin weapon coats are off for this buffer set; sealed weapons keep the normal glint.", failure);
        }
    }

    /**
     * Builds all 3 × SINS layers at once; later calls return immediately.
     */
    private static void build() {
        if (layers != null) {
            return;
        }
        class_1921[][] made = new class_1921[3][SINS];
        for (int k = 0; k < SINS; k++) {
            // A final copy of the loop variable for the setup lambda, so each layer passes its own
            // sin to beginCoat.
            int sin = k;
            // Uses vertex format field_1580, the same format loadShader compiles the program with,
            // while the fallback layers below use field_1585. The program is read lazily through
            // the lambda at draw time.
            made[0][k] = class_1921.method_24049("grimwake_sin_glint_coat_" + SIN_KEYS[k], class_290.field_1580,
                    class_293.class_5596.field_27382, 256, false, false,
                    class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(() -> coatProgram))
                    .method_34577(new class_4668.class_4683(class_1059.field_5275, false, false))
                    .method_23616(field_21350).method_23603(field_21345).method_23604(field_21347)
                    .method_23615(field_21368).method_23608(field_21383)
                    .method_23614(new class_4668.class_4684("grimwake_sin_glint_coat", () -> beginCoat(sin),
                    SinGlint::endCoat)).method_23617(false));
            // Variant 1 is the item fallback and variant 2 the entity fallback; each uses its own
            // shader field and passes its variant to beginGlint.
            for (int v = 1; v <= 2; v++) {
                int variant = v;
                made[v][k] = class_1921.method_24049("grimwake_sin_glint_" + (v == 1 ? "item_" : "entity_")
                        + SIN_KEYS[k], class_290.field_1585, class_293.class_5596.field_27382, 256, false, false,
                        class_1921.class_4688.method_23598().method_34578(v == 1 ? field_29423 : field_29425)
                        .method_34577(new class_4668.class_4683(FALLBACK[0][k], true, false)).method_23616(field_21350)
                        .method_23603(field_21345).method_23604(field_21347).method_23615(field_21368)
                        .method_23614(new class_4668.class_4684("grimwake_sin_glint_texturing",
                        () -> beginGlint(variant, sin), SinGlint::endGlint)).method_23617(false));
            }
        }
        // Assigned only after every layer is made, so an exception part-way leaves layers null and
        // the next call to build() retries.
        layers = made;
    }

    public static void enter(class_1799 stack) {
        // At depth 16 every frame is dropped before the push, so index 0 is reused rather than
        // overflowing the array.
        if (depth >= STACK.length) clear();   // frames left open by renders that threw; drop them
        STACK[depth++] = stack;
    }

    public static void leave() {
        // Extra leave() calls at depth 0 do nothing, so unbalanced pops cannot drive depth
        // negative.
        if (depth > 0) STACK[--depth] = null;
    }

    /** Drops every open frame; called each client tick. */
    private static void clear() {
        while (depth > 0) STACK[--depth] = null;
    }

    /**
     * Returns the sin coat's consumer for the item being rendered, or {@code null}
     * to leave the glint to vanilla: no item being rendered, no sin, coats off,
     * an unknown buffer source, or the player's glint strength at zero.
     */
    public static class_4588 coat(class_4597 providers, class_1921 base, boolean solid, boolean glint) {
        if (depth == 0) {
            return null;
        }
        // Style -1 and a not-ready state both give -1, so the glint goes to vanilla just as it
        // does for an item without a sin.
        int sin = ready && style >= 0 ? sin(STACK[depth - 1]) : -1;
        if (sin < 0) {
            if (glint) {
                // Only requests flagged as glints are counted, so vanillaGlints reflects glints
                // actually left to vanilla.
                vanillaGlints++;
            }
            return null;
        }
        // Only immediate sources that got our layers can draw them.
        if (providers.getClass() == class_4597.class_4598.class && !known(providers)) {
            return null;
        }
        if (class_310.method_1551().field_1690.method_48581().method_41753() <= 0) return null;
        // Non-solid (entity) draws take layer set 2; solid draws take shader set 0 when a program
        // is loaded and no Iris pack is active, and set 1 otherwise. For example, a solid item
        // under an Iris pack uses 1.
        int shader = !solid ? 2 : coatProgram != null && !irisPack ? 0 : 1;
        // Row 0 counts solid (item) draws and row 1 non-solid (entity) draws.
        COATS[solid ? 0 : 1][sin]++;
        PATHS[shader]++;
        // Both buffers come from the same source: this sin's layer on the chosen path first, then
        // the caller's base layer.
        return class_4720.method_24037(providers.getBuffer(layers[shader][sin]),
                providers.getBuffer(base));
    }

    private static boolean known(class_4597 providers) {
        for (WeakReference<class_4597> ref : KNOWN) {
            if (ref != null && ref.get() == providers) return true;
        }
        return false;
    }

    /** The stack's sin index, or -1 when it carries no complete, bonded soul tag. */
    public static int sin(class_1799 stack) {
        if (stack == null) return -1;
        class_2487 nbt = stack.method_7969();
        // The soul tag must be a compound (type 10); any other type counts as no sin.
        if (nbt == null || !nbt.method_10573("GrimwakeSoul", 10)) return -1;
        class_2487 soul = nbt.method_10562("GrimwakeSoul");
        // Requires id and creator to be present and epoch and sin to be ints (type 3) with a
        // positive epoch. For example, epoch 0 gives -1 even when a sin is set.
        if (!soul.method_25928("id") || !soul.method_25928("creator") || !soul.method_10573("epoch", 3) || soul.method_10550("epoch") <= 0 || !soul.method_10573("sin", 3)) return -1;
        int sin = soul.method_10550("sin");
        // A stored sin of 7 or more, or a negative one, gives -1 rather than indexing past the
        // palette.
        return sin >= 0 && sin < SINS ? sin : -1;
    }

    // animation ----------------------------------------------------------------------------

    private static int current() {
        // Clamps any out-of-range style, including -1, to the default 5, so the STYLE and PERIOD
        // lookups stay in bounds.
        return style >= 0 && style < 6 ? style : 5;
    }

    /** Animation time in seconds, scaled by the glint speed option. */
    private static double clock(class_310 client) {
        // Milliseconds divided by 1000, then multiplied by option/0.5: an option value of 0.5 runs
        // at real time and 1.0 at double speed.
        return !Double.isNaN(pinned) ? pinned
                : class_156.method_658() / 1000.0
                * (client.field_1690.method_48580().method_41753() / 0.5);
    }

    private static float breath(int st, double t) {
        // Raised cosine from 0 to 1 and back. For style 5 (period 2.8 s), t = 1.4 gives 0.5 −
        // 0.5·cos(π) = 1.
        return (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * t / PERIOD[st]));
    }

    /** Smoothstep of the breath, lifted to start at {@code floor}. */
    private static float envelope(float breath, float floor) {
        // For example, a breath of 0.5 smoothsteps to 0.5·0.5·2 = 0.5, and with the 0.12 floor
        // gives 0.12 + 0.88·0.5 = 0.56. A breath of 0 returns exactly the floor.
        return floor + (1.0F - floor) * breath * breath * (3.0F - 2.0F * breath);
    }

    private static void matrix(class_310 client, int st, boolean entity, double t) {
        float[] p = STYLE[st];
        // frac keeps the drift in [0, 1) so the float matrix does not lose precision as t grows;
        // only U gets the sine wobble.
        float tu = frac(p[3] * t) + p[5] * (float) Math.sin(0.9 * t);
        float tv = frac(p[4] * t);
        float sx;
        float sy;
        if (!entity) {
            atlas(client);
            // Item UVs span the whole atlas, so the scale is multiplied by its pixel size over 16.
            // With a 1024-pixel atlas, style 5 gives 0.42·1024/16 = 26.88.
            sx = p[0] * atlasW / 16.0F;
            sy = p[1] * atlasH / 16.0F;
        } else {
            // For entities the scale is fixed, so style 5 gives 0.42·3 = 1.26.
            sx = p[0] * ENTITY_SPAN;
            sy = p[1] * ENTITY_SPAN;
        }
        // Translation resets MATRIX first, then rotation and scale are applied in that order.
        RenderSystem.setTextureMatrix(MATRIX.translation(-tu, tv, 0.0F).rotateZ(p[2]).scale(sx, sy, 1.0F));
    }

    private static float shimmer(class_310 client) {
        // The option divided by 0.75 and capped at 1: 0.375 gives 0.5, and anything from 0.75 up
        // gives 1.
        return (float) Math.min(1.0, client.field_1690.method_48581().method_41753() / 0.75);
    }

    private static void beginCoat(int sin) {
        class_310 client = class_310.method_1551();
        int st = current();
        double t = clock(client);
        // The pattern depends only on the style; the sin tints it through the uniforms set below.
        class_1044 pattern = client.method_1531().method_4619(PATTERN[st]);
        pattern.method_4527(true, false);
        RenderSystem.setShaderTexture(3, pattern.method_4624());
        matrix(client, st, false, t);
        float[] c = COLOR[sin];
        float[] d = DEEP[sin];
        float[] l = LIGHT[sin];
        float b = breath(st, t);
        float env = envelope(b, FLOOR_SHADER);
        if (uColor != null) {
            uColor.method_35657(c[0], c[1], c[2], PEAK);
        }
        if (uDeep != null) {
            uDeep.method_35657(d[0], d[1], d[2], 1.0F);
        }
        if (uLight != null) {
            uLight.method_35657(l[0], l[1], l[2], shimmer(client));
        }
        if (uParams != null) {
            // t modulo 3600 keeps the time small enough for float precision. The style index,
            // envelope and raw breath share the same vec4.
            uParams.method_35657((float) (t % 3600.0), st, env, b);
        }
        // Colour is alpha-blended, and the destination alpha is kept scaled by one minus the
        // source alpha.
        RenderSystem.blendFuncSeparate(GlStateManager.class_4535.SRC_ALPHA,
                GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ONE,
                GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Only the texture matrix is reset; the blend function set in beginCoat is not restored here.
     */
    private static void endCoat() {
        RenderSystem.resetTextureMatrix();
    }

    private static void beginGlint(int variant, int sin) {
        class_310 client = class_310.method_1551();
        int st = current();
        double t = clock(client);
        // Replaces the texture bound by build() with the one for the current style and this sin.
        class_1044 texture = client.method_1531().method_4619(FALLBACK[st][sin]);
        texture.method_4527(true, false);
        RenderSystem.setShaderTexture(0, texture.method_4624());
        matrix(client, st, variant == 2, t);
        savedGlintAlpha = RenderSystem.getShaderGlintAlpha();
        // The glint alpha is forced to 1 so that the breathing alone, applied through the shader
        // colour's alpha, sets the strength.
        RenderSystem.setShaderGlintAlpha(1.0F);
        float[] color = RenderSystem.getShaderColor();
        System.arraycopy(color, 0, SAVED_COLOR, 0, 4);
        // With a shader colour alpha of 1 and a breath of 0, the alpha becomes 0.28.
        RenderSystem.setShaderColor(color[0], color[1], color[2], SAVED_COLOR[3] * envelope(breath(st, t), FLOOR_FALLBACK));
        // A ZERO, ONE alpha factor leaves the destination alpha untouched.
        RenderSystem.blendFuncSeparate(GlStateManager.class_4535.SRC_ALPHA,
                GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ZERO,
                GlStateManager.class_4534.ONE);
    }

    private static void endGlint() {
        RenderSystem.resetTextureMatrix();
        RenderSystem.setShaderGlintAlpha(savedGlintAlpha);
        RenderSystem.setShaderColor(SAVED_COLOR[0], SAVED_COLOR[1], SAVED_COLOR[2], SAVED_COLOR[3]);
    }

    private static float frac(double x) {
        // Also correct for negative drift: frac(-0.3) = 0.7, as style 1's negative V drift needs.
        return (float) (x - Math.floor(x));
    }

    /** Derives the blocks atlas size from the missing sprite's UV span. */
    private static void atlas(class_310 client) {
        long now = class_156.method_658();
        // Re-reads at most once per 1000 ms of the same millisecond clock that clock() uses.
        if (atlasAt != Long.MIN_VALUE && now - atlasAt < 1000L) {
            return;
        }
        // Stamped before the try, so a failing read also waits a full second before retrying.
        atlasAt = now;
        try {
            class_1058 sprite = client.method_1554().method_24153(class_1059.field_5275)
                    .method_4608(class_1047.method_4539());
            // Pixel size divided by UV span gives the atlas size; a 16-pixel sprite spanning 1/64
            // of U gives 1024. A non-positive span keeps the previous values.
            float du = sprite.method_4577() - sprite.method_4594();
            float dv = sprite.method_4575() - sprite.method_4593();
            if (du > 0.0F && dv > 0.0F) {
                atlasW = sprite.method_45851().method_45807() / du;
                atlasH = sprite.method_45851().method_45815() / dv;
            }
        } catch (RuntimeException e) {}
    }

    // state --------------------------------------------------------------------------------

    public static int style() {
        return style;
    }

    /** Selects style 0-5, anything else turns coats off (-1); saves and returns the title. */
    public static String select(int next) {
        // Any value outside 0 to 5, such as 6 or -2, turns coats off; the choice is written to the
        // file on every call.
        style = next >= 0 && next < 6 ? next : -1;
        save();
        return SinGlintStyle.title(style);
    }

    /** Codes: 0-5 a style, -1 off, -3 next, -4 default; anything else shows the current style. */
    private static void command(class_310 client, int code) {
        if (code == -3) {
            // "Next" goes from off to 0, steps 0 to 4 up by one, and goes from 5 to off.
            code = style < 0 ? 0 : style + 1 >= 6 ? -1 : style + 1;
        }
        if (code == -4) {
            code = 5;
        }
        // After the mapping above, only 0 to 5 and -1 change the style; any other code falls
        // through to the help text.
        if (code >= 0 && code < 6 || code == -1) {
            select(code);
            tell(client,
                    style < 0
                    ? class_2561.method_43470("Sin weapon coats off. Sealed weapons show the normal glint when enchanted.")
                    .method_27692(class_124.field_1080)
                    : class_2561.method_43470("Sin weapon coat: ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(SinGlintStyle.title(style)).method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" (saved for this game).").method_27692(class_124.field_1080)));
            return;
        }
        StringBuilder styles = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Lists every style's key and title, separated by commas.
            styles.append(i == 0 ? "" : ", ").append(SinGlintStyle.KEYS[i]).append(' ').append(SinGlintStyle.TITLES[i]);
        }
        tell(client,
                class_2561.method_43470("Sin weapon coat: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(SinGlintStyle.title(style)).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("\nChange it with /hunter glint style <style>: " + styles
                + ", next, default or off.").method_27692(class_124.field_1080)));
    }

    private static void tell(class_310 client, class_2561 text) {
        // Messages that arrive without a player are dropped.
        if (client.field_1724 != null) {
            client.field_1724.method_7353(text, false);
        }
    }

    /** Reads the saved style; an unrecognised value keeps the current one. */
    private static void load() {
        try {
            Path path = file();
            // With no file, the default style 5 stays.
            if (!Files.isRegularFile(path)) return;
            JsonObject json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "style" key maps to -9, which leaves the style unchanged; any other result
            // of parse is stored as it is.
            int saved = json.has("style") ? dev.prince.grimwake.blacksmith.SinGlintStyle.parse(json.get("style").getAsString()) : -9;
            if (saved != -9) style = saved;
        } catch (IOException | RuntimeException error) {
            LOG.warn("Could not read {}; using {}", file(), dev.prince.grimwake.blacksmith.SinGlintStyle.title(style));
        }
    }

    private static void save() {
        try {
            Path path = file();
            Files.createDirectories(path.getParent());
            // Writes the JSON by hand, with only the style key from SinGlintStyle.key.
            Files.writeString(path, "{\n  \"style\": \"" + dev.prince.grimwake.blacksmith.SinGlintStyle.key(style) + "\"\n}\n", StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException error) {
            LOG.warn("Could not save {}", file());
        }
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("grimwake_reborn").resolve("sin_glint.json");
    }

    // test hooks ---------------------------------------------------------------------------

    public static String statsForTests() {
        // Summarises readiness, per-sin counts, path counts, atlas size, shader state and Iris
        // state on one line for tests.
        StringBuilder out = new StringBuilder("ready=").append(ready)
                .append(" storages=").append(storages)
                .append(" style=").append(dev.prince.grimwake.blacksmith.SinGlintStyle.key(style))
                .append(" item=[");
        for (int sin = 0; sin < SINS; sin++) {
            out.append(sin == 0 ? "" : ",").append(COATS[0][sin]);
        }
        out.append("] entity=[");
        for (int sin = 0; sin < SINS; sin++) {
            out.append(sin == 0 ? "" : ",").append(COATS[1][sin]);
        }
        out.append("] paths shader/fallback/entity=")
                .append(PATHS[0]).append('/').append(PATHS[1]).append('/').append(PATHS[2])
                .append(" vanillaGlints=").append(vanillaGlints)
                .append(" atlas=").append((int) atlasW).append('x').append((int) atlasH)
                .append(" shader=").append(coatProgram != null
                        ? "loaded" : "off (" + shaderProblem + ")")
                .append(" irisPack=").append(irisPack);
        return out.toString();
    }

    public static void resetStatsForTests() {
        // Resets the draw counters only; storages and ready are left as they are.
        for (int[] row : COATS) Arrays.fill(row, 0);
        Arrays.fill(PATHS, 0);
        vanillaGlints = 0;
    }

    public static int coatsForTests(int variant, int sin) {
        return COATS[variant][sin];
    }

    public static int pathForTests(int path) {
        return PATHS[path];
    }

    public static boolean shaderForTests() {
        return coatProgram != null;
    }

    /** Freezes the animation clock at the given time; NaN returns to the live clock. */
    public static void pinClockForTests(double seconds) {
        pinned = seconds;
    }

    public static double periodForTests(int style) {
        return PERIOD[style];
    }

    public static double peakForTests() {
        return PEAK;
    }

    public static double envelopeForTests(int style, double seconds, boolean fallback) {
        return envelope(breath(style, seconds), fallback ? FLOOR_FALLBACK : FLOOR_SHADER);
    }

    public static int defaultForTests() {
        return 5;
    }

    public static String shaderProblemForTests() {
        return shaderProblem;
    }

    public static int vanillaGlintsForTests() {
        return vanillaGlints;
    }

    public static boolean readyForTests() {
        // Also requires built layers, unlike the ready flag alone.
        return ready && layers != null;
    }

    public static int storagesForTests() {
        return storages;
    }

    public static int layerCountForTests() {
        // 3 × 7 = 21 once the layers are built.
        return layers == null ? 0 : 3 * SINS;
    }

    /** Paths of coat and fallback textures missing from the resources, or "none". */
    public static String missingTexturesForTests() {
        StringBuilder out = new StringBuilder();
        class_3300 resources = class_310.method_1551().method_1478();
        for (class_2960 id : PATTERN) {
            // Checks every pattern and fallback texture against the current resource manager and
            // joins the missing paths with commas.
            if (resources.method_14486(id).isEmpty()) out.append(out.length() == 0 ? "" : ", ").append(id.method_12832());
        }
        for (class_2960[] row : FALLBACK) {
            for (class_2960 id : row) {
                if (resources.method_14486(id).isEmpty()) out.append(out.length() == 0 ? "" : ", ").append(id.method_12832());
            }
        }
        return out.length() == 0 ? "none" : out.toString();
    }

    /** The saved config file on one line, or "missing". */
    public static String configForTests() {
        try {
            // Whitespace runs collapse to single spaces so the JSON fits on one line.
            return Files.readString(file(), StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
        } catch (IOException noFile) {
            return "missing";
        }
    }
}
