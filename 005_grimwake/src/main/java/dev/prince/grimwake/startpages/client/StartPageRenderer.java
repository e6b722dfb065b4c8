/*
 * Draws a data-driven start page onto an item stack each frame. render reads the page name and the
 * open and burst times from the stack's "sp" tag, and view loads and caches the page's JSON as a
 * View. Layers are then drawn back to front: wings, under-sprites, base page, a cover wiped away
 * line by line, hover glow, sprites, fx, geo models, items and flies. All primitives share the
 * static mat, buf, addMode and alphaAll, so a buffer must be chosen through page, light or the
 * atlas before quads are emitted, and mat must be re-read after any push or pop. Per-open
 * animation state lives in Live, a crosshair ray is intersected with the page plane to ease the
 * begin button's light, and clear drops every cache so pages and textures reload.
 */
package dev.prince.grimwake.startpages.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.prince.grimwake.geo.client.GeoDraw;
import dev.prince.grimwake.startpages.StartPages;
import dev.prince.grimwake.startpages.StartSpec;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1060;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws start pages on items: textured quads, additive glow layers, procedural
 * fx, GeckoLib geometry, and a crosshair hit test on the page plane.
 */
public final class StartPageRenderer {
    /**
     * Only static members are used; no instance is ever made.
     */
    private StartPageRenderer() {}

    /** Full-bright packed light. */
    static final int FULL = 0x00F000F0;

    // Depth slots in page units; ZB scales spec z offsets into them.
    static final float Z_BASE = 0.5F;
    /**
     * The render matrix scales z by 1, so these slots are raw depths; each later layer sits
     * slightly above the one before it.
     */
    static final float Z_COVER = 0.53F;
    static final float Z_HOVER = 0.56F;
    static final float Z_SPRITE = 0.59F;
    static final float Z_FX = 0.64F;
    /**
     * Example: a sprite with spec z 0.001 lands at 0.59 + 0.001 * 50 = 0.64, the fx slot.
     */
    static final float ZB = 50.0F;

    /**
     * Soft texture shared by every additive dot, beam and glint; view registers it as a mipped
     * texture.
     */
    static final class_2960 DOT = new class_2960("grimwake_reborn", "textures/startpages/fx/dot.png");

    /**
     * Incremented only when render reaches the end of its try block, so frames that return early
     * or throw are not counted.
     */
    private static long draws;

    /** One loaded page. */
    static final class View {
        /**
         * Page name; it also forms the texture folder used by tex.
         */
        String page;
        /**
         * Page size in page units; render scales by 1/w and 1/h so the whole page maps onto a unit
         * square.
         */
        float w, h;
        JsonObject raw;               // whole spec; layer lists are read each frame
        class_2960 base, hover, cover;
        /**
         * Rectangles read as x0, y0, x1, y1 in page units.
         */
        float[] hoverBox, coverBox;
        /**
         * Button rectangles in the same layout; a spec without the button leaves an all-zero array
         * here.
         */
        float[] begin, close;
        /**
         * One rectangle per text line, revealed in list order by the cover wipe.
         */
        float[][] lines;
        /**
         * Burst length in ticks; it drives the final fade, sprite burst growth and the wing
         * spread.
         */
        int burstTicks;
    }

    /**
     * VIEWS holds parsed pages; MISSING remembers pages that were absent or failed, so they are
     * not looked up again every frame.
     */
    private static final Map<String, View> VIEWS = new HashMap<>();
    private static final Set<String> MISSING = new HashSet<>();

    /**
     * Empties every cache, including the texture id sets, so the next render re-reads JSON and
     * registers textures again; IcarusWings is reset too.
     */
    static void clear() {
        VIEWS.clear();
        MISSING.clear();
        ALIAS.clear();
        LIVE.clear();
        REGISTERED.clear();
        IcarusWings.reset();
    }

    /** Load + cache a page; null when its JSON does not exist on this client. */
    static View view(String page) {
        // On a cache miss for a page already in MISSING, v is still null, so the null result is
        // returned without touching resources.
        View v = VIEWS.get(page);
        if (v != null || MISSING.contains(page)) return v;
        class_310 mc = class_310.method_1551();
        try {
            // Example: page "moon" is read from grimwake_reborn:startpages/moon.json.
            class_2960 json = new class_2960("grimwake_reborn", "startpages/" + page + ".json");
            Optional<class_3298> res = mc.method_1478().method_14486(json);
            // An absent resource is recorded so later frames skip straight to null.
            if (res.isEmpty()) { MISSING.add(page); return null; }
            StartSpec spec;
            // The reader is closed even when parsing throws; the exception then reaches the catch
            // below.
            try (var r = new InputStreamReader(res.get().method_14482(), StandardCharsets.UTF_8)) {
                spec = StartSpec.parse(page, r);
            }
            v = new View();
            v.page = page;
            v.w = spec.w;
            v.h = spec.h;
            v.raw = spec.raw;
            v.burstTicks = spec.burstTicks;
            v.base = tex(page, "base");
            v.hover = tex(page, "hover");
            // The hover box is read from the "hover" object; render draws it on every frame where
            // the hover light is visible.
            v.hoverBox = StartSpec.box(StartSpec.obj(spec.raw, "hover"), "box");
            JsonObject cov = StartSpec.obj(spec.raw, "cover");
            // The cover is optional; without it cover stays null and render skips the wipe step.
            if (cov != null) {
                v.cover = tex(page, "cover");
                v.coverBox = StartSpec.box(cov, "box");
            }
            JsonArray ls = StartSpec.arr(spec.raw, "lines");
            // Each line entry becomes a float array that the wipe reads as x0, y0, x1, y1.
            v.lines = new float[ls.size()][];
            for (int i = 0; i < ls.size(); i++) v.lines[i] = StartSpec.floats(ls.get(i).getAsJsonArray());
            StartSpec.Rect b = spec.button("begin");
            // Flattened so that in() can test the crosshair against it directly.
            v.begin = b == null ? new float[4] : new float[]{b.x0(), b.y0(), b.x1(), b.y1()};
            StartSpec.Rect c = spec.button("close");
            v.close = c == null ? new float[4] : new float[]{c.x0(), c.y0(), c.x1(), c.y1()};
            // Register the sprite textures up front.
            for (JsonElement e : StartSpec.arr(spec.raw, "sprites"))
                tex(page, StartSpec.s(e.getAsJsonObject(), "tex", "x"));
            // DOT is registered here as well, so fx textures exist before the first draw.
            mip(DOT);
            // The view is cached only after every step succeeded; any exception skips this and
            // marks the page missing instead.
            VIEWS.put(page, v);
            return v;
        } catch (Exception e) {
            // The failure is logged once, because the page stays in MISSING until clear runs.
            StartPages.LOG.warn("Start page {} could not be loaded on the client", page, e);
            MISSING.add(page);
            return null;
        }
    }

    /**
     * Example: page "moon" with name "base" gives
     * grimwake_reborn:textures/startpages/moon/base.png. sprite calls this every frame, and mip's
     * REGISTERED set keeps the repeats cheap.
     */
    static class_2960 tex(String page, String name) {
        return mip(new class_2960("grimwake_reborn", "textures/startpages/" + page + "/" + name + ".png"));
    }

    /**
     * Ids that mip has already handled; clear empties it so a reload registers them again.
     */
    private static final Set<class_2960> REGISTERED = new HashSet<>();

    /** Registers the id as a MipTexture once, unless one is already there. */
    static class_2960 mip(class_2960 id) {
        class_1060 tm = class_310.method_1551().method_1531();
        // A repeated id makes add return false, which skips the texture manager entirely; an
        // existing MipTexture under the id is left in place.
        if (REGISTERED.add(id) && !(tm.method_34590(id, null) instanceof MipTexture))
            tm.method_4616(id, new MipTexture(id, id));
        return id;
    }

