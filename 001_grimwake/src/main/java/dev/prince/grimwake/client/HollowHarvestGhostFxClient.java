/*
 * Draws client-side ghost effects around players. A per-tick step spawns short-lived particles
 * into a per-player state map, and a world-render callback draws them as camera-facing or
 * ground-flat quads from a generated four-tile sprite sheet. initialize registers three handlers:
 * the tick handler, the after-entities render handler and a disconnect handler that empties the
 * map. tick reads each player's preset from HollowHarvestNightRenderer, removes expired particles,
 * and calls neck and feet to emit new ones within the budget from cap. render reads the same map
 * in three passes over separate buffers: glowing sprites, wisp ribbons, then smoke puffs. It also
 * draws per-preset extras that have no stored particles.
 */
package dev.prince.grimwake.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4066;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_742;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All state is static and shared between the tick and render callbacks; the private constructor
 * blocks instances.
 */
public final class HollowHarvestGhostFxClient {
    /**
     * Particle budget per list at full settings; cap returns this, half of it (7), or 0.
     */
    public static final int CAP = 14;
    public static final int DEFAULT = 1;
    /**
     * Indexed by preset number: index 0 is the disabled state and 1 to 5 match the switch cases in
     * neck, feet and render.
     */
    public static final String[] NAMES = {"off", "G1 Soul Wisps", "G2 Grave Motes", "G3 Smouldering", "G4 Will-o'-wisp", "G5 Haunting"};

    /**
     * Sizes below are half-widths in blocks: billboard spans each quad from -size to +size, so
     * MOTE gives a mote 0.14 across.
     */
    public static final double MOTE = 0.07;
    public static final double MIST = 0.50;
    public static final double SMOKE_SIZE = 0.13;
    public static final double SPARK_SIZE = 0.055;
    public static final double PRINT_SIZE = 0.22;
    public static final double FLAME_SIZE = 0.24;
    public static final double SKULL_SIZE = 0.22;
    public static final double ANKLE = 0.065;
    /**
     * POOL is the radius of the preset 1 floor glow; STUMP is the radius of the glow drawn at neck
     * height for preset 4.
     */
    public static final double POOL = 0.9;
    public static final double STUMP = 0.38;
    public static final double THREAD = 0.05;
    /**
     * HALO multiplies a core size to get the wider glow quad in glowDot and the outer wisp ribbon.
     */
    public static final double HALO = 2.6;
    public static final double HALO_LEVEL = 0.32;

    /**
     * Identifier under which ensureSprites registers the generated sheet; both sprite layers in
     * render sample it.
     */
    private static final class_2960 SPRITES = new class_2960("grimwake_reborn", "textures/hollow_harvest/ghost_sprites_generated.png");
    /**
     * Tile indices in the 64x16 sheet; tile t covers u from t/4 to (t+1)/4. Bit.sprite holds one
     * of these.
     */
    private static final int DOT = 0, FLAME = 1, SKULL = 2, PRINT = 3;
    /**
     * Bit.kind values; they share numbers with the tiles but are a separate axis, so a SOFT Bit
     * with sprite SKULL draws as a skull.
     */
    private static final int SOFT = 0, SMOKE = 1, SPARK = 2, WISP = 3;
    /**
     * Per-player state kept across ticks: two particle lists, countdown timers in seconds that
     * drop 0.05 per tick, distance walked for footprints, smoothed horizontal speed, last
     * position, the own flag and the preset the lists were built for.
     */
    private static final class Haunt {
        final List<Bit> neck = new ArrayList<>();
        final List<Bit> feet = new ArrayList<>();
        double neckIn, feetIn, sparkIn = 0.3, walked, speed;
        /**
         * preset starts at -1 so the first tick always sees a change and runs the reset branch.
         */
        class_243 last; boolean leftFoot, own; int preset = -1;
    }
    /**
     * Keyed by the integer from method_5628; render resolves each key back through method_8469 and
     * skips keys that no longer give a player.
     */
    private static final Map<Integer, Haunt> HAUNTS = new HashMap<>();
    private static final Random R = new Random();
    /**
     * spritesReady makes ensureSprites build the texture once.
     */
    private static boolean initialized, spritesReady;
    /**
     * Number of players drawn, summed over all frames.
     */
    private static long draws;
    private HollowHarvestGhostFxClient() {}
    public static long drawCountForTests() { return draws; }
    /**
     * Returns {neck count, feet count, cap, preset}, adding the elements render draws without
     * stored Bits: the preset 4 neck glow when own is false, the preset 1 pool and the preset 5
     * ankle ring. A player with no state gets an empty array.
     */
    public static int[] countsForTests(class_742 player) {
        Haunt h = HAUNTS.get(player.method_5628());
        if (h == null) return new int[0];
        int cap = cap(class_310.method_1551());
        return new int[]{h.neck.size() + (h.preset == 4 && !h.own && cap > 0 ? 1 : 0),
            h.feet.size() + (h.preset == 1 && cap > 0 ? 1 : 0) + (h.preset == 5 ? ankles(cap) : 0), cap, h.preset};
    }

