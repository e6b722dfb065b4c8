package dev.prince.grimwake.cthulhu.fauna.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.client.GhostLayer;
import dev.prince.grimwake.cthulhu.fauna.FaunaNet;
import dev.prince.grimwake.cthulhu.fauna.FaunaView;
import dev.prince.grimwake.geo.client.GwGeoFx;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.IdentityHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2398;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_898;

/**
 * Client-side drawing of fauna mobs as tinted, translucent ghosts, and their bubble particles.
 */
public final class FaunaLook {
    private FaunaLook() {
    }

    /** Set while a fauna mob is being drawn. */
    public static boolean busy;

    /** Draw counters. */
    public static long draws;
    public static long piranhaDraws;
    /** Draws made with the shader fog pushed out of range. */
    public static long noFogDraws;

    /** Base scale of the piranha model. */
    public static final float PIRANHA_SCALE = 0.4f;

    public static final class_2960 FISH = GwGeoFx.id("domain_piranha");

    /** Tint colours, by theme and variant. */
    static final int[][] TINT = {{5959904, 8177919, 16751211}, {11570431, 16764767, 9226480},
            {16767078, 6069759, 16754778}, {16739194, 6285496, 16756896}, {15266040, 5227481, 13162728}};

    private static class_4597.class_4598 imm;

    public static void apply(class_310 mc, FaunaNet.Msg m) {
        // With no world, fade end times are counted from 0.
        long now = mc.field_1687 == null ? 0 : mc.field_1687.method_8510();
        /* Entries missing from the message are dropped, and their piranha models forgotten. */
        IntOpenHashSet seen = new IntOpenHashSet();
        for (FaunaNet.Entry e : m.entries()) {
            FaunaView.Info info = new FaunaView.Info(e.piranha(), e.large(), e.theme(), e.variant());
            info.fadeTotal = m.fadeTotal();
            // fadeLeft is relative; e.g. now 1000 and fadeLeft 40 give fadeEnd 1040.
            info.fadeEnd = e.fadeLeft() > 0 ? now + e.fadeLeft() : 0;
            FaunaView.CLIENT.put(e.id(), info);
            seen.add(e.id());
        }
        // Ids are gathered first, because removing entries inside the key-set loop would disturb
        // that iteration.
        IntArrayList gone = new IntArrayList();
        for (int id : FaunaView.CLIENT.keySet()) {
            if (!seen.contains(id)) gone.add(id);
        }
        for (int id : gone) {
            FaunaView.Info old = FaunaView.CLIENT.remove(id);
            // Departed piranhas also have their model state forgotten in GwGeoFx.
            if (old != null && old.piranha) GwGeoFx.forget(FISH, id);
        }
        // An empty message turns the client view off.
        FaunaView.clientAny = !FaunaView.CLIENT.isEmpty();
    }

    public static void clear() {
        for (var en : FaunaView.CLIENT.int2ObjectEntrySet()) {
            if (en.getValue().piranha) GwGeoFx.forget(FISH, en.getIntKey());
        }
        FaunaView.CLIENT.clear();
        FaunaView.clientAny = false;
    }

    /** Last world seen; a change of world clears the client view. */
    private static class_638 lastWorld;

    public static void tick(class_310 mc) {
        // Also fires when the world becomes null, so ids from one world are not matched against
        // entities in the next.
        if (mc.field_1687 != lastWorld) {
            lastWorld = mc.field_1687;
            if (!FaunaView.CLIENT.isEmpty()) clear();
        }
        if (!FaunaView.clientAny || mc.field_1687 == null || mc.field_1724 == null) return;
        long t = mc.field_1687.method_8510();

        /* Every 5 ticks, bubbles around fauna within 24 blocks, capped by the effects level. */
        if (t % 5 != 0) return;
        int fx = OriginFxGate.level(3);
        if (fx <= 0) return;
        // At most 5 bubbles per pass at effect level 2 or higher, 2 at level 1.
        int budget = fx >= 2 ? 5 : 2;
        var rnd = mc.field_1687.field_9229;
        for (int id : FaunaView.CLIENT.keySet().toIntArray()) {
            if (budget <= 0) break;
            class_1297 e = mc.field_1687.method_8469(id);
            // Squared distance, so 24 blocks is compared as 576.
            if (e == null || e.method_5858(mc.field_1724) > 24.0 * 24.0) continue;
            /* Staggered by id, so mobs do not all bubble on the same tick. */
            if ((e.field_6012 + id) % 10 >= 5) continue;
            // Offsets reach half the width either side horizontally, and half the height either
            // side of mid-height.
            mc.field_1687.method_8406(class_2398.field_28479,
                    e.method_23317() + (rnd.method_43058() - 0.5) * e.method_17681(),
                    e.method_23323(0.5) + (rnd.method_43058() - 0.5) * e.method_17682(),
                    e.method_23321() + (rnd.method_43058() - 0.5) * e.method_17681(),
                    0.0, 0.004, 0.0);
            budget--;
        }
    }

