package dev.prince.grimwake.lichmenu.client;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Draws the player's figure lying on the hub.
 *
 * Any failure while drawing disables the figure (or just its armour) and is logged once.
 */
public final class LichMenuFigure {

    private LichMenuFigure() {}

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("LichMenu");
    private static final int FULL = 15728880;
    /** Alpha the figure is drawn at. */
    static final float ALPHA = 0.80f;

    /**
     * failed stops every later draw and armorFailed only the armour. Neither is reset anywhere in
     * this class.
     */
    private static boolean failed;
    private static boolean armorFailed;    /** The renderer's feature-list field, found once. */
    private static Field features;

    static long headDraws, draws, drawsInvisible, bodyDraws, armorDraws, rimDraws;
    /** Recorded on each successful draw. */
    static boolean lastInvisible;
    static float lastAlpha;

    /**
     * The order here differs from the declaration: headDraws comes last.
     */
    static long[] countsForTests() { return new long[]{draws, drawsInvisible, bodyDraws, armorDraws, rimDraws, headDraws}; }

    /** Head pitch of the lying pose, in radians. */
    public static final float DEAD_PITCH = -0.35f;

    /** Head roll of the lying pose, in radians. */
    public static final float DEAD_ROLL = -0.49f;

    /** Combined tilt of the head from upright for {@link #DEAD_PITCH} and {@link #DEAD_ROLL}. */
    public static float deadTilt() {
        // With these values, acos(0.9394 × 0.8823) = acos(0.8288) ≈ 0.594 rad, about 34°.
        return (float) Math.acos(Math.cos(DEAD_PITCH) * Math.cos(DEAD_ROLL));
    }

