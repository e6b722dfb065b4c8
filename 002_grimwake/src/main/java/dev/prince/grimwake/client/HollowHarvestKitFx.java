/*
 * Receives effect packets on the HollowHarvestKit.FX channel and decodes each one with read into
 * an Fx value, or drops it. Kind 9 goes straight to HollowHarvestNightRenderer and kind 10 to
 * HollowHarvestArmoryClient; every other kind is stamped with the world time and kept in ACTIVE.
 * Each client tick expires effects and body fades by world time and feeds the wisp trails. After
 * entities are drawn, render draws each live effect by kind as camera-relative geometry. A full
 * storm also records a body fade, which bodyAlpha reads every frame; a disconnect or a missing
 * world clears all of this state.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestKit;
import dev.prince.grimwake.HollowHarvestStakeItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/// The Hollow Harvest presentation layer — the kit's visual effects, painted
/// client-side from [HollowHarvestKit#FX] packets.
///
/// Live effects are capped at [#CAP] (the oldest is dropped first). At the
/// lowest `effects` setting only the wisp and the patch are drawn; higher
/// settings add the optional streams (vines, swirl counts, rings).
public final class HollowHarvestKitFx {
    /// Live-effect cap; the oldest effect is dropped first.
    private static final int CAP = 48;
    /// Draw range in blocks — an effect draws if either of its ends is in range.
    private static final double RANGE = 48.0;

    /**
     * One decoded effect. kind picks the drawer, and duration is the largest age in ticks before
     * the tick pass or render skips it. from and to are world positions; kinds that have only one
     * position store it in both.
     */
    private static final class Fx {
        final int kind;
        final int duration;
        final class_243 from;
        final class_243 to;
        /**
         * Per-kind integers: kind 1 holds {flight, grow}, kind 2 holds {caster id, mode}, kinds 3
         * and 4 hold target entity ids, kinds 5, 7 and 8 hold {entity id}, kind 9 holds {id,
         * event, target}, and kind 10 holds {weapon, event, step} plus four UUID words.
         */
        final int[] ids;
        /**
         * Not final because read runs before the world time is known; it is set on the client
         * thread just before the effect joins ACTIVE. Both the age in render and the expiry in the
         * tick pass measure from it.
         */
        long start;
        /// Recent positions of the wisp's entity for its trail (newest first,
        /// at most 10).
        final ArrayDeque<class_243> trail = new ArrayDeque<>();

        Fx(final int kind, final int duration, final class_243 from, final class_243 to, final int[] ids) {
            this.kind = kind;
            this.duration = duration;
            this.from = from;
            this.to = to;
            this.ids = ids;
        }
    }

    /**
     * Kept in arrival order, so index 0 is always the oldest effect and is the one the CAP trim
     * removes. It is only changed inside mc.execute, the tick handler and the disconnect handler.
     */
    private static final List<Fx> ACTIVE = new ArrayList<>();

    private static final class_1799 SEED = new class_1799(class_1802.field_8706);
    private static final class_1799 PUMPKIN = new class_1799(class_1802.field_17518);
    private static final class_1799 CARVED = new class_1799(class_1802.field_17519);
    private static final class_1799 LANTERN = new class_1799(class_1802.field_8693);
    /**
     * Created on the first stake burst that draws, not when the class loads.
     */
    private static class_1799 stake;

    private static boolean initialized;
    /**
     * Counts each effect that gets past the age, range and quality checks in render, once per
     * frame. It is read through drawCountForTests.
     */
    private static long draws;

    private HollowHarvestKitFx() {
    }

    public static long drawCountForTests() {
        return draws;
    }

    public static int activeForTests() {
        return ACTIVE.size();
    }

    /// Body fade timings, in seconds.
    public static final double FADE_OUT = 0.4;
    public static final double FADE_IN = 0.5;
    /// Seconds an arrival may go undetected before the fade reveals the body
    /// anyway — bounded, never stuck.
    public static final double ARRIVE_WAIT = 1.2;
    public static final int HOP_TICKS = 10;

    /**
     * start is the world tick of the full storm, and to is the arrival point that bodyAlpha
     * measures the body against.
     */
    private record BodyFade(long start, class_243 to) {
    }

    /**
     * Keyed by entity id. A new full storm for the same id replaces the entry, and the receiver
     * clears ARRIVED for that id so arrival is detected again.
     */
    private static final Map<Integer, BodyFade> BODY_FADES = new HashMap<>();
    /// When FADE_IN actually began, per entity (seconds since the fade started) —
    /// set when the body lands near its arrival point (or the safety valve
    /// fires). Fade-in is clocked from arrival, not from ability activation, so
    /// the body stays invisible for the whole flight.
    private static final Map<Integer, Double> ARRIVED = new HashMap<>();

    /// The faded body's render opacity for this frame: a 0.4 s fade out from
    /// the cast, invisibility until the body has reached its arrival point,
    /// then a 0.5 s fade back in. 1.0 for every untouched entity.
    public static float bodyAlpha(final int entityId, final float tickDelta) {
        // Entities with no fade entry, or frames without a world, stay fully opaque.
        final BodyFade fade = BODY_FADES.get(entityId);
        final class_310 client = class_310.method_1551();
        if (fade == null || client.field_1687 == null) return 1f;
        // Seconds since the storm: world ticks plus the partial tick, divided by 20. A negative t
        // means the world time is now earlier than the start, and the body is drawn opaque.
        // Example: 4 ticks plus 0.5 partial gives 0.225 s, which is inside FADE_OUT, so alpha is 1
        // - 0.225/0.4 ≈ 0.44.
        final double t = (client.field_1687.method_8510() - fade.start() + tickDelta) / 20.0;
        if (t < 0.0) return 1f;
        if (t < FADE_OUT) return (float) (1.0 - t / FADE_OUT);
        Double arrived = ARRIVED.get(entityId);
        if (arrived == null) {
            // Hidden until the body actually reaches its arrival point. The
            // safety valve reveals (still FADE_IN-bounded) after ARRIVE_WAIT if
            // the body never gets there.
            final class_1297 body = client.field_1687.method_8469(entityId);
            // The body counts as arrived within 2.5 blocks of fade.to (a squared distance of
            // 6.25). Until then, and until t reaches ARRIVE_WAIT, it stays invisible; an unloaded
            // body counts as not arrived.
            if ((body == null || !(body.method_19538().method_1025(fade.to()) < 6.25)) && t < ARRIVE_WAIT) return 0f;
            // The arrival moment is stored once, so later frames fade in from it. Example: the
            // body lands at t = 0.9, so alpha is 0.5 at t = 1.15 and 1.0 from t = 1.4. If it never
            // lands, the fade-in starts at 1.2 s and completes at 1.7 s.
            arrived = Math.max(FADE_OUT, t);
            ARRIVED.put(entityId, arrived);
        }
        return (float) class_3532.method_15350((t - arrived) / FADE_IN, 0.0, 1.0);
    }

    /// Entity-object convenience; a null entity is fully opaque.
    public static float bodyAlpha(final class_1297 entity, final float tickDelta) {
        // Delegates to the id form.
        return entity == null ? 1f : bodyAlpha(entity.method_5628(), tickDelta);
    }

    public static int bodyFadesForTests() {
        return BODY_FADES.size();
    }

    /// The body's alpha at the current tick, without partial-tick offset.
    public static float bodyAlphaForTests(final int entityId) {
        // Passing a zero partial tick makes the result depend only on the current world tick.
        return bodyAlpha(entityId, 0f);
    }

    public static void initialize() {
        // Guards against registering the receiver and the event handlers a second time when
        // initialize is called again. HollowHarvestLanternHop is initialized behind the same
        // guard.
        if (initialized) return;
        initialized = true;
        HollowHarvestLanternHop.initialize();
        // Decoding happens inside the receiver. Every change to shared state is queued through
        // mc.execute, so ACTIVE, BODY_FADES and ARRIVED are only touched on the client thread. Any
        // RuntimeException thrown while decoding, such as a bad range or a short buffer, drops the
        // packet.
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestKit.FX, (mc, handler, buf, sender) -> {
            try {
                // Payloads over 600 readable bytes are rejected before anything is read.
                if (buf.readableBytes() > 600) return; // the codec's hard bound
                final Fx fx = read(buf);
                // Bytes left over after decoding mean the payload does not match its kind's
                // layout, so it is dropped. Unknown kinds come back as null.
                if (fx == null || buf.isReadable()) return; // byte-for-byte or dropped
                mc.execute(() -> {
                    // By the time this task runs, the world may be gone or a new connection may
                    // have replaced the one the packet arrived on. In either case the packet is
                    // ignored.
                    if (mc.field_1687 == null || mc.method_1562() != handler) return;
                    // Kind 9 drives the night renderer directly and never joins
                    // [#ACTIVE].
                    if (fx.kind == 9) {
                        // Events 1 and 2 go to menu, and only event 1 passes its decoded position.
                        // Events 0, 3 and 4 go to react together with the decoded target.
                        final int event = fx.ids[1];
                        if (event == 1 || event == 2)
                            HollowHarvestNightRenderer.menu(fx.ids[0], event == 1 ? fx.from : null);
                        else HollowHarvestNightRenderer.react(fx.ids[0], event, fx.ids[2]);
                        return;
                    }
                    // A full storm (mode 0) starts the caster's body fade.
                    if (fx.kind == 2 && fx.ids[1] == 0) {
                        // The fade clock starts from the current world time, and the storm's
                        // destination becomes the arrival point. The storm is still added to
                        // ACTIVE below, so it is drawn as well.
                        BODY_FADES.put(fx.ids[0], new BodyFade(mc.field_1687.method_8510(), fx.to));
                        ARRIVED.remove(fx.ids[0]);
                    }
                    // Kind 10 is forwarded once and never drawn.
                    if (fx.kind == 10) {
                        final int[] i = fx.ids;
                        // Rebuilds the UUID from the four words that read split it into. Each high
                        // word is shifted up 32 bits and each low word is masked with 0xFFFFFFFFL,
                        // so a negative low word does not sign-extend over the high half. Example:
                        // a low word of -1 contributes only 0x00000000FFFFFFFF.
                        HollowHarvestArmoryClient.event(new UUID((long) i[3] << 32 | i[4] & 0xFFFFFFFFL, (long) i[5] << 32 | i[6] & 0xFFFFFFFFL), i[0], i[1], i[2]);
                        return;
                    }
                    // Kind 6 triggers a one-off minion burst as it arrives, then joins ACTIVE and
                    // is drawn as a stake burst.
                    if (fx.kind == 6) HollowHarvestMinionRenderer.burst(fx.from);
                    fx.start = mc.field_1687.method_8510();
                    // The effect is added first and the list trimmed afterwards. Example: the 49th
                    // live effect pushes the size to 49, and index 0, the oldest, is removed.
                    ACTIVE.add(fx);
                    while (ACTIVE.size() > CAP) ACTIVE.remove(0);
                });
            } catch (final RuntimeException ignore) {
                // Malformed — dropped before the world.
            }
        });
        // Forget everything the moment the connection is gone.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, c) -> {
            // Clears all three collections, so nothing from the old connection can draw or fade on
            // the next one.
            ACTIVE.clear();
            BODY_FADES.clear();
            ARRIVED.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no world loaded there is no time base, so all state is cleared here too.
            if (client.field_1687 == null) {
                ACTIVE.clear();
                BODY_FADES.clear();
                ARRIVED.clear();
                return;
            }
            final long now = client.field_1687.method_8510();
            // Expires an effect once it is more than duration ticks old, or when the world time
            // has moved back before its start. Example: a kind 4 effect started at tick 100 with
            // duration 14 is removed at tick 115.
            ACTIVE.removeIf(fx -> now - fx.start > fx.duration || now < fx.start);
            // Body fades end 54 ticks after their start whether or not the body arrived. The
            // matching ARRIVED entry is removed with each one, so the two maps stay in step.
            BODY_FADES.entrySet().removeIf(e -> {
                final boolean done = now - e.getValue().start() > 54.0
                        || now < e.getValue().start();
                if (done) ARRIVED.remove(e.getKey());
                return done;
            });
            // The soul wisp's breadcrumb trail chases the body.
            for (final Fx fx : ACTIVE) {
                // Only wisps (kind 7) keep a trail. A wisp whose entity is not loaded gets no new
                // point, so its trail stops growing until the entity returns.
                if (fx.kind != 7) continue;
                final class_1297 e = client.field_1687.method_8469(fx.ids[0]);
                if (e == null) continue;
                // Each tick samples the entity at 0.55 of its height and puts the point at the
                // front, so the deque runs newest first. Trimming from the back keeps the 10
                // newest points.
                fx.trail.addFirst(e.method_19538().method_1031(0, e.method_17682() * 0.55, 0));
                while (fx.trail.size() > 10) fx.trail.removeLast();
            }
        });
        // Effects are drawn after entities in each world render pass.
        WorldRenderEvents.AFTER_ENTITIES.register(HollowHarvestKitFx::render);
    }

    // ---------------------------------------------------------------- decoding

    private static class_243 vec(final class_2540 buf) {
        // Any NaN or infinite coordinate makes the sum non-finite. Positions beyond 3.0e7
        // horizontally or 4096 vertically are also rejected. The exception ends in the receiver's
        // catch, so the whole packet is dropped.
        final double x = buf.readDouble();
        final double y = buf.readDouble();
        final double z = buf.readDouble();
        if (!Double.isFinite(x + y + z) || Math.abs(x) > 3.0e7 || Math.abs(z) > 3.0e7 || Math.abs(y) > 4096)
            throw new IllegalArgumentException("bad position");
        return new class_243(x, y, z);
    }

    private static int[] ids(final class_2540 buf) {
        // A count outside 0..10 throws, which drops the packet. This bounds the array that is
        // allocated.
        final int n = buf.method_10816();
        // Target ids are looked up in the local world at render time, so a bad
        // id simply draws nothing.
        if (n < 0 || n > 10) throw new IllegalArgumentException("too many");
        final int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = buf.method_10816();
        return out;
    }

    private static Fx read(final class_2540 buf) {
        // One unsigned kind byte, then a fixed layout for that kind. Durations come from clamped
        // fields or from constants, so a packet cannot keep an effect alive indefinitely.
        final int kind = buf.readUnsignedByte();
        return switch (kind) {
            case 1 -> {
                final class_243 from = vec(buf);
                final class_243 to = vec(buf);
                final int flight = Math.max(1, Math.min(40, buf.method_10816()));
                final int grow = Math.max(1, Math.min(20, buf.method_10816()));
                // Example: flight 50 and grow 0 clamp to 40 and 1, giving a duration of 43 ticks.
                // seedToss spends the first 40 ticks in flight and the next tick growing.
                yield new Fx(kind, flight + grow + 2, from, to, new int[]{flight, grow});
            }
            case 2 -> {
                final class_243 from = vec(buf);
                final class_243 to = vec(buf);
                final int id = buf.method_10816();
                // The mode byte is optional; absent means 0 (the full storm).
                final int mode = buf.isReadable() ? buf.readUnsignedByte() : 0;
                // Only modes 0 and 1 are accepted.
                if (mode > 1) throw new IllegalArgumentException("mode");
                // Mode 1 is a short hop, mode 0 the full storm.
                yield new Fx(kind, mode == 1 ? 14 : 24, from, to, new int[]{id, mode});
            }
            case 3 -> {
                final class_243 from = vec(buf);
                final int[] targets = ids(buf);
                // Ticks are clamped to 1..60 and the duration is ticks + 4. patch swells over
                // duration - 4, which is exactly these ticks, and then holds for the last 4.
                final int ticks = Math.max(1, Math.min(60, buf.method_10816()));
                yield new Fx(kind, ticks + 4, from, from, targets);
            }
            case 4 -> {
                final class_243 from = vec(buf);
                // Targets use the same bounded list as kind 3.
                yield new Fx(kind, 14, from, from, ids(buf));
            }
            case 5 -> {
                final class_243 from = vec(buf);
                // Carries a single entity id, which jaw lunges toward.
                yield new Fx(kind, 12, from, from, new int[]{buf.method_10816()});
            }
            case 6 -> {
                final class_243 from = vec(buf);
                yield new Fx(kind, 14, from, from, new int[0]);
            }
            case 7 -> {
                final int id = buf.method_10816();
                // Unlike the other kinds, the entity id and tick count come before the position.
                // The lifetime is clamped to 1..80 ticks.
                final int ticks = Math.max(1, Math.min(80, buf.method_10816()));
                final class_243 from = vec(buf);
                yield new Fx(kind, ticks, from, from, new int[]{id});
            }
            case 8 -> {
                final class_243 from = vec(buf);
                // The fixed 32 ticks match the last mote in motes, which starts at age 12 and
                // takes 20 ticks.
                yield new Fx(kind, 32, from, from, new int[]{buf.method_10816()});
            }
            case 9 -> {
                final int id = buf.method_10816();
                final int event = buf.readUnsignedByte();
                // Events above 4 are rejected.
                if (event > 4) throw new IllegalArgumentException("event");
                // Only event 1 carries a position; every other event uses class_243.field_1353.
                final class_243 from = event == 1 ? vec(buf) : class_243.field_1353;
                // Only events 0 and 3 carry a target, and it is sent one higher than its value: 0
                // decodes to -1 and 5 decodes to 4. Other events use -1.
                final int target = event == 0 || event == 3 ? buf.method_10816() - 1 : -1;
                // A duration is stored, but kind 9 is routed by the receiver and never joins
                // ACTIVE.
                yield new Fx(kind, 1, from, from, new int[]{id, event, target});
            }
            case 10 -> {
                final UUID armory = buf.method_10790();
                final int weapon = buf.readUnsignedByte();
                final int event = buf.readUnsignedByte();
                final int step = buf.readUnsignedByte();
                // The accepted ranges are weapon 0..5, event 0..3 and step 0..3.
                if (weapon > 5 || event > 3 || step > 3) throw new IllegalArgumentException("armory");
                final long m = armory.getMostSignificantBits();
                final long l = armory.getLeastSignificantBits();
                // The UUID is split into four 32-bit words, most significant first, which the
                // receiver puts back together.
                yield new Fx(kind, 1, class_243.field_1353, class_243.field_1353, new int[]{weapon, event, step, (int) (m >>> 32), (int) m, (int) (l >>> 32), (int) l});
            }
            // Unknown kinds return null, and the receiver drops them.
            default -> null; // unknown kinds are dropped
        };
    }

    // --------------------------------------------------------------- rendering

    private static void render(final WorldRenderContext ctx) {
        // Skips the frame when there is no world, no effect or no matrix stack or consumers to
        // draw with.
        final class_310 client = class_310.method_1551();
        if (client.field_1687 == null || ACTIVE.isEmpty() || ctx.matrixStack() == null || ctx.consumers() == null) return;
        final int quality = Performance.effects();
        final class_243 cam = ctx.camera().method_19326();
        final float tickDelta = ctx.tickDelta();
        final Quaternionf camRot = ctx.camera().method_23767();
        // The camera's right and up axes come from rotating unit vectors by the camera rotation.
        // Every billboard, face and strip spans its quads along them so they face the viewer.
        final Vector3f right = new Vector3f(1, 0, 0).rotate(camRot);
        final Vector3f up = new Vector3f(0, 1, 0).rotate(camRot);
        // Iterates over a copy of ACTIVE, so the drawing loop works on a fixed list for this
        // frame.
        for (final Fx fx : List.copyOf(ACTIVE)) {
            // Age in ticks, including the partial tick. The check below skips an effect whose age
            // is outside 0..duration, which can happen between ticks.
            final double age = client.field_1687.method_8510() - fx.start + tickDelta;
            if (age < 0 || age > fx.duration) continue;
            // Both squared distances must exceed 48², so an effect whose two ends straddle the
            // range still draws.
            if (fx.from.method_1025(cam) > RANGE * RANGE && fx.to.method_1025(cam) > RANGE * RANGE)
                continue;
            // At the lowest setting only the wisp and the patch still draw.
            if (quality == 0 && fx.kind != 7 && fx.kind != 3) continue;
            switch (fx.kind) {
                case 1 -> seedToss(client, ctx, fx, age, cam, right, up);
                case 2 -> seedStorm(client, ctx, fx, age, cam, right, up, quality);
                case 3 -> patch(client, ctx, fx, age, cam, quality);
                case 4 -> faces(client, ctx, fx, age, cam, right, up);
                case 5 -> jaw(client, ctx, fx, age, cam);
                case 6 -> stakeBurst(client, ctx, fx, age, cam, quality);
                case 7 -> wisp(client, ctx, fx, age, cam, right, up, tickDelta);
                case 8 -> motes(client, ctx, fx, age, cam, right, up, tickDelta);
                default -> {
                }
            }
            // Also counts effects whose drawer returned early, such as a wisp whose entity is
            // missing.
            draws++;
        }
    }

    private static double ease(final double t) {
        // The input is clamped to 0..1 and eased out quadratically: 0.5 becomes 0.75 and 1 stays
        // 1.
        final double c = class_3532.method_15350(t, 0.0, 1.0);
        return 1.0 - (1.0 - c) * (1.0 - c);
    }

    /// A parabola from `from` to `to` peaking `height` above the straight line.
    private static class_243 arc(final class_243 from, final class_243 to, final double t, final double height) {
        // The bump 4·h·t·(1−t) is 0 at both ends and reaches h at t = 0.5. Example: with h = 2 and
        // t = 0.25, the point sits 1.5 above the straight line.
        return from.method_35590(to, t).method_1031(0, 4.0 * height * t * (1 - t), 0);
    }

    /// The seed toss: a seed flies along a parabola to the landing point, then a
    /// vine rises there and a pumpkin swells, carved once nearly ripe.
    private static void seedToss(final class_310 client, final WorldRenderContext ctx,
                                 final Fx fx, final double age, final class_243 cam,
                                 final Vector3f right, final Vector3f up) {
        final int flight = fx.ids[0];
        final int grow = fx.ids[1];
        // The arc height grows with distance and is capped at 3. Example: 10 blocks gives 0.6 +
        // 1.8 = 2.4.
        final double height = Math.min(3.0, 0.6 + fx.from.method_1022(fx.to) * 0.18);
        if (age < flight) {
            final double t = age / flight;
            final class_243 at = arc(fx.from, fx.to, t, height);
            // A short trail of the seed's recent arc positions.
            final List<class_243> trail = new ArrayList<>();
            // Seven samples, oldest first, stepping back 0.035 progress each and clamped at the
            // start. strip widens and brightens toward the last sample, which is the seed.
            for (int j = 6; j >= 0; j--)
                trail.add(arc(fx.from, fx.to, Math.max(0, t - j * 0.035), height).method_1020(cam));
            strip(ctx.consumers().getBuffer(class_1921.method_23593()),
                    ctx.matrixStack().method_23760().method_23761(), trail, 0.05f, 0xB8FF6A, 150);
            // The seed spins 40 degrees per tick and is drawn with a fixed light value instead of
            // the world light.
            item(client, ctx, SEED, at.method_1020(cam), 0.45f, (float) age * 40f, 0xF000F0);
            return;
        }
        // Growth eases from 0 to 1 over the grow ticks that follow the flight.
        final double g = ease((age - flight) / grow);
        final class_243 base = fx.to;
        vine(ctx, base.method_1020(cam), g, age);
        // The light is sampled at the block 0.5 above the landing point, so the pumpkin matches
        // its surroundings.
        final int light = class_761.method_23794(
                client.field_1687, class_2338.method_49638(base.method_1031(0, 0.5, 0)));
        // Swelling pumpkin, carved face once nearly ripe.
        item(client, ctx, g < 0.75 ? PUMPKIN : CARVED, base.method_1031(0, 0.5 * g, 0).method_1020(cam),
                (float) (0.15 + 0.85 * g), 0f, light);
    }

    private static void vine(final WorldRenderContext ctx, final class_243 base, final double grown, final double age) {
        // Three strands spaced 120 degrees apart turn slowly with age. Each strand has 9 points
        // that rise to 0.9·grown, twist 3.2 radians per unit of height, and narrow from radius
        // 0.42 to 0.42 − 0.18·grown.
        final class_4588 buf = ctx.consumers().getBuffer(class_1921.method_49042());
        final Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        for (int s = 0; s < 3; s++) {
            final List<class_243> pts = new ArrayList<>();
            final double baseAngle = s * Math.PI * 2.0 / 3 + age * 0.02;
            for (int i = 0; i <= 8; i++) {
                final double f = i / 8.0 * grown;
                final double angle = baseAngle + f * 3.2;
                final double r = 0.42 - 0.18 * f;
                pts.add(base.method_1031(Math.cos(angle) * r, f * 0.9, Math.sin(angle) * r));
            }
            if (pts.size() > 1) strip(buf, m, pts, 0.045f, 0x3D7A22, 235);
        }
    }

    /// The position along a hop's arc at progress `u`.
    public static class_243 hopArc(final class_243 from, final class_243 to, final double u) {
        // Uses the same parabola as the seed toss, with the height given by hopHeight.
        return arc(from, to, u, hopHeight(from, to));
    }

    /// A hop arc's height: 0.5 plus a share of the distance, at most 2.5.
    public static double hopHeight(final class_243 from, final class_243 to) {
        // Example: 10 blocks gives 0.5 + 0.8 = 1.3, and 30 blocks reaches the 2.5 cap.
        return Math.min(2.5, 0.5 + from.method_1022(to) * 0.08);
    }

    private static void seedStorm(final class_310 client, final WorldRenderContext ctx,
                                  final Fx fx, final double age, final class_243 cam,
                                  final Vector3f right, final Vector3f up, final int quality) {
        // Mode 1 draws the shorter hop trail instead of the storm.
        if (fx.ids[1] == 1) {
            hopTrail(ctx, fx, age, cam, right, up, quality);
            return;
        }
        // Twenty-six particles are used at quality 2 or higher, and 14 otherwise.
        final int count = quality >= 2 ? 26 : 14;
        final double t = age / 22.0;
        final double height = 1.4 + fx.from.method_1022(fx.to) * 0.07;
        final class_4588 q = ctx.consumers().getBuffer(class_1921.method_49042());
        final Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        for (int i = 0; i < count; i++) {
            // Particle i starts once 1.45·t passes its lag, and its progress u then runs to 1.
            // With 26 particles the last lag is about 0.433, so it lands when t ≈ 0.988, around
            // age 21.7, which is inside the 24-tick duration.
            final double lag = i / (double) count * 0.45;          // staggered ripple
            final double u = class_3532.method_15350(t * 1.45 - lag, 0, 1);
            if (u <= 0 || u >= 1) continue;
            final double spin = age * 0.35 + i * 2.4;
            // The spread is sin(π·u), so it is 0 at both ends and the particles leave from a point
            // and land on a point.
            final double r = 0.45 * Math.sin(Math.PI * u);
            // The arc is raised 1 block above both ends. Every third particle is larger and uses
            // the other color.
            final class_243 at = arc(fx.from.method_1031(0, 1, 0), fx.to.method_1031(0, 1, 0), u, height)
                    .method_1031(Math.cos(spin) * r, Math.sin(spin * 1.3) * r * 0.6, Math.sin(spin) * r);
            billboard(q, m, at.method_1020(cam), right, up, i % 3 == 0 ? 0.085f : 0.06f,
                    i % 3 == 0 ? 0x6FBF3A : 0xE8D9A0, 230);
        }
        // A swirl around the start point first, then around the end point.
        swirl(q, m, fx.from.method_1020(cam), right, up, age / 9.0, quality);
        // The start swirl plays over ages 0..9 and the end swirl over ages 12..22. swirl draws
        // nothing outside its 0..1 window.
        swirl(q, m, fx.to.method_1020(cam), right, up, (age - 12.0) / 10.0, quality);
    }

    private static void hopTrail(final WorldRenderContext ctx, final Fx fx, final double age,
                                 final class_243 cam, final Vector3f right, final Vector3f up, final int quality) {
        // Eighteen particles are used at quality 2 or higher, and 9 otherwise.
        final int count = quality >= 2 ? 18 : 9;
        final double t = age / 10.0;
        final class_4588 q = ctx.consumers().getBuffer(class_1921.method_49042());
        final Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        for (int i = 0; i < count; i++) {
            final double lag = i / (double) count * 0.5;
            // The +0.1 offset puts the first particle 10% along the arc at age 0. The last
            // particle finishes by about age 10.
            final double u = class_3532.method_15350(t * 1.3 - lag + 0.1, 0, 1);
            if (u <= 0 || u >= 1) continue;
            final double spin = age * 0.5 + i * 2.4;
            final double r = 0.32 * Math.sin(Math.PI * u);
            final class_243 at = hopArc(fx.from, fx.to, u)
                    .method_1031(Math.cos(spin) * r, Math.sin(spin * 1.3) * r * 0.6, Math.sin(spin) * r)
                    .method_1020(cam);
            // The point is already camera-relative, so its squared length is its distance from the
            // camera. Particles within 0.35 blocks are skipped.
            if (at.method_1027() < 0.35 * 0.35) continue;        // never right at the camera
            billboard(q, m, at, right, up, i % 3 == 0 ? 0.07f : 0.05f,
                    i % 3 == 0 ? 0x6FBF3A : 0xE8D9A0, 230);
        }
        // Landing: a small puff spreading out around the end point.
        final double p = (age - 8.0) / 6.0;
        // The puff plays over ages 8..14, ending with the hop's 14-tick duration. It spreads to
        // radius 0.5, rises from 0.2 to 0.5 and fades from alpha 220 to 0.
        if (p > 0 && p < 1) {
            final int n = quality >= 2 ? 8 : 4;
            for (int i = 0; i < n; i++) {
                final double angle = i * Math.PI * 2.0 / n + p * 3.0;
                final class_243 at = fx.to.method_1031(Math.cos(angle) * 0.5 * p, 0.2 + 0.3 * p, Math.sin(angle) * 0.5 * p)
                        .method_1020(cam);
                if (at.method_1027() > 0.35 * 0.35)
                    billboard(q, m, at,
                            right, up, 0.05f, i % 2 == 0 ? 0x6FBF3A : 0xE8D9A0, (int) (220 * (1 - p)));
            }
        }
    }

    private static void swirl(final class_4588 q, final Matrix4f m, final class_243 feet,
                              final Vector3f right, final Vector3f up, final double t, final int quality) {
        if (t <= 0 || t >= 1) return;
        // Twelve particles are used at quality 2 or higher, and 6 otherwise.
        final int n = quality >= 2 ? 12 : 6;
        for (int i = 0; i < n; i++) {
            final double angle = i * Math.PI * 2.0 / n + t * 7.0;
            // Offsetting each particle's phase by i·0.37 (mod 1) spreads their heights over
            // 0.1..1.9, and each particle climbs as t advances.
            final double y = 0.1 + 1.8 * ((i * 0.37 + t) % 1.0);
            // The radius shrinks from 0.55 to 0.33, and the alpha fades from 230 to 0 over the
            // window.
            final double r = 0.55 * (1 - 0.4 * t);
            billboard(q, m, feet.method_1031(Math.cos(angle) * r, y, Math.sin(angle) * r),
                    right, up, 0.07f, i % 2 == 0 ? 0x6FBF3A : 0xE8D9A0, (int) (230 * (1 - t)));
        }
    }

    /// The patch: a vine from the patch to each living target and a pumpkin
    /// swelling at its feet.
    private static void patch(final class_310 client, final WorldRenderContext ctx,
                              final Fx fx, final double age, final class_243 cam, final int quality) {
        // The runner reaches full length after 6 ticks, while the pumpkin swells over the whole
        // sent tick count.
        final double grow = class_3532.method_15350(age / 6.0, 0, 1);
        final double swell = ease(age / (fx.duration - 4.0));
        final Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        for (final int id : fx.ids) {
            final class_1297 e = client.field_1687.method_8469(id);
            // Targets that are missing or not alive are skipped each frame, so their pumpkin
            // vanishes.
            if (e == null || !e.method_5805()) continue;
            final class_243 feet = e.method_30950(ctx.tickDelta());
            if (quality > 0) {
                final class_4588 buf = ctx.consumers().getBuffer(class_1921.method_49042());
                // The runner stitches outwards: a vine strand that follows the
                // target as it grows, gently swaying sideways.
                final List<class_243> pts = new ArrayList<>();
                // The runner starts 0.45 below the effect origin and ends just above the target's
                // interpolated feet.
                final class_243 from = fx.from.method_1031(0, -0.45, 0);
                for (int i = 0; i <= 10; i++) {
                    final double frac = i / 10.0 * grow;
                    class_243 p = from.method_35590(feet.method_1031(0, 0.05, 0), frac);
                    // The sway is largest near the origin and falls to 0 at the target end.
                    final double wave = Math.sin(frac * 12 + age * 0.3) * 0.12 * (1 - frac);
                    // Crossing the direction to the target with the vertical gives a horizontal
                    // sideways axis. When the target is straight above or below, that axis is near
                    // zero and the sway is skipped.
                    final class_243 side = feet.method_1020(from).method_1036(new class_243(0, 1, 0));
                    if (side.method_1027() > 0.0001) p = p.method_1019(side.method_1029().method_1021(wave));
                    pts.add(p.method_1020(cam));
                }
                strip(buf, m, pts, 0.06f, 0x356E1C, 235);
                vine(ctx, feet.method_1020(cam), grow * 0.6, age);
            }
            // A pumpkin swelling at the target's feet.
            final int light = class_761.method_23794(
                    client.field_1687, class_2338.method_49638(feet.method_1031(0, 0.3, 0)));
            // The pumpkin scale runs from 0.15 to 0.55 and the wobble grows with the swell. The
            // pumpkin is still drawn at quality 0, where the runner and vine are left out.
            final float scale = (float) (0.15 + 0.4 * swell);
            item(client, ctx, PUMPKIN, feet.method_1031(0, scale * 0.5, 0).method_1020(cam),
                    scale, (float) Math.sin(age * 0.8) * 6f * (float) swell, light);
        }
    }

    /// The faces: carved faces flying from the origin to each target.
    private static void faces(final class_310 client, final WorldRenderContext ctx,
                              final Fx fx, final double age, final class_243 cam,
                              final Vector3f right, final Vector3f up) {
        // Both faces come from atlas 0, divided into 8 tiles across; tile 0 and tile 6 are the
        // ones drawn here.
        final class_2960 atlas = HollowHarvestNightRenderer.faceAtlas(0);
        final class_4588 buf = ctx.consumers().getBuffer(class_1921.method_23580(atlas));
        final Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        for (int k = 0; k < fx.ids.length; k++) {
            final class_1297 e = client.field_1687.method_8469(fx.ids[k]);
            if (e == null) continue;
            // Each later target starts 0.6 ticks after the one before. Its face eases in over 10
            // ticks toward a point 0.75 of the way up its body, hopping up to 0.8 at mid-flight.
            final double u = ease((age - k * 0.6) / 10.0);
            if (u <= 0) continue;
            final class_243 to = e.method_30950(ctx.tickDelta()).method_1031(0, e.method_17682() * 0.75, 0);
            final class_243 at = fx.from.method_35590(to, u).method_1031(0, Math.sin(u * Math.PI) * 0.8, 0).method_1020(cam);
            final float size = (float) (0.55 - 0.2 * u);
            // The alpha fades over the last 3 ticks. Example: with a duration of 14 at age 12.5,
            // the alpha is 200 × 0.5 = 100, and the back tile gets 75.
            final int a = (int) (200 * Math.min(1.0, (fx.duration - age) / 3.0));
            // Tile 0 at three-quarter alpha first, then the face tile over it.
            face(buf, m, at, right, up, size, 0, a * 3 / 4);
            face(buf, m, at, right, up, size, 6, a);
        }
    }

    private static void face(final class_4588 buf, final Matrix4f m, final class_243 at,
                             final Vector3f right, final Vector3f up, final float size,
                             final int tile, final int a) {
        final float u0 = tile / 8f;
        final float u1 = (tile + 1) / 8f;
        // Each corner holds its offset and texture coordinates. The left corners use u1, so the
        // tile is mirrored horizontally on the camera-facing quad.
        final float[][] t = {{-1, -1, u1, 1}, {1, -1, u0, 1}, {1, 1, u0, 0}, {-1, 1, u1, 0}};
        // Each quad is emitted twice in opposite winding, so it is visible from both sides.
        for (int side = 0; side < 2; side++)
            for (int i = 0; i < 4; i++) {
                final float[] c = t[side == 0 ? i : 3 - i];
                final float x = c[0] * size;
                final float y = c[1] * size;
                buf.method_22918(m, (float) at.field_1352 + right.x() * x + up.x() * y,
                                (float) at.field_1351 + right.y() * x + up.y() * y,
                                (float) at.field_1350 + right.z() * x + up.z() * y)
                        .method_1336(255, 255, 255, Math.max(0, Math.min(255, a)))
                        .method_22913(c[2], c[3]).method_22922(class_4608.field_21444)
                        .method_22916(0xF000F0).method_22914(0f, 1f, 0f).method_1344();
            }
    }

    /// The jaw: a lantern lunging at the target and snapping.
    private static void jaw(final class_310 client, final WorldRenderContext ctx,
                            final Fx fx, final double age, final class_243 cam) {
        final class_1297 target = client.field_1687.method_8469(fx.ids[0]);
        // Without a loaded target, the lantern lunges toward its own origin.
        final class_243 to = target == null ? fx.from
                : target.method_30950(ctx.tickDelta()).method_1031(0, target.method_17682() * 0.5, 0);
        // The lunge covers 85% of the distance over 5 ticks. The scale is 1 until tick 5, 1.25
        // during ticks 5..7, then shrinks to 0 by tick 12, the end of the effect.
        final double lunge = ease(age / 5.0);
        final class_243 at = fx.from.method_35590(to, lunge * 0.85).method_1031(0, Math.sin(lunge * Math.PI) * 0.4, 0);
        final float snap = age < 5 ? 1f : age < 7 ? 1.25f : (float) Math.max(0, 1 - (age - 7) / 5.0);
        // Face the mouth at the target: yaw toward it, snap the pitch open.
        final class_243 dir = to.method_1020(fx.from);
        // The yaw comes from atan2(dx, dz) toward the target. The 180 degrees added below turns
        // the model to face it.
        final float yaw = (float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350));
        final class_4587 mat = ctx.matrixStack();
        // push and pop are paired in try/finally, so the shared matrix stack is restored even if
        // item rendering throws.
        mat.method_22903();
        try {
            final class_243 rel = at.method_1020(cam);
            mat.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
            mat.method_22907(class_7833.field_40716.rotationDegrees(yaw + 180));
            mat.method_22907(class_7833.field_40714.rotationDegrees(age < 5 ? -25f : 10f)); // open → snap shut
            final float s = 0.7f * snap;
            mat.method_22905(s, s, s);
            client.method_1480().method_23178(LANTERN, class_811.field_4315,
                    0xF000F0, class_4608.field_21444, mat, ctx.consumers(),
                    client.field_1687, 0);
        } finally {
            mat.method_22909();
        }
    }

    /// The stake burst: ten stakes fanning out with a ring on the ground.
    private static void stakeBurst(final class_310 client, final WorldRenderContext ctx,
                                   final Fx fx, final double age, final class_243 cam, final int quality) {
        if (stake == null) stake = new class_1799(HollowHarvestStakeItem.STAKE);
        // The ten stakes sit 36 degrees apart and fly out to radius 5 over 10 ticks, rising up to
        // 0.5 at mid-flight.
        final double u = ease(age / 10.0);
        final class_4587 mat = ctx.matrixStack();
        for (int i = 0; i < 10; i++) {
            final double angle = i * Math.PI / 5.0;
            final class_243 at = fx.from.method_1031(Math.cos(angle) * 5.0 * u, -0.4 + Math.sin(u * Math.PI) * 0.5,
                    Math.sin(angle) * 5.0 * u).method_1020(cam);
            mat.method_22903();
            try {
                mat.method_22904(at.field_1352, at.field_1351, at.field_1350);
                // Each stake turns to point along its own direction and is then tipped 90 degrees
                // so it lies outward.
                mat.method_22907(class_7833.field_40716.rotation((float) (Math.PI / 2 - angle)));
                mat.method_22907(class_7833.field_40714.rotationDegrees(90));
                mat.method_22905(0.5f, 0.5f, 0.5f);
                client.method_1480().method_23178(stake,
                        class_811.field_4315,
                        0xF000F0, class_4608.field_21444, mat, ctx.consumers(),
                        client.field_1687, 0);
            } finally {
                mat.method_22909();
            }
        }
        // The ground ring sits 0.9 below the origin with a fixed width of 0.25 and fades over the
        // duration. It is left out at quality 0.
        if (quality > 0)
            ring(ctx.consumers().getBuffer(class_1921.method_23593()),
                    mat.method_23760().method_23761(), fx.from.method_1031(0, -0.9, 0).method_1020(cam),
                    (float) (5.0 * u), (float) (5.0 * u) + 0.25f, 0x9BEE35, (int) (200 * (1 - age / fx.duration)));
    }

    /// A flat ring between radii r0 and r1, brighter on the outer edge.
    private static void ring(final class_4588 buf, final Matrix4f m, final class_243 c,
                             final float r0, final float r1, final int rgb, final int a) {
        // Nothing is drawn when the ring is fully transparent or has no outer radius.
        if (a <= 0 || r1 <= 0) return;
        final int steps = 32;
        for (int i = 0; i < steps; i++) {
            final double a0 = i * Math.PI * 2.0 / steps;
            final double a1 = (i + 1) * Math.PI * 2.0 / steps;
            final class_243[] q = {
                    c.method_1031(Math.cos(a0) * r0, 0, Math.sin(a0) * r0),
                    c.method_1031(Math.cos(a1) * r0, 0, Math.sin(a1) * r0),
                    c.method_1031(Math.cos(a1) * r1, 0, Math.sin(a1) * r1),
                    c.method_1031(Math.cos(a0) * r1, 0, Math.sin(a0) * r1)};
            // The inner edge gets a third of the alpha and the outer edge the full alpha.
            final int[] aa = {a / 3, a / 3, a, a};
            for (int side = 0; side < 2; side++)
                for (int v = 0; v < 4; v++) {
                    final int k = side == 0 ? v : 3 - v;
                    vertex(buf, m, q[k], rgb, aa[k]);
                }
        }
    }

    /// The soul wisp: a glow on a living entity, with the chase trail behind.
    private static void wisp(final class_310 client, final WorldRenderContext ctx,
                             final Fx fx, final double age, final class_243 cam,
                             final Vector3f right, final Vector3f up, final float delta) {
        // The glow follows the entity's interpolated position at 0.55 of its height. Nothing is
        // drawn while the entity is missing or not alive.
        final class_1297 shade = client.field_1687.method_8469(fx.ids[0]);
        if (shade == null || !shade.method_5805()) return;
        // Not drawn in first person on the camera's own entity.
        if (shade == client.method_1560() && client.field_1690.method_31044().method_31034()) return;
        final class_243 core = shade.method_30950(delta).method_1031(0, shade.method_17682() * 0.55, 0);
        final class_4588 q = ctx.consumers().getBuffer(class_1921.method_23593());
        final Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        // The trail: a ribbon along the body's recent positions, oldest first.
        if (fx.trail.size() > 1) {
            final List<class_243> pts = new ArrayList<>();
            // The tick pass stores the trail newest first, so it is reversed here. The live core
            // is added last, so the ribbon ends at the glow, where strip makes it widest and
            // brightest.
            final List<class_243> reversed = new ArrayList<>(fx.trail);
            Collections.reverse(reversed);
            for (final class_243 p : reversed) pts.add(p.method_1020(cam));
            pts.add(core.method_1020(cam));
            strip(q, m, pts, 0.22f, 0x4FE07A, 140);
        }
        // The wisp itself: three nested flickering camera-facing quads.
        final float flicker = 1f + 0.12f * (float) Math.sin(age * 1.7) + 0.06f * (float) Math.sin(age * 3.1);
        billboard(q, m, core.method_1020(cam), right, up, 0.7f * flicker, 0x1F8A3C, 110);
        billboard(q, m, core.method_1031(0, 0.08, 0).method_1020(cam), right, up, 0.42f * flicker, 0x7FFF5A, 190);
        billboard(q, m, core.method_1031(0, 0.12, 0).method_1020(cam), right, up, 0.20f * flicker, 0xE4FFD8, 240);
    }

    /// Motes drifting from the origin to the owner entity.
    private static void motes(final class_310 client, final WorldRenderContext ctx,
                              final Fx fx, final double age, final class_243 cam,
                              final Vector3f right, final Vector3f up, final float delta) {
        final class_1297 owner = client.field_1687.method_8469(fx.ids[0]);
        if (owner == null) return;
        final class_243 to = owner.method_30950(delta).method_1031(0, owner.method_17682() * 0.6, 0);
        final class_4588 q = ctx.consumers().getBuffer(class_1921.method_23593());
        final Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        // Four motes each take 20 ticks, staggered by 4 ticks.
        for (int i = 0; i < 4; i++) {
            final double u = ease((age - i * 4) / 20.0);
            if (u <= 0 || u >= 1) continue;
            // The sideways wobble shrinks to 0 as a mote arrives, and the vertical bump peaks at
            // 0.5 halfway.
            final class_243 at = fx.from.method_35590(to, u)
                    .method_1031(Math.sin(age * 0.3 + i * 1.7) * 0.25 * (1 - u), Math.sin(u * Math.PI) * 0.5,
                            Math.cos(age * 0.3 + i * 1.7) * 0.25 * (1 - u));
            // The alpha falls from 230 to 115 along the way.
            billboard(q, m, at.method_1020(cam), right, up, 0.09f, 0xFF7A2E, (int) (230 * (1 - u * 0.5)));
        }
    }

    // ----------------------------------------------------------------- helpers

    private static void item(final class_310 client, final WorldRenderContext ctx,
                             final class_1799 stack, final class_243 at, final float scale,
                             final float spin, final int light) {
        final class_4587 mat = ctx.matrixStack();
        // Translate, optional spin, uniform scale, draw and pop, all on the shared matrix stack.
        // The finally block restores it for later effects.
        mat.method_22903();
        try {
            mat.method_22904(at.field_1352, at.field_1351, at.field_1350);
            if (spin != 0) mat.method_22907(class_7833.field_40716.rotationDegrees(spin));
            mat.method_22905(scale, scale, scale);
            client.method_1480().method_23178(stack, class_811.field_4315,
                    light, class_4608.field_21444, mat, ctx.consumers(), client.field_1687, 0);
        } finally {
            mat.method_22909();
        }
    }

    /// A camera-facing quad, drawn from both sides.
    private static void billboard(final class_4588 buf, final Matrix4f m, final class_243 at,
                                  final Vector3f right, final Vector3f up, final float size, final int rgb, final int a) {
        // Skips fully transparent quads. Alpha above 255 is clamped.
        if (a <= 0) return;
        // Corners sit at ±size along the camera's right and up axes. Each quad is emitted twice in
        // opposite winding.
        final float[][] c = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int side = 0; side < 2; side++)
            for (int i = 0; i < 4; i++) {
                final float[] p = c[side == 0 ? i : 3 - i];
                final float x = p[0] * size;
                final float y = p[1] * size;
                buf.method_22918(m, (float) at.field_1352 + right.x() * x + up.x() * y,
                                (float) at.field_1351 + right.y() * x + up.y() * y,
                                (float) at.field_1350 + right.z() * x + up.z() * y)
                        .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.min(255, a)).method_1344();
            }
    }

    /// A ribbon through the points (already camera-relative), facing the camera
    /// per segment, widening and brightening toward the last point.
    private static void strip(final class_4588 buf, final Matrix4f m, final List<class_243> pts,
                              final float width, final int rgb, final int a) {
        final int n = pts.size();
        // A ribbon needs at least two points and some alpha.
        if (n < 2 || a <= 0) return;
        final class_243[] side = new class_243[n];
        for (int i = 0; i < n; i++) {
            // The direction at each point is taken from its neighbors, with the ends using
            // themselves. Crossing it with the camera-relative position gives a width axis that
            // faces the camera.
            final class_243 dir = pts.get(Math.min(n - 1, i + 1)).method_1020(pts.get(Math.max(0, i - 1)));
            final class_243 s = dir.method_1036(pts.get(i)).method_1029();
            // The width tapers from 35% at the first point to 100% at the last. If normalizing
            // gives a non-finite x, the point gets class_243.field_1353 as its offset.
            side[i] = Double.isFinite(s.field_1352) ? s.method_1021(width * (0.35 + 0.65 * i / (n - 1f))) : class_243.field_1353;
        }
        for (int i = 1; i < n; i++) {
            // Alpha ramps from 0 at the first point to a at the last. Example: with 7 points and a
            // = 150, the first segment runs from 0 to 25.
            final int aLo = (int) (a * (i - 1) / (n - 1f));
            final int aHi = (int) (a * i / (n - 1f));
            final class_243 lo = pts.get(i - 1);
            final class_243 hi = pts.get(i);
            final class_243[] q = {lo.method_1020(side[i - 1]), hi.method_1020(side[i]), hi.method_1019(side[i]), lo.method_1019(side[i - 1])};
            final int[] aa = {aLo, aHi, aHi, aLo};
            // Each segment quad is emitted twice in opposite winding, so it shows from both sides.
            for (int s2 = 0; s2 < 2; s2++)
                for (int v = 0; v < 4; v++) {
                    final int k = s2 == 0 ? v : 3 - v;
                    vertex(buf, m, q[k], rgb, aa[k]);
                }
        }
    }

    private static void vertex(final class_4588 buf, final Matrix4f m, final class_243 v, final int rgb, final int a) {
        // Alpha is clamped to 0..255, and the color is split from 0xRRGGBB into its channels.
        buf.method_22918(m, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.max(0, Math.min(255, a)))
                .method_1344();
    }
}
