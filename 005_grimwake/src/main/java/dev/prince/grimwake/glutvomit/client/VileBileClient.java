/*
 * Turns each spray packet from the server into one short-lived stream and a batch of delayed
 * puddles, keeps them in two capped static lists, and animates both purely from world time. The
 * network receiver parses and clamps the packet, then hands the list changes to the client thread.
 * The end-of-tick handler spawns budgeted particles and sounds and drops expired entries, while
 * the after-entities render handler draws the same shapes as coloured quads. Tick and render call
 * the same shape functions (front, tail, at, strandAt, period, phase, bubbleAt), so particles
 * appear where geometry is drawn. Both lists are emptied on disconnect and whenever no world is
 * loaded.
 */
package dev.prince.grimwake.glutvomit.client;

import dev.prince.grimwake.glutvomit.VileBile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4066;
import net.minecraft.class_4588;
import net.minecraft.class_5498;
import net.minecraft.class_5743;
import net.minecraft.class_5819;
import net.minecraft.class_703;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the bile spray: draws the acid stream and the puddles it
 * leaves, and spawns their particles and sounds. Animation is procedural
 * (time in, shape out).
 */
public final class VileBileClient implements ClientModInitializer {

    /** One spray stream. `hits`: ids of entities splashed when it lands. */
    private static final class Spray {
        /**
         * Entity id of the caster, looked up again on every tick and frame by root; if it is not
         * loaded, mouth is used instead.
         */
        final int caster;
        final int seed;
        /**
         * Ticks the head takes to reach end; the receiver clamps it to 1..6, so front never
         * divides by zero.
         */
        final int land;
        final class_243 mouth;
        final class_243 end;
        /**
         * Set in 0..1 by the receiver; scales tube radius and the landing splash size.
         */
        final float strength;
        /**
         * World time the packet was handled; every animation age is measured from here.
         */
        final long born;
        final int[] hits;
        /**
         * Set the first tick age reaches land, so the landing splash fires only once per spray.
         */
        boolean landed;

        /**
         * Constructor parameter order differs from field order; the receiver passes mouth and end
         * before strength and seed.
         */
        Spray(int caster, class_243 mouth, class_243 end, float strength, int seed,
              int land, int[] hits, long born) {
            this.caster = caster;
            this.mouth = mouth;
            this.end = end;
            this.strength = strength;
            this.seed = seed;
            this.land = land;
            this.hits = hits;
            this.born = born;
        }
    }

    /** Acid on the ground. Geometry and bubble pops are pure functions of
     *  (seed, age), so the render layer draws exactly what the tick layer pops. */
    private static final class Puddle {
        final class_243 pos;
        final float radius;
        /**
         * Ticks after born before the puddle is removed; the receiver clamps it to 10..400.
         */
        final int life;
        final int seed;
        /**
         * May lie up to 20 ticks in the future, so a puddle can wait unseen (negative age) before
         * it appears.
         */
        final long born;
        final float[] rim = new float[16]; // amoeba outline multipliers
        final int[] cycle = new int[6]; // tick-thread pop detection, per bubble slot
        int nextHiss;
        boolean splashed;

        Puddle(class_243 pos, float radius, int life, int seed, long born) {
            this.pos = pos;
            this.radius = radius;
            this.life = life;
            this.seed = seed;
            this.born = born;
            // Seeded from the puddle seed, so the outline and first hiss delay come out the same
            // on every client that gets the same packet.
            Random r = new Random(seed);
            double p1 = r.nextDouble() * 6.3;
            double p2 = r.nextDouble() * 6.3;
            double p3 = r.nextDouble() * 6.3;
            for (int i = 0; i < RIM; i++) {
                double t = i * Math.PI * 2.0 / RIM;
                // Three sine harmonics with random phases bend the circle into a blob; their
                // amplitudes sum to 0.19, so each multiplier stays within 0.81..1.19.
                rim[i] = (float) (1.0 + 0.09 * Math.sin(t * 2.0 + p1)
                        + 0.06 * Math.sin(t * 3.0 + p2) + 0.04 * Math.sin(t * 5.0 + p3));
            }
            // MIN_VALUE marks a bubble slot not yet observed, so the first tick only records its
            // cycle and cannot count a false pop.
            java.util.Arrays.fill(cycle, Integer.MIN_VALUE);
            // First hiss comes after 8..19 ticks; later ones are rescheduled by tick.
            nextHiss = 8 + r.nextInt(12);
        }
    }

    /**
     * Mutated only inside client.execute, tick and the disconnect handler; the oldest entry is
     * dropped first when full.
     */
    private static final List<Spray> SPRAYS = new ArrayList<>();
    private static final List<Puddle> PUDDLES = new ArrayList<>();
    /**
     * Draw and particle cut-off distance; comparisons use squared distance against RANGE * RANGE,
     * so no square root is needed.
     */
    private static final double RANGE = 56.0;
    /**
     * Caps on live streams and puddles; with 8 puddles per packet at most, three packets can
     * already fill the puddle list.
     */
    private static final int MAX_SPRAYS = 6;
    private static final int MAX_PUDDLES = 24;

    // World-space tube tessellation.
    private static final int SEG = 18;
    /**
     * SIDES rings the main body; CORE_SIDES is used both for the inner core of the main body and
     * as the ring size of every fan strand.
     */
    private static final int SIDES = 7;
    private static final int STRANDS = 3; // fan strands forking off the body
    private static final int CORE_SIDES = 4;
    private static final int RIM = 16; // puddle outline segments
    /**
     * Bubble slots for puddles of radius 0.8 or more; smaller puddles use only 4, and Puddle.cycle
     * is sized to fit this count.
     */
    private static final int BUBBLES = 6;

    // Per-tick particle budget at full particle settings.
    private static final int PARTICLE_BUDGET = 14;

    // Timeline (ticks): the stream holds POUR ticks after landing, then its
    // tail retracts over LET_GO ticks.
    private static final int POUR = 6;
    private static final int LET_GO = 5;
    private static final int SPREAD = 6;
    // Puddles fade out over their last DRY ticks.
    private static final int DRY = 30;

    /** Minimum brightness of the rendered acid. */
    private static final float LIGHT_FLOOR = 0.5F;