    private static final Map<class_2960, class_2960> ALIAS = new HashMap<>();

    /** Registers a MipTexture copy of any texture under its own grimwake_reborn id. */
    static class_2960 alias(class_2960 source) {
        // One alias per source texture, cached in ALIAS, so the MipTexture is built only on the
        // first request.
        return ALIAS.computeIfAbsent(source, s -> {
            // The source namespace becomes a folder and slashes become underscores; example:
            // grimwake_reborn:textures/gui/a/b.png maps to
            // grimwake_reborn:startpages_alias/grimwake_reborn/textures_gui_a_b.png.
            class_2960 id = new class_2960("grimwake_reborn",
                    "startpages_alias/" + s.method_12836() + "/" + s.method_12832().replace('/', '_'));
            class_310.method_1551().method_1531()
                    .method_4616(id, new MipTexture(id, s));
            return id;
        });
    }

    /**
     * Page render layers, cached per texture. The constructor only exists so
     * the builders can reach the inherited render state fields.
     */
    private static final class Layers extends class_1921 {
        private Layers() {
            super("grimwake_startpage_factory", class_290.field_1592,
                    class_293.class_5596.field_27382, 256, false, false, () -> {}, () -> {});
        }

        /**
         * One layer object per texture id, so getBuffer receives the same layer on every frame for
         * a given texture.
         */
        private static final Map<class_2960, class_1921> PAGE = new HashMap<>();
        private static final Map<class_2960, class_1921> ADD = new HashMap<>();
        /**
         * Built lazily on the first atlas() call and kept until the class unloads; clear does not
         * reset it.
         */
        private static class_1921 ATLAS;

        static class_1921 page(class_2960 t) {
            // Mipped, so the page art filters cleanly when drawn small.
            return PAGE.computeIfAbsent(t, id -> class_1921.method_24049(
                    "grimwake_startpage", class_290.field_20888,
                    class_293.class_5596.field_27382, 1024, false, true,
                    class_1921.class_4688.method_23598()
                    .method_34578(field_29427)
                    .method_34577(new class_4668.class_4683(id, true, true))  // blur + mipmap
                    .method_23615(field_21370)
                    .method_23608(field_21383)
                    .method_23603(field_21345)
                    .method_23617(false)));
        }

        /** The block atlas, mipped, for item sprites drawn at varying scales. */
        static class_1921 atlas() {
            // Unlike the page layers, the atlas layer turns blur off and keeps mipmapping on.
            if (ATLAS == null) ATLAS = class_1921.method_24049(
                    "grimwake_startpage_items", class_290.field_20888,
                    class_293.class_5596.field_27382, 1024, false, true,
                    class_1921.class_4688.method_23598()
                    .method_34578(field_29427)
                    .method_34577(new class_4668.class_4683(class_1059.field_5275, false, true))
                    .method_23615(field_21370)
                    .method_23608(field_21383)
                    .method_23603(field_21345)
                    .method_23617(false));
            return ATLAS;
        }

        /** Additive-blended layer for glow fx and additive sprites. */
        static class_1921 add(class_2960 t) {
            // Differs from the page layer only in its transparency state and an added write-mask
            // setting.
            return ADD.computeIfAbsent(t, id -> class_1921.method_24049(
                    "grimwake_startpage_glow", class_290.field_20888,
                    class_293.class_5596.field_27382, 1024, false, true,
                    class_1921.class_4688.method_23598()
                    .method_34578(field_29427)
                    .method_34577(new class_4668.class_4683(id, true, true))
                    .method_23615(field_21366)
                    .method_23608(field_21383)
                    .method_23603(field_21345)
                    .method_23616(field_21350)
                    .method_23617(false)));
        }
    }

    /** Per-open-page state: first-seen game times, frame nanotime for dt, fired clips. */
    static final class Live {
        /**
         * Moved toward 0 or 1 in render each frame at a rate set by dt.
         */
        float hover;                 // eased 0..1 light ramp
        float seen = -1;             // game time the page first drew
        /**
         * Game time at which the burst was first drawn; -1 until then.
         */
        float bSeen = -1;
        /**
         * System.nanoTime of the previous frame for this open; 0 means there was no previous
         * frame, so dt starts at 0.
         */
        long nanos;
        /**
         * Clip keys already passed to GeoDraw.trigger, so each intro or burst clip fires once per
         * open.
         */
        final Set<String> fired = new HashSet<>();
    }

    /**
     * Keyed by "page:t0", so reopening the same page at a new time starts fresh state.
     */
    private static final Map<String, Live> LIVE = new HashMap<>();

    // ---- per-draw state ----
    private static Matrix4f mat;
    /**
     * Current vertex consumer; page, light and item replace it before emitting quads.
     */
    private static class_4588 buf;
    /**
     * Global alpha multiplier applied in col and to geo models; 1 outside the final burst fade.
     */
    private static float alphaAll = 1;
    // Scratch for cursor hit-testing.
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f INV = new Matrix4f();
    private static final Vector4f P = new Vector4f(), Q = new Vector4f();
    /**
     * Set by page and light, read by col to decide how alpha is encoded.
     */
    private static boolean addMode;

