/*
 * Turns dash-effect packets from the server into client-side visual effects and keeps them running
 * until they expire. A global receiver decodes one packet per event and hands it to spawn on the
 * client thread. spawn ends or updates running effects of the same owner, triggers camera
 * reactions for the local player, and builds one Fx subclass through make into the static FX list.
 * Each client tick advances every effect in two origin passes (8, then 9) that share one Ctx
 * particle budget. Each frame draws them in a translucent soft layer and then an additive glow
 * layer. Any RuntimeException in either hook empties the list through fault, and a disconnect
 * empties it too.
 */
package dev.prince.grimwake.dash.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.client.FxCull;
import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.dash.DashFx;

import java.util.ArrayDeque;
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
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2388;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3620;
import net.minecraft.class_4066;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_703;

import org.joml.Quaternionf;
import org.slf4j.LoggerFactory;

/**
 * Client side of the dash effects. Every effect is one {@link Fx}: a server broadcast becomes an
 * instance here, and the client then ticks and draws it from its own view of the world. The server
 * only sends a point and a direction, so effects look up the ground under them themselves
 * (see {@link #groundY}).
 */
public final class DashFxClient implements ClientModInitializer {
    /**
     * Colour triples are red, green and blue from 0 to 1. They go to DashDraw.argb, to
     * DashDraw.ramp palettes, or to a particle's method_3084 tint in Ctx.tint.
     */
    static final float[] CORE = {1.00f, 0.97f, 0.82f}; // hottest point
    static final float[] GOLD = {1.00f, 0.80f, 0.36f}; // warm yellow
    static final float[] HOT = {1.00f, 0.52f, 0.12f};  // orange
    static final float[] DEEP = {0.80f, 0.17f, 0.04f}; // deep red
    static final float[] EMBER = {0.50f, 0.07f, 0.02f}; // near-black red
    static final float[] CHAR = {0.09f, 0.065f, 0.055f}; // scorch marks
    static final float[] WAX = {0.98f, 0.91f, 0.72f};  // melted wax
    static final float[] AMBER = {0.88f, 0.58f, 0.22f}; // cooling wax
    static final float[] HONEY = {1.00f, 0.84f, 0.48f}; // the honey shell
    static final float[] DUST = {0.56f, 0.44f, 0.31f};  // dust lofted off the ground
    static final float[] DIRT_DARK = {0.15f, 0.10f, 0.07f}; // dark churned earth
    static final float[] SPARK = {1.00f, 0.88f, 0.62f}; // sparks
    static final float[] WHITE = {1.00f, 1.00f, 1.00f};

    // Ramps for DashDraw.ramp, hottest first.
    static final float[][] FIRE = {CORE, GOLD, HOT, DEEP, EMBER};
    static final float[][] HAZE = {GOLD, HOT, DEEP};
    /**
     * Only the candle trail's molten strip uses this ramp. The strip's ramp position climbs from
     * 0.35 to 0.85 as a mark ages, so fresh marks take the hotter front entries.
     */
    static final float[][] MOLTEN = {CORE, HOT, DEEP, EMBER};
    // Camera tint colours.
    static final int FIRE_RGB = 0xff8a3a;
    static final int BOAR_RGB = 0xc8743c;
    static final int WAX_RGB = 0xffd98a;

    /**
     * Both spawn and render compare squared distances against RANGE * RANGE (4096), so no square
     * root is taken.
     */
    private static final double RANGE = 64.0; // effects farther than this from the camera are not built or drawn
    /**
     * spawn removes index 0, which is always the earliest added effect. With 48 effects alive,
     * adding a 49th drops the first.
     */
    private static final int MAX_FX = 48; // oldest effect is dropped past this
    // Spawned particles per tick, shared across every origin.
    private static final int PARTICLES_PER_TICK = 64;

    /**
     * List order is spawn order. tick and render each walk it once per origin. The packet handler
     * defers spawn through client.execute, so the list is only changed on the thread that ticks
     * and renders it.
     */
    private static final List<Fx> FX = new ArrayList<>();
    /**
     * One drawer is reused for both layers. render calls begin again for each layer and resets its
     * quad counter before drawing.
     */
    private static final DashDraw DRAW = new DashDraw();
    /**
     * These diagnostic counters back the ...ForTests accessors: packets counts decoded packets
     * handed to spawn, framesDrawn counts frames where at least one glow draw ran, mostQuads is
     * the largest quad total of a frame, and particlesSpawned counts accepted Ctx.add calls.
     */
    private static int packets;
    private static int framesDrawn;
    private static int mostQuads;
    private static int particlesSpawned;
    // Effects built this session, per kind.
    private static final int[] MADE = new int[DashFx.KINDS.size()];
    /**
     * Set on the first fault and never cleared, so fault logs only one stack trace per session
     * while still clearing the list every time.
     */
    private static boolean faulted;

