package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.client.Performance;
import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.CthulhuMenuBars;
import dev.prince.grimwake.cthulhu.DomainView;

import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The six world-space filling bars drawn beside the Cthulhu menu. Each bar is a column flanked by two rows of
 * teeth that light up as it fills, with its own symbol:
 *
 * <ol start="0">
 *   <li><b>ABYSS</b> — a pulsing seal at the fill line; reads {@code abyss32 / 32}.</li>
 *   <li><b>TIDE</b> — a waterline with rising bubbles and a ripple; reads {@code brine32 / 32}.</li>
 *   <li><b>CALL</b> — a phased moon; fills as the moon's cooldown runs out, full while the moon is up.</li>
 *   <li><b>FIN</b> — a column of fish; drains as the pets' remaining time runs out.</li>
 *   <li><b>DOMAIN</b> — the own domain's remaining time against the largest remaining time seen; a spirit
 *       is eaten and "+N s" shown when the domain's end moves later.</li>
 *   <li><b>EYE</b> — an eye that opens with the domain's gaze meter while the gaze is recent.</li>
 * </ol>
 */
public final class CthulhuMenuBarsClient {

    private CthulhuMenuBarsClient() {}

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/CthulhuBars");

    /** Latest frame; {@code null} = clear. Set on the game thread. */
    private static volatile CthulhuMenuBars.Frame cur;
    /** World time of that frame — the staleness clock. */
    private static volatile long at;
    private static boolean inited;

    private static final BarDraw pen = new BarDraw();

    // ---------- geometry (metres) ----------
    /** Teeth per row. */
    static final int N = 11;
    /** Half-gap between the two rows of teeth. */
    static final double GAP = 0.034;
    /** Each tooth's cant away from perpendicular — radians. */
    static final double LEAN = 0.30;
    static final double Z = 0.03;

    // ---------- per-tooth stable irregularity (seeded once, never per frame) ----------
    private static final float[][] WM = new float[6][2 * N];
    private static final float[][] LM = new float[6][2 * N];
    static {
        for (int i = 0; i < 6; i++) {
            // A fixed seed per bar gives the same tooth jitter on every run and frame.
            Random r = new Random(7919L * i + 13L);
            for (int k = 0; k < 2 * N; k++) {
                // Width factor 0.86 to 1.14, length factor 0.92 to 1.18.
                WM[i][k] = 0.86f + 0.28f * r.nextFloat();  // width jitter
                LM[i][k] = 0.92f + 0.26f * r.nextFloat();  // length jitter
            }
        }
    }

    // ---------- palette (RGB) ----------
    private static final int BONE     = 0xE3DFCF;
    private static final int LIT      = 0xC9CDBF;  // fully lit tooth
    private static final int DIM      = 0x4F5A57;  // unlit tooth
    private static final int VIOLET   = 0x8D82B4;
    private static final int GUM      = 0x9AA89F;
    private static final int INK      = 0x05080B;

    // ---------- eased display state ----------
    private static final float[] disp = new float[6];   // displayed fullness, eased toward the target
    /**
     * Negative means no frame has been eased yet.
     */
    private static double lastT = -1;

    // ---------- DOMAIN bar ----------
    /** Largest remaining domain time seen (ticks); the bar's normaliser. */
    private static double domainPeak;
    /** World time the last spirit was eaten. */
    private static long eatAt = -1000L;
    /** Last received domain end time. */
    private static long lastEnds = 0;
    /** Seconds the domain gained on the last eat, shown as "+N s". */
    private static int eatN = 3;

