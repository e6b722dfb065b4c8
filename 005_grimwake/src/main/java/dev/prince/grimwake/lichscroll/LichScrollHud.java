package dev.prince.grimwake.lichscroll;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1306;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

/**
 * The lich scroll, drawn as a client HUD: bottom-left, scaled 0.6, from baked page textures.
 * The scroll cracks its seal, unrolls, holds a verdict and rolls shut again as the server
 * snapshot changes. Failures inside the draw end this HUD's frame only and are counted.
 */
public final class LichScrollHud implements ClientModInitializer {
    // ----- Layout -----
    static final float SCALE = 0.6f;
    static final int W = 170, H = 82;
    static final int X0 = 6, MARGIN = 6;
    static final int M = 12;
    static final int TW = 388, TH = 212;         // full base page units
    /**
     * The glow layer is baked at the page's drawn size, half of TW by TH.
     */
    static final int LW = TW / 2;                // the glow layer's texture size
    static final int LH = 106;
    static final int RW = 12, ROLL_TY = -3, ROLL_H = 88;
    /**
     * SEALED_R is the right edge reported while the scroll is sealed.
     */
    static final int SEAL_D = 18, SEAL_X = X0, SEAL_Y = 41, SEALED_R = 15;
    static final float FADE_MIN = 0.2f, FADE_OUT_TICKS = 8f, FADE_IN_TICKS = 40f;

    // Per-theme tables, indexed by the snapshot's theme byte.
    static final String[] KEY = {"lich", "sinner", "frost", "plague", "blood", "void", "greed"};
    static final String[] MODE = {"LICH", "SINNER", "FROSTFIRE", "PLAGUE", "BLOODFIRE", "VOID", "GILDFIRE"};
    static final String[] SIN = {"PRIDE", "ENVY", "SLOTH", "GLUTTONY", "WRATH", "LUST", "GREED"};
    static final int[] ACC_H = {0x6EE1B9, 0x86F04E, 0xA9C6EE, 0xD2E23E, 0xFF5638, 0xB878FF, 0xF6BE44};
    static final int[] ACC_I = {0x6EE1B9, 0x78F046, 0x8EB8F0, 0xCDE13C, 0xE0181C, 0xA050FF, 0xF6BE44};
    static final int[] WARN = {0xF2CC6A, 0xC060F0, 0xD8C8A0, 0xE0782C, 0xFFB43C, 0xFF7AA8, 0x4AD8A6};
    static final int SILVER_H = 0xCED2E0, SILVER_I = 0xDEDEDA;
    static final int INK_H = 0x281C16, INK_I = 0x1A1614;
    static final String GREAT_FOE = "200+ HP FOE";
    static final String GREAT_FOE_SHORT = "200+HP FOE";
    // Seal scale per tick of the LAND phase.
    static final float[] LAND = {1.6f, 1.35f, 1.15f, 1.0f};

    // The latest server snapshot.
    static volatile LichScrollData.Snap snap;
    /**
     * Replaced every tick the view is live; OPEN replaces it with a frozen copy on entering HOLD.
     */
    static LichScrollData.View shown; // last live view, kept for the verdict hold

