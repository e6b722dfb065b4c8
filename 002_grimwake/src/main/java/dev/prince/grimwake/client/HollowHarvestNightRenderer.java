/*
 * Draws a pumpkin head floating beside the body of each player the server's state packet marks as
 * transformed, with its embers, a ghost tail and a fade of the body during combat or while a menu
 * is open. init() wires this up once: a packet receiver fills the per-entity-id maps and realm, a
 * disconnect handler clears them, an end-of-tick hook advances the FIGHTS fades, an after-entities
 * pass draws tails and embers, and this feature is added to player renderers. Each frame,
 * method_4199 advances the player's Motion through motion(), then draws the player's own head, the
 * face rig, a skin item or the generated cube.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestGhostFx;
import dev.prince.grimwake.HollowHarvestPumpkinSkins;
import dev.prince.grimwake.HollowHarvestRavens;
import dev.prince.grimwake.geo.GeoModels;
import dev.prince.grimwake.geo.client.AccessoryLayer;
import dev.prince.grimwake.geo.client.GeoDraw;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1007;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1569;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_408;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4722;
import net.minecraft.class_5603;
import net.minecraft.class_5819;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the floating pumpkin head of transformed players, its embers and ghost tail, and the body fades that go with it.
 * The set of transformed players and their looks arrive from the server on {@link #STATE}.
 */
public final class HollowHarvestNightRenderer extends class_3887<class_742, class_591<class_742>> {
    /**
     * Channel id of the server payload that init() listens on; each payload replaces the whole
     * transformed set, so a player missing from it stops being transformed.
     */
    private static final class_2960 STATE = new class_2960("grimwake_reborn", "hollow_night_visuals");

    /**
     * Id under which ensureTexture registers the stance 0 atlas it builds in memory; atlas(0)
     * returns this constant and stances 1 and 2 get ids built from the same path pattern.
     */
    private static final class_2960 ATLAS = new class_2960("grimwake_reborn", "textures/hollow_harvest/night_pumpkin_generated.png");

    /**
     * Entity ids from the latest payload, replaced as a whole on each payload and cleared on
     * disconnect.
     */
    private static final Set<Integer> PLAYERS = new HashSet<>();

    /** Per-player stance index; a missing entry falls back to stance 0. */
    private static final Map<Integer, Integer> STYLES = new HashMap<>();

    /**
     * Ghost preset per entity id, decoded as style / 3 % 6, so values run 0 to 5; ghostPreset
     * reports -1 for an id that was not announced.
     */
    private static final Map<Integer, Integer> GHOSTS = new HashMap<>();

    /** Look bits: 1 keeps the player's own body, 2 keeps the player's own head. */
    private static final Map<Integer, Integer> LOOKS = new HashMap<>();

    /** Personality set index. */
    private static final Map<Integer, Integer> MOODS = new HashMap<>();

    /**
     * Ids whose packed style has the 72 bit set (style % 144 >= 72); motion() raises the head's
     * target height by 0.1 for these.
     */
    private static final Set<Integer> FLAMES = new HashSet<>();

    public static boolean neckFlame(int entityId) {
        return FLAMES.contains(entityId);
    }

    /**
     * Bit 1 of the look value; an unknown id reads as 0, so the headsman skin and glow replace the
     * body by default.
     */
    public static boolean ownBody(class_742 player) {
        return (LOOKS.getOrDefault(player.method_5628(), 0) & 1) != 0;
    }

    public static boolean ownHead(class_742 player) {
        return (LOOKS.getOrDefault(player.method_5628(), 0) & 2) != 0;
    }

    /**
     * Unlike ownBody and ownHead, this returns -1 for an id with no entry, so a test can tell "not
     * announced" from "announced with look 0".
     */
    public static int lookForTests(class_742 player) {
        return LOOKS.getOrDefault(player.method_5628(), -1);
    }

    /**
     * Returns -1 for an id absent from the latest payload, otherwise 0 to 5.
     */
    public static int ghostPreset(int entityId) {
        return GHOSTS.getOrDefault(entityId, -1);
    }

    /**
     * The same first three checks as floating(), without its first-person and 48-block distance
     * conditions.
     */
    public static boolean ghostly(class_742 player) {
        return transformed(player) && !player.method_5767() && !RaceRenderer.active(player);
    }

    /**
     * neck() gives about 1.407 blocks above the feet when standing and about 1.036 while sneaking.
     */
    public static double neckHeight(class_742 player) {
        return neck(player);
    }

    /**
     * The UUID each entity id was announced with, so a different entity that reuses the integer id is not drawn as transformed.
     */
    private static final Map<Integer, UUID> IDENTITIES = new HashMap<>();

    /**
     * Identifier of the world the latest payload was for; transformed() compares it with an
     * identifier taken from the player's world, and it is null before any payload and after
     * disconnect, so nobody counts as transformed then.
     */
    private static class_2960 realm;
    /**
     * Atlas that quad(), cube() and flames() sample; method_4199 sets it per player from their
     * stance, and renderMenuHead restores the earlier value when done.
     */
    private static class_2960 drawAtlas = ATLAS;
    /**
     * Guards init() so a second call registers nothing twice.
     */
    private static boolean initialized;
    /**
     * Set only after all four generated textures are registered, so a draw never samples an id
     * that was never uploaded.
     */
    private static boolean textureReady;
    /**
     * Counts completed head draws in method_4199 and is read only by the test hook below.
     */
    private static long draws;
    private static long effectParticles;
    private static int lastEffectEmission;

    /**
     * Wraps the player renderer passed in by the feature registration in init(); method_17165
     * later returns that renderer's model.
     */
    public HollowHarvestNightRenderer(class_3883<class_742, class_591<class_742>> context) {
        super(context);
    }

    /**
     * A null player is rejected; a player whose id has no announced UUID fails the equals test
     * because the map returns null, so an entity that reuses the integer id of an announced player
     * is not treated as transformed.
     */
    public static boolean transformed(class_742 player) {
        return player != null
                && player.method_5667().equals(IDENTITIES.get(player.method_5628()))
                && player.method_37908().method_27983().method_29177().equals(realm)
                && player.method_5805()
                && !player.method_7325();
    }

    public static long drawCountForTests() {
        return draws;
    }

    public static long effectParticleCountForTests() {
        return effectParticles;
    }

    public static int lastEffectEmissionForTests() {
        return lastEffectEmission;
    }