    /** One-time init: the packet receiver, the render hook and the disconnect reset. Idempotent. */
    public static void init() {
        if (inited) return;
        inited = true;
        try {
            ClientPlayNetworking.registerGlobalReceiver(CthulhuMenuBars.BARS, (client, handler, buf, sender) -> {
                CthulhuMenuBars.Frame f;
                // Decoded here rather than inside the task, because the buffer is only valid while
                // the receiver runs. A frame that fails to parse is logged and dropped, and the
                // previous frame stays.
                try { f = CthulhuMenuBars.read(buf); } catch (RuntimeException e) { LOG.warn("Dropped an unreadable Eldritch bars frame: {}", e.toString()); return; }
                client.execute(() -> {
                    // Drops frames from a connection that has since been replaced, so a late
                    // packet cannot revive bars after a reconnect.
                    if (client.method_1562() != handler) return;
                    set(client, f);
                });
            });
            WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
                // Any failure skips only this frame's bars so world rendering goes on; the next
                // frame tries again.
                try { render(ctx); } catch (RuntimeException | LinkageError ignored) {}
            });
            // Only the frame is cleared here. Eased fullness, domainPeak, lastEnds and lastT carry
            // over to the next connection.
            ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> cur = null);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("The Eldritch menu bars could not start: {}", e.toString());
        }
    }

    private static void set(class_310 c, CthulhuMenuBars.Frame f) {
        // op 0 is the server's clear signal; its other fields are ignored.
        if (f.op() == 0) { cur = null; return; }
        cur = f;
        // With no world the clock is 0, so the staleness check drops this frame on the first
        // rendered tick once world time exceeds 260.
        at = c.field_1687 == null ? 0L : c.field_1687.method_8510();
    }

    public static boolean showing() { return cur != null; }
    public static CthulhuMenuBars.Frame frameForTests() { return cur; }
    public static long quadsForTests() { return pen.quads; }

    private static void render(WorldRenderContext ctx) {
        CthulhuMenuBars.Frame f = cur;
        if (f == null) return;
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null || c.field_1724 == null) return;
        // Returns before the staleness check, so a frame is not aged out while the player is in
        // another dimension.
        if (!c.field_1687.method_27983().method_29177().equals(f.dim())) return;
        long now = c.field_1687.method_8510();
        // 260 ticks is 13 s at 20 ticks per second.
        if (now - at > 260) { cur = null; return; }   // no fresh frame for 260 ticks: drop the bars

        class_4587 ms = ctx.matrixStack();
        class_4597 consumers = ctx.consumers();
        if (ms == null || consumers == null) return;
        class_243 cam = ctx.camera().method_19326();
        double ax = f.x() - cam.field_1352, ay = f.y() - cam.field_1351, az = f.z() - cam.field_1350;
        // Squared distance avoids a square root; the bars are skipped beyond 48 m from the camera.
        if (ax * ax + ay * ay + az * az > 48.0 * 48.0) return;

        int fx = Performance.effects();
        float delta = ctx.tickDelta();
        // With menu motion off the clock stands still at 0.
        double t = Performance.menuMotion() ? (now + delta) / 20.0 : 0.0;

        // ---- target fullness ----
        float[] target = new float[6];
        DomainView.D own = ownDomain(c);
        target[0] = f.abyss32() / 32f;
        target[1] = f.brine32() / 32f;
        long moonLeft = Math.max(0, f.moonReady() - now);
        // moonTotal is clamped to at least 1 to avoid dividing by zero. Example: 300 of 1200 ticks
        // left gives 0.75.
        target[2] = f.moonUp() || moonLeft == 0 ? 1 : 1f - moonLeft / (float) Math.max(1, f.moonTotal());
        // Full whenever 800 ticks (40 s) or more are left; 400 left gives 0.5. No pets means
        // empty, whatever petsEnd holds.
        target[3] = f.pets() == 0 ? 0 : Math.min(1, Math.max(0, f.petsEnd() - now) / 800f);
        double dTotal = 1800, dLeft = 0;
        if (own != null) {
            dLeft = Math.max(0, own.endsAt - now);
            domainPeak = Math.max(domainPeak, dLeft);
            // The normaliser is at least 1800 ticks (90 s), so a short domain starts partly
            // filled: 600 ticks left with a peak of 600 gives 0.33.
            dTotal = Math.max(1800.0, domainPeak);
            target[4] = (float) Math.min(1.0, dLeft / dTotal);
            // The domain's end moved at least 2 s later: play the eat and remember the gain in seconds.
            if (lastEnds > 0 && own.endsAt - lastEnds >= 40 && (now - eatAt > 40 || now < eatAt)) {
                eatAt = now;
                // Ticks are rounded to whole seconds with a floor of 1. A gain of 50 ticks (2.5 s)
                // shows "+3 s".
                eatN = (int) Math.max(1, Math.round((own.endsAt - lastEnds) / 20.0));
            }
            // Updated every frame, so a later jump is measured against the end seen in the
            // previous frame, not the first one.
            lastEnds = own.endsAt;
            // The gaze meter only counts while the last gaze is at most 3 s old.
            target[5] = now - own.gazeAt <= 3 * 20 ? Math.max(0, Math.min(1, own.meter / 100f)) : 0f;
        } else {
            // Reset while there is no own domain, so a new domain neither inherits the old peak
            // nor counts as an eat against the old end.
            domainPeak = 0;
            lastEnds = 0;
        }

        // ---- ease toward the targets ----
        double dt = lastT < 0 ? 1 : Math.max(0, Math.min(0.1, t - lastT));
        lastT = t;
        // k = 1 - e^(-7 dt). At 20 fps (dt 0.05) about 0.30 of the gap closes per frame; at the
        // 0.1 s cap about 0.50. With motion off k is 1 and bars show the target at once.
        float k = Performance.menuMotion() ? (float)(1 - Math.exp(-dt * 7.0)) : 1f;
        for (int i = 0; i < 6; i++) disp[i] += (target[i] - disp[i]) * k;

        // ---- draw ----
        pen.begin(ax, ay, az, f.yaw(), 1f);
        int theme = f.theme();
        for (int i = 0; i < 6; i++) bar(i, theme, disp[i], t, fx, now, delta, f);

        Matrix4f mat = ms.method_23760().method_23761();
        if (pen.fill.n > 0) { pen.fill.flush(consumers.getBuffer(BarLayers.FILL), mat);
            if (consumers instanceof class_4597.class_4598 im)
                im.method_22994(BarLayers.FILL); }
        if (pen.glow.n > 0) { pen.glow.flush(consumers.getBuffer(BarLayers.GLOW), mat);
            if (consumers instanceof class_4597.class_4598 im)
                im.method_22994(BarLayers.GLOW); }

        // ---- "+N s" rising and fading above the domain bar after an eat ----
        double ph = (now + delta - eatAt) / 52.0;
        if (ph > 0.6 && ph < 1.0) {
            // Same fill-top height as spirit(), including its 0.15 floor.
            double x = CthulhuMenuBars.X[4], ytop = -0.75 + 1.7 * Math.max(0.15, disp[4]);
            // Rises 0.22 m over the shown window, slightly in front of the bar plane.
            double[] w = pen.world(x, ytop + 0.10 + 0.22 * Math.min(1, (ph - 0.6) / 0.4), -0.04);
            class_327 tr = c.field_1772;
            String s = "+" + eatN + " s";
            float wpx = tr.method_1727(s);
            // Fully opaque until ph 0.82, then eases to transparent at 1.0; clamped to a valid
            // alpha byte.
            int a = (int) Math.max(0, Math.min(255, Math.round(255 * (1 - smooth(0.82, 1.0, ph)))));
            // Pop in finally keeps the matrix stack balanced when drawing throws, since render()
            // failures are swallowed by the caller.
            ms.method_22903();
            try {
                ms.method_22904(w[0], w[1], w[2]);
                ms.method_22907(class_7833.field_40716.rotationDegrees(180f - f.yaw()));
                // The negative Y scale undoes text layout's downward Y; 0.0125 m per text pixel.
                ms.method_22905(0.0125f, -0.0125f, 0.0125f);
                // Centred on its measured width; the alpha goes in the top byte and 0xF000F0 is
                // full-bright packed light.
                tr.method_27521(s, -wpx / 2f, -4f, (a << 24) | 0xE6E2F3, true,
                        ms.method_23760().method_23761(), consumers, class_327.class_6415.field_33993, 0, 0xF000F0);
            } finally {
                ms.method_22909();
            }
        }
    }

    // =========================================================================================

    private static DomainView.D ownDomain(class_310 c) {
        // The first owned domain that is not ending wins; the list order decides among several.
        for (DomainView.D d : DomainView.LIST)
            if (d.owner.equals(c.field_1724.method_5667()) && !d.ending) return d;
        return null;
    }

    private static double smooth(double a, double b, double x) {
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        // Smoothstep clamped to [a, b]. For example smooth(0.82, 1.0, 0.91) is 0.5.
        return t * t * (3 - 2 * t);
    }

    private static int glowOf(int theme) {
        // Theme body colour moved 45% toward white; alpha is stripped so callers can set their
        // own.
        return BarDraw.mix(0xff000000 | CthulhuMenu.BODY[theme], 0xffffffff, 0.45f) & 0xffffff;
    }

    // =========================================================================================
    // One bar: the socket, the rails, the ticks, the fill, the symbol, then the teeth.
    // =========================================================================================
    private static void bar(int i, int theme, float v, double t, int fx, long now, float delta,
            CthulhuMenuBars.Frame f) {
        pen.home();
        double x = CthulhuMenuBars.X[i], y0 = -0.75, h = 1.70;
        int body  = CthulhuMenu.BODY[theme];
        int glow  = glowOf(theme);
        int mid   = BarDraw.mul(0xff000000 | body, 0.45f) & 0xffffff;
        int deep  = BarDraw.mul(0xff000000 | body, 0.14f) & 0xffffff;
        // Eat phase of the domain bar: the gap widens briefly while the spirit is swallowed.
        double ph = i == 4 ? (now + delta - eatAt) / 52.0 : -1;
        boolean eating = ph > 0 && ph < 1;
        // A sine hump over phase 0.5 to 0.84 peaking near 0.67, adding up to LEAN (0.30) to the
        // gap multiplier. It is zero outside the eat.
        double kick = eating ? Math.sin(Math.max(0, Math.min(1, (ph - 0.5) / 0.34)) * Math.PI) * LEAN : 0;

        // The domain bar's gap follows its fill; the others keep the rest gap.
        double gh  = GAP * (i == 4 ? 0.4 + 0.6 * v + kick : 1);

        // ---- the socket and its outline ----
        double toothL = 0.115;
        // Rails sit at 95% of a tooth's horizontal reach beyond the gap, so the teeth stay inside
        // them.
        double railX  = gh + toothL * Math.cos(LEAN) * 0.95;
        pen.rect(pen.fill, 0.05, x - railX - 0.06, y0 - 0.07, x + railX + 0.06, y0 + h + 0.07, BarDraw.c(deep, 0.52f));
        pen.ribbon(pen.glow, 0.05,
                new double[]{ x - railX - 0.06, y0 - 0.07, x + railX + 0.06, y0 - 0.07,
                        x + railX + 0.06, y0 + h + 0.07, x - railX - 0.06, y0 + h + 0.07 },
                4, 0.008, BarDraw.c(glow, 0.26f), true);

        // ---- twin rails and the tick marks on the outer side ----
        for (int s = -1; s <= 1; s += 2)
            pen.line(pen.fill, 0.03, x + s * railX, y0 - 0.02, x + s * railX, y0 + h + 0.02, 0.012, BarDraw.c(GUM, 0.38f));
        for (int k = 0; k <= 4; k++) {
            double ty = y0 + h * k / 4;
            pen.line(pen.fill, 0.03, x + railX + 0.07, ty, x + railX + (k % 2 == 0 ? 0.115 : 0.095), ty, 0.008,
                    BarDraw.c(BONE, 0.40f));
        }

        // ---- the fill gradient ----
        int c0, c1;
        float op;
        switch (i) {
            case 0: c0 = mid; c1 = body; op = 0.95f; break;
            case 5: c0 = deep; c1 = v > 0.985f ? VIOLET : glow; op = 0.7f; break;
            case 1: c0 = BarDraw.mul(0xff000000 | body, 0.8f) & 0xffffff; c1 = glow; op = 0.78f; break;
            case 2: c0 = 0x58625C; c1 = 0xD9D4C0; op = 0.80f; break;
            case 4: c0 = mid; c1 = glow; op = 0.60f; break;
            default: c0 = mid; c1 = glow; op = 0f;   // FIN draws no fill
        }
        // Near-empty bars skip the fill, and FIN's zero opacity skips it entirely.
        if (v > 0.004f && op > 0) {
            int M = 14;
            double w = gh * 0.9;
            for (int j = 0; j < M; j++) {
                float s0 = (float) j / M, s1 = (float) (j + 1) / M;
                double ya = y0 + v * h * s0, yb = y0 + v * h * s1;
                // The 2.2 power keeps the lower segments near c0; the top segment reaches at most
                // 90% of c1.
                int ca = BarDraw.mix(0xff000000 | c0, 0xff000000 | c1, (float) Math.pow(s0, 2.2) * 0.9f);
                int cb = BarDraw.mix(0xff000000 | c0, 0xff000000 | c1, (float) Math.pow(s1, 2.2) * 0.9f);
                int ma = BarDraw.alpha(ca, op * (0.55f + 0.45f * s0)), mb = BarDraw.alpha(cb, op * (0.55f + 0.45f * s1));
                int ea = BarDraw.alpha(BarDraw.mul(ca, 0.65f), op * (0.55f + 0.45f * s0) * 0.65f);
                int eb = BarDraw.alpha(BarDraw.mul(cb, 0.65f), op * (0.55f + 0.45f * s1) * 0.65f);
                // brighter at the middle, darker at the edges
                pen.quad(pen.fill, 0.024999999999999998, x - w, ya, ea, x, ya, ma, x, yb, mb, x - w, yb, eb);
                pen.quad(pen.fill, 0.024999999999999998, x, ya, ma, x + w, ya, ea, x + w, yb, eb, x, yb, mb);
            }
        }
        double top = y0 + v * h;
        switch (i) {
            case 0: {       // ABYSS: a pulsing seal with a highlight and a halo at the fill line
                double r = 0.045 * (0.90 + 0.08 * Math.sin(t * 1.6));
                pen.disc(pen.fill, 0.019999999999999997, x, top, r, r, 14, BarDraw.c(INK, 0.60f), BarDraw.c(glow, 0.95f));
                pen.disc(pen.fill, 0.018, x - r * 0.35, top + r * 0.35, r * 0.2, r * 0.2, 6, BarDraw.c(VIOLET, 0.55f), BarDraw.c(VIOLET, 0f));
                pen.disc(pen.glow, 0.019999999999999997, x, top, r * 3.2, r * 3.2, 12, BarDraw.c(glow, 0.14f + 0.30f * v), BarDraw.c(glow, 0));
                break;
            }
            case 1: {       // TIDE: a waterline, rising bubbles and a ripple
                if (v > 0.01f)
                    pen.rect(pen.glow, 0.019999999999999997, x - gh * 0.9, top - 0.006, x + gh * 0.9, top + 0.006,
                            BarDraw.c(glow, (float)(0.55 + 0.20 * Math.sin(t * 3.0))));
                if (fx >= 2 && v > 0.02f)
                    for (int d = 0; d < 3; d++) {
                        // Three bubbles a third of a cycle apart; one cycle lasts 1/0.55 ≈ 1.8 s.
                        double p = (t * 0.55 + d / 3.0) % 1.0;
                        double fu = 1 + (v - 1) * p * p;
                        double yy = y0 + Math.max(fu, v) * h;           // never below the waterline
                        // Fades in over the first eighth of its cycle and is hidden for the last
                        // 8%.
                        if (p < 0.92) { float a = (float) Math.min(1, p * 8) * 0.85f;
                            pen.disc(pen.fill, 0.015, x + Math.sin(d * 2.3) * gh * 0.4, yy, 0.009, 0.017, 6,
                                    BarDraw.c(0xB7D2C6, a), BarDraw.c(0xB7D2C6, a * 0.6f)); }
                    }
                double spl = (t * 0.55) % 1.0;                          // the ripple at the waterline
                // Rides the same 0.55 cycle as the bubbles, spreading and fading over its last
                // 12%.
                if (fx >= 2 && v > 0.02f && spl > 0.88) { double q = (spl - 0.88) / 0.12;
                    pen.ring(pen.glow, 0.019999999999999997, x, top, gh * 0.5 * q + 0.002, gh * 0.14 * q + 0.002, 0.006, 10,
                            BarDraw.c(glow, (float)(0.5 * (1 - q)))); }
                break;
            }
            case 2: {       // CALL: the moon, phased by the fill
                moon(x, top, v, glow, t); break;
            }
            case 3: {       // FIN: five fish, up to five of them bright depending on the pet count
                // Up to 8 pets scale as ceil(pets × 5 / 8): 1 → 1, 4 → 3, 8 → 5. Above 8 all five
                // are bright; any pet lights at least one.
                int cnt = f.pets() == 0 ? 0 : Math.min(5, Math.max(1, (int) Math.ceil(f.pets() * 5.0 / Math.max(8, f.pets()))));
                for (int k = 0; k < 5; k++) {
                    double sw = Math.sin(t * 1.7 + k * 1.9);
                    double yy = y0 + h * (k + 0.5) / 5;
                    // Cosine is the slope of the sway sine, so each fish faces the way it is
                    // moving.
                    double hd = Math.cos(t * 1.7 + k * 1.9) >= 0 ? 1 : -1;   // heading flips at the turn
                    fish(x + sw * gh * 0.5, yy, (int) hd, k < cnt ? 0.95f : 0.16f);
                }
                break;
            }
            case 4: if (fx >= 1) {
                    // a column of lights, lit up to the fill
                    for (int k = 0; k < 12; k++) {
                        double u = 0.04 + 0.92 * k / 11;
                        // Light k turns on once the fill passes k/11. At v 0.5 lights 0 to 5 are
                        // on (5/11 ≈ 0.45, 6/11 ≈ 0.55).
                        boolean on = k / 11.0 < v;
                        pen.disc(pen.glow, 0.019999999999999997, x, y0 + h * u, 0.016, 0.016, 6,
                                BarDraw.c(glow, on ? (float)(0.5 + 0.3 * Math.sin(t * 2 + k)) : 0.07f), BarDraw.c(glow, 0)); }
                }
                if (eating) spirit(x, y0, h, v, ph, glow);
                break;
            default:        // EYE
                eye(x, y0 + h * 0.5, v, t, glow); break;
        }

        // ---- the teeth: two rows canted away from the gap, lit up to the fill ----
        for (int r = 0; r < 2; r++) {
            double sgn = r == 0 ? 1 : -1;
            for (int k = 0; k < N; k++) {
                double u = (k + 0.5) / N, yk = y0 + u * h;
                boolean slim = k % 2 == 0;        // slim and broad teeth alternate
                // Slot r × N + k picks this tooth's own jitter from the 22 seeded per bar; every
                // third tooth is 10% longer.
                double L = toothL * (slim ? 1.0 : 0.85) * LM[i][r * N + k] * (k % 3 == 1 ? 1.10 : 1.0);
                double W = L * (slim ? 0.375 : 0.5) * WM[i][r * N + k];
                double dx = -sgn * Math.cos(LEAN), dy = Math.sin(LEAN);
                double dl = Math.hypot(dx, dy); dx /= dl; dy /= dl;
                double px = x + sgn * gh, py = yk;
                // Tooth k lights across fill k/N to (k+1)/N. At v 0.5 the value is 5.5, so teeth 0
                // to 4 are fully lit and tooth 5 half lit.
                float lit = Math.max(0, Math.min(1, v * N - k));
                // Passing the base one length back along the direction puts each tip exactly on
                // the gap edge.
                tooth(px - dx * L, py - dy * L, dx, dy, L, W, lit, glow, fx);
            }
        }
    }

    private static void tooth(double bx, double by, double dx, double dy, double L, double W, float lit, int glow, int fx) {
        // (ux, uy) is the tooth's direction turned a quarter turn and sets its width; the shoulder
        // sits 32% along.
        double ux = -dy, uy = dx, r0 = W * 0.38, r1 = W * 0.5, b = L * 0.32;
        int base = BarDraw.mix(0xff000000 | DIM, 0xff000000 | LIT, lit);
        // The glow tint grows with lit squared, up to 20% when fully lit.
        base = BarDraw.mix(base, 0xff000000 | glow, 0.20f * lit * lit);
        float al = 0.42f + 0.50f * lit;
        // four faces shaded differently so the tooth does not read flat
        int left  = BarDraw.alpha(BarDraw.mul(base, 0.80f), al);
        int right = BarDraw.alpha(base, al);
        int upl   = BarDraw.alpha(BarDraw.mul(base, 0.92f), al);
        int upr   = BarDraw.alpha(BarDraw.mul(base, 1.12f), al);
        double blx = bx - ux * r0, bly = by - uy * r0, brx = bx + ux * r0, bry = by + uy * r0;
        double cx = bx - dx * L * 0.02, cy = by - dy * L * 0.02;
        double mlx = bx + dx * b - ux * r1, mly = by + dy * b - uy * r1, mrx = bx + dx * b + ux * r1, mry = by + dy * b + uy * r1;
        double mcx = bx + dx * b, mcy = by + dy * b, tx = bx + dx * L, ty = by + dy * L;
        pen.quad(pen.fill, 0.009999999999999998, blx, bly, left, cx, cy, left, mcx, mcy, left, mlx, mly, left);
        pen.quad(pen.fill, 0.009999999999999998, cx, cy, right, brx, bry, right, mrx, mry, right, mcx, mcy, right);
        pen.tri(pen.fill, 0.009999999999999998, mlx, mly, upl, mcx, mcy, upl, tx, ty, upl);
        pen.tri(pen.fill, 0.009999999999999998, mcx, mcy, upr, mrx, mry, upr, tx, ty, upr);
        if (lit > 0.02f && fx >= 1) pen.disc(pen.glow, 0.0049999999999999975, bx + dx * L * 0.5, by + dy * L * 0.5,
                W * 1.65, W * 1.65, 8, BarDraw.c(glow, 0.22f * lit * lit), BarDraw.c(glow, 0));
    }

    // The moon: the fill is snapped to tenths and drawn as a dark disc, a lit right half and a centred
    // ellipse that darkens (below half) or lightens (above half) the left side.
    private static void moon(double x, double y, float v, int glow, double t) {
        double rr = 0.052;
        // Snapping to tenths makes the moon change in visible phases rather than creep.
        float ph = Math.round(Math.max(0, Math.min(1, v)) * 10) / 10f;      // 11 steps: dark to fully lit
        int SH = 0x3C5052, LITC = 0xE6E2D2;
        pen.disc(pen.fill, 0.018, x, y, rr, rr, 16, BarDraw.c(SH, 0.55f), BarDraw.c(SH, 0.55f));
        if (ph > 0f) {
            pen.sector(pen.fill, 0.016, x, y, rr, rr, -Math.PI / 2, Math.PI / 2, 10, BarDraw.c(LITC, 0.95f), BarDraw.c(LITC, 0.95f));
            // Ellipse half-width is rr × |2·ph − 1|. At 0.5 it is 0 and skipped (a half moon); at
            // 0.2 it is 0.6 rr of shadow.
            double e = rr * Math.abs(ph * 2 - 1);
            if (e > 0.002) pen.disc(pen.fill, 0.013999999999999999, x, y, e, rr, 14,
                    BarDraw.c(ph < .5f ? SH : LITC, ph < .5f ? 0.92f : 0.95f),
                    BarDraw.c(ph < .5f ? SH : LITC, ph < .5f ? 0.92f : 0.95f));
        }
        pen.ring(pen.glow, 0.012, x, y, rr, rr, 0.006, 16, BarDraw.c(0xBECDC6, 0.60f));
        pen.disc(pen.glow, 0.019999999999999997, x, y, rr * 2.1, rr * 2.1, 12,
                BarDraw.c(glow, (float)((0.08 + 0.34 * v * v) * (0.92 + 0.08 * Math.sin(t * 5.3)))), BarDraw.c(glow, 0));
        pen.disc(pen.glow, 0.009999999999999998, x, y + rr * 1.05, rr * (0.35 + 0.25 * v), rr * (0.75 + 0.40 * v + 0.07 * Math.sin(t * 7.0)), 10,
                BarDraw.c(0xE9E4CF, (float)(0.10 + 0.50 * v * (0.85 + 0.15 * Math.sin(t * 9.0)))), BarDraw.c(0xE9E4CF, 0));
    }

    // A fish: an oval body, a tail, a belly and an eye. dir +1 faces +x, -1 faces -x.
    private static void fish(double x, double y, int dir, float a) {
        int body = BarDraw.c(0xB9C9C3, a), belly = BarDraw.c(0x7F9B97, a);
        pen.disc(pen.fill, 0.015, x, y, 0.032, 0.016, 10, body, body);
        pen.tri(pen.fill, 0.015, x - dir * 0.026, y, body, x - dir * 0.050, y + 0.017, body, x - dir * 0.050, y - 0.017, body);
        pen.disc(pen.fill, 0.013999999999999999, x + dir * 0.004, y - 0.007, 0.024, 0.007, 8, belly, belly);
        pen.disc(pen.fill, 0.012, x + dir * 0.020, y + 0.005, 0.004, 0.004, 5, BarDraw.c(INK, a), BarDraw.c(INK, a));
    }

    // The eaten spirit: a small ghost that sinks from above the fill to the bar's middle, shrinks and fades,
    // followed by a brief flash at the middle.
    private static void spirit(double x, double y0, double h, float v, double ph, int glow) {
        double e = smooth(0, 0.66, ph);
        double top = y0 + h * Math.max(0.15, v);
        double sy = top + 0.34 + (y0 + h * 0.5 - (top + 0.34)) * e * 0 + (-0.34 - (top - (y0 + h * 0.5))) * 0;
        double py = top + 0.30 + (y0 + h * 0.5 - (top + 0.30)) * e;
        double sc = 1 - 0.78 * smooth(0.50, 0.72, ph);
        float a = (float)(0.95 * (1 - smooth(0.66, 0.76, ph)));
        double sx = x + Math.sin(ph * 9) * 0.015;                  // sideways wobble
        pen.disc(pen.fill, 0.0, sx, py + 0.030 * sc, 0.034 * sc, 0.034 * sc, 10, BarDraw.c(0xD6E6DE, a), BarDraw.c(0x96BEB8, a * 0.7f)); // head
        pen.quad(pen.fill, 0.0, sx - 0.034 * sc, py + 0.030 * sc, BarDraw.c(0xD6E6DE, a * 0.8f),
            sx + 0.034 * sc, py + 0.030 * sc, BarDraw.c(0xD6E6DE, a * 0.8f),
            sx + 0.034 * sc, py - 0.050 * sc, BarDraw.c(0x6E9696, 0),
            sx - 0.034 * sc, py - 0.050 * sc, BarDraw.c(0x6E9696, 0));
        pen.disc(pen.fill, -0.0040000000000000036, sx - 0.013 * sc, py + 0.034 * sc, 0.007 * sc, 0.010 * sc, 6, BarDraw.c(0x081012, a), BarDraw.c(0x081012, a)); // eyes
        pen.disc(pen.fill, -0.0040000000000000036, sx + 0.013 * sc, py + 0.034 * sc, 0.007 * sc, 0.010 * sc, 6, BarDraw.c(0x081012, a), BarDraw.c(0x081012, a));
        double mid = y0 + h * 0.5;
        // Gaussian with width 0.07 in phase, about 3.6 ticks of the 52-tick eat.
        float g = (float)(0.55 * Math.exp(-Math.pow((ph - 0.7) / 0.07, 2))); // flash peaking at ph 0.7
        if (g > 0.01f)
            pen.disc(pen.glow, 0.0, x, mid, 0.12, 0.12, 10, BarDraw.c(glow, g), BarDraw.c(glow, 0));
    }

    // The eye: an almond lens that opens with the fill, a wandering iris clipped to the lids, a slit pupil,
    // a rim and a halo that turns violet when full.
    private static void eye(double x, double y, float v, double t, int glow) {
        double er = 0.06;
        // Never fully shut (0.07 when empty); fully open from v 0.9.
        double open = 0.07 + 0.93 * smooth(0, 0.9, v);
        double sx = er * 1.35;
        boolean full = v > 0.985f;
        int iris0 = full ? 0xA79BD6 : 0x86ACA7;
        int iris1 = full ? 0x4D4670 : 0x264647;
        int n = 12;
        // n + 1 points per lid; the end points of both lids meet at the corners, where the lid
        // height is 0.
        double[] lens = new double[(2 * n + 2) * 2];
        int q = 0;
        for (int j = 0; j <= n; j++) {            // upper lid, left to right
            double u = -1 + 2.0 * j / n;
            double ye = open * Math.sqrt(Math.max(0, 1 - u * u));
            lens[q++] = x + u * sx;
            lens[q++] = y + ye * er;
        }
        for (int j = n; j >= 0; j--) {            // lower lid, right to left
            double u = -1 + 2.0 * j / n;
            double ye = open * Math.sqrt(Math.max(0, 1 - u * u));
            lens[q++] = x + u * sx;
            lens[q++] = y - ye * er;
        }
        pen.polyGrad(pen.fill, 0.018, lens, 2 * n + 2, BarDraw.c(iris1, 0.95f), BarDraw.c(0x14282A, 0.95f));
        double look = Math.sin(t * 0.8) * 0.012;
        double ir = er * 0.78;
        int m = 12;
        double[] iris = new double[m * 2];
        for (int j = 0; j < m; j++) {
            double a = j * 2 * Math.PI / m;
            double ix = x + look + Math.cos(a) * ir * 1.0;
            double iy = y + Math.sin(a) * ir;
            double ye = open * er * Math.sqrt(Math.max(0, 1 - Math.pow((ix - x) / sx, 2)));
            iris[j * 2] = ix;
            // Each iris point is clamped into the lens height at its own x, so the iris never
            // pokes past the lids.
            iris[j * 2 + 1] = Math.max(y - ye, Math.min(y + ye, iy));   // clipped to the lids
        }
        pen.polyGrad(pen.fill, 0.016, iris, m, BarDraw.c(iris0, 0.95f), BarDraw.c(iris1, 0.95f));
        double pw = 0.006 + 0.012 * v;
        pen.rect(pen.fill, 0.013999999999999999, x + look - pw, y - open * er * 0.8, x + look + pw, y + open * er * 0.8,
                BarDraw.c(0x030608, 0.95f));
        pen.ribbon(pen.glow, 0.012, lens, 2 * n + 2, 0.007, BarDraw.c(0xE6E2D2, 0.5f), true);
        pen.disc(pen.glow, 0.019999999999999997, x, y, er * 3.5, er * 3.5, 12,
                BarDraw.c(full ? VIOLET : glow, full ? 0.5f : (float) (smooth(0.5, 1.0, v) * 0.18)),
                BarDraw.c(glow, 0));
    }
}
