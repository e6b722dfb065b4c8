package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.EldritchGuard;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Optional;

import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * Renders entities marked by active domains and follows as tinted ghosts.
 */
public final class GhostLayer {
    private GhostLayer() {}

    // Per-list entity ids, rebuilt from every caster's domain marks so independent domains compose:
    // closing one never clears another's tint.
    public static final IntOpenHashSet SPIRITS = new IntOpenHashSet();
    public static final IntOpenHashSet CALLED = new IntOpenHashSet();
    public static final IntOpenHashSet ENTRANCED = new IntOpenHashSet();
    public static final IntOpenHashSet FAUNA = new IntOpenHashSet();
    /** Owner → that caster's marks, so recasting replaces the old set. */
    private record DomainMarks(net.minecraft.class_2960 dim, int[] spirits, int[] called, int[] entranced, int[] fauna) {}
    private static final java.util.Map<java.util.UUID, DomainMarks> DOMAINS = new java.util.HashMap<>();
    /** id → {owner, until, dim}: a follow's transient follower-ghost mark. */
    private record FollowMark(int owner, long until, net.minecraft.class_2960 dim) {}
    private static final java.util.Map<Integer, FollowMark> FOLLOWERS = new java.util.HashMap<>();
    private static final java.util.Map<Integer, int[]> FOLLOW_BY_OWNER = new java.util.HashMap<>();
    public static boolean busy;
    /** Translucent pale-blue tint for spirits and followers. */
    public static final int SPIRIT_TINT = 0xA8E6F2FF;
    /**
     * This is 168/255, the alpha byte 0xA8 of SPIRIT_TINT.
     */
    public static final float SPIRIT_ALPHA = 0.65882355f;
    /** Skin desaturates toward pale at this fraction (the ghost read). */
    public static final float GHOST_BLEND = 0.5f;

    /** Ghost-pale target colour. */
    public static final float[] PALE = {0.9019608f, 0.9490196f, 1.0f};
    public static long ghostDraws;

    /** Blend color toward ghost-pale. */
    public static float[] ghostBlend(float[] c, float k, float[] out) {
        // k = 0 keeps c and k = 1 gives PALE. Only three entries are read and written.
        for (int i = 0; i < 3; i++) out[i] = c[i] + (PALE[i] - c[i]) * k;
        return out;
    }

    /** Wraps a vertex consumer with a constant ARGB tint. */
    public static net.minecraft.class_4588 tinted(net.minecraft.class_4588 out, int argb) {
        return new Tint(out, argb);
    }

    /** Register the domain marks for {@code owner} in {@code dim}, replacing any previous set for
     *  the same caster. Empty lists remove the entry. */
    public static void set(java.util.UUID owner, net.minecraft.class_2960 dim, int[] spirits, int[] called, int[] entranced, int[] fauna) {
        if (owner == null || dim == null) return;
        // All four arrays must be non-null. Only an all-empty call removes the caster.
        if (spirits.length == 0 && called.length == 0 && entranced.length == 0 && fauna.length == 0) {
            DOMAINS.remove(owner);
        } else {
            // The arrays are stored by reference, not copied. Later writes to them by the caller
            // show up at the next rebuild.
            DOMAINS.put(owner, new DomainMarks(dim, spirits, called, entranced, fauna));
        }
        rebuildDomains();
    }

    /** Wholesale-replace the union with one explicit set, dropping all per-caster domains. */
    public static void set(int[] spirits, int[] called, int[] entranced, int[] fauna) {
        // Per-caster domains are dropped, so the next per-owner set() rebuilds from DOMAINS alone
        // and discards this explicit set. Follower marks are left untouched.
        DOMAINS.clear();
        SPIRITS.clear(); CALLED.clear(); ENTRANCED.clear(); FAUNA.clear();
        for (int i : spirits) SPIRITS.add(i);
        for (int i : called) CALLED.add(i);
        for (int i : entranced) ENTRANCED.add(i);
        for (int i : fauna) FAUNA.add(i);
    }

    /** Forget one caster's domain. */
    public static void clearDomain(java.util.UUID owner) {
        if (DOMAINS.remove(owner) != null) rebuildDomains();
    }

