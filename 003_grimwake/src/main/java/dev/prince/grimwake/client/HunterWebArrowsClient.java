/*
 * Tracks how many web stacks the server reports on each entity and draws cobweb geometry around
 * those entities, plus a row of stack pips above targets the local player owns. A packet receiver
 * parses each update as it arrives, then applies it to the shared INFO map on the client thread.
 * INFO holds at most 64 entities; a tick handler prunes it every 20 ticks and empties it when
 * there is no world, and a disconnect also empties it. After entities render, render walks INFO,
 * skips entities that are out of range or are the first-person camera entity, and emits sheets,
 * rings and caps through quad and vertex. For the player's own targets it calls pips, which draws
 * through rect. drawn keeps the last frame's count for the test accessors.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.BeelzebubWebbing;
import dev.prince.grimwake.HunterWebArrows;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Web visuals on webbed entities, plus stack pips above the local player's own targets. */
public final class HunterWebArrowsClient {
    /**
     * Render layer over the vanilla cobweb texture, shared by the body webbing and the small icon
     * beside the pips.
     */
    private static final class_1921 WEB = class_1921.method_23578(
            new class_2960("minecraft", "textures/block/cobweb.png"));
    /**
     * Packed 0xRRGGBB colour for filled pips; rect unpacks it with shifts of 16 and 8 and a mask
     * of 255.
     */
    private static final int SILK = 0xE6ECFF;
    /**
     * Compared against squared distance, so the real limit is 48 * 48 = 2304 and no square root is
     * needed.
     */
    private static final double RANGE = 48.0;

    /**
     * Per-entity state: stacks is 1..5 (zero removes the entry), owner is the shooter's entity id
     * or -1, and seen is the world tick of the last update.
     */
    private static final class Info {
        int stacks;
        int owner;
        long seen;
    }

    /**
     * Keyed by entity id and changed only inside client.execute or client tick callbacks, so it
     * stays on the client thread.
     */
    private static final Map<Integer, Info> INFO = new HashMap<>();
    /**
     * Number of entities given web geometry in the most recent frame; reset at the start of each
     * render pass.
     */
    private static int drawn;

    private HunterWebArrowsClient() {
    }

    // ---- registration -------------------------------------------------