    // Colours as RGBA.
    private static final float[] SHELL_DARK = {0.42F, 0.62F, 0.08F, 0.62F};
    private static final float[] SHELL_LIGHT = {0.74F, 0.90F, 0.18F, 0.70F};
    private static final float[] CORE = {0.93F, 0.99F, 0.48F, 0.88F};
    private static final float[] SCORCH = {0.09F, 0.11F, 0.03F, 0.50F};
    private static final float[] RIM_C = {0.30F, 0.44F, 0.06F, 0.80F};
    private static final float[] BODY_EDGE = {0.50F, 0.71F, 0.10F, 0.80F};
    private static final float[] BODY_MID = {0.74F, 0.91F, 0.20F, 0.84F};
    private static final float[] GLOSS = {0.96F, 1.0F, 0.72F, 0.40F};
    private static final float[] BUBBLE_MID = {0.86F, 0.97F, 0.46F, 0.50F};
    private static final float[] BUBBLE_RIM = {0.46F, 0.68F, 0.10F, 0.90F};
    private static final float[] SHINE = {1.0F, 1.0F, 0.90F, 0.85F};

    // Acid green applied to tinted particles.
    private static final float ACID_R = 0.74F;
    private static final float ACID_G = 0.92F;
    private static final float ACID_B = 0.16F;

    /**
     * Shared particle options built once: DUST for splashes, DUST_SMALL for the stream and bubble
     * pops.
     */
    private static final class_5743 DUST =
            new class_5743(new Vector3f(0.88F, 0.97F, 0.28F), new Vector3f(0.34F, 0.50F, 0.06F), 0.9F);
    private static final class_5743 DUST_SMALL =
            new class_5743(new Vector3f(0.80F, 0.95F, 0.30F), new Vector3f(0.42F, 0.58F, 0.10F), 0.55F);

    // Test counters.
    private static int packets;
    /**
     * framesDrawn counts frames with at least one quad; mostQuads keeps the largest per-frame quad
     * count seen.
     */
    private static int framesDrawn;
    private static int mostQuads;
    private static int pops;
    private static int landings;
    private static int puddlesSeen;

    /**
     * Registers the spray receiver, clears state on disconnect, and hooks tick to the end of each
     * client tick and render to the after-entities world pass.
     */
    @Override
    public void onInitializeClient() {
        // The packet must be read in exactly this order: caster, mouth, end, strength, seed, land,
        // puddle spots, then hit ids.
        ClientPlayNetworking.registerGlobalReceiver(VileBile.SPRAY, (client, handler, buf, sender) -> {
            int caster = buf.method_10816();
            class_243 mouth = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            class_243 end = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            // Every value from the packet is clamped before use, so a malformed packet cannot
            // produce a zero land time or huge puddles.
            float strength = class_3532.method_15363(buf.readFloat(), 0.0F, 1.0F);
            int seed = buf.readInt();
            int land = class_3532.method_15340(buf.method_10816(), 1, 6);
            // At most 8 puddle spots; each holds x, y, z, radius (0.2..2.5), life (10..400 ticks)
            // and start delay (0..20 ticks).
            int n = Math.min(8, buf.readUnsignedByte());
            double[][] spots = new double[n][6];
            for (int i = 0; i < n; i++) {
                spots[i][0] = buf.readDouble();
                spots[i][1] = buf.readDouble();
                spots[i][2] = buf.readDouble();
                spots[i][3] = class_3532.method_15363(buf.readFloat(), 0.2F, 2.5F);
                spots[i][4] = class_3532.method_15340(buf.method_10816(), 10, 400);
                spots[i][5] = class_3532.method_15340(buf.method_10816(), 0, 20);
            }
            // At most 16 hit entity ids, which get their own splash when the stream lands.
            int hitCount = Math.min(16, buf.readUnsignedByte());
            int[] hits = new int[hitCount];
            for (int i = 0; i < hitCount; i++) {
                hits[i] = buf.method_10816();
            }
            // Parsing happens in the receiver callback, but the lists are changed inside execute,
            // on the same client thread the tick and render handlers use.
            client.execute(() -> {
                if (client.field_1687 == null) {
                    return;
                }
                packets++;
                long now = client.field_1687.method_8510();
                // Evicts the oldest stream when six are live, so a seventh packet replaces the
                // first one.
                if (SPRAYS.size() >= MAX_SPRAYS) SPRAYS.remove(0);
                SPRAYS.add(new Spray(caster, mouth, end, strength, seed, land, hits, now));
                for (int i = 0; i < n; i++) {
                    // Each puddle gets seed * 31 + i, so puddles from one packet differ while
                    // staying reproducible; born is pushed forward by its delay.
                    if (PUDDLES.size() >= MAX_PUDDLES) PUDDLES.remove(0);
                    PUDDLES.add(new Puddle(new class_243(spots[i][0], spots[i][1], spots[i][2]),
                            (float) spots[i][3], (int) spots[i][4], seed * 31 + i, now + (long) spots[i][5]));
                }
            });
        });

        // Drops all animation state when leaving a server so nothing carries into the next world.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            SPRAYS.clear();
            PUDDLES.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(VileBileClient::tick);
        WorldRenderEvents.AFTER_ENTITIES.register(VileBileClient::render);
    }

    // --- shared head math (tick + render agree on the shape) ---

    /** Front (head) in 0..1 body coordinates: travels, then waits as a dead tip. */
    private static double front(Spray s, double age) {
        // Fraction of the throw covered by the head: with land 4 and age 2, x is 0.5 and the
        // result is 1 - 0.25 = 0.75; after age reaches land it stays at 1.
        double x = class_3532.method_15350(age / s.land, 0.0, 1.0);
        return 1.0 - (1.0 - x) * (1.0 - x); // ease-out: thrown hard, settles short
    }

    /** Tail in 0..1 body coordinates: retracts after the stream has poured. */
    private static double tail(Spray s, double age) {
        // Stays 0 until age passes land + POUR, then eases to 1 over LET_GO ticks: with land 4,
        // age 12.5 gives smooth(0.5) = 0.5.
        return smooth((age - (s.land + POUR)) / (double) LET_GO);
    }

    private static boolean streamDone(Spray s, double age) {
        // One tick of slack after the tail has fully retracted; with land 4 the stream ends once
        // age exceeds 16.
        return age > s.land + POUR + LET_GO + 1;
    }

    /** Stream origin: in front of the caster's eyes, following the caster.
     *  Falls back to the sent mouth position if the caster is not loaded. */
    private static class_243 root(class_310 client, Spray s, float delta) {
        // Looked up again every call so the origin moves with the caster while the stream is
        // alive.
        class_1297 caster = client.field_1687.method_8469(s.caster);
        if (caster == null) return s.mouth;
        // Offsets scale with caster height relative to 1.8, but never drop below 1, so only taller
        // casters push the origin further out.
        double sc = Math.max(1.0, caster.method_17682() / 1.8);
        class_243 look = caster.method_5828(delta);
        // In the caster's own first-person view the origin sits lower and further forward.
        boolean first = caster == client.field_1719 && client.field_1690.method_31044() == class_5498.field_26664;
        // Starts at the caster's eye position for this partial tick, drops down, then moves along
        // the look direction.
        return caster.method_5836(delta)
                .method_1031(0.0, -(first ? 0.30 : 0.16) * sc, 0.0)
                .method_1019(look.method_1021((first ? 0.85 : 0.30) * sc));
    }