    /**
     * Guarded so repeated calls do not register the handlers twice.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(HollowHarvestGhostFxClient::tick);
        WorldRenderEvents.AFTER_ENTITIES.register(HollowHarvestGhostFxClient::render);
        // Clearing on disconnect keeps state under old keys from carrying into the next session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> HAUNTS.clear());
    }
    /**
     * Budget from the option read off field_1690 and from Performance.effects(): zero when the
     * mode is field_18199 or effects is 0 or less; CAP / 2 = 7 when the mode is field_18198 or
     * effects is exactly 1; otherwise 14.
     */
    private static int cap(class_310 client) {
        class_4066 mode = client.field_1690.method_42475().method_41753();
        int effects = Performance.effects();
        if (mode == class_4066.field_18199 || effects <= 0) return 0;
        if (mode == class_4066.field_18198 || effects == 1) return CAP / 2;
        return CAP;
    }
    /**
     * Preset 5 ring size: 12 points at cap 14, 7 at cap 7, none at 0.
     */
    private static int ankles(int cap) { return Math.min(12, cap); }
    private static double rnd() { return R.nextDouble(); }
    private static long count(List<Bit> bits, int kind) { return bits.stream().filter(b -> b.kind() == kind).count(); }

    private static void tick(class_310 client) {
        // Without a world or field_1773 there is nothing to track, so all state is dropped.
        if (client.field_1687 == null || client.field_1773 == null) { HAUNTS.clear(); return; }
        // Seconds of world time, from method_8510 ticks at 20 per second; Bit.born and Bit.life
        // use this clock.
        double now = client.field_1687.method_8510() / 20.0;
        int cap = cap(client);
        class_243 camera = client.field_1773.method_19418().method_19326();
        // Collects the players still eligible this tick; every other key is removed from HAUNTS at
        // the end.
        HashSet<Integer> seen = new HashSet<>();
        for (class_742 player : client.field_1687.method_18456()) {
            int preset = HollowHarvestNightRenderer.ghostPreset(player.method_5628());
            // Skips players with no preset, players that are not ghostly, players for whom
            // method_7325 is true, and players whose method_5707 against the camera is over 1024.
            // Skipped players lose their state through retainAll.
            if (preset <= 0 || !HollowHarvestNightRenderer.ghostly(player) || player.method_7325() || player.method_5707(camera) > 1024) continue;
            Haunt h = HAUNTS.computeIfAbsent(player.method_5628(), k -> new Haunt()); seen.add(player.method_5628());
            // A preset change empties both lists and resets the timers, so particles of the old
            // style never mix with the new one.
            if (h.preset != preset) { h.neck.clear(); h.feet.clear(); h.preset = preset; h.walked = 0; h.feetIn = 0; h.neckIn = 0; h.sparkIn = 0.3; }
            class_243 pos = player.method_19538();
            // Horizontal distance moved since the last tick; Y is ignored.
            double step = h.last == null ? 0 : Math.hypot(pos.field_1352 - h.last.field_1352, pos.field_1350 - h.last.field_1350);
            // Moves of more than 4 blocks in one tick count as no movement.
            if (step > 4) step = 0;
            // Exponential smoothing toward blocks per second, closing 40% of the gap each tick.
            // Moving 0.2 per tick targets 4, so speed goes 0, 1.6, 2.56 and so on.
            h.last = pos; h.speed += (step * 20 - h.speed) * 0.4; h.walked += step;
            // Drops Bits past their life, and Bits born more than a second ahead of now, which
            // appear when world time jumps backwards.
            h.neck.removeIf(b -> now - b.born() > b.life() || now < b.born() - 1); h.feet.removeIf(b -> now - b.born() > b.life() || now < b.born() - 1);
            // Checked after expiry and before spawning, so lowering the setting empties the lists
            // at once.
            if (cap <= 0) { h.neck.clear(); h.feet.clear(); continue; }
            // own is true for the method_1560 entity when the option from method_31044 answers
            // method_31034; that player's neck list is cleared instead of filled.
            h.own = client.method_1560() == player && client.field_1690.method_31044().method_31034();
            if (h.own) h.neck.clear(); else neck(player, h, now, cap);
            feet(player, h, now, cap);
        }
        HAUNTS.keySet().retainAll(seen);
    }
    /**
     * Emits neck particles for the current preset at neckHeight + 0.02 above the player. When a
     * timer reaches zero it is reset to the preset's interval, and one Bit is added if that kind's
     * count is under its limit. A full list therefore delays spawns rather than replacing old
     * Bits. Position and velocity are stored once; render derives the current place from age.
     */
    private static void neck(class_742 p, Haunt h, double now, int cap) {
        class_243 n = p.method_19538().method_1031(0, HollowHarvestNightRenderer.neckHeight(p) + 0.02, 0);
        h.neckIn -= 0.05; h.sparkIn -= 0.05;
        switch (h.preset) {
            // Preset 1: a wisp every 0.5–0.8 s, at most min(3, cap), with no velocity; render
            // turns it into a rising helical ribbon.
            case 1 -> { if (h.neckIn <= 0) { h.neckIn = 0.5 + 0.3 * rnd(); if (count(h.neck, WISP) < Math.min(3, cap)) h.neck.add(new Bit(WISP, 0, n.field_1352, n.field_1351, n.field_1350, 0, 0, 0, now, 2.2, THREAD, rnd() * Math.PI * 2, 0)); } }
            // Preset 2: motes every 0.18 s within 0.14 of the neck, rising 0.30–0.45 per second.
            // With a 2.6 s life about 14 would be alive at once, so cap 14 is reached.
            case 2 -> { if (h.neckIn <= 0) { h.neckIn = 0.18; if (h.neck.size() < cap) { double a = rnd() * Math.PI * 2, r = 0.14 * rnd(); h.neck.add(new Bit(SOFT, 0, n.field_1352 + Math.cos(a) * r, n.field_1351, n.field_1350 + Math.sin(a) * r, (rnd() - 0.5) * 0.12, 0.30 + 0.15 * rnd(), (rnd() - 0.5) * 0.12, now, 2.6, MOTE * (0.8 + 0.4 * rnd()), rnd() * 6, 0)); } } }
            // Preset 3: smoke every 0.2 s up to cap - 2, plus at most 2 sparks every 1.2–2.2 s
            // with a faster upward kick.
            case 3 -> { if (h.neckIn <= 0) { h.neckIn = 0.20; if (count(h.neck, SMOKE) < cap - 2) h.neck.add(new Bit(SMOKE, 0, n.field_1352, n.field_1351, n.field_1350, 0, 0.32, 0, now, 2.2, SMOKE_SIZE, rnd() * Math.PI * 2, 0)); } if (h.sparkIn <= 0) { h.sparkIn = 1.2 + rnd(); if (count(h.neck, SPARK) < 2) h.neck.add(new Bit(SPARK, 0, n.field_1352, n.field_1351 + 0.05, n.field_1350, (rnd() - 0.5) * 0.35, 0.65 + 0.25 * rnd(), (rnd() - 0.5) * 0.35, now, 0.9, SPARK_SIZE, 0, 0)); } }
            // Preset 4: sparks only, every 1.2–2.4 s, at most min(3, cap - 1); render adds the
            // steady neck glow.
            case 4 -> { if (h.sparkIn <= 0) { h.sparkIn = 1.2 + 1.2 * rnd(); if (count(h.neck, SPARK) < Math.min(3, cap - 1)) h.neck.add(new Bit(SPARK, 0, n.field_1352 + (rnd() - 0.5) * 0.12, n.field_1351, n.field_1350 + (rnd() - 0.5) * 0.12, (rnd() - 0.5) * 0.12, 0.55, (rnd() - 0.5) * 0.12, now, 1.1, SPARK_SIZE, 0, 0)); } }
            // Preset 5: a skull every 1.8–2.8 s, at most min(3, cap), which render sways as it
            // rises.
            case 5 -> { if (h.neckIn <= 0) { h.neckIn = 1.8 + rnd(); if (count(h.neck, SOFT) < Math.min(3, cap)) h.neck.add(new Bit(SOFT, SKULL, n.field_1352, n.field_1351, n.field_1350, 0, 0.32, 0, now, 2.2, SKULL_SIZE, rnd() * Math.PI * 2, 0)); } }
        }
    }
    /**
     * Emits foot-level particles around the player's position. Presets 1 and 5 add nothing here,
     * because render draws their pool and ankle ring directly.
     */
    private static void feet(class_742 p, Haunt h, double now, int cap) {
        class_243 f = p.method_19538();
        // Only preset 3 accumulates walked; every other preset zeroes it each tick.
        if (h.preset != 3) h.walked = 0;
        h.feetIn -= 0.05;
        switch (h.preset) {
            case 2 -> { if (h.feetIn <= 0) { h.feetIn = 0.20; if (h.feet.size() < cap) { double a = rnd() * Math.PI * 2, r = 0.20 + 0.30 * rnd(); h.feet.add(new Bit(SOFT, 0, f.field_1352 + Math.cos(a) * r, f.field_1351 + 0.08, f.field_1350 + Math.sin(a) * r, Math.cos(a) * 0.10, 0.02, Math.sin(a) * 0.10, now, 2.6, MIST * (0.85 + 0.3 * rnd()), rnd(), 0)); } } }
            // Preset 3: one print per 0.55 blocks walked, alternating 0.14 to either side along
            // the yaw from field_6283, which is also stored for flat. Unlike the other presets, a
            // full list drops its oldest print, so the trail follows a moving player.
            case 3 -> { if (h.walked >= 0.55) { h.walked = 0; h.leftFoot = !h.leftFoot; if (h.feet.size() >= cap) h.feet.remove(0); double yaw = Math.toRadians(p.field_6283), side = h.leftFoot ? 0.14 : -0.14; h.feet.add(new Bit(SOFT, PRINT, f.field_1352 + Math.cos(yaw) * side, f.field_1351 + 0.015, f.field_1350 + Math.sin(yaw) * side, 0, 0, 0, now, 1.5, PRINT_SIZE, rnd(), p.field_6283)); } }
            // Preset 4: only while smoothed speed is above 0.5 blocks per second, a flame every
            // 0.06 s at 0.08–0.28 from the feet, living 0.55 s.
            case 4 -> { if (h.speed > 0.5 && h.feetIn <= 0) { h.feetIn = 0.06; if (h.feet.size() < cap) { double a = rnd() * Math.PI * 2, r = 0.08 + 0.2 * rnd(); h.feet.add(new Bit(SOFT, FLAME, f.field_1352 + Math.cos(a) * r, f.field_1351 + 0.02, f.field_1350 + Math.sin(a) * r, 0, 0.40, 0, now, 0.55, FLAME_SIZE * (0.8 + 0.4 * rnd()), rnd(), 0)); } } }
        }
    }