    /** Drop domains outside {@code dim}, or whose caster no longer has an active, non-ending
     *  {@link DomainView} there. */
    public static void pruneDomains(net.minecraft.class_2960 dim) {
        if (DOMAINS.entrySet().removeIf(e -> {
            // A null dim drops every domain. A domain is kept only while a matching owner,
            // same-dim, non-ending DomainView entry exists.
            if (dim == null || !e.getValue().dim.equals(dim)) return true;
            for (DomainView.D d : DomainView.LIST) {
                if (d.owner.equals(e.getKey()) && d.dim.equals(dim) && !d.ending) return false;
            }
            return true;
        })) rebuildDomains();
    }

    private static void rebuildDomains() {
        // This is a union over casters, so an id marked by two casters keeps its tint until both
        // are gone.
        SPIRITS.clear(); CALLED.clear(); ENTRANCED.clear(); FAUNA.clear();
        for (DomainMarks m : DOMAINS.values()) {
            for (int i : m.spirits) SPIRITS.add(i);
            for (int i : m.called) CALLED.add(i);
            for (int i : m.entranced) ENTRANCED.add(i);
            for (int i : m.fauna) FAUNA.add(i);
        }
    }

    /** Register/replace {@code owner}'s follower marks with per-id expiry, stamped with the dim the
     *  packet saw. Ids with no time left are dropped rather than marked. */
    public static void setFollowers(int owner, int[] ids, int[] left, long now, net.minecraft.class_2960 dim) {
        // Old marks are removed only where the id still belongs to this owner, because a later
        // setFollowers from another owner may have claimed the same id and must keep its mark.
        int[] prev = FOLLOW_BY_OWNER.remove(owner);
        if (prev != null) for (int id : prev) {
            FollowMark m = FOLLOWERS.get(id);
            if (m != null && m.owner == owner) FOLLOWERS.remove(id);
        }
        // A null dim or an empty ids array clears this owner and registers nothing.
        if (dim == null || ids.length == 0) return;
        FOLLOW_BY_OWNER.put(owner, ids);
        // left must be at least as long as ids. An id with left <= 0 gets no mark but stays in the
        // owner's list until pruneFollowers finds that owner has no live marks.
        for (int i = 0; i < ids.length; i++) if (left[i] > 0) FOLLOWERS.put(ids[i], new FollowMark(owner, now + left[i], dim));
    }

    /** Drop expired follower marks and owners left without any. */
    public static void pruneFollowers(long now) {
        FOLLOWERS.values().removeIf(m -> now >= m.until);
        FOLLOW_BY_OWNER.entrySet().removeIf(e -> {
            for (int id : e.getValue()) { FollowMark m = FOLLOWERS.get(id); if (m != null && m.owner == e.getKey()) return false; }
            return true;
        });
    }

    /** Test seam: live follower marks without touching the private map. */
    public static int followerGhostsForTests() { return FOLLOWERS.size(); }

    /** The raw follower-mark ids. */
    static java.util.Set<Integer> followerIds() { return FOLLOWERS.keySet(); }

    /** Forget everything cached. */
    public static void clear() {
        DOMAINS.clear();
        SPIRITS.clear(); CALLED.clear(); ENTRANCED.clear(); FAUNA.clear();
        // The texture and colourful caches and the draw counters are not reset here.
        FOLLOWERS.clear(); FOLLOW_BY_OWNER.clear();
    }

    public static boolean any() {
        return !SPIRITS.isEmpty() || !CALLED.isEmpty() || !ENTRANCED.isEmpty() || !FAUNA.isEmpty() || !FOLLOWERS.isEmpty();
    }

    /** Still genuinely following: a same-dim, unexpired mark whose owner is a living player. */
    static boolean follower(net.minecraft.class_1297 e) {
        // until is now + left from setFollowers and is compared against this world clock, so
        // callers must pass now on the same clock.
        FollowMark m = FOLLOWERS.get(e.method_5628());
        if (m == null || e.method_37908().method_8510() >= m.until) return false;
        if (!e.method_37908().method_27983().method_29177().equals(m.dim)) return false;
        // The owner is looked up by entity id in the follower's own world, so an owner in another
        // world or unloaded fails this check.
        net.minecraft.class_1297 owner = e.method_37908().method_8469(m.owner);
        return owner instanceof net.minecraft.class_1657 && owner.method_5805();
    }

