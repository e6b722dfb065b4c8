package dev.prince.grimwake.dash.client;

import com.mojang.brigadier.arguments.FloatArgumentType;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * The camera kick for your own dashes:
 *
 * <ul>
 *   <li>the FOV opens while the dash runs and closes again when it stops,
 *   <li>a forward lean of the view shaped as a half-sine over the dash,
 *   <li>impact (a spring the size of the hit, pitch, yaw and roll, decaying) with a short
 *       FOV squeeze, and
 *   <li>the hit-stop: for a few ticks after an impact your own motion is damped.
 * </ul>
 *
 * Runs client-side, so the camera effects are smooth at the framerate, not the tick rate.
 */
public final class DashCamera {
    private DashCamera() {}

    static boolean enabled = true;
    static float strength = 1.0f;
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("grimwake-dashfx.properties");

    // impact spring: pitch/yaw/roll offsets that decay with the hit
    private static double shakeAt = -1e9;
    /**
     * Lengths start at 1 so the divisions in applyShake and hud never divide by zero before the
     * first effect. The -1e9 start times leave every effect long finished.
     */
    private static float shakeLen = 1, shakeAmp = 0;
    private static int shakeSign = 1;

    // FOV: widen during a dash, squeeze after an impact
    private static double widenAt = -1e9, squeezeAt = -1e9;
    private static float widenLen = 1, widenAmt = 0, squeezeAmt = 0;

    // screen-edge tint that fades out over its length
    private static double flashAt = -1e9;
    private static float flashLen = 1, flashAlpha = 0;
    private static int flashRgb = 0;

    // the dash's forward lean: a pitch arc over the dash
    private static double leanAt = -1e9;
    private static float leanAmt = 0, leanLen = 1;

    // hit-stop: client ticks left during which our own motion is damped
    private static int holdTicks;

    // Observation for tests: how many frames actually applied a shake / FOV kick.
    private static int shakesApplied = 0, fovApplied = 0;

