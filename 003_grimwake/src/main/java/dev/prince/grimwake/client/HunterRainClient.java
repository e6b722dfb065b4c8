package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.HunterRain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1667;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4066;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of Hunter's Rain: comets falling on the prey along computed
 * arcs, their tails and flares, a feather vortex over the prey while the
 * volley lasts, ground rings where great comets land, and the volley's
 * sounds.
 */
public final class HunterRainClient implements ClientModInitializer {

    /** A falling arrow: target, launch point, start tick, duration and model. */
    private record Falling(int target, class_243 from, long start, int duration, class_1667 arrow) {}

    /**
     * One comet in flight. Its path is computed from the launch point to
     * the target every frame rather than simulated: an arc with a
     * sideways offset so a volley does not draw as one arrow repeated.
     */
    private static final class Comet {
        final int target;
        /** Which wave of the volley: 0 to 2. */
        final int wave;
        /** Its place in the volley. */
        final int index;
        final class_243 from;
        final long launch;
        final int flight;
        /** A great comet: third wave of a prey volley */
        final boolean huge;
        /** The packet's prey flag */
        final boolean prey;
        /** Sideways offset, largest at mid-flight */
        final double side;
        /** Angle and radius of the aim point around the target */
        final double ringA, ringR;
        final class_1667 arrow;

        Comet(int target, int wave, int index, class_243 from, long launch, int flight,
              boolean huge, boolean prey, double side, double ringA, double ringR,
              class_1667 arrow) {
            this.target = target;
            this.wave = wave;
            this.index = index;
            this.from = from;
            this.launch = launch;
            this.flight = flight;
            this.huge = huge;
            this.prey = prey;
            this.side = side;
            this.ringA = ringA;
            this.ringR = ringR;
            this.arrow = arrow;
        }
    }

    /**
     * The vortex over one prey. A later volley on the same prey stretches
     * its end rather than starting another.
     *
     * `waves` is the highest wave seen from a prey volley; the vortex
     * grows and turns faster with it.
     */
    private static final class Storm {
        final long start;
        long end;
        int waves;
        Storm(long s, long e) { start = s; end = e; }
    }

    /** The ring that spreads on the ground where a great comet lands. */
    private record Ring(class_243 at, long start, float size) {}

    /** A sound scheduled for a later tick. */
    private record Sound(long at, class_243 pos, String id, class_3414 fallback,
                         float volume, float pitch) {}

    /** Comets in flight */
    private static final List<Comet> COMETS = new ArrayList<>();
    private static final Map<Integer, Storm> STORMS = new HashMap<>();
    private static final List<Ring> RINGS = new ArrayList<>();
    /** Sounds waiting for their tick */
    private static final List<Sound> SOUNDS = new ArrayList<>();
    private static final class_1799 FEATHER_ITEM =
            new class_1799(class_1802.field_8153);
    private static final class_2392 FEATHER =
            new class_2392(class_2398.field_11218, FEATHER_ITEM);

    private static final int GOLD = 0xFFD68C;
    private static final int WHITE_HOT = 0xFFF6DC;
    /** Darker tint for the back pass */
    private static final int AMBER = 0x6E4206;
    /** Model scale of a great comet */
    private static final float HUGE = 3.0f;
    /** Model scale of an ordinary comet */
    private static final float COMET = 1.3f;
    /** Ticks a storm lingers and fades after its last landing */
    private static final int BLOW_OUT = 8;
    /** Ticks a ground ring takes to open */
    private static final int RING_TICKS = 16;
    /** Effects farther than this from the camera are skipped */
    private static final double RANGE = 48;
    /** Closer than this to the camera nothing is drawn */
    private static final double NEAR = 1.4;

    private static int drawnModels;
    private static int drawnComets;
    private static long rings;

