package dev.prince.grimwake.lichmenu.client;

import com.mojang.blaze3d.systems.RenderSystem;
import dev.prince.grimwake.lichmenu.LichMenuLayout;
import dev.prince.grimwake.lichmenu.LichMenuPalette;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_703;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws a grimoire from the "lm" item tag. Render state is static and per frame, so draws must not
 * overlap.
 */
public final class LichMenuClient implements ClientModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("LichMenu");

    public static volatile boolean crossPose;
    public static volatile boolean hideArmor;

    static final class_2960 GLOW = tex("glow.png");
    static final String[] MODE_KEY = LichMenuPalette.MODE_KEY;
    /** Per-(theme,mode) texture key, "{H|I}_{mode}" */
    private static String pk = "H_blood";
    private static int modeI = 1;
    static volatile long ownDrawAt;
    static long draws;

    static String hoverId;
    static int lastHover;
    /** Previous page per owner, kept for the page-turn crossfade */
    private static final Map<UUID, L> PREV;

    // Per-frame render state
    private static Matrix4f mat;
    private static Matrix3f nrm;
    private static float z;
    /** Snapshot of the model-to-canvas transform for the current frame */
    private static final Matrix4f FLAT;
    /** Camera view (pitch + yaw), rebuilt per frame */
    private static final Matrix4f VIEW;
    private static float t;
    private static float sec;
    private static int[] pal;
    private static boolean ink;
    /** Last view scale sent to the server */
    private static float sentView;
    private static long sentAt;
    private static long sentOpen;
    private static long lastSound;

    static void renderClear(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 providers, int light, int overlay) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || stack.method_7969() == null) return;
        // Only the first compound (NBT type 10) of the "lm" list is read.
        class_2499 wrap = stack.method_7969().method_10554("lm", 10);
        if (wrap.isEmpty()) return;
        L l = layout(wrap.method_10602(0));
        t = client.field_1687.method_8510() + client.method_1488();
        // Converts ticks to seconds at 20 ticks per second.
        sec = t / 20f;
        pal = l.pal;
        ink = l.theme == 1;
        // floorMod keeps the index in range for negative values, e.g. -1 maps to the last mode.
        modeI = Math.floorMod(l.mi, MODE_KEY.length);
        pk = (ink ? "I_" : "H_") + MODE_KEY[modeI];
        // Remember when the local owner's own book was last drawn
        if (client.field_1724 != null && client.field_1724.method_5667().equals(l.owner)) ownDrawAt = System.currentTimeMillis();
        view(client, l);

        matrices.method_22903();
        // Flip to face the viewer when the camera is not on the +Z side
        if (!cameraOnPlusZ(matrices)) {
            // Translate, then mirror x and z: x becomes 1 - x and z becomes 1 - z, mirroring the
            // unit model in place rather than about the origin.
            matrices.method_46416(1f, 0f, 1f);
            matrices.method_22905(-1f, 1f, -1f);
        }
        matrices.method_46416(0, 1, 0);
        // Map the 1280x720 canvas, y down, onto the model
        matrices.method_22905(1f / 1280f, -1f / 720f, 1f);
        // Copied after all transforms, so later pushes on the matrix stack do not change what mat
        // draws with.
        FLAT.set(matrices.method_23760().method_23761());
        mat = FLAT;
        nrm = matrices.method_23760().method_23762();

        try {
            int hover = hovered(client, l);
            // An out-of-range hover index yields an empty id rather than an exception.
            String hid = hover < 0 || hover >= l.hits.length ? "" : l.hits[hover].id;
            if (hover != lastHover) {
                lastHover = hover;
                hoverId = hid;
                // The sound plays only when the hover moves onto a valid hit, not on every frame
                // or when leaving.
                if (hover >= 0) hoverSound(client);
            }
            frameAll(client, l, matrices, providers, overlay, hover, hid);
        } catch (RuntimeException e) {
            LOG.warn("Lich grimoire frame failed", e);
        } finally {
            crossPose = false;
            hideArmor = false;
            matrices.method_22909();
            draws += 1;
        }
    }

    /** Reports the owner's view scale to the server, throttled */
    private static void view(class_310 c, L l) {
        if (c.field_1724 == null || l.owner == null || !l.owner.equals(c.field_1724.method_5667())) return;
        if (c.method_1562() == null) return;
        float m11 = RenderSystem.getProjectionMatrix().m11();
        // The negated test also rejects NaN, not just zero or negative values.
        if (!(m11 > 0)) return;
        // k is the camera's horizontal-independent zoom relative to a 70° field of view: m11 is
        // 1/tan(fov/2), so k = tan(fov/2)/tan(35°). At fov 70, k is 1; at fov 90, k is 1/0.700,
        // about 1.43. It is then clamped to 0.3–2.5.
        float k = (float) (1f / m11 / Math.tan(Math.toRadians(35.0)));
        if (!Float.isFinite(k)) return;
        k = Math.max(0.3f, Math.min(2.5f, k));
        long now = c.field_1687.method_8510();
        // A new opening resets the last sent values, so its first frame always passes the throttle
        // below.
        if (l.openAt != sentOpen) { sentOpen = l.openAt; sentView = -1f; sentAt = -1000L; }
        // Sends only when the scale moved by more than 0.015 and at least 10 world ticks passed
        // since the last send.
        if (Math.abs(k - sentView) <= 0.015f || now - sentAt < 10) return;
        sentView = k;
        sentAt = now;
        // Sent as integer thousandths, e.g. k = 1.4281 goes out as "lichmenu view 1428".
        c.method_1562().method_45730("lichmenu view " + Math.round(k * 1000f));
    }

    /** A quiet hover sound, at most once per 60 ms. */
    private static void hoverSound(class_310 c) {
        long now = System.currentTimeMillis();
        if (now - lastSound < 60) return;
        lastSound = now;
        class_3414 s = class_7923.field_41172.method_17966(new class_2960("simplyswords", "dark_sword_enchant"))
                .orElse(class_3417.field_26980);
        c.method_1483().method_4873(class_1109.method_4757(s, 1.25f, 0.18f));
    }

    /** Ticks since the book opened. */
    private static float open(L l) {
        return t - l.openAt;
    }

    private static void frameAll(class_310 client, L l, class_4587 matrices, class_4597 providers, int overlay,
            int hover, String hid) {
        float o = open(l);
        // The reveal is staggered: the fan starts at tick 0, unfurl at tick 6, and the UI at tick
        // 18.
        float fanIn = ease(o / 26f);
        float unfurl = ease((o - 6f) / 20f);
        float ui = ease((o - 18f) / 12f);
        // A negative pageAt means no page turn, so the page counts as fully settled. A turn
        // otherwise runs over 15 ticks.
        float pt = l.pageAt < 0 ? 1f : clamp((t - l.pageAt) / 15f);
        L prev = l.owner == null ? null : PREV.get(l.owner);
        // The previous page is kept only until the turn completes.
        if (prev != null && pt >= 1f) PREV.remove(l.owner);

        // — Fan and board —
        if (l.fan) {
            float dim = l.fanDim;
            use(providers, Layers.soft(X("board_" + pk)));
            z = 0.5f;
            sprite(640, 360, 1280, 720, 0, 0xFFFFFF, (ink ? 0.8f : 0.74f) * fanIn * dim);
            use(providers, Layers.add(GLOW));
            z += 0.001f;
            int haze = ink ? pal[1] : pal[7];
            int modeC = ink ? pal[1] : pal[0];
            // Swings between 0.7 and 1.0 with a 5.2 s period.
            float breathe = 0.85f + 0.15f * (float) Math.sin(sec * 2f * Math.PI / 5.2);
            dot(640, 274, 1500 * fanIn, haze, (ink ? 0.10f : 0.36f) * dim * breathe);
            dot(640, 364, 980 * fanIn, modeC, (ink ? 0.08f : 0.18f) * dim * breathe);
            dot(340, 384, 520 * fanIn, haze, (ink ? 0.06f : 0.16f) * dim);
            dot(940, 384, 520 * fanIn, haze, (ink ? 0.06f : 0.16f) * dim);
            glass(providers, clamp(o / 14f), dim);
            // The ink-blot behind the fan, with a slow pulse
            if (ink) {
                float bl = ease((o - 4f) / 12f);
                float bk = 0.3f + 0.7f * bl;
                float br = 1f + 0.012f * (float) Math.sin(sec * 2f * Math.PI / 6.5);
                String bn = blotName();
                use(providers, Layers.soft(X(bn)));
                z += 0.001f;
                sprite(640, 392, 640 * bk * br, 420 * bk * br, 0, 0xFFFFFF,
                        clamp(bl * 1.6f) * dim);
                use(providers, Layers.add(X(bn + "_l")));
                sprite(640, 392, 640 * bk * br, 420 * bk * br, 0, 0xFFFFFF,
                        bl * dim * (0.75f + 0.25f * (float) Math.sin(sec * 1.3f)));
                blotDraws += 1;
            }
            embers(providers, l, fanIn, dim);
            // Two counter-drifting fans
            z = 0.51f;
            float span = 110f * ease((o - 2f) / 22f);
            // A 46 s period, doubled to 92 s in mode 2.
            float drift = (float) Math.sin(sec * 2f * Math.PI / (modeI == 2 ? 92 : 46));
            fanTex(providers, "fan_A_" + pk, 3.2f * drift, span, dim, 0.9f + 0.1f * (float) Math.sin(sec * 1.3f));
            fanTex(providers, "fan_B_" + pk, -2.6f * drift, span, dim, 0.9f + 0.1f * (float) Math.sin(sec * 1.3f + 1.7f));
            // Chalk arc with tick marks
            int chalk = ink ? 0xBDBBB6 : pal[6];
            int glowC = ink ? 0xFFFFFF : pal[0];
            float ca = (ink ? 0.5f : 0.42f) * dim, cg = (ink ? 0.22f : 0.42f) * dim;
            chalkArc(640, 424, LichMenuLayout.RING[0], -90 * fanIn, 90 * fanIn, 1.2f, chalk, ca * 0.8f, glowC, cg * 0.9f);
            // Ticks every 5° from -90° to 90°. Every third tick is longer (12 vs 9). Ticks beyond
            // 92·fanIn stay hidden, so they appear as the fan opens.
            for (int k = -18; k <= 18; k++) {
                float a = k * 5;
                if (Math.abs(a) > 92 * fanIn) continue;
                float ln = k % 3 == 0 ? 12f : 9f;
                chalkSeg(LichMenuLayout.nodeX(LichMenuLayout.RING[0] - 6, a), LichMenuLayout.nodeY(LichMenuLayout.RING[0] - 6, a), LichMenuLayout.nodeX(LichMenuLayout.RING[0] - ln, a), LichMenuLayout.nodeY(LichMenuLayout.RING[0] - ln, a), 0.8f, chalk, ca * (k % 3 == 0 ? 0.8f : 0.45f), glowC, cg * 0.3f);
            }
            chalkFlush(providers);
            // span ends at 110, so the star marks show only while the fans are still opening.
            if (span < 108) { // star marks opening with the fans
                use(providers, Layers.add(GLOW));
                for (int s = -1; s <= 1; s += 2) for (float r : new float[]{LichMenuLayout.RING[1], LichMenuLayout.RING[3]}) {
                    float a = s * span;
                    dot(LichMenuLayout.nodeX(r, a), LichMenuLayout.nodeY(r, a), 26, 0xFFFFFF, 0.8f * dim);
                    dot(LichMenuLayout.nodeX(r, a), LichMenuLayout.nodeY(r, a), 70, modeC, 0.5f * dim);
                }
            }

            // Page-turn crossfade: the outgoing page's fan fades while the new one rises
            if (prev != null && pt < 1f) {
                // The outgoing page fades over the first half of the turn, e.g. pt 0.25 gives
                // alpha 0.5, and it is gone by pt 0.5.
                float pa = clamp(1f - pt * 2f);
                if (pa > 0f)
                    fanContent(client, prev, matrices, providers, overlay, -1,
                            90 * ease(pt), pa * fanIn * l.fanDim, false);
            }
            // The incoming page rotates in from -90° to 0 while its alpha rises from 0.3 to full.
            float ra = pt < 1f ? -90 * (1f - ease(pt)) : 0;
            float aa = (pt < 1f ? 0.3f + 0.7f * ease(pt) : 1f) * ui * l.fanDim;
            fanContent(client, l, matrices, providers, overlay, hover, ra, aa, true);
            hub(client, l, matrices, providers, overlay, hover, hid, ui);
            motifs(providers, l, ui, l.fanDim);
        }

        if (l.slab == 1) welcome(client, l, matrices, providers, overlay, hover, ui);
        if (l.slab == 2) ossuary(client, l, matrices, providers, overlay, hover, ui);

        // — Page modes —
        if (l.emblem) emblem(client, l, matrices, providers, overlay, hover, hid, unfurl);
        if (l.cards) cards(client, l, matrices, providers, overlay, hover, hid, ui);

        // — Rune arcs and sigils, or the welcome page's arcs —
        if (l.sigils) {
            runeArcs(providers, l, ui, 170, false);
            runeArcs(providers, l, ui, 1110, true);
            sigils(client, l, matrices, providers, hover, o);
        } else if (l.slab == 1) {
            welcomeArcs(providers, ui);
        }

        header(providers, l, ui);
        chips(client, l, matrices, providers, hover, ui);
        extras(client, l, matrices, providers, hover, ui);

        // — Theme change: a brief wash over the page —
        if (l.themeAt > 0) {
            // The theme wash lasts 29 ticks. A themeAt of 0 or less means no change is pending.
            float p = clamp((t - l.themeAt) / 29f);
            if (p < 1f) {
                use(providers, Layers.add(GLOW));
                z = 0.72f;
                dot(244, 200, 2600 * ease(p), pal[0], 0.22f * (1f - p));
            }
        }
        // — Mode change: an expanding ring wash —
        if (l.modeAt > 0 && l.modeTo >= 0 && l.modeTo < MODE_KEY.length) {
            float q = clamp((t - l.modeAt) / 26f);
            if (q < 1f) {
                use(providers, Layers.add(GLOW));
                z = 0.721f;
                float wx = LichMenuLayout.pageX(150), wy = LichMenuLayout.pageY(216);
                // The ring grows from radius 40 to 1540 over 26 ticks while fading out.
                float r = 40 + 1500 * ease(q);
                int mc = ink ? pal[1] : pal[0];
                dot(wx, wy, r * 2.1f, mc, 0.28f * (1f - q));
                arc(wx, wy, r, 0, 360, 26 * (1f - q) + 4, mc, 0.35f * (1f - q));
                arc(wx, wy, r * 0.82f, 0, 360, 8 * (1f - q) + 2, mix(mc, 0xFFFFFF, 0.5f), 0.3f * (1f - q));
                washDraws += 1;
            }
        }
        // A failure in the particle layer is logged once and does not stop the frame
        try {
            particles(client, l, o, hover);
        } catch (RuntimeException e) {
            if (!particleWarned) { particleWarned = true; LOG.warn("Lich grimoire particles failed", e); }
        }
        texts(client, l, matrices, providers, ui, hover);
    }

    private static boolean particleWarned;

    static long washDraws, particleCount, blotDraws;
    /** Page pose used for the edge particles: x, y, width, height, tilt */
    static float[] PAGE_POSE;
    /** Canvas point for a one-shot spark burst */
    static float[] SPARK_AT;
    static long moteCount;
    private static long lastPartNs;
    /** Fractional emit accumulators, one per emitter */
    private static final float[] ACC;
    private static final Random PR;

    /** Reused inverse view */
    private static final Matrix4f VINV;

    private static final float[] SIG_HOV;
    static final float[][] SIG_POS;

    /** The particle layer, shown only to the book's owner. */
    private static void particles(class_310 c, L l, float o, int hover) {
        if (c.field_1687 == null || c.method_1493() || c.field_1724 == null) return;
        if (l.owner == null || !l.owner.equals(c.field_1724.method_5667())) return;
        long now = System.nanoTime();
        // The first call only seeds the timestamp (dt is 0). dt is capped at 0.1 s so a long stall
        // does not release a burst.
        float dt = lastPartNs == 0 ? 0 : Math.min(0.1f, (now - lastPartNs) / 1e9f);
        lastPartNs = now;
        // The timestamp is already updated here, so frames skipped during the reveal build up no
        // backlog.
        if (dt <= 0 || o < 10) return; // wait out the reveal

        class_4184 cam = c.field_1773.method_19418();
        VIEW.rotationX((float) Math.toRadians(cam.method_19329()))
                .rotateY((float) Math.toRadians(cam.method_19330() + 180.0f));
        // VINV always matches the VIEW built just above for this frame.
        VINV.set(VIEW).invert();
        class_243 cp = cam.method_19326();

        // — dust drifting off the page edge —
        if (l.emblem && PAGE_POSE != null) {
            int n = emit(0, 5.5f, dt);
            int fc = pal[8];
            class_2390 dust = new class_2390(new Vector3f(
                    ((fc >> 16) & 0xFF) / 255f, ((fc >> 8) & 0xFF) / 255f, (fc & 0xFF) / 255f), 0.8f);
            boolean soul = modeI == 0 || modeI == 2;
            for (int i = 0; i < n; i++) {
                float[] e = edge(PR.nextFloat());
                float[] q = pageToCanvas(e[0], e[1], PAGE_POSE[0], PAGE_POSE[1], PAGE_POSE[2], PAGE_POSE[3], PAGE_POSE[4]);
                // Edge points within 10 canvas units of words are dropped, not re-rolled, so fewer
                // dust particles than n may spawn.
                if (inWords(l, q[0], q[1], 10)) continue; // skip points over text
                spawn(c, cp, soul && PR.nextFloat() < 0.4f
                                ? class_2398.field_22246 : dust, q[0], q[1], 0, 0.004 + PR.nextFloat() * 0.004, 0);
            }
        }
        if (l.fan) {
            // — mode motes across the fan —
            int n = emit(1, 4.0f, dt);
            for (int i = 0; i < n; i++) {
                float a = (PR.nextFloat() - 0.5f) * 170, r = 140 + PR.nextFloat() * 300;
                if (inWords(l, LichMenuLayout.nodeX(r, a), LichMenuLayout.nodeY(r, a), 6)) continue;
                class_2394 mt = mote(modeI);
                double[] w = toWorld(cp, LichMenuLayout.nodeX(r, a), LichMenuLayout.nodeY(r, a));
                if (w == null) continue;
                class_703 pt = c.field_1713.method_3056(mt,
                        w[0], w[1], w[2], 0, mt instanceof class_2390 ? 0.004 : 0, 0);
                if (pt != null) {
                    // Per-type size factor. Plain dust gets 0.32, and unlisted types get 0.4.
                    float k = mt.method_10295() == class_2398.field_11237 ? 0.22f
                        : mt instanceof class_2390 ? 0.32f
                        : mt.method_10295() == class_2398.field_43379 ? 0.6f : 0.4f;
                    pt.method_3087(k);
                    particleCount++; moteCount++;
                }
            }
            // — motes moving from the hub outward —
            n = emit(2, 2.5f, dt);
            for (int i = 0; i < n; i++) {
                float a = (PR.nextFloat() - 0.5f) * 200, r = 120 + PR.nextFloat() * 190;
                float sx = LichMenuLayout.nodeX(r, a), sy = LichMenuLayout.nodeY(r, a);
                if (inWords(l, sx, sy, 8)) continue;
                double[] tw = toWorld(cp, 640, 392), sw = toWorld(cp, sx, sy);
                if (tw == null || sw == null) continue;
                class_703 pt = c.field_1713.method_3056(class_2398.field_11215, tw[0], tw[1], tw[2],
                        sw[0] - tw[0], sw[1] - tw[1], sw[2] - tw[2]);
                if (pt != null) { pt.method_3087(0.5f); pt.method_3084(0.85f, 0.85f, 0.9f); }
                particleCount++;
            }
            // — rising from the centre —
            n = emit(3, 0.9f, dt);
            for (int i = 0; i < n; i++)
                spawn(c, cp, class_2398.field_23114, 640 + (PR.nextFloat() - 0.5f) * 60, 382 + PR.nextFloat() * 60, 0, 0.02, 0);
            // — one-shot spark burst —
            if (SPARK_AT != null) {
                n = emit(4, 8, dt);
                for (int i = 0; i < n; i++)
                    spawn(c, cp, class_2398.field_11207, SPARK_AT[0], SPARK_AT[1],
                            (PR.nextFloat() - 0.5f) * 0.03, -PR.nextFloat() * 0.02, (PR.nextFloat() - 0.5f) * 0.03);
                // Cleared after one frame, so each request fires only once.
                SPARK_AT = null;
            }
        }
        // — sigils: ambient drift, plus a ring burst on hover —
        if (l.sigils) {
            int n = emit(5, 1.2f, dt);
            for (int i = 0; i < n; i++) {
                int s = PR.nextInt(LichMenuLayout.SIGIL.length);
                spawn(c, cp, class_2398.field_38002, SIG_POS[s][0], SIG_POS[s][1], 0, 0.006, 0);
            }
            // All hovered sigils share accumulator 6, so several hovered at once split one emit
            // budget.
            for (int s = 0; s < LichMenuLayout.SIGIL.length; s++) if (SIG_HOV[s] > 0.5f) {
                n = emit(6, 6.0f, dt);
                for (int i = 0; i < n; i++) {
                    double a = PR.nextDouble() * Math.PI * 2;
                    float rr = LichMenuLayout.SIGIL_S[s] * 0.5f;
                    spawn(c, cp, class_2398.field_11207, SIG_POS[s][0] + rr * (float) Math.cos(a), SIG_POS[s][1] + rr * (float) Math.sin(a), 0, 0.01, 0);
                }
            }
        }
    }

    /** Accumulate fractional emits frame-rate-independently; capped at 8 per call */
    private static int emit(int k, float rate, float dt) {
        // The fraction carries over between calls, e.g. rate 5.5 at dt 0.016 adds 0.088 per frame,
        // giving one emit roughly every 11–12 frames.
        ACC[k] += rate * dt;
        int n = (int) ACC[k];
        // The whole count is subtracted before the cap, so any count above 8 is dropped rather
        // than carried to the next frame.
        ACC[k] -= n;
        return Math.min(n, 8);
    }

}