    /** Stream point at body fraction t: the aim line bowed up by an arc,
     *  with a slow sideways wobble. */
    private static class_243 at(Spray s, class_243 root, double t, double age) {
        // The stream is aimed from the live root to the fixed end, so the whole curve bends if the
        // caster moves.
        class_243 d = s.end.method_1020(root);
        double len = d.method_1033();
        // Side is d with its first and third components swapped, one negated and the vertical one
        // zeroed, making it perpendicular to d; a zero-length d falls back to a fixed axis to
        // avoid a bad direction.
        class_243 side = len < 1.0e-4 ? new class_243(1, 0, 0)
                : new class_243(-d.field_1350, 0, d.field_1352).method_1029();
        // Parabolic lift 4t(1-t) peaks at t = 0.5 at 10% of the length: a 10-block throw rises 1
        // block at mid-point and returns to the aim line at both ends.
        double arc = 0.10 * len * 4.0 * t * (1.0 - t);
        // Wobble is zero at the root and grows along t; the low four seed bits give each spray its
        // own phase.
        double wob = 0.035 * t * Math.sin(t * 9.0 + age * 1.7 + (s.seed & 15));
        return root.method_1019(d.method_1021(t)).method_1031(0.0, arc, 0.0)
                .method_1019(side.method_1021(wob));
    }

    /** Body tube radius at fraction t / head front f / tail g. */
    private static double radius(Spray s, double t, double f, double g, double age) {
        // Base radius 0.07..0.14 by strength, growing to 2.2 times that at the far end.
        double r = (0.07 + 0.07 * s.strength) * (1.0 + 1.2 * t);
        r *= 1.0 + 0.18 * Math.sin(t * 22.0 - age * 3.1);
        // Pinches the tube to 35% near the head: within 0.12 behind the front the radius ramps
        // from 0.35 back to full.
        r *= 0.35 + 0.65 * smooth((f - t) / 0.12);
        if (g > 0.0) {
            // Once the tail moves, the radius also fades to zero over 0.15 ahead of the tail so
            // the stream end looks drawn in.
            r *= smooth((t - g) / 0.15);
        }
        return r;
    }

    // --- tick: sprite streams, puddle life, landings ---

    private static void tick(class_310 client) {
        // No world means no level to spawn into; clearing here also drops state when the world
        // unloads without a disconnect event.
        if (client.field_1687 == null) {
            SPRAYS.clear();
            PUDDLES.clear();
            return;
        }
        // Cheap exit so idle ticks do no option lookups or allocations.
        if (SPRAYS.isEmpty() && PUDDLES.isEmpty()) return;
        long now = client.field_1687.method_8510();
        // Wrapped in an array so splash can spend from the same per-tick budget; every particle
        // spawn below decrements it.
        int[] budget = {budget(client)};
        class_5819 rnd = client.field_1687.field_9229;
        class_243 cam = client.field_1719 == null ? null : client.field_1719.method_19538();

        Iterator<Spray> it = SPRAYS.iterator();
        while (it.hasNext()) {
            Spray s = it.next();
            double age = now - s.born;
            // Removes finished streams and ones whose birth time lies more than 20 ticks ahead of
            // world time.
            if (streamDone(s, age) || age < -20.0) {
                it.remove();
                continue;
            }
            // Streams whose end is more than RANGE from the camera entity spawn nothing and never
            // land, though they still expire.
            if (cam != null && s.end.method_1025(cam) > RANGE * RANGE) continue;
            // Uses a partial tick of 1.0, the caster's position at the end of this tick.
            class_243 root = root(client, s, 1.0F);
            double f = front(s, age);
            double g = tail(s, age);

            // Up to three particles along the stream, as the budget allows.
            for (int i = 0; i < 3 && budget[0] > 0; i++) {
                // Samples only the visible part of the stream, between the tail and the head.
                double t = g + (f - g) * rnd.method_43058();
                class_243 p = at(s, root, t, age);
                double r = radius(s, t, f, g, age);
                class_243 jit = new class_243(rnd.method_43059(), rnd.method_43059(), rnd.method_43059())
                        .method_1021(r * 0.8);
                // Slot 0 drips below the tube, slot 1 puffs dust, slot 2 sprays along the aim
                // direction every other tick; slot 2 still spends budget on odd ticks.
                switch (i) {
                    case 0 -> tint(client.field_1713.method_3056(class_2398.field_28802,
                            p.field_1352 + jit.field_1352, p.field_1351 - r, p.field_1350 + jit.field_1350,
                            0.0, 0.0, 0.0));
                    case 1 -> client.field_1687.method_8406(DUST_SMALL,
                            p.field_1352 + jit.field_1352, p.field_1351 + jit.field_1351, p.field_1350 + jit.field_1350,
                            0.0, 0.0, 0.0);
                    default -> {
                        if (age % 2.0 == 0.0) {
                            class_243 v = s.end.method_1020(root).method_1029().method_1021(0.18);
                            client.field_1687.method_8406(class_2398.field_11246,
                                    p.field_1352, p.field_1351, p.field_1350, v.field_1352, v.field_1351 + 0.05, v.field_1350);
                        }
                    }
                }
                budget[0]--;
            }

            // Landing: a splash at the stream end, one at each strand end, and
            // one on every entity that was hit.
            if (!s.landed && age >= s.land) {
                // Fires once, on the first tick at or after land; splashes are skipped silently
                // when the budget runs out.
                s.landed = true;
                landings++;
                // The main splash grows with strength: 1.1 at zero, 1.7 at full.
                splash(client, s.end, 1.1 + 0.6 * s.strength, 8, budget);
                for (int j = 0; j < STRANDS; j++) {
                    // Strand ends are taken at u = 1 through strandAt, the same point the render's
                    // strand tubes reach.
                    splash(client, strandAt(s, root, j, 1.0, age), 0.4, 3, budget);
                }
                // Ids not loaded on this client are skipped; a splash lands at 60% of a hit
                // entity's height.
                for (int id : s.hits) {
                    class_1297 ent = client.field_1687.method_8469(id);
                    if (ent != null) {
                        class_238 box = ent.method_5829();
                        splash(client, new class_243(box.method_1005().field_1352,
                                box.field_1322 + box.method_17940() * 0.6, box.method_1005().field_1350),
                                Math.max(0.5, ent.method_17681()), 5, budget);
                    }
                }
            }
        }

        // Puddles: arrival splash, bursting bubbles (shared cycle math), fumes and hiss.
        Iterator<Puddle> pit = PUDDLES.iterator();
        while (pit.hasNext()) {
            Puddle q = pit.next();
            double age = now - q.born;
            // Drops expired puddles and ones whose start lies more than 40 ticks ahead.
            if (age > q.life || age < -40.0) {
                pit.remove();
                continue;
            }
            // Puddles still waiting out their delay keep their place in the list but do nothing.
            if (age < 0.0) continue; // queued but not yet landed
            if (cam != null && q.pos.method_1025(cam) > RANGE * RANGE) continue;
            double size = puddleSize(q, age);

            if (!q.splashed) {
                q.splashed = true;
                puddlesSeen++;
                // One splash on the first in-range tick after arrival, lifted 0.1 above the
                // surface.
                splash(client, q.pos.method_1031(0, 0.1, 0), q.radius, 6, budget);
            }

            // Bubble pops: a bubble bursts when its cycle advances.
            for (int k = 0; k < bubbles(q); k++) {
                // Period is 14..35 ticks; render computes the same period, phase and cycle, so
                // this detects the same bursts render draws.
                int period = period(q, k);
                int cyc = (int) Math.floor((age + phase(q, k)) / period);
                // A pop fires only when the cycle index changes from a recorded one, and not in
                // the last 15 ticks, matching render which stops drawing bubbles then.
                if (q.cycle[k] != Integer.MIN_VALUE && cyc != q.cycle[k] && age < q.life - 15) {
                    // Uses the old cycle, so the burst appears where the bubble that just finished
                    // was drawn, not where the next one starts.
                    class_243 bp = bubbleAt(q, k, q.cycle[k], size);
                    pops++;
                    if (budget[0] > 0) {
                        client.field_1687.method_8406(class_2398.field_11241, bp.field_1352, bp.field_1351 + 0.06, bp.field_1350, 0, 0.02, 0);
                        budget[0]--;
                    }
                    if (budget[0] > 0) {
                        client.field_1687.method_8406(DUST_SMALL, bp.field_1352, bp.field_1351 + 0.08, bp.field_1350, 0, 0, 0);
                        budget[0]--;
                    }
                    // Roughly one pop in four plays a sound, so crowded puddles do not become
                    // noisy.
                    if (rnd.method_43048(4) == 0) {
                        client.field_1687.method_8486(bp.field_1352, bp.field_1351, bp.field_1350,
                                class_3417.field_15065, class_3419.field_15248,
                                0.18F, 1.2F + rnd.method_43057() * 0.5F, false);
                    }
                }
                // Recorded every tick, even without a pop, so the next change is measured from
                // now.
                q.cycle[k] = cyc;
            }

            // Fume: wisps rising off the surface.
            if (budget[0] > 0 && rnd.method_43048(3) == 0) {
                // One chance in three per tick, if budget remains.
                double ang = rnd.method_43058() * Math.PI * 2.0;
                // Square root of a uniform number spreads wisps evenly over the disc area instead
                // of crowding the centre.
                double dist = Math.sqrt(rnd.method_43058()) * q.radius * size * 0.8;
                class_703 w = client.field_1713.method_3056(class_2398.field_11251,
                        q.pos.field_1352 + Math.cos(ang) * dist, q.pos.field_1351 + 0.08,
                        q.pos.field_1350 + Math.sin(ang) * dist, 0, 0.015 + rnd.method_43058() * 0.02, 0);
                if (w != null) w.method_3084(0.7F, 0.82F, 0.5F);
                budget[0]--;
            }

            // Countdown per puddle; after a hiss the next comes in 16..33 ticks, louder for wider
            // puddles.
            if (--q.nextHiss <= 0) {
                q.nextHiss = 16 + rnd.method_43048(18);
                client.field_1687.method_8486(q.pos.field_1352, q.pos.field_1351, q.pos.field_1350,
                        class_3417.field_19198, class_3419.field_15248,
                        0.14F + 0.06F * q.radius, 1.7F + rnd.method_43057() * 0.3F, false);
            }
        }
    }