    /** Testable seam over the private {@code follower(..)} mark check. */
    public static boolean followerGhostForTests(net.minecraft.class_1297 e) {
        return e != null && follower(e);
    }

    /** Is {@code e} a non-player living entity carrying any ghost mark? */
    public static boolean active(net.minecraft.class_1297 e) {
        // Players and non-living entities are never ghosted. any() skips the set lookups when
        // nothing is marked at all.
        if (!(e instanceof net.minecraft.class_1309) || e instanceof net.minecraft.class_1657 || !any()) return false;
        int id = e.method_5628();
        return SPIRITS.contains(id) || CALLED.contains(id) || ENTRANCED.contains(id) || FAUNA.contains(id) || follower(e);
    }

    /** Per-list ghost tint (ARGB). */
    static int tint(net.minecraft.class_1297 e) {
        // Priority is spirit, called, entranced, then follower. Fauna ids, and anything else, take
        // the last colour.
        int id = e.method_5628();
        if (SPIRITS.contains(id)) return SPIRIT_TINT;
        if (CALLED.contains(id)) return 0x9A58E8D8;
        if (ENTRANCED.contains(id)) return 0x9A9C86F0;
        if (follower(e)) return SPIRIT_TINT;
        return 0x8C5AB8E8;
    }

    public static class_4597 wrap(class_4597 original, net.minecraft.class_1297 e) {
        ghostDraws++;
        // Tint and neon colour are resolved once per wrap, so a mark change during this draw does
        // not recolour it.
        return new Provider(original, tint(e), neonRgb(e), e.method_5628());
    }

    private static final net.minecraft.class_2960 WHITE = new net.minecraft.class_2960("minecraft", "textures/misc/white.png");

    // Per-entity counts of textured layers drawn through the ghost and neon providers.
    public static final it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap TEX_LAYERS = new it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap();
    public static final it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap NEON_LAYERS = new it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap();
    public static void resetCounts() { TEX_LAYERS.clear(); NEON_LAYERS.clear(); }

    private static final class Provider implements class_4597 {
        final class_4597 inner;
        final int tint, neon, id;
        Provider(class_4597 inner, int tint, int neon, int id) { this.inner = inner; this.tint = tint; this.neon = neon; this.id = id; }
        public class_4588 getBuffer(class_1921 layer) {
            // Textured layers are redrawn as tinted translucent entity layers; the rest pass through.
            net.minecraft.class_2960 tex = texture(layer);
            if (tex == null) {
                return inner.getBuffer(layer);
            }
            TEX_LAYERS.addTo(id, 1);
            // Colourful skins keep the list tint; grey skins take the neon hue instead.
            int t = colourful(tex) ? tint : (0xB8000000 | neon);
            return new Tint(inner.getBuffer(class_1921.method_42600(tex)), t);
        }
    }

    /** Neon rim alpha at render-fx level 2 and up. */
    public static final float NEON_SHELL = 0.34f;

    /** Per-list neon hue (RGB). */
    static int neonRgb(net.minecraft.class_1297 e) {
        int id = e.method_5628();
        if (SPIRITS.contains(id)) return 0x5CD8FF;
        if (CALLED.contains(id)) return 0x3CF0C8;
        if (ENTRANCED.contains(id)) return 0xA878FF;
        if (follower(e)) return 0x5CD8FF;
        return 0x4AB8FF;
    }

    /** The neon rim is on at any render-fx level above 0 unless the guard disables it. */
    public static boolean neonOn() {
        return OriginFxGate.level(3) > 0 && !EldritchGuard.off("ghost-neon");
    }

    public static class_4597 wrapNeon(class_4597 original, net.minecraft.class_1297 e) {
        // Alpha by render-fx level: NEON_SHELL at 2 and up, a weaker rim below.
        int a = Math.round(255f * (OriginFxGate.level(3) >= 2 ? NEON_SHELL : 0.221f));
        return new NeonProvider(original, (a << 24) | neonRgb(e), e.method_5628());
    }

    /** Per-texture verdict: saturated and bright enough to count as colourful. Sampled once per
     *  texture from the resource manager, memoized. */
    private static final java.util.HashMap<net.minecraft.class_2960, Boolean> COLOURFUL = new java.util.HashMap<>();