    /**
     * Draws the figure; {@code false} if it could not be drawn. A failure disables later draws.
     */
    static boolean draw(net.minecraft.class_310 c, net.minecraft.class_742 e, net.minecraft.class_4587 m,
                        net.minecraft.class_4597 p, float x, float feetY, float z,
                        float px, float zk, boolean armorOff, int glow, float a, float tickDelta) {
        if (failed) return false;
        // This returns false without setting failed, so a later call tries again.
        if (!(c.method_1561().method_3953(e) instanceof net.minecraft.class_1007 r)) return false;
        net.minecraft.class_591<net.minecraft.class_742> model = r.method_4038();
        try {
            pose(model, e);
            net.minecraft.class_2960 skin = e.method_3117();
            // frame scales by 15/16 again, so the net scale is px × 16. For px = 2, k ≈ 34.13 and
            // the net scale is 32.
            float k = px * 16f / 0.9375f;

            // Glow rim: two rings of eight offset copies, drawn additively in the glow colour.
            net.minecraft.class_4588 glowBuf = p.getBuffer(LichMenuClient.Layers.add(LichMenuClient.WHITE));
            // glow is 0xRRGGBB. The layer is additive, so the fade goes into the colour rather
            // than alpha. For 0xFF8000 on the inner ring with a = 0.8, ga = 0.112 and the colour
            // is about (0.112, 0.056, 0).
            float gr = ((glow >> 16) & 0xff) / 255f, gg = ((glow >> 8) & 0xff) / 255f, gb = (glow & 0xff) / 255f;
            for (int ring = 0; ring < 2; ring++) {
                float d = ring == 0 ? 1.3f : 3.0f, ga = (ring == 0 ? 0.14f : 0.06f) * a;
                for (int i = 0; i < 8; i++) {
                    double an = i * Math.PI / 4.0;
                    // Each copy has its own push and pop so the offsets don't add up. The 45°
                    // steps place the eight copies round a circle of radius d.
                    m.method_22903();
                    // The rim copies sit 0.045 from the body along z.
                    m.method_46416(x + d * (float) Math.cos(an), feetY + d * (float) Math.sin(an), z - 0.045f);
                    frame(m, k, zk);
                    model.method_2828(m, glowBuf, FULL, net.minecraft.class_4608.field_21444, gr * ga, gg * ga, gb * ga, 1f);
                    m.method_22909();
                }
            }
            rimDraws++;

            // The body, in the player's skin at alpha a.
            m.method_22903();
            m.method_46416(x, feetY, z);
            frame(m, k, zk);
            model.method_2828(m, p.getBuffer(LichMenuClient.Layers.figure(skin)),
                    FULL, net.minecraft.class_4608.field_21444, 1f, 1f, 1f, a);
            bodyDraws++;

            // A faint additive tint in the glow colour over the body.
            model.method_2828(m, p.getBuffer(
                            LichMenuClient.Layers.add(LichMenuClient.WHITE)),
                    FULL, net.minecraft.class_4608.field_21444, gr * 0.07f, gg * 0.07f, gb * 0.07f, 1f);

            // Armour, through the renderer's own armour layer, with its alpha scaled to match.
            if (!armorOff && !armorFailed) {
                // Looked up on every draw. Null when no feature list or armour layer is found, and
                // armour is then skipped.
                net.minecraft.class_970 armor = armorFeature(r);
                if (armor != null) {
                    try {
                        // SeeThrough brings the armour down to the body's alpha a.
                        armor.method_17157(m, new SeeThrough(p, a), FULL, e, 0f, 0f, tickDelta,
                                e.field_6012 + tickDelta, 0f, 0f);
                        armorDraws++;
                    } catch (RuntimeException | LinkageError x2) {
                        armorFailed = true;
                        LOG.warn("The Lich grimoire could not draw your armour on the hub figure ({}); "
                                + "the figure is drawn without it", x2.toString());
                    }
                }
            }
            // Counts draws whose head still held the lying pose.
            if (Math.abs(model.field_3398.field_3654 - DEAD_PITCH) < 1e-4f
                    && Math.abs(model.field_3398.field_3674 - DEAD_ROLL) < 1e-4f
                    && model.field_3394.field_3674 == model.field_3398.field_3674) {
                // The test runs after armour has drawn. It counts only draws where the head still
                // holds the pose and field_3394 still carries the head's roll.
                headDraws++;
            }
            // Pops the push made before the body. The tint and armour drew in that same frame.
            m.method_22909();
            draws++;
            // Set only after a successful draw; a failure keeps the previous values.
            lastInvisible = e.method_5767() || e.method_5756(c.field_1724);
            if (lastInvisible) drawsInvisible++;
            lastAlpha = a;
            return true;
        } catch (RuntimeException | LinkageError x2) {
            // Set once, so every later call returns false at once and this warning is logged only
            // once. LinkageError also catches classes or methods missing at run time.
            failed = true;
            LOG.warn("The Lich grimoire could not draw the hub figure ({}); it is left out", x2.toString());
        }
        return false;
    }