    @Override
    public void onInitializeClient() {
        DashCamera.init();

        // The read order must match the order the server writes: kind, owner, x, y, z, yaw, pitch,
        // power, seed. Reading one field out of place shifts every later value.
        ClientPlayNetworking.registerGlobalReceiver(DashFx.PACKET, (client, handler, buf, sender) -> {
            int kind = buf.method_10816();
            int owner = buf.method_10816();
            double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
            float yaw = buf.readFloat(), pitch = buf.readFloat();
            // Whatever power arrives, Fx and make both turn a value of 0 or less into 1. A zero
            // power on the wire therefore still yields full-size effects.
            float power = class_3532.method_15363(buf.readFloat(), 0f, 4f);
            int seed = buf.readInt();
            // Fabric calls this receiver on the network thread. execute moves the counter update
            // and spawn onto the client thread, where FX is ticked and drawn.
            client.execute(() -> {
                packets++;
                spawn(client, kind, owner, new class_243(x, y, z), yaw, pitch, power, seed);
            });
        });

        // Effects and the crack cache belong to the world being left, so both are dropped on
        // disconnect instead of running into the next session.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            FX.clear();
            DashCracks.clearCache();
        });
        // The catch covers only RuntimeException. An Error from an effect still reaches the game.
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            try {
                tick(c);
            } catch (RuntimeException e) {
                fault("tick", e);
            }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            try {
                render(ctx);
            } catch (RuntimeException e) {
                fault("render", e);
            }
        });
    }

    // A failing effect clears all effects instead of breaking the tick or frame; it is logged once.
    private static void fault(String where, RuntimeException e) {
        // The list is cleared on every fault, not just the first, so one bad effect cannot throw
        // again each tick or frame.
        FX.clear();
        if (!faulted) {
            faulted = true;
            LoggerFactory.getLogger("grimwake-dashfx").error(
                    "dash effect failed in " + where + "; effects cleared", e);
        }
    }

    /**
     * Kinds 3, 4 and 5 map to origin 9 in spawn, and every other kind maps to origin 8. Burst.glow
     * also picks the SPARK palette for origin 9.
     */
    static boolean boar(int kind) {
        return kind == 3 || kind == 4 || kind == 5;
    }

    private static void spawn(class_310 c, int kind, int ownerId, class_243 at, float yaw,
                              float pitch, float power, int seed) {
        // spawn drops the packet without building anything when there is no world or local player,
        // or when kind is outside DashFx.KINDS. This check is what makes MADE[kind] and the later
        // kind switches safe to index. The packets counter has already been increased by then.
        if (c.field_1687 == null || c.field_1724 == null || kind < 0 || kind >= DashFx.KINDS.size()) return;
        // A kind's origin decides which OriginFxGate level and profiler slot the effect uses, and
        // which pass of tick and render handles it.
        int origin = boar(kind) ? 9 : 8;
        // local is true when the owner id equals the id returned for c.field_1724. born is the
        // method_8510 time of the world that Spawn stores, and tick and render read the same time
        // to work out an effect's age.
        Spawn s = new Spawn(c.field_1687, kind, ownerId, ownerId == c.field_1724.method_5628(), at, yaw, pitch,
                power, seed, c.field_1687.method_8510(), origin);

        // A new event ends the same owner's running effect that it follows on from.
        for (Fx f : FX) if (f.owner == ownerId && ownerId != -1) {
            if ((kind == 1 || kind == 2) && f instanceof Trail t) {
                t.stop(s.born);
            }
            if (kind == 12 && f instanceof Shell sh) sh.end(s.born);
            if (kind == 17 && f instanceof Channel ch) ch.end(s.born);
            if (kind == 20 && f instanceof Melt me) me.end(s.born);
        }
        // Kind 14 matches cages by position and ignores the owner. Any Cage whose anchor lies
        // within a squared distance of 2.5 (about 1.58 blocks) is shortened. The early return
        // skips feel, the gate check and MADE, so MADE stays at 0 for kind 14.
        if (kind == 14) {
            // Ends a cage anchored at this point; builds nothing itself.
            for (Fx f : FX) if (f instanceof Cage cg
                    && cg.at.method_1025(at) < 2.5) cg.end(s.born);
            return;
        }
        // hits only increases for trails of the same owner here. Unlike the loop above, an owner
        // of -1 is not excluded.
        if (kind == 4 || kind == 5) {
            for (Fx f : FX) if (f.owner == ownerId && f instanceof Trail t) t.hit();
        }
        // The camera reacts even when the effect itself is gated off or out of range.
        if (s.local) feel(s);
        // The gate check comes after feel, so the local player's camera still reacts while this
        // origin's effects are switched off.
        if (OriginFxGate.off(origin)) return;
        // The distance is measured from the camera position, not the player. In third person an
        // effect just past 64 blocks from the camera is not built, even if the player is nearer.
        double d = c.field_1773.method_19418().method_19326().method_1025(at);
        if (d > RANGE * RANGE) return;

        // make returns null for any kind without a case. Nothing is then added and MADE is not
        // increased.
        Fx fx = make(s);
        if (fx == null) return;
        // The oldest effect is evicted before adding, so the list never grows past MAX_FX.
        if (FX.size() >= MAX_FX) FX.remove(0);
        FX.add(fx);
        MADE[kind]++;
    }

    /** Camera reaction for effects cast by the local player. */
    private static void feel(Spawn s) {
        // The floor keeps weak casts noticeable. At power 0.1, kind 1 calls impact with 0.3. At
        // power 2 it calls impact with 2.0.
        float p = Math.max(0.3f, s.power);
        // Kinds without a case, such as 6 to 10, 13, 16, 18 and 19, give no camera reaction. Kind
        // 14 never reaches this switch.
        switch (s.kind) {
            case 0 -> DashCamera.dash(20, 0.10f, -1.4f, FIRE_RGB);
            // Kinds 1 and 5 end a dash as well as hitting. Both call stopDash before the impact so
            // the dash camera does not keep running under the impact.
            case 1 -> {
                DashCamera.stopDash();
                DashCamera.impact(1.0f * p, FIRE_RGB, 2);
            }
            case 2 -> DashCamera.impact(0.45f * p, FIRE_RGB, 1);
            case 3 -> DashCamera.dash(20, 0.12f, 2.6f, BOAR_RGB);
            case 4 -> DashCamera.impact(1.2f * p, BOAR_RGB, 2);
            case 5 -> {
                DashCamera.stopDash();
                DashCamera.impact(1.5f * p, BOAR_RGB, 3);
            }
            case 11 -> DashCamera.flash(WAX_RGB, 0.20f, 30);
            case 12 -> {
                DashCamera.bump(0.6f);
                DashCamera.flash(WAX_RGB, 0.4f, 7);
            }
            case 15 -> DashCamera.bump(0.35f);
            case 17 -> DashCamera.impact(0.9f * p, FIRE_RGB, 0);
            case 20 -> DashCamera.impact(0.8f * p, FIRE_RGB, 0);
            default -> {
            }
        }
    }

    private static Fx make(Spawn s) {
        // Only the ring radii, flash sizes and crack lengths of kinds 1, 4 and 5 scale with power.
        // For example, kind 1 at power 2 gets a first ring of radius 9.0 and a flash of 4.6.
        float p = s.power <= 0 ? 1f : s.power;
        return switch (s.kind) {
            case 0, 3 -> new Trail(s);
            // The int after s is the burst's life in ticks. Setters such as flash, ring and
            // tongues only store values. cracks and starCracks build the crack pattern at once and
            // use life, which the constructor has already set. ring's arguments are radius, ticks
            // to expand, delay, width and glow; glow rings draw in the glow layer, the others as
            // ground-coloured dust in the soft layer.
            case 1 -> new Burst(s, 64)
                    .flash(2.3 * p, 1.0)
                    .ring(4.5 * p, 10, 0, 0.60, true)
                    .ring(2.6 * p, 8, 2, 0.38, true)
                    .tongues(10, 1.1, 2.1 * p, 0.50, 14)
                    .cracks(7, 2.7 * p, true)
                    .scorch(1.5 * p)
                    .recipe(Burst::candleImpact);
            case 2 -> new Burst(s, 40)
                    .flash(1.0, 0.9)
                    .ring(2.0, 7, 0, 0.35, true)
                    .tongues(5, 0.6, 1.3, 0.36, 11)
                    .cracks(3, 1.3, true)
                    .recipe(Burst::candleWake);

            // Boar bursts use non-glow rings, so their shockwaves draw as dust in the ground's
            // colour. Their cracks are non-molten, and debris adds bouncing clods.
            case 4 -> new Burst(s, 70)
                    .flash(1.7 * p, 1.0)
                    .ring(3.6 * p, 12, 0, 0.80, false)
                    .skirt(0.9)
                    .cracks(6, 2.3 * p, false)
                    .debris(9)
                    .recipe(Burst::boarImpact);
            case 5 -> new Burst(s, 80)
                    .flash(2.2 * p, 1.0)
                    .ring(4.8 * p, 14, 0, 1.00, false)
                    .ring(3.0 * p, 10, 2, 0.60, false)
                    .skirt(1.3)
                    .cracks(9, 3.3 * p, false)
                    .debris(16)
                    .recipe(Burst::boarSlam);

            // Kinds 6, 9, 11, 13, 16 and 19 build dedicated Fx subclasses instead of configured
            // Bursts.
            case 6 -> new Lance(s);
            case 7 -> new Burst(s, 16)
                    .flash(0.9, 0.9)
                    .ring(1.4, 6, 0, 0.25, true)
                    .tongues(4, 0.35, 1.0, 0.30, 9)
                    .recipe(Burst::boltHit);
            case 8 -> new Burst(s, 22)
                    .flash(1.1, 0.9)
                    .ring(4.0, 9, 0, 0.40, true)
                    .petals(7)
                    .recipe(Burst::seedPop);
            case 9 -> new Summon(s);
            // Kind 10 has the smallest burst. Its flash sits at the point itself (y offset 0) and
            // only gets a glint because glint() sets the flag, since 0.5 is below the 1.4
            // threshold.
            case 10 -> new Burst(s, 6)
                    .flash(0.5, 0.0).glint()
                    .recipe(Burst::spit);

            case 11 -> new Shell(s);
            // color replaces the palette in Burst.glow with WHITE, HONEY and AMBER, so this flash
            // and ring take the honey tint instead of FIRE.
            case 12 -> new Burst(s, 28)
                    .flash(1.5, 1.0)
                    .color(HONEY)
                    .ring(2.8, 8, 0, 0.45, true)
                    .shards(26)
                    .recipe(Burst::shellBreak);
            case 13 -> new Cage(s);
            case 15 -> new Burst(s, 84)
                    .flash(1.8, 0.6)
                    .ring(5.0, 10, 0, 0.55, true)
                    .tongues(8, 1.5, 1.4, 0.40, 12)
                    .splat(2.3)
                    .recipe(Burst::stickyBurst);

            case 16 -> new Channel(s);
            // Kind 17 is the largest burst. Its reach comes to 9 from both the 8.0 ring and the
            // 7.5 pillar, and its cracks follow star angles instead of random ones.
            case 17 -> new Burst(s, 72)
                    .flash(3.2, 1.5)
                    .ring(8.0, 12, 0, 0.90, true)
                    .ring(5.0, 9, 3, 0.50, true)
                    .tongues(12, 2.4, 2.4, 0.55, 18)
                    .pillar(2.8, 7.5, 24)
                    .starCracks(6.0)
                    .recipe(Burst::riteStrike);
            case 18 -> new Burst(s, 20)
                    .flash(0.8, 1.0)
                    .pillar(0.9, 2.6, 16)
                    .recipe(Burst::riteHit);
            case 19 -> new Melt(s);
            case 20 -> new Burst(s, 62)
                    .flash(2.2, 1.0)
                    .ring(5.0, 10, 0, 0.60, true)
                    .tongues(12, 2.2, 2.2, 0.50, 16)
                    .pillar(1.4, 3.6, 18)
                    .cracks(6, 2.4, true)
                    .recipe(Burst::rekindle);
            default -> null;
        };
    }

    /**
     * Each call runs once per client tick. Ages passed to Fx.tick count tick calls, not world-time
     * differences.
     */
    private static void tick(class_310 c) {
        // Without a world, the effects cannot look up their owners or ground, so they are dropped.
        if (c.field_1687 == null) { FX.clear(); return; }
        if (FX.isEmpty()) return;
        long now = c.field_1687.method_8510();
        // A fresh context each tick resets the particle budget to PARTICLES_PER_TICK and seeds the
        // random from the world time.
        Ctx x = new Ctx(c);
        // Origin 8 is ticked before origin 9, so origin-8 effects get the first share of the
        // budget. Each pass is timed separately under its origin.
        for (int pass = 0; pass < 2; pass++) {
            int origin = pass == 0 ? 8 : 9;
            long pf = GrimProfiler.start();
            try {
                // This sets factor from the origin's gate level. A level of 0 gives a factor of 0,
                // so n returns 0 and the pass spawns no particles while physics and state still
                // advance.
                x.origin(origin);
                for (Iterator<Fx> it = FX.iterator(); it.hasNext();) {
                    Fx f = it.next();
                    if (f.origin != origin) continue;
                    long age = now - f.born;
                    // An effect is removed once it is two ticks past its life. For example, born
                    // 1000 with life 64 means it goes at world time 1066. It is also removed if
                    // the world time has gone back by more than 40 ticks since its birth. Removal
                    // goes through the iterator so the loop can continue.
                    if (age > f.life + 1 || age < -40) { it.remove(); continue; }
                    // ticks starts at -1, so the first call receives 0. Recipes and subclasses
                    // treat age 0 as their one-time spawn tick.
                    f.tick(x, ++f.ticks);
                }
            } finally {
                GrimProfiler.stop(origin, pf);
            }
        }
    }

    /**
     * Runs after entities each frame. Both layers draw the same effects in the same order, and
     * each effect gets a soft call and a glow call per frame.
     */
    private static void render(WorldRenderContext ctx) {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null || FX.isEmpty()) return;
        var stack = ctx.matrixStack();
        // There is nothing to draw into without a matrix stack and consumers, so the frame is
        // skipped.
        if (stack == null || ctx.consumers() == null) return;
        class_4184 camera = ctx.camera();
        class_243 cam = camera.method_19326();
        float delta = ctx.tickDelta();
        // This is the same perspective check Ctx.add uses. Combined with Fx.local, it marks the
        // caster's own view so Lance and Shell can hide themselves.
        boolean fp = c.field_1690.method_31044().method_31034();
        int drawn = 0, quads = 0;

        // Layer 0 is the translucent soft pass, layer 1 the additive glow pass.
        for (int layer = 0; layer < 2; layer++) {
            boolean soft = layer == 0;
            // The soft layer uses the SOFT render type and the glow layer uses GLOW. All effects
            // of one layer share one buffer.
            class_4588 buffer = ctx.consumers().getBuffer(soft ? DashDraw.SOFT : DashDraw.GLOW);
            DRAW.begin(buffer, stack.method_23760().method_23761(), cam,
                    camera.method_19330(), camera.method_19329(), soft, false);
            // The quad counter is reset per layer and added into quads afterwards, so mostQuads
            // records the frame's total over both layers.
            DRAW.quads = 0;
            for (int pass = 0; pass < 2; pass++) {
                int origin = pass == 0 ? 8 : 9;
                // A gated-off origin draws nothing in either layer. Those effects still age,
                // however, and tick removes them on time.
                if (OriginFxGate.off(origin)) continue;
                int lvl = OriginFxGate.level(origin);
                long pf = GrimProfiler.start();
                try {
                    for (Fx f : FX) {
                        if (f.origin != origin) continue;
                        // Fractional age, so animation is smooth between ticks.
                        double age = c.field_1687.method_8510() - f.born + delta;
                        // An effect whose born time is still ahead of the world time (negative
                        // age) is skipped here. tick keeps it unless it is more than 40 ticks
                        // ahead.
                        if (age < 0 || age > f.life + 1) continue;
                        class_243 focus = f.focus(c, delta);
                        // The cull uses each effect's focus, which can follow a moving owner, and
                        // a reach radius. A trail far behind its start point is still drawn while
                        // its owner is in view.
                        if (focus.method_1025(cam) > RANGE * RANGE
                                || !FxCull.visible(focus, f.reach())) continue;
                        // lvl is written right before drawing because soft and glow read it to
                        // choose segment counts and skip optional parts.
                        f.lvl = lvl;
                        DRAW.firstPerson = fp && f.local;
                        if (soft) {
                            // Only the soft layer is shaded by local light. Glow stays at full
                            // brightness, and each visible effect samples light once per frame at
                            // its focus.
                            DRAW.light = lightAt(c, focus, delta);
                            f.soft(DRAW, age, c, delta);
                        } else {
                            f.glow(DRAW, age, c, delta);
                        }
                        // Counting only in the glow layer counts each visible effect once per
                        // frame.
                        if (layer == 1) drawn++;
                    }
                } finally {
                    GrimProfiler.stop(origin, pf);
                }
            }
            quads += DRAW.quads;
            if (ctx.consumers() instanceof class_4597.class_4598 im)
                im.method_22994(soft ? DashDraw.SOFT : DashDraw.GLOW);
        }
        // framesDrawn counts frames where at least one effect passed culling. mostQuads only rises
        // in those frames.
        if (drawn > 0) { framesDrawn++; mostQuads = Math.max(mostQuads, quads); }
    }

    // Light level at the effect's own position, used to shade the soft layer.
    private static float lightAt(class_310 c, class_243 at, float delta) {
        // The sample is taken 0.6 above the focus, so an effect on the ground reads the light of
        // the space above the block, not of the block itself.
        class_2338 pos = class_2338.method_49637(at.field_1352, at.field_1351 + 0.6, at.field_1350);
        float block = c.field_1687.method_8314(class_1944.field_9282, pos) / 15f;
        float sky = c.field_1687.method_8314(class_1944.field_9284, pos) / 15f;
        // Sky light only counts after it is multiplied by the world's method_23783 value for this
        // frame. The brighter of the two sources wins.
        float k = Math.max(block, sky * c.field_1687.method_23783(delta));
        // While the local player has the class_1294.field_5925 effect, the light value cannot go
        // below 0.85.
        if (c.field_1724 != null && c.field_1724.method_6059(class_1294.field_5925)) {
            k = Math.max(k, 0.85f);
        }
        // This maps 0..1 onto 0.28..1. For example, k = 0 gives 0.28, k = 0.5 gives 0.64 and k = 1
        // gives 1.0.
        return 0.28f + 0.72f * class_3532.method_15363(k, 0f, 1f); // never fully dark
    }

    /**
     * Spawn carries the decoded packet plus three values derived in spawn: local, born and origin.
     * Every Fx constructor copies its fields from it.
     */
    record Spawn(class_638 world, int kind, int owner, boolean local,
                 class_243 at, float yaw, float pitch, float power, int seed, long born, int origin) {
    }

    /** Per-tick particle context: the shared particle budget, the particle setting and helpers. */
    static final class Ctx {
        final class_310 c;
        final Random rnd;
        /**
         * Particles allowed for the rest of this tick. Both origin passes share it.
         */
        int budget = PARTICLES_PER_TICK;
        /**
         * Particle-setting multiplier: 0, 0.5 or 1.
         */
        float mode;
        /**
         * mode times the origin's level factor. n multiplies every requested count by it.
         */
        float factor;
        int lvl;

        Ctx(class_310 c) {
            this.c = c;
            // Seeding from world time gives every effect in a tick one shared random sequence, and
            // that sequence changes from tick to tick.
            this.rnd = new Random(c.field_1687.method_8510() * 31L + 7L);
            class_4066 m = c.field_1690.method_42475().method_41753();
            // field_18199 maps to 0, which suppresses every scaled particle, and field_18198 maps
            // to 0.5. Any other setting gives 1.
            mode = m == class_4066.field_18199 ? 0f : m == class_4066.field_18198 ? 0.5f : 1f;
        }

        void origin(int origin) {
            lvl = OriginFxGate.level(origin);
            // Level 2 or above counts fully and level 1 counts half. For example, a mode of 0.5 at
            // level 1 gives a factor of 0.25.
            factor = mode * (lvl >= 2 ? 1f : lvl == 1 ? 0.5f : 0f);
        }

        /** Scaled particle count; the fractional part is rounded up at random. */
        int n(int full) {
            // The random rounding keeps the average right for small counts. With full 10 and
            // factor 0.25, v is 2.5, giving 2 or 3 with equal odds. With factor 1, the result is
            // always full; with factor 0, it is always 0.
            float v = full * factor;
            int k = (int) v;
            return k + (rnd.nextFloat() < v - k ? 1 : 0);
        }

        /** Spawns one particle, or returns null when over budget or right at a first-person camera. */
        class_703 add(class_2394 e, class_243 p, double vx, double vy, double vz) {
            if (budget <= 0) return null;
            // A particle within 1.3 blocks of the camera is rejected in first person, and this
            // rejection does not use up budget. The test only applies when c.field_1719 is set.
            if (c.field_1719 != null && c.field_1690.method_31044().method_31034()
                    && c.field_1773.method_19418().method_19326().method_1025(p) < 1.3 * 1.3) return null;
            budget--;
            particlesSpawned++;
            // The budget and particlesSpawned count requests accepted here, whatever method_3056
            // itself returns.
            return c.field_1713.method_3056(e, p.field_1352, p.field_1351, p.field_1350, vx, vy, vz);
        }

        class_703 tint(class_703 pt, float[] col) {
            // The null check lets callers wrap add directly. A rejected or failed spawn just skips
            // the tint.
            if (pt != null) pt.method_3084(col[0], col[1], col[2]);
            return pt;
        }

        double r(double a, double b) {
            // Uniform in [a, b). With a greater than b, the range runs downward.
            return a + rnd.nextDouble() * (b - a);
        }

        /** A horizontal vector of the given length in a random direction. */
        class_243 flat(double len) {
            // y is always 0, so the vector lies flat. Callers scale it for velocities or offsets,
            // or add it to a point to scatter spawns in a disc.
            double a = rnd.nextDouble() * Math.PI * 2;
            return new class_243(Math.cos(a) * len, 0, Math.sin(a) * len);
        }
    }

    /** Top of the first solid shape in the column, searched downward from just above near; NaN if none. */
    static double groundY(class_638 w, double x, double z, double near) {
        int bx = class_3532.method_15357(x);
        int bz = class_3532.method_15357(z);
        // The search covers six block positions, from floor(near + 1.2) down to five below. For
        // example, near 64.0 checks y 65 to 60. Ground more than about five blocks under the point
        // gives NaN.
        int top = class_3532.method_15357(near + 1.2);
        for (int y = top; y >= top - 5; y--) {
            class_2338 pos = new class_2338(bx, y, bz);
            class_2680 st = w.method_8320(pos);
            class_265 shape = st.method_26220(w, pos);
            // The result is the block's y plus the top of its shape. A full block at y 63 gives
            // 64.0. The first position whose shape is not empty (method_1110) wins, even if it is
            // thin.
            if (!shape.method_1110()) return y + shape.method_1105(class_2350.class_2351.field_11052);
        }
        return Double.NaN;
    }

    static class_2680 groundState(class_638 w, class_243 at, double gy) {
        // With no ground, this returns the default state of class_2246.field_10124. Callers test
        // the result with method_26215 before using it for block-particle effects.
        if (Double.isNaN(gy)) return class_2246.field_10124.method_9564();
        // Sampling 0.01 below gy picks the block whose top is gy. At gy 64.0, flooring gy itself
        // would land in the block above.
        return w.method_8320(class_2338.method_49637(at.field_1352, gy - 0.01, at.field_1350));
    }

    /** The ground's map colour mixed with DUST, or plain DUST when there is none. */
    static float[] groundColour(class_638 w, class_243 at, double gy) {
        class_2680 st = groundState(w, at, gy);
        // The fallbacks return the shared DUST array itself, so no caller may write into the
        // result.
        if (st.method_26215()) return DUST;
        class_3620 mc = st.method_26205(w, class_2338.method_49637(at.field_1352, gy - 0.01, at.field_1350));
        if (mc == null || mc == class_3620.field_16008) return DUST;
        int rgb = mc.field_16011;
        float r = (rgb >> 16 & 0xff) / 255f;
        float g = (rgb >> 8 & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        // Each channel is 60% map colour and 40% DUST. A map colour of 0x808080 gives red 0.502 ×
        // 0.6 + 0.56 × 0.4 ≈ 0.525.
        return new float[]{r * 0.6f + DUST[0] * 0.4f, g * 0.6f + DUST[1] * 0.4f, b * 0.6f + DUST[2] * 0.4f};
    }

    /** One running effect, built from a packet, then ticked and drawn until its life runs out. */
    abstract static class Fx {
        /**
         * Kind as sent. spawn uses it to find follow-on targets, and Burst.cracks uses it to label
         * lastCracks.
         */
        final int kind;
        /** Entity id of the caster; negative for none. */
        final int owner;
        /** Which OriginFxGate origin this effect belongs to. */
        final int origin;
        /**
         * Seed sent by the server. Bursts, trails, summons and shells derive their Random
         * sequences and angle offsets from it, so every frame places parts the same way.
         */
        final int seed;
        /**
         * True when the local player cast it. It decides camera work in Trail.stop and the
         * first-person flag set in render.
         */
        final boolean local;
        final class_243 at;
        final float yaw, pitch;
        final float power;
        /**
         * World time at spawn. Every age in tick and render is measured from this value.
         */
        final long born;
        final class_638 world;
        // Mutable: end() may shorten it.
        int life;
        /** Detail level for this effect's origin, set before each draw (OriginFxGate). */
        int lvl = 2;
        /** Ticks this effect has run. */
        int ticks = -1;

        Fx(Spawn s, int life) {
            this.kind = s.kind();
            this.owner = s.owner();
            this.origin = s.origin();
            this.seed = s.seed();
            this.local = s.local();
            this.at = s.at();
            this.yaw = s.yaw();
            this.pitch = s.pitch();
            // Same rule as make: a power of zero or less counts as 1. Trail ribbons multiply their
            // width by this value.
            this.power = s.power() <= 0 ? 1f : s.power();
            this.born = s.born();
            this.world = s.world();
            this.life = life;
        }

        /** Particles and state, on the client tick. */
        void tick(Ctx x, int age) {
        }

        /** Translucent layer. */
        void soft(DashDraw d, double age, class_310 c, float delta) {
        }

        /** Additive glow layer. */
        void glow(DashDraw d, double age, class_310 c, float delta) {
        }

        /** Point the draw culls from. */
        class_243 focus(class_310 c, float delta) {
            return at;
        }

        /** Radius around the focus used for culling. */
        double reach() {
            return 8.0;
        }

        /** The caster entity, or null if there is none or it is not loaded. */
        class_1297 ownerEntity() {
            // A negative id skips the lookup. A non-negative id that the world does not resolve
            // also gives null, and callers fall back to the stored position or yaw.
            return owner < 0 ? null : world.method_8469(owner);
        }

        /** Direction for a yaw and pitch in degrees. */
        static class_243 dir(float yaw, float pitch) {
            // Degrees in, unit vector out. Yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives (-1, 0,
            // 0), and pitch 90 gives (0, -1, 0), so a positive pitch points downward.
            double r = Math.toRadians(yaw), p = Math.toRadians(pitch);
            return new class_243(-Math.sin(r) * Math.cos(p), -Math.sin(p), Math.cos(r) * Math.cos(p));
        }
    }

    /** An impact composed from parts (flash, rings, tongues, cracks, debris, ...) plus a particle recipe. */
    static final class Burst extends Fx {
        /**
         * Flash disc size. 0 means no flash.
         */
        double flash;
        /**
         * Height of the flash centre above the spawn point.
         */
        double flashY;
        boolean glint;
        /**
         * When set, this replaces the palette in glow with WHITE, tint and AMBER.
         */
        float[] tint;
        final List<double[]> rings = new ArrayList<>(); // radius, ticks, delay, width
        /**
         * Kept parallel to rings, index for index. true draws that ring in glow, false as dust in
         * soft.
         */
        final List<Boolean> ringGlow = new ArrayList<>();
        int tongues;
        /**
         * Tongue ring radius, height, width and lifetime in ticks, as set by tongues().
         */
        double tR, tH, tW, tLife;
        /**
         * Filled on the first glow draw from a seeded Random, then reused so tongues keep their
         * places.
         */
        class_243[] tBase;
        double[] tDelay;
        double[] tHeight;
        DashCracks cracks;
        /**
         * Two clod colours, filled on the first soft draw with debris. They come from the cracks
         * when possible, otherwise both are the ground colour.
         */
        float[][] clod;
        double scorch;
        double splat;
        double skirt;
        int petals;
        /**
         * Pillar width, peak height and lifetime in ticks. A pillarH of 0 disables it.
         */
        double pillarW, pillarH, pillarLife;
        /**
         * Ground height under the spawn point, or NaN when groundY found none. Every ground-bound
         * part checks for NaN first.
         */
        final double gy;
        final float[] ground;
        final class_2680 groundState;
        /**
         * Clod physics state, one entry per clod. dPrev is the previous tick's position for
         * interpolation. A null velocity marks a clod that has come to rest.
         */
        class_243[] dPos, dPrev, dVel;
        double[] dSize;
        Quaternionf[] dRot;
        class_243[] dSpin;
        int debris;
        int shards;
        /**
         * Shard state with the same layout as the debris arrays. sCol picks HONEY, WAX or AMBER by
         * index.
         */
        class_243[] sPos, sPrev, sVel;
        double[] sSize;
        Quaternionf[] sRot;
        class_243[] sSpin;
        int[] sCol;
        Recipe recipe;

        /**
         * The ground is looked up once at spawn. Later block changes under a running burst do not
         * move its rings, scorch or cracks.
         */
        Burst(Spawn s, int life) {
            super(s, life);
            gy = groundY(s.world(), at.field_1352, at.field_1350, at.field_1351);
            ground = groundColour(s.world(), at, gy);
            groundState = DashFxClient.groundState(s.world(), at, gy);
        }

        Burst flash(double size, double y) {
            flash = size;
            flashY = y;
            return this;
        }

        Burst glint() {
            glint = true;
            return this;
        }

        Burst color(float[] c) {
            tint = c;
            return this;
        }

        Burst ring(double r, double ticks, double delay, double width, boolean glow) {
            rings.add(new double[]{r, ticks, delay, width});
            ringGlow.add(glow);
            return this;
        }

        Burst tongues(int n, double r, double h, double w, double ticks) {
            tongues = n;
            tR = r;
            tH = h;
            tW = w;
            tLife = ticks;
            return this;
        }

        Burst cracks(int n, double len, boolean molten) {
            // With no ground, cracks stays null, and soft, glow and the recipes all check for null
            // before using it.
            if (Double.isNaN(gy)) return this;
            // The third Cfg value scales with the square root of len over a reference length (2.7
            // molten, 3.3 otherwise). Kind 1 at power 1 has len 2.7, so the ratio is 1 and the
            // value is 0.26. Kind 5 at power 1 gets 0.3.
            DashCracks.Cfg c = new DashCracks.Cfg(n, len,
                    (molten ? 0.26 : 0.3) * Math.sqrt(class_3532.method_15350(len / (molten ? 2.7 : 3.3), 0.35, 1.6)));
            if (!molten) {
                // Only large non-molten patterns (eight or more cracks) get two concentric rings,
                // 14 chunks and a ring chance of 0.75. Smaller ones get one ring at 0.38 of the
                // length.
                c.rings = n >= 8 ? new double[]{len * 0.3, len * 0.6} : new double[]{len * 0.38};
                c.ringP = n >= 8 ? 0.75 : 0.55;
                c.chunks = n >= 8 ? 14 : 8;
                c.lift = 0.035;
                c.liftR = len * 0.4;
            } else {
                // Molten patterns trade rings and chunks for sparks. Kind 1 (seven cracks) gets
                // one ring at 0.37 of the length, 4 chunks and 22 sparks. Kind 2 (three cracks)
                // gets no ring, no chunks and 6 sparks.
                c.rings = n >= 7 ? new double[]{len * 0.37} : new double[0];
                c.ringP = 0.5;
                c.chunks = n >= 6 ? 4 : 0;
                c.lift = 0.025;
                c.liftR = len * 0.37;
                c.sparks = n >= 6 ? 22 : 6;
            }
            // Point caps: 300 for eight or more cracks, 240 molten or 200 otherwise for six or
            // seven, and 120 below that. Kind 4 with six cracks gets 200.
            c.maxPts = n >= 8 ? 300 : n >= 6 ? (molten ? 240 : 200) : 120;
            cracks = new DashCracks(world, at.field_1352, gy, at.field_1350, c, seed, molten, life,
                    molten ? 4.0 : 3.0, molten ? 20.0 : 22.0);
            // Only this method records lastCracks. starCracks leaves the previous description in
            // place.
            lastCracks = DashFx.KINDS.get(kind) + ": " + cracks.describe();
            return this;
        }

        /** Five straight cracks along the points of a star. */
        Burst starCracks(double len) {
            if (Double.isNaN(gy)) return this;
            DashCracks.Cfg c = new DashCracks.Cfg(5, len, 0.26);
            // Each angle is atan2 of a doubled Cage.CANDLES offset, z over x. atan2(-6.0, 0.0)
            // matches the candle at {0, -3.0}, so the cracks run out toward the five candle
            // positions.
            c.angles = new double[]{Math.atan2(-6.0, 0.0), Math.atan2(-1.854, 5.706), Math.atan2(4.854, 3.527),
                    Math.atan2(4.854, -3.527), Math.atan2(-1.854, -5.706)};
            // No random jitter, so the cracks stay on the star directions.
            c.jit = 0.0;
            c.pull = 0.6;
            c.kink = 0.4;
            c.branch = 0.3;
            c.hair = 0.25;
            c.sparks = 16;
            c.lift = 0.02;
            c.liftR = 1.5;
            c.maxPts = 260;
            cracks = new DashCracks(world, at.field_1352, gy, at.field_1350, c, seed, true, life, 5.0, 20.0);
            return this;
        }

        Burst scorch(double r) {
            scorch = r;
            return this;
        }

        Burst splat(double r) {
            splat = r;
            return this;
        }

        Burst skirt(double h) {
            skirt = h;
            return this;
        }

        Burst petals(int n) {
            petals = n;
            return this;
        }

        Burst pillar(double w, double h, double ticks) {
            pillarW = w;
            pillarH = h;
            pillarLife = ticks;
            return this;
        }

        /** Ground clods thrown outward that bounce and settle. */
        Burst debris(int n) {
            debris = n;
            // Seeded from the burst seed so every client builds the same clods. The XOR constant
            // differs from the one in shards, so the two sequences differ for one seed.
            Random rnd = new Random(seed ^ 0x5deece66dL);
            dPos = new class_243[n];
            dPrev = new class_243[n];
            dVel = new class_243[n];
            dSize = new double[n];
            dRot = new Quaternionf[n];
            dSpin = new class_243[n];
            // Without ground, the clods start at the spawn height. tick then uses a floor three
            // blocks below that point.
            double base = Double.isNaN(gy) ? at.field_1351 : gy;
            for (int i = 0; i < n; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double sp = 0.08 + rnd.nextDouble() * 0.14;
                // Each clod starts 0.4 out along its own heading and 0.08 above the base.
                dPos[i] = new class_243(at.field_1352 + Math.cos(a) * 0.4, base + 0.08, at.field_1350 + Math.sin(a) * 0.4);
                dPrev[i] = dPos[i];
                // Horizontal speed is 0.08 to 0.22 outward along the same heading. Upward speed is
                // 0.26 to 0.44, so every clod is thrown up first.
                dVel[i] = new class_243(Math.cos(a) * sp, 0.26 + rnd.nextDouble() * 0.18, Math.sin(a) * sp);
                dSize[i] = 0.06 + rnd.nextDouble() * 0.07;
                dRot[i] = new Quaternionf().rotationXYZ((float) (rnd.nextDouble() * 6), (float) (rnd.nextDouble() * 6),
                        (float) (rnd.nextDouble() * 6));
                dSpin[i] = new class_243(rnd.nextDouble() * 0.5 - 0.25, rnd.nextDouble() * 0.5 - 0.25,
                        rnd.nextDouble() * 0.5 - 0.25);
            }
            return this;
        }

        /** Shell fragments flung off a sphere around the caster's body. */
        Burst shards(int n) {
            shards = n;
            // Seeding from the burst seed means every client builds the same shards.
            Random rnd = new Random(seed ^ 0x9e3779b9L);
            sPos = new class_243[n];
            sPrev = new class_243[n];
            sVel = new class_243[n];
            sSize = new double[n];
            sRot = new Quaternionf[n];
            sSpin = new class_243[n];
            sCol = new int[n];
            // The sphere centre sits 0.95 above the spawn point, close to where Shell.centre puts
            // the dome when there is no owner.
            class_243 c = at.method_1031(0, 0.95, 0);
            for (int i = 0; i < n; i++) {
                // cos th is uniform between 1 and -0.6, so directions spread evenly over the
                // sphere from straight up to about 127° down, leaving out the lowest part.
                double th = Math.acos(1 - rnd.nextDouble() * 1.6);
                double ph = rnd.nextDouble() * Math.PI * 2;
                class_243 dir = new class_243(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph));
                // Shards start on a 1.2-radius shell and fly outward at 0.15 to 0.31 per tick,
                // plus a small upward push.
                sPos[i] = c.method_1019(dir.method_1021(1.2));
                sPrev[i] = sPos[i];
                sVel[i] = dir.method_1021(0.15 + rnd.nextDouble() * 0.16).method_1031(0, 0.06, 0);
                sSize[i] = 0.13 + rnd.nextDouble() * 0.13;
                sRot[i] = new Quaternionf().rotationXYZ((float) (rnd.nextDouble() * 6), (float) (rnd.nextDouble() * 6),
                        (float) (rnd.nextDouble() * 6));
                sSpin[i] = new class_243(rnd.nextDouble() * 0.7 - 0.35, rnd.nextDouble() * 0.7 - 0.35,
                        rnd.nextDouble() * 0.7 - 0.35);
                // i % 3 gives a repeating honey, wax, amber pattern across the shards.
                sCol[i] = i % 3;
            }
            return this;
        }

        Burst recipe(Recipe r) {
            recipe = r;
            return this;
        }

        @Override
        double reach() {
            // The radius is at least 4, then each ring radius plus 1, then the pillar height. Kind
            // 17 gives max(9, 7.5) = 9.
            double r = 4.0;
            for (double[] g : rings) r = Math.max(r, g[0] + 1);
            return Math.max(r, pillarH);
        }

        float fadeOut(double age) {
            // Stays at 1 until 18 ticks before the end of life, then falls through
            // DashDraw.smooth. A burst with life 64 starts fading at age 46.
            return 1f - DashDraw.smooth((age - (life - 18)) / 18.0);
        }

        @Override
        void tick(Ctx x, int age) {
            // The recipe runs before the physics step, so particles at age 0 spawn before clods
            // and shards first move.
            if (recipe != null) recipe.run(this, x, age);
            // Without ground, clods and shards settle three blocks below the spawn point.
            double floor = Double.isNaN(gy) ? at.field_1351 - 3 : gy;
            for (int i = 0; i < debris; i++) {
                // dPrev is copied even for rested clods, so interpolation between dPrev and dPos
                // stays fixed once they stop.
                dPrev[i] = dPos[i];
                if (dVel[i] == null) continue;
                class_243 np = dPos[i].method_1019(dVel[i]);
                // Each tick removes 0.07 of vertical speed and keeps 97% of horizontal speed.
                class_243 nv = dVel[i].method_1031(0, -0.07, 0).method_18805(0.97, 1, 0.97);
                if (np.field_1351 < floor + dSize[i] && nv.field_1351 < 0) {
                    // Bounce while fast enough, otherwise come to rest.
                    np = new class_243(np.field_1352, floor + dSize[i], np.field_1350);
                    // A clod landing faster than 0.12 bounces with 28% of its vertical speed
                    // reversed and 45% of its horizontal speed. A landing at -0.3 bounces up at
                    // 0.084. A slower landing sets the velocity to null, and the clod stays put.
                    nv = Math.abs(nv.field_1351) > 0.12
                            ? new class_243(nv.field_1352 * 0.45, -nv.field_1351 * 0.28, nv.field_1350 * 0.45) : null;
                }
                dPos[i] = np;
                dVel[i] = nv;
                // Spin stops once a clod rests, so settled clods keep their last orientation.
                if (nv != null) dRot[i].rotateXYZ((float) dSpin[i].field_1352, (float) dSpin[i].field_1351,
                        (float) dSpin[i].field_1350);
            }
            for (int i = 0; i < shards; i++) {
                sPrev[i] = sPos[i];
                if (sVel[i] == null) continue;
                class_243 np = sPos[i].method_1019(sVel[i]);
                // Shards fall more slowly than clods (0.045 per tick) with 96% horizontal drag.
                // They stop at the first touch of the floor without bouncing.
                class_243 nv = sVel[i].method_1031(0, -0.045, 0).method_18805(0.96, 1, 0.96);
                if (np.field_1351 < floor + 0.03 && nv.field_1351 < 0) {
                    np = new class_243(np.field_1352, floor + 0.03, np.field_1350);
                    nv = null;
                }
                sPos[i] = np;
                sVel[i] = nv;
                if (nv != null) sRot[i].rotateXYZ((float) sSpin[i].field_1352, (float) sSpin[i].field_1351,
                        (float) sSpin[i].field_1350);
            }
        }

        @Override
        void soft(DashDraw d, double age, class_310 c, float delta) {
            float fade = fadeOut(age);
            boolean onGround = !Double.isNaN(gy);
            class_243 g = new class_243(at.field_1352, onGround ? gy : at.field_1351, at.field_1350);
            if (onGround && scorch > 0) {
                // The scorch grows from 60% to full radius over its first 4 ticks, and its alpha
                // follows fadeOut.
                d.blob(g.method_1031(0, 0.012, 0), scorch * (0.6 + 0.4 * DashDraw.easeOut(age / 4.0)), 16, seed,
                        DashDraw.argb(CHAR, 0.62f * fade), DashDraw.argb(CHAR, 0f));
            }
            if (onGround && splat > 0) {
                // The wax splat overshoots to 1.1 times its radius by age 3, then settles back to
                // 1.0 by about age 7.
                double s = splat * (age < 3 ? DashDraw.easeOut(age / 3.0) * 1.1
                        : 1.1 - 0.1 * DashDraw.smooth((age - 3) / 4.0));
                d.blob(g.method_1031(0, 0.02, 0), s, 20, seed, DashDraw.argb(WAX, 0.9f * fade),
                        DashDraw.argb(AMBER, 0.62f * fade));
                // A second, smaller, paler blob sits off-centre on the splat, scaled by s, with
                // seed + 1 so its outline differs.
                d.blob(g.method_1031(0, 0.025, 0).method_1031(0.18 * s, 0, -0.12 * s), s * 0.35, 10, seed + 1,
                        DashDraw.argb(1f, 0.97f, 0.88f, 0.5f * fade), DashDraw.argb(WAX, 0f));
            }
            if (onGround) {
                // Dust rings in the ground's colour.
                for (int i = 0; i < rings.size(); i++) {
                    if (ringGlow.get(i)) continue;
                    double[] r = rings.get(i);
                    // At detail level 0, only the first ring is drawn.
                    if (lvl < 1 && i > 0) continue;
                    // t is the ring's progress after its delay. For the first kind-4 ring (radius
                    // 3.6, 12 ticks) at age 6, t is 0.5, alpha is 0.5 and the width is 0.8 × 0.75
                    // + 0.15 = 0.75.
                    double t = (age - r[2]) / r[1];
                    if (t < 0 || t > 1.3) continue;
                    double rad = r[0] * DashDraw.easeOut(Math.min(1, t));
                    // The alpha falls linearly and reaches 0 at t = 1.
                    float a = (float) (1 - Math.min(1, t)) * (t > 1 ? 0 : 1);
                    d.shock(g.method_1031(0, 0.03, 0), rad, r[3] * (1 - 0.5 * t) + 0.15, lvl >= 2 ? 40 : 20,
                            DashDraw.argb(ground[0] * 1.15f, ground[1] * 1.12f, ground[2] * 1.08f, 0.55f * a),
                            DashDraw.argb(ground, 0f));
                    // The skirt rises with the first dust ring and narrows as t grows. Only boar
                    // bursts set skirt.
                    if (skirt > 0 && i == 0) {
                        d.skirt(g.method_1031(0, 0.02, 0), rad * 0.96,
                                skirt * (1 - 0.6 * t) * (0.4 + 0.6 * DashDraw.easeOut(t * 3)), lvl >= 2 ? 32 : 16,
                                DashDraw.argb(ground[0] * 1.1f, ground[1] * 1.08f, ground[2] * 1.05f, 0.42f * a),
                                DashDraw.argb(ground, 0f));
                    }
                }
            }
            if (cracks != null) cracks.soft(d, age, lvl);
            // Clods are drawn only at full detail, even though their physics runs at every level.
            if (lvl >= 2 && debris > 0) {
                if (clod == null) {
                    float[][] cc = cracks != null ? cracks.clodColours() : null;
                    // Prefers the crack pattern's clod colours so clods match the cracked surface.
                    clod = cc != null ? cc : new float[][]{ground, ground};
                }
                for (int i = 0; i < debris; i++) {
                    // Position is interpolated from the last tick to this one by the frame's
                    // delta, so clods move smoothly between ticks.
                    class_243 p = dPrev[i].method_35590(dPos[i], delta);
                    // Every third clod takes the second colour. k brightens the clods in steps of
                    // 0.8, 0.9 and 1.0 by index.
                    float[] gc = clod[i % 3 == 2 ? 1 : 0];
                    float k = 0.8f + i % 3 * 0.1f;
                    d.cube(p, dSize[i], dRot[i], new float[]{gc[0] * k, gc[1] * k, gc[2] * k}, fade);
                }
            }
            if (lvl >= 1) {
                for (int i = 0; i < shards; i++) {
                    // Shards fade between ages 14 and 26. All shards share this alpha, so the
                    // return ends the loop for all of them, and it is the last step of soft.
                    float a = 1f - DashDraw.smooth((age - 14) / 12.0);
                    if (a <= 0) return;
                    class_243 p = sPrev[i].method_35590(sPos[i], delta);
                    float[] col = sCol[i] == 0 ? HONEY : sCol[i] == 1 ? WAX : AMBER;
                    d.shard(p, sSize[i], sRot[i], DashDraw.argb(col, 0.88f * a));
                }
            }
        }

        @Override
        void glow(DashDraw d, double age, class_310 c, float delta) {
            fadeOut(age);
            boolean onGround = !Double.isNaN(gy);
            class_243 g = new class_243(at.field_1352, onGround ? gy : at.field_1351, at.field_1350);
            // Palette choice: a tint set by color() wins, then origin 9 gets WHITE, SPARK and
            // AMBER, and anything else uses FIRE.
            float[][] pal = tint != null ? new float[][]{WHITE, tint, AMBER}
                    : origin == 9 ? new float[][]{WHITE, SPARK, AMBER} : FIRE;
            // The flash lasts five ticks. Its size grows from 55% toward 100%, and its alpha falls
            // as (1 - t)² times a camera-distance fade. At age 2.5, t is 0.5, so the alpha starts
            // from 0.25.
            if (flash > 0 && age < 5) {
                class_243 fc = at.method_1031(0, flashY, 0);
                double t = age / 5.0;
                double size = flash * (0.55 + 0.45 * DashDraw.easeOut(t * 1.6));
                float a = (float) ((1 - t) * (1 - t)) * d.camFade(fc, 1.5, 3.5);
                if (a > 0.01) {
                    d.disc(fc, size, lvl >= 1 ? 20 : 12, DashDraw.ramp(pal, 0f, a), DashDraw.ramp(pal, 0.6f, 0f));
                    // At power 1, kinds 1, 4, 5, 12, 15, 17 and 20 get a glint by size, and kind
                    // 10 gets one through glint(). A kind-4 flash at power 0.5 is 0.85, so it gets
                    // none.
                    if (flash >= 1.4 || glint) {
                        d.glint(fc, size * 1.5, size * 0.08, DashDraw.ramp(pal, 0f, a * 0.9f),
                                DashDraw.ramp(pal, 0.4f, 0f));
                    }
                }
            }
            if (onGround) {
                // Fire shockwave rings.
                for (int i = 0; i < rings.size(); i++) {
                    if (!ringGlow.get(i)) continue;
                    double[] r = rings.get(i);
                    // Same level rule as the dust rings: at level 0, only the first ring is drawn.
                    if (lvl < 1 && i > 0) continue;
                    double t = (age - r[2]) / r[1];
                    if (t < 0 || t > 1) continue;
                    double rad = r[0] * DashDraw.easeOut(t);
                    float a = (float) (1 - t);
                    // As t grows, the ring moves from 0.15 to 0.65 along the palette, and its
                    // width shrinks from width + 0.08 to 45% of the width plus 0.08.
                    d.shock(g.method_1031(0, 0.05, 0), rad, r[3] * (1 - 0.55 * t) + 0.08, lvl >= 2 ? 48 : 24,
                            DashDraw.ramp(pal, (float) (0.15 + 0.5 * t), 0.9f * a), DashDraw.ramp(pal, 0.85f, 0f));
                    // At level 1 and above, a faint filled disc follows the first glow ring at 85%
                    // of its radius.
                    if (i == 0 && lvl >= 1) {
                        d.ring(g.method_1031(0, 0.04, 0), 0, rad * 0.85, 24,
                                DashDraw.ramp(pal, 0.5f, 0.12f * a), DashDraw.ramp(pal, 0.9f, 0f));
                    }
                }
            }
            if (tongues > 0 && lvl >= 1 && age < tLife) {
                if (tBase == null) {
                    // Placed lazily on first draw, seeded so every frame agrees.
                    Random rnd = new Random(seed * 31L + 5L);
                    tBase = new class_243[tongues];
                    tDelay = new double[tongues];
                    tHeight = new double[tongues];
                    for (int i = 0; i < tongues; i++) {
                        // The tongues are evenly spaced around the circle, each shifted by up to
                        // 0.5 radians. The radius varies from 75% to 125% of tR, the start delay
                        // from 0 to 3 ticks, and the height from 70% to 120% of tH.
                        double a = i * Math.PI * 2 / tongues + rnd.nextDouble() * 0.5;
                        double rr = tR * (0.75 + rnd.nextDouble() * 0.5);
                        tDelay[i] = rnd.nextDouble() * 3;
                        tHeight[i] = tH * (0.7 + rnd.nextDouble() * 0.5);
                        // Each tongue base finds its own ground, searching from the burst's ground
                        // height, so tongues sit on uneven terrain. Without any ground the burst's
                        // own height is used.
                        double y = onGround ? groundY(world, at.field_1352 + Math.cos(a) * rr,
                                at.field_1350 + Math.sin(a) * rr, gy) : at.field_1351;
                        if (Double.isNaN(y)) y = g.field_1351;
                        tBase[i] = new class_243(at.field_1352 + Math.cos(a) * rr, y, at.field_1350 + Math.sin(a) * rr);
                    }
                }
                for (int i = 0; i < tongues; i++) {
                    // Below full detail, odd-numbered tongues are skipped, which halves the count.
                    if (lvl < 2 && (i & 1) == 1) continue;
                    double delay = tDelay[i];
                    double h = tHeight[i];
                    // Progress runs from the tongue's own delay to tLife. A tongue with a delay of
                    // 2 and tLife 14 spans 12 ticks.
                    double t = (age - delay) / (tLife - delay);
                    if (t <= 0 || t >= 1) continue;
                    class_243 base = tBase[i];
                    double hh = h * DashDraw.lick(t) * (0.85 + 0.15 * Math.sin(age * 1.9 + i * 2.1));
                    double sway = 0.18 * hh * Math.sin(age * 0.9 + i);
                    float fa = d.camFade(base.method_1031(0, hh * 0.5, 0), 0.8, 2.2);
                    // An outer tongue is drawn first, then a brighter, narrower core at 60% height
                    // and 45% width, both fading as the camera comes close.
                    d.tongue(base, hh, tW * (1 - 0.4 * t), sway, DashDraw.ramp(pal, 0.35f, 0.75f * fa),
                            DashDraw.ramp(pal, 0.6f, 0.5f * fa), DashDraw.ramp(pal, 0.95f, 0f));
                    d.tongue(base, hh * 0.6, tW * 0.45, sway * 0.6, DashDraw.ramp(pal, 0f, 0.85f * fa),
                            DashDraw.ramp(pal, 0.2f, 0.6f * fa), DashDraw.ramp(pal, 0.5f, 0f));
                }
            }
            if (pillarH > 0 && age < pillarLife) {
                double t = age / pillarLife;
                // The pillar rises to full height over its first 3 ticks. In the second half of
                // its life it loses up to 25% of that height. Its alpha fades from 40% of its life
                // to the end.
                double h = pillarH * (age < 3 ? DashDraw.easeOut(age / 3.0) : 1f)
                        * (1 - 0.25 * DashDraw.smooth((t - 0.5) * 2));
                float a = 1f - DashDraw.smooth((t - 0.4) / 0.6);
                class_243 base = g.method_1031(0, 0.02, 0);
                double sw = 0.2 * Math.sin(age * 0.7);
                float fa = a * d.camFade(base.method_1031(0, 1, 0), 1.2, 3.0);
                // The pillar always uses FIRE, even when tint or origin changes the palette. Of
                // its three nested tongues, only the middle one depends on detail level.
                d.tongue(base, h, pillarW, sw, DashDraw.ramp(FIRE, 0.45f, 0.55f * fa),
                        DashDraw.ramp(FIRE, 0.7f, 0.35f * fa), DashDraw.ramp(FIRE, 1f, 0f));
                if (lvl >= 1) {
                    d.tongue(base, h * 0.82, pillarW * 0.6, sw * 0.7, DashDraw.ramp(FIRE, 0.2f, 0.75f * fa),
                            DashDraw.ramp(FIRE, 0.45f, 0.5f * fa), DashDraw.ramp(FIRE, 0.8f, 0f));
                }
                d.tongue(base, h * 0.66, pillarW * 0.26, sw * 0.4, DashDraw.ramp(FIRE, 0f, 0.9f * fa),
                        DashDraw.ramp(FIRE, 0.15f, 0.7f * fa), DashDraw.ramp(FIRE, 0.4f, 0f));
            }
            if (cracks != null) cracks.glow(d, age, lvl);
            if (petals > 0 && age < 14) {
                // Petals that start near vertical and open outward.
                double t = age / 14.0;
                // open is the petal angle above horizontal. It starts at 80°, nearly vertical, and
                // falls as easeOut(t * 1.6) grows.
                double open = Math.toRadians(80f - 70f * DashDraw.easeOut(t * 1.6));
                double len = 0.95 * (0.6 + 0.4 * DashDraw.easeOut(t * 2));
                float a = (float) (1 - t);
                class_243 cc = at.method_1031(0, 0.9, 0);
                for (int i = 0; i < petals; i++) {
                    // Petals are spread evenly around the circle. seed % 7 turns the whole set,
                    // and a negative seed turns it the other way.
                    double h = i * Math.PI * 2 / petals + seed % 7;
                    class_243 dir = new class_243(Math.cos(h) * Math.cos(open), Math.sin(open), Math.sin(h) * Math.cos(open));
                    class_243 side = new class_243(-Math.sin(h), 0, Math.cos(h)).method_1021(0.22);
                    class_243 mid = cc.method_1019(dir.method_1021(len * 0.45));
                    // Each petal is a kite: centre, one side of the midpoint, tip, other side. The
                    // colour fades from the hot centre to a clear tip.
                    d.quad(cc, mid.method_1019(side), cc.method_1019(dir.method_1021(len)), mid.method_1020(side),
                            DashDraw.ramp(FIRE, 0f, 0.9f * a), DashDraw.ramp(FIRE, 0.45f, 0.7f * a),
                            DashDraw.ramp(FIRE, 0.9f, 0f), DashDraw.ramp(FIRE, 0.45f, 0.7f * a));
                }
            }
        }

        static void candleImpact(Burst b, Ctx x, int age) {
            // The particle centre is 0.8 above the spawn point. Most of the burst happens on the
            // first tick.
            class_243 c = b.at.method_1031(0, 0.8, 0);
            if (age == 0) {
                for (int i = x.n(26); i > 0; i--) {
                    class_243 v = x.flat(x.r(0.18, 0.34));
                    x.add(class_2398.field_11240, c.method_1019(v.method_1021(0.6)), v.field_1352, x.r(0.02, 0.16), v.field_1350);
                }
                for (int i = x.n(6); i > 0; i--) x.add(class_2398.field_11239, c, 0, 0, 0);
                for (int i = x.n(10); i > 0; i--) {
                    class_243 v = x.flat(x.r(0.2, 1.4));
                    // Tinted field_20535 particles appear 1.9 to 2.6 above the ground, up to 1.4
                    // out.
                    x.tint(x.add(class_2398.field_20535, b.at.method_1019(v).method_1031(0, x.r(1.9, 2.6), 0), 0, 0, 0), WAX);
                }
                for (int i = x.n(4); i > 0; i--)
                    x.add(class_2398.field_11237, c.method_1019(x.flat(0.4)), 0, x.r(0.02, 0.06), 0);
                // Block-particle debris needs a ground state that is not empty by method_26215.
                if (!b.groundState.method_26215()) {
                    for (int i = x.n(10); i > 0; i--) {
                        class_243 v = x.flat(x.r(0.12, 0.25));
                        x.add(new class_2388(class_2398.field_11217, b.groundState),
                                b.at.method_1019(v.method_1021(2)).method_1031(0, 0.1, 0), v.field_1352, x.r(0.15, 0.3), v.field_1350);
                    }
                }
                for (int i = x.n(10); i > 0; i--)
                    x.add(class_2398.field_27783, b.at.method_1019(x.flat(x.r(0.2, 1.2))).method_1031(0, 0.1, 0),
                            0, x.r(0.05, 0.14), 0);
            } else if (age < 12 && b.cracks != null) {
                // Particles follow the cracks as they spread.
                for (int i = x.n(2); i > 0; i--) {
                    // Between ages 1 and 11, particles follow the spreading cracks within a radius
                    // that reaches the full smax by about age 4. randomPoint can return null, and
                    // such spawns are skipped.
                    class_243 p = b.cracks.randomPoint(x.rnd, b.cracks.smax * DashDraw.easeOut(age / 4.0));
                    if (p != null) x.add(class_2398.field_27783, p, 0, x.r(0.02, 0.07), 0);
                }
                // Extra field_11239 particles appear at ages 2, 6 and 10.
                if (age % 4 == 2) {
                    for (int i = x.n(1); i > 0; i--) {
                        class_243 p = b.cracks.randomPoint(x.rnd, b.cracks.smax);
                        if (p != null) x.add(class_2398.field_11239, p, 0, 0, 0);
                    }
                }
            }
        }

        static void candleWake(Burst b, Ctx x, int age) {
            // One-shot recipe: it spawns only on the burst's first tick.
            if (age != 0) return;
            class_243 c = b.at.method_1031(0, 0.8, 0);
            for (int i = x.n(10); i > 0; i--) {
                class_243 v = x.flat(x.r(0.1, 0.22));
                x.add(class_2398.field_11240, c, v.field_1352, x.r(0.02, 0.1), v.field_1350);
            }
            for (int i = x.n(2); i > 0; i--) x.add(class_2398.field_11239, c, 0, 0, 0);
            for (int i = x.n(3); i > 0; i--)
                x.tint(x.add(class_2398.field_20535, c.method_1019(x.flat(0.5)).method_1031(0, 0.8, 0), 0, 0, 0), WAX);
        }

        static void boarImpact(Burst b, Ctx x, int age) {
            boarHit(b, x, age, 1.0);
        }

        static void boarSlam(Burst b, Ctx x, int age) {
            // The slam uses 1.5 times the hit counts (27 block particles and 9 tinted ones) and
            // adds rising ground-tinted particles on ages 1 to 7.
            boarHit(b, x, age, 1.5);
            if (age > 0 && age < 8) {
                for (int i = x.n(2); i > 0; i--) {
                    class_703 pt = x.add(class_2398.field_11204,
                            b.at.method_1019(x.flat(x.r(0.3, 1.6))).method_1031(0, 0.2, 0), 0, x.r(0.06, 0.16), 0);
                    x.tint(pt, b.ground);
                }
            }
        }

        private static void boarHit(Burst b, Ctx x, int age, double k) {
            // On ages 1 and 2, block particles lift from the cracks near their current reach. This
            // needs both cracks and a ground state that is not empty.
            if (age >= 1 && age <= 2 && b.cracks != null && !b.groundState.method_26215()) {
                for (int i = x.n(2); i > 0; i--) {
                    class_243 p = b.cracks.randomPoint(x.rnd, b.cracks.smax * DashDraw.easeOut(age / 3.0));
                    if (p != null) x.add(new class_2388(class_2398.field_11217, b.groundState), p,
                            x.r(-0.05, 0.05), x.r(0.08, 0.18), x.r(-0.05, 0.05));
                }
            }
            if (age != 0) return;
            class_243 c = b.at.method_1031(0, 1, 0);
            class_1297 o = b.ownerEntity();
            // The forward direction comes from the owner's current yaw (method_36454) when it is
            // loaded, otherwise from the cast yaw, and stays level.
            class_243 fw = dir(o != null ? o.method_36454() : b.yaw, 0);
            if (!b.groundState.method_26215()) {
                // k scales the counts before n applies the particle factor. At k 1.5, 18 becomes
                // 27.
                for (int i = x.n((int) (18 * k)); i > 0; i--) {
                    class_243 v = x.flat(x.r(0.12, 0.3));
                    x.add(new class_2388(class_2398.field_11217, b.groundState),
                            b.at.method_1019(v.method_1021(2.5)).method_1031(0, 0.15, 0), v.field_1352, x.r(0.2, 0.42), v.field_1350);
                }
            }
            for (int i = x.n((int) (6 * k)); i > 0; i--) {
                class_243 v = x.flat(x.r(0.05, 0.14));
                class_703 pt = x.add(class_2398.field_11204, b.at.method_1019(v.method_1021(4)).method_1031(0, 0.25, 0),
                        v.field_1352, x.r(0.01, 0.05), v.field_1350);
                x.tint(pt, b.ground);
            }
            for (int i = x.n(10); i > 0; i--) {
                // These particles are sprayed mainly forward along fw, with random sideways
                // spread, and tinted SPARK.
                class_703 pt = x.add(class_2398.field_29644, c, fw.field_1352 * x.r(0.1, 0.4) + x.r(-0.2, 0.2),
                        x.r(0.05, 0.3), fw.field_1350 * x.r(0.1, 0.4) + x.r(-0.2, 0.2));
                x.tint(pt, SPARK);
            }
            for (int i = x.n(8); i > 0; i--)
                x.add(class_2398.field_11205, c, fw.field_1352 * x.r(0.2, 0.6) + x.r(-0.3, 0.3), x.r(0.1, 0.4),
                        fw.field_1350 * x.r(0.2, 0.6) + x.r(-0.3, 0.3));
        }

        static void boltHit(Burst b, Ctx x, int age) {
            if (age != 0) return;
            class_243 c = b.at.method_1031(0, 0.9, 0);
            for (int i = x.n(8); i > 0; i--) {
                class_243 v = x.flat(x.r(0.06, 0.16));
                x.add(class_2398.field_11240, c, v.field_1352, x.r(-0.02, 0.1), v.field_1350);
            }
            for (int i = x.n(1); i > 0; i--) x.add(class_2398.field_11239, c, 0, 0, 0);
            for (int i = x.n(2); i > 0; i--)
                x.tint(x.add(class_2398.field_20535, c.method_1019(x.flat(0.3)), 0, 0, 0), WAX);
        }

        static void seedPop(Burst b, Ctx x, int age) {
            if (age != 0) return;
            class_243 c = b.at.method_1031(0, 0.9, 0);
            for (int i = x.n(14); i > 0; i--) {
                class_243 v = x.flat(x.r(0.12, 0.26));
                x.add(class_2398.field_11240, c, v.field_1352, x.r(0.02, 0.16), v.field_1350);
            }
            for (int i = x.n(6); i > 0; i--)
                x.add(class_2398.field_27783, c.method_1019(x.flat(x.r(0.3, 1.2))), 0, x.r(0.03, 0.1), 0);
            for (int i = x.n(2); i > 0; i--) x.add(class_2398.field_11239, c, 0, 0, 0);
        }

        static void spit(Burst b, Ctx x, int age) {
            if (age != 0) return;
            for (int i = x.n(3); i > 0; i--)
                x.add(class_2398.field_11240, b.at, x.r(-0.04, 0.04), x.r(0.0, 0.05), x.r(-0.04, 0.04));
        }

        static void shellBreak(Burst b, Ctx x, int age) {
            if (age != 0) return;
            class_243 c = b.at.method_1031(0, 1, 0);
            // The block particles use the default state of class_2246.field_21212, whatever ground
            // is under the burst.
            class_2388 honey = new class_2388(class_2398.field_11217, class_2246.field_21212.method_9564());
            for (int i = x.n(12); i > 0; i--) {
                class_243 v = x.flat(x.r(0.1, 0.25));
                x.add(honey, c.method_1019(v.method_1021(4)), v.field_1352, x.r(0.05, 0.25), v.field_1350);
            }
            for (int i = x.n(8); i > 0; i--)
                x.add(class_2398.field_29643, c.method_1019(x.flat(x.r(0.4, 1.3))).method_1031(0, x.r(-0.5, 0.6), 0), 0, 0, 0);
            for (int i = x.n(6); i > 0; i--)
                x.tint(x.add(class_2398.field_20535,
                        c.method_1019(x.flat(x.r(0.3, 1.2))).method_1031(0, x.r(0.2, 0.8), 0), 0, 0, 0), WAX);
        }

        static void stickyBurst(Burst b, Ctx x, int age) {
            if (age != 0) return;
            class_243 c = b.at.method_1031(0, 0.6, 0);
            for (int i = x.n(14); i > 0; i--)
                x.tint(x.add(class_2398.field_20535,
                        b.at.method_1019(x.flat(x.r(0.2, 2.2))).method_1031(0, x.r(1.5, 2.6), 0), 0, 0, 0), WAX);
            for (int i = x.n(16); i > 0; i--) {
                class_243 v = x.flat(x.r(0.14, 0.3));
                x.add(class_2398.field_11240, c, v.field_1352, x.r(0.02, 0.12), v.field_1350);
            }
            for (int i = x.n(10); i > 0; i--)
                x.add(class_2398.field_29642, c.method_1019(x.flat(x.r(0.5, 2.4))), 0, 0, 0);
        }

        static void riteStrike(Burst b, Ctx x, int age) {
            if (age == 0) {
                for (int i = x.n(12); i > 0; i--)
                    x.add(class_2398.field_11239, b.at.method_1019(x.flat(x.r(0.0, 2.0))).method_1031(0, 0.4, 0), 0, 0, 0);
                for (int i = x.n(10); i > 0; i--)
                    x.tint(x.add(class_2398.field_20535,
                            b.at.method_1019(x.flat(x.r(0.5, 5.0))).method_1031(0, x.r(3.0, 4.5), 0), 0, 0, 0), WAX);
                for (int i = x.n(5); i > 0; i--)
                    x.add(class_2398.field_11237,
                            b.at.method_1019(x.flat(x.r(0.0, 1.0))).method_1031(0, x.r(2.0, 5.0), 0), 0, 0.05, 0);
            }
            // For the first ten ticks, up to four field_11240 particles a tick rise from near the
            // centre at 0.22 to 0.45 per tick.
            if (age < 10) {
                for (int i = x.n(4); i > 0; i--)
                    x.add(class_2398.field_11240,
                            b.at.method_1019(x.flat(x.r(0.0, 0.9))).method_1031(0, x.r(0.2, 1.5), 0),
                            x.r(-0.03, 0.03), x.r(0.22, 0.45), x.r(-0.03, 0.03));
            }
        }

        static void riteHit(Burst b, Ctx x, int age) {
            if (age != 0) return;
            for (int i = x.n(8); i > 0; i--)
                x.add(class_2398.field_11240,
                        b.at.method_1019(x.flat(x.r(0.0, 0.4))).method_1031(0, x.r(0.2, 1.6), 0), 0, x.r(0.05, 0.18), 0);
        }

        static void rekindle(Burst b, Ctx x, int age) {
            if (age != 0) return;
            class_243 c = b.at.method_1031(0, 0.6, 0);
            for (int i = x.n(8); i > 0; i--) x.add(class_2398.field_11239, c, 0, 0, 0);
            for (int i = x.n(24); i > 0; i--) {
                class_243 v = x.flat(x.r(0.18, 0.32));
                x.add(class_2398.field_11240, c, v.field_1352, x.r(0.02, 0.12), v.field_1350);
            }
            for (int i = x.n(8); i > 0; i--)
                x.tint(x.add(class_2398.field_20535,
                        b.at.method_1019(x.flat(x.r(0.4, 2.0))).method_1031(0, x.r(1.8, 2.6), 0), 0, 0, 0), WAX);
        }

        /** Per-tick particle script of a burst. */
        interface Recipe {
            /**
             * Called once per tick from Burst.tick before the debris and shard physics. age is the
             * burst's tick count, starting at 0.
             */
            void run(Burst b, Ctx x, int age);
        }
    }

    /** The trail behind a dashing owner: ground marks, a ribbon and, for the boar, speed lines. */
    static final class Trail extends Fx {
        /**
         * Chosen once from kind 3. It switches particles, ground marks and ribbons between the
         * boar and candle styles.
         */
        final boolean boar;
        /**
         * How long after born the owner is sampled, at most.
         */
        final int active;
        /**
         * Sampled owner positions, newest first, capped at 14.
         */
        final ArrayDeque<class_243> hist = new ArrayDeque<>();
        /**
         * Ground points under samples taken within 1.2 of the ground. markAt and markSide run
         * parallel to it, giving each point its time and sideways axis.
         */
        final List<class_243> marks = new ArrayList<>();
        final List<Long> markAt = new ArrayList<>();
        final List<class_243> markSide = new ArrayList<>();
        /**
         * Long.MIN_VALUE means the trail has not been stopped. stop records the first stop time
         * only.
         */
        long stopAt = Long.MIN_VALUE;
        int hits;
        /** Consecutive sampled ticks without moving; three of them end the trail. */
        int still;
        /**
         * Last sampled position. focus and the stillness test use it.
         */
        class_243 last;
        final float[] ground;
        final double gy;
        final class_2680 groundState;

        Trail(Spawn s) {
            // A boar trail lives 100 ticks and a candle trail 80, leaving time for marks and
            // ribbons to fade after the 20 sampled ticks.
            super(s, s.kind() == 3 ? 100 : 80);
            this.boar = s.kind() == 3;
            this.active = 20; // ticks the owner is sampled for at most
            this.gy = groundY(world, at.field_1352, at.field_1350, at.field_1351);
            this.ground = groundColour(world, at, gy);
            this.groundState = DashFxClient.groundState(world, at, gy);
        }

        void stop(long t) {
            // Later calls keep the first stop time. This keeps trailFade consistent and stops the
            // dash camera only once.
            if (stopAt == Long.MIN_VALUE) {
                stopAt = t;
                if (this.local) DashCamera.stopDash();
            }
        }

        void hit() {
            hits++;
        }

        // True while the owner is still being sampled.
        boolean sampling(long now) {
            // For example, with born at 500, the owner is sampled through world time 520 unless
            // stopped earlier.
            return stopAt == Long.MIN_VALUE && now - born <= active;
        }

        @Override
        double reach() {
            return 14.0;
        }

        @Override
        class_243 focus(class_310 c, float delta) {
            class_1297 e = ownerEntity();
            // The cull follows the live owner while sampling, then the last sample, and the spawn
            // point if no sample was ever taken.
            return e != null && sampling(c.field_1687.method_8510()) ? e.method_30950(delta)
                    : last != null ? last : at;
        }

        @Override
        void tick(Ctx x, int age) {
            long now = this.world.method_8510();
            class_1297 e = ownerEntity();
            // A missing owner stops the trail at once, so ribbons begin their 8-tick fade.
            if (e == null) { stop(now); return; }
            if (!sampling(now)) return;
            class_243 p = e.method_19538();
            // From the fourth call on, a tick that moved under 0.1 increases still and any real
            // movement resets it. Three still ticks in a row stop the trail.
            if (last != null && age > 3) {
                still = p.method_1022(last) < 0.1 ? still + 1 : 0;
                if (still >= 3) { stop(now); return; }
                if (still > 0) return; // no samples while standing still
            }
            // The very first sample has no previous point, so its heading comes from the cast yaw.
            class_243 dirv = last == null ? dir(yaw, 0) : p.method_1020(last);
            class_243 flat = new class_243(dirv.field_1352, 0, dirv.field_1350);
            // Fall back to the cast yaw when the movement is (near) vertical.
            flat = flat.method_1027() < 1.0e-6 ? dir(yaw, 0) : flat.method_1029();
            last = p;
            // The history is capped at 14, so ribbons follow the most recent path only.
            hist.addFirst(p);
            while (hist.size() > 14) hist.removeLast();

            // Ground marks while close to the ground, with the sideways axis kept per sample.
            double g = groundY(this.world, p.field_1352, p.field_1350, p.field_1351);
            // Marks are only laid when the owner is less than 1.2 above the ground under it, so a
            // dash in the air leaves gaps.
            if (!Double.isNaN(g) && p.field_1351 - g < 1.2) {
                marks.add(new class_243(p.field_1352, g, p.field_1350));
                markAt.add(now);
                // (-z, 0, x) is the heading turned a quarter turn in the horizontal plane. The
                // boar tracks offset along it.
                markSide.add(new class_243(-flat.field_1350, 0, flat.field_1352));
            }
            // Half the owner's method_17682 height above its position.
            class_243 body = p.method_1031(0, e.method_17682() * 0.5, 0);
            class_243 back = flat.method_1021(-1);

            // age is 0 only on the first tick call, before any stillness checks apply, so the
            // windup burst fires once.
            if (age == 0) windupParticles(x, e, flat);
            if (boar) {
                // The block under the current sample is looked up 0.01 below its ground height,
                // the same way groundState does for the start point.
                class_2680 under = Double.isNaN(g) ? class_2246.field_10124.method_9564()
                        : this.world.method_8320(class_2338.method_49637(p.field_1352, g - 0.01, p.field_1350));
                if (!under.method_26215())
                    for (int i = x.n(3); i > 0; i--)
                        x.add(new class_2388(class_2398.field_11217, under),
                                p.method_1019(x.flat(0.4)).method_1031(0, 0.1, 0),
                                back.field_1352 * x.r(0.10, 0.25), x.r(0.15, 0.30), back.field_1350 * x.r(0.10, 0.25));
                for (int i = x.n(1); i > 0; i--) {
                    class_703 pt = x.add(class_2398.field_11204,
                            p.method_1019(back.method_1021(0.6)).method_1019(x.flat(0.3)).method_1031(0, 0.3, 0),
                            back.field_1352 * 0.05, 0.02, back.field_1350 * 0.05);
                    x.tint(pt, ground);
                }
                // On even ticks only, one SPARK-tinted particle is pushed forward from in front of
                // the body.
                if (age % 2 == 0) {
                    for (int i = x.n(1); i > 0; i--) {
                        class_703 pt = x.add(class_2398.field_29644,
                                body.method_1019(flat.method_1021(0.75)).method_1031(0, -0.1, 0),
                                flat.field_1352 * 0.2 + x.r(-0.1, 0.1), x.r(0.0, 0.15), flat.field_1350 * 0.2 + x.r(-0.1, 0.1));
                        x.tint(pt, SPARK);
                    }
                }
            } else {
                for (int i = x.n(2); i > 0; i--) {
                    x.add(class_2398.field_11240,
                            body.method_1019(back.method_1021(0.5)).method_1019(x.flat(0.25)),
                            back.field_1352 * 0.04, x.r(0.01, 0.05), back.field_1350 * 0.04);
                }
                for (int i = x.n(1); i > 0; i--) {
                    x.add(class_2398.field_27783, p.method_1019(x.flat(0.3)).method_1031(0, 0.15, 0), 0, 0.03, 0);
                }
                for (int i = x.n(1); i > 0; i--) {
                    x.tint(x.add(class_2398.field_20535, body.method_1019(x.flat(0.3)), 0, 0, 0), WAX);
                }
                // One field_11239 particle at the body every third tick.
                if (age % 3 == 0)
                    for (int i = x.n(1); i > 0; i--)
                        x.add(class_2398.field_11239, body, 0, 0, 0);
            }
        }

        // One-off burst on the first sampled tick.
        private void windupParticles(Ctx x, class_1297 e, class_243 flat) {
            // Uses the owner's position at the first tick, which may already differ from the spawn
            // point.
            class_243 p = e.method_19538();
            if (boar) {
                if (!groundState.method_26215())
                    for (int i = x.n(12); i > 0; i--)
                        x.add(new class_2388(class_2398.field_11217, groundState),
                                p.method_1019(flat.method_1021(-0.5)).method_1019(x.flat(0.5)).method_1031(0, 0.1, 0),
                                -flat.field_1352 * x.r(0.15, 0.35), x.r(0.2, 0.4), -flat.field_1350 * x.r(0.15, 0.35));
                // Just ahead of and slightly below the owner's method_33571 point.
                class_243 snout = e.method_33571().method_1019(flat.method_1021(0.6)).method_1031(0, -0.25, 0);
                for (int i = x.n(3); i > 0; i--)
                    x.add(class_2398.field_11204, snout,
                            flat.field_1352 * 0.08 + x.r(-0.02, 0.02), -0.01, flat.field_1350 * 0.08 + x.r(-0.02, 0.02));
            } else {
                // Drawn inward toward the caster.
                for (int i = x.n(10); i > 0; i--) {
                    class_243 o = x.flat(x.r(0.9, 1.6)).method_1031(0, x.r(0.1, 1.6), 0);
                    // The velocity is the negated offset, so the particles move back toward the
                    // owner.
                    x.add(class_2398.field_11240, p.method_1019(o), -o.field_1352 * 0.09, -o.field_1351 * 0.04 + 0.02,
                            -o.field_1350 * 0.09);
                }
                for (int i = x.n(3); i > 0; i--) {
                    x.tint(x.add(class_2398.field_20535, p.method_1019(x.flat(0.3)).method_1031(0, x.r(0.8, 1.5), 0),
                            0, 0, 0), WAX);
                }
            }
        }

        @Override
        void soft(DashDraw d, double age, class_310 c, float delta) {
            long now = c.field_1687.method_8510();
            int n = marks.size();
            // Marks need at least two points to form a strip, and they are hidden at detail level
            // 0.
            if (n >= 2 && lvl >= 1) {
                if (boar) {
                    // Two churned tracks, one on each side of the path.
                    for (int side = -1; side <= 1; side += 2) {
                        class_243[] p = new class_243[n];
                        double[] w = new double[n];
                        int[] col = new int[n];
                        for (int i = 0; i < n; i++) {
                            // Each mark fades by its own age. Boar marks stay whole for 50 ticks
                            // and are gone by 80.
                            double a = now - markAt.get(i) + delta;
                            float f = 1f - DashDraw.smooth((a - 50) / 30.0);
                            // Each track lies 0.30 to one side of the path and follows that mark's
                            // own sideways axis.
                            p[i] = marks.get(i)
                                    .method_1019(markSide.get(i).method_1021(0.30 * side))
                                    .method_1031(0, 0.010, 0);
                            w[i] = 0.32;
                            col[i] = DashDraw.argb(ground[0] * 1.15f, ground[1] * 1.12f, ground[2] * 1.08f, 0.32f * f);
                        }
                        d.strip(p, n, w, col, true);
                        for (int i = 0; i < n; i++) {
                            double a = now - markAt.get(i) + delta;
                            float f = 1f - DashDraw.smooth((a - 50) / 30.0);
                            p[i] = p[i].method_1031(0, 0.004, 0); // dark centre on top of the lighter track
                            w[i] = 0.17;
                            col[i] = DashDraw.argb(DIRT_DARK, 0.7f * f);
                        }
                        d.strip(p, n, w, col, true);
                    }
                } else {
                    // Candle: one fading scorch strip along the marks.
                    class_243[] p = new class_243[n];
                    double[] w = new double[n];
                    int[] col = new int[n];
                    for (int i = 0; i < n; i++) {
                        double a = now - markAt.get(i) + delta;
                        // Candle scorch fades between 30 and 60 ticks after each mark.
                        float f = 1f - DashDraw.smooth((a - 30) / 30.0);
                        p[i] = marks.get(i).method_1031(0, 0.012, 0);
                        w[i] = 0.7;
                        col[i] = DashDraw.argb(CHAR, 0.5f * f);
                    }
                    d.strip(p, n, w, col, true);
                }
            }
            // Drawn during the first 40 ticks at the start point, using the cast yaw, not the
            // owner's later heading.
            if (boar && age < 40 && !Double.isNaN(gy) && lvl >= 1) {
                // Two short drag marks behind the start point and a brief ring of earth.
                float f = 1f - DashDraw.smooth((age - 20) / 20.0);
                class_243 fw = dir(yaw, 0);
                class_243 sd = new class_243(-fw.field_1350, 0, fw.field_1352);
                class_243 g = new class_243(at.field_1352, gy + 0.013, at.field_1350);
                for (int k = -1; k <= 1; k += 2) {
                    // Each drag mark starts 0.15 behind the start point and 0.22 to one side, runs
                    // 0.75 further back and narrows from 0.12 to 0.05.
                    class_243 s0 = g.method_1019(sd.method_1021(0.22 * k)).method_1019(fw.method_1021(-0.15));
                    class_243 s1 = s0.method_1019(fw.method_1021(-0.75));
                    d.strip(new class_243[]{s0, s1},
                            2, new double[]{0.12, 0.05},
                            new int[]{DashDraw.argb(DIRT_DARK, 0.75f * f), DashDraw.argb(DIRT_DARK, 0.3f * f)}, true);
                }
                if (age < 8) {
                    double t = age / 8.0;
                    // An earth ring expands to 1.7 over the first 8 ticks while its alpha falls to
                    // 0.
                    d.shock(g.method_1031(0, 0.02, 0), 1.7 * DashDraw.easeOut(t), 0.5, 24,
                            DashDraw.argb(ground[0] * 1.1f, ground[1] * 1.1f, ground[2] * 1.05f, 0.45f * (float) (1 - t)),
                            DashDraw.argb(ground, 0f));
                }
            }

            if (boar) {
                // Dust ribbon behind the boar.
                ribbon(d, c, delta, 0.55, 1.15, 0.42f, true);
            }
        }

        @Override
        void glow(DashDraw d, double age, class_310 c, float delta) {
            long now = c.field_1687.method_8510();
            if (!boar) {
                // Flame ring and tongues at the start point.
                if (age < 7 && !Double.isNaN(gy)) {
                    class_243 g = new class_243(at.field_1352, gy, at.field_1350);
                    double t = age / 7.0;
                    d.shock(g.method_1031(0, 0.05, 0), 1.4 * DashDraw.easeOut(t), 0.35, 32,
                            DashDraw.ramp(FIRE, 0.30f, 0.8f * (float) (1 - t)), DashDraw.ramp(FIRE, 0.9f, 0f));
                    if (lvl >= 1)
                        for (int i = 0; i < 7; i++) {
                            double a = i * Math.PI * 2 / 7 + seed % 5;
                            class_243 base = g.method_1031(Math.cos(a) * 0.7, 0, Math.sin(a) * 0.7);
                            double h = 1.1 * DashDraw.lick(t) * (0.8 + 0.2 * Math.sin(age * 2 + i));
                            d.tongue(base, h, 0.30, 0.10 * Math.sin(age + i),
                                    DashDraw.ramp(FIRE, 0.30f, 0.7f), DashDraw.ramp(FIRE, 0.6f, 0.45f),
                                    DashDraw.ramp(FIRE, 1f, 0f));
                        }
                }
                int n = marks.size();
                if (n >= 2 && lvl >= 1) {
                    // Molten strip along the marks, cooling over time.
                    class_243[] p = new class_243[n];
                    double[] w = new double[n];
                    int[] col = new int[n];
                    for (int i = 0; i < n; i++) {
                        double a = now - markAt.get(i) + delta;
                        // The glow falls with the square of remaining heat over 22 ticks. A mark
                        // 11 ticks old glows at 0.25 of full alpha, and its colour moves from 0.35
                        // toward 0.85 along MOLTEN.
                        float f = (float) Math.pow(Math.max(0, 1 - a / 22.0), 2);
                        p[i] = marks.get(i).method_1031(0, 0.02, 0);
                        w[i] = 0.34;
                        col[i] = DashDraw.ramp(MOLTEN, 0.35f + 0.5f * (float) Math.min(1, a / 22.0), 0.75f * f);
                    }
                    d.strip(p, n, w, col, true);
                    // Short-lived flames on the marks.
                    for (int i = 0; i < n; i += (lvl >= 2 ? 1 : 2)) {
                        double a = now - markAt.get(i) + delta;
                        if (a > 16) continue;
                        double h = 0.75 * Math.pow(1 - a / 16.0, 1.4) * (0.8 + 0.2 * Math.sin(a * 2.3 + i));
                        class_243 base = marks.get(i).method_1031(0.15 * Math.sin(i * 2.7), 0, 0.15 * Math.cos(i * 1.9));
                        d.tongue(base, h, 0.32, 0.08 * Math.sin(a + i),
                                DashDraw.ramp(FIRE, 0.30f, 0.75f * d.camFade(base, 0.9, 2.0)),
                                DashDraw.ramp(FIRE, 0.6f, 0.4f), DashDraw.ramp(FIRE, 1f, 0f));
                    }
                }
                // Up to three fire ribbons: a core ribbon always, a wide faint one at full detail
                // and a low one from level 1.
                ribbon(d, c, delta, 0.95, 0.44, 0.85f, false);
                if (lvl >= 2) ribbon(d, c, delta, 0.95, 1.10, 0.26f, false);
                if (lvl >= 1) ribbon(d, c, delta, 0.30, 0.55, 0.40f, false);
            } else if (lvl >= 1) {
                // Boar trails draw speed lines in the glow layer instead of fire, and nothing
                // there at level 0.
                speedLines(d, c, delta);
            }
        }

        /** The trail's points: the live owner position while sampling, then the history, newest first. */
        private int points(class_310 c, float delta, double lift, class_243[] out) {
            int k = 0;
            class_1297 e = ownerEntity();
            long now = c.field_1687.method_8510();
            // While sampling, the owner's interpolated position leads the list so the ribbon
            // reaches the owner between ticks.
            if (e != null && sampling(now)) out[k++] = e.method_30950(delta).method_1031(0, lift, 0);
            for (class_243 h : hist) {
                // out has room for 15 points, which covers the live point plus the 14 history
                // entries.
                if (k >= out.length) break;
                out[k++] = h.method_1031(0, lift, 0);
            }
            return k;
        }

        // Full while sampling, then fades out over 8 ticks after the stop.
        private float trailFade(class_310 c, float delta) {
            if (stopAt == Long.MIN_VALUE && c.field_1687.method_8510() - born <= active) return 1f;
            // The fade starts at the stop time, or at the end of the sampling window if the trail
            // was never stopped. A trail stopped at born + 12 is gone by born + 20.
            long end = stopAt != Long.MIN_VALUE ? stopAt : born + active;
            double a = c.field_1687.method_8510() - end + delta;
            return 1f - DashDraw.smooth(a / 8.0);
        }

        private void ribbon(DashDraw d, class_310 c, float delta, double lift, double width,
                            float alpha, boolean dust) {
            float fade = trailFade(c, delta);
            if (fade <= 0) return;
            class_243[] pts = new class_243[15];
            int n = points(c, delta, lift, pts);
            // A ribbon needs at least two points.
            if (n < 2) return;
            // Dust ribbons use at most 10 points and fire ribbons at most 12. This keeps the tail
            // length near the owner.
            n = Math.min(n, dust ? 10 : 12);
            double[] w = new double[n];
            int[] col = new int[n];
            double age = c.field_1687.method_8510() - born + delta;
            for (int i = 0; i < n; i++) {
                // t runs from 0 at the head (newest) to 1 at the tail.
                float t = (float) i / (n - 1);
                double flick = dust ? 1.0 : 0.85 + 0.15 * Math.sin(age * 1.7 + i * 1.3);
                // Dust keeps a little width at its tail instead of narrowing to a point.
                w[i] = width * Math.pow(1 - t, dust ? 0.45 : 0.60) * flick * power + (dust ? 0.15 * t : 0);
                float a = alpha * fade * (float) Math.pow(1 - t, dust ? 0.8 : 1.1);
                col[i] = dust ? DashDraw.argb(ground[0] * 1.12f, ground[1] * 1.10f, ground[2] * 1.05f, a)
                        : DashDraw.ramp(FIRE, 0.05f + 0.9f * t, a);
            }
            d.strip(pts, n, w, col, false);
        }

        // Sideways offset and height of each speed line.
        private static final double[][] LINES = {
                {-0.45, 0.35}, {0.45, 0.35},
                {-0.62, 0.95}, {0.62, 0.95},
                {-0.30, 1.60}, {0.30, 1.60}};

        private void speedLines(DashDraw d, class_310 c, float delta) {
            float fade = trailFade(c, delta);
            if (fade <= 0) return;
            class_243[] pts = new class_243[15];
            int n = points(c, delta, 0, pts);
            // Speed lines need three points and use at most seven, so they stay short.
            if (n < 3) return;
            n = Math.min(n, 7);
            for (int L = 0; L < LINES.length; L++) {
                // Below full detail, lines with odd indices are skipped, leaving the three on the
                // negative side.
                if (lvl < 2 && (L & 1) == 1) continue;
                class_243[] p = new class_243[n];
                double[] w = new double[n];
                int[] col = new int[n];
                for (int i = 0; i < n; i++) {
                    // Offset along each point's own sideways axis so the line follows turns.
                    class_243 t = i < n - 1 ? pts[i].method_1020(pts[i + 1]) : pts[i - 1].method_1020(pts[i]);
                    class_243 side = new class_243(-t.field_1350, 0, t.field_1352);
                    // When two points coincide, the side axis falls back to (1, 0, 0) rather than
                    // normalizing a zero vector.
                    side = side.method_1027() < 1.0e-8 ? new class_243(1, 0, 0) : side.method_1029();
                    p[i] = pts[i].method_1019(side.method_1021(LINES[L][0])).method_1031(0, LINES[L][1], 0);
                    float f = (float) i / (n - 1);
                    w[i] = 0.04 * (1 - f * 0.5);
                    // Alpha falls along the line. The head point is cut to 30%, so the line seems
                    // to start just behind the owner.
                    col[i] = DashDraw.argb(1f, 0.96f, 0.86f, 0.34f * fade * (1 - f) * (i == 0 ? 0.3f : 1f));
                }
                d.strip(p, n, w, col, false);
            }
        }
    }

    /** The candle bolt's release: three short flame spikes fanned around the aim. */
    static final class Lance extends Fx {
        Lance(Spawn s) {
            // Eight ticks covers the single spawn tick and the short spike animation.
            super(s, 8);
        }

        @Override
        void tick(Ctx x, int age) {
            if (age != 0) return;
            for (int k = -1; k <= 1; k++) {
                // Three directions 14 degrees apart in yaw, all at the cast pitch.
                class_243 dv = dir(yaw + 14 * k, pitch);
                // The caster's own particles start 1.5 out instead of 0.9, which keeps them clear
                // of a first-person camera.
                class_243 from = at.method_1019(dv.method_1021(local ? 1.5 : 0.9));
                for (int i = x.n(2); i > 0; i--)
                    x.add(class_2398.field_11240, from,
                            dv.field_1352 * x.r(0.12, 0.25), dv.field_1351 * x.r(0.12, 0.25) + 0.01,
                            dv.field_1350 * x.r(0.12, 0.25));
                for (int i = x.n(1); i > 0; i--)
                    x.add(class_2398.field_27783, from, dv.field_1352 * 0.06, dv.field_1351 * 0.06, dv.field_1350 * 0.06);
            }
            for (int i = x.n(2); i > 0; i--)
                x.tint(x.add(class_2398.field_20535,
                        at.method_1019(dir(yaw, pitch).method_1021(local ? 1.6 : 1.0)), 0, 0, 0), WAX);
        }

        @Override
        void glow(DashDraw d, double age, class_310 c, float delta) {
            // Not drawn for the caster's own first-person view.
            if (d.firstPerson) return;
            double t = age / 8.0;
            // lick sets the spike length and alpha. Multiplying t by 1.15 makes it finish before
            // the 8-tick life ends.
            float a = DashDraw.lick(t * 1.15);
            if (a <= 0) return;
            for (int k = -1; k <= 1; k++) {
                class_243 dv = dir(yaw + 14 * k, pitch);
                class_243 from = at.method_1019(dv.method_1021(0.2));
                // Each direction gets a long wide spike and a short bright core spike.
                d.spike(from, dv, 2.4 * a, 0.42, DashDraw.ramp(FIRE, 0.35f, 0.65f * a), DashDraw.ramp(FIRE, 0.9f, 0f));
                d.spike(from, dv, 1.1 * a, 0.16, DashDraw.ramp(FIRE, 0f, 0.85f * a), DashDraw.ramp(FIRE, 0.4f, 0f));
            }
            d.disc(at.method_1019(dir(yaw, pitch).method_1021(0.35)), 0.7 * a, 14,
                    DashDraw.ramp(FIRE, 0.1f, 0.7f * a), DashDraw.ramp(FIRE, 0.7f, 0f));
        }

        @Override
        double reach() {
            return 4;
        }
    }

    /** Motes spiralling from the owner to the summon point, ending in a flash. */
    static final class Summon extends Fx {
        Summon(Spawn s) {
            // Eighteen ticks: motes travel for up to 12, and the flash runs from age 11 to 17.
            super(s, 18);
        }

        @Override
        void tick(Ctx x, int age) {
            // Particles appear only on tick 12, when the motes have converged.
            if (age == 12)
                for (int i = x.n(8); i > 0; i--) {
                    class_243 v = x.flat(x.r(0.04, 0.10));
                    x.add(class_2398.field_11240, at, v.field_1352, x.r(0.0, 0.08), v.field_1350);
                }
            if (age == 12)
                for (int i = x.n(4); i > 0; i--)
                    x.add(class_2398.field_27783, at.method_1019(x.flat(0.3)), 0, 0.04, 0);
        }

        @Override
        void glow(DashDraw d, double age, class_310 c, float delta) {
            class_1297 e = ownerEntity();
            // Without an owner the motes rise from just below the point.
            class_243 from = e != null ? e.method_30950(delta).method_1031(0, 0.9, 0)
                    : at.method_1031(0, -1.3, 0);
            // A fresh Random from the seed each frame gives every mote the same angle, height and
            // delay in every frame, so only age moves them.
            Random rnd = new Random(seed);
            int n = lvl >= 2 ? 14 : 7;
            for (int i = 0; i < n; i++) {
                // Each mote starts at a random angle around the source, at a height offset between
                // -0.6 and 0.5.
                double a0 = rnd.nextDouble() * Math.PI * 2, h0 = rnd.nextDouble() * 1.1 - 0.6;
                double delay = rnd.nextDouble() * 3;
                // Each mote travels for 9 ticks after its delay of up to 3 ticks.
                double t = (age - delay) / 9.0;
                if (t < 0 || t > 1) continue;
                // The mote turns 3.2 radians as its circle radius shrinks from 1.1 to 0.
                double ang = a0 + t * 3.2, r = 1.1 * (1 - DashDraw.smooth(t));
                // The spiral point is also pulled from the owner toward the summon point, reaching
                // it at t = 1.
                class_243 p = from.method_1031(Math.cos(ang) * r, h0 * (1 - t), Math.sin(ang) * r)
                        .method_35590(at, DashDraw.smooth(t));
                d.mote(p, 0.06 + 0.03 * Math.sin(age + i),
                        DashDraw.ramp(FIRE, (float) (0.2 + 0.5 * (1 - t)), 0.9f * d.camFade(p, 0.5, 1.2)));
            }
            // A disc and glint flash at the summon point from age 11 to 17, growing while the
            // alpha falls as (1 - t)².
            if (age >= 11 && age < 17) {
                double t = (age - 11) / 6.0;
                float a = (float) ((1 - t) * (1 - t));
                d.disc(at, 0.9 * (0.5 + 0.5 * t), 16, DashDraw.ramp(FIRE, 0f, 0.8f * a), DashDraw.ramp(FIRE, 0.7f, 0f));
                d.glint(at, 1.1, 0.06, DashDraw.ramp(FIRE, 0f, 0.8f * a), DashDraw.ramp(FIRE, 0.5f, 0f));
            }
        }

        @Override
        double reach() {
            return 4;
        }
    }

    /** A translucent honey dome around the caster; the shell break ends it early. */
    static final class Shell extends Fx {
        long endAt = Long.MIN_VALUE;
        Shell(Spawn s) {
            // A Shell lives 31 ticks unless a shell break ends it first.
            super(s, 31);
        }

        void end(long t) {
            endAt = t;
            // life shrinks so the Shell is removed just after the break. Born at 100 and broken at
            // 110 gives life 11. A later end call cannot lengthen it.
            this.life = (int) Math.min(this.life, t - born + 1);
        }

        @Override
        class_243 focus(class_310 c, float delta) {
            class_1297 e = ownerEntity();
            return e != null ? e.method_30950(delta) : at;
        }

        private class_243 centre(float delta) {
            class_1297 e = ownerEntity();
            // The dome centre sits at 52% of the owner's height, or 0.95 above the point when the
            // owner is not loaded.
            return e != null ? e.method_30950(delta).method_1031(0, e.method_17682() * 0.52, 0)
                    : at.method_1031(0, 0.95, 0);
        }

        private double radius(double age) {
            // Sized to the caster's height, with a short overshoot as it forms.
            class_1297 e = ownerEntity();
            // For an owner 1.8 tall, r is 1.05 + 0.216 = 1.266.
            double r = e != null ? 1.05 + 0.12 * e.method_17682() : 1.25;
            // The radius reaches 1.08 times r by age 3, then eases back to r by age 6.
            return r * (age < 3 ? DashDraw.easeOut(age / 3.0) * 1.08
                    : 1.08 - 0.08 * DashDraw.smooth((age - 3) / 3.0));
        }

        private float fade(double age) {
            // The shell fades in over 2 ticks and out over the last 6 ticks of its current life,
            // so end shortens the fade-out too.
            return DashDraw.smooth(age / 2.0) * (1f - DashDraw.smooth((age - (life - 6)) / 6.0));
        }

        @Override
        void tick(Ctx x, int age) {
            // Particles use the dome's centre at whole-tick position (delta 0).
            class_243 c = centre(0);
            double r = radius(age);
            if (age % 2 == 0)
                for (int i = x.n(1); i > 0; i--) {
                    // Polar angles between 0.55π and 0.9π measured from the top put wax particles
                    // on the lower half of the dome.
                    double th = Math.PI * (0.55 + x.rnd.nextDouble() * 0.35);
                    double ph = x.rnd.nextDouble() * Math.PI * 2;
                    x.tint(x.add(class_2398.field_20535, c.method_1031(
                                    Math.sin(th) * Math.cos(ph) * r, Math.cos(th) * r, Math.sin(th) * Math.sin(ph) * r),
                            0, 0, 0), WAX);
                }
            if (age % 3 == 0)
                for (int i = x.n(1); i > 0; i--)
                    x.add(class_2398.field_29642, c.method_1019(x.flat(r)).method_1031(0, x.r(-0.5, 0.6), 0), 0, 0, 0);
        }

        @Override
        void soft(DashDraw d, double age, class_310 c, float delta) {
            // Hidden in the caster's own first-person view.
            if (d.firstPerson) return;
            // More rings and segments at full detail. fade(age) sets the overall opacity.
            d.dome(centre(delta), radius(age), lvl >= 2 ? 10 : 6, lvl >= 2 ? 20 : 12,
                    HONEY, 0.07f, 0.36f, fade(age));
        }

        // A bright band sweeping down the dome, plus twinkling motes on its surface.
        @Override
        void glow(DashDraw d, double age, class_310 c, float delta) {
            if (d.firstPerson || lvl < 1) return;
            class_243 cc = centre(delta);
            // Drawn 1% outside the dome so the band sits on top of the surface.
            double r = radius(age) * 1.01;
            float f = fade(age);
            // The band's polar angle, measured from the top, starts at π (the bottom) at age 0 and
            // falls toward 0 over 14 ticks, then wraps back.
            double band = Math.PI * (1.0 - (age / 14.0) % 1.0);
            int segs = lvl >= 2 ? 24 : 12;
            for (int j = 0; j < segs; j++) {
                double p0 = Math.PI * 2 * j / segs, p1 = Math.PI * 2 * (j + 1) / segs;
                for (int s = 0; s < 2; s++) { // two halves, each fading out to its edge
                    double ta = band + (s == 0 ? -0.20 : 0);
                    double tb = band + (s == 0 ? 0 : 0.20);
                    // A half-band is skipped when it would cross a pole, so near either end only
                    // one half is drawn.
                    if (ta < 0 || tb > Math.PI) continue;
                    class_243 a0 = sph(cc, r, ta, p0), a1 = sph(cc, r, ta, p1);
                    class_243 b0 = sph(cc, r, tb, p0), b1 = sph(cc, r, tb, p1);
                    int edge = DashDraw.argb(HONEY, 0f);
                    int mid = DashDraw.argb(1f, 0.9f, 0.62f, 0.32f * f);
                    if (s == 0) d.quad(a0, a1, b1, b0, edge, edge, mid, mid);
                    else d.quad(a0, a1, b1, b0, mid, mid, edge, edge);
                }
            }
            // Seeding with the shell's seed keeps the ten motes fixed on the surface. Only their
            // sine twinkle changes.
            Random rnd = new Random(seed);
            for (int i = 0; i < 10; i++) {
                double th = rnd.nextDouble() * Math.PI, ph = rnd.nextDouble() * Math.PI * 2;
                float tw = (float) Math.max(0, Math.sin(age * 0.6 + i * 1.7));
                d.mote(sph(cc, r, th, ph), 0.05, DashDraw.argb(1f, 0.95f, 0.75f, 0.7f * tw * f));
            }
        }

        private static class_243 sph(class_243 c, double r, double th, double ph) {
            // th is measured from the top, since cos th goes on y, and ph goes around the vertical
            // axis.
            return c.method_1031(Math.sin(th) * Math.cos(ph) * r, Math.cos(th) * r, Math.sin(th) * Math.sin(ph) * r);
        }

        @Override
        double reach() {
            return 3;
        }
    }

    /** Five candles in a pentagon around the point, joined by flame walls along the edges and a star inside. */
    static final class Cage extends Fx {
        /**
         * All five offsets lie on a circle of radius 3 around the point. For example, {2.853,
         * -0.927} has length √(8.14 + 0.86) = 3.0.
         */
        static final double[][] CANDLES = {
                {0, -3.0}, {2.853, -0.927}, {1.763, 2.427}, {-1.763, 2.427}, {-2.853, -0.927}};
        final class_243[] candle = new class_243[5];
        final class_243[][] edge = new class_243[5][]; // subdivided so the walls can follow the ground
        final class_243[][] star = new class_243[5][]; // every other candle joined

        Cage(Spawn s) {
            super(s, 84);
            for (int i = 0; i < 5; i++) {
                double x = at.field_1352 + CANDLES[i][0], z = at.field_1350 + CANDLES[i][1];
                double y = groundY(world, x, z, at.field_1351);
                // A candle with no ground below keeps the point's height.
                candle[i] = new class_243(x, Double.isNaN(y) ? at.field_1351 : y, z);
            }
            for (int i = 0; i < 5; i++) {
                // Edges join neighbouring candles. Star lines skip one candle, joining each to the
                // candle two ahead.
                edge[i] = line(candle[i], candle[(i + 1) % 5], 7);
                star[i] = line(candle[i], candle[(i + 2) % 5], 9);
            }
        }

        // Points between two candles, each dropped onto the ground below it.
        private class_243[] line(class_243 a, class_243 b, int n) {
            class_243[] p = new class_243[n];
            for (int k = 0; k < n; k++) {
                // Interpolates from a to b in n steps. Each step is dropped onto its own ground,
                // so walls and lines follow slopes.
                class_243 v = a.method_35590(b, (double) k / (n - 1));
                double y = groundY(world, v.field_1352, v.field_1350, v.field_1351);
                p[k] = new class_243(v.field_1352, Double.isNaN(y) ? v.field_1351 : y, v.field_1350);
            }
            return p;
        }

        void end(long t) {
            // End allows 8 more ticks, the length of the fade in fade(), so the cage fades rather
            // than vanishing.
            this.life = (int) Math.min(this.life, t - born + 8);
        }

        private float fade(double age) {
            // The cage fades in over 6 ticks and out over the last 8 ticks of life.
            return DashDraw.smooth(age / 6.0) * (1 - DashDraw.smooth((age - (life - 8)) / 8.0));
        }

        @Override
        double reach() {
            return 5;
        }

        @Override
        void tick(Ctx x, int age) {
            if (age == 0) for (class_243 cdl : candle)
                for (int i = x.n(4); i > 0; i--)
                    x.add(class_2398.field_11240, cdl.method_1031(0, 0.3, 0),
                            x.r(-0.05, 0.05), x.r(0.02, 0.10), x.r(-0.05, 0.05));
            if (age % 3 == 0)
                for (int i = x.n(1); i > 0; i--) {
                    // Every third tick, one particle rises at a random spot along a random edge.
                    int k = x.rnd.nextInt(5);
                    class_243 p = candle[k].method_35590(candle[(k + 1) % 5], x.rnd.nextDouble());
                    x.add(class_2398.field_11240, p.method_1031(0, 0.1, 0), 0, x.r(0.03, 0.08), 0);
                }
        }

        @Override
        void glow(DashDraw d, double age, class_310 c, float delta) {
            float f = fade(age);
            if (f <= 0) return;
            for (int i = 0; i < 5; i++) {
                float pulse = 0.62f + 0.28f * (float) Math.sin(age * 0.30 + i * 1.3);
                // Outline, then the star, flat on the ground.
                lineStrip(d, edge[i], 0.15, DashDraw.ramp(FIRE, 0.35f, pulse * f));
                if (lvl >= 1) lineStrip(d, star[i], 0.07, DashDraw.ramp(FIRE, 0.6f, 0.34f * f));
                // Flame wall along the edge, in two stacked quads per segment.
                class_243[] e = edge[i];
                int n = e.length;
                for (int k = 0; k < n - 1; k++) {
                    // At detail level 0, every other wall segment is dropped.
                    if (lvl < 1 && (k & 1) == 1) continue;
                    double h0 = wall(age, i, k), h1 = wall(age, i, k + 1);
                    class_243 b0 = e[k].method_1031(0, 0.03, 0), b1 = e[k + 1].method_1031(0, 0.03, 0);
                    int bot = DashDraw.ramp(FIRE, 0.35f, 0.30f * f), mid = DashDraw.ramp(FIRE, 0.7f, 0.15f * f),
                            top = DashDraw.ramp(FIRE, 1f, 0f);
                    // Two stacked quads per segment: the lower 45% shades from bottom to mid
                    // colour, and the rest from mid to a clear top.
                    d.quad(b0, b1, b1.method_1031(0, h1 * 0.45, 0), b0.method_1031(0, h0 * 0.45, 0), bot, bot, mid, mid);
                    d.quad(b0.method_1031(0, h0 * 0.45, 0), b1.method_1031(0, h1 * 0.45, 0),
                            b1.method_1031(0, h1, 0), b0.method_1031(0, h0, 0), mid, mid, top, top);
                }
                // Candle flame, dropping down onto its wick over the first ticks.
                double drop = age < 2 ? 1.0 : 1.0 - DashDraw.smooth((age - 2) / 5.0);
                class_243 wick = candle[i].method_1031(0, 0.62 + 1.40 * drop, 0);
                double fl = 0.42 + 0.08 * Math.sin(age * 1.7 + i * 2);
                d.tongue(wick, fl, 0.16, 0.03 * Math.sin(age * 1.1 + i),
                        DashDraw.ramp(FIRE, 0.10f, 0.9f * f), DashDraw.ramp(FIRE, 0.4f, 0.6f * f),
                        DashDraw.ramp(FIRE, 0.9f, 0f));
            }
        }

        private double wall(double age, int i, int k) {
            // The walls rise over 6 ticks to 1.75 and waver between 70% and 100% of that height.
            return 1.75 * DashDraw.smooth(age / 6.0)
                    * (0.7 + 0.3 * Math.sin(age * 0.33 + k * 1.9 + i * 2.3));
        }

        private void lineStrip(DashDraw d, class_243[] p, double w, int col) {
            double[] ww = new double[p.length];
            int[] cc = new int[p.length];
            class_243[] q = new class_243[p.length];
            for (int k = 0; k < p.length; k++) {
                ww[k] = w;
                cc[k] = col;
                q[k] = p[k].method_1031(0, 0.04, 0);
            }
            // The strips sit 0.04 above the ground points, just above the ground-bound wall bases
            // at 0.03.
            d.strip(q, p.length, ww, cc, true);
        }
    }

    /** A large flame circle on the ground that builds while channelling; the strike ends it. */
    static final class Channel extends Fx {
        /**
         * Field initializers run after super(s, 90), so world and at are already set when this
         * lookup runs.
         */
        final double gy = groundY(world, at.field_1352, at.field_1350, at.field_1351);
        Channel(Spawn s) {
            super(s, 90);
        }

        void end(long t) {
            // The strike gives the circle 4 more ticks to fade out.
            this.life = (int) Math.min(this.life, t - born + 4);
        }

        @Override
        double reach() {
            return 8;
        }

        @Override
        void tick(Ctx x, int age) {
            // Every fourth tick, one particle rises from the rim, 5.6 to 6.4 from the centre.
            if (age % 4 == 0)
                for (int i = x.n(1); i > 0; i--)
                    x.add(class_2398.field_11240,
                            at.method_1019(x.flat(x.r(5.6, 6.4))).method_1031(0, 0.1, 0), 0, x.r(0.03, 0.06), 0);
        }

        @Override
        void glow(DashDraw d, double age, class_310 c, float delta) {
            // Progress reaches 1 at age 82. It brightens the rim and ring and pulls the motes
            // inward.
            double prog = class_3532.method_15350(age / 82.0, 0, 1);
            // The circle fades in over 6 ticks and out over the last 4 ticks of life.
            float f = DashDraw.smooth(age / 6.0) * (1f - DashDraw.smooth((age - (life - 4)) / 4.0));
            class_243 g = new class_243(at.field_1352, Double.isNaN(gy) ? at.field_1351 : gy, at.field_1350);
            float pulse = 0.75f + 0.25f * (float) Math.sin(age * 0.25);
            d.shock(g.method_1031(0, 0.045, 0), 6.3, 0.16, lvl >= 2 ? 56 : 28,
                    DashDraw.ramp(FIRE, 0.35f, (0.25f + 0.5f * (float) prog) * pulse * f), DashDraw.ramp(FIRE, 0.9f, 0f));
            if (lvl >= 1)
                d.ring(g.method_1031(0, 0.035, 0), 0, 6.3, 32,
                        DashDraw.ramp(FIRE, 0.5f, (0.04f + 0.12f * (float) prog) * f),
                        DashDraw.ramp(FIRE, 0.8f, 0.02f * f));
            // Motes rising along the rim, which draws inward as the channel progresses.
            int n = lvl >= 2 ? 28 : 12;
            for (int i = 0; i < n; i++) {
                // Each mote climbs from 0.15 to 2.45 above the ground, one cycle about every 45
                // ticks. i * 0.618 spreads their starting phases.
                double u = (age * 0.022 + i * 0.618) % 1.0;
                double ang = i * Math.PI * 2 / n + age * 0.015 * (i % 2 == 0 ? 1 : -1);
                // The rim radius shrinks from 6.3 to 6.3 × 0.65 ≈ 4.1 at full progress, and each
                // mote also moves inward by up to 15% as it rises.
                double r = 6.3 * (1 - 0.35 * prog) * (1 - 0.15 * u);
                class_243 p = g.method_1031(Math.cos(ang) * r, 0.15 + u * 2.3, Math.sin(ang) * r);
                d.mote(p, 0.055 + 0.025 * Math.sin(age * 0.7 + i),
                        DashDraw.ramp(FIRE, (float) (0.15 + 0.7 * u), 0.85f * (float) (1 - u) * f));
            }
        }
    }

    /** A growing pool of melted wax under the caster, with a faint ember ring. */
    static final class Melt extends Fx {
        Melt(Spawn s) {
            super(s, 64);
        }

        void end(long t) {
            // The melt lasts 6 more ticks after its end event, matching the fade in soft and glow.
            this.life = (int) Math.min(this.life, t - born + 6);
        }

        @Override
        void tick(Ctx x, int age) {
            class_1297 e = ownerEntity();
            // Particles follow the owner's current position, falling back to the spawn point.
            class_243 p = e != null ? e.method_19538() : at;
            if (age % 2 == 0)
                for (int i = x.n(1); i > 0; i--) {
                    x.tint(x.add(class_2398.field_20535,
                            p.method_1019(x.flat(x.r(0.1, 0.35))).method_1031(0, x.r(0.5, 1.2), 0), 0, 0, 0), WAX);
                }
            if (age % 5 == 0)
                for (int i = x.n(1); i > 0; i--)
                    x.add(class_2398.field_11251,
                            p.method_1019(x.flat(0.4)).method_1031(0, 0.2, 0), 0, 0.02, 0);
        }

        @Override
        void soft(DashDraw d, double age, class_310 c, float delta) {
            class_1297 e = ownerEntity();
            class_243 p = e != null ? e.method_30950(delta) : at;
            // Ground is looked up again each frame under the owner's interpolated position, so the
            // pool moves with the owner. Without ground, nothing is drawn.
            double gy = groundY(world, p.field_1352, p.field_1350, p.field_1351);
            if (Double.isNaN(gy)) return;
            float f = 1f - DashDraw.smooth((age - (life - 6)) / 6.0);
            // The pool radius grows with easeOut toward 1.15 over 22 ticks.
            double r = 1.15 * DashDraw.easeOut(age / 22.0);
            class_243 g = new class_243(p.field_1352, gy + 0.016, p.field_1350);
            d.blob(g, r, 18, seed,
                    DashDraw.argb(WAX, 0.88f * f), DashDraw.argb(AMBER, 0.6f * f));
            // A smaller, paler lobe off-centre.
            d.blob(g.method_1031(0.2 * r, 0.004, -0.15 * r), r * 0.33, 10, seed + 3,
                    DashDraw.argb(1f, 0.97f, 0.9f, 0.45f * f), DashDraw.argb(WAX, 0f));
        }

        @Override
        void glow(DashDraw d, double age, class_310 c, float delta) {
            if (lvl < 1) return;
            class_1297 e = ownerEntity();
            class_243 p = e != null ? e.method_30950(delta) : at;
            double gy = groundY(world, p.field_1352, p.field_1350, p.field_1351);
            if (Double.isNaN(gy)) return;
            float f = 1f - DashDraw.smooth((age - (life - 6)) / 6.0);
            float ember = 0.35f + 0.25f * (float) Math.sin(age * 0.4);
            // The ember ring grows to 0.5 over the same 22 ticks, and its brightness swings
            // between 0.10 and 0.60 times the fade.
            d.ring(new class_243(p.field_1352, gy + 0.022, p.field_1350), 0, 0.5 * DashDraw.easeOut(age / 22.0), 12,
                    DashDraw.ramp(FIRE, 0.5f, ember * f), DashDraw.ramp(FIRE, 0.9f, 0f));
        }

        @Override
        class_243 focus(class_310 c, float delta) {
            class_1297 e = ownerEntity();
            return e != null ? e.method_30950(delta) : at;
        }

        @Override
        double reach() {
            return 2.0;
        }
    }

    public static String statsForTests() {
        // The summary reads like "packets 3, alive 2, frames 40, most quads 812, particles 95,
        // made" followed by one name=count entry for each kind built at least once.
        StringBuilder sb = new StringBuilder("packets ").append(packets)
                .append(", alive ").append(FX.size())
                .append(", frames ").append(framesDrawn)
                .append(", most quads ").append(mostQuads)
                .append(", particles ").append(particlesSpawned)
                .append(", made");
        for (int i = 0; i < MADE.length; i++)
            if (MADE[i] > 0) sb.append(' ').append(DashFx.KINDS.get(i)).append('=').append(MADE[i]);
        return sb.toString();
    }

    public static boolean faultedForTests() { return faulted; }

    /** How many effects of one kind were built this session, or -1 for an unknown kind name. */
    public static int madeForTests(String kind) {
        // Looks the name up in DashFx.KINDS, the same list MADE is indexed by.
        int k = DashFx.KINDS.indexOf(kind);
        return k < 0 ? -1 : MADE[k];
    }

    public static int packetsForTests() { return packets; }

    public static int framesForTests() { return framesDrawn; }

    public static int mostQuadsForTests() { return mostQuads; }

    public static int aliveForTests() { return FX.size(); }

    /** Description of the most recently built crack pattern, "kind: description". */
    static String lastCracks = "none";

    public static String cracksForTests() { return lastCracks; }
}
