/*
 * Drives the client-side visuals for visit rites. FX messages are parsed on the networking thread,
 * then applied on the client thread to two capped lists: active rites and one-shot bursts. Each
 * client tick removes expired entries and spawns particles within a per-tick budget. Each frame,
 * after entities are drawn, the code renders ground sigils first and then flat shapes through a
 * shared pen. Both lists are emptied on disconnect or when no world is loaded, and a resource
 * reload drops the cached particle arrays and VisitCircle's state.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.Visit;
import dev.prince.grimwake.VisitFx;
import dev.prince.grimwake.VisitLook;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1297;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4066;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_7227;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VisitClient implements ClientModInitializer {

    /**
     * Distance in blocks beyond which nothing is drawn or spawned. Checks compare squared
     * distances against RANGE * RANGE, for example 48 * 48 = 2304.
     */
    private static final double RANGE = 48.0;
    private static final double TAU = Math.PI * 2.0;
    /**
     * Maximum number of rites, and separately of bursts, kept at once; when one is added past the
     * cap, the oldest (index 0) is dropped.
     */
    private static final int CAP = 8;
    /**
     * A burst's visual lifetime in ticks: render maps its age onto k in 0..1 over this span, and
     * tick removes it two ticks later.
     */
    private static final int BURST_TICKS = 32;

    /**
     * One rite's state. id1/p1/dim1 describe the traveller side and id2/p2/dim2 the anchor side.
     * ended stays -1 while the rite runs and is otherwise the tick it stopped.
     */
    private static final class Rite {
        int id;
        int ticks;
        int id1;
        int id2;
        long start;
        long ended = -1;
        boolean broken;
        boolean thread;
        VisitLook look;
        String dim1;
        String dim2;
        class_243 p1;
        class_243 p2;
    }

    /**
     * A one-shot ring effect at a point. spawned makes its particle spray happen at most once,
     * while the drawn rings animate for BURST_TICKS.
     */
    private static final class Burst {
        VisitLook look;
        class_243 at;
        long start;
        double scale;
        boolean spawned;
    }

    private static final List<Rite> RITES = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static final VisitDraw.Pen PEN = new VisitDraw.Pen();
    /**
     * Particle instances per look, built lazily by effects() and discarded on resource reload so
     * they are rebuilt from the look's current particle list.
     */
    private static final Map<VisitLook, class_2394[]> EFFECTS = new EnumMap<>(VisitLook.class);
    /**
     * last and the two counters are volatile because they are only read by the test accessors
     * below.
     */
    private static volatile VisitLook last;
    private static volatile long frames;
    private static volatile long received;

    @Override
    public void onInitializeClient() {
        // Parsing happens on the networking thread; a malformed message throws and is silently
        // dropped before anything reaches the client thread.
        ClientPlayNetworking.registerGlobalReceiver(Visit.FX, (client, handler, buf, sender) -> {
            final VisitFx.Msg m;
            try {
                m = VisitFx.read(buf);
            } catch (RuntimeException e) {
                return;
            }
            client.execute(() -> {
                // The message is ignored if the connection changed before the task ran or no world
                // is loaded, so a packet from an old session cannot create rites.
                if (client.method_1562() != handler || client.field_1687 == null) {
                    return;
                }
                handle(client, m);
            });
        });
        // Removes all rites and bursts on disconnect so nothing carries over into the next world.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientTickEvents.END_CLIENT_TICK.register(VisitClient::tick);
        WorldRenderEvents.AFTER_ENTITIES.register(VisitClient::render);
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return new class_2960("grimwake_reborn", "visit_circles");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        VisitCircle.clear();
                        EFFECTS.clear();
                    }
                });
    }

    private static void clear() {
        RITES.clear();
        BURSTS.clear();
    }

    private static String dimOf(class_638 w) {
        return w.method_27983().method_29177().toString();
    }

    /**
     * Applies one message by phase: 0 starts or replaces a rite, 1 ends it and may add bursts, 2
     * ends it as broken. Any other phase is ignored. received and last update even when effects
     * are off, so the test counters see every message.
     */
    private static void handle(class_310 c, VisitFx.Msg m) {
        received++;
        VisitLook look = VisitLook.of(m.origin());
        last = look;
        if (Performance.effects() == 0) {
            return;
        }
        long now = c.field_1687.method_8510();
        String dim = dimOf(c.field_1687);
        switch (m.phase()) {
            case 0 -> {
                // A repeated rite id replaces the earlier entry instead of stacking, so each id
                // appears at most once.
                RITES.removeIf(rite -> rite.id == m.rite());
                Rite r = new Rite();
                r.id = m.rite();
                r.ticks = m.ticks();
                r.start = now;
                r.look = look;
                r.thread = m.has(1);
                r.id1 = m.id1();
                r.id2 = m.id2();
                r.dim1 = m.dim1();
                r.dim2 = m.dim2();
                r.p1 = m.p1();
                r.p2 = m.p2();
                RITES.add(r);
                while (RITES.size() > CAP) {
                    RITES.remove(0);
                }
            }
            case 1 -> {
                for (Rite r : RITES) {
                    // Only the first end time is kept, so a repeated phase-1 message does not
                    // restart the fade-out.
                    if (r.id == m.rite() && r.ended < 0) {
                        r.ended = now;
                    }
                }
                // Bursts are placed only in the dimension the player is in: 1.0 scale at p2 and a
                // smaller 0.7 at p1, each gated by its own message flag.
                if (m.has(8) && dim.equals(m.dim2())) {
                    burst(look, m.p2(), 1.0, now);
                }
                if (m.has(4) && dim.equals(m.dim1())) {
                    burst(look, m.p1(), 0.7, now);
                }
            }
            case 2 -> {
                // Unlike phase 1, this overwrites ended even on an already ended rite and sets
                // broken, which shortens the fade in fade() to 6 ticks.
                for (Rite r : RITES) {
                    if (r.id != m.rite()) {
                        continue;
                    }
                    r.ended = now;
                    r.broken = true;
                    if (r.dim1.equals(dim)) {
                        fizzle(c, r);
                    }
                }
            }
            default -> {
            }
        }
    }

    private static void burst(VisitLook look, class_243 at, double scale, long now) {
        Burst b = new Burst();
        b.look = look;
        b.at = at;
        b.scale = scale;
        b.start = now;
        BURSTS.add(b);
        while (BURSTS.size() > CAP) {
            BURSTS.remove(0);
        }
    }

    /**
     * Builds the look's particle array once, one slot per configured id. Slots whose id cannot be
     * resolved stay null and are skipped at spawn time.
     */
    private static class_2394[] effects(VisitLook l) {
        return EFFECTS.computeIfAbsent(l, look -> {
            class_2394[] fx = new class_2394[look.particles.size()];
            for (int i = 0; i < fx.length; i++) {
                fx[i] = make(look, look.particles.get(i), null);
            }
            return fx;
        });
    }

    // Without a random source the sculk charge gets no roll, so it can be cached.
    private static class_2394 make(VisitLook look, String id, class_5819 rnd) {
        return switch (id) {
            case "dust" -> dust(look.primary, 0.9f);
            case "dust2" -> dust(VisitDraw.mix(look.secondary, look.core, 0.35), 0.9f);
            case "sculk_charge" ->
                    new class_7227(rnd == null ? 0f : (float) (rnd.method_43058() * TAU));
            default -> {
                // Any other id is looked up in the particle registry; a type that is not itself
                // usable as a particle yields null.
                class_2396<?> type = class_7923.field_41180.method_10223(new class_2960(id));
                yield type instanceof class_2394 pe ? pe : null;
            }
        };
    }

    /**
     * Splits a 0xRRGGBB int into 0..1 channels: 0xFF8000 becomes 1.0, 0.502 and 0.0.
     */
    private static class_2394 dust(int rgb, float scale) {
        return new class_2390(new Vector3f(((rgb >> 16) & 0xFF) / 255f,
                ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), scale);
    }

    // Particles that drift toward their spawn point and so are given wide velocities.
    private static boolean inflow(String id) {
        return id.equals("enchant") || id.equals("nautilus");
    }

    /**
     * Particles per rite this tick. Effects level 2 or higher gives 2; level 1 gives 1 on even
     * ticks and 0 on odd ones. The first option value checked forces 0, and the second allows at
     * most 1, only on even ticks.
     */
    private static int particleBudget(class_310 c, long now) {
        int eff = Performance.effects();
        if (eff == 0) {
            return 0;
        }
        class_4066 mode = c.field_1690.method_42475().method_41753();
        if (mode == class_4066.field_18199) {
            return 0;
        }
        int n = eff >= 2 ? 2 : (now % 2 == 0 ? 1 : 0);
        return mode == class_4066.field_18198 ? (now % 2 == 0 ? Math.min(1, n) : 0) : n;
    }

    /**
     * Expiry runs before the budget check, so rites and bursts still age out on ticks that spawn
     * nothing. Unspawned bursts wait for a tick with a nonzero budget.
     */
    private static void tick(class_310 c) {
        if (c.field_1687 == null) {
            if (!RITES.isEmpty() || !BURSTS.isEmpty()) {
                clear();
            }
            return;
        }
        if (RITES.isEmpty() && BURSTS.isEmpty()) {
            return;
        }
        long now = c.field_1687.method_8510();
        // A rite goes 14 ticks after ending, after fade() has already reached zero (10 ticks, or 6
        // if broken). Otherwise it goes 40 ticks past its planned length, covering a missing end
        // message.
        RITES.removeIf(rite -> (rite.ended >= 0 && now - rite.ended > 14)
                || now - rite.start > rite.ticks + 40);
        BURSTS.removeIf(burst -> now - burst.start > BURST_TICKS + 2);
        class_243 cam = c.field_1773.method_19418().method_19326();
        String dim = dimOf(c.field_1687);
        int n = particleBudget(c, now);
        if (n == 0) {
            return;
        }
        class_5819 rnd = c.field_1687.method_8409();
        for (Rite r : RITES) {
            // Ambient particles come only from running rites whose traveller side is in this
            // dimension and in range.
            if (r.ended >= 0 || !r.dim1.equals(dim)) {
                continue;
            }
            if (r.p1.method_1025(cam) > RANGE * RANGE) {
                continue;
            }
            class_2394[] fx = effects(r.look);
            for (int i = 0; i < n; i++) {
                int pick = rnd.method_43048(fx.length);
                // sculk_charge is rebuilt with a random roll for each spawn, since the cached copy
                // always has roll 0.
                class_2394 e = r.look.particles.get(pick).equals("sculk_charge")
                        ? make(r.look, "sculk_charge", rnd) : fx[pick];
                if (e == null) {
                    continue;
                }
                if (inflow(r.look.particles.get(pick))) {
                    c.field_1687.method_8406(e, r.p1.field_1352, r.p1.field_1351 + 1.0, r.p1.field_1350,
                            (rnd.method_43058() - 0.5) * 3.0, rnd.method_43058() * 1.5,
                            (rnd.method_43058() - 0.5) * 3.0);
                } else {
                    double a = rnd.method_43058() * TAU;
                    // Taking the square root of a uniform value spreads points evenly over the
                    // disc of radius 1.2 instead of crowding the centre.
                    double rr = Math.sqrt(rnd.method_43058()) * 1.2;
                    c.field_1687.method_8406(e, r.p1.field_1352 + Math.cos(a) * rr, r.p1.field_1351 + 0.05,
                            r.p1.field_1350 + Math.sin(a) * rr,
                            (rnd.method_43058() - 0.5) * 0.02, 0.02 + rnd.method_43058() * 0.04,
                            (rnd.method_43058() - 0.5) * 0.02);
                }
            }
            // On every third tick at effects level 2 or higher, a dust mote is placed along the
            // thread from the anchor's chest toward the traveller's, drifting 0.05 blocks per tick
            // toward the traveller.
            if (r.thread && r.dim2.equals(dim) && Performance.effects() >= 2 && now % 3 == 0) {
                class_243 from = chest(c, r.id2, r.p2, 1.1, 0f);
                class_243 to = chest(c, r.id1, r.p1, 1.0, 0f);
                class_243 at = VisitDraw.thread(from, to, rnd.method_43058(), now);
                class_243 d = to.method_1020(from).method_1029().method_1021(0.05);
                c.field_1687.method_8406(dust(r.look.core, 0.55f), at.field_1352, at.field_1351, at.field_1350,
                        d.field_1352, d.field_1351, d.field_1350);
            }
        }
        for (Burst b : BURSTS) {
            if (b.spawned || !b.at.method_24802(cam, RANGE)) {
                continue;
            }
            b.spawned = true;
            class_2394[] fx = effects(b.look);
            // A burst sprays 16 particles at effects level 2 or higher and 8 otherwise, halved to
            // 8 or 4 under the second option value.
            int count = Performance.effects() >= 2 ? 16 : 8;
            if (c.field_1690.method_42475().method_41753() == class_4066.field_18198) {
                count /= 2;
            }
            for (int i = 0; i < count; i++) {
                int pick = rnd.method_43048(fx.length);
                String id = b.look.particles.get(pick);
                class_2394 e = id.equals("sculk_charge")
                        ? make(b.look, id, rnd) : fx[pick];
                if (e == null) {
                    continue;
                }
                double a = rnd.method_43058() * TAU;
                // Horizontal speed is 0.12 plus up to 0.18 scaled by the burst, so a 0.7 burst
                // spreads slower, at 0.12 to 0.246.
                double sp = 0.12 + rnd.method_43058() * 0.18 * b.scale;
                if (inflow(id)) {
                    c.field_1687.method_8406(e, b.at.field_1352, b.at.field_1351 + 1.0, b.at.field_1350,
                            (rnd.method_43058() - 0.5) * 3.0, rnd.method_43058() * 1.5,
                            (rnd.method_43058() - 0.5) * 3.0);
                } else {
                    c.field_1687.method_8406(e, b.at.field_1352, b.at.field_1351 + 0.1, b.at.field_1350,
                            Math.cos(a) * sp, 0.08 + rnd.method_43058() * 0.14,
                            Math.sin(a) * sp);
                }
            }
        }
    }

    /**
     * Puffs eight smoke particles and four falling dust motes in a ring of radius up to 1.1 around
     * the traveller point. It does nothing under the first option value or when out of range.
     */
    private static void fizzle(class_310 c, Rite r) {
        if (c.field_1690.method_42475().method_41753() == class_4066.field_18199
                || r.p1.method_1025(c.field_1773.method_19418().method_19326()) > RANGE * RANGE) {
            return;
        }
        class_5819 rnd = c.field_1687.method_8409();
        class_2394 smoke = class_7923.field_41180.method_10223(new class_2960("smoke"))
                instanceof class_2394 pe ? pe : null;
        for (int i = 0; i < 8; i++) {
            double a = rnd.method_43058() * TAU;
            double rr = rnd.method_43058() * 1.1;
            if (smoke != null) {
                c.field_1687.method_8406(smoke, r.p1.field_1352 + Math.cos(a) * rr, r.p1.field_1351 + 0.1,
                        r.p1.field_1350 + Math.sin(a) * rr, 0, 0.02, 0);
            }
            if (i % 2 == 0) {
                c.field_1687.method_8406(dust(r.look.secondary, 0.8f),
                        r.p1.field_1352 + Math.cos(a) * rr, r.p1.field_1351 + 0.5,
                        r.p1.field_1350 + Math.sin(a) * rr,
                        0, -0.02, 0);
            }
        }
    }

    /**
     * Uses the live entity when its id is non-negative and it is loaded, otherwise the stored
     * point, then raises it by lift. tick passes delta 0 and render passes the frame's partial
     * tick.
     */
    private static class_243 chest(class_310 c, int entityId, class_243 fallback,
                                   double lift, float delta) {
        class_1297 e = entityId >= 0 ? c.field_1687.method_8469(entityId) : null;
        class_243 base = e != null ? e.method_30950(delta) : fallback;
        return base.method_1031(0, lift, 0);
    }

    /**
     * Rites are walked twice: the first loop draws textured ground sigils, and the second switches
     * to the flat buffer for the pen, so every sigil draw is issued before that buffer is taken.
     */
    private static void render(WorldRenderContext ctx) {
        if (RITES.isEmpty() && BURSTS.isEmpty()) {
            return;
        }
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null || ctx.matrixStack() == null || ctx.consumers() == null) {
            return;
        }
        int eff = Performance.effects();
        if (eff == 0) {
            return;
        }
        frames++;
        class_243 cam = ctx.camera().method_19326();
        float delta = ctx.tickDelta();
        // Adding the partial tick gives a fractional time, so spin, growth and fades move smoothly
        // between ticks.
        double now = c.field_1687.method_8510() + delta;
        String dim = dimOf(c.field_1687);
        Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        Quaternionf rot = ctx.camera().method_23767();
        PEN.m = m;
        PEN.cam = cam;
        // The camera rotation applied to unit X and Y gives camera-aligned right and up axes for
        // the pen.
        PEN.right.set(1, 0, 0).rotate(rot);
        PEN.up.set(0, 1, 0).rotate(rot);
        int q = eff >= 2 ? 2 : 1;

        for (Rite r : RITES) {
            float fade = fade(r, now);
            if (fade <= 0.01f) {
                continue;
            }
            double age = now - r.start;
            class_2960 tex = VisitCircle.texture(r.look);
            // Rites whose look has no circle texture are skipped in this pass only; their flat
            // shapes are still drawn below.
            if (tex == null) {
                continue;
            }
            class_4588 buf = ctx.consumers()
                    .getBuffer(VisitDraw.ground(tex));
            if (r.dim1.equals(dim) && r.p1.method_1025(cam) <= RANGE * RANGE) {
                class_243 at = r.p1.method_1031(0, 0.03, 0);
                // Spin grows linearly plus a cubic term normalised by the rite length, so it
                // speeds up toward the end. With ticks = 40, at age 40 it is 0.48 + 0.40 = 0.88.
                double spin = 0.012 * age + 0.010 * age * age * age
                        / Math.max(1.0, (double) r.ticks * r.ticks);
                // The circle starts at 45% size and reaches full size at about age 6.6.
                double grow = Math.min(1.0, 0.45 + age / 12.0);
                double pulse = 1.0 + 0.025 * Math.sin(age * 0.35);
                float glow = (float) (0.80 + 0.20 * Math.min(1.0, age / r.ticks));
                VisitDraw.sigil(buf, m, cam, at, 1.35 * grow * pulse, spin,
                        r.look.primary, 0.92f * fade * glow);
                if (q >= 2) {
                    VisitDraw.sigil(buf, m, cam, at.method_1031(0, 0.005, 0), 0.80 * grow,
                            -spin * 1.7, VisitDraw.mix(r.look.primary, r.look.core, 0.5),
                            0.55f * fade);
                }
            }
            // The anchor sigil is drawn only if the anchor side shares the player's dimension;
            // pos() returns null otherwise.
            class_243 anchor = pos(c, r.id2, r.p2, r.dim2, dim, delta);
            if (anchor != null && anchor.method_1025(cam) <= RANGE * RANGE) {
                VisitDraw.sigil(buf, m, cam, anchor.method_1031(0, 0.03, 0), 0.70,
                        -0.05 * age, r.look.primary, 0.50f * fade);
            }
        }

        PEN.buf = ctx.consumers().getBuffer(VisitDraw.FLAT);
        for (Rite r : RITES) {
            float fade = fade(r, now);
            if (fade <= 0.01f) {
                continue;
            }
            double age = now - r.start;
            boolean here = r.dim1.equals(dim) && r.p1.method_1025(cam) <= RANGE * RANGE;
            class_243 traveller = pos(c, r.id1, r.p1, r.dim1, dim, delta);
            class_243 anchor = pos(c, r.id2, r.p2, r.dim2, dim, delta);
            boolean anchorHere = anchor != null && anchor.method_1025(cam) <= RANGE * RANGE;
            if (here) {
                class_243 at = r.p1.method_1031(0, 0.035, 0);
                if (q >= 2) {
                    PEN.disc(at, 1.6, r.look.secondary, 0.15f * fade, 28);
                }
                VisitDraw.motif(PEN, r.look, r.p1, age, fade, 0, q);
                if (!r.thread) {
                    VisitDraw.pillar(PEN, r.look, r.p1, 3.0, age, fade);
                }
            }
            if (anchorHere && !r.thread) {
                VisitDraw.pillar(PEN, r.look, anchor, 2.6, age, fade * 0.8f);
            }
            // A thread needs both ends in this dimension and at least one end in range; rites
            // without a thread get pillars instead.
            if (r.thread && traveller != null && anchor != null && (here || anchorHere)) {
                VisitDraw.thread(PEN, r.look, chest(c, r.id2, r.p2, 1.1, delta),
                        chest(c, r.id1, r.p1, 1.0, delta), age, fade, q);
            }
        }

        for (Burst b : BURSTS) {
            double age = now - b.start;
            double k = age / BURST_TICKS;
            if (k < 0 || k > 1 || b.at.method_1025(cam) > RANGE * RANGE) {
                continue;
            }
            class_243 at = b.at.method_1031(0, 0.04, 0);
            // The outer ring grows from radius 0.9 to 3.5 times the scale while fading out; at k =
            // 0.5 and scale 1 it spans 2.08 to 2.32 at alpha 0.275.
            PEN.band(at, (0.9 + 2.6 * k) * b.scale - 0.12,
                    (0.9 + 2.6 * k) * b.scale + 0.12, b.look.primary,
                    (float) (0.55 * (1.0 - k)), 36);
            PEN.band(at, (0.5 + 1.2 * k) * b.scale - 0.08,
                    (0.5 + 1.2 * k) * b.scale + 0.08, b.look.secondary,
                    (float) (0.40 * (1.0 - k)), 28);
            PEN.halo(b.at.method_1031(0, 1.0, 0), (0.8 + 0.6 * k) * b.scale, b.look.core,
                    (float) (0.22 * (1.0 - k)));
            // Adding 30 to age makes the motif start partway into its animation rather than from a
            // rite's opening.
            VisitDraw.motif(PEN, b.look, b.at, age + 30.0, 1.0f, k, q);
        }
    }

    /**
     * Returns null when the side is in another dimension. Otherwise it returns the live entity
     * position for the partial tick, or the stored point if the entity is absent.
     */
    private static class_243 pos(class_310 c, int entityId, class_243 fallback,
                                 String entityDim, String myDim, float delta) {
        if (!entityDim.equals(myDim)) {
            return null;
        }
        class_1297 e = entityId >= 0 ? c.field_1687.method_8469(entityId) : null;
        return e != null ? e.method_30950(delta) : fallback;
    }

    /**
     * The result is the smaller of a 10-tick fade-in and a fade-out, clamped to 0..1. With ticks =
     * 40: age 5 gives 0.5, and a running rite at age 46 gives (50 - 46) / 8 = 0.5. Three ticks
     * after ending it gives 0.7, or 0.5 if broken.
     */
    private static float fade(Rite r, double now) {
        double age = now - r.start;
        double in = Math.min(1.0, age / 10.0);
        double out;
        if (r.ended >= 0) {
            out = 1.0 - (now - r.ended) / (r.broken ? 6.0 : 10.0);
        } else {
            out = Math.min(1.0, (r.ticks + 10 - age) / 8.0);
        }
        return (float) Math.max(0.0, Math.min(in, Math.min(1.0, out)));
    }

    /**
     * Test accessors that read the shared lists and counters; they do not change any state.
     */
    public static int activeRitesForTests() {
        return RITES.size();
    }

    public static int activeBurstsForTests() {
        return BURSTS.size();
    }

    public static String lastLookForTests() {
        return last == null ? "none" : last.name();
    }

    public static long framesForTests() {
        return frames;
    }

    public static long receivedForTests() {
        return received;
    }

    public static int circlesMadeForTests() {
        return VisitCircle.made();
    }
}
