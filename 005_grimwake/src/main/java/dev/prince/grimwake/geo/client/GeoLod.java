package dev.prince.grimwake.geo.client;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.client.Performance;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draw-distance and effects gating for geo models. Both jobs apply only while {@code Performance} is
 * throttling; otherwise everything draws.
 *
 * <p>Culling: every model has a range; inside it draws, outside it is skipped entirely.
 *
 * <p>Effects budget: a global cap on models drawn per world frame, reset at frame start. Past the cap a
 * model is refused. The cap follows the effects level and, when present, {@code FxBudget}.
 *
 * <p>World positions are recovered from the matrix chain: the view matrix captured at frame start is
 * inverted, and a pose-transformed point multiplied by that inverse and offset by the camera position
 * gives its world position.
 */
public final class GeoLod {
    private GeoLod() {}

    /** Default cull range for models without a range of their own. */
    public static final double CULL = 48.0;
    /** Beyond this an origin skips its small detail layer. */
    public static final double DETAIL = 24.0;
    /** Beyond this an origin skips the element particles of its moving layer. */
    public static final double STILL = 16.0;
    /** Crowd cap at the highest effects level. Lower levels shrink it. */
    public static final int CAP = 64;

    /** True only between world render start and end, the only time the matrix chain is in world space. */
    static boolean worldPass;
    /**
     * Models drawn this world frame against cap(). It is zeroed at each world render start.
     */
    private static int frameDraws;
    /** Throttling counters: models culled by range, models refused by a cap, and models that skipped
     * their moving layer by distance. */
    static long culled, capped, stills;
    private static boolean initialized;

    /** Inverse of the view matrix at frame start, see the class doc. */
    static Matrix4f viewInverse = new Matrix4f();

    /** Camera position at frame start. */
    static class_243 cameraPos = class_243.field_1353;

    /** Per-model cull range, keyed by model id. */
    private static final Map<class_2960, Double> RANGE = new HashMap<>();

    /** Eldritch crowd-model budget per world frame, separate from {@link #CAP}. */
    public static final int CTH_CAP = 256;

    /**
     * Eldritch draws this frame against CTH_CAP. It is also zeroed at world render start, and it
     * only moves while an Eldritch lane is free.
     */
    private static int cthDraws;

    /** {@code FxBudget.models}, reached by reflection since it may be absent. Resolved once; null means
     * it isn't there and the cap rules alone. */
    private static Method fxModels;
    private static boolean fxChecked;

    static void init() {
        // Repeat calls return here, so the start and end listeners are registered only once.
        if (initialized) {
            return;
        }
        initialized = true;
        WorldRenderEvents.START.register(ctx -> {
            worldPass = true;
            frameDraws = 0;
            cthDraws = 0;
            cameraPos = ctx.camera().method_19326();
            // With no matrix stack the previous inverse is kept, so world() uses last frame's
            // view, or identity before any frame.
            if (ctx.matrixStack() != null) {
                // The matrix is copied first because JOML's invert() works in place and would
                // otherwise invert the stack's own pose.
                viewInverse = new Matrix4f(ctx.matrixStack().method_23760().method_23761())
                    .invert();
            }
        });
        // Anything drawn after this, such as GUI or hand passes, sees worldPass false and skips
        // culling and caps.
        WorldRenderEvents.END.register(ctx -> worldPass = false);
    }

    /** Test-only: clears frame state and throttling counters between offline tests. */
    static void rearm() {
        worldPass = false;
        frameDraws = 0;
        cthDraws = 0;
        stills = 0;
        capped = 0;
        culled = 0;
        viewInverse = new Matrix4f();
        cameraPos = class_243.field_1353;
        // Clearing the cached lookup makes the next cap() resolve FxBudget again.
        fxChecked = false;
        fxModels = null;
    }

    public static void setRange(class_2960 model, double blocks) {
        // The range is floored at one block, so setRange(id, 0) or a negative value stores 1.0
        // rather than culling at every distance.
        RANGE.put(model, Math.max(1.0, blocks));
    }

    public static double range(class_2960 model) {
        // Infinity makes every distance comparison pass, so nothing is range-culled at full
        // quality.
        return Performance.throttling() ? RANGE.getOrDefault(model, CULL) : Double.POSITIVE_INFINITY;
    }

    /** A point of the pose in world space. Null outside a world pass. */
    static class_243 world(Matrix4f m, float x, float y, float z) {
        if (!worldPass) {
            return null;
        }
        // transformPosition writes into v, taking the pose point into view space. The inverse view
        // then takes it to a camera-relative offset.
        Vector3f v = m.transformPosition(new Vector3f(x, y, z));
        viewInverse.transformPosition(v);
        return cameraPos.method_1031(v.x, v.y, v.z);
    }

