package dev.prince.grimwake.cthulhu.eldritchtweaks.client;

import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.eldritchtweaks.EldritchLight;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;

public final class EldritchLightClient implements ClientModInitializer {

    // owner -> { mode, theme, entity id }, as sent by the server
    static final Map<UUID, int[]> OWNERS = new HashMap<>();
    // entity id -> owner, the reverse of OWNERS' entity column
    static final Int2ObjectOpenHashMap<UUID> BY_ENTITY = new Int2ObjectOpenHashMap<>();
    // ids carried by an owner
    static final Map<UUID, IntOpenHashSet> MARKS = new HashMap<>();
    // entity id -> ids following that entity
    static final Int2ObjectOpenHashMap<int[]> FOLLOWS = new Int2ObjectOpenHashMap<>();

    public static boolean enabled = true;

    // diagnostic counters
    public static long packets;
    public static long levelsZeroed, eyeDropped, poolsSkipped, fishSkipped, halosSkipped, eyeDiscsSkipped,
            tintsTurned, neonTurned, outlinesTurned;
    public static boolean anyBlack, anyNotOn;

    // fish keys from here up encode an entity id as the offset above this base
    public static final long CROWN_KEY = 343597383680L;

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(EldritchLight.SYNC, (client, handler, buf, sender) -> {
            int n = buf.method_10816();
            // Rejects a negative or oversized count before any array is sized by it; the packet is
            // then dropped and the current state stays as it was.
            if (n < 0 || n > 4096) return;
            // decode off-thread, apply on the client thread
            UUID[] ids = new UUID[n];
            int[][] rows = new int[n][];
            for (int i = 0; i < n; i++) {
                ids[i] = buf.method_10790();
                int ent = buf.method_10816();
                int mode = buf.readByte();
                int theme = buf.readByte();
                // Mode is clamped to 0..2 and theme to 0..9, so mode 5 becomes 2 and theme -3
                // becomes 0; the entity id is kept as sent.
                rows[i] = new int[]{ Math.max(0, Math.min(2, mode)), Math.max(0, Math.min(9, theme)), ent };
            }
            // Each packet replaces the whole owner table, so an owner missing from it is dropped;
            // MARKS and FOLLOWS are left untouched.
            client.execute(() -> {
                OWNERS.clear();
                BY_ENTITY.clear();
                boolean black = false, notOn = false;
                for (int i = 0; i < n; i++) {
                    OWNERS.put(ids[i], rows[i]);
                    // If two rows share an entity id, the later row wins.
                    BY_ENTITY.put(rows[i][2], ids[i]);
                    black |= rows[i][0] == 2;
                    // anyNotOn is what quiet() checks, so it must cover every non-zero mode, not
                    // only mode 2.
                    notOn |= rows[i][0] != 0;
                }
                anyBlack = black;
                anyNotOn = notOn;
                packets++;
            });
        });