    /** A burst of particles at p, limited by the shared budget. */
    private static void splash(class_310 client, class_243 p, double size, int n, int[] budget) {
        // Uses the world's random source, so splashes are not reproducible across clients, unlike
        // the shape functions.
        class_5819 rnd = client.field_1687.field_9229;
        // Cycles three particle kinds by i % 3; n = 8 gives three sprays, three dust puffs and two
        // tinted particles.
        for (int i = 0; i < n && budget[0] > 0; i++) {
            double sx = rnd.method_43059() * 0.09, sy = 0.08 + rnd.method_43058() * 0.12, sz = rnd.method_43059() * 0.09;
            switch (i % 3) {
                case 0 -> client.field_1687.method_8406(class_2398.field_11246,
                        p.field_1352, p.field_1351, p.field_1350, sx * 1.6, sy * 1.4, sz * 1.6);
                case 1 -> client.field_1687.method_8406(DUST,
                        p.field_1352 + rnd.method_43059() * size * 0.3, p.field_1351 + rnd.method_43058() * 0.3,
                        p.field_1350 + rnd.method_43059() * size * 0.3, 0, 0, 0);
                default -> tint(client.field_1713.method_3056(class_2398.field_28802,
                        p.field_1352 + rnd.method_43059() * size * 0.3, p.field_1351 + 0.2,
                        p.field_1350 + rnd.method_43059() * size * 0.3, 0, 0, 0));
            }
            budget[0]--;
        }
        // One extra rising particle per splash when budget remains, so a splash can cost n + 1.
        if (budget[0] > 0) {
            client.field_1687.method_8406(class_2398.field_11234, p.field_1352, p.field_1351 + 0.1, p.field_1350, 0, 0.04, 0);
            budget[0]--;
        }
    }

    /** Tints a spawned particle acid green. */
    private static void tint(class_703 p) {
        if (p != null) p.method_3084(ACID_R, ACID_G, ACID_B);
    }

    private static int budget(class_310 client) {
        // Maps the three particle option levels to 0, 7 or 14 per tick; at 0 no particles spawn
        // but sounds still play.
        class_4066 mode = client.field_1690.method_42475().method_41753();
        return mode == class_4066.field_18199 ? 0 : (mode == class_4066.field_18198 ? 7 : PARTICLE_BUDGET);
    }

    // --- puddle animation twins (pure functions of seed + age) ---

