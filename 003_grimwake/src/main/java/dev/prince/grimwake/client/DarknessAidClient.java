/*
 * Client side of a darkness visual effect. Server packets describe an effect on a target entity,
 * and each one becomes an Aid record in a shared list. The client tick expires those records,
 * plays a one-off sound and spawns thorn particles. The after-entities render hook draws each live
 * record by kind: orbiting blades, ground thorns or an eclipse slash. Everything that touches the
 * list runs on the client thread, and the list is emptied on disconnect or when no world is
 * loaded.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.DarknessAid;
import dev.prince.grimwake.LichGeoFx;
import dev.prince.grimwake.geo.client.GwGeoFx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DarknessAidClient implements ClientModInitializer {
    // kind: 0 ends orbits, 1 grave thorns, 2 eclipse nick, 3 grip orbit, 4 vampire orbit
    private record Aid(int target, class_1799 form, int kind, long start, int duration, int theme) {
    }

    /**
     * Live effects in arrival order, shared by the packet handler, the tick hook and the render
     * hook. It is capped at 32 entries, dropping the oldest first.
     */
    private static final List<Aid> AIDS = new ArrayList<>();

    /**
     * Compared against squared distances, so the effective cutoff is 48 blocks (48 * 48 = 2304).
     */
    private static final double FX_RANGE = 48.0;

    /**
     * Looks the sound id up in the sound registry on every get() and falls back to a built-in
     * sound when that id is not registered.
     */
    private static final Supplier<class_3414> IMPLODE = () -> {
        class_2960 id = new class_2960("simplyswords", "dark_activation_distorted");
        return class_7923.field_41172.method_10250(id) ? class_7923.field_41172.method_10223(id)
                : class_3417.field_23117.comp_349();
    };

    /**
     * Packed 0xRRGGBB colours with no alpha; every caller passes alpha separately.
     */
    private static final int INK = 0x050806;
    private static final int EDGE = 0x9EC65C;
    private static final int SEAM = 0xE9FFD0;
    private static final int BLOOD = 0x3A0006;
    private static final int CRIMSON = 0xE0283C;

    /**
     * Eclipse nicks are never shorter than this, and eclipseNick stops drawing once age passes it.
     */
    private static final int NICK_TICKS = 38;

    private static final float ORBIT_BLADE = 0.77f;

    /**
     * GRIP names the geo model shared with GwGeoFx; the two timings, in ticks, decide when grip
     * plays its rise and release animations.
     */
    static final class_2960 GRIP = GwGeoFx.id("darkness_grip");
    static final int GRIP_RISE = 9;
    static final int GRIP_RELEASE = 10;

    /**
     * Diagnostic counters exposed only through the accessors at the end of the file. Nothing here
     * resets them.
     */
    private static long gripDraws;
    private static long gripFallbacks;
    private static long sunDraws;
    private static long sunFallbacks;
    private static long stackLeaks;
    private static String lastGrip = "none";
    private static int lastTheme = -1;

    @Override
    public void onInitializeClient() {
        // Fields must be read in the order the server writes them: item, var-int target id, kind
        // byte, start tick, var-int duration, then an optional theme byte. Duration is clamped to
        // 1..120, and a missing theme byte reads as 0.
        ClientPlayNetworking.registerGlobalReceiver(DarknessAid.VISUAL, (client, handler, buf, sender) -> {
            class_1799 item = buf.method_10819();
            int target = buf.method_10816();
            int kind = buf.readUnsignedByte();
            long start = buf.readLong();
            int duration = Math.min(120, Math.max(1, buf.method_10816()));
            int theme = buf.isReadable() ? Math.min(5, buf.readUnsignedByte()) : 0;
            // Only kind 0 may arrive with an empty item, because ending orbits draws nothing.
            if (kind > 4 || (kind != 0 && item.method_7960())) {
                return;
            }
            // For example, a nick sent with duration 20 is kept for 38 ticks so its whole timeline
            // can play.
            int shown = kind == 2 ? Math.max(duration, NICK_TICKS) : duration;
            // The receiver runs off the client thread, so the list is only touched inside execute.
            client.execute(() -> {
                if (client.field_1687 == null) {
                    return;
                }
                if (kind == 0) {
                    endOrbits(client, target);
                    return;
                }
                AIDS.add(new Aid(target, item, kind, start, shown, theme));
                lastTheme = theme;
                // When a 33rd aid arrives, index 0 is removed and forget releases any grip
                // animation state it held.
                while (AIDS.size() > 32) {
                    forget(AIDS.remove(0));
                }
            });
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearAll());

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1687 == null) {
                clearAll();
                return;
            }
            // An aid expires once the world time reaches start + duration, for example start 100
            // with duration 40 is gone at tick 140, or as soon as its target entity can no longer
            // be found.
            AIDS.removeIf(a -> {
                boolean done = client.field_1687.method_8510() - a.start() >= a.duration()
                        || client.field_1687.method_8469(a.target()) == null;
                if (done) {
                    forget(a);
                }
                return done;
            });
            // The implode sound fires on the single tick where a nick's age equals 27 exactly.
            // That is when eclipseNick's sun radius reaches 0 and its flash ring begins.
            for (Aid aid : AIDS) {
                if (aid.kind() != 2 || client.field_1687.method_8510() - aid.start() != 27
                        || client.field_1719 == null) {
                    continue;
                }
                class_1297 victim = client.field_1687.method_8469(aid.target());
                if (victim != null && victim.method_5858(client.field_1719) < FX_RANGE * FX_RANGE) {
                    var at = victim.method_5829().method_1005();
                    client.field_1687.method_8486(at.field_1352, at.field_1351, at.field_1350, IMPLODE.get(),
                            class_3419.field_15248, 0.6f, 1.25f, false);
                }
            }
            // Thorn particles spawn only on every fourth world tick.
            if (client.field_1687.method_8510() % 4 != 0 || client.field_1719 == null) {
                return;
            }
            for (Aid aid : AIDS) {
                if (aid.kind() != 1) {
                    continue;
                }
                class_1297 victim = client.field_1687.method_8469(aid.target());
                if (victim == null || victim.method_5858(client.field_1719) > FX_RANGE * FX_RANGE) {
                    continue;
                }
                double age = client.field_1687.method_8510() - aid.start();
                // Particles wait until the thorns are at least 60% grown. For duration 40, rise is
                // 0.6 from age 3 until age 36.4.
                if (rise(age, aid.duration()) < 0.6) {
                    continue;
                }
                // Delta 0 gives the tick-time position, matching this tick-based loop.
                for (class_243[] s : thorns(victim, age, aid.duration(), 0)) {
                    client.field_1687.method_8406(class_2398.field_22246, s[1].field_1352, s[1].field_1351,
                            s[1].field_1350, 0.0, 0.015, 0.0);
                }
            }
        });

        // Records whether the matrix stack is empty before rendering. Any change afterwards is
        // only counted in stackLeaks, not repaired.
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            class_4587 stack = context.matrixStack();
            boolean flat = stack != null && stack.method_22911();
            try {
                renderAids(context);
            } finally {
                if (stack != null && stack.method_22911() != flat) {
                    stackLeaks++;
                }
            }
        });
    }

    /**
     * Draws every aid whose target is alive and within range. Age includes tickDelta so motion is
     * smooth between ticks. The anchor point is the interpolated position raised to 55% of the
     * entity's height.
     */
    private static void renderAids(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || context.matrixStack() == null || context.consumers() == null) {
            return;
        }
        var camera = context.camera().method_19326();
        for (Aid aid : AIDS) {
            class_1297 victim = client.field_1687.method_8469(aid.target());
            if (victim == null || !victim.method_5805()) {
                continue;
            }
            double age = client.field_1687.method_8510() - aid.start() + context.tickDelta();
            var pos = victim.method_30950(context.tickDelta()).method_1031(0, victim.method_17682() * 0.55, 0);
            if (pos.method_1025(camera) > FX_RANGE * FX_RANGE) {
                continue;
            }
            if (aid.kind() == 3 || aid.kind() == 4) {
                gyreOrbit(client, context, victim, pos, age, aid, aid.kind() == 4);
            } else if (aid.kind() == 1) {
                graveBloom(client, context, victim, age, aid);
            } else if (aid.kind() == 2) {
                eclipseNick(context, victim, pos, age, aid);
            }
        }
    }

    /**
     * Releases grip state for every aid before emptying the list.
     */
    private static void clearAll() {
        for (Aid a : AIDS) {
            forget(a);
        }
        AIDS.clear();
    }

    // Per-target key for the grip animation state
    private static long key(Aid a) {
        return 0xE00_0000_0000L | (a.target() & 0xFF_FFFFL);
    }

    /**
     * Only grip orbits (kind 3) hold GwGeoFx state that must be released.
     */
    private static void forget(Aid a) {
        if (a.kind() == 3) {
            GwGeoFx.forget(GRIP, key(a));
        }
    }

    // Grip orbits get shortened so they play their release; vampire orbits vanish at once
    private static void endOrbits(class_310 client, int target) {
        long now = client.field_1687.method_8510();
        for (int i = 0; i < AIDS.size(); i++) {
            Aid a = AIDS.get(i);
            if (a.target() != target || (a.kind() != 3 && a.kind() != 4)) {
                continue;
            }
            if (a.kind() == 3) {
                int left = (int) (now - a.start()) + GRIP_RELEASE;
                if (left < a.duration()) {
                    AIDS.set(i, new Aid(a.target(), a.form(), a.kind(), a.start(), left, a.theme()));
                }
            } else {
                forget(a);
                AIDS.remove(i--);
            }
        }
    }

    /**
     * Clamps the theme into the THEME_RGB bounds, so an unexpected value picks the first or last
     * colour instead of failing.
     */
    private static int rgb(Aid a) {
        return LichGeoFx.THEME_RGB[class_3532.method_15340(a.theme(), 0, LichGeoFx.THEME_RGB.length - 1)];
    }

    /**
     * Blends each channel linearly, truncating toward zero. Mixing a 158 channel with white at
     * t=0.72 gives 158*0.28 + 255*0.72 = 227.84, stored as 227.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Returns a point on a tilted circle around centre. Ring 0 is the outer ring (1.75, or 1.65
     * when steady) and ring 1 the inner one (1.5 or 1.45). The rings tilt in opposite directions,
     * and the tilt wobbles over time unless steady. Each ring is turned by the owner's yaw plus 90
     * degrees per ring index, then lifted 0.1.
     */
    private static class_243 gyre(class_1297 owner, class_243 centre, int ring, double angle, double age,
                                  boolean steady) {
        double radius = ring == 0 ? (steady ? 1.65 : 1.75) : (steady ? 1.45 : 1.5);
        double tilt = (ring == 0 ? 1 : -1) * (steady ? 0.5 : 0.42 + 0.15 * Math.sin(age * 0.04 + ring * 2));
        Vector3f v = new Vector3f((float) (Math.cos(angle) * radius), 0, (float) (Math.sin(angle) * radius))
                .rotateX((float) tilt)
                .rotateY((float) Math.toRadians(-owner.method_36454()
                        + (ring * 90)));
        return centre.method_1031(v.x(), v.y() + 0.1, v.z());
    }

    /**
     * Fade ramps in over the first 8 ticks and out over the last 8, so age 4 gives 0.5. It returns
     * early once the aid has run past its duration.
     */
    private static void gyreOrbit(class_310 client, WorldRenderContext context, class_1297 owner, class_243 centre,
                                  double age, Aid aid, boolean vampire) {
        class_4587 matrices = context.matrixStack();
        var camera = context.camera().method_19326();
        float fade = (float) Math.min(1.0, Math.min(age / 8.0, (aid.duration() - age) / 8.0));
        if (fade <= 0) {
            return;
        }
        Matrix4f m = matrices.method_23760().method_23761();
        int edge = vampire ? CRIMSON : rgb(aid);
        // Applies when the target is the local player viewing in first person. The orbit is
        // lowered and widened so the blades stay out of the camera.
        boolean own = owner == client.field_1719 && client.field_1690.method_31044().method_31034();
        if (own) {
            centre = centre.method_1031(0, -0.45, 0);
        }
        final class_243 hub = centre;
        final double spread = own ? 1.3 : 1.0;
        // Two rings of three blades each make six blades per aid.
        for (int ring = 0; ring < 2; ring++) {
            for (int k = 0; k < 3; k++) {
                // The two rings spin in opposite directions, and vampire orbits reverse both.
                int dir = (ring == 0 ? 1 : -1) * (vampire ? -1 : 1);
                double base = k * Math.PI * 2 / 3 + ring * 0.5;
                double speed = vampire ? 0.20 : 0.17;
                int r = ring;
                // Takes the gyre point and scales its offset from the hub by spread.
                BiFunction<Double, Double, class_243> point = (angle, when) ->
                        hub.method_1019(gyre(owner, hub, r, angle, when, vampire).method_1020(hub).method_1021(spread));
                List<class_243> trail = new ArrayList<>();
                // Fifteen samples ordered oldest first, spaced 0.8 ticks apart and reaching back
                // 11.2 ticks. strip therefore treats the last sample as the head.
                for (int j = 14; j >= 0; j--) {
                    trail.add(point.apply(base + (age - j * 0.8) * speed * dir, age - j * 0.8).method_1020(camera));
                }
                // The trail is skipped entirely if any sample comes within 1.3 blocks of the
                // camera.
                if (trail.stream().allMatch(p -> p.method_1027() > 1.30 * 1.30)) {
                    // Draws a wide dark underlay strip, then a thin strip in the edge colour over
                    // it.
                    strip(context.consumers().getBuffer(class_1921.method_49042()), m, trail,
                            vampire ? 0.07f : 0.085f, vampire ? BLOOD : INK, (int) ((vampire ? 190 : 170) * fade));
                    strip(context.consumers().getBuffer(class_1921.method_23593()), m, trail, 0.025f, edge,
                            (int) ((vampire ? 130 : 150) * fade));
                }
                double angle = base + age * speed * dir;
                class_243 at = point.apply(angle, age);
                // The blade is skipped when it is within 0.9 blocks of the camera, or 1.1 blocks
                // in first person.
                if (at.method_1025(camera) < (own ? 1.1 * 1.1 : 0.81)) {
                    continue;
                }
                class_243 ahead = point.apply(angle + 0.05 * dir, age);
                // Tangent comes from a point slightly further along the path. The normal is the
                // hub-to-blade offset crossed with that tangent, and it comes out non-finite when
                // the two are parallel.
                class_243 tangent = ahead.method_1020(at).method_1029();
                class_243 normal = at.method_1020(hub).method_1036(tangent).method_1029();
                if (!Double.isFinite(normal.field_1352)) {
                    continue;
                }
                float scale = own ? 0.6f : ORBIT_BLADE;
                // Vampire orbits always render the item blade. Grip orbits fall back to it, and
                // count the fallback, whenever the geo model did not draw.
                if (vampire || !grip(context, aid, at.method_1020(camera),
                        tangent, normal, scale, age, fade)) {
                    if (!vampire) {
                        gripFallbacks++;
                    }
                    blade(client, context, aid.form(), at.method_1020(camera), tangent, normal, scale);
                }
            }
        }
    }

    /**
     * Returns false without drawing when effects are off or fade is at or below 0.003. The caller
     * then draws the item blade instead.
     */
    private static boolean grip(WorldRenderContext context, Aid aid, class_243 at,
                                class_243 tip, class_243 normal, float scale, double age, float fade) {
        if (Performance.effects() <= 0 || fade <= 3.0f / 1000) {
            return false;
        }

        // Builds an orthonormal basis from tangent and normal. The columns are ordered z, x, y,
        // which differs from the order used in blade.
        Vector3f x = new Vector3f((float) tip.field_1352, (float) tip.field_1351, (float) tip.field_1350);
        Vector3f y = new Vector3f((float) normal.field_1352, (float) normal.field_1351, (float) normal.field_1350);
        Vector3f z = new Vector3f(x).cross(y).normalize();
        y = new Vector3f(z).cross(x).normalize();
        Quaternionf q = new Quaternionf().setFromNormalized(new Matrix3f().setColumn(0, z)
                .setColumn(1, x).setColumn(2, y));
        String anim;
        double time;
        double left = aid.duration() - age;
        // Release takes precedence over the final 10 ticks, then rise over the first 9. After that
        // the first 4.4 ticks of each 10-tick cycle play pulse and the rest idle. Times are in
        // seconds: duration 60 at age 55 leaves 5 ticks, so release plays at 0.25 s.
        if (left <= GRIP_RELEASE) {
            anim = "release";
            time = (GRIP_RELEASE - left) / 20.0;
        } else if (age < GRIP_RISE) {
            anim = "rise";
            time = age / 20.0;
        } else if (age % 10 < 4.4) {
            anim = "pulse";
            time = (age % 10) / 20.0;
        } else {
            anim = "idle";
            time = age / 20.0;
        }
        class_4587 m = context.matrixStack();
        // The push is paired with a pop in finally, keeping the stack balanced even if drawing
        // throws.
        m.method_22903();
        try {
            m.method_22904(at.field_1352, at.field_1351, at.field_1350);
            m.method_22907(q);
            m.method_22905(scale, scale, scale);
            boolean drew = GwGeoFx.draw(GRIP, anim, time, m, context.consumers(),
                    0xF000F0, aid.form(),
                    LichGeoClient.TINT[class_3532.method_15340(aid.theme(), 0, LichGeoClient.TINT.length - 1)],
                    fade, key(aid));
            if (drew) {
                gripDraws++;
                lastGrip = anim;
            }
            return drew;
        } finally {
            m.method_22909();
        }
    }

    /**
     * Rises from 0 to 1 over the first 5 ticks and falls back to 0 over the last 6. For duration
     * 40 at age 37 it is min(7.4, 0.5) = 0.5.
     */
    private static double rise(double age, int duration) {
        return Math.max(0, Math.min(1, Math.min(age / 5.0, (duration - age) / 6.0)));
    }

    // Six thorns around the feet, each as {base, tip}, sunk into the ground until grown
    private static class_243[][] thorns(class_1297 victim, double age, int duration, float delta) {
        var feet = victim.method_30950(delta);
        double r = Math.max(0.6, victim.method_17681() * 0.9);

        double grow = rise(age, duration);
        class_243[][] out = new class_243[6][];
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3 + 0.3;
            class_243 dir = new class_243(Math.cos(a) * 0.35, 1.0, Math.sin(a) * 0.35).method_1029();
            double len = 1.2 + (i % 2) * 0.35;
            class_243 base = feet.method_1031(Math.cos(a) * r, -len * (1 - grow), Math.sin(a) * r);
            out[i] = new class_243[]{base, base.method_1019(dir.method_1021(len))};
        }
        return out;
    }

    /**
     * Places one item blade at the midpoint of each thorn, pointing along it, with a horizontal
     * side vector perpendicular to the thorn.
     */
    private static void graveBloom(class_310 client, WorldRenderContext context, class_1297 victim,
                                   double age, Aid aid) {
        var camera = context.camera().method_19326();
        for (class_243[] s : thorns(victim, age, aid.duration(), context.tickDelta())) {
            class_243 tip = s[1].method_1020(s[0]).method_1029();
            class_243 side = new class_243(-tip.field_1350, 0, tip.field_1352).method_1029();
            if (Double.isFinite(side.field_1352)) {
                blade(client, context, aid.form(), s[0].method_1019(s[1]).method_1021(0.5).method_1020(camera),
                        tip, side, 0.95f);
            }
        }
    }

    /**
     * Timeline in ticks: two slash lines draw in over 4 ticks each, the second starting at 5, and
     * they fade between 22 and 28. A sun disc grows from 8 to 18, holds until 24 and shrinks to
     * nothing by 27. A flash ring then expands from 27 to 37.
     */
    private static void eclipseNick(WorldRenderContext context, class_1297 victim, class_243 centre, double age,
                                    Aid aid) {
        if (age > NICK_TICKS) {
            return;
        }
        var camera = context.camera().method_19326();
        Matrix4f m = context.matrixStack().method_23760().method_23761();
        int edge = rgb(aid);
        int seam = mix(edge, 0xFFFFFF, 0.72f);

        class_243 toCamera = camera.method_1020(centre);
        if (toCamera.method_1027() < 1e-4) {
            return;
        }
        // Pushed toward the camera by 0.7 times the width so it sits in front of the body, then
        // made camera-relative.
        class_243 at = centre.method_1019(toCamera.method_1029().method_1021(victim.method_17681() * 0.7))
                .method_1020(camera);
        Quaternionf rot = context.camera().method_23767();
        // Camera right and up vectors, so the slashes and the ring face the viewer.
        Vector3f right = new Vector3f(1, 0, 0).rotate(rot);
        Vector3f up = new Vector3f(0, 1, 0).rotate(rot);
        float seams = (float) Math.max(0, Math.min(1, (28.0 - age) / 6.0));
        if (seams > 0) {
            class_4588 light = context.consumers().getBuffer(class_1921.method_23593());
            for (int i = 0; i < 2; i++) {
                double drawn = Math.max(0, Math.min(1, (age - i * 5) / 4.0));
                if (drawn <= 0) {
                    continue;
                }
                float s = i == 0 ? 1 : -1;
                // Each slash runs from one diagonal corner through the anchor to the opposite
                // corner. The second mirrors the first horizontally, forming an X.
                class_243 from = at.method_1031(right.x() * 0.9 * s + up.x() * 0.65,
                        right.y() * 0.9 * s + up.y() * 0.65,
                        right.z() * 0.9 * s + up.z() * 0.65);
                class_243 to = at.method_1031(-right.x() * 0.9 * s - up.x() * 0.65,
                        -right.y() * 0.9 * s - up.y() * 0.65,
                        -right.z() * 0.9 * s - up.z() * 0.65);
                // Only the first drawn fraction of each slash is shown, which makes it appear to
                // be cut in.
                ribbon(light, m, from, from.method_1019(to.method_1020(from).method_1021(drawn)), 0.022f, seam,
                        (int) (210 * seams));
            }
        }
        // Eased growth, for example age 13: (13-8)/10 = 0.5, then 1 - 0.25 = 0.75, giving a radius
        // of 0.195.
        double r = age < 8 ? 0 : age < 18 ? 0.26 * (1 - Math.pow(1 - (age - 8) / 10.0, 2))
                : age < 24 ? 0.26 : age < 27 ? 0.26 * (1 - (age - 24) / 3.0) : 0;
        // sunDraws counts only the calls where drawFlat reports that it drew.
        if (r > 0.005 && LichRainRenderer.drawFlat(context, at, (float) r,
                (float) Math.min(1.0, (age - 8) / 3.0), age, aid.theme(), 0, Performance.effects())) {
            sunDraws++;
        }
        if (age >= 27 && age < 37) {
            // The ring widens from 0.15 to 1.25 while its alpha falls from 220 to 0.
            double k = (age - 27) / 10.0;
            float rr = (float) (0.15 + 1.1 * k);
            int a = (int) (220 * (1 - k));
            disc(context.consumers().getBuffer(class_1921.method_23593()), m, at, right, up, rr, rr + 0.06f,
                    edge, a, a);
        }
    }

    /**
     * Rotates the stack so its forward axis points along dir, using yaw from atan2(-x, z) and
     * pitch from asin(y) clamped to [-1, 1]. Near-zero directions leave the stack untouched.
     */
    static void face(class_4587 m, class_243 dir) {
        if (dir.method_1027() < 1.0e-8) {
            return;
        }
        class_243 d = dir.method_1029();
        float yaw = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
        float pitch = (float) Math.toDegrees(-Math.asin(class_3532.method_15350(d.field_1351, -1.0, 1.0)));
        m.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
        m.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
    }

    /**
     * Draws an annulus as 28 quads in the plane spanned by right and up. Inner vertices use alpha
     * ai and outer ones ao, so a gradient across the band is possible.
     */
    private static void disc(class_4588 buf, Matrix4f m, class_243 c, Vector3f right, Vector3f up,
                             float r0, float r1, int rgb, int ai, int ao) {
        int steps = 28;
        for (int i = 0; i < steps; i++) {
            float a0 = (float) (i * Math.PI * 2 / steps);
            float a1 = (float) ((i + 1) * Math.PI * 2 / steps);
            float[][] p = {{r0, a1, ai}, {r1, a1, ao}, {r1, a0, ao}, {r0, a0, ai}};
            for (float[] v : p) {
                float x = (float) Math.cos(v[1]) * v[0], y = (float) Math.sin(v[1]) * v[0];
                buf.method_22918(m, (float) c.field_1352 + right.x() * x + up.x() * y, (float) c.field_1351
                                + right.y() * x + up.y() * y, (float) c.field_1350 + right.z() * x + up.z() * y)
                        .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, (int) v[2]).method_1344();
            }
        }
    }

    /**
     * Orients the item along tip, with side fixing its roll, then applies two fixed extra
     * rotations before scaling. Unlike grip, the push and pop here are not wrapped in try/finally.
     */
    private static void blade(class_310 client, WorldRenderContext context, class_1799 form,
                              class_243 at, class_243 tip, class_243 side, float scale) {
        class_4587 matrices = context.matrixStack();

        Vector3f x = new Vector3f((float) tip.field_1352, (float) tip.field_1351, (float) tip.field_1350);
        Vector3f y = new Vector3f((float) side.field_1352, (float) side.field_1351, (float) side.field_1350);
        Vector3f z = new Vector3f(x).cross(y).normalize();
        y = new Vector3f(z).cross(x).normalize();
        Quaternionf q = new Quaternionf().setFromNormalized(new Matrix3f().setColumn(0, x)
                .setColumn(1, y).setColumn(2, z));
        matrices.method_22903();
        matrices.method_22904(at.field_1352, at.field_1351, at.field_1350);
        matrices.method_22907(q);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(90));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(-45));
        matrices.method_22905(scale, scale, scale);
        client.method_1480().method_23178(form, class_811.field_4319, 0xF000F0,
                class_4608.field_21444, matrices, context.consumers(), client.field_1687, 0);
        matrices.method_22909();
    }

    /**
     * Draws one quad of total width 2 * width along a to b. The side vector is the direction
     * crossed with the camera-relative midpoint. Degenerate segments and zero alpha draw nothing.
     */
    private static void ribbon(class_4588 buf, Matrix4f m, class_243 a, class_243 b, float width,
                               int rgb, int alpha) {
        class_243 dir = b.method_1020(a);
        class_243 side = dir.method_1036(a.method_1019(b).method_1021(0.5)).method_1029().method_1021(width);
        if (!Double.isFinite(side.field_1352) || alpha <= 0) {
            return;
        }
        for (class_243 v : new class_243[]{a.method_1020(side), b.method_1020(side), b.method_1019(side),
                a.method_1019(side)}) {
            buf.method_22918(m, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350)
                    .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.min(255, alpha)).method_1344();
        }
    }

    // Trail quad strip that widens and brightens towards its head
    private static void strip(class_4588 buf, Matrix4f m, List<class_243> pts, float width, int rgb,
                              int alpha) {
        int n = pts.size();
        if (n < 2 || alpha <= 0) {
            return;
        }
        class_243[] sides = new class_243[n];
        for (int i = 0; i < n; i++) {
            class_243 dir = pts.get(Math.min(n - 1, i + 1)).method_1020(pts.get(Math.max(0, i - 1)));
            class_243 s = dir.method_1036(pts.get(i)).method_1029();
            sides[i] = Double.isFinite(s.field_1352) ? s.method_1021(width * i / (n - 1.0F)) : class_243.field_1353;
        }
        for (int i = 1; i < n; i++) {
            int a0 = (int) (alpha * (i - 1) / (n - 1.0F));
            int a1 = (int) (alpha * i / (n - 1.0F));
            class_243 p = pts.get(i - 1), q = pts.get(i);
            vertex(buf, m, p.method_1020(sides[i - 1]), rgb, a0);
            vertex(buf, m, q.method_1020(sides[i]), rgb, a1);
            vertex(buf, m, q.method_1019(sides[i]), rgb, a1);
            vertex(buf, m, p.method_1019(sides[i - 1]), rgb, a0);
        }
    }

    /**
     * Alpha is capped at 255; colour channels are unpacked from the 0xRRGGBB value.
     */
    private static void vertex(class_4588 buf, Matrix4f m, class_243 v, int rgb, int alpha) {
        buf.method_22918(m, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.min(255, alpha)).method_1344();
    }

    /**
     * Test accessors read the live list and the counters directly.
     */
    public static int activeForTests() {
        return AIDS.size();
    }

    public static long gripDrawsForTests() {
        return gripDraws;
    }

    public static long gripFallbacksForTests() {
        return gripFallbacks;
    }

    public static long sunDrawsForTests() {
        return sunDraws;
    }

    public static long sunFallbacksForTests() {
        return sunFallbacks;
    }

    public static String lastGripForTests() {
        return lastGrip;
    }

    public static int lastThemeForTests() {
        return lastTheme;
    }

    public static long stackLeaksForTests() {
        return stackLeaks;
    }

    /**
     * Counts only grip orbits (kind 3); vampire orbits are not included.
     */
    public static int orbitsForTests() {
        int n = 0;
        for (Aid a : AIDS) {
            if (a.kind() == 3) {
                n++;
            }
        }
        return n;
    }
}