    /** Draw distance by effects level. */
    public static double cull() {
        int fx = OriginFxGate.level(3);
        // Level 2 or higher draws to 48 blocks, level 1 to 32, anything else to 24.
        return fx >= 2 ? 48.0 : fx == 1 ? 32.0 : 24.0;
    }

    /** Always returns true, whether or not anything was drawn. */
    public static boolean draw(class_898 disp, class_1297 e, FaunaView.Info info,
                               double x, double y, double z, float yaw, float delta,
                               class_4587 m, class_4597 vcp, int light) {
        class_310 mc = class_310.method_1551();
        double lim = cull();
        double dist = Math.sqrt(x * x + y * y + z * z);
        // x, y and z are treated as the offset from the camera, so their length is the viewing
        // distance.
        if (dist > lim) return true;

        long time = mc.field_1687 == null ? 0 : mc.field_1687.method_8510();
        float alpha = alpha(e, info, dist, lim, delta, time);
        // Nearly invisible draws are skipped entirely.
        if (alpha <= 0.02f) return true;

        // Theme is clamped to 0..4 and variant to 0..2, matching TINT's 5 rows of 3.
        int rgb = FaunaLook.TINT[Math.max(0, Math.min(4, info.theme))][
                Math.max(0, Math.min(2, info.variant))];
        // Example: alpha 0.5 rounds to 128, which becomes the top byte over rgb.
        int argb = (Math.round(alpha * 255f) << 24) | rgb;

        // One 262144-byte buffer is created once and reused for every draw.
        if (imm == null) imm = class_4597.method_22991(new class_287(1 << 18));
        /* Shader fog is pushed out of range for this draw and restored afterwards. */
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        busy = true;
        GhostLayer.busy = true;
        try {
            RenderSystem.setShaderFogStart(8192.0f);
            RenderSystem.setShaderFogEnd(8448.0f);
            /* The piranha uses its own model; anything else, or a piranha whose model did
             * not draw, goes through the normal renderer with tinted buffers. */
            boolean done = info.piranha
                    && FaunaLook.piranha(e, info, x, y, z, yaw, delta, m, imm, 0xff000000 | rgb,
                            alpha, time);
            if (!done) {
                disp.method_3954(e, x, y, z, yaw, delta, m, new Provider(imm, argb), light);
            }
            // Flushed inside the try, so the batch draws while the fog override is still in place.
            imm.method_22993();
            draws++;
            noFogDraws++;
        } finally {
            // Fog and both busy flags are restored in finally, so an exception while drawing
            // leaves none of them changed.
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            GhostLayer.busy = false;
            busy = false;
        }
        return true;
    }

    static float alpha(class_1297 e, FaunaView.Info info, double dist, double lim,
                       float delta, long time) {
        /* Fade in over the first 16 ticks of age. */
        float a = class_3532.method_15363((e.field_6012 + delta) / 16.0f, 0.0f, 1.0f);
        if (info.fadeEnd > 0) {
            /* Fade out toward fadeEnd. */
            a *= class_3532.method_15363((info.fadeEnd - (time + delta)) / Math.max(1, info.fadeTotal),
                    0.0f, 1.0f);
        }
        // Full strength up to min(20, lim / 2), then linear to 0 at lim; e.g. lim 48 gives full to
        // 20 and 0.5 at 34.
        double full = Math.min(20.0, lim * 0.5);
        if (dist > full) a *= class_3532.method_15363((float) ((lim - dist) / (lim - full)), 0.0f, 1.0f);
        /* Slow pulse on the world clock, offset per entity. */
        float pulse = 0.5f + 0.5f * (float) Math.sin((time + delta) * 0.08 + e.method_5628() * 1.7);
        // The pulse keeps the result between 0.66 and 0.96 of a.
        return a * (0.66f + 0.30f * pulse);
    }