    static boolean colourful(net.minecraft.class_2960 tex) {
        Boolean k = COLOURFUL.get(tex);
        if (k != null) return k;
        boolean v = false;
        try {
            java.util.Optional<net.minecraft.class_3298> res = net.minecraft.class_310.method_1551().method_1478().method_14486(tex);
            if (res.isPresent()) {
                try (java.io.InputStream in = res.get().method_14482(); net.minecraft.class_1011 img = net.minecraft.class_1011.method_4309(in)) {
                    int w = img.method_4307(), h = img.method_4323();
                    // Caps sampling near 4096 pixels. A 64x64 skin gives step 1 (every pixel), and
                    // 128x64 gives step 2.
                    int step = Math.max(1, (w * h) / 4096);
                    int n = 0; double ss = 0, sv = 0;
                    for (int i = 0; i < w * h; i += step) {
                        int c = img.method_4315(i % w, i / w);
                        // The alpha byte: skip mostly transparent pixels.
                        if ((c >>> 24 & 0xFF) < 128) continue;
                        // As read here, red is the low byte and blue is bits 16–23.
                        float r = (c & 0xFF) / 255f, g = (c >> 8 & 0xFF) / 255f, b = (c >> 16 & 0xFF) / 255f;
                        float mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
                        // Saturation is (max - min) / max, with black counted as 0. Value is max.
                        ss += mx <= 1e-5f ? 0 : (mx - mn) / mx; sv += mx; n++;
                    }
                    // Textures whose pixels are all mostly transparent give n = 0 and count as
                    // grey.
                    v = n > 0 && ss / n >= 0.28 && sv / n >= 0.30;
                }
            }
        } catch (Throwable ignored) {
            // A failed read is memoized as grey like any other verdict and is not retried until
            // the cache is cleared.
            v = false;
        }
        // The whole cache is dropped past 512 entries, not just the oldest entries.
        if (COLOURFUL.size() > 512) COLOURFUL.clear();
        COLOURFUL.put(tex, v);
        return v;
    }

    private static final Object NONE = new Object();
    // Keyed by identity: distinct render types may share equals()/toString.
    private static final IdentityHashMap<class_1921, Object> TEXTURES = new IdentityHashMap<>();

    static net.minecraft.class_2960 texture(class_1921 layer) {
        Object hit = TEXTURES.get(layer);
        // NONE caches misses, since get() returns null for absent keys too.
        if (hit != null) return hit == NONE ? null : (net.minecraft.class_2960) hit;
        net.minecraft.class_2960 found = textureRaw(layer);
        // The whole cache is dropped past 1024 entries.
        if (TEXTURES.size() > 1024) TEXTURES.clear();
        TEXTURES.put(layer, found == null ? NONE : found);
        return found;
    }

    /**
     * Matches namespace:textures/entity/….png in lowercase only.
     */
    private static final java.util.regex.Pattern ENTITY_TEXTURE = java.util.regex.Pattern.compile("([a-z0-9_.-]+:textures/entity/[a-z0-9_/.-]+\\.png)");

    private static net.minecraft.class_2960 textureRaw(class_1921 layer) {
        // First entity texture named in the layer's string form.
        try {
            java.util.regex.Matcher m = ENTITY_TEXTURE.matcher(String.valueOf(layer));
            if (m.find()) {
                // A null id falls through to the reflective lookup.
                net.minecraft.class_2960 id = net.minecraft.class_2960.method_12829(m.group(1));
                if (id != null) return id;
            }
        } catch (RuntimeException ignored) { /* unparseable — fall through */ }
        // Otherwise read it from the layer's phases by reflection.
        return phaseTexture(layer);
    }

    private static Field PHASES_F, TEXTURE_F;
    private static Method TEX_ID;
    private static boolean reflFail;