    @Override
    public void onInitializeClient() {
        HunterFlareClient.init();
        dev.prince.grimwake.client.HunterSubdueFxClient.init();

        ClientPlayNetworking.registerGlobalReceiver(HunterRain.VISUAL, (client, handler, buf, sender) -> {
            // Fields must be read in the order the sender writes them. A packet that is empty, or
            // whose first byte is not 2, is ignored whole.
            if (buf.readableBytes() < 1 || buf.readUnsignedByte() != 2) return;
            final int target = buf.method_10816();
            // The shooter id arrives offset by one, so a sent 0 becomes -1.
            final int shooter = buf.method_10816() - 1;
            final class_243 from = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            final long start = buf.readLong();
            // Clamp what arrives from the network
            final int flight = Math.max(4, Math.min(40, buf.readUnsignedByte()));
            final int wave = Math.max(0, Math.min(2, buf.readUnsignedByte()));
            final int count = Math.max(1, Math.min(16, buf.readUnsignedByte()));
            final boolean prey = (buf.readUnsignedByte() & 1) != 0;
            final int seed = buf.readInt();
            // This is checked only after every field is read. A non-finite launch point drops the
            // whole volley.
            if (!(Double.isFinite(from.field_1352) && Double.isFinite(from.field_1351) && Double.isFinite(from.field_1350))) return;
            // The lists and maps here are plain collections that tick and render read on the
            // client thread. The packet is parsed where it arrives, and every change is handed
            // over through execute.
            client.execute(() -> launch(client, target, shooter, from, start, flight, wave, count, prey, seed));
        });

        // Clearing on disconnect keeps any effect from carrying into the next world.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            long pf = GrimProfiler.start();
            // The profiler section is closed even if the tick throws.
            try { tick(client); } finally { GrimProfiler.stop(4, pf); }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            long pf = GrimProfiler.start();
            try { render(context); } finally { GrimProfiler.stop(4, pf); }
        });
    }

    private static void clear() {
        COMETS.clear();
        STORMS.clear();
        RINGS.clear();
        SOUNDS.clear();
    }

    private static void launch(class_310 c, int target, int shooter, class_243 from, long start,
                               int flight, int wave, int count, boolean prey, int seed) {
        if (c.field_1687 == null) return;
        // Seeded from the packet, so the same seed always lays out the same volley.
        Random r = new Random(seed);
        boolean huge = wave >= 2 && prey;
        // Launches are spread over at most four ticks
        double stagger = count > 1 ? Math.min(1.0, 4.0 / (count - 1)) : 0.0;
        for (int i = 0; i < count; i++) {
            // Each delay also shortens that comet's flight, so every comet of a volley lands at
            // start + flight. With 9 comets the stagger is 0.5 and the rounded delays are 0, 1, 1,
            // 2, 2, 3, 3, 4, 4. With 16 it is 4/15 and the last delay is 4. Flight is at least 4,
            // so flight - delay never drops below 0.
            int delay = (int) Math.round(i * stagger);
            // Each comet gets its own sideways offset so the volley fans out;
            // prey volleys fan wider
            double side = count > 1 ? (i - (count - 1) / 2.0) * (prey ? 0.95 : 0.7) : 0.0;
            // With 5 prey comets, the sideways offsets above run -1.9, -0.95, 0, 0.95, 1.9. A
            // single comet flies with no offset.
            double ringA = r.nextDouble() * Math.PI * 2;
            // The lead comet and every great comet aim at the centre; the rest land 0.35 to 0.9
            // blocks around it. A random draw for the radius is made only for those others, so
            // reordering these draws changes every later comet of a seeded volley.
            double ringR = i == 0 || huge ? 0.0 : 0.35 + 0.55 * r.nextDouble();
            // Each comet carries its own arrow model, built at the launch point and only posed and
            // drawn in render. Beyond 400 comets the oldest are dropped first.
            COMETS.add(new Comet(target, wave, i, from, start + delay, flight - delay,
                    huge, prey, side, ringA, ringR,
                    new class_1667(c.field_1687, from.field_1352, from.field_1351, from.field_1350)));
        }
        while (COMETS.size() > 400) COMETS.remove(0);

        // The vortex lives until the whole volley has come down: a new
        // volley stretches it rather than starting another
        long landing = start + flight + (2 - wave) * 20L + (wave < 2 ? 4 : 0);
        // The landing above adds 20 ticks for each wave still to come, plus 4 before the last
        // wave. For a 20-tick flight launched at tick 100, wave 0 gives 164, wave 1 gives 144 and
        // wave 2 gives 120. The storm is kept alive until then.
        Storm storm = STORMS.get(target);
        // A new storm starts only if none exists or the old one finished blowing out before this
        // volley starts. Otherwise its end is pushed later, never earlier.
        if (storm == null || storm.end + BLOW_OUT < start) {
            // When 32 storms exist the volley gets no storm, and its wave is not recorded either.
            if (STORMS.size() < 32) { // capped, since the count comes from the network
                storm = new Storm(start, landing);
                STORMS.put(target, storm);
            }
        } else {
            storm.end = Math.max(storm.end, landing);
        }
        // Storm waves hold wave + 1, so 1 to 3. A 0 means only non-prey volleys have been seen.
        if (storm != null && prey) // only prey volleys count toward the waves
            storm.waves = Math.max(storm.waves, wave + 1);

        // Sounds and the launch burst are for prey volleys only
        if (!prey) return;
        // The id suffix is wave + 1, so 1 to 3. An unregistered id falls back to the given sound.
        play(c, from, huge ? "elemental_bow_holy_shoot_flyby_03" : "magic_bow_shoot_flyby_0" + (wave + 1),
                class_3417.field_14600, huge ? 1.0f : 0.85f, huge ? 0.8f : 1.0f + 0.1f * wave);
        class_4184 cam = c.field_1773.method_19418();
        // 2.25 is 1.5 squared: the launch is within 1.5 blocks of the camera.
        boolean ownFace = cam != null && cam.method_19326().method_1025(from) < 2.25;
        // No launch burst when the shot leaves from right at the camera
        if (!ownFace) {
            // Every third particle is a feather.
            for (int i = 0, n = sparks(c, OriginFxGate.thin(4, 6 + 3 * wave)); i < n; i++)
                c.field_1687.method_8406(i % 3 == 0 ? FEATHER : class_2398.field_11205,
                        from.field_1352, from.field_1351, from.field_1350, r.nextGaussian() * 0.06, 0.12 + r.nextDouble() * 0.12, r.nextGaussian() * 0.06);
        }
        // The flyby reaches the prey halfway through the flight
        class_1297 prey0 = c.field_1687.method_8469(target);
        // The flyby is placed where the prey stands at launch, not where it is when the sound
        // plays. It plays at start + flight / 2, rounded down.
        if (prey0 != null) SOUNDS.add(new Sound(start + flight / 2, prey0.method_19538(),
                huge ? "elemental_bow_holy_shoot_flyby_02" : "elemental_bow_wind_shoot_flyby_0" + (wave + 1),
                class_3417.field_14600, huge ? 1.1f : 0.7f, huge ? 0.7f : 0.9f + 0.1f * wave));
    }

    /**
     * How high this flight climbs: grows with distance, clamped, and
     * higher for great comets.
     */
    private static double apex(class_243 from, class_243 to, boolean huge) {
        // Height is 5 plus 0.35 per block of distance, kept within 6 to 14. For example, 20 blocks
        // gives 12, 30 gives 14, and under about 2.9 gives 6. A great comet adds 4 on top.
        return Math.max(6.0, Math.min(14.0, 5.0 + 0.35 * from.method_1022(to))) + (huge ? 4 : 0);
    }

    /**
     * The arrow's position along its arc at progress k. The head, the
     * tail and the feathers all use it, so they agree on the path.
     */
    private static class_243 along(Comet m, class_243 to, double k) {
        // Clamped so callers may pass k a little outside 0..1, as the direction estimate in render
        // does.
        k = Math.max(0.0, Math.min(1.0, k));
        class_243 d = to.method_1020(m.from);
        // This is horizontal and perpendicular to the chord. For a near-vertical chord it has no
        // direction, so a constant replaces it instead of a near-zero vector being normalized.
        class_243 side = new class_243(-d.field_1350, 0, d.field_1352);
        side = side.method_1027() < 1.0e-6 ? class_243.field_1353 : side.method_1029();
        // 4k(1-k) is 0 at both ends and 1 at k = 0.5, and sin(πk) also vanishes at both ends. So
        // the arc always starts at the launch point, ends exactly on the aim point and is highest
        // at mid-flight.
        return m.from.method_1019(d.method_1021(k))
                .method_1031(0, apex(m.from, to, m.huge) * 4 * k * (1 - k), 0)
                .method_1019(side.method_1021(m.side * Math.sin(Math.PI * k)));
    }

    /**
     * Where a comet aims right now, followed every frame: higher on the
     * body for a centred comet, lower and around it for the rest.
     */
    private static class_243 aim(class_1297 t, Comet m, float delta) {
        class_243 p = t.method_30950(delta);
        // A centred comet aims 0.55 of the way up the target's height, a ringed one 0.25.
        return p.method_1031(Math.cos(m.ringA) * m.ringR, t.method_17682() * (m.ringR > 0 ? 0.25 : 0.55),
                Math.sin(m.ringA) * m.ringR);
    }

    private static double progress(Comet m, double now) {
        // A delay of 4 on a 4-tick flight leaves a flight of 0, so the divisor is kept at 1 or
        // more. Progress is negative before launch and 1 or more once landed.
        return (now - m.launch) / Math.max(1, m.flight);
    }

    private static void tick(class_310 c) {
        // Leaving the world drops everything, including sounds not yet played.
        if (c.field_1687 == null) { clear(); return; }
        long time = c.field_1687.method_8510();
        class_4184 camera = c.field_1773.method_19418();
        class_243 eye = camera == null ? null : camera.method_19326();

        // A storm ends a beat after its last landing, or with its prey
        STORMS.entrySet().removeIf(e -> time > e.getValue().end + BLOW_OUT
                || c.field_1687.method_8469(e.getKey()) == null);
        // Rings are kept 20 ticks. Render draws them up to age 19, when the delayed second ring
        // finishes.
        RINGS.removeIf(r -> time > r.start() + RING_TICKS + 4);
        // Play the sounds whose tick has come
        java.util.Iterator<Sound> it = SOUNDS.iterator();
        while (it.hasNext()) {
            Sound s = it.next();
            // A sound whose tick has already passed plays at once rather than being lost.
            if (time < s.at()) continue;
            it.remove();
            play(c, s.pos(), s.id(), s.fallback(), s.volume(), s.pitch());
        }

        int hfx = OriginFxGate.level(4);
        // One particle budget per tick is spent on landings first, then trails, then the vortex,
        // so a busy landing tick can leave the vortex none.
        int budget = sparks(c, hfx >= 2 ? 24 : hfx == 1 ? 10 : 3);
        class_5819 r = c.field_1687.method_8409();

        for (java.util.Iterator<Comet> itc = COMETS.iterator(); itc.hasNext(); ) {
            Comet m = itc.next();
            class_1297 t = c.field_1687.method_8469(m.target);
            // A comet whose target is gone is dropped without any landing effect.
            if (t == null) { itc.remove(); continue; }
            double k = progress(m, time);
            if (k >= 1) {
                // Landed
                itc.remove();
                class_243 to = aim(t, m, 1.0f);
                boolean near = eye != null && eye.method_1025(to) < RANGE * RANGE;
                if (m.huge) {
                    // rings counts every great landing ever made and is never reset; RINGS holds
                    // only the live ones.
                    RINGS.add(new Ring(t.method_19538(), time, 4.5f));
                    rings++;
                    play(c, t.method_19538(), "elemental_bow_holy_shoot_impact_03",
                            class_3417.field_15152, 0.55f, 1.35f);
                    playIf(c, t.method_19538(), "object_impact_thud", 0.9f, 0.8f);
                    if (near) {
                        // Feathers here cost half a unit each: a budget of 10 allows 20 and leaves
                        // 0.
                        int n = Math.min(28, budget * 2);
                        budget -= n / 2;
                        class_243 at = t.method_19538();
                        // A ring of feathers bursting outward
                        for (int i = 0; i < n; i++) {
                            double a = i * Math.PI * 2 / Math.max(1, n);
                            c.field_1687.method_8406(FEATHER, at.field_1352, at.field_1351 + 0.25, at.field_1350,
                                    Math.cos(a) * 0.24, 0.14 + r.method_43058() * 0.12, Math.sin(a) * 0.24);
                        }
                        for (int i = 0, bt = Math.min(16, budget * 2); i < bt; i++) {
                            double a = i * Math.PI / 8;
                            c.field_1687.method_8406(class_2398.field_11203,
                                    at.field_1352 + Math.cos(a) * 1.4, at.field_1351 + 0.1, at.field_1350 + Math.sin(a) * 1.4,
                                    Math.cos(a) * 0.08, 0.02, Math.sin(a) * 0.08);
                        }
                        // Eye cannot be null here, since near requires it. 9 is 3 squared, so
                        // nothing appears within 3 blocks.
                        if (hfx >= 1 && eye.method_1025(at) > 9) {
                            c.field_1687.method_8406(class_2398.field_17909,
                                    at.field_1352, at.field_1351 + 0.5, at.field_1350, 0, 0, 0);
                        }
                    }
                } else if (near && m.prey && (m.index % 2 == 0) && budget > 0) {
                    // Only prey comets with an even index puff on landing, and about half of those
                    // add a feather.
                    budget--;
                    c.field_1687.method_8406(class_2398.field_11205,
                            to.field_1352, to.field_1351, to.field_1350, 0, 0.1, 0);
                    if (budget > 0 && r.method_43056()) {
                        budget--;
                        c.field_1687.method_8406(FEATHER, to.field_1352, to.field_1351, to.field_1350,
                                r.method_43059() * 0.05, 0.08, r.method_43059() * 0.05);
                    }
                }
                continue;
            }
            // Feathers shed a little behind the head, every other tick
            if (k > 0.08 && budget > 0 && (time + m.index) % 2 == 0) {
                // Trails start past 8% of the flight, at a point 6% behind the head. Adding the
                // index puts neighbouring comets on alternate ticks.
                class_243 at = along(m, aim(t, m, 1.0f), Math.max(0.0, k - 0.06));
                // 4.0 is 2 squared, so nothing appears within 2 blocks of the eye.
                if (eye != null && eye.method_1025(at) > 4.0 && eye.method_1025(at) < RANGE * RANGE) {
                    budget--;
                    c.field_1687.method_8406(FEATHER, at.field_1352, at.field_1351, at.field_1350, r.method_43059() * 0.03, -0.02, r.method_43059() * 0.03);
                    if (m.huge && budget > 0) {
                        budget--;
                        c.field_1687.method_8406(class_2398.field_11207,
                                at.field_1352, at.field_1351, at.field_1350, r.method_43059() * 0.02, 0.01, r.method_43059() * 0.02);
                    }
                }
            }
        }

        // A slow spiral of feathers over each prey, every third tick
        if (time % 3 == 0) {
            for (Map.Entry<Integer, Storm> e : STORMS.entrySet()) {
                class_1297 prey = c.field_1687.method_8469(e.getKey());
                if (prey == null || budget <= 0) continue;
                if (eye == null || eye.method_1025(prey.method_19538()) > RANGE * RANGE) continue;
                budget--;
                // The key shifts each prey's phase so storms do not turn in step. The velocity
                // follows the circle's tangent.
                double ang = time * 0.32 + e.getKey() * 1.7;
                class_243 at = prey.method_19538();
                c.field_1687.method_8406(FEATHER, at.field_1352 + Math.cos(ang) * 1.2,
                        at.field_1351 + prey.method_17682() * 0.8, at.field_1350 + Math.sin(ang) * 1.2,
                        -Math.sin(ang) * 0.1, 0.04, Math.cos(ang) * 0.1);
            }
        }
    }

    /**
     * Scales a particle count by the particle setting: none at minimal,
     * half at decreased, all otherwise.
     */
    private static int sparks(class_310 c, int wanted) {
        class_4066 mode = c.field_1690.method_42475().method_41753();
        return mode == class_4066.field_18199 ? 0
                : mode == class_4066.field_18198 ? wanted / 2 : wanted;
    }

    /*
    ─────────────────────────────────────────────────────────────────
      The sky: flying arrows, the air over the prey, the rings
    ─────────────────────────────────────────────────────────────────
    */

    private static void render(WorldRenderContext context) {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null || context.matrixStack() == null || context.consumers() == null) return;
        if (OriginFxGate.off(4)) return;
        class_243 camera = context.camera().method_19326();
        float delta = context.tickDelta();
        double now = c.field_1687.method_8510() + delta;
        int fx = OriginFxGate.level(4);
        // Model budget for this frame, shared by vortices, comets and feathers
        int models = fx >= 2 ? 160 : fx == 1 ? 60 : 16;
        // These counters cover the current frame only. Vortex feathers are charged to the budget
        // but not counted here.
        drawnModels = 0;
        drawnComets = 0;

        // Vortices are drawn first and can use up the whole model budget before any comet.
        for (Map.Entry<Integer, Storm> e : STORMS.entrySet()) {
            class_1297 prey = c.field_1687.method_8469(e.getKey());
            if (prey == null || prey.method_5707(camera) >= RANGE * RANGE) continue;
            models -= vortex(c, context, prey, e.getValue(), models, fx);
        }

        class_4587 m = context.matrixStack();
        Matrix4f pos = m.method_23760().method_23761();
        var consumers = context.consumers();
        class_4588 light = consumers.getBuffer(class_1921.method_23593());
        // Back pass: wider, darker tails with depth; front pass: lit tails
        // and a flare at the head
        for (int pass = 0; pass < 2; pass++) {
            boolean back = pass == 0;
            // The back pass goes to its own layer. The lit buffer is fetched again for each use,
            // since fetching another layer may end it.
            class_4588 buf = back ? consumers.getBuffer(class_1921.method_49042())
                    : consumers.getBuffer(class_1921.method_23593());
            for (Comet comet : COMETS) {
                class_1297 t = c.field_1687.method_8469(comet.target);
                if (t == null) continue;
                double k = progress(comet, now);
                if (k <= 0 || k >= 1) continue;
                // At the lowest setting only the lead comet gets a tail
                if (fx == 0 && comet.index > 0) continue;
                class_243 to = aim(t, comet, delta);

                class_243 head = along(comet, to, k);
                if (head.method_1025(camera) > RANGE * RANGE) continue;

                tail(buf, pos, comet, to, k, camera, back);
                // Alpha is 220 * min(1, 6k), so it is full from about k = 0.17. No flare is drawn
                // inside NEAR.
                if (!back && head.method_1025(camera) > NEAR * NEAR) flare(buf, pos, head.method_1020(camera), context,
                        comet.huge ? 0.75f : 0.22f, (int) (220 * Math.min(1.0, k * 6))); // fades in with the flight
            }
        }

        for (Comet comet : COMETS) {
            class_1297 t = c.field_1687.method_8469(comet.target);
            if (t == null) continue;
            double k = progress(comet, now);
            if (k <= 0 || k >= 1) continue;
            class_243 to = aim(t, comet, delta);

            class_243 head = along(comet, to, k);
            if (head.method_1025(camera) < NEAR * NEAR) continue;
            if (head.method_1025(camera) > RANGE * RANGE) continue;
            // This is checked after the distance tests, so comets that are out of range or too
            // close never use the budget.
            if (models <= 0) break;
            models--;
            drawnModels++;
            drawnComets++;

            // Point the shaft along the arc: yaw by heading, pitch by
            // the slope at this exact point
            class_243 dir = along(comet, to, Math.min(1.0, k + 0.01)).method_1020(along(comet, to, Math.max(0.0, k - 0.01)));
            float yaw = (float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350));
            float pitch = (float) Math.toDegrees(Math.atan2(dir.field_1351, dir.method_37267()));
            // The direction above is a central difference of ±0.01 in progress, clamped at both
            // ends.
            comet.arrow.method_36456(yaw);
            comet.arrow.field_5982 = yaw;
            comet.arrow.method_36457(pitch);
            comet.arrow.field_6004 = pitch;
            float s = comet.huge ? HUGE : COMET;
            m.method_22903();
            m.method_22904(head.field_1352 - camera.field_1352, head.field_1351 - camera.field_1351, head.field_1350 - camera.field_1350);
            m.method_22905(s, s, s);
            c.method_1561().method_3954(comet.arrow, 0, 0, 0, yaw, delta, m,
                    consumers, 0xF000F0);
            m.method_22909();

            // Feathers circling the shaft: always for great comets,
            // otherwise by effect level
            int feathers = comet.huge ? 6 : fx >= 2 ? 2 : (fx == 1 && (comet.index % 2 == 0)) ? 1 : 0;
            for (int i = 0; i < feathers && models > 0; i++) {
                // Alternate feathers trail a little further behind the head
                double kk = Math.max(0.0, k - (comet.huge ? 0.03 : 0.05) * (1 + i % 2));
                // Even feathers trail 0.03 behind for a great comet, 0.05 otherwise; odd ones
                // trail twice that.
                class_243 at = along(comet, to, kk);
                // Spread evenly around the shaft axis
                double spin = now * 0.6 + i * Math.PI * 2 / feathers + comet.index;
                double rad = comet.huge ? 0.9 : 0.28;
                class_243 d = dir.method_1029();
                // Pick a helper axis not parallel to the flight, so the
                // cross products stay well defined
                class_243 u = Math.abs(d.field_1351) > 0.95 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
                // a1 and a2 are unit vectors perpendicular to the flight and to each other, so the
                // feathers circle at exactly rad.
                class_243 a1 = d.method_1036(u).method_1029();
                class_243 a2 = d.method_1036(a1).method_1029();
                class_243 f = at.method_1019(a1.method_1021(Math.cos(spin) * rad))
                          .method_1019(a2.method_1021(Math.sin(spin) * rad));
                // A feather too close to the camera is skipped without using the budget.
                if (f.method_1025(camera) < NEAR * NEAR) continue;
                models--;
                drawnModels++;
                m.method_22903();
                m.method_22904(f.field_1352 - camera.field_1352, f.field_1351 - camera.field_1351, f.field_1350 - camera.field_1350);
                m.method_22907(class_7833.field_40716.rotationDegrees(yaw + (float) Math.toDegrees(spin)));
                m.method_22907(class_7833.field_40718.rotationDegrees((float) (40 * Math.sin(spin * 1.3))));
                float fs = comet.huge ? 0.9f : 0.45f;
                m.method_22905(fs, fs, fs);
                c.method_1480().method_23178(FEATHER_ITEM,
                        class_811.field_4319, 0xF000F0,
                        class_4608.field_21444,
                        m, consumers, c.field_1687, comet.index * 7 + i);
                m.method_22909();
            }
        }

        for (Ring ring : RINGS) {
            double age = now - ring.start();
            if (age < 0 || age > RING_TICKS + 3) continue;
            if (ring.at().method_1025(camera) > RANGE * RANGE) continue;
            for (int pass = 0; pass < 2; pass++) {
                boolean back = pass == 0;
                class_4588 buf = back ? consumers.getBuffer(class_1921.method_49042())
                        : consumers.getBuffer(class_1921.method_23593());
                // The second ring's t is (age - 3) / RING_TICKS, so it finishes at age 19, which
                // is why rings are drawn up to RING_TICKS + 3.
                groundRing(buf, pos, ring.at().method_1020(camera), age / RING_TICKS, ring.size(), back, 0);
                // The second, smaller ring opens a few ticks later
                groundRing(buf, pos, ring.at().method_1020(camera), (age - 3) / RING_TICKS, ring.size() * 0.6f, back, 1);
            }
        }
    }

    /**
     * The ribbon a comet leaves behind it along its arc, narrowing and
     * fading towards the end.
     */
    private static void tail(class_4588 buf, Matrix4f m, Comet comet, class_243 to, double k, class_243 cam, boolean back) {
        int segments = comet.huge ? 14 : 9;
        double length = comet.huge ? 0.32 : 0.20; // in progress units
        float width = comet.huge ? 0.34f : 0.09f;
        float grow = back ? 1.9f : 1.0f;
        int rgb = back ? AMBER : GOLD;
        class_243 prev = null;
        float prevW = 0;
        int prevA = 0;
        for (int j = 0; j <= segments; j++) {
            // Each step moves back length / segments in progress. The tail stops at the launch
            // point instead of extending behind it.
            double kk = k - length * j / segments;
            if (kk < 0) break;
            class_243 p = along(comet, to, kk);
            // f runs from 1 at the head to 0 at the end, so the last point has zero width and zero
            // alpha. Width follows f^0.8, which is 0.574 halfway.
            float f = 1 - (float) j / segments;
            float w = width * grow * (float) Math.pow(f, 0.8);
            int a = (int) ((back ? 120 : 210) * f);
            // Both end points must lie beyond NEAR. On the front pass the first segment is
            // white-hot.
            if (prev != null && p.method_1025(cam) > NEAR * NEAR && prev.method_1025(cam) > NEAR * NEAR)
                ribbon(buf, m, prev.method_1020(cam), p.method_1020(cam), prevW, w,
                        j == 1 && !back ? WHITE_HOT : rgb, prevA, a);
            prev = p;
            prevW = w;
            prevA = a;
        }
    }

    /** A flat ribbon between two camera-relative points, turned to face the camera. */
    private static void ribbon(class_4588 buf, Matrix4f m, class_243 a, class_243 b, float wa, float wb, int rgb, int alphaA, int alphaB) {
        class_243 dir = b.method_1020(a);
        // The cross of the chord with the camera-to-ribbon ray gives the side
        class_243 side = dir.method_1036(a.method_1019(b).method_1021(0.5)).method_1029();
        // a and b are camera-relative, so their midpoint doubles as the view ray. The ribbon's
        // width therefore lies across the line of sight.
        if (!Double.isFinite(side.field_1352)) return;
        class_243 sa = side.method_1021(wa);
        class_243 sb = side.method_1021(wb);
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, bl = rgb & 0xFF;
        // Vertices go a-, b-, b+, a+ around the quad.
        buf.method_22918(m, (float) (a.field_1352 - sa.field_1352), (float) (a.field_1351 - sa.field_1351), (float) (a.field_1350 - sa.field_1350)).method_1336(r, g, bl, alphaA).method_1344();
        buf.method_22918(m, (float) (b.field_1352 - sb.field_1352), (float) (b.field_1351 - sb.field_1351), (float) (b.field_1350 - sb.field_1350)).method_1336(r, g, bl, alphaB).method_1344();
        buf.method_22918(m, (float) (b.field_1352 + sb.field_1352), (float) (b.field_1351 + sb.field_1351), (float) (b.field_1350 + sb.field_1350)).method_1336(r, g, bl, alphaB).method_1344();
        buf.method_22918(m, (float) (a.field_1352 + sa.field_1352), (float) (a.field_1351 + sa.field_1351), (float) (a.field_1350 + sa.field_1350)).method_1336(r, g, bl, alphaA).method_1344();
    }

    /**
     * A four-armed glint at a comet's head, drawn in the camera's plane
     * so it reads as a point of light from any angle.
     */
    private static void flare(class_4588 buf, Matrix4f m, class_243 at, WorldRenderContext context, float size, int alpha) {
        Quaternionf rot = context.camera().method_23767();
        Vector3f x = new Vector3f(1, 0, 0).rotate(rot);
        Vector3f y = new Vector3f(0, 1, 0).rotate(rot);
        for (int arm = 0; arm < 4; arm++) {
            // Arms lie at 0°, 67.5°, 90° and 157.5°. Each is a bar through the head, so it shows
            // on both sides. Odd arms are 0.55 of full length.
            double a = arm * Math.PI / 4 + (arm % 2 == 1 ? Math.PI / 8 : 0);
            float len = arm % 2 == 0 ? size : size * 0.55f;
            // For a great comet (size 0.75) the long arms reach 0.75 each way and the short ones
            // 0.41, all 0.12 wide.
            float w = size * 0.16f;
            float cx = (float) Math.cos(a), cy = (float) Math.sin(a);
            Vector3f u = new Vector3f(x).mul(cx).add(new Vector3f(y).mul(cy));
            Vector3f v = new Vector3f(x).mul(-cy).add(new Vector3f(y).mul(cx));
            float[][] p = {{-len, -w}, {len, -w}, {len, w}, {-len, w}};
            // Wound both ways so culling cannot hide it
            for (int wind = 0; wind < 2; wind++)
                for (int q = 0; q < 4; q++) {
                    float[] c = p[wind == 0 ? q : 3 - q];
                    // The colour 255, 246, 220 is WHITE_HOT split into channels.
                    buf.method_22918(m, (float) at.field_1352 + u.x * c[0] + v.x * c[1],
                            (float) at.field_1351 + u.y * c[0] + v.y * c[1],
                            (float) at.field_1350 + u.z * c[0] + v.z * c[1])
                            .method_1336(255, 246, 220, alpha).method_1344();
                }
        }
    }

    /**
     * A flat ring on the ground that opens out and fades as t goes from
     * 0 to 1. Ring 0 also carries sixteen radial blades.
     */
    private static void groundRing(class_4588 buf, Matrix4f m, class_243 at, double t, float size,
                                   boolean back, int which) {
        if (t < 0 || t > 1) return;
        // At t = 0.5 the ring has reached 0.875 of its size.
        double e = 1 - Math.pow(1 - t, 3); // opens fast, then settles
        float r = (float) (size * e);
        // The half-width shrinks from 0.43 to 0.05, and is 1.8 times wider on the back pass.
        float w = (float) (0.38 * (1 - t) + 0.05) * (back ? 1.8f : 1);
        int alpha = (int) ((back ? 110 : 230) * (1 - t));
        int rgb = back ? AMBER : which == 0 ? GOLD : WHITE_HOT;
        int n = 48;
        float y = (float) at.field_1351 + 0.06f + which * 0.01f; // the second ring sits slightly above
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            float[][] q = {{(float) Math.cos(a0) * (r - w), (float) Math.sin(a0) * (r - w)},
                    {(float) Math.cos(a1) * (r - w), (float) Math.sin(a1) * (r - w)},
                    {(float) Math.cos(a1) * (r + w), (float) Math.sin(a1) * (r + w)},
                    {(float) Math.cos(a0) * (r + w), (float) Math.sin(a0) * (r + w)}};
            quad2(buf, m, at, y, q, rgb, alpha);
        }
        // Blades run from 55% to 95% of the radius, turned 0.2 radians off the segment seams, at
        // half alpha.
        if (which == 0) for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8 + 0.2;
            float r0 = r * 0.55f, r1 = r * 0.95f, sw = 0.04f * (back ? 1.8f : 1);
            float cx = (float) Math.cos(a), cz = (float) Math.sin(a);
            float[][] q = {{cx * r0 - cz * sw, cz * r0 + cx * sw}, {cx * r1 - cz * sw, cz * r1 + cx * sw},
                    {cx * r1 + cz * sw, cz * r1 - cx * sw}, {cx * r0 + cz * sw, cz * r0 - cx * sw}};
            quad2(buf, m, at, y, q, rgb, alpha / 2);
        }
    }

    /** Wound both ways so a flat stamp shows from either side. */
    private static void quad2(class_4588 buf, Matrix4f m, class_243 at, float y, float[][] q, int rgb, int alpha) {
        for (int wind = 0; wind < 2; wind++)
            for (int k = 0; k < 4; k++) {
                float[] p = q[wind == 0 ? k : 3 - k];
                // q holds x and z offsets from at; y is absolute.
                buf.method_22918(m, (float) at.field_1352 + p[0], y, (float) at.field_1350 + p[1])
                        .method_1336((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha).method_1344();
            }
    }

    /**
     * Feathers circling the prey while its storm lasts: they gather in
     * at the start and drift outward as the storm fades. More waves mean
     * more feathers, a tighter circle and a faster spin. Returns how many
     * models were used from the budget.
     */
    private static int vortex(class_310 c, WorldRenderContext context, class_1297 prey, Storm storm, int budget, int fx) {
        float delta = context.tickDelta();
        double now = c.field_1687.method_8510() + delta;
        double age = now - storm.start;
        double after = now - storm.end;
        float gather = (float) Math.max(0.0, Math.min(1.0, age / 5.0));
        // This stays zero while the storm lasts, then rises to 1 over BLOW_OUT ticks after its
        // end.
        float out = after <= 0 ? 0 : (float) Math.min(1.0, after / BLOW_OUT);
        float size = gather * (1 - out);
        // gather reaches 1 five ticks after the start. A faded storm draws nothing and costs
        // nothing.
        if (size <= 0.01f) return 0;
        int wanted = 5 + 4 * Math.max(1, storm.waves); // 9 / 13 / 17 feathers
        // Limited by the remaining budget. At the lowest level there are 4 feathers whatever the
        // waves.
        int n = Math.min(budget, fx >= 2 ? wanted : fx == 1 ? Math.min(9, wanted) : 4);
        if (n <= 0) return 0;
        class_4587 m = context.matrixStack();
        class_243 cam = context.camera().method_19326();
        class_243 feet = prey.method_30950(delta);
        float h = prey.method_17682();
        double build = Math.max(1, storm.waves);
        // With method_17681 at 0.6, the radius is 1.08 * 1.05 = 1.13 after one wave and 1.08 *
        // 0.85 = 0.92 after three.
        double base = Math.max(0.9, prey.method_17681() * 0.8 + 0.6) * (1.15 - 0.10 * build); // the circle closes in
        // That gives 0.30, 0.38 and 0.46 radians per tick for one, two and three waves.
        double spin = 0.22 + 0.08 * build; // turning harder each wave
        for (int i = 0; i < n; i++) {
            double ang = now * spin + i * Math.PI * 2 / n;
            double rad = base + 0.18 * Math.sin(now * 0.07 + i * 1.9) + out * 2.4; // breathe; drift outward as it fades
            // The height swings between 10% and 90% of the prey's height, lifting by up to 0.7 as
            // the storm fades.
            double y = h * (0.10 + 0.80 * (0.5 + 0.5 * Math.sin(now * 0.11 + i * 1.3))) + out * 0.7; // lift as it fades
            class_243 at = feet.method_1031(Math.cos(ang) * rad, y, Math.sin(ang) * rad);
            if (at.method_1025(cam) < NEAR * NEAR) continue;
            m.method_22903();
            m.method_22904(at.field_1352 - cam.field_1352, at.field_1351 - cam.field_1351, at.field_1350 - cam.field_1350);
            m.method_22907(class_7833.field_40716.rotationDegrees((float) (90 - Math.toDegrees(ang)))); // nose along the spiral
            m.method_22907(class_7833.field_40714.rotationDegrees((float) (30 * Math.sin(now * 0.4 + i * 2.3))));
            m.method_22907(class_7833.field_40718.rotationDegrees((float) (-35.0 + 20.0 * Math.sin(now * 0.23 + i))));
            float s = 0.6f * size;
            m.method_22905(s, s, s);
            c.method_1480().method_23178(FEATHER_ITEM,
                    class_811.field_4319,
                    class_761.method_23794(c.field_1687,
                            class_2338.method_49638(at)),
                    class_4608.field_21444,
                    m, context.consumers(), c.field_1687, i);
            m.method_22909();
        }
        // The full n is returned even when some feathers were skipped near the camera.
        return n;
    }

    /*
    ─────────────────────────────────────────────────────────────────
      Sounds
    ─────────────────────────────────────────────────────────────────
    */

    /** Registry lookups cached per id, misses included. */
    private static final Map<String, Optional<class_3414>> SOUND_IDS = new HashMap<>();

    /** The simplyswords sound with this id, or null if it is not registered. */
    private static class_3414 simply(String id) {
        // computeIfAbsent records nothing for a null result, so misses are wrapped in Optional and
        // looked up only once.
        return SOUND_IDS.computeIfAbsent(id, k -> Optional.ofNullable(
                class_7923.field_41172.method_10223(
                        new class_2960("simplyswords", k))))
                .orElse(null);
    }

    /** Plays the simplyswords sound, or the fallback when it is not registered. */
    static void play(class_310 c, class_243 at, String id, class_3414 fallback,
                     float volume, float pitch) {
        if (c.field_1687 == null) return;
        class_3414 ev = simply(id);
        if (ev == null) ev = fallback;
        // With no registered sound and no fallback, nothing plays.
        if (ev == null) return;
        c.field_1687.method_8486(at.field_1352, at.field_1351, at.field_1350, ev, class_3419.field_15248,
                volume, pitch, false);
    }

    /** Plays the simplyswords sound only if it is registered. */
    private static void playIf(class_310 c, class_243 at, String id, float volume, float pitch) {
        class_3414 ev = simply(id);
        if (ev != null && c.field_1687 != null)
            c.field_1687.method_8486(at.field_1352, at.field_1351, at.field_1350, ev, class_3419.field_15248, volume, pitch, false);
    }

    /*
    ─────────────────────────────────────────────────────────────────
      Test hooks
    ─────────────────────────────────────────────────────────────────
    */

    public static int activeForTests() { return COMETS.size(); }
    public static int stormsForTests() { return STORMS.size(); }
    public static long ringsForTests() { return rings; }
    /** Models drawn last frame */
    public static int drawnForTests() { return drawnModels; }
    /** Comets drawn last frame */
    public static int cometsDrawnForTests() { return drawnComets; }

    /** A one-line summary of the current state. */
    public static String stateForTests() {
        int[] w = new int[3];
        int huge = 0;
        for (Comet m : COMETS) {
            // Waves are clamped to 0..2 on receipt, so the index is always in range.
            w[Math.min(2, m.wave)]++;
            if (m.huge) huge++;
        }
        int waves = 0;
        for (Storm s : STORMS.values()) waves = Math.max(waves, s.waves);
        return "comets " + COMETS.size() + " (wave0 " + w[0] + ", wave1 " + w[1] + ", wave2 " + w[2]
                + ", great " + huge + "), storms " + STORMS.size() + " (waves seen " + waves + ")"
                + ", rings " + RINGS.size() + " (total " + rings + ")"
                + ", drawn " + drawnComets + " comets / " + drawnModels + " models";
    }
}
