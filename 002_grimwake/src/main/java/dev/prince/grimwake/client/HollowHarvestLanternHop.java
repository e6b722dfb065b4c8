/*
 * Lets the player, while viewing through one lure eye, aim at another lure eye's floating lantern
 * and press the use key to fly a temporary camera entity over to it. At the start of each client
 * tick, click finds the watched eye and the aimed lantern and may start a Hop. At the end of each
 * tick, tick moves the camera along the arc and releases it once holdsCamera says the hop is over.
 * After entities render, render draws the lanterns. All three share the static aimed, watched, hop
 * and camera fields, and every eye index is a position in the filtered list returned by eyes().
 */
package dev.prince.grimwake.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_8113;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * While the player is watching through a lure eye, the other lure eyes show a
 * glowing lantern; looking at one and pressing the use key glides the camera
 * over to that eye.
 */
public final class HollowHarvestLanternHop {
        private HollowHarvestLanternHop() {}

        /**
         * Item stack drawn spinning inside every lantern; one instance is shared by all draws.
         */
        private static final class_1799 LANTERN = new class_1799(class_1802.field_8693);

        /** Aim cone: a lantern counts as aimed at up to this many degrees off centre. */
        public static final double AIM_DEGREES = 7.0;

        /**
         * Index into eyes() of the lantern inside the aim cone, or -1; click rewrites it each tick
         * and render reads it to enlarge and brighten that lantern.
         */
        private static int aimed = -1;
        /**
         * Index of the eye the camera sits in, or -1 when no camera is borrowed or while a hop is
         * in flight.
         */
        private static int watched = -1;
        /**
         * Per-frame count, reset at the start of every render call; lanternDraws is the running
         * total.
         */
        private static int lanternsDrawn;
        private static long hops;
        private static long lanternDraws;