    enum Phase { SEALED, CRACK, UNROLL, OPEN, HOLD, ROLL, LAND }
    static Phase phase = Phase.SEALED;
    static int t;          // ticks in the current phase (eases read (t + partial) / ticks)
    static int word;       // 0 none, 1 BOUND, 2 SHATTERED
    static float pFrom;    // the reveal fraction the current unroll or roll starts from
    static float fade = 1f, fadePrev = 1f;
    static boolean first = true; // the first snapshot of a session may open the scroll at once
    static int firstTicks;               // ticks spent waiting on the first snapshot
    static long frames, failures, flashes;
    static String rows = "", hidden = "no packet yet", texKey = "", foeLine = "";
    static double[] layout = new double[13]; // at the last draw, for the tests
    static float drawnAlpha = 1f;

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(LichScrollData.PACKET, (client, handler, buf, sender) -> {
            LichScrollData.Snap n;
            // A malformed packet is dropped and the previous snapshot stays.
            try { n = LichScrollData.Snap.read(buf); } catch (RuntimeException e) { return; }
            client.execute(() -> accept(client, n)); // handled on the client thread
        });
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> reset());
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(LichScrollHud::tick);
        HudRenderCallback.EVENT.register((ctx, delta) -> {
            try {
                draw(ctx, delta);
            } catch (RuntimeException | LinkageError e) {
                // Only the first failure is printed; every failure is counted.
                if (failures++ == 0) System.err.println("[Grimwake lich scroll] the scroll could not be drawn: " + e);
            } finally {
                // Whatever the draw left on the blend state or shader color, put it back for the next HUD layer.
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
        });
    }

    /** Clears all scroll state on join and disconnect. */
    static void reset() {
        snap = null;
        shown = null;
        phase = Phase.SEALED;
        t = 0;
        word = 0;
        first = true;
        firstTicks = 0;
        fadePrev = 1f;
        fade = 1f;
        hidden = "no packet yet";
    }

    static void accept(class_310 mc, LichScrollData.Snap n) {
        snap = n;
    }

    static LichScrollData.View view(class_310 mc) {
        return LichScrollData.view();
    }

    static void go(Phase p) {
        phase = p;
        t = 0;
        // The log is cut back to its last 64 letters.
        seen.append(p.name().charAt(0)); // the last 64 phase letters, for the tests
        if (seen.length() > 64) seen.delete(0, seen.length() - 64);
    }

    static void tick(class_310 mc) {
        // With no world or while paused, phase, t and fade stand still.
        if (mc.field_1687 == null || mc.method_1493()) return;
        LichScrollData.Snap s = snap;
        // fadePrev keeps the previous tick's value so the draw can interpolate between the two
        // with the partial tick.
        fadePrev = fade;
        if (s == null || !s.lich()) {
            phase = Phase.SEALED;
            t = 0;
            // A missing or non-lich snapshot goes straight to sealed and fully opaque, with no
            // fade and no LAND phase.
            fadePrev = fade = 1f;
            return;
        }
        float target = s.fade() && s.combat() ? FADE_MIN : 1f;
        // Fades out by 0.1 a tick and back in by 0.02 a tick.
        fade = fade > target ? Math.max(target, fade - 0.1f) : Math.min(target, fade + 0.02f);
        LichScrollData.View v = view(mc);
        if (v.live()) shown = v;
        boolean want = v.live() && !s.sealed();
        if (first) {
            if (want && phase == Phase.SEALED) { // joining while the scroll is already open: no unroll
                first = false;
                phase = Phase.OPEN;
                t = 0;
                return;
            }
            // The open-at-once path stays armed until a trial packet has arrived or firstTicks
            // passes 40.
            if (LichScrollData.trialPackets() > 0 || ++firstTicks > 40) first = false;
        }
        // t is bumped before the switch, so a phase sees t = 1 on its first tick; "t >= 5" gives
        // CRACK five ticks, and UNROLL and ROLL twelve.
        t++;
        switch (phase) {
            case SEALED -> { if (want) go(Phase.CRACK); }
            // LAND lasts LAND.length ticks, one seal scale each, then cracks open again if the
            // scroll is still wanted.
            case LAND -> { if (t >= LAND.length) go(want ? Phase.CRACK : Phase.SEALED); }
            case CRACK -> {
                if (!want) { go(Phase.SEALED); break; }
                if (t >= 5) { pFrom = 0f; go(Phase.UNROLL); }
            }
            case UNROLL -> {
                // p(0f) must be read before go() resets the phase and t, so the roll starts from
                // the reveal reached so far instead of jumping.
                if (!want) { pFrom = p(0f); go(Phase.ROLL); break; }
                if (t >= 12) go(Phase.OPEN);
            }
            case OPEN -> {
                if (!want) {
                    if (v.live() || s.sealed()) { pFrom = 1f; go(Phase.ROLL); break; } // closed without a verdict
                    // The view ended: hold the page open on its verdict.
                    int r = v.result();
                    // Results 1 to 4 show BOUND and -1 shows SHATTERED; any other result holds the
                    // page with no word, and the clock shows instead.
                    word = r >= 1 && r <= 4 ? 1 : r == -1 ? 2 : 0;
                    if (shown != null) { // freeze the last live counts with the final result applied
                        // Result 1 fills the kills to the goal and result 3 marks the great kill;
                        // otherwise the larger of the frozen and final counts is kept.
                        shown = new LichScrollData.View(shown.state(), shown.left(), shown.full(),
                                r == 1 ? shown.goal() : Math.max(shown.kills(), v.kills()), shown.goal(),
                                shown.area(), r == 3 ? 1 : Math.max(shown.great(), v.great()), r, shown.source());
                    }
                    go(Phase.HOLD);
                }
            }
            case HOLD -> {
                if (want) { go(Phase.OPEN); break; }
                // The verdict stays up for 30 ticks unless the scroll is sealed first.
                if (t < 30 && !s.sealed()) break;
                pFrom = 1f; go(Phase.ROLL);
            }
            case ROLL -> {
                // Same order as the unroll reversal: p(0f) read after go() would take its value
                // from the new phase and restart from the wrong point.
                if (want) { pFrom = p(0f); go(Phase.UNROLL); break; }    // reopening unrolls from where the roll is
                if (t >= 12) go(Phase.LAND);
            }
        }
    }

    /**
     * Inputs are clamped because t + partial can pass the phase length; easeOut(0.5) is 0.875 and
     * easeInOut(0.5) is 0.5.
     */
    static float easeOut(float x) { x = class_3532.method_15363(x, 0f, 1f); return 1f - (1f - x) * (1f - x) * (1f - x); }
    static float easeInOut(float x) { x = class_3532.method_15363(x, 0f, 1f); return 3f * x * x - 2f * x * x * x; }

    /** How far the scroll is open, 0 sealed .. 1 open. Pure from (phase, t, partial). */
    static float p(float delta) {
        return switch (phase) {
            case SEALED, CRACK -> 0f;
            // Both eases run over 12 ticks and start at pFrom, so a reversal mid-animation keeps
            // the reveal continuous.
            case UNROLL -> pFrom + (1f - pFrom) * easeOut((t + delta) / 12f);
            case OPEN, HOLD -> 1f;
            case ROLL -> pFrom * (1f - easeInOut((t + delta) / 12f));
            case LAND -> 0f;
        };
    }

    // Texture ids by page name, created on first use.
    static final Map<String, class_2960> TEX = new HashMap<>();
    static final int TX = 10;
    static final int SEP_Y = 26;
    static final int TITLE_Y = 29;
    static final int ROW_Y = 40;
    static final int COL_X = 76;

    static class_2960 tex(class_310 mc, String name) {
        class_2960 id = TEX.get(name);
        if (id == null) {
            id = new class_2960("grimwake_reborn", "textures/gui/lichscroll/page/" + name + ".png");
            // The id is cached before the filter is set, so a failed filter call is not retried on
            // later frames.
            TEX.put(name, id);
            try {
                mc.method_1531().method_4619(id).method_4527(true, false); // linear filtering: the layers are scaled
            } catch (RuntimeException e) { /* the blit still draws, unsmoothed */ }
        }
        return id;
    }

    record Ink(int text, int dim, int hot, int warn, int empty, boolean shadow) {}

    /** Text colors for the theme, for the ink or default palette on a light or dark page. */
    static Ink ink(int th, boolean inkTheme, boolean light) {
        int acc = (inkTheme ? ACC_I : ACC_H)[th];
        // Light pages: dark ink, accents darkened toward black, no shadow.
        if (light) return new Ink(inkTheme ? INK_I : INK_H, 0x6E5C4A, mix(acc, 0, 0.50f),
                mix(WARN[th], 0, 0.45f), 0x9C8C70, false);
        int silver = inkTheme ? SILVER_I : SILVER_H;
        // Dark pages: silver text, accents lightened toward white, shadowed.
        return new Ink(silver, mix(silver, 0, 0.4f), mix(acc, 0xFFFFFF, inkTheme ? 0.25f : 0.45f), WARN[th], 0x24202A, true);
    }

    /** Linear blend of two RGB colors, k = 0 gives a, k = 1 gives b. */
    static int mix(int a, int b, float k) {
        // Channels are truncated, not rounded: mix(0xFF5638, 0, 0.5) gives 0x7F2B1C. Any alpha
        // byte in a or b is ignored.
        int r = (int) (((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
        int g = (int) (((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
        int bl = (int) ((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /** Units to raise the scroll so it clears the vanilla health rows when the space left of the hotbar is too narrow. */
    static int liftUnits(class_310 mc, int sw, int sh) {
        // The hotbar's half width is 91, so this is the space left of it; sw 480 gives 149.
        double limit = sw / 2.0 - 91;
        if (mc.field_1724 != null && !mc.field_1724.method_6079().method_7960() && mc.field_1724.method_6068() == class_1306.field_6183) limit -= 29;
        // At or above this width the scroll keeps its normal height.
        if (110.00000762939453 <= limit) return 0;
        int rows = 1;
        if (mc.field_1724 != null) {
            // The sum divided by 20, rounded up, at least 1: a sum of 40 gives 2 rows. rowH is
            // then 10, is 11 for one row, and stays at 3 from 9 rows on.
            rows = Math.max(1, class_3532.method_15386((mc.field_1724.method_6063() + mc.field_1724.method_6067()) / 2f / 10f));
        }
        int rowH = Math.max(10 - (rows - 2), 3);
        double bottom = sh - 39 - (rows - 1) * rowH - 10 - 2; // top of the vanilla health rows
        // Converted to scaled units, less the margin: sh 240 with one row gives bottom 189, a gap
        // of 51, ceil(51 / 0.6) = 85, so a lift of 79.
        return Math.max(0, (int) Math.ceil((sh - bottom) / SCALE) - MARGIN);
    }

    static void draw(class_332 ctx, float delta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (mc.field_1690.field_1842) {
            hidden = "hud hidden"; // F1 hides every hud
            return;
        }
        LichScrollData.Snap s = snap;
        if (s == null) {
            hidden = "no packet yet";
            return;
        }
        if (!s.lich()) {
            hidden = "not a lich";
            return;
        }
        hidden = "";
        // Themes outside 0..6 fall back to 0, so every seven-entry per-theme table indexes in
        // range.
        int th = s.theme() >= 0 && s.theme() <= 6 ? s.theme() : 0;
        boolean inkTheme = s.ink() == 1;
        boolean light = s.look() == 1;
        String key = (inkTheme ? "i_" : "h_") + KEY[th] + "_" + (light ? "light" : "dark");
        texKey = key;
        Ink P = ink(th, inkTheme, light);
        LichScrollData.View v = view(mc);
        float p = p(delta);
        long now = mc.field_1687.method_8510();
        float time = now + delta;
        float fa = class_3532.method_16439(delta, fadePrev, fade);
        // In the last minute a faded, open scroll flashes back toward full alpha at the start of every 100 ticks.
        boolean lastMinute = v.state() == 1 && v.left() <= 60;
        if (lastMinute && fa < 0.9f && p > 0.5f) {
            // Within each 100-tick window, the first 14 ticks follow half a sine, peaking at alpha
            // 0.9 at tick 7.
            float ph = now % 100 + delta;
            if (ph < 14f) {
                float b = class_3532.method_15374((float) Math.PI * ph / 14f); // positive half of a sine
                fa = Math.max(fa, 0.9f * b);
                if (ph < 1f) flashes++;                        // counted once per flash
            }
        }
        drawnAlpha = fa;

        int sw = ctx.method_51421(), sh = ctx.method_51443();
        // Screen height in the 0.6-scaled units the pose works in; y0 puts the scroll's bottom
        // MARGIN above the screen bottom, raised by lift.
        int screenH = (int) (sh / SCALE);
        int lift = liftUnits(mc, sw, sh);
        int y0 = screenH - MARGIN - H - lift;

        class_4587 ms = ctx.method_51448();
        int right;
        ms.method_22903();
        ms.method_22905(SCALE, SCALE, 1f);
        ms.method_46416(X0, y0, 0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            // Below 2% open the sealed roll is drawn; this covers SEALED, CRACK, LAND and the last
            // frames of a roll.
            if (p < 0.02f) {
                sealed(ctx, mc, key, inkTheme, th, s, v, time, fa);
                right = SEALED_R;
                rows = "";
            } else {
                open(ctx, mc, key, P, th, v, p, y0, time, fa, lastMinute);
                right = W;
            }
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            ms.method_22909();
        }
        frames++;
        double gui = mc.method_22683().method_4495();
        // Order read by the tests: scale, GUI scale, left, top, right of what was drawn, bottom,
        // lift, p, right when fully open, hotbar space, sw, sh, sealed right edge.
        layout = new double[] {SCALE, gui, X0 * SCALE, y0 * SCALE,
                (X0 + right) * SCALE, (y0 + H) * SCALE, lift, p,
                (X0 + W) * SCALE, sw / 2.0 - 91, sw, sh, (SEAL_X + SEALED_R) * SCALE};
    }

    /** An additive texture layer, brightness k. */
    static void add(class_332 ctx, class_2960 id, int x, int y, int w, int h, float u, float v, int rw, int rh, int tw, int th, float k) {
        RenderSystem.blendFunc(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE);
        RenderSystem.setShaderColor(k, k, k, 1f);
        ctx.method_25293(id, x, y, w, h, u, v, rw, rh, tw, th);
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** A normally blended texture layer at alpha a. */
    static void body(class_332 ctx, class_2960 id, int x, int y, int w, int h, float u, float v, int rw, int rh, int tw, int th, float a) {
        RenderSystem.setShaderColor(1f, 1f, 1f, a);
        ctx.method_25293(id, x, y, w, h, u, v, rw, rh, tw, th);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** The rolled-up scroll with its wax seal; while cracking, the seal halves split apart and fade. */
    static void sealed(class_332 ctx, class_310 mc, String key, boolean inkTheme, int th, LichScrollData.Snap s, LichScrollData.View v, float time, float fa) {
        body(ctx, tex(mc, "roll_" + key), 0, ROLL_TY, RW, ROLL_H, 0, 0, RW * 2, ROLL_H * 2, RW * 2, ROLL_H * 2, fa);

        String sk = (inkTheme ? "i_" : "h_") + KEY[th];
        class_2960 seal = tex(mc, "seal_" + sk);
        class_2960 glow = tex(mc, "seal_" + sk + "_l");
        class_4587 ms = ctx.method_51448();
        int d = SEAL_D, half = d / 2;
        if (phase == Phase.CRACK) {
            float k = class_3532.method_15363((t + mc.method_1488()) / 5f, 0f, 1f);
            // The halves stay opaque for the first 60% of the crack, then fade linearly to zero at
            // k = 1.
            float fade = k < 0.6f ? 1f : 1f - (k - 0.6f) / 0.4f;
            float a = fade * fa;
            ms.method_22903();
            // The left half slides 3 units left; both halves drop k * k * 4, reaching 4 units at
            // the end.
            ms.method_46416(SEAL_X - half - k * 3f, SEAL_Y - half + k * k * 4f, 0f);
            // The seal texture is twice the drawn size; the left half samples u 0 to d, the right
            // half u d to 2d.
            body(ctx, seal, 0, 0, half, d, 0, 0, d, d * 2, d * 2, d * 2, a); // left half
            ms.method_22909();
            ms.method_22903();

            // The right half starts at the seal centre, beside the left half, and slides 3 units
            // right.
            ms.method_46416(SEAL_X - k * -3f, SEAL_Y - half + k * k * 4f, 0f);
            body(ctx, seal, 0, 0, half, d, d, 0, d, d * 2, d * 2, d * 2, a); // right half
            ms.method_22909();
            // The glow fades from 1.4 to 0 across the crack.
            add(ctx, glow, SEAL_X - half, SEAL_Y - half, d, d, 0, 0, d * 2, d * 2, d * 2, d * 2, (1f - k) * 1.4f * fa);
            return;
        }
        float press = phase == Phase.LAND ? LAND[Math.min(LAND.length - 1, t)] : 1f;
        // Alpha follows the press: scales 1.6, 1.35, 1.15 and 1.0 give 0.46, 0.685, 0.865 and 1
        // before fa.
        float a = (press > 1f ? 1f - (press - 1f) * 0.9f : 1f) * fa;
        ms.method_22903();
        // Moving to the seal centre, scaling, then moving back by half keeps the press centred on
        // SEAL_X, SEAL_Y.
        ms.method_46416(SEAL_X, SEAL_Y, 0f);
        ms.method_22905(press, press, 1f);
        ms.method_46416(-half, -half, 0f);
        // The seal glow pulses faster and brighter while a live view is sealed.
        boolean busy = v.live() && s.sealed();
        // Busy, the glow swings 0.30 to 1.20 with a period of about 39 ticks; idle, 0.12 to 0.48
        // over about 90.
        float breath = busy ? 0.75f + 0.45f * class_3532.method_15374(time / 20f * 3.2f) : 0.3f + 0.18f * class_3532.method_15374(time / 20f * 1.4f);
        add(ctx, glow, 0, 0, d, d, 0, 0, d * 2, d * 2, d * 2, d * 2, breath * fa);
        body(ctx, seal, 0, 0, d, d, 0, 0, d * 2, d * 2, d * 2, d * 2, a);
        ms.method_22909();
    }

    /** The page, revealed up to the unrolled edge, with the text clipped to the visible part. */
    static void open(class_332 ctx, class_310 mc, String key, Ink P, int th, LichScrollData.View v, float p, int y0, float time, float fa, boolean lastMinute) {
        float e = (float) SEAL_X + 164f * p;
        boolean full = p >= 0.999f;
        // Revealed width in page units: e = 6 + 164p reaches W = 170 at p = 1; at p = 0.5 e is 88
        // and vis is 100. Once full, the whole 194-unit page is shown.
        int vis = full ? TW / 2 : Math.max(1, Math.round(e) + RW);
        // The base page is baked at twice its drawn size, so 388 by 212 texels are drawn into 194
        // by 106 units.
        body(ctx, tex(mc, "page_" + key), -RW, -RW, vis, LH, 0, 0, vis * 2, TH, TW, TH, fa);

        // The page's glow layer breathes slowly.
        float breath = 0.82f + 0.18f * class_3532.method_15374(time / 64f * 6.2832f);
        // The glow layer is baked at drawn size, so its source span equals vis.
        add(ctx, tex(mc, "page_" + key + "_l"), -RW, -RW, vis, LH, 0, 0, vis, LH, LW, LH, breath * fa);

        // Scissor in screen pixels over the part of the page already unrolled.
        int s0 = (int) Math.floor(X0 * SCALE), t0 = (int) Math.floor((y0 - 2) * SCALE);
        // The right edge trails the moving edge by 6 units until fully open, so text never shows
        // beneath the roll.
        int s1 = (int) Math.floor((X0 + e - (full ? 0f : 6f)) * SCALE), t1 = (int) Math.ceil((y0 + H) * SCALE);
        // Early in the unroll the rectangle is empty and the content is skipped.
        if (s1 > s0) {
            ctx.method_51452();
            ctx.method_44379(s0, t0, s1, t1);
            try {
                content(ctx, mc.field_1772, P, th, v, time, fa, lastMinute);
                embers(ctx, P, time, fa);
                ctx.method_51452();
            } finally {
                ctx.method_44380();
            }
        }
        // The roll at the moving edge fades out as the page nears fully open.
        float ra = class_3532.method_15363((1f - p) / 0.12f, 0f, 1f) * fa;
        if (ra > 0.01f) body(ctx, tex(mc, "roll_" + key), Math.round(e - 6f), ROLL_TY, RW, ROLL_H, 0, 0, RW * 2, ROLL_H * 2, RW * 2, ROLL_H * 2, ra);
    }

    /** Four one-pixel embers rising off the top of the page. */
    static void embers(class_332 ctx, Ink P, float time, float fa) {
        for (int i = 0; i < 4; i++) {
            float per = 36f + i * 5f;
            float ph = (time + i * 11f) / per; int cyc = (int) Math.floor(ph); float u = ph - cyc;
            // Each cycle picks a new column from the cycle number; the four periods are 36, 41, 46
            // and 51 ticks.
            int x = 14 + Math.floorMod(cyc * 53 + i * 37, 140); // 14..153
            // An ember rises 11 units, from y 3 to -8, while its alpha falls from 200 as (1 - u)
            // squared.
            float y = 3f - u * 11f;
            float dx = class_3532.method_15374(time / 9f + i) * 1.5f * u;
            int a = (int) (200f * (1f - u) * (1f - u) * fa);
            // At full fade alpha this skips the last part of the rise, once u passes about 0.83.
            if (a < 6) continue;
            int col = (a << 24) | (mix(P.hot(), 0xFFFFFF, 0.3f) & 0xFFFFFF);
            int px = Math.round(x + dx), py = Math.round(y);
            ctx.method_25294(px, py, px + 1, py + 1, col);
        }
    }

    // Seconds as m:ss; 252 reads 4:12, negatives read 0:00.
    static String clock(int secs) {
        secs = Math.max(0, secs);
        return secs / 60 + ":" + (secs % 60 < 10 ? "0" : "") + secs % 60;
    }

    /** Shadowed text on dark pages, flat text on light ones. */
    static void text(class_332 ctx, class_327 f, Ink P, String s, int x, int y, int rgb, float a) {
        if (P.shadow()) ctx.method_25303(f, s, x, y, argb(rgb, a));
        else ctx.method_51433(f, s, x, y, argb(rgb, a), false);
    }

    /** A small diamond row marker. */
    static void bullet(class_332 ctx, int x, int y, int col) {
        ctx.method_25294(x + 1, y + 1, x + 2, y + 2, col);
        ctx.method_25294(x, y + 2, x + 3, y + 4, col);
        ctx.method_25294(x + 1, y + 4, x + 2, y + 5, col);
    }

    /** The page text: title, clock or verdict, time bar, and the kill, area and great-kill rows. */
    static void content(class_332 ctx, class_327 f, Ink P, int th, LichScrollData.View live, float time, float fa, boolean lastMinute) {
        // The verdict hold shows the frozen view; otherwise the live one, or the last live one.
        LichScrollData.View v = phase == Phase.HOLD && shown != null ? shown : live.live() ? live : shown != null ? shown : live;
        boolean grace = v.state() == 2;

        // Separator line with a marker in the middle.
        ctx.method_25294(TX - 2, SEP_Y, 81, SEP_Y + 1, argb(P.dim(), 0.55f * fa));
        ctx.method_25294(89, SEP_Y, 160, SEP_Y + 1, argb(P.dim(), 0.55f * fa));
        bullet(ctx, TX + 74, SEP_Y - 2, argb(P.hot(), fa));

        String head = MODE[th] + " CONQUEST";
        // The highlight moves from 4 characters before the title to 4 past its end every 90 ticks,
        // lighting characters within 2.5 places by up to 0.45.
        float wave = (time % 90f) / 90f * (head.length() + 8) - 4f; // a highlight sweeping across the title
        int x = TX;
        for (int i = 0; i < head.length(); i++) {
            String ch = String.valueOf(head.charAt(i));
            float k = Math.max(0f, 1f - Math.abs(i - wave) / 2.5f) * 0.45f;
            text(ctx, f, P, ch, x, TITLE_Y, mix(P.text(), P.shadow() ? 0xFFFFFF : P.hot(), k), fa);
            x += f.method_1727(ch);
        }
        // 10 pixels are kept between the title and the sin word, which is right-aligned at x 160.
        boolean sin = f.method_1727(head) + 10 + f.method_1727(SIN[th]) <= 150; // the sin word only if it fits
        if (sin) text(ctx, f, P, SIN[th], 160 - f.method_1727(SIN[th]), TITLE_Y, P.hot(), fa);

        // full is at least 1, so the bar ratio never divides by zero.
        int left = v.left(), full = Math.max(1, v.full());
        String clock = clock(left);
        class_4587 ms = ctx.method_51448();
        int tw = 50; // time bar width
        if (phase == Phase.HOLD && word != 0) {
            ms.method_22903();
            if (word == 1) {
                ms.method_46416(TX, 42f, 0f);
                ms.method_22905(1.5f, 1.5f, 1f);
                text(ctx, f, P, "BOUND", 0, 0, P.hot(), fa);
            } else {
                ms.method_46416(TX, 44f, 0f);
                text(ctx, f, P, "SHATTERED", 0, 0, P.warn(), fa);
            }
            ms.method_22909();
        } else {
            if (grace) {
                String q = "The land is quiet... ";
                text(ctx, f, P, q, TX, ROW_Y, P.text(), fa);
                text(ctx, f, P, clock, TX + f.method_1727(q), ROW_Y, P.hot(), fa);
                int bw = 150, fw = (int) (bw * class_3532.method_15363((float) left / full, 0f, 1f));
                ctx.method_25294(TX, 52, TX + bw, 54, argb(P.empty(), 0.8f * fa));
                if (fw > 0) ctx.method_25294(TX, 52, TX + fw, 54, argb(P.dim(), fa));
                bullet(ctx, TX, 59, argb(P.hot(), fa));
                text(ctx, f, P, "AWAITING A FOE IN RANGE", TX + 6, 59, P.dim(), fa);
                bullet(ctx, TX, 69, argb(P.hot(), fa));
                text(ctx, f, P, "NONE COMES: BOUND, NO TRIAL", TX + 6, 69, P.dim(), fa);
                rows = head + (sin ? " / " + SIN[th] : "") + " | " + clock + " | " + q + clock + " | AWAITING A FOE IN RANGE";
                return;
            }
            // In the last minute the clock pulses once a second.
            float beat = lastMinute ? (float) Math.pow(1f - (time % 20f) / 20f, 3.0) : 0f;
            ms.method_22903();
            ms.method_46416(TX, 48f, 0f);
            ms.method_22905(2f + 0.14f * beat, 2f + 0.14f * beat, 1f);
            ms.method_46416(0f, -4f, 0f);
            text(ctx, f, P, clock, 0, 0,
                 lastMinute ? mix(P.warn(), 0xFFFFFF, P.shadow() ? 0.3f * beat : 0f) : P.hot(),
                 lastMinute ? Math.max(fa, 0.9f * beat) : fa);
            ms.method_22909();
        }
        int fw = (int) (tw * class_3532.method_15363((float) left / full, 0f, 1f));
        ctx.method_25294(TX, 58, TX + tw, 60, argb(P.empty(), 0.85f * fa));
        if (fw > 0) ctx.method_25294(TX, 58, TX + fw, 60, argb(lastMinute ? P.warn() : P.hot(), fa));

        int gx = COL_X;
        // Kills above the goal show as the goal.
        int kills = Math.min(v.goal(), v.kills());
        String k1 = "KILLS ", k2 = kills + "/" + v.goal();
        bullet(ctx, gx, ROW_Y, argb(P.hot(), fa));
        text(ctx, f, P, k1, gx + 6, ROW_Y, P.text(), fa);
        text(ctx, f, P, k2, gx + 6 + f.method_1727(k1), ROW_Y, P.hot(), fa);
        // per is goal / 10 rounded down, at least 1. With goal 25 and 7 kills, three slots fill
        // and the fourth is round(3.5) = 4 of 7 pixels wide; goals under 10 fill one slot per
        // kill.
        int by = 49, per = Math.max(1, v.goal() / 10);
        for (int i = 0; i < 10; i++) {
            int lx = gx + 6 + i * 8;
            ctx.method_25294(lx, by, lx + 7, by + 3, argb(P.empty(), 0.9f * fa));
            // Ten slots, each covering a tenth of the goal.
            int part = class_3532.method_15340(kills - i * per, 0, per);
            if (part > 0) {
                int w = Math.max(1, Math.round(7f * part / per));
                ctx.method_25294(lx, by, lx + w, by + 3, argb(P.hot(), fa));
            }
        }

        int y2 = 55, y3 = 65;
        String a1 = "AREA ", a2 = String.valueOf(v.area()), a3 = " LEFT";
        bullet(ctx, gx, y2, argb(P.hot(), fa));
        int ax = gx + 6;
        text(ctx, f, P, a1, ax, y2, P.text(), fa);
        ax += f.method_1727(a1);
        text(ctx, f, P, a2, ax, y2, P.hot(), fa);
        ax += f.method_1727(a2);
        text(ctx, f, P, a3, ax, y2, P.text(), fa);
        boolean great = v.great() >= 1;
        String g1 = "GREAT KILL ", g2 = (great ? 1 : 0) + "/1";
        bullet(ctx, gx, y3, argb(P.hot(), fa));
        text(ctx, f, P, g1, gx + 6, y3, P.text(), fa);
        text(ctx, f, P, g2, gx + 6 + f.method_1727(g1), y3, great ? P.warn() : P.hot(), fa);
        String foe = GREAT_FOE;
        // The short label is used once the full one is wider than 63 pixels.
        if (f.method_1727(foe) > 63) foe = GREAT_FOE_SHORT;
        text(ctx, f, P, foe, TX, y3, great ? P.warn() : P.dim(), fa);

        rows = head + (sin ? " / " + SIN[th] : "") + " | "
             + (phase == Phase.HOLD && word != 0 ? word == 1 ? "BOUND" : "SHATTERED" : clock)
             + " | " + k1 + k2 + " | " + a1 + a2 + a3 + " | " + g1 + g2;
        foeLine = foe;
    }

    /**
     * Alpha is clamped to 0..255 so it cannot spill into the color bits; a = 0.5 gives 127.
     */
    static int argb(int rgb, float a) { return (class_3532.method_15340((int) (a * 255f), 0, 255) << 24) | (rgb & 0xFFFFFF); }

    // ----- Read-outs for the tests -----
    public static String stateForTests() {
        LichScrollData.Snap s = snap; class_310 mc = class_310.method_1551();
        LichScrollData.View v = mc.field_1687 == null ? null : view(mc);
        return "phase " + phase + " t " + t + " p " + String.format(Locale.ROOT, "%.2f", p(0f))
            + " word " + word + " hidden '" + hidden + "' tex " + texKey + " fade " + String.format(Locale.ROOT, "%.2f", fade)
            + " snap " + s + " view " + v;
    }

    public static String phaseForTests() { return phase.name(); }

    /** The letters of the phases entered since the tests last cleared the log. */
    static final StringBuilder seen = new StringBuilder();
    public static String seenForTests() { return seen.toString(); }
    public static void clearSeenForTests() { seen.setLength(0); }

    /** The rows the page showed in the last frame. */
    public static String rowsForTests() { return rows; }

    /** The foe label the last frame showed. */
    public static String foeForTests() { return foeLine; }

    public static String hiddenForTests() { return hidden; }
    public static String texForTests() { return texKey; }
    public static long framesForTests() { return frames; }
    public static long failuresForTests() { return failures; }
    /** The fade target, the alpha last drawn, and the flash count. */
    public static double[] fadeForTests() { return new double[] {fade, drawnAlpha, flashes}; }

    public static double[] layoutForTests() { return layout.clone(); }
    /**
     * The early return repeats liftUnits' own check without the 29-unit reduction, then defers to
     * it.
     */
    public static int liftForTests(int sw, int sh) {
        double limit = sw / 2.0 - 91;
        if (110.00000762939453 <= limit) return 0;
        return liftUnits(class_310.method_1551(), sw, sh);
    }
}