    private static Method optionalGetter(Class<?> cls) {
        // Walks up the superclasses and takes the first instance no-arg method declared to return
        // Optional.
        for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getParameterCount() == 0 && m.getReturnType() == Optional.class && !java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return m;
                }
        return null;
    }

    static net.minecraft.class_2960 phaseTexture(class_1921 layer) {
        // Once latched, every later call returns null for the rest of the run.
        if (reflFail) return null;
        try {
            // The first instance, non-primitive, non-Optional field holds the layer's phases.
            if (PHASES_F == null) for (var f : layer.getClass().getDeclaredFields())
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive() && f.getType() != Optional.class) {
                    f.setAccessible(true);
                    PHASES_F = f;
                    break;
                }
            if (PHASES_F == null) return null;
            Object params = PHASES_F.get(layer);
            if (params == null) return null;
            // The texture phase is the first set field whose value exposes an Optional getter.
            if (TEXTURE_F == null) for (var f : params.getClass().getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                Object v = f.get(params);
                if (v == null) continue;
                Method m = optionalGetter(v.getClass());
                if (m == null || f.getName().length() <= 0) continue;
                TEXTURE_F = f;
                TEX_ID = m;
                break;
            }
            if (TEXTURE_F == null || TEX_ID == null) {
                reflFail = true;
                return null;
            }
            Object base = TEXTURE_F.get(params);
            if (base == null) return null;
            Object opt;
            // A layer whose texture phase has a different class than the one TEX_ID came from
            // throws here. It yields null without latching reflFail.
            try { opt = TEX_ID.invoke(base); } catch (IllegalArgumentException other) { return null; }
            if (!(opt instanceof Optional<?> o) || o.isEmpty() || !(o.get() instanceof net.minecraft.class_2960 id)) return null;
            String path = id.method_12832();
            // Atlases, misc, gui, font, glint and shadow textures are not entity skins.
            if (!path.endsWith(".png") || path.contains("atlas") || path.contains("misc/") || path.contains("gui") || path.contains("font") || path.contains("glint") || path.contains("shadow"))
                return null;
            return id;
        } catch (Throwable t) {
            // Any reflective failure disables this path for good.
            reflFail = true;
            return null;
        }
    }

    /** Only same-dim domains this close feel the swirl at all (blocks). */
    public static final double EAT = 12.0;

    public static long spiralDraws;

    /** Swirl of a spirit toward the first covering domain's epicentre in its dimension, as
     *  {dx, dy, dz, scale, degrees, proximity}; null when no domain covers it. */
    public static double[] spiral(net.minecraft.class_1297 e, float delta) {
        // Only spirit-listed entities swirl, and only while some domain exists.
        if (DomainView.LIST.isEmpty() || !SPIRITS.contains(e.method_5628())) return null;
        net.minecraft.class_243 pos = e.method_30950(delta);
        net.minecraft.class_2960 dim = e.method_37908().method_27983().method_29177();
        for (DomainView.D d : DomainView.LIST) {
            // A domain counts only if it is not ending, has shown reaching 2, and is in the
            // entity's dimension. The first such domain in list order wins.
            if (d.ending || d.shown < 2f || !d.dim.equals(dim)) continue;
            // Distance is measured to mid-height of the entity.
            double vx = pos.field_1352 - d.ex, vy = pos.field_1351 + e.method_17682() * 0.5 - d.ey, vz = pos.field_1350 - d.ez;
            double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (dist >= EAT) continue;
            // Proximity: 1 at the centre, 0 at the edge; the twist grows steeply toward the centre.
            double p = 1.0 - dist / EAT;
            // For example, at dist 6, p = 0.5, 0.5^1.3 ≈ 0.406, and turn ≈ 0.406 * 4.4π ≈ 5.61 rad
            // (about 322°).
            double turn = Math.pow(p, 1.3) * 2.2 * 2.0 * Math.PI;
            double c = Math.cos(turn), s = Math.sin(turn);
            double rx = vx * c - vz * s, rz = vx * s + vz * c;      // XZ offset rotated about the centre
            double sm = p * p * (3 - 2 * p);                        // smoothstep 0 far → 1 at the core
            // These are offsets from the current position, and the swirl is horizontal only (dy
            // 0). At p = 0.5, sm = 0.5, so scale is about 0.515. At the core, scale is 0.03.
            return new double[] { rx - vx, 0, rz - vz, 1.0 - 0.97 * sm, Math.toDegrees(turn) * 0.6, p };
        }
        return null;
    }

    /** Any spirit-listed entity within {@link #EAT} of this domain's epicentre. */
    public static boolean spiritNear(net.minecraft.class_310 c, DomainView.D d) { return spiritNear(c, d, EAT); }
    /** Same, with an explicit {@code radius}. */
    public static boolean spiritNear(net.minecraft.class_310 c, DomainView.D d, double radius) {
        if (c.field_1687 == null || SPIRITS.isEmpty()) return false;
        for (int id : SPIRITS) {
            net.minecraft.class_1297 e = c.field_1687.method_8469(id);
            if (e == null) continue;
            // Uses the current position, not the interpolated one that spiral uses.
            double dx = e.method_23317() - d.ex, dy = e.method_23318() + e.method_17682() * 0.5 - d.ey, dz = e.method_23321() - d.ez;
            // Squared distances avoid a sqrt. The strict < matches spiral's dist >= EAT cut-off.
            if (dx * dx + dy * dy + dz * dz < radius * radius) return true;
        }
        return false;
    }

    /** Discards every vertex. */
    static final class Null implements net.minecraft.class_4588 {
        static final Null I = new Null();
        Null() {}
        @Override public net.minecraft.class_4588 method_22912(double x, double y, double z) { return this; }
        @Override public net.minecraft.class_4588 method_1336(int r, int g, int b, int a) { return this; }
        @Override public net.minecraft.class_4588 method_22913(float u, float v) { return this; }
        @Override public net.minecraft.class_4588 method_22917(int u, int v) { return this; }
        @Override public net.minecraft.class_4588 method_22921(int u, int v) { return this; }
        @Override public net.minecraft.class_4588 method_22914(float x, float y, float z) { return this; }
        @Override public void method_1344() {}
        @Override public void method_22901(int r, int g, int b, int a) {}
        @Override public void method_35666() {}
    }

    /** Multiplies vertex colours by a fixed ARGB, with a flat overlay and full-bright light. */
    static final class Tint implements net.minecraft.class_4588 {
        final net.minecraft.class_4588 out;
        final int a, r, g, b;
        Tint(net.minecraft.class_4588 out, int argb) { this.out = out; a = argb >>> 24 & 0xFF; r = argb >> 16 & 0xFF; g = argb >> 8 & 0xFF; b = argb & 0xFF; }
        // Every method returns this, not the delegate's return.
        public net.minecraft.class_4588 method_22912(double x, double y, double z) { out.method_22912(x, y, z); return this; }
        /**
         * Channels are scaled by integer division, so 200 under a 168 factor gives 131. Inputs
         * within 0–255 stay within 0–255.
         */
        public net.minecraft.class_4588 method_1336(int r, int g, int b, int a) { out.method_1336(r * this.r / 255, g * this.g / 255, b * this.b / 255, a * this.a / 255); return this; }
        public net.minecraft.class_4588 method_22913(float u, float v) { out.method_22913(u, v); return this; }
        public net.minecraft.class_4588 method_22917(int u, int v) { out.method_22917(0, 10); return this; }
        public net.minecraft.class_4588 method_22921(int u, int v) { out.method_22921(240, 240); return this; }
        public net.minecraft.class_4588 method_22914(float x, float y, float z) { out.method_22914(x, y, z); return this; }
        public void method_1344() { out.method_1344(); }
        public void method_22901(int r, int g, int b, int a) { out.method_22901(r * this.r / 255, g * this.g / 255, b * this.b / 255, a * this.a / 255); }
        public void method_35666() { out.method_35666(); }
    }

    private static final class NeonProvider implements class_4597 {
        final class_4597 inner; final int argb, id;
        NeonProvider(class_4597 inner, int argb, int id) { this.inner = inner; this.argb = argb; this.id = id; }
        public class_4588 getBuffer(class_1921 layer) {
            // Untextured layers get no rim; textured ones are redrawn flat white in the neon colour.
            net.minecraft.class_2960 tex = texture(layer);
            // Untextured geometry is discarded, so the rim covers only textured parts.
            if (tex == null) return new Null();
            NEON_LAYERS.addTo(id, 1);
            int a = argb >>> 24;
            if (colourful(tex)) {
                // For example, 87 becomes round(34.8) = 35, and 56 becomes 22.
                a = Math.round(a * 0.4f);                          // thinner rim over colourful skins
            }
            return new Tint(inner.getBuffer(class_1921.method_42600(WHITE)), a << 24 | argb & 0xFFFFFF);
        }
    }
}