    public static void init() {
        // Wire layout: a version byte that must be 1, a varint entity id, an unsigned stack byte,
        // a varint owner plus one, then a trailing int that is read and discarded.
        ClientPlayNetworking.registerGlobalReceiver(HunterWebArrows.VISUAL, (client, handler, buf, sender) -> {
            // Empty packets and any version other than 1 are dropped before anything else is read.
            if (buf.readableBytes() < 1 || buf.readUnsignedByte() != 1) {
                return;
            }
            int id = buf.method_10816();
            // Clamped so the pip row and the geometry tiers never see more than five; a byte of 9
            // becomes 5.
            int stacks = Math.min(5, buf.readUnsignedByte());
            // The owner is sent offset by one, so 0 on the wire decodes to -1, which pips never
            // matches because it also requires mine >= 0.
            int owner = buf.method_10816() - 1;
            buf.readInt();
            client.execute(() -> {
                // A count of zero means the webbing ended, so the entry is dropped rather than
                // stored.
                if (stacks <= 0) {
                    INFO.remove(id);
                    return;
                }
                // When 64 entities are already tracked, updates for new ids are ignored, but ids
                // already in the map still update.
                if (INFO.size() >= 64 && !INFO.containsKey(id)) {
                    return;
                }
                Info i = INFO.computeIfAbsent(id, k -> new Info());
                i.stacks = stacks;
                i.owner = owner;
                i.seen = client.field_1687 == null ? 0 : client.field_1687.method_8510();
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> INFO.clear());
        // Every 20 ticks, drop entries whose entity is gone, dead, or no
        // longer cobwebbed.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no world loaded, no id can resolve, so everything tracked is discarded.
            if (client.field_1687 == null) {
                INFO.clear();
                return;
            }
            // The modulo on the world tick runs the prune once every 20 ticks; an entry survives
            // only while its entity is a living class_1309 that still has COBWEBBED.
            if (client.field_1687.method_8510() % 20L == 0L && !INFO.isEmpty()) {
                INFO.keySet().removeIf(id -> {
                    class_1297 target = client.field_1687.method_8469(id);
                    return !(target instanceof class_1309 e) || !e.method_5805()
                            || !e.method_6059(BeelzebubWebbing.COBWEBBED);
                });
            }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(HunterWebArrowsClient::render);
    }

    // ---- in-world webbing --------------------------------------------

    private static void vertex(class_4588 out, class_4587 m, float x, float y, float z,
                               float u, float v) {
        // Writes one vertex through the pose matrix, with a fixed near-white colour, the given UV,
        // fixed overlay and light values, and a normal that always points up.
        class_4587.class_4665 entry = m.method_23760();
        out.method_22918(entry.method_23761(), x, y, z)
                .method_1336(0xF5, 0xF6, 0xFF, 0xFF)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_22916(15728880)
                .method_23763(entry.method_23762(), 0f, 1f, 0f)
                .method_1344();
    }

    /**
     * Assigns UVs by corner index: 0 gets (0,0), 1 gets (1,0), 2 gets (1,1) and 3 gets (0,1).
     * Callers therefore pass points as top-left, top-right, bottom-right, bottom-left.
     */
    private static void quad(class_4588 out, class_4587 m, float[][] p) {
        for (int i = 0; i < 4; i++) {
            vertex(out, m, p[i][0], p[i][1], p[i][2], (i == 0 || i == 3) ? 0f : 1f, i < 2 ? 0f : 1f);
        }
    }

    /**
     * Vertical sheet from (x0,z0) to (x1,z1) spanning y0..y1; render passes one along X and one
     * along Z to form a cross.
     */
    private static void sheet(class_4588 out, class_4587 m,
                              float x0, float z0, float x1, float z1, float y0, float y1) {
        quad(out, m, new float[][]{{x0, y1, z0}, {x1, y1, z1}, {x1, y0, z1}, {x0, y0, z0}});
    }

    /**
     * Band of eight 45-degree quads running from radius r0 at y0 to radius r1 at y1. Equal radii
     * give a straight band and unequal radii a flared cone. A turn of PI/8 rotates it by 22.5
     * degrees so two layers interleave.
     */
    private static void ring(class_4588 out, class_4587 m, float r0, float r1,
                             float y0, float y1, double turn) {
        for (int k = 0; k < 8; k++) {
            double a0 = turn + k * Math.PI / 4.0;
            double a1 = turn + (k + 1) * Math.PI / 4.0;
            quad(out, m, new float[][]{
                    {(float) (Math.cos(a0) * r1), y1, (float) (Math.sin(a0) * r1)},
                    {(float) (Math.cos(a1) * r1), y1, (float) (Math.sin(a1) * r1)},
                    {(float) (Math.cos(a1) * r0), y0, (float) (Math.sin(a1) * r0)},
                    {(float) (Math.cos(a0) * r0), y0, (float) (Math.sin(a0) * r0)},
            });
        }
    }

    /**
     * Flat octagonal disc at height y; each quad repeats the centre as its first and fourth point,
     * so it collapses to a triangle.
     */
    private static void cap(class_4588 out, class_4587 m, float r, float y, double turn) {
        for (int k = 0; k < 8; k++) {
            double a0 = turn + k * Math.PI / 4.0;
            double a1 = turn + (k + 1) * Math.PI / 4.0;
            quad(out, m, new float[][]{
                    {0f, y, 0f},
                    {(float) (Math.cos(a0) * r), y, (float) (Math.sin(a0) * r)},
                    {(float) (Math.cos(a1) * r), y, (float) (Math.sin(a1) * r)},
                    {0f, y, 0f},
            });
        }
    }

    private static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // Drawing needs a world, tracked entries, and both a matrix stack and a consumer provider
        // from the context.
        if (client.field_1687 == null || INFO.isEmpty() || context.matrixStack() == null
                || context.consumers() == null) {
            return;
        }
        class_243 cam = context.camera().method_19326();
        float tick = context.tickDelta();
        int fx = Performance.effects();
        // Per-frame entity budget set by the effects level: 24 at level 2 or higher, 12 at level
        // 1, 6 otherwise.
        int cap = fx >= 2 ? 24 : fx == 1 ? 12 : 6;
        drawn = 0;
        // -1 when there is no local player, so no entry counts as the player's own.
        int mine = client.field_1724 == null ? -1 : client.field_1724.method_5628();

        for (Map.Entry<Integer, Info> entry : INFO.entrySet()) {
            // INFO is a HashMap, so when more entries exist than the budget allows, map iteration
            // order decides which ones are drawn.
            if (drawn >= cap) {
                break;
            }
            if (!(client.field_1687.method_8469(entry.getKey()) instanceof class_1309 e)
                    || !e.method_5805()) {
                continue;
            }
            Info info = entry.getValue();
            // Interpolated render position.
            double px = class_3532.method_16436(tick, e.field_6014, e.method_23317());
            double py = class_3532.method_16436(tick, e.field_6036, e.method_23318());
            double pz = class_3532.method_16436(tick, e.field_5969, e.method_23321());
            // Squared 3D distance: an offset of 30 on each axis gives 2700, which is over 2304, so
            // it is skipped even though every axis is under 48.
            if ((px - cam.field_1352) * (px - cam.field_1352) + (py - cam.field_1351) * (py - cam.field_1351)
                    + (pz - cam.field_1350) * (pz - cam.field_1350) > RANGE * RANGE) {
                continue;
            }
            // The webbing is not drawn on the camera entity in first person, where it would wrap
            // the view.
            if (e == client.method_1560() && client.field_1690.method_31044().method_31034()) {
                continue;
            }
            // 0.57 of the hitbox width sits just outside the half-width; a width of 0.6 gives
            // 0.342.
            float w = e.method_17681() * 0.57f;
            float h = e.method_17682();
            int count = info.stacks;
            class_4588 out = context.consumers().getBuffer(WEB);
            class_4587 stack = context.matrixStack();
            stack.method_22903();
            // The camera-relative translation keeps vertex coordinates small, so the geometry
            // below is built around the entity's feet at the origin.
            stack.method_22904(px - cam.field_1352, py - cam.field_1351, pz - cam.field_1350);
            // One stack adds no geometry but still counts toward drawn and still gets pips. Two or
            // more stacks add the crossed sheets.
            if (count >= 2) {
                sheet(out, stack, -w * 1.08f, 0f, w * 1.08f, 0f, 0f, h);
                sheet(out, stack, 0f, -w * 1.08f, 0f, w * 1.08f, 0f, h);
            }
            // Three straight bands start at 18%, 46% and 74% of the height and are each 13% of the
            // height tall.
            if (fx >= 1 && count >= 4) {
                for (float y : new float[]{0.18f, 0.46f, 0.74f}) {
                    ring(out, stack, w * 1.22f, w * 1.22f, h * y, h * (y + 0.13f), 0.0);
                }
            }
            // At five stacks with full effects, add a dome of flared rings and caps.
            if (fx >= 2 && count >= 5) {
                // Each pair of rings bulges out to the half-height and narrows back at the top,
                // and the second pair is turned 22.5 degrees. The caps close the bottom and top.
                ring(out, stack, w * 1.10f, w * 1.38f, h * 0.02f, h * 0.50f, 0.0);
                ring(out, stack, w * 1.38f, w * 1.05f, h * 0.50f, h * 1.02f, 0.0);
                ring(out, stack, w * 1.15f, w * 1.42f, h * 0.04f, h * 0.50f, Math.PI / 8.0);
                ring(out, stack, w * 1.42f, w * 1.10f, h * 0.50f, h * 1.00f, Math.PI / 8.0);
                cap(out, stack, w * 1.10f, h * 0.02f, 0.0);
                cap(out, stack, w * 1.05f, h * 1.02f, Math.PI / 8.0);
            }
            // Pops the push above so the next entity's translation starts from the context's own
            // matrix.
            stack.method_22909();
            drawn++;
            if (info.owner == mine && mine >= 0) {
                // The pip row floats 0.55 above the top of the entity's box.
                pips(context, new class_243(px, py + h + 0.55, pz), count, cam);
            }
        }
    }

    private static void pips(WorldRenderContext context, class_243 at, int stacks, class_243 cam) {
        // Skipped when the pip row is more than 32 blocks away (squared 1024) or within 2 blocks
        // (squared 4).
        class_243 rel = at.method_1020(cam);
        if (rel.method_1027() > 32.0 * 32.0 || rel.method_1027() < 4.0) {
            return;
        }
        Quaternionf rot = context.camera().method_23767();
        // The camera's right and up axes, so every rectangle below faces the viewer.
        Vector3f x = new Vector3f(1f, 0f, 0f).rotate(rot);
        Vector3f y = new Vector3f(0f, 1f, 0f).rotate(rot);
        // toCam is the unit vector from the pips to the camera. Slots sit 0.02 and the icon 0.04
        // nearer than the track so they draw over it.
        class_243 toCam = rel.method_1021(-1).method_1029();
        class_243 front = rel.method_1019(toCam.method_1021(0.02));
        class_243 near = rel.method_1019(toCam.method_1021(0.04));
        Matrix4f mat = context.matrixStack().method_23760().method_23761();

        // Dark track and empty slots, bright slots, and the web-thread glyph.
        class_4588 back = context.consumers().getBuffer(class_1921.method_49042());
        // Track with half-extents 0.50 by 0.115, centred on rel.
        rect(back, mat, rel, x, y, 0.50f, 0.115f, 0x10141F, 150);
        // Empty slots fill indices from stacks to 4. A slot sits (i - 1.5) * 0.17 along the right
        // axis: index 0 at -0.255 and index 4 at +0.425.
        for (int i = stacks; i < 5; i++) {
            class_243 p = front.method_1031(x.x * (i - 1.5) * 0.17, x.y * (i - 1.5) * 0.17,
                    x.z * (i - 1.5) * 0.17);
            rect(back, mat, p, x, y, 0.050f, 0.050f, 0x5C6482, 170);
        }
        class_4588 glow = context.consumers().getBuffer(class_1921.method_23593());
        for (int i = 0; i < stacks; i++) {
            class_243 p = front.method_1031(x.x * (i - 1.5) * 0.17, x.y * (i - 1.5) * 0.17,
                    x.z * (i - 1.5) * 0.17);
            // Filled pips are slightly larger than the empty slots, and the fifth one is fully
            // opaque.
            rect(glow, mat, p, x, y, 0.062f, 0.062f, SILK, i == 4 ? 255 : 225);
        }

        // Small web icon to the left of the pips.
        class_243 icon = near.method_1031(x.x * -0.42, x.y * -0.42, x.z * -0.42);
        class_4588 web = context.consumers().getBuffer(WEB);
        // Corner signs in the same order as quad, scaled below to a 0.10 half-size.
        float[][] q = {{-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
        for (int k = 0; k < 4; k++) {
            web.method_22918(mat, (float) icon.field_1352 + (x.x * q[k][0] + y.x * q[k][1]) * 0.10f,
                            (float) icon.field_1351 + (x.y * q[k][0] + y.y * q[k][1]) * 0.10f,
                            (float) icon.field_1350 + (x.z * q[k][0] + y.z * q[k][1]) * 0.10f)
                    .method_1336(255, 255, 255, 255)
                    .method_22913(k == 0 || k == 3 ? 0f : 1f, k < 2 ? 0f : 1f)
                    .method_22922(class_4608.field_21444)
                    .method_22916(15728880)
                    .method_22914(0, 1, 0)
                    .method_1344();
        }
    }

    private static void rect(class_4588 buf, Matrix4f m, class_243 at, Vector3f x, Vector3f y,
                             float w, float h, int rgb, int alpha) {
        // Corners of a rectangle with half-extents w and h, in the plane spanned by x and y,
        // around at.
        float[][] p = {{-w, -h}, {w, -h}, {w, h}, {-w, h}};
        // Emit both windings so the quad shows from either side.
        for (int wind = 0; wind < 2; wind++) {
            for (int k = 0; k < 4; k++) {
                // The second pass reads the corners in reverse (3 - k), so eight vertices are
                // emitted per rectangle.
                float[] q = p[wind == 0 ? k : 3 - k];
                buf.method_22918(m, (float) at.field_1352 + x.x * q[0] + y.x * q[1],
                                (float) at.field_1351 + x.y * q[0] + y.y * q[1],
                                (float) at.field_1350 + x.z * q[0] + y.z * q[1])
                        .method_1336((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha)
                        .method_1344();
            }
        }
    }

    // ---- introspection ------------------------------------------------

    public static int trackedForTests() {
        return INFO.size();
    }

    public static int drawnForTests() {
        return drawn;
    }

    public static int stacksForTests(int entityId) {
        Info i = INFO.get(entityId);
        return i == null ? 0 : i.stacks;
    }

    public static String stateForTests() {
        StringBuilder sb = new StringBuilder();
        // Entries are listed as id:stacks and marked (mine) for the local player's targets. With
        // no player, -2 is compared, so an owner of -1 never matches.
        INFO.forEach((id, i) -> sb.append(id).append(':').append(i.stacks)
                .append(i.owner == (class_310.method_1551().field_1724 == null ? -2
                        : class_310.method_1551().field_1724.method_5628()) ? "(mine) " : " "));
        return sb.length() == 0 ? "none" : sb.toString().trim();
    }
}