    static void init() {
        // Load first, so the first frames already use the saved settings.
        load();
        ClientTickEvents.START_CLIENT_TICK.register(DashCamera::tick);
        HudRenderCallback.EVENT.register(DashCamera::hud);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ra) -> dispatcher.register(
                ClientCommandManager.literal("grimwake_camerakick")
                        .executes(c -> {
                            c.getSource().sendFeedback(class_2561.method_43470("Dash camera kick: "
                                    + (enabled ? "on" : "off") + ", strength " + strength
                                    + ". /grimwake_camerakick on | off | strength <0..2>"));
                            return 1;
                        })
                        .then(ClientCommandManager.literal("on").executes(c -> {
                            enabled = true; save();
                            c.getSource().sendFeedback(class_2561.method_43470("Dash camera kick on."));
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("off").executes(c -> {
                            enabled = false; save();
                            c.getSource().sendFeedback(class_2561.method_43470("Dash camera kick off."));
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("strength")
                                .then(ClientCommandManager.argument("value", FloatArgumentType.floatArg(0, 2))
                                        .executes(c -> {
                                            // floatArg limits input to 0..2, the same range load
                                            // clamps to.
                                            strength = FloatArgumentType.getFloat(c, "value");
                                            save();
                                            c.getSource().sendFeedback(class_2561.method_43470(
                                                    "Dash camera kick strength " + strength + "."));
                                            return 1;
                                        })))));
    }

    private static double now(float delta) {
        class_310 c = class_310.method_1551();
        // Times are in ticks plus the partial-tick delta, so effects move at framerate between
        // ticks. With no field_1687 every timestamp is 0.
        return c.field_1687 == null ? 0 : c.field_1687.method_8510() + delta;
    }

    /** Impact: shake spring scaled by power, FOV squeeze and flash. {@code freezeTicks} > 0 adds hit-stop. */
    static void impact(float power, int color, int freezeTicks) {
        double t = now(0);
        // do not restart a running spring for a weaker hit
        if (!(t - shakeAt < shakeLen * 0.4 && shakeAmp > power * 2.2f)) {
            shakeAt = t;
            // For power 1 this gives a 10-tick spring with an amplitude of 2.2 degrees before
            // scaling.
            shakeLen = 7 + 3 * power;
            shakeAmp = 2.2f * power;
            shakeSign = Math.random() < 0.5 ? -1 : 1;
        }
        // The squeeze, hit-stop and flash apply even when a stronger running spring was kept.
        squeezeAt = t;
        // Power is capped at 1.5, so the squeeze is at most 0.105, about 10.5% of FOV before the
        // user factor.
        squeezeAmt = 0.07f * Math.min(1.5f, power);
        // Max, so a shorter freeze never cuts a running hit-stop short, and freezeTicks <= 0
        // leaves it unchanged.
        holdTicks = Math.max(holdTicks, freezeTicks);
        // the flash brightens with the power of the hit, capped
        flash(color, 0.42f * Math.min(1.3f, power), 6);
    }

    /** Start: widen the FOV over the dash's length, and lean the view forward. */
    static void dash(int length, float widen, float lean, int color) {
        double t = now(0);
        widenAt = t; widenLen = length; widenAmt = widen;
        // The lean lasts half the dash but at least 4 ticks: length 20 gives 10 ticks, length 6
        // gives 4.
        leanAt = t; leanLen = Math.max(4, length * 0.5f); leanAmt = lean;
        // a short flash as the dash starts
        flash(color, 0.22f, 5);
    }

    /** Stop: shorten the widen so the FOV returns as the dash ends. */
    static void stopDash() {
        double t = now(0);
        // Setting the length to the elapsed time starts the 6-tick fall in fov right away. An
        // already finished widen is left alone.
        if (t - widenAt < widenLen) widenLen = (float) Math.max(0, t - widenAt);
    }

    /** Light touches: a small shake, no freeze. */
    static void bump(float power) {
        double t = now(0);
        // This window is 50% of the spring, where impact uses 40%, and it compares against the
        // impact factor 2.2, not 1.6.
        if (t - shakeAt < shakeLen * 0.5 && shakeAmp > power * 2.2f) return; // a stronger shake is still running
        shakeAt = t;
        shakeLen = 5 + 2 * power;
        shakeAmp = 1.6f * power;
        shakeSign = Math.random() < 0.5 ? -1 : 1;
    }

    /** Momentary screen-edge tint. */
    static void flash(int rgb, float alpha, int len) {
        double t = now(0);
        // never restart a live flash for a weaker one (mirrors the shake logic)
        if (t - flashAt < flashLen * 0.5 && flashAlpha > alpha) return;
        flashAt = t;
        flashLen = len;
        flashAlpha = alpha;
        flashRgb = rgb;
    }

    private static float scale() {
        class_310 c = class_310.method_1551();
        if (!enabled || c.field_1690 == null) return 0;
        // Returns 0 when disabled or without options, which makes applyShake return early.
        return strength * c.field_1690.method_42453().method_41753().floatValue();
    }

    /** Rotates the camera by the current shake and lean, scaled by the distortion setting. */
    public static void applyShake(class_4587 matrices, float tickDelta) {
        float s = scale();
        if (s <= 0) return;
        double t = now(tickDelta);
        float pitch = 0, yaw = 0, roll = 0;

        // two incommensurate sines per axis + a fast exponential jerk: reads as impact, not as a dial
        double k = (t - shakeAt) / shakeLen;
        if (k >= 0 && k < 1) {
            // Quadratic envelope that reaches zero exactly at the end of the spring.
            double env = (1 - k) * (1 - k);
            double ph = t - shakeAt;
            // The jerk ignores the envelope. At ph 0 with amplitude 2.2 it is -2.75 degrees and
            // falls by e every 1.4 ticks.
            pitch += (float) (-shakeAmp * 1.25 * Math.exp(-ph / 1.4));   // the immediate jerk
            pitch += (float) (shakeAmp * 0.55 * env * Math.sin(ph * 2.3));
            yaw += (float) (shakeAmp * 0.35 * env * Math.sin(ph * 2.9 + 1.7));
            roll += (float) (shakeSign * shakeAmp * 0.8 * env * Math.sin(ph * 1.9 + 0.6));
        }
        // a half-sine of pitch over the lean time
        double lk = (t - leanAt) / leanLen;
        // The lean peaks at lk 0.5, the middle of the lean time.
        if (lk >= 0 && lk < 1) pitch += (float) (leanAmt * Math.sin(Math.PI * lk));

        // Idle frames push no rotations and are not counted.
        if (pitch == 0 && yaw == 0 && roll == 0) return;
        pitch *= s; yaw *= s; roll *= s; shakesApplied++;   // counted only once real motion applies
        // Rotation order matters: roll, then pitch, then yaw. Reordering changes the combined
        // tilt.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
    }

    /** FOV kick: widen while dashing, a smooth pull-in after impact. */
    public static double fov(double fov, float tickDelta) {
        class_310 c = class_310.method_1551();
        if (!enabled || c.field_1690 == null) return fov;
        float fx = c.field_1690.method_42454().method_41753().floatValue() * strength;
        if (fx <= 0) return fov;
        double t = now(tickDelta);
        double f = 0;

        double w = t - widenAt;
        if (w >= 0 && w < widenLen + 6) {
            // A 2-tick rise, a hold until widenLen, then a 6-tick fall. The +6 in the window
            // matches that fall.
            double rise = w < 2 ? DashDraw.smooth(w / 2) : w < widenLen ? 1 : 1 - DashDraw.smooth((w - widenLen) / 6);
            f += widenAmt * rise;
        }
        double sq = t - squeezeAt;
        if (sq >= 0 && sq < 7) {
            // Linear pull-in over the first tick, then release over 6 ticks, which fills the
            // 7-tick window.
            double pull = sq < 1 ? sq : 1 - DashDraw.smooth((sq - 1) / 6);
            f -= squeezeAmt * pull;
        }
        if (f == 0) return fov;
        fovApplied++;   // counted only once it actually changes
        // Multiplicative: f 0.1 with fx 1 turns an FOV of 70 into 77.
        return fov * (1 + f * fx);
    }

    /** Hit-stop: while ticks remain, our own motion is damped. */
    private static void tick(class_310 c) {
        // Hit-stop ticks only count down while field_1724 exists. When disabled they still run
        // out, with no damping.
        if (holdTicks <= 0 || c.field_1724 == null) return;
        holdTicks--;
        if (enabled) {
            // keep 8% of horizontal speed; upward speed is damped too, falling is left alone
            c.field_1724.method_18799(c.field_1724.method_18798().method_18805(0.08,
                    c.field_1724.method_18798().field_1351 > 0 ? 0.08 : 1.0, 0.08));
        }
    }

    /** The flash: a translucent tint at the screen edges, alpha easing out as the timer runs down. */
    private static void hud(class_332 ctx, float tickDelta) {
        double t = now(tickDelta);
        double k = (t - flashAt) / flashLen;
        if (k < 0 || k >= 1) return;
        class_310 c = class_310.method_1551();
        if (c.field_1690 == null || c.field_1690.field_1842) return;
        // Quadratic ease-out: at half the flash length alpha is a quarter.
        float aNow = flashAlpha * (float) (1 - k) * (float) (1 - k);   // ease out
        // Near-invisible frames are skipped entirely.
        if (aNow < 0.01f) return;
        int w = ctx.method_51421(), h = ctx.method_51443();
        // 16% of the shorter side, at least 8 px: a 1080-high screen gives 172.
        int bw = Math.max(8, (int) (Math.min(w, h) * 0.16));           // edge band thickness
        // Alpha goes in the top byte. none is the same hue at alpha 0, so the gradient fades
        // without darkening.
        int full = ((int) (aNow * 255) << 24) | (flashRgb & 0xFFFFFF);
        int none = flashRgb & 0xFFFFFF;
        // top and bottom: full-width gradients, opaque at the edge, transparent inward
        ctx.method_25296(0, 0, w, bw, full, none);          // top
        ctx.method_25296(0, h - bw, w, h, none, full);      // bottom
        // the side bands, drawn between the top/bottom bands so they do not overlap them,
        // stepped into strips with a quadratic falloff toward the centre
        int bands = 10;
        for (int i = 0; i < bands; i++) {
            float tt = 1f - (i / (float) bands);                       // 1 at left/right edge -> 0 inward
            int col = ((int) (aNow * tt * tt * 255) << 24) | (flashRgb & 0xFFFFFF); // quadratic falloff
            // Integer division splits bw into 10 adjacent strips from 0 to bw with no gaps.
            int x0 = i * bw / bands, x1 = (i + 1) * bw / bands;
            ctx.method_25294(x0, bw, x1, h - bw, col);              // left band
            ctx.method_25294(w - x1, bw, w - x0, h - bw, col);      // right band (mirrored)
        }
    }

    private static void load() {
        try {
            if (!Files.exists(FILE)) return;
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(FILE)) { p.load(r); }
            // Any value but "false", case-insensitive, means enabled. A bad number throws and
            // resets both settings to their defaults.
            enabled = !"false".equalsIgnoreCase(p.getProperty("camera_kick", "true"));
            strength = class_3532.method_15363(
                    Float.parseFloat(p.getProperty("strength", "1")), 0f, 2f);
        } catch (IOException | RuntimeException ignored) {
            enabled = true; strength = 1f;
        }
    }

    private static void save() {
        try {
            Properties p = new Properties();
            p.setProperty("camera_kick", String.valueOf(enabled));
            p.setProperty("strength", String.valueOf(strength));
            // The directory is created before writing. A failed write leaves the setting only in
            // memory.
            Files.createDirectories(FILE.getParent());
            try (Writer w = Files.newBufferedWriter(FILE)) {
                p.store(w, "Grimwake dash camera: the kick, zoom and hit-stop of your own dashes "
                        + "(Pyre Rush, Boar Charge)");
            }
        } catch (IOException ignored) {}
    }

    /** Test accessors: how many frames the shake / FOV kick actually changed a value. */
    public static int shakesForTests() { return shakesApplied; }
    public static int fovForTests() { return fovApplied; }
    /** Test accessor: is the impact shake spring currently running? */
    public static boolean kickingForTests() {
        double t = now(0);
        return t - shakeAt >= 0 && t - shakeAt < shakeLen;
    }
}