    /** Draws the start page named by the stack's "sp" NBT. */
    public static void render(class_1799 stack, class_811 mode, class_4587 m, class_4597 v,
                              int light, int overlay) {
        class_2487 n = stack.method_7941("sp");
        if (n == null) return;                // edition without a start page
        class_310 mc = class_310.method_1551();
        // Game time comes from the world, so nothing is drawn without one.
        if (mc.field_1687 == null) return;
        String page = n.method_10558("page");

        View vw = view(page);
        if (vw == null) return;
        // t0 is the open tick; a negative b means the burst has not started.
        long t0 = n.method_10537("t0");
        long b = n.method_10537("b");
        // Game time since the open plus the partial tick. sec assumes 20 ticks per second.
        long gt = mc.field_1687.method_8510();
        // A t0 later than the current game time is treated as 0. Example: gt 1000, t0 940, partial
        // tick 0.5 gives now 60.5 and sec 3.025.
        float now = (float) (gt - (t0 <= gt ? t0 : 0)) + mc.method_1488();
        float sec = now / 20f;
        String key = vw.page + ":" + t0;
        // One Live per open of a page, keyed by its open time; at most 16 kept.
        Live live = LIVE.computeIfAbsent(key, k -> new Live());
        // age counts from the first frame the page was drawn, not from t0; example: first draw at
        // now 60.5 gives age 0, and age 20 at now 80.5.
        if (live.seen < 0) live.seen = now;
        // bAge counts in the same way from the first frame drawn after the burst began.
        if (b >= 0 && live.bSeen < 0) live.bSeen = now;
        float age = Math.max(0, now - live.seen);
        float bAge = b >= 0 ? Math.max(0, now - live.bSeen) : -1;
        // When a 17th entry appears, all other entries are dropped and only the current one is
        // kept.
        if (LIVE.size() > 16) { LIVE.clear(); LIVE.put(key, live); }
        long nt = System.nanoTime();
        // Capped at 0.1 s so a stall does not snap the easing; a 16 ms frame gives dt 0.016.
        float dt = live.nanos == 0 ? 0 : Math.min(0.1f, (nt - live.nanos) / 1e9f);
        live.nanos = nt;
        // Everything fades out over the last 6 ticks of the burst.
        alphaAll = bAge < 0 ? 1 : class_3532.method_15363(1 - (bAge - (vw.burstTicks - 6)) / 6f, 0, 1);

        // Paired with the pop in finally; every later transform in this method is undone there.
        m.method_22903();
        try {
            // When the camera is on the other side, the matrix is shifted and mirrored in x and z
            // so the page still faces it.
            if (!cameraOnPlusZ(m)) { m.method_46416(1, 0, 1); m.method_22905(-1, 1, -1); }   // face the viewer
            m.method_46416(0, 1, 0);
            // With w 200 and h 300, page point (100, 150) lands at local (0.5, 0.5): x is divided
            // by 200, and y becomes 1 - 150/300, so page y grows downward from the top edge.
            m.method_22905(1 / vw.w, -1 / vw.h, 1);
            // Captured after the page transforms; aim and every primitive depend on it.
            mat = m.method_23760().method_23761();

            // Ease the hover light toward 1 while the crosshair is on the begin button.
            float[] aim = aim(mc);
            // The begin button reacts only before the burst.
            boolean onBegin = bAge < 0 && aim != null && in(aim, vw.begin);
            float want = onBegin ? 1 : 0;
            // Example: dt 0.016 gives a factor of 0.224, so hover rises from 0 to 0.224 in one
            // frame.
            live.hover += (want - live.hover) * Math.min(1f, dt * 14f);

            // 1. wings and under-sprites
            JsonObject wings = StartSpec.obj(vw.raw, "wings");
            // Wings come first so that later layers cover them.
            if (wings != null) wings(m, v, wings, sec, bAge, vw);
            for (JsonElement e : StartSpec.arr(vw.raw, "sprites"))
                if (e.getAsJsonObject().has("under")) sprite(v, vw, e.getAsJsonObject(), sec, bAge);
            // 2. base page
            buf = page(v, vw.base);
            quad(0, 0,
                    vw.w, vw.h, Z_BASE, 0, 0, 1, 1, 0xFFFFFF, 1f);
            // 3. cover, wiped away line by line from the open time.
            if (vw.cover != null && vw.lines.length > 0) {
                float span = Math.max(14f, vw.lines.length * 2.2f);
                float rev = (age - 6f) / span * vw.lines.length;
                // Once every line is revealed, the cover layer is not requested at all.
                if (rev < vw.lines.length) {
                    buf = page(v, vw.cover);
                    float[] cb = vw.coverBox;
                    float cw = cb[2] - cb[0], ch = cb[3] - cb[1];
                    for (int i = 0; i < vw.lines.length; i++) {
                        float a = 1 - class_3532.method_15363(rev - i, 0, 1);
                        if (a <= 0) continue;
                        float[] l = vw.lines[i];
                        // Each line's rectangle grows by 1 unit on every side, clamped to the
                        // cover box; UVs are taken relative to the cover box, so the cover texture
                        // spans that box exactly.
                        float x0 = Math.max(cb[0], l[0] - 1);
                        float y0 = Math.max(cb[1], l[1] - 1);
                        float x1 = Math.min(cb[2], l[2] + 1);
                        float y1 = Math.min(cb[3], l[3] + 1);
                        quad(x0, y0, x1, y1, Z_COVER,
                                (x0 - cb[0]) / cw, (y0 - cb[1]) / ch, (x1 - cb[0]) / cw, (y1 - cb[1]) / ch, 0xFFFFFF, a);
                    }
                }
            }
            // 4. hover texture: eased hover or the fx pulse, fully on during the burst.
            float breath = bAge >= 0 ? 1 : Math.max(live.hover, pulse(vw, sec));
            // Near-invisible hover is skipped, which avoids requesting the layer.
            if (breath > 0.01f) {
                buf = page(v, vw.hover);
                float[] hb = vw.hoverBox;
                quad(hb[0], hb[1], hb[2], hb[3], Z_HOVER, 0, 0, 1, 1, 0xFFFFFF, breath);
            }
            // 5. sprites, fx, geo, items, flies
            for (JsonElement e : StartSpec.arr(vw.raw, "sprites"))
                if (!e.getAsJsonObject().has("under")) sprite(v, vw, e.getAsJsonObject(), sec, bAge);
            for (JsonElement fx : StartSpec.arr(vw.raw, "fx")) fx(v, vw, fx.getAsJsonObject(), sec, age, bAge);
            // Each geo entry gets a key from its index, which keeps its instance id and fired
            // clips separate from the others.
            for (int i = 0; i < StartSpec.arr(vw.raw, "geo").size(); i++)
                geo(m, v, StartSpec.arr(vw.raw, "geo").get(i).getAsJsonObject(), key + ":geo" + i, live, bAge);
            for (JsonElement it : StartSpec.arr(vw.raw, "items")) items(m, v, it.getAsJsonObject(), sec, bAge, mc);
            JsonArray flies = StartSpec.arr(vw.raw, "flies");
            if (flies.size() > 0) flies(m, v, flies, sec, age, bAge);
            draws++;
        } finally {
            m.method_22909();                 // always — corrupts the stack otherwise
            // Cleared so that no primitive can use a stale matrix or buffer outside render.
            buf = null;
            mat = null;
        }
    }

    /** Sinus pulse amplitude from the first pulse fx, else 0. */
    static float pulse(View vw, float sec) {
        // Only the first fx whose kind is "pulse" counts; example k 0.3 swings the result between
        // 0 and 0.3 at 2.2 radians per second.
        for (JsonElement e : StartSpec.arr(vw.raw, "fx")) {
            JsonObject f = e.getAsJsonObject();
            if (!StartSpec.s(f, "kind", "").equals("pulse")) continue;
            return StartSpec.f(f, "k", 0.3f) * (0.5f + 0.5f * (float) Math.sin(sec * 2.2));
        }
        return 0;
    }

    /**
     * Inclusive test against a rectangle laid out as x0, y0, x1, y1.
     */
    static boolean in(float[] p, float[] r) { return p[0] >= r[0] && p[0] <= r[2] && p[1] >= r[1] && p[1] <= r[3]; }

    /** Ray-cast the camera ray onto the z=0.5 page plane in page units. */
    static float[] aim(class_310 mc) {
        // Reads mat, so it is only valid while render has it set.
        class_4184 cam = mc.field_1773.method_19418();
        if (mc.field_1724 == null) return null;
        // Reconstruct the view rotation from pitch/yaw.
        VIEW.rotationX((float) Math.toRadians(cam.method_19329()))
                .rotateY((float) Math.toRadians(cam.method_19330() + 180));
        // The inverse of the page matrix takes points back into page units.
        INV.set(mat).invert();                 // page units -> view space
        class_243 look = class_243.method_1030(cam.method_19329(), cam.method_19330());
        // Q starts at the origin and becomes the eye position.
        Q.set(0, 0, 0, 1);
        VIEW.transform(Q);
        INV.transform(Q);                      // eye, page units
        // P is one unit along the gaze direction, so Q to P is the ray.
        P.set((float) look.field_1352, (float) look.field_1351, (float) look.field_1350, 1);
        VIEW.transform(P);
        INV.transform(P);                      // ray end, page units
        float dz = P.z - Q.z;
        // A ray parallel to the page, or any non-finite value, gives no hit.
        if (!Float.isFinite(dz) || Math.abs(dz) < 1e-7) return null;
        // Parameter at which the ray reaches the base depth; example: Q.z 3 and P.z 2 give dz -1
        // and t 2.5.
        float t = (Z_BASE - Q.z) / dz;
        if (t < 0) return null;                // page behind the camera
        // The hit is returned in page units, ready for in() against the button rectangles.
        float x = Q.x + (P.x - Q.x) * t, y = Q.y + (P.y - Q.y) * t;
        return Float.isFinite(x) && Float.isFinite(y) ? new float[]{x, y} : null;
    }

