package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.abilities.CthPiranha;
import dev.prince.grimwake.cthulhu.fauna.FaunaView;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The eldritch light. Nearby creatures are handed to LambDynamicLights as luminous entities
 * through its entity light handler, reached purely over reflection so the module loads with the
 * add on absent, and the nearest domain eye is lit as a line light behaviour.
 *
 * <p>When LambDynamicLights is absent or a part of it fails to hook, the blue light pools are
 * the fallback. A missing behaviour manager is retried on later ticks; a hard failure logs once
 * and parks until {@link #clear()}.
 *
 * <p>{@code -Dgrimwake.cth.spill=on} forces the blue pools (creatures and eye) even when the lit
 * path is available; {@code off} never uses them; anything else decides from what hooked.
 */
public final class CthulhuLight {
    private CthulhuLight() {}

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/Cthulhu");

    // reflective API handles
    private static Object manager;      // DynamicLightBehaviorManager
    private static Object behaviour;    // the eye's LineLightBehavior
    private static Method mAdd;
    private static Method mRemove;
    private static Method bStart;
    private static Method bEnd;

    /** Eye light level. */
    public static final int L_EYE = 14;
    /** Creature light levels. */
    public static final int L_SPIRIT = 11;
    public static final int L_CALLED = 10;
    public static final int L_ENTRANCED = 10;
    public static final int L_FAUNA = 11;
    public static final int L_FAUNA_LARGE = 12;
    public static final int L_PIRANHA = 10;

    /** At most this many creatures are lit at once (per refresh, nearest first). */
    static final int MAX_LIT = 20;
    /** Creatures further than this are not lit. */
    static final double LIT_RANGE = 48.0;

    /** Whether LambDynamicLights is loaded. */
    public static volatile boolean ldlPresent;
    /** Whether the entity handler got registered on at least one entity type. */
    public static volatile boolean handlersOk;
    /** Whether the eye line light behaviour is hooked and answering. */
    public static volatile boolean behaviourOk;
    /** Number of entity types the handler is registered on. */
    public static volatile int typesRegistered;
    /** Human readable state for the status line. */
    public static volatile String status = "not tried yet";

    /** Lit creature entity id to the level the handler offers it this refresh. */
    private static final Int2IntOpenHashMap LIT = new Int2IntOpenHashMap();
    /** The piranhas among the lit ids. */
    private static final IntOpenHashSet PIR = new IntOpenHashSet();

    /** Handler queries answered from the lit map (proof the lighting mod is actually reading us). */
    public static long asked;

    /** The handler query: the offered level for this thing. Cheap (one map read). */
    public static int levelFor(Object thing) {
        // Ids not in the map read as the fastutil default return value of 0, so unlit entities
        // give no light.
        if (LIT.isEmpty() || DomainVisuals.cutActive()) return 0;
        if (!(thing instanceof class_1297 e)) return 0;
        asked++;
        return LIT.get(e.method_5628());
    }

    static IntSet litIds() { return LIT.keySet(); }

    static IntSet piranhaIds() { return PIR; }

    public static int litCount() { return LIT.size(); }

    // ====== registration with LambDynamicLights ======

    /** The harmless answer for a handler method of the given return type. */
    static Object neutral(Class<?> t) {
        if (t == int.class) return 0;
        if (t == boolean.class) return Boolean.FALSE;
        if (t == long.class) return 0L;
        if (t == double.class) return 0.0D;
        if (t == float.class) return 0.0F;
        if (t == short.class) return (short) 0;
        if (t == byte.class) return (byte) 0;
        if (t == char.class) return (char) 0;
        return null; // void or a reference type
    }

    /** Resolve the API and register the handler on every summonable non-player entity type. */
    public static void init() {
        try {
            // The mod id is checked first so none of its classes are looked up when it is absent.
            if (!FabricLoader.getInstance().isModLoaded("lambdynlights")) {
                status = "LambDynamicLights is not installed (the blue light pools are the fallback)";
                return;
            }
            ldlPresent = true;
            Class<?> api = Class.forName("dev.lambdaurora.lambdynlights.api.DynamicLightHandlers");
            Class<?> handler = Class.forName("dev.lambdaurora.lambdynlights.api.DynamicLightHandler");
            Method register = api.getMethod("registerDynamicLightHandler", class_1299.class, handler);
            Object h = Proxy.newProxyInstance(handler.getClassLoader(), new Class[]{handler}, (p, m, a) -> {
                try {
                    return switch (m.getName()) {
                        case "getLuminance" -> levelFor(a != null && a.length != 0 ? a[0] : null);
                        case "isWaterSensitive" -> Boolean.FALSE;
                        // Proxy routes hashCode, equals and toString through this handler too, so
                        // they are answered by identity here. That keeps the one instance
                        // registered on many types consistent as a key.
                        case "hashCode" -> System.identityHashCode(p);
                        case "equals" -> a != null && a.length == 1 && p == a[0];
                        case "toString" -> "grimwake eldritch light";
                        // Returning null for a primitive return type would make the proxy throw
                        // when the value is unboxed, so every method not named above gets a zero
                        // or false of its own type.
                        default -> neutral(m.getReturnType());
                    };
                } catch (Throwable err) {
                    // A failure inside the handler never reaches the lighting mod; it gets the
                    // same neutral answer as an unknown method.
                    return neutral(m.getReturnType());
                }
            });
            int n = 0;
            for (class_1299<?> t : class_7923.field_41177) {
                if (t == class_1299.field_6097) continue; // the player is never lit
                if (!t.method_5896()) continue;           // summonable types only
                register.invoke(null, t, h);
                n++;
            }
            typesRegistered = n;
            // With no summonable type registered, creatures fall back to the blue pools.
            handlersOk = n > 0;
            status = "LambDynamicLights hooked: handler on " + n + " entity types";
            LOG.info("Eldritch light: {}", status);
        } catch (Throwable t) {
            // leave the blue pools to answer
            handlersOk = false;
            status = "LambDynamicLights is there but its API did not answer ("
                    + t.getClass().getSimpleName() + ": " + t.getMessage() + "); using the blue light pools";
            LOG.warn("Eldritch light: {}", status);
        }
    }

    private static long eyeBase = -1;

    public static void tick(class_310 client) {
        // nothing to light: let go of whatever was lit
        if (client.field_1687 == null || client.field_1724 == null
                || DomainView.LIST.isEmpty() && GhostLayer.followerIds().isEmpty()) {
            if (!LIT.isEmpty()) LIT.clear();
            if (behaviour != null) dropEye();
            return;
        }
        long wt = client.field_1687.method_8510();
        // The lit set is rebuilt only on multiples of 5, so between refreshes the handler answers
        // from the last set.
        if (wt % 5 == 0) refresh(client);

        if (ldlPresent && !DomainView.LIST.isEmpty() && !DomainVisuals.cutActive()) {
            eye(client, wt);
        } else if (behaviour != null) {
            // no eye to light here: let the line light go
            dropEye();
        }
    }

    /** Pick the nearest creatures to light and the level each is offered. */
    private static void refresh(class_310 client) {
        // Cleared before the empty check below, so a refresh with no candidates leaves nothing
        // lit.
        LIT.clear();
        IntArrayList ids = new IntArrayList();
        ids.addAll(GhostLayer.SPIRITS);
        ids.addAll(GhostLayer.CALLED);
        ids.addAll(GhostLayer.ENTRANCED);
        ids.addAll(GhostLayer.FAUNA);
        PIR.clear();
        // During the cut the handler answers 0, so these piranha and mending ids only reach the
        // blue pools through litIds and piranhaIds.
        if (DomainVisuals.cutActive()) {
            for (CthPiranha p : client.field_1687.method_8390(CthPiranha.class,
                    client.field_1724.method_5829().method_1014(LIT_RANGE), x -> !x.method_31481())) {
                ids.add(p.method_5628());
                PIR.add(p.method_5628());
            }
            // A negative mendingId means there is none.
            if (DomainView.mendingId >= 0) ids.add(DomainView.mendingId);
        }
        if (OriginFxGate.level(3) > 0) {
            for (int id : GhostLayer.followerIds()) {
                class_1297 e = client.field_1687.method_8469(id);
                if (e != null && GhostLayer.follower(e)) ids.add(id);
            }
        }
        if (FaunaView.clientAny) ids.addAll(FaunaView.CLIENT.keySet());
        if (ids.isEmpty()) return;
        int[] bestId = new int[MAX_LIT];
        double[] bestD = new double[MAX_LIT];
        int n = 0;
        // One id can sit in several source sets; only its first appearance is ranked, and levelOf
        // decides its level whatever set it came from.
        IntOpenHashSet seen = new IntOpenHashSet();
        for (int k = 0; k < ids.size(); k++) {
            int id = ids.getInt(k);
            if (!seen.add(id)) continue;
            class_1297 e = client.field_1687.method_8469(id);
            if (e == null || e.method_31481()) continue;
            // Squared distance, compared against 48 * 48 = 2304.
            double d = e.method_5858(client.field_1724);
            if (d > LIT_RANGE * LIT_RANGE) continue;
            // Insertion into a list sorted by ascending squared distance. Once all MAX_LIT slots
            // are full, a candidate must beat the farthest kept one, takes its slot and moves
            // forward. Ties keep the earlier id because the shift uses a strict comparison.
            int pos = -1;
            if (n < MAX_LIT) pos = n++;
            else if (d < bestD[MAX_LIT - 1]) pos = MAX_LIT - 1;
            if (pos < 0) continue;
            while (pos > 0 && bestD[pos - 1] > d) {
                bestD[pos] = bestD[pos - 1];
                bestId[pos] = bestId[pos - 1];
                pos--;
            }
            bestD[pos] = d;
            bestId[pos] = id;
        }
        for (int k = 0; k < n; k++) LIT.put(bestId[k], levelOf(bestId[k]));
    }

    /** The level a lit id is offered at (spirit, piranha, fauna, called, entranced or follower). */
    static int levelOf(int id) {
        // Precedence matters for ids in several sets: spirit or mending first, then piranha, fauna
        // info, fauna, called, entranced and follower.
        if (GhostLayer.SPIRITS.contains(id) || id == DomainView.mendingId) return L_SPIRIT;
        if (PIR.contains(id)) return L_PIRANHA;
        FaunaView.Info fi = FaunaView.clientAny ? FaunaView.CLIENT.get(id) : null;
        if (fi != null) return fi.large ? L_FAUNA_LARGE : L_FAUNA;
        if (GhostLayer.FAUNA.contains(id)) return L_FAUNA;
        if (GhostLayer.CALLED.contains(id)) return L_CALLED;
        if (GhostLayer.ENTRANCED.contains(id)) return L_ENTRANCED;
        if (GhostLayer.followerIds().contains(id)) return L_SPIRIT;
        return 0;
    }

    // ====== the eye, lit as a line light behaviour ======

    private static double sx = Double.NaN, sy, sz;
    private static int tries;

    /** Resolve the behaviour manager and its add/remove methods; gives up after repeated misses or one hard failure. */
    private static boolean grab() {
        // Each soft miss counts up, so about 41 calls with a missing instance or manager give up.
        // The value 41 set on a hard failure parks it at once. Only success or clear() puts it
        // back to 0.
        if (tries > 40) return false;
        if (manager != null) return true;
        // Names the step that was running, for the failure message.
        String at = "LambDynLights.get";
        try {
            Class<?> ldl = Class.forName("dev.lambdaurora.lambdynlights.LambDynLights");
            Object inst = ldl.getMethod("get").invoke(null);
            if (inst == null) { tries++; return false; }
            at = "DynamicLightsContext.dynamicLightBehaviorManager";
            Class<?> ctx = Class.forName("dev.lambdaurora.lambdynlights.api.DynamicLightsContext");
            Object mgr = ctx.getMethod("dynamicLightBehaviorManager").invoke(inst);
            if (mgr == null) { tries++; return false; } // not built yet, retry
            at = "DynamicLightBehaviorManager.add/remove";
            Class<?> beh = Class.forName("dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior");
            Class<?> mgr2 = Class.forName("dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager");
            Method madd = mgr2.getMethod("add", beh);
            Method mrem = mgr2.getMethod("remove", beh);
            // Fields are set only after every lookup succeeded, so a failure part way never leaves
            // a manager with null methods.
            manager = mgr;
            mAdd = madd;
            mRemove = mrem;
            tries = 0;
            return true;
        } catch (Throwable t) {
            tries = 41; // a hard failure parks until the next clear
            manager = null;
            mAdd = null;
            mRemove = null;
            behaviourOk = false;
            // Reflective calls wrap the real error, so the message reports the cause instead.
            Throwable c = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            status = "the eye's light behaviour is not available at " + at + " ("
                    + c.getClass().getSimpleName() + ": " + c.getMessage() + ")";
            LOG.warn("Eldritch light: {}", status);
            return false;
        }
    }

    /** Light the nearest domain's eye as a short vertical line at its position. */
    private static void eye(class_310 client, long wt) {
        DomainView.D best = null;
        // Only domains within 96 blocks (9216 squared) are candidates; a strict comparison keeps
        // the first of equal distances.
        double bd = 96.0 * 96.0;
        class_2960 dim = client.field_1687.method_27983().method_29177();
        for (DomainView.D d : DomainView.LIST) {
            // Domains that are ending, not yet shown to level 2, or in another dimension are never
            // lit.
            if (d.ending || d.shown < 2f || !d.dim.equals(dim)) continue;
            double dd = client.field_1724.method_5649(d.ex, d.ey, d.ez);
            if (dd < bd) { bd = dd; best = d; }
        }
        if (best == null) {
            if (behaviour != null) dropEye();
            return;
        }
        // When grab fails the eye stays unlit and behaviourOk stays false, so spillEye hands it to
        // the blue pool.
        if (!grab()) return;
        // quantised to half blocks so the line is not moved every frame
        double qx = Math.round(best.ex * 2.0) / 2.0;
        double qy = Math.round(best.ey * 2.0) / 2.0;
        double qz = Math.round(best.ez * 2.0) / 2.0;
        try {
            if (behaviour == null) {
                Class<?> line = Class.forName("dev.lambdaurora.lambdynlights.api.behavior.LineLightBehavior");
                Constructor<?> ctor = line.getConstructor(Vector3d.class, Vector3d.class, int.class);
                behaviour = ctor.newInstance(
                        new Vector3d(qx, qy - 0.1, qz), new Vector3d(qx, qy + 0.1, qz), L_EYE);
                bStart = line.getMethod("setStartPoint", double.class, double.class, double.class);
                bEnd = line.getMethod("setEndPoint", double.class, double.class, double.class);
                // If add throws, behaviour is already set, so the catch below still asks the
                // manager to remove it; dropEye swallows that failure.
                mAdd.invoke(manager, behaviour);
                behaviourOk = true;
                sx = qx; sy = qy; sz = qz;
                status = "LambDynamicLights hooked: handler on " + typesRegistered + " entity types; the eye lights level " + L_EYE;
            } else if (qx != sx || qy != sy || qz != sz) {
                bStart.invoke(behaviour, qx, qy - 0.1, qz);
                bEnd.invoke(behaviour, qx, qy + 0.1, qz);
                sx = qx; sy = qy; sz = qz;
            }
        } catch (Throwable t) {
            // park after one failure so it does not retry every tick
            dropEye();
            // Set after dropEye, which does not touch tries, so grab refuses until clear().
            tries = 41;
            status = "the eye's line light failed (" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")";
            LOG.warn("Eldritch light: {}", status);
        }
    }

    private static void dropEye() {
        try {
            if (manager != null && behaviour != null) mRemove.invoke(manager, behaviour);
        } catch (Throwable ignored) {
            // the reference is dropped below either way
        }
        behaviour = null;
        behaviourOk = false;
        sx = Double.NaN;
    }

    /** Drop every light this module hung and forget the resolved API. */
    public static void clear() {
        LIT.clear();
        dropEye();
        manager = null;
        mAdd = null;
        mRemove = null;
        bStart = null;
        bEnd = null;
        // Lets grab try again from scratch after a hard failure.
        tries = 0;
    }

    // ====== switches ======

    /** {@code -Dgrimwake.cth.spill}: {@code on} forces the always blue creatures; {@code off} forces LDL. */
    private static final String SPILL = System.getProperty("grimwake.cth.spill", "auto")
            .trim().toLowerCase(Locale.ROOT);

    /** Whether creatures fall back to the blue light pools. */
    public static boolean spillCreatures() {
        if (SPILL.equals("on")) return true;
        if (SPILL.equals("off")) return false;
        // During the cut creatures always use the blue pools, which matches levelFor answering 0
        // then.
        return !handlersOk || DomainVisuals.cutActive();
    }

    /** Whether the eye falls back to the blue light pool. */
    public static boolean spillEye() {
        if (SPILL.equals("on")) return true;
        if (SPILL.equals("off")) return false;
        return !behaviourOk || DomainVisuals.cutActive();
    }
}