    /**
     * Builds the three stance atlases and the expression atlas in memory on first use and
     * registers them as textures; every draw path that samples drawAtlas or FACES calls this
     * first.
     */
    private static void ensureTexture() {
        if (textureReady) {
            return;
        }
        /*
         * Stance atlases, one per stance: the bark is identical across them and only the carved face differs.
         * Tiles 0-5 are the cube faces (0 is the front with the face painted dark), tile 6 is the face glow, tile 7 the stem.
         */
        for (int style = 0; style < 3; style++) {
            // 128 by 16 pixels holds eight 16-pixel tiles side by side, which is why quad() and
            // cube() map tile t to u from t/8 to (t+1)/8.
            class_1011 atlas = new class_1011(128, 16, true);
            for (int tile = 0; tile < 8; tile++) {
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        // Defaults to opaque white, so tile 7, the stem, is plain white and takes
                        // its colour from the tint passed to cube(), such as 0x56341C.
                        int rgb = 0xFFFFFF;
                        int alpha = 255;
                        if (tile < 6) {
                            // Every fourth column is darkened by 24 in red and 12 in green to draw
                            // ribs; grain runs from -4 to 4, for example x=1, y=1 gives (7+13)%9-4
                            // = -2.
                            int groove = (x % 4) == 0 ? 24 : 0;
                            int grain = (x * 7 + y * 13) % 9 - 4;
                            // Each channel is clamped to 0..255 around the base colour 0x9E4315,
                            // so the grain and groove can never wrap past a byte.
                            int red = class_3532.method_15340(0x9e + grain - groove, 0, 255);
                            int green = class_3532.method_15340(0x43 + grain - groove / 2, 0, 255);
                            int blue = class_3532.method_15340(0x15 + grain, 0, 255);
                            rgb = red << 16 | green << 8 | blue;
                            // Tiles 4 and 5 are the two y-facing sides in cube()'s face order;
                            // they get rings by distance to the nearest border: under 2 is the
                            // dark rim and every third ring is mid tone, for example x=3, y=8
                            // gives edge 3 and 0x9A4F22.
                            if (tile == 4 || tile == 5) {
                                int edge = Math.min(Math.min(x, 15 - x), Math.min(y, 15 - y));
                                rgb = edge < 2 ? 0x6F3619 : edge % 3 == 0 ? 0x9A4F22 : 0xBD692C;
                            }
                            // The carved shape is painted dark on the front tile, so the face
                            // reads as cut even where the glow tile is not drawn over it.
                            if (tile == 0 && facePixel(x, y, style)) {
                                rgb = style == 2 ? 0x405715 : 0x143536;
                            }
                        } else if (tile == 6) {
                            // Tile 6 is the glow overlay: opaque green where the stance's face is
                            // cut and fully transparent elsewhere, so only the carving lights up.
                            boolean cut = facePixel(x, y, style);
                            rgb = cut ? 0xA8FF39 : 0;
                            alpha = cut ? 255 : 0;
                        }
                        // The image stores ABGR.
                        atlas.method_4305(tile * 16 + x, y, alpha << 24 | (rgb & 0xff) << 16 | rgb & 0xff00 | rgb >> 16 & 0xff);
                    }
                }
            }
            // Each stance image goes in under its own id from atlas(style), so stances 1 and 2
            // differ from stance 0 only in the carved front and glow.
            class_310.method_1551().method_1531().method_4616(atlas(style), new class_1043(atlas));
        }

        /*
         * The expression faces, one tile per (expression, layer): layer 0 is the carved front with the mouth cut dark,
         * layer 1 is the glow that shows through it, brighter in the inside of the shape than on its outline.
         */
        class_1011 faces = new class_1011(64, 16, true);
        // Tiles 0 and 1 are roar, 2 and 3 wince; even tiles are the carved front and odd tiles the
        // glow, matching the u ranges method_4199 uses: u to u+0.25 for the front and u+0.25 to
        // u+0.5 for the glow.
        for (int tile = 0; tile < 4; tile++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int expression = tile < 2 ? 1 : 2; // roar, wince
                    boolean cut = expressionPixel(x, y, expression);
                    boolean glow = tile % 2 == 1;
                    int alpha = 255;
                    int rgb;
                    if (glow) {
                        // A cut pixel counts as inner only when all four neighbours are cut too;
                        // expressionPixel returns false off the grid, so pixels on the tile border
                        // always fall in the outline colour.
                        boolean inner = cut && expressionPixel(x - 1, y, expression) && expressionPixel(x + 1, y, expression)
                                && expressionPixel(x, y - 1, expression) && expressionPixel(x, y + 1, expression);
                        rgb = !cut ? 0 : inner ? 0xE1FFAF : 0xA8FF39;
                        alpha = cut ? 255 : 0;
                    } else {
                        // Same bark formula as the stance atlases, so the expression fronts match
                        // the cube's other faces.
                        int groove = (x % 4) == 0 ? 24 : 0;
                        int grain = (x * 7 + y * 13) % 9 - 4;
                        rgb = cut ? 0x143536 : (class_3532.method_15340(0x9e + grain - groove, 0, 255) << 16
                                | class_3532.method_15340(0x43 + grain - groove / 2, 0, 255) << 8
                                | class_3532.method_15340(0x15 + grain, 0, 255));
                    }
                    faces.method_4305(tile * 16 + x, y, alpha << 24 | (rgb & 0xff) << 16 | rgb & 0xff00 | rgb >> 16 & 0xff);
                }
            }
        }
        // Only after this last upload is textureReady set, so a failure part way leaves the build
        // to be retried on the next call.
        class_310.method_1551().method_1531().method_4616(FACES, new class_1043(faces));
        textureReady = true;
    }

    /** The cut shape per expression (1 roar, otherwise wince), on the same 16x16 grid as the stance faces. */
    private static boolean expressionPixel(int x, int y, int expression) {
        // Lets the inner-glow test ask for neighbours at -1 or 16 without special cases.
        if (x < 0 || y < 0 || x > 15 || y > 15) {
            return false;
        }
        if (expression == 1) {
            // Roar eyes are slanted triangles whose lower bound rises away from the nose: at x=3
            // the left eye spans y 3 to 7, at x=6 it spans 5 to 7 because 3 + round(3 * 0.67) = 5.
            boolean l = x >= 3 && x <= 6 && y <= 7 && y >= 3 + Math.round((x - 3) * 0.67F);
            boolean r = x >= 9 && x <= 12 && y <= 7 && y >= 3 + Math.round((12 - x) * 0.67F);
            // The roar mouth is a 10 by 5 block with its four corners, two upper notches and two
            // lower middle pixels left uncut, which leaves teeth.
            boolean m = y >= 9 && y <= 13 && x >= 3 && x <= 12
                    && !((y == 9 || y == 13) && (x == 3 || x == 12)) && !(y == 9 && (x == 5 || x == 10))
                    && !(y == 13 && (x == 7 || x == 8));
            return l || r || m;
        }
        // Wince eyes are chevrons, each listed point two pixels wide: left points extend one
        // column right, right points one column left.
        int[][] left = {{3, 4}, {4, 5}, {5, 6}, {4, 7}, {3, 8}};
        int[][] right = {{12, 4}, {11, 5}, {10, 6}, {11, 7}, {12, 8}};
        for (int[] p : left) {
            if ((x == p[0] || x == p[0] + 1) && y == p[1]) {
                return true;
            }
        }
        for (int[] p : right) {
            if ((x == p[0] || x == p[0] - 1) && y == p[1]) {
                return true;
            }
        }
        // The wince mouth zigzags between rows 11 and 12 by column parity across x 4 to 11, for
        // example x=4 at y 11 and x=5 at y 12.
        return x >= 4 && x <= 11 && y == 11 + x % 2;
    }

    /** The headsman body skin and its separate emissive mask. */
    public static final class_2960 HEADSMAN_SKIN = new class_2960("grimwake_reborn", "textures/hollow_harvest/luminous/headsman_player.png");
    public static final class_2960 HEADSMAN_GLOW = new class_2960("grimwake_reborn", "textures/hollow_harvest/luminous/headsman_player_glow.png");
    /**
     * Same amplitude as the 0.05 factor written inline in bob().
     */
    public static final float BOB = 0.05F;
    private static final float PUMPKIN = 0.58F;
    private static final float STEM = 0.12F;
    /**
     * Model units to blocks: toWorld, toModel and neck multiply or divide by this, and axis()
     * undoes it with 1.0666667, which is 1 / 0.9375.
     */
    private static final float MODEL_SCALE = 0.9375F;

    /**
     * Counts layer swaps made by HeadsmanSkin, read only by its test hook.
     */
    private static long skinSwaps;

    /**
     * headOffset's fallback uses ORBIT_RADIUS and ORBIT_LIFT, but motion() writes matching numbers
     * inline (0.62, 0.18, 0.32, 0.22, 0.1, 0.35), so editing these fields does not change the
     * simulated orbit.
     */
    public static final double ORBIT_RADIUS = 0.85;
    public static final double ORBIT_LIFT = 0.15;
    public static final double TRAIL_LIFT = 0.35;
    public static final double RAVEN_WIDEN = 0.32;
    public static final double RAVEN_RAISE = 0.22;
    public static final double MIN_RADIUS = 0.62;
    public static final double ABOVE_RADIUS = 0.18;
    public static final double FLAME_RAISE = 0.1;
    public static final double IDLE_AFTER = 10.0;
    public static final double HURT_FOR = 0.5;
    /**
     * The spring coefficients in motion() follow these pairs: angle damping 1.24 = 2 * 0.62, yaw
     * and pitch stiffness 30.25 = 5.5^2 with damping 7.7 = 2 * 0.7 * 5.5, spin 25 = 5^2 with 3 = 2
     * * 0.3 * 5.
     */
    public static final float ANG_FREQ = 6.5F;
    public static final float ANG_DAMP = 0.62F;
    public static final float POS_FREQ = 7.5F;
    public static final float POS_DAMP = 0.5F;
    public static final float LOOK_FREQ = 5.5F;
    public static final float LOOK_DAMP = 0.7F;
    public static final float SPIN_FREQ = 5.0F;
    public static final float SPIN_DAMP = 0.3F;
    /**
     * motion() uses this inline scaled to world units: 0.40625 * 0.9375 = 0.38085938, the extra
     * radius per unit of attack pulse when no target is known.
     */
    public static final float LUNGE = 0.40625F;

    /** The drawn faces. Same cube geometry - a face is what is cut and how it is lit. */
    public static final int FACE_CARVED = 0;
    public static final int FACE_ROAR = 1;
    public static final int FACE_WINCE = 2;

    /** Reaction events. */
    public static final int ATTACK = 0;
    /**
     * react() treats any event other than ATTACK, KILL and ABILITY as a hit, so the unlisted value
     * 2 also flinches the head.
     */
    public static final int HIT = 1;
    public static final int KILL = 3;
    public static final int ABILITY = 4;
    /**
     * Cap on the shared EMBERS list across all players; once reached, ember() still resets the
     * timer, so a free slot does not cause a burst.
     */
    public static final int EMBER_CAP = 64;
    /**
     * Tail samples are taken every 0.05 seconds, so twelve points hold about 0.6 seconds of path.
     */
    public static final int TAIL_POINTS = 12;

    /** Expressions, indexing {@link #EXPRESSIONS}. */
    public static final int GRIN = 0;
    /**
     * These values index EXPRESSIONS and are what Motion.face holds; the Persona face fields use
     * the same numbering.
     */
    public static final int ANGRY = 1;
    public static final int SCARED = 2;
    public static final int SMUG = 3;
    public static final int LAUGH = 4;
    public static final int HURT = 5;
    public static final int YAWN = 6;

    /**
     * Test hook for the HeadsmanSkin swap counter.
     */
    public static long skinSwapCountForTests() {
        return skinSwaps;
    }

    /** A slow bob. @return the vertical offset in blocks. */
    public static float bob(float age) {
        // At 0.08 radians per tick the bob repeats about every 78.5 ticks, roughly 3.9 seconds.
        return 0.05F * (float) Math.sin(age * 0.08D);
    }

    public static float lift(float age) {
        return 0.0F;
    }

    /** Whether this player's head should be drawn floating beside the body right now. */
    public static boolean floating(class_742 player) {
        // A head is only drawn for a transformed player who also passes the method_5767 and
        // RaceRenderer checks.
        if (!transformed(player) || player.method_5767() || RaceRenderer.active(player)) {
            return false;
        }
        // Not in the local player's own first-person view.
        class_310 client = class_310.method_1551();
        if (client.method_1560() == player && client.field_1690.method_31044().method_31034()) {
            return false;
        }
        // The 48-block limit compares squared distance to 2304; with no local player the head is
        // drawn regardless of distance.
        return client.field_1724 == null || player.method_5858(client.field_1724) <= 48.0D * 48.0D;
    }

    /**
     * Where the head sits relative to the player's feet, from this frame's motion if there is one,
     * otherwise at the default orbit spot beside the shoulder.
     */
    public static class_243 headOffset(class_742 player, float delta) {
        // A Motion counts only when fresh() finds it within 0.5 seconds of the current clock, so a
        // head that was not drawn recently falls back to the fixed shoulder spot.
        Motion m = fresh(player, delta);
        if (m != null) {
            return m.rel;
        }
        // The same start angle motion() gives a new head; with body yaw 0 the angle is -pi/2,
        // giving an offset of -0.85 on x and 0 on z.
        double a = -Math.PI / 2.0D - Math.toRadians(class_3532.method_17821(delta, player.field_6220, player.field_6283));
        return new class_243(Math.sin(a) * ORBIT_RADIUS, neck(player) + ORBIT_LIFT, Math.cos(a) * ORBIT_RADIUS);
    }

    public static double stemHeight(class_742 player, float delta) {
        // Adds a fixed height to the head's offset, so it follows the current motion or the
        // fallback spot.
        return headOffset(player, delta).field_1351 + 0.3843750059604645D;
    }

    public static float labelLift(class_742 player, float delta) {
        return -0.1F;
    }

    /**
     * Yaw and pitch in degrees: the simulated head look when fresh, otherwise the player's own
     * head yaw and pitch interpolated by delta.
     */
    public static float[] look(class_742 player, float delta) {
        Motion m = fresh(player, delta);
        if (m != null) {
            return new float[] { m.yaw, m.pitch };
        }
        return new float[] { class_3532.method_17821(delta, player.field_6259, player.field_6241),
                class_3532.method_16439(delta, player.field_6004, player.method_36455()) };
    }

    /**
     * Order must match the constants GRIN to YAWN, since Motion.face indexes this array directly.
     */
    public static final String[] EXPRESSIONS = { "grin", "angry", "scared", "smug", "laugh", "hurt", "yawn" };

    /** The personality sets, indexed by mood. */
    public static final String[] SETS = { "Jack", "Pip", "Grumble", "Wisp", "Showman" };

    /** Motion and expression traits per set. */
    private record Persona(double wanderMin, double wanderMax, double peek, double radius, double bobAmp, double bobFreq, double springK, double dartK,
            double ahead, double lunge, double angryHold, double laughHold, double scaredBelow,
            int idleFace, int boredFace, int sprintFace, boolean hitScared, boolean twirl, double yawnEvery) {}

    /**
     * One row per SETS entry in the same order; mood values decode as style % 720 / 144, which is
     * at most 4, so they always index this array. For example Grumble has ahead 0, so it never
     * leads a sprint, and shows SMUG for idle, bored and sprint faces.
     */
    private static final Persona[] PERSONAS = {
            new Persona(2.5, 5, .9, .85, .05, .08, 1.0, 1.9, 1.35, 1.0, 1.4, 1.6, .30, 0, 3, 0, false, false, 7),
            new Persona(1.6, 3.2, .5, .72, .09, .14, 1.15, 1.8, 1.65, 1.2, .9, 1.9, .35, 0, 0, 4, false, false, 9),
            new Persona(5, 9, .3, .92, .03, .05, .7, 1.3, 0, .7, 2.2, 1.0, .25, 3, 3, 3, false, false, 5),
            new Persona(1.2, 2.6, 1.4, .80, .06, .11, 1.3, 2.4, 1.1, .8, .9, 1.0, .50, 0, 0, 0, true, false, 9),
            new Persona(2.0, 4, .6, 1.05, .06, .09, 1.1, 2.0, 1.5, 1.3, 1.6, 2.4, .25, 0, 3, 4, false, true, 8),
    };

    /** Orbit spots: angle from the body's front, radius factor (0 = minimum, negative = above), height above the neck. */
    private static final double[][] SPOTS = { { -Math.PI / 2.0D, 1.0, .15 }, { -0.75, 1.05, .05 }, { -2.5915926535897933D, 0.0, .34 }, { 0.0, -1.0, .48 }, { 0.75, 1.05, .05 },
            { Math.PI / 2.0D, 1.0, .15 }, { 2.5915926535897933D, 0.0, .34 }, { 0.0, 1.15, -.02 } };
    /** Spots that are PEEKS (low, corner): weighted by the set's {@code peek} trait. */
    private static final boolean[] PEEK = { false, false, true, false, false, false, true, false };
    /** Spots that sit on the player's LEFT (the raven's shoulder): avoided while a raven is aboard. */
    private static final boolean[] LEFT = { false, false, false, false, true, true, true, false };

    /**
     * Expression atlas id, filled by ensureTexture and sampled only in the roar and wince branch
     * of method_4199.
     */
    private static final class_2960 FACES = new class_2960("grimwake_reborn", "textures/hollow_harvest/night_pumpkin_faces_generated.png");

    /** Per-player head motion: orbit springs, look springs, reaction times and the current face. */
    private static final class Motion {
        /**
         * Clock seconds (world ticks plus delta, over 20) of the last simulated frame; fresh() and
         * motion() compare it with the current clock.
         */
        double t;
        /** Seconds since the last simulated frame. */
        double dt;
        /**
         * Event times start at -99 seconds, far enough back that every envelope and face hold
         * reads as finished.
         */
        double atkAt = -99;
        double hitAt = -99;
        double killAt = -99;
        double abilityAt = -99;
        double yawnAt = -99;
        /** When the face last changed, so a new one eases in instead of snapping. */
        double faceAt = -99;
        /**
         * Countdown timers in seconds; ember() and motion() subtract dt and act when they reach
         * zero.
         */
        double emberIn;
        double tailIn;
        /**
         * Orbit angle in radians, kept in -pi..pi by wrap(); place() turns it with rad and hgt
         * into an offset from the feet.
         */
        double ang;
        double angV;
        double rad = 0.85;
        double radV;
        double hgt;
        double hgtV;
        /** The home orbit radius. */
        double home = 0.85;
        /**
         * Blend weights from 0 to 1: trail pulls the head behind while running, ahead pulls it in
         * front while sprinting.
         */
        double trail;
        double ahead;
        /** Smoothed ground velocity and the heading of travel. */
        double vx;
        double vz;
        double moveAng;
        /**
         * Time of the next spot change; dartUntil marks the end of a short stiffer-spring burst
         * after a change or attack.
         */
        double nextWander;
        double dartUntil;
        /**
         * Last time the player moved or turned; idle is set once 10 seconds pass without activity.
         */
        double activeAt;
        /** When the next yawn may start; negative until scheduled. */
        double nextYawn = -1;
        float lastLookYaw;
        float lastLookPitch;
        /**
         * Index into SPOTS for the current orbit target.
         */
        int spot;
        /** Entity id of the lunge target, or -1. */
        int target = -1;
        /**
         * True while health is at or below the persona's scaredBelow fraction; it forces the
         * hiding spot and the SCARED face.
         */
        boolean low;
        boolean idle;
        /** Head position relative to the feet, its velocity, the feet and the absolute head position. */
        class_243 rel = class_243.field_1353;
        class_243 vel = class_243.field_1353;
        class_243 feet = class_243.field_1353;
        class_243 abs = class_243.field_1353;
        float yaw;
        float pitch;
        float yawV;
        float pitchV;
        /**
         * Hit spin in radians with its own spring back to zero; method_4199 turns it into extra
         * yaw and bank.
         */
        float spin;
        float spinV;
        /**
         * atk and hit are the current envelope values; twirl is the kill spin in degrees.
         */
        float atk;
        float hit;
        float twirl;
        int face;
        int prevFace;
        /**
         * The previous hurt-timer value; a rise above it is how a new hit is detected.
         */
        int lastHurt;
        /**
         * Newest absolute head position first, capped at TAIL_POINTS.
         */
        final ArrayDeque<class_243> tail = new ArrayDeque<>();
        final Random random;
        final HollowHarvestHeadFace.Rig rig;

        Motion(int id) {
            // Seeded from the entity id so each player's wander sequence repeats across sessions;
            // id 5 gives seed 5 * 7919 + 17 = 39612.
            this.random = new Random(id * 7919L + 17L);
            this.rig = new HollowHarvestHeadFace.Rig(id);
        }

        /**
         * The last reaction handed to the rig and when, read by jawPlayingForTests.
         */
        String lastReact = "none";
        double lastReactAt = -99;
        /** Reaction not yet handed to the rig. */
        String react;
        /**
         * Set by motion() to "shiver" when low, "trail" when trail exceeds 0.5, else null.
         */
        String mode;
    }

    /**
     * An ember moves on a straight path plus a small upward pull; born is on the Motion clock in
     * seconds, and life is 1.0 to 1.6 seconds.
     */
    private record Ember(int owner, double x, double y, double z, double vx, double vy, double vz, double born, double life) {}

    /**
     * Keyed by entity id; motion() clears the whole map once it holds more than 256 entries.
     */
    private static final Map<Integer, Motion> MOTION = new HashMap<>();
    /**
     * Shared by all players and capped at EMBER_CAP; renderEmbers removes expired entries each
     * frame.
     */
    private static final List<Ember> EMBERS = new ArrayList<>();
    private static long reactions;
    private static long embersEmitted;
    private static long tailDraws;
    /**
     * Ramp colours for ghostColor: FADE at the tail end, MID halfway, CORE at the head.
     */
    public static final int GHOST_CORE = 0x47E135;
    public static final int GHOST_MID = 0x2AB43A;
    public static final int GHOST_FADE = 0x0D8640;
    /**
     * COMBAT_ALPHA equals the 0.42 combat target in tickFights, REACT_ALPHA is 0.42 + 0.28 at a
     * full reaction flash, and MENU_ALPHA is 1 - 0.85 with a menu fully open.
     */
    public static final float COMBAT_ALPHA = 0.42F;
    public static final float REACT_ALPHA = 0.7F;
    public static final float MENU_ALPHA = 0.15F;

    public static long reactionCountForTests() {
        return reactions;
    }

    public static int emberCountForTests() {
        return EMBERS.size();
    }

    public static long embersEmittedForTests() {
        return embersEmitted;
    }

    public static long tailDrawCountForTests() {
        return tailDraws;
    }

    /**
     * Returns -1 for a player whose head has never been simulated.
     */
    public static int faceForTests(class_742 player) {
        Motion m = MOTION.get(player.method_5628());
        return m == null ? -1 : m.face;
    }

    public static String expressionForTests(class_742 player) {
        Motion m = MOTION.get(player.method_5628());
        return m == null ? "not drawn" : EXPRESSIONS[m.face];
    }

    public static double[] orbitForTests(class_742 player) {
        Motion m = MOTION.get(player.method_5628());
        // Returns degrees of orbit angle, radius, height, trail, attack and hit pulses, home
        // radius and tail length, or an empty array with no motion.
        return m == null ? new double[0]
                : new double[] { Math.toDegrees(m.ang), m.rad, m.hgt, m.trail, m.atk, m.hit,
            m.home, m.tail.size() };
    }

    /** The head's state in one line: set, expression, spot, idle and low flags, sprint lead, lunge target and playing reaction. */
    public static String livelyForTests(class_742 player) {
        // "not drawn" is returned before SETS or EXPRESSIONS are indexed, since no Motion exists
        // yet.
        Motion m = MOTION.get(player.method_5628());
        if (m == null) {
            return "not drawn";
        }
        // The lunge target is reported only while the attack pulse is live, otherwise -1.
        return String.format(Locale.ROOT, "set %s, face %s, spot %d, idle %s, low %s, ahead %.2f, lunge target %d, react %s",
                SETS[mood(player)], EXPRESSIONS[m.face],
                m.spot, m.idle, m.low, m.ahead, m.atk > 0 ? m.target : -1, jawPlayingForTests(player));
    }

    /** Test hook: makes the head look inactive for the given seconds longer. */
    public static void idleForTests(class_742 player, double seconds) {
        Motion m = MOTION.get(player.method_5628());
        if (m == null) {
            return;
        }
        // Moving activeAt back makes motion() judge the head idle sooner; clearing nextYawn
        // restarts the yawn schedule from its one-second lead-in.
        m.activeAt -= seconds;
        m.nextYawn = -1;
    }

    /** Test hook: sends the head to a spot and keeps it there for the given seconds. */
    public static void spotForTests(class_742 player, int spot, double seconds) {
        Motion m = MOTION.get(player.method_5628());
        if (m == null) {
            return;
        }
        // floorMod keeps any int in range, for example -1 becomes spot 7; dartUntil gives the same
        // 0.4 second quick move a natural spot change gets.
        m.spot = Math.floorMod(spot, SPOTS.length);
        m.nextWander = m.t + seconds;
        m.dartUntil = m.t + 0.4;
    }

    /** Distance between the head and the perched raven, or NaN when there is no head or no raven. */
    public static double ravenClearanceForTests(class_742 player) {
        Motion m = MOTION.get(player.method_5628());
        if (m == null || !ravenPerched(player)) {
            return Double.NaN;
        }
        // Compares the head's offset from the feet with the raven's offset, both relative to the
        // feet, so the result is in blocks.
        return m.rel.method_1022(ravenSpot(player, player.field_6283));
    }

    /** Where the raven sits on the left shoulder, relative to the feet. */
    private static class_243 ravenSpot(class_742 player, float bodyYaw) {
        // A fixed model-space point converted with the current body yaw, then lowered when
        // sneaking and raised by RAVEN_RAISE.
        return toWorld(0.375D, -1.521D, 0.0D, bodyYaw).method_1031(0.0D, sneakDrop(player) + RAVEN_RAISE, 0.0D);
    }

    /**
     * World ticks plus partial tick over 20 gives seconds: tick 200 at delta 0.5 is 10.025.
     */
    private static double clock(class_742 player, float delta) {
        return (player.method_37908().method_8510() + delta) / 20.0D;
    }

    /** The motion for this frame, or null when there is none or it is stale. */
    private static Motion fresh(class_742 player, float delta) {
        Motion m = MOTION.get(player.method_5628());
        // A Motion more than 0.5 seconds away from the clock in either direction is ignored, which
        // also covers a clock that jumped backwards.
        if (m == null || Math.abs(clock(player, delta) - m.t) > 0.5D) {
            return null;
        }
        return m;
    }

    /** Body-local (model space) to world offset. */
    private static class_243 toWorld(double x, double y, double z, float bodyYaw) {
        // Rotates by 180 - bodyYaw, mirrors x, flips y and scales by 0.9375; at body yaw 180 the
        // angle is 0, so (x, y, z) becomes (-0.9375x, -0.9375y, 0.9375z).
        double a = Math.toRadians(180.0F - bodyYaw);
        double c = Math.cos(a);
        double s = Math.sin(a);
        double lx = -x * MODEL_SCALE;
        double lz = z * MODEL_SCALE;
        return new class_243(lx * c + lz * s, -y * MODEL_SCALE, -lx * s + lz * c);
    }

    /**
     * The exact inverse of toWorld for the same yaw: the rotation is undone first, then the
     * mirror, flip and scale, so toModel(toWorld(p, y), y) returns p.
     */
    private static class_243 toModel(class_243 w, float bodyYaw) {
        double a = Math.toRadians(180.0F - bodyYaw);
        double c = Math.cos(a);
        double s = Math.sin(a);
        double lx = w.field_1352 * c - w.field_1350 * s;
        double lz = w.field_1352 * s + w.field_1350 * c;
        return new class_243(-lx / MODEL_SCALE, -w.field_1351 / MODEL_SCALE, lz / MODEL_SCALE);
    }

    private static double sneakDrop(class_742 player) {
        return player.method_18276() ? -0.125D : 0.0D;
    }

    /**
     * Standing gives 1.501 * 0.9375 = 1.40719 blocks; sneaking gives (1.501 - 0.2625) * 0.9375 -
     * 0.125 = 1.03609.
     */
    private static double neck(class_742 player) {
        return (1.501D - (player.method_18276() ? 0.2625D : 0.0D)) * MODEL_SCALE + sneakDrop(player);
    }

    private static boolean ravenPerched(class_742 player) {
        // The raven test is delegated to HollowHarvestRavens.oursNbt on the player's method_7356
        // value.
        return HollowHarvestRavens.oursNbt(player.method_7356());
    }

    /**
     * The Java remainder keeps the sign, so one correction is enough to land in -pi..pi: 4 radians
     * becomes 4 - 2pi = -2.283.
     */
    private static double wrap(double a) {
        a %= Math.PI * 2.0D;
        if (a > Math.PI) {
            a -= Math.PI * 2.0D;
        } else if (a < -Math.PI) {
            a += Math.PI * 2.0D;
        }
        return a;
    }

    /**
     * Always turns the shorter way: from 3 toward -3 with k 0.5 the difference wraps to 0.283,
     * giving about 3.14 instead of 0.
     */
    private static double lerpAngle(double a, double b, double k) {
        return a + wrap(b - a) * k;
    }

    /** How far to the player's LEFT the orbit angle sits, squared so the right side is exactly zero. */
    private static double leftness(double ang, float bodyYaw) {
        // Compares the orbit angle with the body's left direction; the cosine is squared only
        // where positive, so straight left gives 1, 45 degrees off gives 0.5, and the right half
        // gives 0.
        double c = Math.cos(wrap(ang - (Math.PI / 2.0D - Math.toRadians(bodyYaw))));
        return c > 0.0D ? c * c : 0.0D;
    }

    /** Attack pulse over one second: rises in the first 20%, then falls linearly. */
    private static float attackEnvelope(double s) {
        if (s < 0.0D || s > 1.0D) {
            return 0.0F;
        }
        // Example: 0.1 seconds in gives 0.5 while rising, and 0.6 seconds gives 1 - 0.4 / 0.8 =
        // 0.5 while falling.
        return (float) (s < 0.2D ? s / 0.2D : 1.0 - (s - 0.2D) / 0.8D);
    }

    /** Hit flinch: fast rise, exponential decay, over 1.2 seconds. */
    private static float hitEnvelope(double s) {
        if (s < 0.0D || s > 1.2D) {
            return 0.0F;
        }
        // Peaks at 0.06 seconds; 0.2 seconds later it is exp(-1), about 0.37, so glowLevel's hit >
        // 0.5 override lasts under 0.2 seconds.
        return (float) (s < 0.06D ? s / 0.06D : Math.exp(-(s - 0.06D) * 5.0));
    }

    /** Glow flicker around the base brightness. */
    private static float glowBase(double t) {
        // Two sines at unrelated rates keep the flicker from repeating quickly; the result stays
        // between 0.75 and 0.97.
        return (float) (0.86D + 0.06D * Math.sin(t * 11.3D) + 0.05D * Math.sin(t * 6.7D + 1.3D));
    }

    /**
     * Unknown ids use set 0; decoded values are at most 4, so SETS and PERSONAS are always in
     * range.
     */
    public static int mood(class_742 player) {
        return MOODS.getOrDefault(player.method_5628(), 0);
    }

    /**
     * The entity must resolve in the current world to a class_742, otherwise nothing happens. The
     * Fight timestamps update even when no Motion exists, and only ATTACK and KILL also restart
     * the 100-tick combat fade.
     */
    public static void react(int entityId, int event, int target) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || !(client.field_1687.method_8469(entityId) instanceof class_742 player)) {
            return;
        }
        Fight f = FIGHTS.get(entityId);
        if (f != null) {
            long now = client.field_1687.method_8510();
            f.reactTick = now;
            if (event == ATTACK || event == KILL) {
                f.combatTick = now;
            }
        }
        Motion m = MOTION.get(entityId);
        if (m != null) {
            react(m, m.t, event, target, PERSONAS[mood(player)]);
        }
    }

    /** The ghost tail colour ramp, from {@link #GHOST_FADE} through {@link #GHOST_MID} to {@link #GHOST_CORE}. */
    public static int ghostColor(double k) {
        // Two linear segments: k=0.25 gives t=0.5 between FADE and MID, so red (13 to 42) becomes
        // 27, green (134 to 180) 157 and blue (64 to 58) 61.
        k = class_3532.method_15350(k, 0.0D, 1.0D);
        int a = k >= 0.5D ? GHOST_MID : GHOST_FADE;
        int b = k >= 0.5D ? GHOST_CORE : GHOST_MID;
        double t = k >= 0.5D ? (k - 0.5D) * 2.0D : k * 2.0D;
        int r = (int) class_3532.method_16436(t, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int g = (int) class_3532.method_16436(t, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bl = (int) class_3532.method_16436(t, a & 0xFF, b & 0xFF);
        return r << 16 | g << 8 | bl;
    }

    /** Per-player fade state: combat fade, menu fade and the resulting opacity. */
    private static final class Fight {
        /**
         * Tick values start at -9999, far enough back that nothing reads as recent combat or a
         * recent reaction.
         */
        long combatTick = -9999L;
        long reactTick = -9999L;
        long hostileUntil = -9999L;
        long scanTick;
        int lastHurt;
        /**
         * combat and menu are the two fades; opacity is their combination, and prev, prevCombat
         * keep last tick's values for interpolation by delta.
         */
        float combat = 1.0F;
        float prevCombat = 1.0F;
        float menu;
        float opacity = 1.0F;
        float prev = 1.0F;
        /**
         * The last place a menu was seen, kept after it closes so motion() can keep swinging away
         * while the menu fade runs out.
         */
        class_243 menuAt;
    }

    private static final Map<Integer, Fight> FIGHTS = new HashMap<>();

    /**
     * Set by menu() only when the id is the local player's; menuFacing prefers it over the
     * screen-based guess.
     */
    private static class_243 menuAnchor;

    public static void menu(int entityId, class_243 anchor) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && client.field_1724.method_5628() == entityId) {
            menuAnchor = anchor;
        }
    }

    /** Where the local player's open menu is, or null when none is open (chat does not count). */
    private static class_243 menuFacing(class_310 client) {
        // Without a local player there is no menu to face.
        if (client.field_1724 == null) {
            return null;
        }
        if (menuAnchor != null) {
            return menuAnchor;
        }
        // With a screen open and no explicit anchor, the menu is taken to be 3 blocks along the
        // local player's look direction from the eye.
        return client.field_1755 != null && !(client.field_1755 instanceof class_408)
                ? client.field_1724.method_33571().method_1019(client.field_1724.method_5828(1.0F).method_1021(3.0D))
                : null;
    }

    /**
     * Runs at the end of every client tick, so its exponential steps assume 0.05 seconds per call.
     */
    private static void tickFights(class_310 client) {
        if (client.field_1687 == null) {
            // With no world, all fades and the anchor reset, so a new world starts fully opaque.
            FIGHTS.clear();
            menuAnchor = null;
            return;
        }
        long now = client.field_1687.method_8510();
        Set<Integer> seen = new HashSet<>();
        for (class_742 player : client.field_1687.method_18456()) {
            if (!transformed(player)) {
                continue;
            }
            // Players beyond 48 blocks are skipped here and lose their Fight through retainAll
            // below.
            if (client.field_1724 != null && player.method_5858(client.field_1724) > 48.0D * 48.0D) {
                continue;
            }
            Fight f = FIGHTS.computeIfAbsent(player.method_5628(), k -> new Fight());
            seen.add(player.method_5628());
            // A rise of the hurt timer starts both the combat fade and the reaction flash.
            if (player.field_6235 > f.lastHurt) {
                f.combatTick = now;
                f.reactTick = now;
            }
            f.lastHurt = player.field_6235;
            /* Throttled scan for hostile mobs that are after this player. */
            if (now >= f.scanTick) {
                // Scans every 10 ticks; a match holds hostileUntil for 15 ticks, longer than the
                // scan gap, so a mob that keeps qualifying keeps the fade on without flicker.
                f.scanTick = now + 10L;
                // Candidates are class_1569 mobs within 12 blocks that pass the shown checks and
                // whose nearest player within 12 blocks is this one.
                class_1308 hostile = client.field_1687.method_8390(class_1308.class, player.method_5829().method_1014(12.0D),
                        e -> e instanceof class_1569 && e.method_5805() && (e.method_6510() || e.field_6235 > 0))
                        .stream().filter(other -> client.field_1687.method_18460(other, 12.0D) == player).findFirst().orElse(null);
                if (hostile != null) {
                    f.hostileUntil = now + 15L;
                }
            }
            long r = now - f.reactTick;
            // Full flash for 5 ticks after a reaction, then a two-tick ramp: at 6 ticks raise is
            // 0.5, from 7 on it is 0.
            float raise = r < 5 ? 1.0F : r < 7 ? (7 - r) / 2.0F : 0.0F;
            // Combat lasts 100 ticks, 5 seconds, after the last hit, attack or kill, or while a
            // hostile mob is tracked.
            boolean combat = !combatFadePausedForTests && (now - f.combatTick < 100L || now < f.hostileUntil);
            float target = combat ? 0.42F + 0.28F * raise : 1.0F;
            /* Different time constants for fading out, recovering and the reaction flash. */
            float tau = target > f.combat ? raise > 0 ? 0.04F : 0.33F : f.combat < 0.8F ? 0.05F : 0.1F;
            f.prevCombat = f.combat;
            // A per-tick exponential step: tau 0.33 moves about 14 percent of the gap each tick,
            // tau 0.1 about 39 percent.
            f.combat += (target - f.combat) * (1.0F - (float) Math.exp(-0.05D / tau));
            // Snaps the last few thousandths so the value settles exactly on its target.
            if (Math.abs(target - f.combat) < 0.003F) {
                f.combat = target;
            }
            class_243 menu = player == client.field_1724 ? menuFacing(client) : null;
            if (menu != null) {
                f.menuAt = menu;
            }
            // Eases about 39 percent of the gap per tick, so a menu fade is mostly done within
            // five ticks.
            f.menu += ((menu != null ? 1 : 0) - f.menu) * (1.0F - (float) Math.exp(-0.5D));
            if (f.menu < 0.003F) {
                f.menu = 0;
            } else if (f.menu > 0.997F) {
                f.menu = 1;
            }
            f.prev = f.opacity;
            // The lower of the two fades wins; a fully open menu caps opacity at 0.15.
            f.opacity = Math.min(f.combat, 1 - 0.85F * f.menu);
        }
        FIGHTS.keySet().retainAll(seen);
    }

    public static float opacity(class_742 player, float delta) {
        return opacity(player.method_5628(), delta);
    }

    private static float opacity(int id, float delta) {
        Fight f = FIGHTS.get(id);
        // Interpolates between last and current tick by delta, then multiplies by
        // HollowHarvestKitFx.bodyAlpha for the same id.
        return (f == null ? 1.0F : class_3532.method_16439(delta, f.prev, f.opacity)) * HollowHarvestKitFx.bodyAlpha(id, delta);
    }

    /** The combat fade alone, without the menu fade. */
    public static float combatOpacity(class_742 player, float delta) {
        Fight f = FIGHTS.get(player.method_5628());
        return (f == null ? 1.0F : class_3532.method_16439(delta, f.prevCombat, f.combat)) * HollowHarvestKitFx.bodyAlpha(player.method_5628(), delta);
    }

    /** Fades a body's buffers to one alpha. */
    public static class_4597 bodyFaded(class_742 player, class_4597 original, float alpha) {
        // Above 0.999 the original buffers are used directly, avoiding a wrapper per layer.
        return alpha >= 0.999F ? original : new BodyFade(original, alpha, player.method_3117());
    }

    /**
     * Skin layers are redirected to a translucent layer and faded, the headsman glow is dimmed,
     * and everything else is faded or, below half alpha, dropped.
     */
    private record BodyFade(class_4597 original, float alpha, class_2960 skin) implements class_4597 {
        @Override
        public class_4588 getBuffer(class_1921 layer) {
            // Checks the player's own skin and the headsman skin, since HeadsmanSkin may already
            // have swapped one for the other.
            for (class_2960 t : new class_2960[] { skin, HollowHarvestNightRenderer.HEADSMAN_SKIN }) {
                if (layer == class_1921.method_23578(t) || layer == class_1921.method_23572(t)
                        || layer == class_1921.method_23576(t) || layer == class_1921.method_23580(t)
                        || layer == class_1921.method_23689(t)) {
                    // All five matched skin layer kinds go to the method_23580 layer of the same
                    // texture before the alpha is scaled.
                    return new FadedVertices(original.getBuffer(class_1921.method_23580(t)), alpha);
                }
            }
            // The additive glow layer is dimmed by colour, since scaling its alpha would not fade
            // an additive draw.
            if (layer == class_1921.method_23026(HollowHarvestNightRenderer.HEADSMAN_GLOW)) {
                return new DimmedVertices(original.getBuffer(layer), alpha);
            }
            // Below half alpha, every other layer is sent to SINK and drawn not at all.
            return alpha < 0.5F ? HollowHarvestNightRenderer.SINK : new FadedVertices(original.getBuffer(layer), alpha);
        }
    }

    /** Scales the colour, not the alpha - for additive layers. */
    private record DimmedVertices(class_4588 to, float k) implements class_4588 {
        @Override
        public class_4588 method_22912(double x, double y, double z) {
            to.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            // Colour channels are scaled by k and alpha passes through unchanged.
            to.method_1336((int) (r * k), (int) (g * k), (int) (b * k), a);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            to.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            to.method_22917(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            to.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            to.method_22914(x, y, z);
            return this;
        }

        @Override
        public void method_1344() {
            to.method_1344();
        }

        @Override
        public void method_22901(int r, int g, int b, int a) {
            to.method_22901((int) (r * k), (int) (g * k), (int) (b * k), a);
        }

        @Override
        public void method_35666() {
            to.method_35666();
        }

        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float a, float u,
                float v, int overlay, int light, float nx, float ny, float nz) {
            to.method_23919(x, y, z, red * k, green * k, blue * k, a, u, v, overlay, light, nx, ny, nz);
        }
    }

    /** Discards every vertex. */
    private static final class_4588 SINK = new class_4588() {
        // Every method returns this without forwarding, so chained vertex calls still work but
        // draw nothing.
        @Override
        public class_4588 method_22912(double x, double y, double z) {
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public void method_1344() {}

        @Override
        public void method_22901(int r, int g, int b, int a) {}

        @Override
        public void method_35666() {}
    };

    /**
     * When true, tickFights treats no player as in combat, so the fades move back toward 1.
     */
    public static boolean combatFadePausedForTests;

    public static float opacityForTests(class_742 player) {
        Fight f = FIGHTS.get(player.method_5628());
        return f == null ? 1.0F : f.opacity;
    }

    public static boolean menuOpenForTests() {
        class_310 client = class_310.method_1551();
        return menuFacing(client) != null;
    }

    /** Alpha of the head being drawn; reset after each draw. */
    private static float drawAlpha = 1.0F;
    /**
     * Counts drawOwnHead calls that reached the end of the loop.
     */
    private static long ownHeadDraws;

    /**
     * Below 0.999 alpha the head goes to the method_23580 layer so the vertex alpha written in
     * vertices() has effect.
     */
    private static class_1921 shell(class_2960 texture) {
        return drawAlpha < 0.999F ? class_1921.method_23580(texture) : class_1921.method_23578(texture);
    }

    /** Fades every buffer, moving the block atlas layers to a translucent one. */
    private record Faded(class_4597 original, float alpha) implements class_4597 {
        @Override
        public class_4588 getBuffer(class_1921 layer) {
            // Two atlas layers from class_4722 are moved to a third before fading; every other
            // layer keeps its kind.
            class_1921 use = layer != class_4722.method_24074() && layer != class_4722.method_24073() ? layer
                    : class_4722.method_24076();
            return new FadedVertices(original.getBuffer(use), alpha);
        }
    }

    /** Multiplies the vertex alpha. */
    private record FadedVertices(class_4588 to, float alpha) implements class_4588 {
        @Override
        public class_4588 method_22912(double x, double y, double z) {
            to.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            // Only the alpha is scaled; colour passes through.
            to.method_1336(r, g, b, (int) (a * alpha));
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            to.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            to.method_22917(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            to.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            to.method_22914(x, y, z);
            return this;
        }

        @Override
        public void method_1344() {
            to.method_1344();
        }

        @Override
        public void method_22901(int r, int g, int b, int a) {
            to.method_22901(r, g, b, (int) (a * alpha));
        }

        @Override
        public void method_35666() {
            to.method_35666();
        }

        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float a, float u,
                float v, int overlay, int light, float nx, float ny, float nz) {
            to.method_23919(x, y, z, red, green, blue, a * alpha, u, v, overlay, light, nx, ny, nz);
        }
    }

    /**
     * Any reaction counts as activity and cancels a pending yawn. The react string waits in the
     * Motion until carved() hands it to the rig.
     */
    private static void react(Motion m, double now, int event, Persona p) {
        reactions += 1L;
        m.activeAt = now;
        m.nextYawn = -1;
        if (event == ATTACK) {
            m.atkAt = now;
            m.react = "snap";
            // An attack also makes the springs use dartK for 0.3 seconds.
            m.dartUntil = now + 0.3;
            return;
        }
        if (event == KILL) {
            m.killAt = now;
            m.react = "laugh";
            return;
        }
        if (event == ABILITY) {
            m.abilityAt = now;
            m.react = "roar";
            return;
        }
        // Anything else is a hit: flinch outward and spin.
        m.hitAt = now;
        m.react = "wince";
        // Hits kick the springs directly: radius out by 2.6 per second, height up by 0.9, angle by
        // 1.6 and spin by 16.
        m.radV += 2.6;
        m.hgtV += 0.9;
        m.angV += 1.6;
        m.spinV += 16.0F;
    }

    private static void react(Motion m, double now, int event, int target, Persona p) {
        // Only attacks and kills carry a target; a hit keeps the previous target id.
        if (event == ATTACK || event == KILL) {
            m.target = target;
        }
        react(m, now, event, p);
    }

    /** Picks a weighted random spot other than the current one, avoiding the left side while a raven is perched. */
    private static int pickSpot(Motion m, Persona p, boolean raven) {
        double total = 0.0;
        double[] w = new double[SPOTS.length];
        for (int i = 0; i < SPOTS.length; i++) {
            // The current spot and, with a raven, the left spots weigh 0; peek spots use the
            // persona's peek trait, spot 7 0.6 and the rest 1. For Jack at spot 0 with no raven,
            // spots 1 to 7 weigh 1, 0.9, 1, 1, 1, 0.9, 0.6, total 6.4.
            w[i] = i != m.spot && (!raven || !LEFT[i]) ? PEEK[i] ? p.peek() : i == 7 ? 0.6 : 1.0 : 0.0;
            total += w[i];
        }
        double r = m.random.nextDouble() * total;
        for (int i = 0; i < SPOTS.length; i++) {
            r -= w[i];
            // Requiring a positive weight stops a draw that lands exactly on a boundary from
            // picking a zero-weight spot.
            if (r <= 0.0 && w[i] > 0.0) {
                return i;
            }
        }
        // Reached only if rounding leaves the remainder slightly above zero after the loop.
        return 0;
    }

    /** Advances (or creates) the player's head motion to this frame. */
    private static Motion motion(class_742 player, float delta) {
        // Reads the clock, interpolated body and look angles and feet position once, so every step
        // below uses the same frame.
        double now = clock(player, delta);
        float age = player.field_6012 + delta;
        float bodyYaw = class_3532.method_17821(delta, player.field_6220, player.field_6283);
        float lookYaw = class_3532.method_17821(delta, player.field_6259, player.field_6241);
        float lookPitch = class_3532.method_16439(delta, player.field_6004, player.method_36455());
        class_243 feet = player.method_30950(delta);
        Motion m = MOTION.get(player.method_5628());
        Persona p = PERSONAS[mood(player)];
        // A missing or stale Motion falls through to a fresh one at the default spot instead of
        // catching up over a long gap.
        if (m != null && !(Math.abs(now - m.t) > 0.5)) {
            m.dt = now - m.t;
            // A second draw at the same clock time returns the state unchanged, so the simulation
            // never steps twice per frame.
            if (m.dt <= 0.0) {
                return m;
            }
            m.t = now;
            double dt = m.dt;
            if (player.field_6235 > m.lastHurt) {
                react(m, now, HIT, p);
            }
            m.lastHurt = player.field_6235;
            // Both envelopes are read from event times, so they need no state of their own.
            m.atk = attackEnvelope(now - m.atkAt);
            m.hit = hitEnvelope(now - m.hitAt);
            class_243 step = feet.method_1020(m.feet);
            m.feet = feet;
            // A squared step over 64 is a move of more than 8 blocks in one frame.
            if (step.method_37268() > 64.0) {
                // Teleported: forget the velocity.
                m.vz = 0.0;
                m.vx = 0.0;
            } else {
                // Smooths the ground velocity with a 0.15 second time constant, in blocks per
                // second.
                double k = 1.0 - Math.exp(-dt / 0.15);
                m.vx += (step.field_1352 / dt - m.vx) * k;
                m.vz += (step.field_1350 / dt - m.vz) * k;
            }
            double speed = Math.hypot(m.vx, m.vz);
            // Trail strength is 0 at 0.6 blocks per second and 1 at 3.0; 1.8 blocks per second
            // gives 0.5.
            double want = class_3532.method_15350((speed - 0.6) / 2.4, 0.0, 1.0);
            // Below 0.3 blocks per second the last heading is kept, so trailing does not swing
            // around when stopping.
            if (speed > 0.3) {
                m.moveAng = Math.atan2(m.vx, m.vz);
            }
            // Leading needs method_5624 to hold, speed over 2.4 blocks per second and a persona
            // with ahead above 0.
            boolean ahead = p.ahead() > 0.0 && player.method_5624() && speed > 2.4;
            // Trail builds with a 0.3 second constant and relaxes with 0.5; while leading its
            // target is 0, so the two blends do not compete.
            m.trail += ((ahead ? 0.0 : want) - m.trail) * (1.0 - Math.exp(-dt / (want > m.trail ? 0.3 : 0.5)));
            m.ahead += ((ahead ? 1 : 0) - m.ahead) * (1.0 - Math.exp(-dt / 0.35));
            // Activity is a look change over 4 degrees in either axis or ground speed over 0.25
            // blocks per second.
            if (Math.abs(class_3532.method_15393(lookYaw - m.lastLookYaw)) > 4.0F
                    || Math.abs(lookPitch - m.lastLookPitch) > 4.0F || speed > 0.25) {
                m.lastLookYaw = lookYaw;
                m.lastLookPitch = lookPitch;
                m.activeAt = now;
            }
            m.idle = now - m.activeAt >= IDLE_AFTER;
            if (!m.idle) {
                m.nextYawn = -1.0;
            }
            float max = player.method_6063();
            // Both values must be positive; with a value of 20 for method_6063 and Jack's 0.30,
            // the head turns low at 6 or below.
            m.low = max > 0.0F && player.method_6032() > 0.0F && player.method_6032() <= max * p.scaredBelow();
            boolean raven = ravenPerched(player);
            // A raven landing while the head sits on a left spot forces an immediate re-pick.
            if (now >= m.nextWander || raven && LEFT[m.spot]) {
                m.spot = pickSpot(m, p, raven);
                // Idle heads wander 2 seconds more slowly.
                m.nextWander = now + p.wanderMin() + (p.wanderMax() - p.wanderMin()) * m.random.nextDouble()
                        + (m.idle ? 2 : 0);
                m.dartUntil = now + 0.4;
            }
            // place() maps angle a to x = sin(a), z = cos(a), so -bodyYaw in radians points along
            // the body's front.
            double front = -Math.toRadians(bodyYaw);
            double neck = neck(player);
            double lift = FLAMES.contains(player.method_5628()) ? 0.1 : 0.0;
            // SPOTS rows are angle from the front, radius factor and height above the neck; spots
            // 2 and 6 are offset by pi - 0.55.
            double[] s = SPOTS[m.spot];
            m.home = p.radius();
            double angT = front + s[0];
            // A radius factor of 0 means the 0.62 minimum, a negative factor the 0.18 overhead
            // radius, anything else scales the persona's home radius: spot 7 for Jack is 1.15 *
            // 0.85 = 0.9775.
            double radT = s[1] == 0.0 ? 0.62 : s[1] < 0.0 ? 0.18 : m.home * s[1];
            // The persona bob is scaled by 0.9375, like model offsets elsewhere.
            double hgtT = neck + s[2] + lift + p.bobAmp() * Math.sin(age * p.bobFreq()) * 0.9375;
            // Uses the larger of the current leftness and that 0.25 seconds ahead on the angular
            // velocity, so the head moves out before it swings past the raven.
            double left = raven ? Math.max(leftness(m.ang, bodyYaw), leftness(m.ang + m.angV * 0.25, bodyYaw)) : 0.0;
            radT += 0.32 * left;
            hgtT += 0.22 * left;
            // Trail behind while running, lead ahead while sprinting.
            double far = Math.min(2.0, 0.95 + 0.16 * speed);
            // The trail target sits behind the direction of travel, 0.25 radians off; leading then
            // blends toward 0.3 radians the other way in front.
            angT = lerpAngle(angT, m.moveAng + Math.PI + 0.25, m.trail);
            radT = class_3532.method_16436(m.trail, radT, far);
            hgtT = class_3532.method_16436(m.trail, hgtT, neck + 0.35 + lift);
            angT = lerpAngle(angT, m.moveAng - 0.3, m.ahead);
            radT = class_3532.method_16436(m.ahead, radT, p.ahead());
            hgtT = class_3532.method_16436(m.ahead, hgtT, neck + 0.25 + lift);
            // Hiding overrides spot, trail and lead with a low spot behind the body at pi - 0.6
            // from the front.
            boolean hide = m.low || p.hitScared() && now - m.hitAt < 0.5 + p.angryHold();
            if (hide) {
                angT = front - 2.541592653589793;
                radT = 0.62;
                hgtT = neck + 0.05 + lift;
            }
            // Swing away from an open menu.
            Fight fight = FIGHTS.get(player.method_5628());
            // A menu pulls the angle toward the direction from the menu point to the feet, turning
            // the head away from the menu by the menu fade amount.
            double menu = fight != null && fight.menuAt != null ? fight.menu : 0.0;
            if (menu > 0.0) {
                angT = lerpAngle(angT,
                        Math.atan2(feet.field_1352 - fight.menuAt.field_1352, feet.field_1350 - fight.menuAt.field_1350),
                        menu);
            }
            // A target that has died or is more than 8 blocks away is dropped.
            class_1297 target = m.target < 0 ? null : player.method_37908().method_8469(m.target);
            if (target != null && (!target.method_5805() || target.method_5858(player) > 64.0)) {
                target = null;
            }
            if (m.atk > 0.0F) {
                if (target != null) {
                    class_243 to = target.method_30950(delta).method_1020(feet);
                    double dist = Math.hypot(to.field_1352, to.field_1350);
                    // The angle reaches the target direction once the pulse passes 0.625; the
                    // radius heads for (distance - 0.75) * lunge within 0.8..2.2, so a target 2
                    // blocks away with lunge 1 gives 1.25.
                    angT = lerpAngle(angT, Math.atan2(to.field_1352, to.field_1350), Math.min(1.0, m.atk * 1.6));
                    radT = class_3532.method_16436(m.atk, radT,
                            class_3532.method_15350((dist - 0.75) * p.lunge(), 0.8, 2.2));
                    hgtT = class_3532.method_16436(m.atk, hgtT,
                            class_3532.method_15350(to.field_1351 + target.method_17682() * 0.75, neck - 0.6,
                            neck + 0.5));
                } else {
                    // With no target the lunge goes along the look direction, outward and slightly
                    // down.
                    angT = lerpAngle(angT, -Math.toRadians(lookYaw), Math.min(1.0, m.atk * 1.6));
                    radT += 0.38085938F * m.atk * p.lunge();
                    hgtT -= 0.07 * m.atk;
                }
            }
            // Spring speed is the persona's base, multiplied by dartK during a dart or an attack
            // pulse.
            double k = p.springK() * (!(now < m.dartUntil) && !(m.atk > 0.0F) ? 1.0 : p.dartK());
            float yawT = lookYaw;
            float pitchT = lookPitch;
            // Spot 7 is straight in front, so unless trailing, leading, hiding or attacking the
            // head turns round and looks back down at the player.
            if (m.spot == 7 && m.trail < 0.3 && m.ahead < 0.3 && !hide && m.atk <= 0.0F) {
                // In front of the player: look back at them.
                yawT = bodyYaw + 180.0F;
                pitchT = 8.0F;
            }
            if (m.idle) {
                // The glance swing is shaped by a slow sine, so an idle head looks around in
                // bursts up to 58 degrees.
                yawT += (float) (58.0 * Math.sin(now * 0.9) * Math.abs(Math.sin(now * 0.23)));
                pitchT += (float) (12.0 * Math.sin(now * 1.3));
            }
            if (hide) {
                yawT += (float) (22.0 * Math.sin(now * 7.5));
            }
            // Aims from the head's absolute position, including hover lift, to the target's
            // method_33571 point, overriding other look targets.
            if (m.atk > 0.0F && target != null) {
                class_243 to = target.method_33571()
                        .method_1020(feet.method_1019(m.rel).method_1031(0.0, HollowHarvestHover.lift(player), 0.0));
                yawT = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
                pitchT = (float) -Math.toDegrees(Math.atan2(to.field_1351, Math.hypot(to.field_1352, to.field_1350)));
            }
            // Damped springs, integrated in fixed sub-steps of at most 1/120 s.
            int steps = Math.max(1, (int) Math.ceil(dt * 120.0));
            double h = dt / steps;
            double af = 6.5 * k;
            double pf = 7.5 * k;
            for (int i = 0; i < steps; i++) {
                // The angle error goes through wrap(), so the spring always takes the shorter way
                // round.
                m.angV += (af * af * wrap(angT - m.ang) - 1.2400000095367432 * af * m.angV) * h;
                m.ang = wrap(m.ang + m.angV * h);
                // Near the neck the radius floor is 0.62, plus up to 0.55 beside a perched raven;
                // once the head is 0.2 blocks above neck + 0.22 it falls to 0.126, so spot 3's
                // 0.18 radius is allowed overhead.
                double over = class_3532.method_15350((m.hgt - (neck + 0.22 + lift)) / 0.2, 0.0, 1.0);
                double floor = class_3532.method_16436(over, 0.62 + (raven ? 0.55 * leftness(m.ang, bodyYaw) : 0.0),
                        0.126);
                m.radV += (pf * pf * (radT - m.rad) - 1.0 * pf * m.radV) * h;
                m.rad += m.radV * h;
                // At the floor, inward velocity is removed and outward velocity kept, so the head
                // stops against the floor instead of bouncing off.
                if (m.rad < floor) {
                    m.rad = floor;
                    m.radV = Math.max(0.0, m.radV);
                }
                m.hgtV += (pf * pf * (hgtT - m.hgt) - 1.0 * pf * m.hgtV) * h;
                m.hgt += m.hgtV * h;
                m.yawV += (float) ((30.25F * class_3532.method_15393(yawT - m.yaw) - 7.7F * m.yawV) * h);
                m.yaw += (float) (m.yawV * h);
                m.pitchV += (float) ((30.25F * (pitchT - m.pitch) - 7.7F * m.pitchV) * h);
                m.pitch += (float) (m.pitchV * h);
                m.spinV += (float) ((-25.0F * m.spin - 3.0F * m.spinV) * h);
                m.spin += (float) (m.spinV * h);
            }
            m.yaw = class_3532.method_15393(m.yaw);
            place(m, feet.method_1031(0.0, HollowHarvestHover.lift(player), 0.0));
            double tw = (now - m.killAt) / 1.0;
            // A one-turn ease-out over one second after a kill, for twirling personas only:
            // halfway through it has turned 270 degrees.
            m.twirl = p.twirl() && tw >= 0.0 && tw < 1.0 ? (float) (360.0 * (1.0 - (1.0 - tw) * (1.0 - tw))) : 0.0F;
            // The first idle frame only schedules a yawn one second out; later yawns come every
            // yawnEvery plus up to 2 seconds.
            if (m.idle && now >= m.nextYawn) {
                if (m.nextYawn < 0.0) {
                    m.nextYawn = now + 1.0;
                } else {
                    m.react = "yawn";
                    m.yawnAt = now;
                    m.nextYawn = now + p.yawnEvery() + 2.0 * m.random.nextDouble();
                }
            }
            // Samples the head's absolute position every 0.05 seconds, newest first, dropping the
            // oldest beyond TAIL_POINTS.
            m.tailIn -= dt;
            if (m.tailIn <= 0.0) {
                m.tailIn = 0.05;
                m.tail.addFirst(m.abs);
                while (m.tail.size() > TAIL_POINTS) {
                    m.tail.removeLast();
                }
            }
            int face;
            // Priority from the top: hurt for 0.5 seconds, laugh after a kill, scared for hit-shy
            // personas, then the calm faces; any remaining attack, hit or ability hold shows
            // ANGRY.
            if (now - m.hitAt < 0.5) {
                face = HURT;
            } else if (now - m.killAt < p.laughHold()) {
                face = LAUGH;
            } else if (p.hitScared() && now - m.hitAt < 0.5 + p.angryHold()) {
                face = SCARED;
            } else if (!(now - m.hitAt < 0.5 + p.angryHold()) && !(now - m.atkAt < p.angryHold())
                    && !(now - m.abilityAt < 1.2)) {
                if (m.low) {
                    face = SCARED;
                } else if (now - m.yawnAt < 2.3) {
                    face = YAWN;
                } else if (m.ahead > 0.5) {
                    face = p.sprintFace();
                } else if (m.idle) {
                    face = p.boredFace();
                } else {
                    face = p.idleFace();
                }
            } else {
                face = ANGRY;
            }
            // Recording the previous face and when it changed lets method_4199 show the old face
            // for 0.07 seconds and dip the glow for 0.14.
            if (face != m.face) {
                m.prevFace = m.face;
                m.face = face;
                m.faceAt = now;
            }
            m.mode = m.low ? "shiver" : m.trail > 0.5 ? "trail" : null;
            return m;
        }
        // Clearing everything, not just stale entries, bounds memory; every head then restarts
        // from the default spot.
        if (MOTION.size() > 256) {
            MOTION.clear();
        }
        m = new Motion(player.method_5628());
        MOTION.put(player.method_5628(), m);
        m.t = now;
        m.spot = 0;
        // Starts at spot 0's angle with moveAng matching, so the first trail blend has a sensible
        // heading.
        m.ang = m.moveAng = wrap(-Math.PI / 2.0D - Math.toRadians(bodyYaw));
        m.hgt = neck(player) + 0.15;
        m.feet = feet;
        m.yaw = lookYaw;
        m.pitch = lookPitch;
        m.lastHurt = player.field_6235;
        m.activeAt = now;
        m.nextWander = now + p.wanderMin();
        m.lastLookYaw = lookYaw;
        m.lastLookPitch = lookPitch;
        // Sets rel and abs at once so a first-frame draw and the tail have a position.
        place(m, feet.method_1031(0.0, HollowHarvestHover.lift(player), 0.0));
        return m;
    }

    /** Turns the polar orbit into relative position, velocity and absolute position. */
    private static void place(Motion m, class_243 feet) {
        double s = Math.sin(m.ang);
        double c = Math.cos(m.ang);
        m.rel = new class_243(s * m.rad, m.hgt, c * m.rad);
        m.vel = new class_243(c * m.rad * m.angV + s * m.radV, m.hgtV, -s * m.rad * m.angV + c * m.radV);
        m.abs = feet.method_1019(m.rel);
    }

    /** Emits an ember from one of the head's eyes now and then. */
    private static void ember(class_742 player, Motion m, float delta) {
        // The timer runs on the Motion's dt, so a head that is not drawn does not build up embers.
        m.emberIn -= m.dt;
        if (m.emberIn > 0.0) {
            return;
        }
        class_5819 random = player.method_6051();
        // Interval is 0.21 to 0.39 seconds, doubled while the body is faded below 0.99.
        m.emberIn = 0.3 * (0.7 + 0.6 * random.method_43058()) * (opacity(player, delta) < 0.99F ? 2 : 1);
        if (EMBERS.size() >= EMBER_CAP) {
            return;
        }
        double yaw = Math.toRadians(m.yaw);
        double pitch = Math.toRadians(m.pitch);
        // Forward, right and up from the head's yaw and pitch in degrees; up is the cross product
        // of right and forward.
        class_243 forward = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch));
        class_243 right = new class_243(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        class_243 up = right.method_1036(forward);
        // The spawn point is 0.271875 forward, 0.109 * 0.9375 to a random side and 0.0675 up from
        // the head centre, which sits on the hover-lifted feet plus rel.
        class_243 eye = player.method_30950(delta).method_1031(0.0, HollowHarvestHover.lift(player), 0.0)
                .method_1019(m.rel).method_1019(forward.method_1021(0.271875))
                .method_1019(right.method_1021((random.method_43056() ? 0.109 : -0.109) * 0.9375))
                .method_1019(up.method_1021(0.06749999999999999));
        // Starting velocity in blocks per second: 0.1375 to 0.225 up plus small sideways and
        // forward scatter.
        class_243 v = right.method_1021((random.method_43058() * 1.2 - 0.6) / 16.0)
                .method_1031(0.0, (2.2 + 1.4 * random.method_43058()) / 16.0, 0.0)
                .method_1019(forward.method_1021((random.method_43058() - 0.4) / 16.0));
        EMBERS.add(new Ember(player.method_5628(), eye.field_1352, eye.field_1351, eye.field_1350, v.field_1352,
                v.field_1351, v.field_1350, m.t, 1.0 + 0.6 * random.method_43058()));
        embersEmitted += 1L;
    }

    /** Draws the ghost tails and the embers as camera-facing quads. */
    private static void renderEmbers(WorldRenderContext context) {
        // Registered after entities, so it draws with the frame's camera and buffers after every
        // head has run motion().
        class_310 client = class_310.method_1551();
        if (EMBERS.isEmpty() && MOTION.isEmpty()) {
            return;
        }
        // Without a world or render buffers, pending embers are dropped rather than kept for
        // later.
        if (client.field_1687 == null || context.matrixStack() == null || context.consumers() == null) {
            EMBERS.clear();
            return;
        }
        double now = (client.field_1687.method_8510() + context.tickDelta()) / 20.0;
        class_243 camera = context.camera().method_19326();
        Quaternionf rot = context.camera().method_23767();
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(rot);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(rot);
        class_4588 buffer = context.consumers().getBuffer(class_1921.method_23593());
        Matrix4f matrix = context.matrixStack().method_23760().method_23761();
        for (Map.Entry<Integer, Motion> entry : MOTION.entrySet()) {
            Motion m = entry.getValue();
            // Tails are skipped for motions not updated within 0.15 seconds, tails under three
            // points, or effects turned off.
            if (!(Math.abs(now - m.t) > 0.15) && m.tail.size() >= 3 && Performance.effects() > 0) {
                // Strength is the larger of the trail blend and a speed term, times opacity: a
                // head moving at 2.5 blocks per second gives (2.5 - 1) / 3 = 0.5.
                double strength = Math.max(m.trail,
                        class_3532.method_15350((m.vel.method_1033() - 1.0) / 3.0, 0.0, 1.0))
                        * opacity(entry.getKey(), context.tickDelta());
                if (strength < 0.03) {
                    continue;
                }
                List<class_243> pts = new ArrayList<>();
                // Points are made camera-relative, since the matrix from the context holds only
                // the camera rotation.
                pts.add(m.abs.method_1020(camera));
                for (class_243 p : m.tail) {
                    pts.add(p.method_1020(camera));
                }
                tail(buffer, matrix, pts, strength);
                tailDraws += 1L;
            }
        }
        // Removes embers past their life and those born more than a second in the future, which
        // happens when the world clock jumps back.
        EMBERS.removeIf(e -> now - e.born() > e.life() || now < e.born() - 1.0);
        class_4588 sparks = EMBERS.isEmpty() ? null
                : context.consumers().getBuffer(class_1921.method_23026(HollowHarvestHeadFace.sprite()));
        for (Ember e : EMBERS) {
            double a = Math.max(0.0, now - e.born());
            double k = 1.0 - a / e.life();
            double x = e.x() + e.vx() * a - camera.field_1352;
            // A small upward pull of 0.0188 * a^2: after one second an ember is 0.0188 blocks
            // higher than its velocity alone puts it.
            double y = e.y() + e.vy() * a + 0.0188 * a * a - camera.field_1351;
            double z = e.z() + e.vz() * a - camera.field_1350;
            // Half-size shrinks from 0.014 to 0.0063 blocks over the ember's life.
            float size = (float) (0.014 * (0.45 + 0.55 * k));
            double lv = Math.min(1.0, k * 1.5) * 0.9 * opacity(e.owner(), context.tickDelta());
            int sr = (int) (255.0 * lv);
            // Green and blue fall with remaining life, so an ember turns from pale to orange as it
            // fades.
            int sg = (int) ((138.0 + 93.0 * k) * lv);
            int sb = (int) ((46.0 + 114.0 * k) * lv);
            float[][] c = { { -1.0F, -1.0F }, { 1.0F, -1.0F }, { 1.0F, 1.0F }, { -1.0F, 1.0F } };
            // Both windings, so the quad shows from either side.
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < 4; i++) {
                    float[] p = c[side == 0 ? i : 3 - i];
                    float px = p[0] * size;
                    float py = p[1] * size;
                    sparks.method_22918(matrix, (float) x + right.x() * px + up.x() * py,
                            (float) y + right.y() * px + up.y() * py, (float) z + right.z() * px + up.z() * py)
                            .method_1336(sr, sg, sb, 255)
                            .method_22913(p[0] < 0.0F ? 0.0F : 1.0F, p[1] < 0.0F ? 1.0F : 0.0F)
                            .method_22922(class_4608.field_21444).method_22916(0xF000F0)
                            .method_22914(0.0F, 1.0F, 0.0F).method_1344();
                }
            }
        }
    }

    /** A ribbon through the tail points, narrowing and fading towards the end. */
    private static void tail(class_4588 buffer, Matrix4f m, List<class_243> pts, double strength) {
        // Each side vector is the cross of the local direction and the camera-relative point, so
        // the ribbon lies across the view; half-width runs from 0.14 at the head to 0.02 at the
        // end.
        int n = pts.size();
        class_243[] sides = new class_243[n];
        for (int i = 0; i < n; i++) {
            class_243 dir = pts.get(Math.min(n - 1, i + 1)).method_1020(pts.get(Math.max(0, i - 1)));
            class_243 s = dir.method_1036(pts.get(i));
            double len = s.method_1033();
            sides[i] = len < 1e-06 ? class_243.field_1353 : s.method_1021((0.02 + 0.12 * (1.0 - i / (n - 1.0))) / len);
        }
        for (int i = 1; i < n; i++) {
            double k0 = 1.0 - (i - 1) / (n - 1.0);
            double k1 = 1.0 - i / (n - 1.0);
            // Alpha is 81.6 * strength * k^2, 81.6 being 0.32 * 255; the loop stops at the first
            // segment whose near end rounds to 0, since every later one is fainter.
            int a0 = (int) (81.60000000000001 * strength * k0 * k0);
            int a1 = (int) (81.60000000000001 * strength * k1 * k1);
            if (a0 <= 0) {
                break;
            }
            class_243 p = pts.get(i - 1);
            class_243 q = pts.get(i);
            class_243[] quad = { p.method_1020(sides[i - 1]), q.method_1020(sides[i]), q.method_1019(sides[i]),
                    p.method_1019(sides[i - 1]) };
            int[] alpha = { a0, a1, a1, a0 };
            int[] rgb = { ghostColor(k0), ghostColor(k1), ghostColor(k1), ghostColor(k0) };
            // Both windings are emitted so the ribbon shows from either side.
            for (int side = 0; side < 2; side++) {
                for (int j = 0; j < 4; j++) {
                    int v = side == 0 ? j : 3 - j;
                    buffer.method_22918(m, (float) quad[v].field_1352, (float) quad[v].field_1351,
                            (float) quad[v].field_1350)
                            .method_1336(rgb[v] >> 16 & 0xff, rgb[v] >> 8 & 0xff, rgb[v] & 0xff, alpha[v]).method_1344();
                }
            }
        }
    }

    /** Swaps the player's skin for the headsman skin while transformed, unless the player keeps their own body. */
    public static class_4597 skinned(class_742 player, class_4597 original) {
        // An already-wrapped source is returned unchanged, so nesting never swaps twice.
        if (player != null && transformed(player) && !(original instanceof HeadsmanSkin) && !ownBody(player)) {
            return new HeadsmanSkin(original, player.method_3117());
        }
        return original;
    }

    private record HeadsmanSkin(class_4597 original, class_2960 skin) implements class_4597 {
        @Override
        public class_4588 getBuffer(class_1921 layer) {
            // Seven layer kinds are matched against the player's skin and rebuilt with the
            // headsman texture; any other layer passes through untouched.
            class_1921 swap = layer == class_1921.method_23580(skin)
                    ? class_1921.method_23580(HollowHarvestNightRenderer.HEADSMAN_SKIN)
                    : layer == class_1921.method_23578(skin)
                    ? class_1921.method_23578(HollowHarvestNightRenderer.HEADSMAN_SKIN)
                    : layer == class_1921.method_23572(skin)
                    ? class_1921.method_23572(HollowHarvestNightRenderer.HEADSMAN_SKIN)
                    : layer == class_1921.method_23576(skin)
                    ? class_1921.method_23576(HollowHarvestNightRenderer.HEADSMAN_SKIN)
                    : layer == class_1921.method_23689(skin)
                    ? class_1921.method_23689(HollowHarvestNightRenderer.HEADSMAN_SKIN)
                    : layer == class_1921.method_29379(skin)
                    ? class_1921.method_29379(HollowHarvestNightRenderer.HEADSMAN_SKIN)
                    : layer == class_1921.method_23287(skin)
                    ? class_1921.method_23287(HollowHarvestNightRenderer.HEADSMAN_SKIN) : null;
            if (swap == null) {
                return original.getBuffer(layer);
            }
            HollowHarvestNightRenderer.skinSwaps += 1L;
            return original.getBuffer(swap);
        }
    }

    /**
     * floorMod maps any style to stances 0 to 2, for example -1 to 2.
     */
    public static class_2960 faceAtlas(int style) {
        ensureTexture();
        return atlas(Math.floorMod(style, 3));
    }

    /**
     * Order matters only within the group: the receiver, disconnect handler, neck flame fades,
     * render and tick hooks and the player feature are all registered once here.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        HollowHarvestHeadsmanModel.initialize();
        HollowHarvestHover.init();
        ClientPlayNetworking.registerGlobalReceiver(STATE, (client, handler, buffer, sender) -> {
            try {
                // Rejects oversized payloads and more than 128 entries before allocating anything.
                if (buffer.readableBytes() > 4096) {
                    return;
                }
                class_2960 nextRealm = buffer.method_10810();
                int count = buffer.method_10816();
                if (count < 0 || count > 128) {
                    return;
                }
                Map<Integer, Integer> next = new HashMap<>();
                Map<Integer, UUID> identities = new HashMap<>();
                Set<UUID> seen = new HashSet<>();
                for (int i = 0; i < count; i++) {
                    int id = buffer.method_10816();
                    UUID uuid = buffer.method_10790();
                    int style = buffer.method_10816();
                    // The whole payload is dropped on a negative id, a style outside 0..1439, a
                    // repeated id or a repeated UUID, so partial updates never apply.
                    if (id < 0 || style < 0 || style > 1439 || next.put(id, style) != null || !seen.add(uuid)) {
                        return;
                    }
                    identities.put(id, uuid);
                }
                /* Optional day list in the same payload. */
                List<Integer> day = new ArrayList<>();
                // Without a day list the receiver still passes an empty list to
                // HollowHarvestHover.receive.
                if (buffer.isReadable()) {
                    int dayCount = buffer.method_10816();
                    if (dayCount < 0 || dayCount > 128) {
                        return;
                    }
                    for (int d = 0; d < dayCount; d++) {
                        day.add(buffer.method_10816());
                    }
                }
                // Any other trailing data is corruption.
                if (buffer.isReadable()) {
                    return;
                }
                // Parsing happens on the network thread; the maps are changed only inside
                // client.execute, and only if the payload came over the connection now in use.
                client.execute(() -> {
                    /* Ignore a payload from a connection that is no longer the current one. */
                    if (client.method_1562() != handler) {
                        return;
                    }
                    realm = nextRealm;
                    PLAYERS.clear();
                    PLAYERS.addAll(next.keySet());
                    STYLES.clear();
                    GHOSTS.clear();
                    LOOKS.clear();
                    FLAMES.clear();
                    MOODS.clear();
                    List<Integer> off = new ArrayList<>();
                    // The style value packs stance, ghost preset, look bits, neck flame, mood and an off flag.
                    for (Map.Entry<Integer, Integer> entry : next.entrySet()) {
                        int s = entry.getValue();
                        STYLES.put(entry.getKey(), s % 3);
                        GHOSTS.put(entry.getKey(), s / 3 % 6);
                        LOOKS.put(entry.getKey(), s % 72 / 18);
                        if (s % 144 >= 72) {
                            FLAMES.add(entry.getKey());
                        }
                        MOODS.put(entry.getKey(), s % 720 / 144);
                        if (s >= 720) {
                            off.add(entry.getKey());
                        }
                    }
                    IDENTITIES.clear();
                    IDENTITIES.putAll(identities);
                    HollowHarvestHover.receive(off, day);
                });
            } catch (RuntimeException e) { /* Ignore a malformed server payload. */ }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            PLAYERS.clear();
            STYLES.clear();
            GHOSTS.clear();
            LOOKS.clear();
            MOODS.clear();
            FLAMES.clear();
            IDENTITIES.clear();
            realm = null;
            // Tells GeoDraw to drop the HEAD_JAW state for each id before the motions are cleared.
            for (int id : MOTION.keySet()) {
                GeoDraw.forget(HEAD_JAW.id(), id);
            }
            MOTION.clear();
            EMBERS.clear();
            FIGHTS.clear();
            menuAnchor = null;
            lastRig = null;
            HollowHarvestHeadPixie.clear();
        });
        /* Neck flames fade with the body. */
        for (class_2960 flame : HollowHarvestGhostFx.NECK_FLAMES) {
            // Neck flame accessories use the same body opacity, including the menu fade.
            AccessoryLayer.FADES.put(flame, (AccessoryLayer.Fade) HollowHarvestNightRenderer::opacity);
        }
        WorldRenderEvents.AFTER_ENTITIES.register(HollowHarvestNightRenderer::renderEmbers);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // lastEffectEmission is zeroed at the end of every tick.
            lastEffectEmission = 0;
            tickFights(client);
        });
        HollowHarvestGhostFxClient.initialize();
        HollowHarvestHeadPixie.init();
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // Only renderers that are class_1007 get the feature, so other living entities are
            // never handled here.
            if (renderer instanceof class_1007 player) {
                helper.register(new HollowHarvestNightRenderer(player));
            }
        });
    }

    /**
     * Stances 1 and 2 get a new identifier per call, equal by value to the one ensureTexture
     * registered.
     */
    private static class_2960 atlas(int style) {
        return style == 0 ? ATLAS : new class_2960("grimwake_reborn", "textures/hollow_harvest/night_pumpkin_" + style + "_generated.png");
    }

    /** Draws a pumpkin head of the given stance into a unit block, for menus. */
    public static void renderMenuHead(int style, class_4587 matrices, class_4597 consumers, int light) {
        // Draws with its own atlas choice, restoring drawAtlas in finally so a head drawn next in
        // the frame keeps its stance.
        ensureTexture();
        class_2960 previous = drawAtlas;
        drawAtlas = atlas(Math.floorMod(style, 3));
        matrices.method_22903();
        try {
            matrices.method_22904(0.5D, 0.5D, 0.5D);
            matrices.method_22905(1.0F, -1.0F, 1.0F);
            cube(matrices, consumers, light, -0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, 0xFFFFFF, 0);
            // The glow tile sits 0.0005 in front of the cube's front face so it does not z-fight,
            // at full light 0xF000F0.
            quad(matrices, consumers, 0xF000F0, -0.5F, -0.5F, -0.5005F, 1.0F, 1.0F, 0xFFFFFF, 6);
            cube(matrices, consumers, light, -0.065F, -0.68F, -0.055F, 0.13F, 0.18F, 0.11F, 0x56341C, 7);
        } finally {
            matrices.method_22909();
            drawAtlas = previous;
        }
    }

    public static boolean renderWorld(class_742 player, float yaw, float delta, class_4587 matrices, class_4597 consumers, int light) {
        return false;
    }

    /**
     * The stance cube head at the same size and offsets as method_4199's fallback, without
     * expressions, lighting or alpha changes; it uses whatever drawAtlas holds.
     */
    public static void renderAtHead(class_4587 matrices, class_4597 consumers, int light, float age) {
        cube(matrices, consumers, light, -0.29F, -0.59F, -0.29F, 0.58F, 0.58F, 0.58F, 0xFFFFFF, 0);
        quad(matrices, consumers, 0xF000F0, -0.29F, -0.59F, -0.2905F, 0.58F, 0.58F, 0xFFFFFF, 6);
        cube(matrices, consumers, light, -0.04F, -0.69F, -0.035F, 0.065F, 0.12F, 0.065F, 0x56341C, 7);
        cube(matrices, consumers, light, -0.09F, -0.615F, -0.06F, 0.15F, 0.035F, 0.12F, 0x663719, 7);
    }

    /** The carved face shape per stance. */
    private static boolean facePixel(int x, int y, int style) {
        // Stance 1 has square eyes and a notched mouth, stance 2 slanted eyes and a wider comb
        // mouth, and stance 0, the default, angled eyes with a toothed mouth.
        if (style == 1) {
            return y >= 4 && y <= 7 && ((x >= 3 && x <= 6) || (x >= 9 && x <= 12))
                    || y >= 10 && y <= 12 && x >= 3 && x <= 12 && (y == 11 || x % 3 != 0);
        }
        if (style == 2) {
            return y >= 4 && y <= 7 && ((x >= 3 && x <= 6 && x + y >= 9) || (x >= 9 && x <= 12 && x - y <= 7))
                    || y >= 10 && y <= 12 && x >= 2 && x <= 13 && (y == 11 || x % 2 == 0);
        }
        boolean left = x >= 3 && x <= 6 && y >= 4 && y <= 7 && x + y >= 8;
        boolean right = x >= 9 && x <= 12 && y >= 3 && y <= 7 && x - y <= 8;
        boolean mouth = y >= 10 && y <= 12 && x >= 2 && x <= 13
                && !(y == 10 && (x == 4 || x == 8 || x == 12)) && !(y == 12 && (x == 3 || x == 7 || x == 11));
        return left || right || mouth;
    }

    /**
     * Runs per player per frame: ravens first, then the aura or the floating head, with drawAlpha
     * reset in finally so later draws are opaque.
     */
    @Override
    public void method_4199(class_4587 matrices, class_4597 consumers, int light, class_742 player, float limb, float speed, float delta, float age, float yaw,
                            float pitch) {
        // Ravens are drawn for every player, before the transformed check.
        HollowHarvestRavensClient.render(this.method_17165(), matrices, consumers, light, player, age, delta);
        if (!transformed(player)) {
            /* A faint soul aura around untransformed players with the human appearance. */
            if (HollowHarvestHumanAppearance.active(player) && Performance.effects() > 0) {
                class_310 client = class_310.method_1551();
                if (client.method_1560() != player || !client.field_1690.method_31044().method_31034()) {
                    ensureTexture();
                    drawAtlas = atlas(0);
                    matrices.method_22903();
                    try {
                        this.method_17165().field_3391.method_22703(matrices);
                        HollowHarvestSoulAura.render(matrices, consumers, drawAtlas, age + delta, 0.3F, 0.36F, 0.17F, true);
                    } finally {
                        matrices.method_22909();
                    }
                }
            }
            return;
        }
        if (!floating(player)) {
            return;
        }
        ensureTexture();
        int style = STYLES.getOrDefault(player.method_5628(), 0);
        drawAtlas = atlas(style);
        class_591<class_742> model = this.method_17165();
        if (!ownBody(player)) {
            // The headsman glow is drawn over the body model unless the player keeps their own
            // body.
            model.method_2828(matrices, consumers.getBuffer(class_1921.method_23026(HEADSMAN_GLOW)), 0xF000F0,
                    class_4608.field_21444, 1, 1, 1, 1);
        }
        float bodyYaw = class_3532.method_17821(delta, player.field_6220, player.field_6283);
        Motion motion = motion(player, delta);
        double now = motion.t;
        // The inner light raises the first packed light component to at least 12 and keeps the
        // second, so the head stays readable in the dark.
        int inner = class_765.method_23687(Math.max(class_765.method_24186(light), 12), class_765.method_24187(light));
        drawAlpha = opacity(player, delta);
        matrices.method_22903();
        try {
            // rel is in world units from the feet; toModel turns it into model space and 1.501
            // moves the origin to the neck, so a standing head at rel height 1.40719 lands at
            // model y 0.
            class_243 at = toModel(motion.rel.method_1023(0, sneakDrop(player), 0), bodyYaw).method_1031(0.0D, 1.501D, 0.0D);
            matrices.method_22904(at.field_1352, at.field_1351, at.field_1350);
            /* Bank into the turn and tilt with the orbit velocity. */
            class_243 drift = toModel(motion.vel, motion.yaw);
            float bank = -class_3532.method_15363((float) drift.field_1352 * 16.0F * 0.015F, -0.55F, 0.55F)
                    - motion.spin * 0.5F;
            float tilt = class_3532.method_15363((float) drift.field_1350 * 16.0F * 0.01F, -0.30F, 0.30F);
            // Yaw relative to the body plus twirl and spin, converted to radians; the attack pulse
            // tips the head forward by up to 0.25 radians.
            Quaternionf headQ = new Quaternionf().rotationYXZ(
                    (class_3532.method_15393(motion.yaw - bodyYaw) + motion.twirl + motion.spin * 0.35F * 57.295776F) * 0.017453292F,
                    motion.pitch * 0.017453292F + 0.25F * motion.atk + tilt, bank);
            matrices.method_22907(headQ);
            // Order of looks: own head, then the face rig whenever the skin index is under 3
            // (carved always returns true), otherwise a skin item, with the generated cube as last
            // fallback.
            if (ownHead(player)) {
                drawOwnHead(player, model, matrices, consumers, light);
            } else if (HollowHarvestPumpkinSkinsClient.selected(player.method_5628()) < 3
                    && carved(player, motion, matrices, consumers, inner, headQ, bodyYaw, delta, now)) {
                embers(player, motion, delta);
            } else {
                matrices.method_46416(0.0F, 0.29F, 0.0F);
                /* A pumpkin skin item replaces the drawn cube head. */
                if (!skin(player, matrices, drawAlpha < 0.999F ? new Faded(consumers, drawAlpha) : consumers, inner)) {
                    cube(matrices, consumers, inner, -0.29F, -0.59F, -0.29F, 0.58F, 0.58F, 0.58F, 0xFFFFFF, 0);
                    // For 0.07 seconds after a change the old expression is still shown, while the
                    // glow dip below runs twice as long.
                    int expression = now - motion.faceAt < 0.07D ? motion.prevFace : motion.face;
                    int face = expression == ANGRY || expression == LAUGH ? FACE_ROAR
                            : expression == HURT || expression == SCARED ? FACE_WINCE : FACE_CARVED;
                    /* The glow dips briefly while the face changes. */
                    float dip = now - motion.faceAt < 0.14D ? 0.35F : 1.0F;
                    float level = glowLevel(motion, now) * dip;
                    level *= drawAlpha;
                    if (face == FACE_CARVED) {
                        quad(matrices, consumers, 0xF000F0, -0.29F, -0.59F, -0.2905F, 0.58F, 0.58F, 0xFFFFFF, 6);
                        glow(matrices, consumers, drawAtlas, 0.75F, 0.875F, -0.29F, -0.59F, -0.2925F, 0.58F, 0.58F, level);
                    } else {
                        // Roar uses the left half of the expression atlas and wince the right
                        // half, each split into carved front then glow.
                        float u = face == FACE_ROAR ? 0.0F : 0.5F;
                        vertices(consumers.getBuffer(shell(FACES)), matrices, inner, front(-0.29F, -0.59F, -0.2903F, 0.58F, 0.58F),
                                0xFFFFFF, u, 0.0F, u + 0.25F, 1.0F, 0, 0, -1);
                        vertices(consumers.getBuffer(shell(FACES)), matrices, 0xF000F0, front(-0.29F, -0.59F, -0.2905F, 0.58F, 0.58F),
                                0xFFFFFF, u + 0.25F, 0.0F, u + 0.5F, 1.0F, 0, 0, -1);
                        glow(matrices, consumers, FACES, u + 0.25F, u + 0.5F, -0.29F, -0.59F, -0.2925F, 0.58F, 0.58F, level);
                    }
                    cube(matrices, consumers, inner, -0.04F, -0.69F, -0.035F, 0.065F, 0.12F, 0.065F, 0x56341C, 7);
                    cube(matrices, consumers, inner, -0.09F, -0.615F, -0.06F, 0.15F, 0.035F, 0.12F, 0x663719, 7);
                    embers(player, motion, delta);
                }
            }
        } finally {
            matrices.method_22909();
            drawAlpha = 1.0F;
        }
        // Counts draws that got past the floating check, whichever look was used.
        draws += 1L;
    }

    /** Draws the player's own head (and hat layer, if shown) in place of the pumpkin. */
    private static void drawOwnHead(class_742 player, class_591<class_742> model, class_4587 matrices, class_4597 consumers, int light) {
        // Both wrappers are removed, so the own head is drawn with the player's real skin at the
        // alpha set in drawAlpha.
        class_4597 real = consumers instanceof BodyFade fade ? fade.original() : consumers;
        real = real instanceof HeadsmanSkin swap ? swap.original() : real;
        class_4588 c = real.getBuffer(class_1921.method_23580(player.method_3117()));
        // Own heads get at least 8 in the first light component, less than the 12 of the pumpkin.
        int lit = class_765.method_23687(Math.max(class_765.method_24186(light), 8), class_765.method_24187(light));
        boolean hat = player.method_7348(class_1664.field_7563);
        matrices.method_22903();
        try {
            matrices.method_46416(0.0F, 0.25F, 0.0F);
            // The hat part is added only when method_7348 reports field_7563 for the player.
            for (class_630 part : hat ? new class_630[] { model.field_3398, model.field_3394 } : new class_630[] { model.field_3398 }) {
                boolean visible = part.field_3665;
                class_5603 pose = part.method_32084();
                try {
                    // Each part is forced visible and into the field_27701 pose only for this
                    // draw; finally restores both, so the body model is left as it was.
                    part.field_3665 = true;
                    part.method_32085(class_5603.field_27701);
                    part.method_22699(matrices, c, lit, class_4608.field_21444, 1.0F, 1.0F, 1.0F,
                            drawAlpha);
                } finally {
                    part.method_32085(pose);
                    part.field_3665 = visible;
                }
            }
            ownHeadDraws += 1L;
        } finally {
            matrices.method_22909();
        }
    }

    public static long ownHeadDrawCountForTests() {
        return ownHeadDraws;
    }

    private static float[][] front(float x, float y, float z, float w, float h) {
        return new float[][] { { x, y + h, z }, { x + w, y + h, z }, { x + w, y, z }, { x, y, z } };
    }

    /** Emits embers only when effects are on and the camera is within 32 blocks. */
    private static void embers(class_742 player, Motion motion, float delta) {
        class_310 client = class_310.method_1551();
        // The 32-block limit compares squared distance with 1024; a frame with no time step emits
        // nothing.
        if (motion.dt <= 0.0D || Performance.effects() <= 0 || client.field_1773 == null
                || client.field_1773.method_19418().method_19326().method_1025(player.method_19538()) > 32.0D * 32.0D) {
            return;
        }
        ember(player, motion, delta);
    }

    /**
     * Registered once on class load; the clip names listed are the reactions the rig can play.
     */
    public static final GeoModels.Asset HEAD_JAW = GeoModels.register(GeoModels.conventional(
            GeoModels.id("hollow/head_jaw"), "idle", List.of("roar", "wince", "dawn", "snap", "laugh", "yawn"), 1.0F, 12));

    /** Glow colour per stance. */
    public static final int[] STANCE_GLOW = { 0xA8FF39, 0xFF9A2E, 0xFFD84A };
    private static long jawDraws;
    private static HollowHarvestHeadFace.Rig lastRig;
    /**
     * Face detail from the last carved() call, reported by faceCostForTests.
     */
    private static int lastDetail = 2;

    private static float glowLevel(Motion m, double now) {
        // Adds up to 0.55 from the attack pulse and up to 0.55 from the ability pulse, stretched
        // by 0.8; a hit envelope above 0.5 replaces all of it with 1.4.
        float level = glowBase(now) + 0.55F * m.atk + 0.55F * attackEnvelope((now - m.abilityAt) * 0.8);
        return m.hit > 0.5F ? 1.4F : level;
    }

    /** A head-local axis in world space. */
    private static class_243 axis(Quaternionf q, float x, float y, float z, float bodyYaw) {
        Vector3f v = new Vector3f(x, y, z);
        q.transform(v);
        // Scaling by 1.0666667, which is 1 / 0.9375, undoes toWorld's scale so the axes stay unit
        // length.
        return toWorld(v.x, v.y, v.z, bodyYaw).method_1021(1.0666667222976685D);
    }

    /** Hands the head's world frame to the face rig, including the hover lean. */
    private static void headFrame(class_742 player, Motion m, Quaternionf q, float bodyYaw, float delta) {
        // Y and z are negated because model space flips y and the face looks along -z.
        class_243 ux = axis(q, 1, 0, 0, bodyYaw);
        class_243 uy = axis(q, 0, -1, 0, bodyYaw);
        class_243 uz = axis(q, 0, 0, -1, bodyYaw);
        class_243 origin = m.abs;
        /* A hover lean rotates the head about the hover pivot above the feet. */
        HollowHarvestHover.State hover = HollowHarvestHover.frame(player, delta);
        if (hover != null) {
            double mag = Math.hypot(hover.leanX, hover.leanZ);
            if (mag > 0.02D) {
                class_243 base = player.method_30950(delta).method_1031(0.0D, sneakDrop(player), 0.0D);
                // The lean pivots about a point 0.9 * h above the hover-lifted, sneak-adjusted
                // feet; the head origin and all three axes turn by the lean magnitude in degrees
                // about the horizontal axis (leanZ, 0, -leanX).
                double pv = 0.9D * hover.h;
                class_243 u = origin.method_1020(base).method_1023(0.0D, hover.lift, 0.0D)
                        .method_1023(0.0D, pv, 0.0D);
                Quaternionf rot = new Quaternionf().rotationAxis((float) Math.toRadians(mag),
                        (float) (hover.leanZ / mag), 0.0F, (float) (-hover.leanX / mag));
                Vector3f r = new Vector3f((float) u.field_1352, (float) u.field_1351, (float) u.field_1350);
                rot.transform(r);
                origin = base.method_1031(0.0D, hover.lift + pv, 0.0D).method_1031(r.x, r.y, r.z);
                ux = turn(rot, ux);
                uy = turn(rot, uy);
                uz = turn(rot, uz);
            }
        }
        HollowHarvestHeadFace.setFrame(m.rig, origin, ux, uy, uz);
    }

    private static class_243 turn(Quaternionf q, class_243 v) {
        Vector3f f = new Vector3f((float) v.field_1352, (float) v.field_1351, (float) v.field_1350);
        q.transform(f);
        return new class_243(f.x, f.y, f.z);
    }

    /** Face detail 0-2 from the effects setting and the camera distance. */
    private static int faceDetail(class_742 player) {
        // Distance bands give 2 up to 24 blocks, 1 up to 40 and 0 beyond, capped by OriginFxGate's
        // level: a level of 2 at 30 blocks gives 1.
        int level = OriginFxGate.off(5) ? 0 : OriginFxGate.level(5);
        class_4184 camera = class_310.method_1551().field_1773 == null ? null : class_310.method_1551().field_1773.method_19418();
        double dist = camera == null ? 0.0D : camera.method_19326().method_1022(player.method_19538());
        return Math.max(0, Math.min(level, dist > 40.0D ? 0 : dist > 24.0D ? 1 : 2));
    }

    /** Draws the animated carved face rig; always returns true. */
    private static boolean carved(class_742 player, Motion motion, class_4587 matrices, class_4597 consumers, int inner,
            Quaternionf headQ, float bodyYaw, float delta, double now) {
        HollowHarvestHeadFace.Rig rig = motion.rig;
        int detail = faceDetail(player);
        lastDetail = detail;
        rig.inDetail = detail;
        // floorMod keeps the set index inside HollowHarvestHeadFace.STYLES even if it has fewer
        // entries than SETS.
        rig.inSet = Math.floorMod(mood(player), HollowHarvestHeadFace.STYLES.length);
        rig.inOwner = player.method_5628();
        headFrame(player, motion, headQ, bodyYaw, delta);
        // A pending reaction is logged once when handed over, so jawPlayingForTests can report it
        // for 1.2 seconds.
        if (motion.react != null) {
            motion.lastReact = motion.react;
            motion.lastReactAt = now;
            motion.react = null;
        }
        // The rig updates at most once per clock time; NaN marks a rig that has never been
        // updated.
        if (Double.isNaN(rig.t) || now > rig.t + 1e-09) {
            rig.inAtk = motion.atkAt;
            rig.inHit = motion.hitAt;
            rig.inKill = motion.killAt;
            rig.inAbility = motion.abilityAt;
            rig.inYawn = motion.yawnAt;
            Fight fight = FIGHTS.get(player.method_5628());
            long tick = player.method_37908().method_8510();
            rig.inCombat = motion.atk > 0.0F
                    || fight != null && (tick - fight.combatTick < 100L || tick < fight.hostileUntil);
            // A target is aimed at only within 3 seconds of the last attack and while alive and
            // within 8 blocks.
            class_1297 target = motion.target >= 0 && !(now - motion.atkAt > 3.0)
                    ? player.method_37908().method_8469(motion.target) : null;
            if (target != null && (!target.method_5805() || target.method_5858(player) > 64.0)) {
                target = null;
            }
            boolean lookAtOwner = motion.spot == 7 && motion.trail < 0.3 && motion.ahead < 0.3 && motion.atk <= 0.0F
                    && !motion.low;
            HollowHarvestHeadFace.aim(rig, player, target, lookAtOwner, now, detail);
            HollowHarvestHeadFace.events(rig, now);
            // The first update uses a 1/60 second step, later ones the frame's dt with a floor of
            // 1/240.
            HollowHarvestHeadFace.update(rig,
                    rig.updates == 0L ? 1.0 / 60.0 : Math.max(motion.dt, 1.0 / 240.0), now,
                    motion.face);
        }
        // floorMod keeps STANCE_GLOW in range for any stored style.
        int stance = Math.floorMod(STYLES.getOrDefault(player.method_5628(), 0), 3);
        HollowHarvestHeadFace.draw(rig, matrices, consumers, inner, drawAlpha, drawAlpha < 0.999F, STANCE_GLOW[stance],
                now);
        float op = opacity(player, delta);
        float combat = combatOpacity(player, delta);
        if (!OriginFxGate.off(5)) {
            // When the combat fade alone explains the opacity, no menu is fading it, so the value
            // given to HollowHarvestHeadPixie is held at 0.6 or more.
            HollowHarvestHeadPixie.submit(player.method_5628(), rig,
                    Math.abs(op - combat) < 0.01F ? Math.max(0.6F, op) : op, detail);
        }
        lastRig = rig;
        jawDraws += 1L;
        return true;
    }

    public static long jawDrawCountForTests() {
        return jawDraws;
    }

    /** The last drawn rig's mouth opening in degrees, its expression, and the draw count. */
    public static double[] jawForTests() {
        // mouthOpen is scaled by 36 to degrees; -1 for the expression means no rig has been drawn.
        return new double[] { lastRig == null ? 0 : lastRig.mouthOpen() * 36.0,
            lastRig == null ? -1 : lastRig.expr, jawDraws };
    }

    /** The reaction the head is playing, or "none" once it is older than 1.2 seconds. */
    public static String jawPlayingForTests(class_742 player) {
        Motion m = MOTION.get(player.method_5628());
        // Reactions older than 1.2 seconds on the head's clock read as "none".
        return m != null && !(m.t - m.lastReactAt > 1.2) ? m.lastReact : "none";
    }

    public static HollowHarvestHeadFace.Rig rigForTests(class_742 player) {
        Motion m = MOTION.get(player.method_5628());
        return m == null ? null : m.rig;
    }

    /** The last frame's face cost: {detail, quadsA, quadsB}. */
    public static int[] faceCostForTests() {
        // With no rig drawn yet the quad counts are 0, but the detail from the last call is still
        // reported.
        return lastRig == null ? new int[] { lastDetail, 0, 0 }
                : new int[] { lastDetail, lastRig.quadsA, lastRig.quadsB };
    }

    /** Which neck flame variant the player wears, its draw count and the first-person skip count. */
    public static String neckFlameForTests(class_742 player) {
        String worn = AccessoryLayer.wornForTests(player.method_5628());
        String variant = "none";
        // Variants c1 to c5 are matched by name with a trailing space, and a later match overrides
        // an earlier one.
        for (int c = 1; c <= 5; c++) {
            if (worn.contains("hollow_neck_flame_c" + c + " ")) {
                variant = "c" + c;
            }
        }
        return variant + ", " + neckFlameDrawsForTests() + ", " + AccessoryLayer.firstPersonSkipsForTests();
    }

    public static long neckFlameDrawsForTests() {
        long n = 0;
        // Sums GeoDraw's draw counts over every neck flame asset.
        for (GeoModels.Asset a : HollowHarvestGhostFx.NECK_FLAME_ASSETS) {
            n += GeoDraw.drawsForTests(a.id());
        }
        return n;
    }

    /** An additive glow quad, double-sided; a level above 1 adds a second pass. */
    private static void glow(class_4587 m, class_4597 v, class_2960 texture, float u0, float u1, float x, float y, float z, float w, float h, float level) {
        // The first pass draws brightness min(level, 1) and the second level - 1, so 1.4 gives
        // passes at 255 and 102 and anything at or below 1 draws once.
        class_4588 c = v.getBuffer(class_1921.method_23026(texture));
        // The back quad reverses the winding and faces +z, so the glow shows from behind too.
        float[][] back = { { x, y, z }, { x + w, y, z }, { x + w, y + h, z }, { x, y + h, z } };
        float[][] uv = { { u0, 0 }, { u1, 0 }, { u1, 1 }, { u0, 1 } };
        class_4587.class_4665 e = m.method_23760();
        for (int pass = 0; pass < 2; pass++) {
            int gray = (int) (255.0F * class_3532.method_15363(level - pass, 0.0F, 1.0F));
            if (gray <= 0) {
                break;
            }
            int color = gray << 16 | gray << 8 | gray;
            vertices(c, m, 0xF000F0, front(x, y, z, w, h), color, u0, 0.0F, u1, 1.0F, 0, 0, -1);
            for (int i = 0; i < 4; i++) {
                c.method_22918(e.method_23761(), back[i][0], back[i][1], back[i][2])
                        .method_1336(gray, gray, gray, 255).method_22913(uv[i][0], uv[i][1])
                        .method_22922(class_4608.field_21444).method_22916(0xF000F0)
                        .method_23763(e.method_23762(), 0.0F, 0.0F, 1.0F).method_1344();
            }
        }
    }

    /** Draws the selected pumpkin skin item as the head; false when no skin item applies. */
    private static boolean skin(class_742 player, class_4587 matrices, class_4597 consumers, int light) {
        // Indices below 3 mean no skin item; an empty stack also falls back to the drawn head.
        int index = HollowHarvestPumpkinSkinsClient.selected(player.method_5628());
        if (index < 3) {
            return false;
        }
        class_1799 stack = HollowHarvestPumpkinSkins.item(index);
        if (stack.method_7960()) {
            return false;
        }
        /* Some skins are drawn fully lit. */
        int headLight = index >= 15 && index <= 26 || index == 31 ? 0xF000F0 : light;
        matrices.method_22903();
        try {
            // The item is moved down, turned 180 degrees on the y axis and flipped in y and z at
            // 0.6 scale to sit where the cube would.
            matrices.method_46416(0.0F, -0.3F, 0.0F);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            matrices.method_22905(0.6F, -0.6F, -0.6F);
            class_310.method_1551().method_1480().method_23178(stack, class_811.field_4315, headLight,
                    class_4608.field_21444, matrices, consumers, player.method_37908(), player.method_5628());
            return true;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Draws a stem-tiled box in a model part's space, undoing the transform in finally.
     */
    private static void part(class_4587 m, class_4597 v, int light, class_630 part, float x, float y, float z, float w, float h, float d, int color) {
        m.method_22903();
        try {
            part.method_22703(m);
            cube(m, v, light, x, y, z, w, h, d, color, 7);
        } finally {
            m.method_22909();
        }
    }

    private static void flames(class_4587 m, class_4597 v, float age, float radius, float bottom, float height) {
        // Uses the current drawAtlas, so its result depends on which stance was set last.
        HollowHarvestSoulAura.render(m, v, drawAtlas, age, radius, bottom, height, false);
    }

    private static void quad(class_4587 m, class_4597 v, int light, float x, float y, float z, float w, float h, int color, int tile) {
        // Tile t covers u from t/8 to (t+1)/8 of the current atlas, with the normal facing -z.
        vertices(v.getBuffer(shell(drawAtlas)), m, light, new float[][] { { x, y + h, z }, { x + w, y + h, z }, { x + w, y, z }, { x, y, z } }, color,
                tile / 8.0F, 0.0F, (tile + 1) / 8.0F, 1.0F, 0, 0, -1);
    }

    /** A textured box; tile 0 uses atlas tiles 0-5 for the six faces, any other tile is used on all faces. */
    private static void cube(class_4587 m, class_4597 v, int light, float x, float y, float z, float w, float h, float d, int color, int tile) {
        // Face order is -z, +z, -x, +x, then the two y faces; with tile 0 these take atlas tiles 0
        // to 5, so -z gets the carved front, while any other tile, such as 7 for u 0.875 to 1,
        // covers all six.
        class_4588 c = v.getBuffer(shell(drawAtlas));
        float X = x + w, Y = y + h, Z = z + d;
        float[][][] p = { { { x, Y, z }, { X, Y, z }, { X, y, z }, { x, y, z } }, { { X, Y, Z }, { x, Y, Z }, { x, y, Z }, { X, y, Z } },
                { { x, Y, Z }, { x, Y, z }, { x, y, z }, { x, y, Z } }, { { X, Y, z }, { X, Y, Z }, { X, y, Z }, { X, y, z } },
                { { x, y, z }, { X, y, z }, { X, y, Z }, { x, y, Z } }, { { x, Y, Z }, { X, Y, Z }, { X, Y, z }, { x, Y, z } } };
        int[][] normals = { { 0, 0, -1 }, { 0, 0, 1 }, { -1, 0, 0 }, { 1, 0, 0 }, { 0, -1, 0 }, { 0, 1, 0 } };
        for (int face = 0; face < 6; face++) {
            int t = tile == 0 ? face : tile;
            vertices(c, m, light, p[face], color, t / 8.0F, 0.0F, (t + 1) / 8.0F, 1.0F, normals[face][0], normals[face][1], normals[face][2]);
        }
    }

    private static void vertices(class_4588 c, class_4587 m, int light, float[][] points, int color, float u0, float v0, float u1, float v1, int nx, int ny, int nz) {
        // points[0] gets (u0, v1), so the first two points take the bottom row of the texture;
        // callers list points to match.
        float[][] uv = { { u0, v1 }, { u1, v1 }, { u1, v0 }, { u0, v0 } };
        class_4587.class_4665 e = m.method_23760();
        for (int i = 0; i < 4; i++) {
            // Alpha comes from drawAlpha, so every quad drawn here fades with the head; normals go
            // through the pose's normal matrix.
            c.method_22918(e.method_23761(), points[i][0], points[i][1], points[i][2])
                    .method_1336(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, (int) (255.0F * drawAlpha)).method_22913(uv[i][0], uv[i][1])
                    .method_22922(class_4608.field_21444).method_22916(light).method_23763(e.method_23762(), nx, ny, nz).method_1344();
        }
    }
}