        /**
         * Repeated calls return early, so each listener is registered once.
         */
        public static void initialize() {
                if (initialized) return;
                initialized = true;
                ClientTickEvents.START_CLIENT_TICK.register(HollowHarvestLanternHop::click);
                ClientTickEvents.END_CLIENT_TICK.register(HollowHarvestLanternHop::tick);
                WorldRenderEvents.AFTER_ENTITIES.register(HollowHarvestLanternHop::render);
                // On disconnect the hop and camera entity are dropped, so nothing from the old
                // world carries into the next session.
                ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
                        hop = null;
                        camera = null;
                        watched = -1;
                        aimed = -1;
                });
        }

        /**
         * Keeps only lure eyes, each converted from eye.pos() and lifted 0.15. The list is rebuilt
         * on every call, so an index stays meaningful only while HollowHarvestClient's eye list is
         * unchanged.
         */
        private static List<class_243> eyes() {
                HollowHarvestClient.State state = HollowHarvestClient.state();
                List<class_243> out = new ArrayList<>();
                if (state == null) return out;
                for (HollowHarvestClient.Eye eye : state.eyes()) {
                        if (eye.lure()) out.add(class_243.method_24953(eye.pos()).method_1031(0, 0.15, 0));
                }
                return out;
        }

        /** The lantern bobs gently above the eye it marks. */
        private static class_243 lantern(class_243 eye, double time, int i) {
                // The offset swings 0.06 either side of 0.95, so the lantern sits 0.89 to 1.01
                // above the eye, and the i * 1.7 phase keeps neighbours out of step. At time 0
                // with i 0 the offset is exactly 0.95.
                return eye.method_1031(0, 0.95 + 0.06 * Math.sin(time * 0.12 + i * 1.7), 0);
        }

        /**
         * Returns the first lure eye within 1.2 blocks of the camera entity (1.44 is 1.2 squared).
         * Returns -1 when no camera is borrowed or there is no camera entity.
         */
        private static int watchedEye(class_310 client) {
                if (!HollowHarvestClient.borrowing() || client.method_1560() == null) return -1;
                class_243 at = client.method_1560().method_19538();
                List<class_243> list = eyes();
                for (int i = 0; i < list.size(); i++) if (list.get(i).method_1025(at) < 1.44) return i;
                return -1;
        }

        /**
         * Camera entity reused across hops while it belongs to the current world; click recreates
         * it after a world change.
         */
        private static class_8113.class_8122 camera;
        /**
         * from and to are the arc ends, start is the world time the hop began, eye is the target
         * index, and fromCamera is the borrowed camera id at that moment, or -1 if there was no
         * state.
         */
        private record Hop(class_243 from, class_243 to, long start, int eye, int fromCamera) {}
        private static Hop hop;

        private static boolean initialized;

        /**
         * Whether the hop still owns the camera: always for the first 10 ticks,
         * and up to 25 ticks unless the borrowed camera has switched meanwhile.
         */
        public static boolean holdsCamera(class_310 client) {
                if (hop == null || client.field_1687 == null) return false;
                // t counts in units of 10 ticks. At 15 ticks t is 1.5, past the first phase, so
                // the hop keeps the camera only if no switch has happened. At 25 ticks t is 2.5,
                // and the hop lets go regardless.
                double t = (client.field_1687.method_8510() - hop.start()) / 10.0;
                // A camera change since the hop started releases it after the first phase.
                HollowHarvestClient.State state = HollowHarvestClient.state();
                // A missing state or a negative camera value counts as no switch, so the hop then
                // holds until t reaches 2.5.
                boolean switched = state != null && state.camera() >= 0 && state.camera() != hop.fromCamera();
                return t < 1.0 || (!switched && t < 2.5);
        }

        /** Use-key click on an aimed lantern: hop the camera there. */
        private static void click(class_310 client) {
                // Any of these conditions clears the aim, so render stops highlighting a lantern.
                if (client.field_1687 == null || client.field_1724 == null || client.field_1755 != null) {
                        aimed = -1;
                        return;
                }
                // No picking while a hop is in flight.
                watched = hop == null ? watchedEye(client) : -1;
                if (watched < 0) {
                        aimed = -1;
                        return;
                }
                List<class_243> list = eyes();
                class_1297 eye = client.method_1560();
                class_243 from = eye.method_19538();
                class_243 look = client.field_1724.method_5828(1);
                // The lantern closest to the centre of the cone wins.
                double best = Math.cos(Math.toRadians(AIM_DEGREES));
                aimed = -1;
                double time = client.field_1687.method_8510();
                for (int i = 0; i < list.size(); i++) {
                        if (i == watched) continue;
                        // Aims at the bobbing lantern at the current tick, the same point render
                        // draws apart from its tick-delta offset.
                        class_243 to = lantern(list.get(i), time, i).method_1020(from);
                        double d = to.method_1033();
                        // Skipping short distances also keeps the division by d on the next line
                        // away from zero.
                        if (d < 0.5 || d > 96) continue;
                        // Normalising to a unit vector makes the dot product the cosine of the
                        // angle to the look direction.
                        double dot = to.method_1021(1 / d).method_1026(look);
                        if (dot > best) {
                                best = dot;
                                aimed = i;
                        }
                }
                // A test click counts exactly once.
                boolean test = testClick;
                testClick = false;
                // Without an aim, or without a press or pending test click, nothing happens. The
                // test flag was already cleared, so a fake click cannot leak into a later tick.
                if (aimed < 0 || (!test && !client.field_1690.field_1904.method_1436())) return;
                while (client.field_1690.field_1904.method_1436()) { /* drain queued presses */ }
                class_243 origin = eye.method_30950(1);
                // The hop ends at the eye point rather than the lantern above it, so watchedEye
                // finds that eye once the hop is over.
                class_243 destination = list.get(aimed);
                HollowHarvestClient.State here = HollowHarvestClient.state();
                // Recording the borrowed camera now lets holdsCamera detect a later change.
                hop = new Hop(origin, destination, client.field_1687.method_8510(),
                        aimed, here == null ? -1 : here.camera());
                hops++;
                if (camera == null || camera.method_37908() != client.field_1687) {
                        camera = new class_8113.class_8122(class_1299.field_42456, client.field_1687);
                }
                camera.method_33574(origin);
                // Setting the previous coordinates to the origin stops the first frame from
                // interpolating from wherever the reused entity last was.
                camera.field_6014 = origin.field_1352; camera.field_6036 = origin.field_1351; camera.field_5969 = origin.field_1350;
                look(client);
                client.method_1504(camera);
                // The request value is 320 plus the aimed index; for aimed 2 it is 322.
                HollowHarvestClient.request(320 + aimed);
                aimed = -1; // click consumed
        }

        /**
         * Copies the player's current and previous yaw and pitch onto the camera entity, so mouse
         * movement still turns the view during a hop; camera must already be set.
         */
        private static void look(class_310 client) {
                camera.method_36456(client.field_1724.method_36454());
                camera.method_36457(client.field_1724.method_36455());
                camera.field_5982 = client.field_1724.field_5982;
                camera.field_6004 = client.field_1724.field_6004;
        }

        private static void tick(class_310 client) {
                if (hop == null) return;
                // A hop without a world, a player or a camera entity in this world is dropped
                // without touching the view.
                if (client.field_1687 == null || client.field_1724 == null
                                || camera == null || camera.method_37908() != client.field_1687) {
                        hop = null;
                        return;
                }
                // When the hold ends, the borrowed look is refreshed. The view returns to the
                // player only if the hop entity still has it, so a view set elsewhere is left
                // alone.
                if (!holdsCamera(client)) {
                        hop = null;
                        HollowHarvestClient.refreshBorrowedLook();
                        if (client.method_1560() == camera) client.method_1504(client.field_1724);
                        return;
                }
                // The +1 is there because this runs at the end of the tick. On the start tick t is
                // 0.1, and from the ninth tick after the start it clamps to 1.
                double t = class_3532.method_15350((client.field_1687.method_8510() - hop.start() + 1) / 10.0, 0, 1);
                // Smoothstep eases both ends: 0.1 becomes 0.028 and 0.5 stays 0.5.
                t = t * t * (3 - 2 * t);
                class_243 at = HollowHarvestKitFx.hopArc(hop.from(), hop.to(), t);
                // The previous position is copied before moving, so rendering interpolates from
                // the last arc point to the new one.
                camera.field_6014 = camera.method_23317();
                camera.field_6036 = camera.method_23318();
                camera.field_5969 = camera.method_23321();
                camera.method_33574(at);
                look(client);
                // Reclaims the view in case something else changed the camera entity during the
                // hold.
                if (client.method_1560() != camera) client.method_1504(camera);
        }

        private static void render(WorldRenderContext context) {
                class_310 client = class_310.method_1551();
                // Reset before the early return, so the per-frame count reads 0 on frames that
                // draw nothing.
                lanternsDrawn = 0;
                if (client.field_1687 == null || context.matrixStack() == null || context.consumers() == null
                                || (watched < 0 && hop == null)) return;
                List<class_243> list = eyes();
                class_243 cam = context.camera().method_19326();
                float delta = context.tickDelta();
                double time = client.field_1687.method_8510() + delta;
                Quaternionf rot = context.camera().method_23767();
                // The camera's right and up axes, used so billboard quads face the viewer.
                Vector3f right = new Vector3f(1, 0, 0).rotate(rot);
                Vector3f up = new Vector3f(0, 1, 0).rotate(rot);
                class_4587 matrices = context.matrixStack();
                Matrix4f m = matrices.method_23760().method_23761();
                class_4588 glow = context.consumers().getBuffer(class_1921.method_23593());

                // Skip the eye being watched, or while hopping the eye being hopped to.
                int from = hop != null ? -1 : watched;
                for (int i = 0; i < list.size(); i++) {
                        if (i == from) continue;
                        if (hop != null && i == hop.eye()) continue;
                        class_243 rel = lantern(list.get(i), time, i).method_1020(cam);
                        double d = rel.method_1033();
                        if (d < 0.6 || d > 96) continue; // too close or too far
                        boolean on = i == aimed;
                        float pulse = (float) (0.85 + 0.15 * Math.sin(time * 0.25 + i));
                        // Size grows with distance so far lanterns stay visible: at d 10 it is
                        // 0.22 + 0.12 = 0.34, or about 0.493 when aimed.
                        float size = (float) (0.22 + 0.012 * d) * (on ? 1.45f : 1.0f);
                        // Two glow quads: a larger pulsing halo, then a smaller core of fixed
                        // size.
                        billboard(glow, m, rel, right, up, size * 1.6f * pulse,
                                on ? 0xFFB34A : 0xB86A22, on ? 210 : 120);
                        billboard(glow, m, rel, right, up, size * 0.8f,
                                on ? 0xFFF0B0 : 0xFFB34A, on ? 230 : 150);
                        // The finally block pops the pushed matrix even if item rendering throws,
                        // keeping the shared stack balanced.
                        matrices.method_22903();
                        try {
                                matrices.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
                                matrices.method_22907(class_7833.field_40716.rotationDegrees(
                                        (float) (time * 2.5 + i * 70)));
                                float s = size * 1.9f;
                                matrices.method_22905(s, s, s);
                                client.method_1480().method_23178(LANTERN, class_811.field_4315,
                                        15728880,
                                        class_4608.field_21444, matrices,
                                        context.consumers(), client.field_1687, i);
                        } finally {
                                matrices.method_22909();
                        }
                        // Counted only after the item draw returns.
                        lanternsDrawn++;
                        lanternDraws++;
                }
        }

        /**
         * Emits each quad twice, eight vertices in all, offsetting the four corners by size along
         * the right and up axes around at.
         */
        private static void billboard(class_4588 buffer, Matrix4f m, class_243 at, Vector3f right, Vector3f up,
                        float size, int rgb, int alpha) {
                float[][] c = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
                // Both windings, so the quad shows from either side.
                for (int side = 0; side < 2; side++) for (int i = 0; i < 4; i++) {
                        // The second pass walks the corners backwards to reverse the winding.
                        float[] p = c[side == 0 ? i : 3 - i];
                        float x = p[0] * size, y = p[1] * size;
                        buffer.method_22918(m,
                                (float) at.field_1352 + right.x * x + up.x * y,
                                (float) at.field_1351 + right.y * x + up.y * y,
                                (float) at.field_1350 + right.z * x + up.z * y)
                                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).method_1344();
                }
        }

        /**
         * One-line summary of the shared state for test assertions.
         */
        public static String stateForTests() {
                return "watching eye " + watched + ", aimed " + aimed + ", lanterns drawn "
                        + lanternsDrawn + ", hopping " + (hop != null) + ", hops " + hops;
        }

        /** Lantern draws so far. */
        public static long lanternDrawCountForTests() { return lanternDraws; }

        /** Set by tests to fake one click on the next tick. */
        private static boolean testClick;

        /**
         * Consumed by the next click call that gets past its world and watching checks.
         */
        public static void clickForTests() { testClick = true; }

        /**
         * Null unless a hop is in flight with a camera entity.
         */
        public static class_243 cameraForTests() {
                return hop != null && camera != null ? camera.method_19538() : null;
        }
}
