/*
 * Computes a floating pose for players on the client. It produces a lift with bobbing, a lean
 * driven by a spring from smoothed horizontal velocity and acceleration, and leg, arm and cape
 * angles. frame is called per render with a partial tick and advances a State stored in STATES by
 * entity id. It returns that State while the effect is active or fading, and State.apply then
 * shifts and tilts the matrices. lift, armsBefore and pose read the state through recent, which
 * ignores states more than FRESH seconds old. Who floats depends on the OFF and DAY id sets from
 * receive and on HollowHarvestNightRenderer.transformed.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestSteps;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class HollowHarvestHover {
    /**
     * Lift is in blocks per unit of h. LIFT is blended toward SNEAK_LIFT as sneak goes from 0 to
     * 1.
     */
    public static final double LIFT = 0.25;
    public static final double SNEAK_LIFT = 0.08;
    public static final double CROUCH_OFFSET = 0.125;
    public static final double BOB_IDLE = 0.04;
    public static final double BOB_MOVE = 0.065;
    public static final double PERIOD_IDLE = 2.0;
    public static final double PERIOD_MOVE = 1.15;
    /**
     * Other players only start floating within 48 blocks, checked as a squared distance against
     * 2304.
     */
    public static final double RANGE = 48.0;
    public static final double MAX_LIFT = 0.4;
    public static final double LEAN_PER_SPEED = 1.0;
    public static final double LEAN_MAX = 7.0;
    public static final double LEAN_ACCEL = 0.25;
    /**
     * The lean spring's angular frequency is in rad/s. A damping ratio of 0.38 is below 1, so the
     * lean overshoots slightly before settling.
     */
    public static final double LEAN_FREQ = 7.5;
    public static final double LEAN_DAMP = 0.38;
    /**
     * The lean pivots at this fraction of the scaled height h above the model origin.
     */
    public static final double PIVOT = 0.9;
    public static final float LEG_REST = 0.06F;
    public static final float LEG_TRAIL = 0.28F;
    public static final float LEG_SWAY = 0.09F;
    public static final float CAPE_REST = 0.05F;
    public static final float CAPE_MOVE = 0.32F;
    public static final float ARM_SWAY = 0.02F;
    public static final float ARM_OUT = 0.02F;

    /**
     * Mutable per-player animation state, rewritten by frame. Lean values are in degrees; t and
     * phase are in seconds and radians.
     */
    public static final class State {
        double t = Double.NaN;
        double phase;
        double amt;
        double sneak;
        double move;
        double vx;
        double vz;
        double ax;
        double az;
        double lx;
        double lz;
        double lvx;
        double lvz;
        double h = 1.0;
        double lift;
        double clearance;
        double bob;
        double leanX;
        double leanZ;
        class_243 pos;
        boolean can;
        boolean crouch;
        float legAmt;
        float legR;
        float legL;
        float rollR;
        float rollL;
        float cape;

        public double lift() {
            return lift;
        }

        public double clearance() {
            return clearance;
        }

        public void apply(class_4587 matrices) {
            double s = scale(matrices);
            // Dividing by s makes the offset come out in world units when the stack is scaled. For
            // example, s = 0.5 turns a lift of 0.25 into a shift of 0.5.
            matrices.method_22904(0, lift / s, 0);

            double mag = Math.hypot(leanX, leanZ);
            // Below 0.02 degrees the tilt is skipped, which also avoids dividing by a near-zero
            // mag.
            if (mag > 0.02) {
                // Moving up, rotating and moving back down tilts the body about a point PIVOT * h
                // above its feet, not about the origin.
                double pivot = PIVOT * h / s;
                matrices.method_22904(0, pivot, 0);
                // The axis (leanZ, 0, -leanX) is perpendicular to the lean direction, so the body
                // tips toward that direction by mag degrees.
                matrices.method_22907(new Quaternionf().rotationAxis((float) Math.toRadians(mag),
                        (float) (leanZ / mag), 0, (float) (-leanX / mag)));
                matrices.method_22904(0, -pivot, 0);
            }

            // Counts calls for appliedForTests only.
            applied++;
        }
    }

    // Length of the matrix's Y axis; falls back to 1 for degenerate or extreme scales.
    private static double scale(class_4587 matrices) {
        Matrix4f p = matrices.method_23760().method_23761();
        double s = Math.sqrt(p.m10() * p.m10() + p.m11() * p.m11() + p.m12() * p.m12());
        return s < 0.05 || s > 20.0 ? 1.0 : s;
    }

    /**
     * A state that is not active and fades to this amount or below is discarded.
     */
    private static final double MIN_AMOUNT = 0.003;
    /**
     * Seconds of world time after which a stored state no longer affects the model hooks.
     */
    private static final double FRESH = 0.35;

    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Ids that do not float even when transformed.
     */
    private static final Set<Integer> OFF = new HashSet<>();
    /**
     * Ids that float while not transformed.
     */
    private static final Set<Integer> DAY = new HashSet<>();

    /**
     * init registers its hooks only once, so calling it again does nothing.
     */
    private static boolean initialized;
    private static boolean inWorld;
    /**
     * Until the first world render START fires, frame does not gate on inWorld. After that, it
     * returns null outside a START/END window unless worldForTests is set.
     */
    private static boolean sawStart;
    private static boolean worldForTests;
    private static boolean offForTests;
    private static double bobForTests = Double.NaN;
    private static long applied;

    private HollowHarvestHover() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;

        WorldRenderEvents.START.register((WorldRenderContext context) -> {
            sawStart = true;
            inWorld = true;
        });
        WorldRenderEvents.END.register((WorldRenderContext context) -> inWorld = false);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());

        // The step predicate is true only for class_742 players for which silent holds.
        HollowHarvestSteps.client = player -> player instanceof class_742 own && silent(own);
    }

    public static boolean silent(class_742 player) {
        return wants(player) && posed(player);
    }

    public static void clear() {
        STATES.clear();
        OFF.clear();
        DAY.clear();
    }

    /**
     * Replaces both sets entirely, so an id left out of a later call is dropped.
     */
    public static void receive(Collection<Integer> off, Collection<Integer> day) {
        OFF.clear();
        OFF.addAll(off);
        DAY.clear();
        DAY.addAll(day);
    }

    public static boolean wants(class_742 player) {
        // A transformed player floats unless listed in OFF. Otherwise the player floats only if
        // listed in DAY.
        return HollowHarvestNightRenderer.transformed(player)
                ? !OFF.contains(player.method_5628())
                : DAY.contains(player.method_5628());
    }

    private static boolean posed(class_742 player) {
        class_4050 pose = player.method_18376();
        // Only these two poses qualify. Each later check rejects the player on its own.
        if (pose != class_4050.field_18076 && pose != class_4050.field_18081) return false;
        if (!player.method_5805() || player.method_7325() || player.method_5767() || player.method_6113()) return false;
        if (player.method_6128() || player.method_5765() || player.method_5681()) return false;
        if (player.method_6101()) return false;
        return !RaceRenderer.active(player);
    }

    private static boolean allowed(boolean self, double distSq, int effects) {
        // The local player is always allowed. Others need distSq within RANGE squared and effects
        // above zero: 2304 passes, 2305 fails.
        return self || (distSq <= RANGE * RANGE && effects > 0);
    }

    public static State frame(class_742 player, float delta) {
        class_310 client = class_310.method_1551();
        if (offForTests) return null;
        if (player == null || client.field_1687 == null) return null;
        if (sawStart && !inWorld && !worldForTests) return null;

        boolean self = player == client.field_1724;
        // For the local player, nothing is drawn when it is the camera entity and the perspective
        // option check returns true.
        if (self && client.method_1560() == player && client.field_1690.method_31044().method_31034()) return null;

        int id = player.method_5628();
        State state = STATES.get(id);
        boolean wanted = wants(player);
        // An existing state keeps updating after wants turns false, so the effect can fade out
        // instead of vanishing.
        if (state == null && !wanted) return null;

        // If there is no renderer or camera, the distance stays 0 and the range check passes.
        double camera = 0;
        if (client.field_1773 != null && client.field_1773.method_19418() != null) {
            camera = client.field_1773.method_19418().method_19326()
                    .method_1028(player.method_23317(), player.method_23318(), player.method_23321());
        }
        boolean can = wanted && posed(player) && allowed(self, camera, Performance.effects());
        if (state == null && !can) return null;

        // World time is in seconds, including the partial tick. Tick 100 with delta 0.5 gives
        // 5.025.
        double now = (client.field_1687.method_8510() + delta) / 20.0;

        if (state == null) {
            // When more than 128 states are stored, states last updated over 5 seconds from the
            // current tick time are pruned. A NaN t compares false and is kept.
            if (STATES.size() > 128) {
                double clock = client.field_1687.method_8510() / 20.0;
                STATES.values().removeIf(s -> Math.abs(clock - s.t) > 5.0);
            }
            state = new State();
            STATES.put(id, state);
            // Each id gets its own starting phase so players bob out of step. Id 3 starts at 2.1
            // radians.
            state.phase = (id * 0.7) % (Math.PI * 2);
        }

        double dt = Double.isNaN(state.t) ? 0 : now - state.t;
        // A second call at the same time returns the cached result without integrating again.
        if (!Double.isNaN(state.t) && dt <= 1e-9 && dt > -0.5) {
            return state.can || state.amt > MIN_AMOUNT ? state : null;
        }
        // A gap over 0.5 s, or time running back by 0.5 s or more, resets the motion filters and
        // the spring. dt = 0 then keeps this frame from integrating a huge step; amt and phase are
        // kept.
        if (dt > 0.5 || dt <= -0.5) {
            state.sneak = state.move = 0;
            state.vx = state.vz = state.ax = state.az = 0;
            state.lx = state.lz = state.lvx = state.lvz = 0;
            state.pos = null;
            dt = 0;
        }
        state.t = now;
        state.can = can;
        state.crouch = player.method_18276();

        class_243 pos = player.method_30950(delta);
        if (dt > 1e-4 && state.pos != null) {
            double sx = pos.field_1352 - state.pos.field_1352;
            double sz = pos.field_1350 - state.pos.field_1350;
            // A horizontal jump over 8 blocks counts as a teleport and zeroes velocity and
            // acceleration instead of producing a spike.
            if (sx * sx + sz * sz > 64.0) {
                state.vx = state.vz = state.ax = state.az = 0;
            } else {
                // The exponential smoothing factors are frame-rate independent, with time
                // constants of 0.12 s and 0.15 s. At dt = 0.05, kVel is about 0.34. Velocity is in
                // blocks per second.
                double kVel = 1 - Math.exp(-dt / 0.12);
                double kAcc = 1 - Math.exp(-dt / 0.15);
                double nx = state.vx + (sx / dt - state.vx) * kVel;
                double nz = state.vz + (sz / dt - state.vz) * kVel;
                state.ax += ((nx - state.vx) / dt - state.ax) * kAcc;
                state.az += ((nz - state.vz) / dt - state.az) * kAcc;
                state.vx = nx;
                state.vz = nz;
            }
        }
        state.pos = pos;

        double speed = Math.hypot(state.vx, state.vz);
        // Height relative to 1.8 when standing, or 1.5 when crouching, clamped to 0.1 through 4.
        state.h = class_3532.method_15350(player.method_17682() / (state.crouch ? 1.5 : 1.8), 0.1, 4.0);

        // The move target rises from 0 at 0.25 blocks/s to 1 at 1.75 blocks/s. A speed of 1.0
        // gives 0.5.
        state.move += (class_3532.method_15350((speed - 0.25) / 1.5, 0, 1) - state.move) * (1 - Math.exp(-dt / 0.25));
        state.sneak += ((state.crouch ? 1 : 0) - state.sneak) * (1 - Math.exp(-dt / 0.18));
        // amt eases toward 1 while allowed and toward 0 otherwise, with a time constant of 0.15 s.
        state.amt += ((can ? 1 : 0) - state.amt) * (1 - Math.exp(-dt / 0.15));
        if (!can && state.amt <= MIN_AMOUNT) {
            STATES.remove(id);
            return null;
        }

        // The bob period blends from 2.0 s when idle to 1.15 s when moving.
        state.phase += dt * Math.PI * 2 / class_3532.method_16436(state.move, PERIOD_IDLE, PERIOD_MOVE);
        // Wrapping keeps the phase small enough that sin stays precise over long sessions.
        if (state.phase > 1_000_000) state.phase %= Math.PI * 2;

        double sine = Double.isNaN(bobForTests) ? Math.sin(state.phase) : bobForTests;
        // Full sneaking halves the bob amplitude.
        state.bob = class_3532.method_16436(state.move, BOB_IDLE, BOB_MOVE) * (1 - 0.5 * state.sneak) * sine;

        double up = (class_3532.method_16436(state.sneak, LIFT, SNEAK_LIFT) + state.bob) * state.h
                + (state.crouch ? CROUCH_OFFSET : 0);
        // Standing at h = 1 with bob 0 and amt 1, up is 0.25 and so is the lift. The cap there is
        // 0.4 + 0.125 = 0.525.
        state.lift = class_3532.method_15350(state.amt * up, 0, MAX_LIFT * Math.max(1, state.h) + CROUCH_OFFSET);
        // Clearance leaves out the crouch offset, faded by amt.
        state.clearance = state.lift - (state.crouch ? CROUCH_OFFSET * state.amt : 0);

        // Target lean is one degree per block/s, capped at 7 degrees and cut by 40% when fully
        // sneaking.
        double tl = Math.min(LEAN_MAX, speed * LEAN_PER_SPEED) * (1 - 0.4 * state.sneak);
        double tx = 0, tz = 0;
        if (speed > 0.05) {
            tx = state.vx / speed * tl;
            tz = state.vz / speed * tl;
        }
        // Clamped acceleration adds to the lean. The sum is then capped at a length of 10 degrees.
        tx += class_3532.method_15350(state.ax, -10, 10) * LEAN_ACCEL;
        tz += class_3532.method_15350(state.az, -10, 10) * LEAN_ACCEL;
        double tm = Math.hypot(tx, tz);
        if (tm > 10.0) {
            tx *= 10.0 / tm;
            tz *= 10.0 / tm;
        }

        // Damped spring toward the target lean, integrated in small fixed substeps.
        int steps = Math.max(1, (int) Math.ceil(dt * 120));
        double step = dt / steps;
        double omega = LEAN_FREQ;
        for (int i = 0; i < steps; i++) {
            state.lvx += (omega * omega * (tx - state.lx) - 2 * LEAN_DAMP * omega * state.lvx) * step;
            state.lvz += (omega * omega * (tz - state.lz) - 2 * LEAN_DAMP * omega * state.lvz) * step;
            state.lx += state.lvx * step;
            state.lz += state.lvz * step;
        }

        // Scaling by amt makes the lean fade in and out with the effect.
        state.leanX = state.lx * state.amt;
        state.leanZ = state.lz * state.amt;

        // legAmt drops to 0 as soon as can is false, even while amt is still fading.
        state.legAmt = (float) (can ? state.amt : 0);
        float trail = (float) (LEG_REST + LEG_TRAIL * state.move);
        state.legR = trail + (float) (LEG_SWAY * Math.sin(state.phase));
        // The 1.9-radian offset puts the two legs' sway out of step.
        state.legL = trail + (float) (LEG_SWAY * Math.sin(state.phase + 1.9));
        state.rollR = (float) (0.035 * Math.sin(state.phase + 0.8));
        state.rollL = (float) (-0.035 * Math.sin(state.phase + 2.6));

        double yaw = Math.toRadians(class_3532.method_17821(delta, player.field_6220, player.field_6283));
        // Projects the spring lean onto (-sin yaw, cos yaw). Only the positive part is added to
        // the cape, converted from degrees to radians.
        double forward = -Math.sin(yaw) * state.lx + Math.cos(yaw) * state.lz;
        state.cape = (float) (state.amt * (CAPE_REST + CAPE_MOVE * state.move
                + 0.03 * Math.sin(state.phase * 1.7)
                + Math.max(0, forward) * Math.PI / 180));

        return state;
    }

    private static State recent(class_1309 entity) {
        if (STATES.isEmpty()) return null;
        State s = STATES.get(entity.method_5628());
        if (s == null || s.amt <= MIN_AMOUNT) return null;
        // Freshness compares the stored time with the whole-tick time, without the partial tick.
        return Math.abs(entity.method_37908().method_8510() / 20.0 - s.t) > FRESH ? null : s;
    }

    public static double lift(class_742 player) {
        State s = recent(player);
        return s == null ? 0 : s.lift;
    }

    /**
     * Returns the six arm angles before other code changes them, with legAmt at index 6. It
     * returns null when limbDistance is about zero, the entity is not a class_742, or the effect
     * is inactive.
     */
    public static float[] armsBefore(class_591<?> model, class_1309 entity, float limbDistance) {
        if (!(entity instanceof class_742 player)) return null;
        if (Math.abs(limbDistance) < 0.0001f) return null;
        State s = recent(player);
        if (s == null || s.legAmt <= 0.003f) return null;
        return new float[]{
                model.field_3401.field_3654, model.field_3401.field_3675, model.field_3401.field_3674,
                model.field_27433.field_3654, model.field_27433.field_3675, model.field_27433.field_3674,
                s.legAmt
        };
    }

    /**
     * Expects the array from armsBefore. Blending by amount keeps the new angles at 1 and restores
     * the saved ones at 0.
     */
    public static void armsAfter(class_591<?> model, float[] vanilla) {
        float amount = vanilla[6];
        model.field_3401.field_3654 = class_3532.method_16439(amount, vanilla[0], model.field_3401.field_3654);
        model.field_3401.field_3675 = class_3532.method_16439(amount, vanilla[1], model.field_3401.field_3675);
        model.field_3401.field_3674 = class_3532.method_16439(amount, vanilla[2], model.field_3401.field_3674);
        model.field_27433.field_3654 = class_3532.method_16439(amount, vanilla[3], model.field_27433.field_3654);
        model.field_27433.field_3675 = class_3532.method_16439(amount, vanilla[4], model.field_27433.field_3675);
        model.field_27433.field_3674 = class_3532.method_16439(amount, vanilla[5], model.field_27433.field_3674);
    }

    private static boolean relaxed(class_572.class_573 pose) {
        return pose == class_572.class_573.field_3409 || pose == class_572.class_573.field_3410;
    }

    /**
     * Returns NaN when there is no fresh state. Otherwise it returns the cape angle, even when
     * legAmt is too small to pose the legs.
     */
    public static float pose(class_591<?> model, class_1309 entity) {
        if (!(entity instanceof class_742 player)) return Float.NaN;
        State s = recent(player);
        if (s == null) return Float.NaN;
        float a = s.legAmt;
        if (a > 0.003f) {
            model.field_3392.field_3654 = class_3532.method_16439(a, model.field_3392.field_3654, s.legR);
            model.field_3397.field_3654 = class_3532.method_16439(a, model.field_3397.field_3654, s.legL);
            model.field_3392.field_3674 = class_3532.method_16439(a, model.field_3392.field_3674, s.rollR);
            model.field_3397.field_3674 = class_3532.method_16439(a, model.field_3397.field_3674, s.rollL);
            // The parts set on these two lines take their transforms from the legs just changed.
            model.field_3479.method_17138(model.field_3392);
            model.field_3482.method_17138(model.field_3397);

            // Arm sway only applies when field_3447 is at most 0.001 and method_6115 is false, and
            // then only to arms in a relaxed pose.
            if (model.field_3447 <= 0.001f && !player.method_6115()) {
                if (relaxed(model.field_3395)) {
                    model.field_3401.field_3654 += a * ARM_SWAY * (float) Math.sin(s.phase + 0.4);
                    model.field_3401.field_3674 += a * (ARM_OUT + 0.02f * (float) Math.sin(s.phase + 1.2));
                }
                if (relaxed(model.field_3399)) {
                    model.field_27433.field_3654 += a * ARM_SWAY * (float) Math.sin(s.phase + 2.3);
                    // The left arm's roll is subtracted so the outward swing mirrors the right
                    // arm.
                    model.field_27433.field_3674 -= a * (ARM_OUT + 0.02f * (float) Math.sin(s.phase + 3.0));
                }
            }
            model.field_3486.method_17138(model.field_3401);
            model.field_3484.method_17138(model.field_27433);
        }
        return s.cape;
    }

    public static void forceOffForTests(boolean off) {
        offForTests = off;
    }

    public static void forceWorldForTests(boolean on) {
        worldForTests = on;
    }

    public static void freezeBobForTests(double sine) {
        bobForTests = sine;
    }

    public static long appliedForTests() {
        return applied;
    }

    public static double[] forTests(class_742 player) {
        State s = recent(player);
        // The order is lift, clearance, bob, lean magnitude, move, amt, legAmt, sneak, h.
        return s == null ? null : new double[]{s.lift, s.clearance, s.bob, Math.hypot(s.leanX, s.leanZ),
                s.move, s.amt, s.legAmt, s.sneak, s.h};
    }

    public static double[] leanForTests(class_742 player) {
        State s = recent(player);
        return s == null ? null : new double[]{s.leanX, s.leanZ};
    }

    public static float[] legsForTests(class_742 player) {
        State s = recent(player);
        return s == null ? null : new float[]{s.legR, s.legL, s.cape};
    }

    public static boolean wantsForTests(class_742 player) {
        return wants(player);
    }

    public static boolean posedForTests(class_742 player) {
        return posed(player);
    }

    public static boolean allowedForTests(boolean self, double distSq, int effects) {
        return allowed(self, distSq, effects);
    }

    public static String receivedForTests() {
        return "off " + OFF + ", day " + DAY;
    }
}