    /** Grows in over six ticks with a slight overshoot, then shrinks as it dries. */
    private static double puddleSize(Puddle q, double age) {
        // Eases in over six ticks; the wobble peaks mid-growth, and near the end it pushes the
        // size slightly past 1.
        double in = class_3532.method_15350(age / 6.0, 0.0, 1.0);
        double grow = smooth(in);
        double wobble = 1.0 + 0.14 * Math.sin(in * Math.PI);
        // Dry fraction goes 1 to 0 over the last DRY ticks, shrinking the puddle to 70%.
        double dry = class_3532.method_15350((q.life - age) / DRY, 0.0, 1.0);
        // At age 3 with plenty of life left: grow 0.5, wobble 1.14, dry 1, giving 0.57.
        return grow * wobble * (0.7 + 0.3 * dry);
    }

    private static float puddleAlpha(Puddle q, double age) {
        // Fades in over 2 ticks and out over the last 30; the product is 0 at both ends of life.
        return (float) class_3532.method_15350((q.life - age) / DRY, 0.0, 1.0)
                * (float) class_3532.method_15350(age / 2.0, 0.0, 1.0);
    }

    private static int bubbles(Puddle q) {
        // Must not exceed Puddle.cycle's 6 slots.
        return q.radius < 0.8 ? 4 : BUBBLES;
    }

    private static int period(Puddle q, int k) {
        // Takes three seed bits per slot: a bit value of 5 gives 14 + 15 = 29 ticks.
        return 14 + ((q.seed >>> (k * 3)) & 7) * 3;
    }

    private static double phase(Puddle q, int k) {
        // Five seed bits per slot give an offset of 0..31 ticks, so bubbles do not all burst
        // together.
        return ((q.seed >>> (k * 2 + 7)) & 31);
    }

    private static class_243 bubbleAt(Puddle q, int k, int cycle, double size) {
        // Seeded by puddle, slot and cycle, so tick and render get the same spot for one bubble
        // and a new spot each cycle.
        Random rp = new Random(q.seed * 977L + k * 131L + cycle * 7919L);
        double ang = rp.nextDouble() * Math.PI * 2.0;
        // Stays within 62% of the scaled radius so bubbles sit inside the rim band.
        double dist = Math.sqrt(rp.nextDouble()) * 0.62 * q.radius * size; // even across the surface
        return q.pos.method_1031(Math.cos(ang) * dist, 0.04, Math.sin(ang) * dist);
    }

    // --- render: world tubes and puddles ---

    private static void render(WorldRenderContext ctx) {
        // Partial tick delta is added to every age here, so animation stays smooth between ticks
        // while tick uses whole-tick ages.
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || SPRAYS.isEmpty() && PUDDLES.isEmpty()) return;
        // Both handles are needed to draw; without them the frame is skipped.
        if (ctx.matrixStack() == null || ctx.consumers() == null) return;
        class_243 cam = ctx.camera().method_19326();
        Quaternionf camRot = ctx.camera().method_23767();
        Matrix4f matrix = ctx.matrixStack().method_23760().method_23761();
        float delta = ctx.tickDelta();
        // Every quad of this frame goes into this one buffer.
        class_4588 consumer = ctx.consumers().getBuffer(class_1921.method_49042());
        int quads = 0;
        long now = client.field_1687.method_8510();

        for (Puddle q : PUDDLES) {
            double age = now - q.born + delta;
            // Skips puddles still delayed, expired, or beyond RANGE from the camera.
            if (age < 0 || age > q.life || q.pos.method_1025(cam) > RANGE * RANGE) continue;
            quads += puddle(consumer, matrix, cam, camRot, q, age, lightAt(client, q.pos, delta));
        }