    /** Whether the camera lies on the +Z side of the item's local plane. */
    private static boolean cameraOnPlusZ(class_4587 matrices) {
        Matrix4f m = matrices.method_23760().method_23761();
        // P is the item's center after the pose, and Q is that center moved 0.5 along local +Z.
        m.transform(P.set(0.5f, 0.5f, 0.5f, 1));
        m.transform(Q.set(0.5f, 0.5f, 1, 1));
        // Dot product of the local +Z direction with the vector from the center to the origin of
        // the transformed space; a positive value means that origin is on the +Z side.
        return (Q.x - P.x) * -P.x + (Q.y - P.y) * -P.y + (Q.z - P.z) * -P.z > 0;
    }

    // ---- primitives: mat maps page units to the book's placed origin ----

    static class_4588 page(class_4597 v, class_2960 t) {
        // Switching buffers also switches how col encodes alpha, so page and light must be called
        // before the quads they cover.
        addMode = false;
        return v.getBuffer(Layers.page(t));
    }

    /** The additive variant used by fx and additive sprites. */
    static class_4588 light(class_4597 v, class_2960 t) {
        addMode = true;
        return v.getBuffer(Layers.add(t));
    }

    /**
     * Returns r, g, b, a in 0..255. Example with 0xFF8000, a 0.5 and alphaAll 1: additive gives
     * (127, 64, 0, 255) and alpha mode gives (255, 128, 0, 127).
     */
    static int[] col(int rgb, float a) {
        float k = class_3532.method_15363(a * alphaAll, 0, 1);
        if (addMode)   // additive adds "light": weight by alpha via brightness
            return new int[]{
                    (int) (((rgb >> 16) & 0xFF) * k), (int) (((rgb >> 8) & 0xFF) * k),
                    (int) ((rgb & 0xFF) * k), 255};
        return new int[]{(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, (int) (k * 255)};
    }

    /** Axis quad in page units on a plane z. UV origin top-left. */
    static void quad(float x0, float y0, float x1, float y1, float z, float u0, float v0, float u1, float v1,
                     int rgb, float a) {
        int[] c = col(rgb, a);
        // Skip quads that would contribute nothing.
        if (c[3] == 0 || addMode && c[0] + c[1] + c[2] == 0) return;
        int r = c[0], g = c[1], bl = c[2], al = c[3];
        // Vertices run (x0,y0), (x0,y1), (x1,y1), (x1,y0) around the rectangle, with full-bright
        // light.
        buf.method_22918(mat, x0, y0, z).method_1336(r, g, bl, al).method_22913(u0, v0).method_22916(FULL).method_1344();
        buf.method_22918(mat, x0, y1, z).method_1336(r, g, bl, al).method_22913(u0, v1).method_22916(FULL).method_1344();
        buf.method_22918(mat, x1, y1, z).method_1336(r, g, bl, al).method_22913(u1, v1).method_22916(FULL).method_1344();
        buf.method_22918(mat, x1, y0, z).method_1336(r, g, bl, al).method_22913(u1, v0).method_22916(FULL).method_1344();
    }

    /** A rotated quad centered at (cx,cy) — sprites, spokes, beams. */
    static void quadAt(float cx, float cy, float w, float h, float ang, float z, int rgb, float a, boolean flip) {
        // Uses the whole texture.
        quadAt(cx, cy, w, h, ang, z, rgb, a, flip, 0, 0, 1, 1);
    }

    /** UV-windowed rotated quad; item sprites use it with atlas UVs. */
    static void quadAt(float cx, float cy, float w, float h, float ang, float z, int rgb, float a, boolean flip,
                       float U0, float V0, float U1, float V1) {
        int[] cl = col(rgb, a);
        if (cl[3] == 0 || addMode && cl[0] + cl[1] + cl[2] == 0) return;
        int r = cl[0], g = cl[1], bl = cl[2], al = cl[3];
        // Corners are rotated by ang radians around the center.
        float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
        float hw = w / 2, hh = h / 2;
        // flip mirrors the image horizontally by swapping the U edges.
        float u0 = flip ? U1 : U0, u1 = flip ? U0 : U1;
        float[][] p = new float[][]{{-hw, -hh, u0, V0}, {-hw, hh, u0, V1}, {hw, hh, u1, V1}, {hw, -hh, u1, V0}};
        for (float[] q : p) {
            // Rotated corner: x' = x cos - y sin and y' = x sin + y cos; with ang pi/2, corner
            // (-hw, -hh) moves to offset (hh, -hw).
            buf.method_22918(mat, cx + q[0] * c - q[1] * s, cy + q[0] * s + q[1] * c, z)
               .method_1336(r, g, bl, al).method_22913(q[2], q[3]).method_22916(FULL).method_1344();
        }
    }

    static void dot(class_4597 v, float x, float y, float size, int rgb, float a) {
        // Replaces buf with the additive DOT buffer, so callers that draw other layers must
        // re-select theirs.
        buf = light(v, DOT);
        quadAt(x, y, size, size, 0, Z_FX, rgb, a, false);
    }

    static void beam(class_4597 v, float x0, float y0, float x1, float y1, float width, int rgb, float a) {
        buf = light(v, DOT);
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Very short beams draw nothing, but buf has already been switched.
        if (len < 0.01f) return;
        // The quad is len + width long so its soft ends overlap the endpoints; example: (0,0) to
        // (30,40) gives len 50, and the quad is rotated by atan2(40, 30), about 0.927 radians.
        quadAt((x0 + x1) / 2, (y0 + y1) / 2, len + width, width, (float) Math.atan2(dy, dx), Z_FX, rgb, a, false);
    }

    static int rgb(JsonObject o, String k, int d) {
        JsonArray a = StartSpec.arr(o, k);
        // Fewer than three entries fall back to the default colour.
        if (a.size() < 3) return d;
        // Each channel is masked to 8 bits; example: [255, 128, 0] gives 0xFF8000, and 300 becomes
        // 44.
        return ((a.get(0).getAsInt() & 0xFF) << 16) | ((a.get(1).getAsInt() & 0xFF) << 8) | (a.get(2).getAsInt() & 0xFF);
    }

    /** 0..1 hash noise keyed by (seed, i) — stable across frames. */
    static float rnd(int seed, int i) {
        // Integer mixing of seed and index; the same inputs always give the same value, so layouts
        // derived from it do not jump between frames.
        int h = seed * -1640531535 + i * -2048144777;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        h *= 695872825;
        h ^= h >>> 15;
        // The low 24 bits divided by 2^24 give a value in [0, 1).
        return (h & 0xFFFFFF) / 16777216f;
    }

    // ---- constant sprites ----
    static void sprite(class_4597 v, View vw, JsonObject o, float sec, float bAge) {
        // Resolved every frame; mip's set means registration happens only the first time.
        class_2960 t = tex(vw.page, StartSpec.s(o, "tex", "x"));
        float cx = StartSpec.f(o, "cx", 0), cy = StartSpec.f(o, "cy", 0);
        float w = StartSpec.f(o, "w", 10), h = StartSpec.f(o, "h", 10);
        float spin = StartSpec.f(o, "spin", 0);
        // "under" draws behind the cover
        float z = o.has("under") ? 0.47f : Z_SPRITE + StartSpec.f(o, "z", 0) * ZB;
        float amp = StartSpec.f(o, "pulse", 0), rate = StartSpec.f(o, "rate", 2.4f);
        // Example: pulse 0.2 scales between 1 and 1.2.
        float s = 1f + amp * (0.5f + 0.5f * (float) Math.sin(sec * rate));
        // The growth follows a sine across the burst, peaking halfway and returning to 1 at its
        // end; example: burst_grow 0.5 at half the burst gives 1.5 times the size.
        if (bAge >= 0) s *= 1f + StartSpec.f(o, "burst_grow", 0) * (float) Math.sin(Math.min(1f, bAge / vw.burstTicks) * Math.PI);
        // spin is degrees per second; burst_spin adds up to its full value in degrees by the end
        // of the burst and then holds.
        float ang = (float) Math.toRadians(spin * sec
                + (bAge >= 0 ? StartSpec.f(o, "burst_spin", 0) * Math.min(1f, bAge / vw.burstTicks) : 0));
        boolean add = StartSpec.s(o, "mode", "alpha").equals("add");
        buf = add ? light(v, t) : page(v, t);
        quadAt(cx, cy, w * s, h * s, ang, z, 0xFFFFFF, StartSpec.f(o, "alpha", 1), false);
    }

    // ---- fx library ----
    static void fx(class_4597 v, View vw, JsonObject o, float sec, float age, float bAge) {
        String kind = StartSpec.s(o, "kind", "");
        int col = rgb(o, "color", 0xFFFFFF);
        // The seed comes from the kind name, so two fx of the same kind share their random layout.
        int seed = kind.hashCode();
        // "ticks" overrides the burst length for this fx only; bp is burst progress, -1 before the
        // burst.
        float bt = StartSpec.f(o, "ticks", vw.burstTicks);
        float bp = bAge < 0 ? -1f : bAge / bt;
        // Unknown kinds draw nothing.
        switch (kind) {
            case "twinkle": {                                  // sin-gated 4-point stars
                JsonArray pts = StartSpec.arr(o, "pts");
                float size = StartSpec.f(o, "size", 8);
                for (int i = 0; i < pts.size(); i++) {
                    float[] p = StartSpec.floats(pts.get(i).getAsJsonArray());
                    // Each point is offset by 2.1 radians of phase; stars below 0.2 brightness are
                    // skipped.
                    float a = Math.max(0, (float) Math.sin(sec * 1.7 + i * 2.1));
                    if (a < 0.2f) continue;
                    // Each star is a cross of two beams, each 2 * size * a long.
                    beam(v, p[0] - size * a, p[1], p[0] + size * a, p[1], 2f, col, a);
                    beam(v, p[0], p[1] - size * a, p[0], p[1] + size * a, 2f, col, a);
                }
                break;
            }
            case "flicker": {                                  // multi-sin brightness wick
                float x = StartSpec.f(o, "x", 0), y = StartSpec.f(o, "y", 0), r = StartSpec.f(o, "r", 20);
                // Two sines keep the base flicker between 0.5 and 1.0.
                float fl = 0.75f + 0.15f * (float) Math.sin(sec * 9.1) + 0.1f * (float) Math.sin(sec * 23.7 + 1);
                // Adds up to 1.2 at mid-burst, growing both the size and the alpha of the glow.
                if (bAge >= 0) fl += 1.2f * (float) Math.sin(Math.min(1f, bp) * Math.PI);
                dot(v, x, y, r * 2 * fl, col, StartSpec.f(o, "k", 0.6f) * fl);
                break;
            }
            case "embers": {                                   // rising motes over boxes
                JsonArray boxes = StartSpec.arr(o, "boxes");
                int n = (int) StartSpec.f(o, "n", 12);
                float speed = StartSpec.f(o, "speed", 20), size = StartSpec.f(o, "size", 2);
                // Motes are spread round-robin over the boxes; an empty box list draws none.
                for (int i = 0; i < n && boxes.size() > 0; i++) {
                    float[] bx = StartSpec.floats(boxes.get(i % boxes.size()).getAsJsonArray());
                    float hgt = bx[3] - bx[1];
                    // ph is the height above the box bottom: each mote has its own speed factor of
                    // 0.7 to 1.3 and a start offset, wrapped by the box height.
                    float ph = (sec * speed * (0.7f + 0.6f * rnd(seed, i)) + rnd(seed + 1, i) * hgt) % hgt;
                    float y = bx[3] - ph;
                    float x = bx[0] + (bx[2] - bx[0]) * rnd(seed + 2, i) + (float) Math.sin(sec * 1.3 + i) * 2;
                    // Fades in at the bottom and out at the top; example: with a height of 40, ph
                    // 20 gives full alpha.
                    float a = (float) Math.sin(ph / hgt * Math.PI);
                    dot(v, x, y, size * 4, col, 0.75f * a);
                }
                break;
            }
            case "glint": {                                    // metallic band sweep
                float[] bx = StartSpec.box(o, "box");
                float per = StartSpec.f(o, "period", 3.5f), w = StartSpec.f(o, "width", 26);
                // f is the phase within the period.
                float f = (sec % per) / per;
                // The band centre moves from w left of the box to w right of it. Example: box
                // 0..100, w 26, f 0.5 gives x 50 and a band from 37 to 63.
                float x = bx[0] - w + (bx[2] - bx[0] + 2 * w) * f;
                // The band is clipped to the box, and its UVs are shifted so that only the
                // matching slice of the dot texture shows.
                float x0 = Math.max(bx[0], x - w / 2), x1 = Math.min(bx[2], x + w / 2);
                if (x1 > x0) {
                    buf = light(v, DOT);
                    quad(x0, bx[1], x1, bx[3], Z_FX,
                            (x0 - (x - w / 2)) / w, 0, (x1 - (x - w / 2)) / w, 1, col, StartSpec.f(o, "k", 0.5f));
                }
                break;
            }
            case "ecg": {                                      // scrolling heartbeat trace + sweeping head
                float x0 = StartSpec.f(o, "x0", 0), x1 = StartSpec.f(o, "x1", 100), y = StartSpec.f(o, "y", 0);
                float amp = StartSpec.f(o, "amp", 10), per = StartSpec.f(o, "period", 90);
                // The head wraps across x0..x1 at "speed" units per second.
                float head = x0 + ((sec * StartSpec.f(o, "speed", 60)) % (x1 - x0));
                if (bAge >= 0) amp *= 1f + 2.5f * (float) Math.sin(Math.min(1f, bp) * Math.PI); // stronger beat during the burst
                float px = x0, py = y + ecgY(x0 - x0, amp, per);
                // The trace is drawn in 2-unit steps, one beam per step.
                for (float x = x0 + 2; x <= x1; x += 2) {
                    float ny = y + ecgY(x - x0, amp, per);
                    // d is how far the head is ahead of this sample, wrapping around the trace
                    // width.
                    float d = head - x;
                    if (d < 0) d += x1 - x0;
                    // Example: width 100 and d 50 give 1 - 0.65 = 0.35.
                    float a = class_3532.method_15363(1 - d / (x1 - x0) * 1.3f, 0.12f, 1f); // fresh behind head, dim ahead
                    beam(v, px, py, x, ny, 2.2f, col, a);
                    px = x;
                    py = ny;
                }
                dot(v, head, y + ecgY(head - x0, amp, per), 9, col, 1f);
                break;
            }
            case "burst_ring": {                               // dotted ellipse opens and fades
                if (bp < 0 || bp > 1) break;
                float cx = StartSpec.f(o, "cx", 0), cy = StartSpec.f(o, "cy", 0);
                float rx = StartSpec.f(o, "rx", 50), ry = StartSpec.f(o, "ry", 20);
                // Example: bp 0.5 gives e 0.875 and a radius factor of 1.125.
                float e = 1 - (1 - bp) * (1 - bp) * (1 - bp); // ease-out: fast open, slow settle
                float k = 0.6f + 0.6f * e;                     // open 60% -> 120%
                float a = 1 - bp;
                for (int i = 0; i < 64; i++) {                 // dashed, not a continuous ring
                    // Indices 13 to 15 of each group of 16 are skipped, leaving 52 dots in four
                    // dashes.
                    if (i % 16 > 12) continue;
                    // The ring turns 0.7 radians over the burst.
                    float an = (float) (i / 64.0 * Math.PI * 2 + bp * 0.7);
                    dot(v, cx + (float) Math.cos(an) * rx * k, cy + (float) Math.sin(an) * ry * k, 7, col, a);
                }
                break;
            }
            case "burst_sparks": {                             // sparks fly outward and fade
                if (bp < 0 || bp > 1) break;
                float cx = StartSpec.f(o, "cx", 0), cy = StartSpec.f(o, "cy", 0);
                float rx = StartSpec.f(o, "rx", 50), ry = StartSpec.f(o, "ry", 20);
                int n = (int) StartSpec.f(o, "n", 20);
                // Quadratic ease-out; each spark keeps a fixed random angle and reach.
                float e = 1 - (1 - bp) * (1 - bp);
                for (int i = 0; i < n; i++) {
                    float an = rnd(seed, i) * 6.283f;
                    float d = (0.3f + 0.9f * rnd(seed + 3, i)) * e;   // burst outward, staggered
                    dot(v, cx + (float) Math.cos(an) * rx * d,
                            cy + (float) Math.sin(an) * ry * d + StartSpec.f(o, "fall", 0) * bp * bp, 5, col, 1 - bp);
                }
                break;
            }
            case "burst_flash": {                              // bright dot blooms and dies
                if (bp < 0 || bp > 1) break;
                // Rises from 0 to 1 at bp 0.5 and back to 0, while the diameter grows from 1.2 r
                // to 2.4 r.
                float a = (float) Math.sin(bp * Math.PI);
                dot(v, StartSpec.f(o, "cx", 0), StartSpec.f(o, "cy", 0),
                        StartSpec.f(o, "r", 100) * 2 * (0.6f + 0.6f * bp), col, StartSpec.f(o, "k", 0.8f) * a);
                break;
            }
            case "burst_bolts": {                              // lightning: jagged polylines along the paths
                if (bp < 0 || bp > 1) break;
                // Visible only for bp between 0.15 and 0.75, at full strength at 0.45.
                float a = Math.max(0, 1 - Math.abs(bp - 0.45f) / 0.3f);  // peak, then fade
                if (a <= 0) break;
                for (JsonElement pe : StartSpec.arr(o, "paths")) {
                    JsonArray pts = pe.getAsJsonArray();
                    // Changing jag changes the random seeds, so the shape redraws every 2 ticks.
                    int jag = (int) (bAge / 2);        // re-jitter every 2 ticks
                    for (int i = 1; i < pts.size(); i++) {
                        float[] p0 = StartSpec.floats(pts.get(i - 1).getAsJsonArray());
                        float[] p1 = StartSpec.floats(pts.get(i).getAsJsonArray());
                        float px = p0[0], py = p0[1];
                        // Each path segment is split into 6 parts; the inner points move by up to
                        // 9 units in x and 5 in y, while the last point is exact so the segments
                        // join.
                        for (int s = 1; s <= 6; s++) {  // jagged sub-segments, random walk off the straight line
                            float t = s / 6f;
                            float nx = p0[0] + (p1[0] - p0[0]) * t + (s < 6 ? (rnd(seed + jag, i * 7 + s) - 0.5f) * 18 : 0);
                            float ny = p0[1] + (p1[1] - p0[1]) * t + (s < 6 ? (rnd(seed + jag + 9, i * 7 + s) - 0.5f) * 10 : 0);
                            beam(v, px, py, nx, ny, StartSpec.f(o, "width", 4), col, a);
                            // A wider, fainter copy under the core beam.
                            beam(v, px, py, nx, ny, StartSpec.f(o, "width", 4) * 3.5f, col, a * 0.35f); // soft glow
                            px = nx; py = ny;
                        }
                    }
                }
                break;
            }
            case "burst_rects": {                              // glowing rectangle outlines
                if (bp < 0 || bp > 1) break;
                float a = (float) Math.sin(bp * Math.PI) * StartSpec.f(o, "k", 0.9f);
                for (JsonElement re : StartSpec.arr(o, "boxes")) {
                    float[] r = StartSpec.floats(re.getAsJsonArray());
                    float w = StartSpec.f(o, "width", 5);
                    // The four edges are drawn as separate beams, going round the rectangle.
                    beam(v, r[0], r[1], r[2], r[1], w, col, a);    // the four rect edges as beams
                    beam(v, r[2], r[1], r[2], r[3], w, col, a);
                    beam(v, r[2], r[3], r[0], r[3], w, col, a);
                    beam(v, r[0], r[3], r[0], r[1], w, col, a);
                }
                break;
            }
        }
    }

    /** One period of the ECG waveform, sampled at x. */
    static float ecgY(float x, float amp, float per) {
        // A positive modulo, so negative x wraps too; example: x -10 with period 90 gives f 80/90.
        float f = (((x % per) + per) % per) / per;
        // Negative values draw higher, because page y grows downward. Breakpoints at fractions
        // 0.08, 0.14, 0.17, 0.21, 0.25 and 0.40 of the period divide it into the sections noted.
        if (f < 0.08f) return -amp * 0.18f * (float) Math.sin(f / 0.08f * Math.PI);
        if (f < 0.14f) return 0;
        if (f < 0.17f) return amp * 0.3f * (f - 0.14f) / 0.03f;          // small Q notch
        if (f < 0.21f) return amp * 0.3f - amp * 1.3f * (f - 0.17f) / 0.04f; // sharp R apex
        if (f < 0.25f) return -amp + amp * 1.25f * (f - 0.21f) / 0.04f;  // S trough + climb
        if (f < 0.40f) return -amp * 0.25f * (1 - (f - 0.25f) / 0.15f)
                * (float) Math.sin((f - 0.25f) / 0.15f * Math.PI);       // trailing T wave
        return 0;
    }

    // ---- geometry ----
    /** Draws a GeckoLib asset on the page, firing its intro or burst clip once per
        open, and always leaves the matrix stack as it found it. */
    static void geo(class_4587 m, class_4597 v, JsonObject o, String key, Live live, float bAge) {
        // The asset name is resolved in the grimwake_reborn namespace; an id that does not parse
        // skips the model.
        class_2960 id = class_2960.method_12829("grimwake_reborn:" + StartSpec.s(o, "asset", ""));
        if (id == null) return;
        // Instance id in its own range so page geometry gets its own GeoDraw state.
        long inst = 0x300_0000_0000L | (key.hashCode() & 0xFFFFFFFFL);
        String burst = StartSpec.s(o, "burst", "");
        String intro = StartSpec.s(o, "intro", "");
        // Before the burst only the intro can fire, and after it only the burst; fired.add returns
        // false on a repeat, so each fires at most once per open.
        if (bAge >= 0 && !burst.isEmpty() && live.fired.add(key + "/burst"))
            GeoDraw.trigger(id, inst, burst, 3);
        else if (bAge < 0 && !intro.isEmpty() && live.fired.add(key + "/intro"))
            GeoDraw.trigger(id, inst, intro, 2);
        // zk rescales the model depth in the same way for every geo entry.
        float s = StartSpec.f(o, "scale", 1), zk = (float) (StartSpec.K * 50.0);
        // burst_alpha: a separate alpha for the model once the burst has started
        boolean burstA = bAge >= 0;
        float a = burstA ? StartSpec.f(o, "burst_alpha", 1) : StartSpec.f(o, "alpha", 1);
        m.method_22903();
        try {
            // Example: the default z of 0.05 gives a depth of 0.5 + 2.5 = 3.0.
            m.method_46416(StartSpec.f(o, "x", 0), StartSpec.f(o, "y", 0), Z_BASE + StartSpec.f(o, "z", 0.05f) * ZB);
            // y-flip; model units to page units, depth scaled by StartSpec.K
            m.method_22905(16 * s, -16 * s, 16 * s * zk);
            float pitch = StartSpec.f(o, "pitch", 0);
            // Pitch is applied before yaw.
            if (pitch != 0) m.method_22907(class_7833.field_40714.rotationDegrees(pitch));
            float yaw = StartSpec.f(o, "yaw", 0);
            if (yaw != 0) m.method_22907(class_7833.field_40716.rotationDegrees(yaw));
            // optional texture override
            String t = StartSpec.s(o, "texture", "");
            class_2960 tex = t.isEmpty() ? null : class_2960.method_12829(t);
            // The model's alpha is multiplied by alphaAll, so it fades with the burst.
            GeoDraw.draw(id, inst, m, v, FULL, StartSpec.s(o, "idle", "idle"), null, a * alphaAll, 1, tex, null, -1);
        } finally {
            m.method_22909();
        }
        mat = m.method_23760().method_23761();     // re-read the matrix after the pop
    }

    // ---- items ----
    static void item(class_4587 m, class_4597 v, class_1799 st, float x, float y, float z,
                     float size, float ang, class_310 mc, int seed) {
        // Skipped once the global fade leaves the item nearly invisible.
        if (alphaAll < 0.05f) return;
        // Taken from the current stack top, because callers may have pushed their own transform,
        // such as the mirrored wing side.
        mat = m.method_23760().method_23761();
        // The sprite comes from the item's model for this stack; seed is passed through to that
        // lookup.
        class_1058 sprite = mc.method_1480().method_4019(st, mc.field_1687, null, seed).method_4711();
        // col must see alpha mode here, since the atlas layer is not additive.
        addMode = false;                        // mipped atlas, not the page factory
        buf = v.getBuffer(Layers.atlas());
        // The quad uses the sprite's own atlas UV rectangle; z is scaled like the other slots, so
        // 0.05 gives depth 3.0.
        quadAt(x, y, size, size, -ang, Z_BASE + z * ZB, 0xFFFFFF, 1, false,
                sprite.method_4594(), sprite.method_4593(), sprite.method_4577(), sprite.method_4575());
    }

    static class_1799 stackOf(String id) {
        // An id that resolves to no item, or to field_8162, yields a stack of a fixed fallback
        // item instead.
        class_1792 it = (class_1792) class_7923.field_41178.method_10223(class_2960.method_12829(id));
        return it == null || it == class_1802.field_8162 ? new class_1799(class_1802.field_8077) : new class_1799(it);
    }

    static void items(class_4587 m, class_4597 v, JsonObject o, float sec, float bAge, class_310 mc) {
        String kind = StartSpec.s(o, "kind", "");
        int seed = kind.hashCode();
        switch (kind) {
            case "drop": {                                     // items fall in one at a time, cycling the list
                JsonArray list = StartSpec.arr(o, "items");
                if (list.size() == 0) break;
                float cx = StartSpec.f(o, "x", 0), cy = StartSpec.f(o, "y", 0), from = StartSpec.f(o, "from", 80);
                float size = StartSpec.f(o, "size", 22), per = StartSpec.f(o, "period", 2.2f);
                if (bAge < 0) {
                    // k counts whole periods and picks the item; floorMod keeps the index in
                    // range.
                    int k = (int) Math.floor(sec / per);
                    float f = (sec % per) / per;            // 0..1: fall, linger, vanish
                    class_1799 st = stackOf(list.get(Math.floorMod(k, list.size())).getAsString());
                    // Falls from cy - from to cy; example: from 80 at f 0.5 gives cy - 60.
                    float y = cy - from * (1 - f * f);      // gravity fall, eased
                    float dx = (rnd(seed, k) - 0.5f) * StartSpec.f(o, "spread", 30);
                    // Full alpha until f 0.85, then fading to 0 at the period's end.
                    float a = f < 0.85f ? 1 : 1 - (f - 0.85f) / 0.15f;
                    // The item also shrinks with alpha and turns f * 2 radians; k seeds both the
                    // sprite and the sideways offset.
                    if (a > 0.05f) item(m, v, st, cx + dx, y, 0.05f, size * (0.6f + 0.4f * a), f * 2, mc, k);
                    break;
                }
                // On the burst every item in the list drops in, staggered, in a row.
                float t = Math.min(1, bAge / 12f);
                for (int i = 0; i < list.size(); i++) {
                    // Each index starts 0.06 later; item 0 lands when t * 1.4 reaches 1, about 8.6
                    // ticks in.
                    float f = class_3532.method_15363(t * 1.4f - i * 0.06f, 0, 1);
                    // Centred row; example: three items with gap 34 sit at offsets -34, 0 and 34.
                    item(m, v, stackOf(list.get(i).getAsString()), cx + (i - (list.size() - 1) / 2f) * StartSpec.f(o, "gap", 34),
                            cy - from * (1 - f * f), 0.05f, size * (1 - 0.5f * f), f * 3, mc, i);
                }
                break;
            }
            case "drift": {                                    // items rising through a box
                float[] bx = StartSpec.box(o, "box");
                int n = (int) StartSpec.f(o, "n", 6);
                float size = StartSpec.f(o, "size", 20), speed = StartSpec.f(o, "speed", 14);
                class_1799 st = stackOf(StartSpec.s(o, "item", "minecraft:feather"));
                float hgt = bx[3] - bx[1];
                for (int i = 0; i < n; i++) {
                    // Speed ramps up to 5 times over the first 10 ticks of the burst.
                    float sp = speed * (bAge >= 0 ? 1 + 4 * Math.min(1f, bAge / 10f) : 1); // faster during the burst
                    float ph = (sec * sp * (0.7f + 0.6f * rnd(seed, i)) + rnd(seed + 1, i) * hgt) % hgt;
                    float y = bx[3] - ph;                   // rises through the box, wraps
                    float x = bx[0] + (bx[2] - bx[0]) * rnd(seed + 2, i) + (float) Math.sin(sec * 0.9 + i * 1.7) * 10;
                    // Size varies from 0.8 to 1.2 times per item, with a gentle rocking rotation.
                    item(m, v, st, x, y, 0.04f, size * (0.8f + 0.4f * rnd(seed + 4, i)), (float) Math.sin(sec * 1.1 + i) * 0.6f + i, mc, i);
                }
                break;
            }
            case "spill": {                                    // items thrown out on the burst
                if (bAge < 0) break;
                float x0 = StartSpec.f(o, "x", 0), y0 = StartSpec.f(o, "y", 0), size = StartSpec.f(o, "size", 16);
                float t = bAge / 20f;                       // seconds since the burst
                int n = (int) StartSpec.f(o, "n", 12);
                class_1799 st = stackOf(StartSpec.s(o, "item", "minecraft:gold_nugget"));
                for (int i = 0; i < n; i++) {
                    // Angles from -2.8 to -0.35 radians have negative sine, so items start moving
                    // upward on the page.
                    float an = -2.8f + 2.45f * rnd(seed, i);     // rough upward fan
                    float sp = 90 + 160 * rnd(seed + 1, i);
                    float x = x0 + (float) Math.cos(an) * sp * t * 2.2f;
                    // A gravity term of 260 units per second squared pulls them back down.
                    float y = y0 + (float) Math.sin(an) * sp * t * 1.1f + 260 * t * t;  // thrown, then gravity
                    item(m, v, st, x, y, 0.05f, size, t * 6 * (rnd(seed + 2, i) - 0.5f), mc, i);
                }
                break;
            }
        }
    }

    /** Geo model used for the flies. */
    static final class_2960 FLY_GEO = new class_2960("grimwake_reborn", "beel_fly");

    static void flies(class_4587 m, class_4597 v, JsonArray list, float sec, float age, float bAge) {
        // On the burst the swarm widens its paths, then fades out.
        float scatter = bAge < 0 ? 0 : Math.min(1, bAge / 14f);
        float fade = 1 - Math.max(0, scatter - 0.55f) / 0.45f;
        // The swarm fades in after the page has been open 10 ticks.
        float intro = class_3532.method_15363((age - 10f) / 14f, 0, 1);
        // Decided once per call, so all flies use either the model or the sprite.
        boolean model = GeoDraw.ready(FLY_GEO);
        for (int i = 0; i < list.size(); i++) {
            JsonObject o = list.get(i).getAsJsonObject();
            float cx = StartSpec.f(o, "cx", 0), cy = StartSpec.f(o, "cy", 0);
            float rx = StartSpec.f(o, "rx", 100) + 220 * scatter;
            float ry = StartSpec.f(o, "ry", 30) + 90 * scatter;
            float sp = StartSpec.f(o, "speed", 1), ph = StartSpec.f(o, "phase", 0);
            float size = StartSpec.f(o, "size", 22);
            boolean eight = StartSpec.s(o, "path", "orbit").equals("eight");
            float a = sec * sp + ph;
            float x, y, vx;                             // vx sign = flight direction
            if (eight) {                                // figure-eight
                x = cx + (float) Math.sin(a) * rx;
                y = cy + (float) Math.sin(2 * a) * ry;
                // vx is the x derivative of the path, which decides the facing.
                vx = (float) Math.cos(a);
            } else {                                    // orbit ring
                x = cx + (float) Math.cos(a) * rx;
                y = cy + (float) Math.sin(a) * ry;
                vx = -(float) Math.sin(a);
            }
            // Figure-eight flies keep their size; orbiting flies scale between 0.5 and 1.0.
            float depth = eight ? 1 : 0.75f + 0.25f * (float) Math.sin(a);   // orbit grows and shrinks with depth
            float al = fade * intro;
            if (al < 0.02f) continue;
            for (int k = 1; k <= 3; k++) {              // short gold streak = directed motion
                // Trail points trail behind along the same path in 0.09-radian steps against the
                // speed's sign; their sizes are 5, 6 and 7 with alphas of 0.27, 0.19 and 0.11.
                float b2 = a - 0.09f * k * Math.signum(sp);
                float tx = eight ? cx + (float) Math.sin(b2) * rx : cx + (float) Math.cos(b2) * rx;
                float ty = eight ? cy + (float) Math.sin(2 * b2) * ry : cy + (float) Math.sin(b2) * ry;
                dot(v, tx, ty, 4 + k, 0xFFE8A6, al * (0.35f - 0.08f * k));
            }
            if (model) {
                m.method_22903();
                try {
                    // Models sit at a fixed depth of 2.14 in page units.
                    m.method_46416(x, y, 2.14f);
                    float s = size / 16f * depth;
                    float zk = (float) (StartSpec.K * 50.0);
                    m.method_22905(16 * s, -16 * s, 16 * s * zk);
                    // Turned 90 degrees one way or the other to face the direction of flight.
                    m.method_22907(class_7833.field_40716.rotationDegrees(vx < 0 ? -90 : 90));
                    // Each fly index gets its own instance id in a separate range from the page
                    // geometry.
                    GeoDraw.draw(FLY_GEO, 0x400_0000_0000L | i, m, v, FULL, "idle", null, al, 1);
                } finally {
                    m.method_22909();
                }
                mat = m.method_23760().method_23761();
            } else {                                    // fallback: a cutout sprite
                // alias gives the texture a mipped copy; the default is used when the spec names
                // none.
                class_2960 t = alias(new class_2960(StartSpec.s(o, "tex",
                        "grimwake_reborn:textures/gui/beel/bee-cutout-v1.png")));
                // Squashes on alternating 2-tick steps, offset by fly index.
                float flap = (int) (sec * 20 / 2 + i) % 2 == 0 ? 0.88f : 1.0f;   // wing-beat squash
                float asp = StartSpec.f(o, "aspect", 1);
                buf = page(v, t);
                // Drawn at depth 1.64 with a small tilt wobble, and mirrored when flying left.
                quadAt(x, y, size * depth, size * depth * asp * flap, (float) Math.sin(a * 2) * 0.12f, 1.64f, 0xFFFFFF, al, vx < 0);
            }
        }
    }

    /**
     * Wings behind the page: IcarusWings when it draws, otherwise a fan of
     * feather items mirrored on both sides.
     */
    static void wings(class_4587 m, class_4597 v, JsonObject o, float sec, float bAge, View vw) {
        class_310 mc = class_310.method_1551();
        float x = StartSpec.f(o, "x", vw.w / 2), y = StartSpec.f(o, "y", vw.h / 2);
        float z = StartSpec.f(o, "z", -0.08f), s = StartSpec.f(o, "scale", 1.6f);
        // Rises from 0 to 1 and back to 0 across the burst.
        float spread = bAge < 0 ? 0 : (float) Math.sin(Math.min(1f, bAge / vw.burstTicks) * Math.PI);
        boolean drawn = false;
        m.method_22903();
        try {
            m.method_46416(x, y, Z_BASE + z * ZB);
            // x and y are scaled by s/16/K, and z by -s/16 * 50, so the depth axis is flipped.
            float k = (float) (s / 16f / StartSpec.K);
            m.method_22905(k, k, -s / 16f * ZB);
            drawn = IcarusWings.draw(m, v, FULL, sec, spread);
        } catch (RuntimeException e) {
            drawn = false;
        } finally {
            m.method_22909();
        }
        // Re-read after the pop so later primitives use the restored matrix.
        mat = m.method_23760().method_23761();
        if (drawn) return;
        class_1799 feather = new class_1799(class_1802.field_8153);
        float len = StartSpec.f(o, "feather", 150);
        float root = StartSpec.f(o, "root", 120);          // shoulder X offset from the center
        // Right side first (1), then left (-1).
        for (int side = 1; side >= -1; side -= 2) {
            m.method_22903();
            try {
                m.method_46416(x, y, 0);
                if (side < 0) m.method_22905(-1, 1, 1);            // mirror for the left wing
                mat = m.method_23760().method_23761();
                // Nine feathers, with f running from 0 to 1 in eighths.
                for (int i = 0; i < 9; i++) {
                    float f = i / 8f;
                    // At rest a small breathing beat; spread opens the inner feathers more.
                    float beat = (float) Math.sin(sec * 2.2) * 0.07f * (1 - f) + spread * 0.25f * (1 - f);
                    // Example: f 0.5 points at 62 - 40 = 22 degrees before the beat.
                    float th = (float) Math.toRadians(62 - f * 80) + beat;     // fan from 62 down to -18 degrees
                    // Example: f 0.25 gives 1.05 times the length, and f 1 gives 0.7125 times.
                    float l = len * (1.05f - 0.45f * Math.abs(f - 0.25f));     // longest near the outer quarter
                    float rx = root + f * 28, ry = -26 + f * 30;
                    // The feather sprite lies on a 45 degree diagonal, so it is
                    // rotated by (th - 45) to point along th.
                    // Center = root + (l/2)*dir(th), so the spine runs root->tip.
                    float cx = rx + (float) Math.cos(th) * l * 0.5f;
                    float cy = ry - (float) Math.sin(th) * l * 0.5f;
                    // Each later feather is set 0.004 lower in spec z, which keeps their depth
                    // order fixed.
                    item(m, v, feather, cx, cy, z - 0.004f * i, l * 0.92f, th - (float) Math.toRadians(45), mc, i);
                }
            } finally {
                m.method_22909();
            }
            mat = m.method_23760().method_23761();
        }
    }

    /** Number of page renders so far, for tests. */
    public static long drawsForTests() { return draws; }
}