    /** Draws the piranha model; false when it did not draw. */
    private static boolean piranha(class_1297 e, FaunaView.Info info, double x, double y, double z,
                                   float yaw, float delta, class_4587 m, class_4597 vcp,
                                   int tint, float alpha, long time) {
        m.method_22903();
        try {
            // The model origin is raised to the entity's mid-height.
            m.method_22904(x, y + e.method_17682() * 0.5, z);
            m.method_22907(class_7833.field_40716.rotationDegrees(180.0f - yaw));
            float pitch = e.method_5695(delta);
            if (pitch != 0.0f) m.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
            /* Per-entity size variation between 0.9 and 1.1 of the base scale. */
            float scale = PIRANHA_SCALE * (0.90f + 0.20f * (Math.floorMod(e.method_5628() * 31, 7) / 6.0f));
            m.method_22905(scale, scale, scale);

            /* Movement since the last tick picks the swim animation. */
            double moved = Math.abs(e.method_23317() - e.field_6014) + Math.abs(e.method_23321() - e.field_5969)
                    + Math.abs(e.method_23318() - e.field_6036);
            // Summed movement over 0.12 blocks picks fast_swim; the clock runs in seconds (ticks /
            // 20), offset 0.37 per id so fish swim out of step.
            boolean ok = GwGeoFx.draw(FISH, moved > 0.12 ? "fast_swim" : "swim",
                    (time + delta) / 20.0 + e.method_5628() * 0.37, m, vcp,
                    15728880, class_1799.field_8037, tint, alpha,
                    e.method_5628());
            if (ok) piranhaDraws++;
            return ok;
        } finally {
            // Popped in finally, so the matrix stack stays balanced even when drawing fails.
            m.method_22909();
        }
    }

    /** Entity texture ids found in a layer's string form, cached per layer. */
    private static final Pattern ENTITY_TEXTURE =
            Pattern.compile("([a-z0-9_.-]+:textures/entity/[a-z0-9_/.-]+\\.png)");
    private static final IdentityHashMap<class_1921, Object> TEXTURES = new IdentityHashMap<>();
    private static final Object NONE = new Object();

    /** The entity texture a layer draws with, or null when none is found. */
    static class_2960 texture(class_1921 layer) {
        // Layers are cached by identity; NONE tells "searched, none found" apart from "not seen
        // yet".
        Object known = TEXTURES.get(layer);
        if (known != null) return known == NONE ? null : (class_2960) known;
        class_2960 t = null;
        try {
            // Depends on the layer's string form containing its texture id.
            Matcher mt = ENTITY_TEXTURE.matcher(String.valueOf(layer));
            if (mt.find()) t = class_2960.method_12829(mt.group(1));
        } catch (RuntimeException ignored) {
            t = null;
        }
        /* Bounded, in case new layer instances keep arriving. */
        if (TEXTURES.size() > 1024) TEXTURES.clear();
        TEXTURES.put(layer, t == null ? NONE : t);
        return t;
    }

    private static final class Provider implements class_4597 {
        final class_4597 inner;
        final int tint;

        Provider(class_4597 inner, int tint) {
            this.inner = inner;
            this.tint = tint;
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            class_2960 tex = texture(layer);
            // Layers without an entity texture pass through untinted.
            if (tex == null) return inner.getBuffer(layer);
            // A tinted layer is swapped for the one method_42600 builds from the texture alone.
            return new Tint(inner.getBuffer(class_1921.method_42600(tex)),
                    tint);
        }
    }

    /** Multiplies vertex colours by the tint, with a fixed overlay and full brightness. */
    static final class Tint implements class_4588 {
        final class_4588 out;
        final int r;
        final int g;
        final int b;
        final int a;

        Tint(class_4588 out, int argb) {
            this.out = out;
            // Unsigned shift, because an alpha of 128 or more makes argb negative.
            this.a = (argb >>> 24) & 0xff;
            this.r = (argb >> 16) & 0xff;
            this.g = (argb >> 8) & 0xff;
            this.b = argb & 0xff;
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            out.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int cr, int cg, int cb, int ca) {
            // Each channel is scaled by the tint; e.g. 200 * 128 / 255 = 100 in integer
            // arithmetic.
            out.method_1336(cr * r / 255, cg * g / 255, cb * b / 255, ca * a / 255);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            out.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            // The overlay is always (0, 10), whatever the caller passes.
            out.method_22917(0, 10);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            // Light is always 240, 240, ignoring the entity's own light.
            out.method_22921(240, 240);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            out.method_22914(x, y, z);
            return this;
        }

        @Override
        public void method_1344() {
            out.method_1344();
        }

        @Override
        public void method_22901(int cr, int cg, int cb, int ca) {
            out.method_22901(cr * r / 255, cg * g / 255, cb * b / 255, ca * a / 255);
        }

        @Override
        public void method_35666() {
            out.method_35666();
        }
    }
}