    /** Y component of the pose-transformed direction, normalized. NaN when there is no pose or the
     * direction collapses, so callers read "not provably upright". */
    public static float worldUpY(class_4587 m, float x, float y, float z) {
        if (m == null) {
            return Float.NaN;
        }
        Vector3f up = m.method_23760().method_23761().transformDirection(new Vector3f(x, y, z));
        // Outside a world pass the direction stays in the pose's own space, without the view
        // undone.
        if (worldPass)
        {
            viewInverse.transformDirection(up);
        }
        // A squared length of 1e-8 means a length below 1e-4, which counts as collapsed.
        return up.lengthSquared() > 1.0e-8f ? up.normalize().y : Float.NaN;
    }

    /** Camera distance of a pose. Outside a world pass the answer is "at the camera": always drawn. */
    public static double distance(class_4587 m) {
        if (!worldPass || m == null) {
            return 0;
        }
        // The pose translation is the camera-space position, and the camera sits at the origin
        // there, so its length is the distance.
        return m.method_23760().method_23761().transformPosition(new Vector3f()).length();
    }

    /** Whether this distance gets an origin's small detail layer: effects must be on at all, then near
     * enough. Always true when {@code Performance} is disabled. */
    public static boolean details(double distance) {
        // This checks enabled rather than throttling(), so the effects level can drop details even
        // when the other gates let everything through.
        if (!Performance.enabled) {
            return true;
        }
        return distance <= DETAIL && Performance.effects() > 0;
    }

    /** Whether this distance gets an origin's moving-layer element particles. */
    public static boolean moving(double distance) {
        if (!Performance.throttling()) {
            return true;
        }
        return distance <= STILL;
    }

    /** This frame's model budget: {@link #CAP} at the highest effects level, less lower, passed through
     * {@code FxBudget} when present. */
    public static int cap() {
        if (!Performance.throttling()) {
            return Integer.MAX_VALUE;
        }
        int base =
            switch (Performance.effects()) {
                // Effects 0 gives 16 and 1 gives 32. Every other value, including negatives, gives
                // CAP.
                case 0 -> 16;
                case 1 -> 32;
                default -> CAP;
            };
        return budget(base);
    }

    /** Spends one of the Eldritch budget's {@link #CTH_CAP} on a crowd model, or refuses it. */
    public static boolean takeEldritch() {
        if (!Performance.throttling()) {
            return true;
        }

        // Without a free Eldritch lane, share the common crowd budget.
        if (!OriginFxGate.cthFree()) {
            return take();
        }

        // Outside a world pass the Eldritch lane draws without being counted.
        if (!worldPass) {
            return true;
        }

        // Eldritch refusals are counted under capped too.
        if (cthDraws >= CTH_CAP) {
            capped++;
            return false;
        }

        cthDraws++;
        return true;
    }

    /** Spends one of this world frame's budget on a model, or refuses it. Outside a world pass everything
     * draws. Denials count as capped. */
    public static boolean take() {
        if (!Performance.throttling()) {
            // Full quality is full quality: nothing is counted, nothing culls, however many are onscreen.
            return true;
        }
        if (!worldPass) {
            return true;
        }
        // cap() is recomputed on every call, and that may invoke FxBudget reflectively each time.
        if (frameDraws >= cap()) {
            capped++;
            return false;
        }
        frameDraws++;
        return true;
    }

    /**
     * The cap passed through {@code FxBudget.models}, reached by reflection; its answer is clamped to
     * between 0 and the cap. Without it, or on any failure, the cap decides alone.
     */
    private static int budget(int wanted) {
        // The lookup runs once. A failure is cached as null and is not retried until rearm().
        if (!fxChecked) {
            fxChecked = true;
            try {
                fxModels =
                    Class.forName("dev.prince.grimwake.client.FxBudget").getMethod("models", int.class);
            }
            catch (ReflectiveOperationException | LinkageError e) {
                // No gate installed: the cap is the whole budget.
                fxModels = null;
            }
        }
        if (fxModels == null) {
            return wanted;
        }
        try {
            Object r = fxModels.invoke(null, wanted);
            // The answer may only lower the cap: with wanted 64, an answer of 100 gives 64 and an
            // answer of -5 gives 0. A non-Integer answer leaves 64.
            return r instanceof Integer i ? Math.max(0, Math.min(wanted, i)) : wanted;
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            return wanted;
        }
    }

    /** The throttling counters and this frame's draws against the cap. */
    public static String statsForTests() {
        return "culled " + culled + ", capped " + capped + ", still " + stills + ", this frame "
            + frameDraws + "/" + cap();
    }
}