        for (Spray s : SPRAYS) {
            double age = now - s.born + delta;
            if (age < 0 || streamDone(s, age)) continue;
            if (s.end.method_1025(cam) > RANGE * RANGE) continue;
            // Root is recomputed with this frame's delta so the stream origin follows the caster
            // smoothly.
            quads += stream(consumer, matrix, cam, s, root(client, s, delta), age, lightAt(client, s.end, delta));
        }
        // Frames where everything was out of range or invisible do not count.
        if (quads > 0) {
            framesDrawn++;
            mostQuads = Math.max(mostQuads, quads);
        }
    }

    /** Brightness at a point: the brighter of block and sky light, raised under
     *  night vision, never below LIGHT_FLOOR. */
    private static float lightAt(class_310 client, class_243 at, float delta) {
        // Light is sampled half a block above the point.
        class_2338 pos = class_2338.method_49637(at.field_1352, at.field_1351 + 0.5, at.field_1350);
        // Block light and sky light are each scaled to 0..1; sky light is also multiplied by the
        // world's per-frame factor from method_23783 before taking the brighter one.
        float light = Math.max(client.field_1687.method_8314(class_1944.field_9282, pos) / 15.0F,
                client.field_1687.method_8314(class_1944.field_9284, pos) / 15.0F * client.field_1687.method_23783(delta));
        if (client.field_1724 != null && client.field_1724.method_6059(class_1294.field_5925)) {
            light = Math.max(light, 0.85F);
        }
        // Maps 0..1 light onto 0.5..1, so the acid stays visible in darkness: light 0.6 gives 0.8.
        return LIGHT_FLOOR + (1.0F - LIGHT_FLOOR) * class_3532.method_15363(light, 0.0F, 1.0F);
    }

    private static int stream(class_4588 consumer, Matrix4f matrix, class_243 cam,
                              Spray s, class_243 root, double age, float light) {
        // Same head and tail as tick, but with a fractional age.
        double f = front(s, age);
        double g = tail(s, age);
        // Skips drawing when less than 2% of the throw is visible, at the very start and end.
        if (f - g < 0.02) return 0;
        int quads = tube(consumer, matrix, cam, s, root, age, light, g, f, -1);

        // Fan strands: thinner tubes forking off the body at t0, each covering
        // its own [t0, 1] slice of the aim line with a sideways offset.
        for (int j = 0; j < STRANDS; j++) {
            // Strands fork at 0.32, 0.40 and 0.48 of the throw.
            double t0 = 0.32 + 0.08 * j; // forking points along the throw
            // Maps the body front into the strand's own 0..1 range and holds later strands back by
            // 0.06 each: with f = 1, strand 2 reaches only 0.88.
            double fs = class_3532.method_15350((f - t0) / (1.0 - t0) - 0.06 * j, 0.0, 1.0);
            // While the tail is still behind the fork, gs is 0 and the strand is drawn from its
            // fork point.
            double gs = class_3532.method_15350((g - t0) / (1.0 - t0), 0.0, 1.0);
            // Strands shorter than 0.04 of their range are not drawn.
            if (fs - gs > 0.04) {
                quads += tube(consumer, matrix, cam, s, root, age, light, gs, fs, j);
            }
        }
        return quads;
    }

    /** Point at fraction u along fan strand j: the aim line from t0 to 1,
     *  pushed sideways by a seeded offset and sagging below the main arc. */
    private static class_243 strandAt(Spray s, class_243 root, int j, double u, double age) {
        double t0 = 0.32 + 0.08 * j;
        class_243 d = s.end.method_1020(root);
        double len = d.method_1033();
        // Same perpendicular side vector as in at, including the fixed fallback for a zero-length
        // aim.
        class_243 side = len < 1.0e-4 ? new class_243(1, 0, 0)
                : new class_243(-d.field_1350, 0, d.field_1352).method_1029();
        // Seeded by spray seed and strand index, so each strand keeps the same offset every frame
        // and in the landing splash.
        Random rp = new Random(s.seed * 31L + j * 977L);
        // Strands 0 and 2 go to one side and strand 1 to the other; each pushes 10..17% of the
        // length, plus 8% more per index.
        double lateral = (j == 1 ? -1 : 1) * (0.10 + 0.07 * rp.nextDouble() + 0.08 * j) * len;
        // The sideways push grows as u^1.3 from zero at the fork, and the sag 0.05 * len * sin(pi
        // u) is zero at both ends.
        return at(s, root, t0 + (1.0 - t0) * u, age).method_1019(side.method_1021(lateral * Math.pow(u, 1.3)))
                .method_1031(0, -0.05 * len * Math.sin(Math.PI * u), 0);
    }

    /** One tube (main body when strand < 0, fan strand otherwise) from
     *  fraction `from` to `to`, with end caps. */
    private static int tube(class_4588 consumer, Matrix4f matrix, class_243 cam,
                            Spray s, class_243 root, double age, float light,
                            double from, double to, int strand) {
        // The main body uses 18 segments of 7 sides plus a 4-sided core; a strand uses 10 segments
        // of 4 sides and no core.
        boolean main = strand < 0;
        int seg = main ? SEG : 10;
        int sides = main ? SIDES : CORE_SIDES;
        class_243[][] ring = new class_243[seg + 1][sides];
        class_243[][] core = main ? new class_243[seg + 1][CORE_SIDES] : null;
        class_243[] centre = new class_243[seg + 1];
        class_243[] tans = new class_243[seg + 1];
        double[] ts = new double[seg + 1];
        double[] rs = new double[seg + 1];
        // Taken from the whole spray, not from this tube's range; radius uses them for the head
        // pinch and tail fade.
        double f = front(s, age), g = tail(s, age);

        // First pass builds all ring points and their centres; the second pass joins neighbouring
        // rings into quads.
        for (int i = 0; i <= seg; i++) {
            double u = from + (to - from) * i / seg; // 0..1 along this tube's life
            double t;
            class_243 p, ahead, behind;
            double r;
            if (main) {
                t = u;
                p = at(s, root, t, age);
                // Tangent comes from points 0.02 ahead and behind, clamped to 0..1 at the ends.
                ahead = at(s, root, Math.min(1.0, t + 0.02), age);
                behind = at(s, root, Math.max(0.0, t - 0.02), age);
                r = radius(s, t, f, g, age);
            } else {
                double t0 = 0.32 + 0.08 * strand;
                t = t0 + (1.0 - t0) * u;
                p = strandAt(s, root, strand, u, age);
                // Strands sample 0.03 apart in u.
                ahead = strandAt(s, root, strand, Math.min(1.0, u + 0.03), age);
                behind = strandAt(s, root, strand, Math.max(0.0, u - 0.03), age);
                // Fan strand radius: thickens along the strand and tapers
                // towards its leading end and its retracting tail.
                r = (0.07 + 0.07 * s.strength) * (0.55 + 0.5 * u)
                        * (0.4 + 0.6 * smooth((to - u) / 0.15)) * gsTaper(from, u);
            }
            // If both sample points coincide, the aim direction is used so the frame never has
            // zero length.
            class_243 tan = ahead.method_1020(behind);
            if (tan.method_1027() < 1.0e-8) tan = s.end.method_1020(root);
            tan = tan.method_1029();
            // Crossing the tangent with the vertical axis gives the first ring axis; a vertical
            // tangent has no such cross product, so a fixed axis is used.
            class_243 n = tan.method_1036(new class_243(0, 1, 0));
            if (n.method_1027() < 1.0e-6) n = new class_243(1, 0, 0);
            n = n.method_1029();
            // Second ring axis is perpendicular to both the first axis and the tangent.
            class_243 bn = n.method_1036(tan).method_1029();
            // Twist rotates the ring points along the tube and over time, so the shell colour
            // bands appear to spin.
            double twist = age * 0.45 + t * 2.2;
            // The main jet widens and flattens towards its end; strands stay round.
            double across = main ? r * (1.0 + 1.3 * t) : r;
            double high = main ? r * (1.0 - 0.2 * t) : r;

            for (int k = 0; k < sides; k++) {
                // Each ring is an ellipse: across along the first axis, high along the second.
                double a = Math.PI * 2.0 * k / sides + twist;
                ring[i][k] = p.method_1019(n.method_1021(Math.cos(a) * across))
                        .method_1019(bn.method_1021(Math.sin(a) * high));
            }
            if (main) {
                for (int k = 0; k < CORE_SIDES; k++) {
                    // The core turns the opposite way, 1.3 times faster, at half the shell's size.
                    double a = Math.PI * 2.0 * k / CORE_SIDES - twist * 1.3;
                    core[i][k] = p.method_1019(n.method_1021(Math.cos(a) * across * 0.5))
                            .method_1019(bn.method_1021(Math.sin(a) * high * 0.5));
                }
            }
            centre[i] = p;
            tans[i] = tan;
            ts[i] = t;
            // The larger semi-axis sizes the end caps.
            rs[i] = Math.max(across, high);
        }

        int quads = 0;
        // Strands are drawn at 85% of the body's opacity.
        float fade = main ? 1.0F : 0.85F;
        for (int i = 0; i < seg; i++) {
            if (main) {
                for (int k = 0; k < CORE_SIDES; k++) {
                    int k2 = (k + 1) % CORE_SIDES;
                    // The core is a single flat bright colour; all four corners share one value.
                    int c0 = argb(CORE, light, 1.0F), c1 = c0;
                    quad(consumer, matrix, cam, core[i][k], core[i + 1][k], core[i + 1][k2], core[i][k2], c0, c1, c1, c0);
                    quads++;
                }
            }
            for (int k = 0; k < sides; k++) {
                int k2 = (k + 1) % sides;
                // The main shell loses up to 30% opacity towards the far end; strands keep a
                // constant alpha.
                float a0 = fade * (main ? 1.0F - 0.30F * (float) ts[i] : 1.0F);
                float a1 = fade * (main ? 1.0F - 0.30F * (float) ts[i + 1] : 1.0F);
                int c0 = argb(band(ts[i], k, age), light, a0);
                int c1 = argb(band(ts[i + 1], k, age), light, a1);
                int c2 = argb(band(ts[i + 1], k2, age), light, a1);
                int c3 = argb(band(ts[i], k2, age), light, a0);
                // A quad joins corner k to k+1 on ring i and ring i+1; the modulo closes the last
                // side onto the first.
                quad(consumer, matrix, cam, ring[i][k], ring[i + 1][k], ring[i + 1][k2], ring[i][k2], c0, c1, c2, c3);
                quads++;
            }
        }

        // Caps: a pointed nose at the far end and a short heel at the start.
        class_243 nose = centre[seg].method_1019(tans[seg].method_1021(rs[seg] * 0.7));
        // The heel sits 0.4 radius behind the first ring; the nose, just above, extends 0.7 radius
        // past the last ring.
        class_243 heel = centre[0].method_1020(tans[0].method_1021(rs[0] * 0.4));
        int noseC = argb(SHELL_LIGHT, light, fade);
        int heelC = argb(SHELL_DARK, light, fade);
        for (int k = 0; k < sides; k++) {
            int k2 = (k + 1) % sides;
            // Each cap side is a triangle sent as a quad whose fourth corner repeats the tip.
            quad(consumer, matrix, cam, nose, ring[seg][k], ring[seg][k2], nose,
                    noseC, argb(band(ts[seg], k, age), light, fade), argb(band(ts[seg], k2, age), light, fade), noseC);
            // Corner order is mirrored from the nose because the heel faces the opposite way along
            // the tube.
            quad(consumer, matrix, cam, heel, ring[0][k2], ring[0][k], heel,
                    heelC, argb(band(ts[0], k2, age), light, fade), argb(band(ts[0], k, age), light, fade), heelC);
            // A main body totals 18 * (4 + 7) + 7 * 2 = 212 quads per frame, a strand 10 * 4 + 4 *
            // 2 = 48.
            quads += 2;
        }
        return quads;
    }

    /** Thins a fan strand near its tail once the tail has started to retract. */
    private static double gsTaper(double from, double u) {
        // from = 0 means the tail has not reached this strand, so no tail taper; otherwise the
        // radius ramps up over 0.20 past from.
        return from > 0 ? smooth((u - from) / 0.20) : 1.0;
    }

    /** Shell colour: moving bands between the two greens. */
    private static float[] band(double t, int k, double age) {
        // A wave along the tube, moving with age and offset by side index k.
        float u = (float) (0.5 + 0.5 * Math.sin(t * 18.0 - age * 2.4 + k * 0.9));
        // Squaring u keeps the shell mostly dark with narrower light bands.
        return mix(SHELL_DARK, SHELL_LIGHT, u * u);
    }

    // --- the puddle: scorch ring -> rim -> body -> gloss -> bubbles ---

    private static int puddle(class_4588 consumer, Matrix4f matrix, class_243 cam, Quaternionf camRot,
                              Puddle q, double age, float light) {
        // Nothing is drawn at nearly zero alpha, the first and last moments of life.
        float a = puddleAlpha(q, age);
        if (a <= 0.01F) return 0;
        double size = puddleSize(q, age);
        // Actual radius now: base radius scaled by the current grow and dry factor.
        double R = q.radius * size;
        int quads = 0;
        // Each layer sits slightly higher than the one below (0.016, 0.024, 0.030, gloss at 0.036,
        // bubbles above) so they stack rather than share one height.
        class_243 mid = q.pos.method_1031(0, 0.03, 0);
        int scorchOut = argb(SCORCH, light, a), scorchIn = argb(SCORCH, light, a * 0.2F);
        int rimC = argb(RIM_C, light, a);
        int edge = argb(BODY_EDGE, light, a), centre = argb(BODY_MID, light, a);

        // Each of the 16 outline segments emits three quads: scorch, rim and a body wedge.
        for (int k = 0; k < RIM; k++) {
            int k2 = (k + 1) % RIM;
            double a0 = Math.PI * 2.0 * k / RIM, a1 = Math.PI * 2.0 * k2 / RIM;
            // The same rim multiplier is used by every layer, so all follow one blob outline.
            double r0 = q.rim[k] * R, r1 = q.rim[k2] * R;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            // Scorch ring: a dark band around the outline that widens with age.
            double burn = 1.1 + 0.12 * class_3532.method_15350(age / 60.0, 0.0, 1.0);
            // Burn widens the scorch from 1.10 to 1.22 of the outline over the first 60 ticks; it
            // fades from full alpha at the outline to 20% outside.
            quad(consumer, matrix, cam,
                    ring(q.pos, 0.016, c0, s0, r0 * 0.96), ring(q.pos, 0.016, c0, s0, r0 * burn),
                    ring(q.pos, 0.016, c1, s1, r1 * burn), ring(q.pos, 0.016, c1, s1, r1 * 0.96),
                    scorchOut, scorchIn, scorchIn, scorchOut);
            // Rim: a flat band just inside the outline.
            quad(consumer, matrix, cam,
                    ring(q.pos, 0.024, c0, s0, r0 * 0.84), ring(q.pos, 0.024, c0, s0, r0),
                    ring(q.pos, 0.024, c1, s1, r1), ring(q.pos, 0.024, c1, s1, r1 * 0.84),
                    rimC, rimC, rimC, rimC);
            // Body: a fan from the centre out to the inner edge of the rim.
            quad(consumer, matrix, cam,
                    mid, ring(q.pos, 0.030, c0, s0, r0 * 0.84), ring(q.pos, 0.030, c1, s1, r1 * 0.84), mid,
                    centre, edge, edge, centre);
            // Outline layers total 16 * 3 = 48 quads.
            quads += 3;
        }

        // Gloss: a dim streak that slides around the body.
        double ga = age * 0.03 + (q.seed & 7);
        // Gloss centre drifts on a small ellipse; the low three seed bits set its starting angle.
        double gx = Math.cos(ga) * R * 0.25, gz = Math.sin(ga) * R * 0.18;
        class_243 g = q.pos.method_1031(gx, 0.036, gz);
        // Gloss is bright at its centre and fully transparent at its edge.
        int gl = argb(GLOSS, light, a), gl0 = argb(GLOSS, light, 0.0F);
        // Eight wedges of 45 degrees form a flat ellipse, 0.32 by 0.14 of the radius.
        for (int k = 0; k < 8; k++) {
            double a0 = Math.PI * k / 4.0, a1 = Math.PI * (k + 1) / 4.0;
            quad(consumer, matrix, cam, g,
                    g.method_1031(Math.cos(a0) * R * 0.32, 0, Math.sin(a0) * R * 0.14),
                    g.method_1031(Math.cos(a1) * R * 0.32, 0, Math.sin(a1) * R * 0.14), g, gl, gl0, gl0, gl);
            quads++;
        }

        // Bubbles: grow over their cycle; the burst at the end of a cycle is
        // the tick thread's particles and sound.
        if (age < q.life - 15) {
            // Uses the same period, phase and cycle maths as tick, here with a fractional age, so
            // a bubble grows until the tick thread pops it.
            for (int k = 0; k < bubbles(q); k++) {
                int period = period(q, k);
                double t = age + phase(q, k);
                int cyc = (int) Math.floor(t / period);
                // Fraction 0..1 of the way through the current cycle.
                double u = (t - cyc * (double) period) / period;
                // Two seed bits pick one of four base sizes 0.05..0.13, scaled by the puddle
                // radius clamped to 0.6..1.4, grown as u^0.7 and shrunk with the puddle.
                double br = (0.05 + 0.08 * ((q.seed >>> (k + 3) & 3) / 3.0))
                        * Math.min(1.4, Math.max(0.6, q.radius)) * Math.pow(u, 0.7) * size;
                // Bubbles too small to see at the start of a cycle are skipped.
                if (br < 0.008) continue;
                // Raised by 0.75 of its radius so the bubble sits on the surface.
                class_243 bp = bubbleAt(q, k, cyc, size).method_1031(0, br * 0.75, 0);
                // Each bubble is a body disc plus a small highlight disc, 16 quads; a puddle can
                // emit 56 + 6 * 16 = 152 quads.
                quads += disc(consumer, matrix, cam, camRot, bp, br,
                        argb(BUBBLE_MID, light, a), argb(BUBBLE_RIM, light, a));
                // The highlight is offset up and to one side in screen space, so it stays in the
                // same corner from any view.
                quads += disc(consumer, matrix, cam, camRot,
                        bp.method_1019(rotate(camRot, -br * 0.35, br * 0.38)), br * 0.26,
                        argb(SHINE, light * 1.1F, a), argb(SHINE, light, a * 0.5F));
            }
        }
        return quads;
    }

    private static class_243 ring(class_243 origin, double y, double cos, double sin, double r) {
        // Point on a circle of radius r at height y above origin, given a precomputed cosine and
        // sine.
        return origin.method_1031(cos * r, y, sin * r);
    }

    /** Camera-facing octagon, so bubbles look round from any viewing angle. */
    private static int disc(class_4588 consumer, Matrix4f matrix, class_243 cam, Quaternionf camRot,
                            class_243 p, double r, int mid, int rim) {
        // Eight 45-degree wedges, each a triangle sent as a quad whose fourth corner repeats the
        // centre.
        for (int k = 0; k < 8; k++) {
            double a0 = Math.PI * k / 4.0, a1 = Math.PI * (k + 1) / 4.0;
            class_243 p0 = p.method_1019(rotate(camRot, Math.cos(a0) * r, Math.sin(a0) * r));
            class_243 p1 = p.method_1019(rotate(camRot, Math.cos(a1) * r, Math.sin(a1) * r));
            quad(consumer, matrix, cam, p, p0, p1, p, mid, rim, rim, mid);
        }
        return 8;
    }

    private static class_243 rotate(Quaternionf camRot, double x, double y) {
        // Turns a 2D offset in the camera plane into a world offset using the camera rotation, so
        // the disc faces the viewer.
        Vector3f v = new Vector3f((float) x, (float) y, 0).rotate(camRot);
        return new class_243(v.x, v.y, v.z);
    }

    private static void quad(class_4588 consumer, Matrix4f matrix, class_243 cam,
                             class_243 p0, class_243 p1, class_243 p2, class_243 p3,
                             int c0, int c1, int c2, int c3) {
        // Order matters: p0 to p3 must go round the quad's edge in sequence.
        vtx(consumer, matrix, cam, p0, c0);
        vtx(consumer, matrix, cam, p1, c1);
        vtx(consumer, matrix, cam, p2, c2);
        vtx(consumer, matrix, cam, p3, c3);
    }

    private static void vtx(class_4588 consumer, Matrix4f matrix, class_243 cam, class_243 p, int argb) {
        // Positions are sent relative to the camera, matching a matrix stack built for
        // camera-relative drawing; colour is unpacked from ARGB into red, green, blue, alpha.
        consumer.method_22918(matrix, (float) (p.field_1352 - cam.field_1352),
                        (float) (p.field_1351 - cam.field_1351), (float) (p.field_1350 - cam.field_1350))
                .method_1336(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24).method_1344();
    }

    private static int argb(float[] c, float light, float fade) {
        // Alpha is scaled by fade, colour by light, each clamped to 0..1 then scaled to 0..255:
        // CORE at light 1 and fade 1 gives alpha 224, red 237, green 252, blue 122.
        int a = (int) (class_3532.method_15363(c[3] * fade, 0.0F, 1.0F) * 255.0F);
        int r = (int) (class_3532.method_15363(c[0] * light, 0.0F, 1.0F) * 255.0F);
        int gr = (int) (class_3532.method_15363(c[1] * light, 0.0F, 1.0F) * 255.0F);
        int b = (int) (class_3532.method_15363(c[2] * light, 0.0F, 1.0F) * 255.0F);
        // Packs as alpha, red, green, blue from the high byte down; vtx unpacks in the same
        // layout.
        return a << 24 | r << 16 | gr << 8 | b;
    }

    private static float[] mix(float[] p, float[] q, float t) {
        // Linear blend of all four channels; t = 0 returns p's values, t = 1 returns q's.
        return new float[]{
                p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t,
                p[2] + (q[2] - p[2]) * t, p[3] + (q[3] - p[3]) * t};
    }

    private static double smooth(double x) {
        // Clamps to 0..1, then applies the 3x² - 2x³ smoothstep: 0.25 gives 0.15625 and 0.5 gives
        // 0.5.
        x = class_3532.method_15350(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    // --- test surface ---

    public static String statsForTests() {
        // Counters are never reset, including on disconnect, so they total over the whole client
        // session.
        return "packets " + packets + ", sprays alive " + SPRAYS.size()
                + ", puddles alive " + PUDDLES.size() + ", frames drawn " + framesDrawn
                + ", most quads " + mostQuads + ", landings " + landings
                + ", puddles seen " + puddlesSeen + ", bubbles popped " + pops;
    }

    /**
     * Plain read-only accessors for the same counters and list sizes.
     */
    public static int packetsForTests() { return packets; }
    public static int framesDrawnForTests() { return framesDrawn; }
    public static int mostQuadsForTests() { return mostQuads; }
    public static int popsForTests() { return pops; }
    public static int puddlesAliveForTests() { return PUDDLES.size(); }
    public static int landingsForTests() { return landings; }
}