    /**
     * The transform the entity renderer applies before drawing a player model.
     */
    private static void frame(net.minecraft.class_4587 m, float k, float zk) {
        m.method_22905(k, -k, zk);
        m.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(180f));
        m.method_22905(-1f, -1f, 1f);
        m.method_22905(15f / 16f, 15f / 16f, 15f / 16f);
        m.method_46416(0f, -1.501f, 0f);
    }

    /**
     * Poses the model lying down: arms out, legs nearly together, head at
     * {@link #DEAD_PITCH}/{@link #DEAD_ROLL}.
     */
    static void pose(net.minecraft.class_591<net.minecraft.class_742> model, net.minecraft.class_742 e) {
        // The model belongs to the renderer, so state from its other draws is cleared before
        // posing.
        model.field_3448 = false;
        model.field_3400 = false;
        model.field_3449 = false;
        model.field_3447 = 0f;
        model.field_3396 = 0f;
        model.field_3399 = net.minecraft.class_572.class_573.field_3409;
        model.field_3395 = net.minecraft.class_572.class_573.field_3409;
        // Reset every part before setting the pose.
        for (net.minecraft.class_630 part : java.util.List.of(
                model.field_3398, model.field_3394, model.field_3391, model.field_3401, model.field_27433,
                model.field_3392, model.field_3397, model.field_3484, model.field_3486,
                model.field_3482, model.field_3479, model.field_3483)) {
            part.method_41923();
        }
        // Show all parts, then the overlay layers only as the player's skin settings allow.
        model.method_2805(true);
        model.field_3394.field_3665 = e.method_7348(net.minecraft.class_1664.field_7563);
        model.field_3483.field_3665 = e.method_7348(net.minecraft.class_1664.field_7564);
        model.field_3482.field_3665 = e.method_7348(net.minecraft.class_1664.field_7566);
        model.field_3479.field_3665 = e.method_7348(net.minecraft.class_1664.field_7565);
        model.field_3484.field_3665 = e.method_7348(net.minecraft.class_1664.field_7568);
        model.field_3486.field_3665 = e.method_7348(net.minecraft.class_1664.field_7570);
        model.field_3401.field_3654 = 0f;
        model.field_3401.field_3675 = 0f;
        // A roll of ±1.5 rad is about 86°, spreading these two parts outward.
        model.field_3401.field_3674 = 1.5f;
        model.field_27433.field_3654 = 0f;
        model.field_27433.field_3675 = 0f;
        model.field_27433.field_3674 = -1.5f;
        model.field_3392.field_3654 = 0f;
        model.field_3392.field_3675 = 0f;
        // ±0.03 rad is under 2°, keeping these two nearly together.
        model.field_3392.field_3674 = 0.03f;
        model.field_3397.field_3654 = 0f;
        model.field_3397.field_3675 = 0f;
        model.field_3397.field_3674 = -0.03f;
        model.field_3398.field_3654 = DEAD_PITCH;
        model.field_3398.field_3675 = 0f;
        model.field_3398.field_3674 = DEAD_ROLL;
        // Copied after the head angles are set so it takes the lying pose. The head check in draw
        // depends on it.
        model.field_3394.method_17138(model.field_3398);
        model.field_3391.field_3654 = 0f;
        model.field_3391.field_3675 = 0f;
        // Overlay layers follow their base parts.
        model.field_3486.method_17138(model.field_3401);
        model.field_3484.method_17138(model.field_27433);
        model.field_3479.method_17138(model.field_3392);
        model.field_3482.method_17138(model.field_3397);
        model.field_3483.method_17138(model.field_3391);
    }

    /** The renderer's armour feature layer, found by reflection; null if absent or unreachable. */
    @org.jetbrains.annotations.Nullable
    private static net.minecraft.class_970 armorFeature(net.minecraft.class_1007 r) {
        try {
            // Cached after the first hit. The first List-typed field declared on class_922 is
            // taken as the feature list. If none exists, the search repeats on every call.
            if (features == null) {
                for (Field f : net.minecraft.class_922.class.getDeclaredFields()) {
                    if (List.class.isAssignableFrom(f.getType())) { f.setAccessible(true); features = f; break; }
                }
            }
            if (features == null) return null;
            for (Object o : (List<?>) features.get(r)) {
                if (o instanceof net.minecraft.class_970 a) return a;
            }
        } catch (ReflectiveOperationException | RuntimeException x) {
            // No armour is drawn on any later figure.
            armorFailed = true;
            LOG.warn("The Lich grimoire cannot reach the armour renderer ({})", x.toString());
        }
        return null;
    }

    // Texture of each render layer, read once by reflection; empty when it cannot be read.
    private static final java.util.Map<net.minecraft.class_1921, java.util.Optional<net.minecraft.class_2960>> TEXTURE
            = new java.util.IdentityHashMap<>();
    private static Field phases, texture;
    private static java.lang.reflect.Method textureId;

    static java.util.Optional<net.minecraft.class_2960> textureOf(net.minecraft.class_1921 layer) {
        // Results, empty ones included, are cached per layer instance, so each layer is looked up
        // only once.
        return TEXTURE.computeIfAbsent(layer, l -> {
            try {
                // The field search runs only until phases is found. If texture or textureId is
                // still missing after that, every later layer gets empty.
                if (phases == null) {
                    // Walks the superclass chain of the first layer seen.
                    for (Class<?> k = l.getClass(); k != null && phases == null; k = k.getSuperclass()) {
                        for (Field f : k.getDeclaredFields()) {
                            if (f.getType() == LichMenuClient.Layers.phasesClass()) { f.setAccessible(true); phases = f; break; }
                        }
                    }
                    if (phases == null) return java.util.Optional.empty();
                    for (Field f : LichMenuClient.Layers.phasesClass().getDeclaredFields()) {
                        if (LichMenuClient.Layers.isTexturePhase(f.getType())) { f.setAccessible(true); texture = f; break; }
                    }
                    for (java.lang.reflect.Method mm : LichMenuClient.Layers.texturePhaseClass().getDeclaredMethods()) {
                        if (mm.getParameterCount() == 0 && mm.getReturnType() == java.util.Optional.class) {
                            mm.setAccessible(true); textureId = mm; break;
                        }
                    }
                }
                // Layers that are not of the class declaring phases get empty.
                if (!phases.getDeclaringClass().isInstance(l) || texture == null || textureId == null) {
                    return java.util.Optional.empty();
                }
                Object ps = phases.get(l);
                if (ps == null) return java.util.Optional.empty();
                Object t = texture.get(ps);
                if (t == null) return java.util.Optional.empty();
                Object id = ((java.util.Optional<?>) textureId.invoke(t)).orElse(null);
                return id instanceof net.minecraft.class_2960 i ? java.util.Optional.of(i) : java.util.Optional.empty();
            } catch (ReflectiveOperationException | RuntimeException x) {
                return java.util.Optional.<net.minecraft.class_2960>empty();
            }
        });
    }

    /**
     * Sends textured armour layers to the figure layer with their alpha scaled; glint layers
     * and layers whose texture cannot be read pass through unchanged.
     */
    private record SeeThrough(net.minecraft.class_4597 base, float alpha) implements net.minecraft.class_4597 {
        @Override
        public net.minecraft.class_4588 getBuffer(net.minecraft.class_1921 layer) {
            java.util.Optional<net.minecraft.class_2960> t = textureOf(layer);
            // Glint is matched by its texture path containing "glint".
            if (t.isEmpty() || t.get().method_12832().contains("glint")) {
                return base.getBuffer(layer);
            }
            return new Alpha(base.getBuffer(LichMenuClient.Layers.figure(t.get())), alpha);
        }
    }

    /** Passes vertices through, with each alpha scaled by {@code k}. */
    private static final class Alpha implements net.minecraft.class_4588 {
        private final net.minecraft.class_4588 d;
        private final float k;

        Alpha(net.minecraft.class_4588 d, float k) { this.d = d; this.k = k; }

        @Override public net.minecraft.class_4588 method_22912(double x, double y, double z) { d.method_22912(x, y, z); return this; }
        /**
         * Only alpha is scaled: 255 with k = 0.8 gives 204.
         */
        @Override public net.minecraft.class_4588 method_1336(int r, int g, int b, int a) { d.method_1336(r, g, b, Math.round(a * k)); return this; }
        @Override public net.minecraft.class_4588 method_22913(float u, float v) { d.method_22913(u, v); return this; }
        @Override public net.minecraft.class_4588 method_22917(int u, int v) { d.method_22917(u, v); return this; }
        @Override public net.minecraft.class_4588 method_22921(int u, int v) { d.method_22921(u, v); return this; }
        @Override public net.minecraft.class_4588 method_22914(float x, float y, float z) { d.method_22914(x, y, z); return this; }
        @Override public void method_1344() { d.method_1344(); }
        /**
         * This call scales alpha the same way.
         */
        @Override public void method_22901(int r, int g, int b, int a) { d.method_22901(r, g, b, Math.round(a * k)); }
        @Override public void method_35666() { d.method_35666(); }
    }
}