    private static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // With no state there is nothing to draw, so the sprite texture is not built until a frame
        // has something.
        if (client.field_1687 == null || HAUNTS.isEmpty() || context.matrixStack() == null || context.consumers() == null) return;
        ensureSprites();
        float delta = context.tickDelta();
        // Adds tickDelta so now advances between ticks and motion stays smooth; a Bit's age is now
        // minus born.
        double now = (client.field_1687.method_8510() + delta) / 20.0;
        class_243 cam = context.camera().method_19326();
        Quaternionf rot = context.camera().method_23767();
        // Camera right and up axes, so billboards always face the viewer.
        Vector3f right = new Vector3f(1, 0, 0).rotate(rot), up = new Vector3f(0, 1, 0).rotate(rot);
        Matrix4f m = context.matrixStack().method_23760().method_23761();
        int cap = cap(client);
        // Bits can remain for a frame after the setting drops, until tick clears them; this stops
        // them from being drawn.
        if (cap <= 0) return;
        int MOTECOL = 0x47E135, HALOCOL = 0x2AB43A;
        class_4588 glow = context.consumers().getBuffer(class_1921.method_23026(SPRITES));
        for (Map.Entry<Integer, Haunt> e : HAUNTS.entrySet()) {
            // Keys whose entity is gone or is no longer a player are skipped here; tick removes
            // them.
            if (!(client.field_1687.method_8469(e.getKey()) instanceof class_742 player)) continue;
            Haunt h = e.getValue();
            // Neck effects follow opacity, foot effects follow combatOpacity.
            float fade = HollowHarvestNightRenderer.opacity(player, delta);
            float feetFade = HollowHarvestNightRenderer.combatOpacity(player, delta);
            // Player position at the partial tick, offset by the camera; it anchors the per-preset
            // extras below.
            class_243 feet = player.method_30950(delta).method_1020(cam);
            double neckY = HollowHarvestNightRenderer.neckHeight(player);
            for (List<Bit> list : List.of(h.neck, h.feet)) for (Bit b : list) {
                // Wisps are drawn as ribbons in the second pass.
                if (b.kind() == WISP) continue;
                float lf = list == h.neck ? fade : feetFade;
                // k is the fraction of life used; env fades in over 0.15 s and out linearly. A 2.6
                // s mote at age 0.075 gives 0.5 × 0.971 ≈ 0.49, and at 1.3 s gives 0.5.
                double a = Math.max(0, now - b.born()), k = a / b.life(), env = Math.min(1, a / 0.15) * (1 - k);
                // Straight-line position: spawn point plus velocity times age.
                class_243 at = new class_243(b.x() + b.vx() * a, b.y() + b.vy() * a, b.z() + b.vz() * a).method_1020(cam);
                // Smoke maps to -1 so it takes its own branch whatever its sprite; other kinds
                // dispatch on the tile.
                switch (b.kind() == SMOKE ? -1 : b.sprite()) {
                    // A faint glow behind each smoke puff, growing 0.12 per second and fading in
                    // over 0.25 s.
                    case -1 -> { class_243 s = smokeAt(b, a, cam); glowDot(glow, m, s, right, up, (b.size() + 0.12 * a) * 1.2, 0x0D8640, 0.45 * (1 - k) * Math.min(1, a / 0.25) * lf); }
                    // Flame shrinks to 55% by the end of life and stands upright at its point,
                    // with a halo raised 0.6 of its size.
                    case FLAME -> { double s = b.size() * (1 - 0.45 * k), level = env * lf; glowDot(glow, m, at.method_1031(0, s * 0.6, 0), right, up, s * 0.9, HALOCOL, level * 0.6); upright(glow, m, at, right, s, FLAME, HollowHarvestNightRenderer.ghostColor(1 - 0.5 * k), level); }
                    // Skull wobbles up to 0.06 in X and Z with a phase from seed, over a soft halo
                    // 1.9 times wider.
                    case SKULL -> { class_243 s = at.method_1031(Math.sin(a * 2.4 + b.seed()) * 0.06, 0, Math.cos(a * 2.1 + b.seed()) * 0.06); double level = 0.85 * env * lf; billboard(glow, m, s, right, up, b.size() * 1.9, SOFT, HALOCOL, level * 0.32); billboard(glow, m, s, right, up, b.size(), SKULL, HollowHarvestNightRenderer.ghostColor(1 - 0.4 * k), level); }
                    // Print lies flat at its stored yaw, flickering between 0.7 and 1.0 of its
                    // fading level.
                    case PRINT -> { double level = (1 - k) * (0.85 + 0.15 * Math.sin(now * 9 + b.seed() * 6)) * lf; flat(glow, m, at, b.size() * 1.8, b.yaw(), SOFT, HALOCOL, level * 0.35); flat(glow, m, at, b.size(), b.yaw(), PRINT, HollowHarvestNightRenderer.ghostColor(1 - 0.5 * k), level); }
                    // Dot tiles: sparks fall by 0.25 a², so a 1 s old spark is 0.25 below its
                    // straight path; foot motes grow 40% and dim; neck motes wobble by up to 0.04.
                    default -> {
                        if (b.kind() == SPARK) glowDot(glow, m, at.method_1023(0, 0.25 * a * a, 0), right, up, b.size() * (1 - 0.4 * k), MOTECOL, (1 - k) * lf);
                        else if (list == h.feet) billboard(glow, m, at, right, up, b.size() * (1 + 0.4 * k), DOT, HollowHarvestNightRenderer.ghostColor(0.55 - 0.4 * k), 0.42 * env * lf);
                        else glowDot(glow, m, at.method_1031(Math.sin(a * 1.7 + b.seed()) * 0.04, 0, Math.cos(a * 1.3 + b.seed()) * 0.04), right, up, b.size(), HollowHarvestNightRenderer.ghostColor(1 - 0.5 * k), env * lf);
                    }
                }
            }
            // Preset 1: two floor discs pulsing at 2.2 rad/s, the inner one 0.005 higher so the
            // two do not share a plane.
            if (h.preset == 1) { double pulse = 0.5 + 0.5 * Math.sin(now * 2.2); flat(glow, m, feet.method_1031(0, 0.02, 0), POOL, 0, DOT, HALOCOL, (0.55 + 0.2 * pulse) * feetFade); flat(glow, m, feet.method_1031(0, 0.025, 0), POOL * 0.45, 0, DOT, MOTECOL, (0.4 + 0.25 * pulse) * feetFade); }
            // Preset 4: a pulsing glow at neck height, left out when own is true.
            if (h.preset == 4 && !h.own) { double s = Math.sin(now * 3); class_243 w = feet.method_1031(0, neckY + 0.04, 0); billboard(glow, m, w, right, up, STUMP, DOT, HALOCOL, (0.7 + 0.1 * s) * fade); billboard(glow, m, w, right, up, STUMP * 0.4, DOT, MOTECOL, (0.9 + 0.1 * s) * fade); }
            // Preset 5: n dots spaced 2π/n apart, turning at 0.9 rad/s at radius 0.41–0.49 and
            // bobbing about 0.13 above the feet, with colours alternating.
            if (h.preset == 5) { int n = ankles(cap); for (int i = 0; i < n; i++) { double ang = now * 0.9 + i * Math.PI * 2 / n, r = 0.45 + 0.04 * Math.sin(now * 1.7 + i); glowDot(glow, m, feet.method_1031(Math.cos(ang) * r, 0.13 + 0.06 * Math.sin(now * 1.3 + i), Math.sin(ang) * r), right, up, ANKLE, i % 2 == 0 ? MOTECOL : HALOCOL, feetFade); } }
            draws++;
        }
        // Second pass: wisp ribbons, built by strip from coloured vertices with no texture
        // coordinates, into the method_23593 layer.
        class_4588 lines = context.consumers().getBuffer(class_1921.method_23593());
        for (Map.Entry<Integer, Haunt> e : HAUNTS.entrySet()) if (client.field_1687.method_8469(e.getKey()) instanceof class_742 player) {
            float fade = HollowHarvestNightRenderer.opacity(player, delta);
            for (Bit b : e.getValue().neck) {
                if (b.kind() != WISP) continue;
                // The ribbon is a window [s0, s1] along a helix: the head s1 climbs 1.4 per unit
                // of life up to 1.1, and the tail trails 0.55 behind. For a 2.2 s wisp at half
                // life, s1 = 0.7 and s0 = 0.15.
                double a = Math.max(0, now - b.born()), life = a / b.life(), s1 = Math.min(1.1, life * 1.4), s0 = Math.max(0, s1 - 0.55);
                // Alpha fades in over 0.2 s and falls with (1 - life)^0.6; near-invisible or empty
                // windows are skipped.
                double alpha = 0.95 * Math.min(1, a / 0.2) * Math.pow(1 - life, 0.6) * fade; if (alpha < 0.01 || s1 <= s0) continue;
                java.util.ArrayList<class_243> pts = new java.util.ArrayList<>(); java.util.ArrayList<Integer> colors = new java.util.ArrayList<>();
                // Ten samples; radius widens from 0.04, and the angle turns 3 radians per block of
                // height starting at the seed.
                for (int j = 0; j < 10; j++) { double s = s0 + (s1 - s0) * j / 9; double r = 0.04 + 0.12 * s; double t = b.seed() + 3 * s;
                    pts.add(new class_243(b.x() + Math.cos(t) * r, b.y() + s, b.z() + Math.sin(t) * r).method_1020(cam)); colors.add(HollowHarvestNightRenderer.ghostColor(1 - 0.9 * s)); }
                // Wide faint halo ribbon first, then the core at the Bit's own width.
                strip(lines, m, pts, colors, b.size() * HALO, alpha * 0.3);
                strip(lines, m, pts, colors, b.size(), alpha);
            }
        }
        // Smoke puffs get their own pass with real sprite alpha; they expand and drift as they fade.
        class_4588 smoke = context.consumers().getBuffer(class_1921.method_23580(SPRITES));
        // Smoke colour with each channel cut to 55% by integer division.
        int SMOKECOL = (0x0D8640 >> 16 & 255) * 55 / 100 << 16 | (0x0D8640 >> 8 & 255) * 55 / 100 << 8 | (0x0D8640 & 255) * 55 / 100;
        for (Map.Entry<Integer, Haunt> e : HAUNTS.entrySet()) if (client.field_1687.method_8469(e.getKey()) instanceof class_742 player) {
            float fade = HollowHarvestNightRenderer.opacity(player, delta);
            for (Bit b : e.getValue().neck) {
                if (b.kind() != SMOKE) continue;
                double a = Math.max(0, now - b.born()), k = a / b.life();
                // Alpha reaches 0x99 after 0.25 s and falls to zero at the end of life.
                sprite(smoke, m, smokeAt(b, a, cam), right, up, b.size() + 0.12 * a, SOFT, SMOKECOL,
                    (int) (0x99 * Math.min(1, a / 0.25) * (1 - k) * fade));
            }
        }
    }

    /**
     * Smoke rises by vy but spirals outward: the radius grows 0.09 per second of age and the angle
     * turns 2 rad/s from the seed.
     */
    private static class_243 smokeAt(Bit b, double a, class_243 cam) {
        return new class_243(b.x() + Math.cos(b.seed() + 2 * a) * 0.09 * a,
            b.y() + b.vy() * a,
            b.z() + Math.sin(b.seed() + 2 * a) * 0.09 * a).method_1020(cam);
    }
    /**
     * A core quad plus a halo HALO times wider at 32% of its level.
     */
    private static void glowDot(class_4588 c, Matrix4f m, class_243 at, Vector3f right, Vector3f up, double size, int rgb, double level) {
        billboard(c, m, at, right, up, size * HALO, DOT, 0x2AB43A, level * 0.32); billboard(c, m, at, right, up, size, DOT, rgb, level);
    }
    /**
     * Square of half-width size spanning right and up around at. Colour is scaled by level with
     * alpha fixed at 255, so brightness carries the fade. A level at or below 0.004 draws nothing,
     * and a level above 1 is clamped.
     */
    private static void billboard(class_4588 c, Matrix4f m, class_243 at, Vector3f right, Vector3f up, double size, int tile, int rgb, double level) {
        if (level <= 0.004) return; level = Math.min(1, level);
        int r = (int) ((rgb >> 16 & 255) * level), g = (int) ((rgb >> 8 & 255) * level), b = (int) ((rgb & 255) * level);
        // u selects the tile's column; v is 1 at the lower corners so the tile appears upright.
        float[][] corners = {{-1,-1},{1,-1},{1,1},{-1,1}}; float u0 = tile / 4f, u1 = (tile + 1) / 4f;
        // Each quad is sent twice, the second time with its corners reversed, so it shows from
        // both sides.
        for (int side = 0; side < 2; side++) for (int i = 0; i < 4; i++) {
            float[] p = corners[side == 0 ? i : 3 - i]; float x = (float) (p[0] * size), y = (float) (p[1] * size);
            c.method_22918(m, (float) at.field_1352 + right.x() * x + up.x() * y, (float) at.field_1351 + right.y() * x + up.y() * y, (float) at.field_1350 + right.z() * x + up.z() * y)
                .method_1336(r, g, b, 255).method_22913(p[0] < 0 ? u0 : u1, p[1] < 0 ? 1 : 0).method_22922(class_4608.field_21444).method_22916(15728880).method_22914(0, 1, 0).method_1344();
        }
    }
    private static void sprite(class_4588 c, Matrix4f m, class_243 at, Vector3f right, Vector3f up, double size, int tile, int rgb, int alpha) {
        // Alpha of 0 or 1 is skipped; unlike billboard, colour stays fixed and alpha carries the
        // fade.
        if (alpha <= 1) return;
        float[][] corners = {{-1,-1},{1,-1},{1,1},{-1,1}}; float u0 = tile / 4f, u1 = (tile + 1) / 4f;
        for (int side = 0; side < 2; side++) for (int i = 0; i < 4; i++) {
            float[] p = corners[side == 0 ? i : 3 - i]; float x = (float) (p[0] * size), y = (float) (p[1] * size);
            c.method_22918(m, (float) at.field_1352 + right.x() * x + up.x() * y, (float) at.field_1351 + right.y() * x + up.y() * y, (float) at.field_1350 + right.z() * x + up.z() * y)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.min(255, alpha)).method_22913(p[0] < 0 ? u0 : u1, p[1] < 0 ? 1 : 0).method_22922(class_4608.field_21444).method_22916(15728880).method_22914(0, 1, 0).method_1344();
        }
    }
    /**
     * Keeps the quad vertical, using camera right flattened to XZ and world up. The centre is
     * raised by size so the bottom edge sits at at. Looking straight up or down leaves no
     * horizontal right, so X is used instead.
     */
    private static void upright(class_4588 c, Matrix4f m, class_243 at, Vector3f right, double size, int tile, int rgb, double level) {
        Vector3f flat = new Vector3f(right.x(), 0, right.z()); if (flat.lengthSquared() < 1e-6) flat.set(1, 0, 0); flat.normalize();
        billboard(c, m, at.method_1031(0, size, 0), flat, new Vector3f(0, 1, 0), size, tile, rgb, level);
    }
    /**
     * Lays the quad in the horizontal plane, turned by yaw degrees; prints and the preset 1 pool
     * use it.
     */
    private static void flat(class_4588 c, Matrix4f m, class_243 at, double size, float yaw, int tile, int rgb, double level) {
        double t = Math.toRadians(yaw); Vector3f forward = new Vector3f((float) -Math.sin(t), 0, (float) Math.cos(t)), side = new Vector3f((float) Math.cos(t), 0, (float) Math.sin(t));
        billboard(c, m, at, side, forward, size, tile, rgb, level);
    }
    /**
     * Builds a ribbon through pts with per-point colour; each segment becomes a double-sided quad
     * between neighbouring points.
     */
    private static void strip(class_4588 c, Matrix4f m, List<class_243> pts, List<Integer> colors, double width, double alpha) {
        int n = pts.size(); class_243[] sides = new class_243[n];
        for (int i = 0; i < n; i++) {
            // Side offset: local tangent crossed with the camera-relative point, narrowing toward the tip.
            class_243 dir = pts.get(Math.min(n - 1, i + 1)).method_1020(pts.get(Math.max(0, i - 1)));
            class_243 s = dir.method_1036(pts.get(i));
            double len = s.method_1033();
            // Width runs from full at i = 0 to half at i = n - 1; a zero-length cross product
            // falls back to class_243.field_1353.
            sides[i] = len < 1e-6 ? class_243.field_1353 : s.method_1021(width * (1 - 0.5 * i / (n - 1)) / len);
        }
        for (int i = 1; i < n; i++) {
            // Alpha envelope from sin(π i/(n-1)): 0.3 of alpha at both ends and near full in the
            // middle. For n = 10, i = 4 gets about 0.99.
            double e0 = Math.sin(Math.PI * (i - 1) / (n - 1)), e1 = Math.sin(Math.PI * i / (n - 1));
            int a0 = (int) (255 * Math.min(1, alpha) * (0.3 + 0.7 * e0)), a1 = (int) (255 * Math.min(1, alpha) * (0.3 + 0.7 * e1));
            // Corners run p - side, q - side, q + side, p + side, so the quad straddles the centre
            // line.
            class_243 p = pts.get(i - 1), q = pts.get(i); class_243[] quad = {p.method_1020(sides[i-1]), q.method_1020(sides[i]), q.method_1019(sides[i]), p.method_1019(sides[i-1])};
            int[] al = {a0, a1, a1, a0}, rgb = {colors.get(i-1), colors.get(i), colors.get(i), colors.get(i-1)};
            for (int side = 0; side < 2; side++) for (int j = 0; j < 4; j++) { int v = side == 0 ? j : 3 - j;
                c.method_22918(m, (float) quad[v].field_1352, (float) quad[v].field_1351, (float) quad[v].field_1350).method_1336(rgb[v] >> 16 & 255, rgb[v] >> 8 & 255, rgb[v] & 255, al[v]).method_1344(); }
        }
    }
    /**
     * Builds the 64×16 sheet on the first render that has state. Each pixel's shape value goes
     * into all four channels, so alpha and grey level match; the result is registered under
     * SPRITES.
     */
    private static void ensureSprites() {
        if (spritesReady) return; spritesReady = true;
        class_1011 img = new class_1011(64, 16, true);
        for (int tile = 0; tile < 4; tile++) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            // DOT (0), and any index not listed, falls to dot.
            double a = switch (tile) { case FLAME -> flame(x, y); case SKULL -> skull(x, y); case PRINT -> print(x, y); default -> dot(x, y); };
            int v = (int) (255 * class_3532.method_15350(a, 0, 1)); img.method_4305(tile * 16 + x, y, v << 24 | v << 16 | v << 8 | v);
        }
        class_310.method_1551().method_1531().method_4616(SPRITES, new class_1043(img));
    }
    /**
     * Round falloff: r is 0 at the centre and 1 at 7.5 pixels. The pixel at (7,7) has r ≈ 0.094,
     * giving 1.35 × 0.906^1.6 ≈ 1.15, capped to 1.
     */
    private static double dot(int x, int y) { double r = Math.hypot(x - 7.5, y - 7.5) / 7.5; return r >= 1 ? 0 : Math.min(1, 1.35 * Math.pow(1 - r, 1.6)); }
    private static double flame(int x, int y) {
        // t is 0 at the bottom row and 1 at the top. The half-width w swells then tapers, the
        // centre line sways with height, and brightness falls away from the centre line and toward
        // the top. The 1.2 factor can exceed 1 before ensureSprites applies method_15350.
        double t = (15 - y) / 15.0, w = 5.5 * Math.pow(Math.sin(Math.PI * Math.min(1, (t + 0.08) / 1.08)), 0.8) * (1 - 0.55 * t), cx = 7.5 + 1.4 * Math.sin(t * 3.2) * t, d = Math.abs(x - cx); if (d >= w) return 0; return (1 - d / w) * (0.65 + 0.35 * (1 - t)) * 1.2;
    }
    private static double skull(int x, int y) {
        // A cranium ellipse and a jaw block, with eye, nose and teeth holes cut out.
        boolean cranium = Math.hypot(x - 7.5, (y - 6.5) * 1.1) <= 6.0, jaw = y >= 10 && y <= 13 && x >= 5 && x <= 10, eye = Math.hypot(x - 5, y - 6.5) <= 1.6 || Math.hypot(x - 10, y - 6.5) <= 1.6, nose = y >= 9 && y <= 10 && (x == 7 || x == 8), teeth = y == 12 && x % 2 == 0;
        // Brightness is 0.65 at the edge, rising toward the middle.
        if (!(cranium || jaw) || eye || nose || teeth) return 0; double edge = Math.hypot(x - 7.5, (y - 7) * 1.05) / 7.2; return 0.65 + 0.35 * (1 - Math.min(1, edge));
    }
    private static double print(int x, int y) {
        // Elliptical sole centred low in the tile, brightest at its centre.
        double sole = Math.pow((x - 7.5) / 3.2, 2) + Math.pow((y - 9.5) / 5.2, 2); if (sole <= 1) return 0.70 + 0.30 * (1 - sole);
        // Four toe circles near the top at a flat 0.9; the middle two sit 0.5 higher.
        for (int i = 0; i < 4; i++) { double tx = 5.6 + i * 1.3, ty = 3.2 - (i == 1 || i == 2 ? 0.5 : 0); if (Math.hypot(x - tx, y - ty) <= 1) return 0.90; } return 0;
    }
    /**
     * One particle: kind and sprite tile, spawn position, velocity per second, birth time and life
     * in seconds on the world clock, half-size, a random phase seed, and the yaw flat uses for
     * prints.
     */
    private record Bit(int kind, int sprite, double x, double y, double z, double vx, double vy, double vz, double born, double life, double size, double seed, float yaw) {}
}
