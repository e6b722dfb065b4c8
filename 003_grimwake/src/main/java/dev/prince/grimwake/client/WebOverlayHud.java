/*
 * Draws a full-screen web vignette while the local player has the cobwebbed effect, and spawns
 * drip particles around nearby living entities that are both honeyed and cobwebbed. `register`
 * hooks `draw` into HUD rendering and `drips` into the end of each client tick. The static fields
 * carry state from frame to frame. Because `tier` and `honey` are updated only while the effect is
 * present, a fading-out overlay keeps the texture and tint of the effect that just ended.
 */
package dev.prince.grimwake.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.BeelzebubHoney;
import dev.prince.grimwake.BeelzebubWebbing;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_746;

/**
 * Cobwebbed vignette.
 */
public final class WebOverlayHud {
    private WebOverlayHud() {}

    /**
     * Indexed by `tier` from `tierFor`, from sparse (0) to dense (2).
     */
    private static final class_2960[] GUI = {
            new class_2960("grimwake_reborn", "textures/gui/effect/spider_web_gui_sparse.png"),
            new class_2960("grimwake_reborn", "textures/gui/effect/spider_web_gui.png"),
            new class_2960("grimwake_reborn", "textures/gui/effect/spider_web_gui_dense.png")};

    /**
     * Reference aspect ratio that the texture is stretched to before it is centred.
     */
    private static final float ASPECT = 16f / 9f;

    /**
     * Overlay opacity from 0 to 1, eased by `draw` toward shown or hidden.
     */
    private static float alpha;
    private static int tier;
    private static boolean honey;
    /**
     * Timestamp of the previous draw in nanoseconds; it starts at 0, so the first `dt` hits the
     * 0.1 s cap.
     */
    private static long last;
    private static boolean registered;

    public static void register() {
        // Guards against double registration, which would draw the overlay twice per frame.
        if (registered) return;
        registered = true;
        // Errors are swallowed so a failing overlay never takes these callbacks down.
        HudRenderCallback.EVENT.register((ctx, delta) -> {
            try { draw(ctx); } catch (Throwable ignored) {}
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try { drips(client); } catch (Throwable ignored) {}
        });
    }

    /**
     * Amplifier 0–1 gives sparse, 2–3 medium, 4 and up dense; for example, 3 gives 1.
     */
    static int tierFor(int amplifier) { return amplifier >= 4 ? 2 : amplifier >= 2 ? 1 : 0; }

    private static void draw(class_332 ctx) {
        class_310 client = class_310.method_1551();
        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.1 so a long pause cannot jump the fade.
        float dt = class_3532.method_15363((now - last) / 1_000_000_000f, 0f, 0.1f);
        last = now;

        class_746 player = client.field_1724;
        class_1291 web = BeelzebubWebbing.COBWEBBED;
        class_1293 effect = (player != null && web != null) ? player.method_6112(web) : null;
        boolean show = effect != null && !client.field_1690.field_1842 && Performance.effects() > 0;

        if (effect != null) {
            tier = tierFor(effect.method_5578());
            honey = BeelzebubHoney.has(player);
        }

        // Fades in at 5 per second (full in 0.2 s) and out at 3 per second (about 0.33 s).
        float rate = show ? 5f : -3f;
        alpha = class_3532.method_15363(alpha + rate * dt, 0f, 1f);
        // Below 0.004 the overlay would be invisible, so drawing stops there.
        if (alpha <= 0.004f || player == null) return;

        // Shaded by the brightness at the camera, lifted toward white. Honey
        // shifts the tint to amber.
        float light = client.field_1687 != null
                ? client.field_1687.method_22349(client.field_1773.method_19418().method_19328()) + 0.0625f : 1f;
        // Moves the light 20% toward white; for example, light 0.5 gives a wash of 0.6.
        float wash = class_3532.method_15363(light + (1f - light) * 0.2f, 0f, 1f);
        float a = alpha * alpha * (3f - 2f * alpha); // smoothstep ease in/out

        int sw = client.method_22683().method_4486(), sh = client.method_22683().method_4502();
        boolean widescreen = (float) sw / sh > ASPECT;
        // Covers the screen and crops the overflow. On a 400×300 screen the ratio 1.33 is under
        // 1.78, so w = 533 and h = 300, and x = −66 trims both sides.
        int w = widescreen ? sw : (int) (sh * ASPECT), h = widescreen ? (int) (sw / ASPECT) : sh;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The honey tint keeps red and scales green by 0.82 and blue by 0.4.
        RenderSystem.setShaderColor(wash, honey ? wash * 0.82f : wash, honey ? wash * 0.4f : wash, a);
        ctx.method_25290(GUI[tier], (sw - w) / 2, (sh - h) / 2, 0, 0, w, h, w, h);
        // Resets the shader color so that later HUD drawing is not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private static void drips(class_310 client) {
        // Runs only on every fifth world tick.
        if (client.field_1687 == null || client.method_1493() || client.field_1724 == null
                || client.field_1687.method_8510() % 5 != 0) return;
        if (Performance.effects() < 2 || OriginFxGate.level(10) < 2) return;
        if (BeelzebubHoney.HONEYED == null) return;
        class_5819 rnd = client.field_1687.field_9229;
        int n = 0;
        class_243 cam = client.field_1724.method_19538();
        for (class_1297 e : client.field_1687.method_18112()) {
            if (!(e instanceof class_1309 le) || !le.method_5805()) continue;
            if (!le.method_6059(BeelzebubHoney.HONEYED)) continue;
            if (!le.method_6059(BeelzebubWebbing.COBWEBBED)) continue;
            // Squared distance, so 144 means within 12 blocks of the player.
            if (le.method_5707(cam) > 144) continue;
            // Each qualifying entity drips on about one in three passes.
            if (rnd.method_43048(3) != 0) continue;
            // Drips spread across the entity's width and from 30% to 80% of its height.
            double spread = le.method_17681() * 0.5;
            client.field_1687.method_8406(class_2398.field_20535,
                    le.method_23317() + (rnd.method_43058() - 0.5) * spread * 2,
                    le.method_23318() + le.method_17682() * (0.3 + rnd.method_43058() * 0.5),
                    le.method_23321() + (rnd.method_43058() - 0.5) * spread * 2, 0, 0, 0);
            if (++n >= 6) break; // at most six drips per tick
        }
    }
}
