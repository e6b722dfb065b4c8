package dev.prince.grimwake.geo.client;

import dev.prince.grimwake.geo.GeoModels;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1068;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5600;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_5607;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_606;
import net.minecraft.class_623;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LichCarrierFx {
    private LichCarrierFx() {}

    /** Accessory id. */
    public static final class_2960 ACCESSORY = GeoModels.id("lich_wraith_shroud");
    /** The plain white texture the shell and wash passes tint. */
    public static final class_2960 WHITE = GeoModels.id("textures/accessory/lich_carrier_white.png");

    public static final String[] NAMES = {"player", "zombie", "skeleton", "wither_skeleton"};
    public static final int PLAYER = 0;
    public static final int ZOMBIE = 1;
    public static final int SKELETON = 2;
    public static final int WITHER = 3;
    /** Bits 2-3 of the flag value hold the model kind. */
    public static final int FLAG_SHIFT = 2;
    /** Bit 4: when set, nothing is drawn. */
    public static final int OFF_BIT = 16;

    /**
     * There is no player entry, because players take their skin from the tab list or the default
     * skin.
     */
    private static final class_2960[] TEXTURES = {
            null,
            new class_2960("minecraft", "textures/entity/zombie/zombie.png"),
            new class_2960("minecraft", "textures/entity/skeleton/skeleton.png"),
            new class_2960("minecraft", "textures/entity/skeleton/wither_skeleton.png"),
    };

    // =====================================================================
    // Constants.
    // =====================================================================

    /** Spirit scale against the vanilla mob. Multiplied by the config's
     *  lichCarrierScale (clamped to 0.5-1.5) into K at each config load. */
    static final float KBASE = 0.38f;
    /** Default translucency. Config key lichCarrierAlpha, clamped to 0.15-1. */
    static final float BASE_ALPHA = 0.75f;
    /** How far the body tint pulls toward PALE. */
    static final float GHOST_BLEND = 0.5f;
    /** Peak alpha of the wash pass. */
    static final float WASH_ALPHA = 0.2f;
    /** Yaw splay of each spirit, mirrored per side. */
    static final float PSI = 0.24f;
    /** Halo shells: scales and peak alphas. */
    static final float SHELL1 = 1.06f;
    static final float SHELL2 = 1.12f;
    static final float SHELL_A1 = 0.14f;
    static final float SHELL_A2 = 0.07f;
    /** Beyond FAR blocks only the body is drawn; beyond CULL nothing is. */
    static final float FAR = 12.0f;
    static final float CULL = 40.0f;

    static final float[] PALE = {230 / 255f, 242 / 255f, 255 / 255f};

    static final double TAU = Math.PI * 2.0;
    static final double IDLE_T = 2.40;
    static final double CARRY_T = 1.60;
    static final double DIVE_T = 0.90;
    static final double SHOW_T = 0.70;
    static final double HIDE_T = 0.80;

    /** Anchor point of each spirit in model pixels; mirrored in X for the left side. */
    static final Vector3f HAND = new Vector3f(6.700f, -0.500f, 0.200f);
    /** Direction each spirit's near arm points; mirrored in X for the left side. */
    static final Vector3f AIM = new Vector3f(-0.760f, 0.300f, -0.580f);

    static volatile float K = KBASE;
    static volatile float ALPHA = BASE_ALPHA;

    /** Reads grimwake-lich-carriers.properties from the config directory. A
     *  missing or unreadable file, or a bad number, falls back to the defaults;
     *  out-of-range values are clamped rather than rejected. */
    static void loadConfig() {
        float k = 1.0f;
        float al = BASE_ALPHA;
        try (var in = Files.newInputStream(FabricLoader.getInstance().getConfigDir()
                .resolve("grimwake-lich-carriers.properties"))) {
            var pr = new Properties();
            pr.load(in);
            k = Float.parseFloat(pr.getProperty("lichCarrierScale", "1.0").trim());
            al = Float.parseFloat(pr.getProperty("lichCarrierAlpha", String.valueOf(BASE_ALPHA)).trim());
        } catch (IOException | RuntimeException e) {
            // Any failure, including a bad second value after a good first one, resets both values
            // to their defaults.
            k = 1.0f;
            al = BASE_ALPHA;
        }
        // "NaN" and "Infinity" parse without error, so non-finite values are caught here before
        // the bounds are applied.
        ALPHA = class_3532.method_15363(Float.isFinite(al) ? al : BASE_ALPHA, 0.15f, 1.0f);
        K = KBASE * class_3532.method_15363(Float.isFinite(k) ? k : 1.0f, 0.5f, 1.5f);
    }

    // =====================================================================
    // The rig: a vanilla humanoid model, built from vanilla's own layer data.
    // =====================================================================
    //
    // One cached model per kind. The wide and slim player differ only in the
    // arm, which armCx (the arm's lateral offset used by the aim solve) tracks.

    private record Rig(class_572<?> model, class_591<?> player, float armCx) {}

    /** Indexed player-wide, player-slim, zombie, skeleton, wither. */
    private static final Rig[] RIGS = new Rig[5];
    /** Vanilla layer data, fetched on first use and dropped on reconnect. */
    private static Map<class_5601, class_5607> data;
    private static boolean broken;

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake");

    private static Rig rig(int kind, boolean slim) {
        // Players take slot 0 (wide) or 1 (slim). Other kinds move up by one: zombie 2, skeleton
        // 3, wither 4. RIGS must keep 5 slots.
        int i = kind == PLAYER ? (slim ? 1 : 0) : kind + 1;
        Rig r = RIGS[i];
        if (r != null) return r;
        if (data == null) data = class_5600.method_32073();
        class_5601 layer = switch (i) {
            case 0 -> class_5602.field_27577;
            case 1 -> class_5602.field_27581;
            case 2 -> class_5602.field_27638;
            case 3 -> class_5602.field_27599;
            default -> class_5602.field_27631;
        };
        // If the layer is missing, the failure lands in draw's catch, which turns drawing off
        // until the next reconnect.
        class_630 root = data.get(layer).method_32109();
        if (i <= 1) {
            var pm = new class_591<class_1309>(root, i == 1);
            r = new Rig(pm, pm, i == 1 ? 0.5f : 1.0f);
        } else if (i == 2) {
            r = new Rig(new class_623(root), null, 1.0f);
        } else {
            r = new Rig(new class_606(root), null, 0.0f);
        }
        r.model.field_3448 = false;
        r.model.field_3449 = false;
        RIGS[i] = r;
        return r;
    }

    // =====================================================================
    // Registration.
    // =====================================================================

    /** Loads the config, registers the draw with AccessoryLayer, and resets
     *  the caches on every join. */
    public static void init() {
        loadConfig();
        AccessoryLayer.CUSTOM.put(ACCESSORY, LichCarrierFx::draw);
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            loadConfig();
            // Clearing data and RIGS rebuilds every model from fresh layer data on the next draw.
            broken = false; // a reconnect gives a failed draw another chance
            data = null;
            Arrays.fill(RIGS, null);
            STATE.clear();
        });
    }

    /** Multiplies every vertex colour by a fixed ARGB tint, and forces the
     *  default overlay and full brightness. */
    private static final class Tint implements class_4588 {
        private final class_4588 out;
        private final int r, g, b, a;

        Tint(class_4588 out, int argb) {
            this.out = out;
            // An unsigned shift, so a set top bit doesn't carry sign into alpha.
            this.a = (argb >>> 24) & 0xFF;
            this.r = (argb >> 16) & 0xFF;
            this.g = (argb >> 8) & 0xFF;
            this.b = argb & 0xFF;
        }

        @Override public class_4588 method_22912(double x, double y, double z) { out.method_22912(x, y, z); return this; }
        /**
         * Channels are 0–255, so the product is at most 65025 and cannot overflow. For example,
         * 200·128/255 = 100.
         */
        @Override public class_4588 method_1336(int cr, int cg, int cb, int ca) { out.method_1336(cr * r / 255, cg * g / 255, cb * b / 255, ca * a / 255); return this; }
        @Override public class_4588 method_22913(float u, float v) { out.method_22913(u, v); return this; }
        /** Always the no-overlay UV, whatever the caller passes. */
        @Override public class_4588 method_22917(int u, int v) { out.method_22917(0, 10); return this; }
        /** Always full brightness. */
        @Override public class_4588 method_22921(int u, int v) { out.method_22921(240, 240); return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { out.method_22914(x, y, z); return this; }
        @Override public void method_1344() { out.method_1344(); }
        @Override public void method_22901(int cr, int cg, int cb, int ca) { out.method_22901(cr * r / 255, cg * g / 255, cb * b / 255, ca * a / 255); }
        @Override public void method_35666() { out.method_35666(); }
    }

    // =====================================================================
    // Per-wearer blend state.
    // =====================================================================

    private static final class State {
        double last;
        float wc;
        float wd;
        boolean init;
    }

    private static final Map<Integer, State> STATE = new HashMap<>();

    // Probe counters, read by the tests.
    /** Successful draws. */
    public static long draws;
    /** Wash passes and halo shells rendered. */
    public static long washes;
    public static long halos;
    /** Draws that threw and were dropped. */
    public static long failures;

    /** What the last world-pass draw of one wearer produced, for the tests. */
    private static final class Seen {
        String model = "";
        String texture = "";
        /** Simple class name of the rig's model. */
        String klass = "";
        float alpha;
        /** Distance from head top to right foot of a spirit. */
        float height;
        /**
         * 9 starts above any show/hide scale (the largest key is 1.5), so the first body pass sets
         * the minimum.
         */
        float scaleMin = 9f;
        float scaleMax;
        float shellPeak;
        float washPeak;
        /** The rig's model instance. */
        Object modelObj;
        int tint;
        int drawCount;
        int pose;
        /** x, y, z, interpolated body yaw of the wearer. */
        double[] wearer;
        /** Per side (0 left, 1 right): arm tip, head top and foot positions. */
        final double[][] tips = new double[2][];
        final double[][] tops = new double[2][];
        final double[][] feet = new double[2][];
        /** Per-side body midpoints. */
        double[] ctr0;
        double[] ctr1;
    }

    private static final Map<Integer, Seen> SEEN = new HashMap<>();

    /** Draws the two shoulder spirits, returning whether anything drew. Never
     *  throws: the first failure is logged and disables drawing until the next
     *  reconnect. */
    public static boolean draw(class_4587 stack, class_4597 consumers,
            int light, class_742 player, int flags, float alpha, float glow, int rgb,
            boolean departing, double age, double d2, float delta, boolean shadow, int quality) {
        // Nothing for a wearer flagged off, in the shadow pass, after a failure,
        // or when fully faded.
        if ((flags & OFF_BIT) != 0 || shadow || broken || alpha <= 0.003f || stack == null || consumers == null) return false;
        try {
            return drawChecked(stack, consumers, player, flags, alpha, glow, rgb, departing, age, d2, delta, quality);
        } catch (RuntimeException | LinkageError e) {
            // Only the first failure is logged. failures counts every dropped draw.
            if (!broken) {
                broken = true;
                LOG.error("Grimwake could not draw the Lich's shoulder spirits; they stay hidden until you reconnect", e);
            }
            failures++;
            return false;
        }
    }

    /** Shared scratch stack; a re-entrant draw gets a fresh one instead. */
    private static final class_4587 SCRATCH = new class_4587();
    private static boolean scratchBusy;

    private static boolean drawChecked(class_4587 stack, class_4597 consumers,
            class_742 player, int flags, float alpha, float glow, int rgb, boolean departing,
            double age, double d2, float delta, int quality) {
        var client = class_310.method_1551();
        if (client.field_1687 == null) return false;

        // Kind takes bits 2–3: flags 8 gives kind 2, skeleton. Bit 1 (value 2) is the hunting flag
        // and bit 4 is OFF_BIT.
        int kind = (flags >> FLAG_SHIFT) & 3;
        boolean hunting = (flags & 2) != 0;
        class_2960 skin;
        boolean slim;
        if (kind == PLAYER) {
            var handler = client.method_1562();
            // This is null when the wearer has no tab-list entry.
            var entry = handler == null ? null : handler.method_2871(player.method_5667());
            skin = entry != null ? entry.method_2968() : class_1068.method_4648(player.method_5667());
            // The tab-list entry gives the skin's arm model; without it, the
            // default skin's model is used.
            slim = entry != null ? "slim".equals(entry.method_2977())
                                 : "slim".equals(class_1068.method_4647(player.method_5667()));
        } else {
            skin = TEXTURES[kind];
            slim = false;
        }
        Rig rig = rig(kind, slim);

        // Seconds, from ticks plus the partial tick: tick 100 at delta 0.5 is 5.025 s, the same
        // unit as the loop periods.
        double now = (client.field_1687.method_8510() + delta) / 20.0;
        var st = STATE.computeIfAbsent(player.method_5628(), k -> new State());
        // Keeps the map bounded: past 64 entries only this wearer stays.
        if (STATE.size() > 64) STATE.keySet().removeIf(k -> k != player.method_5628());

        // Blend targets: carry from horizontal speed, dive from the hunting
        // flag; the stored weights ease toward them over time.
        float speed = (float) Math.hypot(player.method_23317() - player.field_6014, player.method_23321() - player.field_5969);
        // Speed is in blocks per tick. At 0.03 or less there is no carry, at 0.15 or more carry is
        // full, and 0.09 gives 0.5.
        float wcT = class_3532.method_15363((speed - 0.03f) / 0.12f, 0.0f, 1.0f);
        float wdT = hunting ? 1.0f : 0.0f;
        // On first sight, or after the state is dropped, the weights jump straight to their
        // targets instead of easing in from zero.
        if (!st.init) { st.init = true; st.last = now; st.wc = wcT; st.wd = wdT; }
        // Clamping dt to 0–0.25 s means time that goes backwards does nothing. A long gap moves
        // the weights at most one quarter-second step.
        double dt = Math.max(0.0, Math.min(0.25, now - st.last));
        st.last = now;
        if (dt > 0) {
            // This is an exponential ease, so the result is the same at any frame rate. At dt =
            // 0.1 s carry covers 1 − e^−0.6 ≈ 45% of the gap. Dive, at rate 9, covers ≈ 59%.
            st.wc += (wcT - st.wc) * (float) (1.0 - Math.exp(-dt * 6.0));
            st.wd += (wdT - st.wd) * (float) (1.0 - Math.exp(-dt * 9.0));
        }

        // Colour. The body is the theme colour mixed toward pale.
        int theme = rgb == 0 ? 0x6EE1B9 : rgb & 0xFFFFFF;
        float[] col = ghostBlend(theme);
        int a = class_3532.method_15340((int) (255f * ALPHA * alpha), 1, 255);
        int bodyArgb = (a << 24) | ((int) (col[0] * 255) << 16) | ((int) (col[1] * 255) << 8) | (int) (col[2] * 255);

        // In the world pass nothing is drawn beyond CULL, and the halo and wash
        // only within FAR at quality 2 or higher.
        boolean world = AccessoryLayer.worldPass;
        // d2 is compared as a squared distance. 1600 is CULL² (40²) and 144 is FAR² (12²), so
        // these literals must follow those constants.
        if (world && d2 > 1600.0) return false;
        boolean full = world && quality >= 2 && d2 <= 144.0;
        // Glow is capped at 1.6, so the outer shell peaks at 0.14 × 1.6 ≈ 0.22 alpha.
        float g = Math.min(1.6f, glow) * alpha;
        float[] hue = lighten(theme, 0.25f);
        int shell1 = argbF(SHELL_A1 * g, hue);
        int shell2 = argbF(SHELL_A2 * g, hue);
        int wash = argbF(WASH_ALPHA * g, hue);

        // Only the outermost draw uses SCRATCH. The finally below frees it even when a draw
        // throws.
        boolean own = !scratchBusy;
        class_4587 ps = own ? SCRATCH : new class_4587();
        if (own) {
            scratchBusy = true;
            while (!ps.method_22911()) ps.method_22909();
        }
        // Probe data is recorded only in the world pass.
        var seen = world ? SEEN.computeIfAbsent(player.method_5628(), k -> new Seen()) : null;
        try {
            // Start from the caller's pose, flipped in X and Y.
            var top = ps.method_23760();
            // The caller's top entry is copied into the scratch stack, so nothing is pushed onto
            // the caller's stack or left on it.
            top.method_23761().set(stack.method_23760().method_23761());
            top.method_23762().set(stack.method_23760().method_23762());
            ps.method_22905(-1, -1, 1);

            // Pass 0: halo shells, pass 1: body, pass 2: wash.
            for (int pass = 0; pass < 3; pass++) {
                // The body pass always runs. Halo and wash run only when full.
                if (pass == 1 || full) {
                    class_4588 vc;
                    class_4588 vc2 = null;
                    if (pass == 1) {
                        vc = new Tint(consumers.getBuffer(class_1921.method_42600(skin)), bodyArgb);
                    } else {
                        var buf = consumers.getBuffer(class_1921.method_42600(WHITE));
                        vc = new Tint(buf, pass == 0 ? shell1 : wash);
                        // Both shells write through one buffer. vc2 is only set on the halo pass,
                        // which is the only pass that reads it.
                        vc2 = pass == 0 ? new Tint(buf, shell2) : null;
                    }
                    for (int side = -1; side <= 1; side += 2) {
                        clone(ps, rig, kind, side, now, st.wc, st.wd, age, departing, pass, vc, vc2, seen);
                    }
                }
            }
        } finally {
            if (own) scratchBusy = false;
        }
        draws++;
        if (seen != null) {
            seen.model = NAMES[kind];
            seen.texture = String.valueOf(skin);
            seen.klass = rig.model.getClass().getSimpleName();
            seen.modelObj = rig.model;
            seen.alpha = a / 255f;
            seen.tint = bodyArgb;
            seen.drawCount++;
            var pos = player.method_30950(delta);
            seen.wearer = new double[] { pos.field_1352, pos.field_1351, pos.field_1350,
                    class_3532.method_17821(delta, player.field_6220, player.field_6283) };
            seen.pose = player.method_18376().ordinal();
            seen.shellPeak = full ? Math.min(1f, Math.max(SHELL_A1, SHELL_A2) * g) : 0f;
            seen.washPeak = full ? Math.min(1f, WASH_ALPHA * g) : 0f;
        }
        return true;
    }

    // =====================================================================
    // Pure helpers.
    // =====================================================================

    /** The body colour: the theme mixed toward pale. Packed 0xRRGGBB in. */
    static float[] ghostBlend(int rgb) {
        float[] c = {((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
        // With the default theme, red goes 110/255 → halfway to 230/255 → ≈170/255. Results stay
        // in 0–1 because PALE does.
        for (int i = 0; i < 3; i++) c[i] += (PALE[i] - c[i]) * GHOST_BLEND;
        return c;
    }

    /** A colour pulled toward white by k. Packed 0xRRGGBB to floats. */
    static float[] lighten(int rgb, float k) {
        float[] c = {((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
        // k = 0.25 moves a channel of 0.4 to 0.55.
        for (int i = 0; i < 3; i++) c[i] += (1f - c[i]) * k;
        return c;
    }

    static int argbF(float a, float[] c) {
        // Alpha is cut down, not rounded: 0.14 × 255 = 35.7 → 35.
        return (class_3532.method_15340((int) (a * 255f), 1, 255) << 24)
                | ((int) (class_3532.method_15363(c[0], 0f, 1f) * 255) << 16)
                | ((int) (class_3532.method_15363(c[1], 0f, 1f) * 255) << 8)
                | (int) (class_3532.method_15363(c[2], 0f, 1f) * 255);
    }

    // =====================================================================
    // The clone: aim solve, animation, draw.
    // =====================================================================

    private static void clone(class_4587 ps, Rig rig, int kind, int side, double t,
            float wc, float wd, double age, boolean departing, int pass,
            class_4588 vc, class_4588 vc2, Seen seen) {
        class_572<?> mdl = rig.model;
        boolean right = side > 0;
        class_630 near = right ? mdl.field_3401 : mdl.field_27433;
        class_630 far = right ? mdl.field_27433 : mdl.field_3401;

        // Aim: place the near arm's tip at HAND, pointing along AIM.
        float cx = rig.armCx * (right ? -1 : 1);
        // The tip sits at (cx, 10) in arm pixels: 10.05 for a wide arm, ≈10.01 for slim, 10 for cx
        // 0.
        float tl = (float) Math.hypot(cx, 10.0);
        Vector3f h = new Vector3f(HAND.x * side, HAND.y, HAND.z);
        Vector3f d = new Vector3f(AIM.x * side, AIM.y, AIM.z).normalize();
        // This is where the shoulder must sit: the hand, backed off along the aim by the arm's
        // length (tl pixels, times K).
        Vector3f s0 = new Vector3f(h).sub(new Vector3f(d).mul(tl * K));
        float psi = PSI * side;
        // The shoulder pivot in scaled, splayed model space. Taking it away from s0 gives the
        // origin that puts the shoulder on s0.
        Vector3f piv = new Quaternionf().rotationY(psi)
                .transform(new Vector3f(near.field_3657, near.field_3656, near.field_3655).mul(K));
        Vector3f o = new Vector3f(s0).sub(piv);
        // The aim direction in the model's own (unsplayed) frame.
        Vector3f dLocal = new Quaternionf().rotationY(-psi).transform(new Vector3f(d));
        float[] aim = aim(dLocal, cx);

        float[] v = new float[11];
        anim(kind == ZOMBIE, side, t, wc, wd, v);

        float[] sh = {1, 1, 1, 0, 0, 0};
        showHide(age, departing, side, sh);
        if (seen != null && pass == 1) {
            seen.scaleMin = Math.min(seen.scaleMin, sh[1]);
            seen.scaleMax = Math.max(seen.scaleMax, sh[1]);
        }

        ps.method_22903();
        try {
            // Sway and show/hide scale about the hand, then place and splay the model.
            ps.method_46416(h.x / 16f, h.y / 16f, h.z / 16f);
            ps.method_22907(new Quaternionf().rotationZYX(v[2], v[1], v[0]));
            ps.method_22905(sh[0], sh[1], sh[2]);
            ps.method_46416(-h.x / 16f, -h.y / 16f, -h.z / 16f);
            ps.method_46416(sh[3] / 16f, sh[4] / 16f, sh[5] / 16f);
            ps.method_46416(o.x / 16f, o.y / 16f, o.z / 16f);
            ps.method_22907(new Quaternionf().rotationY(psi));
            ps.method_22905(K, K, K);

            // Reset to the default pose, then pose the parts.
            for (class_630 p : new class_630[]{mdl.field_3398, mdl.field_3394, mdl.field_3391,
                    mdl.field_3401, mdl.field_27433, mdl.field_3392, mdl.field_3397}) p.method_41923();
            mdl.field_3398.field_3654 = v[3]; mdl.field_3398.field_3675 = v[4]; mdl.field_3398.field_3674 = v[5];
            near.field_3654 = aim[0]; near.field_3675 = aim[1]; near.field_3674 = aim[2];
            far.field_3654 = v[6]; far.field_3675 = v[7]; far.field_3674 = v[8];
            mdl.field_3392.field_3654 = v[9];
            mdl.field_3397.field_3654 = v[10];

            // The overlay parts follow the parts beneath them.
            mdl.field_3394.method_17138(mdl.field_3398);
            if (rig.player != null) {
                class_591<?> pl = rig.player;
                pl.field_3483.method_17138(pl.field_3391);
                pl.field_3486.method_17138(pl.field_3401);
                pl.field_3484.method_17138(pl.field_27433);
                pl.field_3479.method_17138(pl.field_3392);
                pl.field_3482.method_17138(pl.field_3397);
            }

            if (pass == 0) {
                for (int s = 0; s < 2; s++) {
                    float k = s == 0 ? SHELL1 : SHELL2;
                    ps.method_22903();
                    // The shells scale about 8 pixels down the model, which is the middle of a
                    // humanoid running from head top (−8) to foot (24). They grow evenly above and
                    // below the figure, not away from its origin.
                    ps.method_46416(0.0f, 0.5f, 0.0f);
                    ps.method_22905(k, k, k);
                    ps.method_46416(0.0f, -0.5f, 0.0f);
                    mdl.method_2828(ps, s == 0 ? vc : vc2, 0xF000F0,
                            class_4608.field_21444, 1.0f, 1.0f, 1.0f, 1.0f);
                    ps.method_22909();
                    halos++;
                }
            } else {
                mdl.method_2828(ps, vc, 0xF000F0, class_4608.field_21444, 1.0f, 1.0f, 1.0f, 1.0f);
                if (pass == 2) washes++;
            }
            if (seen != null && pass == 1) {
                int i = side > 0 ? 1 : 0;
                ps.method_22903();
                near.method_22703(ps);
                // The probe points are read in arm or leg space: the arm tip, the head top 8
                // pixels up, and the foot 12 pixels down the leg. The midpoint is read at 8 pixels
                // in the model's own frame.
                var tip = AccessoryLayer.world(ps.method_23760().method_23761(), cx / 16f, 10.0f / 16f, 0f);
                ps.method_22909();
                ps.method_22903();
                mdl.field_3398.method_22703(ps);
                var top = AccessoryLayer.world(ps.method_23760().method_23761(), 0f, -8f / 16f, 0f);
                ps.method_22909();
                ps.method_22903();
                mdl.field_3392.method_22703(ps);
                var foot = AccessoryLayer.world(ps.method_23760().method_23761(), 0f, 12f / 16f, 0f);
                ps.method_22909();
                var mid = AccessoryLayer.world(ps.method_23760().method_23761(), 0f, 8f / 16f, 0f);
                seen.tips[i] = new double[]{tip.field_1352, tip.field_1351, tip.field_1350};
                seen.tops[i] = new double[]{top.field_1352, top.field_1351, top.field_1350};
                seen.feet[i] = new double[]{foot.field_1352, foot.field_1351, foot.field_1350};
                if (i == 0) seen.ctr0 = new double[]{mid.field_1352, mid.field_1351, mid.field_1350};
                else seen.ctr1 = new double[]{mid.field_1352, mid.field_1351, mid.field_1350};
                // Head top to foot of the side drawn last, which is the right side.
                seen.height = (float) top.method_1022(foot);
            }
        } finally {
            ps.method_22909();
        }
    }

    // =====================================================================
    // Aim solve.
    // =====================================================================

    /**
     * The arm rotation {x, y, z} that points an arm with tip offset
     * (cx, 10) along {@code d}. The exact pitch/roll solve is tried first, then
     * a looser fallback; each is checked by rotating the tip back, and if both
     * miss the arm stays at rest.
     */
    static float[] aim(Vector3f d, float cx) {
        float tl = (float) Math.hypot(cx, 10.0);
        // The exact solve: rotating the tip (cx, 10, 0) by pitch p about X leaves x alone and
        // gives z = 10·sin p, so p must make that equal tl·d.z. The arm then matches the aim in
        // length, so it works whenever |tl·d.z / 10| ≤ 1. Past that the asin argument is held at
        // ±1 and the check below fails.
        float p = (float) Math.asin(class_3532.method_15363(tl * d.z / 10.0f, -1.0f, 1.0f));
        // The roll turns the pitched tip's XY part, (cx, 10·cos p), onto the aim's XY part. Both
        // have length tl·√(1 − d.z²) when d is unit length, so the difference of the two angles is
        // the exact Z rotation.
        float r = (float) (Math.atan2(tl * d.y, tl * d.x) - Math.atan2(10.0 * Math.cos(p), cx));
        // The check uses a tolerance of 0.002 pixels, so it catches the clamped-pitch case.
        if (check(p, r, cx, new Vector3f(d).mul(tl))) return new float[]{p, 0f, r};
        float p2 = (float) Math.atan2(d.z, d.y);
        float r2 = (float) Math.asin(class_3532.method_15363(-d.x, -1.0f, 1.0f));
        // The fallback ignores the tip's lateral offset, so its tolerance is much looser: 0.30
        // pixels. If it also misses, the arm stays at rest.
        if (check(p2, r2, cx, new Vector3f(d).mul(tl), 0.30f)) return new float[]{p2, 0f, r2};
        return new float[]{0f, 0f, 0f};
    }

    /** Whether pitch p and roll r carry the tip (cx, 10, 0) to {@code want}. */
    private static boolean check(float p, float r, float cx, Vector3f want) { return check(p, r, cx, want, 0.002f); }

    private static boolean check(float p, float r, float cx, Vector3f want, float tol) {
        var got = new Vector3f(cx, 10.0f, 0.0f);
        new Quaternionf().rotationZYX(r, 0.0f, p).transform(got);
        return got.distance(want) <= tol;
    }

    // =====================================================================
    // Animation: three looping poses (idle, carry, dive), cross-blended by
    // wc/wd, plus a one-shot show/hide.
    // =====================================================================

    /** Smooth pulse over one cycle: 0 at the cycle's ends, 1 at its middle. */
    private static double bump(double x) {
        // Only the fraction matters. x = 0.25 gives 0.5² = 0.25, and x = 0.5 gives 1.
        x -= Math.floor(x);
        double s = 0.5 - 0.5 * Math.cos(TAU * x);
        return s * s;
    }

    /** Sine at k times the loop's rate, with the side phase and an offset. */
    private static double sw(double w, double t, double ph, double k, double off) {
        return Math.sin(k * w * t + ph + off);
    }

    /** The blended pose, in order: sway x,y,z, head(3), far arm(3), right leg, left leg. */
    static void anim(boolean zombie, int side, double t, float wc, float wd, float[] o) {
        float[] i = new float[11], c = new float[11], dv = new float[11];
        loop(0, zombie, side, t, i);
        loop(1, zombie, side, t, c);
        loop(2, zombie, side, t, dv);
        for (int k = 0; k < 11; k++) {
            // Idle blends toward carry by wc, then that result blends toward dive by wd. At wd = 1
            // the carry weight has no effect.
            float a = i[k] + (c[k] - i[k]) * wc;
            o[k] = a + (dv[k] - a) * wd;
        }
    }

    /** @param which 0 idle, 1 carry, 2 dive. @param side +1 right, -1 left. */
    private static void loop(int which, boolean zombie, int side, double t, float[] o) {
        double T = which == 0 ? IDLE_T : which == 1 ? CARRY_T : DIVE_T;
        double w = TAU / T;
        // The right spirit runs 0.55 rad ahead, so the two sides don't move in lockstep.
        double ph = side > 0 ? 0.55 : 0.0;
        // Carry and dive add a once-per-cycle tug; idle has none.
        double tugAt = (which == 1 ? 0.45 : 0.5);
        // The tug peaks when the cycle fraction equals tugAt. Shifting by 0.5 lines bump's
        // midpoint up with that point: carry peaks 45% into its cycle, dive halfway.
        double tug = which == 0 ? 0 : bump(t / T - tugAt + 0.5);
        // The two leg offsets differ by π: 2.2416 is π − 0.9. This keeps the legs half a cycle
        // apart. The dive pose writes 0 and π directly.
        double[] r = which == 0
                ? new double[]{0.10 + .04 * sw(w, t, ph, 1.0, 0.0), .04 * sw(w, t, ph, 1.0, 1.1),
                    side * (.04 + .03 * sw(w, t, ph, 1.0, .9)), -.05 + .04 * sw(w, t, ph, 2.0, .7),
                    .25 * side + .35 * sw(w, t, ph, 1.0, 2.0), .05 * sw(w, t, ph, 1.0, .3),
                    -.15 + .20 * sw(w, t, ph, 2.0, .3), 0, -side * 0.12,
                    0.12 + .18 * sw(w, t, ph, 1.0, -.90), 0.12 + .18 * sw(w, t, ph, 1.0, 2.241592653589793)}
                : which == 1
                ? new double[]{0.22 + .20 * tug + .04 * sw(w, t, ph, 1.0, 0.0), .06 * sw(w, t, ph, 1.0, 1.1),
                    side * (.05 + .05 * sw(w, t, ph, 1.0, .9)), -.15 - .10 * tug + .05 * sw(w, t, ph, 2.0, .7),
                    .25 * side + .25 * sw(w, t, ph, 1.0, 2.0), .06 * sw(w, t, ph, 1.0, .3),
                    -.90 - .60 * tug + .35 * sw(w, t, ph, 2.0, .3), 0, -side * 0.18,
                    0.40 + .30 * sw(w, t, ph, 1.0, -.90), 0.40 + .30 * sw(w, t, ph, 1.0, 2.241592653589793)}
                : new double[]{0.62 + .18 * tug + .05 * sw(w, t, ph, 1.0, 0.0), .05 * sw(w, t, ph, 1.0, 1.1),
                    side * (-.05 + .04 * sw(w, t, ph, 2.0, 0.0)), .25 + .06 * sw(w, t, ph, 2.0, .7),
                    .15 * side + .15 * sw(w, t, ph, 1.0, 2.0), .08 * sw(w, t, ph, 1.0, .3),
                    .50 + .30 * sw(w, t, ph, 2.0, .3), 0, -side * 0.30,
                    0.95 + .25 * sw(w, t, ph, 2.0, 0.0), 0.95 + .25 * sw(w, t, ph, 2.0, Math.PI)};
        // Zombies hold the far arm raised forward.
        if (zombie) r[6] = -1.45 + (which == 1 ? .08 * sw(w, t, ph, 2.0, 0.3)
                : which == 2 ? .90 : 0.0);
        for (int k = 0; k < 11; k++) o[k] = (float) r[k];
    }

    /** Piecewise-linear lookup in (u, value) keys, held at both ends. */
    private static double keys(double u, double[][] tab) {
        // Keys must be sorted by u and non-empty. A repeated u gives an instant step.
        if (u <= tab[0][0]) return tab[0][1];
        for (int k = 0; k + 1 < tab.length; k++)
            if (u <= tab[k + 1][0])
                return tab[k][1] + (tab[k + 1][1] - tab[k][1])
                        * (tab[k + 1][0] == tab[k][0] ? 0 : (u - tab[k][0]) / (tab[k + 1][0] - tab[k][0]));
        return tab[tab.length - 1][1];
    }

    /**
     * @param o receives {sx, sy, sz, tx, ty, tz}, +X the wearer's right. Not
     * leaving: a squash-and-stretch pop-in over SHOW_T. Leaving: a squash,
     * shrink and drift away over HIDE_T. Both hold at their end.
     */
    static void showHide(double age, boolean departing, int side, float[] o) {
        if (!departing) {
            double u = class_3532.method_15350(age / SHOW_T, 0.0, 1.0);
            // The pop-in lasts SHOW_T = 0.7 s. At u = 0.17 (≈0.12 s) it is wide and flat (1.5 by
            // 0.12). At 0.49 it is tall (0.8 by 1.35). It settles to 1 by the end.
            float sxz = (float) keys(u, new double[][]{{0, 0}, {.17, 1.5}, {.49, .8}, {.71, 1.08}, {1, 1}});
            float sy = (float) keys(u, new double[][]{{0, 0}, {.17, .12}, {.49, 1.35}, {.71, .94}, {1, 1}});
            o[0] = sxz; o[1] = sy; o[2] = sxz;
            o[3] = 0; o[4] = (float) keys(u, new double[][]{{0, 5}, {.49, -.8}, {1, 0}}); o[5] = 0;
            // At u = 0 every key is 0. A zero scale would collapse the matrix and make it
            // non-invertible, so 0.001 stands in.
            if (sxz <= 1.0e-3f) { o[2] = o[1] = o[0] = 0.001f; }
            return;
        }
        double u = class_3532.method_15350(age / HIDE_T, 0.0, 1.0);
        // Smoothstep of u. At u = 0.5, e = 0.5, so the drift is side·2.25, −2.75 and 1.5 pixels.
        double e = u * u * (3 - 2 * u);
        float sxz = (float) keys(u, new double[][]{{0, 1}, {.125, 1.06}, {.42, .9}, {1, 0}});
        float sy = (float) keys(u, new double[][]{{0, 1}, {.125, .94}, {.42, 1.3}, {1, 0}});
        o[0] = Math.max(1.0e-3f, sxz); o[1] = Math.max(1.0e-3f, sy); o[2] = Math.max(1.0e-3f, sxz);
        o[3] = (float) (side * 4.5 * e); o[4] = (float) (-5.5 * e); o[5] = (float) (3.0 * e);
    }

    // =====================================================================
    // Test seams.
    // =====================================================================

    /** Successful draws so far. */
    public static long drawsForTests() { return draws; }

    /** Wash passes rendered so far. */
    public static long washesForTests() { return washes; }

    /** Halo shells rendered so far. */
    public static long halosForTests() { return halos; }

    public static long failuresForTests() { return failures; }

    public static String lastForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        return s == null ? "none" : String.format(java.util.Locale.ROOT,
                "%s texture=%s class=%s alpha=%.2f tint=#%08X draws=%d height=%.3f",
                s.model, s.texture, s.klass, s.alpha, s.tint, s.drawCount, s.height);
    }

    /** player/zombie/skeleton/wither_skeleton. */
    public static String modelForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        return s == null ? "none" : s.model;
    }

    public static String textureForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        return s == null ? "none" : s.texture;
    }

    public static Object modelObjectForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        return s == null ? null : s.modelObj;
    }

    /** Simple class name of the model that drew. */
    public static String classForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        return s == null ? "none" : s.klass;
    }

    public static float alphaForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        return s == null ? -1f : s.alpha;
    }

    /** World-pass draws recorded for this entity. */
    public static int drawCountForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        return s == null ? 0 : s.drawCount;
    }

    /** Where the spirit's near arm ends. Side 0 left, 1 right. */
    public static double[] tipForTests(int entityId, int side) {
        Seen s = SEEN.get(entityId);
        return s == null ? null : s.tips[side];
    }

    /** Top of the spirit's head. */
    public static double[] topForTests(int entityId, int side) {
        Seen s = SEEN.get(entityId);
        return s == null ? null : s.tops[side];
    }

    public static double[] footForTests(int entityId, int side) {
        Seen s = SEEN.get(entityId);
        return s == null ? null : s.feet[side];
    }

    /** {outer shell height, distance between the two spirits' midpoints,
     *  shell peak alpha, wash peak alpha}, or null before both sides drew. */
    public static float[] glowStatsForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        if (s == null || s.ctr0 == null || s.ctr1 == null) return null;
        // The outer shell's height is the spirit height × 1.12.
        return new float[]{s.height * Math.max(SHELL1, SHELL2),
                (float) Math.sqrt(Math.pow(s.ctr0[0] - s.ctr1[0], 2) + Math.pow(s.ctr0[1] - s.ctr1[1], 2)
                        + Math.pow(s.ctr0[2] - s.ctr1[2], 2)), s.shellPeak, s.washPeak};
    }

    /** [x, y, z, bodyYaw, pose ordinal] of the wearer at the last draw. */
    public static double[] wearerForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        return s == null || s.wearer == null ? null
                : new double[]{s.wearer[0], s.wearer[1], s.wearer[2], s.wearer[3], s.pose};
    }

    /** The configured scale as a multiple of KBASE. */
    public static float scaleFactorForTests() { return K / KBASE; }

    public static float heightForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        return s == null ? -1f : s.height;
    }

    /** Smallest and largest vertical show/hide scale seen on the body pass. */
    public static float[] scaleRangeForTests(int entityId) {
        Seen s = SEEN.get(entityId);
        return s == null ? null : new float[]{s.scaleMin, s.scaleMax};
    }

    public static float[] constantsForTests() {
        return new float[]{KBASE, BASE_ALPHA, GHOST_BLEND,
                WASH_ALPHA, PSI, SHELL1, SHELL2, SHELL_A1, SHELL_A2, FAR, CULL, HAND.x, HAND.y, HAND.z, AIM.x, AIM.y, AIM.z};
    }

    public static void clearForTests() { SEEN.clear(); }
}