        // every hook into BlackLight is guarded so a failure there is reported instead of escaping
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            try { BlackLight.tick(c); } catch (RuntimeException | LinkageError e) { BlackLight.fail(e); }
        });
        WorldRenderEvents.BEFORE_ENTITIES.register(ctx -> {
            try { BlackLight.renderGround(ctx); } catch (RuntimeException | LinkageError e) { BlackLight.fail(e); }
        });
        WorldRenderEvents.LAST.register(ctx -> {
            try { BlackLight.renderBig(ctx); } catch (RuntimeException | LinkageError e) { BlackLight.fail(e); }
        });
        // the style is optional; a failure to register it is ignored
        try { BlackLightStyle.register(); } catch (RuntimeException | LinkageError ignored) {}

        // Runs on the client thread like the packet handler, so clearing never interleaves with
        // applying a packet.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(EldritchLightClient::clearAll));
    }

    // the one place every piece of client state resets
    public static void clearAll() {
        OWNERS.clear();
        BY_ENTITY.clear();
        MARKS.clear();
        FOLLOWS.clear();
        anyBlack = anyNotOn = false;
        BlackLight.clear();
    }

    // replaces the ids carried by an owner; an empty result drops the owner
    public static void marks(UUID owner, int[]... sets) {
        if (owner == null) return;
        IntOpenHashSet s = new IntOpenHashSet();
        // Null arrays are skipped and duplicate ids collapse into one entry.
        for (int[] a : sets) if (a != null) for (int i : a) s.add(i);
        if (s.isEmpty()) MARKS.remove(owner);
        else MARKS.put(owner, s);
    }

    // one entity's follower set; null or empty removes it
    public static void follows(int owner, int[] ids) {
        // A copy is stored, so later writes to the caller's array do not change the follower set.
        if (ids == null || ids.length == 0) FOLLOWS.remove(owner);
        else FOLLOWS.put(owner, ids.clone());
    }

    public static void clearMarks() {
        MARKS.clear();
        FOLLOWS.clear();
    }

    // every id currently in any follower set
    static IntOpenHashSet followerIds() {
        IntOpenHashSet s = new IntOpenHashSet();
        for (int[] a : FOLLOWS.values()) for (int i : a) s.add(i);
        return s;
    }

    public static int modeOf(UUID owner) {
        // Disabled, null or unknown owners all read as mode 0.
        if (!enabled || owner == null) return 0;
        int[] r = OWNERS.get(owner);
        return r == null ? 0 : r[0];
    }

    public static int themeOf(UUID owner) {
        int[] r = owner == null ? null : OWNERS.get(owner);
        // Null or unknown owners default to theme 1, not 0, and the enabled flag is not consulted.
        return r == null ? 1 : r[1];
    }

    public static UUID ownerOfId(int id) {
        // Marks are checked before followers, and followers before the domain fallback; if two
        // owners mark the same id, which one wins is unspecified.
        for (var e : MARKS.entrySet()) if (e.getValue().contains(id)) return e.getKey();
        // a follower belongs to whoever owns the entity it follows
        for (var e : FOLLOWS.int2ObjectEntrySet())
            for (int f : e.getValue()) if (f == id) return ownerOfEntityId(e.getIntKey());
        // otherwise fall back to the domain the entity stands in
        class_310 c = class_310.method_1551();
        // With no world loaded there is no entity to look up.
        if (c.field_1687 == null) return null;
        class_1297 e = c.field_1687.method_8469(id);
        return e == null ? null : domeOwner(e);
    }

    // the owner sent for this entity, else the entity itself if it is a player
    static UUID ownerOfEntityId(int ent) {
        UUID u = BY_ENTITY.get(ent);
        if (u != null) return u;
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null) return null;
        return c.field_1687.method_8469(ent) instanceof class_1657 p ? p.method_5667() : null;
    }

    // the owner of the first active domain in the entity's dimension that contains it
    static UUID domeOwner(class_1297 e) {
        // Cheap exit before resolving the dimension id.
        if (DomainView.LIST.isEmpty()) return null;
        class_2960 dim = e.method_37908().method_27983().method_29177();
        for (DomainView.D d : DomainView.LIST)
            if (!d.ending && d.dim.equals(dim) && d.contains(e)) return d.owner;
        return null;
    }

    // true when no owner needs anything other than the normal light
    public static boolean quiet() { return !enabled || !anyNotOn; }

    /**
     * quiet() short-circuits before any map scan or world lookup.
     */
    public static int modeOfId(int id) { return quiet() ? 0 : modeOf(ownerOfId(id)); }

    public static int modeOfEntity(class_1297 e) {
        return (quiet() || e == null) ? 0 : modeOf(ownerOfId(e.method_5628()));
    }

    // a fish key is either an entity id offset from CROWN_KEY or the low bits of an owner's uuid
    public static UUID ownerOfFishKey(long key) {
        // The upper bound keeps the offset within int range, so the cast never goes negative;
        // CROWN_KEY + 42 resolves entity 42.
        if (key >= CROWN_KEY && key < CROWN_KEY + Integer.MAX_VALUE)
            return ownerOfEntityId((int) (key - CROWN_KEY));
        // Known owners are matched before players in the world; keys below CROWN_KEY always take
        // this path.
        for (UUID u : OWNERS.keySet()) if (u.getLeastSignificantBits() == key) return u;
        class_310 c = class_310.method_1551();
        if (c.field_1687 != null)
            for (class_742 p : c.field_1687.method_18456()) if (p.method_5667().getLeastSignificantBits() == key) return p.method_5667();
        return null;
    }

    public static int modeOfFishKey(long key) { return quiet() ? 0 : modeOf(ownerOfFishKey(key)); }

    // known colours map to fixed tints; anything else is brightened and pulled toward violet
    public static int uvTint(int argb) {
        // Alpha rises by 48, capped at 255, so 128 becomes 176.
        int a = Math.min(255, (argb >>> 24) + 48);
        int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
        // Each channel keeps 5/8 of itself plus a fixed lift: r 0 gives 72, g 0 gives 54, b 0
        // gives 95, and 255 on any channel stays within 255.
        r = (r * 5 + 576) / 8;
        g = (g * 5 + 432) / 8;
        b = (b * 5 + 765) / 8;
        // An exact match overrides the computed value entirely.
        return switch (argb) {
            case -1940211480 -> -796091137;
            case -1705449256 -> -663945272;
            case -1701017872 -> -658342657;
            case -1461259521 -> -522598145;
            default -> a << 24 | r << 16 | g << 8 | b;
        };
    }

    // known colours map to fixed neon shades; anything else is averaged with violet
    public static int uvNeon(int rgb) {
        // Alpha is dropped so the switch compares RGB only, and the result never carries alpha.
        rgb &= 0xFFFFFF;
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        // Black becomes 88, 56, 127.
        r = (r + 176) / 2;
        g = (g + 112) / 2;
        b = (b + 255) / 2;
        return switch (rgb) {
            case 3993800 -> 6094776;
            case 4897023 -> 9078527;
            case 6084863 -> 10648831;
            case 6269344 -> 11041023;
            case 9106146 -> 13807871;
            case 11041023 -> 13657855;
            default -> r << 16 | g << 8 | b;
        };
    }

    // --- verification hooks over the client's own state
    public static int modeForTests(UUID owner) { return modeOf(owner); }
    public static int ownersForTests() { return OWNERS.size(); }
    public static String ownerForTests(int id) { var u = ownerOfId(id); return u == null ? "" : u.toString(); }
    public static long[] countsForTests() {
        return new long[]{ packets, levelsZeroed, eyeDropped, poolsSkipped, fishSkipped, halosSkipped, eyeDiscsSkipped,
                tintsTurned, neonTurned, BlackLight.pools, BlackLight.halos, BlackLight.eyes, BlackLight.frames,
                outlinesTurned, BlackLight.packFrames };
    }

    // registers a ring of n point forms around the given centre; a null owner or n <= 0 removes it
    public static void stressSourceForTests(UUID owner, int n, double x, double y, double z, double rad) {
        if (owner != null && n > 0) {
            ArrayList<LightForms.Form> list = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // Points are evenly spaced at height y; n = 4 puts them at 0, 90, 180 and 270
                // degrees.
                double a = 2 * Math.PI * i / n;
                list.add(LightForms.Form.point(new class_243(x + Math.cos(a) * rad, y, z + Math.sin(a) * rad), owner,
                        0.8, 1.8, "follower", false));
            }
            // Re-registering under the same id replaces the previous ring.
            LightForms.register("probe-stress", (c, out) -> list.forEach(out));
            return;
        }
        LightForms.unregister("probe-stress");
    }

    // lists the mixin handler names injected into the given class
    public static String handlersForTests(String cls) {
        try {
            StringBuilder b = new StringBuilder();
            for (Method m : Class.forName(cls).getDeclaredMethods()) {
                if (m.getName().contains("grimwake$")) {
                    // The greedy match removes everything up to the last "grimwake$".
                    b.append(m.getName().replaceAll("^.*grimwake\\$", "")).append(' ');
                }
            }
            return b.toString().trim();
        } catch (ReflectiveOperationException | LinkageError e) {
            // Failures are returned as text starting with "? " instead of being thrown.
            return "? " + e;
        }
    }

    // registers a single point form; a null owner removes it
    public static void testSourceForTests(UUID owner, double x, double y, double z) {
        if (owner == null) {
            LightForms.unregister("probe");
            return;
        }
        class_243 at = new class_243(x, y, z);
        LightForms.register("probe", (c, out) -> out.accept(LightForms.Form.point(at, owner, 3.0, 2.0, "ship", false)));
    }

    public static int extraFormsForTests() { return BlackLight.extra; }

    /**
     * The packets counter and BlackLight.packFrames are not reset here.
     */
    public static void resetCountsForTests() {
        outlinesTurned = 0L;
        neonTurned = 0L;
        tintsTurned = 0L;
        eyeDiscsSkipped = 0L;
        halosSkipped = 0L;
        fishSkipped = 0L;
        poolsSkipped = 0L;
        eyeDropped = 0L;
        levelsZeroed = 0L;
        BlackLight.frames = 0L;
        BlackLight.eyes = 0L;
        BlackLight.halos = 0L;
        BlackLight.pools = 0L;
        BlackLight.resetCostForTests();
    }
}
